/*
 * Lets the player set up a quick game: player count, seconds per move, number of rounds and one of
 * four dictionary levels. It then creates the game and opens the move screen. onCreate wires four
 * spinners and seeds them from this screen's own preferences. Whenever the player count or move
 * duration changes, updateGameDurationItems rebuilds the round-count labels, because each label
 * embeds an estimated length. The start button saves the choices and estimates the game length
 * with getExpectedGameDurationSeconds. It asks for confirmation when the game would be unusually
 * long or short, and only then calls startGame.
 */
package org.lorrenix.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.lorrenix.App;
import org.lorrenix.R;
import org.lorrenix.model.Game;

public class StartSimpleGameActivity extends AppActivity {

    /**
     * Name of a preferences file used only by this screen, separate from the app-wide file that
     * startGame writes to.
     */
    private static final String PREFERENCES_NAME = "StartSimpleGameActivityPreferences";

    /**
     * Choices kept as strings so the spinner can show them directly. A saved integer is found
     * again through getPosition on its decimal form, so a stored value must match one of these
     * entries to be reselected.
     */
    private static final List<String> MOVE_DURATIONS =
            Arrays.asList("5", "10", "15", "20", "25", "30", "35", "40", "45", "50", "60", "65", "70", "75", "80", "85", "90");

    private static final List<String> PLAYER_COUNTS =
            Arrays.asList("2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15");

