/*
 * Renders one student cell of a grid straight onto a canvas. It draws a filled background, a name
 * of up to two lines ending in an ellipsis, and a row of optional items anchored at the right
 * edge: an icon, a birthday icon and a photo or placeholder. A tinted wand icon can also appear in
 * the top-right corner. Callers push the size and all other state through setters, and onDraw
 * reads them on each pass. Each draw helper recomputes the room taken by the items to its right
 * from the same photo and birthday flags, so the helpers must agree on that geometry.
 * setShowBirthdayIcon and setShowMagicWand must be called before the first draw, because those
 * Boolean flags have no default and are unboxed there.
 */
package com.melsavik.grid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsavik.additio.R;

public class GridStudentGroupView extends View {
    private Context mContext;
    private int mWidth;
    private int mHeight;

    private String mNameText;
    private Typeface mTypeface;
    private int mTextColor;
    private int mTextSize;
    private int mBackgroundColor;
    private TextPaint mNameTextPaint;
    private Paint mBackgroundPaint;

    /**
     * Pixel starting values, which init replaces with dimension resources.
     */
    private int mPadding = 6;
    private int mMarginBetweenItems = 6;
    private int mIconWidth = 30;
    private int mIconHeight = 30;

    private int mDefaultWidht = 70;

    /**
     * Starts true, so a photo slot is reserved until setPhoto turns it off.
     */
    private Boolean mPhoto = true;
    private Bitmap mPhotoBitmap;
    /**
     * Null means no icon is drawn and no room is reserved for it in the text width.
     */
    private Integer mIconResourceId;
    private Boolean mShowBirthdayIcon;
    private Boolean mShowMagicWand;
    private Integer mMagicWandColor;

    public GridStudentGroupView(Context context) {
        this(context, null);
    }

    public GridStudentGroupView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridStudentGroupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;

