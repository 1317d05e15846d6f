/*
 * Creates, views, updates, assigns and deletes project milestones, and answers lookups about them
 * such as titles, owners, task counts and mention targets. Web requests enter through
 * commonExecute, which reads the submitaction parameter and hands off to an instance method that
 * returns a forward name and reports problems as request messages. Add and update copy request
 * parameters into a MileStoneForm through the html-to-form map, check the form against project
 * settings in validateAndPreprocess, and store it through the DB-to-form map. They then write
 * history and queue notifications. After an update, postProcessPropagation shifts dependent
 * schedules and syncs actual times through the API as the system user. The singleton and the
 * static messageUtil are created together in getInstance, and both field maps must name the same
 * form properties.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotifyUtil;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.util.CustomTriggerUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.sdpod.v3api.utils.project.AutoCalculationUtil;
import com.calvodex.sdpod.v3api.utils.project.projectsettings.ProjectSettingOptions;
import com.calvodex.sdpod.v3api.utils.project.projectsettings.ProjectSettingsUtil;
import com.calvodex.servicedesk.comment.mentions.MentionsUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.history.util.HistoryUtil;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;
import com.calvodex.servicedesk.project.form.MileStoneForm;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Holds no per-request state: every method works only from its arguments, the request wrapper and
 * the database, so the one shared instance can serve concurrent requests.
 */
public class MileStoneUtil {

	private static Logger logger = Logger.getLogger(MileStoneUtil.class.getName());
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static MileStoneUtil mileStoneUtil = null;
	/**
	 * Assigned only inside getInstance, in the same step as the singleton, so it stays null until
	 * getInstance has run at least once.
	 */
	private static MessageUtil messageUtil  = null;
	
	/**
	 * Synchronized so that two first callers cannot each build an instance; both static fields are
	 * assigned inside the same guarded block.
	 */
	public static synchronized MileStoneUtil getInstance(){
		if(mileStoneUtil == null){
			mileStoneUtil = new MileStoneUtil();
			messageUtil = MessageUtil.getInstance();
		}
		
		return mileStoneUtil;
	}

	/**
	 * Maps lowercase request parameter names to MileStoneForm property names; add and update pass
	 * it to loadEntityhtmlTOJForm to copy submitted values into the form. A new milestone field
	 * needs an entry here and a matching entry in getMileStoneDBTOJForm, or it will be read from
	 * the request but never stored (or stored but never read).
	 */
	public Map getMileStonehtmlTOJForm() throws Exception{
		Map htmlTOJForm = new LinkedHashMap();

		htmlTOJForm.put("description"		,"Description");
		htmlTOJForm.put("actualendtime"		,"Actualendtime");
		htmlTOJForm.put("projectid"			,"Projectid");
		htmlTOJForm.put("milestoneid"		,"Milestoneid");
		htmlTOJForm.put("scheduledendtime"	,"Scheduledendtime");
		htmlTOJForm.put("createdby"			,"Createdby");
		htmlTOJForm.put("createddate"		,"Createddate");
		htmlTOJForm.put("scheduledstarttime","Scheduledstarttime");
		htmlTOJForm.put("title"				,"Title");
		htmlTOJForm.put("actualstarttime"	,"Actualstarttime");
		htmlTOJForm.put("statusid"			,"Statusid");	
		htmlTOJForm.put("projectedend"		,"Projectedend");	
		htmlTOJForm.put("priorityid"		,"Priorityid");
		htmlTOJForm.put("ownerid"			,"Ownerid");
		htmlTOJForm.put("milestoneindex"	,"Milestoneindex");
		htmlTOJForm.put("actualtaskhours"	,"Actualtaskhours");
		htmlTOJForm.put("estimatedhours"	,"Estimatedhours");

		return htmlTOJForm;
	}


	/**
	 * Maps "Table:COLUMN" keys to the same form property names used by getMileStonehtmlTOJForm, so
	 * a form can be copied to a DataObject and back. The description lives in MileStoneDescription
	 * while every other field lives in MileStoneDetails.
	 */
	public Hashtable getMileStoneDBTOJForm() throws Exception{
		Hashtable dbToJForm = new Hashtable();

		dbToJForm.put("MileStoneDescription:DESCRIPTION"   	,"Description");
		dbToJForm.put("MileStoneDetails:ACTUALENDTIME"		,"Actualendtime");
		dbToJForm.put("MileStoneDetails:PROJECTID"			,"Projectid");
		dbToJForm.put("MileStoneDetails:MILESTONEID"		,"Milestoneid");
		dbToJForm.put("MileStoneDetails:SCHEDULEDENDTIME"	,"Scheduledendtime");
		dbToJForm.put("MileStoneDetails:CREATEDBY"			,"Createdby");
		dbToJForm.put("MileStoneDetails:CREATEDDATE"		,"Createddate");
		dbToJForm.put("MileStoneDetails:SCHEDULEDSTARTTIME"	,"Scheduledstarttime");
		dbToJForm.put("MileStoneDetails:TITLE"				,"Title");
		dbToJForm.put("MileStoneDetails:ACTUALSTARTTIME"	,"Actualstarttime");
		dbToJForm.put("MileStoneDetails:STATUSID"			,"Statusid");	
		dbToJForm.put("MileStoneDetails:PROJECTEDEND"	    ,"Projectedend");	
		dbToJForm.put("MileStoneDetails:PRIORITYID"			,"Priorityid");
		dbToJForm.put("MileStoneDetails:OWNERID"			,"Ownerid");
		dbToJForm.put("MileStoneDetails:MILESTONEINDEX"		,"Milestoneindex");
		dbToJForm.put("MileStoneDetails:ACTUALTASKHOURS"	,"Actualtaskhours");
		dbToJForm.put("MileStoneDetails:ESTIMATEDHOURS"		,"Estimatedhours");

		// These two entries are not column mappings: they name the description table's MILESTONEID
		// column and the details table's MILESTONEID column, the same link used by the join in
		// getMileStoneDetailsSelectQuery.
		dbToJForm.put("uvhFKList"  		,new String[] { "MileStoneDescription:MILESTONEID" });
		dbToJForm.put("uvhPKColumn"     ,"MileStoneDetails:MILESTONEID");

		return dbToJForm;
	}

	/**
	 * Dispatches the milestone operation named by the submitaction parameter.
	 * @param request
	 * @return actionForward
	 * @throws Exception
	 */
	public static String commonExecute(SDRequestWrapper request) throws Exception{

		// Each branch below compares this value exactly; a missing or unknown value leaves the
		// default forward in place and does nothing.
		String submit		= request.getParameter("submitaction");
		request.getParameter("from");
		// Default forward, kept for unknown actions, for a refused NewMileStone and after any
		// exception.
		String actionForward	= "MileStoneList";

		try{
			// Both actions run the same add; addMileStone itself switches the forward back to the
			// list when SaveAndAddNew was used.
			if("AddNew".equals(submit) || "SaveAndAddNew".equals(submit)){
				actionForward = MileStoneUtil.getInstance().addMileStone(request);
		 	}else if("UpdateMileStone".equals(submit)){
		 		actionForward = MileStoneUtil.getInstance().updateMileStone(request);
			}else if("DeleteMileStone".equals(submit)){
				actionForward = MileStoneUtil.getInstance().deleteMileStone(request);		
		 	}else if("DeleteMileStoneViaApi".equals(submit)){
				actionForward = MileStoneUtil.getInstance().deleteMileStoneViaApi(request);
		 	}else if("ViewMileStone".equals(submit) || "EditMileStone".equals(submit)){		// NO I18N
		 		actionForward = MileStoneUtil.getInstance().viewMileStone(request);
		 	}else if("ViewMileStoneFromApi".equals(submit)){		// NO I18N
		 		actionForward = MileStoneUtil.getInstance().viewMileStoneFromApi(request);
		 	}else if("ViewMileStoneTasks".equals(submit)){		
		 		actionForward = "ViewMileStoneTasks";		
		 	}else if("NewMileStone".equals(submit)){
		 		// Check the user may add milestones to the project
		 		Boolean isPermitted = ProjectPermissionUtil.getInstance().isUserPermittedTo("AddMileStone",new Long(request.getParameter("projectid")),null,null);
				// Only the permission check runs here; a user without permission silently gets
				// MileStoneList, and a missing or non-numeric projectid throws
				// NumberFormatException into the catch below.
				if(isPermitted){
		 			actionForward = "AddMileStone";
				}
		 	}
		}catch(Exception e){
			e.printStackTrace();
			// Any exception from a branch becomes a request message and the forward falls back to
			// the milestone list.
			messageUtil.handleServiceDeskException(request,e);
			actionForward = "MileStoneList";
		}
		return actionForward;
	}

	/**
	 * Forming the Select Query : Milestone Details.
	 *
	 * @return SelectQueryImpl
	 * @throws Exception
	 */
	public SelectQueryImpl getMileStoneSelectQuery()throws Exception{
		// Base query for the details table: MILESTONEID is selected once with the alias
		// Milestoneid and again through the wildcard; getMileStoneDetailsSelectQuery and
		// getAssociatedMilestonesDO build on it.
		SelectQueryImpl milestoneQuery = new SelectQueryImpl(Table.getTable("MileStoneDetails"));
		milestoneQuery.addSelectColumn(Column.getColumn("MileStoneDetails", "MILESTONEID", "Milestoneid"));	//No I18N
		milestoneQuery.addSelectColumn(Column.getColumn("MileStoneDetails","*"));
		return milestoneQuery;
	}

	/**
	 * Forming the Select Query : Milestone Details joined with the description.
	 *
	 * @return SelectQueryImpl
	 * @throws Exception
	 */
	public SelectQueryImpl getMileStoneDetailsSelectQuery()throws Exception{
		SelectQueryImpl milestoneDetailsQuery = this.getMileStoneSelectQuery();
	
		// Joins the description rows on MILESTONEID so that one DataObject carries both tables,
		// which the DB-to-form map needs to fill Description.
		milestoneDetailsQuery.addJoin(new Join("MileStoneDetails","MileStoneDescription",new String[]{"MILESTONEID"},new String[]{"MILESTONEID"},1));	//No I18N
		milestoneDetailsQuery.addSelectColumn(Column.getColumn("MileStoneDescription","*"));
		return milestoneDetailsQuery;
	}

