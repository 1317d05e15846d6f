/*
 * Holds one project's fields as a form bean, converting raw request values or typed values into
 * Long, Integer, Double, Boolean or String fields, and exposes getDisp_ getters that turn stored
 * ids and epoch times into display text through CommonUtil and ServiceDeskUtil. Some setters
 * depend on each other: a Closed status fills in the actual end time, and a scheduled end time
 * seeds the projected end when none is set yet, so the order in which fields are populated
 * matters. Task and milestone counts, linked change and request details, permissions and
 * attachments are fetched on demand using the project id. getAttributeGettersMap decides by
 * permission which attributes appear in the JSON built by getTransformedJSON and
 * getTransformedJSONForAPI.
 */
package com.calvodex.servicedesk.project.form;

import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.util.CustomTriggerUtil;
import com.calvodex.servicedesk.comment.CommentUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most setters take Object so the same bean can be filled from request strings or typed values. A
 * numeric String is parsed with new Long/Integer/Double, so non-numeric text throws
 * NumberFormatException. A value of a type no branch checks, such as an Integer passed to a Long
 * setter, leaves the field untouched.
 */
public class ProjectForm extends SDPBaseForm{
	private Boolean is24x7 =false;
	
	/**
	 * Only a string equal to "true" in any case becomes true, and any other non-empty text becomes
	 * false. A null input resets the flag to false, while an empty string keeps the previous
	 * value.
	 */
	public void setIs24x7(Object is24x7) {

		if(is24x7 !=null && is24x7 instanceof String && !"".equals(is24x7)) {
			this.is24x7 = Boolean.valueOf((String)is24x7);
		}
		else if(is24x7 !=null && is24x7 instanceof Boolean) {
			this.is24x7 = (Boolean)is24x7;
		}
		if(is24x7 ==null)
			this.is24x7=false;
	}
	
	public Boolean getIs24x7() {
		return is24x7;
	}
	public Boolean getDisp_Is24x7() {
		return getIs24x7();
	}
	
	
	
	private Long parentHistoryId = null;
	public void setParentHistoryId (Long historyId){
		this.parentHistoryId = historyId;
	}
	public Long getParentHistoryId(){
		return this.parentHistoryId;
	}
	
	private Integer per_of_completion = null;
	/**
	 * The string "0" and Integer 0 are skipped and leave the previous value in place. A null or
	 * empty string clears the field to null, so a percentage of zero can only be held as null.
	 */
	public void setPer_of_completion(Object per_of_completion) {

		if ( per_of_completion != null && per_of_completion instanceof String && !"".equals(per_of_completion) && !"0".equals(per_of_completion)) {
			this.per_of_completion = new Integer((String)per_of_completion);
		}
		else if ( per_of_completion != null && per_of_completion instanceof Integer && !"0".equals(per_of_completion.toString())) {
			this.per_of_completion = (Integer)per_of_completion;
		}
		if( per_of_completion==null || "".equals(per_of_completion)){
			this.per_of_completion = null;
		}
	}

	public Integer getPer_of_completion() {
		return per_of_completion;
	}

	public Integer getDisp_Per_of_completion(){
		return getPer_of_completion();	
	}
	
	private Long actualendtime = null;
	/**
	 * Reads this.statusid, so a status set earlier decides how a blank value is handled. With a
	 * Closed status, null or "" becomes the end of the current day; otherwise the field is
	 * cleared. The string "0" or 0L leaves the previous value unchanged.
	 */
	public void setActualendtime(Object actualendtime) throws Exception {

		if ( actualendtime != null && actualendtime instanceof String && !"".equals(actualendtime) && !"0".equals(actualendtime) ) {
			this.actualendtime = new Long((String)actualendtime);
		}
		else if ( actualendtime != null && actualendtime instanceof Long && !"0".equals(actualendtime.toString())){
			this.actualendtime = (Long)actualendtime;
		}
		// getProjectStatusID("Closed").equals(null) is false, so when no status has been set yet a
		// blank end time is cleared, not defaulted.
		if( actualendtime==null || "".equals(actualendtime)){
			/**
			 * Setting Actual End Time to the end of the current day if Status is Closed
			 */
			if( ProjectConfigUtil.getInstance().getProjectStatusID("Closed").equals(this.statusid) ){
				this.actualendtime=CommonUtil.getInstance().getEndOfCurrentDay();
			}
			else
				this.actualendtime = null;
		}
	}

	public Long getActualendtime() {
		return actualendtime;
	}

	
	/**
	 * ACTUAL END TIME: For disp
	 */
	public String getDisp_Actualendtime() throws Exception {
		return CommonUtil.getInstance().getDispDateFromLong(getActualendtime());
	}
	

	private Long projectid = null;
	/**
	 * There is no reset branch here: null, "" and "0" all keep any earlier project id. The count,
	 * permission, link and attachment methods below all look up data by this id, so it has to be
	 * set before they are called.
	 */
	public void setProjectid(Object projectid) {

		if ( projectid != null && projectid instanceof String && !"".equals(projectid) && !"0".equals(projectid)) {
			this.projectid = new Long((String)projectid);
		}
		else if ( projectid != null && projectid instanceof Long && !"0".equals(projectid.toString())) {
			this.projectid = (Long)projectid;
		}
		
	}

	public Long getProjectid() {
		return projectid;
	}

	public Long getDisp_Projectid(){
		return getProjectid();	
	}
	private Long changeid = null;

	/**
	 * Same rule as setProjectid. The change id is the key that getAssocChangeDetails uses to load
	 * the linked change.
	 */
	public void setChangeid(Object changeid) {

		if ( changeid != null && changeid instanceof String && !"".equals(changeid) && !"0".equals(changeid)) {
			this.changeid = new Long((String)changeid);
		}
		else if ( changeid != null && changeid instanceof Long && !"0".equals(changeid.toString())) {
			this.changeid = (Long)changeid;
		}
		
	}

	public Long getChangeid() {
		return changeid;
	}

	public Long getDisp_Changeid(){
		return getChangeid();	
	}
	
