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

/**
 * Builds request dashboard widgets from grouped request list calls. Each group count becomes a
 * data point with the criteria and filter needed to open the matching request list.
 */
public class WidgetConvenienceOpUtil {

    private static Logger logger = Logger.getLogger(WidgetConvenienceOpUtil.class.getName());

    private APIResult getUnassignedOpenRequests(APIRequest apiRequest, String widgetName, boolean isTechnician) {
        JSONObject widget = new JSONObject();
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");
        JSONArray dataSet = new JSONArray();
        try {
        	HashMap<String, String> requesterFilters=getRequesterFilterView();
            JSONObject unassignedOpenListInfo = getListInfoForRequestWidgets(apiRequest);
            JSONArray unassignedOpenSearchCriteria = unassignedOpenListInfo.optJSONArray("search_criteria");
            String siteCriteriaAsString = unassignedOpenListInfo.optString("site_criteria_as_str");
            // The site criteria string is kept locally and removed before the list call, so the
            // list call gets only query fields. It is later spliced into each data point's
            // drill-down criteria.
            unassignedOpenListInfo.remove("site_criteria_as_str");
            JSONArray group_by = new JSONArray();
            group_by.put("status");
            unassignedOpenListInfo.put("group_by", group_by);
            JSONObject status_crit = new JSONObject();
            status_crit.put("field","status.internal_name");
            status_crit.put("condition","is");
            status_crit.put("value","open");
            status_crit.put("logical_operator", "and");
            // optJSONArray returns the array held inside the list info, so this appends in place.
            // If the list info has no search_criteria array, this throws and the catch reports a
            // failure.
            unassignedOpenSearchCriteria.put(status_crit);
            unassignedOpenListInfo.put("search_criteria", unassignedOpenSearchCriteria);
            JSONObject unAssignedFilter=new JSONObject();
            // For requesters, "unassigned" is expressed as extra search criteria: pending status
            // and no technician. The filter name from the requester map is only attached to the
            // returned data points. For technicians, the named system filter is sent with the list
            // call and no extra criteria are added.
            if (!isTechnician){
                JSONArray pending_arr=new JSONArray();
                pending_arr.put("$(is_pending)");
                JSONArray tech_arr=new JSONArray();
                tech_arr.put("$(none)");
                JSONObject crit1 = new JSONObject();
                crit1.put("field","status");
                crit1.put("condition","in");
                crit1.put("values",pending_arr);
                crit1.put("logical_operator", "and");
                unassignedOpenSearchCriteria.put(crit1);
                JSONObject crit2 = new JSONObject();
                crit2.put("field","technician");
                crit2.put("condition","is");
                crit2.put("values",tech_arr);
                crit2.put("logical_operator", "and");
                unassignedOpenSearchCriteria.put(crit2);
                unassignedOpenListInfo.put("search_criteria", unassignedOpenSearchCriteria);
                unAssignedFilter.put("name",requesterFilters.get("Unassigned_System"));
            }else{
                unAssignedFilter.put("name","Unassigned_System");
                unassignedOpenListInfo.put("filter_by",unAssignedFilter);
            }

            APIRequest newapiRequest = SDPAPIUtil.invokeListAPICall("request", unassignedOpenListInfo, null, apiRequest.userId, false, false);
            JSONObject apiResultJson = SDPAPIUtil.isAPICallSuccessfull(newapiRequest) ? newapiRequest.result.getResultJSON(EntityOperation.GET) : null;
            JSONArray jsonArray = apiResultJson.optJSONArray("requests");
            JSONArray dataSet1 = new JSONArray();
                // Each element is one status group carrying its count in "id:count". Every group
                // becomes a point with the same unassigned label.
                if (jsonArray != null && !jsonArray.isEmpty()) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject dataObj = new JSONObject();
                        String criteria=null;
                        JSONObject obj = jsonArray.getJSONObject(i);
                        String count = String.valueOf(obj.getLong("id:count"));
                        if(siteCriteriaAsString != null && !siteCriteriaAsString.equals("")){
                            // Criteria are built as JSON array text. The site string is inserted
                            // between "[" and ",", so it must be one or more comma-separated JSON
                            // objects without enclosing brackets. For example, site "{A}" gives
                            // "[{A},{status in open},{technician is none}]".
                            criteria = "[" + siteCriteriaAsString + "," + "{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(open_status)\"]}"+","+"{\"logical_operator\": \"and\",\"field\": \"technician\",\"condition\": \"is\",\"values\": [\"$(none)\"]}]";
                        }
                        else {
                            criteria = "[" + "{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(open_status)\"]}"+","+"{\"logical_operator\": \"and\",\"field\": \"technician\",\"condition\": \"is\",\"values\": [\"$(none)\"]}]";
                        }
                        dataObj.put("label", SDResourceBundle.getI18nMsg("sdp.requests.common.unAssign"));
                        dataObj.put("value", count);
                        dataObj.put("criteria", criteria);
                        dataObj.put("filter_by",unAssignedFilter);
                        dataSet1.put(dataObj);
                    }
                }else {
                    // An empty or absent result still yields one zero-valued point, so the series
                    // is never empty. It carries no criteria or filter_by to drill into.
                    JSONObject dataObj = new JSONObject();
                    dataObj.put("label", SDResourceBundle.getI18nMsg("sdp.requests.common.unAssign"));
                    dataObj.put("value", "0");
                    dataSet1.put(dataObj);
                }
                JSONObject data1 = new JSONObject();
                data1.put("series_name", "UnAssigned");
                data1.put("data", dataSet1);
                dataSet.put(data1);

