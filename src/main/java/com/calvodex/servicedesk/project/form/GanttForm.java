/*
 * Holds the settings for a Gantt chart view: date range, bar kind, row grouping, colour scheme and
 * project, milestone and status filters. Each is read from loosely typed request values. From
 * these settings it derives the table names, column names and getter-name lists used to build bars
 * and rows. It also loads lookup maps for projects, milestones, users and statuses from utility
 * singletons and caches them for the life of the form. Most later lookups derive their project
 * list from the project map unless a single project id is set. projectToTime, mileToProject and
 * mileToTime are filled only as side outputs of the title-map getters, so every getter that reads
 * them calls the title-map getter first.
 */
package com.calvodex.servicedesk.project.form;

import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.common.util.PermissionUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONObject;

public class GanttForm extends SDPBaseForm
{    
    /**
     * Default "0". The setter stores a non-empty String and resets to "0" on null. An empty string
     * or a non-String value leaves the current value unchanged.
     */
    private String gantt_selectrange = "0";    

    public void setGantt_selectrange(Object gantt_selectrange){
        if(gantt_selectrange != null && gantt_selectrange instanceof String && !("").equals(gantt_selectrange)){
            this.gantt_selectrange = (String) gantt_selectrange;
        }
        if(gantt_selectrange == null){
            this.gantt_selectrange = "0";
        }
    }
    
    public String getGantt_selectrange(){
        return this.gantt_selectrange;
    }
    
    /**
     * Only "status", "priority" and "tasktypes" have entries in the map built by
     * getRow_BarColorFormElement. Unlike the select-range setter, a null here keeps the previous
     * value.
     */
    private String gantt_colorcode = "priority";

    public void setGantt_colorcode(Object gantt_colorcode)
    {
        if (gantt_colorcode != null && gantt_colorcode instanceof String && !("").equals(gantt_colorcode))
        {
            this.gantt_colorcode = (String) gantt_colorcode;
        }
    }

    public String getGantt_colorcode()
    {
        return gantt_colorcode;
    }
    
    /**
     * Turns the raw colour scheme into a config key that depends on the bar type. For example,
     * "tasktypes" with project bars gives "projecttypes", and "status" with project or milestone
     * bars gives "projectstatus". "tasktypes" with milestone bars stays "tasktypes".
     */
    public String getColorCodeConfig() throws Exception{
        String colorConfig = getGantt_colorcode();
        if(("tasktypes").equals(colorConfig) && getGantt_bartype().equals("project")){
            colorConfig = "projecttypes";
        }
        else if(("status").equals(colorConfig) && (getGantt_bartype().equals("project") || getGantt_bartype().equals("milestone"))){
            colorConfig = "projectstatus";
        }
        return colorConfig;
    }
    
    /**
     * Stays null until setGanttColorMap is given a non-null map, and a null argument never clears
     * it.
     */
    private HashMap colorCodeMap = null;
    
    public HashMap getGanttColorMap() throws Exception
    {
         return colorCodeMap;
    }
    
    /**
     * Wraps the colour map in a JSONObject, or returns null while no map has been set.
     */
    public JSONObject getGanttColorJson() throws Exception
    {
        if(getGanttColorMap() != null)
        {
            return new JSONObject(getGanttColorMap());
        }
        return null;
    }
    
    public void setGanttColorMap(HashMap map) throws Exception
    {
        if(map != null)
        {
            this.colorCodeMap = map;
        }
    }

    /**
     * Raw bar selection. getGantt_bartype reduces it to one of three kinds.
     */
    private String gantt_bar = "all_tasks";

    public void setGantt_bar(Object gantt_bar)
    {
        if (gantt_bar != null && gantt_bar instanceof String && !("").equals(gantt_bar))
        {
            this.gantt_bar = (String) gantt_bar;
        }
    }

    public String getGantt_bar()
    {
        return this.gantt_bar;
    }
    
    /**
     * Tests run in order. Any value containing "tasks" (such as "all_tasks") gives "tasks", then
     * any value containing "milestone" gives "milestone", then only the exact value "project"
     * gives "project". Anything else, such as "projects", falls back to "tasks".
     */
    public String getGantt_bartype(){
        String temp = this.getGantt_bar();
        if(temp.contains("tasks")){
            return "tasks";
        }
        else if(temp.contains("milestone")){
            return "milestone";
        }
        else if(temp.equals("project")){
            return "project";
        }
        return "tasks";
    }
    
