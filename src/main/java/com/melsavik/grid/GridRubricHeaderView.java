/*
 * Draws a rubric header cell by hand: a filled background rectangle, a right-aligned mark string
 * and a left-aligned header string, each cut to one line with an ending ellipsis. Size, texts,
 * colours, text sizes and typefaces come only from the setters, not from XML attributes or
 * measurement. Width, height and texts therefore have to be set before the view draws anything
 * visible. Each onDraw builds throwaway TextViews, lays them out inside a temporary container at
 * the computed size, and draws that container into the canvas offset by the padding. None of the
 * setters request a redraw, so a change appears after the next invalidation.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsavik.additio.R;

public class GridRubricHeaderView extends View {
    /**
     * Drawing size set by setWidth and setHeight. The view's measured or laid-out size is not
     * consulted, so both stay 0 and the background covers nothing until they are set.
     */
    private int mWidth;
    private int mHeight;
    /**
     * The default of 5 is overwritten in init, which every constructor reaches through the
     * three-argument one.
     */
    private int mPadding = 5;
    private Paint mBackgroundPaint;
    private TextPaint mHeaderTextPaint;
    private int mHeaderTextSize;
    private int mHeaderTextColor;
    private TextPaint mMarkTextPaint;
    private int mMarkTextSize;
    private int mMarkTextColor;
    /**
     * Header string; when it is null, onDraw skips drawing the header.
     */
    private String mhText;
    /**
     * Mark string; when it is null, no mark is drawn and the header gets the full width minus
     * padding.
     */
    private String mvText;
    private Context mContext;
    private Typeface mHeaderTypeface;
    private Typeface mMarkTypeface;

    public GridRubricHeaderView(Context context) {
        this(context, null);
    }

    public GridRubricHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridRubricHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    private void init() {
        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(getResources().getColor(R.color.background_white));
        mHeaderTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        mMarkTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        mPadding = (int) mContext.getResources().getDimension(R.dimen.grid_column_padding);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The background is drawn first so the texts land on top of it. The mark is drawn before
        // the header, and each helper undoes the canvas translation it applies.
        canvas.drawRect(0, 0, mWidth, mHeight, mBackgroundPaint);
        if (mvText != null) {
            drawHeaderMark(canvas);
        }
        if (mhText != null) {
            drawHeaderText(canvas);
        }
    }

    private void drawHeaderText(Canvas canvas) {
        // Leave room for the mark text drawn on the right
        int markWidth = mvText != null ? getTextWidth(mvText, mMarkTextPaint) : 0;
        // Subtracts padding on both sides, the mark width, and one more padding as a gap. For
        // example, with mWidth 200, mPadding 10 and a 40-pixel mark, this gives 200 - 20 - 40 - 10
        // = 130.
        int textWidth = mWidth - (2 * mPadding) - markWidth - mPadding;
        int textHeight = mHeight;
        TextView rubricText = new TextView(this.mContext);
        rubricText.setVisibility(View.VISIBLE);
        rubricText.setText(mhText);
        rubricText.setTypeface(mHeaderTypeface);
        rubricText.setTextColor(mHeaderTextColor);
        rubricText.setTextSize(TypedValue.COMPLEX_UNIT_SP, mHeaderTextSize);
        rubricText.setGravity(Gravity.LEFT);
        rubricText.setSingleLine(true);
        rubricText.setEllipsize(TextUtils.TruncateAt.END);
        rubricText.setHorizontallyScrolling(false);
        rubricText.setLayoutParams(new ViewGroup.LayoutParams(textWidth, textHeight));

        RelativeLayout rl = new RelativeLayout(this.mContext);
        rl.setLayoutParams(new ViewGroup.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        rl.addView(rubricText);
        // Measure and layout must both run before draw, because a view that was never laid out has
        // no bounds to draw into. The layout call fixes the container at textWidth by textHeight.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        rl.measure(widthSpec, heightSpec);
        rl.layout(0, 0, textWidth, textHeight);

        // Shifts the origin so the text starts one padding in from the top-left corner. The
        // opposite translate afterwards restores the origin for the next drawing step.
        canvas.translate(mPadding, mPadding);
        rl.draw(canvas);
        canvas.translate(-mPadding, -mPadding);
    }

    private void drawHeaderMark(Canvas canvas) {
        // The mark spans the whole width between the paddings, and right gravity pushes it against
        // the right edge. That is why drawHeaderText subtracts the mark's width from its own
        // space.
        int textWidth = mWidth - (2 * mPadding);
        int textHeight = mHeight;
        TextView rubricText = new TextView(this.mContext);
        rubricText.setVisibility(View.VISIBLE);
        rubricText.setText(mvText);
        rubricText.setTypeface(mMarkTypeface);
        rubricText.setTextColor(mMarkTextColor);
        // The size is in sp here, and setMarkTextSize scales mMarkTextPaint from sp too. So
        // getTextWidth measures the mark at the same scaled size it is drawn at.
        rubricText.setTextSize(TypedValue.COMPLEX_UNIT_SP, mMarkTextSize);
        rubricText.setGravity(Gravity.RIGHT);
        rubricText.setSingleLine(true);
        rubricText.setEllipsize(TextUtils.TruncateAt.END);
        rubricText.setHorizontallyScrolling(false);
        rubricText.setLayoutParams(new ViewGroup.LayoutParams(textWidth, textHeight));

        LinearLayout ll = new LinearLayout(this.mContext);
        ll.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        ll.addView(rubricText);
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        ll.measure(widthSpec, heightSpec);
        ll.layout(0, 0, textWidth, textHeight);

        canvas.translate(mPadding, mPadding);
        ll.draw(canvas);
        canvas.translate(-mPadding, -mPadding);
    }

    /**
     * Returns the width of the glyph bounds, which leaves out side bearings and can be slightly
     * narrower than the advance width. An empty string gives 0.
     */
    private int getTextWidth(String text, TextPaint textPaint) {
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.width();
    }

    public void setWidth(int width) {
        this.mWidth = width;
    }

    public void setHeight(int height) {
        this.mHeight = height;
    }

    public void setHeaderTextSize(int textSize) {
        this.mHeaderTextSize = textSize;
        this.mHeaderTextPaint.setTextSize(mHeaderTextSize);
    }

    public void setHeaderTextColor(int textColor) {
        this.mHeaderTextColor = textColor;
        this.mHeaderTextPaint.setColor(mHeaderTextColor);
    }

    public void setMarkTextSize(int textSize) {
        this.mMarkTextSize = textSize;
        this.mMarkTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                mMarkTextSize, getResources().getDisplayMetrics()));
    }

    public void setMarkTextColor(int textColor) {
        this.mMarkTextColor = textColor;
        this.mMarkTextPaint.setColor(mMarkTextColor);
    }

    /**
     * Applies one colour to both header and mark; setTextTypeface below does the same for
     * typefaces.
     */
    public void setTextColor(int textColor) {
        this.setHeaderTextColor(textColor);
        this.setMarkTextColor(textColor);
    }

    public void setHeaderText(String text) {
        this.mhText = text;
    }

    public void setMarkText(String text) {
        this.mvText = text;
    }

    public void setHeaderTypeface(Typeface tf) {
        this.mHeaderTypeface = tf;
        this.mHeaderTextPaint.setTypeface(tf);
    }

    public void setMarkTypeface(Typeface tf) {
        this.mMarkTypeface = tf;
        this.mMarkTextPaint.setTypeface(tf);
    }

    public void setTextTypeface(Typeface tf) {
        this.setHeaderTypeface(tf);
        this.setMarkTypeface(tf);
    }
}
