/*
 * Works out, for one request and one SLA kind, when each switched-on escalation of that SLA falls
 * due. Its days, hours and minutes are counted on from the due-by time through SLAUtil.findTime,
 * using the request's site. Escalations due at or before notBefore are dropped, and the rest
 * become RequestSLAEscalations rows added to the caller's DataObject. Nothing is written to the
 * database here, so the caller must persist that DataObject.
 */
package com.adventnet.servicedesk.helpdesk.sla.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.common.sla.SLAUtil;

import java.util.Iterator;

/**
 * Escalations of a request's SLA: when each escalation of the SLA (SLAEscalation) falls due after
 * the due-by time, kept as RequestSLAEscalations rows of the request.
 */
public class SLAEscalation {

    private static SLAEscalation slaEscalation = null;

    private SLAEscalation() {
    }

    public static synchronized SLAEscalation getInstance() {
        if (slaEscalation == null) {
            slaEscalation = new SLAEscalation();
        }
        return slaEscalation;
    }

    private static long value(Object o) {
        // Empty columns count as zero, so an escalation with only ESCAFTERHOURS set to 2 is passed
        // on as 0 days, 2 hours and 0 minutes.
        return o == null ? 0L : Long.parseLong(o.toString());
    }

    /**
     * Adds to the DataObject a RequestSLAEscalations row for each switched-on escalation of the SLA
     * of the type ("SLA" or "FR_SLA") that falls due after the given time.
     */
    public void calculateSLAEscalationsMig(Long workOrderId, Long slaId, Long dueByTime, Long siteId, String type, Boolean isServiceRequest,
            DataObject escalationDO, long notBefore) throws Exception {
        Criteria c = new Criteria(Column.getColumn("SLAEscalation", "SLAID"), slaId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("SLAEscalation", "ESCALATION_TYPE"), type, QueryConstants.EQUAL));
        Iterator rows = DataAccess.get("SLAEscalation", c).getRows("SLAEscalation");
        while (rows.hasNext()) {
            Row escalation = (Row) rows.next();
            // Only an explicit FALSE switches an escalation off; a null STATUS counts as on.
            if (Boolean.FALSE.equals(escalation.get("STATUS"))) {
                continue;
            }
            Long time = SLAUtil.getInstance().findTime(dueByTime, value(escalation.get("ESCAFTERDAYS")), value(escalation.get("ESCAFTERHOURS")),
                    value(escalation.get("ESCAFTERMINUTES")), siteId, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE);
            // The time must be strictly later: with notBefore 1000, a computed time of 1000 is
            // skipped and 1001 is kept. A null time is skipped too.
            if (time != null && time > notBefore) {
                Row row = new Row("RequestSLAEscalations");
                row.set("ESCALATIONID", escalation.get("ESCALATIONID"));
                row.set("ESCALATIONTIME", time);
                row.set("ITEMID", workOrderId);
                escalationDO.addRow(row);
            }
        }
    }
}
