/*
 * Provides the onboarding chip input field: a chip text view that draws its chips with onboarding
 * drawables, colours and sizes loaded in the constructor. Chips are never made from typed
 * separators, because commitChip always refuses; they come only from submitItemAtPosition, which
 * swaps the token under the cursor for a chip built from the chosen adapter item.
 * OnboardingChipTokenizer marks token edges at ',' or ';'. On a finger lift, onTouchEvent selects
 * the chip under the touch, and a quick second tap goes to onClick, which removes the chip and
 * notifies onChipDeleted. createSelectedChip paints the selected chip's bitmap with its delete
 * icon at the right end.
 */
package com.melsavik.custom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.QwertyKeyListener;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.MultiAutoCompleteTextView;

import com.melsavik.additio.R;
import com.melsavik.domain.AppCommons;
import com.melsavik.helper.Helper;

import de.pecheur.chips.BaseChip;
import de.pecheur.chips.DrawableChip;

public class OnboardingChipEditText extends AdditioLabelsTextView {

	/**
	 * Inset in pixels of the delete icon inside the square at the right end of a selected chip's
	 * bitmap.
	 */
	int mChipDeletePadding;
	// The amount of time under which it is considered a click
	public static final int CLICK_THRESHOLD = 150;

	// Declare a variable to hold the context - required for later
	Context mContext;

	/**
	 * Passed to onChipDeleted so the listener receives this view.
	 */
	OnboardingChipEditText self = this;

