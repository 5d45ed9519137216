package com.dm.alanwalkermp3fulloffline;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * The app's sections, the activities listed in R.array.activity_000_classes.
 */
public final class ActivitySections {
    private ActivitySections() {
    }

    /**
     * The label the manifest gives the section's activity; the application's label for an index
     * out of range or a class the manifest doesn't declare.
     */
    public static String getFriendlySectionName(Context context, int activityIndex) {
        PackageManager pm = context.getPackageManager();
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (activityIndex >= 0 && activityIndex < classNames.length) {
            // Entries are class names relative to the package.
            ComponentName component = new ComponentName(context,
                    context.getPackageName() + "." + classNames[activityIndex]);
            try {
                ActivityInfo info = pm.getActivityInfo(component, 0);
                return info.loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Falls back to the application's label.
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
