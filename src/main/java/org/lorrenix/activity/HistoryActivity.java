/*
 * Lists recent games that have results, one card per game with a score table, and opens a game's
 * history editor when a card is tapped. On each redraw the activity loads the games from the
 * database and builds an in-memory Table per game, holding a header row and one ranked row per
 * player. It then hands the array of Tables to TablesAdapter. The adapter turns each Table into
 * views when the ListView asks for them, and runs one more database query per card to count its
 * moves. The activity registers itself with the application object in onCreate and again in
 * onResume, and it passes the same database helper to the adapter.
 */
package org.lorrenix.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.lorrenix.R;
import org.lorrenix.database.AppDbHelper;
import org.lorrenix.model.Game;
import org.lorrenix.model.Player;
import org.lorrenix.util.DictionaryUtils;

public class HistoryActivity extends AppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("HistoryActivity", "onCreate");

        setContentView(R.layout.activity_history);

        // Repeated in onResume, so the registration is renewed each time this screen comes back to
        // the foreground.
        getApp().setHistoryActivity(this);

        final ImageView uploadGamesImageView = findViewById(R.id.uploadGamesImageView);
        uploadGamesImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The snackbar is shown as soon as the call returns, without checking its outcome.
                getApp().updateAsync();
                Snackbar.make(uploadGamesImageView, "Игры отправлены в загрузку", Snackbar.LENGTH_LONG).show();
            }
        });

        final ImageView userLogEntriesImageView = findViewById(R.id.userLogEntriesImageView);
        userLogEntriesImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(HistoryActivity.this, UserLogEntriesActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d("HistoryActivity", "onResume");

        getApp().setHistoryActivity(this);
    }

    @Override
    protected void redraw() {
        super.redraw();

        final AppDbHelper appDbHelper = getApp().getState().getDbHelper();

        // Each game becomes one Table, stored in the array at the same position it has in the
        // returned list, so the list order sets the card order.
        List<Game> games = appDbHelper.getGameDao().findRecentNonEmpty();
        Table[] tables = new Table[games.size()];
        int j = 0;
        for (Game game : games) {
            List<Player> players = appDbHelper.getPlayerDao().findByGame(game);
            // The game-level score is the sum of explained counts only; addResultsTextView divides
            // by it as the number of words when it computes the time per word.
            int score = 0;
            for (Player player : players) {
                score += player.getExplainedCount();
            }

            // Sorts by total (guessed plus explained), highest first, so the ranking loop below
            // sees equal totals next to each other.
            Collections.sort(players, new Comparator<Player>() {

                @Override
                public int compare(Player player1, Player player2) {
                    int score1 = player1.getGuessedCount() + player1.getExplainedCount();
                    int score2 = player2.getGuessedCount() + player2.getExplainedCount();

                    return Integer.compare(score2, score1);
                }
            });

            String title = "Игра №" + game.getId();
            if (game.isFinished() && !game.isDontPublishGame() && game.isUploaded()) {
                title += " (опубликована)";
            }

            // The summed score is captured here, before the ranking loop reuses the same variable
            // for each player's total.
            Table table = new Table(game, score, title, game.getCreationTime());
            table.addRow(new ArrayList<>(Arrays.asList(
                    "№", "Игрок", "Объяснил", "Ответил", "Всего")));

            // Competition ranking: a player tied with the previous one keeps that place, otherwise
            // the place jumps to the 1-based index. Totals 10, 10 and 7 give places 1, 1 and 3.
            // Starting from Integer.MAX_VALUE makes the first player's total differ from the
            // previous value, so that player gets place 1.
            int prevScore = Integer.MAX_VALUE;
            for (int i = 0, place = 0; i < players.size(); i++) {
                score = players.get(i).getGuessedCount() + players.get(i).getExplainedCount();
                if (score != prevScore) {
                    place = i + 1;
                }

                table.addRow(new ArrayList<>(Arrays.asList(Integer.toString(place),
                        players.get(i).getName(),
                        Integer.toString(players.get(i).getExplainedCount()),
                        Integer.toString(players.get(i).getGuessedCount()),
                        Integer.toString(score))));

                prevScore = score;
            }

            tables[j++] = table;
        }

        TablesAdapter adapter = new TablesAdapter(getApp().getState().getDbHelper(), HistoryActivity.this, tables);
        ((ListView) findViewById(R.id.historyList)).setAdapter(adapter);
    }

    /**
     * Plain holder for one game's card. rows holds the header first, then one row of five strings
     * per player, in the order the adapter draws them; note carries the game's creation time.
     */
    static class Table {

        private final String note;
        private final String title;
        private final Game game;
        private final List<List<String>> rows = new ArrayList<>();
        private int score;

        Table(Game game, int score, String title, String note) {
            this.game = game;
            this.score = score;
            this.title = title;
            this.note = note;
        }

        void addRow(List<String> row) {
            rows.add(row);
        }

        List<List<String>> getRows() {
            return rows;
        }
    }


    /**
     * Binds Table items to the item_table layout. It keeps the activity itself, not just a
     * Context, so that it can start the editor for a result.
     */
    public static class TablesAdapter extends ArrayAdapter<Table> {

        private final HistoryActivity historyActivity;
        private final AppDbHelper appDbHelper;

        TablesAdapter(AppDbHelper appDbHelper, HistoryActivity context, Table[] tables) {
            super(context, R.layout.item_table, tables);

            this.historyActivity = context;
            this.appDbHelper = appDbHelper;
        }

        private void addResultsTextView(View item, final Table table) {
            int movesCount = appDbHelper.getMoveDao().findCountHavingAttemptsByGame(table.game);
            // Seconds per word are the move count times the move length, divided by the words
            // explained; 12 moves of 60 seconds over 45 words give 16.00. A score of zero gives 0
            // instead of dividing by zero, and the double cast keeps the fraction.
            double avgSecondsPerWord = table.score == 0 ? 0 : ((double) movesCount * table.game.getMoveDurationSeconds()) / table.score;

            TextView resultsTextView = item.findViewById(R.id.itemTableResultsTextView);
            resultsTextView.setText(String.format("Ходов: %d по %d сек., словари: %s, на слово: %.2f сек.", movesCount,
                    table.game.getMoveDurationSeconds(), DictionaryUtils.getNames(table.game.getDictionaries()), avgSecondsPerWord));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_table, parent, false);
            }
            // Get the data item for this position
            final Table table = getItem(position);
            if (table == null) {
                return convertView;
            }

            TextView titleTextView = convertView.findViewById(R.id.tableTitle);
            titleTextView.setText(table.title);

            TextView noteTextView = convertView.findViewById(R.id.tableNote);
            noteTextView.setText(table.note);

            addResultsTextView(convertView, table);

            List<List<String>> rows = table.getRows();
            if (!rows.isEmpty()) {
                TableLayout tl = convertView.findViewById(R.id.table);
                TableRow.LayoutParams tableLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                tl.setLayoutParams(tableLayoutParams);
                // Clearing first matters because a recycled convertView still holds the rows of
                // whatever game it showed before.
                tl.removeAllViews();

                // Every column except the first (place) stretches to share the width; the header
                // row sets the number of columns.
                for (int i = 1; i < rows.get(0).size(); i++) {
                    tl.setColumnStretchable(i, true);
                }
                // The header row gets the header cell style through setColumnTitle, and data rows
                // start at index 1.
                TableRow headRow = new TableRow(getContext());
                TableRow.LayoutParams headRowLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                headRow.setLayoutParams(headRowLayoutParams);
                for (String s : rows.get(0)) {
                    setColumnTitle(headRow, s);
                }
                tl.addView(headRow);
                for (int i = 1; i < rows.size(); i++) {
                    TableRow row = new TableRow(getContext());
                    TableRow.LayoutParams rowLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                    row.setLayoutParams(rowLayoutParams);
                    List<String> rowData = rows.get(i);
                    for (int j = 0; j < rowData.size(); j++) {
                        TextView elementPlace = new TextView(getContext());
                        elementPlace.setText(rowData.get(j));
                        elementPlace.setBackgroundResource(R.drawable.cell_shape);
                        elementPlace.setTypeface(Typeface.DEFAULT);
                        elementPlace.setGravity(Gravity.CENTER);
                        // The name column and the last column (total) are bold.
                        if (j == 1 || j + 1 == rowData.size()) {
                            elementPlace.setTypeface(null, Typeface.BOLD);
                        }
                        row.addView(elementPlace);
                    }
                    tl.addView(row);
                }

            }

            // The listener is set on every bind, so a recycled view opens the game it now shows,
            // not the one it was first created for. The editor is started from the activity, so
            // its result goes to the activity and not to the adapter.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(historyActivity, EditGameHistoryActivity.class);
                    intent.putExtra("gameId", table.game.getId());
                    historyActivity.startActivityForResult(intent, EditGameHistoryActivity.GAME_ID_REQUEST_CODE);

                }
            });

            // Return the completed view to render on screen
            return convertView;
        }

        /**
         * Header cells differ from data cells only in their background resource and the bold
         * default typeface.
         */
        private void setColumnTitle(TableRow headRow, String s) {
            TextView text = new TextView(getContext());
            text.setText(s);
            text.setBackgroundResource(R.drawable.cell_shape_header);
            text.setTypeface(Typeface.DEFAULT_BOLD);
            text.setGravity(Gravity.CENTER);
            headRow.addView(text);
        }
    }
}
