/*
 * Configures the shared import dialog for planning structures of one group. The group comes in
 * through the arguments, colours the dialog and defines which calendar events are checked.
 * starterUserCanImport works out how many sessions the import would add without overwriting any,
 * and refuses when that plus the plannings already stored exceeds 500. canImport has no further
 * limit.
 */
package com.melsavik.dialog.share;

import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.melsavik.adapter.ImportPlanningSessionItem;
import com.melsavik.adapter.SharedStructureListItem;
import com.melsavik.additio.R;
import com.melsavik.domain.AppCommons;
import com.melsavik.helper.ShareStructureHelper;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Event;
import com.melsavik.model.EventDao;
import com.melsavik.model.Group;
import com.melsavik.model.Planning;
import com.melsavik.synchronization.SharedStructure;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ImportStructurePlanificationDlgFragment extends ImportStructureDlgFragment {
	/**
	 * Restored in onCreate and needed by starterUserCanImport for its id and date range.
	 */
	private Group group;

    public static ImportStructurePlanificationDlgFragment newInstance(Group group) {
        ImportStructurePlanificationDlgFragment dlgFragment = new ImportStructurePlanificationDlgFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("Group", group);
        dlgFragment.setArguments(arguments);
        return dlgFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The group is set only when the "Group" argument exists and is non-null, and otherwise
        // stays null.
        if (getArguments() != null) {
            if (getArguments().containsKey("Group") && getArguments().getSerializable("Group") != null)  {
            	group = (Group)getArguments().getSerializable("Group");
            }
        }
    }

    @Override
    protected void onBindViewByType(ViewGroup linearLayoutList) {
    }

    /**
     * Falls back to the red resource when there is no group. Otherwise it parses the group's hex
     * colour, which throws IllegalArgumentException if the string is malformed.
     */
    @Override
    protected void setColorToViewsByType() {

        int color = ContextCompat.getColor(mContext, R.color.additio_red);
        if (group != null) {
            color = Color.parseColor(group.getColorHEX());
        }
        super.setColorToViews(color);
    }

    @Override
    protected SharedStructure.Type getSharedStructureType() {
        return SharedStructure.Type.PLANNING;
    }

    @Override
    protected void initializeViewsByType() {
        txtTitle.setText(getString(R.string.share_planification_import));
        tvImportStructureInfoList.setText(getString(R.string.share_planification_import_school_info));
        tvImportStructureInfoCode.setText(getString(R.string.share_planification_import_code_info));
    }

    @Override
    protected String getNoItemsLabel() {
        return getString(R.string.share_planification_import_school_noItems);
    }

    @Override
    protected String getMessageItemNoFound() {
        return getString(R.string.share_planification_import_error_structureNotFound_message);
    }

    @Override
    protected String getImportConfirmationMessage(SharedStructureListItem settingsDefaultStructure) {
        return getString(R.string.share_planification_import_confirm_message, settingsDefaultStructure.getTitle());
    }

    /**
     * Builds the incoming plannings from the structure JSON and loads the group's events within
     * its start and end dates. ImportPlanningSessionItem pairs the two into session items, and
     * each item not marked overwritten counts as a new session.
     */
    @Override
    protected Boolean starterUserCanImport(SharedStructureListItem sharedStructureListItem) {
        int groupSessionCount = 0;
        int nonOverwrittenSessionCount = 0;

        DaoSession daoSession = ((AppCommons) mContext.getApplicationContext()).getDaoSession();
        List<Planning> groupObjectCountList = new ArrayList<>();
        List<Event> groupEventList = new ArrayList<>();

        String planningStr = sharedStructureListItem.getStructure();

        // Only the map's keys, the parsed Planning objects, are used.
        Map<Planning, ?> planningMapJSON = ShareStructureHelper.readPlanningStructure(planningStr, false, false);
        groupObjectCountList.addAll(planningMapJSON.keySet());

        // Bloquea la action si en total, entre las planificaciones del profesor perfil, más la de este grupo (no se restan las planificaciones sobreescritas) existen más de las permitidas
        groupEventList.addAll(Event.queryEventListBetweenDates(daoSession, group.getStartDate(), group.getEndDate())
                .where(EventDao.Properties.GroupId.eq(group.getId())).build().list());
        // A copy of the converted list is iterated, and the loop that follows counts only the
        // items whose isOverwritten is false.
        List<ImportPlanningSessionItem> importSessionItemList = new ArrayList<>(ImportPlanningSessionItem.convertDataToItemList(mContext, groupEventList, groupObjectCountList));
        for (ImportPlanningSessionItem importSessionItem : importSessionItemList) {
            if (!importSessionItem.isOverwritten()) {
                nonOverwrittenSessionCount += 1;
            }
        }
        groupSessionCount = nonOverwrittenSessionCount;

        // At most 500 plannings in total
        if (Planning.getPlanningCount(mContext) + groupSessionCount > 500) {
            // For example, 480 existing plannings plus 25 new sessions is 505, so the import is
            // refused. With 20 new sessions the total is exactly 500 and is allowed.
            return false;
        }

        return true;
    }

    /**
     * Planning imports have no second check, so the error message below is never needed and stays
     * empty.
     */
    @Override
    protected Boolean canImport(SharedStructureListItem settingsDefaultStructure) {
        return true;
    }

    @Override
    protected String getImportErrorMessage() {
        return "";
    }
}
