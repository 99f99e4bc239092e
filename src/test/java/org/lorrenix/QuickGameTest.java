/*
 * Exercises StartSimpleGameActivity. The game-length spinner's labels follow the chosen player
 * count and move length, and the start button asks for confirmation when the expected length is
 * very long or very short. Confirming starts MoveActivity with a game whose players, hat and move
 * length come from the spinners; these are read back from the App's State and its HatItemDao.
 */
package org.lorrenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.lorrenix.Screens.dialog;
import static org.lorrenix.Screens.next;
import static org.lorrenix.Screens.select;
import static org.lorrenix.Screens.yes;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorrenix.activity.MoveActivity;
import org.lorrenix.activity.StartSimpleGameActivity;
import org.lorrenix.model.HatItem;
import org.lorrenix.model.Player;
import org.lorrenix.util.DictionaryUtils;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuickGameTest {
    @Test
    public void roundLabelsShowExpectedMinutesAndShortGameAsksBeforeStarting() {
        StartSimpleGameActivity start = Robolectric.buildActivity(StartSimpleGameActivity.class).setup().get();
        Spinner rounds = start.findViewById(R.id.simpleGameGameDurationSpinner);
        select(start, R.id.simpleGamePlayerCountSpinner, 2);
        select(start, R.id.simpleGameMoveDurationSpinner, 10);
        // 4 players play 12 moves a round, each 60 + 25 seconds: 17 minutes, then 34 for 2 rounds.
        assertEquals("17 минут - 1 круг", rounds.getAdapter().getItem(0));
        assertEquals("34 минуты - 2 круга", rounds.getAdapter().getItem(1));

        // Two rounds is long enough to raise the warning. Answering no leaves the start screen
        // without launching anything.
        select(start, R.id.simpleGameGameDurationSpinner, 1);
        start.findViewById(R.id.newSimpleGameButton).performClick();
        assertEquals("Ожидается очень длинная игра", shadowOf(dialog()).getTitle().toString());
        Screens.click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(start).getNextStartedActivity());

        // The lowest position on every spinner gives a 1-minute, one-round game, which raises the
        // short-game warning instead.
        select(start, R.id.simpleGamePlayerCountSpinner, 0);
        select(start, R.id.simpleGameMoveDurationSpinner, 0);
        select(start, R.id.simpleGameDictionarySpinner, 0);
        select(start, R.id.simpleGameGameDurationSpinner, 0);
        assertEquals("1 минута - 1 круг", rounds.getAdapter().getItem(0));
        start.findViewById(R.id.newSimpleGameButton).performClick();
        assertEquals("Ожидается очень короткая игра", shadowOf(dialog()).getTitle().toString());
        yes();
        next(start, MoveActivity.class);

        State state = ((App) start.getApplication()).getState();
        List<String> names = new ArrayList<>();
        for (Player player : state.getPlayers()) {
            names.add(player.getName());
        }
        assertEquals(List.of("Игрок 1", "Игрок 2"), names);
        // Only the first dictionary is selected, matching dictionary spinner position 0.
        List<String> dictionary = DictionaryUtils.getWords(start, new boolean[]{true, false, false, false, false, false});
        List<HatItem> hat = state.getDbHelper().getHatItemDao().findByGame(state.getGame());
        // The hat holds the move length times the move count: 5 * 2 words.
        assertEquals(10, hat.size());
        for (HatItem item : hat) {
            assertTrue(item.getWord(), dictionary.contains(item.getWord()));
        }
        // Move length position 0 is 5 seconds.
        assertEquals(5, state.getGame().getMoveDurationSeconds());
    }
}
