/*
 * Shows a multi-choice dialog that lists the words of the attempts finished in the current move,
 * with each word checked if it was guessed and the guessed count in the title. Ticking or
 * unticking a word updates a shared boolean array and recounts the title. OK writes the array back
 * into the attempts, passes them to the state, then ends the move and starts a new one. setState
 * must be called before the dialog is created, because onCreateDialog reads the state at once.
 */
package org.lorrenix.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.lorrenix.R;
import org.lorrenix.State;
import org.lorrenix.model.Attempt;

public class MoveResultsDialogFragment extends DialogFragment {
  private State state;

  public void setState(State state) {
    this.state = state;
  }

  @Override
  public void show(FragmentManager manager, String tag) {
    // Adds the fragment through an own transaction; an IllegalStateException is only logged
    try {
      FragmentTransaction transaction = manager.beginTransaction();
      transaction.add(this, tag);
      transaction.commit();
    } catch (IllegalStateException e) {
      Log.d("MoveResults", "Exception", e);
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Log.d("MoveResults", "created");
    // The list is read once, and the same Attempt objects are updated when OK is pressed, so index
    // i in names, checked and attempts always refers to one attempt.
    final List<Attempt> attempts = state.getMoveFinishedAttempts();
    final int AC = attempts.size();
    final boolean[] checked = new boolean[AC];
    final String[] names = new String[AC];
    int g = 0;
    for (int i = 0; i < AC; i++) {
      names[i] = attempts.get(i).getWord();
      // Each attempt's guessed flag must be non-null here, because it is unboxed into a primitive
      // boolean.
      checked[i] = attempts.get(i).getGuessed();
      if (checked[i]) {
        g++;
      }
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    // The click listener is built before the dialog exists, so this list lets it reach the dialog
    // later; the dialog is added only after create().
    final List<AlertDialog> alertDialogs = new ArrayList<AlertDialog>();
    builder.setTitle(getText(R.string.review_the_move_message) + ": " + g)
            .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                // Example: with three words and the first one checked, checking the second sets
                // checked to {true, true, false}, and the recount shows ": 2".
                checked[which] = isChecked;
                int guessed = 0;
                for (int i = 0; i < AC; i++) {
                  if (checked[i]) {
                    guessed++;
                  }
                }
                alertDialogs.get(0).setTitle(getText(R.string.review_the_move_message) + ": " + guessed);
              }
            }
            )
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                // Every flag is copied back, so an unticked word is stored as not guessed, not
                // left as it was.
                for (int x = 0; x < AC; x++) {
                  attempts.get(x).setGuessed(checked[x]);
                }
                state.updateAttempts(attempts);
                handleOK();
              }
            }).setCancelable(false);
    AlertDialog dialog = builder.create();
    dialog.setCanceledOnTouchOutside(false);
    alertDialogs.add(dialog);
    return dialog;
  }

  /**
   * endMove runs before newMove, so the finished move is closed before the next one is opened.
   */
  public void handleOK() {
    state.endMove();
    state.newMove();
  }
}
