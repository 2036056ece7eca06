package com.brameto.laguyovieandnunooffline;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the content through {@link #setContentView()}, sets up the
 * action bar and its colour, logs the screen and loads the content ad a moment after it shows.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * Wait between resume and the ad load, in milliseconds.
     */
    private static final long AD_DELAY_MILLIS = 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * One Runnable instance is kept so that onPause removes exactly what onResume posted.
     */
    private final Runnable delayedAdLoad = this::onDelayedAdLoad;

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkChecker.setContext(this);
        setContentView();
        ActionBar bar = getActionBar();
        if (bar != null) {
            if (isToolbarEnabled()) {
                // Up shows on detail screens, or where a parent screen is reachable.
                bar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
                bar.show();
            } else {
                bar.hide();
            }
        }
        // Logged on every creation, so a screen recreated after rotation logs again.
        Analytics.logEvent("Screen", getActivityTypeForAnalytics(), getActivityTitleForAnalytics());
    }

    /**
     * The swatch is handed over once the subclass has built its views in onCreate.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int swatch = ThemeUtils.getColor(this, R.attr.colorPrimary);
        if (getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(swatch);
        }
        // -1 as text colour keeps the toolbar theme's own.
        onToolbarSwatchReady(swatch, -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume schedules a new load. onPause takes it off, so a screen paused within the
        // delay loads no ad.
        handler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
    }

    @Override
    protected void onPause() {
        // Taken off before the pause goes through.
        handler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    /**
     * Colours the action bar with the theme's primary colour; -1 as text colour means the
     * toolbar theme's own.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        ActionBar bar = getActionBar();
        if (bar != null && swatchColor != -1) {
            bar.setBackgroundDrawable(new ColorDrawable(swatchColor));
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Called a moment after the screen shows; subclasses load their ads here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Up is offered only when one of the parent classes is another screen of the app.
     */
    protected boolean isParentReachable() {
        // By default no parent is reachable, so Up shows only on detail screens.
        return false;
    }

    /**
     * By default no parent names, so ParentChecker finds nothing.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // The menu shows only when the framework allows it and show is true.
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes this screen and goes back to whatever lies below it; no parent screen is
            // started.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * Tells whether a screen names a parent screen that exists in the app.
     */
    public static class ParentChecker {

        public boolean isReachable(Activity activity, String style) {
            // Only the app's own screens can name parents.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                // A screen naming its own class does not count as its own parent.
                if (!name.equals(activity.getClass().getName())) {
                    try {
                        // A name counts once its class loads; the first loadable one decides.
                        Class.forName(name);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // not a screen of this app
                    }
                }
            }
            return false;
        }
    }
}
