/*
 * Resets SURVEYSTATUS to 0 on the work orders whose survey responses are being deleted.
 * beforeDBEvent reads SurveyResponseRequestMapping for the response ids and stores the work order
 * ids on the request as the transient value "workorderIds". afterDBEvent reads that list back and
 * updates those work orders in one query. Events other than delete do nothing in either method.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SurveyResponseListener implements EntityListener {
    private Logger logger = Logger.getLogger(SurveyResponseListener.class.getName());

    public void beforeDBEvent(EntityEvent event) throws Exception {
        logger.log(Level.INFO, "Inside beforeDBEvent");
        EventType type = event.getType();
        List<Long> workorderList = new ArrayList<>();
        if (type.equals(EventType.DELETE)) {
            Long[] responseIds = event.request.inputData.getEntityIDs();
            // With no response ids the query is skipped, but an empty list is still stored below.
            if (responseIds.length > 0) {
                Criteria criteria = new Criteria(Column.getColumn("SurveyResponseRequestMapping", "RESPONSEID"), responseIds, 8);
                DataObject dataObject = ResourcesUtil.getInstance().get("SurveyResponseRequestMapping", criteria);
                if (dataObject != null && !dataObject.isEmpty()) {
                    Iterator iter = dataObject.getRows("SurveyResponseRequestMapping");
                    while (iter.hasNext()) {
                        Row surveyMappingRow = (Row) iter.next();
                        // One work order id per mapping row; a work order linked to several
                        // deleted responses appears more than once in the list.
                        workorderList.add(surveyMappingRow.getLong("WORKORDERID"));
                    }
                }
            }
            // Stored on every delete, even when empty; afterDBEvent skips the update for an empty
            // list.
            event.request.setTransientValue("workorderIds", workorderList);
        }
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        logger.log(Level.INFO, "Inside beforeDBEvent calling updateSurveyStatusForRequest()");
        updateSurveyStatusForRequest(event);
    }

    private void updateSurveyStatusForRequest(EntityEvent event) throws Exception {
        EventType type = event.getType();
        // Runs only for a delete whose request carries the list stored by beforeDBEvent.
        if (type.equals(EventType.DELETE) && event.request.getTransientValue("workorderIds")!=null) {
            List<Long> workorderList = (List<Long>) event.request.getTransientValue("workorderIds");
            if (workorderList.size() > 0) {
                UpdateQuery updateQuery = new UpdateQueryImpl("WorkOrder");
                // All listed work orders are matched in one criteria on WORKORDERID, so one update
                // covers them all.
                updateQuery.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workorderList.toArray(), 8));
                updateQuery.setUpdateColumn("SURVEYSTATUS", 0);
                ResourcesUtil.getInstance().update(updateQuery);
            }
        }
    }
}
