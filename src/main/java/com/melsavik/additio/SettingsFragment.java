/*
 * Builds and drives the app's settings screen: a non-scrolling RecyclerView filled with titled
 * sections, each backed by a SettingsListAdapter of SettingsListItems. load() rebuilds every
 * section from scratch on each call, reading stored Settings rows and the login, license and
 * premium state, and gives each tappable row a running position number that one shared click
 * listener later switches on. Switch rows write their Settings back through SettingsDao at once,
 * while tappable rows open dialogs or activities whose results return through onActivityResult
 * under a request code and usually end in reload() or refreshMenuAndSettings(). Device calendar
 * work, license validation and user profile loading run as AdditioAsyncTask jobs, and calendar
 * permission answers arrive in onRequestPermissionsResult.
 */
package com.melsavik.additio;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.adapter.SettingsListAdapter;
import com.melsavik.adapter.SettingsListItems;
import com.melsavik.adapter.SettingsSectionListAdapter;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.FloatingHelpLayout;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.dialog.ChangeLanguageDlgFragment;
import com.melsavik.dialog.ConsoleDlgFragment;
import com.melsavik.dialog.ContactSupportDlgFragment;
import com.melsavik.dialog.FileStorageDlgFragment;
import com.melsavik.dialog.GroupCalendarVisibilityDlgFragment;
import com.melsavik.dialog.HelpDlgFragment;
import com.melsavik.dialog.LoginDlgFragment;
import com.melsavik.dialog.RecommendCenterDlgFragment;
import com.melsavik.dialog.StudentFullNameFormatPickerDlgFragment;
import com.melsavik.dialog.SyncDaysDlgFragment;
import com.melsavik.dialog.SynchronizationDlgFragment;
import com.melsavik.dialog.UserProfileDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.ConstantsEnvironment;
import com.melsavik.domain.FileManager;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.domain.MagicWandFullCicle;
import com.melsavik.domain.PremiumManager;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.CalendarService.CalendarService;
import com.melsavik.helper.CalendarService.CalendarServiceExtended;
import com.melsavik.helper.DropBoxController;
import com.melsavik.helper.Helper;
import com.melsavik.helper.StarterLimitationsHelper;
import com.melsavik.helper.onboarding.OnboardingDependencies;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Event;
import com.melsavik.model.Settings;
import com.melsavik.model.SettingsDao;
import com.melsavik.model.User;
import com.melsavik.model.UserDao;
import com.melsavik.synchronization.BaseURLManager;
import com.melsavik.synchronization.SynchronizationManager;
import com.haibison.android.lockpattern.LockPatternActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.rdrei.android.dirchooser.DirectoryChooserFragment;

/**
 * Settings Menu Fragment
 *
 */
public class SettingsFragment extends AdditioFragment {
    /**
     * Lets the anonymous listeners and tasks below reach the fragment without qualifying this; it
     * refers to the same instance as SettingsFragment.this.
     */
    private final SettingsFragment self = this;

    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult matches them to
     * decide whether to toggle the create-calendar setting (0) or the show-personal-events setting
     * (1).
     */
    private final static int MY_PERMISSIONS_REQUEST_CREATE_ADDITIO_CALENDAR = 0;
    private final static int MY_PERMISSIONS_REQUEST_SHOW_PERSONAL_CALENDAR = 1;

    /**
     * Keys that loadSettingsItems switches on to pick a section's row labels; they are lookup keys
     * only and do not follow display order, for example the user section, shown first, uses 7.
     * SETTINGS_SECTION_TYPE returns the section titles rather than rows.
     */
    private final static int SETTINGS_SECTION_TYPE = 0;
    private final static int BACKUP_SECTION_TYPE = 1;
    private final static int STUDENT_SECTION_TYPE = 2;
    private final static int HOLIDAYS_SECTION_TYPE = 3;
    private final static int INFORMATION_SECTION_TYPE = 5;
    private final static int SUBSCRIPTION_SECTION_TYPE = 4;
    private final static int GENERAL_SECTION_TYPE = 6;
    private final static int USER_SECTION_TYPE = 7;
    private final static int RECOMMENDATIONS_SECTION_TYPE = 9;
    private final static int SYNC_SECTION_TYPE = 10;
    private final static int CALENDAR_SECTION_ITEMS = 8;


    /**
     * Kept so onConfigurationChanged can find layout_main again; it stays null until onCreateView
     * runs, which onConfigurationChanged checks before using it.
     */
    private View rootView;
    @BindView(R.id.fragment_container)
    RelativeLayout fragmentContainer;
    @BindView(R.id.rv_settings_list)
    RecyclerView listView;
    @BindView(R.id.txt_title)
    TypefaceTextView txtTitle;
    /**
     * Created by showDirectoryChooser; onSelectDirectory and onCancelChooser dismiss it, so both
     * assume the chooser has been shown first.
     */
    private DirectoryChooserFragment mDialog;
    /**
     * Taken from the container in onCreateView and used for resources, DAO access and dialogs
     * throughout, including from inside background tasks.
     */
    private Context context;
    private LoginAndLicenseManager loginAndLicenseManager;
    private PremiumManager premiumManager;
    /**
     * Shared between the two chained profile tasks: loadUserData creates and shows it, and either
     * its own failure path or loadUserProfileDlgFragment dismisses it.
     */
    private ProgressDialog progressDialog;
    private DaoSession mDaoSession;

    /**
     * Built by setVersion and shown on the last information row; it is rebuilt when the console
     * changes the server environment.
     */
    private String version;
    private DropBoxController dpc;
    /**
     * Dropbox login state read once in onCreateView and used as the initial state of the backup
     * switch on each load.
     */
    private Boolean backupActive;
    /**
     * Passed to Helper.verifyInternetConnection before the profile and about actions and in the
     * profile task's failure path.
     */
    private ConnectivityManager cm;
    private FloatingHelpLayout floatingHelp;
    /**
     * Mirrors the hide-help setting: load() sets it from the stored value, the help switch updates
     * it, and it decides whether floatingHelp is shown.
     */
    private Boolean hideHelp = false;

    /**
     * Binds the views, fetches shared managers from the application, sizes the main panel for
     * device type and orientation, reads Dropbox state and the version label, and adds the
     * floating help; the list itself is filled later by load().
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        // The container's context is read before any other setup, so this method assumes it is
        // given a non-null container.
        context = container.getContext();
        Helper.resetLocale(context);
        // ButterKnife fills the @BindView fields from rootView; listView, txtTitle and
        // fragmentContainer must not be touched before this call.
        ButterKnife.bind(this, rootView);

        loginAndLicenseManager = LoginAndLicenseManager.getInstance();

        premiumManager = ((AppCommons) context.getApplicationContext()).getPremiumManager();
        mDaoSession = ((AppCommons) context.getApplicationContext()).getDaoSession();

        ((SimpleItemAnimator) listView.getItemAnimator()).setSupportsChangeAnimations(false);
        // This layout manager refuses vertical scrolling, so the RecyclerView never scrolls on its
        // own; setHasFixedSize(false) lets its size follow its content.
        listView.setLayoutManager(new LinearLayoutManager(context) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        listView.setHasFixedSize(false);

        // The panel width derives from the smallest screen width: on a tablet 95% of it (600
        // becomes 570), on a phone in landscape 120% (400 becomes 480) with the modal background,
        // and in portrait exactly the smallest width on white. The casts assume layout_main sits
        // in a LinearLayout.
        int smallestWidth = Helper.getSmallestScreenWidth(context);

        RelativeLayout layoutMain = (RelativeLayout) rootView.findViewById(R.id.layout_main);
        ViewGroup.LayoutParams layoutParams = layoutMain.getLayoutParams();
        if (((AppCommons) getActivity().getApplicationContext()).getIsTablet()) {
            ((LinearLayout.LayoutParams) layoutParams).width = (int) (smallestWidth * 0.95f);
        } else {
            // On phones the outer container padding and the panel margins are removed, so only the
            // computed width limits the panel.
            LinearLayout container_ = (LinearLayout) rootView.findViewById(R.id.ll_container);
            container_.setPadding(0, 0, 0, 0);

            LinearLayout.LayoutParams layoutParamsTemp = (LinearLayout.LayoutParams) layoutParams;
            layoutParamsTemp.setMargins(0, 0, 0, 0);

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ((LinearLayout.LayoutParams) layoutParams).width = (int) (smallestWidth * 1.2f);
                layoutMain.setBackground(getResources().getDrawable(R.drawable.modal_background));
            } else {
                ((LinearLayout.LayoutParams) layoutParams).width = smallestWidth;
                layoutMain.setBackgroundColor(getResources().getColor(R.color.background_white));
            }
        }
        layoutMain.setLayoutParams(layoutParams);

        // The Dropbox controller is a shared instance; onResume asks it to recheck its login state
        // before each refresh.
        dpc = DropBoxController.getInstance(context);
        backupActive = dpc.isLoggedIn();

        // Runs before the first load() so the version row already has its label.
        setVersion();

        // The help view must exist before load() ends, because load() sets its visibility without
        // a null check.
        addFloatingHelp();

        cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        return rootView;
    }

    /**
     * Re-checks the Dropbox session and rebuilds both the main menu and this list, so changes made
     * elsewhere show when the screen comes back.
     */
    public void onResume() {
        super.onResume();

        //Check if dropbox is connected
        dpc.checkLogInStatus();
        refreshMenuAndSettings();
    }

