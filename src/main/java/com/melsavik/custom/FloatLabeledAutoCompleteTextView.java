/*
 * Wraps a label view and a CustomAutoComplete field, inflated into this vertical LinearLayout, and
 * forwards most text, error, selection, color and IME calls to the field. Constructors read XML
 * attributes into fields with setAttributes before initialize applies them to the inflated
 * children, so that order must be kept. An internal TextWatcher fades and slides the label in when
 * the field holds text and out when it becomes empty. Watchers added through this view are kept in
 * a list so they can be detached together. adaptText shortens the field's hint and some set text
 * on non-tablet devices, and a Parcelable subclass saves attributes and text across instance
 * state.
 */
package com.melsavik.custom;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.melsavik.additio.R;
import com.melsavik.domain.AppCommons;
import com.melsavik.widgets.CustomAutoComplete;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;

public class FloatLabeledAutoCompleteTextView extends LinearLayout {

	private Context mContext;
	/**
	 * Receives almost every forwarded call; stays null in the layout editor preview because
	 * initialize returns before inflating.
	 */
	private CustomAutoComplete autoComplete;

	private String hint;
	/**
	 * Applied to the inner field only when positive, so the default 0 keeps the id from the
	 * inflated layout.
	 */
	private Integer autoCompleteId;
	/**
	 * TYPE_NULL (0) means unset: initialize then keeps the layout's input type, and setEnable
	 * falls back to plain auto-complete text.
	 */
	private int inputType;
	private int imeOptions;
	private int imeActionId;
	private String imeActionLabel;
	private boolean singleLine;

	private TypefaceTextView hintTextView;

	private ColorStateList hintColor;
	private ColorStateList textColor;
	/**
	 * Above 1, the field is fixed to exactly this many lines with top gravity.
	 */
	private int lineNumber;

	/**
	 * Created lazily and reset to null by clearTextChangedListeners; mirrors the watchers added to
	 * the inner field through this view.
	 */
	private ArrayList<TextWatcher> mListeners = null;

	/**
	 * Drives the floating label and is registered in initialize; setSelection(String, int)
	 * detaches it while replacing text.
	 */
	private TextWatcher onTextChanged = new TextWatcher() {

		@Override
		public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

		}

