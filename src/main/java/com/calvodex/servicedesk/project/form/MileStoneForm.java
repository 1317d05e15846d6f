/*
 * Holds one project milestone as a form bean. Each setter accepts either a request String or an
 * already typed value and parses it to a Long or Integer. Most setters treat "" and "0" as no
 * change, and some also fill in linked fields. The order of setter calls matters: setStatusid
 * stamps an actual end when the status is the Closed status id, setActualendtime reads statusid,
 * and setScheduledendtime seeds the projected end. Getters feed display formatting, cached project
 * details and end-date differences, task counts and permission checks read through the utility
 * singletons, and getAttributeGettersMap picks the keys that the two transform methods turn into
 * JSON.
 */
package com.calvodex.servicedesk.project.form;

import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.util.CustomTriggerUtil;
import com.calvodex.servicedesk.comment.CommentUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Relies on getFormAsJson from SDPBaseForm, which the transform methods at the end call with the
 * field keys chosen in getAttributeGettersMap.
 */
public class MileStoneForm extends SDPBaseForm{
    
    /**
     * Stays null until set directly or seeded from the scheduled end in setScheduledendtime.
     */
    private Long projectedend = null;
    public void setProjectedend(Object projectedend){
        // A String other than "" or "0" is parsed, and non-numeric text throws
        // NumberFormatException. Both "" and "0" leave the earlier value in place rather than
        // clearing it.
        if(projectedend!=null && projectedend instanceof String && !"".equals(projectedend) && !"0".equals(projectedend) ){
            this.projectedend = new Long((String)projectedend);
        }
        else if( projectedend!=null && projectedend instanceof Long && !"0".equals(projectedend.toString()) ){
            this.projectedend = (Long)projectedend;
        }
        // Only an explicit null clears the projected end.
        if( projectedend==null ){
            this.projectedend = null;
        }
    }
    public Long getProjectedend(){
        return this.projectedend;
    }
    public String getDisp_Projectedend() throws Exception{
        return CommonUtil.getInstance().getDispDateFromLong(getProjectedend());
    }
    
    private Long parentHistoryId = null;
    public void setParentHistoryId(Long historyId){
        this.parentHistoryId = historyId;
    }
    public Long getParentHistoryId(){
        return this.parentHistoryId;
    }
    
    private String description = null;
    /**
     * Unlike the numeric setters, an empty string clears the description, as null does. A
     * non-String object leaves it unchanged.
     */
    public void setDescription(Object description){
        if(description!=null && description instanceof String && !"".equals(description) ){
            this.description = (String)description;
        }
        if(description==null || "".equals(description)){
            this.description = null;
        }
    }
    public String getDescription(){
        return this.description;
    }
    public String getDisp_Description() {
        return getDescription();
    }
    
    private Integer per_of_completion = null;
    /**
     * There is no clearing branch, so null, "" and "0" all keep an earlier value. For example,
     * "50" followed by "0" leaves 50. An Integer is accepted, but a Long is ignored.
     */
    public void setPer_of_completion(Object per_of_completion){
        if(per_of_completion!=null && per_of_completion instanceof String && !"".equals(per_of_completion) && !"0".equals(per_of_completion)){
            this.per_of_completion = new Integer((String)per_of_completion);
        }
        else if( per_of_completion!=null && per_of_completion instanceof Integer && !"0".equals(per_of_completion.toString()) ) {
            this.per_of_completion = (Integer)per_of_completion;
        }
    }
    public Integer getPer_of_completion(){
        return this.per_of_completion;
    }
    public Integer getDisp_Per_of_completion(){
        return this.getPer_of_completion();
    }
    
    private Long actualendtime = null;
    /**
     * Reads the statusid field, so whether setStatusid ran first decides what a blank value turns
     * into here.
     */
    public void setActualendtime(Object actualendtime) throws Exception{
        if(actualendtime!=null && actualendtime instanceof String && !"".equals(actualendtime) && !"0".equals(actualendtime)){
            this.actualendtime = new Long((String)actualendtime);
        }
        else if( actualendtime!=null && actualendtime instanceof Long && !"0".equals(actualendtime.toString()) ) {
            this.actualendtime = (Long)actualendtime;
        }
        // For null or "", a milestone whose status equals the Closed status id gets the end of the
        // current day, and any other milestone is cleared. "0" matches none of the three branches
        // and keeps the old value.
        if( actualendtime==null || "".equals(actualendtime) ) {
            // If statusid is still null, this equals check is false and the blank value clears the
            // field.
            if(ProjectConfigUtil.getInstance().getProjectStatusID("Closed").equals(statusid)){
                this.actualendtime = CommonUtil.getInstance().getEndOfCurrentDay();
            }
            else{
                this.actualendtime = null;
            }
        }
    }
    public Long getActualendtime(){
        return this.actualendtime;
    }
    public String getDisp_Actualendtime() throws Exception{
        return CommonUtil.getInstance().getDispDateFromLong(getActualendtime());
    }
    
