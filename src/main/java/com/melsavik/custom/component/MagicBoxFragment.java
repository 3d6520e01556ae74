package com.melsavik.custom.component;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melsavik.custom.AdditioFragment;
import com.melsavik.model.MarkType;
import com.melsavik.model.MarkTypeValue;
import com.melsavik.model.Rubric;

import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * Fragment without a view that a MagicBox places in its own container, so the dialogs the box
 * opens (mark type or rubric selector, value pickers and the value's comment, accessory icon and
 * files) have a fragment to send their results to. Each result is written into the box's value,
 * which is then redrawn and saved.
 */
public class MagicBoxFragment extends AdditioFragment {

    /** Result of the mark type and rubric selector. */
    public static final int REQUEST_SELECTOR = 18;
    /** Result of the mark type, icon and rubric value dialogs. */
    public static final int REQUEST_VALUE = 26;
    /** Accessory icon chosen from the value's long-press menu. */
    public static final int REQUEST_ACCESSORY_ICON = 29;
    /** Comment written from the value's long-press menu. */
    public static final int REQUEST_COMMENT = 30;
    /** Files attached from the value's long-press menu. */
    public static final int REQUEST_FILES = 85;

    private MagicBox magicBox;

    public void setMagicBox(MagicBox magicBox) {
        this.magicBox = magicBox;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (magicBox == null || resultCode != Activity.RESULT_OK || data == null || data.getExtras() == null) {
            return;
        }
        Bundle extras = data.getExtras();

        if (requestCode == REQUEST_SELECTOR) {
            if (extras.containsKey("Rubric") && extras.get("Rubric") != null) {
                magicBox.onUpdateSelectedRubric((Rubric) extras.get("Rubric"));
            } else if (extras.containsKey("MarkType") && extras.get("MarkType") != null) {
                magicBox.onUpdateSelectedMarkType((MarkType) extras.get("MarkType"));
            }
            magicBox.saveCurrentState();
            return;
        }

        // The other dialogs return the value they were opened with.
        MagicBoxColumnValue columnValue = extras.containsKey("MagicBoxColumnValue")
                ? (MagicBoxColumnValue) extras.get("MagicBoxColumnValue") : null;
        if (columnValue == null) {
            return;
        }

        switch (requestCode) {
            case REQUEST_VALUE:
                applyValue(columnValue, extras);
                break;
            case REQUEST_ACCESSORY_ICON:
                // A null IconIndex clears the icon, as in the grid.
                if (extras.containsKey("IconIndex")) {
                    columnValue.setAccessoryIconName(extras.get("IconIndex") != null ? (String) extras.get("IconName") : null);
                }
                break;
            case REQUEST_COMMENT:
                if (extras.containsKey("value")) {
                    columnValue.setComment(extras.getString("value"));
                }
                break;
            case REQUEST_FILES:
                // The files dialog has already put its relations on the value.
                break;
            default:
                return;
        }

        magicBox.setColumnValue(columnValue);
        magicBox.updateMagicBoxColumnValueView(columnValue, false);
        magicBox.saveCurrentState();
    }

    /**
     * Writes the picked mark the way the grid writes a cell of the box's mark type. Rubric marks
     * and their result are already on the value the rubric dialog returns.
     */
    private void applyValue(MagicBoxColumnValue columnValue, Bundle extras) {
        MarkType markType = magicBox.getMarkType();
        if (markType == null || markType.getType() == null) {
            return;
        }

        // At most two decimals, so 7.125 is shown as "7.13" and 8.0 as "8".
        DecimalFormat decimalFormat = new DecimalFormat("0.##");
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);

        switch (markType.getType()) {
            case MarkType.MARK_TYPE_NUMERIC_TYPE:
            case MarkType.MARK_TYPE_PICKER_TYPE:
                if (extras.containsKey("MarkTypeValue")) {
                    MarkTypeValue markTypeValue = (MarkTypeValue) extras.get("MarkTypeValue");
                    columnValue.setIconNameValue(null);
                    columnValue.setNumericValue(markTypeValue != null ? markTypeValue.getNumericValue() : null);
                    columnValue.setTextValue(markTypeValue != null ? markTypeValue.getName() : null);
                }
                break;
            case MarkType.MARK_TYPE_OPEN_TEXT_TYPE:
                if (extras.containsKey("value")) {
                    String value = extras.getString("value");
                    Double numericValue = null;
                    if (value != null && !value.isEmpty()) {
                        try {
                            // Commas are read as decimal points; other text keeps no number.
                            numericValue = Double.parseDouble(value.replace(",", "."));
                        } catch (NumberFormatException e) {
                            numericValue = null;
                        }
                    }
                    columnValue.setIconNameValue(null);
                    columnValue.setTextValue(value);
                    columnValue.setNumericValue(numericValue);
                }
                break;
            case MarkType.MARK_TYPE_ICON_TYPE:
                if (extras.containsKey("MarkTypeValue")) {
                    // Attendance mark types are picked from the list and carry their icon.
                    MarkTypeValue markTypeValue = (MarkTypeValue) extras.get("MarkTypeValue");
                    columnValue.setNumericValue(markTypeValue != null ? markTypeValue.getNumericValue() : null);
                    columnValue.setTextValue(markTypeValue != null ? markTypeValue.getName() : null);
                    columnValue.setIconNameValue(markTypeValue != null ? markTypeValue.getIconImage() : null);
                } else if (extras.containsKey("IconIndex")) {
                    String iconName = extras.get("IconIndex") != null ? (String) extras.get("IconName") : null;
                    MarkTypeValue markTypeValue = iconName != null
                            ? MarkTypeValue.getMarkTypeValueByIconImageFromIterable(markType.getMarkTypeValueList(), iconName)
                            : null;
                    columnValue.setNumericValue(markTypeValue != null ? markTypeValue.getNumericValue() : null);
                    columnValue.setIconNameValue(markTypeValue != null ? markTypeValue.getIconImage() : null);
                    columnValue.setTextValue(null);
                }
                break;
            default:
                if (extras.containsKey("numericValue")) {
                    // "nothing" clears the value; "numericValue" is then not a number.
                    Double numericValue = extras.containsKey("nothing") ? null : extras.getDouble("numericValue");
                    columnValue.setIconNameValue(null);
                    columnValue.setNumericValue(numericValue);
                    columnValue.setTextValue(numericValue != null ? decimalFormat.format(numericValue) : null);
                }
                break;
        }
    }
}
