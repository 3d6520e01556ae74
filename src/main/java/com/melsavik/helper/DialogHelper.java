/*
 * Hides the soft keyboard for whichever view has focus in the given dialog.
 */
package com.melsavik.helper;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class DialogHelper {
    public static void hideDialogKeyboard(Context context, Dialog dialog) {
        // A null dialog or a dialog with no focused view does nothing; the window token comes from
        // the focused view.
        if(dialog != null) {
            InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            View currentView = dialog.getCurrentFocus();
            if (currentView != null) {
                inputManager.hideSoftInputFromWindow(currentView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }
}