    /**
     * Default "users". getG_row_column and getInitializeRowMap both switch on this value.
     */
    private String gantt_rowtype = "users";

    public void setGantt_rowtype(Object gantt_rowtype)
    {
        if (gantt_rowtype != null && gantt_rowtype instanceof String && !("").equals(gantt_rowtype))
        {
            this.gantt_rowtype = (String) gantt_rowtype;
        }
    }

    public String getGantt_rowtype()
    {
        return gantt_rowtype;
    }
    
    private Boolean gantt_showactual = false;
    
    /**
     * A String is parsed with Boolean.valueOf, so any text other than "true" in any letter case
     * gives false. A Boolean is stored directly, and null resets to false.
     */
    public void setGantt_showActual(Object gantt_showactual){
        if(gantt_showactual != null && gantt_showactual instanceof String && !("").equals(gantt_showactual)){
            this.gantt_showactual = Boolean.valueOf((String)gantt_showactual);
        }
        else if(gantt_showactual != null && gantt_showactual instanceof Boolean){
            this.gantt_showactual = (Boolean)gantt_showactual;
        }
        if(gantt_showactual == null){
            this.gantt_showactual = false;
        }
    }
    
    public Boolean getGantt_showActual(){
        return this.gantt_showactual;
    }
    
    
    /**
     * Stored as given, with no check against known cell sizes.
     */
    private String gantt_celltype = "DAY";
    
    public void setGantt_celltype(Object gantt_celltype){
        if(gantt_celltype != null && gantt_celltype instanceof String && !("").equals(gantt_celltype)){
            this.gantt_celltype = (String) gantt_celltype;
        }
    }
    
    public String getGantt_celltype(){
        return this.gantt_celltype;
    }
    
    /**
     * Captured once, when the form is constructed. The day start derived from it is counted in
     * UTC, because epoch milliseconds modulo a day fall on UTC midnight.
     */
    private Long currentTime = System.currentTimeMillis();
    // start of the current day (86400000 ms per day)
    private Long currentDay = currentTime - (currentTime%86400000L);
    
    /**
     * Field initializers run in textual order, so this formatter must be declared before the two
     * date defaults that use it. It formats in the JVM's default time zone.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    
    // default range: three days before and after today
    private String gantt_startdate = dateFormat.format(((Long)(currentDay - 3*86400000L))).toString();
    
    /**
     * The default window spans seven whole days. With today on the 10th, the start is the 7th and
     * the end the 13th.
     */
    private String gantt_enddate = dateFormat.format(((Long)(currentDay + 3*86400000L))).toString();
    
    /**
     * The text is not validated here. It is parsed only when getGantt_starttime is called, using
     * the "yyyy-MM-dd" pattern.
     */
    public void setGantt_startdate(Object gantt_startdate){
        if(gantt_startdate != null && gantt_startdate instanceof String && !("").equals(gantt_startdate)){
            this.gantt_startdate = (String) gantt_startdate; 
        }        
    }
    
    public String getGantt_startdate(){
        return this.gantt_startdate;
    }
    
    public void setGantt_enddate(Object gantt_enddate){
        if(gantt_enddate != null && gantt_enddate instanceof String && !("").equals(gantt_enddate)){
            this.gantt_enddate = (String) gantt_enddate;
        }
    }
    
    public String getGantt_enddate(){
        return this.gantt_enddate;
    }
    
    /**
     * Parses the start date with SDUtil. Any parse exception from that call propagates to the
     * caller.
     */
    public Long getGantt_starttime() throws Exception{
        return SDUtil.getDateStringAsLong(this.getGantt_startdate(), "yyyy-MM-dd");
    }
    
    public String getDisp_Gantt_starttime() throws Exception{
        return CommonUtil.getInstance().getDispDateFromLong(getGantt_starttime());
    }
    
    /**
     * Makes the end bound inclusive. If the end date parses to T, the result is T + 86399999, so
     * the start-to-end range covers both boundary days in full.
     */
    public Long getGantt_endtime() throws Exception{
        Long temp = SDUtil.getDateStringAsLong(this.getGantt_enddate(), "yyyy-MM-dd");
        // last millisecond of the end date
        return (temp+86400000L - 1);
    }
    
