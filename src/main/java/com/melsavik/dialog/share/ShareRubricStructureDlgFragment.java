/*
 * Offers the user's rubrics for sharing through the generic exporter base class: it loads every
 * stored rubric, turns each into a selectable list item and supplies the rubric texts and the
 * structure type.
 */
package com.melsavik.dialog.share;

import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.melsavik.adapter.GenericListItem;
import com.melsavik.additio.R;
import com.melsavik.model.Rubric;
import com.melsavik.synchronization.SharedStructure;

import java.util.List;

public class ShareRubricStructureDlgFragment extends SharedStructureExporterDlgFragment<Rubric> {

    private ShareRubricStructureDlgFragment self = this;

    /**
     * The argument bundle stays empty; no rubric data is passed in, since the list is loaded
     * later.
     */
    public static ShareRubricStructureDlgFragment newInstance() {
        ShareRubricStructureDlgFragment dlgfragmentshareRubric = new ShareRubricStructureDlgFragment();
        Bundle b = new Bundle();
        dlgfragmentshareRubric.setArguments(b);
        return dlgfragmentshareRubric;
    }

    @Override
    protected List<Rubric> fetchElementsToExport() {
        // Loads all rubrics, without a filter, through the DAO obtained from a fresh Rubric
        // instance.
        return new Rubric().getDao(mContext).loadAll();
    }

    @Override
    protected GenericListItem.ItemBuilder<Rubric> getItemConverterFromElement() {
        return new GenericListItem.ItemBuilder<Rubric>() {
            @Override
            public GenericListItem convertItem(Rubric element, boolean isChecked) {
                GenericListItem rubricItem = new GenericListItem();
                rubricItem.setId(element.getId());
                rubricItem.setTitle(element.getName());
                rubricItem.setSelected(isChecked);

                int actualColor = ContextCompat.getColor(mContext, R.color.additio_red);
                rubricItem.setColor(actualColor);

                return rubricItem;
            }
        };

    }

    @Override
    protected String getTitleLabel() {
        return getString(R.string.share_rubrics);
    }

    @Override
    protected String getCheckboxShareLabel() {
        return getString(R.string.share_rubrics_withSchool);
    }

    @Override
    protected String getItemsLabel() {
        return getString(R.string.share_rubrics_select);
    }

    @Override
    protected String getNoItemsLabel() {
        return "";
    }

    @Override
    protected String getAlertMessage() {
        return getString(R.string.share_rubrics_error);
    }

    @Override
    protected SharedStructure.Type getSharedStructureType() {
        // Tells the base class which kind of shared structure is being sent.
        return SharedStructure.Type.RUBRICS;
    }
}
