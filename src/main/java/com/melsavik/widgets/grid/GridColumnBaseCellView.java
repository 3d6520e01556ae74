package com.melsavik.widgets.grid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.fragment.app.Fragment;

import com.melsavik.additio.R;
import com.melsavik.grid.GridHeaderColumnCellCallback;
import com.melsavik.helper.Helper;
import com.melsavik.model.Group;
import com.melsavik.model.Tab;

/**
 * Base view for a grid's column cell.
 *
 * @param <T> The type of the ViewModel to bind.
 */
public abstract class GridColumnBaseCellView<T> extends GridColumnCellView {

    /**
     * Inter regular font.
     **/
    protected Typeface interRegular;
    /***
     * Inter light font.
     */
    protected Typeface interLight;
    /**
     * Inter bold font.
     **/
    protected Typeface interBold;
    /**
     * Title background color.
     **/
    protected int mColumnConfigTitleBackgroundColor;
    /**
     * Standard text size.
     **/
    protected int mColumnConfigStandardTextSize;
    /**
     * Skill text size.
     **/
    protected int mColumnConfigSkillTextSize;
    /**
     * Column title text size.
     **/
    protected int mColumnConfigTitleTextSize;
    /**
     * Column subtitle text size.
     **/
    protected int mColumnConfigSubtitleTextSize;
    /**
     * Padding.
     **/
    protected int mPadding;
    /**
     * Icon width.
     **/
    protected int mIconWidth;
    /**
     * Icon height.
     **/
    protected int mIconHeight;
    /**
     * Backgrond paint.
     **/
    private Paint mRealBackgroundPaint;
    /**
     * Backgrond paint.
     **/
    private Paint mOverlayBackgroundPaint;
    /**
     * Real background color.
     **/
    private Integer mRealBackgroundColor;
    /**
     * Overlay background color.
     **/
    private Integer mOverlayBackgroundColor;
    /**
     * Main text paint.
     **/
    private TextPaint mHeaderTextPaint;
    /**
     * Main text color.
     **/
    private int mHeaderTextColor;
    /**
     * Main text size.
     **/
    private int mHeaderTextSize;
    /**
     * Main text.
     **/
    private String mHeaderText;
    /**
     * Subheader text paint.
     **/
    private TextPaint mSubheaderTextPaint;
    /**
     * Subtext color.
     **/
    private int mSubheaderTextColor;
    /**
     * Subtext size.
     **/
    private int mSubheaderTextSize;
    /**
     * Subtext.
     **/
    private String mSubheaderText;
    /**
     * Boolean to know if is vertical.
     **/
    private Boolean mIsVertical = false;
    /**
     * Valueranges icon shown.
     */
    protected boolean mValueRangesIcon = false;
    /**
     * Valueranges icon color.
     */
    private int mValueRangesIconColor;
    /**
     * MainText typeface.
     **/
    private Typeface mHeaderTypeface;
    /**
     * SubheaderText typeface.
     **/
    private Typeface mSubheaderTypeface;

    /**
     * Constructor.
     *
     * @param context  Context
     * @param attrs    AttributeSet
     * @param defStyle int
     */
    public GridColumnBaseCellView(final Context context, final AttributeSet attrs,
                                  final int defStyle) {
        super(context, attrs, defStyle);
        // Without this, a View with no background may skip onDraw, and nothing below would be
        // painted.
        setWillNotDraw(false);
    }

    /**
     * Constructor.
     *
     * @param context Context
     */
    public GridColumnBaseCellView(final Context context) {
        this(context, null);
    }

