package com.melsavik.widgets;

import android.content.Context;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

/**
 * Widget displaying the title of a planning section activity subitem.
 */
public class PlanningSectionActivitySubitemView extends RelativeLayout {

    @BindView(R.id.tv_title)
    TypefaceTextView tvTitle;

    private PlanningSectionActivitySubitemView self = this;

    public String getTitle() {
        return tvTitle.getText().toString();
    }

    public void setText(String text) {
        tvTitle.setText(text);
    }
    public void setText(Spannable text) {
        tvTitle.setText(text);
    }



    /**
     * Inflates the subitem layout and binds its views.
     *
     * @param context application context
     * @param attrs   additional attributes to instantiate the view
     */
    public PlanningSectionActivitySubitemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.view_planning_section_activity_subitem_item, this, true);

        ButterKnife.bind(this, view);

        initializeViews();
    }

    private void initializeViews() {


    }

}
