/*
 * Lists the document files that need syncing with the user's S3 bucket and drives the transfers
 * from one dialog. onStart calls loadList, which reads document rows off the UI thread and splits
 * them into downloads (no local file) and uploads (local file exists). It then asks
 * SyncFilesToS3Manager for the bucket listing, which comes back through
 * didFinishLoadAllFilesFromBucket. That method keeps only the items worth transferring, builds the
 * list sections, checks quota and network, and starts the first transfer. Each didFinishSyncFile
 * starts the next one through the shared index currentRequest, unless insufficientSpaceMode is
 * set. The dialog closes once checkIfAllRequestAreFinished sees every transfer COMPLETED.
 */
package com.melsavik.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.melsavik.adapter.FileSyncListAdapter;
import com.melsavik.adapter.FileSyncListItem;
import com.melsavik.adapter.FileSyncSectionListAdapter;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.LoadFilesFromS3CallbackInterface;
import com.melsavik.custom.SyncFile;
import com.melsavik.custom.SyncFileDownload;
import com.melsavik.custom.SyncFileUpload;
import com.melsavik.custom.SyncFilesToS3CallbackInterface;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.Helper;
import com.melsavik.model.File;
import com.melsavik.model.FileDao;
import com.melsavik.synchronization.SyncFilesToS3Manager;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.greenrobot.dao.query.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

public class FileSyncListDlgFragment extends CustomDialogFragment implements SyncFilesToS3CallbackInterface<SyncFile>, LoadFilesFromS3CallbackInterface {

	private Context context;
	/**
	 * Holds this instance for the anonymous listeners that build a CustomAlertDialog from inside a
	 * callback.
	 */
	FileSyncListDlgFragment self;
	private View rootView;
	private ListView listView;
	private List<File> files;
	/**
	 * Filled by loadList with files whose local path is missing. didFinishLoadAllFilesFromBucket
	 * filters them into a separate list, so this list itself is never narrowed.
	 */
	private ArrayList<FileSyncListItem> downloadListItems;
	/**
	 * Filled by loadList with files present on disk. didFinishLoadAllFilesFromBucket replaces its
	 * contents in place, and the same instance is then given to both the uploads section adapter
	 * and the manager.
	 */
	private ArrayList<FileSyncListItem> uploadListItems;
	private FileSyncSectionListAdapter sectionAdapter;

	private FileDao fileDao;
	private SyncFilesToS3Manager syncFilesS3Manager;
	private ProgressDialog progressDialog;
	private LoginAndLicenseManager loginManager;
	
	/**
	 * Index into the combined list of downloads followed by uploads that syncNextResource walks;
	 * it is reset to 0 before a sync run starts.
	 */
	private int currentRequest;
	/**
	 * When true, a finished transfer does not chain to the next one, and a failed transfer
	 * refreshes the space panel instead.
	 */
	private boolean insufficientSpaceMode;
	
	/**
	 * Selects the warning text in showInsufficientSpaceInfoMessageWithS3Size; any value other than
	 * MESSAGE_TYPE_LOW_SPACE gets the insufficient-space text.
	 */
	private final int MESSAGE_TYPE_LOW_SPACE = 0;
	private final int MESSAGE_TYPE_INSUFFICIENT_SPACE = 1;
	/**
	 * Used bucket size as reported by the listing, treated as a byte count (it is passed to
	 * humanReadableByteCount). It grows locally when a transfer fails in insufficient-space mode.
	 */
	private long s3FolderSize;
	
	
	/**
	 * Empty constructor required for DialogFragment (do not add any
	 * other constructor in order to avoid Fragment.instantiate(...) issues.
	 * 
	 */
	public FileSyncListDlgFragment() {
		self = this;
		
	}
	
	public static FileSyncListDlgFragment newInstance() {
		return new FileSyncListDlgFragment();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(STYLE_NORMAL, 0);

		if (!Constants.DEVELOPMENT_MODE) {
			FirebaseCrashlytics.getInstance().log("FileSyncListDlgFragment");
		}
	}

	public void onResume() {
		super.onResume();

		setFileDialogDimensions();
	}

