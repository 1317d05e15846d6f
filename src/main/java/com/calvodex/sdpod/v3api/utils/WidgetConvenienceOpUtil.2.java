package com.calvodex.sdpod.v3api.utils;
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
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.dashboard.query.util.HdDashBoardQueryUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds chart-widget data for requests. Counts are grouped by one field, with one column per
 * requested status, and a final "Total" series is appended.
 */
public class WidgetConvenienceOpUtil 
{
	private static Logger logger = Logger.getLogger(WidgetConvenienceOpUtil.class.getName());
	
	
	/**
	 * paramvalue picks the grouping field: technician, category, level, priority, mode or
	 * service_category. isTechnician selects site-scoped criteria and system filter names. Any
	 * exception becomes a failure message on the response.
	 */
	public APIResult getRequestsByParameter(APIRequest apiRequest, String paramvalue, String widgetName, boolean isTechnician)
	{
		JSONObject widget = new JSONObject();

		HashMap<String, String> i18nLabel = new HashMap<String, String>();
		i18nLabel.put("Overdue", "sdp.reports.reportHome.overdue");
		i18nLabel.put("Pending", "sdp.requests.common.Pending");
		i18nLabel.put("Completed", "sdp.admin.statusDef.complete");
		
		HashMap<String, String> statusTypes = new HashMap<String, String>();
		statusTypes.put("$Overdue", "Overdue");
		statusTypes.put("$Pending", "Pending");
		statusTypes.put("$Completed", "Completed");

		
		EntityMessages em = new EntityMessages();

		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");

		JSONArray dataSet = new JSONArray();
		try {
			
					HashMap<String, String> requesterFilters = getRequesterFilterView();

					String siteId=null;
					JSONArray group = null;
					JSONArray site = null;
					JSONArray reqStatusArr = null;
					
					if (apiRequest.inputData.getInputJSON()!=null) {
						
						JSONObject inputJson = apiRequest.inputData.getInputJSON();

						site = inputJson.optJSONArray("site");
						group = inputJson.optJSONArray("group");
						reqStatusArr = inputJson.optJSONArray("status");								
					}
			
							// Only the first selected site is used.
							if(site != null && !site.isEmpty() && site.length()>0)
							{
									JSONObject site_obj = (JSONObject)site.get(0);
	
									Long site_id = site_obj.getLong("id");
	
									siteId = site_id.toString();
							}

							HashMap<Long,String> queueMap = new HashMap();
							if(group != null && !group.isEmpty() && group.length()>0)
							{
									Hashtable groupHash = QueueUtil.getInstance().getAllQueues();

									for(int i=0;i<group.length();i++)
									{
											JSONObject j_obj = (JSONObject)group.get(i);

											Long id = j_obj.getLong("id");

											// A group id missing from the queue table maps to a
											// null name.
											String queuename = (String)groupHash.get(id);

											queueMap.put(id, queuename);								
									}
							}

							boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
							
							// An absent, "null" or "-2" site becomes "-2". It is widened to "0"
							// for an SDAdmin or when access is not restricted.
							if(siteId == null || (siteId != null && siteId.equals("null")) || siteId == "" || (siteId != null && siteId.equals("-2")))
							{	
									siteId = "-2";

									if(isAdmin || !ServiceDeskUtil.getInstance().isRestrictedAccess())
									{
											siteId = "0";
									}
							}

							String siteCriteriaAsString = getSiteGroupCriteriaAsString(apiRequest, widgetName);
							
							Criteria siteCriteria =null;
							
							if(isTechnician)
							{
								siteCriteria = HdSelectQueryUtil.getInstance().getSiteCriteriaForReport(siteId,isAdmin);	
							}
							else
							{
								siteCriteria = HdDashBoardQueryUtil.getInstance().getRequesterScopedWorkOrderCriteria(false);	
							}
					
							Criteria dashboardQueueCrit = HdDashBoardQueryUtil.getInstance().getSupportGroupCritForSQL(false,new ArrayList(queueMap.values()),siteId); 
									
							Criteria requesterScopedCrit = HdDashBoardQueryUtil.getInstance().getRequesterScopedWorkOrderCriteria(false);	

							// The requester-scoped criteria replace the group criteria when no
							// group criteria exist, and are ANDed with them otherwise.
							if(requesterScopedCrit != null && dashboardQueueCrit != null)
							{
									dashboardQueueCrit = dashboardQueueCrit.and(requesterScopedCrit);

							}else if(requesterScopedCrit != null)
							{
									dashboardQueueCrit = requesterScopedCrit;
							}

							// Only rows whose WorkOrder ISPARENT is true are counted.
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

							SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
							sql.addJoin(new Join("WorkOrderStates","WorkOrder",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},2));
							sql.addJoin(new Join("WorkOrderStates","StatusDefinition",new String[]{"STATUSID"},new String[]{"STATUSID"},2));
							sql.addJoin(new Join("WorkOrder","WorkOrder_Queue",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1));
							// The name column must be column 1. The transformer reads it with
							// getValue(1).
							sql.addSelectColumn(nameCol);

					Criteria crit = new Criteria(Column.getColumn("StatusDefinition","ISDELETED"),false,0);

					DataObject dataObj = ResourcesUtil.getInstance().get("StatusDefinition", crit);
				
					JSONObject statuses = new JSONObject();
					Iterator nameIter = dataObj.get("StatusDefinition","STATUSNAME");
					Iterator idIter = dataObj.get("StatusDefinition","STATUSID");
				
					while(nameIter.hasNext())
					{
							// This assumes both iterators walk the StatusDefinition rows in the
							// same order, so each id is paired with its own name.
							statuses.put(idIter.next().toString(), nameIter.next());
					}

					List<String> validStatuses = new ArrayList<String>();
					List<String> i18nValidStatuses = new ArrayList<String>();
					List<String> validSatusId = new ArrayList<String>();
					Column sortCol = null;
					
					
					// Status entries that are neither a known StatusDefinition id nor
					// $Overdue/$Pending/$Completed are skipped. They add no column and no label.
					int statusArrLength = reqStatusArr.length();
					for(int i=0;i<statusArrLength;i++){
						
				        String status = reqStatusArr.getString(i);
						
						/* checking whether status is valid*/
						if (statuses.has(status) ) {
							
							String statName = statuses.getString(status);
							CaseExpression statusExpr = new CaseExpression(statName);
							Criteria exprCrit = new Criteria(Column.getColumn("StatusDefinition","STATUSNAME"),statName,0);
							statusExpr.addWhen(exprCrit,1);
							Column statusColumn = Column.createFunction("COUNT",new Object[]{statusExpr});
							statusColumn.setColumnName("STATUSID");
							statusColumn.setType(1);
							// The alias is the requested id or the $-token. Totals are later
							// stored under ds.getColumnName(i) and read back by statId, so the
							// alias must come back as the column name.
							statusColumn.setColumnAlias(status);
							statusColumn.setTableAlias("WORKORDERSTATES");
							
							sql.addSelectColumn(statusColumn);
							validStatuses.add(statName);
							validSatusId.add(status);
							i18nValidStatuses.add(statName);
												
							// The sort column is taken only from the entry at index 0 of the
							// request. Results are ordered by its count.
							if(i == 0){
								sortCol = statusColumn;
							}
						}
						else if (statusTypes.containsKey(status))
						{
								String statusName = statusTypes.get(status);
								CaseExpression statusExpr = new CaseExpression(statusName);
								
								// Completed counts non-pending statuses, while Pending and Overdue
								// count pending ones. Overdue also requires
								// WorkOrderStates.ISOVERDUE to be true.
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
								// For group statuses the label is localized. A real status keeps
								// its STATUSNAME as its label.
								i18nValidStatuses.add(SDResourceBundle.getI18nMsg(i18nLabel.get(statusName)));
			
								if(i == 0)
								{
										sortCol = groupStatusColumn;
								}
						}
						
					}

							// The id column is added after every count column, so it is always the
							// last column (columnCount). The transformer relies on this layout:
							// name, counts..., id.
							sql.addSelectColumn(idCol);
							sql.addJoin(joinClause);

							sql.addGroupByColumn(nameCol);
							sql.addGroupByColumn(idCol);
							// false means descending, so groups with the highest count in the
							// first status come first.
							sql.addSortColumn(new SortColumn(sortCol,false));
							sql.setCriteria(cri);

							// This is called after setCriteria, so it receives the query with its
							// complete criteria.
							MDHSettings.getInstance().updateHelpdeskCriteria(sql);

							String sq = RelationalAPI.getInstance().getSelectSQL(sql);

				//to fetch the counts
							HashMap requestCreatedMap = (HashMap)SDQueryExecutor.execQuery(sq, new SDQueryExecutor.SDDataSetTransformer<HashMap>() {

							@Override

							public HashMap transform(DataSet ds) throws SQLException {

									// The result holds "createdhashMap" (id to list of counts),
									// "idname" (id to name), and one total per status alias.
									HashMap hMap = new HashMap<>();

									HashMap<Long,ArrayList> hashMap = new HashMap<Long,ArrayList>();
							
									HashMap<Long,String> idNameMap = new HashMap();

									ArrayList createdList = new ArrayList();
						
									
									
									int columnCount = ds.getColumnCount();
									
									// The count columns sit between the name and the id. For
									// example, 3 valid statuses give 5 columns, so statusCount is
									// 3 and the counts are read from columns 2 to 4.
									int statusCount = columnCount-2;
									
									long[] totalCountList = new long[statusCount];
									
									/* initialising the array*/
									Arrays.fill(totalCountList, 0);
									
									while (ds.next()) {

											ArrayList count_List = new ArrayList();
											
											for(int i=2;i<columnCount;i++){
												
												long count = ds.getAsLong(i);	
												
												count_List.add(count);
												
												// This accumulates the per-status total across all
												// rows for the Total series.
												totalCountList[i-2] += count;
												
											}

											// Rows whose id is null all collapse into a single
											// null key. The last such row wins.
											hashMap.put((Long)ds.getValue(columnCount),count_List);

											hMap.put("created", createdList);


											idNameMap.put((Long) ds.getValue(columnCount),(String) ds.getValue(1));

									}

									hMap.put("created", createdList);
									hMap.put("createdhashMap",hashMap);
									hMap.put("idname",idNameMap);
									
									
									for(int i=2;i<columnCount;i++)
									{
										hMap.put(ds.getColumnName(i), totalCountList[i-2]);
									}


									return hMap;

							}

					});

					//one series per grouped id
			
							HashMap<Long,ArrayList>list_map = (HashMap)requestCreatedMap.get("createdhashMap");
						
							HashMap<Long,String> idNameMap = (HashMap)requestCreatedMap.get("idname");

							// This iterates a HashMap, so the order of the series does not follow
							// the SQL sort order.
							Iterator<Map.Entry<Long, ArrayList>> itr = list_map.entrySet().iterator();
						

					while(itr.hasNext()) 
					{

							Map.Entry<Long, ArrayList> entry = itr.next();
							
							JSONObject dataset = new JSONObject();
			
							Long id = entry.getKey();
							
							ArrayList hs_count = entry.getValue();

							
							
							String name = (String)idNameMap.get(id);

							// For a row without a name, the filter field is the bare paramvalue
							// and the value is null. It is labelled "unassigned" below.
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
							
									// Technicians use the "<status>_System" filter name directly.
									// Requesters use the mapped view from getRequesterFilterView.
									// Either falls back to All_Requests when no "_System" entry
									// exists.
									String filterName = (requesterFilters.containsKey(statusSystem)) ? (isTechnician) ? statusSystem : requesterFilters.get(statusSystem) : null;

									// Group status is detected here by label, while the Total loop
									// detects it by statId.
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

									// When site/group criteria exist, they lead the array and
									// every other condition is ANDed after them.
									if(siteCriteriaAsString != null && !siteCriteriaAsString.equals("")){
										
											if(isGroupStatus){

													// Group statuses filter on "$(is_pending)" or
													// "$(is_completed)". Overdue adds a leading
													// is_overdue condition.
													criteria = "["+siteCriteriaAsString+","+(status.equals("Overdue") ? "{"+"\"logical_operator\": \"and\","+"\"field\": \"is_overdue\","+"\"condition\": \"is\","+"\"values\": [\"true\"]},": "")+"{"+"\"logical_operator\": \"and\","+"\"field\": \"status\","+"\"condition\": \"in\","+"\"values\": [\""+(status.equals("Completed") ? "$(is_completed)" : "$(is_pending)")+"\"]},"+"{\"field\": \""+idField+"\","+"\"condition\": \"is\","+"\"values\": ["+(id == null ? null : "\""+id+"\"")+"],"+"\"logical_operator\": \"and\""+"}]";
											}
											else{

													// A single status filters on status.id. The
													// isGroupStatus test here is always false, so the
													// condition is "is".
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
									// Index i lines up with validStatuses and with the count
									// columns, because both follow the order in which the select
									// columns were added.
									status_obj.put("label", i18nValidStatuses.get(i));
									status_obj.put("value", hs_count.get(i));
									
									i++;
								
									dataArr.put(status_obj);
							}


							dataset.put("series_name", name);
							dataset.put("data", dataArr);

							dataSet.put(dataset);
					}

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

						// This matches the id tokens rather than the labels, unlike the per-series
						// loop.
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

										// These conditions match the per-series criteria, without
										// the grouping-field condition.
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
						// The total is read from the transformer map under the column alias, which
						// equals statId.
						total_obj.put("value", (Long)requestCreatedMap.get(statId));

						dataArr1.put(total_obj);
						iterIndex++;
					}

					// The Total series is always appended after the per-group series, even when no
					// rows came back.
					JSONObject dataset1 = new JSONObject();
					dataset1.put("series_name", SDResourceBundle.getI18nMsg("sdp.reports.reportHome.total"));
					dataset1.put("data", dataArr1);

					dataSet.put(dataset1);
							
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

				// If any message already on the request is not SUCCESS, those messages are
				// returned in place of this method's own messages.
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

}
