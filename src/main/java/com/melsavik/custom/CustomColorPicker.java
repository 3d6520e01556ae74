/*
 * Keeps the picked colour as HSV in mHsv. The constructor converts the initial colour into it,
 * ColorArea's touch handler writes the hue or the saturation and value into it, and the swatch and
 * the OK button read it back through getColor(). ColorArea lays out the square and the hue bar in
 * onSizeChanged, then draws both with markers at the current values. The listener is called only
 * from the buttons, never while dragging.
 */
package com.melsavik.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A full colour picker: a saturation and brightness square for the current hue, a hue bar beside
 * it and a swatch of the chosen colour. OK reports the chosen colour to the listener; the
 * cancel button, offered only outside the text editor, reports null (back to the standard
 * colours).
 */
public class CustomColorPicker extends LinearLayout {

    /**
     * Told the chosen colour, or null when the user goes back to the standard colours.
     */
    public interface OnColorSelectedListener {
        void colorSelected(Integer color);
    }

    /**
     * Called from the buttons without a null check, so it must not be null.
     */
    private final OnColorSelectedListener mListener;
    /** Hue (0-360), saturation and value (0-1) of the chosen colour. */
    private final float[] mHsv = new float[3];
    private final View mSwatch;
    private final ColorArea mColorArea;

    /**
     * A null isEditorColor counts as false: the cancel button is added for null or false and left
     * out only for true.
     */
    public CustomColorPicker(Context context, int initialColor, Boolean isEditorColor, OnColorSelectedListener listener) {
        super(context);
        mListener = listener;
        // Any alpha in initialColor is lost: colorToHSV keeps only hue, saturation and value, and
        // getColor() rebuilds a fully opaque colour.
        Color.colorToHSV(initialColor, mHsv);

        setOrientation(VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        // Converts dp to pixels, e.g. 8 dp at density 2 gives 16 px of padding.
        int padding = Math.round(8 * density);
        setPadding(padding, padding, padding, padding);

        mColorArea = new ColorArea(context);
        addView(mColorArea, new LayoutParams(LayoutParams.MATCH_PARENT, Math.round(200 * density)));

        LinearLayout bottom = new LinearLayout(context);
        bottom.setOrientation(HORIZONTAL);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        addView(bottom, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mSwatch = new View(context);
        // Width 0 with weight 1 gives the swatch whatever width the buttons leave.
        LayoutParams swatchParams = new LayoutParams(0, Math.round(36 * density), 1);
        swatchParams.setMargins(0, padding, padding, 0);
        bottom.addView(mSwatch, swatchParams);

        if (isEditorColor == null || !isEditorColor) {
            Button cancel = new Button(context);
            cancel.setText(android.R.string.cancel);
            cancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.colorSelected(null);
                }
            });
            bottom.addView(cancel);
        }

        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.colorSelected(getColor());
            }
        });
        bottom.addView(ok);

        // Paints the swatch with the initial colour before any touch.
        updateSwatch();
    }

    private int getColor() {
        return Color.HSVToColor(mHsv);
    }

    private void updateSwatch() {
        mSwatch.setBackgroundColor(getColor());
    }

    /**
     * The saturation (left to right) and brightness (top to bottom) square, with the hue bar on
     * its right. Touching either one picks from it.
     */
    private class ColorArea extends View {

        private final Paint mSquarePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mHuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF mSquare = new RectF();
        private final RectF mHueBar = new RectF();
        /**
         * Set on ACTION_DOWN only, so a drag that starts on the hue bar keeps changing the hue
         * even when the finger moves over the square.
         */
        private boolean mTrackingHue;

        ColorArea(Context context) {
            super(context);
            mMarkerPaint.setStyle(Paint.Style.STROKE);
            mMarkerPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
            mMarkerPaint.setColor(Color.WHITE);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            float gap = 8 * getResources().getDisplayMetrics().density;
            float hueWidth = 24 * getResources().getDisplayMetrics().density;
            // The hue bar is a 24 dp strip at the right edge and the square takes the rest minus
            // an 8 dp gap. Math.max keeps the width at zero or more on a very narrow view, and
            // onDraw then draws nothing.
            mHueBar.set(w - hueWidth, 0, w, h);
            mSquare.set(0, 0, Math.max(0, w - hueWidth - gap), h);

            // Seven stops at 0, 60, up to 360 degrees; 360 gives the same red as 0, so the bar
            // runs once around the hue circle from top to bottom.
            int[] hues = new int[7];
            for (int i = 0; i < hues.length; i++) {
                hues[i] = Color.HSVToColor(new float[]{i * 60f, 1f, 1f});
            }
            mHuePaint.setShader(new LinearGradient(0, mHueBar.top, 0, mHueBar.bottom, hues, null, Shader.TileMode.CLAMP));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (mSquare.width() <= 0 || mSquare.height() <= 0) {
                return;
            }
            int hueColor = Color.HSVToColor(new float[]{mHsv[0], 1f, 1f});
            Shader saturation = new LinearGradient(mSquare.left, 0, mSquare.right, 0, Color.WHITE, hueColor, Shader.TileMode.CLAMP);
            Shader value = new LinearGradient(0, mSquare.top, 0, mSquare.bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
            // The vertical white-to-black gradient is multiplied by the horizontal white-to-hue
            // gradient. The top-left corner is white, the top-right is the pure hue and the bottom
            // edge is black, matching saturation along x and value along y.
            mSquarePaint.setShader(new ComposeShader(value, saturation, PorterDuff.Mode.MULTIPLY));
            canvas.drawRect(mSquare, mSquarePaint);
            canvas.drawRect(mHueBar, mHuePaint);

            // E.g. saturation 0.25 and value 0.75 on a 200 by 200 square put the marker at x 50, y
            // 50: value is inverted, so bright is at the top.
            float x = mSquare.left + mHsv[1] * mSquare.width();
            float y = mSquare.top + (1 - mHsv[2]) * mSquare.height();
            canvas.drawCircle(x, y, mMarkerPaint.getStrokeWidth() * 3, mMarkerPaint);
            // E.g. hue 180 puts the line halfway down the bar.
            float hueY = mHueBar.top + mHsv[0] / 360f * mHueBar.height();
            canvas.drawLine(mHueBar.left, hueY, mHueBar.right, hueY, mMarkerPaint);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // Decided once per gesture. Everything left of the bar, the gap included, picks
                // from the square, and the clamp then holds gap touches to its right edge.
                mTrackingHue = x >= mHueBar.left;
                // Keeps an enclosing view, such as a scroll container, from taking over the rest
                // of the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
            }

            if (mTrackingHue) {
                // Touches above or below the bar are clamped to its ends; e.g. a touch halfway
                // down gives hue 180.
                mHsv[0] = clamp((y - mHueBar.top) / mHueBar.height()) * 360f;
                // The bottom end would give 360; capping just below keeps the hue in the range 0
                // to under 360.
                if (mHsv[0] >= 360f) {
                    mHsv[0] = 359.9f;
                }
            } else {
                // E.g. a touch three quarters across gives saturation 0.75; touches past the edges
                // are clamped to 0 or 1.
                mHsv[1] = clamp((x - mSquare.left) / mSquare.width());
                mHsv[2] = 1 - clamp((y - mSquare.top) / mSquare.height());
            }

            updateSwatch();
            invalidate();
            // Consumes every event, so the whole gesture after ACTION_DOWN comes to this view.
            return true;
        }

        private float clamp(float value) {
            return Math.max(0f, Math.min(1f, value));
        }
    }
}
