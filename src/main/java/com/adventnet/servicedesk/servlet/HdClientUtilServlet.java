/*
 * Serves the small request/response endpoints the help desk UI calls for template creation and
 * update, additional-field (UDF) management, technician timers, list views and filters, lookup
 * models, a sample spreadsheet download and assorted settings. init fills a table from command
 * name to case number, and doGet and doPost look up the request's command parameter in it and
 * switch on that number to one handler, so a command works only over the verb whose switch lists
 * its number. Each handler reads request parameters, calls a singleton utility for lookup or
 * persistence, writes its own reply (hand-built or org.json JSON, plain text, a forward or a file)
 * and closes the writer. Shared helpers restore @@token@@ escapes in client text, turn request
 * parameters into an AdditionalFieldDetails, and build per-module field handlers by reflection
 * whose methods are then invoked by name.
 */
package com.adventnet.servicedesk.servlet;

import com.adventnet.client.components.table.web.TablePersonalizationUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ResultObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.home.util.SelfServiceUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.server.utils.SDInstallUtil;
import com.adventnet.servicedesk.setup.form.RequestTemplateForm;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldDetails;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldHandler;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.common.ImageUtil;
import com.calvodex.servicedesk.sdpapi.request.ShareAPIUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.servicecatalog.ServiceOffering;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import com.calvodex.servicedesk.utils.DynamicColumnUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;
import com.calvodex.servicedesk.utils.TechnicianTimerUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.zrmeinteg.modeler.DataModeler;
import com.zoho.authentication.AuthenticationUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class HdClientUtilServlet extends HttpServlet {

    private static Logger logger = Logger.getLogger(HdClientUtilServlet.class.getName());
    private static String syncUDFActions = "Sync";
    /**
     * Set once in init from the install utility; being static, it is shared by every instance of
     * this servlet class.
     */
    private static int webPort;
    /**
     * Maps each command name to the case number the dispatch switches use. Several numbers appear
     * in only one switch: saveTemplate (3) is handled only by doPost, so a GET with that command
     * falls to default and writes nothing.
     */
    protected Map queries = null; // Map containing the commands

    public void init() throws ServletException {
        super.init();
        webPort = SDInstallUtil.getWebServerPort();
        queries = new HashMap();

        // The numbers are only case labels and carry no order; a new command needs an entry here
        // plus a case in the switch of the verb that should serve it.
        queries.put("saveTemplate", 3);
        queries.put("updateTemplate", 4);
        queries.put("addUdf", 5);
        queries.put("getProductInfo", 10);
        queries.put("checkServiceUDFName", 11);        
        queries.put("getSCTemplateDetails", 13);
        queries.put("toggleResourceView", 14);
        queries.put("editUDF", 15);
        queries.put("getUDFCount", 16);
        queries.put("updateUDF", 17);
        queries.put("deleteUDF", 18);
        queries.put("getTechTimerDetails", 20);
        queries.put("stopTechTimer", 21);
        queries.put("getTemplateRoles", 24);
        queries.put("updateTemplateRoles", 25);
        queries.put("getWorklogDetails", 23);
        queries.put("getTemplateDCMenus", 26);
        queries.put("updateTemplateDcMenus", 27);
        queries.put("getReportJson", 28);
        queries.put("getShareDetails", 29);
        queries.put("getFilteredViews", 32);
        queries.put("updateColumnWidth", 30);
        queries.put("getListColumns", 31);
        queries.put("getSiteTechModel", 34);
        queries.put("getSiteGroupModel", 35);
        queries.put("getGroupTechModel", 36);
        queries.put("getTechID_NameModel", 37);
        queries.put("getSiteReferModel", 38);
        queries.put("getServiceCategoryList", 39);
        queries.put("getCatalogview", 41);
        queries.put("isOutgoingMailConfigured", 46);
        queries.put("getConfigsForTemplate", 47);
        queries.put("uploadContentToFile", 91);
        queries.put("uploadWidgetContentToFile", 92);
        queries.put("downloadResQuesSampleXLS", 93);
        queries.put("updateRTAvalues", 48);
        queries.put("getTAASettings",50);
        queries.put("updateTAASettings",51);
        queries.put("getAllUsedChangeUDFNames",53);
        queries.put("get_approval_comment_config", 52);

    }

    /**
     * Returns the stored Integer for a known command, or null when the name is unknown or the
     * command parameter is missing, which sends doGet into its else branch.
     */
    protected Object getTestCase(String commandStr) {
        return queries.get(commandStr);
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            String commandStr = request.getParameter("command");
            String colList = request.getParameter("colList");
            Long siteID = null;
            // The literal text "null" is treated like an absent siteID; any other non-numeric
            // value makes new Long throw, the outer catch takes it, and no handler runs for that
            // request.
            if(request.getParameter("siteID")!=null && !"null".equalsIgnoreCase(request.getParameter("siteID")))
            {
            	siteID = new Long(request.getParameter("siteID"));
            }
            String componentTypeId = request.getParameter("componentTypeId");
            logger.log(Level.FINE,"HdClientUtilServlet >>> "+"{componentTypeId:"+componentTypeId);
            Object test = getTestCase(commandStr);
            if (test != null) {
                // The stored value is an Integer, so toString followed by parseInt just turns it
                // back into an int for the switch.
                int testCase = Integer.parseInt(test.toString());
                logger.log(Level.FINE,"testCase is " + testCase);
                // GET serves the read-style commands plus the few that both verbs accept (20, 21,
                // 23, 26, 27); mutating commands such as 3, 4, 5, 17 or 30 are reached only
                // through doPost.
                switch (testCase) {
                    case 10:
                        this.getProductInfo(request, response);
                        break;
                    case 11:
                        this.checkServiceUDFName(request, response);
                        break;
                    case 16:
                        this.getUDFCount(request, response);
                        break;
                    case 20:
                        this.getTechTimerDetails(request, response);
                        break;
                    case 21:
                        this.stopTechTimer(request, response);
                        break;
                    case 23:
                        this.getWorklogDetails(request, response);
                        break;
                    case 24:
                        this.getTemplateRoles(request, response);
                        break;
                    case 26:
                        this.getTemplateDCMenus(request, response);
                        break;
                    case 27:
                        this.updateTemplateDcMenus(request, response);
                        break;
                    case 28:
                        this.getReportAsJson(request, response);
                        break;
                    case 29:
                        this.getShareDetails(request, response);
                        break;
                    case 31:
                        this.getListColumns(request, response);
                        break;
                    case 32:
                        this.getFilteredViews(request, response);
                        break;
                    case 34:
                        this.getSiteTechModel(request, response);
                        break;
                    case 35:
                        this.getSiteGroupModel(request, response);
                        break;
                    case 36:
                        this.getGroupTechModel(request, response);
                        break;
                    case 37:
                        this.getTechID_NameModel(request, response);
                        break;
                    case 38:
                        this.getSiteReferModel(request, response);
                        break;
                    case 39:
                        this.getServiceCategoryList(request, response);
                        break;
                    case 41:
                        this.getCatalogview(request, response);
                        break;
                    case 46:
                        this.isOutgoingMailConfigured(request, response);
                        break;
                    case 47:
                        this.getConfigsForTemplate(request, response);
                        break;
                    case 50:
                    	this.getTAASettings(request, response);
                    	break;
                    case 52: this.getApprovalCommentConfigurations(request, response);
                    	break;
                    case 53:
                    	this.getAllUsedChangeUDFNames(request, response);
                    	break;
                    case 93: this.downloadResQuesSampleXLS(request, response);
                    	break;
                    default:
                        break;
                }
            } else {
                if (colList != null && !colList.trim().equals("")) {
                }
            }
        } catch (Exception e) {
            // Any exception from parameter parsing or from a handler ends here, so the client gets
            // whatever the handler wrote before failing, or an empty body.
            e.printStackTrace();
        }
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            String commandStr = request.getParameter("command");
            logger.log(Level.INFO,"in HdClientUtilServlet doPost command: " + commandStr);
            // Reads the map directly instead of through getTestCase, so a subclass overriding
            // getTestCase changes GET dispatch only, not POST dispatch.
            Object test = queries.get(commandStr);
            if (test != null) {
                int testCase = Integer.parseInt(test.toString());
                logger.log(Level.FINE,"testCase is " + testCase);
                switch (testCase) {
                    case 3:
                        this.saveTemplate(request, response);
                        break;
                    case 4:
                        this.updateTemplate(request, response);
                        break;
                    case 5:
                        this.addUdf(request, response);
                        break;
                    case 13:
                        this.getSCTemplateDetails(request, response);
                        break;
                    case 14:
                        this.toggleResourceView(request, response);
                        break;
                    case 15:
                        this.editUDF(request, response);
                        break;
                    case 17:
                        this.updateUDF(request, response);
                        break;
                    case 18:
                        this.deleteUDF(request, response);
                        break;
                    case 20:
                        this.getTechTimerDetails(request, response);
                        break;
                    case 21:
                        this.stopTechTimer(request, response);
                        break;
                    case 23:
                        this.getWorklogDetails(request, response);
                        break;
                    case 25:
                        this.updateTemplateRoles(request, response);
                        break;
                    case 26:
                        this.getTemplateDCMenus(request, response);
                        break;
                    case 27:
                        this.updateTemplateDcMenus(request, response);
                        break;
                    case 30:
                        this.updateColumnWidth(request, response);
                        break;
                    case 48:
                    	this.updateRTAvalues(request, response);
                    	break;
                    case 51:
                    	this.updateTAASettings(request, response);
                    	break;
                   
                    case 91:
                    	this.uploadContentToFile(request, response);
                    	break;
                    case 92:
                        this.uploadWidgetContentToFile(request, response);
                    	break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // Handlers that rethrow after writing a failure reply, such as updateTemplateRoles,
            // end up here with the exception logged at SEVERE.
            logger.log(Level.SEVERE, "Exception occurred.", e);
        }
    }
    
    /**
     * Stores one list column's width for the current account. The widthJson parameter must be an
     * object with viewName, width and name; for example
     * {"viewName":"RequestListView","width":120,"name":"SUBJECT"} saves 120 for column SUBJECT of
     * that view.
     */
    public void updateColumnWidth(HttpServletRequest request, HttpServletResponse response) {
        String value = null;
        try{
        logger.log(Level.INFO," Action : updateColumnWidth ");
        String items = request.getParameter("widthJson");
        JSONObject widthJson = new JSONObject(items);
        String uniqueId = widthJson.getString("viewName");
        Long width = widthJson.getLong("width");
        String columnName = widthJson.getString("name");
        // The width goes in as a one-key object keyed by column name, such as {"SUBJECT":120},
        // scoped to the account returned by AuthenticationUtil.getAccountID.
        TablePersonalizationUtil.updateColumnWidthForUser(uniqueId, AuthenticationUtil.getAccountID(), new JSONObject().put(columnName, width));
        response.setContentType("text/plain");  
    
            response.setHeader("Content-Disposition", "attachment; filename=response.txt");   
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();    
            // The empty body is the whole success reply; the client only needs the request to
            // complete.
            out.print("");
            out.close();
        }
        catch (Exception e)
        {
        
        }
        
        
     
    }
    
    /**
     * Saves the rich-text-area defaults under the global config category rta. Only users with the
     * SDAdmin role change anything; for anyone else nothing is written and the reply is empty.
     */
    public void updateRTAvalues(HttpServletRequest request, HttpServletResponse response) {
    	try{
    		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
    		
    			// Each parameter is checked and stored on its own, so a request may change a
    			// single value, for example only fontSize, and leave the other three as they were.
    			if(request.getParameter("fontFamily")!=null) {
    				GlobalConfigUtil.getInstance().updateGlobalConfigValue("font-family","rta",request.getParameter("fontFamily"));
    			}
    			if(request.getParameter("fontColor")!=null) {
    				GlobalConfigUtil.getInstance().updateGlobalConfigValue("font-color","rta",request.getParameter("fontColor"));
    			}
    			if(request.getParameter("fontSize")!=null) {
    				GlobalConfigUtil.getInstance().updateGlobalConfigValue("font-size","rta",request.getParameter("fontSize"));
    			}
    			if(request.getParameter("edithtml")!=null) {
    				GlobalConfigUtil.getInstance().updateGlobalConfigValue("edithtml","rta",request.getParameter("edithtml"));
    			}
    			PrintWriter out = response.getWriter(); 
    			// The literal true is written only after all present values were stored; an
    			// exception in any update skips it and is only logged.
    			out.print("true");
    			out.close();	
    		}
    	}
    	catch(Exception e) {
    		logger.log(Level.WARNING,"Error Occured While updating the RTA values By Admin "+e.getMessage());
    	}
    }
    
    /**
     * Saves HTML content for a self-service module into a file named after the module. The caller
     * needs IncidentRequestConfig or ServiceRequestConfig; otherwise nothing is saved and no body
     * is written.
     */
    public void uploadContentToFile(HttpServletRequest request,HttpServletResponse response)
    {
    	String result = ""; 
    	try {
    	if(ServiceDeskUtil.getInstance().isUserContainsRole("IncidentRequestConfig") || ServiceDeskUtil.getInstance().isUserContainsRole("ServiceRequestConfig")) 
		{
    		String module = request.getParameter("module");
    		String content = request.getParameter("content");
    		// Example: module search_widget becomes search_widget.html and passes the name check,
    		// while module ../x becomes ../x.html and is rejected because it contains a slash.
    		String filename = module+".html";
    		// A rejected name is only logged; result stays the empty string and that empty string
    		// is still written as the reply below.
    		if(!isPlainFileName(filename))
    		{
    			logger.log(Level.WARNING,"Invalid module name for content upload: {0}", module);
    		}
    		else if(request.getParameter("theme")!=null)
    		{
    			// When a theme parameter is present it must be valid JSON; a parse failure jumps
    			// to the catch, so nothing is saved and no reply text is written.
    			JSONObject theme = new JSONObject(request.getParameter("theme"));
    			result = SelfServiceUtil.getInstance().SaveContent(request,content, module, filename,theme);
    		}	
    		else
    		{
    			result = SelfServiceUtil.getInstance().SaveContent(request,content, module, filename);
    		}
    		response.setContentType("text/plain");
			PrintWriter out = response.getWriter(); 
			out.print(result);
			out.close();
			// The system log entry is added only for the search_widget module, after the reply has
			// already been sent and closed.
			if("search_widget".equals(module))
	    		ServiceDeskUtil.getInstance().populateSystemLog("Self Service Portal", "Search widget", "Search widget HTML updated", null, 2, 2);
		}
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    		logger.log(Level.WARNING,"Error Occured While Saving the Content of catalog Message By Admin "+e.getMessage());
    	}
    }
    
    /**
     * Runs the same role check, file-name check and save as uploadContentToFile; only the command
     * name differs.
     */
    public void uploadWidgetContentToFile(HttpServletRequest request,HttpServletResponse response) {
        this.uploadContentToFile(request, response);
    }

    /**
     * Accepts a name only when it has no slash, backslash or NUL character and File.getName
     * returns it unchanged, meaning no parent path part. Example: "a/b.html" fails the first test,
     * while "intro.html" passes all four.
     */
    private boolean isPlainFileName(String name) {
        return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0
                && name.equals(new File(name).getName());
    }
    
    // Restores the characters the client sends as @@name@@ tokens
    private String checkJSONString(String str) {
        // The input must be non-null or replaceAll throws NullPointerException. The @@ tokens hold
        // no regex metacharacters, so each replaceAll matches its token literally, and each token
        // is replaced independently of the others.
        str=str.replaceAll("@@hash@@", "#");
        str=str.replaceAll("@@ampersand@@", "&");
        str=str.replaceAll("@@percentage@@", "%");
        str=str.replaceAll("@@question@@", "?");
        str=str.replaceAll("@@rightarrow@@", ">");
        str=str.replaceAll("@@leftarrow@@", "<");
	// At regex level the replacement is backslash-backslash then backslash-quote, which inserts a
	// backslash followed by a double quote; so &quot;x&quot; becomes \"x\", ready to sit inside a
	// hand-built JSON string literal.
	str=str.replaceAll("&quot;", "\\\\\\\""); //No I18N
        return str;
    }

    protected void saveTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception {
        PrintWriter out = response.getWriter();
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        String templateName = request.getParameter("templateName");
        String tempComment = request.getParameter("templateComment");
        String showToReqStr = request.getParameter("showToReq");
        String resolution = request.getParameter("resolution");
        String jsonString = request.getParameter("allFields");
        String templateType = request.getParameter("templateType");

        if("ChangeTemplate".equals(templateType) && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
           String message = bnd.getString("sdp.change.license.error");
           out.print("{"+"\"status\" : \"failure\" , \"msg\" : \""+message+"\" }");
        }
        
        String emergency = request.getParameter("isEmergency");
        String defaulttemp = request.getParameter("isDefault");
        String wfid = request.getParameter("wfid");
        Boolean isEmergency = false;
        // Boolean.valueOf gives true only for the text "true" in any case; a missing parameter
        // gives false.
        isEmergency = Boolean.valueOf(emergency);
        Boolean isDefault = false;
        isDefault = Boolean.valueOf(defaulttemp);
        // Templates created through this endpoint are never retrospective.
        Boolean isRetrospective = false;
        templateName = checkJSONString(templateName);
        tempComment = checkJSONString(tempComment);
        // A resolution that is absent or the literal text "null" is left as is and later set
        // unchanged on the RESOLUTION field.
        if (resolution != null && !resolution.equals("null")) {
            resolution = checkJSONString(resolution);
        }
        Boolean showToReq = false;
        showToReq = new Boolean(showToReqStr);

        // userID must be in the session; if it is absent, userID.toString below throws before the
        // try block, and the exception reaches doPost without any reply being written.
        Long userID = (Long) request.getSession().getAttribute("userID");
        RequestTemplateForm form = new RequestTemplateForm();
        form.setTemplateName(templateName);
        form.setTempComments(tempComment);
        form.setShowToRequester(showToReq);

        form.setCreatedByID(userID.toString());
        // templateName and tempComment were restored above, and the field JSON is restored here
        // before parsing, so @@hash@@ and similar tokens become real characters inside field
        // values.
        jsonString = checkJSONString(jsonString);
        logger.log(Level.INFO,"jsonString for template: {0} is \n {1}", new Object[]{templateName, jsonString});
        ArrayList fieldList = new ArrayList();
        ArrayList<Long> defaultTemplateMappedUDFIds = new ArrayList(); //Added for ChangeTemplate (mapping udf with default template)
        JSONObject jsonObject = null;
        CMQueryUtil cmQ = null;

        cmQ = CMQueryUtil.getInstance();
        try {
            jsonObject = new JSONObject(jsonString);

            Iterator fields = jsonObject.keys();
            while (fields.hasNext()) {
                String fldName = fields.next().toString();
                // Keys containing "Dumm" are skipped entirely, so such placeholder entries never
                // become fields or stage mappings.
                if (fldName.indexOf("Dumm") < 0) { //No I18N
                    FieldDetail fd = new FieldDetail(jsonObject.getJSONObject(fldName));
                    //Added for ChangeTemplate: adding id's of ChangeUDF's  to List 
                    if (fd.getIsUDF()) {
                        Long colAliasId = cmQ.getMappedColumnAliasesId(fd.getName());
                        defaultTemplateMappedUDFIds.add(colAliasId);
                    }
                    // The RESOLUTION field takes its value from the separate resolution parameter,
                    // replacing whatever value the field JSON carried.
                    if ("RESOLUTION".equals(fd.getName())) { //No I18N
                        fd.setValue(resolution);

                    }
                    fieldList.add(fd);
                }
            }
            Long tid = null;
            if (templateType != null && templateType.equals("ChangeTemplate")) {
                // Returns the new template id. The INLINEIMAGES parameter values and the
                // application's real root path are passed along for images embedded in the
                // template.
                tid = AccessTheChange.getInstance().addChangeTemplate(templateName, tempComment, isEmergency, isDefault, isRetrospective, userID, fieldList, wfid, request.getParameterValues("INLINEIMAGES"), request.getRealPath("/"));
                Boolean duplicate = Boolean.valueOf(request.getParameter("duplicate"));
                // When the client marks the template as a duplicate, all rules of originalTid are
                // copied onto the new template under the CHANGE module; originalTid must then be
                // numeric or Long.valueOf throws and the generic failure reply is sent.
                if (duplicate) {
                    Long originalTid = Long.valueOf(request.getParameter("originalTid"));
                    WOTemplateUtil.getInstance().CopyAllRulesToTemplates(originalTid, tid, "CHANGE");
                }
                //Creating a mapping between stage and the custom fields
                DataObject chUDFMapDO = ResourcesUtil.getInstance().constructDataObject();
                AccessTheChange cmAcc = AccessTheChange.getInstance();
                ChangeTemplateODAPIUtil ctApiUtil = ChangeTemplateODAPIUtil.getInstance();
                HashMap<Long, String> udfIdToAPIMap = ctApiUtil.getChangeUDFAPIToIdMap();
                int listCount=0;
                // The position of each name here fixes which stage index j refers to; the StageId
                // stored in each row is resolved from the name through getStageId.
                JSONArray stageNamesMap = new JSONArray().put("Submission").put("Planning").put("Approval").put("Implementation").put("UAT").put("Release").put("Review").put("Close");
                Set<Long> keySet =null;
                Long defaultTemplateId = ChangeTemplateUtil.getInstance().getDefaultTemplateID();
                // j = 0 is Submission and uses only the custom fields posted with the form; each
                // later stage appends the ids the default template maps to that stage before rows
                // are written.
                for(int j=0;j<8;j++){
                    if(j>0){
                        // Stages after Submission take the custom-field ids the default template
                        // maps to them, appended to the same list so one index covers all stages.
                        keySet = ctApiUtil.getStageMappedChUDFIdApiMap(defaultTemplateId, stageNamesMap.getString(j), udfIdToAPIMap).keySet();
                        defaultTemplateMappedUDFIds.addAll(new ArrayList<>(keySet));
                    }
                    // listCount counts ids that already have a row, so each pass writes rows only
                    // for ids appended for the current stage. Example: 2 posted fields give rows 0
                    // and 1 with Submission; if Planning then appends 3 ids, rows 2 to 4 get
                    // Planning's StageId, and so on up to Close.
                    for (int i = listCount; i < defaultTemplateMappedUDFIds.size(); i++) {
                        Long colAliasId = defaultTemplateMappedUDFIds.get(i);
                        Row mapRow = new Row("ChangeTemplate_UDF_Mapping");
                        mapRow.set("Column_Aliases_Id", colAliasId);
                        mapRow.set("TEMPLATEID", tid);
                        mapRow.set("StageId", cmAcc.getStageId(stageNamesMap.getString(j)));
                        chUDFMapDO.addRow(mapRow);
                        listCount++;
                    }
                }
                // All mapping rows are inserted in one add call after the loop.
                DataObject addedchangeUDFDO = ResourcesUtil.getInstance().add(chUDFMapDO);
                logger.log(Level.FINE,"ChangeUDFMappingDO added : {0}", new Object[]{addedchangeUDFDO});
            } 
            request.setAttribute("createdTemplateId", tid);

            // The description is read from the thread-local slot change_template_description; if
            // that slot is empty, replace throws and the generic handler below sends a failure
            // reply. Quotes are escaped so the text can sit inside the hand-built JSON.
            String description = (String)MDHThreadLocal.getAdditionalInfo("change_template_description");
            description=description.replace("\"","\\\"");	

            // A returned id of 1001 gets the "Dup Name" reply, the same one a DataAccessException
            // with error code 1001 produces below.
            if (tid != null && tid.longValue() == 1001) {
                out.print("{"+"\"status\" :\"failure\","+"\"message\": \"Dup Name\""+"}");
            } else if(tid != null) {
                out.print("{"+"\"status\": \"success\", \"id\": \"" + tid + "\", \"showToReq\": \"" + showToReq + "\",\"description\": \""+description+"\" }");
                request.setAttribute("tempid", tid);
            } else {
                // tid stays null for any templateType other than ChangeTemplate, so those requests
                // always end with a bare failure reply.
                out.print("{"+"\"status\" :\"failure\""+"}");
            }
            out.close();
        } catch (DataAccessException dae) {
            // Only the cause is logged; error code 1001 maps to the "Dup Name" reply and every
            // other code to a bare failure.
            logger.log(Level.SEVERE,"Exception occured while addeing the template ", dae.getCause());
            if (dae.getErrorCode() == 1001) {
                out.print("{"+"\"status\" :\"failure\","+"\"message\": \"Dup Name\""+"}");
                out.close();
            } else {
                out.print("{"+"\"status\" :\"failure\""+"}");
                out.close();
            }

        } catch (JSONException pe) {
            logger.log(Level.SEVERE,"Exception orrured while parsing JSON string", pe);
            // The parser message goes into the reply as raw text inside quotes.
            out.print("{"+"\"status\" :\"failure\","+"\"message\": \""+pe.getMessage() + "\""+"}");
            out.close();
        } catch (Exception ge) {
            logger.log(Level.SEVERE,"Exception", ge);
            out.print("{"+"\"status\" :\"failure\","+"\"message\": \""+ge.getMessage()+"\""+"}");
            out.close();
        }
    }

    /**
     * Updates an existing template from the posted fields and writes a JSON status reply. Fields
     * the client marks with position -1 count as removed and their rule details are deleted first;
     * then, for ChangeTemplate, the template is updated and newly added custom fields are mapped
     * to the Submission stage.
     */
    protected void updateTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception {
        PrintWriter out = response.getWriter();
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        String templateID = request.getParameter("templateID");
        String templateName = request.getParameter("templateName");
        String tempComment = request.getParameter("templateComment");
        String showToReqStr = request.getParameter("showToReq");
        String resolution = request.getParameter("resolution");
        String jsonString = request.getParameter("allFields");
        String forRequesterStr = request.getParameter("forRequester");
        String isDeletedStr = request.getParameter("isDeleted");
        String templateType = request.getParameter("templateType");
    
        if("ChangeTemplate".equals(templateType) && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
            String message = bnd.getString("sdp.change.license.error");
            out.print("{"+"\"status\" :\"failure\",\"msg\":\""+message+"\""+"}");
        }
         
        String isEmergency = request.getParameter("isEmergency");
        String defaulttemp = request.getParameter("isDefault");
        String wfid = request.getParameter("wfid");
        Boolean emergency = false;
        emergency = Boolean.valueOf(isEmergency);
        Boolean isDefault = false;
        isDefault = Boolean.valueOf(defaulttemp);
        Boolean isRetrospective = false;
        // An exact match on "true" is used here, so unlike Boolean.valueOf elsewhere, "TRUE"
        // counts as false.
        Boolean forRequester = "true".equals(forRequesterStr);
        Boolean isDeleted = "true".equals(isDeletedStr);
        Boolean showToReq = false;
        templateName = checkJSONString(templateName);
        tempComment = checkJSONString(tempComment);
        logger.log(Level.FINE,"resolution is :" + resolution + " length:" + (resolution == null ? 0 : resolution.length()));
        if (resolution != null && !resolution.equals("null")) {
            resolution = checkJSONString(resolution);
        }
        showToReq = Boolean.valueOf(showToReqStr);

        // As in saveTemplate, a missing session userID throws before the try block and no reply is
        // written.
        Long userID = (Long) request.getSession().getAttribute("userID");
        RequestTemplateForm form = new RequestTemplateForm();
        form.setTemplateName(templateName);
        form.setTempComments(tempComment);
        form.setShowToRequester(showToReq);
        form.setCreatedByID(userID.toString());
        form.setIsDeleted(isDeleted);
        form.setShowToRequester(showToReq);
        form.setForRequester(forRequester);
        form.setTempId(templateID);
        jsonString = checkJSONString(jsonString);
        ArrayList fieldList = new ArrayList();
        ArrayList removedFields = new ArrayList();
        JSONObject jsonObject = null;
        try {
            String module=null;
            // module stays null for any type other than ChangeTemplate, and that null is passed to
            // both getFieldMapForModule and the rule-cleanup call.
            if ("ChangeTemplate".equals(templateType))
                module = "CHANGE";
            Map<String, String> fieldMap = WOTemplateUtil.getInstance().getFieldMapForModule(module);
            jsonObject = new JSONObject(jsonString);            
            Iterator fields = jsonObject.keys();
            ArrayList<Long> colAliasIds = new ArrayList<>();
            CMQueryUtil cmQ = null;
            cmQ = CMQueryUtil.getInstance();
            while (fields.hasNext()) {
                String fldName = fields.next().toString();
                if (fldName.indexOf("Dumm") < 0) { //No I18N
                    FieldDetail fd = new FieldDetail(jsonObject.getJSONObject(fldName));
                    //Added for ChangeTemplate (adding id's of ChangeUDF's  to List for comparing later)
                    if (fd.getIsUDF()) {
                        Long colAliasId = cmQ.getMappedColumnAliasesId(fd.getName());
                        colAliasIds.add(colAliasId);
                    }
                    // Position -1 marks a field taken off the template. Its name, translated
                    // through fieldMap when the map has it, is collected so rules that refer to it
                    // can be removed.
                    if (fd.getPosition() == -1) {
                        String field = fd.getName();
                        if(fieldMap.containsKey(field))
                            field = fieldMap.get(field);
                        removedFields.add(field);
                    }
                     if ("RESOLUTION".equals(fd.getName())) { //No I18N
                        logger.log(Level.FINE,"setting resolution to " + resolution);
                        fd.setValue(resolution);
                     }
                    fieldList.add(fd);
                }
            }
            // Runs only when some field was removed, and always before the template itself is
            // updated.
            if(removedFields.size()!= 0)
                WOTemplateUtil.getInstance().deleteRuleDetailsForRemovedField(templateID, module, removedFields, forRequester);
            Boolean success = false;
            if (templateType != null && templateType.equals("ChangeTemplate")) {
                // For any other templateType success stays false, and the reply below is a
                // failure.
                success = AccessTheChange.getInstance().updateChangeTemplate(templateID, templateName, tempComment, emergency, isDefault, isRetrospective, fieldList, forRequester, isDeleted, wfid);
            }
            // Runs whether or not the update succeeded. Only custom fields not yet mapped to this
            // template's Submission stage get new rows, so resending the same fields adds no rows.
            // Example: ids {11, 12, 13} with 11 already mapped yield rows for 12 and 13 only.
            if (!colAliasIds.isEmpty()){
                    long stageId = AccessTheChange.getInstance().getStageId("Submission");
                    ChangeTemplateODAPIUtil ctApiUtil = ChangeTemplateODAPIUtil.getInstance();
                    HashMap<Long, String> udfIdToAPIMap = ctApiUtil.getChangeUDFAPIToIdMap();
                    Set<Long> keySet =ctApiUtil.getStageMappedChUDFIdApiMap(new Long(templateID), "Submission", udfIdToAPIMap).keySet();
                    colAliasIds.removeAll(new ArrayList<>(keySet));
                    DataObject chUDFMapDO = ResourcesUtil.getInstance().constructDataObject();
                    for (int i = 0; i < colAliasIds.size(); i++) {
                        Long colAliasId = colAliasIds.get(i);
                        Row mapRow = new Row("ChangeTemplate_UDF_Mapping");
                        mapRow.set("Column_Aliases_Id", colAliasId);
                        mapRow.set("TEMPLATEID", templateID);
                        mapRow.set("StageId",stageId);
                        chUDFMapDO.addRow(mapRow);
                    }
                DataObject addedchangeUDFDO = ResourcesUtil.getInstance().add(chUDFMapDO);
                logger.log(Level.FINE,"ChangeUDFMappingDO added : {0}", new Object[]{addedchangeUDFDO});
            }
            if (success == true) {
                // The id is HTML-encoded before being echoed, since it comes straight from the
                // request.
                templateID = XSSEncoder.getInstance().encodeHTML(templateID);
                String description = (String)MDHThreadLocal.getAdditionalInfo("change_template_description");
                description=description.replace("\"","\\\"");
                out.print("{"+"\"status\": \"success\", \"id\" : \"" + templateID + "\", \"showToReq\": \"" + showToReq + "\" , \"forRequester\" : \"" + forRequester + "\" ,\"description\": \""+description+"\"" + "}");
            } else {
                out.print("{"+"\"status\" : \"failure\"" + "}");
            }
            out.close();

        } catch (DataAccessException dae) {
            // Every DataAccessException here is answered with "Dup Name", whatever its error code.
            logger.log(Level.SEVERE,"Exception occurred while updating the template id: {0} :: {1}", new Object[]{templateID, dae.getCause()});
            out.print("{"+"\"status\" :\"failure\","+"\"message\": \"Dup Name\""+"}");
            out.close();
        } catch (JSONException pe) {
            logger.log(Level.SEVERE,"Exception orrured while parsing JSON string", pe);
            out.print("{"+"\"status\" :\"failure\""+"}");
            out.close();
        } catch (Exception ge) {
            logger.log(Level.SEVERE,"Exception", ge);
            // Error code 50008 carries a roleVsUsers attribute, which fills the localized
            // role-assignment message; the message is HTML-encoded before it goes into the reply.
            if(ge instanceof ServiceDeskException && ((ServiceDeskException)ge).getErrorCode() == 50008){
                ResultObject rObj = ((ServiceDeskException)ge).getResultObj();
                String[] params={rObj.getAttribute("roleVsUsers")};
                SDResourceBundle sBnd=new SDResourceBundle(request);
                String ErrorMessage= sBnd.getString("sdp.change.role.cannot.assign", params);
                out.print("{"+"\"status\" :\"failure\",\"message\":\""+XSSEncoder.getInstance().encodeHTML(ErrorMessage)+"\""+"}");
            }
            else if (ge.getMessage().equals("AuthError")){
                out.print("{"+"\"status\" :\"failure\","+"\"message\": \"AuthError\""+"}");
            }
            else  
                out.print("{"+"\"status\" :\"failure\""+"}");
            out.close();
        }
    }
     /**
      * Adds a custom field. Modules with an entity JSON use a reflective handler; all other
      * requests use the path keyed by the from parameter, which writes ColumnAliases, template
      * stage mapping and pick-list rows inside one user transaction.
      */
     private void addUdf(HttpServletRequest request, HttpServletResponse response) throws Exception {
       	response.setHeader("Content-Type", "application/json; utf-8");
   	response.setContentType("application/json");
   	response.setHeader("Content-disposition", "attachment; filename=udf.json");
   	response.setCharacterEncoding("utf-8");
   	PrintWriter out = response.getWriter();
        String field_module=request.getParameter("Field_module");
        if(field_module !=null){
            field_module = field_module.toLowerCase();
        }
        // The module is lowercased first, so Project and project resolve to the same entity JSON
        // and handler.
        if(field_module != null && AdditionalFieldHandler.getUdfEntityJson(field_module) != null)
   	{
            AdditionalFieldDetails udfDetailsobj = setUDFDetailsToForm(request);
            String fieldType= udfDetailsobj.getFieldtype();
            // Choice-style field types (Pick List, MultiSelect, Radio, CheckBox) need at least one
            // option; with none, the localized warning is both written as JSON and attached to the
            // request as a failure message.
            if("Pick List".equalsIgnoreCase(fieldType) || "MultiSelect".equalsIgnoreCase(fieldType) || "Radio".equalsIgnoreCase(fieldType) || "CheckBox".equalsIgnoreCase(fieldType))
            {
                ArrayList options =udfDetailsobj.getPickListValues();
                if(options == null || options.size() == 0){
                    String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("dropdown.options.specify.warning");
                    JSONObject responseJson = new JSONObject().put("status", "Failure").put("message", errMsg);
                    out.println(responseJson);
                    ServiceDeskUtil.addFailureMessage(request, errMsg, true);
                     return;
                }
            }
            // The handler class name comes from the module, and the class is built with
            // (AdditionalFieldDetails, String) arguments; see getHandlerObject for how the
            // constructor is matched.
            Object handlerObject = getHandlerObject(AdditionalFieldHandler.getModuleHandler(field_module), udfDetailsobj, field_module);
            if(handlerObject != null){
                // addUDF and constructResponseJSON are looked up by name, so every handler class
                // must declare both as public methods with no parameters.
                Method addMethod = handlerObject.getClass().getMethod("addUDF");
                addMethod.invoke(handlerObject);
                Method responseMethod = handlerObject.getClass().getMethod("constructResponseJSON");
                JSONObject responseJson = (JSONObject)responseMethod.invoke(handlerObject);
                setResponseForUI(responseJson, request);
                // Successful, non-encrypted project and worklog fields are also passed to
                // updateZRAdditionalFields with isCommon false and action Add; encrypted fields
                // skip that call.
                if("success".equals(responseJson.opt("status"))  && "project".equals(field_module) && !udfDetailsobj.getIsEncrypted())
                {
                	WorkOrderUtil.getInstance().updateZRAdditionalFields("Project_Fields", udfDetailsobj.getColumnname(),udfDetailsobj.getAliasname(), false, udfDetailsobj.getDatatype(), "Add");
                }
                else if("success".equals(responseJson.opt("status")) && "worklog".equals(field_module) && !udfDetailsobj.getIsEncrypted()){
                    WorkOrderUtil.getInstance().updateZRAdditionalFields("WorkLog_Fields", udfDetailsobj.getColumnname(),udfDetailsobj.getAliasname(), false, udfDetailsobj.getDatatype(), "Add");
                }
                out.println(responseJson);
            }
            else{
                // No reply body is written in this case; the error only travels as a failure
                // message attached to the request.
                ServiceDeskUtil.addFailureMessage(request, "Error : Could not initialize the respective module", true);
            }
            return;
   	}
        
        String aliasName = request.getParameter("aliasName");
        String from = request.getParameter("from");
        // aliasName must be present on this path, since checkJSONString and trim throw on null.
        aliasName = checkJSONString(aliasName);
        aliasName = aliasName.trim();
        String data_type = request.getParameter("type");
        String pickListStr = request.getParameter("pickUpList");
        String desc = request.getParameter("description") != null ? checkJSONString(request.getParameter("description")) : null;
        if (pickListStr != null && pickListStr != "") {
            pickListStr = checkJSONString(pickListStr);
        }
        String dataType = request.getParameter("dataType");
        String colName = request.getParameter("columnName");
        String module = request.getParameter("module");
        String mode = null;
        
        // from must be present on this path, or equalsIgnoreCase throws and the exception reaches
        // doPost without a reply.
        if(from.equalsIgnoreCase("changetemplate")){
            boolean isDefaultName = ChangeTemplateUtil.getInstance().checkChangeDefaultFieldNames(aliasName);
            boolean nameAvailable = ChangeTemplateUtil.getInstance().isChangeUDFNameExists(aliasName, "Change_Fields");
            // Example: a 101-character name gets the max-length message with 100 filled in, and
            // nothing is stored.
            int aliasNameMaxLen = 100;
            if(aliasName.length()>aliasNameMaxLen){
                SDResourceBundle sBnd = new SDResourceBundle(request);
                String errMsg = sBnd.getString("sdp.change.additionalfield.maxlength.error",new Object[]{aliasNameMaxLen});
                out.println("{\"status\": \"failure\", \"message\": \"" + errMsg + "\"}");
                return;
            }
            // When a name is both a default field name and already taken, the default-name message
            // wins.
            if(isDefaultName || !nameAvailable){
                String errMsg = null;
                if(isDefaultName)
                    errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.udf.default.name.invalid.msg");
                else
                    errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.servicecatalog.additionalfield.add.failure.duplicate.msg");
                errMsg = XSSEncoder.getInstance().encodeHTML(errMsg);
                out.println("{\"status\": \"failure\", \"message\": \"" + errMsg + "\"}");
                return;
            }
        }
        String udfTable = null;
      
        logger.log(Level.FINE,"adding UDF field {0}:{1}:{2}:{3}", new Object[]{aliasName, colName, data_type, pickListStr});

        try {
            if (from != null && from.equals("changetemplate")) {
                udfTable = "Change_Fields";
            }
            if (from != null) {
                // Everything from here to commit shares one user transaction; the outer catch
                // rolls it back through HdServiceDeskUtil.rollback.
                ResourcesUtil.getInstance().getUserTransaction().begin();
                DataObject udfDO = ResourcesUtil.getInstance().constructDataObject();
                Row caRow = new Row("ColumnAliases");
                caRow.set("COLUMNNAME", colName);
                caRow.set("ALIASNAME", aliasName);
                caRow.set("TABLENAME", udfTable);
                caRow.set("FIELD_TYPE", data_type);
                caRow.set("COLUMNDESC", desc);
                String label = null;
                // The checks run in this order, so a type containing "Num" is labelled numeric
                // even if it also contains "Date"; for example "DateTime" gives "Date/Time Field "
                // and anything unmatched gives "Text Field ".
                if (data_type.indexOf("Num") >= 0) {
                    label = "Numeric Field ";
                } else if (data_type.indexOf("Date") >= 0) {
                    label = "Date/Time Field ";
                } else if (data_type.indexOf("Dec") >= 0) {
                    label = "Decimal Field ";
                } else {
                    label = "Text Field ";
                }
                // The admin label is the type label plus everything from the first digit in the
                // column name. Example: column UDF_CHAR12 of a text type gives "Text Field 12".
                Matcher mm = Pattern.compile("\\d").matcher(colName);
                mm.find();
                try {

                    int idx = mm.start();
                    if (idx >= 0) {
                        caRow.set("ADMINLABEL", label.concat(colName.substring(idx)));
                    }
                } catch (IllegalStateException il) {
                    logger.log(Level.WARNING,"no numeric entry found in column name?", il);
                } catch (Exception er) {
                    logger.log(Level.WARNING,"no numeric entry found in column name {0}", er.getMessage());
                }

                udfDO.addRow(caRow);
                DataObject addedDO = ResourcesUtil.getInstance().add(udfDO);
                logger.log(Level.FINE,"DO added : {0}", new Object[]{addedDO});
                if (from != null && from.equals("changetemplate")) { //Added for ChangeTemplate
                    String templateId = request.getParameter("templateID");
                    // Without a templateID the new field is mapped to the default change template.
                    if(templateId == null)
                        templateId = String.valueOf(ChangeTemplateUtil.getInstance().getDefaultTemplateID());

                    DataObject chUDFMapDO = ResourcesUtil.getInstance().constructDataObject();

                    Row mapRow = new Row("ChangeTemplate_UDF_Mapping");
                    Row urow = addedDO.getFirstRow("ColumnAliases");
                    // The alias id is generated by the add call, so it is read back from the
                    // returned DataObject rather than from caRow.
                    long colAliasId = (Long) urow.get("COLUMNALIASESID");

                    mapRow.set("Column_Aliases_Id", colAliasId);
                    mapRow.set("TEMPLATEID", templateId);
                    mapRow.set("StageId", AccessTheChange.getInstance().getStageId("Submission"));
                    chUDFMapDO.addRow(mapRow);
                    DataObject addedchangeUDFDO = ResourcesUtil.getInstance().add(chUDFMapDO);

                    logger.log(Level.FINE,"ChangeUDFMappingDO added : {0}", addedchangeUDFDO);

                }
                // Empty strings and "{}" mean no options, so no pick-list rows are written.
                if (pickListStr != null && !pickListStr.equals("") && !pickListStr.equals("{}")) {
                    try {
                        JSONObject pickList = new JSONObject(pickListStr);
                        List<String> pickListValues = new ArrayList();

                        if (pickList.length() > 0) {
                            int valueIndex = 1;
                            Iterator values = pickList.keys();
                            while (values.hasNext()) {
                                String value = (String) values.next();
                                // Duplicates are compared in lowercase, so "Red" and "red" keep
                                // only the first seen in iteration order.
                                if (pickListValues.contains(value.toLowerCase())) {
                                    //if duplicate option,ignore
                                    continue;
                                }

                                Hashtable ht = new Hashtable();
                                if (from != null && from.equals("changetemplate")) {
                                    ht.put("TABLENAME", "Change_Fields");
                                }
                                else {
                                    ht.put("TABLENAME", udfTable);
                                }
                                ht.put("COLUMNNAME", colName);
                                ht.put("VALUE", value);
                                // VALUE_INDEX follows the order of kept values starting at 1, and
                                // skipped duplicates take no index.
                                ht.put("VALUE_INDEX", valueIndex);

                                // A failed insert is only logged; the loop goes on and valueIndex
                                // still advances for that value.
                                if (!DBUtilities.getInstance().insertRecord("UDF_PickListValues", ht)) {
                                    logger.log(Level.WARNING,"Error inserting values in UDF_PickListValues: {0}", ht);
                                }
                                pickListValues.add(value.toLowerCase());
                                valueIndex++;
                            }
                        }
                    } catch (JSONException jse) {
                        // Pick-list parse errors are logged and swallowed, so the transaction
                        // still commits and the field exists without options.
                        logger.log(Level.SEVERE,"Exception parsing JSON string for PickList values: {0} :: {1}", new Object[]{pickListStr, jse.getMessage()});
                        jse.printStackTrace();
                    } catch (Exception ue) {
                        logger.log(Level.SEVERE,"unknown exception while setting picklist values {0} :: {1}", new Object[]{pickListStr, ue.getMessage()});
                        ue.printStackTrace();

                    }
                }
                ResourcesUtil.getInstance().getUserTransaction().commit();
                boolean isCommon= Boolean.FALSE;
                // The updateZRAdditionalFields sync runs after commit and only for change fields.
                if("Change_Fields".equalsIgnoreCase(udfTable))
                    WorkOrderUtil.getInstance().updateZRAdditionalFields(udfTable, colName, aliasName, isCommon, data_type, "Add");
                }
                mode = XSSEncoder.getInstance().encodeHTML(mode);
                out.print("{" + "\"status\": \"success\" , \"viewName\" : \"" + colName + "\" , \"mode\" :\"" + mode + "\" }");
                out.close();
            } catch (Exception aue) {
                // Rolls back the user transaction begun above, so any failure before commit leaves
                // no ColumnAliases or mapping rows.
                HdServiceDeskUtil.rollback("Exception while rolling back transaction, adding UDF Field.");
                logger.log(Level.SEVERE,"Exception occured while adding UDF field", aue);
                out.print("{" + "\"status\": \"failure\"" + "}");
                out.close();
            }
       
    }

    /**
     * Appends one details element per map entry under rootNode, each holding a key and a value
     * child, e.g. 5 to "Open" gives <details><key>5</key><value>Open</value></details>. Keys must
     * be Long and values String or the casts throw; an empty map returns rootNode unchanged.
     */
    private Element buildXMLDoc(Map dataMap, Document xmlDoc, Element rootNode) throws Exception {
        if (dataMap.size() > 0) {
            Set set = dataMap.entrySet();
            Iterator it = set.iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                Object key1 = entry.getKey();
                String val = (String) entry.getValue();
                Element node = xmlDoc.createElement("details");
                rootNode.appendChild(node);
                Element keyNode = xmlDoc.createElement("key");
                node.appendChild(keyNode);
                Text keyText = xmlDoc.createTextNode(((Long) key1).toString());
                keyNode.appendChild(keyText);
                Element valueNode = xmlDoc.createElement("value");
                node.appendChild(valueNode);
                Text valueText = xmlDoc.createTextNode(val);
                valueNode.appendChild(valueText);
            }
        }
        return rootNode;
    }

    /**
     * Writes the asset product info for productId as text/html. Any failure, including a missing
     * or non-numeric id, is logged and the finally block still writes the empty string.
     */
    public void getProductInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String productId = request.getParameter("productId");
        String productInfo = "";
        logger.log(Level.FINE," in getProductInfo for productId : " + productId);
        response.setHeader("Content-Type", "text/html;charset=utf-8"); //No I18N
        PrintWriter out = response.getWriter();

        try {
            productInfo = AssetUtil.getInstance().getProductInfo(new Long(productId));
        } catch (Exception exp) {
            logger.log(Level.SEVERE,"Exception fetching product info. Sending none ", exp);
        } finally {
            out.print(productInfo);
            out.close();
        }
    }

    /**
     * Checks whether an additional-field name can be used for a service and replies with a status
     * and a localized message as JSON.
     */
    public void checkServiceUDFName(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");

        PrintWriter out = response.getWriter();
        String message = "";
        String result = "";
        String aliasName = checkJSONString(request.getParameter("udfname"));
        String serviceId = request.getParameter("serviceid");
        logger.log(Level.FINE,"checkServiceUDFName >> aliasName: {0} serviceId: {1}", new Object[]{aliasName, serviceId});
        try {
            boolean nameAvailable = ServiceCatalogUtil.getInstance().checkUDFNameAvalability(aliasName, serviceId);
            ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(request);
            if (nameAvailable) {
                result = "success";
                message = bundle.getString("sdp.admin.servicecatalog.additionalfield.add.check.avialble.msg");
            } else {
                result = "failure";
                message = bundle.getString("sdp.admin.servicecatalog.additionalfield.add.failure.duplicate.msg");
            }
            // This check runs after the availability check and overrides its result, so a free
            // name that matches a system default field name still fails.
            boolean isDefaultName = ServiceCatalogUtil.getInstance().checkSystemDefaultFieldNames(aliasName);
            if (isDefaultName) {
                result = "failure";
                message = bundle.getString("sdp.admin.udf.default.name.invalid.msg");
            }
        } catch (Exception exp) {
            result = "failure";
            message = exp.getMessage();
            logger.log(Level.SEVERE,"Exception checking UDF alias name ", exp);
        } finally {
            // The finally block always sends exactly one JSON object, with the message escaped; on
            // an exception the status is failure and the message is the exception text.
            message = XSSEncoder.getInstance().getEscapedString(message);
            JSONObject outJSON = new JSONObject();
            outJSON.put("status", result);
            outJSON.put("message", message);

            out.print(outJSON);
            out.close();
        }
    }

    /**
     * Returns the request templates of a service as two index-aligned arrays, tempKeys and
     * tempValues. serviceId must be numeric or parseLong throws; -1 means no service chosen, so
     * only the placeholder entry is sent.
     */
    private void getSCTemplateDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Long selectedServiceId = Long.parseLong(request.getParameter("serviceId"));
        logger.log(Level.FINE,"getSCTemplateDetails selectedServiceId:: {0}", selectedServiceId);
        ArrayList templateList = null;
        if(selectedServiceId != null && !selectedServiceId.equals(-1L))
            templateList = ServiceCatalogUtil.getInstance().getTemplateItemsList(selectedServiceId, "SERVICEREQUEST", null);
        logger.log(Level.FINE,"getSCTemplateDetails templateList:: {0}", templateList);
        JSONObject templateJSON = new JSONObject();
        JSONArray templateKeyJSONArray=new JSONArray();
        JSONArray templateValueJSONArray=new JSONArray();
        // The placeholder sits at index 0 of both arrays, so tempKeys[i] always pairs with
        // tempValues[i]. Example: one template with id 301 named "Laptop" gives ["-1","301"] and
        // [" --Select--... ", "Laptop"].
        templateKeyJSONArray.put("-1");
        templateValueJSONArray.put(" --"+ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requesttemplate.selecttemplate")+"-- ");
        if(templateList != null)
        {
            Iterator iter = templateList.iterator();
            while(iter.hasNext())
            {
                ServiceOffering soItem = (ServiceOffering)iter.next();
                String tName = soItem.getName();
                String tId = soItem.getId().toString();
                templateKeyJSONArray.put(tId);
                templateValueJSONArray.put(tName);
            }
        }
        templateJSON.put("tempKeys",templateKeyJSONArray);
        templateJSON.put("tempValues",templateValueJSONArray);
        logger.log(Level.FINE,"templateJSON :: {0}",templateJSON);
        response.setHeader("Content-Type", "text/html;charset=utf-8"); //No I18N
        PrintWriter out = response.getWriter();
        out.println(templateJSON.toString());
        out.close();
    }

    /**
     * Reorders the service's resources for the chosen view type and order, then forwards to the
     * resource-view JSP with the reordered JSON and the view type as request attributes; no body
     * is written here.
     */
    private void toggleResourceView(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String viewType = request.getParameter("viewType");
        String resOrder = request.getParameter("resOrder");
        String serviceId = request.getParameter("serviceId");
        logger.log(Level.FINE,"toggleResourceView viewType::{0} serviceId:: {1} resOrder:: {2}",new Object[]{viewType,serviceId,resOrder});
        JSONArray outputResource = ServiceCatalogUtil.getInstance().handleResourceViewToggling(viewType, resOrder);
        JSONObject serviceResources = ServiceCatalogUtil.getInstance().getServiceResources(Long.parseLong(serviceId));
        JSONObject serviceResourcesNew = ServiceCatalogUtil.getInstance().reorderServiceResourcesJSON(serviceResources, outputResource, viewType);
        request.setAttribute("newViewType", viewType);
        request.setAttribute("SERVICE_RESOURCES", serviceResourcesNew);
        request.getRequestDispatcher("/setup/ServiceResourceView.jsp").forward(request, response);
    }
    
    /**
     * Stops the running timer for the work order by updating the technician status with the flag
     * "false". The reply literals use unquoted keys and single-quoted values.
     */
    public void stopTechTimer(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("application/json;charset=UTF-8"); //No I18N
        response.setHeader("Content-disposition", "attachment; filename=stopTimer.json");
        response.setCharacterEncoding("UTF-8"); //No I18N
        PrintWriter out = response.getWriter();
        try {
            // woID must be numeric; a missing or bad value goes to the catch and gets the failure
            // reply.
            TechnicianTimerUtil.getInstance().updateTechTimer(Long.valueOf(request.getParameter("woID")), request.getParameter("currenttechStatus"), "false");
            out.print("{status :'success', message:'OK'}");
        } catch (Exception e) {
            out.print("{status :'failure', message:'Refer System Log'}");
            e.printStackTrace();
        }finally{
            out.close();
        }
    }

    /**
     * Writes the technicians currently working on the work order as JSON, or the single-quoted
     * failure literal if woID is bad or the lookup throws.
     */
    public void getTechTimerDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("application/json;charset=UTF-8"); //No I18N
        response.setCharacterEncoding("UTF-8"); //No I18N
        PrintWriter out = response.getWriter();
        try {
            JSONObject techniciansJson = TechnicianTimerUtil.getInstance().getWorkingTechnicians(Long.valueOf(request.getParameter("woID")));
            out.print(techniciansJson);
        } catch (Exception e) {
            out.print("{status :'failure', message:'Refer System Log'}");
            e.printStackTrace();
        } finally {
            out.close();
        }
    }

    public void getWorklogDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("application/json;charset=UTF-8"); //No I18N
        response.setCharacterEncoding("UTF-8"); //No I18N
        PrintWriter out = response.getWriter();
        try {
            // The null second argument is passed through unchanged to getWorklogDetails.
            JSONObject worklogDetails = TechnicianTimerUtil.getInstance().getWorklogDetails(Long.valueOf(request.getParameter("woID")), null);
            out.print(worklogDetails.toString());
        } catch (Exception e) {
            out.print("{status :'failure', message:'Refer System Log'}");
            e.printStackTrace();
        } finally {
            out.close();
        }
    }
    /**
     * Returns the details of one custom field for editing, using the module's reflective handler.
     */
    private void editUDF(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	response.setContentType("application/json;charset=UTF-8"); //No I18N
        response.setHeader("Content-disposition", "attachment; filename=editUdf.json");
        PrintWriter out = response.getWriter();
        String field_module = request.getParameter("Field_module");
        field_module = field_module.toLowerCase();
        boolean ifTableDetailsNeeded=false;
        field_module = (field_module != null) ? field_module.toLowerCase() : field_module;
        AdditionalFieldDetails udfDetailsobj = setUDFDetailsToForm(request);
        Object handlerObject = getHandlerObject(AdditionalFieldHandler.getModuleHandler(field_module), udfDetailsobj, field_module);
        if(handlerObject != null){
            // getUDF takes a boolean, looked up as boolean.class; false is passed so table details
            // are not requested. A null result falls back to constructResponseJSON.
            Method getUdfMethod = handlerObject.getClass().getMethod("getUDF", boolean.class);
            JSONObject responseJson = (JSONObject)getUdfMethod.invoke(handlerObject, ifTableDetailsNeeded);
            if(responseJson == null){
                Method responseMethod = handlerObject.getClass().getMethod("constructResponseJSON");
                responseJson = (JSONObject)responseMethod.invoke(handlerObject);
            }
            out.println(responseJson);
        }
        else{
            ServiceDeskUtil.addFailureMessage(request, "Error : Could not initialize the respective module", true);
        }
        
    }
    /**
     * Replies with the number of custom fields for a module as JSON.
     */
    private void getUDFCount(HttpServletRequest request, HttpServletResponse response) throws Exception {
        PrintWriter out = response.getWriter();
        String field_module = request.getParameter("Field_module");
        response.setContentType("application/json");
        response.setHeader("Content-disposition", "attachment; filename=udfCount.json");
        field_module = field_module.toLowerCase();
        // Incident, and Product under an SCP license, are counted by DynamicColumnUtil; every
        // other module goes through its reflective handler. Field_module must be present or
        // toLowerCase throws before this point.
        if("Incident".equalsIgnoreCase(field_module) || (ServiceDeskUtil.isSCPLicense() && "Product".equalsIgnoreCase(field_module))){
            JSONObject fieldCount = DynamicColumnUtil.getInstance().getReqAdditionalFieldCount(field_module);
                out.println(fieldCount.toString());
        }
        else{
            AdditionalFieldDetails udfDetailsobj = setUDFDetailsToForm(request);
            field_module = field_module.toLowerCase();
            Object handlerObject = getHandlerObject(AdditionalFieldHandler.getModuleHandler(field_module), udfDetailsobj, field_module);
            if(handlerObject != null){            
                Method getUdfCountMethod = handlerObject.getClass().getMethod("getUDFCount");
                JSONObject responseJson = (JSONObject)getUdfCountMethod.invoke(handlerObject);
                if(responseJson == null){
                    Method responseMethod = handlerObject.getClass().getMethod("constructResponseJSON");
                    responseJson = (JSONObject)responseMethod.invoke(handlerObject);
                }
                out.println(responseJson);
            }
                else{
                    ServiceDeskUtil.addFailureMessage(request, "Error : Could not initialize the respective module", true);
                }

         }
    }
    	/**
    	 * Updates a custom field through its module handler and keeps the updateZRAdditionalFields
    	 * data in step for project and worklog fields.
    	 */
    	private void updateUDF(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	   	response.setHeader("Content-Type", "application/json; utf-8");
                response.setContentType("application/json");
                response.setHeader("Content-disposition", "attachment; filename=response.json");
                response.setCharacterEncoding("utf-8");
                PrintWriter out = response.getWriter();
                String field_module = request.getParameter("Field_module");
                String columnAliasIDStr = request.getParameter("columnAliasID");
                AdditionalFieldDetails udfDetailsobj = setUDFDetailsToForm(request);
                
                String fieldType = udfDetailsobj.getFieldtype();
                
                // Same option rule as in addUdf: choice-style types with no options are refused
                // before the handler is built.
                if("Pick List".equalsIgnoreCase(fieldType) || "MultiSelect".equalsIgnoreCase(fieldType) || "Radio".equalsIgnoreCase(fieldType) || "CheckBox".equalsIgnoreCase(fieldType))
                {
                    ArrayList options =udfDetailsobj.getPickListValues();
                    if(options == null || options.size() == 0){
                        String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("dropdown.options.specify.warning");
                        JSONObject responseJson = new JSONObject().put("status", "Failure").put("message", errMsg);
                        out.println(responseJson);
                        ServiceDeskUtil.addFailureMessage(request, errMsg, true);
                        return;
                    }
                }
                
                field_module = (field_module != null)? field_module.toLowerCase() : field_module;
                Object handlerObject = getHandlerObject(AdditionalFieldHandler.getModuleHandler(field_module), udfDetailsobj, field_module);
                if(handlerObject != null){
                    String oldAliasName = null;
                    Method updateMethod = handlerObject.getClass().getMethod("updateUDF");
                    // The old alias name is read before updateUDF runs, since the update may
                    // rename the field and the old name is needed to drop its column afterwards.
                    if(columnAliasIDStr != null){
                        DataObject columnAliasDO = DynamicColumnUtil.getInstance().getColumnAliasesDO(columnAliasIDStr);
                        Row columnAliasRow = columnAliasDO.getRow("ColumnAliases");
                        if(columnAliasRow!=null)
                        {
                            oldAliasName  = (String) columnAliasRow.get("ALIASNAME");
                        }
                    }
                        
                    updateMethod.invoke(handlerObject);
                    Method responseMethod = handlerObject.getClass().getMethod("constructResponseJSON");
                    JSONObject responseJson = (JSONObject)responseMethod.invoke(handlerObject);
                    setResponseForUI(responseJson, request);
                   if("success".equals(responseJson.opt("status"))  && "project".equals(field_module) && !udfDetailsobj.getIsEncrypted() && columnAliasIDStr != null)
                   {
                       // The old column is removed first and the new alias added after, so a
                       // renamed project or worklog field ends up listed only under its new name.
                       DataModeler.getInstance().removeColumn("Project", "Project_Fields", oldAliasName);
                   	WorkOrderUtil.getInstance().updateZRAdditionalFields("Project_Fields", udfDetailsobj.getColumnname(),udfDetailsobj.getAliasname(), udfDetailsobj.isIscommon(), udfDetailsobj.getDatatype(), "Add");
                   }
                   else if("success".equals(responseJson.opt("status")) && "worklog".equals(field_module) && !udfDetailsobj.getIsEncrypted() && columnAliasIDStr != null){
                       DataModeler.getInstance().removeColumn("WorkLog", "WorkLog_Fields", oldAliasName);
                       WorkOrderUtil.getInstance().updateZRAdditionalFields("WorkLog_Fields", udfDetailsobj.getColumnname(),udfDetailsobj.getAliasname(), udfDetailsobj.isIscommon(), udfDetailsobj.getDatatype(), "Add");
                   }
                    out.println(responseJson);
                 }
                else{
                    ServiceDeskUtil.addFailureMessage(request, "Error : Could not initialize the respective module", true);
                }

    	}
    	
    	
    	/**
    	 * Deletes a custom field through its module handler and, for project and worklog fields,
    	 * removes it from updateZRAdditionalFields with a null data type and action delete.
    	 */
    	private void deleteUDF(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	   	response.setHeader("Content-Type", "application/json; utf-8");
                response.setContentType("application/json");
                response.setHeader("Content-disposition", "attachment; filename=response.json");
                response.setCharacterEncoding("utf-8");
                PrintWriter out = response.getWriter();
                String field_module = request.getParameter("Field_module");
                AdditionalFieldDetails udfDetailsobj = setUDFDetailsToForm(request);
                field_module = (field_module != null)? field_module.toLowerCase() : field_module;
                logger.log(Level.INFO, "field_module {0}",field_module);
                Object handlerObject = getHandlerObject(AdditionalFieldHandler.getModuleHandler(field_module), udfDetailsobj, field_module);
                if(handlerObject != null){
                    Method delMethod = handlerObject.getClass().getMethod("deleteUDF");
                    delMethod.invoke(handlerObject);
                    Method responseMethod = handlerObject.getClass().getMethod("constructResponseJSON");
                    JSONObject responseJson = (JSONObject)responseMethod.invoke(handlerObject);
                    setResponseForUI(responseJson, request);
                    if("success".equals(responseJson.opt("status"))  && "project".equals(field_module) && !udfDetailsobj.getIsEncrypted())
                    {
                    	WorkOrderUtil.getInstance().updateZRAdditionalFields("Project_Fields", udfDetailsobj.getColumnname(),udfDetailsobj.getAliasname(), false, null, "delete");
                    }
                    else if("success".equals(responseJson.opt("status")) && "worklog".equals(field_module) && !udfDetailsobj.getIsEncrypted()){
                        WorkOrderUtil.getInstance().updateZRAdditionalFields("WorkLog_Fields", udfDetailsobj.getColumnname(),udfDetailsobj.getAliasname(), false, null, "delete");
                    }
                    out.println(responseJson);
                 }
                else{
                    ServiceDeskUtil.addFailureMessage(request, "Error : Could not initialize the respective module", true);
                }

    	}
    /**
     * Sends the roles configured for a change template as JSON.
     */
    private void getTemplateRoles(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json");
        PrintWriter out = response.getWriter();
        try {
            Long tempId = null;
            try{
                // Long.valueOf throws NumberFormatException for a missing or non-numeric
                // templateID, so those requests fall back to the default change template.
                tempId = Long.valueOf(request.getParameter("templateID"));
            }
            catch(NumberFormatException ex){
                tempId = ChangeTemplateUtil.getInstance().getDefaultTemplateID();
            }
            JSONObject changeTemplateRoles = AccessTheChange.getInstance().getChangeTemplateRolesJSON(tempId);
            logger.log(Level.FINER,"Sending change template-{0} roles to client: {1}", new Object[]{tempId, changeTemplateRoles});
            out.print(changeTemplateRoles.toString());
        }
        catch (Exception ex) {
            out.print("{"+"\"status\" :\"failure\","+"\"message\": \""+ex.getMessage()+"\""+"}");
            out.close();
            // The exception is rethrown after the failure reply, so the dispatcher also logs it;
            // the finally block closes the writer again.
            throw ex;
        }
        finally {
            out.close();
        }
        
    }
    /**
     * Replaces a change template's roles with the posted JSON; it needs the change module enabled
     * and a numeric templateID.
     */
    private void updateTemplateRoles(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        try {
            if(!HdServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))
                throw new Exception("License error : change module is not enabled");

            Long tempId = Long.valueOf(request.getParameter("templateID"));
            JSONObject roles = new JSONObject(request.getParameter("changeTemplateRoles"));
            // The current roles are read from the roles key before the update and passed along, so
            // updateTemplateRoles can compare old and new.
            JSONObject roles_old = ChangeTemplateUtil.getInstance().getChangeTemplateRolesJSON(tempId).getJSONObject("roles");
            logger.log(Level.FINER,"updating change roles in template-{0} from {1} to {2}", new Object[]{tempId, roles_old, roles});
            AccessTheChange.getInstance().updateTemplateRoles(tempId, roles, roles_old);
            out.print("{"+"\"status\" : \"success\" }");
        } catch (Exception ex) {
            // Error code 50008 gets the localized message naming the roleVsUsers attribute,
            // HTML-encoded; all other errors echo the exception text. Both paths rethrow.
            if(ex instanceof ServiceDeskException && ((ServiceDeskException)ex).getErrorCode() == 50008){
                ResultObject rObj = ((ServiceDeskException)ex).getResultObj();
                String[] params={rObj.getAttribute("roleVsUsers")};
                SDResourceBundle sBnd=new SDResourceBundle(request);
             String ErrorMessage= sBnd.getString("sdp.change.role.cannot.assign", params);
             out.print("{"+"\"status\" :\"failure\",\"message\":\""+XSSEncoder.getInstance().encodeHTML(ErrorMessage)+"\""+"}");
            }
            else{
             out.print("{"+"\"status\" :\"failure\","+"\"message\": \""+ex.getMessage()+"\""+"}");
             out.close();
             }
            throw ex;
        }
        finally {
            out.close();
        }
    }
    /**
     * Lists the desktop-management actions for a template as a JSON array, each with id,
     * is_enabled, name, description and app. Only SDAdmin users get a body.
     */
    private void getTemplateDCMenus(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setCharacterEncoding("UTF-8");
        response.setContentType("text/plain");
        PrintWriter out = response.getWriter();
        try {
            if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
                Long templateId = Long.valueOf(request.getParameter("templateId"));
                Criteria actionCrit = new Criteria(Column.getColumn("TemplateActions", "TEMPLATEID"), templateId, 0);
                DataObject appDO = DataAccessUtil.getInstance().get("TemplateActions", actionCrit);
                Boolean isRunScriptEnabled = false, isSoftwareInstallEnabled = false;
                // An action is enabled when a TemplateActions row with its name exists for the
                // template; with no rows both flags stay false.
                if(!appDO.isEmpty()){
                    Iterator itr = appDO.getRows("TemplateActions");
                    while(itr.hasNext()){
                        Row menuRow = (Row) itr.next();
                        String menuName = (String) menuRow.get("ACTIONNAME");
                        if(menuName.equals("Run Script"))
                            isRunScriptEnabled = true;
                        else if(menuName.equals("Software Install"))
                            isSoftwareInstallEnabled = true;
                    }
                }
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                SDResourceBundle bnd=new SDResourceBundle(request);
                    String appName = bnd.getString("sdp.dc.dcmenu.desktopManagement");
                JSONObject appObject = new JSONObject();
                    appObject.put("name", appName);
                JSONArray menus = new JSONArray();
                JSONObject runScriptMenu = new JSONObject();
                // Under an MSP license the Run Script entry is left out, so the array then holds
                // only Software Install.
                if(!ServiceDeskUtil.isMSPLicense()){  //--Run Script is not offered under MSP
                    runScriptMenu.put("id", "Run Script");
                    runScriptMenu.put("is_enabled", isRunScriptEnabled);
                    runScriptMenu.put("name", bnd.getString("sdp.requests.runscript.title"));
                    runScriptMenu.put("description", bnd.getString("sdp.admin.servicecatalog.template.actions.runscript"));
                    runScriptMenu.put("app", appObject);
                    menus.put(runScriptMenu);
                }
                JSONObject softwareInstallMenu = new JSONObject();
                softwareInstallMenu.put("id", "Software Install");
                softwareInstallMenu.put("is_enabled", isSoftwareInstallEnabled);
                softwareInstallMenu.put("name", bnd.getString("sdp.requests.config.InstallUnInstall"));
                softwareInstallMenu.put("description", bnd.getString("sdp.admin.servicecatalog.template.actions.install"));
                softwareInstallMenu.put("app", appObject);
                menus.put(softwareInstallMenu);
                out.print(menus.toString());
            }
        } 
        catch (Exception e) {
            e.printStackTrace();
        } 
        finally {
            out.close();
        }
    }

    /**
     * Turns one action on or off for a template by adding or deleting its TemplateActions row,
     * replying success or failure as plain text.
     */
    private void updateTemplateDcMenus(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        try{
            if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
                String menuName = String.valueOf(request.getParameter("menuId"));
                    Long templateId = Long.valueOf(request.getParameter("templateId"));
                Boolean isEnable = Boolean.valueOf(request.getParameter("isEnable"));
                if(isEnable){
                    Criteria actionCrit = new Criteria(Column.getColumn("TemplateActions", "TEMPLATEID"), templateId, 0);
                    DataObject appDO = DataAccessUtil.getInstance().get("TemplateActions", actionCrit);
                        Criteria menuCrit = new Criteria(Column.getColumn("TemplateActions", "ACTIONNAME"), menuName, 0);
                        Row menuRow = appDO.getRow("TemplateActions", menuCrit);
                        // A row is added only when none exists yet, so enabling an action twice
                        // leaves a single row.
                        if(menuRow == null){
                            Row actionRow = new Row("TemplateActions");
                        actionRow.set("TEMPLATEID", templateId);
                            actionRow.set("ACTIONNAME", menuName);
                            appDO.addRow(actionRow);
                            ResourcesUtil.getInstance().update(appDO);
                    }
                }else{
                    Criteria actionCrit = new Criteria(Column.getColumn("TemplateActions", "TEMPLATEID"), templateId, 0)
                                                    .and(new Criteria(Column.getColumn("TemplateActions", "ACTIONNAME"), menuName, 0));
                    DataObject appDO = DataAccessUtil.getInstance().get("TemplateActions", actionCrit);
                    if(!appDO.isEmpty()){
                        // Disabling removes the first row that matches both template and action
                        // name; when nothing matches, nothing changes and success is still
                        // written.
                        Row menuRow = appDO.getRow("TemplateActions");
                        appDO.deleteRow(menuRow);
                        ResourcesUtil.getInstance().update(appDO);
                    }
                }
                out.print("success");
            }else{
                out.print("failure");
            }
        }catch(Exception e){
            e.printStackTrace();
            out.print("failure");
        }finally{
            out.close();
        }
    }
    
    /**
     * Sends a report as a JSON array to users with SDAdmin or SDSiteAdmin; others get the
     * localized no-privilege text.
     */
    public void getReportAsJson(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	PrintWriter out = response.getWriter();
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) {
            String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.noprivilege");
            out.print(errMsg);
            out.close();
        } else {
            try {
                Long reportId = Long.valueOf(request.getParameter("reportId"));
                ReportUtil.getInstance();
                JSONArray reportJsonArr = ReportUtil.getInstance().getReportAsJson(reportId);
                out.print(reportJsonArr);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
   /**
    * Builds an AdditionalFieldDetails from whichever request parameters are present, leaving the
    * rest unset. Any exception stops filling, and the object is still returned with the values set
    * so far.
    */
   private AdditionalFieldDetails setUDFDetailsToForm(HttpServletRequest request)
   {
        AdditionalFieldDetails udfObj = new AdditionalFieldDetails();
   	try
   	{
            String columnAliasesId = request.getParameter("columnAliasID");
            if(columnAliasesId!=null && !columnAliasesId.isEmpty()){
                udfObj.setColumnAliasesId(new Long(columnAliasesId));
            }
            String aliasName = request.getParameter("aliasName");
            if(aliasName!=null && !aliasName.isEmpty()){
                aliasName = checkJSONString(aliasName);
                // Runs of spaces collapse to one and ends are trimmed, e.g. "  My   Field "
                // becomes "My Field".
                aliasName=aliasName.trim().replaceAll("( )+", " ");
                udfObj.setAliasname(aliasName.trim());
            }
            String field_type =request.getParameter("type");
            if(field_type!=null && !field_type.isEmpty()){
                udfObj.setFieldtype(field_type);
            }
            String pickListStr = request.getParameter("pickUpList");
            if((pickListStr != null) && !pickListStr.equals("") && !(pickListStr.equals("{}"))) {
                pickListStr = checkJSONString(pickListStr);
                JSONObject pickList = new JSONObject(pickListStr);
                ArrayList listValues = new ArrayList();
                if (pickList.length() > 0) {
                    Iterator values = pickList.keys();
                    while (values.hasNext()) {
                        String val = (String)values.next();
                        val=val.trim();
                        // Each option is trimmed and loses every < and >, and options left empty
                        // are dropped; e.g. " <Red> " becomes "Red" and "<>" is removed.
                        val=val.replaceAll("<","");
                        val=val.replaceAll(">","");
                        if(!("".equals(val))){
                            listValues.add(val);
                        }
                    }
                }
                udfObj.setPickListValues(listValues);
            }
            
            String desc = request.getParameter("description");
            if(desc!=null){
                desc = checkJSONString(desc);
                udfObj.setDescription(desc);
            }
            String dataType = request.getParameter("dataType");
            if(dataType!=null && !dataType.isEmpty()){
                udfObj.setDatatype(dataType);
            }
            String default_value = request.getParameter("defaultValue");
            if(default_value!=null){
                default_value = checkJSONString(default_value);
                udfObj.setDefaultValue(default_value);
            }
            
             String only_numbers = request.getParameter("only_numbers");
            if(only_numbers != null){
                udfObj.setOnly_numbers(Boolean.valueOf(only_numbers));
            }
            String isCommon = request.getParameter("isCommon");
            if(isCommon!=null){
                udfObj.setIscommon(Boolean.valueOf(isCommon));
            }
            String isPII =request.getParameter("isPII");
            if(isPII!=null){
                udfObj.setIsPII(Boolean.valueOf(isPII));
            }
            String isEncrypted = request.getParameter("encryptField");
            if(isEncrypted!=null){
                udfObj.setIsEncrypted(Boolean.valueOf(isEncrypted));
            }
            String lengthStr = request.getParameter("length");
            if(lengthStr!=null && !lengthStr.isEmpty()){
                udfObj.setLength(Integer.parseInt(lengthStr));
            }
            // setMaxSize is called after the length is set, so it can use that length when one was
            // given.
            udfObj.setMaxSize();
            String field_module = request.getParameter("Field_module");
            // The entity id parameter name is Field_module followed by Id, taken as sent without
            // lowercasing; e.g. Field_module project reads projectId.
            String entityId = request.getParameter(field_module+"Id");
            if(entityId!=null && !entityId.isEmpty()){
                udfObj.setEntityId(new Long(entityId));
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        return udfObj;
   }
   /**
    * Copies a handler reply's status to the request: failure adds a failure message and warning
    * adds a warning message. A reply without status or message throws inside and is only printed.
    */
   private void setResponseForUI(JSONObject obj,HttpServletRequest request)
   {
       try {
           if("failure".equalsIgnoreCase(obj.getString("status"))){
               ServiceDeskUtil.addFailureMessage(request, obj.getString("message"), true);
           }
           else if("warning".equalsIgnoreCase(obj.getString("status"))){
               ServiceDeskUtil.addWarningMessage(request, obj.getString("message"));
           }
       } catch (Exception ex) {
            ex.printStackTrace();
       }
       
   }
   /**
    * Instantiates the named handler class with the given arguments. Any failure, such as an
    * unknown class, no matching constructor or a null argument, is printed and null is returned,
    * which callers report as a module that could not be initialized.
    */
   private Object getHandlerObject(String handlerName,Object ...constructorObjects){
       try {
           if(handlerName != null){
               Class handlerClass = Class.forName(handlerName);
               Object[] constructorArgs = new Object[constructorObjects.length];
               for(int i = 0;i < constructorObjects.length; i++){
                   constructorArgs[i] = constructorObjects[i];
               }
               Class[] constructorArgsType = new Class[constructorArgs.length];
               for(int i = 0;i < constructorArgs.length; i++){
                   // Parameter types come from the arguments' runtime classes and getConstructor
                   // needs an exact match, so the handler must declare a public constructor with
                   // exactly these classes, e.g. (AdditionalFieldDetails, String).
                   constructorArgsType[i] = constructorArgs[i].getClass();
               }
               Constructor udfHandlerConstructor = handlerClass.getConstructor(constructorArgsType);
               return udfHandlerConstructor.newInstance(constructorArgs);
           }
           logger.log(Level.INFO,"Invalid Json File/File details");
       } catch (ClassNotFoundException ce) {
            logger.log(Level.INFO,"Invalid handler name specified");
            ce.printStackTrace();
            
       } catch (Exception e){
            e.printStackTrace();
        }
        return null;
   }    

   /**
    * Sends the sharing details of a request as JSON after license, access, parent-request and role
    * checks, each of which ends with a single-quoted failure object.
    */
   private void getShareDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json");
        response.setHeader("Content-disposition", "attachment; filename=response.json");
        PrintWriter out = response.getWriter();
        try {
            // Under MSP or SCP licenses the RequestSharing module must be enabled; the early
            // returns still go through finally, which closes the writer.
            if(ServiceDeskUtil.isMSPOrSCP() && !ServiceDeskUtil.getInstance().isModuleEnabled("RequestSharing")){
                out.print("{'status': 'failure' , 'message' : 'Under-licensed to perform this operation' }");
                return;
            }
            Long woID = Long.valueOf(request.getParameter("woID"));
            // A null DataObject means the user may not access this work order.
            DataObject woDO = WorkOrderUtil.getInstance().checkUserAccessPersmission(woID, null, null, null, false);
            if(woDO == null){
                String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.noprivilege");
                out.print("{'status': 'failure' , 'message' : '"+errMsg+"' }");
                return;
            }
            Boolean isParent = (Boolean)woDO.getFirstValue("WorkOrder","ISPARENT");
            // Requests whose ISPARENT flag is false get the cannot-update message instead of share
            // details.
            if(!isParent){
                String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.api.solution.association.request.trashrequest.cannnotupdate");
                out.print("{'status': 'failure' , 'message' : '"+errMsg+"' }");
                return;
            }
            if (ServiceDeskUtil.getInstance().isUserContainsRole("ShareRequest")) {
                JSONObject shareJSON = WorkOrderUtil.getInstance().getShareDetailsJSON(woID);
                // handleOutputConstruction runs only for a non-empty JSON object, so a request
                // with no sharing data is sent as {}.
                if(shareJSON.length() > 0)
                    ShareAPIUtil.getInstance().handleOutputConstruction(shareJSON, true);  
                out.print(shareJSON);
            }
            else{
                String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.noprivilege");
                out.print("{'status': 'failure' , 'message' : '"+errMsg+"' }");
            }
        }
        catch(Exception ex){
            // A lookup of a missing work order is recognized by its message text and gets the
            // invalid-request-id message; every other error gets the generic operation error.
            if(ex.getMessage()!=null && ex.getMessage().contains("NO WORKORDER WITH ID")){
                String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.invalidrequestid.error");
                out.print("{'status': 'failure' , 'message' : '"+errMsg+"' }");
            }
            else{
                ex.printStackTrace();
                String errMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.api.operation.error");
                out.print("{'status': 'failure' , 'message' : '"+errMsg+"' }");
            }
       }
        finally{
            out.close();
        }
    }

    /**
     * Flattens the items arrays of all groups into one array in order, e.g.
     * [{items:[a,b]},{items:[c]}] becomes [a,b,c]. A group without items stops the flattening, and
     * the entries collected so far are returned.
     */
    public JSONArray getFilteredViews(JSONArray views)
    {
        JSONArray filteredViews = new JSONArray();
        try
        {
            for(int i=0;i<views.length();i++)
            {
                JSONObject viewsObj = views.getJSONObject(i);
                JSONArray viewsArr = (JSONArray)viewsObj.get("items");
                for(int j=0;j<viewsArr.length();j++)
                {
                    filteredViews.put(viewsArr.getJSONObject(j));
                }
            }
        }
        catch(Exception e)
        {

        }
    return filteredViews;
    }

    /**
     * Writes the filters for the requests, activities or solutions module as {"show_all_filters":
     * [...]}; only request views are flattened out of their groups. module must be present or
     * module.equals throws.
     */
    public void getFilteredViews(HttpServletRequest request, HttpServletResponse response) throws Exception{
        logger.log(Level.INFO,"--- Inside  getFilteredViews -- ");
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json");
        String module = request.getParameter("module");
        PrintWriter out = response.getWriter();
        JSONArray allViews = new JSONArray();
        if(module.equals("requests"))
        {
            allViews = getUserRequestViews(request,response);
        }else if(module.equals("activities")){
            allViews = WorkOrderUtil.getInstance().getActivityFilters();
        }else if("solutions".equals(module)){
            // Any other module leaves allViews empty, so the reply is an empty filter list.
            allViews = SolutionUtil.getInstance().getSolutionFilterList();
        }
        JSONObject all_filters = new JSONObject();
        if(module.equals("requests"))
        {
            all_filters.put("show_all_filters",getFilteredViews(allViews));
        }else if(module.equals("activities"))
        {
            all_filters.put("show_all_filters",allViews);
        }else{
            all_filters.put("show_all_filters",allViews);
        }
        logger.log(Level.INFO,"Inside  getFilteredViews  all_filters --->  {0}", all_filters);
        try{
            out.print(all_filters.toString());
        }
        catch(Exception e){
            e.printStackTrace();
        }finally{
            out.close();
        }
    }
    
     /**
      * Turns the default request views map into groups. Each key containing GROUPOPT starts a
      * group whose name is that entry's value, and the entries after it, up to the next GROUPOPT
      * key, become its items as id and name; the groups are returned in the map's iteration order.
      */
     public JSONArray getUserRequestViews(HttpServletRequest request, HttpServletResponse response) throws Exception {
         JSONArray allViews = new JSONArray();
        try {
            SDResourceBundle sBnd = new SDResourceBundle(request);

            String user_type = HdServiceDeskUtil.getInstance().getUserType();
            TreeMap tm = WorkOrderUtil.getInstance().getDefaultViews(request);
            Set m = tm.entrySet();
            Iterator iterator = m.iterator();
            java.util.Map.Entry entry = null;
            if (iterator.hasNext()) {
                entry = (java.util.Map.Entry) iterator.next();
            }
            while (iterator.hasNext()) {
                Object viewN = entry.getKey();
                String viewDisp = (String) entry.getValue();
                JSONObject view = new JSONObject();
                // Example: entries G1, A, TRASH, G2, B in order give [{name:G1's text, items:[A]},
                // {name:G2's text, items:[B]}].
                if (viewN.toString().contains("GROUPOPT")) {
                    JSONArray views = new JSONArray();
                    java.util.Map.Entry entry1 = null;
                    if (iterator.hasNext()) {
                        entry1 = (java.util.Map.Entry) iterator.next();
                    }
                    while (true) {
                        Object key = entry1.getKey();

                        // TRASH is never listed, and UNAPPROVED is left out only under MSP or SCP
                        // when unapproved requesters are enabled.
                        if (!key.toString().equals("TRASH") && !(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled() && key.toString().equals("UNAPPROVED"))) //No I18N
                        {
                            String title = (String) entry1.getValue();
                            JSONObject viewObj = new JSONObject();
                            viewObj.put("id",key.toString());
                            viewObj.put("name", title);
                            
                            views.put(viewObj);
                        }
                        if (iterator.hasNext()) {
                            entry1 = (java.util.Map.Entry) iterator.next();
                            // Meeting the next GROUPOPT key hands it to the outer loop as the next
                            // group's header rather than adding it as an item.
                            if (entry1.getKey().toString().contains("GROUPOPT")) {
                                entry = entry1;
                                break;
                            }

                        } else {
                            break;
                        }
                        
                    }
                    view.put("items", views);
                    
                }
                view.put("name", viewDisp);
                
                allViews.put(view);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allViews;
     }
     
    /**
     * Lists a view's columns as id, name and selected, visible columns first with selected true,
     * then hidden ones with false.
     */
    public void getListColumns(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json");
        PrintWriter out = response.getWriter();	
        ArrayList showList=new ArrayList();
        ArrayList hideList=new ArrayList();
        String uniqueFormId = request.getParameter("uniqueFormId");		
        Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
	ServiceDeskUtil.getInstance().getUserType(userId);
		
	// setColumnsListForView fills both lists in place; each entry is a String array whose index 0
	// is the column id and index 1 its title.
	ServiceDeskUtil.getInstance().setColumnsListForView(uniqueFormId,AuthenticationUtil.getAccountID(),showList,hideList,request); 
        JSONArray columns = new JSONArray();
        int count=0;
        for(int i=0;i<showList.size();i++) {
            String[] values = (String[])showList.get(i);
            String id = values[0];             			
            String title = values[1];
            JSONObject column = new JSONObject();
            column.put("id",id);
            column.put("name", title);
            column.put("selected",true);
            columns.put(column);
        }
        for(int i=0;i<hideList.size();i++) {
            String[] values = (String[])hideList.get(i); 
            String id = values[0];             			
            String title = values[1];
            JSONObject column = new JSONObject();
            column.put("id",id);
            column.put("name", title);
            column.put("selected",false);
            columns.put(column);
        }
        try
        {
            out.print(columns.toString());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            out.close();
        }
    }
    
    /**
     * Only technicians get the site-to-technician model; for everyone else no body is written. The
     * next four lookup endpoints follow the same pattern.
     */
    public void getSiteTechModel(HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (HdServiceDeskUtil.getInstance().isTechnician()) {
            response.setCharacterEncoding("UTF-8");
            response.setContentType("application/json");
            response.setHeader("Content-disposition", "attachment; filename=siteTechModel.json");
            PrintWriter out = response.getWriter();
            JSONObject siteTechModel = WorkOrderUtil.getInstance().getSiteTechModel();
            try {
                out.print(siteTechModel);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                out.close();
            }
        }
    }
    
    public void getSiteGroupModel(HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (HdServiceDeskUtil.getInstance().isTechnician()) {
            response.setCharacterEncoding("UTF-8");
            response.setContentType("application/json");
            response.setHeader("Content-disposition", "attachment; filename=siteGroupModel.json");
            PrintWriter out = response.getWriter();
            JSONObject siteGroupModel = ServiceDeskUtil.getInstance().getSiteGroupModel();
            try {
                out.print(siteGroupModel);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                out.close();
            }
        }
    }
    
    public void getGroupTechModel(HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (HdServiceDeskUtil.getInstance().isTechnician()) {
            response.setCharacterEncoding("UTF-8");
            response.setContentType("application/json");
            response.setHeader("Content-disposition", "attachment; filename=groupTechModel.json");
            PrintWriter out = response.getWriter();
            JSONObject groupTechModel = WorkOrderUtil.getInstance().getGroupTechModel();
            try {
                out.print(groupTechModel);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                out.close();
            }
        }
    }
    
    public void getTechID_NameModel(HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (HdServiceDeskUtil.getInstance().isTechnician()) {
            response.setCharacterEncoding("UTF-8");
            response.setContentType("application/json");
            response.setHeader("Content-disposition", "attachment; filename=getTechIDNameModel.json");
            PrintWriter out = response.getWriter();
            JSONObject techID_NameModel = WorkOrderUtil.getInstance().getTechID_NameModel();
            try {
                out.print(techID_NameModel);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                out.close();
            }
        }
    }   
    
    public void getSiteReferModel(HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (HdServiceDeskUtil.getInstance().isTechnician()) {
            response.setCharacterEncoding("UTF-8");
            response.setContentType("application/json");
            response.setHeader("Content-disposition", "attachment; filename=getTechIDNameModel.json");
            PrintWriter out = response.getWriter();
            JSONObject siteReferModel = SiteUtil.getInstance().getSiteReferModel();
            try {
                out.print(siteReferModel);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                out.close();
            }
        }
    }
    
    /**
     * Sends service categories as {"service_category":[{id,name},...]} sorted by numeric id
     * through the TreeMap.
     */
    public void getServiceCategoryList(HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (HdServiceDeskUtil.getInstance().isTechnician()) {
            response.setCharacterEncoding("UTF-8");
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            SortedMap sortMap = new TreeMap();
            sortMap.putAll(SDUtil.getInstance().serviceDefinition());
            JSONObject service = new JSONObject();
            JSONArray service_list = new JSONArray();
            Iterator it=sortMap.entrySet().iterator();
            while(it.hasNext())
            {
                Map.Entry e = (Map.Entry)it.next();
                Long serKey = (Long)e.getKey();
                String serValue = (String)e.getValue();
                service.put("id",serKey);
                service.put("name", serValue);
                service_list.put(service);
                // A fresh object is created after each put, since the array holds a reference;
                // reusing one object would make every entry show the last category.
                service=new JSONObject();
            }
            service=new JSONObject();
            service.put("service_category",service_list);
            try
            {
                out.print(service);
            }
            catch(Exception e)
            {
            	e.printStackTrace();
            }
            finally
            {
            	out.close();
            }
        }
    }
    
    /**
     * Replies mergedRequest when incident and service requests are merged, otherwise incident, as
     * plain text to technicians only.
     */
    public void getCatalogview(HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (HdServiceDeskUtil.getInstance().isTechnician()) {
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();
            String catalogView = "mergedRequest";
            if(!HdServiceDeskUtil.getInstance().isIncidentAndServiceMerged()){
            	catalogView = "incident";
            }
            try {
                    out.print(catalogView);
            } catch (Exception e) {
            	e.printStackTrace();
            } finally {
            	out.close();
            }
        }
    }
    
    /**
     * Replies "true" or "false" as plain text depending on whether outgoing mail is configured; no
     * role check is made here.
     */
    public void isOutgoingMailConfigured(HttpServletRequest request, HttpServletResponse response) throws Exception {
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();
            String isOutgoingMailConfigured = (ServiceDeskUtil.getInstance().isOutgoingMailConfigured())?"true":"false";
            try {
                out.print(isOutgoingMailConfigured);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                out.close();
            }
    }
    
    /**
     * Sends template-related settings to technicians: the tech override priority value, whether
     * the asset and service catalog modules are enabled, and whether the user has the service
     * request config role.
     */
    public void getConfigsForTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (HdServiceDeskUtil.getInstance().isTechnician()) {
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();
            String priorityEdit = WorkOrderUtil.getInstance().getTechOverridePriority();
            boolean asset_module_enabled  = ServiceDeskUtil.getInstance().isModuleEnabled("Assets");
            boolean service_catalog_module_enabled  = ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog");
            JSONObject json = new JSONObject();
            json.put("tech_override_priority", priorityEdit);
            json.put("asset_module_enabled",asset_module_enabled);
            json.put("service_catalog_module_enabled",service_catalog_module_enabled);
            json.put("is_ServiceRequestConfig_role_enabled",HdServiceDeskUtil.getInstance().isServiceRequestConfig());
            // True whenever the license is neither MSP nor SCP; under those licenses it needs the
            // AutomationBundle module.
            json.put("is_FAFR_enabled",(!ServiceDeskUtil.isMSPOrSCP() || ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle")));
            try {
                out.print(json.toString());
            } catch (Exception e) {
            	e.printStackTrace();
            } finally {
            	out.close();
            }
        }
    }
    
    /**
     * Streams a sample options spreadsheet, creating it on the first call and serving the same
     * file afterwards.
     */
    public void downloadResQuesSampleXLS(HttpServletRequest request,HttpServletResponse res) throws Exception {        
	// The path is relative to the process working directory, one level up, in the importxls
	// folder.
	File file = new File(".."+File.separator+"importxls"+File.separator+"ResourceQuestionSample.xls");
	// The file is generated only when missing, so later edits to the sample rows below have no
	// effect on an existing file.
	if(!file.exists()){
		File inputPath=new File(".."+File.separator+"importxls"+File.separator); // No I18N
		inputPath.mkdirs();
		WritableWorkbook workbook = Workbook.createWorkbook(file);
		WritableSheet excelSheet = workbook.createSheet("Sample Options", 0);
		excelSheet = workbook.getSheet(0);
		// The sample is a header row (Options, Cost) followed by nine option rows, all stored as
		// text.
		ArrayList rowsData = new ArrayList();
		ArrayList rowData = new ArrayList();
		rowData.add("Options");
		rowData.add("Cost");
		rowsData.add(rowData);
		rowData = new ArrayList();
		rowData.add("Active Directory");
		rowData.add("250.00");
		rowsData.add(rowData);
		rowData = new ArrayList();
		rowData.add("CRM");
		rowData.add("100.00");
		rowsData.add(rowData);
		rowData = new ArrayList();
		rowData.add("Sharepoint");
		rowData.add("150.00");
		rowsData.add(rowData);
		rowData = new ArrayList();
		rowData.add("VPN");
		rowData.add("110.00");
		rowsData.add(rowData);
		rowData = new ArrayList();
		rowData.add("Network Proxy");
		rowData.add("200.00");
		rowsData.add(rowData);
		rowData = new ArrayList();
		rowData.add("Email");
		rowData.add("250.00");
		rowsData.add(rowData);
		rowData = new ArrayList();
		rowData.add("Helpdesk");
		rowData.add("120.00");
		rowsData.add(rowData);
		rowData = new ArrayList();
		rowData.add("CVS");
		rowData.add("100.00");
		rowsData.add(rowData);
		rowData = new ArrayList();
		rowData.add("Payroll");
		rowData.add("230.00");
		rowsData.add(rowData);
		
		addRowInSheet(rowsData, excelSheet);
		workbook.write();
		workbook.close();
	}
	InputStream is = new FileInputStream(file);
	// The buffer is sized from the file length cast to int, so the whole file is held in memory at
	// once.
	byte[] bytes= new byte[(int)file.length()];
	int offset = 0;
	int numRead = 0;
	
	// read may return fewer bytes than asked, so the loop keeps reading until the buffer is full
	// or read reports end of stream with -1.
	while (offset<bytes.length && (numRead=is.read(bytes,offset,bytes.length-offset)) >= 0) {
		offset+=numRead;
	}
	is.close();
		
	// Each download is recorded through logFileIO with the request path, file details, user id,
	// upload entity type and client IP.
	SDPAPIUtil.logFileIO(SecurityUtil.getRequestPath(request), file.getName(), file.length(), file.getCanonicalPath(),
		ServiceDeskUtil.getInstance().getUserId(), ImageUtil.UploadEntity.QUESTION_OPTION.name, SDPAPIUtil.getClientIP(request), true);
	
	// The content length is set to the bytes actually buffered, before the body is written.
	res.setContentLength(bytes.length);
	res.setHeader("Content-disposition", "attachment; filename="+"ResourceQuestionSample.xls");
	res.setHeader("Pragma", "public");
	res.setHeader("Cache-Control", "max-age=0"); // No I18N

	OutputStream out = res.getOutputStream();
	out.write(bytes);
	out.close(); 
     }
       
    /**
     * Writes each inner list as one sheet row, with row index from the outer list and column index
     * from the inner list.
     */
    private void addRowInSheet(ArrayList rowsList,WritableSheet excelSheet) throws Exception
    {
        for(int index=0;index<rowsList.size();index++)
        {
            ArrayList rowList = (ArrayList)rowsList.get(index);
            for(int i=0;i<rowList.size();i++)
            {
                // Label takes column first, then row, so "CRM" from the third list lands at column
                // 0, row 2 and its "100.00" at column 1, row 2, both as text cells.
                Label label = new Label(i,index,rowList.get(i).toString());
                excelSheet.addCell(label);
            }

        }
    }
    
    /**
     * Sends, to technicians only, the custom field names already used by change templates as JSON.
     */
    private void getAllUsedChangeUDFNames(HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (HdServiceDeskUtil.getInstance().isTechnician()) {
            response.setCharacterEncoding("UTF-8");
            response.setContentType("application/json");
            response.setHeader("Content-disposition", "attachment; filename=response.txt");
            PrintWriter out = response.getWriter();
            JSONObject usedChanegUDFNames = CMQueryUtil.getInstance().getAllUsedChangeUDFNames();
            try {
                out.print(usedChanegUDFNames);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                out.close();
            }
        }
    }
    
    /**
     * Writes the technician auto-assign settings as returned by TechAutoAssignUtil; no role check
     * is made here.
     */
    public void getTAASettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setCharacterEncoding("UTF-8");
        response.setContentType("text/plain");
        PrintWriter out = response.getWriter();
        JSONObject taaModel = TechAutoAssignUtil.getInstance().getTAASettings();
        try {
            out.print(taaModel);
        } catch (Exception e) {
    		e.printStackTrace();
        } finally {
    		out.close();
        }
    }
    
    /**
     * Saves auto-assign settings from the input_data JSON and replies with the freshly read
     * settings on success or a failure object otherwise.
     */
    public void updateTAASettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setCharacterEncoding("UTF-8");
        response.setContentType("text/plain");
        try(PrintWriter out = response.getWriter()) {
            JSONObject inputdata = new JSONObject(request.getParameter("input_data"));
            Map<String, Object> requestMap = new HashMap<>();
            // The caller's remote address and user agent are passed with the update in a map keyed
            // IP and useragent.
            requestMap.put("IP", request.getRemoteAddr());
            requestMap.put("useragent", request.getHeader("USER-AGENT"));
            if (TechAutoAssignUtil.getInstance().updateTAASettings(inputdata, requestMap)) {
                JSONObject taaModel = TechAutoAssignUtil.getInstance().getTAASettings();
                out.print(taaModel);
            } else {
                    out.print("{\"status\" : \"failure\"}");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Collects approval-action settings from GlobalConfig across all help desks and groups them by
     * help desk id. Example: rows (1, A, x), (1, B, y), (2, A, z) give
     * {"1":{"A":"x","B":"y"},"2":{"A":"z"}}.
     */
    private void getApprovalCommentConfigurations(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	JSONObject json = new JSONObject();
    	Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "ApprovalAction", 0);
    	DataObject configDO = MDHSettings.getInstance().getAllHelpdeskData("GlobalConfig", crit);
    	SortColumn sortCol = new SortColumn("GlobalConfig","HELPDESKID",true);
    	// Rows are sorted by HELPDESKID first, so the reply lists each help desk's settings
    	// together.
    	configDO.sortRows("GlobalConfig", new SortColumn[]{sortCol});
    	Iterator it = configDO.getRows("GlobalConfig");
    	while(it.hasNext()) {
    		Row config_row = (Row)it.next();
    		String helpdeskId = config_row.getLong("HELPDESKID").toString();
    		String param = config_row.getString("PARAMETER");
    		// The RequiresLogin parameter is never included in the reply.
    		if("RequiresLogin".equals(param)) {
    			continue;
    		}
    		// A repeated parameter for the same help desk overwrites the earlier value, so the
    		// last row in sorted order wins.
    		if(json.has(helpdeskId)) {
    			json.getJSONObject(helpdeskId).put(param, config_row.getString("PARAMVALUE"));
    		}
    		else {
    			JSONObject data = new JSONObject().put(param, config_row.getString("PARAMVALUE"));
    			json.put(helpdeskId, data);
    		}
    	} 
    	response.setCharacterEncoding("UTF-8");
    	response.setContentType("application/json");
    	response.setHeader("Content-disposition", "attachment;filename=approval_comment_settings.json");
    	PrintWriter out = response.getWriter();
    	try {
    		out.print(json);
    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally {
    		out.close();
    	}
    }    
}
