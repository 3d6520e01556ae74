package com.melsavik.domain;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.SharedPreferences;

import androidx.fragment.app.DialogFragment;
import com.melsavik.additio.CustomFragmentActivity;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.FlavorsHelper;
import com.melsavik.helper.onboarding.OnboardingData;
import com.melsavik.helper.onboarding.UserExt;
import com.melsavik.model.User;
import com.melsavik.synchronization.RestError;
import com.melsavik.synchronization.Synchronization;
import com.melsavik.synchronization.SynchronizationManager;
import com.melsavik.synchronization.SynchronizationUpdateUser;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.microsoft.identity.client.AuthenticationResult;

import java.io.Serializable;

import retrofit.RetrofitError;

/**
 * Runs signup and user-update requests off the main thread and reports results through warning
 * dialogs and fragment results.
 */
public class LoginAndLicenseManager implements Serializable{

	/**
	 * Signs up with a Google account, creates the local Android account and stores license and
	 * login data on it. Refuses when a different user was synced before.
	 */
	private void signupGoogleTask(final DialogFragment dialogFragment, final GoogleSignInAccount account)
    {
		// task to signup in background
		AdditioAsyncTask task = new AdditioAsyncTask()
		{
			// The host activity is read once at construction and must be a CustomFragmentActivity,
			// or the cast throws.
			private final CustomFragmentActivity activity = (CustomFragmentActivity) dialogFragment.getActivity();
			private final LoginAndLicenseManager manager = LoginAndLicenseManager.getInstance();
			private GoogleSignInAccount gAccount = account;

			SynchronizationManager synchronizationManager = new SynchronizationManager();
			// Field initializers run when the task is constructed, on the calling thread and
			// outside doInBackground's try. A failure here is not routed to the error dialogs.
			private Synchronization servicesMirar = synchronizationManager.getServiceGoogle(activity, gAccount.getIdToken());
			private RetrofitError mRetrofitError = null;
			private Exception exception = null;
			private Boolean lastUserSyncError = false;

			@Override
			public void onPreExecute()
			{
				// set the thread running
				activity.onTaskStarted();
			}

			@Override
			public void doInBackground()
			{
				// call server to sign up the user
				try
				{
					// The appended digit marks the provider: "0" here, "1" in the Microsoft
					// signup. Only the suffixed token is stored under loginSocialAccountIdToken.
					String tokenModified = gAccount.getIdToken() + "0";
					User user = servicesMirar.signupUser(manager.getSynchronizationSignupUserGoogle(gAccount));

					final String lastUserGuid = manager.getLastSyncUserGuid();
					final String remoteUserGuid = user.getGuid();
					// A null or empty last-synced GUID means no earlier user, so signup proceeds.
					// A different non-empty GUID blocks both the prefs update and account creation
					// and is reported by manageLastUserSyncError.
					if(lastUserGuid != null && !lastUserGuid.isEmpty() && !lastUserGuid.equals(remoteUserGuid))
					{
						lastUserSyncError = true;
					}
					else {
						manager.updateUserPrefsWithData(user);

						// create the account
						String accountType = FlavorsHelper.flavorIsAdditio() ? "com.melsavik.additio" : "com.melsavik.additio.catalyst";
						Account account = new Account(user.getEmail(), accountType);
						AccountManager accountManager = manager.getAccountManager();

						// If the account already exists, addAccountExplicitly returns false and
						// none of the user data below is written, but the prefs were already
						// updated above. The Google email is passed as the account password.
						if (accountManager.addAccountExplicitly(account, gAccount.getEmail(), null)) {
							// getSubscriptions() must not be null. A NullPointerException here
							// lands in the generic catch and is shown through manageExceptions.
							manager.setAccountUserData(
									account,
									user.getLicensePlan(),
									user.getLicenseEndDate(),
									user.getSubscriptions().size(),
									user.getDefaultPremiumPlan(),
									user.getDefaultFreePlan(),
									user.getCustomer(),
									user.getStatistics(),
									String.valueOf(user.getMaxS3Space()),
									user.getPartnerId()
							);
							accountManager.setUserData(account, "loginSocialAccountIdToken", tokenModified);
							accountManager.setUserData(account, "loginSocialAccountExternalId", gAccount.getId());
						}
					}

				}
				catch(RetrofitError error)
				{
					mRetrofitError = error;
				}
				catch (Exception e)
				{
					exception = e;
				}
			}

			@Override
			public void onPostExecute()
			{
				// set thread as finished
				final boolean isActivityFinishing = activity.isActivityFinishing(dialogFragment, activity);

				// When the activity is finishing, the task-finished hook and the success callback
				// are skipped, but the analytics event and error dialogs still run.
				if (!isActivityFinishing)
				{
					activity.onTaskFinished();
				}

				// Tracked once per attempt, whatever the outcome.
				CountlyManager.getInstance().trackEvent("signup_google");

				// manage result
				if (mRetrofitError != null)
				{
					manageRetrofitErrors(mRetrofitError);
				}
				else if (exception != null)
				{
					manageExceptions(exception);
				}
				else if (lastUserSyncError)
				{
					manageLastUserSyncError();
				}
				else
				{
					if (!isActivityFinishing)
					{
						// Requires a target fragment. Success is reported with the target's own
						// request code before the dialog is dismissed.
						dialogFragment.getTargetFragment().onActivityResult(dialogFragment.getTargetRequestCode(), Activity.RESULT_OK, null);
						dialogFragment.dismissAllowingStateLoss();
					}
				}
			}

			private void manageRetrofitErrors(RetrofitError e)
			{
				// manage retrofit errors
				CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity, null);

				// Network failures show the generic server error rather than the exception text.
				if (e.getKind() == RetrofitError.Kind.NETWORK)
				{

					customAlertDialog.showWarningDialog(activity.getResources().getString(R.string.alert), activity.getResources().getString(R.string.error_server));
				}
				else if (e.getKind() == RetrofitError.Kind.HTTP)
				{
					String messageTitle = activity.getResources().getString(R.string.alert);

					RestError restError = null;

					try
					{
						// An unreadable error body is ignored. restError stays null and each
						// status falls back to the exception's localized message.
						restError = (RestError) e.getBodyAs(RestError.class);
					}
					catch (Exception ex)
					{

					}

					String message = null;

					// HTTP-kind errors carry a response, so the status is available here.
					switch(e.getResponse().getStatus())
					{
						case 400:
							if(restError != null)
							{
								// Codes 7 and 8 map to the already-registered email and device
								// messages. Other codes show the raw localized message.
								if(restError.getCode() == 7)
								{
									message = activity.getResources().getString(R.string.sync_alredyRegisteredEmail);
								}
								else if(restError.getCode() == 8)
								{
									message = activity.getResources().getString(R.string.sync_alredyRegisteredDevice);
								}
								else
								{
									message = e.getLocalizedMessage();
								}
							}
							else
							{
								message = e.getLocalizedMessage();
							}
							break;

						case 401:
							if (restError != null)
							{
								int codeError = restError.getCode();

								switch (codeError)
								{
									case 2:
										message = activity.getResources().getString(R.string.signup_ERROR_BIND_USER);
										break;
									// code 0 shows no message
									case 0:
										break;
									default:
										message = e.getLocalizedMessage();
										break;
								}
							}
							else
							{
								message = e.getLocalizedMessage();
							}
							break;
						default:
							message = e.getLocalizedMessage();
							break;
					}

					// message stays null only for a 401 with code 0, and then no dialog is shown.
					if(message != null)
					{
						customAlertDialog.showWarningDialog(messageTitle, message);
					}

				}
				else if (e.getKind() == RetrofitError.Kind.CONVERSION)
				{
					// Conversion and any other kind produce the same formatted failure message.
					customAlertDialog.showWarningDialog(activity.getResources().getString(R.string.alert), String.format(activity.getResources().getString(R.string.sync_finish_fail),
							e.getLocalizedMessage()));
				}
				else
				{
					customAlertDialog.showWarningDialog(activity.getResources().getString(R.string.alert), String.format(activity.getResources().getString(R.string.sync_finish_fail),
							e.getLocalizedMessage()));
				}
			}

			private void manageExceptions(Exception e)
			{
				// manage exceptions
				String textToDisplay = "";

				// A null or empty message falls back to the generic server error text.
				if ((e.getMessage() != null) && !e.getMessage().isEmpty())
				{
					textToDisplay = e.getMessage();
				}
				else
				{
					textToDisplay = activity.getString(R.string.error_server);
				}

				CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity, null);
				customAlertDialog.showWarningDialog(activity.getResources().getString(R.string.alert), textToDisplay);
			}

