/*
 * Exercises the player-composition screen under Robolectric. One test sets every setting and two
 * names, then checks the game that starts. Another reopens the screen after a team game to read
 * its estimate note. A third steps through the invalid inputs one at a time, checking each error
 * text and that nothing starts.
 */
package org.lorrenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.lorrenix.Screens.dialog;
import static org.lorrenix.Screens.names;
import static org.lorrenix.Screens.next;
import static org.lorrenix.Screens.select;
import static org.lorrenix.Screens.text;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorrenix.activity.ComposePlayersActivity;
import org.lorrenix.activity.MoveActivity;
import org.lorrenix.model.Game;
import org.lorrenix.model.Player;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ComposePlayersTest {
    private static void start(ComposePlayersActivity compose) {
        compose.findViewById(R.id.composePlayersButton).performClick();
    }

    @Test
    public void typedNamesStartAGameWithTheChosenSettings() {
        ComposePlayersActivity compose = Robolectric.buildActivity(ComposePlayersActivity.class).setup().get();
        compose.findViewById(R.id.settingsButton).performClick();
        // Item 11 of the move-length spinner must give 60 seconds and item 1 of the game-length
        // spinner two rounds, as asserted below, so reordering either list breaks this test.
        select(compose, R.id.moveDurationSecondsSpinner, 11);
        select(compose, R.id.gameDurationSpinner, 1);
        ((RadioButton) compose.findViewById(R.id.teamModeRadioButton)).setChecked(true);
        ((RadioButton) compose.findViewById(R.id.rulesViolationStrategyInterruptAttemptRadioButton)).setChecked(true);
        ((CheckBox) compose.findViewById(R.id.dictionary3)).setChecked(true);
        // The team mode, interrupt strategy and third dictionary chosen before saving come back
        // through Game and State below.
        compose.findViewById(R.id.saveSettingsButton).performClick();
        names(compose, "Аня", "Боря");
        start(compose);

        // Two players in teams, two rounds of 60-second moves: about 6 minutes, asked nothing.
        next(compose, MoveActivity.class);
        // The started game lives in the App's shared State, not in an activity.
        State state = ((App) compose.getApplication()).getState();
        List<String> players = new ArrayList<>();
        for (Player player : state.getPlayers()) {
            players.add(player.getName());
        }
        assertEquals(Arrays.asList("Аня", "Боря"), players);
        Game game = state.getGame();
        assertEquals(60, game.getMoveDurationSeconds());
        assertEquals(2, game.getRoundCount());
        assertTrue(game.isTeamMode());
        // One character per dictionary checkbox: dictionary1, already ticked, and the ticked
        // dictionary3 give the ones at positions 1 and 3.
        assertEquals("010100", game.getDictionaries());
        assertEquals(Game.RuleViolationStrategy.INTERRUPT_ATTEMPT, state.getRuleViolationStrategy());
    }

    @Test
    public void reopenedWithTeamModeSavedTheNoteEstimatesATeamGame() {
        // Starting a game this way saves team mode and the 5-second moves, so a fresh compose
        // screen reads them back.
        Screens.composedGame(compose -> {
            select(compose, R.id.moveDurationSecondsSpinner, 0);
            ((RadioButton) compose.findViewById(R.id.teamModeRadioButton)).setChecked(true);
        }, "Аня", "Боря", "Вика", "Гоша");

        // Four players in two teams, one round of 5-second moves: four moves, about 2 minutes.
        ComposePlayersActivity reopened = Robolectric.buildActivity(ComposePlayersActivity.class).setup().get();
        // The note is built from the saved settings and ends with the team-game phrase because
        // team mode was kept.
        assertTrue(text(reopened, R.id.composePlayersNoteTextView).contains("Кругов: 1, примерно 2 мин., командная игра"));
    }

    @Test
    public void invalidPlayersShowTheirMessageAndStartNothing() {
        ComposePlayersActivity compose = Robolectric.buildActivity(ComposePlayersActivity.class).setup().get();
        // With no names typed, the first row is the one reported, and the message gives the length
        // limit.
        start(compose);
        assertEquals("Введите имя игрока 1 (до 25 символов)", text(compose, R.id.composePlayersErrorTextView));

        // Each case cures the previous problem so that one check fails at a time: a bad character
        // here, then an unknown nickname, then a repeated name, then an odd count.
        names(compose, "Аня#", "Боря");
        start(compose);
        assertEquals("Имя игрока 1 содержит недопустимые символы: # или @ не в начале", text(compose, R.id.composePlayersErrorTextView));

        // A name starting with @ must match a known user's nickname, and no user has this one.
        names(compose, "Аня", "@nobody");
        start(compose);
        assertEquals("Игрока 2 с таким ником нет среди пользователей", text(compose, R.id.composePlayersErrorTextView));

        names(compose, "Аня", "Аня");
        start(compose);
        assertEquals("У игроков не должно быть одинаковых имён", text(compose, R.id.composePlayersErrorTextView));

        // Team mode is turned on only now, so three valid names fail just on their odd count.
        compose.findViewById(R.id.settingsButton).performClick();
        ((RadioButton) compose.findViewById(R.id.teamModeRadioButton)).setChecked(true);
        compose.findViewById(R.id.saveSettingsButton).performClick();
        names(compose, "Аня", "Боря", "Вова");
        start(compose);
        assertEquals("Для командной игры нужно чётное число игроков", text(compose, R.id.composePlayersErrorTextView));
        assertNull(shadowOf(compose).getNextStartedActivity());

        // A removed row leaves an even count again.
        LinearLayout rows = compose.findViewById(R.id.composePlayersActivityLayout);
        ((ViewGroup) rows.getChildAt(2)).getChildAt(1).performClick();
        compose.findViewById(R.id.settingsButton).performClick();
        ((CheckBox) compose.findViewById(R.id.dictionary1)).setChecked(false);
        compose.findViewById(R.id.saveSettingsButton).performClick();
        start(compose);
        assertEquals("Не выбраны словари", shadowOf(dialog()).getTitle().toString());
        assertNull(shadowOf(compose).getNextStartedActivity());
    }
}
