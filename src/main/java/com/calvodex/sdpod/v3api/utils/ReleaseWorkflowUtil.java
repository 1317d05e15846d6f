/*
 * Release-module specialization of the change workflow helper, built with the module name release.
 * Stage, status and role lookups go to ReleaseAdminUtil, mostly its cached partial-data methods,
 * and every partial flag is ignored. Stage and status ids by internal name are read directly from
 * the ReleaseStageDefinition and ReleaseStageBasedStatus tables. The first and last stages are the
 * SUBMISSION and CLOSE release stages. UDF connector ports are converted between option ids and
 * output_ prefixed option names through the option list API.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatementBean;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseWorkflowUtil extends ChangeWorkflowUtil {
    private ReleaseWorkflowUtil() {
		super("release");
	}

    /**
     * The JVM initializes INSTANCE only when getInstance first touches this holder, and class
     * initialization runs once. This gives one lazily created instance without explicit locking.
     */
    private static class InstanceHolder {
        static final ReleaseWorkflowUtil INSTANCE = new ReleaseWorkflowUtil();
    }
    public static WorkflowUtil getInstance() {
        return InstanceHolder.INSTANCE;
	}

    @Override
	public EntityBeanObject getStageDetails(Long stageId,
			boolean partial) throws Exception {
		// Always reads the stage from the ReleaseAdminUtil cache by id, whatever partial says.
		return ReleaseAdminUtil.getInstance().getStagePartialDataFromCache(stageId, "id");
	}

	@Override
	public EntityBeanObject getStageDetailsByInternalName(
			String stageInternalName, boolean partial) throws Exception {
		return ReleaseAdminUtil.getInstance().getStageDetailsByInternalName(stageInternalName);
	}

	@Override
	protected EntityBeanObject getStatusDetails(Long stageId, String statusInternalName,
			boolean partial) throws Exception {
		// Calls the same ReleaseAdminUtil.getStatusDetails as getStatusDetailsByDisplayName, but
		// with true as the last argument where that method passes false.
		return ReleaseAdminUtil.getInstance().getStatusDetails(stageId, statusInternalName, true);
	}


	@Override
	public EntityBeanObject getStatusDetails(Long statusId, boolean partial) throws Exception {
		return ReleaseAdminUtil.getInstance().getStatusPartialDataFromCache(statusId, "id");
	}


	@Override
	protected EntityBeanObject getStatusDetailsByDisplayName(Long stageId,
			String statusName) throws Exception {
		return ReleaseAdminUtil.getInstance().getStatusDetails(stageId, statusName, false);
	}

	@Override
	public EntityBeanObject getRoleDetails(Long roleId) throws Exception {
		return ReleaseAdminUtil.getInstance().getRolePartialDataFromCache(roleId, "id");
	}

	@Override
	protected EntityBeanObject getFirstStageDetails() throws Exception {
		// Both boundary stages are resolved by internal name through
		// getStageDetailsByInternalName: SUBMISSION here, CLOSE below.
		return getStageDetailsByInternalName(ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName(), true);
	}

	@Override
	protected EntityBeanObject getLastStageDetails() throws Exception {
		return getStageDetailsByInternalName(ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName(), true);
	}

	@Override
	public Long getStageId(String name) throws Exception {
		// Unlike the other stage lookups, this queries the database directly instead of the
		// ReleaseAdminUtil cache.
		return getReleaseStageId(name);
	}

	@Override
	protected String getStageEntityI18NName() {
		return SDResourceBundle.getI18nMsg("module.release.stages.name.si");
	}

	@Override
	protected String getStatusEntityI18NName() {
		return SDResourceBundle.getI18nMsg("module.release.statuses.name.si");
	}

	@Override
	public Long getStatusId(String stageName, String statusName)
			throws Exception {
		// Uses only the first entry. When nothing matches, or the query failed, the array is empty
		// and getJSONObject(0) throws a JSONException. The id was stored as a string and getLong
		// parses it back.
		JSONArray filteredStatuses = getReleaseStageStatusIds(stageName, new String[]{statusName});
		return filteredStatuses.getJSONObject(0).getLong("id");
	}

	@Override
	public JSONArray getStatusIds(String stageName, String[] statusNames) {
		return getReleaseStageStatusIds(stageName, statusNames);
	}


	/**
	 * Reads STAGEID of the ReleaseStageDefinition row matched on INTERNALNAME. Any exception,
	 * including from the query, is rethrown wrapped in a new Exception with the original as its
	 * cause.
	 */
	private Long getReleaseStageId(String name) throws Exception {
	try {
	    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReleaseStageDefinition"));
	    sql.addSelectColumn(Column.getColumn("ReleaseStageDefinition", "STAGEID"));
	    sql.addSelectColumn(Column.getColumn("ReleaseStageDefinition", "INTERNALNAME"));

	    sql.setCriteria(new Criteria(Column.getColumn("ReleaseStageDefinition", "INTERNALNAME"), name, 0));

	    DataObject obj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
	    LOGGER.log(Level.FINE, "ReleaseStage DataObject: {0}", obj);

	    return (Long) obj.getFirstValue("ReleaseStageDefinition", "STAGEID");
	} catch (Exception e) {

	    throw new Exception("Error occured while updating dynamic values for release stages", e);
	}
    }

    /**
     * Joins each stage-based status to its stage definition on STAGEID, filtered by the stage's
     * internal name and by the statuses array. Each matched status becomes an object with a single
     * id key holding the id as a string, so status 42 gives id "42".
     */
    private JSONArray getReleaseStageStatusIds(String stage, String[] statuses) {
		JSONArray statusArray = new JSONArray();
	try {
	    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReleaseStageBasedStatus"));
	    sql.addSelectColumn(Column.getColumn("ReleaseStageBasedStatus", "STATUSID"));
	    sql.addSelectColumn(Column.getColumn("ReleaseStageBasedStatus", "INTERNALNAME"));
	    sql.addSelectColumn(Column.getColumn("ReleaseStageDefinition", "STAGEID"));
	    sql.addSelectColumn(Column.getColumn("ReleaseStageDefinition", "INTERNALNAME"));

	    sql.addJoin(new Join("ReleaseStageBasedStatus", "ReleaseStageDefinition", new String[]{"STAGEID"}, new String[]{"STAGEID"}, 2));
	    Criteria stageCriteria = new Criteria(Column.getColumn("ReleaseStageDefinition", "INTERNALNAME"), stage, 0);
	    Criteria statusCriteria = new Criteria(Column.getColumn("ReleaseStageBasedStatus", "INTERNALNAME"), statuses, 8);
	    sql.setCriteria(stageCriteria.and(statusCriteria));

	    DataObject obj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
	    LOGGER.log(Level.FINE, "ReleaseStageStatus DataObject: {0}", obj);
			Iterator it = obj.getRows("ReleaseStageBasedStatus");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			Long statusId = (Long) row.get("STATUSID");
			statusArray.put(new JSONObject().put("id", statusId.toString()));
		}
	} catch (Exception e) {
	    // Errors are logged and the array built so far is returned, so callers cannot tell a
	    // failed query from one with no matches.
	    LOGGER.log(Level.SEVERE, "Error occured while fetching status ids", e.getMessage());
	}
		return statusArray;
    }

	@Override
	protected String getTransformedConnectorSourcePortForUDF(String sourcePort) throws Exception {
		// sourcePort is parsed as a Long option id and that option's name is fetched. A
		// non-numeric port throws NumberFormatException.
		String sourcePortSuffix = SDPAPIUtil.getEntityBeanObject("option", Long.valueOf(sourcePort)).getString("name");
		// Example: option 101 named Yes gives output_Yes.
		return "output_"+sourcePortSuffix;
	}

	@Override
	protected String getUntransformedConnectorSourcePortForUDF(StatementBean sourceStmt,String sourcePort) throws Exception {
		// Inverse of the method above. It lists at most one option of the statement's UDF field,
		// filtered by a name criterion built from sourcePort.
		JSONObject listInfoOption = new JSONObject().put("row_count", 1);
		listInfoOption.put("search_criteria", RuleParser.getCriteriaObject("name",sourcePort, 0));
		APIRequest apiRequestUDF = SDPAPIUtil.invokeListAPICall("option",listInfoOption,"udf_fields/"+sourceStmt.optString("field")+"/options",null ,true, false);
		JSONArray allowedValues = apiRequestUDF.er.getResultJSON(EntityOperation.GET).optJSONArray("options");
		// Returns that option's id as a string, or null when the options array is empty.
		return allowedValues.length() <1 ? null : allowedValues.getJSONObject(0).get("id").toString();
	}

	@Override
	protected String getUDFAllowedValueId(JSONObject allowedValue) {
		// Allowed values here carry their id under the id key.
		return allowedValue.getString("id");
	}
}
