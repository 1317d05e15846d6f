package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import java.util.ArrayList;
import java.util.List;

public class ServiceCatalogUtil {

	/**
	 * This returns a query with no select columns, so callers must add their own.
	 */
	public SelectQuery getAssociatedRulesDO(Long slaId) throws Exception {

		SelectQuery query = new SelectQueryImpl(Table.getTable("WFRule"));
		Join actionMap = new Join("WFRule", "WFRule_Action_Map", new String[]{"RULEID"}, new String[]{"RULEID"}, 2);
		query.addJoin(actionMap);
		Join wfActionJoin = new Join("WFRule_Action_Map", "WFAction", new String[]{"ACTIONID"}, new String[]{"ACTIONID"}, 2);
		query.addJoin(wfActionJoin);
		Join wfslaMapping = new Join("WFAction", "RequestWFSLAUpdateAction", new String[]{"ACTIONID"}, new String[]{"ACTIONID"}, 1);
		query.addJoin(wfslaMapping);
		Join ruleGroupJoin = new Join("WFRule", "WFGroup", new String[]{"GROUPID"}, new String[]{"ID"}, 2);
		query.addJoin(ruleGroupJoin);
		Criteria criteria = new Criteria(Column.getColumn("WFRule", "RULE_TYPE"), "business_rules", 0);
		criteria = criteria.and(new Criteria(Column.getColumn("WFRule", "IS_SUBRULE"), false, 0));
		criteria = criteria.and(new Criteria(Column.getColumn("RequestWFSLAUpdateAction", "SLAID"), slaId, 0));

		// Sub-query: rules whose sub-rules update the given SLA
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WFRule"));
		Join join = new Join("WFRule", "WFRule_Action_Map", new String[]{"RULEID"}, new String[]{"RULEID"}, 2);
		selectQuery.addJoin(join);

		Join actionSubruleJoin = new Join("WFRule_Action_Map", "WFActionSubRule", new String[]{"ACTIONID"}, new String[]{"ACTIONID"}, 1);
		selectQuery.addJoin(actionSubruleJoin);

		// Sub-rules are joined under aliases so their rows stay apart from the outer WFRule. The
		// sub-query's SLA and sub-rule filters apply to the aliased tables only.
		Join subruleJoin = new Join("WFActionSubRule", "WFRule", new String[]{"SUBRULEID"}, new String[]{"RULEID"}, "WFActionSubRule", "WFRULE_ALIAS", 1);
		selectQuery.addJoin(subruleJoin);

		Join subruleActionMap = new Join("WFRule", "WFRule_Action_Map", new String[]{"RULEID"}, new String[]{"RULEID"}, "WFRULE_ALIAS", "WFRULE_ACTION_MAP_ALIAS", 1);
		selectQuery.addJoin(subruleActionMap);

		Join subruleActionJoin = new Join("WFRule_Action_Map", "WFAction", new String[]{"ACTIONID"}, new String[]{"ACTIONID"}, "WFRULE_ACTION_MAP_ALIAS", "WFACTION_ALIAS", 1);
		selectQuery.addJoin(subruleActionJoin);

		Join subruleslaMapping = new Join("WFAction", "RequestWFSLAUpdateAction", new String[]{"ACTIONID"}, new String[]{"ACTIONID"}, "WFACTION_ALIAS", "REQUESTWFSLAUPDATEACTION_ALIAS", 1);
		selectQuery.addJoin(subruleslaMapping);

		Criteria subRuleCriteria = new Criteria(Column.getColumn("WFRULE_ALIAS", "RULE_TYPE"), "business_rules", 0);
		subRuleCriteria = subRuleCriteria.and(new Criteria(Column.getColumn("WFRULE_ALIAS", "IS_SUBRULE"), true, 0));
		subRuleCriteria = subRuleCriteria.and(new Criteria(Column.getColumn("REQUESTWFSLAUPDATEACTION_ALIAS", "SLAID"), slaId, 0));
		selectQuery.setCriteria(subRuleCriteria);

		// This selects the unaliased WFRule, which is the parent rule, not the sub-rule.
		selectQuery.addSelectColumn(Column.getColumn("WFRule", "RULEID"));
		DerivedColumn derivedColumn = new DerivedColumn("RULEID", selectQuery);

		// A rule matches either directly (a top-level rule that updates this SLA) or as the parent
		// of a sub-rule that updates it. The OR keeps both kinds in one result.
		Criteria criteria2 = new Criteria(Column.getColumn("WFRule", "RULEID"), derivedColumn, 8);
		query.setCriteria(criteria.or(criteria2));
		return query;
	}

	public Integer getAssociatedRulesCount(Long slaId) throws Exception {
		// A null slaId returns 0 without touching the database.
		if (slaId != null) {
			SelectQuery query = getAssociatedRulesDO(slaId);
			// The joins can yield several rows per rule, one per action or sub-rule, so the count
			// is distinct on RULEID.
			query.addSelectColumn(Column.getColumn("WFRule", "RULEID").distinct().count());
			Long count = DButilities.getInstance().executeAndGetCountFromDB(query, 1);
			// This throws ArithmeticException if the count exceeds the int range.
			return Math.toIntExact(count);
		}
		return 0;

	}

	public Boolean isServiceSLA(Long slaId) throws Exception {
		// The cache holds every service SLA id and is filtered in memory here. A cache miss is not
		// locked, so concurrent callers may each query and add.
		DataObject slaDO = (DataObject)SDCacheUtil.getFromCache("SERVICE_SLA");
		if(null == slaDO) {
		ArrayList tablesList = new ArrayList();
		tablesList.add("SLADefinition");
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SLADefinition"));
		sql.addSelectColumn(Column.getColumn("SLADefinition", "SLAID"));
		sql.setCriteria(new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), Boolean.TRUE, 0));
		slaDO = DataAccessUtil.getInstance().get(sql);
		SDCacheUtil.addToCache("SERVICE_SLA", slaDO, tablesList);
		}
		Row row = slaDO.getRow("SLADefinition", new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaId, 0));
		return row != null;
	}

	public DataObject getServiceDefinitionDetails() throws Exception {
		DataObject serviceDO = (DataObject)CacheUtil.getFromCache("SERVICE_CATEGORY_DETAILS");
		if(null == serviceDO) {
			// The lock is per instance, so separate instances can still load concurrently. The
			// second cache read avoids a duplicate query after waiting.
			synchronized (this) {
				serviceDO = (DataObject)CacheUtil.getFromCache("SERVICE_CATEGORY_DETAILS");
				if(null == serviceDO) {
					SelectQuery sql = new SelectQueryImpl(Table.getTable("ServiceDefinition"));
					sql.addSelectColumn(Column.getColumn("ServiceDefinition", "SERVICEID"));
					sql.addSelectColumn(Column.getColumn("ServiceDefinition", "NAME"));
					sql.addSelectColumn(Column.getColumn("ServiceDefinition", "CIID"));
					sql.addSelectColumn(Column.getColumn("ServiceDefinition", "ISDELETED"));
					serviceDO = DataAccessUtil.getInstance().get(sql);
					List<String> tableList = new ArrayList<String>();
					
					tableList.add("ServiceDefinition");
					CacheUtil.addToCache("SERVICE_CATEGORY_DETAILS", serviceDO, tableList);
				}
			}
		}
		return serviceDO;
	}

 
}
