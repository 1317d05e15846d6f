package com.calvodex.servicedesk.ziabot.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the pick lists for the bot's search prompts. Every method returns a JSONArray of objects
 * with a string "id" and a display "label", and returns an empty array when the lookup does not
 * report status 2000.
 */
public class ZiaBotUtil {

    /**
     * Lists up to 10 service categories that have service templates (isService) or incident
     * templates. An empty search string adds no criteria, so it returns the first 10 of all such
     * categories.
     */
    public static JSONArray searchCatalog(JSONObject searchObj, boolean isService) throws Exception {
        final String searchStr = searchObj.optString("search_str");
        JSONArray dataArray = new JSONArray();
        JSONArray fieldsReq=new JSONArray();
        fieldsReq.put("id");
        fieldsReq.put("name");
        JSONObject listInfo=new JSONObject();
        if(!searchStr.isEmpty()) {
            JSONObject searchCriteria = new JSONObject();
            searchCriteria.put("field","name").put("condition","like").put("values",new JSONArray().put(searchStr));
            listInfo.put("search_criteria",searchCriteria);
        }
        listInfo.put("fields_required",fieldsReq);
        if(isService) {
            listInfo.put("filter_by",new JSONObject().put("name","hasServiceTemplates"));
        } else {
            listInfo.put("filter_by",new JSONObject().put("name","hasIncidentTemplates"));
        }
        listInfo.put("row_count",10);
        String urlPath = "/requests/service_category";
        NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("service_category", new JSONObject().put("list_info",listInfo), navInfo, null,null, searchObj.getLong("user_id"), false,false, "allowed_values",null,null, false);
        JSONObject statusObj = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("response_status");
        Long status_code = statusObj.getLong("status_code");
        // Any other status code gives an empty list, not an exception.
        if(status_code == 2000) {
            JSONArray catelogArray = apiRequest.result.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getName());
            int totalCount=catelogArray.length();
            for(int i=0;i<totalCount;i++) {
                JSONObject obj = catelogArray.getJSONObject(i);
                dataArray.put(new JSONObject().put("id", obj.getString("id")).put("label", obj.getString("name")));
            }
        }
        return dataArray;
    }

    /**
     * Lists templates in the category the user picked earlier, read from memory_map, and filtered
     * by is_service_template. It sets no row_count, unlike the other searches.
     */
    public static JSONArray searchTemplate(JSONObject searchObj, boolean isService) throws Exception {
        final String searchStr = searchObj.optString("search_str");
        JSONObject memMap = searchObj.getJSONObject("memory_map");
        JSONArray dataArray = new JSONArray();
        JSONArray fieldsReq=new JSONArray();
        fieldsReq.put("id");
        fieldsReq.put("name");
        String service_catalog;
        if(isService) {
            service_catalog=(String) memMap.get("select_servicecatalog");
        } else {
            service_catalog=(String) memMap.get("select_incidentcatalog");
            // The incident catalog choice "-1" is sent as a null service_category value. The
            // service branch passes its value through unchanged.
            if(service_catalog.equals("-1")){
                service_catalog=null;
            }
        }
        String urlPath = "/requests/template";
        NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
        JSONObject listinfo=new JSONObject();
        // This condition and the optional name condition are joined to the category condition with
        // AND.
        JSONObject children=new JSONObject().put("field","is_service_template").put("condition","=").put("value", isService).put("logical_operator","AND");
        JSONArray search_criteria=new JSONArray().put(new JSONObject().put("field","service_category").put("condition","=").put("value", service_catalog));
        search_criteria.put(children);
        if(!searchStr.isEmpty()) {
            JSONObject children1=new JSONObject().put("field","name").put("condition","like").put("value",searchStr).put("logical_operator","AND");
            search_criteria.put(children1);
        }
        listinfo.put("search_criteria",search_criteria);
        JSONArray templateArray=new JSONArray();
        listinfo.put("fields_required",fieldsReq);
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("request_template",new JSONObject().put("list_info",listinfo), navInfo,null,null,searchObj.getLong("user_id"),false,false,"allowed_values",null,null,false);
        JSONObject statusObj = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("response_status");
        long status_code = statusObj.getLong("status_code");
        if (status_code==2000) {
            templateArray = apiRequest.result.getResultJSON(EntityOperation.GET).optJSONArray("template");
            int totalCount=templateArray.length();
            for (int i = 0; i < totalCount; i++) {
                JSONObject obj = (JSONObject) templateArray.get(i);
                dataArray.put(new JSONObject().put("id", obj.getString("id")).put("label", obj.getString("name")));
            }
        }
        return dataArray;
    }

    /**
     * Lists up to 10 solution topics sorted by name, starting at index 1.
     */
    public static JSONArray searchSolutionTopic(JSONObject searchObj) throws Exception {
        final String searchStr = searchObj.optString("search_str");
        JSONArray dataArray = new JSONArray();
        JSONArray fieldsReq = new JSONArray();
        fieldsReq.put("id");
        fieldsReq.put("name");
        fieldsReq.put("solution_count");
        JSONObject listInfo= new JSONObject();
        listInfo.put("row_count",10);
        listInfo.put("get_total_count",true);
        listInfo.put("start_index",1);
        listInfo.put("sort_order","asc");
        listInfo.put("sort_field","name");
        if(!searchStr.isEmpty()){
            JSONObject searchCriteria=new JSONObject();
            searchCriteria.put("field","name").put("condition","like").put("values",new JSONArray().put(searchStr));
            listInfo.put("search_criteria",searchCriteria);
        }
        JSONArray topicArray = new JSONArray();
        String urlPath = "/solutions/topic";
        NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
        APIRequest apiRequest =SDPAPIUtil.invokeListAPICall("topic", new JSONObject().put("list_info",listInfo), navInfo,null,null,searchObj.getLong("user_id"),false,false,"allowed_values",null,null, false);
        // response_status can come back as either an array or a single object, so both shapes are
        // read.
        Object statusObj=apiRequest.result.getResultJSON(EntityOperation.GET).get("response_status");
        long status_code;
        if(statusObj instanceof JSONArray) {
            status_code=((JSONArray)statusObj).getJSONObject(0).getLong("status_code"); 
        }
        else {
            status_code=((JSONObject)statusObj).getLong("status_code");
        }
        if(status_code == 2000) {
            topicArray = apiRequest.result.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getName());
            for (int i = 0; i < topicArray.length(); i++) {
                JSONObject obj = (JSONObject) topicArray.get(i);
                dataArray.put(new JSONObject().put("id", obj.getString("id")).put("label", obj.getString("name")));
            }
        }
        return dataArray;  
    }

    /**
     * Queries AnnouncementType directly rather than through the list API, sorted by name and
     * limited to 10 rows.
     */
    public static JSONArray searchAnnouncementType(JSONObject searchObj) throws Exception { 
        String searchStr = searchObj.optString("search_str"); 
        JSONArray dataArray=new JSONArray();
        Criteria crit = null;           
        if(!searchStr.isEmpty()) {
            // The term is wrapped in "*" wildcards below, so a literal "*" typed by the user is
            // escaped first so it isn't read as a wildcard.
            if(searchStr.contains("*")) {
                searchStr = searchStr.replace("*", "\\*");
            } 
            // comparator 2: like
            crit = new Criteria(Column.getColumn("AnnouncementType", "NAME"), ("*" + searchStr + "*"), 2, false);
        } else {
            // With no search text, a "none" entry with the string id "null" comes first. crit then
            // stays null, so the query is unfiltered and the result can hold up to 11 entries.
            dataArray.put(new JSONObject().put("id", "null").put("label",  new SDResourceBundle(searchObj.getLong("user_id")).getString("common.none")));
        }
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AnnouncementType"));
        sq.addSelectColumn(Column.getColumn("AnnouncementType", "ANNOUNCEMENTTYPEID"));
        sq.addSelectColumn(Column.getColumn("AnnouncementType", "NAME"));
        sq.addSortColumn(new SortColumn(Column.getColumn("AnnouncementType", "NAME"), true));
        sq.setCriteria(crit);
        // Range(1, 10) keeps the first 10 rows of the sorted result.
        sq.setRange(new Range(1, 10));
        DataObject announcementDO = ResourcesUtil.getInstance().get(sq);
        if (!announcementDO.isEmpty()) {
            Iterator itr = announcementDO.getRows("AnnouncementType");
            while (itr.hasNext()) {
                Row annRow = (Row) itr.next();
                String id = annRow.get("ANNOUNCEMENTTYPEID").toString();
                String name = (String) annRow.get("NAME");
                dataArray.put(new JSONObject().put("id",id).put("label",name));
            } 
        } 
        return dataArray;
    }

    /**
     * Filters the current user's pending approvals in memory. The user comes from ServiceDeskUtil,
     * not from searchObj's user_id.
     */
    public static JSONArray searchPendingApproval(JSONObject searchObj) throws Exception {
        Long userId=ServiceDeskUtil.getInstance().getUserId();
        JSONArray dataArray=new JSONArray();
        String searchStr=searchObj.optString("search_str");
        JSONObject memMap=searchObj.getJSONObject("memory_map");	
        String moduleOpt=(String) memMap.get("my_approval");
        // memory_map value "a" selects requests. Any other value selects changes.
        String module = moduleOpt.equals("a")?"request":"change";
        // When the change module is disabled, the result is always empty.
        if(module.equals("change") && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
            return dataArray;
        }
        JSONArray apprArray = MultiLevelApprovalUtil.getInstance().getPendingApprovalsForUser(userId);
        Long portalID=MDHThreadLocal.getHelpdesk();
        for(int i=0;i<apprArray.length();i++) {
            JSONObject innerObj =new JSONObject();
            JSONObject dataObj = (JSONObject)apprArray.get(i);
            String subject;
            String entity_id;
            // Levels with no entry for the module, or a JSON null entry, are skipped.
            if(dataObj.getJSONObject("approval_level").has(module) && dataObj.getJSONObject("approval_level").get(module) != JSONObject.NULL) {
                JSONObject moduleObj = dataObj.getJSONObject("approval_level").getJSONObject(module);
                // Only approvals belonging to the current helpdesk portal are listed.
                if(portalID.equals(dataObj.getLong("portal_id"))){
                    if(module.equals("request")) {
                        subject = moduleObj.getString("subject");
                    } else {
                        subject = moduleObj.getString("title");
                    }
                    entity_id = moduleObj.get("id").toString();
                    // Case-insensitive substring match done here, not by the API. An empty search
                    // matches every entry.
                    if(searchStr.isEmpty() || subject.toLowerCase().contains(searchStr.toLowerCase())){
                        innerObj.put("id", entity_id).put("label", subject).put("approval_level_id",dataObj.getJSONObject("approval_level").getLong("id"));
                        dataArray.put(innerObj);
                    }
                }
            }
            // The check runs after every element, so at most 10 entries are returned even if more
            // match.
            if(dataArray.length()==10){
                break;
            }
        }
        return dataArray;
    }

    /**
     * Lists comments on one request task. Both ids come from memory_map and are placed into the
     * URL path as they are.
     */
    public static JSONArray searchTaskComment(JSONObject searchObj) throws Exception {
        JSONArray dataArray=new JSONArray();
        String searchStr=searchObj.optString("search_str");
        JSONObject memMap = searchObj.getJSONObject("memory_map");
        String id=(String) memMap.get("requestid_update_taskcomments");
        String task_id=(String) memMap.get("updatecomments_task");

        String urlPath = "/requests/" + id + "/tasks/"+task_id+"/comments";
        NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
        JSONObject listInfo= new JSONObject();
        JSONObject searchCriteria = new JSONObject();
        // Unlike the other searches, the content criteria is added even when the search string is
        // empty.
        searchCriteria.put("field","content").put("condition","like").put("values",new JSONArray().put(searchStr));
        JSONArray fieldsReq = new JSONArray();
        fieldsReq.put("id");
        fieldsReq.put("created_by");
        fieldsReq.put("content");
        listInfo.put("fields_required",fieldsReq);
        listInfo.put("search_criteria",searchCriteria);
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("comment", new JSONObject().put("list_info",listInfo), navInfo,null,null,searchObj.getLong("user_id"),false,false,null,null,null, false);
        // Here response_status is read as an array only, taking its first element.
        JSONObject statusObj = apiRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("response_status").getJSONObject(0);
        long status_code = statusObj.getLong("status_code");
        if (status_code==2000) {
            JSONArray commentArray = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray("comments");
            if(!commentArray.isEmpty()){
                String addedByLabel=new SDResourceBundle(searchObj.getLong("user_id")).getString("sdp.purchase.history.addedby");
                for(int i=0;i<commentArray.length();i++) {
                    JSONObject obj=(JSONObject) commentArray.get(i);
                    String comment = HtmlParser.getInstance().getPlainTextFromHtml(obj.getString("content"));
                    String created_by=obj.getJSONObject("created_by").getString("name");
                    created_by=" - " + addedByLabel+ " " + created_by;
                    // Caps the label at 2000 characters. "..." is put in front of the author
                    // suffix and the comment is cut so the two together make exactly 2000.
                    // Example: a 2100-char comment with a 20-char suffix gives a 23-char suffix
                    // and a comment cut to 1977 chars.
                    if(comment.length()+created_by.length()>2000){
                        created_by="..."+created_by;
                        comment=comment.substring(0,2000-created_by.length());
                    }

                    // The author suffix is always appended, so the label ends with " - <added by
                    // label> <name>".
                    comment = comment + created_by;

                    dataArray.put(new JSONObject().put("id",obj.getString("id")).put("label",comment));
                }
            }
        }
        return dataArray;
    }
  
    /**
     * Lists up to 10 notes of the request stored under updatenotes_requestid in memory_map. Labels
     * are built the same way as task comments.
     */
    public static JSONArray searchRequestNotes(JSONObject searchObj) throws Exception {
        JSONArray dataArray=new JSONArray();
        String searchStr=searchObj.optString("search_str");
        JSONObject memMap = searchObj.getJSONObject("memory_map");
        String id=(String) memMap.get("updatenotes_requestid");
        String urlPath = "/requests/" + id + "/notes";
        NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
        JSONObject listInfo = new JSONObject();
        JSONArray fieldsReq = new JSONArray();
        fieldsReq.put("id");
        fieldsReq.put("added_by");
        fieldsReq.put("description");
        listInfo.put("fields_required",fieldsReq);
        if(!searchStr.isEmpty()){
            JSONObject searchCriteria = new JSONObject();
            searchCriteria.put("field", "description").put("condition","like").put("value",searchStr);
            listInfo.put("search_criteria",searchCriteria);
        }
        listInfo.put("row_count",10);
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("request_note",new JSONObject().put("list_info",listInfo), navInfo,null,null,searchObj.getLong("user_id"),false,false,null,null,null, false);
        // As in searchSolutionTopic, both shapes of response_status are handled.
        Object statusObj=apiRequest.er.getResultJSON(EntityOperation.GET).get("response_status");
        long status_code;
        if(statusObj instanceof JSONArray) {
            status_code=((JSONArray)statusObj).getJSONObject(0).getLong("status_code"); 
        }
        else {
            status_code=((JSONObject)statusObj).getLong("status_code");
        }
        if (status_code==2000) {
            JSONObject resultJSON = apiRequest.er.getResultJSON(EntityOperation.GET);
            JSONArray notesArray=resultJSON.optJSONArray("notes");
            if(!notesArray.isEmpty()){
                String addedByLabel=new SDResourceBundle(searchObj.getLong("user_id")).getString("sdp.purchase.history.addedby");
                for(int i=0;i<notesArray.length();i++) {
                    JSONObject obj=(JSONObject) notesArray.get(i);
                    String noteText = HtmlParser.getInstance().getPlainTextFromHtml(obj.getString("description"));
                    String addedBy = obj.getJSONObject("added_by").getString("name");
                    addedBy = " - " + addedByLabel +" " +addedBy;
                    // Same 2000-character cap as for task comments: the note text is cut, never
                    // the author suffix.
                    if(noteText.length()+addedBy.length()>2000){
                        addedBy="..."+addedBy;
                        noteText=noteText.substring(0,2000-addedBy.length());
                    }
                    noteText = noteText + addedBy;
                    dataArray.put(new JSONObject().put("id",obj.getString("id")).put("label",noteText));
                }
            }
        }
        return dataArray;
    }

    /**
     * Generic lookup for a request field entity named by the caller. No navigation info is passed,
     * and the results are read from the entity's plural name.
     */
    public static JSONArray searchRequestFields(JSONObject searchObj, String requestFieldEntity) throws Exception {
        String searchStr = searchObj.optString("search_str");
        JSONObject listInfo = new JSONObject();
        listInfo.put("row_count", 10);
        listInfo.put("get_total_count",true);
        listInfo.put("sort_order","asc");
        listInfo.put("sort_field","name");
        if(!searchStr.isEmpty()){
            JSONObject searchCriteria = new JSONObject();
            searchCriteria.put("field", "name");
            searchCriteria.put("condition", "like");
            searchCriteria.put("value", searchStr);
            listInfo.put("search_criteria", searchCriteria);
        }
        APIRequest apiRequest=SDPAPIUtil.invokeListAPICall(requestFieldEntity, new JSONObject().put("list_info", listInfo),null,null,null,searchObj.getLong("user_id"), false,false,null,null,null, false);
        // Assumes response_status is an array, as in searchTaskComment.
        JSONObject statusObj=apiRequest.result.getResultJSON(EntityOperation.GET).getJSONArray("response_status").getJSONObject(0);
        JSONArray dataArray=new JSONArray();
        if(statusObj.getLong("status_code")==2000){
            JSONArray requestFieldArray=apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getPluralName());
            if(!requestFieldArray.isEmpty()){
                for(int i=0;i<requestFieldArray.length();i++){
                    JSONObject requestFieldObj = requestFieldArray.getJSONObject(i);
                    dataArray.put(new JSONObject().put("id",requestFieldObj.getString("id")).put("label",requestFieldObj.getString("name")));
                }
            }
        }
        return dataArray;
    }

    /**
     * Lists up to 10 sites the user may select that match the search string. The map key becomes
     * the id as a string and the value becomes the label.
     */
    public static JSONArray searchSite(JSONObject searchObj) throws Exception{
		JSONArray siteArray=new JSONArray();
		String searchStr=searchObj.optString("search_str");
		// Asterisks are escaped before the search string is handed on, matching
		// searchAnnouncementType.
		if(searchStr.contains("*")) {
			searchStr = searchStr.replace("*", "\\*");
		}
		Map<Long,String> sites=ServiceDeskUtil.getInstance().getAllSitesToSelect(searchObj.getLong("user_id"), 10, searchStr,null,true);
		Iterator itr=sites.keySet().iterator();
		while(itr.hasNext()){
			Long key=(Long)itr.next();
			siteArray.put(new JSONObject().put("id", String.valueOf(key)).put("label",sites.get(key)));
		}
		return siteArray;
	}


}