	private Long scheduledendtime = null;
	/**
	 * The scheduled end seeds the projected end only while the projected end is still null. If
	 * setProjectedend runs later, it replaces the seeded value. For example, setting scheduled end
	 * 1000 on a fresh form gives projected end 1000, but an existing projected end of 2000 is
	 * kept.
	 */
	public void setScheduledendtime(Object scheduledendtime) {

		if ( scheduledendtime != null && scheduledendtime instanceof String && !"".equals(scheduledendtime) && !"0".equals(scheduledendtime)) {
			this.scheduledendtime = new Long((String)scheduledendtime);
		}
		else if ( scheduledendtime != null && scheduledendtime instanceof Long && !"0".equals(scheduledendtime.toString())) {
			this.scheduledendtime = (Long)scheduledendtime;
		}
		
		if( scheduledendtime==null || "".equals(scheduledendtime)){
				this.scheduledendtime = null;
		}
		
		if(getProjectedend()==null && this.scheduledendtime != null){
			setProjectedend(this.scheduledendtime);
		}
	}

	public Long getScheduledendtime() {
		return scheduledendtime;
	}

	
	/**
	 * SCHEDULED END TIME: For disp
	 */
	public String getDisp_Scheduledendtime() throws Exception {
		return CommonUtil.getInstance().getDispDateFromLong(getScheduledendtime());
	}
	
	
	private Long projectedend = null;
	/**
	 * Only a null input clears the field. An empty string or "0" keeps the earlier value, which
	 * can be a value copied in by setScheduledendtime.
	 */
	public void setProjectedend(Object projectedend) {

		if ( projectedend != null && projectedend instanceof String && !"".equals(projectedend) && !"0".equals(projectedend)) {
			this.projectedend = new Long((String)projectedend);
		}
		else if ( projectedend != null && projectedend instanceof Long && !"0".equals(projectedend.toString())) {
			this.projectedend = (Long)projectedend;
		}
		if(projectedend==null){
			this.projectedend = null;
		}
	}

	public Long getProjectedend() {
		return projectedend;
	}

	
	/**
	 * PROJECTED END TIME: For disp
	 */
	public String getDisp_Projectedend() throws Exception {
		return CommonUtil.getInstance().getDispDateFromLong(getProjectedend());
	}
	
	private Long createdby = null;
	public void setCreatedby(Object createdby) {

		if ( createdby != null && createdby instanceof String && !"".equals(createdby) && !"0".equals(createdby)) {
			this.createdby = new Long((String)createdby);
		}
		else if ( createdby != null && createdby instanceof Long && !"0".equals(createdby.toString())) {
			this.createdby = (Long)createdby;
		}
		
	}

	/**
	 * When no creator was set, this returns the id that ServiceDeskUtil reports for the current
	 * user, so a new project's creator defaults to whoever is building the form.
	 */
	public Long getCreatedby() throws Exception {
		if( createdby==null ){
			return ServiceDeskUtil.getInstance().getUserId();
		}
		return createdby;
	}

	
	/**
	 * CREATED BY: For disp
	 */
	public String getDisp_Createdby() throws Exception {
		return CommonUtil.getInstance().getDispUserName( getCreatedby() );
	}
	
	
	/**
	 * Starts at 0 and no setter path assigns null, so the unboxing comparison in getCreatedtime
	 * cannot fail on null.
	 */
	private Long createdtime = 0l;
	public void setCreatedtime(Object createdtime) {

		if ( createdtime != null && createdtime instanceof String && !"".equals(createdtime) && !"0".equals(createdtime)) {
			this.createdtime = new Long((String)createdtime);
		}
		else if ( createdtime != null && createdtime instanceof Long && !"0".equals(createdtime.toString())) {
			this.createdtime = (Long)createdtime;
		}
		
	}

	/**
	 * A value of 0 means the time was never set, and the current clock time is returned in its
	 * place. The field itself stays 0, so each call can return a different time.
	 */
	public Long getCreatedtime() {
		if(createdtime == 0){
			return System.currentTimeMillis();
		}
		return createdtime;
	}

	
	/**
	 * CREATED TIME: For disp
	 */
	public String getDisp_Createdtime() throws Exception {
		return CommonUtil.getInstance().getDispTimeFromLong(getCreatedtime());
	}
	
	private Long scheduledstarttime = null;
	public void setScheduledstarttime(Object scheduledstarttime) {

		if ( scheduledstarttime != null && scheduledstarttime instanceof String && !"".equals(scheduledstarttime) && !"0".equals(scheduledstarttime)) {
			this.scheduledstarttime = new Long((String)scheduledstarttime);
		}
		else if ( scheduledstarttime != null && scheduledstarttime instanceof Long && !"0".equals(scheduledstarttime.toString())) {
			this.scheduledstarttime = (Long)scheduledstarttime;
		}
		
		if( scheduledstarttime==null || "".equals(scheduledstarttime)){
			this.scheduledstarttime = null;
		}
	}

	public Long getScheduledstarttime() {
		return scheduledstarttime;
	}

	
	/**
	 * SCHEDULED START TIME: For disp
	 */
	public String getDisp_Scheduledstarttime() throws Exception {
		return CommonUtil.getInstance().getDispDateFromLong(getScheduledstarttime());
	}
	
	private String title = null;
	public void setTitle(Object title) {

		if ( title != null && title instanceof String && !"".equals(title)) {
			this.title = (String)title;
		}
		
	}

	public String getTitle() {
		return title;
	}

	public String getDisp_Title(){
		return title;	
	}
	
	private Long actualstarttime = null;
	public void setActualstarttime(Object actualstarttime) {

		if ( actualstarttime != null && actualstarttime instanceof String && !"".equals(actualstarttime) && !"0".equals(actualstarttime)) {
			this.actualstarttime = new Long((String)actualstarttime);
		}
		else if ( actualstarttime != null && actualstarttime instanceof Long && !"0".equals(actualstarttime.toString())) {
			this.actualstarttime = (Long)actualstarttime;
		}
		
		if( actualstarttime==null || "".equals(actualstarttime)){
			this.actualstarttime = null;
		}
	}

	public Long getActualstarttime() {
		return actualstarttime;
	}

	
	/**
	 * ACTUAL START TIME: For disp
	 */
	public String getDisp_Actualstarttime() throws Exception {
		return CommonUtil.getInstance().getDispDateFromLong(getActualstarttime());
	}
	