    private Long projectid = null;
    /**
     * There is no null branch, so a project id, once set, stays until another nonzero value
     * replaces it. The project details cache below is not refreshed when it changes.
     */
    public void setProjectid(Object projectid){
        if(projectid!=null && projectid instanceof String && !"".equals(projectid) && !"0".equals(projectid) ){
            this.projectid = new Long((String)projectid);
        }
        else if( projectid!=null && projectid instanceof Long && !"0".equals(projectid.toString()) ){
            this.projectid = (Long)projectid;
        }

    }
    public Long getProjectid(){
        return this.projectid;
    }
    public Long getDisp_Projectid(){
        return this.getProjectid();
    }
    
    private Long milestoneid = null;
    /**
     * The milestone id is the key for the task-count lookups, the recent comment and the milestone
     * link, so those results read null or 0 while it is unset.
     */
    public void setMilestoneid(Object milestoneid){
        if(milestoneid!=null && milestoneid instanceof String && !"".equals(milestoneid) && !"0".equals(milestoneid) ){
            this.milestoneid = new Long((String)milestoneid);
        }
        else if( milestoneid!=null && milestoneid instanceof Long && !"0".equals(milestoneid.toString()) ){
            this.milestoneid = (Long)milestoneid;
        }
    }
    public Long getMilestoneid(){
        return this.milestoneid;
    }
    public Long getDisp_Milestoneid(){
        return this.getMilestoneid();
    }
    
    private Long scheduledendtime = null;
    public void setScheduledendtime(Object scheduledendtime){
        if(scheduledendtime!=null && scheduledendtime instanceof String && !"".equals(scheduledendtime) && !"0".equals(scheduledendtime)){
            this.scheduledendtime = new Long((String)scheduledendtime);
        }
        else if( scheduledendtime!=null && scheduledendtime instanceof Long && !"0".equals(scheduledendtime.toString()) ) {
            this.scheduledendtime = (Long)scheduledendtime;
        }
        // Null or "" clears the scheduled end, and "0" keeps the previous value.
        if( scheduledendtime==null || "".equals(scheduledendtime) ) {
            this.scheduledendtime = null;
        }
        // Copies the scheduled end into the projected end only while no projected end exists. For
        // example, setScheduledendtime("1700000000000") on a fresh form also makes
        // getProjectedend() return 1700000000000, but a projected end set earlier is left alone.
        if(this.scheduledendtime != null && getProjectedend() == null){
            setProjectedend(this.scheduledendtime);
        }
    }
    public Long getScheduledendtime(){
        return this.scheduledendtime;
    }
    public String getDisp_Scheduledendtime() throws Exception{
        return CommonUtil.getInstance().getDispDateFromLong(getScheduledendtime());
    }
    
    private Long createdby = null;
    /**
     * There is no null branch, so the creator can only be replaced by another nonzero id, never
     * cleared.
     */
    public void setCreatedby(Object createdby){
        if(createdby!=null && createdby instanceof String && !"".equals(createdby) && !"0".equals(createdby)){
            this.createdby = new Long((String)createdby);
        }
        else if( createdby!=null && createdby instanceof Long && !"0".equals(createdby.toString()) ) {
            this.createdby = (Long)createdby;
        }
    }
    public Long getCreatedby() throws Exception{
        // Without a stored creator, returns the current user's id on every call without storing
        // it.
        if(this.createdby == null){
            return ServiceDeskUtil.getInstance().getUserId();
        }
        return this.createdby;
    }
    public String getDisp_Createdby() throws Exception{
        return CommonUtil.getInstance().getDispUserName(getCreatedby());
    }
    
