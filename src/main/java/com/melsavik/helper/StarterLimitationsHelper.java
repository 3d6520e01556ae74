/*
 * Shows the dialogs raised by starter limitations: a limitation notice chosen by build flavor, and
 * a warning whose highlighted phrase opens the subscription payment dialog. Both paths build their
 * text from string resources and display it through CustomAlertDialog or
 * SubscriptionPaymentDlgFragment.
 */
package com.melsavik.helper;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.dialog.SubscriptionPaymentDlgFragment;

public class StarterLimitationsHelper {

    /**
     * When flavorIsAdditio holds, opens the payment dialog with interface_title; when
     * flavorIsCatalyst holds, shows the limitation message in an alert; for any other flavor
     * nothing is shown and context goes unused.
     */
    public static void showStarterLimitation(FragmentManager fragmentManager, int interface_title, Context context){

        if (FlavorsHelper.flavorIsAdditio()){
            DialogFragment dlgFragment =  SubscriptionPaymentDlgFragment.newInstance(true, 2, interface_title);
            dlgFragment.setShowsDialog(true);
            dlgFragment.show(fragmentManager, "SubscriptionPaymentDlgFragment");
        }
        else if (FlavorsHelper.flavorIsCatalyst()){
            StringBuilder messageBuilder = new StringBuilder();
            messageBuilder.append(context.getResources().getString(R.string.catalyst_limitation));

            CustomAlertDialog customAlertDialog = new CustomAlertDialog(context, null);
            customAlertDialog.showMessageDialog(messageBuilder.toString());
        }

    }

    public static void showStarterWarning(Fragment fragment, Context context){

        StringBuilder messageBuilder = new StringBuilder();
        messageBuilder.append(context.getResources().getString(R.string.limitation_warning));


        String teacherString = context.getResources().getString(R.string.additio_for_teachers);
        // The phrase is located inside the full warning text, and both spans cover the same start
        // to end range, so the red text is exactly the clickable text; if the phrase were absent,
        // indexOf would give -1 and the range would start before 0.
        int start = messageBuilder.indexOf(teacherString);
        int end = start+teacherString.length();

        //Clickable span
        Spannable span = new SpannableString(messageBuilder);
        span.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                DialogFragment dlgFragment =  SubscriptionPaymentDlgFragment.newInstance(true, 1, null);
                dlgFragment.setShowsDialog(true);
                // The fragment manager is read when the span is tapped, not when the warning is
                // built.
                dlgFragment.show(fragment.getFragmentManager(), "SubscriptionPaymentDlgFragment");
            }
        }, start , end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        //color span
        span.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.additio_red)),start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        CustomAlertDialog customAlertDialog = new CustomAlertDialog(fragment, null);
        customAlertDialog.showStarterWarningDialog(context.getResources().getString(R.string.alert),span);

    }

}
