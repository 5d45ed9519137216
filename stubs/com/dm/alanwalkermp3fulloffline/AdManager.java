// Stand-in for the ad service: the real one belongs to an outside ad network and is not rebuilt
// here. It shows no ads; the ad layout stays empty and hidden.
package com.dm.alanwalkermp3fulloffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The calls the screens make to the ad service.
 */
public final class AdManager {
    private AdManager() {
    }

    /**
     * Where the ad service would put a content ad: the layout is left empty and GONE.
     */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The ad service would refresh its state on a restart; there is nothing to do.
     */
    public static void onActivityRestart() {
    }
}
