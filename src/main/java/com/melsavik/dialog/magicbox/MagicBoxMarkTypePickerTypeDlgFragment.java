/*
 * Shows a dialog listing the possible values of one mark type so the user can pick a value for a
 * single column entry, and reports the choice back to the target fragment. newInstance packs the
 * group, column value and mark type into arguments; onCreate unpacks them; onCreateView inflates
 * and styles the layout; and onActivityCreated loads the values on a background task, fills the
 * list, highlights the current value and scrolls to it. Tapping a value or the "nothing" option
 * sends RESULT_OK through the target fragment's onActivityResult. Any other dismissal sends
 * RESULT_CANCELED, and the mResultSent flag keeps the two paths apart.
 */
package com.melsavik.dialog.magicbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.melsavik.adapter.MarkTypeValueListAdapter;
import com.melsavik.adapter.MarkTypeValueListItem;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.custom.component.MagicBoxColumnValue;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.model.Group;
import com.melsavik.model.MarkType;
import com.melsavik.model.MarkTypeValue;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Results go straight to getTargetFragment(), which is used without a null check, so the caller
 * must set a target fragment and request code before showing the dialog.
 */
public class MagicBoxMarkTypePickerTypeDlgFragment extends CustomDialogFragment {

    private View rootView;
    /**
     * Lets the anonymous listeners, runnables and callbacks reach the fragment's fields and
     * methods.
     */
    private MagicBoxMarkTypePickerTypeDlgFragment self = this;

    /**
     * Holds the application context taken in onCreateView; the adapter, the default color and the
     * tablet check all use it.
     */
    private Context context;
    private ListView markTypeValueList;
    private Group group;
    /**
     * Holds the loaded values so a tapped row can be mapped back to its MarkTypeValue; the list
     * beside it holds the row items the adapter displays, and both are cleared and refilled in
     * place on each load rather than reassigned.
     */
    private ArrayList<MarkTypeValue> markTypeValues;
    private MarkType markType;
    private ArrayList<MarkTypeValueListItem> markTypeValueListItems;
    private MarkTypeValueListAdapter markTypeValueListAdapter;
    private MagicBoxColumnValue columnValue;

    private TypefaceTextView txtStudent;
    private TypefaceTextView txtColumn;
    private TypefaceTextView txtNothing;
    private TypefaceTextView txtComment;
    private CheckBox cbJumpStudent;
    /**
     * Sets the initial state of the jump checkbox; newInstance always passes false.
     */
    private Boolean jumpToNextStudent = false;
    /**
     * Set to true just before dismiss() whenever a choice is sent, so onDismiss does not also send
     * a cancel result.
     */
    private Boolean mResultSent = false;
    private View viewLine;
    private RelativeLayout rlJumpStudent;
    private RelativeLayout rlComment;

    /**
     * Stores each argument as a Serializable; onCreate reads them back under the same keys.
     */
    public static MagicBoxMarkTypePickerTypeDlgFragment newInstance(Group group,
                                                                    MagicBoxColumnValue columnValue, MarkType markType) {

        MagicBoxMarkTypePickerTypeDlgFragment f = new MagicBoxMarkTypePickerTypeDlgFragment();
        Bundle args = new Bundle();
        args.putSerializable("Group", group);
        args.putSerializable("MagicBoxColumnValue", columnValue);
        args.putSerializable("MarkType", markType);
        args.putBoolean("jumpToNextStudent", false);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, R.style.GridDefaultDialog);
        // Each key is read only when present, so a missing argument leaves its field null, or
        // false for the jump flag. columnValue must be present, because initializeViews calls
        // getComment on it without a check.
        if (getArguments() != null && getArguments().containsKey("Group")) {
            group = (Group) getArguments().getSerializable("Group");
        }

        if (getArguments() != null && getArguments().containsKey("MagicBoxColumnValue")) {
            columnValue = (MagicBoxColumnValue) getArguments().getSerializable("MagicBoxColumnValue");
        }

