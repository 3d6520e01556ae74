// Stand-in for the lock pattern library's activity: draws a 3x3 dot grid, creates a pattern (drawn twice) or compares one, and returns the result.
package com.haibison.android.lockpattern;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lock pattern screen. A pattern is the dots joined in order on a 3x3 grid, at least four, as the
 * characters '1' to '9' (left to right, top to bottom).
 * <ul>
 * <li>{@link #ACTION_CREATE_PATTERN}: the pattern is drawn twice; when both match, the result is
 * RESULT_OK with the pattern as a char[] in {@link #EXTRA_PATTERN}.</li>
 * <li>{@link #ACTION_COMPARE_PATTERN}: the drawn pattern is compared with the char[] in
 * {@link #EXTRA_PATTERN}; a match gives RESULT_OK, five wrong tries give result 2.</li>
 * </ul>
 * Leaving with Back gives RESULT_CANCELED.
 */
public class LockPatternActivity extends Activity {

    public static final String ACTION_CREATE_PATTERN = "com.haibison.android.lockpattern.LockPatternActivity.CREATE_PATTERN";
    public static final String ACTION_COMPARE_PATTERN = "com.haibison.android.lockpattern.LockPatternActivity.COMPARE_PATTERN";
    public static final String EXTRA_PATTERN = "com.haibison.android.lockpattern.LockPatternActivity.PATTERN";

    /** Result after too many wrong tries in compare mode. */
    private static final int RESULT_FAILED = RESULT_FIRST_USER + 1;
    private static final int MAX_TRIES = 5;
    private static final int MIN_DOTS = 4;

    private TextView mMessage;
    private char[] mFirstPattern;
    private int mWrongTries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        mMessage = new TextView(this);
        mMessage.setGravity(Gravity.CENTER);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        mMessage.setPadding(padding, padding, padding, padding);
        root.addView(mMessage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(new PatternView(this), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        mMessage.setText(isCreating() ? "Draw an unlock pattern" : "Draw your unlock pattern");
    }

    private boolean isCreating() {
        return ACTION_CREATE_PATTERN.equals(getIntent().getAction());
    }

    /** Handles a finished drawing. */
    void onPatternDrawn(char[] pattern) {
        if (isCreating()) {
            if (pattern.length < MIN_DOTS) {
                mMessage.setText("Join at least " + MIN_DOTS + " dots, try again");
            } else if (mFirstPattern == null) {
                mFirstPattern = pattern;
                mMessage.setText("Draw the pattern again to confirm");
            } else if (Arrays.equals(mFirstPattern, pattern)) {
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_PATTERN, pattern));
                finish();
            } else {
                mFirstPattern = null;
                mMessage.setText("The patterns differ, draw a new pattern");
            }
        } else {
            char[] expected = getIntent().getCharArrayExtra(EXTRA_PATTERN);
            if (expected != null && Arrays.equals(expected, pattern)) {
                setResult(RESULT_OK);
                finish();
            } else if (++mWrongTries >= MAX_TRIES) {
                setResult(RESULT_FAILED);
                finish();
            } else {
                mMessage.setText("Wrong pattern, try again");
            }
        }
    }

    /**
     * The 3x3 dot grid; a touch drag joins the dots it passes over.
     */
    private class PatternView extends View {

        private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final List<Integer> mDots = new ArrayList<>();

        PatternView(Context context) {
            super(context);
            mDotPaint.setColor(Color.DKGRAY);
            mLinePaint.setColor(Color.rgb(51, 153, 255));
            mLinePaint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
        }

        private float cell() {
            return Math.min(getWidth(), getHeight()) / 3f;
        }

        private float centerX(int dot) {
            return (getWidth() - 3 * cell()) / 2f + (dot % 3 + 0.5f) * cell();
        }

        private float centerY(int dot) {
            return (getHeight() - 3 * cell()) / 2f + (dot / 3 + 0.5f) * cell();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            for (int i = 1; i < mDots.size(); i++) {
                int from = mDots.get(i - 1);
                int to = mDots.get(i);
                canvas.drawLine(centerX(from), centerY(from), centerX(to), centerY(to), mLinePaint);
            }
            for (int dot = 0; dot < 9; dot++) {
                mDotPaint.setColor(mDots.contains(dot) ? mLinePaint.getColor() : Color.DKGRAY);
                canvas.drawCircle(centerX(dot), centerY(dot), cell() / 8f, mDotPaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDots.clear();
                    addDotAt(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    addDotAt(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_UP:
                    addDotAt(event.getX(), event.getY());
                    char[] pattern = new char[mDots.size()];
                    for (int i = 0; i < pattern.length; i++) {
                        pattern[i] = (char) ('1' + mDots.get(i));
                    }
                    mDots.clear();
                    invalidate();
                    if (pattern.length > 0) {
                        onPatternDrawn(pattern);
                    }
                    return true;
                default:
                    return true;
            }
            invalidate();
            return true;
        }

        /** Joins the dot under the point if it is near its centre and not joined yet. */
        private void addDotAt(float x, float y) {
            for (int dot = 0; dot < 9; dot++) {
                if (Math.hypot(x - centerX(dot), y - centerY(dot)) < cell() / 3f && !mDots.contains(dot)) {
                    mDots.add(dot);
                }
            }
        }
    }
}