    /**
     * The first fill of the list happens here, after onCreateView has bound the views; load() runs
     * before super.onActivityCreated.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        load();
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Completes a calendar switch whose permission had to be requested. The switch listener
     * reverted the switch while asking, so here the stored value is flipped instead: a stored
     * "true" becomes "false" and anything else becomes "true". A denied or empty result changes
     * nothing, and the list is refreshed only after a grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        final FragmentActivity activity = self.getActivity();
        if (requestCode == MY_PERMISSIONS_REQUEST_CREATE_ADDITIO_CALENDAR) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Settings settings = Settings.getCreateAdditioCalendar(((AppCommons) activity.getApplicationContext()).getDaoSession());
                boolean enableAdditioCalendar = true;
                if ("true".equals(settings.getValue())) {
                    enableAdditioCalendar = false;
                    settings.setValue("false");
                } else {
                    settings.setValue("true");
                }
                settings.getDao(activity).update(settings);
                String calendarName = context.getResources().getString(R.string.device_calendar_title);
                // enableAdditioCalendar holds the value just written, so a flip to "true" creates
                // the device calendar named by device_calendar_title and copies events into it,
                // while a flip to "false" deletes it.
                if (enableAdditioCalendar) {
                    createCalendarTask(calendarName);
                } else {
                    deleteCalendarTask(calendarName);
                }
                refreshMenuAndSettings();
            }
        } else if (requestCode == MY_PERMISSIONS_REQUEST_SHOW_PERSONAL_CALENDAR) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Settings settings = Settings.getShowPersonalCalendarEvents(((AppCommons) activity.getApplicationContext()).getDaoSession());
                if ("true".equals(settings.getValue())) {
                    settings.setValue("false");
                } else {
                    settings.setValue("true");
                }
                settings.getDao(activity).update(settings);
                refreshMenuAndSettings();
            }
        }
    }

    /**
     * Dispatches results from dialogs and activities opened by this fragment, keyed by the code
     * each was given through setTargetFragment or startActivityForResult: 31 about, 36 name
     * format, 53 language, 74 login and synchronization, 87 file storage, 133 sync days, 139
     * console, 40 and 41 lock pattern, 100 user profile. Codes not listed fall through to the
     * superclass.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 31) {
            if (resultCode == Activity.RESULT_OK) {
                // The about dialog may ask for the developer console; a missing showConsole extra
                // counts as false. Extras are assumed present on RESULT_OK. The console reports
                // back under 139.
                boolean show = intent.getExtras().containsKey("showConsole") ?
                        intent.getExtras().getBoolean("showConsole") : false;
                if (show) {
                    DialogFragment consoleDialog = ConsoleDlgFragment.newInstance();
                    consoleDialog.setTargetFragment(this, 139);
                    consoleDialog.setShowsDialog(true);
                    consoleDialog.show(getFragmentManager(), "consoleDlgFragment");
                }
            }
        } else if (requestCode == 36 || requestCode == 133) {
            // Name format (36) and sync alert days (133) only change labels in this list, so a
            // reload is enough.
            reload();
        } else if (requestCode == 53) {
            // A language change also affects the main menu, so the menu is rebuilt along with this
            // list.
            reload();
            ((MainActivity) getActivity()).loadMenu();
        } else if (requestCode == 74) {
            // After a successful login or synchronization dialog the periodic license check is
            // restarted and the license validated straight away.
            if (resultCode == Activity.RESULT_OK) {
                ((AppCommons) context.getApplicationContext()).startLoginManagerCheckLicense();
                validateUserLicense();
            }
        } else if (requestCode == 87) {
            // Storage location changed
            if (intent != null && intent.getExtras() != null) {
                // The file storage dialog returns the previous directory and an external-folders
                // flag. With the flag set the directory chooser opens and its choice arrives in
                // onSelectDirectory; otherwise the user is offered a copy from the old path. The
                // list reloads in every case, even when no extras came back.
                Bundle responseBundle = intent.getExtras();
                String oldFilePath = responseBundle.getString("SETTINGS_FILE_DIRECTORY_HAS_CHANGED");
                boolean showExternalFolders = responseBundle.getBoolean("SETTINGS_FILE_EXTERNAL_STORAGE_DIRECTORY_KEY");
                if (showExternalFolders) {
                    showDirectoryChooser();
                } else {
                    askUserToCopyFilesFromOldPath(oldFilePath);
                }
            }
            reload();
        } else if (requestCode == 128 || requestCode == 239) {
            refreshMenuAndSettings();
        } else if (requestCode == 139) {
            // The console selects a server environment by numeric code. Code 7 also limits
            // synchronization to uploads, and code 8 with a non-empty serverIp switches to that
            // custom base URL; an empty serverIp leaves only the environment set. The version
            // label is rebuilt so its environment suffix matches.
            if (resultCode == Activity.RESULT_OK && intent.getExtras().containsKey("serverCode")) {
                int serverCode = intent.getExtras().getInt("serverCode");
                BaseURLManager.setBaseURLFromEnvironment(serverCode);
                String customUrl = "";
                if (intent.getExtras().containsKey("serverIp")) {
                    customUrl = intent.getExtras().getString("serverIp");
                }
                if (serverCode == 7) {
                    BaseURLManager.setOnlySyncUploads(true);
                } else if (serverCode == 8 && customUrl.length() > 0) {
                    BaseURLManager.setCustomBaseURL(customUrl);
                }
                setVersion();
                reload();
            }
        } else if (requestCode == 40) {
            // A newly drawn pattern comes back as chars and is saved as the PIN string on the user
            // with row id 1; a null DAO skips saving. Either way the list reloads so the
            // protection switch shows the stored state, and configuration mode is turned off
            // afterwards.
            if (resultCode == Activity.RESULT_OK) {
                char[] pin = intent.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
                UserDao userDao = ((AppCommons) context.getApplicationContext()).getDaoSession().getUserDao();
                if (userDao != null) {
                    User user = userDao.loadByRowId(1);
                    user.setPin(String.valueOf(pin));
                    userDao.update(user);
                }
                reload();
                ((MainActivity) getActivity()).setLockPatternActivityCalled(true);
            } else {
                reload();
            }
            ((MainActivity) getActivity()).setModeConfiguration(false);
        } else if (requestCode == 41) {
            // A confirmed pattern comparison removes the PIN, turning protection off. The reload
            // and MainActivity flags run for RESULT_OK, RESULT_CANCELED (0) and result codes 2 and
            // 3; any other code leaves the screen as it was.
            if (resultCode == Activity.RESULT_OK) {
                UserDao userDao = ((AppCommons) context.getApplicationContext()).getDaoSession().getUserDao();
                if (userDao != null) {
                    User user = userDao.loadByRowId(1);
                    user.setPin(null);
                    userDao.update(user);
                }
            }
            if (resultCode == Activity.RESULT_OK || resultCode == 0 || resultCode == 2 || resultCode == 3) {
                reload();
                ((MainActivity) getActivity()).setLockPatternActivityCalled(true);
                ((MainActivity) getActivity()).setModeConfiguration(false);
            }
        } else if (requestCode == 99) {
            if (resultCode == Activity.RESULT_OK) {
                refreshMenuAndSettings();
            }
        } else if (requestCode == 100) {
            // Any result under 100, whatever its resultCode, logs the current user out and stops
            // the license checker. If a premium purchase is recorded the screen only refreshes;
            // otherwise LoginActivity is started and the hosting activity finished.
            loginAndLicenseManager.logoutCurrentUser();
            AppCommons app = ((AppCommons) context.getApplicationContext());
            app.stopLoginManagerCheckLicense(getActivity().getApplicationContext());
            if (app.getIsPremiumPurchased()) {
                refreshMenuAndSettings();
            } else {
                Intent intentLogin = new Intent(getActivity(), LoginActivity.class);
                getActivity().startActivity(intentLogin);
                getActivity().finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * On phones the panel width is recomputed for the new orientation, 1.2 times the smallest
     * width in landscape and exactly that width in portrait; the background set in onCreateView is
     * not changed here. Tablets keep their width from creation. The list is then rebuilt and the
     * floating help replaced.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (!((AppCommons) context.getApplicationContext()).getIsTablet() && rootView != null) {
            RelativeLayout layoutMain = (RelativeLayout) rootView.findViewById(R.id.layout_main);
            if (layoutMain != null) {
                int smallestWidth = Helper.getSmallestScreenWidth(context);
                ViewGroup.LayoutParams layoutParams = layoutMain.getLayoutParams();
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    layoutParams.width = (int) (smallestWidth * 1.2f);
                } else {
                    layoutParams.width = smallestWidth;
                }
                layoutMain.setLayoutParams(layoutParams);
            }
        }
        reload();
        // Replacing the help view is posted to the container so it runs after the current
        // configuration handling; the old view is removed only if still attached, and floatingHelp
        // is nulled so addFloatingHelp builds a fresh one instead of re-adding the old instance.
        fragmentContainer.post(new Runnable() {
            @Override
            public void run() {
                if (floatingHelp != null && floatingHelp.getParent() != null) {
                    fragmentContainer.removeView(floatingHelp);
                }
                floatingHelp = null;
                addFloatingHelp();
            }
        });
    }


    /**
     * Action when a new directory is selected
     *
     * @param directory
     */
    public void onSelectDirectory(String directory) {
        // The current destination is read before the settings change so it can be offered as the
        // copy source afterwards. The chosen directory is stored and the storage setting set to
        // "2", which load() shows with the external storage label because only "1" gives the
        // internal one.
        String oldFileDir = FileManager.getFileDestinationDir(context, Constants.ADDITIO_RESOURCES_FOLDER);
        Settings settings = Settings.getFileStorageExternalDirectorySettings(((AppCommons) context.getApplicationContext()).getDaoSession());
        settings.setValue(directory);
        ((AppCommons) context.getApplicationContext()).getDaoSession().getSettingsDao().update(settings);

        settings = Settings.getFileStorageSetting(((AppCommons) context.getApplicationContext()).getDaoSession());
        settings.setValue("2");
        ((AppCommons) context.getApplicationContext()).getDaoSession().getSettingsDao().update(settings);

        // Reloading before the copy prompt lets the file storage row already show the new choice
        // while the user decides.
        reload();
        mDialog.dismiss();

        // Ask user if he wants to copy files from old folder
        askUserToCopyFilesFromOldPath(oldFileDir);
    }

