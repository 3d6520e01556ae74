/*
 * Creates both pages once in onCreate from the argument bundle. Retaining the instance keeps them
 * through rotation, and onCreateView rebuilds the pager around the same page objects and restores
 * the last page shown. Picker results arrive in onActivityResult and are passed row by row to the
 * range page. The back arrow and the hardware back key both call back(), which either switches
 * page or validates the list and hands it out. A tap outside does not close the dialog.
 */
package com.melsavik.dialog;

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
import android.widget.LinearLayout;

import com.melsavik.adapter.PagerAdapter;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.NonSwipeableViewPager;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.model.ValueRange;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

/**
 * Value range editor of a column. Page 0 edits the ranges, page 1 lists the stored conditional
 * values so their ranges can be copied in. Going back from page 0 validates the ranges and returns
 * them to the target fragment under "ValueRangeList"; the column stores them when it is saved.
 */
public class ValueRangeDlgFragment extends CustomDialogFragment {

    /**
     * The result bundle uses the same key as the argument, so the receiver reads the list under
     * "ValueRangeList".
     */
    private static final String TAG_VALUE_RANGE_LIST = "ValueRangeList";
    private static final String TAG_COLOR = "color";
    private static final String TAG_RESTRICTION = "valueRangeRestriction";

    private ValueRangeDlgPager valueRangePage;
    private ValueRangeDlgPagerValuesList conditionalValuesPage;
    private NonSwipeableViewPager pager;
    private TypefaceTextView txtTitle;
    /**
     * Survives rotation with the retained instance; onCreateView shows this page again.
     */
    private int pagerCurrentPage = 0;
    private Integer color;

    public ValueRangeDlgFragment() {
    }

    /**
     * The restriction follows the column's mark type: 0 any range, 1 icon ranges only, 3 none.
     */
    public static ValueRangeDlgFragment newInstance(ArrayList<ValueRange> valueRangeList, Integer color, int valueRangeRestriction) {
        ValueRangeDlgFragment fragment = new ValueRangeDlgFragment();
        Bundle args = new Bundle();
        // A null list is stored as an empty one, so the range page always gets a list.
        args.putSerializable(TAG_VALUE_RANGE_LIST, valueRangeList != null ? valueRangeList : new ArrayList<ValueRange>());
        if (color != null) {
            // The colour is stored only when given; onCreate otherwise takes the red colour from
            // resources.
            args.putInt(TAG_COLOR, color);
        }
        args.putInt(TAG_RESTRICTION, valueRangeRestriction);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, 0);

        color = getArguments() != null && getArguments().containsKey(TAG_COLOR) ? getArguments().getInt(TAG_COLOR) : getResources().getColor(R.color.additio_red);
        // Without arguments the restriction is 0, which allows any range.
        int restriction = getArguments() != null ? getArguments().getInt(TAG_RESTRICTION, 0) : 0;
        // The cast is unchecked: the bundle holds whatever newInstance stored, which is always an
        // ArrayList.
        ArrayList<ValueRange> valueRanges = getArguments() != null && getArguments().containsKey(TAG_VALUE_RANGE_LIST)
                ? (ArrayList<ValueRange>) getArguments().getSerializable(TAG_VALUE_RANGE_LIST) : new ArrayList<ValueRange>();

        // Both pages get the same colour, so the copied values and the editor match.
        valueRangePage = ValueRangeDlgPager.newInstance(valueRanges, color, ValueRangeDlgPager.MODE_COLUMN_CONFIG, restriction);
        conditionalValuesPage = ValueRangeDlgPagerValuesList.newInstance(color);

