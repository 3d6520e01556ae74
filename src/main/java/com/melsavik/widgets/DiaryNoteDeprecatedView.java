/*
 * Shows a vertical note card with a title and description, tinting a border strip and the card's
 * background with a group color. Styled attributes supply three boolean flags and the starting
 * color. The constructor reads them only after ButterKnife has bound the child views, then applies
 * the color. The flags are kept in fields and exposed through getters and setters, while
 * setGroupColor repaints right away through updateGroupColor.
 */
package com.melsavik.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.R;

public class DiaryNoteDeprecatedView extends LinearLayout {

    protected Context mContext = getContext();

    @BindView(R.id.txt_title)
    TextView tvTitle;

    @BindView(R.id.txt_description)
    TextView tvDescription;

    @BindView(R.id.view_groupcolor)
    View vBorder;

    @BindView(R.id.diarynote_view_border)
    LinearLayout llNoteBorder;

    private boolean hasGroup = false;
    private boolean hasEvent = false;
    private boolean isDiary = false;

    private int groupColor;

    private DiaryNoteDeprecatedView self = this;

    public DiaryNoteDeprecatedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A TypedArray must be recycled after use; the finally block below does this even if one
        // of the reads throws.
        TypedArray attr = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DiaryNoteDeprecatedView, 0, 0);

        this.setOrientation(VERTICAL);
        this.setLayoutParams(new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Inflate layout
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mView = mInflater.inflate(R.layout.view_diary_note_deprecated_item, this, true);
        ButterKnife.bind(this, mView);

        try {
            // Attributes are read by their position in the DiaryNoteDeprecatedView styleable
            // array, so these indices must match its order.
            hasEvent = attr.getBoolean(2, false);
            hasGroup = attr.getBoolean(3, false);
            isDiary = attr.getBoolean(5, false);
            // If the attribute is not set, the color falls back to a color resource.
            groupColor = attr.getColor(1, ContextCompat.getColor(getContext(), R.color.additio_new_black));
        } finally {
            attr.recycle();
        }

        // Initialize custom component
        initializeViews();
        // This has to run after the attribute read so the first paint uses the configured color
        // and not the field's default of 0.
        updateGroupColor();

    }

    public boolean isHasGroup() {
        return hasGroup;
    }

    public void setHasGroup(boolean hasGroup) {
        this.hasGroup = hasGroup;
        initializeViews();
    }

    public boolean isHasEvent() {
        return hasEvent;
    }

    public void setHasEvent(boolean hasEvent) {
        this.hasEvent = hasEvent;
        initializeViews();
    }

    public boolean isDiary() {
        return isDiary;
    }

    public void setDiary(boolean isDiary) {
        this.isDiary = isDiary;
        initializeViews();
    }

    public void setGroupColor(int groupColor) {
        this.groupColor = groupColor;
        updateGroupColor();
    }

    public int getGroupColor() {
        return groupColor;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Normal drawing is skipped when the view is rendered in a layout editor preview.
        if (!isInEditMode()) {
            super.onDraw(canvas);
        }
    }

    public String getTitle() {
        return tvTitle.getText().toString();
    }

    public void setTitle(String t) {
        tvTitle.setText(t);
    }
    public void setDescription(String t) {
        tvDescription.setText(t);
    }

    private void updateRelationsView() {
    }

    /**
     * groupColor is written only in the constructor and in setGroupColor, and both call this
     * method, so the strip and the card tint always follow the current value.
     */
    private void updateGroupColor(){
        vBorder.setBackgroundColor(groupColor);
        // MULTIPLY scales each background pixel's channels by the color, so white areas take the
        // group color exactly and darker areas stay darker.
        llNoteBorder.getBackground().setColorFilter(groupColor, PorterDuff.Mode.MULTIPLY);
    }

    private void initializeViews() {
    }
}
