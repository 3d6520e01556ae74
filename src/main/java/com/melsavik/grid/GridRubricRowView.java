/*
 * Shows one rubric row as a FrameLayout that inflates view_grid_rubric_row into itself and binds
 * five text views and a scroll container through ButterKnife. Callers fill the row through the
 * text setters, each of which also hides its view when the text is null or empty. Callers also
 * supply the drawing size through setWidth and setHeight. onDraw paints a base fill, an optional
 * overlay and separator strips beneath the inflated children, and a tap on the main text is
 * forwarded to the row itself.
 */
package com.melsavik.grid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;
import com.google.common.base.Strings;

public class GridRubricRowView extends FrameLayout {

    private Context mContext;
    /**
     * Reference to the row for the anonymous click listener, where this would name the listener
     * instead.
     */
    private GridRubricRowView self = this;
    private Paint mBackgroundPaint;
    private Paint mRealBackgroundPaint;
    /**
     * Null means onDraw paints no overlay.
     */
    private Integer mOverlayBackgroundColor;
    private Integer mRealBackgroundColor = -1;

    /**
     * Left and bottom widths stay 0, so only the right and top strips, sized in init from
     * dimension resources, are drawn.
     */
    private int mBorderLeft = 0;
    private int mBorderTop = 0;
    private int mBorderRight = 0;
    private int mBorderBottom = 0;
    private Paint mBorderPaint;
    private int mBorderColor;

    /**
     * Drawing extent in pixels, set only through setWidth and setHeight rather than from layout;
     * while both are 0 every rectangle in onDraw is empty.
     */
    private int mWidth;
    private int mHeight;

    @BindView(R.id.tv_grid_rubric_row_title)
    TypefaceTextView tvTitle;

    @BindView(R.id.tv_grid_rubric_row_text)
    TypefaceTextView tvText;

    @BindView(R.id.tv_grid_rubric_row_mark)
    TypefaceTextView tvMark;

    @BindView(R.id.tv_grid_rubric_row_skills)
    TypefaceTextView tvSkills;

    @BindView(R.id.tv_grid_rubric_row_standards)
    TypefaceTextView tvStandards;

    @BindView(R.id.scroll_grid_rubric_row)
    View scrollText;

    public GridRubricRowView(Context context) {
        this(context, null);
    }

