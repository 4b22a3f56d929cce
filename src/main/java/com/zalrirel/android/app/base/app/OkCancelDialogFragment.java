/*
 * Shows a non-cancelable two-button dialog whose title, message and optional button labels come
 * from the fragment's arguments, and reports which button was tapped. Each click handler reads the
 * listener field at click time, so setListener only has to be called before the user taps. The
 * buttons use the builder's own handlers, so the dialog closes after either choice.
 */
package com.zalrirel.android.app.base.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Two-button confirmation dialog. The choice goes to the listener if one is set, otherwise to getTargetFragment()
 * as an activity result.
 */
public class OkCancelDialogFragment extends BaseDialogFragment {

    public interface OkCancelListener {
        public void onPositive();
        public void onNegative();
    }

    private OkCancelListener listener;

    /**
     * With cancel disabled, back presses and outside touches do not close the dialog, so a user
     * can only leave it through one of the two button handlers below.
     */
    public OkCancelDialogFragment() {
        setCancelable(false);
    }

    public void setListener(OkCancelListener l) {
        listener = l;
    }

    @Override
    protected String getDialogName() {
        return "DialogOkCancel";
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Both labels are optional: a missing key gives null, and the button falls back to the
        // shared ok or cancel string. getArguments() is dereferenced directly, so the fragment
        // must be given an arguments Bundle before it is shown.
        String okButton = getArguments().getString("key.positive_button.text");
        String cancelButton = getArguments().getString("key.negative_button.text");
        builder.setTitle(getArguments().getString("key.title"))
            .setMessage(getArguments().getString("key.content"))
            .setPositiveButton(okButton != null ? okButton : getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // ok button is clicked.
                    if (listener != null) {
                        listener.onPositive();
                    } else {
                        // With no listener, the result goes through onActivityResult with request
                        // code getTargetRequestCode() and no data. If getTargetFragment() is null, the click is dropped.
                        Fragment target = getTargetFragment();
                        if (target != null)
                            target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                    }
                }
            })
            .setNegativeButton(cancelButton != null ? cancelButton : getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // cancel button is clicked.
                    if (listener != null) {
                        // Mirrors the positive branch, but with RESULT_CANCELED. When there is no
                        // listener and no target, the tap is dropped here as well.
                        listener.onNegative();
                    } else {
                        Fragment target = getTargetFragment();
                        if (target != null)
                            target.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                    }
                }
            });
        return builder.create();
    }

}
