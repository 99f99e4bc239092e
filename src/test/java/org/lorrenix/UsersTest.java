/*
 * Tests adding users and logging in and out by code, and the messages that the screens show
 * afterwards, against a GameServer. register fills the registration form, waits for it to close
 * and reads the new user back from the server to learn its two codes; send types a code and waits;
 * logIn chains the users screen, the login screen and send. SyncTest reuses register, send and
 * logIn.
 */
package org.lorrenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.lorrenix.Screens.await;
import static org.lorrenix.Screens.next;
import static org.lorrenix.Screens.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorrenix.activity.AddUserActivity;
import org.lorrenix.activity.AuthenticateUserActivity;
import org.lorrenix.activity.ExtraSettingsActivity;
import org.lorrenix.activity.MainActivity;
import org.lorrenix.activity.RegisterUserActivity;
import org.lorrenix.activity.UsersActivity;
import org.lorrenix.stubs.GameServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsersTest {
    @Before
    public void startWithoutSnackbars() {
        // resultShownBy reads the text of a snackbar, so each test starts with none left over from
        // earlier tests.
        Screens.forgetEarlierSnackbars();
    }

    /** Registers a user on the stand-in through the app's form. */
    static GameServer.StoredUser register(String nickname) throws IOException {
        // The server is fetched first, so it is listening before the form posts to it.
        GameServer server = StandIn.server();
        RegisterUserActivity register = RegisterUserTest.fill(nickname, true);
        // A closed form is taken as a successful registration.
        await(register::isFinishing, 10);
        // Gives null if the server holds no user of that nickname.
        return server.findUser(nickname);
    }

    /** Sends a code from a screen's form and waits until the screen closes or shows an error. */
    static void send(Activity activity, int codeId, String code, int buttonId, int errorId) {
        ((EditText) activity.findViewById(codeId)).setText(code);
        activity.findViewById(buttonId).performClick();
        // The wait ends on whichever comes first: the screen closing on success, or a non-empty
        // error text.
        await(() -> activity.isFinishing() || !text(activity, errorId).isEmpty(), 10);
    }

    private static String nickname(ListView users, int row) {
        // Builds the row's view from the adapter, with no view to reuse, and reads its nickname
        // text.
        return ((TextView) users.getAdapter().getView(row, null, users).findViewById(R.id.userNickname)).getText().toString();
    }

    @Test
    public void aUserAddedByCodeIsListedAndAWrongCodeShowsTheServersError() throws IOException {
        GameServer.StoredUser petr = register("petr");
        UsersActivity users = Robolectric.buildActivity(UsersActivity.class).setup().get();
        users.findViewById(R.id.addUserButton).performClick();
        AddUserActivity add = next(users, AddUserActivity.class);
        // "0000000" can never match a code, because codes are drawn from 1000000 to 9999999.
        send(add, R.id.addUserFormSecret, "0000000", R.id.addUserFormButton, R.id.addUserFormError);
        assertEquals("Неверный код игрока", text(add, R.id.addUserFormError));
        send(add, R.id.addUserFormSecret, petr.secret, R.id.addUserFormButton, R.id.addUserFormError);
        assertTrue(add.isFinishing());
        // The added screen hands its message back in the result intent under "message".
        assertEquals("Пользователь добавлен", shadowOf(add).getResultIntent().getStringExtra("message"));

        users = Robolectric.buildActivity(UsersActivity.class).setup().get();
        ListView list = users.findViewById(R.id.usersList);
        // Exactly one row is expected, the user added in this test.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Ник: petr", nickname(list, 0));
    }

    /** Logs in by code from the users screen. */
    static void logIn(String code) {
        UsersActivity users = Robolectric.buildActivity(UsersActivity.class).setup().get();
        users.findViewById(R.id.authenticateUserButton).performClick();
        AuthenticateUserActivity login = next(users, AuthenticateUserActivity.class);
        send(login, R.id.authenticateUserFormAuthenticateSecret, code, R.id.authenticateUserFormButton, R.id.authenticateUserFormError);
        assertTrue(login.isFinishing());
    }

    /** Hands the result of a closed screen back to the screen that opened it: the message it shows. */
    private static String resultShownBy(Activity opener, Intent request, Activity closed) {
        // The closed screen's result code and intent are delivered to the opener as an activity
        // result; idling the looper then lets the opener show its snackbar, whose text is read by
        // Material's id.
        shadowOf(opener).receiveResult(request, shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return text(opener, com.google.android.material.R.id.snackbar_text);
    }

    @Test
    public void aLoginByCodeShowsTheAccountUntilLogOutAndTheMenuOffersUsers() throws IOException {
        GameServer.StoredUser olga = register("olga");
        ExtraSettingsActivity settings = Robolectric.buildActivity(ExtraSettingsActivity.class).setup().get();
        settings.findViewById(R.id.extraSettingsAuthenticateUserButton).performClick();
        AuthenticateUserActivity login = next(settings, AuthenticateUserActivity.class);
        send(login, R.id.authenticateUserFormAuthenticateSecret, "0000000", R.id.authenticateUserFormButton, R.id.authenticateUserFormError);
        assertEquals("Неверный код для входа", text(login, R.id.authenticateUserFormError));
        send(login, R.id.authenticateUserFormAuthenticateSecret, olga.authenticateSecret, R.id.authenticateUserFormButton, R.id.authenticateUserFormError);
        assertTrue(login.isFinishing());

        // A new settings screen reads the login state afresh.
        settings = Robolectric.buildActivity(ExtraSettingsActivity.class).setup().get();
        assertEquals("Ваш аккаунт: @olga – Вера Смирнова", text(settings, R.id.extraSettingsAuthenticateUserTextView));
        assertEquals("Выйти", text(settings, R.id.extraSettingsAuthenticateUserButton));
        settings.findViewById(R.id.extraSettingsUsersButton).performClick();
        // peek leaves the intent queued for next below, while keeping the request for
        // resultShownBy.
        Intent request = shadowOf(settings).peekNextStartedActivity();
        UsersActivity users = next(settings, UsersActivity.class);
        assertEquals("Ваш аккаунт: @olga – Вера Смирнова", text(users, R.id.authenticateUserTextView));
        ListView list = users.findViewById(R.id.usersList);
        boolean listed = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            listed |= nickname(list, i).equals("Ник: olga");
        }
        assertTrue(listed);

        // The login button logs out when someone is logged in, and its label changes back.
        users.findViewById(R.id.authenticateUserButton).performClick();
        assertEquals("", text(users, R.id.authenticateUserTextView));
        assertEquals("Войти по коду", text(users, R.id.authenticateUserButton));
        assertEquals("Вы вышли из приложения", resultShownBy(settings, request, users));
        settings = Robolectric.buildActivity(ExtraSettingsActivity.class).setup().get();
        assertEquals("", text(settings, R.id.extraSettingsAuthenticateUserTextView));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // After the logout, the main menu is expected to show the users button and hide the extra
        // settings button.
        assertEquals(View.VISIBLE, main.findViewById(R.id.usersButton).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.extraSettingsButton).getVisibility());
    }

    @Test
    public void theMainMenuShowsTheLogoutMessageOfTheScreenItOpened() throws IOException {
        logIn(register("ivan").authenticateSecret);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.usersButton).performClick();
        // The same peek-then-next order as in the test above, now with the main menu as the
        // opener.
        Intent request = shadowOf(main).peekNextStartedActivity();
        UsersActivity users = next(main, UsersActivity.class);
        users.findViewById(R.id.authenticateUserButton).performClick();
        assertEquals("Вы вышли из приложения", resultShownBy(main, request, users));
    }
}