    private Long createddate = null;
    public void setCreateddate(Object createddate){
        if(createddate!=null && createddate instanceof String && !"".equals(createddate) && !"0".equals(createddate) ){
            this.createddate = new Long((String)createddate);
        }
        else if( createddate!=null && createddate instanceof Long && !"0".equals(createddate.toString()) ){
            this.createddate = (Long)createddate;
        }
    }
    public Long getCreateddate(){
        // Without a stored date, returns the current clock on each call without storing it. Two
        // reads of an unset form can therefore differ by the time between them.
        if(createddate == null){
            return System.currentTimeMillis();
        }
        return this.createddate;
    }
    public String getDisp_Createddate() throws Exception{
        // Formats as a time through getDispTimeFromLong, while the other dates here use
        // getDispDateFromLong.
        return CommonUtil.getInstance().getDispTimeFromLong(getCreateddate());
    }
    
    private Long scheduledstarttime = null;
    public void setScheduledstarttime(Object scheduledstarttime){
        if(scheduledstarttime!=null && scheduledstarttime instanceof String && !"".equals(scheduledstarttime) && !"0".equals(scheduledstarttime)){
            this.scheduledstarttime = new Long((String)scheduledstarttime);
        }
        else if( scheduledstarttime!=null && scheduledstarttime instanceof Long && !"0".equals(scheduledstarttime.toString()) ) {
            this.scheduledstarttime = (Long)scheduledstarttime;
        }
        // Same pattern as the scheduled end: null or "" clears the value, and "0" keeps the old
        // one.
        if( scheduledstarttime==null || "".equals(scheduledstarttime) ) {
            this.scheduledstarttime = null;
        }
    }
    public Long getScheduledstarttime(){
        return this.scheduledstarttime;
    }
    public String getDisp_Scheduledstarttime() throws Exception{
        return CommonUtil.getInstance().getDispDateFromLong(getScheduledstarttime());
    }
    
    private String title = null;
    public void setTitle(Object title){
        // Only a non-empty String is stored. Null, "" and other types leave the title unchanged.
        if(title!=null && title instanceof String && !"".equals(title) ){
            this.title = (String)title;
        }
    }
    public String getTitle(){
        return this.title;
    }
    public String getDisp_Title() {
        return this.getTitle();
    }
    
    private Long actualstarttime = null;
    public void setActualstarttime(Object actualstarttime){
        if(actualstarttime!=null && actualstarttime instanceof String && !"".equals(actualstarttime) && !"0".equals(actualstarttime)){
            this.actualstarttime = new Long((String)actualstarttime);
        }
        else if( actualstarttime!=null && actualstarttime instanceof Long && !"0".equals(actualstarttime.toString()) ) {
            this.actualstarttime = (Long)actualstarttime;
        }
        if( actualstarttime==null || "".equals(actualstarttime) ) {
            this.actualstarttime = null;
        }
    }
    public Long getActualstarttime(){
        return this.actualstarttime;
    }
    public String getDisp_Actualstarttime() throws Exception{
        return CommonUtil.getInstance().getDispDateFromLong(getActualstarttime());
    }
    
    private Long scheduletaskhours = null;
    public void setScheduletaskhours(Object scheduletaskhours){
        if(scheduletaskhours!=null && scheduletaskhours instanceof String && !"".equals(scheduletaskhours) && !"0".equals(scheduletaskhours) ){
            this.scheduletaskhours = new Long((String)scheduletaskhours);
        }
        else if( scheduletaskhours!=null && scheduletaskhours instanceof Long && !"0".equals(scheduletaskhours.toString()) ){
            this.scheduletaskhours = (Long)scheduletaskhours;
        }
        // Null clears the value, but "" and "0" keep the previous one.
        if(scheduletaskhours==null){
            this.scheduletaskhours = null;
        }
    }
    public Long getScheduletaskhours(){
        return this.scheduletaskhours;
    }
    public Long getDisp_Scheduletaskhours() {
        return this.getScheduletaskhours();
    }
    
