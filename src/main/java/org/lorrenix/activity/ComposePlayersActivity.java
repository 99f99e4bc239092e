/*
 * Lets the user list players and choose game settings, then validates both and launches a new game
 * in MoveActivity. Settings live in three places: fields of this class, widgets of the settings
 * panel, and the SharedPreferences file named by PREFERENCES_NAME. onCreate loads preferences into
 * fields, updateSettingsTextViews pushes fields into widgets, validateSettings pulls widget state
 * back into fields, and updateSettings and updateDictionaries persist it. The layout switches
 * between a player panel and a settings panel, and only onSaveSettings, which validates first,
 * switches back from settings. The start button checks names and settings, may ask for
 * confirmation about missing dictionaries or an unusual game length, and then calls startGame.
 */
package org.lorrenix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.lorrenix.App;
import org.lorrenix.R;
import org.lorrenix.adapter.UserArrayAdapter;
import org.lorrenix.database.AppDbHelper;
import org.lorrenix.exception.ValidationException;
import org.lorrenix.model.Game;

/**
 * Registers itself with the app object in onCreate and onResume. The game-length spinner holds
 * MAX_ROUND_COUNT round entries followed by one entry per WORDS_IN_HAT_PER_PLAYER_OPTIONS value.
 * Several methods convert between a position in that spinner and the roundCount and
 * wordsInHatPerPlayer fields, so the spinner order must stay in step with those constants.
 */
public class ComposePlayersActivity extends AppActivity {

    /**
     * Number of round choices at the top of the game-length spinner: positions 0..9 stand for
     * 1..10 rounds, and every later position is offset by this value into
     * WORDS_IN_HAT_PER_PLAYER_OPTIONS.
     */
    private static final int MAX_ROUND_COUNT = 10;

    /**
     * Fourteen words-per-player choices listed after the round choices, so the spinner has 24
     * entries; position 10 maps to 5 words and position 23 to 100.
     */
    private static final int[] WORDS_IN_HAT_PER_PLAYER_OPTIONS =
            {5, 10, 15, 20, 25, 30, 35, 40, 50, 60, 70, 80, 90, 100};

    /**
     * File for this screen's own preferences, separate from App.PREFERENCES_NAME, which startGame
     * writes to.
     */
    private static final String PREFERENCES_NAME = "ComposePlayersActivityPreferences";

    /**
     * One flag per checkbox dictionary0..dictionary5, in that order, persisted as a string of '0'
     * and '1'. Index 4 is labelled as favourites in the note text and has its own size check in
     * validateDictionaries.
     */
    private final boolean[] dictionaries = new boolean[6];

    /**
     * Name fields in the same order as their rows in the layout; its size is the player count used
     * by validation and by every duration estimate.
     */
    private List<EditText> playerEditTexts;
    /**
     * Settings mirrored from preferences and widgets: validateSettings overwrites them from the
     * widgets, updateSettings stores them, and startGame passes them to the new game.
     */
    private int moveDurationSeconds;
    private int wordsInHatPerPlayer;
    /**
     * After validateSettings, either roundCount is 1..10 and wordsInHatPerPlayer is 0, or
     * roundCount is 0 and wordsInHatPerPlayer holds one of the option values.
     */
    private int roundCount;
    /**
     * 0 means off; otherwise the seconds equal the extraTimeEndedSpinner position plus 2, giving
     * 3..10.
     */
    private int extraTimeEndedSeconds;
    private boolean extraTimeEndedStopResponse;
    private boolean dontReturnWords;
    private boolean dontPublishGame;
    private boolean teamMode;
    private Game.RuleViolationStrategy ruleViolationStrategy;

    /**
     * Kept as a field so updateGameDurationItems can rebuild the labels when the player count,
     * move length or team mode changes; null until onCreate creates it.
     */
    private ArrayAdapter<String> gameDurationSpinnerAdapter;

    private void validatePlayerName(List<EditText> playerEditTexts, String s, int i) throws ValidationException {
        s = s.trim();

        if (s.isEmpty() || s.length() > 25) {
            setFocus(playerEditTexts, i);
            throw new ValidationException(String.format(getResources().getString(
                    R.string.player_name_validation_error), i + 1));
        }

        // substring(1) is reached only after the empty check has passed, so it cannot throw here;
        // skipping index 0 is what allows a leading '@'.
        if (s.contains("#") || s.substring(1).contains("@")) {
            setFocus(playerEditTexts, i);
            throw new ValidationException(String.format(getResources().getString(
                    R.string.player_name_illegal_chars_validation_error), i + 1));
        }

        // The '@' is stripped first, so the lookup searches the nickname without it.
        if (s.startsWith("@")) {
            s = s.substring(1);

            if (getApp().getState().getDbHelper().getUserDao().findGlobalByNickname(s) == null) {
                setFocus(playerEditTexts, i);
                throw new ValidationException(String.format(getResources().getString(
                        R.string.player_name_illegal_nickname_validation_error), i + 1));
            }
        }
    }

