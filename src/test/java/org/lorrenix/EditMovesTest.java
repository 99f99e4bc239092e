/*
 * Plays short three-player games, then opens the move editor from the results screen to check two
 * edits. Unticking a guessed word lowers both players' counts in memory and in the database,
 * clears the game's uploaded flag and is logged. Replaying the first move removes its score, and
 * the move played next continues the rotation after move 2.
 */
package org.lorrenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.lorrenix.Screens.composedGame;
import static org.lorrenix.Screens.next;
import static org.lorrenix.Screens.nextController;
import static org.lorrenix.Screens.playMove;
import static org.lorrenix.Screens.text;
import static org.lorrenix.Screens.yes;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorrenix.activity.EditMovesActivity;
import org.lorrenix.activity.MoveActivity;
import org.lorrenix.activity.ResultsActivity;
import org.lorrenix.model.UserLogEntry;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EditMovesTest extends GameTest {
    /**
     * Reaches the editor from a move screen by way of Results and returns the controller so a test
     * can drive the editor's lifecycle.
     */
    private static ActivityController<EditMovesActivity> editMoves(MoveActivity move) {
        move.findViewById(R.id.resultsButton).performClick();
        ResultsActivity results = next(move, ResultsActivity.class);
        results.findViewById(R.id.editMovesButton).performClick();
        return nextController(results, EditMovesActivity.class);
    }

    @Test
    public void anUntickedWordLowersBothScoresAndIsLogged() {
        MoveActivity move = composedGame(compose -> { }, "Аня", "Боря", "Вика");
        playMove(move, 1);
        playMove(move, 2);
        State state = ((App) move.getApplication()).getState();
        // Marking the game uploaded first lets the test see the edit clear that flag.
        state.getDbHelper().getGameDao().updateUploadedTrue(state.getGame());

        ActivityController<EditMovesActivity> controller = editMoves(move);
        EditMovesActivity edit = controller.get();
        ListView moves = edit.findViewById(R.id.moveList);
        // Newest move first, its words newest first: the violation, then the two guessed words.
        ViewGroup attempts = moves.getChildAt(0).findViewById(R.id.attemptsLinearLayout);
        // Of these three rows, the one at index 1 is a guessed word, so unticking it drops move
        // 2's score from 2 to 1.
        assertEquals(3, attempts.getChildCount());
        ((CheckBox) attempts.getChildAt(1).findViewById(R.id.wordCheckBox)).setChecked(false);
        // A trip to the background keeps the change that is not yet saved.
        controller.pause().stop().restart().start().resume();
        // Leaving the editor with Back applies the change, as the checks below show.
        edit.onBackPressed();

        // Move 2 had index 1 explaining to index 2, so each of them loses one word.
        assertEquals(1, state.getPlayers().get(1).getExplainedCount());
        assertEquals(1, state.getPlayers().get(2).getGuessedCount());
        // Reading the player row back shows the new count reached the database, not just State.
        assertEquals(1, state.getDbHelper().getPlayerDao().find(state.getPlayers().get(2).getId()).getGuessedCount());
        assertFalse(state.getDbHelper().getGameDao().find(state.getGame().getId()).isUploaded());
        assertTrue(logged(state, "Результаты хода 2 (Боря → Вика) были отредактированы: счёт изменился с 2 на 1"));
    }

    private static boolean logged(State state, String message) {
        boolean logged = false;
        for (UserLogEntry entry : state.getDbHelper().getUserLogEntryDao().findRecent()) {
            logged |= entry.getMessage().equals(message);
        }
        return logged;
    }

    @Test
    public void aReplayedMoveLosesItsScoreAndTheRotationGoesOnAfterIt() {
        MoveActivity move = composedGame(compose -> { }, "Аня", "Боря", "Вика");
        playMove(move, 1);
        playMove(move, 2);
        State state = ((App) move.getApplication()).getState();

        EditMovesActivity edit = editMoves(move).get();
        ListView moves = edit.findViewById(R.id.moveList);
        // Row 1 is move 1, since the newest move is listed first.
        moves.getChildAt(1).findViewById(R.id.moveDescriptionReplayButton).performClick();
        yes();
        MoveActivity replay = next(edit, MoveActivity.class);
        assertEquals("Ход 1: Аня → Боря", text(replay, R.id.moveTitleTextView));
        assertTrue(logged(state, "Ход 1 будет переигран: Аня → Боря"));
        // The replay takes move 1's score back from its explainer and its guesser.
        assertEquals(0, state.getPlayers().get(0).getExplainedCount());
        assertEquals(0, state.getPlayers().get(1).getGuessedCount());

        playMove(replay, 3);
        shadowOf(Looper.getMainLooper()).idle();
        // The replayed move credits index 0 with the 3 passed to playMove. The title then moves on
        // to move 3 with index 2 explaining to index 0, so the rotation resumes after move 2
        // instead of repeating.
        assertEquals(3, state.getPlayers().get(0).getExplainedCount());
        assertEquals("Ход 3: Вика → Аня", text(replay, R.id.moveTitleTextView));
    }
}
