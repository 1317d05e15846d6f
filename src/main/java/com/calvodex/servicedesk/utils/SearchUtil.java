/*
 * Builds JSON for a search feature in two directions: records to write into a search index, read
 * straight from the database by primary key, and search results for display, fetched through the
 * list API for ids the index returned. Each result method asks getListInfo to run an id-only list
 * call, keep the index ids that call returns in their original order, and build a second request
 * with display fields. The module's own list call then runs, and sortAPIData puts the rows back
 * into index order. Each indexing method loads one joined DataObject, then resolves related rows
 * from it in memory per record.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.archive.util.SDArchiveUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no per-call state in fields; every method builds its own queries and JSON each time, so
 * calls do not depend on each other.
 */
public class SearchUtil{

    /**
     * Used only when an archived conversation file cannot be read and when a per-portal table name
     * lookup fails; both cases are logged at INFO and processing continues.
     */
    private static Logger logger = Logger.getLogger(SearchUtil.class.getName());
    /**
     * Shared instance; it stays null until the first getInstance call creates it.
     */
    private static SearchUtil searchUtil = null;

    /**
     * Private and empty, so the only way to get an instance is through getInstance.
     */
    private SearchUtil() throws Exception{
          
    }

    /**
     * Creates the shared instance on the first call and returns the same object on every later
     * call.
     */
    public static SearchUtil getInstance() throws Exception{
        if(searchUtil == null){
            searchUtil = new SearchUtil();
        }
        return searchUtil;
    }

    /**
     * idList holds ids in index rank order, as Long or String values. The result is a two-element
     * array: the request rows in idList order, then every idList id that the id-only list call
     * returned. A null or empty idList gives an empty array and makes no API call.
     */
    public JSONArray getWOSearchObject(ArrayList idList, int rowCount) throws Exception {
        if (idList != null && idList.size() > 0) {
            JSONObject listJson = getListInfo("request", idList, rowCount);
            // getListInfo carries the ordered id list inside the request JSON, so it is read out
            // first and then removed. That way the list call only sees search_criteria,
            // fields_required and row_count.
            JSONArray scoppedIdArray = listJson.getJSONArray("scopped_id_array");
            listJson.remove("scopped_id_array");
            // This second call covers at most the first five ids from the ordered list, because
            // getListInfo limits the search criteria to five. It asks for the display fields
            // chosen for the "request" module.
            APIResult apiResult = SDPAPIUtil.invokeListAPICall("request", listJson, null, null, true, true).result;
            JSONObject resultJson = apiResult.getResultJSON(EntityOperation.GET);
            JSONArray woData = resultJson.getJSONArray("requests");
            // Each row gets the current portal object and is reordered to match idList. Ids that
            // the call did not return are dropped, so the array can be shorter than idList.
            JSONArray arr = addPortalObjectNArrangeData(woData, idList);
            JSONArray dataArr = new JSONArray();
            // Index 0 holds the display rows and index 1 the full ordered id list. The second
            // entry can be longer than the first, because only up to five ids are fetched with
            // details.
            dataArr.put(arr);
            dataArr.put(scoppedIdArray);
            return dataArr;
        }
        return new JSONArray();
    }

    /**
     * Follows the same flow as getWOSearchObject, but getListInfo receives "archived_request"
     * while the list API entity is "archive_request". The response key is "archive_requests".
     * Status and priority come back as plain strings here and are rewrapped below.
     */
    public JSONArray getArcWOSearchObject(ArrayList idList, int rowCount) throws Exception {
        if (idList != null && idList.size() > 0) {
            String module = "archived_request";
            JSONObject listJson = getListInfo(module, idList, rowCount);
            JSONArray scoppedIdArray = listJson.getJSONArray("scopped_id_array");
            listJson.remove("scopped_id_array");
            APIResult apiResult = SDPAPIUtil.invokeListAPICall("archive_request", listJson, null, null, true, true).result;
            JSONObject resultJson = apiResult.getResultJSON(EntityOperation.GET);
            JSONArray arcWOData = resultJson.getJSONArray("archive_requests");
            int len = arcWOData.length();
            // The portal object is built once and the same JSONObject is stored on every row. A
            // change made to it through one row would show in all of them.
            Long portalId = MDHThreadLocal.getHelpdesk();
            JSONObject portalDetails = new JSONObject();
            portalDetails.put("id", portalId);
            portalDetails.put("name", MDHSettings.getInstance().getHelpdeskName(portalId));
            // Wraps status and priority as {"name": value}, so that archived rows have the same
            // shape as live request rows. For example, "Open" becomes {"name":"Open"}.
            for (int i = 0; i < len; i++) {
                JSONObject arcJson = arcWOData.getJSONObject(i);
                // getString throws when a row has no status. optString turns a missing priority
                // into an empty string instead, so only status is required.
                String status = arcJson.getString("status");
                String priority = arcJson.optString("priority");
                JSONObject subEntityJson = new JSONObject();
                subEntityJson.put("name", status);
                arcJson.put("status", subEntityJson);
                subEntityJson = new JSONObject();
                subEntityJson.put("name", priority);
                arcJson.put("priority", subEntityJson);
                arcJson.put("portal", portalDetails);
            }
            // Calls sortAPIData directly instead of addPortalObjectNArrangeData, because the loop
            // above has already added the portal object.
            JSONArray arr = sortAPIData(arcWOData, idList);
            JSONArray dataArr = new JSONArray();
            dataArr.put(arr);
            dataArr.put(scoppedIdArray);
            return dataArr;
        }
        return new JSONArray();
    }

    /**
     * Solution search follows the same two-call flow. Each description is reduced to plain text
     * before it is returned, so markup does not reach the result list.
     */
    public JSONArray getSolutionSearchObject(ArrayList idList, int rowCount) throws Exception {
        if (idList != null && idList.size() > 0) {
            String module = "solution";
            JSONObject listJson = getListInfo(module, idList, rowCount);
            JSONArray scoppedIdArray = listJson.getJSONArray("scopped_id_array");
            listJson.remove("scopped_id_array");
            APIResult apiResult = SDPAPIUtil.invokeListAPICall(module, listJson, null, null, true, true).result;
            JSONObject resultJson = apiResult.getResultJSON(EntityOperation.GET);
            JSONArray solutionData = resultJson.getJSONArray("solutions");
            Long portalId = MDHThreadLocal.getHelpdesk();
            JSONObject portalDetails = new JSONObject();
            portalDetails.put("id", portalId);
            portalDetails.put("name", MDHSettings.getInstance().getHelpdeskName(portalId));
            int len = solutionData.length();
            for (int i = 0; i < len; i++) {
                JSONObject solutionJson = solutionData.getJSONObject(i);
                // getString throws when a solution row has no description, which aborts the whole
                // result.
                String desc = solutionJson.getString("description");
                // Every tag becomes a space, then runs of whitespace collapse to one space and the
                // ends are trimmed. For example, "<p>Reset</p><b>now</b>" becomes " Reset  now ",
                // then " Reset now ", then "Reset now".
                desc = RegExUtils.replaceAll(desc, "\\<[^>]*>", " ");
                desc = RegExUtils.replaceAll(desc, "\\s{2,}", " ").trim();
                solutionJson.put("description", desc);
                solutionJson.put("portal", portalDetails);
            }
            JSONArray arr = sortAPIData(solutionData, idList);
            JSONArray dataArr = new JSONArray();
            dataArr.put(arr);
            dataArr.put(scoppedIdArray);
            return dataArr;
        }
        return new JSONArray();
    }

    /**
     * User search uses the same flow. The display fields requested for "user" are set in
     * getListInfo, and the rows come back under "users".
     */
    public JSONArray getUserSearchObject(ArrayList idList, int rowCount) throws Exception {
        if (idList != null && idList.size() > 0) {
            String module = "user";
            JSONObject listJson = getListInfo(module, idList, rowCount);
            JSONArray scoppedIdArray = listJson.getJSONArray("scopped_id_array");
            listJson.remove("scopped_id_array");
            APIResult apiResult = SDPAPIUtil.invokeListAPICall(module, listJson, null, null, true, true).result;
            JSONObject resultJson = apiResult.getResultJSON(EntityOperation.GET);
            JSONArray userData = resultJson.getJSONArray("users");
            // Adds the current portal object to each user row and restores the index order given
            // by idList.
            JSONArray arr = addPortalObjectNArrangeData(userData, idList);
            JSONArray dataArr = new JSONArray();
            dataArr.put(arr);
            dataArr.put(scoppedIdArray);
            return dataArr;
        }
        return new JSONArray();
    }

    /**
     * Change search uses the same flow. Its rows come back under "changes", with the title, owner,
     * status and created-time fields requested in getListInfo.
     */
    public JSONArray getChangeSearchObject(ArrayList idList, int rowCount) throws Exception {
        if (idList != null && idList.size() > 0) {
            String module = "change";
            JSONObject listJson = getListInfo(module, idList, rowCount);
            JSONArray scoppedIdArray = listJson.getJSONArray("scopped_id_array");
            listJson.remove("scopped_id_array");
            APIResult apiResult = SDPAPIUtil.invokeListAPICall(module, listJson, null, null, true, true).result;
            JSONObject resultJson = apiResult.getResultJSON(EntityOperation.GET);
            JSONArray changeData = resultJson.getJSONArray("changes");
            JSONArray arr = addPortalObjectNArrangeData(changeData, idList);
            JSONArray dataArr = new JSONArray();
            dataArr.put(arr);
            dataArr.put(scoppedIdArray);
            return dataArr;
        }
        return new JSONArray();
    }

    /**
     * Asset search uses the same flow. Its rows come back under "assets", with serial number,
     * name, location, product and user requested in getListInfo.
     */
    public JSONArray getAssetSearchObject(ArrayList idList, int rowCount) throws Exception {
        if (idList != null && idList.size() > 0) {
            String module = "asset";
            JSONObject listJson = getListInfo(module, idList, rowCount);
            JSONArray scoppedIdArray = listJson.getJSONArray("scopped_id_array");
            listJson.remove("scopped_id_array");
            APIResult apiResult = SDPAPIUtil.invokeListAPICall(module, listJson, null, null, true, true).result;
            JSONObject resultJson = apiResult.getResultJSON(EntityOperation.GET);
            JSONArray assetData = resultJson.getJSONArray("assets");
            JSONArray arr = addPortalObjectNArrangeData(assetData, idList);
            JSONArray dataArr = new JSONArray();
            dataArr.put(arr);
            dataArr.put(scoppedIdArray);
            return dataArr;
        }
        return new JSONArray();
    }

