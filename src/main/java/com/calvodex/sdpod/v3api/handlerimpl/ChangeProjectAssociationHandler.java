/*
 * Handles the API's change-to-project association records: it lists them, authorizes get, add and
 * delete, limits allowed values, writes history and checks add limits. isAuthorized branches on
 * whether the parent is a change or a project. On ADD it checks for an existing association and
 * for the maximum count before anything is stored. It also leaves transient values on the request
 * (IS_PROJECT_INITIATED, projectID, parentName, changeID, ProjectMaxCountValidated), and
 * appendAssociationHistory and repeated validation calls read these later. convertToJSONArray
 * first narrows the list query by project permission and search criteria. It then swaps each
 * association's project stub for fuller project details, fetched in a single project list call.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.project.ProjectAssociationUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.project.util.ProjectChangeAssociationUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds on the generic many-to-many handler and overrides listing, authorization and
 * allowed-value criteria for the change and project link.
 */
public class ChangeProjectAssociationHandler extends  MtoNRelationshipHandlerImpl {

    public ChangeProjectAssociationHandler(ManyToManyRelationship relationship) {
        super(relationship);
    }


    /**
     *This method is overridden to add the search criteria for GET listAll
     * */
    @Override
    public JSONArray convertToJSONArray(APIRequest apiRequest, SelectQuery query, ManyToManyRelationship relationship, ListInfo listInfo) throws Exception {
    	// Project scoping goes onto the query first, then the caller's search criteria is ANDed on
    	// top, so neither filter replaces the other.
    	applyScopingRulesForSelectQuery(query, apiRequest);
        Criteria crit = getSearchCriteria(apiRequest.inputData.listInfoObj, query);
        Criteria originalCrit=query.getCriteria();
        // A query with no criteria yet takes the search criteria as its whole filter, because AND
        // can only be applied to an existing Criteria.
        if(originalCrit==null){
            query.setCriteria(crit);
        }
        else{
            query.setCriteria(originalCrit.and(crit));
        }
        // The parent class runs the filtered query and builds the association objects, each with a
        // project stub that must hold an id.
        JSONArray associationArray = super.convertToJSONArray(apiRequest, query, relationship, listInfo);
        
        //getting the associated projects and listing the data more efficiently
        Long projectIds[] = new Long[associationArray.length()];
        // getJSONObject and getLong throw if an association has no project or project id, so every
        // row must carry one.
        for (int i = 0; i < associationArray.length(); i++) {
            JSONObject association = associationArray.getJSONObject(i);
            projectIds[i] = association.getJSONObject("project").getLong("id");
        }
        
        //Forming the search rule criteria.
        JSONObject searchRule = new JSONObject();
        searchRule.put("field", "id");
        searchRule.put("value", projectIds);
        searchRule.put("condition", "in");
        
        String[] fields = { "id", "title", "status", "owner", "scheduled_start_time", "scheduled_end_time", "projected_end_time" };
        JSONArray fieldsReq = new JSONArray(fields);
        JSONObject reqListInfo = new JSONObject();
        // The row count equals the number of associations, so every matched project fits in one
        // page. Three associations allow up to three projects back.
        reqListInfo.put("row_count", associationArray.length());
        reqListInfo.put("search_criteria", searchRule);
        reqListInfo.put("fields_required", fieldsReq);
       
        // Only the seven listed fields are requested, and the call is made for the requesting
        // user's id.
        APIRequest listProject = SDPAPIUtil.invokeListAPICall("project", reqListInfo, null, apiRequest.userId, true, false);
       JSONArray projectArray = listProject.result.getResultJSON(EntityOperation.GET).getJSONArray("projects");
        
        // Map of project id to project details
       JSONObject projectsMap = new JSONObject();
       for(int i = 0; i < projectArray.length(); i++) {
       	JSONObject project = projectArray.getJSONObject(i);
       	String projectId = project.getString("id");
       	projectsMap.put(projectId, project);
       }
        
       // Associations whose project did not come back from the list call keep their original
       // project object unchanged.
       for(int i = 0; i < associationArray.length(); i++) {
       	JSONObject item = associationArray.getJSONObject(i);
       	String projectId = item.getJSONObject("project").getString("id");
       	if(projectsMap.has(projectId)) {
       		item.put("project", projectsMap.get(projectId));
       	}
       }
       return associationArray;
    }

