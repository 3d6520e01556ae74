/*
 * Holds the data for one settings row that SettingsListAdapter reads: text, optional label,
 * whether a switch or a caret is shown, the switch's starting state and listener, and the Settings
 * object attached to the switch.
 */
package com.melsavik.adapter;

import android.widget.CompoundButton;

import com.melsavik.model.Settings;

public class SettingsListItems {

    private int itemIndex;
    private String itemDescription;
    private String itemLabel;
    /**
     * No default, while the adapter unboxes it; it must be set before a row is bound, or binding
     * stops early.
     */
    private Boolean itemHasSwitch;
    /**
     * Defaults to true, so a switch starts on unless told otherwise.
     */
    private Boolean switchOn = true;
    private CompoundButton.OnCheckedChangeListener switchAction;
    private Settings settings;
    /**
     * Defaults to true; the adapter reads it only when the row has no switch, and false then hides
     * the caret but keeps its space.
     */
    private Boolean itemHasArrow = true;
    /**
     * Copied into the adapter's ViewHolder, separately from itemIndex.
     */
    private int itemPosition;

    public int getItemIndex() {
        return itemIndex;
    }

    public void setItemIndex(int itemIndex) {
        this.itemIndex = itemIndex;
    }

    public String getItemDescription() {
        return itemDescription;
    }

    public void setItemDescription(String itemDescription) {
        this.itemDescription = itemDescription;
    }

    public String getItemLabel() {
        return itemLabel;
    }

    public void setItemLabel(String itemLabel) {
        this.itemLabel = itemLabel;
    }

    public Boolean getItemHasSwitch() {
        return itemHasSwitch;
    }

    public void setItemHasSwitch(Boolean itemHasSwitch) {
        this.itemHasSwitch = itemHasSwitch;
    }

    public Boolean getSwitchOn() {
        return switchOn;
    }

    public void setSwitchOn(Boolean switchOn) {
        this.switchOn = switchOn;
    }

    public CompoundButton.OnCheckedChangeListener getSwitchAction() {
        return switchAction;
    }

    public void setSwitchAction(CompoundButton.OnCheckedChangeListener switchAction) {
        this.switchAction = switchAction;
    }

    public Settings getSettings() {
        return settings;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    public Boolean getItemHasArrow() {
        return itemHasArrow;
    }

    public void setItemHasArrow(Boolean itemHasArrow) {
        this.itemHasArrow = itemHasArrow;
    }

    public int getItemPosition() {
        return itemPosition;
    }

    public void setItemPosition(int itemPosition) {
        this.itemPosition = itemPosition;
    }

}
