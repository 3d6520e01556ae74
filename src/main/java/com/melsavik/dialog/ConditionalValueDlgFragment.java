/*
 * Edits or creates one ConditionalValue in a dialog with three parts: a title field, a folder
 * picker, and a one-page pager that hosts ValueRangeDlgPager for its ranges. The value arrives
 * serialized in the arguments. onCreate decides whether this is create mode, and onCreateView
 * fills the views from the value. Results from child pickers come back through onActivityResult
 * and go either to the range page or to the folder label. Save, cancel and delete compare the
 * edits with the stored value through hasChanges, write through the DaoSession where needed, then
 * send RESULT_OK to the target fragment and dismiss.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melsavik.adapter.PagerAdapter;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.FloatLabeledEditText;
import com.melsavik.custom.NonSwipeableViewPager;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.DialogHelper;
import com.melsavik.helper.StarterLimitationsHelper;
import com.melsavik.model.ConditionalValue;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Folder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.greenrobot.dao.query.Query;

import java.util.ArrayList;
import java.util.List;

/**
 * Every exit path calls getTargetFragment().onActivityResult, so the dialog must be shown with a
 * target fragment set.
 */
public class ConditionalValueDlgFragment extends CustomDialogFragment {

    /**
     * Application context captured in onCreateView; save and delete cast it to AppCommons to reach
     * the DaoSession, so it is only usable after the view exists.
     */
    private Context context;
    private LoginAndLicenseManager loginManager;
    private ConditionalValue mConditionalValue;
    /**
     * Set once in onCreate and not recomputed after save inserts the row; cancel uses it to remove
     * a row that gained an id while the dialog was in create mode.
     */
    private Boolean createMode = false;

    private FloatLabeledEditText editTitle;
    private TypefaceTextView txtFolder;
    /**
     * Folder currently chosen in the dialog. It starts as the stored folder only for values that
     * have an id, is replaced by picker results, and is compared and written against the stored
     * folder.
     */
    private Folder selectedFolder;

    private NonSwipeableViewPager pager = null;
    private PagerAdapter pagerAdapter = null;
    /**
     * Range editor page; its list drives requiredFields, the range validity check, change
     * detection and manageValueRanges.
     */
    private ValueRangeDlgPager mValueRangeDlgPager;

    /**
     * A fresh ConditionalValue has no id, so the dialog opens in create mode.
     */
    public static ConditionalValueDlgFragment newInstance() {
        return newInstance(new ConditionalValue());
    }

    /**
     * The value is stored under the key "ConditionalValue", which onCreate reads back, so the two
     * keys must stay identical.
     */
    public static ConditionalValueDlgFragment newInstance(ConditionalValue pConditionalValue) {
        ConditionalValueDlgFragment fragment = new ConditionalValueDlgFragment();

        Bundle args = new Bundle();
        args.putSerializable("ConditionalValue", pConditionalValue);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, 0);

        if (getArguments() != null && getArguments().containsKey("ConditionalValue")) {
            mConditionalValue = (ConditionalValue) getArguments().getSerializable("ConditionalValue");
            // For a value without an id the folder is left null even if the object carries one, so
            // the picker starts with no selection.
            selectedFolder = mConditionalValue.getId() == null ? null : mConditionalValue.getFolder();
        }

