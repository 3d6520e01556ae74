/*
 * Shows a dialog where the user picks a shared structure, either from a list loaded for the school
 * or by typing its code, and hands the chosen structure back to the target fragment. Concrete
 * subclasses supply the structure type, texts, colours, extra views and import rules through
 * abstract hooks. Both paths go through loadSharedStructureList: a null or empty code refills
 * mItems and mInitialItems for the list, while a code fetches one structure and, if its type
 * matches, opens a confirmation. Confirming puts the structure string in a result Intent and
 * dismisses the dialog.
 */
package com.melsavik.dialog.share;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.adapter.SharedStructureListAdapter;
import com.melsavik.adapter.SharedStructureListItem;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.Helper;
import com.melsavik.helper.StarterLimitationsHelper;
import com.melsavik.synchronization.SharedStructure;
import com.melsavik.synchronization.SharedStructureConnector;
import com.melsavik.synchronization.SynchronizationManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

/**
 * Clase que realiza la importación de la estructura compartida.
 */
public abstract class ImportStructureDlgFragment extends CustomDialogFragment {

    /**
     * Application context, set in onCreateView and used for system services and the list adapter;
     * it is null until the view is first created.
     */
    protected Context mContext;

    @BindView(R.id.txt_title)
    TypefaceTextView txtTitle;

    @BindView(R.id.txt_cancel)
    TypefaceTextView btnCancel;

    @BindView(R.id.btn_import_code)
    Button btnOk;

    @BindView(R.id.tabs_import_structure)
    ViewGroup vTabs;

    @BindView(R.id.tab_school_structures)
    ViewGroup tabSchoolStructures;

    @BindView(R.id.txt_school_structures)
    TypefaceTextView txtSchoolStructures;

    @BindView(R.id.line_school_structures)
    View lineSchoolStructures;

    @BindView(R.id.tab_content_structure_list)
    ViewGroup tabContentStructureList;

    @BindView(R.id.tv_import_structure_info_list)
    TypefaceTextView tvImportStructureInfoList;

    @BindView(R.id.txt_no_share_structure_items)
    TypefaceTextView mTxtNoItems;

    @BindView(R.id.lv_structures)
    ListView lvStructures;

    @BindView(R.id.tab_structure_code)
    ViewGroup tabStructureCode;

    @BindView(R.id.txt_structure_code)
    TypefaceTextView txtStructureCode;

    @BindView(R.id.line_structure_code)
    View lineStructureCode;

    @BindView(R.id.tab_content_import_structure_code)
    ViewGroup tabContentStructureCode;

    @BindView(R.id.et_code)
    EditText etCode;

    @BindView(R.id.tv_import_structure_info_code)
    TypefaceTextView tvImportStructureInfoCode;

    private View rootView;

    private SharedStructureListAdapter structureListAdapter;

    private ViewGroup vContainerExtra;

    private LoginAndLicenseManager loginManager;

    /**
     * Reference to this fragment for use inside anonymous listeners, where this would mean the
     * listener.
     */
    private ImportStructureDlgFragment self = this;

    @BindView(R.id.edt_search)
    EditText edtSearch;
    @BindView(R.id.txt_search_cancel)
    TypefaceTextView txtSearchCancel;


    /**
     * Items the list currently shows; the adapter is built over this list, so it is refilled in
     * place and followed by notifyDataSetChanged.
     */
    private ArrayList<SharedStructureListItem> mItems = new ArrayList<>();
    /**
     * Full copy of the last loaded list; search filters run against it, so typing a narrower query
     * never loses items for a later one.
     */
    private ArrayList<SharedStructureListItem> mInitialItems = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the fragment instance, with its lists and adapter, across configuration changes;
        // onDestroyView depends on this flag.
        setStyle(STYLE_NORMAL, 0);
        // retain this fragment
        setRetainInstance(true);

