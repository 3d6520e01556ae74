// Stand-in for the chips library's SimpleChipCreator: accepts any text and makes a SimpleChip of it.
package de.pecheur.chips;

/**
 * Chip creator that accepts every committed text as a {@link SimpleChip}.
 */
public class SimpleChipCreator implements ChipEditTextView.ChipCreator {

    private final boolean mEditable;

    public SimpleChipCreator(boolean editable) {
        mEditable = editable;
    }

    @Override
    public BaseChip createChip(CharSequence text) {
        return new SimpleChip(text, mEditable);
    }
}