    public String getDisp_Gantt_endtime() throws Exception{
        return CommonUtil.getInstance().getDispDateFromLong(getGantt_endtime());
    }
    
    /**
     * A value of 0 means no single project is chosen, and getProjectArray, getProjectArrayList and
     * getMileStoneDropDownList all test for it. A String is parsed with new Long, which throws
     * NumberFormatException on non-numeric text. Other types and null are ignored.
     */
    private Long gantt_projectid = 0L;
    
    public void setGantt_projectid(Object gantt_projectid){
        if(gantt_projectid != null && gantt_projectid instanceof String && !("").equals(gantt_projectid)){
            this.gantt_projectid = new Long((String) gantt_projectid);
        }
        else if(gantt_projectid != null && gantt_projectid instanceof Long){
            this.gantt_projectid = (Long)gantt_projectid;
        }
    }
    
    public Long getGantt_projectid(){
        return this.gantt_projectid;
    }
    
    private Long gantt_milestoneid = 0L;
    
    public void setGantt_milestoneid(Object gantt_milestoneid){
        if(gantt_milestoneid != null && gantt_milestoneid instanceof String && !("").equals(gantt_milestoneid)){
            this.gantt_milestoneid = new Long((String)gantt_milestoneid);
        }
        else if(gantt_milestoneid != null && gantt_milestoneid instanceof Long){
            this.gantt_milestoneid = (Long) gantt_milestoneid;
        }
    }
    
    public Long getGantt_milestoneid(){
        return this.gantt_milestoneid;
    }
    
    /**
     * Passed as the status filter when the project title map is loaded. Parsing follows the same
     * rules as the project id.
     */
    private Long gantt_projectstatus = 0L;
    
    public void setGantt_projectstatus(Object gantt_projectstatus){
        if(gantt_projectstatus != null && gantt_projectstatus instanceof String && !("").equals(gantt_projectstatus)){
            this.gantt_projectstatus = new Long((String)gantt_projectstatus);
        }
        else if(gantt_projectstatus != null && gantt_projectstatus instanceof Long){
            this.gantt_projectstatus = (Long)gantt_projectstatus;
        }
    }
    
    public Long getGantt_projectstatus(){
        return this.gantt_projectstatus;
    }    
    
    /**
     * Returns {table, id column} for the current bar kind, with task bars as the default.
     */
    public String[] getGanttBarTableDetails() throws Exception{
        String tableName = "TaskDetails";
        String idColumn = "TASKID";
        if("project".equals(this.getGantt_bartype())){
            tableName = "ProjectDetails";
            idColumn = "PROJECTID";
        }
        else if("milestone".equals(this.getGantt_bartype())){
            tableName = "MileStoneDetails";
            idColumn = "MILESTONEID";
        }
        return new String[]{tableName, idColumn};        
    }
    
    /**
     * Index positions 0-9 mean the same thing in all three arrays. They are scheduled start and
     * end, actual start and end, colour getter, scope id, owner, status, project and milestone.
     * The task array adds completion and marked technician at 10-11. The project array ends with
     * "" because projects have no milestone. The colour getter is chosen by the entity argument,
     * not by the bar type.
     */
    public String[] getGanttRow_BarFormDetails(String entity) throws Exception{
        String[] formElements =  new String[] {"getSchedStartTime", "getSchedEndTime", "getActualStartTime", "getActualEndTime", this.getRow_BarColorFormElement("tasks")+"", "getScopeid", "getOwnerID", "getStatusID", "getProjectid", "getMilestoneid", "getPerOfCompletion", "getMarkedTechnicianID"};
        if("project".equals(entity)){
            formElements = new String[] {"getScheduledstarttime", "getScheduledendtime", "getActualstarttime", "getActualendtime", this.getRow_BarColorFormElement("project")+"", "getProjectid", "getOwnerid", "getStatusid", "getProjectid", ""};
        }
        else if("milestone".equals(entity)){
            formElements = new String[] {"getScheduledstarttime", "getScheduledendtime", "getActualstarttime", "getActualendtime",this.getRow_BarColorFormElement("milestone")+"", "getProjectid", "getOwnerid", "getStatusid", "getProjectid", "getMilestoneid"};
        }
        return formElements;        
    }
    
