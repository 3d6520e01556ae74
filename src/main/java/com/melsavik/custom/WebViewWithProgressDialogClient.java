/*
 * Holds at most one dialog at a time across a load: onPageStarted creates and shows it only when
 * none is held and the activity and fragment can host it, and onPageFinished or onReceivedError
 * dismisses it and drops it through dismissProgressDialog, so the next page start can show a new
 * one. The buttons are updated from the WebView given to the constructor, not from the view passed
 * to each callback.
 */
package com.melsavik.custom;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melsavik.additio.R;

/**
 * A WebViewClient that shows a "Loading" progress dialog while a page loads and, once it has
 * loaded, enables the back and forward buttons only when the WebView can go that way (a disabled
 * button is drawn half transparent). Nothing is shown once the fragment has left its activity.
 */
public class WebViewWithProgressDialogClient extends WebViewClient {

    private final WebView mWebView;
    private final Context mContext;
    private final ImageView mBackButton;
    private final ImageView mForwardButton;
    private final FragmentActivity mActivity;
    private final Fragment mFragment;
    private ProgressDialog mProgressDialog;

    public WebViewWithProgressDialogClient(WebView webView, Context context, ImageView backButton,
                                           ImageView forwardButton, FragmentActivity activity, Fragment fragment) {
        mWebView = webView;
        mContext = context;
        mBackButton = backButton;
        mForwardButton = forwardButton;
        mActivity = activity;
        mFragment = fragment;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // While a dialog is still held, for example when another load starts before the previous
        // one finished, no second dialog is created.
        if (mProgressDialog == null && mActivity != null && !mActivity.isFinishing() && mFragment.isAdded()) {
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setMessage(mContext.getString(R.string.loading));
            // The user can cancel the dialog; it then stops showing, but the field keeps it until
            // the page finishes or fails.
            mProgressDialog.setCancelable(true);
            mProgressDialog.show();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        dismissProgressDialog();
        updateButton(mBackButton, mWebView.canGoBack());
        updateButton(mForwardButton, mWebView.canGoForward());
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        dismissProgressDialog();
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            // A dialog that is no longer showing, or whose activity is destroyed, is not
            // dismissed, but the field is cleared either way so the next page start can create a
            // dialog.
            if (mProgressDialog.isShowing() && mActivity != null && !mActivity.isDestroyed()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;
        }
    }

    private static void updateButton(ImageView button, boolean enabled) {
        if (button != null) {
            button.setEnabled(enabled);
            // Half alpha is the only visual sign of a disabled button; a null button is skipped.
            button.setAlpha(enabled ? 1f : 0.5f);
        }
    }
}
