// Stand-in for the chips library's SimpleChip: a chip that is just a text label.
package de.pecheur.chips;

/**
 * A chip made of a text label alone.
 */
public class SimpleChip implements BaseChip {

    private final CharSequence mText;
    private final boolean mEditable;

    public SimpleChip(CharSequence text, boolean editable) {
        mText = text;
        mEditable = editable;
    }

    @Override
    public CharSequence getText() {
        return mText;
    }

    @Override
    public boolean isEditable() {
        return mEditable;
    }
}
