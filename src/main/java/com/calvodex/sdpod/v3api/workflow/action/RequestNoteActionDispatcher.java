/*
 * Adds notes to the request handled by a workflow, making one internal add-API call for each entry
 * of the "INPUT_DATA" array in the script input. Each object entry must carry "request_note" or
 * "note". A "note" key is renamed to "request_note" and the description is HTML-cleaned before the
 * call, which runs as the workflow invoker with security validation kept on. A failure in one
 * entry is logged and recorded through addActionFailure, and the remaining entries still run.
 * Errors before the loop, such as a missing array, are caught by the outer handler.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.servicedesk.common.StringUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestNoteActionDispatcher extends AbstractActionDispatcher
{
  private static Logger logger = Logger.getLogger (RequestNoteActionDispatcher.class.getName ());
  /**
   * Holds the same execution IO handed to the superclass; it is always present after construction,
   * and fireAction reads the invoker user ID from it.
   */
  protected Optional<WorkFlowExecutionIO> workFlowExecutionIO = Optional.empty ();
  /**
   * Expected to hold the "INPUT_DATA" array of note entries read by fireAction.
   */
  JSONObject inputData = null;
  ExternalActionExecutorData executorData = null;

  public RequestNoteActionDispatcher (WorkFlowExecutionIO workFlowExecutionIO, String module, JSONObject inputData, ExternalActionExecutorData executorData)
  {
    // No action detail is passed, because the notes come from inputData rather than from a
    // configured action.
    super (workFlowExecutionIO, null);
    this.workFlowExecutionIO = Optional.of (workFlowExecutionIO);
    this.inputData = inputData;
    this.executorData = executorData;
  }

  @Override
  public void fireAction (EntityDOHolder entityDOHolder) throws Exception
  {
    WorkOrder woBean = (WorkOrder) entityDOHolder.getNewEntityObject ();
    try
    {
      // getJSONArray throws if the key is missing or is not an array, so the outer catch records
      // the failure and no note is added.
      JSONArray noteInput = inputData.getJSONArray ("INPUT_DATA");
      // For a request with id 5 this gives "/requests/5/notes", and the same URL serves every
      // entry.
      String apiUrl = "/requests/" + woBean.getId () + "/notes";
      logger.log (Level.INFO, "Script - Note Action for workorder id : {0}", new Object[] {woBean.getId ()});
      // Resolved once and reused for every note call in the loop.
      NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo (apiUrl);
      for (int i = 0; i < noteInput.length (); i++)
      {
        try
        {
        // Entries that are not JSON objects, such as plain strings or numbers, are skipped with no
        // failure recorded.
        if (noteInput.get (i) instanceof JSONObject)
        {
          JSONObject inputJSON = noteInput.getJSONObject (i);
          if (!inputJSON.has ("request_note") && !inputJSON.has ("note"))
          {
            String errorMsg = "Invalid Data provided for input to add notes through script";
            logger.log (Level.INFO, "Error occurred while adding notes to workorder : {0} . Reason : {1}", new Object[] {woBean.getId (), errorMsg});
            addActionFailure (errorMsg);
          }
          else
          {
            if (!JSONObject.NULL.equals (inputJSON))
            {
              // When both keys are present, "note" replaces "request_note". If "note" is not an
              // object, optJSONObject yields null, so "request_note" is not left holding a note
              // object and the getJSONObject below throws into the per-entry catch.
              if (inputJSON.has ("note")) {
                inputJSON.put ("request_note", inputJSON.optJSONObject ("note"));
                inputJSON.remove ("note");
              }
            }
            JSONObject noteObj = inputJSON.getJSONObject ("request_note");
            // A note without a "description" string throws here, which the per-entry catch
            // records.
            noteObj.put ("description", StringUtil.getInstance ().getCleanHTML (noteObj.getString ("description")));
            if (!JSONObject.NULL.equals (inputJSON))
            {
              // The payload is the whole wrapper object keyed by "request_note", not the bare
              // note.
              InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI (Entity.getByName ("request_note"), inputJSON).setAPIURL (apiUrl).setUserId (workFlowExecutionIO.get ().workFlowInvokerUserID).setSkipSecurityValidation (false).setNavInfo (navInfo).buildAndInvoke ();
              if (!result.isAPICallSuccessfull ())
              {
                // The recorded failure message is the API's error result rendered as JSON.
                String errorMsg = result.getApiResult ().er.getResultJSON (EntityOperation.GET).toString ();
                logger.log (Level.INFO, "Error occurred while adding notes to workorder : {0} . Reason : {1}", new Object[] {woBean.getId (), errorMsg});
                addActionFailure (errorMsg);
              }
            }
            else
            {
              String errorMsg = "Input data is empty for adding notes via script";
              logger.log (Level.INFO, "Error occurred while adding notes to workorder : {0} . Reason : {1}", new Object[] {woBean.getId (), errorMsg});
              addActionFailure (errorMsg);
            }
          }
        }
        }
        catch (Exception e)
        {
          // Per-entry handler: it records the failure and lets the loop go on to the next entry.
          logger.log (Level.SEVERE, "Exception occurred while adding notes to Workorder : {0} . Exception: {1}", new Object[] {woBean.getId (), e});
          e.printStackTrace ();
          addActionFailure (e.getMessage ());
        }
      }
    }
    catch (Exception e)
    {
      logger.log (Level.SEVERE, "Exception occurred while adding notes to Workorder : {0} . Exception: {1}", new Object[] {woBean.getId (), e});
      e.printStackTrace ();
      addActionFailure (e.getMessage ());
    }
  }
}
