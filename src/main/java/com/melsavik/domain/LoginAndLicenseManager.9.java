package com.melsavik.domain;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import com.melsavik.additio.CustomFragmentActivity;
import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.FlavorsHelper;
import com.melsavik.helper.Helper;
import com.melsavik.helper.onboarding.OnboardingData;
import com.melsavik.helper.onboarding.OnboardingDependencies;
import com.melsavik.helper.onboarding.UserExt;
import com.melsavik.synchronization.ContactData;
import com.melsavik.synchronization.Contacts;
import com.melsavik.synchronization.RequestInfo;
import com.melsavik.synchronization.RestError;
import com.melsavik.synchronization.SubscriptionUser;
import com.melsavik.synchronization.Synchronization;
import com.melsavik.synchronization.SynchronizationManager;
import com.google.gson.Gson;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit.RetrofitError;

/**
 * Holds the account manager, preferences and context used for login, licence and onboarding state.
 * The background tasks below all report through the same three-way result: a Retrofit failure, any
 * other exception, or success.
 */
public class LoginAndLicenseManager implements Serializable {
	private void recommendCentersEmailPreview(final DialogFragment dialogFragment, final String emailTitle, final String emailBody){

		final AdditioAsyncTask recommendCentersEmailPreviewTask = new AdditioAsyncTask() {

			// Resolved when the task object is built, so the fragment must already be attached to
			// a CustomFragmentActivity or the cast fails before anything runs.
			private CustomFragmentActivity context = (CustomFragmentActivity) dialogFragment.getActivity();
			private Synchronization mSynchronization = new SynchronizationManager().getServiceCrossplatform(context);
			private RetrofitError mRetrofitError = null;
			private Exception mException = null;
			private String language;
			private String emailPreview;

			@Override
			public void onPreExecute() {
				context.onTaskStarted();

				language = Helper.getCurrentLocale(context.getResources());
			}

			@Override
			public void doInBackground() {
				try {
					emailPreview = mSynchronization.getRecommendCentersEmailPreview(language);

				} catch (RetrofitError cause) {
					mRetrofitError = cause;
				} catch (Exception cause) {
					mException = cause;
				}
			}

			@Override
			public void onPostExecute() {
				context.onTaskFinished();
				// Retrofit failures are checked before other exceptions. doInBackground stores at
				// most one of the two, so only one dialog is ever shown.
				if (mRetrofitError != null) {
					manageRetrofitErrors(mRetrofitError);
				} else if (mException != null) {
					manageExceptions(mException);
				} else {
					// The preview text reaches the dialog under the "emailPreview" extra. The
					// result code -1 is Activity.RESULT_OK.
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("emailPreview", emailPreview);
					intent.putExtras(bundle);
					dialogFragment.onActivityResult(107, -1, intent);
				}
			}

			private void manageRetrofitErrors(RetrofitError retrofitError) {
				CustomAlertDialog personalAlertDialog = new CustomAlertDialog(context, null);
				// Connection failures show the generic server error rather than the Retrofit
				// message.
				if (retrofitError.getKind() == RetrofitError.Kind.NETWORK) {
					personalAlertDialog.showWarningDialog(context.getResources().getString(R.string.alert),
							context.getResources().getString(R.string.error_server));
				} else if (retrofitError.getKind() == RetrofitError.Kind.HTTP) {
					String alertTitle = context.getResources().getString(R.string.alert);
					RestError error = null;

					// A body that cannot be read as RestError is ignored, and the dialog still
					// opens.
					try {
						error = (RestError) retrofitError.getBodyAs(RestError.class);
					} catch (Exception cause) {
					}

					String errorMessage;
					// This switch has only a default branch, so every HTTP status shows the
					// error's localized message.
					switch (retrofitError.getResponse().getStatus()) {
						default:
							errorMessage = retrofitError.getLocalizedMessage();
					}
					personalAlertDialog.showWarningDialog(
							alertTitle, errorMessage);
				} else if (retrofitError.getKind() == RetrofitError.Kind.CONVERSION) {
					personalAlertDialog.showWarningDialog(
							context.getResources().getString(
									R.string.alert),
							String.format(context.getResources().getString(
									R.string.sync_finish_fail),
									retrofitError.getLocalizedMessage()));
				} else {
					personalAlertDialog.showWarningDialog(
							context.getResources().getString(
									R.string.alert),
							String.format(context.getResources().getString(
									R.string.sync_finish_fail),
									retrofitError.getLocalizedMessage()));
				}
			}

			private void manageExceptions(Exception cause){
				CustomAlertDialog personalAlertDialog;
				// A null or empty exception message falls back to the generic server error, so the
				// dialog never has a blank body.
				String errorMessage = cause.getMessage() != null && !cause.getMessage().isEmpty() ? cause.getMessage() : context.getString(R.string.error_server);
				personalAlertDialog = new CustomAlertDialog(context,
						null);
				personalAlertDialog.showWarningDialog(
						context.getResources().getString(
								R.string.alert), errorMessage);
			}
		};
		// Shutdown is requested only after execute has handed the task over. The isShutdown check
		// keeps it from being asked twice.
		recommendCentersEmailPreviewTask.execute();
		if (!recommendCentersEmailPreviewTask.isShutdown()) {
			recommendCentersEmailPreviewTask.shutdown();
		}
	}

