/*
 * Shows in a dialog the files attached to one related object, such as a column value, column
 * config, planning section, group or event, and lets the user add, open, share, rename, detach or
 * move them into folders. loadList fetches the relations on a background task and splits the files
 * into folder headers sorted by position, each with its file rows, followed by files that have no
 * folder; these lists feed a FolderListAdapter. The search box builds a filtered adapter from the
 * same lists. Results from child dialogs and capture intents arrive in onActivityResult and are
 * queued until the fragment is started; they then refresh the list or save new files, which
 * saveFile inserts and then attaches. On close, cancel tells the target fragment whether the file
 * count changed.
 */
package com.melsavik.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.melsavik.additio.FilesListFragment;
import com.melsavik.adapter.FileListItem;
import com.melsavik.adapter.FolderListAdapter;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.FolderItem;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.FileManager;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.AttachFilesHelper;
import com.melsavik.helper.FileHelper;
import com.melsavik.helper.PopUpMenuHelper;
import com.melsavik.helper.StarterLimitationsHelper;
import com.melsavik.model.AdditioEntity;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Event;
import com.melsavik.model.File;
import com.melsavik.model.FileDao;
import com.melsavik.model.FileRelation;
import com.melsavik.model.Folder;
import com.melsavik.model.Group;
import com.melsavik.model.PlanningSection;
import com.melsavik.model.StudentGroup;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class FileRelationsListDlgFragment extends CustomDialogFragment {
  private DaoSession mDaoSession;
  /**
   * Object whose attached files are listed; it is cast to AdditioEntity to get the guid that
   * relations are looked up and deleted by.
   */
  private Object relatedObject;
  /**
   * Files attached to relatedObject as of the last successful loadList; the search predicate only
   * keeps items whose id is in this list.
   */
  private List<File> files;
  private TypefaceTextView noItems, noItemsReadOnly;
  /**
   * Path returned by AttachFilesHelper.takePicture, read back when the image capture result
   * arrives.
   */
  private String currentImageCapturePath;
  private int defaultColor;
  /**
   * isStarted gates onActivityResult: while false, result handling is queued in pendingActions
   * instead of run.
   */
  private boolean isReadOnly, isStarted = false;
  private FolderListAdapter.ActionsCallback fileActions;
  private View rootView;
  /**
   * Result handlers received while the fragment was not started, drained in arrival order by
   * onResume.
   */
  private Queue<Runnable> pendingActions = new LinkedList<Runnable>();
  private Context context;
  private LoginAndLicenseManager loginManager;
  /**
   * initialItemsCount is the file count from the first successful load and lastItemsCount the
   * count from the latest; hasChanges compares the two.
   */
  private int initialItemsCount = 0;
  private TypefaceTextView txtSearchCancel;
  private EditText edtSearch;
  private Group mGroup;
  private FolderListAdapter folderListAdapter;
  private RecyclerView folderListView;
  /**
   * Reference to the fragment for use inside anonymous classes, where this means the inner object.
   */
  private FileRelationsListDlgFragment self = this;
  private boolean firstRecount = true;
  private Runnable deselectCells;
  private int lastItemsCount = 0;
  /**
   * Files with no folder from the last load; search rebuilds its loose rows from this list.
   */
  private ArrayList<File> filesWithoutFolder = new ArrayList<>();
  private ArrayList<Folder> folders = new ArrayList<>();
  /**
   * Folder header rows (type -1) sorted by folder position, followed by rows for files without a
   * folder (type 5).
   */
  private ArrayList<FolderItem> listFolderItems = new ArrayList<>();
  /**
   * File rows for each folder, filled in loadList in the order the files were converted.
   */
  private Map<Folder, ArrayList<FolderItem>> files_folded = new HashMap<>();
  /**
   * Single progress dialog reused by loadList and saveFile, so a load started from a save does not
   * open a second one.
   */
  public ProgressDialog sharedProgressDialog = null;


  public static FileRelationsListDlgFragment newInstance(Serializable relatedObject) {
    return newInstance(relatedObject, null);
  }

  /**
   * Both values go into the arguments bundle, so they survive re-creation of the fragment; group
   * may be null.
   */
  public static FileRelationsListDlgFragment newInstance(Serializable relatedObject, Group group) {
    FileRelationsListDlgFragment f = new FileRelationsListDlgFragment();
    // Supply group input as an argument.
    Bundle args = new Bundle();
    args.putSerializable("Group", group);
    args.putSerializable("relatedObject", relatedObject);
    f.setArguments(args);
    return f;
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(DialogFragment.STYLE_NORMAL, 0);

    if (!Constants.DEVELOPMENT_MODE) {
      FirebaseCrashlytics.getInstance().log("FileRelationsListDlgFragment");
    }

    // Values are only taken when present and non-null, so missing arguments leave the fields null.
    if (getArguments() != null && getArguments().containsKey("relatedObject") && getArguments().getSerializable("relatedObject") != null) {
      this.relatedObject = getArguments().getSerializable("relatedObject");
    }

    if (getArguments() != null && getArguments().containsKey("Group") && getArguments().getSerializable("Group") != null) {
      this.mGroup = (Group) getArguments().getSerializable("Group");
    }

    // Uses the group passed in, or one derived from the related object.
    Group group = getGroup();

    // Role 3 is the read-only teacher role
    this.isReadOnly = group != null && group.getRole() != null && group.getRole().intValue() == 3;
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    this.getDialog().setCanceledOnTouchOutside(false);

    // The application context is kept, so the DAO session cast and later service lookups do not
    // hold on to the activity.
    context = getActivity().getApplicationContext();
    mDaoSession = ((AppCommons) context.getApplicationContext()).getDaoSession();
    loginManager = LoginAndLicenseManager.getInstance();
    View rooView = inflater.inflate(R.layout.dlgfragment_file_relation_list, container, false);
    rootView = rooView;

    // A group color of 0, or no group at all, falls back to the red text color.
    defaultColor = getGroupColor() != 0 ? getGroupColor() : getResources().getColor(R.color.textcolor_red);

    // Color top bar
    RelativeLayout layout_action_bar = rooView.findViewById(R.id.layout_title);

    layout_action_bar.setBackgroundColor(defaultColor);

    ImageView iv_add_resource = rooView.findViewById(R.id.iv_add_resource);

    // Debounced so that quick repeated taps open only one popup for adding a resource.
    iv_add_resource.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
      @Override
      public void onDebouncedClick(final View v) {

        PopupMenu popup = new PopupMenu(getActivity(), v);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
          public boolean onMenuItemClick(MenuItem item) {

            // Each case starts a capture, pick or link flow whose result comes back through
            // onActivityResult.
            switch (item.getItemId()) {
              case R.id.action_student_add_capture_image:
                actionAddImageCapture();
                return true;
              case R.id.action_student_add_capture_video:
                actionAddVideoCapture();
                return true;
              case R.id.action_student_add_recording:
                actionAddRecording();
                return true;
              case R.id.action_student_add_from_gallery:
                actionAddFromGallery();
                return true;
              case R.id.action_student_link_file:
                actionLinkFile();
                return true;
              default:
                return true;
            }
          }
        });
        popup.inflate(R.menu.student_file_actions);
        popup.show();
      }
    });

    if (isReadOnly) {
      // Remove the button add files if there are no permissions to modify the group
      iv_add_resource.setVisibility(View.GONE);
    }

    // Button cancel
    TypefaceTextView txt_cancel = (TypefaceTextView) rooView.findViewById(R.id.txt_cancel);
    txt_cancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
      @Override
      public void onDebouncedClick(final View v) {
        cancel();
      }
    });

    noItems = (TypefaceTextView) rooView.findViewById(R.id.txt_no_items);
    noItemsReadOnly = (TypefaceTextView) rooView.findViewById(R.id.txt_no_permissions);
    // Edit text to search files
    edtSearch = (EditText) rooView.findViewById(R.id.edt_search);


    edtSearch.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

      }

      @Override
      public void onTextChanged(final CharSequence text, int i, int i1, int i2) {
        // Any non-empty text builds a fresh filtered adapter; the full lists from loadList are
        // left untouched so clearing the text can restore them.
        if (text.length() > 0) {
          final ArrayList<FileListItem> listFileItems;
          listFileItems = FileListItem.convertFileToFileListItem(filesWithoutFolder, isReadOnly, context);

          // Matches are case-insensitive substrings, e.g. "Lab" matches "lab report". Here files
          // is the field, since the loop variable with the same name is declared later, so folder
          // files not attached to relatedObject are dropped.
          Predicate<FileListItem> predicate = new Predicate<FileListItem>() {
            @Override
            public boolean apply(FileListItem item) {
              File fil = null;
              fil = File.getEntityFromIterableById(files, item.getItemId());
              return fil != null && item.getSearchableText().toLowerCase().contains(text.toString().toLowerCase());
            }
          };

          ArrayList<FolderItem> new_list_folders = new ArrayList<>();
          Map<Folder, ArrayList<FolderItem>> new_files_folded = new HashMap<>();
          for (Folder folder : folders) {

            // Reads all files in the folder, not only attached ones; the predicate then removes
            // those not in the attached list.
            List<File> files = folder.getFileListOrdered();
            if (files.size() > 0) {

              ArrayList<FolderItem> folds = new ArrayList<>();
              HashMap<Long, FilesListFragment.FileRelationDescription> ext = FileHelper.fileRelationsDescription(context, files);
              ArrayList<FileListItem> folderItems = FileListItem.convertFileToFileListItem(files, null, false, ext, context);

              ArrayList<FileListItem> adapterFolderItems = new ArrayList<>(Collections2.filter(folderItems, predicate));
              for (FileListItem it : adapterFolderItems) {
                // 5: file item type
                FolderItem f = new FolderItem(5, it);
                f.setOnClickListener(clickListener(it));
                folds.add(f);
              }
              // Folders with no matching file get no header, so the filtered list only shows
              // folders that have results.
              if (folds.size() > 0) {
                // -1: folder header type
                new_list_folders.add(new FolderItem(-1, folder));
                new_files_folded.put(folder, folds);
              }
            }
          }

          // Loose files come after all folder headers, keeping the same layout as the unfiltered
          // list.
          ArrayList<FileListItem> adapterFileItems = new ArrayList<>(Collections2.filter(listFileItems, predicate));

          for (FileListItem it : adapterFileItems) {
            FolderItem f = new FolderItem(5, it);
            f.setOnClickListener(clickListener(it));
            new_list_folders.add(f);
          }


          folderListAdapter = new FolderListAdapter(new_list_folders, new_files_folded, self);
          folderListAdapter.setActionsCallback(fileActions);
          folderListAdapter.setColor(defaultColor);
          folderListView.setAdapter(folderListAdapter);

        } else {
          // Empty text restores an adapter over the lists built by the last loadList.
          folderListAdapter = new FolderListAdapter(listFolderItems, files_folded, self);
          folderListAdapter.setActionsCallback(fileActions);
          folderListAdapter.setColor(defaultColor);
          folderListView.setAdapter(folderListAdapter);
        }

      }

      @Override
      public void afterTextChanged(Editable editable) {
      }
    });

    edtSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean b) {
        // Losing focus clears the text, which triggers onTextChanged with an empty string and so
        // restores the full list.
        if (!b) {
          InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
          txtSearchCancel.setVisibility(View.GONE);
          edtSearch.setText("");
        } else {
          if (txtSearchCancel.getVisibility() != View.VISIBLE) {
            txtSearchCancel.setVisibility(View.VISIBLE);
          }
        }
      }
    });

    // Assigned after the focus listener is registered; the listener only reads it later, when
    // focus changes.
    txtSearchCancel = (TypefaceTextView) rooView.findViewById(R.id.txt_search_cancel);
    txtSearchCancel.setTextColor(defaultColor);
    txtSearchCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
      @Override
      public void onDebouncedClick(final View v) {
        // Clearing focus runs the focus listener, which hides the keyboard and the cancel button
        // and resets the search.
        edtSearch.clearFocus();
      }
    });
    folderListView = (RecyclerView) rooView.findViewById(R.id.rv_folder_list_items);

    return rooView;
  }

  /**
   * Reports back only when a target fragment was set, then dismisses.
   */
  private void cancel() {


    if (getTargetFragment() != null) {
      Intent intent = new Intent();
      Bundle bundle = new Bundle();
      // Only ColumnValue and ColumnConfig put their id in the result; other related types send an
      // empty bundle.
      if (relatedObject.getClass().equals(ColumnValue.class)) {
        bundle.putLong("RelatedColumnValueId", ((ColumnValue) relatedObject).getId());
      } else if (relatedObject.getClass().equals(ColumnConfig.class)) {
        bundle.putLong("RelatedColumnConfigId", ((ColumnConfig) relatedObject).getId());
      }

      intent.putExtras(bundle);

      // Changes are judged by count only: detaching one file and linking another leaves 3 against
      // 3, so RESULT_CANCELED is sent.
      if (hasChanges()) {
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
      } else {
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, intent);
      }

    }

    // Lets the caller clear its cell selection whenever the dialog closes this way.
    if (deselectCells != null) {
      deselectCells.run();
    }

    this.dismiss();

  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Built here rather than in onCreateView because it is needed together with the adapter and
    // layout manager set up below, just before the first load.
    fileActions = new FolderListAdapter.ActionsCallback() {

      @Override
      public void OnMenuActions(View v, Long id) {
        // Read-only users get no file menu at all.
        if (isReadOnly) return;
        // Reloads the file by id so the menu acts on the stored row; nothing happens if it is
        // gone.
        final File file = mDaoSession.getFileDao().load(id);

        if (file != null) {
          PopupMenu popup = new PopupMenu(getActivity(), v);

          popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

              switch (item.getItemId()) {
                case R.id.action_file_email:
                  sendFileInToEmail(file);
                  return true;
                case R.id.action_file_share:
                  shareFile(file);
                  return true;
                case R.id.action_file_rename:
                  renameFile(file);
                  return true;
                case R.id.action_file_unattach:
                  DialogInterface.OnClickListener alertDialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                      switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                          unlinkFile(file);
                          break;
                        case DialogInterface.BUTTON_NEGATIVE:
                          break;
                      }
                    }
                  };

                  String fileTypeString = "";
                  // Link files are named without an extension; others show name and extension,
                  // e.g. "notes" and "pdf" give "notes.pdf".
                  if (file.getType().intValue() == Constants.FILE_TYPE_LINK) {
                    fileTypeString = file.getName();
                  } else {
                    fileTypeString = String.format("%s.%s", file.getName(), file.getExtension());
                  }

                  String message = String.format(getString(R.string.file_confirmToUnlink), fileTypeString);
                  // Detaching happens only after the positive button is pressed in the
                  // confirmation dialog.
                  CustomAlertDialog alertUnattachFile = new CustomAlertDialog(FileRelationsListDlgFragment.this, alertDialogClickListener);
                  alertUnattachFile.showConfirmDialog(getString(R.string.alert), message);
                  return true;
                case R.id.action_file_edvoice:
                  sendFileToEdvoice(file);
                  return true;
                case R.id.action_select_folder:
                  // Starter users get the limitation dialog instead of the folder selector.
                  if (loginManager.userIsStarter()) {
                    // 6: folders limitation
                    StarterLimitationsHelper.showStarterLimitation(getFragmentManager(), 6, context);
                  } else {
                    selectFolder(file);
                  }
                  return true;
                default:
                  return true;
              }
            }
          });
          popup.inflate(R.menu.file_actions);

          MenuItem deleteMenuItem = popup.getMenu().findItem(R.id.action_file_delete);

          // Delete is never offered here; the dialog only detaches files from the related object.
          deleteMenuItem.setVisible(false);

          // Edvoice action hidden by default
          popup.getMenu().findItem(R.id.action_file_edvoice).setVisible(false);

          // Shown only when a group was passed in, the related object is a ColumnValue or
          // ColumnConfig, and the group has communications enabled.
          if (mGroup != null && (relatedObject.getClass().equals(ColumnValue.class) || relatedObject.getClass().equals(ColumnConfig.class))) {
            popup.getMenu().findItem(R.id.action_file_edvoice).setVisible(mGroup.isCommunicationsEnabled());
          }

          // Starter users see folder selection as a limited action
          MenuItem selectFolderItem = popup.getMenu().findItem(R.id.action_select_folder);
          if (loginManager.userIsStarter()) {
            PopUpMenuHelper.showActionAsLimited(selectFolderItem, context);
            selectFolderItem.setVisible(true);
          }

          popup.show();
        }

      }

      @Override
      public void OnRelationsInfo(View v, Long id) {
      }

    };
    folderListAdapter = new FolderListAdapter(listFolderItems, files_folded, this);
    folderListAdapter.setActionsCallback(fileActions);
    folderListAdapter.setColor(defaultColor);

    // Change animations are turned off so rebuilding rows does not flash.
    SimpleItemAnimator animator = (SimpleItemAnimator) folderListView.getItemAnimator();
    animator.setSupportsChangeAnimations(false);
    LinearLayoutManager llm = new LinearLayoutManager(context) {
      @Override
      public boolean canScrollVertically() {
        return true;
      }
    };

    folderListView.setLayoutManager(llm);
    folderListView.setAdapter(folderListAdapter);
    folderListView.setHasFixedSize(false);

    // First load; it needs folderListView, noItems and the other views set in onCreateView.
    refreshList();

  }

  /**
   * Reloads the file from the DAO when tapped, so it opens with its current stored path and name.
   */
  private Runnable clickListener(final FileListItem item) {
    return new Runnable() {
      @Override
      public void run() {
        File file = mDaoSession.getFileDao().load(item.getItemId());
        FileRelationsListDlgFragment.this.showResourceForFile(file);
      }
    };
  }

  /**
   * Uses the given File instance as is, without reloading.
   */
  private Runnable clickListener(final File file) {
    return new Runnable() {
      @Override
      public void run() {
        FileRelationsListDlgFragment.this.showResourceForFile(file);
      }
    };
  }

  @Override
  public void onStart() {
    super.onStart();
    isStarted = true;
  }

  @Override
  public void onPause() {
    super.onPause();
    isStarted = false;
  }

  @Override
  public void onStop() {
    super.onStop();
    isStarted = false;
  }

  /**
   * Each result is wrapped in a runnable so it can wait until the fragment is started, since it
   * may update views and show dialogs.
   */
  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    Runnable dispatchRunnable = new Runnable() {
      @Override
      public void run() {
        switch (requestCode) {
          // Linked files
          case 85: {
            // Result of actionLinkFile; the list is reloaded only when the link dialog reports
            // success.
            if (resultCode == Activity.RESULT_OK) {
              refreshList();
            }
            return;
          }
          // Image capture
          case 88: {
            // The capture path is turned into a content URI with the app's fileprovider authority,
            // copied into a new file, then the temporary capture file is deleted.
            if (resultCode == Activity.RESULT_OK && currentImageCapturePath != null) {
              Uri uriData = FileProvider.getUriForFile(context,
                  context.getApplicationContext().getPackageName() + ".fileprovider", new java.io.File(currentImageCapturePath));
              if (uriData != null) {
                AttachFilesHelper.createNewFileFromUri(context, FileRelationsListDlgFragment.this, uriData);
                FileManager.deletefile(currentImageCapturePath);
              }
            }
            return;
          }
          // Results carrying the file uri as intent data
          case 89:
          case 93:
          case 124: {
            // The picked or recorded content URI comes as the intent data; no data or no URI means
            // nothing is added.
            if (data != null) {
              Uri fileUri = data.getData();
              if (fileUri != null) {
                AttachFilesHelper.createNewFileFromUri(context, FileRelationsListDlgFragment.this, fileUri);
              }
            }
            return;
          }
          // File name
          case 86: {
            // Result of the name dialog opened by renameFile and by new file flows. On OK the file
            // is saved; on cancel a new, unsaved file has its physical resource removed, while an
            // edited one is left alone.
            if (data != null && data.getExtras().containsKey("value") && data.getExtras().containsKey("isEditing")) {
              File file = (File) data.getExtras().getSerializable("value");
              Boolean isEditing = (Boolean) data.getExtras().getBoolean("isEditing");
              if (resultCode == Activity.RESULT_OK) {
                saveFile(file, isEditing);
              } else if (!isEditing) {
                AttachFilesHelper.removePhysicalResource(file);
              }
            }
            return;
          }
          // File uri passed as a string extra
          case 94: {
            if (resultCode == Activity.RESULT_OK) {
              if (data != null) {
                Uri fileUri = Uri.parse(data.getStringExtra("FileUriString"));
                if (fileUri != null) {
                  AttachFilesHelper.createNewFileFromUri(context, FileRelationsListDlgFragment.this, fileUri);
                }
              }
            }
            return;
          }
          // Folder selection
          case 224: {
            // Result of selectFolder; the chosen folder may be null, which takes the file out of
            // any folder.
            if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null &&
                data.getExtras().containsKey("Folder") &&
                data.getExtras().containsKey("FolderItem")) {
              Folder folder = (Folder) data.getExtras().getSerializable("Folder");
              FolderItem folderItem = (FolderItem) data.getExtras().getSerializable("FolderItem");
              File file = (File) folderItem.object;
              // Both the old and the new folder drop their cached file lists so getFileListOrdered
              // reloads them with the move applied.
              if (file.getId() != null && file.getFolder() != null) {
                file.getFolder().resetFileList();
              }
              file.setFolder(folder);
              if (folder != null) {
                folder.resetFileList();
              }

              mDaoSession.getFileDao().update(file);
              refreshList();
            }
            return;
          }
          // Edvoice send file
          case 135: {
            if (data != null) {
              // Passes the result straight to the target fragment and then closes this dialog.
              getTargetFragment().onActivityResult(requestCode, resultCode, data);
              self.cancel();
            }
            return;
          }
          default: {
            return;
          }
        }
      }
    };

    // Results that arrive before onStart or after onPause wait in the queue; onResume runs them.
    if (!isStarted) {
      pendingActions.add(dispatchRunnable);
    } else {
      dispatchRunnable.run();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    isStarted = true;

    setFileDialogDimensions();

    // Queued handlers are posted to the main looper, so they run after onResume returns, in the
    // order they arrived.
    while (pendingActions.size() > 0) {
      Runnable r = pendingActions.poll();
      new Handler(Looper.getMainLooper()).post(r);
    }

  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    setFileDialogDimensions();
  }

  /**
   * True when the latest load found a different number of files than the first load.
   */
  public boolean hasChanges() {
    return initialItemsCount != lastItemsCount;
  }

  public void refreshList() {
    loadList();
  }

  private void sendFileToEdvoice(File file) {
    StudentGroup studentGroup = null;
    if (relatedObject.getClass().equals(ColumnValue.class)) {
      studentGroup = ((ColumnValue) relatedObject).getStudentGroup();
    }
    FileManager.sendFileInToEdvoice(context, self, self, file, mGroup, studentGroup);
  }

  private void actionLinkFile() {
    // Passes the attached files so the link dialog knows which are already linked; its result
    // comes back with code 85.
    DialogFragment fileListDlgFragment = FileListDlgFragment.newInstance(relatedObject, files);
    fileListDlgFragment.setTargetFragment(this, 85);
    fileListDlgFragment.setShowsDialog(true);
    fileListDlgFragment.setRetainInstance(true);
    fileListDlgFragment.show(getFragmentManager(), "fileRelationsListDlgFragment");
  }

  private void actionAddImageCapture() {
    // The returned path is needed when the capture result arrives, so it is kept in a field.
    currentImageCapturePath = AttachFilesHelper.takePicture(context, this);
  }

  private void actionAddVideoCapture() {
    AttachFilesHelper.recordVideo(context, self);
  }

  private void actionAddRecording() {
    Activity activity = self.getActivity();
    int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);

    // When the permission is not yet granted, only the request is made with code 1 and no
    // recording starts in this call.
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO},
          1);
    } else {
      AttachFilesHelper.recordAudio(self);
    }
  }

  private void actionAddFromGallery() {
    AttachFilesHelper.pickPictureFromGallery(context, self);
  }


  public void renameFile(File file) {

    // Its result returns with code 86 and is handled by saveFile with the editing flag the dialog
    // returns.
    DialogFragment fileNameDlgFragment = FileNameDlgFragment.newInstance(file, true, false);
    fileNameDlgFragment.setTargetFragment(this, 86);
    fileNameDlgFragment.setShowsDialog(true);
    fileNameDlgFragment.setRetainInstance(true);
    fileNameDlgFragment.show(getFragmentManager(), "fileNameDlgFragment");

  }

  private void shareFile(File file) {
    // Link and Google Drive files are shared as URLs; other files are shared only if the physical
    // file exists.
    if (file.getType().intValue() == File.TYPE_LINK || file.getType().intValue() == File.TYPE_GOOGLE_DRIVE) {

      FileManager.shareLink(context, self, file.getName(), file.getUrl());

    } else {

      java.io.File physicalFile = FileManager.getFile(file.getPath());
      if (physicalFile != null && physicalFile.exists()) {
        FileManager.shareFile(context, self, physicalFile, file.getName(), file.getExtension());
      }
    }
  }

  private void sendFileInToEmail(File file) {
    FileManager.sendFileInToEmail(context, self, file);
  }

  /**
   * Deletes the relation only, not the file, then reloads; the lower count makes hasChanges true
   * on close.
   */
  private void unlinkFile(File file) {
    FileRelation fileRelation = FileRelation.getFileRelation(context, file.getId(), ((AdditioEntity) relatedObject).getGuid());
    fileRelation.delete();
    refreshList();
  }

  public void selectFolder(File file) {
    Integer color = null;
    if (mGroup != null) {
      color = mGroup.getRGBColor();
    }
    // Item type 5 is the same file row type used in the list; color is null when no group was
    // passed in.
    FolderSelectorDlgFragment folderSelectorDlgFragment = FolderSelectorDlgFragment.newInstance(file.getFolder(), 5, color);
    FolderItem folderItem = new FolderItem(5, file);
    folderItem.setOnClickListener(clickListener(file));
    folderSelectorDlgFragment.setItem(folderItem);
    folderSelectorDlgFragment.setTargetFragment(this, 224);
    folderSelectorDlgFragment.show(getFragmentManager(), "folderSelectorDlgFragment");
  }

  public void showResourceForFile(File file) {

    // Local files open only when the physical file exists; others open their URL with a view
    // intent in a new task.
    if (file.isLocalFile()) {
      // Stored in this device

      java.io.File physicalFile = FileManager.getFile(file.getPath());
      if (physicalFile != null && physicalFile.exists()) {
        FileManager.showResource(physicalFile, file.getName(), file.getExtension(), context, this);
      }

    } else {

      Intent i = new Intent();
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      i.setAction(Intent.ACTION_VIEW);
      i.setData(Uri.parse(file.getUrl()));
      startActivity(i);

    }

  }

  /**
   * Attaches one newly saved file to relatedObject and reloads the list once attaching finishes.
   */
  public void createFileRelation(File file) {

    List<File> newFilesSelected = new ArrayList<>();

    newFilesSelected.add(file);

    Runnable runnableFile = new Runnable() {
      @Override
      public void run() {
        refreshList();

      }
    };

    AttachFilesHelper.attachFilesToCurrentObject(context.getApplicationContext(), relatedObject, newFilesSelected, self, runnableFile);
  }

  /**
   * Prefers the group passed in; otherwise derives it from the related object, matching its exact
   * class so subclasses are not recognised.
   */
  private Group getGroup() {
    Group group = mGroup;

    if (group == null && relatedObject != null) {

      if (relatedObject.getClass().equals(PlanningSection.class)) {
        group = ((PlanningSection) relatedObject).getPlanning().getGroup();
      } else if (relatedObject.getClass().equals(Group.class)) {
        group = (Group) relatedObject;
      } else if (relatedObject.getClass().equals(ColumnValue.class)) {
        group = ((ColumnValue) relatedObject).getStudentGroup().getGroup();
      } else if (relatedObject.getClass().equals(Event.class)) {
        group = ((Event) relatedObject).getGroup();
      } else if (relatedObject.getClass().equals(ColumnConfig.class)) {
        group = ((ColumnConfig) relatedObject).getTab().getGroup();
      }

    }

    return group;
  }

  public void setDeselectCellsRunnableOnDismiss(Runnable deselectCells) {
    this.deselectCells = deselectCells;
  }


  /**
   * Returns 0 when no group can be found, which onCreateView treats as no color.
   */
  private int getGroupColor() {
    Group group = getGroup();
    if (group != null) {
      return group.getRGBColor();
    }
    return 0;
  }

  private void saveFile(final File file, final Boolean isEditing) {

    // Created on first use and kept in the field so loads and saves share it.
    if (sharedProgressDialog == null) {
      sharedProgressDialog = new ProgressDialog(self.getActivity(), R.style.ProgressDialog);
    }

    AdditioAsyncTask asyncTask = new AdditioAsyncTask() {
      Boolean mSavedWithoutErrors = true;

      @Override
      public void onPreExecute() {
        // The dialog is only set up and shown if it is not already showing, so nested tasks do not
        // show it twice.
        if (sharedProgressDialog != null && !sharedProgressDialog.isShowing()) {
          sharedProgressDialog.setCanceledOnTouchOutside(false);
          sharedProgressDialog.setCancelable(false);
          sharedProgressDialog.setMessage(getString(R.string.loading));
          sharedProgressDialog.show();
        }
      }

      @Override
      public void doInBackground() {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        // context holds the application context, so this cast gives the app's DAO session on the
        // worker thread.
        DaoSession daoSession = ((AppCommons) context).getDaoSession();
        SQLiteDatabase db = daoSession.getDatabase();
        FileDao fileDao = daoSession.getFileDao();

        // Insert or update runs in one transaction; any exception leaves it unmarked so
        // endTransaction rolls it back.
        db.beginTransaction();

        try {

          if (!isEditing) {
            // A new file goes after every stored file: with a highest position of 7 it gets 8.
            Integer position = File.getMaxPosition(fileDao.loadAll()) + 1;
            file.setPosition(position);
            fileDao.insert(file);
          } else {
            fileDao.update(file);
          }
          db.setTransactionSuccessful();
        } catch (Exception e) {
          mSavedWithoutErrors = false;
          if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().recordException(e);
          }

        } finally {
          db.endTransaction();
        }

      }

      @Override
      public void onPostExecute() {
        // On failure the dialog is closed here because no reload follows; an edited file is
        // refreshed from the database to drop its unsaved in-memory changes.
        if (!mSavedWithoutErrors) {

          if (sharedProgressDialog != null && sharedProgressDialog.isShowing()) {
            sharedProgressDialog.dismiss();
          }

          if (isEditing) {
            mDaoSession.getFileDao().refresh(file);
          }

          CustomAlertDialog alert = new CustomAlertDialog(FileRelationsListDlgFragment.this, null);
          alert.showWarningDialog(getString(R.string.alert), getString(R.string.unknown_error));

        } else {
          // On success the reload's own onPostExecute closes the shared progress dialog.
          refreshList();
        }

        // Only a newly inserted file is attached to relatedObject; renames already have their
        // relation.
        if (!isEditing && mSavedWithoutErrors) {
          createFileRelation(file);
        }
      }
    };

    asyncTask.execute();

    if (!asyncTask.isShutdown()) {
      asyncTask.shutdown();
    }
  }

  private void loadList() {

    if (sharedProgressDialog == null) {
      sharedProgressDialog = new ProgressDialog(self.getActivity(), R.style.ProgressDialog);
    }

    // mSavedWithoutErrors here marks whether the files could be loaded; on failure the lists stay
    // cleared and the counts keep their old values.
    AdditioAsyncTask asyncTask = new AdditioAsyncTask() {
      Boolean mSavedWithoutErrors = true;


      @Override
      public void onPreExecute() {
        // The shared lists are cleared on the UI thread before the background step, so the rebuild
        // in onPostExecute starts empty.
        folders.clear();
        listFolderItems.clear();
        filesWithoutFolder.clear();
        files_folded.clear();

        if (sharedProgressDialog != null && !sharedProgressDialog.isShowing()) {
          sharedProgressDialog.setMessage(getString(R.string.loading));
          sharedProgressDialog.setCanceledOnTouchOutside(false);
          sharedProgressDialog.setCancelable(false);

          sharedProgressDialog.show();
        }
      }

      @Override
      public void doInBackground() {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        try {
          Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
          try {
            // Relations are looked up by the related object's guid and turned into the file list
            // that the rest of the class reads.
            List<FileRelation> fileRelations = FileRelation.getFileRelationsForRelatedObjectGuid(context, ((AdditioEntity) relatedObject).getGuid(), "");
            files = FileRelation.getFilesFromFileRelations(fileRelations);
          } catch (Exception e) {
            mSavedWithoutErrors = false;
          }

        } catch (Exception e) {
          mSavedWithoutErrors = false;
        }

      }

      @Override
      public void onPostExecute() {
        if (mSavedWithoutErrors) {


          if (files.size() > 0) {
            noItems.setVisibility(View.GONE);
            noItemsReadOnly.setVisibility(View.GONE);

            final ArrayList<FileListItem> listFileItems;
            ArrayList<FolderItem> folderItems = new ArrayList<>();
            listFileItems = FileListItem.convertFileToFileListItem(files, isReadOnly, context);
            // The first file seen in a folder adds that folder's header and starts its row list;
            // later files in the same folder are appended to it.
            for (FileListItem item : listFileItems) {
              File file = File.getEntityFromIterableById(files, item.getItemId());
              Folder folder = file.getFolder();

              FolderItem i;
              i = new FolderItem(5, item);
              i.setOnClickListener(clickListener(item));
              if (folder != null) {
                FolderItem folderItem = new FolderItem(-1, folder);

                if (!files_folded.containsKey(folder)) {
                  folders.add(folder);
                  listFolderItems.add(folderItem);
                  ArrayList<FolderItem> list_items = new ArrayList<>();
                  list_items.add(i);
                  files_folded.put(folder, list_items);
                } else {
                  files_folded.get(folder).add(i);
                }
              } else {
                folderItems.add(i);
                filesWithoutFolder.add(file);
              }
            }
            // At this point the list holds only folder headers, which are sorted by position
            // ascending: positions 3 and 1 come out as 1, 3.
            Collections.sort(listFolderItems, new Comparator<FolderItem>() {
              @Override
              public int compare(FolderItem itemA, FolderItem itemB) {
                if (itemA.type == -1 && itemB.type == -1) {
                  Folder folderA = (Folder) itemA.object;
                  Folder folderB = (Folder) itemB.object;
                  return folderA.getPosition() > folderB.getPosition() ? 1 : folderA.getPosition().equals(folderB.getPosition()) ? 0 : -1;
                }
                return 0;
              }
            });

            listFolderItems.addAll(folderItems);
            folderListAdapter = new FolderListAdapter(listFolderItems, files_folded, self);
            folderListAdapter.setActionsCallback(fileActions);
            folderListAdapter.setColor(defaultColor);
            folderListView.setAdapter(folderListAdapter);
          } else {
            // With no files, read-only users see the no-permissions text and others see the
            // no-items text.
            noItems.setVisibility(isReadOnly ? View.GONE : View.VISIBLE);
            noItemsReadOnly.setVisibility(isReadOnly ? View.VISIBLE : View.GONE);
            folderListAdapter = new FolderListAdapter(listFolderItems, files_folded, self);
            folderListAdapter.setActionsCallback(fileActions);
            folderListAdapter.setColor(defaultColor);
            folderListView.setAdapter(folderListAdapter);
          }

          // Only the first successful load sets the baseline count; each load updates the latest
          // count for hasChanges.
          if (firstRecount) {
            firstRecount = false;
            initialItemsCount = files.size();
          }
          lastItemsCount = files.size();


        }

        // Closes the progress dialog whether the load succeeded or not.
        if (sharedProgressDialog != null && sharedProgressDialog.isShowing()) {
          sharedProgressDialog.dismiss();
        }
      }
    };

    asyncTask.execute();

    if (!asyncTask.isShutdown()) {
      asyncTask.shutdown();
    }

  }

}
