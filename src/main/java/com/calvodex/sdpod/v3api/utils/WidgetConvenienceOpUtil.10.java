package com.calvodex.sdpod.v3api.utils;

import com.adventnet.client.util.web.JSUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetConvenienceOpUtil {
    private static Logger logger = Logger.getLogger(WidgetConvenienceOpUtil.class.getName());

    /**
     * Builds a chart axis label from a period type and a position. Week types give the localized
     * word for week plus the number, e.g. count 3 gives the week label followed by " 3". Types
     * ending in "year" take a 1-based month (1 is January). last_20_days takes a 0-based month
     * index. Any other type maps 1..7 to Sunday..Saturday and returns a single space outside that
     * range.
     */
    private String getColumnName(String type, int count) throws Exception {
        String[] monthNames = {
            SDResourceBundle.getI18nMsg("sdp.Jan"),
            SDResourceBundle.getI18nMsg("sdp.Feb"),
            SDResourceBundle.getI18nMsg("sdp.Mar"),
            SDResourceBundle.getI18nMsg("sdp.Apr"),
            SDResourceBundle.getI18nMsg("sdp.May"),
            SDResourceBundle.getI18nMsg("sdp.Jun"),
            SDResourceBundle.getI18nMsg("sdp.Jul"),
            SDResourceBundle.getI18nMsg("sdp.Aug"),
            SDResourceBundle.getI18nMsg("sdp.Sep"),
            SDResourceBundle.getI18nMsg("sdp.Oct"),
            SDResourceBundle.getI18nMsg("sdp.Nov"),
            SDResourceBundle.getI18nMsg("sdp.Dec")
        };
        if(type.equals("this_month") || type.equals("last_month")) {
            return (SDResourceBundle.getI18nMsg("sdp.reports.customReport.week") + " " + String.valueOf(count));
        } else if(type.endsWith("year")) {
            return monthNames[(count - 1)];
        } else if(type.endsWith("last_20_days")) {
            return monthNames[count];
        } else {
            String[] days = {
                SDResourceBundle.getI18nMsg("sdp.days.short.sun"),
                SDResourceBundle.getI18nMsg("sdp.days.short.mon"),
                SDResourceBundle.getI18nMsg("sdp.days.short.tue"),
                SDResourceBundle.getI18nMsg("sdp.days.short.wed"),
                SDResourceBundle.getI18nMsg("sdp.days.short.thu"),
                SDResourceBundle.getI18nMsg("sdp.days.short.fri"),
                SDResourceBundle.getI18nMsg("sdp.days.short.sat")
            };
            if(count > 0 && count <= 7) {
                return days[(count-1)];
            }
            return " ";
        }
    }

    private static ArrayList olaWidgetNames = new ArrayList();
    private JSONObject getListInfoForRequestWidgets(APIRequest apiRequest) throws Exception {
        return getListInfoForRequestWidgets(apiRequest, null);
    }
    private JSONObject getListInfoForRequestWidgets(APIRequest apiRequest, String widgetName) throws Exception {
        String siteStr = null;
        JSONArray group = null;
        JSONArray site = null;
        if(apiRequest.inputData.getInputJSON() != null) {
            JSONObject inputJson = apiRequest.inputData.getInputJSON();
            site = inputJson.optJSONArray("site");
            group = inputJson.optJSONArray("group");
        }
        // Only the first site in the input is used; any further entries are ignored.
        if(site != null && !site.isEmpty() && site.length() > 0) {
            JSONObject siteObj = (JSONObject) site.get(0);
            Long site_id = siteObj.getLong("id");
            siteStr = site_id.toString();
        }
        // With no usable site id, "-2" is used when sites are enabled and "-1" otherwise. The "-2"
        // value then makes groups match by name instead of by id.
        if(siteStr == null || (siteStr != null && siteStr.equals("null" )) || siteStr == "") {
            if(ServiceDeskUtil.getInstance().isSiteEnabled()) {
                siteStr = "-2";
            } else {
                siteStr = "-1";
            }
        }
        HashMap<Long, String> queueMap = new HashMap<>();
        HashMap<Long, String> queueMapEncoded = new HashMap<>();
        if(group != null && !group.isEmpty() && group.length() > 0) {
            // Under "-2", group criteria compare names, so each id is resolved through
            // getAllQueues. Every requested id must be present there, or the replaceAll call
            // throws NullPointerException.
            if(siteStr.equals("-2")) {
                Hashtable groupHash = QueueUtil.getInstance().getAllQueues();
                XSSEncoder xssEncoder = XSSEncoder.getInstance();
                for(int i = 0; i < group.length(); i++) {
                    JSONObject jObj = (JSONObject) group.get(i);
                    Long id = jObj.getLong("id");
                    // Literal '%' becomes "%25" before JS escaping and URL encoding, and '+' is
                    // turned back into a space afterwards. Only the string form of the criteria
                    // uses these encoded names.
                    queueMapEncoded.put(id, xssEncoder.encodeURL(JSUtil.getEscapedString(((String) groupHash.get(id)).replaceAll("%","%25"))).replaceAll("\\+", " "));
                    queueMap.put(id, (String) groupHash.get(id));
                }
            } else {
                // Outside "-2", criteria compare ids, so names are left empty.
                for(int i = 0; i < group.length(); i++) {
                    JSONObject jObj = (JSONObject) group.get(i);
                    Long id = jObj.getLong("id");
                    queueMap.put(id,"");
                    queueMapEncoded.put(id,"");
                }
            }
        }
        // Always the first 100 rows, with the total count requested as well.
        JSONObject listInfo = new JSONObject();
        listInfo.put("start_index", 1);
        listInfo.put("end_index", 100);
        listInfo.put("row_count", 100);
        listInfo.put("get_total_count", true);
        JSONArray searchCriteria = new JSONArray();
        String siteGroupcriteriaStr = null;
        // A null site criterion leaves the search without a site filter.
        JSONObject site_crit = getSiteCriteriaAsJsonObject(siteStr);
        if(site_crit != null) {
            searchCriteria.put(site_crit);
            siteGroupcriteriaStr = site_crit.toString();
        }
        // Two group criteria are built from the same ids. The plain one goes into search_criteria
        // and the encoded one only into site_criteria_as_str.
        if(queueMap != null && !queueMap.isEmpty() && queueMap.size() > 0) {
            JSONObject groupCrit = getGroupJsonCriteria(siteStr, queueMap, widgetName);
            JSONObject groupCritEncoded = getGroupJsonCriteria(siteStr, queueMapEncoded, widgetName);
            if(groupCrit != null) {
                searchCriteria.put(groupCrit);
                if(siteGroupcriteriaStr != null) {
                    // Parts are joined with a bare comma and no enclosing brackets, so the string
                    // is not a JSON array.
                    siteGroupcriteriaStr = siteGroupcriteriaStr + "," + groupCritEncoded.toString();
                } else {
                    siteGroupcriteriaStr = groupCritEncoded.toString();
                }
            }
        }
        listInfo.put("search_criteria", searchCriteria);
        listInfo.put("site_criteria_as_str", siteGroupcriteriaStr);
        return listInfo;
    }
    private String getSiteGroupCriteriaAsString(APIRequest apiRequest, String widgetName) throws Exception {
        return getListInfoForRequestWidgets(apiRequest, widgetName).optString("site_criteria_as_str");
    }
    
    private JSONObject getGroupJsonCriteria(String siteId, HashMap<Long, String> queueMap, String widgetName) throws Exception {
        JSONObject group_crit = new JSONObject();
        String groupParamKey = "group";
        // Widgets listed in olaWidgetNames filter on ola_group instead of group.
        if(widgetName!=null && olaWidgetNames.contains(widgetName))
        {
            groupParamKey="ola_group";
            
        }
        group_crit.put("field", groupParamKey+".id");
        group_crit.put("condition", "in");
        group_crit.put("logical_operator", "and");
        // The field set above is replaced with name matching for "-2". Values are then group
        // names; otherwise they are group ids.
        if("-2".equals(siteId)) {
            group_crit.put("field", groupParamKey+".name");
            ArrayList<String> groupNamesList= new ArrayList<>(queueMap.values());
            group_crit.put("values",groupNamesList);
        } else {
           ArrayList<Long> groupIDList= new ArrayList<>(queueMap.keySet());
            group_crit.put("values",groupIDList);
        }
        return group_crit;
    }
    /**
     * Maps each system filter name to a requester view. Requester-scoped views are the default and
     * are kept when the user has no UserManager row or an unmatched role. Role 1 switches to
     * department views, 2 to site views, 4 to all, and 3 to account views only under an MSP
     * license.
     */
    public HashMap getRequesterFilterView() throws Exception{
        Long userID = ServiceDeskUtil.getInstance().getUserId();
		HashMap<String, String> requester_filters = new HashMap<String, String>();
        requester_filters.put("Unassigned_System","Open_Requester");
        requester_filters.put("Overdue_System_Today","All_Pending_Requester");
        requester_filters.put("Open_System","Open_Requester");
        requester_filters.put("Overdue_System","Overdue_Requester");
        requester_filters.put("All_Requests","All_Requester");
        requester_filters.put("All_Completed","All_Completed_Requester");
        requester_filters.put("Onhold_System","Onhold_Requester");
        Criteria crDept = new Criteria(Column.getColumn("UserManager", "USERID"), userID, 0);
        crDept = crDept.and(Column.getColumn("UserManager", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0);
        DataObject deptDO = DataAccessUtil.getInstance().get("UserManager", crDept);
        if(!deptDO.isEmpty()){
            // The value is unboxed in the comparisons below, so a null MANAGERROLE throws
            // NullPointerException.
            Integer managerRole = (Integer)deptDO.getFirstValue("UserManager", "MANAGERROLE");
            if(managerRole == 1) {
                requester_filters.put("Unassigned_System","Open_Department");
                requester_filters.put("Overdue_System_Today","Pending_Department");
                requester_filters.put("Open_System","Open_Department");
                requester_filters.put("Overdue_System","Overdue_Department");
                requester_filters.put("All_Requests","All_Department");
                requester_filters.put("All_Completed","Completed_Department");
                requester_filters.put("Onhold_System","Onhold_Department");
            }
            else if(managerRole == 2) {
                requester_filters.put("Unassigned_System","Open_Site");
                requester_filters.put("Overdue_System_Today","Pending_Site");
                requester_filters.put("Open_System","Open_Site");
                requester_filters.put("Overdue_System","Overdue_Site");
                requester_filters.put("All_Requests","All_Site");
                requester_filters.put("All_Completed","Completed_Site");
                requester_filters.put("Onhold_System","Onhold_Site");
            }
            else if(ServiceDeskUtil.getInstance().isMSPLicense() && managerRole == 3) {
                requester_filters.put("Unassigned_System","Open_Account");
                requester_filters.put("Overdue_System_Today","Pending_Account");
                requester_filters.put("Open_System","Open_Account");
                requester_filters.put("Overdue_System","Overdue_Account");
                requester_filters.put("All_Requests","All_Account");
                requester_filters.put("All_Completed","Completed_Account");
                requester_filters.put("Onhold_System","Onhold_Account");
            }
            else if(managerRole == 4) {
                requester_filters.put("Unassigned_System","Open_All");
                requester_filters.put("Overdue_System_Today","Pending_All");
                requester_filters.put("Open_System","Open_All");
                requester_filters.put("Overdue_System","Overdue_All");
                requester_filters.put("All_Requests","Requests_All");
                requester_filters.put("All_Completed","Completed_All");
                requester_filters.put("Onhold_System","Onhold_All");
            }
        }
        return requester_filters;
    }
    public APIResult getRemovedTableGraphWidgets(APIRequest apiRequest) {
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");
		
		try {
			// Admins and site admins also see public widgets, not only their own.
			boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin");
            JSONArray searchCrit = new JSONArray();

            JSONObject createdByCrit = new JSONObject();
            createdByCrit.put("field", "created_by");
            createdByCrit.put("value", "$(current_user)");
            createdByCrit.put("condition", "is");
            createdByCrit.put("logical_operator", "and");

            JSONObject dashIdCrit = new JSONObject();
            dashIdCrit.put("field", "dashboard_id");
            // Only widgets with no dashboard count as removed.
            dashIdCrit.put("value", JSONObject.NULL);
            dashIdCrit.put("condition", "is");
            dashIdCrit.put("logical_operator", "and");

            JSONObject widgetType = new JSONObject();
            widgetType.put("field", "widget_type");
            String[] types = {"Table", "Graph"};
            widgetType.put("values", types);
            widgetType.put("condition", "in");
            widgetType.put("logical_operator", "and");

            if(isAdmin) {
                JSONObject publicCrit = new JSONObject();
                publicCrit.put("field", "is_public");
                publicCrit.put("value", true);
                publicCrit.put("condition", "is");
                publicCrit.put("logical_operator", "or");

                JSONArray children = new JSONArray();
                children.put(publicCrit);
                // Nesting the public criterion under created_by with "or" yields "created by me or
                // public". That group is then combined with the other criteria.
                createdByCrit.put("children", children);
            }

            searchCrit.put(dashIdCrit);
			searchCrit.put(widgetType);
			searchCrit.put(createdByCrit);

            JSONObject listInfo = new JSONObject();
			listInfo.put("search_criteria", searchCrit);
			listInfo.put("row_count", 100);

            APIRequest removedWidgetRequest = SDPAPIUtil.invokeListAPICall("widget", listInfo, null, apiRequest.userId , false, false);
            JSONObject resultJSON = removedWidgetRequest.result.getResultJSON(EntityOperation.GET);
            response.setData(resultJSON);
        }
		catch(Exception ex) {
			ex.printStackTrace(); 
			em.addFailure(ex);
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
		return new APIResult(response);
    }

    /**
     * A module parameter such as "request/_total_count" is cut to "request" and runs the count
     * operation with the whole input JSON as list info. Any other module runs a list call with the
     * input's list_info object.
     */
    public APIResult getTableGraphData(APIRequest apiRequest) throws Exception {
        JSONObject listInfo = apiRequest.inputData.getInputJSON().optJSONObject("list_info");
        APIRequest moduleRequest;
        String module = ((String[])apiRequest.inputData.getParams().get("module"))[0]; 
        if(module.indexOf("_total_count")!=-1) {
            module =  module.split("/")[0];
            listInfo = apiRequest.inputData.getInputJSON();
            moduleRequest = SDPAPIUtil.invokeConvenienceOperation(module, null, null, EntityOperation.GET, listInfo, apiRequest.userId, "_total_count", null, false, false, false, false, null, false);
        } else {
        	moduleRequest = SDPAPIUtil.invokeListAPICall(module, listInfo, null, apiRequest.userId, false, false);
        }
        
        return moduleRequest.result;
    }
}