    /**
     * Action when the cancel button is pressed
     */
    public void onCancelChooser() {
        // Cancelling the chooser returns to the file storage dialog instead of leaving the screen.
        mDialog.dismiss();
        showFileStorageSettings();
    }

    /**
     * Show chooser for selecting a new storage directory
     */
    public void showDirectoryChooser() {
        // The chooser is created with Additio_Files and the stored external directory, and is
        // shown through the activity's platform fragment manager rather than the support one used
        // elsewhere.
        mDialog = DirectoryChooserFragment.newInstance("Additio_Files",
                Settings.getFileStorageExternalDirectorySettings(((AppCommons) context.getApplicationContext()).getDaoSession()).getValue());
        mDialog.show(getActivity().getFragmentManager(), null);
    }

    /**
     * Show file storage settings
     */
    public void showFileStorageSettings() {
        // Passes the current storage setting and the external directory to the dialog; its result
        // comes back under 87.
        String settingsExternalDirectory = Settings.getFileStorageExternalDirectorySettings(((AppCommons) context.getApplicationContext()).getDaoSession()).getValue();
        Settings settings = Settings.getFileStorageSetting(((AppCommons) context.getApplicationContext()).getDaoSession());
        DialogFragment fileStorageDialog = FileStorageDlgFragment.newInstance(settings, settingsExternalDirectory);
        fileStorageDialog.setTargetFragment(this, 87);
        fileStorageDialog.setShowsDialog(true);
        fileStorageDialog.show(getFragmentManager(), "fileStorageDlgFragment");
    }

    /**
     * Ask user if he wants to copy the old files
     *
     * @param oldPath
     */
    public void askUserToCopyFilesFromOldPath(final String oldPath) {
        // Offers a copy only when the old path is non-empty, the new destination is non-empty and
        // differs from it, and the old path still holds files; choosing the same folder again
        // therefore shows nothing. The copy runs only on the positive button, inside the click
        // handler.
        if (oldPath != null && !oldPath.isEmpty()) {
            final String newPath = FileManager.getFileDestinationDir(context, Constants.ADDITIO_RESOURCES_FOLDER);
            if (!newPath.isEmpty() && !newPath.equals(oldPath) && FileManager.pathContainsFiles(oldPath)) {
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            FileManager.copyAllFilesFromDirectory(context, oldPath, newPath);
                        }
                    }
                };

