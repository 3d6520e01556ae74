/*
 * Shows a picker of stored files that the user can attach to one related object, such as a group,
 * a student group, a note, a column value, an event, a column config or a planning section. After
 * the activity is created, loadList clears the shared lists, queries the files, drops those passed
 * in filesList and fills listFolderItems, mapFilesFolded, folders and filesWithoutFolder. Both the
 * full adapter and the search filter read those lists. Row taps toggle entries in selectedFiles
 * and the Attach button's enabled state. Confirming hands selectedFiles to AttachFilesHelper and
 * closes the dialog.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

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
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.AttachFilesHelper;
import com.melsavik.helper.FileHelper;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnConfigDao;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.ColumnValueDao;
import com.melsavik.model.Event;
import com.melsavik.model.EventDao;
import com.melsavik.model.File;
import com.melsavik.model.FileDao;
import com.melsavik.model.FileRelation;
import com.melsavik.model.FileRelationDao;
import com.melsavik.model.Folder;
import com.melsavik.model.Group;
import com.melsavik.model.GroupDao;
import com.melsavik.model.Note;
import com.melsavik.model.NoteDao;
import com.melsavik.model.PlanningDao;
import com.melsavik.model.PlanningSection;
import com.melsavik.model.PlanningSectionDao;
import com.melsavik.model.StudentGroup;
import com.melsavik.model.StudentGroupDao;
import com.melsavik.model.TabDao;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Instances must come from newInstance so that relatedObject is set before onCreateView, because
 * getGroup calls getClass() on it and the attach action passes it on. The fragment shows one list
 * tree at a time through a fresh FolderListAdapter: either the full tree built by loadList or a
 * filtered tree rebuilt on each edit of the search box.
 */
public class FileListDlgFragment extends CustomDialogFragment {
	// Table aliases used in the file queries
	private static final String INNER_TABLE_ALIAS_FILE = "tbl_f";
	private static final String INNER_TABLE_ALIAS_FILE_RELATION = "tbl_fr";
	private static final String INNER_TABLE_ALIAS_GROUP = "tbl_g";
	private static final String INNER_TABLE_ALIAS_STUDENT_GROUP = "tbl_sg";
	private static final String INNER_TABLE_ALIAS_NOTE = "tbl_n";
	private static final String INNER_TABLE_ALIAS_COLUMN_VALUE = "tbl_cv";
	/**
	 * STUDENT_GROUP is joined twice in the file query, once straight from the relation's object
	 * guid and once from a column value's student group id, so this second alias keeps the two
	 * joins apart.
	 */
	private static final String INNER_TABLE_ALIAS_STUDENT_GROUP_FROM_CV = "tbl_sg4cv";
	private static final String INNER_TABLE_ALIAS_EVENT = "tbl_e";
	private static final String INNER_TABLE_ALIAS_COLUMN_CONFIG = "tbl_cc";
	/**
	 * TAB is never reached from FILE_RELATION directly; it is joined through the column config's
	 * tab id, and its group id decides whether a column-config relation belongs to the current
	 * group.
	 */
	private static final String INNER_TABLE_ALIAS_TAB = "tbl_t";
	private static final String INNER_TABLE_ALIAS_PLANNING_SECTION = "tbl_ps";
	/**
	 * PLANNING is likewise joined through the planning section's planning id, and its group id is
	 * what a planning-section relation is tested against.
	 */
	private static final String INNER_TABLE_ALIAS_PLANNING = "tbl_p";

	/**
	 * Gives the anonymous listeners below a handle on the fragment, since inside them this names
	 * the listener; it is passed as the owner to CustomAlertDialog, AttachFilesHelper and every
	 * FolderListAdapter.
	 */
	private FileListDlgFragment self = this;
	private View rootView;

	/**
	 * Set only by newInstance; getGroup derives the group from it and the attach action hands it
	 * to AttachFilesHelper as the object the new relations point at.
	 */
	private Object relatedObject;
	private Group group;
	/**
	 * Group colour, or the red text colour when no group is found; applied to the title bar, the
	 * search cancel label and each adapter.
	 */
	private int defaultColor;

	private TypefaceTextView txtAttach;
	private TypefaceTextView noItems;
	private TypefaceTextView noItemsReadOnly;
	/**
	 * True only when the group's role equals 3; passed to FileListItem conversion and decides
	 * which empty-list message appears.
	 */
	private boolean isReadOnly;

	/**
	 * Folders in the order loadList first meets them; the search filter walks this list to rebuild
	 * the folded view.
	 */
	private ArrayList<Folder> folders = new ArrayList<Folder>();
	/**
	 * Top-level rows of the full list: folder headers (type -1) sorted by position followed by
	 * loose file rows (type 5), or plain file rows only for starter users.
	 */
	private ArrayList<FolderItem> listFolderItems = new ArrayList<FolderItem>();
	/**
	 * Child rows under each folder header in the full list; the keys are the same Folder objects
	 * held in folders.
	 */
	private Map<Folder, ArrayList<FolderItem>> mapFilesFolded = new HashMap<Folder, ArrayList<FolderItem>>();
	/**
	 * Every file the load kept after removing filesList; the search predicate only lets through
	 * items whose id is found here.
	 */
	private List<File> files;
	/**
	 * Files the user has ticked; a file is never in here twice, because clickListener removes it
	 * when it is already present.
	 */
	private ArrayList<File> selectedFiles;
	/**
	 * Files handed to newInstance that are left out of the picker; may be null, in which case
	 * nothing is removed.
	 */
	private List<File> filesList;

	/**
	 * Loaded files with no folder; the search filter converts these afresh on each edit, while
	 * folder contents come from each folder's own file list.
	 */
	private ArrayList<File> filesWithoutFolder = new ArrayList<File>();

	private EditText edtSearch;
	private TypefaceTextView txtSearchCancel;

	private FolderListAdapter folderListAdapter;
	private RecyclerView folderListView;
	private Context context;
	private LoginAndLicenseManager loginManager;
	private FileDao fileDao;