        init();
    }

    /**
     * Reads the spacing from resources once, in pixels, and makes the icon square by copying the
     * width into the height.
     */
    private void init() {
        mBackgroundPaint = new Paint();
        mNameTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        mIconWidth = (int)getContext().getResources().getDimension(R.dimen.icon_item_maxsize);
        mIconHeight = mIconWidth;

        mPadding = (int)getContext().getResources().getDimension(R.dimen.grid_student_padding);
        mMarginBetweenItems = (int)getContext().getResources().getDimension(R.dimen.grid_student_margin);

        mDefaultWidht = (int)getContext().getResources().getDimension(R.dimen.grid_default_photo_size);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // Covers the size given through setWidth and setHeight, not the measured size of the view.
        canvas.drawRect(0, 0, mWidth, mHeight, mBackgroundPaint);

        // Order matters: each later call paints over the earlier ones where they overlap.
        drawText(canvas);
        drawIcon(canvas);
        drawBirthdayIcon(canvas);
        drawPhoto(canvas);
        drawMagicWand(canvas);
    }

    private void drawText(Canvas canvas) {
        if (mNameText != null) {
            int offsetX1 = 0;
            int offsetX2 = 0;
            int offsetX3 = 0;

            TextView nameTextView = new TextView(mContext);

            nameTextView.setVisibility(View.VISIBLE);

            nameTextView.setText(mNameText);
            nameTextView.setTypeface(mTypeface);
            nameTextView.setTextColor(mTextColor);
            nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);

            nameTextView.setGravity(Gravity.CENTER_VERTICAL);
            nameTextView.setEllipsize(TextUtils.TruncateAt.END);
            nameTextView.setHorizontallyScrolling(false);
            nameTextView.setMaxLines(2);

            // Each offset reserves an item plus its margin to the right of the text. For example,
            // width 300, height 60, padding 6, margin 6 and icon 30 with every item and a bitmap
            // present give 36, 54 and 36, which leaves a text box of 162 by 48.
            if (mIconResourceId != null) {
                offsetX1 = mIconWidth + mMarginBetweenItems;
            }
            if (mPhoto) {
                int offset;
                if (mPhotoBitmap != null) {
                    // A real photo is a square as tall as the inner height, while the placeholder
                    // is only icon-sized.
                    offset = mHeight - 2 * mPadding;
                } else {
                    offset = mIconWidth;
                }
                offsetX2 = offset + mMarginBetweenItems;
            }
            if (mShowBirthdayIcon) {
                offsetX3 = mIconWidth + mMarginBetweenItems;
            }

            nameTextView.setLayoutParams(new ViewGroup.LayoutParams(mWidth - 2 * mPadding - offsetX1 - offsetX2 - offsetX3, mHeight - 2 * mPadding));

            RelativeLayout layout = new RelativeLayout(mContext);
            layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layout.addView(nameTextView);

            // An unspecified measure lets the TextView size itself freely, but the layout call
            // below then forces it into the computed box.
            int measuredWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int measuredHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            layout.measure(measuredWidth, measuredHeight);
            layout.layout(0, 0, mWidth - 2 * mPadding - offsetX1 - offsetX2 - offsetX3, mHeight - 2 * mPadding);

            // The text box starts inside the padding, and the reverse translation keeps the later
            // helpers in unshifted coordinates.
            canvas.translate(mPadding, mPadding);
            layout.draw(canvas);
            canvas.translate(-mPadding, -mPadding);
        }
    }

    /**
     * Places the icon left of the birthday and photo slots, centred vertically. With the numbers
     * used for the text box, the bounds are 174 to 204 across and 15 to 45 down.
     */
    private void drawIcon(Canvas canvas) {
        if (mIconResourceId != null) {

            Drawable drawable = getResources().getDrawable(mIconResourceId);

            int offsetX1 = 0;
            int offsetX2 = 0;
            if (mPhoto) {
                int offset;
                if (mPhotoBitmap != null) {
                    offset = mHeight - 2 * mPadding;
                } else {
                    offset = mIconWidth;
                }
                offsetX1 = offset + mMarginBetweenItems;
            }
            if (mShowBirthdayIcon) {
                offsetX2 = mIconWidth + mMarginBetweenItems;
            }
            drawable.setBounds(mWidth - offsetX1 - offsetX2
                    - mMarginBetweenItems - mIconWidth, mHeight / 2
                    - mIconHeight / 2, mWidth - offsetX1 - offsetX2
                    - mMarginBetweenItems,
                    mHeight / 2 + mIconHeight / 2);

            drawable.draw(canvas);
        }
    }



    /**
     * Sits directly left of the photo slot. With a 48-wide photo in a 300-wide cell, its bounds
     * run from 210 to 240 across.
     */
    private void drawBirthdayIcon(Canvas canvas) {
        if (mShowBirthdayIcon) {

            // The drawable is looked up by name on every draw.
            int id = getResources().getIdentifier("ic_grid_95", "drawable", mContext.getPackageName());
            Drawable drawable = getResources().getDrawable(id);

            int offsetX1 = 0;
            if (mPhoto) {
                int offset;
                if (mPhotoBitmap != null) {
                    offset = mHeight - 2 * mPadding;
                } else {
                    offset = mIconWidth;
                }
                offsetX1 = offset + mMarginBetweenItems;
            }
            drawable.setBounds(mWidth - offsetX1 - mMarginBetweenItems - mIconWidth, mHeight / 2 - mIconHeight / 2,
                    mWidth - offsetX1 - mMarginBetweenItems, mHeight / 2 + mIconHeight / 2);

            drawable.draw(canvas);
        }
    }

    private void drawPhoto(Canvas canvas) {
        if (mPhoto) {
            // The bitmap goes into a square of side mHeight minus both paddings, right-aligned at
            // the padding and centred vertically. With height 60 and padding 6 this is 246,6 to
            // 294,54.
            int photoWidht = mHeight - 2 * mPadding;

            Rect cacheRect = null;
            if (mPhotoBitmap != null) {
                cacheRect = new Rect(mWidth - mPadding - photoWidht, (mHeight - photoWidht) / 2, mWidth - mPadding, mHeight - (mHeight - photoWidht) / 2);
                canvas.drawBitmap(mPhotoBitmap, null, cacheRect, null);
            } else {
                // Without a bitmap, an icon-sized placeholder takes the same right-aligned spot.
                cacheRect = new Rect(mWidth - mPadding - mIconWidth, (mHeight / 2) - (mIconHeight / 2), mWidth - mPadding, (mHeight / 2) + (mIconHeight / 2));

                String photoNameString = "ic_student_photo";
                int idImage = mContext.getResources().getIdentifier(photoNameString, "drawable", mContext.getPackageName());
                // getIdentifier returns 0 when no drawable of that name exists, and in that case
                // nothing is drawn.
                if (idImage > 0) {
                    Drawable cachedDrawable = getResources().getDrawable(idImage);
                    cachedDrawable.setBounds(cacheRect);
                    cachedDrawable.draw(canvas);
                }
            }

        }
    }

    /**
     * Puts the wand in the top-right corner, 3 pixels in from the right edge and flush with the
     * top. With a size of 24 and width 300 the bounds are 273,0 to 297,24.
     */
    private void drawMagicWand(Canvas canvas) {
        if (mShowMagicWand) {
            int id = getResources().getIdentifier("ic_action_randomize", "drawable", mContext.getPackageName());
            Drawable drawable = getResources().getDrawable(id);

            int magicMarginRight = 3;
            int magicMarginTop = 0;

            int sizePixels = (int)getResources().getDimension(R.dimen.icon_randomize_size);

            int x2 = mWidth;
            int y2 = magicMarginTop + sizePixels;
            int x1 = x2 - sizePixels;
            int y1 = magicMarginTop;
            drawable.setBounds(x1 - magicMarginRight, y1, x2 - magicMarginRight, y2);

            // Multiply mode darkens the drawable's pixels by the given colour.
            drawable.setColorFilter(new PorterDuffColorFilter(mMagicWandColor, PorterDuff.Mode.MULTIPLY));

            drawable.draw(canvas);

            // Multiplying by white leaves the colours unchanged, so this clears the tint once the
            // wand is drawn.
            drawable.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY));
        }
    }

    /**
     * Width and height drive all drawing and hit geometry. Like most setters here, these do not
     * invalidate the view, so callers must request a redraw themselves.
     */
    public void setWidth(int width) {
        mWidth = width;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    /**
     * drawText applies this value in sp units to its TextView.
     */
    public void setTextSize(int textSize) {
        mTextSize = textSize;
        mNameTextPaint.setTextSize(textSize);
    }

    public void setTextColor(int color) {
        mTextColor = color;
        mNameTextPaint.setColor(color);
    }

    public void setNameText(String text) {
        mNameText = text;
    }

    public void setTypeface(Typeface typeface) {
        mTypeface = typeface;
    }
    /**
     * Only recolours the paint for the rectangle drawn in onDraw and never calls the View
     * implementation.
     */
    @Override
    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
        mBackgroundPaint.setColor(color);
    }

    /**
     * The only setter here that schedules a redraw.
     */
    public void setPhotoBitmap(Bitmap photoBitmap) {
        mPhotoBitmap = photoBitmap;
        this.invalidate();
    }

    /**
     * Turning this off removes the photo slot and the room every other item reserves for it.
     */
    public void setPhoto(Boolean photo) {
        mPhoto = photo;
    }

    public void setIconResourceId(Integer iconResourceId) {
        mIconResourceId = iconResourceId;
    }

    public void setShowBirthdayIcon(Boolean showBirthdayIcon) {
        mShowBirthdayIcon = showBirthdayIcon;
    }

    public void setShowMagicWand(Boolean showMagicWand) {
        mShowMagicWand = showMagicWand;
    }

    public void setMagicWandColor(int magicWandColor) {
        mMagicWandColor = magicWandColor;
    }

    /**
     * The boolean says whether a double tap landed inside the photo square.
     */
    public interface IGestureListener {
        void onSingleTap();
        void onDoubleTap(boolean insideCachedPhoto);
    }

    private GridStudentGestureDetector mGestureDetector;
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (mGestureDetector != null) {
            if (mGestureDetector.onTouchEvent(event)) {
                return false;
            }
        }
        // Touches in the photo area are consumed; the rest go to the parent class.
        int offsetX1 = mHeight - 2 * mPadding;
        int x1 = mWidth - mPadding - offsetX1;
        int y1 = (mHeight - offsetX1) / 2;
        int x2 = mWidth - mPadding;
        int y2 = mHeight - (mHeight - offsetX1) / 2;
        if (event.getX(0) >= x1 && event.getY(0) >= y1
                && event.getX(0) <= x2 && event.getY(0) <= y2) {
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    /**
     * Each call builds a new detector and replaces the old one. Until it is called, touches skip
     * gesture detection entirely.
     */
    public void setGestureListener(IGestureListener gestureListener) {
        mGestureDetector = new GridStudentGestureDetector(mContext, gestureListener);
    }

    /**
     * Registers itself with a GestureDetector. Because SimpleOnGestureListener also implements the
     * double-tap listener, the detector reports confirmed single taps and double taps here.
     */
    class GridStudentGestureDetector extends GestureDetector.SimpleOnGestureListener {

        // Used to distinguish between different gestures
        private GestureDetector detector;
        private IGestureListener listener;

        public GridStudentGestureDetector(Context context, IGestureListener gestureListener) {
            detector = new GestureDetector(context, this);
            listener = gestureListener;
        }

        /**     Custom method that allows anyone to passthrough a MotionEvent. */
        public Boolean onTouchEvent(final MotionEvent ev) {
            return detector.onTouchEvent(ev);
        }

        @Override
        public boolean onSingleTapConfirmed(final MotionEvent e) {
            if (listener != null) {
                listener.onSingleTap();
            }
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDown(final MotionEvent e) {
            return super.onDown(e);
        }

        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX,
                final float velocityY) {
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        /**
         * Uses the same photo square as onTouchEvent to tell the listener where the double tap
         * landed, and always returns false.
         */
        @Override
        public boolean onDoubleTap(final MotionEvent event) {
            if (listener == null) {
                return false;
            }

            int offsetX1 = mHeight - 2 * mPadding;
            int x1 = mWidth - mPadding - offsetX1;
            int y1 = (mHeight - offsetX1) / 2;
            int x2 = mWidth - mPadding;
            int y2 = mHeight - (mHeight - offsetX1) / 2;
            if (event.getX(0) >= x1 && event.getY(0) >= y1
                    && event.getX(0) <= x2 && event.getY(0) <= y2) {
                listener.onDoubleTap(true);
            } else {
                listener.onDoubleTap(false);
            }
            return false;
        }
    }
}
