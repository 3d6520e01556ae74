/*
 * Lets the user edit conditional color ranges on two tabs, one for background colors and one for
 * text colors. The arguments carry a serialized ColorRange list and an accent color. From these,
 * onCreate builds one ColorRangeDlgPager per tab, and each pager keeps only the ranges of its own
 * kind. Results from palette and number pickers come back through onActivityResult with a row
 * position and are applied to the visible tab. On back, both tabs are validated. If both pass,
 * their lists are merged and handed to the target fragment before the dialog dismisses itself.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.melsavik.adapter.PagerAdapter;
import com.melsavik.additio.R;
import com.melsavik.controllers.VideoTutorialController;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.NonSwipeableViewPager;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.model.ColorRange;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

public class ColorRangeDlgFragment extends CustomDialogFragment {

    private Context context;
    private ArrayList<ColorRange> mColorRangeList;
    private TypefaceTextView tvColorRangeBackground;
    private TypefaceTextView tvColorRangeText;
    private ColorRangeDlgPager colorRangeColorBackgroundPage;
    private ColorRangeDlgPager colorRangeColorTextPage;
    private NonSwipeableViewPager pager = null;
    private PagerAdapter pagerAdapter = null;
    /**
     * Index of the visible tab, where 0 is the background page and 1 is the text page. This
     * matches the order in which the pages are added to the adapter, and setCustomColor,
     * onActivityResult and updatePagerButtons all switch on it.
     */
    private int pagerCurrentPage = 0;
    /**
     * Accent color used for the selected tab and passed to both pages so they tint their labels
     * with it.
     */
    private Integer color;
    private VideoTutorialController videoTutorialController;

    public ColorRangeDlgFragment() {

    }

    public static ColorRangeDlgFragment newInstance() {
        return new ColorRangeDlgFragment();
    }

    /**
     * A null color leaves the "color" key out, so onCreate falls back to additio_red. The whole
     * list goes to both pages, and each one filters it by its background flag.
     */
    public static ColorRangeDlgFragment newInstance(ArrayList<ColorRange> mColorRangeList, Integer color) {

        ColorRangeDlgFragment colorRangeDlgFragment = new ColorRangeDlgFragment();
        Bundle args = new Bundle();

        args.putSerializable("ColorRangeList", mColorRangeList);
        if (color != null) {
            args.putInt("color", color);
        }

        colorRangeDlgFragment.setArguments(args);

        return colorRangeDlgFragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setStyle(STYLE_NORMAL, 0);

        // The fallback applies when there are no arguments or no "color" key, for example when the
        // no-argument newInstance is used.
        color = (getArguments() != null && getArguments().containsKey("color") ? getArguments().getInt("color") : getResources().getColor(R.color.additio_red));

        if (getArguments() != null && getArguments().containsKey("ColorRangeList")) {
            this.mColorRangeList = (ArrayList<ColorRange>) getArguments().getSerializable("ColorRangeList");
            // The text page gets false and the background page gets true. These flags decide which
            // ranges of the shared list each page keeps.
            this.colorRangeColorTextPage = ColorRangeDlgPager.newInstance(this.mColorRangeList, false, this.color);
            this.colorRangeColorBackgroundPage = ColorRangeDlgPager.newInstance(this.mColorRangeList, true, this.color);
        }

        // Keeps this fragment instance across configuration changes, so the two pages built in
        // onCreate and pagerCurrentPage survive a rotation.
        setRetainInstance(true);

        if (!Constants.DEVELOPMENT_MODE) FirebaseCrashlytics.getInstance().log("ColorRangeDlgFragment");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        this.context = getActivity().getApplicationContext();

        // A window feature has to be requested before the dialog's content is set, which is why it
        // happens here and not after the view is returned.
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Touching outside does not close the dialog, so the result is returned through back() and
        // its validation.
        this.getDialog().setCanceledOnTouchOutside(false);
        this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.getDialog().getWindow().setWindowAnimations(R.style.DialogNoAnimation);

        View rootView = inflater.inflate(R.layout.dlgfragment_color_range, container, false);

        LinearLayout ll_back = (LinearLayout) rootView.findViewById(R.id.ll_back);
        ll_back.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                back();
            }
        });

        tvColorRangeBackground = (TypefaceTextView) rootView.findViewById(R.id.tv_color_range_color_background);
        tvColorRangeText = (TypefaceTextView) rootView.findViewById(R.id.tv_color_range_color_text);

        View.OnClickListener onClickListener = new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {

            @Override
            public void onDebouncedClick(View v) {

                // The tab's tag holds its page index as a string and has to match the adapter
                // order. For example, tag "1" on the text tab while pagerCurrentPage is 0 moves
                // the pager to page 1 and restyles both tabs.
                int newPage = Integer.parseInt((String) v.getTag());

                // Tapping the tab that is already selected does nothing.
                if (pagerCurrentPage != newPage) {

                    pagerCurrentPage = newPage;
                    pager.setCurrentItem(pagerCurrentPage, true);
                    updatePagerButtons();
                }
            }
        };

        tvColorRangeText.setOnClickListener(onClickListener);

        tvColorRangeBackground.setOnClickListener(onClickListener);

        // SETUP PAGER
        pager = (NonSwipeableViewPager) rootView.findViewById(R.id.pager);
        pagerAdapter = new PagerAdapter(getChildFragmentManager());

        // The add order fixes the indices: background is 0 and text is 1.
        pagerAdapter.addFragment(colorRangeColorBackgroundPage);
        pagerAdapter.addFragment(colorRangeColorTextPage);

        pager.setAdapter(pagerAdapter);

        // Page 0 is shown first, so only the background tab gets the accent color here.
        // updatePagerButtons handles later switches.
        tvColorRangeBackground.setTextColor(color);
        videoTutorialController = (VideoTutorialController) rootView.findViewById(R.id.video_tutorial_view_conditional_colors);
        videoTutorialController.setType(5);

        // The tutorial is shown when the incoming list, with both kinds of range together, is
        // empty.
        if (mColorRangeList.size() == 0) videoTutorialController.show();
        else videoTutorialController.hideVideo();

        return rootView;
    }

    // configuramos el ancho del dialogo
    @Override
    public void onResume() {
        super.onResume();
        setDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The application context is cast to AppCommons to read the tablet flag. Only non-tablet
        // devices have their dialog size recomputed after a configuration change.
        Boolean isTablet = ((AppCommons) this.context.getApplicationContext()).getIsTablet();

        if (!isTablet) setDialogDimensions();
    }

    /**
     * Masks off the alpha byte and formats the rest as "#RRGGBB", so 0xFF336699 becomes "#336699".
     * The page then stores it without its first character. The update goes to whichever tab is
     * visible.
     */
    public void setCustomColor(int color, int position) {

        switch (pagerCurrentPage) {

            case 0:
                colorRangeColorBackgroundPage.updateColorRangeColor(String.format("#%06X", (0xFFFFFF & color)), position);
                break;

            case 1:
                colorRangeColorTextPage.updateColorRangeColor(String.format("#%06X", (0xFFFFFF & color)), position);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Every handled result is applied to the page that is currently visible. A position that
        // does not exist on that page's list makes the update throw.
        switch (requestCode) {

            // color picked from the palette
            case 15:

                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("ColorIndex") && data.getExtras().containsKey("position")) {

                    // ColorIndex indexes the palette of the visible page, which is
                    // COLORS_RANGE_BACKGROUND for page 0 and COLORS_RANGE_TEXT for page 1. An
                    // index outside that array throws.
                    Integer colorRange_colorIndex = (Integer) data.getExtras().get("ColorIndex");
                    Integer colorRange_position = (Integer) data.getExtras().get("position");

                    switch (pagerCurrentPage) {

                        case 0:
                            colorRangeColorBackgroundPage.updateColorRangeColor(Constants.COLORS_RANGE_BACKGROUND[colorRange_colorIndex], colorRange_position);
                            break;

                        case 1:
                            colorRangeColorTextPage.updateColorRangeColor(Constants.COLORS_RANGE_TEXT[colorRange_colorIndex], colorRange_position);
                            break;
                    }
                }
                break;

            // range start value
            case 55:

                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("numericValue") && data.getExtras().containsKey("position")) {

                    Double colorRange_value = 0d;

                    // When a "nothing" extra is present, the bound is stored as 0 even if
                    // numericValue holds another number.
                    if (!data.getExtras().containsKey("nothing")) colorRange_value = data.getExtras().getDouble("numericValue");

                    Integer colorRange_position = (Integer) data.getExtras().get("position");

                    switch (pagerCurrentPage) {

                        case 0:
                            colorRangeColorBackgroundPage.updateColorRangeFromValue(colorRange_value, colorRange_position);
                            break;

                        case 1:
                            colorRangeColorTextPage.updateColorRangeFromValue(colorRange_value, colorRange_position);
                            break;
                    }
                }
                break;

            // range end value
            case 56:

                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("numericValue") && data.getExtras().containsKey("position")) {

                    Double colorRange_value = 0d;

                    // Same rule as the start value: a "nothing" extra forces the end bound to 0.
                    if (!data.getExtras().containsKey("nothing")) colorRange_value = data.getExtras().getDouble("numericValue");

                    Integer colorRange_position = (Integer) data.getExtras().get("position");

                    switch (pagerCurrentPage) {

                        case 0:
                            colorRangeColorBackgroundPage.updateColorRangeToValue(colorRange_value, colorRange_position);
                            break;

                        case 1:
                            colorRangeColorTextPage.updateColorRangeToValue(colorRange_value, colorRange_position);
                            break;
                    }
                }
                break;
        }

        // super is called for every request code, including ones not handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // update button TAB styles
    private void updatePagerButtons() {

        // The selected tab gets the accent color in bold, and the other tab is reset to light gray
        // and normal weight.
        switch (pagerCurrentPage) {

            case 0:
                tvColorRangeBackground.setTextColor(color);
                tvColorRangeBackground.setTypeface(null, Typeface.BOLD);
                tvColorRangeText.setTextColor(getResources().getColor(R.color.textcolor_lightgray));
                tvColorRangeText.setTypeface(null, Typeface.NORMAL);
                break;

            case 1:
                tvColorRangeText.setTextColor(color);
                tvColorRangeText.setTypeface(null, Typeface.BOLD);
                tvColorRangeBackground.setTextColor(getResources().getColor(R.color.textcolor_lightgray));
                tvColorRangeBackground.setTypeface(null, Typeface.NORMAL);
                break;
        }
    }

    /**
     * Each page is asked whether all of its ranges are valid. One of three warnings names the
     * failing tab or tabs and the dialog stays open. Only when both tabs pass is the result
     * returned.
     */
    private void back() {

        Boolean textSectionIsValid = colorRangeColorTextPage.isColorRangeListValid();
        Boolean backgroundSectionIsValid = colorRangeColorBackgroundPage.isColorRangeListValid();

        if (!textSectionIsValid && !backgroundSectionIsValid) {
            CustomAlertDialog dialog = new CustomAlertDialog(this, null);
            dialog.showWarningDialog(getString(R.string.alert), getString(R.string.conditionalColorEditor_invalidRangesInTwoSections));
        } else if (!textSectionIsValid) {
            CustomAlertDialog dialog = new CustomAlertDialog(this, null);
            dialog.showWarningDialog(getString(R.string.alert), getString(R.string.conditionalColorEditor_invalidRangesInTextSection));
        } else if (!backgroundSectionIsValid) {
            CustomAlertDialog dialog = new CustomAlertDialog(this, null);
            dialog.showWarningDialog(getString(R.string.alert), getString(R.string.conditionalColorEditor_invalidRangesInBackgroundSection));
        } else {

            // Background ranges come first, then text ranges. Each range keeps its own background
            // flag, so the receiver can split them again.
            ArrayList<ColorRange> colorRangeList = new ArrayList<ColorRange>();

            colorRangeList.addAll(colorRangeColorBackgroundPage.getColorRangeList());
            colorRangeList.addAll(colorRangeColorTextPage.getColorRangeList());

            Bundle bundle = new Bundle();
            bundle.putSerializable("ColorRangeList", colorRangeList);

            // return data
            Intent intent = new Intent();
            intent.putExtras(bundle);

            // The caller must have set a target fragment. The result is delivered by calling its
            // onActivityResult directly with the target request code and RESULT_OK.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);

            dismiss();
        }
    }
}