    private Long statusid = null;
    public void setStatusid(Object statusid) throws Exception{
        // Null, "" and "0" keep the previous status. Non-numeric text throws
        // NumberFormatException.
        if(statusid!=null && statusid instanceof String && !"".equals(statusid) && !"0".equals(statusid)){
            this.statusid = new Long((String)statusid);
        }
        else if( statusid!=null && statusid instanceof Long && !"0".equals(statusid.toString()) ) {
            this.statusid = (Long)statusid;
        }
        // When the resulting status is Closed and no actual end exists, this stamps the end of the
        // current day. The value arrives as a Long, so setActualendtime stores it through its Long
        // branch.
        if(ProjectConfigUtil.getInstance().getProjectStatusID("Closed").equals(this.statusid) 
                && getActualendtime() == null){
            setActualendtime(CommonUtil.getInstance().getEndOfCurrentDay());
        }
    }
    public Long getStatusid(){
        return this.statusid;
    }
    public String getDisp_Statusid() throws Exception{
        return CommonUtil.getInstance().getDispPorjectStatus(getStatusid());
    }
    
    private String duration = null;
    public void setDuration(Object duration){
        // Kept as raw text with no parsing. Null and "" leave it unchanged.
        if(duration!=null && duration instanceof String && !"".equals(duration) ){
            this.duration = (String)duration;
        }
    }
    public String getDuration(){
        return this.duration;
    }
    public String getDisp_Duration() {
        return getDuration();
    }
    
    private Long priorityid = null;
    public void setPriorityid(Object priorityid){
        if(priorityid!=null && priorityid instanceof String && !"".equals(priorityid) && !"0".equals(priorityid) ){
            this.priorityid = new Long((String)priorityid);
        }
        else if( priorityid!=null && priorityid instanceof Long && !"0".equals(priorityid.toString()) ){
            this.priorityid = (Long)priorityid;
        }
        // Null clears the priority, while "" and "0" keep the old value.
        if(priorityid == null){
            this.priorityid = null;
        }
    }
    public Long getPriorityid(){
        return this.priorityid;
    }
    public String getDisp_Priorityid() throws Exception{
        return CommonUtil.getInstance().getDispPriorityName(getPriorityid());
    }
    
    private Long ownerid = null;
    public void setOwnerid(Object ownerid){
        if(ownerid!=null && ownerid instanceof String && !"".equals(ownerid) && !"0".equals(ownerid)){
            this.ownerid = new Long((String)ownerid);
        }
        else if( ownerid!=null && ownerid instanceof Long && !"0".equals(ownerid.toString()) ) {
            this.ownerid = (Long)ownerid;
        }
        // Null clears the owner. The owner id also feeds the permission checks below.
        if(ownerid == null){
            this.ownerid = null;
        }
    }
    public Long getOwnerid(){
        return this.ownerid;
    }
    public String getDisp_Ownerid() throws Exception{
        return CommonUtil.getInstance().getDispUserName(getOwnerid());
    }    
    
    private Integer milestoneindex = null;
    public void setMilestoneindex(Object milestoneindex){
        if(milestoneindex!=null && milestoneindex instanceof String && !"".equals(milestoneindex) && !"0".equals(milestoneindex)){
            this.milestoneindex = new Integer((String)milestoneindex);
        }
        else if( milestoneindex!=null && milestoneindex instanceof Integer && !"0".equals(milestoneindex.toString()) ) {
            this.milestoneindex = (Integer)milestoneindex;
        }
    }
    public Integer getMilestoneindex(){
        // The first read with no index stores 1, so the default becomes a real value that later
        // reads return.
        if(this.milestoneindex == null){
            this.milestoneindex = 1;
        }
        return this.milestoneindex;
    }
    public Integer getDisp_Milestoneindex(){
        return this.getMilestoneindex();
    }
    
    private Long actualtaskhours = null;
    public void setActualtaskhours(Object actualtaskhours){
        if(actualtaskhours!=null && actualtaskhours instanceof String && !"".equals(actualtaskhours) && !"0".equals(actualtaskhours)){
            this.actualtaskhours = new Long((String)actualtaskhours);
        }
        else if( actualtaskhours!=null && actualtaskhours instanceof Long && !"0".equals(actualtaskhours.toString()) ) {
            this.actualtaskhours = (Long)actualtaskhours;
        }
        // Null or "" clears the value, and "0" keeps it.
        if( actualtaskhours==null || "".equals(actualtaskhours) ) {
            this.actualtaskhours = null;
        }
    }
    public Long getActualtaskhours(){
        return this.actualtaskhours;
    }
    public Long getDisp_Actualtaskhours() throws Exception{
        return this.getActualtaskhours();
    }
    
