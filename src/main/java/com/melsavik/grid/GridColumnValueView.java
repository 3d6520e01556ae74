package com.melsavik.grid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.melsavik.additio.R;

/**
 * A gradebook cell: it paints its background, an optional colour overlay, then either its icon or
 * its text (one line, centred), and four separately coloured borders. Small marks can be added: the
 * text a formula result was overwritten with (struck through, top centre), an accessory icon (top
 * left), a comment triangle (top right), an attached-files icon (bottom right), an overwritten
 * formula icon (bottom left) and the attendance summary icon (centre). Setters only store their
 * value, so callers invalidate. The size set with setWidth and setHeight is the size drawn and
 * measured; until then the laid-out size is used.
 */
public class GridColumnValueView extends View {

    private final Context mContext;

    private int mWidth = 0;
    private int mHeight = 0;
    /** Inset in pixels of the icon and text from every side. */
    private int mPadding = 0;

    private Integer mRealBackgroundColor;
    private Integer mOverlayBackgroundColor;
    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private String mText;
    private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private String mOverwrittenText;
    private final TextPaint mOverwrittenTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private Drawable mIcon;
    private Integer mIconColorFilter;

    private boolean mAccessoryIcon = false;
    private Drawable mAccessoryIconDrawable;

    private boolean mComment = false;
    private int mCommentColor = Color.RED;
    private final Path mCommentTriangle = new Path();
    private final Paint mCommentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private boolean mFileIcon = false;
    private int mFileIconColor = Color.GRAY;
    private Boolean mOverwriteFormulaIcon = false;
    private Integer mOverwriteFormulaIconColor;
    private boolean mAttendanceSummaryIcon = false;
    private Integer mAttendanceSummaryIconColor;

    private int mBorderLeft = 0;
    private int mBorderTop = 0;
    private int mBorderRight = 0;
    private int mBorderBottom = 0;
    private final Paint mBorderLeftPaint = new Paint();
    private final Paint mBorderTopPaint = new Paint();
    private final Paint mBorderRightPaint = new Paint();
    private final Paint mBorderBottomPaint = new Paint();

    public GridColumnValueView(Context context) {
        this(context, null);
    }

    public GridColumnValueView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridColumnValueView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;