	private Long statusid = null;
	/**
	 * After the id is stored, a Closed status with no actual end time calls setActualendtime with
	 * the end of the current day. Closing a project therefore records an end date whether the
	 * status or the blank end time is set first. The string "0" or 0L keeps the previous status.
	 */
	public void setStatusid(Object statusid) throws Exception {

		if ( statusid != null && statusid instanceof String && !"".equals(statusid) && !"0".equals(statusid)) {
			this.statusid = new Long((String)statusid);
		}
		else if ( statusid != null && statusid instanceof Long && !"0".equals(statusid.toString())) {
			this.statusid = (Long)statusid;
		}
		/**
		 * Setting Actual End Time to the end of the current day if Status is Closed
		 */
		if( ProjectConfigUtil.getInstance().getProjectStatusID("Closed").equals(this.statusid) && getActualendtime()==null){
			setActualendtime(CommonUtil.getInstance().getEndOfCurrentDay());
		}
		
	}

	public Long getStatusid() {
		return statusid;
	}

	
	/**
	 * STATUS: For disp
	 */
	public String getDisp_Statusid() throws Exception {
		return CommonUtil.getInstance().getDispPorjectStatus( getStatusid() );
	}
	
	private String duration = null;
	/**
	 * Any non-empty string is stored as is, with no parsing. Null, the empty string and non-String
	 * values other than null clear or keep the field in the same way as setDescription.
	 */
	public void setDuration(Object duration) {

		if ( duration != null && duration instanceof String && !"".equals(duration)) {
			this.duration = (String)duration;
		}
		
		if ( duration==null || "".equals(duration) ) {
			this.duration = null;
		}
		
	}

	public String getDuration() {
		return duration;
	}

	public String getDisp_Duration(){
		return duration;	
	}
	
	private Long priorityid = null;
	/**
	 * Only null clears the priority here. An empty string or "0" leaves the earlier value in
	 * place.
	 */
	public void setPriorityid(Object priorityid) {

		if ( priorityid != null && priorityid instanceof String && !"".equals(priorityid) && !"0".equals(priorityid)) {
			this.priorityid = new Long((String)priorityid);
		}
		else if ( priorityid != null && priorityid instanceof Long && !"0".equals(priorityid.toString())) {
			this.priorityid = (Long)priorityid;
		}
		
		if(priorityid==null){
			this.priorityid = null;
		}
		
	}

	public Long getPriorityid() {
		return priorityid;
	}

	
	/**
	 * PRIORITY: For disp
	 */
	public String getDisp_Priorityid() throws Exception {
		return CommonUtil.getInstance().getDispPriorityName( getPriorityid() );
	}
	
	
	private Long ownerid = null;
	public void setOwnerid(Object ownerid) {

		if ( ownerid != null && ownerid instanceof String && !"".equals(ownerid) && !"0".equals(ownerid)) {
			this.ownerid = new Long((String)ownerid);
		}
		else if ( ownerid != null && ownerid instanceof Long && !"0".equals(ownerid.toString())) {
			this.ownerid = (Long)ownerid;
		}
		
		if( ownerid==null || "".equals(ownerid) ){
			this.ownerid = null;
		}
	}

	public Long getOwnerid() {
		return ownerid;
	}

	
	/**
	 * OWNER: For disp
	 */
	public String getDisp_Ownerid() throws Exception {
		return CommonUtil.getInstance().getDispUserName( getOwnerid() );
	}
	
	private String projectcode = null;

	/**
	 * Null or the empty string clears the code. A non-String object is ignored and the old code
	 * stays.
	 */
	public void setProjectcode(Object projectcode) {

		if ( ("".equals(projectcode)) || (projectcode == null) ) {
			this.projectcode = null;
		}
		else if ( projectcode instanceof String) {
			this.projectcode = (String)projectcode;
		}
		
	}

	public String getProjectcode() {
		return projectcode;
	}

	public String getDisp_Projectcode(){
		return getProjectcode();	
	}
	
	private Long projecttypeid = null;
	public void setProjecttypeid(Object projecttypeid) {

		if ( projecttypeid != null && projecttypeid instanceof String && !"".equals(projecttypeid) && !"0".equals(projecttypeid)) {
			this.projecttypeid = new Long((String)projecttypeid);
		}
		else if ( projecttypeid != null && projecttypeid instanceof Long && !"0".equals(projecttypeid.toString())) {
			this.projecttypeid = (Long)projecttypeid;
		}
		
		if(projecttypeid==null){
			this.projecttypeid = null;
		}
		
	}

	public Long getProjecttypeid() {
		return projecttypeid;
	}

	
	/**
	 * PROJECT TYPE: For disp
	 */
	public String getDisp_Projecttypeid() throws Exception {
		return CommonUtil.getInstance().getDispProjecttypeName( getProjecttypeid() );
	}
	
	private Boolean hasattachment = false;
	/**
	 * Parsed like setIs24x7, except that null leaves the flag unchanged instead of resetting it to
	 * false.
	 */
	public void setHasattachment(Object hasattachment) {

		if ( hasattachment != null && hasattachment instanceof String && !"".equals(hasattachment)) {
			this.hasattachment = Boolean.valueOf((String)hasattachment);
		}
		else if ( hasattachment != null && hasattachment instanceof Boolean) {
			this.hasattachment = (Boolean)hasattachment;
		}
		
	}

	public Boolean getHasattachment() {
		return hasattachment;
	}

	public Boolean getDisp_Hasattachment(){
		return getHasattachment();	
	}
	
	private Long estimatedhours = null;
	public void setEstimatedhours(Object estimatedhours) {

		if ( estimatedhours != null && estimatedhours instanceof String && !"".equals(estimatedhours) && !"0".equals(estimatedhours)) {
			this.estimatedhours = new Long((String)estimatedhours);
		}
		else if ( estimatedhours != null && estimatedhours instanceof Long && !"0".equals(estimatedhours.toString())) {
			this.estimatedhours = (Long)estimatedhours;
		}
		
		if( estimatedhours==null || "".equals(estimatedhours)){
			this.estimatedhours = null;
		}
	}

	public Long getEstimatedhours() {
		return estimatedhours;
	}

	
	/**
	 * ESTIMATED HOURS: For disp
	 */
	public Long getDisp_Estimatedhours() throws Exception {
		return getEstimatedhours();
	}
	
