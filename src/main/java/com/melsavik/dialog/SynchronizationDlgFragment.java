/*
 * Shows a dialog that starts a data synchronization. When the view is built, it keeps the screen
 * on, shows the last sync date from the default shared preferences and offers checkboxes for
 * student pictures and files. The sync button needs an internet connection and a current user
 * matching the last synced user. It then may run a pre-sync migration on a background task, with
 * the hosting activity told when the task starts and finishes, and starts SynchronizationTask only
 * once that succeeds. synchronizeFiles opens a file list dialog that targets this fragment.
 */
package com.melsavik.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melsavik.additio.CustomFragmentActivity;
import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.FloatingHelpLayout;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.DialogHelper;
import com.melsavik.helper.Helper;
import com.melsavik.synchronization.PreSyncManager;
import com.melsavik.synchronization.SynchronizationTask;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Clase que gestiona la sincronización de datos
 */
public class SynchronizationDlgFragment extends CustomDialogFragment {
	/**
	 * Inside the anonymous listeners and tasks, this refers to the listener, so the fragment is
	 * kept here to pass to CustomAlertDialog.
	 */
	private SynchronizationDlgFragment self = this;
	private View rootView;
	/**
	 * Set in onCreateView, so the sync listener and the pre-sync check rely on the view having
	 * been created first.
	 */
	private Context context;
	private FragmentManager fragmentManager;
	private CheckBox mChkSynchronizeAllData;
	private CheckBox mChkSynchronizeStudentsPictures;
	private CheckBox mChkSynchronizeFiles;
	private FloatingHelpLayout floatingHelp;
	private LoginAndLicenseManager loginManager;
	private RelativeLayout fragmentContainer;

	/**
	 * Returns a new instance of this dialog
	 */
	public static SynchronizationDlgFragment newInstance() {
		return new SynchronizationDlgFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set in onCreate so the style is in place before the dialog is built.
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.LoginDefaultDialog);

