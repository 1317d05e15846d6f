/*
 * Migrates support groups, which are stored as queue definitions. Prevalidation runs two database
 * checks in a fixed order and adds their findings to one array: first, queue names longer than 50
 * characters; then sender names, reply addresses and queue emails that fail their regex, or a
 * reply address with no sender name. The transform marks groups as deleted when their site or
 * technicians make them unusable. It also reshapes role associations and notification settings,
 * and re-keys the result under "group".
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupportGroupEntityMigrationHandler extends DefaultEntityMigrationHandler{
	
	@Override
	public String getEntityJsonName() throws Exception {
		// The JSON name for this entity is "groups".
		return "groups"; // NO I18N
	}
	
	@Override
	public JSONObject getMetaDataJSON(String url, String entityName) {
		JSONObject meta = new JSONObject();
		meta.put("entity", "group"); // NO I18N
		return meta;
	}
	
	@Override
	public JSONArray getPreValidationResults() throws Exception {
		JSONArray toReturnArray = new JSONArray();
		// Length findings are put in the array before the regex findings.
		setLengthViolatingName(toReturnArray);
		setRegexViolationField(toReturnArray);
		return toReturnArray;
	}
	
	/**
	 * Each queue row is checked in three steps: its sender name against senderNameRegex, its reply
	 * address for presence of a sender name and against emailRegex, and each of its queue emails
	 * against emailRegex. One row can produce several entries.
	 */
	private void setRegexViolationField(JSONArray toReturnArray) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("QueueDefinition"));
		// This join reads SITEID as ORG_ID so the site name can be used in the reported title. The
		// join below brings in the group's email rows.
		sql.addJoin(new Join("QueueDefinition", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, 1)); // NO I18N
		sql.addJoin(new Join("QueueDefinition", "Queue_Email", new String[]{"QUEUEID"}, new String[]{"QUEUEID"}, 1)); // NO I18N
		sql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID")); // NO I18N
		sql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME")); // NO I18N
		sql.addSelectColumn(Column.getColumn("QueueDefinition", "SITEID")); // NO I18N
		sql.addSelectColumn(Column.getColumn("QueueDefinition", "SENDERNAME")); // NO I18N
		sql.addSelectColumn(Column.getColumn("QueueDefinition", "REPLYADDRESS")); // NO I18N
		sql.addSelectColumn(Column.getColumn("SDOrganization", "NAME")); // NO I18N
		sql.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID")); // NO I18N
		sql.addSelectColumn(Column.getColumn("Queue_Email", "QUEUEID")); // NO I18N
		sql.addSelectColumn(Column.getColumn("Queue_Email", "QUEUEEMAILID")); // NO I18N
		sql.addSelectColumn(Column.getColumn("Queue_Email", "EMAIL")); // NO I18N
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if ( dObj != null && dObj.containsTable("QueueDefinition")){
			// Allows word characters, underscore, dot, hyphen, apostrophe and whitespace. Because
			// of "*", an empty name would match, but blank names are skipped before the test.
			String senderNameRegex   = "^[\\w\\_\\.\\-\\'\\s]*$";
			String emailRegex = "^[\\w]([\\w\\-\\.\\+\\'\\/]*)@([\\w\\-\\.]*)(\\.[a-zA-Z]{2,22}(\\.[a-zA-Z]{2}){0,2})$"; // NO I18N
			Iterator itr = dObj.getRows("QueueDefinition");
			while ( itr.hasNext()){
				Row row = (Row) itr.next();
				Long queueID = row.getLong("QUEUEID"); // NO I18N
				String senderName = row.getString("SENDERNAME"); // NO I18N
				// A queue without a site is titled with the localized no-site text, and a queue
				// with a site uses the organization's NAME.
				String siteName = SDResourceBundle.getI18nMsg("common.site.nosite");
				if (row.get("SITEID") != null) {
					Row siteRow = dObj.getRow("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), row.get("SITEID"), 0)); // NO I18N
					siteName = siteRow.getString("NAME"); // NO I18N
				}
				// A sender name that is null or only whitespace is not tested.
				if ( senderName != null && !senderName.trim().equals("")){
					boolean matches = Pattern.matches(senderNameRegex, senderName);
					Object i18nName = SDResourceBundle.getI18nMsg("sdp.admin.email.outgoing.sendername");
					if ( !matches){
						JSONObject jObj = new JSONObject();
						jObj.put("entity_id", queueID); // NO I18N
						jObj.put("field_name", i18nName); // NO I18N
						// The title has the form "site.queue", for example "Main.Hardware".
						jObj.put("entity_title", siteName +"."+row.get("QUEUENAME")); // NO I18N
						 /* sdp.api.error.constraint.regex*/
						jObj.put ( "message", senderName + " : "+SDResourceBundle.getI18nMsg("sdp.api.error.constraint.regex",new Object []{ senderNameRegex, senderNameRegex}));
						toReturnArray.put(jObj);
					}
				}
				String replyAddress = row.getString("REPLYADDRESS"); // NO I18N
				if ( replyAddress != null && !replyAddress.trim().equals("")){
					Object i18nName = SDResourceBundle.getI18nMsg("sdp.requests.common.sendermail");
					// A reply address with a blank sender name is reported as not found. The
					// address is then also checked against the email regex, so both entries can
					// appear for the same queue.
					if ( senderName == null || senderName.trim().equals("")){
						JSONObject jObj = new JSONObject();
						jObj.put("entity_id", queueID); // NO I18N
						jObj.put("field_name", i18nName); // NO I18N
						jObj.put("entity_title", siteName +"."+row.get("QUEUENAME")); // NO I18N
						jObj.put ( "message", SDResourceBundle.getI18nMsg("api.notfound", new Object []{ i18nName}));
						toReturnArray.put(jObj);
					}
					boolean matches = Pattern.matches(emailRegex, replyAddress);
					if ( !matches){
						JSONObject jObj = new JSONObject();
						jObj.put("entity_id", queueID); // NO I18N
						jObj.put("field_name", i18nName); // NO I18N
						jObj.put("entity_title", siteName +"."+row.get("QUEUENAME")); // NO I18N
						 /* sdp.api.error.constraint.regex*/
						jObj.put ( "message", replyAddress + " : "+SDResourceBundle.getI18nMsg("sdp.api.error.constraint.regex",new Object []{ emailRegex, emailRegex}));
						toReturnArray.put(jObj);
					}
				}
				// The queue's emails are filtered from the fetched DataObject by QUEUEID, and a
				// queue with no email rows adds nothing here.
				Iterator emailItr = dObj.getRows("Queue_Email", new Criteria(Column.getColumn("Queue_Email", "QUEUEID"), queueID, 0)); // NO I18N
				while ( emailItr.hasNext()){
					String groupEmail =(((Row) emailItr.next()).getString("EMAIL")); // NO I18N
					boolean matches = Pattern.matches(emailRegex, groupEmail);
					Object i18nName = SDResourceBundle.getI18nMsg("sdp.requests.common.queuemail");
					if ( !matches){
						JSONObject jObj = new JSONObject();
						jObj.put("entity_id", queueID); // NO I18N
						jObj.put("field_name", i18nName); // NO I18N
						jObj.put("entity_title", siteName +"."+row.get("QUEUENAME")); // NO I18N
						 /* sdp.api.error.constraint.regex*/
						jObj.put ( "message", groupEmail + " : "+SDResourceBundle.getI18nMsg("sdp.api.error.constraint.regex",new Object []{ emailRegex, emailRegex}));
						toReturnArray.put(jObj);
					}
				}
			}
		}
	}

	/**
	 * Queue names are selected by a criteria comparing LENGTH(QUEUENAME) with 50. Each row
	 * returned becomes one entry whose message cites a 50-character maximum for the group name.
	 */
	private void setLengthViolatingName(JSONArray toReturnArray) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("QueueDefinition"));
		sql.addJoin(new Join("QueueDefinition", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, 1)); // NO I18N
		sql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID")); // NO I18N
		sql.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME")); // NO I18N
		sql.addSelectColumn(Column.getColumn("QueueDefinition", "SITEID")); // NO I18N
		sql.addSelectColumn(Column.getColumn("SDOrganization", "NAME")); // NO I18N
		sql.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID")); // NO I18N
		Column name = Column.createFunction("LENGTH", new Object[] { Column.getColumn("QueueDefinition", "QUEUENAME")}); // NO I18N
		// The function column is typed BIGINT so that it can be compared with the number 50.
		name.setDataType("BIGINT"); // NO I18N
		name.setColumnAlias("LENGTH"); // NO I18N
		Criteria lengthCriteria = new Criteria(name, 50 ,5);
		sql.setCriteria(lengthCriteria);
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if ( dObj != null && dObj.containsTable("QueueDefinition")){
			Iterator itr = dObj.getRows("QueueDefinition");
			// The localized field label is fetched once and shared by every entry.
			Object i18nName = SDResourceBundle.getI18nMsg("sdp.admin.orgrole.searchcriteria.groupname");
			while ( itr.hasNext()){
				Row row = (Row) itr.next();
				String siteName = SDResourceBundle.getI18nMsg("common.site.nosite");
				if (row.get("SITEID") != null) {
					Row siteRow = dObj.getRow("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), row.get("SITEID"), 0)); // NO I18N
					siteName = siteRow.getString("NAME"); // NO I18N
				}
				JSONObject jObj = new JSONObject();
				jObj.put("entity_id", row.getLong("QUEUEID")); // NO I18N
				jObj.put("field_name", i18nName); // NO I18N
				jObj.put("entity_title", siteName +"."+row.get("QUEUENAME")); // NO I18N
				jObj.put ( "message", SDResourceBundle.getI18nMsg("sdp.app.common.maxlength.characters",new Object []{ i18nName, "50"}));
				toReturnArray.put(jObj);
			}
		}
	}
	
	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception{
		// These group field names are returned as the handler's safe-string fields.
		ArrayList<String> toReturn = new ArrayList<String>();
		toReturn.add("name"); // No I18N
		toReturn.add("description"); // No I18N
		return toReturn;
	}

	
	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		JSONObject entityJSON = (JSONObject) entityData.get(entityName);
		// The "site" key must be present, because get on a missing key throws. A JSON null site
		// skips the site check.
		if (entityJSON.get("site") != null && !JSONObject.NULL.equals(entityJSON.get("site"))) { // No I18N
			Long siteID = entityJSON.getJSONObject("site").getLong("id"); // No I18N
			Long parentSiteID = ServiceDeskUtil.getInstance().getReferedSiteID(siteID, 4);
			if (!siteID.equals(parentSiteID) || !ServiceDeskUtil.getInstance().isActiveSite(siteID)) {
				entityJSON.put("deleted", true); // No I18N
			}
		}
		if (entityJSON.get("technicians") == null || JSONObject.NULL.equals(entityJSON.get("technicians")) || entityJSON.getJSONArray("technicians").length() == 0) { // No I18N
			entityJSON.put("deleted", true); // No I18N
		}
		// The "deleted" key must be present in the input, or set by one of the checks above;
		// otherwise getBoolean throws.
		Boolean isDeleted = entityJSON.getBoolean("deleted"); // No I18N
		if(isDeleted) {
			entityJSON.put("technicians", new JSONArray());
		}
		JSONArray roleAssociation = entityJSON.getJSONArray("role_associations"); // No I18N
		for(int i=0; i<roleAssociation.length(); i++) {
			// Each association loses support_group, id and the role's display_name. Its group_role
			// object is then moved to the key org_role.
			JSONObject orgRoleJSON = roleAssociation.getJSONObject(i);
			orgRoleJSON.remove("support_group"); // No I18N
			orgRoleJSON.remove("id"); // No I18N
			orgRoleJSON.getJSONObject("group_role").remove("display_name"); // No I18N
			orgRoleJSON.put("org_role", orgRoleJSON.getJSONObject("group_role")); // No I18N
			orgRoleJSON.remove("group_role"); // No I18N
		}
		entityJSON.put("role_associations", roleAssociation); // No I18N
		// optJSONObject returns null if the key is absent or holds a non-object, and in that case
		// an empty array is written instead.
		JSONObject request_add_notify = entityJSON.optJSONObject("request_add_notify"); // No I18N
		if(request_add_notify != null && !isDeleted) {
				entityJSON.put("request_add_notify", request_add_notify.getJSONArray("escalation_users")); // No I18N
		} else {
			entityJSON.put("request_add_notify", new JSONArray()); // No I18N
		}
		JSONObject request_edit_notify = entityJSON.optJSONObject("request_edit_notify"); // No I18N
		if(request_edit_notify != null && !isDeleted) {
			entityJSON.put("request_edit_notify", request_edit_notify.getJSONArray("escalation_users")); // No I18N
		} else {
			entityJSON.put("request_edit_notify", new JSONArray()); // No I18N
		}
		JSONObject request_unpick_notify = entityJSON.optJSONObject("request_unpick_notify"); // No I18N
		// The unpick rule becomes JSON null when the group is deleted, when the rule is absent, or
		// when it has no escalation users.
		if(isDeleted || request_unpick_notify == null || request_unpick_notify.getJSONArray("escalation_users").length() == 0) { // No I18N
			entityJSON.put("request_unpick_notify", JSONObject.NULL);
		} else {
			request_unpick_notify.remove("escalation_roles"); // No I18N
			// Negative days become 0. Hours outside 0–23 or minutes outside 0–59 reset both values
			// to 0, so 25 h 10 min becomes 0 h 0 min.
			if (request_unpick_notify.getLong("escalation_after_days") < 0) {
				request_unpick_notify.put("escalation_after_days", (long)0);
			}
			Boolean inValidHours =  request_unpick_notify.getLong("escalation_after_hours") < 0 || request_unpick_notify.getLong("escalation_after_hours") > 23;
			Boolean inValidMinutes =  request_unpick_notify.getLong("escalation_after_minutes") < 0 || request_unpick_notify.getLong("escalation_after_minutes") > 59;
			if(inValidHours || inValidMinutes) {
				request_unpick_notify.put("escalation_after_hours", (long)0);
				request_unpick_notify.put("escalation_after_minutes", (long)0);
			}
		}
		// The reshaped entity is stored under "group", and the original entityName key is removed.
		entityData.put("group", entityJSON); // No I18N
		entityData.remove(entityName);
		return entityData;
	}

}