	private Long scheduledtaskhours = null;
	public void setScheduledtaskhours(Object scheduledtaskhours) {

		if ( scheduledtaskhours != null && scheduledtaskhours instanceof String && !"".equals(scheduledtaskhours) && !"0".equals(scheduledtaskhours)) {
			this.scheduledtaskhours = new Long((String)scheduledtaskhours);
		}
		else if ( scheduledtaskhours != null && scheduledtaskhours instanceof Long && !"0".equals(scheduledtaskhours.toString())) {
			this.scheduledtaskhours = (Long)scheduledtaskhours;
		}
		
		if(scheduledtaskhours==null)
			this.scheduledtaskhours = null;
	}

	public Long getScheduledtaskhours() {
		return scheduledtaskhours;
	}

	
	/**
	 * SCHEDULED TASK HOURS: For disp
	 */
	public Long getDisp_Scheduledtaskhours() throws Exception {
		return getScheduledtaskhours();
	}
	
	private Long actualtaskhours = null;
	public void setActualtaskhours(Object actualtaskhours) {

		if ( actualtaskhours != null && actualtaskhours instanceof String && !"".equals(actualtaskhours) && !"0".equals(actualtaskhours) ) {
			this.actualtaskhours = new Long((String)actualtaskhours);
		}
		else if ( actualtaskhours != null && actualtaskhours instanceof Long && !"0".equals(actualtaskhours.toString())){
			this.actualtaskhours = (Long)actualtaskhours;
		}
		
		if( actualtaskhours==null || "".equals(actualtaskhours)){
			this.actualtaskhours = null;
		}
		
	}

	public Long getActualtaskhours() {
		return actualtaskhours;
	}

	
	/**
	 * ACTUAL TASK HOURS: For disp
	 */
	public Long getDisp_Actualtaskhours() throws Exception {
		return getActualtaskhours();
	}
	
	private Long tot_worklog_cost = 0l;
	/**
	 * Defaults to 0. An empty string resets it to 0, but null and "0" keep whatever was stored
	 * before.
	 */
	public void setTot_worklog_cost(Object tot_worklog_cost) {

		if ( tot_worklog_cost != null && tot_worklog_cost instanceof String && !"".equals(tot_worklog_cost) && !"0".equals(tot_worklog_cost)) {
			this.tot_worklog_cost = new Long((String)tot_worklog_cost);
		}
		else if ( tot_worklog_cost != null && tot_worklog_cost instanceof Long && !"0".equals(tot_worklog_cost.toString())) {
			this.tot_worklog_cost = (Long)tot_worklog_cost;
		}
		if( tot_worklog_cost!=null && tot_worklog_cost instanceof String && "".equals(tot_worklog_cost.toString())){
			this.tot_worklog_cost = 0l;
		}
	}

	public Long getTot_worklog_cost() {
		return tot_worklog_cost;
	}

	
	/**
	 * TOTAL WORKLOG COST:
	 */
	public Long getDisp_Tot_worklog_cost(){
		return getTot_worklog_cost();	
	}
	
	
	private Boolean inc_emp_cost = false;
	public void setInc_emp_cost(Object inc_emp_cost) {

		if ( inc_emp_cost != null && inc_emp_cost instanceof String && !"".equals(inc_emp_cost)) {
			this.inc_emp_cost = Boolean.valueOf((String)inc_emp_cost);
		}
		else if ( inc_emp_cost != null && inc_emp_cost instanceof Boolean) {
			this.inc_emp_cost = (Boolean)inc_emp_cost;
		}
		
	}

	public Boolean getInc_emp_cost() {
		return inc_emp_cost;
	}

	public Boolean getDisp_Inc_emp_cost(){
		return getInc_emp_cost();	
	}
	
	
	private Boolean inc_TaskhourCost = false;
	public void setInc_TaskhourCost(Object inc_TaskhourCost) {

		if ( inc_TaskhourCost != null && inc_TaskhourCost instanceof String && !"".equals(inc_TaskhourCost)) {
			this.inc_TaskhourCost = Boolean.valueOf((String)inc_TaskhourCost);
		}
		else if ( inc_TaskhourCost != null && inc_TaskhourCost instanceof Boolean) {
			this.inc_TaskhourCost = (Boolean)inc_TaskhourCost;
		}
		
	}

	public Boolean getInc_TaskhourCost() {
		return inc_TaskhourCost;
	}

	public Boolean getDisp_Inc_TaskhourCost(){
		return getInc_TaskhourCost();	
	}
	
	
	private Boolean inc_WorkLogCost = false;
	public void setInc_WorkLogCost(Object inc_WorkLogCost) {

		if ( inc_WorkLogCost != null && inc_WorkLogCost instanceof String && !"".equals(inc_WorkLogCost)) {
			this.inc_WorkLogCost = Boolean.valueOf((String)inc_WorkLogCost);
		}
		else if ( inc_WorkLogCost != null && inc_WorkLogCost instanceof Boolean) {
			this.inc_WorkLogCost = (Boolean)inc_WorkLogCost;
		}
		
	}

	public Boolean getInc_WorkLogCost() {
		return inc_WorkLogCost;
	}

	public Boolean getDisp_Inc_WorkLogCost(){
		return getInc_WorkLogCost();	
	}
	
	private Double estimatedcost = 0.0;
	/**
	 * A Double is compared through its text form, so 0.0 is skipped. The string "0.0" is still
	 * parsed, which also yields 0.0. Null or the empty string resets the value to 0.0, never to
	 * null.
	 */
	public void setEstimatedcost(Object estimatedcost) {

		if ( estimatedcost != null && estimatedcost instanceof String && !"".equals(estimatedcost) && !"0".equals(estimatedcost)) {
			this.estimatedcost = new Double((String)estimatedcost);
		}
		else if ( estimatedcost != null && estimatedcost instanceof Double && !"0.0".equals(estimatedcost.toString())) {
			this.estimatedcost = (Double)estimatedcost;
		}
		
		if( estimatedcost==null || "".equals(estimatedcost))
			this.estimatedcost = 0.0;
	}

	public Double getEstimatedcost() {
		return estimatedcost;
	}

	public Double getDisp_Estimatedcost(){
		return getEstimatedcost();	
	}
	
