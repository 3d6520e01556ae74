/*
 * Shows a small list dialog for choosing between internal and external file storage, and saves the
 * choice through the application's DAO session. The factory packs a Settings row and an external
 * path into the arguments, and onCreate unpacks them. onCreateView inflates the list, then
 * onActivityCreated builds the two rows, marks the stored choice and installs the click handler. A
 * click writes the settings and fills an Intent with the resources folder path, plus a flag for
 * the external choice. It then hands the Intent to the target fragment's onActivityResult and
 * dismisses.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melsavik.adapter.FileStorageListAdapter;
import com.melsavik.adapter.FileStorageListItem;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.FileManager;
import com.melsavik.model.Settings;

import java.util.ArrayList;

public class FileStorageDlgFragment extends CustomDialogFragment {

    private ListView lvStorage;

    private Context context;

    private FileStorageListAdapter storageAdapter;

    private ArrayList<FileStorageListItem> storageListItems;

    /**
     * Stored storage choice: a value of "1" selects the internal row, and any other value selects
     * the external row.
     */
    private Settings settings;

    /**
     * Path given to the external row only.
     */
    private String externalPath;

    public static FileStorageDlgFragment newInstance() {

        // Without arguments, settings stays null. No row is then preselected, and a click saves
        // only the cleared external directory row.
        return new FileStorageDlgFragment();
    }

    public static FileStorageDlgFragment newInstance(Settings settings, String externalPath) {

        FileStorageDlgFragment fragment = new FileStorageDlgFragment();
        Bundle args = new Bundle();

        args.putSerializable("Settings", settings);
        args.putString("Path", externalPath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setStyle(STYLE_NORMAL, 0);

        if (getArguments() != null && getArguments().containsKey("Settings")) {
            settings = (Settings) getArguments().getSerializable("Settings");
        }

        if (getArguments() != null && getArguments().containsKey("Path")) {
            externalPath = getArguments().getString("Path");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Application context kept for the adapter, the DAO session and the tablet check in
        // onConfigurationChanged.
        context = getActivity().getApplicationContext();

        View rootView = inflater.inflate(R.layout.dlgfragment_file_storage, container, false);

        lvStorage = (ListView) rootView.findViewById(R.id.lv_storage);
        lvStorage.setDividerHeight(1);

        return rootView;

    }

    @Override
    public void onResume() {

        super.onResume();
        setSmallDialogDimensions();

    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // Only phones recompute the dialog size on a configuration change; tablets keep the size
        // set in onResume.
        if (!((AppCommons) context.getApplicationContext()).getIsTablet()) {
            setSmallDialogDimensions();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // The rows are built once per instance; if this runs again, the existing adapter and its
        // selection are reused.
        if (storageAdapter == null) {

            String[] storageTitles = loadFileStorageTitles();

            storageListItems = new ArrayList<>();
            for (int i = 0; i < storageTitles.length; ++i) {
                FileStorageListItem item = new FileStorageListItem();
                item.setName(storageTitles[i]);
                // Maps the stored value to a title and selects the row with that title, e.g. value
                // "1" selects the internal storage row and leaves the external one unselected.
                if (settings != null) {

                    String selectedValue;
                    if (settings.getValue().equals("1")) {
                        selectedValue = getResources().getString(R.string.settings_internal_storage);
                    } else {
                        selectedValue = getResources().getString(R.string.settings_external_storage);
                    }
                    item.setSelected(selectedValue.equals(storageTitles[i]));
                } else {
                    item.setSelected(false);
                }

                if (item.getName().equals(getString(R.string.settings_external_storage))) {
                    item.setPath(externalPath);
                }

                storageListItems.add(item);
            }

            storageAdapter = new FileStorageListAdapter(context, storageListItems, R.layout.list_item_file_storage);
        }

        lvStorage.setAdapter(storageAdapter);

        lvStorage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The tag holds the ViewHolder the adapter attached to the row, and its value is
                // compared with the row titles below.
                FileStorageListAdapter.ViewHolder viewHolder = (FileStorageListAdapter.ViewHolder) view.getTag();
                viewHolder.getValue();

                String folderDestinationPath = FileManager.getFileDestinationDir(context, Constants.ADDITIO_RESOURCES_FOLDER);

                Intent data = new Intent();

                // The resources folder path is returned in every result, whichever row was tapped.
                data.putExtra("SETTINGS_FILE_DIRECTORY_HAS_CHANGED", folderDestinationPath);

                // Choosing internal sets the value to "1" and clears the stored external
                // directory, writing that row to the database at once.
                if (viewHolder.getValue().equals(getResources().getString(R.string.settings_internal_storage))) {

                    if (settings != null) {
                        settings.setValue("1");
                    }

                    Settings externalFileDirectorySettings = Settings.getFileStorageExternalDirectorySettings(((AppCommons) context.getApplicationContext()).getDaoSession());
                    externalFileDirectorySettings.setValue("");
                    ((AppCommons) context.getApplicationContext()).getDaoSession().getSettingsDao().update(externalFileDirectorySettings);

                } else {
                    // Choosing external changes no stored value here; the result only carries this
                    // flag.
                    data.putExtra("SETTINGS_FILE_EXTERNAL_STORAGE_DIRECTORY_KEY", true);
                }

                // The Settings row is written back only when one was passed in.
                if (settings != null) {
                    ((AppCommons) context.getApplicationContext()).getDaoSession().getSettingsDao().update(settings);
                }

                // The result goes straight to the target fragment under the request code it was
                // registered with, and then the dialog closes.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
                dismiss();

            }
        });


        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Row titles in display order, internal first and external second; selection and path
     * assignment match rows by these same strings.
     */
    private String[] loadFileStorageTitles() {
        return new String[]{getString(R.string.settings_internal_storage), getString(R.string.settings_external_storage)};
    }

}
