/*
 * Gathers helper routines shared by the service desk's project, task, change and request screens
 * and APIs, reached through the lazily created singleton that getInstance returns. Most methods
 * turn stored IDs into display text or small JSON objects, giving "-" or null when the ID is
 * absent, and work out durations and day boundaries in the current user's time zone. Technician
 * hourly costs, the cost-viewing flag and the department list are read through shared caches
 * registered against the tables they come from, so repeated calls skip the database. Other
 * routines keep per-session ID lists for record navigation, delete inline-image folders, and
 * rewrite tag mappings for requests with matching history rows.
 */
package com.calvodex.servicedesk.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.tasks.TaskClosingRulesUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.CustomPermissionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonUtil {
    private static Logger logger = Logger.getLogger(CommonUtil.class.getName());
    private static CommonUtil commonUtil=null;
    private static MessageUtil messageUtil= null;
    /**
     * Synchronized so that concurrent first calls create only one instance; messageUtil is created
     * together with that first instance and is not replaced afterwards.
     */
    public static synchronized CommonUtil getInstance() {
        if(commonUtil==null) {
            commonUtil = new CommonUtil();
            messageUtil = new MessageUtil();
        }
        return commonUtil;
    }

    /**
     * Cuts the default currency symbol to at most five characters and HTML-encodes it so it can be
     * written straight into a page; a missing currency is treated as empty. Example: a
     * six-character symbol such as "Rupees" becomes "Rupee".
     */
    public String getCostUnit() throws Exception {
        String currencySymbol=ServiceDeskUtil.getInstance().getDefaultCurrency();
        if(currencySymbol==null)
            currencySymbol="";
        else if(currencySymbol.length()>5)
            currencySymbol = currencySymbol.substring(0,5);
        return XSSEncoder.getInstance().encodeHTML(currencySymbol);
    }

    /**
     * Builds a map from user ID to COSTPERHOUR for the given IDs. Hits come from the USERCOSTS LRU
     * cache, and all misses are fetched in one PortalUsers query. A null or empty list returns
     * null, not an empty map. IDs with no PortalUsers row are simply absent from the result, and
     * every element must be a Long or the cast fails.
     */
    public HashMap getUserCostMap(ArrayList techArray) throws Exception{
        if(techArray !=null && techArray.size()>0){
            HashMap returnHash = new HashMap();
            ArrayList techArrayNotInCache = new ArrayList();
            for(int i=0; i<techArray.size(); i++){
                Long techIdL = (Long)techArray.get(i);
                Object object= SDCacheUtil.getFromLRUCache("USERCOSTS",techIdL);
                if(object!=null)
                {
                    returnHash.put(techIdL,(Double) object);
                }
                else
                {
                    techArrayNotInCache.add(techIdL);
                }
            }
            // Only the cache misses reach the query. Each fetched cost is cached with PortalUsers
            // listed as its table, so later calls for the same technician skip the database.
            if(techArrayNotInCache!=null && techArrayNotInCache.size()>0)
            {
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("PortalUsers"));
                sql.addSelectColumn(Column.getColumn("PortalUsers","ID"));
                sql.addSelectColumn(Column.getColumn("PortalUsers","USERID"));
                sql.addSelectColumn(Column.getColumn("PortalUsers","COSTPERHOUR"));
                // All missed IDs go into a single criteria array, so one query covers every miss
                // however many there are.
                sql.setCriteria(new Criteria(Column.getColumn("PortalUsers","USERID"),techArrayNotInCache.toArray(),8));
                DataObject dob = DataAccessUtil.getInstance().get(sql);
                if(dob.containsTable("PortalUsers")){
                    List tableNames = new ArrayList();
                    tableNames.add("PortalUsers");
                    HashMap tempHash = new HashMap();
                    Iterator itr = dob.getRows("PortalUsers");
                    while(itr.hasNext()){
                        Row row = (Row)itr.next();
                        Long techID =(Long)row.get("USERID");
                        Double cost = (Double)row.get("COSTPERHOUR");
                        tempHash.put(techID,cost);
                        SDCacheUtil.addToLRUCache("USERCOSTS",techID,cost,tableNames);
                    }
                    returnHash.putAll(tempHash);
                }
            }
            return returnHash;
        }
        return null;
    }

    /**
     * Chooses whose costs to load by module and then delegates to getUserCostMap. "general" uses
     * the technicians of the current user's sites, or every technician when the user has no site
     * map. "project", "milestone" and "gantt" use the members of project entityId. Any other
     * module treats entityId as a site ID. The result is null when the chosen list is empty.
     */
    public Map getUserCostDetails(String module , Long entityId) throws Exception{
        ArrayList usersList = null;
        if("general".equals(module)){
            Map sites = HdServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
            Map techs = null;
            if(sites != null){
                techs = HdServiceDeskUtil.getInstance().getTechniciansForSites(sites.keySet(), false);
            }
            else{
                techs = HdServiceDeskUtil.getInstance().getAllTechnician();
            }
            usersList = new ArrayList(techs.keySet());
        }
        else if("project".equals(module)||"milestone".equals(module)||"gantt".equals(module)){
            usersList = PermissionUtil.getInstance().getProjectMembers(entityId,null);
        }
        else {
            Map tempMap = ServiceDeskUtil.getInstance().getTechniciansForSite(entityId);
            usersList = new ArrayList(tempMap.keySet());
        }
        return getUserCostMap(usersList);
    }

    /**
     * Picks users by module the same way as getUserCostDetails, but returns a map from ID to first
     * name of the users a task may be given to. A user allowed ViewAssociatedTasks on the project
     * is offered only themself; otherwise all project members are offered. Modules starting with
     * "cm_" are custom modules, where only mappedOwnerId is offered, and only if the current user
     * may update records created by that owner. module must not be null, because a later branch
     * calls startsWith on it.
     */
    public Map getTaskUserList(String module, Long scopeID, Long mappedOwnerId) throws Exception {
        ArrayList usersList = null;
        if ("general".equals(module)) {
            Map sites = HdServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
            Map techs = null;
            if (sites != null) {
                techs = HdServiceDeskUtil.getInstance().getTechniciansForSites(sites.keySet(), false);
            } else {
                techs = HdServiceDeskUtil.getInstance().getAllTechnician();
            }
            usersList = new ArrayList(techs.keySet());
        } else if ("project".equals(module) || "milestone".equals(module) || "gantt".equals(module)) {
            if (ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewAssociatedTasks", scopeID, null, null)) {
                usersList = new ArrayList();
                usersList.add(ServiceDeskUtil.getInstance().getUserId());
            } else {
                usersList = PermissionUtil.getInstance().getProjectMembers(scopeID, null);
            }
        } else if (!module.startsWith("cm_")) {
            // Other non-custom modules return the site's technician map directly, without
            // getUsertMap and its active-status filter; a scope of 0 is passed on as null.
            if (scopeID != null && scopeID.equals(0L)) {
                scopeID = null;
            }
            return ServiceDeskUtil.getInstance().getTechniciansForSite(scopeID);
        } else {
            usersList = new ArrayList();
            SDModuleDetail moduleDetail = CustomModuleUtil.getModuleDetails(module);
            boolean isUserAllowed = CustomPermissionUtil.isUserAllowed(module, EntityOperation.UPDATE, moduleDetail.getCreatedBy(), mappedOwnerId);
            if (isUserAllowed) {
                usersList.add(mappedOwnerId);
            }
        }
        return getUsertMap(usersList);
    }

    /**
     * Maps each user ID to FIRST_NAME from the cached user data. It keeps only users whose STATUS
     * equals "Active", ignoring case, plus user 1, which is kept whatever its status. A null list
     * gives null, and an empty list gives an empty map.
     */
    public HashMap getUsertMap(ArrayList userList) throws Exception {
        if(userList==null)
            return null;
        HashMap returnMap = new HashMap();
        Iterator itr = userList.iterator();
        while(itr.hasNext()){
            Long userId = (Long)itr.next();
            DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
            Row userRow = userDO.getRow("SDUser");
            Row aaaRow = userDO.getRow("AaaUser");
            String status = (String)userRow.get("STATUS");
            String name = (String)aaaRow.get("FIRST_NAME");
            if(userId ==1 || "Active".equalsIgnoreCase(status))
                returnMap.put(userId,name);
        }
        return returnMap;
    }

    /**
     * Each getDisp helper here returns "-" for a null ID. For the ones backed by a definition map,
     * an ID missing from the map yields null rather than "-".
     */
    public String getDispUserName(Long userid) throws Exception{
        if(userid==null)
            return "-";
        String name = ServiceDeskUtil.getInstance().getUserName(userid);
        return name;
    }
    public String getDispStatusName(Long statusid) throws Exception{
        if(statusid==null)
            return "-";
        Map map = WorkOrderUtil.getInstance().getStatusID_NameHash(true);
        return (String)map.get(statusid);
    }
    public String getDispGroupName(Long groupid) throws Exception{
        if(groupid==null)
            return "-";
        Map map = WorkOrderUtil.getInstance().groupDefinition();
        return (String)map.get(groupid);
    }

    /**
     * Reads the name from the project_status reference entity's partial data rather than from a
     * cached map; getDispProjecttypeName does the same with project_type.
     */
    public String getDispPorjectStatus(Long statusid) throws Exception{
        if(statusid==null)
            return "-";
        
        return APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("project_status"), statusid).getString("name");
    }
    public String getDispProjecttypeName(Long projecttypeid) throws Exception{
        if(projecttypeid==null)
            return "-";
        return APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("project_type"), projecttypeid).getString("name");
    }
    public String getDispPriorityName(Long priorityid) throws Exception{
        if(priorityid==null)
            return "-";
        Map map = WorkOrderUtil.getInstance().priorityDefinition(null,true);
        return (String)map.get(priorityid);
    }
    /**
     * Looks the name up only among the current user's sites, so a site outside that set returns
     * null.
     */
    public String getDispSite(Long siteId) throws Exception{
        if(siteId != null){
            Map sites= HdServiceDeskUtil.getInstance().getUserSites(HdServiceDeskUtil.getInstance().getUserId());
            return (String)sites.get(siteId);
        }return "-";
    }

    /**
     * Builds {"id": siteId as text, "name": site name} from the same user-site map as getDispSite;
     * a null site gives null instead of an object.
     */
    public JSONObject getSite(Long siteId) throws Exception{
        JSONObject siteObj = null;
        if(siteId != null){
            siteObj = new JSONObject();
            Map sites= HdServiceDeskUtil.getInstance().getUserSites(HdServiceDeskUtil.getInstance().getUserId());
            siteObj.put("id",siteId.toString());
            siteObj.put("name",(String)sites.get(siteId));
        }
            return siteObj;
    }

    /**
     * Both helpers format the time with the current user's settings through SDUtil, passing "-" as
     * the fallback text in the same way as the display helpers above.
     */
    public String getDispTimeFromLong(Long time) throws Exception{
        return SDUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(),time,"-");
    }
    public String getDispDateFromLong(Long time) throws Exception{
        return SDUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(),time,"-" ,true);
    }

    public JSONObject getDispDateAsJsonFromLong(Long time) throws Exception{
        JSONObject dateObj= null;
        SDUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(),time,"-" ,true);

        return dateObj;
    }

    /**
     * Splits milliseconds into whole hours and leftover whole minutes, dropping any seconds. The
     * labels come from the request's resource bundle, or are the English "Hrs" and "Mins" when
     * there is no request. Example: 5,400,000 ms gives 1 hour with 1,800,000 ms left, which is 30
     * minutes, so the result is "1 Hrs 30 Mins " with a trailing space. A null time returns the
     * fixed "0 Hrs 0 Mins", without bundle labels or a trailing space.
     */
    public String getHrs_MinsFromMillis(Long time, HttpServletRequest request) throws Exception {
        String hrsString = "Hrs";
        String minsString = "Mins";
        if(request != null){
            SDResourceBundle bnd = new SDResourceBundle(request);
            hrsString = bnd.getString("sdp.common.hrs");
            minsString = bnd.getString("sdp.common.mins");
        }
        if(time==null){
            return "0 Hrs 0 Mins";
        }
        else {
            Long hrs = time/3600000;
            Long mins = (time%3600000)/60000;
            return hrs+" "+hrsString+" "+mins+" "+minsString+" ";
        }
    }

    /**
     * Uses the same split as getHrs_MinsFromMillis but returns the parts as strings in a JSON
     * object; the request is not used. Example: 3,660,000 ms gives {"hours":"1","minutes":"1"},
     * and a null time gives null.
     */
    public JSONObject getHrs_MinsAsJsonFromMillis(Long time, HttpServletRequest request) throws Exception {
        JSONObject timeObj= null;
        if(time != null){
            timeObj= new JSONObject();
            Long hrs = time/3600000;
            Long mins = (time%3600000)/60000;
            timeObj.put("minutes",mins.toString());
            timeObj.put("hours",hrs.toString());
        }
        return timeObj;
    }

    /**
     * Returns the comment mapping table, the entity ID column and the comment ID column for
     * "task", "project" or "milestone", or null for any other module. The map is rebuilt on every
     * call.
     */
    private String[] getEntityCommentsTable_Details(String module) throws Exception {
        HashMap map = new HashMap();
        map.put("task",new String[]{"TaskToComment","TASKID","COMMENTID"});
        map.put("project",new String[]{"ProjectToComment","PROJECTID","COMMENTID"});
        map.put("milestone",new String[]{"MilestoneToComment","MILESTONEID","COMMENTID"});
        return (String[])map.get(module);
    }
    /**
     * Returns {HTML span, label text} describing start minus end in whole minutes. If either time
     * is null or zero, both entries are null. A negative gap uses the delay span class, with
     * "late" for closed items and "passed" otherwise. A positive gap uses "before" or "left". A
     * zero gap shows "on time" or "today", with a non-breaking space as the label. isClosed is
     * unboxed, so it must not be null.
     */
    public String[] constructDayDiffStr(Long start, Long end,Boolean isClosed,HttpServletRequest request) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(request);
        String[] diffArr = new String[2];
        String diffString = "<span class='listview-dateinfo'>";
        String key= "";
        if(start != null && start != 0 && end != null && end != 0){
            // Integer division truncates toward zero, so sub-minute differences vanish and
            // negative parts keep their sign. Example: start 90 minutes before end gives timeDiff
            // -90, days 0, hours -1 and minutes -30, so the text comes from
            // constructHrsMinsDiffStr. A gap of 3,060 minutes gives days 2 and the plural day
            // label.
            Long timeDiff = (start-end)/60000;
            Long days = timeDiff/1440;
            Long hours = (timeDiff/60)%24;
            Long minutes = timeDiff%60;

            if(timeDiff <= -1 )
            {
                diffString = "<span class='listview-dateinfo-delay'>";
                // Only a delay of a full day or more is stated in days; a shorter delay falls back
                // to hours and minutes.
                if(days < 0){
                    if(Math.abs(days)>1)
                        diffString += Math.abs(days)+ " " + bnd.getString("sdp.projects.daydiff.days");
                    else
                        diffString  += Math.abs(days) + " " +  bnd.getString("sdp.projects.daydiff.day");
                }
                else
                    diffString += constructHrsMinsDiffStr(hours,minutes,bnd);
                if(isClosed)
                    key = bnd.getString("sdp.projects.daydiff.late");
                else
                    key = bnd.getString("sdp.projects.daydiff.passed");
            }
            else if(timeDiff>=1)
            {
                if(isClosed)
                    key = bnd.getString("sdp.projects.daydiff.before");
                else
                    key =  bnd.getString("sdp.projects.daydiff.left");
                // Mirrors the delay branch for time still remaining, again switching to hours and
                // minutes below one full day.
                if (days >0){
                    if(Math.abs(days)>1)
                        diffString += days+ " " + bnd.getString("sdp.projects.daydiff.days");
                    else
                        diffString  += days + " " +  bnd.getString("sdp.projects.daydiff.day");
                }
                else
                    diffString += constructHrsMinsDiffStr(hours,minutes,bnd);

            }
            else{
                // Reached only when timeDiff is 0, which means the two times are less than one
                // minute apart.
                if(isClosed)
                    diffString += bnd.getString("sdp.projects.daydiff.ontime");
                else
                    diffString += bnd.getString("sdp.projects.daydiff.today");
                key = "&nbsp;";
            }
            diffArr[0]= diffString + " </span>";
            diffArr[1] = key;
            return diffArr;
        }
        return diffArr;
    }

    /**
     * Uses absolute values so that the caller can pass the negative parts of a delay. The hour
     * part is left out when hours is 0, but the minute part always appears. A count of 0 or 1
     * takes the singular key, and larger counts take the plural. Example: hours 1 and minutes -30
     * give " 1 <hour> 30 <minutes>".
     */
    public String constructHrsMinsDiffStr(Long hours, Long minutes,SDResourceBundle bnd) throws Exception{
        String diffString = "";
        if((hours) > 0 || (hours) < 0 ){
            if(Math.abs(hours)>1)
                diffString  += " " + Math.abs(hours) + " " +  bnd.getString("sdp.projects.daydiff.hours");
            else
                diffString  += " " + Math.abs(hours) + " " +  bnd.getString("sdp.projects.daydiff.hour");
        }
        if(Math.abs(minutes)>1)
            diffString  += " " + Math.abs(minutes)+ " " +  bnd.getString("sdp.projects.daydiff.minutes");
        else
            diffString  += " " + Math.abs(minutes)+ " " +  bnd.getString("sdp.projects.daydiff.minute");
        return diffString;
    }

    /**
     * Keeps length-1 characters and appends "..", so the result is one character longer than
     * length. Example: "abcdefgh" with length 5 gives "abcd..". Null strings and strings within
     * the limit come back unchanged. length must be at least 1 whenever truncation happens.
     */
    public String trimStrLength (String str,int length) throws Exception{
        if(str != null && str.length() > length){
            return str.substring(0,length-1)+"..";
        }else{
            return str;
        }
    }

    public String getBaseServerURL() throws Exception {
        return HdServiceDeskUtil.getInstance().getScheme()+"://"+HdServiceDeskUtil.getInstance().getSDWebUrl();
    }

    /**
     * An entity of "MileStone" or "Task" (case-sensitive) selects that mapping table; any other
     * value, including null, reads ProjectToComment. Returns "" when no row has the given comment
     * ID.
     */
    public String getComment(Long commentid,String entity) throws Exception {
        String tbname = "ProjectToComment";
        if("MileStone".equals(entity))
            tbname= "MilestoneToComment";
        else if("Task".equals(entity))
            tbname= "TaskToComment";

        SelectQueryImpl sql = new SelectQueryImpl(new Table(tbname));
        sql.addSelectColumn(Column.getColumn(tbname, "COMMENT"));
        sql.addSelectColumn(Column.getColumn(tbname, "COMMENTID"));

        sql.setCriteria(new Criteria(Column.getColumn(tbname, "COMMENTID"), commentid, 0));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        Iterator iter = dob.getRows(tbname);
        if(iter.hasNext()){
            Row row = (Row) iter.next();
            return row.get("COMMENT")+"";
        }else{
            return "";
        }
    }

    /**
     * Chooses the table the same way as getComment and also picks the matching entity ID column.
     * The query sorts on CREATEDTIME, limits the fetch with Range(0,1) and returns the first row's
     * COMMENT, or "" when the entity has none.
     */
    public String getRecentComment(String entity,Long entityid) throws Exception {
        String tbname = "ProjectToComment";
        String idColumnName= "PROJECTID";
        if("MileStone".equals(entity)){
            tbname= "MilestoneToComment";
            idColumnName = "MILESTONEID";
        }
        else if("Task".equals(entity)){
            tbname= "TaskToComment";
            idColumnName = "TASKID";
        }
        SelectQueryImpl sql = new SelectQueryImpl(new Table(tbname));
        sql.addSelectColumn(Column.getColumn(tbname, "COMMENT"));
        sql.addSelectColumn(Column.getColumn(tbname, "COMMENTID"));
        sql.addSortColumn(new SortColumn(Column.getColumn(tbname, "CREATEDTIME"),false));
        sql.setRange(new Range(0,1));
        sql.setCriteria(new Criteria(Column.getColumn(tbname, idColumnName), entityid, 0));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        if(dob.containsTable(tbname)){
            Row row = dob.getFirstRow(tbname);
            if(row!=null)
                return row.get("COMMENT")+"";
        }
        return "";

    }

    /**
     * Reads the ALLOWEDTOVIEWCOST flag of the technician whose PortalUsers row has this user ID,
     * through a cache registered against PortalTechnicians. The flag is parsed from its text form,
     * so only "true" in any letter case counts as allowed. Nothing is cached for a user without a
     * technician row, so that lookup runs again on every call.
     */
    private boolean getTechAllowedToViewCost(Long techID) throws Exception{
        if(techID == null)
            return false;
        Boolean isAllowedToViewCost = (Boolean)SDCacheUtil.getFromCache("ALLOWEDTOVIEWCOST",techID);
        if(isAllowedToViewCost == null ){
            SelectQueryImpl sql = new SelectQueryImpl(new Table("PortalUsers"));
            sql.addJoin(new Join("PortalUsers","PortalTechnicians",new String[]{"ID"},new String[]{"ID"},2));
            sql.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
            sql.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
            sql.addSelectColumn(Column.getColumn("PortalTechnicians","USERID"));
            sql.addSelectColumn(Column.getColumn("PortalTechnicians","ID"));
            sql.addSelectColumn(Column.getColumn("PortalTechnicians", "ALLOWEDTOVIEWCOST"));
            sql.setCriteria(new Criteria(Column.getColumn("PortalUsers", "USERID"), techID, 0));
            DataObject dob = DataAccessUtil.getInstance().get(sql);
            if(dob.containsTable("PortalTechnicians")){
                isAllowedToViewCost = Boolean.valueOf((dob.getFirstValue("PortalTechnicians", "ALLOWEDTOVIEWCOST")+""));
                List tableNames = new ArrayList();
                tableNames.add("PortalTechnicians");
                SDCacheUtil.addToCache("ALLOWEDTOVIEWCOST",techID,isAllowedToViewCost,tableNames);
            }
        }
        return isAllowedToViewCost;
    }

    /**
     * Requesters always get false, and any exception during the lookup also yields false instead
     * of propagating.
     */
    public boolean isAllowedToViewCostPerHour(){
        try {
            Long userID = ServiceDeskUtil.getInstance().getUserId();
            boolean isRequester = UserAdminUtil.getInstance().isRequester(userID);
            if(isRequester)
                return false;
            return getTechAllowedToViewCost(userID);
        }catch (Exception e){
            return false;
        }
    }

    /**
     * Removes the inline-image folder inlineimages/<module>/<entityid>/ under the data root, or
     * its subModulePath child when one is given. module and entityid first go through
     * removeDirectoryTraversalChars.
     */
    public void deleteDescriptionInlineImages(String module, String entityid,String subModulePath) throws Exception{
        module = SecurityUtil.getInstance().removeDirectoryTraversalChars(module);
        entityid= SecurityUtil.getInstance().removeDirectoryTraversalChars(entityid);
        String filePath = SDDataManager.getInstance().getRootDir()+"inlineimages" + File.separator + module + File.separator + entityid+File.separator;
        if(subModulePath!=null && !"".equals(subModulePath)){
            filePath=filePath+subModulePath+File.separator;
        }
        File defaultInlineDirectory=new File(SDDataManager.getInstance().getRootDir()+"inlineimages");
        File directory = new File(filePath);
        if(directory.exists()) {
            // The canonical path resolves ".." segments and links, so this prefix check throws
            // before anything is deleted when the folder, subModulePath included, lands outside
            // the inlineimages root. The check runs only when the folder exists; a missing folder
            // is silently skipped.
            if(!directory.getCanonicalPath().startsWith(defaultInlineDirectory.getCanonicalPath())){
                throw new Exception("invalid file path");
            }
            if(directory.isDirectory()) {
                deleteDirectoryContents(directory);
            }
            // The contents are removed first because File.delete does not remove a non-empty
            // directory; a plain file at that path is deleted directly.
            directory.delete();
        }
    }

    /**
     * Deletes the contents of the directory recursively, including sub directories.
     * @param directory whose contents are to be removed
     * @throws Exception
     */
    public void deleteDirectoryContents(File directory) throws Exception {
        // Works depth-first: each subdirectory is emptied by the recursive call before its own
        // delete, which would otherwise fail on a non-empty directory.
        File[] files = directory.listFiles();
        for(File file: files) {
            if(file.isDirectory()) {
                deleteDirectoryContents(file);
            }
            file.delete();
        }

    }

    /**
     * Returns 23:59:59.000 of today in the user's time zone, one second before the next local
     * midnight. An unknown zone ID makes TimeZone.getTimeZone fall back to GMT.
     */
    public Long getEndOfCurrentDay() throws Exception{
        Long userId= ServiceDeskUtil.getInstance().getUserId();
        String timeZoneCode= ResourcesUtil.getInstance().getUserTimeZone(userId);
        TimeZone stamp= TimeZone.getTimeZone(timeZoneCode);
        GregorianCalendar gC = new GregorianCalendar(stamp);
        gC.set(Calendar.HOUR_OF_DAY,23);
        gC.set(Calendar.MINUTE,59);
        gC.set(Calendar.SECOND,59);
        gC.set(Calendar.MILLISECOND,0);
        return gC.getTimeInMillis();
    }

    /**
     * The calendar starts at the current instant in the user's zone and is moved to timeStamp when
     * one is given, so null means now.
     */
    public GregorianCalendar getTimeZoneCalendarForTime(Long timeStamp) throws Exception{
        Long userId= ServiceDeskUtil.getInstance().getUserId();
        String timeZoneCode= ResourcesUtil.getInstance().getUserTimeZone(userId);
        TimeZone stamp= TimeZone.getTimeZone(timeZoneCode);
        GregorianCalendar gC = new GregorianCalendar(stamp);
        if(timeStamp != null){
            gC.setTimeInMillis(timeStamp);
        }
        return gC;
    }

    /**
     * Sets 00:00:00.000 of the given timestamp's day in the user's time zone. A null timestamp
     * means the current day.
     */
    public Long getStartOfTimeZoneDay(Long timeStamp) throws Exception {
        GregorianCalendar gC = getTimeZoneCalendarForTime(timeStamp);
        gC.set(Calendar.HOUR_OF_DAY,0);
        gC.set(Calendar.MINUTE,0);
        gC.set(Calendar.SECOND,0);
        gC.set(Calendar.MILLISECOND,0);
        return gC.getTimeInMillis();
    }

    /**
     * Compares year, month and day in the user's zone, so two instants 40 minutes apart on either
     * side of local midnight count as different days. A null timestamp stands for now.
     */
    public Boolean checkForSameDay(Long timeStamp1, Long timeStamp2) throws Exception {
        GregorianCalendar cal1 = getTimeZoneCalendarForTime(timeStamp1);
        GregorianCalendar cal2 = getTimeZoneCalendarForTime(timeStamp2);
        if(cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
        cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
        cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH))
            return true;
        return false;
    }

    @SuppressWarnings("unchecked")
    public void setNavigationDetailsInRequest(HttpServletRequest req,String entityType,Long idValue) throws Exception{
        String navURL="";
        String idColumnName="";
        if("project".equals(entityType)){
            navURL ="/ProjectAction.do?submitaction=ViewProject";
            idColumnName = "projectid";
        }else if("milestone".equals(entityType)){
            String projectid = req.getParameter("projectid");
            // The project ID is parsed to a Long, so a non-numeric value throws
            // NumberFormatException, while an absent one appends the text "null".
            navURL ="/MileStoneAction.do?submitaction=ViewMileStone&projectid="+(projectid != null ? Long.valueOf(projectid) : projectid);
            idColumnName="milestoneid";
        }else if("solution".equals(entityType)){
            navURL ="/AddSolution.do?submitaction=viewsolution";
            // With no logged-in user, the portal-facing /sd/ URL is used instead, carrying the
            // current helpdesk as PORTALID.
            if(ServiceDeskUtil.getInstance().getUserId() == null) {
            navURL ="/sd/AddSolution.sd?submitaction=viewsolution&PORTALID="+MDHThreadLocal.getHelpdesk();
            }
            idColumnName="solutionID";
        }else if(ServiceDeskUtil.getInstance().isMSPLicense() && "accounts".equals(entityType)){
            navURL ="/ViewCIDetails.do?fromAccTab=true";
            idColumnName="ciId";
        }
        ArrayList list= (ArrayList) req.getSession().getAttribute(idColumnName +"_LIST"+"_"+MDHThreadLocal.getHelpdesk());
        req.getSession().getId();

        HashMap navDetailsMap= new HashMap();
        navDetailsMap.put("LIST",list);
        navDetailsMap.put("URL",navURL);
        navDetailsMap.put("PARAM",idColumnName);
        navDetailsMap.put("ID",idValue);

        req.setAttribute("NAV_DETAILS", navDetailsMap);
    }

    /**
     * Adds the given ID to the list of entity IDs kept under the given name in the request and session.
     * @param request
     * @param idsList name of the list attribute
     * @param idValue ID to add
     * @throws Exception
     */
    public void addEntityIDsToSession(HttpServletRequest request,String idsList,Long idValue) throws Exception{
        // The same list object is stored in both the request and the session, so IDs added later
        // in the same request also appear in the session copy. When the request has no list yet, a
        // new one replaces any list already in the session under that name. IDs already in the
        // list are not added again.
        ArrayList entityIdsList=(ArrayList) request.getAttribute(idsList);
        if(entityIdsList==null){
            entityIdsList = new ArrayList();
            request.setAttribute(idsList, entityIdsList);
            request.getSession().setAttribute(idsList, entityIdsList);
        }
        if(!entityIdsList.contains(idValue))
            entityIdsList.add(idValue);
    }
    
    /**
     * "tasks" reads StatusDefinition; any other value reads the project status data, selecting
     * rows whose ISCOMPLETED is compared against true.
     */
    public ArrayList getCompletedStatusIDs(String statusType) throws Exception{
        ArrayList returnArray = new ArrayList();
        String statusTableName= ("tasks".equals(statusType))?"StatusDefinition":"ProjectStatus";
        DataObject statusDataObject = ("tasks".equals(statusType))?HdServiceDeskUtil.getInstance().getStatusDefinitionDO():ProjectConfigUtil.getInstance().getProjectStatusDo();
        Criteria completedCriteria = null;
        if("tasks".equals(statusType)){
            // When the task closing rule is "closed", only the Closed status counts as completed
            // and the status table is not scanned. Otherwise, task statuses are selected by
            // comparing ISPENDING against false.
            String closeAsCompleted = TaskClosingRulesUtil.getInstance().getTaskClosingRulesStatus();
            if(closeAsCompleted != null && "closed".equals(closeAsCompleted)){
                returnArray.add(HdServiceDeskUtil.getInstance().getStatusID("Closed"));
                return returnArray;
            }
            completedCriteria =  new Criteria(Column.getColumn(statusTableName,"ISPENDING"),false,0);
        }else{
            completedCriteria =   new Criteria(Column.getColumn(statusTableName,"ISCOMPLETED"),true,0);
        }
        Iterator statusIter = statusDataObject.getRows(statusTableName,completedCriteria);
        while(statusIter.hasNext()){
            Row row = (Row)statusIter.next();
            returnArray.add(row.get("STATUSID"));
        }
        return returnArray;
    }

    /**
     * Looks up AaaLogin rows by NAME; if several match, the last one iterated wins. Any exception
     * is logged and null is returned, the same result as when nothing matches.
     */
    public Long getLoginId(String userName){
        Long loginId = null;
        try{
            SelectQueryImpl sql =new SelectQueryImpl(new Table("AaaLogin"));
            sql.addSelectColumn(new Column("AaaLogin","*"));
            Criteria c=new Criteria(new Column("AaaLogin","NAME"),userName,0 ,false);
            sql.setCriteria(c);
            DataObject login_Do = ResourcesUtil.getInstance().get(sql);
            Iterator it = login_Do.getRows("AaaLogin");
            while(it.hasNext()){
                Row r = (Row)it.next();
                loginId =(Long)r.get("LOGIN_ID");
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE,"DataAccessException while trying to get login id for this user" + e );
        }
        return loginId;
    }

    /**
     * Handles project, milestone and solution entities.
     *
     * @param entityID
     * @param entity
     * @return the entity form, or null if not permitted or not handled
     * @throws Exception
     */
    public SDPBaseForm getAttachmentEntityForm(Long entityID, String entity) throws Exception {
        // Only ServiceDeskException is caught and logged, giving null; other exceptions propagate.
        // Milestones are checked against their parent project and owner, while solutions are
        // returned with no permission check here. Entity names are case-sensitive.
        try {
            if ("Project".equals(entity)){ 
                if (ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewProject", entityID, null, null)) {
                    return ProjectUtil.getInstance().getProjectDetails(entityID);
                }
            }
            else if ("MileStone".equals(entity)) {
                MileStoneUtil mileStoneUtil = MileStoneUtil.getInstance();
                Long projectId = mileStoneUtil.getParentProjectID(entityID);
                Long ownerId = mileStoneUtil.getMilestoneOwner(entityID);
                if (ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewMileStone", projectId, ownerId, null)) {
                    return mileStoneUtil.getMileStoneDetails(entityID);
                }
            }
            else if ("Solutions".equals(entity)){
                return SolutionUtil.getInstance().getSolutionDetails(entityID);
            }
        } catch (ServiceDeskException sde) {
            logger.log(Level.INFO, "Cannot get attachment entity form for entity ---> " + entity + " and entityid ---> " + entityID +". Message ---> " + sde.getMessage());
        }
        return null;
    }


    /**
     * Moves the entries of the map into a JSON object; the map is emptied.
     * @param map of any type we need the values of
     * @return the org.json object with the map keys as keys.
     * @throws Exception
     */
    public JSONObject getHashMapAsJson(HashMap map) throws Exception{
        // Keys must be Strings or the cast throws. A null or empty map gives null rather than an
        // empty object.
        JSONObject jsonObj = null;
        if(map != null && !map.isEmpty()){
            jsonObj = new JSONObject();
            Iterator it = map.entrySet().iterator();
            while(it.hasNext()){
                Map.Entry pair = (Map.Entry)it.next();
                jsonObj.put((String)pair.getKey(),pair.getValue());
                it.remove();
            }

        }
        return jsonObj;
    }

    /**
     *
     * @param list : List of any objects .. using jsonArray.put we are putting the elements of the list to jsonArray
     * @return JSONArray which contains all the elements of the list
     * @throws Exception
     */
    public JSONArray getListAsJson(List list)throws Exception{
        // A null or empty list gives null rather than an empty array.
        JSONArray jsonArr = null;
        if(list!=null && !list.isEmpty()){
            jsonArr = new JSONArray();
            for(Object elem : list){
                jsonArr.put(elem);
            }
        }
        return jsonArr;
    }
    
    /**
     * @param stageID : Long
     * @return JSONObject
     * @throws Exception
     */
    public JSONObject getChangeStageJson(Long stageID) throws Exception{
        // Copies the active stage definition for this ID into a Hashtable and fills {"id","name"}
        // only if the ID is present in it; otherwise an empty object is returned. Any exception is
        // printed and rethrown unchanged. The next three methods follow the same pattern for
        // statuses, reasons for change and change types.
        try{
        	logger.log(Level.INFO, "getChangeStageJson() stageID ::"+stageID);
	        JSONObject changeStageJson = new JSONObject();
	        Hashtable hash = new Hashtable(CMQueryUtil.getInstance().getActiveStageDefinition(stageID));
	        if(hash != null && !hash.isEmpty() && hash.get(stageID) != null) {
	        	changeStageJson.put("id", stageID.toString());
	        	changeStageJson.put("name",hash.get(stageID).toString());
	        }
	        logger.log(Level.INFO, "getChangeStageJson ::"+changeStageJson);
	        return changeStageJson;
        } catch (Exception e) {
    		e.printStackTrace();
    		throw e;
    	}
    }
    
    /**
     * @param statusID : Long
     * @return JSONObject
     * @throws Exception
     */
    public JSONObject getChangeStatusJson(Long statusID) throws Exception{
    	// An ID not among the active statuses yields an empty object, not null.
    	try {
			logger.log(Level.INFO, "getChangeStatusJson() statusID ::"+statusID);
			JSONObject changeStatusJson = new JSONObject();
			Hashtable hash = new Hashtable(CMQueryUtil.getInstance().getActiveStatusDefinition(statusID));
	        if(hash != null && !hash.isEmpty() && hash.get(statusID) != null) {
	        	changeStatusJson.put("id", statusID.toString());
	        	changeStatusJson.put("name",hash.get(statusID).toString());
	        }
	        logger.log(Level.INFO, "getChangeStatusJson ::"+changeStatusJson);
			return changeStatusJson;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
    }
    
    /**
     * @param reasonID : Long
     * @return JSONObject
     * @throws Exception
     */
    public JSONObject getReasonForChangeJson(Long reasonID) throws Exception{
    	// An ID not among the active reasons yields an empty object, not null.
    	try {
			logger.log(Level.INFO, "getReasonForChangeJson() reasonID ::"+reasonID);
			JSONObject reasonForChangeJson = new JSONObject();
			Hashtable hash = new Hashtable(CMQueryUtil.getInstance().getActiveReasonForChangeDetails(reasonID));
	        if(hash != null && !hash.isEmpty() && hash.get(reasonID) != null) {
	        	reasonForChangeJson.put("id", reasonID.toString());
	        	reasonForChangeJson.put("name",hash.get(reasonID).toString());
	        }
	        logger.log(Level.INFO, "getReasonForChangeJson::"+reasonForChangeJson);
			return reasonForChangeJson;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
    }
    
    /**
     * @param changeTypeID : Long
     * @return JSONObject
     * @throws Exception
     */
    public JSONObject getChangeTypeJson(Long changeTypeID) throws Exception{
    	// An ID not among the active change types yields an empty object, not null.
    	try {
			logger.log(Level.INFO, "getChangeTypeJson() changeTypeID ::"+changeTypeID);
			JSONObject changeTypeJson = new JSONObject();
			Hashtable hash = new Hashtable(CMQueryUtil.getInstance().getActiveChangeTypeDefinition(changeTypeID));
	        if(hash != null && !hash.isEmpty() && hash.get(changeTypeID) != null) {
	        	changeTypeJson.put("id", changeTypeID.toString());
	        	changeTypeJson.put("name",hash.get(changeTypeID).toString());
	        }
	        logger.log(Level.INFO, "getChangeTypeJson ::"+changeTypeJson);
			return changeTypeJson;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
    }
    
    /**
     * @param isOnlyActive : Boolean
     * @return HashMap
     * @throws Exception
     */
    public HashMap getDepartments(Boolean isOnlyActive) throws Exception{
		// The result is cached per mode under DEPARTMENTMAP keys and is dropped whenever DepartmentDefinition
		// changes. It maps department ID to display name, ordered by display name. isOnlyActive is
		// unboxed, so it must not be null.
		String cacheKey = isOnlyActive ? "DEPARTMENTMAP_ACTIVE" : "DEPARTMENTMAP";
		LinkedHashMap deptMap  = (LinkedHashMap) CacheUtil.getFromCache(cacheKey);
		if(deptMap == null){
			deptMap = new LinkedHashMap();
			// The map is keyed by display name with AlphabeticSortImpl, so departments whose
			// display names this comparator treats as equal collapse into the one read last.
			TreeMap sortedMap = new TreeMap (new AlphabeticSortImpl());
			Table tb = Table.getTable("DepartmentDefinition");
			SelectQueryImpl sql = new SelectQueryImpl(tb);

			String baseTableName1 = "DepartmentDefinition";
			String referencedTableName1 = "SiteDefinition";
			String[] baseTableColumns1 = { "SITEID" };
			String[] referencedTableColumns1 = { "SITEID" };
			Join join1 = new Join(baseTableName1, referencedTableName1, baseTableColumns1, referencedTableColumns1,1 );
			sql.addJoin(join1);

			String baseTableName2 = "DepartmentDefinition";
			String referencedTableName2 = "SDOrganization";
			String[] baseTableColumns2 = { "SITEID" };
			String[] referencedTableColumns2 = { "ORG_ID" };
			Join join2 = new Join(baseTableName2, referencedTableName2, baseTableColumns2, referencedTableColumns2,1 );
			sql.addJoin(join2);

			sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
			sql.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
			sql.addSelectColumn(Column.getColumn("SDOrganization", "*"));

			// Without the flag, no criteria is set, so deleted departments are included as well.
			if(isOnlyActive){
				Criteria crt = new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), Boolean.FALSE, 0);
				sql.setCriteria(crt);
			}
			DataObject dob = DataAccessUtil.getInstance().get(sql);
			if(dob.containsTable("DepartmentDefinition")){
				Iterator itr = dob.getRows("DepartmentDefinition");
				while (itr.hasNext()) {
					Row deptrow = (Row) itr.next();
					String deptName = (String)deptrow.get("DEPTNAME");
					// A department with a site gets that organisation's NAME appended, matched on
					// SDOrganization.ORG_ID. Example: "Finance" in site "North" becomes "Finance,
					// North".
					if(deptrow.get("SITEID") != null){
						Row siteRow = dob.getRow("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), deptrow.get("SITEID"), 0));
						deptName = deptName+", "+siteRow.get("NAME");
					}
					sortedMap.put(deptName, deptrow.get("DEPTID"));
				}
			}
			// Walks the sorted map's keys and values in step to turn it into ID → name while
			// keeping alphabetical order; the for-each loop only counts the iterations.
			Iterator iterKeys = sortedMap.keySet().iterator();
		    Iterator iterVals = sortedMap.values().iterator();
		    for(Object key : sortedMap.keySet()){
				deptMap.put(iterVals.next(),iterKeys.next());
		    }
			List dependentList = new ArrayList();
			dependentList.add("DepartmentDefinition");
			CacheUtil.addToCache(cacheKey, deptMap, dependentList);
			
		}
		return deptMap;
	}
    
    /**
     * @param deptName : String
     * @return Long
     * @throws Exception
     */
    public Long getDepartmentID(String deptName) throws Exception{
    	// Matches against the display names from getDepartments(false), which include deleted
    	// departments and the ", site" suffix, ignoring case. The first match in alphabetical
    	// order wins, and deptName must not be null.
    	HashMap deptMap = getDepartments(false);
    	for(Object deptID : deptMap.keySet()) {
    		if(deptName.equalsIgnoreCase((String)deptMap.get(deptID))) {
    			return (Long)deptID;
    		}
    	}
    	return null;
    }
    
    /**
     * @param deptID : Long
     * @return String
     * @throws Exception
     */
    public String getDepartmentName(Long deptID) throws Exception{
    	if(deptID == null){
    		return null;
    	}
    	// Delegates to the asset API for the name with its site, instead of using the cached
    	// department map.
    	return  AssetApiUtil.getInstance().getDepartmentSiteName(deptID);
    } 
    
    /**
     * @param deptID : Long
     * @return JSONObject
     * @throws Exception
     */
    public JSONObject getDepartmentJson(Long deptID) throws Exception{
        // A null ID gives null, and an ID missing from the department map gives an empty object.
        // The name includes any site suffix and may belong to a deleted department.
        JSONObject deptObj = null;
        if(deptID != null){
        	deptObj = new JSONObject();
        	HashMap deptMap = getDepartments(false);
        	if(deptMap.containsKey(deptID)){
        		deptObj.put("id", deptID);
        		deptObj.put("name",deptMap.get(deptID));
        	}
        }
        return deptObj;
    }
    
    /**
     * @param module : String
     * @param entityIds : ArrayList<Long>
     * @param tagMap : HashMap<Long, String>
     * @param userID : Long
     * @return void
     * @throws Exception
     */
    public void associateTags(String module,ArrayList<Long> entityIds,HashMap<Long, String> tagMap,Long userID) throws Exception{
    	// Updates each entity's tag mapping rows against the tag IDs in tagMap, which maps tag ID
    	// to tag name. Mappings selected by tagCrit are deleted, requested tags not yet mapped are
    	// added, and for requests history rows name the tags on each side. The entities are first
    	// loaded with their mappings. Unless the base table returns exactly one row per given ID,
    	// the whole batch fails with the permission error, which also covers duplicate IDs in
    	// entityIds.
    	HashMap<String, String> tableMap = getTableMAp(module);
    	SelectQuery query = new SelectQueryImpl(Table.getTable(tableMap.get("baseTableName")));
    	Criteria crit = new Criteria(Column.getColumn(tableMap.get("baseTableName"), tableMap.get("baseTablePKey")), entityIds.toArray(), 8);
    	query.addJoin(new Join(tableMap.get("baseTableName"), tableMap.get("mapTableName"), new String[] {tableMap.get("baseTablePKey")}, new String[] {tableMap.get("mapTableFKey")}, 1));
    	// Only requests get the ISPARENT filter and applyRequestScoping, so a request removed by
    	// either one makes the row count fall short and the batch fail.
    	if ("request".equals(module)) {
			crit = crit.and(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), true, 0));
			query.setCriteria(crit);
			query = WorkOrderUtil.getInstance().applyRequestScoping(query);
		}
    	query.addJoin(new Join(tableMap.get("mapTableName"), "Tags", new String[]{tableMap.get("mapTableTagID")}, new String[]{"TAGID"}, 1));
    	query.addSelectColumn(Column.getColumn(tableMap.get("baseTableName"), tableMap.get("baseTablePKey")));
    	query.addSelectColumn(Column.getColumn("Tags", "TAGID"));
    	query.addSelectColumn(Column.getColumn("Tags", "TAGNAME"));
    	query.addSelectColumn(Column.getColumn(tableMap.get("mapTableName"), "*"));
    	
    	DataObject tagObj = DataAccessUtil.getInstance().get(query);
    	// An empty result also takes the exception path, for example when none of the IDs match.
    	if(!tagObj.isEmpty() && entityIds.size() == tagObj.size(tableMap.get("baseTableName"))) {
    		DataAccessUtil dataAccess = DataAccessUtil.getInstance();
    		DataObject reqTags = dataAccess.constructDataObject();
    		WorkOrderUtil woUtil = WorkOrderUtil.getInstance();
    		for(Long entityId : entityIds) {
    			Criteria enTagCrit = new Criteria(Column.getColumn(tableMap.get("mapTableName"), tableMap.get("mapTableFKey")), entityId, 0);
    			// tagIds starts as every requested tag and is reduced below to the tags this
    			// entity does not have yet.
    			ArrayList<Long> tagIds = new ArrayList<Long>(tagMap.keySet());
    			String removedTags = "";
    			if(tagObj.containsTable("Tags")) {
    				ArrayList<Long> availableTagIds = new ArrayList<>();
    				// The Tags rows in tagObj come from all the entities, so this entity's current
    				// tag IDs are gathered first and used in tagCrit to limit the removal
    				// candidates to its own tags.
    				Iterator<Row> iter = tagObj.getRows(tableMap.get("mapTableName"), new Criteria(Column.getColumn(tableMap.get("mapTableName"), tableMap.get("mapTableFKey")), entityId,0));
    				while(iter.hasNext()) {
    					availableTagIds.add((Long)iter.next().get(tableMap.get("mapTableTagID")));
					}
    				ArrayList<Long> removeTagIds = new ArrayList<>();
    				Criteria tagCrit = new Criteria(Column.getColumn("Tags", "TAGID"), tagIds.toArray(), 9);
    				tagCrit = tagCrit.and(new Criteria(Column.getColumn("Tags", "TAGID"), availableTagIds.toArray(), 8));
    				Iterator<Row> tagIter = tagObj.getRows("Tags", tagCrit);
    				while (tagIter.hasNext()) {
						Row tagRow = tagIter.next();
						removedTags += tagRow.get("TAGNAME")+", ";
						removeTagIds.add((Long)tagRow.get("TAGID"));
					}
    				
    				// Deletion runs immediately for each entity, while the new mapping and history
    				// rows are collected in reqTags and written together after the loop.
    				Criteria deletCrit = new Criteria(Column.getColumn(tableMap.get("mapTableName"), tableMap.get("mapTableTagID")), removeTagIds.toArray(), 8);
    				deletCrit = deletCrit.and(enTagCrit);
    				dataAccess.delete(deletCrit);
    				
    				// Requested tags already mapped to this entity are dropped from tagIds so that
    				// they are not inserted a second time.
    				iter = tagObj.getRows(tableMap.get("mapTableName"), new Criteria(Column.getColumn(tableMap.get("mapTableName"), tableMap.get("mapTableTagID")), tagIds.toArray(), 8).and(enTagCrit));
    				while(iter.hasNext())
    				{
						Row tagRow = iter.next();
						tagIds.remove((Long) tagRow.get(tableMap.get("mapTableTagID")));
					}
				}
    			
    			String addedTags = "";
    			// When tagObj has no Tags rows, the removal step above is skipped and every
    			// requested tag is added.
    			for(Long tagId : tagIds) {
    				Row tagRow = new Row(tableMap.get("mapTableName"));
    				tagRow.set(tableMap.get("mapTableFKey"), entityId);
    				tagRow.set(tableMap.get("mapTableTagID"), tagId);
    				reqTags.addRow(tagRow);
    				addedTags += tagMap.get(tagId)+", ";
				}
    		
    			if("request".equals(module)) {
    				if(!"".equals(addedTags)) {
	    				// Trims the trailing separator; for example, "urgent, vip, " becomes
	    				// "urgent, vip".
	    				if(addedTags.endsWith(", ")) {
	    					addedTags = addedTags.substring(0, addedTags.length()-2);
	    				}
	    				// The diff row refers to the history row through its HISTORYID, so the
	    				// history row is created first and both go into reqTags.
	    				Row historyRow = woUtil.createHistoryRow(entityId, userID, "TAG_ADDED");
	    				reqTags.addRow(historyRow);
	    				reqTags.addRow(woUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "Tags", "", addedTags));
    				}
    				
    				if(!"".equals(removedTags)) {
	    				if(removedTags.endsWith(", ")) {
	    					removedTags = removedTags.substring(0, removedTags.length()-2);
	    				}
	    				// Removed tags are written to the diff with the same argument order used
	    				// for added tags, under a TAG_REMOVED history row.
	    				Row historyRow = woUtil.createHistoryRow(entityId, userID, "TAG_REMOVED");
	    				reqTags.addRow(historyRow);
	    				reqTags.addRow(woUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "Tags", "", removedTags));
    				}
    			}
    		}
    		// A single add call writes every new mapping and history row; for requests, the search
    		// index is then refreshed for all the given entities.
    		dataAccess.add(reqTags);
    		if("request".equals(module)) {
    			LuceneIndexUtil.getInstance().updateTagIndexRecords(entityIds);
    		}
    	}
    	else {
    		throw new SDPAPIException("api.permission.failure", 4002);
    	}
    }
    
    /**
     * @param entity : String
     * @return HashMap<String, String>
     */
    public HashMap<String, String> getTableMAp(String entity){
    	// Only "request" is filled in; for any other entity the map is empty and its lookups
    	// return null.
    	HashMap<String, String> tableMap = new HashMap<String, String>();
    	if ("request".equals(entity)) {
    		tableMap.put("baseTableName", "WorkOrder");
    		tableMap.put("baseTablePKey", "WORKORDERID");
    		tableMap.put("mapTableName", "WorkOrder_Tags");
    		tableMap.put("mapTableFKey", "WORKORDERID");
    		tableMap.put("mapTableTagID", "TAGID");
		}
    	
    	return tableMap;
    }
}