    /**
     * Builds the screen in a fixed order: load settings from preferences into fields, create the
     * player rows, wire the buttons, create the spinners, then push the fields into the widgets
     * and the note. The game-length adapter must exist before updateSettingsTextViews runs,
     * because that method refills it and then selects a position in it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compose_players);

        // Lets other parts of the app reach this screen; onResume repeats the registration.
        getApp().setComposePlayersActivity(this);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_launcher_round_32dp);

        findViewById(R.id.rulesViolationStrategyInterruptMoveRadioButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        findViewById(R.id.rulesViolationStrategyInterruptAttemptRadioButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        // Defaults on first launch: 30-second moves, no words-per-player limit, one round, no
        // extra time, personal mode, and INTERRUPT_MOVE.
        moveDurationSeconds = preferences.getInt("moveDurationSeconds", 30);
        wordsInHatPerPlayer = preferences.getInt("wordsInHatPerPlayer", 0);
        roundCount = preferences.getInt("roundCount", 1);
        extraTimeEndedSeconds = preferences.getInt("extraTimeEndedSeconds", 0);
        extraTimeEndedStopResponse = preferences.getBoolean("extraTimeEndedStopResponse", false);
        dontReturnWords = preferences.getBoolean("dontReturnWords", false);
        dontPublishGame = preferences.getBoolean("dontPublishGame", false);
        teamMode = preferences.getBoolean("teamMode", false);
        // valueOf throws IllegalArgumentException if the stored name matches no constant.
        ruleViolationStrategy = Game.RuleViolationStrategy.valueOf(preferences.getString("ruleViolationStrategy", Game.RuleViolationStrategy.INTERRUPT_MOVE.name()));

        // One character per dictionary; the default "01000" is padded below to "010000", which
        // turns on only dictionary1.
        String dictionariesString = preferences.getString("dictionariesString", "01000");

        // Pads strings shorter than the six flags with '0', so every flag gets a character and a
        // missing one means that dictionary is off.
        while (Objects.requireNonNull(dictionariesString).length() < 6) {
            dictionariesString += "0";
        }

        for (int i = 0; i < dictionariesString.length(); i++) {
            // Any character other than '1' leaves the flag false.
            dictionaries[i] = dictionariesString.charAt(i) == '1';
        }

        ((TextView) findViewById(R.id.settingsErrorTextView)).setText("");

        this.playerEditTexts = new ArrayList<>();

        LinearLayout layout = findViewById(R.id.composePlayersActivityLayout);
        // One suggestion adapter, built from all users in the local database, is shared by every
        // player field.
        final UserArrayAdapter adapter = new UserArrayAdapter(this,
                R.layout.item_add_player_dropdown,
                getApp().getState().getDbHelper().getUserDao().findAll());

        Spinner spin = findViewById(R.id.extraTimeEndedSpinner);

        // Position 0 means no extra time; position p > 0 means p + 2 seconds, so the eight numeric
        // entries cover 3..10 seconds.
        ArrayAdapter<String> extraTimeEndedAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item,
                Arrays.asList("нет", "3 сек.", "4 сек.", "5 сек.", "6 сек.", "7 сек.", "8 сек.", "9 сек.", "10 сек."));

        extraTimeEndedAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(extraTimeEndedAdapter);

        // This selection is replaced further down, when updateSettingsTextViews sets the position
        // from extraTimeEndedSeconds.
        spin.setSelection(preferences.getInt("extraTimeEnded", 0));

        // Names are stored tab-separated and each piece, empty ones included, becomes a row; the
        // default single tab yields one empty piece, so one empty row.
        TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter('\t');
        splitter.setString(preferences.getString("playerNames", "" + '\t'));

        int n = 0;

        for (String s : splitter) {
            n++;
            addEditText(layout, playerEditTexts, s, adapter);
        }

        // Pads the list to two rows, the minimum player count the start button accepts.
        while (n < 2) {
            n++;
            addEditText(layout, playerEditTexts, null, adapter);
        }

        setFocus(playerEditTexts, 0);

        ImageButton addPlayerButton = findViewById(R.id.addPlayerButton);

        // нажатие на плюс
        addPlayerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adds an empty row, then moves focus to it only when every earlier field already
                // has text; otherwise focus stays where it was, on the field being edited.
                boolean allFieldsFilled = true;

                addEditText(layout, playerEditTexts, null, adapter);

                // i + 1 < size leaves out the row just added, which is always empty.
                for (int i = 0; i + 1 < playerEditTexts.size(); i++) {
                    if (playerEditTexts.get(i).getText().toString().isEmpty()) {
                        allFieldsFilled = false;
                    }
                }

                if (allFieldsFilled) {
                    setFocus(playerEditTexts, playerEditTexts.size() - 1);
                }
            }
        });

        // нажатие на шестеренку
        ImageButton settingsButton = findViewById(R.id.settingsButton);

        settingsButton.setOnClickListener(new View.OnClickListener() {
            // Hides the player panel and its two buttons and shows the settings panel; the
            // game-length labels are rebuilt so their minute estimates use the current player
            // count.
            @Override
            public void onClick(View v) {
                // hide player addition layout
                findViewById(R.id.addPlayersLayout).setVisibility(View.GONE);
                findViewById(R.id.addPlayerButton).setVisibility(View.GONE);
                findViewById(R.id.settingsButton).setVisibility(View.GONE);

                // show settings
                findViewById(R.id.settingsLayout).setVisibility(View.VISIBLE);

                updateGameDurationItems();

                ((TextView) findViewById(R.id.settingsErrorTextView)).setText("");
            }
        });

        // save settings button
        findViewById(R.id.saveSettingsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveSettings();
            }
        });

        // start game button
        final TextView composePlayersErrorTextView = findViewById(R.id.composePlayersErrorTextView);
        Button composePlayersButton = findViewById(R.id.composePlayersButton);

        composePlayersErrorTextView.setText("");

        composePlayersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in a fixed order and stop at the first failure, whose message goes to
                // composePlayersErrorTextView: at least two players, an even count in team mode,
                // each name, no duplicates, then the settings widgets and the dictionaries.
                boolean settingsValid = true;

                int playerCount = playerEditTexts.size();
                String[] playerNames = new String[playerCount];

                // Names are saved before validation, empty ones included, so what was typed is
                // restored even when the start is rejected.
                StringBuilder playerNamesSB = new StringBuilder();

                for (int i = 0; i < playerCount; i++) {
                    playerNames[i] = playerEditTexts.get(i).getText().toString().trim();

                    if (playerNamesSB.length() > 0) {
                        playerNamesSB.append("\t");
                    }

                    playerNamesSB.append(playerNames[i]);
                }

                SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();

                editor.putString("playerNames", playerNamesSB.toString());
                editor.apply();

                try {
                    if (playerCount < 2) {
                        throw new ValidationException(getResources().
                                getString(R.string.player_count_validation_error));
                    }

                    // Team mode is read from the radio button, not the teamMode field, so a change
                    // in the settings panel counts even if it was not saved.
                    if (playerCount % 2 != 0 && ((RadioButton) findViewById(R.id.teamModeRadioButton)).isChecked()) {
                        throw new ValidationException(getResources().
                                getString(R.string.player_count_shoud_be_even_for_team_mode_validation_error));
                    }

                    for (int i = 0; i < playerCount; i++) {
                        validatePlayerName(playerEditTexts, playerNames[i], i);
                    }

                    // Pairwise comparison of trimmed names; it is case-sensitive, so "Ann" and
                    // "ann" both pass.
                    for (int i = 0; i < playerCount; i++) {
                        for (int j = i + 1; j < playerCount; j++) {
                            if (playerNames[i].equals(playerNames[j])) {
                                throw new ValidationException(getResources().
                                        getString(R.string.player_same_names_validation_error));
                            }
                        }
                    }

                    // validateSettings copies the settings widgets into the fields, so the game
                    // uses what the panel shows even without Save; the dictionaries array, by
                    // contrast, changes only in updateDictionaries.
                    validateSettings();
                    validateDictionaries();
                } catch (ValidationException e) {
                    composePlayersErrorTextView.setText(e.getMessage());
                    settingsValid = false;
                }

                if (settingsValid) {
                    // With no dictionary chosen, the user is asked whether to play with a physical
                    // hat. validateDictionaries has already rejected this case in words-per-player
                    // mode (roundCount 0), so the dialog appears only in round mode.
                    int cnt = 0;

                    for (boolean b : dictionaries) {
                        if (b) {
                            cnt++;
                        }
                    }

                    if (cnt > 0) {
                        preStartGame(playerCount, playerNames, composePlayersErrorTextView);
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(ComposePlayersActivity.this)
                                        .setTitle("Не выбраны словари")
                                        .setMessage("Вы не выбрали словари. Вы можете играть с внешним словарём (реальной шляпой со словами), используя приложения для организации игры. Хотите играть в таком режиме?")
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                preStartGame(playerCount, playerNames, composePlayersErrorTextView);
                                            }
                                        })
                                        .setNegativeButton(android.R.string.no, null)
                                        .show();
                            }
                        });
                    }
                }
            }
        });

        Spinner gameDurationSpinner = findViewById(R.id.gameDurationSpinner);

        // Initial labels are built for the rows created above; updateSettingsTextViews refills
        // them once the settings widgets are set.
        gameDurationSpinnerAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item,
                getGameDurationItems(playerEditTexts.size()));

        gameDurationSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        gameDurationSpinner.setAdapter(gameDurationSpinnerAdapter);

        updateGameDurationItems();

        Spinner moveDurationSpinner = findViewById(R.id.moveDurationSecondsSpinner);

        // Position p means (p + 1) * 5 seconds, so the 24 entries cover 5..120 seconds;
        // getMoveDurationSeconds and setMoveDurationSeconds depend on this order.
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item,
                Arrays.asList("5 секунд",
                        "10 секунд", "15 секунд", "20 секунд", "25 секунд", "30 секунд", "35 секунд", "40 секунд", "45 секунд", "50 секунд",
                        "55 секунд", "60 секунд", "65 секунд", "70 секунд", "75 секунд", "80 секунд", "85 секунд", "90 секунд", "95 секунд",
                        "100 секунд", "105 секунд", "110 секунд", "115 секунд", "120 секунд"));

        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        moveDurationSpinner.setAdapter(spinnerAdapter);

        // A new move length changes every minute estimate, so the game-length labels are rebuilt;
        // the team radio below does the same because team play changes the move count.
        moveDurationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateGameDurationItems();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                updateGameDurationItems();
            }
        });

        ((RadioButton) findViewById(R.id.teamModeRadioButton)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        updateGameDurationItems();
                    }
                });

        // update settings
        updateSettingsTextViews();
        // The note's estimate reads the team radio that updateSettingsTextViews ticks.
        updateComposePlayersNoteTextView();

        // Checkboxes take the flags loaded from preferences above.
        setupDictionaryCheckBoxes();

        Button lessSettingsStartGameButton = findViewById(R.id.lessSettingsStartGameButton);

        lessSettingsStartGameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the simplified start screen without validating or saving anything here.
                Intent intent = new Intent(ComposePlayersActivity.this, StartSimpleGameActivity.class);
                startActivity(intent);
            }
        });

        // Runs last so that every view created so far, including the initial player rows, gets the
        // keyboard-hiding touch listener.
        setupUI(findViewById(android.R.id.content).getRootView());
    }

    /**
     * Estimates the game length from the fields set by validateSettings. It asks for confirmation
     * when the estimate is 20 minutes or more, or under 5 minutes, and otherwise starts at once.
     * Minutes are rounded to the nearest whole: 1230 s gives (1230 + 30) / 60 = 21. Answering no
     * only closes the dialog and leaves the screen as it was.
     */
    private void preStartGame(int playerCount,
                              String[] playerNames,
                              final TextView composePlayersErrorTextView) {
        int gameDuration = getExpectedGameDurationSeconds(playerCount, moveDurationSeconds, roundCount);

        if (gameDuration >= 20 * 60) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(ComposePlayersActivity.this)
                            .setTitle("Ожидается очень длинная игра")
                            .setMessage("Примерная продолжительность игры составит " + ((gameDuration + 30) / 60) + " минут. Точно хотите так долго играть?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startGame(composePlayersErrorTextView, playerNames);
                                }
                            })
                            .setNegativeButton(android.R.string.no, null)
                            .show();
                }
            });
        } else if (gameDuration < 5 * 60) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(ComposePlayersActivity.this)
                            .setTitle("Ожидается очень короткая игра")
                            .setMessage("Примерная продолжительность игры составит " + ((gameDuration + 30) / 60) + " минут. Рекомендуем увеличить количество кругов в настройках игры. Точно хотите так мало играть?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startGame(composePlayersErrorTextView, playerNames);
                                }
                            })
                            .setNegativeButton(android.R.string.no, null)
                            .show();
                }
            });
        } else {
            startGame(composePlayersErrorTextView, playerNames);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves exactly like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // From the player panel, non-empty names are saved and the activity closes. From the
        // settings panel, back acts as Save: it returns to the player panel only if the settings
        // pass validation; otherwise the error is shown and the panel stays open.
        if (findViewById(R.id.addPlayersLayout).getVisibility() == View.VISIBLE) {
            updatePlayerListSettings();

            super.onBackPressed();
        } else {
            onSaveSettings();
        }
    }

    /**
     * Stores settings, then dictionaries, then switches back to the player panel. updateSettings
     * writes its preferences before updateDictionaries validates, so when the dictionary check
     * fails the other settings are already stored, and the panel stays open with the error in
     * settingsErrorTextView.
     */
    private void onSaveSettings() {
        try {
            updateSettings();
            updateDictionaries();
            updateComposePlayersNoteTextView();

            // show player addition layout
            findViewById(R.id.addPlayersLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.settingsLayout).setVisibility(View.GONE);

            // make visible back add player button and settings button
            findViewById(R.id.addPlayerButton).setVisibility(View.VISIBLE);
            findViewById(R.id.settingsButton).setVisibility(View.VISIBLE);
        } catch (ValidationException e) {
            ((TextView) findViewById(R.id.settingsErrorTextView)).setText(e.getMessage());
        }
    }

    /**
     * Inverse of the mapping in validateSettings. A round count in 1..10 takes precedence;
     * otherwise the words-per-player value is looked up. Example: roundCount 0 and
     * wordsInHatPerPlayer 15 give 2 + 10 = 12. Anything unmatched falls back to position 0, one
     * round.
     */
    private int getGameDurationSelection(int roundCount, int wordsInHatPerPlayer) {
        if (roundCount >= 1 && roundCount <= MAX_ROUND_COUNT) {
            return roundCount - 1;
        }

        if (wordsInHatPerPlayer >= 0) {
            for (int i = 0; i < WORDS_IN_HAT_PER_PLAYER_OPTIONS.length; i++) {
                if (WORDS_IN_HAT_PER_PLAYER_OPTIONS[i] == wordsInHatPerPlayer) {
                    return i + MAX_ROUND_COUNT;
                }
            }
        }

        return 0;
    }

    private void updateGameDurationItems() {
        // Replaces all labels in place; the null check covers calls that arrive before onCreate
        // has created the adapter.
        if (this.gameDurationSpinnerAdapter != null) {
            this.gameDurationSpinnerAdapter.clear();
            this.gameDurationSpinnerAdapter.addAll(getGameDurationItems(playerEditTexts.size()));
            this.gameDurationSpinnerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Maps spinner position p to (p + 1) * 5 seconds, e.g. position 5 gives 30. With nothing
     * selected the position is -1 and the result is 0.
     */
    private int getMoveDurationSeconds() {
        Spinner moveDurationSpinner = findViewById(R.id.moveDurationSecondsSpinner);

        int itemIndex = moveDurationSpinner.getSelectedItemPosition();

        return (itemIndex + 1) * 5;
    }

    /**
     * Inverse mapping: 30 seconds selects (30 - 5) / 5 = 5. Integer division rounds values between
     * steps down, so 33 also selects position 5.
     */
    private void setMoveDurationSeconds(int x) {
        Spinner moveDurationSpinner = findViewById(R.id.moveDurationSecondsSpinner);

        moveDurationSpinner.setSelection((x - 5) / 5);
    }

    /**
     * Builds the 24 labels: ten round entries, each with a minute estimate for the given player
     * count, then one entry per words-per-player option with no estimate. Example: an estimate of
     * 130 s gives "2 круга: ~2 мин." because (130 + 30) / 60 = 2.
     */
    private List<String> getGameDurationItems(int playerCount) {
        List<String> items = new ArrayList<>();

        int moveDuration = getMoveDurationSeconds();

        for (int i = 1; i <= MAX_ROUND_COUNT; i++) {
            String item = "";

            // Russian plural endings: 1 takes one form, 2..4 another, and 5 and above a third.
            if (i == 1) item = "1 круг";
            if (i >= 2 && i <= 4) item = i + " круга";
            if (i >= 5) item = i + " кругов";

            // getMoveDurationSeconds never returns less than 0, so the estimate is always
            // appended.
            if (moveDuration >= -1) {
                int gameDuration = getExpectedGameDurationSeconds(playerCount, moveDuration, i);
                item += ": ~" + ((gameDuration + 30) / 60) + " мин.";
            }

            items.add(item);
        }

        for (int wordCount : WORDS_IN_HAT_PER_PLAYER_OPTIONS) {
            items.add(wordCount + " слов на игрока");
        }

        return items;
    }

    /**
     * Adds a fixed 25 seconds per move to the move length and multiplies by Game.getMoveCount.
     * Team play comes from the radio button, not the teamMode field, so estimates follow the panel
     * before it is saved. Example: if getMoveCount returns 8 for 30-second moves, 8 * (30 + 25) =
     * 440 s, shown as (440 + 30) / 60 = 7 minutes.
     */
    private int getExpectedGameDurationSeconds(int playerCount, int moveDuration, int rounds) {
        boolean teamPlay = ((RadioButton) findViewById(R.id.teamModeRadioButton)).isChecked();

        int moveCount = Game.getMoveCount(playerCount, rounds, teamPlay);

        return moveCount * (moveDuration + 25);
    }

    /**
     * Creates the game in the app state from the validated fields and the dictionaries array, and
     * clears the previous MoveActivity's mode if one is registered. It then records this class as
     * the start screen and opens MoveActivity; finish() removes this screen, so back from the game
     * does not return to it.
     */
    private void startGame(final TextView composePlayersErrorTextView, String[] playerNames) {
        composePlayersErrorTextView.setText("");

        getApp().getState().newGame(playerNames, moveDurationSeconds, wordsInHatPerPlayer, roundCount,
                dontReturnWords,  dontPublishGame, dictionaries,
                ruleViolationStrategy, teamMode, extraTimeEndedSeconds,extraTimeEndedStopResponse);

        MoveActivity previousMoveActivity = getApp().getMoveActivity();

        if (previousMoveActivity != null) {
            previousMoveActivity.unsetPreviousMode();
        }

        Intent intent = new Intent(ComposePlayersActivity.this, MoveActivity.class);

        // Writes to App.PREFERENCES_NAME, not to this screen's own preferences file.
        SharedPreferences preferences = getSharedPreferences(App.PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("startGameActivity", ComposePlayersActivity.class.getSimpleName());
        editor.apply();

        startActivity(intent);

        finish();
    }

    /**
     * Layout hook inherited from AppActivity: sets the two setting fields to 15 sp, shows the
     * otherSettings heading and hides four section headings.
     */
    @Override
    protected void onHeight1920() {
        super.onHeight1920();
        ((TextInputEditText) findViewById(R.id.wordsInHatPerPlayerTextView)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        ((TextInputEditText) findViewById(R.id.roundCountTextView)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

        findViewById(R.id.otherSettingsTextView).setVisibility(View.VISIBLE);

        findViewById(R.id.onMoveEndTextView).setVisibility(View.GONE);
        findViewById(R.id.onRulesViolationTextView).setVisibility(View.GONE);
        findViewById(R.id.publishGameTextView).setVisibility(View.GONE);
        findViewById(R.id.modeTextView).setVisibility(View.GONE);
    }

    /**
     * Smaller variant of the same hook: 14 sp fields, with all five headings hidden.
     */
    @Override
    protected void onHeight1280() {
        super.onHeight1280();
        ((TextInputEditText) findViewById(R.id.wordsInHatPerPlayerTextView)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        ((TextInputEditText) findViewById(R.id.roundCountTextView)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        findViewById(R.id.otherSettingsTextView).setVisibility(View.GONE);

        findViewById(R.id.onMoveEndTextView).setVisibility(View.GONE);
        findViewById(R.id.onRulesViolationTextView).setVisibility(View.GONE);
        findViewById(R.id.publishGameTextView).setVisibility(View.GONE);
        findViewById(R.id.modeTextView).setVisibility(View.GONE);
    }

    /**
     * No dictionary at all is rejected only in words-per-player mode (roundCount 0); in round mode
     * it passes and the start button asks for confirmation instead. When index 4 is the only
     * dictionary chosen, the authenticated user needs at least 50 enabled favourites.
     */
    private void validateDictionaries() throws ValidationException {
        int count = 0;

        for (boolean x : dictionaries) {
            if (x) {
                count++;
            }
        }

        if (count == 0) {
            if (this.roundCount == 0) {
                throw new ValidationException(getString(R.string.dictionaries_validation_error));
            }
        } else {
            AppDbHelper dbHelper = getApp().getState().getDbHelper();
            // favorites alone must contain enough words for a game
            if (count == 1 && dictionaries[4]
                    && dbHelper.getFavoriteDao().findEnabledFavorites(dbHelper.getUserDao().findAuthenticated()).size() < 50) {
                throw new ValidationException(getString(R.string.too_small_favorites_validation_error));
            }
        }
    }

    @Override
    protected void onResume() {
        // Re-registers with the app each time the screen returns to the front and starts the app's
        // asynchronous update.
        super.onResume();
        getApp().setComposePlayersActivity(this);
        getApp().updateAsync();
    }

    /**
     * Pushes the fields into the settings widgets. Team mode is set before updateGameDurationItems
     * so the labels use it, and the labels are rebuilt before the selection is applied so it
     * indexes the refreshed list.
     */
    private void updateSettingsTextViews() {
        setMoveDurationSeconds(moveDurationSeconds);

        Spinner spin = findViewById(R.id.extraTimeEndedSpinner);
        // Inverse of validateSettings: 0 stays at position 0 and other values map to seconds - 2,
        // e.g. 5 seconds selects position 3.
        int n = extraTimeEndedSeconds;
        if (extraTimeEndedSeconds == 0) {
            n = 0;
        } else {
            n = extraTimeEndedSeconds - 2;
        }
        spin.setSelection(n);

        ((CheckBox) findViewById(R.id.extraTimeEndedStopResponseCheckBox)).setChecked(extraTimeEndedStopResponse);
        ((CheckBox) findViewById(R.id.dontReturnWordsCheckBox)).setChecked(dontReturnWords);
        ((CheckBox) findViewById(R.id.dontPublishGameCheckBox)).setChecked(dontPublishGame);

        if (teamMode) {
            ((RadioButton) findViewById(R.id.teamModeRadioButton)).setChecked(true);
        } else {
            ((RadioButton) findViewById(R.id.personalModeRadioButton)).setChecked(true);
        }

        // If the strategy matches neither constant checked here, neither radio button is changed.
        if (ruleViolationStrategy == Game.RuleViolationStrategy.INTERRUPT_MOVE) {
            ((RadioButton) findViewById(R.id.rulesViolationStrategyInterruptMoveRadioButton)).setChecked(true);
        }

        if (ruleViolationStrategy == Game.RuleViolationStrategy.INTERRUPT_ATTEMPT) {
            ((RadioButton) findViewById(R.id.rulesViolationStrategyInterruptAttemptRadioButton)).setChecked(true);
        }

        updateGameDurationItems();

        ((Spinner) findViewById(R.id.gameDurationSpinner))
                .setSelection(getGameDurationSelection(roundCount, wordsInHatPerPlayer));
    }

    private void updateDictionaries() throws ValidationException {
        // Checkboxes are copied into the flags first, so the array holds the new choice even when
        // validation then throws; only a passing choice is written, as a string such as "010010".
        dictionaries[0] = ((CheckBox) findViewById(R.id.dictionary0)).isChecked();
        dictionaries[1] = ((CheckBox) findViewById(R.id.dictionary1)).isChecked();
        dictionaries[2] = ((CheckBox) findViewById(R.id.dictionary2)).isChecked();
        dictionaries[3] = ((CheckBox) findViewById(R.id.dictionary3)).isChecked();
        dictionaries[4] = ((CheckBox) findViewById(R.id.dictionary4)).isChecked();
        dictionaries[5] = ((CheckBox) findViewById(R.id.dictionary5)).isChecked();

        validateDictionaries();

        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        StringBuilder sb = new StringBuilder();
        for (boolean dictionary : dictionaries) {
            sb.append(dictionary ? '1' : '0');
        }

        editor.putString("dictionariesString", sb.toString());
        editor.apply();
    }

    /**
     * Used when leaving the screen; unlike the start button, it drops blank fields, so they do not
     * come back as empty rows next time.
     */
    private void updatePlayerListSettings() {
        int playerCount = playerEditTexts.size();
        String[] playerNames = new String[playerCount];

        StringBuilder playerNamesSB = new StringBuilder();

        // keep only non-empty names
        for (int i = 0; i < playerCount; i++) {
            playerNames[i] = playerEditTexts.get(i).getText().toString().trim();

            if (!playerNames[i].isEmpty()) {
                if (playerNamesSB.length() > 0) {
                    playerNamesSB.append("\t");
                }

                playerNamesSB.append(playerNames[i]);
            }
        }

        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("playerNames", playerNamesSB.toString());
        editor.apply();
    }

    private void updateSettings() throws ValidationException {
        // Validation runs first, so nothing is written unless the widgets pass. onCreate reads
        // these nine values back under the same keys.
        validateSettings();

        ((TextView) findViewById(R.id.composePlayersErrorTextView)).setText("");

        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt("moveDurationSeconds", moveDurationSeconds);
        editor.putInt("wordsInHatPerPlayer", wordsInHatPerPlayer);
        editor.putInt("roundCount", roundCount);
        editor.putInt("extraTimeEndedSeconds", extraTimeEndedSeconds);
        editor.putBoolean("extraTimeEndedStopResponse", extraTimeEndedStopResponse);
        editor.putBoolean("dontReturnWords", dontReturnWords);
        editor.putBoolean("dontPublishGame", dontPublishGame);
        editor.putBoolean("teamMode", teamMode);
        editor.putString("ruleViolationStrategy", ruleViolationStrategy.name());

        editor.apply();
    }

    /**
     * Copies the widget state into the fields and throws at the first failure; fields assigned
     * before the failure keep their new values.
     */
    private void validateSettings() throws ValidationException {
        this.moveDurationSeconds = getMoveDurationSeconds();

        if (this.moveDurationSeconds < 1 || this.moveDurationSeconds > 300) {
            throw new ValidationException(getString(R.string.move_duration_seconds_validation_error));
        }

        if (playerEditTexts.size() % 2 != 0 && ((RadioButton) findViewById(R.id.teamModeRadioButton)).isChecked()) {
            throw new ValidationException(getResources().
                    getString(R.string.player_count_shoud_be_even_for_team_mode_validation_error));
        }

        Spinner gameDurationSpinner = findViewById(R.id.gameDurationSpinner);

        int index = gameDurationSpinner.getSelectedItemPosition();

        // A position below 10 selects rounds and clears words-per-player; otherwise the offset
        // picks a words option and sets roundCount to 0. Example: position 12 gives 12 - 10 = 2,
        // so 15 words per player.
        if (index < MAX_ROUND_COUNT) {
            roundCount = index + 1;
            wordsInHatPerPlayer = 0;
        } else {
            index -= MAX_ROUND_COUNT;

            if (index < WORDS_IN_HAT_PER_PLAYER_OPTIONS.length) {
                roundCount = 0;
                wordsInHatPerPlayer = WORDS_IN_HAT_PER_PLAYER_OPTIONS[index];
            } else {
                // Only a position of 24 or more reaches this error.
                throw new ValidationException(getString(R.string.duration_validation_error));
            }
        }

        // If neither radio is checked, the previous strategy is kept.
        if (((RadioButton) findViewById(R.id.rulesViolationStrategyInterruptMoveRadioButton)).isChecked()) {
            ruleViolationStrategy = Game.RuleViolationStrategy.INTERRUPT_MOVE;
        }

        if (((RadioButton) findViewById(R.id.rulesViolationStrategyInterruptAttemptRadioButton)).isChecked()) {
            ruleViolationStrategy = Game.RuleViolationStrategy.INTERRUPT_ATTEMPT;
        }

        // Position p > 0 stores p + 2 seconds, e.g. position 1 gives 3.
        if (((Spinner) findViewById(R.id.extraTimeEndedSpinner)).getSelectedItemPosition() != 0){
            extraTimeEndedSeconds = ((Spinner) findViewById(R.id.extraTimeEndedSpinner)).getSelectedItemPosition() + 2;
        } else {
            extraTimeEndedSeconds = 0;
        }


        extraTimeEndedStopResponse = ((CheckBox) findViewById(R.id.extraTimeEndedStopResponseCheckBox)).isChecked();
        dontReturnWords = ((CheckBox) findViewById(R.id.dontReturnWordsCheckBox)).isChecked();
        dontPublishGame = ((CheckBox) findViewById(R.id.dontPublishGameCheckBox)).isChecked();
        teamMode = ((RadioButton) findViewById(R.id.teamModeRadioButton)).isChecked();
    }

    /**
     * Builds the summary under the player list from the fields, not the widgets: the chosen
     * dictionary names separated by commas, move length, words per player or round count with a
     * minute estimate, team mode and rule strategy. addEditText and the delete button both call
     * it, so the estimate follows the player count.
     */
    private void updateComposePlayersNoteTextView() {
        StringBuilder sb = new StringBuilder(getString(R.string.dictionaries));
        // This local list shadows the field; label i belongs to flag this.dictionaries[i].
        List<String> dictionaries = Arrays.asList(getString(R.string.kids), getString(R.string.easy), getString(R.string.medium), getString(R.string.hard), "избранное", "кандибобер");
        boolean isFirstText = true;
        for (int i = 0; i < 6; i++) {
            if (this.dictionaries[i]) {
                if (!isFirstText) {
                    sb.append(",");
                }
                sb.append(" ").append(dictionaries.get(i));
                isFirstText = false;
            }
        }

        sb.append("\n").append(String.format(getString(R.string.move_duration_seconds_note), moveDurationSeconds));
        if (wordsInHatPerPlayer > 0) {
            sb.append("\n").append(String.format(getString(R.string.words_in_hat_per_player_note), wordsInHatPerPlayer));
        }
        // The minute estimate appears only in round mode.
        if (roundCount > 0) {
            sb.append("\n").append(String.format(getString(R.string.round_count_note), roundCount));

            int gameDuration = getExpectedGameDurationSeconds(playerEditTexts.size(), moveDurationSeconds, roundCount);
            sb.append(String.format(getString(R.string.duration_minutes_note), (gameDuration + 30) / 60));
        }
        if (teamMode) {
            sb.append(", ").append(getString(R.string.team_game));
        }

        if (ruleViolationStrategy == Game.RuleViolationStrategy.INTERRUPT_MOVE) {
            sb.append("\nНарушение: прерывать ход");
        }
        if (ruleViolationStrategy == Game.RuleViolationStrategy.INTERRUPT_ATTEMPT) {
            sb.append("\nНарушение: выкидывать слово");
        }

        ((TextView) findViewById(R.id.composePlayersNoteTextView)).setText(sb.toString());
    }

    /**
     * Checkbox dictionaryN shows flag N, the same order updateDictionaries reads them in.
     */
    private void setupDictionaryCheckBoxes() {
        ((CheckBox) findViewById(R.id.dictionary0)).setChecked(dictionaries[0]);
        ((CheckBox) findViewById(R.id.dictionary1)).setChecked(dictionaries[1]);
        ((CheckBox) findViewById(R.id.dictionary2)).setChecked(dictionaries[2]);
        ((CheckBox) findViewById(R.id.dictionary3)).setChecked(dictionaries[3]);
        ((CheckBox) findViewById(R.id.dictionary4)).setChecked(dictionaries[4]);
        ((CheckBox) findViewById(R.id.dictionary5)).setChecked(dictionaries[5]);
    }

    /**
     * Makes the field focusable in touch mode before requesting focus, then puts the cursor after
     * the existing text.
     */
    private void setFocus(List<EditText> playerEditText, int i) {
        playerEditText.get(i).setFocusableInTouchMode(true);
        playerEditText.get(i).requestFocus();
        playerEditText.get(i).setSelection(playerEditText.get(i).getText().length());
    }

    /**
     * Hides the keyboard for the focused window; any exception, such as when no view has focus, is
     * swallowed.
     */
    public static void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ignore) {
        }
    }

    /**
     * Walks the view tree recursively and gives every view that is not an EditText a touch
     * listener that hides the keyboard; returning false lets the touch go on to the view's own
     * handling. It replaces any touch listener those views already had, and rows added later by
     * the plus button are not walked.
     */
    public void setupUI(View view) {
        try {
            if (!(view instanceof EditText)) {
                view.setOnTouchListener(new View.OnTouchListener() {

                    public boolean onTouch(View v, MotionEvent event) {
                        hideSoftKeyboard(ComposePlayersActivity.this);
                        return false;
                    }

                });
            }

            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View innerView = ((ViewGroup) view).getChildAt(i);
                    setupUI(innerView);
                }
            }
        } catch (Exception ignore) {

        }
    }

    /**
     * Builds one player row: an AutoCompleteTextView with user suggestions, and a 24 dp delete
     * button pinned to the right with the field filling the space to its left. The row joins the
     * layout and playerEditTexts together, and the note is refreshed.
     */
    private void addEditText(final LinearLayout playersLayout,
                             final List<EditText> playerEditTexts,
                             String text,
                             final UserArrayAdapter adapter) {
        final RelativeLayout layout = new RelativeLayout(this);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(10, 10, 10, 10);

        final AutoCompleteTextView editText = new AutoCompleteTextView(this);

        editText.setSingleLine(false);
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setHint(R.string.type_player_name);
        editText.setMaxLines(1);
        editText.setLayoutParams(new RelativeLayout.LayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
        ));

        if (text != null) {
            editText.setText(text);
        }

        editText.setAdapter(adapter);
        editText.addTextChangedListener(new TextWatcher() {
            // When the text contains '@' and the separator " – ", only the trimmed part before the
            // separator is kept, e.g. "@ann – Ann" becomes "@ann". The replace re-enters this
            // watcher, but the shortened text has no separator, so it stops there.
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                int n = str.length();
                if (str.contains("@") && str.contains(" – ")) {
                    s.replace(0,n, str.substring(0,str.indexOf(" – ")).trim());
                }

                // Text longer than 20 characters switches the field to 14 sp, and it stays that
                // size even if the text gets shorter.
                if (s.length() > 20){
                    editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {


            }


            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }

        });

        final Button removePlayerButton = new Button(this);

        removePlayerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes both the row and its field so the layout order and the list order stay
                // matched; the count may drop below two, which the start button rejects.
                playersLayout.removeView(layout);
                playerEditTexts.remove(editText);

                updateComposePlayersNoteTextView();
            }
        });

        // A generated id is needed so the field can be placed LEFT_OF the button.
        removePlayerButton.setId(View.generateViewId());
        removePlayerButton.setBackgroundResource(android.R.drawable.ic_delete);
        // The button never takes focus, so tapping it does not pull focus away from the name
        // fields.
        removePlayerButton.setFocusable(false);
        removePlayerButton.setFocusableInTouchMode(false);

        // Converts 24 dp to pixels with rounding; at density 1.5, 24 * 1.5 + 0.5 = 36.5, which
        // truncates to 36.
        int dpValue = (int) (24f * getResources().getDisplayMetrics().density + 0.5f);
        removePlayerButton.setLayoutParams(
                new RelativeLayout.LayoutParams(
                        new LinearLayout.LayoutParams(
                                dpValue,
                                dpValue
                        )
                )
        );

        ((RelativeLayout.LayoutParams) removePlayerButton.getLayoutParams()).addRule(
                RelativeLayout.ALIGN_PARENT_RIGHT
        );

        ((RelativeLayout.LayoutParams) editText.getLayoutParams()).addRule(
                RelativeLayout.LEFT_OF,
                removePlayerButton.getId()
        );

        layout.addView(editText);
        layout.addView(removePlayerButton);
        // The row is inserted at the current list size before the field is added to the list. This
        // keeps layout children 0..size-1 in the same order as playerEditTexts, and any other
        // children of playersLayout stay after them.
        playersLayout.addView(layout, playerEditTexts.size());

        playerEditTexts.add(editText);

        // Refreshing here keeps the note's minute estimate in step with the new player count.
        updateComposePlayersNoteTextView();
    }
}
