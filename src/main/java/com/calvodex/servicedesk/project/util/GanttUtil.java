/*
 * Builds the data behind a Gantt chart of projects, milestones or tasks. Filter values arrive as
 * request parameters; updateGanttForm copies them into the GanttForm through reflective setters
 * and saves them as user preferences. loadUserPrefGanttForm restores them and, for a relative
 * range code, derives start and end dates with getGantt_Date. getJsonForGantt runs one bar query,
 * built by getBarDetailsSQL from the sort helpers and the scope, time and status criteria, then
 * groups the rows by chart row and turns each row into a positional JSON entry. getIdColorMap
 * supplies the per-configuration id-to-colour legend from a cache.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDInstallUtil;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.project.form.GanttForm;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Keeps no per-request state: callers get the shared instance from getInstance and pass the
 * GanttForm into each call.
 */
public class GanttUtil {
    
    private static Logger logger = Logger.getLogger(GanttUtil.class.getName());
    /**
     * Shared instance, created on the first getInstance call; it may be a subclass registered
     * under GANTT_UTIL.
     */
    private static GanttUtil ganttUtil = null;
    /**
     * Set together with the instance in getInstance.
     */
    private static int webPort;
    
    /**
     * Synchronized so that concurrent first calls create a single instance.
     */
    public static synchronized GanttUtil getInstance()
    {
        try
        {
            if(ganttUtil == null)
            {
                // A class registered under the GANTT_UTIL key takes precedence over this class,
                // and a plain GanttUtil is the fallback when none is registered.
                ganttUtil = (GanttUtil)ServiceDeskUtil.getUtilClassInstance("GANTT_UTIL", null);
                if(ganttUtil == null)
                {
                    ganttUtil = new GanttUtil();
                }
                webPort = SDInstallUtil.getWebServerPort();
            }
        }
        catch(Exception e)
        {
            // Failures are only logged, so null is returned if the lookup threw before an instance
            // was assigned; if only the port lookup threw, the instance is still returned.
            logger.log(Level.SEVERE, "Error while instanciating GanttUtil");
        }
        return ganttUtil;
    }
    /**
     * Method to return GanttHtmlTOJForm Hashtable
     * @return Hashtable with html parameter names as keys and
     *         Gantt property names in GanttForm as values
     */
    public Hashtable getGantthtmlTOJForm() throws Exception
    {
        // Each key is a request parameter name, and also the suffix of the saved preference name
        // Gantt_PREFERENCE_ plus key. Each value is the suffix of a GanttForm getter/setter pair,
        // e.g. gantt_showactual maps to getGantt_showActual and setGantt_showActual.
        Hashtable htmlTOJForm = new Hashtable();
        htmlTOJForm.put("gantt_projectstatus","Gantt_projectstatus");
        htmlTOJForm.put("gantt_projectid","Gantt_projectid");
        htmlTOJForm.put("gantt_milestoneid","Gantt_milestoneid");
        htmlTOJForm.put("gantt_colorcode","Gantt_colorcode");
        htmlTOJForm.put("gantt_bar","Gantt_bar");
        htmlTOJForm.put("gantt_showactual","Gantt_showActual");
        htmlTOJForm.put("gantt_startdate","Gantt_startdate");
        htmlTOJForm.put("gantt_enddate", "Gantt_enddate");
        htmlTOJForm.put("gantt_celltype", "Gantt_celltype");
        htmlTOJForm.put("gantt_rowtype", "Gantt_rowtype");
        htmlTOJForm.put("gantt_selectrange", "Gantt_selectrange");
        return htmlTOJForm;
    }
    /**
     * Method to update ganttForm with filter values in the request
     * and store the changed values as user preferences
     * @param form GanttForm object
     * @param request HttpServletRequest object
     * @throws Exception
     */
    public void updateGanttForm(GanttForm form,HttpServletRequest request) throws Exception
    {
        Hashtable htmlTOJForm = getGantthtmlTOJForm();
        Class[] getterParamTypes = new Class[0];    
        Object[] getterArgs = new Object[0];    
        String htmlValue = null;
        
        Class[] setterParamTypes = new Class[1];
        // Setters are looked up with a single Object parameter, so every mapped setter must be
        // declared as taking Object. getDeclaredMethod finds only methods declared on the form's
        // own runtime class, not inherited ones.
        setterParamTypes[0] = (new Object()).getClass();
        
        Object[] setterArgs = new Object[1];
        
        // Hashtable enumeration order is unspecified, so the properties are processed in no fixed
        // order.
        Enumeration keys = htmlTOJForm.keys();
        while(keys.hasMoreElements())
        {
            String htmlParameter = (String)keys.nextElement();
            String formGetMethodStr = "get"+(String)htmlTOJForm.get(htmlParameter);
            Method formMethod = (form.getClass()).getDeclaredMethod(formGetMethodStr,getterParamTypes);
            // The current form value is read first so that only changed values are written and
            // saved.
            Object getMethodValue = formMethod.invoke(form,getterArgs);
            
            htmlValue = request.getParameter(htmlParameter);
            // A missing or empty parameter, or one with the literal text null, leaves both the
            // form and the saved preference as they are.
            if(htmlValue == null || "null".equals(htmlValue) || "".equals(htmlValue))
            {
                continue;
            }
            else if( (getMethodValue == null && htmlValue != null) ||
                       (getMethodValue!=null && !htmlValue.equals(getMethodValue.toString()))
                   )
            {
                // Values are compared as strings, e.g. parameter "5" against a form value Long 5
                // counts as unchanged. A changed value is set on the form as a String and saved
                // under the preference name that loadUserPrefGanttForm reads back.
                setterArgs[0] = htmlValue;
                String formSetMethodStr = "set"+(String)htmlTOJForm.get(htmlParameter);
                formMethod = (form.getClass()).getDeclaredMethod(formSetMethodStr,setterParamTypes);
                formMethod.invoke(form,setterArgs);
                ServiceDeskUtil.getInstance().setUserPreference(request,"Gantt_PREFERENCE_"+htmlParameter,setterArgs[0]);
            }
            formMethod = (form.getClass()).getDeclaredMethod(formGetMethodStr,getterParamTypes);
        }
    }
     /**
      * Restores every mapped filter from the preferences saved by updateGanttForm, then recomputes
      * the date window from the range code.
      */
     public void loadUserPrefGanttForm(GanttForm form,HttpServletRequest request) throws Exception
    {
        Hashtable htmlTOJForm = getGantthtmlTOJForm();
        Class[] setterParamTypes = new Class[1];
        setterParamTypes[0] = (new Object()).getClass();
        
        Object[] setterArgs = new Object[1];
        
        Enumeration keys = htmlTOJForm.keys();
        while(keys.hasMoreElements())
        {
            String htmlParameter = (String)keys.nextElement();
            String formSetMethodStr = "set"+(String)htmlTOJForm.get(htmlParameter);
            // Same preference name as the one written in updateGanttForm.
            setterArgs[0] = ServiceDeskUtil.getInstance().getUserPreference(request,"Gantt_PREFERENCE_"+htmlParameter);
            
            // A preference that was never saved, or was stored as the text null, is skipped, so
            // the form keeps its current value.
            if(setterArgs[0] == null || "null".equals(setterArgs[0].toString()))
            {
                continue;
            }
            else
            {
                // The setter receives whatever object the preference store returned.
                Method formMethod = (form.getClass()).getDeclaredMethod(formSetMethodStr,setterParamTypes);
                formMethod.invoke(form,setterArgs);
            }
        }
        // A range code of "0" keeps the explicit start and end dates. Any other code replaces both
        // with dates derived from today, e.g. TM gives the first and last day of the current
        // month.
        if(!"0".equals(form.getGantt_selectrange()))
            {
            form.setGantt_startdate(getGantt_Date(form,"start"));
            form.setGantt_enddate(getGantt_Date(form, "end"));
            }
    }
    
    
    /**
     * Converts the form's range code into a yyyy-MM-dd date relative to now: type "start" gives
     * the window's first day and any other type its last day. TW/PW cover this and the previous
     * week, TM/PM months, TY/PY years, nM a span of n months and nD a span of n days. A code that
     * matches none of these returns today.
     */
    public String getGantt_Date(GanttForm form,String type) throws Exception
    {
        // The result is built in date using the Date setters, which roll out-of-range values over,
        // e.g. setting day 0 gives the last day of the previous month.
        Date date= new Date();
        Calendar cal=Calendar.getInstance();
        cal.setTime(date);
//        Defines the format of the date    
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Integer range=null;
        //For the current week or Previous week
        if("TW".equals(form.getGantt_selectrange()) || "PW".equals(form.getGantt_selectrange()))
        {
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
            int day = cal.get(Calendar.DAY_OF_WEEK);
            String weekStartDay = ServiceDeskUtil.getInstance().getWeekStartDay();
            // The configured week start is parsed as an int and handed to setFirstDayOfWeek, so it
            // uses the same 1 to 7 numbering.
            int x = new Integer(weekStartDay);
            // day becomes today's offset from x, with offsets of zero or less raised by 7 so it
            // stays within 1 to 7, e.g. x = 2 and today 4 give day = 2, and x = 2 and today 1 give
            // day = 6.
            if(day-x <= 0)
                day = day-x+7;
            else
                day = day-x;
            
            cal.setFirstDayOfWeek(x);
            cal.add(Calendar.DATE, -(day-1));
            
            // The start moves back day-1 days and the end forward 7-day days, so the two are
            // always six days apart, e.g. day = 2 gives today minus 1 and today plus 5.
            if("start".equals(type))
                date.setDate(date.getDate()-(day-1));
            else
                date.setDate(date.getDate()+(7-day));
                
            // For PW the computed start or end is shifted one further week back.
            if("PW".equals(form.getGantt_selectrange()))
                date.setDate(date.getDate()-7);
            
        }
        //For This month or previous month
        else if("TM".equals(form.getGantt_selectrange()) || "PM".equals(form.getGantt_selectrange()))
        {
            
            // For PM the date is pinned to the 1st before it moves back a month, so it can't roll
            // over (March 31 minus one month would otherwise land in early March). cal is then
            // resynced so the month-length lookup below measures the previous month.
            if("PM".equals(form.getGantt_selectrange()))
            {
                date.setDate(1);
                date.setMonth(date.getMonth()-1);
                cal.setTime(date);
            }
            if("start".equals(type))
                date.setDate(1);
            else
            {
                // getActualMaximum gives the length of the month in cal, e.g. 29 for February in a
                // leap year, and that becomes the end day.
                range = cal.getActualMaximum(Calendar.DATE) ;
                date.setDate(range);
            }                    
        }
        //This year or previous year
        else if("TY".equals(form.getGantt_selectrange()) || "PY".equals(form.getGantt_selectrange()))
        {
            // PY moves the year back by one before January 1 or December 31 is picked.
            if("PY".equals(form.getGantt_selectrange()))
            {
                date.setYear(date.getYear()-1);
            }
            if("start".equals(type))
            {
                date.setDate(1);
                date.setMonth(0);
            }
            else
            {
                date.setMonth(11);
                date.setDate(31);
            }
        }
        // month span eg: 3M or 4M
        else if(form.getGantt_selectrange().contains("M"))
        {
            // Reached for codes such as 3M; TM and PM never get here because the branch above
            // matches them first.
            date = setGantt_MonthSpan(form,date,type);
        }
        //day span eg: 3D
        else if(form.getGantt_selectrange().contains("D"))
        {
            // Reached for codes such as 3D that contain no M.
            date = setGantt_DaySpan(form, date, type);
        }
        
        return dateFormat.format(date);
    }
    /**
     * Parses the count before the first M (3M gives 3) and moves the date that many months back
     * for start, or forward otherwise. A 3M window therefore spans six months centred on today.
     * The passed Date is changed in place and also returned, and a code with no digits before M
     * makes parseInt throw.
     */
    public Date setGantt_MonthSpan(GanttForm form,Date date,String type) throws Exception
    {
        String selectrange = form.getGantt_selectrange();
        int range = Integer.parseInt(selectrange.substring(0, selectrange.indexOf("M")));
        if("start".equals(type))
        {
            date.setMonth(date.getMonth()-range);
            return date;
        }
        else
        {
            date.setMonth(date.getMonth()+range);
            return date;
        }
    }
    /**
     * Parses the count before the first D and moves the date that many days back for start, or
     * forward otherwise. For example, 3D gives a window from three days before today to three days
     * after, and day rollover across months is handled by Date.
     */
    public Date setGantt_DaySpan(GanttForm form,Date date,String type) throws Exception
    {
        String selectrange = form.getGantt_selectrange();
        int range = Integer.parseInt(selectrange.substring(0, selectrange.indexOf("D")));
        if("start".equals(type))
        {
            date.setDate(date.getDate() - range);
            return date;
        }else{
            date.setDate(date.getDate() + range);
            return date;
        }
    }
    
