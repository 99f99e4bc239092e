/*
 * Screen for changing whether a saved game is published: it shows the game's finished state and
 * publish flag, and its button writes the flag back and starts an upload of that game. The game id
 * comes from the launching intent's gameId extra, read again on each redraw. An id returned with
 * GAME_ID_REQUEST_CODE replaces it. Nothing is loaded or saved while the id is 0 or less.
 */
package org.lorrenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.google.android.material.snackbar.Snackbar;

import org.lorrenix.R;
import org.lorrenix.dao.GameDao;
import org.lorrenix.model.Game;

public class EditGameHistoryActivity extends AppActivity {

    /**
     * Request code matched in onActivityResult; results with other codes are ignored here.
     */
    public static final int GAME_ID_REQUEST_CODE = 582;
    private long gameId;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == GAME_ID_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // A missing extra defaults to 0, which the check below rejects, so the current
                // game stays.
                long paramGameId = data.getLongExtra("gameId", 0L);
                if (paramGameId > 0) {
                    gameId = paramGameId;
                    // redraw rereads the intent, so the returned id goes there too.
                    getIntent().putExtra("gameId", paramGameId);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_game_history);

        final Button editGameHistoryButton = findViewById(R.id.editGameHistoryButton);
        editGameHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gameId > 0) {
                    GameDao gameDao = getApp().getState().getDbHelper().getGameDao();
                    Game game = gameDao.find(gameId);
                    // The checkbox shows publishing while the stored flag means not publishing,
                    // hence the negation both here and in redraw.
                    game.setDontPublishGame(!((CheckBox) findViewById(R.id.publishGameCheckbox)).isChecked());
                    // Saved with uploaded cleared before uploadGameAsync is called, so the
                    // database row already holds the edit when the upload for this id starts.
                    game.setUploaded(false);
                    gameDao.update(game);

                    getApp().getState().uploadGameAsync(gameId);

                    Snackbar.make(editGameHistoryButton, "Игра обновлена и сохранена", Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected void redraw() {
        super.redraw();

        Intent intent = getIntent();
        // gameId is reread from the launching intent on every redraw (onStart, onResume and State
        // updates); a gameId returned in onActivityResult replaces the intent's.
        gameId = intent.getLongExtra("gameId", 0);

        if (gameId > 0) {
            Game game = getApp().getState().getDbHelper().getGameDao().find(gameId);

            ((RadioButton) findViewById(R.id.gameFinishedCheckbox)).setChecked(game.isFinished());
            ((CheckBox) findViewById(R.id.publishGameCheckbox)).setChecked(!game.isDontPublishGame());
        }
    }
}
