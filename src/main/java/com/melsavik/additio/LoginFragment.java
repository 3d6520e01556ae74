/*
 * Login screen with a three-page swipeable walkthrough, a description line that fades and changes
 * with the page, page indicators, and Register and Login buttons. Each button opens a dialog that
 * targets this fragment with its own request code. A RESULT_OK answer in onActivityResult leads to
 * openMainActivity. openMainActivity depends on mActivity and fragmentInitialized, which onAttach
 * sets and onDetach clears. setViewsDimensions sizes the background, main layout, pager and
 * description once they are about to draw, and runs again on each configuration change.
 */
package com.melsavik.additio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.dialog.LoginDlgFragment;
import com.melsavik.dialog.RegisterCloudDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.DirectExecutor;
import com.melsavik.helper.Helper;
import com.melsavik.helper.SerialExecutor;

public class LoginFragment extends AdditioFragment {

    @BindView(R.id.layout_main)
    RelativeLayout layoutMain;
    @BindView(R.id.txt_description)
    TypefaceTextView txtDescription;
    @BindView(R.id.img_background)
    ImageView ivBackground;


    /**
     * Used as the dialogs' target inside anonymous listeners, where `this` would refer to the
     * listener instead of the fragment.
     */
    private final LoginFragment self = this;

    /**
     * True from onAttach until onDetach; openMainActivity uses it to choose between execute and
     * addTask.
     */
    private boolean fragmentInitialized = false;

    /**
     * Taken from the container in onCreateView; setViewsDimensions and openMainActivity read the
     * application object through it.
     */
    private Context context;

    /**
     * Sets the pager's page count and the number of indicators. loadSlideDescriptionsText fills
     * exactly three entries, so the two must change together.
     */
    private static final int NUM_PAGES = 3;

    /**
     * The pager widget, which handles animation and allows swiping horizontally to access previous
     * and next wizard steps.
     */
    private ViewPager pager = null;

    private LoginAndLicenseManager loginManager;

    /**
     * Set in onAttach and cleared in onDetach; it launches MainActivity and is finished
     * afterwards.
     */
    private Activity mActivity;