    private Long estimatedhours = null;
    public void setEstimatedhours(Object estimatedhours){
        if(estimatedhours!=null && estimatedhours instanceof String && !"".equals(estimatedhours) && !"0".equals(estimatedhours)){
            this.estimatedhours = new Long((String)estimatedhours);
        }
        else if( estimatedhours!=null && estimatedhours instanceof Long && !"0".equals(estimatedhours.toString()) ) {
            this.estimatedhours = (Long)estimatedhours;
        }
        // Null or "" clears the value, and "0" keeps it.
        if( estimatedhours==null || "".equals(estimatedhours) ) {
            this.estimatedhours = null;
        }
    }
    public Long getEstimatedhours(){
        return this.estimatedhours;
    }
    public Long getDisp_Estimatedhours() throws Exception{
        return this.getEstimatedhours();
    }
    
    public Long getUnAssignedTaskCount() throws Exception{
        // Wraps the single milestone id in a list because the utility counts for a list of
        // entities, then reads this milestone's entry back by id.
        ArrayList list = new ArrayList();
        list.add(getMilestoneid());
        // Differs from getInProgressTaskCount only in the boolean passed here. The cast below
        // expects Long values in the returned map.
        HashMap map = ProjectUtil.getInstance().getEntityAssignedTaskCount(list, "milestone", false);
        Long value = (Long) map.get(getMilestoneid());
        // An id absent from the result map means no tasks, so it reports 0 rather than null.
        if(value == null){
            value = 0l;
        }
        return value;
    }
    
    public Long getInProgressTaskCount() throws Exception{
        ArrayList list = new ArrayList();
        list.add(getMilestoneid());
        HashMap map = ProjectUtil.getInstance().getEntityAssignedTaskCount(list, "milestone", true);
        Long value = (Long) map.get(getMilestoneid());
        if(value == null){
            value = 0l;
        }
        return value;
    }
    
    public Long getClosedTaskCount() throws Exception{
        ArrayList list = new ArrayList();
        list.add(getMilestoneid());
        // Closed and open counts come from the same call with true and false respectively.
        HashMap map = TaskSummaryUtils.getInstance().getTaskDataCount(list , "milestone", true);
        Long value =  (Long) map.get(getMilestoneid());
        if(value == null){
            value = 0l;
        }
        return value;
    }
    
    public Long getOpenTaskCount() throws Exception{
        ArrayList list = new ArrayList();
        list.add(getMilestoneid());
        HashMap map = TaskSummaryUtils.getInstance().getTaskDataCount(list , "milestone", false);
        Long value =  (Long) map.get(getMilestoneid());
        if(value == null){
            value = 0l;
        }
        return value;
    }
    
    public Long getTasksCount() throws Exception{
        // Runs two separate queries on every call and never returns null, because each part
        // defaults to 0. For example, 3 open and 2 closed give 5.
        return getOpenTaskCount() + getClosedTaskCount();
    }
    
    /**
     * A package-private cache, filled on first use from the project id at that moment and never
     * reloaded afterwards.
     */
    HashMap projectDetails = null;
    private HashMap getProjectDetails() throws Exception{
        if(projectDetails == null){
            projectDetails = ProjectUtil.getInstance().getProjectTrimmedDetails(getProjectid());
        }
        return projectDetails;
    }
    public String getProjectTitle() throws Exception{
        if(projectDetails == null){
            // Called for its side effect of filling projectDetails. The value is then read from
            // the field.
            getProjectDetails();
        }
        return (String)projectDetails.get("TITLE");
    }
    
    public String getTrimmedProjectTitle() throws Exception{
        // Limits the title to 50 characters through trimStrLength.
        return CommonUtil.getInstance().trimStrLength(getProjectTitle(), 50);
    }
    
    public String getProjectCode() throws Exception{
        if(projectDetails == null){
            getProjectDetails();
        }
        return (String)projectDetails.get("PROJECTCODE");
    }
    
    public Long getProjectOwnerID() throws Exception{
        if(projectDetails == null){
            getProjectDetails();
        }
        return (Long)projectDetails.get("OWNERID");
    }
    
    public String getDisp_ProjectOwnerID() throws Exception{
        return CommonUtil.getInstance().getDispUserName(getProjectOwnerID());
    }
    
