/*
 * Shows the app's stored files as a list, with folders and their files first and then the files
 * that belong to no folder; users flagged as starters get a flat list with no folders. loadList
 * queries the DAO on a background task and then rebuilds the shared row list and folder-to-rows
 * map on the UI thread; refresh clears the DAO session first so the rows are read fresh. Search,
 * the edit toggle and the sort dialog all build new adapters from those same fields. Results from
 * dialogs and capture activities come through onActivityResult, are queued while the fragment is
 * not started, and are replayed in onResume.
 */
package com.melsavik.additio;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.adapter.FileListItem;
import com.melsavik.adapter.FolderListAdapter;
import com.melsavik.controllers.FloatingAddButtonController;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.FloatingHelpLayout;
import com.melsavik.custom.FolderItem;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.dialog.FileNameDlgFragment;
import com.melsavik.dialog.FileRelationsInfoListDlgFragment;
import com.melsavik.dialog.FolderEditorDlgFragment;
import com.melsavik.dialog.FolderSelectorDlgFragment;
import com.melsavik.dialog.SortFolderItemsDlgFragment;
import com.melsavik.dialog.SortFoldersDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.FileManager;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.domain.PermissionRequestCode;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.AttachFilesHelper;
import com.melsavik.helper.FileHelper;
import com.melsavik.helper.Helper;
import com.melsavik.helper.PopUpMenuHelper;
import com.melsavik.helper.StarterLimitationsHelper;
import com.melsavik.model.DaoSession;
import com.melsavik.model.File;
import com.melsavik.model.FileDao;
import com.melsavik.model.Folder;
import com.melsavik.model.Group;
import com.melsavik.model.Note;
import com.melsavik.model.Settings;
import com.melsavik.model.StudentGroup;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.greenrobot.dao.query.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class FilesListFragment extends AdditioFragment {

	// region Fields


	@BindView(R.id.fragment_container)
	RelativeLayout fragmentContainer;

	/**
	 * Its vertical scrolling is turned off in onActivityCreated. Reloads, searches and the edit
	 * toggle each install a new adapter here rather than updating the old one.
	 */
	@BindView(R.id.rv_folder_list_items)
	RecyclerView rvListView;

	@BindView(R.id.ll_container)
	LinearLayout llContainer;

	@BindView(R.id.layout_main)
	RelativeLayout layoutMain;

	/**
	 * Made visible only when a successful load finds no root files and no folders.
	 */
	@BindView(R.id.layout_empty)
	RelativeLayout layoutEmpty;

	@BindView(R.id.layout_search)
	LinearLayout llSearch;

	@BindView(R.id.txt_title)
	TypefaceTextView txtTitle;

	@BindView(R.id.edt_search)
	EditText etSearch;

	@BindView(R.id.txt_search_cancel)
	TypefaceTextView txtSearchCancel;

	/**
	 * Set up by addFloatingAddButton so that a tap opens the add popup from addClickListener.
	 */
	@BindView(R.id.floating_add_button)
	FloatingAddButtonController fabController;

	// Floating Help
	private FloatingHelpLayout floatingHelp;

	/**
	 * This is the application context, not the activity. Popup menus, the progress dialog and the
	 * permission request take the activity instead.
	 */
	private Context context;

	private View rootView;

	/**
	 * The session is cleared by refresh, and fileDao is then fetched from it again.
	 */
	private DaoSession daoSession;
	private FileDao fileDao;

	/**
	 * Holds the root-level rows: every role-0 file for starters, otherwise only the role-0 files
	 * with no folder. It stays null until the first load succeeds, and search and the sort action
	 * read it.
	 */
	private List<File> files;

	private LoginAndLicenseManager loginManager;

	/**
	 * Set in onStart and onResume and cleared in onPause and onStop. It decides whether an
	 * activity result runs at once or waits in pendingActions.
	 */
	private boolean isStarted = false;
	/**
	 * FIFO queue of result handlers that arrived while the fragment was paused or stopped;
	 * onResume drains it.
	 */
	private final Queue<Runnable> pendingActions = new LinkedList<>();

	/**
	 * Lets anonymous inner classes pass the fragment itself to adapters, dialogs and helpers.
	 */
	private final FilesListFragment self = this;

	/**
	 * Replaced on each non-starter load. For starters the load never assigns it, so it keeps
	 * whatever value it already had, which starts as empty.
	 */
	private ArrayList<Folder> folders = new ArrayList<>();

	/**
	 * Flat rows built by loadList: one header per folder, in query order, followed by one row per
	 * root file. The edit toggle and an empty search both reuse it.
	 */
	private final ArrayList<FolderItem> listFolderItems = new ArrayList<>();
	/**
	 * Maps each folder to its file rows. An open folder with files gets filled rows, a closed
	 * folder with files gets an empty list, and a folder with no files gets no entry.
	 */
	private final Map<Folder, ArrayList<FolderItem>> mapFilesFolded = new HashMap<>();

	/**
	 * Replaced rather than updated. Every new instance must be given fileActions and the current
	 * editMode.
	 */
	private FolderListAdapter folderListAdapter;
	/**
	 * Built in onActivityCreated. Each adapter created afterwards is given it so its row menu and
	 * relations buttons call back into this fragment.
	 */
	private FolderListAdapter.ActionsCallback fileActions;
	/**
	 * Toggled by the edit option and applied to every adapter built later.
	 */
	private boolean editMode = false;

	// Save captured image path
	private String currentImageCapturePath;
	// endregion Fields

	// region Public Static
	public static class FileRelationDescription {
		/**
		 * Main description line; fileRelationsDescription fills it with a group title or a
		 * comma-joined summary of counts.
		 */
		private String subtitle1;
		/**
		 * Second line; only set to a student's full name when a file relates to exactly one group
		 * and one student.
		 */
		private String subtitle2;
		/**
		 * Despite its name, fileRelationsDescription stores an RGB color value here: Color.BLACK
		 * or the group's color.
		 */
		private int colorResourceId;

		/**
		 * Plain holder; the three values are stored as given, with no checks.
		 */
		public FileRelationDescription(String subtitle1, String subtitle2, int colorResourceId) {
			this.subtitle1 = subtitle1;
			this.subtitle2 = subtitle2;
			this.colorResourceId = colorResourceId;
		}

		public String getSubtitle1() {
			return subtitle1;
		}

		public void setSubtitle1(String subtitle1) { this.subtitle1 = subtitle1; }

		public String getSubtitle2() {
			return subtitle2;
		}

		public void setSubtitle2(String subtitle2) {
			this.subtitle2 = subtitle2;
		}

		public int getColorResourceId() {
			return colorResourceId;
		}

		public void setColorResourceId(int colorResourceId) {
			this.colorResourceId = colorResourceId;
		}
	}
	// endregion Public Static

	// region Fragment override
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_list_files, container,
				false);

		// Binds the annotated view fields; everything below this point depends on them.
		ButterKnife.bind(this, rootView);

		// Second inflation; the result is not used
		ViewGroup rootViewNotUsed = (ViewGroup) inflater.inflate(R.layout.fragment_list_files, container, false);

		// Taken from the activity, so the fragment must be attached when the view is created.
		context = getActivity().getApplicationContext();

		loginManager = LoginAndLicenseManager.getInstance();

		// The application object supplies the shared DAO session; a cast failure would mean the
		// application class is not AppCommons.
		daoSession = ((AppCommons) (context.getApplicationContext())).getDaoSession();
		fileDao = daoSession.getFileDao();

		loginManager = LoginAndLicenseManager.getInstance();
		// Sizes the main panel from the smallest screen side. Example with 600 px: a tablet gets
		// 570, a phone in landscape gets 720 with the modal background, and a phone in portrait
		// gets 600 on white. The float results are truncated by the int cast.
		int smallestScreenWidth = Helper.getSmallestScreenWidth(context);
		ViewGroup.LayoutParams layoutParams = layoutMain.getLayoutParams();
		boolean isTable = ((AppCommons) (getActivity().getApplicationContext()).getApplicationContext()).getIsTablet();
		if (isTable) {
			layoutParams.width = (int) (smallestScreenWidth * 0.95F);
		} else {
			llContainer.setPadding(0, 0, 0, 0);

			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				layoutParams.width = (int) (smallestScreenWidth * 1.2F);
				layoutMain.setBackground(getResources().getDrawable(R.drawable.modal_background));
			} else {
				layoutParams.width = smallestScreenWidth;
				layoutMain.setBackgroundColor(getResources().getColor(R.color.background_white));
			}
		}

		layoutMain.setLayoutParams(layoutParams);

		// UI Listeners
		etSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(final CharSequence text, int start, int before, int count) {
				// A non-empty query builds a separate filtered list. An empty query restores the
				// full rows built by loadList.
				if (text.length() > 0) {
					// Root files are converted here with the five-argument overload, while
					// loadList calls the six-argument one.
					ArrayList<FileListItem> sourceFileList = FileListItem.convertFileToFileListItem(files, null, false, fileRelationsDescription(files), context);

					// Matches a case-insensitive substring of each item's searchable text. For
					// example, the query "REP" matches searchable text "Report.pdf" because both
					// sides are lowercased first.
					Predicate<FileListItem> searchFilter = new Predicate<FileListItem>() {
						@Override
						public boolean apply(FileListItem item) {
							String itemSearchableText = item.getSearchableText();
							return itemSearchableText.toLowerCase().contains(text.toString().toLowerCase());
						}
					};

					ArrayList<FolderItem> folderList = new ArrayList<>();
					// This local map hides the field of the same name, so searching never changes
					// the map loadList built.
					Map<Folder, ArrayList<FolderItem>> mapFilesFolded = new HashMap<>();

					// Starters skip folders, as in loadList, so their results hold root files
					// only.
					if (!loginManager.userIsStarter()) {
						for (Folder folder : folders) {
							// Searches every folder's files whether the folder is open or closed,
							// unlike loadList, which only builds rows for open folders.
							List<File> fileList = folder.getFileListOrdered();
							if (fileList.size() > 0) {
								ArrayList<FolderItem> folderFileList = new ArrayList<>();
								// Folder rows here take their relation text from FileHelper,
								// whereas root rows use this class's fileRelationsDescription.
								HashMap fileRelations = FileHelper.fileRelationsDescription(context, fileList);

								ArrayList<FileListItem> sortedFolderFileList = FileListItem.convertFileToFileListItem(fileList, null, false, fileRelations, context);
								sortedFolderFileList = new ArrayList<>(Collections2.filter(sortedFolderFileList, searchFilter));
								for (FileListItem fileListItem: sortedFolderFileList) {
									FolderItem fileItem = new FolderItem(5, (fileListItem));
									fileItem.setOnClickListener(getClickListener(fileListItem));
									folderFileList.add(fileItem);
								}

								// A folder header is added only when at least one of its files
								// matches, so folders with no matches drop out of the results.
								if (folderFileList.size() > 0) {
									folderList.add(new FolderItem(-1, folder));
									mapFilesFolded.put(folder, folderFileList);
								}
							}
						}
					}

					// Matching root files come after all matching folder headers, the same order
					// loadList uses.
					sourceFileList = new ArrayList<>(Collections2.filter(sourceFileList, searchFilter));
					for (FileListItem fileListItem: sourceFileList) {
						FolderItem fileItem = new FolderItem(5, fileListItem);
						fileItem.setOnClickListener(getClickListener(fileListItem));
						folderList.add(fileItem);
					}

					// Built from the local filtered list and map, so clearing the search can go
					// back to the stored fields.
					folderListAdapter = new FolderListAdapter(folderList, mapFilesFolded, self);
				} else {
					folderListAdapter = new FolderListAdapter(listFolderItems, mapFilesFolded, self);
				}
				folderListAdapter.setActionsCallback(fileActions);
				folderListAdapter.setEditMode(editMode);
				rvListView.setAdapter(folderListAdapter);
			}

			@Override
			public void afterTextChanged(Editable s) { }
		});
		etSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				// Losing focus hides the keyboard and the cancel link and empties the field.
				// Emptying the field triggers onTextChanged with length 0, which brings back the
				// full list.
				if (!hasFocus) {
					InputMethodManager imm =  (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					txtSearchCancel.setVisibility(View.GONE);
					etSearch.setText("");
				} else {
					if (txtSearchCancel.getVisibility() != View.VISIBLE) {
						txtSearchCancel.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		// Cancel only clears focus; the focus listener above does the actual reset. The debounce
		// ignores quick repeat taps.
		txtSearchCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {

			@Override
			public void onDebouncedClick(View view) {
				etSearch.clearFocus();
			}
		});

		// The help overlay is added only when the settings allow it; see addFloatingHelp.
		addFloatingHelp();
		addFloatingAddButton();

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The fragment becomes ready here, but queued results are only drained in onResume.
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

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// The handling is wrapped in a Runnable so it can either run now or be queued until
		// onResume when the fragment is not started.
		Runnable activityResultAction = new Runnable() {
			@Override
			public void run() {
				// 86 is the target code renameFile gives the file-name dialog. The result carries
				// the File as "value" and the editing flag as "isEditing".
				if (requestCode == 86) {
					if (data != null && data.getExtras().containsKey("value") && data.getExtras().containsKey("isEditing")){
						File file = (File) data.getExtras().getSerializable("value");

						// Checking if is Editing or not...
						Boolean isFileEditing = data.getExtras().getBoolean("isEditing");
						// OK saves the file, inserting it when new and updating it when edited. A
						// cancelled new file has its stored resource removed; a cancelled edit
						// leaves everything as it was.
						if (resultCode == Activity.RESULT_OK) {
							saveFile(file, isFileEditing);
						} else {
							if (!isFileEditing) {
								// Remove the new file's resource if the user cancels the file name dialog
								AttachFilesHelper.removePhysicalResource(file);
							}
						}
					}
				} else if (requestCode == 124 || requestCode == 89 || requestCode == 93 || requestCode == 88) {
					// For codes 124, 89 and 93 with OK and data, the returned URI is turned into a
					// new file. Code 88, or any of them with no data, falls to the captured-image
					// branch below.
					if (requestCode != 88 && resultCode == Activity.RESULT_OK && data != null) {
						Uri returnUri = data.getData();
						if (returnUri != null) {
							AttachFilesHelper.createNewFileFromUri(context, self, returnUri);
						}
					} else if (resultCode == Activity.RESULT_OK && currentImageCapturePath != null) {
						// Captured image (also reached when a selection returns no data)
						Uri uri = FileProvider.getUriForFile(
								context,
								context.getApplicationContext().getPackageName() + ".fileprovider",
								new java.io.File(currentImageCapturePath));
						if (uri != null) {
							AttachFilesHelper.createNewFileFromUri(context, self, uri);
							// Finally we delete temp file
							FileManager.deletefile(currentImageCapturePath);
							// Cleared after use so a later result cannot import the same deleted
							// temp path again.
							currentImageCapturePath = null;
						}
					}
				} else if (requestCode == 94) {
					if (resultCode == Activity.RESULT_OK && data != null) {
						// This result carries the file location as a string extra rather than as
						// the intent's data.
						String fileUriString = data.getStringExtra("FileUriString");
						Uri returnUri = Uri.parse(fileUriString);
						if (returnUri != null) {
							AttachFilesHelper.createNewFileFromUri(context, self, returnUri);
						}
					}
				} else if (requestCode == 224) {
					// 224 is the code selectFolder sets. The selector returns the chosen folder,
					// which may be null, along with the FolderItem it was given.
					if (resultCode == Activity.RESULT_OK && data != null) {
						if (data.getExtras() != null &&
								data.getExtras().containsKey("Folder") &&
								data.getExtras().containsKey("FolderItem")) {
							Folder folder = (Folder) data.getExtras().getSerializable("Folder");
							FolderItem targetItem = (FolderItem) data.getExtras().getSerializable("FolderItem");
							// The item's object is the File that selectFolder wrapped.
							File targetFile = (File) targetItem.object;

							// Clean up prev folder right away
							if (targetFile.getId() != null) {
								Folder prevFolder = targetFile.getFolder();
								if (prevFolder != null) {
									// Resets the old folder's cached file list so it no longer
									// shows the moved file the next time it is read.
									prevFolder.resetFileList();
								}
							}

							// Set folder to file
							targetFile.setFolder(folder);
							// A null folder moves the file to the root level; only a real folder
							// has a cached list to reset.
							if (folder != null) {
								folder.resetFileList();
							}
							// Saves the new folder link, then refresh reloads the whole list from
							// the database.
							fileDao.update(targetFile);

							refresh();
						}
					}
				} else if (requestCode == 84 || requestCode == 223 || requestCode == 225 || requestCode == 226) {
					// 223 comes from actionAddFolder, 225 from the sort-folders dialog and 226
					// from the sort-files dialog. Either RESULT_OK or code 23 causes a reload.
					if (resultCode == Activity.RESULT_OK || resultCode == 23) {
						refresh();
					}
				}
			}
		};
		// A result that arrives while the fragment is not started is queued here and replayed by
		// onResume.
		if (!isStarted) {
			pendingActions.add(activityResultAction);
		} else {
			activityResultAction.run();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		isStarted = true;
		// Each queued action is posted to the main looper rather than run inline, so it runs after
		// onResume returns, in arrival order.
		while (pendingActions.size() > 0) {
			Runnable action = pendingActions.poll();
			(new Handler(Looper.getMainLooper())).post(action);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// This must exist before any adapter is built. loadList, search and the edit toggle all
		// pass it to their new adapters.
		fileActions = new FolderListAdapter.ActionsCallback() {
			@Override
			public void OnMenuActions(View v, Long fileId) {
				// Reloads the file by id; if it no longer exists, no menu is shown.
				final File file = fileDao.load(fileId);
				if (file != null) {
					PopupMenu popupMenu = new PopupMenu(FilesListFragment.this.getActivity(), v);
					popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
					{
						public boolean onMenuItemClick(MenuItem item)
						{
							switch (item.getItemId())
							{
								case R.id.action_select_folder:
									// Starters see the limitation dialog instead of the folder
									// selector.
									if (loginManager.userIsStarter()) {
										StarterLimitationsHelper.showStarterLimitation(getFragmentManager(), 6, context);
									} else {
										FilesListFragment.this.selectFolder(file);
									}
									return true;
								case R.id.action_file_rename:
									renameFile(file, true);
									return true;
								case R.id.action_file_share:
									shareFile(file);
									return true;
								case R.id.action_file_email:
									sendFileInToEmail(file);
									return true;
								case R.id.action_file_delete:
									// The file is deleted only when the user presses the positive
									// button.
									DialogInterface.OnClickListener onclickListener_delete = new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int buttonId)
										{
											if (buttonId == DialogInterface.BUTTON_POSITIVE)
											{
												FilesListFragment.this.deleteFile(file);
											}
										}
									};
									String infoText = "";
									// Links are named by name only; other files show name and
									// extension, for example "notes" and "pdf" give "notes.pdf".
									if (file.getType() == Constants.FILE_TYPE_LINK) {
										infoText = file.getName();
									} else {
										infoText = String.format("%s.%s", file.getName(), file.getExtension());
									}
									String infoMessage = String.format(FilesListFragment.this.getString(R.string.file_confirmToDelete), infoText);
									new CustomAlertDialog(FilesListFragment.this.self, onclickListener_delete).showConfirmDialog(
											FilesListFragment.this.getString(R.string.alert), infoMessage);
									return true;

								default:
									return true;
							}
						}
					});
					popupMenu.inflate(R.menu.file_actions);

					MenuItem unattachItem = popupMenu.getMenu().findItem(R.id.action_file_unattach); // This should not be present
					unattachItem.setVisible(false);

					// EDVOICE is not available here
					MenuItem edvoiceItem = popupMenu.getMenu().findItem(R.id.action_file_edvoice);
					edvoiceItem.setVisible(false);

					// Show folder as restricted if user is starter
					MenuItem selectFolderItem = popupMenu.getMenu().findItem(R.id.action_select_folder);
					// For everyone else the select-folder item keeps the visibility set in the
					// menu resource; starters see it marked as limited.
					if (loginManager.userIsStarter()) {
						PopUpMenuHelper.showActionAsLimited(selectFolderItem, context);
						selectFolderItem.setVisible(true);
					}
					popupMenu.show();
				}
			}

			@Override
			public void OnRelationsInfo(View v, Long fileId) {
				// The dialog is placed using the on-screen position of the tapped view's right
				// edge.
				DialogFragment fileRelationList = FileRelationsInfoListDlgFragment.newInstance(Helper.getViewRightPositionOnScreen(v), (fileId));
				fileRelationList.setShowsDialog(true);
				fileRelationList.setTargetFragment(self, 26);
				fileRelationList.show(FilesListFragment.this.getFragmentManager(), "FileRelationsInfoListFragment" );
			}
		};
		// The first adapter works over the still-empty lists; loadList replaces it once the data
		// has loaded.
		folderListAdapter = new FolderListAdapter(listFolderItems, mapFilesFolded, this);
		folderListAdapter.setActionsCallback(fileActions);
		folderListAdapter.setEditMode(editMode);

		((SimpleItemAnimator) rvListView.getItemAnimator()).setSupportsChangeAnimations(false);
		// This layout manager refuses vertical scrolling, so the RecyclerView never scrolls its
		// own rows.
		rvListView.setLayoutManager(new LinearLayoutManager(context) {
			@Override
			public boolean canScrollVertically() {
				return false;
			}
		});
		rvListView.setAdapter(folderListAdapter);
		rvListView.setHasFixedSize(false);

		// Runs last, because its post-step needs the callbacks and the RecyclerView set up above.
		loadList();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// If we are not using a Tablet we need to resize the modal when the device is rotated
		boolean isTable = ((AppCommons) context.getApplicationContext()).getIsTablet();
		// Only phones are resized, using the same factors as onCreateView. The background chosen
		// at creation is kept.
		if (!isTable && rootView != null && this.layoutMain != null) {
			int smallestScreenWidth = Helper.getSmallestScreenWidth(context);
			ViewGroup.LayoutParams layoutParams = layoutMain.getLayoutParams();
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				layoutParams.width = (int) (smallestScreenWidth * 1.2F);
			} else {
				layoutParams.width = smallestScreenWidth;
			}
			this.layoutMain.setLayoutParams(layoutParams);
		}

		// Posted so it runs after the new layout pass. The old help view is removed and a new one
		// is built for the new configuration.
		fragmentContainer.post(new Runnable() {
			@Override
			public void run() {
				if(floatingHelp != null && floatingHelp.getParent() != null) {
					fragmentContainer.removeView(floatingHelp);
				}
				floatingHelp = null;
				addFloatingHelp();
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Edit Not allowed to Starters
		MenuItem editItem = menu.findItem(R.id.action_edit);
		// Otherwise the edit item keeps the visibility set in the menu resource.
		if (!loginManager.userIsStarter())
			editItem.setVisible(true);

		MenuItem sortFoldersItem = menu.findItem(R.id.action_sort_folders);
		sortFoldersItem.setVisible(true);
		// Sort folders is shown to everyone but marked as limited for starters; choosing it then
		// opens the limitation dialog.
		if (loginManager.userIsStarter()) {
			PopUpMenuHelper.showActionAsLimited(sortFoldersItem, context);
		}

		// Sorting files allowed for everyone
		MenuItem sortFilesItem = menu.findItem(R.id.action_sort_files);
		sortFilesItem.setVisible(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Toggles edit mode and rebuilds the adapter from the stored rows. An active search filter
		// is replaced by the full list, while the search text stays as it was.
		if (id == R.id.action_edit) {
			editMode = !editMode;
			if (editMode) {
				item.setTitle(getString(R.string.folders_finish_edit));
			} else {
				item.setTitle(getString(R.string.txtEdit));
			}
			folderListAdapter = new FolderListAdapter(listFolderItems, mapFilesFolded,self);
			folderListAdapter.setActionsCallback(fileActions);
			folderListAdapter.setEditMode(editMode);
			rvListView.setAdapter(folderListAdapter);

			return true;
		} else if (id == R.id.action_sort_folders) {
			if (loginManager.userIsStarter()) {
				StarterLimitationsHelper.showStarterLimitation(getFragmentManager(), 6, context);
			} else {
				DialogFragment fragment = SortFoldersDlgFragment.newInstance(folders);
				fragment.setShowsDialog(true);
				fragment.setTargetFragment(this, 225);
				fragment.show(this.getFragmentManager(), "sortFoldersDlgFragment");
			}
			return true;
		} else if (id == R.id.action_sort_files) {
			// Returns false when there is nothing to sort. It reads files, so it depends on a load
			// having finished.
			if (files.size() <= 0 && folders.size() <= 0) {
				// Empty list, no items to sort...
				return false;
			}

			// Only root files are passed as rows; folder contents reach the dialog through
			// mapFilesFolded. A result with code 226 triggers a reload.
			ArrayList<FolderItem> foldersAndFiles = new ArrayList<>();
			ArrayList<FileListItem> sourceFileList = FileListItem.convertFileToFileListItem(files, null,false, fileRelationsDescription(files), context);
			for (FileListItem fileListItem: sourceFileList) {
				FolderItem folderItem = new FolderItem(5, fileListItem);
				folderItem.setOnClickListener(getClickListener(fileListItem));
				foldersAndFiles.add(folderItem);
			}

			DialogFragment fragment = SortFolderItemsDlgFragment.newInstance(mapFilesFolded, foldersAndFiles, 5);
			fragment.setShowsDialog(true);
			fragment.setTargetFragment(this, 226);
			fragment.show(this.getFragmentManager(), "sortFolderItemsDlgFragment");
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	// endregion Fragment override

	// region File Actions
	public void deleteFile(File file) {
		// Deletes through the model, then reloads everything from a cleared session.
		File.deleteFile(file);
		refresh();
	}

	public void selectFolder(File file) {
		// The selector starts from the file's current folder, which may be null, and answers with
		// code 224.
		FolderSelectorDlgFragment folderSelectorDlgFragment = FolderSelectorDlgFragment.newInstance(file.getFolder(), 5, null);
		FolderItem fileItem = new FolderItem(5, file);
		fileItem.setOnClickListener(getClickListener(file));
		folderSelectorDlgFragment.setItem(fileItem);
		folderSelectorDlgFragment.setTargetFragment(this, 224);
		folderSelectorDlgFragment.show(getFragmentManager(), "folderSelectorDlgFragment");
	}

	public void renameFile(File file, Boolean isEditing) {
		// The dialog answers with code 86. Retaining its instance keeps it alive across
		// configuration changes.
		DialogFragment attachFileDlg = FileNameDlgFragment.newInstance(file, isEditing, false);
		attachFileDlg.setTargetFragment(self, 86);
		attachFileDlg.setShowsDialog(true);
		attachFileDlg.setRetainInstance(true);
		attachFileDlg.show(getFragmentManager(), "fileNameDlgFragment");
	}

	public void showResourceForFile(final File file) {

		// A local file with a non-empty path opens only if it exists on disk, and shows nothing if
		// it is missing. An empty path shows an alert. A remote file opens its URL with
		// ACTION_VIEW.
		if (file.isLocalFile()) {
			if ((file.getPath() != null) && (!file.getPath().isEmpty())) {
				java.io.File fileToShow = FileManager.getFile(file.getPath());
				if ((fileToShow != null) && (fileToShow.exists())) {
					FileManager.showResource(fileToShow, file.getName(), file.getExtension(), context, this);
				}
			} else {
				// Showing an alert..
				CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, null);
				customAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.file_notExists));
			}

		} else {
			if (file.getUrl() != null) {
				Intent myIntent = new Intent();
				// NEW_TASK is added to the intent; startActivity is called from the fragment.
				myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				myIntent.setAction(Intent.ACTION_VIEW);
				myIntent.setData(Uri.parse(file.getUrl()));
				startActivity(myIntent);
			} else {
				CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, null);
				customAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.file_notExists));
			}
		}
	}

	private void actionAddFolder() {
		// A new folder's position is the current row count, which includes folders and root files.
		// With 3 folders and 4 root files it gets 7.
		DialogFragment fragment = FolderEditorDlgFragment.newInstance(listFolderItems.size(), 5);
		fragment.setTargetFragment(this, 223);
		fragment.show(this.getFragmentManager(), "FolderEditorDlgFragment");
	}

	private void actionAddFile() {
		AttachFilesHelper.selectFileToUpload(this);
	}

	private void actionAddImageCapture() {
		// The returned path is kept so onActivityResult can import the photo and then delete the
		// temp file.
		currentImageCapturePath = AttachFilesHelper.takePicture(context, this);
	}

	private void actionAddVideoCapture() {
		AttachFilesHelper.recordVideo(context, this);
	}

	private void actionAddRecording() {
		FragmentActivity activity = self.getActivity();

		// If audio permission is missing, the system is asked for it and nothing is recorded on
		// this call.
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity,
					new String[]{Manifest.permission.RECORD_AUDIO},
					PermissionRequestCode.MY_PERMISSIONS_REQUEST_RECORD_AUDIO);

		}else {
			AttachFilesHelper.recordAudio(this);
		}
	}

	private void actionAddFromGallery() {
		AttachFilesHelper.pickPictureFromGallery(context, this);
	}

	/**
	 * The floating button's listener. It builds the add popup from the student file menu each time
	 * it is tapped.
	 */
	private final View.OnClickListener addClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			PopupMenu popupMenu = new PopupMenu(FilesListFragment.this.getActivity(), v);
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item)
				{
					switch (item.getItemId())
					{
						case R.id.action_student_link_file:
							FilesListFragment.this.actionAddFile();
							return true;
						case R.id.action_student_add_from_gallery:
							FilesListFragment.this.actionAddFromGallery();
							return true;
						case R.id.action_student_add_capture_image:
							FilesListFragment.this.actionAddImageCapture();
							return true;
						case R.id.action_student_add_capture_video:
							FilesListFragment.this.actionAddVideoCapture();
							return true;
						case R.id.action_student_add_recording:
							FilesListFragment.this.actionAddRecording();
							return true;
						case R.id.action_add_folder:
							if (loginManager.userIsStarter()) {
								StarterLimitationsHelper.showStarterLimitation(FilesListFragment.this.getFragmentManager(), 6, context);
							} else {
								FilesListFragment.this.actionAddFolder();
							}
							return true;
						default:
							return true;
					}
				}
			});
			popupMenu.inflate(R.menu.student_file_actions);

			MenuItem attachFileItem = popupMenu.getMenu().findItem(R.id.action_student_link_file);
			attachFileItem.setTitle(getString(R.string.filesList_addFile));

			MenuItem addFolderItem = popupMenu.getMenu().findItem(R.id.action_add_folder);
			addFolderItem.setVisible(true);
			// Add-folder is always visible; for starters it is marked as limited and opens the
			// limitation dialog.
			if (loginManager.userIsStarter()) {
				// Show the action as limited
				PopUpMenuHelper.showActionAsLimited(addFolderItem, context);
				addFolderItem.setVisible(true);
			}
			popupMenu.show();
		}
	};
	// endregion File Actions

	// region Private
	private void saveFile(final File file,  final Boolean isEditing) {

		// The progress dialog is shared by save and load and created lazily with the activity, so
		// a load started by a save's refresh finds it already showing.
		if (sharedProgressDialog == null) {
			sharedProgressDialog = new ProgressDialog(self.getActivity(), R.style.ProgressDialog);
		}

		AdditioAsyncTask saveFileTask = new AdditioAsyncTask() {

			Boolean mSavedWithoutErrors = true;

			@Override
			public void onPreExecute() {
				// Shown only when it is not already visible. After a successful save, refresh
				// starts a load while the dialog is still up, and that load later dismisses it.
				if ((sharedProgressDialog != null) && (!sharedProgressDialog.isShowing())) {
					//When other dialog is visible we don't show progress dialog.
					sharedProgressDialog.setCanceledOnTouchOutside(false);
					sharedProgressDialog.setCancelable(false);
					sharedProgressDialog.setMessage(getString(R.string.loading));
					sharedProgressDialog.show();
				}
			}

			@Override
			public void doInBackground() {
				//Increasing priority of the current thread.
				final int PRIORITY = Thread.MAX_PRIORITY;
				Thread.currentThread().setPriority(PRIORITY);

				SQLiteDatabase sqLiteDatabase = daoSession.getDatabase();
				FileDao fileDao = daoSession.getFileDao();
				// The insert or update runs in a transaction; endTransaction without
				// setTransactionSuccessful rolls it back.
				sqLiteDatabase.beginTransaction();
				try {
					if (!isEditing) {
						//Getting max position in DB for the new file.
						List<File> fileList = fileDao.loadAll();
						Integer maxFilePosition = File.getMaxPosition(fileList);

						file.setPosition(maxFilePosition+1);
						file.setRole(0);
						fileDao.insert(file);
					} else {
						fileDao.update(file);
					}
					sqLiteDatabase.setTransactionSuccessful();
				} catch (Exception ex) {
					mSavedWithoutErrors = false;
					if (!Constants.DEVELOPMENT_MODE) {
						FirebaseCrashlytics.getInstance().recordException(ex);
					}
				} finally {
					sqLiteDatabase.endTransaction();
				}
			}

			@Override
			public void onPostExecute() {
				// On failure the dialog is dismissed and an error alert shown. On success refresh
				// runs, and its load dismisses the dialog.
				if (!mSavedWithoutErrors) {
					if (sharedProgressDialog != null && sharedProgressDialog.isShowing()) {
						sharedProgressDialog.dismiss();
					}
					// Reloads an edited entity from the database so the in-memory object matches
					// what was actually kept after the rollback.
					if (isEditing) {
						fileDao.refresh(file);
					}
					CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, null);
					customAlertDialog.showWarningDialog(getString(R.string.alert) ,getString(R.string.unknown_error));
				} else {
					refresh();
				}
			}
		};
		// The task is started and then shut down unless it already is.
		saveFileTask.execute();
		if (!saveFileTask.isShutdown()) {
			saveFileTask.shutdown();
		}
	}

	private void refresh() {
		// Clearing the session drops cached entities, so the reload reads fresh rows instead of
		// returning old in-memory instances.
		daoSession.clear();
		fileDao = daoSession.getFileDao();
		loadList();
	}

	private void shareFile(File file) {
		// Links and Drive files are shared by URL. Other files are shared only when their local
		// file exists; otherwise nothing happens.
		if ((file.getType() == File.TYPE_LINK) || (file.getType() == File.TYPE_GOOGLE_DRIVE)) {
			FileManager.shareLink(context, self, file.getName(), file.getUrl());
		} else {
			java.io.File fileToShare = FileManager.getFile(file.getPath());
			if (fileToShare != null && fileToShare.exists()) {
				FileManager.shareFile(context, self, fileToShare, file.getName(), file.getExtension());
			}
		}
	}

	private void sendFileInToEmail(File file) {
		FileManager.sendFileInToEmail(context, self, file);
	}

	public ProgressDialog sharedProgressDialog = null;

	/**
	 * Reads files and folders in the background and, if the fragment is still added, rebuilds the
	 * rows, adapter and empty state on the UI thread.
	 */
	private void loadList() {

		if (sharedProgressDialog == null) {
			sharedProgressDialog = new ProgressDialog(self.getActivity(), R.style.ProgressDialog);
		}

		AdditioAsyncTask loadListTask = new AdditioAsyncTask() {

			Boolean mSavedWithoutErrors = true;

			@Override
			public void onPreExecute() {
				if ((sharedProgressDialog != null) && (!sharedProgressDialog.isShowing())) {
					//When other dialog is visible we don't show progress dialog.
					sharedProgressDialog.setMessage(getString(R.string.loading));
					sharedProgressDialog.setCanceledOnTouchOutside(false);
					sharedProgressDialog.setCancelable(false);
					sharedProgressDialog.show();
				}
			}

			@Override
			public void doInBackground() {
				//Increasing priority of the current thread.
				final int PRIORITY = Thread.MAX_PRIORITY;
				Thread.currentThread().setPriority(PRIORITY);
				try {
					/* Starters get all files and no folders; other users get the files
						not assigned to any folder plus the folders
					 */
					if (loginManager.userIsStarter()) {
						// Starters get every role-0 file regardless of folder, ordered by position
						// and then guid. folders is not reassigned.
						Query isolatedFilesWithEveryoneRoleQuery = fileDao.queryBuilder()
								.where(FileDao.Properties.Role.eq(0))
								.orderAsc(FileDao.Properties.Position, FileDao.Properties.Guid)
								.build();
						files = new ArrayList<File>(isolatedFilesWithEveryoneRoleQuery.list());
					} else {
						Query isolatedFilesQuery = fileDao.queryBuilder()
								.where(FileDao.Properties.Role.eq(0),
										FileDao.Properties.FolderId.isNull())
								.orderAsc(FileDao.Properties.Position , FileDao.Properties.Guid)
								.build();
						files = new ArrayList<File>(isolatedFilesQuery.list());
						folders = Folder.getFolderListByType(daoSession, 5);
					}
				} catch (Exception ex) {
					mSavedWithoutErrors = false;
				}
			}

			@Override
			public void onPostExecute() {
				// A list left before its load ended (another screen replaced it) has nothing to show.
				if (mSavedWithoutErrors && isAdded()) {
					// The shared structures are cleared and rebuilt on the UI thread, never in
					// doInBackground.
					listFolderItems.clear();
					mapFilesFolded.clear();

					for (Folder folder : folders) {
						FolderItem folderItem = new FolderItem(-1, folder);
						listFolderItems.add(folderItem);

						// Only open folders get their rows built. A closed folder with files gets
						// an empty list, and an empty folder gets no map entry.
						if (folder.getOpen()) {
							List<File> fileList = folder.getFileListOrdered();
							if (fileList.size() > 0) {
								ArrayList<FolderItem> folderFileList = new ArrayList<>();
								HashMap<Long, FileRelationDescription> fileRelations = fileRelationsDescription(fileList);

								ArrayList<FileListItem> sortedFolderFileList = FileListItem.convertFileToFileListItem(fileList, null, false, fileRelations, false, context);
								for (FileListItem fileListItem: sortedFolderFileList) {
									FolderItem fileItem = new FolderItem(5, fileListItem);
									fileItem.setOnClickListener(getClickListener(fileListItem));
									folderFileList.add(fileItem);
								}
								mapFilesFolded.put(folder, folderFileList);
							}
						} else {
							if (folder.getFileListOrdered().size() > 0) {
								mapFilesFolded.put(folder, new ArrayList<FolderItem>());
							}
						}
					}

					// Root files are added after all folder headers, so the list shows folders
					// first and then the loose files.
					ArrayList<FileListItem> sortedFileList = FileListItem.convertFileToFileListItem(files, null, false, fileRelationsDescription(files), false, context);
					for (FileListItem file: sortedFileList) {
						FolderItem fileItem = new FolderItem(5, file);
						fileItem.setOnClickListener(getClickListener(file));
						listFolderItems.add(fileItem);
					}

					folderListAdapter = new FolderListAdapter(listFolderItems, mapFilesFolded,self);
					folderListAdapter.setEditMode(editMode);
					folderListAdapter.setActionsCallback(fileActions);

					rvListView.setAdapter(folderListAdapter);

					// The empty state needs both lists empty; otherwise search and help are shown.
					if (files.size() <= 0 && ((folders.size() <= 0))) {
						txtTitle.setVisibility(View.GONE);
						layoutEmpty.setVisibility(View.VISIBLE);
						llSearch.setVisibility(View.GONE);

						if (floatingHelp != null) {
							floatingHelp.setVisibility(View.GONE);
						}
					} else {
						layoutEmpty.setVisibility(View.GONE);
						llSearch.setVisibility(View.VISIBLE);

						if (floatingHelp != null) {
							floatingHelp.setVisibility(View.VISIBLE);
						}
					}
				}
				// Dismissed whether or not the load succeeded, so a failure does not leave the
				// dialog stuck on screen.
				if ((sharedProgressDialog != null) && (sharedProgressDialog.isShowing())) {
					sharedProgressDialog.dismiss();
				}
			}
		};

		loadListTask.execute();
		if (!loadListTask.isShutdown()) {
			loadListTask.shutdown();
		}
	}

	/**
	 * Looks up the file by the item's id at tap time, then uses the File version of this method,
	 * so the row opens the file as it currently is.
	 */
	private Runnable getClickListener(final FileListItem fileListItem) {
		return new Runnable() {
			@Override
			public void run() {
				File file = fileDao.load(fileListItem.getItemId());
				FilesListFragment.this.getClickListener(file).run();
			}
		};
	}

	/**
	 * Refreshes the entity from the database before opening it, so a changed path or URL is picked
	 * up.
	 */
	private Runnable getClickListener(final File file) {
		return new Runnable() {
			@Override
			public void run() {
				fileDao.refresh(file);
				FilesListFragment.this.showResourceForFile(file);
			}
		};
	}

	/** Here we will check all the relationships of the file
	 *  We will get the right UI elements to show the related information
	 * **/
	private HashMap< Long, FileRelationDescription> fileRelationsDescription(List<File> files) {
		// Converting file list to file list item
		HashMap<Long, FileRelationDescription> fileRelationsMap =  new HashMap< Long, FileRelationDescription>();
		String descriptionText;
		String descriptionSubtitle;
		int descriptionTextRGBColor;

		if (files.size() > 0) {
			for (File tmpFile : files) {
				descriptionText = "";
				descriptionSubtitle = "";
				descriptionTextRGBColor = Color.BLACK;

				List<Group> groupList = tmpFile.getRelatedGroups();
				List<StudentGroup> studentGroupList = tmpFile.getRelatedStudentGroups();
				List<Note> noteList = tmpFile.getRelatedNotes();
				List columnValueList = tmpFile.getRelatedColumnValues();
				List columnConfigList = tmpFile.getRelatedColumnConfigs();
				List eventList = tmpFile.getRelatedEvents();
				List planningSectionFileRelList = tmpFile.getRelatedPlanningSections();

				/**
				 * NOTES IN TEMPLATES MODE
				 */
				final List<Note> noteInTemplateMode = new ArrayList<>();

				// Template notes are taken out first and diary notes from what remains, so a note
				// that is both counts only as a template.
				for (Note noteInAllModes : noteList) {
					if (noteInAllModes.getIsTemplate()) {
						noteInTemplateMode.add(noteInAllModes);
					}
				}
				noteList.removeAll(noteInTemplateMode);

				/**
				 * NOTES IN group diary mode
				 */
				final List<Note> noteInGroupDiaryMode = new ArrayList<>();
				for (Note noteInAllModes : noteList) {
					if (noteInAllModes.getType() == Note.NOTE_DAIRY_TYPE) {
						noteInGroupDiaryMode.add(noteInAllModes);
					}
				}
				noteList.removeAll(noteInGroupDiaryMode);

				// We need to ckeck all possible cases
				if (groupList.size() == 1 && studentGroupList.size() == 0 && noteList.size() == 0 && columnValueList.size() == 0 && columnConfigList.size() == 0 && eventList.size() == 0) {
					// 1. Only related to one group
					descriptionText = groupList.get(0).getTitle();
					descriptionTextRGBColor = groupList.get(0).getRGBColor();
				} else if (groupList.size() == 1 && studentGroupList.size() == 1 && noteList.size() == 0 && columnValueList.size() == 0 && columnConfigList.size() == 0 && eventList.size() == 0) {
					// 2. Related to one group and one student of it
					descriptionText = groupList.get(0).getTitle();
					descriptionSubtitle = studentGroupList.get(0).getStudent().getFullName(daoSession);
					descriptionTextRGBColor = groupList.get(0).getRGBColor();
				} else {
					/** 3- Mixed cases (complicated) **/
					// The decription text is an assembly of different info
					if (groupList.size() > 0) {
						if (groupList.size() == 1) {
							descriptionText = groupList.size() + " " + getString(R.string.file_group);
						} else {
							descriptionText = groupList.size() + " " + getString(R.string.file_groups);
						}
					}

					if (studentGroupList.size() > 0) {
						if (descriptionText.length() > 0) { descriptionText += ", "; }
						if (studentGroupList.size() == 1) {
							descriptionText += studentGroupList.size() + " " + getString(R.string.file_studentGroup);
						} else {
							descriptionText += studentGroupList.size() + " " + getString(R.string.file_studentGroups);
						}
					}

					if (noteList.size() > 0) {
						if (descriptionText.length() > 0) { descriptionText += ", "; }
						if (noteList.size() == 1) {
							descriptionText += noteList.size() + " " + getString(R.string.file_note);
						} else {
							descriptionText += noteList.size() + " " + getString(R.string.file_notes);
						}
					}

					if (noteInTemplateMode.size() > 0) {
						if (descriptionText.length() > 0) {
							descriptionText += ", ";
						}
						if (noteInTemplateMode.size() == 1) {
							descriptionText += noteInTemplateMode.size() + " " + getString(R.string.file_template);
						} else {
							descriptionText += noteInTemplateMode.size() + " " + getString(R.string.file_templates);
						}
					}

					if (noteInGroupDiaryMode.size() > 0) {
						if (descriptionText.length() > 0) { descriptionText += ", "; }
						if (noteInGroupDiaryMode.size() == 1) {
							descriptionText += noteInGroupDiaryMode.size() + " " + getString(R.string.file_groupDiary);
						} else {
							descriptionText += noteInGroupDiaryMode.size() + " " + getString(R.string.file_groupDiaries);
						}
					}

					if (columnConfigList.size() > 0) {
						if (descriptionText.length() > 0) { descriptionText += ", "; }
						if (columnConfigList.size() == 1) {
							descriptionText += columnConfigList.size() + " " + getString(R.string.file_columnConfig);
						} else {
							descriptionText += columnConfigList.size() + " " + getString(R.string.file_columnConfigs);
						}
					}

					if (columnValueList.size() > 0) {
						if (descriptionText.length() > 0) { descriptionText += ", "; }
						if (columnValueList.size() == 1) {
							descriptionText += columnValueList.size() + " " + getString(R.string.file_columnValue);
						} else {
							descriptionText += columnValueList.size() + " " + getString(R.string.file_columnValues);
						}
					}

					if (eventList.size() > 0) {
						if (descriptionText.length() > 0) { descriptionText += ", "; }
						if (eventList.size() == 1) {
							descriptionText += eventList.size() + " " + getString(R.string.file_event);
						} else {
							descriptionText += eventList.size() + " " + getString(R.string.file_events);
						}
					}

					if (planningSectionFileRelList.size() > 0) {
						if (descriptionText.length() > 0) {
							descriptionText += ", ";
						}
						if (planningSectionFileRelList.size() == 1) {
							descriptionText += planningSectionFileRelList.size() + " " + getString(R.string.file_planningSection);
						} else {
							descriptionText += planningSectionFileRelList.size() + " " + getString(R.string.file_planningSections);
						}
					}
				}

				FileRelationDescription fileRelationDescription = new FileRelationDescription(descriptionText, descriptionSubtitle, descriptionTextRGBColor);
				// A later file with the same id would replace the earlier entry.
				fileRelationsMap.put(tmpFile.getId(), fileRelationDescription);
			}
		}
		return fileRelationsMap;
	}
	// endregion Private

	// region Floating Help
	private void addFloatingHelp() {
		String hideHelpMenu = Settings.getHideHelpMenu(daoSession).getValue();
		// Help is added only when the stored setting's value is the text "false". An existing
		// layout is reused rather than rebuilt.
		if (hideHelpMenu.equals("false")) {

			/*
				Configurate floating help...
			*/
			if (floatingHelp == null) {
				floatingHelp = new FloatingHelpLayout(context, this);
			}
			floatingHelp.addToContainer(fragmentContainer, false);
		}
	}
	// endregion Floating Help

	// Private method to add floating buttons
	private void addFloatingAddButton() {
		// Sets the button to the red color, puts it in list mode and routes taps to the add popup.
		int color = getResources().getColor(R.color.additio_red);
		fabController.changeBackgroundColor(color);
		fabController.setFromList(true);
		fabController.setListClickListener(addClickListener);
	}
}