	private void recommendEmails(final DialogFragment dialogFragment, final String emailTitle, final String emailBody,
								 final String[] contactsEmailArray, final int type){

		final AdditioAsyncTask recommendEmailsTask = new AdditioAsyncTask() {

			private CustomFragmentActivity context = (CustomFragmentActivity) dialogFragment.getActivity();
			private Synchronization mSynchronization = new SynchronizationManager().getServiceCrossplatform(context);
			private RetrofitError mRetrofitError = null;
			private Exception mException = null;
			private String language;

			@Override
			public void onPreExecute() {
				context.onTaskStarted();

				language = Helper.getCurrentLocale(context.getResources());
			}

			@Override
			public void onPostExecute() {
				context.onTaskFinished();
				if (mRetrofitError != null) {
					manageRetrofitErrors(mRetrofitError);
				} else if (mException != null) {
					manageExceptions(mException);
				} else {
					// Success carries no extras, so the dialog gets a null intent.
					dialogFragment.onActivityResult(107, -1, null);
				}
			}

			@Override
			public void doInBackground() {
				try {
					List<ContactData> recommendContactList = new ArrayList<>();
					// Each address becomes one ContactData with the same type. A null array throws
					// here and is reported through manageExceptions.
					for (int i = 0; i < contactsEmailArray.length; i++) {
						recommendContactList.add(new ContactData(contactsEmailArray[i], type));
					}
					// An empty array sends no request but still reaches the success branch in
					// onPostExecute.
					if(recommendContactList.size() > 0) {
						Contacts recommendContactListData = new Contacts();
						recommendContactListData.setContacts(recommendContactList);
						mSynchronization.setContactsList(recommendContactListData, language);
					}
				} catch (RetrofitError cause) {
					mRetrofitError = cause;
				}  catch (Exception cause) {
					mException = cause;
				}
			}

			private void manageRetrofitErrors(RetrofitError retrofitError) {
				CustomAlertDialog personalAlertDialog = new CustomAlertDialog(context, null);
				if (retrofitError.getKind() == RetrofitError.Kind.NETWORK) {
					personalAlertDialog.showWarningDialog(context.getResources().getString(R.string.alert),
							context.getResources().getString(R.string.error_server));
				} else if (retrofitError.getKind() == RetrofitError.Kind.HTTP) {
					String alertTitle = context.getResources().getString(R.string.alert);
					RestError error = null;

					try {
						error = (RestError) retrofitError.getBodyAs(RestError.class);
					} catch (Exception cause) {
					}

					String errorMessage;
					switch (retrofitError.getResponse().getStatus()) {
						default:
							errorMessage = retrofitError.getLocalizedMessage();
					}
					personalAlertDialog.showWarningDialog(
							alertTitle, errorMessage);
				} else if (retrofitError.getKind() == RetrofitError.Kind.CONVERSION) {
					personalAlertDialog.showWarningDialog(
							context.getResources().getString(
									R.string.alert),
							String.format(context.getResources().getString(
									R.string.sync_finish_fail),
									retrofitError.getLocalizedMessage()));
				} else {
					personalAlertDialog.showWarningDialog(
							context.getResources().getString(
									R.string.alert),
							String.format(context.getResources().getString(
									R.string.sync_finish_fail),
									retrofitError.getLocalizedMessage()));
				}
			}

			private void manageExceptions(Exception cause){
				CustomAlertDialog personalAlertDialog;
				String errorMessage = cause.getMessage() != null && !cause.getMessage().isEmpty() ? cause.getMessage() : context.getString(R.string.error_server);
				personalAlertDialog = new CustomAlertDialog(context,
						null);
				personalAlertDialog.showWarningDialog(
						context.getResources().getString(
								R.string.alert), errorMessage);
			}
		};
		recommendEmailsTask.execute();
		if (!recommendEmailsTask.isShutdown()) {
			recommendEmailsTask.shutdown();
		}
	}