    public String getProjectLink() throws Exception{
        String url = CommonUtil.getInstance().getBaseServerURL();
        // Built by string concatenation, so an unset project id appears as the text "null".
        // PORTALID comes from the helpdesk held in the current thread's MDHThreadLocal.
        return  url + "/ProjectAction.do?submitaction=ViewProject&projectid=" + getProjectid() + "&PORTALID=" + MDHThreadLocal.getHelpdesk();
    }
    
    public String getMileStoneLink() throws Exception{
        String url = CommonUtil.getInstance().getBaseServerURL();
        // Same form as the project link, adding the milestone id, and with the same behavior when
        // ids are unset.
        return  url + "/MileStoneAction.do?projectid=" + getProjectid() +"&submitaction=ViewMileStone&milestoneid=" + getMilestoneid() + "&PORTALID=" + MDHThreadLocal.getHelpdesk();
    }
    
    /**
     * Holds whatever the caller passed to setPreviousOwner. Nothing in this class fills it.
     */
    Long prevOwner = null;
    public Long getPreviousOwner() throws Exception{
        return prevOwner;
    }
    public void setPreviousOwner(Long ownerid) throws Exception{
        prevOwner = ownerid;
    }
    
    /**
     * Change flags are only set by callers. Status, owner and projection default to true, and
     * schedule defaults to false.
     */
    private Boolean isStatusChanged = true;
    public void setIsStatusChanged(Boolean isStatusChanged){
        this.isStatusChanged = isStatusChanged;
    }
    public Boolean getIsStatusChanged(){
        return this.isStatusChanged;
    }

    private Boolean isOwnerChanged = true;
    public void setIsOwnerChanged(Boolean isOwnerChanged){
        this.isOwnerChanged = isOwnerChanged;
    }
    public Boolean getIsOwnerChanged(){
        return this.isOwnerChanged;
    }

    private Boolean isScheduleChanged = false;
    public void setIsScheduleChanged(Boolean isScheduleChanged){
        this.isScheduleChanged = isScheduleChanged;
    }
    public Boolean getIsScheduleChanged(){
        return this.isScheduleChanged;
    }
    
    private Boolean isProjectionChanged = true ;
    public void setIsProjectionChanged(Boolean isProjectionChanged){
        this.isProjectionChanged = isProjectionChanged;
    }
    public Boolean getIsProjectionChanged(){
        return this.isProjectionChanged;
    }
    
    private String comments ;
    public String getComments(){
        return this.comments;
    }
    public void setComments(Object comments){
        // Any non-empty object is stored through toString. An empty string keeps the old comment,
        // and null clears it.
        if(comments!=null && !"".equals(comments)){
            this.comments = comments.toString();
        }
        if(comments==null){
            this.comments = null;
        }	
    }
    public String getDisp_Comments(){
        return this.getComments();
    }
    
    public String getRecentComment() throws Exception{
        // Looks the comment up under the entity name "MileStone" with this milestone's id.
        return CommentUtil.getInstance().getRecentComment("MileStone",getMilestoneid());
    }
 
    /**
     * Cached on first use from the scheduled, projected and actual ends and the request of that
     * first call. Later setter changes or another request do not rebuild it.
     */
    HashMap diffDaysMap = null;
    private void loadDiffDays(HttpServletRequest req) throws Exception{
        diffDaysMap = ProjectUtil.getInstance().getDiffDays(getScheduledendtime(),getProjectedend(),getActualendtime(), req);
    }
    public String[] getScheduleEndDiffDays(HttpServletRequest req) throws Exception{
        if(diffDaysMap == null){
            loadDiffDays(req);
        }
        // A missing "scheduleDiff" entry yields a new two-element array whose entries are both
        // null, so callers can index 0 and 1 safely.
        String[] diff = (String[]) diffDaysMap.get("scheduleDiff");
        if(diff==null){
            diff = new String[2];
        }
        return diff;
    }
    
    public String[] getProjectedEndDiffDays(HttpServletRequest req) throws Exception{
        if(diffDaysMap == null){
            loadDiffDays(req);
        }
        // Same fallback as above for the "projectedDiff" entry.
        String[] diff = (String[])diffDaysMap.get("projectedDiff");
        if(diff==null){
            diff = new String[2];
        }
        return diff;
    }
    
    public String getStatusColor() throws Exception{
        // Color lookups are keyed by a category name, "projectstatus" here and "priority" below,
        // plus the id.
        return ProjectUtil.getInstance().getProjectColorCodes("projectstatus", getStatusid());
    }
    