        // The crash reporting breadcrumb is skipped in development builds.
        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("ImportStructureDlgFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title feature has to be requested before the dialog content is set, which happens
        // after onCreateView returns.
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the dialog do not close it; cancel, the back key or a completed import
        // do.
        this.getDialog().setCanceledOnTouchOutside(false);
        this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // The application context outlives the activity, which matters because this fragment is
        // retained across activity re-creation.
        mContext = getActivity().getApplicationContext();

        // View que se va a expandir
        rootView = inflater.inflate(R.layout.dlgfragment_import_structure, container, false);


        loginManager = LoginAndLicenseManager.getInstance();

        vContainerExtra = (ViewGroup) rootView.findViewById(R.id.container_import_structure_extra);
        // The subclass fills its extra container before ButterKnife binds the base fields, so
        // inside onBindViewByType the annotated fields are not yet bound to this view.
        onBindViewByType(vContainerExtra);

        // Link para enlazar las vistas por anotaciones.
        ButterKnife.bind(self, rootView);

        // Base listeners and tab state are set first, so the subclass setup runs with all base
        // views already configured.
        initializeViews();
        initializeViewsByType();
        // return the view
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The school list is loaded only for users with the collaborate license; a null code
        // selects list mode. Because this runs on every start, returning to the dialog reloads the
        // list.
        if (loginManager != null && loginManager.userHasCollaborateLicense()) {
            loadSharedStructureList(null);
        }
    }

