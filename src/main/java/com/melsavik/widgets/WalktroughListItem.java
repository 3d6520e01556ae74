/*
 * A walkthrough step row. It inflates its layout, binds the child views, and sets the step text
 * and icon from XML attributes. setStepDone switches between the done and pending states: it
 * strikes through the text, swaps the state icon, and attaches the stored click listener to the
 * main layout. The listener only reaches the view when setStepDone runs, so addClickListener has
 * to be called before it.
 */
package com.melsavik.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class WalktroughListItem extends RelativeLayout {
    /**
     * This sentinel is returned by getResourceId when the icon attribute is missing, so the icon
     * keeps its layout default.
     */
    public static final int NULL_VALUE = -1;
    @BindView(R.id.txt_step)
    TypefaceTextView txtStep;
    @BindView(R.id.layout_main)
    RelativeLayout layoutMain;
    @BindView(R.id.iv_icon)
    ImageView icon;
    @BindView(R.id.iv_state)
    ImageView state;
    private Context mContext;
    View rootView;
    private WalktroughListItem self = this;
    /**
     * The step starts as not done until setStepDone is called.
     */
    Boolean stepDone = false;
    View.OnClickListener listener = null;

    public WalktroughListItem(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        mContext = context;

        setWillNotDraw(false);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.view_walktrough_item, this, true);
        ButterKnife.bind(this, rootView);
        initializeViews(attributeSet);
    }

    private void initializeViews(AttributeSet attributeSet) {
        TypedArray attributes = mContext.getTheme().obtainStyledAttributes(attributeSet, R.styleable.WalktroughListItem, 0, 0);
        // Index 0 holds the description text and index 1 the icon resource.
        String description = attributes.getString(0);
        Integer iconId = attributes.getResourceId(1, NULL_VALUE);
        // The TypedArray is recycled once both values are copied out.
        attributes.recycle();

        if (description != null) {
            txtStep.setText(description);
        }

        // iconId is unboxed here, so this is a numeric comparison against -1.
        if (iconId != NULL_VALUE) {
            icon.setImageResource(iconId);
        }
    }

    /**
     * This only stores the listener. setStepDone is what attaches it to layoutMain.
     */
    public void addClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    public void setStepDone(Boolean stepDone) {
        this.stepDone = stepDone;
        // Each call re-attaches the current listener. If none was stored, a null listener is
        // attached.
        layoutMain.setOnClickListener(listener);

        if (stepDone) {
            // Changes view in done state.
            txtStep.setPaintFlags(txtStep.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            state.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_step_done));
        } else {
            // Changes view in undone state.
            txtStep.setPaintFlags(txtStep.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            state.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_step_pending));
        }
    }

    public Boolean isStepDone() {
        return this.stepDone;
    }
}