        // Missing arguments also count as create mode.
        if (mConditionalValue == null || mConditionalValue.getId() == null) {
            createMode = true;
        }

        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("ConditionalValueDlgFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features are requested here, before the dialog receives its content view, because
        // requestFeature fails once content has been set.
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getDialog().setCanceledOnTouchOutside(false);
        this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View rootView = inflater.inflate(R.layout.dlgfragment_conditionalvalue, container, false);
        context = this.getActivity().getApplicationContext();
        loginManager = LoginAndLicenseManager.getInstance();

        editTitle = (FloatLabeledEditText) rootView.findViewById(R.id.edit_title);

        TypefaceTextView txtSave = (TypefaceTextView) rootView.findViewById(R.id.txt_save);
        // Debounced so repeated taps within the configured interval cannot trigger save twice.
        txtSave.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            public void onDebouncedClick(View v) {
                DialogHelper.hideDialogKeyboard(context, getDialog());

                //Guardamos los datos
                if (requiredFields()) {
                    save();
                } else {
                    new CustomAlertDialog(ConditionalValueDlgFragment.this, null).showWarningDialog(getString(R.string.alert), getString(R.string.conditionalValueEditor_requiredFields));
                }
            }
        });

        TypefaceTextView txtCancel = (TypefaceTextView) rootView.findViewById(R.id.txt_cancel);
        txtCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            public void onDebouncedClick(View v) {
                DialogHelper.hideDialogKeyboard(context, getDialog());

                cancel();
            }
        });

        TypefaceTextView txtDelete = (TypefaceTextView) rootView.findViewById(R.id.txt_delete);

        // The delete button is wired only for stored values; otherwise it keeps its layout
        // visibility and has no listener.
        if (mConditionalValue.getId() != null) {
            txtDelete.setVisibility(View.VISIBLE);
            txtDelete.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
                public void onDebouncedClick(View v) {
                    DialogHelper.hideDialogKeyboard(context, getDialog());

                    delete();
                }
            });
        }

        // Only on first creation, so text typed before a recreation is not overwritten with the
        // stored name.
        if (savedInstanceState == null) {
            if (mConditionalValue != null) {
                editTitle.setText(mConditionalValue.getName());
            }
        }

        // The page receives the stored ranges only for a value that has an id; a new value starts
        // with an empty list.
        mValueRangeDlgPager = ValueRangeDlgPager.newInstance(mConditionalValue.getId() != null? mConditionalValue.getValueRangeList() : new ArrayList<>(), getResources().getColor(R.color.additio_red), 1, 0);

        // Instanciate a ViewPager and a PagerAdapter.
        pager = (NonSwipeableViewPager) rootView.findViewById(R.id.pager);
        // The child fragment manager makes the range page belong to this dialog; the adapter holds
        // that single page.
        pagerAdapter = new PagerAdapter(getChildFragmentManager());
        pagerAdapter.addFragment(mValueRangeDlgPager);
        pager.setAdapter(pagerAdapter);

        ImageView ivFolderConfig = (ImageView) rootView.findViewById(R.id.iv_folder_config);
        ivFolderConfig.setColorFilter(getResources().getColor(R.color.additio_red), PorterDuff.Mode.MULTIPLY);

        txtFolder = (TypefaceTextView) rootView.findViewById(R.id.txt_folder_config);
        // Shows the stored folder's name for existing values and the none label otherwise.
        if (mConditionalValue.getId() != null && mConditionalValue.getFolder() != null) {
            txtFolder.setText(mConditionalValue.getFolder().getName());
        } else {
            txtFolder.setText(getString(R.string.folders_folder_none));
        }

        LinearLayout llFolder = (LinearLayout) rootView.findViewById(R.id.ll_folder);
        llFolder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Starter users get a limitation notice instead of the folder picker.
                if (loginManager.userIsStarter()) {
                    StarterLimitationsHelper.showStarterLimitation(getFragmentManager(), 6, context);
                } else {
                    // The picker replies to this fragment under request code 224, which the folder
                    // branch of onActivityResult accepts.
                    int folderCategory = 7;
                    int requestCode = 224;

                    FolderSelectorDlgFragment folderSelectorDlg = FolderSelectorDlgFragment.newInstance(selectedFolder, folderCategory, null);
                    folderSelectorDlg.setTargetFragment(ConditionalValueDlgFragment.this, requestCode);
                    folderSelectorDlg.show(getFragmentManager(), "folderSelectorDlgFragment");
                }
            }
        });

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 22) {    //IconSelector
            if (resultCode == Activity.RESULT_OK && data != null
                && data.getExtras() != null && data.getExtras().containsKey("RowIndex")) {
                // A result without RowIndex is ignored. A missing IconName becomes an empty
                // string, which is still written to that row's text.
                int rowIndex = (int) data.getExtras().get("RowIndex");

                String iconName = "";
                if (data.getExtras().containsKey("IconName")) {
                    iconName = (String) data.getExtras().get("IconName");
                }

                mValueRangeDlgPager.updateValueRangeText(iconName, rowIndex);
            }
        } else if (requestCode == 68) { //ValueRangeFrom
            // The "nothing" extra clears the bound whatever numericValue holds. For example,
            // numericValue=5.0 with position=2 sets row 2's lower bound to 5.0; the same extras
            // plus "nothing" set it to null.
            if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("numericValue") && data.getExtras().containsKey("position")) {
                Double fromValue;
                if (data.getExtras().containsKey("nothing")) {
                    fromValue = null;
                } else {
                    fromValue = data.getExtras().getDouble("numericValue");
                }

                Integer rowIndex = (Integer) data.getExtras().get("position");
                mValueRangeDlgPager.updateValueRangeFromValue(fromValue, rowIndex);
            }
        } else if (requestCode == 69) { //ValueRangeTo
            // Same handling as the lower bound, written to the row's upper bound.
            if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("numericValue") && data.getExtras().containsKey("position")) {
                Double toValue;
                if (data.getExtras().containsKey("nothing")) {
                    toValue = null;
                } else {
                    toValue = data.getExtras().getDouble("numericValue");
                }

                Integer rowIndex = (Integer) data.getExtras().get("position");
                mValueRangeDlgPager.updateValueRangeToValue(toValue, rowIndex);
            }
        } else if (requestCode == 70) { //ValueRangeSymbol
            if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("value") && data.getExtras().containsKey("position")) {
                String symbol = "";
                // The symbol falls back to an empty string when "nothing" is present or the value
                // is null.
                if (!data.getExtras().containsKey("nothing") && data.getExtras().getString("value") != null) {
                    symbol = data.getExtras().getString("value");
                }

                Integer rowIndex = (Integer) data.getExtras().get("position");
                mValueRangeDlgPager.updateValueRangeText(symbol, rowIndex);
            }
        }

        //FolderSelector
        if ((requestCode == 22 || requestCode == 224)
                && data != null && data.getExtras() != null && data.getExtras().containsKey("Folder")) {
            // This branch runs independently of the chain above: any result under code 22 or 224
            // whose extras contain Folder replaces the selection, and a null Folder shows the none
            // label.
            selectedFolder = (Folder) data.getExtras().getSerializable("Folder");

            if (selectedFolder != null) {
                txtFolder.setText(selectedFolder.getName());
            } else {
                txtFolder.setText(getString(R.string.folders_folder_none));
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Back is routed to cancel so that unsaved edits trigger the confirmation. Only
        // ACTION_DOWN acts, so the matching key-up does not run cancel a second time, and
        // returning true consumes the key.
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    cancel();
                    return true;
                }
                return false;
            }
        });

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Size is reapplied on every resume.
        setDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On tablets the dimensions are left as they are when the configuration changes.
        if (!(((AppCommons) context.getApplicationContext()).getIsTablet())) {
            setDialogDimensions();
        }
    }

    /**
     * reads and validates the entered data
     **/
    public Boolean requiredFields(){
        // True only when the title is non-empty and at least one range exists; for example, a
        // title of "Grades" with zero ranges yields false.
        return !(editTitle.getText().toString().isEmpty() || mValueRangeDlgPager.getValueRangeList().size() <= 0);
    }

    public Boolean hasChanges() {
        return (hasConditionalValueChanges() || hasValueRangeChanges());
    }

    public Boolean hasConditionalValueChanges() {
        // A null stored name counts as changed once any text is typed. For the folder, a null
        // stored folderId counts as changed only when a folder is selected; otherwise it is
        // changed unless the selection equals the stored folder.
        return (((mConditionalValue.getName() == null ? !editTitle.getTextString().isEmpty() : !(mConditionalValue.getName().equals(editTitle.getTextString()))))
                || ((mConditionalValue.getFolderId() == null) ? (selectedFolder != null) : !(selectedFolder != null && mConditionalValue.getFolder().equals(selectedFolder))));
    }

    public Boolean hasValueRangeChanges() {
        return mValueRangeDlgPager.hasChanges();
    }

    /**
     * With edits pending, a confirmation is shown first; without edits the dialog closes at once.
     * Either way the target receives RESULT_OK with null data.
     */
    public void cancel() {
        if (hasChanges()) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            //Si estamos en modo creacion y ya tiene ID, lo borramos
                            if(createMode && mConditionalValue != null && mConditionalValue.getId() != null){
                                //Borramos el indicador
                                try {
                                    // Failures here are swallowed so the dialog still reports and
                                    // closes.
                                    mConditionalValue.delete();
                                } catch (Exception ignored) { }
                            }

                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
                            dismiss();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // No button clicked
                            break;
                    }
                }
            };

            new CustomAlertDialog(this, dialogClickListener).showConfirmDialog(getString(R.string.alert), getString(R.string.closeWithoutSave_message));
        } else {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
            dismiss();
        }
    }

    /**
     * Saves edited information to the database
     */
    private void save() {
        // With no changes nothing is written, but the target is still notified and the dialog
        // closed.
        if (hasChanges()) {
            // Invalid ranges abort the whole save and keep the dialog open, so no partial write
            // happens.
            if (!mValueRangeDlgPager.isValueRangeListValid()) {
                new CustomAlertDialog(ConditionalValueDlgFragment.this, null).showWarningDialog(getString(R.string.alert), getString(R.string.conditionalValueEditor_invalidRanges));
                return;
            }

            DaoSession daoSession = ((AppCommons) context).getDaoSession();

            // The old and new folders each get resetConditionalValueList before the write, so
            // moving a value between folders affects both.
            if (mConditionalValue.getId() != null && mConditionalValue.getFolder() != null) {
                //Refrescamos la carpeta anterior
                mConditionalValue.getFolder().resetConditionalValueList();
            }
            if (selectedFolder != null) {
                //Lo añadimos a la nueva carpeta
                selectedFolder.resetConditionalValueList();
            }

            // Only a value without an id is inserted; all others go through update.
            if (mConditionalValue.getId() == null) {
                //Se asignan los datos a cada uno de sus respectivos campos
                mConditionalValue.setName(editTitle.getText().toString());
                mConditionalValue.setFolder(selectedFolder);

                Query qb = daoSession.getConditionalValueDao().queryBuilder().build();
                List<ConditionalValue> allConditionalValuesList = new ArrayList<>(qb.list());
                // The new value is placed after all existing ones; with 4 rows stored it gets
                // position 5.
                int newPosition = allConditionalValuesList.size() + 1;
                mConditionalValue.setPosition(newPosition);

                daoSession.getConditionalValueDao().insert(mConditionalValue);
            } else {
                // The row is updated only when the name or folder changed; range edits are handled
                // separately below.
                if (hasConditionalValueChanges()) {
                    mConditionalValue.setName(editTitle.getText().toString());
                    mConditionalValue.setFolder(selectedFolder);
                    daoSession.getConditionalValueDao().update(mConditionalValue);
                }
            }

            // Runs after the insert, so a new value already has its key when its ranges are
            // managed.
            if (hasValueRangeChanges()) {
                mConditionalValue.manageValueRanges(daoSession, mValueRangeDlgPager.getValueRangeList());
            }
        }

        // Success always reports RESULT_OK with null data, unlike delete, which returns the value.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
        dismiss();
    }

    /**
     * Only acts for stored values, and only after the user confirms.
     */
    public void delete() {
        //Eliminamos el indicador condicional si se ha seleccionado uno existente para editar
        if (mConditionalValue.getId() != null) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            //Refrescamos la lista de la carpeta
                            if (mConditionalValue.getFolder() != null) {
                                mConditionalValue.getFolder().resetConditionalValueList();
                            }

                            DaoSession daoSession = ((AppCommons) context).getDaoSession();
                            daoSession.getConditionalValueDao().delete(mConditionalValue);

                            // The deleted entity is passed back under "ConditionalValue" so the
                            // target can tell which value was removed.
                            Intent data = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("ConditionalValue", mConditionalValue);
                            data.putExtras(bundle);

                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                            dismiss();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // No button clicked
                            break;
                    }
                }
            };

            new CustomAlertDialog(this, dialogClickListener).showConfirmDialog(getString(R.string.alert), getString(R.string.conditionalValueEditor_delete_message));
        }
    }
}
