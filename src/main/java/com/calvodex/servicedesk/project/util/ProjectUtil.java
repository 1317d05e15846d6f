/*
 * Drives the project screens of the service desk: commonExecute reads the submitaction parameter
 * and routes to the add, update, delete or view handlers. Those handlers check project
 * permissions, move data between the request, a ProjectForm and a DataObject through the two field
 * maps, write through ResourcesUtil, and then record history, notifications and API-based
 * associations. An update runs validateAndPreprocess before the write and postProcessPropagation
 * after it, and project settings decide what schedule, status and cost changes spread to child
 * items. The remaining methods build queries for lists, Gantt views, counts and mention lookups.
 * Instance methods read static helpers that only getInstance assigns, so callers must obtain the
 * object through it.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotifyUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.util.CustomTriggerUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.sdpod.v3api.utils.project.AutoCalculationUtil;
import com.calvodex.sdpod.v3api.utils.project.projectsettings.ProjectSettingOptions;
import com.calvodex.sdpod.v3api.utils.project.projectsettings.ProjectSettingsUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.comment.mentions.MentionsUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.common.util.PermissionUtil;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.history.util.HistoryUtil;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;
import com.calvodex.servicedesk.project.form.ProjectForm;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;
import com.zoho.authentication.AuthenticationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectUtil {
    /**
     * Shared by every instance. Failures are logged at SEVERE in the web handlers and at FINE or
     * INFO where an API side call or lookup is allowed to fail quietly.
     */
    private static Logger logger = Logger.getLogger(ProjectUtil.class.getName());
    /**
     * Lazily created singleton. It may be a subclass registered under "PROJECT_UTIL" rather than a
     * plain ProjectUtil.
     */
    private static ProjectUtil projectUtil = null;
    /**
     * Assigned only inside getInstance. getProjecthtmlTOJForm and getProjectDBTOJForm read it
     * directly, so they depend on getInstance having run first.
     */
    private static ServiceDeskUtil sdeskUtil = null;
    /**
     * Protected so that a registered subclass can reuse it. Like sdeskUtil, it is null until
     * getInstance has run once.
     */
    protected static MessageUtil messageUtil = null;
    private static ProjectRequestAssociationUtil projectreqassocUtil=null;
    
    /**
     * Synchronized so that the first concurrent callers create one instance and assign the static
     * helpers once. Later calls return the cached object without touching the helpers again.
     */
    public static synchronized ProjectUtil getInstance() throws Exception {
        if (projectUtil == null) {
            // A class registered under "PROJECT_UTIL" takes precedence. The plain constructor is
            // used only when the lookup returns null.
            projectUtil = (ProjectUtil) ServiceDeskUtil.getUtilClassInstance("PROJECT_UTIL", null);
            if (projectUtil == null) {
            	projectUtil = new ProjectUtil();
            }
            sdeskUtil = ServiceDeskUtil.getInstance();
            messageUtil = MessageUtil.getInstance();
            projectreqassocUtil=ProjectRequestAssociationUtil.getInstance();
        }
        return projectUtil;
    }
    
    /**
     * Builds a fresh map on each call. Each key is a request parameter name from the project form,
     * and each value is the ProjectForm property that loadEntityhtmlTOJForm fills from it. A
     * LinkedHashMap keeps the insertion order shown.
     */
    public Map getProjecthtmlTOJForm() throws Exception {
        Map htmlTOJForm = new LinkedHashMap();
        htmlTOJForm.put("actualendtime", "Actualendtime");
        htmlTOJForm.put("projectid", "Projectid");
        htmlTOJForm.put("scheduledendtime", "Scheduledendtime");
        htmlTOJForm.put("createdby", "Createdby");
        // The parameter name and the property name differ here: the request's "createddate" fills
        // the Createdtime property.
        htmlTOJForm.put("createddate", "Createdtime");
        htmlTOJForm.put("scheduledstarttime", "Scheduledstarttime");
        htmlTOJForm.put("title", "Title");
        htmlTOJForm.put("actualstarttime", "Actualstarttime");
        htmlTOJForm.put("projectedend", "Projectedend");
        htmlTOJForm.put("statusid", "Statusid");
        htmlTOJForm.put("priorityid", "Priorityid");
        htmlTOJForm.put("ownerid", "Ownerid");
        htmlTOJForm.put("projectcode","Projectcode");
        htmlTOJForm.put("projecttypeid","Projecttypeid");
        htmlTOJForm.put("estimatedhours","Estimatedhours");
        htmlTOJForm.put("actualtaskhours","Actualtaskhours");
        htmlTOJForm.put("estimatedcost","Estimatedcost");
        htmlTOJForm.put("tot_taskhours_cost","Tot_taskhours_cost");
        htmlTOJForm.put("description","Description");
        htmlTOJForm.put("SITEID","SiteID");
        htmlTOJForm.put("project_template","ProjectTemplateID");
        htmlTOJForm.put("requestedby", "Requestedby");
        htmlTOJForm.put("department", "DepartmentId");

        // Every user-defined project field is appended under its own name with the common target
        // "UDFValue", so that the form loader handles all of them the same way instead of through
        // a fixed property each. This lookup uses the literal "Project_Fields" key, while
        // getProjectDBTOJForm resolves the table name through MDHSettings.
        Map udfMap = sdeskUtil.getUserDefinedFieldsAsMap("Project_Fields");
        for (Iterator iter = udfMap.keySet().iterator(); iter.hasNext();) {
            String udfName = (String) iter.next();
            htmlTOJForm.put(udfName, "UDFValue");
        }
        return htmlTOJForm;
    }
    
    /**
     * Counterpart of getProjecthtmlTOJForm for the database side. Each key is "Table:COLUMN"
     * across ProjectDetails, ProjectEstimations, ProjectDescription and the dynamic Project_Fields
     * table, and each value is the ProjectForm property. The same map is passed to loadFormToDO,
     * updateFormToDO and updateDOTOForm, so a column missing here is neither read into nor written
     * from the form.
     */
    public Hashtable getProjectDBTOJForm() throws Exception {
        Hashtable dbToJForm = new Hashtable();
        dbToJForm.put("ProjectDetails:ACTUALENDTIME", "Actualendtime");
        dbToJForm.put("ProjectDetails:PROJECTID", "Projectid");
        dbToJForm.put("ProjectDetails:SCHEDULEDENDTIME", "Scheduledendtime");
        dbToJForm.put("ProjectDetails:CREATEDBY", "Createdby");
        dbToJForm.put("ProjectDetails:CREATEDTIME", "Createdtime");
        dbToJForm.put("ProjectDetails:SCHEDULEDSTARTTIME", "Scheduledstarttime");
        dbToJForm.put("ProjectDetails:TITLE", "Title");
        dbToJForm.put("ProjectDetails:ACTUALSTARTTIME", "Actualstarttime");
        dbToJForm.put("ProjectDetails:PROJECTEDEND", "Projectedend");
        dbToJForm.put("ProjectDetails:STATUSID", "Statusid");
        dbToJForm.put("ProjectDetails:PRIORITYID", "Priorityid");
        dbToJForm.put("ProjectDetails:OWNERID", "Ownerid");
        dbToJForm.put("ProjectDetails:PROJECTCODE","Projectcode");
        dbToJForm.put("ProjectDetails:PROJECTTYPEID","Projecttypeid");
        dbToJForm.put("ProjectDetails:SITEID","SiteID");
        dbToJForm.put("ProjectDetails:REQUESTEDBY", "Requestedby");
        dbToJForm.put("ProjectDetails:DEPARTMENTID", "DepartmentId");
        
        dbToJForm.put("ProjectEstimations:ESTIMATEDHOURS","Estimatedhours");
        dbToJForm.put("ProjectEstimations:ACTUALTASKHOURS","Actualtaskhours");
        dbToJForm.put("ProjectEstimations:ESTIMATEDCOST","Estimatedcost");
        dbToJForm.put("ProjectEstimations:TOT_TASKHOURS_COST","Tot_taskhours_cost");
        
        dbToJForm.put("ProjectDescription:DESCRIPTION","Description");
        
        dbToJForm.put("ProjectDetails:PROJECTTEMPLATEID","ProjectTemplateID");

        // The PROJECTID of the dynamic field table also maps to Projectid, so the user-defined
        // field row shares the key of the main row.
        dbToJForm.put(MDHSettings.getInstance().getDynamicTableName("Project_Fields") + ":PROJECTID", "Projectid");
        // The entry "uvhFKList" holds the PROJECTID columns of the three side tables and
        // "uvhPKColumn" names ProjectDetails:PROJECTID. They travel in the same map as the column
        // entries, so the form utilities receive the way the side tables join to the main table.
        dbToJForm.put("uvhFKList", new String[] { "ProjectEstimations:PROJECTID", "ProjectDescription:PROJECTID",MDHSettings.getInstance().getDynamicTableName("Project_Fields") + ":PROJECTID" });
        dbToJForm.put("uvhPKColumn", "ProjectDetails:PROJECTID");

        //addition of user defined fields to hashtable
        Map udfMap = sdeskUtil.getUserDefinedFieldsAsMap(MDHSettings.getInstance().getDynamicTableName("Project_Fields"));
        for (Iterator iter = udfMap.keySet().iterator(); iter.hasNext();) {
            String udfName = (String) iter.next();
            Map udfValueMap = (Map) udfMap.get(udfName);
            // User-defined columns are keyed by their physical "column_name" from the field
            // definition, not by the field name, and all of them map to "UDFValue".
            dbToJForm.put(MDHSettings.getInstance().getDynamicTableName("Project_Fields") + ":" + udfValueMap.get("column_name"),"UDFValue");
        }
        return dbToJForm;
    }
    
    /**
     * Empty by default, so on a plain ProjectUtil the date-time list contains only user-defined
     * date fields. A subclass can still pre-seed it.
     */
    private String[] dateTimeAttributes = new String[] {};
    /**
     * Copies the base array into a mutable list and appends the "alias" of every user-defined
     * project field whose key contains "date". Example: with fields keyed "date_closed" and
     * "budget", only the first field's alias is added. The match is case sensitive, so a key
     * containing "Date" is skipped.
     */
    public List<String> getDateTimeAttributes() throws Exception {
		List<String> dateTimeAttr = new ArrayList<String>(Arrays.asList(dateTimeAttributes));
		Map udfAsMap = ServiceDeskUtil.getInstance()
				.getUserDefinedFieldsAsMap(MDHSettings.getInstance().getDynamicTableName("Project_Fields"));
		Iterator itr = udfAsMap.keySet().iterator();
		while (itr.hasNext()) {
			String key = (String) itr.next();
			if (key.contains("date")) {
				HashMap udfValues = (HashMap) udfAsMap.get(key);
				dateTimeAttr.add((String) udfValues.get("alias"));
			}
		}
		return dateTimeAttr;
	}
    
    /**
     * Static dispatcher for the submitaction parameter. Each branch delegates to the singleton,
     * and any unmatched or missing action falls through to the default "ProjectList" view. The
     * handlers catch most of their own errors and report them through messageUtil, so a failed
     * operation still returns a view name.
     */
    public static String commonExecute(SDRequestWrapper request) throws Exception {

        String submit = request.getParameter("submitaction");
        String returnTo = "ProjectList";

        // Three submit values share the add path. addProject itself checks for "SaveAndAddNew" to
        // choose between "NewProject" and the view page.
        if ("AddProject".equals(submit) || "AddNew".equals(submit) || "SaveAndAddNew".equals(submit)) {
            returnTo = getInstance().addProject(request);
        }
        else if ("UpdateProject".equals(submit) ||"updateProject".equals(submit)) {
            returnTo = getInstance().updateProject(request);
        }
        else if ("DeleteProject".equals(submit) || "deleteProject".equals(submit) || "deleteProjectDetails".equals(submit)) {
            returnTo = getInstance().deleteProject(request);
        }
        else if("deleteProjectViaAPI".equals(submit)){
        	returnTo = getInstance().deleteProjectViaApi(request);
        }
        
        else if ("viewProject".equals(request.getParameter("submitaction")) || "ViewProject".equals(submit) || "EditProject".equals(submit)) {
            returnTo = getInstance().viewProject(request);
        }
        
        else if("viewProjectFromApi".equals(request.getParameter("submitaction"))) {
        	returnTo = getInstance().viewProjectFromApi(request);
        }

        else if ("NewProject".equals(submit)) {
            // Opening an empty form only needs the general AddProject permission. When it is
            // denied, an error message is queued and the default list view is returned.
            Boolean isPermitted = ProjectPermissionUtil.getInstance().isUserPermittedTo("AddProject", null, null, null);
            if(isPermitted){
            	returnTo = "AddProject";
            }
            else{
            	messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
            }
            
        }

       

        return returnTo;
    }
    
    /**
     * Creates a project from request parameters, either directly or through a project template. It
     * then links an optional request (WORKORDERID) and an optional change (changeid) through the
     * bulk-add API and picks the next view. Any exception is logged, turned into a user message by
     * handleServiceDeskException, and the method returns "ProjectList", except for the
     * SaveAndAddNew branches.
     */
    public String addProject(SDRequestWrapper request) throws Exception {
        String returnTo = "ProjectList";
        try {
            Boolean isPermitted = ProjectPermissionUtil.getInstance().isUserPermittedTo("AddProject",null,null,null);
            String woID = request.getParameter("WORKORDERID");
            // Creating a project from a request needs more than AddProject: the user must also
            // hold the ModifyRequests role and be authorized on that work order. An empty value or
            // the literal text "null" counts as no request.
            if(woID != null && !woID.equals("") && !woID.equals("null")){
                isPermitted = isPermitted && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests") && WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(new Long(woID), false);
            }
            if(!isPermitted){
                throw messageUtil.constructSDException("sdp.common.operation.autherror");
            }
            
            ProjectForm projectForm = getProjectForm();
            String projectTempID = request.getParameter("project_template");
            String woId=request.getParameter("WORKORDERID");
            String changeId=request.getParameter("changeid");
            SDFormUtil.getInstance().loadEntityhtmlTOJForm(projectForm, request, getProjecthtmlTOJForm());
            // Without a template, the project is written directly and the "Add" custom trigger
            // runs with the new form's JSON. With a template, creation goes through the v3 add API
            // in createProjectFromTemplate, and this class does not fire a trigger.
            if(projectTempID == null || "".equals(projectTempID)){
            	// A change id supplied on the form also needs EditProject, in addition to the
            	// AddProject check above.
            	if(projectForm.getChangeid()!=null){
            		if(!ProjectPermissionUtil.getInstance().isUserPermittedTo("EditProject", null, null, null)) {
            			throw messageUtil.constructSDException("sdp.common.operation.autherror");
            		}
            	}

            	addProjectToDB(projectForm, request);
            	CustomTriggerUtil.getInstance().invokeCustomTrigger("project","Add",null,projectForm.getTransformedJSON(),null,null);
            }
            else{
            	projectForm = createProjectFromTemplate(projectForm, request);
            }
            
            // Runs on both creation paths, once the project id is known, so that the settings read
            // later by validateAndPreprocess and postProcessPropagation exist for the new project.
            ProjectSettingsUtil.initializeSettingMap(projectForm.getProjectid());
            
            if(woId!=null && !"".equals(woId) && !"null".equals(woId)){
            	JSONObject json = new JSONObject();
            	JSONArray inputData = new JSONArray();
            	json.put("request", new JSONObject().put("id", woId));
            	inputData.put(json);

        		// Association failures are only logged at FINE. The project stays created and the
        		// success message is still shown.
        		APIRequest result=SDPAPIUtil.invokeBulkAddAPI("project_request_association", "/projects/"+projectForm.getProjectid()+"/requests", inputData, ServiceDeskUtil.getInstance().getUserId(), true, true, true, true, null, false, false);
        		if(!SDPAPIUtil.isAPICallSuccessfull(result)) {
        			logger.log(Level.FINE, "Project Request Assocaition Failed with trace: {0}", result.er.getMessages());
        		}
            }
            
            if(changeId!=null && !"".equals(changeId) && !"null".equals(changeId)){
            	JSONObject json = new JSONObject();
            	JSONArray inputData = new JSONArray();
            	// "initiated_by" is set to "change", which is the side that
            	// setParentChangeDetailsTOForm later looks for when showing the parent change.
            	json.put("change", new JSONObject().put("id", changeId)).put("initiated_by", "change");
            	inputData.put(json);
            	
            	APIRequest result=SDPAPIUtil.invokeBulkAddAPI("change_project_association", "/projects/"+projectForm.getProjectid()+"/changes", inputData, ServiceDeskUtil.getInstance().getUserId(), false, true, true, true, null, false, false);
            	if(!SDPAPIUtil.isAPICallSuccessfull(result)) {
            		logger.log(Level.FINE, "Project Change Assocaition Failed with trace: {0}", result.er.getMessages());
            	}
            }
           
            messageUtil.loadMessageFromForm(request, projectForm);            
                       
            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.project.addnew.successmessage"));
            
            if ("SaveAndAddNew".equals(request.getParameter("submitaction"))) {
                return "NewProject";
            }
            request.setAttribute("ProjectForm", projectForm);
            returnTo = "ViewProject";
            
            // The work order check comes after the change check, so when both ids are present the
            // request wins and the view is "ProjectToRequest".
            if(changeId!=null && !"".equals(changeId) && !"null".equals(changeId)){
                request.setAttribute("fromModule", "change");
                returnTo = "ProjectToChange";

            }
            if(woId!=null && !"".equals(woId) && !"null".equals(woId)){
                request.setAttribute("fromModule", "request");
                returnTo = "ProjectToRequest";

            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Error Occuered While Adding new Project :", e);
            messageUtil.handleServiceDeskException(request, e);
            if ("SaveAndAddNew".equals(request.getParameter("submitaction"))) {
                return "ProjectList";
            }
        }
        if ("SaveAndAddNew".equals(request.getParameter("submitaction"))) {
            return "NewProject";
        }
        return returnTo;
    }
    
    /**
     * Removes the ChangeToProjects and WOToProjects rows that loadFormToDO may have produced when
     * the form carries no change or work order id. Without this, the DataObject passed to
     * ResourcesUtil.add would contain association rows with no partner. The DataObject is changed
     * in place and also returned.
     */
    public DataObject ignoreNullEntries(DataObject dob, ProjectForm projectForm) throws Exception {
    	if(projectForm.getChangeid()==null) {
			dob.deleteRows("ChangeToProjects",(Criteria)null);
		}
    	if(projectForm.getWORKORDERID()==null) {
			dob.deleteRows("WOToProjects",(Criteria)null);
		}
    	return dob;
    }
    
    /**
     * Inserts the project and its side-table rows, adds the creator (and the owner, if different)
     * as project members, and then triggers notifications and history. The form is refreshed from
     * the added DataObject, so on return it carries the generated id and any values filled in
     * during the insert.
     */
    public ProjectForm addProjectToDB(ProjectForm projectForm, SDRequestWrapper request) throws Exception {
    	long userId = ServiceDeskUtil.getInstance().getUserId();
        // A requested owner must themselves hold ViewProject. The check passes the owner's id, not
        // the current user's. A null owner skips the check.
        if(projectForm.getOwnerid() != null && !ProjectPermissionUtil.getInstance().isUserPermittedTo(projectForm.getOwnerid(), "ViewProject", null, null, null)){
        	throw messageUtil.constructSDException("sdp.api.project.add.owner.invalid.failuremessage");
        }
    	
        DataObject dob = SDFormUtil.getInstance().loadFormToDO(projectForm, getProjectDBTOJForm());
        dob = ignoreNullEntries(dob, projectForm);
        
        // Inline images are processed before the insert. There is no project id yet, so null is
        // passed and the path is the collection "/projects". The processed HTML replaces the form
        // description, but the DataObject was built before this step.
        projectForm.setDescription(InlineImageUtil.handleHTMLContent(dob, "project", null,"description",ServiceDeskUtil.getInstance().getUserId(),projectForm.getDescription(), "/projects"));
        
        dob = ResourcesUtil.getInstance().add(dob);
        // The generated PROJECTID is available only after ResourcesUtil.add, so the member and
        // notification steps below must come after it.
        Long projectId = (Long) dob.getFirstValue("ProjectDetails", "PROJECTID");
        projectForm.setProjectid(projectId);
        
        //project member
        JSONArray inputJSONArr = new JSONArray()
        		.put(new JSONObject()
        				.put("user", new JSONObject().put("id", userId)));
        // The creator is always the first member. The owner is added as well only when it differs:
        // with creator 5 and owner 9 two members are sent, and with owner 5 or no owner only one.
        if(projectForm.getOwnerid() != null && userId != projectForm.getOwnerid()){
        	inputJSONArr.put(new JSONObject()
    				.put("user", new JSONObject().put("id", projectForm.getOwnerid()))
    				);
        }

        APIRequest response = SDPAPIUtil.invokeBulkAddAPI("project_member",
        		"/projects/"+projectForm.getProjectid()+"/members",
        		inputJSONArr,
        		userId,
        		true,
        		false,
        		false,
        		true,
        		null,
        		false,
        		false);
        // A member-add failure is logged and ignored, so the project exists even if its membership
        // list is incomplete.
        if(!SDPAPIUtil.isAPICallSuccessfull(response)) {
			logger.log(Level.FINE,"project member addition failed : {0}",response.er.getMessages());
		}
        
        //trigger notifications, history and form loading
        triggerProjectNotifications(projectForm);
        
        HistoryUtil.getInstance().createEntityHistory(null, projectForm, "project", "ADD", projectForm.getProjectid());
        SDFormUtil.getInstance().updateDOTOForm(dob, projectForm, getProjectDBTOJForm());
        return projectForm;
    }
    
    /**
     * Loads the project, attaches a parent change when the user may see it, and chooses the page
     * from the form's permission flags. An authorization failure from getProjectViewReturnPage is
     * caught here, so the user gets a message and the "ProjectList" view. The recent-items list is
     * updated only after a successful load.
     */
    public String viewProject(SDRequestWrapper request) throws Exception {

        String returnTo = "ProjectList";

        try {
            Long projectId = new Long(request.getParameter("projectid"));
            ProjectForm form = getProjectDetails(projectId);
            setParentChangeDetailsTOForm(form);
            returnTo = getProjectViewReturnPage(form);
            request.setAttribute("ProjectForm", form);
            boolean disableRecentItems=HdServiceDeskUtil.getInstance().isRecentItemsDisabled();
            if(!disableRecentItems)
            	HdServiceDeskUtil.getInstance().updateRecentItemsList(form.getProjectid(), "Project", HdServiceDeskUtil.getInstance().getUserId(), form.getTitle());
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Error Occuered While Viewing Project : ", e);
            messageUtil.handleServiceDeskException(request, e);
        }

        return returnTo;
    }
    
    /**
     * Same as viewProject, plus a success message. "ProjectList" is the fallback returned after an
     * error, so in that case no success message is added.
     */
    public String viewProjectFromApi(SDRequestWrapper request) throws Exception{
    	String returnTo =  viewProject(request);
    	if(!"ProjectList".equalsIgnoreCase(returnTo)) {
    		messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.api.operation.success"));
    	}
    	return returnTo;
    }

    /**
     * Full project view permission gives "ViewProject". Without it, milestone or task view
     * permission still opens "RestrictProjectDetails". With none of the three, an authorization
     * exception is thrown, so the "AuthError" value assigned just before the throw is never
     * returned.
     */
    private String getProjectViewReturnPage(ProjectForm form) throws Exception {
        String returnTo = "ProjectList";
        if (!form.getHasProjectViewPermission()) {
            if (!form.getHasMilestoneViewPermission() && !form.getHasTaskViewPermission()) {
                returnTo = "AuthError";
                throw messageUtil.constructSDException("sdp.common.operation.autherror");
            }
            else {
                returnTo = "RestrictProjectDetails";
            }
        }
        else {
            returnTo = "ViewProject";
        }

        return returnTo;
    }

    /**
     * Editing flow. The current stored state is read twice: once as prevForm for triggers and
     * propagation, and once as the DataObject that presentForm starts from. Request values are
     * then laid over presentForm. After the write, the DataObject is loaded again so that the form
     * returned to the page shows the changes made by propagation.
     */
    public String updateProject(SDRequestWrapper request) throws Exception {

        String returnTo = "ProjectList";
        ProjectForm prevForm = new ProjectForm();
        try {
            // A missing or non-numeric projectid fails here, inside the try, and the catch block
            // then fails again on the same parse while reloading the form. That second exception
            // leaves the method.
            Long projectId = new Long(request.getParameter("projectid"));

            Boolean isPermitted = ProjectPermissionUtil.getInstance().isUserPermittedTo("EditProject", projectId, null, null);
            if(!isPermitted){
            	throw messageUtil.constructSDException("sdp.common.operation.autherror");
            }
            
            DataObject dob = getProjectDetailsDO(projectId);
            
            prevForm = getProjectDetails(projectId);
                 
            ProjectForm presentForm = getProjectForm();
            SDFormUtil.getInstance().updateDOTOForm(dob, presentForm, getProjectDBTOJForm());
            SDFormUtil.getInstance().loadEntityhtmlTOJForm(presentForm, request, getProjecthtmlTOJForm());
            // Runs after the request values are loaded, so a projectedend value the user cleared
            // is explicitly set to null on the form.
            updateProjectedEnd(presentForm, request.getParameter("projectedend"), dob);
            // The view is chosen before the write. If validation or the write throws, the catch
            // still returns "ViewProject", with the form reloaded from the database. A failure in
            // the permission check or the load returns "ProjectList" instead.
            returnTo = "ViewProject";
            updateProjectToDB(dob, presentForm, request);
            
            CustomTriggerUtil.getInstance().invokeCustomTrigger("project","Edit", prevForm.getTransformedJSON(), presentForm.getTransformedJSON(), null,null);
            
            postProcessPropagation(prevForm, presentForm, request);
            
            messageUtil.loadMessageFromForm(request, presentForm);    
            // The default success message is added only when no status message exists yet or the
            // existing one is a list. Any other StatusMessage object, such as one already queued
            // by loadMessageFromForm, is left alone.
            if((request.getAttribute("StatusMessage")==null) || (request.getAttribute("StatusMessage") instanceof ArrayList)){
            	messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.project.update.successmessage"));
            }
            dob = getProjectDetailsDO(projectId);
            SDFormUtil.getInstance().updateDOTOForm(dob, presentForm, getProjectDBTOJForm());

            request.setAttribute("ProjectForm", presentForm);
        }
        catch (Exception e) {
        	request.setAttribute("isException", true);
            logger.log(Level.SEVERE, "Error Occuered While Updating Project: ", e);
            messageUtil.handleServiceDeskException(request, e);
            // After a failure, the page receives the stored project rather than the half-edited
            // form, and the "isException" flag tells the view that the save did not happen.
            request.setAttribute("ProjectForm", getProjectDetails(new Long(request.getParameter("projectid"))));
        }

        return returnTo;
    }
    
    /**
     * Only clears: when the submitted value is an empty string and the stored PROJECTEDEND is not
     * null, the form value becomes null so the update removes the date. Any other input leaves the
     * form as loaded, and a null parameter is not treated as a clear.
     */
    private void updateProjectedEnd(ProjectForm presentForm, String value, DataObject dob) throws DataAccessException {
		Object oldValue = dob.getFirstValue("ProjectDetails","PROJECTEDEND");
		if("".equals(value) && oldValue != null) {
			presentForm.setProjectedend(null);
		}
		
	}


	/**
	 * Persists an edited form against its loaded DataObject. prevForm is rebuilt from the
	 * untouched DataObject first, so validation, history and change flags compare against the
	 * stored state. Validation must run before updateFormToDO, because a thrown validation error
	 * then leaves both the DataObject and the database unchanged.
	 */
	public void updateProjectToDB(DataObject dob, ProjectForm presentForm, SDRequestWrapper request) throws Exception{
        ProjectForm prevForm = getProjectForm();
        SDFormUtil.getInstance().updateDOTOForm(dob, prevForm, getProjectDBTOJForm());
        
        // Ownership rules apply only when the owner actually changes, so an existing owner who is
        // no longer a project user can still be saved with other edits. Objects.equals treats two
        // null owners as equal.
        if(!Objects.equals(presentForm.getOwnerid(), prevForm.getOwnerid())){
        	checkIfUserAllowedToBeProjectOwner(presentForm.getOwnerid(), presentForm.getProjectid());
        }
        validateAndPreprocess(prevForm, presentForm,request);
        Long projectId = presentForm.getProjectid();
        dob = SDFormUtil.getInstance().updateFormToDO(dob, presentForm, getProjectDBTOJForm());
        
        // On MSP licences, a form without a work order also drops any WOToProjects rows still held
        // in the DataObject before the update. On other licences the rows are left as loaded.
        if(presentForm.getWORKORDERID()==null)  {
        	if (ServiceDeskUtil.isMSPLicense()) {
        		dob.deleteRows("WOToProjects",(Criteria)null);
        	}
        	
        }
        
        // Unlike the add path, the project id is known here, so images are handled against
        // "/projects/<id>" before the update is written.
        presentForm.setDescription(InlineImageUtil.handleHTMLContent(dob, "project"
				, projectId, "description",ServiceDeskUtil.getInstance().getUserId(),presentForm.getDescription(), "/projects/"+projectId));
              
        dob = ResourcesUtil.getInstance().update(dob);
        SDFormUtil.getInstance().updateDOTOForm(dob, presentForm, getProjectDBTOJForm());
        
        setParentChangeDetailsTOForm(presentForm);
        HistoryUtil.getInstance().createEntityHistory(prevForm, presentForm, "project", "UPDATE", presentForm.getProjectid());
        
        // Must run before triggerProjectNotifications, which reads the owner and status flags this
        // sets.
        setProjectUpdates(prevForm,presentForm);//Sets whether owner, status and site have been changed

        // A site change is copied to every task linked to the project in one bulk update.
        if(presentForm.getIsSiteChanged()){
    		updateProjectTasksSite(presentForm.getProjectid(),presentForm.getSiteID());//SITE LOGIC
    	}
        
        triggerProjectNotifications(presentForm);

    }

	/**
	 * Null descriptions are returned as they are. On any failure from InlineImageUtil, the error
	 * is logged and the original text is returned, so a token problem never blocks the caller.
	 */
	public String appendImageTokenToDescription(String description, String module, Long id) {
		if (description == null ) {
			return description;
		}
		try {
			return InlineImageUtil.getInstance().appendImageToken(description, module, id);
		} catch (Exception exception) {
			logger.log(Level.SEVERE, "Error occured while trying to append image token to the description of {0} with ID {1} : {2}",
				new Object[]{module, id, exception.getMessage()});
			return description;
		}
	}

	/**
	 * A null user means no owner and is accepted. Otherwise the user must be a key in the
	 * project's user map. A null map is treated like a missing user, and the resulting error
	 * message takes the project id as its parameter.
	 */
	public void checkIfUserAllowedToBeProjectOwner(Long userId, Long projectId) throws Exception {
		if(userId == null){
			return;
		}
		Map projectUsersMap = ProjectPermissionUtil.getInstance().getProjectUserList(projectId);
		if(projectUsersMap == null || !projectUsersMap.containsKey(userId)){
			List paramsList = new LinkedList();
			paramsList.add(projectId);
			throw messageUtil.constructSDException("sdp.api.project.update.owner.invalid.failuremessage",paramsList);
		}
	}
	
	/**
	 * Deletes the single project named by projectid for API callers. The id is parsed before the
	 * try, so a missing or bad id throws to the caller instead of becoming a message. The list
	 * view is returned in every other case.
	 */
	public String deleteProjectViaApi(SDRequestWrapper request) throws Exception {

        String returnTo = "ProjectList";
        Long projectId = new Long(request.getParameter("projectid"));
        
        try {

        	Boolean isPermitted = ProjectPermissionUtil.getInstance().isUserPermittedTo("DeleteProject", projectId, null, null);
        	if(!isPermitted){
        		throw messageUtil.constructSDException("sdp.common.operation.autherror");
        	}
        	
        
            handleProjectDeletion(projectId, null);

            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.api.operation.success"));
            
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Error Occuered While Deleting Project :", e);
            messageUtil.handleServiceDeskException(request, e);
        }

        return returnTo;
    }
	
    /**
     * Deletes each project whose id is sent in the repeated "checkbox" parameter, checking
     * DeleteProject per id. Ids without permission are collected and reported together, for
     * example "[12, 15]" in one error message. An exception part-way through stops the loop but
     * keeps the deletions already done. With no checkbox values, the length access fails inside
     * the try and the error is reported through handleServiceDeskException.
     */
    public String deleteProject(SDRequestWrapper request) throws Exception {

        String returnTo = "ProjectList";
        String[] projectIds = request.getParameterValues("checkbox");
        Boolean isPermitted = false;
        String cancelAssocChange=request.getParameter("cancelAssocChange");
        try {
            ArrayList failedList = new ArrayList();
            ArrayList successList = new ArrayList();
            for (int i = 0; i < projectIds.length; i++) {
                
                Long projectId = new Long(projectIds[i]);
                isPermitted = ProjectPermissionUtil.getInstance().isUserPermittedTo("DeleteProject", projectId,null,null);
                if(!isPermitted){
                	failedList.add(projectId);
                }
                else{
                	handleProjectDeletion(projectId, cancelAssocChange);
                	successList.add(projectId);
                }
            }
            if (successList.size()>0) {
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.project.delete.successmessage"));
            }
            if(failedList.size()>0){
            	String taskStr[] = { failedList.toString() }; 
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.common.operation.autherror", taskStr));
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Error Occuered While Deleting Project:", e);
            messageUtil.handleServiceDeskException(request, e);
        }
        // Checked after the deletes, so the list page can hide the projects module when the user
        // may no longer view the projects tab.
        if(!ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab()){
			request.setAttribute("isProjectModuleEnabled", false);
		}
        return "ProjectList";
    }
    
    /**
     * Removes one project and handles its links. The form is loaded first, because it is needed
     * for history and for finding parent and child changes after the rows are gone. Work orders in
     * both the live and archive tables lose their HASPROJECT mark before the delete runs.
     */
    private void handleProjectDeletion(Long projectId, String cancelAssocChange) throws Exception {

    	ProjectForm form = getProjectDetails(projectId);

    	//delete inline image associated records
    	InlineImageUtil.getInstance().markAssociatedFilesAsDeleted(projectId, "project");
    	
    	Criteria critWTP = new Criteria(Column.getColumn("WOToProjects", "PROJECTID"), projectId, 0);
        DataObject wtpDO = DataAccessUtil.getInstance().get("WOToProjects", critWTP);
        Iterator itrWTP = wtpDO.getRows("WOToProjects", critWTP);
        while(itrWTP.hasNext()) {
          	  Row wtpRow = (Row) itrWTP.next();
          	  // Live work orders go through WorkOrderUtil. The value at column index 2 of the
          	  // association row is passed as the work order id.
          	  WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASPROJECT", false, (Long)wtpRow.get(2));
            }
        
        Criteria critArcWTP = new Criteria(Column.getColumn("Arc_WOToProjects", "PROJECTID"), projectId, 0);
        DataObject wtpArcDO = DataAccessUtil.getInstance().get("Arc_WOToProjects", critArcWTP);
        Iterator itrArcWTP = wtpArcDO.getRows("Arc_WOToProjects", critArcWTP);
        while(itrArcWTP.hasNext()) {
          	  Row wtpArcRow = (Row) itrArcWTP.next();
          	  // Archived work orders are not handled by WorkOrderUtil, so a direct UpdateQuery
          	  // clears HASPROJECT on the matching Arc_WorkOrder row, one query per association.
          	  UpdateQueryImpl mappedFieldUpdateQuery = new UpdateQueryImpl("Arc_WorkOrder");
          	  Criteria critArcWO = new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), (Long)wtpArcRow.get("WORKORDERID"), 0);
          	  mappedFieldUpdateQuery.setCriteria(critArcWO);
          	  mappedFieldUpdateQuery.setUpdateColumn("HASPROJECT", false);
          	  ResourcesUtil.getInstance().update(mappedFieldUpdateQuery);
            }
        
      //Fetch parent-child changes before deleting the project so that those changes can be canceled or removed if already associated to a project
        ArrayList<Long> childChangeIDs = ProjectChangeAssociationUtil.getInstance().getParentChildChanges(form);
        Criteria crit = new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), projectId, 0);

        ResourcesUtil.getInstance().delete(crit);
        
        // Child changes are cancelled only when the caller passed the exact string "true" and at
        // least one child change was found. The API delete path passes null, so it never cancels.
        if("true".equals(cancelAssocChange) && childChangeIDs.size()>0) {
        	ProjectChangeAssociationUtil.getInstance().cancelChildChangeOnProjectDelete(childChangeIDs, projectId);
        }
        
        HistoryUtil.getInstance().createEntityHistory(null, form, "project","DELETE", projectId);
        // recentItems AND Description images delete
        CommonUtil.getInstance().deleteDescriptionInlineImages("Project", projectId.toString(), "");
        // Removes the project from the recent-items list of the current user only.
        ServiceDeskUtil.getInstance().deleteRecentItems(projectId, ServiceDeskUtil.getInstance().getUserId(), "Project");
    }
   
    //SITE LOGIC BEGIN
	public void updateProjectTasksSite(Long projectid, Long siteID) throws Exception {
		UpdateQuery updateQuery =new UpdateQueryImpl("TaskDetails");
		updateQuery.setUpdateColumn("SITEID", siteID);
		updateQuery.setCriteria(new Criteria(Column.getColumn("TaskDetails", "TASKID"), getProjectTaskIDsDC(projectid), QueryConstants.IN));
		ResourcesUtil.getInstance().update(updateQuery);
	}
	//SITE LOGIC END

	private DerivedColumn getProjectTaskIDsDC(Long projectid) throws Exception {

		SelectQuery tasksSelectQuery = new SelectQueryImpl(Table.getTable("TaskToProjects"));
		tasksSelectQuery.addSelectColumn(Column.getColumn("TaskToProjects", "TASKID"));
		tasksSelectQuery.setCriteria(new Criteria(Column.getColumn("TaskToProjects", "PROJECTID"), projectid, 0));
		
        // The subquery is used inside an IN criteria, so the task ids are never loaded into
        // memory.
        return new DerivedColumn("TASKID", tasksSelectQuery);
    }
	
	
	/**
	 * Changes only the owner by running the full updateProjectToDB path, which also covers
	 * ownership validation, history and notifications. Without EditProject, it returns
	 * "ProjectList" without adding any message. Errors are caught and reported, and the list view
	 * is returned.
	 */
	public String assignProject(SDRequestWrapper request, Long projectId, Long ownerid) throws Exception {    			
		
		String returnTo = "ProjectList";
		Boolean isPermitted = ProjectPermissionUtil.getInstance().isUserPermittedTo("EditProject", projectId, null, null);
		if(!isPermitted){
			return returnTo;
		}
		
		try {		
			DataObject dob = getProjectDetailsDO(projectId);
	        
	        //This is for accessing form details before updating to database
	        ProjectForm prevForm=getProjectForm();
	        SDFormUtil.getInstance().updateDOTOForm(dob, prevForm, getProjectDBTOJForm());
	        
	        ProjectForm presentForm=getProjectForm();
	        SDFormUtil.getInstance().updateDOTOForm(dob, presentForm, getProjectDBTOJForm());
			
	        // presentForm starts as a copy of the stored values, so the owner is the only field
	        // that differs when updateProjectToDB compares it with its own prevForm.
	        presentForm.setOwnerid(ownerid);
	        updateProjectToDB(dob, presentForm, request);
	        SDFormUtil.getInstance().updateDOTOForm(dob, presentForm, getProjectDBTOJForm());
	        
			request.setAttribute("ProjectForm",presentForm);
			
			messageUtil.loadMessageFromForm(request, presentForm);
			messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.project.assign.successmessage"));			
			returnTo = "ViewProject";
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Error Occuered While Assigning Project {0}", e.getMessage());
			messageUtil.handleServiceDeskException(request, e);
		}
		
        return returnTo;
    }

    /**
     * Base query for one or more projects. The side tables are LEFT joined, so a project without
     * estimation, description or user-defined field rows is still returned. PROJECTID is also
     * selected under the alias "Projectid".
     */
    public SelectQueryImpl getProjectSelectQuery() throws Exception {

    	SelectQueryImpl projectQuery = new SelectQueryImpl(Table.getTable("ProjectDetails"));
        
    	projectQuery.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID","Projectid"));
    	projectQuery.addSelectColumn(Column.getColumn("ProjectDetails", "*"));

        projectQuery.addJoin(new Join("ProjectDetails","ProjectEstimations",new String[] { "PROJECTID" },new String[] { "PROJECTID" },Join.LEFT_JOIN));
        projectQuery.addSelectColumn(Column.getColumn("ProjectEstimations", "*"));
        
        projectQuery.addJoin(new Join("ProjectDetails","ProjectDescription",new String[] { "PROJECTID" },new String[] { "PROJECTID" },Join.LEFT_JOIN));
        projectQuery.addSelectColumn(Column.getColumn("ProjectDescription", "*"));
        
        projectQuery.addJoin(new Join("ProjectDetails",MDHSettings.getInstance().getDynamicTableName("Project_Fields"),new String[] { "PROJECTID" },new String[] { "PROJECTID" },Join.LEFT_JOIN));
        projectQuery.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("Project_Fields"), "*"));
        
        return projectQuery;
    }


    /**
     * Throws through getProjectDetailsDO when the project does not exist, so callers never receive
     * an empty form.
     */
    public ProjectForm getProjectDetails(Long projectId) throws Exception {
        DataObject dob = getProjectDetailsDO(projectId);
        ProjectForm form = getProjectForm();
        SDFormUtil.getInstance().updateDOTOForm(dob, form, getProjectDBTOJForm());

        return form;
    }
    
    /**
     * Sets the form's changeid only for an association created from the change side (INITIATED_BY
     * "change"). When several rows match, only the first change id is used. The id is shown when
     * the user owns the project, or when the user is associated with the change and has view
     * permission in its Implementation stage. Otherwise changeid is left as it was.
     */
    private void setParentChangeDetailsTOForm(ProjectForm form) throws Exception {
    	
        SelectQueryImpl changeAssocQuery=new SelectQueryImpl(Table.getTable("ChangeToProjects"));
        changeAssocQuery.addSelectColumn(Column.getColumn("ChangeToProjects", "ASSOCIATIONID"));
        changeAssocQuery.addSelectColumn(Column.getColumn("ChangeToProjects", "CHANGEID"));
        
        Criteria criteria = new Criteria(Column.getColumn("ChangeToProjects", "INITIATED_BY"), "change", QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ChangeToProjects", "PROJECTID"), form.getProjectid(), QueryConstants.EQUAL));
        changeAssocQuery.setCriteria(criteria);

        DataObject dob = DataAccessUtil.getInstance().get(changeAssocQuery);

        if (dob.containsTable("ChangeToProjects")) {
            Long changeID = (Long) dob.getFirstValue("ChangeToProjects", "CHANGEID");
            Long userID   = HdServiceDeskUtil.getInstance().getUserId();


            AccessTheChange cmAcc = AccessTheChange.getInstance();

           //list visible change when 1) he is the owner of the project. 
            //2)he owns that change  and he is present in implementation stage

            if (userID.equals(form.getOwnerid()) || ( cmAcc.isUserAssociatedToChange(changeID, userID) && 
            		cmAcc.isUserHasSpecificPermission(null,changeID.toString() , ChangeAdminUtil.getInstance().getStageId("Implementation").toString(), userID.toString(), "view") )) {
      		  form.setChangeid(changeID);
      	  }
           
        }
    }

    /**
     * Returns null when the project does not exist, otherwise a map with TITLE, PROJECTCODE and
     * OWNERID. PROJECTID is selected but not put into the map.
     */
    public HashMap getProjectTrimmedDetails(Long projectid) throws Exception {
        SelectQueryImpl projectQuery = new SelectQueryImpl(Table.getTable("ProjectDetails"));
        projectQuery.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID"));
        projectQuery.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTCODE"));
        projectQuery.addSelectColumn(Column.getColumn("ProjectDetails", "TITLE"));
        projectQuery.addSelectColumn(Column.getColumn("ProjectDetails", "OWNERID"));
        projectQuery.setCriteria(new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), projectid, QueryConstants.EQUAL));
        
        DataObject dob = DataAccessUtil.getInstance().get(projectQuery);
        if (!dob.containsTable("ProjectDetails")) {
            return null;
        }
        HashMap map = new HashMap();
        map.put("TITLE", dob.getFirstValue("ProjectDetails", "TITLE"));
        map.put("PROJECTCODE", dob.getFirstValue("ProjectDetails", "PROJECTCODE"));
        map.put("OWNERID", dob.getFirstValue("ProjectDetails", "OWNERID"));
        
        return map;
    }

    /**
     * Returns null when the project row is missing. A null STATUSID on an existing row also comes
     * back as null.
     */
    public Long getProjectStatus(Long projectid)throws Exception {
            SelectQueryImpl projectQuery = new SelectQueryImpl(Table.getTable("ProjectDetails"));
            projectQuery.addSelectColumn(Column.getColumn("ProjectDetails", "STATUSID"));
            projectQuery.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID"));
            projectQuery.setCriteria(new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), projectid, QueryConstants.EQUAL));
            
            DataObject dob = DataAccessUtil.getInstance().get(projectQuery);
            if (dob.containsTable("ProjectDetails")) {
                return (Long) dob.getFirstValue("ProjectDetails", "STATUSID");
            }
            return null;
        }
    
    /**
     * The central loader behind getProjectDetails, updateProject and assignProject. An empty
     * result is logged at INFO and turned into the "entity does not exist" exception.
     */
    public DataObject getProjectDetailsDO(Long projectId) throws Exception {
        SelectQueryImpl sql = getProjectSelectQuery();
        sql.setCriteria(new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), projectId, QueryConstants.EQUAL));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        if(dob.isEmpty()){
        	 logger.log(Level.INFO, "The project details with project id : {0} does not exist in the application.", projectId);
        	 throw messageUtil.constructSDException("sdp.api.entity.donotexists");
        }
        return dob;
    }
    
    /**
     * Adds the permission criteria of ProjectPermissionUtil, when there is one, and sorts the list
     * by SCHEDULEDSTARTTIME. Callers may replace this criteria later with setCriteria.
     */
    private SelectQueryImpl getProjectID_TitleSQL() throws Exception {

        SelectQueryImpl projectQuery = getProjectSelectQuery();
        projectQuery.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID"));
        projectQuery.addSelectColumn(Column.getColumn("ProjectDetails", "TITLE"));

        Criteria crit = ProjectPermissionUtil.getInstance().getProjectListCriteria("ProjectDetails");
        projectQuery.addSortColumn(new SortColumn(Column.getColumn("ProjectDetails","SCHEDULEDSTARTTIME"),true));
        if (crit != null) {
            projectQuery.setCriteria(crit);
        }

        return projectQuery;
    }
    
    /**
     * Builds the Gantt project list query. With status filter S, permission filter P and a saved
     * Gantt project G, the final criteria is ((S and P) or G) and P. With no status filter it
     * becomes (P or G) and P, and with neither S nor P it is just G. The criteria built here
     * replaces the one set in getProjectID_TitleSQL.
     */
    protected SelectQuery getProjectTitleMapSQL(Long projectStatus,HashMap projectToTime,Long endTime,Long startTime) throws Exception {

        SelectQuery sql = getProjectID_TitleSQL();
        if(projectToTime != null){
        	sql.addSelectColumn(Column.getColumn("ProjectDetails", "SCHEDULEDSTARTTIME"));
        	sql.addSelectColumn(Column.getColumn("ProjectDetails", "SCHEDULEDENDTIME"));
        }
        sql.setRange(new Range(0, 501));
        Criteria crit =getProjectListStatusCriteria(projectStatus, sql);
       
        String projectid=ServiceDeskUtil.getInstance().getUserPreference(AuthenticationUtil.getAccountID(), "Gantt_PREFERENCE_gantt_projectid");
        
        // When the saved Gantt project no longer passes the status filter, the saved status
        // preference is reset to "0", which getProjectListStatusCriteria treats as no status
        // filter.
        if(projectid != null && !projectid.equals("0") && !projectid.equals("null")) {
        	if(!checkIfProjectIdExists(projectStatus, projectid)) {
        		ServiceDeskUtil.getInstance().setUserPreference(AuthenticationUtil.getAccountID(), "Gantt_PREFERENCE_gantt_projectstatus", "0");
        	}
        }        
        Criteria crit1 = ProjectPermissionUtil.getInstance().getProjectListCriteria("ProjectDetails");
        if(crit!=null && crit1!=null) {
        	crit=crit.and(crit1);
        }
        else if(crit1!=null) {
        	crit=crit1;
        }
        
        // The saved Gantt project is joined with OR, so it is selected regardless of the status
        // criteria above, but still only within the permission criteria.
        if(projectid != null && !projectid.equals("0") && !projectid.equals("null")) {
        	if(crit!=null) {
        		crit = crit.or(new Criteria(new Column("ProjectDetails","PROJECTID"),ServiceDeskUtil.getInstance().getUserPreference(AuthenticationUtil.getAccountID(), "Gantt_PREFERENCE_gantt_projectid"),QueryConstants.EQUAL));
        		if(crit1 != null) {
        			crit = crit.and(crit1);
        		}
        	}
        	else {
        		crit = new Criteria(new Column("ProjectDetails","PROJECTID"),ServiceDeskUtil.getInstance().getUserPreference(AuthenticationUtil.getAccountID(), "Gantt_PREFERENCE_gantt_projectid"),QueryConstants.EQUAL);
        	}
        }
        if (crit != null) {
            sql.setCriteria(crit);
        }
    	return sql;
    	}
    
    /**
     * Returns project id to title in query order, that is by scheduled start. As a side effect it
     * fills projectToTime through GanttUtil for each row.
     */
    public LinkedHashMap getProjectID_TitleMap(Long projectStatus,HashMap projectToTime,Long endTime,Long startTime) throws Exception {

    	SelectQuery sql = getProjectTitleMapSQL(projectStatus, projectToTime, endTime, startTime);
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        LinkedHashMap projectMap = new LinkedHashMap();
        ArrayList milestoneIds = new ArrayList();
        for (Iterator itr = dob.getRows("ProjectDetails"); itr.hasNext();) {
            Row row = (Row) itr.next();
            projectMap.put(row.get("PROJECTID"), row.get("TITLE"));
            GanttUtil.getInstance().setEntityToTimeForGantt(row, projectToTime, "PROJECTID");
        }
        return projectMap;
    }
    /**
     * True when a project with this id also passes the status filter. The id is compared as the
     * string from the preference.
     */
    public boolean checkIfProjectIdExists(Long projectStatus, String projectid) throws Exception {
    	SelectQueryImpl projectQuery = new SelectQueryImpl(Table.getTable("ProjectDetails"));
        projectQuery.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID"));
        projectQuery.setCriteria(SDPAPIUtil.mergeCriteria(getProjectListStatusCriteria(projectStatus, projectQuery),new Criteria(new Column("ProjectDetails","PROJECTID"),projectid,QueryConstants.EQUAL)));
    	DataObject dob = DataAccessUtil.getInstance().get(projectQuery);
    	 if (dob.containsTable("ProjectDetails")) {
             return true;
         }
         return false;
    }
    /**
     * Builds "STATUSID IN (statuses by ISCOMPLETED)" against any table that has a STATUSID column.
     * A value of -2 selects completed statuses. Every other value, including -1 and null (compared
     * as "null"), selects statuses that are not completed.
     */
    public Criteria getPendingCompletedFilterCriteria(Long projectStatus,String tbname)throws Exception{
    	Criteria criteria = null;
    	SelectQueryImpl filterSQL = null;
    	filterSQL = new SelectQueryImpl(new Table("ProjectStatus"));
    	filterSQL.addSelectColumn(Column.getColumn("ProjectStatus", "STATUSID"));
    	criteria = new Criteria(new Column("ProjectStatus","ISCOMPLETED"), false, QueryConstants.EQUAL);
    	if("-2".equals(projectStatus+"")) {
    		criteria = new Criteria(new Column("ProjectStatus","ISCOMPLETED"), true, QueryConstants.EQUAL);
    	}
    	filterSQL.setCriteria(criteria);

        DerivedColumn dc = new DerivedColumn("STATUSID", filterSQL);
		return  new Criteria(Column.getColumn(tbname,"STATUSID"), dc, QueryConstants.IN);
    }

    /**
     * Returns null when the project is missing. Otherwise the title is converted with toString, so
     * a null title on an existing row would throw.
     */
    public String getProjectTitle(Long projectid) throws Exception {
        SelectQueryImpl projectQuery = new SelectQueryImpl(Table.getTable("ProjectDetails"));
        projectQuery.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID"));
        projectQuery.addSelectColumn(Column.getColumn("ProjectDetails", "TITLE"));
        projectQuery.setCriteria(new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), projectid, QueryConstants.EQUAL));
        
        DataObject dob = DataAccessUtil.getInstance().get(projectQuery);
        if (!dob.containsTable("ProjectDetails")) {
            return null;
        }
        return dob.getFirstValue("ProjectDetails", "TITLE").toString();
    }
    
    /**
     * Returns null for a null id, a missing project or an empty owner. The value is converted
     * through its string form into a Long.
     */
    public Long getProjectOwner(Long projectid) throws Exception {
    	if(projectid==null) {
    		return null;
    	}
        SelectQueryImpl projectQuery = new SelectQueryImpl(Table.getTable("ProjectDetails"));
        projectQuery.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID"));
        projectQuery.addSelectColumn(Column.getColumn("ProjectDetails", "OWNERID"));
        projectQuery.setCriteria(new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), projectid, QueryConstants.EQUAL));
        
        DataObject dob = DataAccessUtil.getInstance().get(projectQuery);
        if (dob.containsTable("ProjectDetails")) {
        	Object ownerid = dob.getFirstValue("ProjectDetails", "OWNERID");
        	if(ownerid!=null) {
        		return new Long(ownerid.toString());
        	}

        }
        return null;
    }
    

    /**
     * Null and 0 both mean no filter and return null. Any other value is a custom filter id, and
     * CustomFilterUtil returns its criteria for the given query.
     */
    public Criteria getProjectListStatusCriteria(Long projectStatus, SelectQuery query) throws Exception {

        Criteria crit = null;
        if (projectStatus != null && !(new Long("0")).equals(projectStatus)) {
            crit = CustomFilterUtil.getInstance().getFilterCriteria(projectStatus, query);
        }
        else {
            crit = null;
        }
        return crit;
    }
    /**
     * Collects the users to list as technicians on the Gantt view, returned as display value to
     * user id, in the order of the sorted map. Projects where the current user's role has
     * ViewAssociatedTasks are removed from projectList, and if any were removed the current user
     * is included. The member query runs only when at least one project remains, and it then
     * covers every id in projectArray.
     */
    public LinkedHashMap getTechForGantt(Object[] projectArray, ArrayList roleList) throws Exception {
    	LinkedHashMap returnMap = new LinkedHashMap();
        ArrayList usersList = new ArrayList();
        ArrayList assocTasksRoles = PermissionUtil.getInstance().getRolesWithPermission("ViewAssociatedTasks");
        Long userid = ServiceDeskUtil.getInstance().getUserId();
        ArrayList projectList = new ArrayList(Arrays.asList(projectArray));
        HashMap projectRoleMap = PermissionUtil.getInstance().getUser_ProjectToRoleMap(userid, projectList);
        for(int i=0; i<projectArray.length; i++) {
    		Long projRole=(Long)projectRoleMap.get(projectArray[i]);
    		if(projRole != null) {
    			if(assocTasksRoles.contains(projRole)) {
    			 	projectList.remove(projectArray[i]);
    		 	}
    		}
    	}
    	if(projectList.size() != projectArray.length) {
    		usersList.add(userid);
    	}
    	if(projectList.size() > 0) {
    		SelectQueryImpl sql = new SelectQueryImpl(new Table("ProjectMembers"));
	    	sql.addSelectColumn(Column.getColumn("ProjectMembers","USERID").distinct());
	    	Criteria criteria = new Criteria(Column.getColumn("ProjectMembers", "PROJECTID"), projectArray,QueryConstants.IN);
	    	if(roleList != null && roleList.size()>0) {
	    		// The role filter is added only for a non-empty roleList, so a null or empty list
	    		// returns members in any project role.
	    		criteria = criteria.and(new Criteria(Column.getColumn("ProjectMembers", "PROJECTROLEID"), (roleList.toArray()), QueryConstants.IN));
	    	}
	    	sql.setCriteria(criteria);
	    	sql.setRange(new Range(1, 0));
	    	CVTableModelImpl sqlImpl=HdSelectQueryUtil.getInstance().getTableModel(sql);
	    	for(int i=0;i<sqlImpl.getRowCount();i++){
	        	Long userID=new Long(sqlImpl.getValueAt(i,0).toString());
	        	if(!usersList.contains(userID)){
	        		usersList.add(userID);
	        	}
	        }
	    	
    	}
    	HashMap map = CommonUtil.getInstance().getUsertMap(usersList);
        TreeMap map1 = ProjectConfigUtil.getInstance().getAlphaSortedMap(map);
        if(map1==null){
        	return returnMap;
        }  
        Iterator itrKey = map1.keySet().iterator();
        Iterator itrValue = map1.values().iterator();
        while (itrKey.hasNext()) {
            // Keys and values of the sorted map swap places here: the returned map's keys are the
            // sorted map's values.
            returnMap.put(itrValue.next(), itrKey.next());
        }
        return returnMap;
    }
    
    /**
     * Counts milestones per project as a map from project id to count. closed=true counts
     * milestones in completed statuses (-2 filter), false counts those in statuses not completed.
     * With exactly one project, its id is passed to the permission scope so the scope can apply
     * that project's roles. The scope criteria is combined with AND.
     */
    public HashMap getProjectMileCount(ArrayList projectList,Boolean closed) throws Exception{

    	Long closedStatus= ProjectConfigUtil.getInstance().getProjectStatusID("Closed");
    	SelectQueryImpl sql = new SelectQueryImpl(new Table("MileStoneDetails"));
		sql.addGroupByColumn(Column.getColumn("MileStoneDetails","PROJECTID"));
		sql.addSelectColumn(Column.getColumn("MileStoneDetails","PROJECTID"));
		sql.addSelectColumn(Column.getColumn("MileStoneDetails","MILESTONEID").count());
		
		Long projectid=null;
		if(projectList.size()==1) {
			projectid=(Long)projectList.get(0);
		}
		sql.setCriteria(ProjectPermissionUtil.getInstance().getProjectScopeCriteria("milestone","MileStoneDetails", projectid, null));
		Criteria crit = new Criteria(Column.getColumn("MileStoneDetails", "PROJECTID"), projectList.toArray(),QueryConstants.IN);
        if(closed){        	
        	crit = crit.and(getPendingCompletedFilterCriteria(new Long("-2"), "MileStoneDetails"));

			
		}
		else {
			crit=crit.and(getPendingCompletedFilterCriteria(new Long("-1"), "MileStoneDetails"));

		}
        if(sql.getCriteria() != null){
			crit = crit.and(sql.getCriteria());
		}
        sql.setCriteria(crit);
        HashMap closedMap=getProjectEntityCountMap(sql);
    	return closedMap;
    }
    
    /**
     * Counts tasks per entity that are not in the Closed status, either with an owner
     * (assigned=true) or without one. From its use here, the mapping details array gives the table
     * in element 0 and the reference column in element 1.
     */
    public HashMap getEntityAssignedTaskCount(ArrayList entityList,String module,Boolean assigned) throws Exception{
    	String[] mappingTableDetails = TaskUtil.getInstance().getTaskTableDetailsForModule(module);
    	Long closedStatus= HdServiceDeskUtil.getInstance().getStatusID("Closed");
    	SelectQueryImpl taskQuery = getBaseTaskCountSQL(mappingTableDetails[1],mappingTableDetails[0],entityList);
    	Criteria crit = new Criteria(Column.getColumn(mappingTableDetails[0], mappingTableDetails[1]), entityList.toArray(),QueryConstants.IN);
    	crit = crit.and(new Criteria(Column.getColumn("TaskDetails", "STATUSID"), (closedStatus), QueryConstants.NOT_EQUAL));
    	if(assigned) {
    		crit = crit.and(new Criteria(Column.getColumn("TaskDetails", "OWNERID"), null, QueryConstants.NOT_EQUAL));
    	}
    	else {
    		crit = crit.and(new Criteria(Column.getColumn("TaskDetails", "OWNERID"), null, QueryConstants.EQUAL));
    	}
    	if(taskQuery.getCriteria() != null){
    		crit = crit.and(taskQuery.getCriteria());
		}
    	taskQuery.setCriteria(crit);
    	HashMap unAssignMap=getProjectEntityCountMap(taskQuery);
    	return unAssignMap;
    }
    
    /**
     * Groups the tasks by the mapping table's reference column and counts TASKID. The join is a
     * LEFT join from TaskDetails. Only project counts get a permission scope, and for a single
     * project its id is passed so that project's roles apply.
     */
    public SelectQueryImpl getBaseTaskCountSQL(String refColumn,String mappingTable,ArrayList entityList) throws Exception{
    	SelectQueryImpl taskQuery = new SelectQueryImpl(Table.getTable("TaskDetails"));
    	taskQuery.addJoin(new Join("TaskDetails", mappingTable, new String[] { "TASKID" }, new String[] { "TASKID" }, Join.LEFT_JOIN));
    	taskQuery.addGroupByColumn(Column.getColumn(mappingTable, refColumn));
    	
    	taskQuery.addSelectColumn(Column.getColumn(mappingTable, refColumn));
    	
    	taskQuery.addSelectColumn(Column.getColumn(mappingTable, "TASKID").count());
    	if("PROJECTID".equals(refColumn)){
    		Long projectid=null;
    		if(entityList.size()==1) {
    			projectid=(Long)entityList.get(0);
    		}
    		taskQuery.setCriteria(ProjectPermissionUtil.getInstance().getProjectScopeCriteria("tasks",mappingTable, projectid, null));
    	}
    	return taskQuery;
    }
    
    
	/**
	 * Turns two-column rows of (id, count) into a Long map. A row with a null in either column is
	 * skipped, so a project without matches is missing from the map instead of mapping to zero.
	 * The range set here replaces any range already on the query.
	 */
	public HashMap getProjectEntityCountMap(SelectQueryImpl sql) throws Exception {
        
		HashMap map = new HashMap();
        sql.setRange(new Range(1,-1));
        List<Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB(sql,false);
        int count = resultObj.size();
        for(int i=0;i < count;i++){
        	if(resultObj.get(i)[0]==null ||resultObj.get(i)[1]==null) {
        		continue;
        	}
        	map.put(new Long(resultObj.get(i)[0].toString()), new Long(resultObj.get(i)[1].toString()));
        }
        return map;
    }
	
	/**
	 * Looks up the colour list for the id and falls back to the entry stored under the string
	 * "null" when the id has none. The first element is returned as text.
	 */
	public String getProjectColorCodes(String entity,Long id) throws Exception {
		
		HashMap map=GanttUtil.getInstance().getIdColorMap(entity);
		ArrayList colorArray = (ArrayList)map.get(id);
			if(colorArray == null){
				colorArray = (ArrayList)map.get("null");
			}
		return colorArray.get(0) + "";
	}
	
	/**
	 * Finds the project linked to a change from the project side (INITIATED_BY "project"), the
	 * opposite direction from setParentChangeDetailsTOForm. Returns null when there is none.
	 */
	public ProjectForm getAssocProjectDetailsForChange(Long changeid) throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ProjectDetails"));
		sql.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID","Projectid"));
    	sql.addSelectColumn(Column.getColumn("ProjectDetails", "*"));

        sql.addJoin(new Join("ProjectDetails","ProjectEstimations",new String[] { "PROJECTID" },new String[] { "PROJECTID" },Join.LEFT_JOIN));
        sql.addSelectColumn(Column.getColumn("ProjectEstimations", "*"));
        
        sql.addJoin(new Join("ProjectDetails","ProjectDescription",new String[] { "PROJECTID" },new String[] { "PROJECTID" },Join.LEFT_JOIN));
        sql.addSelectColumn(Column.getColumn("ProjectDescription", "*"));
        
        sql.addJoin(new Join("ProjectDetails","ChangeToProjects",new String[] { "PROJECTID" },new String[] { "PROJECTID" },Join.LEFT_JOIN));
        sql.addSelectColumn(Column.getColumn("ChangeToProjects", "*"));
        Criteria criteria = new Criteria(Column.getColumn("ChangeToProjects", "CHANGEID"), changeid, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("ChangeToProjects", "INITIATED_BY"), "project", QueryConstants.EQUAL));
        sql.setCriteria(criteria);
	    DataObject dob = DataAccessUtil.getInstance().get(sql);
	    ProjectForm form = null;
	    if(dob.containsTable("ProjectDetails")){
	    	form=getProjectForm(); 
	    	SDFormUtil.getInstance().updateDOTOForm(dob, form, getProjectDBTOJForm());
	    }
	    return form;
	}
	
	/**
	 * Factory hook. All the form-building paths here go through it, so a subclass can supply its
	 * own form type.
	 */
	public ProjectForm getProjectForm(){
		return new ProjectForm();
	}
	
	/**
	 * Only clears flags: owner, status and site are each marked unchanged when both values are
	 * null or the new value equals the old one. The flags are never set to true here, so a change
	 * keeps whatever value the form already had. The previous owner is always recorded for the
	 * reassign notification.
	 */
	private void setProjectUpdates(ProjectForm prevForm, ProjectForm updatedForm) throws Exception{
		Long prevOwner = prevForm.getOwnerid();
    	Long curOwner = updatedForm.getOwnerid();
    	
    	updatedForm.setPreviousOwner(prevOwner);
    						 //this check will avoid NullPointerex
    	if((curOwner==null && prevOwner==null)||(curOwner!=null && (curOwner.equals(prevOwner)))){
    		updatedForm.setIsOwnerChanged(false);
    	}

    	Long prevStatus = prevForm.getStatusid();
		Long curStatus = updatedForm.getStatusid();
	
    	if((curStatus == null && prevStatus==null) || (curStatus != null && (curStatus.equals(prevStatus)))){
    		updatedForm.setIsStatusChanged(false);
    	}
    	
    	Long prevSite = prevForm.getSiteID();
    	Long curSite = updatedForm.getSiteID();
    	if((prevSite == null && curSite == null) || (curSite != null && curSite.equals(prevSite))){
    		updatedForm.setIsSiteChanged(false);
    	}
	}
	
	/**
	 * Chooses the notification types. An owner change adds "assign" when there is a new owner and
	 * "reassign" when there was a previous one, so both can apply. A status change to Closed or
	 * Canceled only notifies the linked change's owner, if any, and returns before the project
	 * notifications are sent.
	 */
	private void triggerProjectNotifications(ProjectForm form) throws Exception{
		ArrayList notTypes = new ArrayList();
		if(form.getIsOwnerChanged() && form.getOwnerid()!=null){
			notTypes.add("Notify_ProjectAssign");
		}
		if (form.getIsOwnerChanged() && form.getPreviousOwner() != null ) {
			notTypes.add("Notify_ProjectReAssign");
		}
		if (form.getIsStatusChanged() && (form.getStatusid().equals(ProjectConfigUtil.getInstance().getProjectStatusID("Closed")) || form.getStatusid().equals(ProjectConfigUtil.getInstance().getProjectStatusID("Canceled")))) {
			if(form.getChangeid() != null)
				ProjectChangeAssociationUtil.getInstance().notifyChangeOwner(form.getChangeid(), form, "Notify_Change_ProjectClosed_Cancelled");
			return;
		}
		NotifyUtil.getInstance().triggerNotification(form, "Project", notTypes, JobExecutorEnum.PROJECT_NOTIFICATION_JOB, form.getProjectid());

	}
	
	/**
	 * Works out day-difference strings for the grid. The comparison end point is the actual end
	 * when set (the project counts as closed), otherwise the projected end if it is still in the
	 * future, otherwise now. Example: schedule end day 10, projected day 15, now day 12, no actual
	 * end. scheduleDiff compares day 10 with day 15, and projectedDiff compares day 15 with now.
	 * Zero and null both count as unset.
	 */
	public HashMap getDiffDays(Long scheduleEnd, Long projectedEnd,Long actualEnd,HttpServletRequest req) throws Exception{
		HashMap returnMap = new HashMap();
		Long currentDate=System.currentTimeMillis();
		String scheduleDiff[] = new String[2];
		String projectedDiff[] = new String[2];
		Boolean isClosed = false;
		Long end = currentDate;
		if(actualEnd != null && actualEnd != 0L) {
			end = actualEnd;
			isClosed = true;
		} else if(projectedEnd != null && projectedEnd != 0L && currentDate < projectedEnd) {
			end = projectedEnd;
		}
			
		if(scheduleEnd != null && scheduleEnd != 0L) {
			scheduleDiff=CommonUtil.getInstance().constructDayDiffStr(scheduleEnd,end,true,req);
			returnMap.put("scheduleDiff", scheduleDiff);
		}
		if(projectedEnd != null && projectedEnd != 0L){
			if(actualEnd != null && actualEnd != 0L) {
				// With an actual end, the projected entry reuses the schedule array. When the
				// schedule end is unset, that array is the empty two-element array created above.
				returnMap.put("projectedDiff", scheduleDiff);
			}
			else{
			    end=currentDate;
				projectedDiff = CommonUtil.getInstance().constructDayDiffStr(projectedEnd,end,isClosed,req);
				returnMap.put("projectedDiff", projectedDiff);
			}
		}
				
		return returnMap;
	}
	
	/**
	 * Computes the difference map once per entity per request and caches it as the request
	 * attribute "proj_diff_days_<id>", so the several cells of one row reuse it. Unknown
	 * properties or missing entries give a two-element array of nulls, never null.
	 */
	public String[] getDiffDateStr(TransformerContext tableContext, String propName, Long entityid) throws Exception{
		HttpServletRequest req=tableContext.getViewContext().getRequest();
		HashMap map =(HashMap) req.getAttribute("proj_diff_days_"+entityid);
		if(map == null){
			Long scheduleEnd=(Long) tableContext.getAssociatedPropertyValue("SCHEDULEDENDTIME");
			Long projectedEnd=(Long) tableContext.getAssociatedPropertyValue("PROJECTEDEND");
			Long actualEnd=(Long) tableContext.getAssociatedPropertyValue("ACTUALENDTIME");
			map = getDiffDays(scheduleEnd, projectedEnd, actualEnd,req);
			req.setAttribute("proj_diff_days_"+entityid, map);
		}
		String str[]=null;
		if("SCHEDULEDENDTIME".equals(propName) || "ACTUALENDTIME".equals(propName)){
			str=(String[]) map.get("scheduleDiff");
		}
		else if("PROJECTEDEND".equals(propName)){
			str=(String[])map.get("projectedDiff");
		}
		if(str == null ){
			str = new String[2];
		}
		return str;
	}
	
	/**
	 * Returns null for a null id, a missing project or an empty SITEID.
	 */
	public Long getProjectSiteID(Long projectID) throws Exception{
		if(projectID != null){
			Criteria crit = new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), projectID, QueryConstants.EQUAL);
			DataObject dob = DataAccessUtil.getInstance().get("ProjectDetails",crit);
			if(dob.containsTable("ProjectDetails")){
				Row row = dob.getFirstRow("ProjectDetails");
				if(row != null && row.get("SITEID") != null)
					return (Long) row.get("SITEID");
			}	
		}
		return null;
	}
	
	/**
	 * Returns null for a null id. Otherwise the result carries id, title and projectcode, read
	 * from getProjectTrimmedDetails.
	 */
	public JSONObject getProjectTrimmedJson(Long projectid) throws Exception{
		JSONObject projectJson = null;
		if(projectid != null){
			HashMap projectMap = getProjectTrimmedDetails(projectid);
			projectJson = new JSONObject();
			projectJson.put("id", projectid);
			projectJson.put("title", (String)projectMap.get("TITLE"));
			projectJson.put("projectcode", (String)projectMap.get("PROJECTCODE"));
		}
		return projectJson;
	}
	
	/**
	 * Pairs closed and not-closed task counts per project as strings, with a missing count shown
	 * as "0". Example: closed {7=3}, not closed {} gives 7 mapped to ["3","0"]. Every id in
	 * projectList gets an entry.
	 */
	public HashMap getProjectTaskCounts(ArrayList projectList) throws Exception{

    	HashMap map = new HashMap();
    	HashMap closedTaskMap = TaskSummaryUtils.getInstance().getTaskDataCount(projectList,"project",true);
    	HashMap unclosedTaskMap = TaskSummaryUtils.getInstance().getTaskDataCount(projectList,"project",false);
    	Long projectid=null;
    	Long closedTaskCount=0L;
    	Long unclosedTaskCount=0L;
    	for(int i=0; i< projectList.size();i++){
    		projectid=(Long)projectList.get(i);
    		closedTaskCount=(Long)closedTaskMap.get(projectid);
    		unclosedTaskCount=(Long) unclosedTaskMap.get(projectid);
    		if(closedTaskCount==null) {
    			closedTaskCount=0L;
    		}
    		if(unclosedTaskCount == null) {
    			unclosedTaskCount=0L;
    		}
    		map.put(projectid, new String[]{closedTaskCount.toString(),unclosedTaskCount.toString()});
    	}
    	return map;
	}

	/**
	 * Same pairing as getProjectTaskCounts, using milestone counts: each project maps to
	 * [completed, not completed], with missing counts shown as "0".
	 */
	public HashMap getProjectMileCounts(ArrayList projectList) throws Exception{
	    	HashMap map = new HashMap();
	    	HashMap closedMileMap = getProjectMileCount(projectList,true);
	    	HashMap unclosedMileMap = getProjectMileCount(projectList,false);
	    	Long projectid=null;
	    	Long closedMileCount=0L;
	    	Long unclosedMileCount=0L;
	    	for(int i=0; i< projectList.size();i++){
	    		projectid=(Long)projectList.get(i);
	    		closedMileCount=(Long)closedMileMap.get(projectid);
	    		unclosedMileCount=(Long)unclosedMileMap.get(projectid);
	    		if(closedMileCount==null) {
	    			closedMileCount=0L;
	    		}
	    		if(unclosedMileCount==null) {
	    			unclosedMileCount=0L;
	    		}
	    		map.put(projectid, new String[]{closedMileCount.toString(),unclosedMileCount.toString()});
	    	}
	    	return map;
		}
	
	   /**
	    * Reads the member ids from the LRU cache "ALL_PROJECT_MEMBERS" keyed by project id. On a
	    * miss, it queries ProjectMembers and caches the list, registered against the
	    * ProjectMembers table. The list itself is returned.
	    */
	   public List getAllProjectMembers(Long projectId) throws Exception{
	    	List members = (List)CacheUtil.getFromLRUCache("ALL_PROJECT_MEMBERS", projectId);
	    	
	    	if(members==null){
	    		members = new ArrayList();
		    	SelectQuery sql = new SelectQueryImpl(Table.getTable("ProjectMembers"));
		        sql.addSelectColumn(Column.getColumn("ProjectMembers", "*"));
		        sql.setCriteria(new Criteria(Column.getColumn("ProjectMembers", "PROJECTID"), projectId, QueryConstants.EQUAL));
		        
		        DataObject dob = DataAccessUtil.getInstance().get(sql);
		        Iterator iter = dob.getRows("ProjectMembers");
		        
		        while(iter.hasNext()){
		        	Row row =(Row)iter.next();
		        	members.add((Long)row.get("USERID"));
		        }
		        
		        List tableNames = new ArrayList();
		        tableNames.add("ProjectMembers");
		        CacheUtil.addToLRUCache("ALL_PROJECT_MEMBERS", projectId, members,tableNames);
	    	}
	    	return members;
	    }
	   
	   
	   /**
	    * Lists users for mentions on a project, sorted by first name. A user qualifies either by
	    * holding ViewProject through a project role on this project, or by having a default
	    * project role with ViewAllProjects while not yet being a member. The searchOptions
	    * argument is replaced by "email" only. Lookup failures are logged at INFO and the users
	    * gathered so far are returned.
	    */
	   public List<Map> getUsersToSelect(String searchTerm, List<String> searchOptions,Long projectId,String parentPath) throws Exception{
			List<Map> usersList = new ArrayList<Map>();
			
			searchOptions = new ArrayList<String>();
			searchOptions.add("email");
			// Only the criteria of the base user search is reused. Its columns and joins are
			// replaced by the query built below.
			SelectQuery sq = ServiceDeskUtil.getInstance().getUsersQuery(searchTerm, 1, 0, null, null, false, null, searchOptions, false);
			
			SelectQueryImpl sql1 = new SelectQueryImpl(Table.getTable("AaaUser"));
		    sql1.setCriteria(sq.getCriteria());
		    
		    sql1.addJoin(new Join("AaaUser", "SDUser", new String[] { "USER_ID" }, new String[] { "USERID" }, Join.INNER_JOIN));

		    sql1.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[] { "USER_ID" }, new String[] { "USER_ID" }, Join.LEFT_JOIN));
			sql1.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] { "CONTACTINFO_ID" }, new String[] { "CONTACTINFO_ID" }, Join.LEFT_JOIN));

			/*
			 * Users whose default project roles carry the ViewAllProjects permission
			 * and who are not yet members of the given project
			 */
			SelectQuery defltProjRoleCrit =  new SelectQueryImpl(Table.getTable("SDUserProjectRoles"));
			defltProjRoleCrit.addSelectColumn(Column.getColumn("SDUserProjectRoles", "USERID"));
			defltProjRoleCrit.addJoin(new Join("SDUserProjectRoles", "Proj_RoleTOPermission", new String[] { "PROJECTROLEID" }, new String[] { "ROLEID" }, Join.LEFT_JOIN));
			defltProjRoleCrit.addJoin(new Join("Proj_RoleTOPermission", "ProjectPermission", new String[] { "PERMISSIONID" }, new String[] { "PERMISSIONID" }, Join.LEFT_JOIN));
			
			MDHSettings.getInstance().updateHelpdeskCriteria(defltProjRoleCrit);
			
			SelectQuery projMembCrit = new SelectQueryImpl(Table.getTable("ProjectMembers"));
			projMembCrit.addSelectColumn(Column.getColumn("ProjectMembers", "USERID"));
			projMembCrit.setCriteria(new Criteria(Column.getColumn("ProjectMembers", "PROJECTID"), projectId, QueryConstants.EQUAL));
			
			Criteria defltProjRoleCriteria = (new Criteria(Column.getColumn("ProjectPermission", "PERMISSIONNAME"),"ViewAllProjects" , QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn("AaaUser", "USER_ID"), new DerivedColumn("USERID", projMembCrit), QueryConstants.NOT_IN));
			
			if(ServiceDeskUtil.isMSPLicense()) {
				defltProjRoleCriteria = MSPFactory.getMSPProjectConfigUtil().handleBaseSQLAndProjectroleCriteriaForMSP(sql1,defltProjRoleCriteria,projectId);
			}
		
			defltProjRoleCrit.setCriteria(SDPAPIUtil.mergeCriteria(defltProjRoleCrit.getCriteria(), defltProjRoleCriteria));
			
			/* 
			 * User is added as a member to given project
			 * He/she possess ViewProject permission role they have for this project
			 */
			SelectQuery projRoleCrit = new SelectQueryImpl(Table.getTable("ProjectMembers"));
			projRoleCrit.addSelectColumn(Column.getColumn("ProjectMembers","USERID"));
			projRoleCrit.addJoin(new Join("ProjectMembers", "Proj_RoleTOPermission", new String[] { "PROJECTROLEID" }, new String[] { "ROLEID" }, Join.LEFT_JOIN));
			projRoleCrit.addJoin(new Join("Proj_RoleTOPermission", "ProjectPermission", new String[] { "PERMISSIONID" }, new String[] { "PERMISSIONID" }, Join.LEFT_JOIN));
			projRoleCrit.setCriteria((new Criteria(Column.getColumn("ProjectPermission", "PERMISSIONNAME"),"ViewProject" , QueryConstants.EQUAL))
					.and(new Criteria(Column.getColumn("ProjectMembers", "PROJECTID"),projectId , QueryConstants.EQUAL)));
					
			sql1.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			sql1.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
			
			sql1.setDistinct(true);
			sql1.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
			Criteria scopeCrit = (new Criteria(Column.getColumn("AaaUser", "USER_ID"), new DerivedColumn("USERID",defltProjRoleCrit), QueryConstants.IN))
			.or(new Criteria(Column.getColumn("AaaUser", "USER_ID"),new DerivedColumn("USERID",projRoleCrit), QueryConstants.IN));
			
			// The search criteria and the scope criteria are combined with AND, so a user must
			// match the search term and at least one of the two scope routes.
			sql1.setCriteria(sql1.getCriteria().and(scopeCrit));
			
			try {
				DataObject dob = DataAccessUtil.getInstance().get(sql1);
				Iterator itr = dob.getRows("AaaUser");
				// Profile picture paths are prefixed with the project path, for example
				// "/projects/42" followed by the caller's suffix.
				parentPath = "/projects/"+projectId+parentPath;
				while(itr.hasNext()){
					EntityBeanObject eob = UserAPIUtil.getInstance().getUserPartialData(((Row)itr.next()).getLong("USER_ID"),"user");
					eob.put("profile_pic", MentionsUtil.getInstance().getProficPicObj(
							(eob.get("profile_pic") == JSONObject.NULL)
			 			 ? null
			 			 : eob.getJSONObject("profile_pic") ,parentPath));
					eob.put("image_token", InlineImageUtil.getInstance().getImageToken("user", eob.getId(), null));
					usersList.add(eob.toMap());
				}
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception while fetching mention users: {0}", e.getMessage());
			}
			
			return usersList;
		}
	 /**
	  * Returns the localized "project owner" placeholder when the project has an owner, otherwise
	  * an empty list.
	  */
	 public List getPlaceholders(Long projectOwner) throws Exception{
	    	List placeholders=new ArrayList();

	    	SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());

	    	if(projectOwner!=null)
	    	placeholders.add(bnd.getString("mentions.projectowner")); 
	    	return placeholders;
	    }
	 
	 /**
	  * Returns, as strings, the mentioned user ids that lack ViewProject on the project, in
	  * mention order. An empty list returns at once.
	  */
	 public List<String> getRejectedUsersList(Long projectId, List<Long> mentions) throws Exception {
		 List<String> rejectedUsersList=new ArrayList<String>();
		 if(mentions.isEmpty())return rejectedUsersList;
		 for(int i=0;i<mentions.size();i++) {
			 Long id=mentions.get(i);
			 if(!ProjectPermissionUtil.getInstance().isUserPermittedTo(id, "ViewProject", projectId, null, null)) {
				 rejectedUsersList.add(id.toString());
			 }
		 }
		 return rejectedUsersList;
	 }
	 
	 /**
	  * Replaces each placeholder that the project supports with a mention of the owner and adds
	  * the owner to the caller's mentions list, which is changed in place and without duplicates.
	  * Unsupported placeholders are grouped under "placeholder" and stripped by removeMentions. A
	  * null placeholders list returns the comment unchanged.
	  */
	 public String parsePlaceholders(String comment,Long projectId,List<Long> mentions,List<String> placeholders) throws Exception{
			Map<String,List<String>> rejectedMap = new HashMap<String,List<String>>();
			if(placeholders!=null) {
	    		Long ownerId=ProjectUtil.getInstance().getProjectOwner(projectId);
	    		List<String> projectplaceholders=getPlaceholders(ownerId);
	    		for(int i=0;i<placeholders.size();i++) {
	    			if(projectplaceholders.contains(placeholders.get(i))) {
	    				comment = MentionsUtil.getInstance().replaceWithUser(comment, "placeholder", placeholders.get(i), ownerId);
	    				if(!mentions.contains(ownerId)) {
	    					mentions.add(ownerId);
	    				}
	    			}
	    			else {
	    				if(!rejectedMap.containsKey("placeholder")) {
	    					rejectedMap.put("placeholder",new ArrayList<String>());	
	    				}
	    				rejectedMap.get("placeholder").add(placeholders.get(i));
	    			}
	    		}
	    		comment = MentionsUtil.getInstance().removeMentions(comment, rejectedMap);
	    	}
			return comment;
		}

	 
	 /**
	  * Returns an array with at most one project, the one linked from the project side, as title,
	  * id, scheduled times and projected end. Null times go through replaceJSONNullString, and a
	  * missing project or id 0 gives an empty array.
	  */
	 public JSONArray getChangeAssociatedProjects(Long changeID) throws Exception{
	    	ProjectForm form = ProjectUtil.getInstance().getAssocProjectDetailsForChange(Long.parseLong(changeID.toString()));
	    	JSONArray arrProject = new JSONArray ();
	    	SDPAPIV2Util v2Util = new SDPAPIV2Util();
	    	
	    	if(form!=null &&  form.getProjectid()!= null && form.getProjectid() != 0){
	    		JSONObject project = new JSONObject();
	    		
	    		project.put("title",form.getTitle());
				project.put("id",form.getProjectid());
				project.put("scheduled_start_time", SDPAPIV2Util.replaceJSONNullString(form.getScheduledstarttime()));
				project.put("scheduled_end_time", SDPAPIV2Util.replaceJSONNullString(form.getScheduledendtime()));
				project.put("projected_on", SDPAPIV2Util.replaceJSONNullString(form.getProjectedend()));
				
				arrProject.put(project);
	    	}
	    	
	    	return arrProject;
	    }
	
	/**
	 * Collects the OWNERID of every associated milestone in row order. Null owners and duplicates
	 * are kept as they are.
	 */
	public ArrayList<Long> getAssocMilestoneOwners(Long projectId) throws Exception{
		DataObject dob = MileStoneUtil.getInstance().getAssociatedMilestonesDO(projectId);
		ArrayList<Long> mileOwners = new ArrayList<Long>();
		if(dob != null && dob.containsTable("MileStoneDetails")) {
			Row row = null;
			Iterator itr = dob.getRows("MileStoneDetails");
			while(itr.hasNext()) {
				row = (Row)itr.next();
				mileOwners.add((Long)row.get("OWNERID"));
			}
		}
		return mileOwners;
	}
	
	/**
	 * Checks an edit before it is written. It compares the API JSON of the stored and edited
	 * forms, enforces the closed-project, close-parent and schedule-bound rules according to
	 * project settings, and auto-closes children when the project moves to Closed. Schedule and
	 * close-parent failures become user messages. From the outer catch, only the closed-status
	 * code is rethrown, and any other SDPAPIException ends validation without an error.
	 */
	private void validateAndPreprocess(ProjectForm prevForm, ProjectForm updatedForm, SDRequestWrapper request) throws Exception{
		try{
            JSONObject startTimeObject = null;
            JSONObject endTimeObject = null;

        Entity entity = Entity.getByName("project");
        Long projectId = updatedForm.getProjectid();
        EntityBeanObject newJSON = EntityBeanObject.getNewBeanObject(entity, updatedForm.getTransformedJSONForAPI());
        EntityBeanObject oldJSON = EntityBeanObject.getNewBeanObject(entity, prevForm.getTransformedJSONForAPI());
        Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldJSON, newJSON);

        // When the form has an actual end time but the request sent none or an empty one, the
        // actual end time is not treated as a change, so rules for closed projects do not fire on
        // it.
        if(diff != null && updatedForm.getActualendtime() != null  && (request.getParameter("actualendtime") == null || request.getParameter("actualendtime").equals("") ))
        	diff.remove("actual_end_time");
		
        boolean isScheduleStartChanged = isScheduleChangedInDiff(diff,oldJSON,newJSON,"scheduled_start_time");     	

        //Block operations on a closed project unless the project setting allows them
        if(diff != null && !ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.OPERATIONS_ON_CLOSED_STATUS))
        	ProjectSettingsUtil.validateOperationOnClosedStatus(entity,projectId,diff);
        if(diff!=null && diff.containsKey("status")){
        	FieldDiff statusFieldDiff = diff.get("status");
        	Long closeStatusID = ProjectConfigUtil.getInstance().getProjectStatusID("Closed");

        try {
            	// The child-status check applies only on a transition into Closed, not when a
            	// project that is already closed is saved again, and only when closing a parent
            	// with open children is disallowed.
            	if(statusFieldDiff!=null && !closeStatusID.equals((Long)statusFieldDiff.getOldValue()) && closeStatusID.equals((Long)statusFieldDiff.getNewValue())
            			&& !ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.ALLOW_CLOSING_PARENT_IF_CHILDREN_OPEN)){
            		ProjectSettingsUtil.validateChildrenStatus(entity,projectId);
            	}
        	} catch(SDPAPIException e) {
        		// A denial is shown to the user only when there is a request. Other error codes,
        		// or a null request, are dropped here and the update goes on.
        		if(e.getErrorCode() == APICodes.CodeEnum.DENY_CLOSING_PARENT_IF_CHILDREN_OPEN.getCode() && request != null) {
        			 List paramsList = new LinkedList();
                     paramsList.add("project");
                     throw messageUtil.constructSDException("project.validation.close.parent.error",paramsList);
        		}
        	} 		
        }
        	        
        //validate Schedule Times
        if(diff != null)
        {
        	if(ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.STRICT_PROJECT_MANAGEMENT)){
        		boolean isScheduleStartNull = prevForm.getScheduledstarttime() == null || updatedForm.getScheduledstarttime() == null;
        		FieldDiff start_time = diff.get("scheduled_start_time");
        		FieldDiff end_time = diff.get("scheduled_end_time");
        		
        		//set the diff of the schedule as null if top bottom propagation
        		if(ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.TOP_BOTTOM_AUTO_SCHEDULING) && isScheduleStartChanged && !isScheduleStartNull)
        		{
        			start_time = null;
        			end_time = null;
        		}
        		
        		if((start_time != null && updatedForm.getScheduledstarttime() != null) || (end_time != null && updatedForm.getScheduledendtime() != null))
        		{
        			JSONObject preProcessedTimes = AutoCalculationUtil.preProcessTimes(start_time, end_time,false);
        			JSONObject boundaryResult = AutoCalculationUtil.isTimeBoundTopDown(preProcessedTimes.put("id", projectId),entity,projectId);
        			startTimeObject = boundaryResult.optJSONObject("startTimeObject");
        			endTimeObject = boundaryResult.optJSONObject("endTimeObject");
        			try {
						AutoCalculationUtil.postProcessScheduledTimes(startTimeObject, endTimeObject,false, true);
        			} catch (SDPAPIException e) {
        				//Handling errors generated from SDAPIexceptions
        				if(request!=null) {
        					String errMessage = e.getMessage();
        					// An exception that carries a message uses that text. Only
        					// message-less exceptions fall through to the coded bound errors
        					// below, whose parameters are the entity, display value and id of the
        					// boundary item.
        					if(errMessage != null) {
        						throw messageUtil.constructSDException(errMessage);
        					}
                            List paramsList = new LinkedList();
        					if(e.getErrorCode() == APICodes.CodeEnum.SCHEDULE_START_OUT_OF_BOUND.getCode()) {
        	                	paramsList.add(startTimeObject.optString("entity"));
        	                	paramsList.add(startTimeObject.optString("display_value"));
        	                	paramsList.add(startTimeObject.optString("id"));
        	                    throw messageUtil.constructSDException("project.validation.starttimebound",paramsList);
        					}
        					if(e.getErrorCode() == APICodes.CodeEnum.SCHEDULE_END_OUT_OF_BOUND.getCode()) {
            					paramsList.add(endTimeObject.optString("entity"));
            					paramsList.add(endTimeObject.optString("display_value"));
            					paramsList.add(endTimeObject.optString("id"));
        						throw messageUtil.constructSDException("project.validation.endtimebound",paramsList);
        					}
        				}
        			}
        		}
        	}
        }
        //validate and handle closing on basis of projectsettings
        if(diff!=null && diff.containsKey("status")){
        	FieldDiff statusFieldDiff = diff.get("status");
        	Long closeStatusID = ProjectConfigUtil.getInstance().getProjectStatusID("Closed");
                    	if( statusFieldDiff != null  && !closeStatusID.equals((Long)statusFieldDiff.getOldValue()) && closeStatusID.equals((Long)statusFieldDiff.getNewValue())
                            && ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.CHILDREN_AUTO_CLOSE)) {
                        	// Children are auto-closed before the update is written. A partial
                        	// failure does not stop the update: task closure failures add a
                        	// warning message, and the rest is only logged.
                        	JSONObject isAutoCloseObject = AutoCalculationUtil.autoCloseChildren(projectId, entity, projectId);
                        	if(!isAutoCloseObject.optBoolean("isSuccess")) {
                        		if(isAutoCloseObject.optBoolean("isTaskCloseFailed")) {
                        			messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("warning", "projects.settings.taskclosure"));
                        		}
                        		logger.log(Level.INFO, "Some of the child entities cannot be closed while closing the parent");
                        	}
                    } 
        }
		}catch(SDPAPIException e) {
			if(e.getErrorCode() == APICodes.CodeEnum.OPERATIONS_ON_CLOSED_STATUS.getCode()) {
				throw messageUtil.constructSDException("project.validation.onclose.error");
			}
		}
	}
	
    /**
     * True only when the diff has a non-null, non-JSON-null entry for the field and both bean
     * objects are present. It does not compare the old and new values itself.
     */
    public boolean isScheduleChangedInDiff(Map<String, FieldDiff> diff, EntityBeanObject oldJSON, EntityBeanObject newJSON,String timeElement) {
    	boolean isScheduleChanged = false;
        if(diff != null && diff.get(timeElement) != JSONObject.NULL && diff.get(timeElement) != null
                && newJSON != null && newJSON != JSONObject.NULL && oldJSON != null && oldJSON != JSONObject.NULL) {
        	isScheduleChanged = true;
        }
        
    	return isScheduleChanged;
    }
    
    /**
     * Creates a project from a template through the v3 add API, after removing id, created_by,
     * created_time and change so the API assigns them. On success, the stored project is reloaded
     * into a new form. On failure, the first nested error message is raised, and for a failure on
     * the "tasks" field the message one level deeper is used.
     */
    private ProjectForm createProjectFromTemplate(ProjectForm projectForm, SDRequestWrapper request) throws Exception {
    	JSONObject inputData = projectForm.getTransformedJSON();
    	String[] fields = {"id", "created_by", "created_time", "change"};
    	for(String field : fields) {
    		inputData.remove(field);
    	}
    	APIRequest result=SDPAPIUtil.invokeAddAPI("project", "/projects", inputData, ServiceDeskUtil.getInstance().getUserId(), false, false, true, true, null, false, false);

    	if(SDPAPIUtil.isAPICallSuccessfull(result)) {
    			projectForm = getProjectDetails(result.er.getResultJSON(EntityOperation.GET).getJSONObject("project").getLong("id"));
    	}
    	else {
    		String errorMessage = "";

    		JSONObject errorJson = result.er.getMessages().get(0).getMessages().get(0).getMessageJSON().optJSONObject("message").optJSONObject("response_status").optJSONArray("messages").optJSONObject(0);
    		if(errorJson.optString("field").equals("tasks"))
    			errorMessage = errorJson.optJSONObject("message").optJSONObject("response_status").optJSONArray("messages").optJSONObject(0).optString("message");
    		else
    			errorMessage = errorJson.optString("message");
    		throw messageUtil.constructSDException(errorMessage);

    	}
		
		return projectForm;

    }
    
	/**
	 * Runs after the update is written and compares the previous form with the saved one. A
	 * scheduled start that moved under top-down scheduling shifts children by the same offset and
	 * updates the end time. Status transitions into or out of Closed then apply the
	 * reopen-clearing and bottom-up time and cost settings. All follow-up writes go through the
	 * update API as the system user.
	 */
	private void postProcessPropagation(ProjectForm prevForm, ProjectForm updatedForm, SDRequestWrapper request) throws Exception{
    	Entity entity = Entity.getByName("project");
    	Long projectId = updatedForm.getProjectid();
    	JSONObject endTimeObject= null;
        EntityBeanObject newJSON = EntityBeanObject.getNewBeanObject(entity, updatedForm.getTransformedJSONForAPI());
        EntityBeanObject oldJSON = EntityBeanObject.getNewBeanObject(entity, prevForm.getTransformedJSONForAPI());
        Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldJSON, newJSON);
        
        boolean isScheduleStartChanged = isScheduleChangedInDiff(diff,oldJSON,newJSON,"scheduled_start_time");     	
        boolean isScheduleStartNull = prevForm.getScheduledstarttime() == null || updatedForm.getScheduledstarttime() == null;
        
        if(diff != null && ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.TOP_BOTTOM_AUTO_SCHEDULING) && isScheduleStartChanged && !isScheduleStartNull) //for top-bottom propagation
        {	
        	Long durationDiff = 0L;
	        
	        if(newJSON.optJSONObject("scheduled_start_time") != null && oldJSON.optJSONObject("scheduled_start_time") != null)
	        	durationDiff = newJSON.optJSONObject("scheduled_start_time").optLong("value") - oldJSON.optJSONObject("scheduled_start_time").optLong("value");
	        
        	if(durationDiff != 0)
	        {
	        	HashMap transientMap = new HashMap();
	        	transientMap.put("parentHistoryId", updatedForm.getParentHistoryId());
	        	AutoCalculationUtil.propagateScheduleTimeTopBottom(entity, projectId, projectId, durationDiff, null,transientMap);
	        	com.calvodex.sdpod.v3api.utils.project.ProjectUtil.getInstance().updateHasChildren(updatedForm.getParentHistoryId(), (Boolean)transientMap.get("hasChildren"));

	        }
        	
    		  // Under strict management, an explicitly edited end time is kept within the
    		  // children's bounds, and the bounded "new_value" is taken when one is returned.
    		  // Otherwise an end time that was not edited moves by the same offset as the start.
    		  if(ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.STRICT_PROJECT_MANAGEMENT) && diff.get("scheduled_end_time") != null && updatedForm.getScheduledendtime() != null)
              {
        	   		JSONObject preProcessedTimes = AutoCalculationUtil.preProcessTimes(null, diff.get("scheduled_end_time"), false);
     			JSONObject boundaryResult = AutoCalculationUtil.isTimeBoundTopDown(preProcessedTimes.put("id", projectId),entity,projectId);
     			endTimeObject = boundaryResult.optJSONObject("endTimeObject");
     			if(endTimeObject.length() != 0) {
                    updatedForm.setScheduledendtime(endTimeObject.get("new_value"));	
     			}
			  }
    		  else {
        		if(diff.get("scheduled_end_time") == null  && updatedForm.getScheduledendtime() != null)
        			updatedForm.setScheduledendtime(updatedForm.getScheduledendtime() + durationDiff);
              }
        		
           	EntityBeanObject projectObj = EntityBeanUtil.getTempObject("project", projectId);
        	projectObj.putOpt("scheduled_end_time", new JSONObject().put("value", updatedForm.getScheduledendtime()));
        	HashMap transientMap = new HashMap();
        	// The transient flag marks this write as part of top-down propagation, so the update
        	// it triggers can tell it apart from a user edit.
        	transientMap.put("topbottom_propagation", true);
        	APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("project", projectId, null, projectObj, HdServiceDeskUtil.getInstance().getSystemUser(), true, true, false, false, transientMap, false,Boolean.FALSE);
        	if(apiRequest.er.getFinalStatus().equals(MessageType.FAILED)) 
        	{
        		logger.log(Level.INFO, "Scheduled end time of project {0} cannot be updated in topbottom propagation", projectId);
        	}		
        }
        if(diff != null && diff.containsKey("status")) {
        	FieldDiff statusFieldDiff = diff.get("status");
        	Long closeStatusID = ProjectConfigUtil.getInstance().getProjectStatusID("Closed");
        	HashMap transientMap = new HashMap();
        	transientMap.put("propagation", true);
        	// Reopening (Closed to any other status) clears the actual end time when the
        	// clear-on-reopen setting is on. Closing runs only when at least one bottom-up setting
        	// is on.
        	if(closeStatusID.equals((Long)statusFieldDiff.getOldValue()) && !closeStatusID.equals((Long)statusFieldDiff.getNewValue())) {
            	if(ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.CLEAR_ACTUAL_TIME_COST_ON_REOPEN)) {
            		EntityBeanObject projectObj = EntityBeanUtil.getTempObject("project", projectId);
            		projectObj.put("actual_end_time", new JSONObject().put("value", JSONObject.NULL));
            		SDPAPIUtil.invokeUpdateAPI("project", projectId, null, projectObj, HdServiceDeskUtil.getInstance().getSystemUser(), true, true, false, false, transientMap, false,Boolean.FALSE);                   
            	}
            	
            } else if(!closeStatusID.equals((Long)statusFieldDiff.getOldValue()) && closeStatusID.equals((Long)statusFieldDiff.getNewValue())
                        && ( ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.ACTUAL_TIME_BOTTOM_UP)  || ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.ACTUAL_COST_BOTTOM_UP))) {
            	JSONObject computedHoursAndCost = AutoCalculationUtil.fetchChildrenHoursAndCost(entity, projectId, projectId);
            	EntityBeanObject projectObj = EntityBeanUtil.getTempObject("project", projectId);
            	if(ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.ACTUAL_TIME_BOTTOM_UP))
            	{
            		AutoCalculationUtil.updateActualTime(entity, projectId, projectId);	
            		 if(computedHoursAndCost.optLong("toalTimeSpent") != 0) {
	                	// Milliseconds to whole hours with integer division: 9,000,000 ms gives 2
	                	// hours. A spent time of zero leaves actual_hours unset.
	                	Long actualHours = computedHoursAndCost.getLong("toalTimeSpent")/(3600*1000);
	                	projectObj.put("actual_hours", actualHours);
	                } 
            	}
                // -1.0 is the default that marks a missing total. When a total is present,
                // actual_cost is written even if only the time setting is on.
                if(computedHoursAndCost.optDouble("totalCost", -1.0) != -1.0) {
                	projectObj.put("actual_cost", computedHoursAndCost.optDouble("totalCost"));
                }
            
            	SDPAPIUtil.invokeUpdateAPI("project", projectId, null, projectObj, HdServiceDeskUtil.getInstance().getSystemUser(), true, true, false, false, transientMap, false,Boolean.FALSE);
            }
        }
    }

    /**
     * Wraps the single id in a list for the v3 project utility and returns the first element of
     * its result.
     */
    public JSONObject getTags(Long projectId) throws Exception 
	{
		List<Long> projectIds =new ArrayList<>();
		projectIds.add(projectId);
		return (JSONObject) com.calvodex.sdpod.v3api.utils.project.ProjectUtil.getInstance().getTags("project", "PROJECTID", projectIds,projectId,null).get(0);
	}
}
