/*
 * Billing hooks that change nothing here: each method returns its input as given, grants the
 * check, returns null, or does nothing, so callers can invoke them without first testing which
 * edition runs.
 */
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

    /**
     * REOPEN is the only action callers can pass when removing consumed units.
     */
    public enum ActionOnWorkOrder { REOPEN }
    public void removeConsumedUnitsForRequest(Long requestId, ActionOnWorkOrder action) {
        // Nothing is billed: no units were consumed.
    }

    /**
     * No contract is known for any id, so callers must allow for a null name.
     */
    public String getContractNameFromContractId(Long contractId) {
        return null;
    }

    /**
     * Billing columns are always shown in history, whatever the operation or field.
     */
    public boolean hasBillingFieldsPermissionForHistoryView(String operationName, String fieldOrColumnName) {
        return true;
    }

    /**
     * Every API call passes the account check, whatever the defined roles or the entity.
     */
    public boolean handleIsAuthorizedForMSP(AuthInfo info, JSONArray definedRoles, EntityBeanObject entityBean, APIRequest apiRequest) {
        return true;
    }

    /**
     * The criteria comes back as given: referred entities are not narrowed by account, and the
     * joins list is not touched.
     */
    public Criteria handleReferEntityCriteriaForMSP(Criteria criteria, Entity referEntity, Long referringEntityId, Field referringField, Object referEntityData, Object currentValueInDB, ArrayList joins, APIRequest apiRequest) {
        return criteria;
    }

    public void handleMetaInfoForMSP(APIRequest apiRequest, JSONObject metaInfo) {
        // No billing fields to describe.
    }

    public void handleConvertToDOForMSP(APIRequest apiRequest, DataObject dataObject) {
        // No billing rows to add.
    }

    public void handleUpdateDOForEditForMSP(APIRequest apiRequest, DataObject dataObject) {
        // No billing rows to change.
    }

    /**
     * Total cost is visible to every user.
     */
    public boolean isAllowedToViewTotalCost() {
        return true;
    }
}