    /**
     * Picks the entity that was just edited: the row type when the refreshRow parameter is "true",
     * otherwise the bar type. It returns that entity's form from the request attribute; for
     * milestones and projects it loads the form by entityid when the attribute is absent. Tasks
     * are only taken from the request, and an unknown type returns null.
     */
    public ActionForm getUpdatedGanttRow_BarDetails(GanttForm form,SDRequestWrapper request) throws Exception
    { 
        String refreshRow = request.getParameter("refreshRow");
        String refreshEntity = form.getGantt_bartype();
        if("true".equals(refreshRow))
            refreshEntity = form.getGantt_rowtype();
        // entityid is parsed before the type is checked, so it must be numeric for every entity
        // type or the constructor throws.
        Long entityId = new Long(request.getParameter("entityid"));
        ActionForm entityForm = null;
        if("tasks".equals(refreshEntity)){
            entityForm = (ActionForm)request.getAttribute("TaskForm");
        }
        else if ("milestone".equals(refreshEntity)){
            entityForm = (ActionForm)request.getAttribute("MileStoneForm");
            if(entityForm == null) {
                entityForm = MileStoneUtil.getInstance().getMileStoneDetails(entityId);
            }
        }
        else if ("project".equals(refreshEntity)){
            entityForm = (ActionForm)request.getAttribute("ProjectForm");
            if(entityForm == null) {
                entityForm = ProjectUtil.getInstance().getProjectDetails(entityId);
            }
        }
        
        return entityForm;
    }
    
