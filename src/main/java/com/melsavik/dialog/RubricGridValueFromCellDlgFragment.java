/*
 * Edits either a rubric column (title and numeric mark) or a rubric value (detail text) inside the
 * shared rubric grid value dialog. Each factory stores one model in the arguments bundle, and
 * onCreate reads it back and sets mMode to 0 for a column or 2 for a value. Every hook then
 * branches on that mode. initializeViewsByType and restoreStateByType shape and fill the form,
 * hasChanges compares the form with the model, fillWithFieldsValues copies the form into the
 * model, and saveModelByType, refreshModel and deleteModelByType act on that model. Only a column
 * can be deleted, and only while its rubric has another column.
 */
package com.melsavik.dialog;

import android.os.Bundle;
import android.view.View;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.helper.Helper;
import com.melsavik.model.Rubric;
import com.melsavik.model.RubricColumn;
import com.melsavik.model.RubricValue;
import com.google.common.base.Strings;

import java.text.DecimalFormat;

public class RubricGridValueFromCellDlgFragment extends RubricGridValueDlgFragment {

  /**
   * Set only in column mode and null otherwise, which is what the delete hooks test.
   */
  private RubricColumn mRubricColumn;
  private RubricValue mRubricValue;

  public static RubricGridValueFromCellDlgFragment newInstance(RubricColumn rubricColumn) {
    RubricGridValueFromCellDlgFragment f = new RubricGridValueFromCellDlgFragment();

    // Supply input as an argument.
    Bundle args = new Bundle();
    // onCreate reads this key back, and its presence selects column mode.
    args.putSerializable("RubricColumn", rubricColumn);
    f.setArguments(args);

    return f;
  }

  public static RubricGridValueFromCellDlgFragment newInstance(RubricValue rubricValue) {
    RubricGridValueFromCellDlgFragment f = new RubricGridValueFromCellDlgFragment();

    // Supply input as an argument.
    Bundle args = new Bundle();
    args.putSerializable("RubricValue", rubricValue);
    f.setArguments(args);

    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Both checks run in order, so a bundle holding both keys would end in value mode; each
    // factory here puts only one.
    if (getArguments() != null && getArguments().containsKey("RubricColumn")) {
      mRubricColumn = (RubricColumn) getArguments().getSerializable("RubricColumn");
      mMode = 0;
    }

    if (getArguments() != null && getArguments().containsKey("RubricValue")) {
      mRubricValue = (RubricValue) getArguments().getSerializable("RubricValue");
      mMode = 2;
    }
  }

  @Override
  protected void initializeViewsByType() {
    switch (mMode) {
      case 0:
        txtTitle.setText(mContext.getString(R.string.rubric_column_edit));

        // Column mode reuses the numeric field for the column mark and hides the description with
        // its divider.
        editNumericValue.setHint(mContext.getString(R.string.rubric_column_mark));
        editDescription.setVisibility(View.GONE);
        dividerDescription.setVisibility(View.GONE);
        break;
      case 1:
        break;
      case 2:
        txtTitle.setText(mContext.getString(R.string.rubric_value_edit));

        editTitle.setVisibility(View.GONE);
        editNumericValue.setVisibility(View.GONE);
        dividerTitle.setVisibility(View.GONE);
        dividerDescription.setVisibility(View.GONE);

        // Setting equal min and max lines fixes the detail box at ten lines tall.
        editDescription.getEditText().setMinLines(10);
        editDescription.getEditText().setMaxLines(10);
        break;
    }
  }

  @Override
  protected void restoreStateByType(Bundle savedInstanceState) {
    // The fields are filled from the model only on first creation; when a saved state exists,
    // nothing is written here.
    if (savedInstanceState == null) {

      // "0.##" drops trailing zeros and keeps at most two decimals: 8.0 shows as "8", 7.5 as "7.5"
      // and 3.456 as "3.46".
      DecimalFormat formatter = new DecimalFormat("0.##");

      switch (mMode) {
        case 0:
          editTitle.setText(mRubricColumn.getTitle() != null ? "" + mRubricColumn.getTitle() : "");
          editNumericValue.setText(
              mRubricColumn.getNumericValue() != null
                  ? formatter.format(mRubricColumn.getNumericValue())
                  : "");
          break;
        case 1:
          break;
        case 2:
          editDescription.setText(
              mRubricValue.getDetail() != null ? "" + mRubricValue.getDetail() : "");
          break;
      }
    }
  }

