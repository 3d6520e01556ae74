package com.melsavik.custom;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ListAdapter;

import com.melsavik.additio.R;

/**
 * The chip field of the group's student search. Typed words become chips when a separator is
 * typed; a work group picked from the drop-down becomes a chip labelled "Group: title" (the
 * localised txtGroup text), which is how the grid's filter recognises work groups.
 */
public class WorkGroupChipEditText extends AdditioLabelsTextView {

    private Runnable onChipCreated;

    public WorkGroupChipEditText(Context context) {
        super(context);
    }

    public WorkGroupChipEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WorkGroupChipEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Told, with this view, after a chip was removed.
     */
    public void setOnChipDeleted(OnClickListener onChipDeleted) {
        this.onChipDeleted = onChipDeleted;
    }

    /**
     * Run after typed text became a chip.
     */
    public void setOnChipCreated(Runnable onChipCreated) {
        this.onChipCreated = onChipCreated;
    }

    /**
     * Turns the drop-down item at position into a work group chip; a negative position is
     * ignored.
     */
    public void itemSelected(int position) {
        if (position < 0) {
            return;
        }
        submitItemAtPosition(position);
    }

    /**
     * Picking a suggestion leaves the typed text alone; itemSelected then replaces it with the
     * work group's chip.
     */
    @Override
    protected void replaceText(CharSequence text) {
    }

    @Override
    protected void submitItemAtPosition(int position) {
        ListAdapter adapter = getAdapter();
        if (adapter == null || position >= adapter.getCount()) {
            return;
        }
        CharSequence value = getFilter().convertResultToString(adapter.getItem(position));
        if (TextUtils.isEmpty(value)) {
            return;
        }

        clearComposingText();
        Editable editable = getText();
        int end = getSelectionEnd() >= 0 ? getSelectionEnd() : editable.length();
        int start = mTokenizer.findTokenStart(editable, end);

        CharSequence chip = createChip(getContext().getString(R.string.txtGroup) + ": " + value, false);
        if (chip != null && start >= 0 && end >= start) {
            editable.replace(start, end, chip);
        }
        sanitizeBetween();
    }

    @Override
    protected boolean commitChip(int start, int end, Editable sourceText) {
        boolean created = super.commitChip(start, end, sourceText);
        if (created && onChipCreated != null) {
            onChipCreated.run();
        }
        return created;
    }
}
