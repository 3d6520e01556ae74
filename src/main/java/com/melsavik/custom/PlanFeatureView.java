/*
 * Builds a row that shows a check or cross icon next to a text. Its values come either from XML
 * attributes, read in setAttributes, or from the second constructor. Both paths store the values
 * first and then call initialize, which inflates plan_feature_view into this layout and applies
 * them. In the layout editor, inflation is skipped. setText, getText and setCheck work on the
 * inflated child views afterwards.
 */
package com.melsavik.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melsavik.additio.R;

public class PlanFeatureView extends LinearLayout {

    // FIELDS

    private Context mContext;

    /**
     * Each field holds the value read from XML or passed in, until initialize applies it to the
     * views.
     */
    private Boolean featureChecked = false;;
    private String featureText;
    private Integer featureHeight = null;;

    private ImageView checkedImageView;
    private TypefaceTextView textTextView;
    private LinearLayout featureLayout;

    // CONSTRUCTORS

    public PlanFeatureView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        this.mContext = context;

        setAttributes(attrs);

        initialize();
    }

    public PlanFeatureView(final Context context, final Boolean checked, final String text, final Integer height) {
        super(context, null);

        this.mContext = context;
        this.featureChecked = checked;
        this.featureText = text;
        this.featureHeight = height;

        initialize();
    }

    // PRIVATE METHODS

    private void setAttributes(final AttributeSet attrs) {

        // Get the params set in the XML

        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PlanFeatureView);

        try {
            // Get the params from the XML, in this case the checked state, the text and the height

            featureChecked = a.getBoolean(0, false);
            featureText = a.getString(2);
            // When the height attribute is absent, this is -1, which leaves the inflated layout
            // parameters unchanged.
            featureHeight = a.getDimensionPixelSize(1, -1);

        } finally {
            // Recycle the typed array
            a.recycle();
        }
    }

    private void initialize() {
        setOrientation(LinearLayout.VERTICAL);

        // Add custom layout

        if (isInEditMode()) {
            // The layout editor stops here, after the orientation is set, so the child view fields
            // stay unset.
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.plan_feature_view, this);

        // Add check image
        checkedImageView = view.findViewById(R.id.featureViewCheck);
        if (featureChecked) {
            checkedImageView.setBackgroundResource(R.drawable.baseline_check);
        } else {
            checkedImageView.setBackgroundResource(R.drawable.baseline_close);
        }

        // Add feature text
        textTextView = view.findViewById(R.id.featureViewText);
        textTextView.setText(featureText);

        featureLayout = view.findViewById(R.id.featureViewLayout);
        // Only a height of exactly 0 switches the inner layout to wrap_content in both directions;
        // any other value keeps the parameters from the inflated layout.
        if (featureHeight == 0) {
            LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            featureLayout.setLayoutParams(layoutParams);
        }
    }

    // PUBLIC METHODS

    public void setText(final String text) {
        textTextView.setText(text);
    }

    public String getText() {
        return textTextView.getText().toString();
    }

    public void setCheck(final Boolean check) {
        // True shows the check drawable and false shows the close drawable, the same mapping
        // initialize uses.
        if (check) {
            checkedImageView.setBackgroundResource(R.drawable.baseline_check);
        } else {
            checkedImageView.setBackgroundResource(R.drawable.baseline_close);
        }
    }
}
