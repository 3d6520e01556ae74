/*
 * Shows one walkthrough slide image sized to the screen. newInstance stores the slide index in the
 * arguments, and onCreate reads it into slidePos. onCreateView waits for the image's first
 * pre-draw pass, then sets the image's size. It then loads the drawable whose name is the slidePos
 * entry of three string resources.
 */
package com.melsavik.additio;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;

import com.melsavik.custom.AdditioFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.helper.Helper;

public class WalktroughSlidePager extends AdditioFragment {

    /**
     * Index into the array from loadSlideImageResText, so only 0 to 2 are valid; it stays 0 when
     * no "Position" argument is given.
     */
    private int slidePos;

    public static WalktroughSlidePager newInstance(int position) {
        WalktroughSlidePager f = new WalktroughSlidePager();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        // The int is boxed to an Integer and stored as a Serializable, which is why onCreate casts
        // it back to Integer.
        args.putSerializable("Position", position);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments()!= null && getArguments().containsKey("Position")) {
            slidePos = (Integer) getArguments().getSerializable("Position");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.pager_walktrough, container, false);

        final Context context = container.getContext();

        final ImageView imgSlide = rootView.findViewById(R.id.img_slide);

        final String[] slideImageRes = loadSlideImageResText();

        ViewTreeObserver vto = imgSlide.getViewTreeObserver();

        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself first, so the sizing runs on one pass only, even
                // though setLayoutParams below triggers another layout.
                imgSlide.getViewTreeObserver().removeOnPreDrawListener(this);

                ViewGroup.LayoutParams layoutParams = imgSlide.getLayoutParams();
                if (((AppCommons)context.getApplicationContext()).getIsTablet()) {
                    // On tablets only the width is set, to 70% of the smallest screen width: 800
                    // px gives 560 px, while the height stays as the layout gives it.
                    layoutParams.width = (int) (Helper.getSmallestScreenWidth(context) * 0.70f);
                }else{
                    Display display = ((WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    // On phones the image always gets portrait size. A landscape display of 1920
                    // by 1080 gives width 1080 and height 1920, the same as portrait.
                    if (size.y > size.x) {
                        layoutParams.width = size.x;
                        layoutParams.height = size.y;
                    }else{
                        layoutParams.width = size.y;
                        layoutParams.height = size.x;
                    }
                }
                imgSlide.setLayoutParams(layoutParams);
                // The drawable is found by name at runtime in the app package. getIdentifier
                // returns 0 when no drawable has that name.
                imgSlide.setImageResource(getResources().getIdentifier(slideImageRes[slidePos], "drawable", container.getContext().getPackageName()));
                // Returning true lets the current draw pass go ahead.
                return true;
            }
        });
        return rootView;
    }

    private String [] loadSlideImageResText() {
        // Three entries, one per slide, in page order.
        String slideImageRes [] = {getString(R.string.walktrough_drawables_1)
                , getString(R.string.walktrough_drawables_2)
                , getString(R.string.walktrough_drawables_3)};
        return slideImageRes;
    }
}
