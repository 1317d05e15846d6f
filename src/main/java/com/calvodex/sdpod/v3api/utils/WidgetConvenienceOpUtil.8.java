package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.dashboard.query.util.DashBoardQueryUtil;
import com.calvodex.servicedesk.dashboard.query.util.HdDashBoardQueryUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetConvenienceOpUtil {
	private static Logger logger = Logger.getLogger(WidgetConvenienceOpUtil.class.getName());
	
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
		    String type = "last_month";
		    if(apiRequest.inputData.getInputJSON()!=null){
		    	JSONObject inputJson = apiRequest.inputData.getInputJSON();
		    	site = inputJson.optJSONArray("site");
		    	group = inputJson.optJSONArray("group");
		    	// With input JSON present but no "type" key, optString returns an empty string,
		    	// not the "last_month" default.
		    	type = inputJson.optString("type");
		    }
		    if(site != null && !site.isEmpty() && site.length() > 0 ){
				// Only the first selected site is used; any further entries are ignored.
				JSONObject siteObj = (JSONObject) site.get(0);
				Long site_id = siteObj.getLong("id");
				siteId = site_id.toString();
			}
		    HashMap<Long,String> queueMap = new HashMap<Long,String>();
			if(group != null && !group.isEmpty() && group.length() > 0){
				// Each group id is resolved to its queue name. An id missing from the queue table
				// is stored with a null name.
				Hashtable groupHash = com.adventnet.servicedesk.util.QueueUtil.getInstance().getAllQueues();
				for(int i=0;i<group.length();i++){
					JSONObject jObj = (JSONObject) group.get(i);
					Long id = jObj.getLong("id");
					String queuename = (String) groupHash.get(id);
					queueMap.put(id, queuename);
				}
			}
		    boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");	    
		    // A missing or "-2" site falls back to "-2". Admins and users without restricted
		    // access get "0" instead.
		    if(siteId == null ||(siteId != null && siteId.equals("null")) || siteId == ""||(siteId != null && siteId.equals("-2"))){
		    	siteId ="-2";
		    	if(isAdmin || !ServiceDeskUtil.getInstance().isRestrictedAccess()){
		    		siteId = "0";
		    	}
		    }
		    
		    String site_criteria = getSiteGroupCriteriaAsString(apiRequest,widgetName);
			Map fromtotimes = DateTime.determine_From_To_Times(type);
			Long fromTime = (Long)fromtotimes.get("date1");
			Long toTime = (Long)fromtotimes.get("date2");
			Long start_time = fromTime;
			Long end_time = toTime;
			HashMap<Integer, Long> starttime_map = new HashMap<Integer, Long>();
			HashMap<Integer, Long> endtime_map = new HashMap<Integer, Long>();
			if(type.equals("last_month") || type.equals("this_month")){
				int [] monthDaysCount1 =  new int [] {31,28,31,30,31,30,31,31,30,31,30,31};
				GregorianCalendar monthCal = new GregorianCalendar();
				monthCal.setTimeInMillis(fromTime);
				int monthnumber = monthCal.get(Calendar.MONTH);
				// Calendar.MONTH is zero-based, so 1 is February. In a leap year February's length
				// is raised to 29.
				if(monthnumber == 1 && monthCal.isLeapYear(monthCal.get(Calendar.YEAR))){
				   monthDaysCount1[1] = 29;
				}
				int month_dayscount = monthDaysCount1[monthnumber];
			    Long from_Time = fromTime;
			    Long to_Time = toTime;
			    // Moving toTime back by one whole month length makes toTime + 7k days mark the end
			    // of week k. For example, in a 31-day month 2678400000 ms (31 × 86400000) is taken
			    // off, and bucket 0 then ends 604800000 ms (7 days) later.
			    if(month_dayscount == 29){
					Long value29days = (long)2505600000L;
					toTime = toTime - value29days;
				}else if(month_dayscount == 30){
					Long value30days = (long)2592000000L;
					toTime = toTime - value30days;
				}else if(month_dayscount == 31){
					Long value31days = (long)2678400000L;
					toTime = toTime - value31days;
				}
				// Five drill-down ranges are built: four 7-day weeks, then the remainder from day
				// 29 to the month end, such as days 29 to 31 of a 31-day month. Keys 0 to 4 line
				// up with the bucket columns the while loop below produces.
				for(int i=0;i<5;i++){
					if(i > 3){
					     Long value28days = (long)2419200000L;
						from_Time = fromTime + value28days;
						if(month_dayscount == 29){
							Long value29days = (long)2505600000L;
							to_Time = toTime + value29days;
						}else if(month_dayscount == 30){
							Long value30days = (long)2592000000L;
							to_Time = toTime + value30days;
						}else if(month_dayscount == 31){
							Long value31days = (long)2678400000L;
							to_Time = toTime + value31days;
						}
						starttime_map.put(i, from_Time);
						endtime_map.put(i, to_Time);
					}else{
						Long value7days = (long)604800000L;
						Long value14days = (long)1209600000L;
						Long value21days = (long)1814400000L;
						Long value28days = (long)2419200000L;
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
				// 518400000 ms is 6 × 86400000. Pulling toTime back six days makes the first of
				// the seven one-day ranges end one day after it starts.
				Long value6days = (long)518400000L;
				toTime = toTime - value6days;
				for(int i=0;i<7;i++){
					starttime_map.put(i, fromTime);
					endtime_map.put(i, toTime);
					toTime = toTime + 86400000; // since its one day difference
					fromTime = fromTime + 86400000;
				}
			}
			// The weekly branch changed fromTime and toTime. The original period bounds are
			// restored here because the queries below need them.
			fromTime = start_time;
			toTime = end_time;
			int cnt=1, dayCount=1;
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
			// Calendar numbers weekdays from 1 (SUNDAY), hence the +1 on the stored week start
			// day.
			monthCal.setFirstDayOfWeek(x+1);
			// AtomicInteger gives the anonymous transformers below a counter they can capture.
			// After the loop it is one more than the number of bucket columns, so each transformer
			// reads columns 1 to colCount-1.
			AtomicInteger colCount = new AtomicInteger(1);
			while (week_startTime < toTime) {
				monthCal.setTimeInMillis(week_startTime);
				String timeZone = null;
				// The zone is looked up again on every pass. If the lookup fails, the trace is
				// printed and the calendar keeps the zone it already had.
				try{
					timeZone = ResourcesUtil.getInstance().getUserTimeZone(apiRequest.userId);
				}catch(Exception e){
					e.printStackTrace();
				}
				if (timeZone != null) {
					monthCal.setTimeZone(TimeZone.getTimeZone(timeZone));
				}
				// Daily buckets are named by weekday. Weekly buckets are renamed by running number
				// just below.
				cnt = monthCal.get(Calendar.DAY_OF_WEEK);
				if (dayCount > 1) {
					cnt = colCount.intValue(); //week alias based on number
				}
				// The day is added in the user's time zone when one was found, so the wall-clock
				// time stays fixed. A bucket that spans a daylight-saving change is therefore 23
				// or 25 hours long.
				monthCal.add(Calendar.DATE, dayCount);
				long week_end_time = monthCal.getTimeInMillis();
				// The last bucket is clipped to the period end. In a 31-day month the fifth weekly
				// bucket covers only three days.
				if (week_end_time > toTime) {
					week_end_time = toTime;
				}
				// The CASE expression and the COUNT column share one alias, and the transformers
				// read that alias back as the bucket label.
				CaseExpression date_Expr = new CaseExpression(getColumnName(type, cnt));
				Criteria requestDate_Crit = new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), week_startTime,4);
				// The upper bound sits one millisecond before the next bucket's start, so
				// neighbouring buckets never share an instant.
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
				requestDateQry.addSelectColumn(requestDateColumn);
				requestCompQry.addSelectColumn(requestCompColumn);
				overdueCompQry.addSelectColumn(requestoverDueColumn);
				week_startTime = week_end_time;
				colCount.incrementAndGet();
			}
			Join join = new Join("WorkOrder", "WorkOrderStates",new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, 2);
			Join join1 = new Join("WorkOrder", "WorkOrder_Queue",new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, 1);
			Criteria isparent_crit = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"),true,0);
			requestDateQry.addJoin(join);
			requestDateQry.addJoin(join1);
			// The outer range limits the scanned rows to the whole period. The CASE columns then
			// split that range into buckets. Every series counts only rows whose ISPARENT is true.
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
			// Requesters skip the site and role handling. Their scope comes from the requester
			// criteria merged with the queue criteria.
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
					// "-1" selects requests that have no site.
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
							 // Users holding ViewScopedReq or ViewQueueReq get no extra site
							 // criteria here.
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
							Criteria site_crit = new Criteria(Column.getColumn("WorkOrder", "SITEID"), siteId, 0);
							requestDateCriteria = requestDateCriteria.and(site_crit);
	   	    			    requestCompCriteria = requestCompCriteria.and(site_crit);
	   	    			    overdueCompCriteria = overdueCompCriteria.and(site_crit);
					}
				}
				// Role restriction applies only to non-requesters and only under restricted
				// access.
				if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
					requestDateCriteria = DashBoardQueryUtil.getInstance().applyRoleRestrictionForQuery(requestDateCriteria,false);
					requestCompCriteria = DashBoardQueryUtil.getInstance().applyRoleRestrictionForQuery(requestCompCriteria,false);
					overdueCompCriteria = DashBoardQueryUtil.getInstance().applyRoleRestrictionForQuery(overdueCompCriteria,false);
				}
			}
			// The queue criteria apply to all three series in both the requester and technician
			// paths.
			requestDateCriteria = requestDateCriteria.and(dashboardQueueCrit);
			requestCompCriteria = requestCompCriteria.and(dashboardQueueCrit);
			overdueCompCriteria = overdueCompCriteria.and(dashboardQueueCrit);
			requestDateQry.setCriteria(requestDateCriteria);
			requestCompQry.setCriteria(requestCompCriteria);
			overdueCompQry.setCriteria(overdueCompCriteria);
			// This is kept after setCriteria, which replaces the query's criteria.
			MDHSettings.getInstance().updateHelpdeskCriteria(requestDateQry);
			MDHSettings.getInstance().updateHelpdeskCriteria(requestCompQry);
			MDHSettings.getInstance().updateHelpdeskCriteria(overdueCompQry);
		    String	requestDateQry_strsq= RelationalAPI.getInstance().getSelectSQL(requestDateQry);
			String	requestCompQry_strsq = RelationalAPI.getInstance().getSelectSQL(requestCompQry);
			String overdueCompQry_strsq = RelationalAPI.getInstance().getSelectSQL(overdueCompQry);
		    
			HashMap requestCreatedMap = (HashMap) SDQueryExecutor.execQuery(requestDateQry_strsq,
					new SDQueryExecutor.SDDataSetTransformer<HashMap>() {
						@Override
						public HashMap transform(DataSet ds) throws SQLException {
							HashMap hMap = new HashMap();
							ArrayList createdList = new ArrayList();
							ArrayList createdListCN = new ArrayList();
							Integer count = 0;
							while (ds.next()) {
								// Each query has only COUNT columns, so it yields a single row.
								// Each column value is added to the running total as well.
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
			HashMap requestCompMap = (HashMap) SDQueryExecutor.execQuery(requestCompQry_strsq,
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
			HashMap overDueMap = (HashMap) SDQueryExecutor.execQuery(overdueCompQry_strsq,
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
								// Unlike the other two totals, count2 holds only the last bucket's
								// value.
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
			// If the query returned no row, the map is empty and this call throws. The error ends
			// in the failure path of the catch block.
			requestCreatedMap.get("count").toString();
			JSONArray dataSet1 = new JSONArray();
			JSONObject allRequestsFilter = new JSONObject();
			allRequestsFilter.put("name",isTechnician ? "All_Requests" : requesterFilters.get("All_Requests"));
			// Index i pairs each bucket with the drill-down range under the same key. For types
			// other than the month and week ones, the range maps stay empty and the criteria
			// values read "null".
			for(int i=0;i<createdList.size();i++){
				String criteria = null;
				Long count_value = (Long)createdList.get(i);
				String label = (String)createdListCN.get(i);
				if(site_criteria != null && !site_criteria.equals("")){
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
					criteria = "["+site_criteria+",{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},{\"field\":\"due_by_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\""+starttime_map.get(i)+"\"},{\"field\":\"due_by_time\",\"condition\":\"LTE\",\"logical_operator\":\"and\",\"value\":\""+endtime_map.get(i)+"\"}]";
				}else{
					criteria = "[{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},{\"field\":\"due_by_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\""+starttime_map.get(i)+"\"},{\"field\":\"due_by_time\",\"condition\":\"LTE\",\"logical_operator\":\"and\",\"value\":\""+endtime_map.get(i)+"\"}]";
				}
				JSONObject dataObj = new JSONObject();
				dataObj.put("label",label);
				dataObj.put("value",count_value);
				dataObj.put("criteria",criteria);
				dataObj.put("filter_by",allRequestsFilter);
				// The overdue points carry the all-requests filter; the overdue condition itself
				// sits in their criteria.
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
			// If any earlier message on the request is not a success, those messages are returned
			// instead of this method's own, and a failure recorded in em is then left out.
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
}
