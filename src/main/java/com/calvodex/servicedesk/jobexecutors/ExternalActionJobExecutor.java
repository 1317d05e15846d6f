/*
 * Runs one scheduled job whose JSON input decides how an external action is carried out. execute()
 * reads the job input and takes one of three paths. It can hand the whole input to a module's
 * workflow utility, or send an "external_integration" service call to its integration handler.
 * Otherwise it builds ExecutorData from entity data, given inline or loaded from a JSON file, and
 * runs it through the module's ActionExecutor and the named ActionInterface. The fields
 * returnJSON, executorData, moduleActionExectuor and entityId are filled in during execute() and
 * read again by the timeout and failure callbacks. Any input file named by COMPLETE_JSON_FILE_PATH
 * is deleted when execute() ends, whether it returned or threw.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.actionplugin.ActionExecutor;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.integrations.CalendarIntegrationUtil;
import com.calvodex.servicedesk.integrations.MicrosoftTeamsHandler;
import com.calvodex.servicedesk.telephony.TelephonyServer;
import com.calvodex.servicedesk.utils.PDFExport;
import com.calvodex.servicedesk.utils.PluginHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ExternalActionJobExecutor extends SDPJobExecutorImpl {
	
	Logger logger = Logger.getLogger(ExternalActionJobExecutor.class.getName());
	
    public ExternalActionJobExecutor(JobInfoObject jobInfoObject) {
        super(jobInfoObject);
        logger.log(Level.FINE,"Constructor called for job Id: "+ this.jobInfoObject.getJobId());
    }
    
    /**
     * Starts empty and is replaced by the action's result in execute(). The timeout handler writes
     * a "message" here, and onJobExecutionFailure builds a message from the exception only when
     * none is present.
     */
    JSONObject returnJSON = new JSONObject();
	/**
	 * These stay null, and entityId stays null, until the generic path reaches them, so the
	 * failure handler must check moduleActionExectuor before reporting.
	 */
	ExecutorData executorData = null;
	ActionExecutor moduleActionExectuor = null;
	Long entityId = null;
	
    public void execute() throws Exception {
    	try
    	{
    		logger.log(Level.INFO,"Started processing job: {0} ",jobInfoObject.getJobId());
    		
        	
        	JobInput jobInput = jobInfoObject.getJobInput();
        	
        	jobInfoObject.getJobInputObjectStore();
        	
        	JSONObject jobInputJSONObject = jobInput.toJSONObject();
        	
        	// optBoolean yields false when the key is absent, so the dispatcher path is taken only
        	// on an explicit true.
        	Boolean executeUsingActionDispatcher = jobInputJSONObject.optBoolean("EXECUTE_USING_ACTION_DISPATCHER");
        	
        	if (executeUsingActionDispatcher){
        		String module = jobInputJSONObject.optString("EXECUTOR_MODULE");
        		// When no utility exists for the module, the Optional is empty and the job ends
        		// having done nothing.
        		WorkFlowRuleUtil.getInstance(module).ifPresent(util -> util.executeExternalActionJob(jobInputJSONObject));
        		return;
        	}
        	
        	// optLong gives 0 when ENTITY_ID is missing. On the inline-data path below, this value
        	// is replaced by the entity's own id.
        	entityId = jobInputJSONObject.optLong("ENTITY_ID");



			String executorModule = jobInputJSONObject.optString("EXECUTOR_MODULE") ;
			String executorClass = jobInputJSONObject.optString("executorClass") ;

			JSONObject data = null;
			JSONObject diff = null;
			JSONObject oldData = null;
			HashMap<String, Object> additionalProps = new HashMap<>();
			
			String executorType = jobInputJSONObject.optString("EXECUTORTYPE");
			if("external_integration".equals(executorType)){
				if("mscalendar".equals(jobInputJSONObject.optString("service"))){
					// Holds the thread's current helpdesk so the finally block can put it back
					// after the calendar calls run under the default helpdesk.
					Long oldHelpDesk = MDHThreadLocal.getHelpdesk();
					// An unknown module or a failure falls through to the generic processing below
					try
					{
						MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
						if("events".equals(jobInputJSONObject.optString("module"))){
							CalendarIntegrationUtil.getInstance().readEvents(jobInputJSONObject.optJSONObject("moduleId"));
							return;
						}
						else if("calendar".equals(jobInputJSONObject.optString("module"))){
							CalendarIntegrationUtil.getInstance().calendarInegration(jobInputJSONObject.optString("action"), jobInputJSONObject.optLong("moduleId"));
							return;
						}
						else if("user".equals(jobInputJSONObject.optString("module"))){
							CalendarIntegrationUtil.getInstance().userHandle(jobInputJSONObject.optString("action"), jobInputJSONObject.optLong("moduleId"),jobInputJSONObject.optString("email_id"));
							return;
						}					
					}
					catch(Exception e) {
						e.printStackTrace();
					}
					finally
					{
						// Restoring the thread-local keeps later work on this thread from running
						// under the default helpdesk set above.
						MDHThreadLocal.setHelpdeskId(oldHelpDesk);
					}
				}
				else if("telephony".equals(jobInputJSONObject.optString("service"))) {
					TelephonyServer.getInstance().handleOutgoingCall(jobInputJSONObject,true);
					return;
				}
				else if("jira_attachments".equals(jobInputJSONObject.optString("service"))) {
					// getString and getLong throw JSONException when a key is missing, unlike the
					// opt methods, so an incomplete Jira input fails the job.
					String auth = jobInputJSONObject.getString("auth");
					String attachmentUrl = jobInputJSONObject.getString("attachments_url");
					Long requestId = jobInputJSONObject.getLong("request_id");
					String filesSentMessage = WorkOrderUtil.getInstance().SendAttachmentsToThirdParty(auth,attachmentUrl,requestId);
					JSONObject action_json = new JSONObject();
					action_json.put("NAME", jobInputJSONObject.getString("menu_name"));
					action_json.put("OPERATION_INVOKE", "Menu Name");
					action_json.put("MESSAGE", filesSentMessage);
					// Records the transfer result in the request's history under "ACTION RESULT",
					// attributed to the current user.
					WorkOrderUtil.getInstance().addWOHistory(ServiceDeskUtil.getInstance().getUserId(), requestId, "ACTION RESULT", action_json.toString());
					return;
				}
				else if("msTeams".equals(jobInputJSONObject.optString("service"))) {
					MicrosoftTeamsHandler.getInstance().executeTeamsAction("sendActivity", jobInputJSONObject.optLong("serviceID") , jobInputJSONObject.optLong("userID"), jobInputJSONObject.optJSONObject("postObj"));
					return;
				}
				// Each earlier branch returns, so this plain if behaves like the else-if chain. A
				// service that matches nothing falls through to the generic processing.
				if ("webhooks".equals(jobInputJSONObject.optString("service")) || "subscription".equals(jobInputJSONObject.optString("service"))) {
					IntegrationUtil.getInstance().executeServiceAction(jobInputJSONObject.optJSONObject("data"));
					return ;
				}
				else if("plugin".equals(jobInputJSONObject.optString("service"))){
					// Any other plugin action ends the job without work.
					if("initPlugin".equals(jobInputJSONObject.optString("action"))){
						PluginHandler.getInstance().initPlugin(); 
					}
					return;
				}
				else if("pdf".equals(jobInputJSONObject.optString("service"))){
					new PDFExport().intializePdfExport();
					return;
				}
			}



			// A file path takes precedence over inline data. The file's layouts are checked in
			// order: "INPUT_DATA", then "input_data", then top-level "request", "diff" and
			// "old_data". On this path entityId keeps the ENTITY_ID value.
			if(jobInputJSONObject.has("COMPLETE_JSON_FILE_PATH")){
				JSONObject completeJSONObject = loadFileAsJSONObject( jobInputJSONObject.optString("COMPLETE_JSON_FILE_PATH") );
				if( completeJSONObject.has("INPUT_DATA") ){
					JSONObject inputJSON = completeJSONObject.optJSONObject("INPUT_DATA");
					data = inputJSON.optJSONObject("entity_data");
					diff = inputJSON.optJSONObject("entity_diff_data");
					oldData =  inputJSON.optJSONObject("old_data");				
				}
				else if( completeJSONObject.has("input_data") ){
					JSONObject inputJSON = completeJSONObject.optJSONObject("input_data");
					data = inputJSON.optJSONObject("entity_data");
					diff = inputJSON.optJSONObject("entity_diff_data");
					oldData =  inputJSON.optJSONObject("old_data");				
				}
				else{
					data = completeJSONObject.optJSONObject("request");
					diff = completeJSONObject.optJSONObject("diff");
					oldData =  completeJSONObject.optJSONObject("old_data");	
				}
				// The path is passed along in the properties so the executor receives where the
				// input came from.
				additionalProps.put("COMPLETE_JSON_FILE_PATH", jobInputJSONObject.optString("COMPLETE_JSON_FILE_PATH"));
			} else {
				data = jobInputJSONObject.optJSONObject("data");
				diff = jobInputJSONObject.optJSONObject("diff");
				oldData = jobInputJSONObject.optJSONObject("old_data");
				// The entity id is read from the inline data's "id" and overrides ENTITY_ID.
				// getLong throws when "id" is missing.
				entityId = data.getLong("id");
			}
			
				
				
			
			
			additionalProps.put("isFromAutoIntegration", "true");
			// executorType is compared case-insensitively here, whereas the "external_integration"
			// check above is case-sensitive.
			if("script".equalsIgnoreCase(executorType)){
				additionalProps.put("scriptName", executorClass);
			} else if("custom_function".equalsIgnoreCase(executorType)){
				additionalProps.put("custom_function_id", jobInputJSONObject.optLong("custom_function_id"));
			} else if("webhook".equalsIgnoreCase(executorType)){
				additionalProps.put("webhook_id", jobInputJSONObject.optLong("webhook_id"));
			}
			additionalProps.put("actionName", jobInputJSONObject.optString("actionName")  );
			additionalProps.put("LOGIN_NAME", jobInputJSONObject.optString("LOGIN_NAME") );
			additionalProps.put("LOGGEDIN_USER_NAME",  jobInputJSONObject.optString("LOGGEDIN_USER_NAME"));
			additionalProps.put("EXECUTOR_MODULE",  jobInputJSONObject.optString("EXECUTOR_MODULE"));
			additionalProps.put("READ_OUTPUT_FROM_INPUTFILE", jobInputJSONObject.optBoolean("READ_OUTPUT_FROM_INPUTFILE"));
			additionalProps.put("EXECUTORTYPE",   executorType);
			additionalProps.put("ACTION_INFO_JSON",   jobInputJSONObject.optJSONObject("ACTION_INFO_JSON"));

			// These keys are added only when present in the input, so downstream code can tell an
			// absent value from false or empty.
			if(jobInputJSONObject.has("is_empty_crit")){
				additionalProps.put("is_empty_crit", jobInputJSONObject.optBoolean("is_empty_crit"));
			}

			if(jobInputJSONObject.has("operation")){
				additionalProps.put("operation", jobInputJSONObject.getString("operation"));
			}
			
			moduleActionExectuor = ActionExecutionUtil.getInstance().getModuleActionExecutor(executorModule);

			// Only webhook and custom_function executors receive the old entity data, through the
			// five-argument constructor. Other types get the four-argument form without it.
			if("webhook".equalsIgnoreCase(executorType)||"custom_function".equalsIgnoreCase(executorType)){
				executorData = new ExecutorData(additionalProps, data, diff, oldData, null);			
			} else{
				executorData = new ExecutorData(additionalProps, data, diff, null);
			}
			
			// The module's pre-invoke hook runs before the action, against the same ExecutorData
			// the action will use.
			moduleActionExectuor.handlePreInvokeAction(entityId, executorData);
			
			String invokeClass = jobInputJSONObject.optString("invokeClass");
			
			

			
			ActionInterface actionInfClass = ActionExecutionUtil.getInstance().getActionInterface(invokeClass);
			returnJSON = actionInfClass.execute(executorData);
			
			
			logger.log(Level.FINE,":::returnJSON: {0} ", returnJSON);

			// A null result skips the module's return handling, and the job still counts as
			// completed.
			if (returnJSON != null) {
				moduleActionExectuor.handleReturnOperation(entityId,returnJSON,executorData);
			}
			
			logger.log(Level.FINE,"Execution successfully completed for JobId: {0} ",jobInfoObject.getJobId());
		}
		catch(Exception e){
			e.printStackTrace();
			// The exception is rethrown after printing so the failure still reaches the job's
			// caller. The finally block runs first.
			throw e;
		}
    	finally{
    		// Remove the temporary input file, if one was used
    		try{
    			// Re-reads the job input because the local from the try block is out of scope
    			// here. A failure during cleanup is only printed, so it cannot replace the
    			// original exception.
    			JSONObject jobInputJSONObject = jobInfoObject.getJobInput().toJSONObject();
    			if( jobInputJSONObject.has("COMPLETE_JSON_FILE_PATH") ){
    				String jsonFilePathToDelete = jobInputJSONObject.optString("COMPLETE_JSON_FILE_PATH");
    				logger.log(Level.FINE,"COMPLETE_JSON_FILE_PATH jsonFilePathToDelete: {0} ",jsonFilePathToDelete);
    				File file = new File( jsonFilePathToDelete );
    				// File.delete reports failure by returning false rather than throwing, so a
    				// file that cannot be removed is left silently.
    				file.delete();
    			}
    		}
    		catch(Exception e){
    			e.printStackTrace();
    		}
    	}
    }
    @Override
    public void onJobExecutionTimeOut(TimeoutException toe)
    		throws Exception{
    	logger.log(Level.SEVERE,"onJobExecutionTimeOut handling for the jobId: {0} ",jobInfoObject.getJobId());
    	// Storing the text here means onJobExecutionFailure keeps the timeout message instead of
    	// deriving one from an exception.
    	returnJSON.put("message", "JobExecution Failed in ExternalActionJobExecutor due to time out:"+toe);
    	logger.log(Level.SEVERE,"onJobExecutionTimeOut handling for the jobId: {0} ; returnJSON: {1} ",new Object[]{jobInfoObject.getJobId(),returnJSON});
    	super.onJobExecutionTimeOut(toe);
    }
  
    @Override
	public void onJobExecutionFailure(Exception e)
			throws Exception{
		logger.log(Level.SEVERE,"onJobExecutionFailure for JobId:: {0}; returnJSON.optString(message): {1}",new Object[]{jobInfoObject.getJobId(), returnJSON.optString("message")});
		try{
			
			returnJSON.put("result", "failure");
			// Example: with root "/srv/sdp/" and message "cannot read /srv/sdp/conf/a.xml", the
			// reported text becomes "cannot read SDP_HOME/conf/a.xml".
			if("".equals(returnJSON.optString("message"))){
				String sdp_home= SDDataManager.getInstance().getRootDir();
				String message=e.getMessage();
				// Hide the installation directory from the reported message
				if(message != null && sdp_home != null){
					message=message.replace(sdp_home,"SDP_HOME"+File.separator);
				}
				returnJSON.put("message", message);
			}
			logger.log(Level.SEVERE,"returnJSON on onJobExecutionFailure for JobId:: {0} is  {1}",new Object[]{jobInfoObject.getJobId(), returnJSON});
			// The module is told of the failure only if execute() got far enough to resolve its
			// executor. entityId and executorData may still be null at that point.
			if(moduleActionExectuor != null){
				moduleActionExectuor.handleReturnOperation(entityId, returnJSON, executorData);
			}
		}catch(JSONException e1){
			logger.log(Level.SEVERE,"onJobExecutionFailure-Error in adding error info. Check the stacktrace in log file for JobId:::: {0} ",jobInfoObject.getJobId());
			e1.printStackTrace();
		}
		super.onJobExecutionFailure(e);
	}
    
    /**
     * Reads the whole file into one string with IOUtils and parses it as a single JSON object. The
     * stream is closed in finally, and each exception is printed and rethrown unchanged.
     */
    private JSONObject loadFileAsJSONObject(String filePathToLoadAsJSONObject) throws JSONException, IOException{
    	File f = new File( filePathToLoadAsJSONObject );
		FileInputStream fis = null;
		JSONObject jsonObject = null;
		try{
	    	fis = new FileInputStream(f);
	    	jsonObject = new JSONObject( IOUtils.toString(fis) );
	    	logger.log(Level.FINE,"loadFileAsJSONObject: filePathToLoadAsJSONObject: {0}",filePathToLoadAsJSONObject);
		} catch(FileNotFoundException fnf){
			fnf.printStackTrace();
			throw fnf;
		} catch(JSONException je){
			je.printStackTrace();
			throw je;
		} catch(IOException ioe){
			ioe.printStackTrace();
			throw ioe;
		}
		finally{
			if(fis != null){
				fis.close();
			}
		}
		return jsonObject;
    }
}
