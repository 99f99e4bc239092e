/*
 * Shows the end-of-move results screen from the game State held by the App: a sorted per-player
 * score table, a who-to-whom grid and a summary line, plus buttons to stop, resume or repeat the
 * game, edit moves, view meanings or start a new setup. onCreate registers the activity with the
 * App and wires the stop button. onResume registers it again, rebuilds every view through
 * updateView and then starts the background sync calls. updateView clears and refills both tables
 * on each call and rebinds the buttons. If State has no players, it sends the user to MainActivity
 * instead.
 */
package org.lorrenix.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.lorrenix.App;
import org.lorrenix.R;
import org.lorrenix.State;
import org.lorrenix.model.Attempt;
import org.lorrenix.model.Player;
import org.lorrenix.model.User;
import org.lorrenix.util.DictionaryUtils;

public class ResultsActivity extends AppActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("ResultsActivity", "onCreate");
		setContentView(R.layout.activity_results);

		// Registers this instance with the App; onResume repeats it, so the App keeps this
		// activity as its results screen after each return to it.
		getApp().setResultsActivity(this);

		Button stopGameButton = findViewById(R.id.stopGameButton);
		stopGameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog dialog = new AlertDialog.Builder(ResultsActivity.this).create();
				dialog.setTitle("Завершить досрочно игру?");
				dialog.setMessage("Вы уверены, что хотите завершить игру досрочно? Вы не сможете отменить это действие и продолжить её.");
				dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Отмена", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				});
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// The game is stopped in State first, and the upload at the end of this
						// handler uses the id of the game State holds.
						getApp().getState().stopGame();
						dialogInterface.dismiss();
						ResultsActivity.this.startActivity(new Intent(ResultsActivity.this, MainActivity.class));
						Snackbar.make(stopGameButton, "Игра завершена", Snackbar.LENGTH_LONG).show();
						getApp().getState().uploadGameAsync(getApp().getState().getGame().getId());
					}
				});
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("ResultsActivity", "onResume");

		// The view is rebuilt before the async sync calls start, so the screen reflects State as
		// it is on resume.
		getApp().setResultsActivity(this);
		updateView();

		getApp().getState().uploadGamesAsync(2);
		getApp().getState().updateGlobalsAsync(2);
		getApp().getState().updateShowsAsync();
	}

	public void updateView() {
		// Guard for a missing State or an empty player list; it returns before getGame is touched,
		// and it does not finish this activity.
		if (getApp().getState() == null || getApp().getState().getPlayers() == null || getApp().getState().getPlayers().isEmpty()) {
			startActivity(new Intent(this, MainActivity.class));
			return;
		}

		boolean isGameFinished = getApp().getState().getGame().isFinished();

		Button stopGame = findViewById(R.id.stopGameButton);
		// The early-stop button only makes sense while the game runs, so it is removed from the
		// layout once the game is finished.
		stopGame.setVisibility(isGameFinished ? View.GONE : View.VISIBLE);

		// Each of the three builders clears or overwrites its own view, so repeated updateView
		// calls do not stack rows.
		addResultsTable();

		addWhoWhomTable();

		addResultsTextView();

		Button gameMeaningsButton = findViewById(R.id.gameMeaningsButton);
		// Word meanings are offered only when the game does not use an external dictionary.
		gameMeaningsButton.setVisibility(getApp().getState().isExternalDictionary() ? View.GONE : View.VISIBLE);
		gameMeaningsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ResultsActivity.this.startActivity(new Intent(ResultsActivity.this, PreviousMoveMeaningsActivity.class));
			}
		});

		Button editMovesButton = findViewById(R.id.editMovesButton);
		editMovesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If the App still holds an edit-moves screen, it is refreshed first, so it shows
				// current moves when brought forward.
				if (getApp().getEditMovesActivity() != null) {
					getApp().getEditMovesActivity().updateView();
				}
				ResultsActivity.this.startActivity(new Intent(ResultsActivity.this, EditMovesActivity.class));
			}
		});

		Button sameGameButton = findViewById(R.id.sameGameButton);
		// The game can be resumed only while words remain and the round limit is not reached;
		// otherwise the button restarts with the same settings.
		if (getApp().getState().getWordsLeft() > 0 && !getApp().getState().isRoundCountSatisfied()) {
			sameGameButton.setText(R.string.resume_game);
			sameGameButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ResultsActivity.this, MoveActivity.class);
					ResultsActivity.this.startActivity(intent);
					// Finishing here keeps the results screen out of the back stack behind the
					// move screen.
					ResultsActivity.this.finish();
				}
			});
		}
		else {
			sameGameButton.setText(R.string.one_more_game);
			sameGameButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ResultsActivity.this, MoveActivity.class);
					// startActivity only queues the launch, so the newGame call below still runs
					// in this handler before MoveActivity is created.
					ResultsActivity.this.startActivity(intent);

					State state = getApp().getState();
					List<Player> players = state.getPlayers();
					String[] playerNames = new String[players.size()];
					for (int i = 0; i < players.size(); i++) {
						playerNames[i] = players.get(i).getName();
						// A player linked to a stored user whose first name is set is renamed to
						// the nickname with an "@" prefix, so a user with nickname nick becomes
						// "@nick" in the new game.
						User user = getApp().getState().getDbHelper().getUserDao().find(players.get(i).getUserId());
						if (user != null && user.getFirstName() != null) {
							playerNames[i] = "@" + user.getNickname();
						}
					}
					// The new game takes its player names from above and copies every other
					// setting from the finished game or from State.
					state.newGame(playerNames, state.getGame().getMoveDurationSeconds(), state.getWordsInHatPerPlayer(), state.getGame().getRoundCount(),
							state.getGame().isDontReturnWords(), state.getGame().isDontPublishGame(), state.getDictionaries(),
							state.getRuleViolationStrategy(), state.getGame().isTeamMode(), state.getGame().getExtraTimeEndedSeconds(),
							state.getGame().isExtraTimeEndedStopResponse());
					ResultsActivity.this.finish();
				}
			});
		}

		Button newGameButton = findViewById(R.id.newGameButton);
		newGameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences prefs = getSharedPreferences(App.PREFERENCES_NAME, MODE_PRIVATE);
				// The stored start screen decides where a new setup begins; a missing key or any
				// value other than ComposePlayersActivity falls back to StartSimpleGameActivity.
				String lastStartActivity = prefs.getString("startGameActivity", StartSimpleGameActivity.class.getSimpleName());
				Intent intent;
				if (ComposePlayersActivity.class.getSimpleName().equals(lastStartActivity)) {
					intent = new Intent(ResultsActivity.this, ComposePlayersActivity.class);
				}
				else {
					intent = new Intent(ResultsActivity.this, StartSimpleGameActivity.class);
				}
				ResultsActivity.this.startActivity(intent);
				ResultsActivity.this.finish();
			}
		});
	}

	/**
	 * Display top text
	 */
	private void addResultsTextView() {
		State state = getApp().getState();

		// number of words told/explained
		List<State.MoveView> moves = state.getEditMoveViews();
		int wordCount = 0;
		int seconds = 0;
		// Counts guessed attempts across all moves; an attempt that was not guessed adds nothing
		// to wordCount.
		for (State.MoveView moveView : moves) {
			List<Attempt> attempts = moveView.getAttempts();
			for (Attempt a : attempts) {
				if (a.getGuessed()) {
					wordCount++;
				}
				seconds += a.getSeconds();
			}
		}

		// text
		double avgWordsSeconds = 0;
		// With no guessed words, the average stays 0 rather than dividing by zero.
		if (wordCount > 0) {
			int rounds = moves.size();
			// The average is total move time per guessed word: 10 moves of 60 s with 150 words
			// guessed give 600 / 150 = 4.00 s.
			avgWordsSeconds = 1.0 * rounds * state.getGame().getMoveDurationSeconds() / wordCount;
		}
		TextView textView = findViewById(R.id.resultsTextView);
		textView.setText(String.format("Ходов: %d по %d сек., словари: %s, на слово: %.2f сек.",
				moves.size(), state.getGame().getMoveDurationSeconds(),
				DictionaryUtils.getNames(state.getGame().getDictionaries()),
				avgWordsSeconds));
	}

	/**
	 * Returns list of result cells: name, told, guessed, total.
	 */
	private List<String> getResults() {
		State state = getApp().getState();
		List<String> resultsList = new ArrayList<>();

		// Sorting a copy leaves the order of the State player list untouched; the who-to-whom
		// table relies on that order.
		List<Player> players = new ArrayList<>(state.getPlayers());
		Collections.sort(players, new Comparator<Player>() {
			@Override
			public int compare(Player a, Player b) {
				int i1 = a.getGuessedCount() + a.getExplainedCount();
				int i2 = b.getGuessedCount() + b.getExplainedCount();
				// Arguments are swapped to sort by descending total, so a player with 8 comes
				// before one with 5; Collections.sort is stable, so ties keep State order.
				return Integer.compare(i2, i1);
			}
		});
		// The list is flat, with four cells per player, which addResultsTable reads by index i *
		// 4.
		for (Player player : players) {
			resultsList.add(player.getName());
			resultsList.add(String.valueOf(player.getExplainedCount()));
			resultsList.add(String.valueOf(player.getGuessedCount()));
			resultsList.add(String.valueOf(player.getExplainedCount() + player.getGuessedCount()));
		}

		return resultsList;
	}

	/**
	 * Builds one bold header cell with the header background; smallFont shrinks it to 11 sp for
	 * wide tables.
	 */
	private void setColumnTitle(TableRow tableRow, String s, boolean smallFont) {
		TextView textViewTitle = new TextView(this);
		textViewTitle.setText(s);
		textViewTitle.setBackgroundResource(R.drawable.cell_shape_header);
		textViewTitle.setTypeface(Typeface.DEFAULT_BOLD);
		textViewTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		if (smallFont) {
			textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		}
		tableRow.addView(textViewTitle);
	}

	/**
	 * Fills results table (or its layer)
	 *
	 */
	private void addResultsTable() {
		TableLayout table = findViewById(R.id.resultsTable);
		// Clearing first is what lets updateView run again on every resume without duplicating
		// rows.
		table.removeAllViews();
		table.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Column 0 holds the rank number and may shrink; the name and three count columns share
		// the spare width.
		table.setColumnShrinkable(0, true);
		table.setColumnStretchable(1, true);
		table.setColumnStretchable(2, true);
		table.setColumnStretchable(3, true);
		table.setColumnStretchable(4, true);

		List<String> results = getResults();

		// headers row
		TableRow row = new TableRow(this);
		row.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		setColumnTitle(row, "№", false);
		setColumnTitle(row, "Игрок", false);
		setColumnTitle(row, "Объяснил", false);
		setColumnTitle(row, "Ответил", false);
		setColumnTitle(row, "Всего", false);

		table.addView(row);

		// rows with data
		for (int i = 0; i < getApp().getState().getPlayers().size(); i++) {
			row = new TableRow(this);
			row.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			for (int j = 0; j < 5; j++) {
				TextView textView = new TextView(this);
				if (j == 0) {
					textView.setText(String.valueOf(i + 1));
				}
				else {
					// Column j maps to flat index i * 4 + j - 1: for i = 2, j = 1 gives 8, the
					// third player's name, and j = 4 gives 11, that player's total.
					textView.setText(results.get(i * 4 + j - 1));
				}
				textView.setBackgroundResource(R.drawable.cell_shape);
				textView.setTypeface(Typeface.DEFAULT);
				textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				// The name column (j = 1) and the total column (j = 4) are bold.
				if (j == 1 || j + 1 == 5) {
					textView.setTypeface(null, Typeface.BOLD);
				}
				row.addView(textView);
			}

			table.addView(row);
		}
	}

	/**
	 * Names in the "Игрок N" form shorten to N, so "Игрок 3" becomes "3"; any other name shortens
	 * to its first character.
	 */
	private String getShortPlayerName(String playerName) {
		if (playerName.startsWith("Игрок ")) {
			return playerName.substring("Игрок ".length());
		}
		return playerName.substring(0, 1);
	}

	/**
	 * Shows who-to-whom table consisting of cells with score and, for up to 5 players, avg seconds per word
	 */
	private void addWhoWhomTable() {
		// The grid is read at [i][j - 1] for i and j - 1 from 0 to the player count, so it must
		// have at least players + 1 rows and columns; null cells show as empty.
		State.WhoWhomCell[][] whoWhomTable = getApp().getState().getWhoWhomTable();

		// if number of players is more than 5 then we need smaller font
		boolean smallFont = getApp().getState().getPlayers().size() > 5;

		TableLayout table = findViewById(R.id.whoWhomTable);
		table.removeAllViews();
		table.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		table.setColumnShrinkable(0, true);
		// Column 0 holds row labels; every player column after it stretches to fill the width.
		for (int i = 0; i < getApp().getState().getPlayers().size(); i++) {
			table.setColumnStretchable(i + 1, true);
		}

		// headers row
		TableRow row = new TableRow(this);
		row.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		setColumnTitle(row, " Кто/кому ", smallFont);

		int playerNamesLength = 0;
		// Full names fit only if their combined length is at most 12 characters: three 4-letter
		// names (12) stay full, and a total of 13 switches every header to short names.
		for (int i = 0; i < getApp().getState().getPlayers().size(); i++) {
			Player player = getApp().getState().getPlayers().get(i);
			playerNamesLength += player.getName().length();
		}
		for (int i = 0; i < getApp().getState().getPlayers().size(); i++) {
			Player player = getApp().getState().getPlayers().get(i);
			String playerName = player.getName();
			if (playerNamesLength <= 12) {
				setColumnTitle(row, playerName, smallFont);
			}
			else {
				playerName = getShortPlayerName(playerName);
				setColumnTitle(row, playerName, smallFont);
			}
		}

		setColumnTitle(row, " = ", smallFont);

		table.addView(row);

		// rows with data
		for (int i = 0; i <= getApp().getState().getPlayers().size(); i++) {
			// player
			Player player = null;
			if (i < getApp().getState().getPlayers().size()) {
				player = getApp().getState().getPlayers().get(i);
			}

			// row
			row = new TableRow(this);
			row.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			// Columns are the row label at j = 0, one per player, and a last one under the "="
			// header, for players + 2 cells per row.
			for (int j = 0; j <= getApp().getState().getPlayers().size() + 1; j++) {
				// create horizontal layout containing score and avg seconds per word
				LinearLayout vLayout = new LinearLayout(this);
				TableRow.LayoutParams vlLayoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				vLayout.setPadding(10, 0, 10, 0);
				vLayout.setLayoutParams(vlLayoutParams);
				vLayout.setOrientation(LinearLayout.HORIZONTAL);
				vLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

				// common data: score
				TextView textView = new TextView(this);
				textView.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				textView.setTypeface(Typeface.DEFAULT);
				textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				if (smallFont) {
					textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
				}
				vLayout.addView(textView);

				if (j == 0) {
					String playerName = "=";
					if (player != null) {
						playerName = player.getName();
					}
					textView.setText(playerName);
				}
				else {
					// score and avg seconds
					State.WhoWhomCell whoWhomCell = whoWhomTable[i][j - 1];
					if (whoWhomCell == null) {
						textView.setText("");
					}
					else {
						textView.setText(Integer.toString(whoWhomCell.getScore()));

						// Seconds per word are shown only at normal font size, as a second label
						// after the score: score 7 with 3.14 s gives "7 : 3.1".
						if (!smallFont) {
							textView = new TextView(this);
							textView.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
							textView.setText(String.format(" : %.1f", whoWhomCell.getSecondsPerWord()));
							textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
							textView.setTypeface(Typeface.DEFAULT);
							textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

							vLayout.addView(textView);
						}
					}
				}

				// For j = 0 the variable still holds the label created above, so only the row
				// label is made bold.
				if (j == 0) {
					textView.setTypeface(null, Typeface.BOLD);
				}

				vLayout.setBackgroundResource(R.drawable.cell_shape);
				row.addView(vLayout);
			}

			table.addView(row);
		}
	}
}
