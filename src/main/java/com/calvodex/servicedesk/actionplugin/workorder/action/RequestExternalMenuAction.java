/*
 * Backs the admin screens that manage request action menus. Apart from loadMenuListPage, each
 * handler checks that the current user holds the CommonRequestConfig role. It passes the work to
 * the RequestActionExecutionUtil singleton, or to ServiceCatalogUtil for templates, writes the
 * result into the response as JSON and returns null. saveMenu, deleteMenu and enableDisableMenu
 * first send any method other than POST to the AuthError forward. The handlers share no state
 * besides the logger. A menu is identified by the menuId request parameter, or by MENUID inside
 * the posted menu JSON.
 */
package com.calvodex.servicedesk.actionplugin.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestExternalMenuAction {

	private static Logger logger = Logger.getLogger(RequestExternalMenuAction.class.getName());
	
	public ActionForward getMenuActionListView(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) {

		try {
			// The JSON headers are set before the role check. A user without CommonRequestConfig
			// therefore gets these headers and an empty body, and the method still returns null.
			response.setContentType("application/json");
		    response.setHeader("Content-Disposition","attachment; filename=response.json");
		    response.setCharacterEncoding("UTF-8");
		    
		    boolean isCommonRequestConfig = ServiceDeskUtil.getInstance().isUserContainsRole("CommonRequestConfig");
			if(isCommonRequestConfig)
			{
			
				logger.log(Level.FINE,"Inside Request Action Menu List View :::::::::");
				
				// The util builds the full menu list. Any exception from it or from the writer is
				// caught below and only printed.
				JSONObject menuListObj = RequestActionExecutionUtil.getInstance().getAllMenuDetails();
				String menuList = menuListObj.toString();
				
				PrintWriter out = response.getWriter();
				out.print(menuList);
				out.close();
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	public ActionForward editMenu(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) throws Exception {

		try {
			
			response.setContentType("application/json");
		    response.setHeader("Content-Disposition","attachment; filename=response.json");
		    response.setCharacterEncoding("UTF-8");
		    
		    // menuId is parsed before the role check. A missing or non-numeric value throws
		    // NumberFormatException, which the catch below prints and swallows.
		    Long menuId = Long.parseLong(request.getParameter("menuId"));
		    
		    boolean isCommonRequestConfig = ServiceDeskUtil.getInstance().isUserContainsRole("CommonRequestConfig");
			if(isCommonRequestConfig)
			{
				
				logger.log(Level.FINE,"Inside Edit Request Action Menu :: {0}",menuId);
				
				JSONObject detailsObj = RequestActionExecutionUtil.getInstance().getMenuDetails(menuId);
				String menuDetails = detailsObj.toString();
				
				PrintWriter out = response.getWriter();
				out.print(menuDetails);
				out.close();
			}

		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	public ActionForward saveMenu(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response)throws Exception{


		// The POST check runs before the demo-build check and before any header is set. It is also
		// outside any try, so nothing here is swallowed.
		if(!("POST".equalsIgnoreCase(request.getMethod())))
        {
			return mapping.findForward("AuthError");
        }
	    if(SDDataManager.getInstance().isDemoBuild()){
	        // On a demo build the save is refused with the plain string demo_build. This is
	        // written before the JSON content type is set.
	        PrintWriter out = response.getWriter();
	        out.print("demo_build");
	        out.close();
	        return null;
	    }
	     
		response.setContentType("application/json");
	    response.setHeader("Content-Disposition","attachment; filename=response.json");
	    response.setCharacterEncoding("UTF-8");
		
	    String menuJSON = request.getParameter("menuJSON");
	    
	    boolean isCommonRequestConfig = ServiceDeskUtil.getInstance().isUserContainsRole("CommonRequestConfig");
		if(isCommonRequestConfig)
		{
		    logger.log(Level.INFO,"Inside Save Request Action Menu....");
		    
		    // saveMenu has no catch. Malformed menuJSON, or a missing EXECUTOR or EXEC_TYPE key,
		    // throws out of the method to its caller.
		    JSONObject menuObj = new JSONObject(menuJSON);
		    // fails when the menu has no name
		    menuObj.getString("NAME");
		    Long menuId = null;
		    if(menuObj.has("MENUID")) {
		    	menuId = menuObj.getLong("MENUID");
		    }
		    String executorCommand=menuObj.getString("EXECUTOR");
		    String executorType=menuObj.getString("EXEC_TYPE");
		    
		    // For any EXEC_TYPE other than class, the executor must be a bare file name of
		    // letters, digits, underscore or hyphen ending in .txt or .TXT. For example,
		    // run_job-1.txt matches, while dir/run.txt and run.txt.bak do not.
		    String regex= "^[a-zA-Z0-9_-]+\\.(txt|TXT)$";
		    if("class".equals(executorType))
		    {
		    	// A class executor may contain only letters and dots. So com.example.Runner
		    	// matches, but Runner2 or Outer$Inner fail because digits and $ are outside the
		    	// class.
		    	regex = "^[a-zA-Z.]+$";
		    }
		    boolean isMatched = executorCommand.matches(regex);
		    if(!isMatched)
		    {
		    	// The default message covers the file case. For a class executor it is replaced by
		    	// the generic invalid-field message, with the localized executor-type label as its
		    	// single argument.
		    	SDResourceBundle bnd=new SDResourceBundle(request);
		    	String errorMessage = bnd.getString("api.customschedules.invalid.executor_file");
		    	if("class".equals(executorType))
			    {
			    	 String[] argsArr=new String[1];
		             argsArr[0]=bnd.getString("sdp.request.externalaction.executor.type");
		             errorMessage = bnd.getString("common.invalid.field.error.msg",argsArr);
			    }
		    	PrintWriter out = response.getWriter();
		    	JSONObject result= new JSONObject();
		    	result.put("MESSAGE","invalid_executor_file");
		    	result.put("error_message",errorMessage);
		    	out.print(result);
		    	out.close();
		    	// The error JSON carries MESSAGE invalid_executor_file plus the localized text,
		    	// and it is fully written before this return.
		    	return mapping.findForward(null);
		    }
		    else
		    {
		    	// Only an executor that passed the pattern reaches saveMenuAction. The JSON that
		    	// saveMenuAction returns is echoed unchanged.
		    	JSONObject detailsObj = RequestActionExecutionUtil.getInstance().saveMenuAction(menuObj);
		    	String menuDetails = detailsObj.toString();
				
				PrintWriter out = response.getWriter();
				out.print(menuDetails);
				out.close();
		    	
		    }
		}
		return null;
	}
	
	public ActionForward deleteMenu(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) {

		try {
			if(!("POST".equalsIgnoreCase(request.getMethod())))
	        {
				return mapping.findForward("AuthError");
	        }

			response.setContentType("application/json");
		    response.setHeader("Content-Disposition","attachment; filename=response.json");
		    response.setCharacterEncoding("UTF-8");
		    
		    // A missing or non-numeric menuId makes new Long throw NumberFormatException. The
		    // catch below only prints it.
		    Long menuId = new Long(request.getParameter("menuId"));
		    
		    boolean isCommonRequestConfig = ServiceDeskUtil.getInstance().isUserContainsRole("CommonRequestConfig");
			if(isCommonRequestConfig)
			{
				
				logger.log(Level.FINE,"Inside Delete Request Action Menu :: {0}",menuId);  
				
				JSONObject detailsObj = RequestActionExecutionUtil.getInstance().deleteMenuAction(menuId);
				String menuDetails = detailsObj.toString();
				
				PrintWriter out = response.getWriter();
				out.print(menuDetails);
				out.close();
			}

		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	public ActionForward enableDisableMenu(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response)  throws Exception {

		try {
			if(!("POST".equalsIgnoreCase(request.getMethod())))
	        {
				return mapping.findForward("AuthError");
	        }
			
			response.setContentType("application/json");
		    response.setHeader("Content-Disposition","attachment; filename=response.json");
		    response.setCharacterEncoding("UTF-8");
		    
		    Long menuId = new Long(request.getParameter("menuId"));
		    boolean isCommonRequestConfig = ServiceDeskUtil.getInstance().isUserContainsRole("CommonRequestConfig");
			if(isCommonRequestConfig)
			{
				
				logger.log(Level.FINE,"Inside Enable/Disable Request Action Menu :: {0}",menuId);
				
				// Only the id is passed, so the util decides which state the menu moves to. The
				// request carries no target value.
				JSONObject detailsObj = RequestActionExecutionUtil.getInstance().enableDisableMenuAction(menuId);
				String menuDetails = detailsObj.toString();
				
				PrintWriter out = response.getWriter();
				out.print(menuDetails);
				out.close();
			}

		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	public ActionForward loadMenuListPage(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response)throws Exception
	{
		// tabName holds the localized admin header text for the page.
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		if(ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) {
			// The serviceCatalog attribute is set only when the module is enabled. Otherwise it
			// stays absent rather than false.
			request.setAttribute("serviceCatalog", true);
		}
		return mapping.findForward("success");
	}
	
	public ActionForward getTemplates(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response)  {

		response.setContentType("application/json");
	    response.setHeader("Content-Disposition","attachment; filename=response.json");
	    response.setCharacterEncoding("UTF-8");
	    	    
	    try {
	    	    
	    	boolean isCommonRequestConfig = ServiceDeskUtil.getInstance().isUserContainsRole("CommonRequestConfig");
			if(isCommonRequestConfig)
			{
				
		    	// All templates are loaded once into a DataObject. The criteria below filter its
		    	// rows in memory through getRows.
		    	DataObject daob = ServiceCatalogUtil.getInstance().getTemplatesDO();
		    	JSONObject tempDetsObject = new JSONObject();
		    	
		    	// isSCModule governs three things: whether the serviceCategory map is added,
		    	// whether catalog templates are filtered out, and whether serviceTemplates appears
		    	// in the output.
		    	Boolean isSCModule = ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled();
		    	if(isSCModule) {
		    		Map serviceMap = ServiceCatalogUtil.getInstance().getActiveServiceMap();
			    	tempDetsObject.put("serviceCategory" , new JSONObject(serviceMap));
		    	}
		    	
		    	JSONObject serviceTempJSON = new JSONObject();
				JSONArray incidentTempArray = new JSONArray();
				// If the table is absent, incidentTemplates is sent as an empty array. With the
				// catalog module on, serviceTemplates is then an empty object.
				if(daob.containsTable("RequestTemplate_List")) {
										
					Column column = Column.getColumn("RequestTemplate_List", "TEMPLATENAME");
					// skip the default service item; keep only active, undeleted templates
					Criteria filterTemplates = new Criteria(column,new String[]{"Default Service Item"},9);
					// Each criterion is joined with and, so a row must pass every condition to be
					// returned.
					filterTemplates = filterTemplates.and(new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), false , 0));
					filterTemplates = filterTemplates.and(new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"), "ACTIVE" , 0));
					if(!isSCModule) {
						// Without the catalog module, catalog templates are excluded. Every row
						// that remains therefore lands in incidentTemplates.
						filterTemplates = filterTemplates.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), false , 0));
					}
					
					Iterator tempRowIter = daob.getRows("RequestTemplate_List",filterTemplates);
					while(tempRowIter.hasNext()) {
						Row tempRow = (Row)tempRowIter.next();
						Object serviceId = tempRow.get("PARENT_SERVICE");
						Boolean isServiceTemplate = (Boolean) tempRow.get("IS_CATALOG_TEMPLATE");
						JSONObject tempJSON = new JSONObject();
						tempJSON.put("TEMPLATEID", tempRow.get("TEMPLATEID"));
						tempJSON.put("TEMPLATENAME", tempRow.get("TEMPLATENAME"));
						String comments =  (String) tempRow.get("COMMENTS");
						// A null or empty COMMENTS value is replaced by the localized
						// no-description text, so TEMPLATEDESC is never blank.
						if(comments == null || "".equals(comments)) {
							comments = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.viewuserdetails.nodesc");
						}
						tempJSON.put("TEMPLATEDESC", comments);
						// Catalog templates are grouped under their PARENT_SERVICE id as a string
						// key. For example, templates A and B with parent service 5 produce
						// {"5":[A,B]}, while a non-catalog template C goes into the
						// incidentTemplates array.
						if(isServiceTemplate) {
							if(serviceTempJSON.has(serviceId.toString())) {
								JSONArray serviceTempArray = serviceTempJSON.getJSONArray(serviceId.toString());
								serviceTempArray.put(tempJSON);
								serviceTempJSON.put(serviceId.toString(), serviceTempArray);
							}else {
								JSONArray serviceTempArray = new JSONArray();
								serviceTempArray.put(tempJSON);
								serviceTempJSON.put(serviceId.toString(), serviceTempArray);
							}
						}else {
							incidentTempArray.put(tempJSON);
						}
						
					}
				}
				if(isSCModule) {
					tempDetsObject.put("serviceTemplates", serviceTempJSON);
				}
				tempDetsObject.put("incidentTemplates", incidentTempArray);
				
				String menuId = request.getParameter("menuId");
				// selectedTemplates is added only when a non-empty menuId is given and the stored
				// menu has a TEMPLATES object. The keys of that object, not its values, are the
				// ids returned.
				if(menuId != null && !"".equals(menuId)) {
					 // Get Menu DB Details
			    	JSONObject menuDet = RequestActionExecutionUtil.getInstance().getMenuDetails(new Long(menuId));
			    	if(menuDet.has("TEMPLATES")) {
				    	JSONObject tempDet = menuDet.getJSONObject("TEMPLATES");
				    	JSONArray tempArray = new JSONArray();
				    	Iterator tempIter = tempDet.keys();
				    	while(tempIter.hasNext()) {
				    		tempArray.put(tempIter.next());
				    	}
				    	tempDetsObject.put("selectedTemplates" , tempArray);
			    	}
				}

				PrintWriter out = response.getWriter();
				String tempDet = tempDetsObject.toString();
				out.print(tempDet);
				out.close();
			}
	    }catch(Exception ex) {
	    	ex.printStackTrace();
	    }
				
		return null;
	}
	
	public ActionForward getMenuRoles(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response)  {

		response.setContentType("application/json");
	    response.setHeader("Content-Disposition","attachment; filename=response.json");
	    response.setCharacterEncoding("UTF-8");
	    	    
	    try {
	    	    
	    	boolean isCommonRequestConfig = ServiceDeskUtil.getInstance().isUserContainsRole("CommonRequestConfig");
			if(isCommonRequestConfig)
			{
				// Beyond CommonRequestConfig, roles are listed only for users who also hold
				// SDAdmin or HelpdeskConfig. Anyone else gets an empty body.
				if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")) {
					JSONArray rolesArray = new JSONArray();
					Map rolesTable = UserAdminUtil.getInstance().getUserRoles();
					// The empty array created above is replaced by the util's conversion of the
					// role map.
					rolesArray = RequestActionExecutionUtil.getInstance().getRolesJSONArray(rolesTable);
					PrintWriter out = response.getWriter();
					String rolesDet = rolesArray.toString();
					out.print(rolesDet);
					out.close();
				}
			}
	    }catch(Exception ex) {
	    	ex.printStackTrace();
	    }			
		return null;
	}
	
	public ActionForward updateTemplateForMenu(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) {

		String menuId = request.getParameter("menuId");
		String templateId = request.getParameter("templateId");
		String operation = request.getParameter("operation");
		
		response.setContentType("application/json");
	    response.setHeader("Content-Disposition","attachment; filename=response.json");
	    response.setCharacterEncoding("UTF-8");
	    
	    JSONObject result = new JSONObject();
	    
	    try {
			boolean isCommonRequestConfig = ServiceDeskUtil.getInstance().isUserContainsRole("CommonRequestConfig");
			if(isCommonRequestConfig)
			{
				PrintWriter out = response.getWriter();
				Boolean isEnable = true;
				// Only the exact value remove disables the link between menu and template. Any
				// other operation value enables it.
				if(operation.equals("remove")) {
					isEnable = false;
				}
				// The status starts as Failed and is changed to Success only if
				// updateMenuForTemplate returns without throwing. Either way the result is
				// written.
				result.put("status", "Failed");
				try {
					RequestActionExecutionUtil.getInstance().updateMenuForTemplate(new Long(menuId), new Long(templateId), isEnable);
					result.put("status", "Success");
				}catch(Exception e) {
					e.printStackTrace();
				}
				out.print(result.toString());
				out.close();
			}
		}catch(Exception e) {
			
		}
		return null;
	}
}
