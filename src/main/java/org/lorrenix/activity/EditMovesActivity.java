/*
 * Lets the player review finished moves and correct which words of each move were guessed, then
 * commits those corrections when the screen is left. updateView builds one row per move from the
 * state's edit move views, and each row's checkboxes write straight into the Attempt objects that
 * the adapter holds. onBackPressed compares those objects with the state's views row by row. It
 * reports each changed attempt, writes a log entry for each move whose guessed count changed, and
 * asks for player recalculation once. A row's replay button instead erases and restarts that move
 * through the state and then opens the move screen.
 */
package org.lorrenix.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lorrenix.R;
import org.lorrenix.State;
import org.lorrenix.model.Attempt;
import org.lorrenix.util.UserLogEntryUtil;

public class EditMovesActivity extends AppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("EditMovesActivity", "onCreate");

        setContentView(R.layout.activity_edit_moves);

        updateView();

        getApp().setEditMovesActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("EditMovesActivity", "onResume");

        getApp().setEditMovesActivity(this);

        // Rows are rebuilt each time the screen returns. updateView carries over checkbox edits
        // made before leaving, so the fresh state views do not wipe them.
        updateView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar up arrow takes the same commit path as the back key, so edits made in the
        // list are not dropped.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Rows are paired with the state's views by index, and attempts within a row by position.
        // The adapter must therefore hold the same moves in the same order, with the same attempt
        // counts, as getEditMoveViews returns now.
        List<State.MoveView> originalMoveViews = getApp().getState().getEditMoveViews();
        ListView listView = findViewById(R.id.moveList);
        ListAdapter adapter = listView.getAdapter();
        boolean needToRecalculatePlayers = false;
        for (int n = 0, originalMoveViewsSize = adapter.getCount(); n < originalMoveViewsSize; n++) {
            State.MoveView moveView = originalMoveViews.get(n);
            State.MoveView updatedMoveView = (State.MoveView) adapter.getItem(n);
            int originalGuessedCount = 0, updatedGuessedCount = 0;
            for (int m = 0, attemptsSize = moveView.getAttempts().size(); m < attemptsSize; m++) {
                Attempt attempt = moveView.getAttempts().get(m);
                Attempt updatedAttempt = updatedMoveView.getAttempts().get(m);
                // Each differing attempt is sent to the state on its own. Player recalculation
                // waits until every row has been checked, so it runs at most once.
                if (attempt.getGuessed() != updatedAttempt.getGuessed()) {
                    getApp().getState().onEditMovesUpdateAttempt(updatedAttempt);
                    needToRecalculatePlayers = true;
                }
                // A null guessed value counts as not guessed. Example: a move whose attempts go
                // from true, false to false, true reports both attempts and sets the recalculation
                // flag. Both totals stay at 1, so no log entry is written.
                if (attempt.getGuessed() != null && attempt.getGuessed())
                    originalGuessedCount++;
                if (updatedAttempt.getGuessed() != null && updatedAttempt.getGuessed())
                    updatedGuessedCount++;
            }
            // A log entry is written only when the move's guessed total changes. The list is newest
            // first, so the move is numbered from its end: the last row is move 1.
            if (originalGuessedCount != updatedGuessedCount) {
                getApp().getState().insertUserLogEntryMessage(
                        UserLogEntryUtil.getChangedMoveMessage(getApp().getState(), moveView, originalMoveViewsSize - n, originalGuessedCount, updatedGuessedCount));
            }
        }

        if (needToRecalculatePlayers)
            getApp().getState().onEditMovesRecalculatePlayers();

        // Runs last, so the state is already updated before the default back handling leaves the
        // screen.
        super.onBackPressed();
    }

    public void updateView() {
        List<State.MoveView> moveViews = getApp().getState().getEditMoveViews();
        // Checkbox changes not yet sent to the state are carried over to the rebuilt rows by
        // attempt id.
        ListView listView = findViewById(R.id.moveList);
        ListAdapter shownAdapter = listView.getAdapter();
        // Keyed by attempt id. On the first call no adapter is set yet, so the map stays empty and
        // the state's values are shown unchanged.
        Map<Long, Boolean> editedGuessedById = new HashMap<>();
        for (int n = 0; shownAdapter != null && n < shownAdapter.getCount(); n++)
            for (Attempt attempt : ((State.MoveView) shownAdapter.getItem(n)).getAttempts())
                editedGuessedById.put(attempt.getId(), attempt.getGuessed());
        for (State.MoveView moveView : moveViews)
            for (Attempt attempt : moveView.getAttempts())
                if (editedGuessedById.containsKey(attempt.getId()))
                    attempt.setGuessed(editedGuessedById.get(attempt.getId()));
        // The adapter takes an array, but the elements are the same MoveView objects, so checkbox
        // edits land on them.
        State.MoveView[] array = new State.MoveView[moveViews.size()];
        for (int n = 0; n < moveViews.size(); n++)
            array[n] = moveViews.get(n);
        ListAdapter adapter = new MovesAdapter(this, array, getApp().getState());
        listView.setAdapter(adapter);
        // The height is set after the new adapter is installed, so it measures the new rows.
        setListViewHeightBasedOnChildren(listView);
    }

    /**
     * Sizes the ListView to the summed height of all its rows plus dividers, so every row is laid
     * out at once. Each row comes from the adapter with the previous row's view passed back as the
     * convert view, so one view is rebound and remeasured. Example: three rows of 120 px with 2 px
     * dividers give 360 + 2 × 2 = 364 px.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
            return;

        // Built in UNSPECIFIED mode from the list's current width, which lets each row take
        // whatever width it asks for.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            view = listAdapter.getView(i, view, listView);
            // Only the first fetched view gets layout params; later rows reuse that same view, so
            // they keep them.
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // count rows have count − 1 dividers between them.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Binds one MoveView per row; the state reference is used only by the replay action.
     */
    private final class MovesAdapter extends ArrayAdapter<State.MoveView> {
        private final State state;

        private MovesAdapter(Context context, State.MoveView[] moveViews, State state) {
            super(context, R.layout.item_edit_move, moveViews);
            this.state = state;
        }

        @Override
        public View getView(int n, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                v = inflater.inflate(R.layout.item_edit_move, parent, false);
            }
            final State.MoveView moveView = getItem(n);
            // A position with no item returns its view unbound.
            if (moveView == null)
                return v;

            TextView moveDescriptionTextView = v.findViewById(R.id.moveDescriptionTextView);
            moveDescriptionTextView.setText(
                    (moveView.getExplainingPlayer().getName() + " → " +
                    moveView.getGuessingPlayer().getName()));

            final Button moveDescriptionReplayButton = v.findViewById(R.id.moveDescriptionReplayButton);
            moveDescriptionReplayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A replay is refused, with a snackbar, while the game still holds a delayed
                    // explaining and guessing pair from an earlier replay.
                    if (getApp().getState().getGame().hasDelayedExplainingPlayerIndexAndDelayedGuessingPlayerIndexOffset()) {
                        Snackbar.make(moveDescriptionReplayButton, "Завершите предыдущее переигрывание до старта нового", Snackbar.LENGTH_LONG).show();
                    } else {
                        AlertDialog alertDialog = new AlertDialog.Builder(EditMovesActivity.this).create();
                        alertDialog.setTitle("Хотите переиграть ход?");
                        alertDialog.setMessage("Вы уверены, что хотите стереть историю этого отыгрыша хода и полностью переиграть ход?");
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Отмена", (dialogInterface, i) -> dialogInterface.dismiss());
                        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", (dialogInterface, i) -> {
                            // The move screen's previous mode is unset and the move replayed
                            // before this list is rebuilt and the move screen is opened.
                            getApp().getMoveActivity().unsetPreviousMode();
                            state.replayMove(moveView.getMoveId());
                            // Rebuilt without the erased attempts, whose ids the replay may reuse.
                            updateView();
                            startActivity(new Intent(EditMovesActivity.this, MoveActivity.class));
                        });
                        alertDialog.setCanceledOnTouchOutside(true);
                        alertDialog.show();
                    }
                }
            });

            Attempt[] attempts = new Attempt[moveView.getAttempts().size()];
            for (int m = 0; m < moveView.getAttempts().size(); m++) {
                attempts[m] = moveView.getAttempts().get(m);
            }

            LinearLayout attemptsLinearLayout = v.findViewById(R.id.attemptsLinearLayout);
            // A recycled row view still holds the checkboxes of the move it showed before, so they
            // are cleared before this move's are added.
            attemptsLinearLayout.removeAllViews();
            for (final Attempt attempt : attempts) {
                AttemptView attemptView = new AttemptView(getContext());
                CheckBox wordCheckBox = attemptView.findViewById(R.id.wordCheckBox);
                wordCheckBox.setText(attempt.getWord());
                // The checked state is set before the listener is attached, so binding a row does
                // not write back into the attempt.
                wordCheckBox.setChecked(attempt.getGuessed());
                wordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        // Only the Attempt object changes here; the state learns of the change in
                        // onBackPressed.
                        attempt.setGuessed(checked);
                    }
                });
                attemptsLinearLayout.addView(attemptView);
            }

            return v;
        }
    }

    /**
     * One per attempt, holding the attempt layout inflated directly into this frame.
     */
    private static final class AttemptView extends FrameLayout {
        public AttemptView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.item_edit_move_attempt, this);
        }
    }
}
