/*
 * Asks the user to confirm a rules violation. On Yes it plays a sound, vibrates and calls
 * state.handleRulesViolation. show tells the state that the dialog has started. The Cancel button,
 * back press, touch outside and dismissal each tell the state that it has finished. A button press
 * also dismisses the dialog, so the finish call can reach the state more than once for one dialog.
 */
package org.lorrenix.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;

import org.lorrenix.R;
import org.lorrenix.State;

public class RulesViolationConfirmDialogFragment extends DialogFragment {
  private State state;
  private MediaPlayer timeoutAttemptMediaPlayer;
  private Vibrator vibrator;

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
      // This runs only when commit did not throw, so a start is recorded only for a dialog that
      // was actually added.
      state.startRulesViolationConfirmDialogFragment();
    } catch (IllegalStateException e) {
      Log.d("MoveResults", "Exception", e);
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The player and vibrator are set up here, so handleOK depends on onCreateDialog having run
    // first.
    timeoutAttemptMediaPlayer = MediaPlayer.create(getActivity(), R.raw.violation);
    vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.rules_violation)
            .setMessage(R.string.rules_violation_description)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                handleOK();
                state.finishRulesViolationConfirmDialogFragment();
              }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                state.finishRulesViolationConfirmDialogFragment();
              }
            })
            .setCancelable(true);
    AlertDialog dialog = builder.create();
    dialog.setCanceledOnTouchOutside(true);
    return dialog;
  }

  /**
   * This runs after any way of closing, including after the Yes and Cancel handlers, so the state
   * hears of the finish here too.
   */
  @Override
  public void onDismiss(DialogInterface dialog) {
    dialog.dismiss();
    state.finishRulesViolationConfirmDialogFragment();
    super.onDismiss(dialog);
  }

  /**
   * Back press and touch outside lead here, because the dialog is cancelable.
   */
  @Override
  public void onCancel(DialogInterface dialog) {
    dialog.dismiss();
    state.finishRulesViolationConfirmDialogFragment();
    super.onCancel(dialog);
  }

  public void handleOK() {
    timeoutAttemptMediaPlayer.start();
    // The duration is in milliseconds, so this is a buzz of 0.4 seconds.
    vibrator.vibrate(400);
    state.handleRulesViolation();
  }
}
