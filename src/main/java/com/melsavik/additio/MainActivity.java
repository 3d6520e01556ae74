/*
 * Runs the app's main screen: a navigation drawer whose entries carry integer indices, and a frame
 * container into which displayView puts one fragment per destination after clearing the back
 * stack. Lifecycle callbacks drive the checks around it. onPostResume may launch the lock-pattern
 * comparison and then runs validateUserLicense, which queries LoginAndLicenseManager on a
 * background task and posts its UI reactions back to the main looper. Opening the drawer picks
 * which warnings and banners to show, and the someViewIsShowing flag keeps only one banner
 * visible. Incoming VIEW and SEND intents import CSV student lists, files or links. A Google Play
 * subscription flow runs from buyPlanAdditioForTeachers through the inventory query, the purchase
 * and the server notification, sharing the cached SKU and price fields and the
 * purchaseFlowIsRunning guard.
 */
package com.melsavik.additio;

import android.Manifest;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.melsavik.adapter.DrawerItem;
import com.melsavik.adapter.DrawerListAdapter;
import com.melsavik.appirater.Appirater;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.AdditioListFragment;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.dialog.FileNameDlgFragment;
import com.melsavik.dialog.HelpDlgFragment;
import com.melsavik.dialog.LoginDlgFragment;
import com.melsavik.dialog.PlanConfirmedDlgFragment;
import com.melsavik.dialog.RecommendCenterDlgFragment;
import com.melsavik.dialog.StudentCSVImportDlgFragment;
import com.melsavik.dialog.StudentDlgFragment;
import com.melsavik.dialog.SubscriptionPaymentDlgFragment;
import com.melsavik.dialog.SynchronizationDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.AppVersionControl;
import com.melsavik.domain.Constants;
import com.melsavik.domain.ConstantsEnvironment;
import com.melsavik.domain.CountlyManager;
import com.melsavik.domain.FileManager;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.domain.PremiumManager;
import com.melsavik.domain.SocialAccountManager;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.FlavorsHelper;
import com.melsavik.helper.Helper;
import com.melsavik.helper.StarterLimitationsHelper;
import com.melsavik.helper.iab.IabHelper;
import com.melsavik.helper.iab.IabResult;
import com.melsavik.helper.iab.Inventory;
import com.melsavik.helper.onboarding.OnboardingDependencies;
import com.melsavik.model.DaoSession;
import com.melsavik.model.File;
import com.melsavik.model.FileDao;
import com.melsavik.model.Group;
import com.melsavik.model.Settings;
import com.melsavik.model.Student;
import com.melsavik.model.User;
import com.melsavik.synchronization.SyncAlertHelper;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.facebook.FacebookSdk;
import com.facebook.applinks.AppLinkData;
import com.google.common.io.Files;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.haibison.android.lockpattern.LockPatternActivity;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import net.rdrei.android.dirchooser.DirectoryChooserFragment;

/**
 * Implements the directory-chooser listener only to forward the chosen or cancelled directory to
 * SettingsFragment, and only while that fragment is visible.
 */
