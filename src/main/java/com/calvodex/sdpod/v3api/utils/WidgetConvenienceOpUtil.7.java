package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetConvenienceOpUtil {

    private static Logger logger = Logger.getLogger(WidgetConvenienceOpUtil.class.getName());
    
    // Builds the widget data for requests that are overdue in an SLA, grouped by the given parameter.
    private APIResult getSLAViolationRequestsByParameter(APIRequest apiRequest, String paramvalue, String widgetName, boolean isTechnician) {
        JSONObject widget = new JSONObject();
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");
        JSONArray dataSet = new JSONArray();
        try {
            HashMap<String,String> requesterFilters = getRequesterFilterView();
            JSONObject slaViolationByListInfo = getListInfoForRequestWidgets(apiRequest);
            slaViolationByListInfo.optJSONArray("search_criteria");
            String siteCriteriaAsString = slaViolationByListInfo.optString("site_criteria_as_str");
            // The site criteria travel as a raw JSON text rather than a list-info key. They are
            // removed here so the list call does not receive them, and they are spliced in front
            // of each row's drill-down criteria below.
            slaViolationByListInfo.remove("site_criteria_as_str");
            JSONArray group_by = new JSONArray();
            // is_overdue is always the first grouping key, so every returned row also carries its
            // overdue state. The value "group" is grouped by group.name, and any other value is
            // grouped as given.
            group_by.put("is_overdue");
            if(paramvalue.equals("group")){
                group_by.put("group.name");
            }
            else{
                group_by.put(paramvalue);
            }
            slaViolationByListInfo.put("group_by",group_by);
            JSONObject overDueFilter = new JSONObject();
            // Technicians use the system overdue filter name directly. Requesters use the name
            // mapped in their filter view, which is null if the map has no such entry.
            overDueFilter.put("name", isTechnician ? "Overdue_System" :requesterFilters.get("Overdue_System"));
            slaViolationByListInfo.put("filter_by", overDueFilter);
            APIRequest newapiRequest = SDPAPIUtil.invokeListAPICall("request", slaViolationByListInfo, null, apiRequest.userId, false, false);
            // A failed list call leaves the result null, so the widget is still returned, with an
            // empty data_set.
            JSONObject apiResultJson = SDPAPIUtil.isAPICallSuccessfull(newapiRequest) ? newapiRequest.result.getResultJSON(EntityOperation.GET) : null;
            String criteria=null;
            if(apiResultJson!=null){
                JSONArray jsonArray = apiResultJson.optJSONArray("requests");
                if(jsonArray!=null){
                    for(int i=0;i<jsonArray.length();i++){
                        JSONObject dataObj = new JSONObject();
                        JSONObject obj = jsonArray.getJSONObject(i);
                        // getLong throws when a row lacks id:count. The catch below then drops the
                        // whole widget instead of skipping that row.
                        String count = String.valueOf(obj.getLong("id:count"));
                        if(paramvalue.equals("group")){
                            String groupName = obj.optString("group.name");
                            // optString yields the text "null" for a JSON null group, so that
                            // comparison sends requests with no group to the unassigned bucket.
                            if(groupName!=null && !groupName.equals("null")){
                            dataObj.put("label",groupName);
                            if(siteCriteriaAsString!=null && !siteCriteriaAsString.equals("")){
                                // The group name goes through JSONObject.quote, so quotes or
                                // backslashes in it cannot break the criteria text. The site
                                // criteria text must be one or more complete JSON objects, because
                                // it is placed inside the brackets as the first element(s).
                                criteria = "["+siteCriteriaAsString+",{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},"
                                        + "{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},{\"field\": \"group.name\","
                                        + "\"condition\": \"in\", \"values\": ["+JSONObject.quote(groupName)+"],\"logical_operator\": \"and\"}]";}
                            else{
                                criteria = "[{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},"
                                        + "{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},{\"field\": \"group.name\","
                                        + "\"condition\": \"in\", \"values\": ["+JSONObject.quote(groupName)+"],\"logical_operator\": \"and\"}]";
                            }
                            }
                            else{
                                dataObj.put("label",SDResourceBundle.getI18nMsg("sdp.request.common.notassigned"));
                                if(siteCriteriaAsString!=null && !siteCriteriaAsString.equals("")){
                                    // For the unassigned bucket, rows are matched with group "is"
                                    // null instead of by name.
                                    criteria = "["+siteCriteriaAsString+",{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},"
                                            + "{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},{\"field\": \"group\","
                                            + "\"condition\": \"is\", \"value\": null,\"logical_operator\": \"and\"}]";
                                }
                                else{
                                    criteria = "[{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},"
                                            + "{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},{\"field\": \"group\","
                                            + "\"condition\": \"is\", \"value\": null,\"logical_operator\": \"and\"}]";
                                }
                            }
                            
                        }else{
                            // For parameters other than group, each row holds a nested object with
                            // id and name. A missing id or name throws, and a missing object
                            // counts as unassigned.
                            JSONObject param_obj = obj.optJSONObject(paramvalue);
                            String name=null;
                            if(param_obj!=null){
                            Long id = param_obj.getLong("id");
                            name = param_obj.getString("name");
                            dataObj.put("label",name);
                            if(siteCriteriaAsString!=null && !siteCriteriaAsString.equals("")){
                            // Rows are matched by "<param>.id" with the id written as a string.
                            // For example, param "category" with id 5 gives field "category.id"
                            // and values ["5"].
                            criteria = "["+siteCriteriaAsString+",{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},"
                                    + "{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},{\"field\": \""+paramvalue+".id\","
                                    + "\"condition\": \"in\", \"values\": [\""+id+"\"],\"logical_operator\": \"and\"}]";
                            }
                            else{
                                criteria = "[{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},"
                                    + "{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},{\"field\": \""+paramvalue+".id\","
                                    + "\"condition\": \"in\", \"values\": [\""+id+"\"],\"logical_operator\": \"and\"}]";
                            }
                            }
                            else{
                                dataObj.put("label",SDResourceBundle.getI18nMsg("sdp.request.common.notassigned"));
                                if(siteCriteriaAsString!=null && !siteCriteriaAsString.equals("")){
                                    criteria = "["+siteCriteriaAsString+",{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},"
                                            + "{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},{\"field\": \""+paramvalue+"\","
                                            + "\"condition\": \"is\", \"value\": null,\"logical_operator\": \"and\"}]";
                                    }
                                else{
                                    criteria = "[{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},"
                                            + "{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},{\"field\": \""+paramvalue+"\","
                                            + "\"condition\": \"is\", \"value\": null,\"logical_operator\": \"and\"}]";
                                }
                            }
                        }
                    // The count is stored as text. The criteria are a JSON string, not an array,
                    // and every row shares the same filter_by object.
                    dataObj.put("value",count);
                    dataObj.put("criteria",criteria);
                    dataObj.put("filter_by",overDueFilter);
                    dataSet.put(dataObj);
                    }
                }
            }
            widget.put("widget_name",widgetName);
            widget.put("entity_path", "requests");
            widget.put("is_single_series", true);
            widget.put("data_set",dataSet);
            response.setData(widget);
        } catch (Exception ex) {
            ex.printStackTrace();
            em.addFailure(ex);
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        } finally {
            if (apiRequest.er.getMessages() != null) {
                boolean hasFailure = false;
                List<EntityMessages> msgs = apiRequest.er.getMessages();
                for (EntityMessages msg : msgs) {
                    if (MessageType.SUCCESS != msg.getFinalStatus()) {
                        hasFailure = true;
                    }
                }
                if (hasFailure) {
                    // When any earlier message in the request is not SUCCESS, those messages
                    // replace this method's own messages, so a failure recorded in em is not
                    // reported in that case.
                    response.addMessages(apiRequest.er.getMessages());
                } else {
                    response.addMessages(em);
                }
            } else {
                response.addMessages(em);
            }
        }
        return new APIResult(response);
    }

}