    /**
     * Reorders API rows into the order of indexList by matching each row's string "id". Index ids
     * with no matching row are skipped. For example, rows with ids 7 and 3 and indexList [3L, 9L,
     * 7L] give the rows for 3 and 7, in that order. If an id repeats in indexList, its row is
     * emitted again.
     */
    private JSONArray sortAPIData(JSONArray apiData, ArrayList indexList) throws Exception {
        int apiDataLen = apiData.length();
        int indexDataLen = indexList.size();
        JSONObject data = new JSONObject();
        // Builds an id-to-row lookup. If two API rows share an id, the later one replaces the
        // earlier one.
        for (int i = 0; i < apiDataLen; i++) {
            JSONObject json = (JSONObject) apiData.get(i);
            String id = json.getString("id");
            data.put(id, json);
        }
        JSONArray resultData = new JSONArray();
        for (int i = 0; i < indexDataLen; i++) {
            Object dataId = indexList.get(i);
            String id = "";
            // Long ids are turned into strings so they match the string keys above; for example,
            // 42L looks up "42". String ids are used as they are.
            if (dataId instanceof Long) {
                Long longId = (Long) dataId;
                id = longId.toString();
            } else if (dataId instanceof String) {
                id = (String) dataId;
            }
            if (data.has(id)) {
                JSONObject json = (JSONObject) data.get(id);
                resultData.put(json);
            }
        }
        return resultData;
    }

