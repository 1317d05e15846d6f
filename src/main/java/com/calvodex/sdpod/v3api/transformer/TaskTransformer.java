/*
 * Shapes task beans for v3 responses. initListRendering stores the page's task ids on the request
 * for batched tag lookups; transformEntityJSON then adds parent partial data, dependencies, effort
 * text, list URLs, summaries, tags and image tokens, and strips fields that do not fit the task's
 * associated module or the request. putInJSONObject redirects the technician and parent-reference
 * fields.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TaskBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.TaskDependencyUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.project.AutoCalculationUtil;
import com.calvodex.sdpod.v3api.utils.project.ProjectUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskTransformer extends DefaultEntityTransformer {
	
    @Override
	public void initListRendering(APIRequest apiReq, Map<Long, Object[]> resultObj) {
		// Read back under "taskIDs" by the tags lookup in transformEntityJSON, so list rendering
		// must call this first.
		apiReq.setTransientValue("taskIDs", TaskUtil.getIDListFromResultObject(this.entity, resultObj));
	}
    public TaskTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
    	APIRequest apiRequest = APIContext.getAPIRequest();
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        if(listInfo != null) {
        	entityJSON.setPartialObject(false);
        }
        String module = entityJSON.optString("associated_entity");
        // Tasks of a custom module, known by the "cm_" prefix, get the parent record's partial
        // data under the module's own key, except on delete.
        if(module.startsWith("cm_") && (!apiRequest.operation.equals(EntityOperation.DELETE))) {
        	Entity cm = Entity.getByName(module);
        	Long parentId;
        	if(navInfo != null) {
        		// Under navigation the parent id comes from the path; otherwise it is looked up
        		// from the module name and the task id.
        		parentId = navInfo.getParentId();
        	}
        	else {
        		parentId = TaskUtil.getInstance().getParentIdForCMTask(module, entityJSON.getId());
        	}
        	JSONObject cm_partial = SDPAPIUtil.getRefEntityPartialData(cm, parentId);
        	cm_partial.put("display_value", CustomModuleUtil.getModuleDetails(module).getDisplayPluralName());
        	cm_partial.put("api_plural_name", CustomModuleUtil.getModuleDetails(module).getApiPluralName());
        	entityJSON.put(module, cm_partial);
        }
        if(listInfo == null && module != null && module.equals("general")) {
        	entityJSON.remove("group");
        	entityJSON.remove("marked_group");
        }
        if(listInfo == null && apiRequest != null && apiRequest.inputData.isKeyInInclude("dependencies")) {
        	TaskDependencyUtil.addDependencyDetails(apiRequest, Arrays.asList(entityJSON.getId()), entityJSON);
        }
        if(entityJSON.has("estimated_effort")){
            JSONObject estimatedObjects = entityJSON.getJSONObject("estimated_effort");
            Long estimated_days = estimatedObjects.optLong("days");
            Long estimated_hours = estimatedObjects.optLong("hours");
            Long estimated_minutes = estimatedObjects.optLong("minutes");
            estimatedObjects.put("display_value", TaskUtil.getInstance().getEstimatedEffortDisplayValue(estimated_days, estimated_hours, estimated_minutes));
        }
        
    	//Remove additional associated entity fields from task v3 response
        if(listInfo == null || listInfo.getRequiredFields() == null) {
        	// Runs for detail views and for lists without a required-field selection; lists that
        	// name their fields keep these keys.
        	removeNonAssociatedEntityFields(module, entityJSON);
        }
        //Remove index field in normal task flow
        if(navInfo == null) {
        	entityJSON.remove("index");
        }
        if(SDPAPIUtil.fromWebClient(apiRequest) || apiRequest.isFromWebClient() || apiRequest.isInternalCall()) {
        	if("task".equals(apiRequest.entity.getName()) && listInfo != null) {
        		String baseURL = "";
        		TaskBean bean = (TaskBean) entityJSON;
        		if(!"general".equals(module)) {
        			// Milestone task lists also need the project id, taken from the bean's project
        			// reference; other modules pass null.
        			Long grandParentId = "milestone".equals(module) ? bean.getReferEntityID("project") : null;
        			baseURL = TaskUtil.getInstance().getTaskListUrl(module, bean.getAssociatedEntityId(), grandParentId) + "/";
        		}
        		// E.g. a general task gets "tasks", and any other task gets its module's task list
        		// URL followed by "/tasks".
        		entityJSON.put("baseURL", baseURL + "tasks");   
        		JSONObject owner = entityJSON.optJSONObject("owner");
        		if(owner != null) {
        			String profile_pic = owner.getJSONObject("profile_pic").getString("content-url");
        			// Custom pictures are re-pointed under the task list URL by appending the text
        			// after the first "tasks" in the old URL (up to any later "tasks") to
        			// "/api/v3/" plus baseURL plus "tasks".
        			if(!profile_pic.contains("default-profile-pic")) {
        				owner.getJSONObject("profile_pic").put("content-url", "/api/v3/" + baseURL + "tasks"+profile_pic.split("tasks")[1]);
        			}
        		}
        	}
        	TaskUtil.getInstance().addSummary(entityJSON);
        	List<String> include = apiRequest.inputData.getInclude();
        	if(include != null) {
        		if(include.contains("tags")){
        			// Uses the id list stored by initListRendering together with this task's own
        			// id.
        			JSONArray tags = ProjectUtil.getInstance().getTags(this.entity.getName(), "TASKID", (List<Long>)apiRequest.getTransientValue("taskIDs"), entityJSON.getId(), apiRequest);
        			if(tags != null) {
        				entityJSON.put("tags", tags);
        			}
        		}
        		if(include.contains("image_token")) {
        			// E.g. a milestone task uses "project_task", a change task "change_task", and
        			// a general task the transformer's entity name.
        			String taskEntity = "milestone".equals(module) ? "project_task" : !"general".equals(module) ? module + "_task" : this.entity.getName();
        			entityJSON.put("image_token", InlineImageUtil.getInstance().getImageToken(taskEntity, entityJSON.getId(), null));
        		}
        	}
        }
        // Site is dropped for non-client requests unless "isSiteNeeded" has been set on the
        // request.
        if(apiRequest.getTransientValue("isSiteNeeded") == null && !apiRequest.requestPolicy.fromClient && entityJSON.optJSONObject("site")!=null) {
        	entityJSON.remove("site");
        }
        if(listInfo != null && listInfo.getRequiredFields() != null && !listInfo.getRequiredFields().contains("actual_end_time") && entityJSON.has("actual_end_time")) {
        	entityJSON.remove("actual_end_time");
        }
    }
    
    /**
     * Drops the six parent reference keys except the task's own, and a milestone task also keeps
     * project; e.g. module "change" keeps only change, while "general" keeps none.
     */
    private void removeNonAssociatedEntityFields(String associatedEntityName, JSONObject entityJSON) {
    	List<String> associatedEntityFields = Arrays.asList("request", "problem", "change", "release", "milestone", "project");
    	for(String field : associatedEntityFields) {
    		if(!field.equals(associatedEntityName)) {
    			if(!("milestone".equals(associatedEntityName) && "project".equals(field))) {
    				entityJSON.remove(field);
    			}
    		}
    	}
    }

    @Override
	public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception {
    	// Both redirects below are skipped while auto-close or top-bottom propagation is active,
    	// and the base handling applies instead.
    	if(!AutoCalculationUtil.isAutoClose() && !AutoCalculationUtil.isTopBottomPropagation()) {
    		if("technician".equals(field.getName())){
        		// The value comes from the bean's owner key, not from value, so technician is only
        		// filled if owner was put first.
        		entityJSON.put(field.getName(), entityJSON.optJSONObject("owner"));
        		return;
        	}
    		NavigationInfo navInfo = APIContext.getAPIRequest().navigationInfo;
    		// On non-GET navigated calls, a field whose name starts the entity name, such as
    		// "change" for "change_task", is filled from the navigation parent bean.
    		if(APIContext.getAPIRequest().operation != EntityOperation.GET && navInfo != null && entity.getName().startsWith(field.getName())) {
    			EntityBeanObject parentBean = navInfo.getParentBean();
    			// A parent bean with at most one key is replaced by a temporary object built from
    			// the referenced entity and the id in value.
    			if(parentBean != JSONObject.NULL && parentBean != null && parentBean.length() <= 1) {
    				parentBean = EntityBeanUtil.getTempObject(field.getRefEntity(), (Long)value);
    			}
    			entityJSON.put(field.getName(), TaskUtil.getInstance().getPartialDataFromEntityJSON(field.getRefEntity(), parentBean, navInfo));
    			return;
    		}
    	}
    	super.putInJSONObject(entityJSON, field, value, listInfo);
    }
}
