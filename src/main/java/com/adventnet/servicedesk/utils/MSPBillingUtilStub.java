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


public class MSPBillingUtilStub {
public enum ActionOnWorkOrder { REOPEN }
public void removeConsumedUnitsForRequest(Long p0, ActionOnWorkOrder p1) { }
public String getContractNameFromContractId(Long p0) { return null; }
public boolean hasBillingFieldsPermissionForHistoryView(String p0, String p1) { return false; }
public boolean handleIsAuthorizedForMSP(AuthInfo p0, JSONArray p1, EntityBeanObject p2, APIRequest p3) { return false; }
public Criteria handleReferEntityCriteriaForMSP(Criteria p0, Entity p1, Long p2, Field p3, Object p4, Object p5, ArrayList p6, APIRequest p7) { return null; }
public void handleMetaInfoForMSP(APIRequest p0, JSONObject p1) { }
public void handleConvertToDOForMSP(APIRequest p0, DataObject p1) { }
public void handleUpdateDOForEditForMSP(APIRequest p0, DataObject p1) { }
public boolean isAllowedToViewTotalCost() { return false; }
}