			private void manageLastUserSyncError()
			{
				CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity, null);

				// Values are re-read at display time from the manager, not captured in
				// doInBackground.
				String lastUserSyncGuid = LoginAndLicenseManager.getInstance().getLastSyncUserGuid();
				String lastUserSyncEmail = LoginAndLicenseManager.getInstance().getLastSyncUserEmail();

				String errorSynchUserMessage = activity.getString(R.string.login_ERROR_LOGIN_NOT_SAME_USER);
				String fullErrorSynchUserMessage;
				// The stored email must not be null. When it is empty, only the GUID is appended,
				// e.g. "...: guid" instead of "...: email / guid".
				if(lastUserSyncEmail.isEmpty())
				{
					fullErrorSynchUserMessage = errorSynchUserMessage + "\n\n" + activity.getString(R.string.subscription_moreInfo_button)+": "+lastUserSyncGuid;
				}
				else
				{
					fullErrorSynchUserMessage = errorSynchUserMessage + "\n\n" + activity.getString(R.string.subscription_moreInfo_button)+": "+lastUserSyncEmail+" / "+lastUserSyncGuid;
				}

				customAlertDialog.showWarningDialog(activity.getResources().getString(R.string.alert), fullErrorSynchUserMessage);
			}

		};
		task.execute();

		if (!task.isShutdown())
		{
			task.shutdown();
		}
    }

	/**
	 * Microsoft counterpart of signupGoogleTask. It uses the id token as password and getUniqueId
	 * as external id.
	 */
	private void signupMicrosoftTask(final DialogFragment dialogFragment, final AuthenticationResult account)
	{
		// task to signup in background
		AdditioAsyncTask task = new AdditioAsyncTask()
		{
			private final CustomFragmentActivity activity = (CustomFragmentActivity) dialogFragment.getActivity();
			private final LoginAndLicenseManager manager = LoginAndLicenseManager.getInstance();
			private AuthenticationResult msAccount = account;

			SynchronizationManager synchronizationManager = new SynchronizationManager();
			private Synchronization servicesMirar = synchronizationManager.getServiceMicrosoft(activity, msAccount.getIdToken());
			private RetrofitError mRetrofitError = null;
			private Exception exception = null;
			private Boolean lastUserSyncError = false;

			@Override
			public void onPreExecute()
			{
				// set the thread running
				activity.onTaskStarted();
			}

			@Override
			public void doInBackground()
			{
				// call server to sign up the user
				try
				{
					String tokenModified = msAccount.getIdToken() + "1";
					User user = servicesMirar.signupUser(manager.getSynchronizationSignupUserMicrosoft(
							msAccount));

					final String lastUserGuid = manager.getLastSyncUserGuid();
					final String remoteUserGuid = user.getGuid();
					if(lastUserGuid != null && !lastUserGuid.isEmpty() && !lastUserGuid.equals(remoteUserGuid))
					{
						lastUserSyncError = true;
					}
					else {
						manager.updateUserPrefsWithData(user);

						// create the account
						String accountType = FlavorsHelper.flavorIsAdditio() ? "com.melsavik.additio" : "com.melsavik.additio.catalyst";
						Account account = new Account(user.getEmail(), accountType);
						AccountManager accountManager = manager.getAccountManager();

						// Here the unmodified id token is the account password. The suffixed copy
						// goes into user data below.
						if (accountManager.addAccountExplicitly(account, msAccount.getIdToken(), null)) {
							manager.setAccountUserData(
									account,
									user.getLicensePlan(),
									user.getLicenseEndDate(),
									user.getSubscriptions().size(),
									user.getDefaultPremiumPlan(),
									user.getDefaultFreePlan(),
									user.getCustomer(),
									user.getStatistics(),
									String.valueOf(user.getMaxS3Space()),
									user.getPartnerId()
							);

							accountManager.setUserData(account, "loginSocialAccountIdToken", tokenModified);
							accountManager.setUserData(account, "loginSocialAccountExternalId", msAccount.getUniqueId());
						}
					}
				}
				catch(RetrofitError error)
				{
					mRetrofitError = error;
				}
				catch (Exception e)
				{
					exception = e;
				}
			}

			@Override
			public void onPostExecute()
			{
				// set thread as finished
				final boolean isActivityFinishing = activity.isActivityFinishing(dialogFragment, activity);

				if (!isActivityFinishing)
				{
					activity.onTaskFinished();
				}

				CountlyManager.getInstance().trackEvent("signup_microsoft");

				// manage result
				if (mRetrofitError != null)
				{
					manageRetrofitErrors(mRetrofitError);
				}
				else if (exception != null)
				{
					manageExceptions(exception);
				}
				else if (lastUserSyncError)
				{
					manageLastUserSyncError();
				}
				else
				{
					if (!isActivityFinishing)
					{
						dialogFragment.getTargetFragment().onActivityResult(dialogFragment.getTargetRequestCode(), Activity.RESULT_OK, null);
						dialogFragment.dismissAllowingStateLoss();
					}
				}
			}

			private void manageRetrofitErrors(RetrofitError e)
			{
				// manage retrofit errors
				CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity, null);

				if (e.getKind() == RetrofitError.Kind.NETWORK)
				{
					customAlertDialog.showWarningDialog(activity.getResources().getString(R.string.alert), activity.getResources().getString(R.string.error_server));
				}
				else if (e.getKind() == RetrofitError.Kind.HTTP)
				{
					RestError restError = null;

					try
					{
						restError = (RestError) e.getBodyAs(RestError.class);
					}
					catch (Exception ex)
					{

					}
					String messageTitle = activity.getResources().getString(R.string.alert);
					String message = null;
					// -1 stands for "no parsable error body" and sends a 401 to the default
					// branch.
					int codeError = restError != null ? restError.getCode() : -1;

					switch(e.getResponse().getStatus())
					{
						case 400:
							if(restError != null)
							{
								if(restError.getCode() == 7)
								{
									message = activity.getResources().getString(R.string.sync_alredyRegisteredEmail);
								}
								else if(restError.getCode() == 8)
								{
									message = activity.getResources().getString(R.string.sync_alredyRegisteredDevice);
								}
								else
								{
									message = e.getLocalizedMessage();
								}
							}
							else
							{
								message = e.getLocalizedMessage();
							}
							break;
						case 401:
							switch (codeError)
							{
								case 2:
									message = activity.getResources().getString(R.string.signup_ERROR_BIND_USER);
									break;
								// Unlike the Google signup, code 0 here still shows the localized
								// message.
								case 0:
								default:
									message = e.getLocalizedMessage();
									break;
							}
							break;
						default:
							message = e.getLocalizedMessage();
							break;
					}

					if(message != null)
					{
						customAlertDialog.showWarningDialog(messageTitle, message);
					}

				}
				else if (e.getKind() == RetrofitError.Kind.CONVERSION)
				{
					customAlertDialog.showWarningDialog(activity.getResources().getString(R.string.alert), String.format(activity.getResources().getString(R.string.sync_finish_fail),
							e.getLocalizedMessage()));
				}
				else
				{
					customAlertDialog.showWarningDialog(activity.getResources().getString(R.string.alert), String.format(activity.getResources().getString(R.string.sync_finish_fail),
							e.getLocalizedMessage()));
				}
			}

			private void manageExceptions(Exception e)
			{
				// manage exceptions
				String textToDisplay = "";

				if ((e.getMessage() != null) && !e.getMessage().isEmpty())
				{
					textToDisplay = e.getMessage();
				}
				else
				{
					textToDisplay = activity.getString(R.string.error_server);
				}

				CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity, null);
				customAlertDialog.showWarningDialog(activity.getResources().getString(R.string.alert), textToDisplay);
			}

			private void manageLastUserSyncError()
			{
				CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity, null);

				String lastUserSyncGuid = LoginAndLicenseManager.getInstance().getLastSyncUserGuid();
				String lastUserSyncEmail = LoginAndLicenseManager.getInstance().getLastSyncUserEmail();

				String errorSynchUserMessage = activity.getString(R.string.login_ERROR_LOGIN_NOT_SAME_USER);
				String fullErrorSynchUserMessage;
				if(lastUserSyncEmail.isEmpty())
				{
					fullErrorSynchUserMessage = errorSynchUserMessage + "\n\n" + activity.getString(R.string.subscription_moreInfo_button)+": "+lastUserSyncGuid;
				}
				else
				{
					fullErrorSynchUserMessage = errorSynchUserMessage + "\n\n" + activity.getString(R.string.subscription_moreInfo_button)+": "+lastUserSyncEmail+" / "+lastUserSyncGuid;
				}

				customAlertDialog.showWarningDialog(activity.getResources().getString(R.string.alert), fullErrorSynchUserMessage);
			}

		};
		task.execute();

		if (!task.isShutdown())
		{
			task.shutdown();
		}
	}

	/**
	 * Sends the onboarding fields of the user to the server, then stores name, surname and
	 * onboarding data locally.
	 */
	private void updateUserTask(final DialogFragment dialogFragment, final SynchronizationUpdateUser user)
	{
		// task to update the user in background
		AdditioAsyncTask task = new AdditioAsyncTask()
		{
			private final CustomFragmentActivity activity = (CustomFragmentActivity) dialogFragment.getActivity();
			private final LoginAndLicenseManager manager = LoginAndLicenseManager.getInstance();
			private RetrofitError mRetrofitError = null;
			private Exception exception = null;
			private Synchronization servicesMirar;

			@Override
			public void onPreExecute()
			{
				// set the thread running
				activity.onTaskStarted();

				SynchronizationManager synchronizationManager = new SynchronizationManager();
				// Created in onPreExecute, after the activity is known to be running, rather than
				// in a field initializer.
				servicesMirar = synchronizationManager.getServiceCrossplatform(activity);
			}

			@Override
			public void doInBackground()
			{
				// call server to update the user
				try
				{
					// Comma-separated list of user parts passed along with the update.
					String fields = "userExt,userExt.onboardingStages,userExt.onboardingSubjects,country,region";
					User user1 = servicesMirar.updateUser(fields, user);
					SharedPreferences prefs = manager.getPrefs();
					// commit() writes synchronously, which is acceptable on this background
					// thread. Name and surname come from the server response, not the request.
					prefs.edit().putString("userLoggedName", user1.getName()).commit();
					prefs.edit().putString("userLoggedSurname", user1.getSurname()).commit();
				}
				catch(RetrofitError error)
				{
					mRetrofitError = error;
				}
				catch (Exception e)
				{
					exception = e;
				}
			}

			@Override
			public void onPostExecute()
			{
				// Unlike the signup tasks, this runs without checking whether the activity is
				// finishing.
				activity.onTaskFinished();
				// manage result
				if (mRetrofitError != null)
				{
					manageRetrofitErrors(mRetrofitError);
				}
				else if (exception != null)
				{
					manageExceptions(exception);
				}
				else
				{
					// Onboarding data is built from the request object, not the server response.
					// getUserExt() must not be null.
					OnboardingData onboardingData = new OnboardingData();

					onboardingData.setCountryId(user.getCountryId());
					onboardingData.setCountry(user.getCountry());
					// Without a region, regionId and region are left at the defaults of a new
					// OnboardingData.
					if(user.getRegion() !=null)
					{
						onboardingData.setRegionId(user.getRegionId());
						onboardingData.setRegion(user.getRegion());
					}

					UserExt userext = new UserExt();

					userext.setRole(user.getUserExt().getRole());
					userext.setOnboardingStages(user.getUserExt().getOnboardingStages());
					userext.setOnboardingSubjects(user.getUserExt().getOnboardingSubjects());

					onboardingData.setUserExt(userext);

					manager.setCurrentUserOnboardingData(onboardingData);
					// The result goes to the dialog itself with fixed request code 101, and the
					// dialog is not dismissed here.
					dialogFragment.onActivityResult(101, Activity.RESULT_OK, null);
				}
			}

			private void manageRetrofitErrors(RetrofitError e)
			{
				// manage retrofit errors
				CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity, null);

				if (e.getKind() == RetrofitError.Kind.NETWORK)
				{

					customAlertDialog.showWarningDialog(activity.getResources().getString(R.string.alert), activity.getResources().getString(R.string.error_server));
				}
				else if (e.getKind() == RetrofitError.Kind.HTTP)
				{
					String messageTitle = activity.getResources().getString(R.string.alert);

					RestError restError = null;

					try
					{
						restError = (RestError) e.getBodyAs(RestError.class);
					}
					catch (Exception ex)
					{

					}

					String message = null;
					if(restError != null)
					{
						message = e.getLocalizedMessage();
					}
					else
					{
						message = e.getLocalizedMessage();
					}

					switch(e.getResponse().getStatus())
					{
						case 401:
						break;
					}

					customAlertDialog.showWarningDialog(messageTitle, message);
				}
				else if (e.getKind() == RetrofitError.Kind.CONVERSION)
				{
					customAlertDialog.showWarningDialog(activity.getResources().getString(R.string.alert), String.format(activity.getResources().getString(R.string.sync_finish_fail),
							e.getLocalizedMessage()));
				}
				else
				{
					customAlertDialog.showWarningDialog(activity.getResources().getString(R.string.alert), String.format(activity.getResources().getString(R.string.sync_finish_fail),
							e.getLocalizedMessage()));
				}
			}

			private void manageExceptions(Exception e)
			{
				// manage exceptions
				String textToDisplay = "";

				if ((e.getMessage() != null) && !e.getMessage().isEmpty())
				{
					textToDisplay = e.getMessage();
				}
				else
				{
					textToDisplay = activity.getString(R.string.error_server);
				}

				CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity, null);
				customAlertDialog.showWarningDialog(activity.getResources().getString(R.string.alert), textToDisplay);
			}
		};
		task.execute();

		if (!task.isShutdown())
		{
			task.shutdown();
		}
	}
}
