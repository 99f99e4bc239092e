/*
 * A settings screen that signs the user in or out and opens the screens for registering, adding
 * users, the user list and favorites. It also shows any message those screens return. The sign-in
 * button's label and the account line come from the stored authenticated user, which actualizeUi
 * reads afresh on create, on resume and on each redraw. Sign-out clears that user in the database
 * and sets this screen's own result, so its message also reaches whichever screen opened this one.
 */
package org.lorrenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import org.lorrenix.R;
import org.lorrenix.database.AppDbHelper;
import org.lorrenix.model.User;

public class ExtraSettingsActivity extends AppActivity {

    /**
     * Kept as fields because actualizeUi rewrites them whenever the authenticated user may have
     * changed.
     */
    private Button extraSettingsAuthenticateUserButton;
    private TextView extraSettingsAuthenticateUserTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_extra_settings);

        getApp().setExtraSettingsActivity(this);

        extraSettingsAuthenticateUserTextView = findViewById(R.id.extraSettingsAuthenticateUserTextView);
        extraSettingsAuthenticateUserButton = findViewById(R.id.extraSettingsAuthenticateUserButton);
        extraSettingsAuthenticateUserButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppDbHelper dbHelper = getApp().getState().getDbHelper();
                // The database lookup on each click, not the button label, decides between sign-in
                // and sign-out.
                User authUser = dbHelper.getUserDao().findAuthenticated();
                if (authUser == null) {
                    Intent intent = new Intent(ExtraSettingsActivity.this, AuthenticateUserActivity.class);
                    // All child screens use UsersActivity's MESSAGE_REQUEST_CODE, and
                    // onActivityResult handles them alike by showing their returned message.
                    startActivityForResult(intent, UsersActivity.MESSAGE_REQUEST_CODE);
                }
                else {
                    dbHelper.getUserDao().updateAuthenticated(null);
                    // The result has the same shape onActivityResult reads from child screens:
                    // RESULT_OK with a message extra.
                    setResult(RESULT_OK, new Intent().putExtra("message", "Вы вышли из приложения"));
                    // The redraw runs actualizeUi, which switches the label back to sign-in now
                    // that no user is stored.
                    redraw();
                }
            }
        });
        // Called only after both auth views are found, since it writes to them.
        actualizeUi();
        Button extraSettingsRegisterUserButton = findViewById(R.id.extraSettingsRegisterUserButton);
        extraSettingsRegisterUserButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(ExtraSettingsActivity.this, RegisterUserActivity.class);
                startActivityForResult(intent, UsersActivity.MESSAGE_REQUEST_CODE);
            }
        });
        Button extraSettingsAddUserButton = findViewById(R.id.extraSettingsAddUserButton);
        extraSettingsAddUserButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(ExtraSettingsActivity.this, AddUserActivity.class);
                startActivityForResult(intent, UsersActivity.MESSAGE_REQUEST_CODE);
            }
        });
        Button extraSettingsUsersButton = findViewById(R.id.extraSettingsUsersButton);
        extraSettingsUsersButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getApp().getState().updateGlobalsAsync(5);
                getApp().getState().updateShowsAsync();
                startActivityForResult(new Intent(ExtraSettingsActivity.this, UsersActivity.class), UsersActivity.MESSAGE_REQUEST_CODE);
            }
        });
        Button extraSettingsFavoritesButton = findViewById(R.id.extraSettingsFavoritesButton);
        extraSettingsFavoritesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opened with plain startActivity, so no message comes back from favorites.
                startActivity(new Intent(ExtraSettingsActivity.this, FavoritesActivity.class));
            }
        });
    }

    private void actualizeUi() {
        AppDbHelper dbHelper = getApp().getState().getDbHelper();
        User authUser = dbHelper.getUserDao().findAuthenticated();
        if (authUser == null) {
            extraSettingsAuthenticateUserButton.setText(R.string.authenticateUser);
            extraSettingsAuthenticateUserTextView.setText("");
        }
        else {
            extraSettingsAuthenticateUserButton.setText(R.string.logoutUser);
            // The account line shows the user's string form.
            extraSettingsAuthenticateUserTextView.setText("Ваш аккаунт: " + authUser);
        }
    }

    @Override
    protected void redraw() {
        super.redraw();
        actualizeUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registering and re-reading the user here makes a sign-in completed in a child screen
        // show on return.
        getApp().setExtraSettingsActivity(this);
        actualizeUi();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results for the shared request code are considered, and a null or empty
        // message shows nothing.
        if (requestCode == UsersActivity.MESSAGE_REQUEST_CODE && resultCode == RESULT_OK) {
            String message = data.getStringExtra("message");
            if (message != null && message.length() > 0) {
                Snackbar.make(findViewById(R.id.extraSettingsButtons), message, Snackbar.LENGTH_LONG).show();
            }
        }
    }
}
