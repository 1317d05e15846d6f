/*
 * Applies a "set SLA" workflow action to a request. It maps the configured SLA ID through
 * ServiceTemplateUtil and writes the result into the new entity object as a "service_sla" temp
 * object. When the lookup returns null, it only logs the fact and leaves the request's SLA as it
 * is. The nested detail class carries the configured SLA ID and the read-only flag.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RequestSLAActionDispatcher extends AbstractActionDispatcher
{
  /**
   * The same object as the action detail given to the superclass, cast once so that fireAction can
   * read slaID.
   */
  RequestSLAActionDetail slaActionDetail;
  private static Logger logger = Logger.getLogger (RequestSLAActionDispatcher.class.getName ());

  public RequestSLAActionDispatcher (WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail)
  {
    super (workFlowExecutionIO, actionDetail);
    slaActionDetail = (RequestSLAActionDetail) actionDetail;
  }

  @Override
  protected void fireAction (EntityDOHolder entityDOHolder) throws Exception
  {
    JSONObject obj = entityDOHolder.getNewEntityObject ();
    // The result is the service SLA association ID, which is stored instead of the raw SLA ID.
    Long service_sla = ServiceTemplateUtil.getInstance ().getServiceSlaId (null, slaActionDetail.slaID, false);
    if (service_sla != null)
    {
      obj.put ("service_sla", EntityBeanUtil.getTempObject ("service_template_sla_association", service_sla));
    }
    else
    {
      logger.log (Level.INFO, "Service SLA is either disabled or doesn't exist. Hence cannot be set");
    }
  }

  /**
   * Request SLA Action detail for adding SLA to a request
   */
  public static class RequestSLAActionDetail extends AbstractActionDetail<RequestSLAActionDetail>
  {
    /**
     * Stays null until setSLAId receives a non-null ID.
     */
    Long slaID;

    public RequestSLAActionDetail (String module, Class actionDispatcherClass)
    {
      super (module, WorkFlowConfig.ActionType.SET_SLA, actionDispatcherClass);
    }

    /**
     * Sets the ID of SLA to be set to the request; a null id leaves it unchanged.
     */
    public RequestSLAActionDetail setSLAId (Long id) throws Exception
    {
      // Runs before any change, so if the check throws, slaID keeps its previous value.
      checkAndThrowReadOnlyError ();
      if (id != null)
      {
        this.slaID = id;
      }
      return this;
    }

    @Override
    public RequestSLAActionDetail markAsReadOnly (boolean readonly)
    {
      // Assigns the flag directly, so passing false makes the detail writable again.
      this.readOnly = readonly;
      return this;
    }
  }
}
