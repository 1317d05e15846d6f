package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;


/**
 * Billing of account work (contracts, consumed units). Without the provider edition nothing is billed, so these leave requests, worklogs and their costs as they are.
 */
public class MSPBillingUtilStub {

    public enum ActionOnWorkOrder { REOPEN }
    public void removeConsumedUnitsForRequest(Long p0, ActionOnWorkOrder p1) {
        // Nothing is billed: no units were consumed.
    }

    public String getContractNameFromContractId(Long p0) {
        return null;
    }

    public boolean hasBillingFieldsPermissionForHistoryView(String p0, String p1) {
        return true;
    }

    public boolean handleIsAuthorizedForMSP(AuthInfo p0, JSONArray p1, EntityBeanObject p2, APIRequest p3) {
        return true;
    }

    public Criteria handleReferEntityCriteriaForMSP(Criteria p0, Entity p1, Long p2, Field p3, Object p4, Object p5, ArrayList p6, APIRequest p7) {
        return p0;
    }

    public void handleMetaInfoForMSP(APIRequest p0, JSONObject p1) {
        // No billing fields to describe.
    }

    public void handleConvertToDOForMSP(APIRequest p0, DataObject p1) {
        // No billing rows to add.
    }

    public void handleUpdateDOForEditForMSP(APIRequest p0, DataObject p1) {
        // No billing rows to change.
    }

    public boolean isAllowedToViewTotalCost() {
        return true;
    }
}