    public JSONObject getJsonForGantt(GanttForm form) throws Exception {

        // A single query returns every bar row, plus the joined TaskToProjects rows for task bars;
        // the lookups below search this DataObject instead of querying again.
        DataObject g_barDO = getBarDetailsForGantt(form);

        // Index 0 names the bar table and index 1 its id column, as read here and in
        // generateBarJson.
        String[] g_bartabledetails = form.getGanttBarTableDetails();
        JSONObject ganttJson = new JSONObject();
        ArrayList ganttJsonArray = new ArrayList();
        String g_rowColumn = form.getG_row_column();
        String g_row = form.getGantt_rowtype();
        String g_bar = form.getGantt_bartype();
        Boolean isTaskToProjects = false;
        // Task bars grouped by project or milestone take their row id from the matching
        // TaskToProjects row rather than from the task row.
        if ("tasks".equals(g_bar) && ("project".equals(g_row) || "milestone".equals(g_row))){
            isTaskToProjects = true;
        }

        // Starts from the form's pre-built row map, so rows it already lists keep their order and
        // come first. Row ids that first appear in the data are appended in query order.
        LinkedHashMap jsonMap = form.getInitializeRowMap();
        LinkedHashMap taskID_TitleMap = new LinkedHashMap();
        int barCount =1;
        Iterator itr = g_barDO.getRows(g_bartabledetails[0]);
        while (itr.hasNext()) {
            // The query is limited to 501 rows in getBarDetailsSQL, so reaching a 501st row means
            // the data holds more than 500 bars. A warning is added to the form and only the first
            // 500 are charted.
            if(barCount==501){
                form.appendStatusMSG(MessageUtil.getInstance().constructMSGForm("warning", "sdp.project.gantt.maxbars"));
                break;
            }
            Row g_barRow = (Row) itr.next();
            Row g_rowRow = g_barRow;
            if (isTaskToProjects){
                Criteria crit = new Criteria(Column.getColumn("TaskToProjects", "TASKID"), g_barRow.get("TASKID"), 0);
                g_rowRow = g_barDO.getRow("TaskToProjects", crit);
            }

            Object row_id = g_rowRow.get(g_rowColumn);

            // Bars with no row id go under p_ plus the project id when rows are milestones, e.g. a
            // task in project 12 with no milestone goes under p_12. In every other case they go
            // under 0.
            if (row_id == null) {
                if ("milestone".equals(g_row)){
                    row_id = "p_" + g_rowRow.get("PROJECTID");
                }
                else{
                    row_id = 0L;
                }
            }
            // With user rows and task bars, a marked technician replaces the row id, so the task
            // is charted under that technician.
            if ("users".equals(g_row) && "tasks".equals(g_bar) && g_rowRow.get("MARKEDTECHNICIAN") != null) {
                row_id = g_rowRow.get("MARKEDTECHNICIAN");
            }

            // Row ids are used as string keys, so a Long id and a String id with the same text
            // share one bar list.
            ArrayList g_barArray = (ArrayList) jsonMap.get(row_id.toString());
            if (g_barArray == null) {
                g_barArray = new ArrayList();
                jsonMap.put(row_id.toString(), g_barArray);
            }

            if("tasks".equals(g_bar)) {
                // Task id to title map of the tasks actually charted; it is handed to the form
                // after the loop.
                taskID_TitleMap.put(g_barRow.get("TASKID"), g_barRow.get("TITLE"));
            }

            generateBarJson(g_barRow, g_barArray, form, g_barDO);
            barCount++;
        }
        form.setTasksList(taskID_TitleMap);

        Iterator itr1 = jsonMap.keySet().iterator();
        while (itr1.hasNext()) {
            Object key = itr1.next();
            // When rows and bars are of different types, every row is emitted even with no bars.
            // When they are the same type, rows whose bar list is empty are dropped. Each entry is
            // a one-key JSON object mapping the row id to its bar list.
            if (!g_row.equals(g_bar)) {
                HashMap tempMap = new HashMap();
                tempMap.put(key.toString(), jsonMap.get(key));
                ganttJsonArray.add(new JSONObject(tempMap));
            }
            else if (jsonMap.get(key) != null && ((ArrayList) jsonMap.get(key)).size() > 0) {
                HashMap tempMap = new HashMap();
                tempMap.put(key.toString(), jsonMap.get(key));
                ganttJsonArray.add(new JSONObject(tempMap));
            }
        }
        // The legend uses the colour configuration chosen on the form; see getIdColorMap for the
        // map's shape.
        form.setGanttColorMap(getIdColorMap(form.getColorCodeConfig()));
        logger.log(Level.FINE,"ganttJson---> {0}", ganttJsonArray);
        // The result has the shape root, a list of one-key objects mapping each row id to its list
        // of one-key bar objects.
        ganttJson.put("root", ganttJsonArray);

        return ganttJson;
    }

