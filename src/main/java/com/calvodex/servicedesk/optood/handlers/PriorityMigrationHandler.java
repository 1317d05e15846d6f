/*
 * Adapts the generic entity migration for archived request entities and priorities. Every override
 * switches on the inherited entityName and either returns settings for that entity or falls back
 * to the parent class. Configuration methods supply the UDF module, table-name criteria, plural
 * names, fields to pass through the safe-string conversion, attribute renames, HTML fields and
 * dependents. getSubEntityIdList runs its own query for worklogs under archived requests. getData
 * and getTransformedEntityData wrap the parent's fetch and transform: the first adds a url
 * transient, and the second fixes notification, request, task and color fields in the result.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PriorityMigrationHandler extends DefaultEntityMigrationHandler {
	
	private static Logger logger = Logger.getLogger(PriorityMigrationHandler.class.getName());
	
	public PriorityMigrationHandler(){
		logger.log(Level.INFO,"PriorityMigrationHandler instantiated");
	}
	
	@Override
	public List<Map<String,String>> getUdfModuleList() throws Exception{
		// Returns an empty list for every entity except archive_request, which gets a single map
		// with module REQUEST.
		List<Map<String,String>> udfModuleMap = new ArrayList<Map<String,String>>();
		
		Map<String,String> udfMap = new HashMap<String,String>();
		if(entityName.equals("archive_request")){
			udfMap.put("module","REQUEST");
			udfModuleMap.add(udfMap);
		}
		return udfModuleMap;
	}
	
	@Override
	public Criteria getUDFCriteria() throws Exception{
		// Builds an OR of table-name patterns. The two service catalog patterns are added only
		// when that module is enabled, and any other entity gets null rather than an empty
		// criteria.
		if(entityName.equals("archive_request")){
			// comparator 2: pattern match on the table name
			Criteria criteria = new Criteria(Column.getColumn("ColumnAliases","TABLENAME"), "WorkOrder_Fields*", 2);
			criteria = criteria.or(new Criteria(Column.getColumn("ColumnAliases","TABLENAME"), "WorkOrder_Multi_Fields*", 2));
			if(HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
				criteria = criteria.or(new Criteria(Column.getColumn("ColumnAliases","TABLENAME"), "ServiceCatalog_Fields*", 2));
				criteria = criteria.or(new Criteria(Column.getColumn("ColumnAliases","TABLENAME"), "ServiceReq_*", 2));
			}
			return criteria;
		}
		return null;
	}
	
	@Override
	public String getPluralName() throws Exception{
		// Only these five archive entities have fixed plural names; every other entity uses the
		// parent's.
		if(entityName.equals("archive_note")){
			return "notes";
		}
		else if(entityName.equals("archive_task")){
			return "tasks";
		}
		else if(entityName.equals("archive_worklog")){
			return "worklogs";
		}
		else if(entityName.equals("archive_notification")){
			return "notifications";
		}
		else if(entityName.equals("archive_task_comment")){
			return "comments";
		}
		return super.getPluralName();
	}
	
	@Override
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
		// For tasks and notifications, the url transient is the parent's entity name plus 's/',
		// its key and a slash, e.g. parent 'request' with key 42 gives 'requests/42/'. It is set
		// before delegating to super.getData.
		if(entityName.equals("archive_task") || entityName.equals("archive_notification")){
			entityDetails.setTransientValue("url", parentEntityDetails.getEntityName()+"s/"+parentEntityDetails.getPrimaryKeyValue()+"/");
		}
		return super.getData(parentEntityDetails);
	}
	
	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception{
		// The parent transform runs first, and the edits below act on the object stored under
		// entityName in its result, so the result must hold that key.
		entityData = super.getTransformedEntityData(entityData);
		JSONObject entityJSON = (JSONObject) entityData.get(entityName);
		if(entityName.equals("archive_notification")) {
			// A messageid that is present but null or empty is replaced by an id built from the
			// time value. It is prefixed 'conversation@' when type equals 'conversation' in any
			// letter case, and 'chat_conversation@' otherwise; the timestamp part stays empty
			// without a time key. A missing messageid key is left alone.
			if(entityJSON.has("messageid") && ((entityJSON.get("messageid") == null) || (entityJSON.get("messageid") == JSONObject.NULL) || (entityJSON.get("messageid").equals("")))) {
				String timestamp = "";
				if(entityJSON.has("time")){
					timestamp = entityJSON.getJSONObject("time").get("value").toString();
				}
				// type must be present here and at the next check, since JSONObject.get throws a
				// JSONException for a missing key.
				if("conversation".equalsIgnoreCase(entityJSON.get("type").toString())) {
					entityJSON.put("messageid", "conversation@"+timestamp);
				}else {
					entityJSON.put("messageid", "chat_conversation@"+timestamp);
				}				
			}
			// REQ_CONVERSATION entries are remapped to CONVERSATION, and their messageid becomes
			// the raw time value, overriding any id built above. The fixed color set here means
			// the random color step below does not run for them.
			if(entityJSON.get("type").equals("REQ_CONVERSATION")){
				entityJSON.put("type", "CONVERSATION");
				entityJSON.put("module", "request");
				entityJSON.put("is_conversation", true);
				entityJSON.put("messageid", ((JSONObject)entityJSON.get("time")).get("value"));
				entityJSON.put("color", "#ff0000");
			}
		}
		else if(entityName.equals("archive_request")){
			if(entityJSON.has("resolution") && entityJSON.optJSONObject("resolution") != null && entityJSON.optJSONObject("resolution").has("content")) {
				String resolutionContent = entityJSON.optJSONObject("resolution").optString("content");
				// Resolution content longer than 65535 characters is cut to its first 65535, e.g.
				// 70000 characters become 65535; shorter content is untouched.
				if(resolutionContent.length() > 65535) {
					entityJSON.optJSONObject("resolution").put("content", resolutionContent.substring(0,65535));
				}
			}
			if(entityJSON.optJSONArray("tags") != null) {
				JSONArray tagsArray = entityJSON.optJSONArray("tags");
				JSONArray newArray = new JSONArray();
				// Each tag is converted, stripped of commas, then cut to 50 characters, in that
				// order, so the final tag never exceeds 50 characters; e.g. a converted tag 'a,b'
				// becomes 'ab'. The tags array is replaced even when it is empty.
				for(int i = 0; i < tagsArray.length(); i++) {
					String tag = convertToODSDPSafeString(tagsArray.optString(i));
					tag = tag.replace(",", "");
					if(tag.length() > 50) {
						tag = tag.substring(0, 50);
					}
					newArray.put(tag);
				}
				entityJSON.put("tags", newArray);
			}
		}
		else if(entityName.equals("archive_task")){
			// The nested estimated_effort object is flattened into three top-level keys and then
			// removed. opt returns null for a missing sub-key, and org.json's put with a null
			// value leaves that key out.
			if(entityJSON.has("estimated_effort")) {
				JSONObject estimatedEffort = entityJSON.getJSONObject("estimated_effort");
				entityJSON.put("estimated_effort_hours", estimatedEffort.opt("estimated_effort_hours"));
				entityJSON.put("estimated_effort_minutes", estimatedEffort.opt("estimated_effort_minutes"));
				entityJSON.put("estimated_effort_days", estimatedEffort.opt("estimated_effort_days"));
				entityJSON.remove("estimated_effort");
			}
		}
		// Applies to every entity: an empty or JSON-null color is replaced by '#' plus a randomly
		// chosen entry of colorsList. A missing color key stays missing.
		if(entityJSON.has("color") && (("".equals(entityJSON.get("color"))) || entityJSON.get("color") == JSONObject.NULL)) {
			String[] colorsList = new String[]{"000000","000033","000066","000099","0000cc","0000ff","006600","006633","006666","006699","0066cc","0066ff","00ff00","00ff33","00ff66","00ff99","00ffcc","00ffff","990000","990033","990066","990099","9900cc","9900ff","996600","996633","996666","996699","9966cc","9966ff","999900","999933","999966","999999","9999cc","9999ff","ff0000","ff0033","ff0066","ff0099","ff00cc","ff00ff","ff6600","ff6633","ff6666","ff6699","ff66cc","ff66ff","ffff00","ffff33","ffff66","ffff99","ffffcc","ffffff","0c0c0c","393939","666666","939393","c0c0c0","cfcfcf"};
			int randomNumber;
			SecureRandom r = new SecureRandom();
			randomNumber = r.nextInt(colorsList.length);
			entityJSON.put("color", "#"+colorsList[randomNumber]);
		}
		return entityData;
	}
	
	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception{
		// Lists, per entity, the fields to pass through the safe-string conversion. Unlisted
		// entities get an empty list, and the priority branch reaches the shared return holding
		// name and description.
		ArrayList<String> list = new ArrayList<String>();
		if(entityName.equals("archive_request")){
			list.add("subject");
			list.add("impact_details");
			list.add("sla_violated_group");
			list.add("sla_violated_technician");
			list.add("fr_sla_violated_group");
			list.add("fr_sla_violated_technician");
			list.add("requester_ack_comments");
			list.add("closure_code");
			list.add("closure_comments");
			list.add("impact");
			list.add("status");
			list.add("mode");
			list.add("sla");
			list.add("department");
			list.add("site");
			list.add("service_category");
			list.add("approval_status");
			list.add("group");
			list.add("priority");
			list.add("level");
			list.add("category");
			list.add("subcategory");
			list.add("item");
			list.add("urgency");
			list.add("request_type");
			list.add("primary_asset");
			return list;
		}
		else if(entityName.equals("archive_task")){
			list.add("title");
			list.add("group");
			list.add("status");
			list.add("priority");
			list.add("type");
			return list;
		}
		else if(entityName.equals("archive_worklog")){
			list.add("type");
			return list;
		}
		else if(entityName.equals("archive_notification") || entityName.equals("archive_conversation")){
			list.add("subject");
			return list;
		}
		else if(entityName.equals("priority")){
			list.add("name");
			list.add("description");
		}
		return list;
	}
	
	@Override
	public Map<String,String> getOPtoODAtrributeMap() throws Exception{
		// Maps each attribute key to the name it takes after migration, for three archive
		// entities; every other entity gets an empty map. For task comments, content becomes
		// comment, which matches the comment HTML field in getHTMLFieldNames.
		Map<String,String> renamedAttributes = new HashMap<String,String>();
		if(entityName.equals("archive_task_comment")){
			renamedAttributes.put("content", "comment");
		}
		else if(entityName.equals("archive_worklog")){
			renamedAttributes.put("other_cost", "other_charge");
			renamedAttributes.put("owner_cost", "tech_charge");
			renamedAttributes.put("total_cost", "total_charge");
			renamedAttributes.put("created_time", "recorded_time");
		}
		else if(entityName.equals("archive_task")){
			renamedAttributes.put("type", "task_type");
		}
		return renamedAttributes;
	}
	
	@Override
	public ArrayList<String> getHTMLFieldNames(){
		// The checks are independent ifs rather than else-ifs, but the entity names are distinct,
		// so at most one branch adds fields.
		ArrayList<String> htmlFieldNames = new ArrayList<String>();
		
		if(entityName.equals("archive_task") || entityName.equals("archive_notification") || entityName.equals("archive_conversation") || entityName.equals("archive_note")){
			htmlFieldNames.add("description");
		}
		if(entityName.equals("archive_request")){
			htmlFieldNames.add("description");
			htmlFieldNames.add("resolution");
		}
		if(entityName.equals("archive_task_comment")){
			htmlFieldNames.add("comment");
		}
		return htmlFieldNames;
	}
	
	@Override
	public ArrayList<Long> getSubEntityIdList(EntityDetailsForm subEntityDetails) throws Exception{
		// Only worklogs whose parent is archive_request take the custom query below; all other
		// sub-entities use the parent's lookup.
		if("archive_worklog".equals(subEntityDetails.getEntityName()) && "archive_request".equals(subEntityDetails.getParentEntityName())) {
			Long primaryKeyValue = entityDetails.getPrimaryKeyValue();
			ArrayList<Long> subEntityIdList = new ArrayList<Long>();
			String primaryKeyDefinition = subEntityDetails.getPrimaryKeyDefinition();
			String foreignKeyDefinition = subEntityDetails.getForeignKeyDefinition();
			// Both definitions are 'table:column' strings, e.g. 'T:ID' gives table T and column
			// ID. The table comes only from the primary key definition. A primary key definition
			// without ':' makes substring(0,-1) throw, while a foreign key definition without one
			// is used whole as the column.
			int index = primaryKeyDefinition.indexOf(':');
			String tableName = primaryKeyDefinition.substring(0,index);
			String primaryKeyColumn = primaryKeyDefinition.substring(index+1, primaryKeyDefinition.length());
			int index1 = foreignKeyDefinition.indexOf(':');
			String foreignKeyColumn = foreignKeyDefinition.substring(index1+1,foreignKeyDefinition.length());
			SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
			sql.addSelectColumn(Column.getColumn(tableName, "*"));
			// comparator 0: equality on the foreign key
			Criteria criteria = new Criteria(Column.getColumn(tableName, foreignKeyColumn),primaryKeyValue, 0);
			// The subquery selects every CHARGEID in Arc_TaskToCharge. It becomes a derived column
			// that is compared with the key column and ANDed with the foreign-key match on this
			// entity's key.
			SelectQuery subquery = new SelectQueryImpl(Table.getTable("Arc_TaskToCharge"));
			subquery.addSelectColumn(Column.getColumn("Arc_TaskToCharge", "CHARGEID"));
			DerivedColumn column = new DerivedColumn("CHARGEID", subquery);
			// comparator 9 applied against the charge ids linked to tasks
			sql.setCriteria(criteria.and((new Criteria(Column.getColumn(tableName, primaryKeyColumn), column, 9))));
			DataObject dob = DataAccessUtil.getInstance().get(sql);
			// When the result has no rows for the table, the list comes back empty. Each row's
			// primary key is cast to Long, so that column must hold Long values.
			if(dob.containsTable(tableName)) {
				Iterator itr = dob.getRows(tableName);
				while(itr.hasNext()) {
					Row row = (Row) itr.next();
					subEntityIdList.add((Long) row.get(primaryKeyColumn));
				}
			}
			return subEntityIdList;
		}
		return super.getSubEntityIdList(subEntityDetails);
	}
	
	@Override
	public List<String> getDependentsList() throws Exception{
		List<String> dependentsList = new ArrayList<String>();
		// The ServiceCatalog gate mirrors getUDFCriteria, so service UDF fields are dependents
		// only when their table patterns are also selected.
		if(entityName.equals("archive_request")){
			dependentsList.add("incident_udf_field");
			if(HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
				dependentsList.add("service_udf_field");
			}
		}
		return dependentsList;
	}
}
