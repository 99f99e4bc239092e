package org.lorrenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.lorrenix.R;
import org.lorrenix.State;
import org.lorrenix.dialog.MoveResultsDialogFragment;
import org.lorrenix.dialog.RulesViolationConfirmDialogFragment;
import org.lorrenix.model.Game;
import org.lorrenix.util.UserLogEntryUtil;

/**
 * The move screen. It redraws from State on every update (the timer updates each second): before
 * a move it offers to start or skip it, during a move it shows the time and the word, after the
 * time is over the last word waits for its verdict, and a finished move is reviewed in
 * MoveResultsDialogFragment, whose OK opens the next move.
 */
public class MoveActivity extends AppActivity {
    /**
     * Set once a move of a dictionary game has been reviewed, so the last move's meanings can be
     * opened; cleared by unsetPreviousMode.
     */
    private boolean previousMode;
    /**
     * The review of the current move has been shown; it is shown once per move.
     */
    private boolean moveResultsShown;
    /**
     * Seconds left of the extra time for the last word after the move's time is over, or -1
     * before that time begins.
     */
    private int extraSecondsLeft = -1;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_move);

        getApp().setMoveActivity(this);

        final State state = getApp().getState();
        findViewById(R.id.startMoveButton).setOnClickListener(v -> {
            state.startMove();
            state.insertUserLogEntryMessage(UserLogEntryUtil.getNewMoveMessage(state, state.getExplainingPlayer(), state.getGuessingPlayer()));
        });
        findViewById(R.id.skipMoveButton).setOnClickListener(v -> state.skipMove());
        // Results resume the game in a new move screen, so this one closes: a move screen left
        // behind would open the results again on a later State update.
        findViewById(R.id.resultsButton).setOnClickListener(v -> {
            startActivity(new Intent(MoveActivity.this, ResultsActivity.class));
            finish();
        });
        findViewById(R.id.previousMoveMeaningsButton).setOnClickListener(v -> startActivity(new Intent(MoveActivity.this, PreviousMoveMeaningsActivity.class)));
        findViewById(R.id.guessedButton).setOnClickListener(v -> state.gotoNextAttempt(true, state.getTimer().getSecondsLeft() < 0));
        findViewById(R.id.notGuessedButton).setOnClickListener(v -> state.gotoNextAttempt(unanswered(), true));
        findViewById(R.id.minusWordButton).setOnClickListener(v -> state.minusWord());
        findViewById(R.id.rulesViolationButton).setOnClickListener(v -> {
            RulesViolationConfirmDialogFragment dialog = new RulesViolationConfirmDialogFragment();
            dialog.setState(state);
            dialog.show(getFragmentManager(), "rulesViolation");
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        getApp().setMoveActivity(this);
    }

    public void unsetPreviousMode() {
        previousMode = false;
    }

    @Override
    protected void redraw() {
        super.redraw();

        if (isFinishing()) {
            return;
        }

        State state = getApp().getState();
        Game game = state.getGame();
        State.Timer timer = state.getTimer();

        if (timer == null) {
            // A new move: the previous one, if it was reviewed, has its meanings to show.
            if (moveResultsShown) {
                moveResultsShown = false;
                previousMode = !state.isExternalDictionary();
            }
            extraSecondsLeft = -1;
            if (game.isFinished() || (!state.isExternalDictionary() && state.getWordsLeft() == 0)) {
                startActivity(new Intent(this, ResultsActivity.class));
                finish();
                return;
            }
        } else if (state.getAttempt() == null) {
            if (timer.getSecondsLeft() >= 0) {
                timer.stop();
            }
            if (!moveResultsShown) {
                moveResultsShown = true;
                MoveResultsDialogFragment dialog = new MoveResultsDialogFragment();
                dialog.setState(state);
                dialog.show(getFragmentManager(), "moveResults");
            }
        } else if (timer.getSecondsLeft() < 0) {
            // In external mode the open attempt ends with the time; with a dictionary the last word
            // waits for its verdict, during the game's extra time if it has one.
            if (state.isExternalDictionary()) {
                state.gotoNextAttempt(null, true);
                return;
            }
            if (game.getExtraTimeEndedSeconds() > 0 && extraSecondsLeft < 0) {
                extraSecondsLeft = game.getExtraTimeEndedSeconds();
                handler.postDelayed(this::tickExtraTime, 1000);
            }
        }

        boolean beforeMove = timer == null;
        boolean duringMove = !beforeMove && state.getAttempt() != null;
        boolean timeOver = !beforeMove && timer.getSecondsLeft() < 0;

        setText(R.id.moveTitleTextView, true, UserLogEntryUtil.getNewMoveMessage(state, state.getExplainingPlayer(), state.getGuessingPlayer()));
        setText(R.id.wordsLeftTextView, !state.isExternalDictionary(), getString(R.string.words_left, state.getWordsLeft()));
        setText(R.id.secondsLeftTextView, !beforeMove, extraSecondsLeft >= 0
                ? getString(R.string.extra_seconds_left, extraSecondsLeft)
                : getString(R.string.seconds_left, beforeMove ? 0 : Math.max(0, timer.getSecondsLeft())));
        setText(R.id.wordTextView, duringMove, duringMove ? state.getAttempt().getWord() : "");
        setText(R.id.finishedAttemptCountTextView, !beforeMove, getString(R.string.finished_attempt_count, beforeMove ? 0
                : state.isExternalDictionary() ? state.getExternalDictionaryGuessedAttemptCount() : state.getMoveFinishedAttemptCount()));

        setVisible(R.id.startMoveButton, beforeMove);
        setVisible(R.id.skipMoveButton, beforeMove);
        setVisible(R.id.resultsButton, beforeMove);
        setVisible(R.id.previousMoveMeaningsButton, beforeMove && previousMode && state.getPreviousMoveMeanings() != null);
        setVisible(R.id.guessedButton, duringMove);
        setVisible(R.id.notGuessedButton, duringMove && timeOver);
        setVisible(R.id.rulesViolationButton, duringMove && !timeOver);
        setVisible(R.id.minusWordButton, duringMove && !timeOver && state.isExternalDictionary());
    }

    /**
     * Counts the extra time down; when it runs out and the game says so, the word ends without a
     * verdict.
     */
    private void tickExtraTime() {
        State state = getApp().getState();
        if (extraSecondsLeft <= 0 || state.getAttempt() == null || isDestroyed()) {
            return;
        }
        extraSecondsLeft--;
        if (extraSecondsLeft == 0 && state.getGame().isExtraTimeEndedStopResponse()) {
            state.gotoNextAttempt(unanswered(), true);
        } else {
            if (extraSecondsLeft > 0) {
                handler.postDelayed(this::tickExtraTime, 1000);
            }
            redraw();
        }
    }

    /**
     * The verdict of a word left unanswered: none, so it goes back to the hat, unless the game
     * does not return words, when it leaves the hat as not guessed.
     */
    private Boolean unanswered() {
        return getApp().getState().getGame().isDontReturnWords() ? Boolean.FALSE : null;
    }

    private void setText(int id, boolean visible, String text) {
        ((TextView) findViewById(id)).setText(text);
        setVisible(id, visible);
    }

    private void setVisible(int id, boolean visible) {
        findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
