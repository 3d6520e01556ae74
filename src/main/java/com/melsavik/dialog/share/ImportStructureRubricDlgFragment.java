/*
 * Configures the shared import dialog for rubric structures. It adds no extra views, colours
 * everything with the fixed red resource and uses the rubric strings for its title, hints,
 * confirmation and empty states. Neither permission check limits anything: both return true, and
 * the error message is empty. Everything else about the rubric import happens in the parent
 * dialog, selected through SharedStructure.Type.RUBRICS.
 */
package com.melsavik.dialog.share;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.melsavik.adapter.SharedStructureListItem;
import com.melsavik.additio.R;
import com.melsavik.synchronization.SharedStructure;

public class ImportStructureRubricDlgFragment extends ImportStructureDlgFragment {

    /**
     * Takes no parameters, but an empty arguments bundle is still attached.
     */
    public static ImportStructureRubricDlgFragment newInstance() {
        ImportStructureRubricDlgFragment dlgFragment = new ImportStructureRubricDlgFragment();
        Bundle arguments = new Bundle();
        dlgFragment.setArguments(arguments);
        return dlgFragment;
    }

    @Override
    protected void onBindViewByType(ViewGroup linearLayoutList) {

    }

    /**
     * Rubrics have no group colour, so the dialog always uses the red resource.
     */
    @Override
    protected void setColorToViewsByType() {
        int c = ContextCompat.getColor(mContext, R.color.additio_red);
        super.setColorToViews(c);
    }

    @Override
    protected SharedStructure.Type getSharedStructureType() {
        return SharedStructure.Type.RUBRICS;
    }

    @Override
    protected void initializeViewsByType() {
        txtTitle.setText(getString(R.string.share_rubrics_import));
        tvImportStructureInfoList.setText(getString(R.string.share_rubrics_import_school_info));
        tvImportStructureInfoCode.setText(getString(R.string.share_rubrics_import_code_info));
    }

    @Override
    protected String getImportConfirmationMessage(SharedStructureListItem settingsDefaultStructure) {
        return getString(R.string.share_rubrics_import_confirm_message, settingsDefaultStructure.getTitle());
    }

    /**
     * There is no rubric quota, so both this check and canImport accept every item.
     */
    @Override
    protected Boolean starterUserCanImport(SharedStructureListItem settingsDefaultStructure) {
        return true;
    }

    @Override
    protected Boolean canImport(SharedStructureListItem settingsDefaultStructure) {
        return true;
    }

    @Override
    protected String getMessageItemNoFound() {
        return getString(R.string.share_rubrics_import_error_structureNotFound_message);
    }

    @Override
    protected String getNoItemsLabel() {
        return getString(R.string.share_rubrics_import_school_noItems);
    }

    @Override
    protected String getImportErrorMessage() {
        return "";
    }
}
