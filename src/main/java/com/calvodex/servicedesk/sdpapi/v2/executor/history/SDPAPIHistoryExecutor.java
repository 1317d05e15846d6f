/*
 * Serves the history of a parent entity: requests, color settings, global personalization or
 * ziaconfigurations. performOperation builds a request wrapper from the first input entity and
 * stops with an error when none of the four id attributes is set. Otherwise it sets getAsJson and
 * calls invokeServerLogic, which runs commonExecute and then copies the wrapper's list_info,
 * StatusMessage and HistoryDetails attributes onto apiForm. getSubmitAction maps each parent
 * entity to an action name, but commonExecute only acts on viewRequestHistory. The wrapper's
 * attributes are the shared state between these steps.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.history;

import com.adventnet.servicedesk.helpdesk.util.RequestHistoryUtils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIHistoryExecutor extends SDPAPIV2ModuleExecutor {

    private static final Logger LOGGER = Logger.getLogger(SDPAPIHistoryExecutor.class.getName());
    /**
     * A single MessageUtil shared by every instance, used to build the error statuses.
     */
    private static MessageUtil messageUtil = MessageUtil.getInstance();

    public SDPAPIHistoryExecutor(SDPAPIForm apiForm) {
        super(apiForm);
    }

    @Override
    public Map getFieldTypeMap() throws Exception {
        Map attributeToType = new HashMap();
        attributeToType.put("id", "Integer");
        attributeToType.put("by", "ReferEntity_User");
        attributeToType.put("time", "DateTime");
        attributeToType.put("projects", "Entity_Project");
        attributeToType.put("milestones","Entity_Milestone");
        attributeToType.put("tasks","Entity_Task");
        attributeToType.put("operation", "String");
        attributeToType.put("requests", "Entity_ALL_Request");
        attributeToType.put("color_settings", "Entity_Color_settings");
        attributeToType.put("global_personalization", "Entity_Global_Persoanlization");
        attributeToType.put("ziaconfigurations", "Entity_Zia_configurations");
        return attributeToType;
    }

    /**
     * Keys are parent entity names; values are the id names that performOperation tests as wrapper
     * attributes. For example, parent "requests" maps to "requestid".
     */
    public Map getClientToServerParamMappings() {
        HashMap clientToServerParamMap = new HashMap();
        clientToServerParamMap.put("requests", "requestid");
        clientToServerParamMap.put("color_settings", "color_settingsid");
        clientToServerParamMap.put("global_personalization", "personalizeid");
        clientToServerParamMap.put("ziaconfigurations", "ziaid");
        return clientToServerParamMap;
    }

    public String[] getDefaultFields() {
        String[] defaultFields = {"id", "by", "time", "diff", "operation"};
        return defaultFields;
    }

    public String getSingularModuleName() throws Exception {
        return "history";
    }
    
    /**
     * The map is rebuilt on each call. A parent entity outside its four keys yields a null action.
     */
    @Override
    public String getSubmitAction() throws Exception{
        String action = null;
        Map moduleHistoryRoutes = new HashMap();
        moduleHistoryRoutes.put("requests", "viewRequestHistory");
        moduleHistoryRoutes.put("color_settings", "viewColorSettingsHistory");
        moduleHistoryRoutes.put("global_personalization", "viewGlobalPersonalizationHistory");
        moduleHistoryRoutes.put("ziaconfigurations", "viewZiaConfigurationsHistory");
        action = (String) moduleHistoryRoutes.get(apiForm.getParentEntity());
        return action;
    }

    /**
     * Only "viewRequestHistory" is handled. Any other submitaction returns "" and adds no status.
     */
    public String commonExecute(SDRequestWrapper request) throws Exception {
        String submit = request.getParameter("submitaction");
        String returnTo = "";
        if ("viewRequestHistory".equals(submit)) {
            // Because && short-circuits, the null check on requestid runs before new Long parses
            // it. A non-numeric id still throws NumberFormatException.
            if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")&&request.getParameter("requestid") != null && WorkOrderUtil.getInstance().checkUserAccessPersmission(new Long(request.getParameter("requestid")))
                    && (!ServiceDeskUtil.isMSPOrSCP() || WorkOrderUtil.getInstance().checkUserCanViewRequestHistory())) {
                returnTo = RequestHistoryUtils.getInstance().viewRequestHistory(request);
            } else {
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.header.autherror"));
            }
        }
        return returnTo;
    }

    public Object performOperation() throws SDPAPIException, Exception {
        SDRequestWrapper sdRequest = SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0), apiForm);
        // If none of the four mapped id attributes is present, the call stops with an error status
        // and produces no output.
        if (sdRequest.getAttribute("requestid") == null && sdRequest.getAttribute("color_settingsid") == null && sdRequest.getAttribute("personalizeid") == null && sdRequest.getAttribute("ziaid") == null) {
            apiForm.addOperationStatus("0",messageUtil.constructMSGForm("error", "sdp.api.history.assocentity.notfound"));
            return null;
        }
        // The flag is stored as the string "true" on the wrapper before the server logic runs.
        sdRequest.setAttribute("getAsJson", "true");
        invokeServerLogic(sdRequest);
        return null;
    }
    /**
     * list_info is copied only when present. StatusMessage is added as-is even when null.
     * HistoryDetails must be a JSONArray, or the cast throws; it is output under "history".
     */
    private void invokeServerLogic(SDRequestWrapper sdRequest) throws Exception {
        commonExecute(sdRequest);
        if (sdRequest.getAttribute("list_info") != null) {
            apiForm.setListInfoJson((JSONObject) sdRequest.getAttribute("list_info"));
        }
        apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
        JSONArray historyArr = (JSONArray) sdRequest.getAttribute("HistoryDetails");
        apiForm.addOutput("history", historyArr);
    }
}
