/*
 * Collects a new player's first and last name, nickname and email, requires the consent checkbox,
 * and posts them as a form to the website's user endpoint with OkHttp. The request runs
 * asynchronously. Network failures and server-reported errors are written into the error label on
 * the UI thread. If the JSON reply has success equal to "true", the activity sets RESULT_OK with a
 * message extra and finishes.
 */
package org.lorrenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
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

import org.lorrenix.App;
import org.lorrenix.R;

/**
 * Активность регистрации пользователя в облаке
 */
public class RegisterUserActivity extends AppActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_user);
        final EditText registerUserFormFirstNameEditText = findViewById(R.id.registerUserFormFirstName);
        final EditText registerUserFormLastNameEditText = findViewById(R.id.registerUserFormLastName);
        final EditText registerUserFormNicknameEditText = findViewById(R.id.registerUserFormNickname);
        final EditText registerUserFormEmailEditText = findViewById(R.id.registerUserFormEmail);
        final CheckBox registerUserFormPrivacyCheckbox = findViewById(R.id.registerUserFormPrivacy);

        final TextView registerUserFormErrorTextView = findViewById(R.id.registerUserFormError);
        // The error label starts empty and is cleared again on each click, so it shows only the
        // latest outcome.
        registerUserFormErrorTextView.setText("");

        Button registerUserFormButton = findViewById(R.id.registerUserFormButton);
        registerUserFormButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        registerUserFormErrorTextView.setText("");
                        // Consent is checked before any field is read; if the box is unchecked, no
                        // request is sent.
                        if (!registerUserFormPrivacyCheckbox.isChecked()) {
                            registerUserFormErrorTextView.setText("Для регистрации необходимо подтвердить согласие");
                            return;
                        }

                        try {
                            // Fields are trimmed but not checked for emptiness, so blank values
                            // are sent as empty strings.
                            final String firstName = registerUserFormFirstNameEditText.getText().toString().trim();
                            final String lastName = registerUserFormLastNameEditText.getText().toString().trim();
                            final String nickname = registerUserFormNicknameEditText.getText().toString().trim();
                            final String email = registerUserFormEmailEditText.getText().toString().trim();
                            // A new client is created for every click.
                            OkHttpClient okHttpClient = new OkHttpClient();

                            // The fields go out as a URL-encoded form, with action set to add.
                            FormBody requestBody = new FormBody.Builder()
                                    .add("action", "add")
                                    .add("firstName", firstName)
                                    .add("lastName", lastName)
                                    .add("nickname", nickname)
                                    .add("email", email)
                                    .build();

                            Request request = new Request.Builder()
                                    .url(App.WEBSITE_URL + "/data/user")
                                    .addHeader("X-Application", "Hat24")
                                    .post(requestBody)
                                    .build();

                            Call call = okHttpClient.newCall(request);
                            // enqueue runs the call on an OkHttp background thread, so both
                            // callbacks go through runOnUiThread before touching views.
                            call.enqueue(new Callback() {
                                @Override
                                public void onFailure(Call call, final IOException e) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // For a network failure, the IOException message is
                                            // shown as it is.
                                            registerUserFormErrorTextView.setText(e.getMessage());
                                        }
                                    });
                                }

                                @Override
                                public void onResponse(Call call, Response response) {
                                    try {
                                        // A non-200 status or a missing body falls through with no
                                        // message, and the form stays as it was.
                                        if (response.code() == 200 && response.body() != null) {
                                            final String json = response.body().string();
                                            final JsonObject jsonObject = new Gson().fromJson(json, JsonObject.class);
                                            // The success value is compared as a string, so both
                                            // JSON true and "true" count as success.
                                            if (jsonObject.has("success") && jsonObject.getAsJsonPrimitive("success").getAsString().equals("true")) {
                                                // The result carries a message extra for the
                                                // activity that started this one for a result.
                                                setResult(RESULT_OK,
                                                        new Intent().putExtra(
                                                                "message",
                                                                "Игрок зарегистрирован, добавьте его в приложение, используя код"));
                                                RegisterUserActivity.this.finish();
                                            } else {
                                                // Each key starting with "error" adds its value on
                                                // its own line. For example, errorEmail and
                                                // errorNickname give two lines, in the JSON object's
                                                // entry order.
                                                StringBuilder stringBuilder = new StringBuilder();
                                                for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
                                                    if (entry.getKey().startsWith("error")) {
                                                        if (stringBuilder.length() != 0) {
                                                            stringBuilder.append("\n");
                                                        }
                                                        stringBuilder.append(entry.getValue().getAsString());
                                                    }
                                                }
                                                // If success is not true and there are no error
                                                // keys, nothing is shown.
                                                if (stringBuilder.length() != 0) {
                                                    // Throwing sends the collected text to the catch
                                                    // block below, which posts it to the error label.
                                                    throw new RuntimeException(stringBuilder.toString());
                                                }
                                            }
                                        }
                                    } catch (final Exception e) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                registerUserFormErrorTextView.setText(e.getMessage());
                                            }
                                        });
                                    } finally {
                                        // The response is closed on every path, including JSON
                                        // parse failures, so its connection is released.
                                        response.close();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            // Failures raised while building the request, such as an invalid URL,
                            // happen on the UI thread and are shown directly.
                            registerUserFormErrorTextView.setText(e.getMessage());
                        }
                    }
                }
        );
    }

    @Override
    protected void redraw() {
        super.redraw();
    }
}
