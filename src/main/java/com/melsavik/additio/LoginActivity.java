/*
 * Decides at startup whether the user sees the login screen or goes straight to MainActivity. On
 * the first load it clears the first-load flag and starts the license check through the
 * application object. With no premium purchase and no logged-in user, or with a logged-in user
 * whose license is not valid, it hosts a LoginFragment. Otherwise it copies a fixed set of extras
 * (an Event and push parameters) into MainActivity's intent and finishes itself. Request code 1001
 * results are forwarded to the social account manager's client application.
 */
package com.melsavik.additio;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melsavik.domain.AppCommons;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.domain.SocialAccountManager;
import com.melsavik.model.Event;

public class LoginActivity extends CustomFragmentActivity {

    protected FragmentManager fragmentManager;

    protected FragmentTransaction transaction;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call stays ahead of the
        // layout being set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login);
        ((AppCommons) getApplicationContext()).onAttach(this);

        LoginAndLicenseManager loginManager = LoginAndLicenseManager.getInstance();

        // The flag is cleared before the check starts, so a later recreation of this activity
        // skips the check.
        if (LoginAndLicenseManager.getInstance().isFirstLoad()) {
            LoginAndLicenseManager.getInstance().setFirstLoad(false);
            ((AppCommons) getApplicationContext()).startLoginManagerCheckLicense();
        }

        // Show the login screen when there is neither a purchase nor a session, or the session's license is invalid
        if ((!((AppCommons) getApplicationContext()).getIsPremiumPurchased() && !loginManager.userIsLogged())
                || (loginManager.userIsLogged() && !loginManager.checkIfCurrentLicenseIsValid())) {
            fragmentManager = getSupportFragmentManager();

            final LoginFragment fragment = LoginFragment.newInstance();

            // When the activity is recreated, the fragment manager may already hold a restored
            // LoginFragment; adding only to an empty container avoids stacking a second one.
            if (fragmentManager.findFragmentById(R.id.fragment_container) == null) {
                transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.fragment_container, fragment).commit();
            }
        } else {
            Intent intent = new Intent(this, MainActivity.class);

            // Only known keys are copied into a fresh bundle, so other extras of the launching
            // intent do not reach MainActivity.
            if (getIntent().getExtras() != null) {
                Bundle bundle = new Bundle();

                if(getIntent().getExtras().containsKey("Event")){
                    Event objectEvent = (Event) getIntent().getExtras().getSerializable("Event");
                    bundle.putSerializable("Event", objectEvent);
                }

                // The two optional push keys, PUSH_PARAM_ID and PUSH_PARAM_1, are forwarded only
                // when PUSH_PARAM_CODE is present.
                if(getIntent() != null && getIntent().getExtras()!=null && getIntent().getExtras().containsKey("PUSH_PARAM_CODE")) {
                    if(getIntent().getExtras().containsKey("PUSH_PARAM_ID")){
                        String param_id = getIntent().getExtras().getString("PUSH_PARAM_ID");
                        bundle.putString("PUSH_PARAM_ID", param_id);
                    }

                    String param_code = getIntent().getExtras().getString("PUSH_PARAM_CODE");
                    bundle.putString("PUSH_PARAM_CODE", param_code);

                    if(getIntent().getExtras().containsKey("PUSH_PARAM_1")){
                        String param_1 = getIntent().getExtras().getString("PUSH_PARAM_1");
                        bundle.putString("PUSH_PARAM_1", param_1);
                    }
                }

                // This bundle is attached whenever the incoming extras exist, even if none of the
                // known keys matched.
                intent.putExtras(bundle);
            }

            startActivity(intent);
            // Finishing removes this screen from the back stack, so Back from MainActivity does
            // not return here.
            finish();
        }
    }

    /**
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only code 1001 goes to the interactive redirect handler; every other result is passed
        // only to super.
        if (requestCode == 1001) {
            SocialAccountManager.getInstance().getPublicClientApplication().handleInteractiveRequestRedirect(requestCode, resultCode, data);
        }
    }
}