    private SerialExecutor executor;

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    public LoginFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before onCreateView or onStart can use it.
        executor = new SerialExecutor(new DirectExecutor());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);

        context = container.getContext();

        ButterKnife.bind(this, rootView);

        loginManager = LoginAndLicenseManager.getInstance();

        TypefaceTextView txtRegister = rootView.findViewById(R.id.txt_register);
        DebouncedOnClickListener listenerRegister = new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                DialogFragment registerDlgFragment = RegisterCloudDlgFragment.newInstance();
                // Request code 99 comes back to onActivityResult, which opens MainActivity on
                // RESULT_OK.
                registerDlgFragment.setTargetFragment(self, 99);
                registerDlgFragment.setShowsDialog(true);
                registerDlgFragment.show(getFragmentManager(), "cloudRegisterDlgFragment");
            }
        };
        txtRegister.setOnClickListener(listenerRegister);

        TypefaceTextView txtLogin = rootView.findViewById(R.id.txt_login);
        DebouncedOnClickListener listenerLogin = new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                DialogFragment loginDlgFragment = LoginDlgFragment.newInstance();
                // Request code 74 comes back to onActivityResult, which shows a password reset or
                // opens MainActivity.
                loginDlgFragment.setTargetFragment(self, 74);
                loginDlgFragment.setShowsDialog(true);
                loginDlgFragment.show(getFragmentManager(), "LoginDlgFragment");
            }
        };
        txtLogin.setOnClickListener(listenerLogin);

        // Look up the walkthrough ViewPager.
        pager = rootView.findViewById(R.id.pager);

        if(!((AppCommons) context.getApplicationContext()).getIsTablet()){
            // Phones are locked to portrait. mActivity is already set here because onAttach runs
            // before onCreateView.
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Only registers a pre-draw listener; the sizes are applied later, just before the first
        // draw.
        setViewsDimensions();

        ImageView[] imgIndicators = new ImageView[NUM_PAGES];
        for(int i = 0; i < NUM_PAGES; i++){
            // Indicators are found by the tags "1", "2" and "3" for pages 0 to 2. A missing tag
            // leaves null, which is why every later use checks for null.
            imgIndicators[i] = rootView.findViewWithTag((new Integer(i+1)).toString());
        }

        if(imgIndicators[0]!= null){
            imgIndicators[0].setSelected(true);
        }

        String[] slideDescriptions = loadSlideDescriptionsText();

        txtDescription.setText(slideDescriptions[0]);

        pager.setCurrentItem(0);

        SlidePagerAdapter pagerAdapter = new SlidePagerAdapter(getChildFragmentManager());

        // The description fades while swiping. Going forward from page 0, position equals the
        // current item, so alpha is 1 - offset (offset 0.25 gives 0.75). Going back from page 1,
        // position 0 is below the current item 1, so alpha equals the offset, which falls from 1
        // toward 0.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if(position < pager.getCurrentItem()){
                    txtDescription.setAlpha(positionOffset);
                }else{
                    txtDescription.setAlpha(1 - positionOffset);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Switches the text and clears every indicator before selecting the new one, so
                // only one indicator is selected at a time.
                txtDescription.setText(slideDescriptions[position]);
                for(int i = 0; i < NUM_PAGES; i++){
                    if(imgIndicators[i] != null){
                        imgIndicators[i].setSelected(false);
                    }
                }
                if(imgIndicators[position] != null){
                    imgIndicators[position].setSelected(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Resets full opacity on any scroll state change, so the text is not left partly
                // faded when a swipe settles.
                txtDescription.setAlpha(1);
            }
        });

        pager.setAdapter(pagerAdapter);


        CardView cvSlide = rootView.findViewById(R.id.cv_walkthrough);

        // Corners are squared on phones and below Lollipop; only tablets on Lollipop or later keep
        // the card radius.
        if(!((AppCommons) context.getApplicationContext()).getIsTablet() || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            cvSlide.setRadius(0);
        }

        return rootView;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        mActivity = activity;
        fragmentInitialized = true;
    }

    /**
     * Both attach overloads set the same state, so the fragment is ready whichever one the
     * framework calls.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        mActivity = getActivity();
        fragmentInitialized = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the activity reference means a later openMainActivity queues its task with
        // addTask instead of using a detached activity.
        mActivity = null;
        fragmentInitialized = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        executor.execute(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled or failed dialogs do nothing; the user stays on this screen.
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                case 74:
                    // A forced password change first shows the reset flow, targeted at this
                    // fragment, instead of entering the app.
                    if (loginManager.getCurrentForceChangePassword()) {
                        loginManager.showResetPassword(self, getFragmentManager());
                    } else {
                        openMainActivity();
                    }
                    break;
                case 99:
                    openMainActivity();
                    break;
                // Code 128 is handled the same way as 99.
                case 128:
                    openMainActivity();
                    break;

            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Sizes are recomputed because screen dimensions can change with the configuration.
        setViewsDimensions();
    }

    private void openMainActivity(){

        Runnable openMainActivity =  new Runnable() {
            @Override
            public void run() {
                // Creem un intent i l'iniciem
                ((AppCommons)context.getApplicationContext()).startLoginManagerCheckLicense();
                Intent intent = new Intent(mActivity, MainActivity.class);
                mActivity.startActivity(intent);
                // Finishing the host keeps the login screen off the back stack.
                mActivity.finish();//evitem que pugin tornar
            }
        };

        // While attached the task runs at once through execute; otherwise it goes to addTask,
        // because mActivity is null while detached.
        if (fragmentInitialized) {
            executor.execute(openMainActivity);
        } else {
            executor.addTask(openMainActivity);
        }
    }

    private void setViewsDimensions(){
        ViewTreeObserver vto = ivBackground.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {

                // The listener removes itself on its first call, so each setViewsDimensions call
                // sizes the views once.
                ivBackground.getViewTreeObserver().removeOnPreDrawListener(this);

                int width;
                int height;

                // Tablets size from the smallest screen width: 800 gives width 560 (0.7) and
                // height 760 (0.95), and the height also caps the image.
                if(((AppCommons) context.getApplicationContext()).getIsTablet()){
                    float smallestScreenWidth = Helper.getSmallestScreenWidth(context);
                    width = (int) ((smallestScreenWidth) * 0.7f);
                    height = (int) (smallestScreenWidth * 0.95f);
                    ivBackground.setMaxHeight(height);
                }else{
                    WindowManager windowManager = (WindowManager) mActivity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                    Display display = windowManager.getDefaultDisplay();
                    Point deviceSize = new Point();
                    display.getSize(deviceSize);

                    // Phones always use portrait sizes. A 1920x1080 display in landscape still
                    // gives width 1080 and height 1920.
                    if(deviceSize.y > deviceSize.x){
                        width = deviceSize.x;
                        height = deviceSize.y;
                    }else{
                        width = deviceSize.y;
                        height = deviceSize.x;
                    }
                }

                ViewGroup.LayoutParams params = ivBackground.getLayoutParams();
                params.width = width;
                params.height = height;
                ivBackground.setLayoutParams(params);

                params = layoutMain.getLayoutParams();
                params.width = width;
                params.height = height;
                layoutMain.setLayoutParams(params);

                params = pager.getLayoutParams();
                params.width = width;
                params.height = height;
                pager.setLayoutParams(params);

                // The description matches only the width and keeps its own height.
                params = txtDescription.getLayoutParams();
                params.width = width;
                txtDescription.setLayoutParams(params);

                // Returning true lets the current draw proceed with the new sizes.
                return true;
            }
        });
    }

    private String[] loadSlideDescriptionsText(){
        // Index order matches the pager positions 0 to 2 read by onPageSelected.
        String[] descriptions = new String[3];
        descriptions[0] = getString(R.string.walkthrough_slide1_content);
        descriptions[1] = getString(R.string.walkthrough_slide2_content);
        descriptions[2] = getString(R.string.walkthrough_slide3_content);
        return descriptions;
    }

    /**
     * A simple pager adapter that represents the walkthrough slides, in
     * sequence.
     */
    private static class SlidePagerAdapter extends FragmentStatePagerAdapter {
        public SlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            // Creates a fresh slide fragment for each position from 0 to NUM_PAGES - 1.
            return WalktroughSlidePager.newInstance(position);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }
}
