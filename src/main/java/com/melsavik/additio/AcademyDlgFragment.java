/*
 * A dialog that promotes the academy with two screenshots and a button that opens its web page
 * inside a help dialog when the device is online. onCreate sets the style. onCreateDialog makes
 * the window transparent and not closable by outside taps. onCreateView inflates the layout,
 * stores the activity as context, binds the views, reads the language and then calls
 * initializeViews, which needs both the bound fields and language. On tablets the two images sit
 * side by side and the window is resized by orientation in onResume and onConfigurationChanged. On
 * phones one image shows at a time in an ImageSwitcher that the arrows toggle, and the screen is
 * locked to portrait.
 */
package com.melsavik.additio;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.dialog.HelpDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.Helper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class AcademyDlgFragment extends CustomDialogFragment {

    /**
     * Set in onCreateView from getActivity(); onResume, onConfigurationChanged and the switcher
     * factory all read it, so they rely on the view having been created first.
     */
    private Context context;

    /**
     * Lets the anonymous click listeners reach the fragment, since inside them this refers to the
     * listener.
     */
    private final AcademyDlgFragment self = this;

    /**
     * Language code from Helper.getCurrentLanguage. The value "ca" picks the *_cat_* images; on
     * phones any other value picks the *_es_* images.
     */
    private String language;

    @BindView(R.id.tv_academy_close)
    TypefaceTextView tvClose;

    @BindView(R.id.btn_see_academy)
    Button btnSeeAcademy;

    @BindView(R.id.ll_additio_academy_media_smartphone)
    RelativeLayout rlSmartphoneLayout;

    @BindView(R.id.ll_additio_academy_arrow_left)
    ImageView ivArrowLeft;

    @BindView(R.id.ll_additio_academy_arrow_right)
    ImageView ivArrowRight;

    @BindView(R.id.is_additio_academy_switcher)
    ImageSwitcher imageSwitcher;

    @BindView(R.id.ll_additio_academy_media_tablet)
    LinearLayout llTabletLayout;

    @BindView(R.id.additio_academy_tablet_left_img)
    ImageView ivLeftImg;

    @BindView(R.id.additio_academy_tablet_right_img)
    ImageView ivRightImg;

    /**
     * Which phone screenshot is visible, 1 or 2. It is set to 1 when the switcher gets its first
     * image and flipped by the arrow listener.
     */
    private int imgShowing;

    public static AcademyDlgFragment newInstance() {
        return new AcademyDlgFragment();


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.LoginDefaultDialog);

        // Leaves a Crashlytics breadcrumb naming this dialog, but only outside development mode.
        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("AcademyDlgFragment");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        Window window = dialog.getWindow();

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The transparent window background leaves only the inflated layout visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        window.requestFeature(Window.FEATURE_NO_TITLE);

        // Let the dialog take focus and show the soft keyboard
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        // Taps outside the dialog do not dismiss it; the close text calls dismiss() instead.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();


        // Phones are forced to portrait each time the dialog resumes, based on the isTablet
        // resource flag rather than the AppCommons flag used below.
        if ((getActivity() != null) && (!getResources().getBoolean(R.bool.isTablet))) {
            this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        }

        // Only tablets resize the window: landscape passes (0.6, 0.9) to setPlanDialogDimensions,
        // and any other orientation passes (0.8, 0.55).
        if (((AppCommons) this.context.getApplicationContext()).getIsTablet()) {
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                setPlanDialogDimensions(0.6, 0.9);

            } else {
                setPlanDialogDimensions(0.8, 0.55);
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Repeats the onResume sizing so that rotating a tablet while the dialog is open applies
        // the pair for the new orientation.
        if (((AppCommons) this.context.getApplicationContext()).getIsTablet()) {
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                setPlanDialogDimensions(0.6, 0.9);

            } else {
                setPlanDialogDimensions(0.8, 0.55);
            }
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dlgfragment_additio_academy, container, false);
        // context has to be assigned before initializeViews and before the language lookup, both
        // of which use it.
        context = getActivity();
        // Bindings
        ButterKnife.bind(this, view);

        language = Helper.getCurrentLanguage(context.getResources());

        initializeViews();

        return view;
    }


    /**
     * Wires the close and academy buttons, then builds either the tablet layout or the phone
     * switcher. It runs once per view creation, after ButterKnife.bind.
     */
    private void initializeViews() {

        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });


        // Open the academy webpage
        btnSeeAcademy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Verify that internet connection is available
                ConnectivityManager conMgr = (ConnectivityManager) self.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

                // The connection is checked on each tap, so the result reflects the state at that
                // moment rather than when the dialog opened.
                if (Helper.verifyInternetConnection(conMgr)) {

                    // The help dialog is shown in the activity's fragment manager under the tag
                    // "helpDlgFragment", on top of this dialog.
                    DialogFragment helpDFragment = HelpDlgFragment.newInstance("https://academy.example/", false, false, false);
                    helpDFragment.setShowsDialog(true);
                    helpDFragment.show(getActivity().getSupportFragmentManager(), "helpDlgFragment");
                } else {
                    // When offline, the no-connection message is shown through CustomAlertDialog
                    // instead of opening the page.
                    new CustomAlertDialog(self, null).showMessageDialog(getString(R.string.noInternetConnection));
                }
            }
        });


        // On tablets, show both pictures side by side
        if (((AppCommons) context.getApplicationContext()).getIsTablet()) {

            // Hide the smartphone layout and show the tablet one
            rlSmartphoneLayout.setVisibility(View.GONE);
            llTabletLayout.setVisibility(View.VISIBLE);

            // Set specific images for translation
            if(language.equals("ca")) {
                ivLeftImg.setImageResource(R.drawable.img_academy_cat_1);
                ivRightImg.setImageResource(R.drawable.img_academy_cat_2);
            }

        } else {

            // Show one screenshot at a time, switched with the arrows
            imageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
                // ViewSwitcher calls this factory to build its two child views, and both get the
                // same bounds-adjusting, centred ImageView setup.
                public View makeView() {
                    ImageView myView = new ImageView(context);
                    myView.setAdjustViewBounds(true);
                    myView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    myView.setLayoutParams(new
                            FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT));
                    return myView;
                }
            });

            // Depending on the language, set the first image to be shown
            if (language.equals("ca")) {
                imageSwitcher.setImageResource(R.drawable.img_academy_cat_1);
            } else {
                imageSwitcher.setImageResource(R.drawable.img_academy_es_1);
            }

            // Marks image 1 as showing, matching the resource set just above, so the first arrow
            // tap moves to image 2.
            imgShowing = 1;

            Animation in = AnimationUtils.loadAnimation(this.context, android.R.anim.fade_in);
            Animation out = AnimationUtils.loadAnimation(this.context, android.R.anim.fade_out);
            // Every setImageResource call then fades the old image out and the new one in.
            imageSwitcher.setOutAnimation(out);
            imageSwitcher.setInAnimation(in);

            // Arrows click listener
            View.OnClickListener arrowOnClickListener = new View.OnClickListener() {
                // With only two images the direction does not matter. For example, when imgShowing
                // is 1 in Spanish, a tap shows img_academy_es_2 and sets imgShowing to 2; the next
                // tap shows img_academy_es_1 and sets it back to 1.
                @Override
                public void onClick(View view) {
                    // Set the other image
                    if (imgShowing == 1) {
                        if (language.equals("ca")) {
                            imageSwitcher.setImageResource(R.drawable.img_academy_cat_2);
                        } else {
                            imageSwitcher.setImageResource(R.drawable.img_academy_es_2);
                        }

                        imgShowing = 2;
                    } else {
                        if (language.equals("ca")) {
                            imageSwitcher.setImageResource(R.drawable.img_academy_cat_1);
                        } else {
                            imageSwitcher.setImageResource(R.drawable.img_academy_es_1);
                        }
                        imgShowing = 1;
                    }
                }
            };

            // Set click listener to the arrows
            ivArrowLeft.setOnClickListener(arrowOnClickListener);
            // Both arrows share the same toggle listener, so left and right behave identically.
            ivArrowRight.setOnClickListener(arrowOnClickListener);
        }
    }


}
