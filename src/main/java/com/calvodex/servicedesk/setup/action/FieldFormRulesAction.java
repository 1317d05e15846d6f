/*
 * Serves the rule editor for form and field rules of each module and template. It lists rules,
 * together with field, template, task and resource data, either as a JSON download or as request
 * attributes for a page. It also creates, deletes, copies and retypes rules, enables or disables
 * them and updates their scripts. Every request handler except execute runs the same role gate on
 * the "module" parameter. Most writing handlers also require POST, a helpdesk that is not retired
 * or license-expired, an active custom module for CM, and rule ids owned by the module. Reads and
 * writes go through the WOTemplateUtil singleton, and most failures are logged and swallowed,
 * leaving an empty or partial response body.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one mutable field, woUtil, so calls that rely on it depend on which method set it last;
 * all other state comes from the request passed to each handler.
 */
public class FieldFormRulesAction {
    private static Logger logger = Logger.getLogger(FieldFormRulesAction.class.getName());
    /**
     * Null until ruleList or saveRuleData stores the WOTemplateUtil singleton here; saveRule reads
     * it without setting it, so it only works after one of those has run on this instance.
     */
    private WOTemplateUtil woUtil = null;
    /**
     * License gate used only when isSCPLicense is true: it forwards to AuthError with an ErrorMsg
     * attribute when the module needs a feature that is switched off, and otherwise returns null
     * so no forward is chosen here.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (ServiceDeskUtil.isSCPLicense()){
            String module = request.getParameter("module");
            // By Java precedence this reads as (AutomationBundle off AND module is INCIDENT or
            // SERVICE) OR (module is PAGESCRIPT AND page scripts off); for example, INCIDENT with
            // the bundle off is refused, while PAGESCRIPT with page scripts on passes.
            if ((!ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle")) && ("INCIDENT".equals(module) || "SERVICE".equals(module)) || (("PAGESCRIPT".equals(module)) && (!ServiceDeskUtil.getInstance().isPageScriptEnabled()))) {
                request.setAttribute("ErrorMsg","Under-licensed to perform this operation");
                return mapping.findForward("AuthError");
            }
        }
        return null;
    }
//GET RULE LIST JSON---------------------------------------------------------------------------------
    public ActionForward NewRuleList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        // Returns the full editor data as one JSON attachment: the ruleList object with the sample
        // scripts added under "sampleScript". Any exception is only logged, and the "success"
        // forward is returned whether or not the body was written.
        try{
            String module=request.getParameter("module");
            // Role gate shared by the handlers: PAGESCRIPT needs SDAdmin, INCIDENT needs
            // IncidentRequestConfig, SERVICE needs ServiceRequestConfig; modules outside these
            // checks, such as CM, get no role check at all.
            if ("PAGESCRIPT".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
                return mapping.findForward("AuthError");
            }if ("INCIDENT".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("IncidentRequestConfig")){
                return mapping.findForward("AuthError");
            }if ("SERVICE".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("ServiceRequestConfig")){
                return mapping.findForward("AuthError");
            }if("change".equalsIgnoreCase(module)){
                if((!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) && !(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))){
                    return mapping.findForward("AuthError");
                }
            }
            // ruleList catches its own failures, so this returns whatever keys it managed to fill,
            // possibly none, rather than throwing.
            JSONObject allDataJson = ruleList(request);
            // Reads the sample file from disk on every call; a missing or bad file gives an empty
            // array, so the key is always present.
            JSONArray sampleScript = sampleScript(response);
            allDataJson.put("sampleScript",sampleScript);
            response.setContentType("application/json; charset=UTF-8");
            response.setHeader("Content-Disposition", "attachment; filename=response.json");
            PrintWriter out = response.getWriter();
            out.print(allDataJson);
            out.close();
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception Inside Field Form Rules Action -->> rule List");
            }
        // Reached after the body has been written and also after a logged failure, so callers
        // cannot tell the two apart from the forward.
        return mapping.findForward("success");
    }

//GET SAMPLE SCRPTS LIST---------------------------------------------------------------------------------
    public JSONArray sampleScript(HttpServletResponse response){
        // Loads the sample script list from sample_script.json in the conf folder beside the
        // working directory and returns its "sample_scripts" array. If the file cannot be read, is
        // not valid JSON or lacks that key, the error is logged and the empty array created here
        // is returned instead.
        JSONArray sampleScriptArray = new JSONArray()  ;
        try{
                String JsonFileName = "sample_script.json";
                // The path is built relative to the process working directory: with a working
                // directory W it becomes W/../conf/sample_script.json, so it depends on where the
                // server was started from.
                String simpleScriptConf = System.getProperty("user.dir") + File.separator + ".." + File.separator + "conf" + File.separator + JsonFileName;
                String sampleScripts = CommonUtil.getInstance().readFile(simpleScriptConf, false);
                JSONObject simpleScriptJsonObject = new JSONObject(sampleScripts);
                // getJSONArray throws when the key is missing or is not an array; the catch below
                // then leaves sampleScriptArray as the empty array.
                sampleScriptArray = simpleScriptJsonObject.getJSONArray("sample_scripts");
            }catch(Exception e){
            logger.log(Level.INFO, "Exception Inside Field Form Rules Action -->> Sample Script");
            }
            return sampleScriptArray;
    }

//CREATE SAMPLE SCRPTS JSON ---------------------------------------------------------------------------------
    public ActionForward getSampleScript(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        // Writes only the sample script array as a JSON attachment, behind the same role gate as
        // the other readers; failures are logged and leave the body empty.
        try{
            String module = request.getParameter("module");

            // Same module-to-role mapping as NewRuleList; a refused user gets the AuthError
            // forward before any file is read.
            if ("PAGESCRIPT".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
                return mapping.findForward("AuthError");
            }if ("INCIDENT".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("IncidentRequestConfig")){
                return mapping.findForward("AuthError");
            }if ("SERVICE".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("ServiceRequestConfig")){
                return mapping.findForward("AuthError");
            }if("change".equalsIgnoreCase(module)){
                if((!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) && !(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))){
                    return mapping.findForward("AuthError");
                }
            }

            JSONArray sampleScriptArray = sampleScript(response);

            // Uses a text/json type with no charset, unlike NewRuleList, which sends
            // application/json with UTF-8.
            response.setContentType("text/json");
            response.setHeader("Content-Disposition", "attachment; filename=response.json");
            PrintWriter out = response.getWriter();
            out.print(sampleScriptArray);
            out.close();
        }catch(Exception e){
            logger.log(Level.INFO, "Exception Inside Field Form Rules Action -->> getSampleScript");
        }
    // Returns the forward that the mapping gives for a null name, since the body has already been
    // written.
    return mapping.findForward(null);
    }
//Set Rules--------------------------------------------------------------------------------------------
    public ActionForward setTemplateRules(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response){
        // Returns the rules of one event type for a template in list form: list_info.row_count, a
        // response_status block and the rules under "fafr_list". The ruleType parameter names the
        // key read from the rules object, such as "onform_load"; if it is missing or absent there,
        // getJSONArray throws and nothing is written.
        try{
            String templateId=request.getParameter("templateId");
            String module=request.getParameter("module");

            if ("PAGESCRIPT".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
                return mapping.findForward("AuthError");
            }if ("INCIDENT".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("IncidentRequestConfig")){
                return mapping.findForward("AuthError");
            }if ("SERVICE".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("ServiceRequestConfig")){
                return mapping.findForward("AuthError");
            }if("change".equalsIgnoreCase(module)){
                if((!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) && !(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))){
                    return mapping.findForward("AuthError");
                }
            }
            String ruleType=request.getParameter("ruleType");
            String rulesRequired=request.getParameter("rulesRequired");
            // With no rulesRequired parameter, only the template's own rules are asked for.
            if (rulesRequired==null){
                rulesRequired="templateSpecific";
            }
            // fieldDetails is passed as null here, and getTemplateRules returns an empty object on
            // failure, which makes the getJSONArray calls below throw into the catch.
            JSONObject newRulesObject=getTemplateRules(null,module,templateId,rulesRequired);
            JSONObject ruleData=new JSONObject();
            JSONObject response_status=new JSONObject();
            response_status.put("status","success");
            response_status.put("messages",setResponceStatus());
            JSONObject list_info=new JSONObject();
            // row_count is the length of the same array that is sent as fafr_list, so the two
            // always agree.
            list_info.put("row_count",newRulesObject.getJSONArray(ruleType).length());
            ruleData.put("list_info",list_info);
            ruleData.put("response_status", response_status);
            ruleData.put("fafr_list", newRulesObject.getJSONArray(ruleType));
            response.setContentType("text/json; charset=UTF-8");
            response.setHeader("Content-Disposition", "attachment; filename=response.json");
            PrintWriter out = response.getWriter();
            out.print(ruleData);
            out.close();
            }
        catch (Exception e){
            logger.log(Level.INFO, "Exception Inside Field Form Rules Action -->> setTemplateRules");
            }
        return mapping.findForward(null);
    }

    //GET TEMPLATE RULES---------------------------------------------------------------------------------
    public JSONObject getTemplateRules(JSONObject fieldDetails,String module,String templateId,String rulesRequired){
        // Asks WOTemplateUtil for the rules object using the "get_rules" action and the given
        // scope (templateSpecific, global or all). On any failure it logs and returns an empty
        // JSONObject rather than null, so callers that use getJSONArray on it will throw.
        JSONObject newRulesObject=new JSONObject();
        try{
            newRulesObject=WOTemplateUtil.getInstance().getRulesObject(module,templateId,"get_rules",rulesRequired);
            }catch(Exception e){
                logger.log(Level.INFO,"Exception Inside Field Form Rules Action -->> getTemplateRules");
            }
        return newRulesObject;
    }
    //setResponceStatus---------------------------------------------------------------------------------

    public JSONArray setResponceStatus()throws JSONException{
         // Builds the fixed one-element "messages" array used in every success response.
         // status_code is the string "200", not a number; the catch only prints the trace, so the
         // method returns an empty or one-element array instead of throwing.
         JSONArray result = new JSONArray();
        try{
            JSONObject message=new JSONObject();
            message.put("message","successFully featched");
            message.put("status_code","200");
            message.put("type","success");
            result.put(message);
        }catch(Exception e){
            e.printStackTrace();
        }
        return result;
        }
//has global rules ---------------------------------------------------------------------------------
    public Boolean hasGlobalRules(String module, String templateId){
        // True when the global rules of the module hold at least one rule under onform_load,
        // onfield_change or onform_submit. The || stops at the first non-empty array, so when
        // onform_load is non-empty the other two keys are not read. If a key that is read is
        // missing, the exception makes the result false.
        Boolean hasGlobalRules=false;
        try{
            JSONObject rulesObject=WOTemplateUtil.getInstance().getRulesObject(module,templateId,"get_rules","global");
            if(rulesObject.getJSONArray("onform_load").length()>0 || rulesObject.getJSONArray("onfield_change").length()>0 || rulesObject.getJSONArray("onform_submit").length()>0)
                {
                    hasGlobalRules=true;
                }
        }
        catch (Exception e) {
            logger.log(Level.INFO,"Exception Inside Field Form Rules Action -->> hasGlobalRules");
        }
    return hasGlobalRules;
    }
//RULE LIST---------------------------------------------------------------------------------
    public JSONObject ruleList(HttpServletRequest request){
        // Gathers everything the rule editor needs into one JSONObject: field details, rules,
        // templates, inactive templates, rule creation details, tasks, resources, requester and
        // login details and status flags. Any exception stops the filling, so callers may receive
        // only the keys put before the failure. response_status is only added near the end, so its
        // presence shows that the build finished.
        JSONObject allDataJson=new JSONObject();
        String templateId = request.getParameter("templateId");
        String module = request.getParameter("module");
        String rulesRequired = request.getParameter("rulesRequired");
        // Default scope is the template's own rules; "global" switches the field lookup to
        // template -1 below.
        if(rulesRequired == null) {
            rulesRequired = "templateSpecific";
        }
        // PAGESCRIPT always uses the "all" scope, whatever the request asked for.
        if("PAGESCRIPT".equals(module)){
            rulesRequired = "all";
        }
        try {
            // Thrown before any data is loaded, so for change with ChangeModule off the result is
            // an empty object, whatever the user's roles.
            if("change".equalsIgnoreCase(module) && !(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))){
                throw new Exception("License Error : Change module is not enabled");
            }
            // The request is stored in SDPThreadLocal under "locale" for the WOTemplateUtil calls
            // that follow; the finally block removes it so it does not stay on a pooled thread.
            HashMap locale = new HashMap();
            locale.put("locale", request);
            SDPThreadLocal.set(locale);
            woUtil = WOTemplateUtil.getInstance();
            JSONObject fieldObject=new JSONObject();
            // Global scope uses template -1. Otherwise new Long(templateId) throws for a null or
            // non-numeric id, which ends the build with an empty result.
            if("global".equals(rulesRequired)){
                fieldObject=woUtil.getFieldJSON(module,-1L,request);
            }else{
                fieldObject=woUtil.getFieldJSON(module,new Long(templateId),request);
            }
            // optJSONObject gives null for a missing key, and org.json's put with a null value
            // removes the key, so a missing part simply drops out of the output.
            JSONObject fieldDetails=fieldObject.optJSONObject("FIELDOBJECT");
            JSONObject loginDetails=fieldObject.optJSONObject("LOGINDETAILS");
            JSONObject requesterDetails=fieldObject.optJSONObject("REQUESTERDETAILS");

            // fieldDetails goes to getTemplateRules, but the rules lookup there depends only on
            // module, template and scope.
            JSONObject newRulesObject=getTemplateRules(fieldDetails,module,templateId,rulesRequired);

            SDPThreadLocal.set(locale);
            Boolean hasGlobalRules=false;
            // The extra global lookup runs only for template-specific lists of a real template;
            // for the "-1" template or other scopes the flag stays false.
            if("templateSpecific".equals(rulesRequired) && !"-1".equals(templateId)){
                hasGlobalRules=hasGlobalRules(module, templateId);
            }
            JSONArray templates=woUtil.getAllTemplatesOfModule(module,templateId);
            JSONArray inactiveTemplates=woUtil.getInactiveTemplatesOfModule(module);
            // templateId is parsed here and on the next line even in global scope, so a numeric
            // templateId is required in every scope.
            JSONObject ruleDetailsJSON=woUtil.getRuleDetailsJSON(module, new Long(templateId));
            JSONObject tasksObj=woUtil.getTemplateTaskJSON(new Long(templateId));
            JSONObject resourcesObj=new JSONObject();
            // Resources are loaded only for a real, template-specific request outside the change
            // module; otherwise "Resources" is an empty object, not missing.
            if(!"change".equalsIgnoreCase(module) && !"global".equals(rulesRequired) && !"-1".equals(templateId)){
                resourcesObj=woUtil.getTemplateResourcesJSON(new Long(templateId));
            }
            allDataJson.put("RuleCreationDetails",ruleDetailsJSON);
            allDataJson.put("FieldDetails",fieldDetails);
            allDataJson.put("Resources",resourcesObj);
            allDataJson.put("Tasks",tasksObj);
            allDataJson.put("TemplateEventRules",newRulesObject);
            allDataJson.put("Templates",templates);
            allDataJson.put("InactiveTemplates",inactiveTemplates);
            allDataJson.put("RequesterDetails",requesterDetails);
            allDataJson.put("LoginDetails", loginDetails);
            allDataJson.put("TemplateId", templateId);
            allDataJson.put("Module", module);
            allDataJson.put("hasGlobalRules",hasGlobalRules);
            // For any template other than "-1", except the CM module, the global field set
            // (template -1) is added as well. getJSONObject throws if it lacks FIELDOBJECT, which
            // leaves the result without response_status.
            if(!"-1".equals(templateId) && !module.equals("CM")) {
                JSONObject globalFieldObject = woUtil.getFieldJSON(module, -1L, request);
                JSONObject globalFieldDetails = globalFieldObject.getJSONObject("FIELDOBJECT");
                allDataJson.put("GlobalFieldDetails",globalFieldDetails);
            }
            JSONObject response_status=new JSONObject();
            response_status.put("status","success");
            response_status.put("messages",setResponceStatus());


            allDataJson.put("response_status", response_status);
            // The client-supplied FieldFormRulesDiv value is echoed back only after XSSEncoder has
            // escaped it.
            allDataJson.put("FieldFormRulesDiv", XSSEncoder.getInstance().getEscapedString(request.getParameter("FieldFormRulesDiv")));
        }
        catch (Exception e){
            logger.log(Level.INFO, "Exception Inside Field Form Rules Action -->> List Rules View");
            e.printStackTrace();
        }finally {
            // Runs on every exit, including the early license exception, clearing the request
            // stored in SDPThreadLocal.
            SDPThreadLocal.remove();
        }return allDataJson;
    }



    //GET TAKE RULE DATA AND PUT TO JSP---------------------------------------------------------------------------------
    public ActionForward getRulesList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        // Page-view twin of NewRuleList: each key of the ruleList object becomes a request
        // attribute with the same name for the "success" view. TemplateId, Module and
        // FieldFormRulesDiv are set after the loop, so the view gets them even when ruleList
        // failed and returned nothing.
        String templateId = request.getParameter("templateId");
        String module = request.getParameter("module");
        logger.log(Level.FINE, "Inside Field Form Rules Action -->> List Rules View for template Id:: {0},module::  {1}", new Object[] {templateId, module});
        try {
            if ("PAGESCRIPT".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
                return mapping.findForward("AuthError");
            }if ("INCIDENT".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("IncidentRequestConfig")){
                return mapping.findForward("AuthError");
            }if ("SERVICE".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("ServiceRequestConfig")){
                return mapping.findForward("AuthError");
            }
            if("change".equalsIgnoreCase(module)){
                if((!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) && !(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))){
                    return mapping.findForward("AuthError");
                }
            }
            JSONObject allDataJson = ruleList(request);
            // Keys that ruleList never put, because their value was null or a step failed, are
            // simply absent as attributes.
            Iterator<String> keys = allDataJson.keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                    // Attributes hold the org.json values themselves (JSONObject, JSONArray,
                    // Boolean, String), not text.
                    request.setAttribute(key, allDataJson.get(key));
                }
            }
            catch (Exception e) {
            logger.log(Level.INFO, "Exception Inside Field Form Rules Action -->> List Rules View");
            }
            // Overwrites TemplateId and Module with the raw request values; these match what
            // ruleList stored, since it took them from the same parameters.
            request.setAttribute("TemplateId", templateId);
            request.setAttribute("Module", module);
            request.setAttribute("FieldFormRulesDiv", XSSEncoder.getInstance().getEscapedString(request.getParameter("FieldFormRulesDiv")));
            logger.log(Level.FINE, "Getting Out Of Field Form Rules Action -->> List Rules View");
            return mapping.findForward("success");
        }

    /**
     * Reports the state of a custom module whose id is passed in templateId as one of four
     * strings. "retired_module" is checked first, so a retired module is reported as such even
     * when Custom_Modules is enabled. Next come "not_retired" when enabled and
     * "custom_module_disabled" otherwise. Any exception, such as a non-numeric id like "abc",
     * gives "wrong_parameters". The writing handlers treat every value except "not_retired" as an
     * error to return to the client.
     */
    public String customModuleRestrictions(String templateId, String module) {
        try {
            SDModuleDetail moduleDetail = CustomModuleUtil.getModuleDetails(Long.valueOf(Long.parseLong(templateId)));
            Boolean isCMEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("Custom_Modules");
            if (CustomModuleUtil.getStatusName(moduleDetail.getStatusId()).equals("retired")) {
                return "retired_module";
            } else if (isCMEnabled) {
                return "not_retired";
            }
            return "custom_module_disabled";
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting module status in retiredModule");
            e.printStackTrace();
            return "wrong_parameters";
        }
    }

