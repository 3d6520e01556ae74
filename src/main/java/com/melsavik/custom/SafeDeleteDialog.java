package com.melsavik.custom;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.melsavik.additio.R;

/**
 * The last confirmation before something is deleted for good: the message, Cancel, and a delete
 * button labelled with the given action text. Only that button runs the delete action. The action
 * is kept in memory, so a dialog recreated after a configuration change just closes.
 */
public class SafeDeleteDialog extends CustomDialogFragment {

    private static final String ARG_MESSAGE = "message";
    private static final String ARG_ACTION_TITLE = "actionTitle";

    private Runnable mDeleteAction;

    public static SafeDeleteDialog newInstance(String message, String actionTitle, Runnable deleteAction) {
        SafeDeleteDialog dialog = new SafeDeleteDialog();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_ACTION_TITLE, actionTitle);
        dialog.setArguments(args);
        dialog.mDeleteAction = deleteAction;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mDeleteAction == null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        String actionTitle = args.getString(ARG_ACTION_TITLE, getString(R.string.delete));

        return new AlertDialog.Builder(getActivity())
                .setTitle(actionTitle)
                .setMessage(args.getString(ARG_MESSAGE))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(actionTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mDeleteAction != null) {
                            mDeleteAction.run();
                        }
                    }
                })
                .create();
    }
}