        // The pages are kept in fields, so the instance is retained across configuration changes.
        setRetainInstance(true);

        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("ValueRangeDlgFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestFeature has to run before the dialog's content is set, and that happens only
        // after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A tap outside cannot close the dialog, so the list can only be handed out through the
        // checks in back().
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View rootView = inflater.inflate(R.layout.dlgfragment_value_range, container, false);

        txtTitle = (TypefaceTextView) rootView.findViewById(R.id.txt_title);

        LinearLayout llBack = (LinearLayout) rootView.findViewById(R.id.ll_back);
        llBack.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                back();
            }
        });

        pager = (NonSwipeableViewPager) rootView.findViewById(R.id.pager);
        // The order fixes the indices used by changePagerPage: 0 ranges, 1 conditional values.
        PagerAdapter pagerAdapter = new PagerAdapter(getChildFragmentManager());
        pagerAdapter.addFragment(valueRangePage);
        pagerAdapter.addFragment(conditionalValuesPage);
        pager.setAdapter(pagerAdapter);

        // Called after txtTitle and pager are assigned, because changePagerPage uses both. This
        // restores the page and its title after rotation.
        changePagerPage(pagerCurrentPage);

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Only the key-down event runs back(), so one press acts once. Returning true
                // stops the dialog's own cancel on back.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    back();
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
        // Only phones are resized after a configuration change; tablets keep the size set in
        // onResume.
        if (getActivity() != null && !((AppCommons) getActivity().getApplicationContext()).getIsTablet()) {
            setDialogDimensions();
        }
    }

    @Override
    public void onDestroyView() {
        // A retained dialog fragment would otherwise receive the old dialog's dismiss message when
        // its view is torn down on rotation, and close itself.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * 0 shows the range editor and 1 the list of conditional values; other values are ignored.
     */
    public void changePagerPage(int page) {
        // The title is chosen first. An unknown page returns before the state or the pager change,
        // so pagerCurrentPage always holds 0 or 1.
        switch (page) {
            case 0:
                txtTitle.setText(getString(R.string.columnConfig_selectConditionalValue));
                break;
            case 1:
                txtTitle.setText(getString(R.string.valueRange_load_conditional_value));
                break;
            default:
                return;
        }
        pagerCurrentPage = page;
        pager.setCurrentItem(page, true);
    }

    /**
     * Called by the conditional values page with copies of the chosen value's ranges.
     */
    public void addConditionalValueFromList(ArrayList<ValueRange> valueRangeList) {
        // Replaces the list on the range page; the change shows up in hasChanges when going back.
        valueRangePage.setValueRangeList(valueRangeList);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The row pickers of the range page report here; the values go to that page.
        if (requestCode == 22) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("RowIndex")) {
                // The extra is read as Object and unboxed, so a non-integer value would fail at
                // this cast.
                int rowIndex = (int) data.getExtras().get("RowIndex");
                String iconName = data.getExtras().containsKey("IconName") ? (String) data.getExtras().get("IconName") : "";
                valueRangePage.updateValueRangeText(iconName, rowIndex);
            }
        } else if (requestCode == 68 || requestCode == 69) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("numericValue") && data.getExtras().containsKey("position")) {
                // "nothing" clears the bound.
                Double value = data.getExtras().containsKey("nothing") ? null : data.getExtras().getDouble("numericValue");
                // The same position extra chooses the row for both bounds. 68 sets the lower bound
                // and 69 the upper one.
                Integer rowIndex = (Integer) data.getExtras().get("position");
                if (requestCode == 68) {
                    valueRangePage.updateValueRangeFromValue(value, rowIndex);
                } else {
                    valueRangePage.updateValueRangeToValue(value, rowIndex);
                }
            }
        } else if (requestCode == 70) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("value") && data.getExtras().containsKey("position")) {
                String text = "";
                // When "nothing" is present or the value is null, the row text is cleared to an
                // empty string.
                if (!data.getExtras().containsKey("nothing") && data.getExtras().getString("value") != null) {
                    text = data.getExtras().getString("value");
                }
                valueRangePage.updateValueRangeText(text, (Integer) data.getExtras().get("position"));
            }
        }

        // super runs after the page has been updated; the codes above are not consumed.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On the conditional values page, back returns to the ranges. On the ranges page the list is
     * validated and, when valid, returned to the target fragment.
     */
    private void back() {
        // Validation runs only on page 0, so leaving the list page never triggers the warning.
        if (pagerCurrentPage != 0) {
            changePagerPage(0);
            return;
        }

        // An invalid list keeps the dialog open with a warning; nothing is returned.
        if (!valueRangePage.isValueRangeListValid()) {
            new CustomAlertDialog(this, null).showWarningDialog(getString(R.string.alert), getString(R.string.conditionalValueEditor_invalidRanges));
            return;
        }

        // An unchanged list, or no target, closes the dialog without sending a result. The list is
        // copied into a new ArrayList, so the receiver does not share the page's own list object.
        if (valueRangePage.hasChanges() && getTargetFragment() != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(TAG_VALUE_RANGE_LIST, new ArrayList<>(valueRangePage.getValueRangeList()));
            Intent intent = new Intent();
            intent.putExtras(bundle);
            // Called directly, so the target has handled the result before dismiss runs.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }

        dismiss();
    }
}
