/*
 * Shows and edits the color ranges of one kind, background or text, for ColorRangeDlgFragment
 * inside a swipe list. onCreate keeps only the ranges whose background flag matches this page. The
 * footer button appends a new range with zero bounds and a random palette color. The edit icon
 * toggles editMode, and the adapter's delete callback removes a row only while that mode is on.
 * The parent dialog changes rows through the update methods by position and reads
 * getColorRangeList and isColorRangeListValid when it closes.
 */
package com.melsavik.dialog;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melsavik.adapter.ColorRangeListAdapter;
import com.melsavik.additio.R;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.BaseSwipeListViewListener;
import com.melsavik.custom.SwipeListView;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.Constants;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.model.ColorRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ColorRangeDlgPager extends AdditioFragment {

    private Context context;
    private View rootView;
    /**
     * Selects which kind of range this page holds and which palette new ranges draw from.
     */
    private Boolean isBackgroundColor;
    private ArrayList<ColorRange> mColorRangeList;
    private SwipeListView lvColorRangeListView;
    private ColorRangeListAdapter colorRangeListAdapter;
    private Integer color;
    /**
     * Turned on and off by the edit icon and set back to false after every add or delete.
     * Deletions are ignored while it is false.
     */
    private Boolean editMode = false;

    public ColorRangeDlgPager() {
    }

    /**
     * The list is copied into an ArrayList because Bundle.putSerializable needs a Serializable
     * type. color is unboxed by putInt, so it must not be null; ColorRangeDlgFragment assigns its
     * color before creating the pages.
     */
    public static ColorRangeDlgPager newInstance(List<ColorRange> colorRangeList, Boolean isBackgroundColor, Integer color) {

        ColorRangeDlgPager colorRangeDlgPager = new ColorRangeDlgPager();
        Bundle args = new Bundle();

        args.putSerializable("ColorRangeList", new ArrayList<>(colorRangeList));
        args.putBoolean("isBackgroundColor", isBackgroundColor);
        args.putInt("color", color);

        colorRangeDlgPager.setArguments(args);

        return colorRangeDlgPager;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // With no flag in the arguments, the page acts as the text-color page.
        this.isBackgroundColor = (getArguments() != null && getArguments().containsKey("isBackgroundColor") ? getArguments().getBoolean("isBackgroundColor") : false);

        if (getArguments() != null && getArguments().containsKey("ColorRangeList")) {

            ArrayList<ColorRange> colorRangeList = (ArrayList<ColorRange>) getArguments().getSerializable("ColorRangeList");

            this.mColorRangeList = new ArrayList<>();

            for (ColorRange colorRange : colorRangeList) {

                // A range with a null background flag matches neither page, so it is left out of
                // both.
                if (colorRange.getIsBackgroundColor() != null && colorRange.getIsBackgroundColor().equals(isBackgroundColor)) this.mColorRangeList.add(colorRange);
            }
        }

        this.color = (getArguments() != null && getArguments().containsKey("color") ? getArguments().getInt("color") : getResources().getColor(R.color.additio_red));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        this.context = getActivity().getApplicationContext();

        rootView = inflater.inflate(R.layout.dlgfragment_color_range_pager, container, false);

        lvColorRangeListView = (SwipeListView) rootView.findViewById(R.id.lv_color_ranges);

        ImageView ivEditColorRanges = (ImageView) rootView.findViewById(R.id.iv_edit_ranges);
        // MULTIPLY blends the icon's pixels with the accent color.
        ivEditColorRanges.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));

        ivEditColorRanges.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // A second press turns edit mode off again.
                editMode = !editMode;

                lvColorRangeListView.swipeAllItems();
            }
        });

        // The footer holding the add button is inflated with the application context and no
        // parent. It sits after the last range row.
        View footerView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_marktype_footer, null, false);
        lvColorRangeListView.addFooterView(footerView);

        ImageView ivAddMarkType = (ImageView) footerView.findViewById(R.id.iv_add_marktype);
        ivAddMarkType.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A new range covers from 0 (included) to 0 (excluded). Its position is the
                // current list size, so with three ranges it gets position 3.
                ColorRange colorRange = new ColorRange();

                colorRange.setFromIncluded(true);
                colorRange.setToIncluded(false);
                colorRange.setPosition(mColorRangeList.size());
                colorRange.setFromValue(0d);
                colorRange.setToValue(0d);
                colorRange.setIsBackgroundColor(isBackgroundColor);

                Random random = new Random();

                // Each index is drawn from the whole of its own palette.
                int colorIndex = random.nextInt(Constants.COLORS_RANGE_BACKGROUND.length);
                int textColorIndex = random.nextInt(Constants.COLORS_RANGE_TEXT.length);

                // Only the index for this page's palette is used. The entry's first character is
                // dropped, the same way updateColorRangeColor stores colors.
                colorRange.setColor((isBackgroundColor ? Constants.COLORS_RANGE_BACKGROUND[colorIndex] : Constants.COLORS_RANGE_TEXT[textColorIndex]).substring(1));

                mColorRangeList.add(colorRange);

                // Adding a row also closes any open rows and leaves edit mode.
                lvColorRangeListView.closeAllItems();

                editMode = false;

                colorRangeListAdapter.notifyDataSetChanged();

                // setSelection is posted so it runs after the list has picked up the new data. The
                // index equals the new size, which is the footer row, so the list scrolls to its
                // end.
                lvColorRangeListView.post(new Runnable() {

                    public void run() {

                        lvColorRangeListView.setSelection(mColorRangeList.size());
                    }
                });
            }
        });

        // UPDATE LABELS WITH COLOR

        TypefaceTextView tvColorRangePickerIcon = (TypefaceTextView) rootView.findViewById(R.id.title_picker_icon);
        tvColorRangePickerIcon.setTextColor(color);

        TypefaceTextView tvFromValueTitle = (TypefaceTextView) rootView.findViewById(R.id.tv_from_value_title);
        tvFromValueTitle.setTextColor(color);

        TypefaceTextView tvFromIncludedTitle = (TypefaceTextView) rootView.findViewById(R.id.tv_from_included_title);
        tvFromIncludedTitle.setTextColor(color);

        TypefaceTextView tvToValueTitle = (TypefaceTextView) rootView.findViewById(R.id.tv_to_value_title);
        tvToValueTitle.setTextColor(color);

        TypefaceTextView tvToIncludedTitle = (TypefaceTextView) rootView.findViewById(R.id.tv_to_included_title);
        tvToIncludedTitle.setTextColor(color);

        TypefaceTextView tvColorTitle = (TypefaceTextView) rootView.findViewById(R.id.tv_color_title);
        tvColorTitle.setTextColor(color);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // The adapter is built only once per fragment instance, so it survives repeated calls of
        // this method.
        if (colorRangeListAdapter == null) {

            colorRangeListAdapter = new ColorRangeListAdapter(context, mColorRangeList, R.layout.list_item_color_range, new ColorRangeListAdapter.ISwipeActions() {

                @Override
                public void onDeletedItem(int position) {

                    // Removes by list position, closes every row and leaves edit mode before
                    // refreshing.
                    if (editMode) {

                        mColorRangeList.remove(position);
                        lvColorRangeListView.closeAllItems();

                        editMode = false;

                        colorRangeListAdapter.notifyDataSetChanged();
                    }
                }
            });

            colorRangeListAdapter.setColor(color);

            // Set dialog fragment
            colorRangeListAdapter.setDialogFragment((ColorRangeDlgFragment) getParentFragment());

            lvColorRangeListView.setAdapter(colorRangeListAdapter);
        }

        // None of these callbacks changes any state; a few only write debug logs.
        lvColorRangeListView.setSwipeListViewListener(new BaseSwipeListViewListener() {

            @Override
            public void onOpened(final int position, boolean toRight) {

            }

            @Override
            public void onClosed(final int position, boolean fromRight) {

            }

            @Override
            public void onListChanged() {

            }

            @Override
            public void onMove(final int position, float x) {

            }

            @Override
            public void onStartOpen(int position, int action, boolean right) {

                Log.d("swipe", String.format("onStartOpen %d - action %d", position, action));
            }

            @Override
            public void onStartClose(int position, boolean right) {

                Log.d("swipe", String.format("onStartClose %d", position));
            }

            @Override
            public void onClickFrontView(final int position) {

                Log.d("swipe", String.format("onClickFrontView %d", position));
            }

            @Override
            public void onClickBackView(int position) {

                Log.d("swipe", String.format("onClickBackView %d", position));
            }

            @Override
            public void onDismiss(final int[] reverseSortedPositions) {

            }
        });

        // Runs only when this page has no ranges. When the task finishes it refreshes the adapter.
        if (mColorRangeList.size() < 1) loadColorRangeList();

        super.onActivityCreated(savedInstanceState);
    }

    public ArrayList<ColorRange> getColorRangeList() {
        return mColorRangeList;
    }

    /**
     * An empty list counts as valid. The loop stops at the first range whose isValid returns
     * false.
     */
    public Boolean isColorRangeListValid() {

        Boolean result = true;

        for (ColorRange colorRange : mColorRangeList) {

            if (!colorRange.isValid()) {

                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Ignored when the list is empty. Otherwise the position must be in range. The first character
     * is stripped, so "#336699" is stored as "336699".
     */
    public void updateColorRangeColor(String color, int position) {

        if (mColorRangeList.size() > 0) {

            ColorRange colorRange = mColorRangeList.get(position);
            colorRange.setColor(color.substring(1));

            colorRangeListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Unlike updateColorRangeColor, this has no empty-list check, so the position must be a valid
     * index.
     */
    public void updateColorRangeFromValue(Double value, int position) {

        ColorRange colorRange = mColorRangeList.get(position);
        colorRange.setFromValue(value);

        colorRangeListAdapter.notifyDataSetChanged();
    }

    /**
     * The position must be a valid index into this page's list. The end bound is stored without
     * any comparison to the start bound.
     */
    public void updateColorRangeToValue(Double value, int position) {

        ColorRange colorRange = mColorRangeList.get(position);
        colorRange.setToValue(value);

        colorRangeListAdapter.notifyDataSetChanged();
    }

    private void loadColorRangeList() {

        // The background step only raises the worker thread's priority. onPostExecute then tells
        // the adapter to redraw.
        AdditioAsyncTask additioAsyncTask = new AdditioAsyncTask() {

            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {

            }

            @Override
            public void doInBackground() {

                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            }

            @Override
            public void onPostExecute() {

                if (mSavedWithoutErrors) {

                    colorRangeListAdapter.notifyDataSetChanged();
                }
            }
        };

        additioAsyncTask.execute();

        if (!additioAsyncTask.isShutdown())
            additioAsyncTask.shutdown();
    }
}