	private void recommendAdditioForSchool(final DialogFragment dialogFragment, final String emailTitle, final String emailBody){

		final AdditioAsyncTask recommendEmailsTask = new AdditioAsyncTask() {

			private CustomFragmentActivity context = (CustomFragmentActivity) dialogFragment.getActivity();
			private Synchronization mSynchronization = new SynchronizationManager().getServiceCrossplatform(context);
			private RetrofitError mRetrofitError = null;
			private Exception mException = null;
			private String language;

			@Override
			public void onPreExecute() {
				context.onTaskStarted();

				language = Helper.getCurrentLocale(context.getResources());
			}

			@Override
			public void onPostExecute() {
				context.onTaskFinished();
				if (mRetrofitError != null) {
					manageRetrofitErrors(mRetrofitError);
				} else if (mException != null) {
					manageExceptions(mException);
				} else {
					dialogFragment.onActivityResult(107, -1, null);
				}
			}

			@Override
			public void doInBackground() {
				try {
					RequestInfo requestInfo = new RequestInfo();
					// The emailTitle and emailBody parameters are sent as the school name and
					// school emails.
					requestInfo.setSchool_name(emailTitle);
					requestInfo.setSchool_emails(emailBody);
					mSynchronization.requestAdditioForSchoolsInfo(requestInfo);
				} catch (RetrofitError cause) {
					mRetrofitError = cause;
				}  catch (Exception cause) {
					mException = cause;
				}
			}

			private void manageRetrofitErrors(RetrofitError retrofitError) {
				CustomAlertDialog personalAlertDialog = new CustomAlertDialog(context, null);
				if (retrofitError.getKind() == RetrofitError.Kind.NETWORK) {
					personalAlertDialog.showWarningDialog(context.getResources().getString(R.string.alert),
							context.getResources().getString(R.string.error_server));
				} else if (retrofitError.getKind() == RetrofitError.Kind.HTTP) {
					String alertTitle = context.getResources().getString(R.string.alert);
					RestError error = null;

					try {
						error = (RestError) retrofitError.getBodyAs(RestError.class);
					} catch (Exception cause) {
					}

					String errorMessage;
					switch (retrofitError.getResponse().getStatus()) {
						default:
							errorMessage = retrofitError.getLocalizedMessage();
					}
					personalAlertDialog.showWarningDialog(
							alertTitle, errorMessage);
				} else if (retrofitError.getKind() == RetrofitError.Kind.CONVERSION) {
					personalAlertDialog.showWarningDialog(
							context.getResources().getString(
									R.string.alert),
							String.format(context.getResources().getString(
									R.string.sync_finish_fail),
									retrofitError.getLocalizedMessage()));
				} else {
					personalAlertDialog.showWarningDialog(
							context.getResources().getString(
									R.string.alert),
							String.format(context.getResources().getString(
									R.string.sync_finish_fail),
									retrofitError.getLocalizedMessage()));
				}
			}

			private void manageExceptions(Exception cause){
				CustomAlertDialog personalAlertDialog;
				String errorMessage = cause.getMessage() != null && !cause.getMessage().isEmpty() ? cause.getMessage() : context.getString(R.string.error_server);
				personalAlertDialog = new CustomAlertDialog(context,
						null);
				personalAlertDialog.showWarningDialog(
						context.getResources().getString(
								R.string.alert), errorMessage);
			}
		};
		recommendEmailsTask.execute();
		if (!recommendEmailsTask.isShutdown()) {
			recommendEmailsTask.shutdown();
		}
	}