    /**
     * Appends one entry, keyed by the bar id, to the row's list. The value is a positional list:
     * the four schedule values named by getStartEndColumn, then colour index, scope id, owner id,
     * status id, project id and milestone id. Task rows add the completion percentage and, if a
     * technician is marked, that technician again. Reordering or inserting items changes what each
     * position means to the reader.
     */
    private void generateBarJson( Row g_barRow, ArrayList g_barArray, GanttForm form, DataObject g_barDO ) throws Exception{

        String[] g_bartabledetails = form.getGanttBarTableDetails();
        String[] startEndColumn = form.getStartEndColumn();
        // The bar id comes from the id column given at index 1 of the bar table details.
        Long barIdValue = (Long) g_barRow.get(g_bartabledetails[1]);

        //complimitry information for bar
        Long startTime = (Long) g_barRow.get(startEndColumn[0]);
        Long endTime = (Long) g_barRow.get(startEndColumn[1]);
        Long a_startTime = (Long) g_barRow.get(startEndColumn[2]);
        Long a_endTime = (Long) g_barRow.get(startEndColumn[3]);

        Long ownerid = (Long) g_barRow.get("OWNERID");

        // For task rows a marked technician replaces the owner, so both the owner slot and the
        // extra trailing slot hold the technician.
        if ("TaskDetails".equals(g_barRow.getTableName()) && g_barRow.get("MARKEDTECHNICIAN") != null) {
            ownerid = (Long) g_barRow.get("MARKEDTECHNICIAN");
        }

        Long statusid = (Long) g_barRow.get("STATUSID");

        Long colorIndex = null;

        // The colour index is read only when the form names a column; otherwise its slot holds
        // null.
        if(form.getColorIndexColumn()!=null){
            colorIndex = (Long) g_barRow.get(form.getColorIndexColumn());
        }

        String[] g_barScopeTableDetails = form.getBarScopeTableDetails();

        // The scope value is looked up in the fetched DataObject by matching the scope table's bar
        // id column to this bar's id.
        Criteria crit = new Criteria(Column.getColumn(g_barScopeTableDetails[0], g_bartabledetails[1]), barIdValue, 0);
        Long scopeid = (Long) g_barDO.getValue(g_barScopeTableDetails[0], g_barScopeTableDetails[1], crit);

        Long projectid = null;
        Long milestoneid = null;
        // Task bars take project and milestone from their TaskToProjects row, milestone bars from
        // their own row, and project bars get only a project id, leaving milestone null.
        if("tasks".equals(form.getGantt_bartype())){
            Criteria crit1 = new Criteria(Column.getColumn("TaskToProjects", "TASKID"), g_barRow.get("TASKID"), 0);
            Row row = g_barDO.getRow("TaskToProjects", crit1);
            projectid = (Long) row.get("PROJECTID");
            milestoneid = (Long)row.get("MILESTONEID");
        }
        else if("milestone".equals(form.getGantt_bartype())){
            projectid = (Long) g_barRow.get("PROJECTID");
            milestoneid = (Long)g_barRow.get("MILESTONEID");
        }else if("project".equals(form.getGantt_bartype())){
            projectid = (Long) g_barRow.get("PROJECTID");
        }

     // =========================================== Grouping Index ArrayList

        ArrayList g_barDetailsList = new ArrayList();
        g_barDetailsList.add(startTime); 
        g_barDetailsList.add(endTime); 
        g_barDetailsList.add(a_startTime);
        g_barDetailsList.add(a_endTime); 
        g_barDetailsList.add(colorIndex);
        g_barDetailsList.add(scopeid); 
        g_barDetailsList.add(ownerid); 
        g_barDetailsList.add(statusid); 
        g_barDetailsList.add(projectid); 
        g_barDetailsList.add(milestoneid);
        if("TaskDetails".equals(g_barRow.getTableName())) {
            Integer perOfComplete = (Integer)g_barRow.get("PER_OF_COMPLETION");
            g_barDetailsList.add(perOfComplete);
            if (g_barRow.get("MARKEDTECHNICIAN") != null) {
                g_barDetailsList.add(ownerid);
            }
        }
        JSONObject g_barJson = new JSONObject();
        g_barJson.put(barIdValue.toString(), g_barDetailsList);
        g_barArray.add(g_barJson);
    }
    