    /**
     * Read in onCreate for the initial spinner positions and written when a game is started.
     */
    private SharedPreferences settings;
    private ArrayAdapter<String> simpleGameGameDurationSpinnerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_simple_game);

        // Registers this instance with the application object; onResume repeats this each time the
        // screen comes back.
        getApp().setStartSimpleGameActivity(this);
        settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        final Spinner simpleGamePlayerCountSpinner = findViewById(R.id.simpleGamePlayerCountSpinner);
        final ArrayAdapter<String> simpleGamePlayerCountSpinnerAdapter =
                new ArrayAdapter<>(StartSimpleGameActivity.this, R.layout.item_simple_game_spinner, PLAYER_COUNTS);
        simpleGamePlayerCountSpinnerAdapter.setDropDownViewResource(R.layout.item_drowpdown_simple_game_spinner);
        simpleGamePlayerCountSpinner.setAdapter(simpleGamePlayerCountSpinnerAdapter);
        // The round-count labels depend on the player count, so any selection change here
        // recomputes them.
        simpleGamePlayerCountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                updateGameDurationItems();
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
                updateGameDurationItems();
            }
        });
        // Reselects the last saved player count, or 3 when nothing has been saved yet.
        simpleGamePlayerCountSpinner.setSelection(simpleGamePlayerCountSpinnerAdapter.getPosition(Integer.toString(settings.getInt("playerCountSetting", 3))));

        final Spinner simpleGameMoveDurationSpinner = findViewById(R.id.simpleGameMoveDurationSpinner);
        final ArrayAdapter<String> simpleGameMoveDurationSpinnerAdapter =
                new ArrayAdapter<>(StartSimpleGameActivity.this, R.layout.item_simple_game_spinner, MOVE_DURATIONS);
        simpleGameMoveDurationSpinnerAdapter.setDropDownViewResource(R.layout.item_drowpdown_simple_game_spinner);
        simpleGameMoveDurationSpinner.setAdapter(simpleGameMoveDurationSpinnerAdapter);
        simpleGameMoveDurationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                updateGameDurationItems();
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
                updateGameDurationItems();
            }
        });
        // Reselects the last saved move duration in seconds, or 40 by default.
        simpleGameMoveDurationSpinner.setSelection(simpleGameMoveDurationSpinnerAdapter.getPosition(Integer.toString(settings.getInt("moveDurationSetting", 40))));

        // This spinner is built after the two above so that getGameDurationItems can read their
        // selections when it computes the labels. Its saved value is a position, where position 0
        // means one round.
        final Spinner simpleGameGameDurationSpinner = findViewById(R.id.simpleGameGameDurationSpinner);
        simpleGameGameDurationSpinnerAdapter =
                new ArrayAdapter<>(StartSimpleGameActivity.this, R.layout.item_simple_game_game_duration_spinner, getGameDurationItems());
        simpleGameGameDurationSpinnerAdapter.setDropDownViewResource(R.layout.item_drowpdown_simple_game_game_duration_spinner);
        simpleGameGameDurationSpinner.setAdapter(simpleGameGameDurationSpinnerAdapter);
        simpleGameGameDurationSpinner.setSelection(settings.getInt("gameDurationSetting", 0));

        final Spinner simpleGameDictionarySpinner = findViewById(R.id.simpleGameDictionarySpinner);
        final ArrayAdapter<String> dictionaryAdapter =
                new ArrayAdapter<>(StartSimpleGameActivity.this, R.layout.item_simple_game_spinner, Arrays.asList("детский", "простой", "средний", "сложный"));
        dictionaryAdapter.setDropDownViewResource(R.layout.item_drowpdown_simple_game_spinner);
        simpleGameDictionarySpinner.setAdapter(dictionaryAdapter);
        // The position is used directly as the dictionary index in startGame, and position 1 is
        // the default.
        simpleGameDictionarySpinner.setSelection(settings.getInt("dictionarySetting", 1));

        // Opens the fuller player-setup screen; none of the choices made here are passed to it.
        final Button moreSettingsStartGameButton = findViewById(R.id.moreSettingsStartGameButton);
        moreSettingsStartGameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent(StartSimpleGameActivity.this, ComposePlayersActivity.class);
                startActivity(intent);
            }
        });

        final Button newSimpleGameButton = findViewById(R.id.newSimpleGameButton);
        newSimpleGameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Saves every current choice before any confirmation dialog, so the choices are
                // remembered even if the player then declines.
                final SharedPreferences.Editor editor = settings.edit();
                int playerCountItemPosition = simpleGamePlayerCountSpinner.getSelectedItemPosition();
                String playerCountItem = simpleGamePlayerCountSpinnerAdapter.getItem(playerCountItemPosition);
                final int playerCount = Integer.parseInt(playerCountItem);
                editor.putInt("playerCountSetting", playerCount);
                int moveDurationItemPosition = simpleGameMoveDurationSpinner.getSelectedItemPosition();
                String moveDurationItem = simpleGameMoveDurationSpinnerAdapter.getItem(moveDurationItemPosition);
                final int moveDurationSeconds = Integer.parseInt(moveDurationItem);
                editor.putInt("moveDurationSetting", moveDurationSeconds);
                // Label index i stands for i + 1 rounds, because getGameDurationItems builds
                // labels for 1 to 9 rounds in order. The position is saved rather than the count.
                final int gameRoundCount = simpleGameGameDurationSpinner.getSelectedItemPosition() + 1;
                editor.putInt("gameDurationSetting", simpleGameGameDurationSpinner.getSelectedItemPosition());
                // 0 - детский, 1 - простой, 2 - средний, 3 - сложный
                final int dictionarySelectedItemPosition = simpleGameDictionarySpinner.getSelectedItemPosition();
                editor.putInt("dictionarySetting", simpleGameDictionarySpinner.getSelectedItemPosition());
                // apply updates the in-memory preferences at once and writes to disk in the
                // background.
                editor.apply();
                // Each move is counted as its move duration plus 25 seconds. With 40-second moves
                // each move adds 65 s, so about 19 moves reach the 20-minute mark.
                final int expectedGameDurationSeconds = getExpectedGameDurationSeconds(playerCount, moveDurationSeconds, gameRoundCount);
                // At 20 minutes or more the game starts only after the player confirms. The shown
                // minutes round to the nearest minute: 1250 s gives (1250 + 30) / 60 = 21.
                if (expectedGameDurationSeconds >= 20 * 60) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(StartSimpleGameActivity.this)
                                    .setTitle("Ожидается очень длинная игра")
                                    .setMessage("Примерная продолжительность игры составит " + (expectedGameDurationSeconds + 30) / 60 + " минут. Точно хотите так долго играть?")
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int whichButton) {
                                            startGame(playerCount, moveDurationSeconds, gameRoundCount, dictionarySelectedItemPosition);
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, null).show();
                        }
                    });
                } else if (expectedGameDurationSeconds < 5 * 60) {
                    // Under 5 minutes a similar confirmation is shown, suggesting more rounds.
                    // Choosing "no" only closes the dialog and leaves this screen as it is.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(StartSimpleGameActivity.this)
                                    .setTitle("Ожидается очень короткая игра")
                                    .setMessage("Примерная продолжительность игры составит " + (expectedGameDurationSeconds + 30) / 60 + " минут. Рекомендуем увеличить количество кругов в настройках игры. Точно хотите так мало играть?")
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int whichButton) {
                                            startGame(playerCount, moveDurationSeconds, gameRoundCount, dictionarySelectedItemPosition);
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, null).show();
                        }
                    });
                } else {
                    // Between 5 and 20 minutes the game starts without asking.
                    startGame(playerCount, moveDurationSeconds, gameRoundCount, dictionarySelectedItemPosition);
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        getApp().setStartSimpleGameActivity(this);
        getApp().updateAsync();
    }

    /**
     * Creates the game with placeholder player names numbered from 1 ("Игрок 1", "Игрок 2", …) and
     * exactly one dictionary enabled. Afterwards it records this screen in the app-wide
     * preferences, opens MoveActivity and finishes, so Back does not return here.
     */
    private void startGame(final int playerCount, final int moveDurationSeconds, final int gameRoundCount, final int dictionarySelectedItemPosition) {
        final String[] players = new String[playerCount];
        for (int i = 0; i < playerCount; i++) {
            players[i] = "Игрок " + (i + 1);
        }
        // Six dictionary flags, of which only the chosen one is set. The spinner offers positions
        // 0 to 3, so flags 4 and 5 stay false from this screen.
        final boolean[] dictionaries = new boolean[6];
        dictionaries[dictionarySelectedItemPosition] = true;
        getApp().getState().newGame(
                players,
                moveDurationSeconds, 0, gameRoundCount,
                true, true,
                dictionaries,
                Game.RuleViolationStrategy.INTERRUPT_ATTEMPT,
                false, 0,
                false);
        final Intent intent = new Intent(StartSimpleGameActivity.this, MoveActivity.class);

        // This goes to the app-wide preferences file, separate from this screen's
        // PREFERENCES_NAME, and records this screen's class name under "startGameActivity".
        final SharedPreferences sharedPreferences = getSharedPreferences(App.PREFERENCES_NAME, MODE_PRIVATE);
        sharedPreferences.edit().putString("startGameActivity", StartSimpleGameActivity.class.getSimpleName()).apply();

        startActivity(intent);
        // Finishing removes this setup screen from the back stack once the game screen is
        // launched.
        finish();
    }

    /**
     * Estimated length is the number of moves times (move duration + 25). For example, 12 moves of
     * 30 seconds give 12 × 55 = 660 s. Public and static so it can be computed without this
     * screen.
     */
    public static int getExpectedGameDurationSeconds(final int playerCount, final int moveDurationSeconds, final int gameRoundCount) {
        return Game.getMoveCount(playerCount, gameRoundCount, false) * (moveDurationSeconds + 25);
    }

    /**
     * Returns one label per round count from 1 to 9, formatted as "<minutes> - <rounds>", using
     * the two spinners' current selections. If either selection cannot be read, for example when a
     * position of -1 makes get throw, the value stays -1 and the list comes back empty.
     */
    private List<String> getGameDurationItems() {
        final List<String> result = new ArrayList<>();
        int playerCount = -1;
        try {
            final Spinner simpleGamePlayerCountSpinner = findViewById(R.id.simpleGamePlayerCountSpinner);
            playerCount = Integer.parseInt(PLAYER_COUNTS.get(simpleGamePlayerCountSpinner.getSelectedItemPosition()));
        } catch (Exception e) {
        }
        int moveDurationSeconds = -1;
        try {
            final Spinner simpleGameMoveDurationSpinner = findViewById(R.id.simpleGameMoveDurationSpinner);
            moveDurationSeconds = Integer.parseInt(MOVE_DURATIONS.get(simpleGameMoveDurationSpinner.getSelectedItemPosition()));
        } catch (Exception e) {
        }
        // The round noun takes one form for 1, another for 2–4 and a third for 5–9.
        for (int roundCount = 1; roundCount <= 9; roundCount++) {
            String roundFormat = "";
            if (roundCount == 1) {
                roundFormat = "1 круг";
            }
            if (roundCount >= 2 && roundCount <= 4) {
                roundFormat = roundCount + " круга";
            }
            if (roundCount >= 5) {
                roundFormat = roundCount + " кругов";
            }
            // Labels are added only when both inputs were read, so the list holds either all nine
            // entries or none.
            if (moveDurationSeconds > -1 && playerCount > -1) {
                result.add(
                        getMinutesString(
                                (getExpectedGameDurationSeconds(playerCount, moveDurationSeconds, roundCount) + 30) / 60
                        )
                                + " - " + roundFormat
                );
            }
        }
        return result;
    }

    /**
     * Chooses the form of the word for minutes that agrees with the number. For the last two
     * digits at 20 or above it goes by the last digit: 21 → "минута", 23 → "минуты", 25 → "минут".
     * Below 20 it goes by the whole value, so 11–19 fall under m ≥ 5 and get "минут".
     */
    private String getMinutesString(final int minutes) {
        if (minutes % 100 >= 20) {
            final int m = (minutes % 100) % 10;
            if (m == 0 || m >= 5) return minutes + " минут";
            if (m == 1) return minutes + " минута";
            if (m >= 2 && m <= 4) return minutes + " минуты";
        } else {
            final int m = (minutes % 100) % 20;
            if (m == 0 || m >= 5) return minutes + " минут";
            if (m == 1) return minutes + " минута";
            if (m >= 2 && m <= 4) return minutes + " минуты";
        }
        // Reached only for negative minutes, where m is negative and no branch above matches.
        return minutes + " минут";
    }

    /**
     * Replaces the labels in place. The spinner keeps its selected position, so the same round
     * count stays chosen with an updated estimate.
     */
    private void updateGameDurationItems() {
        if (simpleGameGameDurationSpinnerAdapter != null) {
            simpleGameGameDurationSpinnerAdapter.clear();
            simpleGameGameDurationSpinnerAdapter.addAll(getGameDurationItems());
            simpleGameGameDurationSpinnerAdapter.notifyDataSetChanged();
        }
    }

}
