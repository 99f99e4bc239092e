/*
 * Form screen that looks up an existing user on the game server by the secret typed in and stores
 * that user in the local database. A click posts the trimmed secret to /data/user with action
 * findBySecret. OkHttp delivers the reply on its own thread, so every view change and the database
 * save are posted back with runOnUiThread. On success the screen sets RESULT_OK with a message
 * extra and finishes; otherwise the text of the network error or of the server's error entries
 * goes into the error view.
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

public class AddUserActivity extends AppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_user);

        final EditText addUserFormSecretEditText = findViewById(R.id.addUserFormSecret);
        final TextView addUserFormErrorTextView = findViewById(R.id.addUserFormError);
        // The error line stays blank until a lookup fails.
        addUserFormErrorTextView.setText("");
        Button addUserFormButton = findViewById(R.id.addUserFormButton);
        addUserFormButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the previous attempt's error before a new request.
                addUserFormErrorTextView.setText("");

                try {
                    final String secret = addUserFormSecretEditText.getText().toString().trim();
                    final OkHttpClient client = new OkHttpClient();
                    final FormBody formBody = new FormBody.Builder()
                            .add("action", "findBySecret")
                            .add("secret", secret)
                            .build();
                    final Request request = new Request.Builder()
                            .url(App.WEBSITE_URL + "/data/user")
                            .addHeader("X-Application", "Hat24")
                            .post(formBody)
                            .build();
                    // enqueue returns at once; the callbacks below run later on an OkHttp worker
                    // thread.
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, final IOException e) {
                            AddUserActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    addUserFormErrorTextView.setText(e.getMessage());
                                }
                            });

                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            try {
                                // A status other than 200, or a missing body, falls through
                                // without any message and leaves the form as it was.
                                if (response.code() == 200) {
                                    final ResponseBody responseBody = response.body();
                                    if (responseBody != null) {
                                        final String json = responseBody.string();
                                        final JsonObject jsonResponse = new Gson().fromJson(json, JsonObject.class);
                                        // Success may be the JSON boolean true or the string
                                        // "true", since getAsString renders both as "true"; a
                                        // missing key or any other primitive value counts as
                                        // failure.
                                        if (jsonResponse.has("success") && jsonResponse.getAsJsonPrimitive("success").getAsString().equals("true")) {
                                            final User user = new Gson().fromJson(jsonResponse.getAsJsonObject("user"), User.class);
                                            // The server's id is replaced with 0 before the local
                                            // save, so the stored row's id is not taken from the
                                            // server's JSON.
                                            user.setId(0);
                                            AddUserActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The save runs on the UI thread, and the result is
                                                    // set before finish so the caller receives it.
                                                    AddUserActivity.this.getApp().getState().getDbHelper().getUserDao().save(user);
                                                    AddUserActivity.this.setResult(RESULT_OK, new Intent().putExtra("message", "Пользователь добавлен"));
                                                    AddUserActivity.this.finish();
                                                }
                                            });
                                        } else {
                                            // Collect all "error*" entries of the response into one message
                                            StringBuilder errorText = new StringBuilder();
                                            // Gson keeps the keys in response order, so
                                            // {"error":"A","errorSecret":"B"} becomes "A\nB".
                                            for (Map.Entry<String, JsonElement> entry : jsonResponse.entrySet()) {
                                                if (entry.getKey().startsWith("error")) {
                                                    if (errorText.length() != 0) {
                                                        errorText.append("\n");
                                                    }
                                                    errorText.append(entry.getValue().getAsString());
                                                }
                                            }
                                            // A failed reply with no error keys throws nothing, so
                                            // the form stays open without a message; otherwise the
                                            // joined text travels as the exception message to the
                                            // catch below.
                                            if (errorText.length() != 0) {
                                                throw new RuntimeException(errorText.toString());
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Catches the thrown error text as well as parse failures, such as
                                // a body that is not a JSON object, and shows the message on the
                                // UI thread.
                                AddUserActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        addUserFormErrorTextView.setText(e.getMessage());
                                    }
                                });
                            } finally {
                                // Closing the response releases its body and connection whether or
                                // not the body was read.
                                response.close();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Only failures raised while building or enqueuing the request land here, e.g.
                    // an invalid WEBSITE_URL, since the callbacks run later on another thread.
                    addUserFormErrorTextView.setText(e.getMessage());
                }
            }
        });
    }

    @Override
    protected void redraw() {
        super.redraw();
    }
}
