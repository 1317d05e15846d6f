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
import com.adventnet.servicedesk.util.QueueUtil;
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
import com.zoho.authentication.AuthenticationUtil;

import java.sql.SQLException;
import java.util.ArrayList;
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
        	// When input JSON is present but has no "type", optString gives an empty string, not
        	// "last_month".
        	if(apiRequest.inputData.getInputJSON() != null){
				JSONObject inputJson = apiRequest.inputData.getInputJSON();
				site = inputJson.optJSONArray("site");
				group = inputJson.optJSONArray("group");
				type = inputJson.optString("type");
			}
			
		if (site != null && !site.isEmpty() && site.length() > 0) {	
			// Only the first selected site is used.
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
				// A group id not returned by getAllQueues maps to a null queue name.
				String queuename = (String) groupHash.get(id);
				queueMap.put(id, queuename);
			}
		}
		boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
		// A missing site, the text "null", an empty string and "-2" all fall back to "-2", which
		// is scoped below by account sites or getSiteCriteria. Admins and users without restricted
		// access get "0", meaning all sites.
		if (siteId == null||(siteId != null && siteId.equals("null"))||siteId == ""||(siteId != null && siteId.equals("-2"))) {//no i18n
			siteId = "-2";//no i18n
			 //Admins and users without restricted access can access all the requests.
			if (isAdmin || !ServiceDeskUtil.getInstance().isRestrictedAccess()) {
				siteId = "0";//no i18n
			}
		}
        String site_criteria = getSiteGroupCriteriaAsString(apiRequest, widgetName);
			Map fromtotimes = DateTime.determine_From_To_Times(type);
			Long fromTime = (Long)fromtotimes.get("date1");
			Long toTime = (Long)fromtotimes.get("date2");
			Long start_time = fromTime;
			Long end_time = toTime;
			HashMap<Integer,Long> starttime_map = new HashMap<Integer,Long>();
			HashMap<Integer,Long> endtime_map = new HashMap<Integer,Long>();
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
			          // Month mode pulls toTime back by the month's length (29, 30 or 31 days,
			          // that is 2,505,600,000, 2,592,000,000 or 2,678,400,000 ms). Adding 7, 14,
			          // 21 and 28 days to it then gives the ends of the weekly buckets.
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
			          // There are five buckets. Buckets 0 to 3 start at fromTime plus 0, 7, 14 and
			          // 21 days (604,800,000 ms per week). Bucket 4 runs from fromTime + 28 days
			          // (2,419,200,000 ms) to the original toTime, which is recovered by adding
			          // the month length back.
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
				    // In year mode both maps are keyed by calendar month (0 = January), not by
				    // loop index. Each start is the previous one plus that month's days in ms. For
				    // example, a 31-day month adds 31 × 86,400,000 = 2,678,400,000.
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
					  from_Time = (from_Time+(month_dayscount * 24 * 60 * 60 *1000));
					     }
				    // Each month's end time equals the next month's start, built from the same day
				    // counts.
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
				// For last_30_days, toTime goes back 29 days so it marks the end of the first day.
				// Both bounds then advance one day (86,400,000 ms) per bucket, and bucket 29 ends
				// at the original toTime.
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
				// The 7-day types use the same scheme: go back 6 days (518,400,000 ms), then build
				// 7 daily buckets, the last ending at the original toTime.
				Long value6days = 518400000L;
				toTime = toTime - value6days;
				for(int i=0;i<7;i++){
					 starttime_map.put(i, fromTime);
					 endtime_map.put(i, toTime);
					 toTime = toTime + 86400000;
					 fromTime =fromTime + 86400000; 
				}
			}

			// The bucket loops above moved fromTime and toTime, and the queries need the untouched
			// range again.
			fromTime = start_time;
			toTime = end_time;
			GregorianCalendar currentDay = new GregorianCalendar();
			 String timeZone = null;
		        // A failed time-zone lookup is only printed, and the calendars then use the JVM
		        // default zone.
		        try{
		        timeZone = ResourcesUtil.getInstance().getUserTimeZone(apiRequest.userId);
		        }
		        catch (Exception e) {
					e.printStackTrace();
				}
		        if(timeZone != null)
		            currentDay.setTimeZone(TimeZone.getTimeZone(timeZone));
			// Today's 23:59:59 in the user's time zone. A range reaching past it is cut here, so
			// the loop below builds no columns for future periods and the last column ends
			// tonight.
			currentDay.set(currentDay.get(GregorianCalendar.YEAR), currentDay.get(GregorianCalendar.MONTH), currentDay.get(GregorianCalendar.DATE), 23, 59, 59);
			if(currentDay.getTimeInMillis() < toTime) {
				toTime = currentDay.getTimeInMillis();
			}
			
			// dayCount is the period length in days: 1 for day-based types and 7 for month types.
			// Year types replace it on each pass with the current month's length.
			int cnt = 1; //no i18n
			int dayCount = 1; 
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
            colCount = new AtomicInteger(1);
			while(weekStartTime < toTime) {
				cal.setTimeInMillis(weekStartTime);
				 if(timeZone != null)
			            cal.setTimeZone(TimeZone.getTimeZone(timeZone));
				// For last_week and this_week, cnt is the day of week (1 = Sunday to 7 = Saturday)
				// and selects the label. The other types use the running column number instead.
				cnt = cal.get(GregorianCalendar.DAY_OF_WEEK);
				if(type.equals("last_7_days")||type.equals("last_30_days")||dayCount > 1) {//no i18n//no i18n//no i18n
					cnt = colCount.intValue();
				}
				if(type.endsWith("year")) {
					// For year types, cnt is the 1-based column number read as the month, so
					// column 1 is taken as January. A leap February raises the entry to 29 in
					// monthDaysCount, which is local to this call.
					dayCount = monthDaysCount[cnt-1];
					if(cnt == 2 && cal.isLeapYear(cal.get(GregorianCalendar.YEAR))) {
						monthDaysCount[cnt-1] = ++dayCount;
					}
				}
				// The addition runs in the user's zone, so a day spanning a daylight-saving change
				// keeps its calendar length rather than a fixed 86,400,000 ms.
				cal.add(GregorianCalendar.DATE, dayCount);
				long weekEndTime = cal.getTimeInMillis();
				// The last period is cut at toTime, which may be tonight's 23:59:59.
				if(weekEndTime > toTime) {
					weekEndTime = toTime;
				}
				String displayColumnExpression = null; //No I18N
				// Day-based series are labelled with the formatted start date, and the others use
				// getColumnName for type and cnt.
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
				// The next period starts at weekEndTime, so ending this one a millisecond earlier
				// keeps a request stamped exactly on the boundary in a single column.
				requestDate_Crit = requestDate_Crit.and(new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), weekEndTime-1L, 6));
				date_Expr.addWhen(requestDate_Crit, 1);
				// COUNT over a CASE with one WHEN and no ELSE counts only rows inside the period,
				// because the other rows give NULL. The alias is the period label, which the
				// transformers read back with getColumnName.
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
				
				CaseExpression carryForward_Expr = new CaseExpression(displayColumnExpression);
				// A request is in the backlog at a period's end when it was created before
				// weekEndTime and was either resolved at or after it or not resolved at all, which
				// is stored as a RESOLVEDTIME of 0.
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
				// All three queries get identical joins and, below, identical scoping, so their
				// columns describe the same set of requests.
				Join join = new Join("WorkOrder", "WorkOrderStates",//no i18n
			            new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"},//no i18n//no i18n
			            1);
				
				Join join1 = new Join("WorkOrder", "WorkOrder_Queue",//no i18n
			            new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"},//no i18n//no i18n
			            1);
				Criteria isparent_crit = new Criteria(Column.getColumn("WorkOrder","ISPARENT"),true,0);
				requestCreateQry.addJoin(join);
				requestCreateQry.addJoin(join1);
				// Created and completed are also bounded by the whole range, so only rows that can
				// land in some column are counted.
				Criteria createdTimeCrit = (new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), toTime, 6)).and(new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), fromTime, 4));//no i18n//no i18n
				requestCreateCriteria =  createdTimeCrit.and(isparent_crit);
				
				requestCompQry.addJoin(join);
				requestCompQry.addJoin(join1);
				Criteria completedTImeCrit = (new Criteria(Column.getColumn("WorkOrder", "RESOLVEDTIME"), toTime, 6)).and(new Criteria(Column.getColumn("WorkOrder", "RESOLVEDTIME"), fromTime, 4));//no i18n//no i18n
				requestCompCriteria =  completedTImeCrit.and(isparent_crit);
				
				CarryForwardCompQry.addJoin(join);
				CarryForwardCompQry.addJoin(join1);
				// The backlog query gets no time range of its own, since requests created long
				// before fromTime still count if they were open at a period's end.
				carryForwardCriteria = isparent_crit;
		     	Criteria dashboardQueueCrit = HdDashBoardQueryUtil.getInstance().getSupportGroupCritForSQL(false, new ArrayList<String>(queueMap.values()), siteId);
					// Requesters are scoped only through the requester criteria added to the queue
					// criteria. The site filters and role restriction below apply to everyone
					// else.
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
					    	// "-1" selects requests that have no site.
					    	if(siteId.equals("-1")){// No i18n
					    		Criteria site_crit=new Criteria(Column.getColumn("WorkOrder","SITEID"), null,0);//No i18n
						    	requestCreateCriteria=requestCreateCriteria.and(site_crit);
						    	requestCompCriteria=requestCompCriteria.and(site_crit);
								carryForwardCriteria=carryForwardCriteria.and(site_crit);
					    		}
					    	else
					    	if(siteId.equals("-2")){// No i18n
					    		ServiceDeskUtil.getInstance();
								// Under an MSP license the filter is the account's sites, plus
								// requests with no site when the user holds
								// ViewRequestsNotInAnySite. With no sites and without that role,
								// no site filter is added.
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
									// Users holding ViewScopedReq or ViewQueueReq get no site
									// criteria here, and site_crit stays null.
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
					    			// For "0" the only narrowing is to the account's sites,
					    			// applied under MSP with a non-zero account.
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
					    		// Any other value is taken as one site ID.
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
			// The support-group criteria apply to every kind of user and to all three queries.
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
						// colCount starts at 1 and was incremented once per period, so columns 1
						// to colCount-1 are exactly the period columns, in order. The query
						// aggregates without GROUP BY, so it returns a single row.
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
						// Backlog is a point-in-time figure, so count2 takes only the last
						// period's column (the backlog at the end of the range) instead of summing
						// columns as the created and completed transformers do.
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
						// Column i's drill-down bounds come from starttime_map and endtime_map at
						// key i.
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
					// The series are added in a fixed order: created, completed, backlog.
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
							// The backlog drill-down mirrors the backlog query: created at or
							// before the period end, and resolved after it or with resolved_time 0
							// as an or-child. It reuses allRequestsFilter because backlog is not
							// limited to completed requests.
							if(site_criteria!=null && !site_criteria.equals(""))
							criteria = "["+site_criteria+","+"{\"field\":\""+"created_time"+"\",\"condition\":\""+"LTE"+"\",\"logical_operator\":\""+"and"+"\",\"value\":"+ endtime_map.get(i)+"},"+"{\"field\":\""+"resolved_time"+"\",\"condition\":\""+"greater than"+"\",\"logical_operator\":\""+"and"+"\",\"value\":"+ endtime_map.get(i) +",\"children\":[{\"field\":"+"\"resolved_time"+"\",\"condition\":\""+"is"+"\",\"logical_operator\":\""+"or"+"\",\"value\":"+"0}]"+"}"+"]";//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n
							else
							criteria = "["+"{\"field\":\""+"created_time"+"\",\"condition\":\""+"LTE"+"\",\"logical_operator\":\""+"and"+"\",\"value\":"+ endtime_map.get(i)+"},"+"{\"field\":\""+"resolved_time"+"\",\"condition\":\""+"greater than"+"\",\"logical_operator\":\""+"and"+"\",\"value\":"+ endtime_map.get(i) +",\"children\":[{\"field\":"+"\"resolved_time"+"\",\"condition\":\""+"is"+"\",\"logical_operator\":\""+"or"+"\",\"value\":"+"0}]"+"}"+"]";//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n//no i18n
							JSONObject dataObj = new JSONObject();
							dataObj.put("label", label);
							dataObj.put("value", count_value);
							dataObj.put("criteria", criteria);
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
			// If any message already on apiRequest.er is not SUCCESS, those messages are returned
			// in place of em, so a failure recorded here is then left out. Otherwise em is
			// returned: empty on success, or holding this method's failure.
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
}
