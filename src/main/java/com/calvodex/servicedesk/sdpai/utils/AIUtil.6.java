package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

// Cached ZIA approval and reopen notification lists for technicians.
public class AIUtil {

    private static Logger logger = Logger.getLogger(AIUtil.class.getName());

    /**
     * Puts zapId at the front of the cached approval list of every ZiaVerifier technician. This
     * happens only if the module is enabled, the tech holds the module's view role, and the entity
     * passes the scoping checks. An unmatched module value, compared without case, changes
     * nothing.
     */
    public static void addApprovalNotificationToChildCache(String module, long entityId, long zapId) throws Exception {

        // Keep this list identical to the one used in getZia_Global_Approval_Notifications and
        // deleteApprovalNotificationFromChildCache, since all three read and write the same cache
        // entry.
        List tableNames = new ArrayList();
        tableNames.add("SDAuthorizedRole");
        tableNames.add("AaaImpliedRole");

        ArrayList<Long> techs = new ArrayList<>(ServiceDeskUtil.getInstance().getAllTechnician().keySet());

        for (long techId : techs) {
            // This is read before any role check, so on a cache miss every technician's list is
            // built and cached, even for technicians who are then skipped.
            JSONObject approvalNotificationsJSON = getZia_Global_Approval_Notifications(techId);

            //check if tech has the ZiaVerifier role
            if (ServiceDeskUtil.getInstance().isUserContainsRole("ZiaVerifier", techId)) {

                if (module.equalsIgnoreCase("request")) {
                    if (ServiceDeskUtil.getInstance().isModuleEnabled("Requests") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", techId)) {
                        //start with check if user in scope
                        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));

                        Column workorderIdCol = Column.getColumn("WorkOrder", "WORKORDERID");
                        query.addSelectColumn(workorderIdCol);

                        Criteria workorderIdCrit = new Criteria(workorderIdCol, entityId, 0);
                        query.setCriteria(workorderIdCrit);
                        // The entity id criterion is set before scoping so that the scoping is
                        // applied on top of it. An empty result means the tech cannot see this
                        // request.
                        query = WorkOrderUtil.getInstance().applyRequestScoping(query, techId);

                        DataObject dataObject = ResourcesUtil.getInstance().get(query);

                        //if does not satisfy criteria don't add it to cache
                        if (!dataObject.isEmpty()) {
                            JSONArray idsInQueue = new JSONArray();
                            //push id to front of array
                            idsInQueue.put(zapId);
                            idsInQueue.putAll(approvalNotificationsJSON.getJSONArray("id_list"));
                            approvalNotificationsJSON.put("id_list", idsInQueue);

                            CacheUtil.addToCache("ZIA_APPROVAL_NOTIFICATIONS", techId, approvalNotificationsJSON, tableNames);

                        }

                    }

                } else if (module.equalsIgnoreCase("change")) {
                    if (ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewChanges", techId)) {
                        //start with check if user in scope
                        SelectQuery query = new SelectQueryImpl(Table.getTable("ChangeDetails"));

                        Column changeIdCol = Column.getColumn("ChangeDetails", "CHANGEID");
                        query.addSelectColumn(changeIdCol);

                        Criteria changeIdCrit = new Criteria(changeIdCol, entityId, 0);
                        // The site and group restriction is ANDed with the change id, so a change
                        // outside the tech's scope returns no row.
                        Criteria siteAndGroupCrit = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2", null, true, techId);

                        query.setCriteria(changeIdCrit.and(siteAndGroupCrit));

                        DataObject dataObject = ResourcesUtil.getInstance().get(query);

                        //if does not satisfy criteria don't add it to cache
                        if (!dataObject.isEmpty()) {
                            JSONArray idsInQueue = new JSONArray();
                            //push id to front of array

                            idsInQueue.put(zapId);
                            idsInQueue.putAll(approvalNotificationsJSON.getJSONArray("id_list"));
                            approvalNotificationsJSON.put("id_list", idsInQueue);
                            CacheUtil.addToCache("ZIA_APPROVAL_NOTIFICATIONS", techId, approvalNotificationsJSON, tableNames);

                        }

                    }

                } else if (module.equalsIgnoreCase("release")) {

                    if (ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewReleases", techId)) {
                        //start with check if user in scope
                        SelectQuery query = new SelectQueryImpl(Table.getTable("ReleaseDetails"));

                        Column releaseIdCol = Column.getColumn("ReleaseDetails", "RELEASEID");
                        query.addSelectColumn(releaseIdCol);

                        Criteria releaseIdCrit = new Criteria(releaseIdCol, entityId, 0);
                        // The return value is ignored, so this call must change the query in
                        // place. The id criterion is then ANDed onto whatever criteria the scoping
                        // left on the query.
                        ReleaseAuthUtil.getInstance().applyScopingRulesForSelectQuery(query, techId);
                        query.setCriteria(releaseIdCrit.and(query.getCriteria()));
                        DataObject dataObject = ResourcesUtil.getInstance().get(query);

                        //if does not satisfy criteria don't add it to cache
                        if (!dataObject.isEmpty()) {
                            JSONArray idsInQueue = new JSONArray();
                            //push id to front of array
                            idsInQueue.put(zapId);
                            idsInQueue.putAll(approvalNotificationsJSON.getJSONArray("id_list"));
                            approvalNotificationsJSON.put("id_list", idsInQueue);
                            CacheUtil.addToCache("ZIA_APPROVAL_NOTIFICATIONS", techId, approvalNotificationsJSON, tableNames);

                        }

                    }

                } else if (module.equalsIgnoreCase("purchaseorder")) {
                    // Purchase orders are only checked for existence; no per-user scoping is
                    // applied.
                    if (ServiceDeskUtil.getInstance().isModuleEnabled("Purchase") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewPurchaseOrder", techId)) {
                        //check if the purchase order exists
                        SelectQuery query = new SelectQueryImpl(Table.getTable("PurchaseOrder"));

                        Column poIdCol = Column.getColumn("PurchaseOrder", "PURCHASEORDERID");
                        query.addSelectColumn(poIdCol);

                        Criteria poIdCrit = new Criteria(poIdCol, entityId, 0);
                        query.setCriteria(poIdCrit);

                        DataObject dataObject = ResourcesUtil.getInstance().get(query);

                        //if does not satisfy criteria don't add it to cache
                        if (!dataObject.isEmpty()) {
                            JSONArray idsInQueue = new JSONArray();
                            //push id to front of array
                            idsInQueue.put(zapId);
                            idsInQueue.putAll(approvalNotificationsJSON.getJSONArray("id_list"));
                            approvalNotificationsJSON.put("id_list", idsInQueue);
                            CacheUtil.addToCache("ZIA_APPROVAL_NOTIFICATIONS", techId, approvalNotificationsJSON, tableNames);

                        }

                    }

                } else if (module.equalsIgnoreCase("purchaserequest")) {
                    // As with purchase orders, only existence is checked here.
                    if (ServiceDeskUtil.getInstance().isModuleEnabled("Purchase") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewPR", techId)) {
                        //check if the purchase request exists
                        SelectQuery query = new SelectQueryImpl(Table.getTable("PurchaseRequest"));

                        Column prIdCol = Column.getColumn("PurchaseRequest", "REQUESTID");
                        query.addSelectColumn(prIdCol);

                        Criteria prIdCrit = new Criteria(prIdCol, entityId, 0);

                        query.setCriteria(prIdCrit);
                        DataObject dataObject = ResourcesUtil.getInstance().get(query);

                        //if does not satisfy criteria don't add it to cache
                        if (!dataObject.isEmpty()) {
                            JSONArray idsInQueue = new JSONArray();
                            //push id to front of array
                            idsInQueue.put(zapId);
                            idsInQueue.putAll(approvalNotificationsJSON.getJSONArray("id_list"));
                            approvalNotificationsJSON.put("id_list", idsInQueue);
                            CacheUtil.addToCache("ZIA_APPROVAL_NOTIFICATIONS", techId, approvalNotificationsJSON, tableNames);

                        }

                    }

                }
            }
        }

    }

    /**
     * Removes id from each technician's cached approval list. Only the first match per technician
     * is removed, and a technician's list is re-cached only when a match was found.
     */
    public static void deleteApprovalNotificationFromChildCache(long id) throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("SDAuthorizedRole");
        tableNames.add("AaaImpliedRole");
        ArrayList<Long> techs = new ArrayList<>(ServiceDeskUtil.getInstance().getAllTechnician().keySet());

        for (long techId : techs) {
            JSONObject approvalNotificationsJSON = getZia_Global_Approval_Notifications(techId);

            JSONArray idList = approvalNotificationsJSON.getJSONArray("id_list");
            for (int i = 0; i < idList.length(); i++) {
                if (idList.getLong(i) == id) {
                    // The loop breaks right after remove(), so shifting indexes never skips an
                    // element.
                    idList.remove(i);
                    approvalNotificationsJSON.put("id_list", idList);
                    CacheUtil.addToCache("ZIA_APPROVAL_NOTIFICATIONS", techId, approvalNotificationsJSON, tableNames);

                    break;
                }
            }

        }
    }

    /**
     * Builds the newest-first list of approval prediction ids for the user and caches it. A cache
     * hit returns the stored list without repeating any of the role or module checks.
     */
    public static JSONObject getZia_Global_Approval_Notifications(Long userId) throws Exception {
        logger.log(Level.INFO, "inside getzia_global");
        JSONObject returnJSON = new JSONObject();
        // When approval prediction is off, a fresh empty id_list is returned and nothing is
        // cached. Callers that add to it still start from an empty list.
        if (!AIModuleDAO.getInstance().isZiaActionEnabled("general", "approvalprediction")) {
            return returnJSON.put("id_list", new JSONArray());
        }

        List tableNames = new ArrayList();
        tableNames.add("SDAuthorizedRole");
        tableNames.add("AaaImpliedRole");
        // Shared across the branches below, and each branch overwrites it before use.
        Criteria existingCriteria = null;
        returnJSON = (JSONObject) CacheUtil.getFromCache("ZIA_APPROVAL_NOTIFICATIONS", userId, tableNames, false);
        if (returnJSON == null) {

            try {
                returnJSON = new JSONObject();
                ArrayList<DataObject> dataObjects = new ArrayList<DataObject>();

                Table ziaAppPredictionTable = Table.getTable("ZIA_ApprovalPrediction");
                Column ziaAppPredictionIDColumn = Column.getColumn("ZIA_ApprovalPrediction", "ID");
                Column ziaAppPredictionActionDateColumn = Column.getColumn("ZIA_ApprovalPrediction", "ACTION_DATE");
                Criteria ziaCriteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "VERIFIEDBY"), null, 0);

                //check if current tech  has ZiaVerifier role

                if (ServiceDeskUtil.getInstance().isUserContainsRole("ZiaVerifier", userId)) {

                    if (ServiceDeskUtil.getInstance().isModuleEnabled("Requests") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", userId)) {
                        SelectQuery query = new SelectQueryImpl(ziaAppPredictionTable);
                        query.addSelectColumn(ziaAppPredictionIDColumn);
                        query.addSelectColumn(ziaAppPredictionActionDateColumn);
                        query.addSelectColumn(Column.getColumn("ZIA_ApprovalPrediction", "WORKORDERID"));
                        query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                        query.addJoin(new Join("ZIA_ApprovalPrediction", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
                        query.setCriteria(new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "WORKORDERID"), null, 1));

                        //check if user is permitted according to scoping of request module
                        query = WorkOrderUtil.getInstance().applyRequestScoping(query, userId);
                        // The WORKORDERID criterion is set before scoping, so the criteria read
                        // back here includes it along with whatever scoping added.
                        existingCriteria = query.getCriteria();
                        existingCriteria = existingCriteria.and(ziaCriteria);
                        query.setCriteria(existingCriteria);
                        DataObject dataObject = ResourcesUtil.getInstance().get(query);

                        if (!dataObject.isEmpty()) {
                            dataObjects.add(dataObject);
                        }
                    }

                    if (ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewChanges", userId)) {
                        SelectQuery query = new SelectQueryImpl(ziaAppPredictionTable);
                        query.addSelectColumn(ziaAppPredictionIDColumn);
                        query.addSelectColumn(ziaAppPredictionActionDateColumn);
                        query.addSelectColumn(Column.getColumn("ZIA_ApprovalPrediction", "CHANGEID"));
                        query.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
                        query.addJoin(new Join("ZIA_ApprovalPrediction", "ChangeDetails", new String[]{"CHANGEID"}, new String[]{"CHANGEID"}, 1));
                        // check group and site scoping
                        Criteria siteAndGroupCrit = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2", null, true, userId);
                        // The non-null CHANGEID criterion is combined with the site and group
                        // restriction before the VERIFIEDBY criterion is added.
                        Criteria chCriteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "CHANGEID"), null, 1).and(siteAndGroupCrit);
                        existingCriteria = chCriteria.and(ziaCriteria);
                        query.setCriteria(existingCriteria);

                        DataObject dataObject = ResourcesUtil.getInstance().get(query);

                        if (!dataObject.isEmpty()) {
                            dataObjects.add(dataObject);
                        }
                    }

                    if (ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewReleases", userId)) {
                        SelectQuery query = new SelectQueryImpl(ziaAppPredictionTable);
                        query.addSelectColumn(ziaAppPredictionIDColumn);
                        query.addSelectColumn(ziaAppPredictionActionDateColumn);
                        query.addSelectColumn(Column.getColumn("ZIA_ApprovalPrediction", "RELEASEID"));
                        query.addSelectColumn(Column.getColumn("ReleaseDetails", "RELEASEID"));
                        query.addJoin(new Join("ZIA_ApprovalPrediction", "ReleaseDetails", new String[]{"RELEASEID"}, new String[]{"RELEASEID"}, 1));

                        Criteria relCriteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "RELEASEID"), null, 1);
                        query.setCriteria(relCriteria);
                        //check if user is permitted according to scoping of releases module
                        ReleaseAuthUtil.getInstance().applyScopingRulesForSelectQuery(query, userId);

                        existingCriteria = query.getCriteria();
                        existingCriteria = existingCriteria.and(ziaCriteria);
                        query.setCriteria(existingCriteria);

                        DataObject dataObject = ResourcesUtil.getInstance().get(query);

                        if (!dataObject.isEmpty()) {
                            dataObjects.add(dataObject);
                        }

                    }

                    if (ServiceDeskUtil.getInstance().isModuleEnabled("Purchase") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewPurchaseOrder", userId)) {
                        // Only the prediction table is queried; the purchase order itself is not
                        // joined.
                        SelectQuery query = new SelectQueryImpl(ziaAppPredictionTable);
                        query.addSelectColumn(ziaAppPredictionIDColumn);
                        query.addSelectColumn(ziaAppPredictionActionDateColumn);
                        query.addSelectColumn(Column.getColumn("ZIA_ApprovalPrediction", "PURCHASEORDERID"));

                        Criteria poCriteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "PURCHASEORDERID"), null, 1);
                        existingCriteria = poCriteria.and(ziaCriteria);
                        query.setCriteria(existingCriteria);

                        DataObject dataObject = ResourcesUtil.getInstance().get(query);

                        if (!dataObject.isEmpty()) {
                            dataObjects.add(dataObject);
                        }

                    }

                    // Unlike the other branches, this one checks only the ViewPR role and not
                    // whether the Purchase module is enabled.
                    if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewPR", userId)) {
                        SelectQuery query = new SelectQueryImpl(ziaAppPredictionTable);
                        query.addSelectColumn(ziaAppPredictionIDColumn);
                        query.addSelectColumn(ziaAppPredictionActionDateColumn);
                        query.addSelectColumn(Column.getColumn("ZIA_ApprovalPrediction", "PURCHASEREQUESTID"));
                        //user is permitted if he can view pr

                        Criteria prCriteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "PURCHASEREQUESTID"), null, 1);
                        existingCriteria = prCriteria.and(ziaCriteria);
                        query.setCriteria(existingCriteria);

                        DataObject dataObject = ResourcesUtil.getInstance().get(query);

                        if (!dataObject.isEmpty()) {
                            dataObjects.add(dataObject);
                        }

                    }

                }
                JSONArray permittedIDs = new JSONArray();

                // newest action date first
                TreeMap<Long, Long> timeIdMap = new TreeMap<>(Collections.reverseOrder());
                // Rows from all enabled modules are merged into the single map, so the order spans
                // modules.
                for (DataObject dataObject : dataObjects) {

                    Iterator itr = dataObject.getRows("ZIA_ApprovalPrediction");
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        timeIdMap.put(row.getLong("ACTION_DATE"), row.getLong("ID"));
                        logger.log(Level.FINE, "row::{0}", row);
                    }
                }

                for (Map.Entry<Long, Long> entry : timeIdMap.entrySet()) {
                    permittedIDs.put(entry.getValue());
                }
                returnJSON.put("id_list", permittedIDs);
                CacheUtil.addToCache("ZIA_APPROVAL_NOTIFICATIONS", userId, returnJSON, tableNames);

            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in getZia_Global_Approval_Notifications", e);
                throw e;
            }
        }

        logger.log(Level.FINE, "return obj::{0}", returnJSON);
        return returnJSON;
    }

    /**
     * Builds the cached list of reopen prediction ids for the user. The list stays in query row
     * order and is not sorted.
     */
    public static JSONObject getZia_Global_Reopen_Notifications(Long userId) throws Exception {
        logger.log(Level.INFO, "inside getzia_global_reopen");
        JSONObject returnJSON = new JSONObject();
        if (!AIModuleDAO.getInstance().isZiaActionEnabled("request", "reopenprediction")) {
            return returnJSON.put("id_list", new JSONArray());
        }
        // Unlike the approval cache, this table list also includes ZIA_ReopenPrediction.
        List tableNames = new ArrayList();
        tableNames.add("ZIA_ReopenPrediction");
        tableNames.add("SDAuthorizedRole");
        tableNames.add("AaaImpliedRole");
        returnJSON = (JSONObject) CacheUtil.getFromCache("ZIA_REOPEN_NOTIFICATIONS", userId, tableNames, false);
        if (returnJSON == null) {
            try {
                //the id list stays empty unless the tech can view requests and has the zia verifier role
                returnJSON = new JSONObject();
                JSONArray permittedIDs = new JSONArray();

                if (ServiceDeskUtil.getInstance().isModuleEnabled("Requests")
                        && ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", userId)
                        && ServiceDeskUtil.getInstance().isUserContainsRole("ZiaVerifier", userId)) {
                    SelectQuery query = new SelectQueryImpl(Table.getTable("ZIA_ReopenPrediction"));
                    query.addJoin(new Join("ZIA_ReopenPrediction", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
                    query.addSelectColumn(Column.getColumn("ZIA_ReopenPrediction", "ID"));
                    query.addSelectColumn(Column.getColumn("ZIA_ReopenPrediction", "WORKORDERID"));
                    query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                    query = WorkOrderUtil.getInstance().applyRequestScoping(query, userId);
                    Criteria existingCriteria = query.getCriteria();

                    Criteria ziaCriteria = new Criteria(Column.getColumn("ZIA_ReopenPrediction", "VERIFIEDBY"), null, 0);

                    // No criteria is set before scoping here, so query.getCriteria() can be null.
                    // Without this check, calling and() on it would throw.
                    existingCriteria = (existingCriteria != null) ? existingCriteria.and(ziaCriteria) : ziaCriteria;

                    query.setCriteria(existingCriteria);

                    logger.log(Level.FINE, "final query::{0}", RelationalAPI.getInstance().getSelectSQL(query));

                    //run the query
                    DataObject dataObject = ResourcesUtil.getInstance().get(query);

                    logger.log(Level.FINE, "dob::{0}", dataObject);
                    //add the id of each prediction row to the list

                    Iterator itr = dataObject.getRows("ZIA_ReopenPrediction");
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        // row.get is used, so the id is stored as whatever type the row holds
                        // rather than converted to a long.
                        permittedIDs.put(row.get("ID"));
                        logger.log(Level.FINE, "row::{0}", row);
                    }

                }
                returnJSON.put("id_list", permittedIDs);
                CacheUtil.addToCache("ZIA_REOPEN_NOTIFICATIONS", userId, returnJSON, tableNames);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in getZia_Global_Reopen_Notifications", e);
                throw e;
            }
        }

        logger.log(Level.FINE, "return obj::{0}", returnJSON);

        return returnJSON;

    }

}