	private void notifyUserFailSubscriptionTask(final MainActivity mainActivity,
                                                final DialogFragment dialogFragment,
                                                final double amount,
                                                final String currency,
                                                final String googleOrderId,
                                                final Date purchaseDate,
                                                final String error,
                                                final int transactionType,
                                                final String signature,
                                                final String purchase,
                                                final Runnable callback) {

		final AdditioAsyncTask notifyErrorSubscriptionUserTask = new AdditioAsyncTask() {

			private CustomFragmentActivity context;
			private Synchronization mSynchronization = new SynchronizationManager().getServiceCrossplatform(context);
			private RetrofitError mRetrofitError = null;
			private Exception mException = null;

			@Override
			public void onPreExecute() {
				// The fragment's activity takes precedence over mainActivity. If both are null,
				// context stays null.
				if (dialogFragment != null) {
					context = (CustomFragmentActivity) dialogFragment.getActivity();
				} else if (mainActivity != null) {
					context = mainActivity;
				}
			}

			@Override
			public void doInBackground() {
				try {
					// If the package lookup fails, the version stays an empty string and the
					// notification is still sent.
					String versionName = "";
					try {
						PackageInfo packageInfo = mContext.getPackageManager()
								.getPackageInfo(mContext.getPackageName(), 0);
						versionName = packageInfo.versionName;
					} catch (Exception e) {

					}
					mSynchronization.notifyErrorSubscriptionUser(
							new SubscriptionUser(2,
                                    amount,
                                    currency,
                                    purchaseDate,
                                    googleOrderId,
                                    error,
                                    transactionType,
                                    signature,
                                    purchase,
                                    versionName //Versió de l'aplicació
							));
				} catch (RetrofitError cause) {
					mRetrofitError = cause;
				} catch (Exception cause) {
					mException = cause;
				}
			}

			@Override
			public void onPostExecute() {
				// The callback runs and the purchase-duration event is cancelled whether or not
				// the notification succeeded. Captured errors are never shown to the user here.
				if (callback != null) {
					callback.run();
				}
				CountlyManager.getInstance().cancelEvent("additio_for_teachers_purchase_duration");
			}
		};
		notifyErrorSubscriptionUserTask.execute();
		if (!notifyErrorSubscriptionUserTask.isShutdown()) {
			notifyErrorSubscriptionUserTask.shutdown();
		}
	}

	private void notifyUserAcceptedGPDRTask(final Context context){

		final AdditioAsyncTask notifyUserAcceptedGPDRTask = new AdditioAsyncTask() {

			private Synchronization mSynchronization = new SynchronizationManager().getServiceCrossplatform(context);
			private RetrofitError mRetrofitError = null;
			private Exception mException = null;
			private LoginAndLicenseManager mLoginManager = LoginAndLicenseManager.getInstance();

			@Override
			public void onPreExecute() {

			}

			@Override
			public void doInBackground() {
				try {
					mSynchronization.acceptGPDR();

					// The account type depends on the build flavour.
					String uniqueID = FlavorsHelper.flavorIsAdditio() ? "com.melsavik.additio" : "com.melsavik.additio.catalyst";

					new Account(mLoginManager.getCurrentUserEmail(), uniqueID);

				} catch (RetrofitError cause) {
					mRetrofitError = cause;
				} catch (Exception cause) {
					mException = cause;
				}
			}

			@Override
			public void onPostExecute() {
				// The acceptance date is recorded locally as now, even when the request failed.
				LoginAndLicenseManager.getInstance().setCurrentUserGDPRAcceptedDate(new Date());
			}

			private void manageRetrofitErrors(RetrofitError retrofitError) {
				CustomAlertDialog personalAlertDialog = new CustomAlertDialog(context, null);
				if (retrofitError.getKind() == RetrofitError.Kind.NETWORK) {
					personalAlertDialog.showWarningDialog(context.getResources().getString(R.string.alert),
							context.getResources().getString(R.string.error_server));
				} else if (retrofitError.getKind() == RetrofitError.Kind.HTTP) {
					String alertTitle = context.getResources().getString(R.string.alert);
					RestError error = null;

					try {
						error = (RestError) retrofitError.getBodyAs(RestError.class);
					} catch (Exception cause) {
					}

					String errorMessage;
					switch (retrofitError.getResponse().getStatus()) {
						default:
							errorMessage = retrofitError.getLocalizedMessage();
					}
					personalAlertDialog.showWarningDialog(
							alertTitle, errorMessage);
				} else if (retrofitError.getKind() == RetrofitError.Kind.CONVERSION) {
					personalAlertDialog.showWarningDialog(
							context.getResources().getString(
									R.string.alert),
							String.format(context.getResources().getString(
									R.string.sync_finish_fail),
									retrofitError.getLocalizedMessage()));
				} else {
					personalAlertDialog.showWarningDialog(
							context.getResources().getString(
									R.string.alert),
							String.format(context.getResources().getString(
									R.string.sync_finish_fail),
									retrofitError.getLocalizedMessage()));
				}
			}

			private void manageExceptions(Exception cause){
				CustomAlertDialog personalAlertDialog;
				String errorMessage = cause.getMessage() != null && !cause.getMessage().isEmpty() ? cause.getMessage() : context.getString(R.string.error_server);
				personalAlertDialog = new CustomAlertDialog(context,
						null);
				personalAlertDialog.showWarningDialog(
						context.getResources().getString(
								R.string.alert), errorMessage);
			}
		};
		notifyUserAcceptedGPDRTask.execute();
		if (!notifyUserAcceptedGPDRTask.isShutdown()) {
			notifyUserAcceptedGPDRTask.shutdown();
		}
	}

