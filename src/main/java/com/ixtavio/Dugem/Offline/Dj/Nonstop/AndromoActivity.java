package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/** The base of the app's screens: content, toolbar, Up to the parent and the Preferences item. */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's layout; called by onCreate before anything is looked up. */
    protected abstract void setContentView();

    /**
     * The toolbar is installed before getSupportActionBar is read, so the Up arrow goes on it
     * rather than on a theme bar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            // Looked up only after setContentView; a layout without R.id.toolbar keeps the theme's
            // bar, if there is one.
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar ab = getSupportActionBar();
        // ab is null when the theme has no action bar and no toolbar was installed.
        if (ab != null && isParentReachable()) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's views exist now, so it can colour them after the toolbar theme.
        int bg = -1;
        int fg = -1;
        int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        // 0 means the theme sets no toolbar_theme.
        if (themeRes != 0) {
            Context toolbarTheme = ThemeUtils.resolveStyle(this, themeRes);
            bg = ThemeUtils.resolveColor(toolbarTheme, R.attr.colorPrimary);
            fg = ThemeUtils.toColor(toolbarTheme);
        }
        onToolbarSwatchReady(bg, fg);
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    // Read by nothing here (no custom window colour, detail layout or analytics).
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** Class names of the screens Up may go to, the first one reachable taken. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** The toolbar theme's background and foreground colours, -1 where there is none. */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    /** Adds the items every screen has; the screens call it after adding their own. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        // CATEGORY_SECONDARY sorts Preferences after items in the default category.
        menu.add(Menu.NONE, R.id.preferences, Menu.CATEGORY_SECONDARY, R.string.options_menu_preferences);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Checked before Up, so Preferences works whether or not a parent is reachable.
        if (item.getItemId() == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent up = new Intent().setComponent(ParentReachability.findParent(this));
            // CLEAR_TOP closes the screens above an existing parent in the task; finish removes
            // this screen as well.
            startActivity(up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen has a parent to go Up to. */
    public static class ParentReachability {
        public boolean isReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }

        /** The first of the screen's parents that is declared in this app, or null. */
        static ComponentName findParent(Activity activity) {
            if (activity instanceof AndromoActivity) {
                // Array order is priority. An empty array, or an activity that is not an
                // AndromoActivity, gives null.
                for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    ComponentName parent = new ComponentName(activity, className);
                    try {
                        // Throws NameNotFoundException when the class is not declared as an
                        // activity in this app's manifest.
                        activity.getPackageManager().getActivityInfo(parent, 0);
                        return parent;
                    } catch (PackageManager.NameNotFoundException e) {
                        // Not in this build; try the next one.
                    }
                }
            }
            return null;
        }
    }
}