	private Double tot_taskhours_cost = 0.0;
	public void setTot_taskhours_cost(Object tot_taskhours_cost) {

		if ( tot_taskhours_cost != null && tot_taskhours_cost instanceof String && !"".equals(tot_taskhours_cost) && !"0".equals(tot_taskhours_cost)) {
			this.tot_taskhours_cost = new Double((String)tot_taskhours_cost);
		}
		else if ( tot_taskhours_cost != null && tot_taskhours_cost instanceof Double && !"0.0".equals(tot_taskhours_cost.toString())) {
			this.tot_taskhours_cost = (Double)tot_taskhours_cost;
		}
		
		if( tot_taskhours_cost==null || "".equals(tot_taskhours_cost)){
			this.tot_taskhours_cost = 0.0;
		}
	}

	public Double getTot_taskhours_cost() {
		return tot_taskhours_cost;
	}

	public Double getDisp_Tot_taskhours_cost(){
		return getTot_taskhours_cost();	
	}
	
	private Long basecost_perhour = 0l;
	/**
	 * Null resets the value to 0, but an empty string keeps the previous value.
	 */
	public void setBasecost_perhour(Object basecost_perhour) {

		if ( basecost_perhour != null && basecost_perhour instanceof String && !"".equals(basecost_perhour) && !"0".equals(basecost_perhour)) {
			this.basecost_perhour = new Long((String)basecost_perhour);
		}
		else if ( basecost_perhour != null && basecost_perhour instanceof Long && !"0".equals(basecost_perhour.toString())) {
			this.basecost_perhour = (Long)basecost_perhour;
		}
		
		if( basecost_perhour==null )
			this.basecost_perhour = 0l;
	}

	public Long getBasecost_perhour() {
		return basecost_perhour;
	}

	public Long getDisp_Basecost_perhour(){
		return getBasecost_perhour();	
	}
	
	private Integer emp_hoursperday = null;
	public void setEmp_hoursperday(Object emp_hoursperday) {

		if ( emp_hoursperday != null && emp_hoursperday instanceof String && !"".equals(emp_hoursperday) && !"0".equals(emp_hoursperday)) {
			this.emp_hoursperday = new Integer((String)emp_hoursperday);
		}
		else if ( emp_hoursperday != null && emp_hoursperday instanceof Integer && !"0".equals(emp_hoursperday.toString())) {
			this.emp_hoursperday = (Integer)emp_hoursperday;
		}
		
	}

	public Integer getEmp_hoursperday() {
		return emp_hoursperday;
	}

	
	/**
	 * EMPLOYEE HOURS PER DAY: For disp
	 */
	public Integer getDisp_Emp_hoursperday(){
		return getEmp_hoursperday();	
	}
	
	private String description = null;

	public void setDescription(Object description) {

		if ( description != null && description instanceof String && !"".equals(description)) {
			this.description = (String)description;
		}
		
		if ( description ==null || "".equals(description) ) {
			this.description = null;
		}

	}

	public String getDescription() {
		return description;
	}
	
	
	/**
	 * Returns "-" instead of null so display code always has text to show.
	 */
	public String getDisp_Description(){
		String desc = getDescription();
		if(desc == null){
			return "-";
		}
		return desc;
	}
	
	/**
	 *  To Load UnAssigned TaskCount For a Project
	 */
	public Long getUnAssignedTaskCount() throws Exception{

		// Each counter wraps the single project id in a list for a batch lookup, then reads the
		// result back by that id. A missing entry becomes 0, so a project with no matching tasks
		// reports 0 rather than null.
		ArrayList list = new ArrayList();
		list.add(getProjectid());
		HashMap map = ProjectUtil.getInstance().getEntityAssignedTaskCount(list,"project",false);
		
		Long value = (Long) map.get(getProjectid());
		if(value == null){
			value = 0l;
		}
		return value;
	}
	
	
	/**
	 *  To Load In Progress TaskCount For a Project
	 */
	public Long getInProgressTaskCount() throws Exception{
		
		ArrayList list = new ArrayList();
		list.add(getProjectid());
		// Same batch call as getUnAssignedTaskCount, but with the flag set to true instead of
		// false.
		HashMap map = ProjectUtil.getInstance().getEntityAssignedTaskCount(list,"project",true);

		Long value = (Long) map.get(getProjectid());
		if(value == null){
			value = 0l;
		}
		return value;
	}
	
	
	/**
	 *  To Load Closed TaskCount For a Project
	 */
	public Long getClosedTaskCount() throws Exception{

		ArrayList list = new ArrayList();
		list.add(getProjectid());
		// TaskSummaryUtils is queried with the flag true here and false in the open and unclosed
		// counters.
		HashMap map = TaskSummaryUtils.getInstance().getTaskDataCount(list,"project",true);

		Long value = (Long) map.get(getProjectid());
		if(value == null){
			value = 0l;
		}
		return value;
	}
	
	/**
	 *  To Load Open TaskCount For a Project
	 */
	public Long getOpenTaskCount() throws Exception{

		ArrayList list = new ArrayList();
		list.add(getProjectid());
		HashMap map = TaskSummaryUtils.getInstance().getTaskDataCount(list,"project",false);

		Long value = (Long) map.get(getProjectid());
		if(value == null){
			value = 0l;
		}
		return value;
	}
	
	/**
	 *  To Load UnClosed TaskCount For a Project
	 */
	public Long getUnClosedTaskCount() throws Exception{

		ArrayList list = new ArrayList();
		list.add(getProjectid());
		// Issues exactly the same call as getOpenTaskCount, so both return the same number.
		HashMap map = TaskSummaryUtils.getInstance().getTaskDataCount(list,"project",false);

		Long value = (Long) map.get(getProjectid());
		if(value == null){
			value = 0l;
		}
		return value;
	}
	
	/**
	 *  To Load UnClosed MileStoneCount For a Project
	 */
	public Long getUnClosedMileStoneCount() throws Exception{

		ArrayList list = new ArrayList();
		list.add(getProjectid());
		// Milestone counts use getProjectMileCount. false is passed here and in
		// getOpenMileStoneCount, and true in getClosedMileStoneCount.
		HashMap map = ProjectUtil.getInstance().getProjectMileCount(list,false);

		Long value = (Long) map.get(getProjectid());
		if(value == null){
			value = 0l;
		}
		return value;
	}
	
	/**
	 *  To Load Closed MileStoneCount For a Project
	 */
	public Long getClosedMileStoneCount() throws Exception{

		ArrayList list = new ArrayList();
		list.add(getProjectid());
		HashMap map = ProjectUtil.getInstance().getProjectMileCount(list,true);

		Long value = (Long) map.get(getProjectid());
		if(value == null){
			value = 0l;
		}
		return value;
	}
	
