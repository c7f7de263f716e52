package com.mivorio.dev842139.app993026;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. A screen gives its layout through {@link #setContentView()} and, when
 * {@link #isToolbarEnabled()}, gets the toolbar of its layout (id toolbar) as its action bar, with
 * an Up arrow to its parent when {@link #isParentReachable()}.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** How long after the screen is up onDelayedAdLoad() runs, so the ad doesn't slow the first draw. */
    private static final long AD_LOAD_DELAY_MS = 1000;

    private final Handler handler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Answers the screens' questions about their place in the app. It holds no state, so one
     * instance serves every screen.
     */
    public static class ActivityHelper {

        /**
         * Whether Up can take the user from the activity to its parent, the first class of
         * getParentClassNamesArray(): that must be another activity of this app. In the "material"
         * navigation style the Up arrow sits in the screen's toolbar, so there the screen needs one.
         */
        public boolean isReachable(MivorioActivity activity, String navigationStyle) {
            String[] parents = activity.getParentClassNamesArray();
            if (parents == null || parents.length == 0 || parents[0].equals(activity.getClass().getName())) {
                return false;
            }
            if ("material".equals(navigationStyle) && !activity.isToolbarEnabled()) {
                return false;
            }
            try {
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, parents[0]), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        /**
         * The theme the activity runs with: its own from the manifest, or else the application's.
         * 0 when the activity is not in the manifest.
         */
        public static int getThemeId(Activity activity) {
            try {
                return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
            } catch (PackageManager.NameNotFoundException e) {
                return 0;
            }
        }

        /**
         * The string resource of the app's name, which the share texts name. 0 when the app
         * label is plain text.
         */
        public static int getAppNameResId(Context context) {
            return context.getApplicationInfo().labelRes;
        }

        /**
         * The app's name, from the resource that getAppNameResId gave, or else the app label.
         */
        public static String getAppTitle(Context context, int nameResId) {
            return nameResId > 0 ? context.getString(nameResId)
                    : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * Runs after the screen's own onCreate, so the views the screen colours exist by then.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar takes its colours from the theme, so there is no swatch (-1) and the text
        // colour is the toolbar theme's (-1). A screen that handles its window colour reports its
        // own.
        if (isToolbarEnabled() && !getHandleCustomWindowColor()) {
            onToolbarSwatchReady(-1, -1);
        }
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    /** Whether the screen's layout has a toolbar (id toolbar) to use as the action bar. */
    protected boolean isToolbarEnabled() {
        return false;
    }

    /** Sets the title shown in the toolbar. */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called once the toolbar's colours are known. swatchColor is the toolbar's background colour,
     * -1 when it is the theme's; textColor the colour drawn on it, -1 for the toolbar theme's.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /** Whether the screen colours its window and reports onToolbarSwatchReady itself. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Called a moment after the screen is up, to load its ads again once ads may be loaded. */
    public void onDelayedAdLoad() {
    }

    /** Screen title for analytics; no analytics service is connected, so nothing reports it. */
    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /** Screen type for analytics, e.g. "Website" or "Audio". */
    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** Class names of the screens above this one; Up goes to the first. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** Whether Up is offered. */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Whether the screen shows one item of the screen that opened it, so Up only closes it.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    /**
     * Ends a screen's menu set-up. With tintIcons the items' icons take the toolbar's text colour;
     * screens that colour their own icons pass false.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (tintIcons && toolbar != null) {
            int color = ThemeUtils.getTextColor(toolbar.getContext().getTheme());
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (!isDetailActivity()) {
                // Back to the parent's existing instance, closing what lies above it
                Intent parent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
                parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(parent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
