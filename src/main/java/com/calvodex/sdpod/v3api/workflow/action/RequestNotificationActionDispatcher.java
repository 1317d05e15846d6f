/*
 * Adapts the generic workflow notification flow to requests. sendNotification stores the new work
 * order before delegating, so the later field checks can look up its template. Around the
 * inherited flow, the class does the following: it defaults the display type, replaces
 * $BusinessRuleName for business-rule workflows, filters which changed fields are listed as
 * updated properties, and drops date fields that stay empty. When the "from_move" marker is set,
 * it writes the job straight to the queue table together with the current helpdesk. The
 * requester-visible template fields are loaded once and then cached on the instance.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobSchedulerStatusEnum;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestNotificationActionDispatcher extends WorkFlowNotificationActionDispatcher
{
  /**
   * Null until sendNotification runs; it is overwritten on each call.
   */
  private WorkOrder woBean = null;
  /**
   * Loaded lazily and never reset, so every later field check on this dispatcher instance reuses
   * the first template's fields.
   */
  private JSONObject templateFields = null;

  public RequestNotificationActionDispatcher (WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetails)
  {
    super (workFlowExecutionIO, actionDetails);
  }

  public RequestNotificationActionDispatcher (WorkFlowExecutionIO workFlowExecutionIO, String module, JSONObject jsonFromExternalScript) throws JSONException
  {
    super (workFlowExecutionIO, module, jsonFromExternalScript);
  }

  @Override
  protected void sendNotification (NotificationActionDetail inputNotificationActionDetail) throws Exception
  {
    // Set before delegating so that the template lookup in isFieldValidToUpdatedProperties has a
    // work order to read.
    woBean = (WorkOrder) entityDOHolder.getNewEntityObject ();
    super.sendNotification (inputNotificationActionDetail);
  }

  @Override
  protected boolean sendMailOrSMS (Long entityID, NotificationActionDetail notificationActionDetail, String toAddress, String ccAddress, String contentType, String notificationContentType, WorkFlowConfig.NotificationModeType notificationMode, HashMap<Long, String> attachmentDetail) throws ServiceDeskException, Exception
  {
    // Only a missing display type is defaulted; a value already set is kept.
    if (notificationActionDetail.notificationDisplayType == null)
    {
      notificationActionDetail.setNotificationDisplayType ("system_notification");
    }
    return super.sendMailOrSMS (entityID, notificationActionDetail, toAddress, ccAddress, contentType, notificationContentType, notificationMode, attachmentDetail);
  }

  @Override
  public void replaceDollarVariablesInNotificationString (NotificationActionDetail notificationActionDetail) throws Exception
  {
    if (workFlowType != null && workFlowType == WorkFlowConfig.WorkFlowType.BUSINESS_RULES)
    {
      // Only business-rule workflows get $BusinessRuleName replaced; the superclass then handles
      // the remaining variables.
      RULE_NAME_DOLLAR_REPLACEMENT_FUNCTION.replaceAll (workFlowExecutionIO, notificationActionDetail, "$BusinessRuleName");
    }
    super.replaceDollarVariablesInNotificationString (notificationActionDetail);
  }

  @Override
  protected boolean isFieldValidToUpdatedProperties (Entity entity, Optional<WorkFlowExecutionIO> workFlowExecutionIOOptional, NotificationActionDetail notificationDetail, StringBuilder updatedProperties, FieldDiff fieldDiff, SDResourceBundle bnd, boolean isHTMLEnabled)
  {
    // Records whether an exception came from the restricted branch. If so, the field is hidden; if
    // the exception happened earlier, the field is shown by the final return.
    boolean restricted = false;
    try
    {
      String fieldName = fieldDiff.getFieldOrColName ();
      Field field = APIFrameworkUtil.getFieldForXPath (entity, fieldName);
      // These names are excluded whatever their field metadata says.
      ArrayList<String> invalidFields = new ArrayList<String> ()
      {
        {
          add ("repeat_count");
          add ("timer_name");
          add ("timer_stage_name");
        }
      };
      // A known field that is non-editable or internal is excluded, except "sla" and
      // "ola_due_by_time". For example, a non-editable "sla" passes this test, while a
      // non-editable "due_by_time" does not.
      if (invalidFields.contains (fieldName) || (field != null && (!field.isEditable () || field.isInternal ()) && !"sla".equals (fieldName) && !"ola_due_by_time".equals (fieldName)))
      {
        return false;
      }
      else
      {
        WorkFlowTransientObject wfTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest (APIContext.getAPIRequest ());
        // Without the restriction flag, or with it set to false, every field that passed the test
        // above is listed.
        if (!wfTransObj.restrictedDollarVariableReplacement.isPresent () || !wfTransObj.restrictedDollarVariableReplacement.get ())
        {
          return true;
        }
        else
        {
          restricted = true;
          if (templateFields == null)
          {
            // Loads the view-mode fields of the work order's template as seen by the requester.
            templateFields = WOTemplateUtil.getInstance ().getTemplateFieldsJSON (woBean.getTemplateID (), "view", "Requester");
          }
          // A field is listed only if the template has it and its "requester_can_view" is true. An
          // absent field gives false, and a non-Boolean value throws and is then hidden through
          // the catch.
          return (templateFields.has (fieldName) && (Boolean) ((JSONObject) templateFields.get (fieldName)).get ("requester_can_view")) ? true : false;
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace ();
      if (restricted)
      {
        return false;
      }
    }
    // Reached only when an exception occurred before the restricted branch, for example in the
    // field lookup or in reading the transient object, so the field stays listed.
    return true;
  }

  @Override
  protected boolean validateUpdatedField (Entity entity, Optional<WorkFlowExecutionIO> workFlowExecutionIOOptional, NotificationActionDetail notificationDetail, StringBuilder updatedProperties, FieldDiff fieldDiff, Field field, SDResourceBundle bnd, boolean isHTMLEnabled) throws Exception
  {
    // Only date and datetime fields are checked here; all other types pass.
    if (field.getFieldType () == FieldType.DATE || field.getFieldType () == FieldType.DATETIME)
    {
      EntityBeanObject oldBean = (EntityBeanObject) entityDOHolder.getOldEntityObject ();
      EntityBeanObject newBean = (EntityBeanObject) entityDOHolder.getNewEntityObject ();
      String oldValue = getTransformedValueForMail (entity, field, oldBean.get (field), bnd, isHTMLEnabled);
      Object newValue = newBean.get (field);
      // An old value rendered as "-" together with a new value that is null or the text "null"
      // means the date was empty before and after. The field is therefore not reported as changed.
      if ("-".equals (oldValue) && (newValue == null || JSONObject.NULL.toString ().equalsIgnoreCase (newValue.toString ())))
      {
        return false;
      }
    }
    return true;
  }

  @Override
  protected String getNotificationModuleName()
  {
    return "Request";
  }

  @Override
  protected void addToJobScheduler (JobInput jobInput, JobInputObjectStore jobInputObjectStore) throws Exception
  {
    // When a move is in progress, the superclass scheduling is bypassed. The current helpdesk is
    // put into the job input's JSON, and the job is stored directly with TO_QUEUE status.
    if (MDHThreadLocal.getAdditionalInfo ("from_move") != null)
    {
      jobInput.toJSONObject ().put ("CURRENT_HELPDESKID", MDHThreadLocal.getHelpdesk ());
      JobQueue.addOneTimeJobToDB (jobInput, jobExecutorEnum, JobSchedulerStatusEnum.TO_QUEUE);
    }
    else
    {
      super.addToJobScheduler (jobInput, jobInputObjectStore);
    }
  }
}
