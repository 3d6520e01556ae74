/*
 * Draws one grid header cell that lists a column's skill acronyms, each tinted with its skill's
 * color, or shows a gray hint when there are none. updateViewFromModel reads a ColumnConfig and
 * keeps the first color of each distinct acronym in two parallel lists. It also sets the cell's
 * size, colors, listeners and tag, and registers the view on the config. onDraw fills the
 * background, draws a top separator line and passes the text to drawText. drawText builds a
 * throwaway TextView inside a RelativeLayout, lays it out to the padded width and draws it onto
 * the canvas. Width and height come only from setWidth and setHeight, so they must be set before
 * the first draw.
 */
package com.melsavik.widgets.grid;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsavik.additio.R;
import com.melsavik.grid.GridHeaderColumnConfigCallback;
import com.melsavik.helper.Helper;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.Skill;

import java.util.ArrayList;

public class GridColumnConfigSkillCellView extends View {

    private Context mContext;
    private Resources mResources;

    private int mWidth;
    private int mHeight;
    /**
     * The default of 8 is replaced in init by the grid_standardskill_column_padding dimension, and
     * drawText applies it on both the left and right of the text.
     */
    private int mPadding = 8;

    private Paint mBackgroundPaint;
    private int mBackgroundColor;

    private Paint mLineSeparatorPaint;

    private TextPaint mHeaderTextPaint;
    private int mHeaderTextColor;
    private Typeface mHeaderTypeface;
    private int mHeaderTextSize;

    /**
     * Loaded from assets in init for each instance; updateViewFromModel picks interLight as the
     * header typeface.
     */
    protected Typeface interRegular;
    protected Typeface interLight;
    protected Typeface interBold;

    private int mHintTextSize;
    private String mHintText;

    /**
     * Parallel to mColorArrayList: the color at index i belongs to the acronym at index i, and
     * getSpanText relies on this when placing spans.
     */
    private ArrayList<String> mAcronymArrayList = new ArrayList<>();
    private ArrayList<String> mColorArrayList = new ArrayList<>();

    private int mColumnConfigSkillTextSize;
    private int mColumnConfigTitleBackgroundColor;

    public GridColumnConfigSkillCellView(Context context) {
        this(context, null);
    }

    public GridColumnConfigSkillCellView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridColumnConfigSkillCellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // When a View does not have a background or anything to draw, it will not have a chance
        // to draw anything. We call this method to flag false the WILL_NOT_DRAW cache flag and
        // trigger the onDraw() method to be called.
        setWillNotDraw(false);
        mContext = context;
        mResources = mContext.getResources();