        if (getArguments() != null && getArguments().containsKey("MarkType")) {
            markType = (MarkType) getArguments().getSerializable("MarkType");
        }

        if (getArguments() != null && getArguments().containsKey("jumpToNextStudent")) {
            jumpToNextStudent = getArguments().getBoolean("jumpToNextStudent");
        }

        // The lists exist before the adapter is built in onActivityCreated; the async load fills
        // them later.
        markTypeValueListItems = new ArrayList<MarkTypeValueListItem>();
        markTypeValues = new ArrayList<MarkTypeValue>();
        // Logs a breadcrumb to Crashlytics outside development mode only.
        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("MagicBoxMarkTypePickerTypeDlgFragment");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The title is removed and the window background made transparent, so only the inflated
        // layout is drawn.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        context = getActivity().getApplicationContext();
        rootView = inflater.inflate(R.layout.dlgfragment_mark_type_picker_type, container, false);

        // bindViews must run first, because the other two methods use the fields it sets.
        bindViews();
        initializeViews();
        setColorToViews();

        return rootView;
    }

    private void bindViews() {
        markTypeValueList = rootView.findViewById(R.id.lv_mark_type_values);
        txtStudent = rootView.findViewById(R.id.txt_student);
        txtColumn = rootView.findViewById(R.id.txt_column);
        txtNothing = rootView.findViewById(R.id.txt_nothing);
        cbJumpStudent = rootView.findViewById(R.id.chck_jump_to_next_student);
        rlJumpStudent = rootView.findViewById(R.id.rl_jump_to_next_student);
        rlComment = rootView.findViewById(R.id.rl_comment);
        viewLine = rootView.findViewById(R.id.view_comment_divider);
        txtComment = rootView.findViewById(R.id.txt_comment);
    }

    private void initializeViews() {
        markTypeValueList = rootView.findViewById(R.id.lv_mark_type_values);
        txtStudent.setVisibility(View.GONE);
        txtColumn.setVisibility(View.GONE);
        // The "nothing" option returns RESULT_OK with a null MarkTypeValue and a null index, so
        // the target receives a choice of no value instead of a cancel. The debounce ignores
        // repeated taps that come within the configured interval.
        txtNothing.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {

                Intent intentResult = new Intent();
                Bundle bundle = new Bundle();
                if (columnValue != null)
                    bundle.putSerializable("MagicBoxColumnValue", columnValue);
                bundle.putSerializable("MarkTypeValue", null);
                bundle.putBoolean("jumpToNextStudent", cbJumpStudent.isChecked());
                bundle.putSerializable("MarkTypeIndex", null);
                intentResult.putExtras(bundle);
                self.getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intentResult);
                mResultSent = true;
                self.dismiss();
            }
        });
        // The jump row is hidden, but its checkbox is still read when a result is sent, so the
        // flag passed in the arguments is returned unchanged.
        rlJumpStudent.setVisibility(View.GONE);
        cbJumpStudent.setChecked(jumpToNextStudent);
        // The comment block appears only when the column value has a non-empty comment; the
        // scrolling movement method lets long text scroll inside its fixed-size view.
        if (!TextUtils.isEmpty(columnValue.getComment())) {
            rlComment.setVisibility(View.VISIBLE);
            txtComment.setText(columnValue.getComment());
            txtComment.setMovementMethod(new ScrollingMovementMethod());
            txtComment.setFocusable(false);
        } else {
            rlComment.setVisibility(View.GONE);
        }
    }

    private void setColorToViews() {
        // The group's color overrides the default red when a group was passed.
        int color = ContextCompat.getColor(context, R.color.additio_red); //Default color
        if (group != null) {
            color = group.getRGBColor();
        }
        txtNothing.setTextColor(color);
        // mutate() gives this checkbox its own background drawable, so the color filter does not
        // tint other views that share the same drawable.
        cbJumpStudent.getBackground().mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        viewLine.setBackgroundColor(color);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The adapter is built once over markTypeValueListItems; later loads only refill that list
        // and notify the adapter.
        if (markTypeValueListAdapter == null) {
            markTypeValueListAdapter = new MarkTypeValueListAdapter(context, markTypeValueListItems, R.layout.list_item_mark_type_value);
            markTypeValueList.setAdapter(markTypeValueListAdapter);
        }

        // The callback runs in onPostExecute, and only if the background load raised no exception.
        loadMarkTypeValueList(markType, new MagicBoxMarkTypeCallback() {
            @Override
            public void run(List<MarkTypeValue> markTypeValueList) {
                markTypeValues.clear();
                markTypeValueListItems.clear();

                markTypeValues.addAll(markTypeValueList);

                int selectionPosition = 0;
                Boolean valueFound = false;
                int itemPosition = 0;
                for (MarkTypeValue markTypeValue : markTypeValueList) {
                    MarkTypeValueListItem markTypeValueListItem = MarkTypeValueListItem.convertMarkTypeValue(markTypeValue);
                    // A row is highlighted only when both its numeric value and its name match the
                    // column's numeric and text values.
                    markTypeValueListItem.setSelected(markTypeValue.getNumericValue() != null && markTypeValue.getNumericValue().equals(columnValue.getNumericValue()) &&
                            markTypeValue.getName() != null && markTypeValue.getName().equals(columnValue.getTextValue()));

                    // The scroll target depends on the numeric value alone. itemPosition counts
                    // the rows before the first numeric match. For values 10, 9.5 and 9 with a
                    // column value of 9.5, the first row raises it to 1 and the count then stops,
                    // so selectionPosition is 1. With no match, the list scrolls to position 0.
                    if (markTypeValue.getNumericValue() != null && markTypeValue.getNumericValue().equals(columnValue.getNumericValue()))
                        valueFound = true;
                    if (!valueFound)
                        itemPosition++;

                    markTypeValueListItems.add(markTypeValueListItem);
                }

                if (valueFound)
                    selectionPosition = itemPosition;

                self.markTypeValueListAdapter.notifyDataSetChanged();

                selectItemByPosition(selectionPosition);
            }
        });

        markTypeValueList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Get Marktypevalue
                MarkTypeValueListAdapter.ViewHolder holder = (MarkTypeValueListAdapter.ViewHolder) view.getTag();
                // The row is looked up by id first, then by name and numeric value. If both
                // lookups fail, the tap is ignored and the dialog stays open.
                MarkTypeValue markTypeValue = MarkTypeValue.getEntityFromIterableById(markTypeValues, holder.getId());
                if (markTypeValue == null) {
                    markTypeValue = MarkTypeValue.getMarkTypeValueFromIterable(markTypeValues, holder.getMarkTypeValue().getName(), holder.getNumericValue());
                }
                if (markTypeValue != null) {
                    Intent intentResult = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("MagicBoxColumnValue", columnValue);
                    bundle.putSerializable("MarkTypeValue", markTypeValue);
                    bundle.putBoolean("jumpToNextStudent", cbJumpStudent.isChecked());
                    // MarkTypeIndex is the tapped row's position in the list.
                    bundle.putSerializable("MarkTypeIndex", position);
                    intentResult.putExtras(bundle);
                    self.getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intentResult);
                    mResultSent = true;
                    self.dismiss();
                }
            }
        });
        super.onActivityCreated(savedInstanceState);
    }

    private void selectItemByPosition(final int selectionPosition) {
        // The first post waits until the list has laid out the new rows before scrolling. The
        // nested post then runs after setSelection has moved the list, so getFirstVisiblePosition
        // is current. For position 10 with first visible row 7, getChildAt(3) is focused.
        self.markTypeValueList.post(new Runnable() {
            @Override
            public void run() {
                // Scrolls so the chosen item lands about three rows below the top of the list. For
                // the first three positions the argument is negative. getChildAt takes an index
                // among the visible rows and may return null, which the check below allows for.
                self.markTypeValueList.setSelection(selectionPosition - 3);
                self.markTypeValueList.post(new Runnable() {
                    @Override
                    public void run() {
                        View selectedItem = self.markTypeValueList.getChildAt(selectionPosition - self.markTypeValueList.getFirstVisiblePosition());
                        if (selectedItem != null)
                            selectedItem.requestFocus();
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sizes the dialog each time it resumes, including the first time it is shown.
        setPickerMarkTypeDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a configuration change, only non-tablet devices are resized here; tablets keep
        // their size until the next onResume.
        Boolean isTablet = ((AppCommons) context.getApplicationContext()).getIsTablet();
        if (!isTablet) {
            setPickerMarkTypeDialogDimensions();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // A cancel carries only the column value, so the target can tell which entry the dialog
        // was opened for.
        if (!mResultSent) {
            Intent intentResult = new Intent();
            Bundle bundle = new Bundle();
            bundle.putSerializable("MagicBoxColumnValue", columnValue);
            intentResult.putExtras(bundle);
            self.getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, intentResult);
        }
        super.onDismiss(dialog);
    }

    /**
     * The anonymous task keeps a reference to this fragment through the callback, which is why the
     * lint warning is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadMarkTypeValueList(final MarkType markType, final MagicBoxMarkTypeCallback callback) {
        AdditioAsyncTask newTask = new AdditioAsyncTask() {
            // Stays true unless doInBackground throws. On failure no callback runs, so the list
            // keeps its previous contents.
            Boolean mSavedWithoutErrors = true;
            private List<MarkTypeValue> markTypeValues;

            @Override
            public void onPreExecute() {
                markTypeValues = new ArrayList<>();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                try {
                    // Picker and icon types copy their stored values. The numeric type builds its
                    // values from max down to min, and any other type yields an empty list.
                    if (markType.getType().equals(MarkType.MARK_TYPE_PICKER_TYPE)) {
                        markTypeValues.addAll(markType.getMarkTypeValueList());
                    } else if (markType.getType().equals(MarkType.MARK_TYPE_NUMERIC_TYPE)) {
                        // Create mark type values of numeric
                        DecimalFormat df = new DecimalFormat("0.##");
                        // With max 10, min 9 and interval 0.5, the loop yields 10, 9.5 and 9,
                        // named "10", "9.5" and "9" by the 0.## pattern. The loop ends only if the
                        // interval is positive.
                        Double value = markType.getNumericMaxValue();
                        while (value >= markType.getNumericMinValue()) {
                            MarkTypeValue newMarkTypeValue = new MarkTypeValue();
                            newMarkTypeValue.setMarkType(markType);
                            newMarkTypeValue.setName(df.format(value));
                            // Rounds to two decimals so drift from repeated subtraction does not
                            // leak into the stored value: 9.4999999 becomes round(949.99999) =
                            // 950, then 950 / 100 = 9.5.
                            newMarkTypeValue.setNumericValue((double) Math.round(value * 100) / 100);
                            markTypeValues.add(newMarkTypeValue);
                            value -= markType.getNumericInterval();
                        }
                    } else if (markType.getType().equals(MarkType.MARK_TYPE_ICON_TYPE)) {
                        markTypeValues.addAll(markType.getMarkTypeValueList());
                    }
                } catch (Exception ex) {
                    if (!Constants.DEVELOPMENT_MODE) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                    mSavedWithoutErrors = false;
                }
            }

            @Override
            public void onPostExecute() {
                if (mSavedWithoutErrors) {
                    callback.run(markTypeValues);
                }
            }
        };
        newTask.execute();
        if (!newTask.isShutdown()) {
            newTask.shutdown();
        }
    }

    /**
     * Hands the loaded values back to onActivityCreated once the background load finishes.
     */
    private interface MagicBoxMarkTypeCallback {
        void run(List<MarkTypeValue> markTypeValues);
    }
}
