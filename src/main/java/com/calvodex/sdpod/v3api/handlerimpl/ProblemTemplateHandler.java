/*
 * Handles problem templates on top of the generic template handler. Every read passes through a
 * field transformer, and history and sys log entries are tailored to problem templates. Copying a
 * template runs in three steps. Pre-handling flags the request, input construction cuts each task
 * template entry down to its task_template reference, and post-handling maps template task ids to
 * new mapping ids and then copies task dependencies.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.transformer.ProblemTemplateTransformerUtil;
import com.calvodex.sdpod.v3api.utils.TaskDependencyUtil;
import com.calvodex.sdpod.v3api.utils.problem.ProblemAPIUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProblemTemplateHandler extends TemplateHandler {

	private static final Logger LOGGER = Logger.getLogger(ProblemTemplateHandler.class.getName());

	public ProblemTemplateHandler(Entity entity) {
		super(entity);
	}

	public String getEntityNameForTemplate() throws SDPAPIException {
		return "problem";
	}

	@Override
	public EntityBeanObject get(Long id) throws Exception {

		EntityBeanObject toRet = super.get(id);

		// Both get overloads pass through the same transformer, so either read path returns the
		// same field set.
		return ProblemTemplateTransformerUtil.handleFieldsAdditionOrRemoval(toRet);
	}

	@Override
	public EntityBeanObject get(Long id, DataObject dobj) throws Exception {

		EntityBeanObject toRet = super.get(id, dobj);

		return ProblemTemplateTransformerUtil.handleFieldsAdditionOrRemoval(toRet);
	}
        
        @Override
        protected String getNameFieldValueForEntity(Entity entity, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
//          In copy template, we need to get the name used for copy.
            NavigationInfo navigationInfo = APIContext.getNavigationInfo();
            // Without navigation info the request is not nested, and the superclass picks the
            // name.
            if(navigationInfo != null){
                Entity refEntity = navigationInfo.getRefField().getRefEntity();
                for (FieldDiff diff : historyDiffValues) {
                    // When the referring entity descends from task_template, the new value of the
                    // first "name" diff becomes the name. For example, a diff name → "Copy of
                    // Outage" returns "Copy of Outage".
                    if(refEntity.isDescendantOf(Entity.getByName("task_template")) ){
                        if(diff.getFieldOrColName().equals("name")){
                            return String.valueOf(diff.getNewValue());
                        }
                    }
                }
            }
            return super.getNameFieldValueForEntity(entity, dataObject, historyDiffValues);
        }
        
//        Skips history for layout_add and layout_delete child operations.
        @Override
        protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
            if(!("layout_add".equals(operation) || "layout_delete".equals(operation)))
                super.addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
        }

//		Restricts history records to the problem entity.
        protected Criteria getCriteriaForHistoryRecords() {
            // History lookups are limited to template definitions whose entity id matches the
            // problem module.
            return new Criteria(Column.getColumn("TemplateDefinition", "ENTITY_ID"), CustomModuleUtil.getEntityID("problem"), 0);
        }

//		To change sub_module as "Problem Template"
        @Override
        protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
            // The superclass map is kept as it is, except for the sub_module value.
            HashMap<String, String> sysLogInfo = super.getSysLogInfo(resultJSON, operation, fieldDiff);
            sysLogInfo.put("sub_module", "Problem Template");
            return sysLogInfo;
        }

        @Override
        protected TemplateBean constructInputForCopyTemplate(TemplateBean sourceTemplateBean, JSONObject copyInput, int copyNumber) throws Exception {
            TemplateBean templateBean = super.constructInputForCopyTemplate(sourceTemplateBean, copyInput, copyNumber);
            // For example, {id:7, associated_task_template:{id:3}, order:1} becomes
            // {task_template:{id:3}}. An entry without associated_task_template keeps only a
            // task_template key if it already had one.
            if (templateBean.has("task_templates")) {
                JSONArray task_templates = templateBean.getJSONArray("task_templates");
                for (Object task_template : task_templates) {
                    if (((JSONObject) task_template).has("associated_task_template")) {
                        ((JSONObject) task_template).put("task_template", ((JSONObject) task_template).getJSONObject("associated_task_template"));
                    }
                    // The keys are first collected into a list, so removing them does not change
                    // keySet while the stream is still reading it.
                    List<String> list = ((JSONObject) task_template).keySet().stream().filter(key -> !key.equals("task_template")).collect(Collectors.toList());
                    list.forEach(((JSONObject) task_template)::remove);
                }
            }
            return templateBean;
        }

        @Override
        protected void copyTemplatePostHandling(JSONObject currentTemplate, TemplateBean sourceTemplate, TemplateBean addedTemplate, APIRequest req) throws Exception {
            super.copyTemplatePostHandling(currentTemplate, sourceTemplate, addedTemplate, req);
            // Maps each associated task template id to the id of its mapping entry, for example 3
            // → 7.
            HashMap tempIDtoMappingId = new HashMap();
            // currentTemplate must hold a task_templates array, and each entry needs
            // associated_task_template with an id.
            if (currentTemplate.getJSONArray("task_templates").length() > 0) {
                currentTemplate.getJSONArray("task_templates").forEach(task_template -> {
                    tempIDtoMappingId.put(((JSONObject) task_template).getJSONObject("associated_task_template").getLong("id"), ((JSONObject) task_template).getLong("id"));
                });
                // Dependencies are copied only when ProblemAPIUtil reports that the id mapping was
                // handled for the source template.
                if (ProblemAPIUtil.getInstance().handleTaskTemplateIDtoMappingId(tempIDtoMappingId, sourceTemplate.getId())) {
                    try {
                        // A false result or an exception is only logged, so the copy itself still
                        // completes.
                        if (!TaskDependencyUtil.getInstance().replicateTaskDependencies(tempIDtoMappingId, "problem", sourceTemplate.getId(), ((TemplateBean) currentTemplate).getId(), ServiceDeskUtil.getInstance().getUserId(), "Temp_TaskDependencies")) {
                            LOGGER.log(Level.SEVERE, "Task Dependency Creation failed");
                        }
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Task Dependency Creation failed", e);
                    }
                }
            }
        }

    //Need to set transientValue in request when copy template is done in problem.
    protected void copyTemplatePreHandling(APIRequest req, JSONObject copyInput, TemplateBean sourceTemplateBean, TemplateBean templateBean) {
        // ProblemTaskTemplateHandler.modifyNavigationInfo reads this flag from the parent request
        // while handling task template sub-requests.
        req.setTransientValue("copy_template", Boolean.TRUE);
    }
}
