package com.melsavik.domain;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.melsavik.additio.LoginActivity;
import com.melsavik.additio.R;
import com.melsavik.helper.logs.PersistentLogger;
import com.melsavik.helper.ClipboardManager;
import com.melsavik.helper.CommandStackManager;
import com.melsavik.helper.InAppBillingHelper;
import com.melsavik.model.AdditioOpenHelper;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.DaoMaster;
import com.melsavik.model.DaoSession;
import com.melsavik.model.MarkType;
import com.melsavik.model.User;
import com.melsavik.model.UserDao;
import com.melsavik.react.MainApplicationReactNativeHost;
import com.melsavik.synchronization.BaseURLManager;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The Application. It opens the database once per process and holds the DAO session, the
 * process-wide undo stacks and clipboards, the premium and billing helpers, the periodic license
 * check and the state the screens share (tablet flag, first launch, attached activity,
 * foreground), and the React Native host.
 */
public class AppCommons extends Application implements ReactApplication {

    /**
     * File name of the SQLite database, under the app's databases directory.
     */
    public static final String DATABASE_NAME = "additio-db";

    /**
     * Key under which MainActivity stores the overflow button's content description.
     */
    private static final String PREFS_MORE_OPTIONS_VIEW = "More Options View";

    /**
     * Row id of the single local user that holds the lock pattern.
     */
    private static final long CURRENT_USER_ROW_ID = 1;

    /**
     * Time between two license checks while the periodic check runs.
     */
    private static final long LICENSE_CHECK_PERIOD_MILLIS = 30 * 60 * 1000;

    /**
     * Set by toForeground and cleared by toBackground as the main screen resumes and pauses.
     */
    private static volatile boolean sInForeground = false;

    private DaoSession daoSession;

    private boolean isTablet;
    private boolean isPremiumPurchased = ConstantsEnvironment.IS_PURCHASED;
    private boolean firstTimeAppLaunched = false;
    private boolean createSampleGroup = false;
    private boolean showMessageMinSDK = false;

    private CommandStackManager commandStackManager;
    private ClipboardManager clipboardManager;
    private ColumnConfig copyColumnConfig;

    private PremiumManager premiumManager;
    private InAppBillingHelper inAppBillingHelper;

    private WeakReference<FragmentActivity> attachedActivity = new WeakReference<>(null);

    private Timer licenseCheckTimer;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final ReactNativeHost reactNativeHost = new MainApplicationReactNativeHost(this);

    @Override
    public void onCreate() {
        super.onCreate();

        // The singletons read their preferences through this context, so they are set up before
        // any screen runs.
        LoginAndLicenseManager.initializeWithDefaults(this);
        SocialAccountManager.initializeWithDefaults(this, LoginAndLicenseManager.getInstance());
        BaseURLManager.initBaseURL();
        PersistentLogger.buildWithDefaults(this, true);

        isTablet = getResources().getBoolean(R.bool.isTablet);

        commandStackManager = new CommandStackManager();
        clipboardManager = new ClipboardManager();

        openDatabase();
    }

    /**
     * Opens (creating or upgrading as needed) the database and builds the session. A database
     * created now marks the first launch: it gets the default mark types and the local user row,
     * and the splash is asked to create the sample group.
     */
    private void openDatabase() {
        boolean newDatabase = !getDatabasePath(DATABASE_NAME).exists();

        AdditioOpenHelper helper = new AdditioOpenHelper(this, DATABASE_NAME, null);
        SQLiteDatabase db = helper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();

        if (newDatabase) {
            firstTimeAppLaunched = true;
            createSampleGroup = true;
            MarkType.createDefaultMarkTypes(this);
            getCurrentUser();
        }
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    // region Screen

    public boolean getIsTablet() {
        return isTablet;
    }

    public Boolean isTablet() {
        return isTablet;
    }

    public void setIsTablet(boolean isTablet) {
        this.isTablet = isTablet;
    }

    /**
     * True only in the process that created the database.
     */
    public Boolean getFirstTimeAppLaunched() {
        return firstTimeAppLaunched;
    }

    public Boolean getCreateSampleGroup() {
        return createSampleGroup;
    }

    public void setCreateSampleGroup(boolean createSampleGroup) {
        this.createSampleGroup = createSampleGroup;
    }

    /**
     * Whether the old-Android notice has already been shown in this process.
     */
    public boolean getShowMessageMinSDK() {
        return showMessageMinSDK;
    }

    public void setShowMessageMinSdk(boolean showMessageMinSDK) {
        this.showMessageMinSDK = showMessageMinSDK;
    }

    /**
     * The overflow button's description as MainActivity stored it, or null before that.
     */
    public String getMoreOptionsViewText() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString(PREFS_MORE_OPTIONS_VIEW, null);
    }

    // endregion

    // region Attached activity and foreground state

    /**
     * Remembers the activity now on screen, for getVisibleFragment and for the license check.
     */
    public void onAttach(FragmentActivity activity) {
        attachedActivity = new WeakReference<>(activity);
    }

