/*
 * Checks permissions, narrows allowed-value lookups and records history for links between requests
 * and projects, which are stored as rows of the WOToProjects table. isAuthorized decides access
 * per operation and uses associatedProjID to find the project a request is already linked to. For
 * a direct add or delete it also stores the project and request ids as transient values on the API
 * request. appendAssociationHistory runs after a link is added or removed: it updates the
 * request's HASPROJECT flag, writes history on both the request and the project, and fires a
 * custom project trigger.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.util.CustomTriggerUtil;
import com.calvodex.sdpod.v3api.utils.project.ProjectAssociationUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectRequestAssociationHandler extends MtoNRelationshipHandlerImpl
{
	public ProjectRequestAssociationHandler(ManyToManyRelationship rel)
	{
		super(rel);
	}
	
	public boolean isAuthorized(AuthInfo authInfo, JSONArray roles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
	{
		// Only client calls that are neither imports nor flagged to skip authorization are
		// checked; every other call is allowed by the final return.
		if (apiRequest.requestPolicy.fromClient && !apiRequest.requestPolicy.isImport && !apiRequest.requestPolicy.skipAuthorization)
		{
			ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
			// If either the Projects or the Requests module is disabled, access is refused
			// outright.
			if (sdUtil.isModuleEnabled("Projects") && sdUtil.isModuleEnabled("Requests"))
			{
				boolean toUpdate = false;
				ProjectPermissionUtil projectPermissionUtil = ProjectPermissionUtil.getInstance();
				if (!projectPermissionUtil.isUserAllowedToViewProjectsTab() && !sdUtil.isUserContainsRole("ViewRequests"))
				{
					toUpdate = false;
				}
				else
				{
					// An allowed_values lookup lists candidates for a new link, so it is checked
					// the same way as ADD.
					EntityOperation operation = "allowed_values".equals(apiRequest.convenienceOperationName) ? EntityOperation.ADD : authInfo.originalEntityOperation;

					String parentEntityName = authInfo.parentInfo.getParentEntity().getName();
					Long parentEntityID = authInfo.parentInfo.getParentId();

					switch (operation)
					{
						case GET:
							// A plain read under a request needs a valid request for the user. If that
							// request is already linked to a project, the user also needs ViewProject
							// on that project. Under a project, ViewProject on it is needed.
							if (apiRequest.convenienceOperationName == null)
							{
								// For a plain read under a project, the user needs ViewProject on
								// that project.
								if ((sdUtil.isTechnician() || sdUtil.showProjAssociationtoRequester()) && !"request".equals(parentEntityName))
								{
									toUpdate = projectPermissionUtil.isUserPermittedTo(APIContext.getLoggedInUserId(), "ViewProject", parentEntityID, null, null);
								}
								else if (sdUtil.isTechnician() || sdUtil.showProjAssociationtoRequester())
								{
									WorkOrderAuthorizationUtil woAuthUtil = WorkOrderAuthorizationUtil.getInstance();
									// The request is validated for the current user here; the
									// returned data object is not used.
									woAuthUtil.validateAndGetWorkorderDO(parentEntityID, false);
									toUpdate = true;
									// Example: if request 5 is already linked to project 9, the
									// read also needs ViewProject on 9; if request 5 is unlinked,
									// it stays allowed.
									Long associatedProjID = associatedProjID(parentEntityID);
									if (associatedProjID != null)
									{
										toUpdate = projectPermissionUtil.isUserPermittedTo(APIContext.getLoggedInUserId(), "ViewProject", associatedProjID, null, null);
									}
								}
							}
							else
							{
								if ("request".equals(parentEntityName))
								{
									WorkOrderAuthorizationUtil woAuthUtil = WorkOrderAuthorizationUtil.getInstance();
									woAuthUtil.validateAndGetWorkorderDO(parentEntityID, false);
									toUpdate = true;
								}
								else
								{
									toUpdate = projectPermissionUtil.isUserPermittedTo(apiRequest.userId, "ViewProject", parentEntityID, null, null);
								}
							}
							break;
						case ADD:
						case DELETE:
							// This is the baseline from roles: technicians need ModifyRequests,
							// while requesters need project associations to be shown to
							// requesters.
							toUpdate = sdUtil.isTechnician() ? sdUtil.isUserContainsRole("ModifyRequests") : sdUtil.showProjAssociationtoRequester();
							if (apiRequest.convenienceOperationName == null)
							{
								Long requestID = null;
								Long projectID = null;
								if ("request".equals(parentEntityName))
								{
									requestID = parentEntityID;
									// The id of the other side comes from the body; getJSONObject
									// and getLong throw if the "project" or "request" object or
									// its id is missing.
									projectID = eob.getJSONObject("project").getLong("id");
								}
								else
								{
									projectID = parentEntityID;
									requestID = eob.getJSONObject("request").getLong("id");
								}
								// These ids are kept on the API request whether or not the role
								// check passed.
								apiRequest.setTransientValue("projectId", projectID);
								apiRequest.setTransientValue("requestId", requestID);
								if (toUpdate)
								{
									// A request can carry only one project, so adding a link to a
									// request that already has one fails with error 4001.
									if (EntityOperation.ADD.equals(operation) && associatedProjID(requestID) != null)
									{
										throw new SDPAPIException(4001);
									}
									WorkOrderAuthorizationUtil woAuthUtil = WorkOrderAuthorizationUtil.getInstance();
									woAuthUtil.validateAndGetWorkorderDO(requestID, false);
									// Once the request has been validated, the result is replaced
									// by EditProject permission on the target project.
									toUpdate = projectPermissionUtil.isUserPermittedTo("EditProject", projectID, null, null);
								}
							}
							else
							{
								// Convenience operations need both the role baseline and
								// EditProject on the parent.
								toUpdate = toUpdate && projectPermissionUtil.isUserPermittedTo(apiRequest.userId, "EditProject", parentEntityID, null, null);
							}
						default:
							break;
					}
				}
				return toUpdate;
			}
			return false;
		}
		return true;
	}

	/**
	 * Returns the PROJECTID of the first WOToProjects row for the request, or null when there is
	 * none. Any exception also yields null, so callers treat a failed lookup like an unlinked
	 * request.
	 */
	public Long associatedProjID(Long requestID)
	{
		Long projID = null;
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("WOToProjects", "WORKORDERID"), (Object) requestID, 0);
			DataObject dataObject = DataAccessUtil.getInstance().get("WOToProjects", criteria);
			if (dataObject.containsTable("WOToProjects"))
			{
				projID = (Long) dataObject.getFirstRow("WOToProjects").get("PROJECTID");
			}
		}
		catch (Exception e)
		{
			return null;
		}
		return projID;
	}

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Field referringField, Object referEntData, ArrayList<Join> joins, APIRequest apiRequest) throws Exception
	{
		// The parent's criteria are always kept; the scoping below only narrows them, and only for
		// convenience operations.
		Criteria crit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, referringField, referEntData, joins, apiRequest);
		if (apiRequest.convenienceOperationName != null)
		{
			Criteria scopingCrit = null;
			if ("request".equals(referEnt.getName()))
			{
				// Candidate requests are limited by the user's request restriction criteria, and
				// candidate projects by the user's project scope.
				scopingCrit = HdSelectQueryUtil.getInstance().getRestrictionRoleCriteria("WorkOrder", "WorkOrderStates", "WorkOrder_Queue", "", true);
			}
			else if ("project".equals(referEnt.getName()))
			{
				scopingCrit = ProjectPermissionUtil.getInstance().getAllProjectScopeCriteria(apiRequest.userId, "ProjectDetails", false, false);
			}
			if (scopingCrit != null)
			{
				crit = crit.and(scopingCrit);
			}
		}
		return crit;
	}

	protected void appendAssociationHistory(APIRequest apiRequest, Boolean isAssociation, DataObject entityDO)
			throws Exception
	{
		EntityBeanObject requestJSON = null;
		EntityBeanObject projectJSON = null;
		// Both ids come from the association row that was added or removed.
		Long projID = (Long) entityDO.getFirstValue("WOToProjects", "PROJECTID");
		Long reqNo = (Long) entityDO.getFirstValue("WOToProjects", "WORKORDERID");
		apiRequest.navigationInfo.getParentBean().opt("description");
		
		// The parent bean provides one side, chosen by the first path token, and the other side is
		// fetched through the GET API so its full data is available for history and the trigger.
		if ("projects".equals(apiRequest.firstTokenInPath))
		{
			projectJSON = apiRequest.navigationInfo.getParentBean();
			requestJSON = (EntityBeanObject) SDPAPIUtil.invokeGetAPI("request", reqNo, null, null, true, true, false, null).er.getData();
		}
		else
		{
			requestJSON = apiRequest.navigationInfo.getParentBean();
			projectJSON = (EntityBeanObject) SDPAPIUtil.invokeGetAPI("project", projID, null, null, true, true, false, null).er.getData();
		}

		// On association, HASPROJECT is set and the request history records PROJECTID going from
		// null to the project id; on dissociation, the reverse happens.
		WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASPROJECT", isAssociation, reqNo);
		WorkOrderUtil.getInstance().addWOHistoryAndDiff(apiRequest.userId, reqNo, "UPDATE", "PROJECTID", (isAssociation) ? null : String.valueOf(projID), (isAssociation) ? String.valueOf(projID) : null, null);

		// The project history entry carries the request id and subject as new values, and its
		// event type depends on whether the link was added or removed.
		List<FieldDiff> historyDiffValues = new ArrayList<>();
		historyDiffValues.add(new FieldDiff("RequestId", null, reqNo));
		historyDiffValues.add(new FieldDiff("RequestTitle", null, requestJSON.get("subject")));
		JSONObject additionalInfo = new JSONObject();
		additionalInfo.put("PROJECTID", projID);
		ProjectAssociationUtil.getInstance().addHistoryAndDiffInDB(apiRequest, historyDiffValues, (isAssociation) ? "project_request_association_add" : "project_request_association_delete", additionalInfo, "ProjectHistory", "ProjectHistoryDiff");

		CustomTriggerUtil.getInstance().invokeCustomTrigger("project", isAssociation ? "ProjectRequestAssociated" : "ProjectRequestDissociated", null, projectJSON, "request", requestJSON);
	}

}