		@Override
		public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
		}

		@Override
		public void afterTextChanged(final Editable s) {
			// Typing the first character gives length 1 and shows the label; deleting the last one
			// gives length 0 and hides it.
			if (s.length() == 0) {
				setShowHint(false);

			} else {
				setShowHint(true);
			}

		}
	};

	/**
	 * Skips setAttributes, so the fields keep Java defaults: inputType 0, imeOptions 0,
	 * imeActionId 0 with no label, lineNumber 0, no hint or colors, and a null autoCompleteId.
	 */
	public FloatLabeledAutoCompleteTextView(final Context context) {
		super(context);
		mContext = context;
		initialize();
	}

	public FloatLabeledAutoCompleteTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// Must precede initialize, which reads the fields filled here.
		setAttributes(attrs);
		initialize();
	}

	public FloatLabeledAutoCompleteTextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		setAttributes(attrs);
		initialize();
	}

	private void setAttributes(final AttributeSet attrs) {
		// Values are read by index within the FloatLabeledEditText styleable, so the indices must
		// match its attribute order.
		TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.FloatLabeledEditText);
		inputType = 0;

		try {
			hint = attributes.getString(0);
			autoCompleteId = attributes.getResourceId(2, 0);
			// Defaults when an attribute is absent: no input type, IME_ACTION_DONE, action id -1,
			// single line off and one line.
			inputType = attributes.getInt(6, InputType.TYPE_NULL);
			imeOptions = attributes.getInt(5, EditorInfo.IME_ACTION_DONE);
			imeActionId = attributes.getInt(3, -1);
			imeActionLabel = attributes.getString(4);
			singleLine = attributes.getBoolean(8, false);
			lineNumber = attributes.getInt(7, 1);
			hintColor = attributes.getColorStateList(1);
			textColor = attributes.getColorStateList(9);

		} finally {

			// The finally block releases the TypedArray even if a read throws.
			attributes.recycle();
		}
	}

	private void initialize() {
		setOrientation(LinearLayout.VERTICAL);

		// Only the orientation is set in the editor preview; no children are inflated, so both
		// child fields stay null.
		if (isInEditMode()) {
			return;
		}

		// Inflating with this as root attaches the layout's children here and returns this view,
		// so findViewById searches them.
		View rootView = LayoutInflater.from(mContext).inflate(R.layout.widget_float_labeled_auto_complete, this);

		hintTextView = (TypefaceTextView) rootView.findViewById(R.id.FloatLabeledEditTextHint);
		autoComplete = (CustomAutoComplete) rootView.findViewById(R.id.FloatLabeledEditTextAutoCompleteTextView);
		// The null check covers the single-argument constructor, where the Integer field is never
		// assigned.
		if (autoCompleteId != null && autoCompleteId > 0) {
			autoComplete.setId(autoCompleteId);
		}

		if (hint != null) {
			setHint(hint);
		}

		if (inputType != InputType.TYPE_NULL) {
			autoComplete.setInputType(inputType);
		}

		autoComplete.setImeOptions(imeOptions);

		// Both a non-negative id and a non-empty label are needed; the defaults -1 and null skip
		// the call.
		if (imeActionId > -1 && !TextUtils.isEmpty(imeActionLabel)) {
			autoComplete.setImeActionLabel(imeActionLabel, imeActionId);
		}

		autoComplete.setSingleLine(singleLine);

		// With lineNumber 3, min and max lines are both 3, giving a fixed three-line field whose
		// text starts at the top.
		if (lineNumber > 1) {
			autoComplete.setGravity(Gravity.TOP);
			autoComplete.setMaxLines(lineNumber);
			autoComplete.setMinLines(lineNumber);
		}

		// Without a color attribute, both views fall back to the additio_new_black resource.
		hintTextView.setTextColor(hintColor == null ? ColorStateList.valueOf(mContext.getResources().getColor(
				R.color.additio_new_black)) : hintColor);
		autoComplete.setTextColor(textColor == null ? ColorStateList.valueOf(mContext.getResources().getColor(
				R.color.additio_new_black)) : textColor);

		hintTextView.setVisibility(View.INVISIBLE);
		// Goes through addTextChangedListener so the label watcher is also listed, and thus also
		// removed by clearTextChangedListeners.
		addTextChangedListener(onTextChanged);
	}

	public void addTextChangedListener(final TextWatcher watcher) {

		if (mListeners == null) {
			mListeners = new ArrayList<TextWatcher>();
		}

		// Adding the same watcher twice stores and registers it twice.
		mListeners.add(watcher);
		autoComplete.addTextChangedListener(watcher);
	}

	public void removeTextChangedListener(final TextWatcher watcher) {
		if (mListeners != null) {
			// Only the first matching entry leaves the list, while the field removal runs even
			// when the list is null or lacks the watcher.
			int i = mListeners.indexOf(watcher);

			if (i >= 0) {
				mListeners.remove(i);
			}
		}

		autoComplete.removeTextChangedListener(watcher);
	}

	/**
	 * Remove tots els textWatcher
	 */
	public void clearTextChangedListeners() {
		if (mListeners != null) {
			// This includes the internal label watcher, so the label stops following the text
			// until it is added again.
			for (TextWatcher watcher : mListeners) {
				autoComplete.removeTextChangedListener(watcher);
			}
			mListeners.clear();
			mListeners = null;
		}
	}

	/**
	 * Show or hide the hint
	 * 
	 * @param show
	 *            True if you want show the hint
	 */
	private void setShowHint(final boolean show) {
		AnimatorSet set = null;

		// Neither branch runs when the label already matches the request, so repeated calls start
		// no animation.
		if (hintTextView.getVisibility() == View.VISIBLE && !show) {
			set = new AnimatorSet();
			// The label moves down an eighth of its height while fading out; a 40 px label goes
			// from 0 to 5 px (integer division).
			set.playTogether(ObjectAnimator.ofFloat(hintTextView, "translationY", 0, hintTextView.getHeight() / 8),
					ObjectAnimator.ofFloat(hintTextView, "alpha", 1, 0));

		} else if (hintTextView.getVisibility() != View.VISIBLE && show) {
			set = new AnimatorSet();
			// The reverse path: starting 5 px lower for a 40 px label and transparent, it rises to
			// 0 while fading in.
			set.playTogether(ObjectAnimator.ofFloat(hintTextView, "translationY", hintTextView.getHeight() / 8, 0),
					ObjectAnimator.ofFloat(hintTextView, "alpha", 0, 1));
		}

		if (set != null) {
			set.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationStart(final Animator animation) {
					super.onAnimationStart(animation);
					// Visible at start so the animation is drawn in both directions.
					hintTextView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(final Animator animation) {
					super.onAnimationEnd(animation);
					// INVISIBLE rather than GONE keeps the label's space, so the field below does
					// not shift.
					hintTextView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
				}
			});

			set.start();
		}
	}

	public AutoCompleteTextView getAutoCompleteTextView() {
		return autoComplete;
	}

	/**
	 * Sets the hint of the autocomplete edintText and the label text
	 * @param hint new hint
	 */
	public void setHint(final String hint) {
		this.hint = hint;
		CharSequence autoCompleteText = adaptText(hint);
		// The field may get a shortened hint from adaptText while the label and the stored field
		// keep the full text.
		autoComplete.setHint(autoCompleteText);
		hintTextView.setText(hint);
	}

	/**
	 * Gets the hint of the autocomplete
	 * @return hint
	 */
	public String getHint() {
		// Returns the field's hint, which on phones may be the shortened form rather than the full
		// hint passed to setHint.
		return autoComplete.getHint().toString();
	}

	public Editable getText() {
		return autoComplete.getText();
	}

	/**
	 * Sets text into the autocomplete textview
	 * @param text text to set
	 */
	public void setText(final CharSequence text) {
		autoComplete.setText(text);
	}
	/**
	 * Sets text into the autocomplete textview
	 * @param text text to set
	 * @param filter filter text
	 */
	public void setText(final CharSequence text, final boolean filter) {
		// Unlike the other setText overloads, this one shortens the text; the flag goes to
		// AutoCompleteTextView.setText, where false sets it without filtering.
		CharSequence autoCompleteText = adaptText(text);
		autoComplete.setText(autoCompleteText, filter);
	}
	public void setText(final CharSequence text, final TextView.BufferType type) {
		autoComplete.setText(text, type);
	}

	public String getTextString() {
		return autoComplete.getText().toString();
	}

	public void setError(final CharSequence error) {
		autoComplete.setError(error);
	}

	public void setError(final CharSequence error, final Drawable icon) {
		autoComplete.setError(error, icon);
	}

	public void setErrorResource(final int resId) {
		autoComplete.setError(mContext.getString(resId));
	}

	public void setErrorResource(final int resId, final Drawable icon) {
		autoComplete.setError(mContext.getString(resId), icon);
	}

	public void setImeActionLabel(final CharSequence label, final int actionId) {
		autoComplete.setImeActionLabel(label, actionId);
	}

	public void setEllipsize(final TextUtils.TruncateAt ellipsize) {
		autoComplete.setEllipsize(ellipsize);
	}

	public void setSelection(final int index) {
		autoComplete.setSelection(index);
	}

	public void setSelection(final int start, final int stop) {
		autoComplete.setSelection(start, stop);
	}

	public void setSelection(final String text, final int index) {
		// Detaching the label watcher keeps the clear and set from animating the label through an
		// empty state; it is re-added at the end of the list, and the label is updated once from
		// the final text.
		this.removeTextChangedListener(onTextChanged);
		autoComplete.getEditableText().clear();
		CharSequence autoCompleteText = adaptText(text);
		autoComplete.setText(autoCompleteText, false);
		// The index refers to the adapted text, which on phones may be only 30 or 31 characters
		// long.
		autoComplete.setSelection(index);
		this.addTextChangedListener(onTextChanged);
		setShowHint(autoComplete.getText().length() > 0);
	}

	public void setOnEditorActionListener(final TextView.OnEditorActionListener l) {
		autoComplete.setOnEditorActionListener(l);
	}

	public void requestFieldFocus() {
		autoComplete.requestFocus();
	}

	public void setTextColor(final int color) {
		autoComplete.setTextColor(color);
	}

	public void setTextColor(final ColorStateList colors) {
		autoComplete.setTextColor(colors);
	}

	public void setHintTextColor(final ColorStateList colors) {
		hintTextView.setTextColor(colors);
	}

	public void setHintTextColor(final int color) {
		hintTextView.setTextColor(color);
	}

	public void changeAutoCompleteBehavior() {
		autoComplete.setCustomBehavior(true);
	}

	@Override
	public void onInitializeAccessibilityEvent(final AccessibilityEvent event) {
		// Before ICS nothing runs, not even the super call; otherwise the field's data is added
		// after the layout's own.
		if (isIcsOrAbove()) {
			super.onInitializeAccessibilityEvent(event);
			autoComplete.onInitializeAccessibilityEvent(event);
		}
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(final AccessibilityNodeInfo info) {
		if (isIcsOrAbove()) {
			super.onInitializeAccessibilityNodeInfo(info);
			autoComplete.onInitializeAccessibilityNodeInfo(info);

		}
	}

	public void selectAll() {
		autoComplete.selectAll();
	}

	public void extendSelection(final int index) {
		autoComplete.extendSelection(index);
	}

	// Saved and restore state

	static class FloatEditTextSavedState extends BaseSavedState {

		/**
		 * writeToParcel and the Parcel constructor use the same field order; any change must be
		 * made in both.
		 */
		String text;
		String hint;
		boolean singleLine;
		int imeOptions;
		int imeActionId;
		String imeActionLabel;
		int inputType;
		int lineNumber;
		ColorStateList hintColor;
		ColorStateList textColor;

		FloatEditTextSavedState(final Parcelable superState) {
			super(superState);
		}

		private FloatEditTextSavedState(final Parcel in) {
			super(in);

			text = in.readString();
			hint = in.readString();
			inputType = in.readInt();
			imeOptions = in.readInt();
			imeActionId = in.readInt();
			imeActionLabel = in.readString();
			// The boolean travels as int 1 or 0.
			singleLine = (in.readInt() == 1);
			lineNumber = in.readInt();
			hintColor = in.readParcelable(ColorStateList.class.getClassLoader());
			textColor = in.readParcelable(ColorStateList.class.getClassLoader());

		}

		@Override
		public void writeToParcel(final Parcel out, final int flags) {
			super.writeToParcel(out, flags);
			out.writeString(text);
			out.writeString(hint);
			out.writeInt(inputType);
			out.writeInt(imeOptions);
			out.writeInt(imeActionId);
			out.writeString(imeActionLabel);
			out.writeInt(singleLine ? 1 : 0);
			out.writeInt(lineNumber);
			out.writeParcelable(hintColor, flags);
			out.writeParcelable(textColor, flags);

		}

		/**
		 * Parcelable needs this static CREATOR to rebuild the state from a Parcel.
		 */
		public static final Parcelable.Creator<FloatEditTextSavedState> CREATOR = new Parcelable.Creator<FloatLabeledAutoCompleteTextView.FloatEditTextSavedState>() {

			@Override
			public FloatEditTextSavedState createFromParcel(final Parcel in) {
				return new FloatEditTextSavedState(in);
			}

			@Override
			public FloatEditTextSavedState[] newArray(final int size) {
				return new FloatEditTextSavedState[size];
			}

		};

	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		FloatEditTextSavedState savedState = new FloatEditTextSavedState(superState);

		// attributes
		savedState.hint = hint;
		savedState.inputType = inputType;
		savedState.imeOptions = imeOptions;
		savedState.imeActionId = imeActionId;
		savedState.imeActionLabel = imeActionLabel;
		savedState.singleLine = singleLine;
		// toString stores the text as a plain String without spans.
		savedState.text = autoComplete.getText().toString();
		savedState.hintColor = hintColor;
		savedState.textColor = textColor;

		return savedState;

	}

	@Override
	public void onRestoreInstanceState(final Parcelable state) {

		// Any other state type goes straight to the super class.
		if (!(state instanceof FloatEditTextSavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		FloatEditTextSavedState savedState = (FloatEditTextSavedState) state;
		// The super class receives the wrapped parent state, not this wrapper.
		super.onRestoreInstanceState(savedState.getSuperState());

		// attributes
		inputType = savedState.inputType;
		imeOptions = savedState.imeOptions;
		hint = savedState.hint;
		final String text = savedState.text;

		// An empty saved text leaves the field unchanged.
		if (!TextUtils.isEmpty(text)) {
			autoComplete.setText(text);
		}
	}

	private static boolean isIcsOrAbove() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/**
	 * Mostra el menu desplegable. 
	 */
	public void showDropDown() {
		autoComplete.showDropDown();
	}

	/**
	 * Configures the field for the onboarding screens: the drop down opens on focus or click
	 * without showing the soft keyboard.
	 */
	public void setOnboardingBehaviour(final ArrayAdapter<String> adapter, final View divider) {
		// The focus and click listeners below open the drop-down, so the list appears without
		// typing.
		autoComplete.setAdapter(adapter);
		autoComplete.setShowSoftInputOnFocus(false);
		autoComplete.setThreshold(0);
		autoComplete.setHintTextColor(mContext.getResources().getColor(R.color.additio_new_dark_gray));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// setMargins takes pixels, so this is a 20 px gap under the label.
		params.setMargins(0, 0, 0, 20);
		hintTextView.setLayoutParams(params);

		// Without a divider the label stays red; with one, label and divider turn red on focus and
		// back to gray tones on blur.
		if (divider == null) {
			hintTextView.setTextColor(mContext.getResources().getColor(R.color.additio_red));
		}

		// Replaces any focus listener already set on the inner field.
		autoComplete.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(final View v, final boolean hasFocus) {
				if (hasFocus) {
					autoComplete.showDropDown();

					if (divider != null) {
						divider.setBackgroundColor(mContext.getResources().getColor(R.color.additio_red));
						hintTextView.setTextColor(mContext.getResources().getColor(R.color.additio_red));
					}

				} else if (divider != null) {
					divider.setBackgroundColor(mContext.getResources().getColor(R.color.additio_new_dark_gray));
					hintTextView.setTextColor(mContext.getResources()
							.getColor(R.color.background_contextual_menu));
				}
			}
		});

		autoComplete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				autoComplete.showDropDown();
			}
		});
	}

	public void setOnItemClickListener(final AdapterView.OnItemClickListener listener) {
		autoComplete.setOnItemClickListener(listener);
	}

	public void setEnable(final boolean isEditable) {
		if (isEditable) {
			// Re-enabling restores the attribute's input type, or text with the auto-complete flag
			// when none was set; TYPE_NULL makes the field non-editable by keyboard.
			autoComplete.setInputType(inputType != InputType.TYPE_NULL ? inputType
					: InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
		} else {
			autoComplete.setInputType(InputType.TYPE_NULL);
		}

	}
	
	public ListAdapter getAdapter(){
		return autoComplete.getAdapter();
	}

	private CharSequence adaptText(CharSequence text) {
		CharSequence truncated;
		CharSequence aux;
		// mContext must be a ContextWrapper whose application is AppCommons, or the casts throw
		// ClassCastException.
		AppCommons appCommons = (AppCommons) ((ContextWrapper) mContext).getBaseContext().getApplicationContext();
		// A 35-character text on a phone keeps its first 28 characters, or 27 if the 28th is a
		// space, then gains "...", giving 31 or 30 characters; texts up to 28 and all tablet texts
		// pass unchanged.
		if (!appCommons.getIsTablet() && text.length() > 28) {
			aux = text.subSequence(0, 28);
			if(aux.charAt(aux.length()-1)==' '){
				truncated = text.subSequence(0, 27);
			}else {
				truncated = aux;
			}

			// Concatenation yields a plain String, so any spans in the text are lost.
			text = truncated + "...";
		}
		return text;
	}
}
