/*
 * Shows short toasts, a one-button dialog, or hides the soft keyboard for the one activity it is
 * given. Success and error toasts share one private method that tints the toast background with a
 * colour resource, while a plain message passes 0 for no tint.
 */
package app.anonimo.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import app.anonimo.R;

/**
 * Messages, dialogs and the keyboard of a screen.
 */
public class CustomViewFunctions {
    private Activity activity;

    public CustomViewFunctions(Activity activity) {
        this.activity = activity;
    }

    public void showMessage(String text) {
        // 0 stands for no colour resource, so the toast keeps its default look.
        showMessage(text, 0);
    }

    public void showSuccessMessage(String text) {
        showMessage(text, R.color.like);
    }

    public void showErrorMessage(String text) {
        showMessage(text, R.color.errorColor);
    }

    /**
     * A short message; success and error messages get their own background colour.
     */
    private void showMessage(String text, int colorId) {
        Toast toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
        // getView can return null on newer platform versions for text toasts. The toast is then
        // shown without colour instead of throwing.
        if (colorId != 0 && toast.getView() != null) {
            toast.getView().setBackgroundColor(activity.getResources().getColor(colorId));
        }
        toast.show();
    }

    public void showOKDialog(String text) {
        // A null listener means the OK button only dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setMessage(text)
                .setPositiveButton(activity.getString(R.string.ok), null)
                .show();
    }

    public void hideKeyboard() {
        // Without a focused view there is no window token to pass, so nothing is hidden.
        View view = activity.getCurrentFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null && inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