    public JSONObject getTemplateFieldJSON(String module, String templateId, JSONObject fieldObject, HttpServletRequest request) throws Exception {
        // Returns only the FIELDOBJECT part of an already fetched field object; getJSONObject
        // throws JSONException when that key is missing.
        return fieldObject.getJSONObject("FIELDOBJECT");
    }

    //GET SAVE RULE---------------------------------------------------------------------------------
    public ActionForward saveRuleData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        // Creates or updates one rule from the JSON in the "ruleData" parameter and its script in
        // "script", replying with a JSON result. Any method other than POST, in any case, returns
        // null with no body. On success the reply is {"result":"success"}, for CHANGE with the
        // saved rule added as text under "ruleData"; a name clash gives result "failure" with
        // output "duplicate".
        if("post".equalsIgnoreCase(request.getMethod().toString())){
        String templateId = request.getParameter("templateId");
        String module = request.getParameter("module");
        String ruleEvent = request.getParameter("ruleEvent");
        logger.log(Level.FINE, "Inside Field Form Rules Action -->> Save Rule Data for template Id:: {0},module::  {1} and ruleEvent:: {2}", new Object[] {templateId, module, ruleEvent});
            try {
                if ("PAGESCRIPT".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
                    return mapping.findForward("AuthError");
                }if ("INCIDENT".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("IncidentRequestConfig")){
                    return mapping.findForward("AuthError");
                }if ("SERVICE".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("ServiceRequestConfig")){
                    return mapping.findForward("AuthError");
                }
                if(!"POST".equals(request.getMethod())) {
                    return mapping.findForward("AuthError");
                }
                if("change".equalsIgnoreCase(module)){
                    if((!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) && !(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))){
                        return mapping.findForward("AuthError");
                    }
                }
                woUtil = WOTemplateUtil.getInstance();
                    JSONObject resultJson = new JSONObject();

                // A missing or malformed ruleData parameter throws here; the catch logs it and no
                // body is written.
                JSONObject ruleObject = new JSONObject(request.getParameter("ruleData"));
                String scriptCode = request.getParameter("script");
                String ruleName = ruleObject.getString("RULENAME");
                // The event inside ruleData replaces the request's ruleEvent, so the parameter
                // only reaches the log line above.
                ruleEvent = ruleObject.getString("RuleEvent");
                String ruleId = null;
                boolean isDemo = SDDataManager.getInstance().isDemoBuild();
                if(isDemo && !"".equals(scriptCode)) {
                    resultJson.put("error", "demo_build");
                }
                // An empty RULEID means a new rule and skips the check; a non-empty one must
                // belong to the requested module, or the request forwards to AuthError.
                if(ruleObject.has("RULEID")){
                    ruleId = ruleObject.getString("RULEID");
                    if(!ruleId.isEmpty() && !isRulesOfModule(module,new String[]{ruleId})){
                        return mapping.findForward("AuthError");
                    }
                }
                Criteria ruleTypeCrit = new Criteria(Column.getColumn("RuleEventTypes","RULETYPE"), ruleEvent, 0);
                // Looks up the numeric id of the event type named by RuleEvent for the
                // duplicate-name check; the cast expects the column to come back as a Long.
                Long ruleTypeID = (Long) DBUtilities.getInstance().getResultObject("RuleEventTypes",ruleTypeCrit,"RULETYPEID");
                    // Headers are set and the writer is opened before the restriction checks, so
                    // the error replies below are sent as JSON too.
                    response.setContentType("application/json");
                    response.setHeader("Content-Disposition", "attachment; filename=response.json");
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter out = response.getWriter();
                String ruleTemplateId = templateId;
                // Only a RULETYPE equal to the Integer 1 keeps the rule under its template; any
                // other value, for example 2, checks names and reads back under template "-1". A 1
                // held as a string or Long would not match.
                if (!ruleObject.get("RULETYPE").equals(1)){
                    ruleTemplateId = "-1";
                }
                // A retired or license-expired helpdesk gets the localized restriction message as
                // "error", and nothing is saved.
                if (MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(MDHThreadLocal.getHelpdesk())) {
                    resultJson.put("error", ResourcesUtil.getInstance().getResourceBundle(request).getString("mdh.restricted.portals.cud.msg"));
                    out.print(resultJson);
                    out.close();
                    return null;
                } else {
                    // For CM, templateId is the custom module id, and any restriction result
                    // except "not_retired" is returned as the error.
                    if (module.equals("CM")) {
                        String restrictionResult = customModuleRestrictions(templateId, module);
                        if ("retired_module".equals(restrictionResult) || "wrong_parameters".equals(restrictionResult) || "custom_module_disabled".equals(restrictionResult)) {
                            resultJson.put("error",restrictionResult);
                            out.print(resultJson);
                            out.close();
                            return null;
                        }
                    }
                    // Saves only when no rule of this type with the same name exists for
                    // ruleTemplateId and the request is not a demo build with a script.
                    // ruleTemplateId is "-1" for non-template rules, so Long.parseLong accepts it.
                    if(!WOTemplateUtil.getInstance().IsRuleExistWithSameName(Long.parseLong(ruleTemplateId),module,ruleName,ruleTypeID,ruleId) && (!isDemo || "".equals(scriptCode))) {
                        Long ruleid = saveRule(request,ruleObject, templateId, module, scriptCode, ruleId);
                    resultJson.put("result", "success");
                        JSONObject ruleJson = new JSONObject();
                        JSONObject rulesObject = new JSONObject();
                        // Only CHANGE replies with the saved rule: it reloads all rules under
                        // ruleTemplateId and picks the one whose RULEID matches the returned id.
                        // If none matches, ruleData is sent as "{}".
                        if(module.equalsIgnoreCase("CHANGE")) {
                        rulesObject = woUtil.getRulesObject(module, ruleTemplateId, "get_rules","all");
                        JSONArray rulesArray = rulesObject.getJSONArray(ruleEvent);
                                for(int i = 0; i < rulesArray.length(); i++) {
                                    JSONObject ruleObj = rulesArray.getJSONObject(i);
                                    Long rId = ruleObj.getLong("RULEID");
                                    // equals on two Long objects compares their values, so equal
                                    // ids match even when they are different objects.
                                    if(ruleid.equals(rId)) {
                                        ruleJson = ruleObj;
                                        break;
                                    }
                                }
                            resultJson.put("ruleData", ruleJson.toString());
                        }
                        ServiceDeskUtil.getInstance().getUserId();
                        } else {
                        resultJson.put("result", "failure");
                        resultJson.put("output", "duplicate");
                    }
                        out.print(resultJson);
                        out.close();
                    }
            }  catch (Exception e) {
                logger.log(Level.INFO, "Exception in saving rule, getting Out Of Field Form Rules Action -->> Save Rule Data");
                e.printStackTrace();
            }
            logger.log(Level.FINE, "Getting Out Of Field Form Rules Action -->> Save Rule Data");
            // Returns null after the reply has been written, or after a logged failure that wrote
            // no body.
            return null;
        }
        return null;
    }

    //DELETE RULE METHOD------------------------------------------------------------------------------------------
    public ActionForward deleteRule(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        // Deletes the rules listed in ruleIds[] and replies {"result":"success"}; non-POST
        // requests return null without a body. Because the delete is filtered by module, ids that
        // belong to another module are silently skipped rather than refused.
        if("post".equalsIgnoreCase(request.getMethod().toString())){
        String templateId = request.getParameter("templateId");
        String module = request.getParameter("module");
        String ruleEvent = request.getParameter("ruleEvent");
        // Array-style parameter: each selected rule id arrives as a separate value, and the
        // parameter must be present.
        String[] getRuleIdsArray = request.getParameterValues("ruleIds[]");
        JSONObject resultObject = new JSONObject();
            logger.log(Level.FINE, "Inside Field Form Rules Action -->> Delete Selected Rules for template Id:: {0},module::  {1} , ruleEvent:: {2} and rule Ids :: {3}", new Object[] {templateId, module, ruleEvent, getRuleIdsArray.toString()});
            try {
                if ("PAGESCRIPT".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
                    return mapping.findForward("AuthError");
                }if ("INCIDENT".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("IncidentRequestConfig")){
                    return mapping.findForward("AuthError");
                }if ("SERVICE".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("ServiceRequestConfig")){
                    return mapping.findForward("AuthError");
                }
                if(!"POST".equals(request.getMethod())) {
                    return mapping.findForward("AuthError");
                }
                if("change".equalsIgnoreCase(module)){
                        if((!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) && !(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))){
                            return mapping.findForward("AuthError");
                        }
                    }
                if (MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(MDHThreadLocal.getHelpdesk())) {
                    response.setContentType("application/json");
                    response.setHeader("Content-Disposition", "attachment; filename=response.json");
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter out = response.getWriter();
                    out.print(new JSONObject().put("error", ResourcesUtil.getInstance().getResourceBundle(request).getString("mdh.restricted.portals.cud.msg")));
                    out.close();
                    return null;
                } else {
                    if (module.equals("CM")) {
                        String restrictionResult = customModuleRestrictions(templateId, module);
                        if ("retired_module".equals(restrictionResult) || "wrong_parameters".equals(restrictionResult) || "custom_module_disabled".equals(restrictionResult)) {
                            response.setContentType("application/json");
                            response.setHeader("Content-Disposition", "attachment; filename=response.json");
                            response.setCharacterEncoding("UTF-8");
                            PrintWriter out = response.getWriter();
                            out.print(new JSONObject().put("error",restrictionResult));
                            out.close();
                            return null;
                        }
                    }
                    // Set to "failure" first, but it is only written after being changed to
                    // "success"; a failure in between goes to the catch and writes nothing.
                    resultObject.put("result", "failure");
                    // The same ids-and-module criteria select the names for the log and then drive
                    // the delete, so the logged names are exactly the rows removed.
                    Criteria rulesCriteria = new Criteria(Column.getColumn("RuleData","RULEID"),getRuleIdsArray,8).and(new Criteria(Column.getColumn("RuleData","MODULE"),module,0,false));
                    // Rule names are read before the delete, since the rows are gone afterwards.
                    Vector rulesVtr = DBUtilities.getInstance().getResultVector("RuleData",rulesCriteria,"RULENAME");
                    // Records a system log entry with the deleted names and ids under the
                    // template; new Long(templateId) requires a numeric templateId, or the delete
                    // does not happen.
                    WOTemplateUtil.getInstance().populateFieldFormRuleSystemLog(module, new Long(templateId),"Selected rules deleted: "+rulesVtr.toString(), 2, 3, null, null,new JSONObject().put("ruleIds",getRuleIdsArray));
                    ResourcesUtil.getInstance().delete(rulesCriteria);
                    // After page-script rules are deleted, WOTemplateUtil's constructPSJSfile is
                    // run again.
                    if(module.equals("PAGESCRIPT")){
                        WOTemplateUtil.getInstance().constructPSJSfile();
                    }
                    response.setContentType("application/json");
                    response.setHeader("Content-Disposition", "attachment; filename=response.json");
                    response.setCharacterEncoding("UTF-8");
                    resultObject.put("result","success");
                    PrintWriter out = response.getWriter();
                    out.print(resultObject);
                    out.close();
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Getting Exception In Field Form Rules Action -->> Delete Selected Rules");
                e.printStackTrace();
            }
        }
        return null;
    }
