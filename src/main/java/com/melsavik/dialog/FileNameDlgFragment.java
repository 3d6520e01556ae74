/*
 * Shows a dialog where the user types a name for a file and reports the outcome to whoever opened
 * it. The file and the isEditing and isLink flags come in through the arguments bundle built by
 * newInstance and are read back in onCreate. onCreateView fills the text field, wires the cancel
 * and save buttons, and keeps save enabled only while the name is non-blank and the file is a link
 * or within the size limit. Both buttons hide the keyboard, send the file and isEditing back in an
 * Intent through onActivityResult, and then dismiss the dialog.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.model.File;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class FileNameDlgFragment extends CustomDialogFragment {

    private Context context;
    private EditText etFileName;
    private View rootView;
    /**
     * The file being named. Its name fills the text field, save writes the trimmed text into it,
     * and both buttons return this same object.
     */
    private File currentFile;
    private MainActivity mainActivity;
    /**
     * Echoed back unchanged in every result bundle; nothing else here reads it.
     */
    private Boolean isEditing;
    /**
     * When true, the size limit is ignored and the message view is always shown.
     */
    private Boolean isLink;

    /**
     * The public no-argument constructor lets the framework recreate the fragment; the values
     * travel in the arguments bundle instead.
     */
    public FileNameDlgFragment() {
    }

    /**
     * Packs the values under the same keys onCreate reads, so they come back when the framework
     * recreates the fragment.
     */
    public static FileNameDlgFragment newInstance(File currentFileIn, Boolean isEditing, Boolean isLink) {

        FileNameDlgFragment fragmentIn = new FileNameDlgFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("File", currentFileIn);
        bundle.putBoolean("isEditing", isEditing);
        bundle.putBoolean("isLink", isLink);
        fragmentIn.setArguments(bundle);

        return fragmentIn;
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    /**
     * When set, results go to this activity with request code 86 instead of to the target
     * fragment.
     */
    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NORMAL, 0);

        // Each value is read only if its key is present; a missing key leaves that field null.
        if(this.getArguments() != null && this.getArguments().containsKey("File")) {
            this.currentFile = (File) this.getArguments().getSerializable("File");
        }

        if(this.getArguments() != null && this.getArguments().containsKey("isEditing")) {
            this.isEditing = (Boolean) this.getArguments().getBoolean("isEditing");
        }

        if(this.getArguments() != null && this.getArguments().containsKey("isLink")) {
            this.isLink = (Boolean) this.getArguments().getBoolean("isLink");
        }

        if (!Constants.DEVELOPMENT_MODE)
            FirebaseCrashlytics.getInstance().log("FileNameDlgFragment");
    }

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(
                new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Touching outside does not close the dialog, so a stray tap cannot discard the typed
        // name.
        getDialog().setCanceledOnTouchOutside(false);

        this.context = getActivity().getApplicationContext();

        this.rootView = inflater.inflate(R.layout.dlgfragment_file_name, container, false);

        this.etFileName = (EditText) this.rootView.findViewById(R.id.et_file_name);

        // The multi-line flag lets long names wrap inside the field, and the keyboard is asked to
        // capitalise sentences.
        this.etFileName.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        // An empty or missing name leaves the field blank, which the check below turns into a
        // disabled save button.
        if(this.currentFile != null && this.currentFile.getName() != null && !this.currentFile.getName().isEmpty()) {
            this.etFileName.setText(this.currentFile.getName());
        }

        final TypefaceTextView txtCancel = (TypefaceTextView) rootView.findViewById(R.id.txt_cancel);

        txtCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {

            @Override
            public void onDebouncedClick(View v) {
                hideKeyboard();

                // Cancel still returns the file, untouched, so the receiver knows which file the
                // dialog was about.
                Intent returnIntent = new Intent();

                Bundle returnBundle = new Bundle();
                returnBundle.putSerializable("value", currentFile);
                returnBundle.putBoolean("isEditing", isEditing);
                returnIntent.putExtras(returnBundle);

                // Results go to MainActivity when it is set, otherwise to the target fragment with
                // its own request code. With neither, the dialog just closes.
                if (getMainActivity() != null) {
                    getMainActivity().onActivityResult(86, Activity.RESULT_CANCELED, returnIntent);
                } else if (getTargetFragment() != null) {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, returnIntent);
                }

                dismiss();
            }
        });

        // The initial enabled state is set here from the prefilled text because the text watcher
        // is added only after setText and never sees that text. The size rule is applied at the
        // end of this method and overrides this.
        final TypefaceTextView txtSave = (TypefaceTextView) this.rootView.findViewById(R.id.txt_save);
        //Save button is enabled only when a name is present
        setTextViewEnabled(txtSave, !(etFileName.getText().toString().trim().length() <= 0));

        txtSave.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {

            @Override
            public void onDebouncedClick(View v) {
                hideKeyboard();

                // The name from resources is used only if getText returns null; otherwise the
                // trimmed text is used, and the enabled rule keeps it non-empty.
                String fileName = getString(R.string.title_name);
                if(etFileName.getText() != null) {
                    fileName = etFileName.getText().toString().trim();
                }

                // With no file there is nothing to rename, so no result is sent and the dialog
                // just closes.
                if(currentFile != null) {
                    currentFile.setName(fileName);

                    Intent returnIntent = new Intent();

                    Bundle returnBundle = new Bundle();
                    returnBundle.putSerializable("value", currentFile);
                    returnBundle.putBoolean("isEditing", isEditing);
                    returnIntent.putExtras(returnBundle);

                    if (getMainActivity() != null) {
                        getMainActivity().onActivityResult(86, Activity.RESULT_OK, returnIntent);
                    } else if (getTargetFragment() != null) {
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, returnIntent);
                    }
                }

                dismiss();

            }
        });

        this.etFileName.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {
            }

            @Override

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Recomputes the save state on every edit. Save is enabled only for a non-blank
                // name, and only when the file is a link, absent, of unknown size or at most
                // 52428800 bytes. For example, a 60000000-byte non-link file keeps save disabled
                // whatever is typed.
                String fileName = etFileName.getText().toString().trim();

                setTextViewEnabled(txtSave, fileName.length() > 0 && (isLink || currentFile == null
                        || currentFile.getSize() == null || currentFile.getSize() <= 52428800L));
            }
        });

        this.etFileName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Showing the keyboard is posted to the UI thread's queue so it runs after the
                // focus change completes. The activity check covers the fragment having been
                // detached in the meantime.
                etFileName.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(etFileName, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                });

            }
        });

        // Focusing the field fires the listener above, so the keyboard opens as the dialog
        // appears.
        this.etFileName.requestFocus();

        TypefaceTextView txtMessage = (TypefaceTextView) this.rootView.findViewById(R.id.txt_message);

        // For links, the message view is shown with its layout text. Otherwise it appears only
        // with the size alert. This block runs last, so it overrides the enabled state set
        // earlier.
        if (this.isLink) {
            txtMessage.setVisibility(View.VISIBLE);
        } else {
            // 50 MB size limit
            if (currentFile != null && currentFile.getSize() != null && currentFile.getSize() > 52428800L) {
                //Disable save button
                setTextViewEnabled(txtSave, false);

                txtMessage.setText(getString(R.string.share_extension_fileSizeAlert));
                txtMessage.setVisibility(View.VISIBLE);
            }
        }

        return this.rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Dialog dimensions are applied again on every resume.
        this.setFileNameDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        AppCommons appContext = (AppCommons)context.getApplicationContext();

        // On tablets the dimensions are left as they are after a configuration change; on phones
        // they are recomputed.
        if (!appContext.getIsTablet()) {
            this.setFileNameDialogDimensions();
        }
    }

    private void hideKeyboard() {
        // Uses the field's window token, so the keyboard is hidden only when the field is
        // non-null.
        InputMethodManager inputMethodManager = (InputMethodManager) context.getApplicationContext()
                .getSystemService(Activity.INPUT_METHOD_SERVICE);

        if (etFileName != null) {
            inputMethodManager.hideSoftInputFromWindow(etFileName.getWindowToken(), 0);
        }
    }

    /**
     * Enable \ Disable a button and change opacity
     * @param txtButton Button to Enable \ Disable
     * @param enabled True Enable, False disable
     */
    private void setTextViewEnabled(TypefaceTextView txtButton, Boolean enabled) {
        // The button is dimmed to 0.4 opacity when disabled, so the state is visible as well as
        // blocking clicks.
        if (enabled) {
            txtButton.setAlpha(1F);
        } else {
            txtButton.setAlpha(0.4F);
        }
        txtButton.setEnabled(enabled);
    }

}
