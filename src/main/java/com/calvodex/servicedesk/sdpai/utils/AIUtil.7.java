package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers that build paged AI prediction notification lists for the current user and load
 * the labelled phrase datasets shown with them.
 */
public class AIUtil {

    private static Logger logger=Logger.getLogger(AIUtil.class.getName());

    /**
     * Returns the current user's approval predictions as "zia_notifications", along with
     * "has_more_rows", "no_of_objects" and, when "get_total_count" is present, "total_count".
     * Paging and filters apply only when list info is non-empty.
     */
    public static JSONObject getZiaApprovalNotifications(APIRequest apiRequest)throws Exception{

        ListInfo listInfo = apiRequest.inputData.listInfoObj;
        JSONArray arr = new JSONArray();
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        JSONObject returnJSON = new JSONObject();
        JSONObject listinfo = new JSONObject();
        if (listInfo != null) {
            listinfo = listInfo.getListInfo();
        }
        int startindex = 1;
        int rowcount = 10;

        JSONObject ziaJSON =getZia_Global_Approval_Notifications(userId);
        JSONArray ziaList = (JSONArray) ziaJSON.get("id_list");
        int totalPrediction = ziaList.length();
        boolean hasMoreRows = true;
        if (totalPrediction > 0) {
            Long[] ziaid = new Long[totalPrediction];
            for (int i = 0; i < ziaList.length(); i++) {
                // Each id_list entry must already be a Long, or this cast fails.
                ziaid[i] = (Long) ziaList.get(i);
            }
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ZIA_ApprovalPrediction"));
            sql.addSelectColumn(Column.getColumn("ZIA_ApprovalPrediction", "*"));

            Join join =  new Join("ZIA_ApprovalPrediction","ApprovalDetails", new String[]{"APPROVALID"}, new String[]{"APPROVALID"}, 1);
            sql.addJoin(join);
            sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
            sql.addSelectColumn(Column.getColumn("ApprovalDetails", "EMAIL"));
            sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVAL_STAGEID"));



            if (listinfo.length() > 0) {
                if (listinfo.has("search_criteria")) {
                    JSONArray searchCriteriaArr = listinfo.getJSONArray("search_criteria");
                    String module = "";
                    long entity = 0l;
                    for (int i = 0; i < searchCriteriaArr.length(); i++) {
                        JSONObject searchCriteria = searchCriteriaArr.getJSONObject(i);
                        String field = searchCriteria.getString("field");
                        if (field.equals("module")) {
                            module = searchCriteria.getString("value");
                        }

                        if (field.equals("entity")) {
                            entity = searchCriteria.getLong("value");
                        }

                    }

                    // module and entity default to "" and 0 when the criteria omit them. If a
                    // field is repeated, its last value wins.
                    sql.setCriteria(getApprovalNotificationCriteria(module, entity));
                }

                if (listinfo.has("start_index")) {
                    startindex = listinfo.getInt("start_index");
                }
                if (listinfo.has("row_count")) {
                    rowcount = listinfo.getInt("row_count");
                }

                SortColumn sc = new SortColumn(Column.getColumn("ZIA_ApprovalPrediction" , "ACTION_DATE"), false);
                sql.addSortColumn(sc);

                Long[] queryZiaIds;
                //Filters are applied
                if (listinfo.has("search_criteria")) {
                    // Under filters, the total is the count of unverified predictions that match
                    // the filter criteria. It is taken before the id intersection and the page
                    // criterion below are added.
                    DataObject totalDO= AIUtil.getUnverifiedApprovalDO().getDataObject("ZIA_ApprovalPrediction", sql.getCriteria());
                    if (!totalDO.isEmpty()) {
                        totalPrediction = totalDO.size("ZIA_ApprovalPrediction");
                    }

                    Long[] moduleSpecificNotifIds = (Long[]) totalDO.getRowsAsStream("ZIA_ApprovalPrediction")
                            .map(row -> row.getLong("ID"))
                            .distinct()
                            .toArray(Long[]::new);

                    // Keeps only the filtered ids that also belong to the current user's list, in
                    // the filtered result's order.
                    HashSet<Long> set = new HashSet<>(Arrays.asList(ziaid));

                    Long[] validNotifIds = Arrays.stream(moduleSpecificNotifIds)
                            .filter(set::contains)
                            .toArray(Long[]::new);


                    // Paging is done in memory over the filtered id array. Arrays.copyOfRange pads
                    // with nulls past the array end, and those nulls are dropped. So start_index 1
                    // with row_count 10 over 4 ids yields just those 4. start_index must be at
                    // least 1 and at most one past the array length, or copyOfRange throws.
                    queryZiaIds = Arrays.stream(Arrays.copyOfRange(validNotifIds, startindex - 1, (startindex + rowcount - 1)))
                            .filter(Objects::nonNull)
                            .toArray(Long[]::new);
                } else {// Filters not applied
                    // The same slicing runs over the full id list. For example, start_index 11
                    // with row_count 10 over 25 ids takes positions 11 to 20. Which ids land on a
                    // page follows list order; the ACTION_DATE sort only orders rows within that
                    // page.
                    queryZiaIds = Arrays.stream(Arrays.copyOfRange(ziaid, startindex - 1, (startindex + rowcount - 1)))
                            .filter(Objects::nonNull)
                            .toArray(Long[]::new);
                }

                Criteria existingCriteria = sql.getCriteria();
                Criteria idsCri = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "ID"), queryZiaIds, 8);

                // The page ids are ANDed onto any module filter, so rows outside the page are
                // never fetched, even when the filters match them.
                existingCriteria = (existingCriteria != null) ? existingCriteria.and(idsCri) : idsCri;
                sql.setCriteria(existingCriteria);
                logger.log(Level.INFO, "rowcount after::{0}", rowcount);
            }
            logger.log(Level.FINE, "sql::{0}", RelationalAPI.getInstance().getSelectSQL(sql));

