/*
 * Migrates backup approver delegations into the target's "unavailability" records. getTotalCount
 * first turns on global delegation settings on the target with a PUT, then defers to the base
 * count, so the setting is enabled before any record is sent. getEntitySelectQuery joins the user
 * table twice to filter source rows. getTransformedEntityData turns each row's backup_approver
 * object into the unavailability shape, and the attribute map renames from and to.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class BackupApproverMigrationHandler extends DefaultEntityMigrationHandler {

	private static Logger logger = Logger.getLogger(BackupApproverMigrationHandler.class.getName());

	public BackupApproverMigrationHandler() {
		logger.log(Level.FINE, "BackupApproverMigrationHandler instantiated");

	}

	@Override
	public Long getTotalCount() throws Exception {
		String url = odUrlMap.get("ondemand_url");
		url = url + "/api/v3/global_delegation_settings";
		String accessToken = odUrlMap.get("accessToken");

		String input_data = "{\"global_delegation_settings\": {\"is_enabled\": true}}";

		// The response is not used; the call is made only for its effect on the target. The URL
		// and access token come from odUrlMap.
		OPtoODMigrationUtil.getInstance().getResponseJSON(url, input_data, accessToken, "PUT", null, false);
		return super.getTotalCount();
	}

	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		// The returned object is ignored, and the method carries on with entityData itself.
		super.getTransformedEntityData(entityData);
		JSONObject backupApproverData = entityData.getJSONObject("backup_approver");
		backupApproverData.remove("created_by");
		backupApproverData.remove("created_time");
		backupApproverData.remove("status");
		backupApproverData.remove("move_pending_approvals");
		// getJSONObject throws when backup_user is absent, so each record needs a backup user.
		JSONObject backupApprover = backupApproverData.getJSONObject("backup_user");
		JSONObject actionForApproval = new JSONObject();
		actionForApproval.put("approval_delegation_option", new JSONObject().put("name", "ASSIGNED_TO_USER"));
		actionForApproval.put("backup_approver", backupApprover);

		// In the resulting shape, action.for_approval holds approval_delegation_option with name
		// ASSIGNED_TO_USER, and the former backup_user object as backup_approver.
		backupApproverData.put("action", new JSONObject().put("for_approval", actionForApproval));
		backupApproverData.remove("backup_user");
		backupApproverData.remove("move_pending_approvals");

		// The reshaped object replaces backup_approver under the new "unavailability" key.
		entityData.put("unavailability", backupApproverData);
		entityData.remove("backup_approver");
		return entityData;

	}

	@Override
	public Map<String, String> getOPtoODAtrributeMap() throws Exception {
		Map<String, String> renamedAttributes = new HashMap<String, String>();
		renamedAttributes.put("from", "from_date"); // NO I18N
		renamedAttributes.put("to", "to_date"); // NO I18N
		return renamedAttributes;
	}
	
	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception {
		ArrayList<String> fields = new ArrayList<>();
		fields.add("comments");
		return fields;
	}

	@Override
	public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
		// SDUser is joined twice under separate aliases, once on USER_ID and once on
		// BACKUP_APPROVERID. This lets the criteria below test each user's STATUS column
		// separately through its alias.
		Join userAAAUser = new Join("BackupApproverDetails", "SDUser",
				new String[] { "USER_ID" }, new String[] { "USERID" },
				"BackupApproverDetails", "SDUSER_user", 2);
		sql.addJoin(userAAAUser);
		Join backupUserAAAUser = new Join("BackupApproverDetails", "SDUser",
				new String[] { "BACKUP_APPROVERID" }, new String[] { "USERID" },
				"BackupApproverDetails", "SDUSER_backup_approver", 2);
		sql.addJoin(backupUserAAAUser);
		
		// Only delegations that have not ended, between active users
		Criteria criteria = new Criteria(Column.getColumn(entityTableName, "TO_DATE"), Long.valueOf(System.currentTimeMillis()), 5);
		criteria = criteria.and(new Criteria(Column.getColumn("SDUSER_user", "STATUS"), "ACTIVE", 0));
		criteria = criteria.and(new Criteria(Column.getColumn("SDUSER_backup_approver", "STATUS"), "ACTIVE", 0));
		// The criteria are set on the query before it is passed to the base class.
		sql.setCriteria(criteria);

		return super.getEntitySelectQuery(sql);
	}

}