  @Override
  protected Rubric getRubricByType() {
    // Returns the rubric only for a column that has at least one sibling; returns null in value
    // mode or for a one-column rubric.
    if (mRubricColumn != null && mRubricColumn.getRubric().getRubricColumnList().size() > 1) {
      return mRubricColumn.getRubric();
    }

    return null;
  }

  @Override
  public boolean hasChanges() {
    boolean result = false;
    DecimalFormat formatter = new DecimalFormat("0.##");

    switch (mMode) {
      case 0:
        // Compares formatted strings, so a stored 8.0 against a typed "8.0" counts as a change
        // ("8" differs from "8.0"), while a typed "8" does not. A null model field counts as
        // changed only when its field is non-empty.
        result =
            (mRubricColumn.getTitle() == null
                    ? !editTitle.getTextString().isEmpty()
                    : !mRubricColumn.getTitle().equals(editTitle.getTextString()))
                || (mRubricColumn.getNumericValue() == null
                    ? !editNumericValue.getTextString().isEmpty()
                    : !formatter
                        .format(mRubricColumn.getNumericValue())
                        .equals(editNumericValue.getTextString()));
        break;
      case 1:
        break;
      case 2:
        result =
            (mRubricValue.getDetail() == null
                ? !editDescription.getTextString().isEmpty()
                : !mRubricValue.getDetail().equals(editDescription.getTextString()));
        break;
    }

    return result;
  }

  @Override
  protected void fillWithFieldsValues() {
    DecimalFormat formatter = new DecimalFormat("0.##");

    switch (mMode) {
      case 0:
        mRubricColumn.setTitle(editTitle.getTextString());
        // An empty field stores null without calling the converter. The text value is then derived
        // from the parsed number with the same format, or set to null, so the two stay in step.
        mRubricColumn.setNumericValue(
            !Strings.isNullOrEmpty(editNumericValue.getTextString())
                ? Helper.convertStringToDouble(editNumericValue.getTextString())
                : null);
        mRubricColumn.setTextValue(
            mRubricColumn.getNumericValue() != null
                ? formatter.format(mRubricColumn.getNumericValue())
                : null);
        break;
      case 1:
        break;
      case 2:
        mRubricValue.setDetail(editDescription.getTextString());
        break;
    }
  }

  @Override
  protected void addModelToBundle(Bundle bundle) {
    switch (mMode) {
      case 0:
        bundle.putSerializable("RubricColumn", mRubricColumn);
        break;
      case 1:
        break;
      case 2:
        bundle.putSerializable("RubricValue", mRubricValue);
        break;
    }
  }

  @Override
  protected void showConfirmDelete(CustomAlertDialog customAlertDialog) {
    // In value mode no confirmation is shown.
    if (mRubricColumn != null) {
      customAlertDialog.showConfirmDialog(
          getString(R.string.alert), getString(R.string.rubric_delete_column));
    }
  }

  @Override
  protected void saveModelByType() {
    switch (mMode) {
      case 0:
        mRubricColumn.update();
        break;
      case 1:
        break;
      case 2:
        mRubricValue.update();
        break;
    }
  }

  @Override
  protected void refreshModel() {
    switch (mMode) {
      case 0:
        mRubricColumn.refresh();
        break;
      case 1:
        break;
      case 2:
        mRubricValue.refresh();
        break;
    }
  }

  @Override
  protected void deleteModelByType() {
    // This is the same guard as in getRubricByType, so the last column of a rubric is never
    // removed.
    if (mRubricColumn != null && mRubricColumn.getRubric().getRubricColumnList().size() > 1) {
      mRubricColumn.getRubric().removeRubricColumn(mRubricColumn);
    }
  }
}
