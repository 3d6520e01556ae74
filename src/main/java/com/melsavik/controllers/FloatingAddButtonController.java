/*
 * Puts a round add button in a coloured background inside a FrameLayout and shows or hides a
 * column of option views under it. The constructor inflates the layout, binds the four child views
 * with ButterKnife and runs init(). init() is run again by updateViews(), which applies the group
 * colour and attaches queued options. The folded and from-list flags decide the icon, its size and
 * whether the options column has any height. Callers should set the group and options first and
 * then call updateViews(); setFolded, setFromList and changeFolded refresh the icon at once.
 */
package com.melsavik.controllers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.R;
import com.melsavik.custom.FloatingAddButtonOptionView;
import com.melsavik.model.Group;

import java.util.ArrayList;

public class FloatingAddButtonController extends FrameLayout {

    /**
     * The inflated layout, whose root is this view because inflate() attaches to it; ButterKnife
     * resolves the fields below from it.
     */
    private final View rootView;
    @BindView(R.id.background) View background;
    @BindView(R.id.iv_floating_add_button) ImageView ivFloatingAddButton;
    @BindView(R.id.rl_fab) RelativeLayout rlFAB;
    @BindView(R.id.ll_items) LinearLayout llItems;

    private final FloatingAddButtonController self = this;
    private Group mGroup;
    /**
     * True shows the drawer icon with the options column at zero height; false shows the close
     * icon with the column at wrap-content.
     */
    private Boolean isFolded = true;
    /**
     * Options waiting to be shown. Adding to this list changes nothing on screen until init() runs
     * again through updateViews().
     */
    private ArrayList<FloatingAddButtonOptionView> mOptions = new ArrayList<>();
    /**
     * When true, tapping the button does not fold or unfold it, and the icon becomes a plain add
     * sign with no options column.
     */
    private Boolean isFromList = false;

    public FloatingAddButtonController(Context context) {
        this(context, null);
    }

    public FloatingAddButtonController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingAddButtonController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = LayoutInflater.from(context);
        rootView = inflater.inflate(R.layout.floating_add_button, this);
        // The views must be bound before init() runs, because init() reads rlFAB and llItems.
        ButterKnife.bind(this, rootView);

        // On first construction mGroup is null and mOptions is empty, so this call only sets the
        // tap listener and the column padding.
        init();
    }

    /**** Public methods ****/

    public void setGroup(Group group) {
        // The colour is applied only when init() runs again, through updateViews().
        this.mGroup = group;
    }

    public void setFolded(final Boolean isFolded) {
        this.isFolded = isFolded;

        updateImageFloatingAddButton();
    }

    public void setOptions(ArrayList<FloatingAddButtonOptionView> options) {
        // The list is replaced, not merged, and views from the old list stay in llItems. The new
        // options appear only after updateViews().
        this.mOptions = options;
    }

    public void setFromList(Boolean fromList) {
        this.isFromList = fromList;

        updateImageFloatingAddButton();
    }

    public void setListClickListener(OnClickListener onClickListener) {
        // A later updateViews() replaces this listener with the fold toggle from init(), so call
        // this after updateViews().
        this.rlFAB.setOnClickListener(onClickListener);
    }

    /**** Public methods ****/

    public void changeFolded() {
        // Same effect as setFolded(!isFolded), which the tap listener uses.
        isFolded = !isFolded;

        updateImageFloatingAddButton();
    }

    public void addOption(FloatingAddButtonOptionView option) {
        mOptions.add(option);
    }

    public void updateViews() {
        // Safe to call more than once: options already inside llItems are skipped, and the tap
        // listener is replaced rather than stacked.
        init();
    }

    public void changeBackgroundColor(Integer color) {
        Drawable backgroundShape = background.getBackground();
        // MULTIPLY multiplies each channel of the drawable by the given colour, so a white shape
        // takes the group colour exactly.
        backgroundShape.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        background.setBackground(backgroundShape);
    }

    /**** Private methods ****/

    private void init() {

        // Without a group the background keeps its colour from the layout.
        if(mGroup != null) {
            changeBackgroundColor(mGroup.getRGBColor());
        }

        // Replaces any listener set earlier through setListClickListener.
        rlFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // In list mode the tap does nothing here; whatever the caller set with
                // setListClickListener handles it instead.
                if(!isFromList) {
                    setFolded(!isFolded);
                }
            }
        });

        // Half the button size minus half the option size, so options line up under the button's
        // centre. For example, a 56 px button and a 40 px option give 28 − 20 = 8 px of right
        // padding.
        int rightMargin = (int) (getResources().getDimension(R.dimen.floating_add_button_size) / 2 - getResources().getDimension(R.dimen.floating_add_button_option_size) / 2);
        llItems.setPadding(0, 0, rightMargin, 0);

        for(FloatingAddButtonOptionView v : mOptions) {
            // Checking the parent keeps a repeated updateViews() from adding the same option view
            // twice.
            if(v.getParent() != llItems) {
                llItems.addView(v);
            }
        }
    }

    private void updateImageFloatingAddButton() {
        ViewGroup.LayoutParams layoutParams = ivFloatingAddButton.getLayoutParams();

        if(!isFromList) {
            // The close icon comes from the chips library's resources, not the app's own R.
            ivFloatingAddButton.setImageDrawable(getResources().getDrawable(isFolded?R.drawable.btn_drawer:de.pecheur.chips.R.drawable.btn_close_white));
            // Each state has its own square size: the image-size dimension when folded, the
            // close-size dimension when open.
            layoutParams.width = layoutParams.height = (int) (isFolded ? getResources().getDimension(R.dimen.floating_add_button_img_size) : getResources().getDimension(R.dimen.floating_add_button_close_size));
            ivFloatingAddButton.setLayoutParams(layoutParams);

            ViewGroup.LayoutParams llItemsLayoutParams = llItems.getLayoutParams();
            // A height of 0 hides the options without removing them, so they keep their order and
            // padding for the next unfold.
            llItemsLayoutParams.height = isFolded?0:ViewGroup.LayoutParams.WRAP_CONTENT;
            llItems.setLayoutParams(llItemsLayoutParams);
        }else {
            // In list mode only the drawable changes; the image size and the column height stay as
            // the last non-list update left them.
            ivFloatingAddButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_add_without_circle));
        }
    }
}
