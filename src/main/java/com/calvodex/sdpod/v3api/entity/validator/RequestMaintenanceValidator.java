/*
 * Validates and prepares request maintenance beans in the v3 API by sending them through the
 * shared work order logic. validateAndPreProcess fills defaults such as module, site, requester,
 * service flag and status, and it stores a work order copy of the old bean as the transient value
 * "oldWorkOrderBean". validate and checkAndFillRefEntityIDs read that copy back. Each of them
 * builds a work order copy of the new bean, runs the common work order checks on the old and new
 * pair, and merges the copy back into the maintenance bean.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.RequestMaintenance;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.RequestMaintenanceUtil;
import com.calvodex.sdpod.v3api.utils.SGTValidator;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAddAPIUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.Map;

import org.json.JSONObject;

public class RequestMaintenanceValidator extends DefaultEntityValidator{

	public RequestMaintenanceValidator(Entity entity) {
		super(entity);
	}

	/**
	 * Runs the base validation first and returns false at once if it fails. Otherwise it applies
	 * the common pre-maintenance input validations, may flag changed approvers and then checks the
	 * site, group and technician combination. A rejected combination throws SDPAPIException 4001
	 * rather than returning false.
	 */
	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		
		RequestMaintenance pmtBean = (RequestMaintenance) eob;
		boolean valid = super.validate(diff, eob, apiRequest);
		if(!valid) {
			return false;
		}
		
		WorkOrder newWorkOrderBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"), pmtBean);
		// This value is null unless validateAndPreProcess has already stored the old bean for this
		// request.
		WorkOrder oldWorkOrderBean = (WorkOrder) apiRequest.getTransientValue("oldWorkOrderBean");
		//validate all fields for request using the common utility
		WorkOrderValidationUtil.getInstance().invokePreDBMaintenanceInputValidations(apiRequest, oldWorkOrderBean, newWorkOrderBean, diff);

		// Carries whatever the shared validations put on the work order copy back into the
		// maintenance bean, so the checks below see it.
		pmtBean.merge(newWorkOrderBean);
		
		// Approver changes are only tracked on updates of service requests where the caller
		// supplied service_approvers.
		if(apiRequest.operation.equals(EntityOperation.UPDATE) && newWorkOrderBean.getIsServiceRequest() && newWorkOrderBean.isUserGivenField("service_approvers")) {
			RequestMaintenanceUtil.getInstance().setIsApproversModified(apiRequest,oldWorkOrderBean);
		}
		
		// A missing description is stored as an empty string instead of being left absent.
		if(!pmtBean.has("description")) {
			pmtBean.setDescription("");
		}
		
		//validate the site, group and technician combination when any of them is given
		if( valid 
				&& 
				(
					(pmtBean.isUserGivenField("site") && pmtBean.getSiteID()!=null)	
					|| (pmtBean.isUserGivenField("group") && pmtBean.getGroupID()!=null)
					|| (pmtBean.isUserGivenField("technician") && pmtBean.getTechnicianID()!=null)
				) 
			){
			if(!SGTValidator.validateSGT(pmtBean.getSiteID(),pmtBean.getGroupID(), pmtBean.getTechnicianID())) {
				throw new SDPAPIException("sdp.api.request.validation.sgt.failed", 4001);
			}
		}
		return valid;
	}
	

	/**
	 * Prepares the new bean before validation. The base pre-processing runs after module, site and
	 * requester are filled, and the service flag, default status, resources and scheduler are
	 * handled after it.
	 */
	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		
		RequestMaintenance oldPmtBean = (RequestMaintenance) oldBean; 
		RequestMaintenance newPmtBean = (RequestMaintenance) newBean;
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(apiRequest.operation.equals(EntityOperation.ADD)) {
			EntityBeanObject module = EntityBeanObject.getNewBeanObject(Entity.getByName("module"));
			module.setId(CustomModuleUtil.getModuleDetails("request").getId());
			newPmtBean.putOpt("module", module);
		}
		
		//Required for approvers validation..
		WorkOrder oldWorkOrderBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"), oldPmtBean);
		// Saved so that validate and checkAndFillRefEntityIDs can compare old and new work order
		// copies.
		apiRequest.setTransientValue("oldWorkOrderBean", oldWorkOrderBean);

		Long siteId = newPmtBean.getSiteID();
		// A site ID of -1 clears the site by turning it into JSON null.
		if(siteId!=null && siteId.equals(-1L)){
			newBean.put("site", JSONObject.NULL);
		}

		
		Long userId = newPmtBean.getRequesterID();
		// When no requester ID is given, the work order utility is passed the request's transient
		// work order data so it can create the requester.
		if(userId==null){
			WorkOrderValidationUtil.getInstance().createRequesterWhenNotPresent(newBean, userId, WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest));
		}
		
		super.validateAndPreProcess(oldBean, newBean);
		
		newPmtBean.getTemplate();
		
		if(apiRequest.operation == EntityOperation.ADD) {
			
			// On add, the request counts as a service request exactly when its template is a
			// catalog template.
			newPmtBean.setIsService(ServiceCatalogUtil.getInstance().isCatalogTemplate(newPmtBean.getTemplateID()));
			if(newPmtBean.getIsService()) {
				EntityBeanObject obj = newPmtBean.getTemplate().getEntityBeanObject("service_category");
				obj.setPartialObject(true);
				// A service template whose service category is deleted is rejected with 4001 on
				// "template".
				if(obj.optBoolean("deleted")){
					throw new SDPAPIException(4001, "template");
				}
			}
		}
		
		//set default status
		if( (apiRequest.operation==EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE) && 
				newPmtBean.getStatusID()==null){
			DataObject statusDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
			Criteria statusCr = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), "Open", 0);
			Row statusRow = statusDO.getRow("StatusDefinition", statusCr);
			newPmtBean.setStatusID(statusRow.getLong("STATUSID"));
		}
		
		// Resources are kept only for service requests.
		if(newPmtBean.has("resources") && !newPmtBean.getIsService()) {
			newPmtBean.remove("resources");
		}
		
		// A non-empty scheduler object supplied by the caller is tagged with the schedule name
		// "ScheduledRequest".
		if(newPmtBean.has("scheduler") && !newPmtBean.isNull("scheduler") && !newPmtBean.optJSONObject("scheduler").isEmpty() && newPmtBean.isUserGivenField(("scheduler"))) {
			newPmtBean.optJSONObject("scheduler").putOpt("schedule_name", "ScheduledRequest");
		}
		
	}
	
	
	/**
	 * Fills referenced IDs through the base class first. It then works on a work order copy of the
	 * new bean: it applies add-time defaults, validates and sets CSI and the site, group and
	 * technician, and runs performOtherValidations before merging the copy back.
	 */
	@Override
	public void checkAndFillRefEntityIDs(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
		
		super.checkAndFillRefEntityIDs(oldBean, newBean, apiRequest);

		RequestMaintenance pmtBean = (RequestMaintenance) newBean;
		
		WorkOrder newWorkOrderBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"), pmtBean);
		WorkOrder oldWorkOrderBean = (WorkOrder) apiRequest.getTransientValue("oldWorkOrderBean");
		
		if (apiRequest.operation.equals(EntityOperation.ADD)) {
			boolean isFromMobile = apiRequest != null ? apiRequest.isFromMobileClient() : false;
			// The pre-default values for new requests depend on whether the call came from a
			// mobile client.
			WorkOrderAddAPIUtil.getInstance().setAddRequestPreDefaultValues(newWorkOrderBean,isFromMobile);
		}
		
		WorkOrderValidationUtil.getInstance().validateAndSetCSI(apiRequest.operation, oldWorkOrderBean, newWorkOrderBean);
		
		WorkOrderValidationUtil.getInstance().validateAndSetSGT(apiRequest.operation, oldWorkOrderBean, newWorkOrderBean);
		
		
		// performOtherValidations is empty here and only runs when ServiceDeskUtil.isMSPOrSCP() is
		// true, which leaves it for subclasses to fill.
		if(ServiceDeskUtil.isMSPOrSCP()){
			performOtherValidations(apiRequest, oldWorkOrderBean, newWorkOrderBean);
		}
		
		pmtBean.merge(newWorkOrderBean);

	}
	
	/**
	 * Empty hook, to be overridden by subclasses
	 **/
	protected void performOtherValidations(APIRequest apiRequest, WorkOrder oldWorkOrderBean, WorkOrder newWorkOrderBean) throws Exception {}

}
