/*
 * Forwards database events to overridable hooks. After the rule's own hook, it replays the rule's
 * actions to the action entity's listeners as their own add and delete events.
 */
package com.calvodex.sdpod.v3api.listener;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;

/**
 * Base listener of the workflow RuleListener entities: the database events run beforeDBProcess and
 * afterDBProcess, which subclasses extend. A rule's actions are written with the rule, so after an
 * add or an edit that gives actions, the rule action entity's listeners hear of the actions removed
 * and added.
 */
public class WFRuleListener implements EntityListener
{
    public WFRuleListener()
    {
    }

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception
    {
        beforeDBProcess(event);
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception
    {
        afterDBProcess(event);
        // Runs after afterDBProcess, so a subclass's hook sees the write before the action
        // listeners do.
        notifyActionListeners(event);
    }

    public void beforeDBProcess(EntityEvent event) throws Exception
    {
    }

    public void afterDBProcess(EntityEvent event) throws Exception
    {
    }

    private void notifyActionListeners(EntityEvent event) throws Exception
    {
        boolean update = EventType.UPDATE.equals(event.getType());
        // Only adds and edits whose input gives actions are replayed. A missing request or input
        // skips the replay.
        if (!(update || EventType.ADD.equals(event.getType())) || event.request == null || event.request.inputData == null
                || !event.request.inputData.getCurrentBeanObject().isUserGivenField("actions")) {
            return;
        }
        Entity actionEntity = Entity.getByName("request_rule_action");
        if (update) {
            // On an edit, every old action is reported deleted and then every stored action added,
            // whether or not it changed.
            fire(actionEntity, event, EventType.DELETE, event.old_ro_beanobj.optJSONArray("actions"));
        }
        // The rule is read back so that the added actions are the stored ones, not the input.
        EntityBeanObject rule = ((DefaultEntityHandler) event.getEntity().getHandlerInstance()).get(event.new_beanobj.getId());
        fire(actionEntity, event, EventType.ADD, rule == null ? null : rule.optJSONArray("actions"));
    }

    private static void fire(Entity actionEntity, EntityEvent ruleEvent, EventType type, JSONArray actions) throws Exception
    {
        for (int i = 0; actions != null && i < actions.length(); i++) {
            JSONObject json = actions.getJSONObject(i);
            // An action that is already a bean is reused; plain JSON is wrapped as a bean of the
            // action entity.
            EntityBeanObject action = json instanceof EntityBeanObject ? (EntityBeanObject) json : EntityBeanObject.getNewBeanObject(actionEntity, json);
            // A delete carries the action as the old bean and an add as the new one. The
            // changed-field map starts empty.
            EntityEvent event = new EntityEvent(type, actionEntity, ruleEvent.request, type == EventType.DELETE ? action : null, type == EventType.DELETE ? null : action, null);
            for (EntityListener listener : actionEntity.getListeners()) {
                // Only afterDBEvent is called; the action listeners never hear beforeDBEvent for
                // these actions.
                listener.afterDBEvent(event);
            }
        }
    }
}