    /**
     * Constructor.
     *
     * @param context Context
     * @param attrs   AttributeSet
     */
    public GridColumnBaseCellView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }


    /**
     * This runs from the GridColumnCellView constructor, before this class's field initializers. A
     * field assigned here must have no initializer, or the initializer would overwrite the value.
     * mIsVertical and mValueRangesIcon are not touched here, so their false defaults stand.
     */
    @Override
    protected void init() {
        super.init();

        // Fonts
        interRegular = Typeface.createFromAsset(mContext.getAssets(), "fonts/inter_regular.ttf");
        interLight = Typeface.createFromAsset(mContext.getAssets(), "fonts/inter_light.ttf");
        interBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/inter_bold.ttf");

        mColumnConfigTitleTextSize = mResources.getDimensionPixelOffset(R.dimen.text_size_14);
        mColumnConfigSubtitleTextSize = mResources.getDimensionPixelOffset(R.dimen.text_size_12);
        mColumnConfigTitleBackgroundColor = mResources.getColor(R.color.list_background);

        // The float dimension is truncated, so 13.7 becomes 13.
        mColumnConfigStandardTextSize = (int) Helper.getFloatValueFromDimension(mResources, R.dimen.grid_standard_text_size);
        mColumnConfigSkillTextSize = (int) Helper.getFloatValueFromDimension(mResources, R.dimen.grid_skill_text_size);

        // The paints must exist before the color setters below, which write into them.
        mRealBackgroundPaint = new Paint();
        mOverlayBackgroundPaint = new Paint();
        setRealBackgroundColor(Color.WHITE);
        setOverlayBackgroundColor(Color.WHITE);

        mHeaderTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mSubheaderTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        mPadding = (int) mContext.getResources().getDimension(R.dimen.grid_column_padding);

        // This replaces the white overlay set above, while the real background stays white
        // underneath.
        setOverlayBackgroundColor(mColumnConfigTitleBackgroundColor);

        // These calls must follow the creation of the text paints, since the setters apply the
        // size to them. The stored sizes also drive the layout offsets in the draw methods.
        setHeaderTextSize(mColumnConfigTitleTextSize);
        setSubheaderTextSize(mColumnConfigSubtitleTextSize);

        setTextTypeface(interLight);

        // The icon is square.
        mIconWidth = mIconHeight = (int) (mContext.getResources().getDimension(R.dimen.grid_column_icon_size));
    }

    /**
     * Get if the titles are drawn vertically.
     *
     * @return boolean.
     */
    public Boolean getIsVertical() {
        return mIsVertical;
    }

    /**
     * Set if the titles are drawn vertically.
     *
     * @param isVertical boolean.
     */
    public void setIsVertical(final Boolean isVertical) {
        mIsVertical = isVertical;
    }

    /**
     * Get value ranges icon visible.
     *
     * @return boolean.
     */
    public Boolean getValueRangesIcon() {
        return mValueRangesIcon;
    }

    /**
     * Set value ranges icon visible.
     *
     * @param valueRangesIcon boolean.
     */
    public void setValueRangesIcon(final Boolean valueRangesIcon) {
        mValueRangesIcon = valueRangesIcon;
    }

    /**
     * Sets the background color.
     *
     * @param backgroundColor backgroundColor.
     */
    public void setRealBackgroundColor(final Integer backgroundColor) {
        // A null color is stored but leaves the paint's previous color, and the real background is
        // still drawn with it.
        mRealBackgroundColor = backgroundColor;

        if (backgroundColor != null) {
            mRealBackgroundPaint.setColor(backgroundColor);
        }
    }

    /**
     * Sets the background color.
     *
     * @param backgroundColor backgroundColor.
     */
    public void setOverlayBackgroundColor(final Integer backgroundColor) {
        // A null color turns the overlay off in onDraw, while the paint keeps its last color.
        mOverlayBackgroundColor = backgroundColor;

        if (backgroundColor != null) {
            mOverlayBackgroundPaint.setColor(backgroundColor);
        }
    }

    /**
     * Draw.
     *
     * @param canvas canvas.
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // The order matters: real background first, then the overlay over it, then both texts, and
        // the icon last so it stays on top.
        canvas.drawRect(0, 0, mWidth, mHeight, mRealBackgroundPaint);

        if (mOverlayBackgroundColor != null) {
            canvas.drawRect(0, 0, mWidth, mHeight, mOverlayBackgroundPaint);
        }

        drawHeaderText(canvas);

        drawSubheaderText(canvas);

        drawValueRangesIcon(canvas);
    }

    /**
     * Sets text color.
     *
     * @param textColor textColor.
     */
    public void setTextColor(final int textColor) {
        setHeaderTextColor(textColor);
        setSubheaderTextColor(textColor);
        mValueRangesIconColor = textColor;
    }

    /**
     * Sets the text to the title on top of the column.
     *
     * @param text text.
     */
    public void setHeaderText(final String text) {
        mHeaderText = text;
    }

    /**
     * Sets the text to the subtitle on top of the column.
     *
     * @param text text.
     */
    public void setSubheaderText(final String text) {
        mSubheaderText = text;
    }

    /**
     * Get the value ranges icon color.
     *
     * @return int with the color.
     */
    public int getValueRangesIconColor() {
        return mValueRangesIconColor;
    }

    /**
     * Set the value ranges icon color.
     *
     * @param valueRangesIconColor int with the value ranges icon color.
     */
    public void setValueRangesIconColor(final int valueRangesIconColor) {
        mValueRangesIconColor = valueRangesIconColor;
    }


    /**
     * Sets the font for the title.
     *
     * @param typeface typeface.
     */
    private void setHeaderTypeface(final Typeface typeface) {
        mHeaderTypeface = typeface;
    }

    /**
     * Draws the title text on the canvas.
     *
     * @param canvas canvas.
     */
    private void drawHeaderText(final Canvas canvas) {
        if (mHeaderText != null) {
            // The typeface is applied from the stored field on every draw.
            mHeaderTextPaint.setTypeface(mHeaderTypeface);

            if (!mIsVertical) {
                mHeaderTextPaint.setTextAlign(Paint.Align.CENTER);
                final int x = mWidth / 2;
                // The title is centered, with its baseline one padding plus the subtitle size
                // above the subtitle baseline. For example, height 100, padding 8 and subtitle
                // size 24 give 60 here and 92 for the subtitle.
                final int y = mHeight - mPadding - mSubheaderTextSize - mPadding;
                // Text wider than the width minus both paddings is cut at the end with an
                // ellipsis.
                final CharSequence ellipsizeTitleText =
                    TextUtils.ellipsize(mHeaderText, mHeaderTextPaint, mWidth - (2 * mPadding), TextUtils.TruncateAt.END);
                canvas.drawText(ellipsizeTitleText.toString(), x, y, mHeaderTextPaint);

            } else {
                mHeaderTextPaint.setTextAlign(Paint.Align.LEFT);
                // The rotation point sits one text size right of the left padding, because after
                // rotating the glyphs extend to the left of it.
                final int x = mPadding + mHeaderTextSize;
                final int y = mHeight - mPadding;
                canvas.save();
                // Rotating by 270 degrees makes the text read bottom to top, starting one padding
                // above the bottom edge. Save and restore keep the rotation from affecting later
                // drawing.
                canvas.rotate(270, x, y);
                // In vertical mode the available length is the height minus both paddings.
                final CharSequence ellipsizeTitleText =
                    TextUtils.ellipsize(mHeaderText, mHeaderTextPaint, mHeight - (2 * mPadding), TextUtils.TruncateAt.END);
                canvas.drawText(ellipsizeTitleText.toString(), x, y, mHeaderTextPaint);
                canvas.restore();
            }
        }
    }

    /**
     * @return the subheader padding
     */
    protected int getSubHeaderPaddingRight() {
        // This is extra space subclasses can reserve at the right of a horizontal subtitle, and
        // vertical mode ignores it.
        return 0;
    }

    /**
     * Draws the subtitle.
     *
     * @param canvas canvas.
     */
    private void drawSubheaderText(final Canvas canvas) {
        if (mSubheaderText != null) {
            mSubheaderTextPaint.setTypeface(mSubheaderTypeface);

            if (!mIsVertical) {
                mSubheaderTextPaint.setTextAlign(Paint.Align.CENTER);
                final int x = mWidth / 2;
                // The subtitle sits on the bottom row, and the title is stacked above it.
                final int y = mHeight - mPadding;
                final int subHeaderPaddingRight = getSubHeaderPaddingRight();
                final CharSequence ellipsizeSubTitleText =
                    TextUtils.ellipsize(mSubheaderText, mSubheaderTextPaint, mWidth - (2 * mPadding) - subHeaderPaddingRight,
                        TextUtils.TruncateAt.END);
                canvas.drawText(ellipsizeSubTitleText.toString(), x, y, mSubheaderTextPaint);
            } else {
                mSubheaderTextPaint.setTextAlign(Paint.Align.LEFT);
                // The subtitle's band starts after the title's band plus another padding. For
                // example, padding 8, title size 14 and subtitle size 12 give 22 for the title and
                // 42 here.
                final int x = mPadding + mHeaderTextSize + mPadding + mSubheaderTextSize;
                final int y = mHeight - mPadding;
                canvas.save();
                canvas.rotate(270, x, y);
                final CharSequence ellipsizeSubTitleText =
                    TextUtils.ellipsize(mSubheaderText, mSubheaderTextPaint, mHeight - (2 * mPadding), TextUtils.TruncateAt.END);
                canvas.drawText(ellipsizeSubTitleText.toString(), x, y, mSubheaderTextPaint);
                canvas.restore();
            }
        }
    }

    /**
     * Sets the size of the text.
     *
     * @param textSize textSize.
     */
    private void setHeaderTextSize(final int textSize) {
        mHeaderTextSize = textSize;

        mHeaderTextPaint.setTextSize(textSize);
    }

    /**
     * Sets the color of the text.
     *
     * @param textColor textColor.
     */
    private void setHeaderTextColor(final int textColor) {
        mHeaderTextColor = textColor;

        mHeaderTextPaint.setColor(textColor);
    }

    /**
     * Sets the size of the text of the subtitle.
     *
     * @param textSize textSize.
     */
    private void setSubheaderTextSize(final int textSize) {
        mSubheaderTextSize = textSize;

        mSubheaderTextPaint.setTextSize(textSize);
    }

    /**
     * Sets the text color of the subtitle.
     *
     * @param textColor textColor.
     */
    private void setSubheaderTextColor(final int textColor) {
        mSubheaderTextColor = textColor;

        mSubheaderTextPaint.setColor(textColor);
    }

    /**
     * Sets the typeface.
     *
     * @param typeface typeface.
     */
    private void setSubheaderTypeface(final Typeface typeface) {
        mSubheaderTypeface = typeface;
    }

    /**
     * Sets the typeface.
     *
     * @param typeface typeface.
     */
    private void setTextTypeface(final Typeface typeface) {
        setHeaderTypeface(typeface);
        setSubheaderTypeface(typeface);
    }

    /**
     * Draws the valueranges icon.
     *
     * @param canvas canvas.
     */
    private void drawValueRangesIcon(final Canvas canvas) {
        // The drawable is looked up by name on every draw. An id of 0 means no such resource, and
        // the icon is skipped.
        if (mValueRangesIcon) {
            int resId = mContext.getResources()
                .getIdentifier("ic_value_ranges", "drawable",
                    mContext.getPackageName());

            if (resId > 0) {
                Drawable drawable = getResources()
                    .getDrawable(resId);

                // The icon goes in the bottom-right corner, inset by one padding. For example, 120
                // wide, 100 high, padding 8 and icon 24 give bounds 88,68 to 112,92.
                drawable.setBounds(mWidth - mPadding - mIconWidth, mHeight - mPadding - mIconHeight,
                    mWidth - mPadding, mHeight - mPadding);

                // MULTIPLY tints the icon with the color last given to setTextColor or
                // setValueRangesIconColor.
                drawable.setColorFilter(new PorterDuffColorFilter(mValueRangesIconColor, PorterDuff.Mode.MULTIPLY));

                drawable.draw(canvas);
            }
        }
    }

    /**
     * This binds the cell to one column. Implementations set the size, tag, texts, colors and
     * listeners.
     */
    public abstract void updateViewFromModel(int position, Fragment fragment,
                                             Group group, Tab tab, T columnConfig, int headerHeight,
                                             boolean withChildrenTitle, GridHeaderColumnCellCallback cellCallback,
                                             ViewModelBinder<T> viewModelBinder);

    /**
     * Interface to communicate cell's back events to the grid.
     *
     * @param <T> The type of View Model to bind.
     */
    public interface ViewModelBinder<T> {

        /**
         * Bind cell view with ViewModel.
         *
         * @param viewModel The ViewModel to bind.
         * @param position  The position of the item.
         */
        void onBindViewModel(T viewModel, int position);
    }
}
