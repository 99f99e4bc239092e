/*
 * Plays moves in MoveActivity and checks the screen texts, the timer and the counts kept in the
 * App's State. Games start either from quickGame or from composedGame, whose lambda changes the
 * composition screen before the named players join. Clicks then drive the move, and the main
 * looper is idled, advanced or awaited so timer ticks and posted updates land before anything is
 * read. A move ends with a review dialog whose title counts the guessed words; confirming it
 * credits the players and passes the turn. GameTest's teardown lets a timer left running post its
 * last updates.
 */
package org.lorrenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.lorrenix.Screens.await;
import static org.lorrenix.Screens.click;
import static org.lorrenix.Screens.composedGame;
import static org.lorrenix.Screens.dialog;
import static org.lorrenix.Screens.next;
import static org.lorrenix.Screens.quickGame;
import static org.lorrenix.Screens.text;
import static org.lorrenix.Screens.yes;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorrenix.activity.MoveActivity;
import org.lorrenix.activity.PreviousMoveMeaningsActivity;
import org.lorrenix.activity.ResultsActivity;
import org.lorrenix.model.Game;
import org.lorrenix.model.Player;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoveTest extends GameTest {
    private static State state(MoveActivity move) {
        return ((App) move.getApplication()).getState();
    }

    /**
     * Only VISIBLE counts as shown, so both GONE and INVISIBLE read as false.
     */
    private static boolean shown(MoveActivity move, int id) {
        return move.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void aMoveIsPlayedReviewedAndCreditedThenThePlayersRotate() {
        MoveActivity move = quickGame();
        assertEquals("Ход 1: Игрок 1 → Игрок 2", text(move, R.id.moveTitleTextView));
        assertEquals("Слов в шляпе: 10", text(move, R.id.wordsLeftTextView));
        // Before the first move a skip is offered, but there is no previous move whose meanings
        // could be shown.
        assertTrue(shown(move, R.id.skipMoveButton) && !shown(move, R.id.previousMoveMeaningsButton));

        move.findViewById(R.id.startMoveButton).performClick();
        // Idling lets the first word appear before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        String first = text(move, R.id.wordTextView);
        // Two guesses take two words out of the hat, 10 to 8, and bring up a different word.
        move.findViewById(R.id.guessedButton).performClick();
        move.findViewById(R.id.guessedButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Слов за ход: 2", text(move, R.id.finishedAttemptCountTextView));
        assertEquals("Слов в шляпе: 8", text(move, R.id.wordsLeftTextView));
        assertNotEquals(first, text(move, R.id.wordTextView));

        // Time over: the last word waits for its verdict.
        await(() -> shown(move, R.id.notGuessedButton), 10);
        assertEquals("Осталось: 0 сек.", text(move, R.id.secondsLeftTextView));
        // While a verdict is pending, no violation can be reported.
        assertTrue(!shown(move, R.id.rulesViolationButton));
        // Guessing the waiting word raises the move's total to three and opens the review.
        move.findViewById(R.id.guessedButton).performClick();
        AlertDialog review = dialog();
        assertEquals("Отгадано слов: 3", shadowOf(review).getTitle().toString());
        // Confirming credits the 3 words to both players and reverses the pair for move 2.
        click(review, DialogInterface.BUTTON_POSITIVE);

        Player explaining = state(move).getPlayers().get(0), guessing = state(move).getPlayers().get(1);
        assertEquals(3, explaining.getExplainedCount());
        assertEquals(3, guessing.getGuessedCount());
        assertEquals("Ход 2: Игрок 2 → Игрок 1", text(move, R.id.moveTitleTextView));
        assertTrue(shown(move, R.id.startMoveButton));

        move.findViewById(R.id.previousMoveMeaningsButton).performClick();
        PreviousMoveMeaningsActivity meanings = next(move, PreviousMoveMeaningsActivity.class);
        // The previous move's three words are listed.
        assertEquals(3, ((ListView) meanings.findViewById(R.id.meaningsList)).getAdapter().getCount());
    }

    @Test
    public void aViolationDropsTheWordOrEndsTheMoveAsTheGameSays() {
        // In the quick game a violation only drops the word. The attempt is counted as finished
        // with guessed FALSE, the hat goes from 10 to 9, and the move goes on with a new word.
        MoveActivity move = quickGame();
        move.findViewById(R.id.startMoveButton).performClick();
        move.findViewById(R.id.rulesViolationButton).performClick();
        yes();
        assertEquals("Слов за ход: 1", text(move, R.id.finishedAttemptCountTextView));
        assertEquals("Слов в шляпе: 9", text(move, R.id.wordsLeftTextView));
        assertTrue(shown(move, R.id.wordTextView));
        assertEquals(Boolean.FALSE, state(move).getMoveFinishedAttempts().get(0).getGuessed());
        // The running timer is stopped before a second game is composed in the same test.
        state(move).getTimer().stop();

        MoveActivity interrupted = composedGame(compose -> { }, "Аня", "Боря");
        // A composed game defaults to interrupting the move. The violation therefore opens the
        // review with 0 words and leaves the timer at -1.
        assertEquals(Game.RuleViolationStrategy.INTERRUPT_MOVE, state(interrupted).getRuleViolationStrategy());
        interrupted.findViewById(R.id.startMoveButton).performClick();
        interrupted.findViewById(R.id.rulesViolationButton).performClick();
        yes();
        assertEquals("Отгадано слов: 0", shadowOf(dialog()).getTitle().toString());
        assertEquals(-1, state(interrupted).getTimer().getSecondsLeft());

        // In an external hat the violation ends the move too.
        MoveActivity external = composedGame(compose -> ((CheckBox) compose.findViewById(R.id.dictionary1)).setChecked(false), "Аня", "Боря");
        external.findViewById(R.id.startMoveButton).performClick();
        external.findViewById(R.id.guessedButton).performClick();
        external.findViewById(R.id.rulesViolationButton).performClick();
        yes();
        // The open attempt is closed, while the word guessed before the violation still counts.
        assertEquals(null, state(external).getAttempt());
        assertEquals(-1, state(external).getTimer().getSecondsLeft());
        assertEquals("Отгадано слов: 1", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void aWordLeftUnansweredGoesBackToTheHatUnlessTheGameSaysNotTo() {
        // Both settings of the checkbox are played, each in a fresh composed game.
        for (boolean dontReturnWords : new boolean[]{false, true}) {
            MoveActivity move = composedGame(compose -> ((CheckBox) compose.findViewById(R.id.dontReturnWordsCheckBox)).setChecked(dontReturnWords), "Аня", "Боря");
            move.findViewById(R.id.startMoveButton).performClick();
            move.findViewById(R.id.guessedButton).performClick();
            // The time is over: the word waits for its verdict.
            state(move).getTimer().stop();
            shadowOf(Looper.getMainLooper()).idle();
            move.findViewById(R.id.notGuessedButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // After one guessed word, the unanswered word either returns to the hat (31) or stays
            // out (30).
            assertEquals(dontReturnWords ? "Слов в шляпе: 30" : "Слов в шляпе: 31", text(move, R.id.wordsLeftTextView));
        }
    }

    @Test
    public void skippedMovesPassToTheNextPairAndTheLastOneOpensResults() {
        // Two players and one round make two moves, so the second skip finishes the game. It then
        // opens the results and finishes the move screen.
        MoveActivity move = quickGame();
        move.findViewById(R.id.skipMoveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ход 2: Игрок 2 → Игрок 1", text(move, R.id.moveTitleTextView));
        move.findViewById(R.id.skipMoveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(state(move).getGame().isFinished());
        next(move, ResultsActivity.class);
        assertTrue(move.isFinishing());
    }

    @Test
    public void anExternalHatMoveCountsGuessesAndMinusOneTakesOneBack() {
        // Unchecking the first dictionary gives an external hat, and spinner position 0 picks the
        // shortest move.
        MoveActivity move = composedGame(compose -> {
            ((CheckBox) compose.findViewById(R.id.dictionary1)).setChecked(false);
            Screens.select(compose, R.id.moveDurationSecondsSpinner, 0);
        }, "Аня", "Боря");
        // An external hat has no word count to show.
        assertTrue(!shown(move, R.id.wordsLeftTextView));
        move.findViewById(R.id.startMoveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", text(move, R.id.wordTextView));
        move.findViewById(R.id.guessedButton).performClick();
        move.findViewById(R.id.guessedButton).performClick();
        move.findViewById(R.id.minusWordButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Instead of a word, the field shows a number: 1 at the start and 3 after the three
        // clicks. Minus takes one of the two guesses back, so the finished count is 1.
        assertEquals("3", text(move, R.id.wordTextView));
        assertEquals("Слов за ход: 1", text(move, R.id.finishedAttemptCountTextView));

        // With the time the open attempt ends at once, and the move goes to review.
        await(() -> state(move).getAttempt() == null, 10);
        assertEquals("Отгадано слов: 1", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void extraTimeEndsAnUnansweredWordWhenTheGameSaysSo() {
        // Spinner position 1 gives 3 seconds of extra time (as the text below shows), and the
        // checkbox makes its end close the unanswered word.
        MoveActivity move = composedGame(compose -> {
            Screens.select(compose, R.id.moveDurationSecondsSpinner, 0);
            Screens.select(compose, R.id.extraTimeEndedSpinner, 1);
            ((CheckBox) compose.findViewById(R.id.extraTimeEndedStopResponseCheckBox)).setChecked(true);
        }, "Аня", "Боря");
        move.findViewById(R.id.startMoveButton).performClick();
        await(() -> shown(move, R.id.notGuessedButton), 10);
        assertEquals("Дополнительное время: 3 сек.", text(move, R.id.secondsLeftTextView));
        // idleFor advances the looper's clock, so the countdown ticks from 3 to 1 without real
        // waiting. The next second ends the attempt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Дополнительное время: 1 сек.", text(move, R.id.secondsLeftTextView));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(null, state(move).getAttempt());
        assertEquals("Отгадано слов: 0", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void playersRotateOneByOneOrInTeamPairsUntilTheRoundIsOver() {
        // Three players in one round play each ordered pair once: first each player to the next,
        // then each to the one after. That makes 6 moves before the game is finished.
        MoveActivity move = composedGame(compose -> { }, "А", "Б", "В");
        for (String pair : new String[]{"А → Б", "Б → В", "В → А", "А → В", "Б → А", "В → Б"}) {
            assertTrue(!state(move).getGame().isFinished());
            assertTrue(text(move, R.id.moveTitleTextView).endsWith(": " + pair));
            move.findViewById(R.id.skipMoveButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(state(move).getGame().isFinished());
        next(move, ResultsActivity.class);

        // In team mode four players form the teams А–Б and В–Г. The teams alternate and swap
        // explainer, so one round is 4 moves.
        MoveActivity teams = composedGame(compose -> ((RadioButton) compose.findViewById(R.id.teamModeRadioButton)).setChecked(true),
                "А", "Б", "В", "Г");
        for (String pair : new String[]{"А → Б", "В → Г", "Б → А", "Г → В"}) {
            assertTrue(text(teams, R.id.moveTitleTextView).endsWith(": " + pair));
            teams.findViewById(R.id.skipMoveButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(state(teams).getGame().isFinished());
    }
}
