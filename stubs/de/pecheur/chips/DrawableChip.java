// Stand-in for the chips library's DrawableChip: the image span that draws one chip over its text in the field.
package de.pecheur.chips;

import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * Image span that covers a chip's text (label plus separator) and draws the chip picture instead.
 */
public class DrawableChip extends ImageSpan {

    private final BaseChip mChip;

    DrawableChip(Drawable drawable, BaseChip chip) {
        super(drawable, ImageSpan.ALIGN_BOTTOM);
        mChip = chip;
    }

    BaseChip getChip() {
        return mChip;
    }

    /** The chip's label. */
    public CharSequence getText() {
        return mChip.getText();
    }

    public boolean isEditable() {
        return mChip.isEditable();
    }
}