	public OnboardingChipEditText(final Context context) {
		super(context);

		mContext = context;

        Resources r = context.getResources();

		mChipBackgroundPressed = r.getDrawable(R.drawable.onboarding_chip_rounded_background);
		mChipDelete = r.getDrawable(de.pecheur.chips.R.drawable.chip_rounded_delete);

		sSelectedTextColor = r.getColor(R.color.additio_new_black);

		mChipPadding = (int) r.getDimension(de.pecheur.chips.R.dimen.work_group_chip_padding);
		mChipHeight = (int) r.getDimension(R.dimen.onboarding_selector_min_height);
		mChipFontSize = (int) r.getDimension(R.dimen.onboarding_chip_text_size);

		mChipDeletePadding = (int) r.getDimension(de.pecheur.chips.R.dimen.work_group_chip_delete_padding);

		setTokenizer(new OnboardingChipTokenizer());

		// Once the text is emptied, the font drops back to the hint text size.
		addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Resources resources = context.getResources();
				if (s.length()==0) {
					OnboardingChipEditText.this.setTextSize(TypedValue.COMPLEX_UNIT_SP,
							(int)Helper.getFloatValueFromDimension(resources, R.dimen.onboarding_hint_text_size));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	public boolean enoughToFilter() {
		// Any non-empty text, even one character, starts autocomplete filtering.
		return (getText().length() >= 1);
	}

	@Override
	protected DrawableChip constructChipSpan(BaseChip chip, boolean background) throws NullPointerException {
		// create a new chip span from the given contact data
		mSelectedChip = super.constructChipSpan(chip, true);
		return mSelectedChip;
	}

	@Override
	protected Bitmap createSelectedChip(BaseChip baseChip, TextPaint paint) {

		// Sizes come from mChipHeight: the bitmap is at least twice the height wide, and the
		// delete icon fills a height-wide square at the right end. Example: height 40, padding 10
		// and text 100 px wide give max(80, 100 + 10 + 40) = 150.
		final int height = (int) mChipHeight;
		final int width = height * 2;
		final int iconY = height / 2;
		final int roundedCorner = 8;
		final float[] widths = new float[1];

		final String text = " ";
		paint.getTextWidths(text, widths);
		CharSequence charSequence = baseChip.getText();

		// Check name length when not tablet, must display specific behaviour
		if (!((AppCommons) mContext.getApplicationContext()).getIsTablet()) {
			// On phones, labels longer than 15 characters are cut to 15, with a trailing space
			// dropped, before "..." is added. Example: "Art and Design Lab" (18 characters)
			// becomes "Art and Design " and then "Art and Design...".
			int maxCharNumber = 15;
			if (charSequence.length() > maxCharNumber) {
				charSequence = charSequence.subSequence(0, maxCharNumber);
				if (charSequence.charAt(charSequence.length()-1) == ' ') {
					charSequence = charSequence.subSequence(0, charSequence.length()-1);
				}
				charSequence = charSequence + "...";
			}
		}
		// Calculate chip width depending on text and chip type
        final int textWidth = (int) Math.floor(paint.measureText(charSequence, 0, charSequence.length()));
        final int calculatedWidth = Math.max(width, textWidth + mChipPadding + height);

		// The bitmap is 8 px larger than the drawn area in each direction, so with the numbers
		// above it is 158 by 48.
		final Bitmap b = Bitmap.createBitmap(calculatedWidth + roundedCorner, height + roundedCorner, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(b);

		if (mChipBackgroundPressed != null) {
			mChipBackgroundPressed.setBounds(0, 0, calculatedWidth, height);
			mChipBackgroundPressed.draw(canvas);
			paint.setColor(sSelectedTextColor);
			paint.setTextSize(mChipFontSize);

			// The text baseline sits half a padding below the vertical centre; the text starts one
			// padding from the left edge.
			final int textY = iconY + mChipPadding / 2;
			canvas.drawText(charSequence, 0, charSequence.length(), mChipPadding, textY, paint);

			Rect padding = new Rect();
			mChipBackgroundPressed.getPadding(padding);

			// Delete bounds are the last height-wide square, inset by mChipDeletePadding on every
			// side. With height 40 and inset 4 on a 150-wide chip, they run from (114, 4) to (146,
			// 36).
			int left = calculatedWidth - height + mChipDeletePadding;
			int top = mChipDeletePadding;
			mChipDelete.setBounds(left, top, calculatedWidth - mChipDeletePadding, height - mChipDeletePadding);
			mChipDelete.draw(canvas);

		} else {
			Log.w("OnboardingChipEditText", "Unable to draw a background for the chips as it was never set");
		}

		return b;
	}

	@Override
	public void onClick(DrawableChip chip, int x, float touchX, float touchY) {
		// A tap counts as hitting the delete icon only when the offset passed in equals getChipEnd
		// for this chip. Only then is the chip removed and the listener called.
		if (x == getChipEnd(chip)) {
			// user clicked on the delete icon
			// Remove the current chip
			removeChip(chip);
			if (onChipDeleted != null) {
				onChipDeleted.onClick(self);
			}
		}
	}

	@Override
    public boolean onTouchEvent(MotionEvent event) {
	    // Touches on an unfocused field get only the default handling, with no chip selection.
	    if (!isFocused()) {
	        return super.onTouchEvent(event);
	    }

	    boolean handled = super.onTouchEvent(event);

	    int action = event.getAction();
	    // The gesture length, from press to this event, decides whether a touch on the
	    // already-selected chip counts as a click.
	    long difference = event.getEventTime() - event.getDownTime();

	    // Keeps the selection when a chip was touched or an editable chip is selected
	    boolean chipTouched = false;

	    if (action == MotionEvent.ACTION_UP) {
	        // see if the user touched a chip and latch the touch event if we touched one
	        float x = event.getX();
	        float y = event.getY();

	        // The touch point is converted to a text offset, and the chip spanning that offset is
	        // looked up.
	        int offset = putOffsetInRange(x, y);
	        DrawableChip currentChip = findChip(offset);

	        if (currentChip != null) {
	            // There are three cases. If another chip is selected, the selection switches to
	            // this one. If none is selected, the cursor moves to the end, pending text is
	            // committed and this chip is selected. If this chip is already selected, a release
	            // within CLICK_THRESHOLD ms is forwarded to onClick.
	            if (mSelectedChip != null && mSelectedChip != currentChip) {
	                clearSelectedChip();
	                mSelectedChip = selectChip(currentChip);
                }
                else if (mSelectedChip == null) {
	                setSelection(getText().length());
	                commitDefault();

	                mSelectedChip = selectChip(currentChip);
                }
                else {
	                if (difference < CLICK_THRESHOLD) {
	                    // this is a normal onClick so make sure we pass it to the chip
	                    onClick(mSelectedChip, offset, x, y);
	                }
                }
                chipTouched = true;
                handled = true;
	        }
	        else if (mSelectedChip != null && mSelectedChip.isEditable()) {
	            chipTouched = true;
	        }
	    }

	    // Any other finger lift clears the chip selection.
	    if (action == MotionEvent.ACTION_UP && !chipTouched) {
	        clearSelectedChip();
	    }

	    return handled;
	}

	@Override
	protected boolean shouldCreateChip(int start, int end) {
		// A chip is created only when chips are allowed, the view has focus, and the range holds
		// no chip yet.
		return !mNoChips && hasFocus() && !alreadyHasChip(start, end);
	}

	public void itemSelected(int position) {
		// Negative positions, such as -1 for no selection, are ignored.
		if (position < 0) {
			return;
		}
		submitItemAtPosition(position);
	}

	/**
	 * Chips are never committed from typed text, only from selected items.
	 *
	 * @param start
	 * @param end
	 * @param sourceText
	 * @return Should always be false
	 */
	@Override
	protected boolean commitChip(int start, int end, Editable sourceText) {
		// do not allow the default behavior when a separator character is detected
		return false;
	}

	@Override
	protected void submitItemAtPosition(int position) {
		// The adapter item is turned into chip text through the filter's conversion; empty text
		// makes no chip.
		CharSequence value = getFilter().convertResultToString(getAdapter().getItem(position));

		if (TextUtils.isEmpty(value)) {
			return;
		}

		// The input method's composing text is cleared first, so the selection read next reflects
		// the committed text.
		clearComposingText();

		int end = getSelectionEnd();
		// The range to replace runs from the start of the current token, as found by
		// OnboardingChipTokenizer, to the cursor.
		int start = mTokenizer.findTokenStart(getText(), end);

		Editable editable = getText();
		QwertyKeyListener.markAsReplaced(editable, start, end, "");

		CharSequence chip = createChip(value, false);

		// The text is changed only when a chip was built and both ends are valid; sanitizeBetween
		// runs in every non-empty case.
		if (chip != null && start >= 0 && end >= 0) {
			editable.replace(start, end, chip);
		}
		sanitizeBetween();
	}

	private static class OnboardingChipTokenizer implements MultiAutoCompleteTextView.Tokenizer {

		@Override
		public int findTokenStart(CharSequence text, int cursor) {
			// Token ends are walked from the start of the text, and the last separator before the
			// cursor sets the start, past any spaces. Example: "ab, cd" with the cursor at 6 ends
			// the first token at 2, skips to 4, and returns 4.
			int i = 0;
			int start = 0;

			while (i < cursor) {

				i = findTokenEnd(text, i);
				if (i < cursor) {
					i++;
					// Skip whitespace
					while (i < cursor && text.charAt(i) == ' ') {
						i++;
					}

					if (i <= cursor) {
						start = i;
					}
				}
            }

			return start;
		}

		@Override
		public int findTokenEnd(CharSequence text, int cursor) {
			// The scan stops at the first ',' or ';' at or after the cursor, or returns the text
			// length if there is none.
			int i = cursor;
			int len = text.length();

			while (i < len) {
				char c = text.charAt(i);

				if (c == ',' || c == ';') {
                    // stop scanning
					return i;
				} else {
					i++;
				}
			}

			return i;
		}

		@Override
		public CharSequence terminateToken(CharSequence text) {
			return text + OnboardingChipEditText.SEPARATOR;
		}

	}

}