	public interface RestCallback<T> {
		void onTaskCompleted(T result);
	}

	public interface LoginSocialAccountExceptionCallback {
		void manageException(Exception exception);

		void manageRetrofitException(RetrofitError retrofitError);
	}

	private AccountManager mAccountManager;
	private SharedPreferences mPrefs;
	private Context mContext;

	/**
	 * Compta el nombre de comprovacions de connexio i quantes han tingut connexio disponible, i ho guarda
	 * a SharedPreferences. Si ja hi ha un event per registrar, el registra a Analytics i reinicia els comptadors.
	 */
    public void saveCheckInternetAnalytics(MainActivity mainActivity, Boolean networkOK){
		String pref_total_count_event = "CHECK_INTERNET_ANALYTICS_COUNT";
		String pref_total_resolved_count_event = "CHECK_INTERNET_ANALYTICS_CONNECTION_AVAILABLE";
		String pref_first_count_event_date = "CHECK_INTERNET_ANALYTICS_FIRST_CHECK_DATE";

		// Counters are stored as floats so the ratio in getCheckInternetAnalytics is computed in
		// floating point. A missing key reads as 0.
		float total_event = mPrefs.getFloat(pref_total_count_event, 0);
		float total_resolved_event = mPrefs.getFloat(pref_total_resolved_count_event, 0);

		// The window start is stamped only on the first check after the counters were last
		// cleared.
		Boolean firstCount = total_event == 0;
		total_event++;
		if (networkOK) {
			total_resolved_event++;
		}
		mPrefs.edit().putFloat(pref_total_count_event, total_event).commit();
		mPrefs.edit().putFloat(pref_total_resolved_count_event, total_resolved_event).commit();
		if(firstCount) mPrefs.edit().putLong(pref_first_count_event_date, new Date().getTime()).commit();

		// Once the window is due, the event is logged and all three keys are removed. The next
		// call then starts a new window.
		String analyticsEvent = getCheckInternetAnalytics();
		if(analyticsEvent != null) {
			mainActivity.logAnalyticsEvent(analyticsEvent, null);
			removeCheckInternetAnalytics();
		}
    }

	/**
	 * Si fa 30 dies o mes que es va iniciar a comptar, calcula el percentatge de comprovacions amb connexio
	 * disponible, arrodonit a multiple de 10, i retorna la key per registrar l'event a Analytics.
	 *
	 * @return key "check_internet_" + percentatge, o null si encara no cal registrar-lo
	 */
	public String getCheckInternetAnalytics(){
		String pref_total_count_event = "CHECK_INTERNET_ANALYTICS_COUNT";
		String pref_total_resolved_count_event = "CHECK_INTERNET_ANALYTICS_CONNECTION_AVAILABLE";
		String pref_first_count_event_date = "CHECK_INTERNET_ANALYTICS_FIRST_CHECK_DATE";

		float total_event = mPrefs.getFloat(pref_total_count_event, 0);
		float total_resolved_event = mPrefs.getFloat(pref_total_resolved_count_event, 0);

		Date e_date = new Date();
		// A missing start date reads as 0 and is treated as "not started", so no event is
		// produced.
		e_date.setTime(mPrefs.getLong(pref_first_count_event_date, 0));
		String analyticsEvent = null;
		if(e_date.getTime() != 0 && daysBetween(e_date, new Date()) >= 30){
			// Rounds the success rate to the nearest multiple of 10, with halves rounding up. For
			// example, 47 of 60 checks gives 78.3%, then 7.83 + 0.5 = 8.33, which floors to 8 and
			// yields 80, so the event is "check_internet_80". Likewise 45% becomes 50. The result
			// is always between 0 and 100.
			double percentage = Math.floor(total_resolved_event / total_event * 100 / 10 + 0.5) * 10;
			NumberFormat formatter = NumberFormat.getInstance();
			// The value is already a whole multiple of 10, so this only suppresses a trailing
			// ".0". No value reaches the locale's grouping separator.
			formatter.setMaximumFractionDigits(0);
			analyticsEvent = "check_internet_" + formatter.format(percentage);
		}
		return analyticsEvent;
	}

