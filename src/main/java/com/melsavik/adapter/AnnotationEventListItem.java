package com.melsavik.adapter;

import java.util.Date;

/**
 * Row model for AnnotationEventListAdapter: an event's id and its start and end, shown as the
 * day and the hour range.
 */
public class AnnotationEventListItem {

    private final Long id;
    private final Date startDate;
    private final Date endDate;

    public AnnotationEventListItem(Long id, Date startDate, Date endDate) {
        this.id = id;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Long getId() {
        return id;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
