// Stand-in for the chips library's ChipEditTextView: a MultiAutoCompleteTextView that turns committed tokens into chips.
package de.pecheur.chips;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Text field whose committed tokens become chips. A token is committed when a separator (',' or a
 * new line) is typed after it, when a suggestion is picked, or when text is appended. Each chip is
 * a {@link DrawableChip} image span over its label followed by {@link #SEPARATOR}; the
 * {@link ChipCreator} decides which texts become chips. Tapping a chip selects it, tapping the
 * selected chip removes it (or turns an editable chip back into text), and deleting into a chip
 * removes the whole chip.
 */
public class ChipEditTextView extends MultiAutoCompleteTextView {

    /** Text that follows each chip's label in the field. */
    public static final String SEPARATOR = ", ";

    /** Text colour of a selected chip. */
    protected static int sSelectedTextColor = Color.WHITE;

    protected Drawable mChipBackground;
    protected Drawable mChipBackgroundPressed;
    /** Delete icon; drawn by subclasses that put one on their chips. */
    protected Drawable mChipDelete;
    protected float mChipFontSize;
    protected float mChipHeight;
    protected int mChipPadding;
    /** When true no chips are made. */
    protected boolean mNoChips;
    protected DrawableChip mSelectedChip;
    protected MultiAutoCompleteTextView.Tokenizer mTokenizer;
    /** Told (with this view) when a chip is deleted by typing or by a tap. */
    protected View.OnClickListener onChipDeleted;

    private ChipCreator mCreator = new SimpleChipCreator(false);
    private boolean mShrinkOnFocusLost;
    private boolean mShrunk;
    private int mMaxLinesBeforeShrink;
    /** True while this class edits the text itself, so its own watcher leaves the edit alone. */
    private boolean mEditing;
    private int mPendingSeparator = -1;
    private final List<DrawableChip> mBrokenChips = new ArrayList<>();

    /**
     * Decides whether a committed text becomes a chip.
     */
    public interface ChipCreator {
        /** Returns the chip for the text, or null to leave the text as it is. */
        BaseChip createChip(CharSequence text);
    }

    public ChipEditTextView(Context context) {
        super(context);
        init();
    }

    public ChipEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChipEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        float textSize = getTextSize();
        mChipFontSize = textSize;
        mChipHeight = textSize * 1.6f;
        mChipPadding = Math.round(textSize / 2);
        mChipBackground = roundedBackground(Color.rgb(224, 224, 224), mChipHeight / 2);
        mChipBackgroundPressed = roundedBackground(Color.GRAY, mChipHeight / 2);
        setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        addTextChangedListener(new ChipWatcher());
    }

    private static Drawable roundedBackground(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(radius);
        drawable.setColor(color);
        return drawable;
    }

    @Override
    public void setTokenizer(Tokenizer tokenizer) {
        mTokenizer = tokenizer;
        super.setTokenizer(tokenizer);
    }

    public void setCreator(ChipCreator creator) {
        mCreator = creator;
    }

    /**
     * With true, the field shows a single ellipsized line of chips while it has no focus.
     */
    public void setOnFocusShrinkChips(boolean shrink) {
        mShrinkOnFocusLost = shrink;
        shrink(shrink && !isFocused());
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (mShrinkOnFocusLost) {
            shrink(!focused);
        }
    }

    private void shrink(boolean shrink) {
        if (shrink == mShrunk) {
            return;
        }
        mShrunk = shrink;
        if (shrink) {
            mMaxLinesBeforeShrink = getMaxLines();
            setMaxLines(1);
            setEllipsize(TextUtils.TruncateAt.END);
        } else {
            setMaxLines(mMaxLinesBeforeShrink > 0 ? mMaxLinesBeforeShrink : Integer.MAX_VALUE);
            setEllipsize(null);
        }
    }

    /** Appended text is committed as a chip when the creator accepts it. */
    @Override
    public void append(CharSequence text, int start, int end) {
        int from = length();
        super.append(text, start, end);
        int to = length();
        if (to > from && shouldCreateChip(from, to)) {
            commitChip(from, to, getText());
        }
    }

    /** A picked suggestion replaces the current token and is committed as a chip. */
    @Override
    protected void replaceText(CharSequence text) {
        clearComposingText();
        Editable editable = getText();
        int end = getSelectionEnd();
        int start = mTokenizer.findTokenStart(editable, end);
        mEditing = true;
        try {
            editable.replace(start, end, text);
        } finally {
            mEditing = false;
        }
        int tokenEnd = start + text.length();
        if (shouldCreateChip(start, tokenEnd)) {
            commitChip(start, tokenEnd, editable);
        }
    }

    /**
     * Whether the text between start and end may become a chip.
     */
    protected boolean shouldCreateChip(int start, int end) {
        return !mNoChips && !alreadyHasChip(start, end);
    }

    protected boolean alreadyHasChip(int start, int end) {
        Editable editable = getText();
        for (DrawableChip chip : editable.getSpans(start, end, DrawableChip.class)) {
            if (editable.getSpanStart(chip) < end && editable.getSpanEnd(chip) > start) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns the text between start and end (with a separator right after it) into a chip.
     * Returns false when the text is blank or the creator refuses it.
     */
    protected boolean commitChip(int start, int end, Editable sourceText) {
        String token = sourceText.subSequence(start, end).toString().trim();
        if (token.length() == 0) {
            return false;
        }
        CharSequence chip = createChip(token, false);
        if (chip == null) {
            return false;
        }
        int length = sourceText.length();
        int replaceEnd = end;
        while (replaceEnd < length && sourceText.charAt(replaceEnd) == ' ') {
            replaceEnd++;
        }
        if (replaceEnd < length && isSeparator(sourceText.charAt(replaceEnd))) {
            replaceEnd++;
            while (replaceEnd < length && sourceText.charAt(replaceEnd) == ' ') {
                replaceEnd++;
            }
        } else {
            replaceEnd = end;
        }
        mEditing = true;
        try {
            sourceText.replace(start, replaceEnd, chip);
        } finally {
            mEditing = false;
        }
        return true;
    }

    /**
     * Commits the token at the cursor as a chip, if it may become one.
     */
    protected boolean commitDefault() {
        Editable editable = getText();
        int end = getSelectionEnd();
        if (end < 0) {
            end = editable.length();
        }
        int start = mTokenizer.findTokenStart(editable, end);
        if (start < end && shouldCreateChip(start, end)) {
            return commitChip(start, end, editable);
        }
        return false;
    }

    /**
     * Replaces the token at the cursor with a chip of the adapter's item at position.
     */
    protected void submitItemAtPosition(int position) {
        ListAdapter adapter = getAdapter();
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return;
        }
        CharSequence value = getFilter().convertResultToString(adapter.getItem(position));
        if (TextUtils.isEmpty(value)) {
            return;
        }
        clearComposingText();
        Editable editable = getText();
        int end = getSelectionEnd();
        int start = mTokenizer.findTokenStart(editable, end);
        CharSequence chip = createChip(value, false);
        if (chip != null && start >= 0 && end >= start) {
            mEditing = true;
            try {
                editable.replace(start, end, chip);
            } finally {
                mEditing = false;
            }
        }
        sanitizeBetween();
    }

    /**
     * Returns the chip text (label, separator and chip span) for the text, or null when the
     * creator refuses it.
     */
    protected CharSequence createChip(CharSequence text, boolean pressed) {
        BaseChip chip = mCreator != null ? mCreator.createChip(text) : null;
        if (chip == null) {
            return null;
        }
        SpannableString result = new SpannableString(chip.getText() + SEPARATOR);
        result.setSpan(constructChipSpan(chip, pressed), 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    /**
     * Draws the chip, pressed (selected) or not, into the span that shows it.
     */
    protected DrawableChip constructChipSpan(BaseChip chip, boolean pressed) {
        TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(mChipFontSize);
        Bitmap bitmap = pressed ? createSelectedChip(chip, paint) : drawChip(chip, paint, mChipBackground, getCurrentTextColor());
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new DrawableChip(drawable, chip);
    }

    /**
     * The picture of a selected chip: the pressed background with the label in the selected colour.
     */
    protected Bitmap createSelectedChip(BaseChip chip, TextPaint paint) {
        return drawChip(chip, paint, mChipBackgroundPressed, sSelectedTextColor);
    }

    private Bitmap drawChip(BaseChip chip, TextPaint paint, Drawable background, int textColor) {
        CharSequence text = chip.getText();
        int height = Math.max(1, Math.round(mChipHeight));
        int width = Math.max(height, Math.round(paint.measureText(text, 0, text.length())) + 2 * mChipPadding);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (background != null) {
            background.setBounds(0, 0, width, height);
            background.draw(canvas);
        }
        paint.setColor(textColor);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float baseline = (height - metrics.ascent - metrics.descent) / 2f;
        canvas.drawText(text, 0, text.length(), mChipPadding, baseline, paint);
        return bitmap;
    }

    /** The chips in text order. */
    public DrawableChip[] getSortedChips() {
        final Editable editable = getText();
        DrawableChip[] chips = editable.getSpans(0, editable.length(), DrawableChip.class);
        Arrays.sort(chips, new Comparator<DrawableChip>() {
            @Override
            public int compare(DrawableChip a, DrawableChip b) {
                return editable.getSpanStart(a) - editable.getSpanStart(b);
            }
        });
        return chips;
    }

    /**
     * The chip that the text offset falls in or ends at; at a boundary between two chips, the
     * first one.
     */
    public DrawableChip findChip(int offset) {
        Editable editable = getText();
        DrawableChip startingThere = null;
        for (DrawableChip chip : getSortedChips()) {
            int start = editable.getSpanStart(chip);
            int end = editable.getSpanEnd(chip);
            if (offset > start && offset <= end) {
                return chip;
            }
            if (offset == start && startingThere == null) {
                startingThere = chip;
            }
        }
        return startingThere;
    }

    public int getChipEnd(DrawableChip chip) {
        return getText().getSpanEnd(chip);
    }

    /** The text offset at a touch point, kept within the text. */
    protected int putOffsetInRange(float x, float y) {
        int offset = getOffsetForPosition(x, y);
        return Math.max(0, Math.min(offset, length()));
    }

    /** Removes the chip and its text. */
    public void removeChip(DrawableChip chip) {
        Editable editable = getText();
        int start = editable.getSpanStart(chip);
        int end = editable.getSpanEnd(chip);
        if (chip == mSelectedChip) {
            mSelectedChip = null;
        }
        if (start < 0) {
            return;
        }
        mEditing = true;
        try {
            editable.removeSpan(chip);
            editable.delete(start, end);
        } finally {
            mEditing = false;
        }
    }

    /** Shows the chip as selected; returns the span that now shows it. */
    protected DrawableChip selectChip(DrawableChip chip) {
        DrawableChip selected = redrawChip(chip, true);
        mSelectedChip = selected;
        return selected;
    }

    /** Shows the selected chip as not selected again. */
    protected void clearSelectedChip() {
        DrawableChip selected = mSelectedChip;
        if (selected != null && getText().getSpanStart(selected) >= 0) {
            redrawChip(selected, false);
        }
        mSelectedChip = null;
    }

    private DrawableChip redrawChip(DrawableChip chip, boolean pressed) {
        Editable editable = getText();
        int start = editable.getSpanStart(chip);
        int end = editable.getSpanEnd(chip);
        if (start < 0) {
            return chip;
        }
        DrawableChip replacement = constructChipSpan(chip.getChip(), pressed);
        editable.removeSpan(chip);
        editable.setSpan(replacement, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return replacement;
    }

    /** Removes plain text left before the last chip, so the chips stay together. */
    protected void sanitizeBetween() {
        Editable editable = getText();
        DrawableChip[] chips = getSortedChips();
        mEditing = true;
        try {
            for (int i = chips.length - 1; i >= 0; i--) {
                int start = editable.getSpanStart(chips[i]);
                int previousEnd = i > 0 ? editable.getSpanEnd(chips[i - 1]) : 0;
                if (start > previousEnd) {
                    editable.delete(previousEnd, start);
                }
            }
        } finally {
            mEditing = false;
        }
    }

    /**
     * A tap on the selected chip: an editable chip turns back into its text, any other chip is
     * removed and onChipDeleted is told.
     */
    public void onClick(DrawableChip chip, int offset, float x, float y) {
        if (chip.isEditable()) {
            Editable editable = getText();
            int start = editable.getSpanStart(chip);
            int end = editable.getSpanEnd(chip);
            if (start < 0) {
                return;
            }
            CharSequence text = chip.getText();
            mEditing = true;
            try {
                editable.removeSpan(chip);
                editable.replace(start, end, text);
            } finally {
                mEditing = false;
            }
            mSelectedChip = null;
            setSelection(start + text.length());
        } else {
            removeChip(chip);
            if (onChipDeleted != null) {
                onChipDeleted.onClick(this);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        if (!isFocused() || event.getAction() != MotionEvent.ACTION_UP) {
            return handled;
        }
        int offset = putOffsetInRange(event.getX(), event.getY());
        DrawableChip chip = findChip(offset);
        if (chip == null) {
            clearSelectedChip();
            return handled;
        }
        if (chip == mSelectedChip) {
            onClick(chip, offset, event.getX(), event.getY());
        } else {
            clearSelectedChip();
            selectChip(chip);
        }
        return true;
    }

    private static boolean isSeparator(char c) {
        return c == ',' || c == '\n';
    }

    /**
     * Commits the token before a typed separator, and removes what is left of a chip that a
     * deletion cut into.
     */
    private class ChipWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (mEditing || count == 0 || !(s instanceof Spanned)) {
                return;
            }
            Spanned spanned = (Spanned) s;
            for (DrawableChip chip : spanned.getSpans(start, start + count, DrawableChip.class)) {
                if (spanned.getSpanStart(chip) < start + count && spanned.getSpanEnd(chip) > start) {
                    mBrokenChips.add(chip);
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (mEditing) {
                return;
            }
            for (int i = start + count - 1; i >= start; i--) {
                if (isSeparator(s.charAt(i))) {
                    mPendingSeparator = i;
                    break;
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (mEditing) {
                return;
            }
            boolean removed = false;
            for (DrawableChip chip : mBrokenChips) {
                int start = s.getSpanStart(chip);
                if (start >= 0) {
                    removeChip(chip);
                    removed = true;
                }
            }
            mBrokenChips.clear();
            if (removed && onChipDeleted != null) {
                onChipDeleted.onClick(ChipEditTextView.this);
            }
            int end = mPendingSeparator;
            mPendingSeparator = -1;
            if (end >= 0 && end < s.length() && isSeparator(s.charAt(end))) {
                int start = mTokenizer.findTokenStart(s, end);
                if (start < end && shouldCreateChip(start, end)) {
                    commitChip(start, end, s);
                }
            }
        }
    }
}
