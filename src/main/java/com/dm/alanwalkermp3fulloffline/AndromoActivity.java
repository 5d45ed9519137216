package com.dm.alanwalkermp3fulloffline;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the app's screens. It sets the content view through the {@link #setContentView()}
 * hook, makes the toolbar the action bar, hands the subclass the toolbar's colours and calls
 * {@link #onDelayedAdLoad()} once the screen is laid out.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * "No colour" value of {@link #onToolbarSwatchReady(int, int)}.
     */
    protected static final int NO_COLOR = -1;

    private boolean delayedAdLoadPosted;

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public final void run() {
            if (!isFinishing()) {
                onDelayedAdLoad();
            }
        }
    };

    /**
     * Tells whether a parent screen of an activity can be reached with the up button.
     */
    public static class ParentReachability {
        public ParentReachability() {
        }

        /**
         * True when a screen of this task lies below the activity, so up leads back to it. The
         * style names the look the caller uses ("material"); reachability doesn't depend on it.
         */
        public boolean isReachable(Activity activity, String style) {
            return !activity.isTaskRoot();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The toolbar's colours are handed over here rather than in onCreate, so the subclass has
     * finished building its views (its onCreate inflates the views it colours) when they arrive.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int primary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        int secondary = NO_COLOR;
        if (primary == Color.TRANSPARENT) {
            // The theme sets no toolbar colour.
            primary = NO_COLOR;
        } else {
            secondary = ThemeUtils.contrastingColor(primary);
        }
        onToolbarSwatchReady(primary, secondary);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!delayedAdLoadPosted) {
            delayedAdLoadPosted = true;
            // A runnable posted to a view that isn't attached yet runs after the window's first
            // layout; on an attached one it runs after the current layout pass.
            getWindow().getDecorView().post(delayedAdLoad);
        }
    }

    @Override
    protected void onDestroy() {
        View decorView = getWindow().peekDecorView();
        if (decorView != null) {
            decorView.removeCallbacks(delayedAdLoad);
        }
        super.onDestroy();
    }

    /**
     * Home (up) closes this screen, which returns to its parent, when the parent is reachable.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finishes the subclass's onCreateOptionsMenu(Menu) after it has inflated its menu with
     * inflater. The screen passes false for tintIcons, so its icons stay as the menu resource
     * gives them.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Sets the title shown in the action bar (the toolbar).
     */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Called once the screen is up, after its first layout, to load ads that would otherwise
     * slow down its start.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called after onCreate with the toolbar's colours: primary is the theme's colorPrimary,
     * secondary the colour that reads on it. -1 stands for no colour.
     */
    protected void onToolbarSwatchReady(int toolbarPrimary, int toolbarSecondary) {
    }

    /**
     * Sets the content view, e.g. setContentView(R.layout.audio_main).
     */
    protected abstract void setContentView();

    /**
     * True when R.id.toolbar becomes the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * True when the action bar shows home as up.
     */
    protected abstract boolean isParentReachable();

    /**
     * Class names of the app's sections, relative to the package, for the subclass.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Kind of screen, for the subclass's analytics; the base doesn't use it.
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * Title of the screen, for the subclass's analytics; the base doesn't use it.
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * True for a screen showing the detail of one item; the base doesn't use it.
     */
    protected abstract boolean isDetailActivity();

    /**
     * True when the subclass colours the window itself; the base doesn't use it.
     */
    protected abstract boolean getHandleCustomWindowColor();
}
