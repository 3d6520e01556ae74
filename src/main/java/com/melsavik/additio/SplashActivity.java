/*
 * Shows the splash screen at start-up, gathers device and install facts, and then hands off to
 * LoginActivity. onCreate runs the one-time license check, tags Crashlytics reports outside
 * development mode, measures the screen, checks the install source, starts push registration and
 * adds a SplashFragment carrying three flags. It also keeps any push-notification extras, resolves
 * premium status from preferences or a billing inventory query, and refreshes event alarms.
 * onResume schedules the hand-off, which forwards the kept push extras, and onPause cancels it.
 * When the screen is small or the source is unknown, no hand-off is scheduled and the fragment's
 * message stays on screen.
 */
package com.melsavik.additio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.ConstantsEnvironment;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.Helper;
import com.melsavik.helper.iab.IabHelper;
import com.melsavik.helper.iab.IabResult;
import com.melsavik.helper.iab.Inventory;
import com.melsavik.model.Event;
import com.melsavik.model.Group;
import com.melsavik.model.Rubric;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SplashActivity extends FragmentActivity  {
	/**
	 * Set in onCreate to the application context cast to AppCommons, so the billing and async
	 * callbacks use the application object rather than this activity.
	 */
	private Context context;
	/**
	 * The three push fields stay null unless the launch intent carried PUSH_PARAM_CODE; the code
	 * is required for forwarding, while the id and param 1 are optional.
	 */
	private String remoteNotificationId;
	private String remoteNotificationCode;
	private String remoteNotificationParam1;
	

	private GoogleCloudMessaging gcm;
	
	/**
	 * Both flags are decided in onCreate; either one blocks the premium check and the hand-off in
	 * onResume, and both are passed to SplashFragment.
	 */
	private Boolean mSmallScreen=false;
	private Boolean mUnknownSource=false;
	private Boolean mCreateSampleGroup;

	protected FragmentTransaction transaction;
	protected FragmentManager fragmentManager;
	
	protected Handler mHandler;
	protected Runnable mRunnable;
	private ScheduledExecutorService mScheduler;
	
	private IabHelper myBilling;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_splash);

		context = (AppCommons) this.getApplicationContext();

		// Only check the login and license on the first load
		if (LoginAndLicenseManager.getInstance().isFirstLoad()) {
			// The flag is cleared before the check starts, so a recreated splash activity does not
			// start it a second time.
			LoginAndLicenseManager.getInstance().setFirstLoad(false);
			((AppCommons)context).startLoginManagerCheckLicense();
		}

		// FirebaseApp is initialized before FirebaseCrashlytics.getInstance is called; the user id
		// is attached only when a logged-in user has a non-null guid.
		if (!Constants.DEVELOPMENT_MODE) {
			// Firebase initialize
			FirebaseApp.initializeApp(this);
			FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
			crashlytics.setCustomKey("Is premium", ((AppCommons)context).getIsPremiumPurchased());
			crashlytics.setCustomKey("Language:", Locale.getDefault().getDisplayLanguage());
			crashlytics.setCustomKey("Device", getDeviceName());
			if (LoginAndLicenseManager.getInstance() != null && LoginAndLicenseManager.getInstance().userIsLogged()) {
				if (LoginAndLicenseManager.getInstance().getCurrentUserGuid() != null) {
					// User is logged in
					crashlytics.setCustomKey("Guid", LoginAndLicenseManager.getInstance().getCurrentUserGuid());
					crashlytics.setUserId(LoginAndLicenseManager.getInstance().getCurrentUserGuid());
				}
			}
		}

		((AppCommons)context).setIsTablet(getResources().getBoolean(R.bool.isTablet));
		

		// Tablets are never marked small. On phones the longer side is compared with the limit: a
		// portrait 720x1280 screen takes the height branch, so it is small only when
		// SCREENSIZE_LIMIT_SMALL is above 1280.
		if (!((AppCommons)context).getIsTablet()) {
			int screenWidth = getResources().getDisplayMetrics().widthPixels;
			int screenHeight = getResources().getDisplayMetrics().heightPixels;

			if ((screenWidth > screenHeight) ? 
					screenWidth < Constants.SCREENSIZE_LIMIT_SMALL : 
						screenHeight < Constants.SCREENSIZE_LIMIT_SMALL)
				mSmallScreen = true;
		}
		
		// Marked unknown only when the origin check is switched on and Helper.checkGooglePlayStore
		// returns false.
		if (ConstantsEnvironment.CHECK_ORIGIN_GOOGLE_PLAY && !Helper.checkGooglePlayStore(this)) {
			mUnknownSource = true;
		}
		
		mCreateSampleGroup = ((AppCommons)context).getCreateSampleGroup();
		
		
		// gcm must be set before registration, because the background step reads it.
		gcm = GoogleCloudMessaging.getInstance(this);
		registerDeviceForNotifications();
		

		// Create the splash image fragment
		SplashFragment splashFragment = new SplashFragment();

		// These keys must match the ones SplashFragment reads in its onCreate.
		Bundle screenBundle = new Bundle();
		screenBundle.putBoolean("isSmallScreen", mSmallScreen);
		screenBundle.putBoolean("unknownSource", mUnknownSource);
		screenBundle.putBoolean("createSampleGroup", mCreateSampleGroup);
		
		splashFragment.setArguments(screenBundle);

		fragmentManager = getSupportFragmentManager();
		transaction = fragmentManager.beginTransaction();
		transaction.add(R.id.fragment_container, splashFragment).commit();
		
		// Check for the remote notification parameters
		Intent intent = getIntent();
		// Nothing is read unless PUSH_PARAM_CODE is present, so onResume forwards extras only when
		// a code exists.
		if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("PUSH_PARAM_CODE")) {
			
			if (intent.getExtras().containsKey("PUSH_PARAM_ID"))
			remoteNotificationId = intent.getExtras().getString("PUSH_PARAM_ID");
			
			remoteNotificationCode = intent.getExtras().getString("PUSH_PARAM_CODE");
			
			if (intent.getExtras().containsKey("PUSH_PARAM_1")) 
			remoteNotificationParam1 = intent.getExtras().getString("PUSH_PARAM_1");
			
		}

		// Only when the screen is big enough and the app comes from a known source
		if (!mSmallScreen && !mUnknownSource) {

			// initialize PremiumManager
			if (((AppCommons) this.getApplicationContext()).getPremiumManager() == null) {
				((AppCommons) context).initPremiumManager(this);
			}


			//Premium by development
			if (!ConstantsEnvironment.IS_PURCHASED) {

				// A stored premium value skips billing; otherwise the status is set later, inside
				// the billing callbacks, not here.
				if (!getPremiumStoredValue()) {
					verifyPremiumPurchased();
				} else {
					((AppCommons) context).setIsPremiumPurchased(true);
				}
			}
		}

		// Runs for every launch, whatever the screen size or install source.
		manageEventAlarms();
	}

	protected void onDestroy() {
		if (mHandler != null && mRunnable!= null) {
			mHandler.removeCallbacks(mRunnable);
		}
		
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// shutdownNow stops the repeating hand-off while paused; nulling the field lets onResume
		// build a new executor.
		if (mScheduler != null) {
			mScheduler.shutdownNow();
			mScheduler = null;
		}
		super.onPause();
	}
	
	@Override
	public void onResume() {
		if (!mSmallScreen && !mUnknownSource) {
		    mRunnable = new Runnable() {
		        public void run() {
		        	// The run repeats, so isFinishing keeps a run after finish() from starting
		        	// LoginActivity again.
		        	if (!isFinishing()) {
						if (ConstantsEnvironment.CREATE_SAMPLE_DATA) {
							// The create flag is cleared and sampleGroupCreated is checked first,
							// so the sample data is created at most once; the rubric is built
							// first because createSampleGroup takes it.
							if (mCreateSampleGroup && !Group.sampleGroupCreated(context)) {
								((AppCommons) context).setCreateSampleGroup(false);
								Rubric sampleRubric = Rubric.createSampleRubric(context);
								Group.createSampleGroup(context, sampleRubric);
							}
						}
		        		Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
						
						// Rebuilds the extras under the same keys onCreate read them from.
						if (remoteNotificationCode != null) {
							Bundle extras = new Bundle();
							if (remoteNotificationId != null)
							extras.putString("PUSH_PARAM_ID", remoteNotificationId);
							
							extras.putString("PUSH_PARAM_CODE", remoteNotificationCode);
							
							if (remoteNotificationParam1 != null)
							extras.putString("PUSH_PARAM_1", remoteNotificationParam1);
							
							intent.putExtras(extras);
						}
						
						startActivity(intent);
		        		
		        		finish();
		        	}
		        }
		    };
			// First run one second after resume, then every second until onPause shuts the
			// executor down or the activity is finishing.
			mScheduler = Executors.newSingleThreadScheduledExecutor();
			mScheduler.scheduleWithFixedDelay(mRunnable, 1, 1, TimeUnit.SECONDS);

		}
		super.onResume();
	}
	
	
	/**
	 * Updates the notification alarms of the events with alarms from now on, up to 500 events
	 */
	private void manageEventAlarms() {
		// Retrieve all events where the alarm date time is greater or equals today
		Date today = Calendar.getInstance().getTime();
		// Counts alarm updates so that only the first 500 events from the query are updated; the
		// loop stops at the 501st.
		int counter = 0;
		
		List <Event> events = Event.getEventWithAlarmsFromDate(((AppCommons)context).getDaoSession(), today);
		
		for (Event event : events) {
			if (counter >= 500) {
				event.getGroup();
				break;
			} else {
				event.updateNotificationAlarm(context);
				counter++;
			}
		}
	}

	/**
	 * Returns the consumer friendly device name
	 */
	private String getDeviceName() {
		// Example: maker "acme" with model "X1" gives "Acme X1"; a model "acme X1" that already
		// starts with the maker gives "Acme X1" without repeating it.
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		}
		return capitalize(manufacturer) + " " + model;
	}


	/**
	 * Returns "" for null or empty input and uppercases only the first character, so "acme"
	 * becomes "Acme" and "ACME" is returned unchanged.
	 */
	private String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}
	
	
	/**
	 * Registers with the GCM sender id in the background; on success, onPostExecute overwrites
	 * "pushToken" in the private "User" preferences, and on any exception nothing is written.
	 */
	private void registerDeviceForNotifications() {
		AdditioAsyncTask task = new AdditioAsyncTask() {
			
			private String gcmId;
			
			Boolean mSavedWithoutErrors=true;
			@Override
			public void onPreExecute() {
				
			}

			@Override
			public void doInBackground() {
				try {
					gcmId = gcm.register(Constants.GCM_SENDER_ID);
				} catch (Exception ex) {
					mSavedWithoutErrors=false;
				}
			}

			@Override
			public void onPostExecute() {
				if (mSavedWithoutErrors) {
					SharedPreferences userData = context.getSharedPreferences("User", Context.MODE_PRIVATE);
					
					String oldGcmId = userData.getString("pushToken", "");
					
					// Save the new platform/gcmId
					SharedPreferences.Editor editor = userData.edit();
					editor.putString("pushToken", gcmId).commit();
				}	
				
			}
		};
		
		task.execute();
		
		if (!task.isShutdown()) {
			task.shutdown();
		}
	}


	/**
	 *	Get premium value
	 */
	private Boolean getPremiumStoredValue(){
		// Reads the int under PREMIUM_KEY (0 when missing); it is premium only when the value
		// equals 1001, which is what the inventory listener writes for a found purchase.
		SharedPreferences mPref =PreferenceManager.getDefaultSharedPreferences(context);
		int premiumValue = mPref.getInt(Constants.PREMIUM_KEY,0);
		Boolean isPremium = premiumValue == 1001;
		return isPremium;
	}

	//Billing
	private void verifyPremiumPurchased(){
		// If setup fails, the stored preference value decides premium; if setup succeeds, the
		// inventory query result goes to mGotInventoryListener.
		myBilling = new IabHelper(context, Constants.GOOGLE_PLAY_LICENSE_KEY);
		myBilling.enableDebugLogging(ConstantsEnvironment.BILLING_DEVELOPER_MODE);

		myBilling.initialize(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					((AppCommons) context).setIsPremiumPurchased(getPremiumStoredValue());
					return;
				}
				// Have we been disposed of in the meantime? If so, quit.
				if (myBilling == null) return;
				// IAB is fully set up. Now, let's get an inventory of stuff we own.
				myBilling.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}

	/**
	 * On failure, falls back to the stored value. On success, the purchase looked up is the
	 * developer SKU in billing developer mode, otherwise PRODUCT_PREMIUM on tablets and
	 * PRODUCT_PREMIUM_SMARTPHONE on phones; the result is stored as 1001 or 0 so a later launch
	 * can skip the query when it is 1001.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (myBilling == null) return;

			if (result.isFailure()) {
				((AppCommons) context).setIsPremiumPurchased(getPremiumStoredValue());
			} else {
				Boolean premium;
				String premiumPurchased = Constants.PRODUCT_PREMIUM;

				if (!((AppCommons)context).getIsTablet()) {
					premiumPurchased = Constants.PRODUCT_PREMIUM_SMARTPHONE;
				}

				premium = (inventory.getPurchase((ConstantsEnvironment.BILLING_DEVELOPER_MODE) ? Constants.SKU_PREMIUM_DEVELOP : premiumPurchased) != null);
				((AppCommons) context).setIsPremiumPurchased(premium);

				//Store value
				SharedPreferences mPref =PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor mEditor = mPref.edit();
				mEditor.putInt(Constants.PREMIUM_KEY,premium?1001:0).commit();
			}
		}
	};



}