//COPY RULE ACTION------------------------------------------------------------------------------------------
    public ActionForward copyRules(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
        // Copies the rules in ruleIds[] from templateId to each id in templateIds[] and writes the
        // per-copy result array returned by WOTemplateUtil. Every rule id must belong to the
        // module first. Failures are logged and leave the body empty, and the method returns null
        // in every case except a refusal.
        String module=request.getParameter("module");
        String templateId=request.getParameter("templateId");
        String ruleEvent=request.getParameter("ruleEvent");
        String[] templateIds = request.getParameterValues("templateIds[]");
        String[] getRuleIdsArray = request.getParameterValues("ruleIds[]");
            // Reads templateIds[] and ruleIds[] before the try, so both parameters must be
            // present.
            logger.log(Level.FINE, "Inside Field Form Rules Action -->> Copy Selected Rules To Another Template from template Id:: {0},module::  {1} , ruleEvent:: {2} to templates Ids :: {3} and rules Ids :: {4} , ", new Object[] {templateId, module, ruleEvent, templateIds.toString(), getRuleIdsArray.toString()});
        try {
            if ("PAGESCRIPT".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
                return mapping.findForward("AuthError");
            }if ("INCIDENT".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("IncidentRequestConfig")){
                return mapping.findForward("AuthError");
            }if ("SERVICE".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("ServiceRequestConfig")){
                return mapping.findForward("AuthError");
            }
            if(!"POST".equals(request.getMethod())) {
                return mapping.findForward("AuthError");
            }
            if("change".equalsIgnoreCase(module)){
                if((!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) && !(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))){
                    return mapping.findForward("AuthError");
                }
            }
            // All listed ids must be rules of this module; one foreign or repeated id refuses the
            // whole copy.
            if(!isRulesOfModule(module,getRuleIdsArray)){
                return mapping.findForward("AuthError");
            }
            // new Long(templateId) needs a numeric source template; a bad id throws into the catch
            // and nothing is written.
            JSONArray result=WOTemplateUtil.getInstance().CopyRulesArrayToTemplates(new Long(templateId),templateIds,module,ruleEvent,getRuleIdsArray);
            response.setContentType("application/json");
            response.setHeader("Content-Disposition", "attachment; filename=response.json");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            out.print(result);
            out.close();
        } catch (Exception e) {
            logger.log(Level.INFO, "Getting Exception In Field Form Rules Action -->> Copy Selected Rules To Another Template");
        }
        logger.log(Level.FINE, "Getting Out Of Field Form Rules Action -->> Copy Selected Rules To Another Template");
        return null;
    }

    public ActionForward changeRuleType(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
        // Converts the listed rules to rule type "1", "2" or "3" through WOTemplateUtil and writes
        // its JSON result. Each validation failure below is thrown, logged and leaves an empty
        // body, so clients see no error message.
        String module=request.getParameter("module");
        String templateId=request.getParameter("templateId");
        request.getParameter("ruleEvent");
        String[] templateIds = request.getParameterValues("templateIds[]");
        String[] ruleIds = request.getParameterValues("ruleIds[]");
        String ruleType = request.getParameter("ruleType");
            // ruleIds[] is read for the log before the try, so the parameter must be present.
            logger.log(Level.FINE, "Inside Field Form Rules Action -->> Change rule type of rules Ids :: {0} to ruleType :: {1} , ", new Object[] {ruleIds.toString(), ruleType});
        try {
            if ("PAGESCRIPT".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
                return mapping.findForward("AuthError");
            }if ("INCIDENT".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("IncidentRequestConfig")){
                return mapping.findForward("AuthError");
            }if ("SERVICE".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("ServiceRequestConfig")){
                return mapping.findForward("AuthError");
            }
            if(!"POST".equals(request.getMethod())) {
                return mapping.findForward("AuthError");
            }
            if("change".equalsIgnoreCase(module)){
                if((!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) && !(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))){
                    return mapping.findForward("AuthError");
                }
            }
            // Ownership is checked before the type and license checks, so foreign ids get
            // AuthError rather than a conversion error.
            if(!isRulesOfModule(module,ruleIds)){
                return mapping.findForward("AuthError");
            }
            // Type "2" needs at least one target template; for example, ruleType "2" with no
            // templateIds[] throws here and the body stays empty.
            if((templateIds == null || templateIds.length == 0) && "2".equals(ruleType)) {
                throw new Exception("Conversion Error : Template list cannot be empty when converting FAFR to global rule");
            }
            // Service rules can only be converted while the ServiceCatalog module is enabled.
            if("service".equalsIgnoreCase(module) && !(ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog"))){
                throw new Exception("License Error : Service Catalog module is not enabled");
            }
            // Any other type, such as "4" or a missing value, is rejected after the license check.
            if(!"1".equals(ruleType) && !"2".equals(ruleType) && !"3".equals(ruleType)) {
                throw new Exception("Conversion Error : Invalid Rule Type Provided");
            }
            JSONObject result=WOTemplateUtil.getInstance().changeRuleType(templateIds,module,ruleIds,ruleType,templateId);
             response.setContentType("application/json");
            response.setHeader("Content-Disposition", "attachment; filename=response.json");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            out.print(result);
            out.close();
        } catch (Exception e) {
            logger.log(Level.INFO, "Getting Exception In Field Form Rules Action -->> Change rule type");
        }
        logger.log(Level.FINE, "Getting Out Of Field Form Rules Action -->> Change rule type");
        return null;
    }

    //CHANGE RULE STATUS METHOD------------------------------------------------------------------------------------------
    public ActionForward changeRulesStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        // Enables or disables the rules in ruleIds[] according to the "status" parameter; non-POST
        // requests return null without a body. A status other than "enable" or "disable" changes
        // nothing but still replies success, while a missing status throws at the equals call and
        // leaves the body empty.
        if("post".equalsIgnoreCase(request.getMethod().toString())){
        String templateId = request.getParameter("templateId");
        String module = request.getParameter("module");
        String ruleEvent = request.getParameter("ruleEvent");
        String[] getRuleIdsArray = request.getParameterValues("ruleIds[]");
        String status = request.getParameter("status");
        JSONObject resultObject = new JSONObject();
            logger.log(Level.FINE, "Inside Field Form Rules Action -->> Change Rules Status for template Id:: {0}, module::  {1}, ruleEvent:: {2} and RuleIds:: {3}", new Object[] {templateId, module, ruleEvent, getRuleIdsArray.toString()});
            try {
                if ("PAGESCRIPT".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
                    return mapping.findForward("AuthError");
                }if ("INCIDENT".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("IncidentRequestConfig")){
                    return mapping.findForward("AuthError");
                }if ("SERVICE".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("ServiceRequestConfig")){
                    return mapping.findForward("AuthError");
                }
                if(!"POST".equals(request.getMethod())) {
                    return mapping.findForward("AuthError");
                }
                if("change".equalsIgnoreCase(module)){
                        if((!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) && !(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))){
                            return mapping.findForward("AuthError");
                        }
                    }
                // Overwritten with "success" before it is written, so "failure" never reaches the
                // client from this object.
                resultObject.put("result","failure");
                if (MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(MDHThreadLocal.getHelpdesk())) {
                    response.setContentType("application/json");
                    response.setHeader("Content-Disposition", "attachment; filename=response.json");
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter out = response.getWriter();
                    out.print(new JSONObject().put("error", ResourcesUtil.getInstance().getResourceBundle(request).getString("mdh.restricted.portals.cud.msg")));
                    out.close();
                    return null;
                } else {
                    if (module.equals("CM")) {
                        String restrictionResult = customModuleRestrictions(templateId, module);
                        if ("retired_module".equals(restrictionResult) || "wrong_parameters".equals(restrictionResult) || "custom_module_disabled".equals(restrictionResult)) {
                            response.setContentType("application/json");
                            response.setHeader("Content-Disposition", "attachment; filename=response.json");
                            response.setCharacterEncoding("UTF-8");
                            PrintWriter out = response.getWriter();
                            out.print(new JSONObject().put("error",restrictionResult));
                            out.close();
                            return null;
                        }
                    }
                // Ownership is checked after the helpdesk and custom module checks, so a
                // restricted helpdesk gets its error message even for foreign ids.
                if(!isRulesOfModule(module,getRuleIdsArray)){
                    return mapping.findForward("AuthError");
                }
                woUtil=WOTemplateUtil.getInstance();
                // true enables and false disables the whole array in one call.
                if(status.equals("enable")){
                woUtil.changeStatusRulesArray(getRuleIdsArray,true);
                }else if(status.equals("disable")){
                woUtil.changeStatusRulesArray(getRuleIdsArray,false);
                }
                response.setContentType("application/json");
                response.setHeader("Content-Disposition", "attachment; filename=response.json");
                response.setCharacterEncoding("UTF-8");
                    resultObject.put("result","success");
                PrintWriter out = response.getWriter();
                out.print(resultObject);
                out.close();
            }
            } catch (Exception e) {
                logger.log(Level.INFO, "Getting Exception In Field Form Rules Action -->> Change Rules Status");
            }
            logger.log(Level.INFO, "Getting Out Of Field Form Rules Action -->> Change Rules Status");
            return null;
        }
    return null;
    }
    //UPDATE RULE SCRIPT METHOD---------------------------------------------------------------------------------
    public ActionForward updateScript(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        // Replaces the script of one rule and replies with the plain text "success". POST is
        // checked inside the try after the role gate, and the order is: demo build, then helpdesk
        // restriction, then custom module, then rule ownership.
        String ruleId = request.getParameter("ruleId");
        String templateId = request.getParameter("templateId");
        logger.log(Level.FINE, "Inside Field Form Rules Action -->> Update Script Code for Rule Id:: {0}", ruleId);
        try {
            String module = request.getParameter("module");
            if ("PAGESCRIPT".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
                return mapping.findForward("AuthError");
            }if ("INCIDENT".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("IncidentRequestConfig")){
                return mapping.findForward("AuthError");
            }if ("SERVICE".equals(module) && !ServiceDeskUtil.getInstance().isUserContainsRole("ServiceRequestConfig")){
                return mapping.findForward("AuthError");
            }
            if("change".equalsIgnoreCase(module)){
                if((!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) && !(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))){
                    return mapping.findForward("AuthError");
                }
            }
            if(!"POST".equals(request.getMethod())) {
                return mapping.findForward("AuthError");
            }
            boolean isDemo = SDDataManager.getInstance().isDemoBuild();
            // A demo build refuses every script update, even an empty one, and replies with the
            // bare text "demo_build" without setting a content type; saveRuleData only refuses
            // non-empty scripts.
            if(isDemo) {
                PrintWriter out = response.getWriter();
                out.print("demo_build");
                out.close();
                return null;
            }
            if (MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(MDHThreadLocal.getHelpdesk())) {
                response.setContentType("application/json");
                response.setHeader("Content-Disposition", "attachment; filename=response.json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                out.print(new JSONObject().put("error", ResourcesUtil.getInstance().getResourceBundle(request).getString("mdh.restricted.portals.cud.msg")));
                out.close();
                return null;
            } else {
                // A null module throws here and is only logged, since the role checks above
                // compare with equals on constants and let null through.
                if (module.equals("CM")) {
                    String restrictionResult = customModuleRestrictions(templateId, module);
                    if ("retired_module".equals(restrictionResult) || "wrong_parameters".equals(restrictionResult) || "custom_module_disabled".equals(restrictionResult)) {
                        response.setContentType("application/json");
                        response.setHeader("Content-Disposition", "attachment; filename=response.json");
                        response.setCharacterEncoding("UTF-8");
                        PrintWriter out = response.getWriter();
                        out.print(new JSONObject().put("error",restrictionResult));
                        out.close();
                        return null;
                    }
                }
            // The rule must belong to the module; a missing ruleId fails this check or the new
            // Long below.
            if(!isRulesOfModule(module,new String[]{ruleId})){
                return mapping.findForward("AuthError");
            }
            String jsCode=request.getParameter("script");
            // new Long(ruleId) throws for a non-numeric id, which is logged and leaves the body
            // empty.
            WOTemplateUtil.getInstance().updateRuleScript(new Long(ruleId),jsCode);
                    response.setContentType("plain/text");
                    response.setHeader("Content-Disposition", "attachment; filename=response.txt");
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter out = response.getWriter();
                    out.print("success");
                    out.close();
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Getting Exception In Field Form Rules Action -->> Update Script Code");
            e.printStackTrace();
        }
        logger.log(Level.FINE, "Getting Out Of Field Form Rules Action -->> Update Script Code");
        return null;
    }

    //FIX DATE VALUES IN RULE DATA---------------------------------------------------------------------------------
    public JSONObject fixDateValue(JSONObject ruleData, JSONObject fieldDetails, Long accountId) throws Exception {
        // Adds display dates to a rule: for each criterion and action field whose field TYPE is
        // "date" it stores the formatted time under VALUES_DATE, and leaves VALUES unchanged.
        // CRITERIAS and ACTIONS are rebuilt from toString(), so they may be stored as JSON arrays
        // or as JSON text. The same ruleData object is changed and returned.
        JSONArray criteriasArray = new JSONArray(ruleData.get("CRITERIAS").toString());
        JSONArray newCriteiasArray = new JSONArray();
        for (int j = 0; j < criteriasArray.length(); j++) {
            JSONObject criteria = criteriasArray.getJSONObject(j);
            String fieldId = criteria.getString("FIELDID");
            // Fields missing from fieldDetails are passed through unchanged.
            if (fieldDetails.has(fieldId)) {
                JSONObject fieldDetail = fieldDetails.getJSONObject(fieldId);
                String type = fieldDetail.getString("TYPE");
                if (type.equals("date")) {
                    JSONArray fieldValuesArray = criteria.getJSONArray("VALUES");
                    // Only the first value is used; an empty VALUES array throws here.
                    String value = fieldValuesArray.getString(0);
                    // An empty first value is skipped, so no VALUES_DATE is added. A value such as
                    // "123" gets VALUES_DATE as a one-element array holding
                    // getTimeAsString(accountId, 123, null).
                    if (!value.equals("")) {
                        String dateString= ServiceDeskUtil.getTimeAsString(accountId,new Long(value),null);
                        JSONArray newFieldValuesArray = new JSONArray();
                        newFieldValuesArray.put(dateString);
                        criteria.put("VALUES_DATE" , newFieldValuesArray);
                    }
                }
            }
            newCriteiasArray.put(criteria);
        }
        ruleData.put("CRITERIAS",newCriteiasArray);
        JSONArray actionsArray = new JSONArray(ruleData.get("ACTIONS").toString());
        JSONArray newActionsArray = new JSONArray();
        for (int j = 0; j < actionsArray.length(); j++) {
            JSONObject action = actionsArray.getJSONObject(j);
            JSONArray fields = action.getJSONArray("FIELDS");
            JSONArray newFields = new JSONArray();
            for (int k = 0; k < fields.length(); k++) {
                JSONObject fieldData = fields.getJSONObject(k);
                String fieldId = fieldData.getString("FIELDID");
                if (fieldDetails.has(fieldId)) {
                    // Action fields without VALUES are left as they are.
                    if(fieldData.has("VALUES")) {
                        JSONObject fieldDetail = fieldDetails.getJSONObject(fieldId);
                        String type = fieldDetail.getString("TYPE");
                        if (type.equals("date")) {
                            JSONArray valArray = fieldData.getJSONArray("VALUES");
                            String value = valArray.getString(0);
                            // Unlike criteria there is no empty-string check here, so an empty
                            // date value throws NumberFormatException out of the method.
                            // VALUES_DATE is a plain string here, not an array.
                            String dateString= ServiceDeskUtil.getTimeAsString(accountId,new Long(value),null);
                            fieldData.put("VALUES_DATE",dateString);
                        }
                    }
                }
                newFields.put(fieldData);
            }
            action.put("FIELDS", newFields);
            newActionsArray.put(action);
        }
        ruleData.put("ACTIONS",newActionsArray);
        return ruleData;
    }

    public Long saveRule(HttpServletRequest request,JSONObject ruleObject, String tempId, String module, String jsCode, String ruleId) throws Exception {
        // Forwards the save to the cached woUtil and returns the id of the saved rule. woUtil must
        // already be set, as saveRuleData does before calling this.
        return woUtil.saveRuleData(ruleObject, tempId, module, jsCode, ruleId);
    }

    protected void includeAccountsInRuleJson(JSONObject ruleJson, Long ruleid) {
    }

    /** Whether every one of the rule ids is a rule of the module (its name in any case). */
    private boolean isRulesOfModule(String module, String[] ruleIds) throws Exception {
        // Counts the RuleData rows that match the given ids and module and compares the count with
        // the number of ids. Every id must therefore be a distinct rule of the module: for
        // {"5","5"} only one row matches against a length of 2, so the result is false.
        return DBUtilities.getInstance().getResultVector("RuleData",new Criteria(Column.getColumn("RuleData","RULEID"),ruleIds,8).and(new Criteria(Column.getColumn("RuleData","MODULE"),module,0,false)),"RULEID").size() == ruleIds.length;
    }
}
