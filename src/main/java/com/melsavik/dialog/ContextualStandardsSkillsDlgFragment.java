/*
 * Shows a small floating popup beside a tapped point that describes a group skill, a group
 * standard, or the skills or standards linked to a column, and offers buttons that lead to edit
 * screens. One of three factories fills the argument bundle, and onCreate reads it back into
 * fields. onCreateView then fills the views according to which of those fields are set. A layout
 * listener on the menu view moves the window next to the tap point once the popup's size is known.
 * The edit buttons report to the target fragment through onActivityResult and then dismiss; any
 * other dismissal runs the stored callback, if one was given.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.adapter.AssociatedColumnsStandardSkillAdapter;
import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.Constants;
import com.melsavik.helper.AssociatedColumnsStandardSkillHelper;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.Group;
import com.melsavik.model.GroupSkill;
import com.melsavik.model.GroupStandard;
import com.melsavik.model.Skill;
import com.melsavik.model.Standard;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

public class ContextualStandardsSkillsDlgFragment extends DialogFragment {

    /**
     * Declared without an initializer, so it holds 0. mType also stays 0 when no "Type" argument
     * is given, so the skill-column branch in onCreateView also checks mColumnConfig, which only
     * the column factory supplies.
     */
    public static int TYPE_CONTEXTUAL_COLUMNCONFIG_SKILL;
    public static int TYPE_CONTEXTUAL_COLUMNCONFIG_STANDARD = 1;
    /**
     * Horizontal gap in pixels that setPosition leaves between the tap point and the popup's
     * nearer edge.
     */
    private static final int DIALOG_OFFSET = 25;
    private static final int DIALOG_ALPHA = 180;

    @BindView(R.id.rl_related_columns)
    RelativeLayout rlRelatedColumns;
    @BindView(R.id.lv_associated_columns)
    ListView lvAssociatedColumnConfigs;
    @BindView(R.id.tv_description)
    TypefaceTextView tvDescription;
    @BindView(R.id.txt_edit)
    TypefaceTextView txtEditButton;
    @BindView(R.id.txt_edit_weightings)
    TypefaceTextView txtEditWeightsButton;
    @BindView(R.id.ll_contextual_menu)
    View vContextualMenu;
    @BindView(R.id.layout_title)
    ViewGroup vgTitle;

    /**
     * Callback run from onDismiss. It is kept on the instance rather than in the argument bundle.
     * The edit handlers clear it before dismissing, so it runs only when the dialog closes some
     * other way.
     */
    private Runnable runnable = null;

    /**
     * Anchor point from the caller. Index 0 is an x value compared with half the screen width, and
     * index 1 is the y value the popup is centred on vertically.
     */
    private int[] locations;

    private AssociatedColumnsStandardSkillAdapter associatedColumnsAdapter;
    private ColumnConfig mColumnConfig;
    private Group mGroup;
    private GroupSkill mGroupSkill;
    private GroupStandard mGroupStandard;
    private int mType;

    private Context context;

    private View rootView;

    /**
     * Column variant. It is the only factory that stores a ColumnConfig and a type, and these two
     * select one of the column branches in onCreateView.
     */
    public static ContextualStandardsSkillsDlgFragment newInstance(Group group, ColumnConfig columnConfig, int type, int[] locations, Runnable runnable) {
        ContextualStandardsSkillsDlgFragment frag = new ContextualStandardsSkillsDlgFragment();

        Bundle args = new Bundle();
        args.putSerializable("Group", group);
        args.putSerializable("ColumnConfig", columnConfig);
        args.putInt("Type", type);
        args.putIntArray("locations", locations);
        frag.runnable = runnable;
        frag.setArguments(args);
        return frag;
    }

    /**
     * Skill variant. The stored GroupSkill drives the skill branch in onCreateView and both skill
     * edit handlers.
     */
    public static ContextualStandardsSkillsDlgFragment newInstance(Group group, GroupSkill groupSkill, int[] locations, Runnable runnable) {
        ContextualStandardsSkillsDlgFragment frag = new ContextualStandardsSkillsDlgFragment();

        Bundle args = new Bundle();
        args.putSerializable("Group", group);
        args.putSerializable("GroupSkill", groupSkill);
        args.putIntArray("locations", locations);
        frag.runnable = runnable;
        frag.setArguments(args);
        return frag;
    }

    /**
     * Standard variant. The stored GroupStandard drives the standard branch in onCreateView and
     * both standard edit handlers.
     */
    public static ContextualStandardsSkillsDlgFragment newInstance(Group group, GroupStandard groupStandard, int[] locations, Runnable runnable) {
        ContextualStandardsSkillsDlgFragment frag = new ContextualStandardsSkillsDlgFragment();

        Bundle args = new Bundle();
        args.putSerializable("Group", group);
        args.putSerializable("GroupStandard", groupStandard);
        args.putIntArray("locations", locations);
        frag.runnable = runnable;
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, R.style.GridDefaultDialog);

        // Writes the dialog's name to the Crashlytics log, except in development mode.
        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("ContextualStandardsSkillsDlgFragment");
        }

        // Each value is read only when its key is present, so the fields belonging to the other
        // factories stay null and mType stays 0.
        if (getArguments() != null && getArguments().containsKey("Group")) {
            mGroup = (Group) getArguments().getSerializable("Group");
        }
        if (getArguments() != null && getArguments().containsKey("locations")) {
            locations = getArguments().getIntArray("locations");
        }
        if (getArguments() != null && getArguments().containsKey("ColumnConfig")) {
            mColumnConfig = (ColumnConfig) getArguments().getSerializable("ColumnConfig");
        }
        if (getArguments() != null && getArguments().containsKey("GroupSkill")) {
            mGroupSkill = (GroupSkill) getArguments().getSerializable("GroupSkill");
        }
        if (getArguments() != null && getArguments().containsKey("GroupStandard")) {
            mGroupStandard = (GroupStandard) getArguments().getSerializable("GroupStandard");
        }
        if (getArguments() != null && getArguments().containsKey("Type")) {
            mType = getArguments().getInt("Type");
        }
    }

    private View.OnLayoutChangeListener onLayoutChangeListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Window window = getDialog().getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // With no dim and a transparent window background, the screen behind stays fully visible
        // and only the popup layout is drawn.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The application context is what gets passed to the adapters and to
        // getAssociatedColumnsItems below.
        context = getActivity().getApplicationContext();

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.dlgfragment_contextual_standards_skills, container, false);
        ButterKnife.bind(this, rootView);

        // Position the dialog on the first two layout passes, then stop listening
        onLayoutChangeListener = new View.OnLayoutChangeListener() {

            private Boolean firstTime = true;
            private Boolean secondTime = true;
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight,
                                       int oldBottom) {

                // The window is placed on the first layout, when the menu's size first becomes
                // known, and again on the second. On the second pass the listener removes itself,
                // so later layouts leave the window where it is. Width and height are taken as
                // absolute values of the new bounds.
                if (firstTime) {
                    firstTime = false;
                    setPosition(getDialog().getWindow(), Math.abs(right - left), Math.abs(top - bottom));
                }else if(secondTime){
                    secondTime = false;
                    ContextualStandardsSkillsDlgFragment.this.vContextualMenu.removeOnLayoutChangeListener(this);
                    setPosition(getDialog().getWindow(), Math.abs(right - left), Math.abs(top - bottom));
                }

            }
        };
        vContextualMenu.addOnLayoutChangeListener(onLayoutChangeListener);

        if (mGroupSkill != null) {
            // The title bar is made visible only for groups flagged as migrated; otherwise it
            // keeps the visibility set in the layout.
            if (mGroup.isMigrated_6_0()) {
                vgTitle.setVisibility(View.VISIBLE);
            }
            // The text is the acronym, a space, and the description, or just the acronym and a
            // space when the description is null. The colour span covers acronym length + 1
            // characters, so "AB Reading" colours "AB " (indices 0 to 3). It falls back to black
            // when the skill has no colour.
            SpannableString spanTxt = new SpannableString(String.format("%s %s", mGroupSkill.getSkill().getAcronym(), mGroupSkill.getSkill().getDescription() != null ? mGroupSkill.getSkill().getDescription() : ""));
            spanTxt.setSpan(new ForegroundColorSpan(mGroupSkill.getSkill().getColor() != null ? Color.parseColor(mGroupSkill.getSkill().getColorHEX()) : Color.BLACK), 0, mGroupSkill.getSkill().getAcronym().length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvDescription.setText(spanTxt);

            // Both buttons take the group's colour, and each opens a different skill edit request.
            txtEditButton.setTextColor(mGroupSkill.getGroup().getRGBColor());
            txtEditButton.setOnClickListener(editSkillColumn);

            txtEditWeightsButton.setTextColor(mGroupSkill.getGroup().getRGBColor());
            txtEditWeightsButton.setOnClickListener(editAssociatedColumnsToSkill);

            // With associated columns, the list gets an adapter and its container is shown. With
            // none, only the weightings button is hidden, and the container keeps its layout
            // visibility.
            if(mGroupSkill.getSkill() != null)
            {
                final ArrayList<AssociatedColumnsStandardSkillHelper> associatedColumnsItems = mGroupSkill.getAssociatedColumnsItems(context);
                if(!associatedColumnsItems.isEmpty())
                {
                    associatedColumnsAdapter = new AssociatedColumnsStandardSkillAdapter(context, associatedColumnsItems);
                    lvAssociatedColumnConfigs.setAdapter(associatedColumnsAdapter);

                    rlRelatedColumns.setVisibility(View.VISIBLE);
                }else{
                    txtEditWeightsButton.setVisibility(View.GONE);
                }
            }
        }

        // This mirrors the skill branch, but the description is plain text (code, a space,
        // description) with no colour span.
        if (mGroupStandard != null) {
            if (mGroup.isMigrated_6_0()) {
                vgTitle.setVisibility(View.VISIBLE);
            }
            txtEditButton.setTextColor(mGroupStandard.getGroup().getRGBColor());
            txtEditButton.setOnClickListener(editStandardColumn);

            txtEditWeightsButton.setTextColor(mGroupStandard.getGroup().getRGBColor());
            txtEditWeightsButton.setOnClickListener(editAssociatedColumnsToStandard);

            tvDescription.setText(String.format("%s %s", mGroupStandard.getStandard().getCode(), mGroupStandard.getStandard().getDescription()));

            if(mGroupStandard.getStandard() != null)
            {
                final ArrayList<AssociatedColumnsStandardSkillHelper> associatedColumnsItems = mGroupStandard.getAssociatedColumnsItems();
                if(!associatedColumnsItems.isEmpty())
                {
                    associatedColumnsAdapter = new AssociatedColumnsStandardSkillAdapter(context, associatedColumnsItems);
                    lvAssociatedColumnConfigs.setAdapter(associatedColumnsAdapter);

                    rlRelatedColumns.setVisibility(View.VISIBLE);
                }else{
                    txtEditWeightsButton.setVisibility(View.GONE);
                }
            }
        }

        // Each distinct displayable acronym is kept once, together with the colour of the first
        // skill that had it. This keeps colours aligned index by index with acronyms for
        // getSpanText.
        if (mType == ContextualStandardsSkillsDlgFragment.TYPE_CONTEXTUAL_COLUMNCONFIG_SKILL && mColumnConfig != null) {
            final ArrayList<String> acronyms = new ArrayList<>();
            final ArrayList<String> colors = new ArrayList<>();

            ArrayList<Skill> skills = mColumnConfig.getDisplayableColumnConfigSkills();
            for (Skill skill : skills) {
                final String acronym = skill.getAcronymDisplayable();
                if (!acronyms.contains(acronym)) {
                    acronyms.add(acronym);
                    colors.add(skill.getColor());
                }
            }
            Spannable finalColumnText = this.getSpanText(acronyms, colors);
            // An empty result leaves the earlier description text in place.
            if(finalColumnText.length() > 0){
                tvDescription.setText(finalColumnText);
            }
        }
        if (mType == ContextualStandardsSkillsDlgFragment.TYPE_CONTEXTUAL_COLUMNCONFIG_STANDARD && mColumnConfig != null) {
            // Each non-null code is appended after a space, and the leading space is trimmed at
            // the end. Codes "S1", null, "S2" give " S1 S2" and then "S1 S2". Unlike the skill
            // branch, an empty result still replaces the text.
            String columnText = "";
            ArrayList<Standard> standards = mColumnConfig.getDisplayableColumnConfigStandards();
            for (Standard standard : standards) {
                final String acronym = standard.getCode();
                if (acronym != null) {
                    columnText = String.format("%s %s", columnText, acronym);
                }
            }
            tvDescription.setText(columnText.trim());
        }

        return rootView;
    }

    /**
     * Builds one string with a space before each acronym and colours each acronym together with
     * its leading space. For acronyms "AB" and "C" the text is " AB C"; the first span covers [0,
     * 3) = " AB" and the second [3, 5) = " C". An acronym whose colour entry is missing or null
     * stays uncoloured but still advances both indexes, so later colours keep their pairing.
     */
    private Spannable getSpanText(ArrayList<String> acronyms, ArrayList<String> colors) {
        String columnText = "";
        for (String acronym : acronyms) {
            columnText = columnText.concat(String.format(" %s", acronym));
        }

        // Adds 30 px of right padding to the description view whenever column skill text is built.
        tvDescription.setPadding(0, 0, 30, 0);
        int index = 0;
        int indexColor = 0;

        Spannable spanText = new SpannableString(columnText);

        for (String acr : acronyms) {

            int indexNew = index + acr.length();

            indexNew++;
            if (colors != null && indexColor < colors.size() && colors.get(indexColor) != null) {

                // Parse color.
                String colorHex = colors.get(indexColor);
                // Colours stored without a leading '#' get one, so "FF0000" becomes "#FF0000", the
                // form Color.parseColor expects.
                if (!colorHex.contains("#")) {
                    colorHex = String.format("#%s", colorHex);
                }
                spanText.setSpan(new ForegroundColorSpan(Color.parseColor(colorHex)), index, indexNew, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            }
            index = index + acr.length() + 1;
            indexColor++;
        }
        return spanText;
    }

    /**
     * Anchors the window from the top-left corner. A tap in the right half puts the popup to the
     * left of the point, and a tap in the left half puts it to the right. On a 1080 px wide
     * screen, tap (800, 600) with a 300×200 popup gives x = 800 - 300 - 25 = 475 and y = 600 - 100
     * = 500. Tap x = 200 gives x = 225.
     */
    private void setPosition(Window window, int width, int height) {
        window.setGravity(Gravity.TOP | Gravity.LEFT);
        WindowManager.LayoutParams wlp = window.getAttributes();
        int[] screenParams = getScreenParams();
        wlp.x = locations[0] > (screenParams[0] / 2) ? locations[0] - width - DIALOG_OFFSET : locations[0] + DIALOG_OFFSET;
        wlp.y = locations[1] - height / 2;
        window.setAttributes(wlp);
    }

    /**
     * Returns [width, height] of the default display in pixels; setPosition reads only the width.
     */
    private int[] getScreenParams() {
        int[] screenParams = new int[2];
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenParams[1] = metrics.heightPixels;
        screenParams[0] = metrics.widthPixels;

        return screenParams;
    }

    /**
     * Runs the caller's callback after the normal dismissal. The edit handlers set it to null
     * first, so here it fires only for other exits such as back or an outside tap.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {

        super.onDismiss(dialog);

        if(runnable != null){
            runnable.run();
        }
    }

    /**
     * Requires the caller to have set a target fragment. The GroupSkill is handed over under
     * request code 148 and key "groupSkill".
     */
    View.OnClickListener editSkillColumn = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Fragment fragment = getTargetFragment();
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putSerializable("groupSkill", mGroupSkill);
            resultIntent.putExtras(bundle);
            fragment.onActivityResult(148, Activity.RESULT_OK, resultIntent);

            runnable = null;
            dismiss();
        }
    };

    /**
     * Same pattern as the skill edit, with the GroupStandard under request code 149 and key
     * "groupStandard".
     */
    View.OnClickListener editStandardColumn = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Fragment fragment = getTargetFragment();
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putSerializable("groupStandard", mGroupStandard);
            resultIntent.putExtras(bundle);
            fragment.onActivityResult(149, Activity.RESULT_OK, resultIntent);
            runnable = null;
            dismiss();
        }
    };

    /**
     * Requests editing of the skill's associated columns with request code 241. The button is
     * hidden when the skill has no associated columns.
     */
    View.OnClickListener editAssociatedColumnsToSkill = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Fragment fragment = getTargetFragment();
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putSerializable("groupSkill", mGroupSkill);
            resultIntent.putExtras(bundle);
            fragment.onActivityResult(241, Activity.RESULT_OK, resultIntent);
            runnable = null;
            dismiss();
        }
    };

    /**
     * Requests editing of the standard's associated columns with request code 242.
     */
    View.OnClickListener editAssociatedColumnsToStandard = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Fragment fragment = getTargetFragment();
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putSerializable("groupStandard", mGroupStandard);
            resultIntent.putExtras(bundle);
            fragment.onActivityResult(242, Activity.RESULT_OK, resultIntent);
            runnable = null;
            dismiss();
        }
    };
}
