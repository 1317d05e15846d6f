package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAddAPIUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Vector;
import org.json.JSONObject;

/**
 * Work order handler that narrows which records a reference field on a request may offer as
 * allowed values, depending on the field, the caller's role, the operation and the optional "for"
 * context in the input.
 */
public class WorkOrderHandler extends DefaultEntityHandler {

	/**
	 * Builds on baseCrit and may return it unchanged, a replacement criteria or null. The "for"
	 * overrides are checked first and several of them return early, so later field-specific
	 * filtering is skipped for those cases.
	 */
	@Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt,Long referringEntityId, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        
    	Criteria returnCrit=baseCrit;
    	String refname=referringField.getName();
    	
    	InputData inputData = apiRequest.inputData;
		if (inputData != null && inputData.getInputJSON() != null) {
			if (inputData.getInputJSON().has("for")) {
				String forParam = inputData.getInputJSON().optString("for");
				if (forParam != null && !"".equals(forParam)) {
					ArrayList allowedForAttributes = WorkOrderAPIUtil.getInstance().getSupportedForParamForAllowedValues();
					if (allowedForAttributes != null && allowedForAttributes.contains(forParam)) {
						ArrayList<String> typeSpecificRoles = WorkOrderAPIUtil.getInstance().getRolesBasedOnTypeForAllowedValues(forParam);
						if (typeSpecificRoles != null && typeSpecificRoles.size() > 0) {
							Boolean isRoleAuthorizedForType = WorkOrderAPIUtil.getInstance().authorizeRoleForType(typeSpecificRoles, forParam, apiRequest.userId);
							// A recognised "for" value whose roles the user lacks fails the whole
							// request with error 4001 instead of falling back to the normal
							// filtering.
							if (!isRoleAuthorizedForType) {
								WorkOrderAPIUtil.getInstance().logWarningMessage(this, "User doesn't have permission for the specified context param");
								throw new SDPAPIException(4001, "for");
							}else {
								ArrayList splFieldsForAllowedValues = WorkOrderAPIUtil.getInstance().getFieldsForSeparateAllowedValuesHandling(forParam);
								if (splFieldsForAllowedValues != null && splFieldsForAllowedValues.contains(refname)) {
									if("on_behalf_of".equals(refname)) {
										returnCrit=returnCrit.and(WorkOrderAPIUtil.getInstance().getCritfrReqstrOnly());
									}
									else if("template".equals(refname)) {
										// Replaces the base criteria instead of extending it, so
										// any scoping already in baseCrit is dropped for the
										// template field.
										returnCrit = WorkOrderAPIUtil.getInstance().getTemplateAllowedValuesCriteriaForRules();
									} else if("request_business_rule_unique_group".equals(forParam)){
								    	SelectQuery subQuery = new SelectQueryImpl(Table.getTable("QueueDefinition"));
								    	subQuery.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID").minimum());
								    	// The base criteria goes into the subquery, so it decides
								    	// which queues compete for each name before the minimum id
								    	// is taken.
								    	subQuery.setCriteria(returnCrit);
								    	subQuery.setGroupByClause(new GroupByClause( Collections.singletonList( Column.getColumn("QueueDefinition", "QUEUENAME") ) ));
								    	MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
								    	DerivedColumn derivedColumn = new DerivedColumn("QUEUEID", subQuery);
								    	// Keeps one group per queue name, the one with the lowest
								    	// id. For example, two queues named alike with ids 5 and 9
								    	// leave only 5 offered.
								    	return new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), derivedColumn, 8); 
								    }
									// A special field that matches none of the branches above
									// returns the base criteria as is and skips all later
									// filtering.
									return returnCrit;
								}
							}
						}
					} else if ("request_custom_filter_migration".equals(forParam) &&
									HdServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId) && 
									!apiRequest.requestPolicy.fromClient) {
						if ("template".equals(refname)) {
							Criteria cri = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Service Item", 1);
							return cri;
						} else {
							// Only the template field is restricted for this migration context;
							// every other field gets null and no later filtering.
							return null;
						}
					} else if ("operational_hours".equals(forParam) && 
									(HdServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDSiteAdmin") || 
									HdServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDAdmin"))){
						return WorkOrderAPIUtil.getInstance().getCriteriaForOperHrsSite(returnCrit, apiRequest);
					} else if ("request_share".equals(forParam) && "group".equals(refname)){
						return new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), false, 0, false);
					}
				}
			}
		}

		if((!"requester".equals(refname))&&(!"on_behalf_of".equals(refname))&&(!"editor".equals(refname))){
			if("change_to_status".equals(refname)) {
				Criteria scheduleCrit = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), true, 0);
				scheduleCrit = scheduleCrit.and(new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), false, 0));

				// The base criteria may already be null here, so the status schedule filter then
				// stands alone.
				returnCrit = returnCrit == null ? scheduleCrit : (returnCrit.and(scheduleCrit));
			}
			else if("submitted_by".equals(refname) || "created_by".equals(refname)){

				if(!EntityOperation.GET.equals(apiRequest.operation)) {
					Long userId = null;
					if(referEntJSON.has("id")) {
						if(referEntJSON.get("id") instanceof Long) {
							userId = (Long) referEntJSON.get("id");
						}else {
							// The id may arrive as a string or another number type; a non-numeric
							// value throws while parsing.
							userId = new Long(referEntJSON.get("id").toString());
						}
					} else if(referEntJSON.has("name")) {			
						String name = referEntJSON.optString("name");		
						if(name != null){
							userId = ServiceDeskUtil.getInstance().getUserID(name);
						}					
	    			}
					// When the system user is named as submitter or creator, all restrictions are
					// cleared so that user can be accepted.
					if(userId != null && userId.equals(ServiceDeskUtil.getInstance().getSystemUser())){
						returnCrit = null;
					}
				}
			}
			else if (refname.equalsIgnoreCase("status")) {
				Long currValInDB = null;
				// Only the first stored value is passed on, even if the field holds several.
				if (currentValueInDB != null && currentValueInDB.size() > 0) {
					currValInDB = currentValueInDB.get(0);
				}
				returnCrit = WorkOrderValidationUtil.getInstance().getCriteriaForStatusField(referringField, referringEntityId, referEntJSON, currValInDB, apiRequest, returnCrit);
			}
			else if (refname.equalsIgnoreCase("assets")) {
    			Criteria userCriteria = null;
    			// The system user and anyone whose logged-in user type is not Requester see assets
    			// without an owner restriction.
    			if(ServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId) ||
    					!"Requester".equalsIgnoreCase(
    							ServiceDeskUtil.getInstance().getUserType(APIContext.getLoggedInUserId()))) {
    				//do nothing
    			}
    			else {
    				boolean defaultConfigVal = ((Boolean)HdServiceDeskUtil.getInstance().getDefaultConfigValue("SHOWWSOFREQINSS")).booleanValue();
    				if(defaultConfigVal) {
    					Long oboId = null;
    					if(apiRequest.operation.equals(EntityOperation.ADD) || apiRequest.operation.equals(EntityOperation.UPDATE)) {
    						JSONObject input = apiRequest.inputData.getInputJSON();
    						JSONObject reqInput = input.optJSONObject("request");
							// The on_behalf_of user is found by id first, then by email, then by
							// name. A non-numeric id becomes 0 through optLong.
							if (reqInput.has("on_behalf_of")) {
								JSONObject oboJSON = reqInput.optJSONObject("on_behalf_of");
								if (oboJSON != null) {
			    					if (oboJSON.has("id")) {
			    						oboId = oboJSON.optLong("id");
			    					} else if (oboJSON.opt("email_id")!=null && !oboJSON.opt("email_id").equals("")) {
			    						oboId = ServiceDeskUtil.getInstance().getUserIdForMail(oboJSON.optString("email_id"));
			    					} else if (oboJSON.has("name")) {
			    						String name = oboJSON.optString("name");
			    						if (name != null) {
			    							oboId = ServiceDeskUtil.getInstance().getUserID(name);
			    						}
			    					}

								}
							}
							else if(apiRequest.operation.equals(EntityOperation.UPDATE)){
								// On update without on_behalf_of in the input, the previously
								// saved on-behalf-of user decides the assets shown.
								WorkOrder oldBean = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).getOldWOBeanForValidation();
								if(oldBean != null) {
									oboId = oldBean.getOBOUserId();
								}
							}
    					}
    					else if (apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.listInfoObj != null) {
    						oboId = WorkOrderValidationUtil.getInstance().validateInputForAssetAllowedValues(apiRequest.inputData.listInfoObj.getListInfo(), apiRequest.userId);
    					}
    					//on_behalf_of can be the selected Requester for add op
    					if(oboId != null) {
    						userCriteria = new Criteria(Column.getColumn("ResourceOwner", "USERID"), oboId, 0);
    					}
    					else{
    						userCriteria = new Criteria(Column.getColumn("ResourceOwner", "USERID"), apiRequest.userId, 0);
    					}
    				}
    			}
    			// Either part may be null, so only the non-null ones are combined.
    			if(returnCrit != null){
    				returnCrit= userCriteria == null ? returnCrit : returnCrit.and(userCriteria);
    			}else if(userCriteria != null){
    				returnCrit = userCriteria;
    			}
    		}
		}
		else if("requester".equals(refname) || "on_behalf_of".equals(refname) || "editor".equals(refname)) {
			Criteria onlyRequesterCriteria = WorkOrderAPIUtil.getInstance().getCritfrReqstrOnly();
			Criteria moduleCriteriaForUser = null;
			if (refname.equals("on_behalf_of")) {
				// Technicians may pick any requester as on-behalf-of; other users are further
				// limited by the on-behalf-of configuration.
				if ("technician".equalsIgnoreCase(HdServiceDeskUtil.getInstance().getUserType(apiRequest.userId))) {
					moduleCriteriaForUser = onlyRequesterCriteria;
				} else {
					moduleCriteriaForUser = onlyRequesterCriteria.and(getCriteriaforOBOConfig(apiRequest.userId));
				}
			} else if (refname.equals("requester")) {
				Criteria siteCriteria = null;
				String requesterSearchConfig = GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterSearch", "RequesterFeatures");
				Boolean canIncludeTechAsRequester = Boolean.FALSE;
				WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
				if(woTransObj!=null ){
					canIncludeTechAsRequester = woTransObj.getCanIncludeTechnicianAsRequester();
					// Internal calls that use the system user as requester skip requester
					// filtering entirely.
					if(woTransObj.getIsInternalAPICall() &&  woTransObj.getIsSystemUserAsRequester()){
						return null;
					}
				}
				// A missing RequesterSearch setting counts as "All", which lets technicians appear
				// as requesters.
				boolean showTechniciansAsRequester = (requesterSearchConfig == null || requesterSearchConfig.equals("All"))|| canIncludeTechAsRequester;
				if (showTechniciansAsRequester) // no need of additional filtering
					return returnCrit;
				// Besides requesters, the logged-in user can always pick themselves.
				moduleCriteriaForUser = onlyRequesterCriteria.or(new Criteria(Column.getColumn("SDUser", "USERID"), APIContext.getLoggedInUserId(), 0));
			} else if ("editor".equals(refname)) {

				if (ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) || HdServiceDeskUtil.getInstance().isSystemUserInAPI()) { //technicians used to view shared requests
					String searchReqConfig = GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterSearch", "RequesterFeatures");
					// Only the RequesterOnly setting narrows editors for technicians and the
					// system user; other settings leave moduleCriteriaForUser null.
					if ("RequesterOnly".equals(searchReqConfig)) {
						moduleCriteriaForUser = onlyRequesterCriteria;
					}
				} else {
					String editorConfig = GlobalConfigUtil.getInstance().getGlobalConfigValue("ShowRequesters", "RequestFeatures");
					Criteria editorCrit = WorkOrderAPIUtil.getInstance().getRequesterCriteriaForConfig(editorConfig, apiRequest.userId);
					String editorConfigForRequesters = GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterSearch", "EditorFeature");
					if (editorConfigForRequesters.equalsIgnoreCase("All")) {
						moduleCriteriaForUser = editorCrit;
					} else {
						moduleCriteriaForUser = onlyRequesterCriteria.and(editorCrit);
					}
				}
			}
			returnCrit = returnCrit.and(moduleCriteriaForUser);
		}

    	if("group".equals(referringField.getName())) {
			// Applies only to list requests; the call works on the request and the referred entity
			// rather than on returnCrit.
			if(apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.listInfoObj != null)
				WorkOrderAPIUtil.getInstance().modifySiteCriteriaForGroupAllowedValues(apiRequest,referEnt);
			// For restricted technicians reading with a template, the template's group is ORed in,
			// even outside their groups. Any failure is printed and the criteria built so far is
			// kept.
			try{
				if(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) &&
				ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")  && apiRequest.operation == EntityOperation.GET && (inputData != null) && (inputData.getInputJSON() != null) && (inputData.getInputJSON().has("template"))){
					Long templateId = inputData.getInputJSON().getJSONObject("template").optLong("id");
					// optLong yields 0 when the template id is missing, and 0 skips the widening.
					if(templateId != 0 && ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(templateId)){
						Map<String, Long> templateSGT = WorkOrderAPIUtil.getInstance().getTemplateSiteGroupTech(templateId);
						if(templateSGT.containsKey("group") && templateSGT.get("group") != null){
							Criteria templateGroupCriteria = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"),templateSGT.get("group"), 0);
							if( returnCrit != null){
								returnCrit= returnCrit.or(templateGroupCriteria);
							}
							else{
								returnCrit = templateGroupCriteria;
							}
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		// This is an if, not else-if, so group and site are separate cases while sla below belongs
		// to this chain.
		if("site".equals(referringField.getName())) {
			WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
			if (ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)) {
				if (ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")) { // technician restricted to certain sites
					
					SelectQueryImpl siteSq = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
					Criteria userCri = new Criteria(Column.getColumn("UserSiteMapping", "USERID"), apiRequest.userId, 0);
										
					siteSq.setCriteria(userCri);
					siteSq.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));
					DerivedColumn column = new DerivedColumn("SITEID", siteSq);

					MDHSettings.getInstance().updateHelpdeskCriteria(siteSq);
					
					Criteria siteCrit = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), column, 8);

					//also allow the template's site when a template is set on add or changed on update
					Long templateSiteId = (Long) apiRequest.getTransientValue("requestTemplateSite");
					// A missing change flag counts as unchanged, so on update the template site is
					// only added when the flag is true.
					Boolean isTemplateChanged = apiRequest.getTransientValue("isRequestTemplateChanged") != null ? (Boolean) apiRequest.getTransientValue("isRequestTemplateChanged") : false;
					if(templateSiteId != null && (apiRequest.operation == EntityOperation.ADD || (apiRequest.operation == EntityOperation.UPDATE && isTemplateChanged))){
						siteCrit = siteCrit.or(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), templateSiteId, 0));
					}
					if(returnCrit != null ){
						returnCrit = returnCrit.and(siteCrit);
					}
					else{
						returnCrit = siteCrit;
					}
				}

			} else if (woTransObj.getIsFromMail() || woTransObj.getIsFromPMTask() || 
							ServiceDeskUtil.getInstance().isSystemUserInAPI()) {
				//do nothing
			} else {
				Criteria siteCrit;
				String forParam = "";
				if (inputData != null && inputData.getInputJSON() != null) {
					if (inputData.getInputJSON().has("for")) {
						forParam = inputData.getInputJSON().optString("for");
					}
				}
				boolean defaultConfigVal = ((Boolean)HdServiceDeskUtil.getInstance().getDefaultConfigValue("SHOWWSOFREQINSS")).booleanValue();
				// The asset popup context skips the site restriction unless the SHOWWSOFREQINSS
				// default is on.
				if(!"assetpopup".equals(forParam) || defaultConfigVal) {
					ArrayList<Long> allowedSiteIDS = new ArrayList<Long>();
					allowedSiteIDS = getUsersAllowedSiteIDS(allowedSiteIDS, apiRequest);
					
					if ((apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE) && inputData.getInputJSON() != null && inputData.getInputJSON().has("request")) { // Template Site should be available for user on template selection.
						WorkOrder woBean = (WorkOrder) apiRequest.inputData.getBeanObjectInInput();
						if(woBean.getTemplateID() != null) {
							// The selected template's site is allowed even if it is not among the
							// user's own sites.
							allowedSiteIDS.add(WorkOrderAddAPIUtil.getInstance().getTemplateSite(woBean.getTemplateID()));
						}
					}
					siteCrit = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), allowedSiteIDS.toArray(), 8);
					
					if( returnCrit != null){
						returnCrit= returnCrit.and(siteCrit);
					}
					else{
						returnCrit = siteCrit;
					}
				}
			}
			try{
				if(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) &&
				ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST") && apiRequest.operation == EntityOperation.GET && (inputData != null) && (inputData.getInputJSON() != null) && (inputData.getInputJSON().has("template"))){
					Long templateId = inputData.getInputJSON().getJSONObject("template").optLong("id");
					if(templateId != 0 && ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(templateId)){
						Map<String, Long> templateSGT = WorkOrderAPIUtil.getInstance().getTemplateSiteGroupTech(templateId);
						if(templateSGT.containsKey("site") && templateSGT.get("site") != null){
							Criteria templateSiteCriteria = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"),templateSGT.get("site"), 0);
							if( returnCrit != null){
								returnCrit= returnCrit.or(templateSiteCriteria);
							}
							else{
								returnCrit = templateSiteCriteria;
							}
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		else if("sla".equals(referringField.getName())) {
			Criteria slaCriteria = null;
			if(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)) {
				if (ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST", apiRequest.userId)) { // technician restricted to certain sites
					slaCriteria = new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), true, 0);
					Vector techSites = HdServiceDeskUtil.getInstance().getSites(apiRequest.userId, "SDP_REQUEST", false);
					Criteria incidentSLACriteria = null;
					// With no sites assigned, only the role check below can add incident SLAs.
					if(techSites.size()>0) {
						incidentSLACriteria = new Criteria(Column.getColumn("SLADefinition", "SITEID"),techSites.toArray(), 8);
					}
					if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite",apiRequest.userId)) {
						//if loggedinuser has viewRequestNotInAnySite role, then we can fetch not site associated items as well
						Criteria noSiteCriteria = new Criteria(Column.getColumn("SLADefinition", "SITEID"), null,0);
						// Users with ViewRequestsNotInAnySite also get SLAs that have no site.
						incidentSLACriteria = incidentSLACriteria !=null ? incidentSLACriteria.or(noSiteCriteria) : noSiteCriteria;
					}
					
					if(incidentSLACriteria != null) {
						incidentSLACriteria=incidentSLACriteria.and(new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), false,0));
						// Service SLAs are always offered; non-service SLAs only within the
						// allowed sites or with no site.
						slaCriteria = slaCriteria.or(incidentSLACriteria);
					}
				}
				// Non-technicians and unrestricted technicians get no SLA filter.
				returnCrit = slaCriteria != null ? returnCrit.and(slaCriteria) : returnCrit;
			}
		}
		if("technician".equals(referringField.getName())) {
			if(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")){
				
			Long templateTechId = (Long) apiRequest.getTransientValue("requestTemplateTech");
			Boolean isTemplateChanged = apiRequest.getTransientValue("isRequestTemplateChanged") != null ? (Boolean) apiRequest.getTransientValue("isRequestTemplateChanged") : false;
			// The template's technician is ORed in only on add, or on update when the template
			// changed, and only while that user is active.
			if(templateTechId != null && (apiRequest.operation == EntityOperation.ADD || (apiRequest.operation == EntityOperation.UPDATE && isTemplateChanged))){
					Criteria techCrit = new Criteria(Column.getColumn("PortalUsers", "USERID"),templateTechId, 0);
					techCrit =  techCrit.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"),"ACTIVE", 0));
					returnCrit = returnCrit.or(techCrit);

				}
			}
			try{
				if(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) &&
				ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST") && apiRequest.operation == EntityOperation.GET && (inputData != null) && (inputData.getInputJSON() != null) && (inputData.getInputJSON().has("template"))){
					Long templateId = inputData.getInputJSON().getJSONObject("template").optLong("id");
					if(templateId != 0 && ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(templateId)){
						Map<String, Long> templateSGT = WorkOrderAPIUtil.getInstance().getTemplateSiteGroupTech(templateId);
						if(templateSGT.containsKey("technician") && templateSGT.get("technician") != null){
							Criteria templateTechCriteria = new Criteria(Column.getColumn("PortalUsers", "USERID"),templateSGT.get("technician"), 0);
							if( returnCrit != null){
								returnCrit= returnCrit.or(templateTechCriteria);
							}
							else{
								returnCrit = templateTechCriteria;
							}
						}
					}
				}	
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		if("technician".equals(referringField.getName())) {
			if(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")){
			
				Long templateTechId = (Long) apiRequest.getTransientValue("requestTemplateTech");
				Boolean isTemplateChanged = apiRequest.getTransientValue("isRequestTemplateChanged") != null ? (Boolean) apiRequest.getTransientValue("isRequestTemplateChanged") : false;
				if(templateTechId != null && (apiRequest.operation == EntityOperation.ADD || (apiRequest.operation == EntityOperation.UPDATE && isTemplateChanged))){
					Criteria techCrit = new Criteria(Column.getColumn("PortalUsers", "USERID"),templateTechId, 0);
					techCrit =  techCrit.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"),"ACTIVE", 0));
					returnCrit = returnCrit.or(techCrit);
				}
			}
		}
		
		
		return returnCrit;
	}

}
