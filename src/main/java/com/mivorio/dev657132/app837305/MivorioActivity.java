package com.mivorio.dev657132.app837305;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the audio screens: sets the screen's layout through the setContentView() hook,
 * shows the title in the toolbar (the theme's action bar) and declares the hooks the screens
 * override.
 */
public abstract class MivorioActivity extends FragmentActivity {

    /** Tells whether a screen's parent can be reached, so the toolbar offers "up". */
    public static class ParentChecker {
        /** True when one of the parent class names the activity lists is a class of the app. */
        public boolean isReachable(MivorioActivity activity, String style) {
            // The first name that loads wins. An empty array, which is the default, gives false.
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    Class.forName(className);
                    return true;
                } catch (ClassNotFoundException e) {
                    // not in this app
                }
            }
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout goes in before the action bar is looked up.
        setContentView();
        final ActionBar toolbar = getActionBar();
        // getActionBar() is null under a theme without an action bar; such screens skip all
        // toolbar setup.
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                // With the default isParentReachable(), the toolbar shows no up arrow.
                toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                toolbar.hide();
            }
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    protected boolean isParentReachable() {
        // Screens that have a parent override this to offer "up".
        return false;
    }

    public String[] getParentClassNamesArray() {
        // Empty by default, so ParentChecker finds no parent.
        return new String[0];
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Called with the toolbar colours once they are known. */
    protected void onToolbarSwatchReady(int toolbarColor, int textColorPrimary) {
    }

    /** Called when a banner ad may be loaded after the screen has shown. */
    public void onDelayedAdLoad() {
    }

    /** The screens' options menu, inflated by the screen itself: nothing to add here. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }
}
