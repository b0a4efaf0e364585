package com.mivorio.dev622020.app1016058;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the content through the {@link #setContentView()} hook, puts the
 * toolbar in place and leads Up to the home screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    private boolean swatchDelivered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After the subclass's onCreate: its views are in place by now.
        if (!swatchDelivered) {
            swatchDelivered = true;
            TypedArray a = obtainStyledAttributes(new int[] {R.attr.colorPrimary});
            int color = a.getColor(0, -1);
            a.recycle();
            onToolbarSwatchReady(color, -1);
        }
    }

    /** Sets the screen's layout; called from onCreate before the toolbar is looked up. */
    protected void setContentView() {
    }

    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        } else {
            setTitle(titleRes);
        }
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** Colour of the toolbar and of its text; -1 means none. */
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean standardMenu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent home = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (home != null) {
                home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(home);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether the home screen links to an activity: its class is in the parent's list. */
    public static class ParentChecker {

        public boolean isReachable(MivorioActivity activity, String parentStyle) {
            String name = activity.getClass().getName();
            for (String parent : activity.getParentClassNamesArray()) {
                if (name.equals(parent)) {
                    return true;
                }
            }
            return false;
        }
    }
}
