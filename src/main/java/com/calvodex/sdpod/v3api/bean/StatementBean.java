/*
 * Typed view of a workflow statement's JSON. Its key and type are read directly, and its workflow
 * is given as a WorkflowBean. When the statement carries no module, one is built from the
 * workflow's id.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;

/**
 * A statement (node) of a workflow. Bean of the v3 API: its values are the entity's JSON keys.
 */
public class StatementBean extends EntityBeanObject
{
    public StatementBean()
    {
        super();
    }

    public WorkflowBean getWorkflow()
    {
        JSONObject w = optJSONObject("workflow");
        if (w == null) {
            return null;
        }
        // A held WorkflowBean is returned itself, so changes to it reach this statement; any other
        // JSON is copied into a new bean whose changes do not.
        if (w instanceof WorkflowBean) {
            return (WorkflowBean) w;
        }
        WorkflowBean bean = new WorkflowBean();
        bean.setEntityOrRelationName("workflow");
        for (String k : w.keySet()) {
            bean.putInternal(k, w.get(k));
        }
        return bean;
    }

    public String getKey()
    {
        return beanStringValue("key");
    }

    /** The module the statement's workflow is for (as given with the statement, else its workflow's). */
    public EntityBeanObject getModule()
    {
        EntityBeanObject module = getEntityBeanObject("module");
        // The workflow is looked at only when no module is given; a missing workflow or one
        // without an id leaves the result null.
        WorkflowBean workflow = module == null ? getWorkflow() : null;
        if (workflow != null && workflow.getId() != null) {
            try {
                // The built module holds only the name that WorkflowUtil gives for the workflow's
                // id.
                module = getNewBeanObject(Entity.getByName("workflow_module"), new JSONObject().put("name", WorkflowUtil.getWorkflowModuleFromThreadLocal(workflow.getId())));
            } catch (Exception e) {
                // Wrapped unchecked so the getter needs no throws clause.
                throw new IllegalStateException(e);
            }
        }
        return module;
    }

    public EntityBeanObject getType()
    {
        return getEntityBeanObject("type");
    }
}