        int black = ContextCompat.getColor(context, R.color.additio_new_black);
        mTextPaint.setColor(black);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        setTextSize(14);
        mOverwrittenTextPaint.setColor(Color.GRAY);
        mOverwrittenTextPaint.setTextAlign(Paint.Align.CENTER);
        mOverwrittenTextPaint.setStrikeThruText(true);
    }

    // region size

    public void setWidth(int width) {
        this.mWidth = width;
    }

    public void setHeight(int height) {
        this.mHeight = height;
    }

    public void setPadding(int padding) {
        this.mPadding = padding;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mWidth > 0 && mHeight > 0) {
            setMeasuredDimension(resolveSize(mWidth, widthMeasureSpec), resolveSize(mHeight, heightMeasureSpec));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private int getDrawWidth() {
        return mWidth > 0 ? mWidth : getWidth();
    }

    private int getDrawHeight() {
        return mHeight > 0 ? mHeight : getHeight();
    }

    // endregion

    // region backgrounds

    public void setRealBackgroundColor(Integer color) {
        this.mRealBackgroundColor = color;
    }

    public Integer getRealBackgroundColor() {
        return mRealBackgroundColor;
    }

    /**
     * A colour painted over the background; null removes it.
     */
    public void setOverlayBackgroundColor(Integer color) {
        this.mOverlayBackgroundColor = color;
    }

    public Integer getOverlayBackgroundColor() {
        return mOverlayBackgroundColor;
    }

    // endregion

    // region text

    public void setText(String text) {
        this.mText = text;
    }

    public String getText() {
        return mText;
    }

    public void setTextColor(int color) {
        mTextPaint.setColor(color);
    }

    /**
     * Size in scaled pixels (sp); the overwritten text is drawn at two thirds of it.
     */
    public void setTextSize(int size) {
        float scaledDensity = mContext.getResources().getDisplayMetrics().scaledDensity;
        mTextPaint.setTextSize(size * scaledDensity);
        mOverwrittenTextPaint.setTextSize(size * scaledDensity * 2 / 3);
    }

    public void setTextTypeface(Typeface typeface) {
        mTextPaint.setTypeface(typeface);
        mOverwrittenTextPaint.setTypeface(typeface);
    }

    /**
     * The value a formula gave before the user overwrote it; null hides it.
     */
    public void setOverwrittenText(String text) {
        this.mOverwrittenText = text;
    }

    // endregion

    // region icons and marks

    /**
     * The drawable shown instead of the text; null removes it.
     */
    public void setIconResource(Integer resource) {
        this.mIcon = resource != null ? ContextCompat.getDrawable(mContext, resource) : null;
        if (mIcon != null) {
            mIcon = mIcon.mutate();
            applyIconColorFilter();
        }
    }

    /**
     * Tints the icon by multiplying it with the colour.
     */
    public void setIconColorFilter(int color) {
        this.mIconColorFilter = color;
        applyIconColorFilter();
    }

    private void applyIconColorFilter() {
        if (mIcon != null && mIconColorFilter != null) {
            mIcon.setColorFilter(new PorterDuffColorFilter(mIconColorFilter, PorterDuff.Mode.MULTIPLY));
        }
    }

    public void setAccessoryIcon(boolean show) {
        this.mAccessoryIcon = show;
    }

    public void setAccessoryIconResource(Integer resource) {
        this.mAccessoryIconDrawable = resource != null ? ContextCompat.getDrawable(mContext, resource) : null;
    }

    public void setComment(boolean show) {
        this.mComment = show;
    }

    public void setCommentColor(int color) {
        this.mCommentColor = color;
    }

    /**
     * Prepares the comment triangle for the current size and comment colour: a right triangle in
     * the top right corner whose sides are a quarter of the shorter side of the cell.
     */
    public void initCommentTriangle() {
        int width = getDrawWidth();
        int height = getDrawHeight();
        float side = Math.min(width, height) / 4f;

        mCommentTriangle.reset();
        mCommentTriangle.moveTo(width - mBorderRight - side, mBorderTop);
        mCommentTriangle.lineTo(width - mBorderRight, mBorderTop);
        mCommentTriangle.lineTo(width - mBorderRight, mBorderTop + side);
        mCommentTriangle.close();
        mCommentPaint.setColor(mCommentColor);
    }

    public void setFileIcon(boolean show) {
        this.mFileIcon = show;
    }

    public void setFileIconColor(int color) {
        this.mFileIconColor = color;
    }

    public void setOverwriteFormulaIcon(Boolean show) {
        this.mOverwriteFormulaIcon = show;
    }

    public void setOverwriteFormulaIconColor(Integer color) {
        this.mOverwriteFormulaIconColor = color;
    }

    public void setAttendanceSummayIcon(boolean show) {
        this.mAttendanceSummaryIcon = show;
    }

    public void setAttendanceSummayIconColor(Integer color) {
        this.mAttendanceSummaryIconColor = color;
    }

    // endregion

    // region borders

    /**
     * Width in pixels; 0 or less leaves that side out. The colour comes from the matching colour
     * setter.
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

    public void setBorderLeftColor(int color) {
        mBorderLeftPaint.setColor(color);
    }

    public void setBorderTopColor(int color) {
        mBorderTopPaint.setColor(color);
    }

    public void setBorderRightColor(int color) {
        mBorderRightPaint.setColor(color);
    }

    public void setBorderBottomColor(int color) {
        mBorderBottomPaint.setColor(color);
    }

    // endregion

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getDrawWidth();
        int height = getDrawHeight();
        if (width <= 0 || height <= 0) {
            return;
        }

        if (mRealBackgroundColor != null) {
            mBackgroundPaint.setColor(mRealBackgroundColor);
            canvas.drawRect(0, 0, width, height, mBackgroundPaint);
        }
        if (mOverlayBackgroundColor != null) {
            mBackgroundPaint.setColor(mOverlayBackgroundColor);
            canvas.drawRect(0, 0, width, height, mBackgroundPaint);
        }

        int left = mBorderLeft + mPadding;
        int top = mBorderTop + mPadding;
        int right = width - mBorderRight - mPadding;
        int bottom = height - mBorderBottom - mPadding;
        int markSize = Math.max(1, Math.min(width, height) / 4);

        if (mIcon != null) {
            drawCentered(canvas, mIcon, left, top, right, bottom);
        } else if (!TextUtils.isEmpty(mText) && right > left) {
            CharSequence text = TextUtils.ellipsize(mText, mTextPaint, right - left, TextUtils.TruncateAt.END);
            float baseline = (top + bottom - mTextPaint.ascent() - mTextPaint.descent()) / 2;
            canvas.drawText(text, 0, text.length(), (left + right) / 2f, baseline, mTextPaint);
        }

        if (mAttendanceSummaryIcon) {
            drawMark(canvas, R.drawable.ic_attendance, mAttendanceSummaryIconColor, left, top, right, bottom);
        }

        if (!TextUtils.isEmpty(mOverwrittenText) && right > left) {
            CharSequence text = TextUtils.ellipsize(mOverwrittenText, mOverwrittenTextPaint, right - left, TextUtils.TruncateAt.END);
            canvas.drawText(text, 0, text.length(), (left + right) / 2f, top - mOverwrittenTextPaint.ascent(), mOverwrittenTextPaint);
        }

        if (mAccessoryIcon && mAccessoryIconDrawable != null) {
            mAccessoryIconDrawable.setBounds(left, top, left + markSize, top + markSize);
            mAccessoryIconDrawable.draw(canvas);
        }

        if (mFileIcon) {
            drawMark(canvas, R.drawable.ic_planningsection_files, mFileIconColor, right - markSize, bottom - markSize, right, bottom);
        }

        if (Boolean.TRUE.equals(mOverwriteFormulaIcon)) {
            drawMark(canvas, R.drawable.btn_formula_selector, mOverwriteFormulaIconColor, left, bottom - markSize, left + markSize, bottom);
        }

        if (mComment) {
            canvas.drawPath(mCommentTriangle, mCommentPaint);
        }

        if (mBorderLeft > 0) {
            canvas.drawRect(0, 0, mBorderLeft, height, mBorderLeftPaint);
        }
        if (mBorderRight > 0) {
            canvas.drawRect(width - mBorderRight, 0, width, height, mBorderRightPaint);
        }
        if (mBorderTop > 0) {
            canvas.drawRect(0, 0, width, mBorderTop, mBorderTopPaint);
        }
        if (mBorderBottom > 0) {
            canvas.drawRect(0, height - mBorderBottom, width, height, mBorderBottomPaint);
        }
    }

    /**
     * Draws the drawable as large as fits the box, keeping its proportions, centred in it.
     */
    private static void drawCentered(Canvas canvas, Drawable drawable, int left, int top, int right, int bottom) {
        int boxWidth = right - left;
        int boxHeight = bottom - top;
        if (boxWidth <= 0 || boxHeight <= 0) {
            return;
        }
        int intrinsicWidth = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : boxWidth;
        int intrinsicHeight = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : boxHeight;
        float scale = Math.min((float) boxWidth / intrinsicWidth, (float) boxHeight / intrinsicHeight);
        int drawWidth = Math.round(intrinsicWidth * scale);
        int drawHeight = Math.round(intrinsicHeight * scale);
        int x = left + (boxWidth - drawWidth) / 2;
        int y = top + (boxHeight - drawHeight) / 2;
        drawable.setBounds(x, y, x + drawWidth, y + drawHeight);
        drawable.draw(canvas);
    }

    /**
     * Draws one of the cell's mark icons in the box, tinted with the colour when there is one.
     */
    private void drawMark(Canvas canvas, int resource, Integer color, int left, int top, int right, int bottom) {
        Drawable drawable = ContextCompat.getDrawable(mContext, resource);
        if (drawable == null) {
            return;
        }
        drawable = drawable.mutate();
        if (color != null) {
            drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        }
        drawCentered(canvas, drawable, left, top, right, bottom);
    }
}
