package com.adventnet.servicedesk.helpdesk.sla.util;

import com.adventnet.persistence.DataObject;


public class SLAEscalation {
private static SLAEscalation sLAEscalation = null;

public static synchronized SLAEscalation getInstance() {
    if (sLAEscalation == null) {
        sLAEscalation = new SLAEscalation();
    }
    return sLAEscalation;
}
public void calculateSLAEscalationsMig(Long p0, Long p1, Long p2, Long p3, String p4, Boolean p5, DataObject p6, long p7) throws Exception { }
}
