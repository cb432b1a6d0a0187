/*
 * Common base of the app's screens. onCreate calls the subclass's setContentView() hook, then
 * shows or hides the action bar, enabling Up when isParentReachable() says so, and posts
 * onDelayedAdLoad() to run after creation. Up goes to the first class of
 * getParentClassNamesArray(), which parentClass() loads by name. The other overridable methods
 * supply defaults that subclasses change.
 */
package com.mivorio.dev614087.app989456;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the content view through the {@link #setContentView()} hook, sets up
 * the toolbar and takes Up to the screen's parent.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether Up may lead to the screen's parent: the first class of its parent array must be
     * a screen of this app.
     */
    public static class ParentChecker {

        public boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof MivorioActivity)) {
                return false;
            }
            return parentClass((MivorioActivity) activity) != null;
        }
    }

    /**
     * Null when the array is empty, the name cannot be loaded or the loaded class is not an
     * Activity; for example, a first entry that names a non-activity class gives null.
     */
    static Class<?> parentClass(MivorioActivity activity) {
        String[] parents = activity.getParentClassNamesArray();
        if (parents == null || parents.length == 0) {
            return null;
        }
        try {
            // Only the first name counts; later entries are never read.
            Class<?> parent = Class.forName(parents[0]);
            return Activity.class.isAssignableFrom(parent) ? parent : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    protected abstract void setContentView();

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Called once the screen is up, when an ad may be loaded. */
    public void onDelayedAdLoad() {
    }

    /** Called when the toolbar's colours are known; -1 stands for no colour. */
    protected void onToolbarSwatchReady(int color, int immersiveColor) {
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hook runs before the action bar is looked up, so a toolbar it installs as the action
        // bar is the one configured below.
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                toolbar.hide();
            }
        }
        // Posting to the decor view runs the call from a later main-thread message, after onCreate
        // returns; a screen that is finishing by then skips it.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    public void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasOwnItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent up = new Intent(this, parentClass(this));
            // CLEAR_TOP with SINGLE_TOP brings back an existing parent instance in the task and
            // closes the screens above it instead of stacking a new copy; finish() also ends this
            // screen.
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