public class MainActivity extends CustomFragmentActivity implements
        DirectoryChooserFragment.OnFragmentInteractionListener {

    // nav drawer list items
    private ArrayList<DrawerItem> filteredNavDrawerItems;
    /**
     * Full list of drawer entries rebuilt by loadMenu; the field above holds the subset the
     * adapter actually shows. The adapter receives the filtered list object once and is afterwards
     * only notified of changes, so both lists are cleared and refilled in place rather than
     * replaced.
     */
    private ArrayList<DrawerItem> navDrawerItems;

    private ActionBar actionBar;
    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private RelativeLayout mDrawerContent;
    private RelativeLayout mDrawerVersionWarning;
    private RelativeLayout mDrawerRecommend;
    private RelativeLayout mDrawerPartner;
    private RelativeLayout mCanUpgrade;
    private FrameLayout mSyncAlert;

    private FirebaseAnalytics mFirebaseAnalytics;

    private DrawerListAdapter adapter;
    private TypefaceTextView mDrawerWarningText;
    private TypefaceTextView mDrawerSubscribeText;
    private AppCommons context;
    private Typeface tfRegular;
    private Typeface tfBold;
    private TypefaceTextView mUpgradePlanText;

    /**
     * Set true when request 42 (the lock-pattern comparison) returns RESULT_OK. The next
     * onPostResume then skips a new prompt and resets the flag to false. It can also be set from
     * outside through setLockPatternActivityCalled.
     */
    private Boolean lockPatternActivityCalled = false;
    /**
     * While true, onPostResume never launches the lock-pattern check, even for a user with a PIN.
     */
    private Boolean modeConfiguration = false;
    /**
     * True once any of the partner, recommend or upgrade banners has been made visible. The banner
     * code then calls hideViews before showing another one, so only one of the three is on screen
     * at a time.
     */
    private Boolean someViewIsShowing = false;
    /**
     * Guards launchPurchaserFlow so a second purchase cannot start while one is pending. It is
     * reset by the purchase listener, the error path, the server-notification callbacks and
     * dismissedStackedDlgFragments.
     */
    private Boolean purchaseFlowIsRunning = false;
    /**
     * Set after request 150 returns. The next onPostResume treats it like a passed pattern check,
     * skips the prompt once and resets the flag.
     */
    private Boolean fromActivity = false;
    /**
     * Only stored here and exposed through the getter and setter below; no logic in this activity
     * reads it.
     */
    private Boolean deviceNotRegisteredWasCalled = false;


    private LoginAndLicenseManager loginManager;
    private PremiumManager premiumManager;
    private IabHelper myBilling;
    /**
     * The SKU is refreshed from LoginAndLicenseManager on each buyPlanAdditioForTeachers call. The
     * price and currency are filled by mGotInventoryListener and then passed to
     * successSubscription and errorSubscription.
     */
    private String skuSubscriptionPlanAdditioForTeachers;
    private BigDecimal bigDecimalPricePlanAdditioForTeachers;
    private Currency currencyPricePlanAdditioForTeachers;

    /**
     * Lets anonymous listeners and tasks below reach the activity, where a bare this would refer
     * to the inner class.
     */
    private final MainActivity self = this;

    /**
     * True while the onboarding dialog is considered shown. It stops loadOnboardingIfNecessary and
     * loadOnboardingDependencies from opening a second one, and it is set back to false on their
     * error paths or through the setter.
     */
    private Boolean onboardingIsShowing = false;
    /**
     * Created only by the first, non-retry call of loadOnboardingIfNecessary. The post-execute
     * steps of both onboarding tasks dismiss it.
     */
    private ProgressDialog onboardingProgressDialog = null;

    private Integer trackEventKey = null; // To track purchase from one element of the day


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // The application object is cast to AppCommons and given this activity through onAttach
        // before the premium manager and billing helper are initialised from it below.
        context = (AppCommons) getApplicationContext();
        ((AppCommons) context.getApplicationContext()).onAttach(this);

        AppVersionControl appVersionControl = new AppVersionControl(context);
        appVersionControl.checkReleaseVersion();

        ((AppCommons) context.getApplicationContext()).initPremiumManager(context);

        // Both managers are cached in fields because nearly every drawer and licence decision
        // below reads them. premiumManager can still be null, and the checks in loadMenu,
        // displayView and isCurrentSubscriptionPlanPlus allow for that.
        loginManager = LoginAndLicenseManager.getInstance();
        premiumManager = ((AppCommons) context.getApplicationContext()).getPremiumManager();


        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);


        ((AppCommons) context.getApplicationContext()).initIABHelper(context);

        // The first-load flag is cleared before the periodic licence check is started, so only the
        // first run starts it here. Afterwards validateUserLicense stops and restarts the check
        // around each validation.
        boolean firstLoad = loginManager.isFirstLoad();
        if (firstLoad) {
            loginManager.setFirstLoad(false);
            ((AppCommons) context.getApplicationContext()).startLoginManagerCheckLicense();
        }

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerContent = (RelativeLayout) findViewById(R.id.rl_content);
        mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
        mSyncAlert = (FrameLayout) findViewById(R.id.fl_sync_alert);

        String[] localesText = loadLocalesText();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Launch locale
        int selectedLocale = sharedPreferences.getInt(Constants.LANGUAGE_KEY, -1);
        // The stored value is a position in loadLocalesText(), and -1 (unset) keeps the system
        // locale. For example, a stored 2 picks the settings_locale_ca string, which
        // Helper.changeCurrentLocale applies to the base context's resources before loadMenu reads
        // any menu titles.
        if (selectedLocale >= 0) {
            String currentLocale = localesText[selectedLocale];
            Helper.changeCurrentLocale(getBaseContext().getResources(), currentLocale);
        }
        // Saves the localised overflow-button description under the "More Options View" key. It
        // runs after the locale change so the saved text is in the chosen language.
        sharedPreferences.edit().putString("More Options View", getString(R.string.overflow_button_description)).commit();

        buildAppirater();

        // Uses reflection to set ViewConfiguration's sHasPermanentMenuKey to false on this
        // device's configuration, so the action bar keeps an overflow button even where a hardware
        // menu key exists. Any reflection failure is only printed and the screen carries on.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mDrawerVersionWarning = (RelativeLayout) findViewById(R.id.rl_version_warning);
        mDrawerWarningText = (TypefaceTextView) findViewById(R.id.txt_warning);
        mDrawerSubscribeText = (TypefaceTextView) findViewById(R.id.txt_subscribe);
        mDrawerRecommend = (RelativeLayout) findViewById(R.id.rl_recommend);
        mDrawerPartner = (RelativeLayout) findViewById(R.id.rl_partner);
        mCanUpgrade = (RelativeLayout) findViewById(R.id.rl_can_upgrade);
        mUpgradePlanText = (TypefaceTextView) findViewById(R.id.txt_change_plan_unlimited);

        // Loaded once here and reused whenever updateBannerViews restyles the banner title and
        // subtitle.
        tfRegular = Typeface.createFromAsset(context.getAssets(), "fonts/inter_regular.ttf");
        tfBold = Typeface.createFromAsset(context.getAssets(), "fonts/inter_bold.ttf");

        // Needs mDrawerList and both managers to be set first, because it attaches the adapter and
        // reads licence state while building the entries.
        loadMenu();

        Intent intent = getIntent();
        intent.getAction();
        intent.getData();


        // The SDK is fully initialised before the deferred app-link fetch. The handler given to
        // the fetch is empty, so any fetched link data is ignored.
        FacebookSdk.setAutoInitEnabled(true);
        FacebookSdk.fullyInitialize();

        AppLinkData.fetchDeferredAppLinkData(context,
                new AppLinkData.CompletionHandler() {
                    @Override
                    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                    }
                }
        );

        // Android Action Bar
        actionBar = getActionBar();
        // With the home button enabled, taps on the app icon reach onOptionsItemSelected, where
        // mDrawerToggle opens or closes the drawer.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // The toggle uses the ic_empty drawable and 0 for both description strings. Its overridden
        // callbacks rebuild the drawer's extra panels each time the drawer opens.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.drawable.ic_empty,
                0,
                0) {

            public void onDrawerClosed(View view) {

                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {

                // A null loginManager counts as logged out, with no school and as a starter user,
                // so the panels below default to the most limited view.
                final Boolean isLogged = loginManager != null ? loginManager.userIsLogged() : false;
                final Boolean userHasSchoolId = loginManager != null && loginManager.getCurrentUserSchoolId() >= 0;
                final Boolean isStarterUser = loginManager != null ? loginManager.userIsStarter() : true;
                // Hide all the menu elements
                mDrawerSubscribeText.setVisibility(View.GONE);
                // All optional panels start hidden on each opening; the checks below turn on at
                // most one warning and one banner.
                mDrawerVersionWarning.setVisibility(View.GONE);
                mDrawerPartner.setVisibility(View.GONE);
                mDrawerRecommend.setVisibility(View.GONE);

                // Only users whose school id is negative may get the recommend-a-centre banner,
                // and updateBannerViews combines this with the hide-recommendations setting.
                boolean needShowMessageLicense = !userHasSchoolId;
                boolean needsLicenseVisualInfo = false;
                boolean needsVersionVisualInfo = false;

                // License about to expire
                if (loginManager.userIsLogged() && needShowMessageToSubscribe() && !isStarterUser) {
                    // The licence-expiry warning wins when it applies, and it reuses
                    // mDrawerVersionWarning as its container.
                    needsLicenseVisualInfo = true;
                    updateLicenseDaysLeftViews();
                }

                // Not last app version
                if (!needsLicenseVisualInfo) {
                    updateNotLastVersionViews();
                    // updateNotLastVersionViews leaves mDrawerVersionWarning visible only when a
                    // newer version exists, so its visibility serves as the result of that check.
                    if (mDrawerVersionWarning.getVisibility() == View.VISIBLE) {
                        needsVersionVisualInfo = true;
                    }
                }

                // Banners appear only when neither warning is shown. For example, a logged-in user
                // with 5 licence days left and no auto-renew gets the expiry warning and no
                // banner. The same user with 40 days left and an up-to-date app gets a banner.
                if (!needsVersionVisualInfo && !needsLicenseVisualInfo && isLogged) {
                    updateBannerViews(needShowMessageLicense, isStarterUser);
                }

                if (isLogged) {
                    // The full-screen sync alert is decided separately from the banners, so it can
                    // appear together with any of them.
                    manageSyncAlert();
                }

                invalidateOptionsMenu();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);


        if (savedInstanceState == null) {
            // Runs only on a fresh start. After recreation the FragmentManager restores the
            // previous fragment, and calling displayView would clear and replace it.
            displayView(0);
        }

        // Keeps the action-bar style in step when back navigation returns to the groups list.
        this.getSupportFragmentManager().addOnBackStackChangedListener(getListener());

        Intent intent2 = getIntent();
        // A push-notification launch carries PUSH_PARAM_CODE. A code of "0" together with
        // PUSH_PARAM_1 opens HelpDlgFragment with that parameter, and any other code opens
        // nothing.
        if (intent2 != null && intent2.getExtras() != null && intent2.getExtras().containsKey("PUSH_PARAM_CODE")) {
            String pushParam1 = null;
            if (intent2.getExtras().containsKey("PUSH_PARAM_ID")) {
                intent2.getExtras().getString("PUSH_PARAM_ID");
            }
            String pushCode = intent2.getExtras().getString("PUSH_PARAM_CODE");
            if (intent2.getExtras().containsKey("PUSH_PARAM_1")) {
                pushParam1 = intent2.getExtras().getString("PUSH_PARAM_1");
            }
            if (Integer.parseInt(pushCode) == 0 && pushParam1 != null) {
                DialogFragment helpDlgFragment = HelpDlgFragment.newInstance(pushParam1, false, true, false);
                helpDlgFragment.setShowsDialog(true);
                helpDlgFragment.show(getSupportFragmentManager(), "helpDlgFragment");
            }
        }

        final String intentAction = intent2.getAction();
        final String intentType = intent2.getType();
        // Only typed VIEW or SEND intents are imported. text/csv and text/comma-separated-values
        // go to the student CSV import, and every other type goes to handleOpenFile.
        if (intentAction != null && intentType != null && (Intent.ACTION_VIEW.equals(intentAction) || Intent.ACTION_SEND.equals(intentAction))) {
            if ("text/csv".equals(intentType) || "text/comma-separated-values".equals(intentType)) {
                handleSendCSV(intent2);
            } else {
                handleOpenFile(intent2);
            }
        }

    }

    @Override
    protected void onStart() {

        super.onStart();

    }

    /**
     * Picks one drawer banner from explicit flags: 1 partner image, 2 recommend a centre, 3 sync
     * reminder, 4 upgrade to unlimited, -1 none. It follows the same order as the two-argument
     * overload further down but keys the upgrade case on canUpgradeToUnlimited. Its upgrade banner
     * is not limited by flavour, and its click also records a CountlyManager event.
     */
    private void updateBannerViews(Boolean needShowMessageLicense, Boolean isStarterUser, Boolean canUpgradeToUnlimited) {
        // True unless the hide-centres-recommendations setting holds the string "true"; so despite
        // its name, true here means recommendations may show.
        boolean emailDisabled = !"true".equals(Settings.getHideCentersRecommendations(((AppCommons) context.getApplicationContext()).getDaoSession()).getValue());

        boolean needRecommend = needShowMessageLicense && emailDisabled;


        boolean isLogged = loginManager.userIsLogged();

        boolean syncAlertDisabled = !"true".equals(Settings.getHideSyncMenuAlert(((AppCommons) context.getApplicationContext()).getDaoSession()).getValue());
        // Number of days since the last sync. The sync banner becomes a candidate only above 1 day
        // and only while the hide-sync-menu-alert setting is not "true".
        int delay = SyncAlertHelper.getDaysBetweenLastSyncDate(context);
        boolean needSyncAlert = syncAlertDisabled && delay > 1;

        ImageView img_partner = (ImageView) findViewById(R.id.img_partner);

        int value;
        // The partner banner needs a logged-in user, a valid featured-image URL and an end date
        // still in the future. Its end date is read only after the URL checks pass.
        if (isLogged && loginManager.getCurrentUserFeaturedImage() != null && URLUtil.isValidUrl(loginManager.getCurrentUserFeaturedImage())
                && loginManager.getCurrentUserFeaturedImageEndDate().after(new Date()) && !canUpgradeToUnlimited) {
            value = 1;
        } else if (needRecommend && !canUpgradeToUnlimited) {
            value = 2;
        } else if (canUpgradeToUnlimited) {
            value = 4;
        } else {
            value = -1;
        }

        // Sync banner are last choice (default 50% if have all options) or if not show other.
        if (needSyncAlert && value != 1 && !canUpgradeToUnlimited && (new Random().nextBoolean() || value == -1)) {
            value = 3;
        }

        if (value == 1) {
            if (someViewIsShowing) {
                hideViews();
            }
            mDrawerPartner.setVisibility(View.VISIBLE);
            someViewIsShowing = true;
            // The transparent placeholder and error image mean a slow or failed download leaves
            // the partner area blank instead of showing a broken image.
            Picasso.with(context)
                    .load(loginManager.getCurrentUserFeaturedImage())
                    .placeholder(R.color.transparent)
                    .error(R.color.transparent)
                    .into(img_partner);

        } else if (value == 2) {
            // The click handler is replaced on each call because the sync branch assigns a
            // different handler to the same mDrawerRecommend view.
            mDrawerRecommend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFragment dlgFragment = RecommendCenterDlgFragment.newInstance();
                    dlgFragment.setShowsDialog(true);
                    dlgFragment.show(getSupportFragmentManager(), "recommendCenterDlgFragment");
                    mDrawerLayout.closeDrawer(mDrawerContent);
                }
            });

            TypefaceTextView txt_title = (TypefaceTextView) findViewById(R.id.txt_recommender_menu_title);
            TypefaceTextView txt_subtitle = (TypefaceTextView) findViewById(R.id.txt_recommender_menu_subtitle);
            txt_title.setText(getString(R.string.recommender_menu_title));
            txt_subtitle.setText(getString(R.string.recommender_menu_subtitle));
            txt_title.setTypeface(tfBold, Typeface.NORMAL);
            txt_subtitle.setTypeface(tfRegular, Typeface.NORMAL);

            ImageView img_recommend = (ImageView) findViewById(R.id.img_recommend);
            img_recommend.setImageDrawable(getResources().getDrawable(R.drawable.recommend_megaphone));
            img_recommend.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.warning_gray), PorterDuff.Mode.MULTIPLY));
            if (someViewIsShowing) {
                hideViews();
            }
            mDrawerRecommend.setVisibility(View.VISIBLE);
            someViewIsShowing = true;

        } else if (value == 3) {
            // Sync alert
            mDrawerRecommend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displayView(24);
                }
            });

            // The sync reminder reuses the recommend layout. Its title carries the day count
            // through the syncAlert_menu_text format, the fonts are swapped so the action line is
            // bold, and the click goes to displayView(24).
            TypefaceTextView txt_title = (TypefaceTextView) findViewById(R.id.txt_recommender_menu_title);
            TypefaceTextView txt_subtitle = (TypefaceTextView) findViewById(R.id.txt_recommender_menu_subtitle);
            txt_title.setText(getString(R.string.syncAlert_menu_text, delay));
            txt_subtitle.setText(getString(R.string.syncAlert_menu_action));
            txt_title.setTypeface(tfRegular, Typeface.NORMAL);
            txt_subtitle.setTypeface(tfBold, Typeface.NORMAL);

            ImageView img_recommend = (ImageView) findViewById(R.id.img_recommend);
            img_recommend.setImageDrawable(getResources().getDrawable(R.drawable.sincro_big));
            img_recommend.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.warning_gray), PorterDuff.Mode.MULTIPLY));
            if (someViewIsShowing) {
                hideViews();
            }
            mDrawerRecommend.setVisibility(View.VISIBLE);
            someViewIsShowing = true;

        } else if (value == 4) {

            // -- Create a String containing the Underlined Link
            String str = getString(R.string.change_to_unlimited_plan);
            // The whole string is underlined so it reads as a link; the span runs from 0 to the
            // string's full length.
            SpannableString content = new SpannableString(str);
            content.setSpan(new UnderlineSpan(), 0, str.length(), 0);
            mUpgradePlanText.setText(content);
            mUpgradePlanText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    mDrawerLayout.closeDrawer(mDrawerContent);
                    // The event is recorded before the payment dialog opens, so it counts taps
                    // even when the purchase is not completed.
                    CountlyManager.getInstance().trackEvent("additio_for_teachers_info_menu");
                    DialogFragment subscriptionPaymentDialog = SubscriptionPaymentDlgFragment.newInstance(true, 1, null);

                    subscriptionPaymentDialog.setShowsDialog(true);
                    subscriptionPaymentDialog.show(getSupportFragmentManager(), "StarterPlanFeaturesDlgFragment");
                }
            });
            if (someViewIsShowing) {
                hideViews();
            }
            mCanUpgrade.setVisibility(View.VISIBLE);
            someViewIsShowing = true;

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // getListener() builds a new listener object on every call.
        this.getSupportFragmentManager().removeOnBackStackChangedListener(getListener());

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toggle handles the home or app icon first; other items fall through to the default
        // handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    public void onContextMenuClosed(Menu menu) {

        try {
            // The visible fragment may extend either AdditioFragment or AdditioListFragment. A
            // ClassCastException on the first cast triggers the second cast, and any other
            // failure, including a null fragment, is only printed.
            super.onContextMenuClosed(menu);

            AdditioFragment fragment = (AdditioFragment) ((AppCommons) context
                    .getApplicationContext()).getVisibleFragment();

            fragment.onContextMenuClosed();

        } catch (ClassCastException e) {
            try {
                AdditioListFragment fragment = (AdditioListFragment) ((AppCommons) context
                        .getApplicationContext()).getVisibleFragment();
                fragment.onContextMenuClosed();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    /**
     * When using the ActionBarDrawerToggle, you must call it during
     * onPostCreate() and onConfigurationChanged()...
     */

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        // Must run after super.onPostCreate so the drawer's restored open or closed state is
        // known.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // Android reapplies the system locale on configuration changes, so the saved language is
        // applied again here, this time to the application context's resources.
        mDrawerToggle.onConfigurationChanged(newConfig);
        String[] localesText = loadLocalesText();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Launch locale
        int selectedLocale = sharedPreferences.getInt(Constants.LANGUAGE_KEY, -1);

        if (selectedLocale >= 0) {
            String currentLocale = localesText[selectedLocale];
            Helper.changeCurrentLocale(context.getResources(), currentLocale);
        }
    }

    /**
     * Restores the standard action bar: red logo, white background, no custom view, and a red
     * overflow icon. Most drawer destinations and back navigation call it, because fragments may
     * restyle the bar.
     */
    public void changeActionBarColor() {

        actionBar.setIcon(getResources().getDrawable(R.drawable.menu_logo_red));
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background_white)));
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setCustomView(null);
        Helper.changeOverflowButtonColor(this, getResources().getColor(R.color.additio_red));

    }

    /**
     * Rebuilds every drawer entry from current licence, premium and language state. Each
     * DrawerItem index is both the position in loadDrawerItems() and the case that displayView
     * handles, and recent groups use 30 and up. It may be called repeatedly, after purchases,
     * login changes or licence checks.
     */
    public void loadMenu() {

        // load slide menu items
        String[] navMenuTitles = loadDrawerItems();

        // Lists are reused so the adapter's reference to filteredNavDrawerItems stays valid across
        // rebuilds.
        if (navDrawerItems == null) {
            navDrawerItems = new ArrayList<DrawerItem>();
        } else {
            navDrawerItems.clear();
        }
        if (filteredNavDrawerItems == null) {
            filteredNavDrawerItems = new ArrayList<DrawerItem>();
        } else {
            filteredNavDrawerItems.clear();
        }

        // Inicio
        navDrawerItems.add(new DrawerItem(0, Helper.setUpperCaseFirstChar(navMenuTitles[0].toLowerCase(getResources().getConfiguration().locale)),
                R.drawable.ic_today, -1, DrawerItem.TYPE_DEFAULT, getString(R.string.coachmarks_menu_today)));

        // Grupos
        navDrawerItems.add(new DrawerItem(1, navMenuTitles[1], R.drawable.ic_groups, -1, DrawerItem.TYPE_DEFAULT, getString(R.string.coachmarks_menu_groups)));

        // Recent groups get indices from 30 upwards
        int i = 0;
        // Groups come from Group.getOrderedGroups with false passed as filterDeletedGroups. The
        // loop stops after MENU_RECENT_GROUPS_NUMBER entries; if that constant were 3, groups A,
        // B, C, D would give indices 30, 31 and 32. An exception partway keeps the entries already
        // added and the rest of the menu is still built.
        try {
            Boolean filterDeletedGroups = false;
            Iterator<Group> iterator = Group.getOrderedGroups(((AppCommons) getApplicationContext()).getDaoSession(), true, null, filterDeletedGroups).iterator();
            while (iterator.hasNext() && i < Constants.MENU_RECENT_GROUPS_NUMBER) {
                Group group = iterator.next();
                DrawerItem drawerItem = new DrawerItem(30 + i, group.getTitle(), -1,
                        group.getRGBColor(), DrawerItem.TYPE_GROUP, getString(R.string.coachmarks_menu_sampleGroup));

                drawerItem.setGroup(group);

                navDrawerItems.add(drawerItem);
                i++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Planificador Didactico
        navDrawerItems.add(new DrawerItem(2, navMenuTitles[2], R.drawable.ic_lesson_plan, -1, DrawerItem.TYPE_DEFAULT, ""));

        // Programador
        navDrawerItems.add(new DrawerItem(3, navMenuTitles[3], R.drawable.ic_programmer, -1, DrawerItem.TYPE_DEFAULT, ""));

        // Instrumentos de evaluación
        navDrawerItems.add(new DrawerItem(5, navMenuTitles[5], R.drawable.ic_instruments, -1, DrawerItem.TYPE_EVALUATION_TOOLS_DROPDOWN, ""));

        // Tipos de nota
        navDrawerItems.add(new DrawerItem(6, navMenuTitles[6], -1, -1, DrawerItem.TYPE_EVALUATION_TOOLS, ""));

        // Rúbricas
        navDrawerItems.add(new DrawerItem(7, navMenuTitles[7], -1, -1, DrawerItem.TYPE_EVALUATION_TOOLS, ""));

        // Quizzes
        navDrawerItems.add(new DrawerItem(8, navMenuTitles[8], -1, -1, DrawerItem.TYPE_EVALUATION_TOOLS, ""));

        // Valores condicionales
        navDrawerItems.add(new DrawerItem(9, navMenuTitles[9], -1, -1, DrawerItem.TYPE_EVALUATION_TOOLS, ""));

        // Competencias clave
        navDrawerItems.add(new DrawerItem(10, navMenuTitles[10], -1, -1, DrawerItem.TYPE_EVALUATION_TOOLS, ""));

        // Competencias específicas
        navDrawerItems.add(new DrawerItem(11, navMenuTitles[11], -1, -1, DrawerItem.TYPE_EVALUATION_TOOLS, ""));

        // Estándares
        navDrawerItems.add(new DrawerItem(12, navMenuTitles[12], -1, -1, DrawerItem.TYPE_EVALUATION_TOOLS, ""));

        // Calendar and resources dropdown
        navDrawerItems.add(new DrawerItem(13, navMenuTitles[13], R.drawable.mnu_calendar, -1, DrawerItem.TYPE_CALENDAR_AND_RESOURCES_DROPDOWN, ""));

        // Timetable
        navDrawerItems.add(new DrawerItem(14, navMenuTitles[14], -1, -1, DrawerItem.TYPE_CALENDAR_AND_RESOURCES, getString(R.string.coachmarks_menu_schedule)));

        // Calendario
        navDrawerItems.add(new DrawerItem(15, navMenuTitles[15], -1, -1, DrawerItem.TYPE_CALENDAR_AND_RESOURCES, getString(R.string.coachmarks_menu_calendar)));

        // Anotaciones y Archivos
        if (premiumManager == null || premiumManager.isCurrentSubscriptionPlanPlus() || loginManager.userIsStarter()) {
            // Notes and files appear when no premium manager exists, when the plan counts as plus,
            // or for starter users.
            navDrawerItems.add(new DrawerItem(16, navMenuTitles[16], -1, -1, DrawerItem.TYPE_CALENDAR_AND_RESOURCES, getString(R.string.coachmarks_menu_notes)));
            navDrawerItems.add(new DrawerItem(17, navMenuTitles[17], -1, -1, DrawerItem.TYPE_CALENDAR_AND_RESOURCES, getString(R.string.coachmarks_menu_files)));
        }

        // Backups
        if (!loginManager.checkIfUserCanSynchronize() && !loginManager.userIsStarter()) {
            // The backups condition is the exact opposite of the sync condition further down, so
            // the drawer always shows exactly one of Backups (19) and Sync (24).
            navDrawerItems.add(new DrawerItem(19, navMenuTitles[19], R.drawable.ic_sync, -1, DrawerItem.TYPE_DEFAULT, getString(R.string.coachmarks_menu_backups)));
        }

        // Ayuda
        navDrawerItems.add(new DrawerItem(20, navMenuTitles[20], R.drawable.mnu_help, -1, DrawerItem.TYPE_DEFAULT, getString(R.string.coachmarks_menu_help)));

        // Academy
        if (showAcademyItem()) {
            // Academy depends on the current UI language only, so a locale change followed by
            // loadMenu can add or remove it.
            navDrawerItems.add(new DrawerItem(21, navMenuTitles[21], R.drawable.ic_academy, -1, DrawerItem.TYPE_DEFAULT, ""));
        }

        // Configuración
        navDrawerItems.add(new DrawerItem(22, navMenuTitles[22], R.drawable.mnu_settings, -1, DrawerItem.TYPE_DEFAULT, getString(R.string.coachmarks_menu_settings)));

        Boolean isLogged = loginManager != null ? loginManager.userIsLogged() : false;

        // Additio premium
        if (((AppCommons) context.getApplicationContext()).getIsPremiumPurchased()) {
            // With a premium purchase, a logged-out user always gets the cloud entry (23). A
            // logged-in user gets it only without a plus plan and without a school (school id
            // below 0). Without a purchase, the entry needs a logged-in user who is neither plus
            // nor starter.
            if (!isLogged) {
                navDrawerItems.add(new DrawerItem(23, navMenuTitles[23], R.drawable.mnu_premium_cloud, -1, DrawerItem.TYPE_DEFAULT, ""));
            } else if (!premiumManager.isCurrentSubscriptionPlanPlus() && (loginManager.getCurrentUserSchoolId() < 0 )) {
                navDrawerItems.add(new DrawerItem(23, navMenuTitles[23], R.drawable.mnu_premium_cloud, -1, DrawerItem.TYPE_DEFAULT, ""));
            }

        }
        else if (isLogged && !premiumManager.isCurrentSubscriptionPlanPlus() && !loginManager.userIsStarter()) {
            navDrawerItems.add(new DrawerItem(23, navMenuTitles[23], R.drawable.mnu_premium_cloud, -1, DrawerItem.TYPE_DEFAULT, ""));
        }

        // Sincronización
        if (loginManager.checkIfUserCanSynchronize() || loginManager.userIsStarter()) {
            navDrawerItems.add(new DrawerItem(24, navMenuTitles[24], R.drawable.ic_sync, -1, DrawerItem.TYPE_DEFAULT, ""));
        }

        // setting the nav drawer list adapter
        mDrawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // A new listener is attached on every rebuild; it replaces the previous one and reads
        // filteredNavDrawerItems when clicked.
        mDrawerList.setOnItemClickListener(new SlideMenuClickListener());

        // On the first build both collapsible sections start closed, so only entries that are
        // neither evaluation tools nor calendar-and-resources children are shown.
        if (adapter == null) {
            for (DrawerItem item : navDrawerItems) {
                if (!item.isEvaluationTool() && !item.isCalendarAndResources()) {
                    filteredNavDrawerItems.add(item);
                }
            }
            adapter = new DrawerListAdapter(getApplicationContext(),
                    filteredNavDrawerItems);


            mDrawerList.setAdapter(adapter);

        } else {
            // On later builds the filter follows the adapter's current expand flags, so a section
            // the user opened stays open after a rebuild.
            for (DrawerItem item : navDrawerItems) {
                if (item.isEvaluationTool() && adapter.getShowEvaluationTools()) {
                    filteredNavDrawerItems.add(item);
                } else if (item.isCalendarAndResources() && adapter.getShowCalendarAndResources()) {
                    filteredNavDrawerItems.add(item);
                } else if (!item.isEvaluationTool() && !item.isCalendarAndResources()) {
                    filteredNavDrawerItems.add(item);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Slide menu item click listener
     */
    private class SlideMenuClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            // display view for selected nav drawer item
            int index = filteredNavDrawerItems.get(position).getIndex();
            if (index >= 0) {
                // School integration can block index 3 through the timetable check and index 6
                // through the calendar check. A blocked tap shows one of two messages, depending
                // on isPolpIntegrationEnabled, instead of navigating.
                if ((index == 3 && LoginAndLicenseManager.getInstance().checkIfSchoolIntegrationDisablesTimetable())
                        || (index == 6 && LoginAndLicenseManager.getInstance().checkIfSchoolIntegrationDisablesCalendar())) {
                    CustomAlertDialog alertDialog = new CustomAlertDialog(MainActivity.this, null);
                    if (LoginAndLicenseManager.getInstance().isPolpIntegrationEnabled()) {
                        alertDialog.showMessageDialog(getString(R.string.polp_actionOnlyForPolp));
                    } else {
                        alertDialog.showMessageDialog(getString(R.string.educamos_actionOnlyForEducamos));
                    }
                } else {
                    displayView(index);
                }
            }
        }
    }

    /**
     * Firebase Analytics was obtained in onCreate, so this must not be called before then.
     */
    public void logAnalyticsEvent(String tag, Bundle bundle) {


        mFirebaseAnalytics.logEvent(tag, bundle);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();


        String action;
        // The broadcast action constant depends on the build flavour; the receiver must listen for
        // the same action the message sender uses.
        if (FlavorsHelper.flavorIsAdditio()) {
            action = Constants.BROADCAST_ACTION;
        } else {
            action = com.catalyst.domain.Constants.BROADCAST_ACTION;
        }
        registerReceiver(mMessageReceiver,
                new IntentFilter(action));

        // Marks the app as in the foreground; validateUserLicense later checks
        // AppCommons.isInForeground before showing expired-licence screens.
        AppCommons.toForeground();


        SharedPreferences sp = context.getSharedPreferences("User", Context.MODE_PRIVATE);

        // get saved number of prompts so far.
        int numPrompts = sp.getInt("appUsage", 0);
        // Counts resumes under "appUsage" in the "User" preferences. The pre-increment stores the
        // new value, so the first resume stores 1.
        sp.edit().putInt("appUsage", ++numPrompts).commit();

        FragmentManager fragmentManager = MainActivity.this.getSupportFragmentManager();
        User user = ((AppCommons) getApplicationContext()).getCurrentUser();
        // The lock-pattern gate applies only to a current user with a non-empty PIN while
        // modeConfiguration is off.
        if (user != null && user.getPin() != null && !user.getPin().isEmpty() && !modeConfiguration) {
            if (!lockPatternActivityCalled && !fromActivity) {
                // Request code 42 is matched in onActivityResult, which sets
                // lockPatternActivityCalled on success. That result arrives before this method
                // runs again, so the return trip takes the else branch.
                Intent i = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, getApplicationContext(), LockPatternActivity.class);
                char[] pass = user.getPin().toCharArray();
                i.putExtra(LockPatternActivity.EXTRA_PATTERN, pass);
                startActivityForResult(i, 42);
            } else {
                // Each flag skips exactly one prompt: both are reset, and licence validation then
                // runs unless a login flow has set IS_BUSY.
                lockPatternActivityCalled = false;
                fromActivity = false;
                if (!LoginAndLicenseManager.IS_BUSY) {
                    validateUserLicense(fragmentManager);
                }
            }
        } else if (!lockPatternActivityCalled && !LoginAndLicenseManager.IS_BUSY) {
            // Without a PIN, validation runs on every resume except while
            // lockPatternActivityCalled is still set or a login flow holds IS_BUSY.
            validateUserLicense(fragmentManager);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // If either calendar permission is missing, both calendar-related settings are stored as
        // "false", so no later calendar sync runs without permission.
        if (ContextCompat.checkSelfPermission(self, Manifest.permission.WRITE_CALENDAR)
                != PackageManager.PERMISSION_GRANTED
                ||
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_CALENDAR)
                        != PackageManager.PERMISSION_GRANTED) {
            Settings setting = Settings.getCreateAdditioCalendar(((AppCommons) self
                    .getApplicationContext()).getDaoSession());
            setting.setValue("false");
            setting.getDao(self).update(setting);

            setting = Settings.getShowPersonalCalendarEvents(((AppCommons) self
                    .getApplicationContext()).getDaoSession());
            setting.setValue("false");
            setting.getDao(self).update(setting);
        }


        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean haveInternetConnection = Helper.verifyInternetConnection(connectivityManager);

        // The connectivity result is passed on each resume for analytics.
        LoginAndLicenseManager.getInstance().saveCheckInternetAnalytics(this, haveInternetConnection);

    }


    @Override
    protected void onPause() {

        super.onPause();
        // Matches the registerReceiver in onPostResume, so the receiver is only registered while
        // the activity is resumed.
        unregisterReceiver(mMessageReceiver);
        AppCommons.toBackground();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);


        switch (requestCode) {
            case 42:
                // Lock pattern comparison
                switch (resultCode) {
                    // Only RESULT_OK marks the pattern as passed. RESULT_CANCELED and result codes
                    // 2 and 3 clear the flag, so the next onPostResume asks again.
                    case RESULT_OK:
                        lockPatternActivityCalled = true;
                        break;
                    case RESULT_CANCELED:
                    case 2:
                    case 3:
                        lockPatternActivityCalled = false;
                        break;
                }
                break;
            case 150:
                // After request 150 the first GroupDetailsFragment found has its cell selection
                // cleared, and fromActivity makes the next resume skip the pattern prompt.
                List<Fragment> fragments = getSupportFragmentManager().getFragments();
                for (Fragment f : fragments) {
                    if (f instanceof GroupDetailsFragment) {
                        GroupDetailsFragment fragment = (GroupDetailsFragment) f;
                        fragment.deselectAllCells();
                        break;
                    }
                }
                fromActivity = true;
                break;
            case 88:
            case 89:
            case 93:
            case 94:
            case 124:
                // These student-dialog request codes are forwarded to the open
                // "addStudentDlgFragment", if any, because the activity receives the results
                // first.
                StudentDlgFragment fragmentStudentDlg = (StudentDlgFragment) getSupportFragmentManager()
                        .findFragmentByTag("addStudentDlgFragment");
                if (fragmentStudentDlg != null) {
                    fragmentStudentDlg.onActivityResult(requestCode, resultCode, data);
                }
                break;
            case 86:
                // File name dialog
                if (data != null && data.getExtras().containsKey("value") && data.getExtras().containsKey("isEditing")) {
                    File file = (File) data.getExtras().getSerializable("value");
                    Boolean isEditing = data.getExtras().getBoolean("isEditing");

                    if (resultCode == RESULT_OK) {

                        saveFile(file, isEditing);

                    } else {

                        // Cancelling the naming of a new document deletes the physical file it was
                        // created from. Links and edits of existing entries keep their resources.
                        if (!isEditing && file.getType() == Constants.FILE_TYPE_DOCUMENT) {
                            removePhysicalResource(file);
                        }
                    }

                }
                break;
            case 1002:
            case 1003:
                // 1003 is the request code launchPurchaserFlow passes to the billing helper, so
                // the helper must see this result to finish the purchase.
                myBilling.handleActivityResult(requestCode, resultCode, data);
                break;
            case 1001:
                // After the social-login redirect is handed over, IS_BUSY is set so onPostResume
                // skips licence validation. dismissedStackedDlgFragments clears it again.
                SocialAccountManager.getInstance().getPublicClientApplication().handleInteractiveRequestRedirect(requestCode, resultCode, data);
                LoginAndLicenseManager.IS_BUSY = true;
                break;
            default:

                super.onActivityResult(requestCode, resultCode, data);

                break;

        }


    }


    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        // With an invalid licence, pressing back while the plans dialog is present closes the
        // activity instead of dismissing the dialog.
        Boolean isActualLicenseValid = loginManager.checkIfCurrentLicenseIsValid();
        getActionBar().show();
        if (!isActualLicenseValid &&
                fragmentManager.findFragmentByTag("plansDlgFragment") != null) {
            finish();

        } else if (fragmentManager.getBackStackEntryCount() == 0) {

            // Ask for exiting app

            new CustomAlertDialog(this, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Exit the app
                    finish();
                }
            })
                    .showConfirmDialog(
                            getString(R.string.alert),
                            getString(R.string.alert_exit_app));
        } else {
            // The back stack is not empty, so the bar style is restored before the top fragment is
            // popped.
            changeActionBarColor();
            super.onBackPressed();
        }


    }


    @Override
    public void onSelectDirectory(String path) {


        // Only a visible SettingsFragment receives the path; otherwise the selection is dropped.
        SettingsFragment fragment = (SettingsFragment) getSupportFragmentManager()
                .findFragmentByTag(Constants.TAG_SETTINGS);

        if (fragment != null && fragment.isVisible()) {
            fragment.onSelectDirectory(path);
        }

    }

    @Override
    public void onCancelChooser() {


        SettingsFragment fragment = (SettingsFragment) getSupportFragmentManager()
                .findFragmentByTag(Constants.TAG_SETTINGS);

        if (fragment != null && fragment.isVisible()) {

            fragment.onCancelChooser();
        }


    }


    /**
     * Walks every fragment and, recursively, every child FragmentManager, dismissing each
     * DialogFragment with dismissAllowingStateLoss. That call still works after the state has been
     * saved, for example when a licence callback arrives late.
     */
    public static void dismissAllDialogs(FragmentManager fm)
    {
        for (Fragment frag : fm.getFragments())
        {
            if (frag != null)
            {
                if (frag instanceof DialogFragment)
                {
                    DialogFragment dialogFragment = (DialogFragment) frag;
                    dialogFragment.dismissAllowingStateLoss();
                }
                dismissAllDialogs(frag.getChildFragmentManager());
            }
        }
    }


    /**
     * Opens the destination for a drawer index (not a list row). Fragment cases fall through to
     * the shared block at the end, which clears the back stack and replaces the frame container.
     * Cases that return early only show a dialog, toggle a section or leave the current fragment
     * in place. Indices outside the listed cases are taken as recent groups.
     */
    public void displayView(int position) {
        Fragment fragment = null;
        String tag = "";
        CustomAlertDialog alertDialog = new CustomAlertDialog(MainActivity.this, null);
        switch (position) {
            case 1: // Groups
                changeActionBarColor();
                fragment = new GroupsListFragment();
                tag = Constants.TAG_GROUP_LIST;
                break;
            case 2: // Didactic planner
                // The planner page is shown in a web view, and devices below Android N get a
                // warning dialog instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    alertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.min_version_web_view));
                } else {
                    changeActionBarColor();

                    String url = Helper.getAdditioBaseUrl();
                    String encodeText = "";
                    int loginType = 0;
                    // A social login sends its id token with auth_type 1; otherwise auth_type 0 is
                    // sent with the email and password joined by ':' and Base64-encoded.
                    if (loginManager.isLoggedWithSocialAccount()) {
                        encodeText = loginManager.getCurrentUserIdToken();
                        loginType = 1;
                    } else {
                        String nom = loginManager.getCurrentUserEmail();
                        String password = loginManager.getCurrentUserPassword();
                        String final_text = nom + ":" + password;

                        byte[] data = null;
                        try {
                            data = final_text.getBytes("UTF-8");

                            encodeText = Base64.encodeToString(data, Base64.DEFAULT);

                            // Base64.DEFAULT wraps long output with line breaks, so the separators
                            // are removed before the token is placed in the URL.
                            encodeText = encodeText.replace(System.getProperty("line.separator"), "");
                        } catch (UnsupportedEncodingException e) {
                            if (!Constants.DEVELOPMENT_MODE) {
                                FirebaseCrashlytics.getInstance().log("STUDENT_DLG_FRAGMENT");
                            }
                        }
                    }
                    // With auth_type 0 the result has the shape base +
                    // "access/device?appid=<url-encoded token>&auth_type=0&r=project-planner".
                    url += "access/device?appid=" + Uri.encode(encodeText) + "&auth_type=" + loginType + "&r=project-planner";

                    fragment = PlanningFragment.newInstance(url);
                }
                break;
            case 3: // Programmer
                changeActionBarColor();
                fragment = ProgrammerFragment.newInstance();
                break;
            case 4: // Communication
                changeActionBarColor();
                // Only moves the list selection and closes the drawer; no fragment is opened.
                mDrawerList.setItemChecked(position, true);
                mDrawerList.setSelection(position);
                mDrawerLayout.closeDrawer(mDrawerContent);
                break;
            case 5: // Evaluation tools dropdown
                changeActionBarColor();
                // Opening one section closes the other. For example, tapping index 5 while
                // calendar-and-resources is open collapses that section, adds the evaluation-tool
                // children (6 to 12) and refreshes the list.
                adapter.setShowEvaluationTools(!adapter.getShowEvaluationTools());
                adapter.setShowCalendarAndResources(false);
                filteredNavDrawerItems.clear();
                for (DrawerItem item : navDrawerItems) {
                    if (item.isEvaluationTool() && adapter.getShowEvaluationTools()) {
                        filteredNavDrawerItems.add(item);
                    } else if (item.isCalendarAndResources() && adapter.getShowCalendarAndResources()) {
                        filteredNavDrawerItems.add(item);
                    } else if (!item.isEvaluationTool() && !item.isCalendarAndResources()) {
                        filteredNavDrawerItems.add(item);
                    }
                }
                adapter.notifyDataSetChanged();
                break;
            case 6: // Mark types
                changeActionBarColor();
                fragment = new MarksListFragment();
                tag = "MarksListFragment";
                break;
            case 7: // Rubrics
                changeActionBarColor();
                // && binds tighter than ||, so starter users reach rubrics even when
                // premiumManager is null.
                if (premiumManager != null && premiumManager.isCurrentSubscriptionPlanPlus() || loginManager.userIsStarter()) {
                    fragment = new RubricsListFragment();
                    tag = "RubricsListFragment";
                } else {
                    alertDialog.showMessageDialog(getString(R.string.onlyAvailableWithForTeachersOrSchools));
                    return;
                }
                break;
            case 8: // Quizzes
                changeActionBarColor();
                // Both paths return with a dialog: non-plus, non-starter users see the plan
                // restriction, and everyone else sees the configuration message.
                if (!isCurrentSubscriptionPlanPlus() && !loginManager.userIsStarter()) {
                    alertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.onlyAvailableWithForTeachersOrSchools));
                    return;
                }
                alertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.standardsSkills_configuration_message));
                return;
            case 9: // Conditional values
                changeActionBarColor();
                fragment = new ConditionalValueListFragment();
                tag = "ConditionalValueListFragment";
                break;
            case 10: // Key skills
            case 11: // Specific skills
                changeActionBarColor();
                alertDialog = new CustomAlertDialog(MainActivity.this, null);
                // Key and specific skills never open a fragment; the message depends on whether
                // the user is starter, plus or neither.
                if (loginManager.userIsStarter()) {
                    alertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.quizzes_configuration_message));
                    return;
                } else if (isCurrentSubscriptionPlanPlus()) {
                    alertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.standardsSkills_configuration_message));
                    return;
                } else {
                    alertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.onlyAvailableWithForTeachersOrSchools));
                    return;
                }
            case 12: // Standards
                changeActionBarColor();
                alertDialog = new CustomAlertDialog(MainActivity.this, null);
                if (loginManager.userIsStarter()) {
                    // Starters get the starter-limitation screen for code 9; plus users and
                    // everyone else get a warning dialog instead.
                    StarterLimitationsHelper.showStarterLimitation(getSupportFragmentManager(), 9, self);
                    return;
                } else if (isCurrentSubscriptionPlanPlus()) {
                    alertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.standardsSkills_configuration_message));
                    return;
                } else {
                    alertDialog
                            .showWarningDialog(getString(R.string.alert), getString(R.string.onlyAvailableWithForTeachersOrSchools));
                    return;
                }
            case 0: // Today
                changeActionBarColor();
                fragment = new TodayListFragment();
                break;
            case 14: // Timetable
                changeActionBarColor();
                fragment = new TimetableFragment();
                break;
            case 15: // Calendar
                changeActionBarColor();
                fragment = new CalendarFragment();
                break;
            case 13: // Calendar and resources dropdown
                changeActionBarColor();
                adapter.setShowEvaluationTools(false);
                adapter.setShowCalendarAndResources(!adapter.getShowCalendarAndResources());
                filteredNavDrawerItems.clear();
                for (DrawerItem item : navDrawerItems) {
                    if (item.isEvaluationTool() && adapter.getShowEvaluationTools()) {
                        filteredNavDrawerItems.add(item);
                    } else if (item.isCalendarAndResources() && adapter.getShowCalendarAndResources()) {
                        filteredNavDrawerItems.add(item);
                    } else if (!item.isEvaluationTool() && !item.isCalendarAndResources()) {
                        filteredNavDrawerItems.add(item);
                    }
                }
                adapter.notifyDataSetChanged();
                break;
            case 16: // Notes
                changeActionBarColor();
                fragment = new AnnotationsListFragment();
                break;
            case 17: // Files
                // Files need a logged-in user. Otherwise a two-button dialog appears, and only the
                // negative button (the more-info label) opens LoginDlgFragment, targeted at the
                // visible fragment with request 74.
                if (loginManager.userIsLogged()) {
                    changeActionBarColor();
                    fragment = new FilesListFragment();
                } else {
                    DialogInterface.OnClickListener dialogCallComm = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                DialogFragment dlgFragment = LoginDlgFragment
                                        .newInstance();
                                dlgFragment.setTargetFragment(
                                        context.getVisibleFragment(), 74);
                                dlgFragment.setShowsDialog(true);
                                dlgFragment.show(
                                        getSupportFragmentManager(),
                                        "LoginDlgFragment");
                            }
                        }
                    };
                    new CustomAlertDialog(this, dialogCallComm).showConfirmDialogCustom(getString(R.string.alert), getString(R.string.feature_not_available),
                            getString(R.string.OK), getString(R.string.subscription_moreInfo_button));
                    return;
                }
                break;
            case 18: // Learning analytics
                changeActionBarColor();
                mDrawerList.setItemChecked(position, true);
                mDrawerList.setSelection(position);
                mDrawerLayout.closeDrawer(mDrawerContent);
                break;
            case 19: // Backups
                changeActionBarColor();
                fragment = new BackupsListFragment();
                break;
            case 20: // Help
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                // Help opens only when online and then returns, so the current fragment stays in
                // place under the dialog.
                if (Helper.verifyInternetConnection(connectivityManager)) {
                    DialogFragment dlgFragment = HelpDlgFragment.newInstance();
                    dlgFragment.setShowsDialog(true);
                    dlgFragment.show(getSupportFragmentManager(), "helpDlgFragment");
                } else {
                    new CustomAlertDialog(this, null).showMessageDialog(getString(R.string.noInternetConnection));
                }
                mDrawerList.setItemChecked(position, true);
                mDrawerList.setSelection(position);
                mDrawerLayout.closeDrawer(mDrawerContent);
                return;
            case 21: // Academy
                // The dialog targets the visible fragment with request 245. fragment stays null,
                // so the shared block below leaves the container and drawer as they are.
                DialogFragment academyDlgFragment = AcademyDlgFragment.newInstance();
                academyDlgFragment.setTargetFragment(context.getVisibleFragment(), 245);
                academyDlgFragment.setShowsDialog(true);
                academyDlgFragment.show(getSupportFragmentManager(), "AcademyDlgFragment");
                break;
            case 22: // Settings
                changeActionBarColor();
                fragment = new SettingsFragment();
                tag = Constants.TAG_SETTINGS;
                break;
            case 23: // Additio cloud
                Boolean userIsLogged = loginManager != null ? loginManager
                        .userIsLogged() : false;

                // A premium buyer who is logged out is sent to login, and a logged-in non-plus
                // user to the payment dialog. Any other user sees nothing, because the case
                // returns without a fragment.
                if (((AppCommons) context.getApplicationContext())
                        .getIsPremiumPurchased() && !userIsLogged) {
                    DialogFragment dlgFragment = LoginDlgFragment
                            .newInstance();
                    dlgFragment.setTargetFragment(
                            context.getVisibleFragment(), 74);
                    dlgFragment.setShowsDialog(true);
                    dlgFragment.show(getSupportFragmentManager(),
                            "LoginDlgFragment");
                    mDrawerList.setItemChecked(position, true);
                    mDrawerList.setSelection(position);
                    mDrawerLayout.closeDrawer(mDrawerContent);
                } else if (userIsLogged && !premiumManager.isCurrentSubscriptionPlanPlus()) {

                    DialogFragment dlgFragment = SubscriptionPaymentDlgFragment.newInstance(true, 1, null);
                    dlgFragment.show(getSupportFragmentManager(),
                            "SubscriptionPaymentDlgFragment");
                    mDrawerList.setItemChecked(position, true);
                    mDrawerList.setSelection(position);
                    mDrawerLayout.closeDrawer(mDrawerContent);
                }
                return;
            case 24: // Sync
                if (loginManager.userIsStarter()) {
                    // Starters get the starter-limitation screen for code 8 and stay where they
                    // are.
                    StarterLimitationsHelper.showStarterLimitation(getSupportFragmentManager(), 8, self);
                    return;
                }
                changeActionBarColor();
                fragment = new SettingsFragment();
                tag = Constants.TAG_SETTINGS;
                // The settings screen is always opened for sync, and when the user can
                // synchronise, the synchronisation dialog is shown on top of it.
                if (loginManager.checkIfUserCanSynchronize()) {
                    DialogFragment dlgFragment = SynchronizationDlgFragment.newInstance();
                    dlgFragment.setShowsDialog(true);
                    dlgFragment.show(getSupportFragmentManager(), "synchronizationDlgFragment");
                }
                mDrawerList.setItemChecked(position, true);
                mDrawerList.setSelection(position);
                mDrawerLayout.closeDrawer(mDrawerContent);
                break;
            default: // Recent group
                changeActionBarColor();
                // The item is looked up in the full list by index, so a recent group (index 30 and
                // up) opens even while a section is collapsed. Its Group is passed to
                // GroupDetailsFragment under the "Group" key.
                DrawerItem item = DrawerItem.getDrawerItemByIndex(navDrawerItems, position);
                fragment = new GroupDetailsFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("Group", item.getGroup());
                fragment.setArguments(bundle);
                tag = Constants.TAG_GROUP_DETAILS;
                break;
        }
        if (fragment != null) {

            try {
                // Popping everything, inclusively, makes each drawer destination start with an
                // empty back stack. That is why onBackPressed then offers to exit. Popping after
                // the state has been saved throws IllegalStateException, which is recorded instead
                // of crashing.
                getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (IllegalStateException ex) {
                if (!Constants.DEVELOPMENT_MODE) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            // The tag lets other code find the fragment again, such as TAG_SETTINGS in
            // onSelectDirectory or TAG_GROUP_LIST in the back-stack listener. Cases that set no
            // tag use the empty string.
            fragmentTransaction.replace(R.id.frame_container, fragment, tag);
            fragmentTransaction.commit();
            System.gc();
            // update selected item and title, then close the drawer
            mDrawerList.setItemChecked(position, true);
            mDrawerList.setSelection(position);
            mDrawerLayout.closeDrawer(mDrawerContent);

        }
    }

    public void setLockPatternActivityCalled(Boolean lockPatternActivityCalled) {
        this.lockPatternActivityCalled = lockPatternActivityCalled;
    }

    public void setModeConfiguration(Boolean modeConfiguration) {
        this.modeConfiguration = modeConfiguration;
    }


    /**
     * Unlike displayView, this keeps the back stack, commits allowing state loss and leaves the
     * drawer as it is. The list highlight is set to row 1.
     */
    public void openGroupListFragment() {

        GroupsListFragment fragment = new GroupsListFragment();
        String tag = Constants.TAG_GROUP_LIST;

        FragmentTransaction transaction = MainActivity.this.getSupportFragmentManager().beginTransaction();

        transaction.replace(R.id.frame_container, fragment, tag);
        transaction.commitAllowingStateLoss();

        mDrawerList.setItemChecked(1, true);
        mDrawerList.setSelection(1);
    }

    /**
     * Stores a File entity on a background task inside one database transaction. A new entity is
     * appended after the highest existing position, and an edited one is updated in place. Any
     * exception rolls the transaction back and shows a generic error afterwards.
     */
    public void saveFile(final File file, final Boolean isEditing) {


        AdditioAsyncTask task = new AdditioAsyncTask() {

            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {
            }

            @Override
            public void doInBackground() {

                // Raises this worker thread's priority so the save competes less with UI work.
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                DaoSession daoSession = context.getDaoSession();
                SQLiteDatabase db = daoSession.getDatabase();
                FileDao dao = daoSession.getFileDao();

                db.beginTransaction();
                try {

                    if (!isEditing) {
                        List<File> files = dao.loadAll();

                        int maxPosition;
                        maxPosition = File.getMaxPosition(files);

                        // A new file gets a position one higher than File.getMaxPosition over all
                        // stored files, and role 0. For example, stored positions 0, 3 and 5 give
                        // 6.
                        file.setPosition(maxPosition + 1);
                        file.setRole(0);
                        dao.insert(file);
                    } else {


                        dao.update(file);
                    }
                    // Without setTransactionSuccessful, endTransaction in the finally block rolls
                    // back, so a failed insert or update leaves the table unchanged.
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

                if (!mSavedWithoutErrors) {
                    if (isEditing) {
                        // For a failed edit the entity is reloaded from the database, so the
                        // in-memory object no longer holds the unsaved changes.
                        context.getDaoSession().getFileDao().refresh(file);
                    }
                    if (!isFinishing()) {
                        new CustomAlertDialog(MainActivity.this, null).showWarningDialog(getString(R.string.alert), getString(R.string.unknown_error));
                    }
                }

            }
        };
        // Each AdditioAsyncTask is used once: the task is started and then shut down.
        task.execute();
        if (!task.isShutdown()) {
            task.shutdown();
        }
    }

    public void removePhysicalResource(File file) {

        // Removes only the file at the entity's path; the database row is not touched.
        FileManager.deletefile(file.getPath());

    }

    /**
     * Clean-up after a login or purchase flow ends. It dismisses every fragment after the first
     * one in the list, and fragments that are not dialogs fail the cast and are skipped. It then
     * clears IS_BUSY, rebuilds the menu, notifies settings and closes the drawer.
     */
    public void dismissedStackedDlgFragments() {

        FragmentManager manager = this.getSupportFragmentManager();
        List<Fragment> fragments = manager.getFragments();
        for (int i = 1; i < fragments.size(); i++) {
            try {
                DialogFragment temp = (DialogFragment) fragments.get(i);
                if (temp != null) {
                    temp.dismiss();
                }
            } catch (Exception e) {
            }
        }
        LoginAndLicenseManager.IS_BUSY = false;
        loadMenu();
        Fragment fragment = manager.findFragmentByTag(Constants.TAG_SETTINGS);
        if (fragment != null) {
            // Request code 239 with RESULT_OK tells an existing SettingsFragment to react to the
            // finished flow.
            fragment.onActivityResult(239, RESULT_OK, new Intent());
        }
        mDrawerLayout.closeDrawer(mDrawerContent);
        purchaseFlowIsRunning = false;
    }

    public Boolean deviceNotRegisteredWasCalled() {
        return deviceNotRegisteredWasCalled;
    }

    public void setDeviceNotRegisteredWasCalled(Boolean deviceNotRegisteredWasCalled) {
        this.deviceNotRegisteredWasCalled = deviceNotRegisteredWasCalled;
    }

    /**
     * Shows the synchronisation FAQ page in HelpDlgFragment when online, or a no-connection
     * message otherwise.
     */
    public void showSyncHelp() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Helper.verifyInternetConnection(connectivityManager)) {
            DialogFragment dlgFragment = HelpDlgFragment.newInstance("https://help.vendor.example/article/1210-preguntas-frecuentes-sobre-la-sincronizacion", true, false, false);
            dlgFragment.setShowsDialog(true);
            dlgFragment.show(getSupportFragmentManager(), "helpDlgFragment");
        } else {
            new CustomAlertDialog(this, null).showMessageDialog(getString(R.string.noInternetConnection));
        }
    }


    public void setOnboardingIsShowing(Boolean onboardingIsShowing) {
        this.onboardingIsShowing = onboardingIsShowing;
    }

    /**
     * Fetches onboarding attributes in the background and, if onboarding is still pending and not
     * shown, continues to loadOnboardingDependencies. retry false means a first attempt that shows
     * the progress dialog. When that attempt throws, it starts one more attempt with retry true,
     * which reuses the same dialog.
     */
    public void loadOnboardingIfNecessary(final boolean retry) {

        AdditioAsyncTask task = new AdditioAsyncTask() {

            private static final int ERROR = -1;
            private static final int RESULT_OK = 0;

            int result;

            @Override
            public void onPreExecute() {
                // Only the first attempt creates the dialog, so a retry finds the dialog created
                // by the first attempt.
                if (retry == false) {
                    onboardingProgressDialog = new ProgressDialog(self, R.style.ProgressDialog);
                    onboardingProgressDialog.setMessage(context.getString(R.string.loading));
                    onboardingProgressDialog.show();
                }
            }

            @Override
            public void doInBackground() {

                try {
                    loginManager.getOnboardingAttributes();
                    result = RESULT_OK;
                } catch (Exception e) {
                    result = ERROR;
                    if (retry == false) {
                        // The retry is started before this task's own onPostExecute, which still
                        // sees ERROR, dismisses the dialog and clears onboardingIsShowing.
                        loadOnboardingIfNecessary(true);
                    }
                }
            }

            @Override
            public void onPostExecute() {

                // On success the progress dialog stays open when continuing, because
                // loadOnboardingDependencies dismisses it itself.
                if (result == RESULT_OK) {
                    if (onboardingIsPending() && onboardingIsShowing == false) {
                        loadOnboardingDependencies();
                    } else {
                        if (onboardingProgressDialog.isShowing()) {
                            onboardingProgressDialog.dismiss();
                        }
                    }
                } else {
                    if (onboardingProgressDialog.isShowing()) {
                        onboardingProgressDialog.dismiss();
                    }
                    onboardingIsShowing = false;
                }
            }

        };
        task.execute();
        if (!task.isShutdown()) {
            task.shutdown();
        }
    }

    public void setTrackEventKey(Integer trackEventKey) {
        this.trackEventKey = trackEventKey;
    }

    /**
     * Registers the free starter plan with the server. For a downgrade the done callback shows the
     * final downgrade dialog on the given fragment with request 237; otherwise it shows the
     * starter plan confirmation.
     */
    public void successSubscriptionToStarter(boolean isDowngrade, final Fragment fragment) {
        Runnable notifyDone;
        if (isDowngrade) {
            notifyDone = new Runnable() {
                @Override
                public void run() {
                    DialogFragment dialogFragment = DowngradePlanLastDlgFragment.newInstance();
                    dialogFragment.setTargetFragment(fragment, 237);
                    dialogFragment.setShowsDialog(true);
                    dialogFragment.show(fragment.getFragmentManager(), "DowngradePlanLastDlgFragment");
                }
            };
        } else {
            notifyDone = new Runnable() {
                @Override
                public void run() {
                    DialogFragment dialogFragment = PlanConfirmedDlgFragment.newInstance(0);
                    dialogFragment.setShowsDialog(true);
                    dialogFragment.show(getSupportFragmentManager(), "PlanStarterConfirmed");
                }
            };
        }
        // The arguments are price 0, empty currency and order id, the current date, 7 and empty
        // token and SKU, the same values assignStarterSubscription sends. The second Runnable
        // clears purchaseFlowIsRunning and records the starter-purchase event.
        loginManager.notifyToServerUserIsSubscribed(this, 0, "", "", new Date(), 7, "", "", notifyDone, new Runnable() {
            @Override
            public void run() {
                purchaseFlowIsRunning = false;
                CountlyManager.getInstance().trackEvent("additio_starter_purchase_completed");
            }
        });
    }

    // Receiver for messages sent by the server
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.hasExtra(Constants.GCM_MSG_KEY)) {
                String message = intent.getStringExtra(Constants.GCM_MSG_KEY);
                if (message != null && !message.isEmpty()) {
                    new CustomAlertDialog(MainActivity.this, null).showMessageDialog(message);
                }
            }
        }
    };

    // Listener that's called when we finish querying the items and
    // subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // A null helper here means billing was not set up, so the result is dropped.
            if (myBilling == null)
                return;

            if (result.isFailure()) {
                showErrorMessage(getString(R.string.subscription_transaction_canceled));
                CountlyManager.getInstance().cancelEvent("additio_for_teachers_purchase_duration");
                return;
            }
            String sku = skuSubscriptionPlanAdditioForTeachers;
            // Only the first offer's first pricing phase is read; a SKU missing from the inventory
            // ends the flow silently.
            if (inventory.getProductDetails(sku) != null) {
                ProductDetails.PricingPhase pricingPhase = inventory.getProductDetails(sku)
                        .getSubscriptionOfferDetails()
                        .get(0)
                        .getPricingPhases().getPricingPhaseList().get(0);

                try{
                    int micros = (int) pricingPhase.getPriceAmountMicros();
                    String currency = pricingPhase.getPriceCurrencyCode();


                    currencyPricePlanAdditioForTeachers = Currency.getInstance(currency);
                    // Micros are divided by one million and rounded half-up to two decimals;
                    // 4,990,000 micros becomes 4.99 and 4,995,000 becomes 5.00 (half-up). Errors
                    // here are recorded and no purchase starts.
                    bigDecimalPricePlanAdditioForTeachers = new BigDecimal(micros).divide(new BigDecimal(1000000),2, RoundingMode.HALF_UP);


                    // The purchase must be launched from the main thread, while this callback may
                    // run on another one.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            launchPurchaserFlow();
                        }
                    });
                } catch(Exception e){
                    if (!Constants.DEVELOPMENT_MODE) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

            }
        }
    };


    // Callback for when a purchase is finished
    private final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Maps the billing result to one of three outcomes. Response -1005 or a missing helper
        // takes the error path and also rebuilds the menu. Any other failure takes the error path
        // only. A successful purchase of the cached SKU is reported through successSubscription.
        // Success with a different SKU does nothing.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            // Despite its name, this variable holds the purchase's first SKU, or null when there
            // is no purchase or no SKU.
            String date = null;
            if (purchase != null && purchase.getSkus().size() > 0) {
                date = purchase.getSkus().get(0);
            }
            int days = 0;
            if (purchase != null && date != null) {
                if (date.equals(skuSubscriptionPlanAdditioForTeachers)) {

                    // The subscription length sent to the server comes from the user's default
                    // premium plan, and only when the purchased SKU is the cached one; otherwise 0
                    // is sent.
                    days = loginManager.getCurrentUserDefaultPremiumPlan();

                }
            }
            // The first two branches accept a null purchase and send an empty token and SKU for
            // it.
            if (myBilling == null || result.getResponse() == -1005) {
                errorSubscription("", bigDecimalPricePlanAdditioForTeachers, currencyPricePlanAdditioForTeachers, result.getMessage(),
                        days, purchase != null ? purchase.getPurchaseToken() : "", purchase != null ? date : "");
                purchaseFlowIsRunning = false;

                loadMenu();
            } else if (result.isFailure()) {

                errorSubscription("", bigDecimalPricePlanAdditioForTeachers, currencyPricePlanAdditioForTeachers, result.getMessage(),
                        days, purchase != null ? purchase.getPurchaseToken() : "", purchase != null ? date : "");
                purchaseFlowIsRunning = false;
            } else if (date.equals(skuSubscriptionPlanAdditioForTeachers)) {

                // The price and currency sent here are those cached by mGotInventoryListener
                // before the purchase began.
                successSubscription(purchase.getOrderId(), bigDecimalPricePlanAdditioForTeachers, currencyPricePlanAdditioForTeachers, purchase.getPurchaseTime(),
                        days, purchase.getPurchaseToken(), date);

            }
        }
    };

    /**
     * Counts this launch for the rating prompt. The thresholds set here (5 stars minimum, 20 days
     * to wait, 40 launches, interval 20) decide when the prompt appears, and appLaunched must come
     * last so it sees the full configuration.
     */
    private void buildAppirater() {
        new Appirater.StarBuilder(this, getPackageName())
                .showDefault()   // Shows the default app rating dialog.
                .minimumNumberOfStars(5)
                .email("info@vendor.example")
                .daysToWait(20)
                .timesToLaunch(40)
                .timesToLaunchInterval(20)
                .title(getString(R.string.rate_title))
                .message(getString(R.string.rate_message))
                .notNowButton(getString(R.string.rate_later))
                .rateButton(getString(R.string.rate))
                .neverButton(getString(R.string.rate_cancel))
                .appLaunched();
    }

    /**
     * Shows or hides the full-screen sync alert using SyncAlertHelper, and rewires its three
     * buttons on each drawer opening. Close postpones the alert, sync opens displayView(24), and
     * more opens the FAQ; each one also hides the alert.
     */
    private void manageSyncAlert() {
        int delay = SyncAlertHelper.getDaysBetweenLastSyncDate(context);
        if (SyncAlertHelper.needToShowSyncAlert(context)) {
            // mostrar alerta y ponerla delante de todo
            mSyncAlert.setVisibility(View.VISIBLE);
            // bringToFront puts the alert above its sibling views so the drawer contents cannot
            // hide it.
            mSyncAlert.bringToFront();
        } else {
            mSyncAlert.setVisibility(View.GONE);
        }
        View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SyncAlertHelper.postposeSyncAlert(context);
                mSyncAlert.setVisibility(View.GONE);
            }
        };
        View.OnClickListener syncListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayView(24);
                mSyncAlert.setVisibility(View.GONE);
            }
        };
        View.OnClickListener moreListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSyncHelp();
                mSyncAlert.setVisibility(View.GONE);
            }
        };

        ImageView iv_close = (ImageView) findViewById(R.id.iv_sync_button_close);
        TypefaceTextView btn_sync = (TypefaceTextView) findViewById(R.id.tv_sync_button_sync);
        TypefaceTextView btn_more = (TypefaceTextView) findViewById(R.id.tv_sync_button_more);
        iv_close.setOnClickListener(closeListener);
        btn_sync.setOnClickListener(syncListener);
        btn_more.setOnClickListener(moreListener);

        TypefaceTextView txt_text = (TypefaceTextView) findViewById(R.id.txt_sync_alert);
        // The same day count fills the alert text whether or not the alert is currently visible.
        txt_text.setText(getString(R.string.syncAlert_menu_text, delay));

    }

    /**
     * Same banner choice as the three-argument overload, keyed on isStarterUser. Starters never
     * get the partner, recommend or sync banners, and always get the upgrade banner (4), except in
     * the flavour checked below. A value of -1 shows nothing new.
     */
    private void updateBannerViews(Boolean needShowMessageLicense, Boolean isStarterUser) {
        boolean emailDisabled = !"true".equals(Settings.getHideCentersRecommendations(((AppCommons) context.getApplicationContext()).getDaoSession()).getValue());

        boolean needRecommend = needShowMessageLicense && emailDisabled;


        boolean isLogged = loginManager.userIsLogged();

        boolean syncAlertDisabled = !"true".equals(Settings.getHideSyncMenuAlert(((AppCommons) context.getApplicationContext()).getDaoSession()).getValue());
        int delay = SyncAlertHelper.getDaysBetweenLastSyncDate(context);
        boolean needSyncAlert = syncAlertDisabled && delay > 1;

        ImageView img_partner = (ImageView) findViewById(R.id.img_partner);

        int value;
        if (isLogged && loginManager.getCurrentUserFeaturedImage() != null && URLUtil.isValidUrl(loginManager.getCurrentUserFeaturedImage())
                && loginManager.getCurrentUserFeaturedImageEndDate().after(new Date()) && !isStarterUser) {
            value = 1;
        } else if (needRecommend && !isStarterUser) {
            value = 2;
        } else if (isStarterUser) {
            value = 4;
        } else {
            value = -1;
        }

        // Sync banner are last choice (default 50% if have all options) or if not show other.
        if (needSyncAlert && value != 1 && !isStarterUser && (new Random().nextBoolean() || value == -1)) {
            value = 3;
        }

        if (value == 1) {
            if (someViewIsShowing) {
                hideViews();
            }
            mDrawerPartner.setVisibility(View.VISIBLE);
            someViewIsShowing = true;
            // Picasso loads the featured image asynchronously into img_partner, after the partner
            // panel is already visible.
            Picasso.with(context)
                    .load(loginManager.getCurrentUserFeaturedImage())
                    .placeholder(R.color.transparent)
                    .error(R.color.transparent)
                    .into(img_partner);

        } else if (value == 2) {
            mDrawerRecommend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFragment dlgFragment = RecommendCenterDlgFragment.newInstance();
                    dlgFragment.setShowsDialog(true);
                    dlgFragment.show(getSupportFragmentManager(), "recommendCenterDlgFragment");
                    mDrawerLayout.closeDrawer(mDrawerContent);
                }
            });

            TypefaceTextView txt_title = (TypefaceTextView) findViewById(R.id.txt_recommender_menu_title);
            TypefaceTextView txt_subtitle = (TypefaceTextView) findViewById(R.id.txt_recommender_menu_subtitle);
            txt_title.setText(getString(R.string.recommender_menu_title));
            txt_subtitle.setText(getString(R.string.recommender_menu_subtitle));
            txt_title.setTypeface(tfBold, Typeface.NORMAL);
            txt_subtitle.setTypeface(tfRegular, Typeface.NORMAL);

            ImageView img_recommend = (ImageView) findViewById(R.id.img_recommend);
            img_recommend.setImageDrawable(getResources().getDrawable(R.drawable.recommend_megaphone));
            img_recommend.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.warning_gray), PorterDuff.Mode.MULTIPLY));
            if (someViewIsShowing) {
                hideViews();
            }
            mDrawerRecommend.setVisibility(View.VISIBLE);
            someViewIsShowing = true;

        } else if (value == 3) {
            // Sync alert
            mDrawerRecommend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displayView(24);
                }
            });

            TypefaceTextView txt_title = (TypefaceTextView) findViewById(R.id.txt_recommender_menu_title);
            TypefaceTextView txt_subtitle = (TypefaceTextView) findViewById(R.id.txt_recommender_menu_subtitle);
            txt_title.setText(getString(R.string.syncAlert_menu_text, delay));
            txt_subtitle.setText(getString(R.string.syncAlert_menu_action));
            txt_title.setTypeface(tfRegular, Typeface.NORMAL);
            txt_subtitle.setTypeface(tfBold, Typeface.NORMAL);

            ImageView img_recommend = (ImageView) findViewById(R.id.img_recommend);
            img_recommend.setImageDrawable(getResources().getDrawable(R.drawable.sincro_big));
            img_recommend.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.warning_gray), PorterDuff.Mode.MULTIPLY));
            if (someViewIsShowing) {
                hideViews();
            }
            mDrawerRecommend.setVisibility(View.VISIBLE);
            someViewIsShowing = true;

        } else if (value == 4 && !FlavorsHelper.flavorIsCatalyst()) {

            // -- Create a String containing the Underlined Link
            String str = getString(R.string.change_to_unlimited_plan);
            // Code 4 is skipped in the flavour where FlavorsHelper.flavorIsCatalyst() is true, so
            // starters of that flavour see no banner here.
            SpannableString content = new SpannableString(str);
            content.setSpan(new UnderlineSpan(), 0, str.length(), 0);
            mUpgradePlanText.setText(content);
            mUpgradePlanText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    mDrawerLayout.closeDrawer(mDrawerContent);
                    DialogFragment subscriptionPaymentDialog = SubscriptionPaymentDlgFragment.newInstance(true, 1, null);

                    subscriptionPaymentDialog.setShowsDialog(true);
                    subscriptionPaymentDialog.show(getSupportFragmentManager(), "StarterPlanFeaturesDlgFragment");
                }
            });
            if (someViewIsShowing) {
                hideViews();
            }
            mCanUpgrade.setVisibility(View.VISIBLE);
            someViewIsShowing = true;

        }
    }

    /**
     * Hides only the three banner panels; the version and licence warnings are handled in
     * onDrawerOpened.
     */
    private void hideViews() {
        mDrawerPartner.setVisibility(View.GONE);
        mDrawerRecommend.setVisibility(View.GONE);
        mCanUpgrade.setVisibility(View.GONE);
    }

    /**
     * Shows the update warning when AppVersionControl.compareVersions reports true, and hides it
     * otherwise. onDrawerOpened reads the resulting visibility as its answer.
     */
    private void updateNotLastVersionViews() {
        mDrawerSubscribeText.setVisibility(View.GONE);

        AppVersionControl appVersionControl = new AppVersionControl(context);

        if (appVersionControl.compareVersions()) {

            mDrawerWarningText.setText(Html.fromHtml(String.format("%s <b>Google Play</b>", getString(R.string.main_activity_version_warning))));
            mDrawerVersionWarning.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                }
            });

            mDrawerVersionWarning.setVisibility(View.VISIBLE);
        } else {
            mDrawerVersionWarning.setVisibility(View.GONE);
        }
    }


    /**
     * Fills the licence warning with the days left. Plan 0 uses the subscription-info texts with a
     * subscribe label, and every other plan uses the subscription-ends texts with a renew label.
     * Exactly 1 day picks the singular text, and negative counts show as 0; for example -3 gives
     * the plural text with 0. Both clicks open the expired-licence screen and close the drawer.
     */
    private void updateLicenseDaysLeftViews() {
        int daysLeft = loginManager.getCurrentUserLicenseDaysLeft();

        if (loginManager.getLicensePlan() == 0) {
            if (daysLeft == 1) {
                mDrawerWarningText.setText(String.format(getString(R.string.menu_subscriptionInfo_single), daysLeft));
            } else {
                if (daysLeft < 0) {
                    daysLeft = 0;
                }
                mDrawerWarningText.setText(String.format(getString(R.string.menu_subscriptionInfo_multi), daysLeft));
            }

            mDrawerVersionWarning.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    loginManager.showExpiredLicense(getSupportFragmentManager(), true);
                    mDrawerLayout.closeDrawer(mDrawerContent);
                }
            });
            mDrawerSubscribeText.setText(getString(R.string.menu_subscriptionInfo_subscribe));
        } else {

            if (daysLeft == 1) {
                mDrawerWarningText.setText(String.format(getString(R.string.menu_subscriptionEnds_single), daysLeft));
            } else {

                if (daysLeft < 0) {
                    daysLeft = 0;
                }
                mDrawerWarningText.setText(String.format(getString(R.string.menu_subscriptionEnds_multi), daysLeft));
            }


            mDrawerVersionWarning.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    loginManager.showExpiredLicense(getSupportFragmentManager(), true);
                    mDrawerLayout.closeDrawer(mDrawerContent);
                }
            });

            mDrawerSubscribeText.setText(getString(R.string.settings_title_renew));
        }

        mDrawerSubscribeText.setVisibility(View.VISIBLE);
        mDrawerVersionWarning.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the UI thread, and only for a logged-in user or a device with a premium purchase. It
     * stops the periodic licence check, then checks the licence in the background. A logged-in
     * user is checked with two callbacks, one for a finished check and one for a forced logout. A
     * logged-out premium device is only registered.
     */
    private void validateUserLicense(final FragmentManager fragmentManager) {


        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                Boolean userIsLogged = loginManager != null ? loginManager.userIsLogged() : false;

                if (userIsLogged || ((AppCommons) getApplicationContext()).getIsPremiumPurchased()) {


                    // check user subscription
                    ((AppCommons) context.getApplicationContext()).stopLoginManagerCheckLicense(self);
                    // showingLogin and isNewUser are shared between the callbacks below. Those
                    // callbacks run on the main looper, after the background check reports back.
                    AdditioAsyncTask task = new AdditioAsyncTask() {

                        Boolean showingLogin = false;
                        Boolean isNewUser = false;

                        @Override
                        public void onPreExecute() {
                            // Runs before the background work, so a subscription notice that
                            // failed to reach the server earlier is sent again before the licence
                            // is checked.
                            if (loginManager.userIsLogged()) {
                                loginManager.retryNotifyToServerUserIsSubscribed(self);
                            }
                        }

                        @Override
                        public void doInBackground() {

                            // Lowers this thread's priority so the licence check competes less
                            // with UI work.
                            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

                            // Called when the check finishes; the work is posted to the main
                            // looper because it shows dialogs and changes fragments.
                            Runnable licenseCheckedRunnable = new Runnable() {
                                @Override
                                public void run() {

                                    Runnable t = new Runnable() {
                                        public void run() {

                                            if (!isFinishing()) {

                                                if (loginManager.userIsLogged()) {
                                                    if (!showingLogin) {

                                                        // When showAlertIfCanNotCheckLicenseInMonth shows
                                                        // its alert, the licence checks below are skipped.
                                                        // The periodic check is still restarted and the menu
                                                        // rebuilt.
                                                        if (!loginManager.showAlertIfCanNotCheckLicenseInMonth(MainActivity.this)) {

                                                            if (!loginManager.checkIfCurrentLicenseIsValid()) {
                                                                if (AppCommons.isInForeground()) {
                                                                    // An invalid licence is acted on only while the app
                                                                    // is in the foreground. A user without both
                                                                    // subscriptions and a customer flag counts as new
                                                                    // and gets the plans screen, or a starter plan in
                                                                    // the flavour checked below. Others get the
                                                                    // expired-licence screen.
                                                                    if (!(loginManager.getCurrentUserSubscriptionsCount() > 0 && loginManager.getCurrentUserCustomer())) {
                                                                        isNewUser = true;

                                                                        if (FlavorsHelper.flavorIsAdditio()) {
                                                                            loginManager.showPlansToNewUser(fragmentManager, false);
                                                                        } else if (FlavorsHelper.flavorIsCatalyst()) {
                                                                            assignStarterSubscription();
                                                                        }
                                                                    } else {
                                                                        loginManager.showExpiredLicense(fragmentManager, false);
                                                                    }
                                                                }

                                                            } else {

                                                                // A valid licence that requires a password change
                                                                // logs the user out and closes all dialogs. Premium
                                                                // buyers go to settings (22), and everyone else is
                                                                // sent to LoginActivity and this activity finishes.
                                                                if (loginManager.getCurrentForceChangePassword()) {
                                                                    loginManager.logoutCurrentUser();
                                                                    dismissAllDialogs(fragmentManager);
                                                                    if (((AppCommons) context.getApplicationContext())
                                                                            .getIsPremiumPurchased()) {
                                                                        displayView(22);

                                                                    } else {

                                                                        Intent intent = new Intent(self,
                                                                                LoginActivity.class);
                                                                        self.startActivity(intent);
                                                                        self.finish();
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        ((AppCommons) context.getApplicationContext()).startLoginManagerCheckLicense();
                                                    } else {
                                                        // With the login flow started by logoutRunnable, the
                                                        // settings screen is only reloaded and the periodic
                                                        // check is not restarted.
                                                        SettingsFragment fragment = (SettingsFragment) getSupportFragmentManager()
                                                                .findFragmentByTag(Constants.TAG_SETTINGS);
                                                        if (!isFinishing() && fragment != null) {
                                                            fragment.reload();
                                                        }
                                                    }
                                                }
                                                // New users are skipped here, because the
                                                // starter-plan path starts onboarding on its own and
                                                // the plans screen is left open. Other logged-in
                                                // users with unfinished onboarding get it only when
                                                // online.
                                                if (!isNewUser && loginManager.userIsLogged() && !loginManager.onboardingIsCompleted()) {
                                                    ConnectivityManager connectivityManager = (ConnectivityManager) self.getSystemService(Context.CONNECTIVITY_SERVICE);

                                                    if (Helper.verifyInternetConnection(connectivityManager)) {

                                                        loadOnboardingIfNecessary(false);

                                                    }
                                                }
                                                loadMenu();
                                            }
                                        }
                                    };

                                    Handler uiHandler = new Handler(Looper.getMainLooper());
                                    uiHandler.post(t);
                                }
                            };

                            // Called when the server requires a logout. It marks showingLogin,
                            // logs out, stops the periodic check and opens LoginActivity, and only
                            // if a user is still logged in when it runs.
                            Runnable logoutRunnable = new Runnable() {
                                @Override
                                public void run() {

                                    Runnable t = new Runnable() {
                                        public void run() {

                                            if (loginManager.userIsLogged()) {
                                                showingLogin = true;
                                                loginManager.logoutCurrentUser();
                                                ((AppCommons) getApplicationContext()).stopLoginManagerCheckLicense(context.getApplicationContext());
                                                Intent intent = new Intent(context,
                                                        LoginActivity.class);
                                                startActivity(intent);
                                            }
                                        }
                                    };

                                    Handler uiHandler = new Handler(Looper.getMainLooper());
                                    uiHandler.post(t);
                                }
                            };


                            // A logged-out caller reached this point only through a premium
                            // purchase, so the device is registered instead of a licence being
                            // checked. Exceptions are only printed.
                            try {
                                if (loginManager.userIsLogged()) {
                                    loginManager.checkUserLicenseForCurrentUser(licenseCheckedRunnable, logoutRunnable);
                                } else {
                                    loginManager.registerDeviceForPremiumUsers();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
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
            }
        });
    }


    /**
     * Returns a new listener that restores the action-bar style whenever a back-stack change
     * leaves the groups list visible.
     */
    private FragmentManager.OnBackStackChangedListener getListener() {
        FragmentManager.OnBackStackChangedListener result = new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                GroupsListFragment fragment = (GroupsListFragment) getSupportFragmentManager()
                        .findFragmentByTag(Constants.TAG_GROUP_LIST);
                if (fragment != null && fragment.isVisible()) {
                    changeActionBarColor();
                }
            }
        };

        return result;
    }

    /**
     * Reads a semicolon-separated student list from the shared URI, which comes from the intent
     * data or EXTRA_STREAM. The first line must contain CSV_IMPORT_FILE_FORMAT. Every later line
     * needs a non-empty name and surname; optional columns 2 to 14 fill the other Student fields
     * in order.
     */
    private void handleSendCSV(final Intent intent) {
        final ArrayList<Student> students = new ArrayList<Student>();
        InputStream input = null;
        try {
            // A failing open leaves input null; the empty student list then leads to the
            // file-format message below.
            input = getContentResolver().openInputStream(intent.getData() != null ? intent.getData() : (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));

        } catch (Exception e) {
        }
        boolean formatError = false;
        boolean requiredFieldsError = false;
        if (input != null) {
            BufferedReader bufferedReader = null;

            String line;
            try {
                bufferedReader = new BufferedReader(
                        new InputStreamReader(input, StandardCharsets.UTF_8));
                // An empty file or a missing header line sets formatError without reading any
                // rows.
                if ((line = bufferedReader.readLine()) != null) {
                    if (!line.contains(Constants.CSV_IMPORT_FILE_FORMAT)) {
                        formatError = true;
                    } else {
                        while ((line = bufferedReader.readLine()) != null) {
                            // String.split drops trailing empty strings. So "Ana;Lopez;;" gives 2
                            // fields and fills only the name and surname, while "Ana;;X" fails the
                            // surname check and sets requiredFieldsError.
                            String[] fields = line.split(";");
                            if (fields.length > 0 && !fields[0].isEmpty() && fields.length > 1 && !fields[1].isEmpty()) {
                                Student student = new Student();
                                student.setName(fields[0]);
                                student.setSurname(fields[1]);
                                if (fields.length > 2) {
                                    if (!fields[2].isEmpty()) {
                                        student.setIdent(fields[2]);
                                    }
                                    if (fields.length > 3) {
                                        if (!fields[3].isEmpty()) {
                                            student.setAddress1(fields[3]);
                                        }
                                        if (fields.length > 4) {
                                            if (!fields[4].isEmpty()) {
                                                student.setAddress2(fields[4]);
                                            }
                                            if (fields.length > 5) {
                                                if (!fields[5].isEmpty()) {
                                                    student.setPhone(fields[5]);
                                                }
                                                if (fields.length > 6) {
                                                    if (!fields[6].isEmpty()) {
                                                        student.setEmail(fields[6]);
                                                    }
                                                    if (fields.length > 7) {
                                                        try {
                                                            if (!fields[7].isEmpty()) {
                                                                // Birthdays use the dd/MM/yy pattern, so "12/03/10"
                                                                // is 12 March 2010. A value that cannot be parsed is
                                                                // printed and leaves the birthday unset, and the row
                                                                // is still imported.
                                                                student.setBirthday(new SimpleDateFormat("dd/MM/yy", Locale.getDefault()).parse(fields[7]));
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        if (fields.length > 8) {
                                                            if (!fields[8].isEmpty()) {
                                                                student.setComments(fields[8]);
                                                            }
                                                            if (fields.length > 9) {
                                                                if (!fields[9].isEmpty()) {
                                                                    student.setResponsible1Name(fields[9]);
                                                                }
                                                                if (fields.length > 10) {
                                                                    if (!fields[10].isEmpty()) {
                                                                        student.setResponsible1Phone(fields[10]);
                                                                    }
                                                                    if (fields.length > 11) {
                                                                        if (!fields[11].isEmpty()) {
                                                                            student.setResponsible1Email(fields[11]);
                                                                        }
                                                                        if (fields.length > 12) {
                                                                            if (!fields[12].isEmpty()) {
                                                                                student.setResponsible2Name(fields[12]);
                                                                            }
                                                                            if (fields.length > 13) {
                                                                                if (!fields[13].isEmpty()) {
                                                                                    student.setResponsible2Phone(fields[13]);
                                                                                }
                                                                                if (fields.length > 14) {
                                                                                    if (!fields[14].isEmpty()) {
                                                                                        student.setResponsible2Email(fields[14]);
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                students.add(student);
                            } else {
                                // Rows without a name or surname are skipped but only flagged;
                                // valid rows from the same file are still offered.
                                requiredFieldsError = true;
                            }
                        }
                    }
                }
            } catch (IOException e) {
                formatError = true;
            } finally {
                try {
                    input.close();
                } catch (IOException e) {
                    formatError = true;
                }
            }
        }
        // A format error, or no valid row at all, shows only the format message. When some rows
        // were skipped, the import dialog opens after the user acknowledges the warning.
        if (formatError || students.size() < 1) {
            CustomAlertDialog alertDialog = new CustomAlertDialog(MainActivity.this, null);
            alertDialog.showMessageDialog(getString(R.string.importStudents_errorFileFormat));
        } else if (requiredFieldsError) {
            CustomAlertDialog alertDialog = new CustomAlertDialog(MainActivity.this, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DialogFragment dlgFragment = StudentCSVImportDlgFragment
                            .newInstance(students);
                    dlgFragment.setShowsDialog(true);
                    dlgFragment.show(getSupportFragmentManager(),
                            "StudentImportDlgFragment");
                }
            });
            alertDialog.showMessageDialog(getString(R.string.importStudents_studentsWithoutRequiredFields));
        } else {
            DialogFragment dlgFragment = StudentCSVImportDlgFragment
                    .newInstance(students);
            dlgFragment.setShowsDialog(true);
            dlgFragment.show(getSupportFragmentManager(),
                    "StudentImportDlgFragment");
        }
        // Clears the action on this Intent object, so later checks of it no longer match
        // ACTION_VIEW or ACTION_SEND.
        intent.setAction(null);
    }

    /**
     * The caller guarantees a non-null type. Plain text holding an http or https URL becomes a
     * link entry; anything else is read from EXTRA_STREAM, falling back to the intent data. With
     * neither, nothing happens.
     */
    private void handleOpenFile(Intent intent) {
        String mimetype = intent.getType();
        String textLink = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (mimetype.equalsIgnoreCase("text/plain") && textLink != null && !textLink.isEmpty() &&
                (URLUtil.isHttpsUrl(textLink) || URLUtil.isHttpUrl(textLink))
        ) {
            saveLinkWithURL(textLink);
        } else {
            Uri data = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (data == null) {
                data = intent.getData();
            }

            if (data != null) {
                saveFile(data, mimetype);
            }
        }
    }

    private void saveLinkWithURL(String url) {
        showCreateLinkDialog(url);
    }

    /**
     * If the URI's path names a file that exists locally, it is used directly. Otherwise the
     * content is copied into the cache as "file." plus the extension MimeTypeMap gives for the
     * type, and the naming dialog opens only if that copy exists.
     */
    private void saveFile(Uri data, String mimetype) {
        String path = data.getPath();
        java.io.File file = new java.io.File(path);
        if (file.exists()) {
            showCreateFileDialog(file);
        } else {
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimetype);
            try {
                InputStream inputStream = getContentResolver().openInputStream(data);
                if (inputStream != null) {
                    // The cache name is fixed apart from the extension, so a later import of the
                    // same type overwrites the previous copy. The data is copied 1 KB at a time
                    // until read returns 0 or less.
                    FileOutputStream fileOutputStream = new FileOutputStream(getCacheDir().getPath() + "/file." + ext);
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = inputStream.read(buffer)) > 0) {
                        fileOutputStream.write(buffer, 0, read);
                    }
                    fileOutputStream.close();
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            file = new java.io.File(getCacheDir().getPath() + "/file." + ext);
            if (file.exists()) {
                showCreateFileDialog(file);
            }
        }
    }

    private void showCreateFileDialog(java.io.File file) {
        String name = Files.getNameWithoutExtension(file.getAbsolutePath());
        String ext = Files.getFileExtension(file.getAbsolutePath());
        // The authority is the package name plus ".fileprovider", which must match the
        // FileProvider declared by the app. createFile receives the resulting content URI rather
        // than the raw path.
        Uri contentUri = FileProvider.getUriForFile(context,
                context.getApplicationContext().getPackageName() + ".fileprovider",
                file);
        File fdbFile = File.createFile(context, name, ext, contentUri);
        if (fdbFile != null) {
            // Request 86 on the dialog's target matches the file-name case in onActivityResult,
            // which saves or discards the entity.
            FileNameDlgFragment fileNameDlgFragment = FileNameDlgFragment.newInstance(fdbFile, false, false);
            fileNameDlgFragment.setTargetFragment(((AppCommons) context
                    .getApplicationContext()).getVisibleFragment(), 86);
            fileNameDlgFragment.setShowsDialog(true);
            fileNameDlgFragment.setRetainInstance(true);
            fileNameDlgFragment.setMainActivity(this);
            fileNameDlgFragment.show(getSupportFragmentManager(),
                    "fileNameDlgFragment");
        }
    }

    private void showCreateLinkDialog(String textLink) {
        // The URL is passed as both values of createLink. The third argument to newInstance is
        // true here, where the file path passes false.
        File fdbFile = File.createLink(context, textLink, textLink);
        if (fdbFile != null) {
            FileNameDlgFragment fileNameDlgFragment = FileNameDlgFragment.newInstance(fdbFile, false, true);
            fileNameDlgFragment.setTargetFragment(((AppCommons) context
                    .getApplicationContext()).getVisibleFragment(), 86);
            fileNameDlgFragment.setShowsDialog(true);
            fileNameDlgFragment.setRetainInstance(true);
            fileNameDlgFragment.setMainActivity(this);
            fileNameDlgFragment.show(getSupportFragmentManager(),
                    "fileNameDlgFragment");
        }
    }

    /**
     * Decides whether the drawer shows the licence-expiry warning. It returns true only for a user
     * with a valid licence, no school (id null or 0 or less), no auto-renew and 10 days or fewer
     * left. Example: 7 days left without auto-renew gives true, and the same with auto-renew gives
     * false. Being offline while a subscription notice is still pending also gives false.
     */
    private Boolean needShowMessageToSubscribe() {

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);


        if (loginManager.getIsPendingNotifySubscriptionToServer() && !Helper.verifyInternetConnection(connectivityManager)) {
            return false;
        }

        if (loginManager.getCurrentUserSchoolId() != null && loginManager.getCurrentUserSchoolId() > 0) {
            return false;
        } else if (!loginManager.checkIfCurrentLicenseIsValid()) {
            return false;
        } else {
            if (loginManager.getCurrentSubscriptionInfo() != null && loginManager
                    .getCurrentSubscriptionInfo().getAuto_renew()) {
                return false;
            } else if (loginManager
                    .getCurrentUserLicenseDaysLeft() <= 10) {

                return true;
            } else {

                return false;
            }
        }
    }

    /**
     * Logged-out users are never plus. A logged-in user counts as plus when the plan is plus or no
     * premium manager exists.
     */
    private Boolean isCurrentSubscriptionPlanPlus() {

        Boolean result = false;
        if (loginManager.userIsLogged()) {
            if (premiumManager == null || premiumManager.isCurrentSubscriptionPlanPlus()) {
                result = true;
            }
        }

        return result;
    }

    private void launchPurchaserFlow() {

        // Starts at most one purchase at a time. The flag stays set until a purchase or
        // notification callback clears it.
        if (myBilling != null && !purchaseFlowIsRunning) {
            purchaseFlowIsRunning = true;
            myBilling.launchSubscriptionPurchaseFlow(MainActivity.this, skuSubscriptionPlanAdditioForTeachers, 1003,
                    mPurchaseFinishedListener, "");
        }
    }

    /**
     * Builds the billing helper on the first call only. Setup, then the inventory query, then
     * mGotInventoryListener caches the price and launches the purchase. Later calls skip setup and
     * launch directly with the cached price; the SKU is re-read on every call.
     */
    public void buyPlanAdditioForTeachers() {
        skuSubscriptionPlanAdditioForTeachers = loginManager.getInAppPurchaseProductIdentifier();
        final CustomAlertDialog alertDialog = new CustomAlertDialog(this, null);

        if (myBilling == null) {


            myBilling = new IabHelper(this, Constants.GOOGLE_PLAY_LICENSE_KEY);
            myBilling.enableDebugLogging(ConstantsEnvironment.BILLING_DEVELOPER_MODE);

            // Initialize the store
            myBilling.initialize(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        // Any setup failure cancels the purchase-duration event. Only response
                        // code 3 also shows the Play-not-configured message.
                        if (result.getResponse() == 3) {
                            alertDialog.showMessageDialog(getString(R.string.google_play_not_configured));
                        }
                        CountlyManager.getInstance().cancelEvent("additio_for_teachers_purchase_duration");

                    } else {

                        ArrayList<String> skuList = new ArrayList<>();
                        skuList.add(skuSubscriptionPlanAdditioForTeachers);

                        myBilling.queryInventoryAsync(true, skuList, mGotInventoryListener);

                    }
                }
            });
        } else {
            launchPurchaserFlow();
        }
    }

    /**
     * Reports a completed purchase to the server. Its first callback logs analytics, closes the
     * duration event and shows the plan confirmation dialog with code 1. The second callback only
     * releases the purchase guard. price and currency must already be set by the inventory
     * listener.
     */
    private void successSubscription(String orderNumber, BigDecimal price, Currency currency, long purchaseTime, int purchaseSubscription,
                                     String purchaseToken, String sku) {
        loginManager.notifyToServerUserIsSubscribed(this, price.doubleValue(), currency.getCurrencyCode(),
                orderNumber, new Date(purchaseTime), purchaseSubscription, purchaseToken, sku, new Runnable() {
                    @Override
                    public void run() {

                        logAnalyticsEvent("app_subscription_purchased", null);
                        trackForTeachersPurchaseCompletedEvent();
                        CountlyManager.getInstance().endEvent("additio_for_teachers_purchase_duration");
                        DialogFragment dialogFragment = PlanConfirmedDlgFragment.newInstance(1);
                        dialogFragment.setShowsDialog(true);
                        dialogFragment.show(getSupportFragmentManager(), "PlanForTeachersConfirmed");
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        purchaseFlowIsRunning = false;

                    }
                });
    }

    /**
     * Without a key the generic purchase-completed event is recorded. A key set through
     * setTrackEventKey picks the starter-limitation event for that entry point, and an unlisted
     * key records nothing. The key is cleared either way, so the next purchase starts without one.
     */
    private void trackForTeachersPurchaseCompletedEvent() {
        if (trackEventKey == null) {
            CountlyManager.getInstance().trackEvent("additio_for_teachers_purchase_completed");

        } else {
            switch (trackEventKey) {
                case 0:
                    CountlyManager.getInstance().trackEvent("starter_limitation_archive_purchased_ended");
                    break;
                case 13:
                    CountlyManager.getInstance().trackEvent("starter_limitations_hide_group_purchase_ended");
                    break;
                case 1:
                    CountlyManager.getInstance().trackEvent("starter_limitation_max_columns_purchase_ended");
                    break;
                case 2:
                    CountlyManager.getInstance().trackEvent("starter_limitation_max_rubrics_purchase_ended");
                    break;
                case 5:
                    CountlyManager.getInstance().trackEvent("starter_limitation_max_conditionals_purchase_ended");
                    break;
                case 6:
                    CountlyManager.getInstance().trackEvent("starter_limitation_folders_purchase_ended");
                    break;
                case 3:
                    CountlyManager.getInstance().trackEvent("starter_limitation_work_groups_purchase_ended");
                    break;
                case 9:
                    CountlyManager.getInstance().trackEvent("starter_limitations_standards_skills_purchase_ended");
                    break;
                case 7:
                    CountlyManager.getInstance().trackEvent("starter_limitations_scheduling_purchase_ended");
                    break;
                case 8:
                    CountlyManager.getInstance().trackEvent("starter_limitations_sincro_purchase_ended");
                    break;
            }
            trackEventKey = null;
        }
    }

    /**
     * Reports a failed purchase when a login manager exists. A missing price becomes 0 and a
     * missing currency EUR, so the report can still be sent. Both paths end by showing the
     * cancellation message, releasing the purchase guard and rebuilding the menu.
     */
    private void errorSubscription(String orderNumber, BigDecimal price, Currency currency, String errorCode, int purchaseSubscription,
                                   String purchaseToken, String sku) {

        if (loginManager != null) {
            Date today = Calendar.getInstance().getTime();

            if (price == null) {
                price = new BigDecimal(0);
            }
            if (currency == null) {
                currency = Currency.getInstance("EUR");
            }
            loginManager.notifyUserFailSubscription(this, price.doubleValue(),
                    currency.getCurrencyCode(), orderNumber, today, errorCode, purchaseSubscription, purchaseToken, sku,
                    new Runnable() {
                        @Override
                        public void run() {
                            showErrorMessage(getString(R.string.subscription_transaction_canceled));
                            purchaseFlowIsRunning = false;
                            loadMenu();
                        }
                    });
        } else {
            showErrorMessage(getString(R.string.subscription_transaction_canceled));
            purchaseFlowIsRunning = false;
            loadMenu();
        }
    }

    /**
     * Shows nothing while the activity is finishing. An exception thrown while building the dialog
     * is swallowed, so a late billing callback cannot crash the app.
     */
    private void showErrorMessage(String message) {
        if (!isFinishing()) {
            try {
                new CustomAlertDialog(MainActivity.this, null).showMessageDialog(message);
            } catch (Exception e) {
                // this can give an exception if the activity is not on resumed or started state.
            }
        }
    }

    /**
     * Array position must equal the DrawerItem index used in loadMenu and displayView, shown by
     * the trailing numbers. Inserting a title without shifting those indices would mislabel every
     * later entry.
     */
    private String[] loadDrawerItems() {
        return new String[]{getResources().getString(R.string.today_titleToday), // 0
                getResources().getString(R.string.menu_drawer_evaluation_and_groups), // 1
                getResources().getString(R.string.menu_drawer_didactic_planner), // 2
                getResources().getString(R.string.menu_drawer_planner), // 3
                getResources().getString(R.string.menu_drawer_communication), // 4
                getResources().getString(R.string.menu_drawer_evaluation_tools), // 5
                getResources().getString(R.string.settings_title_markTypes), // 6
                getResources().getString(R.string.settings_title_rubrics), // 7
                "Quizzes", // 8
                getResources().getString(R.string.columnConfig_selectConditionalValue), // 9
                getResources().getString(R.string.key_skills_title), // 10
                getResources().getString(R.string.specific_skills_title), // 11
                getResources().getString(R.string.standards_title), // 12
                getResources().getString(R.string.menu_drawer_calendar_and_resources), // 13
                getResources().getString(R.string.menu_timetable), // 14
                getResources().getString(R.string.menu_calendar), // 15
                getResources().getString(R.string.menu_notes), // 16
                getResources().getString(R.string.file_showFiles), // 17
                "Learning Analytics", // 18
                getResources().getString(R.string.backupsList_title), // 19
                getResources().getString(R.string.menu_help), // 20
                getResources().getString(R.string.menu_academy), // 21
                getResources().getString(R.string.menu_config), // 22
                getResources().getString(R.string.menu_additioCloud), // 23
                getResources().getString(R.string.menu_sync)}; // 24
    }

    /**
     * Order must match the integers stored under LANGUAGE_KEY, which onCreate and
     * onConfigurationChanged use as indices. Position 0 holds the generic language label.
     */
    private String[] loadLocalesText() {
        return new String[]{getString(R.string.language), // 0
                getString(R.string.settings_locale_es), // 1
                getString(R.string.settings_locale_ca), // 2
                getString(R.string.settings_locale_gl), // 3
                getString(R.string.settings_locale_eu),// 4
                getString(R.string.settings_locale_fr),// 5
                getString(R.string.settings_locale_pt),// 6
                getString(R.string.settings_locale_it) // 7
        };
    }

    /**
     * True only for the ca, es, gl and eu language codes.
     */
    private boolean showAcademyItem() {
        String language = Helper.getCurrentLanguage(getResources());
        return (language.equals("ca") || language.equals("es") || language.equals("gl")|| language.equals("eu"));
    }

    /**
     * Fetches onboarding content in the current UI language in the background. Afterwards it
     * dismisses the progress dialog, which loadOnboardingIfNecessary must therefore have created.
     * If onboarding is still pending and not shown, it opens OnboardingDlgFragment on the visible
     * fragment with request 246. Any exception there resets onboardingIsShowing.
     */
    private void loadOnboardingDependencies() {

        AdditioAsyncTask task = new AdditioAsyncTask() {

            private static final int ERROR = -1;
            private static final int RESULT_OK = 0;

            int result;
            OnboardingDependencies onboardingDependencies;

            @Override
            public void onPreExecute() {
            }

            @Override
            public void doInBackground() {

                try {
                    String language = Helper.getCurrentLanguage(context.getResources());

                    onboardingDependencies = loginManager.getOnboardingDependencies(language);
                    result = RESULT_OK;
                } catch (Exception e) {
                    result = ERROR;
                }
            }

            @Override
            public void onPostExecute() {

                try {
                    if (onboardingProgressDialog.isShowing()) {
                        onboardingProgressDialog.dismiss();
                    }
                    if (result == RESULT_OK) {
                        if (onboardingIsPending() && onboardingIsShowing == false) {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    DialogFragment dialogFragment = OnboardingDlgFragment.newInstance(onboardingDependencies);
                                    dialogFragment.setTargetFragment(((AppCommons) context
                                            .getApplicationContext()).getVisibleFragment(), 246);
                                    dialogFragment.setShowsDialog(true);
                                    // The flag is set before show, so a second task finishing at
                                    // the same time sees it and opens no duplicate dialog.
                                    onboardingIsShowing = true;
                                    dialogFragment.show(getSupportFragmentManager(),
                                            "OnboardingDlgFragment");
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    onboardingIsShowing = false;
                }
            }

        };
        task.execute();
        if (!task.isShutdown()) {
            task.shutdown();
        }
    }

    /**
     * Onboarding counts as pending only when it is not completed and was last skipped more than 2
     * days ago. A user with no recorded skip, or a skip date that cannot be parsed, is not
     * pending.
     */
    private boolean onboardingIsPending() {
        Boolean result = false;
        if (loginManager.onboardingIsCompleted()) {
            result = false;
        } else {
            String lastSkip = loginManager.getCurrentUserOnboardingData().getLastOnboardingSkip();
            Date lastSkipDate = null;
            if (lastSkip != null) {
                try {
                    lastSkipDate = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").parse(lastSkip);
                } catch (Exception e) {
                    lastSkipDate = null;
                }
                if (lastSkipDate != null) {
                    Date now = new Date();
                    int zonaHoraria = TimeZone.getDefault().getRawOffset();

                    // The raw time-zone offset is added before dividing by the milliseconds in a
                    // day. For example, with a one-hour offset and a skip exactly 2 days ago, the
                    // result is about 2.04, which counts as pending.
                    float dias = (zonaHoraria + now.getTime() - lastSkipDate.getTime()) / ((float) 1000 * 60 * 60 * 24);

                    if (dias > 2) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
            }

        }
        return result;
    }

    /**
     * Registers the free starter plan with the same server call as successSubscriptionToStarter.
     * Once the server accepts it, onboarding is loaded from the first attempt. The second callback
     * releases the purchase guard and records the starter event.
     */
    public void assignStarterSubscription() {
        Runnable notifyDone = new Runnable() {
            @Override
            public void run() {
                // Onboarding
                loadOnboardingIfNecessary(false);
            }
        };
        loginManager.notifyToServerUserIsSubscribed(this, 0, "", "", new Date(), 7, "", "", notifyDone, new Runnable() {
            @Override
            public void run() {
                purchaseFlowIsRunning = false;
                CountlyManager.getInstance().trackEvent("additio_starter_purchase_completed");
            }
        });

    }

}
