/*
 * Draws one rubric value cell on its own canvas, without child views: a base fill, an optional
 * overlay, a bold title, lighter body text below it, and then up to four edge strips, each with
 * its own color. Callers set the size through setWidth and setHeight and the content through
 * setters, most of which only store values without requesting a redraw. To get wrapped, ellipsized
 * text, each draw builds a temporary TextView inside a RelativeLayout. It lays that tree out over
 * the free area and draws it onto a translated canvas.
 */
package com.melsavik.grid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melsavik.additio.R;

public class GridRubricValueView extends View {

    private Context mContext;

    private Paint mBackgroundPaint;
    private Paint mRealBackgroundPaint;
    private Integer mBackgroundColor;
    private int mRealBackgroundColor = -1;

    private int mBorderLeft = 0;
    private int mBorderTop = 0;
    private int mBorderRight = 0;
    private int mBorderBottom = 0;
    private int mBorderLeftColor;
    private int mBorderTopColor;
    private int mBorderRightColor;
    private int mBorderBottomColor;
    private Paint mBorderRightPaint;
    private Paint mBorderTopPaint;
    private Paint mBorderLeftPaint;
    private Paint mBorderBottomPaint;

    /**
     * Raw pixels: mPadding surrounds the content, and mTextPaddingTop is the gap added below the
     * title's bounds.
     */
    private int mPadding = 10;
    private int mTextPaddingTop = 10;

    private int mWidth;
    private int mHeight;

    private String mTitle;
    private Typeface mTitleTypeface;
    private TextPaint mTitlePaint;
    private int mTitleColor;
    /**
     * Applied as sp when handed to the temporary TextViews.
     */
    private float mTitleSize = 15;

    private String mText;
    private Typeface mTextTypeface;
    private TextPaint mTextPaint;
    private int mTextColor;
    private float mTextSize = 15;

    public GridRubricValueView(Context context) {
        this(context, null);
    }

