/*
 * Asks for a single password and passes it, unchecked, to the listener or, with no listener, to
 * the target fragment as "key.password". The builder's own button handlers are used, so no input
 * can keep the dialog open, unlike the create dialog. As there, a string resource id put under
 * "key.error" in the arguments is shown once on the field by onResume, and then removed.
 */
package com.zalrirel.android.app.base.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

public class PasswordVerifyDialogFragment extends BaseDialogFragment {

    public interface PasswordVerifyListener {
        public void onPasswordEntered(String oldPassword);
        public void onCancel();
    }

    private PasswordVerifyListener listener;

    public PasswordVerifyDialogFragment() {
        setCancelable(false);
    }

    private void showError(EditText field, int errorMessage) {
        field.requestFocus();
        field.setError(getActivity().getText(errorMessage));
    }

    /**
     * Returns whatever text is in the field, which may be empty; no length or format check is
     * applied before it is delivered.
     */
    private String getPassword() {
        return getFieldText(R.id.password);
    }

    private String getFieldText(int id) {
        return ((EditText) getDialog().findViewById(id)).getText().toString();
    }

    @Override
    public void onResume() {
        super.onResume();
        // -1 means no error is pending. The key is removed after display so that a later resume
        // does not show the error again.
        int error = getArguments().getInt("key.error", -1);
        if (error != -1) {
            EditText passwordView = getDialog().findViewById(R.id.password);
            showError(passwordView, error);
            getArguments().remove("key.error");
        }
    }

    public void setListener(PasswordVerifyListener l) {
        listener = l;
    }

    @Override
    protected String getDialogName() {
        return "DialogPasswordVerify";
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_password_verify, null);
        builder.setTitle(getArguments().getString("key.title"))
            .setView(dialogView)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    hideKeyboard();
                    if (listener != null) {
                        // The text is read at click time, while the dialog and its view still
                        // exist.
                        listener.onPasswordEntered(getPassword());
                    } else {
                        // With no listener, the entered text goes to getTargetFragment() under "key.password" with
                        // RESULT_OK. If there is no target, the click is dropped.
                        Fragment target = getTargetFragment();
                        if (target != null) {
                            Intent data = new Intent();
                            data.putExtra("key.password", getPassword());
                            target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                        }
                    }
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel sends RESULT_CANCELED with no Intent, so a target must not expect
                    // "key.password" on this path.
                    hideKeyboard();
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
