/*
 * Non-cancelable alert dialog with a title, a message and a single OK button. A press goes to the
 * OkListener if one is set, and otherwise to the target fragment as RESULT_OK.
 */
package com.zalrirel.android.app.base.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class OkDialogFragment extends BaseDialogFragment {

    public interface OkListener {

        void onOk();
    }

    private OkListener listener;

    public OkDialogFragment() {
        // Back presses and touches outside the dialog do not dismiss it, so the OK button is the
        // only way to close it.
        setCancelable(false);
    }

    /**
     * Should be set before the button is pressed; while a listener is set, the target fragment is
     * not notified.
     */
    public void setListener(OkListener listener) {
        this.listener = listener;
    }

    @Override
    protected String getDialogName() {
        return "DialogOk";
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Reads key.title and key.content from the arguments, which must be set before show;
        // without an arguments bundle, this throws NullPointerException.
        builder.setTitle(getArguments().getString("key.title"))
                .setMessage(getArguments().getString("key.content"))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A listener takes precedence. Without one, the fragment returned by getTargetFragment()
                        // gets RESULT_OK with no data, and nothing happens if that is null.
                        if (listener != null) {
                            listener.onOk();
                        } else {
                            Fragment target = getTargetFragment();
                            if (target != null) {
                                target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                            }
                        }
                    }
                });
        return builder.create();
    }

}