    public GridRubricValueView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public GridRubricValueView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mContext = context;
        init();

    }

    private void init() {

        mRealBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        mTitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        mTitleColor = mContext.getResources().getColor(R.color.additio_new_black);
        mTextColor = mContext.getResources().getColor(R.color.additio_new_black);

        // Both fonts load from the app's assets at construction; setTitleTypeface and
        // setTextTypeface can replace them.
        mTitleTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/inter_bold.ttf");
        mTextTypeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/inter_light.ttf");

        mBorderRightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBorderTopPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBorderLeftPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBorderBottomPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * The order sets the stacking: fills first, then title and text, then strips last so they
     * cover any text reaching the edges. The base fill always draws, in the Paint default of black
     * until a background color is set.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawRect(0, 0, mWidth, mHeight, mRealBackgroundPaint);
        if (mBackgroundColor != null) {
            canvas.drawRect(0, 0, mWidth, mHeight, mBackgroundPaint);
        }
        if (mTitle != null) {
            drawTitle(canvas);
        }
        if (mText != null) {
            drawText(canvas);
        }

        if (mBorderLeft > 0) {
            canvas.drawRect(0, 0, mBorderLeft, mHeight, mBorderLeftPaint);
        }

        if (mBorderRight > 0) {
            canvas.drawRect(mWidth - mBorderRight, 0, mWidth, mHeight, mBorderRightPaint);
        }

        if (mBorderTop > 0) {
            canvas.drawRect(0, 0, mWidth, mBorderTop, mBorderTopPaint);
        }

        // Strips are measured inward from their edge: with mHeight 120 and mBorderBottom 1 this
        // one spans y 119 to 120.
        if (mBorderBottom > 0) {
            canvas.drawRect(0, mHeight - mBorderBottom, mWidth, mHeight, mBorderBottomPaint);
        }
    }

    /**
     * Lays the title out in the area inside the padding on every side and draws it from the
     * top-left padding corner.
     */
    private void drawTitle(Canvas canvas) {

        int pageWidth = mWidth - mPadding * 2;
        mTitlePaint.setTypeface(mTitleTypeface);

        int pageHeight = mHeight - mPadding * 2;

        // Each line is allowed 1.5 times the size in pixels. Example at a scale of 1: mHeight 100
        // gives pageHeight 80, and 80 / 22.5 = 3.55, floored to 3 lines. A pageHeight under 22.5 gives 0.
        int maxLines = (int) Math.floor(pageHeight / (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                mTitleSize, getResources().getDisplayMetrics()) * 1.5f));

        // A fresh detached TextView does the wrapping and end ellipsis, capped at the maxLines
        // computed above.
        TextView textView = new TextView(mContext);
        textView.setVisibility(View.VISIBLE);
        textView.setText(mTitle);
        textView.setLineSpacing(0, 1);
        textView.setTypeface(mTitleTypeface);
        textView.setTextColor(mTitleColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTitleSize);
        textView.setGravity(Gravity.LEFT);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setHorizontallyScrolling(false);

        textView.setMaxLines(maxLines);
        textView.setLayoutParams(new ViewGroup.LayoutParams(pageWidth, pageHeight));

        RelativeLayout relativeLayout = new RelativeLayout(mContext);

        relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        relativeLayout.addView(textView);

        // The RelativeLayout is measured without constraints and then laid out at pageWidth by
        // pageHeight; the TextView's fixed layout params set its own size inside it.
        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        relativeLayout.measure(widthMeasureSpec, heightMeasureSpec);
        relativeLayout.layout(0, 0, pageWidth, pageHeight);

        // The tree draws at its own origin, so the canvas is shifted to the padding corner and
        // shifted back after, leaving the strip coordinates unshifted.
        canvas.translate(mPadding, mPadding);

        relativeLayout.draw(canvas);

        canvas.translate(-mPadding, -mPadding);
    }

    /**
     * Draws the body text like the title, but in the area below the title and inside a ScrollView.
     */
    private void drawText(Canvas canvas) {

        int pageWidth = mWidth - mPadding * 2;
        mTextPaint.setTypeface(mTextTypeface);

        // With a title, the text starts below the title's bounds instead of at the top padding
        int paddingTop = mPadding;
        if (getTitle() != null && getTitle().length() > 0) {
            Rect bounds = new Rect();
            // mTitlePaint takes its size only from setTitleSize, as pixels, so this height follows
            // that call rather than the sp size drawTitle uses.
            mTitlePaint.getTextBounds(getTitle(), 0, getTitle().length(), bounds);
            paddingTop = bounds.height() + mTextPaddingTop;
        }

        // Example: title bounds 14 pixels tall give paddingTop 24, so mHeight 100 gives pageHeight
        // 100 - 24 - 10 = 66; at a scale of 1 and size 15 that is 66 / 22.5 = 2.93, floored to 2
        // lines.
        int pageHeight = mHeight - paddingTop - mPadding;

        int maxLines = (int) Math.floor(pageHeight / (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                mTextSize, getResources().getDisplayMetrics()) * 1.5f));

        ScrollView scrollView = new ScrollView(mContext);

        TextView textView = new TextView(mContext);
        textView.setVisibility(View.VISIBLE);
        textView.setText(mText);
        textView.setLineSpacing(0, 1);
        textView.setTypeface(mTextTypeface);
        textView.setTextColor(mTextColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
        textView.setGravity(Gravity.LEFT);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setHorizontallyScrolling(false);

        textView.setMaxLines(maxLines);
        textView.setLayoutParams(new ViewGroup.LayoutParams(pageWidth, pageHeight));

        scrollView.addView(textView);
        scrollView.setClickable(false);

        RelativeLayout relativeLayout = new RelativeLayout(mContext);
        relativeLayout.setClickable(true);

        relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        relativeLayout.addView(scrollView);

        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        relativeLayout.measure(widthMeasureSpec, heightMeasureSpec);

        relativeLayout.layout(0, 0, pageWidth, pageHeight);

        // Shifts to the left padding and the computed top so the text sits below the title; the
        // reverse shift restores the canvas for the strips.
        canvas.translate(mPadding, paddingTop);

        relativeLayout.draw(canvas);

        canvas.translate(-mPadding, -paddingTop);

    }

    /**
     * Same as setRealBackgroundColor, but it also calls invalidate, so the new fill shows without
     * waiting for another redraw.
     */
    public void changeBackgroundColor(int color) {

        mRealBackgroundColor = color;

        mRealBackgroundPaint.setColor(color);
        invalidate();
    }

    public void setWidth(int width) {

        this.mWidth = width;
    }

    public void setHeight(int height) {

        this.mHeight = height;
    }

    public void setRealBackgroundColor(int color) {

        mRealBackgroundColor = color;

        mRealBackgroundPaint.setColor(mRealBackgroundColor);
    }

    /**
     * An int argument binds to View.setBackgroundColor(int) instead, so only a boxed Integer or
     * null reaches this method. Null turns the overlay off on the next draw and leaves the paint
     * as it was.
     */
    public void setBackgroundColor(Integer color) {

        mBackgroundColor = color;

        if (mBackgroundColor != null) {
            mBackgroundPaint.setColor(mBackgroundColor);
        }
    }

    public void setTitleColor(int mTitleColor) {
        this.mTitleColor = mTitleColor;

        mTitlePaint.setColor(mTitleColor);
    }

    /**
     * The paint takes the value as pixels and only serves the title bounds in drawText; drawTitle
     * applies the stored value as sp.
     */
    public void setTitleSize(float mTitleSize) {
        this.mTitleSize = mTitleSize;

        mTitlePaint.setTextSize(mTitleSize);
    }

    public void setTitleTypeface(Typeface mTitleTypeface) {
        this.mTitleTypeface = mTitleTypeface;
    }

    /**
     * Null skips drawTitle; null or empty lets drawText start at the top padding.
     */
    public void setTitle(String title) {

        mTitle = title;
    }

    public String getTitle() {

        return mTitle;
    }

    public void setTextColor(int mTextColor) {
        this.mTextColor = mTextColor;

        mTextPaint.setColor(mTextColor);
    }

    public void setTextSize(float mTextSize) {
        this.mTextSize = mTextSize;

        mTextPaint.setTextSize(mTextSize);
    }

    public void setTextTypeface(Typeface mTextTypeface) {
        this.mTextTypeface = mTextTypeface;
    }

    public void setText(String text) {

        mText = text;
    }

    public String getText() {
        return mText;
    }

    /**
     * Widths are pixels; 0 or less draws no strip, and no redraw is requested.
     */
    public void setBorderLeft(int border) {
        this.mBorderLeft = border;
    }

    public void setBorderTop(int border) {
        this.mBorderTop = border;
    }

    public void setBorderRight(int border) {
        this.mBorderRight = border;
    }

    public void setBorderBottom(int border) {
        this.mBorderBottom = border;
    }

    /**
     * Each edge has its own paint, so colors can differ per edge; an unset edge keeps the Paint
     * default of black.
     */
    public void setBorderLeftColor(int borderColor) {
        this.mBorderLeftColor = borderColor;

        mBorderLeftPaint.setColor(mBorderLeftColor);
    }

    public void setBorderTopColor(int borderColor) {
        this.mBorderTopColor = borderColor;

        mBorderTopPaint.setColor(mBorderTopColor);
    }

    public void setBorderRightColor(int borderColor) {
        this.mBorderRightColor = borderColor;

        mBorderRightPaint.setColor(mBorderRightColor);
    }

    public void setBorderBottomColor(int borderColor) {
        this.mBorderBottomColor = borderColor;

        mBorderBottomPaint.setColor(mBorderBottomColor);
    }

}