	/**
	 *  To Load Open MileStoneCount For a Project
	 */
	public Long getOpenMileStoneCount() throws Exception{

		ArrayList list = new ArrayList();
		list.add(getProjectid());
		HashMap map = ProjectUtil.getInstance().getProjectMileCount(list,false);

		Long value = (Long) map.get(getProjectid());
		if(value == null){
			value = 0l;
		}
		return value;
	}
	
 
	private HashMap changeDetails = null;
	/**
	 * The result is cached in changeDetails. A null or empty cached map triggers a new lookup on
	 * each call, so a project with no linked change queries again every time. A non-empty map
	 * given through setAssocChangeDetails is used without any lookup.
	 */
	public HashMap getAssocChangeDetails() throws Exception{
		if(changeDetails == null || changeDetails.size() == 0){
			changeDetails = ChangeManagementUtil.getInstance().getTrimmedChangeDetails(getChangeid());
			
		}
		return changeDetails;
	}
	
	public void setAssocChangeDetails(HashMap changeDetails) throws Exception{

		this.changeDetails = changeDetails;
	}

	public String getAssocChangeTitle() throws Exception{
	    // These accessors load details only when the cache is null, then read a single upper-case
	    // key from the map. An empty cached map gives null instead of being reloaded.
	    if(changeDetails == null) {
	        getAssocChangeDetails();
        }
		return (String) changeDetails.get("TITLE");
	}
	
	public String getDisp_AssocChangeTitle() throws Exception{
		return getAssocChangeTitle();	
	}
	
	public Long getAssocChangeOwnerID() throws Exception{
	    if(changeDetails == null) {
	        getAssocChangeDetails();
        }
		return (Long) changeDetails.get("OWNERID");
	}
	
	public String getAssocChangeStage() throws Exception{
	    if(changeDetails == null) {
	        getAssocChangeDetails();
        }
		return (String) changeDetails.get("STAGE");
	}
	
	public String getAssocChangeStatus() throws Exception{
		if(changeDetails == null) {
            getAssocChangeDetails();
        }
		return (String) changeDetails.get("STATUS");
	}
	
	/**
	 * Associate Requests Detail Section
	 */
	private Long workorderid = null;
	public void setWORKORDERID(Object workorderid) {

		if ( workorderid != null && workorderid instanceof String && !"".equals(workorderid) && !"0".equals(workorderid)) {
			this.workorderid = new Long((String)workorderid);
		}
		else if ( workorderid != null && workorderid instanceof Long && !"0".equals(workorderid.toString())) {
			this.workorderid = (Long)workorderid;
		}
		
	}

	public Long getWORKORDERID() {
		return workorderid;
	}

	public Long getDisp_WORKORDERID(){
		return getWORKORDERID();	
	}

	HashMap requestDetails = null;
    /**
     * Loaded once from the workorder id and then cached. Unlike the change cache, an empty map is
     * kept and not fetched again.
     */
    public HashMap getAssocRequestDetails() throws Exception{
        if(requestDetails == null){
        	requestDetails = WorkOrderUtil.getInstance().getTrimmedWODetails(getWORKORDERID());
        }
		return requestDetails;
    }
    
	public String getAssocRequestTitle() throws Exception{
	    if(requestDetails == null) {
	        getAssocRequestDetails();
        }
		return (String) requestDetails.get("woTitle");
	}
	
	public String getDisp_AssocRequestTitle() throws Exception{
		return getAssocRequestTitle();	
	}
	
	/**
	 * PORTALID comes from MDHThreadLocal, so the link reflects the helpdesk bound to the calling
	 * thread. A null project id is written into the URL as the text "null".
	 */
	public String getProjectLink() throws Exception{
		String url =   CommonUtil.getInstance().getBaseServerURL();
		return url+"/ProjectAction.do?submitaction=ViewProject&projectid="+getProjectid()+"&PORTALID="+MDHThreadLocal.getHelpdesk();
	}
	
	/**
	 * Previous owner of the project, kept to detect an owner change
	 */
	Long prevOwner=null;
	/**
	 * Held only on the bean: setPreviousOwner stores the value given and getPreviousOwner returns
	 * it unchanged.
	 */
	public Long getPreviousOwner() throws Exception{
		return prevOwner;
	}
	public void setPreviousOwner(Long ownerid) throws Exception{
		this.prevOwner=ownerid;
	}
	
	/**
	 * This flag, isOwnerChanged and isSiteChanged all start true, so they report a change unless a
	 * caller sets them to false.
	 */
	private Boolean isStatusChanged = true;
	
	public void setIsStatusChanged(Boolean isStatusChanged)
	{
		this.isStatusChanged = isStatusChanged;
	}
	
	public Boolean getIsStatusChanged()
	{
		return isStatusChanged;
	}
	
	private Boolean isOwnerChanged = true;
	
	public void setIsOwnerChanged(Boolean isOwnerChanged)
	{
		this.isOwnerChanged = isOwnerChanged;
	}
	
	public Boolean getIsOwnerChanged()
	{
		return isOwnerChanged;
	}
	
	private String comments;
	
	public String getComments(){
		return comments;
	}	
	
	/**
	 * Any non-null, non-empty object is stored through toString, so a Long 42 becomes "42". An
	 * empty string keeps the previous comment, and only null clears it.
	 */
	public void setComments(Object comments){	
		if (comments!=null && !("").equals(comments)) {
				this.comments = comments.toString();
		}
		
		if ( comments==null) {
			this.comments = null;
		}
	}
	public String getDisp_Comments() {
	  return getComments();
	}
	
	public String getRecentComment() throws Exception{
		return CommentUtil.getInstance().getRecentComment("Project", getProjectid());
	}
	
	Long siteID = null;

    /**
     * Null or the string "0" clears the site, but a Long 0 matches no branch (Long never equals a
     * String) and keeps the old value.
     */
    public void setSiteID(Object siteID) {
        if(siteID != null && siteID instanceof String && !"".equals(siteID) && !"0".equals(siteID)){
            this.siteID = new Long((String)siteID);
        }
        else if(siteID != null && siteID instanceof Long && !"0".equals(siteID.toString())){
            this.siteID = (Long)siteID;
        }
        
        if(siteID==null||"0".equals(siteID)){
             this.siteID = null;
        }
        
    }
    