    /**
     * Selects every column of the bar table, adds the joins and sort order for the bar/row
     * combination, and applies the scope criteria. It limits the result to 501 rows so
     * getJsonForGantt can detect that the 500-bar limit was exceeded.
     */
    protected SelectQuery getBarDetailsSQL(GanttForm form) throws Exception {

        String[] tableDetails = null;
            tableDetails = form.getGanttBarTableDetails();
        logger.log(Level.FINE,"tableDetails---> {0}", tableDetails[0]);
        SelectQuery sql = new SelectQueryImpl(new Table(tableDetails[0]));
        sql.addSelectColumn(Column.getColumn(tableDetails[0], "*"));
        // For task bars this also adds the TaskToProjects join, which the scope criteria below
        // refer to.
        sql = handleBar_RowSortingCombinations(sql, form);
        Criteria crit = getGanttProjectScope(form); 
        sql.setRange(new Range(0, 501));
        if (crit != null) {
            sql.setCriteria(crit);
        }
        
        return sql;
    }
    
    private DataObject getBarDetailsForGantt(GanttForm form) throws Exception 
    {
        DataObject dob = DataAccessUtil.getInstance().get(getBarDetailsSQL(form));
        return dob;
    }

    /**
     * Orders bars so that those sharing a chart row come out together. Bars sort by project (and,
     * for task rows, also by milestone) unless rows are projects, then by schedule, then by task
     * index or id as a tie-breaker. For task bars it also joins TaskToProjects and selects its
     * ids, which getJsonForGantt and generateBarJson read back.
     */
    public SelectQuery handleBar_RowSortingCombinations(SelectQuery sql, GanttForm form) throws Exception {
        //sorting based on row
        int index = 0;
        if ("tasks".equals(form.getGantt_bartype())){
            sql.addJoin(new Join("TaskDetails", "TaskToProjects", new String[]{"TASKID"}, new String[]{"TASKID"}, 2));
            sql.addSelectColumn(Column.getColumn("TaskToProjects", "PROJECTID"));
            sql.addSelectColumn(Column.getColumn("TaskToProjects", "MILESTONEID"));
            sql.addSelectColumn(Column.getColumn("TaskToProjects", "TASKID"));
            // When rows are projects, the project id sort is left out, and sortSQLBySchedule sorts
            // by the joined project's start time instead.
            if (!"project".equals(form.getGantt_rowtype())){
                sql.addSortColumn(new SortColumn(Column.getColumn("TaskToProjects", "PROJECTID"), true), index++);
                if ("tasks".equals(form.getGantt_rowtype())){
                    sql.addSortColumn(new SortColumn(Column.getColumn("TaskToProjects", "MILESTONEID"), true), index++);
                }
            }
            //sorting based on bar            
            index = sortSQLBySchedule(sql, form, "TaskDetails", index);
            sql.addSortColumn(new SortColumn(Column.getColumn("TaskDetails", "TASKINDEX"), true), index++);
        }
        else if ("milestone".equals(form.getGantt_bartype())){
            if (!"project".equals(form.getGantt_rowtype())){
                sql.addSortColumn(new SortColumn(Column.getColumn("MileStoneDetails", "PROJECTID"), true), index++);
            }
            index = sortSQLBySchedule(sql, form, "MileStoneDetails", index);
            sql.addSortColumn(new SortColumn(Column.getColumn("MileStoneDetails", "MILESTONEID"), true), index++);
        }
        else if ("project".equals(form.getGantt_bartype())){
            sql.addSortColumn(new SortColumn(Column.getColumn("ProjectDetails", "SCHEDULEDSTARTTIME"), true), index++);
            sql.addSortColumn(new SortColumn(Column.getColumn("ProjectDetails", "PROJECTID"), true), index++);
        }
        return sql;
    }
    
