/*
 * Builds the chart data for request dashboard widgets. handleWidgetConvenienceOperation maps a
 * widget name to one builder. Most builders take the site and group selections from the input
 * through getListInfoForRequestWidgets, send grouped request list calls and turn the grouped
 * counts into data points. getRequestsByParameter, getRequestSummaryByTime and
 * getRequestsInflowByTime instead build their own SQL, with one COUNT(CASE ...) column per status
 * or per time step. Points carry a criteria string and a filter name so the client can open the
 * matching request list, and getRequesterFilterView swaps system filter names for requester ones.
 * Each widget builder catches its own exceptions and, in a finally block, attaches either its own
 * messages or the request's messages when any of those is not a success.
 */
package com.calvodex.sdpod.v3api.utils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.client.util.web.JSUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.dashboard.query.util.DashBoardQueryUtil;
import com.calvodex.servicedesk.dashboard.query.util.HdDashBoardQueryUtil;
import com.calvodex.servicedesk.dashboard.util.DashBoardUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.authentication.AuthenticationUtil;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds no per-instance state: every field is static, and each builder works only from local
 * variables and the APIRequest it is given. Every builder returns an APIResult wrapping an
 * EntityOrRelationshipResponse named widget, whose data is a JSON object with widget_name,
 * entity_path, is_single_series and data_set.
 */
public class WidgetConvenienceOpUtil {
	/**
	 * Set on the first getInstance call and reused afterwards; nothing in this class resets it.
	 */
	private static WidgetConvenienceOpUtil widgetConvenienceOpUtil = null;
	private static Logger logger = Logger.getLogger(WidgetConvenienceOpUtil.class.getName()); 
	/**
	 * Widget names whose group filter must target ola_group instead of group. getGroupJsonCriteria
	 * checks membership by exact name. The static block below fills it once, and after that it is
	 * only read.
	 */
	private static ArrayList olaWidgetNames = new ArrayList();

	static {
		olaWidgetNames.add("OLAViolatedRequests");
		olaWidgetNames.add("OLAViolationByGroup");
		olaWidgetNames.add("RequestsApproachingOLA");
	}

	/**
	 * Lazy creation: the first call allocates the instance and later calls return that same
	 * object.
	 */
	public static WidgetConvenienceOpUtil getInstance() throws Exception{
		if(widgetConvenienceOpUtil == null){
			widgetConvenienceOpUtil = new WidgetConvenienceOpUtil();
		}
		return widgetConvenienceOpUtil;
	}
	/**
	 * Returns the support groups offered for selection as {"group": [...]}. On any exception the
	 * data stays unset and the failure goes into em, which is reported only when the request's own
	 * messages are absent or all successful.
	 */
	public APIResult getUniqueSupportGroup(APIRequest apiRequest) throws Exception{
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse  response = new EntityOrRelationshipResponse("widget");
		try{
			JSONObject widget_support_group = new JSONObject();
			// Only the map's values become array elements. The keys are dropped, and the element
			// order follows the map's iteration order.
			JSONArray returnJsonArr = new JSONArray(ServiceDeskUtil.getInstance().getAllUniqueSupportGroupsToSelect().values());
			widget_support_group.put("group",returnJsonArr);
			response.setData(widget_support_group);
		}catch(Exception ex){
			ex.printStackTrace();
			em.addFailure(ex);
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}finally{
			// Prefer the request's own messages when any of them is not a success
			if(apiRequest.er.getMessages() != null){
				boolean hasFailure = false;
				List<EntityMessages> msgs=apiRequest.er.getMessages();
				for(EntityMessages msg:msgs){
					if(MessageType.SUCCESS!=msg.getFinalStatus()){
						hasFailure = true;
					}
				}
				if(hasFailure){
					response.addMessages(apiRequest.er.getMessages());
				}else{
					response.addMessages(em);
				}
			}else{
				response.addMessages(em);
			}
		}
		return new APIResult(response);
	}
	
	/**
	 * Routes a widget name to its builder and passes isTechnician to every builder except the
	 * three OLA ones, which use fixed system filter names. Builders catch their own exceptions, so
	 * the 4004 path only covers exceptions that escape them. A name that matches no branch leaves
	 * the try normally and reaches the 4001 throw below.
	 */
	public APIResult handleWidgetConvenienceOperation(APIRequest apiRequest, String widgetName, boolean isTechnician) throws SDPAPIException, Exception{
		try{
			// Open-request widgets are counted by the list API grouped by one field, and the value
			// picked here is that group_by field name. Example: OpenRequestsByServiceCategory
			// becomes service_category, and later service_category.id in the drill-down criteria.
			if("OpenRequestsByLevel".equals(widgetName) || "OpenRequestsByPriority".equals(widgetName) || "OpenRequestsByMode".equals(widgetName) || "OpenRequestsByCategory".equals(widgetName) || "OpenRequestsByServiceCategory".equals(widgetName)){
				String paramvalue = null;
				if("OpenRequestsByLevel".equals(widgetName)){
					paramvalue = "level";
				} else if("OpenRequestsByPriority".equals(widgetName)){
					paramvalue = "priority";
				} else if("OpenRequestsByMode".equals(widgetName)){
					paramvalue = "mode";
				} else if("OpenRequestsByCategory".equals(widgetName)){
					paramvalue = "category";
				} else if("OpenRequestsByServiceCategory".equals(widgetName)){
					paramvalue = "service_category";
				} 
				return getOpenRequestsByParameter(apiRequest, paramvalue, widgetName, isTechnician);
			} else if("RequestsByTechnician".equals(widgetName) || "RequestsByLevel".equals(widgetName) || "RequestsByPriority".equals(widgetName) || "RequestsByMode".equals(widgetName) || "RequestsByCategory".equals(widgetName) || "RequestsByService".equals(widgetName)){
				String paramvalue = null;
				if("RequestsByTechnician".equals(widgetName)){
					paramvalue = "technician";
				} else if("RequestsByLevel".equals(widgetName)){
					paramvalue = "level";
				} else if("RequestsByPriority".equals(widgetName)){
					paramvalue = "priority";
				} else if("RequestsByMode".equals(widgetName)){
					paramvalue = "mode";
				} else if("RequestsByCategory".equals(widgetName)){
					paramvalue = "category";
				} else if("RequestsByService".equals(widgetName)){
					paramvalue = "service_category";
				} 
				return getRequestsByParameter(apiRequest, paramvalue, widgetName, isTechnician);
			}  else if("SLAViolationByLevel".equals(widgetName) || "SLAViolationByPriority".equals(widgetName) || "SLAViolationByCategory".equals(widgetName) || "SLAViolationByGroup".equals(widgetName) || "SLAViolationByTechnician".equals(widgetName) || "SLAViolationByServiceCategory".equals(widgetName)){
				String paramvalue = null;
				if("SLAViolationByPriority".equals(widgetName)){
					paramvalue = "priority";
				} else if("SLAViolationByLevel".equals(widgetName)){
					paramvalue = "level";
				} else if("SLAViolationByCategory".equals(widgetName)){
					paramvalue = "category";
				} else if("SLAViolationByGroup".equals(widgetName)){
					paramvalue = "group";
				} else if("SLAViolationByTechnician".equals(widgetName)){
					paramvalue = "technician";
				} else if("SLAViolationByServiceCategory".equals(widgetName)){
					paramvalue = "service_category";
				}
				return getSLAViolationRequestsByParameter(apiRequest, paramvalue, widgetName, isTechnician);
			}else if("SLAViolatedRequests".equals(widgetName)){
				return getSLAViolatedRequests(apiRequest, widgetName, isTechnician);
			}else if("NewOpenRequests".equals(widgetName)){
				return getUnassignedOpenRequests(apiRequest, widgetName, isTechnician);
			}else if("RequestsApprochingSLA".equals(widgetName)){
				return getRequestsApprochingSLA(apiRequest, widgetName, isTechnician);
			}else if("OLAViolatedRequests".equals(widgetName)){
				return getOLAViolatedRequests(apiRequest, widgetName);
			}else if("RequestsApproachingOLA".equals(widgetName)){
				return getRequestsApproachingOLA(apiRequest, widgetName);
			}else if("OLAViolationByGroup".equals(widgetName)){
				return getOLAViolationByGroup(apiRequest, widgetName);
			}else if("RequestsReceivedInLastXDays".equals(widgetName)){
				return getRequestsReceivedInLastXDays(apiRequest, widgetName, isTechnician);
			} else if("RequestsClosedInLastXDays".equals(widgetName)){
				return getRequestsClosedInLastXDays(apiRequest, widgetName, isTechnician);
			}
			else if ("RequestSummaryByTime".equals(widgetName)) {
				return getRequestSummaryByTime(apiRequest, widgetName, isTechnician);

			} else if ("RequestsInflowByTime".equals(widgetName)) {
				return getRequestsInflowByTime(apiRequest, widgetName, isTechnician);
			}
		}catch(Exception e){
			logger.log(Level.SEVERE, e.getMessage(), e);
			// The original exception is logged before it is replaced, because the 4004 exception
			// carries no detail of its own.
			throw new SDPAPIException(4004);
		}
		// Unknown widget name
		throw new SDPAPIException(4001);
	}
	
	/**
	 * Turns a site id string into one search_criteria term. A null id returns an empty JSONObject.
	 * "0", "-2" or a disabled site feature return null, meaning no site term. "-1" yields a term
	 * on site being null. Any other value must parse as a long and pass the access check, or
	 * SDPAPIException 4002 is thrown. getListInfoForRequestWidgets never passes null, because it
	 * defaults the id first.
	 */
	private JSONObject getSiteCriteriaAsJsonObject(String siteId) throws Exception{
		JSONObject site_criteria = new JSONObject();
		if(siteId!=null){
			// Trimmed first so that padded input still matches the special ids.
			siteId = siteId.trim();
			// isSiteEnabled is consulted only when the id is neither 0 nor -2. With sites
			// disabled, even -1 or a concrete id yields no site term.
			if(siteId.equals("0") || siteId.equals("-2") || !ServiceDeskUtil.getInstance().isSiteEnabled()){
				site_criteria = null;
			}			
			else if(siteId.equals("-1")){
				site_criteria.put("field", "site");
				// The cast gives the null literal a single put overload to bind to.
				site_criteria.put("value", (JSONObject)null);
				site_criteria.put("condition", "is");
				site_criteria.put("logical_operator", "and");
			}else{
				// Long.parseLong throws NumberFormatException for a non-numeric id, which ends in
				// the calling builder's catch block like any other failure.
				if(ServiceDeskUtil.getInstance().isUserCanAccessSite(Long.parseLong(siteId))){
					site_criteria.put("field", "site.id");
					site_criteria.put("condition", "is");
					site_criteria.put("value",siteId);
					site_criteria.put("logical_operator", "and");
				}else{
					throw new SDPAPIException(4002);
				}
			}
		}
		return site_criteria;
	}

	
	
	/**
	 * Builds a grouped-bar widget from one SQL query instead of the list API. Rows are grouped by
	 * the entity that paramvalue chooses, and each requested status becomes one COUNT(CASE ...)
	 * column. The result becomes one series per grouped id with one point per status, followed by
	 * a Total series built from per-status column sums. The input JSON supplies site, group and
	 * status; status entries are StatusDefinition ids or the tokens $Overdue, $Pending and
	 * $Completed.
	 */
	public APIResult getRequestsByParameter(APIRequest apiRequest, String paramvalue, String widgetName, boolean isTechnician)
	{
		JSONObject widget = new JSONObject();

		// Resource keys for the three grouped statuses. They are used only to label points whose
		// token is one of the $ tokens.
		HashMap<String, String> i18nLabel = new HashMap<String, String>();
		i18nLabel.put("Overdue", "sdp.reports.reportHome.overdue");
		i18nLabel.put("Pending", "sdp.requests.common.Pending");
		i18nLabel.put("Completed", "sdp.admin.statusDef.complete");
		
		// Maps input tokens to the grouped status names that drive the CASE criteria and the
		// drill-down branches below. An input entry that matches neither this map nor a
		// StatusDefinition id is ignored.
		HashMap<String, String> statusTypes = new HashMap<String, String>();
		statusTypes.put("$Overdue", "Overdue");
		statusTypes.put("$Pending", "Pending");
		statusTypes.put("$Completed", "Completed");

		
		EntityMessages em = new EntityMessages();

		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");

		JSONArray dataSet = new JSONArray();
		try {
			
					// Maps system filter names to the names a requester may use. Technicians keep
					// the system names, so each lookup below checks isTechnician first.
					HashMap<String, String> requesterFilters = getRequesterFilterView();

					String siteId=null;
					JSONArray group = null;
					JSONArray site = null;
					JSONArray reqStatusArr = null;
					
					// Without an input JSON, site, group and reqStatusArr all stay null.
					if (apiRequest.inputData.getInputJSON()!=null) {
						
						JSONObject inputJson = apiRequest.inputData.getInputJSON();

						site = inputJson.optJSONArray("site");
						group = inputJson.optJSONArray("group");
						reqStatusArr = inputJson.optJSONArray("status");								
					}
			
							// Only the first site element is used, and its id must be numeric for
							// getLong to succeed.
							if(site != null && !site.isEmpty() && site.length()>0)
							{
									JSONObject site_obj = (JSONObject)site.get(0);
	
									Long site_id = site_obj.getLong("id");
	
									siteId = site_id.toString();
							}

							// Maps each selected group id to the queue name known to QueueUtil; an
							// id missing from that table maps to a null name. Only the names are
							// passed on to the SQL support-group criterion.
							HashMap<Long,String> queueMap = new HashMap();
							if(group != null && !group.isEmpty() && group.length()>0)
							{
									Hashtable groupHash = QueueUtil.getInstance().getAllQueues();

									for(int i=0;i<group.length();i++)
									{
											JSONObject j_obj = (JSONObject)group.get(i);

											Long id = j_obj.getLong("id");

											String queuename = (String)groupHash.get(id);

											queueMap.put(id, queuename);								
									}
							}

							boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
							
							// Normalises a missing, "null" or -2 site to -2, then widens it to 0
							// for admins or when restricted access is off. Example: a restricted
							// non-admin with no site chosen keeps -2, while an admin ends with 0.
							if(siteId == null || (siteId != null && siteId.equals("null")) || siteId == "" || (siteId != null && siteId.equals("-2")))
							{	
									siteId = "-2";

									if(isAdmin || !ServiceDeskUtil.getInstance().isRestrictedAccess())
									{
											siteId = "0";
									}
							}

							// Site and group criteria rendered as JSON text by
							// getListInfoForRequestWidgets from the same input. The text is
							// spliced into every drill-down criteria string below when it is
							// non-empty, and it does not depend on the normalised siteId above.
							String siteCriteriaAsString = getSiteGroupCriteriaAsString(apiRequest, widgetName);
							
							Criteria siteCriteria =null;
							
							// Technicians get the report site criterion for the normalised siteId;
							// requesters get the requester-scoped work order criterion instead.
							// The requester-scoped criterion is fetched once more below and ANDed
							// in for both roles.
							if(isTechnician)
							{
								siteCriteria = HdSelectQueryUtil.getInstance().getSiteCriteriaForReport(siteId,isAdmin);	
							}
							else
							{
								siteCriteria = HdDashBoardQueryUtil.getInstance().getRequesterScopedWorkOrderCriteria(false);	
							}
					
							// Support-group criterion built from the selected queue names and the
							// normalised site id.
							Criteria dashboardQueueCrit = HdDashBoardQueryUtil.getInstance().getSupportGroupCritForSQL(false,new ArrayList(queueMap.values()),siteId); 
									
							Criteria requesterScopedCrit = HdDashBoardQueryUtil.getInstance().getRequesterScopedWorkOrderCriteria(false);	

							// Joins the two optional criteria. With both present they are ANDed;
							// with only the requester one, it replaces the queue one; with only
							// the queue one, that criterion is kept as it is.
							if(requesterScopedCrit != null && dashboardQueueCrit != null)
							{
									dashboardQueueCrit = dashboardQueueCrit.and(requesterScopedCrit);

							}else if(requesterScopedCrit != null)
							{
									dashboardQueueCrit = requesterScopedCrit;
							}

							// Starts from the ISPARENT condition on WorkOrder and adds the site
							// and group conditions only when they are non-null, so either of them
							// may be absent.
							Criteria cri = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), true, 0);

							if (siteCriteria!= null)
							{
									cri = cri.and(siteCriteria);
							}

							if(dashboardQueueCrit != null)
							{
									cri = cri.and(dashboardQueueCrit); 
							}


							//to get the heading

							Column nameCol=null;
							Column idCol=null;
							Join joinClause=null;
							String statusProperty="Request_Statuses_For_"+paramvalue;

							// Chooses the label column, the id column used for grouping and the
							// join that brings in the label table. Technician, category, level and
							// priority ids come from WorkOrderStates; mode and service ids come
							// from WorkOrder. Any other paramvalue leaves all three null.
							if("technician".equals(paramvalue))
							{	
									nameCol = Column.getColumn("AaaUser", "FIRST_NAME");
									idCol = Column.getColumn("WorkOrderStates","OWNERID");
									joinClause = new Join("WorkOrderStates","AaaUser",new String[]{"OWNERID"},new String[]{"USER_ID"},1);
							}	
							else if("category".equals(paramvalue))
							{	
									nameCol = Column.getColumn("CategoryDefinition","CATEGORYNAME");								
									idCol = Column.getColumn("WorkOrderStates","CATEGORYID");
									joinClause = new Join("WorkOrderStates","CategoryDefinition",new String[]{"CATEGORYID"},new String[]{"CATEGORYID"},1);
							}	
							else if("level".equals(paramvalue))
							{	
									nameCol = Column.getColumn("LevelDefinition","LEVELNAME");
									idCol = Column.getColumn("WorkOrderStates","LEVELID");
									joinClause = new Join("WorkOrderStates","LevelDefinition",new String[]{"LEVELID"},new String[]{"LEVELID"},1);							
							}
							else if("priority".equals(paramvalue))
							{	
									nameCol = Column.getColumn("PriorityDefinition","PRIORITYNAME");
									idCol = Column.getColumn("WorkOrderStates","PRIORITYID");
									joinClause = new Join("WorkOrderStates","PriorityDefinition",new String[]{"PRIORITYID"},new String[]{"PRIORITYID"},1);
							}
							else if("mode".equals(paramvalue))
							{	
									nameCol = Column.getColumn("ModeDefinition","MODENAME");
									idCol = Column.getColumn("WorkOrder","MODEID");
									joinClause = new Join("WorkOrder","ModeDefinition",new String[]{"MODEID"},new String[]{"MODEID"},1);
							}
							else if("service_category".equals(paramvalue))
							{
									nameCol = Column.getColumn("ServiceDefinition","NAME");
									idCol = Column.getColumn("WorkOrder","SERVICEID");
									joinClause = new Join("WorkOrder","ServiceDefinition",new String[]{"SERVICEID"},new String[]{"SERVICEID"},1);
							}