    public Long getSiteID(){
    	return siteID;
    }
    
    /**
     * A null site is looked up as key 0 in the project's site map. When the key is missing, the
     * name comes from ServiceDeskUtil using the stored siteID field.
     */
    public String getDisp_SiteID() throws Exception{
        Long siteid=getSiteID();
        if(siteid==null){
        	siteid=0l;
        }
        Map sites = ProjectConfigUtil.getInstance().getSitesForProject(getProjectid());
        if(!sites.containsKey(siteid)){
        	return ServiceDeskUtil.getInstance().getSiteName(siteID);
        }
		return (String)sites.get(siteid);
    }
    
    private Boolean isSiteChanged = true;
	
	public Boolean getIsSiteChanged()
	{
		return isSiteChanged;
	}
	
	public void setIsSiteChanged(Boolean isSiteChanged)
	{
		this.isSiteChanged = isSiteChanged;
	}
	
	HashMap diffDaysMap = null;
	/**
	 * Computes the day differences from the three end times in one call and caches the map. Later
	 * date changes or a different request do not refresh it.
	 */
	private void loadDiffDays(HttpServletRequest req) throws Exception{
		
		diffDaysMap = ProjectUtil.getInstance().getDiffDays(getScheduledendtime(), getProjectedend(), getActualendtime(), req);
	}
	
	public String[] getScheduleEndDiffDays(HttpServletRequest req) throws Exception{
		if(diffDaysMap == null){
			loadDiffDays(req);
		}
		
		// When the map has no entry, an empty two-element array is returned, so callers can index
		// [0] and [1] and get nulls instead of an exception.
		String[] diff = (String[]) diffDaysMap.get("scheduleDiff");
		if(diff == null){
			diff = new String[2];
		}
		return diff;
	}
	
	public String[] getProjectedEndDiffDays(HttpServletRequest req) throws Exception{
		if(diffDaysMap == null){
			loadDiffDays(req);
		}

		String[] diff = (String[]) diffDaysMap.get("projectedDiff");
		if(diff == null){
			diff = new String[2];
		}
		return diff;
	}
	
	public String getStatusColor() throws Exception{
		return ProjectUtil.getInstance().getProjectColorCodes("projectstatus", getStatusid());
	}
	
	public String getPriorityColor() throws Exception{
		return ProjectUtil.getInstance().getProjectColorCodes("priority", getPriorityid());
	}
	
	/**
	 * Permission checks are made on every call with the current project id and no caching. The
	 * Boolean result is unboxed wherever it is used in a condition.
	 */
	public Boolean isEditable() throws Exception {
		return ProjectPermissionUtil.getInstance().isUserPermittedTo("EditProject", getProjectid(), null, null);
	}
	
	public Boolean isDeletable() throws Exception {
		return ProjectPermissionUtil.getInstance().isUserPermittedTo("DeleteProject", getProjectid(), null, null);
	}
	
	/**
	 * Public static and shared by all instances. getDateAttributes wraps it with Arrays.asList, a
	 * fixed-size view backed by this array, so set() on that list changes it for every form.
	 */
	public static String [] dateAttributes	=	{"Actualendtime","Scheduledendtime","Projectedend","Createdtime","Scheduledstarttime","Actualstarttime"};
	private Boolean isOverDue;
	
	public List<String> getDateAttributes() throws Exception{
		return Arrays.asList(dateAttributes);
	}
	
	public List<String> getDateTimeAttributes() throws Exception{
		return ProjectUtil.getInstance().getDateTimeAttributes();
	}
	
	/**
	 * The global AddProject permission is checked first. isEditable runs only when that check
	 * fails, because || short-circuits.
	 */
	public Boolean isAllowedToAddAttachment() throws Exception{
		return ProjectPermissionUtil.getInstance().isUserPermittedTo("AddProject", null, null, null) || isEditable();
	}
	
	public Boolean isAllowedToDeleteAttachment() throws Exception{
		return isEditable();
	}
	
	/**
	 * Makes two count lookups. For example, 3 unclosed and 5 closed milestones give 8.
	 */
	public Long getMileStonesCount() throws Exception{
		return( getUnClosedMileStoneCount() + getClosedMileStoneCount() );
	}
	public Long getTasksCount() throws Exception{
		return( getUnClosedTaskCount() + getClosedTaskCount() );
	}
	
	public Boolean getIsOverDue() {
		return isOverDue;
	}
	
	public void setIsOverDue(Boolean bool) {
		isOverDue = bool;
	}
	
	public Boolean getHasProjectViewPermission() throws Exception{
		return ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewProject", getProjectid(), null, null);
	}
	
	public Boolean getHasMilestoneViewPermission() throws Exception{
		return ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewAssociatedMilestones", getProjectid(), null, null);
	}
	
	public Boolean getHasTaskViewPermission() throws Exception{
		return ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewAssociatedTasks", getProjectid(), null, null);
	}

	/**
	 * Builds a GET_ALL request for the attachment entity keyed by this project and returns its
	 * "attachment" array. org.json getJSONArray throws JSONException if the response has no such
	 * key.
	 */
	public JSONArray getProjectAttachments() throws Exception{
		JSONObject attachmentEntityData=new JSONObject();
		attachmentEntityData.put("entityid",validateJsonAttributeValue(getProjectid()));
		attachmentEntityData.put("entity","Project");

		JSONObject attachmentDetails=SDPAPIV2Util.getInstance().invokeAPIOperation("GET_ALL",attachmentEntityData,"attachment",(Long)validateJsonAttributeValue(getProjectid()));

		return attachmentDetails.getJSONArray("attachment");
	}

	/**
	 * PROJECT TEMPLATE ID
	 *
	 */
	private Long projectTemplateId;
	/**
	 * The literal string "null" and the empty string are ignored. Other strings, including "0",
	 * are parsed, and any template id that is stored also marks the form as created from a
	 * template.
	 */
	public void setProjectTemplateID(Object projectTemplateId){
		if ( projectTemplateId != null && projectTemplateId instanceof String && !"null".equals(projectTemplateId) && !"".equals(projectTemplateId)) {
			this.projectTemplateId = new Long((String)projectTemplateId);
			setIsFromTemplate(true);
		}else if(projectTemplateId instanceof Long){
			this.projectTemplateId = (Long)projectTemplateId;
			setIsFromTemplate(true);
		}
	}

