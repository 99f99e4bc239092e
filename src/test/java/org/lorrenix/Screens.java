package org.lorrenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.lorrenix.activity.ComposePlayersActivity;
import org.lorrenix.activity.MoveActivity;
import org.lorrenix.activity.StartSimpleGameActivity;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives the app's screens as a user would, for the tests.
 */
final class Screens {
    private Screens() {
    }

    /**
     * Forgets the snackbars of earlier tests. Material's SnackbarManager is one object for the
     * whole JVM, and a snackbar that an earlier test left showing stays its current one: its time
     * never runs out on the host's clock, which each test starts afresh. A new snackbar then waits
     * behind it, held by the manager only through a weak reference, so a garbage collection before
     * the old one is dismissed drops the new one unseen. The next snackbar makes a new, empty
     * manager.
     */
    static void forgetEarlierSnackbars() {
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(Screens.class.getClassLoader(), "com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
    }

    /** Opens the screen started last, checking that it is of the expected class. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        return nextController(from, expected).get();
    }

    /** As next, for a test that also pauses or resumes the screen. */
    static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup();
    }

    /** Runs the main looper, where worker threads post their updates, until the condition holds. */
    static void await(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void yes() {
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void select(Activity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A quick game of two players with 5-second moves from the children's dictionary. */
    static MoveActivity quickGame() {
        StartSimpleGameActivity start = Robolectric.buildActivity(StartSimpleGameActivity.class).setup().get();
        select(start, R.id.simpleGamePlayerCountSpinner, 0);
        select(start, R.id.simpleGameMoveDurationSpinner, 0);
        select(start, R.id.simpleGameDictionarySpinner, 0);
        start.findViewById(R.id.newSimpleGameButton).performClick();
        yes();
        return next(start, MoveActivity.class);
    }

    /** Types the player names, adding rows as needed. */
    static void names(ComposePlayersActivity compose, String... names) {
        LinearLayout rows = compose.findViewById(R.id.composePlayersActivityLayout);
        while (rows.getChildCount() < names.length) {
            compose.findViewById(R.id.addPlayerButton).performClick();
        }
        for (int i = 0; i < names.length; i++) {
            ((EditText) ((ViewGroup) rows.getChildAt(i)).getChildAt(0)).setText(names[i]);
        }
    }

    /** A game set up on the full setup screen, answering yes to each question before it starts. */
    static MoveActivity composedGame(Consumer<ComposePlayersActivity> settings, String... names) {
        ComposePlayersActivity compose = Robolectric.buildActivity(ComposePlayersActivity.class).setup().get();
        compose.findViewById(R.id.settingsButton).performClick();
        settings.accept(compose);
        compose.findViewById(R.id.saveSettingsButton).performClick();
        names(compose, names);
        compose.findViewById(R.id.composePlayersButton).performClick();
        for (int i = 0; i < 2 && shadowOf(compose).peekNextStartedActivity() == null; i++) {
            yes();
        }
        return next(compose, MoveActivity.class);
    }

    /**
     * Plays a move of a game that interrupts the move on a rules violation: the explained words are
     * guessed, then the violation ends the move, and the review is accepted as it is.
     */
    static void playMove(MoveActivity move, int guessed) {
        move.findViewById(R.id.startMoveButton).performClick();
        for (int i = 0; i < guessed; i++) {
            move.findViewById(R.id.guessedButton).performClick();
        }
        move.findViewById(R.id.rulesViolationButton).performClick();
        yes();
        yes();
    }
}
