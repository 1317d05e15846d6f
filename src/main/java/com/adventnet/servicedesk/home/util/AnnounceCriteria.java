/*
 * Builds the announcement criteria for a display filter, measured against the current time.
 */
package com.adventnet.servicedesk.home.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

/**
 * Criteria selecting announcements by when they are shown: already shown (ended), currently
 * showing, or to be shown (not started).
 */
public class AnnounceCriteria {

    public Criteria getCriteria(String filter) {
        long now = System.currentTimeMillis();
        Column from = Column.getColumn("Announcement", "DATE_FROM");
        Column to = Column.getColumn("Announcement", "DATE_TO");
        if ("alreadyShown".equals(filter)) {
            return new Criteria(to, now, QueryConstants.LESS_THAN);
        }
        if ("toBeShown".equals(filter)) {
            return new Criteria(from, now, QueryConstants.GREATER_THAN);
        }
        // Any other filter, null included, means showing now: started by now and either not yet
        // ended or with no end date. An announcement without DATE_TO therefore keeps showing.
        return new Criteria(from, now, QueryConstants.LESS_EQUAL).and(new Criteria(to, now, QueryConstants.GREATER_EQUAL)
                .or(new Criteria(to, null, QueryConstants.EQUAL)));
    }
}
