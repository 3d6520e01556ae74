/*
 * A compound seat widget for a seating plan. The constructor inflates a layout into itself, binds
 * the child views with ButterKnife, reads five styled attributes into the state fields, and then
 * paints the children from those fields. Each public setter stores its flag and calls the matching
 * private update method, so the children are repainted from the fields. The listener setters wrap
 * the caller's listener, attach it to two inner children, and report this SeatView as the source.
 * A mark is shown either as an icon or as white text. Text marks also tint the mark background
 * with the group color through the tintMark flag.
 */
package com.melsavik.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.grid.GridColumnValueView;
import com.melsavik.helper.ImageHelper;

public class SeatView extends RelativeLayout {
    @BindView(R.id.layout_seat_container)
    ViewGroup layoutStudentSeatContainer;
    protected Context mContext = getContext();
    /**
     * Held so the anonymous listener classes below can pass the SeatView itself, because `this`
     * inside them refers to the listener.
     */
    protected SeatView self = this;
    @BindView(R.id.layout_student_seating)
    ViewGroup layoutStudentSeating;
    @BindView(R.id.iv_randomSeat)
    ImageView ivRandomSeat;
    @BindView(R.id.img_photo)
    ImageView ivPhoto;
    @BindView(R.id.img_circle)
    ImageView ivCircle;
    @BindView(R.id.txt_student_name)
    TypefaceTextView tvName;

    @BindView(R.id.fl_seatValueContainer)
    ViewGroup flSeatValueContainer;
    @BindView(R.id.fl_seatValue)
    ViewGroup flSeatValue;
    @BindView(R.id.fl_bgSeatValue)
    ViewGroup flBGSeatValue;
    @BindView(R.id.seatValue)
    GridColumnValueView seatValue;

    // Properties
    private boolean editable = true;
    /**
     * ARGB color. It is used as a MULTIPLY tint for the icons, the placeholder photo and text-mark
     * backgrounds, and as the border color of a real photo.
     */
    private int groupColor;
    private boolean isHidden = false;
    /**
     * Only setMark(String) sets this to true, and resetSeatValue clears it, so only text marks get
     * their background tinted.
     */
    private boolean tintMark = false;
    private boolean selected = false;
    private boolean magic = false;

