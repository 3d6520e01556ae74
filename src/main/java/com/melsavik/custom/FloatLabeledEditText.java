/*
 * Builds a vertical layout holding a small label view on top of an inner EditText, both created in
 * code rather than inflated. The constructors that get an AttributeSet fill the fields from it
 * before initialize runs, because initialize reads those fields to set up the two views. A single
 * text watcher on the inner field calls setShowHint after every edit, and setShowHint animates the
 * label in or out only when its visibility has to change. Callers reach the field through
 * getEditText or the text and hint accessors.
 */
package com.melsavik.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.melsavik.additio.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

/**
 * An EditText with a floating label: the hint is shown inside the empty field and, once the field
 * has text, as a small label above it. Both views are built in code; the layout attributes come
 * from R.styleable.FloatLabeledEditText, read the same way as FloatLabeledAutoCompleteTextView
 * reads them.
 */
public class FloatLabeledEditText extends LinearLayout {

    /**
     * Kept from the constructor and used to create both child views and to read the default
     * colour.
     */
    private Context mContext;
    private EditText editText;
    private TypefaceTextView hintTextView;

    private String hint;
    private int editTextId;
    private int inputType = InputType.TYPE_NULL;
    private int imeOptions = EditorInfo.IME_ACTION_DONE;
    /**
     * -1 means no custom action; initialize applies the action label only when this is above -1
     * and the label is not empty.
     */
    private int imeActionId = -1;
    private String imeActionLabel;
    private boolean singleLine;
    private int lineNumber = 1;
    private ColorStateList hintColor;
    private ColorStateList textColor;

    /**
     * The label follows whether the field is non-empty: typing the first character calls
     * setShowHint(true), and deleting the last calls setShowHint(false).
     */
    private final TextWatcher onTextChanged = new TextWatcher() {

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        }