                new CustomAlertDialog(SettingsFragment.this, dialogListener).showConfirmDialogCustom(getString(R.string.importStudents_confirmTitle),
                        getString(R.string.file_moveOldFiles), getString(R.string.yes), getString(R.string.no));
            }
        }
    }

    /**
     * Guards load() with isAdded(), since load() needs getString and getActivity and may be
     * reached from callbacks after the fragment has been detached.
     */
    public void reload() {
        if (isAdded()) {
            load();
        }
    }

    /**
     * Runs only for a logged-in user. The periodic license check is stopped first and restarted
     * once the explicit check completes. checkUserLicenseForCurrentUser calls runLicenseValidate
     * when done, and that posts showDialogRunnable to the main looper, because it shows dialogs
     * and rebuilds views.
     */
    private void validateUserLicense() {
        if (loginAndLicenseManager != null && loginAndLicenseManager.userIsLogged()) {
            ((AppCommons) context.getApplicationContext()).stopLoginManagerCheckLicense(getActivity());
            AdditioAsyncTask getAdditioNodeInformationAsyncTask = new AdditioAsyncTask() {

                @Override
                public void onPreExecute() {
                    loginAndLicenseManager.retryNotifyToServerUserIsSubscribed((CustomFragmentActivity) self.getActivity());
                }

                @Override
                public void doInBackground() {

                    try {
                        final Runnable showDialogRunnable = new Runnable() {
                            public void run() {
                                AppCommons app = ((AppCommons) context.getApplicationContext());
                                app.startLoginManagerCheckLicense();
                                // An invalid license shows a dialog only while the app is in the
                                // foreground: customers with at least one subscription get the
                                // expired-license dialog, everyone else the plans for new users. A
                                // valid license either forces a password reset or just refreshes
                                // the menu and list.
                                if (!loginAndLicenseManager.checkIfCurrentLicenseIsValid()) {
                                    if (AppCommons.isInForeground()) {
                                        if (loginAndLicenseManager.getCurrentUserSubscriptionsCount() > 0 && loginAndLicenseManager.getCurrentUserCustomer()) {
                                            loginAndLicenseManager.showExpiredLicense(getFragmentManager(), false);
                                        } else {
                                            loginAndLicenseManager.showPlansToNewUser(getFragmentManager(), false);
                                        }
                                    }
                                } else {
                                    if (loginAndLicenseManager.getCurrentForceChangePassword()) {
                                        loginAndLicenseManager.showResetPassword(self, getFragmentManager());
                                    } else {
                                        refreshMenuAndSettings();
                                    }
                                }
                            }
                        };
                        Runnable runLicenseValidate = new Runnable() {
                            public void run() {
                                new Handler(Looper.getMainLooper()).post(showDialogRunnable);
                            }
                        };
                        loginAndLicenseManager.checkUserLicenseForCurrentUser(runLicenseValidate, null);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }

                @Override
                public void onPostExecute() {
                }
            };
            getAdditioNodeInformationAsyncTask.execute();
            if (!getAdditioNodeInformationAsyncTask.isShutdown()) {
                getAdditioNodeInformationAsyncTask.shutdown();
            }
        }
    }

    /**
     * The activity may be gone when a callback arrives, so the menu rebuild is skipped on null;
     * reload() has its own isAdded guard.
     */
    private void refreshMenuAndSettings() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            mainActivity.loadMenu();
        }
        reload();
    }

    /**
     * Reuses the held help view and only creates one when none is held, then attaches it to the
     * fragment container.
     */
    private void addFloatingHelp() {
        if (floatingHelp == null) {
            floatingHelp = new FloatingHelpLayout(context, this);
        }
        floatingHelp.addToContainer(fragmentContainer, false);
    }

    /**
     * Builds "versionName (versionCode)", or an empty string if the package lookup fails, then
     * appends an environment tag. The prefix is DEV_ when any development or billing flag is set,
     * else PROD_. Environment 0 adds nothing, 1 to 10 add a named tag, and any other value adds
     * the bare prefix; environment 8 without flags gives "name (code) (PROD_BETA)".
     */
    private void setVersion() {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = String.format("%s (%s)", pInfo.versionName, pInfo.versionCode);
        } catch (Exception ex) {
            version = "";
        }

        String prefixLabel = "PROD_";
        String aditionalLabel = "";
        boolean isDebugOptions = Constants.DEVELOPMENT_MODE || ConstantsEnvironment.BILLING_DEVELOPER_MODE || ConstantsEnvironment.IS_PURCHASED;

        if (isDebugOptions) {
            prefixLabel = "DEV_";
        }

        switch (BaseURLManager.getEnvironmentTypeFromBaseURL()) {
            case 0:
                break;
            case 1:
                aditionalLabel = String.format("%s%s", prefixLabel, "DEV1");
                break;
            case 2:
                aditionalLabel = String.format("%s%s", prefixLabel, "DEV2");
                break;
            case 3:
                aditionalLabel = String.format("%s%s", prefixLabel, "DEV3");
                break;
            case 4:
                aditionalLabel = String.format("%s%s", prefixLabel, "DEV4");
                break;
            case 5:
                aditionalLabel = String.format("%s%s", prefixLabel, "DEV5");
                break;
            case 6:
                aditionalLabel = String.format("%s%s", prefixLabel, "DEV6");
                break;
            case 7:
                aditionalLabel = String.format("%s%s", prefixLabel, "PRE");
                break;
            case 8:
                aditionalLabel = String.format("%s%s", prefixLabel, "BETA");
                break;
            case 9:
                aditionalLabel = String.format("%s%s", prefixLabel, "DEMOS");
                break;
            case 10:
                aditionalLabel = String.format("%s%s", prefixLabel, "CUSTOM");
                break;
            default:
                aditionalLabel = prefixLabel;
                break;
        }

        if (!aditionalLabel.isEmpty()) {
            version = String.format("%s (%s)", version, aditionalLabel);
        }
    }

    /**
     * Rebuilds the whole list with one new SettingsSectionListAdapter, adding a section per group,
     * each backed by a new SettingsListAdapter, and reassigning it to listView after each section.
     * listPosition numbers the tappable rows in display order and is also advanced for hidden rows
     * and sections, so each action keeps a fixed number, from 0 for the user profile to 12 for
     * about, that the click listener at the end switches on.
     */
    private void load() {
        txtTitle.setText(getString(R.string.settings_title));

        final User user = ((AppCommons) context.getApplicationContext()).getCurrentUser();

        String[] itemSettings = loadSettingsItems(SETTINGS_SECTION_TYPE);
        boolean userIsLogged = loginAndLicenseManager.userIsLogged();
        // A center user is a logged-in user with a school id of 0 or more; for them the
        // recommendation rows are left out further down.
        boolean isAdditioCenter = false;
        if (userIsLogged && loginAndLicenseManager.getCurrentUserSchoolId() >= 0) {
            isAdditioCenter = true;
        }

        final SettingsDao settingsDao = ((AppCommons) context.getApplicationContext()).getDaoSession().getSettingsDao();

        int listPosition = 0;
        //////////////////////////////////// USER SECTION///////////////////////////////////////////////////
        String[] itemUser = loadSettingsItems(USER_SECTION_TYPE);

        ArrayList<SettingsListItems> itemList = new ArrayList<SettingsListItems>();

        for (int row = 0; row < itemUser.length; row++) {
            final SettingsListItems item = new SettingsListItems();
            item.setItemIndex(row);
            item.setItemLabel("");
            item.setItemDescription(itemUser[row]);
            item.setItemHasSwitch(false);

            // Row 0 is the login or user profile entry and takes position 0; on tablets the
            // logged-in user's email becomes its label, cut to 27 characters plus "..." when
            // longer than 30, so a 35-character address shows as 30 characters.
            if (row == 0) {
                if (loginAndLicenseManager.userIsLogged()) {
                    item.setItemDescription(getString(R.string.settings_userProfile));
                    if (((AppCommons) getActivity().getApplicationContext()).getIsTablet()) {
                        String emailLabel = loginAndLicenseManager.getCurrentUserEmail();
                        if (emailLabel != null && !emailLabel.isEmpty()) {
                            if (emailLabel.length() > 30) {
                                emailLabel = String.format("%s...", emailLabel.substring(0, 27));
                            }
                            item.setItemLabel(emailLabel);
                        }
                    }
                }
                item.setItemPosition(listPosition++);
            } else {
                // Row 1 is the PIN protection switch, on only when a current user exists and has a
                // stored PIN.
                item.setItemHasSwitch(true);
                if (user != null) {
                    if (user.getPin() != null) {
                        item.setSwitchOn(true);
                    } else {
                        item.setSwitchOn(false);
                    }
                } else {
                    item.setSwitchOn(false);
                }

                // Turning the switch on, or having no user or PIN, starts pattern creation under
                // 40; turning it off with a PIN present asks for the existing pattern first under
                // 41 and clears it only on success. Configuration mode is set before leaving for
                // the pattern screen and reset in onActivityResult.
                item.setSwitchAction(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ((MainActivity) self.getActivity()).setModeConfiguration(true);

                        item.setSwitchOn(isChecked);

                        if (isChecked || user == null || user.getPin() == null) {
                            Intent setupuser = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN,
                                    null, context.getApplicationContext(), LockPatternActivity.class);
                            startActivityForResult(setupuser, 40);
                        } else {
                            Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN,
                                    null, context.getApplicationContext(), LockPatternActivity.class);
                            intent.putExtra(LockPatternActivity.EXTRA_PATTERN, user.getPin().toCharArray());
                            startActivityForResult(intent, 41);
                        }
                    }
                });
            }
            itemList.add(item);
        }

        //////////////////////////////////// DROPBOX SONTROLS (BACKUP) //////////////////////////////
        if (!loginAndLicenseManager.checkIfUserCanSynchronize() && !loginAndLicenseManager.userIsStarter()) {
            listPosition++;
            String[] itemBackup = loadSettingsItems(BACKUP_SECTION_TYPE);

            for (int row = 0; row < itemBackup.length; row++) {
                final SettingsListItems item = new SettingsListItems();
                item.setItemIndex(row);
                item.setItemDescription(itemBackup[row]);
                item.setItemHasSwitch(true);
                item.setSwitchOn(backupActive);

                // Toggling starts the Dropbox login flow or logs out; this switch state is not
                // stored in Settings.
                item.setSwitchAction(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        item.setSwitchOn(isChecked);

                        if (isChecked) {
                            dpc.logIn(getActivity());
                        } else {
                            dpc.logOut();
                        }
                    }
                });
                itemList.add(item);
            }
        }

        // One section adapter holds every section; the user rows, with any backup row appended, go
        // in under the first title.
        final SettingsSectionListAdapter adapter = new SettingsSectionListAdapter(context);
        SettingsListAdapter userListAdapter = new SettingsListAdapter(context, itemList, R.layout.list_item_settings);
        adapter.addSection(itemSettings[0], userListAdapter);
        listView.setAdapter(adapter);

        //////////////////////////////////// SYNCRHOIZATION ///////////////////////////////////////////////////
        if (loginAndLicenseManager.checkIfUserCanSynchronize() || loginAndLicenseManager.userIsStarter()) {
            String[] itemSynchronization = loadSettingsItems(SYNC_SECTION_TYPE);
            itemList = new ArrayList<SettingsListItems>();

            for (int row = 0; row < itemSynchronization.length; row++) {
                final SettingsListItems item = new SettingsListItems();
                item.setItemIndex(row);
                item.setItemDescription(itemSynchronization[row]);

                if (row == 0) {
                    item.setItemPosition(listPosition++);
                    item.setItemHasSwitch(false);
                    itemList.add(item);
                } else if (row == 1 && !loginAndLicenseManager.userIsStarter()) {
                    final Settings settingHideSyncMenuAlert = Settings.getHideSyncMenuAlert(((AppCommons) context.getApplicationContext()).getDaoSession());
                    item.setItemHasSwitch(true);
                    item.setSwitchOn(settingHideSyncMenuAlert.getValue().equals("true"));
                    item.setSettings(settingHideSyncMenuAlert);
                    item.setSwitchAction(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // The listener takes its Settings from the button's tag, so it relies
                            // on the adapter tagging each switch with the Settings given through
                            // setSettings.
                            Settings tempSettings = (Settings) buttonView.getTag();
                            tempSettings.setValue(isChecked ? "true" : "false");
                            item.setSwitchOn(isChecked);
                            settingsDao.update(tempSettings);
                        }
                    });
                    itemList.add(item);

                } else if (row == 2 && !loginAndLicenseManager.userIsStarter()) {
                    item.setItemPosition(listPosition++);
                    item.setItemHasSwitch(false);
                    // The label pairs the stored day count with the singular word only for "1",
                    // giving "1 day" but "7 days".
                    Settings settingSyncAlertDays = Settings.getSyncAlertDays(((AppCommons) context.getApplicationContext()).getDaoSession());
                    item.setItemLabel(String.format("%s %s", settingSyncAlertDays.getValue(),
                            settingSyncAlertDays.getValue().equals("1") ? context.getString(R.string.day) : context.getString(R.string.days)));
                    itemList.add(item);

                }
            }
            SettingsListAdapter subListAdapter = new SettingsListAdapter(context, itemList, R.layout.list_item_settings);
            adapter.addSection(itemSettings[1], subListAdapter);
            listView.setAdapter(adapter);
            if (loginAndLicenseManager.userIsStarter()) {
                listPosition++;
            }

        } else {
            listPosition++;
        }

        /////////////////////////////////////////// SETTINGS ///////////////////////////////////////
        String[] itemGeneral = loadSettingsItems(GENERAL_SECTION_TYPE);
        itemList = new ArrayList<SettingsListItems>();

        for (int row = 0; row < itemGeneral.length; row++) {
            // Row 4, file storage, is shown only when not on Chromium, the plan is Plus and the
            // user is a starter; otherwise it is skipped but position 4 is still consumed, keeping
            // later positions fixed. Row 0, language, takes position 3.
            if (row == 4 && (Helper.getIsChromium(context)
                    || premiumManager == null || !premiumManager.isCurrentSubscriptionPlanPlus() || !loginAndLicenseManager.userIsStarter())) {
                listPosition++;
                continue;
            }
            final SettingsListItems item = new SettingsListItems();
            item.setItemIndex(row);
            item.setItemDescription(itemGeneral[row]);
            if (row != 0) {
                if (row == 1) {
                    item.setItemHasArrow(false);
                    item.setItemHasSwitch(true);
                    // A missing Settings row defaults the quotes switch to on.
                    Settings setting = Settings.getShowQuotesAtStartup(((AppCommons) context.getApplicationContext()).getDaoSession());
                    item.setSettings(setting);
                    item.setSwitchOn(setting != null ? setting.getValue().equals("true") : true);
                    item.setSwitchAction(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            Settings tempSettings = (Settings) buttonView.getTag();
                            tempSettings.setValue(isChecked ? "true" : "false");
                            item.setSwitchOn(isChecked);
                            settingsDao.update(tempSettings);
                        }
                    });
                } else if (row == 2) {
                    item.setItemHasArrow(false);
                    item.setItemHasSwitch(true);
                    Settings setting = Settings.getHideHelpMenu(((AppCommons) context.getApplicationContext()).getDaoSession());
                    // hideHelp is taken from the stored value here and applied to floatingHelp at
                    // the end of load(); the switch below updates both it and the help view at
                    // once.
                    hideHelp = setting.getValue().equals("true");
                    item.setSettings(setting);
                    item.setSwitchOn(setting != null ? setting.getValue().equals("true") : false);
                    item.setSwitchAction(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            Settings tempSettings = (Settings) buttonView.getTag();
                            tempSettings.setValue(isChecked ? "true" : "false");
                            item.setSwitchOn(isChecked);
                            hideHelp = isChecked;
                            floatingHelp.setVisibility(hideHelp ? View.GONE : View.VISIBLE);
                            settingsDao.update(tempSettings);
                        }
                    });
                } else if (row == 3) {
                    item.setItemHasArrow(false);
                    item.setItemHasSwitch(true);
                    Settings setting = Settings.getHideMediaMenu(((AppCommons) context.getApplicationContext()).getDaoSession());
                    item.setSettings(setting);
                    item.setSwitchOn(setting != null ? setting.getValue().equals("true") : false);
                    item.setSwitchAction(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            Settings tempSettings = (Settings) buttonView.getTag();
                            tempSettings.setValue(isChecked ? "true" : "false");
                            item.setSwitchOn(isChecked);
                            // Re-applies the help visibility from hideHelp, which this switch does
                            // not change.
                            floatingHelp.setVisibility(hideHelp ? View.GONE : View.VISIBLE);
                            settingsDao.update(tempSettings);
                        }
                    });
                } else if (row == 4) {
                    item.setItemHasArrow(true);
                    item.setItemHasSwitch(false);

                    String label = getString(R.string.settings_external_storage);
                    Settings setting = Settings.getFileStorageSetting(((AppCommons) context.getApplicationContext()).getDaoSession());
                    // Only "1" gives the internal storage label; any other stored value shows
                    // external storage.
                    if (setting.getValue().equals("1")) {
                        label = getString(R.string.settings_internal_storage);
                    }

                    item.setItemLabel(label);
                    item.setItemPosition(listPosition++);
                }
            } else {
                item.setItemHasArrow(true);
                item.setItemHasSwitch(false);
                item.setItemPosition(listPosition++);
            }
            itemList.add(item);
        }
        SettingsListAdapter subListAdapter = new SettingsListAdapter(context, itemList, R.layout.list_item_settings);
        adapter.addSection(itemSettings[2], subListAdapter);
        listView.setAdapter(adapter);

        //////////////////////////////////// STUDENTS ///////////////////////////////////////////////////////
        String[] itemStudents = loadSettingsItems(STUDENT_SECTION_TYPE);
        itemList = new ArrayList<SettingsListItems>();

        for (int row = 0; row < itemStudents.length; row++) {
            final SettingsListItems item = new SettingsListItems();
            item.setItemIndex(row);
            item.setItemDescription(itemStudents[row]);
            if (row != 0) {
                if (row == 1) {
                    // A missing Settings row defaults this switch to on.
                    Settings setting = Settings.getRandomizeCompleteCircle(((AppCommons) context.getApplicationContext()).getDaoSession());
                    item.setItemHasArrow(false);
                    item.setItemHasSwitch(true);
                    item.setSettings(setting);
                    item.setSwitchOn(setting != null ? setting.getValue().equals("true") : true);
                    item.setSwitchAction(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            Settings tempSettings = (Settings) buttonView.getTag();
                            tempSettings.setValue(isChecked ? "true" : "false");
                            item.setSwitchOn(isChecked);
                            settingsDao.update(tempSettings);
                            // Turning the full cycle off clears the students already picked
                            if (!isChecked) {
                                MagicWandFullCicle.resetAllFullCicleRandomStudents(context);
                            }
                        }
                    });
                }
            } else {
                // Row 0, name format, takes position 5; a stored "2" shows first name then last
                // name, any other value last name first.
                Settings setting = Settings.getStudentFullNameFormatSetting(((AppCommons) context.getApplicationContext()).getDaoSession());
                if (setting.getValue().equals("2")) {
                    item.setItemLabel(getString(R.string.settings_students_firstNameLastName));
                } else {
                    item.setItemLabel(getString(R.string.settings_students_lastNameFirstName));
                }
                item.setItemHasSwitch(false);
                item.setItemPosition(listPosition++);
            }
            itemList.add(item);
        }
        SettingsListAdapter subListAdapterStudents = new SettingsListAdapter(context, itemList, R.layout.list_item_settings);
        adapter.addSection(itemSettings[3], subListAdapterStudents);
        listView.setAdapter(adapter);

        ///////////////////////////////// CALENDAR ///////////////////////////////////
        String[] itemCalendar = loadSettingsItems(CALENDAR_SECTION_ITEMS);
        itemList = new ArrayList<SettingsListItems>();

        for (int row = 0; row < itemCalendar.length; row++) {
            // Rows 3, 4 and 6 always appear; rows 0, 1, 2 and 5 need a non-null premiumManager and
            // either a Plus plan or a starter user, and rows 0 and 1 are also left out on
            // Chromium. Only row 6, visible groups, takes a position, 6, so numbering does not
            // depend on what is hidden.
            if ((row > 2 && row != 5) || (premiumManager != null && (premiumManager.isCurrentSubscriptionPlanPlus() || loginAndLicenseManager.userIsStarter()))) {
                if (row > 1 || !Helper.getIsChromium(context)) {
                    final SettingsListItems item_calendar = new SettingsListItems();
                    item_calendar.setItemIndex(row);
                    item_calendar.setItemDescription(itemCalendar[row]);
                    item_calendar.setItemHasSwitch(true);

                    Settings setting = null;

                    switch (row) {
                        case 0:
                            setting = Settings.getCreateAdditioCalendar(((AppCommons) context.getApplicationContext()).getDaoSession());
                            break;
                        case 1:
                            setting = Settings.getShowPersonalCalendarEvents(((AppCommons) context.getApplicationContext()).getDaoSession());
                            break;
                        case 2:
                            setting = Settings.getHidePlannerDaysWithoutEvents(((AppCommons) context.getApplicationContext()).getDaoSession());
                            break;
                        case 3:
                            setting = Settings.getMondayFirstWeekDay(((AppCommons) context.getApplicationContext()).getDaoSession());
                            break;
                        case 4:
                            setting = Settings.getHideWeekends(((AppCommons) context.getApplicationContext()).getDaoSession());
                            break;
                        case 5:
                            setting = Settings.getHideLessons(((AppCommons) context.getApplicationContext()).getDaoSession());
                            break;
                        case 6:
                            item_calendar.setItemPosition(listPosition++);
                            item_calendar.setItemHasSwitch(false);
                            break;
                    }
                    if (setting != null) {
                        item_calendar.setSettings(setting);

                        // The Monday-first setting is shown inverted: the switch is on when the
                        // stored value is "false", and the listener writes the inverse back, so
                        // switching on stores "false".
                        if (setting.getCode().equals("SETTING_MONDAY_FIRST_WEEK_DAY")) {
                            item_calendar.setSwitchOn(setting.getValue().equals("false"));
                        } else {
                            item_calendar.setSwitchOn(setting.getValue().equals("true"));
                        }

                        final int position = row;

                        item_calendar.setSwitchAction(new CompoundButton.OnCheckedChangeListener() {
                            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                                final Settings tempSettings = (Settings) buttonView.getTag();

                                // settingsAction stores the new value; rows 2 to 5 run it
                                // directly, while rows 0 and 1 run it only when both calendar
                                // permissions are already granted.
                                Runnable settingsAction = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (tempSettings.getCode().equals("SETTING_MONDAY_FIRST_WEEK_DAY")) {
                                            tempSettings.setValue(isChecked ? "false" : "true");
                                        } else {
                                            tempSettings.setValue(isChecked ? "true" : "false");
                                        }

                                        item_calendar.setSwitchOn(isChecked);
                                        settingsDao.update(tempSettings);
                                    }
                                };

                                FragmentActivity activity = getActivity();
                                switch (position) {
                                    case 0:
                                        // With READ_CALENDAR and WRITE_CALENDAR both granted, the
                                        // value is saved and the device calendar created or
                                        // deleted in the background. Otherwise the permissions are
                                        // requested and the switch reverted;
                                        // onRequestPermissionsResult flips the stored value if the
                                        // user grants them.
                                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                                                ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                                            settingsAction.run();
                                            String calendarName = context.getResources().getString(R.string.device_calendar_title);
                                            if (isChecked) {
                                                createCalendarTask(calendarName);
                                            } else {
                                                deleteCalendarTask(calendarName);
                                            }
                                        } else {
                                            self.requestPermissions(new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR},
                                                    MY_PERMISSIONS_REQUEST_CREATE_ADDITIO_CALENDAR);
                                            // deactivate switch until permission is confirmed
                                            buttonView.setChecked(!isChecked);
                                        }
                                        break;
                                    case 1:
                                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                                                ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                                            settingsAction.run();
                                        } else {
                                            self.requestPermissions(new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR},
                                                    MY_PERMISSIONS_REQUEST_SHOW_PERSONAL_CALENDAR);
                                            // deactivate switch until permission is confirmed
                                            buttonView.setChecked(!isChecked);
                                        }
                                        break;
                                    default:
                                        settingsAction.run();
                                        break;
                                }
                            }
                        });
                    }
                    itemList.add(item_calendar);
                }
            }
        }

        SettingsListAdapter subListAdapter1 = new SettingsListAdapter(context, itemList, R.layout.list_item_settings);
        adapter.addSection(itemSettings[4], subListAdapter1);
        listView.setAdapter(adapter);

        //////////////////////////////////// HOLIDAYS ///////////////////////////////////////////////////////
        String[] itemHolidays = loadSettingsItems(HOLIDAYS_SECTION_TYPE);
        itemList = new ArrayList<SettingsListItems>();

        // The single holidays row takes position 7 and opens HolidaysListFragment when tapped.
        for (int row = 0; row < itemHolidays.length; row++) {
            SettingsListItems item = new SettingsListItems();
            item.setItemIndex(row);
            item.setItemPosition(listPosition++);
            item.setItemDescription(itemHolidays[row]);
            item.setItemHasSwitch(false);

            itemList.add(item);
        }
        SettingsListAdapter subListAdapter2 = new SettingsListAdapter(context, itemList, R.layout.list_item_settings);
        adapter.addSection(itemSettings[5], subListAdapter2);
        listView.setAdapter(adapter);

        ////////////////////////////// RECOMMENDATIONS ///////////////////////////////////////////////////////////
        if (loginAndLicenseManager.userIsLogged()) {
            String[] itemRecomendations = loadSettingsItems(RECOMMENDATIONS_SECTION_TYPE);

            itemList = new ArrayList<SettingsListItems>();

            for (int row = 0; row < itemRecomendations.length; row++) {
                final SettingsListItems item = new SettingsListItems();
                item.setItemIndex(row);
                item.setItemDescription(itemRecomendations[row]);

                if (row == 0) {
                    item.setItemHasSwitch(false);
                    item.setItemPosition(listPosition++);
                } else {
                    item.setItemHasSwitch(true);

                    final Settings settingsCenterHideRecomendations = Settings.getHideCentersRecommendations(((AppCommons) context.getApplicationContext()).getDaoSession());
                    item.setSettings(settingsCenterHideRecomendations);
                    item.setSwitchOn(settingsCenterHideRecomendations != null ? settingsCenterHideRecomendations.getValue().equals("true") : true);
                    item.setSwitchAction(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            Settings tempSettings = (Settings) buttonView.getTag();
                            tempSettings.setValue(isChecked ? "true" : "false");
                            item.setSwitchOn(isChecked);
                            settingsDao.update(tempSettings);
                        }
                    });
                }

                if (isAdditioCenter && (row == 0 || row == 1)) {
                    // no añadir las opciones de recomendar y ocultar centro
                } else {
                    itemList.add(item);
                }
            }

            if (itemList.size() > 0) {
                SettingsListAdapter subListAdapter5 = new SettingsListAdapter(context, itemList, R.layout.list_item_settings);
                adapter.addSection(itemSettings[6], subListAdapter5);
                listView.setAdapter(adapter);
            }
        } else {
            listPosition++;
        }

        //////////////////////////////////// SUBSCRIPTION //////////////////////////////////////////////////
        if (!loginAndLicenseManager.userIsLogged()) {
            String[] itemsSubscription = loadSettingsItems(SUBSCRIPTION_SECTION_TYPE);
            itemList = new ArrayList<SettingsListItems>();

            for (int row = 0; row < itemsSubscription.length; row++) {
                final SettingsListItems item = new SettingsListItems();
                item.setItemIndex(row);
                item.setItemPosition(listPosition++);
                item.setItemDescription(itemsSubscription[row]);
                item.setItemHasSwitch(false);
                itemList.add(item);
            }
            SettingsListAdapter subListAdapter3 = new SettingsListAdapter(context, itemList, R.layout.list_item_settings);
            adapter.addSection(itemSettings[7], subListAdapter3);
            listView.setAdapter(adapter);
        } else {
            listPosition++;
        }

        ///////////////////////////////////// INFORMATION ///////////////////////////////////////////////////
        String[] itemInformation = loadSettingsItems(INFORMATION_SECTION_TYPE);
        itemList = new ArrayList<SettingsListItems>();

        // Information rows take positions 10 to 13: contact support, review, about, and the
        // version row, which shows "android " plus version and has no action, since the click
        // switch ends at 12.
        for (int row = 0; row < itemInformation.length; row++) {
            final SettingsListItems item = new SettingsListItems();
            item.setItemIndex(row);
            item.setItemPosition(listPosition++);
            item.setItemDescription(itemInformation[row]);

            if (row == 3) {
                item.setItemHasArrow(false);
                item.setItemLabel("android" + " " + version);
            }

            item.setItemHasSwitch(false);
            itemList.add(item);
        }
        SettingsListAdapter subListAdapter4 = new SettingsListAdapter(context, itemList, R.layout.list_item_settings);
        adapter.addSection(itemSettings[8], subListAdapter4);
        // All rows share this listener, which reads the ViewHolder from the tapped view's tag; its
        // cases match the numbers set by setItemPosition in load(). Dialogs opened with
        // setTargetFragment return their results to onActivityResult under the given code.
        adapter.setClickListener(new SettingsSectionListAdapter.SettingsSectionItemClick() {
            @Override
            public void onClick(View view) {
                FragmentTransaction fragmentManager = getFragmentManager().beginTransaction();

                SettingsListAdapter.ViewHolder holder = (SettingsListAdapter.ViewHolder) view.getTag();
                if (holder != null) {
                    switch (holder.getPosition()) {
                        case 0: //User profile
                            // Without a login the login dialog opens under 74; independently, the
                            // profile data load starts whenever a connection exists, otherwise a
                            // no-connection warning appears.
                            if (!loginAndLicenseManager.userIsLogged()) {
                                DialogFragment loginDialog = LoginDlgFragment.newInstance();
                                loginDialog.setTargetFragment(SettingsFragment.this, 74);
                                loginDialog.setShowsDialog(true);
                                loginDialog.show(getFragmentManager(), "LoginDlgFragment");
                            }

                            if (Helper.verifyInternetConnection(cm)) {
                                loadUserData();
                            } else {
                                new CustomAlertDialog(self, null).showWarningDialog(getString(R.string.alert),
                                        context.getResources().getString(R.string.noInternetConnection));
                            }
                            break;

                        case 1: //Synchronization
                            // Starters see a limitation notice instead of the synchronization
                            // dialog; the dialog's result also arrives as 74, which triggers
                            // license validation.
                            if (loginAndLicenseManager.userIsStarter()) {
                                StarterLimitationsHelper.showStarterLimitation(getFragmentManager(), 8, context);
                            } else if (loginAndLicenseManager.userIsLogged()) {
                                DialogFragment synchronizationDialog = SynchronizationDlgFragment.newInstance();
                                synchronizationDialog.setTargetFragment(SettingsFragment.this, 74);
                                synchronizationDialog.setShowsDialog(true);
                                synchronizationDialog.show(getFragmentManager(), "synchronizationDlgFragment");
                            }
                            break;
                        // The sync days dialog edits the alert-days setting; its result under 133
                        // reloads the list so the row label updates.
                        case 2: //Synchronization alert days
                            Settings settingSyncDaysAlert = Settings.getSyncAlertDays(((AppCommons) context.getApplicationContext()).getDaoSession());
                            DialogFragment syncDaysDialog = SyncDaysDlgFragment.newInstance(settingSyncDaysAlert);
                            syncDaysDialog.setTargetFragment(SettingsFragment.this, 133);
                            syncDaysDialog.setShowsDialog(true);
                            syncDaysDialog.show(getFragmentManager(), "SyncDaysDlgFragment");
                            break;
                        // Language changes return 53, which rebuilds the main menu as well as this
                        // list.
                        case 3: // Change language
                            DialogFragment dialogFragment = ChangeLanguageDlgFragment.newInstance();
                            dialogFragment.setTargetFragment(SettingsFragment.this, 53);
                            dialogFragment.setShowsDialog(true);
                            dialogFragment.show(getFragmentManager(), "ChangeLanguageDlgFragment");
                            break;
                        case 4: // File storage
                            showFileStorageSettings();
                            break;
                        // The picker's result under 36 reloads the list so the name format label
                        // updates.
                        case 5: // Student name display
                            Settings setting = Settings.getStudentFullNameFormatSetting(((AppCommons) context.getApplicationContext()).getDaoSession());
                            DialogFragment pickerDialog = StudentFullNameFormatPickerDlgFragment.newInstance(setting);
                            pickerDialog.setTargetFragment(SettingsFragment.this, 36);
                            pickerDialog.setShowsDialog(true);
                            pickerDialog.show(getFragmentManager(), "StudentFullNameFormatPickerDlgFragment");
                            break;
                        case 6: //Visible groups in calendar
                            DialogFragment groupCalendarVisibilityDialog = GroupCalendarVisibilityDlgFragment.newInstance();
                            groupCalendarVisibilityDialog.setTargetFragment(self, 127);
                            groupCalendarVisibilityDialog.setShowsDialog(true);
                            groupCalendarVisibilityDialog.show(getFragmentManager(), "groupCalendarVisibilityDlgFragment");
                            break;
                        case 7: //Holidays
                            HolidaysListFragment holidaysListFragment = new HolidaysListFragment();

                            // The holidays list replaces this fragment in its parent view's
                            // container and is added to the back stack, so Back returns here.
                            ViewGroup parentFragment = (ViewGroup) getView().getParent();
                            fragmentManager.replace(parentFragment.getId(), holidaysListFragment, "HolidaysListFragment");
                            fragmentManager.addToBackStack(null);

                            fragmentManager.commit();
                            break;
                        // Position 8 exists in the list only for logged-in users who are not
                        // center users.
                        case 8: // Recommend center
                            DialogFragment recommendCenterDialog = RecommendCenterDlgFragment.newInstance();
                            recommendCenterDialog.setTargetFragment(SettingsFragment.this, 106);
                            recommendCenterDialog.setShowsDialog(true);
                            recommendCenterDialog.show(getFragmentManager(), "recommendCenterDlgFragment");
                            break;
                        case 9: // license information
                            if (loginAndLicenseManager.userIsLogged()) {
                                // For a logged-in user with a valid license the end date is shown
                                // in the device's date format, falling back to today when no end
                                // date is stored; an invalid license shows the cloud alert
                                // instead. Without login, only a recorded premium purchase shows a
                                // message.
                                Calendar currentDate = Calendar.getInstance();
                                Date currentUserLicenseDate = loginAndLicenseManager.getCurrentUserLicenseEndDate();
                                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
                                String dateFormatLabel = currentUserLicenseDate != null ? dateFormat.format(currentUserLicenseDate) : dateFormat.format(currentDate.getTime());
                                if (loginAndLicenseManager.checkIfCurrentLicenseIsValid()) {
                                    new CustomAlertDialog(SettingsFragment.this, null).showWarningDialog(
                                            getString(R.string.title_subscription),
                                            getString(R.string.settings_license_info, dateFormatLabel));
                                } else {
                                    premiumManager.showCloudAlert(SettingsFragment.this);
                                }
                            } else if (((AppCommons) context.getApplicationContext()).getIsPremiumPurchased()) {
                                new CustomAlertDialog(SettingsFragment.this, null).showWarningDialog(getString(R.string.title_subscription),
                                        getString(R.string.settings_premium_premiumVersion));
                            }
                            break;
                        // This dialog has no target fragment, so nothing from it returns to
                        // onActivityResult.
                        case 10: // Contact support
                            DialogFragment contactSupportDialog = ContactSupportDlgFragment.newInstance();
                            contactSupportDialog.setShowsDialog(true);
                            contactSupportDialog.show(getFragmentManager(), "ContactSupportDlgFragment");
                            break;
                        case 11: // Review Additio
                            // Opens the store app by package name, falling back to the store's web
                            // page when no activity handles the market scheme.
                            String appPackageName = context.getPackageName();
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                            break;
                        case 12: // About
                            // The about dialog loads the version history page, so it requires a
                            // connection; its result under 31 may open the console.
                            if (!Helper.verifyInternetConnection(cm)) {
                                new CustomAlertDialog(SettingsFragment.this, null).showMessageDialog(getString(R.string.noInternetConnection));
                            } else {
                                DialogFragment aboutDialog = HelpDlgFragment.newInstance(getResources().getString(R.string.version_history_url), false, false, true);
                                aboutDialog.setTargetFragment(SettingsFragment.this, 31);
                                aboutDialog.setShowsDialog(true);
                                aboutDialog.show(getFragmentManager(), "helpDlgFragment");
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        listView.setAdapter(adapter);

        // Applied after each rebuild because hideHelp is refreshed from the stored setting while
        // building the general section.
        floatingHelp.setVisibility(hideHelp ? View.GONE : View.VISIBLE);
    }

    //return the row labels of the given section type (section titles for SETTINGS_SECTION_TYPE)
    private String[] loadSettingsItems(int item) {
        // An unknown type returns an empty array, which gives a section no rows. For
        // SETTINGS_SECTION_TYPE load() reads the nine titles by index 0 to 8 in display order.
        String[] items = {};
        switch (item) {
            case SETTINGS_SECTION_TYPE:
                items = new String[]{
                        getString(R.string.settings_title_userAccount),
                        getString(R.string.settings_title_sync),
                        getString(R.string.settings_title_generalConfiguration),
                        getString(R.string.settings_title_students),
                        getString(R.string.settings_sections_calendar),
                        getString(R.string.settings_title_holidays),
                        getString(R.string.settings_recommend_title),
                        getString(R.string.settings_title_subscription),
                        getString(R.string.settings_title_contactUs)
                };
                break;
            case BACKUP_SECTION_TYPE:
                items = new String[]{
                        getString(R.string.settings_enableDropbox)
                };
                break;
            case HOLIDAYS_SECTION_TYPE:
                items = new String[]{
                        getString(R.string.settings_holidays)
                };
                break;
            case INFORMATION_SECTION_TYPE:
                items = new String[]{
                        getString(R.string.settings_contactUs),
                        getString(R.string.settings_info_review_additio),
                        getString(R.string.settings_aboutThisVersion),
                        getString(R.string.settings_version)
                };
                break;
            case SUBSCRIPTION_SECTION_TYPE:
                items = new String[]{
                        getString(R.string.settings_subscription)
                };
                break;
            case GENERAL_SECTION_TYPE:
                items = new String[]{
                        getString(R.string.settings_changeLanguage),
                        getString(R.string.settings_hideQuotesOnStartup),
                        getString(R.string.settings_hideHelpMenu),
                        getString(R.string.settings_hideHelpMedia),
                        getString(R.string.settings_file_storage)
                };
                break;
            case STUDENT_SECTION_TYPE:
                items = new String[]{
                        getString(R.string.settings_setStudentsNameRepresentation),
                        getString(R.string.settings_fullCyclePickStudent)
                };
                break;
            case USER_SECTION_TYPE:
                items = new String[]{
                        getString(R.string.settings_login),
                        getString(R.string.settings_user_protection)
                };
                break;
            case CALENDAR_SECTION_ITEMS:
                items = new String[]{
                        getString(R.string.settings_calendarAdditioEnabled),
                        getString(R.string.settings_calendarPersonalEnabled),
                        getString(R.string.settings_hideEmptyDaysInPlanner),
                        getString(R.string.settings_showSundayIsFirstDayWeek),
                        getString(R.string.settings_hideWeekends),
                        getString(R.string.settings_hideGroupLessonsInCalendar),
                        getString(R.string.settings_calendar_visibleGroups)
                };
                break;
            case RECOMMENDATIONS_SECTION_TYPE:
                items = new String[]{
                        getString(R.string.settings_recommend_school_title),
                        getString(R.string.settings_recommend_school_hideAlert)
                };
                break;

            case SYNC_SECTION_TYPE:
                items = new String[]{
                        getString(R.string.settings_synchronize),
                        getString(R.string.settings_synchronize_hide_warning),
                        getString(R.string.settings_synchronize_alertDays)
                };
                break;
        }
        return items;
    }

    /**
     * In the background, creates the device calendar with the given name if it does not exist,
     * then writes every event stored in the database into it through one CalendarServiceExtended.
     * The worker thread's priority is raised to maximum for this run.
     */
    private void createCalendarTask(final String calendarName) {
        AdditioAsyncTask task = new AdditioAsyncTask() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                if (!CalendarService.existsCalendar(calendarName, context, getActivity())) {
                    CalendarService.createCalendar(calendarName, context);
                }
                List<Event> events = Event.getAllDatabaseEventList(mDaoSession);
                CalendarServiceExtended calendarService = new CalendarServiceExtended(context);
                for (Event event : events) {
                    event.createInDeviceCalendar(context, getActivity(), calendarService);
                }
            }

            @Override
            public void onPostExecute() {
            }
        };
        task.execute();
        if (!task.isShutdown()) {
            task.shutdown();
        }
    }

    /**
     * In the background, loads all stored events and passes them with the calendar name to
     * CalendarService.deleteCalendar.
     */
    private void deleteCalendarTask(final String calendarName) {
        AdditioAsyncTask task = new AdditioAsyncTask() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                List<Event> events = Event.getAllDatabaseEventList(mDaoSession);
                CalendarService.deleteCalendar(calendarName, context, getActivity(), events);
            }

            @Override
            public void onPostExecute() {
            }
        };
        task.execute();
        if (!task.isShutdown()) {
            task.shutdown();
        }
    }

    /**
     * First of two chained tasks behind the user profile row: shows a progress dialog, then in the
     * background refreshes the current user's license through the cross-platform service and
     * fetches onboarding attributes. On success it starts loadUserProfileDlgFragment, which
     * dismisses the dialog; on failure it dismisses it and warns only if the device is offline.
     */
    private void loadUserData() {
        AdditioAsyncTask task = new AdditioAsyncTask() {
            // These local codes are 0 for success and -1 for failure, unlike Activity.RESULT_OK,
            // which is -1; within this task the name shadows Activity's constant.
            private static final int RESULT_OK = 0;
            private static final int ERROR = -1;
            int result;

            @Override
            public void onPreExecute() {
                progressDialog = new ProgressDialog(context, R.style.ProgressDialog);
                progressDialog.setMessage(context.getString(R.string.loading));
                progressDialog.show();

            }

            @Override
            public void doInBackground() {
                try {
                    SynchronizationManager sm = new SynchronizationManager();
                    loginAndLicenseManager.checkUserLicenseForCurrentUser(sm.getServiceCrossplatform(context));
                    loginAndLicenseManager.getOnboardingAttributes();
                    result = RESULT_OK;
                } catch (Exception ex) {
                    result = ERROR;
                }
            }

            @Override
            public void onPostExecute() {
                if (result == RESULT_OK) {
                    loadUserProfileDlgFragment();
                } else {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (!Helper.verifyInternetConnection(cm)) {
                        CustomAlertDialog webServiceAlert = new CustomAlertDialog(self, null);
                        webServiceAlert.showWarningDialog(getString(R.string.alert),
                                context.getResources().getString(R.string.noInternetConnection));
                    }
                }
            }
        };
        task.execute();
        if (!task.isShutdown()) {
            task.shutdown();
        }
    }

    /**
     * Second task: fetches onboarding dependencies for the current UI language, then dismisses the
     * progress dialog and, on success, opens UserProfileDlgFragment with result code 100. It must
     * follow loadUserData, because it uses the progressDialog that task created; on failure
     * nothing is shown after the dismissal.
     */
    private void loadUserProfileDlgFragment() {
        AdditioAsyncTask task = new AdditioAsyncTask() {
            private static final int RESULT_OK = 0;
            private static final int ERROR = -1;
            int result;
            OnboardingDependencies onboardingDependencies;

            @Override
            public void onPreExecute() {

            }

            @Override
            public void doInBackground() {
                try {
                    String currentLanguage = Helper.getCurrentLanguage(context.getResources());
                    onboardingDependencies = loginAndLicenseManager.getOnboardingDependencies(currentLanguage);
                    result = RESULT_OK;
                } catch (Exception ex) {
                    result = ERROR;
                }
            }

            @Override
            public void onPostExecute() {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (result == RESULT_OK) {
                    DialogFragment userDialog = UserProfileDlgFragment.newInstance(onboardingDependencies);
                    userDialog.setTargetFragment(SettingsFragment.this, 100);
                    userDialog.setShowsDialog(true);
                    userDialog.show(getFragmentManager(), "UserProfileDlgFragment");
                }
            }
        };
        task.execute();
        if (!task.isShutdown()) {
            task.shutdown();
        }
    }

}