    /**
     * Builds one index record per work order in pkIdList. A single left-joined query loads the
     * work order with its state, queue, description, lookups, tags and resolution. configColList,
     * the column names configured for the Request module, decides which keys are emitted. A second
     * query per work order reads the portal's additional-field tables.
     */
    public JSONArray getWODataToIndex(ArrayList pkIdList) throws Exception{
        // Config entries act as switches and are matched by column name. One entry can gate
        // several outputs: "FIRST_NAME" controls both requester and technician, and "NAME"
        // controls subcategory, item, impact, urgency, request type, service category and site.
        ArrayList configColList = LuceneIndexUtil.getInstance().getModuleColumns("Request");
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        // All joins are left joins, so a work order with no state, queue, description or lookup
        // rows is still loaded. Those fields are then left out below.
        Join join = new Join("WorkOrder","WorkOrderStates",new String[] {"WORKORDERID"},new String[]{"WORKORDERID"},Join.LEFT_JOIN);
        sql.addJoin(join);
        join = new Join("WorkOrder","WorkOrder_Queue",new String[] {"WORKORDERID"},new String[]{"WORKORDERID"},Join.LEFT_JOIN);
        sql.addJoin(join);
        join = new Join("WorkOrder","WorkOrderToDescription",new String[] {"WORKORDERID"},new String[]{"WORKORDERID"},Join.LEFT_JOIN);
        sql.addJoin(join);
        join = new Join("WorkOrder","SLADefinition",new String[] {"SLAID"},new String[]{"SLAID"},Join.LEFT_JOIN);
        sql.addJoin(join);
        join = new Join("WorkOrder","RequestTemplate_List",new String[] {"TEMPLATEID"},new String[]{"TEMPLATEID"},Join.LEFT_JOIN);
        sql.addJoin(join);
        join = new Join("WorkOrder","ServiceDefinition",new String[] {"SERVICEID"},new String[]{"SERVICEID"},Join.LEFT_JOIN);
        sql.addJoin(join);
        join = new Join("WorkOrder","WorkOrder_Tags",new String[] {"WORKORDERID"},new String[]{"WORKORDERID"},Join.LEFT_JOIN);
        sql.addJoin(join);
        join = new Join("WorkOrder_Tags","Tags",new String[] {"TAGID"},new String[]{"TAGID"},Join.LEFT_JOIN);
        sql.addJoin(join);
        join = new Join("WorkOrder","RequestResolution",new String[] {"WORKORDERID"},new String[]{"REQUESTID"},Join.LEFT_JOIN);
        sql.addJoin(join);
        // AaaUser is joined twice, once under the alias WoRequester and once under WoOwner, so the
        // requester's and the owner's names load as separate row sets. getWOSubEntityData reads
        // them through these aliases.
        join = new Join("WorkOrder","AaaUser",new String[] {"REQUESTERID"},new String[]{"USER_ID"}, "WorkOrder", "WoRequester", Join.LEFT_JOIN);
        sql.addJoin(join);
        join = new Join("WorkOrder","ModeDefinition",new String[] {"MODEID"},new String[]{"MODEID"},Join.LEFT_JOIN);
        sql.addJoin(join);
        join = new Join("WorkOrder","SDOrganization",new String[]{"SITEID"},new String[]{"ORG_ID"},Join.LEFT_JOIN);
        sql.addJoin(join);
        join = new Join("WorkOrder","DepartmentDefinition",new String[] {"DEPTID"},new String[]{"DEPTID"},Join.LEFT_JOIN);
        sql.addJoin(join);
        join = new Join("WorkOrderStates","AaaUser",new String[] {"OWNERID"},new String[]{"USER_ID"}, "WorkOrderStates", "WoOwner", Join.LEFT_JOIN);
        sql.addJoin(join);
        join = new Join("WorkOrderStates","PriorityDefinition",new String[] {"PRIORITYID"},new String[]{"PRIORITYID"},Join.LEFT_JOIN);
        sql.addJoin(join);
        join = new Join("WorkOrderStates","StatusDefinition",new String[] {"STATUSID"},new String[]{"STATUSID"},Join.LEFT_JOIN);
        sql.addJoin(join);
        join = new Join("WorkOrderStates","CategoryDefinition",new String[] {"CATEGORYID"},new String[]{"CATEGORYID"},Join.LEFT_JOIN);
        sql.addJoin(join);
        join = new Join("WorkOrderStates","SubCategoryDefinition",new String[] {"SUBCATEGORYID"},new String[]{"SUBCATEGORYID"},Join.LEFT_JOIN);
        sql.addJoin(join);
        join = new Join("WorkOrderStates","ItemDefinition",new String[] {"ITEMID"},new String[]{"ITEMID"},Join.LEFT_JOIN);
        sql.addJoin(join);
        join = new Join("WorkOrderStates","LevelDefinition",new String[] {"LEVELID"},new String[]{"LEVELID"},Join.LEFT_JOIN);
        sql.addJoin(join);
        join = new Join("WorkOrderStates","RequestTypeDefinition",new String[] {"REQUESTTYPEID"},new String[]{"REQUESTTYPEID"},Join.LEFT_JOIN);
        sql.addJoin(join);
        join = new Join("WorkOrderStates","UrgencyDefinition",new String[] {"URGENCYID"},new String[]{"URGENCYID"},Join.LEFT_JOIN);
        sql.addJoin(join);
        join = new Join("WorkOrderStates","ImpactDefinition",new String[] {"IMPACTID"},new String[]{"IMPACTID"},Join.LEFT_JOIN);
        sql.addJoin(join);
        join = new Join("WorkOrder_Queue","QueueDefinition",new String[] {"QUEUEID"},new String[]{"QUEUEID"},Join.LEFT_JOIN);
        sql.addJoin(join);

        // Each lookup table's id column is selected together with its name column, because the
        // per-record lookups below find rows in the DataObject by matching those ids.
        sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "MODEID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "SITEID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "DEPTID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "SLAID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "TEMPLATEID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "SERVICEID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "HELPDESKID"));

        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "PRIORITYID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "CATEGORYID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "SUBCATEGORYID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "ITEMID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "LEVELID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "REQUESTTYPEID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "URGENCYID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "IMPACTID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "IMPACTDETAILS"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "EMAIL_CC"));

        sql.addSelectColumn(Column.getColumn("WorkOrder_Queue", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder_Queue", "QUEUEID"));

        sql.addSelectColumn(Column.getColumn("SLADefinition", "SLAID"));
        sql.addSelectColumn(Column.getColumn("SLADefinition", "SLANAME"));

        sql.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
        sql.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));

        sql.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATEID"));
        sql.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"));

        sql.addSelectColumn(Column.getColumn("ServiceDefinition", "SERVICEID"));
        sql.addSelectColumn(Column.getColumn("ServiceDefinition", "NAME"));

        sql.addSelectColumn(Column.getColumn("WorkOrderToDescription", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderToDescription", "FULLDESCRIPTION"));

        // Loads all WorkOrder_Tags columns, so every tag link of each work order is present for
        // the tag loop further down.
        sql.addSelectColumn(Column.getColumn("WorkOrder_Tags", "*"));

        sql.addSelectColumn(Column.getColumn("RequestResolution", "REQUESTID"));
        sql.addSelectColumn(Column.getColumn("RequestResolution", "RESOLUTION"));

        sql.addSelectColumn(Column.getColumn("Tags", "TAGID"));
        sql.addSelectColumn(Column.getColumn("Tags", "TAGNAME"));

        sql.addSelectColumn(Column.getColumn("WoRequester", "USER_ID"));
        sql.addSelectColumn(Column.getColumn("WoRequester", "FIRST_NAME"));

        sql.addSelectColumn(Column.getColumn("ModeDefinition", "MODEID"));
        sql.addSelectColumn(Column.getColumn("ModeDefinition", "MODENAME"));

        sql.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
        sql.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));

        sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
        sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));

        sql.addSelectColumn(Column.getColumn("WoOwner", "USER_ID"));
        sql.addSelectColumn(Column.getColumn("WoOwner", "FIRST_NAME"));

        sql.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYID"));
        sql.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYNAME"));

        sql.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
        sql.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSNAME"));

        sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
        sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"));

        sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));
        sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "NAME"));

        sql.addSelectColumn(Column.getColumn("ItemDefinition", "ITEMID"));
        sql.addSelectColumn(Column.getColumn("ItemDefinition", "NAME"));

        sql.addSelectColumn(Column.getColumn("LevelDefinition", "LEVELID"));
        sql.addSelectColumn(Column.getColumn("LevelDefinition", "LEVELNAME"));

        sql.addSelectColumn(Column.getColumn("RequestTypeDefinition", "REQUESTTYPEID"));
        sql.addSelectColumn(Column.getColumn("RequestTypeDefinition", "NAME"));

        sql.addSelectColumn(Column.getColumn("UrgencyDefinition", "URGENCYID"));
        sql.addSelectColumn(Column.getColumn("UrgencyDefinition", "NAME"));

        sql.addSelectColumn(Column.getColumn("ImpactDefinition", "IMPACTID"));
        sql.addSelectColumn(Column.getColumn("ImpactDefinition", "NAME"));

        sql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
        sql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));

        // Loads only the work orders listed in pkIdList. An id with no WorkOrder row produces no
        // record.
        Criteria crit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"),pkIdList.toArray(),QueryConstants.IN);
        sql.setCriteria(crit);

        // A single round trip loads everything used in the loop below, apart from the additional
        // fields.
        DataObject dobj = DataAccessUtil.getInstance().get(sql);

        JSONArray indexJsonArr = new JSONArray();
        // Walks the loaded WorkOrder rows. The output follows the row order of the DataObject, not
        // the order of pkIdList.
        Iterator itr = dobj.getRows("WorkOrder");
        while(itr.hasNext()){
            Row woRow = (Row)itr.next();
            Long woId = (Long)woRow.get("WORKORDERID");
            Long helpdeskId = (Long)woRow.get("HELPDESKID");

            JSONObject entityJson = new JSONObject();
            // The id is stored twice: as a string under "id" and as a number under "sort_id". A
            // null HELPDESKID becomes the string "null" through the concatenation.
            if(configColList.contains("WORKORDERID")){
                entityJson.put("id", woId+"");
                entityJson.put("sort_id", woId);
                entityJson.put("helpdeskid", helpdeskId+"");
            }
            if(configColList.contains("TITLE")){
                String title = (String)woRow.get("TITLE");
                entityJson.put("subject", title);
            }
            if(configColList.contains("MODENAME")){
                Long modeId = (Long)woRow.get("MODEID");
                // getWOSubEntityData returns null when no name is found, and org.json's put with a
                // null value removes the key. A missing lookup therefore leaves the key out rather
                // than storing null.
                entityJson.put("mode", getWOSubEntityData("mode", dobj, modeId));
            }
            if(configColList.contains("DEPTNAME")){
                Long deptId = (Long)woRow.get("DEPTID");
                entityJson.put("department", getWOSubEntityData("department", dobj, deptId));
            }
            if(configColList.contains("SLANAME")){
                Long slaId = (Long)woRow.get("SLAID");
                // The SLA name is looked up only when the work order has an SLA id. Without one,
                // "sla_name" is simply left out.
                if(slaId !=null) {
                    crit = new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaId, QueryConstants.EQUAL);

                    Row slaDefRow = dobj.getRow("SLADefinition", crit);
                    if(slaDefRow != null) {
                        String slaName = (String) slaDefRow.get("SLANAME");
                        entityJson.put("sla_name", slaName);
                    }
                }
            }
            if(configColList.contains("TEMPLATENAME")){
                Long templateId = (Long)woRow.get("TEMPLATEID");
                // Finds the template's name row among the loaded RequestTemplate_List rows.
                // "template_name" is added only when such a row is found.
                crit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, QueryConstants.EQUAL);
                Row woTemplateRow = dobj.getRow("RequestTemplate_List", crit);
                if(woTemplateRow != null) {
                    String templateName = (String)woTemplateRow.get("TEMPLATENAME");
                    entityJson.put("template_name", templateName);
                }
            }
            // The work order's state row is fetched once and reused by every state-based field
            // below. If it is missing, all of those fields are skipped, including the requester,
            // even though the requester id comes from WorkOrder.
            crit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, QueryConstants.EQUAL);
            Row wosRow = dobj.getRow("WorkOrderStates", crit);
            if(wosRow != null){
                if(configColList.contains("EMAIL_CC")){
                    String emailIds = (String)wosRow.get("EMAIL_CC");
                    if(emailIds !=null) {
                        entityJson.put("email_to_notify", emailIds);
                    }
                }
                if(configColList.contains("FIRST_NAME")){
                    // The requester id comes from the WorkOrder row, but the name is resolved
                    // through the WoRequester alias.
                    Long requesterId = (Long)woRow.get("REQUESTERID");
                    entityJson.put("requester", getWOSubEntityData("requester", dobj, requesterId));

                    // A work order without an owner gets no "technician" key. Its requester is
                    // still added, because both share the "FIRST_NAME" switch.
                    Long ownerId = (Long)wosRow.get("OWNERID");
                    if(ownerId !=null) {
                        entityJson.put("technician", getWOSubEntityData("tech", dobj, ownerId));
                    }
                }
                if(configColList.contains("PRIORITYNAME")){
                    Long prorityId = (Long)wosRow.get("PRIORITYID");
                    if(prorityId !=null) {
                        entityJson.put("priority", getWOSubEntityData("priority", dobj, prorityId));
                    }
                }
                if(configColList.contains("STATUSNAME")){
                    Long statusId = (Long)wosRow.get("STATUSID");
                    entityJson.put("status", getWOSubEntityData("status", dobj, statusId));
                }
                if(configColList.contains("CATEGORYNAME")){
                    Long categoryId = (Long)wosRow.get("CATEGORYID");
                    if(categoryId != null) {
                        entityJson.put("category", getWOSubEntityData("category", dobj, categoryId));
                    }
                }
                // The generic "NAME" switch enables all of the lookups up to the site. The config
                // list has no separate entry for each of them.
                if(configColList.contains("NAME")){
                    Long subCategoryId = (Long)wosRow.get("SUBCATEGORYID");
                    if(subCategoryId != null) {
                        entityJson.put("subcategory", getWOSubEntityData("subcategory", dobj, subCategoryId));
                    }
                    Long itemId = (Long)wosRow.get("ITEMID");
                    if(itemId != null) {
                        entityJson.put("item", getWOSubEntityData("item", dobj, itemId));
                    }
                    Long impactId = (Long)wosRow.get("IMPACTID");
                    if(impactId != null) {
                        entityJson.put("impact", getWOSubEntityData("impact", dobj, impactId));
                    }
                    Long urgencyId = (Long)wosRow.get("URGENCYID");
                    if(urgencyId != null) {
                        entityJson.put("urgency", getWOSubEntityData("urgency", dobj, urgencyId));
                    }
                    Long requestTypeId = (Long)wosRow.get("REQUESTTYPEID");
                    if(requestTypeId != null) {
                        entityJson.put("request_type", getWOSubEntityData("request_type", dobj, requestTypeId));
                    }
                    // The service category is read straight from the ServiceDefinition rows,
                    // because getWOSubEntityData has no branch for that table.
                    Long serviceCategoryId = (Long)woRow.get("SERVICEID");
                    if(serviceCategoryId != null) {
                        crit = new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), serviceCategoryId, QueryConstants.EQUAL);
                        Row serviceCatDefRow = dobj.getRow("ServiceDefinition", crit);
                        String serviceCategoryName = (String) serviceCatDefRow.get("NAME");
                        entityJson.put("service_category", serviceCategoryName);
                    }
                    Long siteId = (Long)woRow.get("SITEID");
                    if(siteId != null) {
                        entityJson.put("site", getWOSubEntityData("site", dobj, siteId));
                    }
                }
                if(configColList.contains("LEVELNAME")){
                    Long levelId = (Long)wosRow.get("LEVELID");
                    if(levelId != null) {
                        entityJson.put("level", getWOSubEntityData("level", dobj, levelId));
                    }
                }
                if(configColList.contains("IMPACTDETAILS")){
                    String impactDetails = (String)wosRow.get("IMPACTDETAILS");
                    if(impactDetails != null) {
                        entityJson.put("impact_details", impactDetails);
                    }
                }
            }
            // A work order's group is its queue's name, reached through the WorkOrder_Queue link
            // row. No "group" key is added when there is no link row.
            if(configColList.contains("QUEUENAME")){
                crit = new Criteria(Column.getColumn("WorkOrder_Queue", "WORKORDERID"), woId, QueryConstants.EQUAL);
                Row woQueueRow = dobj.getRow("WorkOrder_Queue", crit);
                if(woQueueRow != null) {
                    Long groupId = (Long) woQueueRow.get("QUEUEID");
                    entityJson.put("group", getWOSubEntityData("group", dobj, groupId));
                }
            }
            if(configColList.contains("FULLDESCRIPTION")){
                crit = new Criteria(Column.getColumn("WorkOrderToDescription", "WORKORDERID"), woId, QueryConstants.EQUAL);
                Row woDescRow = dobj.getRow("WorkOrderToDescription", crit);
                if(woDescRow != null) {
                    String desc = (String) woDescRow.get("FULLDESCRIPTION");
                    if(desc != null) {
                        // Uses the same HTML-to-text reduction as solution descriptions. For
                        // example, "<div>Printer  jam</div>" becomes "Printer jam".
                        desc = RegExUtils.replaceAll(desc, "\\<[^>]*>", " ");
                        desc = RegExUtils.replaceAll(desc, "\\s{2,}", " ").trim();
                        entityJson.put("description", desc);
                    }
                }
            }
            // Joins all tag names of the work order, each followed by a space. For example, tags
            // "vpn" and "mail" give "vpn mail ". With no tags, an empty "tag" value is still
            // stored.
            if(configColList.contains("TAGNAME")){
                crit = new Criteria(Column.getColumn("WorkOrder_Tags", "WORKORDERID"), woId, QueryConstants.EQUAL);
                Iterator it = dobj.getRows("WorkOrder_Tags", crit);
                String tag = "";
                while(it.hasNext()){
                    Row woTagRow = (Row)it.next();
                    Long tagId = (Long)woTagRow.get("TAGID");

                    // The crit variable is reused inside the loop. This does not disturb the loop,
                    // because the iterator over WorkOrder_Tags was obtained before the
                    // reassignment.
                    crit = new Criteria(Column.getColumn("Tags", "TAGID"), tagId, QueryConstants.EQUAL);
                    Row tagRow = dobj.getRow("Tags", crit);
                    String tagName = (String)tagRow.get("TAGNAME");
                    tag = tag+tagName+" ";
                }
                entityJson.put("tag", tag);
            }
            if(configColList.contains("RESOLUTION")){
                crit = new Criteria(Column.getColumn("RequestResolution", "REQUESTID"), woId, QueryConstants.EQUAL);
                Row woResolRow = dobj.getRow("RequestResolution", crit);
                if(woResolRow != null) {
                    String resolution = (String) woResolRow.get("RESOLUTION");
                    if(resolution !=null) {
                        resolution = RegExUtils.replaceAll(resolution, "\\<[^>]*>", " ");
                        resolution = RegExUtils.replaceAll(resolution, "\\s{2,}", " ").trim();
                        entityJson.put("resolution", resolution);
                    }
                }
            }

            // adding additional fields data
            String dynamicWO_Fields = getDynamicTableName("WorkOrder_Fields", helpdeskId);
            // Additional fields live in portal-specific tables. getDynamicTableName returns the
            // base table name for the default portal and the per-portal table where one exists.
            String dynamicWO_Mul_Fields = getDynamicTableName("WorkOrder_Multi_Fields", helpdeskId);
            // This is a separate small query per work order, keyed on its id, that loads its rows
            // from both additional-field tables.
            sql  = new SelectQueryImpl(Table.getTable("WorkOrder"));

            join = new Join("WorkOrder",dynamicWO_Fields,new String[] {"WORKORDERID"},new String[]{"WORKORDERID"},Join.LEFT_JOIN);
            sql.addJoin(join);
            join = new Join("WorkOrder",dynamicWO_Mul_Fields,new String[] {"WORKORDERID"},new String[]{"WORKORDERID"},Join.LEFT_JOIN);
            sql.addJoin(join);

            sql.addSelectColumn(Column.getColumn(dynamicWO_Fields, "*"));
            sql.addSelectColumn(Column.getColumn(dynamicWO_Mul_Fields, "*"));

            crit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL);
            sql.setCriteria(crit);

            DataObject afDObj = DataAccessUtil.getInstance().get(sql);
            String additionalFieldData = "";

            // A "*" entry in the config enables the additional fields. All matching values are
            // gathered into one space-separated "udf_fields" string.
            if(configColList.contains("*")) {
                crit = new Criteria(Column.getColumn(dynamicWO_Fields, "WORKORDERID"), woId, QueryConstants.EQUAL);
                Row woFieldsRow = afDObj.getRow(dynamicWO_Fields, crit);
                if (woFieldsRow != null) {
                    List tableName = new ArrayList(1);
                    tableName.add(dynamicWO_Fields);
                    // The cache name includes the resolved table name, so each portal's column
                    // list is cached separately.
                    JSONArray fieldsArray = getAdditionalFieldsColumns(tableName, dynamicWO_Fields, "Request_Additional_Columns_" + dynamicWO_Fields);
                    int len = fieldsArray.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject json = fieldsArray.getJSONObject(i);
                        String columnName = json.getString("column_name");
                        String fieldType = json.getString("field_type");
                        // Only the listed field types add text, each value with a leading space.
                        // Date/Time columns never reach this loop, and any other type is ignored.
                        if ("Single Line".equals(fieldType) || "Multi Line".equals(fieldType)) {
                            String colVal = (String) woFieldsRow.get(columnName);
                            if (colVal != null) {
                                additionalFieldData = additionalFieldData+" "+colVal;
                            }
                        } else if ("Numeric".equals(fieldType)) {
                            // Numeric columns are expected to hold Long values and Decimal columns
                            // Double values. A value of another type would make the cast throw.
                            Long colVal = (Long) woFieldsRow.get(columnName);
                            if (colVal != null) {
                                additionalFieldData = additionalFieldData+" "+colVal;
                            }
                        } else if ("Decimal".equals(fieldType)) {
                            Double colVal = (Double) woFieldsRow.get(columnName);
                            if (colVal != null) {
                                additionalFieldData = additionalFieldData+" "+colVal;
                            }
                        } else if ("Pick List".equals(fieldType)) {
                            String colVal = (String) woFieldsRow.get(columnName);
                            if (colVal != null) {
                                additionalFieldData = additionalFieldData+" "+colVal;
                            }
                        }
                    }
                }
                crit = new Criteria(Column.getColumn(dynamicWO_Mul_Fields, "WORKORDERID"), woId, QueryConstants.EQUAL);
                Row woMultiFieldsRow = afDObj.getRow(dynamicWO_Mul_Fields, crit);
                if (woMultiFieldsRow != null) {
                    List tableName = new ArrayList(1);
                    tableName.add(dynamicWO_Mul_Fields);
                    JSONArray fieldsArray = getAdditionalFieldsColumns(tableName, dynamicWO_Mul_Fields, "Request_Multi_Additional_Columns_" + dynamicWO_Mul_Fields);
                    int len = fieldsArray.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject json = fieldsArray.getJSONObject(i);
                        String columnName = json.getString("column_name");
                        String fieldType = json.getString("field_type");
                        // Multi-select values are stored separated by semicolons. For example,
                        // "Red;Blue" becomes " Red Blue", is trimmed to "Red Blue", and is
                        // appended with one leading space.
                        if ("MultiSelect".equals(fieldType)) {
                            String colVal = (String) woMultiFieldsRow.get(columnName);
                            if (colVal != null) {
                                String[] pickListArr = colVal.split(";");
                                String pickListStringVal = "";
                                int pickListlen = pickListArr.length;
                                for (int j = 0; j < pickListlen; j++) {
                                    pickListStringVal = pickListStringVal+" "+pickListArr[j];
                                }
                                additionalFieldData = additionalFieldData+" "+pickListStringVal.trim();
                            }
                        }
                    }
                }
                if (additionalFieldData != "") {
                    entityJson.put("udf_fields", additionalFieldData.trim());
                }
            }
            // The record is added even when the config enables no fields. Such a record is then an
            // empty object.
            indexJsonArr.put(entityJson);
        }
        return indexJsonArr;
    }

    /**
     * Maps an entity keyword to its lookup table and name column, and reads the name for id from
     * the DataObject loaded by getWODataToIndex. It issues no query of its own. The requester and
     * owner branches depend on the WoRequester and WoOwner aliases set up there.
     */
    private String getWOSubEntityData(String entity, DataObject dobj, Long id) throws Exception{
        if("mode".equals(entity)){
            Criteria crit = new Criteria(Column.getColumn("ModeDefinition", "MODEID"),id,QueryConstants.EQUAL);
            String name = (String)dobj.getValue("ModeDefinition", "MODENAME",crit);
            return name;
        }
        if("site".equals(entity)){
            Criteria crit = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"),id,QueryConstants.EQUAL);
            String name = (String)dobj.getValue("SDOrganization", "NAME",crit);
            return name;
        }
        if("department".equals(entity)){
            Criteria crit = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"),id,QueryConstants.EQUAL);
            String name = (String)dobj.getValue("DepartmentDefinition", "DEPTNAME",crit);
            return name;
        }
        // Reads from the requester alias, not from AaaUser itself, so that it never picks up the
        // owner's row for the same user id.
        if("requester".equals(entity)){
            Criteria crit = new Criteria(Column.getColumn("WoRequester", "USER_ID"),id,QueryConstants.EQUAL);
            String name = (String)dobj.getValue("WoRequester", "FIRST_NAME",crit);
            return name;
        }
        if("tech".equals(entity)){
            Criteria crit = new Criteria(Column.getColumn("WoOwner", "USER_ID"),id,QueryConstants.EQUAL);
            String name = (String)dobj.getValue("WoOwner", "FIRST_NAME",crit);
            return name;
        }
        if("priority".equals(entity)){
            Criteria crit = new Criteria(Column.getColumn("PriorityDefinition", "PRIORITYID"),id,QueryConstants.EQUAL);
            String name = (String)dobj.getValue("PriorityDefinition", "PRIORITYNAME",crit);
            return name;
        }
        if("status".equals(entity)){
            Criteria crit = new Criteria(Column.getColumn("StatusDefinition", "STATUSID"),id,QueryConstants.EQUAL);
            String name = (String)dobj.getValue("StatusDefinition", "STATUSNAME",crit);
            return name;
        }
        if("category".equals(entity)){
            Criteria crit = new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYID"),id,QueryConstants.EQUAL);
            String name = (String)dobj.getValue("CategoryDefinition", "CATEGORYNAME",crit);
            return name;
        }
        if("subcategory".equals(entity)){
            Criteria crit = new Criteria(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"),id,QueryConstants.EQUAL);
            String name = (String)dobj.getValue("SubCategoryDefinition", "NAME",crit);
            return name;
        }
        if("item".equals(entity)){
            Criteria crit = new Criteria(Column.getColumn("ItemDefinition", "ITEMID"),id,QueryConstants.EQUAL);
            String name = (String)dobj.getValue("ItemDefinition", "NAME",crit);
            return name;
        }
        if("impact".equals(entity)){
            Criteria crit = new Criteria(Column.getColumn("ImpactDefinition", "IMPACTID"),id,QueryConstants.EQUAL);
            String name = (String)dobj.getValue("ImpactDefinition", "NAME",crit);
            return name;
        }
        if("urgency".equals(entity)){
            Criteria crit = new Criteria(Column.getColumn("UrgencyDefinition", "URGENCYID"),id,QueryConstants.EQUAL);
            String name = (String)dobj.getValue("UrgencyDefinition", "NAME",crit);
            return name;
        }
        if("request_type".equals(entity)){
            Criteria crit = new Criteria(Column.getColumn("RequestTypeDefinition", "REQUESTTYPEID"),id,QueryConstants.EQUAL);
            String name = (String)dobj.getValue("RequestTypeDefinition", "NAME",crit);
            return name;
        }
        if("level".equals(entity)){
            Criteria crit = new Criteria(Column.getColumn("LevelDefinition", "LEVELID"),id,QueryConstants.EQUAL);
            String name = (String)dobj.getValue("LevelDefinition", "LEVELNAME",crit);
            return name;
        }
        // The group name comes from QueueDefinition, loaded through the WorkOrder_Queue join.
        if("group".equals(entity)){
            Criteria crit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"),id,QueryConstants.EQUAL);
            String name = (String)dobj.getValue("QueueDefinition", "QUEUENAME",crit);
            return name;
        }
        // Any keyword without a branch returns null. The caller's put then leaves the key out of
        // the record.
        return null;
    }

    /**
     * Builds user index records. It first loads the pending index entries for the User module
     * across all portals. One record is produced per pending entry rather than per user, so a user
     * pending in two portals yields two records that differ only in "helpdeskid". A user with no
     * pending entry produces no record.
     */
    public JSONArray getUserDataToIndex(ArrayList pkIdList) throws Exception {
        ArrayList configColList = LuceneIndexUtil.getInstance().getModuleColumns("User");
        Long moduleId = LuceneIndexUtil.getInstance().getModuleId("User");

        // Matches pending entries on both the User module id and the requested key values.
        Criteria crit = new Criteria(Column.getColumn("PendingIndexRecords", "MODULEID"), moduleId, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("PendingIndexRecords", "PKCOLUMNVALUE"), pkIdList.toArray(), QueryConstants.IN));
        DataObject pendingIndexRecordsDObj = SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.get("PendingIndexRecords", crit);

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SDUser"));
        // Left joins keep users that lack contact info, portal links, secondary emails or a
        // department.
        Join join = new Join("SDUser", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN);
        sql.addJoin(join);
        join = new Join("SDUser", "AaaUserContactInfo", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN);
        sql.addJoin(join);
        join = new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN);
        sql.addJoin(join);
        join = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN);
        sql.addJoin(join);
        join = new Join("SDUser", "RequesterEMailIDs", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN);
        sql.addJoin(join);
        join = new Join("SDUser", "UserDepartment", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN);
        sql.addJoin(join);
        join = new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.LEFT_JOIN);
        sql.addJoin(join);

        sql.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        sql.addSelectColumn(Column.getColumn("SDUser", "EMPLOYEEID"));
        sql.addSelectColumn(Column.getColumn("SDUser", "JOBTITLE"));
        sql.addSelectColumn(Column.getColumn("SDUser", "SMSMAILID"));

        sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sql.addSelectColumn(Column.getColumn("AaaUser", "DESCRIPTION"));

        sql.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
        sql.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));

        sql.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        sql.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
        sql.addSelectColumn(Column.getColumn("AaaContactInfo", "LANDLINE"));
        sql.addSelectColumn(Column.getColumn("AaaContactInfo", "FAX"));
        sql.addSelectColumn(Column.getColumn("AaaContactInfo", "WEB_URL"));
        sql.addSelectColumn(Column.getColumn("AaaContactInfo", "RES_PHONE"));
        sql.addSelectColumn(Column.getColumn("AaaContactInfo", "MOBILE"));

        sql.addSelectColumn(Column.getColumn("RequesterEMailIDs", "MAILLISTID"));
        sql.addSelectColumn(Column.getColumn("RequesterEMailIDs", "USERID"));
        sql.addSelectColumn(Column.getColumn("RequesterEMailIDs", "EMAILID"));

        sql.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
        sql.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
        sql.addSelectColumn(Column.getColumn("PortalUsers", "HELPDESKID"));

        sql.addSelectColumn(Column.getColumn("UserDepartment", "USERID"));
        sql.addSelectColumn(Column.getColumn("UserDepartment", "DEPTID"));

        sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
        sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));

        crit = new Criteria(Column.getColumn("SDUser", "USERID"),pkIdList.toArray(),QueryConstants.IN);
        sql.setCriteria(crit);

        DataObject dobj = DataAccessUtil.getInstance().get(sql);
        JSONArray indexJsonArr = new JSONArray();
        Iterator itr = dobj.getRows("SDUser");
        while(itr.hasNext()){
            Row sdRow = (Row)itr.next();
            Long userId = (Long)sdRow.get("USERID");

            // Picks this user's pending entries from the set loaded above. The loop below emits
            // one record for each of them.
            crit = new Criteria(Column.getColumn("PendingIndexRecords", "PKCOLUMNVALUE"), userId, QueryConstants.EQUAL);
            Iterator it1 = pendingIndexRecordsDObj.getRows("PendingIndexRecords", crit);
            while(it1.hasNext()) {
                Row pendingIndexRecordsRow = (Row) it1.next();

                JSONObject entityJson = new JSONObject();
                if(configColList.contains("USERID")){
                    entityJson.put("id", userId+"");
                    entityJson.put("sort_id", userId);
	            // helpdeskid is taken from the pending entry and not from the user tables. This is
	            // what lets the copies of a user differ by portal.
	            Long pendingIndexRecordHelpDeskId = (Long) pendingIndexRecordsRow.get("HELPDESKID");
	            entityJson.put("helpdeskid", pendingIndexRecordHelpDeskId+"");	
                }
                if(configColList.contains("EMPLOYEEID")){
                    String empId = (String)sdRow.get("EMPLOYEEID");
                    entityJson.put("employee_id", empId);
                }
                if(configColList.contains("JOBTITLE")){
                    String jobTitle = (String)sdRow.get("JOBTITLE");
                    entityJson.put("jobtitle", jobTitle);
                }
                if(configColList.contains("SMSMAILID")){
                    String smsEmail = (String)sdRow.get("SMSMAILID");
                    entityJson.put("sms_email", smsEmail);
                }
                // "SECONDEMAILID" is a config switch, not a selected column. The values come from
                // RequesterEMailIDs and are joined with single spaces; two rows give "first
                // second" after the trim.
                if(configColList.contains("SECONDEMAILID")){
                    crit = new Criteria(Column.getColumn("RequesterEMailIDs", "USERID"), userId, QueryConstants.EQUAL);
                    Iterator it = dobj.getRows("RequesterEMailIDs",crit);
                    String secondaryEmailIds = "";
                    while(it.hasNext()) {
                        Row row = (Row) it.next();
                        String email = (String) row.get("EMAILID");
                        secondaryEmailIds = secondaryEmailIds + " " + email;
                    }
                    entityJson.put("secondary_email", secondaryEmailIds.trim());
                }
                crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL);
                Row aaaUserRow = dobj.getRow("AaaUser", crit);
                // Name and description need the AaaUser row. Without it both are left out.
                if (aaaUserRow != null) {
	            if(configColList.contains("FIRST_NAME")){
		        String userName = (String) aaaUserRow.get("FIRST_NAME");
		        entityJson.put("name", userName);
	            }
	            if(configColList.contains("DESCRIPTION")){
	                String description = (String) aaaUserRow.get("DESCRIPTION");
		        // Empty descriptions are skipped. Others are reduced to plain text the same way as
		        // request descriptions.
		        if(description != null && !"".equals(description)) {
		            description = RegExUtils.replaceAll(description, "\\<[^>]*>", " ");
		            description = RegExUtils.replaceAll(description, "\\s{2,}", " ").trim();
		            entityJson.put("description", description);
		        }
	            }
		}
                crit = new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, QueryConstants.EQUAL);
                Row aaaUserContactInfoRow = dobj.getRow("AaaUserContactInfo", crit);
                // Contact details take two steps: from the user to the contact-info id, then to
                // the AaaContactInfo row holding email and phone fields.
                if (aaaUserContactInfoRow != null) {
                    Long contactInfoId = (Long)aaaUserContactInfoRow.get("CONTACTINFO_ID");
                    crit = new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contactInfoId, QueryConstants.EQUAL);
                    Row aaaContactInfoRow = dobj.getRow("AaaContactInfo", crit);
                    if(configColList.contains("EMAILID")){
                        String email = (String)aaaContactInfoRow.get("EMAILID");
                        entityJson.put("email", email);
                    }
                    if(configColList.contains("LANDLINE")){
                        String landLine = (String)aaaContactInfoRow.get("LANDLINE");
                        entityJson.put("phone", landLine);
                    }
                    if(configColList.contains("MOBILE")){
                        String mobile = (String)aaaContactInfoRow.get("MOBILE");
                        entityJson.put("mobile", mobile);
                    }
                    if(configColList.contains("FAX")){
                        String fax = (String)aaaContactInfoRow.get("FAX");
                        entityJson.put("fax", fax);
                    }
                    if(configColList.contains("WEB_URL")){
                        String webUrl = (String)aaaContactInfoRow.get("WEB_URL");
                        entityJson.put("web_url", webUrl);
                    }
                    if(configColList.contains("RES_PHONE")){
                        String resPhone = (String)aaaContactInfoRow.get("RES_PHONE");
                        entityJson.put("res_phone", resPhone);
                    }
                }
                // The department is added whenever the user has one. Unlike the other fields, it
                // is not gated by configColList.
                crit = new Criteria(Column.getColumn("UserDepartment", "USERID"), userId, QueryConstants.EQUAL);
                Row userDepartmentRow = dobj.getRow("UserDepartment", crit);
                if (userDepartmentRow != null) {
                    Long deptId = (Long)userDepartmentRow.get("DEPTID");
                    crit = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, QueryConstants.EQUAL);
                    Row deptRow = dobj.getRow("DepartmentDefinition", crit);
                    String deptName = (String)deptRow.get("DEPTNAME");
                    entityJson.put("department", deptName);
                }
                // The record is added once for each pending entry of the user, inside the inner
                // loop.
                indexJsonArr.put(entityJson);
            }
        }
          return indexJsonArr;
    }

    /**
     * Builds asset index records from one left-joined query over Resources and its owner, product,
     * state, system, OS, mobile, location, barcode, network and additional-field tables.
     * Workstation-side tables are keyed by WORKSTATIONID, which is matched to the resource id.
     * configColList, the columns configured for the Asset module, gates each output key.
     */
    public JSONArray getAssetDataToIndex(ArrayList pkIdList) throws Exception {
        ArrayList configColList = LuceneIndexUtil.getInstance().getModuleColumns("Asset");
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Resources"));
        Join join = new Join("Resources","ResourceOwner", new String[]{"RESOURCEID"},new String[]{"RESOURCEID"}, Join.LEFT_JOIN);
        sql.addJoin(join);
        join = new Join("Resources", "ComponentDefinition", new String[]{"COMPONENTID"},new String[]{"COMPONENTID"}, Join.LEFT_JOIN);
        sql.addJoin(join);
        // SystemInfo.WORKSTATIONID equals Resources.RESOURCEID. That is why the SystemInfo,
        // OsInfo, NetworkInfo and Workstation_Fields lookups below all search with the resource
        // id.
        join = new Join("Resources", "SystemInfo", new String[]{"RESOURCEID"},new String[]{"WORKSTATIONID"}, Join.LEFT_JOIN);
        sql.addJoin(join);
        join = new Join("Resources", "ResourceState", new String[]{"RESOURCESTATEID"},new String[]{"RESOURCESTATEID"}, Join.LEFT_JOIN);
        sql.addJoin(join);
        join = new Join("SystemInfo", "OsInfo", new String[]{"WORKSTATIONID"},new String[]{"WORKSTATIONID"}, Join.LEFT_JOIN);
        sql.addJoin(join);
        join = new Join("Resources", "MobileDevices", new String[]{"RESOURCEID"},new String[]{"RESOURCEID"}, Join.LEFT_JOIN);
        sql.addJoin(join);
        join = new Join("ResourceOwner", "SDUser", new String[]{"USERID"},new String[]{"USERID"}, Join.LEFT_JOIN);
        sql.addJoin(join);
        join = new Join("SDUser", "AaaUser", new String[]{"USERID"},new String[]{"USER_ID"}, Join.LEFT_JOIN);
        sql.addJoin(join);
        join = new Join("ResourceOwner", "DepartmentDefinition", new String[]{"DEPTID"},new String[]{"DEPTID"}, Join.LEFT_JOIN);
        sql.addJoin(join);
        join = new Join("Resources","ResourceLocation",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"}, Join.LEFT_JOIN);
        sql.addJoin(join);
        join = new Join("Resources","Barcodes",new String[]{"BARCODEID"},new String[]{"BARCODEID"}, Join.LEFT_JOIN);
        sql.addJoin(join);
        join = new Join("Resources","NetworkInfo",new String[]{"RESOURCEID"},new String[]{"WORKSTATIONID"}, Join.LEFT_JOIN);
        sql.addJoin(join);
        join = new Join("Resources", "Resource_Fields", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN);
        sql.addJoin(join);
        join = new Join("SystemInfo", "Workstation_Fields", new String[]{"WORKSTATIONID"}, new String[]{"WORKSTATIONID"}, Join.LEFT_JOIN);
        sql.addJoin(join);
        sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
        sql.addSelectColumn(Column.getColumn("Resources","SERIALNO"));
        sql.addSelectColumn(Column.getColumn("Resources","BARCODEID"));
        sql.addSelectColumn(Column.getColumn("Resources","COMPONENTID"));
        sql.addSelectColumn(Column.getColumn("Resources","ASSETTAG"));
        sql.addSelectColumn(Column.getColumn("Resources","SCANSERIALNUMBER"));
        sql.addSelectColumn(Column.getColumn("Resources","RESOURCESTATEID"));
        sql.addSelectColumn(Column.getColumn("Resources", "HELPDESKID"));
        sql.addSelectColumn(Column.getColumn("ComponentDefinition","COMPONENTID"));
        sql.addSelectColumn(Column.getColumn("ComponentDefinition","COMPONENTNAME"));
        sql.addSelectColumn(Column.getColumn("ResourceState","RESOURCESTATEID"));
        sql.addSelectColumn(Column.getColumn("ResourceState","DISPLAYSTATE"));
        sql.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
        sql.addSelectColumn(Column.getColumn("SystemInfo", "LOGGEDUSER"));
        sql.addSelectColumn(Column.getColumn("SystemInfo", "LOGGEDONUSER"));
        sql.addSelectColumn(Column.getColumn("SystemInfo", "SERVICETAG"));
        sql.addSelectColumn(Column.getColumn("OsInfo", "WORKSTATIONID"));
        sql.addSelectColumn(Column.getColumn("OsInfo", "OSNAME"));
        sql.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEOWNERID"));
        sql.addSelectColumn(Column.getColumn("ResourceOwner", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("ResourceOwner","USERID"));
        sql.addSelectColumn(Column.getColumn("ResourceOwner","DEPTID"));
        sql.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
        sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
        sql.addSelectColumn(Column.getColumn("ResourceLocation", "RESOURCEID"));
        sql.addSelectColumn(Column.getColumn("ResourceLocation", "LOCATION"));
        sql.addSelectColumn(Column.getColumn("Barcodes", "BARCODEID"));
        sql.addSelectColumn(Column.getColumn("Barcodes", "BARCODE"));
        sql.addSelectColumn(Column.getColumn("NetworkInfo", "NETWORKID"));
        sql.addSelectColumn(Column.getColumn("NetworkInfo", "WORKSTATIONID"));
        sql.addSelectColumn(Column.getColumn("NetworkInfo", "IPADDRESS"));
        // Resource_Fields, Workstation_Fields and MobileDevices are loaded whole. Their columns
        // are then chosen below by name.
        sql.addSelectColumn(Column.getColumn("Resource_Fields", "*"));
        sql.addSelectColumn(Column.getColumn("Workstation_Fields", "*"));
        sql.addSelectColumn(Column.getColumn("MobileDevices","*"));
        Criteria crit = new Criteria(Column.getColumn("Resources", "RESOURCEID"),pkIdList.toArray(),QueryConstants.IN);
        sql.setCriteria(crit);
        DataObject dobj = DataAccessUtil.getInstance().get(sql);
        JSONArray indexJsonArr = new JSONArray();
        Iterator itr = dobj.getRows("Resources");
        while(itr.hasNext()){
            Row resourceRow = (Row)itr.next();
            Long resourseId = (Long) resourceRow.get("RESOURCEID");
            Long resourceStateId = (Long) resourceRow.get("RESOURCESTATEID");
            Long componentId = (Long) resourceRow.get("COMPONENTID");
            Long helpdeskId = (Long) resourceRow.get("HELPDESKID");

            JSONObject entityJson = new JSONObject();
            if(configColList.contains("RESOURCEID")){
                entityJson.put("id", resourseId+"");
                entityJson.put("sort_id", resourseId);
		// A null HELPDESKID becomes the string "null" here, the same as in the work order records.
		entityJson.put("helpdeskid", helpdeskId+"");
            }
            if(configColList.contains("RESOURCENAME")){
                String resourceName = (String)resourceRow.get("RESOURCENAME");
                entityJson.put("name", resourceName);
            }
            if(configColList.contains("SERIALNO")){
                String serialNo = (String)resourceRow.get("SERIALNO");
                if(serialNo != null) {
                    entityJson.put("serial", serialNo);
                }
            }
            if(configColList.contains("ASSETTAG")){
                String assetTag = (String)resourceRow.get("ASSETTAG");
                if(assetTag != null) {
                    entityJson.put("asset_tag", assetTag);
                }
            }
            if(configColList.contains("SCANSERIALNUMBER")){
                String scan_serial_no = (String)resourceRow.get("SCANSERIALNUMBER");
                if(scan_serial_no != null){
                    entityJson.put("scan_serial_no", scan_serial_no);
                }
            }
            // The product and state rows are looked up first and used only when found. The config
            // switch for each is the id column ("COMPONENTID", "RESOURCESTATEID"), while the
            // output is the display name.
            crit = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), componentId, QueryConstants.EQUAL);
            Row componentRow = dobj.getRow("ComponentDefinition", crit);
            if(componentRow != null && configColList.contains("COMPONENTID"))
            {
                String component = componentRow.getString("COMPONENTNAME");
                if(component != null)
                {
                    entityJson.put("product",component);
                }
            }
            crit = new Criteria(Column.getColumn("ResourceState", "RESOURCESTATEID"), resourceStateId, QueryConstants.EQUAL);
            Row resourceStateRow = dobj.getRow("ResourceState", crit);
            if(resourceStateRow != null && configColList.contains("RESOURCESTATEID")) {
                String resource_state = resourceStateRow.getString("DISPLAYSTATE");
                if(resource_state != null) {
                    entityJson.put("resource_state",resource_state);
                }
            }
            // Owner name and department both come through the ResourceOwner row. An asset without
            // an owner row gets neither.
            crit = new Criteria(Column.getColumn("ResourceOwner","RESOURCEID"),resourseId,QueryConstants.EQUAL);
            Row resourceOwnerRow = dobj.getRow("ResourceOwner",crit);
            if(resourceOwnerRow !=null){
                if(configColList.contains("FIRST_NAME")){
                    Long ownerId = (Long) resourceOwnerRow.get("USERID");
                    crit = new Criteria(Column.getColumn("AaaUser","USER_ID"),ownerId,QueryConstants.EQUAL);
                    Row aaaUserRow = dobj.getRow("AaaUser",crit);
                    if(aaaUserRow !=null) {
                        String ownerName = (String) aaaUserRow.get("FIRST_NAME");
                        entityJson.put("owner", ownerName);
                    }
                }
                if(configColList.contains("DEPTNAME")) {
                    Long deptId = (Long) resourceOwnerRow.get("DEPTID");
                    crit = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, QueryConstants.EQUAL);
                    Row deptRow = dobj.getRow("DepartmentDefinition", crit);
                    if (deptRow != null) {
                        String deptName = (String) deptRow.get("DEPTNAME");
                        entityJson.put("department", deptName);
                    }
                }
            }
            // System details are looked up by the resource id used as the workstation id.
            // Non-workstation assets simply have no row.
            crit = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"),resourseId,QueryConstants.EQUAL);
            Row workstationRow = dobj.getRow("SystemInfo",crit);
            if(workstationRow !=null){
                if(configColList.contains("SERVICETAG")){
                    String service_tag = (String)workstationRow.get("SERVICETAG");
                    if(service_tag != null){
                        entityJson.put("service_tag",service_tag);
                    }
                }
                if(configColList.contains("LOGGEDUSER")){
                    String logger_user = (String)workstationRow.get("LOGGEDUSER");
                    if(logger_user != null){
                        entityJson.put("logged_user",logger_user);
                    }
                }
                if(configColList.contains("LOGGEDONUSER")){
                    String logger_on_user = (String)workstationRow.get("LOGGEDONUSER");
                    if(logger_on_user != null){
                        entityJson.put("logged_on_user",logger_on_user);
                    }
                }
            }
            // The OS name comes from OsInfo, which is keyed by the same workstation id.
            crit = new Criteria(Column.getColumn("OsInfo", "WORKSTATIONID"), resourseId, QueryConstants.EQUAL);
            Row osRow = dobj.getRow("OsInfo",crit);
            if(osRow != null && configColList.contains("OSNAME")) {
                String os_name = (String)osRow.get("OSNAME");
                if(os_name != null) {
                    entityJson.put("os",os_name);
                }
            }
            // Mobile fields are read by column name from the "*" select of MobileDevices. Each one
            // is added only when its switch is configured and its value is not null.
            crit = new Criteria(Column.getColumn("MobileDevices", "RESOURCEID"), resourseId, QueryConstants.EQUAL);
            Row mobileRow = dobj.getRow("MobileDevices", crit);
            if(mobileRow != null) {
                if (configColList.contains("IMEI")) {
                    String imei = (String) mobileRow.get("IMEI");
                    if (imei != null) {
                        entityJson.put("imei", imei);
                    }
                }
                if (configColList.contains("MODEL")) {
                    String mobile_model = (String) mobileRow.get("MODEL");
                    if (mobile_model != null) {
                        entityJson.put("mobile_model", mobile_model);
                    }
                }
                if (configColList.contains("MODEMFIRMWAREVERSION")) {
                    String modem_firmware_version = (String) mobileRow.get("MODEMFIRMWAREVERSION");
                    if (modem_firmware_version != null) {
                        entityJson.put("modem_firmware_version", modem_firmware_version);
                    }
                }
                if (configColList.contains("UDID")) {
                    String udid = (String) mobileRow.get("UDID");
                    if (udid != null) {
                        entityJson.put("udid", udid);
                    }
                }
                if (configColList.contains("SERIALNUMBER")) {
                    String mobile_serial_no = (String) mobileRow.get("SERIALNUMBER");
                    if (mobile_serial_no != null) {
                        entityJson.put("mobile_serial_no", mobile_serial_no);
                    }
                }
            }
            if(configColList.contains("LOCATION")){
                crit = new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), resourseId, QueryConstants.EQUAL);
                Row resourceLocationRow = dobj.getRow("ResourceLocation",crit);
                if(resourceLocationRow != null) {
                    String location = (String) resourceLocationRow.get("LOCATION");
                    if (location != null) {
                        entityJson.put("location", location);
                    }
                }
            }
            // The barcode text comes from the Barcodes row that the resource's BARCODEID points
            // to. No "barcode" key is added when there is no such row.
            if(configColList.contains("BARCODE")){
                Long barCodeId = (Long)resourceRow.get("BARCODEID");
                crit = new Criteria(Column.getColumn("Barcodes", "BARCODEID"), barCodeId, QueryConstants.EQUAL);
                Row barRow = dobj.getRow("Barcodes",crit);
                if(barRow != null) {
                    String barCode = (String) barRow.get("BARCODE");
                    entityJson.put("barcode", barCode);
                }
            }
            // Every network row adds its address with a leading space and the result is not
            // trimmed, so two rows give " A B". With no rows, the stored value is empty.
            if(configColList.contains("IPADDRESS")) {
                crit = new Criteria(Column.getColumn("NetworkInfo", "WORKSTATIONID"), resourseId, QueryConstants.EQUAL);
                Iterator it = dobj.getRows("NetworkInfo", crit);
                String ip = "";
                while (it.hasNext()) {
                    Row networkRow = (Row) it.next();
                    String networkIP = (String) networkRow.get("IPADDRESS");
                    ip = ip + " " + networkIP;
                }
                entityJson.put("ip", ip);
            }
            // Additional fields are stored as separate keys rather than as one joined string. Each
            // key is a "resource_" or "workstation_" prefix plus the column name, and numbers are
            // stored as strings.
            if(configColList.contains("*")) {
                crit = new Criteria(Column.getColumn("Resource_Fields", "RESOURCEID"), resourseId, QueryConstants.EQUAL);
                Row resourceFieldsRow = dobj.getRow("Resource_Fields", crit);
                if (resourceFieldsRow != null) {
                    List tableName = new ArrayList(1);
                    tableName.add("Resource_Fields");
                    // These cache names are fixed because the resource tables are not resolved per
                    // portal, unlike the work order tables.
                    JSONArray fieldsArray = getAdditionalFieldsColumns(tableName, "Resource_Fields", "Resources_Additional_Columns");
                    int len = fieldsArray.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject json = fieldsArray.getJSONObject(i);
                        String columnName = json.getString("column_name");
                        // The type is read from the column name: "_CHAR" anywhere after the first
                        // character means a string, "_LONG" means a long. Columns matching neither
                        // are skipped.
                        if (columnName.indexOf("_CHAR") > 0) {
                            String colVal = (String) resourceFieldsRow.get(columnName);
                            if (colVal != null) {
                                entityJson.put("resource_" + columnName, colVal);
                            }
                        } else if (columnName.indexOf("_LONG") > 0) {
                            Long colVal = (Long) resourceFieldsRow.get(columnName);
                            if (colVal != null) {
                                entityJson.put("resource_" + columnName, colVal.toString());
                            }
                        }
                    }
                }
                crit = new Criteria(Column.getColumn("Workstation_Fields", "WORKSTATIONID"), resourseId, QueryConstants.EQUAL);
                Row workstationFieldsRow = dobj.getRow("Workstation_Fields", crit);
                if (workstationFieldsRow != null) {
                    List tableName = new ArrayList(1);
                    tableName.add("Workstation_Fields");
                    JSONArray fieldsArray = getAdditionalFieldsColumns(tableName, "Workstation_Fields", "Workstation_Additional_Columns");
                    int len = fieldsArray.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject json = fieldsArray.getJSONObject(i);
                        String columnName = json.getString("column_name");
                        if (columnName.indexOf("_CHAR") > 0) {
                            String colVal = (String) workstationFieldsRow.get(columnName);
                            if (colVal != null) {
                                entityJson.put("workstation_" + columnName, colVal);
                            }
                        } else if (columnName.indexOf("_LONG") > 0) {
                            Long colVal = (Long) workstationFieldsRow.get(columnName);
                            if (colVal != null) {
                                entityJson.put("workstation_" + columnName, colVal.toString());
                            }
                        }
                    }
                }
            }
            indexJsonArr.put(entityJson);
        }
        return indexJsonArr;
    }

    /**
     * pkIdList holds notification ids. One record is emitted per Notify_WorkOrder link row, so a
     * notification linked to two work orders gives two records. Each id is
     * "notificationId_workOrderId"; for example, notification 5 on work order 12 gives "5_12".
     */
    public JSONArray getConversationDataToIndex(ArrayList pkIdList) throws Exception {
        JSONArray convArr = new JSONArray();
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("Notify_WorkOrder"));
        Join join = new Join("Notify_WorkOrder", "RequestNotification", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, Join.LEFT_JOIN);
        sqi.addJoin(join);
        join = new Join("RequestNotification", "RequestNotificationToDesc", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, Join.LEFT_JOIN);
        sqi.addJoin(join);
        sqi.addSelectColumn(Column.getColumn("RequestNotification", "NOTIFICATIONID"));
        sqi.addSelectColumn(Column.getColumn("RequestNotification", "NOTIFICATIONTITLE"));
        sqi.addSelectColumn(Column.getColumn("RequestNotification", "HELPDESKID"));
        sqi.addSelectColumn(Column.getColumn("RequestNotificationToDesc", "NOTIFICATIONID"));
        sqi.addSelectColumn(Column.getColumn("RequestNotificationToDesc", "DESCRIPTION"));
        sqi.addSelectColumn(Column.getColumn("Notify_WorkOrder", "WORKORDERID"));
        sqi.addSelectColumn(Column.getColumn("Notify_WorkOrder", "NOTIFICATIONID"));

        Criteria crit = new Criteria(Column.getColumn("Notify_WorkOrder", "NOTIFICATIONID"), pkIdList.toArray(), QueryConstants.IN);
        sqi.setCriteria(crit);

        DataObject dobj = DataAccessUtil.getInstance().get(sqi);

        Iterator itr = dobj.getRows("Notify_WorkOrder");
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            JSONObject json = new JSONObject();
            Long convId = (Long) row.get("NOTIFICATIONID");
            Long woId = (Long) row.get("WORKORDERID");

            // Links whose RequestNotification row is missing are skipped entirely.
            crit = new Criteria(Column.getColumn("RequestNotification", "NOTIFICATIONID"), convId, QueryConstants.EQUAL);
            Row convRow = dobj.getRow("RequestNotification", crit);

            if(convRow != null) {
                String title = (String) convRow.get("NOTIFICATIONTITLE");
                Long helpdeskId = (Long) convRow.get("HELPDESKID");
                crit = new Criteria(Column.getColumn("RequestNotificationToDesc", "NOTIFICATIONID"), convId, QueryConstants.EQUAL);
                Row convDescRow = dobj.getRow("RequestNotificationToDesc", crit);
                json.put("id", convId+"_"+woId);
                json.put("sort_id", woId);
                json.put("wo_id", woId);
                json.put("conv_id", convId);
                json.put("conv_title", title);
                // The description is stored as loaded, without HTML stripping. A missing
                // description row or a null value becomes an empty string, so "conv_description"
                // is always present.
                if(convDescRow != null) {
                    String convDesc = (String) convDescRow.get("DESCRIPTION");
                    if (convDesc != null) {
                        json.put("conv_description", convDesc);
                    } else {
                        json.put("conv_description", "");
                    }
                }else {
                    json.put("conv_description", "");
                }
                // Here helpdeskid is stored as a number, while the work order, user and asset
                // records store it as a string.
                json.put("helpdeskid", helpdeskId);
                convArr.put(json);
            }
        }
        return convArr;
    }

    /**
     * Given work order ids, rebuilds the "notificationId_workOrderId" keys used by the
     * conversation records. It covers both live and archived link tables: live keys come first,
     * then archived ones. A pair present in both tables appears twice.
     */
    public ArrayList<String> getConversationIndexKeyId(ArrayList woIdList) throws Exception {
        ArrayList<String> convIndexIdKeyList = new ArrayList<String>();
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("Notify_WorkOrder"));
        sqi.addSelectColumn(Column.getColumn("Notify_WorkOrder", "WORKORDERID"));
        sqi.addSelectColumn(Column.getColumn("Notify_WorkOrder", "NOTIFICATIONID"));

        Criteria crit = new Criteria(Column.getColumn("Notify_WorkOrder", "WORKORDERID"), woIdList.toArray(), QueryConstants.IN);
        sqi.setCriteria(crit);
        DataObject dobj = DataAccessUtil.getInstance().get(sqi);

        SelectQueryImpl arcSqi = new SelectQueryImpl(Table.getTable("Arc_Notify_WorkOrder"));
        arcSqi.addSelectColumn(Column.getColumn("Arc_Notify_WorkOrder", "WORKORDERID"));
        arcSqi.addSelectColumn(Column.getColumn("Arc_Notify_WorkOrder", "NOTIFICATIONID"));

        crit = new Criteria(Column.getColumn("Arc_Notify_WorkOrder", "WORKORDERID"), woIdList.toArray(), QueryConstants.IN);
        arcSqi.setCriteria(crit);
        DataObject arcConvDobj = DataAccessUtil.getInstance().get(arcSqi);

        Iterator itr = dobj.getRows("Notify_WorkOrder");
        while (itr.hasNext()) {
            Row conversationRow = (Row) itr.next();
            Long conversationId = (Long) conversationRow.get("NOTIFICATIONID");
            Long woId = (Long) conversationRow.get("WORKORDERID");

            convIndexIdKeyList.add(conversationId+"_"+woId);
        }
        itr = arcConvDobj.getRows("Arc_Notify_WorkOrder");
        while (itr.hasNext()) {
            Row arcConversationRow = (Row) itr.next();
            Long conversationId = (Long) arcConversationRow.get("NOTIFICATIONID");
            Long woId = (Long) arcConversationRow.get("WORKORDERID");
            convIndexIdKeyList.add(conversationId+"_"+woId);
        }
        return convIndexIdKeyList;
    }

    /**
     * Builds archived conversation records. pkIdList holds archived notification ids. The body
     * text is read from an HTML file on disk instead of a table, and it is combined with the title
     * into a single "data" field.
     */
    public JSONArray getArcConversationDataToIndex(ArrayList pkIdList) throws Exception {
        JSONArray convArr = new JSONArray();
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("Arc_Notification"));
        Join join = new Join("Arc_Notification", "Arc_Notify_WorkOrder", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, Join.LEFT_JOIN);
        sqi.addJoin(join);
        join = new Join("Arc_Notify_WorkOrder", "Arc_WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN);
        sqi.addJoin(join);

        sqi.addSelectColumn(Column.getColumn("Arc_Notification", "NOTIFICATIONID"));
        sqi.addSelectColumn(Column.getColumn("Arc_Notification", "NOTIFICATIONTITLE"));
        sqi.addSelectColumn(Column.getColumn("Arc_Notify_WorkOrder", "WORKORDERID"));
        sqi.addSelectColumn(Column.getColumn("Arc_Notify_WorkOrder", "NOTIFICATIONID"));
        sqi.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"));
        sqi.addSelectColumn(Column.getColumn("Arc_WorkOrder", "HELPDESKID"));

        Criteria crit = new Criteria(Column.getColumn("Arc_Notification", "NOTIFICATIONID"), pkIdList.toArray(), QueryConstants.IN);
        sqi.setCriteria(crit);

        DataObject dobj = DataAccessUtil.getInstance().get(sqi);

        Iterator itr = dobj.getRows("Arc_Notification");
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            JSONObject json = new JSONObject();
            Long convId = (Long) row.get("NOTIFICATIONID");
            String title = (String) row.get("NOTIFICATIONTITLE");

            String convDesc = "";
            BufferedReader nbr = null;
            FileInputStream inputStream = null;
            InputStreamReader streamReader = null;
            try{
                String descFolder = SDArchiveUtil.getInstance().getDescFolder(convId);
                // The path is the root directory, then archive/arcNotification, then a folder
                // chosen by SDArchiveUtil for the id, then "<id>.html".
                String file = SDDataManager.getInstance().getRootDir() + "archive"+File.separator+"arcNotification"+File.separator+descFolder+File.separator+ convId + ".html";
                inputStream = new FileInputStream(new File(file));
                streamReader = new InputStreamReader(inputStream, "UTF-8");
                nbr = new BufferedReader(streamReader);
                StringBuilder builder = new StringBuilder();
                String line = null;
                // readLine drops line breaks, so the lines are joined with nothing between them:
                // "a" and "b" on two lines become "ab".
                while ((line = nbr.readLine()) != null) {
                    builder.append(line);
                }
                convDesc = String.valueOf(builder);
            }catch (Exception e) {
                logger.log(Level.INFO, "Exception while reading arc conversation from html file {0}", e);
            }finally {
                if(nbr != null){
                    nbr.close();
                }
                if(inputStream != null){
                    inputStream.close();
                }
                if(streamReader != null){
                    streamReader.close();
                }
            }

            crit = new Criteria(Column.getColumn("Arc_Notify_WorkOrder", "NOTIFICATIONID"), convId, QueryConstants.EQUAL);
            // The work order is resolved through the archived link table. A notification with no
            // linked work order produces no record.
            Long woId = (Long)dobj.getValue("Arc_Notify_WorkOrder", "WORKORDERID", crit);

            if(woId != null) {
                crit = new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL);
                Long helpdeskId = (Long)dobj.getValue("Arc_WorkOrder", "HELPDESKID", crit);

                json.put("id", convId+"_"+woId);
                json.put("sort_id", woId);
                json.put("wo_id", woId);
                // Title and file text are joined by one space into the single searchable "data"
                // value.
                String data = title+" "+convDesc;
                json.put("data", data);
                json.put("helpdeskid", helpdeskId);
                convArr.put(json);
            }
        }
        return convArr;
    }

    /**
     * Copies the list elements in order into a new JSONArray for use as search-criteria values.
     */
    private JSONArray convertArrayList2JSONArray(ArrayList list){
        JSONArray array = new JSONArray();

        int len = list.size();
        for(int i=0;i<len;i++){
            array.put(list.get(i));
        }
        return array;
    }

    /**
     * Finds which index ids the list API returns for module, keeping index order. A first call
     * asks only for "id" for all of idList, capped at the "Resultrowsize" setting. The returned
     * request keeps the first five matching ids as criteria, adds the module's display fields and
     * rowCount, and carries all matching ids in "scopped_id_array".
     */
    private JSONObject getListInfo(String module, ArrayList idList, int rowCount) throws Exception {
        JSONArray fieldsArray = new JSONArray();
        fieldsArray.put("id");

        JSONObject searchCritJson = new JSONObject();
        searchCritJson.put("field", "id");
        searchCritJson.put("condition", "is");
        searchCritJson.put("values", convertArrayList2JSONArray(idList));

        JSONObject listInfoJson = new JSONObject();
        listInfoJson.put("search_criteria", searchCritJson);
        listInfoJson.put("fields_required", fieldsArray);

        // The setting is parsed as an int, so a non-numeric value throws NumberFormatException
        // before any call is made.
        int indexQuerySize = Integer.parseInt(LuceneIndexUtil.getInstance().getLuceneSettingValue("Resultrowsize"));
        listInfoJson.put("row_count", indexQuerySize);

        JSONArray scoppedIdJson = new JSONArray();
        // Each branch runs the id-only call for its module and reads the rows from the module's
        // response key. For an unknown module no call is made, and both id arrays end up empty.
        if ("request".equals(module)) {
            APIResult idApiResult = SDPAPIUtil.invokeListAPICall("request", listInfoJson, null, null, true, true).result;
            JSONObject woIdResultJson = idApiResult.getResultJSON(EntityOperation.GET);
            scoppedIdJson = woIdResultJson.getJSONArray("requests");

            // The display fields are appended to the same fieldsArray already stored in
            // listInfoJson. Because this happens after the id-only call, they only shape the
            // second request.
            fieldsArray.put("subject");
            fieldsArray.put("status");
            fieldsArray.put("technician");
            fieldsArray.put("created_time");
            fieldsArray.put("requester");
            fieldsArray.put("is_service_request");
        } else if ("archived_request".equals(module)) {
            APIResult apiResult = SDPAPIUtil.invokeListAPICall("archive_request", listInfoJson, null, null, true, true).result;
            JSONObject resultJson = apiResult.getResultJSON(EntityOperation.GET);
            scoppedIdJson = resultJson.getJSONArray("archive_requests");

            fieldsArray.put("subject");
            fieldsArray.put("requester");
            fieldsArray.put("technician");
            fieldsArray.put("status");
            fieldsArray.put("priority");
            fieldsArray.put("created_time");
            fieldsArray.put("is_service_request");
        } else if ("solution".equals(module)) {
            APIResult apiResult = SDPAPIUtil.invokeListAPICall(module, listInfoJson, null, null, true, true).result;
            JSONObject resultJson = apiResult.getResultJSON(EntityOperation.GET);
            scoppedIdJson = resultJson.getJSONArray("solutions");

            fieldsArray.put("title");
            fieldsArray.put("description");
            fieldsArray.put("topic");
            fieldsArray.put("approval_status");
            fieldsArray.put("keywords");
            fieldsArray.put("last_updated_time");
        }else if ("user".equals(module)) {
            APIResult apiResult = SDPAPIUtil.invokeListAPICall(module, listInfoJson, null, null, true, true).result;
            JSONObject resultJson = apiResult.getResultJSON(EntityOperation.GET);
            scoppedIdJson = resultJson.getJSONArray("users");

            fieldsArray.put("email_id");
            fieldsArray.put("name");
            fieldsArray.put("department");
            fieldsArray.put("phone");
            fieldsArray.put("mobile");
            fieldsArray.put("jobtitle");
            fieldsArray.put("is_vipuser");
            fieldsArray.put("ciid");
        } else if ("change".equals(module)) {
            APIResult apiResult = SDPAPIUtil.invokeListAPICall(module, listInfoJson, null, null, true, true).result;
            JSONObject resultJson = apiResult.getResultJSON(EntityOperation.GET);
            scoppedIdJson = resultJson.getJSONArray("changes");

            fieldsArray.put("title");
            fieldsArray.put("change_owner");
            fieldsArray.put("status");
            fieldsArray.put("created_time");
        } else if ("asset".equals(module)) {
            APIResult apiResult = SDPAPIUtil.invokeListAPICall(module, listInfoJson, null, null, true, true).result;
            JSONObject resultJson = apiResult.getResultJSON(EntityOperation.GET);
            scoppedIdJson = resultJson.getJSONArray("assets");

            fieldsArray.put("org_serial_number");
            fieldsArray.put("name");
            fieldsArray.put("location");
            fieldsArray.put("product");
            fieldsArray.put("user");
        }
        int scoppedIdLen = scoppedIdJson.length();
        ArrayList scoppedIdArrList = new ArrayList();
        for (int i = 0; i < scoppedIdLen; i++) {
            JSONObject json = scoppedIdJson.getJSONObject(i);
            // Returned ids are collected as strings. idList entries are compared through toString,
            // so a Long 42 matches "42".
            String id = json.getString("id");
            scoppedIdArrList.add(id);
        }

        JSONArray scopedIdArr = new JSONArray();
        JSONArray orderedIdListArr = new JSONArray();
        int luceneIdsLen = idList.size();
        // Walks idList rather than the API result, so the index ranking is kept. For example,
        // idList [11,4,9,2,7,30,5] with returned ids {2,4,5,7,11,30} gives ordered [11,4,2,7,30,5]
        // and criteria [11,4,2,7,30].
        for(int i=0; i<luceneIdsLen; i++){
            String luceneIds = idList.get(i).toString();
            if (scoppedIdArrList.contains(luceneIds)) {
                // No more than five ids go into the second request's criteria. Every matching id
                // still goes into the ordered list.
                if(scopedIdArr.length() < 5) {
                    scopedIdArr.put(luceneIds);
                }
                orderedIdListArr.put(luceneIds);
            }
        }
        searchCritJson = new JSONObject();
        searchCritJson.put("field", "id");
        searchCritJson.put("condition", "is");
        searchCritJson.put("values", scopedIdArr);

        listInfoJson.put("search_criteria", searchCritJson);
        listInfoJson.put("fields_required", fieldsArray);
        // Replaces the "Resultrowsize" cap used by the id-only call with the caller's rowCount.
        listInfoJson.put("row_count", rowCount);
        // This entry is not a list-API field. Every caller reads and removes it before sending the
        // request.
        listInfoJson.put("scopped_id_array", orderedIdListArr);

        return listInfoJson;
    }

    /**
     * Puts the current portal's id and name on every row, then reorders the rows by searchedIds
     * through sortAPIData. The portal is taken from the thread's current helpdesk, so the calling
     * thread must have it set.
     */
    private JSONArray addPortalObjectNArrangeData(JSONArray resultArray, ArrayList searchedIds) throws Exception {
        Long portalId = MDHThreadLocal.getHelpdesk();
        JSONObject portalDetails = new JSONObject();
        portalDetails.put("id", portalId);
        portalDetails.put("name", MDHSettings.getInstance().getHelpdeskName(portalId));
        int len = resultArray.length();
        for (int i = 0; i < len; i++) {
            JSONObject woJson = resultArray.getJSONObject(i);
            woJson.put("portal", portalDetails);
        }
        return sortAPIData(resultArray, searchedIds);
    }