    public String getPriorityColor() throws Exception{
        return ProjectUtil.getInstance().getProjectColorCodes("priority", getPriorityid());
    }
    
    public Boolean isEditable() throws Exception{
        // The check passes the project and the milestone owner. With no owner set, null is passed
        // in its place.
        return ProjectPermissionUtil.getInstance().isUserPermittedTo("EditMileStone", getProjectid() ,getOwnerid(), null);
    }
    
    public Boolean isDeletable() throws Exception{
        return ProjectPermissionUtil.getInstance().isUserPermittedTo("DeleteMileStone",getProjectid(),getOwnerid(),null);
    }
    
    /**
     * Public and static, so the array is shared by every instance. Arrays.asList returns a
     * fixed-size list backed by it, and a set on that list changes the array for all forms.
     */
    public static String[] dateAttributes = new String[]{"Actualendtime" ,"Scheduledendtime" , "Projectedend" , "Createddate" ,"Scheduledstarttime" ,"Actualstarttime" };
    public List<String> getDateAttributes() throws Exception{
        return Arrays.asList(dateAttributes);
    }
    
    /**
     * Empty, so getDateTimeAttributes returns an empty list.
     */
    public static String[] dateTimeAttributes = new String[]{};
    public List<String> getDateTimeAttributes() throws Exception{
        return Arrays.asList(dateTimeAttributes);
    }
    
    public Boolean isAllowedToAddAttachment() throws Exception{
        // Checks AddMileStone on the project without an owner first. Edit permission is only
        // consulted when that check fails, because || short-circuits.
        return (ProjectPermissionUtil.getInstance().isUserPermittedTo("AddMileStone", getProjectid(), null,null)
                || isEditable() );
    }
    
    public Boolean isAllowedToDeleteAttachment() throws Exception{
        // Removing an attachment depends on edit permission, not on the delete permission.
        return isEditable();
    }
    
    public Boolean getHasMilestoneViewPermission() throws Exception{
        return ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewMileStone", getProjectid(), getOwnerid(),null);
    }
    
    /**
     * Maps each JSON field name to the getter name that supplies it. Without view permission only
     * id and title are present, so the transformed JSON carries just those two keys. HashMap gives
     * no fixed key order.
     */
    public Map getAttributeGettersMap() throws Exception{
        HashMap attributesMap = new HashMap();
        attributesMap.put("id","getMilestoneid");
        attributesMap.put("title","getTitle");
        if(getHasMilestoneViewPermission()){
            attributesMap.put("description","getDescription");
            attributesMap.put("project","getProjectid");
            attributesMap.put("status","getStatusid");
            attributesMap.put("owner","getOwnerid");
            attributesMap.put("priority","getPriorityid");
            attributesMap.put("scheduled_start_time","getScheduledstarttime");
            attributesMap.put("scheduled_end_time","getScheduledendtime");
            attributesMap.put("actual_start_time","getActualstarttime");
            attributesMap.put("actual_end_time","getActualendtime");
            attributesMap.put("projected_on","getProjectedend");
            attributesMap.put("created_time","getCreateddate");
            attributesMap.put("created_by","getCreatedby");
            attributesMap.put("estimated_hours","getEstimatedhours");
            attributesMap.put("actual_hours","getActualtaskhours");
            attributesMap.put("task_count","getTasksCount");
            attributesMap.put("task_pending","getOpenTaskCount");
            attributesMap.put("task_completed","getClosedTaskCount");
        }
        return attributesMap;
    }
    
    public JSONObject getTransformedJSON() throws Exception{
        // The view-permission check inside getAttributeGettersMap runs again on every transform.
        List<String> fields = new ArrayList<>(getAttributeGettersMap().keySet());
        return CustomTriggerUtil.getInstance().replaceValuesWithJSON("milestone", getFormAsJson(fields));
    }
    
    public JSONObject getTransformedJSONForAPI() throws Exception{
        List<String> fields = new ArrayList<>(getAttributeGettersMap().keySet());
        // Drops the three task-count fields before calling getFormAsJson. Removing a key that is
        // absent, as happens without view permission, has no effect.
        fields.remove("task_count");
        fields.remove("task_pending");
        fields.remove("task_completed");
        return CustomTriggerUtil.getInstance().replaceValuesWithJSON("milestone", getFormAsJson(fields));
    }
}
