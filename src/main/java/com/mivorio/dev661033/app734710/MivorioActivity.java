/*
 * Base of every screen. onCreate calls the subclass's setContentView() hook, then puts a toolbar
 * above its content as the support action bar, themed from R.attr.toolbar_theme, and offers Up
 * navigation to the screen list (the launcher) when isParentReachable() says so. A delayed ad load
 * is posted once the screen is created.
 */
package com.mivorio.dev661033.app734710;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Arrays;

public abstract class MivorioActivity extends AppCompatActivity {
    /**
     * The style name that the screens pass to the reachability check.
     */
    static final String STYLE = "material";
    /**
     * How long after onCreate the screens are asked to load their ad again.
     */
    private static final long AD_DELAY_MS = 3000L;

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };
    private Toolbar toolbar;

    /**
     * Decides whether a screen may navigate up to its parent, the screen list: the style must be
     * the app's, and the screen must be one of its parent's class names.
     */
    public static class ActivityHelper {
        public boolean isReachable(Activity activity, String style) {
            if (!STYLE.equals(style) || !(activity instanceof MivorioActivity)) {
                return false;
            }
            String[] names = ((MivorioActivity) activity).getParentClassNamesArray();
            return names != null && Arrays.asList(names).contains(activity.getClass().getSimpleName());
        }
    }

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            addToolbar();
        }
        if (getHandleCustomWindowColor()) {
            getWindow().getDecorView().setBackgroundColor(getAttributeColor(this, R.attr.colorPrimary));
        }
        handler.postDelayed(delayedAdLoad, AD_DELAY_MS);
    }

    private void addToolbar() {
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        View screen = content.getChildAt(0);
        content.removeView(screen);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        TypedValue theme = new TypedValue();
        getTheme().resolveAttribute(R.attr.toolbar_theme, theme, true);
        ContextThemeWrapper themed = new ContextThemeWrapper(this, theme.resourceId);
        toolbar = new Toolbar(themed);
        final int background = getAttributeColor(this, R.attr.colorPrimary);
        final int text = getAttributeColor(themed, android.R.attr.textColorPrimary);
        toolbar.setBackgroundColor(background);
        column.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        column.addView(screen, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        content.addView(column);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        // Told once the screen's onCreate has built its own views, which the swatch colours.
        handler.post(new Runnable() {
            @Override
            public void run() {
                onToolbarSwatchReady(background, text);
            }
        });
    }

    private static int getAttributeColor(android.content.Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    public void setToolbarTitle(int resId) {
        if (toolbar != null) {
            getSupportActionBar().setTitle(resId);
        }
        setTitle(resId);
    }

    /**
     * Tells the screen the toolbar's background and text colours, once the toolbar is in place.
     * -1 means none.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /**
     * The screens build their own menu and hand it on here; the base adds nothing.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent up = new Intent(this, LauncherActivity.class);
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called a while after onCreate, so a screen can try its ad again.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }
}
