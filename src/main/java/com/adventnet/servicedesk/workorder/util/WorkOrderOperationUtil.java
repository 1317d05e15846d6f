package com.adventnet.servicedesk.workorder.util;

import com.adventnet.persistence.DataObject;
import java.util.ArrayList;


public class WorkOrderOperationUtil {
private static WorkOrderOperationUtil workOrderOperationUtil = null;

public static synchronized WorkOrderOperationUtil getInstance() {
    if (workOrderOperationUtil == null) {
        workOrderOperationUtil = new WorkOrderOperationUtil();
    }
    return workOrderOperationUtil;
}
public void deleteMarkedTechnicianForRequest(Long p0) throws Exception { }
public void dissociatePurchaseOrder(Long p0) throws Exception { }
public void dissociatePurchaseRequest(Long p0) throws Exception { }
public ArrayList getWOCloseMandatoryFields() throws Exception { return null; }
public DataObject getWorkOrderBaseDO(Long p0) throws Exception { return null; }
public Boolean isSRAllowedToConvertAsIncident(Long p0, Object p1) throws Exception { return null; }
public void markTechnician(Long p0, DataObject p1, String p2) throws Exception { }
public void problemDissociation(Long p0) throws Exception { }
public void sendDCUpdateNotification(Long p0) throws Exception { }
}