            // A fresh list info is needed because the first one was mutated. Its search criteria,
            // group_by and possibly filter_by would otherwise carry into the open-requests call.
            JSONObject openListInfo = getListInfoForRequestWidgets(apiRequest);
            JSONArray openSearchCriteria = openListInfo.optJSONArray("search_criteria");
            // The site string is re-read because the fresh list info carries its own copy, which
            // must also be removed before the call.
            siteCriteriaAsString = openListInfo.optString("site_criteria_as_str");
            openListInfo.remove("site_criteria_as_str");
            group_by = new JSONArray();
            group_by.put("status");
            openListInfo.put("group_by", group_by);
            JSONObject openFilter=new JSONObject();
            // With technician access, the system filter name is used as is. Otherwise, the
            // requester-specific name is looked up in the requester filter map.
            openFilter.put("name",isTechnician? "Open_System" :requesterFilters.get("Open_System"));
            openListInfo.put("filter_by",openFilter);

            newapiRequest = SDPAPIUtil.invokeListAPICall("request", openListInfo, null, apiRequest.userId, false, false);
            apiResultJson = SDPAPIUtil.isAPICallSuccessfull(newapiRequest) ? newapiRequest.result.getResultJSON(EntityOperation.GET) : null;
            jsonArray = apiResultJson.optJSONArray("requests");
            JSONArray dataSet2 = new JSONArray();
            if (jsonArray != null && !jsonArray.isEmpty()) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject dataObj = new JSONObject();
                    String criteria=null;
                    JSONObject obj = jsonArray.getJSONObject(i);
                    String count = String.valueOf(obj.getLong("id:count"));
                    if(siteCriteriaAsString != null && !siteCriteriaAsString.equals("")){
                        criteria = "[" + siteCriteriaAsString + "," + "{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(open_status)\"]}]";
                    }
                    else {
                        criteria = "[" + "{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(open_status)\"]}]";
                    }
                    dataObj.put("label","Open");
                    dataObj.put("value", count);
                    dataObj.put("criteria", criteria);
                    dataObj.put("filter_by",openFilter);
                    dataSet2.put(dataObj);
                }
            }else {
                JSONObject dataObj = new JSONObject();
                dataObj.put("label","Open");
                dataObj.put("value", "0");
                dataSet2.put(dataObj);
            }
            JSONObject data2 = new JSONObject();
            data2.put("series_name", "Open");
            data2.put("data", dataSet2);
            dataSet.put(data2);

            widget.put("widget_name", widgetName);
            widget.put("entity_path", "requests");
            // Two separate series objects are returned, each with series_name and a data array,
            // hence not single series.
            widget.put("is_single_series", false);
            widget.put("data_set", dataSet);

            response.setData(widget);
        } catch (Exception ex) {
            ex.printStackTrace();
            em.addFailure(ex);
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        } finally {
            // Once any message already on the incoming request is not SUCCESS, those messages are
            // added instead of em, so a failure caught in this method is then not reported. This
            // block runs after an exception too, and the response is still returned, without data
            // in that case.
            if (apiRequest.er.getMessages() != null) {
                boolean hasFailure = false;
                List<EntityMessages> msgs = apiRequest.er.getMessages();
                for (EntityMessages msg : msgs) {
                    // A single non-success status is enough. The loop does not stop early but the
                    // outcome is the same.
                    if (MessageType.SUCCESS != msg.getFinalStatus()) {
                        hasFailure = true;
                    }
                }
                if (hasFailure) {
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

    /**
     * One list call grouped by is_overdue over open requests produces two series. One is SLA
     * violated, holding the overdue count, and the other is Open, holding the total.
     */
    private APIResult getSLAViolatedRequests(APIRequest apiRequest, String widgetName, boolean isTechnician) {
        JSONObject widget = new JSONObject();
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");
        JSONArray dataSet = new JSONArray();
        try {
            HashMap<String, String> requesterFilters=getRequesterFilterView();
            JSONObject slaViolatedListInfo = getListInfoForRequestWidgets(apiRequest);
            JSONArray slaViolatedSearchCriteria = slaViolatedListInfo.optJSONArray("search_criteria");
            String siteCriteriaAsString = slaViolatedListInfo.optString("site_criteria_as_str");
            slaViolatedListInfo.remove("site_criteria_as_str");
            JSONArray group_by = new JSONArray();
            group_by.put("is_overdue");
            slaViolatedListInfo.put("group_by", group_by);
            slaViolatedListInfo.put("search_criteria", slaViolatedSearchCriteria);
            JSONObject openFilter=new JSONObject();
            openFilter.put("name",isTechnician? "Open_System" :requesterFilters.get("Open_System"));
            slaViolatedListInfo.put("filter_by", openFilter);
            APIRequest newapiRequest = SDPAPIUtil.invokeListAPICall("request", slaViolatedListInfo, null, apiRequest.userId, false, false);
            JSONObject apiResultJson = SDPAPIUtil.isAPICallSuccessfull(newapiRequest) ? newapiRequest.result.getResultJSON(EntityOperation.GET) : null;
            if(apiResultJson != null) {
                JSONArray requestsArray = apiResultJson.optJSONArray("requests");
                JSONArray overdueDataSet = new JSONArray();
                JSONArray openDataSet = new JSONArray();
                String overdueCriteria = null, openCriteria = null;
                JSONObject overdueData = new JSONObject();
                JSONObject openData = new JSONObject();
                int openCount = 0, overDueCount = 0;
                if (requestsArray != null && !requestsArray.isEmpty()) {
                    for (int i = 0; i < requestsArray.length(); i++) {
                        JSONObject obj = requestsArray.getJSONObject(i);
                        // optBoolean yields false when is_overdue is missing or not a boolean, so
                        // such a group counts only toward open.
                        Boolean isOverdue = obj.optBoolean("is_overdue");
                        String count = String.valueOf(obj.getLong("id:count"));
                        // Open is the sum over every is_overdue group, so it includes overdue
                        // requests. For groups true:3 and false:5, the overdue value is 3 and the
                        // open value is 8. A count beyond int range makes parseInt throw, which
                        // lands in the catch.
                        openCount = openCount + Integer.parseInt(count);
                        if (isOverdue) {
                            // Assigned rather than added: this relies on at most one group having
                            // is_overdue true.
                            overDueCount = Integer.parseInt(count);
                        }
                    }
                }

                if (siteCriteriaAsString != null && !siteCriteriaAsString.equals("")) {
                    overdueCriteria = "[" + siteCriteriaAsString + "," + "{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]}" + "]";
                } else {
                    overdueCriteria = "[" + "{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]}" + "]";
                }
                overdueData.put("label", SDResourceBundle.getI18nMsg("sdp.request.listview.slaoverdue"));
                overdueData.put("value", overDueCount);
                overdueData.put("criteria", overdueCriteria);
                overdueData.put("filter_by",openFilter);
                overdueDataSet.put(overdueData);
                JSONObject slaViolatedJsonData = new JSONObject();
                slaViolatedJsonData.put("series_name", "SLA violated");
                slaViolatedJsonData.put("data", overdueDataSet);
                dataSet.put(slaViolatedJsonData);

                // Without site criteria, openCriteria stays null. org.json's put with a null value
                // removes the key, so the open point then has no "criteria" entry.
                if (siteCriteriaAsString != null && !siteCriteriaAsString.equals("")) {
                    openCriteria = "[" + siteCriteriaAsString + "]";
                }
                openData.put("label", "Open");
                openData.put("value", openCount);
                openData.put("criteria", openCriteria);
                openData.put("filter_by",openFilter);
                openDataSet.put(openData);
                JSONObject openJsonData = new JSONObject();
                openJsonData.put("series_name", "Open");
                openJsonData.put("data", openDataSet);
                dataSet.put(openJsonData);

                widget.put("widget_name", widgetName);
                widget.put("entity_path", "requests");
                widget.put("is_single_series", false);
                widget.put("data_set", dataSet);
            }
            // Reached even when the list call failed. In that case widget is still the empty
            // object and the data set is never attached.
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

    /**
     * One list call over open requests grouped by the given field. It yields a single series with
     * one point per distinct field value.
     */
    private APIResult getOpenRequestsByParameter(APIRequest apiRequest, String paramvalue, String widgetName, boolean isTechnician) {
        JSONObject widget = new JSONObject();
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");
        JSONArray dataSet = new JSONArray();
        try {
            HashMap<String, String> requesterFilters=getRequesterFilterView();
            JSONObject openListInfo = getListInfoForRequestWidgets(apiRequest);
            JSONArray openSearchCriteria = openListInfo.optJSONArray("search_criteria");
            String siteCriteriaAsString = openListInfo.optString("site_criteria_as_str");
            openListInfo.remove("site_criteria_as_str");
            JSONArray group_by = new JSONArray();
            group_by.put(paramvalue);
            openListInfo.put("group_by", group_by);
            JSONObject openFilter=new JSONObject();
            openFilter.put("name",isTechnician? "Open_System" :requesterFilters.get("Open_System"));
            openListInfo.put("filter_by",openFilter);
            APIRequest newapiRequest = SDPAPIUtil.invokeListAPICall("request", openListInfo, null, apiRequest.userId, false, false);
            JSONObject apiResultJson = SDPAPIUtil.isAPICallSuccessfull(newapiRequest) ? newapiRequest.result.getResultJSON(EntityOperation.GET) : null;
            if(apiResultJson != null) {
                JSONArray jsonArray = apiResultJson.optJSONArray("requests");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject dataObj = new JSONObject();
                    String criteria=null;
                    JSONObject obj = jsonArray.getJSONObject(i);
                    String count = String.valueOf(obj.getLong("id:count"));
                    // A group whose field value is absent gets the "not assigned" label. Its
                    // drill-down matches pending status and the field being null, rather than open
                    // status and an id.
                    JSONObject param_obj = obj.optJSONObject(paramvalue);
                    String name=null;
                    if (param_obj != null) {
                        Long id = param_obj.getLong("id");
                        name = param_obj.getString("name");
                        dataObj.put("label", name);
                        if(siteCriteriaAsString != null && !siteCriteriaAsString.equals("")) {
                            // paramvalue is spliced into the field name. For example, paramvalue
                            // "priority" and id 5 give {"field": "priority.id","condition":
                            // "in","values": ["5"],...}. Each group object must therefore carry id
                            // and name under that key, or getLong/getString throws.
                            criteria = "[" + siteCriteriaAsString + "," + "{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(open_status)\"]}" + "," + "{\"field\": \"" + paramvalue + ".id" + "\",\"condition\": \"in\", \"values\": [\"" + id + "\"],\"logical_operator\": \"and\"}" + "]";
                        }else{
                            criteria = "[" + "{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(open_status)\"]}" + "," + "{\"field\": \"" + paramvalue + ".id" + "\",\"condition\": \"in\", \"values\": [\"" + id + "\"],\"logical_operator\": \"and\"}" + "]";
                        }
                    } else {
                        dataObj.put("label", SDResourceBundle.getI18nMsg("sdp.request.common.notassigned"));
                        if(siteCriteriaAsString != null && !siteCriteriaAsString.equals("")) {
                            criteria = "[" + siteCriteriaAsString + "," + "{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]}" + "," + "{\"field\": \"" + paramvalue + "\",\"condition\": \"is\", \"value\": null,\"logical_operator\": \"and\"}" + "]";
                        }
                        else{
                            criteria = "[" + "{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]}" + "," + "{\"field\": \"" + paramvalue + "\",\"condition\": \"is\", \"value\": null,\"logical_operator\": \"and\"}" + "]";
                        }
                    }
                    dataObj.put("value",count);
                    dataObj.put("criteria",criteria);
                    dataObj.put("filter_by",openFilter);
                    dataSet.put(dataObj);
                }
            }
            widget.put("widget_name", widgetName);
            widget.put("entity_path", "requests");
            // Points go directly into data_set with no series wrapper, which is what single series
            // marks.
            widget.put("is_single_series", true);
            widget.put("data_set", dataSet);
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
