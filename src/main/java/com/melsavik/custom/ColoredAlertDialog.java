/*
 * Builder whose dialogs paint their title text and title divider in a chosen color. create stores
 * the built dialog and attaches a show listener that calls brandAlertDialog. That method looks up
 * the platform's own view ids by name and colors whatever it finds. Instances come from the two
 * newInstance factories.
 */
package com.melsavik.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Custom AlertDialog
 *
 */
public class ColoredAlertDialog extends AlertDialog.Builder {

    /**
     * The constructor always overwrites this default.
     */
    private int color = Color.BLACK;
    private AlertDialog alertDialog;

    protected ColoredAlertDialog(Context context, int color) {

        super(context);
        this.color = color;

    }

    @Override
    public AlertDialog create() {
        alertDialog = super.create();

        // Show colors
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                // Coloring waits until the dialog is shown, because the views are looked up in the
                // window's decor view.
                brandAlertDialog(alertDialog, color);
            }
        });
        return alertDialog;
    }

    /**
     * Define the color of the dialog
     * @param alertDialog    Dialog
     * @param color         Color
     */
    public static void brandAlertDialog(AlertDialog alertDialog, int color) {
        // Any failure is caught and printed, so the dialog still shows uncolored. An example is an
        // id that resolves to 0, which leaves findViewById returning null. A failure on the title
        // also skips the divider.
        try {
            Resources resources = alertDialog.getContext().getResources();

            // Color of the title
            int alertTitleId = resources.getIdentifier("alertTitle", "id", "android");
            TextView alertTitle = (TextView) alertDialog.getWindow().getDecorView().findViewById(alertTitleId);
            alertTitle.setTextColor(color);

            // Color of the title divider
            int titleDividerId = resources.getIdentifier("titleDivider", "id", "android");
            View titleDivider = alertDialog.getWindow().getDecorView().findViewById(titleDividerId);
            titleDivider.setBackgroundColor(color);
        } catch (Exception e
                ) {
            e.printStackTrace();
        }
    }

    public static ColoredAlertDialog newInstance(Activity activity, int color) {
        return new ColoredAlertDialog(activity, color);
    }

    public static ColoredAlertDialog newInstance(Fragment fragment, int color) {
        // Uses the fragment's hosting activity as the builder context.
        return new ColoredAlertDialog(fragment.getActivity(), color);
    }
}
