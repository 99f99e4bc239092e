/*
 * Home screen that leads to starting or resuming a game, history, about and the user-related
 * screens, and decides which buttons are visible. onCreate wires the click handlers and works out
 * visibility from the game state and the database. onResume works out the same visibility each
 * time the screen returns, so changes made on other screens take effect. The users and
 * extra-settings screens are both started with UsersActivity.MESSAGE_REQUEST_CODE, so
 * onActivityResult shows a message from either one as a snackbar.
 */
package org.lorrenix.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import org.lorrenix.App;
import org.lorrenix.R;
import org.lorrenix.model.User;

public class MainActivity extends AppActivity {

    private Button usersButton;
    private Button favoritesButton;
    private Button resumeGameButton;
    private Button extraSettingsButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        getApp().setMainActivity(this);

        applyResponsiveUi();

        final Button newGameButton = findViewById(R.id.newGameButton);
        newGameButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SharedPreferences pref = getSharedPreferences(App.PREFERENCES_NAME, Context.MODE_PRIVATE);
                // The stored simple class name picks the setup screen. The default, and any value
                // other than ComposePlayersActivity's simple name, lead to
                // StartSimpleGameActivity.
                String activityName = pref.getString("startGameActivity", StartSimpleGameActivity.class.getSimpleName());

                Intent intent;
                if (ComposePlayersActivity.class.getSimpleName().equals(activityName)) {
                    intent = new Intent(MainActivity.this, ComposePlayersActivity.class);
                } else {
                    intent = new Intent(MainActivity.this, StartSimpleGameActivity.class);
                }

                startActivity(intent);
            }
        });

        resumeGameButton = findViewById(R.id.resumeGameButton);
        resumeGameButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // With zero words left, the results view is refreshed before ResultsActivity
                    // opens; any other count reopens MoveActivity.
                    if (getApp().getState().getWordsLeft() == 0) {
                        getApp().updateResultsActivityView();
                        startActivity(new Intent(MainActivity.this, ResultsActivity.class));
                    } else {
                        startActivity(new Intent(MainActivity.this, MoveActivity.class));
                    }
                } catch (NullPointerException e) {

                }
            }
        });

        // Resume is offered only when the state holds a players list; onResume runs the same
        // check.
        if (getApp().getState().getPlayers() == null) {
            resumeGameButton.setVisibility(View.GONE);
        } else {
            resumeGameButton.setVisibility(View.VISIBLE);
        }

        usersButton = findViewById(R.id.usersButton);
        usersButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The update is started before UsersActivity opens, and that screen's result comes
                // back through onActivityResult.
                getApp().updateAsync();
                startActivityForResult(new Intent(MainActivity.this, UsersActivity.class), UsersActivity.MESSAGE_REQUEST_CODE);
            }
        });

        // hasAnyGroups becomes true when there is at least one global user or any enabled
        // favorite.
        boolean hasAnyGroups;
        List<User> users = getApp().getState().getDbHelper().getUserDao().findGlobals();
        if (users == null || users.isEmpty()) {
            hasAnyGroups = false;

            usersButton.setVisibility(View.GONE);
        } else {
            hasAnyGroups = true;
        }

        favoritesButton = findViewById(R.id.favoritesButton);
        favoritesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, FavoritesActivity.class));
            }
        });

        if (!getApp().getState().getDbHelper().getFavoriteDao().hasEnabledFavorites()) {
            favoritesButton.setVisibility(View.GONE);
        } else {
            hasAnyGroups = true;
        }

        extraSettingsButton = findViewById(R.id.extraSettingsButton);
        // This block overrides the per-button hiding above. If either group exists, both buttons
        // are shown, and extra settings appears only when neither does. With users but no
        // favorites, the favorites button is therefore visible.
        if (!hasAnyGroups) {
            extraSettingsButton.setVisibility(View.VISIBLE);
            usersButton.setVisibility(View.GONE);
            favoritesButton.setVisibility(View.GONE);
        } else {
            extraSettingsButton.setVisibility(View.GONE);
            usersButton.setVisibility(View.VISIBLE);
            favoritesButton.setVisibility(View.VISIBLE);
        }
        extraSettingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reuses the users request code, so a message returned from extra settings is
                // shown the same way.
                startActivityForResult(new Intent(MainActivity.this, ExtraSettingsActivity.class), UsersActivity.MESSAGE_REQUEST_CODE);
            }
        });

        final Button historyButton = findViewById(R.id.historyButton);
        historyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, HistoryActivity.class));
            }
        });

        final Button aboutButton = findViewById(R.id.aboutButton);
        aboutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, AboutActivity.class));
            }
        });
    }

    /**
     * Shows the message, such as the logout's, that the users or extra settings screen returns.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for that shared request code is handled, and a null or empty
        // message shows nothing.
        if (requestCode == UsersActivity.MESSAGE_REQUEST_CODE && resultCode == RESULT_OK) {
            String message = data.getStringExtra("message");
            if (message != null && message.length() > 0) {
                Snackbar.make(findViewById(R.id.newGameButton), message, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        getApp().setMainActivity(this);

        // updateAsync runs on every resume, in addition to the call made when the users screen is
        // opened.
        getApp().updateAsync();

        if (getApp().getState().getPlayers() == null) {
            resumeGameButton.setVisibility(View.GONE);
        } else {
            resumeGameButton.setVisibility(View.VISIBLE);
        }

        // Same visibility rules as in onCreate, worked out again because players, users or
        // favorites may have changed while another screen was open.
        boolean hasAnyGroups;
        List<User> users = getApp().getState().getDbHelper().getUserDao().findGlobals();
        if (users == null || users.isEmpty()) {
            hasAnyGroups = false;

            usersButton.setVisibility(View.GONE);
        } else {
            hasAnyGroups = true;
        }

        if (!getApp().getState().getDbHelper().getFavoriteDao().hasEnabledFavorites()) {
            favoritesButton.setVisibility(View.GONE);
        } else {
            hasAnyGroups = true;
        }

        if (!hasAnyGroups) {
            extraSettingsButton.setVisibility(View.VISIBLE);
            usersButton.setVisibility(View.GONE);
            favoritesButton.setVisibility(View.GONE);
        } else {
            extraSettingsButton.setVisibility(View.GONE);
            usersButton.setVisibility(View.VISIBLE);
            favoritesButton.setVisibility(View.VISIBLE);
        }
    }

    private void applyResponsiveUi() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final int height = metrics.heightPixels;

        ImageView logoImageView = findViewById(R.id.logoImageView);
        App.spToPx(700.0F, MainActivity.this);
        App.spToPx(600.0F, MainActivity.this);
    }
}
