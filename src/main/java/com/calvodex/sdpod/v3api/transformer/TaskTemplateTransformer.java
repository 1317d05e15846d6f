/*
 * Shapes task template beans for API responses, both as top-level templates and when the same
 * transformer serves another entity. For a top-level list, initListRendering loads every row's
 * associated modules in one batch into the request's transient store, and transformEntityJSON
 * reads them back per row, so the init call must run first. Rows also get an image token, effort
 * text and, under navigation, a renamed template link. Group and owner are checked against the
 * grandparent's site for allowed_values requests.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.util.TaskTemplateUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TaskTemplateTransformer extends EntityTransformer {

    /**
     * True for any entity name other than "task_template", so the bean is rendered as a link in an
     * association rather than as a template itself.
     */
    protected final boolean isAssociationOperation;
    public TaskTemplateTransformer(Entity entity) {
        super(entity);
        isAssociationOperation = !entity.getName().equals("task_template");
    }

    @Override
    public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) throws Exception {
        if (apiRequest.navigationInfo == null) {
            if (!isAssociationOperation) {
                // Collects every result id at once so each row can take its module list from the
                // map without a further lookup.
                Map<Long,List<String>> idAssociationMap = TaskTemplateUtil.getAssociatedModulesMap(new ArrayList<>(resultObj.keySet()));
                apiRequest.setTransientValue("associated_module_mapping",idAssociationMap);
            }
        }
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        if (!(entityJSON.isNull("description"))) {
            // The linked template's id is used when present, so an associated row gets the token
            // of the template it points to rather than its own id.
            Long taskTempID = entityJSON.has("task_template")? entityJSON.getJSONObject("task_template").getLong("id") : entityJSON.getId();
            entityJSON.put("image_token", InlineImageUtil.getInstance().getImageToken("task_template", taskTempID, null));
        }
        if(entityJSON.has("estimated_effort")){
            JSONObject estimatedObjects = entityJSON.getJSONObject("estimated_effort");
            Long estimated_days = estimatedObjects.optLong("days");
            Long estimated_hours = estimatedObjects.optLong("hours");
            Long estimated_minutes = estimatedObjects.optLong("minutes");
            estimatedObjects.put("display_value", TaskUtil.getInstance().getEstimatedEffortDisplayValue(estimated_days, estimated_hours, estimated_minutes));
        }
        if (isAssociationOperation && navInfo != null && entityJSON.has("task_template")) {
            // Under navigation the link is rebuilt as a temporary object from the linked id and
            // exposed as associated_task_template, and the original key is dropped.
            entityJSON.put("associated_task_template", EntityBeanUtil.getTempObject("task_template", entityJSON.getEntityBeanObject("task_template").getId()));
            entityJSON.remove("task_template");
        }
        if(navInfo == null && !isAssociationOperation && listInfo != null){
            Map<Long,List<String>> idAssociationMap = (Map<Long, List<String>>) APIContext.getAPIRequest().getTransientValue("associated_module_mapping");
            entityJSON.put("associated_modules",idAssociationMap.get(entityJSON.getId()));
        }
        validateAndSetGroup(entityJSON,navInfo);
    }

    private void validateAndSetGroup(EntityBeanObject entityJSON, NavigationInfo navInfo) throws Exception{
        APIRequest req = APIContext.getAPIRequest();
        List restrictedModules = Arrays.asList("project", "milestone");
        // Restricted when the request is navigated with no grandparent, or when the grandparent's
        // parent entity is a project, a milestone, or has a name starting with "cm_"; such
        // requests skip all validation below.
        boolean isRestrictedModule = navInfo!=null && (navInfo.getGrandParentInfo() == null || restrictedModules.contains(navInfo.getGrandParentInfo().getParentEntity().getName()) || navInfo.getGrandParentInfo().getParentEntity().getName().startsWith("cm_"));
        // Validation runs only for an "allowed_values" convenience request that has a parameter
        // and navigation info.
        if(req == null || navInfo == null || !("allowed_values".equals(req.convenienceOperationName) && req.convenienceOperationParam != null) || isRestrictedModule) return ;
        Long groupId = null;
        String key = "group";
        // The plain group key wins; marked_group is read only when group is absent or not an
        // object, and key records which of the two gets rewritten.
        JSONObject group = entityJSON.optJSONObject(key);
        if(group == null) {
            key = "marked_group";
            group = entityJSON.optJSONObject(key);
        }
        JSONObject parentSite = navInfo.getGrandParentInfo().getParentBean().optJSONObject("site");
        Long parentSiteId = parentSite != null ? parentSite.getLong("id") : null;
        if(group != null) {
            groupId =  QueueUtil.getInstance().validateAndGetGroupIdForWorkOrderAPI(group,parentSiteId,group.getLong("id"));
            // A null result clears the group; a different id replaces it with a new object holding
            // the site id, the id as a string and the queue name for that site.
            if(groupId == null) {
                entityJSON.put(key,JSONObject.NULL);
            }else if(groupId != group.getLong("id")) {
                entityJSON.put(key, new JSONObject().put("site", new JSONObject().put("id", parentSiteId)).put("id", String.valueOf(groupId)).put("name", QueueUtil.getInstance().getQueueName(groupId, parentSiteId)));
            }
        }
        key = "owner";
        JSONObject tech = entityJSON.optJSONObject(key);
        if(tech == null) {
            key = "marked_owner";
            tech = entityJSON.optJSONObject(key);
        }
        // The owner is validated against the site and the group id resolved above, which stays
        // null when neither group key held an object; only a rejected owner is cleared.
        if(tech != null) {
            Long techId = HdUserAdminUtil.getInstance().validateAndGetTechIdForWorkOrderAPI(tech,parentSiteId,groupId);
            if(techId == null) {
                entityJSON.put(key,JSONObject.NULL);
            }
        }
    }
    @Override
    public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception {
        APIRequest apiRequest=APIContext.getAPIRequest();
        // For web client requests the first project_template rendered is cached on the request,
        // and that same object is placed into every later bean, so all rows share one value.
        if("project_template".equals(field.getName()) && SDPAPIUtil.fromWebClient(apiRequest)){
            EntityBeanObject eob= (EntityBeanObject) apiRequest.getTransientValue("projectTemplatePartialData");
            if(eob==null){
                super.putInJSONObject(entityJSON, field, value, listInfo);
                apiRequest.setTransientValue("projectTemplatePartialData",entityJSON.get("project_template"));
            }else{
                entityJSON.put("project_template",eob);
            }
            return;
        }
    super.putInJSONObject(entityJSON,field,value,listInfo);
    }

}
