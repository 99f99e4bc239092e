/*
 * Drives the game history screens through Robolectric. Games are set up by composing players and
 * playing moves with the Screens helpers, then HistoryActivity is built and its list rows are read
 * back through cell and title. The first test follows a row into EditGameHistoryActivity and
 * checks the saved flags through the game DAO held by the App's State. The second opens the log of
 * user entries. After each screen is built the main looper is idled so the list adapters lay out
 * their rows before getChildAt reads them.
 */
package org.lorrenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.lorrenix.Screens.composedGame;
import static org.lorrenix.Screens.next;
import static org.lorrenix.Screens.nextController;
import static org.lorrenix.Screens.playMove;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorrenix.activity.EditGameHistoryActivity;
import org.lorrenix.activity.HistoryActivity;
import org.lorrenix.activity.MoveActivity;
import org.lorrenix.activity.UserLogEntriesActivity;
import org.lorrenix.model.Game;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends GameTest {
    /**
     * Reads one cell's text from a game row's table. The asserts below read player lines from row
     * 1 on, with column 0 holding the place and column 1 the name.
     */
    private static String cell(View game, int row, int column) {
        TableRow tableRow = (TableRow) ((TableLayout) game.findViewById(R.id.table)).getChildAt(row);
        return ((TextView) tableRow.getChildAt(column)).getText().toString();
    }

    private static String title(View game) {
        return ((TextView) game.findViewById(R.id.tableTitle)).getText().toString();
    }

    @Test
    public void playedGamesAreListedNewestFirstAndTheirPublicationCanBeEdited() {
        // The empty lambda keeps the composition settings as they are. Two players then play two
        // moves of the first game.
        MoveActivity first = composedGame(compose -> { }, "Аня", "Боря");
        playMove(first, 1);
        playMove(first, 2);
        // State's current game changes once the second game is composed, so the finished one is
        // captured here.
        State state = ((App) first.getApplication()).getState();
        Game finished = state.getGame();
        // Marking the game uploaded is what makes its title carry the published suffix checked
        // below.
        state.getDbHelper().getGameDao().updateUploadedTrue(finished);
        MoveActivity second = composedGame(compose -> { }, "Вика", "Гоша", "Даша");
        playMove(second, 2);

        // The history screen is built only now, so it reads both games from the database.
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView games = history.findViewById(R.id.historyList);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, games.getAdapter().getCount());
        // The newest game comes first, so row 0 is the three-player game and row 1 the finished
        // one.
        View newest = games.getChildAt(0), oldest = games.getChildAt(1);
        assertEquals("Игра №" + state.getGame().getId(), title(newest));
        assertEquals("Игра №" + finished.getId() + " (опубликована)", title(oldest));
        // Вика and Гоша share the first place with 2 each, Даша is third.
        assertEquals("1", cell(newest, 1, 0));
        assertEquals("1", cell(newest, 2, 0));
        assertEquals("3", cell(newest, 3, 0));
        assertEquals("Даша", cell(newest, 3, 1));

        // The controller is kept so the edit screen's lifecycle can be driven by hand further
        // down.
        oldest.performClick();
        ActivityController<EditGameHistoryActivity> controller = nextController(history, EditGameHistoryActivity.class);
        EditGameHistoryActivity edit = controller.get();
        assertTrue(((RadioButton) edit.findViewById(R.id.gameFinishedCheckbox)).isChecked());
        CheckBox publish = edit.findViewById(R.id.publishGameCheckbox);
        assertTrue(publish.isChecked());
        // Unpublishing and saving sets dontPublishGame and clears uploaded, as the DAO reload
        // shows.
        publish.setChecked(false);
        edit.findViewById(R.id.editGameHistoryButton).performClick();
        Game saved = state.getDbHelper().getGameDao().find(finished.getId());
        assertTrue(saved.isDontPublishGame());
        assertFalse(saved.isUploaded());

        // A game id handed back to the screen replaces the one it was opened with.
        controller.pause();
        // The result arrives between pause and resume, as it does on a device. It carries the
        // current, unfinished game's id, so the finished radio button is unchecked once the screen
        // resumes.
        shadowOf(edit).callOnActivityResult(EditGameHistoryActivity.GAME_ID_REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("gameId", state.getGame().getId()));
        controller.resume();
        assertFalse(((RadioButton) edit.findViewById(R.id.gameFinishedCheckbox)).isChecked());

        // A fresh history screen shows the old game without the published suffix, because saving
        // cleared its uploaded flag.
        history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        games = history.findViewById(R.id.historyList);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Игра №" + finished.getId(), title(games.getChildAt(1)));
    }

    @Test
    public void theLogIconOpensTheGamesLogWithHardEntriesHighlighted() {
        // A single move by Аня to Боря is enough to fill the log with a start entry and a score
        // entry.
        MoveActivity move = composedGame(compose -> { }, "Аня", "Боря");
        playMove(move, 1);
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        history.findViewById(R.id.userLogEntriesImageView).performClick();
        UserLogEntriesActivity log = next(history, UserLogEntriesActivity.class);
        ListView entries = log.findViewById(R.id.userLogEntriesListView);
        shadowOf(Looper.getMainLooper()).idle();
        int count = entries.getAdapter().getCount();
        CharSequence newest = ((TextView) entries.getChildAt(0)).getText();
        // The oldest entry may lie beyond the laid-out rows, so it is built through the adapter's
        // getView instead of getChildAt.
        CharSequence oldest = ((TextView) entries.getAdapter().getView(count - 1, null, entries)).getText();
        // The score reads explained plus guessed equals total: Аня explained 1 and guessed 0, Боря
        // the reverse.
        assertTrue(newest.toString().endsWith("Текущий счёт игры: Аня (1+0=1), Боря (0+1=1)"));
        assertEquals(0, ((Spanned) newest).getSpans(0, newest.length(), BackgroundColorSpan.class).length);
        assertTrue(oldest.toString().endsWith("Игроки Аня, Боря начали игру — словари: простой; ход: 30 сек.; кругов: 1; нарушение: прерывать ход"));
        // Only the game-start entry carries a background highlight; the score entry has none.
        assertEquals(1, ((Spanned) oldest).getSpans(0, oldest.length(), BackgroundColorSpan.class).length);
    }
}
