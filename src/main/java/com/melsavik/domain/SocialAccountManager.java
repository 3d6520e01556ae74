/*
 * Holds one shared, lazily created instance that keeps the Google and Microsoft sign-in clients
 * and silently refreshes the ID token of a user already logged in with one of them.
 * initializeWithDefaults must run first: it builds the Microsoft PublicClientApplication, the
 * Google sign-in client and a connecting GoogleApiClient, and stores the LoginAndLicenseManager
 * that doSilentLogin reads. doSilentLogin picks the provider from the logged account type. On
 * success, the update helpers store the new ID token with the type digit appended. finishBlock and
 * errorBlock report completion and failures, whether the result arrives at once or later through a
 * callback.
 */
package com.melsavik.domain;

import android.content.Context;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.AuthenticationResult;
import com.microsoft.identity.client.MsalClientException;
import com.microsoft.identity.client.MsalException;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.User;

import java.io.Serializable;
import java.util.concurrent.Callable;

import retrofit.RetrofitError;

public class SocialAccountManager implements Serializable{
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile SocialAccountManager sSoleInstance;

    private GoogleApiClient mGoogleApiClient;
    private GoogleSignInClient mGoogleSignInClient;

    // This is your client application's ID from the Azure portal.
    private static final String CLIENT_ID = "YOUR_MSAL_CLIENT_ID";
    // With scopes you indicate what permissions are requested by the client.
    // In this case we want to get the basic data with the "User.Read" scope.
    private static final String[] SCOPES = {"User.Read"};

    /**
     * Null until initializeWithDefaults runs, like every client field and loginAndLicenseManager.
     */
    private PublicClientApplication msApplication = null;

    private LoginAndLicenseManager loginAndLicenseManager;

    public PublicClientApplication getPublicClientApplication() {
        return msApplication;
    }

    public GoogleSignInClient getGoogleSignInClient() {
        return mGoogleSignInClient;
    }


    /**
     * One options object, shared by the sign-in client and the GoogleApiClient. It asks for the
     * email, one extra profile scope and an ID token for the configured web client.
     */
    private static final GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestScopes(new Scope("https://www.googleapis.com/auth/profile.language.read"))
            .requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
            .build();