    /**
     * Returns whether the current user may get, add or delete an association. On ADD it also runs
     * the duplicate and maximum-count checks, which throw SDPAPIException when they fail.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {

        // A request policy that skips authorization returns true before even the license check.
        if(apiRequest.requestPolicy.skipAuthorization) {
            return true;
        }
        // Requests that arrive through links take the parent from the link's parent info, and all
        // others take it from the navigation path.
        String parentEntityName = info.isFromLinks() ? info.parentInfo.getParentEntity().getName() : apiRequest.navigationInfo.getParentEntity().getName();
        Boolean isAuthorized = Boolean.TRUE;
        EntityOperation operation = info.originalEntityOperation;// may be GET/ ADD/ DELETE
		// Every operation other than GET counts as an edit, including ADD and DELETE.
		boolean isEdit = !EntityOperation.GET.equals(operation);
        // Without a valid project license, access is refused whatever the parent entity is.
        if(!SDPAPIUtil.validateLicenseForEntity("project"))
        	return false;
        
        if(parentEntityName.equals("change")) {
        	ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
            String userType = sdUtil.getUserType();
            // The user must be able to view the projects tab and must be a Technician, or a
            // Requester when requester association display is enabled. Any other user type is
            // refused.
            if (!ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab() || 
        			!("Technician".equals(userType) ||
        					("Requester".equals(userType) && sdUtil.showProjAssociationtoRequester()))) {
            	return false;
            }
            // Link requests only need the general EditProject permission for edits, checked with
            // no specific project id.
            if(info.isFromLinks()) {
            	if(isEdit) {
					//Check EditProject permission for Change project/s associations edits
					isAuthorized = isAuthorized && ProjectPermissionUtil.getInstance().isUserPermittedTo("EditProject", null, null, null);
				}
            }
            else {
            	// Direct edits under a change are checked against UPDATE rights on the linked
            	// project itself. The check goes through a synthetic project request handled by
            	// the project entity's handler.
            	if (isEdit) {
	            	Long projectId = null;
	            	EntityOperation projectOperation = EntityOperation.UPDATE;
	            	// DELETE reads the project id from the existing record, while ADD reads it
	            	// from the incoming bean, which is the only place it exists before insert.
	            	if(operation.equals(EntityOperation.DELETE)) {
	            		projectId = eob.getJSONObject("project").getLong("id");
	            	}
	            	else {
		            	projectId = (Long) apiRequest.inputData.getCurrentBeanObject().getJSONObject("project").getLong("id");
	            	}
					InputData inputData = new InputData(Entity.getByName("project"));
					inputData.setEntityId(projectId);
					APIRequest projectApirequest = APIRequest.getInstance(inputData , apiRequest.navigationInfo, false, projectOperation);
					AuthInfo projectInfo= SDPAPIUtil.getAuthInfoForCustomOperation(Entity.getByName("project") , projectOperation, apiRequest.navigationInfo, null, Boolean.FALSE);
					EntityHandler handler = (EntityHandler) Entity.getByName("project").getHandlerInstance();
					// The cast assumes the project entity's handler is a ProjectHandler. The
					// result is ANDed, so an earlier refusal is never overturned.
					isAuthorized = isAuthorized && ((ProjectHandler) handler).isAuthorized(projectInfo, definedRoles, null, projectApirequest);
					//Check Edit permission on a particular project associated with the Change for edit 
				}      
				Boolean isProjectInitiated = Boolean.FALSE;
				switch(operation) {
				case GET:
					// For GET, the flag is true only when the caller's search rule, as a string,
					// exactly matches the rule built here for initiated_by and project. No search
					// rule means false.
					JSONObject searchRule = RuleParser.getCriteriaObject("initiated_by","project",0);
					Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(searchRule)).build();
					Rule givenSearchRule = apiRequest.inputData.getListInfo().getSearchRule();
					isProjectInitiated = givenSearchRule == null ? Boolean.FALSE : givenSearchRule.toString().equals(rule.toString());
					break;
					
				case ADD:
					 // Both validations throw on failure, so the flag is set only for adds that
					 // pass them.
					 validateProjectChangeInitiation(apiRequest, eob.getString("initiated_by"), eob);
					 validateMaxCount(apiRequest, eob,parentEntityName);
					 isProjectInitiated = eob.getString("initiated_by").equals("project");
					 break;
					
				case DELETE:
					isProjectInitiated = eob.getString("initiated_by").equals("project");
					break;
				
				default :
					break;
				}
				// Stored on the request so that later steps of the same request can tell
				// project-initiated associations apart.
				apiRequest.setTransientValue("IS_PROJECT_INITIATED", isProjectInitiated);
            

            }
        }
        else if(parentEntityName.equals("project")) {
            	// The project-parent branch returns its own result and never calls the parent
            	// class's authorization.
            	Long userId = apiRequest.userId;
            	Long changeID = null;
            	
            	Long projectID = apiRequest.navigationInfo.getParentId();
            	// projectID and parentName, and changeID below, are read back by
            	// appendAssociationHistory when the path starts with projects.
            	apiRequest.setTransientValue("projectID", projectID);
            	apiRequest.setTransientValue("parentName", parentEntityName);
            	ProjectPermissionUtil projectPermissionUtil = ProjectPermissionUtil.getInstance();
            	ChangeAdminUtil cmAdmin = ChangeAdminUtil.getInstance();
            	AccessTheChange cmAcc = AccessTheChange.getInstance();
            	switch(operation) {
            		case  GET:
            		 	// A plain GET under a project stays authorized. ViewProject is only
            		 	// checked for convenience operations.
            		 	if(apiRequest.convenienceOperationName != null) {
            		 		isAuthorized = projectPermissionUtil.isUserPermittedTo("ViewProject", projectID, null, null);
            		 	}
                  		 break;
            		case ADD:
            		case DELETE:
            			// Add and delete need EditProject on this project, a project status that
            			// is not completed, and the ModifyChanges role.
            			isAuthorized = projectPermissionUtil.isUserPermittedTo("EditProject",projectID, null, null) && 
                						!ProjectChangeAssociationUtil.getInstance().isProjectCompleted(ProjectUtil.getInstance().getProjectStatus(projectID)) && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyChanges");
            			// The per-record checks on the change only run when there is no
            			// convenience operation, since they need the change inside the record
            			// bean.
            			if(apiRequest.convenienceOperationName == null) {
            				changeID = eob.getEntityBeanObject("change").getId();
                        	apiRequest.setTransientValue("changeID", changeID);     
                        	// The user must be associated with the change or hold edit permission
                        	// at its Submission stage. Any exception in these checks refuses
                        	// access instead of failing the request.
                        	try {
                        		isAuthorized = isAuthorized && (cmAcc.isUserAssociatedToChange(changeID, userId) || 
                        						cmAcc.isUserHasSpecificPermission(null, changeID.toString(), cmAdmin.getStageId("Submission").toString(), userId.toString(), "edit"));
            				} catch (Exception e) {
            					isAuthorized = false;
            				}
						if (EntityOperation.ADD.equals(operation)) {
							validateProjectChangeInitiation(apiRequest, eob.getString("initiated_by"), eob);
						}
						// This is called for DELETE as well, but validateMaxCount only acts when
						// the request operation is ADD.
						validateMaxCount(apiRequest, eob,parentEntityName);
            			}
            			break;
            		default :
            			break;
            	}
            return isAuthorized;
                        
        }
        
        // Reached for a change parent, or for any other parent name, where only the license check
        // and the parent class's result apply.
        return isAuthorized && super.isAuthorized(info, definedRoles, eob, apiRequest);
    }

   /**
    * Adding Scoping(filtering) criteria for GET,UPDATE and DELETE operations
    * */
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception{
    	// Limits rows to the projects the user may list, using the project list criteria for
    	// ProjectDetails, and ANDs this onto any existing criteria.
    	Criteria scopingCrit = ProjectPermissionUtil.getInstance().getProjectListCriteria("ProjectDetails");
        Criteria originalCrit=query.getCriteria();
        if(originalCrit==null){
            query.setCriteria(scopingCrit);
        }
        else{
            query.setCriteria(originalCrit.and(scopingCrit));
        }
    }