    /**
     * For task bars under milestone or project rows, and milestone bars under project rows, joins
     * the row's table and sorts first by its scheduled start. It then always sorts by the bar
     * table's scheduled start and returns the next free position. Example: task bars under
     * milestone rows call it with index 1, it adds positions 1 and 2, and it returns 3 for
     * TASKINDEX.
     */
    public int sortSQLBySchedule(SelectQuery sql, GanttForm form, String sortTableName, int index) throws Exception {

        String rowSortTableName = null;

        if ("tasks".equals(form.getGantt_bartype()) && "milestone".equals(form.getGantt_rowtype()))
        {
            rowSortTableName = "MileStoneDetails";
            sql.addJoin(new Join("TaskToProjects", rowSortTableName, new String[]{"MILESTONEID"}, new String[]{"MILESTONEID"}, 2));
        }
        else if ("tasks".equals(form.getGantt_bartype()) && "project".equals(form.getGantt_rowtype()))
        {
            rowSortTableName = "ProjectDetails";
            sql.addJoin(new Join("TaskToProjects", rowSortTableName, new String[]{"PROJECTID"}, new String[]{"PROJECTID"}, 2));
        }
        else if ("milestone".equals(form.getGantt_bartype()) && "project".equals(form.getGantt_rowtype()))
        {
            rowSortTableName = "ProjectDetails";
            sql.addJoin(new Join("MileStoneDetails", rowSortTableName, new String[]{"PROJECTID"}, new String[]{"PROJECTID"}, 2));
        }
        if (rowSortTableName != null){
            sql.addSortColumn(new SortColumn(Column.getColumn(rowSortTableName, "SCHEDULEDSTARTTIME"), true), index++);
        }
        sql.addSortColumn(new SortColumn(Column.getColumn(sortTableName, "SCHEDULEDSTARTTIME"), true), index++);

        return index;
    }
    
