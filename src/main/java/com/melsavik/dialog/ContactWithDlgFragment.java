/*
 * Runs a multi-page "contact with" flow inside a dialog, built on a pager the user cannot swipe.
 * The pages are an optional group-selection page, a selector page and a students page. When no
 * group is supplied, the group page comes first and both page indexes shift up by one, so callers
 * must use PAGE_SELECTOR and PAGE_STUDENTS rather than literal positions. Pages report back
 * through setGroup, setFile and changePagerPage, which toggle the title and back button and move
 * the pager. Both Cancel and the hardware back key dismiss the whole dialog.
 */
package com.melsavik.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.melsavik.adapter.PagerAdapter;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.FloatingHelpLayout;
import com.melsavik.custom.NonSwipeableViewPager;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.model.File;
import com.melsavik.model.Group;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ContactWithDlgFragment extends CustomDialogFragment {

    // Groups Elements
    private Group group;
    /**
     * This is the app's model File, not java.io.File; it may stay null.
     */
    private File file;

    // Layout Elements
    private View rootView;
    private LinearLayout llBack;
    private TypefaceTextView tvTitle;

    private RelativeLayout fragmentContainer;
    // Private parameters
    private Context context;
    /**
     * Removed from the container and cleared after each configuration change.
     */
    private FloatingHelpLayout floatingHelp = null;

    private ContactWithDlgPagerSelector contactWithSelectorPager;
    private ContactWithDlgPagerStudents contactWithStudentsPager;

    private ContactWithDlgPagerGroups contactWithGroupSelectorPager;

    // Pager, Views y Adapters
    private NonSwipeableViewPager pager = null;

    // pager
    private PagerAdapter pagerAdapter = null;
    /**
     * Per-instance page indexes; onCreate raises both by one when the group page is prepended, so
     * a group-less dialog uses 1 and 2.
     */
    public int PAGE_SELECTOR = 0;
    public int PAGE_STUDENTS = 1;

    /**
     * Null arguments are simply left out of the bundle, so onCreate leaves the matching fields
     * null.
     */
    public static ContactWithDlgFragment newInstance(Group group, File file) {
        ContactWithDlgFragment frag = new ContactWithDlgFragment();
        Bundle args = new Bundle();
        if (group != null) {
            args.putSerializable("Group", group);
        }
        if (file != null) {
            args.putSerializable("File", file);
        }
        frag.setArguments(args);
        return frag;
    }

    /**
     * The keys are stored with null values; containsKey is still true, getSerializable yields
     * null, and the group-selection page is shown.
     */
    public static ContactWithDlgFragment newInstance() {
        ContactWithDlgFragment frag = new ContactWithDlgFragment();
        Bundle args = new Bundle();
        args.putSerializable("Group", null);
        args.putSerializable("File", null);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey("Group")) {
            group = (Group) getArguments().getSerializable("Group");
        }
        if (getArguments() != null && getArguments().containsKey("File")) {
            file = (File) getArguments().getSerializable("File");
        }

        // Without a group, the group page is created and the indexes move from 0 and 1 to 1 and 2,
        // matching the adapter order built in onCreateView.
        if (group == null) {
            contactWithGroupSelectorPager = ContactWithDlgPagerGroups.newInstance(file);
            PAGE_SELECTOR++;
            PAGE_STUDENTS++;
        }

        // The pages are created here, before any view exists, because setGroup, setFile and
        // changePagerPage call them directly.
        contactWithSelectorPager = ContactWithDlgPagerSelector.newInstance(group, file);
        contactWithStudentsPager = ContactWithDlgPagerStudents.newInstance(group, file);

        this.setStyle(STYLE_NORMAL, 0);

        if(!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("ContactWithDlgFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Unlike Cancel, an outside touch does not close this flow.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        rootView = inflater.inflate(R.layout.dlgfragment_contact_with, container, false);
        // Inicializar vistas
        fragmentContainer = rootView.findViewById(R.id.fragment_container);
        context = getActivity().getApplicationContext();
        tvTitle = rootView.findViewById(R.id.txt_title);
        // The title starts as the group prompt; changePagerPage later replaces it.
        if (group == null) {
            tvTitle.setText(context.getString(R.string.annotation_selectGroup));
        }
        // Back
        llBack = rootView.findViewById(R.id.ll_back);
        llBack.setOnClickListener(new DebouncedOnClickListener(
                Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View view) {
                // Back always returns to the selector page, whichever index that currently has.
                changePagerPage(PAGE_SELECTOR);
            }
        });

        // Cancel
        TypefaceTextView txtCancel = rootView.findViewById(R.id.txt_cancel);
        txtCancel.setOnClickListener(new DebouncedOnClickListener(
                Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View view) {
                cancel();
            }
        });


        if (group != null) {
            txtCancel.setTextColor(group.getRGBColor());
        }

        pager = rootView.findViewById(R.id.pager);
        pagerAdapter = new PagerAdapter(getChildFragmentManager());

        // Adapter positions must follow the same order as the index fields: group page, selector
        // page, students page.
        if (group == null) {
            pagerAdapter.addFragment(contactWithGroupSelectorPager);
        }

        pagerAdapter.addFragment(contactWithSelectorPager);
        pagerAdapter.addFragment(contactWithStudentsPager);

        pager.setAdapter(pagerAdapter);

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Set a key listener to from dialog content, override BACK button press, as we please.
        // This will handle any back navigation from our fragments.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Only the key-down half triggers cancel. Returning false still leaves the event
                // to default dialog handling.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    cancel();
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
        // Only non-tablet devices recompute dialog dimensions on a configuration change.
        if (!((AppCommons) context.getApplicationContext()).getIsTablet()) {
            setDialogDimensions();
        }

        // The removal is posted so it runs on a later message-loop turn, after the change has been
        // applied to the view tree.
        fragmentContainer.post(new Runnable() {
            @Override
            public void run() {
                if (floatingHelp != null && floatingHelp.getParent() != null) {
                    fragmentContainer.removeView(floatingHelp);
                }
                floatingHelp = null;
            }
        });
    }


    @Override
    public void onDestroyView() {
        // For a retained instance, clearing the dismiss message stops the dialog's teardown with
        // the view from dismissing the fragment itself.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * forceUpdate is passed as null to the students page.
     */
    public void changePagerPage(Integer page) {
        changePagerPage(page, null);
    }

    /**
     * Both pages receive the same group, so the selector and students pages stay consistent.
     */
    public void setGroup(Group selectedGroup) {
        contactWithSelectorPager.setGroup(selectedGroup);
        contactWithStudentsPager.setGroup(selectedGroup);
    }

    public void setFile(File selectedFile) {
        contactWithSelectorPager.setFile(selectedFile);
        contactWithStudentsPager.setFile(selectedFile);
    }

    /**
     * page is unboxed for the comparisons, so it must not be null; values matching neither index
     * leave the UI unchanged.
     */
    public void changePagerPage(Integer page, Boolean forceUpdate) {
        if (page == PAGE_SELECTOR) {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(context.getString(R.string.contactWith_title));
            llBack.setVisibility(View.GONE);
            pager.setCurrentItem(PAGE_SELECTOR);
        } else if (page == PAGE_STUDENTS) {
            tvTitle.setVisibility(View.GONE);
            llBack.setVisibility(View.VISIBLE);
            // The students page is refreshed before it becomes current, so it shows the latest
            // group and file when it appears.
            contactWithStudentsPager.update(forceUpdate);
            pager.setCurrentItem(PAGE_STUDENTS);
        }
    }

    /**
     * Cancel and close the dialog.
     *
     */

    private void cancel() {
        dismiss();
    }

}