        @Override
        public void afterTextChanged(final Editable s) {
            setShowHint(s.length() > 0);
        }
    };

    /**
     * Without an AttributeSet, setAttributes is skipped, so every field keeps its default and the
     * inner EditText gets a generated id.
     */
    public FloatLabeledEditText(final Context context) {
        super(context);
        mContext = context;
        initialize();
    }

    public FloatLabeledEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // Must come before initialize, which builds the views from the values this fills in.
        setAttributes(attrs);
        initialize();
    }

    public FloatLabeledEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        setAttributes(attrs);
        initialize();
    }

    private void setAttributes(final AttributeSet attrs) {
        // The array is recycled in the finally block, so it is released even if a getter throws.
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.FloatLabeledEditText);

        try {
            // Positions within R.styleable.FloatLabeledEditText, the same as in
            // FloatLabeledAutoCompleteTextView: index 2 is the id given to the inner EditText.
            hint = attributes.getString(0);
            hintColor = attributes.getColorStateList(1);
            editTextId = attributes.getResourceId(2, 0);
            imeActionId = attributes.getInt(3, -1);
            imeActionLabel = attributes.getString(4);
            imeOptions = attributes.getInt(5, EditorInfo.IME_ACTION_DONE);
            inputType = attributes.getInt(6, InputType.TYPE_NULL);
            lineNumber = attributes.getInt(7, 1);
            singleLine = attributes.getBoolean(8, false);
            textColor = attributes.getColorStateList(9);
        } finally {
            attributes.recycle();
        }
    }

    private void initialize() {
        setOrientation(LinearLayout.VERTICAL);

        hintTextView = new TypefaceTextView(mContext);
        hintTextView.setTextSize(12);
        addView(hintTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        editText = new EditText(mContext);
        // An id given in the layout is reused so other code can find the inner field by it; 0
        // (none given) falls back to a new generated id.
        editText.setId(editTextId > 0 ? editTextId : View.generateViewId());
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Sets both the in-field hint and the label text from the attribute.
        if (hint != null) {
            setHint(hint);
        }

        // TYPE_NULL keeps the EditText's own input type.
        if (inputType != InputType.TYPE_NULL) {
            editText.setInputType(inputType);
        }

        editText.setImeOptions(imeOptions);

        // Both parts are needed; an id without a label, or a label without an id, leaves the
        // default action.
        if (imeActionId > -1 && !TextUtils.isEmpty(imeActionLabel)) {
            editText.setImeActionLabel(imeActionLabel, imeActionId);
        }

        if (singleLine) {
            editText.setSingleLine(true);
        }

        // A fixed height of lineNumber lines, with the text starting at the top.
        if (lineNumber > 1) {
            // For example lineNumber 3 sets both the minimum and the maximum to 3, so the field is
            // always three lines tall; the default 1 leaves the EditText's own line settings.
            editText.setGravity(Gravity.TOP);
            editText.setMaxLines(lineNumber);
            editText.setMinLines(lineNumber);
        }

        // The same fallback colour serves whichever of the hint and text colours the attributes
        // left out.
        int defaultColor = mContext.getResources().getColor(R.color.additio_new_black);
        hintTextView.setTextColor(hintColor != null ? hintColor : ColorStateList.valueOf(defaultColor));
        editText.setTextColor(textColor != null ? textColor : ColorStateList.valueOf(defaultColor));

        // INVISIBLE keeps the label's height, so the field does not move when the label appears.
        hintTextView.setVisibility(View.INVISIBLE);
        // Added last, so later setText calls and user edits reach the watcher and update the
        // label.
        editText.addTextChangedListener(onTextChanged);
    }

    /**
     * Shows or hides the label with a short fade and slide, only when its state changes.
     */
    private void setShowHint(final boolean show) {
        // Stays null when the label already matches show, so repeated edits with text present
        // start no new animation; typing a second character, for example, does nothing here.
        AnimatorSet set = null;

        if (hintTextView.getVisibility() == View.VISIBLE && !show) {
            set = new AnimatorSet();
            // The slide distance uses integer division: a 40 px tall label moves 5 px down while
            // fading out.
            set.playTogether(ObjectAnimator.ofFloat(hintTextView, "translationY", 0, hintTextView.getHeight() / 8),
                    ObjectAnimator.ofFloat(hintTextView, "alpha", 1, 0));
        } else if (hintTextView.getVisibility() != View.VISIBLE && show) {
            set = new AnimatorSet();
            set.playTogether(ObjectAnimator.ofFloat(hintTextView, "translationY", hintTextView.getHeight() / 8, 0),
                    ObjectAnimator.ofFloat(hintTextView, "alpha", 0, 1));
        }

        if (set != null) {
            set.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationStart(final Animator animation) {
                    super.onAnimationStart(animation);
                    // Made visible at the start so the fade-in can be seen at all.
                    hintTextView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(final Animator animation) {
                    super.onAnimationEnd(animation);
                    // Hiding ends at INVISIBLE rather than GONE, as in initialize, so the layout
                    // keeps the label's space; alpha is left at 0, which the next fade-in starts
                    // from.
                    hintTextView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                }
            });

            set.start();
        }
    }

    /**
     * Edits made through the returned field still pass through the label watcher.
     */
    public EditText getEditText() {
        return editText;
    }

    /**
     * Sets the hint of the field and the text of the floating label.
     */
    public void setHint(final String hint) {
        this.hint = hint;
        editText.setHint(hint);
        hintTextView.setText(hint);
    }

    public Editable getText() {
        return editText.getText();
    }

    public String getTextString() {
        return editText.getText().toString();
    }

    public void setText(final CharSequence text) {
        editText.setText(text);
    }

    /**
     * Changes only the floating label's colour, not the hint shown inside the empty field.
     */
    public void setHintTextColor(final int color) {
        hintTextView.setTextColor(color);
    }

    public void setHintTextColor(final ColorStateList colors) {
        hintTextView.setTextColor(colors);
    }
}
