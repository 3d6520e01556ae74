/*
 * Static view utilities: a visibility check that nudges a ScrollView down when a view is hidden, a
 * text fade-in, and a builder for a vertical strip of letters A to Z tagged with
 * ALPHABET_TRACK_TAG.
 */
package com.melsavik.helper;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.melsavik.additio.R;

public class ViewHelper {

    public static int ALPHABET_TRACK_TAG = 9999;

    /**
     * The scroll viewport is shrunk at the bottom by the view's own height, and the view's hit
     * rect, in its parent's coordinates, must overlap it. Example: scrollY 0, height 500 and view
     * height 100 give bounds 0 to 400, so a view whose top is at 450 counts as hidden.
     */
    private static Boolean checkIfViewIsVisibleInsideScrollView(ScrollView scrollView, View view){

        Rect scrollBounds = new Rect(scrollView.getScrollX(), scrollView.getScrollY(),
                scrollView.getScrollX() + scrollView.getWidth(),
                scrollView.getScrollY() + scrollView.getHeight() - view.getHeight());
        Rect reportBounds = new Rect();
        view.getHitRect ( reportBounds );

        return Rect.intersects(scrollBounds,reportBounds);
    }

    /**
     * When hidden, scrolls down by one view height rather than to the view itself; the post runs
     * the scroll on a later pass of the calling thread's looper, which the Handler needs.
     */
    public static final void focusOnViewInsideScrollView(final ScrollView scroll,final View view){

        if (!checkIfViewIsVisibleInsideScrollView(scroll,view)){
            (new Handler()).post( new Runnable() {
                public void run() {
                    scroll.smoothScrollTo(0, scroll.getScrollY() + view.getHeight());
                }
            });
        }
    }

    public static void textViewFadingAnimation(TextView textView, long duration){

        AlphaAnimation alphaAnimationFadeOut = new AlphaAnimation(1.0f, 0.0f);
        AlphaAnimation alphaAnimationFadeIn = new AlphaAnimation(0.0f, 1.0f);

        // A view holds one current animation, so the second startAnimation replaces the first, and
        // what shows is a fade from transparent to opaque over duration. Settings made after
        // starting still apply because the animation reads them when its first frame is drawn.
        textView.startAnimation(alphaAnimationFadeOut);
        textView.startAnimation(alphaAnimationFadeIn);

        alphaAnimationFadeOut.setDuration(0); // instant fade (if you need a delay before the instant fade, set as the start offset in the fade in animation)
        alphaAnimationFadeOut.setFillAfter(true);

        alphaAnimationFadeIn.setDuration(duration);
        alphaAnimationFadeIn.setFillAfter(true);
        alphaAnimationFadeIn.setStartOffset(alphaAnimationFadeOut.getStartOffset());
    }

    // Creates a vertical track to indicate where each letter begins
    public static ViewGroup createAlphabetTrack(FragmentActivity fragmentActivity, Context context, int textColor) {

        int letter;
        int letterStep;

        LinearLayout trackLayout = new LinearLayout(fragmentActivity);
        trackLayout.setTag(ALPHABET_TRACK_TAG);

        // Thirty density-independent pixels converted to pixels, e.g. 60 px at density 2; the
        // rules assume the track is added to a RelativeLayout that contains R.id.layout_search.
        RelativeLayout.LayoutParams trackLayoutParams = new RelativeLayout.LayoutParams((int) (30 * context.getResources().getDisplayMetrics().density), RelativeLayout.LayoutParams.MATCH_PARENT);
        trackLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        trackLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        trackLayoutParams.addRule(RelativeLayout.BELOW, R.id.layout_search);
        trackLayout.setLayoutParams(trackLayoutParams);

        trackLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams weightLayoutParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        weightLayoutParms.weight = 1;

        // We need to adjust the sum of weights and if we want one letter every view or not depending on screen's size
        if (context.getResources().getDisplayMetrics().heightPixels >= 800) {
            trackLayout.setWeightSum(26);
            letterStep = 1;
        }
        else  { // If we aren't on a big screen alphabet will be indicate every two letters
            trackLayout.setWeightSum(13);
            letterStep = 2;
        }

        // With step 2 the letters are A, C, E and so on up to Y, thirteen views matching the
        // weight sum of 13, so each letter takes an equal share of the height.
        for (letter = 'A'; letter <= 'Z'; letter += letterStep) {
            TextView textViewLetter = new TextView(fragmentActivity);
            textViewLetter.setLayoutParams(weightLayoutParms);
            textViewLetter.setGravity(Gravity.CENTER_HORIZONTAL);
            textViewLetter.setTextSize(TypedValue.COMPLEX_UNIT_PX,context.getResources().getDimension(R.dimen.text_size_11));
            textViewLetter.setText(Character.toString((char)letter));
            textViewLetter.setTextColor(textColor);

            trackLayout.addView(textViewLetter);
        }

        return trackLayout;
    }
}
