package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.util.PMTaskUtil;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Utility methods for requests: scheduled-request messages and approvers, system-error mail, and
 * building the select query behind each request list view.
 */
public class WorkOrderUtil
{
	private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName()); 
	
	/* Method to generate Error request update for Scheduled Requests */
    public String getMaintenanceErrorLogMessage(Long sReqID,int errorType, String errorMsg) {
        try {
            // Any failure falls back to the raw errorMsg, so callers always get a message.
            return PMTaskUtil.getInstance().getErrorLogMessage(sReqID,errorType,errorMsg);
        }
        catch(Exception ee) {
			logger.log(Level.SEVERE,"Exception while trying to get error message for Scheduled Request:",ee);
        }
		return errorMsg;
    }
	
    //get approver_id for scheduled Request for notification 
    public List getApproversForScheduleRequest(Long sReqID) throws Exception
    {
        List<String> approversForRequest = null;
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SApprovalDetails"));
        sql.setCriteria(new Criteria(Column.getColumn("SApprovalDetails","WOID"),sReqID,0));

        sql.addSelectColumn (Column.getColumn("SApprovalDetails", "*"));
        DataObject apprDO = DataAccessUtil.getInstance().get (sql);
        if(apprDO.containsTable("SApprovalDetails")){
            approversForRequest = new ArrayList<String>();            
            Iterator iter = apprDO.getRows ("SApprovalDetails");
            while (iter.hasNext ())
            {
	            Row row = (Row) iter.next ();
		    if(row.get("USERID") != null){
	                approversForRequest.add(row.get("USERID").toString());
	            }else {
	            	/**
	            	 * If row.get("USERID") returns null, then we have to notify/handle orgRole also 
	            	 * In this case the orgRole will be represented with the suffix _orgRoleId. Like 100026_orgRoleId
	            	 */
	                approversForRequest.add(row.get("ORGROLEID").toString()+"_orgRoleId");
	            }
            }
        }
        return approversForRequest;
    }
    
	public void notifySystemError(String _title , String _content)
	{
		logger.log(Level.FINE,"notifySystemError called");
		String toAddress = null;
		String messageID = null;
		String title = "SDP Notification: " + _title;
		// MSP is checked before SCP, so an MSP license always gets the MSP title and footer.
		if(ServiceDeskUtil.isMSPLicense())
		{
					title = "SDP MSP Notification: "+_title;
		}
		else if(ServiceDeskUtil.isSCPLicense())
		{
					title = "SCP Notification: "+_title;
		}
		
		String header = "Product Name : "+SDDataManager.getInstance().getProductName();
		
		header += "<br>Build No. : "+SDDataManager.getInstance().getBuildNumber();
		header += "<br><p>            System Error Notification\t\t\t\t\t</p><hr><br>";
		String footer = "<br><br><hr><br>";
		
		if(ServiceDeskUtil.isMSPLicense())
		{
			footer += "Mail your Queries at msp-support@helpdesk.example<br>";
		}
		else if(ServiceDeskUtil.isSCPLicense())
		{
			footer += "Mail your Queries at scp-support@helpdesk.example<br>";	
		}
		else
		{
			footer += "Mail your Queries at support@helpdesk.example<br>";	
		}
		String content = header+_content+footer;
		try
		{
			//now send notification mail.
			Criteria cr = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"), "SystemErrorNotification", 0);
			// crEscID and crEmail pick rows out of the fetched set. The fetch itself uses only the
			// category criteria, so it loads both parameters in one read.
			Criteria crEscID = cr.and(Column.getColumn("GlobalConfig","PARAMETER"), "ESCALATETOID", 0);
			Criteria crEmail = cr.and(Column.getColumn("GlobalConfig","PARAMETER"), "EmailSystemError", 0);
			DataObject globalconfDO = DataAccessUtil.getInstance().get("GlobalConfig", cr);
				
			// With no SystemErrorNotification settings, nothing is sent and nothing is logged
			// above FINE.
			if (globalconfDO.isEmpty())
			{
	           		logger.log(Level.FINE,"System is not configured to notify anyone on system errors.");
					return;
			}
			// Any exception from here on, such as a missing row or a non-numeric ESCALATETOID,
			// ends the method and is logged only at FINE.
			Row emailRow = globalconfDO.getRow("GlobalConfig", crEmail);
			String toNotify = (String)emailRow.get("PARAMVALUE");
			if(toNotify != null && toNotify.equalsIgnoreCase("on"))
			{//to notify is set Notify if it has some ID to send to
				Row gcrow = globalconfDO.getRow("GlobalConfig", crEscID);
				Long escToID = new Long((String)gcrow.get("PARAMVALUE"));
				logger.log(Level.FINE,"calling escalation ID {0}", escToID);
				Hashtable hash = NotificationFactory.getInstance().getUsersToNofity(escToID, "E-Mail");
				Enumeration en = hash.keys();
				logger.log(Level.FINE," hash {0}", hash);
				// Addresses are joined with commas. For example, two users give "a,b", and an
				// empty table leaves toAddress null.
				while(en.hasMoreElements())
				{
					Long temp =(Long) en.nextElement();
					if(toAddress!=null)
					{
						toAddress += ","+(String)hash.get(temp);
					} 
					else
					{
						toAddress =(String)hash.get(temp);
					}
				}
					messageID = NotificationFactory.getInstance().sendMailNotificationAsHtml(toAddress,title,content,null);
                    NotificationFactory.getInstance().populateNotificationTable(new Long("1"),null,title,content,"",messageID,toAddress,null,null,null,"Request");
			} else	
			{
				//toNotify is off. No Notification send
				logger.log(Level.FINE,"toNotify is off. No Notification send");
			}
		}
		catch(Exception nsee)
		{
			logger.log(Level.FINE,"Exception while notifuing system error {0}", nsee);
		}
	}
    	public SelectQuery getSelectQuery(String viewName, Long userID, HashMap hash ) throws Exception {
    		// With fromModule and request null, no branch that reads the request runs.
    		return getSelectQuery(null, viewName, userID, hash );
    	}
    	public SelectQuery getSelectQuery(String globalViewName, String viewName, Long userID, HashMap hash) throws Exception
    	{
		return getSelectQuery(globalViewName,viewName,null,userID,hash, null);
	}
    	public SelectQuery getSelectQuery(String globalViewName, String viewName,String fromModule, Long userID, HashMap hash, HttpServletRequest request ) throws Exception
    	{
        // A null view name yields null rather than a query.
        if(viewName==null)
            return null;
        	HashMap values = new HashMap();
        	logger.log(Level.FINE,"UserID : {0}", userID);
        // Only the first matching branch runs, so a name caught here never reaches the suffix
        // checks below. For example, "All_Completed" stops at the All_Requests branch.
        if (viewName.equals("Open_User") || viewName.equals("MyOpen_Or_Unassigned"))
        {
            	values.put("USER_ID",userID);
        }
        else if(viewName.equals("Onhold_User"))
        {
	    	values.put("USER_ID",userID);
        }
        else if(viewName.equals("Closed_User"))
        {
	    	values.put("USER_ID",userID);
        }
        else if(viewName.equals("All_User"))
        {
            	values.put("USER_ID",userID);
        }
        else if(viewName.equals("Open_Requester"))
        {
        	        values.put("USER_ID",userID);
        }
        else if(viewName.equals("Waiting_Update"))
        {
                	values.put("USER_ID",userID);
            
        }
        else if(viewName.equals("Updated_By_Me"))
        {
                	values.put("USER_ID",userID);
            
            	
        }
        else if(viewName.equals("Onhold_Requester"))
        {
			values.put("USER_ID",userID);
            
        }
        else if(viewName.equals("Overdue_Requester") || viewName.equals("OverdueOpen_Requester"))
        {

	    	values.put("USER_ID",userID);
		   
        }
        else if(viewName.equals("Closed_Requester"))
        {
        	        values.put("USER_ID",userID);
        }
        else if(viewName.equals("All_Requester"))
        {
        	        values.put("USER_ID",userID);
        }
        else if(viewName.equals("Overdue_System") || viewName.equals("OverdueOpen_System") || viewName.equals("OLA_Overdue_System") || viewName.equals("OLA_Overdue_Open_System"))
	    	{
            // TIMEFACTOR is the current time in milliseconds, taken fresh on each call.
            long timeMillis = new java.util.Date().getTime();
            values.put("TIMEFACTOR",new Long(timeMillis));
        }else if(viewName.equals("Group_OLA_Overdue"))
        {
            values.put("USER_ID",userID);
		}
        else if(viewName.equals("Overdue_System_Today") || viewName.equals("OLA_Overdue_System_Today"))
        {
        	GregorianCalendar cal = new GregorianCalendar(Locale.US);
            int day = cal.get(Calendar.DATE);
            int month = cal.get(Calendar.MONTH);
            int year = cal.get(Calendar.YEAR);
            GregorianCalendar cal1 = new GregorianCalendar(Locale.US);
            GregorianCalendar cal2 = new GregorianCalendar(Locale.US);
            // From the Dashboard this reads "min" from the request, so request must be non-null
            // there. Without "min", both ENDTIME and CURRENTTIME stay at the current time.
            if (fromModule != null &&  "Dashboard".equals(fromModule)) {
                int minutes = cal.get(Calendar.MINUTE);
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                String minStr = (String) request.getAttribute("min");
                if (minStr != null) {
                      minutes += Integer.parseInt(minStr);
                      cal1.set(year, month, day, hour, minutes);
                }
            }
            else {
                // Outside the Dashboard the range is today 00:00:00 to 23:59:59, with milliseconds
                // not cleared.
                cal1.set(year, month, day,23, 59, 59);
                cal2.set(year, month, day,0, 0, 0);
            }
            java.util.Date dt1 = cal1.getTime();
            long timeMillis = dt1.getTime();
            values.put("ENDTIME", new Long(timeMillis));
            java.util.Date dt2 = cal2.getTime();
            long timeMillis1 = dt2.getTime();
            values.put("CURRENTTIME", new Long(timeMillis1));
        }
        else if(viewName.equals("Overdue_User"))
        {
            long timeMillis = new java.util.Date().getTime();
            values.put("TIMEFACTOR",new Long(timeMillis));
            values.put("USER_ID",userID);
        }
        else if(viewName.equals("Due_Today_User"))
        {
            GregorianCalendar cal = new GregorianCalendar(Locale.US);
            int day = cal.get(Calendar.DATE);
            int month = cal.get(Calendar.MONTH);
            int year = cal.get(Calendar.YEAR);

            GregorianCalendar cal1 = new GregorianCalendar(Locale.US);
            cal1.set(year, month, day,23, 59, 59);
            java.util.Date dt1 = cal1.getTime();
            long timeMillis = dt1.getTime();
            values.put("ENDTIME", new Long(timeMillis));

            GregorianCalendar cal2 = new GregorianCalendar(Locale.US);
            cal2.set(year, month, day,0, 0, 0);
            java.util.Date dt2 = cal2.getTime();
            long timeMillis1 = dt2.getTime();
            values.put("CURRENTTIME", new Long(timeMillis1));

            values.put("USER_ID",userID);
        }
        else if("All_Requests".equals(viewName) || "All_Completed".equals(viewName))
        {
        	// In non-MSP/SCP editions a Dashboard call always adds the day range and so needs the
        	// "day" attribute. MSP/SCP adds it only when "day" is present.
        	if (fromModule != null &&  "Dashboard".equals(fromModule) && (!ServiceDeskUtil.isMSPOrSCP() || request.getAttribute("day") != null)) {
        		addDateRangeBasedOnDay(request, values);
        	}
            
        }
        else if(viewName.equals("SearchNWorkOrder"))
        {
			// The caller's map becomes the parameter map as is, and it may be null.
			values = hash;
        }
        else if (viewName.equals("All_Pending_User") || viewName.equals("All_Completed_User") || viewName.equals("All_Pending_Requester") || viewName.equals("All_Completed_Requester") || viewName.equals("All_Pending_Requests_Tasks_User")) {
            values.put("USER_ID",userID);
        }
        else if (viewName.endsWith("_QUEUE"))
        {
			// Values are written into the caller's map, which is created only when null.
			values = hash;
		    if(values == null){
			values = new HashMap();
			}
			if(!viewName.equals("ALL_QUEUE")){
				// The queue name is the view name without its last "_QUEUE". For example,
				// "Network_QUEUE" gives "Network". ALL_QUEUE gets no QUEUENAME.
				values.put("QUEUENAME", viewName.substring(0,viewName.lastIndexOf("_QUEUE")));
			}
			values.put("USER_ID",userID);
        }
        else if (viewName.endsWith("_Department")) {
            Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(userID);
            values.put("USER_ID",userID);
            values.put("DEPT_ID",deptID);
        }
        else if (viewName.endsWith("_Site")) {
			Long deptID = DBUtilities.getInstance().getDepartmentOfRequester(userID);
            Long siteID = DBUtilities.getInstance().getSiteOfDepartment(deptID);
            values.put("USER_ID",userID);
            values.put("SITE_ID",siteID);
        }
        else if (ServiceDeskUtil.isMSPOrSCP() && viewName.endsWith("_Account")) {
        	updateValuesForAccountFilterInRequest(userID, values);
        }
        else if ((!ServiceDeskUtil.isMSPOrSCP() || shareRequestToRequester()) && (viewName.indexOf("Share_") == 0)) {
            values.put("USER_ID",userID);
        }
        // This runs after the branch chain, so views such as All_Site keep the USER_ID and SITE_ID
        // set above and also get the day range. Here too "day" must be present.
        if(("Requests_All".equals(viewName) || "All_Site".equals(viewName) || "All_Department".equals(viewName) || "All_Requester".equals(viewName) ||  "All_Completed_Requester".equals(viewName) ||  "Completed_Site".equals(viewName) || "Completed_Department".equals(viewName) || "Completed_All".equals(viewName)) && fromModule != null &&  "Dashboard".equals(fromModule)){
        	addDateRangeBasedOnDay(request, values);
        }
        if(("Pending_Site".equals(viewName) || "Pending_Department".equals(viewName) || "Pending_All".equals(viewName) ||  "All_Pending_Requester".equals(viewName)) && request != null) {
        	Object overdueToday = request.getAttribute("overdueToday");
        	if(overdueToday != null && ((Boolean)overdueToday)) {
	        	addDateRangeBasedOnMin(request, values);
        	}
        }
        // When "isBD" is set, ENDTIME and CURRENTTIME must be numeric strings on the request, or
        // new Long throws.
        if(ServiceDeskUtil.isMSPOrSCP() && ("All_Pending".equals(viewName) || "All_Completed".equals(viewName)) && fromModule != null &&  "Dashboard".equals(fromModule)
        		&& request.getAttribute("isBD")!=null) {
        	values.put("ENDTIME", new Long((String)request.getAttribute("ENDTIME")));
            values.put("CURRENTTIME", new Long((String)request.getAttribute("CURRENTTIME")));
        }
        SelectQuery sq = HdSelectQueryUtil.getInstance().getSelectQuery(globalViewName, viewName, fromModule, values, request);
		
		
		// Join for UDF fetching
		String joinColumnName[] = {"WORKORDERID"};
		Join jWOF = new Join("WorkOrder", MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), joinColumnName, joinColumnName,"wo",MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"),1);
				
		ArrayList tableNames = new ArrayList(1);
		tableNames.add("ColumnAliases");	
		DataObject udfDO = HdServiceDeskUtil.getInstance().getUDFDO(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
		// The UDF join and its columns are added only when aliases exist for the fields table.
		// Otherwise the query carries no extra join.
		if (udfDO.containsTable("ColumnAliases")) {
			sq.addJoin(jWOF);

			sq.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"),"WORKORDERID"));

			Iterator iter = udfDO.getRows("ColumnAliases");
			while (iter.hasNext()) {
				Row caRow = (Row) iter.next();
				String colName = (String) caRow.get("COLUMNNAME");

				sq.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"),colName));
			}
		
		}
        //Join for ser cat template udf fetching
		String joinColumnName2[] = {"WORKORDERID"};
		Join jSCAF = new Join("WorkOrder", MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"), joinColumnName2, joinColumnName2,"wo",MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"),1);
				
		
		DataObject gudfDO = HdServiceDeskUtil.getInstance().getUDFDO(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
		if (gudfDO.containsTable("ColumnAliases")) {
			sq.addJoin(jSCAF);

			sq.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"),"WORKORDERID"));

			Iterator iter = gudfDO.getRows("ColumnAliases");
			while (iter.hasNext()) {
				Row caRow = (Row) iter.next();
				String colName = (String) caRow.get("COLUMNNAME");

				sq.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"),colName));
			}
		
		}
		
		logger.log(Level.FINE,"SelectQuery framed for fetching Request view : {0} is {1}", new Object[]{viewName,sq});
            // The modified query is returned, not sq. The SQL text is built only for the log.
            SelectQuery qry = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(sq);
            String sql = RelationalAPI.getInstance().getSelectSQL(qry);
            logger.log(Level.FINE,"SELECT QUERY IS >>> {0}",sql);
            

        return  qry;
    }

	/**
	 * CURRENTTIME is always now. ENDTIME is now plus "min" minutes, or now as well when "min" is
	 * absent. The request must be non-null.
	 */
	private void addDateRangeBasedOnMin(HttpServletRequest request, HashMap values) {
		GregorianCalendar cal = new GregorianCalendar(Locale.US);
		int day = cal.get(Calendar.DATE);
		int month = cal.get(Calendar.MONTH);
		int year = cal.get(Calendar.YEAR);

		GregorianCalendar cal1 = new GregorianCalendar(Locale.US);
		GregorianCalendar cal2 = new GregorianCalendar(Locale.US);
		int minutes = cal.get(Calendar.MINUTE);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		String minStr = (String) request.getAttribute("min");
		if (minStr != null) {
			minutes += Integer.parseInt(minStr);
			// Minutes past 59 roll into the next hour or day. For example, 14:40 with min=30 gives
			// 15:10, and 23:50 with min=20 gives 00:10 tomorrow. Seconds and milliseconds stay as
			// they were when the calendar was built.
			cal1.set(year, month, day, hour, minutes);
		}
		java.util.Date dt1 = cal1.getTime();
		long timeMillis = dt1.getTime();
		values.put("ENDTIME", new Long(timeMillis));
		java.util.Date dt2 = cal2.getTime();
		long timeMillis1 = dt2.getTime();
		values.put("CURRENTTIME", new Long(timeMillis1));
	}
	private void addDateRangeBasedOnDay(HttpServletRequest request, HashMap values) {
		GregorianCalendar cal = new GregorianCalendar(Locale.US);
        // The "day" attribute is required. A missing or non-numeric value throws
        // NumberFormatException before any value is stored.
        int i = Integer.parseInt((String)request.getAttribute("day"));
        String dayCount = (String)request.getAttribute("dayCnt");
        GregorianCalendar cal1 = new GregorianCalendar(Locale.US);

        GregorianCalendar cal2 = new GregorianCalendar(Locale.US);
        // With "dayCnt", "day" is a day of the year in "year", and the range covers dayCnt days.
        // For example, day=32, dayCnt=7 gives Feb 1 00:00:00 to Feb 7 23:59:59.
        if(dayCount != null) {
            int dayCnt = Integer.parseInt(dayCount);
            int year = Integer.parseInt((String)request.getAttribute("year"));
            cal.set(Calendar.DAY_OF_YEAR, i);
            cal.set(Calendar.YEAR, year);
            int day = cal.get(Calendar.DATE);
            int month = cal.get(Calendar.MONTH);
            year = cal.get(Calendar.YEAR);

            cal2.set(year, month, day,0, 0, 0);

            // Adding dayCnt-1 makes dayCnt=1 end on the start day itself.
            cal.add(Calendar.DAY_OF_YEAR, dayCnt-1);
            day = cal.get(Calendar.DATE);
            month = cal.get(Calendar.MONTH);
            year = cal.get(Calendar.YEAR);

            cal1.set(year, month, day,23, 59, 59);
        }
        else {
            // Without "dayCnt", "day" counts days back from today and gives a single day. 0 is
            // today and 1 is yesterday, each from 00:00:00 to 23:59:59.
            cal.add(Calendar.DAY_OF_YEAR, -i);
            int day = cal.get(Calendar.DATE);
            int month = cal.get(Calendar.MONTH);
            int year = cal.get(Calendar.YEAR);

            cal1.set(year, month, day,23, 59, 59);

            cal2.set(year, month, day,0, 0, 0);
        }
        java.util.Date dt1 = cal1.getTime();
        long timeMillis = dt1.getTime();
        // Calendar.set(year, month, day, h, m, s) keeps the milliseconds of the moment the
        // calendar was built, so they are dropped here. For example, 23:59:59.437 becomes
        // 23:59:59.000.
        timeMillis = (timeMillis/1000) * 1000;
        values.put("ENDTIME", new Long(timeMillis));

        java.util.Date dt2 = cal2.getTime();
        long timeMillis1 = dt2.getTime();
        timeMillis1 = (timeMillis1/1000) *1000;
        values.put("CURRENTTIME", new Long(timeMillis1));
	}

	/**
	 * Returns null for a null order. With false the map is COLUMNNAME to ALIASNAME and is served
	 * from and stored in the "WorkOrder_ColumnAliases" cache. With true the map is ALIASNAME to
	 * COLUMNNAME, is always read from the database, and is never cached, so the cached entry
	 * always holds the false orientation.
	 */
	public HashMap getUDFAliasesMap(Boolean order)
	{
		DataObject daob = null;
		HashMap udfAliases = null;
		if (order == null) {
			return null;
		}
		
		List tableNames = new ArrayList();
		tableNames.add("ColumnAliases");
		
		// Only the false orientation is looked up in the cache, because that is the only one ever
		// stored there.
		if(!order) {
			udfAliases = (HashMap) CacheManager.getCacheRepository().getFromCache("WorkOrder_ColumnAliases",tableNames,true);
		}
		if(udfAliases == null){
			logger.log(Level.FINE,"Cache does not have udfAliases MAP");
			try{
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
				sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
				Criteria c = new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"),2);
				c = c.or(new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"),2));
				c = c.or(new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"),0));
				sql.setCriteria(c);
				daob = DataAccessUtil.getInstance().get(sql);
			}catch(Exception daobExp){
				logger.log(Level.SEVERE,"---->>>>> exception in initializing daob Data object",daobExp);
			}
			try{
				udfAliases = new HashMap();
				
				Iterator additional_fields = daob.getRows ("ColumnAliases");
				while(additional_fields.hasNext()){
					Row UDFRow = (Row)(additional_fields.next());
					if(order){
						udfAliases.put(UDFRow.get("ALIASNAME"),UDFRow.get("COLUMNNAME"));
					}else if(!order) {
						udfAliases.put(UDFRow.get("COLUMNNAME"),UDFRow.get("ALIASNAME"));
					}
				}
				logger.log(Level.FINE,"Order "+order+" udfAliases is {0} ",udfAliases);
        
			}
			catch(Exception initudfexp){
				logger.log(Level.SEVERE,"---->>>>> Exception occurced while creating hashmap {0}", initudfexp);
			}
			if(!order) {
				logger.log(Level.FINE,"Going to add the column aliases cache : {0}",udfAliases);
				CacheManager.getCacheRepository().addToCache("WorkOrder_ColumnAliases",udfAliases,tableNames);
			}
		}
		return udfAliases;
	}
}
