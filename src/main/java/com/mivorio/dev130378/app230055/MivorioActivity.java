package com.mivorio.dev130378.app230055;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * The base of the station screens. Its onCreate has the screen set its content (setContentView()),
 * makes the layout's toolbar the action bar when the screen enables it, with the up button when a
 * parent screen of the app is reachable, and later hands the toolbar's colours to
 * onToolbarSwatchReady and calls onDelayedAdLoad.
 */
public class MivorioActivity extends AppCompatActivity {

    /**
     * How long after the screen is created onDelayedAdLoad runs.
     */
    static final long DELAYED_AD_LOAD_MILLIS = 1000;

    private final Handler handler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Answers whether one of a screen's parent screens (getParentClassNamesArray) is an activity of
     * this app. A screen keeps one helper, and the helper keeps each answer under the key it was
     * asked with.
     */
    public static class ActivityHelper {

        private final Map<String, Boolean> reachable = new HashMap<String, Boolean>();

        public boolean isReachable(MivorioActivity activity, String key) {
            Boolean answer = reachable.get(key);
            if (answer == null) {
                answer = activity.getParentIntent() != null;
                reachable.put(key, answer);
            }
            return answer;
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
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
                }
            }
        }

        if (getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(ThemeUtils.getColor(this, R.attr.colorPrimaryDark, 0));
        }
    }

    /**
     * Runs after the screen's own onCreate, so the screen's views (its inflated control bar) exist
     * when it gets the toolbar's colours.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            int color = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
            onToolbarSwatchReady(color, getToolbarTextColor());
        }

        handler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MILLIS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * The screen sets its content view here; onCreate calls it first.
     */
    protected void setContentView() {
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Called once the toolbar is set up, with its background colour (-1 when it has no plain
     * colour) and its text colour (-1 when the toolbar theme is not set).
     */
    protected void onToolbarSwatchReady(int color, int toolbarTextColor) {
    }

    /**
     * Called a while after the screen is created, for the screen to load its ad.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Names of the activity classes that this screen's up button leads to, the first that exists
     * in the app winning.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * A detail screen always shows the up button, which closes it.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * When true the status bar takes the theme's colorPrimaryDark.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * Ends the screen's own onCreateOptionsMenu: with tintIcons the items' icons take the toolbar's
     * text colour.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        int color = getToolbarTextColor();
        if (tintIcons && color != -1) {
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
            Intent parent = isDetailActivity() ? null : getParentIntent();
            if (parent != null) {
                startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * An intent for the first parent screen that is an activity of this app, or null.
     */
    Intent getParentIntent() {
        for (String className : getParentClassNamesArray()) {
            Intent intent = new Intent().setClassName(this, className);
            if (getPackageManager().resolveActivity(intent, 0) != null) {
                return intent;
            }
        }
        return null;
    }

    private int getToolbarTextColor() {
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        return toolbarTheme != 0 ? ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme)) : -1;
    }
}
