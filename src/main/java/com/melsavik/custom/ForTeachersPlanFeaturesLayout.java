/*
 * Horizontal LinearLayout that inflates its feature content from a layout resource, except in the
 * layout editor. On tablets in landscape it caps its measured width. onMeasure reads the tablet
 * flag from the AppCommons application object on every measure pass.
 */
package com.melsavik.custom;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.melsavik.additio.R;
import com.melsavik.domain.AppCommons;

public class ForTeachersPlanFeaturesLayout extends LinearLayout {
    private Context mContext;
    public ForTeachersPlanFeaturesLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initialize();
    }

    private void initialize() {

        this.setOrientation(LinearLayout.HORIZONTAL);

        // Inflation is skipped in edit mode, so the editor shows only the empty container.
        if (isInEditMode()) {
            return;
        } else {
            LayoutInflater.from(mContext).inflate(R.layout.for_teachers_plan_features_layout, this);
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth;
        boolean isTablet;
        Configuration configuration;
        AppCommons appCommons;
        int orientation;

        // The cast requires the application object to be an AppCommons; any other type throws
        // ClassCastException here.
        appCommons = (AppCommons) mContext.getApplicationContext();
        isTablet = appCommons.getIsTablet();

        if ( isTablet ) {
            configuration = getResources().getConfiguration();
            orientation = configuration.orientation;

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                desiredWidth = 2300;
                // AT_MOST lets the layout be narrower than 2300 pixels but not wider. The parent's
                // own mode and size are replaced, so a tighter parent limit is not applied.
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.AT_MOST);
            }
        }

        // Phones and portrait tablets pass the parent's spec through unchanged.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
