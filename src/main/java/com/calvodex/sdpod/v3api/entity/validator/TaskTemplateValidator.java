/*
 * Checks and normalises task template beans before the shared validation runs, both for the
 * task_template entity itself and for template associations under other entities. validate rejects
 * blank strings and an empty name or title, settles the owner and group pairs, defaults and guards
 * the associated module, then defers to the parent. preProcess checks and rolls up the estimated
 * effort and fills in an open status before the parent's preprocessing. The same class behaves
 * differently depending on whether its entity is named task_template.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatusBean;
import com.calvodex.sdpod.v3api.bean.TaskTemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.util.TaskTemplateUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class TaskTemplateValidator extends DefaultEntityValidator
{
    /**
     * True when bound to an entity other than task_template; preProcess uses it to limit effort
     * and status handling.
     */
    protected final boolean isAssociationOperation;

    public TaskTemplateValidator(Entity entity)   {
        super(entity);
        isAssociationOperation = !entity.getName().equals("task_template");
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception
    {
        // Taken from the auth info's original operation, not the request's own operation field, so
        // the ADD and UPDATE branches below follow that value.
        EntityOperation operation = apiRequest.authInfo.originalEntityOperation;
        // Runs before the entity-name check, so a blank additional cost or effort part fails with
        // 4001 for association entities too.
        validateEmptyString(currentBean);
        TaskTemplateBean taskTemplate = (TaskTemplateBean) currentBean;
        if("task_template".equals(this.entity.getName()))
        {
            if(taskTemplate.getName().isEmpty())
            {
                throw new SDPAPIException(4012, "name");
            }
            if(taskTemplate.getTitle().isEmpty())
            {
                throw new SDPAPIException(4012, "title");
            }
            // Project templates need permission to view project configurations; the check applies
            // only when associated_entity is present in the bean.
            if (currentBean.opt("associated_entity") !=null && currentBean.getString("associated_entity").equalsIgnoreCase("project") && !ProjectPermissionUtil.getInstance().isAllowedToViewProjectConfigurations()) {
                throw new SDPAPIException(4001,"associated_entity");
            }
            // Runs before the module default below, so on an ADD without an entity the template is
            // not yet treated as a project template here.
            processGroupAndOwner(taskTemplate,apiRequest);
            if(taskTemplate.getEntity().isEmpty() && operation == EntityOperation.ADD)
            {
                taskTemplate.setEntity("general");
            }
            else
            {
                taskTemplate.setEntity(taskTemplate.getEntity());
            }
            // On update, moving a template to another specific module is refused while it is still
            // associated with any other module. For example, a template used under request and
            // change that is switched to change leaves request in the list and fails; switching to
            // general skips this check.
            if(!taskTemplate.getEntity().isEmpty() && operation == EntityOperation.UPDATE)
            {
                Long taskTemplateId = taskTemplate.getId();
                TaskTemplateBean oldBean = (TaskTemplateBean) apiRequest.authInfo.oldBean;
                String oldModule = oldBean.getEntity();
                String newModule = taskTemplate.getEntity();
                if(!newModule.equals("general") && !oldModule.equals(newModule))
                {
                    List<String> associatedModules = TaskTemplateUtil.getAssociatedModules(taskTemplateId);
                    associatedModules.remove(newModule);
                    if (associatedModules.size() > 0) {
                        throw new SDPAPIException(4001, "associated_entity");
                    }			
                }				
            }
            if(apiRequest.navigationInfo != null && operation == EntityOperation.ADD)
            {
                // The module comes from the path token, or else the parent entity name, cut at
                // "_templates": a token x_templates gives x, and one without that suffix comes
                // back whole. A new template must belong to that module or to general.
                String entity =  apiRequest.firstTokenInPath != null ? apiRequest.firstTokenInPath.split("_templates")[0] : apiRequest.navigationInfo.getParentEntity().getName().split("_templates")[0];
                if(!taskTemplate.getEntity().equals("general") && !taskTemplate.getEntity().equals(entity)) {
                    throw new SDPAPIException(4001, "associated_entity");
                }
            }
        }
        return super.validate(diff, currentBean, apiRequest);
    }

    /**
     * Keeps owner versus marked_owner and group versus marked_group apart. When the request sends
     * only one side of a pair with a value, the other side is cleared so the value sent wins;
     * project templates get all four cleared. Any pair still set on both sides, or an owner mixed
     * with a marked group, or a group with a marked owner, raises 4001 naming the fields involved.
     */
    protected void processGroupAndOwner(TaskTemplateBean taskTemplateBean, APIRequest apiRequest) throws SDPAPIException
    {
        boolean isProjectTaskTemplate = false;
        if (taskTemplateBean.getEntity().equalsIgnoreCase("project")){
            isProjectTaskTemplate = true;
        }
        if(isProjectTaskTemplate || (taskTemplateBean.isUserGivenField("owner") && !taskTemplateBean.isUserGivenField("marked_owner") && taskTemplateBean.getOwnerId() != null))
        {
            taskTemplateBean.setMarkedOwnerId(null);
        }
        if(isProjectTaskTemplate || (taskTemplateBean.isUserGivenField("marked_owner") && !taskTemplateBean.isUserGivenField("owner") && taskTemplateBean.getMarkedOwnerId() != null))
        {
            taskTemplateBean.setOwnerId(null);
        }
        if(isProjectTaskTemplate || (taskTemplateBean.isUserGivenField("group") && !taskTemplateBean.isUserGivenField("marked_group") && taskTemplateBean.getGroupId() != null))
        {
            taskTemplateBean.setMarkedGroupId(null);
        }
        if(isProjectTaskTemplate || (taskTemplateBean.isUserGivenField("marked_group") && !taskTemplateBean.isUserGivenField("group") && taskTemplateBean.getMarkedGroupId() != null))
        {
            taskTemplateBean.setGroupId(null);
        }
        // Sending owner and marked_owner together clears neither above, so both stay set and fail
        // here.
        if(taskTemplateBean.getOwnerId() != null && taskTemplateBean.getMarkedOwnerId() != null)
        {
            throw new SDPAPIException(4001,Arrays.asList("owner","marked_owner"));
        }
        if(taskTemplateBean.getGroupId() != null && taskTemplateBean.getMarkedGroupId() != null)
        {
            throw new SDPAPIException(4001,Arrays.asList("group","marked_group"));
        }
        if((taskTemplateBean.getOwnerId() != null && taskTemplateBean.getMarkedGroupId() != null) || (taskTemplateBean.getGroupId() != null && taskTemplateBean.getMarkedOwnerId() != null))
        {
            throw new SDPAPIException(4001, Arrays.asList("owner","marked_owner","group","marked_group"));
        }
    }


    @Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception
    {
        TaskTemplateBean taskTemplate = (TaskTemplateBean) currentBean;
        // Effort and default status are handled for task_template itself, and for association
        // entities only when navigation info is present.
        if(!this.isAssociationOperation || APIContext.getNavigationInfo() != null)
        {
            calculateEstimatedEffort(taskTemplate);
            // The open status is filled in only when status is JSON null and a diff exists without
            // status; a null diff skips the default.
            if (JSONObject.NULL.equals(taskTemplate.getReferEntityID("status")) && (diff != null && !diff.containsKey("status"))) {
                StatusBean statusBean = (StatusBean) ApiInterfaceUtil.getApiInterfaceImpl().
                        getPlaceHolderReplaceValue("$(open_status)", entity.getFieldByName("status"),EntityOperation.ADD);
                taskTemplate.setReferEntityID("status", "status", statusBean.getId());
            }
        }
        super.preProcess(diff, currentBean);
    }

    /**
     * All negative parts are reported together in one 4001. Only when estimated_effort was sent
     * and is not null are overflowing minutes and hours rolled up and the total stored in
     * milliseconds. For example 0 days, 25 hours and 90 minutes give 95,400,000 ms, stored back as
     * 1 day, 2 hours and 30 minutes.
     */
    private void calculateEstimatedEffort(TaskTemplateBean taskTemplate) throws SDPAPIException {
        List<String> invalidFields = new ArrayList<>();
        if(taskTemplate.getEstimatedEffortDays() < 0) {
            invalidFields.add("estimated_effort.days");
        }
        if(taskTemplate.getEstimatedEffortHrs() < 0) {
            invalidFields.add("estimated_effort.hours");
        }
        if(taskTemplate.getEstimatedEffortMins() < 0) {
            invalidFields.add("estimated_effort.minutes");
        }
        if(!invalidFields.isEmpty()) {
            throw new SDPAPIException(4001, invalidFields);
        }
        if(taskTemplate.isUserGivenField("estimated_effort") && !taskTemplate.isNull("estimated_effort"))
        {
            long ms = TimeUnit.DAYS.toMillis(taskTemplate.getEstimatedEffortDays()) + TimeUnit.HOURS.toMillis(taskTemplate.getEstimatedEffortHrs()) + TimeUnit.MINUTES.toMillis(taskTemplate.getEstimatedEffortMins());
            Duration duration = Duration.ofMillis(ms);
            taskTemplate.setEstimatedEffortDays(duration.toDays());
            taskTemplate.setEstimatedEffortHrs(duration.toHours() - (duration.toDays() * 24));
            taskTemplate.setEstimatedEffortMins(duration.toMinutes() - duration.toHours() * 60);
            taskTemplate.setEstimatedEffortValue(ms);
        }
    }

    @Override
    protected boolean doIndividualUniqueCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        // For association entities the name field on update returns true directly instead of going
        // through the parent's uniqueness check.
        if (field.getName().equals("name") && !entity.getName().equals("task_template") && oper.equals(EntityOperation.UPDATE)) {
            return true;
        }
        return super.doIndividualUniqueCheck(field, oper, diff, currentBean);
    }

    @Override
    public void fillUdfDefaultValues(EntityBeanObject bean) throws Exception {
        // A missing fromWebClient value is treated like true, so the defaults are skipped then as
        // well.
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Defaults are filled only when the request is explicitly marked as not coming from the web client
        if (apiRequest.getTransientValue("fromWebClient") != null && !(Boolean) apiRequest.getTransientValue("fromWebClient")){
            super.fillUdfDefaultValues(bean);
        }
    }
    /**
     * Only an empty string is rejected; absent keys and other values pass. Each empty effort part
     * is reported by its short name, such as days, unlike the estimated_effort paths used for
     * negatives.
     */
    private void validateEmptyString(EntityBeanObject currentBean) throws Exception {
        if (currentBean.has("additional_cost") && "".equals(currentBean.get("additional_cost"))) {
            throw new SDPAPIException(4001, "additional_cost");
        }

        if (currentBean.has("estimated_effort")) {
            JSONObject estimated_effort = currentBean.getJSONObject("estimated_effort");
            if (estimated_effort.has("days") && "".equals(estimated_effort.get("days"))) {
                throw new SDPAPIException(4001, "days");
            }
            if (estimated_effort.has("hours") && "".equals(estimated_effort.get("hours"))) {
                throw new SDPAPIException(4001, "hours");
            }
            if (estimated_effort.has("minutes") && "".equals(estimated_effort.get("minutes"))) {
                throw new SDPAPIException(4001, "minutes");
            }
        }
    }
}
