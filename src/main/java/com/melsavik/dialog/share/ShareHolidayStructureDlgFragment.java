/*
 * Feeds the generic structure exporter with holidays. It loads every stored holiday in ascending
 * start-date order and turns each into a red list item keyed by the holiday id and titled with its
 * name. It also supplies the holiday strings for the title, share checkbox, list caption and error
 * alert. The exporter is told to share them as SharedStructure.Type.HOLIDAYS.
 */
package com.melsavik.dialog.share;

import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.melsavik.adapter.GenericListItem;
import com.melsavik.additio.R;
import com.melsavik.domain.AppCommons;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Holiday;
import com.melsavik.model.HolidayDao;
import com.melsavik.synchronization.SharedStructure;

import java.util.List;

public class ShareHolidayStructureDlgFragment extends SharedStructureExporterDlgFragment<Holiday> {

	private ShareHolidayStructureDlgFragment self = this;
	public static ShareHolidayStructureDlgFragment newInstance() {
		ShareHolidayStructureDlgFragment dlgFragment = new ShareHolidayStructureDlgFragment();
		Bundle arguments = new Bundle();
		dlgFragment.setArguments(arguments);
		return dlgFragment;
	}

	@Override
	protected List<Holiday> fetchElementsToExport() {
		DaoSession daoSession = ((AppCommons) getActivity().getApplicationContext()).getDaoSession();
		return daoSession.getHolidayDao().queryBuilder()
				.orderAsc(HolidayDao.Properties.StartDate).build().list();
	}

	@Override
	protected GenericListItem.ItemBuilder<Holiday> getItemConverterFromElement() {
		return new GenericListItem.ItemBuilder<Holiday>() {
			@Override
			public GenericListItem convertItem(Holiday holiday, boolean isSelected) {
				GenericListItem<Long> genericListItem = new GenericListItem<>();
				genericListItem.setId(holiday.getId());
				genericListItem.setTitle(holiday.getName());
				genericListItem.setSelected(isSelected);
				// Every holiday gets the same fixed red, since holidays carry no colour of their
				// own.
				genericListItem.setColor(ContextCompat.getColor(mContext,
						R.color.additio_red));

				return genericListItem;
			}
		};
	}

	/**
	 * No text is supplied for an empty holiday list.
	 */
	@Override
	protected String getNoItemsLabel() {
		return "";
	}

	@Override
	protected String getTitleLabel() {
		return getString(R.string.share_holidays);
	}

	@Override
	protected String getCheckboxShareLabel() {
		return getString(R.string.share_holidays_withSchool);
	}

	@Override
	protected String getItemsLabel() {
		return getString(R.string.share_holidays_select);
	}

	@Override
	protected String getAlertMessage() {
		return getString(R.string.share_holidays_error);
	}

	@Override
	protected SharedStructure.Type getSharedStructureType() {
		return SharedStructure.Type.HOLIDAYS;
	}
}
