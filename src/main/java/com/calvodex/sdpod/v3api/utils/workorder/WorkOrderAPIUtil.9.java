package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.servlet.util.RequestSummaryUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.sdpapi.v3.util.links.LinksAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAPIUtil {

    private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());

    /**
     * Builds the detail JSON for one request: a GET of the request followed by each key listed in
     * "includes". fromApproval marks the call as coming from an approval and changes which user
     * paths apply.
     */
    public JSONObject getRequestDetailsJSON(HttpServletRequest request, Long woId, DataObject woDO, SDPAPIForm form, boolean fromApproval) {
        JSONObject responseObj = new JSONObject();
        JSONObject input = form.getAPIInputData();
        String entityName = "request";
        logger.log(Level.FINE, "RequestAPI::getRequestDetails :Input "+input);
        boolean isTech = false, isSystemUser = false;
        try {
            Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
            boolean skipValidation = false;
            // With no user in the API context, calls run as the system user with validation
            // skipped. The system user is also never treated as a technician.
            if (userId == null) {                                                                  //No user in API context: act as system user
                userId = HdServiceDeskUtil.getInstance().getSystemUser();
                isSystemUser = true;
                skipValidation = true;
            } else {
                isTech = HdServiceDeskUtil.getInstance().isTechnicianInAPIContext();
            }
            Long templateId = (Long) woDO.getFirstValue("WorkOrder","TEMPLATEID");
            WorkOrderTransientObject woTransientObj = new WorkOrderTransientObject();
            woTransientObj.setRequestTemplateId(templateId);
            woTransientObj.setIsAddRecentItemsEnabled(true);
            if (request!=null) {
                // The approval parameter or flag wins over nmi_preview, and only one of the two
                // modes is set.
                if (request.getParameter("APPROVAL_KEY") != null || fromApproval) {
                    woTransientObj.setFromApproval(true);
                } else if (request.getParameter("nmi_preview") != null) {
                    woTransientObj.setNMIPreview(true);
                }
            }
            HashMap transientMap = new HashMap();
            transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTransientObj);
            EntityLocator.getEntityHandler(Entity.getByName("request"));
            APIRequest apiRequest = SDPAPIUtil.invokeAPICall(entityName, woId, EntityOperation.GET, null, null, null,
                    null, Boolean.TRUE, Boolean.valueOf(skipValidation), Boolean.FALSE, userId, Boolean.valueOf(false), transientMap, Boolean.valueOf(false));
            responseObj = apiRequest.er.getResultJSON(EntityOperation.GET);
            if (responseObj.has("response_status")) {
                JSONObject output = responseObj.getJSONObject("response_status");
                String status = output.getString("status");
                // A failed first GET is returned as is. No includes run and current_time is not
                // added.
                if ("failed".equals(status)) {                                                      //Return the failed response as is
                    logger.log(Level.SEVERE, "RequestAPI::getRequestDetails :Error Occured {0}", responseObj);
                    return responseObj;
                }
            }
            
            // Mobile clients get the BCC flag as a string inside the request object.
            if (form.isMobileClient()) {
                responseObj.getJSONObject("request").put("bcc_request", String.valueOf(MailAPI.getInstance().isBccMail(woId)));
            }
            
            // The bean from the first GET is stored as the old bean on the same transient object
            // held in transientMap. Later calls that receive transientMap therefore see it.
            woTransientObj.setOldWOBean((WorkOrder) apiRequest.er.getData());
                        // The bundle goes both into transientMap and onto the thread-local. This
                        // covers code that reads it from either place.
                        SDResourceBundle bnd = new SDResourceBundle(request);
                    transientMap.put("SDResourceBundle",bnd);  //No I18N
                    MDHThreadLocal.setAdditionalInfo("SDResourceBundle",bnd);  //No I18N
            
            JSONObject requestGet = responseObj.getJSONObject("request");
            if(requestGet.has("status"))
            {
                    JSONObject statusObjRes = requestGet.getJSONObject("status");     //No I18N
                    // The status in the response is enriched from the status definitions with
                    // stop_timer, in_progress, internal_name and deleted. It stays unchanged when
                    // no definition data is available.
                    EntityBeanObject statusObj = EntityBeanObject.getNewBeanObject(Entity.getByName("status"),statusObjRes);
                    Long statusId = statusObj.getLong("id");
                            DataObject statDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
                    if(statDO!=null && statDO.containsTable("StatusDefinition")) {
                        Row row = statDO.getRow("StatusDefinition",new Criteria(Column.getColumn("StatusDefinition","STATUSID"),statusId,0));
                        statusObj.put("stop_timer",(Boolean)row.get("STATUSSTOPCLOCK"));
                        statusObj.put("in_progress",(Boolean)row.get("ISPENDING"));
                        statusObj.put("internal_name",(String)row.get("INTERNALNAME"));
                        statusObj.put("deleted",(Boolean)row.get("ISDELETED"));
                        requestGet.put("status", statusObj);
                    }
            }
            
            JSONArray inputArr = new JSONArray();
            // Includes in the input body take precedence over the "includes" request parameter.
            // The parameter must be JSON array text such as ["metainfo","summary"]; text that does
            // not parse throws and lands in the outer catch.
            if (input.has("includes")) {
                inputArr = input.getJSONArray("includes");
            } else if(request!=null){
                String include = request.getParameter("includes");
                if (include != null) {
                    inputArr = new JSONArray(include);
                }
            }
            logger.log(Level.FINE, "RequestAPI::getRequestDetails :InputArr {0}", inputArr);

            // MSP template handling runs on the main response before any include is added.
            if (ServiceDeskUtil.isMSPLicense()) {
                handleTemplateResponseForMSP(responseObj);
            }

            if (inputArr != null) {
                for (int i = 0; i < inputArr.length(); i++) {
                    String key = inputArr.get(i).toString();
                    // Each include has its own try. A failing key is logged and left out of the
                    // response while the remaining keys are still processed.
                    try {
                        // "metainfo" and "request_template" are handled here only and never reach
                        // the user-type checks below.
                        if ("metainfo".equals(key)) {
                            apiRequest = SDPAPIUtil.invokeAPICall(entityName, woId, EntityOperation.GET, null, null, "metainfo",
                                    null, Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, userId, Boolean.valueOf(false), transientMap, Boolean.valueOf(false));
                            JSONObject data = (JSONObject) apiRequest.er.getData();
                            if (data.has("fields")) {
                                responseObj.put("metainfo", data.get("fields"));
                            }
                        } else if ("request_template".equals(key)) {
                            HashMap parent = new HashMap();
                            parent.put("entity", "request_template_request");
                            parent.put("id", woId);
                            LinkedList inputLinkedList = new LinkedList();
                            inputLinkedList.add(parent);
                            JSONObject inputForTemplate = new JSONObject();
                            if (fromApproval) {
                                inputForTemplate.put("fromApproval",true);
                            }
                            JSONObject templateDetails = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("GET", inputLinkedList, inputForTemplate);
                            if (templateDetails.has("request_templates")) {
                                JSONArray tempArray = templateDetails.getJSONArray("request_templates");
                                // Only the first template of the returned array is kept.
                                responseObj.put("request_template", tempArray.get(0));
                            }
                        } else {
                        if("priority_matrices".equals(key)) {
                            NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo("/priority_matrices");
                            JSONObject listInfo = new JSONObject();
                            int start_index= 1;
                            Boolean hasMore;
                            JSONArray priorityJsonArr = new JSONArray();
                            // Priority matrices are read in pages of 100, with start_index 1, 101,
                            // 201 and so on, until list_info.has_more_rows is absent or false.
                            // Every page is appended to one array, which is added only if it is
                            // non-empty.
                            do {
                            listInfo.put("list_info",new JSONObject().put("row_count", 100).put("start_index",start_index));
                            APIRequest priorityMatrixJSONReq = SDPAPIUtil.invokeAPICall("priority_matrix", null, EntityOperation.GET, listInfo, navInfo,
                            null, Boolean.TRUE, userId, Boolean.valueOf(false), null);
                            JSONObject priorityJSON = (JSONObject) priorityMatrixJSONReq.result.getResultJSON(EntityOperation.GET);
                            hasMore = priorityJSON.optJSONObject("list_info").optBoolean("has_more_rows");
                            start_index += 100;
                            if (priorityJSON.has("priority_matrices")) {
                                priorityJsonArr.putAll(priorityJSON.getJSONArray("priority_matrices"));
                            }
                            } while(hasMore);
                            if (!priorityJsonArr.isEmpty()) {
                                responseObj.put("priority_matrices",priorityJsonArr);
                            }
                        } else if("csi_model".equals(key)){
                            APIRequest csiJSONReq = SDPAPIUtil.invokeAPICall("category", null, EntityOperation.GET, null, null,
                            "get_csi_model", Boolean.TRUE, userId, Boolean.valueOf(false), null);
                            JSONObject csiJSON = (JSONObject) csiJSONReq.result.getResultJSON(EntityOperation.GET);
                            if(csiJSON.has("csi_model")){
                                responseObj.put("csi_model", csiJSON.getJSONObject("csi_model"));
                            }
                        } else if("requester_detail".equals(key)){
                                Long requesterId = (Long)woDO.getFirstValue("WorkOrder","REQUESTERID");
                                // Requester details need two calls: the user itself, then its
                                // metainfo. The combined object is added only when the first call
                                // returns a "user".
                                apiRequest = SDPAPIUtil.invokeAPICall("user",requesterId, EntityOperation.GET, null, null, null
                                , null, Boolean.TRUE, Boolean.valueOf(true), Boolean.TRUE, userId, Boolean.valueOf(false),transientMap, Boolean.valueOf(false));
                                JSONObject userData = (JSONObject)apiRequest.er.getResultJSON(EntityOperation.GET);
                                if(userData.has("user"))
                                {
                                    JSONObject reqstrData = new JSONObject();
                                    apiRequest = SDPAPIUtil.invokeAPICall("user",requesterId, EntityOperation.GET, null, null, "metainfo"
                                    , null, Boolean.TRUE, Boolean.valueOf(true), Boolean.TRUE, userId, Boolean.valueOf(false),transientMap, Boolean.valueOf(false));
                                    JSONObject metainfoData = (JSONObject)apiRequest.result.er.getData();
                                    reqstrData.put("metainfo", metainfoData);
                                    reqstrData.put("requester",userData.get("user"));
                                    responseObj.put("requester_detail", reqstrData);
                                }
                        }

                        // && binds before ||, so this block is skipped only when the key is
                        // "conversations" and the caller is the system user or comes from
                        // approval. That case alone takes the else branch below and fetches public
                        // conversations. A technician or requester asking for "conversations" gets
                        // nothing added here.
                        if (!isSystemUser && !fromApproval || !"conversations".equals(key)) {
                        // Keys here are open to any API user except the system user. "_links",
                        // "request_associations", "nav_details", "summary" and
                        // "self_service_portal" end with continue and skip the technician-only
                        // block. "status" falls through to it, but no key there matches.
                        if (!isSystemUser) {
                            if ("_links".equals(key)) {
                                JSONArray requestLinks = LinksAPIUtil.getInstance().getRequestLinksDetails(woId, isTech, userId, woDO,(WorkOrder)requestGet);
                                responseObj.put("_links", requestLinks);
                                continue;
                            }
                            else if ("request_associations".equals(key)) {
                                    JSONObject reqAssoJson = new JSONObject();
                                    JSONArray reqAssociation = new JSONArray();
                                    Row woRow = woDO.getRow("WorkOrder");
                                    // Each flag set on the WorkOrder row adds one association
                                    // entry, in the order initiated change, caused-by change,
                                    // problem, project. With no flag set, an empty array is still
                                    // returned.
                                    if ((Boolean) woRow.get("HASCHANGE")) {
                                        reqAssoJson = this.getReqAssoDetails("request_initiated_change", "request_initiated_change", woId, userId, transientMap);
                                        reqAssociation.put(reqAssoJson);
                                    }
                                    if ((Boolean) woRow.get("HASCAUSEDBYCHANGE")) {
                                        reqAssoJson = this.getReqAssoDetails("request_caused_by_change", "request_caused_by_change", woId, userId, transientMap);
                                        reqAssociation.put(reqAssoJson);
                                    }
                                    if ((Boolean) woRow.get("HASPROBLEM")) {
                                        reqAssoJson = this.getReqAssoDetails("problem", "request_problem_association", woId, userId, transientMap);
                                        reqAssociation.put(reqAssoJson);
                                    }
                                    if ((Boolean) woRow.get("HASPROJECT")) {
                                        reqAssoJson = this.getReqAssoDetails("projects", "project_request_association", woId, userId, transientMap);
                                        reqAssociation.put(reqAssoJson);
                                    }
                                    responseObj.put("request_associations", reqAssociation);
                                    continue;
                                } else if ("nav_details".equals(key)) {
                                            HashMap navDetailsMap = new HashMap();
                                            // This reads the request id list kept in the HTTP
                                            // session under a key that includes the current
                                            // helpdesk. It needs a non-null request.
                                            ArrayList list = (ArrayList) request.getSession().getAttribute("WOID_LIST_" + MDHThreadLocal.getHelpdesk());      //No I18N
                                            String navURL = "/WorkOrder.do?woMode=viewWO";
                                            navDetailsMap.put("LIST", list);
                                            navDetailsMap.put("URL", navURL);
                                            navDetailsMap.put("PARAM", "woID");
                                            navDetailsMap.put("ID", woId);
                                            responseObj.put("nav_details", navDetailsMap);
                                            continue;
                                } else if ("summary".equals(key)) {
                                    JSONObject responseJSON = this.getDetailJSON("summary", "requests", woId, userId);
                                    responseObj.put("summary", responseJSON.get("request_summary"));
                                    continue;
                                } else if ("self_service_portal".equals(key)) {
                                    HashMap parent = new HashMap();
                                    parent.put("entity", "self_service_portal_settings");
                                    LinkedList inputLinkedList = new LinkedList();
                                    inputLinkedList.add(parent);
                                    JSONObject output = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("GET_ALL", inputLinkedList, null);
                                    if (output.has("self_service_portal_settings")) {
                                        JSONArray portalArray = output.getJSONArray("self_service_portal_settings");
                                        responseObj.put("self_service_portal", portalArray.get(0));
                                    }
                                    continue;
                                } else if ("status".equals(key)) {
                                    NavigationInfo navInfo;
                                    // For a duplicate request, statuses come from the generic
                                    // status path without the transient data. Otherwise they come
                                    // from this request's own status path.
                                    if (input.has("for") && input.getString("for").equals("duplicate_request")) {
                                        navInfo = APIFrameworkUtil.getNavigationInfo("/requests/status");
                                        responseObj.put("status", getStatusAllowedValues(navInfo, null, null));
                                    } else {
                                        navInfo = APIFrameworkUtil.getNavigationInfo("/requests/" + woId + "/status");
                                        responseObj.put("status", getStatusAllowedValues(navInfo, transientMap , null));
                                    }
                                }
                            }
                            // isTech is only ever set for a user found in the API context, so the
                            // system user never reaches these keys.
                            if (isTech) {
                                if ("custom_menus".equals(key)) {
                                    JSONArray menus = LinksAPIUtil.getInstance().getRequestMenuDetails(woId, isTech, userId, woDO);
                                    responseObj.put("custom_menus", menus);
                                } else if ("asset_list".equals(key)) {
                                    JSONObject assetDetails = RequestSummaryUtil.getInstance().getAssetDetails(request, woId);
                                    if (assetDetails.has("asset_list")) {
                                        responseObj.put("asset_list", assetDetails.get("asset_list"));
                                    }
                                    if (assetDetails.has("toolsAllowed")) {
                                        responseObj.put("toolsAllowed", assetDetails.get("toolsAllowed"));
                                    }
                                } else if ("dependency".equals(key)) {
                                    JSONObject baseReq = responseObj.getJSONObject("request");
                                    // This requires has_dependency in the base request JSON. The
                                    // pending flag is true only for users with the ModifyRequests
                                    // role whose request has dependencies still pending; every
                                    // other case gets false.
                                    Boolean hasDependency = baseReq.getBoolean("has_dependency");
                                    if (HdServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("ModifyRequests") && hasDependency && RequestDependencyUtil.getInstance().hasPendingDependencyRequests(woId)) {
                                        responseObj.put("has_pending_dependency", true);
                                    } else {
                                        responseObj.put("has_pending_dependency", false);
                                    }
                                } else if ("timer_getall".equals(key)) {
                                    if (woDO.containsTable("WorkOrderStates")) {
                                        Row wosRow = woDO.getRow("WorkOrderStates");
                                        Long statusID = (Long) wosRow.get("STATUSID");
                                        Boolean isPending = HdServiceDeskUtil.getInstance().getIsPending(statusID);
                                        // Worklog timers are fetched only while the request's
                                        // current status is a pending one.
                                        if (isPending) {
                                            JSONObject responseJSON = this.getDetailJSON("worklog_timers", "requests", woId, userId);
                                            if (responseJSON.has("worklog_timers")) {
                                                JSONArray timerArr = responseJSON.getJSONArray("worklog_timers");
                                                responseObj.put("timer_getall", timerArr);
                                            }
                                        }
                                    }
                                } else if (WOConvenienceOperations.GET_TRANSITIONS.getURLString().equals(key)) {
                                    // Transitions need a lifecycle row on the WorkOrder. Under an
                                    // SCP license, the AutomationBundle module must also be
                                    // enabled.
                                    if (woDO.containsTable("WorkOrderToLifecycle") && (!ServiceDeskUtil.isSCPLicense() || ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle"))) {
                                        Row woToLCRow = woDO.getRow("WorkOrderToLifecycle");
                                        Long lifeCycleID = (Long) woToLCRow.get("LIFECYCLEID"); //No I18N
                                        if (lifeCycleID != null) {
                                            APIRequest newRequest = SDPAPIUtil.invokeAPICall("request", apiRequest.entityId, EntityOperation.GET, null, null, WOConvenienceOperations.GET_TRANSITIONS.getURLString(), Boolean.valueOf(true), apiRequest.userId, Boolean.valueOf(true), transientMap);
                                            JSONObject[] getTransitionsOutput = (JSONObject[]) (JSONObject[]) newRequest.er.getData();
                                            responseObj.put(WOConvenienceOperations.GET_TRANSITIONS.getURLString(), getTransitionsOutput);
                                        }
                                    }
                                } else if ("refresh_frequency".equals(key)) {
                                    Long accountId = ServiceDeskUtil.getInstance().getAccountId();
                                    String refreshTime = HdServiceDeskUtil.getInstance().getUserPreference(accountId.longValue(), "REFRESH-TIME"); //No I18N
                                    // A missing refresh preference is reported as "0".
                                    if (refreshTime == null) {
                                        refreshTime = "0";//No I18N
                                    }
                                    responseObj.put("refresh_frequency", refreshTime);
                                } else if ("sort_info".equals(key)) {
                                    Long accountId = ServiceDeskUtil.getInstance().getAccountId();
                                    // The cache key holds both the portal's request view name and
                                    // the account id, so each account keeps its own sort entry.
                                    String persViewName = MDHSettings.getInstance().getPortalViewName("RequestsView") + "_PERSVIEW_" + accountId; //No I18N
                                    JSONObject sortInfoJson = (JSONObject) CacheUtil.getFromLRUCache("PERSVIEW_SORT_INFO", persViewName);
                                    if (sortInfoJson == null) {
                                        // Double-checked lookup: the second read inside the lock
                                        // avoids a repeat query when another thread filled the
                                        // entry in the meantime. The lock is this instance, so
                                        // only callers sharing the same WorkOrderAPIUtil object
                                        // wait on each other.
                                        synchronized (this) {
                                            sortInfoJson = (JSONObject) CacheUtil.getFromLRUCache("PERSVIEW_SORT_INFO", persViewName);
                                            if (sortInfoJson == null) {
                                                SelectQuery viewConfigQuery = new SelectQueryImpl(new Table("ViewConfiguration"));
                                                viewConfigQuery.addSelectColumn(new Column("ViewConfiguration", "VIEWNAME_NO"));
                                                Criteria cr = new Criteria(Column.getColumn("ViewConfiguration", "VIEWNAME"), persViewName, 0);
                                                viewConfigQuery.setCriteria(cr);
                                                DataObject dObj = ResourcesUtil.getInstance().get(viewConfigQuery);
                                                ArrayList tableNames = new ArrayList();
                                                // ACTableViewConfig is passed as the table list
                                                // stored with the cache entry.
                                                tableNames.add("ACTableViewConfig");
                                                if (dObj.containsTable("ViewConfiguration")) {                                                            //No I18N
                                                    Long viewname_no = (Long) dObj.getFirstValue("ViewConfiguration", "VIEWNAME_NO");
                                                    SelectQuery query = new SelectQueryImpl(new Table("ACTableViewConfig"));
                                                    query.addSelectColumn(new Column("ACTableViewConfig", "NAME"));
                                                    query.addSelectColumn(new Column("ACTableViewConfig", "SORTCOLUMN"));
                                                    query.addSelectColumn(new Column("ACTableViewConfig", "SORTORDER"));
                                                    cr = new Criteria(Column.getColumn("ACTableViewConfig", "NAME"), viewname_no, 0);
                                                    query.setCriteria(cr);
                                                    dObj = ResourcesUtil.getInstance().get(query);
                                                    String sortField = (String) dObj.getFirstValue("ACTableViewConfig", "SORTCOLUMN");
                                                    String sortOrder = (String) dObj.getFirstValue("ACTableViewConfig", "SORTORDER");
                                                    logger.log(Level.FINE, "RequestAPI::getRequestDetails sortColumn {0} sortOrder : {1}", new Object[] { sortField, sortOrder});
                                                    if (sortField != null) {
                                                        sortField = getRequestViewClientToApiKey(sortField);
                                                        // The sort order is lowercased only when a sort
                                                        // column exists, and is then used as read.
                                                        sortInfoJson = getSortInfoJson(sortField, sortOrder.toLowerCase());
                                                    }
                                                }
                                                // With no matching view or no sort column, the
                                                // default is id descending. That default is cached
                                                // too, so the tables are not queried again for this
                                                // key.
                                                if (sortInfoJson == null) {
                                                    sortInfoJson = getSortInfoJson("id", "desc");
                                                }
                                                CacheUtil.addToLRUCache("PERSVIEW_SORT_INFO", persViewName, sortInfoJson, tableNames);
                                            }
                                        }
                                    }
                                    responseObj.put("sort_info", sortInfoJson);
                                } else if ("techs_on_leave".equals(key)) {
                                    responseObj.put("techs_on_leave", this.getTechniciansOnLeave());
                                }
                            }
                        } else {
                            // optString yields an empty string when approvalKey is absent from the
                            // input.
                            transientMap.put("approvalKey", input.optString("approvalKey"));
                            transientMap.put("fromApproval", fromApproval);
                            JSONArray publicAllConvArray = getAllRequestPublicConversations(woId, true, userId, transientMap, false);
                            responseObj.put("conversations", publicAllConvArray);
                        }
                        }
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "Error while fetching details for request {0}", key);
                        ex.printStackTrace();
                    }
                }
            }
            // The server time is added last, only when the main GET succeeded and no outer
            // exception occurred.
            responseObj.put("current_time", System.currentTimeMillis());

            logger.log(Level.FINE, "RequestAPI::getRequestDetails : {0}", responseObj);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error occurred while fetching RequestAPI::getRequestDetails");
            e.printStackTrace();
        }
        return responseObj;
    }
}
