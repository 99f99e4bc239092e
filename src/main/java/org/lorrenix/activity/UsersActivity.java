/*
 * Account screen: buttons to register, add or log in a user, the current account's label, and a
 * list of users from findGlobals. All three child screens are started with the same request code.
 * A non-empty "message" they return with RESULT_OK is shown as a snackbar. If someone is already
 * logged in, the login button instead logs them out, sets this screen's own result message for its
 * caller and redraws. redraw also sets the login button's label from whether an authenticated user
 * exists.
 */
package org.lorrenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import org.lorrenix.R;
import org.lorrenix.model.User;

public class UsersActivity extends AppActivity {

    /**
     * One request code is shared by the register, add and login screens, so a single branch
     * handles all their results.
     */
    public static final int MESSAGE_REQUEST_CODE = 391;

    /**
     * Cached in onCreate and used by redraw, so redraw depends on onCreate having run first.
     */
    private TextView authenticateUserTextView;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MESSAGE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                final String message = data.getStringExtra("message");
                if (message != null && message.length() > 0) {
                    // The snackbar is attached to the users list view.
                    final Snackbar snackbar = Snackbar.make(findViewById(R.id.usersList), message, Snackbar.LENGTH_LONG);
                    snackbar.show();
                }
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users);
        final Button registerUserButton = findViewById(R.id.registerUserButton);
        registerUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent(UsersActivity.this, RegisterUserActivity.class);
                startActivityForResult(intent, MESSAGE_REQUEST_CODE);
            }
        });
        final Button addUserButton = findViewById(R.id.addUserButton);
        addUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent(UsersActivity.this, AddUserActivity.class);
                startActivityForResult(intent, MESSAGE_REQUEST_CODE);
            }
        });
        final Button authenticateUserButton = findViewById(R.id.authenticateUserButton);
        // The same button logs in when nobody is authenticated and logs out otherwise; redraw
        // switches its label to match.
        authenticateUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final User authenticatedUser = getApp().getState().getDbHelper().getUserDao().findAuthenticated();
                if (authenticatedUser == null) {
                    final Intent intent = new Intent(UsersActivity.this, AuthenticateUserActivity.class);
                    startActivityForResult(intent, MESSAGE_REQUEST_CODE);
                } else {
                    // Passes null to updateAuthenticated; the following redraw reads
                    // findAuthenticated again to refresh the label and text.
                    getApp().getState().getDbHelper().getUserDao().updateAuthenticated(null);
                    // This does not close the screen; the message reaches the screen that opened
                    // this one only when this one finishes.
                    setResult(RESULT_OK, new Intent().putExtra("message", "Вы вышли из приложения"));
                    redraw();
                }
            }
        });
        authenticateUserTextView = findViewById(R.id.authenticateUserTextView);
    }

    @Override
    protected void redraw() {
        super.redraw();
        final Button authenticateUserButton = findViewById(R.id.authenticateUserButton);
        final User authenticatedUser = getApp().getState().getDbHelper().getUserDao().findAuthenticated();
        if (authenticatedUser == null) {
            authenticateUserButton.setText(R.string.authenticateUser);
            authenticateUserTextView.setText("");
        } else {
            authenticateUserButton.setText(R.string.logoutUser);
            authenticateUserTextView.setText("Ваш аккаунт: " + authenticatedUser);
        }
        final List<User> users = getApp().getState().getDbHelper().getUserDao().findGlobals();
        final UsersListAdapter adapter = new UsersListAdapter(this, users);
        final ListView usersList = findViewById(R.id.usersList);
        usersList.setAdapter(adapter);
        final DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Measures the current display width in pixels on every redraw and hands it with the list
        // to a shared sizing helper.
        PreviousMoveMeaningsActivity.setListViewHeightBasedOnChildren(usersList, dm.widthPixels);
    }

    /**
     * Copies the given list into an array, so later changes to that list do not affect the
     * adapter.
     */
    private static class UsersListAdapter extends ArrayAdapter<User> {

        private UsersListAdapter(final UsersActivity activity, final List<User> data) {
            super(activity, R.layout.item_user, data.toArray(new User[0]));
        }

        @Override
        public View getView(final int position, final View reusableView, final ViewGroup parent) {
            final View result;
            if (reusableView != null) {
                result = reusableView;
            } else {
                result = LayoutInflater.from(getContext()).inflate(R.layout.item_user, parent, false);
            }
            final User user = getItem(position);
            if (user == null) {
                return result;
            }
            final TextView userName = result.findViewById(R.id.userName);
            userName.setText(user.getFirstName() + " " + user.getLastName());
            final TextView userNickname = result.findViewById(R.id.userNickname);
            userNickname.setText("Ник: " + user.getNickname());
            final TextView userShortName = result.findViewById(R.id.userShortName);
            // The display-name line is blanked when the short name is null or empty, so a recycled
            // row never keeps an earlier user's value.
            if (user.getShortName() == null || user.getShortName().isEmpty()) {
                userShortName.setText("");
            } else {
                userShortName.setText("Отображаемое имя: " + user.getShortName());
            }
            return result;
        }
    }

}
