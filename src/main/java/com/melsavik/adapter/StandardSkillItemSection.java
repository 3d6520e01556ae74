/*
 * Section header row typed as TYPE_SECTION that starts out not selected.
 */
package com.melsavik.adapter;

public class StandardSkillItemSection extends StandardSkillItem {

    // Constructor

    public StandardSkillItemSection() {
        this.setType(TYPE_SECTION);
        this.setSelected(false);
    }

}
