/*
 * Preview row: an item typed as TYPE_PREVEW that starts out selected.
 */
package com.melsavik.adapter;

public class StandardSkillItemPreview extends StandardSkillItem {

    // Constructor

    public StandardSkillItemPreview() {
        this.setType(TYPE_PREVEW);
        this.setSelected(true);
    }

}
