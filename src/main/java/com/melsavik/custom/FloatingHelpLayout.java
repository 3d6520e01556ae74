/*
 * Shows a floating help button that opens HelpDlgFragment when tapped, using the host fragment's
 * fragment manager. The constructor inflates the floating_help layout and reads the minimum width.
 * addToContainer waits for the container's next global layout pass, when its right edge is known.
 * At that point it moves this view out of any earlier parent into the container and then drops its
 * one-shot listener.
 */
package com.melsavik.custom;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.melsavik.additio.R;
import com.melsavik.dialog.HelpDlgFragment;

public class FloatingHelpLayout extends RelativeLayout {
    private Context mContext;
    private Fragment mFragment;
    private LayoutInflater mInflater;
    private Resources mResources;
    /**
     * Width in pixels from help_min_width. It is used both as the view width and to place the view
     * against the container's right edge.
     */
    private int mMinWidth;

    public FloatingHelpLayout(Context context, Fragment fragment) {
        super(context);
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mFragment = fragment;
        init();
    }

    public void init() {
        mResources = mContext.getResources();
        mInflater.inflate(R.layout.floating_help, this, true);
        mMinWidth = (int) mResources.getDimension(R.dimen.help_min_width);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment dlgHelp = HelpDlgFragment.newInstance();
                dlgHelp.setShowsDialog(true);
                // The dialog is added under the tag helpDlgFragment through the host fragment's
                // manager.
                dlgHelp.show(mFragment.getFragmentManager(), "helpDlgFragment");
            }
        });
    }

    private LayoutParams getLayoutParams(ViewGroup layoutContainer, Boolean isPlansFragment) {
        LayoutParams lp = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        lp.width = mMinWidth;
        // The left margin is the container's right edge minus the width, which puts the view flush
        // right. For example, a right of 1080 and a width of 200 give a left margin of 880.
        int left = layoutContainer.getRight() - lp.width;
        int top = (int) getResources().getDimension(R.dimen.help_margin_top);
        // Plans screens get twice the top margin.
        lp.setMargins(left, isPlansFragment ? top *2 : top, 0, 0);
        return lp;
    }

    public void addToContainer(final ViewGroup layoutContainer, final Boolean isPlansFragment) {
        layoutContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Detaching first is needed because addView throws for a view that already has a
                // parent.
                ViewGroup parent = (ViewGroup) getParent();
                if (!(parent == null)) {
                    parent.removeView(FloatingHelpLayout.this);
                }
                layoutContainer.addView(FloatingHelpLayout.this, getLayoutParams(layoutContainer, isPlansFragment));

                // The listener removes itself after the first pass so the view is added only once.
                // removeGlobalOnLayoutListener covers API levels below 16.
                if (layoutContainer.getViewTreeObserver().isAlive()) {
                    if (Build.VERSION.SDK_INT >= 16) {
                        layoutContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        layoutContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            }
        });
    }

}
