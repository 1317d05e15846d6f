/*
 * Builds a JSON summary of counts for the calling user, with one key per requested field.
 * getOverallSummary reads the user id, the technician flag and a prepared details object once. It
 * then filters the requested fields by role and asks getSummaryInODFormat for each value.
 * Technicians get values from flags and counters in the details object, and requesters get
 * per-user view counts from the work-order utility.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handler.SummaryAPIHandler;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OverallSummaryHandler extends SummaryAPIHandler{
	private static Logger logger=Logger.getLogger(OverallSummaryHandler.class.getName());
	public OverallSummaryHandler(Entity entity){
		super(entity);
	}

	@Override
	public JSONObject getOverallSummary(NavigationInfo parentInfo, ListInfo listInfo, List<Field> requiredFields) throws Exception {
		// With no fields requested it returns at once, before any user or details lookup.
		if(requiredFields.size()==0){
			return new JSONObject();
		}
		JSONObject returnJson=new JSONObject();
		Long userID=HdServiceDeskUtil.getInstance().getUserId();
		Boolean isTechnician= HdServiceDeskUtil.getInstance().isTechnician();
		List requesterFields=getRequesterFields();
		// Loaded once and shared by every field, though only the technician branch reads it.
		JSONObject detailsJson = HdServiceDeskUtil.getInstance().getMySummaryDetails();
		for(Field field:requiredFields){
			String fieldName= field.getName();
			// A requester is limited to the three requester fields, and any other name is skipped.
			if(!isTechnician && !requesterFields.contains(fieldName)){
				continue;
			}else if(("pending_requests".equals(fieldName) || !isTechnician) || !requesterFields.contains(fieldName)){
				// A null result leaves the key out, because org.json's put removes a key when
				// given a null value.
				returnJson.put(fieldName,getSummaryInODFormat(fieldName,detailsJson,userID,isTechnician));
			}

			
		}
        return returnJson;
	}
	/**
	 * Returns an Integer count, or null when any of these holds: the field is unknown, the
	 * matching view flag in detailsJson is false, awaiting_updates is asked while the service
	 * catalog module is off, or a lookup throws. Errors are logged and not rethrown.
	 */
	private Object getSummaryInODFormat(String fieldName, JSONObject detailsJson,Long userID,Boolean isTech){
		try {
			if(isTech){

				if(detailsJson.optBoolean("viewRequests")){
					if("pending_requests".equals(fieldName)){
						return detailsJson.optInt("pendingReqCnt");
					}else if("requests_overdue_today".equals(fieldName)){
						return detailsJson.optInt("reqDueTodayCnt");
					}else if("overdue_requests".equals(fieldName)){
						return detailsJson.optInt("reqOverdueCnt");
					}
				}
				if(detailsJson.optBoolean("viewChanges")){
					if("approved_changes".equals(fieldName)){
						return detailsJson.optInt("approvedChangesCnt");
					}else if("unapproved_changes".equals(fieldName)){
						return detailsJson.optInt("unapprovedChangesCnt");
					}
				}
				if(detailsJson.optBoolean("viewProblems")){
					if("my_pending_problems".equals(fieldName)){
						return detailsJson.optInt("my_pending_problems");
					}else if("unassigned_problems".equals(fieldName)){
						return detailsJson.optInt("unassigned_problems");
					}
				}
			}else{
				if("pending_requests".equals(fieldName)){
					return WorkOrderUtil.getInstance().getCountForView("All_Pending_Requester",userID).intValue();
				}
				if("awaiting_approval".equals(fieldName)){
					return WorkOrderUtil.getInstance().getCountForView("My_Pending_Request_Awaiting_approval",userID).intValue();
				}
				if("awaiting_updates".equals(fieldName) && ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()){
					return WorkOrderUtil.getInstance().getCountForView("Waiting_Update",userID).intValue();
				}
			}
			}catch (Exception e) {
				logger.log(Level.INFO, "Exception while getting overall summary data. Message ---> " +e.getMessage());
				e.printStackTrace();
				}
				return null;
		}
	/**
	 * The field names a requester may ask for, checked with contains once per requested field.
	 */
	private ArrayList getRequesterFields(){
		ArrayList requesterFields=new ArrayList();
		requesterFields.add("pending_requests");
		requesterFields.add("awaiting_approval");
		requesterFields.add("awaiting_updates");
		return requesterFields;
	}

}