    /**
     * Each scheme maps to a triple of getter names: {project, milestone, task}. Task getters are
     * the default. For example, "priority" for milestones gives "getPriorityid", while "tasktypes"
     * for milestones gives "" because no milestone type getter exists. The raw colour code is used
     * here, not getColorCodeConfig.
     */
    public String getRow_BarColorFormElement(String entity){
        //colorcode, projectcode,milestonecode,taskcode
        HashMap map = new HashMap();
        map.put("status", new String[]{"getStatusid", "getStatusid","getStatusID"});
        map.put("priority", new String[]{"getPriorityid", "getPriorityid", "getPriority"});
        map.put("tasktypes", new String[]{"getProjecttypeid", "", "getTaskType"});
        
        String[] array = (String[]) map.get(this.getGantt_colorcode());
        String formElement = array[2];
        if(entity.equals("project")){
            formElement = array[0];
        }
        else if(entity.equals("milestone")){
            formElement = array[1];
        }
        return formElement;
    }
            
    /**
     * The id column is PROJECTID for every bar kind; only the table changes. Task bars reach their
     * project through the TaskToProjects link table.
     */
    public String[] getBarScopeTableDetails() throws Exception {
        String tableName = "TaskToProjects";
        String idColumn = "PROJECTID";
        if(this.getGantt_bartype().equals("project")){
            tableName = "ProjectDetails";
        }
        else if(this.getGantt_bartype().equals("milestone")){
            tableName = "MileStoneDetails";
        }
        return new String[]{tableName, idColumn};
    }
    
    /**
     * Returns the same four column names for every bar kind, ordered as scheduled start, scheduled
     * end, actual start, actual end.
     */
    public String[] getStartEndColumn() throws Exception{
        String startColumnName = "SCHEDULEDSTARTTIME";
        String endColumnName = "SCHEDULEDENDTIME";
        String a_startColumnName = "ACTUALSTARTTIME";
        String a_endColumnName = "ACTUALENDTIME";
        return new String[]{startColumnName,endColumnName, a_startColumnName, a_endColumnName};
    }
    
    /**
     * Any scheme other than "status" or "tasktypes" colours by PRIORITYID. "tasktypes" with
     * milestone bars yields null, matching the empty milestone getter in
     * getRow_BarColorFormElement.
     */
    public String getColorIndexColumn() throws Exception{
        String colorIndexColumn = "PRIORITYID";
        if(this.getGantt_colorcode().equals("status")){
            colorIndexColumn = "STATUSID";
        }
        else if(this.getGantt_colorcode().equals("tasktypes")){
            if(this.getGantt_bartype().equals("tasks")){
                colorIndexColumn = "TASKTYPEID";
            }
            else if(this.getGantt_bartype().equals("project")){
                colorIndexColumn = "PROJECTTYPEID";
            }
            else{
                colorIndexColumn = null;
            }
        }
        return colorIndexColumn;
    }
    
    /**
     * OWNERID covers the default "users" row type and any unrecognised value.
     */
    public String getG_row_column() throws Exception{
        String idColumn = "OWNERID";
        if(this.getGantt_rowtype().equals("project")){
            idColumn = "PROJECTID";
        }
        else if(this.getGantt_rowtype().equals("milestone")){
            idColumn = "MILESTONEID";
        }
        else if(this.getGantt_rowtype().equals("tasks")){
            idColumn = "TASKID";
        }
        return idColumn;
    }
    
    /**
     * Opaque holder that callers set and read; nothing in this form builds or reads it.
     */
    private JSONObject jsonForGantt = null;
        
    public JSONObject getJsonForGantt()
    {
        return this.jsonForGantt;
    }

    public void setJsonForGantt(JSONObject jsonForGantt)
    {
        this.jsonForGantt = jsonForGantt;
    }
    
    /**
     * Calling this loads the project map if needed, which also fills projectToTime.
     */
    public JSONObject getProjectList() throws Exception{
        JSONObject projectJson = null;
        if(this.getProjectID_TitleMap() != null){
            projectJson = new JSONObject(this.getProjectID_TitleMap()); 
        }  
        return projectJson;
    }
    
    private LinkedHashMap projectID_TitleMap = null;
    private HashMap projectToTime = null;
    