            DataObject ziaNotificationDO = DataAccessUtil.getInstance().get(sql);
            String subject = "";
            String mailId = "";
            String url = "";

            Iterator itr = ziaNotificationDO.getRows("ZIA_ApprovalPrediction");

            while (itr.hasNext()) {
                JSONObject propsJSON = new JSONObject();
                Row ziaRow = (Row) itr.next();
                Long ziaId = (Long) ziaRow.get("ID");
                String moduleName = (String) ziaRow.get("MODULE");
                Long entity = null;
                Long approvalId = (Long) ziaRow.get("APPROVALID");

                Long actionDate = (Long) ziaRow.get("ACTION_DATE");
                String timeToDisplay = getTimeToDisplay(actionDate);

                if (moduleName.equalsIgnoreCase("Request")) {
                    entity = (Long) ziaRow.get("WORKORDERID");
                    Criteria reqCri = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), entity, 0);
                    subject = (String) DBUtilities.getInstance().getResultObject("WorkOrder", reqCri, "TITLE");
                    Row appRow = ziaNotificationDO.getRow("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0));
                    mailId = (String) appRow.get("EMAIL");
                    url = "/WorkOrder.do?woMode=viewWO&woID=" + entity;
                }

                else if(moduleName.equalsIgnoreCase("Change")){
                    entity = (Long) ziaRow.get("CHANGEID");
                    Criteria chCri = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), entity, 0);
                    subject = (String) DBUtilities.getInstance().getResultObject("ChangeDetails",chCri,"TITLE");
                    Row appRow =  ziaNotificationDO.getRow("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0));
                    mailId = (String) appRow.get("EMAIL");
                    url = "/ui/changes?entity_id=" + entity + "&mode=detail";
                }
                else if(moduleName.equalsIgnoreCase("Release")){
                    entity = (Long) ziaRow.get("RELEASEID");
                    Criteria relCri = new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), entity, 0);
                    subject = (String) DBUtilities.getInstance().getResultObject("ReleaseDetails",relCri,"TITLE");
                    Row appRow =  ziaNotificationDO.getRow("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0));
                    mailId = (String) appRow.get("EMAIL");
                    url = "/ui/releases?entity_id=" + entity + "&mode=detail";
                }

                else if (moduleName.equalsIgnoreCase("PurchaseOrder")) {
                    entity = (Long) ziaRow.get("PURCHASEORDERID");
                    Criteria poCri = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), entity, 0);
                    DataObject innerDO = ResourcesUtil.getInstance().get("PurchaseOrder", poCri);
                    Row PORow= innerDO.getRow("PurchaseOrder");
                    Row appRow =  ziaNotificationDO.getRow("ApprovalDetails",new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0));
                    subject = (String)PORow.get("PONAME");
                    mailId = (String) appRow.get("EMAIL");
                    // The url must be built here, while entity still holds PURCHASEORDERID. entity
                    // is then replaced by the numeric POCUSTOMID, and a non-numeric custom id
                    // throws NumberFormatException.
                    url = "/PurchaseOrder.do?module=view&poID="+entity;
                    //As we are giving  PURCHASEORDERID to get the row of purchase order.So we need to get the POCUSTOMID which needs to displayed in UI
                    entity=new Long((String)PORow.get("POCUSTOMID"));
                }
                else if (moduleName.equalsIgnoreCase("PurchaseRequest")) {
                     entity = (Long) ziaRow.get("PURCHASEREQUESTID");
                     Criteria titleCri = new Criteria(Column.getColumn("PurchaseRequest", "REQUESTID"), entity, 0);
                     subject = (String) DBUtilities.getInstance().getResultObject("PurchaseRequest", titleCri, "SUBJECT");
                     Row appRow =  ziaNotificationDO.getRow("ApprovalDetails",new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0));
                     mailId = (String) appRow.get("EMAIL");
                     url = "/PurchaseRequest.do?task=viewPR&requestId=" + entity + "&sectionLoad=false";
                 }


                propsJSON.put("id", ziaId);
                propsJSON.put("module", moduleName);
                propsJSON.put("entity_id", entity);
                propsJSON.put("subject", subject);
                propsJSON.put("acted_on", timeToDisplay);
                propsJSON.put("mail_id", mailId);
                propsJSON.put("mail_content", ziaRow.get("MAILCONTENT").toString());
                propsJSON.put("predicted_action", ziaRow.get("PREDICTION"));
                propsJSON.put("helpdesk_Url", url);

                arr.put(propsJSON);
                startindex++;
                logger.log(Level.FINE, "startindex after::{0}", startindex);
            }
            // An empty page forces the total to 0 and ends paging, even when a filter counted
            // matches above.
            if (ziaNotificationDO.isEmpty()) {
                totalPrediction = 0;
                hasMoreRows = false;
            }
        }
        // startindex has been advanced once per emitted row, so startindex - 1 is the last
        // position shown. With start_index 11, 10 rows and a total of 20, it reaches 21, and 20 >=
        // 20 ends paging. An empty id list also lands here, since 0 >= 0.
        if (startindex - 1 >= totalPrediction) {
            hasMoreRows = false;
        }
        returnJSON.put("zia_notifications", arr);
        if (listinfo.has("get_total_count")) {
            returnJSON.put("total_count", totalPrediction);
        }
        returnJSON.put("has_more_rows", hasMoreRows);
        returnJSON.put("no_of_objects", arr.length());
        logger.log(Level.FINE, "return json approval::{0}", returnJSON);
        return returnJSON;
    }

    /**
     * Reopen counterpart of the approval list. It covers requests only and pages inside the query.
     */
    public static JSONObject getZiaReopenNotifications(APIRequest apiRequest)throws Exception{

        ListInfo listInfo = apiRequest.inputData.listInfoObj;
        JSONArray arr = new JSONArray();
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        JSONObject returnJSON = new JSONObject();
        JSONObject listinfo = new JSONObject();
        if (listInfo != null) {
            listinfo = listInfo.getListInfo();
        }
        int startindex = 1;
        // Reopen notifications default to pages of 5, while approvals default to pages of 10.
        int rowcount = 5;
        JSONObject ziaJSON =getZia_Global_Reopen_Notifications(userId);
        JSONArray ziaList = (JSONArray) ziaJSON.get("id_list");
        int totalPrediction = ziaList.length();
        boolean hasMoreRows = true;
        if (totalPrediction > 0) {
            Long[] ziaid = new Long[totalPrediction];
            for (int i = 0; i < ziaList.length(); i++) {
                ziaid[i] = (Long) ziaList.get(i);
            }
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ZIA_ReopenPrediction"));
            sql.addSelectColumn(Column.getColumn("ZIA_ReopenPrediction", "*"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));

            Join join =  new Join("ZIA_ReopenPrediction","WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
            sql.addJoin(join);



            if (listinfo.length() > 0) {
                if (listinfo.has("search_criteria")) {
                    JSONArray searchCriteriaArr = listinfo.getJSONArray("search_criteria");
                    long entity = 0l;
                    for (int i = 0; i < searchCriteriaArr.length(); i++) {
                        JSONObject searchCriteria = searchCriteriaArr.getJSONObject(i);
                        String field = searchCriteria.getString("field");
                        if (field.equals("entity")) {
                            entity = searchCriteria.getLong("value");
                        }

                    }
                    // With search criteria, the query is limited to the user's ids and a single
                    // WORKORDERID. When no "entity" field is supplied, that WORKORDERID is 0.
                    Criteria crit =new Criteria(Column.getColumn("ZIA_ReopenPrediction", "ID"), ziaid, 8);
                                   crit = crit.and(new Criteria(Column.getColumn("ZIA_ReopenPrediction", "WORKORDERID"),Long.valueOf(entity), 0));
                   sql.setCriteria(crit);
                }else {
                    Criteria crit =new Criteria(Column.getColumn("ZIA_ReopenPrediction", "ID"), ziaid, 8);
                    sql.setCriteria(crit);
                }

                if (listinfo.has("start_index")) {
                    startindex = listinfo.getInt("start_index");
                }
                if (listinfo.has("row_count")) {
                    rowcount = listinfo.getInt("row_count");
                }

                SortColumn sc = new SortColumn(Column.getColumn("ZIA_ReopenPrediction" , "ACTION_DATE"), false);
                sql.addSortColumn(sc);
                if (listinfo.has("search_criteria")) {
                    // The filtered total reuses the same criteria, user ids included. Without
                    // filters, the total stays the size of the user's id list.
                    DataObject totalDO = AIUtil.getUnverifiedReopenDO().getDataObject("ZIA_ReopenPrediction", sql.getCriteria());
                    if (!totalDO.isEmpty()) {
                        totalPrediction = totalDO.size("ZIA_ReopenPrediction");
                    }
                }
                // Here paging is pushed into the query through a Range, unlike the in-memory
                // slicing used for approvals. A start_index of 0 or less leaves the query
                // unbounded.
                if(startindex>0) {
                Range notifLimit = new Range(new Integer(startindex), rowcount);
                sql.setRange(notifLimit);
                }

                logger.log(Level.FINE, "rowcount after::{0}", rowcount);
            }
            logger.log(Level.FINE, "sql::{0}", RelationalAPI.getInstance().getSelectSQL(sql));

            DataObject ziaNotificationDO = DataAccessUtil.getInstance().get(sql);
            HdServiceDeskUtil.getInstance().getScheme();
            HdServiceDeskUtil.getInstance().getSDWebUrl();
            String subject = "";
            String mailId = "";
            String url = "";

            Iterator itr = ziaNotificationDO.getRows("ZIA_ReopenPrediction");

            while (itr.hasNext()) {
                JSONObject propsJSON = new JSONObject();
                Row ziaRow = (Row) itr.next();
                Long ziaId = (Long) ziaRow.get("ID");
                Long entity = (Long) ziaRow.get("WORKORDERID");

                Long actionDate = (Long) ziaRow.get("ACTION_DATE");
                Long sender = (Long)ziaRow.get("SENDERID");
                mailId = ServiceDeskUtil.getInstance().getUserEMailID(sender);
                String timeToDisplay = getTimeToDisplay(actionDate);

                    Criteria reqCri = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), entity, 0);
                    // The title comes from the joined WorkOrder row, so no extra query runs per
                    // prediction.
                    Row woRow = ziaNotificationDO.getRow("WorkOrder", reqCri);
                    subject      =woRow.getString("TITLE");

                    url = "/WorkOrder.do?woMode=viewWO&woID=" + entity;


                propsJSON.put("id", ziaId);
                propsJSON.put("entity_id", entity);
                propsJSON.put("subject", subject);
                propsJSON.put("acted_on", timeToDisplay);
                propsJSON.put("mail_id", mailId);
                propsJSON.put("mail_content", ziaRow.get("MAILCONTENT").toString());
                propsJSON.put("predicted_action", ziaRow.get("PREDICTION"));
                propsJSON.put("helpdesk_Url", url);

                arr.put(propsJSON);
                startindex++;
                logger.log(Level.FINE, "startindex after::{0}", startindex);
            }
            if (ziaNotificationDO.isEmpty()) {
                hasMoreRows = false;
                totalPrediction = 0;
            }
        }
        // As with approvals, startindex - 1 is the last position returned. Paging ends once it
        // reaches the total.
        if (startindex - 1 >= totalPrediction) {
            hasMoreRows = false;
        }

        returnJSON.put("zia_notifications", arr);
        if (listinfo.has("get_total_count")) {
            returnJSON.put("total_count", totalPrediction);
        }
        returnJSON.put("has_more_rows", hasMoreRows);
        returnJSON.put("no_of_objects", arr.length());
        logger.log(Level.FINE, "return json in reopen::{0}", returnJSON);
        return returnJSON;
    }

    /**
     * Returns distinct "positive" (label "1") and "negative" entries. Each is URL-encoded as
     * newline-separated text, together with its count.
     */
    public static JSONObject getDisplayData(String dataFor, String prediction, String language) throws Exception {
        JSONObject defaultData = new JSONObject();

        List<String> positiveDistinct = new ArrayList<>();
        List<String> negativeDistinct = new ArrayList<>();

        ArrayList<String> positivelist = new ArrayList<>();
        ArrayList<String> negativelist = new ArrayList<>();

        String positiveCollect = "";
        String negativeCollect = "";

        String filePath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "ZIA" + File.separator + "dataset" + File.separator;
        // Only approval datasets live in a subfolder; every other prediction type reads from the
        // dataset folder itself.
        if (prediction.equalsIgnoreCase("approvalprediction")) {
            filePath = filePath + "approval" + File.separator;
        }
        String fileName = getDatasetFileName(prediction, dataFor, language);
        filePath = filePath + fileName;
        // A missing dataset file yields an empty object with neither "positive" nor "negative".
        if (new File(filePath).exists()) {
            FileReader is1 = new FileReader(filePath);
            BufferedReader bis = new BufferedReader(is1);

            try {
                String line;

                // Each line is "<label>;<text>"; label "1" is positive, anything else negative
                while ((line = bis.readLine()) != null) {
                    if (!(line.trim()).equals("")) {
                        // The label must be exactly one character at index 0, with ';' at index 1;
                        // lines with longer labels are skipped. Leading spaces count, since only
                        // the blank check trims. A non-blank line of a single character throws
                        // here, which ends the read, but lines already read are still returned
                        // below.
                        if (line.charAt(1) == ';') {
                            // Only the text between the first and second ';' is kept.
                            String key = line.split(";")[1].trim();
                            String value = line.split(";")[0];
                            if (value.equals("1")) {
                                positivelist.add(key);
                            } else {
                                negativelist.add(key);
                            }
                        }
                    }
                }
                // Sorting happens before distinct, and distinct is case-sensitive. So "Yes" and
                // "yes" both remain, side by side.
                Collections.sort(positivelist, String.CASE_INSENSITIVE_ORDER);
                Collections.sort(negativelist, String.CASE_INSENSITIVE_ORDER);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error in reading display data file", e);
            } finally {
                is1.close();
                bis.close();
            }

            // Encoding example: entries "a b" and "c" join to "a b\nc\n", which encodes to
            // "a%20b%0Ac%0A" once '+' becomes %20. An empty list still gives "%0A" with size 0.
            positiveDistinct = positivelist.stream().distinct().collect(Collectors.toList());
            positiveCollect = positiveDistinct.stream().collect(Collectors.joining("\n"));
            positiveCollect = positiveCollect.concat("\n");
            positiveCollect = URLEncoder.encode(positiveCollect, "UTF-8");
            positiveCollect = StringUtil.getInstance().replaceSomeString(positiveCollect, "+", "%20");

            JSONObject dataSet = new JSONObject();
            dataSet.put("data", positiveCollect);
            // size counts distinct entries, not lines read.
            dataSet.put("size", positiveDistinct.size());
            defaultData.put("positive", dataSet);

            negativeDistinct = negativelist.stream().distinct().collect(Collectors.toList());
            negativeCollect = negativeDistinct.stream().collect(Collectors.joining("\n"));
            negativeCollect = negativeCollect.concat("\n");
            negativeCollect = URLEncoder.encode(negativeCollect, "UTF-8");
            negativeCollect = StringUtil.getInstance().replaceSomeString(negativeCollect, "+", "%20");

            JSONObject dataSet1 = new JSONObject();
            dataSet1.put("data", negativeCollect);
            dataSet1.put("size", negativeDistinct.size());
            defaultData.put("negative", dataSet1);
        }
        return defaultData;
    }
}
