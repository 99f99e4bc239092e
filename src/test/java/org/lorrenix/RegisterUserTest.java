/*
 * Fills RegisterUserActivity's form and submits it to the GameServer from StandIn.server(), then
 * checks both the screen's outcome and what the server stored. fill builds a fresh activity on
 * each call, so the repeated nickname is sent through a new screen. The test waits with await for
 * the screen to finish or show an error.
 */
package org.lorrenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.lorrenix.Screens.await;
import static org.lorrenix.Screens.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorrenix.activity.RegisterUserActivity;
import org.lorrenix.stubs.GameServer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterUserTest {
    /**
     * The email is derived from the nickname, and consent sets the privacy checkbox. The form is
     * submitted before returning, so callers only read the outcome.
     */
    static RegisterUserActivity fill(String nickname, boolean consent) {
        RegisterUserActivity register = Robolectric.buildActivity(RegisterUserActivity.class).setup().get();
        ((EditText) register.findViewById(R.id.registerUserFormFirstName)).setText("Вера");
        ((EditText) register.findViewById(R.id.registerUserFormLastName)).setText("Смирнова");
        ((EditText) register.findViewById(R.id.registerUserFormNickname)).setText(nickname);
        ((EditText) register.findViewById(R.id.registerUserFormEmail)).setText(nickname + "@example.org");
        ((CheckBox) register.findViewById(R.id.registerUserFormPrivacy)).setChecked(consent);
        register.findViewById(R.id.registerUserFormButton).performClick();
        return register;
    }

    @Test
    public void aCompleteFormRegistersTheUserAndClosesWithTheServersMessage() throws IOException {
        // The server is taken before the form is sent, so its users can be looked up afterwards.
        GameServer server = StandIn.server();
        RegisterUserActivity register = fill("vera", true);
        // On success the screen finishes with RESULT_OK and the server's message in the message
        // extra.
        await(register::isFinishing, 10);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertEquals("Игрок зарегистрирован, добавьте его в приложение, используя код",
                shadowOf(register).getResultIntent().getStringExtra("message"));
        assertNotNull(server.findUser("vera"));

        // A second registration with the same nickname is refused. The screen stays open and shows
        // the error.
        RegisterUserActivity again = fill("vera", true);
        await(() -> !text(again, R.id.registerUserFormError).isEmpty(), 10);
        assertEquals("Ник уже используется", text(again, R.id.registerUserFormError));
        assertTrue(!again.isFinishing());
    }

    @Test
    public void withoutConsentNothingIsSent() throws IOException {
        GameServer server = StandIn.server();
        RegisterUserActivity register = fill("vlad", false);
        // The consent error is there right after the click, with no wait, and no user reaches the
        // server.
        assertEquals("Для регистрации необходимо подтвердить согласие", text(register, R.id.registerUserFormError));
        assertNull(server.findUser("vlad"));
    }
}
