/*
 * Collects a new password twice, checks that the entries match and that the length lies within the
 * min and max integer resources, and then hands the password to the listener or, failing that, to
 * the target fragment under "key.password". The OK and Cancel handlers are attached after the
 * dialog is shown, replacing the builder's handlers, and neither of them calls dismiss. Closing
 * the dialog is therefore left to whoever receives the result. A caller can put a string resource
 * id under "key.error" in the arguments, and onResume shows it once on the first field.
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

public class PasswordCreateDialogFragment extends BaseDialogFragment {

    public interface PasswordCreateListener {
        public void onPasswordCreated(String password);
        public void onCancel();
    }

    private PasswordCreateListener listener;

    public PasswordCreateDialogFragment() {
        setCancelable(false);
    }

    /**
     * Moves focus to the field so the error popup appears there. errorMessage is a string resource
     * id, not text.
     */
    private void showError(EditText field, int errorMessage) {
        field.requestFocus();
        field.setError(getActivity().getText(errorMessage));
    }

    /**
     * Checks in a fixed order and reports only the first failure: mismatch, then too short, then
     * too long. Both bounds are inclusive, and every error is placed on the first field, never on
     * the confirmation field. For example, if the minimum were 6, "abc" typed twice passes the
     * match check but fails as too short.
     */
    private boolean validate() {
        String newPassword = getNewPassword();
        String confirmPassword = getConfirmPassword();

        EditText newPasswordView = getDialog().findViewById(R.id.new_password);
        if (newPassword.equals(confirmPassword)) {
            if (newPassword.length() >= getActivity().getResources().getInteger(R.integer.password_min_length)) {
                if (newPassword.length() <= getActivity().getResources().getInteger(R.integer.password_max_length)) {
                    return true;
                } else {
                    showError(newPasswordView, R.string.password_too_long);
                }
            } else {
                showError(newPasswordView, R.string.password_too_short);
            }
        } else {
            showError(newPasswordView, R.string.password_mismatch);
        }
        return false;
    }

    private String getNewPassword() {
        return getFieldText(R.id.new_password);
    }

    private String getConfirmPassword() {
        return getFieldText(R.id.new_password_confirm);
    }

    /**
     * Looks the view up in the live dialog, so this only works while getDialog() is non-null, that
     * is, after onCreateDialog. The id must name an EditText, or the cast throws.
     */
    private String getFieldText(int id) {
        return ((EditText) getDialog().findViewById(id)).getText().toString();
    }

    @Override
    public void onResume() {
        super.onResume();
        // -1 marks "no pending error". Removing the key afterwards stops the same error from
        // reappearing on every later resume.
        int error = getArguments().getInt("key.error", -1);
        if (error != -1) {
            EditText newPasswordView = getDialog().findViewById(R.id.new_password);
            showError(newPasswordView, error);
            getArguments().remove("key.error");
        }
    }

    public void setListener(PasswordCreateListener l) {
        listener = l;
    }

    @Override
    protected String getDialogName() {
        return "DialogPasswordCreate";
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent, because the builder attaches the view to the dialog.
        View dialogView = inflater.inflate(R.layout.dialog_password_create, null);

        EditText newPasswordView = dialogView.findViewById(R.id.new_password);
        // The hint's format string receives the min and max lengths as its two arguments, so the
        // hint shows the same limits that validate() enforces.
        String hintText = getString(R.string.password_new_hint,
                getResources().getInteger(R.integer.password_min_length),
                getResources().getInteger(R.integer.password_max_length));
        newPasswordView.setHint(hintText);

        builder.setTitle(getArguments().getString("key.title")).setView(dialogView)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null);
        final AlertDialog dialog = builder.create();

        // Buttons get their own listeners so that a failed validation keeps the dialog open.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton returns the button view only after the dialog is shown, which is why
                // the listener is set inside OnShowListener and not on the builder.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideKeyboard();
                        // When validation fails, validate() has already shown the error and
                        // nothing else happens, so the dialog stays open for another try.
                        if (validate()) {
                            if (listener != null) {
                                listener.onPasswordCreated(getNewPassword());
                            } else {
                                Fragment target = getTargetFragment();
                                if (target != null) {
                                    Intent data = new Intent();
                                    // The password is read from the field again rather than from
                                    // validate(), and it is sent as the Intent extra
                                    // "key.password" with RESULT_OK.
                                    data.putExtra("key.password", getNewPassword());
                                    target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                                }
                            }
                        }
                    }
                });

                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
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
            }
        });

        return dialog;
    }

}
