/*
 * Draws one grid header cell showing a column's standard codes as a single space-separated line,
 * or a gray hint when there are none. updateViewFromModel builds the header text from the
 * ColumnConfig. It also sets size, tag, listeners, colors and whether a separator is drawn, and
 * registers the view on the config. onDraw fills the background and, when the flag is set, draws a
 * gray line along the top edge. drawText then lays out a throwaway TextView in a RelativeLayout at
 * the padded width and draws it onto the canvas. Width and height are read only from fields set by
 * setWidth and setHeight.
 */
package com.melsavik.widgets.grid;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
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
import com.melsavik.model.Standard;

public class GridColumnConfigStandardCellView extends View {

    private Context mContext;
    private Resources mResources;

    private int mWidth;
    private int mHeight;
    /**
     * The default of 8 is replaced in init by the grid_standardskill_column_padding dimension and
     * is applied on both sides of the text.
     */
    private int mPadding = 8;

    private Paint mBackgroundPaint;
    private int mBackgroundColor;

    private Paint mLineSeparatorPaint;

    private TextPaint mHeaderTextPaint;
    private int mHeaderTextColor;
    private Typeface mHeaderTypeface;
    private int mHeaderTextSize;

    protected Typeface interRegular;
    protected Typeface interLight;
    protected Typeface interBold;

    private int mHintTextSize;
    private String mHintText;

    /**
     * Boxed flag that onDraw unboxes, so it must not be set to null.
     */
    private Boolean mHasSeparator = false;

    /**
     * When null or empty, drawText shows mHintText in gray instead.
     */
    private String mHeaderText;

    private int mColumnConfigStandardTextSize;
    private int mColumnConfigTitleBackgroundColor;

    public GridColumnConfigStandardCellView(Context context) {
        this(context, null);
    }

    public GridColumnConfigStandardCellView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridColumnConfigStandardCellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        mResources = mContext.getResources();
        init();
    }

    private void init () {
        mBackgroundPaint = new Paint();

        mLineSeparatorPaint = new Paint();
        mLineSeparatorPaint.setColor(Color.GRAY);
        mLineSeparatorPaint.setStrokeWidth(1);

        mHeaderTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        interRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/inter_regular.ttf");
        interLight = Typeface.createFromAsset(mContext.getAssets(), "fonts/inter_light.ttf");
        interBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/inter_bold.ttf");

        // HINT TEXT SIZE
        mHintTextSize = (int) Helper.getFloatValueFromDimension(mContext.getResources(), R.dimen.grid_hint_text_size);
        mHintText = mContext.getResources().getString(R.string.standards_title);

        mColumnConfigStandardTextSize = (int) Helper.getFloatValueFromDimension(mResources, R.dimen.grid_standard_text_size);
        mColumnConfigTitleBackgroundColor = mResources.getColor(R.color.list_background);

        mPadding = (int)mContext.getResources().getDimension(R.dimen.grid_standardskill_column_padding);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The background uses mBackgroundPaint, set through setBackgroundColor, rather than the
        // View background.
        canvas.drawRect(0, 0, mWidth, mHeight, mBackgroundPaint);
        if (getHasSeparator()) {
            canvas.drawLine(0, 0, mWidth, 0, mLineSeparatorPaint);
        }
        drawText(canvas);
    }

    private void drawText(Canvas canvas) {
        // For example, mWidth 90 with padding 8 gives a 74-pixel text area, shifted right by 8
        // when drawn.
        int width = mWidth - (mPadding * 2);
        int height = mHeight;

        // A new TextView and RelativeLayout are built on each draw and used only to lay out and
        // render the text.
        TextView textView = new TextView(mContext);
        textView.setVisibility(VISIBLE);

        if(mHeaderText != null && !mHeaderText.isEmpty()){
            mHeaderTextPaint.setTypeface(mHeaderTypeface);
            mHeaderTextPaint.setTextSize(mHeaderTextSize);
            mHeaderTextPaint.setColor(mContext.getResources().getColor(R.color.additio_new_black));

            textView.setTypeface(mHeaderTypeface);
            textView.setTextColor(mHeaderTextColor);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mHeaderTextSize);

            // Trimmed here as well, so text set directly through setHeaderText also loses its
            // outer spaces.
            textView.setText(mHeaderText.trim());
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

        // Measuring with unspecified specs runs the measure pass; layout then fixes the bounds to
        // the padded area whatever size was measured.
        layout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // Calculate the width and height and give your layout the dimensions
        layout.layout(0, 0, width, height);

        // Undone after drawing, so the offset does not carry into later drawing on this canvas.
        canvas.translate(mPadding, 0);
        layout.draw(canvas);
        canvas.translate(-mPadding, 0);
    }

    /**
     * Only stores the value; no invalidate or relayout happens here, and onDraw reads it.
     */
    public void setWidth(int width) {
        mWidth = width;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public void setHeaderTextSize(int textSize) {
        mHeaderTextSize = textSize;
        mHeaderTextPaint.setTextSize(mHeaderTextSize);
    }

    public void setHeaderTextColor(int textColor) {
        mHeaderTextColor = textColor;
        mHeaderTextPaint.setColor(mHeaderTextColor);
    }

    public void setTextColor(int textColor) {
        setHeaderTextColor(textColor);
    }

    public void setHeaderText(String headerText) {
        mHeaderText = headerText;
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
        // Overrides View.setBackgroundColor without calling super, so only mBackgroundPaint
        // changes and onDraw paints it.
        mBackgroundColor = backgroundColor;
        mBackgroundPaint.setColor(mBackgroundColor);
    }

    public Boolean getHasSeparator() {
        return mHasSeparator;
    }

    public void setHasSeparator(Boolean hasSeparator) {
        mHasSeparator = hasSeparator;
    }

    /**
     * Binds the cell to a column config. The config is both the tag read by the shared listeners
     * and the owner told about this view through setView.
     */
    public void updateViewFromModel(ColumnConfig columnConfig, int width, int height, Boolean hasSeparator, GridHeaderColumnConfigCallback callback) {
        setWidth(width);
        setHeight(height);

        setTag(columnConfig);
        setOnClickListener(callback.getColumnStandardOnClickListener());
        setOnCreateContextMenuListener(callback.getColumnStandardOnCreateContextMenuListener());

        StringBuilder columnHeaderHtml = new StringBuilder();
        // Codes are appended with a trailing space and null codes are skipped. Codes A1, null, B2
        // give "A1 B2 ", which is trimmed to "A1 B2"; duplicates are kept.
        for (Standard standard: columnConfig.getDisplayableColumnConfigStandards()) {
            if (standard.getCode() != null)
                columnHeaderHtml.append(String.format("%s ", standard.getCode()));
        }
        setHeaderText(columnHeaderHtml.toString().trim());

        setBackgroundColor(mColumnConfigTitleBackgroundColor);
        setHeaderTextSize(mColumnConfigStandardTextSize);
        setTextTypeface(interLight);
        // A null here would make onDraw throw when it unboxes the flag.
        setHasSeparator(hasSeparator);
        // Hidden columns get gray text; others use additio_new_black.
        setTextColor(columnConfig.isHidden() ? Color.GRAY : mContext.getResources().getColor(R.color.additio_new_black));

        columnConfig.setView(this);
    }
}
