/*
 * Base class for the app's screens: it locks them to portrait, sets the action bar icon, keeps the
 * App and subscribes redraw to State updates. redraw also runs from onStart and onResume. The
 * first redraw applies the height-dependent layout hooks once per instance, so a subclass that
 * overrides redraw must call super.redraw().
 */
package org.lorrenix.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import org.lorrenix.App;
import org.lorrenix.R;
import org.lorrenix.State;

abstract public class AppActivity extends AppCompatActivity {
    private boolean appliedResponsiveUi;
    /**
     * Set in onDestroy and returned by isDestroyed in place of the framework's own answer.
     */
    private boolean destroyed;
    private App app;

    public App getApp() {
        return app;
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.drawable.ic_launcher_round_32dp);
        }

        app = (App)getApplication();

        // Every State update redraws this screen; the listener is given the activity itself.
        getApp().getState().addUpdateListener(new State.UpdateListener(this) {
            @Override
            public void onUpdate() {
                AppActivity.this.redraw();
            }
        });
    }

    protected void onHeight1920() {
    }

    protected void onHeight1280() {
    }

    /**
     * The height thresholds nest: 2400 px calls neither hook, 1600 calls onHeight1920 only, and
     * 1280 calls onHeight1920 and then onHeight1280.
     */
    private void applyResponsiveUi() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;

        if (height <= 1920) {
            this.onHeight1920();
        }

        if (height <= 1280) {
            this.onHeight1280();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        redraw();
    }

    @Override
    protected void onResume() {
        super.onResume();

        redraw();
    }

    protected void redraw() {
        if (!appliedResponsiveUi) {
            appliedResponsiveUi = true;
            applyResponsiveUi();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        destroyed = true;
    }
}
