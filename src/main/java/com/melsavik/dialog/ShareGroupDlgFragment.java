/*
 * Shows a dialog whose body is a WebView aimed at the web app's sharing route for one group, and
 * reports back to the caller when it closes. onCreate restores the Group from the arguments, and
 * onCreateView builds the header, the close button and the WebView settings. onResume starts the
 * single page load once the group has a cloud guid and a connection is available. close runs an
 * AdditioAsyncTask that asks the synchronization service for the group's users and passes the
 * outcome to the target fragment through onActivityResult. The loaded and closing flags gate these
 * two steps so that each runs at most once per instance.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.custom.WebViewWithProgressDialogClient;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.Helper;
import com.melsavik.model.Group;
import com.melsavik.synchronization.Synchronization;
import com.melsavik.synchronization.SynchronizationManager;
import com.melsavik.synchronization.UserBasic;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.UnsupportedEncodingException;
import java.util.List;

import retrofit.RetrofitError;

/**
 * Shares a group with other teachers in the web app's sharing page for that group, opened with the
 * user's access. A group must have been synchronized (it needs its cloud id) before it can be
 * shared. On closing, the group's users are read again from the server: when the current user is
 * no longer among them, the target fragment gets "ShareNotPermission" true and leaves the group.
 */
public class ShareGroupDlgFragment extends CustomDialogFragment {

    /**
     * Application context, captured in onCreateView and used for the connectivity checks and the
     * synchronization service, so it is null until the view has been created.
     */
    private Context context;
    private Group group;
    private WebView webView;
    /**
     * Set on the first onResume whichever branch it takes, so the checks and the page load run
     * once per instance; close skips the server round trip while it is still false.
     */
    private boolean loaded = false;
    /**
     * Stops a second close from starting another task; it is only ever set to true, so the first
     * close attempt, even one that just dismisses, ends all later ones.
     */
    private boolean closing = false;