    public GridRubricRowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public GridRubricRowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mContext = context;
        init();

    }

    /**
     * Binding must follow inflate because ButterKnife looks the ids up in the inflated tree, and
     * initializeViews and updateGroupColor then rely on those bound fields.
     */
    private void init() {

        mRealBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        mBorderColor = ContextCompat.getColor(mContext, R.color.grid_background);
        mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBorderPaint.setColor(mBorderColor);
        mBorderRight = (int) mContext.getResources().getDimension(R.dimen.grid_cell_margin_right);
        mBorderTop = (int) mContext.getResources().getDimension(R.dimen.grid_cell_margin_top);

        // A FrameLayout skips onDraw by default; clearing this flag lets the fill and strips be
        // painted.
        setWillNotDraw(false);

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams
                .MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true the layout's root becomes a child of this row, and the returned
        // view is this row itself.
        View view = inflater.inflate(R.layout.view_grid_rubric_row, this, true);
        ButterKnife.bind(this, view);

        initializeViews();
        updateGroupColor();
    }

    /**
     * Runs before the children draw, so the fill, overlay and strips sit beneath the text views.
     * The base fill always draws, in the Paint default of black until setRealBackgroundColor gives
     * it a non-null color.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawRect(0, 0, mWidth, mHeight, mRealBackgroundPaint);
        if (mOverlayBackgroundColor != null) {
            canvas.drawRect(0, 0, mWidth, mHeight, mBackgroundPaint);
        }

        if (mBorderLeft > 0) {
            canvas.drawRect(0, 0, mBorderLeft, mHeight, mBorderPaint);
        }

        // The strip covers the last mBorderRight pixels: with mWidth 300 and mBorderRight 2 it
        // spans x 298 to 300.
        if (mBorderRight > 0) {
            canvas.drawRect(mWidth - mBorderRight, 0, mWidth, mHeight, mBorderPaint);
        }

        if (mBorderTop > 0) {
            canvas.drawRect(0, 0, mWidth, mBorderTop, mBorderPaint);
        }

        if (mBorderBottom > 0) {
            canvas.drawRect(0, mHeight - mBorderBottom, mWidth, mHeight, mBorderPaint);
        }


    }

    private void initializeViews() {

        // Forwards the tap to the row's own click handling, so tapping the text acts like tapping
        // the row.
        tvText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                self.performClick();
            }
        });
    }

    /**
     * Gives all five bound text views the same color; setTitleColor and setTextColor can override
     * title and text afterwards.
     */
    private void updateGroupColor() {

        tvTitle.setTextColor(mContext.getResources().getColor(R.color.additio_new_black));
        tvText.setTextColor(mContext.getResources().getColor(R.color.additio_new_black));
        tvMark.setTextColor(mContext.getResources().getColor(R.color.additio_new_black));
        tvSkills.setTextColor(mContext.getResources().getColor(R.color.additio_new_black));
        tvStandards.setTextColor(mContext.getResources().getColor(R.color.additio_new_black));
    }

    public void setWidth(int width) {

        this.mWidth = width;
    }

    public void setHeight(int height) {

        this.mHeight = height;
    }

    /**
     * Null is stored but leaves the paint as it was, so the previous fill keeps drawing; no redraw
     * is requested.
     */
    public void setRealBackgroundColor(Integer color) {

        mRealBackgroundColor = color;

        if (mRealBackgroundColor != null) {
            mRealBackgroundPaint.setColor(mRealBackgroundColor);
        }
    }

    /**
     * Null turns the overlay off on the next draw; no redraw is requested.
     */
    public void setOverlayBackgroundColor(Integer color) {

        mOverlayBackgroundColor = color;

        if (mOverlayBackgroundColor != null) {
            mBackgroundPaint.setColor(mOverlayBackgroundColor);
        }
    }

    /**
     * Null or empty hides the title with GONE so it takes no space; any other text shows it.
     */
    public void setTitle(String title) {

        tvTitle.setText(title);

        if (!Strings.isNullOrEmpty(title)) {
            tvTitle.setVisibility(View.VISIBLE);
        } else {
            tvTitle.setVisibility(View.GONE);
        }

    }

    /**
     * Reads back from the view, so after a null title this returns an empty string.
     */
    public String getTitle() {

        return tvTitle.getText().toString();
    }

    public void setText(String text) {

        tvText.setText(text);

        if (!Strings.isNullOrEmpty(text)) {
            tvText.setVisibility(View.VISIBLE);
        } else {
            tvText.setVisibility(View.GONE);
        }
    }

    public String getText() {
        return tvText.getText().toString();
    }

    /**
     * Keeps the spans' styling; hides the view for null or for text whose string form is empty.
     */
    public void setSkills(Spannable text) {

        tvSkills.setText(text);

        if ((text == null) || (Strings.isNullOrEmpty(text.toString()))) {
            tvSkills.setVisibility(GONE);
        } else {
            tvSkills.setVisibility(VISIBLE);
        }
    }

    public void setSkills(String text) {

        tvSkills.setText(text);

        if (!Strings.isNullOrEmpty(text)) {
            tvSkills.setVisibility(View.VISIBLE);
        } else {
            tvSkills.setVisibility(View.GONE);
        }
    }

    public String getSkills() {
        return tvSkills.getText().toString();
    }

    public void setStandards(String text) {

        tvStandards.setText(text);

        if (Strings.isNullOrEmpty(text)) {
            tvStandards.setVisibility(View.GONE);
        } else {
            tvStandards.setVisibility(View.VISIBLE);
        }
    }

    public String getStandards() {
        return tvStandards.getText().toString();
    }

    public void setMarkText(String text) {

        tvMark.setText(text);

        if (!Strings.isNullOrEmpty(text)) {
            tvMark.setVisibility(View.VISIBLE);
        } else {
            tvMark.setVisibility(View.GONE);
        }
    }

    public String getMarkText() {
        return tvMark.getText().toString();
    }


    public void setTitleColor(int color) {
        tvTitle.setTextColor(color);
    }

    public void setTextColor(int color) {
        tvText.setTextColor(color);
    }

}