    /**
     * Returns a map from each id to a two-item list of colour and display name, ordered by name. A
     * cache miss builds the map by query and stores it under CONFIG_IDCOLORMAP for this config
     * name, with the source table name. config must be one of the five keys below.
     */
    public HashMap getIdColorMap(String config) throws Exception 
    {
        LinkedHashMap idColorMap = (LinkedHashMap) SDCacheUtil.getFromCache("CONFIG_IDCOLORMAP", config );
        if(idColorMap == null)
        {
            HashMap confMap = new HashMap();
            // Each entry lists the table, id column, colour column and name column.
            confMap.put("priority",new String[]{"PriorityDefinition", "PRIORITYID", "PRIORITYCOLOR", "PRIORITYNAME"});
            confMap.put("status",new String[]{"StatusDefinition", "STATUSID", "STATUSCOLOR", "STATUSNAME"});
            confMap.put("projectstatus",new String[]{"ProjectStatus", "STATUSID", "STATUSCOLOR", "STATUSNAME"});
            confMap.put("tasktypes",new String[]{"TaskTypeDefinition", "TASKTYPEID", "TASKTYPECOLOR", "TASKTYPENAME"});
            confMap.put("projecttypes",new String[]{"ProjectTypeDefinition", "PROJECTTYPEID", "PROJECTTYPECOLOR", "PROJECTTYPENAME"});
            
            String [] confDet = (String[])confMap.get(config);
            String defaultColor = "#c0c0c0";

            SelectQueryImpl sql = new SelectQueryImpl(new Table(confDet[0]));
            sql.addSelectColumn(Column.getColumn(confDet[0],confDet[1]));
            sql.addSelectColumn(Column.getColumn(confDet[0],confDet[2]));
            sql.addSelectColumn(Column.getColumn(confDet[0],confDet[3]));
            sql.addSortColumn(new SortColumn(Column.getColumn(confDet[0],confDet[3]),true));
            DataObject dob = DataAccessUtil.getInstance().get(sql);
            Iterator itr= dob.getRows(confDet[0]);
            idColorMap = new LinkedHashMap();
            ArrayList temp = new ArrayList(); 
            temp.add(defaultColor);
            temp.add("N/A");
            // The string key "null" supplies grey and N/A for bars whose id value is missing.
            idColorMap.put("null", temp);

            while(itr.hasNext())
            {
                Row row= (Row)itr.next();
                String color = (String) row.get(confDet[2]);
                // Missing, empty or bare # colours fall back to the grey default.
                if(color == null || "".equals(color) || "#".equals(color))
                {
                    color = defaultColor;
                }
                String name = (String) row.get(confDet[3]);
                temp = new ArrayList(); 
                temp.add(color);
                temp.add(name);
                // Ids are stored as read from the row, not as strings, unlike the "null" key.
                idColorMap.put(row.get(confDet[1]),temp);
            }
            ArrayList tableNames = new ArrayList();
            tableNames.add(confDet[0]);
            SDCacheUtil.addToCache("CONFIG_IDCOLORMAP",config,idColorMap, tableNames);
        }
        return idColorMap;
    }

    /**
     * Combines the permission scope for the selected project, the milestone when one is chosen for
     * non-project bars, a schedule test and the status criteria. In the schedule test the bar's
     * start column is compared with the filter end time and its end column with the filter start
     * time. A null start or end passes, so unscheduled bars are kept.
     */
    private Criteria getGanttProjectScope(GanttForm form) throws Exception
    {
        String barTable = form.getGanttBarTableDetails()[0];
        String barType = form.getGantt_bartype();
        // For task bars the project and milestone columns are on TaskToProjects, which the sort
        // helper joins.
        if("tasks".equals(barType)){
            barTable = "TaskToProjects";
        }
        Long projectid = form.getGantt_projectid();
        Long milestoneid = form.getGantt_milestoneid();
        // An id of 0 means no selection and is dropped. Both ids must be non-null, since toString
        // is called on them.
        if("0".equals(projectid.toString())){
            projectid = null;
        }
        if("0".equals(milestoneid.toString())){
            milestoneid = null;
        }

        Criteria crit = ProjectPermissionUtil.getInstance().getProjectScopeCriteria(barType, barTable, projectid, null);
        if(!"project".equals(barType) && milestoneid != null){
            crit = crit.and(new Criteria(Column.getColumn(barTable,"MILESTONEID"),milestoneid,0));
        }
        
        //adding criteria for filtering bars within the scheduled start and end time specified for filter
        barTable = form.getGanttBarTableDetails()[0];
        // The schedule test uses the bar table itself even for task bars, because the time columns
        // come from getStartEndColumn for the bar rows.
        String[] timeCols = form.getStartEndColumn();
        Criteria startTimeCrit = new Criteria(Column.getColumn(barTable, timeCols[0]), form.getGantt_endtime(), 7);
        startTimeCrit = startTimeCrit.or(new Criteria(Column.getColumn(barTable, timeCols[0]), null, 0));
        Criteria ednTimeCrit = new Criteria(Column.getColumn(barTable, timeCols[1]), form.getGantt_starttime(), 5);
        ednTimeCrit = ednTimeCrit.or(new Criteria(Column.getColumn(barTable, timeCols[1]), null, 0));
        Criteria timeCrit = startTimeCrit.and(ednTimeCrit);
        
        Criteria statusCrit = getGanttStatusCriteria(form, barTable);
        if(statusCrit != null ){
            timeCrit = timeCrit.and(statusCrit);
        }
        
        // With no scope criteria, the schedule and status test alone filters the bars.
        if(crit != null ){
            crit = crit.and(timeCrit);
        }else{
            crit = timeCrit;
        }
        logger.log(Level.FINE,"final criteria ----------> {0}", crit);
        return crit;
    }
    