	/**
	 * Fields are assigned directly rather than through fragment arguments, so callers must use
	 * this factory and pass a non-null relatedObject.
	 */
	public static FileListDlgFragment newInstance(Object relatedObject, List<File> filesList) {
		FileListDlgFragment frag = new FileListDlgFragment();

		frag.relatedObject = relatedObject;
		frag.filesList = filesList;

		return frag;
	}

	/**
	 * This function disable or enable the "Attach" button.
	 * 
	 * @param enable
	 *            TRUE, the button will be enabled; FALSE, not.
	 */
	private void setTxtAttachEnabled(Boolean enable) {
		this.txtAttach.setEnabled(enable);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A theme of 0 keeps the default theme for STYLE_NORMAL.
		setStyle(STYLE_NORMAL, 0);

		if (!Constants.DEVELOPMENT_MODE) {
			FirebaseCrashlytics.getInstance().log("SortGroupsDlgFragment");
		}

		// Created here because onCreateView reads its size to set the Attach button, and onCreate
		// always runs first; the list is empty then, so the button starts disabled until a row is
		// tapped.
		this.selectedFiles = new ArrayList<File>();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Window features must be requested before the dialog's content is installed, which the
		// dialog fragment does after onCreateView returns; requesting a feature later throws.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(false);

		// The application context, not the activity, backs the DAO session lookup, the input
		// method service and item conversion.
		this.context = getActivity().getApplicationContext();
		this.loginManager = LoginAndLicenseManager.getInstance();
		this.fileDao = ((AppCommons) context.getApplicationContext()).getDaoSession().getFileDao();
		this.rootView = inflater.inflate(R.layout.dlgfragment_file_list, container, false);

		// Obtain the group related to the object
		this.group = getGroup();

		this.defaultColor = (group != null) ? group.getRGBColor() : getResources().getColor(R.color.textcolor_red);

		// A null group or a null role leaves the dialog editable; only a role of exactly 3 makes
		// it read-only.
		this.isReadOnly = group != null && group.getRole() != null && group.getRole() == 3;

		// Set group color
		((RelativeLayout) this.rootView.findViewById(R.id.layout_title)).setBackgroundColor(this.defaultColor);
		this.txtAttach = (TypefaceTextView) this.rootView.findViewById(R.id.txt_attach);
		this.txtAttach.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View v) {
				CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button acts; any other button leaves the selection and
						// this dialog open.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							// The dialog closes at once; the target fragment (if one is set) hears
							// RESULT_OK once the background insert of the FileRelation rows has ended.
							final androidx.fragment.app.Fragment target = getTargetFragment();
							final int requestCode = getTargetRequestCode();
							// When no target fragment is set, null is passed and nothing is called
							// back after the insert ends; the request code is read now because the
							// callback runs after this dialog has been dismissed.
							AttachFilesHelper.attachFilesToCurrentObject(context, relatedObject, selectedFiles, self, target == null ? null : new Runnable() {
								@Override
								public void run() {
									target.onActivityResult(requestCode, Activity.RESULT_OK, null);
								}
							});

							dismiss();
						}
					}
				});

				String message;

				// A disabled view fires no clicks and the button is disabled while selectedFiles
				// is empty, so this branch sees one file and the other sees two or more. A link
				// shows its bare name and any other type shows name and extension, e.g. name
				// "report" with extension "pdf" gives "report.pdf"; three selected files give the
				// multi message with 3.
				if (selectedFiles.size() == 1) {
					File f = selectedFiles.get(0);
					String fileName;
					if (f.getType().intValue() == Constants.FILE_TYPE_LINK) {
						fileName = f.getName();
					} else {
						fileName = String.format("%s.%s", f.getName(), f.getExtension());
					}

					message = String.format(getString(R.string.file_importResoruces_confirmation_single), fileName);
				} else {
					message = String.format(getString(R.string.file_importResoruces_confirmation_multi), selectedFiles.size());
				}

				customAlertDialog.showConfirmDialog(getString(R.string.alert), message);
			}
		});

		TypefaceTextView txtCancel = (TypefaceTextView) this.rootView.findViewById(R.id.txt_cancel);
		txtCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View v) {
				dismiss();
			}
		});

		// No items message
		this.noItems = (TypefaceTextView) this.rootView.findViewById(R.id.txt_no_items);
		this.noItemsReadOnly = (TypefaceTextView) this.rootView.findViewById(R.id.txt_no_permissions);

		// Disable "Attach" button because there are no selected files
		setTxtAttachEnabled(selectedFiles.size() > 0);

		this.edtSearch = (EditText) this.rootView.findViewById(R.id.edt_search);
		// Runs on every edit and sets a new adapter each time, so folderListAdapter always refers
		// to the adapter on screen, which clickListener relies on for notifyDataSetChanged.
		this.edtSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence text, int start, int count, int after) {
				// filter the list with the search text
				if (text.length() > 0) {
					// A non-empty query builds a separate filtered tree and leaves listFolderItems
					// and mapFilesFolded untouched, so clearing the text can put the full view
					// back without reloading.
					ArrayList<FileListItem> filesConverted = FileListItem.convertFileToFileListItem(filesWithoutFolder, isReadOnly, context);
					ArrayList<FileListItem> filteredList;

					Predicate<FileListItem> searchFilter = new Predicate<FileListItem>() {
						@Override
						public boolean apply(FileListItem data) {
							// Items must map to a file in files, because a folder's own file list
							// may include files the load left out; the text match is a
							// case-insensitive substring, e.g. query "Rep" matches searchable text
							// "Annual report".
							File file = File.getEntityFromIterableById(files, data.getItemId());
							return file != null && data.getSearchableText().toLowerCase().contains(text.toString().toLowerCase());
						}
					};

					ArrayList<FolderItem> listFolderItemsWithItems = new ArrayList<FolderItem>();

					Map<Folder, ArrayList<FolderItem>> mapFilesFoldedWithItem = new HashMap<Folder, ArrayList<FolderItem>>();

					// filtering folders content
					for (Folder folder : folders) {
						List<File> fileList = folder.getFileListOrdered();
						// Empty folders are skipped outright.
						if (fileList.size() > 0) {
							ArrayList<FolderItem> filteredFiles = new ArrayList<FolderItem>();

							// Folder contents are converted with their relation descriptions,
							// while the loose files above use the shorter conversion.
							HashMap relationsByFileId = FileHelper.fileRelationsDescription(context, fileList);

							ArrayList<FileListItem> filesListConverted = FileListItem.convertFileToFileListItem(fileList, null, false, relationsByFileId, context);

							filteredList = new ArrayList<FileListItem>(Collections2.filter(filesListConverted, searchFilter));
							for (FileListItem item : filteredList) {
								// 5: file item
								FolderItem folderItem = new FolderItem(5, item);
								Runnable onClickSimpleItem = clickListener(item, folderItem);
								folderItem.setOnClickListener(onClickSimpleItem);

								filteredFiles.add(folderItem);
							}

							// A folder appears only when at least one of its files matches, and
							// then only with its matching files as children.
							if (filteredFiles.size() > 0) {
								// -1: folder item
								listFolderItemsWithItems.add(new FolderItem(-1, folder));
								mapFilesFoldedWithItem.put(folder, filteredFiles);
							}
						}
					}

					// filtering files without folders
					filteredList = new ArrayList<FileListItem>(Collections2.filter(filesConverted, searchFilter));
					// Loose-file matches are appended after all matching folder headers.
					for (FileListItem item : filteredList) {
						FolderItem folderItem = new FolderItem(5, item);
						Runnable onClickSimpleItem = clickListener(item, folderItem);
						folderItem.setOnClickListener(onClickSimpleItem);

						listFolderItemsWithItems.add(folderItem);
					}

					folderListAdapter = new FolderListAdapter(listFolderItemsWithItems, mapFilesFoldedWithItem, self, true);
					folderListAdapter.setColor(defaultColor);
					folderListView.setAdapter(folderListAdapter);
				} else {
					// display all the items
					folderListAdapter = new FolderListAdapter(listFolderItems, mapFilesFolded, self, true);
					folderListAdapter.setColor(defaultColor);
					folderListView.setAdapter(folderListAdapter);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* not implemented */ }

			@Override
			public void afterTextChanged(Editable s) { /* not implemented */ }
		});

		this.edtSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus hides the keyboard and the cancel label and empties the text, which
				// fires onTextChanged with an empty string and so restores the full list.
				if (!hasFocus) {
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					txtSearchCancel.setVisibility(View.GONE);
					edtSearch.setText("");
				} else {
					// Gaining focus shows the cancel label; txtSearchCancel is assigned below
					// before the view is returned, so it is set by the time focus can change.
					if (txtSearchCancel.getVisibility() != View.VISIBLE) {
						txtSearchCancel.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		this.txtSearchCancel = (TypefaceTextView) this.rootView.findViewById(R.id.txt_search_cancel);
		this.txtSearchCancel.setTextColor(defaultColor);

		this.txtSearchCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View v) {
				// Clearing focus routes through the focus listener above, which resets the search.
				edtSearch.clearFocus();
			}
		});

		// Init list
		this.folderListView = (RecyclerView) this.rootView.findViewById(R.id.rv_folder_list_items);

		return rootView;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Create the adapter and set it into the list view
		this.folderListAdapter = new FolderListAdapter(listFolderItems, mapFilesFolded, self, true);
		this.folderListAdapter.setColor(defaultColor);

		// Disable change animations
		SimpleItemAnimator animator = (SimpleItemAnimator) this.folderListView.getItemAnimator();
		// The cast holds for RecyclerView's default animator, which extends SimpleItemAnimator; an
		// animator of another type would throw here.
		animator.setSupportsChangeAnimations(false);

		// use a linear layout manager
		this.folderListView.setLayoutManager(new LinearLayoutManager(this.context) {
			@Override
			public boolean canScrollVertically() {
				return true;
			}
		});

		// The lists are still empty at this point; loadList fills them and sets a new adapter once
		// its query finishes.
		this.folderListView.setAdapter(this.folderListAdapter);
		this.folderListView.setHasFixedSize(false);

		// Runs after the adapter and layout manager are in place, since onPostExecute sets a new
		// adapter on folderListView.
		loadList();
	}

	/**
	 * Builds the tap handler for one file row; listItem.object is the same FileListItem as
	 * fileListItem, so flipping its flag changes the row the adapter draws.
	 */
	private Runnable clickListener(final FileListItem fileListItem, final FolderItem listItem) {
		return new Runnable() {
			@Override
			public void run() {
				// The file is loaded by the row's id and refreshed from the database, and that
				// instance is what selectedFiles stores and AttachFilesHelper later receives.
				File file = fileDao.load(fileListItem.getItemId());
				fileDao.refresh(file);
				FileListItem fileItem = (FileListItem) listItem.object;

				// A second tap on the same row removes the file again, so one row toggles between
				// selected and unselected.
				if (selectedFiles.contains(file)) {
					selectedFiles.remove(file);
					fileItem.setItemIsSelected(false);
				} else {
					selectedFiles.add(file);
					fileItem.setItemIsSelected(true);
				}

				// Enable "Attach" button only when files are selected
				setTxtAttachEnabled(selectedFiles.size() > 0);
				// Redraws whichever adapter is current, full or filtered.
				folderListAdapter.notifyDataSetChanged();
			}
		};
	}

	@Override
	public void onResume() {
		super.onResume();

		// Sizing is redone on each resume, once the dialog window exists.
		setFileDialogDimensions();
	}

	/**
	 * This function obtain the group related to the object, depending of its
	 * type.
	 */
	private Group getGroup() {
		// Classes are compared exactly, so a subclass of one of these types falls through to null.
		// relatedObject must be non-null, since getClass() is called on it.
		if (this.relatedObject.getClass().equals(Group.class)) {
			return (Group) this.relatedObject;
		} else if (this.relatedObject.getClass().equals(StudentGroup.class)) {
			StudentGroup group = (StudentGroup) this.relatedObject;
			return group.getGroup();
		} else if (this.relatedObject.getClass().equals(Note.class)) {
			// Any exception while resolving a note's group becomes a null group, which means the
			// red colour, no read-only mode and only role-0 files in the list.
			try {
				Note note = (Note) this.relatedObject;
				return note.getGroup();
			} catch (Exception e) {
				return null;
			}
		} else if (this.relatedObject.getClass().equals(ColumnValue.class)) {
			// A column value reaches its group through its student group; column configs go
			// through their tab and planning sections through their planning.
			ColumnValue o = (ColumnValue) this.relatedObject;
			return o.getStudentGroup().getGroup();
		} else if (this.relatedObject.getClass().equals(Event.class)) {
			Event o = (Event) this.relatedObject;
			return o.getGroup();
		} else if (this.relatedObject.getClass().equals(ColumnConfig.class)) {
			ColumnConfig o = (ColumnConfig) this.relatedObject;
			return o.getTab().getGroup();
		} else if (this.relatedObject.getClass().equals(PlanningSection.class)) {
			PlanningSection o = (PlanningSection) this.relatedObject;
			return o.getPlanning().getGroup();
		} else {
			// Any other type also yields null, with the same effects as a failed note lookup.
			return null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Recalculate the dialog size for the new configuration
		setFileDialogDimensions();
	}

	/**
	 * Loads the pickable files and rebuilds the full list: onPreExecute resets the shared
	 * collections and shows a progress dialog, doInBackground runs the queries, and onPostExecute
	 * builds the rows and sets a new adapter.
	 */
	private void loadList() {
		AdditioAsyncTask task = new AdditioAsyncTask() {
			// Built with the activity rather than the application context, because a dialog needs
			// an activity window to show in.
			private final ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
			Boolean mSavedWithoutErrors = true;

			@Override
			public void onPreExecute() {
				// Clearing first stops a repeated load from doubling rows and folder headers.
				folders.clear();
				listFolderItems.clear();
				filesWithoutFolder.clear();
				mapFilesFolded.clear();

				this.progressDialog.setMessage(getString(R.string.loading));
				this.progressDialog.show();
			}

			@Override
			public void doInBackground() {
				// Raises the current thread's priority to the maximum for the query work.
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

				try {
					// removeAll compares with File.equals; e.g. usable files A, B, C with
					// filesList holding B leaves A, C.
					files = new ArrayList<File>(getUsablesFiles());
					if (filesList != null) {
						files.removeAll(filesList);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A failure only clears this flag; onPostExecute then skips the list building
					// but still closes the progress dialog.
					mSavedWithoutErrors = false;
				}
			}

			/**
			 * Returns the files with role 0 plus the files with another role
			 * that are related to the current group.
			 */
			private List<File> getUsablesFiles() {
				// Role-0 files come first, ordered by position then guid, followed by the
				// group-related files; the two parts cannot overlap because one needs role 0 and
				// the other a role other than 0. With no group only the role-0 files are returned.
				List<File> files = new ArrayList<>();

				QueryBuilder<File> localOwnedFilesQB = fileDao.queryBuilder()
						.orderAsc(FileDao.Properties.Position, FileDao.Properties.Guid)
						.where(FileDao.Properties.Role.eq(0));

				files.addAll(localOwnedFilesQB.build().list());
				files.addAll(getUsedFilesQueryWeb());

				return files;
			}

			private QueryBuilder<File> getNotOwnerFiles() {
				return fileDao.queryBuilder()
						.orderAsc(FileDao.Properties.Position, FileDao.Properties.Guid)
						.where(FileDao.Properties.Role.notEq(0));
			}

			private List<File> getUsedFilesQuery(){
				final List<File> files = new ArrayList<>();
				if (group != null) {
					String fIdColumn = FileDao.Properties.Id.columnName;

					// Subquery tbl_f related fields
					String tableSelectFileFieldsStr = String.format("SELECT DISTINCT(%3$s.%1$s) FROM %2$s AS %3$s", FileDao.Properties.Id.columnName, "FILE", INNER_TABLE_ALIAS_FILE);

					// Inner with FILE_RELATION
					String innerFileRelationStr = innerJoin("FILE_RELATION", INNER_TABLE_ALIAS_FILE_RELATION, FileRelationDao.Properties.FileId.columnName, INNER_TABLE_ALIAS_FILE, FileDao.Properties.Id.columnName);

					// Where subquery tbl_f related fields
					String whereStr = " WHERE " + String.format("%1$s.%2$s = %3$s", INNER_TABLE_ALIAS_FILE, FileDao.Properties.Deleted.columnName, 0) + " AND " +
							String.format("%1$s.%2$s = %3$s", INNER_TABLE_ALIAS_FILE_RELATION, FileRelationDao.Properties.Deleted.columnName, 0) + " AND ";

					// ------------------------  Group  -------------------------------
					final QueryBuilder<File> filesRelatedWithGroupQB = this.getNotOwnerFiles();

					// Left join with Groups related to FILE_RELATION
					String innerGroupStr = leftJoin("Groups", INNER_TABLE_ALIAS_GROUP, GroupDao.Properties.Guid.columnName, INNER_TABLE_ALIAS_FILE_RELATION, FileRelationDao.Properties.RelatedObjectGuid.columnName);
					// Where clause
					String groupeIdColumnStr = String.format("%s.%s = %s", INNER_TABLE_ALIAS_GROUP, GroupDao.Properties.Id.columnName, group.getId());
					String typeGroupWhereClause = String.format("(%1$s.%2$s = %3$s AND %4$s)", INNER_TABLE_ALIAS_FILE_RELATION, FileRelationDao.Properties.Type.columnName, FileRelation.TYPE_GROUP, groupeIdColumnStr);

					StringBuilder sb = new StringBuilder();
					sb.append(fIdColumn).append(" IN (").append(tableSelectFileFieldsStr)
							.append(innerFileRelationStr).append(innerGroupStr)
							.append(whereStr).append(typeGroupWhereClause).append(")")
							.toString();

					filesRelatedWithGroupQB.where(new WhereCondition.StringCondition(sb.toString())).orderRaw(String.format("LOWER(%s) ASC", FileDao.Properties.Name.columnName));
					filesRelatedWithGroupQB.build();

					files.addAll(filesRelatedWithGroupQB.list());


					// ----------------------------  Student_Group  --------------------------
					final QueryBuilder<File> filesRelatedWithStudentGQB = this.getNotOwnerFiles();

					// Left join with STUDENT_GROUP related to FILE_RELATION
					String innerStudentGroupStr = leftJoin("STUDENT_GROUP", INNER_TABLE_ALIAS_STUDENT_GROUP, StudentGroupDao.Properties.Guid.columnName, INNER_TABLE_ALIAS_FILE_RELATION, FileRelationDao.Properties.RelatedObjectGuid.columnName);

					// Where clause
					String studentGroupIdColumStr = String.format("%s.%s = %s", INNER_TABLE_ALIAS_STUDENT_GROUP, StudentGroupDao.Properties.GroupId.columnName, group.getId());
					String typeStudentGroupWhereClause = String.format("(%1$s.%2$s = %3$s AND %4$s)", INNER_TABLE_ALIAS_FILE_RELATION, FileRelationDao.Properties.Type.columnName, FileRelation.TYPE_STUDENT_GROUP, studentGroupIdColumStr);

					StringBuilder sb6 = new StringBuilder();
					sb6.append(fIdColumn).append(" IN (").append(tableSelectFileFieldsStr)
							.append(innerFileRelationStr).append(innerStudentGroupStr)
							.append(whereStr).append(typeStudentGroupWhereClause).append(")").toString();

					filesRelatedWithStudentGQB.where(new WhereCondition.StringCondition(sb6.toString())).orderRaw(String.format("LOWER(%s) ASC", FileDao.Properties.Name.columnName));
					filesRelatedWithStudentGQB.build();

					files.addAll(filesRelatedWithStudentGQB.list());

					// ----------------------------  Note  --------------------------
					final QueryBuilder<File> filesRelatedWithNoteQB = this.getNotOwnerFiles();

					// Left join with NOTE related to FILE_RELATION
					String innerNoteStr = leftJoin("NOTE", INNER_TABLE_ALIAS_NOTE, NoteDao.Properties.Guid.columnName, INNER_TABLE_ALIAS_FILE_RELATION, FileRelationDao.Properties.RelatedObjectGuid.columnName);


					// Where clause
					String noteIdColumStr = String.format("%s.%s = %s", INNER_TABLE_ALIAS_NOTE, NoteDao.Properties.GroupId.columnName, group.getId());
					String typeNoteWhereClause = String.format("(%1$s.%2$s = %3$s AND %4$s)", INNER_TABLE_ALIAS_FILE_RELATION, FileRelationDao.Properties.Type.columnName, FileRelation.TYPE_NOTE, noteIdColumStr);

					StringBuilder sb2 = new StringBuilder();
					sb2.append(fIdColumn).append(" IN (").append(tableSelectFileFieldsStr)
							.append(innerFileRelationStr).append(innerNoteStr)
							.append(whereStr).append(typeNoteWhereClause).append(")").toString();

					filesRelatedWithNoteQB.where(new WhereCondition.StringCondition(sb2.toString())).orderRaw(String.format("LOWER(%s) ASC", FileDao.Properties.Name.columnName));
					filesRelatedWithNoteQB.build();

					files.addAll(filesRelatedWithNoteQB.list());

					// ---------------------  Column value  --------------------------
					final QueryBuilder<File> filesRelatedWithColVQB =  this.getNotOwnerFiles();


					// Left join with COLUMN_VALUE related to FILE_RELATION table
					String innerColValue = leftJoin("COLUMN_VALUE", INNER_TABLE_ALIAS_COLUMN_VALUE, ColumnValueDao.Properties.Guid.columnName, INNER_TABLE_ALIAS_FILE_RELATION, FileRelationDao.Properties.RelatedObjectGuid.columnName);
					// Left join with STUDENT_GROUP related to COLUMN_VALUE table
					String innerSGFromColValue = leftJoin("STUDENT_GROUP", INNER_TABLE_ALIAS_STUDENT_GROUP_FROM_CV, StudentGroupDao.Properties.Id.columnName, INNER_TABLE_ALIAS_COLUMN_VALUE, ColumnValueDao.Properties.StudentGroupId.columnName);

					// Where clause
					String colValuesIdColumStr = String.format("%s.%s = %s", INNER_TABLE_ALIAS_STUDENT_GROUP_FROM_CV, StudentGroupDao.Properties.GroupId.columnName, group.getId());
					String typeColValueWhereClause = String.format("(%1$s.%2$s = %3$s AND %4$s)", INNER_TABLE_ALIAS_FILE_RELATION, FileRelationDao.Properties.Type.columnName, FileRelation.TYPE_COLUMN_VALUE, colValuesIdColumStr);

					StringBuilder sb3 = new StringBuilder();
					sb3.append(fIdColumn).append(" IN (").append(tableSelectFileFieldsStr)
							.append(innerFileRelationStr).append(innerColValue)
							.append(innerSGFromColValue)
							.append(whereStr).append(typeColValueWhereClause).append(")").toString();


					filesRelatedWithColVQB.where(new WhereCondition.StringCondition(sb3.toString())).orderRaw(String.format("LOWER(%s) ASC", FileDao.Properties.Name.columnName));
					filesRelatedWithColVQB.build();

					files.addAll(filesRelatedWithColVQB.list());

					// ----------------------------  Event  --------------------------
					final QueryBuilder<File> filesRelatedWithEventQB =  this.getNotOwnerFiles();


					// Left join with EVENT related to FILE_RELATION table
					String innerEvent = leftJoin("EVENT", INNER_TABLE_ALIAS_EVENT, EventDao.Properties.Guid.columnName, INNER_TABLE_ALIAS_FILE_RELATION, FileRelationDao.Properties.RelatedObjectGuid.columnName);

					// Where clause
					String eventIdColumStr = String.format("%s.%s = %s", INNER_TABLE_ALIAS_EVENT, EventDao.Properties.GroupId.columnName, group.getId());
					String eventWhereClause = String.format("(%1$s.%2$s = %3$s AND %4$s)", INNER_TABLE_ALIAS_FILE_RELATION, FileRelationDao.Properties.Type.columnName, FileRelation.TYPE_EVENT, eventIdColumStr);

					StringBuilder sb4 = new StringBuilder();
					sb4.append(fIdColumn).append(" IN (").append(tableSelectFileFieldsStr)
							.append(innerFileRelationStr).append(innerEvent)
							.append(whereStr).append(eventWhereClause).append(")").toString();


					filesRelatedWithEventQB.where(new WhereCondition.StringCondition(sb4.toString())).orderRaw(String.format("LOWER(%s) ASC", FileDao.Properties.Name.columnName));
					filesRelatedWithEventQB.build();

					files.addAll(filesRelatedWithEventQB.list());

					// ----------------------------  Column config  --------------------------
					final QueryBuilder<File> filesRelatedWithColConfigQB =  this.getNotOwnerFiles();

					// Left join with COLUMN_CONFIG related to FILE_RELATION table and TAB related to COLUMN_CONFIG
					String innerColConfig = leftJoin("COLUMN_CONFIG", INNER_TABLE_ALIAS_COLUMN_CONFIG, ColumnConfigDao.Properties.Guid.columnName, INNER_TABLE_ALIAS_FILE_RELATION, FileRelationDao.Properties.RelatedObjectGuid.columnName);
					String innerTabValue = leftJoin("TAB", INNER_TABLE_ALIAS_TAB, TabDao.Properties.Id.columnName, INNER_TABLE_ALIAS_COLUMN_CONFIG, ColumnConfigDao.Properties.TabId.columnName);

					// Where clause
					String colConfigIdColumStr = String.format("%s.%s = %s", INNER_TABLE_ALIAS_TAB, TabDao.Properties.GroupId.columnName, group.getId());
					String colConfigWhereClause = String.format("(%1$s.%2$s = %3$s AND %4$s)", INNER_TABLE_ALIAS_FILE_RELATION, FileRelationDao.Properties.Type.columnName, FileRelation.TYPE_COLUMN_CONFIG, colConfigIdColumStr);

					StringBuilder sb5 = new StringBuilder();
					sb5.append(fIdColumn).append(" IN (").append(tableSelectFileFieldsStr)
							.append(innerFileRelationStr).append(innerColConfig)
							.append(innerTabValue)
							.append(whereStr).append(colConfigWhereClause).append(")").toString();


					filesRelatedWithColConfigQB.where(new WhereCondition.StringCondition(sb5.toString())).orderRaw(String.format("LOWER(%s) ASC", FileDao.Properties.Name.columnName));
					filesRelatedWithColConfigQB.build();

					files.addAll(filesRelatedWithColConfigQB.list());

					// ----------------------------  Planning section  --------------------------
					final QueryBuilder<File> filesRelatedWithPlanningSecQB =  this.getNotOwnerFiles();

					// Left join with PLANNING_SECTION related to FILE_RELATION table and PLANNING related to PLANNING_SECTION
					String innerPlanningSec = leftJoin("PLANNING_SECTION", INNER_TABLE_ALIAS_PLANNING_SECTION, PlanningSectionDao.Properties.Guid.columnName, INNER_TABLE_ALIAS_FILE_RELATION, FileRelationDao.Properties.RelatedObjectGuid.columnName);
					String innerPlanning = leftJoin("PLANNING", INNER_TABLE_ALIAS_PLANNING, PlanningDao.Properties.Id.columnName, INNER_TABLE_ALIAS_PLANNING_SECTION, PlanningSectionDao.Properties.PlanningId.columnName);

					// Where clause
					String planingIdColumStr = String.format("%s.%s = %s", INNER_TABLE_ALIAS_PLANNING, PlanningDao.Properties.GroupId.columnName, group.getId());
					String planningWhereClause = String.format("(%1$s.%2$s = %3$s AND %4$s)", INNER_TABLE_ALIAS_FILE_RELATION, FileRelationDao.Properties.Type.columnName, FileRelation.TYPE_PLANNING_SECTION, planingIdColumStr);

					StringBuilder sb7 = new StringBuilder();
					sb7.append(fIdColumn).append(" IN (").append(tableSelectFileFieldsStr)
							.append(innerFileRelationStr).append(innerPlanningSec)
							.append(innerPlanning)
							.append(whereStr).append(planningWhereClause).append(")").toString();


					filesRelatedWithPlanningSecQB.where(new WhereCondition.StringCondition(sb7.toString())).orderRaw(String.format("LOWER(%s) ASC", FileDao.Properties.Name.columnName));
					filesRelatedWithPlanningSecQB.build();

					files.addAll(filesRelatedWithPlanningSecQB.list());


					Collections.sort(files, new Comparator<File>() {
						@Override
						public int compare(File o1, File o2) {
							return o1.getName().compareTo(o2.getName());
						}
					});
				}
				return files;
			}

			// Returns files with a non-zero role that have a live relation to any object of the
			// current group, or an empty list when there is no group. All checks sit in one id
			// subquery: FILE is inner-joined to FILE_RELATION, every possible related table is
			// left-joined, and each relation type is tested against its own table's group column.
			private List<File> getUsedFilesQueryWeb() {
				final List<File> files = new ArrayList<>();
				if (group != null) {
					final QueryBuilder<File> fileQueryBuilder = fileDao.queryBuilder()
							.orderAsc(FileDao.Properties.Position, FileDao.Properties.Guid)
							.where(FileDao.Properties.Role.notEq(0));

					final Map<Integer, String> fieldsMap = new HashMap<>();
					// One condition per relation type, keyed by the type; HashMap iteration order
					// does not matter because the conditions are ORed together.
					fieldsMap.put(FileRelation.TYPE_GROUP, String.format("%s.%s = %s", INNER_TABLE_ALIAS_GROUP, GroupDao.Properties.Id.columnName, group.getId()));
					fieldsMap.put(FileRelation.TYPE_STUDENT_GROUP, String.format("%s.%s = %s", INNER_TABLE_ALIAS_STUDENT_GROUP, StudentGroupDao.Properties.GroupId.columnName, group.getId()));
					fieldsMap.put(FileRelation.TYPE_NOTE, String.format("%s.%s = %s", INNER_TABLE_ALIAS_NOTE, NoteDao.Properties.GroupId.columnName, group.getId()));
					fieldsMap.put(FileRelation.TYPE_COLUMN_VALUE, String.format("%s.%s = %s", INNER_TABLE_ALIAS_STUDENT_GROUP_FROM_CV, StudentGroupDao.Properties.GroupId.columnName, group.getId()));
					fieldsMap.put(FileRelation.TYPE_EVENT, String.format("%s.%s = %s", INNER_TABLE_ALIAS_EVENT, EventDao.Properties.GroupId.columnName, group.getId()));
					fieldsMap.put(FileRelation.TYPE_COLUMN_CONFIG, String.format("%s.%s = %s", INNER_TABLE_ALIAS_TAB, TabDao.Properties.GroupId.columnName, group.getId()));
					fieldsMap.put(FileRelation.TYPE_PLANNING_SECTION, String.format("%s.%s = %s", INNER_TABLE_ALIAS_PLANNING, PlanningDao.Properties.GroupId.columnName, group.getId()));

					// Each entry becomes "(type = T AND condition)", so a relation counts only
					// through the table its type names; the left joins leave other tables' columns
					// null, and those fail their own conditions. The outer parentheses keep the OR
					// group intact after the preceding ANDs. E.g. a note relation whose NOTE row
					// has the group's id passes only through the note disjunct.
					String typeIdWhereClause = String.format("(%s)", TextUtils.join(" OR ", Collections2.transform(fieldsMap.entrySet(), new Function<Map.Entry<Integer, String>, String>() {
						@Nullable
						@Override
						public String apply(@Nullable Map.Entry<Integer, String> entryMap) {
							Integer typeId = entryMap.getKey();
							String whereClause = entryMap.getValue();

							return String.format("(%1$s.%2$s = %3$s AND %4$s)", INNER_TABLE_ALIAS_FILE_RELATION, FileRelationDao.Properties.Type.columnName, typeId, whereClause);
						}
					})));

					// The subquery selects DISTINCT file ids, so a file related to several objects
					// of the group still yields one id in the IN list, and both the file and the
					// relation row must have Deleted equal to 0.
					StringBuilder queryStr = new StringBuilder()
							.append(FileDao.Properties.Id.columnName).append(" IN (").append(String.format("SELECT DISTINCT(%3$s.%1$s) FROM %2$s AS %3$s", FileDao.Properties.Id.columnName, "FILE", INNER_TABLE_ALIAS_FILE))
							.append(innerJoin("FILE_RELATION", INNER_TABLE_ALIAS_FILE_RELATION, FileRelationDao.Properties.FileId.columnName, INNER_TABLE_ALIAS_FILE, FileDao.Properties.Id.columnName))
							// Groups
							.append(leftJoin("Groups", INNER_TABLE_ALIAS_GROUP, GroupDao.Properties.Guid.columnName, INNER_TABLE_ALIAS_FILE_RELATION, FileRelationDao.Properties.RelatedObjectGuid.columnName))
							// Students group & note
							.append(leftJoin("STUDENT_GROUP", INNER_TABLE_ALIAS_STUDENT_GROUP, StudentGroupDao.Properties.Guid.columnName, INNER_TABLE_ALIAS_FILE_RELATION, FileRelationDao.Properties.RelatedObjectGuid.columnName))
							.append(leftJoin("NOTE", INNER_TABLE_ALIAS_NOTE, NoteDao.Properties.Guid.columnName, INNER_TABLE_ALIAS_FILE_RELATION, FileRelationDao.Properties.RelatedObjectGuid.columnName))
							// Column value & student group from columnValue
							.append(leftJoin("COLUMN_VALUE", INNER_TABLE_ALIAS_COLUMN_VALUE, ColumnValueDao.Properties.Guid.columnName, INNER_TABLE_ALIAS_FILE_RELATION, FileRelationDao.Properties.RelatedObjectGuid.columnName))
							.append(leftJoin("STUDENT_GROUP", INNER_TABLE_ALIAS_STUDENT_GROUP_FROM_CV, StudentGroupDao.Properties.Id.columnName, INNER_TABLE_ALIAS_COLUMN_VALUE, ColumnValueDao.Properties.StudentGroupId.columnName))
							// Event
							.append(leftJoin("EVENT", INNER_TABLE_ALIAS_EVENT, EventDao.Properties.Guid.columnName, INNER_TABLE_ALIAS_FILE_RELATION, FileRelationDao.Properties.RelatedObjectGuid.columnName))
							// Column config & tab
							.append(leftJoin("COLUMN_CONFIG", INNER_TABLE_ALIAS_COLUMN_CONFIG, ColumnConfigDao.Properties.Guid.columnName, INNER_TABLE_ALIAS_FILE_RELATION, FileRelationDao.Properties.RelatedObjectGuid.columnName))
							.append(leftJoin("TAB", INNER_TABLE_ALIAS_TAB, TabDao.Properties.Id.columnName, INNER_TABLE_ALIAS_COLUMN_CONFIG, ColumnConfigDao.Properties.TabId.columnName))
							// Planning section & planning
							.append(leftJoin("PLANNING_SECTION", INNER_TABLE_ALIAS_PLANNING_SECTION, PlanningSectionDao.Properties.Guid.columnName, INNER_TABLE_ALIAS_FILE_RELATION, FileRelationDao.Properties.RelatedObjectGuid.columnName))
							.append(leftJoin("PLANNING", INNER_TABLE_ALIAS_PLANNING, PlanningDao.Properties.Id.columnName, INNER_TABLE_ALIAS_PLANNING_SECTION, PlanningSectionDao.Properties.PlanningId.columnName))
							.append(" WHERE")
							.append(String.format(" %1$s.%2$s = %3$s", INNER_TABLE_ALIAS_FILE, FileDao.Properties.Deleted.columnName, 0)).append(" AND")
							.append(String.format(" %1$s.%2$s = %3$s", INNER_TABLE_ALIAS_FILE_RELATION, FileRelationDao.Properties.Deleted.columnName, 0)).append(" AND ")
							.append(typeIdWhereClause)
							.append(")");

					// orderRaw is appended after the earlier orderAsc, so the lower-case name only
					// orders files whose position and guid are equal.
					fileQueryBuilder
							.where(new WhereCondition.StringCondition(queryStr.toString()))
							.orderRaw(String.format("LOWER(%s) ASC", FileDao.Properties.Name.columnName))
							.build();

					// Only rows whose role is not 0 and that pass the IN condition are returned.
					files.addAll(fileQueryBuilder.list());
				}
				return files;
			}

			// Each fragment begins with a space so the pieces can be concatenated; e.g. ("NOTE",
			// "tbl_n", "GUID", "tbl_fr", "REL") gives " INNER JOIN NOTE AS tbl_n ON tbl_n.GUID =
			// tbl_fr.REL".
			private String innerJoin(String table, String alias, String column, String otherTableAlias, String otherColumn) {
				return String.format(" INNER JOIN %1$s AS %2$s ON %2$s.%3$s = %4$s.%5$s", table, alias, column, otherTableAlias, otherColumn);
			}

			// Same shape as innerJoin, but relation rows with no match in the joined table are
			// kept, with that table's columns null.
			private String leftJoin(String table, String alias, String column, String otherTableAlias, String otherColumn) {
				return String.format(" LEFT JOIN %1$s AS %2$s ON %2$s.%3$s = %4$s.%5$s", table, alias, column, otherTableAlias, otherColumn);
			}

			@Override
			public void onPostExecute() {
				FolderItem item;

				if (mSavedWithoutErrors) {
					if (files.size() > 0) {
						noItems.setVisibility(View.GONE);
						noItemsReadOnly.setVisibility(View.GONE);

						ArrayList<FolderItem> filesItems = new ArrayList<FolderItem>();

						// Converted in the order of files, so rows within a folder keep that
						// order.
						ArrayList<FileListItem> filesConverted = FileListItem.convertFileToFileListItem(files, isReadOnly, context);

						for (FileListItem file : filesConverted) {
							// Looks up the source File by the row id to read its folder.
							File nFile = File.getEntityFromIterableById(files, file.getItemId());
							Folder folder = nFile.getFolder();

							// 5: file item
							item = new FolderItem(5, file);

							Runnable onClickSimpleItem = clickListener(file, item);
							item.setOnClickListener(onClickSimpleItem);

							if (folder != null) {
								// -1: folder item
								FolderItem folderItem = new FolderItem(-1, folder);

								// Starter users get a flat list with no folder headers: foldered
								// files are added straight to the top level, and folders and
								// mapFilesFolded stay empty.
								if (loginManager.userIsStarter()) {
									listFolderItems.add(item);
								} else {
									// The first file of a folder adds the folder to folders, a
									// header row to the top level and a new child list; later
									// files in that folder are appended to that child list.
									if (mapFilesFolded.containsKey(folder)) {
										mapFilesFolded.get(folder).add(item);
									} else {
										folders.add(folder);
										listFolderItems.add(folderItem);
										ArrayList<FolderItem> filesFolded = new ArrayList<FolderItem>();
										filesFolded.add(item);
										mapFilesFolded.put(folder, filesFolded);
									}
								}
							} else {
								// Loose files wait in filesItems so they can be placed after the
								// sorted headers.
								filesItems.add(item);
								filesWithoutFolder.add(nFile);
							}
						}

						// Only pairs of folder headers are ordered, by ascending position; any
						// pair involving a file row compares as equal. E.g. headers at positions 2
						// and 0 end up as 0 then 2.
						Collections.sort(listFolderItems, new Comparator<FolderItem>() {
							@Override
							public int compare(FolderItem item1, FolderItem item2) {
								if (item1.type == -1 && item2.type == -1) {
									Folder folder1 = (Folder) item1.object;
									Folder folder2 = (Folder) item2.object;
									if (folder1.getPosition() > folder2.getPosition()) {
										return 1;
									} else if (folder1.getPosition().equals(folder2.getPosition())) {
										return 0;
									} else {
										return -1;
									}
								} else {
									return 0;
								}
							}
						});

						// Loose files go last, after every header.
						listFolderItems.addAll(filesItems);
					} else {
						// An empty result shows the no-permissions message when read-only and the
						// no-items message otherwise.
						noItems.setVisibility(isReadOnly ? View.GONE : View.VISIBLE);
						noItemsReadOnly.setVisibility(isReadOnly ? View.VISIBLE : View.GONE);
					}

					// A new adapter is set even for an empty result, so the view matches the
					// cleared lists.
					folderListAdapter = new FolderListAdapter(listFolderItems, mapFilesFolded, self, true);
					folderListAdapter.setColor(defaultColor);
					folderListView.setAdapter(folderListAdapter);
				}

				// The progress dialog is closed whether or not the load succeeded.
				if (this.progressDialog.isShowing()) {
					this.progressDialog.dismiss();
				}
			}
		};

		task.execute();

		if (!task.isShutdown()) {
			task.shutdown();
		}
	}
}