    private void initializeViews() {
        structureListAdapter = new SharedStructureListAdapter(mContext, mItems, R.layout.list_item_shared_structure);

        lvStructures.setAdapter(structureListAdapter);
        lvStructures.setOnItemClickListener(lvStructuresOnItemClickListener);


        tabSchoolStructures.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switching to the list tab: INVISIBLE keeps the underline's space in the layout,
                // while GONE removes the hidden tab content entirely.
                lineStructureCode.setVisibility(View.INVISIBLE);
                tabContentStructureCode.setVisibility(View.GONE);

                lineSchoolStructures.setVisibility(View.VISIBLE);
                tabContentStructureList.setVisibility(View.VISIBLE);

            }
        });

        tabStructureCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lineStructureCode.setVisibility(View.VISIBLE);
                tabContentStructureCode.setVisibility(View.VISIBLE);

                lineSchoolStructures.setVisibility(View.INVISIBLE);
                tabContentStructureList.setVisibility(View.GONE);
            }
        });

        // Without the collaborate license, or without a login manager, the tab bar is hidden and
        // the dialog stays on the code tab, matching onStart, which then loads no list.
        if (loginManager == null || !loginManager.userHasCollaborateLicense()) {
            vTabs.setVisibility(View.GONE);

            lineStructureCode.setVisibility(View.VISIBLE);
            tabContentStructureCode.setVisibility(View.VISIBLE);

            lineSchoolStructures.setVisibility(View.INVISIBLE);
            tabContentStructureList.setVisibility(View.GONE);
        }

        btnCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                self.cancel();
            }
        });

        btnOk.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {

                // Connectivity is checked first; without it only a message is shown and no request
                // starts.
                ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                boolean hasInternetConnection = Helper.verifyInternetConnection(cm);
                if (hasInternetConnection) {
                    // An empty code is reported as not found without calling the server; any
                    // non-empty text, even spaces, is sent as typed.
                    if (!etCode.getText().toString().isEmpty()) {
                        importStructure(etCode.getText().toString());
                    } else {
                        new CustomAlertDialog(self, null).showWarningDialog(getString(R.string.alert), getString(R
                                .string.group_structure_import_error_structureNotFound_message));
                    }
                } else {
                    CustomAlertDialog dlg = new CustomAlertDialog(self, null);
                    dlg.showMessageDialog(getString(R.string.noInternetConnection));
                }
            }
        });

        String noItemsLabel = getNoItemsLabel();
        mTxtNoItems.setText(noItemsLabel);

        edtSearch = (EditText) rootView.findViewById(R.id.edt_search);
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Non-empty text filters the adapter against the full mInitialItems. Clearing the
                // text instead reloads the list from the server with the progress dialog, even for
                // users without the collaborate license.
                if(s.length() > 0 ){
                    structureListAdapter.getFilter(mInitialItems).filter(s);
                } else {
                    loadSharedStructureList(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        edtSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Losing focus hides the keyboard and the cancel label and clears the text; the
                // cleared text reaches onTextChanged with length 0, which reloads the list.
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager)
                            mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    txtSearchCancel.setVisibility(View.GONE);
                    edtSearch.setText("");

                } else if (txtSearchCancel.getVisibility() != View.VISIBLE) {
                    txtSearchCancel.setVisibility(View.VISIBLE);
                }
            }
        });

        txtSearchCancel = (TypefaceTextView) rootView.findViewById(R.id.txt_search_cancel);
        txtSearchCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                // Cancelling the search only drops focus; the focus listener then does the
                // clearing and the reload.
                edtSearch.clearFocus();
            }
        });

        // Iniciamos los colores
        setColorToViewsByType();
    }


    /**
     * Applies one colour to both tab labels, both underlines, the import button, the list dividers
     * and the search cancel label.
     */
    protected void setColorToViews(int color) {

        txtSchoolStructures.setTextColor(color);
        txtStructureCode.setTextColor(color);
        lineSchoolStructures.setBackgroundColor(color);
        lineStructureCode.setBackgroundColor(color);

        btnOk.setBackgroundColor(color);


        this.lvStructures.setDivider(new ColorDrawable(color));
        // Divider height is in pixels, so 1 gives a hairline whatever the screen density.
        this.lvStructures.setDividerHeight(1);

        txtSearchCancel.setTextColor(color);

    }


    /**
     * Called before ButterKnife.bind with the extra container, so it must not use the base class's
     * bound views.
     */
    protected abstract void onBindViewByType(ViewGroup container);

    /**
     * Runs after the base views are bound and their listeners and tab state set.
     */
    protected abstract void initializeViewsByType();

    /**
     * Called at the end of initializeViews, after every base listener is attached.
     */
    protected abstract void setColorToViewsByType();

    protected abstract String getNoItemsLabel();

    /**
     * Selects which structures the school list requests and which type a structure fetched by code
     * must have.
     */
    protected abstract SharedStructure.Type getSharedStructureType();

    /**
     * Warning text shown when canImport rejects the confirmed structure.
     */
    protected abstract String getImportErrorMessage();

    /**
     * Text shown when a code finds no structure of this type or the server answers 404.
     */
    protected abstract String getMessageItemNoFound();

    protected abstract String getImportConfirmationMessage(SharedStructureListItem item);

    /**
     * Checked after the starter limit; false shows getImportErrorMessage instead of importing.
     */
    protected abstract Boolean canImport(SharedStructureListItem structureItem);

    /**
     * Consulted only for starter users; false opens the starter limitation screen instead of
     * importing.
     */
    protected abstract Boolean starterUserCanImport(SharedStructureListItem item);

    /**
     * Lets a subclass add extras to the result bundle; it runs before the structure is put, so a
     * subclass key named SharedStructure would be overwritten.
     */
    protected void onImportByType(Bundle bundle) {
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back is handled on ACTION_DOWN only, so one press dismisses once; returning
                // false still lets the dialog's own key handling run.
                if ((keyCode == android.view.KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    self.cancel();
                }
                return false;

            }
        });

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        setDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The application object must be an AppCommons for this cast. On tablets the size is kept
        // after a configuration change; on other devices the dialog is resized for the new
        // configuration.
        if (!((AppCommons) mContext.getApplicationContext()).getIsTablet()) {
            setDialogDimensions();
        }

    }

    @Override
    public void onDestroyView() {
        // For a retained dialog fragment, the dialog's dismiss message would otherwise fire when
        // the view is destroyed on a configuration change and close the dialog; clearing it keeps
        // the dialog open across the change.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }

        super.onDestroyView();
    }

    private void cancel() {
        this.dismiss();
    }

    private AdapterView.OnItemClickListener lvStructuresOnItemClickListener = new AdapterView.OnItemClickListener() {
        /**
         * Evento onClick de la lista de estructuras
         */
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            SharedStructureListAdapter.ViewHolder holder = (SharedStructureListAdapter.ViewHolder) view.getTag();

            // Get the selected item
            SharedStructureListItem structureResponse = mItems.get(position);
            // The item's stored structure is not used directly: its key goes through the code
            // path, which fetches it again, checks its type and asks for confirmation.
            importStructure(structureResponse.getKey());
        }
    };

    /**
     * Asks for confirmation, then applies the starter limit and canImport before returning the
     * structure. A target fragment must have been set on this dialog before the user confirms.
     */
    private void importStructureFromBodyStructure(final SharedStructureListItem structureResponse) {

        // Confirmación.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The starter check comes first, so a starter user blocked there never
                        // sees the canImport warning.
                        if (loginManager.userIsStarter() && !starterUserCanImport(structureResponse)) {
                            StarterLimitationsHelper.showStarterLimitation(getFragmentManager(), 1, mContext);
                        } else if (!canImport(structureResponse)) {
                            new CustomAlertDialog(self, null).showWarningDialog(getString(R.string.alert), getImportErrorMessage());
                        } else {
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();

                            onImportByType(bundle);

                            // The structure string is put under the key SharedStructure, after any
                            // subclass extras.
                            bundle.putString("SharedStructure", structureResponse.getStructure());
                            intent.putExtras(bundle);

                            // enviando datos al fragment de destino
                            self.getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                            // The result goes to the target's onActivityResult directly, with the
                            // request code given when the target was set; only then are the
                            // confirmation and this dialog closed.
                            dialog.dismiss();
                            self.dismiss();
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        String msg = getImportConfirmationMessage(structureResponse);

        new CustomAlertDialog(self, dialogClickListener).showConfirmDialogWith2Buttons(getString(R.string.alert), msg);

    }

    /**
     * Only the code field's keyboard is hidden, and only while that field is visible, that is on
     * the code tab.
     */
    private void hideKeyboard() {
        if (etCode.getVisibility() == View.VISIBLE) {
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etCode.getWindowToken(), 0);
        }
    }

    /**
     * The Ok button and list clicks both end here; a non-empty code puts loadSharedStructureList
     * in single-structure mode.
     */
    private void importStructure(String structureCode) {
        hideKeyboard();
        loadSharedStructureList(structureCode);
    }

    /**
     * Runs one background request whose mode depends on structureCode: null or empty loads every
     * school structure of getSharedStructureType, anything else fetches that one structure. The
     * fields filled in doInBackground are read in onPostExecute on the UI thread.
     */
    private void loadSharedStructureList(final String structureCode) {

        AdditioAsyncTask task = new AdditioAsyncTask() {

            private ProgressDialog progressDialog;
            private SharedStructure structureResponse;
            private RetrofitError retrofitError;
            private ArrayList<SharedStructureListItem> tempListItems;
            // Stays true unless the request throws.
            Boolean mSavedWithoutErrors = true;

            {
                // The progress dialog is a window, so it is built with the activity rather than
                // mContext.
                progressDialog = new ProgressDialog(self.getActivity(), R.style.ProgressDialog);
                tempListItems = new ArrayList<SharedStructureListItem>();
            }


            @Override
            public void onPreExecute() {
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            public void doInBackground() {

                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                try {
                    SynchronizationManager synchronizationManager = new SynchronizationManager();
                    SharedStructureConnector structureService = synchronizationManager.getSharedStructureConnectorService(mContext);
                    if (structureCode != null && structureCode.length() > 0) {
                        structureResponse = structureService.getStructureWithCode(structureCode);
                        SharedStructure.Type sharedStructureType = getSharedStructureType();
                        // A structure whose type differs from the subclass type is dropped, so
                        // onPostExecute reports it as not found, just like an unknown code.
                        if (structureResponse != null && structureResponse.getType() != sharedStructureType.getValue()) {
                            structureResponse = null;
                        }
                    } else {

                        List<SharedStructure> structureResponseList = structureService.getStructuresFromSchool(getSharedStructureType().getValue());
                        // Ids are positions in the server's order: three structures get ids 0, 1
                        // and 2.
                        int i = 0;
                        for (SharedStructure shared : structureResponseList) {
                            SharedStructureListItem sharedItem = new SharedStructureListItem();
                            sharedItem.setId(i);

                            sharedItem.setTitle(shared.getName());
                            sharedItem.setDescription(shared.getDescription());
                            sharedItem.setKey(shared.getKey());
                            sharedItem.setStructure(shared.getStructure());
                            tempListItems.add(sharedItem);
                            i++;
                        }

                    }
                } catch (RetrofitError e) {
                    // The RetrofitError is kept so onPostExecute can check its HTTP status.
                    mSavedWithoutErrors = false;
                    retrofitError = e;
                } catch (Exception e) {
                    // Any other exception marks failure without detail and ends in the
                    // unknown-error message.
                    mSavedWithoutErrors = false;
                }
            }

            @Override
            public void onPostExecute() {
                // The progress dialog is closed first, whatever the outcome.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (mSavedWithoutErrors) {
                    if (structureCode != null && structureCode.length() > 0) {
                        if (structureResponse != null) {
                            SharedStructureListItem sharedItem = new SharedStructureListItem();
                            // The single fetched item gets id 0 and no description, and goes
                            // straight to the confirmation.
                            sharedItem.setId(0);

                            sharedItem.setTitle(structureResponse.getName());
                            sharedItem.setKey(structureResponse.getKey());
                            sharedItem.setStructure(structureResponse.getStructure());
                            importStructureFromBodyStructure(sharedItem);
                        } else {
                            String msg = getMessageItemNoFound();
                            new CustomAlertDialog(self, null).showWarningDialog(getString(R.string.importStudents_confirmTitle), msg);
                        }
                    } else {

                        // An empty result empties mItems and mInitialItems and shows the
                        // "no items" label.
                        if (tempListItems.size() > 0) {
                            // Both lists are replaced by the new result, so an earlier search
                            // filter is dropped and later searches run against the new full list.
                            mItems.clear();
                            mInitialItems.clear();
                            mItems.addAll(tempListItems);
                            mInitialItems.addAll(tempListItems);
                            structureListAdapter.notifyDataSetChanged();
                            lvStructures.setOnItemClickListener(lvStructuresOnItemClickListener);

                            mTxtNoItems.setVisibility(View.GONE);
                        } else {
                            mItems.clear();
                            mInitialItems.clear();
                            structureListAdapter.notifyDataSetChanged();
                            mTxtNoItems.setVisibility(View.VISIBLE);
                        }
                    }

                } else {


                    // An HTTP 404 produces the same message used for a type mismatch. Any other
                    // failure shows the unknown-error message.
                    if (retrofitError != null && retrofitError.getResponse() != null && retrofitError.getResponse().getStatus() == 404) {
                        String msg = getMessageItemNoFound();
                        new CustomAlertDialog(self, null).showWarningDialog(getString(R.string.importStudents_confirmTitle), msg);
                    } else {
                        new CustomAlertDialog(self, null).showWarningDialog(getString(R.string.alert), getString(R.string.unknown_error));
                    }
                }
            }
        };

        task.execute();
        if (!task.isShutdown())
            task.shutdown();
    }


}
