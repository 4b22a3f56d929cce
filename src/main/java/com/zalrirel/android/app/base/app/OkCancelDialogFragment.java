package com.zalrirel.android.app.base.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Two-button confirmation dialog. The choice goes to the listener if one is set, otherwise to o()
 * as an activity result.
 */
public class OkCancelDialogFragment extends BaseDialogFragment {

    public interface OkCancelListener {
        public void onPositive();
        public void onNegative();
    }

    private OkCancelListener listener;

    public OkCancelDialogFragment() {
        a(false);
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
        AlertDialog.Builder builder = new AlertDialog.Builder(s());
        // Button labels come from the arguments under these keys. A null label falls back to the
        // stock OK or Cancel string.
        String okButton = m().getString("key.positive_button.text");
        String cancelButton = m().getString("key.negative_button.text");
        builder.setTitle(m().getString("key.title"))
            .setMessage(m().getString("key.content"))
            .setPositiveButton(okButton != null ? okButton : a(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // ok button is clicked.
                    if (listener != null) {
                        listener.onPositive();
                    } else {
                        // With no listener, the result goes through onActivityResult with request
                        // code p() and no data. If o() is null, the click is dropped.
                        Fragment target = o();
                        if (target != null)
                            target.onActivityResult(p(), Activity.RESULT_OK, null);
                    }
                }
            })
            .setNegativeButton(cancelButton != null ? cancelButton : a(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // cancel button is clicked.
                    if (listener != null) {
                        listener.onNegative();
                    } else {
                        Fragment target = o();
                        if (target != null)
                            target.onActivityResult(p(), Activity.RESULT_CANCELED, null);
                    }
                }
            });
        return builder.create();
    }

}
