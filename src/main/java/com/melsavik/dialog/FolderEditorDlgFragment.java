/*
 * Asks for a folder name and either creates a new folder or renames an existing one. The two
 * factories choose the mode: one passes position and type for a new folder, the other passes the
 * Folder to rename. onCreate copies whichever arguments are present. The view shows the keyboard
 * when the field gets focus and checks the name on save. It then writes the name through the
 * Folder model and notifies the target fragment with RESULT_OK and no data. Cancel only hides the
 * keyboard and closes.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.model.Folder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class FolderEditorDlgFragment extends CustomDialogFragment {

    private EditText etComment;
    /**
     * Null in create mode; after a successful save it holds the new folder.
     */
    private Folder folder;
    /**
     * Position and type are read only when creating; in rename mode they stay 0.
     */
    private int position;
    private int type;
    private View rootView;
    private Context context;

    public static FolderEditorDlgFragment newInstance(int position, int type) {
        FolderEditorDlgFragment fragment = new FolderEditorDlgFragment();

        Bundle args = new Bundle();

        args.putInt("Position", position);
        args.putInt("Type", type);

        fragment.setArguments(args);
        return fragment;
    }

    public static FolderEditorDlgFragment newInstance(Folder folder) {
        FolderEditorDlgFragment fragment = new FolderEditorDlgFragment();
        Bundle args = new Bundle();
        args.putSerializable("Folder", folder);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, 0);

        if (getArguments() != null && getArguments().containsKey("Folder")) {
            folder = (Folder) getArguments().getSerializable("Folder");
        }

        if (getArguments() != null && getArguments().containsKey("Position")) {
            position = getArguments().getInt("Position");
        }

        if (getArguments() != null && getArguments().containsKey("Type")) {
            type = getArguments().getInt("Type");
        }

        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("FolderEditorDlgFragment");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        context = getActivity().getApplicationContext();

        rootView = inflater.inflate(R.layout.dlgfragment_folder_editor, container, false);
        // Not cancelable, so back and outside taps do not close it; only save and cancel do.
        setCancelable(false);

        etComment = rootView.findViewById(R.id.et_comment);

        etComment.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Rename mode pre-fills the current name.
        if (folder != null) {
            etComment.setText(folder.getName());
        }

        TypefaceTextView saveButton = rootView.findViewById(R.id.txt_save);
        saveButton.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            public void onDebouncedClick(View v) {
                String folderName = etComment.getText().toString();

                // Rejects empty and whitespace-only names, e.g. "   " trims to length 0 and shows
                // the warning. Accepted names are stored untrimmed.
                if (!folderName.isEmpty() && folderName.trim().length() > 0) {
                    if (folder == null) {
                        // createDefaultFolder makes the new folder from type, position and name;
                        // only the rename path calls update here.
                        folder = Folder.createDefaultFolder(context, type, position, folderName);
                    } else {
                        folder.setName(folderName);
                        folder.update();
                    }
                    hideKeyboard();
                    dismiss();
                    // The target is notified after dismiss, and with null data, so the result
                    // carries no folder.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                } else {
                    CustomAlertDialog customAlertDialog = new CustomAlertDialog(getActivity(), null);
                    customAlertDialog.showWarningDialog(context.getString(R.string.alert), context.getString(R.string.folder_warning_empty_name));
                }
            }
        });

        TypefaceTextView cancelButton = rootView.findViewById(R.id.txt_cancel);
        cancelButton.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            public void onDebouncedClick(View v) {
                hideKeyboard();
                dismiss();
            }
        });

        // Runs on every focus change, gained or lost. Posting defers the keyboard request until
        // the current change has been handled, and the activity check skips it once the fragment
        // is detached.
        etComment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasfocus) {
                etComment.post(new Runnable() {
                    @Override
                    public void run() {
                        if(getActivity() != null) {
                            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.showSoftInput(etComment, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                });
            }
        });
        // Requesting focus fires the listener above, so the keyboard opens with the dialog.
        etComment.requestFocus();
        return rootView;
    }

    /**
     * Uses the field's window token. HIDE_IMPLICIT_ONLY hides a keyboard that was shown
     * implicitly, and it was opened above with SHOW_IMPLICIT.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (etComment != null) {
            imm.hideSoftInputFromWindow(etComment.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setFolderEditorDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only phones recompute the dialog size on a configuration change.
        if (!((AppCommons) context.getApplicationContext()).getIsTablet()) {
            setFolderEditorDialogDimensions();
        }
    }
}