//To get the Additional Fields columns, except Date/Time ones.
public JSONArray getAdditionalFieldsColumns(List tableList,String tableName,String cacheName) throws Exception{
	// Column metadata for tableName is cached under cacheName, with tableList passed along to
	// CacheUtil. Each entry returned has "column_name" and "field_type", and callers then read
	// those columns from their own rows.
	JSONArray fieldsArr = new JSONArray();
	DataObject dobj = null;
	Criteria crit = new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),tableName,QueryConstants.EQUAL);
	try{
		// A cache miss shows up as null and triggers one read, whose result is then stored under
		// cacheName.
		dobj = (DataObject) CacheUtil.getFromCache(cacheName);
        	if(dobj == null) {
			dobj = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("ColumnAliases", crit);
			CacheUtil.addToCache(cacheName, dobj, tableList);
		}
	}catch(Exception ex) {
		// If reading or writing the cache throws, the metadata is read directly and not cached, so
		// callers still get the columns.
		dobj = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("ColumnAliases", crit);
        	}
	Iterator itr = dobj.getRows("ColumnAliases");
	while(itr.hasNext()){
		Row row = (Row)itr.next();
		String columnName = (String)row.get("COLUMNNAME");
        	String fieldType = (String)row.get("FIELD_TYPE");
        	if(!"Date/Time".equals(fieldType)){
			JSONObject json = new JSONObject();
			json.put("column_name", columnName);
			json.put("field_type", fieldType);
			fieldsArr.put(json);
		}
	}
        return fieldsArr;
}

    /**
     * Resolves the per-portal copy of a template table. A null helpdeskId, the default portal, or
     * "CIType" in any letter case keeps the template name. Otherwise the table
     * "<template>_<helpdeskId>" is used if it is defined; for example, WorkOrder_Fields with
     * portal 7 looks up "WorkOrder_Fields_7".
     */
    public String getDynamicTableName(String templateTableName, Long helpdeskId) {
        try {
            if (helpdeskId == null || MDHSettings.getInstance().isDefaultHelpdesk(helpdeskId) || "CIType".equalsIgnoreCase(templateTableName)) {
                return templateTableName;
            }
            TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(templateTableName + "_" + helpdeskId);
            // If no per-portal table is defined, the shared template table is used.
            if (tableObj == null) {
                return templateTableName;
            }
            return tableObj.getTableName();
        } catch (Exception e) {
            // Lookup errors are logged and the template name is returned, so callers always get a
            // table name back.
            logger.log(Level.INFO, "Exception while getting dynamic table name", e);
        }
        return templateTableName;
    }

}