    /**
     * Builds a single criteria on the field's column.
     * */
    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
        // The criteria uses the field's mapped table and column, and the comparator code passes
        // through unchanged.
        Column criCol = Column.getColumn(field.getTableName(), field.getColumnName());
        Criteria crit = new Criteria(criCol, val, comparator, false);
        return crit;
    }


    /**
     * Overriding this method to add criteria for the getAll operation.*/
    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Field referringField, Object referEntData, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
       // When the referred entity is not a project, only convenience operations get the change
       // site and group restriction merged in. Plain requests keep the parent class's criteria.
       Criteria crit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit,referEnt,referringField,referEntData, joins,apiRequest);
       if(!referEnt.getName().equals("project")) {
    	   if(apiRequest.convenienceOperationName != null) {
    	   Criteria groupSiteCrit = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2");
    	   crit = SDPAPIUtil.mergeCriteria(crit, groupSiteCrit);
    	   }
    	   return crit;
       }
	   // Lists of allowed project values are cut to the projects the user has permission to list.
	   Criteria scopingCrit = ProjectPermissionUtil.getInstance().getProjectListCriteria("ProjectDetails");	//To check the project permission on the project association list
	   // A null base criteria cannot be ANDed, so the scoping criteria alone is returned.
	   if(crit==null){
		   return scopingCrit;
	   }
	   crit = crit.and(scopingCrit);
       return crit;
    }
    
    /**
     * This method is used to add History/Audit
     * For GET , this is not applicable.
     * For ADD/DELETE add the Association History in ProjectHistory and ProjectHistoryDiff Table.
     */
    protected void appendAssociationHistory(APIRequest apiRequest, Boolean isAssociation, DataObject entityDO) throws Exception{
    	//For ADD/DELETE from Project navigation
      	if(apiRequest.firstTokenInPath != null && apiRequest.firstTokenInPath.equals("projects")) {
      		// These transient values are set by isAuthorized in its project-parent ADD and DELETE
      		// branch.
      		String parentName = (String) apiRequest.getTransientValue("parentName");
      		Long projectID = (Long) apiRequest.getTransientValue("projectID");
      		Long changeID = (Long) apiRequest.getTransientValue("changeID");
      		// For example, parentName "project" gives "parentProjectAssociation", and the history
      		// operations become ADD_parentProjectAssociation or REMOVE_parentProjectAssociation.
      		String historyType = "parent" + parentName.substring(0, 1).toUpperCase() + parentName.substring(1) + "Association";
      		if(isAssociation) {
      			// The project-side operation name is the entity name plus "_add", or "_delete"
      			// below.
      			handleHistoryOperation(apiRequest, "ADD_" + historyType,
						apiRequest.entity.getName() + "_add",
						parentName, projectID, changeID);
      		}
      		else {
      			handleHistoryOperation(apiRequest, "REMOVE_" + historyType, 
						apiRequest.entity.getName() + "_delete", 
						parentName, projectID, changeID);
      		}

      	}
      	//For ADD/DELETE from Change Navigation
      	else if(apiRequest.firstTokenInPath != null && apiRequest.firstTokenInPath.equals("changes")) {
      		// Under a change path, the ids and initiator come from the saved association row
      		// instead of transient values. An initiator of "change" gives
      		// "parentChangeAssociation". Paths starting with neither token record no history.
      		String initiatedBy = (String) entityDO.getFirstValue("ChangeToProjects", "INITIATED_BY");
      		Long projectID = (Long) entityDO.getFirstValue("ChangeToProjects", "PROJECTID");
      		Long changeID = (Long) entityDO.getFirstValue("ChangeToProjects", "CHANGEID");
      		String historyType = "parent" + initiatedBy.substring(0, 1).toUpperCase() + initiatedBy.substring(1) + "Association";
      		if(isAssociation) {
      			handleHistoryOperation(apiRequest, "ADD_" + historyType,
						apiRequest.entity.getName() + "_add",
						initiatedBy, projectID, changeID);
      		}
      		else {
      			handleHistoryOperation(apiRequest, "REMOVE_" + historyType, 
						apiRequest.entity.getName() + "_delete", 
						initiatedBy, projectID, changeID);
      		}

      	}
    }
    
    /**
     * Compile the history and store it in ProjectHistory and ProjectHistoryDiff Table
     * @param apiRequest
     * @param changeOperationName ADD_/REMOVE_ association history operation for the change
     * @param projectOperationName entity name followed by _add or _delete
     * @param initiated_by Initiated by
     * @param projectID Associated Project Id
     * @param changeID Associated Change Id
     * @throws Exception
     */
    private void handleHistoryOperation(APIRequest apiRequest, String changeOperationName, String projectOperationName, String initiated_by, Long projectID, Long changeID) throws Exception {
		
      	// The change's history is written first, and the project's history and diff rows are added
      	// afterwards from the same ids.
      	ProjectChangeAssociationUtil.getInstance().addToChangeHistory(changeOperationName, changeID, projectID);
      	
      	EntityBeanObject changeJSON = null;
      	apiRequest.navigationInfo.getParentBean().opt("description");
      	
      	// Under a changes path, the change is already the navigation parent bean. Otherwise it is
      	// fetched by id through the change GET API so that its title can be recorded.
      	changeJSON = "changes".equals(apiRequest.firstTokenInPath) ? apiRequest.navigationInfo.getParentBean() : 
					 (EntityBeanObject) SDPAPIUtil.invokeGetAPI("change", changeID, null, null, true, true, false, null)
					.er.getData();
		
      	List<FieldDiff> historyDiffValues = new ArrayList<>();
		// Each diff has a null old value and the new value, so the history shows the change id and
		// title being linked or unlinked.
		historyDiffValues.add(new FieldDiff("ChangeId", null, changeID));
		historyDiffValues.add(new FieldDiff("ChangeTitle", null, changeJSON.get("title")));
		
		JSONObject additionalInfo = new JSONObject();
		additionalInfo.put("PROJECTID", projectID);
		
		String historyTable = "ProjectHistory";
		String historyDiffTable = "ProjectHistoryDiff";
		
		// The project id goes into additional info so the history rows attach to that project.
		ProjectAssociationUtil.getInstance().addHistoryAndDiffInDB(apiRequest, historyDiffValues, projectOperationName, additionalInfo, historyTable, historyDiffTable);
    }
    
    /**
     * Validate the MaximumCount
     * @param apiRequest
     * @param currentBean
     * @param parentEntityName
     * @throws Exception
     */
    private void validateMaxCount(APIRequest apiRequest , EntityBeanObject currentBean, String parentEntityName) throws Exception {
		// Only acts on ADD, and only once per request. The flag set at the end makes repeated
		// calls for a bulk add skip the count query.
		if(EntityOperation.ADD.equals(apiRequest.operation) && apiRequest.getTransientValue("ProjectMaxCountValidated") == null) {
			String initiated_by = currentBean.getString("initiated_by");
	    	// A single record counts as one. When input JSON exists, the size of its "projects"
	    	// array is used, or else the size of its "changes" array.
	    	long associationArrayLength = 1;
	    	if(apiRequest.inputData.getInputJSON() != null) {
	    		if(apiRequest.inputData.getInputJSON().has("projects") ) {
	    			associationArrayLength = (apiRequest.inputData.getInputJSON().getJSONArray("projects")).length();
	    		}
	    		else {
	    			associationArrayLength = (apiRequest.inputData.getInputJSON().getJSONArray("changes")).length();
	    		
	    		}
	    	}
	    // The configured limit is read per direction, chosen by who initiated the association.
	    String category = initiated_by.equals("project") ? "CHANGE_TO_PROJECT_ASSOCIATION" : "PROJECT_TO_CHANGE_ASSOCIATION";
            
	    Long MaxCount = new Long(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_COUNT", category));
	    // The configured limit is capped at 100. For example, a configured 250 becomes 100.
	    MaxCount = Math.min(MaxCount, 100);
		    SelectQuery sq = new SelectQueryImpl(new Table("ChangeToProjects"));
	       	// Counts existing associations with the same initiator, on the parent change when
	       	// change-initiated or on the project otherwise, taking the id from navigation when the
	       	// parent matches and from the bean when it does not.
	       	Criteria cr = new Criteria(Column.getColumn("ChangeToProjects", "INITIATED_BY"), (Object)initiated_by, 0);
	       	if(initiated_by.equals("change")) {
	            Long changeId = apiRequest.navigationInfo.getParentEntity().getName().equals("change") ? (apiRequest.navigationInfo.getParentId()) : (Long)currentBean.getJSONObject("change").getLong("id");            
	            cr = cr.and(new Criteria(Column.getColumn("ChangeToProjects", "CHANGEID"), (Object)changeId, 0));
	       	}
   		   	else {
   		   		Long projectId = apiRequest.navigationInfo.getParentEntity().getName().equals("project") ? (apiRequest.navigationInfo.getParentId()) : (Long)currentBean.getJSONObject("project").getLong("id");
   		   		cr = cr.and(new Criteria(Column.getColumn("ChangeToProjects", "PROJECTID"), (Object)projectId, 0));
   		   	}
	       	sq.setCriteria(cr);
	       	sq.addSelectColumn(new Column("ChangeToProjects", "ASSOCIATIONID").count());
	       	Long existingCount = DButilities.getInstance().executeAndGetCountFromDB(sq, 1);
	       	// For example, 98 existing plus 3 new against a limit of 100 gives 101, which is over
	       	// 100 and throws error 4001 with the limit as the argument.
	       	if (existingCount + associationArrayLength > MaxCount ) {
	       			if(initiated_by.equals("project")) {
		       			throw new SDPAPIException("sdp.change.project.association.maximumlimit", MaxCount,4001, "project");
	       			}
	       			else {
	       				throw new SDPAPIException("sdp.project.change.association.maximumlimit", MaxCount,4001, "project");
	       			}
	       	}

	// The flag is only reached when the count check passed, so a failed check does not mark the
	// request as validated.
	apiRequest.setTransientValue("ProjectMaxCountValidated", true);
		}
}
    
    /*
     * Method to validate whether association already exists
     */
    private void validateProjectChangeInitiation(APIRequest apiRequest , String initiated_by, EntityBeanObject currentBean) throws Exception {
    	// Rejects the add if any association with the same initiator already exists on the change
    	// (for project-initiated ones) or on the project (for change-initiated ones). This allows
    	// at most one such association per change or project.
    	SelectQuery sq = new SelectQueryImpl(new Table("ChangeToProjects"));
       	Criteria cr = new Criteria(Column.getColumn("ChangeToProjects", "INITIATED_BY"), (Object)initiated_by, 0);
       	if(initiated_by.equals("project")) {
            Long changeId = apiRequest.navigationInfo.getParentEntity().getName().equals("change") ? (apiRequest.navigationInfo.getParentId()) : (Long)currentBean.getJSONObject("change").getLong("id");            
            cr = cr.and(new Criteria(Column.getColumn("ChangeToProjects", "CHANGEID"), (Object)changeId, 0));
       	}
      	else {
      		Long projectId = apiRequest.navigationInfo.getParentEntity().getName().equals("project") ? (apiRequest.navigationInfo.getParentId()) : (Long)currentBean.getJSONObject("project").getLong("id");
      		cr = cr.and(new Criteria(Column.getColumn("ChangeToProjects", "PROJECTID"), (Object)projectId, 0));
      	}
       	sq.setCriteria(cr);
      	sq.addSelectColumn(new Column("ChangeToProjects", "ASSOCIATIONID"));
      	sq.addSelectColumn(new Column("ChangeToProjects", "CHANGEID"));
      	sq.addSelectColumn(new Column("ChangeToProjects", "PROJECTID"));
      	// A single row is enough to reject, so the query fetches at most one.
      	sq.setRange(new Range(0, 1));
      	DataObject changeToProjectDob = DataAccessUtil.getInstance().get(sq);
      	Boolean canAssociate =  changeToProjectDob.isEmpty();
      	if(!canAssociate) {
      		Long changeId = changeToProjectDob.getRow("ChangeToProjects").getLong("CHANGEID");
      		Long associatedProj = DataAccessUtil.getInstance().get(sq).getRow("ChangeToProjects").getLong("PROJECTID");
      		// The error carries the change id and project id of the existing association so the
      		// caller can see what blocks the add.
      		throw new SDPAPIException("sdp.project.change.association.exists",new Long[] {changeId,associatedProj}, 4001, "change_project_association");
      	}
    }


}