	/**
	 * This method adds a new Milestone to the project and returns the success status of the milestone creation
	 * @param request
	 * @return actionForward
	 * @throws Exception
	 */
	public String addMileStone(SDRequestWrapper request)throws Exception{
	 	// The forward becomes ViewMileStone only when every step succeeds; any failure is logged,
	 	// shown as a message and sends the user to ProjMileStoneList.
	 	String actionForward = "MileStoneList";

		try{
			
			// projectid must be a numeric string; otherwise NumberFormatException is raised and
			// handled by the catch below.
			Long projectid = new Long(request.getParameter("projectid"));
			Boolean isPermitted = ProjectPermissionUtil.getInstance().isUserPermittedTo("AddMileStone",projectid,null,null);
	       
			// Throwing here rather than returning lets the catch build the auth error message and
			// set the failure forward.
			if(!isPermitted){
				throw messageUtil.constructSDException("sdp.common.operation.autherror");
			}

			MileStoneForm milestoneForm = new MileStoneForm();
			SDFormUtil.getInstance().loadEntityhtmlTOJForm(milestoneForm, request,this.getMileStonehtmlTOJForm());

			// With neither a scheduled end nor a projected end given, the projection-changed flag
			// is cleared so triggerMileStoneNotifications adds no projection-changed notification
			// for the new milestone.
			if(milestoneForm.getScheduledendtime() == null && milestoneForm.getProjectedend() == null){
				milestoneForm.setIsProjectionChanged(false);
			}
			
			// Fills the generated milestoneid into the form, which the custom trigger and the
			// message below depend on.
			this.addMileStoneToDB(milestoneForm, request);

			request.setAttribute("MileStoneForm", milestoneForm);
			
			// The previous-state argument is null because the milestone did not exist before this
			// call.
			CustomTriggerUtil.getInstance().invokeCustomTrigger("milestone","MilestoneAdd", null, milestoneForm.getTransformedJSON(),"milestone", milestoneForm.getTransformedJSON()); // NO I18N

			messageUtil.loadMessageFromForm(request,milestoneForm);
			messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("success", "sdp.milestone.addnew.successmessage"));
			actionForward ="ViewMileStone";

		}catch(Exception e){
			logger.log(Level.SEVERE, "Error Occurred While Adding new Milestone : ",e);	//No I18N
			messageUtil.handleServiceDeskException(request, e);
			actionForward = "ProjMileStoneList";
		}
		
		// SaveAndAddNew overrides both the success forward and the failure forward, so the user
		// returns to the list either way.
		if("SaveAndAddNew".equals(request.getParameter("submitaction"))){
			actionForward = "MileStoneList";
		}

