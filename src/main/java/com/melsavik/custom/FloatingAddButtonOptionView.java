/*
 * Builds one option row for a floating add button. The constructor inflates a layout into this
 * RelativeLayout and binds its three child views with ButterKnife. It then stores the caption,
 * icon and tint and applies them once through initializeViews. That method is private and is
 * called only from the constructor, so the stored values are never reapplied later.
 */
package com.melsavik.custom;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.R;

public class FloatingAddButtonOptionView extends RelativeLayout {

    protected Context mContext = getContext();
    protected FloatingAddButtonOptionView self = this;
    private View floatingAddButtonOptionView;

    private String mDesciption;
    private Drawable mImageSource;
    private Integer mColor;

    @BindView(R.id.background)
    ImageView background;
    @BindView(R.id.txt_description)
    TypefaceTextView txtDescription;
    @BindView(R.id.iv_floating_add_button_option)
    ImageView ivOption;

    public FloatingAddButtonOptionView(Context context, String desciption, Drawable imageSource, Integer color) {
        super(context, null);
        // ViewGroups skip their own drawing by default, and this turns it back on so onDraw runs
        // for this view.
        setWillNotDraw(false);

        LayoutInflater laInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.floatingAddButtonOptionView = laInflater.inflate(R.layout.floating_add_button_option, this, true);

        // Binding has to come after inflate, because the bound ids only exist once the layout is
        // attached under this view.
        ButterKnife.bind(this, this.floatingAddButtonOptionView);

        this.mDesciption = desciption;
        this.mImageSource = imageSource;
        this.mColor = color;

        initializeViews();

    }

    private void initializeViews(){

        if(mColor != null) {
            final Drawable background = this.background.getBackground();
            // MULTIPLY tints the layout's existing background drawable in place. A null color
            // leaves that background as the layout defines it.
            background.setColorFilter(new PorterDuffColorFilter(mColor, PorterDuff.Mode.MULTIPLY));
            this.background.setBackground(background);
        }
        if(mImageSource != null) {
            this.ivOption.setImageDrawable(mImageSource);
        }
        // Unlike the icon and the color, the description is set without a null check.
        this.txtDescription.setText(mDesciption);



    }

}