		if (!Constants.DEVELOPMENT_MODE) {
			FirebaseCrashlytics
					.getInstance()
					.log("SynchronizationDlgFragment");
		}
	}

	/**
	 * 
	 * Método para crear la vista
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
		// manten el dialog activo
		getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Window features only take effect before content is set, which happens after onCreateView
		// returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(false);
		// Clearing both flags lets the dialog window take focus and show the soft keyboard.
		getDialog().getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		// A fully transparent background lets only the inflated layout's own background show.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));

		rootView = inflater.inflate(R.layout.dlgfragment_synchronization, container,
				false);
		fragmentContainer = (RelativeLayout) rootView.findViewById(R.id.fragment_container);
		// The application context is used for the connectivity service and preferences.
		context = getActivity().getApplicationContext();
		fragmentManager = getActivity().getSupportFragmentManager();

		loginManager = LoginAndLicenseManager.getInstance();

		TypefaceTextView textSend = (TypefaceTextView) rootView.findViewById(R.id.txt_close);

		// Closing clears the keep-screen-on flag, hides the keyboard and dismisses; taps repeated
		// within the debounce interval are ignored.
		textSend.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
					@Override
					public void onDebouncedClick(View v) {
						getDialog().getWindow().clearFlags(
								WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						DialogHelper.hideDialogKeyboard(context, getDialog());
						dismiss();
					}
				});

		Button btn_synchronize = (Button) rootView.findViewById(R.id.btn_synchronize);
		btn_synchronize.setOnClickListener(syncrhonizationClickListener);

		// Obtenemos la Fecha de la última Sincronización
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		// With the empty default, txtLastSync keeps its layout text when no date has been stored.
		String lastSyncDate = sharedPref.getString(
				Constants.PREFS_LAST_SYNC_DATE, "");

		TypefaceTextView txtLastSync = (TypefaceTextView) rootView.findViewById(R.id.txt_last_sync);
		if (!lastSyncDate.isEmpty()) {
			// Joins the label and the stored date with one space, as "label date".
			txtLastSync.setText(String.format("%s %s", getString(R.string.sync_lastSyncDate), lastSyncDate));
		}

		mChkSynchronizeAllData = (CheckBox) rootView.findViewById(R.id.chck_synchronize_all_data);
		// Shown but disabled, so the user cannot toggle it.
		mChkSynchronizeAllData.setEnabled(false);

		mChkSynchronizeStudentsPictures = (CheckBox) rootView.findViewById(R.id.chck_synchronize_students_picture);
		mChkSynchronizeFiles = (CheckBox) rootView.findViewById(R.id.chck_synchronize_files);

		((MainActivity) getContext()).setDeviceNotRegisteredWasCalled(false);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Applied on every resume, and again on configuration change, so the dialog size follows
		// the current screen.
		setSyncDialogDimensions();
		if (rootView != null) {
			rootView.requestFocus();
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setSyncDialogDimensions();

		// Posted to the container's queue, so the floating help view is removed after the current
		// layout work and the field reset to null.
		fragmentContainer.post(new Runnable() {
			@Override
			public void run() {
				if (floatingHelp != null
						&& floatingHelp.getParent() != null) {
					fragmentContainer.removeView(floatingHelp);
				}
				floatingHelp = null;

			}
		});
	}

	/**
	 * Launch synchronization
	 */
	public OnClickListener syncrhonizationClickListener = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			// Without a connection, only a message dialog is shown and nothing is synced.
			if (Helper.verifyInternetConnection(connectivityManager)) {
				String lastSyncUserGuid = loginManager.getLastSyncUserGuid();
				String currentUserGuid = loginManager.getCurrentUserGuid();

				// A null or empty last sync user means no earlier sync is recorded, so any user
				// may sync. Otherwise the GUIDs must match: a last user A with current user B
				// shows the mismatch message.
				if (lastSyncUserGuid == null || lastSyncUserGuid.isEmpty()
						|| lastSyncUserGuid.equals(currentUserGuid)) {
					checkPreSyncDataForVersion(new Runnable() {
						@Override
						public void run() {
							SynchronizationTask synchronizationTask = new SynchronizationTask(
									SynchronizationDlgFragment.this);

							// The checkbox states are read when the Runnable runs, which can be
							// after a background migration, not at the moment of the click.
							synchronizationTask
									.synchronize(
											mChkSynchronizeStudentsPictures.isChecked(),
											mChkSynchronizeFiles.isChecked());

							// The command stack is cleared right after the synchronization is
							// started, on the same path.
							AppCommons appCommons = (AppCommons) context.getApplicationContext();
							appCommons.getCommandStackManager().clearCommands();
						}
					});
				} else {
					CustomAlertDialog dlg = new CustomAlertDialog(self,
							null);
					dlg.showMessageDialog(getString(R.string.sync_notSameLastSyncUser));
				}
			} else {
				CustomAlertDialog dlg = new CustomAlertDialog(
						SynchronizationDlgFragment.this, null);
				dlg.showMessageDialog(getString(R.string.noInternetConnection));
			}
		}
	};

	/**
	 * Runs onFinish at once when no pre-sync is needed; otherwise only after the background
	 * migration succeeds with the dialog still open. On failure an error message is shown and
	 * onFinish never runs.
	 */
	public void checkPreSyncDataForVersion(final Runnable onFinish) {
		final PreSyncManager preSyncManager = new PreSyncManager(context);
		if (!preSyncManager.checkIfNeedPreSync()) {
			onFinish.run();
		} else {
			// Kept so the progress can be closed even if the dialog is closed before the task ends.
			final CustomFragmentActivity activity = (CustomFragmentActivity) getActivity();
			// Paired with onTaskFinished in onPostExecute, which runs whether or not the dialog is
			// still added.
			activity.onTaskStarted();
			AdditioAsyncTask asyncTask = new AdditioAsyncTask() {
				// If neither callback has run by the time doInBackground returns, success stays
				// false and the failure message is shown with a null error.
				private Boolean success = false;
				private Exception error = null;

				@Override
				public void onPreExecute() {

				}

				@Override
				public void doInBackground() {
					// Runs on the background thread; the callback only records the outcome in the
					// fields, which onPostExecute reads.
					startPreSyncMigration(
							preSyncManager,
							new PreSyncManager.PreSyncManagerCallback() {
								@Override
								public void onSuccess() {
									success = true;
								}

								@Override
								public void onFailure(Exception exception) {
									success = false;
									error = exception;
								}
							});
				}

				@Override
				public void onPostExecute() {
					activity.onTaskFinished();
					// A dialog closed meanwhile has nothing left to sync from or report to.
					if (!isAdded()) {
						return;
					}
					if (success) {
						onFinish.run();
					} else {
						CustomAlertDialog dlg = new CustomAlertDialog(self, null);
						// The error is formatted into the failure string through its string form.
						dlg.showMessageDialog(String.format(getString(R.string.sync_finish_fail), error));
					}
				}
			};

			asyncTask.execute();

			if (!asyncTask.isShutdown()) {
				asyncTask.shutdown();
			}
		}
	}

	/**
	 * Delegates to PreSyncManager, handing over the callback that records the outcome.
	 */
	private void startPreSyncMigration(PreSyncManager preSyncManager,
									   PreSyncManager.PreSyncManagerCallback callback) {

		preSyncManager.checkPreSyncDataForVersion(callback);
	}

	/**
	 * Synchronize files
	 */
	public void synchronizeFiles() {
		DialogFragment apiPublishDlgFragment = FileSyncListDlgFragment
				.newInstance();
		// The file list dialog targets this fragment with request code 95, so it can reach back to
		// this fragment.
		apiPublishDlgFragment.setTargetFragment(this, 95);
		apiPublishDlgFragment.setShowsDialog(true);
		// Retained across configuration changes and added without a container, so it shows as its
		// own dialog.
		apiPublishDlgFragment.setRetainInstance(true);

		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		fragmentTransaction.add(apiPublishDlgFragment, null);
		// Commits even if the activity's state has already been saved, at the cost of the addition
		// being lost if that state is restored.
		fragmentTransaction.commitAllowingStateLoss();
	}
}
