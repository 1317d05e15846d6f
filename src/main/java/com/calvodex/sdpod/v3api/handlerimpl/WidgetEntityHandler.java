/*
 * Guards and routes widget API calls. isAuthorized adds widget ownership, sharing and
 * dashboard-edit checks on top of the parent's verdict. handleOperation sends named convenience
 * operations to helper utilities or to the parent. modifyCriteriaForReferEntityAllowedValues
 * narrows support-group choices by queue or site. For ADD and UPDATE, authorization also rewrites
 * the input bean (graph_type, dashboard_id, is_public), so any later handling of the same request
 * sees the adjusted values. Errors leave handleOperation only as SDPAPIException.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.utils.WidgetConvenienceOpUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.dashboard.util.DashBoardUtil;
import com.calvodex.servicedesk.dashboard.util.ManagerialDashBoardUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetEntityHandler extends DefaultEntityHandler {

	public static Logger logger = Logger.getLogger(WidgetEntityHandler.class.getName());
	
	public WidgetEntityHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	public void handleAPICall(APIRequest apiRequest) throws Exception {
		super.handleAPICall(apiRequest);
	}
	
	/**
	 * Returns the parent's decision unchanged for entities other than widget or for the upload
	 * convenience operation. Otherwise a false parent decision stays false, and a true one is
	 * reset and must be earned again under the rules for its operation. Operations other than GET,
	 * ADD, UPDATE and DELETE end up unauthorized.
	 */
	@Override
	public boolean isAuthorized(AuthInfo authInfo, JSONArray modules, EntityBeanObject inputBeanObject, APIRequest apiRequest) throws Exception
	{
		boolean isAuthorized = super.isAuthorized(authInfo, modules, inputBeanObject, apiRequest);
		if(!"widget".equals(apiRequest.entity.getName()) || "upload".equals(apiRequest.convenienceOperationName))
		{
			return isAuthorized;
		}
		
		if(isAuthorized){
			isAuthorized = false;
			Long widgetId = apiRequest.entityId;
			long userId = apiRequest.userId;
			// Set when access comes only through checkHelpdeskProjectDashboardPermission; the
			// share check further down then requires the widget to be sent as public with share
			// type Public.
			boolean isPublicOnlyWidget = false;

			if(apiRequest.operation==EntityOperation.GET){
				// A GET with no widget id is allowed as soon as the parent has allowed it.
				if(widgetId==null){
					isAuthorized = true;
				}else{
					long dbOwner = DashBoardUtil.getInstance().getWidgetOwner(widgetId);
					boolean isPublic = DashBoardUtil.getInstance().isPublicWidget(widgetId);
					Long dashBoardId = ManagerialDashBoardUtil.getInstance().getDashboardId(widgetId);
					// Because && binds tighter than ||, this reads as owner, or (admin or site
					// admin and the widget is public). For example, a non-owner admin asking for a
					// private widget falls through to the dashboard checks.
					if(userId == dbOwner || (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) && isPublic){
						isAuthorized = true;
					}
					else if(dashBoardId == null){
						// A widget on no dashboard that failed the owner/admin test is refused
						// before its sharing is consulted.
						isAuthorized = false;
					}
					else if(isPublic && "technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())){
						isAuthorized = true;
					}
					else if(ManagerialDashBoardUtil.getInstance().isUserPermittedToEdit(dashBoardId)){
						isAuthorized = true;
					}
					else{
						 // Last resort: the widget's own sharing decides.
						 isAuthorized = ManagerialDashBoardUtil.getInstance().isWidgetShared(widgetId);
					}
				}
			}
			else if (apiRequest.operation == EntityOperation.UPDATE || apiRequest.operation == EntityOperation.ADD) {
				// An empty dashboard_id is treated throughout the ADD and UPDATE checks as no
				// dashboard.
				String newDashBoardId = apiRequest.inputData.getBeanObjectInInput().getString("dashboard_id");
				EntityBeanObject obj = apiRequest.inputData.getBeanObjectInInput();
				Long graphID = Long.valueOf(obj.optString("graph_type"));
				// Under an SCP license the requested graph type id is replaced by its default
				// graph type id before being written back; otherwise it is kept as sent.
				Long defaultGraphID =  ServiceDeskUtil.isSCPLicense()?DashBoardUtil.getInstance().getWidgetDefaultGraphTypeID(graphID):graphID;
				obj.put("graph_type", defaultGraphID);
				String moduleName = obj.optString("module");
				// Project widgets are allowed only for users whose default project role is Project
				// Admin, for both ADD and UPDATE.
				if("project".equals(moduleName)){
					String userDefProject = HdUserAdminUtil.getInstance().getUserDefaultProjectRoleString(userId);
					if(!"Project Admin".equals(userDefProject)){
						return false;
					}
				}
				
				if(apiRequest.operation == EntityOperation.ADD){
					
					// ADD needs a permitted module, so an empty module name fails here.
					if(!isModulePermitted(moduleName)){
						return false;
					}
					// Edit rights on the target dashboard are checked first and the
					// default-dashboard rule is the fallback. Passing only through the fallback
					// marks the access as public-only.
					boolean userPermittedToAddWidget = ManagerialDashBoardUtil.getInstance().isUserPermittedToEdit(Long.parseLong(newDashBoardId));
					if(!userPermittedToAddWidget) {
						userPermittedToAddWidget = checkHelpdeskProjectDashboardPermission(apiRequest,Long.parseLong(newDashBoardId), userId);
						isPublicOnlyWidget = userPermittedToAddWidget;
					}
					if(userPermittedToAddWidget) {
						// Once allowed, dashboard_id is blanked in the bean passed on.
						// newDashBoardId still holds the sent value for the share check below.
						obj.put("dashboard_id", "");
						apiRequest.inputData.setEntityBeanObject(obj);
						isAuthorized = true;
					}
					else {
						isAuthorized = false;
					}
				}
				else if (apiRequest.operation == EntityOperation.UPDATE ) {
					
					// On UPDATE an empty module skips the module check, unlike ADD.
					if(!"".equals(moduleName) && !isModulePermitted(moduleName)){
						return false;
					}
					
					// Both must hold at the end: rights on the target dashboard and rights on the
					// widget itself.
					boolean userPermissibleToDashBoard = false;
					boolean userPermitedToUpdateWidget=false;
					Long dbDashBoard = ManagerialDashBoardUtil.getInstance().getDashboardId(widgetId);
					// Widget not yet on a dashboard: widget rights follow the
					// owner-or-admin-on-public rule. An empty newDashBoardId needs no dashboard
					// right.
					if(dbDashBoard == null){
						
						long dbOwner = DashBoardUtil.getInstance().getWidgetOwner(widgetId);
						boolean isPublic = DashBoardUtil.getInstance().isPublicWidget(widgetId);
						userPermitedToUpdateWidget= (userId == dbOwner || (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) && isPublic);
						
						if("".equals(newDashBoardId)){
							userPermissibleToDashBoard=true;
						} else{
							userPermissibleToDashBoard = ManagerialDashBoardUtil.getInstance().isUserPermittedToEdit(Long.parseLong(newDashBoardId));
							if(!userPermissibleToDashBoard) {
								userPermissibleToDashBoard = checkHelpdeskProjectDashboardPermission(apiRequest,Long.parseLong(newDashBoardId), userId);
								isPublicOnlyWidget = userPermissibleToDashBoard;
							}	
						}
						// Unless access is public-only, is_public in the input is overwritten with
						// whether the stored share type is Public, so the request's own value is
						// ignored.
						if(!isPublicOnlyWidget) {
							String shareTypeString = DashBoardUtil.getInstance().getWidgetShareType(widgetId);
							boolean isPublicWidget = "Public".equals(shareTypeString);
							obj.put("is_public", isPublicWidget);
							apiRequest.inputData.setEntityBeanObject(obj);
						}
							
						
					}
					else {
						// Widget already on dbDashBoard and no dashboard sent: the dashboard side
						// passes, and widget rights come from edit rights on the current dashboard
						// or the default-dashboard fallback.
						if("".equals(newDashBoardId)){
							userPermissibleToDashBoard=true;
							userPermitedToUpdateWidget = ManagerialDashBoardUtil.getInstance().isUserPermittedToEdit(dbDashBoard);
							if(!userPermitedToUpdateWidget) {
								userPermitedToUpdateWidget = checkHelpdeskProjectDashboardPermission(apiRequest,dbDashBoard, userId);
								isPublicOnlyWidget = userPermissibleToDashBoard;
							}
							if(userPermitedToUpdateWidget) {
								long dashboardShareType = ManagerialDashBoardUtil.getInstance().getDashboardShareType(dbDashBoard);
								// is_public becomes true when the current dashboard's share type
								// is 3 or 4, or when the widget's share type is Public or Shared;
								// otherwise it becomes false.
								boolean isDashboardPublic = dashboardShareType == 3 || dashboardShareType == 4;
								String widgetShareTypeString = DashBoardUtil.getInstance().getWidgetShareType(widgetId);
								boolean isWidgetPublic = "Public".equals(widgetShareTypeString) || "Shared".equals(widgetShareTypeString);
								obj.put("is_public", (isDashboardPublic || isWidgetPublic));
								apiRequest.inputData.setEntityBeanObject(obj);
							}
								
						} else if(newDashBoardId.equals(dbDashBoard.toString())){
							// Same dashboard as now: widget rights are granted, and only dashboard
							// edit rights or the fallback are checked.
							userPermissibleToDashBoard= ManagerialDashBoardUtil.getInstance().isUserPermittedToEdit(Long.parseLong(newDashBoardId));
							userPermitedToUpdateWidget=true;
							if(!userPermissibleToDashBoard) {
								userPermissibleToDashBoard = checkHelpdeskProjectDashboardPermission(apiRequest,Long.parseLong(newDashBoardId), userId);
								isPublicOnlyWidget = userPermissibleToDashBoard;
							}
						}
						else{
							// Moving to a different dashboard needs plain edit rights on both the
							// old and the new one; no fallback is tried.
							userPermissibleToDashBoard= ManagerialDashBoardUtil.getInstance().isUserPermittedToEdit(Long.parseLong(newDashBoardId));
							userPermitedToUpdateWidget = ManagerialDashBoardUtil.getInstance().isUserPermittedToEdit(dbDashBoard);
						}	
					}
					
					isAuthorized = userPermissibleToDashBoard && userPermitedToUpdateWidget;
				}
				//Non-admins may not change the sharing of a widget placed on a dashboard
				if(isAuthorized && !"".equals(newDashBoardId)) {
					boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin");
					if(!isAdmin) {
						// A share_info must name nobody and be Private. With public-only access
						// the result is replaced by whether is_public is true and share_type is
						// Public. Missing share_info with public-only access, or is_public without
						// it, refuses. For example, public-only access with share_type Public, one
						// shared_to entry and is_public true is first refused, then re-allowed by
						// the public-only test.
						JSONObject shareInfo=apiRequest.inputData.getBeanObjectInInput().optJSONObject("share_info");
						boolean isPublic =apiRequest.inputData.getBeanObjectInInput().optBoolean("is_public");
						if(shareInfo != null) {
							int sharedToSize = shareInfo.getJSONArray("shared_to").length();
							String shareType = shareInfo.getString("share_type");
							if(sharedToSize > 0 || !"Private".equals(shareType)) {
								isAuthorized = false;
							}
							if(isPublicOnlyWidget) {
								isAuthorized = isPublic && "Public".equals(shareType);
							}
						}
						else if(isPublicOnlyWidget) {
							isAuthorized = false;
						}
						if(isPublic && !isPublicOnlyWidget) {
							isAuthorized = false;
						}
					}
				}
			}
			else if (apiRequest.operation == EntityOperation.DELETE) {
				// DELETE uses the owner-or-admin-on-public rule with no dashboard fallback.
				long dbOwner = DashBoardUtil.getInstance().getWidgetOwner(widgetId);
				boolean isPublic = DashBoardUtil.getInstance().isPublicWidget(widgetId);
				isAuthorized = (userId == dbOwner || (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) && isPublic);
			}

		}
		return isAuthorized;
		
	}
	
	/**
	 * Null or empty names fail and task always passes. A cm_ name passes only when custom modules
	 * are enabled and a web-tab custom module has exactly that name. Other names are looked up in
	 * the module list, with request_maintenance looked up as maintenance.
	 */
	private boolean isModulePermitted(String moduleName) throws Exception {
		
		if(moduleName == null || "".equals(moduleName)){
			return false;
		}
		
		if("task".equals(moduleName)){
			return true;
		}
		else if(moduleName.startsWith("cm_")){
			
			if(CustomModuleUtil.isCustomModuleEnabled()){
				
				List<SDModuleDetail> customModules = CustomModuleUtil.getWebTabCustomModules();
				for(SDModuleDetail module : customModules){
					
					if(moduleName.equals(module.getName())){
						return true;
					}
				}
			}
			return false;
		}

		JSONArray modules = ServiceDeskUtil.getInstance().getModulesJson(null, false);
		if("request_maintenance".equals(moduleName)){
			moduleName = "maintenance";
		}

		int moudleCount = modules.length();

		for(int i=0; i<moudleCount; i++){

			JSONObject module = modules.getJSONObject(i);

			// Substring match: a name passes when it appears anywhere in a module id, not only on
			// an exact match.
			if(module.optString("id").indexOf(moduleName) != -1){
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Grants access to two default dashboards looked up by name. Dashboard1 is granted to users in
	 * the SDCo-ordinator role, and ProjectHome to users whose default project role is Project
	 * Admin. Any other dashboard id yields false.
	 */
	private boolean checkHelpdeskProjectDashboardPermission(APIRequest request,long dashboardId,long userId) throws Exception{
		boolean permission = false;
		if(request.isUserInRole("SDCo-ordinator")){
			long helpdeskDashboardId = ManagerialDashBoardUtil.getInstance().getDefaultDashboardId("Dashboard1");
			if(helpdeskDashboardId == dashboardId){
				return true;
			}
		}
		String userDefProject = HdUserAdminUtil.getInstance().getUserDefaultProjectRoleString(userId);
		if("Project Admin".equals(userDefProject)){
			long projectDashboardId = ManagerialDashBoardUtil.getInstance().getDefaultDashboardId("ProjectHome");
			if(projectDashboardId==dashboardId){
				return true;
			}
		}
		return permission;
	}
	
	/**
	 * Convenience operations are dispatched only when input data and a convenience name are both
	 * present; anything else goes to the parent. table_graph_data, get_removed_widgets and
	 * get_request_user_filters run without role checks. Every other name needs the ViewRequests
	 * role and the Requests module enabled, or it fails with 4002.
	 */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		EntityOperation entityOperation = apiRequest.operation;        
		APIResult result = null; 
		try {
			Long userID = apiRequest.userId;
			if(apiRequest.inputData != null && apiRequest.convenienceOperationName != null ) {
				if("table_graph_data".equalsIgnoreCase(apiRequest.convenienceOperationName)) {
					result = WidgetConvenienceOpUtil.getInstance().getTableGraphData(apiRequest);
					return result;
				}
				else if("get_removed_widgets".equalsIgnoreCase(apiRequest.convenienceOperationName)) {
					result = WidgetConvenienceOpUtil.getInstance().getRemovedTableGraphWidgets(apiRequest);
					return result;
				}
				else if("get_request_user_filters".equalsIgnoreCase(apiRequest.convenienceOperationName)){
					result = getAllFilters(apiRequest);
					return result;
				}
				else if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", userID) && ServiceDeskUtil.getInstance().isModuleEnabled("Requests")) {
					if("widget_data".equalsIgnoreCase(apiRequest.convenienceOperationName)) {
						Long widgetID = apiRequest.entityId;
						String widgetName = DashBoardUtil.getInstance().getWidgetName(widgetID.toString());
						boolean isTechnician = ServiceDeskUtil.getInstance().isTechnicianInAPIContext();
						// The three OLA widgets are refused to non-technicians with 4002. Other
						// widget names are served with the technician flag passed on.
						if(("OLAViolatedRequests".equals(widgetName) || "RequestsApproachingOLA".equals(widgetName) || "OLAViolationByGroup".equals(widgetName)) && !isTechnician) {
							throw new SDPAPIException(4002);
						}
						else {
							result = WidgetConvenienceOpUtil.getInstance().handleWidgetConvenienceOperation(apiRequest,widgetName,isTechnician);
							return result;
						}
					}
					else if("widget_support_group".equalsIgnoreCase(apiRequest.convenienceOperationName)) {
						result = WidgetConvenienceOpUtil.getInstance().getUniqueSupportGroup(apiRequest);
						return result;
					}	
					else {
						// Unknown convenience names fall back to the parent, but only after the
						// role and module check has passed.
						return super.handleOperation(apiRequest);
					}
				}
				
				else {
					throw new SDPAPIException(4002);
				}
			}
			else {
				return super.handleOperation(apiRequest);
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			if(e instanceof SDPAPIException){
				throw e;
			}
			else{
				throw new SDPAPIException(4004);
			}
		}
	}
	
	/**
	 * Lists request custom filters for widgets. Only the page starting at index 1 is filled, so
	 * any later page returns an empty list with total count 0.
	 */
	private APIResult getAllFilters(APIRequest apiRequest) throws Exception{
		
		EntityMessages em = new EntityMessages();
		ListResponse lr = new ListResponse("widget");
		JSONArray filters = new JSONArray();
		
		try{
			if(apiRequest.inputData.listInfoObj.getStartIndex() == 1){
				
				DataObject filterDO = CustomFilterUtil.getInstance().getFilterDO();
				Criteria filterModuleCity = new Criteria(Column.getColumn("CustomFilterDetails", "FILTERMODULE"),"request", QueryConstants.EQUAL);
				// Only filters with CREATEDBY equal to 1 and module request are read.
				Criteria criteria = new Criteria(Column.getColumn("CustomFilterDetails", "CREATEDBY"),1L,QueryConstants.EQUAL);
				
				Rule rule = apiRequest.inputData.listInfoObj.getSearchRule();
				// An optional search rule is turned into criteria through the list_view_filter
				// entity and ANDed onto the module criterion.
				if(rule != null){
					SelectQuery sq = new SelectQueryImpl(Table.getTable("CustomFilterDetails"));
					Criteria nameIdCriteria = rule.getAsCriteria(new AbstractEntityHandler.EntityCriteriaRuleConvertor(this, Entity.getByName("list_view_filter"), sq,  new EntityDOHolder(Entity.getByName("list_view_filter"), (JSONObject) null, null)));
					filterModuleCity =filterModuleCity.and(nameIdCriteria);	
				}
				
				Iterator filtersItr = filterDO.getRows("CustomFilterDetails",filterModuleCity.and(criteria));
				SDResourceBundle bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
				while(filtersItr.hasNext()){
					
					Row filterRow = (Row) filtersItr.next();
					
					String internalName = filterRow.getString("INTERNALNAME");
					// Only filters whose internal name ends with Requester are returned.
					if(!internalName.endsWith("Requester")){
						continue;
					}
					String filterId = filterRow.get("FILTERID").toString();
					String filterName = filterRow.getString("FILTERNAME");
					boolean isPublic = filterRow.getBoolean("ISPUBLIC");
					
					JSONObject filter = new JSONObject();
					filter.put("id", filterId);
					// display_name is the localized filter name followed by the localized user
					// label in parentheses, both taken from the default-locale bundle.
					filter.put("display_name", bnd.getString(filterName)+" ("+bnd.getString("sdp.helpdesk.common.user")+")");
					filter.put("is_public", isPublic);
					filter.put("internal_name", internalName);
					
					filters.put(filter);
				}
			}
			ListInfo listInfo = new ListInfo();
			// The total count and the row count passed to the response both equal the number of
			// filters collected.
			listInfo.setTotalCount(filters.length());
			lr = new ListResponse("request_user_filters",filters,listInfo,em,(filters.length()),false);
		}catch(Exception ex){
			ex.printStackTrace();
			// On failure the error is logged and recorded, and the method still returns a result
			// instead of throwing.
			em.addFailure(ex);
			logger.log(Level.SEVERE, ex.getMessage(),ex);
		}
		return new APIResult(lr);
		
	}
	
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long referringEntityId, Field referringField, JSONObject inputAssociatedEntityJSON, ArrayList<Long> associatedEntityDBIds, APIRequest apiRequest) throws Exception {
		// Only the support_group field is narrowed here; every field then goes through the
		// parent's own adjustment.
		if("support_group".equals(referringField.getName())){
			// Site criteria are applied through WorkOrderAPIUtil only when both input JSON and
			// list info are present.
			if(apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.listInfoObj != null){
				WorkOrderAPIUtil.getInstance().modifySiteCriteriaForGroupAllowedValues(apiRequest, referEnt);
			}
			// With Restrict site access, ViewScopedReq or ViewQueueReq (checked first) limits the
			// choices to queues the user belongs to. Otherwise ViewAssociatedSiteData limits them
			// to queues in the user's mapped sites, and ViewRequestsNotInAnySite adds queues with
			// no site.
			if(ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access")){
				if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq") ||ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq")){
					SelectQuery subQuery2 = new SelectQueryImpl(Table.getTable("Queue_Technician"));
					subQuery2.addSelectColumn(Column.getColumn("Queue_Technician", "QUEUEID"));
					Criteria criteria2 = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), MDHUsers.getInstance().getUserId(), QueryConstants.EQUAL);
					subQuery2.setCriteria(criteria2);
					DerivedColumn derivedColumn = new DerivedColumn("SUBCOLUMN",subQuery2);
					Criteria queueDefinitionQueueIDCriteria = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"),derivedColumn,QueryConstants.IN);
					baseCrit = queueDefinitionQueueIDCriteria.and(baseCrit);
				}
				else if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewAssociatedSiteData")){
					SelectQuery subQuery1 = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
					subQuery1.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));
					Criteria criteria1 = new Criteria(Column.getColumn("UserSiteMapping", "USERID"), MDHUsers.getInstance().getUserId(), QueryConstants.EQUAL);
					// Null site mappings are left out of the site subquery.
					criteria1 = criteria1.and(new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), null, QueryConstants.NOT_EQUAL));
					subQuery1.setCriteria(criteria1);
					DerivedColumn derivedColumn = new DerivedColumn("SUBCOLUMN",subQuery1);
					Criteria queueDefinitionSiteCriteria = new Criteria(Column.getColumn("QueueDefinition", "SITEID"),derivedColumn,QueryConstants.IN);
					if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")){
						queueDefinitionSiteCriteria = queueDefinitionSiteCriteria.or(new Criteria(Column.getColumn("QueueDefinition", "SITEID"),null,QueryConstants.EQUAL));
					}
					baseCrit = queueDefinitionSiteCriteria.and(baseCrit);
				}
			}
			
		}
		return super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, referringEntityId, referringField, inputAssociatedEntityJSON, associatedEntityDBIds, apiRequest);
	}
}
