/*
 * Horizontal layout that inflates a fixed child layout and, on tablets in landscape, limits its
 * own measured width.
 */
package com.melsavik.custom;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.melsavik.additio.R;
import com.melsavik.domain.AppCommons;

public class StarterPlanFeaturesLayout extends LinearLayout {

    private Context mContext;

    public StarterPlanFeaturesLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initialize();
    }

    private void initialize() {
        setOrientation(HORIZONTAL);

        // In the layout editor preview, inflation is skipped and the view stays empty.
        if (isInEditMode()) {
            return;
        }

        LayoutInflater inflate = LayoutInflater.from(mContext);
        inflate.inflate(R.layout.starter_plan_features_layout, this);
 }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The application must be AppCommons, which reports whether the device is a tablet.
        final AppCommons appCommons = (AppCommons) mContext.getApplicationContext();

        if (appCommons.getIsTablet()) {

            int orientation = this.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Replaces the parent's width spec with an AT_MOST limit of 2300 pixels, so the
                // layout may be narrower but never wider; height passes through unchanged.
                int measureSpec = View.MeasureSpec.makeMeasureSpec(2300, View.MeasureSpec.AT_MOST);
                super.onMeasure(measureSpec, heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