    public SeatView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // Converts attributes
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.SeatView, 0, 0);

        // ViewGroup subclasses skip onDraw by default, so this flag lets onDraw run.
        setWillNotDraw(false);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set to true, the layout's views become children of this view. Binding
        // must happen before any update method touches the bound fields.
        View view = inflater.inflate(R.layout.seating_plan_student, this, true);
        ButterKnife.bind(this, view);

        try {
            // These are styleable indexes: 0 is the group color (default additio_red), 1 is
            // editable (default true), 2 is hidden, 3 is magic and 4 is selected.
            editable = attributes.getBoolean(1, true);
            groupColor = attributes.getColor(0, ContextCompat.getColor(getContext(), R.color.additio_red));
            isHidden = attributes.getBoolean(2, false);
            selected = attributes.getBoolean(4, false);
            magic = attributes.getBoolean(3, false);
        } finally {
            // Recycling in finally releases the TypedArray even if one of the reads throws.
            attributes.recycle();
        }

        // This must run after both the binding and the attribute reads, because the update methods
        // read the views and the flags.
        initializeViews();
        updateGroupColor();
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * This reapplies the magic, selected and hidden views together through updateViews.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;

        updateViews();
        invalidate();
    }

    public void setGroupColor(int groupColor) {
        this.groupColor = groupColor;

        updateGroupColor();
        invalidate();
    }

    public int getGroupColor() {
        return groupColor;
    }

    public boolean isHidden() {
        return isHidden;
    }

    public void setHidden(boolean hidden) {
        isHidden = hidden;

        updateHiddenView();
    }

    public boolean isMagic() {
        return magic;
    }

    public void setMagic(boolean magic) {
        this.magic = magic;

        updateMagicView();
    }

    /**
     * This replaces View's selected state with the local field. super.setSelected is never called,
     * so the framework's own selected flag does not change.
     */
    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;

        updateSelectedView();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // isInEditMode is true in the layout editor preview, where the base drawing is skipped.
        if (!isInEditMode()) {
            super.onDraw(canvas);
        }
    }

    @Override
    public void setOnClickListener(final OnClickListener onClickListener) {
        // The wrapper hands the caller this SeatView rather than the inner child that received the
        // click.
        OnClickListener onClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickListener.onClick(self);
            }
        };

        // The listener goes on these two children, not on SeatView itself, so it fires where the
        // touch lands.
        layoutStudentSeating.setOnClickListener(onClick);
        flSeatValue.setOnClickListener(onClick);
    }

    @Override
    public void setOnLongClickListener(final OnLongClickListener onLongClickListener) {
        OnLongClickListener onLongClick = new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The wrapped listener's result is passed through, so whether the event is
                // consumed stays the caller's choice.
                return onLongClickListener.onLongClick(self);
            }
        };

        layoutStudentSeating.setOnLongClickListener(onLongClick);
        flSeatValue.setOnLongClickListener(onLongClick);
    }

    @Override
    public void setOnDragListener(final OnDragListener onDragListener) {
        OnDragListener onDrag = new OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent event) {
                return onDragListener.onDrag(self, event);
            }
        };

        layoutStudentSeating.setOnDragListener(onDrag);
        flSeatValue.setOnDragListener(onDrag);
    }

    @Override
    public void setOnTouchListener(final OnTouchListener onTouchListener) {
        OnTouchListener onTouch = new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return onTouchListener.onTouch(self, motionEvent);
            }
        };

        layoutStudentSeating.setOnTouchListener(onTouch);
        flSeatValue.setOnTouchListener(onTouch);
    }

    private void initializeViews() {
        // Both the widget's own background value and the normal View background are cleared to
        // transparent.
        seatValue.setRealBackgroundColor(Color.TRANSPARENT);
        seatValue.setBackgroundColor(Color.TRANSPARENT);
        updateSeatSize();

        updateViews();
    }

    private void updateSeatSize() {
        // This is a one-shot listener. It waits for a layout pass so the measured size is known,
        // then detaches itself so it runs only once per call.
        seatValue.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from API 16; older releases only have the
                // older method name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    seatValue.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    seatValue.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                int width = seatValue.getMeasuredWidth();
                int height = seatValue.getMeasuredHeight();
                // The measured width and height are written back into seatValue as its fixed size.
                seatValue.setWidth(width);
                seatValue.setHeight(height);

                seatValue.invalidate();
            }
        });
    }

    private void updateMagicView() {
        if (isMagic()) {
            // GONE also removes the icon from layout, not just from sight.
            ivRandomSeat.setVisibility(VISIBLE);
        } else {
            ivRandomSeat.setVisibility(GONE);
        }
    }

    private void updateViews() {
        updateMagicView();
        updateSelectedView();
        updateHiddenView();
    }

    private void updateSelectedView() {
        // The old filter is cleared first so that exactly one filter, for the current state, is
        // applied.
        flBGSeatValue.getBackground().clearColorFilter();

        if (isSelected()) {
            // This also overwrites any color set through setCustomBackgroundColor.
            layoutStudentSeating.setBackgroundColor(getResources().getColor(R.color.background_seating_yellow));
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.background_seating_yellow), PorterDuff.Mode.MULTIPLY);
            flBGSeatValue.getBackground().setColorFilter(colorFilter);
        } else {
            layoutStudentSeating.setBackgroundColor(getResources().getColor(R.color.background_darkgray));
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.background_darkgray), PorterDuff.Mode.MULTIPLY);
            flBGSeatValue.getBackground().setColorFilter(colorFilter);
        }
    }

    /**
     * The color lasts only until the next updateSelectedView, which runs through setSelected,
     * setEditable or the constructor.
     */
    public void setCustomBackgroundColor(int color) {
        layoutStudentSeating.setBackgroundColor(color);
    }

    private void updateHiddenView() {
        if (isHidden()) {
            // Half alpha fades the whole seat container, including the mark.
            layoutStudentSeatContainer.setAlpha(0.5f);
        } else {
            layoutStudentSeatContainer.setAlpha(1.0f);
        }
    }

    private void updateGroupColor() {
        // Every filter is cleared and then reapplied from groupColor. ivPhoto's filter is restored
        // only by updatePictureView, not here.
        ivRandomSeat.clearColorFilter();
        ivCircle.clearColorFilter();
        ivPhoto.clearColorFilter();
        flSeatValue.getBackground().clearColorFilter();

        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(groupColor, PorterDuff.Mode.MULTIPLY);

        ivRandomSeat.setColorFilter(colorFilter);
        ivCircle.setColorFilter(colorFilter);

        // The mark background is tinted only for text marks. Icon marks keep their background
        // untinted.
        if (tintMark) {
            flSeatValue.getBackground().setColorFilter(groupColor, PorterDuff.Mode.MULTIPLY);
        }
    }

    public void setStudentName(String studentName) {
        tvName.setText(studentName);
    }

    /**
     * With a null image, the circle is shown and the photo hidden, yet updatePictureView still
     * loads the placeholder into the hidden photo view.
     */
    public void setPicture(byte[] image) {
        if (image != null) {
            ivCircle.setVisibility(INVISIBLE);
            ivPhoto.setVisibility(VISIBLE);
        } else {
            ivCircle.setVisibility(VISIBLE);
            ivPhoto.setVisibility(INVISIBLE);
        }

        updatePictureView(image);
    }

    private void updatePictureView(byte[] image) {
        final int TAMANO_FOTO = 90;
        // For example, xdpi 240 gives a factor of 1.5, so 90 becomes 135 px.
        int size = convertSeatPositionToPixels(TAMANO_FOTO);

        if (image != null) {
            // The group color becomes the border of the round photo.
            ImageHelper.loadRoundBitmapWithBorderFromByteArray(ivPhoto, size, size, groupColor, image);
        } else {
            ImageHelper.loadBitmapFromResource(getContext(), ivPhoto, size, size, R.drawable.ic_student_photo);
        }

        if (image == null) {
            // Only the placeholder icon is tinted with the group color. A real photo gets a null
            // filter so its own colors show.
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(groupColor, PorterDuff.Mode.MULTIPLY);
            ivPhoto.setColorFilter(colorFilter);
        } else {
            ivPhoto.setColorFilter(null);
        }
    }

    private int convertSeatPositionToPixels(int seatPosition) {
        // The factor is horizontal dpi divided by 160. With xdpi 320 the factor is 2.0, so an
        // input of 90 returns 180.
        float density = getContext().getResources().getDisplayMetrics().xdpi / 160F;
        return Math.round(seatPosition * density);
    }

    /**
     * Clearing text, icon and tintMark makes each setMark start from an empty mark, so text and
     * icon never show together.
     */
    private void resetSeatValue()
    {
        seatValue.setText(null);
        seatValue.setIconResource(null);

        tintMark = false;
    }

    public void showMark(boolean show)
    {
        if (!show)
        {
            // Both the background frame and the value container are hidden together.
            flBGSeatValue.setVisibility(GONE);
            flSeatValueContainer.setVisibility(GONE);
        }
        else
        {
            flBGSeatValue.setVisibility(VISIBLE);
            flSeatValueContainer.setVisibility(VISIBLE);

            // The size is measured again after the mark becomes visible.
            updateSeatSize();
        }

        // This reapplies the tints whether the mark was shown or hidden.
        updateGroupColor();
    }

    /**
     * A null icon leaves the mark empty and untinted, because tintMark stays false after the
     * reset.
     */
    public void setMark(Integer markIcon)
    {
        resetSeatValue();

        if (markIcon != null)
        {
            seatValue.setIconResource(markIcon);
        }

        updateGroupColor();
    }

    public void setMark(String markText)
    {
        resetSeatValue();

        if (markText != null)
        {
            int length = markText.length();
        }
        // The text is applied even when it is null, and tintMark is still set to true in that
        // case.
        seatValue.setText(markText);
        seatValue.setTextColor(Color.WHITE);

        tintMark = true;

        updateGroupColor();
    }
}