    /**
     * Throws if an instance already exists, so reflection cannot make a second one once
     * getInstance has run.
     */
    private SocialAccountManager(){
        if (sSoleInstance != null){
            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    /**
     * Calling this again replaces all clients and the stored LoginAndLicenseManager on the same
     * instance. connect starts the GoogleApiClient connection that silentSignIn later uses.
     */
    public static void initializeWithDefaults(android.content.Context context, LoginAndLicenseManager loginAndLicenseManager) {
        SocialAccountManager mySocialAccountManager = getInstance();
        mySocialAccountManager.msApplication = new PublicClientApplication(context, CLIENT_ID);

        // Google Sign-In
        SocialAccountManager.getInstance().mGoogleSignInClient = GoogleSignIn.getClient(context, gso);
        SocialAccountManager.getInstance().mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        SocialAccountManager.getInstance().mGoogleApiClient.connect();

        SocialAccountManager.getInstance().loginAndLicenseManager = loginAndLicenseManager;
    }

    public static SocialAccountManager getInstance() {
        if (sSoleInstance == null){
            synchronized (SocialAccountManager.class){
                if (sSoleInstance == null){
                    sSoleInstance = new SocialAccountManager();
                }
            }
        }
        return sSoleInstance;
    }

    /**
     * Deserialization returns the shared instance instead of the new copy, which keeps a single
     * instance.
     */
    protected SocialAccountManager readResolve() {
        return getInstance();
    }

    /**
     * Returns whether completion was handed to a provider branch or callback; when it returns
     * false, finishBlock has already run in finally. For example, a user not logged in with a
     * social account gets false after one finishBlock call. A call before initializeWithDefaults
     * throws NullPointerException, which goes to errorBlock.manageException and then to
     * finishBlock.
     */
    public boolean doSilentLogin(final Callable<Void> finishBlock, final LoginAndLicenseManager.LoginSocialAccountExceptionCallback errorBlock) {
        boolean isSuccess = false;

        try {
            if (loginAndLicenseManager.isLoggedWithSocialAccount()){
               // true means finally must not call finishBlock, because the provider branch or its
               // callback does that. For an account type other than 0 or 1, no case matches, so
               // this stays true and finishBlock is not called.
               isSuccess = true;
               int socialAccountType = loginAndLicenseManager.getLoggedSocialAccountType();
               switch (socialAccountType){
                   case 0: // Google
                       // Kept false while silentSignIn is called, so if that call throws, finally
                       // still runs finishBlock.
                       isSuccess = false;
                       OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
                       isSuccess = true;
                       if (opr.isDone()) {
                           // If the user's cached credentials are valid, the OptionalPendingResult will be "done"
                           // and the GoogleSignInResult will be available instantly.
                           GoogleSignInResult result = opr.get();
                           updateSocialAccountWithGoogle(result);
                           // If finishBlock throws here, the outer catch passes the error to
                           // errorBlock. isSuccess stays true, so finally does not call
                           // finishBlock again.
                           if (finishBlock != null){finishBlock.call();}

                       } else {
                           // Otherwise wait for the asynchronous silent sign-in to complete.
                           opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                               @Override
                               public void onResult(GoogleSignInResult result) {
                                   updateSocialAccountWithGoogle(result);
                                   try {
                                       if (finishBlock != null){finishBlock.call();}
                                   }catch (RetrofitError retrofitError){
                                       retrofitError.printStackTrace();
                                       if (errorBlock != null) {errorBlock.manageRetrofitException(retrofitError);}
                                   }catch (Exception e){
                                       e.printStackTrace();
                                       if (errorBlock != null) {errorBlock.manageException(e);}
                                   }
                               }

                           });
                       }
                       break;
                   case 1: // Microsoft
                       isSuccess = false;
                       try {
                           // Assuming you have at least one account in the cache
                           User user = msApplication.getUsers().get(0);
                           msApplication.acquireTokenSilentAsync(SCOPES, user, new AuthenticationCallback() {
                               @Override
                               public void onSuccess(AuthenticationResult authenticationResult) {
                                   updateSocialAccountWithMicrosoft(authenticationResult);
                                   try {if (finishBlock != null){finishBlock.call();}}
                                   catch (RetrofitError retrofitError){
                                       retrofitError.printStackTrace();
                                       if (errorBlock != null) {errorBlock.manageRetrofitException(retrofitError);}
                                   }catch (Exception e){
                                       e.printStackTrace();
                                       if (errorBlock != null) {errorBlock.manageException(e);}
                                   }
                               }

                               @Override
                               public void onError(MsalException exception) {
                                   // Errors and cancellation leave the stored token unchanged but
                                   // still run finishBlock, so the caller still gets its
                                   // completion.
                                   try {if (finishBlock != null){finishBlock.call();}}
                                   catch (RetrofitError retrofitError){
                                       retrofitError.printStackTrace();
                                       if (errorBlock != null) {errorBlock.manageRetrofitException(retrofitError);}
                                   }catch (Exception e){
                                       e.printStackTrace();
                                       if (errorBlock != null) {errorBlock.manageException(e);}
                                   }
                               }

                               @Override
                               public void onCancel() {
                                   try {if (finishBlock != null){finishBlock.call();}}
                                   catch (RetrofitError retrofitError){
                                       retrofitError.printStackTrace();
                                       if (errorBlock != null) {errorBlock.manageRetrofitException(retrofitError);}
                                   }catch (Exception e){
                                       e.printStackTrace();
                                       if (errorBlock != null) {errorBlock.manageException(e);}
                                   }
                               }

                           });
                           // Set only after the request is queued, so a throw from
                           // acquireTokenSilentAsync leaves it false.
                           isSuccess = true;
                       } catch (MsalClientException e) {
                           // A client error here is reported to errorBlock. The method returns false,
                           // and finishBlock runs in finally.
                           e.printStackTrace();
                           if (errorBlock != null) {errorBlock.manageException(e);}
                       }
                       break;
               }



            }
        } catch (RetrofitError retrofitError){
            retrofitError.printStackTrace();
            if (errorBlock != null) {errorBlock.manageRetrofitException(retrofitError);}
        }catch (Exception e){
            e.printStackTrace();
            if (errorBlock != null) {errorBlock.manageException(e);}
        }finally {
            if (!isSuccess){
                if (finishBlock != null){
                    try {finishBlock.call();}catch (Exception e){e.printStackTrace();}
                }
            }
        }

        return isSuccess;
    }

    private void updateSocialAccountWithGoogle(GoogleSignInResult result) {
        // A result without a sign-in account leaves the stored token unchanged.
        if (result.getSignInAccount() != null) {
            // The appended digit matches the account type read in doSilentLogin; for example, a
            // Google token abc is stored as abc0.
            loginAndLicenseManager.setCurrentUserIdToken(result.getSignInAccount().getIdToken() + "0");
        }
    }

    private void updateSocialAccountWithMicrosoft(AuthenticationResult result) {
        if (result != null) {
            // Microsoft tokens get the suffix 1, so xyz becomes xyz1. A null result leaves the
            // stored token as it was.
            loginAndLicenseManager.setCurrentUserIdToken(result.getIdToken() + "1");
        }
    }
}
