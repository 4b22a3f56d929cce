/*
 * Base dialog for the app's screens: each subclass supplies getDialogName, and hideKeyboard closes
 * the soft keyboard for whichever view in the dialog window holds focus.
 */
package com.zalrirel.android.app.base.app;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.DialogFragment;

public abstract class BaseDialogFragment extends DialogFragment {

    protected abstract String getDialogName();

    protected void hideKeyboard() {
        // Needs the dialog to exist and the fragment to be attached to an activity.
        View focused = getDialog().getCurrentFocus();
        if (focused != null) {
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }
}