    /**
     * The last visible, non-dialog fragment of the attached activity, or null.
     */
    public Fragment getVisibleFragment() {
        FragmentActivity activity = attachedActivity.get();
        if (activity == null) {
            return null;
        }
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment != null && fragment.isVisible() && !(fragment instanceof DialogFragment)) {
                return fragment;
            }
        }
        return null;
    }

    public static boolean isInForeground() {
        return sInForeground;
    }

    public static void toForeground() {
        sInForeground = true;
    }

    public static void toBackground() {
        sInForeground = false;
    }

    // endregion

    // region User

    /**
     * The local user (row 1), created empty when the table has none.
     */
    public User getCurrentUser() {
        UserDao userDao = daoSession.getUserDao();
        User user = userDao.loadByRowId(CURRENT_USER_ROW_ID);
        if (user == null) {
            user = new User();
            userDao.insert(user);
        }
        return user;
    }

    // endregion

    // region Premium, billing and license check

    public boolean getIsPremiumPurchased() {
        return isPremiumPurchased;
    }

    public void setIsPremiumPurchased(boolean isPremiumPurchased) {
        this.isPremiumPurchased = isPremiumPurchased;
    }

    public PremiumManager getPremiumManager() {
        return premiumManager;
    }

    public void initPremiumManager(Context context) {
        premiumManager = new PremiumManager(context);
    }

    /**
     * Starts the store query for the subscription prices.
     */
    public void initIABHelper(Context context) {
        inAppBillingHelper = new InAppBillingHelper(context);
        inAppBillingHelper.iabSetup();
    }

    /**
     * Checks the logged-in user's license with the server every LICENSE_CHECK_PERIOD_MILLIS until
     * stopped. Calling it while the check runs changes nothing.
     */
    public synchronized void startLoginManagerCheckLicense() {
        if (licenseCheckTimer != null) {
            return;
        }
        licenseCheckTimer = new Timer("license-check", true);
        licenseCheckTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkLicense();
            }
        }, LICENSE_CHECK_PERIOD_MILLIS, LICENSE_CHECK_PERIOD_MILLIS);
    }

    /**
     * Stops the periodic license check, if running.
     */
    public synchronized void stopLoginManagerCheckLicense(Context context) {
        if (licenseCheckTimer != null) {
            licenseCheckTimer.cancel();
            licenseCheckTimer = null;
        }
    }

    /**
     * Runs one license check. The result is stored by LoginAndLicenseManager; when the server
     * refuses the session (401/403) the user is logged out, the check stops and, unless premium was
     * purchased, the login screen opens.
     */
    private void checkLicense() {
        final LoginAndLicenseManager loginManager = LoginAndLicenseManager.getInstance();
        if (!loginManager.userIsLogged()) {
            return;
        }
        loginManager.checkUserLicenseForCurrentUser(null, new Runnable() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!loginManager.userIsLogged()) {
                            return;
                        }
                        loginManager.logoutCurrentUser();
                        stopLoginManagerCheckLicense(AppCommons.this);
                        FragmentActivity activity = attachedActivity.get();
                        if (!getIsPremiumPurchased() && activity != null && !activity.isFinishing()) {
                            activity.startActivity(new Intent(activity, LoginActivity.class));
                            activity.finish();
                        }
                    }
                });
            }
        });
    }

    // endregion

    // region Undo stack and clipboards

    public CommandStackManager getCommandStackManager() {
        return commandStackManager;
    }

    public ClipboardManager getClipboardManager() {
        return clipboardManager;
    }

    /**
     * The column chosen with "copy column", or null.
     */
    public ColumnConfig getCopyColumnConfig() {
        return copyColumnConfig;
    }

    public void setCopyColumnConfig(ColumnConfig copyColumnConfig) {
        this.copyColumnConfig = copyColumnConfig;
    }

    /**
     * True while a copied column exists that has not been deleted since.
     */
    public boolean canPasteColumnConfig() {
        return copyColumnConfig != null
                && (copyColumnConfig.getDeleted() == null || copyColumnConfig.getDeleted() == 0);
    }

    /**
     * Pastes the copied column (with its children) right after targetColumnConfig, in the target's
     * tab and group, keeping its skills and standards.
     */
    public ColumnConfig pasteCurrentCopiedColumnConfig(Context context, ColumnConfig targetColumnConfig, Boolean copyValues) {
        return pasteCurrentCopiedColumnConfig(context, targetColumnConfig, copyValues, true);
    }

    /**
     * As above; keepSkillsAndStandards is false when pasting into another group, whose skills and
     * standards differ.
     */
    public ColumnConfig pasteCurrentCopiedColumnConfig(Context context, ColumnConfig targetColumnConfig, Boolean copyValues,
                                                       boolean keepSkillsAndStandards) {
        return pasteSourceColumnConfig(context, copyColumnConfig, targetColumnConfig,
                copyValues != null && copyValues, keepSkillsAndStandards);
    }

    /**
     * Copies sourceColumnConfig (with its children) right after targetColumnConfig in the target's
     * tab. copyValues also copies the cells (matched by student across groups). Returns the new
     * column, or null when there is nothing to paste.
     */
    public ColumnConfig pasteSourceColumnConfig(Context context, ColumnConfig sourceColumnConfig, ColumnConfig targetColumnConfig,
                                                boolean copyValues, boolean keepSkillsAndStandards) {
        if (sourceColumnConfig == null || targetColumnConfig == null) {
            return null;
        }
        return ColumnConfig.createCopyFromColumnConfig(context, targetColumnConfig.getTab(), targetColumnConfig,
                sourceColumnConfig, copyValues, keepSkillsAndStandards);
    }

    // endregion
}