    /**
     * The cache is keyed on non-null, so a null result from ProjectUtil makes every call repeat
     * the lookup and replace projectToTime. The status and date range are read at the first
     * successful load, so later setter calls do not refresh the map. Note that the end time is
     * passed before the start time.
     */
    public LinkedHashMap getProjectID_TitleMap() throws Exception
    {
           if(this.projectID_TitleMap != null){
           return this.projectID_TitleMap;
           } 
           projectToTime = new HashMap();
           this.projectID_TitleMap = ProjectUtil.getInstance().getProjectID_TitleMap(this.getGantt_projectstatus(), projectToTime,this.getGantt_endtime(),this.getGantt_starttime());
           return this.projectID_TitleMap;
    }
    
    /**
     * Returns milestones only when a single project is selected; otherwise it returns null.
     */
    public LinkedHashMap getMileStoneDropDownList() throws Exception{
        LinkedHashMap returnMap = null;
        if(this.getGantt_projectid() != 0){
            returnMap = this.getMilestoneID_TitleMap();
        }
        return returnMap;
    }
    
    private LinkedHashMap milestoneID_TitleMap = null;
    private HashMap mileToProject = null;
    private HashMap mileToTime = null;
    
    public JSONObject getMileStoneList() throws Exception{
        JSONObject milestoneJson = null;
        if(this.getMilestoneID_TitleMap() != null){
            milestoneJson = new JSONObject(this.getMilestoneID_TitleMap());
        }
        return milestoneJson;
    }
    
    /**
     * The project set comes from getProjectArray: either the selected project, or every key of the
     * project map, which may trigger the project load first. mileToProject and mileToTime are
     * filled as side outputs of the same call.
     */
    public LinkedHashMap getMilestoneID_TitleMap() throws Exception{
        if(this.milestoneID_TitleMap != null){
            return this.milestoneID_TitleMap;
        }
        mileToProject = new HashMap();
        mileToTime = new HashMap();
        this.milestoneID_TitleMap = MileStoneUtil.getInstance().getMilestoneID_TitleMap(this.getProjectArray(),mileToProject, mileToTime);
        return this.milestoneID_TitleMap;                
    }
    
    /**
     * The title-map call comes first because it is what populates mileToProject.
     */
    public JSONObject getMileToProject() throws Exception{
        JSONObject mileToProjectJson = null;
        if(this.getMilestoneID_TitleMap() != null && this.mileToProject != null){
            mileToProjectJson = new JSONObject(this.mileToProject);
        }
        return mileToProjectJson;
    }
    
    /**
     * Computed once per form and shared by project and milestone filtering.
     */
    private ArrayList viewProjectsList = null;
    private ArrayList viewMileStoneProjectsList = null;
    
    // removes the entries of the map that the user may not view
    private Boolean setViewPermittedList(HashMap map, String entity) throws Exception{
        // A null or empty map returns false without loading any permissions. Otherwise the
        // viewable projects are the union of the "ViewAssociatedProjects" and "ViewAllProjects"
        // lists. The addAll adds the second list into the list object returned by
        // ProjectPermissionUtil.
        if (map != null && map.size() > 0) {
            if(viewProjectsList==null){
                ArrayList projectsList = this.getProjectArrayList();
                HashMap permittedProjectMap = ProjectPermissionUtil.getInstance().setProjectsPermissionList(projectsList);
                viewProjectsList = (ArrayList)permittedProjectMap.get("ViewAssociatedProjects");
                viewProjectsList.addAll((ArrayList)permittedProjectMap.get("ViewAllProjects"));

                viewMileStoneProjectsList = (ArrayList)permittedProjectMap.get("ViewAssociatedMilestones");
            }
            ArrayList removeList = null;
            // Keys are compared with equals, so project ids in the map must have the same type as
            // those in the permission list to survive.
            if("project".equals(entity)){
                removeList = new ArrayList(map.keySet());
                removeList.removeAll(viewProjectsList);
            }
            else if("milestone".equals(entity)){
                // A milestone is kept if it is associated with a milestone-viewable project, or if
                // its parent project (found via mileToProject) is viewable. For example, milestone
                // 7 in viewable project 3 is kept even when it is not in the associated list.
                removeList = new ArrayList(map.keySet());
                ArrayList associatedMilestones = MileStoneUtil.getInstance().getAssociatedMilestonesList(viewMileStoneProjectsList);
                if(this.mileToProject != null){
                    Iterator iter = this.mileToProject.keySet().iterator();
                    while(iter.hasNext()){
                        Object mileid = iter.next();
                        if(!associatedMilestones.contains(mileid) && viewProjectsList.contains(this.mileToProject.get(mileid))){
                            associatedMilestones.add(mileid);
                        }
                    }
                }
                removeList.removeAll(associatedMilestones);
            }
            // Removal runs over a separate key list, so the map is not changed while its own key
            // set is being iterated. The passed map is the cached time map itself, so the pruning
            // persists.
            Iterator itr = removeList.iterator();
            while(itr.hasNext()){
                map.remove(itr.next());
            }
            // Returns true once filtering has run, even if nothing was removed.
            // getEntityToTimeJSON ignores the result.
            return true;
        }
        else{
            return false;
        }
    }
    