		return actionForward;
	}

	/**
	 * This is the main method that performs actual (db) milestone creation
	 * @param milestoneForm
	 * @param request
	 * @return milestoneForm
	 * @throws Exception
	 */
	public MileStoneForm addMileStoneToDB(MileStoneForm milestoneForm, SDRequestWrapper request) throws Exception {
		//validate the new owner
		this.checkIfUserAllowedToBeMilestoneOwner(milestoneForm);

		// A null previous form selects the add branch; depending on project settings it may reject
		// the add or widen the project schedule before the milestone row exists.
		validateAndPreprocess(null, milestoneForm, "AddMilestone", request);// NO I18N
		// The form is turned into a new DataObject using the DB-to-form map, then added so the
		// database assigns the new MILESTONEID.
		DataObject dob = SDFormUtil.getInstance().loadFormToDO(milestoneForm, this.getMileStoneDBTOJForm());
		dob = ResourcesUtil.getInstance().add(dob);
		// Copies the generated keys back into the form; the inline image step needs milestoneid
		// for its entity id and its path.
		SDFormUtil.getInstance().updateDOTOForm(dob, milestoneForm, this.getMileStoneDBTOJForm());
		// Runs only after the add because the path embeds the new milestone id, for example
		// /projects/10/milestones/42.
		InlineImageUtil.handleHTMLContent(dob, "milestone", milestoneForm.getMilestoneid(),"description",
				ServiceDeskUtil.getInstance().getUserId(), milestoneForm.getDescription(), "/projects/"+milestoneForm.getProjectid()+"/milestones/"+milestoneForm.getMilestoneid());
		// A second update stores whatever handleHTMLContent changed in the DataObject.
		ResourcesUtil.getInstance().update(dob);
		// Refreshes the form from the stored DataObject so history and notifications see the final
		// description.
		SDFormUtil.getInstance().updateDOTOForm(dob, milestoneForm, this.getMileStoneDBTOJForm());
		
		// History and notifications run last, after every write has succeeded, so a failed add
		// records neither.
		HistoryUtil.getInstance().createEntityHistory(null, milestoneForm, "milestone", "ADD", milestoneForm.getMilestoneid());

		//Notification trigger
		triggerMileStoneNotifications(milestoneForm);

        return milestoneForm;
	}

	/**
	 * This method will return all the info about the milestone chosen by the user.
	 * @param request
	 * @return actionForward
	 * @throws Exception
	 */
	public String viewMileStone(SDRequestWrapper request)throws Exception{
		String  actionForward = "ProjMileStoneList";

		try{
			// milestoneid must be a numeric string; a non-numeric value ends in the catch with
			// ProjMileStoneList.
			Long milestoneId = new Long(request.getParameter("milestoneid"));

			// Throws when no milestone row exists, which also ends in the catch.
			MileStoneForm form = this.getMileStoneDetails(milestoneId);
			// The forward is set to AuthError before throwing, and the catch does not reset it, so
			// the user lands on the auth error page.
			if(!form.getHasMilestoneViewPermission()){
				actionForward = "AuthError";
				throw messageUtil.constructSDException("sdp.common.operation.autherror");
			}

			request.setAttribute("MileStoneForm", form);
			actionForward="ViewMileStone";
		} catch(Exception e){
			logger.log(Level.SEVERE, "Error Occurred While Viewing MileStone : ",e);	//No I18N
			messageUtil.handleServiceDeskException(request, e);
		}

		return actionForward;
	}

	/**
	 * Wraps viewMileStone and adds an API success message whenever the view did not fall back to
	 * ProjMileStoneList.
	 */
	public String viewMileStoneFromApi(SDRequestWrapper request)throws Exception{	//NO I18N
		String  actionForward = this.viewMileStone(request);

		if(!"ProjMileStoneList".equals(actionForward)){
			messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.api.operation.success"));
		}

		return actionForward;
	}

	/**
	 * This method is used for updating the Milestone details
	 * @param request
	 * @return actionForward
	 * @throws Exception
	 */
	public String updateMileStone(SDRequestWrapper request)throws Exception{
		String  actionForward = "MileStoneList";

		try{
			Long milestoneId = new Long(request.getParameter("milestoneid"));

			// One DataObject feeds both forms below, so the previous and present snapshots start
			// from the same stored state.
			DataObject dob = this.getMileStoneDetailsDO(milestoneId);

			// Snapshot of the stored milestone before edits, passed to the custom trigger and to
			// postProcessPropagation to compute field diffs.
			MileStoneForm prevForm = this.getMileStoneDetails(milestoneId,dob);
			MileStoneForm presentForm = new MileStoneForm();
			// The present form first takes the stored values, and request parameters are loaded
			// over them only after the edit check.
			SDFormUtil.getInstance().updateDOTOForm(dob, presentForm,this.getMileStoneDBTOJForm());
			// Check assigned user has the rights to update.
			Boolean isPermitted = (presentForm.isEditable());
			// isEditable is read while the form still holds stored values, so the permission
			// depends on the stored milestone and not on submitted values.
			if(isPermitted){
				SDFormUtil.getInstance().loadEntityhtmlTOJForm(presentForm,request,this.getMileStonehtmlTOJForm());
				// Must run after the request values are loaded, so that an empty projectedend
				// submission can clear the stored value.
				updateProjectedEnd(presentForm,request.getParameter("projectedend"),dob);
				// Stores the changes; its own previous snapshot comes from dob before dob is
				// overwritten.
				this.updateMileStoneToDB(dob,presentForm, request);

				// The custom trigger receives the before and after JSON; it runs after storage but
				// before propagation.
				CustomTriggerUtil.getInstance().invokeCustomTrigger("milestone","MilestoneEdit", prevForm.getTransformedJSON(), presentForm.getTransformedJSON(),"milestone", presentForm.getTransformedJSON()); // NO I18N
				
				// Propagation runs after the update has been stored
				postProcessPropagation(prevForm, presentForm,request); // NO I18N
				
				// Messages collected on the form during validation are moved to the request before
				// the success message is considered.
				messageUtil.loadMessageFromForm(request,presentForm);

				// The success message is added only when no StatusMessage exists or it is a list;
				// any other object left there, such as a single message form, suppresses it.
				if(request.getAttribute("StatusMessage")== null || request.getAttribute("StatusMessage") instanceof ArrayList){
		    		messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.milestone.update.successmessage"));
				}

				// Reloads from the database because propagation may have changed stored values,
				// such as the scheduled end, through separate API updates.
				dob = this.getMileStoneDetailsDO(milestoneId);
				SDFormUtil.getInstance().updateDOTOForm(dob, presentForm,this.getMileStoneDBTOJForm());

				request.setAttribute("MileStoneForm", presentForm);
				actionForward = "ViewMileStone";
				
			}else{
				throw messageUtil.constructSDException("sdp.common.operation.autherror");
			}
		} catch(Exception e){
			// On any failure the user stays on the milestone view, flagged with isException,
			// showing the stored values reloaded below rather than the rejected input.
			actionForward="ViewMileStone";
			logger.log(Level.SEVERE, "Error Occurred While Updating MileStone : ",e);	//No I18N
			request.setAttribute("isException", true);
			messageUtil.handleServiceDeskException(request, e);
			// Reloads from the request parameter; if milestoneid itself was bad this call throws
			// again and the exception leaves the method.
			request.setAttribute("MileStoneForm", this.getMileStoneDetails(new Long(request.getParameter("milestoneid"))));
		}

		return actionForward;
	}

	/**
	 * Clears the projected end only when the user submitted an empty string and a value was
	 * stored; for example stored 1700 and submitted "" gives null, while a missing parameter
	 * leaves the form unchanged.
	 */
	private void updateProjectedEnd(MileStoneForm presentForm, String value , DataObject dob) throws DataAccessException{
		Object oldValue = dob.getFirstValue("MileStoneDetails", "PROJECTEDEND");
		if("".equals(value) && oldValue != null){
			presentForm.setProjectedend(null);
		}
	}
	
	/**
	 * @param dob
	 * @param presentForm
	 * @param request
	 * @throws Exception
	 */
	public MileStoneForm updateMileStoneToDB(DataObject dob, MileStoneForm presentForm, SDRequestWrapper request) throws Exception {
		// The previous snapshot must be taken before updateFormToDO writes the new values into the
		// same DataObject.
		MileStoneForm prevForm = new MileStoneForm();
		SDFormUtil.getInstance().updateDOTOForm(dob, prevForm,this.getMileStoneDBTOJForm());

		//validate assigned user
		if(!Objects.equals(presentForm.getOwnerid(), prevForm.getOwnerid())){
			// The owner is validated only when it changed, so an owner who has since left the
			// project's milestone user list does not block unrelated edits; Objects.equals treats
			// two nulls as equal.
			this.checkIfUserAllowedToBeMilestoneOwner(presentForm);
		}
		
		// Validation prior to updates
		validateAndPreprocess(prevForm, presentForm, "UpadteMilestone", request);// NO I18N
		
		// Writes the form into the existing DataObject and stores it, then handles inline images
		// and stores again, the same two-step order as in addMileStoneToDB.
		dob = SDFormUtil.getInstance().updateFormToDO(dob, presentForm,this.getMileStoneDBTOJForm());
		dob = ResourcesUtil.getInstance().update(dob);
		InlineImageUtil.handleHTMLContent(dob, "milestone", presentForm.getMilestoneid(),"description",
				ServiceDeskUtil.getInstance().getUserId(), presentForm.getDescription(), "/projects/"+presentForm.getProjectid()+"/milestones/"+presentForm.getMilestoneid());
		ResourcesUtil.getInstance().update(dob);
		SDFormUtil.getInstance().updateDOTOForm(dob, presentForm, this.getMileStoneDBTOJForm());
		HistoryUtil.getInstance().createEntityHistory(prevForm, presentForm, "milestone", "UPDATE", presentForm.getMilestoneid());

		// Must run before the notification call because it sets the change flags and previous
		// owner that triggerMileStoneNotifications reads.
		this.setMileStoneUpdates(prevForm, presentForm);
		//Notification trigger
		this.triggerMileStoneNotifications(presentForm);

        return presentForm;
	}

	/**
	 * Lets a null owner through; otherwise the owner id must be a key in the project's milestone
	 * user map.
	 */
	public void checkIfUserAllowedToBeMilestoneOwner(MileStoneForm mileStoneForm) throws Exception {
		if(mileStoneForm.getOwnerid() == null) { return; }
		Map milestoneUsersMap = ProjectPermissionUtil.getInstance().getMileStoneUserList(mileStoneForm.getProjectid());
		// A null or empty map rejects every owner, and the message carries the project id as its
		// only parameter.
		if(milestoneUsersMap == null || milestoneUsersMap.isEmpty() || !milestoneUsersMap.containsKey(mileStoneForm.getOwnerid())) {
			List paramsList = new LinkedList();
			paramsList.add(mileStoneForm.getProjectid());
			throw messageUtil.constructSDException("sdp.api.milestone.update.owner.invalid.failuremessage", paramsList);
		}
	}//End checkIfUserAllowedToBeMilestoneOwner

	/**
	 * This method is to delete MileStone.
	 * @param request
	 * @return actionForward
	 * @throws Exception
	 */
	public String deleteMileStoneViaApi(SDRequestWrapper request)throws Exception{
		// Returns ProjMileStoneList both on success and after a handled failure; only the request
		// messages differ.
		String  actionForward = "ProjMileStoneList";

		try{
			Long milestoneId = new Long(request.getParameter("milestoneid"));

			// Loading the milestone first throws when it does not exist and supplies the project
			// id and deletable flag.
			MileStoneForm form = this.getMileStoneDetails(milestoneId);
			Boolean isPermitted = form.isDeletable();
			if(isPermitted){
				this.handleMileStoneDeletion(form);
				// The inline image key here is "Milestone_" followed by the id, for example
				// Milestone_42.
				CommonUtil.getInstance().deleteDescriptionInlineImages("Project", form.getProjectid().toString(), "Milestone_"+milestoneId);
				messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.milestone.delete.successmessage"));
				
			}else{
				actionForward = "ProjMileStoneList";	
				throw messageUtil.constructSDException("sdp.common.operation.autherror");
			}
		}catch(Exception e){
			logger.log(Level.SEVERE, "Error Occurred While Deleting MileStone : ",e);	//No I18N
			messageUtil.handleServiceDeskException(request, e);
		}
        
		return actionForward;
	}

	/**
	 * This method is to delete Multiple MileStones.
	 * @param request
	 * @return actionForward
	 * @throws Exception
	 */
	public String deleteMileStone(SDRequestWrapper request)throws Exception{
		// Returns ProjMileStoneList, or MileStoneList when the from parameter is "project".
		String  actionForward = "ProjMileStoneList";
		String [] milestoneids = null;

		// Each checked box value must be a numeric milestone id.
		milestoneids = request.getParameterValues("checkbox");
		if("project".equals(request.getParameter("from"))){
			actionForward = "MileStoneList";
		}
		
		
		try{
			ArrayList failedList = new ArrayList();
			ArrayList successList = new ArrayList();
			// Milestones the user may not delete are collected and skipped; an exception on any
			// id, such as a missing milestone, stops the loop, and milestones already deleted stay
			// deleted.
			for(int i=0;i<milestoneids.length;i++){
				Long milestoneId = new Long(milestoneids[i]);

				MileStoneForm form = this.getMileStoneDetails(milestoneId);
				Boolean isPermitted = form.isDeletable();
				if(!isPermitted){
					failedList.add(milestoneId);
					continue;
				}else{
					this.handleMileStoneDeletion(form);
					successList.add(milestoneId);
					// The inline image key here joins "Milestone" and the id with the platform
					// file separator.
					CommonUtil.getInstance().deleteDescriptionInlineImages("Project", form.getProjectid().toString(), "Milestone"+File.separator+milestoneId);
				}
			}

			// One success message covers all deleted milestones, whatever their count.
			if(successList.size() >0){
				String [] taskStr  = {successList.toString()};
				messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.milestone.delete.successmessage"));
			}

			// The failure message lists refused ids in ArrayList form, for example [12, 15].
			if(failedList.size()>0){
				String [] taskStr = {failedList.toString()};
				messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.common.operation.autherror", taskStr));
			}

		}catch(Exception e){
			logger.log(Level.SEVERE, "Error Occurred While Deleting MileStone : ",e);	//No I18N
			messageUtil.handleServiceDeskException(request, e);
		}

		return actionForward;
	}

	/**
	 * Marks inline images as deleted first, then removes the rows matching the milestone id, then
	 * records history from the form loaded before deletion, which still holds the deleted values.
	 */
	public void handleMileStoneDeletion(MileStoneForm form)throws Exception{
			
			//Mark the inline images attached to this milestone as deleted
			InlineImageUtil.getInstance().markAssociatedFilesAsDeleted(form.getMilestoneid(),"milestone");
			
            Criteria crit = new Criteria(Column.getColumn("MileStoneDetails","MILESTONEID"),form.getMilestoneid(),0);

            ResourcesUtil.getInstance().delete(crit);
            
            HistoryUtil.getInstance().createEntityHistory(null, form, "milestone", "DELETE", form.getMilestoneid());
	}
	
	//get owner id for milestone
	public Long getMilestoneOwner(Long milestoneID) throws Exception {
		// Throws when the milestone does not exist; returns null only when the row exists with no
		// owner.
		Long ownerID	= null ;
		DataObject dob	= this.getMileStoneDetailsDO(milestoneID);
		Iterator itr	= dob.getRows("MileStoneDetails");
		if(itr.hasNext()) {
			Row row = (Row)itr.next();
			ownerID		= (Long)row.get("OWNERID");
		}
		return ownerID;
	}//End getMilestoneOwner
	
	/**
	 * Changes only the owner and reuses updateMileStoneToDB, so owner validation, history and the
	 * assign or reassign notifications all apply.
	 */
	public String assignMilestone(SDRequestWrapper request,Long milestoneId,Long ownerId) throws Exception{
		
		String  actionForward = "MileStoneList";

		try{
			DataObject dob  = this.getMileStoneDetailsDO(milestoneId);
			
			// Two separate forms are filled from the same DataObject so the previous snapshot is
			// not changed when the owner is replaced.
			MileStoneForm prevForm = new MileStoneForm();
			SDFormUtil.getInstance().updateDOTOForm(dob, prevForm, this.getMileStoneDBTOJForm());
			MileStoneForm presentForm = new MileStoneForm();
			SDFormUtil.getInstance().updateDOTOForm(dob, presentForm,this.getMileStoneDBTOJForm());
			
			presentForm.setOwnerid(ownerId);
			// Check assigned user has the privilege to update.
			Boolean isPermitted = (presentForm.isEditable());
			// A non-editable milestone returns MileStoneList without a message; the stored owner
			// is not changed.
			if(isPermitted){
				this.updateMileStoneToDB(dob,presentForm, request);
				request.setAttribute("MileStoneForm", presentForm);
				// StatusMessage, when set, must be a StatusMessageForm here. A warning left by the
				// update suppresses the success message.
				if(request.getAttribute("StatusMessage") == null || !"operation_warning".equals(((StatusMessageForm)(request.getAttribute("StatusMessage"))).getStatusType())){ // NO I18N
					messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.milestone.assign.successmessage"));
				}
			}else{
				return actionForward;
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Error Occurred While Assigning MileStone : ",e);	//No I18N
			messageUtil.handleServiceDeskException(request, e);
		}
		// Reached after success and after a handled exception, so both cases show the milestone
		// view.
		actionForward = "ViewMileStone";
		return actionForward;
	}

	/**
	 * This method is to get details for a Milestone.
	 * @param milestoneId
	 * @return MileStoneForm
	 * @throws Exception
	 */
	public MileStoneForm getMileStoneDetails(Long milestoneId)throws Exception{
		// Loads the milestone from the database; throws when it does not exist.
		return getMileStoneDetails(milestoneId, null);
	}

	public MileStoneForm getMileStoneDetails(Long milestoneId, DataObject dob)throws Exception{

		MileStoneForm form = new MileStoneForm();
		// A caller that already holds the DataObject passes it in to avoid a second query.
		if(dob == null){
			dob = this.getMileStoneDetailsDO(milestoneId);
		}
		SDFormUtil.getInstance().updateDOTOForm(dob, form,this.getMileStoneDBTOJForm());
		return form;
	}

	/**
	 * Never returns a DataObject without a MileStoneDetails row; an unknown id throws
	 * sdp.api.entity.donotexists instead.
	 */
	private DataObject getMileStoneDetailsDO(Long milestoneId)throws Exception{
		SelectQueryImpl sql = this.getMileStoneDetailsSelectQuery();
		sql.setCriteria(new Criteria(Column.getColumn("MileStoneDetails","MILESTONEID"),milestoneId,0));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        if(!dob.containsTable("MileStoneDetails")){	//NO I18N
        	throw messageUtil.constructSDException("sdp.api.entity.donotexists");
        }
        return dob;
	}
	
	/**
	 * Forming the Select Query
	 *
	 * @param projectArray
	 * @return SelectQueryImpl
	 * @throws Exception
	 */
	public SelectQueryImpl getMilestoneID_TitleSQL(Object[] projectArray)throws Exception{
		// Selects only id, project and title for the given projects, sorted by scheduled start,
		// and narrowed by the user's project list criteria when those exist.
		SelectQueryImpl milestoneQuery = new SelectQueryImpl(Table.getTable("MileStoneDetails"));
		milestoneQuery.addSelectColumn(Column.getColumn("MileStoneDetails", "MILESTONEID"));		//NO I18N
		milestoneQuery.addSelectColumn(Column.getColumn("MileStoneDetails", "PROJECTID"));			//NO I18N
		milestoneQuery.addSelectColumn(Column.getColumn("MileStoneDetails", "TITLE"));				//NO I18N

		Criteria crit = ProjectPermissionUtil.getInstance().getProjectListCriteria("MileStoneDetails"); //NO I18N
		Criteria crit1 = new Criteria(Column.getColumn("MileStoneDetails", "PROJECTID"), projectArray, 8);		//NO I18N
		milestoneQuery.addSortColumn(new SortColumn(Column.getColumn("MileStoneDetails", "SCHEDULEDSTARTTIME"), true));	//NO I18N
		// getProjectListCriteria may return null, and then the project filter is used on its own.
		if(crit==null)		{
			milestoneQuery.setCriteria(crit1);
		}
		else
		milestoneQuery.setCriteria(crit.and(crit1));
		return milestoneQuery;
	}
	
	public LinkedHashMap getMilestoneID_TitleMap(Object[] projectArray)throws Exception{
		// Neither extra map is filled in this form.
		return this.getMilestoneID_TitleMap(projectArray,null, null);
	}

	public LinkedHashMap getMilestoneID_TitleMap(Object[] projectArray,HashMap mileToProject, HashMap mileToTime)throws Exception{

		return this.getMilestoneID_TitleMap(this.getMilestoneID_TitleSQL(projectArray),mileToProject, mileToTime);
	}
	
	public LinkedHashMap getMilestoneID_TitleMapForProject(Long projectid,Boolean applyScopeCriteria, HashMap mileToTime)throws Exception{
		// The project id is passed as a one-element String array.
		SelectQuery sql = this.getMilestoneID_TitleSQL(new String[]{projectid.toString()});
		// applyScopeCriteria is unboxed here, so it must not be null.
		if(applyScopeCriteria){
			Criteria crit = ProjectPermissionUtil.getInstance().getProjectScopeCriteria("milestone","MileStoneDetails",projectid,null);
			// getCriteria is never null here because getMilestoneID_TitleSQL always sets a
			// criteria.
			sql.setCriteria(sql.getCriteria().and(crit));
		}
		return this.getMilestoneID_TitleMap(sql,null, mileToTime);
	}

	/**
	 * This method returns the milestone id to title map for the given query
	 * @param sql
	 * @param mileToProject
	 * @param mileToTime
	 * @return map of milestone ids to titles
	 */
	public LinkedHashMap getMilestoneID_TitleMap(SelectQuery sql,HashMap mileToProject, HashMap mileToTime)throws Exception{

		// Schedule columns are added only when a time map is requested, so rows carry start and
		// end only in that case.
		if(mileToTime != null){
			sql.addSelectColumn(Column.getColumn("MileStoneDetails", "SCHEDULEDSTARTTIME"));//NO I18N
			sql.addSelectColumn(Column.getColumn("MileStoneDetails", "SCHEDULEDENDTIME"));//NO I18N
		}
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		// Insertion order keeps the query's sort by scheduled start, for example ids 5, 3, 9 when
		// their starts ascend in that order.
		LinkedHashMap milestoneMap = new LinkedHashMap();

		Iterator itr       =dob.getRows("MileStoneDetails");		//No I18N

		while (itr.hasNext()){
			Row row = (Row) itr.next();
			milestoneMap.put(row.get("MILESTONEID"), row.get("TITLE"));						//NO I18N
			if(mileToProject != null){
				mileToProject.put(row.get("MILESTONEID"), row.get("PROJECTID"));			//NO I18N
			}
			// Called for each row even when mileToTime is null.
			GanttUtil.getInstance().setEntityToTimeForGantt(row,mileToTime,"MILESTONEID");	//NO I18N
		}
		return milestoneMap;
	}

	public String getMileStoneTitle(Long milestoneid) throws Exception
	{
		// Returns null when the milestone does not exist, otherwise the stored title as a string.
		SelectQueryImpl milestoneQuery = new SelectQueryImpl(Table.getTable("MileStoneDetails"));
		milestoneQuery.addSelectColumn(Column.getColumn("MileStoneDetails", "MILESTONEID"));		//NO I18N
		milestoneQuery.addSelectColumn(Column.getColumn("MileStoneDetails", "TITLE"));		//NO I18N
		milestoneQuery.setCriteria(new Criteria(Column.getColumn("MileStoneDetails","MILESTONEID"),		//NO I18N
									milestoneid,0));
		milestoneQuery.setRange(new Range(0,500));
		DataObject dob = DataAccessUtil.getInstance().get(milestoneQuery);

		if(!dob.containsTable("MileStoneDetails")){		//NO I18N
			return null;
		}
		else
		return dob.getFirstValue("MileStoneDetails", "TITLE").toString();	//NO I18N
	}
	
	private void setMileStoneUpdates(MileStoneForm prevForm,MileStoneForm updatedForm) throws Exception{
		// Copies the stored owner into the updated form as the previous owner, which reassign
		// notifications read.
		Long prevOwner = prevForm.getOwnerid();
		Long curOwner = updatedForm.getOwnerid();
		
		updatedForm.setPreviousOwner(prevOwner);
		// The owner flag is cleared when both owners are null or equal, for example 7 and 7; the
		// flag is left as set otherwise.
		if((curOwner == null && prevOwner == null) || (curOwner != null && curOwner.equals(prevOwner))){
			updatedForm.setIsOwnerChanged(false);	
		}

		Long prevStatus = prevForm.getStatusid();
		Long curStatus = updatedForm.getStatusid();

		// The status flag is cleared the same way when the status id is unchanged.
		if((curStatus == null && prevStatus == null) || (curStatus != null && curStatus.equals(prevStatus))){
			updatedForm.setIsStatusChanged(false);
		}

		Long prevStart = prevForm.getScheduledstarttime();
		Long prevEnd = prevForm.getScheduledendtime();

		Long curStart = updatedForm.getScheduledstarttime();
		Long curEnd = updatedForm.getScheduledendtime();

		Boolean startChanged = true, endChanged = true;

		// A start counts as changed only when a stored start existed and the new one differs or is
		// null: stored null to 1000 is not a change, stored 1000 to null is.
		if((prevStart == null) || (curStart != null && curStart.equals(prevStart))){
			startChanged = false;
		}

		if((prevEnd == null) || (curEnd != null && curEnd.equals(prevEnd))){
			endChanged = false;
		}

		// Only sets the schedule flag to true and never clears it.
		if(startChanged || endChanged){
			updatedForm.setIsScheduleChanged(true);
		}
		
		Long prevValue = prevForm.getProjectedend();
		Long curValue = updatedForm.getProjectedend();
		
		// The projection flag is cleared when both projected ends are null or equal.
		if((prevValue == null && curValue == null) || (curValue != null && curValue.equals(prevValue))){
			updatedForm.setIsProjectionChanged(false);	
		}
		
	}

	private void triggerMileStoneNotifications(MileStoneForm form) throws Exception{

		// Builds the list of notification types from the change flags; the list may end up empty
		// and is still passed to triggerNotification.
		ArrayList notTypes = new ArrayList();

	    // An owner change from 5 to 7 adds both the assign and the reassign types; a change from
	    // null to 7 adds only assign.
	    if(form.getIsOwnerChanged() && form.getOwnerid() != null){
	    	notTypes.add("Notify_MileStoneAssign");	//No I18N
	    }

	    if(form.getIsOwnerChanged() && form.getPreviousOwner() != null){
	    	notTypes.add("Notify_MileStoneReAssign");	//No I18N
	    }

		// Only a status change into the Closed status adds the close notification.
		if(form.getIsStatusChanged() && form.getStatusid().equals(ProjectConfigUtil.getInstance().getProjectStatusID("Closed"))){
			// A separate notification is issued when all milestones are closed
	    	notTypes.add("Notify_MileStoneClose");	//No I18N
	    	if(checkAsscoEntityAllMileClose(form)) {
	    		notTypes.add("Notify_AllMileStoneClose"); // No I18N
	    	}
	    }
        
	    // One schedule change queues two types, a project-level one and a milestone-level one.
	    if(form.getIsScheduleChanged()){
	    	notTypes.add("Notify_Project_MileStoneReScheduled");	//No I18N

	    	notTypes.add("Notify_MileStoneReScheduled");	//No I18N
	    }
	    if(form.getIsProjectionChanged()){
	    	notTypes.add("Notify_Project_MileStoneProjectionChanged");	//No I18N
	    }
 		logger.log(Level.FINE, "notTypes----> {0}",notTypes);
 		// The milestone id and form are handed to the project notification job.
 		NotifyUtil.getInstance().triggerNotification(form, "Milestone", notTypes,JobExecutorEnum.PROJECT_NOTIFICATION_JOB,form.getMilestoneid());// Project Notification Job
	}
	
	/**
	 * Checking whether all milestones of the form's project are closed
	 * 
	 * @param form
	 * @return Boolean
	 * @throws Exception
	 */
	private Boolean checkAsscoEntityAllMileClose(MileStoneForm form) throws Exception {
		
		// Returns true only when no milestone of the form's project matches the criterion that
		// pairs STATUSID with the Closed status id; any match gives false.
		Long closedStatus =  ProjectConfigUtil.getInstance().getProjectStatusID("Closed");
		Criteria crit = new Criteria(Column.getColumn("MileStoneDetails", "STATUSID"), closedStatus, 1);
		crit = crit.and(new Criteria(Column.getColumn("MileStoneDetails", "PROJECTID"), form.getProjectid(), 0));

		SelectQueryImpl sql = new SelectQueryImpl(new Table("MileStoneDetails"));
		sql.addSelectColumn(Column.getColumn("MileStoneDetails", "MILESTONEID"));
		sql.setCriteria(crit);
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		if(dob.containsTable("MileStoneDetails")){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Getting the list of associated milestones 
	 * 
	 * @param projectsList
	 * @return Returns the List of associated Milestone IDs
	 * @throws Exception
	 */
	public ArrayList getAssociatedMilestonesList(ArrayList projectsList) throws Exception
	{
		// Returns the ids of milestones in the given projects whose owner is the current user; an
		// empty result gives an empty list.
		ArrayList assocMilestones = new ArrayList();
		Long userId	= ServiceDeskUtil.getInstance().getUserId();

		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("MileStoneDetails"));
		sql.addSelectColumn(Column.getColumn("MileStoneDetails", "MILESTONEID"));
		sql.addSelectColumn(Column.getColumn("MileStoneDetails", "PROJECTID"));
		sql.addSelectColumn(Column.getColumn("MileStoneDetails", "OWNERID"));

		// Both filters must hold: owner equals the current user and the project is among
		// projectsList.
		Criteria crit = new Criteria(Column.getColumn("MileStoneDetails", "OWNERID"), userId, 0);

		sql.setCriteria(crit.and(new Criteria(Column.getColumn("MileStoneDetails", "PROJECTID"), projectsList.toArray(), 8)));

		DataObject dob = DataAccessUtil.getInstance().get(sql);
		if(dob.containsTable("MileStoneDetails"))
		{
			Row row;
			Iterator iter = dob.getRows("MileStoneDetails");
			
			while(iter.hasNext())
			{
				row = (Row) iter.next();
				assocMilestones.add(row.get("MILESTONEID"));	//No I18N
			}
		}
		
		return assocMilestones;
	}

	public Long getParentProjectID(Long milestoneID) throws Exception { 
		// A null id or an unknown milestone gives null rather than an exception.
		if(milestoneID == null) return null;
		Criteria crit		= new Criteria(Column.getColumn("MileStoneDetails", "MILESTONEID"), milestoneID, 0);
		DataObject dob		= DataAccessUtil.getInstance().get("MileStoneDetails", crit);
		if(dob.containsTable("MileStoneDetails")) {
			return (Long) dob.getFirstValue("MileStoneDetails", "PROJECTID");
		}else{
			return null;
		}
	}//End getParentProjectID
	
	public DataObject getAssociatedMilestonesDO(Long projectId) throws Exception {
		
		// Same columns and description join as getMileStoneDetailsSelectQuery, but filtered by
		// project, so the result may hold many milestone rows or none.
		SelectQueryImpl sql = getMileStoneSelectQuery();
		sql.addJoin(new Join("MileStoneDetails", "MileStoneDescription", new String[]{"MILESTONEID"}, new String[]{"MILESTONEID"}, 1));
		sql.addSelectColumn(Column.getColumn("MileStoneDescription", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("MileStoneDetails", "PROJECTID"), projectId, 0));
		
		return DataAccessUtil.getInstance().get(sql);
	}
	
	/**
	 * Get the All Task Count associated to Milestones.
	 * 
	 * @param milestoneList
	 * @return HashMap
	 * @throws Exception
	 */

	public HashMap getMilestoneTaskCounts(ArrayList milestoneList)throws Exception{
		
		HashMap map = new HashMap();
		// Two counts are fetched, one with the closed flag true and one with it false, each keyed
		// by milestone id.
		HashMap closedTaskMap = TaskSummaryUtils.getInstance().getTaskDataCount(milestoneList,"milestone",true); // NO I18N
		HashMap unclosedTaskMap = TaskSummaryUtils.getInstance().getTaskDataCount(milestoneList,"milestone",false); // NO I18N
		
		Long milestoneid = null;
		Long closedTaskCount =0L;
		Long unclosedTaskCount =0L;
		
		// Ids with no entry in a count map get "0"; for example id 7 with 3 closed tasks and no
		// open ones maps to ["3", "0"].
		for(int i=0;i<milestoneList.size();i++){
			milestoneid = (Long) milestoneList.get(i);
			
			closedTaskCount = (Long) closedTaskMap.get(milestoneid);
			unclosedTaskCount = (Long) unclosedTaskMap.get(milestoneid);
			
			if(closedTaskCount == null)closedTaskCount = 0L;
			if(unclosedTaskCount == null)unclosedTaskCount = 0L;
			
			map.put(milestoneid,new String[]{closedTaskCount.toString(),unclosedTaskCount.toString()});
		}
		
		return map;
	}
	
	public List getUsersToSelect(Long milestoneId,String searchTerm,String parentPath) throws Exception{
		// Returns project users matching the search term for the milestone's project, with the
		// milestone path prefixed to parentPath.
		List<Map> usersList = new ArrayList<Map>();
		MileStoneForm milestoneForm = getMileStoneDetails(milestoneId);
		Long projectID = milestoneForm.getProjectid();
		parentPath = "/milestones/"+milestoneId+parentPath; //No i18n
		usersList = ProjectUtil.getInstance().getUsersToSelect(searchTerm,null,projectID,parentPath); 
		Long owner = milestoneForm.getOwnerid();
		boolean ownerIsThere = false;
		// The owner is added when the search left them out but their name contains the search
		// term, ignoring case; for example a search for "ann" adds an owner named Joanna.
		if(owner != null){
			for(Map map : usersList){
				// Each user map's id is a string and is parsed before comparing with the owner id.
				if(Long.valueOf((String)map.get("id")).equals(owner)){//No i18n
					ownerIsThere = true;
					break;
				}
			}
			if(!ownerIsThere && HdServiceDeskUtil.getInstance().getUserName(owner).toLowerCase().contains(searchTerm.toLowerCase())){ 
				EntityBeanObject eob = UserAPIUtil.getInstance().getUserPartialData(owner, "user"); //No i18n
				// A JSON null profile picture is passed as null so the mentions helper builds the
				// picture object from nothing.
				eob.put("profile_pic",MentionsUtil.getInstance().getProficPicObj(eob.get("profile_pic") == JSONObject.NULL?null:eob.getJSONObject("profile_pic"), "/projects/"+projectID+parentPath)); //No i18n
				eob.put("image_token",InlineImageUtil.getInstance().getImageToken("user", owner, null)); //No i18n
				usersList.add(eob.toMap());
			}
			return usersList;
		}
		return usersList;
	}
	
	/**
	 *
	 * @param milestoneForm
	 * @return - returns the placeholders Project Owner and Milestone Owner, where set
	 */
	public List getPlaceholders(MileStoneForm milestoneForm) throws Exception{
		// Returns the localized Project Owner placeholder, then the Milestone Owner placeholder,
		// each only when that owner is set.
		List placeholders = new ArrayList();
		// A resource bundle for the current user is created before the localized strings are read;
		// the object itself is not kept.
		new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		if (milestoneForm.getProjectOwnerID() != null)  {placeholders.add(SDPAPIUtil.getI18NString("mentions.projectowner"));} // No i18n
		if (milestoneForm.getOwnerid() != null)	 {placeholders.add(SDPAPIUtil.getI18NString("mentions.milestoneowner"));} // No i18n
		return placeholders;
	}
	
	public boolean isMilestoneExists(Long milestoneId) throws Exception{
		SelectQueryImpl milestoneQuery = new SelectQueryImpl(Table.getTable("MileStoneDetails"));
		milestoneQuery.addSelectColumn(Column.getColumn("MileStoneDetails", "MILESTONEID"));		//NO I18N
		milestoneQuery.setCriteria(new Criteria(Column.getColumn("MileStoneDetails","MILESTONEID"),milestoneId,0));
		DataObject dob = DataAccessUtil.getInstance().get(milestoneQuery);
		if(!dob.containsTable("MileStoneDetails")){		//NO I18N
			return false;
		}
		else
		return true;
	}
	
	public String parsePlaceholders(String comment, Long milestoneId,
			List<Long> mentions, List<String> placeholders) throws Exception {
		// Collects placeholders that do not apply to this milestone so they can be stripped from
		// the comment.
		Map<String, List<String>> rejectedMap = new HashMap<String, List<String>>();
		MileStoneForm form = MileStoneUtil.getInstance().getMileStoneDetails(milestoneId);
		// A null placeholder list returns the comment unchanged and leaves mentions untouched.
		if(placeholders != null){
			List<String> projectplaceholders = getPlaceholders(form);
			for(String placeholder : placeholders){
				// Membership is checked exactly against the localized names, while the owner match
				// below ignores case.
				if(projectplaceholders.contains(placeholder)){
					Long userId =null;
					if(placeholder.equalsIgnoreCase(SDPAPIUtil.getI18NString("mentions.projectowner"))){
						userId = form.getProjectOwnerID();
					}else if(placeholder.equalsIgnoreCase(SDPAPIUtil.getI18NString("mentions.milestoneowner"))){
						userId = form.getOwnerid();
					}
					// Replaces the placeholder text with a mention of the resolved owner.
					comment = MentionsUtil.getInstance().replaceWithUser(comment, "placeholder", placeholder, userId);
					// Adds the owner to the caller's mentions list, so the list is changed in
					// place; duplicates are skipped.
					if(!mentions.contains(userId))
						mentions.add(userId);
				}else{
					if(!rejectedMap.containsKey("placeholder"))
						rejectedMap.put("placeholder", new ArrayList<String>());
					rejectedMap.get("placeholder").add(placeholder);
				}
			}
			// All rejected placeholders are removed from the comment in one pass.
			comment = MentionsUtil.getInstance().removeMentions(comment, rejectedMap);
		}
		return comment;
	}
	
	public List<String> getRejectedUsers(Long projectId, Long milestoneOwner, List<Long> mentions) throws Exception{
		List<String> rejectedUsersList = new ArrayList<String>();
		// An empty mentions list returns an empty result without any permission checks.
		if(mentions.isEmpty())
			return rejectedUsersList;
		for (Long id : mentions)
		{
			// Each mentioned user lacking ViewMileStone on this project and milestone owner is
			// rejected, reported by id string.
			if (!ProjectPermissionUtil.getInstance().isUserPermittedTo(id,"ViewMileStone",projectId, milestoneOwner, null))
				rejectedUsersList.add(id.toString());
		}
		return rejectedUsersList;
	}
	
	/**
	 * For propagating times to projects
	 * 
	 * @param startTimeObject
	 * @param endTimeObject
	 * @param projectId
	 * @throws Exception
	 */
	private void postProcessScheduleTimes(JSONObject startTimeObject,
			JSONObject endTimeObject, Long projectId) throws Exception {
		// Null time objects are treated as empty, and two empty objects mean no project change is
		// needed.
		if(startTimeObject == null) {
			startTimeObject = new JSONObject();
		}
		if(endTimeObject == null) {
			endTimeObject = new JSONObject();
		}
		if(startTimeObject.length() == 0 && endTimeObject.length() == 0) {
			return;
		}
		// Only a user who may edit the project may have its schedule widened; otherwise the
		// boundary exception is thrown straight away.
		if(ProjectPermissionUtil.getInstance().isUserPermittedTo("EditProject", projectId, null, null)){
			Object startTimeValue = startTimeObject.opt("new_value");    // no i18n
			Object endTimeValue = endTimeObject.opt("new_value");    // no i18n
			EntityBeanObject projectObj = EntityBeanUtil.getTempObject("project", projectId);
			// Only the sides that crossed a bound are sent; for example an empty end object
			// updates only scheduled_start_time with the start object's new_value.
			if(startTimeObject.length() != 0 && endTimeObject.length() != 0 ) {
				projectObj.putOpt("scheduled_start_time", new JSONObject().put("value", startTimeValue));  //No I18N
				projectObj.putOpt("scheduled_end_time",new JSONObject().put("value", endTimeValue));  //No I18N
			} else if(startTimeObject.length() != 0) {
				projectObj.putOpt("scheduled_start_time", new JSONObject().put("value", startTimeValue));  //No I18N
			} else if(endTimeObject.length() != 0) {
				projectObj.putOpt("scheduled_end_time",new JSONObject().put("value", endTimeValue));  //No I18N
			}
			HashMap transObj = new HashMap();
			transObj.put("propagation", true);  //No i18n
			// The project update runs as the system user with a propagation flag in the transient
			// map.
			APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("project", projectId, null, projectObj, HdServiceDeskUtil.getInstance().getSystemUser(), true, true, false, false,transObj, false, Boolean.FALSE); 
			// A failed project update is turned into the same boundary exception as a refused
			// permission.
			if(apiRequest.er.getFinalStatus().equals(MessageType.FAILED)) {
				AutoCalculationUtil.throwBoundaryException(startTimeObject, endTimeObject); // Throwing Boundary exception while propagating by overwriting
			}
		}else{
			AutoCalculationUtil.throwBoundaryException(startTimeObject, endTimeObject);
		}
	}
	
	/**
	 * This checks whether the schedule time crosses the project bounds.
	 * 
	 * @param prevForm
	 * @param updatedForm
	 * @param operation
	 * @param request nullable
	 * @throws Exception
	 */
	private void validateAndPreprocess(MileStoneForm prevForm, MileStoneForm updatedForm, String operation, SDRequestWrapper request) throws Exception {
		// Validation for add and update; each SDPAPIException escaping the branches reaches the
		// catch at the end.
		try{
			JSONObject startTimeObject = null, endTimeObject = null;
			Entity entity = Entity.getByName("milestone");	//No I18N
			Entity parentEntity = Entity.getByName("project");	//No I18N
			Long milestoneId = updatedForm.getMilestoneid();
			Long projectId = updatedForm.getProjectid();
			
			// The updated form is turned into an API bean so its values can be compared with
			// settings and with the previous form.
			EntityBeanObject newJSON = EntityBeanObject.getNewBeanObject(entity, updatedForm.getTransformedJSONForAPI());
			Long closeStatusID = ProjectConfigUtil.getInstance().getProjectStatusID("Closed");	//NO I18N
			
			if("AddMilestone".equals(operation)){	//NO I18N
				
				// With operations on closed records disallowed, adding to a project whose status
				// is not valid is rejected.
				if(!ProjectSettingsUtil.isProjectSettingOn(projectId,ProjectSettingOptions.OPERATIONS_ON_CLOSED_STATUS) && (!ProjectSettingsUtil.isEntityStatusValid(parentEntity, projectId))) {
					List paramsList = new LinkedList();
					paramsList.add("project");															// NO I18N
					throw messageUtil.constructSDException("project.validation.onclose.parent.error", paramsList);
				}
				
				// When open children under a closed parent are not allowed and the project is
				// closed, a new milestone must have a completed status; otherwise the add is
				// rejected.
				if(!ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.ALLOW_CLOSING_PARENT_IF_CHILDREN_OPEN) &&  (closeStatusID.equals(ProjectSettingsUtil.getValueForFields(parentEntity, projectId,parentEntity.getFieldByName("status")).optLong("status"))) 			// NO I18N
						&& !com.calvodex.sdpod.v3api.utils.project.ProjectUtil.getInstance().isCompletedStatus(newJSON.optJSONObject("status").getLong("id"))){													//NO I18N
					List paramsList = new LinkedList();
					paramsList.add("project");																		//NO I18N
					throw messageUtil.constructSDException("project.validation.close.parent.child.error2", paramsList);					
				}
				
				// Bound checks run only under strict project management and only when a scheduled
				// start or end was given.
				if(ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.STRICT_PROJECT_MANAGEMENT)) {
					if(updatedForm.getScheduledstarttime() != null || updatedForm.getScheduledendtime() != null) {
						try {
							JSONObject preProcessedTimes = AutoCalculationUtil.preProcessTimes(newJSON.opt("scheduled_start_time"), newJSON.opt("scheduled_end_time"));
							JSONObject boundaryResult = AutoCalculationUtil.isTimeBound(preProcessedTimes.put("id", milestoneId), entity, parentEntity, projectId);
							startTimeObject = boundaryResult.optJSONObject("startTimeObject");	//NO I18N
							endTimeObject = boundaryResult.optJSONObject("endTimeObject");		//NO I18N
							// May widen the project to cover the milestone, or throw a boundary
							// exception that the catch below reports.
							postProcessScheduleTimes(boundaryResult.optJSONObject("startTimeObject"),boundaryResult.optJSONObject("endTimeObject"),projectId);
						} catch(SDPAPIException e) {
							// With a null request the exception is dropped here and the add
							// continues.
							if(request != null) {
								String errMessage = e.getMessage();
								if(errMessage != null) {
									throw messageUtil.constructSDException(errMessage);
								} else {
									List paramsList = new LinkedList();
									if(e.getErrorCode() == APICodes.CodeEnum.SCHEDULE_START_OUT_OF_BOUND.getCode()) {
										paramsList.add(startTimeObject.optString("entity"));  //NO I18N
										paramsList.add(startTimeObject.optString("display_value"));  //NO I18N
										// An id of 0 in the bound object is shown as "-" in the
										// message.
										paramsList.add(startTimeObject.optLong("id") != 0 ? startTimeObject.optString("id") : "-");	//NO I18N
										throw messageUtil.constructSDException("project.validation.starttimebound", paramsList);
									} else if (e.getErrorCode() == APICodes.CodeEnum.SCHEDULE_END_OUT_OF_BOUND.getCode() && endTimeObject.length() != 0) {
										paramsList.add(endTimeObject.optString("entity"));  //NO I18N
										paramsList.add(endTimeObject.optString("display_value")); //NO I18N
										paramsList.add(endTimeObject.optLong("id") != 0 ? endTimeObject.optString("id") : "-");	//NO I18N
										throw messageUtil.constructSDException("project.validation.endtimebound", paramsList);
									}
								}
							}
						}
					}
				}
			}else if("UpadteMilestone".equals(operation)){	//NO I18N
				// The update branch compares the stored form and the updated form field by field;
				// the operation string must match the one passed from updateMileStoneToDB exactly.
				EntityBeanObject oldJSON = EntityBeanObject.getNewBeanObject(entity, prevForm.getTransformedJSONForAPI());
				Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldJSON, newJSON);
				
				// When the form holds an actual end time but the request sent none, that value
				// came from storage rather than the user, so it is dropped from the diff.
				if(diff != null && updatedForm.getActualendtime() != null && (request.getParameter("actualendtime")== null || request.getParameter("actualendtime").equals(""))){
					diff.remove("actual_end_time"); // When actual_end_time added to the form object with timestamp 
				}
				
				// Computed before the checks below use the diff, and used later to decide whether
				// the start is left out of the top-down check.
				boolean isScheduleStartChanged = ProjectUtil.getInstance().isScheduleChangedInDiff(diff, oldJSON, newJSON, "scheduled_start_time");
				
				// With operations on closed records disallowed, the milestone's own closed state
				// is checked against the diff, then the project's state.
				if(!ProjectSettingsUtil.isProjectSettingOn(projectId,ProjectSettingOptions.OPERATIONS_ON_CLOSED_STATUS)){
					ProjectSettingsUtil.validateOperationOnClosedStatus(entity, milestoneId, diff);
					if(!ProjectSettingsUtil.isEntityStatusValid(parentEntity, projectId)) {
						List paramsList = new LinkedList();
						paramsList.add("project");															// NO I18N
						throw messageUtil.constructSDException("project.validation.onclose.parent.error", paramsList);
					}
				}
				
				// Parent and child status rules run only when the status actually changed and open
				// children under a closed parent are not allowed.
				if(diff.containsKey("status") && !ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.ALLOW_CLOSING_PARENT_IF_CHILDREN_OPEN)) {
					
					// Reopening a milestone, completed to not completed, inside a closed project
					// is rejected.
					if((closeStatusID.equals(ProjectSettingsUtil.getValueForFields(parentEntity, projectId,parentEntity.getFieldByName("status")).optLong("status"))) // NO I18N
							&& com.calvodex.sdpod.v3api.utils.project.ProjectUtil.getInstance().isCompletedStatus((Long)diff.get("status").getOldValue()) // NO I18N
							&& !com.calvodex.sdpod.v3api.utils.project.ProjectUtil.getInstance().isCompletedStatus((Long)diff.get("status").getNewValue())){			// NO I18N

						List paramsList = new LinkedList();
						paramsList.add("project");																			//NO I18N
						throw messageUtil.constructSDException("project.validation.close.parent.child.error", paramsList);
					}
					
					FieldDiff statusFieldDiff = diff.get("status");
					try {
						// Closing the milestone, any status to Closed, requires its children to be
						// closed; only the deny code with a request is reported, other codes are
						// swallowed here.
						if ((!closeStatusID.equals((Long) statusFieldDiff.getOldValue()) && closeStatusID.equals((Long) statusFieldDiff.getNewValue()))){	 //NO I18N
							ProjectSettingsUtil.validateChildrenStatus(entity, milestoneId);
						}
					} catch (SDPAPIException e) {
						if (e.getErrorCode() == APICodes.CodeEnum.DENY_CLOSING_PARENT_IF_CHILDREN_OPEN.getCode() && request != null) {
							List paramsList = new LinkedList();
							paramsList.add("milestone");															// NO I18N
							throw messageUtil.constructSDException("project.validation.close.parent.error", paramsList);
						}
					}
				}
				
				if(diff != null && ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.STRICT_PROJECT_MANAGEMENT)) {
					try {
						// True when either the stored or the updated scheduled start is missing.
						boolean isScheduleStartNull = prevForm.getScheduledstarttime() == null || updatedForm.getScheduledstarttime() == null;
						FieldDiff start_time = diff.get("scheduled_start_time");
						FieldDiff end_time = diff.get("scheduled_end_time");
						FieldDiff updated_start_time = start_time;
						// With top-bottom auto scheduling and a real start change, the start is
						// left out of the top-down check because postProcessPropagation shifts
						// children instead.
						if(ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.TOP_BOTTOM_AUTO_SCHEDULING) && isScheduleStartChanged && !isScheduleStartNull) { // No I18N
							updated_start_time = null;
						}
						// The top-down check compares the new times against the milestone's
						// children.
						if((updated_start_time != null && updatedForm.getScheduledstarttime() != null) || (end_time != null && updatedForm.getScheduledendtime() != null)) {
							JSONObject preProcessedTimes = AutoCalculationUtil.preProcessTimes(updated_start_time, end_time, false);
							JSONObject boundaryResult = AutoCalculationUtil.isTimeBoundTopDown(preProcessedTimes.put("id", milestoneId), entity, milestoneId);
							startTimeObject = boundaryResult.optJSONObject("startTimeObject"); // No I18N
							endTimeObject = boundaryResult.optJSONObject("endTimeObject"); // No I18N
							AutoCalculationUtil.postProcessScheduledTimes(startTimeObject, endTimeObject, false, true);
						}
						// The bottom-up check compares the new times against the project and may
						// widen it through postProcessScheduleTimes.
						if((start_time != null && updatedForm.getScheduledstarttime() != null) || (end_time != null && updatedForm.getScheduledendtime() != null)) {
							JSONObject preProcessedTimes = AutoCalculationUtil.preProcessTimes(start_time, end_time, false);
							JSONObject boundaryResult = AutoCalculationUtil.isTimeBound(preProcessedTimes.put("id", milestoneId), entity, parentEntity, projectId);
							postProcessScheduleTimes(boundaryResult.optJSONObject("startTimeObject"),boundaryResult.optJSONObject("endTimeObject"),projectId);
						}
					} catch(SDPAPIException e) {
						// As in the add branch, a null request drops the exception and the update
						// continues.
						if(request != null) {
							String errMessage = e.getMessage();
							if(errMessage != null) {
								throw messageUtil.constructSDException(errMessage);
							} else {
								List paramsList = new LinkedList();
								if(e.getErrorCode() == APICodes.CodeEnum.SCHEDULE_START_OUT_OF_BOUND.getCode()) {
									paramsList.add(startTimeObject.optString("entity"));  //NO I18N
									paramsList.add(startTimeObject.optString("display_value"));  //NO I18N
									paramsList.add(startTimeObject.optString("id"));  //NO I18N
									throw messageUtil.constructSDException("project.validation.starttimebound", paramsList);
								} else if (e.getErrorCode() == APICodes.CodeEnum.SCHEDULE_END_OUT_OF_BOUND.getCode()) {
									paramsList.add(endTimeObject.optString("entity"));  //NO I18N
									paramsList.add(endTimeObject.optString("display_value")); //NO I18N
									paramsList.add(endTimeObject.optString("id"));  //NO I18N
									throw messageUtil.constructSDException("project.validation.endtimebound", paramsList);
								}
							}
						}	
					}
				}
				
				// Closing the milestone with children auto close enabled closes its children now;
				// if some fail, a warning is added when tasks failed, and the update still
				// continues.
				if(diff != null && diff.containsKey("status")){		//NO I18N
				    FieldDiff statusFieldDiff = diff.get("status");		//NO I18N
				    
					if(!closeStatusID.equals((Long)statusFieldDiff.getOldValue()) && closeStatusID.equals((Long)statusFieldDiff.getNewValue()) // NO I18N
							&& ProjectSettingsUtil.isProjectSettingOn(projectId,ProjectSettingOptions.CHILDREN_AUTO_CLOSE)) { //NO I18N
						JSONObject isAutoCloseObject = AutoCalculationUtil.autoCloseChildren(projectId, entity, milestoneId);
						if(!isAutoCloseObject.optBoolean("isSuccess")){ // NO I18N
							if(isAutoCloseObject.optBoolean("isTaskCloseFailed")){	// NO I18N
								messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("warning", "projects.settings.taskclosure"));	// NO I18N
							}
							logger.log(Level.INFO, "Some of the child entities cannot be closed while closing the parent");	//NO I18N
						}
					}
				}
			}
		} catch(SDPAPIException e) {
			// Only the closed-status code is turned into a message exception; every other
			// SDPAPIException reaching this point is swallowed.
			if(e.getErrorCode() == APICodes.CodeEnum.OPERATIONS_ON_CLOSED_STATUS.getCode()) {
				throw messageUtil.constructSDException("project.validation.onclose.error");
			}
		}
			
	}
	
	// Processes the propagation related operations after the update
	private void postProcessPropagation(MileStoneForm prevForm, MileStoneForm updatedForm, SDRequestWrapper request) throws Exception {
		// Runs after the update is stored; diffs the stored snapshot against the saved form to
		// shift schedules and sync actual times through the API.
		JSONObject startTimeObject = null, endTimeObject = null;
		Entity entity = Entity.getByName("milestone");	//No I18N
		Entity parentEntity = Entity.getByName("project");	//No I18N
		Long milestoneId = updatedForm.getMilestoneid();
		Long projectId = updatedForm.getProjectid();
		
		EntityBeanObject newJSON = EntityBeanObject.getNewBeanObject(entity, updatedForm.getTransformedJSONForAPI());
		EntityBeanObject oldJSON = EntityBeanObject.getNewBeanObject(entity, prevForm.getTransformedJSONForAPI());
		
		Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldJSON, newJSON);
		boolean isScheduleStartChanged = ProjectUtil.getInstance().isScheduleChangedInDiff(diff, oldJSON, newJSON, "scheduled_start_time");
		// True when either the previous or the new scheduled start is missing.
		boolean isScheduleStartNull = prevForm.getScheduledstarttime() == null || updatedForm.getScheduledstarttime() == null;
		
		// Top-bottom propagation needs the setting, a real start change and both starts present.
		if(diff != null && ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.TOP_BOTTOM_AUTO_SCHEDULING) && isScheduleStartChanged && !isScheduleStartNull) {
			Long durationDiff = 0l;
			// The shift is the new start minus the old start; for example 1000 to 4000 gives 3000.
			if(newJSON.optJSONObject("scheduled_start_time") != null && oldJSON.optJSONObject("scheduled_start_time") != null) {  // No I18N
				durationDiff = newJSON.optJSONObject("scheduled_start_time").optLong("value") - oldJSON.optJSONObject("scheduled_start_time").optLong("value"); // No I18N
			}
			// An end the user did not change moves by the same shift, so a stored end of 9000
			// becomes 12000.
			if(diff.get("scheduled_end_time") == null && updatedForm.getScheduledendtime() != null) {   // No I18N
				updatedForm.setScheduledendtime(updatedForm.getScheduledendtime() + durationDiff); 
			}
			try {
			if(ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.STRICT_PROJECT_MANAGEMENT)) {
					// An explicitly changed, non-zero end is checked against the children with the
					// shift applied, and a returned new value replaces the form's end.
					if (diff.get("scheduled_end_time") != null && newJSON.optJSONObject("scheduled_end_time") != null && newJSON.optJSONObject("scheduled_end_time").optLong("value") != 0L) {  // No I8N
						JSONObject preProcessedTimes = AutoCalculationUtil.preProcessTimes(null, diff.get("scheduled_end_time"), false); // No I18N
						JSONObject boundaryResult = AutoCalculationUtil.isTimeBoundTopDown(preProcessedTimes.put("id", updatedForm.getMilestoneid()), entity, milestoneId, durationDiff);
						endTimeObject = boundaryResult.optJSONObject("endTimeObject"); // No I18N
						if(endTimeObject.length() != 0) {
								updatedForm.setScheduledendtime(endTimeObject.get("new_value")); // No I18N
						}
					}
					// Without an end, the project's scheduled end serves as the upper bound for
					// the top-down check.
					if(newJSON.optJSONObject("scheduled_end_time") == null || newJSON.optJSONObject("scheduled_end_time").optLong("value") == 0L) {  // No I18N
						Field[] fields = AutoCalculationUtil.getParentFieldsToCheckBound(parentEntity);
						JSONObject parentTimes = ProjectSettingsUtil.getValueForFields(parentEntity, projectId, fields);
						JSONObject boundaryResult = AutoCalculationUtil.isTimeBoundTopDown(new JSONObject().put("startTime", 0l).put("endTime", parentTimes.optLong("scheduled_end_time")), entity, milestoneId, durationDiff);  // No I18N
						startTimeObject = boundaryResult.optJSONObject("startTimeObject"); // No I18N
						postProcessScheduleTimes(boundaryResult.optJSONObject("startTimeObject"),boundaryResult.optJSONObject("endTimeObject"),projectId);
					}
					// The final check puts the possibly shifted start and end against the project
					// and may widen it.
					JSONObject preProcessedTimes = new JSONObject().put("startTime", updatedForm.getScheduledstarttime()).put("endTime", updatedForm.getScheduledendtime());  // No I18N
					JSONObject boundaryResult = AutoCalculationUtil.isTimeBound(preProcessedTimes.put("id", updatedForm.getMilestoneid()), entity, parentEntity, projectId);
					startTimeObject = boundaryResult.optJSONObject("startTimeObject"); // No I18N
					postProcessScheduleTimes(boundaryResult.optJSONObject("startTimeObject"),boundaryResult.optJSONObject("endTimeObject"),projectId);
				}
				// The resulting end is written back through the API as the system user, marked as
				// top-bottom propagation; a failure is only logged.
				EntityBeanObject milestoneObj = EntityBeanUtil.getTempObject("milestone", milestoneId);  // No I18N
				milestoneObj.putOpt("scheduled_end_time", new JSONObject().put("value", updatedForm.getScheduledendtime()));  //No I18N
				HashMap transientMap = new HashMap();
				transientMap.put("topbottom_propagation", true);  // No i18n
				String path = "/projects/"+projectId+"/milestones/"+milestoneId;    // No I18N
				APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("milestone", milestoneId, path, milestoneObj, HdServiceDeskUtil.getInstance().getSystemUser(), true, true, false, false,transientMap, false, Boolean.FALSE);
				if(apiRequest.er.getFinalStatus().equals(MessageType.FAILED)) {
					logger.log(Level.INFO, "Scheduled end time of MileStone {0} cannot be updated in topbottom propagation", milestoneId);  //No I18N
				}
	
		
			}catch(SDPAPIException e) {
				// With a request, a bound error cancels child shifting by zeroing the shift and is
				// shown as a message rather than thrown, unless the exception carries its own
				// message; with a null request it is swallowed and the shift stays.
				if(request != null) {
					durationDiff = 0l;
					String errMessage = e.getMessage();
					if(errMessage != null) {
						throw messageUtil.constructSDException(errMessage);
					} else {
						List paramsList = new LinkedList();
						if(e.getErrorCode() == APICodes.CodeEnum.SCHEDULE_START_OUT_OF_BOUND.getCode()) {
							paramsList.add(startTimeObject.optString("entity"));  //NO I18N
							paramsList.add(startTimeObject.optString("display_value"));  //NO I18N
							paramsList.add(startTimeObject.optString("id"));  //NO I18N
							messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("error", "project.validation.starttimebound", paramsList));
						} else if (e.getErrorCode() == APICodes.CodeEnum.SCHEDULE_END_OUT_OF_BOUND.getCode()) {
							paramsList.add(endTimeObject.optString("entity"));  //NO I18N
							paramsList.add(endTimeObject.optString("display_value")); //NO I18N
							paramsList.add(endTimeObject.optString("id"));  //NO I18N
							messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("error", "project.validation.endtimebound", paramsList));
						}
					}
				}	
			}
			// A non-zero shift moves the children by the same amount; hasChildren is read from the
			// same map passed to the propagation call.
			if(durationDiff != 0l) {
				HashMap transientMap = new HashMap();
				transientMap.put("parentHistoryId", updatedForm.getParentHistoryId());				
				AutoCalculationUtil.propagateScheduleTimeTopBottom(entity, milestoneId, projectId, durationDiff, null, transientMap);
				com.calvodex.sdpod.v3api.utils.project.ProjectUtil.getInstance().updateHasChildren(updatedForm.getParentHistoryId(), (Boolean)transientMap.get("hasChildren"));
			}
		}
		// Status changes trigger extra API updates run as the system user with the propagation
		// flag.
		if(diff != null && diff.containsKey("status")){		//NO I18N
			String path = "/projects/"+projectId+"/milestones/"+milestoneId;
			FieldDiff statusFieldDiff = diff.get("status");		//NO I18N
			HashMap transientMap = new HashMap();
		    transientMap.put("propagation", true);  // No i18n
			Long closeStatusID = ProjectConfigUtil.getInstance().getProjectStatusID("Closed");	//NO I18N
			// Reopening, Closed to another status, clears actual_end_time to JSON null when the
			// clear-on-reopen setting is on.
			if(closeStatusID.equals((Long)statusFieldDiff.getOldValue()) && !closeStatusID.equals((Long)statusFieldDiff.getNewValue())){ // NO I18N
				if(ProjectSettingsUtil.isProjectSettingOn(projectId,ProjectSettingOptions.CLEAR_ACTUAL_TIME_COST_ON_REOPEN)){
					EntityBeanObject milestoneObj = EntityBeanUtil.getTempObject("milestone", milestoneId);  //No I18N
					milestoneObj.put("actual_end_time",new JSONObject().put("value",JSONObject.NULL));// No I18N
					SDPAPIUtil.invokeUpdateAPI("milestone", milestoneId, path, milestoneObj, HdServiceDeskUtil.getInstance().getSystemUser(), true, true, false, false,transientMap, false, Boolean.FALSE);
				}
			}  else if(!closeStatusID.equals((Long)statusFieldDiff.getOldValue()) && closeStatusID.equals((Long)statusFieldDiff.getNewValue())
					&& ProjectSettingsUtil.isProjectSettingOn(projectId,ProjectSettingOptions.ACTUAL_TIME_BOTTOM_UP)){// No I18N
				// Closing with bottom-up actual time recomputes hours and cost from the children
				// before writing actual_hours.
				JSONObject computedHoursAndCost = AutoCalculationUtil.fetchChildrenHoursAndCost(entity, milestoneId, projectId);
				AutoCalculationUtil.updateActualTime(entity, milestoneId, projectId);
				// actual_hours is toalTimeSpent divided by 3600000 with integer truncation, for
				// example 5400000 gives 1; a zero total writes nothing.
				if(computedHoursAndCost.optLong("toalTimeSpent")!= 0L){
					EntityBeanObject milestoneObj = EntityBeanUtil.getTempObject("milestone", milestoneId);  //No I18N
					milestoneObj.put("actual_hours", computedHoursAndCost.getLong("toalTimeSpent")/3600000l);// No I18N
					SDPAPIUtil.invokeUpdateAPI("milestone", milestoneId, path, milestoneObj, HdServiceDeskUtil.getInstance().getSystemUser(), true, true, false, false,transientMap, false, Boolean.FALSE);
				}
			}
		}
	}
}
