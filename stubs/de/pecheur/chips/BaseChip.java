// Stand-in for the chips library's BaseChip: the data behind one chip (its text and whether it may be edited back to text).
package de.pecheur.chips;

/**
 * The data a chip shows: its label and whether tapping it turns it back into editable text.
 */
public interface BaseChip {

    /** The label the chip shows. */
    CharSequence getText();

    /** True when a tap on the selected chip turns it back into plain text instead of removing it. */
    boolean isEditable();
}
