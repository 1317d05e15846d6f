/*
 * Serves the action-menu API. performOperation turns the first input entity into a request wrapper
 * and calls invokeServerLogic, which branches on the operation name: GET, GET_ALL, update, add or
 * delete. Each branch checks the caller's user type or roles, hands storage work to
 * SDPAPIActionMenusUtil, and reports through apiForm.addOutput and addOperationStatus rather than
 * through a return value. The type map, mandatory list and default fields describe the entity's
 * shape to the base executor. A localized menu label is passed as a message parameter to most
 * status messages.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.admin;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIFieldTypeConstants;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIActionMenusExecutor extends SDPAPIV2ModuleExecutor{
    
    /**
     * Used only for one FINE-level trace of the operation name.
     */
    private static Logger logger = Logger.getLogger(SDPAPIActionMenusExecutor.class.getName());
    
    public SDPAPIActionMenusExecutor(SDPAPIForm apiForm) {
        super(apiForm);
    }
    
    /**
     * Only "add" has required fields, so every other operation gets an empty list and nothing is
     * enforced from here.
     */
    public List getMandatoryInputFields() throws Exception {
        List mandatoryFields = new ArrayList();
        if ("add".equals((apiForm.getOperationName()))) {
            mandatoryFields.add("name");
            mandatoryFields.add("is_enabled");
            mandatoryFields.add("associated_roles");
            mandatoryFields.add("associated_templates");
            mandatoryFields.add("executor");
            mandatoryFields.add("executor_type");
        }
        return mandatoryFields;
    }

    /**
     * An empty array, so this executor names no default fields.
     */
    public String[] getDefaultFields() {
        String[] defaultFields = {};
        return defaultFields;
    }

    public String getSingularModuleName() throws Exception {
        return "action_menus";
    }

    /**
     * The map is rebuilt on each call, so its contents follow the license state at that moment.
     * For example, "account" is present only while isMSPLicense() is true. Its value is an OBJECT
     * type, like id, templates and roles.
     */
    @Override
    public Map getFieldTypeMap() throws Exception {
        Map attributeToType = new HashMap();
        attributeToType.put("id", SDPAPIFieldTypeConstants.OBJECT);
        attributeToType.put("name", "String");
        attributeToType.put("module", "String");
        attributeToType.put("html_file", "String");
        attributeToType.put("description", "String");
        attributeToType.put("is_enabled", "Boolean");
        attributeToType.put("associated_roles", "String");
        attributeToType.put("associated_templates", "String");
        attributeToType.put("executor_type", "String");
        attributeToType.put("executor", "String");
        attributeToType.put("template_id", "Double");
        attributeToType.put("template_type", "String");
        attributeToType.put("app", "ReferEntity_AppDetails");
        attributeToType.put("templates", SDPAPIFieldTypeConstants.OBJECT);
        attributeToType.put("roles", SDPAPIFieldTypeConstants.OBJECT);
        attributeToType.put("internal_name", "String");
        attributeToType.put("serviceID", "String");
        
        if(ServiceDeskUtil.isMSPLicense()){
            attributeToType.put("account", SDPAPIFieldTypeConstants.OBJECT);
        }
        return attributeToType;
    }
    
    /**
     * The name checks are case-sensitive: "GET" and "GET_ALL" are upper case, while "update",
     * "add" and "delete" are lower case. A name that matches no branch returns without adding any
     * status.
     */
    private void invokeServerLogic(SDPAPIForm apiForm, SDRequestWrapper sdRequest) throws Exception {
        // On an SCP license without the AutomationBundle module, every operation is refused here,
        // before any role check.
        if(ServiceDeskUtil.isSCPLicense() && !ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle")) {
            apiForm.addOperationStatus("0",messageUtil.constructMSGForm("error", "Under-licensed to perfom this operation"));
            return;
        }
        String operation = apiForm.getOperationName();
        JSONArray inputData = apiForm.getEntityInputArray();
        logger.log(Level.FINE, "operation:::::::::::::::::::: {0}",operation);
        Long userID = ServiceDeskUtil.getInstance().getLoginId();
        // The bundle is loaded for the logged-in user, so the "common.custom.menu" label is
        // localized. It becomes the single message parameter placed in paramsList.
        SDResourceBundle bnd = new SDResourceBundle(userID);
        String customMenuEntity = bnd.getString("common.custom.menu");
        List paramsList = new LinkedList();
        paramsList.add(customMenuEntity);
        SDPAPIActionMenusUtil actionMenuUtil = SDPAPIActionMenusUtil.getInstance();
        
         if ("GET".equals(apiForm.getOperationName())) {
            // GET needs user type "Technician" plus either CreateRequests or ModifyRequests.
            if ("Technician".equals(ServiceDeskUtil.getInstance().getUserType())
                    && (HdServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests") || HdServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests"))) {
                Long menuId = apiForm.getEntityID();
                // The existence check runs first, so an unknown id yields the entityId failure
                // instead of a call to getMenuDetails.
                if (actionMenuUtil.isMenuExist(menuId)) {
                    JSONObject menuJson = actionMenuUtil.getMenuDetails(menuId);
                    // The single menu is wrapped under "action_menus", the same key that update
                    // and add use for their output.
                    apiForm.addOutput(new JSONObject().put("action_menus", menuJson));
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.fetched.success", paramsList));
                } else {
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.entityId.failure", paramsList));
                }
            } else {
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.permission.failure"));
            }
        }else if ("GET_ALL".equals(apiForm.getOperationName())) {
            // GET_ALL accepts the same roles as GET, plus ServiceRequestConfig.
            if ("Technician".equals(ServiceDeskUtil.getInstance().getUserType())
                    && (HdServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests") || HdServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests")||HdServiceDeskUtil.getInstance().isUserContainsRole("ServiceRequestConfig"))) {
                JSONObject listCriteria = new JSONObject();
                JSONObject listInfoJson = apiForm.getListInfoJson();
                List requiredFields = apiForm.getFieldsRequired();
                if (requiredFields.isEmpty()) {
                    requiredFields = new ArrayList();
                }
                // Both list_info and fields_required go to the util in one criteria object.
                listCriteria.put("list_info", listInfoJson);
                listCriteria.put("fields_required", requiredFields);
                JSONObject menuListObj = actionMenuUtil.getAllMenuDetails(listCriteria);
                // getJSONObject throws a JSONException if the util's result has no "list_info"
                // key. The returned paging info replaces the form's, and the whole result,
                // list_info included, becomes the output.
                apiForm.setListInfoJson(menuListObj.getJSONObject("list_info"));
                apiForm.addOutput(menuListObj);
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.fetched.success", paramsList));
            } else {
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.permission.failure"));
            }
        }else if ("update".equals((apiForm.getOperationName()))) {
            // update needs SDAdmin and has no user-type check.
            if ((HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))) {
                // Demo builds refuse writes here, before the input or the menu id is read.
                if (SDDataManager.getInstance().isDemoBuild()) {
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.setup.orgdef.demoonline.jserror"));
                    return;
                }
                Long menuId = apiForm.getEntityID();
                // Only the first input entity is used.
                JSONObject menuJson = inputData.getJSONObject(0);
                // The default "Request" stays in this local only. menuJson gets a module key only
                // when the client already sent one.
                String module = "Request";
                if(menuJson.has("module")){
                    module = menuJson.getString("module");
                    menuJson.put("module", module);
                }
                // The path id is checked for existence and then set on the input JSON, so
                // addMenuDetails saves onto the addressed menu.
                if (actionMenuUtil.isMenuExist(menuId)) {
                    menuJson.put("id", menuId);
                    JSONObject menuObj = actionMenuUtil.addMenuDetails(menuJson);
                    menuId = menuObj.optLong("id");
                    if (menuId != null) {
                        // The saved menu comes back from addMenuDetails and is echoed under
                        // "action_menus".
                        apiForm.addOutput(new JSONObject().put("action_menus", menuObj));
                        apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.updated.success", paramsList));
                    } else {
                        apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.updated.failure", paramsList));
                    }
                } else {
                    // Before the error status is added, a system-log entry is written under
                    // "Admin" to record the missing menu.
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Menu Invocation", "No menu exist with given id ", "No menu entry found in table", 1, 2);
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.entityId.failure", paramsList));
                }

            } else {
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.permission.failure"));
            }
        } else if ("add".equals((apiForm.getOperationName()))) {
            // add has the same SDAdmin and demo-build gates as update.
            if ((HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))) {
                if (SDDataManager.getInstance().isDemoBuild()) {
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.setup.orgdef.demoonline.jserror"));
                    return;
                }

                JSONObject menuJson = inputData.getJSONObject(0);
                String menuName = menuJson.getString("name");
                String module = "Request";
                if(menuJson.has("module")){
                    module = menuJson.getString("module");
                    menuJson.put("module", module);
                }
                // Unlike update, no "id" is put on the JSON before addMenuDetails is called.
                JSONObject menuObj = actionMenuUtil.addMenuDetails(menuJson);
                Long menuId = menuObj.optLong("id");
                if (menuId != null) {
                    apiForm.addOutput(new JSONObject().put("action_menus", menuObj));
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.added.success", paramsList));
                } else {
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.added.failure", paramsList));
                }
            } else {
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.permission.failure"));
            }
         } else if ("delete".equals((apiForm.getOperationName()))) {
            // delete needs SDAdmin and checks that the menu exists, but has no demo-build gate.
            if ((HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))) {
                Long menuId = apiForm.getEntityID();
                if (actionMenuUtil.isMenuExist(menuId)) {
                    JSONObject result = actionMenuUtil.deleteMenuAction(menuId);
                    // getString throws a JSONException if the util's result has no "message" key.
                    // The three handled values each map to their own status, and any other value
                    // adds no status.
                    String message = result.getString("message");
                    if (message.equals("success")) {
                        apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.deleted.success", paramsList));
                    } else if (message.equals("failure")) {
                        apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.deleted.failure", paramsList));
                    } else if (message.equals("default_menu")) {
                        // This status key takes no entity parameter.
                        apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.action_menus.delete.defaultmenu"));
                    }
                } else {
                    // Unlike the other entityId failures, this one passes no paramsList.
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.entityId.failure"));
                }
            } else {
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.permission.failure"));
            }
         }

    }        

    /**
     * Always true. Existence is instead checked per operation with isMenuExist in GET, update and
     * delete.
     */
    public boolean skipModuleIDCheck() throws Exception {
        return true;
    }

    /**
     * Always returns null; results and statuses are carried on apiForm.
     */
    public Object performOperation() throws SDPAPIException, Exception {
        SDRequestWrapper sdRequest = SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0), apiForm);
            
            invokeServerLogic(apiForm, sdRequest);
        return null;
    }
    
}
