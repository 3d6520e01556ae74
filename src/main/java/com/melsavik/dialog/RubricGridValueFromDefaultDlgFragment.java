/*
 * Edits a rubric column's title and mark, or a rubric value's detail text, in the shared grid
 * value dialog. A factory puts one model into the arguments, and onCreate restores it and picks
 * mMode 0 for a column or 2 for a value. Each hook switches on that mode to lay out the form, fill
 * it on first creation, detect edits, write the form back into the model, then update, refresh or
 * delete it. Deleting applies only to a column whose rubric keeps at least one other column.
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

public class RubricGridValueFromDefaultDlgFragment extends RubricGridValueDlgFragment {

  /**
   * Non-null only in column mode; the delete and rubric hooks rely on that.
   */
  private RubricColumn mRubricColumn;
  private RubricValue mRubricValue;

  public static RubricGridValueFromDefaultDlgFragment newInstance(RubricColumn rubricColumn) {
    RubricGridValueFromDefaultDlgFragment f = new RubricGridValueFromDefaultDlgFragment();

    // Supply input as an argument.
    Bundle args = new Bundle();
    // The key checked in onCreate to enter column mode.
    args.putSerializable("RubricColumn", rubricColumn);
    f.setArguments(args);

    return f;
  }

  public static RubricGridValueFromDefaultDlgFragment newInstance(RubricValue rubricValue) {
    RubricGridValueFromDefaultDlgFragment f = new RubricGridValueFromDefaultDlgFragment();

    // Supply input as an argument.
    Bundle args = new Bundle();
    args.putSerializable("RubricValue", rubricValue);
    f.setArguments(args);

    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getArguments() != null && getArguments().containsKey("RubricColumn")) {
      mRubricColumn = (RubricColumn) getArguments().getSerializable("RubricColumn");
      mMode = 0;
    }

    // This check runs last, so value mode wins if both keys were ever present.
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

        // The numeric field holds the column mark, and the description and its divider are hidden.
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

        // Equal min and max lines give the detail box a fixed height of ten lines.
        editDescription.getEditText().setMinLines(10);
        editDescription.getEditText().setMaxLines(10);
        break;
    }
  }

  @Override
  protected void restoreStateByType(Bundle savedInstanceState) {
    // Only a fresh creation copies the model into the fields; with saved state present, the fields
    // are left untouched.
    if (savedInstanceState == null) {
      DecimalFormat formatter = new DecimalFormat("0.##");

      switch (mMode) {
        case 0:
          // Null model values become empty text rather than the string "null".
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
    // Null unless this is a column and its rubric has two or more columns.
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
        // A stored mark of 2.50 formats to "2.5", so typing "2.5" is no change but "2.50" is. A
        // null title or mark counts as changed as soon as its field holds any text.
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
        // Empty input becomes null instead of being parsed; the text value mirrors the number in
        // "0.##" form, e.g. 4.0 gives "4", or is null.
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
    // In value mode the method shows nothing.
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
    // Matches the getRubricByType guard, so a rubric's only column is never removed.
    if (mRubricColumn != null && mRubricColumn.getRubric().getRubricColumnList().size() > 1) {
      mRubricColumn.getRubric().removeRubricColumn(mRubricColumn);
    }
  }
}