	public Long getProjectTemplateID(){return this.projectTemplateId;}

	public Long getDisp_ProjectTemplateID(){return getProjectTemplateID();}
	
	/**
	 * Converts the cached change details (see getAssocChangeDetails) into JSON for the "change"
	 * attribute.
	 */
	public JSONObject getChangeDetails () throws Exception {
		return CommonUtil.getInstance().getHashMapAsJson(getAssocChangeDetails());
	}
	
	private Long requestedby = null;
	/**
	 * Null or an empty string clears the requester. "0" or 0L keeps the earlier value. The
	 * toString call is reached only when the value is non-null.
	 */
	public void setRequestedby(Object requestedby) {
		if ( requestedby != null && requestedby instanceof String && !"".equals(requestedby) && !"0".equals(requestedby)) {
			this.requestedby = new Long((String)requestedby);
		}
		else if ( requestedby != null && requestedby instanceof Long && !"0".equals(requestedby.toString())) {
			this.requestedby = (Long)requestedby;
		}
		if( requestedby==null || "".equals(requestedby.toString())){
			this.requestedby = null;
		}
	}
	public Long getRequestedby() throws Exception {
		return requestedby;
	}
	
	/**
	 * Falls back to "-" when no user name is found. getDisp_DepartmentId uses the same fallback.
	 */
	public String getDisp_Requestedby() throws Exception{
		String dispReq = ServiceDeskUtil.getInstance().getUserName(getRequestedby());
		return dispReq !=null ? dispReq : "-";		
	}
	
	private Long deptId = null;
	/**
	 * Same null, "" and "0" handling as setRequestedby, applied to the department id.
	 */
	public void setDepartmentId(Object deptId) {
		if ( deptId != null && deptId instanceof String && !"".equals(deptId) && !"0".equals(deptId)) {
			this.deptId = new Long((String)deptId);
		}
		else if ( deptId != null && deptId instanceof Long && !"0".equals(deptId.toString())) {
			this.deptId = (Long)deptId;
		}
		if( deptId==null || "".equals(deptId)){
			this.deptId = null;
		}
	}
	public Long getDepartmentId() {
		return deptId;
	}
	
	public String getDisp_DepartmentId() throws Exception{
		String dispDept = CommonUtil.getInstance().getDepartmentName(getDepartmentId());
		return dispDept != null ? dispDept : "-";
	}
	
	/**
	 * Names the table that holds this entity's user-defined fields.
	 */
	@Override
	public String getUDFTableName() {
		return "Project_Fields";
	}

	/**
	 * Pairs each output JSON key with the name of the getter that supplies its value. Only id and
	 * title are always present. Every call runs fresh permission checks, so the key set depends on
	 * the current user.
	 */
	public Map getAttributeGettersMap() throws Exception {
		HashMap attributesMap = new HashMap();
		attributesMap.put("id", "getProjectid");
		attributesMap.put("title", "getTitle");
		// All descriptive, date, cost and relation attributes require the ViewProject permission.
		if(getHasProjectViewPermission()) {

			attributesMap.put("description", "getDescription");
			attributesMap.put("project_code", "getProjectcode");
			attributesMap.put("status", "getStatusid");
			attributesMap.put("site", "getSiteID");
			attributesMap.put("owner", "getOwnerid");
			attributesMap.put("project_type", "getProjecttypeid");
			attributesMap.put("priority", "getPriorityid");
			attributesMap.put("scheduled_start_time", "getScheduledstarttime");
			attributesMap.put("scheduled_end_time", "getScheduledendtime");
			attributesMap.put("actual_start_time", "getActualstarttime");
			attributesMap.put("actual_end_time", "getActualendtime");
			attributesMap.put("projected_on", "getProjectedend");
			attributesMap.put("created_time", "getCreatedtime");
			attributesMap.put("created_by", "getCreatedby");
			attributesMap.put("estimated_hours", "getEstimatedhours");
			attributesMap.put("actual_hours", "getActualtaskhours");
			attributesMap.put("estimated_cost", "getEstimatedcost");
			attributesMap.put("actual_cost", "getTot_taskhours_cost");
			attributesMap.put("change", "getChangeDetails");
			attributesMap.put("attachments", "getProjectAttachments");
			attributesMap.put("project_template", "getProjectTemplateID");
			attributesMap.put("requested_by", "getRequestedby");
			attributesMap.put("department", "getDepartmentId");
			// udf_fields is added only when at least one user-defined field is loaded.
			if(!udfMap.isEmpty()) {
				attributesMap.put("udf_fields", "getUDFFieldsAsJson");
			}
		}
		// Milestone counts are shown with either the milestone view permission or the project view
		// permission. The task count keys below are added with no permission check.
		if(getHasMilestoneViewPermission()||getHasProjectViewPermission()) {
			attributesMap.put("milestone_count", "getMileStonesCount");
			attributesMap.put("milestone_pending", "getUnClosedMileStoneCount");
			attributesMap.put("milestone_completed", "getClosedMileStoneCount");
		}
		attributesMap.put("task_count", "getTasksCount");
    	attributesMap.put("task_pending", "getUnClosedTaskCount");
    	attributesMap.put("task_completed", "getClosedTaskCount");
		return attributesMap;
	}
	public JSONObject getTransformedJSON() throws Exception{
		// Starts from the permission-filtered keys and drops "attachments", so no attachment API
		// call is made. ArrayList.remove is a no-op when the key is already absent.
		List<String> fields=new ArrayList<>(getAttributeGettersMap().keySet());
		fields.remove("attachments");
		return CustomTriggerUtil.getInstance().replaceValuesWithJSON("project",getFormAsJson(fields));
	}
	public JSONObject getTransformedJSONForAPI() throws Exception{
		// Also drops every count key and "change", so the API JSON holds only stored project
		// attributes and triggers no count or change lookups.
		List<String> fields=new ArrayList<>(getAttributeGettersMap().keySet());
		fields.remove("attachments");
		fields.remove("milestone_count");
		fields.remove("milestone_pending");
		fields.remove("milestone_completed");
		fields.remove("task_count");
		fields.remove("task_pending");
		fields.remove("task_completed");
		fields.remove("change");
		return CustomTriggerUtil.getInstance().replaceValuesWithJSON("project",getFormAsJson(fields));
	}
}