    /**
     * Task bars take their criteria from TaskSummaryUtils for the whole gantt_bar value. Project
     * and milestone bars get a pending or completed filter only when gantt_bar contains "pending"
     * (status -1) or "completed" (status -2), with pending checked first. The project-status
     * criterion is then ANDed on, or used alone.
     */
    private Criteria getGanttStatusCriteria(GanttForm form, String barTable) throws Exception
    {
        String gantt_bar = form.getGantt_bar();
        String barType = form.getGantt_bartype();

        Long status = null;
        if(gantt_bar.contains("pending")){
            status = -1L;
        }else if(gantt_bar.contains("completed")){
            status = -2L;
        }
        Criteria crit = null;
        Long statusid = null;
        if("tasks".equals(barType)){
            crit = TaskSummaryUtils.getInstance().getTaskCriteriaForType(gantt_bar);
        }else if(status != null){
            String tbname = "ProjectDetails";
            if("milestone".equals(barType)){
                tbname = "MileStoneDetails";
            }
            crit = ProjectUtil.getInstance().getPendingCompletedFilterCriteria(status, tbname);
        }
        Criteria projectStatusCrit = getProjectStatus_FilterCriteria(form, barTable);
        if (crit != null && projectStatusCrit != null) {
            crit = crit.and(projectStatusCrit);
        } else if(crit == null && projectStatusCrit != null) {
            crit = projectStatusCrit;
        }
        return crit;
    }

    /**
     * Restricts bars to project ids returned by a subquery over ProjectDetails. When
     * gantt_projectstatus is set, CustomFilterUtil supplies the subquery's criteria for that id; 0
     * or null leaves the subquery without criteria. The outer column is TaskToProjects.PROJECTID
     * for task bars and the bar table's PROJECTID otherwise.
     */
    private Criteria getProjectStatus_FilterCriteria(GanttForm form,String barTable) throws Exception 
    {
        Long filterStatus = form.getGantt_projectstatus();
        Criteria crit = null;
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ProjectDetails"));
        sql.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID"));
        // These joins are part of the subquery the filter criteria are applied to, so those
        // criteria can use the joined tables.
        sql.addJoin(new Join("ProjectDetails","ProjectEstimations",new String[]{"PROJECTID"},new String[]{"PROJECTID"},1));
        sql.addJoin(new Join("ProjectDetails","ProjectDescription",new String[]{"PROJECTID"},new String[]{"PROJECTID"},1));
        if(filterStatus == null || new Long("0").equals(filterStatus))
        {
            crit = null;
        }
        else
        {
            crit = CustomFilterUtil.getInstance().getFilterCriteria(filterStatus,sql);
        }
        sql.setCriteria(crit);
        
        DerivedColumn dc = new DerivedColumn("PROJECTID", sql);
        String tableName = barTable;
        if("tasks".equals(form.getGantt_bartype())){
            tableName = "TaskToProjects";
        }
        Criteria projectStatusCrit = new Criteria(Column.getColumn(tableName, "PROJECTID"), dc, 8);
        return projectStatusCrit;
    }
    
    
    /**
     * Updates the entity map with the Task | Project | MileStone Id as key and 
     * the displayable scheduled start time - end time as value.
     * 
     * @param row
     *            Task | Project | MileStone Row
     * @param entityMap
     *            HashMap to be updated; nothing is done when it is null
     * @param entityColumn
     *            String Column holding the Id of the respective entity
     * @return void
     * @throws java.lang.Exception
     */
    public void setEntityToTimeForGantt(Row row, HashMap entityMap, String entityColumn) throws Exception
    {
        if(entityMap == null){
            return;
        }
        Long start = (Long) row.get("SCHEDULEDSTARTTIME");
        Long end = (Long) row.get("SCHEDULEDENDTIME");
        // The value is the bracketed range from getDisp_StartEndTimeForGantt, e.g. a start but no
        // end gives the start date followed by N/A.
        entityMap.put(row.get(entityColumn),getDisp_StartEndTimeForGantt(start,end));
    }
    
    /**
     * Returns the Start and End time derived based on the value passed
     * @param start
     * @param end
     * @return
     * @throws java.lang.Exception
     */
    public String getDisp_StartEndTimeForGantt(Long start,Long end) throws Exception
    {
        // When both are null the result is empty. When only one is missing, N/A stands in its
        // place, e.g. only an end set gives [ N/A - end date ].
        if(start == null && end == null)
        {
            return "";
        }
        String dateStr = "";
        dateStr += (start != null) ? (CommonUtil.getInstance().getDispDateFromLong(start)) : "N/A";
        dateStr +=" - ";
        dateStr += (end != null) ? (CommonUtil.getInstance().getDispDateFromLong(end)) : "N/A";
        dateStr = "[ "+dateStr+" ]";
        return dateStr;
    }
}
