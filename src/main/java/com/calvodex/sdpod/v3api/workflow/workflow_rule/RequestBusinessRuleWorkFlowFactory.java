/*
 * Builds request-specific workflow rule data for business rules by extending the base factory. The
 * module type and the cache key depend on whether the new WorkOrder in the bindings is a service
 * request. Group conditions are narrowed by site, using a site-to-group mapping that is loaded on
 * the first group condition request and reused on later requests. SET_SLA actions are built from
 * an extra joined table: modifyWorkFlowRuleSelectQuery adds it to the rule query, and
 * createSetSLAAction later reads its row out of the rule DataObject to fill a
 * RequestSLAActionDetail.
 */
package com.calvodex.sdpod.v3api.workflow.workflow_rule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.RequestSLAActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.condition.FieldCriteria;
import com.calvodex.sdpod.v3api.workflow.condition.WorkFlowCondition;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.rule.WorkFlowRule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestBusinessRuleWorkFlowFactory extends BusinessRuleWorkFlowFactory {
    /**
     * Cache of mapping rows for every listed rule group. It is null until the first
     * getWorkFlowGroupCondition call fills it, so later group ids on the same factory are answered
     * without another query.
     */
    protected DataObject siteToGroupDO = null;

    public RequestBusinessRuleWorkFlowFactory(WorkFlowExecutionIO workFlowExecutionIO) {
        super(workFlowExecutionIO);
    }

    /**
     * Returns "service_request" or "incident_request" based only on the new WorkOrder's
     * service-request flag.
     */
    protected String getModuleType() throws Exception {
        WorkOrder woBean = (WorkOrder) this.workFlowExecutionIO.bindings.getNewEntityObject();
        if(woBean.getIsServiceRequest()) return "service_request";
        return "incident_request";
    }

    @Override
    protected String getDynamicCacheKey() throws Exception {
        // Prefixes the base key so service and incident requests keep separate cache entries; for
        // example, if the base returns "_K", a service request gets "SERVICE_K" and an incident
        // gets "INCIDENT_K".
        WorkOrder woBean = (WorkOrder) this.workFlowExecutionIO.bindings.getNewEntityObject();
        String dynamicCacheKey = woBean.getIsServiceRequest() ? "SERVICE" : "INCIDENT";
        dynamicCacheKey += super.getDynamicCacheKey();
        return dynamicCacheKey;
    }

    @Override
    protected WorkFlowCondition getWorkFlowGroupCondition(DataObject ruleListDO, Long groupID) throws Exception {
        // Loads the mapping once, covering all groups, rather than querying for each group.
        if(this.siteToGroupDO == null) {
            this.constructSiteToGroupDO();
        }
        FieldCriteria criteria = null;
        // When the loaded data holds no mapping table, criteria stays null and only the base
        // condition is used.
        if(this.siteToGroupDO.containsTable("WFRuleSiteToGroupMapping")) {
            List<Long> siteArr = new ArrayList<Long>();
            // Collects the SITEID of each mapping row stored for this groupID.
            Iterator<Row> groupSiteRowsIter = this.siteToGroupDO.getRows("WFRuleSiteToGroupMapping", new Criteria(Column.getColumn("WFRuleSiteToGroupMapping", "GROUPID"), groupID, 0));
            while (groupSiteRowsIter.hasNext()) {
                Row groupSiteRow = groupSiteRowsIter.next();
                siteArr.add(groupSiteRow.getLong("SITEID"));
            }
            // A group with no mapped sites gets no site criteria, so it is not limited by site.
            if (!siteArr.isEmpty()) {
                // One criterion on site.id covering every collected site id, wrapped as a single
                // FieldCriteria.
                JSONObject siteCriteria = RuleParser.getCriteriaObject("site.id", siteArr.toArray(new Long[0]), 8);
                criteria = new FieldCriteria(new JSONArray().put(siteCriteria), false, null);
            }
        }


        // Combines the two conditions: if both exist they are joined with and(), if only one
        // exists it is returned alone, and if neither exists the result is null.
        WorkFlowCondition wfGroupCondition = super.getWorkFlowGroupCondition(ruleListDO, groupID);
        if(wfGroupCondition != null && criteria != null) {
            return wfGroupCondition.and(criteria);
        }
        return wfGroupCondition != null ? wfGroupCondition : criteria;
    }

    protected void constructSiteToGroupDO() throws Exception{
        SelectQuery siteToGroupSelectquery = new SelectQueryImpl(Table.getTable("WFRuleSiteToGroupMapping"));
        // The rule group list query is reused as a sub-query, so only mappings for groups that
        // query returns are loaded.
        SelectQuery ruleGroupListSelectQuery = getWorkFlowRuleGroupListSelectQuery(false, null);

        // Reduce the rule group list query to a sub-query returning only group ids
        ruleGroupListSelectQuery.getSelectColumns().forEach(ruleGroupListSelectQuery::removeSelectColumn);
        // A derived column sub-query must yield only the group id, so its existing select and sort
        // columns are removed before GROUPID is added.
        ruleGroupListSelectQuery.getSortColumns().forEach(ruleGroupListSelectQuery::removeSortColumn);

        ruleGroupListSelectQuery.addSelectColumn(new Column("WFRule", "GROUPID"));
        DerivedColumn groupIdDerivedColumn = new DerivedColumn("GROUPID", ruleGroupListSelectQuery);
        Criteria criteria = new Criteria(new Column("WFRuleSiteToGroupMapping", "GROUPID"), groupIdDerivedColumn, 8);
        siteToGroupSelectquery.setCriteria(criteria);
        siteToGroupSelectquery.addSelectColumn(Column.getColumn("WFRuleSiteToGroupMapping", "SGMAPPINGID"));
        siteToGroupSelectquery.addSelectColumn(Column.getColumn("WFRuleSiteToGroupMapping", "GROUPID"));
        siteToGroupSelectquery.addSelectColumn(Column.getColumn("WFRuleSiteToGroupMapping", "SITEID"));

        // Replaces the whole cache in one step; getWorkFlowGroupCondition reads it straight after
        // this returns.
        this.siteToGroupDO = DataAccessUtil.getInstance().get(siteToGroupSelectquery);
    }

    @Override
    protected ActionDetail createAction(DataObject ruleDO, Row actionRow, WorkFlowRule.WorkFlowRuleDetail wfRule) throws Exception{
        ActionDetail action = null;
        // SET_SLA is handled here because it needs the request-only SLA table; every other action
        // type goes to the base factory.
        WorkFlowConfig.ActionType actionType = WorkFlowConfig.ActionType.getValueForString(actionRow.getString("TYPE"));
        Long actionID = (Long) actionRow.get("ACTIONID");
        if(actionType == WorkFlowConfig.ActionType.SET_SLA) {
            action = createSetSLAAction(ruleDO, actionRow, actionID, wfRule);
        } else {
            action = super.createAction(ruleDO, actionRow, wfRule);
        }
        return action;
    }

    @Override
    protected SelectQuery modifyWorkFlowRuleSelectQuery(SelectQuery ruleSelectQuery) throws Exception {
        // Adds the SLA update action table, joined on ACTIONID, to the base rule query so its rows
        // arrive in the same DataObject that createSetSLAAction later searches.
        SelectQuery wfSelectQuery = super.modifyWorkFlowRuleSelectQuery(ruleSelectQuery);
        String []selectQueryActionIdCol = new String[]{"ACTIONID"};
        Join setSLAActionJoin = new Join("WFAction", "RequestWFSLAUpdateAction", selectQueryActionIdCol, selectQueryActionIdCol, 1);
        wfSelectQuery.addJoin(setSLAActionJoin);
        wfSelectQuery.addSelectColumn(Column.getColumn("RequestWFSLAUpdateAction", "*"));
        return wfSelectQuery;
    }

    protected ActionDetail createSetSLAAction(DataObject ruleDO, Row actionRow, Long actionID, WorkFlowRule.WorkFlowRuleDetail wfRule) throws Exception{
        String actionName = actionRow.getString("NAME");
        // Looks up the SLA action row for this action id inside the rule DataObject loaded by the
        // query built above.
        Row slaActionRow = ruleDO.getRow("RequestWFSLAUpdateAction", new Criteria(Column.getColumn("RequestWFSLAUpdateAction", "ACTIONID"), actionID, 0));

        // The dispatcher class comes from the entity rule config for SET_SLA and the current
        // flowType. The setters return the base type, so each call is cast back to set the row ID,
        // the entity name "wfslaaction", the action name and the SLAID.
        RequestSLAActionDispatcher.RequestSLAActionDetail slaActionDetail = new RequestSLAActionDispatcher.RequestSLAActionDetail(this.entityRuleConfig.getModule(), entityRuleConfig.getActionDispatcherClass(WorkFlowConfig.ActionType.SET_SLA, flowType));
        ((RequestSLAActionDispatcher.RequestSLAActionDetail) ((RequestSLAActionDispatcher.RequestSLAActionDetail) ((RequestSLAActionDispatcher.RequestSLAActionDetail) slaActionDetail.setId(slaActionRow.getLong("ID")))
                .setActionEntityName("wfslaaction")).setName(actionName)).setSLAId((slaActionRow.getLong("SLAID")));
        return slaActionDetail;
    }
}