	public void removeCheckInternetAnalytics(){
		String pref_total_count_event = "CHECK_INTERNET_ANALYTICS_COUNT";
		String pref_total_resolved_count_event = "CHECK_INTERNET_ANALYTICS_CONNECTION_AVAILABLE";
		String pref_first_count_event_date = "CHECK_INTERNET_ANALYTICS_FIRST_CHECK_DATE";
		// Clears all three keys together. If any were left behind, the next window would start
		// with stale counts or a stale date.
		mPrefs.edit().remove(pref_total_count_event).commit();
		mPrefs.edit().remove(pref_total_resolved_count_event).commit();
		mPrefs.edit().remove(pref_first_count_event_date).commit();
	}

	public OnboardingDependencies getOnboardingDependencies(String userExtId) {
		Synchronization synchronization = new SynchronizationManager().getServiceCrossplatform(mContext);
		// The service result is returned directly, so the caller waits for the request to finish.
		return synchronization.getOnboardingDependencies(userExtId);
	}

	public void getOnboardingAttributes() {
		Synchronization synchronization = new SynchronizationManager().getServiceCrossplatform(mContext);
		// The include list asks for the user extension with its stages and subjects, plus country
		// and region, in one request.
		OnboardingData onboardingData = synchronization.getOnboardingData("userExt,userExt.onboardingStages,userExt.onboardingSubjects,country,region");
		setCurrentUserOnboardingData(onboardingData);
	}

	public void setCurrentUserOnboardingData(OnboardingData onboardingData){
		Account account = getAccount();
		setAccountUserOnboardingData(account, onboardingData);
	}

	public OnboardingData getCurrentUserOnboardingData(){
		// Returns null without an account manager, when no user is logged in, when there is no
		// account, or when the stored JSON cannot be parsed. Parse errors are swallowed.
		if(mAccountManager == null) return null;
		OnboardingData onboardingData = null;
		Account account = getAccount();
		if(userIsLogged() && account != null) {
			try {
				String userData = mAccountManager.getUserData(account, "onboardingData");
				onboardingData = new Gson().fromJson(userData, OnboardingData.class);
			}
			catch (Exception ex) {

			}
		}
		return onboardingData;
	}

	public Integer getPartnerId() {
		Integer partnerId = null;

		if (mAccountManager == null) return partnerId;

		if (userIsLogged()) {
			Account account = getAccount();
			if (account != null) {
				try {
					// A missing or non-numeric partnerId yields null rather than an exception.
					if (mAccountManager.getUserData(account, "partnerId") != null) {
						partnerId = Integer.parseInt(mAccountManager.getUserData(account, "partnerId"));
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		return partnerId;
	}

	public boolean onboardingIsCompleted(){
		OnboardingData onboardingData = getCurrentUserOnboardingData();
		// Onboarding counts as complete when the user has a partner id or a role on the user
		// extension. Missing onboarding data always means incomplete.
		if (onboardingData == null) return false;
		UserExt userExt = getCurrentUserOnboardingData().getUserExt();
		return getPartnerId() != null || (userExt != null && userExt.getRole() != null);
	}

    public Boolean userIsVolumePurchase() {
        // The null check comes before the comparison, so a missing licence plan returns false
        // instead of failing on unboxing.
        return userIsLogged() && getLicensePlan() != null && getLicensePlan() == 6;
    }
}