    /**
     * Call order matters: the title-map getter fills the time map, then permission pruning runs,
     * then the map is wrapped. Any entity other than "project" or "milestone" gives null, and
     * repeated calls prune the already pruned map again.
     */
    public JSONObject getEntityToTimeJSON(String entity) throws Exception{
        
        JSONObject entityToTimeJson = null;
        if ("project".equals(entity) && this.getProjectID_TitleMap() != null && projectToTime != null) {
            this.setViewPermittedList(projectToTime, entity);
            entityToTimeJson = new JSONObject(projectToTime);
        } 
        else if ("milestone".equals(entity) && this.getMilestoneID_TitleMap() != null && mileToTime != null) {
            this.setViewPermittedList(mileToTime, entity);
            entityToTimeJson = new JSONObject(mileToTime);
        }
        return entityToTimeJson;
    }
    
    /**
     * Returns the selected project alone, or all loaded project ids. It returns null when no
     * project map could be loaded.
     */
    private Object[] getProjectArray() throws Exception{
        Object[] projectArray = null;
        if(this.getGantt_projectid()!= 0){
            projectArray = new Object[]{this.getGantt_projectid()};
        }
        else {
            LinkedHashMap projectMap = this.getProjectID_TitleMap();
            if(projectMap != null){
                projectArray = projectMap.keySet().toArray();
            }            
        }
        return projectArray;
    }
    
    /**
     * Same choice as getProjectArray, but returns an empty list instead of null.
     */
    public ArrayList getProjectArrayList() throws Exception{
        ArrayList projectList = new ArrayList();
        if(this.getGantt_projectid()!= 0){
            projectList.add(this.getGantt_projectid());
        }
        else {
            LinkedHashMap projectMap = this.getProjectID_TitleMap();
            if(projectMap != null){
                projectList.addAll(projectMap.keySet());
            }
        }
        return projectList;
    }
    /**
     * Keyed by task id; getTaskIds expects every key to be a Long.
     */
    private LinkedHashMap tasksList = null;
    
    public JSONObject getTasksList() throws Exception{
        JSONObject tasksJson = null;
        if(tasksList != null){
            tasksJson =  new JSONObject(tasksList);
        }    
        return tasksJson;
    }
    
    /**
     * Returns an empty array while no task list is set. toArray throws ArrayStoreException if any
     * key is not a Long.
     */
    public Long[] getTaskIds() {
        Long[] taskIds = new Long[]{};
        if (tasksList != null) {
            Set<Long> keySet = tasksList.keySet();
            taskIds = keySet.toArray(new Long[keySet.size()]);
        }
        return taskIds;
    }
    
    public void setTasksList(LinkedHashMap tasksList) throws Exception{
        this.tasksList = tasksList;
        
    }
    
    private HashMap allStatusList = null;
    
    /**
     * The bar kind at the first call decides the source. Task bars use WorkOrderUtil status
     * definitions, and other bars use project statuses. The result is cached, so a later bar-type
     * change is not reflected.
     */
    public JSONObject getAllStatusList() throws Exception{
        if(allStatusList == null){
            if(this.getGantt_bartype().equals("tasks")){ 
                this.allStatusList = new HashMap();
                this.allStatusList.putAll(WorkOrderUtil.getInstance().statusDefinition(null,true));
            }
            else{
                this.allStatusList = ProjectConfigUtil.getInstance().getProjectStatus(true);
            }
            
        }
        if(allStatusList != null)
        {
            return new JSONObject(allStatusList);
        }
        return null;
    }
    
