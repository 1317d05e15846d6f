/*
 * Restores the submitting user's helpdesk and login credential on the worker thread for a
 * scheduled service-desk job, prebuilds the entity data a notification needs into the job's object
 * store, and clears that thread state once the job completes. preExecute sets context from
 * CURRENT_HELPDESKID and LOGGED_IN_USER_CREDENTIAL_JSON. loadJobInputObjectStore repeats that
 * setup if the thread lacks it, then branches on ENTITY_NAME and NOTIFY_FROM to fetch records that
 * subclasses read in execute. A failed load sets isJobExecutionFailed, which deleteJobOnComplete
 * reads to decide how much thread-local state to remove.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobExecutorImpl;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobSchedulerUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.bean.CommentBean;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.changes.listener.ChangeApprovalListener;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;
import com.calvodex.servicedesk.project.form.MileStoneForm;
import com.calvodex.servicedesk.project.form.ProjectForm;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class SDPJobExecutorImpl extends JobExecutorImpl {

	/**
	 * Set only when loadJobInputObjectStore(JobInfoObject) catches an exception;
	 * deleteJobOnComplete then removes just the helpdesk instead of clearing MDHThreadLocal
	 * entirely.
	 */
	private Boolean isJobExecutionFailed = Boolean.FALSE;
	public SDPJobExecutorImpl(JobInfoObject jobInfoObject) {
		super(jobInfoObject);
		logger.log(Level.INFO,"Constructor called for job Id: {0}",this.jobInfoObject.getJobId());
		// The module name must match a JobExecutorEnum constant, otherwise valueOf throws and the
		// catch falls back to the SDP executor default. That fallback calls super directly,
		// skipping this class's range check, while the configured value goes through it.
		try {
			//Try to assign configuration related default value from this method
			setTimeOutInMilliSeconds(JobSchedulerUtil.getJobModuleExecutorTimeOutInMilliSeconds(JobExecutorEnum.valueOf(jobInfoObject.getModuleName())));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while setting timeout for the job", e);
			super.setTimeOutInMilliSeconds(JobSchedulerUtil.getSDPExecutorThreadTimeoutInSeconds());
		}
	}

	
	@Override
	public void preExecute() throws Exception {
	 	super.preExecute();
		// Helpdesk errors are swallowed inside setCurrentHelpDeskIdInThread, but credential lookup
		// errors propagate out of preExecute.
		setCurrentHelpDeskIdInThread(this.jobInfoObject);
		JSONObject jobInputJSONObject = jobInfoObject.getJobInput().toJSONObject();
		setUserCredential(jobInputJSONObject);
	}

	private static Logger logger = Logger.getLogger(SDPJobExecutorImpl.class.getName());

	/*
	* Builds the JobInputObjectStore for the job input
	*/
	public void loadJobInputObjectStore() throws Exception {
		JSONObject jobInputJSONObject = jobInfoObject.getJobInput().toJSONObject();
		JobInputObjectStore jobInputObjectStore = jobInfoObject.getJobInputObjectStore();
		String entityName = jobInputJSONObject.optString("ENTITY_NAME");
		String notify_from = jobInputJSONObject.optString("NOTIFY_FROM");
		// optLong yields 0 when ENTITY_ID is absent or not numeric, so entityId is never null here
		// and 0 stands for "no id".
		Long entityId = jobInputJSONObject.optLong("ENTITY_ID");
		logger.log(Level.INFO,"entityId:::{0}",entityId);
		// Re-derives thread context from the job input when this runs on a thread where it is not
		// yet set.
		if (MDHThreadLocal.getHelpdesk() == null || MDHThreadLocal.getUserId() == null) {
			setCurrentHelpDeskIdInThread(this.jobInfoObject);
		}
		// With both helpdesk and user set, org-admin mode off and a non-portal user, the job is
		// flagged to skip and nothing is loaded; if either value is still null, loading continues.
		if (MDHThreadLocal.getHelpdesk() != null && MDHThreadLocal.getUserId() != null && !MDHThreadLocal.isOrgAdminOperationEnabled() && !MDHUsers.getInstance().isPortalUser(MDHThreadLocal.getUserId())) {
			logger.log(Level.INFO,"JobExecutor: The logged in user :: {0} doesn't have access to the helpdesk :: {1}",new Object[]{MDHThreadLocal.getUserId(),MDHThreadLocal.getHelpdesk()});
			logger.log(Level.INFO,"JobExecutor: Hence, not going to proceed with this job with jobId: {0}",jobInfoObject.getJobId());
			this.jobInfoObject.setSkipThisJob(true);
			return;
		}
		if (AuthUtil.getUserCredential() == null) {
			setUserCredential(jobInputJSONObject);
		}
		// An existing store is kept untouched, so entity data is fetched at most once per
		// JobInfoObject. For an ENTITY_NAME matching no branch below, the new store is dropped and
		// the job keeps a null store.
		if (jobInputObjectStore == null) {
			logger.log(Level.INFO,"Going to construct jobInputObjectStore");
			jobInputObjectStore = new JobInputObjectStore();
			if ("WORKORDER".equals(entityName)) {
				logger.log(Level.INFO,"entityId:::{0}",entityId);
				logger.log(Level.FINE,"jobInputObjectStore:::{0}; jobInputJSONObject.optString(NOTIFY_FROM)): {1}",new Object[] {jobInputObjectStore.isEmpty(), jobInputJSONObject.optString("NOTIFY_FROM") });
				// QUEUEUTIL sources and a CONV_ID of 0 skip the conversation lookup; the empty
				// store is still attached.
				if (!"QUEUEUTIL".equals(jobInputJSONObject.optString("NOTIFY_FROM"))) {
					long conversationId = jobInputJSONObject.optLong("CONV_ID");
					logger.log(Level.INFO,"conversationId:::{0}",conversationId);
					if (conversationId != 0) {
						// 0: equal comparator
						Criteria conversationCrit = new Criteria(Column.getColumn("Conversation", "CONVERSATIONID"), conversationId, 0);
						jobInputObjectStore.addObject("CONV_DO", ResourcesUtil.getInstance().getForPersonality("Conversation", conversationCrit));
					}
				}
				jobInfoObject.setJobInputObjectStore(jobInputObjectStore);
			} else if ("PUSHNOTIFICATION".equalsIgnoreCase(entityName)) {
				jobInputObjectStore.addObject("USER_DATA", NotificationActionInvoker.getInstance().getNotificationJSON(entityId));
				jobInfoObject.setJobInputObjectStore(jobInputObjectStore);
				logger.log(Level.INFO,"objectstore loaded for pushnotification");
			}else if ("Change".equalsIgnoreCase(entityName)) {
			  // Here ENTITY_ID is the change and ASSOC_ENTITY_ID the project, stored under
			  // "ProjectForm" and "Change_DO"; other NOTIFY_FROM values attach an empty store.
			  if ("ProjectChangeAssociationUtil".equalsIgnoreCase(notify_from)){							
					Long assoc_entity_id = jobInputJSONObject.optLong("ASSOC_ENTITY_ID");
					logger.log(Level.INFO,"assoc_entity_id:::{0}",assoc_entity_id);
					if(assoc_entity_id!=null && entityId!=null){
						ProjectForm projectForm = ProjectUtil.getInstance().getProjectDetails(assoc_entity_id);
						DataObject changeDO = ChangeApprovalListener.getInstance().getChangeDOWithSiteRule(entityId.toString());
						jobInputObjectStore.addObject("ProjectForm", projectForm);
						jobInputObjectStore.addObject("Change_DO", changeDO);
					}											
            	}
			jobInfoObject.setJobInputObjectStore(jobInputObjectStore);
			}else if ("Project".equalsIgnoreCase(entityName)) {
			  // Roles swap from the Change branch: ENTITY_ID is the project and ASSOC_ENTITY_ID is
			  // recorded as its change id. The ProjectUtil source uses the key "PROJECTFORM"
			  // instead, so readers must match the source.
			  if ("ProjectChangeAssociationUtil".equalsIgnoreCase(notify_from)){							
					Long assoc_entity_id = jobInputJSONObject.optLong("ASSOC_ENTITY_ID");
					logger.log(Level.INFO,"assoc_entity_id:::{0}",assoc_entity_id);
					if(assoc_entity_id!=null && entityId!=null){
						ProjectForm projectForm = ProjectUtil.getInstance().getProjectDetails(entityId);
						projectForm.setChangeid(assoc_entity_id);
						jobInputObjectStore.addObject("ProjectForm", projectForm);
					}											
            	}
				else if ("ProjectUtil".equals(notify_from)){
					ProjectForm projectForm =	ProjectUtil.getInstance().getProjectDetails(entityId);
					jobInputObjectStore.addObject("PROJECTFORM",projectForm);
				}
			jobInfoObject.setJobInputObjectStore(jobInputObjectStore);
			}
			else if("Milestone".equals(entityName)) {
			  if("MilestoneUtil".equals(notify_from)){
				// Milestone details are loaded only for the MilestoneUtil source; other sources
				// attach an empty store.
				MileStoneForm milestoneForm = MileStoneUtil.getInstance().getMileStoneDetails(entityId);
				jobInputObjectStore.addObject("MILESTONEFORM",milestoneForm);
			  }
			jobInfoObject.setJobInputObjectStore(jobInputObjectStore);
			}
			else if ("Comment".equalsIgnoreCase(entityName)) {
				// A missing ENTITY_ID (0) skips loading but still attaches an empty store.
				if (entityId!= 0L) {
					String path = jobInputJSONObject.optString("path");
					JSONArray mentions = jobInputJSONObject.optJSONArray("mentions");
					if (path != null) {
						NavigationInfo navigationInfo = APIFrameworkUtil.getNavigationInfo(path);
						// Fetches the comment through the GET API as the thread's current user;
						// the result is cast to CommentBean.
						CommentBean commentBean = (CommentBean) SDPAPIUtil.invokeGetAPI("comment", entityId, path, MDHThreadLocal.getUserId(), true, true, false, null).er.getData();
						List<Long> mentionsList = new ArrayList<>();
						// The null check in the loop condition turns absent mentions into an empty
						// list.
						for (int i = 0; mentions != null && i < mentions.length(); i++) {
							mentionsList.add(mentions.getLong(i));
						}
						commentBean.setMentions(mentionsList);
						if(navigationInfo!=null) {
							String parentEntity = navigationInfo.getParentEntity().getName();
							commentBean.setParentEntity(parentEntity);
							commentBean.setParentEntityId(navigationInfo.getParentId());
						}
				        // "comment-mention" is always present; "comment-reply" is added only for a
				        // reply whose parent owner is not already mentioned. Example: mentions [5,
				        // 7] and parent owner 7 gives just ["comment-mention"]; parent owner 9
				        // gives both types.
				        ArrayList<String> notTypes = new ArrayList<>();
						notTypes.add("comment-mention");
						if (commentBean.getParentID() != null) {
							// The parent is fetched by the id of the parent bean already carried
							// on the comment, using the same path and user.
							CommentBean parentBean = (CommentBean) SDPAPIUtil.invokeGetAPI("comment", commentBean.getParentBean().getId(), path, MDHThreadLocal.getUserId(), true, true, false, null).er.getData();
							if (parentBean != null && !commentBean.getMentions().contains(parentBean.getCommentOwner())) {
								commentBean.setParentBean(parentBean);
								notTypes.add("comment-reply");
							}
						}
						jobInputObjectStore.addObject("commentBean", commentBean);
						jobInputObjectStore.addObject("notTypes", notTypes);
					} 
				}
				jobInfoObject.setJobInputObjectStore(jobInputObjectStore);
			}
		}
	}

	/*
	* Implementation of this method is not required as it will be calling loadJobInputObjectStore()
	*/
	public JobInfoObject loadJobInputObjectStore(JobInfoObject jobInfoObject) throws Exception {
		// Captured before loading so the finally block restores them, undoing any thread-local
		// change made while loading.
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		Long userId = MDHThreadLocal.getUserId();
		this.jobInfoObject = jobInfoObject;
		try {
			loadJobInputObjectStore();
		} catch (Exception e) {
			// The exception is not rethrown: failure handling runs and the caller still gets the
			// same JobInfoObject back.
			isJobExecutionFailed = Boolean.TRUE;
			logger.log(Level.SEVERE,e.getMessage(), e);
			logger.log(Level.SEVERE,"loadJobInputObjectStore failed for jobId: {0}. Hence will be deleting the same from DB",this.jobInfoObject.getJobId());
			onJobExecutionFailure(e);
		} finally {
			MDHThreadLocal.setHelpdeskId(helpdeskId);
			MDHThreadLocal.setUserId(userId);
		}		
		return this.jobInfoObject;
	}
	
	@Override
	public void onJobExecutionTimeOut(TimeoutException toe) throws Exception {
		logger.log(Level.SEVERE,"onJobExecutionTimeOut handling for the jobId: {0}",this.jobInfoObject.getJobId());
		super.onJobExecutionTimeOut(toe);
	}
	
	@Override
	public void onJobExecutionFailure(Exception e) throws Exception {
		//Override this method to do anything if required when the job execution got failed...
		logger.log(Level.SEVERE,"onJobExecutionFailure handling - deleting the job Id: {0}",this.jobInfoObject.getJobId());
		StringBuilder logMessage = new StringBuilder();
		Long jobId = null;
		
		try {
			// Whichever of the two message-building paths runs, the finally block still writes a
			// system log entry carrying the original exception text.
			super.onJobExecutionFailure(e);
			logMessage.append("JobExecutionFailure: jobId:").append(this.jobInfoObject.getJobId()).append("; ErrorMessage: ").append(e).append("; JobInfoObject: ").append(this.jobInfoObject);
		} catch (Exception ex1) {
			logger.log(Level.SEVERE, ex1.getMessage(), ex1);
			try {
				logMessage.append("jobId:").append(jobId).append("; ErrorMessage:" + ex1);
			} catch (Exception ex2) {
				logMessage.append("Error occured in constructing JobExecutionFailure error message for jobId: ").append(jobId);
			}
		} finally {
			HdServiceDeskUtil.getInstance().populateSystemLog("JOB_SCHEDULER", this.getClass().getSimpleName(), logMessage.toString(), "Exeception: " + e, 1, 4);
		}
	}

	@Override
	public void setTimeOutInMilliSeconds(long timeOutInMilliSeconds) {
		// Values below 5 or above the SDP executor default are replaced by that default; for
		// example 3 becomes the default, while anything between the two bounds passes through
		// unchanged.
		if(timeOutInMilliSeconds < 5 || timeOutInMilliSeconds > JobSchedulerUtil.getSDPExecutorThreadTimeoutInSeconds()){
			logger.log(Level.WARNING,"timeOutInMilliSeconds={0} should be between 5 seconds to {1} seconds.",new Object[]{timeOutInMilliSeconds, JobSchedulerUtil.getSDPExecutorThreadTimeoutInSeconds()});
			timeOutInMilliSeconds=JobSchedulerUtil.getSDPExecutorThreadTimeoutInSeconds();
			logger.log(Level.WARNING,"So setting SDPExecutorThreadTimeoutInSeconds: {0}",timeOutInMilliSeconds);
		}
		super.setTimeOutInMilliSeconds(timeOutInMilliSeconds);
	}

	@Override
	protected void deleteJobOnComplete() throws Exception {
		super.deleteJobOnComplete();
		// The change rows the job read go with it, so the worker's next job reads its own
		ChangeManagementUtil.getInstance().resetThreadLocal();
		try {
			// A normal completion clears all thread-local state; after a failed load only the
			// helpdesk is removed. Removal errors are logged without the exception and not
			// propagated.
			if (!isJobExecutionFailed) {
				MDHThreadLocal.remove();
			} else {
				MDHThreadLocal.removeHelpdesk();
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Error while remove helpdeskid from MDHThreadLocal.");
		}
	}

	/**
	 * Acts only when CURRENT_HELPDESKID is present. The user id stays null when the credential
	 * JSON or its LOGIN_USERID is missing, and that null is still stored. Any error is logged
	 * without its exception and swallowed, which can leave the context partly set.
	 */
	private void setCurrentHelpDeskIdInThread(JobInfoObject jobInfoObject) {
		try {
			JSONObject jobInputJSON = jobInfoObject.getJobInput().toJSONObject();
			if (jobInputJSON.has("CURRENT_HELPDESKID")) {
				Long helpdeskID = jobInputJSON.getLong("CURRENT_HELPDESKID");
				Long userID = null;
				if(jobInputJSON.has("LOGGED_IN_USER_CREDENTIAL_JSON")){
                    JSONObject userObj = jobInputJSON.getJSONObject("LOGGED_IN_USER_CREDENTIAL_JSON");
                    if(userObj.has("LOGIN_USERID")) {
                        userID =userObj.getLong("LOGIN_USERID");
                    }
                }
				// The org-admin flag defaults to false when absent.
				MDHThreadLocal.setOrgAdminOperation(jobInputJSON.optBoolean("IS_ORG_ADMIN_OPERATION"));
				MDHThreadLocal.loadHelpdeskDetails(helpdeskID);
				MDHThreadLocal.setUserId(userID);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Error while set current helpdeskid in MDHThreadLocal.");
		}
	}
	private void setUserCredential(JSONObject jobInputJSONObject) throws Exception {
	  	// isNull is true for a missing key or JSON null, leaving the thread credential unchanged.
	  	// Otherwise the account is looked up by LOGIN_NAME and LOGIN_DOMAIN (default "-"), roles
	  	// are added, and the transformed credential is set on the thread.
	  	if (!(jobInputJSONObject.isNull("LOGGED_IN_USER_CREDENTIAL_JSON"))) {
	  		JSONObject credentialJSON = jobInputJSONObject.optJSONObject("LOGGED_IN_USER_CREDENTIAL_JSON");
			WritableCredential wcr = AuthDBUtil.constructCredential(AuthDBUtil.getAccountDO(credentialJSON.optString("LOGIN_NAME"), "AdventNetServiceDesk", credentialJSON.optString("LOGIN_DOMAIN", "-")));
			MDHUsers.getInstance().addRolesForUser(wcr);
			Credential credential = AuthUtil.transform(wcr);
			logger.log(Level.FINE,"preExecute-credential::::{0}",credential);
			AuthUtil.setUserCredential(credential);
	  	}
    }

}
