// Stand-in for the directory chooser dialog: lists folders to walk through, can make a new folder, and reports the chosen path to its activity.
package net.rdrei.android.dirchooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Dialog for choosing a directory. It opens at the initial directory (external storage when that
 * is missing), lists ".." and the sub-directories to walk through, and has three buttons: OK
 * reports the shown directory to the activity's {@link OnFragmentInteractionListener#onSelectDirectory},
 * Cancel calls {@link OnFragmentInteractionListener#onCancelChooser}, and the third, labelled
 * with the new directory name, makes that directory inside the shown one and opens it. The
 * activity dismisses the dialog.
 */
public class DirectoryChooserFragment extends DialogFragment {

    private static final String ARG_NEW_DIRECTORY_NAME = "NEW_DIRECTORY_NAME";
    private static final String ARG_INITIAL_DIRECTORY = "INITIAL_DIRECTORY";
    private static final String STATE_DIRECTORY = "CURRENT_DIRECTORY";
    private static final String PARENT = "..";

    private File mDirectory;
    private final List<String> mEntries = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;

    /**
     * Told the outcome of the chooser; the activity implements it.
     */
    public interface OnFragmentInteractionListener {
        void onSelectDirectory(String path);

        void onCancelChooser();
    }

    public static DirectoryChooserFragment newInstance(String newDirectoryName, String initialDirectory) {
        DirectoryChooserFragment fragment = new DirectoryChooserFragment();
        Bundle args = new Bundle();
        args.putString(ARG_NEW_DIRECTORY_NAME, newDirectoryName);
        args.putString(ARG_INITIAL_DIRECTORY, initialDirectory);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String path = savedInstanceState != null ? savedInstanceState.getString(STATE_DIRECTORY)
                : getArguments().getString(ARG_INITIAL_DIRECTORY);
        mDirectory = path != null && new File(path).isDirectory() ? new File(path) : Environment.getExternalStorageDirectory();
        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, mEntries);
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(mDirectory.getAbsolutePath())
                .setAdapter(mAdapter, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OnFragmentInteractionListener listener = listener();
                        if (listener != null) {
                            listener.onSelectDirectory(mDirectory.getAbsolutePath());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OnFragmentInteractionListener listener = listener();
                        if (listener != null) {
                            listener.onCancelChooser();
                        }
                    }
                })
                .setNeutralButton(getArguments().getString(ARG_NEW_DIRECTORY_NAME), null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        final AlertDialog dialog = (AlertDialog) getDialog();
        ListView list = dialog.getListView();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String entry = mEntries.get(position);
                File next = PARENT.equals(entry) ? mDirectory.getParentFile() : new File(mDirectory, entry);
                if (next != null && next.isDirectory()) {
                    open(next);
                }
            }
        });
        // The new-directory button keeps the dialog open.
        Button create = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File created = new File(mDirectory, getArguments().getString(ARG_NEW_DIRECTORY_NAME));
                if (created.isDirectory() || created.mkdirs()) {
                    open(created);
                }
            }
        });
        open(mDirectory);
    }

    private void open(File directory) {
        mDirectory = directory;
        mEntries.clear();
        if (directory.getParentFile() != null) {
            mEntries.add(PARENT);
        }
        File[] children = directory.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                if (child.isDirectory() && !child.isHidden()) {
                    mEntries.add(child.getName());
                }
            }
        }
        mAdapter.notifyDataSetChanged();
        if (getDialog() != null) {
            getDialog().setTitle(directory.getAbsolutePath());
        }
    }

    private OnFragmentInteractionListener listener() {
        Activity activity = getActivity();
        return activity instanceof OnFragmentInteractionListener ? (OnFragmentInteractionListener) activity : null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mDirectory != null) {
            outState.putString(STATE_DIRECTORY, mDirectory.getAbsolutePath());
        }
    }
}
