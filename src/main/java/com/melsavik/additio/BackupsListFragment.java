/*
 * Lists zip backups of the app database from the app's external "backups" folder and lets the user
 * create, share or delete them. onResume and each finished create or delete call refresh, which
 * rescans the folder, filters and sorts the names and refills backupItems in place, so the adapter
 * bound in onCreateView shows the change. Creating a backup resolves the folder and the database
 * path on the main thread, zips on an AdditioAsyncTask and refreshes only if the fragment is still
 * attached. Tapping a row opens a two-choice dialog that leads either to a FileProvider share
 * intent or to a confirmed delete.
 */
package com.melsavik.additio;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.melsavik.adapter.BackupListAdapter;
import com.melsavik.adapter.BackupListItems;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.ZipManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The backups of the drawer, for users who do not synchronize: copies of the app's database,
 * zipped into the app's "backups" folder under names like "additiodb2024-05-17 10_30_00.zip".
 * A new backup can be made at any time; each backup can be sent elsewhere (e-mail, a drive) or
 * deleted.
 */
public class BackupsListFragment extends AdditioFragment {

    /**
     * Passed to getExternalFilesDir, so backups live in the app's own external files area and are
     * removed with the app when it is uninstalled.
     */
    private static final String BACKUPS_FOLDER = "backups";
    // Nine characters, the prefix BackupListItems drops to build the title
    private static final String BACKUP_PREFIX = "additiodb";

    /**
     * Lets the anonymous task in makeBackup hand the fragment to CustomAlertDialog, where this
     * would mean the task.
     */
    private final BackupsListFragment self = this;
    private Context context;
    private ListView lvBackups;
    private TypefaceTextView txtNoBackups;
    /**
     * The same list object is given to the adapter, so refresh must clear and refill it rather
     * than replace it; final keeps that link.
     */
    private final ArrayList<BackupListItems> backupItems = new ArrayList<>();
    private BackupListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("BackupsListFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        View rootView = inflater.inflate(R.layout.fragment_list_backups, container, false);

        lvBackups = rootView.findViewById(R.id.lv_backups);
        txtNoBackups = rootView.findViewById(R.id.txt_no_backups);
        adapter = new BackupListAdapter(context, backupItems, R.layout.list_item_backup);
        lvBackups.setAdapter(adapter);
        lvBackups.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's ViewHolder carries the file name; a row with no holder tag is ignored,
                // and the File is rebuilt against the current folder.
                BackupListAdapter.ViewHolder holder = (BackupListAdapter.ViewHolder) view.getTag();
                if (holder != null) {
                    showBackupOptions(new File(getBackupsFolder(), holder.getFilename()));
                }
            }
        });

        TypefaceTextView btnNewBackup = rootView.findViewById(R.id.btn_new_backup);
        btnNewBackup.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                makeBackup();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    private File getBackupsFolder() {
        // getExternalFilesDir creates the folder when it can and returns null when shared storage
        // is unavailable; refresh treats null as no backups and makeBackup as an error.
        return context.getExternalFilesDir(BACKUPS_FOLDER);
    }

    /**
     * Newest backups first; only names BackupListItems can turn into a date are listed.
     */
    private void refresh() {
        List<String> fileNames = new ArrayList<>();
        File folder = getBackupsFolder();
        String[] names = folder != null ? folder.list() : null;
        if (names != null) {
            for (String name : names) {
                // Three checks keep out unrelated files and names that cannot be read as a date:
                // the prefix, the ".zip" ending and the space between the date part and the time
                // part.
                if (name.startsWith(BACKUP_PREFIX) && name.endsWith(".zip") && name.contains(" ")) {
                    fileNames.add(name);
                }
            }
        }
        // Every kept name is the same prefix followed by a zero-padded "yyyy-MM-dd HH_mm_ss"
        // stamp, so string order equals time order and reverse order puts the latest first; a
        // stamp ending "10_30_05" sorts above one ending "10_30_00" from the same day.
        Collections.sort(fileNames, Collections.<String>reverseOrder());

        backupItems.clear();
        backupItems.addAll(BackupListItems.convertFileNamesToBackupListItems(fileNames));
        adapter.notifyDataSetChanged();
        txtNoBackups.setVisibility(backupItems.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Zips the database file into the backups folder on a background thread.
     */
    private void makeBackup() {
        final File folder = getBackupsFolder();
        // Short-circuit order: a null folder fails at once, an existing folder goes on, and a
        // missing one goes on only if mkdirs succeeds.
        if (folder == null || (!folder.exists() && !folder.mkdirs())) {
            new CustomAlertDialog(this, null).showMessageDialog(getString(R.string.backups_error));
            return;
        }
        // Underscores keep colons out of the file name; the list shows them as colons again.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss", Locale.US);
        final File backup = new File(folder, String.format("%s%s.zip", BACKUP_PREFIX, dateFormat.format(new Date())));
        // Resolved here on the main thread and captured as final for doInBackground; only this one
        // database file goes into the zip.
        final String databasePath = context.getDatabasePath(AppCommons.DATABASE_NAME).getAbsolutePath();

        AdditioAsyncTask task = new AdditioAsyncTask() {
            private ProgressDialog progressDialog;
            // Written in doInBackground and read in onPostExecute to choose between the error
            // dialog and a plain refresh.
            private boolean success;

            @Override
            public void onPreExecute() {
                progressDialog = new ProgressDialog(context, R.style.ProgressDialog);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.backups_making));
                progressDialog.show();
            }

            @Override
            public void doInBackground() {
                try {
                    ZipManager.zip(new String[]{databasePath}, backup.getAbsolutePath());
                    success = true;
                } catch (IOException e) {
                    // A half-written zip already has a name that passes refresh's filter, so it is
                    // deleted to keep it out of the list.
                    backup.delete();
                    success = false;
                }
            }

            @Override
            public void onPostExecute() {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The fragment may have been detached while zipping, and getString needs it
                // attached, so the error and the refresh are skipped then; a written file still
                // appears at the next onResume.
                if (isAdded()) {
                    if (!success) {
                        new CustomAlertDialog(self, null).showMessageDialog(getString(R.string.backups_error));
                    }
                    refresh();
                }
            }
        };
        task.execute();
        if (!task.isShutdown()) {
            task.shutdown();
        }
    }

    private void showBackupOptions(final File backup) {
        // Index 0 sends and any other index deletes, so the order of this array must match the
        // check in onClick.
        String[] options = new String[]{getString(R.string.backups_send), getString(R.string.delete)};
        new AlertDialog.Builder(context)
                .setTitle(backup.getName())
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            sendBackup(backup);
                        } else {
                            confirmDelete(backup);
                        }
                    }
                })
                .show();
    }

    /**
     * Offers the backup to any app that takes a file, through the app's FileProvider.
     */
    private void sendBackup(File backup) {
        // The authority must match a FileProvider declared for this package whose paths cover the
        // backups folder, otherwise getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", backup);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/zip");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, backup.getName());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.backups_send)));
        } catch (android.content.ActivityNotFoundException e) {
            new CustomAlertDialog(this, null).showMessageDialog(getString(R.string.noEmailInDevice));
        }
    }

    private void confirmDelete(final File backup) {
        DialogInterface.OnClickListener onConfirm = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // The result of delete is not checked; refresh then shows whatever is really
                    // left in the folder.
                    backup.delete();
                    refresh();
                }
            }
        };
        new CustomAlertDialog(this, onConfirm).showConfirmDialog(getString(R.string.alert),
                getString(R.string.backups_delete_message));
    }
}