    /**
     * The group travels in the arguments Bundle as a Serializable, so it survives the fragment
     * being recreated; a null group is stored as is, and onResume then shows the sync-first
     * message.
     */
    public static ShareGroupDlgFragment newInstance(Group group) {
        ShareGroupDlgFragment fragment = new ShareGroupDlgFragment();
        Bundle args = new Bundle();
        args.putSerializable("Group", group);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default dialog theme for STYLE_NORMAL.
        setStyle(STYLE_NORMAL, 0);

        if (getArguments() != null && getArguments().containsKey("Group")) {
            group = (Group) getArguments().getSerializable("Group");
        }

        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("ShareGroupDlgFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title feature must be requested before the content is attached, which is why it
        // comes first in onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        // A transparent window background leaves the inflated layout to draw everything visible in
        // the dialog.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        context = getActivity().getApplicationContext();

        View rootView = inflater.inflate(R.layout.dlgfragment_share_group, container, false);

        RelativeLayout header = rootView.findViewById(R.id.layout_header);
        TypefaceTextView txtTitle = rootView.findViewById(R.id.txt_title);
        // Without a group, the header keeps the layout's default colour and title text.
        if (group != null) {
            header.setBackgroundColor(group.getRGBColor());
            txtTitle.setText(group.getTitle());
        }

        TypefaceTextView txtClose = rootView.findViewById(R.id.txt_close);
        txtClose.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                close();
            }
        });

        webView = rootView.findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        // The page loads with JavaScript and DOM storage on, and overview mode with a wide
        // viewport scales the page's layout width to fit the dialog.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewWithProgressDialogClient(webView, getContext(), null, null, getActivity(), this));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog is resized on every resume, before the loaded check, so it is sized again
        // when it comes back to the foreground.
        setDialogDimensions();

        if (loaded) {
            return;
        }
        loaded = true;
        CustomAlertDialog alertDialog = new CustomAlertDialog(this, null);
        if (group == null || group.getGuid() == null) {
            // A group the cloud does not know yet cannot be shared.
            alertDialog.showMessageDialog(getString(R.string.share_group_syncFirst));
        } else if (!Helper.verifyInternetConnection((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))) {
            // The connection is checked through the ConnectivityManager before loading, so an
            // offline device gets a message instead of a load attempt.
            alertDialog.showMessageDialog(getString(R.string.noInternetConnection));
        } else {
            // Only this branch loads the page; the URL built by getShareUrl carries the user's
            // access.
            webView.loadUrl(getShareUrl());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change only resizes the dialog; the WebView is not reloaded here.
        setDialogDimensions();
    }

    /**
     * The web app's entry for a device, as for the planner: the user's access (e-mail and password
     * in Base64, or the sign-in token of a social account) and the route to the group's sharing.
     */
    private String getShareUrl() {
        LoginAndLicenseManager loginManager = LoginAndLicenseManager.getInstance();
        // Keeps its initial value when the encoding step throws, and that value is then placed in
        // the URL.
        String appId = "";
        int authType;
        // auth_type is 1 with the sign-in token as appid, or 0 with the Base64 email:password
        // pair.
        if (loginManager.isLoggedWithSocialAccount()) {
            authType = 1;
            appId = loginManager.getCurrentUserIdToken();
        } else {
            authType = 0;
            String credentials = loginManager.getCurrentUserEmail() + ":" + loginManager.getCurrentUserPassword();
            try {
                // Base64.DEFAULT inserts a newline after every 76 output characters and at the
                // end, so a 60-byte email:password pair becomes 80 characters plus two newlines;
                // the next line removes them using the platform line separator.
                appId = Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.DEFAULT);
                appId = appId.replace(System.getProperty("line.separator"), "");
            } catch (UnsupportedEncodingException e) {
                if (!Constants.DEVELOPMENT_MODE) {
                    FirebaseCrashlytics.getInstance().log("SHARE_GROUP_DLG_FRAGMENT");
                }
            }
        }
        // Uri.encode escapes the '+', '/' and '=' that Base64 can produce, so appid stays a single
        // query value; the r route and the group guid are appended as they stand.
        return Helper.getAdditioBaseUrl() + "access/device?appid=" + Uri.encode(appId) + "&auth_type=" + authType
                + "&r=/groups/" + group.getGuid() + "/share";
    }

    /**
     * Reads the group's users and tells the target whether the user kept access, then closes.
     */
    private void close() {
        // A second tap while the first close is running returns here, so only one task runs and
        // only one result reaches the target.
        if (closing) {
            return;
        }
        closing = true;

        // With no cloud guid, no completed first onResume or no connection, the server is not
        // asked; the dialog just dismisses, and the target receives no result at all.
        if (group == null || group.getGuid() == null || !loaded
                || !Helper.verifyInternetConnection((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))) {
            dismiss();
            return;
        }

        // The user guid, the target and the request code are captured into finals before the task
        // starts, so the callbacks use the values read at the time of the close tap.
        final String userGuid = LoginAndLicenseManager.getInstance().getCurrentUserGuid();
        final Fragment target = getTargetFragment();
        final int requestCode = getTargetRequestCode();

        AdditioAsyncTask task = new AdditioAsyncTask() {
            private Synchronization synchronization;
            private boolean lostPermission = false;

            @Override
            public void onPreExecute() {
                // The service is created before the background step, and getGroupUsers reuses it
                // there.
                synchronization = new SynchronizationManager().getServiceCrossplatform(context);
            }

            @Override
            public void doInBackground() {
                try {
                    // The user keeps access when any returned user has the same guid; for example,
                    // users [A, B] with the current guid B give found true, while a null or empty
                    // list leaves found false and reports lost permission.
                    List<UserBasic> users = synchronization.getGroupUsers(group.getGuid());
                    boolean found = false;
                    if (users != null) {
                        for (UserBasic user : users) {
                            if (user.getGuid() != null && user.getGuid().equals(userGuid)) {
                                found = true;
                                break;
                            }
                        }
                    }
                    lostPermission = !found;
                } catch (RetrofitError e) {
                    // 403: the user can no longer see the group's users.
                    lostPermission = e.getResponse() != null && e.getResponse().getStatus() == 403;
                } catch (Exception e) {
                    // Any other exception reports access as kept, as a RetrofitError does when it
                    // has no response or a status other than 403, so the target receives false.
                    lostPermission = false;
                }
            }

            @Override
            public void onPostExecute() {
                // dismiss is called only while the fragment is still added, since it may have left
                // its activity while the request ran.
                if (isAdded()) {
                    dismiss();
                }
                // The result goes to the target even when the dialog is no longer added, by
                // calling its onActivityResult directly, always with RESULT_OK; only the extra's
                // value varies.
                if (target != null) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("ShareNotPermission", lostPermission);
                    intent.putExtras(bundle);
                    target.onActivityResult(requestCode, Activity.RESULT_OK, intent);
                }
            }
        };
        task.execute();
        if (!task.isShutdown()) {
            task.shutdown();
        }
    }
}
