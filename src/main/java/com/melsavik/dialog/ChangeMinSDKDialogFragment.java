/*
 * Shows a minimal untitled dialog on a transparent background whose only action is a close text
 * that dismisses it.
 */
package com.melsavik.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.melsavik.additio.R;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.Constants;

public class ChangeMinSDKDialogFragment extends DialogFragment {

    private View rootView;
    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.dlgfragment_change_min_sdk, container, false);
        context = getActivity().getApplicationContext();
        // transparent window background
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TypefaceTextView txtClose = rootView.findViewById(R.id.txt_close);
        // The debounced listener ignores further taps within the configured interval, so a quick
        // double tap cannot call dismiss twice.
        txtClose.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                dismiss();
            }
        });

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title is removed on the Dialog the superclass builds, before any content view is
        // attached.
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

}