	public void onPause() {
		super.onPause();
		
		// Pauses every transfer whenever the dialog leaves the foreground; nothing here resumes
		// them automatically.
		syncFilesS3Manager.pauseAll();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Clears the target fragment reference each time state is saved.
		setTargetFragment(null, -1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Window features must be requested before the dialog's content is set, which is why this
		// runs first in onCreateView.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(false);
		// A transparent window background lets the inflated layout draw its own background and
		// edges.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		context = getActivity().getApplicationContext();
		fileDao = ((AppCommons) context.getApplicationContext()).getDaoSession().getFileDao();

		// inflate screen layout
		rootView = inflater.inflate(R.layout.dlgfragment_file_sync_list, container, false);

		listView = (ListView) rootView.findViewById(android.R.id.list);

		// Get LoginAndLicenseManager instance
		loginManager = LoginAndLicenseManager.getInstance();
		
		insufficientSpaceMode = false;

		// This fragment is passed as both the sync callback and the bucket-listing callback, so
		// every transfer event and the listing result come back to the methods below.
		syncFilesS3Manager = new SyncFilesToS3Manager(context, this, this);
		
		s3FolderSize = 0;

		progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);

		// Initialise cancel button
		TypefaceTextView buttonCancel = (TypefaceTextView) rootView.findViewById(R.id.txt_cancel);
		buttonCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {

			@Override
			public void onDebouncedClick(View v) {

				// Confirming the prompt goes through finishSyncShowingMessage(false), which shows
				// the success warning and dismisses this dialog on OK.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						finishSyncShowingMessage(false);
					}
				};

				// Show message
				CustomAlertDialog customAlertDialog = new CustomAlertDialog(FileSyncListDlgFragment.this, listener);
				customAlertDialog.showConfirmDialog("", context.getResources().getString(R.string.syncFiles_syncNotFinished));
				
				// Transfers are paused as soon as the prompt appears, so declining it leaves them
				// paused until the user taps play on a row.
				syncFilesS3Manager.pauseAll();

			}
		});
		
        LinearLayout layoutNoSpace = (LinearLayout) rootView.findViewById(R.id.layout_no_space);
        // The quota panel stays hidden until showInsufficientSpaceInfoMessageWithS3Size makes it
        // visible.
        layoutNoSpace.setVisibility(View.GONE);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		downloadListItems = new ArrayList<>();
		uploadListItems = new ArrayList<>();

		sectionAdapter = new FileSyncSectionListAdapter(context);

	}

	@Override
	public void onStart() {
		super.onStart();

		// refresh list
		refreshList();
	}

	/**
	 * Wraps one list in a FileSyncListAdapter and registers it under its title;
	 * getAdapterForSection later finds it by that same localized string. The ListView adapter is
	 * set again on each call. The play callback finds the SyncFile in the manager's download or
	 * upload list with the same file id, toggles it, and redraws the button from the resulting
	 * transfer state.
	 */
	private void addSectionAdapter(final String sectionTitle, ArrayList<FileSyncListItem> list) {

		FileSyncListAdapter adapter = new FileSyncListAdapter(context, list, R.layout.list_item_file_sync, new FileSyncListAdapter.ActionsCallback() {

			@Override
			public void OnPlay(View v, final Long resourceId) {
				
				final ImageView imageButton = (ImageView) v;
				SyncFile itemSelected = null;
				// The section is chosen by comparing titles, so the play button searches only the
				// manager list that matches the row's section.
				if (sectionTitle.equals(context.getResources().getString(R.string.syncFiles_downloads))) {
					Collection<SyncFileDownload> filesDownload = Collections2.filter(syncFilesS3Manager.getSyncFilesToDownload(), new Predicate<SyncFileDownload>() {
					
						@Override
						public boolean apply(SyncFileDownload t) {
							return Objects.equals(t.getFile().getId(), resourceId);
						}
						});
					if (filesDownload.size() > 0) {
						itemSelected = (SyncFileDownload) filesDownload.toArray()[0];
					}
				} else {
					Collection<SyncFileUpload> filesUpload = Collections2.filter(syncFilesS3Manager.getSyncFilesToUpload(), new Predicate<SyncFileUpload>() {
						
						@Override
						public boolean apply(SyncFileUpload t) {
							return Objects.equals(t.getFile().getId(), resourceId);
						}
						});
					if (filesUpload.size() > 0) {
						itemSelected = (SyncFileUpload) filesUpload.toArray()[0];
					}
				}
				
				// A row with no matching SyncFile, for example before the manager lists were set,
				// makes the tap do nothing.
				if (itemSelected != null) {
					startPauseSyncFile(itemSelected);
					
					TransferState ts = null;
					if (itemSelected.getClass().equals(SyncFileUpload.class)) {
						ts = ((SyncFileUpload) itemSelected).getTransferState();
						
					} else {
						ts = ((SyncFileDownload) itemSelected).getTransferState();
					}		
					
					setImageForPlayButton(imageButton, ts);
				
					imageButton.invalidate();
				}

			}
		});

		sectionAdapter.addSection(sectionTitle, adapter);
		listView.setAdapter(sectionAdapter);

	}

	/*
	 * Refresh dialog dimensions on configuration changes
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		setFileDialogDimensions();
	}

	public void refreshList() {

		loadList();
	}
	
	
	/**
	 * Only uploads are checked; downloads always return true. Example: used 900, file size 200,
	 * limit 1000 gives 1100 > 1000, so the result is false.
	 */
	public Boolean checkIfSyncFileHasSpaceInS3Folder(SyncFile syncFile) {
		
		Boolean result = true;
		Boolean isUpload = syncFile.getClass().equals(SyncFileUpload.class);
		
		if (isUpload) {
			long maxS3FolderSize = (long) loginManager.getCurrentUserMaxS3Space();
			if (s3FolderSize + syncFile.getFile().getSize() > maxS3FolderSize) {
				result = false;
			}
		} 
		
		return result;
	}
	



	/**
	 * Toggles a transfer: IN_PROGRESS is paused and any other state is started. If the file would
	 * not fit in the bucket, only a message is shown. syncNextResource also uses this method to
	 * start files.
	 */
	public void startPauseSyncFile(SyncFile syncFile) {
		
		if (checkIfSyncFileHasSpaceInS3Folder(syncFile)) {
			Boolean isDownload = syncFile.getClass().equals(SyncFileDownload.class);
			
			if (isDownload) {
				SyncFileDownload syncFileDownload = (SyncFileDownload) syncFile;

				if (syncFileDownload.getTransferState() == TransferState.IN_PROGRESS) {
					syncFilesS3Manager.pause(syncFileDownload);
				} else {
					syncFilesS3Manager.start(syncFileDownload);
				}
			}
			else {
				SyncFileUpload syncFileUpload = (SyncFileUpload) syncFile;

				if (syncFileUpload.getTransferState() == TransferState.IN_PROGRESS) {
					syncFilesS3Manager.pause(syncFileUpload);
				} else {
					syncFilesS3Manager.start(syncFileUpload);
				}
			}
		} else {
			CustomAlertDialog customAlertDialog = new CustomAlertDialog(this, null);
			customAlertDialog.showMessageDialog(context.getResources().getString(R.string.syncFiles_fileHasNotSpaceInS3));

		}
		
	}

	/**
	 * Runs after the bucket listing loads. An upload item is dropped when its GUID already appears
	 * in the bucket. A download item is kept only when its GUID appears there. The method then
	 * fills the sections, hands both lists to the manager, and either reports that nothing is left
	 * or checks space and connectivity before starting.
	 */
	@Override
	public void didFinishLoadAllFilesFromBucket(List<S3ObjectSummary> s3Objects, long folderSize, final String errorMessage) {
		
		s3FolderSize = folderSize;
		
		// Filter resources to upload
		ArrayList<FileSyncListItem> uploadListItemCopy = new ArrayList<>(uploadListItems);
		ArrayList<FileSyncListItem> downloadListItemCopy = new ArrayList<>();
		
		
		for (S3ObjectSummary objectSummary : s3Objects) {
			// The GUID is the part of the key's last path segment before its first dot. Example:
			// "docs/abc.pdf" splits to "abc.pdf", then to "abc".
			String[] key = (objectSummary.getKey().split("/"));
			
			if (key.length > 0) {
				
				// split takes a regex, so the dot is quoted; an unquoted "." would match every
				// character and leave no parts.
				String[] fileName = key[key.length - 1].split(Pattern.quote("."));
				if (fileName.length > 0){
					final String fileGUID = fileName[0];
					
					
					Collection<FileSyncListItem> files = Collections2.filter(uploadListItemCopy, new Predicate<FileSyncListItem>() {
						
						@Override
						public boolean apply(FileSyncListItem t) {
							return t.getItemGuid().equals(fileGUID);
						}
					});
					
					if (files.size() > 0) {
						// Only the first match is removed, so each bucket object cancels at most
						// one pending upload.
						uploadListItemCopy.remove(files.toArray()[0]);
					}
					
					files = Collections2.filter(downloadListItems, new Predicate<FileSyncListItem>() {
						
						@Override
						public boolean apply(FileSyncListItem t) {
							return t.getItemGuid().equals(fileGUID);
						}
					});
					
					if (files.size() > 0) {
						downloadListItemCopy.add((FileSyncListItem) files.toArray()[0]);
					}
				}
			}
		}
		
		// Calculate files to upload size
		long uploadFileToMb = 0;
		// Totals getItemSize over the uploads still pending. The total is added to s3FolderSize
		// below, so both are taken to use the same unit.
		for (FileSyncListItem item : uploadListItemCopy) {
			uploadFileToMb = uploadFileToMb + item.getItemSize();
		}
		
		uploadListItems.clear();
		uploadListItems.addAll(uploadListItemCopy);
		
		// Downloads are added before uploads, so that section comes first, and a section is added
		// only when it has items.
		if (downloadListItemCopy.size() > 0) {
			addSectionAdapter(context.getResources().getString(R.string.syncFiles_downloads), downloadListItemCopy);
		}
		if (uploadListItems.size() > 0) {
			addSectionAdapter(context.getResources().getString(R.string.syncFiles_uploads), uploadListItems);
		}
		
		// The manager receives exactly the lists shown, and its SyncFile lists become the queue
		// that syncNextResource and checkIfAllRequestAreFinished read.
		syncFilesS3Manager.setFilesToUpload(uploadListItems);
		syncFilesS3Manager.setFilesToDownload(downloadListItemCopy);	


		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		// With nothing to transfer and no error, OK leads to the success warning and then
		// dismissal. With an error, OK dismisses directly.
		if (downloadListItemCopy.size() == 0 && uploadListItems.size() == 0) {

			CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (errorMessage == null) {
						finishSyncShowingMessage(false);
					} else {
						dismiss();
					}
					
					
				}
			});
			
			// No dialog is shown while the host activity is finishing.
			if (requireActivity().isFinishing()) {
				return;
			}

			try {
				if (errorMessage == null) {
					customAlertDialog.showMessageDialog(context.getResources().getString(R.string.syncFiles_nothingToSync));
				} else {
					String message = errorMessage;
					// Server clock-skew errors are swapped for a localized message; any other
					// error text is shown as received.
					if (errorMessage.contains("RequestTimeTooSkewed")) {
						message = context.getResources().getString(R.string.sincro_error_request_time_too_skewed);
					}
					customAlertDialog.showMessageDialog(String.format(context.getResources().getString(R.string.sync_finish_fail), message));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else { // resources to sync
			// Check storage size
			double sizeToS3 = s3FolderSize + uploadFileToMb;
			
			double maxS3FolderSize = loginManager.getCurrentUserMaxS3Space();
			double sizeUsedS3 = s3FolderSize;
			
			// Integer percent of the quota already used. Example: 800 used of 1000 gives 80, which
			// shows the low-space panel when uploads exist. If used plus pending uploads reaches
			// the limit, the insufficient-space text is shown instead.
			int percentageS3 = (int) ((sizeUsedS3 / maxS3FolderSize) * 100);
			
			if (checkInternetConnection()) {
					
				if ((percentageS3 >= 80 && uploadListItems.size() > 0) || maxS3FolderSize <= sizeToS3) {
					if (maxS3FolderSize <= sizeToS3) {
						showInsufficientSpaceInfoMessageWithS3Size(s3FolderSize, MESSAGE_TYPE_INSUFFICIENT_SPACE);
					} else {
						showInsufficientSpaceInfoMessageWithS3Size(s3FolderSize, MESSAGE_TYPE_LOW_SPACE);
					}
				}
				
				if (checkIfWifiIsAvailable()) {
					
					// Transfers start automatically only over Wi-Fi, when the pending uploads fit,
					// and when usage is under 80% or there is nothing to upload. Otherwise the
					// user must start files one by one, and each one passes the per-file space
					// check.
					if ((maxS3FolderSize > sizeToS3) && (percentageS3 < 80 || uploadListItems.size() == 0)) {
						
						insufficientSpaceMode = false;
						currentRequest = 0;
						syncNextResource();
						
					} else {
						// Sets the mode that stops chaining, so no transfer starts by itself in
						// this case.
						insufficientSpaceMode = true;
						currentRequest = 0;
					}
					
				} else {

					CustomAlertDialog customAlertDialog = new CustomAlertDialog(this, null);
					customAlertDialog.showMessageDialog(context.getResources().getString(R.string.syncFiles_noWifiAvailableAlert));

				}
			} else {

				CustomAlertDialog customAlertDialog = new CustomAlertDialog(this, null);
				customAlertDialog.showMessageDialog(context.getResources().getString(R.string.noInternetConnection));
			}
		}
		
		
	}

	/**
	 * Called by the manager when a transfer ends. Completion is checked before the next file is
	 * started, so the final file's callback can open the finish message.
	 */
	@Override
	public void didFinishSyncFile(SyncFile syncFile, Boolean result) {
		
		if (result) {		// Update file
			// On success the sync file is cast to SyncFileDownload, and its local path is stored
			// on the File row and saved.
			SyncFileDownload syncFileDownload = (SyncFileDownload) syncFile;
			syncFile.getFile().setPath(syncFileDownload.getFilePath());
			
			syncFile.getFile().setPreventIncrementLocalCounterLastupdate(true);
			syncFile.getFile().update();
		}
		
		checkIfAllRequestAreFinished();
		
		if (!insufficientSpaceMode) {
			syncNextResource();
		} else {
			// In insufficient-space mode a failed transfer adds the file's size, plus its
			// thumbnail's size, to the tracked bucket usage. java.io.File.length gives 0 for a
			// missing thumbnail.
			if (!result) {
				s3FolderSize += syncFile.getFile().getSize();
				String thumbnailPath = syncFile.getFile().getThumbnailImageURL(context);
				if (thumbnailPath != null && !thumbnailPath.isEmpty()) {
					java.io.File thumb = new java.io.File(thumbnailPath);
					s3FolderSize += thumb.length();
				}
				showInsufficientSpaceInfoMessageWithS3Size(s3FolderSize, MESSAGE_TYPE_INSUFFICIENT_SPACE);
			}
		}
		
	}

	/**
	 * Cancel and pause events only recheck completion; they do not advance currentRequest.
	 */
	@Override
	public void didCancelSyncFile(SyncFile syncFile) {
		checkIfAllRequestAreFinished();
	}

	@Override
	public void didPauseSyncFile(SyncFile syncFile) {
		checkIfAllRequestAreFinished();
	}

	/**
	 * Completion is rechecked first, and then a failure dialog is shown with the exception text or
	 * the clock-skew message.
	 */
	@Override
	public void didFailSyncFile(SyncFile syncFile, Exception exception) {
		checkIfAllRequestAreFinished();
		
		
		String exceptionMessage = "";
		if (exception != null) {
			exceptionMessage = exception.toString();
			if (exception.getMessage() != null && exception.getMessage().contains("RequestTimeTooSkewed")) {
				exceptionMessage = context.getResources().getString(R.string.sincro_error_request_time_too_skewed);
			}

			// Exceptions are sent to Crashlytics only outside development mode, the same as the
			// screen log in onCreate.
			if (!Constants.DEVELOPMENT_MODE) {
				FirebaseCrashlytics.getInstance().recordException(exception);
			}
		}
		
		CustomAlertDialog customAlertDialog = new CustomAlertDialog(this, null);
		customAlertDialog.showMessageDialog(String.format(context.getResources().getString(R.string.sync_finish_fail), exceptionMessage));
	}

	/**
	 * Finds the row whose file id matches the transfer in the download or upload section, stores
	 * the new progress on it, and rebinds that row only if it is currently on screen.
	 */
	@Override
	public void onProgressChanged(final SyncFile syncFile) {
				
		FileSyncListAdapter data = null;	
		if (syncFile.getClass().equals(SyncFileDownload.class)) {
			data = (FileSyncListAdapter) sectionAdapter.getAdapterForSection(context.getResources().getString(R.string.syncFiles_downloads));
		} else {
			data = (FileSyncListAdapter) sectionAdapter.getAdapterForSection(context.getResources().getString(R.string.syncFiles_uploads));
		}
				
		if (data != null) {
			
			Collection<FileSyncListItem> items = Collections2.filter(data.getItems(), new Predicate<FileSyncListItem>() {

				@Override
				public boolean apply(FileSyncListItem t) {
					return Objects.equals(t.getFile().getId(), syncFile.getFile().getId());
				}
			});
			
			if (items.size() > 0) {
				FileSyncListItem item = (FileSyncListItem) items.toArray()[0];
				item.setProgress(syncFile.getCurrentProgress());

				// The ListView keeps child views only for visible rows, so child index equals
				// adapter position minus the first visible position. Rows scrolled off screen pick
				// up the stored progress the next time they are bound.
				int index = listView.getFirstVisiblePosition();
				int lastIndex = listView.getLastVisiblePosition();
				View v = null;

				for (int i = index; i <= lastIndex; i++) {

					v = listView.getChildAt(i - index);

					FileSyncListAdapter.ViewHolder holder = (FileSyncListAdapter.ViewHolder) v.getTag();
					if (holder != null) {
						if (holder.getResourceId() == item.getItemId()) {

							// Rebind the visible row so it shows the new progress
							RelativeLayout layout = (RelativeLayout) listView.getAdapter().getView(i, v, listView);
							return;
						}
					}

				}
			}
			
			
			
		}
		
	}

	/**
	 * Works like onProgressChanged but stores the transfer state and invalidates the rebound row,
	 * so its icon reflects the new state.
	 */
	@Override
	public void onTransferStateChanged(TransferState state, final SyncFile syncFile) {
		
		FileSyncListAdapter data = null;
		if (syncFile.getClass().equals(SyncFileDownload.class)) {
			data = (FileSyncListAdapter) sectionAdapter.getAdapterForSection(context.getResources().getString(R.string.syncFiles_downloads));
		} else {
			data = (FileSyncListAdapter) sectionAdapter.getAdapterForSection(context.getResources().getString(R.string.syncFiles_uploads));
		}

		if (data != null) {
		
			Collection<FileSyncListItem> items = Collections2.filter(data.getItems(), new Predicate<FileSyncListItem>() {

				@Override
				public boolean apply(FileSyncListItem t) {
					return Objects.equals(t.getFile().getId(), syncFile.getFile().getId());
				}
			});

			if (items.size() > 0) {
				FileSyncListItem item = (FileSyncListItem) items.toArray()[0];
				item.setTransferState(state);

				int index = listView.getFirstVisiblePosition();
				int lastIndex = listView.getLastVisiblePosition();
				View v = null;

				for (int i = index; i <= lastIndex; i++) {

					v = listView.getChildAt(i - index);

					FileSyncListAdapter.ViewHolder holder = (FileSyncListAdapter.ViewHolder) v.getTag();
					if (holder != null) {
						if (holder.getResourceId() == item.getItemId()) {

							v = listView.getAdapter().getView(i, v, listView);
							v.invalidate();

							return;
						}
					}
				}
			}
		}
	}
	
	
	private Boolean checkInternetConnection() {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return Helper.verifyInternetConnection(connMgr);
	}
	
	private Boolean checkIfWifiIsAvailable() {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return Helper.verifyInternetConnectionIsWifi(connMgr);
	}
	
	/**
	 * Scans the downloads and then the uploads and stops at the first item that is not COMPLETED.
	 * Only when every item is COMPLETED does it show the finish messages. Two empty lists also
	 * count as finished.
	 */
	private void checkIfAllRequestAreFinished() {

		Boolean allRequestFinished = true;
		int i = 0;
		while (i < syncFilesS3Manager.getSyncFilesToDownload().size() && allRequestFinished) {
			if (syncFilesS3Manager.getSyncFilesToDownload().get(i).getTransferState() != TransferState.COMPLETED) {
				allRequestFinished = false;
			}
			i++;
		}
		if (allRequestFinished) {
			i = 0;
			
			while (i < syncFilesS3Manager.getSyncFilesToUpload().size() && allRequestFinished) {
				if (syncFilesS3Manager.getSyncFilesToUpload().get(i).getTransferState() != TransferState.COMPLETED) {
					allRequestFinished = false;
				}
				i++;
			}
			
			if (allRequestFinished) {
				finishSyncShowingMessage(true);
			}
		}
	}
	
	/**
	 * Starts one unfinished file per call. Example: queue [D1 completed, D2, U1] with
	 * currentRequest 0 skips D1, starts D2 and leaves currentRequest at 2, so the next
	 * didFinishSyncFile starts U1. Once the index passes the end, it does nothing.
	 */
	private void syncNextResource(){
		
		List<SyncFile> items = new ArrayList<SyncFile>();
		items.addAll(syncFilesS3Manager.getSyncFilesToDownload());
		items.addAll(syncFilesS3Manager.getSyncFilesToUpload());
		
		// Downloads come first because the combined list is rebuilt the same way on every call,
		// which keeps currentRequest pointing at the same entries.
		if (currentRequest < items.size()) {
			SyncFile syncFile = items.get(currentRequest);
			TransferState transferState = null;
			
			if (syncFile.getClass().equals(SyncFileUpload.class)) {
				transferState = ((SyncFileUpload) syncFile).getTransferState();
			} else {
				transferState = ((SyncFileDownload) syncFile).getTransferState();
			}
			
			// Completed items are skipped by recursion, so a run of completed items costs one
			// nested call each.
			if (transferState == TransferState.COMPLETED) {	// Passamos al siguiente elemento
				currentRequest++;
				syncNextResource();
			} else {
				startPauseSyncFile(syncFile);
				currentRequest++;
			}
		}
		
		
	}
	
	
	/**
	 * With true, a "sync finished" message comes first and its OK opens the success warning. With
	 * false, the success warning is shown at once. Either way, dismissal happens from that
	 * warning.
	 */
	private void finishSyncShowingMessage(Boolean showMessage) {
		if (showMessage) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showSynchronizationFinishedOk();
					
				}
			};

			CustomAlertDialog customAlertDialog = new CustomAlertDialog(this, listener);
			customAlertDialog.showMessageDialog(context.getResources().getString(R.string.syncFiles_syncFinished));

		}
		else {
			showSynchronizationFinishedOk();
		}
	}
	
	
	/**
	 * If the warning cannot be shown, the exception is caught and the dialog is dismissed anyway,
	 * so the user is not left on the list.
	 */
	private void showSynchronizationFinishedOk() {
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismiss();

			}
		};

		try {
			CustomAlertDialog customAlertDialog = new CustomAlertDialog(this, listener);
			customAlertDialog.showWarningDialog(context.getResources().getString(R.string.alert), String.format(context.getResources().getString(R.string.sync_finish_success)));
		} catch (Exception ex) {
			ex.printStackTrace();
			dismiss();
		}
	}
	
	
	/**
	 * The parameter shadows the s3FolderSize field, so callers choose which figure is displayed.
	 * The method fills in text, percent and warning, then colors the bar: green under 80%, orange
	 * from 80 to 89%, red at 90% and above.
	 */
	private void showInsufficientSpaceInfoMessageWithS3Size(long s3FolderSize, int messageType) {
		
		LinearLayout layoutNoSpace = (LinearLayout) rootView.findViewById(R.id.layout_no_space);
		
		
		double maxS3FolderSize = loginManager.getCurrentUserMaxS3Space();
		double space = s3FolderSize;
		// Example: 450 used of 500 gives (int) 90.0 = 90, which shows the red bar.
		int percentage = (int) ((space / maxS3FolderSize) * 100);
		
		String sizeText = File.humanReadableByteCount(s3FolderSize, false);
		String maxSpaceText = File.humanReadableByteCount((long) maxS3FolderSize, false);
		TypefaceTextView txtSize = (TypefaceTextView) rootView.findViewById(R.id.txt_space_size);
		txtSize.setText(String.format("%s / %s", sizeText, maxSpaceText));
		
		TypefaceTextView txtPercentage = (TypefaceTextView) rootView.findViewById(R.id.txt_space_percent);
		txtPercentage.setText(String.format("%s%s", percentage, "%"));
		
		TypefaceTextView txtWarning = (TypefaceTextView) rootView.findViewById(R.id.txt_no_space);
		
		if (messageType == MESSAGE_TYPE_LOW_SPACE) {
			txtWarning.setText(context.getResources().getString(R.string.syncFiles_lowSpace_alert));
		} else {
			txtWarning.setText(context.getResources().getString(R.string.syncFiles_insufficientSpace_alert));
		}
		
		
		ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar_space);
		progressBar.setMax(100);
		progressBar.setProgress(percentage);
		
		ColorDrawable backgroundColorDrawable = new ColorDrawable(context.getResources().getColor(R.color.progress_background));
        
        ColorDrawable greenColorDrawable = new ColorDrawable(context.getResources().getColor(R.color.rubric_green));
        ColorDrawable orangeColorDrawable = new ColorDrawable(context.getResources().getColor(R.color.progress_orange));
        ColorDrawable redColorDrawable = new ColorDrawable(context.getResources().getColor(R.color.rubric_red));
        
        // A horizontal scale of 1.0 lets the ProgressBar's level clip the fill across the whole
        // width, and -1 leaves the height unscaled.
        ScaleDrawable progressDrawableGreen = new ScaleDrawable(greenColorDrawable, Gravity.LEFT, 1.0f, -1);
        ScaleDrawable progressDrawableOrange = new ScaleDrawable(orangeColorDrawable, Gravity.LEFT, 1.0f, -1);
        ScaleDrawable progressDrawableRed = new ScaleDrawable(redColorDrawable, Gravity.LEFT, 1.0f, -1);
        
        // ProgressBar finds its layers by these ids, so background, secondaryProgress and progress
        // must be assigned in this order.
        Drawable[] layersGreen = {backgroundColorDrawable, backgroundColorDrawable, progressDrawableGreen};
        LayerDrawable progressGreen = new LayerDrawable(layersGreen);
        progressGreen.setId(0, android.R.id.background);
        progressGreen.setId(1, android.R.id.secondaryProgress);
        progressGreen.setId(2, android.R.id.progress);
        
        Drawable[] layersOrange = {backgroundColorDrawable, backgroundColorDrawable, progressDrawableOrange};
        LayerDrawable progressOrange = new LayerDrawable(layersOrange);
        progressOrange.setId(0, android.R.id.background);
        progressOrange.setId(1, android.R.id.secondaryProgress);
        progressOrange.setId(2, android.R.id.progress);
        
        Drawable[] layersRed = {backgroundColorDrawable, backgroundColorDrawable, progressDrawableRed};
        LayerDrawable progressRed = new LayerDrawable(layersRed);
        progressRed.setId(0, android.R.id.background);
        progressRed.setId(1, android.R.id.secondaryProgress);
        progressRed.setId(2, android.R.id.progress);
		
		// A new drawable is built on every call, so repeated calls recolor the bar for the updated
		// percentage.
		if (percentage < 80) {
			progressBar.setProgressDrawable(progressGreen);
		} else if (percentage >= 80 && percentage < 90) {
			progressBar.setProgressDrawable(progressOrange);
		} else {
			progressBar.setProgressDrawable(progressRed);
		}
		
		
		layoutNoSpace.setVisibility(View.VISIBLE);
		layoutNoSpace.invalidate();
        
	}
	
	
	/**
	 * The pause icon means the transfer is running; every other state, including COMPLETED, shows
	 * the download icon.
	 */
	private void setImageForPlayButton(ImageView btnPlay, TransferState ts) {
		
		if (ts == TransferState.IN_PROGRESS) {
			btnPlay.setImageResource(R.drawable.btn_file_pause);
		} else {
			btnPlay.setImageResource(R.drawable.btn_file_download);
		}
	}
	
	
	/**
	 * Rebuilds both lists and a fresh section adapter, then fills them off the UI thread. On
	 * success it requests the bucket listing, and its result continues in
	 * didFinishLoadAllFilesFromBucket. On error it only hides the loading dialog.
	 */
	private void loadList() {

		AdditioAsyncTask additioAsyncTask = new AdditioAsyncTask() {

			Boolean mSavedWithoutErrors = true;

			// Fresh lists and a fresh adapter are created here, so a refresh does not keep
			// sections from an earlier load.
			@Override
			public void onPreExecute() {
				// Empty lists
				downloadListItems = new ArrayList<>();
				uploadListItems = new ArrayList<>();
				sectionAdapter = new FileSyncSectionListAdapter(context);

				progressDialog.setMessage(context.getResources().getString(R.string.loading));
				progressDialog.show();
			}

			@Override
			public void doInBackground() {

				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

				try {
					
					// Threads
					Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

					// Get collection instance from database
					Query<File> query = fileDao.queryBuilder().where(FileDao.Properties.Type.eq(File.TYPE_DOCUMENT)).orderAsc(FileDao.Properties.Position, FileDao.Properties.Guid).build();
					// Only document-type rows are read, ordered by Position and then Guid, and
					// that order carries into both sections.
					files = new ArrayList<File>(query.list());
					
					ArrayList<File> downloadFiles = new ArrayList<File>();
					ArrayList<File> uploadFiles = new ArrayList<File>();
					
					for (File file : files) {
						
						// A file counts as a download when its path is null, empty or points to
						// nothing on disk; otherwise it is an upload.
						if (file.getPath() == null || file.getPath().isEmpty() || !(new java.io.File(file.getPath())).exists()) {
							downloadFiles.add(file);
						} else {
							uploadFiles.add(file);
						}
					}
					
										
					downloadListItems.addAll(new ArrayList<>(FileSyncListItem.convertFileToFileSyncListItem(downloadFiles)));
					uploadListItems.addAll(new ArrayList<>(FileSyncListItem.convertFileToFileSyncListItem(uploadFiles)));
					
				} catch (Exception ex) {
					ex.printStackTrace();
					mSavedWithoutErrors = false;
				}
			}

			@Override
			public void onPostExecute() {
				// The loading dialog stays up on success, and didFinishLoadAllFilesFromBucket
				// dismisses it.
				if (mSavedWithoutErrors) {
					syncFilesS3Manager.loadAllFilesFromBucket();

				} else {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			}
		};

		// The executor is shut down right after the task is submitted, so each loadList call uses
		// its own task instance.
		additioAsyncTask.execute();

		// Shutting down executor
		if (!additioAsyncTask.isShutdown()) {
			additioAsyncTask.shutdown();
		}
	}

	
	

}
