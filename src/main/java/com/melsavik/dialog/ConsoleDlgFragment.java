/*
 * Shows a console-styled dialog with a single text prompt. Pressing Enter parses the typed
 * command, and a valid one sends serverCode and serverIp to the target fragment before the dialog
 * dismisses. onCreateDialog prepares the window for keyboard input. onCreateView applies a font
 * from assets and wires up the prompt and close button. onResume and onConfigurationChanged size
 * the dialog through setRegisterDialogDimensions.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.Constants;
import com.melsavik.helper.DialogHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ConsoleDlgFragment extends CustomDialogFragment {

    private ConsoleDlgFragment self = this;
    private Context context;
    private View rootView = null;
    private EditText etPrompt;

    public static ConsoleDlgFragment newInstance() {
        return new ConsoleDlgFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, R.style.RegisterDialog);

        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("ConsoleDlgFragment");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The keyboard starts hidden here; onCreateView switches it to visible once the prompt has
        // focus.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE|WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Clearing these flags lets the EditText inside the dialog receive focus and bring up the
        // soft keyboard.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dlgfragment_console, container, false);
        context = this.getActivity().getApplicationContext();

        // The font is loaded from assets each time the view is created and applied to every
        // console label.
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/courierNewPS_boldMT.ttf");

        TypefaceTextView txtPrompt1 = (TypefaceTextView) rootView.findViewById(R.id.tv_console_prompt_1);
        txtPrompt1.setTypeface(font, Typeface.NORMAL);

        TypefaceTextView txtPrompt2 = (TypefaceTextView) rootView.findViewById(R.id.tv_console_prompt_2);
        txtPrompt2.setTypeface(font, Typeface.NORMAL);

        TypefaceTextView txtMenu = (TypefaceTextView) rootView.findViewById(R.id.tv_console_menu);
        txtMenu.setTypeface(font, Typeface.NORMAL);

        TypefaceTextView tvClose = (TypefaceTextView) rootView.findViewById(R.id.tv_close);
        tvClose.setTypeface(font, Typeface.NORMAL);
        // The close button only dismisses, without notifying the target fragment.
        tvClose.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            public void onDebouncedClick(View v) {
                DialogHelper.hideDialogKeyboard(context, getDialog());

                dismiss();
            }
        });

        etPrompt = (EditText) rootView.findViewById(R.id.et_prompt);
        // Suggestions are turned off so the keyboard does not alter the typed command.
        etPrompt.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        etPrompt.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press
                    String prompt = etPrompt.getText().toString();
                    if (!prompt.isEmpty()) {
                        // The command has the form code@2569, optionally followed by @value. For
                        // example, "3@2569" gives serverCode 3 with an empty serverIp, and
                        // "8@2569@host" gives serverCode 8 with serverIp "host".
                        String[] promptSplit = prompt.split("@");
                        if (promptSplit.length > 1 && !promptSplit[0].isEmpty() && promptSplit[1].equals("2569")) {

                            int serverCode;
                            try {
                                // A non-numeric code clears the prompt and leaves the key to
                                // normal handling.
                                serverCode = Integer.parseInt(promptSplit[0]);
                            } catch (NumberFormatException e) {
                                etPrompt.setText("");
                                return false;
                            }

                            String serverIp = "";
                            // The third segment is read only for code 8; every other code sends an
                            // empty serverIp.
                            if (serverCode == 8 && promptSplit.length > 2 && !promptSplit[2].isEmpty()) {
                                serverIp = promptSplit[2];
                            }


                            // Codes outside 0 to 11, such as 12, leave the text in place and fall
                            // through to return false.
                            if (serverCode >= 0 && serverCode <= 11) {
                                Intent data = new Intent();
                                Bundle bundle = new Bundle();
                                bundle.putInt("serverCode", serverCode);
                                bundle.putString("serverIp", serverIp);
                                data.putExtras(bundle);

                                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                                DialogHelper.hideDialogKeyboard(context, getDialog());
                                dismiss();
                                return true;
                            }


                        } else {
                            // Input with the wrong shape is cleared so the user can type again.
                            etPrompt.setText("");
                        }
                    }
                }
                // Returning false lets other keys, and Enter presses that did not dispatch, reach
                // the default handling.
                return false;
            }
        });

        etPrompt.requestFocus();

        // Now that the prompt has focus, the keyboard is requested visible.
        this.getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE|WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        setRegisterDialogDimensions();

        if (rootView != null) {
            // Focus is moved back onto the root view on every resume.
            rootView.requestFocus();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Unlike the phone-only resize in the other dialog, this one resizes on every
        // configuration change.
        setRegisterDialogDimensions();
    }
}