        init();
    }
    /**
     * Only stores the value; nothing is invalidated or remeasured. onDraw reads it to size the
     * background, separator and text area.
     */
    public void setWidth(int width) {
        mWidth = width;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    private void init () {
        mBackgroundPaint = new Paint();

        mLineSeparatorPaint = new Paint();
        mLineSeparatorPaint.setColor(getContext().getResources().getColor(R.color.grid_background));
        mLineSeparatorPaint.setStrokeWidth(1);

        mHeaderTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        interRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/inter_regular.ttf");
        interLight = Typeface.createFromAsset(mContext.getAssets(), "fonts/inter_light.ttf");
        interBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/inter_bold.ttf");

        // HINT TEXT SIZE
        mHintTextSize = (int) Helper.getFloatValueFromDimension(mContext.getResources(), R.dimen.grid_hint_text_size);
        mHintText = mContext.getResources().getString(R.string.standards_skills);

        mColumnConfigSkillTextSize = (int) Helper.getFloatValueFromDimension(mResources, R.dimen.grid_skill_text_size);
        mColumnConfigTitleBackgroundColor = mResources.getColor(R.color.list_background);

        mPadding = (int)mContext.getResources().getDimension(R.dimen.grid_standardskill_column_padding);
    }

    /**
     * Binds the cell to a column config: size, tag, listeners from the callback, deduplicated
     * acronyms with their colors, and text style. The view is then handed to the config with
     * setView, so the config can reach its cell later.
     */
    public void updateViewFromModel(ColumnConfig columnConfig, int width, int height, GridHeaderColumnConfigCallback callback) {
        setWidth(width);
        setHeight(height);

        // The tag carries the ColumnConfig, so the shared click and context-menu listeners can
        // tell which column was touched.
        setTag(columnConfig);
        setOnClickListener(callback.getColumnSkillOnClickListener());
        setOnCreateContextMenuListener(callback.getColumnSkillOnCreateContextMenuListener());

        ArrayList<String> acronymArray = new ArrayList<>();
        ArrayList<String> colorsArray = new ArrayList<>();

        // Acronyms are deduplicated in order of first appearance, and only the first skill's color
        // is kept; skills with acronyms A, B, A give [A, B] and [colorA, colorB].
        for (Skill skill: columnConfig.getDisplayableColumnConfigSkills()) {
            String acronym = skill.getAcronymDisplayable();
            if (!acronymArray.contains(acronym)) {
                acronymArray.add(acronym);
                colorsArray.add(skill.getColor());
            }
        }

        setAcronymArrayList(acronymArray);
        setColorArrayList(colorsArray);

        setBackgroundColor(mColumnConfigTitleBackgroundColor);
        setHeaderTextSize(mColumnConfigSkillTextSize);
        setTextTypeface(interLight);
        // Hidden columns get gray text; others use additio_new_black.
        setTextColor(columnConfig.isHidden() ? Color.GRAY : mContext.getResources().getColor(R.color.additio_new_black));

        columnConfig.setView(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Painted with mBackgroundPaint, whose color setBackgroundColor sets, instead of the
        // standard View background.
        canvas.drawRect(0, 0, mWidth, mHeight, mBackgroundPaint);
        canvas.drawLine(0,0, mWidth, 0, mLineSeparatorPaint);
        drawText(canvas);
    }

    private void drawText(Canvas canvas) {
        // The text area loses the padding on both sides, e.g. mWidth 120 with padding 8 leaves 104
        // pixels. drawText then shifts the canvas right by one padding so the area sits centered.
        int width = mWidth - (mPadding * 2);
        int height = mHeight;

        Spannable spannableText;
        // getSpanText always builds a new SpannableString and never returns null, so this branch
        // runs on every draw.
        if((spannableText = getSpanText()) != null) {
            TextView textView = new TextView(mContext);
            textView.setVisibility(VISIBLE);
            // An empty span means no acronyms were bound, so the hint string is shown in gray at
            // the hint text size.
            if(spannableText.length() > 0){
                mHeaderTextPaint.setTypeface(mHeaderTypeface);
                mHeaderTextPaint.setTextSize(mHeaderTextSize);
                mHeaderTextPaint.setColor(mContext.getResources().getColor(R.color.additio_new_black));

                textView.setTypeface(mHeaderTypeface);
                textView.setTextColor(mHeaderTextColor);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mHeaderTextSize);

                textView.setText(spannableText);
            } else {
                mHeaderTextPaint.setTypeface(mHeaderTypeface);
                mHeaderTextPaint.setTextSize(mHintTextSize);
                mHeaderTextPaint.setColor(Color.GRAY);

                textView.setTypeface(mHeaderTypeface);
                textView.setTextColor(Color.GRAY);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mHintTextSize);

                textView.setText(mHintText);
            }

            textView.setLineSpacing(0.0f, 1.0f);
            textView.setGravity(Gravity.CENTER);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setHorizontallyScrolling(false);
            textView.setMaxLines(1);

            textView.setLayoutParams(new ViewGroup.LayoutParams(width, height));

            RelativeLayout layout = new RelativeLayout(mContext);
            layout.setLayoutParams(new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            layout.setGravity(Gravity.CENTER);
            layout.addView(textView);

            // The measure pass with unspecified specs lets the RelativeLayout and TextView set up
            // their internal state. layout then fixes the final bounds to the padded text area.
            layout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            // Calculate the width and height and give your layout the dimensions
            layout.layout(0, 0, width, height);

            // The translation is undone right after drawing, so later drawing on this canvas is
            // not offset.
            canvas.translate(mPadding, 0);
            layout.draw(canvas);
            canvas.translate(-mPadding, 0);
        }
    }

    /**
     * Joins the acronyms with single spaces and puts a ForegroundColorSpan over each one, using
     * the color at the same index. The offsets assume each acronym takes exactly its length plus
     * one separating space, and that none has leading or trailing spaces that the trim would
     * remove.
     */
    private Spannable getSpanText() {
        String stringText="";
        for (String acronym: mAcronymArrayList){
            stringText += String.format(" %s",acronym);
        }

        // Removes the space added before the first acronym, so the first acronym starts at offset
        // 0.
        stringText = stringText.trim();

        SpannableString spanText = new SpannableString(stringText);
        int spanStartPosition = 0;
        int itemIndex = 0;
        for (String acronym: mAcronymArrayList){
            // For ["AB", "C"] the text is "AB C": the first span covers 0 to 2, and the next start
            // is 0 + 2 + 1 = 3, giving 3 to 4.
            int spanEndPosition  = spanStartPosition + acronym.length();
            // Acronyms with no color at their index, or with a null color, get no span and keep
            // the TextView's text color.
            if (mColorArrayList != null && itemIndex < mColorArrayList.size() && getColorArrayList().get(itemIndex) != null) {
                String colorString = getColorArrayList().get(itemIndex);
                // Strings longer than 7 characters, such as 8-digit ARGB values, get no span.
                if(colorString.length() <= 7) { // To avoid error on ParseColor
                    // Adds a missing '#', e.g. "FF0000" becomes "#FF0000". A string that still
                    // isn't valid is skipped, and that acronym keeps the TextView's text color.
                    if(!colorString.contains("#"))
                        colorString = String.format("#%s", colorString);

                    try {
                        spanText.setSpan(new ForegroundColorSpan(Color.parseColor(colorString)), spanStartPosition, spanEndPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (IllegalArgumentException e) {
                        // Malformed color: no span for this acronym.
                    }
                }
            }
            spanStartPosition += acronym.length() + 1;
            itemIndex++;
        }
        return spanText;
    }

    /**
     * Set the text size to be drawn.
     * @param textSize The size of the text.
     */
    public void setHeaderTextSize(int textSize) {
        // Also copied into mHeaderTextPaint; drawText reads mHeaderTextSize to size the TextView.
        mHeaderTextSize = textSize;
        mHeaderTextPaint.setTextSize(mHeaderTextSize);
    }

    /**
     * Set the text color to be drawn.
     * @param textColor
     */
    public void setHeaderTextColor(int textColor) {
        mHeaderTextColor = textColor;
        mHeaderTextPaint.setColor(mHeaderTextColor);
    }

    public void setTextColor(int textColor) {
        setHeaderTextColor(textColor);
    }
    /**
     * Set the typeface to be used.
     *
     * @param typeface The {@link Typeface} instance.
     */
    public void setHeaderTypeface(Typeface typeface) {
        mHeaderTypeface = typeface;
    }

    public void setTextTypeface(Typeface typeface) {
        setHeaderTypeface(typeface);
    }
    /**
     * Set the background color to be filled.
     *
     * @param backgroundColor
     */
    @Override
    public void setBackgroundColor(int backgroundColor) {
        // Overrides View.setBackgroundColor without calling super, so the color only reaches
        // mBackgroundPaint and onDraw paints it.
        mBackgroundColor = backgroundColor;
        mBackgroundPaint.setColor(mBackgroundColor);
    }

    public void setAcronymArrayList(ArrayList<String> acronymArrayList) {
        // Keeps the caller's list itself, so later changes to that list show up on the next draw.
        this.mAcronymArrayList = acronymArrayList;
    }

    public ArrayList<String>  getColorArrayList() {
        return mColorArrayList;
    }

    public void setColorArrayList(ArrayList<String> colorArrayList) {
        // Stored by reference; index i must match index i of the acronym list for each color to
        // land on the right acronym.
        this.mColorArrayList = colorArrayList;
    }
}
