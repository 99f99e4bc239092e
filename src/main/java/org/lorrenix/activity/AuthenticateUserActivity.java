/*
 * Login screen that trades an authenticate secret for the matching user from the game server. It
 * adds that user locally when no global user with the same nickname exists yet, then marks the
 * local row as authenticated. A click posts the trimmed secret to /data/user with action
 * findByAuthenticateSecret. The reply arrives on an OkHttp worker thread, so database work and
 * view updates are posted to the UI thread. After a successful login the app's background jobs run
 * again and the screen finishes with RESULT_OK and a message; failures show their text in the
 * error view.
 */
package org.lorrenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.lorrenix.App;
import org.lorrenix.R;
import org.lorrenix.model.User;

public class AuthenticateUserActivity extends AppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authenticate_user);

        final EditText authenticateUserFormAuthenticateSecretEditText = findViewById(R.id.authenticateUserFormAuthenticateSecret);
        final TextView authenticateUserFormErrorTextView = findViewById(R.id.authenticateUserFormError);
        // Blank until an attempt fails.
        authenticateUserFormErrorTextView.setText("");
        Button authenticateUserFormButton = findViewById(R.id.authenticateUserFormButton);
        authenticateUserFormButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click wipes the previous error before sending.
                authenticateUserFormErrorTextView.setText("");

                try {
                    final String authenticateSecret = authenticateUserFormAuthenticateSecretEditText.getText().toString().trim();
                    final OkHttpClient client = new OkHttpClient();
                    final FormBody formBody = new FormBody.Builder()
                            .add("action", "findByAuthenticateSecret")
                            .add("authenticateSecret", authenticateSecret)
                            .build();
                    final Request request = new Request.Builder()
                            .url(App.WEBSITE_URL + "/data/user")
                            .addHeader("X-Application", "Hat24")
                            .post(formBody)
                            .build();
                    // Returns at once; the callbacks run later off the UI thread, which is why
                    // each view change goes through runOnUiThread.
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, final IOException e) {
                            AuthenticateUserActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    authenticateUserFormErrorTextView.setText(e.getMessage());
                                }
                            });

                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            try {
                                // Any status other than 200, or a missing body, ends here without
                                // a message.
                                if (response.code() == 200) {
                                    final ResponseBody responseBody = response.body();
                                    if (responseBody != null) {
                                        final String json = responseBody.string();
                                        final JsonObject jsonResponse = new Gson().fromJson(json, JsonObject.class);
                                        // Success is the boolean true or the string "true";
                                        // getAsString gives "true" for both.
                                        if (jsonResponse.has("success") && jsonResponse.getAsJsonPrimitive("success").getAsString().equals("true")) {
                                            final User user = new Gson().fromJson(jsonResponse.getAsJsonObject("user"), User.class);
                                            // The server's id is dropped so the local row's id is
                                            // not taken from the JSON.
                                            user.setId(0);
                                            AuthenticateUserActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Nickname is the key: an already stored global user
                                                    // with the same nickname is kept and the downloaded
                                                    // one is not saved, so logging in twice does not add
                                                    // a second row.
                                                    if (AuthenticateUserActivity.this.getApp().getState().getDbHelper().getUserDao().findGlobalByNickname(user.getNickname()) == null) {
                                                        AuthenticateUserActivity.this.getApp().getState().getDbHelper().getUserDao().save(user);
                                                    }
                                                    // Read back after the possible save, so the row that
                                                    // gets marked is the one in the database, with its
                                                    // local id, whichever branch ran.
                                                    User existingUserInDatabase = AuthenticateUserActivity.this.getApp().getState().getDbHelper().getUserDao().findGlobalByNickname(user.getNickname());

                                                    // Null here means the save left no row findable by
                                                    // this nickname; the screen stays open and shows a
                                                    // fixed error.
                                                    if (existingUserInDatabase == null) {
                                                        authenticateUserFormErrorTextView.setText("Невозможно войти в приложение");
                                                    } else {
                                                        // The login is marked before updateAsync, so the
                                                        // restarted jobs start after the change; finish
                                                        // comes last, after the result is set.
                                                        AuthenticateUserActivity.this.getApp().getState().getDbHelper().getUserDao().updateAuthenticated(existingUserInDatabase);
                                                        AuthenticateUserActivity.this.setResult(RESULT_OK, new Intent().putExtra("message", "Вы вошли в приложение"));
                                                        AuthenticateUserActivity.this.getApp().updateAsync();
                                                        AuthenticateUserActivity.this.finish();
                                                    }
                                                }
                                            });
                                        } else {
                                            // Collect all "error*" entries of the response into one message
                                            StringBuilder errorText = new StringBuilder();
                                            // Keys starting with "error" are joined with newlines
                                            // in response order, e.g. {"error":"A","error2":"B"}
                                            // gives "A\nB".
                                            for (Map.Entry<String, JsonElement> entry : jsonResponse.entrySet()) {
                                                if (entry.getKey().startsWith("error")) {
                                                    if (errorText.length() != 0) {
                                                        errorText.append("\n");
                                                    }
                                                    errorText.append(entry.getValue().getAsString());
                                                }
                                            }
                                            // With no such keys nothing is thrown and no message
                                            // appears; otherwise the text goes to the catch below
                                            // as the exception message.
                                            if (errorText.length() != 0) {
                                                throw new RuntimeException(errorText.toString());
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Shows the thrown error text as well as parse failures, such as a
                                // reply that is not a JSON object.
                                AuthenticateUserActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        authenticateUserFormErrorTextView.setText(e.getMessage());
                                    }
                                });
                            } finally {
                                // Always closes the response to free its connection.
                                response.close();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Reached only for failures while building or enqueuing the request, since the
                    // callbacks run later.
                    authenticateUserFormErrorTextView.setText(e.getMessage());
                }
            }
        });
    }

    @Override
    protected void redraw() {
        super.redraw();
    }
}
