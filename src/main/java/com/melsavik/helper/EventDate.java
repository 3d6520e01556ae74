/*
 * Holds an immutable start date, end date and GroupLessons. It can check the start date against
 * every Holiday row read through a DaoSession. Nothing is cached: each check queries all holidays
 * again.
 */
package com.melsavik.helper;

import com.melsavik.model.DaoSession;
import com.melsavik.model.GroupLessons;
import com.melsavik.model.Holiday;

import java.util.Date;
import java.util.List;

public class EventDate {
    private Date startDate;
    private Date endDate;
    private GroupLessons groupLesson;

    public EventDate(Date startDate, Date endDate, GroupLessons groupLesson) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.groupLesson = groupLesson;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public GroupLessons getGroupLesson() {
        return groupLesson;
    }

    /**
     * Returns false for a null session. Only startDate is checked, and the bounds are strict: a
     * start equal to a holiday's first or last date does not count. Example: a holiday from the
     * 1st to the 5th matches a start on the 3rd, but not one on the 1st.
     */
    public Boolean isInHolidaysRange(DaoSession daoSession) {
        Boolean isInHolidaysRange = false;

        if (daoSession != null) {
            List<Holiday> holidayList = daoSession.getHolidayDao().queryBuilder().build().list();

            for (Holiday holiday : holidayList) {
                Date dateIni = holiday.getStartDate();
                Date dateFi = holiday.getEndDate();
                if (startDate.after(dateIni) && startDate.before(dateFi)) {
                    isInHolidaysRange = true;
                    break;
                }
            }
        }

        return isInHolidaysRange;
    }


}
