package com.gallelor.acv;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens. Its onCreate sets the screen's layout and action bar; once the
 * screen's own onCreate has run it hands the screen the bar's colours, and once the screen is
 * shown it lets the screen load its ad. Up goes to the screen's parent, when it has one.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether the platform offers a theme family, such as "material" (Theme.Material).
     */
    public static class ThemeHelper {

        public ThemeHelper() {
        }

        public boolean hasTheme(Context context, String name) {
            String style = "Theme." + name.substring(0, 1).toUpperCase() + name.substring(1);
            return context.getResources().getIdentifier(style, "style", "android") != 0;
        }
    }

    protected abstract boolean isToolbarEnabled();

    // true when the screen colours the window itself; the base leaves the window's colours alone.
    protected abstract boolean getHandleCustomWindowColor();

    // The bar's background and text colours; -1 when the theme gives none.
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    // Sets the screen's layout.
    protected abstract void setContentView();

    // The class names of the screen's parents, the first that exists being the one up goes to.
    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            if (!isToolbarEnabled()) {
                bar.hide();
            }
            bar.setDisplayHomeAsUpEnabled(getParentClass() != null);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), ThemeUtils.getTextColor(bar.getThemedContext()));
        } else {
            onToolbarSwatchReady(-1, -1);
        }
        // A view's posted work runs once it is attached, that is once the screen is shown.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    // The app loads no ad of its own; a screen loads its ad here.
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    // The base's part of the options menu. The app has no entries of its own, so the menu shows as
    // the screen filled it.
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAppEntries) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> parent = item.getItemId() == android.R.id.home ? getParentClass() : null;
        if (parent == null) {
            return super.onOptionsItemSelected(item);
        }
        startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
        return true;
    }

    private Class<?> getParentClass() {
        if (isParentReachable()) {
            for (String name : getParentClassNamesArray()) {
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // The next name, if any.
                }
            }
        }
        return null;
    }
}
