/*
 * Non-cancelable alert dialog with a title, a message and a single Cancel button. A press goes
 * either to a CancelListener or as RESULT_CANCELED to the target fragment.
 */
package com.zalrirel.android.app.base.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class CancelDialogFragment extends BaseDialogFragment {

    public interface CancelListener {

        void onCancel();
    }

    private CancelListener listener;

    public CancelDialogFragment() {
        // Set in the constructor so that back presses and touches outside the dialog do not
        // dismiss it; only the Cancel button closes it.
        setCancelable(false);
    }

    @Override
    protected String getDialogName() {
        return "DialogCancel";
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The arguments must be set before show, carrying key.title and key.content. Without an
        // arguments bundle this throws NullPointerException, and missing keys give a null title or
        // message.
        builder.setTitle(getArguments().getString("key.title"))
                .setMessage(getArguments().getString("key.content"))
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A listener takes precedence. Without one, the fragment returned by getTargetFragment()
                        // gets RESULT_CANCELED with no data, and nothing happens if that is null.
                        if (listener != null) {
                            listener.onCancel();
                        } else {
                            Fragment target = getTargetFragment();
                            if (target != null) {
                                target.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                            }
                        }
                    }
                });
        return builder.create();
    }

}