    private HashMap activeStatusList = null;
    
    /**
     * Same caching and source choice as getAllStatusList, but built from the no-argument and false
     * variants of the same lookups.
     */
    public HashMap getActiveStatusList() throws Exception{
        if(activeStatusList == null){
            if(this.getGantt_bartype().equals("tasks")){
                this.activeStatusList = new HashMap();
                this.activeStatusList.putAll(WorkOrderUtil.getInstance().statusDefinition());
            }
            else{
                this.activeStatusList = ProjectConfigUtil.getInstance().getProjectStatus(false);
            }
            
        }
        return this.activeStatusList; 
    }
    
    private ArrayList completedStatusIds = null;
    /**
     * Fetched from CommonUtil for the current bar kind on every call; the result is not cached.
     */
    public ArrayList getCompletedStatusIds() throws Exception{
        return CommonUtil.getInstance().getCompletedStatusIDs(this.getGantt_bartype());
    }
    
    private LinkedHashMap usersList = null;
    
    /**
     * Returns null without caching when there is no project array. Task bars pass a null role
     * list, because getRoleList sets roles only for project and milestone bars.
     */
    public LinkedHashMap getUserID_TitleMap() throws Exception
    {
        if(usersList != null){
            return usersList;
        }
        Object[] projectArray = this.getProjectArray();
        if(projectArray == null){
            return null;
        }
        this.usersList = ProjectUtil.getInstance().getTechForGantt(projectArray,this.getRoleList()); 
        return this.usersList;
    }
    
    public JSONObject getUsersList() throws Exception{
        LinkedHashMap users = this.getUserID_TitleMap();
        if(users != null){
            return new JSONObject(users);
        }
        return null;
    }
    
    /**
     * Roles holding ViewProject for project bars and ViewMileStone for milestone bars; task bars
     * get null.
     */
    public ArrayList getRoleList() throws Exception{
        ArrayList roleList = null;
        if(this.getGantt_bartype().equals("project")){
            roleList = PermissionUtil.getInstance().getRolesWithPermission("ViewProject");
        }
        else if(this.getGantt_bartype().equals("milestone")){
            roleList = PermissionUtil.getInstance().getRolesWithPermission("ViewMileStone");
        }
        return roleList;
    }
    
    /**
     * The result is keyed by project id text, and each value is an array of member ids. A null
     * member list becomes an empty array.
     */
    public JSONObject getProject_MembersList() throws Exception{
        Object[] projectArray = this.getProjectArray();
        ArrayList roleList = this.getRoleList();
        JSONObject proj_memberJson = new JSONObject();
        for(int i = 0 ; i < projectArray.length ; i++){
            ArrayList usersList = PermissionUtil.getInstance().getProjectMembers(new Long(projectArray[i].toString()), roleList);
            if(usersList == null){
                usersList = new ArrayList();
            }
            proj_memberJson.put(projectArray[i].toString(), usersList.toArray());
        }
        return proj_memberJson;
    }
    
    /**
     * Only the "users" row type produces entries. For "project" and "milestone" the title maps are
     * still loaded, filling their caches, but an empty map is returned. For users, key 0L
     * "UnAssigned" is written into the cached users map itself, so getUsersList later includes it.
     * For example, {5:"A"} becomes {"5":[], "0":[]}.
     */
    public LinkedHashMap getInitializeRowMap() throws Exception{
        LinkedHashMap finalMap = new LinkedHashMap();
        LinkedHashMap entityMap = new LinkedHashMap();
        String g_row = this.getGantt_rowtype();
        if(("project").equals(g_row)){
            entityMap = this.getProjectID_TitleMap();
        }
        else if(("milestone").equals(g_row)){
            entityMap = this.getMilestoneID_TitleMap();
        }
        else if(("users").equals(g_row)){
            entityMap = this.getUserID_TitleMap();
            if(entityMap != null){
                entityMap.put(0L, "UnAssigned");
            }
        }
        if(("users").equals(g_row) && entityMap != null){
            Iterator itr = entityMap.keySet().iterator();
            while(itr.hasNext()){
                finalMap.put(itr.next().toString(), new ArrayList());
            }
        }
        return finalMap;
    }    
}
