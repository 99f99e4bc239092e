/*
 * Checks ResultsActivity in the middle of a game and at its end. The score table and the who-whom
 * table are read cell by cell, and the buttons to continue, stop, play again or start anew are
 * followed to the screens they open. Games come from composedGame and playMove, and the App's
 * State shows which game is current. lateTimerTick sends a State update after a move, so the tests
 * can check that redrawing does not start a second screen.
 */
package org.lorrenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.lorrenix.Screens.composedGame;
import static org.lorrenix.Screens.next;
import static org.lorrenix.Screens.playMove;
import static org.lorrenix.Screens.text;
import static org.lorrenix.Screens.yes;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorrenix.activity.ComposePlayersActivity;
import org.lorrenix.activity.MainActivity;
import org.lorrenix.activity.MoveActivity;
import org.lorrenix.activity.ResultsActivity;
import org.lorrenix.model.Player;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultsTest extends GameTest {
    /**
     * A cell is either a TextView or a LinearLayout whose TextViews are joined in order, which
     * gives texts such as "1 : 30.0".
     */
    private static List<String> row(TableLayout table, int index) {
        List<String> cells = new ArrayList<>();
        TableRow row = (TableRow) table.getChildAt(index);
        for (int i = 0; i < row.getChildCount(); i++) {
            View cell = row.getChildAt(i);
            if (cell instanceof LinearLayout) {
                StringBuilder text = new StringBuilder();
                for (int j = 0; j < ((LinearLayout) cell).getChildCount(); j++) {
                    text.append(((TextView) ((LinearLayout) cell).getChildAt(j)).getText());
                }
                cells.add(text.toString());
            } else {
                cells.add(((TextView) cell).getText().toString());
            }
        }
        return cells;
    }

    @Test
    public void withoutAGameTheResultsOpenTheMainMenu() {
        // With no game in State, the results screen goes straight to the main menu.
        ResultsActivity results = Robolectric.buildActivity(ResultsActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(results).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void midGameResultsShowTheTablesAndResumeOrStopTheGame() {
        // The two moves score 1 and 2 words, as the tables below confirm.
        MoveActivity move = composedGame(compose -> { }, "Аня", "Боря", "Вика");
        playMove(move, 1);
        playMove(move, 2);
        move.findViewById(R.id.resultsButton).performClick();
        ResultsActivity results = next(move, ResultsActivity.class);

        TableLayout scores = results.findViewById(R.id.resultsTable);
        // The columns are place, name, explained, guessed and total, with the highest total first:
        // Боря 2+1=3, Вика 0+2=2, Аня 1+0=1.
        assertEquals(Arrays.asList("1", "Боря", "2", "1", "3"), row(scores, 1));
        assertEquals(Arrays.asList("2", "Вика", "0", "2", "2"), row(scores, 2));
        assertEquals(Arrays.asList("3", "Аня", "1", "0", "1"), row(scores, 3));
        TableLayout whoWhom = results.findViewById(R.id.whoWhomTable);
        // Аня explained 1 word to Боря in one 30-second move; Боря 2 words to Вика.
        assertEquals(Arrays.asList("Аня", "", "1 : 30.0", "0 : 0.0", "1 : 30.0"), row(whoWhom, 1));
        // Боря's 2 words in a 30-second move give 15.0 seconds a word, and the last column sums
        // the row.
        assertEquals(Arrays.asList("Боря", "0 : 0.0", "", "2 : 15.0", "2 : 15.0"), row(whoWhom, 2));
        assertTrue(text(results, R.id.resultsTextView).startsWith("Ходов: 2 по 30 сек., словари: простой, на слово: 20"));

        // While the game is still running, this button continues it.
        assertEquals("Продолжить игру", text(results, R.id.sameGameButton));
        results.findViewById(R.id.sameGameButton).performClick();
        MoveActivity again = next(results, MoveActivity.class);
        again.findViewById(R.id.resultsButton).performClick();
        results = next(again, ResultsActivity.class);

        results.findViewById(R.id.stopGameButton).performClick();
        // Confirming the stop finishes the game. After the late tick, the main menu has been
        // started exactly once.
        yes();
        State state = ((App) results.getApplication()).getState();
        assertTrue(state.getGame().isFinished());
        lateTimerTick(state);
        next(results, MainActivity.class);
        assertNull(shadowOf(results).getNextStartedActivity());
    }

    /** The last tick of a stopped move's timer, however late it comes, redraws every screen. */
    private static void lateTimerTick(State state) {
        state.updateAttempts(new ArrayList<>());
        // Idling runs the redraws posted to the main looper before the next started activity is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theEndOpensOneResultsScreenWhereOneMoreGameKeepsPlayersAndSettingsAndNewGameOpensTheLastStartScreen() {
        // One move of 1 word, then a continue and a move of 0 words, end the two-player round.
        MoveActivity move = composedGame(compose -> { }, "Аня", "Боря");
        playMove(move, 1);
        move.findViewById(R.id.resultsButton).performClick();
        ResultsActivity results = next(move, ResultsActivity.class);
        results.findViewById(R.id.sameGameButton).performClick();
        move = next(results, MoveActivity.class);
        playMove(move, 0);
        State state = ((App) results.getApplication()).getState();
        lateTimerTick(state);
        results = next(move, ResultsActivity.class);
        // The late tick opens no second results screen.
        assertNull(shadowOf(move).getNextStartedActivity());
        long finishedGame = state.getGame().getId();
        // A finished game cannot be stopped, so the stop button is gone.
        assertEquals(View.GONE, results.findViewById(R.id.stopGameButton).getVisibility());

        assertEquals("Ещё одна игра", text(results, R.id.sameGameButton));
        results.findViewById(R.id.sameGameButton).performClick();
        next(results, MoveActivity.class);
        // Playing once more makes a new game with the same 30-second moves and the same players.
        assertTrue(state.getGame().getId() != finishedGame);
        assertEquals(30, state.getGame().getMoveDurationSeconds());
        List<String> names = new ArrayList<>();
        for (Player player : state.getPlayers()) {
            names.add(player.getName());
        }
        assertEquals(Arrays.asList("Аня", "Боря"), names);

        results.findViewById(R.id.newGameButton).performClick();
        // The new-game button goes back to the composition screen the last game was started from.
        next(results, ComposePlayersActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
