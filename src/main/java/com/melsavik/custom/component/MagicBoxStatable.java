/*
 * Declares how a component saves, exposes and restores a MagicBoxState and renders it as text.
 */
package com.melsavik.custom.component;

import android.content.Context;

interface MagicBoxStatable {
    MagicBoxState getSavedState();

    void saveCurrentState();

    void restoreSavedState(Context context);

    String convertStateToString();
}
