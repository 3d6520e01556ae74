package com.melsavik.dialog.tab;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.melsavik.adapter.PagerAdapter;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.NonSwipeableViewPager;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.model.Tab;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Settings dialog of a skills, specific skills or standards tab. It hosts three pages on a
 * non-swipeable pager: the editor (0), the average configuration (1) and the trimester tabs (2).
 * The pages share the same Tab instance and report through TabStandardSkillCallback; the final
 * result goes to the target fragment with the "Tab" extra set by the editor page.
 */
public class TabStandardSkillDlgFragment extends CustomDialogFragment implements TabStandardSkillCallback {

    private static final String TAG_TAB = "Tab";
    private static final String TAG_TYPE = "type";

    private Tab tab;
    /**
     * 0 skills, 1 standards, 2 specific skills.
     */
    private int type;

    private NonSwipeableViewPager pager;
    private TabStandardSkillPagerEditorFragment editorPage;
    private TabStandardSkillPagerConfigFragment configPage;
    private TabStandardSkillPagerTrimesterTabFragment trimesterPage;
    private int currentPage = 0;

    public TabStandardSkillDlgFragment() {
    }

    /**
     * type is 0 for skills, 1 for standards and 2 for specific skills tabs.
     */
    public static TabStandardSkillDlgFragment newInstance(Tab tab, int type) {
        TabStandardSkillDlgFragment fragment = new TabStandardSkillDlgFragment();
        Bundle args = new Bundle();
        args.putSerializable(TAG_TAB, tab);
        args.putInt(TAG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, 0);

        if (getArguments() != null && getArguments().containsKey(TAG_TAB)) {
            tab = (Tab) getArguments().getSerializable(TAG_TAB);
        }
        if (getArguments() != null && getArguments().containsKey(TAG_TYPE)) {
            type = getArguments().getInt(TAG_TYPE);
        }

        // The three pages receive the same Tab object, so a change made on the configuration pages
        // is seen by the editor page that saves it.
        editorPage = TabStandardSkillPagerEditorFragment.newInstance(tab, type);
        configPage = TabStandardSkillPagerConfigFragment.newInstance(tab, type);
        trimesterPage = TabStandardSkillPagerTrimesterTabFragment.newInstance(tab, type);

        // The pages live in fields of this instance, so it is kept across configuration changes.
        setRetainInstance(true);

        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("TabStandardSkillDlgFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestFeature must run before the dialog content is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View rootView = inflater.inflate(R.layout.dlgfragment_tab_standardskill, container, false);

        pager = (NonSwipeableViewPager) rootView.findViewById(R.id.pager);
        // The order fixes the page indices used by onMoveToPage.
        PagerAdapter pagerAdapter = new PagerAdapter(getChildFragmentManager());
        pagerAdapter.addFragment(editorPage);
        pagerAdapter.addFragment(configPage);
        pagerAdapter.addFragment(trimesterPage);
        pager.setAdapter(pagerAdapter);
        pager.setOffscreenPageLimit(3);
        pager.setCurrentItem(currentPage);

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // On the editor page back works as cancel; on the other pages it returns to
                    // the editor without applying that page's edits.
                    if (currentPage == 0) {
                        editorPage.cancel();
                    } else {
                        onMoveToPage(0);
                    }
                    return true;
                }
                return false;
            }
        });
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        setDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only phones are resized on rotation.
        if (getActivity() != null && !((AppCommons) getActivity().getApplicationContext()).getIsTablet()) {
            setDialogDimensions();
        }
    }

    @Override
    public void onDestroyView() {
        // For a retained dialog, clearing the dismiss message keeps rotation from dismissing it.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onMoveToPage(int page) {
        currentPage = page;
        if (pager != null) {
            pager.setCurrentItem(page, true);
        }
        // The configuration pages rebuild their lists from the tab each time they are shown.
        if (page == 1 && configPage.isAdded()) {
            configPage.reload();
        } else if (page == 2 && trimesterPage.isAdded()) {
            trimesterPage.reload();
        }
    }

    @Override
    public void onClose(int resultCode, Intent data) {
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(),
                    resultCode == Activity.RESULT_OK ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                    data != null ? data : new Intent());
        }
        dismiss();
    }
}