							// The label column is added before any status column, so it is column
							// 1 of the result. The id column is added after all status columns, so
							// it is the last one. The transformer below depends on that layout.
							SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
							sql.addJoin(new Join("WorkOrderStates","WorkOrder",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},2));
							sql.addJoin(new Join("WorkOrderStates","StatusDefinition",new String[]{"STATUSID"},new String[]{"STATUSID"},2));
							sql.addJoin(new Join("WorkOrder","WorkOrder_Queue",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1));
							sql.addSelectColumn(nameCol);

					// Loads every StatusDefinition row not marked deleted. statuses maps each
					// row's id text to its name, so input status ids can be checked and named.
					Criteria crit = new Criteria(Column.getColumn("StatusDefinition","ISDELETED"),false,0);

					DataObject dataObj = ResourcesUtil.getInstance().get("StatusDefinition", crit);
				
					JSONObject statuses = new JSONObject();
					Iterator nameIter = dataObj.get("StatusDefinition","STATUSNAME");
					Iterator idIter = dataObj.get("StatusDefinition","STATUSID");
				
					// Walks the two column iterators in step, pairing each id with the name at the
					// same position.
					while(nameIter.hasNext())
					{
							statuses.put(idIter.next().toString(), nameIter.next());
					}

					// validStatuses, validSatusId and i18nValidStatuses grow together and stay
					// index-aligned: entry i of each describes the same status, and that status is
					// count column i+2 in the query result. Example: input ["$Pending", "3"] with
					// 3 a valid id gives tokens [$Pending, 3] and names [Pending, the name stored
					// for 3].
					List<String> validStatuses = new ArrayList<String>();
					List<String> i18nValidStatuses = new ArrayList<String>();
					List<String> validSatusId = new ArrayList<String>();
					Column sortCol = null;
					
					
					// Each valid token adds one aggregate column in input order. An invalid token
					// adds nothing and shifts no indices.
					int statusArrLength = reqStatusArr.length();
					for(int i=0;i<statusArrLength;i++){
						
				        String status = reqStatusArr.getString(i);
						
						/* checking whether status is valid*/
						if (statuses.has(status) ) {
							
							String statName = statuses.getString(status);
							// The CASE yields 1 for rows whose status name equals this status, and
							// COUNT over it gives the per-group count. The column alias is the raw
							// input token, which is how the column totals are looked up later.
							CaseExpression statusExpr = new CaseExpression(statName);
							Criteria exprCrit = new Criteria(Column.getColumn("StatusDefinition","STATUSNAME"),statName,0);
							statusExpr.addWhen(exprCrit,1);
							Column statusColumn = Column.createFunction("COUNT",new Object[]{statusExpr});
							statusColumn.setColumnName("STATUSID");
							statusColumn.setType(1);
							statusColumn.setColumnAlias(status);
							statusColumn.setTableAlias("WORKORDERSTATES");
							
							sql.addSelectColumn(statusColumn);
							validStatuses.add(statName);
							validSatusId.add(status);
							i18nValidStatuses.add(statName);
												
							// The sort column is set only when the first token is valid, and the
							// sort is descending on that column.
							if(i == 0){
								sortCol = statusColumn;
							}
						}
						else if (statusTypes.containsKey(status))
						{
								String statusName = statusTypes.get(status);
								CaseExpression statusExpr = new CaseExpression(statusName);
								
								// Completed tests ISPENDING with false, while Pending and Overdue
								// test it with true. Overdue also requires ISOVERDUE to be true on
								// WorkOrderStates.
								Criteria statusCrit = new Criteria(Column.getColumn("StatusDefinition","ISPENDING"),(statusName.equals("Completed")) ? false : true,0);
			
								statusCrit = statusName.equals("Overdue") ? statusCrit.and(new Criteria(Column.getColumn("WorkOrderStates","ISOVERDUE"),true,0)) : statusCrit;
			
								statusExpr.addWhen(statusCrit,1);
								Column groupStatusColumn = Column.createFunction("COUNT",new Object[]{statusExpr});
								groupStatusColumn.setColumnName(statusName.equals("Overdue") ? "ISOVERDUE" : "STATUSID");
								groupStatusColumn.setType(1);
								groupStatusColumn.setColumnAlias(status);
								groupStatusColumn.setTableAlias("WORKORDERSTATES");
			
								sql.addSelectColumn(groupStatusColumn);
								validStatuses.add(statusName);
								validSatusId.add(status);
								// Grouped statuses get a translated label; plain statuses keep
								// their StatusDefinition name as the label.
								i18nValidStatuses.add(SDResourceBundle.getI18nMsg(i18nLabel.get(statusName)));
			
								if(i == 0)
								{
										sortCol = groupStatusColumn;
								}
						}
						
					}

							// Added after the status loop so the id column is last. The join for
							// the label table is added here as well.
							sql.addSelectColumn(idCol);
							sql.addJoin(joinClause);

							// Grouping on both name and id keeps apart two entities that share a
							// display name.
							sql.addGroupByColumn(nameCol);
							sql.addGroupByColumn(idCol);
							sql.addSortColumn(new SortColumn(sortCol,false));
							sql.setCriteria(cri);

							// Adds the current helpdesk's restriction to the query before it is
							// rendered as SQL text.
							MDHSettings.getInstance().updateHelpdeskCriteria(sql);

							String sq = RelationalAPI.getInstance().getSelectSQL(sql);

				//to fetch the counts
							HashMap requestCreatedMap = SDQueryExecutor.execQuery(sq, new SDQueryExecutor.SDDataSetTransformer<HashMap>() {

							@Override

							public HashMap transform(DataSet ds) throws SQLException {

									HashMap hMap = new HashMap<>();

									HashMap<Long,ArrayList> hashMap = new HashMap<Long,ArrayList>();
							
									HashMap<Long,String> idNameMap = new HashMap();

									ArrayList createdList = new ArrayList();
						
									
									
									// Result layout: column 1 is the label, columns 2 to
									// columnCount-1 are status counts, and the last column is the
									// grouped id. Example: two statuses give four columns and
									// statusCount 2, with counts read from columns 2 and 3 into
									// totals[0] and totals[1].
									int columnCount = ds.getColumnCount();
									
									int statusCount = columnCount-2;
									
									long[] totalCountList = new long[statusCount];
									
									/* initialising the array*/
									Arrays.fill(totalCountList, 0);
									
									while (ds.next()) {

											ArrayList count_List = new ArrayList();
											
											for(int i=2;i<columnCount;i++){
												
												long count = ds.getAsLong(i);	
												
												count_List.add(count);
												
												// Accumulates each status column across all rows for
												// the Total series.
												totalCountList[i-2] += count;
												
											}

											// Rows are keyed by the grouped id. A row whose id is
											// null is stored under the null key, and a second row
											// with the same id would replace the first.
											hashMap.put((Long)ds.getValue(columnCount),count_List);

											hMap.put("created", createdList);


											idNameMap.put((Long) ds.getValue(columnCount),(String) ds.getValue(1));

									}

									hMap.put("created", createdList);
									hMap.put("createdhashMap",hashMap);
									hMap.put("idname",idNameMap);
									
									
									for(int i=2;i<columnCount;i++)
									{
										// Stores each column total under the column name the data
										// set reports. The Total series reads the totals back by
										// status token, which matches the alias set on each
										// column.
										hMap.put(ds.getColumnName(i), totalCountList[i-2]);
									}


									return hMap;

							}

					});

					//one series per grouped id
			
							HashMap<Long,ArrayList>list_map = (HashMap)requestCreatedMap.get("createdhashMap");
						
							HashMap<Long,String> idNameMap = (HashMap)requestCreatedMap.get("idname");

							// Series are emitted in the HashMap's iteration order of the ids.
							Iterator<Map.Entry<Long, ArrayList>> itr = list_map.entrySet().iterator();
						

					while(itr.hasNext()) 
					{

							Map.Entry<Long, ArrayList> entry = itr.next();
							
							JSONObject dataset = new JSONObject();
			
							Long id = entry.getKey();
							
							ArrayList hs_count = entry.getValue();

							
							
							// A null name means the label join found no row. That series is
							// labelled unassigned and its drill-down filters on the bare field
							// name, while named series filter on field.id, for example
							// priority.id.
							String name = idNameMap.get(id);

							String idField = new String (paramvalue);
							
							if(name == null)
							{
									name = SDResourceBundle.getI18nMsg("sdp.reports.reportHome.unassigned");
							}
							else
							{
									idField = idField+".id";
							}
							
							
							JSONArray dataArr = new JSONArray();

							
							Iterator iterator = validStatuses.iterator();
							Iterator idIterator = validSatusId.iterator();
							
							int i=0;
							
							while (iterator.hasNext()) {
							
									JSONObject status_obj = new JSONObject();

									String status =(String) iterator.next();
									String statId =(String) idIterator.next();
	
									String statusSystem = status+"_System";
							
									// A filter named status plus "_System" is used when the
									// requester map has that key: the system name for technicians,
									// the mapped name for requesters. Otherwise All_Requests is
									// used. Example: status Overdue finds Overdue_System, while
									// Pending and Completed fall back to All_Requests.
									String filterName = (requesterFilters.containsKey(statusSystem)) ? (isTechnician) ? statusSystem : requesterFilters.get(statusSystem) : null;

									// Decided by name here, so any status whose name is exactly
									// Overdue, Pending or Completed takes the grouped-status
									// criteria.
									boolean isGroupStatus = status.equals("Overdue") || status.equals("Pending") || status.equals("Completed");

									JSONObject filter = new JSONObject();

									if(filterName != null){

											filter.put("name", filterName);									
									}
									else{

											filter.put("name", isTechnician ? "All_Requests" : requesterFilters.get("All_Requests"));
									}


									status_obj.put("filter_by", filter);
		
									String criteria = null;

									// Four criteria shapes: with or without the site/group prefix,
									// and for a grouped or a single status. A grouped status adds
									// is_overdue true for Overdue and a status term of
									// $(is_completed) or $(is_pending); a single status filters
									// status.id on the token. Every shape ends with idField equal
									// to the row id.
									if(siteCriteriaAsString != null && !siteCriteriaAsString.equals("")){
										
											if(isGroupStatus){

													// A null id is concatenated as the text null, giving
													// "values": [null] for the unassigned series. Other
													// ids are quoted, for example "values": ["7"].
													criteria = "["+siteCriteriaAsString+","+(status.equals("Overdue") ? "{"+"\"logical_operator\": \"and\","+"\"field\": \"is_overdue\","+"\"condition\": \"is\","+"\"values\": [\"true\"]},": "")+"{"+"\"logical_operator\": \"and\","+"\"field\": \"status\","+"\"condition\": \"in\","+"\"values\": [\""+(status.equals("Completed") ? "$(is_completed)" : "$(is_pending)")+"\"]},"+"{\"field\": \""+idField+"\","+"\"condition\": \"is\","+"\"values\": ["+(id == null ? null : "\""+id+"\"")+"],"+"\"logical_operator\": \"and\""+"}]";
											}
											else{

													// isGroupStatus is false in this branch, so the
													// condition written here is always is.
													criteria = "["+siteCriteriaAsString +","+"{" +"\"logical_operator\": \"and\"," +"\"field\": \"status.id\",";criteria +="\"condition\": "+(isGroupStatus ? "\"in\"" : "\"is\"") ;criteria += ",\"values\": [\"" + statId + "\"]" + "},"+"{\"field\": \""+idField+"\","+"\"condition\": \"is\","+"\"values\": ["+(id == null ? null : "\""+id+"\"")+"],"+"\"logical_operator\": \"and\""+"}]";
											}
										}
										else{
											
											if(isGroupStatus){
													criteria = "["+(status.equals("Overdue") ? "{"+"\"logical_operator\": \"and\","+"\"field\": \"is_overdue\","+"\"condition\": \"is\","+"\"values\": [\"true\"]},": "")+"{"+"\"logical_operator\": \"and\","+"\"field\": \"status\","+"\"condition\": \"in\","+"\"values\": [\""+(status.equals("Completed") ? "$(is_completed)" : "$(is_pending)")+"\"]},"+"{\"field\": \""+idField+"\","+"\"condition\": \"is\","+"\"values\": ["+(id == null ? null : "\""+id+"\"")+"],"+"\"logical_operator\": \"and\""+"}]";

											}
											else{

													criteria = "[{" + "\"logical_operator\": \"and\"," + "\"field\": \"status.id\",";
													criteria += "\"condition\": " + (isGroupStatus ? "\"in\"" : "\"is\"");
													criteria += ",\"values\": [\"" + statId + "\"]" +"},"+"{\"field\": \""+idField+"\","+"\"condition\": \"is\","+"\"values\": ["+(id == null ? null : "\""+id+"\"")+"],"+"\"logical_operator\": \"and\""+"}]";
											} 
									}
									
									status_obj.put("criteria", criteria);
									// Label and count are taken by the same index i. This lines up
									// because the count columns were added in the order of
									// validStatuses.
									status_obj.put("label", i18nValidStatuses.get(i));
									status_obj.put("value", hs_count.get(i));
									
									i++;
								
									dataArr.put(status_obj);
							}


							dataset.put("series_name", name);
							dataset.put("data", dataArr);

							dataSet.put(dataset);
					}

					// The Total series repeats the status walk. Its criteria have no id term, and
					// its values come from the column totals.
					int iterIndex = 0;
					JSONArray dataArr1 = new JSONArray();

					//total
					Iterator iterator = validStatuses.iterator();
					Iterator idIterator = validSatusId.iterator();
					
					while (iterator.hasNext()) 
					{
						JSONObject total_obj = new JSONObject();

						String status =(String) iterator.next();
						String statId =(String) idIterator.next();
						
						String statusSystem = status+"_System";
						
						String filterName = (requesterFilters.containsKey(statusSystem)) ? (isTechnician) ? statusSystem : requesterFilters.get(statusSystem) : null;

						// Unlike the per-series loop, the grouped check here tests the token, so
						// only the $ tokens take the grouped branch.
						boolean isGroupStatus = statId.equals("$Overdue") || statId.equals("$Pending") || statId.equals("$Completed");
						
						JSONObject filter = new JSONObject();

						if(filterName != null){

								filter.put("name", filterName);									
						}
						else{

								filter.put("name", isTechnician ? "All_Requests" : requesterFilters.get("All_Requests"));
						}


						total_obj.put("filter_by", filter);


						String criteria = null;
						if(siteCriteriaAsString != null && !siteCriteriaAsString.equals(""))
						{
							
								if(isGroupStatus){

										criteria = "["+siteCriteriaAsString+(status.equals("Overdue") ? ",{"+"\"logical_operator\": \"and\","+"\"field\": \"is_overdue\","+"\"condition\": \"is\","+"\"values\": [\"true\"]}" : "") +",{"+"\"logical_operator\": \"and\","+"\"field\": \"status\","+"\"condition\": \"in\","+"\"values\": [\""+(status.equals("Completed") ? "$(is_completed)" : "$(is_pending)")+"\"]}]";
								}
								else
								{
										criteria = "["+siteCriteriaAsString +","+"{" +"\"logical_operator\": \"and\"," +"\"field\": \"status.id\",";criteria +="\"condition\": "+(isGroupStatus ? "\"in\"" : "\"is\"") ;criteria += ",\"values\": [\"" + statId + "\"]" + "}]";
								}
						}
						else{

								if(isGroupStatus){
										criteria = "["+(status.equals("Overdue") ? "{"+"\"logical_operator\": \"and\","+"\"field\": \"is_overdue\","+"\"condition\": \"is\","+"\"values\": [\"true\"]}," : "") +"{"+"\"logical_operator\": \"and\","+"\"field\": \"status\","+"\"condition\": \"in\","+"\"values\": [\""+(status.equals("Completed") ? "$(is_completed)" : "$(is_pending)")+"\"]}]";

								}
								else{

										criteria = "[{" + "\"logical_operator\": \"and\"," + "\"field\": \"status.id\",";
										criteria += "\"condition\": " + (isGroupStatus ? "\"in\"" : "\"is\"");
										criteria += ",\"values\": [\"" + statId + "\"]" + "}]";
								}
						}

						total_obj.put("criteria", criteria);
                        					total_obj.put("label", i18nValidStatuses.get(iterIndex));
						// Totals were stored as long values boxed to Long, so the cast matches. A
						// token with no stored total gives null.
						total_obj.put("value", (Long)requestCreatedMap.get(statId));

						dataArr1.put(total_obj);
						iterIndex++;
					}

					JSONObject dataset1 = new JSONObject();
					dataset1.put("series_name", SDResourceBundle.getI18nMsg("sdp.reports.reportHome.total"));
					dataset1.put("data", dataArr1);

					dataSet.put(dataset1);
							
					// is_single_series false tells the client that data_set is an array of named
					// series. statuses lists the point labels in column order.
					widget.put("widget_name", widgetName);
					widget.put("entity_path", "requests");
					widget.put("is_single_series", false);
					widget.put("data_set", dataSet);
					widget.put("statuses", i18nValidStatuses);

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
								if ( MessageType.SUCCESS != msg.getFinalStatus() ) {
										hasFailure = true;
								}
						}
						if ( hasFailure ) {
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
     * Builds two day-by-day series for requests created in the last X days: the overdue ones and
     * the non-overdue ones. Each series comes from one grouped list call and is laid out over
     * every day of the window, with zero filled in for days that have no row. X comes from the
     * widget property Request_Received_In_Last_X_Days.
     */
    private APIResult getRequestsReceivedInLastXDays(APIRequest apiRequest, String widgetName, boolean isTechnician) {
        JSONObject widget = new JSONObject();
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");
        try {
            HashMap<String, String> requesterFilters = getRequesterFilterView();

            Long userId = apiRequest.userId;

            Long widgetID = apiRequest.entityId;
            JSONObject widgetPropertyObj = DashBoardUtil.getInstance().getWidgetPropertyValue(widgetID.toString());
            String numberOfDays = (String) widgetPropertyObj.get("Request_Received_In_Last_X_Days");
            Integer xDays = 20;
            // Example: a value of 7 ends as 6, so the window starts six days before today at
            // 00:00:00 and each loop produces seven points. When the value is null, xDays stays 20
            // with no subtraction, giving 21 points. A non-numeric value throws and ends in the
            // catch.
            if (numberOfDays != null) {
                xDays = Integer.valueOf(numberOfDays);
                if (xDays < 1 || xDays > 40) {
                    xDays = 40;//set default value 40 if given days are less than 1 or more than 40 days
                }
                xDays--; // dropping 1 day so that the current day is included in the range
            }
            // Steps back xDays from now and clears hour, minute and second, giving the window
            // start in the server's default zone.
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.add(Calendar.DAY_OF_YEAR, -xDays);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            long timeDiff = calendar.getTimeInMillis();


            JSONArray dataSet = new JSONArray();
            String siteId=null;
            JSONArray group = null;
            // Base list info carrying the site and group terms. site_criteria_as_str is read and
            // then removed before the call, so only list API keys are sent, and the text is kept
            // for the drill-down strings.
            JSONObject createdAndViolatedlistInfo =getListInfoForRequestWidgets(apiRequest);
            JSONArray searchCriteria = createdAndViolatedlistInfo.optJSONArray("search_criteria");
            String siteCriteriaAsString=createdAndViolatedlistInfo.optString("site_criteria_as_str");
            createdAndViolatedlistInfo.remove("site_criteria_as_str");
                                JSONObject start_createdtime_crit = new JSONObject();
                start_createdtime_crit.put("field", "created_time");
                start_createdtime_crit.put("condition", "GTE");
                start_createdtime_crit.put("value", timeDiff);
                start_createdtime_crit.put("logical_operator", "and");
                // start_createdtime_crit is also appended to the second call's criteria below, so
                // both calls share the same window start.
                searchCriteria.put(start_createdtime_crit);

                createdAndViolatedlistInfo.put("search_criteria", searchCriteria);
                // Grouping by day and by is_overdue makes each result row one (day, overdue)
                // count, with the count under id:count.
                createdAndViolatedlistInfo.put("group_by", new JSONArray().put("created_time:day").put("is_overdue"));

            JSONObject overDueFilter = new JSONObject();
            // The first call counts through the overdue filter, which makes its result the
            // violated series.
            overDueFilter.put("name", isTechnician ? "Overdue_System" : requesterFilters.get("Overdue_System"));
            createdAndViolatedlistInfo.put("filter_by", overDueFilter);
            // The returned APIRequest carries the list result that the next line reads.
            APIRequest createdAndViolatedRequest = SDPAPIUtil.invokeListAPICall("request", createdAndViolatedlistInfo, null, apiRequest.userId, false, false);
            //GET COUNT FOR CREATED AND VIOLATED
            JSONObject createdAndViolatedResultJson = createdAndViolatedRequest.result.getResultJSON(EntityOperation.GET);

            JSONArray jsonArray = createdAndViolatedResultJson.getJSONArray("requests");
            JSONArray violatedAndCreatedData = new JSONArray();
            HashMap<Integer, Integer> violatedAndCreatedMap = new HashMap<>();
            // Each row's day value becomes the map key, which is compared below with the
            // calendar's day of month. A later row with the same day replaces an earlier one.
            for (int i = 0; i < jsonArray.length(); i++) {

                String criteria = null;
                JSONObject obj = jsonArray.getJSONObject(i);
                String count = String.valueOf(obj.getLong("id:count"));
                String label = String.valueOf(obj.getLong("created_time:day"));

                int day = Integer.parseInt(label);
                violatedAndCreatedMap.put(day, Integer.parseInt(count));
            }
            //get violated and created for those dates
            // then create criteria and data

            GregorianCalendar gregorianCalendar1 = new GregorianCalendar();
            gregorianCalendar1.setTimeInMillis(timeDiff);

            GregorianCalendar gregorianCalendar2 = new GregorianCalendar();
            gregorianCalendar2.setTimeInMillis(timeDiff);

            // One point per day from the window start to today. dayStart sits at 00:00:00 and
            // dayEnd at 23:59:59 of the same day, and the label is the day of month. Example: X of
            // 3 on the 12th gives labels 10, 11 and 12.
            for (int i = 0; i <= xDays; i++) {
                if (i > 0) {
                    gregorianCalendar1.add(Calendar.DAY_OF_MONTH, 1);
                    gregorianCalendar2.add(Calendar.DAY_OF_MONTH, 1);
                }
                gregorianCalendar1.set(Calendar.HOUR_OF_DAY, 0);
                gregorianCalendar1.set(Calendar.MINUTE, 0);
                gregorianCalendar1.set(Calendar.SECOND, 0);
                long startTime = gregorianCalendar1.getTimeInMillis();

                gregorianCalendar2.set(Calendar.HOUR_OF_DAY, 23);
                gregorianCalendar2.set(Calendar.MINUTE, 59);
                gregorianCalendar2.set(Calendar.SECOND, 59);
                long endTime = gregorianCalendar2.getTimeInMillis();

                String criteria = null;
                int daynumber=gregorianCalendar1.get(Calendar.DAY_OF_MONTH);
                int monthnumber=gregorianCalendar1.get(Calendar.MONTH);
                if(siteCriteriaAsString!=null && !siteCriteriaAsString.equals("")){
                    // Drill-down criteria: overdue, pending and created within that day. The
                    // site/group text is prefixed only when it is non-empty.
                    criteria = "[" + siteCriteriaAsString + ",{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},{\"field\":\"created_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\"" + startTime + "\"},{\"field\":\"created_time\",\"condition\":\"LT\",\"logical_operator\":\"and\",\"value\":\"" + endTime + "\"}]";
                }
                else{
                criteria = "[{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},{\"field\":\"created_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\"" + startTime + "\"},{\"field\":\"created_time\",\"condition\":\"LT\",\"logical_operator\":\"and\",\"value\":\"" + endTime + "\"}]";
                }


                JSONObject data = new JSONObject();
                int count = 0;
                // Days with no row keep a count of 0, so every day in the window produces a point.
                if(violatedAndCreatedMap.containsKey(daynumber)) {
                    count = violatedAndCreatedMap.get(daynumber);
                }
                data.put("label", String.valueOf(daynumber));
                data.put("value", String.valueOf(count));
                data.put("criteria", criteria);
                data.put("filter_by", overDueFilter);

                violatedAndCreatedData.put(data);
            }

            dataSet.put(new JSONObject().put("series_name", SDResourceBundle.getI18nMsg("sdp.dashboard.slaviolated")).put("data", violatedAndCreatedData));

            //NON VIOLATED AND CREATED
            JSONObject createdAndNonViolatedListInfo =getListInfoForRequestWidgets(apiRequest); ;
            // The second list info is built from scratch, so the first call's criteria and filter
            // do not carry over.
            JSONArray createdAndNonViolatedSearchCriteria = createdAndNonViolatedListInfo.optJSONArray("search_criteria");
            siteCriteriaAsString=createdAndNonViolatedListInfo.optString("site_criteria_as_str");
            createdAndNonViolatedListInfo.remove("site_criteria_as_str");
            JSONArray nonviolatedAndCreated = new JSONArray();
            createdAndNonViolatedListInfo.put("start_index", 1);
            createdAndNonViolatedListInfo.put("end_index", 100);
            createdAndNonViolatedListInfo.put("row_count", 100);
            createdAndNonViolatedListInfo.put("get_total_count", true);
            createdAndNonViolatedListInfo.put("group_by", new JSONArray().put("created_time:day").put("is_overdue"));
            // Same window start as the first call, plus is_overdue false, so this call counts the
            // non-violated requests.
            createdAndNonViolatedSearchCriteria.put(start_createdtime_crit);
            JSONObject overdue_crit = new JSONObject();
            overdue_crit.put("field", "is_overdue");
            overdue_crit.put("condition", "is");
            overdue_crit.put("value", "false");
            overdue_crit.put("logical_operator", "and");
            createdAndNonViolatedSearchCriteria.put(overdue_crit);
            createdAndNonViolatedListInfo.put("search_criteria", createdAndNonViolatedSearchCriteria);
            // The points of this series carry the same all-requests filter that the call uses.
            final JSONObject allRequestsFilter = new JSONObject();
            allRequestsFilter.put("name", isTechnician ? "All_Requests" : requesterFilters.get("All_Requests"));
            createdAndNonViolatedListInfo.put("filter_by", allRequestsFilter);
            APIRequest newapiRequest1 = SDPAPIUtil.invokeListAPICall("request", createdAndNonViolatedListInfo, null, apiRequest.userId, false, false);
            JSONObject apiResultJson1 = newapiRequest1.result.getResultJSON(EntityOperation.GET);
            JSONArray jsonArray1 = apiResultJson1.getJSONArray("requests");
            JSONArray nonviolatedAndCreatedData = new JSONArray();
            HashMap<Integer, Integer> nonviolatedAndCreatedMap = new HashMap<>();
            for (int i = 0; i < jsonArray1.length(); i++) {
                String criteria = null;
                JSONObject obj = jsonArray1.getJSONObject(i);
                String count = String.valueOf(obj.getLong("id:count"));
                String label = String.valueOf(obj.getLong("created_time:day"));
                nonviolatedAndCreatedMap.put(Integer.parseInt(label), Integer.parseInt(count));
            }

            gregorianCalendar1 = new GregorianCalendar();
            gregorianCalendar1.setTimeInMillis(timeDiff);

            gregorianCalendar2 = new GregorianCalendar();
            gregorianCalendar2.setTimeInMillis(timeDiff);

            for (int i = 0; i <= xDays; i++) {
                if (i > 0) {
                    gregorianCalendar1.add(Calendar.DAY_OF_MONTH, 1);
                    gregorianCalendar2.add(Calendar.DAY_OF_MONTH, 1);
                }
                gregorianCalendar1.set(Calendar.HOUR_OF_DAY, 0);
                gregorianCalendar1.set(Calendar.MINUTE, 0);
                gregorianCalendar1.set(Calendar.SECOND, 0);
                long startTime = gregorianCalendar1.getTimeInMillis();

                gregorianCalendar2.set(Calendar.HOUR_OF_DAY, 23);
                gregorianCalendar2.set(Calendar.MINUTE, 59);
                gregorianCalendar2.set(Calendar.SECOND, 59);
                long endTime = gregorianCalendar2.getTimeInMillis();

                String criteria = null;
                int daynumber=gregorianCalendar1.get(Calendar.DAY_OF_MONTH);
                int monthnumber=gregorianCalendar1.get(Calendar.MONTH);
                if(siteCriteriaAsString!=null && !siteCriteriaAsString.equals("")){
                    criteria = "[" + siteCriteriaAsString + ",{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"false\"]},{\"field\":\"created_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\"" + startTime + "\"},{\"field\":\"created_time\",\"condition\":\"LT\",\"logical_operator\":\"and\",\"value\":\"" + endTime + "\"}]";
                }
                else{
                    criteria = "[{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"false\"]},{\"field\":\"created_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\"" + startTime + "\"},{\"field\":\"created_time\",\"condition\":\"LT\",\"logical_operator\":\"and\",\"value\":\"" + endTime + "\"}]";
                }

                JSONObject data = new JSONObject();
                int count = 0;
                if(nonviolatedAndCreatedMap.containsKey(daynumber)) {
                    count = nonviolatedAndCreatedMap.get(daynumber);
                }
                data.put("label", String.valueOf(daynumber));
                data.put("value", String.valueOf(count));
                data.put("criteria", criteria);
                data.put("filter_by", allRequestsFilter);
                nonviolatedAndCreatedData.put(data);
            }
            dataSet.put(new JSONObject().put("series_name", SDResourceBundle.getI18nMsg("sdp.dashboard.nonviolated.requests")).put("data", nonviolatedAndCreatedData));

            widget.put("widget_name", widgetName);
            widget.put("entity_path", "requests");

            widget.put("is_single_series", false);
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

    /**
     * Same layout as the received-in-last-X-days builder, but on completed_time and with the
     * All_Completed filter. One call adds is_overdue true and one adds false, and each is spread
     * over every day of the window. X comes from Request_Closed_In_Last_X_Days.
     */
    private APIResult getRequestsClosedInLastXDays(APIRequest apiRequest , String widgetName, boolean isTechnician) {
        JSONObject widget = new JSONObject();
        Long userId = apiRequest.userId;
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");
        try {
            HashMap<String, String> requesterFilters = getRequesterFilterView();
            Long widgetID = apiRequest.entityId;
            JSONObject widgetPropertyObj = DashBoardUtil.getInstance().getWidgetPropertyValue(widgetID.toString());
            String numberOfDays=(String)widgetPropertyObj.get("Request_Closed_In_Last_X_Days");
            Integer xDays = 20; // default X days when the widget setting is absent
            if (numberOfDays != null) {
                // An out-of-range value becomes 40 and the result is reduced by one, so the window
                // holds X days ending today. Example: 10 becomes 9, and each loop produces ten
                // points.
                xDays = Integer.valueOf(numberOfDays);
                if (xDays < 1 || xDays > 40) {
                    xDays = 40;
                }
                xDays = xDays - 1;
            }

            GregorianCalendar calendar = new GregorianCalendar();
            calendar.add(GregorianCalendar.DAY_OF_YEAR, -xDays);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

            long timeDiff = calendar.getTimeInMillis();

            JSONArray dataSet = new JSONArray();

            // completed_time criterion shared by both list calls below
            JSONObject start_completedtime_crit = new JSONObject();

            // List API for Violated
            //-------------------------
            {   // LIST API for True Criteria (Overdue = true)
                JSONObject completedAndViolatedlistInfo = getListInfoForRequestWidgets(apiRequest);
                // Each block reads and removes the site/group text from its own list info.
                JSONArray searchCriteria = completedAndViolatedlistInfo.optJSONArray("search_criteria");
                String siteCriteriaAsString = completedAndViolatedlistInfo.optString("site_criteria_as_str");
                completedAndViolatedlistInfo.remove("site_criteria_as_str");

                JSONArray groupByArray = new JSONArray().put("completed_time:day").put("is_overdue");
                completedAndViolatedlistInfo.put("group_by", groupByArray);


                // These fields are filled inside the first block, and the second block appends the
                // same object. The blocks must therefore stay in this order, or the second call
                // gets an empty criterion.
                start_completedtime_crit.put("field", "completed_time");
                start_completedtime_crit.put("condition", "GTE");
                start_completedtime_crit.put("value", timeDiff);
                start_completedtime_crit.put("logical_operator", "and");
                searchCriteria.put(start_completedtime_crit);

                JSONObject overdue_crit = new JSONObject();
                overdue_crit.put("field", "is_overdue");
                overdue_crit.put("condition", "is");
                overdue_crit.put("value", "true");
                overdue_crit.put("logical_operator", "and");
                searchCriteria.put(overdue_crit);

                completedAndViolatedlistInfo.put("search_criteria", searchCriteria);

                JSONObject allCompletedFilter = new JSONObject();
                // Both calls use the completed filter; the overdue split comes only from the
                // is_overdue term.
                allCompletedFilter.put("name", isTechnician ? "All_Completed" : requesterFilters.get("All_Completed"));
                completedAndViolatedlistInfo.put("filter_by",allCompletedFilter);

                APIRequest newapiRequest = SDPAPIUtil.invokeListAPICall("request", completedAndViolatedlistInfo, null, apiRequest.userId, false, false);
                JSONObject apiResultJson = newapiRequest.result.getResultJSON(EntityOperation.GET);
                JSONArray jsonArray = apiResultJson.getJSONArray("requests");

                JSONArray violatedAndCompletedData = new JSONArray();
                HashMap<Integer,Integer> violatedAndCompletedMap = new HashMap<>();
                // Keys are the numeric day value of completed_time, and counts are parsed from
                // id:count.
                for (int i=0;i<jsonArray.length();i++)
                {
                    JSONObject dataObject = new JSONObject();
                    String criteria = null;
                    JSONObject obj = jsonArray.getJSONObject(i);
                    String count = String.valueOf(obj.getLong("id:count"));
                    String label = String.valueOf(obj.getLong("completed_time:day"));
                    int t=Integer.parseInt(label);
                    violatedAndCompletedMap.put(t,Integer.parseInt(count));
                }
                GregorianCalendar dayStart = new GregorianCalendar();
                dayStart.setTimeInMillis(timeDiff);

                GregorianCalendar dayEnd = new GregorianCalendar();
                dayEnd.setTimeInMillis(timeDiff);
                // Same day walk as the received variant. Calendar.DATE is the same field as
                // DAY_OF_MONTH.
                for(int i=0; i<=xDays;i++) {
                    if (i > 0) {
                        dayStart.add(GregorianCalendar.DATE, 1);
                        dayEnd.add(GregorianCalendar.DATE, 1);
                    }
                    dayStart.set(Calendar.HOUR_OF_DAY, 0);
                    dayStart.set(Calendar.MINUTE, 0);
                    dayStart.set(Calendar.SECOND, 0);
                    long startTime = dayStart.getTimeInMillis();

                    dayEnd.set(Calendar.HOUR_OF_DAY, 23);
                    dayEnd.set(Calendar.MINUTE, 59);
                    dayEnd.set(Calendar.SECOND, 59);
                    long endTime = dayEnd.getTimeInMillis();
                    String criteria = null;

                    int daynumber = dayStart.get(Calendar.DATE);
                    int monthnumber = dayStart.get(Calendar.MONTH);

                    // Criteria = [{"logical_operator": "and","field": "is_overdue","condition": "is","values": ["true"]},{"logical_operator": "and","field": "status","condition": "in","values": ["$(is_completed)"]},{"field":"completed_time","condition":"GTE","logical_operator":"and","value":"$(day_start)"},{"field":"completed_time","condition":"LT","logical_operator":"and","value":"$(day_end)"}]
                    if ((siteCriteriaAsString != null) && (!siteCriteriaAsString.equals(""))) {
                        criteria = "[" + siteCriteriaAsString + ",{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_completed)\"]},{\"field\":\"completed_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\"" + startTime + "\"},{\"field\":\"completed_time\",\"condition\":\"LT\",\"logical_operator\":\"and\",\"value\":\"" + endTime + "\"}]";
                    }
                    else {
                        criteria = "[{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_completed)\"]},{\"field\":\"completed_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\"" + startTime + "\"},{\"field\":\"completed_time\",\"condition\":\"LT\",\"logical_operator\":\"and\",\"value\":\"" + endTime + "\"}]";
                    }

                    JSONObject data = new JSONObject();
                    int count = 0;
                    // Days with no row get a count of 0.
                    if (violatedAndCompletedMap.containsKey(daynumber))
                    {
                        count = violatedAndCompletedMap.get(daynumber);
                    }

                    data.put("label", String.valueOf(daynumber));
                    data.put("value", String.valueOf(count));
                    data.put("criteria", criteria);
                    data.put("filter_by", allCompletedFilter);
                    violatedAndCompletedData.put(data);
                }
                dataSet.put(new JSONObject().put("series_name", SDResourceBundle.getI18nMsg("sdp.dashboard.slaviolated")).put("data", violatedAndCompletedData));
            }

            //--------------------------------------------------------------------------------------------

            {   // LIST API for False Criteria (Overdue = false)
                // The second block starts from a fresh list info, so none of the first block's
                // terms are carried over apart from the shared time criterion.
                JSONObject completedAndNonViolatedListInfo = getListInfoForRequestWidgets(apiRequest);
                JSONArray createdAndNonViolatedSearchCriteria = completedAndNonViolatedListInfo.optJSONArray("search_criteria");
                String siteCriteriaAsString = completedAndNonViolatedListInfo.optString("site_criteria_as_str");
                completedAndNonViolatedListInfo.remove("site_criteria_as_str");

                // These paging values repeat the defaults that getListInfoForRequestWidgets
                // already sets.
                completedAndNonViolatedListInfo.put("start_index", 1);
                completedAndNonViolatedListInfo.put("end_index", 100);
                completedAndNonViolatedListInfo.put("row_count", 100);
                completedAndNonViolatedListInfo.put("get_total_count", true);

                JSONArray groupByArray = new JSONArray().put("completed_time:day").put("is_overdue");
                completedAndNonViolatedListInfo.put("group_by", groupByArray);

                createdAndNonViolatedSearchCriteria.put(start_completedtime_crit);

                JSONObject nonViolatedCriteria = new JSONObject();
                nonViolatedCriteria.put("field", "is_overdue");
                nonViolatedCriteria.put("condition", "is");
                nonViolatedCriteria.put("value", "false");
                nonViolatedCriteria.put("logical_operator", "and");
                createdAndNonViolatedSearchCriteria.put(nonViolatedCriteria);

                completedAndNonViolatedListInfo.put("search_criteria", createdAndNonViolatedSearchCriteria);


                JSONObject allCompletedFilter = new JSONObject();
                allCompletedFilter.put("name", isTechnician ? "All_Completed" : requesterFilters.get("All_Completed"));
                completedAndNonViolatedListInfo.put("filter_by", allCompletedFilter);

                APIRequest newapiRequest = SDPAPIUtil.invokeListAPICall("request", completedAndNonViolatedListInfo, null, apiRequest.userId, false, false);
                JSONObject apiResultJson = newapiRequest.result.getResultJSON(EntityOperation.GET);
                JSONArray jsonArray = apiResultJson.getJSONArray("requests");

                JSONArray violatedAndCompletedData = new JSONArray();
                HashMap<Integer, Integer> violatedAndCompletedMap = new HashMap<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    String count = String.valueOf(obj.getLong("id:count"));
                    String label = String.valueOf(obj.getLong("completed_time:day"));
                    int t = Integer.parseInt(label);
                    violatedAndCompletedMap.put(t, Integer.parseInt(count));
                }

                GregorianCalendar dayStart = new GregorianCalendar();
                dayStart.setTimeInMillis(timeDiff);

                GregorianCalendar dayEnd = new GregorianCalendar();
                dayEnd.setTimeInMillis(timeDiff);
                for (int i = 0; i <= xDays; i++) {
                    if (i > 0) {
                        dayStart.add(GregorianCalendar.DATE, 1);
                        dayEnd.add(GregorianCalendar.DATE, 1);
                    }
                    dayStart.set(Calendar.HOUR_OF_DAY, 0);
                    dayStart.set(Calendar.MINUTE, 0);
                    dayStart.set(Calendar.SECOND, 0);
                    long startTime = dayStart.getTimeInMillis();

                    dayEnd.set(Calendar.HOUR_OF_DAY, 23);
                    dayEnd.set(Calendar.MINUTE, 59);
                    dayEnd.set(Calendar.SECOND, 59);
                    long endTime = dayEnd.getTimeInMillis();
                    String criteria = null;

                    int daynumber = dayStart.get(Calendar.DATE);
                    int monthnumber = dayStart.get(Calendar.MONTH);

                    // Criteria = [{"logical_operator": "and","field": "is_overdue","condition": "is","values": ["false"]},{"logical_operator": "and","field": "status","condition": "in","values": ["$(is_completed)"]},{"field":"completed_time","condition":"GTE","logical_operator":"and","value":"$(day_start)"},{"field":"completed_time","condition":"LT","logical_operator":"and","value":"$(day_end)"}]
                    if ((siteCriteriaAsString != null) && (!siteCriteriaAsString.equals(""))) {
                        criteria = "[" + siteCriteriaAsString + ",{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"false\"]},{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_completed)\"]},{\"field\":\"completed_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\"" + startTime + "\"},{\"field\":\"completed_time\",\"condition\":\"LT\",\"logical_operator\":\"and\",\"value\":\"" + endTime + "\"}]";
                    } else {
                        criteria = "[{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"false\"]},{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_completed)\"]},{\"field\":\"completed_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\"" + startTime + "\"},{\"field\":\"completed_time\",\"condition\":\"LT\",\"logical_operator\":\"and\",\"value\":\"" + endTime + "\"}]";
                    }

                    JSONObject data = new JSONObject();
                    int count = 0;
                    if (violatedAndCompletedMap.containsKey(daynumber)) {
                        count = violatedAndCompletedMap.get(daynumber);
                    }

                    data.put("label", String.valueOf(daynumber));
                    data.put("value", String.valueOf(count));
                    data.put("criteria", criteria);
                    data.put("filter_by", allCompletedFilter);
                    violatedAndCompletedData.put(data);
                }
                dataSet.put(new JSONObject().put("series_name", SDResourceBundle.getI18nMsg("sdp.dashboard.nonviolated.requests")).put("data", violatedAndCompletedData));
            }

            widget.put("widget_name", widgetName);
            widget.put("entity_path", "requests");
            widget.put("is_single_series", false);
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
                for (EntityMessages msg : msgs)
                {
                    if (MessageType.SUCCESS != msg.getFinalStatus())
                    {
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
     * Counts in-progress requests whose due_by_time falls within the next Range1, Range2 and
     * Range3 minutes, one point per range and each from a separate list call. The ranges are read
     * from widget properties. All three windows start at the same instant, so they are nested, not
     * consecutive.
     */
    private APIResult getRequestsApprochingSLA(APIRequest apiRequest , String widgetName, boolean isTechnician) {
        JSONObject widget = new JSONObject();
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");
        JSONArray dataSet = new JSONArray();
        try {
            HashMap<String, String> requesterFilters = getRequesterFilterView();
            Long widgetID = apiRequest.entityId;

            JSONObject widgetPropertyObj = DashBoardUtil.getInstance().getWidgetPropertyValue(widgetID.toString());
            String range1=(String)widgetPropertyObj.get("Range1");
            String range2=(String)widgetPropertyObj.get("Range2");
            String range3=(String)widgetPropertyObj.get("Range3");

            // Integer.parseInt throws on a missing or non-numeric value, which ends in the catch.
            // Numeric values outside 1..360 fall back to 60, 120 and 180.
            int R1 = Integer.parseInt(range1);
            int R2 = Integer.parseInt(range2);
            int R3 = Integer.parseInt(range3);

            if(R1<1 || R1>360){R1=60;}
            if(R2<1 || R2>360){R2=120;}
            if(R3<1 || R3>360){R3=180;}

            JSONObject overDueFilter = new JSONObject();
            // Used only as the filter_by of the returned points; the list calls below are sent
            // without a filter.
            overDueFilter.put("name", isTechnician ? "Overdue_System_Today" :requesterFilters.get("Overdue_System_Today") );

            // Lets the loop fetch Range1 to Range3 by building the key from its counter.
            HashMap rangeMap = new HashMap<>();
            rangeMap.put("Range1",R1);
            rangeMap.put("Range2",R2);
            rangeMap.put("Range3",R3);

            {
                JSONObject approachingSLAListInfo = getListInfoForRequestWidgets(apiRequest);
                JSONArray approachingSLASearchCriteria = approachingSLAListInfo.optJSONArray("search_criteria");
                String siteCriteriaAsString = approachingSLAListInfo.optString("site_criteria_as_str");
                approachingSLAListInfo.remove("site_criteria_as_str");

                // Read once, so all three windows share the same start.
                long start_time = System.currentTimeMillis(); // current time
                for (int i=1;i<=3;i++) {

                    String slaSearchCriteriaAsString = "" + siteCriteriaAsString; // new String
                    JSONObject slaListInfo = new JSONObject(approachingSLAListInfo);   // new JSONOBject
                    JSONArray slaSearchCriteria = new JSONArray(); // new JSONAray
                    // Copies each base site/group term into a fresh array, so one range's time
                    // terms do not reach the next range's call.
                    if (approachingSLASearchCriteria.length() > 0) {
                        for (int j = 0; j < approachingSLASearchCriteria.length(); j++) {
                            slaSearchCriteria.put(approachingSLASearchCriteria.optJSONObject(j));
                        }
                    }


                    // Converts minutes to milliseconds in int arithmetic; the 360 cap keeps the
                    // product at 21,600,000 at most. Example: 90 minutes gives end_time =
                    // start_time + 5,400,000.
                    int range = (Integer) rangeMap.get("Range" + i); //range in Minutes
                    long end_time = start_time + (range * 60 * 1000); //milli seconds

                    JSONObject start_duebytime_crit = new JSONObject();
                    start_duebytime_crit.put("field", "due_by_time");
                    start_duebytime_crit.put("condition", "GTE");
                    start_duebytime_crit.put("value", start_time);
                    start_duebytime_crit.put("logical_operator", "and");
                    slaSearchCriteria.put(start_duebytime_crit);


                    // The separator is left out when there is no site/group text, so the string
                    // never starts with a comma.
                    String separator = slaSearchCriteriaAsString.length() > 0 ? "," : "";
                    slaSearchCriteriaAsString = slaSearchCriteriaAsString + separator + start_duebytime_crit.toString();

                    JSONObject end_duebytime_crit = new JSONObject();
                    end_duebytime_crit.put("field", "due_by_time");
                    end_duebytime_crit.put("condition", "LT");
                    end_duebytime_crit.put("value", end_time);
                    end_duebytime_crit.put("logical_operator", "and");
                    slaSearchCriteria.put(end_duebytime_crit);

                    slaSearchCriteriaAsString = slaSearchCriteriaAsString + "," + end_duebytime_crit;
                    slaListInfo.put("search_criteria", slaSearchCriteria);

                    JSONObject crit1 = new JSONObject();
                    crit1.put("field", "status.in_progress");
                    crit1.put("condition", "in");
                    crit1.put("value", "true");
                    crit1.put("logical_operator", "and");
                    slaSearchCriteria.put(crit1);

                    // The drill-down text carries the same four extra terms as the list call, in
                    // the same order.
                    slaSearchCriteriaAsString = slaSearchCriteriaAsString + "," + crit1.toString();

                    JSONObject crit2 = new JSONObject();
                    crit2.put("field", "status.stop_timer");
                    crit2.put("condition", "is");
                    crit2.put("value", "false");
                    crit2.put("logical_operator", "and");
                    slaSearchCriteria.put(crit2);

                    slaSearchCriteriaAsString = slaSearchCriteriaAsString + "," + crit2.toString();
                    slaListInfo.put("search_criteria", slaSearchCriteria);
                    // Only the total count is used, so one row per page is requested.
                    slaListInfo.put("row_count", "1");
                    slaListInfo.put("get_total_count", "true");

                    APIRequest newapiRequest = SDPAPIUtil.invokeListAPICall("request", slaListInfo, null, apiRequest.userId, false, false);
                    JSONObject apiResultJson = newapiRequest.result.getResultJSON(EntityOperation.GET);
                    JSONArray jsonArray = apiResultJson.getJSONArray("requests");
                    // The count is taken from the total_count key of slaListInfo as it stands
                    // after the call; the returned requests array is not read.
                    Long count = (Long) slaListInfo.get("total_count");
                    JSONObject dataObj1 =new JSONObject();
                    dataObj1.put("value", count);
                    dataObj1.put("label", range + " " + SDResourceBundle.getI18nMsg("common.mins"));
                    dataObj1.put("criteria", "["+slaSearchCriteriaAsString+"]");
                    dataObj1.put("filter_by", overDueFilter);
                    dataSet.put(dataObj1);
                }
            }

            widget.put("widget_name", widgetName);
            widget.put("entity_path", "requests");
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
                for (EntityMessages msg : msgs)
                {
                    if (MessageType.SUCCESS != msg.getFinalStatus())
                    {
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
	 * OLA counterpart of the approaching-SLA builder. It counts three nested windows on
	 * ola_due_by_time starting from now, each through its own list call with row_count 1 and the
	 * OLA_Overdue_System_Today filter. Unlike the SLA version, the call adds no status terms, and
	 * the filter is sent with the call as well as returned on each point.
	 */
	private APIResult getRequestsApproachingOLA(APIRequest apiRequest, String widgetName)
	{
		JSONObject widget = new JSONObject();
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");
		JSONArray dataSet = new JSONArray();
		try
		{
			Long widgetID = apiRequest.entityId;
			JSONObject widgetPropertyObj = DashBoardUtil.getInstance().getWidgetPropertyValue(widgetID.toString());
			String range1 = (String) widgetPropertyObj.get("Range1");
			String range2 = (String) widgetPropertyObj.get("Range2");
			String range3 = (String) widgetPropertyObj.get("Range3");
			int R1 = Integer.parseInt(range1);
			int R2 = Integer.parseInt(range2);
			int R3 = Integer.parseInt(range3);
			// Same bounds and fallbacks as the SLA version, written as negated range checks.
			if (!(R1 >= 1 && R1 <= 360))
			{
				R1 = 60;
			}
			if (!(R2 >= 1 && R2 <= 360))
			{
				R2 = 120;
			}
			if (!(R3 >= 1 && R3 <= 360))
			{
				R3 = 180;
			}
			JSONObject olaOverDueFilter = new JSONObject();
			olaOverDueFilter.put("name", "OLA_Overdue_System_Today");
			HashMap rangeMap = new HashMap();
			rangeMap.put("Range1", R1);
			rangeMap.put("Range2", R2);
			rangeMap.put("Range3", R3);
			JSONObject olaApproachingViolationListInfo = getListInfoForRequestWidgets(apiRequest);

			JSONArray olaApproachingViolationSearchCriteria = olaApproachingViolationListInfo.optJSONArray("search_criteria");
			String siteCriteriaAsString = olaApproachingViolationListInfo.optString("site_criteria_as_str");
			olaApproachingViolationListInfo.remove("site_criteria_as_str");
			long start_time = System.currentTimeMillis();
			for (int i = 1; i <= 3; i++)
			{
				// A new object and a fresh criteria array for each range keep earlier ranges' time
				// terms out of later calls.
				JSONObject olaListInfo = new JSONObject(olaApproachingViolationListInfo);
				JSONArray olaSearchCriteria = new JSONArray();
				if (olaApproachingViolationSearchCriteria.length() > 0)
				{

					for (int j = 0; j < olaApproachingViolationSearchCriteria.length(); j++)
					{
						olaSearchCriteria.put(olaApproachingViolationSearchCriteria.optJSONObject(j));
					}
				}
				int range = (Integer) rangeMap.get("Range" + i);
				long end_time = start_time + (range * 60 * 1000);
				JSONObject start_duebytime_crit = new JSONObject();
				start_duebytime_crit.put("field", "ola_due_by_time");
				start_duebytime_crit.put("condition", "GTE");
				start_duebytime_crit.put("value", start_time);
				start_duebytime_crit.put("logical_operator", "and");
				olaSearchCriteria.put(start_duebytime_crit);
				JSONObject end_duebytime_crit = new JSONObject();
				end_duebytime_crit.put("field", "ola_due_by_time");
				end_duebytime_crit.put("condition", "LT");
				end_duebytime_crit.put("value", end_time);
				end_duebytime_crit.put("logical_operator", "and");
				olaSearchCriteria.put(end_duebytime_crit);
				olaListInfo.put("search_criteria", olaSearchCriteria);

				olaListInfo.put("row_count", "1"); // only the total count is read, so one row is enough
				olaListInfo.put("get_total_count", "true");
				olaListInfo.put("filter_by", olaOverDueFilter);
				APIRequest newapiRequest = SDPAPIUtil.invokeListAPICall("request", olaListInfo, null, apiRequest.userId, false, false);
				JSONObject apiResultJson = newapiRequest.result.getResultJSON(EntityOperation.GET);
				apiResultJson.getJSONArray("requests");
				Long count = (Long) olaListInfo.get("total_count");
				// This value is overwritten by the if/else below in every case. The drill-down
				// string holds only the site/group text and the two ola_due_by_time terms, with
				// the times quoted as strings.
				String criteria = olaSearchCriteria.toString();
				JSONObject dataObj1 = new JSONObject();
				dataObj1.put("value", count);
				dataObj1.put("label", range + " " + SDResourceBundle.getI18nMsg("common.mins"));
				if (siteCriteriaAsString != null && !siteCriteriaAsString.equals(""))
				{
					criteria = "[" + siteCriteriaAsString + ",{\"field\":\"ola_due_by_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\"" + start_time + "\"},{\"field\":\"ola_due_by_time\",\"condition\":\"LT\",\"logical_operator\":\"and\",\"value\":\"" + end_time + "\"}]";
				}
				else
				{
					criteria = "[{\"field\":\"ola_due_by_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\"" + start_time + "\"},{\"field\":\"ola_due_by_time\",\"condition\":\"LT\",\"logical_operator\":\"and\",\"value\":\"" + end_time + "\"}]";
				}
				dataObj1.put("criteria", criteria);
				dataObj1.put("filter_by", olaOverDueFilter);
				dataSet.put(dataObj1);
			}
			widget.put("widget_name", widgetName);
			widget.put("entity_path", "requests");
			widget.put("is_single_series", true);
			widget.put("data_set", dataSet);
			response.setData(widget);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			em.addFailure(ex);
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
		finally
		{
			if (apiRequest.er.getMessages() != null)
			{
				boolean hasFailure = false;
				List<EntityMessages> msgs = apiRequest.er.getMessages();
				for (EntityMessages msg : msgs)
				{
					if (!MessageType.SUCCESS.equals(msg.getFinalStatus()))
					{
						hasFailure = true;
					}
				}
				if (hasFailure)
				{
					response.addMessages(apiRequest.er.getMessages());
				}
				else
				{
					response.addMessages(em);
				}
			}
			else
			{
				response.addMessages(em);
			}
		}
		return new APIResult(response);
	}

	/**
	 * Counts open requests created within the last TIME_PERIOD months, grouped by ola_status. It
	 * returns two one-point series: the count whose status is the Violated OLA status, and the
	 * total across all statuses. The drill-down criteria use the $(OLA_TIMER) placeholder rather
	 * than the computed date.
	 */
	private APIResult getOLAViolatedRequests(APIRequest apiRequest, String widgetName)
	{
		JSONObject widget = new JSONObject();
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");
		JSONArray dataSet = new JSONArray();

		try
		{			
			JSONObject olaViolatedListInfo = getListInfoForRequestWidgets(apiRequest);

			JSONArray createdAndNonViolatedSearchCriteria = olaViolatedListInfo.optJSONArray("search_criteria");
			String siteCriteriaAsString = olaViolatedListInfo.optString("site_criteria_as_str");
			olaViolatedListInfo.remove("site_criteria_as_str");
			JSONArray group_by = new JSONArray();
			group_by.put("ola_status");
			olaViolatedListInfo.put("group_by", group_by);
			JSONObject openFilter = new JSONObject();
			// Open_System is used for every user; this builder does not consult the requester
			// filter map.
			openFilter.put("name", "Open_System");
			olaViolatedListInfo.put("filter_by", openFilter);
			// The period is in months, with 12 passed as the fallback argument. A non-numeric
			// value makes parseInt throw into the catch.
			Integer time_period = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("TIME_PERIOD", "OLA_VIOLATED_REQUESTS", "12"));
			java.util.Calendar calendar = Calendar.getInstance();
			// Subtracting the months from now gives the lower bound; 12 gives the same date one
			// year back.
			calendar.add(Calendar.MONTH, -time_period);
			JSONObject dateCriteria = new JSONObject();
			dateCriteria.put("field", "created_time");
			dateCriteria.put("condition", "gt");
			dateCriteria.put("value", calendar.getTimeInMillis());
			dateCriteria.put("logical_operator", "and");
			
			createdAndNonViolatedSearchCriteria.put(dateCriteria);
			
			olaViolatedListInfo.put("search_criteria", createdAndNonViolatedSearchCriteria);
			APIRequest newapiRequest = SDPAPIUtil.invokeListAPICall("request", olaViolatedListInfo, null, apiRequest.userId, false, false);
			
			JSONObject apiResultJson = newapiRequest.result.getResultJSON(EntityOperation.GET);
			JSONArray jsonArray = apiResultJson.getJSONArray("requests");
			
			JSONArray olaViolatedSeriesData = new JSONArray();
			JSONObject olaViolatedData = new JSONObject();
			// Id of the OLA status named Violated, compared as text with each row's ola_status
			// value.
			Long olaViolatedStatusId = HdServiceDeskUtil.getInstance().getOLAStatusId("Violated");
			String violatedCriteria = null, openCriteria = null;
			int total_count = 0, olaViolatedCount = 0;

			// Example: a row for the Violated id with count 3 and a row for another status with
			// count 4 give olaViolatedCount 3 and total_count 7. A later row for the same Violated
			// id would replace the violated count, not add to it.
			if ((jsonArray != null) && (!jsonArray.isEmpty()))
			{

				for (int i = 0; i < jsonArray.length(); i++)
				{
					JSONObject obj = jsonArray.getJSONObject(i);
					String count = String.valueOf(obj.getLong("id:count"));
					total_count += Integer.parseInt(count);
					String ola_status = obj.optString("ola_status");
					if (ola_status != null && ola_status.equals(olaViolatedStatusId.toString()))
					{
						olaViolatedCount = Integer.parseInt(count);
					}
				}
			}
			// criteria is added only when the count is positive, so a zero point has no
			// drill-down.
			if (olaViolatedCount > 0)
			{
				if (siteCriteriaAsString != null && (!siteCriteriaAsString.equals("")))
				{
					violatedCriteria = "[" + siteCriteriaAsString + ",{\"logical_operator\": \"and\",\"field\": \"ola_status\",\"condition\": \"is\",\"value\": \"" + olaViolatedStatusId + "\"},{\"logical_operator\": \"and\",\"field\": \"created_time\",\"condition\": \"gt\",\"values\": [\"$(OLA_TIMER)\"]}]";
				}
				else
				{
					violatedCriteria = "[{\"logical_operator\": \"and\",\"field\": \"ola_status\",\"condition\": \"is\",\"value\": \"" + olaViolatedStatusId + "\"},{\"logical_operator\": \"and\",\"field\": \"created_time\",\"condition\": \"gt\",\"values\": [\"$(OLA_TIMER)\"]}]";
				}
				olaViolatedData.put("criteria", violatedCriteria);
			}
			olaViolatedData.put("label", SDResourceBundle.getI18nMsg("request.olaviolated"));
			olaViolatedData.put("value", olaViolatedCount);
			olaViolatedData.put("filter_by", openFilter);
			olaViolatedSeriesData.put(olaViolatedData);

			JSONObject data1 = new JSONObject();
			// Series names here are fixed English text, not resource lookups.
			data1.put("series_name", "OLA violated");
			data1.put("data", olaViolatedSeriesData);
			dataSet.put(data1);
			
			JSONObject openData = new JSONObject();
			if (total_count > 0)
			{
				if (siteCriteriaAsString != null && (!siteCriteriaAsString.equals("")))
				{
					openCriteria = "[" + siteCriteriaAsString + ",{\"logical_operator\": \"and\",\"field\": \"created_time\",\"condition\": \"gt\",\"values\": [\"$(OLA_TIMER)\"]}]";
				}
				else
				{
					openCriteria = "[{\"logical_operator\": \"and\",\"field\": \"created_time\",\"condition\": \"gt\",\"values\": [\"$(OLA_TIMER)\"]}]";
				}
				openData.put("criteria", openCriteria);
			}
			JSONArray openSeriesData = new JSONArray();
			openData.put("label", "Open");
			openData.put("value", total_count);
			openData.put("filter_by", openFilter);
			openSeriesData.put(openData);

			JSONObject data2 = new JSONObject();
			data2.put("series_name", "Open");
			data2.put("data", openSeriesData);
			dataSet.put(data2);
			widget.put("widget_name", widgetName);
			widget.put("entity_path", "requests");
			widget.put("is_single_series", false);
			widget.put("data_set", dataSet);
			response.setData(widget);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			em.addFailure(ex);
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
		finally
		{
			if (apiRequest.er.getMessages() != null)
			{
				boolean hasFailure = false;
				List<EntityMessages> msgs = apiRequest.er.getMessages();
				for (EntityMessages msg : msgs)
				{
					if (!MessageType.SUCCESS.equals(msg.getFinalStatus()))
					{
						hasFailure = true;
					}
				}
				if (hasFailure)
				{
					response.addMessages(apiRequest.er.getMessages());
				}
				else
				{
					response.addMessages(em);
				}
			}
			else
			{
				response.addMessages(em);
			}
		}
		return new APIResult(response);
	}

	/**
	 * Counts OLA-violated requests per OLA group. The widget name is passed to the list info
	 * builder so group filters target ola_group, an ola_group_violation true term is added, and
	 * rows are grouped by ola_group.name. Each row becomes one point labelled with the group name.
	 */
	private APIResult getOLAViolationByGroup(APIRequest apiRequest, String widgetName)
	{
		JSONObject widget = new JSONObject();
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");
		JSONArray dataSet = new JSONArray();

		try
		{
			JSONObject olaViolatedListInfo = getListInfoForRequestWidgets(apiRequest, widgetName);
			/**
			 * Need to add a criteria for ola_group_violation is true to get ola
			 * group violation count
			 */
			JSONArray createdAndNonViolatedSearchCriteria = olaViolatedListInfo.optJSONArray("search_criteria");
			JSONObject violationCriteria = new JSONObject();
			violationCriteria.put("field", "ola_group_violation");
			violationCriteria.put("value", "true");
			violationCriteria.put("condition", "is");
			violationCriteria.put("logical_operator", "and");
			
			createdAndNonViolatedSearchCriteria.put(violationCriteria);
			
			// Read after the violation term is appended, but the text was fixed by
			// getListInfoForRequestWidgets, so it holds only the site and group terms.
			String siteCriteriaAsString = olaViolatedListInfo.optString("site_criteria_as_str");
			olaViolatedListInfo.remove("site_criteria_as_str");
			JSONArray group_by = new JSONArray();
			group_by.put("ola_group.name");
			olaViolatedListInfo.put("group_by", group_by);
			JSONObject olaOverDueFilter = new JSONObject();
			olaOverDueFilter.put("name", "OLA_Overdue_System");
			
			olaViolatedListInfo.put("filter_by", olaOverDueFilter);
			APIRequest newapiRequest = SDPAPIUtil.invokeListAPICall("request", olaViolatedListInfo, null, apiRequest.userId, false, false);
			JSONObject apiResultJson = newapiRequest.result.getResultJSON(EntityOperation.GET);
			JSONArray jsonArray = apiResultJson.getJSONArray("requests");

			if ((jsonArray != null) && (!jsonArray.isEmpty()))
			{
				for (int i = 0; i < jsonArray.length(); i++)
				{
					JSONObject dataObj = new JSONObject();
					String criteria = null;
					JSONObject obj = jsonArray.getJSONObject(i);
					String count = String.valueOf(obj.getLong("id:count"));
					String groupName = obj.optString("ola_group.name");
					if (groupName != null)
					{
						dataObj.put("label", groupName);
						if (siteCriteriaAsString != null && (!siteCriteriaAsString.equals("")))
						{
							// JSONObject.quote produces a quoted, escaped JSON string, so a group
							// name containing quotes or backslashes keeps the criteria text valid.
							criteria = "[" + siteCriteriaAsString + ",{\"field\": \"ola_group.name\",\"condition\": \"in\", \"values\": [" + JSONObject.quote(groupName) + "],\"logical_operator\": \"and\"},{\"field\": \"ola_group_violation\",\"condition\": \"is\", \"values\": [\"true\"],\"logical_operator\": \"and\"}]";
						}
						else
						{
							criteria = "[{\"field\": \"ola_group.name\",\"condition\": \"in\", \"values\": [" + JSONObject.quote(groupName) + "],\"logical_operator\": \"and\"},{\"field\": \"ola_group_violation\",\"condition\": \"is\", \"values\": [\"true\"],\"logical_operator\": \"and\"}]";
						}
					}
					// The count is stored as a string here, as in most of the list-based builders.
					dataObj.put("value", count);
					dataObj.put("criteria", criteria);
					dataObj.put("filter_by", olaOverDueFilter);
					dataSet.put(dataObj);
				}
			}
			widget.put("widget_name", widgetName);
			widget.put("entity_path", "requests");
			widget.put("is_single_series", true);
			widget.put("data_set", dataSet);
			response.setData(widget);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			em.addFailure(ex);
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
		finally
		{
			if (apiRequest.er.getMessages() != null)
			{
				boolean hasFailure = false;
				List<EntityMessages> msgs = apiRequest.er.getMessages();
				for (EntityMessages msg : msgs)
				{
					if (!MessageType.SUCCESS.equals(msg.getFinalStatus()))
					{
						hasFailure = true;
					}
				}
				if (hasFailure)
				{
					response.addMessages(apiRequest.er.getMessages());
				}
				else
				{
					response.addMessages(em);
				}
			}
			else
			{
				response.addMessages(em);
			}
		}
		return new APIResult(response);
	}

    /**
     * Returns two series: open unassigned requests and all open requests, each from a list call
     * grouped by status, with one point per returned row. When a call returns no rows, a single
     * zero point without criteria or filter stands in.
     */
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
            unassignedOpenListInfo.remove("site_criteria_as_str");
            JSONArray group_by = new JSONArray();
            group_by.put("status");
            unassignedOpenListInfo.put("group_by", group_by);
            // For both roles, the first call is limited to the status whose internal name is open.
            JSONObject status_crit = new JSONObject();
            status_crit.put("field","status.internal_name");
            status_crit.put("condition","is");
            status_crit.put("value","open");
            status_crit.put("logical_operator", "and");
            unassignedOpenSearchCriteria.put(status_crit);
            unassignedOpenListInfo.put("search_criteria", unassignedOpenSearchCriteria);
            JSONObject unAssignedFilter=new JSONObject();
            // Requesters get explicit pending and no-technician terms and send no filter_by; the
            // mapped filter name is attached only to the returned points. Technicians instead send
            // the Unassigned_System filter and no extra terms.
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
            // isAPICallSuccessfull guards the read of the result; a failed call leaves
            // apiResultJson null.
            JSONObject apiResultJson = SDPAPIUtil.isAPICallSuccessfull(newapiRequest) ? newapiRequest.result.getResultJSON(EntityOperation.GET) : null;
            JSONArray jsonArray = apiResultJson.optJSONArray("requests");
            JSONArray dataSet1 = new JSONArray();
                if (jsonArray != null && !jsonArray.isEmpty()) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject dataObj = new JSONObject();
                        String criteria=null;
                        JSONObject obj = jsonArray.getJSONObject(i);
                        String count = String.valueOf(obj.getLong("id:count"));
                        if(siteCriteriaAsString != null && !siteCriteriaAsString.equals("")){
                            // The drill-down uses the $(open_status) and $(none) placeholders, not
                            // the internal-name term sent to the API.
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
                    JSONObject dataObj = new JSONObject();
                    dataObj.put("label", SDResourceBundle.getI18nMsg("sdp.requests.common.unAssign"));
                    dataObj.put("value", "0");
                    dataSet1.put(dataObj);
                }
                JSONObject data1 = new JSONObject();
                data1.put("series_name", "UnAssigned");
                data1.put("data", dataSet1);
                dataSet.put(data1);

            // The second call is built from scratch, with the open filter only and no status term.
            JSONObject openListInfo = getListInfoForRequestWidgets(apiRequest);
            JSONArray openSearchCriteria = openListInfo.optJSONArray("search_criteria");
            siteCriteriaAsString = openListInfo.optString("site_criteria_as_str");
            openListInfo.remove("site_criteria_as_str");
            group_by = new JSONArray();
            group_by.put("status");
            openListInfo.put("group_by", group_by);
            JSONObject openFilter=new JSONObject();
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
            widget.put("is_single_series", false);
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

    /**
     * Returns an SLA-violated series and an Open series, one point each, from a single list call
     * under the open filter grouped by is_overdue. The open count is the sum of every row, and the
     * violated count is the row flagged is_overdue.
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
                        // optBoolean gives false when is_overdue is missing, so such rows count
                        // only toward the open total.
                        Boolean isOverdue = obj.optBoolean("is_overdue");
                        String count = String.valueOf(obj.getLong("id:count"));
                        openCount = openCount + Integer.parseInt(count);
                        if (isOverdue) {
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

                // Without site/group text, the open point's criteria stays null.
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
            // When the call fails, the widget object is set as data without any keys.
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
     * One point per distinct value of paramvalue among open requests, from a list call grouped by
     * that field under the open filter. Rows where the field is absent get the not-assigned label
     * and a drill-down on pending requests where the field is null; all others filter on field.id.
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
                    // Grouped rows carry the field as an object holding an id and a name.
                    JSONObject param_obj = obj.optJSONObject(paramvalue);
                    String name=null;
                    if (param_obj != null) {
                        Long id = param_obj.getLong("id");
                        name = param_obj.getString("name");
                        dataObj.put("label", name);
                        if(siteCriteriaAsString != null && !siteCriteriaAsString.equals("")) {
                            // Example for priority id 2: the last term is {"field": "priority.id",
                            // "condition": "in", "values": ["2"]}.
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

    
    // Builds the widget data for requests that are overdue in an SLA, grouped by the given parameter.
    private APIResult getSLAViolationRequestsByParameter(APIRequest apiRequest, String paramvalue, String widgetName, boolean isTechnician) {
        JSONObject widget = new JSONObject();
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");
        JSONArray dataSet = new JSONArray();
        try {
            HashMap<String,String> requesterFilters = getRequesterFilterView();
            JSONObject slaViolationByListInfo = getListInfoForRequestWidgets(apiRequest);
            slaViolationByListInfo.optJSONArray("search_criteria");
            String siteCriteriaAsString = slaViolationByListInfo.optString("site_criteria_as_str");
            slaViolationByListInfo.remove("site_criteria_as_str");
            // Rows are grouped by is_overdue and by the entity, so each row carries an overdue
            // flag and one entity. For group, the key is group.name, and each row's label is read
            // from that same key.
            JSONArray group_by = new JSONArray();
            group_by.put("is_overdue");
            if(paramvalue.equals("group")){
                group_by.put("group.name");
            }
            else{
                group_by.put(paramvalue);
            }
            slaViolationByListInfo.put("group_by",group_by);
            JSONObject overDueFilter = new JSONObject();
            // The overdue filter is sent with the call and reused as each point's filter_by.
            overDueFilter.put("name", isTechnician ? "Overdue_System" :requesterFilters.get("Overdue_System"));
            slaViolationByListInfo.put("filter_by", overDueFilter);
            APIRequest newapiRequest = SDPAPIUtil.invokeListAPICall("request", slaViolationByListInfo, null, apiRequest.userId, false, false);
            JSONObject apiResultJson = SDPAPIUtil.isAPICallSuccessfull(newapiRequest) ? newapiRequest.result.getResultJSON(EntityOperation.GET) : null;
            String criteria=null;
            if(apiResultJson!=null){
                JSONArray jsonArray = apiResultJson.optJSONArray("requests");
                if(jsonArray!=null){
                    for(int i=0;i<jsonArray.length();i++){
                        JSONObject dataObj = new JSONObject();
                        JSONObject obj = jsonArray.getJSONObject(i);
                        String count = String.valueOf(obj.getLong("id:count"));
                        if(paramvalue.equals("group")){
                            String groupName = obj.optString("group.name");
                            // A missing name or the text null counts as no group and gets the
                            // not-assigned label with a group-is-null drill-down.
                            if(groupName!=null && !groupName.equals("null")){
                            dataObj.put("label",groupName);
                            if(siteCriteriaAsString!=null && !siteCriteriaAsString.equals("")){
                                criteria = "["+siteCriteriaAsString+",{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},"
                                        + "{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},{\"field\": \"group.name\","
                                        + "\"condition\": \"in\", \"values\": ["+JSONObject.quote(groupName)+"],\"logical_operator\": \"and\"}]";}
                            else{
                                criteria = "[{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},"
                                        + "{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},{\"field\": \"group.name\","
                                        + "\"condition\": \"in\", \"values\": ["+JSONObject.quote(groupName)+"],\"logical_operator\": \"and\"}]";
                            }
                            }
                            else{
                                dataObj.put("label",SDResourceBundle.getI18nMsg("sdp.request.common.notassigned"));
                                if(siteCriteriaAsString!=null && !siteCriteriaAsString.equals("")){
                                    criteria = "["+siteCriteriaAsString+",{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},"
                                            + "{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},{\"field\": \"group\","
                                            + "\"condition\": \"is\", \"value\": null,\"logical_operator\": \"and\"}]";
                                }
                                else{
                                    criteria = "[{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},"
                                            + "{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},{\"field\": \"group\","
                                            + "\"condition\": \"is\", \"value\": null,\"logical_operator\": \"and\"}]";
                                }
                            }
                            
                        }else{
                            // Other parameters come back as objects with id and name; a missing
                            // object gives the not-assigned point.
                            JSONObject param_obj = obj.optJSONObject(paramvalue);
                            String name=null;
                            if(param_obj!=null){
                            Long id = param_obj.getLong("id");
                            name = param_obj.getString("name");
                            dataObj.put("label",name);
                            if(siteCriteriaAsString!=null && !siteCriteriaAsString.equals("")){
                            criteria = "["+siteCriteriaAsString+",{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},"
                                    + "{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},{\"field\": \""+paramvalue+".id\","
                                    + "\"condition\": \"in\", \"values\": [\""+id+"\"],\"logical_operator\": \"and\"}]";
                            }
                            else{
                                criteria = "[{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},"
                                    + "{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},{\"field\": \""+paramvalue+".id\","
                                    + "\"condition\": \"in\", \"values\": [\""+id+"\"],\"logical_operator\": \"and\"}]";
                            }
                            }
                            else{
                                dataObj.put("label",SDResourceBundle.getI18nMsg("sdp.request.common.notassigned"));
                                if(siteCriteriaAsString!=null && !siteCriteriaAsString.equals("")){
                                    criteria = "["+siteCriteriaAsString+",{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},"
                                            + "{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},{\"field\": \""+paramvalue+"\","
                                            + "\"condition\": \"is\", \"value\": null,\"logical_operator\": \"and\"}]";
                                    }
                                else{
                                    criteria = "[{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},"
                                            + "{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},{\"field\": \""+paramvalue+"\","
                                            + "\"condition\": \"is\", \"value\": null,\"logical_operator\": \"and\"}]";
                                }
                            }
                        }
                    // criteria is reassigned on every path above, so no value carries over from an
                    // earlier row.
                    dataObj.put("value",count);
                    dataObj.put("criteria",criteria);
                    dataObj.put("filter_by",overDueFilter);
                    dataSet.put(dataObj);
                    }
                }
            }
            widget.put("widget_name",widgetName);
            widget.put("entity_path", "requests");
            widget.put("is_single_series", true);
            widget.put("data_set",dataSet);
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
	 * Builds the request summary widget: counts of created, completed and overdue
	 * requests per day or per week over the selected period.
	 */
	private APIResult getRequestSummaryByTime(APIRequest apiRequest,String widgetName,boolean isTechnician) throws Exception {
		Map siteHash = null;
		JSONObject widget=new JSONObject();
		EntityMessages em=new EntityMessages();
		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");
		JSONArray dataSet=new JSONArray();
		try {
			HashMap<String,String> requesterFilters = getRequesterFilterView();
			String siteId = null;
			int [] monthDaysCount =  new int [] {31,28,31,30,31,30,31,31,30,31,30,31};
			JSONArray group =null;
		    JSONArray site = null;
		    // last_month is the default only when there is no input JSON. With input, optString
		    // returns the type text or an empty string, and an unmatched type adds no entries to
		    // the drill-down window maps.
		    String type = "last_month";
		    if(apiRequest.inputData.getInputJSON()!=null){
		    	JSONObject inputJson = apiRequest.inputData.getInputJSON();
		    	site = inputJson.optJSONArray("site");
		    	group = inputJson.optJSONArray("group");
		    	type = inputJson.optString("type");
		    }
		    if(site != null && !site.isEmpty() && site.length() > 0 ){
				JSONObject siteObj = (JSONObject) site.get(0);
				Long site_id = siteObj.getLong("id");
				siteId = site_id.toString();
			}
		    HashMap<Long,String> queueMap = new HashMap<Long,String>();
			if(group != null && !group.isEmpty() && group.length() > 0){
				Hashtable groupHash = com.adventnet.servicedesk.util.QueueUtil.getInstance().getAllQueues();
				for(int i=0;i<group.length();i++){
					JSONObject jObj = (JSONObject) group.get(i);
					Long id = jObj.getLong("id");
					String queuename = (String) groupHash.get(id);
					queueMap.put(id, queuename);
				}
			}
		    boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");	    
		    // Same site normalisation as the grouped-status builder: a missing or -2 site becomes
		    // -2, which is widened to 0 for admins or when restricted access is off.
		    if(siteId == null ||(siteId != null && siteId.equals("null")) || siteId == ""||(siteId != null && siteId.equals("-2"))){
		    	siteId ="-2";
		    	if(isAdmin || !ServiceDeskUtil.getInstance().isRestrictedAccess()){
		    		siteId = "0";
		    	}
		    }
		    
		    // Drill-down prefix for every point. It is computed from the request input,
		    // independently of the normalised siteId.
		    String site_criteria = getSiteGroupCriteriaAsString(apiRequest,widgetName);
			// date1 and date2 are the range bounds for the type. start_time and end_time keep
			// them, because the window maps below shift fromTime and toTime.
			Map fromtotimes = DateTime.determine_From_To_Times(type);
			Long fromTime = (Long)fromtotimes.get("date1");
			Long toTime = (Long)fromtotimes.get("date2");
			Long start_time = fromTime;
			Long end_time = toTime;
			HashMap<Integer, Long> starttime_map = new HashMap<Integer, Long>();
			HashMap<Integer, Long> endtime_map = new HashMap<Integer, Long>();
			// Monthly types get five weekly drill-down windows. toTime is first pulled back by the
			// month's length; week i then spans fromTime+7i days to that value plus 7(i+1) days,
			// and the fifth window runs from fromTime+28 days to the restored toTime. Example: in
			// a 30-day month whose toTime is the last millisecond, window 0 runs from fromTime to
			// fromTime+7 days-1 ms.
			if(type.equals("last_month") || type.equals("this_month")){
				int [] monthDaysCount1 =  new int [] {31,28,31,30,31,30,31,31,30,31,30,31};
				GregorianCalendar monthCal = new GregorianCalendar();
				monthCal.setTimeInMillis(fromTime);
				int monthnumber = monthCal.get(Calendar.MONTH);
				// Month 1 is February, since Calendar months count from 0, and a leap year gives
				// it 29 days.
				if(monthnumber == 1 && monthCal.isLeapYear(monthCal.get(Calendar.YEAR))){
				   monthDaysCount1[1] = 29;
				}
				int month_dayscount = monthDaysCount1[monthnumber];
			    Long from_Time = fromTime;
			    Long to_Time = toTime;
			    if(month_dayscount == 29){
					Long value29days = 2505600000L;
					toTime = toTime - value29days;
				}else if(month_dayscount == 30){
					Long value30days = 2592000000L;
					toTime = toTime - value30days;
				}else if(month_dayscount == 31){
					Long value31days = 2678400000L;
					toTime = toTime - value31days;
				}
				for(int i=0;i<5;i++){
					if(i > 3){
					     Long value28days = 2419200000L;
						from_Time = fromTime + value28days;
						if(month_dayscount == 29){
							Long value29days = 2505600000L;
							to_Time = toTime + value29days;
						}else if(month_dayscount == 30){
							Long value30days = 2592000000L;
							to_Time = toTime + value30days;
						}else if(month_dayscount == 31){
							Long value31days = 2678400000L;
							to_Time = toTime + value31days;
						}
						starttime_map.put(i, from_Time);
						endtime_map.put(i, to_Time);
					}else{
						Long value7days = 604800000L;
						Long value14days = 1209600000L;
						Long value21days = 1814400000L;
						Long value28days = 2419200000L;
						if(i == 0){
							from_Time = fromTime;
							to_Time = toTime + value7days;
						}else if(i == 1){
							from_Time = fromTime + value7days;
							to_Time = toTime + value14days;
						}else if(i == 2){
							from_Time = fromTime + value14days;
							to_Time = toTime + value21days;
						}else if(i == 3){
							from_Time = fromTime + value21days;
							to_Time = toTime + value28days;
						}
						starttime_map.put(i, from_Time);
						endtime_map.put(i, to_Time);	
					}
				}
			}else if(type.equals("last_week") || type.equals("this_week")){
				Long value6days = 518400000L;
				toTime = toTime - value6days;
				for(int i=0;i<7;i++){
					starttime_map.put(i, fromTime);
					endtime_map.put(i, toTime);
					toTime = toTime + 86400000; // since its one day difference
					fromTime = fromTime + 86400000;
				}
			}
			// Restores the original range for the query loop.
			fromTime = start_time;
			toTime = end_time;
			int cnt=1, dayCount=1;
			// Monthly types step seven days per column; all other types step one day.
			if (type.equals("this_month") || type.equals("last_month")) {
				dayCount = 7; // one bucket per week for monthly ranges
			}
			SelectQueryImpl requestDateQry=null,requestCompQry = null,overdueCompQry=null;
			Column requestDateColumn = null,requestCompColumn=null,requestoverDueColumn = null;
			Long week_startTime = fromTime;
			Criteria requestDateCriteria = null,requestCompCriteria = null,overdueCompCriteria = null;
			requestDateQry = new SelectQueryImpl(Table.getTable("WorkOrder"));
			requestCompQry = new SelectQueryImpl(Table.getTable("WorkOrder"));
			overdueCompQry = new SelectQueryImpl(Table.getTable("WorkOrder"));
			GregorianCalendar monthCal = new GregorianCalendar();
			monthCal.setTimeInMillis(week_startTime);
			String weekStartDay = ServiceDeskUtil.getInstance().getWeekStartDay();
			int x = new Integer(weekStartDay);
			monthCal.setFirstDayOfWeek(x+1);
			// An AtomicInteger lets the anonymous transformers below read the final column count:
			// the reference stays fixed while its value grows. It ends one above the number of
			// columns, so the transformers read columns 1 through colCount-1.
			AtomicInteger colCount = new AtomicInteger(1);
			// Adds one aggregate column per step to each of the three queries, from fromTime up to
			// toTime, with the last step clipped at toTime. Example: a 30-day month steps at +0,
			// +7, +14, +21 and +28 days, giving five columns; a 28-day February gives four.
			while (week_startTime < toTime) {
				monthCal.setTimeInMillis(week_startTime);
				String timeZone = null;
				try{
					// The user's time zone is looked up on every step. A failure is printed, and
					// the calendar keeps its current zone.
					timeZone = ResourcesUtil.getInstance().getUserTimeZone(apiRequest.userId);
				}catch(Exception e){
					e.printStackTrace();
				}
				if (timeZone != null) {
					monthCal.setTimeZone(TimeZone.getTimeZone(timeZone));
				}
				// Daily columns are named by the weekday of their start, so 1 gives the first
				// short day name, the Sunday key. Weekly columns use the running column number
				// instead, giving Week 1, Week 2 and so on.
				cnt = monthCal.get(Calendar.DAY_OF_WEEK);
				if (dayCount > 1) {
					cnt = colCount.intValue(); //week alias based on number
				}
				monthCal.add(Calendar.DATE, dayCount);
				long week_end_time = monthCal.getTimeInMillis();
				// Clipping keeps the last column inside the selected range.
				if (week_end_time > toTime) {
					week_end_time = toTime;
				}
				CaseExpression date_Expr = new CaseExpression(getColumnName(type, cnt));
				// The upper bound passed is one millisecond before the step end, and the step end
				// is also the next step's start.
				Criteria requestDate_Crit = new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), week_startTime,4);
				requestDate_Crit = requestDate_Crit.and(new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), week_end_time-1, 6));
				date_Expr.addWhen(requestDate_Crit,1);
				requestDateColumn = Column.createFunction("COUNT", new Object[] {date_Expr});
				requestDateColumn.setColumnName("CREATEDTIME");
				requestDateColumn.setType(1);
				requestDateColumn.setColumnAlias(getColumnName(type, cnt));
				requestDateColumn.setTableAlias("WORKORDER");
				CaseExpression complete_Expr = new CaseExpression(getColumnName(type, cnt));
				Criteria requestComp_Crit = new Criteria(Column.getColumn("WorkOrder", "RESOLVEDTIME"), week_startTime,4);
				requestComp_Crit = requestComp_Crit.and(new Criteria(Column.getColumn("WorkOrder", "RESOLVEDTIME"), week_end_time-1, 6));
				complete_Expr.addWhen(requestComp_Crit,1);
				requestCompColumn = Column.createFunction("COUNT", new Object[] {complete_Expr});
				requestCompColumn.setColumnName("RESOLVEDTIME");
				requestCompColumn.setType(1);
				requestCompColumn.setColumnAlias(getColumnName(type, cnt));
				requestCompColumn.setTableAlias("WORKORDER");
				CaseExpression overDue_Expr = new CaseExpression(getColumnName(type, cnt));
				Criteria requestoverDue_Crit = new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"), week_startTime,4);
				requestoverDue_Crit = requestoverDue_Crit.and(new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"), week_end_time-1, 6));
				overDue_Expr.addWhen(requestoverDue_Crit,1);
				requestoverDueColumn = Column.createFunction("COUNT", new Object[] {overDue_Expr});
				requestoverDueColumn.setColumnName("DUEBYTIME");
				requestoverDueColumn.setType(1);
				requestoverDueColumn.setColumnAlias(getColumnName(type, cnt));
				requestoverDueColumn.setTableAlias("WORKORDER");
				// All three queries get one column per step in the same order, so their result
				// columns line up by index.
				requestDateQry.addSelectColumn(requestDateColumn);
				requestCompQry.addSelectColumn(requestCompColumn);
				overdueCompQry.addSelectColumn(requestoverDueColumn);
				week_startTime = week_end_time;
				colCount.incrementAndGet();
			}
			Join join = new Join("WorkOrder", "WorkOrderStates",new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, 2);
			Join join1 = new Join("WorkOrder", "WorkOrder_Queue",new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, 1);
			// Each query is limited to the whole range on its own time column plus ISPARENT. The
			// overdue query also requires ISOVERDUE on WorkOrderStates.
			Criteria isparent_crit = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"),true,0);
			requestDateQry.addJoin(join);
			requestDateQry.addJoin(join1);
			Criteria createdTimeCrit = new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), toTime, 6).and(new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), fromTime, 4));
			requestDateCriteria = createdTimeCrit.and(isparent_crit);
			requestCompQry.addJoin(join);
			requestCompQry.addJoin(join1);
			Criteria completedTImeCrit = new Criteria(Column.getColumn("WorkOrder", "RESOLVEDTIME"), toTime, 6).and(new Criteria(Column.getColumn("WorkOrder", "RESOLVEDTIME"), fromTime, 4));
			requestCompCriteria = completedTImeCrit.and(isparent_crit);
			overdueCompQry.addJoin(join);
			overdueCompQry.addJoin(join1);
			Criteria isoverDue_crit = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"),true,0);
			Criteria dueByTimeCrit = new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"), toTime, 6).and(new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"), fromTime, 4));
			overdueCompCriteria = dueByTimeCrit.and(isoverDue_crit.and(isparent_crit));
			
			Criteria dashboardQueueCrit =  HdDashBoardQueryUtil.getInstance().getSupportGroupCritForSQL(false,new ArrayList<String>(queueMap.values()),siteId); // No I18N
			// Requesters are scoped through the queue criterion merged with the requester scope.
			// Everyone else gets site terms chosen by siteId and, under restricted access, the
			// role restriction. In both cases the queue criterion is ANDed into all three queries
			// afterwards.
			if(UserAdminUtil.getInstance().isRequester(apiRequest.userId)){
				Criteria requesterScopedCrit = HdDashBoardQueryUtil.getInstance().getRequesterScopedWorkOrderCriteria(false);
				if(requesterScopedCrit != null && dashboardQueueCrit != null){
					dashboardQueueCrit = dashboardQueueCrit.and(requesterScopedCrit);
				}else if(requesterScopedCrit != null){
					dashboardQueueCrit = requesterScopedCrit;
				}
			}
			else{
				if(siteId != null){
					// -1 keeps only requests with no site.
					if(siteId.equals("-1")){
					     Criteria site_crit = new Criteria(Column.getColumn("WorkOrder", "SITEID"), null, 0);
					     requestDateCriteria = requestDateCriteria.and(site_crit); 
					     requestCompCriteria = requestCompCriteria.and(site_crit);
					     overdueCompCriteria = overdueCompCriteria.and(site_crit);
					}else if(siteId.equals("-2")){
						if(ServiceDeskUtil.getInstance().isMSPLicense()){
							siteHash = MSPFactory.getAccountUtil().getSitesForAccount(new Long((String)MSPThreadLocal.get().get("1")), apiRequest.userId);
							ArrayList<Long> site_Ids=new ArrayList<Long>();
							Iterator it = siteHash.keySet().iterator();
							while(it.hasNext()){
								site_Ids.add((Long)it.next());
							}
							if(site_Ids.size() > 0){
								if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")){
		        		        	Criteria site_crit = new Criteria(Column.getColumn("WorkOrder", "SITEID"), site_Ids.toArray(), 8);
		        		        	site_crit = site_crit.or(new Criteria(Column.getColumn("WorkOrder", "SITEID"), null , 0));
		        		        	requestDateCriteria = requestDateCriteria.and(site_crit);
		   	    			     	requestCompCriteria = requestCompCriteria.and(site_crit);
		   	    			     	overdueCompCriteria = overdueCompCriteria.and(site_crit);
		   	    		        }else{
		   	    		        	Criteria site_crit = new Criteria(Column.getColumn("WorkOrder", "SITEID"), site_Ids.toArray(), 8);
		   	    		        	requestDateCriteria = requestDateCriteria.and(site_crit);
		   	       			        requestCompCriteria = requestCompCriteria.and(site_crit);
		   	       			        overdueCompCriteria = overdueCompCriteria.and(site_crit);
		   	    		        }
							}else{
								if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")){
		        		        	Criteria site_crit = new Criteria(Column.getColumn("WorkOrder", "SITEID"), null , 0);
		        		        	requestDateCriteria = requestDateCriteria.and(site_crit);
		   	    			     	requestCompCriteria = requestCompCriteria.and(site_crit);
		   	    			     	overdueCompCriteria = overdueCompCriteria.and(site_crit);
		   	    		        }
							}
						}else{
							Criteria site_crit = null;
							Long userId = apiRequest.userId;
							 if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq",userId) && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq",userId)){
    			     			    site_crit = HdSelectQueryUtil.getInstance().getSiteCriteria(userId, "WorkOrder", "SITEID");
							 }
							requestDateCriteria = requestDateCriteria.and(site_crit);
	   	    			     requestCompCriteria = requestCompCriteria.and(site_crit);
	   	    			    overdueCompCriteria = overdueCompCriteria.and(site_crit);
						}
					}else if(siteId.equals("0")){
						if(ServiceDeskUtil.getInstance().isMSPLicense()){
							Long mspAccountId = new Long((String)MSPThreadLocal.get().get("1"));
							if(mspAccountId != 0){
								siteHash = MSPFactory.getAccountUtil().getSitesForAccount(mspAccountId, apiRequest.userId);
								ArrayList<Long> site_Ids=new ArrayList<Long>();
								Iterator it = siteHash.keySet().iterator();
								while(it.hasNext()){
									site_Ids.add((Long)it.next());
								}
								if(site_Ids.size() >0){
									Criteria site_crit = new Criteria(Column.getColumn("WorkOrder", "SITEID"), site_Ids.toArray(), 8);
									requestDateCriteria = requestDateCriteria.and(site_crit);
			   	    			     	requestCompCriteria = requestCompCriteria.and(site_crit);
			   	    			     overdueCompCriteria = overdueCompCriteria.and(site_crit);
								}
							}
						}
					}else{
							// Any other value is treated as a concrete site id.
							Criteria site_crit = new Criteria(Column.getColumn("WorkOrder", "SITEID"), siteId, 0);
							requestDateCriteria = requestDateCriteria.and(site_crit);
	   	    			    requestCompCriteria = requestCompCriteria.and(site_crit);
	   	    			    overdueCompCriteria = overdueCompCriteria.and(site_crit);
					}
				}
				if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
					requestDateCriteria = DashBoardQueryUtil.getInstance().applyRoleRestrictionForQuery(requestDateCriteria,false);
					requestCompCriteria = DashBoardQueryUtil.getInstance().applyRoleRestrictionForQuery(requestCompCriteria,false);
					overdueCompCriteria = DashBoardQueryUtil.getInstance().applyRoleRestrictionForQuery(overdueCompCriteria,false);
				}
			}
			requestDateCriteria = requestDateCriteria.and(dashboardQueueCrit);
			requestCompCriteria = requestCompCriteria.and(dashboardQueueCrit);
			overdueCompCriteria = overdueCompCriteria.and(dashboardQueueCrit);
			requestDateQry.setCriteria(requestDateCriteria);
			requestCompQry.setCriteria(requestCompCriteria);
			overdueCompQry.setCriteria(overdueCompCriteria);
			// The helpdesk restriction is added to each query just before it is rendered as SQL.
			MDHSettings.getInstance().updateHelpdeskCriteria(requestDateQry);
			MDHSettings.getInstance().updateHelpdeskCriteria(requestCompQry);
			MDHSettings.getInstance().updateHelpdeskCriteria(overdueCompQry);
		    String	requestDateQry_strsq= RelationalAPI.getInstance().getSelectSQL(requestDateQry);
			String	requestCompQry_strsq = RelationalAPI.getInstance().getSelectSQL(requestCompQry);
			String overdueCompQry_strsq = RelationalAPI.getInstance().getSelectSQL(overdueCompQry);
		    
			// Each transformer reads the single aggregate row. Columns 1 to colCount-1 become
			// counts, and their names, which are the step aliases, become the labels.
			HashMap requestCreatedMap = SDQueryExecutor.execQuery(requestDateQry_strsq,
					new SDQueryExecutor.SDDataSetTransformer<HashMap>() {
						@Override
						public HashMap transform(DataSet ds) throws SQLException {
							HashMap hMap = new HashMap();
							ArrayList createdList = new ArrayList();
							ArrayList createdListCN = new ArrayList();
							Integer count = 0;
							while (ds.next()) {
								for (int i = 1; i < colCount.intValue(); i++) {
									createdList.add(Long.valueOf(ds.getValue(i).toString()));
									createdListCN.add(ds.getColumnName(i));
									count = (count.intValue() + new Integer(ds.getString(i))
											.intValue());
								}
								hMap.put("created", createdList);
								hMap.put("createdCN", createdListCN);
								hMap.put("count", count);
							}
							return hMap;

						}

					});
			HashMap requestCompMap = SDQueryExecutor.execQuery(requestCompQry_strsq,
					new SDQueryExecutor.SDDataSetTransformer<HashMap>() {
						@Override
						public HashMap transform(DataSet ds) throws SQLException {
							HashMap hMap = new HashMap();
							ArrayList completedList = new ArrayList();
							ArrayList completedListCN = new ArrayList();
							Integer count1 = 0;
							while (ds.next()) {
								for (int i = 1; i < colCount.intValue(); i++) {
									completedList.add(Long.valueOf(ds.getValue(i).toString()));
									completedListCN.add(ds.getColumnName(i));
									count1 = (count1.intValue() + new Integer(ds.getString(i))
											.intValue());
								}
								hMap.put("completed", completedList);
								hMap.put("completedCN", completedListCN);
								hMap.put("count1", count1);
							}
							return hMap;

						}

					});
			HashMap overDueMap = SDQueryExecutor.execQuery(overdueCompQry_strsq,
					new SDQueryExecutor.SDDataSetTransformer<HashMap>() {
						@Override
						public HashMap transform(DataSet ds) throws SQLException {
							HashMap hMap = new HashMap();
							ArrayList overDueList = new ArrayList();
							ArrayList overDueListCN = new ArrayList();
							Integer count2 = 0;
							while (ds.next()) {
								for (int i = 1; i < colCount.intValue(); i++) {
									overDueList.add(Long.valueOf(ds.getValue(i).toString()));
									overDueListCN.add(ds.getColumnName(i));
								}
								// count2 takes only the last column's value, not a sum of the
								// columns.
								count2 = new Integer(ds.getString(colCount.intValue() - 1));
								hMap.put("overDue", overDueList);
								hMap.put("overDueCN", overDueListCN);
								hMap.put("count2", count2);
							}
							return hMap;
						}

					});
			ArrayList createdList = (ArrayList) requestCreatedMap.get("created");
			ArrayList createdListCN = (ArrayList) requestCreatedMap.get("createdCN");
			requestCreatedMap.get("count").toString();
			JSONArray dataSet1 = new JSONArray();
			JSONObject allRequestsFilter = new JSONObject();
			allRequestsFilter.put("name",isTechnician ? "All_Requests" : requesterFilters.get("All_Requests"));
			// Points pair each SQL column with drill-down window i. The loop runs over the
			// columns, so window entries beyond the column count are never read. Example: February
			// has four columns while five windows were built.
			for(int i=0;i<createdList.size();i++){
				String criteria = null;
				Long count_value = (Long)createdList.get(i);
				String label = (String)createdListCN.get(i);
				if(site_criteria != null && !site_criteria.equals("")){
					// Drill-down bounds come from the window maps, use LTE on the end, and are
					// quoted as strings.
					criteria = "["+site_criteria+",{\"field\":\"created_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\""+starttime_map.get(i)+"\"},{\"field\":\"created_time\",\"condition\":\"LTE\",\"logical_operator\":\"and\",\"value\":\""+endtime_map.get(i)+"\"}]";
				}else{
					criteria = "[{\"field\":\"created_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\""+starttime_map.get(i)+"\"},{\"field\":\"created_time\",\"condition\":\"LTE\",\"logical_operator\":\"and\",\"value\":\""+endtime_map.get(i)+"\"}]";
				}
				JSONObject dataObj=new JSONObject();
				dataObj.put("label",label);
				dataObj.put("value",count_value);
				dataObj.put("criteria",criteria);
				dataObj.put("filter_by",allRequestsFilter);
				dataSet1.put(dataObj);
			}
			JSONObject data1 = new JSONObject();
			data1.put("series_name", SDResourceBundle.getI18nMsg("sdp.reports.reportHome.inbound"));
			data1.put("data", dataSet1);
			dataSet.put(data1);
			
			ArrayList completedList = (ArrayList) requestCompMap.get("completed");
			ArrayList completedListCN = (ArrayList) requestCompMap.get("completedCN");
			requestCompMap.get("count1").toString();
			JSONArray dataSet2 = new JSONArray();
			JSONObject allCompletedFilter = new JSONObject();
			allCompletedFilter.put("name",isTechnician ? "All_Completed" : requesterFilters.get("All_Completed"));
			for(int i=0;i<completedList.size();i++){
				String criteria = null;
				String label = null;
				Long count_value = (Long)completedList.get(i);
				label = (String)completedListCN.get(i);
				if(site_criteria != null && !site_criteria.equals("")){
					// Completed counts use RESOLVEDTIME in the SQL and resolved_time in the
					// drill-down.
					criteria = "["+site_criteria+",{\"field\":\"resolved_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\""+starttime_map.get(i)+"\"},{\"field\":\"resolved_time\",\"condition\":\"LTE\",\"logical_operator\":\"and\",\"value\":\""+endtime_map.get(i)+"\"}]";
				}else{
					criteria = "[{\"field\":\"resolved_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\""+starttime_map.get(i)+"\"},{\"field\":\"resolved_time\",\"condition\":\"LTE\",\"logical_operator\":\"and\",\"value\":\""+endtime_map.get(i)+"\"}]";
				}
				JSONObject dataObj = new JSONObject();
				dataObj.put("label",label);
				dataObj.put("value",count_value);
				dataObj.put("criteria",criteria);
				dataObj.put("filter_by",allCompletedFilter);
				dataSet2.put(dataObj);
			}
			JSONObject data2 = new JSONObject();
			data2.put("series_name", SDResourceBundle.getI18nMsg("sdp.admin.statusDef.complete"));
			data2.put("data", dataSet2);
			dataSet.put(data2); 
			ArrayList overDueList = (ArrayList) overDueMap.get("overDue");
			ArrayList overDueListCN = (ArrayList) overDueMap.get("overDueCN");
			overDueMap.get("count2").toString();
			JSONArray dataSet3 = new JSONArray();
			for(int i=0;i<overDueList.size();i++){
				String criteria=null;
				String label=null;
				Long count_value = (Long)overDueList.get(i);
				label = (String)overDueListCN.get(i);
				if(site_criteria != null && !site_criteria.equals("")){
					// The overdue drill-down adds is_overdue true to the due_by_time window but
					// keeps the all-requests filter.
					criteria = "["+site_criteria+",{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},{\"field\":\"due_by_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\""+starttime_map.get(i)+"\"},{\"field\":\"due_by_time\",\"condition\":\"LTE\",\"logical_operator\":\"and\",\"value\":\""+endtime_map.get(i)+"\"}]";
				}else{
					criteria = "[{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},{\"field\":\"due_by_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\""+starttime_map.get(i)+"\"},{\"field\":\"due_by_time\",\"condition\":\"LTE\",\"logical_operator\":\"and\",\"value\":\""+endtime_map.get(i)+"\"}]";
				}
				JSONObject dataObj = new JSONObject();
				dataObj.put("label",label);
				dataObj.put("value",count_value);
				dataObj.put("criteria",criteria);
				dataObj.put("filter_by",allRequestsFilter);
				dataSet3.put(dataObj);
			}
			JSONObject data3 = new JSONObject();
			data3.put("series_name",SDResourceBundle.getI18nMsg("sdp.requests.overdue"));
			data3.put("data", dataSet3);
			dataSet.put(data3);
			widget.put("widget_name", widgetName);
			widget.put("entity_path", "requests");
			widget.put("is_single_series", false);
			widget.put("data_set", dataSet);
			
			response.setData(widget);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			em.addFailure(ex);
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
		finally {
			if(apiRequest.er.getMessages() != null) {
				boolean hasFailure = false;
				List<EntityMessages> msgs = apiRequest.er.getMessages();
				for(EntityMessages msg : msgs) {
					if(MessageType.SUCCESS != msg.getFinalStatus()) {
						hasFailure = true;
					}
				}
				if(hasFailure) {
					response.addMessages(apiRequest.er.getMessages());
				}
				else {
					response.addMessages(em);
				}
			}
			else {
				response.addMessages(em);
			}
		}

		return new APIResult(response);
	}

	/**
	 * Builds the requests inflow widget data over time: created, completed and backlog counts per period.
	 */
	private APIResult getRequestsInflowByTime(APIRequest apiRequest, String widgetName, boolean isTechnician) throws Exception {
		Map<String, String> requesterFilters;
		Map siteHash = null;
        JSONObject widget = new JSONObject();
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");
        JSONArray dataSet = new JSONArray();
		SelectQueryImpl requestCreateQry, requestCompQry, CarryForwardCompQry;
		HashMap<String, Object> requestCreatedMap;
		HashMap<String, Object> requestCompMap;
		HashMap<String, Object> carryForwardMap;
		ArrayList createdList, completedList, carryForwardList;
		ArrayList createdListCN, completedListCN, carryForwardListCN;
		String siteId = null;
		final int[] monthDaysCount = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
		JSONArray group = null;
		JSONArray site = null;
		try {
			AtomicInteger colCount;
        	requesterFilters = getRequesterFilterView();
        	AuthenticationUtil.getAccountID();
        	String type="last_month";
        	if(apiRequest.inputData.getInputJSON() != null){
				JSONObject inputJson = apiRequest.inputData.getInputJSON();
				site = inputJson.optJSONArray("site");
				group = inputJson.optJSONArray("group");
				type = inputJson.optString("type");
			}
			
		// Only the first site element is used, and its id must be numeric.
		if (site != null && !site.isEmpty() && site.length() > 0) {	
			JSONObject siteObj = (JSONObject) site.get(0);
			Long site_id = siteObj.getLong("id");
			siteId = site_id.toString();
		}
	
		final HashMap<Long, String> queueMap = new HashMap<Long, String>();
		if (group != null && !group.isEmpty() && group.length() > 0) {
			Hashtable groupHash = QueueUtil.getInstance().getAllQueues();
			for (int i = 0; i < group.length(); i++) {
				JSONObject jObj = (JSONObject) group.get(i);
				Long id = jObj.getLong("id");
				String queuename = (String) groupHash.get(id);
				queueMap.put(id, queuename);
			}
		}
		boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
		if (siteId == null||(siteId != null && siteId.equals("null"))||siteId == ""||(siteId != null && siteId.equals("-2"))) {//no i18n
			siteId = "-2";//no i18n
			 //Admins and users without restricted access can access all the requests.
			if (isAdmin || !ServiceDeskUtil.getInstance().isRestrictedAccess()) {
				siteId = "0";//no i18n
			}
		}
        // Drill-down prefix built from the request input, independently of the normalised siteId.
        String site_criteria = getSiteGroupCriteriaAsString(apiRequest, widgetName);
			Map fromtotimes = DateTime.determine_From_To_Times(type);
			Long fromTime = (Long)fromtotimes.get("date1");
			Long toTime = (Long)fromtotimes.get("date2");
			Long start_time = fromTime;
			Long end_time = toTime;
			HashMap<Integer,Long> starttime_map = new HashMap<Integer,Long>();
			HashMap<Integer,Long> endtime_map = new HashMap<Integer,Long>();
			// Same five weekly windows as the summary builder, with February lengthened in leap
			// years.
			if(type.equals("last_month")||type.equals("this_month")){//no i18n
				int[] monthDaysCount1 = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
			      GregorianCalendar monthCal = new GregorianCalendar();
			         monthCal.setTimeInMillis(fromTime);
			         int monthnumber = monthCal.get(GregorianCalendar.MONTH);
			         if (monthnumber == 1 && monthCal.isLeapYear(monthCal.get(GregorianCalendar.YEAR))){
			              //leap year February
			      		monthDaysCount1[1] = 29;
			          	}
			          int month_dayscount = monthDaysCount1[monthnumber];
			          Long from_Time = fromTime;
			          Long to_Time = toTime;
			          if(month_dayscount == 29){
			        	  Long value29days = 2505600000L;
			        	  toTime = toTime - value29days;
			        	}
			          else if(month_dayscount == 30){
			        	  Long value30days = 2592000000L;
			        	  toTime = toTime - value30days;
			        	}
			          else if(month_dayscount == 31){
			        	  Long value31days = 2678400000L;
			        	  toTime = toTime - value31days;
			        	}
			          for(int i =0;i < 5;i++){
			        	  if(i>3){
			        		  Long value28days = 2419200000L;
			        		  from_Time = fromTime + value28days;
			        		  if(month_dayscount == 29){
			        			  Long value29days = 2505600000L;
			        			  to_Time = toTime + value29days;
			        			}
			        		  else if(month_dayscount == 30){
			        			  Long value30days = 2592000000L;
			        			  to_Time = toTime + value30days;
			        			}
			        		  else if(month_dayscount == 31){
			        			  Long value31days = 2678400000L;
			        			  to_Time = toTime + value31days;
			        			}
			        		  starttime_map.put(i, from_Time);
			        		  endtime_map.put(i, to_Time);
					          }
			        	  else{
			        		  Long value7days = 604800000L;
			        		  Long value14days = 1209600000L;
			        		  Long value21days = 1814400000L;
			        		  Long value28days = 2419200000L;
			        		  if(i==0){
			        		  from_Time = fromTime;
			        	      to_Time = toTime + value7days;
					        	}
			        		  else if(i==1){
			        		  from_Time = fromTime + value7days;
			        	      to_Time = toTime + value14days;
			        		  }
			        		  else if(i==2){
			        		  from_Time = fromTime + value14days;
			        	      to_Time = toTime + value21days;
			        		  }
			        		  else if(i==3){
			        		  from_Time = fromTime + value21days;
			        	      to_Time = toTime + value28days; 
			        		  }
			        		  starttime_map.put(i, from_Time);
			        		  endtime_map.put(i, to_Time);
				        	}
			        	}
			}
			else if(type.equals("last_year")|| type.equals("this_year")){//no i18n
				    // Yearly types get twelve windows keyed by calendar month number, 0 to 11.
				    // Each window starts where the previous one ended and lasts that month's
				    // length, with 29 days for a leap February. Example: a range starting 1
				    // January gives key 0 at 1 January and key 1 starting 31 days later.
				    Long from_Time = fromTime;
				    for(int i =0;i < 12;i++){
					  GregorianCalendar monthCal = new GregorianCalendar();
					  monthCal.setTimeInMillis(from_Time);
					  int monthnumber = monthCal.get(GregorianCalendar.MONTH);
					  starttime_map.put(monthnumber ,from_Time);
					  int[] monthDaysCount1 = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
					  if (monthnumber == 1 && monthCal.isLeapYear(monthCal.get(GregorianCalendar.YEAR))){
			              //leap year February
			      		  monthDaysCount1[1] = 29;
			          	}
					  Long month_dayscount = (long) monthDaysCount1[monthnumber];
					  // The day count is a Long, so the product is computed in long arithmetic: 31
					  // days is 2,678,400,000 ms, which is beyond the int range.
					  from_Time = (from_Time+(month_dayscount * 24 * 60 * 60 *1000));
					     }
				    // End bounds come from a second pass that restarts at fromTime, so each end
				    // equals the next window's start, and key 11 ends twelve months after
				    // fromTime.
				    Long to_Time = fromTime;
				    for(int i =0;i < 12;i++){
						  GregorianCalendar monthCal = new GregorianCalendar();
						  monthCal.setTimeInMillis(to_Time);
						  int monthnumber = monthCal.get(GregorianCalendar.MONTH);
						  int[] monthDaysCount1 = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
						  if (monthnumber == 1 && monthCal.isLeapYear(monthCal.get(GregorianCalendar.YEAR))){
				              //leap year February
				      		  monthDaysCount1[1] = 29;
				          	}
						  Long month_dayscount = (long) monthDaysCount1[monthnumber];
						  to_Time = (to_Time+(month_dayscount * 24 * 60 * 60 *1000));
				          endtime_map.put(monthnumber, to_Time);
				    }
			}
			else if(type.equals("last_30_days"))//no i18n//no i18n
			{
				// last_30_days gets thirty daily windows, the first ending 29 days before toTime.
				Long value29days = 2505600000L;
				toTime = toTime - value29days;
				for(int i=0;i<30;i++){
					 starttime_map.put(i, fromTime);
					 endtime_map.put(i, toTime);
					 toTime = toTime + 86400000;
					 fromTime =fromTime + 86400000;
				}	
			}
			else if(type.equals("last_7_days")||type.equals("last_week")||type.equals("this_week")) {//no i18n//no i18n//no i18n
				// The three weekly types and last_7_days get seven daily windows.
				Long value6days = 518400000L;
				toTime = toTime - value6days;
				for(int i=0;i<7;i++){
					 starttime_map.put(i, fromTime);
					 endtime_map.put(i, toTime);
					 toTime = toTime + 86400000;
					 fromTime =fromTime + 86400000; 
				}
			}

			fromTime = start_time;
			toTime = end_time;
			GregorianCalendar currentDay = new GregorianCalendar();
			 String timeZone = null;
		        try{
		        timeZone = ResourcesUtil.getInstance().getUserTimeZone(apiRequest.userId);
		        }
		        catch (Exception e) {
					e.printStackTrace();
				}
		        if(timeZone != null)
		            currentDay.setTimeZone(TimeZone.getTimeZone(timeZone));
			// End of today at 23:59:59, in the user's zone when it is known. toTime is capped
			// there, so no columns are built for future days.
			currentDay.set(currentDay.get(GregorianCalendar.YEAR), currentDay.get(GregorianCalendar.MONTH), currentDay.get(GregorianCalendar.DATE), 23, 59, 59);
			if(currentDay.getTimeInMillis() < toTime) {
				toTime = currentDay.getTimeInMillis();
			}
			
			int cnt = 1; //no i18n
			int dayCount = 1; 
			// Types ending in month or year step a week by default; for year types the step is
			// reset for each column below.
			if(type.endsWith("month") || type.endsWith("year")) {//no i18n//no i18n//no i18n
				dayCount = 7;
			}
			
			requestCreateQry = new SelectQueryImpl(Table.getTable("WorkOrder"));//no i18n
			requestCompQry = new SelectQueryImpl(Table.getTable("WorkOrder"));//no i18n
			CarryForwardCompQry = new SelectQueryImpl(Table.getTable("WorkOrder"));//no i18n
			Long weekStartTime = fromTime;
			Criteria requestCreateCriteria =  null;
			Criteria requestCompCriteria = null;
			Criteria carryForwardCriteria = null;
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTimeInMillis(weekStartTime);
            cal.setFirstDayOfWeek(GregorianCalendar.SUNDAY);
            // Ends one above the column count; the transformers read columns 1 through colCount-1.
            colCount = new AtomicInteger(1);
			while(weekStartTime < toTime) {
				cal.setTimeInMillis(weekStartTime);
				 if(timeZone != null)
			            cal.setTimeZone(TimeZone.getTimeZone(timeZone));
				cnt = cal.get(GregorianCalendar.DAY_OF_WEEK);
				// last_7_days and last_30_days, like multi-day steps, number their columns by the
				// running count instead of the weekday.
				if(type.equals("last_7_days")||type.equals("last_30_days")||dayCount > 1) {//no i18n//no i18n//no i18n
					cnt = colCount.intValue();
				}
				// For year types the step is the length of month cnt, taken from monthDaysCount at
				// index cnt-1, and February's entry becomes 29 in a leap year. The array is local
				// to this call, so the change does not outlive it. Example: column 1 steps 31 days
				// and column 2 steps 28 or 29.
				if(type.endsWith("year")) {
					dayCount = monthDaysCount[cnt-1];
					if(cnt == 2 && cal.isLeapYear(cal.get(GregorianCalendar.YEAR))) {
						monthDaysCount[cnt-1] = ++dayCount;
					}
				}
				cal.add(GregorianCalendar.DATE, dayCount);
				long weekEndTime = cal.getTimeInMillis();
				if(weekEndTime > toTime) {
					weekEndTime = toTime;
				}
				String displayColumnExpression = null; //No I18N
				// Daily ranges label each column with the user's formatted date for its start; all
				// other types use getColumnName.
				if("last_7_days".equals(type) || "last_30_days".equals(type)) {//no i18n
					GregorianCalendar date = new GregorianCalendar();
					date.setTimeInMillis(weekStartTime);
					ServiceDeskUtil.getInstance();
					displayColumnExpression = ServiceDeskUtil.getDateAsString(apiRequest.userId, weekStartTime, null, true);
				} else {
					displayColumnExpression = getColumnName(type, cnt);
				}
				
				// Each period becomes one COUNT(CASE ...) column, aliased with its display label
				CaseExpression date_Expr = new CaseExpression(displayColumnExpression);
				Criteria requestDate_Crit = new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), weekStartTime, 4);
				requestDate_Crit = requestDate_Crit.and(new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), weekEndTime-1L, 6));
				date_Expr.addWhen(requestDate_Crit, 1);
				Column requestDateColumn = Column.createFunction("COUNT", new Object[] {date_Expr});// NO I18N
				requestDateColumn.setColumnName("CREATEDTIME"); // NO i18N
				requestDateColumn.setType(1); // NO i18N
				requestDateColumn.setColumnAlias(displayColumnExpression);//no i18n
				requestDateColumn.setTableAlias("WORKORDER");
				CaseExpression complete_Expr = new CaseExpression(displayColumnExpression);
				Criteria requestComp_Crit = new Criteria(Column.getColumn("WorkOrder", "RESOLVEDTIME"), weekStartTime, 4);
				requestComp_Crit = requestComp_Crit.and(new Criteria(Column.getColumn("WorkOrder", "RESOLVEDTIME"), weekEndTime-1L, 6));
				complete_Expr.addWhen(requestComp_Crit, 1);
				Column requestCompColumn = Column.createFunction("COUNT", new Object[] {complete_Expr});// NO I18N
				requestCompColumn.setColumnName("RESOLVEDTIME"); // NO i18N
				requestCompColumn.setType(1); // NO i18N
				requestCompColumn.setColumnAlias(displayColumnExpression);//no i18n
				requestCompColumn.setTableAlias("WORKORDER");
				
				// Backlog column per step: it counts requests whose CREATEDTIME and RESOLVEDTIME
				// are compared with the step end, or whose RESOLVEDTIME is 0. The backlog query
				// has no overall time-range term, only ISPARENT and the scoping added below.
				CaseExpression carryForward_Expr = new CaseExpression(displayColumnExpression);
				Criteria carryForward_Crit = new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), weekEndTime, 7);
				carryForward_Crit =  carryForward_Crit.and((new Criteria(Column.getColumn("WorkOrder", "RESOLVEDTIME"), weekEndTime, 4))
						.or(new Criteria(Column.getColumn("WorkOrder", "RESOLVEDTIME"), 0, 0)));
				carryForward_Expr.addWhen(carryForward_Crit, 1);
				Column requestCarryForwardColumn = Column.createFunction("COUNT", new Object[] {carryForward_Expr});// NO I18N
				requestCarryForwardColumn.setColumnName("CREATEDTIME"); // NO i18N
				requestCarryForwardColumn.setType(1); // NO i18N
				requestCarryForwardColumn.setColumnAlias(displayColumnExpression);//no i18n
				requestCarryForwardColumn.setTableAlias("WORKORDER");

				requestCreateQry.addSelectColumn(requestDateColumn);
				requestCompQry.addSelectColumn(requestCompColumn);
				CarryForwardCompQry.addSelectColumn(requestCarryForwardColumn);
				weekStartTime = weekEndTime;
				colCount.incrementAndGet();
			}
				Join join = new Join("WorkOrder", "WorkOrderStates",//no i18n
			            new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"},//no i18n//no i18n
			            1);
				
				Join join1 = new Join("WorkOrder", "WorkOrder_Queue",//no i18n
			            new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"},//no i18n//no i18n
			            1);
				Criteria isparent_crit = new Criteria(Column.getColumn("WorkOrder","ISPARENT"),true,0);
				requestCreateQry.addJoin(join);
				requestCreateQry.addJoin(join1);
				Criteria createdTimeCrit = (new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), toTime, 6)).and(new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), fromTime, 4));//no i18n//no i18n
				requestCreateCriteria =  createdTimeCrit.and(isparent_crit);
				
				requestCompQry.addJoin(join);
				requestCompQry.addJoin(join1);
				Criteria completedTImeCrit = (new Criteria(Column.getColumn("WorkOrder", "RESOLVEDTIME"), toTime, 6)).and(new Criteria(Column.getColumn("WorkOrder", "RESOLVEDTIME"), fromTime, 4));//no i18n//no i18n
				requestCompCriteria =  completedTImeCrit.and(isparent_crit);
				
				CarryForwardCompQry.addJoin(join);
				CarryForwardCompQry.addJoin(join1);
				// The backlog query starts from ISPARENT alone.
				carryForwardCriteria = isparent_crit;
		     	Criteria dashboardQueueCrit = HdDashBoardQueryUtil.getInstance().getSupportGroupCritForSQL(false, new ArrayList<String>(queueMap.values()), siteId);
					// Same scoping rules as the summary builder, applied to the created, completed
					// and backlog criteria.
					if(UserAdminUtil.getInstance().isRequester(apiRequest.userId)){
						Criteria requesterScopedCrit = HdDashBoardQueryUtil.getInstance().getRequesterScopedWorkOrderCriteria(false);
						if(requesterScopedCrit != null && dashboardQueueCrit != null){
							dashboardQueueCrit = dashboardQueueCrit.and(requesterScopedCrit);
						}
						else
							if(requesterScopedCrit!=null){
							dashboardQueueCrit = requesterScopedCrit;
						}
					}
					else{
					    if(siteId!=null){
					    	if(siteId.equals("-1")){// No i18n
					    		Criteria site_crit=new Criteria(Column.getColumn("WorkOrder","SITEID"), null,0);//No i18n
						    	requestCreateCriteria=requestCreateCriteria.and(site_crit);
						    	requestCompCriteria=requestCompCriteria.and(site_crit);
								carryForwardCriteria=carryForwardCriteria.and(site_crit);
					    		}
					    	else
					    	if(siteId.equals("-2")){// No i18n
					    		ServiceDeskUtil.getInstance();
								if (ServiceDeskUtil.isMSPLicense()){
					    		siteHash = MSPFactory.getAccountUtil().getSitesForAccount(new Long((String) MSPThreadLocal.get().get("1")), apiRequest.userId);// No i18n
					    	       ArrayList<Long> site_Ids=new ArrayList<Long>();
					    	       for(Iterator it = siteHash.keySet().iterator();it.hasNext();)
					    	   		{
					    		    	site_Ids.add((Long)it.next());
					    	   		}
					    	       if(site_Ids.size()>0){
					    	    	   if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
					      				Criteria site_crit=new Criteria(Column.getColumn("WorkOrder","SITEID"), site_Ids.toArray(),8);//No i18n
					    				site_crit=site_crit.or(new Criteria(Column.getColumn("WorkOrder","SITEID"), null,0));//No i18n
							    		requestCreateCriteria=requestCreateCriteria.and(site_crit);
							    		requestCompCriteria=requestCompCriteria.and(site_crit);
										carryForwardCriteria=carryForwardCriteria.and(site_crit);
					    	    	   } else {
					    				Criteria site_crit=new Criteria(Column.getColumn("WorkOrder","SITEID"), site_Ids.toArray(),8);//No i18n
							    		requestCreateCriteria=requestCreateCriteria.and(site_crit);
							    		requestCompCriteria=requestCompCriteria.and(site_crit);
										carryForwardCriteria=carryForwardCriteria.and(site_crit);
					    	    	   }
					    	       }
					    	       else{
					    	    	   if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")) {
					    				Criteria site_crit=new Criteria(Column.getColumn("WorkOrder","SITEID"), null,0);//No i18n
							    		requestCreateCriteria=requestCreateCriteria.and(site_crit);
							    		requestCompCriteria=requestCompCriteria.and(site_crit);
										carryForwardCriteria=carryForwardCriteria.and(site_crit);
					    	    	   }
					    	       	}
					    		}
								else{
									Criteria site_crit=null;
									Long userId=apiRequest.userId;
									if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq", userId) && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq", userId))
						        			{
						        				site_crit = HdSelectQueryUtil.getInstance().getSiteCriteria(userId,"WorkOrder","SITEID");//No i18n
						        			}
									requestCreateCriteria=requestCreateCriteria.and(site_crit);
						    		requestCompCriteria=requestCompCriteria.and(site_crit);
									carryForwardCriteria=carryForwardCriteria.and(site_crit);
				        			}
					    		}
					    		
					    	else if(siteId.equals("0")){// No i18n
					    			if (ServiceDeskUtil.isMSPLicense()) {// No i18n
					    				Long mspAccountId = new Long((String) MSPThreadLocal.get().get("1"));// No i18n
					    				if(mspAccountId != 0){
					    					siteHash = MSPFactory.getAccountUtil().getSitesForAccount(mspAccountId, apiRequest.userId);// No i18n
					    					ArrayList<Long> site_Ids = new ArrayList<Long>();
					    					for(Iterator it = siteHash.keySet().iterator();it.hasNext();)
					    				  		{
					    				    	   site_Ids.add((Long)it.next());
					    				  		}
					    					if(site_Ids.size()>0){
					    						Criteria site_crit=new Criteria(Column.getColumn("WorkOrder","SITEID"), site_Ids.toArray(),8);//No i18n
										    		requestCreateCriteria=requestCreateCriteria.and(site_crit);
										    		requestCompCriteria=requestCompCriteria.and(site_crit);
													carryForwardCriteria=carryForwardCriteria.and(site_crit);
					    					}
					    				}
					             	}
					    		}
					    	
					    	else{
					    		Criteria site_crit=new Criteria(Column.getColumn("WorkOrder","SITEID"), siteId,0);//No i18n
					    		requestCreateCriteria=requestCreateCriteria.and(site_crit);
					    		requestCompCriteria=requestCompCriteria.and(site_crit);
								carryForwardCriteria=carryForwardCriteria.and(site_crit);
					    		}
					    	}
				    	if(ServiceDeskUtil.getInstance().isRestrictedAccess())
				    	{
				    		requestCreateCriteria=DashBoardQueryUtil.getInstance().applyRoleRestrictionForQuery(requestCreateCriteria,false);
							requestCompCriteria=DashBoardQueryUtil.getInstance().applyRoleRestrictionForQuery(requestCompCriteria,false);
							carryForwardCriteria=DashBoardQueryUtil.getInstance().applyRoleRestrictionForQuery(carryForwardCriteria,false);
				    	}
					}	
			requestCreateCriteria = requestCreateCriteria.and(dashboardQueueCrit);
			requestCompCriteria = requestCompCriteria.and(dashboardQueueCrit);
			carryForwardCriteria = carryForwardCriteria.and(dashboardQueueCrit);
				requestCreateQry.setCriteria(requestCreateCriteria);
				requestCompQry.setCriteria(requestCompCriteria);
				CarryForwardCompQry.setCriteria(carryForwardCriteria);
				MDHSettings.getInstance().updateHelpdeskCriteria(requestCreateQry);
				MDHSettings.getInstance().updateHelpdeskCriteria(requestCompQry);
				MDHSettings.getInstance().updateHelpdeskCriteria(CarryForwardCompQry);
				String requestCreateQry_strsq = RelationalAPI.getInstance().getSelectSQL(requestCreateQry);
				String requestCompQry_strsq = RelationalAPI.getInstance().getSelectSQL(requestCompQry);
				String CarryForwardCompQry_strsq = RelationalAPI.getInstance().getSelectSQL(CarryForwardCompQry);
				//Get the count of requests created, completed and carried forward per period
				requestCreatedMap = (HashMap<String, Object>) SDQueryExecutor.execQuery(requestCreateQry_strsq, new SDQueryExecutor.SDDataSetTransformer<HashMap>() {
				@Override
				public HashMap transform(final DataSet ds) throws SQLException {
					HashMap hMap = new HashMap();
					final ArrayList createdList = new ArrayList();
					final ArrayList createdListCN = new ArrayList();
					Integer count = 0;
					while (ds.next()) {
						// Each transformer reads the one aggregate row into counts and alias
						// labels by column index.
						for(int i =1; i < colCount.intValue(); i++) {
							createdList.add(Long.valueOf(ds.getValue(i)
									.toString()));
							createdListCN.add(ds.getColumnName(i));
							count += new Integer(ds.getString(i));
						}
						hMap.put("created", createdList);
						hMap.put("createdCN", createdListCN);//no i18n
						hMap.put("count", count);//no i18n
					}
					return hMap;
				}
			});
				requestCompMap = (HashMap<String, Object>) SDQueryExecutor.execQuery(requestCompQry_strsq, new SDQueryExecutor.SDDataSetTransformer<HashMap>() {
				@Override
				public HashMap transform(final DataSet ds) throws SQLException {
					HashMap hMap = new HashMap();
					final ArrayList completedList = new ArrayList();
					final ArrayList completedListCN = new ArrayList();
					Integer count1 = 0;
					while (ds.next()) {
						for(int i =1; i < colCount.intValue(); i++) {
							completedList.add(Long.valueOf(ds.getValue(i)
									.toString()));
							completedListCN.add(ds.getColumnName(i));
							count1 += new Integer(ds.getString(i));
						}
						hMap.put("completed", completedList);
						hMap.put("completedCN", completedListCN);//no i18n
						hMap.put("count1", count1);//no i18n
					}
					return hMap;
				}
			});
				carryForwardMap = (HashMap<String, Object>) SDQueryExecutor.execQuery(CarryForwardCompQry_strsq, new SDQueryExecutor.SDDataSetTransformer<HashMap>() {
				@Override
				public HashMap transform(final DataSet ds) throws SQLException {
					HashMap hMap = new HashMap();
					final ArrayList carryForwardList = new ArrayList();
					final ArrayList carryForwardListCN = new ArrayList();
					Integer count2 = 0;
					while (ds.next()) {
						for(int i =1; i < colCount.intValue(); i++) {
							carryForwardList.add(Long.valueOf(ds.getValue(i)
									.toString()));
							carryForwardListCN.add(ds.getColumnName(i));
                        }
						// count2 keeps only the last column's backlog value.
						count2 = new Integer(ds.getString(colCount.intValue() - 1));
						hMap.put("carryForward", carryForwardList);
						hMap.put("carryForwardCN", carryForwardListCN);//no i18n
						hMap.put("count2", count2);//no i18n
                        }
						return hMap;
                    }
			});
				
				createdList = (ArrayList)requestCreatedMap.get("created");
				createdListCN = (ArrayList)requestCreatedMap.get("createdCN");
				requestCreatedMap.get("count").toString();
				JSONArray dataSet1 = new JSONArray();
					String criteria =null;
						JSONObject allRequestsFilter = new JSONObject();
						allRequestsFilter.put("name", isTechnician ? "All_Requests" : requesterFilters.get("All_Requests"));
						// Drill-down values here are unquoted numbers from the window maps; an
						// index with no window entry renders as null.
						for(int i=0; i<createdList.size(); i++) {
							criteria =null;
							Long count_value = (Long)createdList.get(i);
							String label = (String)createdListCN.get(i);
							if(site_criteria!=null && !site_criteria.equals(""))
							criteria = "["+site_criteria+","+"{\"field\":\""+"created_time"+"\",\"condition\":\""+"GTE"+"\",\"logical_operator\":\""+"and"+"\",\"value\":"+ starttime_map.get(i) +"},{\"field\":\""+"created_time"+"\",\"condition\":\""+"LTE"+"\",\"logical_operator\":\""+"and"+"\",\"value\":"+ endtime_map.get(i)+"}]";//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n
							else
								criteria = "["+"{\"field\":\""+"created_time"+"\",\"condition\":\""+"GTE"+"\",\"logical_operator\":\""+"and"+"\",\"value\":"+ starttime_map.get(i) +"},{\"field\":\""+"created_time"+"\",\"condition\":\""+"LTE"+"\",\"logical_operator\":\""+"and"+"\",\"value\":"+ endtime_map.get(i)+"}]";//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n
							JSONObject dataObj = new JSONObject();
							dataObj.put("label", label);
							dataObj.put("value", count_value);
							dataObj.put("criteria", criteria);
							dataObj.put("filter_by", allRequestsFilter);
							dataSet1.put(dataObj);
							}
					
					JSONObject data1 = new JSONObject();
					data1.put("series_name", SDResourceBundle.getI18nMsg("sdp.requests.history.created"));
					data1.put("data", dataSet1);
			        dataSet.put(data1);
					
					completedList = (ArrayList)requestCompMap.get("completed");
					completedListCN = (ArrayList)requestCompMap.get("completedCN");
					requestCompMap.get("count1").toString();
					JSONArray dataSet2 = new JSONArray();
					JSONObject allCompletedFilter = new JSONObject();
					allCompletedFilter.put("name", isTechnician ? "All_Completed" : requesterFilters.get("All_Completed"));
					for(int i=0; i<completedList.size(); i++) {
							criteria =null;
							Long count_value = (Long)completedList.get(i);
							String label = (String)completedListCN.get(i);
							if(site_criteria!=null && !site_criteria.equals(""))
							criteria = "["+site_criteria+","+"{\"field\":\""+"resolved_time"+"\",\"condition\":\""+"GTE"+"\",\"logical_operator\":\""+"and"+"\",\"value\":"+ starttime_map.get(i) +"},{\"field\":\""+"resolved_time"+"\",\"condition\":\""+"LTE"+"\",\"logical_operator\":\""+"and"+"\",\"value\":"+ endtime_map.get(i)+"}]";//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n
							else
								criteria = "["+"{\"field\":\""+"resolved_time"+"\",\"condition\":\""+"GTE"+"\",\"logical_operator\":\""+"and"+"\",\"value\":"+ starttime_map.get(i) +"},{\"field\":\""+"resolved_time"+"\",\"condition\":\""+"LTE"+"\",\"logical_operator\":\""+"and"+"\",\"value\":"+ endtime_map.get(i)+"}]";//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n
							JSONObject dataObj = new JSONObject();
							dataObj.put("label", label);
							dataObj.put("value", count_value);
							dataObj.put("criteria", criteria);
							dataObj.put("filter_by", allCompletedFilter);
							dataSet2.put(dataObj);
						}
					JSONObject data2 = new JSONObject();
					data2.put("series_name", SDResourceBundle.getI18nMsg("sdp.admin.statusDef.complete"));
					data2.put("data", dataSet2);
			        dataSet.put(data2);
			        
			        carryForwardList = (ArrayList)carryForwardMap.get("carryForward");
			        carryForwardListCN = (ArrayList)carryForwardMap.get("carryForwardCN");
					carryForwardMap.get("count2").toString();
					JSONArray dataSet3 = new JSONArray();
					for(int i=0; i<carryForwardList.size(); i++) {
							criteria =null;
							Long count_value = (Long)carryForwardList.get(i);
							String label = (String)carryForwardListCN.get(i); 
							// Backlog drill-down: created_time LTE the window end, plus
							// resolved_time greater than that end with an or-child for
							// resolved_time 0.
							if(site_criteria!=null && !site_criteria.equals(""))
							criteria = "["+site_criteria+","+"{\"field\":\""+"created_time"+"\",\"condition\":\""+"LTE"+"\",\"logical_operator\":\""+"and"+"\",\"value\":"+ endtime_map.get(i)+"},"+"{\"field\":\""+"resolved_time"+"\",\"condition\":\""+"greater than"+"\",\"logical_operator\":\""+"and"+"\",\"value\":"+ endtime_map.get(i) +",\"children\":[{\"field\":"+"\"resolved_time"+"\",\"condition\":\""+"is"+"\",\"logical_operator\":\""+"or"+"\",\"value\":"+"0}]"+"}"+"]";//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n
							else
							criteria = "["+"{\"field\":\""+"created_time"+"\",\"condition\":\""+"LTE"+"\",\"logical_operator\":\""+"and"+"\",\"value\":"+ endtime_map.get(i)+"},"+"{\"field\":\""+"resolved_time"+"\",\"condition\":\""+"greater than"+"\",\"logical_operator\":\""+"and"+"\",\"value\":"+ endtime_map.get(i) +",\"children\":[{\"field\":"+"\"resolved_time"+"\",\"condition\":\""+"is"+"\",\"logical_operator\":\""+"or"+"\",\"value\":"+"0}]"+"}"+"]";//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n
							JSONObject dataObj = new JSONObject();
							dataObj.put("label", label);
							dataObj.put("value", count_value);
							dataObj.put("criteria", criteria);
							// Backlog points reuse the all-requests filter.
							dataObj.put("filter_by", allRequestsFilter);
							dataSet3.put(dataObj);
						}
					JSONObject data3 = new JSONObject();
					data3.put("series_name", SDResourceBundle.getI18nMsg("common.backlog"));
					data3.put("data", dataSet3);
			        dataSet.put(data3);
			        
				
				widget.put("widget_name", widgetName);
				widget.put("entity_path", "requests");
				widget.put("is_single_series", false);
				widget.put("data_set", dataSet);
				response.setData(widget);
		}	
		catch(Exception ex){
			ex.printStackTrace();
			em.addFailure(ex);
			logger.log(Level.SEVERE,ex.getMessage(),ex);	
		}
		finally{
			if(apiRequest.er.getMessages() !=null) {
				boolean hasFailure = false;
				List<EntityMessages> msgs = apiRequest.er.getMessages();
				for(EntityMessages msg: msgs) {
					if(MessageType.SUCCESS != msg.getFinalStatus()) {
						hasFailure = true;
					}
				}
				if(hasFailure) {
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
     * Turns a column number into a display label. Monthly types give the translated week word
     * followed by the number. Types ending in year give month name count-1, so 1 is January. A
     * type ending in last_20_days indexes the month names by count itself. Any other type maps
     * 1..7 to short weekday names starting at Sunday, matching Calendar.DAY_OF_WEEK, and any other
     * number to a single space.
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

    /**
     * Same as the two-argument form with no widget name, so group terms use the group field.
     */
    private JSONObject getListInfoForRequestWidgets(APIRequest apiRequest) throws Exception {
        return getListInfoForRequestWidgets(apiRequest, null);
    }

    /**
     * Builds the base list_info shared by the list-based builders. It holds paging from 1 to 100
     * with a total count, a search_criteria array with an optional site term and an optional group
     * term, and site_criteria_as_str with the same terms as comma-joined JSON text for drill-down
     * strings. Callers read and remove that key before the list call.
     */
    private JSONObject getListInfoForRequestWidgets(APIRequest apiRequest, String widgetName) throws Exception {
        String siteStr = null;
        JSONArray group = null;
        JSONArray site = null;
        if(apiRequest.inputData.getInputJSON() != null) {
            JSONObject inputJson = apiRequest.inputData.getInputJSON();
            site = inputJson.optJSONArray("site");
            group = inputJson.optJSONArray("group");
        }
        if(site != null && !site.isEmpty() && site.length() > 0) {
            JSONObject siteObj = (JSONObject) site.get(0);
            Long site_id = siteObj.getLong("id");
            siteStr = site_id.toString();
        }
        // With no site chosen, -2 is used when the site feature is on and -1 otherwise, so siteStr
        // is non-null from here on.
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
            // At -2, groups are matched by name, so the names are looked up and the text form uses
            // a URL-encoded copy. Any other site matches by id, so the names are left empty.
            if(siteStr.equals("-2")) {
                Hashtable groupHash = QueueUtil.getInstance().getAllQueues();
                XSSEncoder xssEncoder = XSSEncoder.getInstance();
                for(int i = 0; i < group.length(); i++) {
                    JSONObject jObj = (JSONObject) group.get(i);
                    Long id = jObj.getLong("id");
                    // Percent signs become %25 before escaping and URL encoding, and plus signs
                    // produced by the encoder are turned back into spaces. A group id missing from
                    // the queue table yields a null name, and replaceAll on it throws here.
                    queueMapEncoded.put(id, xssEncoder.encodeURL(JSUtil.getEscapedString(((String) groupHash.get(id)).replaceAll("%","%25"))).replaceAll("\\+", " "));
                    queueMap.put(id, (String) groupHash.get(id));
                }
            } else {
                for(int i = 0; i < group.length(); i++) {
                    JSONObject jObj = (JSONObject) group.get(i);
                    Long id = jObj.getLong("id");
                    queueMap.put(id,"");
                    queueMapEncoded.put(id,"");
                }
            }
        }
        JSONObject listInfo = new JSONObject();
        listInfo.put("start_index", 1);
        listInfo.put("end_index", 100);
        listInfo.put("row_count", 100);
        listInfo.put("get_total_count", true);
        JSONArray searchCriteria = new JSONArray();
        String siteGroupcriteriaStr = null;
        // May throw SDPAPIException 4002 when a concrete site is not accessible to the user.
        JSONObject site_crit = getSiteCriteriaAsJsonObject(siteStr);
        if(site_crit != null) {
            searchCriteria.put(site_crit);
            siteGroupcriteriaStr = site_crit.toString();
        }
        if(queueMap != null && !queueMap.isEmpty() && queueMap.size() > 0) {
            // The plain-name criterion goes to the API and the encoded-name criterion into the
            // text form; with a site other than -2, both hold the same ids.
            JSONObject groupCrit = getGroupJsonCriteria(siteStr, queueMap, widgetName);
            JSONObject groupCritEncoded = getGroupJsonCriteria(siteStr, queueMapEncoded, widgetName);
            if(groupCrit != null) {
                searchCriteria.put(groupCrit);
                if(siteGroupcriteriaStr != null) {
                    // No brackets are added here; callers wrap the text in [ and ] together with
                    // their own terms.
                    siteGroupcriteriaStr = siteGroupcriteriaStr + "," + groupCritEncoded.toString();
                } else {
                    siteGroupcriteriaStr = groupCritEncoded.toString();
                }
            }
        }
        listInfo.put("search_criteria", searchCriteria);
        // Readers fetch this key with optString and compare the result with the empty string
        // before using it.
        listInfo.put("site_criteria_as_str", siteGroupcriteriaStr);
        return listInfo;
    }

    /**
     * Recomputes the whole list info only to return its text form. Passing widgetName lets OLA
     * widgets address ola_group.
     */
    private String getSiteGroupCriteriaAsString(APIRequest apiRequest, String widgetName) throws Exception {
        return getListInfoForRequestWidgets(apiRequest, widgetName).optString("site_criteria_as_str");
    }

    
    /**
     * Builds one in-condition on group or ola_group. At site -2 it filters by name using the map's
     * values; otherwise it filters by id using the keys. Example: site -2 with {4: Network} gives
     * {"field": "group.name", "condition": "in", "values": ["Network"]}, while site 3 gives field
     * group.id with values [4]. Value order follows HashMap iteration.
     */
    private JSONObject getGroupJsonCriteria(String siteId, HashMap<Long, String> queueMap, String widgetName) throws Exception {
        JSONObject group_crit = new JSONObject();
        String groupParamKey = "group";
        if(widgetName!=null && olaWidgetNames.contains(widgetName))
        {
            groupParamKey="ola_group";
            
        }
        group_crit.put("field", groupParamKey+".id");
        group_crit.put("condition", "in");
        group_crit.put("logical_operator", "and");
        if("-2".equals(siteId)) {
            // Overwrites the .id field set above with .name.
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
     * Maps each system filter name to the filter a requester should use. The defaults are the
     * *_Requester names. If the current user has a UserManager row for the current helpdesk,
     * MANAGERROLE 1 switches to *_Department names, 2 to *_Site, 3 to *_Account only under an MSP
     * license, and 4 to *_All names. Any other role keeps the defaults. The user comes from
     * ServiceDeskUtil, not from an APIRequest.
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
        // Matches both the current user and the helpdesk held in MDHThreadLocal.
        Criteria crDept = new Criteria(Column.getColumn("UserManager", "USERID"), userID, 0);
        crDept = crDept.and(Column.getColumn("UserManager", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0);
        DataObject deptDO = DataAccessUtil.getInstance().get("UserManager", crDept);
        if(!deptDO.isEmpty()){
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
                // For role 4 the all-requests entry is Requests_All, the one name in this group
                // that does not follow the X_All pattern.
                requester_filters.put("All_Requests","Requests_All");
                requester_filters.put("All_Completed","Completed_All");
                requester_filters.put("Onhold_System","Onhold_All");
            }
        }
        return requester_filters;
    }

    /**
     * Lists Table and Graph widgets that the current user created and that are not placed on any
     * dashboard; for SDAdmin or SDSiteAdmin users, public widgets are included too. At most 100
     * rows are requested, and the list result is returned as the widget data.
     */
    public APIResult getRemovedTableGraphWidgets(APIRequest apiRequest) {
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");
		
		try {
			boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin");
            JSONArray searchCrit = new JSONArray();

            JSONObject createdByCrit = new JSONObject();
            createdByCrit.put("field", "created_by");
            createdByCrit.put("value", "$(current_user)");
            createdByCrit.put("condition", "is");
            createdByCrit.put("logical_operator", "and");

            JSONObject dashIdCrit = new JSONObject();
            dashIdCrit.put("field", "dashboard_id");
            dashIdCrit.put("value", JSONObject.NULL);
            dashIdCrit.put("condition", "is");
            dashIdCrit.put("logical_operator", "and");

            JSONObject widgetType = new JSONObject();
            widgetType.put("field", "widget_type");
            String[] types = {"Table", "Graph"};
            widgetType.put("values", types);
            widgetType.put("condition", "in");
            widgetType.put("logical_operator", "and");

            // The public term is nested as an or-child of the created_by term, so admins match
            // created_by current user or is_public true, still ANDed with the other two terms.
            if(isAdmin) {
                JSONObject publicCrit = new JSONObject();
                publicCrit.put("field", "is_public");
                publicCrit.put("value", true);
                publicCrit.put("condition", "is");
                publicCrit.put("logical_operator", "or");

                JSONArray children = new JSONArray();
                children.put(publicCrit);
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
     * Forwards a table or graph widget's data request to another module. A module parameter
     * containing _total_count, such as request/_total_count, is cut to request, and the whole
     * input JSON goes to the total-count convenience operation. Otherwise the list_info object
     * from the input goes to that module's list call. Exceptions propagate to the caller, and the
     * inner result is returned as it is.
     */
    public APIResult getTableGraphData(APIRequest apiRequest) throws Exception {
        JSONObject listInfo = apiRequest.inputData.getInputJSON().optJSONObject("list_info");
        APIRequest moduleRequest;
        // Only the first value of the module parameter is used.
        String module = apiRequest.inputData.getParams().get("module")[0]; 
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
