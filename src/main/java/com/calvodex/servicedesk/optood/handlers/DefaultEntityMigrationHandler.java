/*
 * Copies one entity's records from the local database to a remote instance reached through its v3
 * REST API: it counts and pages primary keys, fetches each record as JSON, and rewrites that JSON
 * for the target. init fills the URL and token map and the time window. getTotalCount must run
 * next, because it parses the table and key column that getNextBatch and getEntitySelectQuery
 * reuse. setUdfFieldsMap builds the map from local to remote custom field keys, which
 * getTransformedEntityData later applies. Subclasses change behavior by overriding the hooks that
 * return empty lists or null here.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.authentication.oauth.util.OauthOpOdMigUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.form.OPtoODCoreConfig;
import com.calvodex.servicedesk.optood.util.OPtoODConstants;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;
import com.calvodex.servicedesk.optood.util.SdpODUrlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base handler: the hook methods return empty lists or null, so an entity with no overrides
 * migrates without renamed attributes, custom fields or dependents.
 */
public class DefaultEntityMigrationHandler implements EntityDataHandlerIfc {

	protected String entityName;

	/**
	 * Lower bound of the created-time window, taken from the config boundary in init.
	 */
	protected long startTime;

	/**
	 * Upper bound of the created-time window, taken from the config boundary in init.
	 */
	protected long endTime;

	/**
	 * Set in getTotalCount from the text before the first colon of the primary key definition;
	 * null until then.
	 */
	protected String entityTableName;

	/**
	 * Set in getTotalCount from the text after the colon, upper-cased, so getNextBatch can read
	 * row values by this name.
	 */
	protected String entityColumnName;

	protected EntityDetailsForm entityDetails;

	/**
	 * Holds the keys "ondemand_url" (domain for the data center plus "/app/" and the portal name)
	 * and "accessToken", both read by getODUdfFieldsJSON.
	 */
	protected Map<String, String> odUrlMap = new HashMap<>();

	/**
	 * Maps local keys such as "udf_pick_301" to remote field keys; filled by setUdfFieldsMap and
	 * read by getTransformedEntityData.
	 */
	protected Map<String, String> udfFieldsMap = new HashMap<>();

	private static final Logger LOGGER = Logger.getLogger(DefaultEntityMigrationHandler.class.getName());

	protected String entityCreatedTimeField;

    protected String entityLastUpdatedTimeField;

	/**
	 * Refreshed from the core config at the start of every getTotalCount and getNextBatch call, so
	 * a status change takes effect on the next call.
	 */
	protected int migrationStatus;

	@Override
	public void init(EntityDetailsForm entityDetails, OPtoODCoreConfig config) throws Exception {
		this.entityDetails = entityDetails;
		this.entityName = entityDetails.getEntityName();
		// The URL and token are resolved once here and reused for every later remote call made by
		// this handler.
		String onDemandUrl = SdpODUrlUtil.getInstance().getDomainUrlForOdDc(config.getCloudDataCenter()) + "/app/" + config.getCloudPortalName();
		this.odUrlMap.put("ondemand_url",onDemandUrl); 
		this.odUrlMap.put("accessToken",OauthOpOdMigUtil.getInstance().getAccessTokenValue(config.getCredentialID()));
		this.startTime = config.getBoundryToStart();
		this.endTime = config.getBoundryToEnd();
		// Under an MSP license, a flag is set on the thread-local context, so it affects only the
		// current thread.
		if(ServiceDeskUtil.isMSPLicense()) {
			MDHThreadLocal.setAdditionalInfo("BYPASS_INACTIVE_ENTITIES_HANDLING", true);
		}
	}
	
	@Override
	public String getPluralName() throws Exception {
		return Entity.getByName(this.entityName).getPluralName();
	}

	@Override
	public String getEntityJsonName() throws Exception {
		return this.entityName;
	}
	
	@Override
	public String getCreatedTimeColumnField(){
		return "CREATEDTIME";
	}

	@Override
	public List<Map<String, String>> getUdfModuleList() throws Exception {
		return new ArrayList<>();
	}

	@Override
	public Boolean appendCreatedTimeCriteria() throws Exception{
		// Admin entities are migrated whole; every other entity is limited to the created-time
		// window added in getEntitySelectQuery.
		return !entityDetails.isAdminEntity();
	}
	
	@Override
	public Long getTotalCount() throws Exception {
		LOGGER.log(Level.INFO, "DefaultEntityMigrationHandler getTotalCount() instantiated");
		this.migrationStatus = EntityMetaDataHandler.getCoreConfig().getMigrationStatus();
		// The two custom field entities never take the re-run shortcut below and are always
		// counted from the database.
		boolean isPurchaseOrContractUdf = entityName.equals("purchase_udf_field")||entityName.equals("contract_udf_fields");
		String primaryKeyDefinition = entityDetails.getPrimaryKeyDefinition();
		// A definition with no colon gives index -1, and substring(0, -1) throws.
		int index = primaryKeyDefinition.indexOf(':');
		this.entityTableName = primaryKeyDefinition.substring(0,index);
		this.entityColumnName = primaryKeyDefinition.substring(index+1).toUpperCase();
		// On a re-run, only the records that failed before are counted, so the stored failure
		// count is returned without querying.
		if((this.migrationStatus) == OPtoODConstants.MigrationStatus.RE_RUNNING.intValue() && !isPurchaseOrContractUdf) {
			return this.entityDetails.getFailureCount();
		}
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(this.entityTableName));
		// Applies the same filter that getNextBatch uses, so the count matches the rows that are
		// later paged.
		sql = this.getEntitySelectQuery(sql);
		Column col = Column.getColumn(this.entityTableName, this.entityColumnName);
		sql.addSelectColumn(col.count());
		return DButilities.getInstance().executeAndGetCountFromDB(sql,1);
	}


	@Override
	public List<Long> getNextBatch() throws Exception {
		LOGGER.log(Level.INFO, "DefaultEntityMigrationHandler getNextBatch() instantiated");
		this.migrationStatus = EntityMetaDataHandler.getCoreConfig().getMigrationStatus();
		boolean isPurchaseOrContractUdf = entityName.equals("purchase_udf_field")||entityName.equals("contract_udf_fields");
		Criteria criteria = null;
    	List<Long> entityIdList = new ArrayList<Long>(); 
		// On a re-run, batches come from the stored failed ID list instead of the database.
		if((this.migrationStatus) == OPtoODConstants.MigrationStatus.RE_RUNNING.intValue() && !isPurchaseOrContractUdf) {
			List<Long> totalFailedIds = this.entityDetails.getFailedIDs();
			int fromIndex = 0;
			if(this.entityDetails.getLastProcessedID() != null) {
				// The next batch starts after the last processed ID. If that ID is not in the
				// list, indexOf gives -1 and the batch restarts at index 0.
				fromIndex = totalFailedIds.indexOf(this.entityDetails.getLastProcessedID()) + 1;
			}
			// Pages of up to 10 IDs: with 23 failed IDs and the last processed ID at index 19,
			// fromIndex is 20 and the page is indices 20 to 22. The copy detaches the result from
			// the stored list.
			entityIdList = new ArrayList<Long>(totalFailedIds.subList(fromIndex, Math.min(totalFailedIds.size(), fromIndex+10)));
			return entityIdList;
		}

		SelectQueryImpl entityQuery = new SelectQueryImpl(Table.getTable(this.entityTableName));
		entityQuery = this.getEntitySelectQuery(entityQuery);
		entityQuery.addSelectColumn(Column.getColumn(this.entityTableName, this.entityColumnName));
		// The rows are ordered by the key column, so the key criterion below can resume after the
		// last processed ID.
		entityQuery.addSortColumn(new SortColumn(Column.getColumn(this.entityTableName, this.entityColumnName), false));
		
		if(this.entityDetails.getLastProcessedID() != null) {
			Long lastProcessedID = this.entityDetails.getLastProcessedID();
    		// Operator code 7 compares the key column with the last processed ID. Without it, each
    		// call would return the same first page.
    		criteria = new Criteria(Column.getColumn(this.entityTableName, this.entityColumnName), lastProcessedID, 7);
		}
		if(criteria != null) {
			// Combined with the time-window criterion already set by getEntitySelectQuery, so
			// neither filter is lost.
			criteria = entityQuery.getCriteria() != null ? criteria.and(entityQuery.getCriteria()) : criteria;
			entityQuery.setCriteria(criteria);
		}
		Range range = new Range(1,OPtoODConstants.BATCH_SIZE);
		entityQuery.setRange(range);
		DataObject dob = DataAccessUtil.getInstance().get(entityQuery);
		// An empty result has no table, which gives an empty list that the caller can treat as the
		// end of the entity.
		if(dob.containsTable(this.entityTableName)) {
			Iterator itr = dob.getRows(this.entityTableName);
			while(itr.hasNext()) {
				Row row = (Row) itr.next();
				entityIdList.add((Long) row.get(this.entityColumnName));
			}
		}
		return entityIdList;
	}

	@Override
	public ArrayList<Long> getSubEntityIdList(EntityDetailsForm subEntityDetails) throws Exception {
		LOGGER.log(Level.INFO, "DefaultEntityMigrationHandler getSubEntityIdList instantiated");
		// Sub-rows are matched on the parent's current primary key value, so that value must be
		// set before this is called.
		Long primaryKeyValue = entityDetails.getPrimaryKeyValue();
		ArrayList<Long> subEntityIdList = new ArrayList<>();

		String primaryKeyDefinition = subEntityDetails.getPrimaryKeyDefinition();
		String foreignKeyDefinition = subEntityDetails.getForeignKeyDefinition();
		int index = primaryKeyDefinition.indexOf(':');
		String tableName = primaryKeyDefinition.substring(0,index);
		// Unlike getTotalCount, the column name is not upper-cased here, so the definition must
		// use the exact name that Row.get expects.
		String primaryKeyColumn = primaryKeyDefinition.substring(index+1,primaryKeyDefinition.length());
		int index1 = foreignKeyDefinition.indexOf(':');
		// Only the column part of the foreign key definition is used; its table part is ignored.
		String foreignKeyColumn = foreignKeyDefinition.substring(index1+1,foreignKeyDefinition.length());

		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
		sql.addSelectColumn(Column.getColumn(tableName, "*"));
		// Operator code 0 ties the foreign key column to the parent key value; all columns are
		// selected, but only the primary key is read.
		Criteria criteria = new Criteria(Column.getColumn(tableName, foreignKeyColumn), primaryKeyValue, 0);
		sql.setCriteria(criteria);
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		if(dob.containsTable(tableName)) {
			Iterator itr = dob.getRows(tableName);
			while(itr.hasNext()) {
				Row row = (Row) itr.next();
				subEntityIdList.add((Long) row.get(primaryKeyColumn));
			}
		}
		return subEntityIdList;
	}

	@Override
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
		LOGGER.log(Level.INFO, "DefaultEntityMigrationHandler getData() instantiated");
		// The record is fetched by name and primary key value through the configured API
		// framework; the parent details argument is not used here.
		JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON(entityName, entityDetails.getPrimaryKeyValue(), null, null, null, null, entityDetails.getApiFramework());
		return this.getTransformedEntityData(entityData);
	}

	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		LOGGER.log(Level.INFO, "DefaultEntityMigrationHandler getTransformedEntityData instantiated");
		// The response is keyed by the entity name, so the record body is the object under that
		// key.
		JSONObject entityJSON = (JSONObject) entityData.get(this.entityName);
		Map<String, String> optoodAttributeMap = this.getOPtoODAtrributeMap();
		if(optoodAttributeMap != null) {
			for(Map.Entry<String, String> entry : optoodAttributeMap.entrySet()) {
				String attributeName = entry.getKey();
				if(entityJSON.has(attributeName)) {
					// The new name is written before the old one is removed, so the value is
					// carried over under the mapped name.
					entityJSON.put(entry.getValue(), entityJSON.get(attributeName));
					entityJSON.remove(attributeName);
				}
			}
		}
		// Attachments are dropped from an "account" entry before the data is sent.
		if (entityData.has("account")) {
			JSONObject accountData = entityData.getJSONObject("account");
			accountData.remove("attachments");
		}

		// The rebuilt object keeps only keys present in udfFieldsMap, renamed to the remote keys.
		// If setUdfFieldsMap was never called, every custom field is dropped.
		if(entityJSON.has("udf_fields")) {
			JSONObject udf_fields = (JSONObject) entityJSON.get("udf_fields");
			JSONObject modifiedJson = new JSONObject();
			Iterator<String> keys = udf_fields.keys();
			while(keys.hasNext()) {
				String key = keys.next();
				if(udfFieldsMap.get(key) != null) {
					Object value = udf_fields.get(key);
					// JSON null values skip cleaning but are still written, so the remote side
					// receives an explicit null.
					if(value != null && value != JSONObject.NULL) {
						if(key.startsWith("udf_pick_")) {
							value = this.removeInvalidCharsInUDFOptions(value.toString());
						}
						if(key.startsWith("udf_multiselect_")) {
							// Multiselect values are cleaned in place, element by element, inside
							// the existing array.
							JSONArray jsonArray = (JSONArray)value;
							for(int i=0;i<jsonArray.length();i++){
								jsonArray.put(i,this.removeInvalidCharsInUDFOptions(jsonArray.getString(i)));
							}
						}
						// Text values have their markup-like sequences stripped, as for the alias
						// names in setUdfFieldsMap.
						if(value instanceof String && ((key.startsWith("udf_sline_") ||key.startsWith("udf_mline_")))) {
							value = this.convertToODSDPSafeString(value.toString());
						}
					}
					modifiedJson.put(udfFieldsMap.get(key), value);
				}
			}
			entityJSON.put("udf_fields", modifiedJson);
		}
		return entityData;
	}


	@Override
	public Map<String, String> getOPtoODAtrributeMap() throws Exception {
		// Null means no attributes are renamed; getTransformedEntityData checks for it.
		return null;
	}

	@Override
	public Criteria getUDFCriteria() throws Exception {
		// Null means setUdfFieldsMap filters ColumnAliases only by table name.
		return null;
	}

	@Override
	public List<String> getDependentsList() throws Exception {
		return new ArrayList<>();
	}

	@Override
	public boolean hasUDFFields() throws Exception {
		// Depends on getUdfModuleList, which is empty here, so this is false unless a subclass
		// lists modules.
		return this.getUdfModuleList().size() > 0;
	}

	@Override
	public void setUdfFieldsMap() throws Exception {
		LOGGER.log(Level.INFO, "DefaultEntityMigrationHandler setUdfFieldsMap() instantiated");
		List<Map<String,String>> udfModuleMap = this.getUdfModuleList();
		// Entries without a "module" key are skipped, because the remote field lookup needs a
		// module.
		for(Map<String, String> udfMap:udfModuleMap) {
			if(udfMap.get("module") != null) {
				SelectQuery columnAliasQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
				columnAliasQuery.addSelectColumn(Column.getColumn("ColumnAliases","COLUMNALIASESID"));
				columnAliasQuery.addSelectColumn(Column.getColumn("ColumnAliases","TABLENAME"));
				columnAliasQuery.addSelectColumn(Column.getColumn("ColumnAliases","FIELD_TYPE"));
				columnAliasQuery.addSelectColumn(Column.getColumn("ColumnAliases","ALIASNAME"));

				Criteria criteria = null;

				if(udfMap.get("tablename") != null){
					// Operator code 2 is applied to TABLENAME with the entry's table name; without
					// a table name or UDF criteria, every ColumnAliases row is read.
					criteria = new Criteria(Column.getColumn("ColumnAliases","TABLENAME"), udfMap.get("tablename"), 2);
				}

				Criteria udfCriteria = this.getUDFCriteria();
				if(udfCriteria != null) {
					criteria = criteria != null ? criteria.and(udfCriteria): udfCriteria;
				}

				if(criteria != null){
					columnAliasQuery.setCriteria(criteria);
				}

				DataObject dob = DataAccessUtil.getInstance().get(columnAliasQuery);

				if(dob.containsTable("ColumnAliases")) {
					// One remote lookup is made per module; an empty result leaves this module out
					// of the map.
					JSONObject udfFieldsJson = this.getODUdfFieldsJSON(udfMap.get("module"));
					if(udfFieldsJson.length() > 0) {
						Iterator itr = dob.getRows("ColumnAliases");
						while(itr.hasNext()) {
							Row row = (Row) itr.next();
							String columnAliasID = ((Long) row.get("COLUMNALIASESID")).toString();
							// The alias is passed through the same markup stripping as the remote
							// names were created with, so the two names can match.
							String aliasName = this.convertToODSDPSafeString((String) row.get("ALIASNAME"));
							String fieldType = (String) row.get("FIELD_TYPE");
							// The local field type plus the alias ID builds the key used in record
							// JSON: ID 301 of type "Pick List" gives "udf_pick_301". A type not
							// listed here keeps its raw text as the key.
							if("Single Line".equals(fieldType)) {
								fieldType = "udf_sline_"+columnAliasID;
							}
							else if("Multi Line".equals(fieldType)) {
								fieldType = "udf_mline_"+columnAliasID;
							}
							else if("Pick List".equals(fieldType) || "Radio".equals(fieldType)) {
								fieldType = "udf_pick_"+columnAliasID;
							}
							else if("Date/Time".equals(fieldType) || "Date/Time Field".equals(fieldType)) {
								fieldType = "udf_date_"+columnAliasID;
							}
							else if("Numeric".equals(fieldType) || "Numeric Field".equals(fieldType)) {
								fieldType = "udf_long_"+columnAliasID;
							}
							else if("Decimal".equals(fieldType) || "Decimal Field".equals(fieldType)) {
								fieldType = "udf_decimal_"+columnAliasID;
							}
							else if("MultiSelect".equals(fieldType) || "CheckBox".equals(fieldType)) {
								fieldType = "udf_multiselect_"+columnAliasID;
							}
							if(udfFieldsJson.has(aliasName)) {
								// The key is linked to the remote field_key found under the alias
								// name; a later row with the same key overwrites an earlier one.
								udfFieldsMap.put(fieldType, (String)udfFieldsJson.get(aliasName));
							}
							else {
								LOGGER.log(Level.INFO, "ERROR : udf field not imported in OD. Field name ::{0}",new Object[]{aliasName});
							}
						}
					}
				}
			}						
		}
		LOGGER.log(Level.INFO, "UDFMap for OP and OD udf fields  :::::::::::::::::: {0}",new Object[]{udfFieldsMap});
	}

	@Override
	public boolean isDependentsMigrated() throws Exception {
		List<String> allDependentsList = this.getDependentsList();
		// An empty dependents list means there is nothing to wait for.
		if(allDependentsList.size() > 0) {
			DataObject entityDO = EntityMetaDataHandler.getInstance().getEntityDO(allDependentsList);
			if(entityDO == null || entityDO.isEmpty()){
				return true;
			}
			int count=0;
			// The handler is ready only if every dependent row meets the condition below; the row
			// count is compared against the count afterward.
			int entityCount=entityDO.size("OPToODEntityDetails");
			Iterator itr = entityDO.getRows("OPToODEntityDetails");
			while(itr.hasNext()) {
				Row row = (Row) itr.next();
				Integer status = (Integer) row.get("STATUS");
				Long total_count = (Long) row.get("TOTAL_COUNT");
				String dependentName = (String) row.get("ENTITY_NAME");
				// A row with STATUS 4, or with STATUS 3 and TOTAL_COUNT 0, is counted as
				// satisfied.
				if(status == 4 || (status == 3 && total_count == 0)) {
					count++;
				}
				else if(status < 4 && total_count != 0) {
					LOGGER.log(Level.INFO, "ERROR : {0} not yet imported in OD. Going to try after 2 minutes.",new Object[]{dependentName});
					return false;
				}
			}
			if(count != entityCount) {
				return false;
			}
		}
		return true;
	}

	/* This method is used to obtain the UDF fields of On-demand.
	   This gets custom fields info only for the specific module that we pass.
	   @param module
	   @return JSONObject with key as field name and value as UDF field name
	 */
	public JSONObject getODUdfFieldsJSON(String module) throws Exception {
		LOGGER.log(Level.INFO, "DefaultEntityMigrationHandler getODUdfFieldsJSON() instantiated");
		JSONObject udfFieldsJson = new JSONObject();
		int start_index = 1;
		// Pages 100 at a time: start_index runs 1, 101, 201, and so on, until the response reports
		// no more rows.
		Boolean has_more_rows = true;
		String url = this.odUrlMap.get("ondemand_url");
		url += "/api/v3/udf_fields";
		String accessToken = this.odUrlMap.get("accessToken");
		while(has_more_rows) {
			// The module value is placed as-is in the search criterion; rows are sorted by
			// ascending id so that paging stays stable.
			String input_data = "{\"list_info\": {\"row_count\": 100, \"start_index\": "+start_index+", \"fields_required\": [\"name\", \"field_key\", \"id\", \"field_type\"],\"get_total_count\": true, \"search_criteria\": {\"field\": \"udf_module\", \"condition\": \"is\", \"value\": \""+module+"\"}, \"sort_fields\": [{\"field\": \"id\", \"order\": \"asc\"}]}}";
			JSONObject responseJSON = OPtoODMigrationUtil.getInstance().getResponseJSON(url, input_data, accessToken, "GET", null, false);
			if(responseJSON.length() > 0){
				JSONObject list_info = (JSONObject) responseJSON.get("list_info");
				has_more_rows = list_info.getBoolean("has_more_rows");
				JSONArray udfArray = (JSONArray) responseJSON.get("udf_fields");
				for(int i=0;i<udfArray.length();i++){
					JSONObject udfJson = (JSONObject) udfArray.get(i);
					// The result maps each field's display name to its field_key; a repeated name
					// keeps the key from the later page.
					udfFieldsJson.put(udfJson.get("name").toString(), udfJson.get("field_key").toString());
				}
				start_index += 100;
			}
			else{
				has_more_rows = false;
			}
		}
		LOGGER.log(Level.INFO, "DefaultEntityMigrationHandler getODUdfFieldsJSON() udfFieldsJSON ::: {0}",new Object[]{udfFieldsJson});
		return udfFieldsJson;
	}

	@Override
	public JSONObject getMetaDataJSON(String url, String entityName) {
		JSONObject meta = new JSONObject();
		// The metadata names "account" as "customer" and "account_group" as "customer_group";
		// other names pass through unchanged.
		if ("account".equals(entityName)) {
			entityName = "customer";
		} else if ("account_group".equals(entityName)) {
			entityName = "customer_group";
		}
		meta.put("entity", entityName);
		// The URL is included only for child entities, which have a parent name.
		if(this.entityDetails.getParentEntityName() != null){
			meta.put("url", url);
		}
		if(this.entityDetails.isBulkOperation()){
			meta.put("isDeleteAndAdd", true);
			// The bulk flag is consumed: only the first metadata built after it is set carries
			// isDeleteAndAdd.
			this.entityDetails.setIsBulkOperation(false);
		}
		return meta;
	}

	@Override
	public ArrayList<String> getHTMLFieldNames() {
		ArrayList<String> htmlFieldNames =  new ArrayList<>();
		htmlFieldNames.add("description");
		return htmlFieldNames;
	}

	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception {
		// Empty here, which makes handleODInvalidChars a no-op unless a subclass lists fields.
		return new ArrayList<>();
	}

	@Override
	public void handleODInvalidChars(JSONObject entityData) throws Exception {
		LOGGER.log(Level.INFO, "DefaultEntityMigrationHandler handleODInvalidChars() instantiated");
		Iterator<String> keys = entityData.keys();
		while(keys.hasNext()) {
			String key = keys.next();
			// Every top-level key except "meta" must hold a JSONObject, or the cast throws.
			if(!"meta".equals(key)) {
				JSONObject entityJSON = (JSONObject)entityData.get(key);
				for(String safeStringField : getODSDPSafeStrFields()) {
					if(entityJSON.has(safeStringField)) {
						// JSON null values are left alone; only present, non-null fields are
						// rewritten.
						if(entityJSON.get(safeStringField) != null && entityJSON.get(safeStringField) != JSONObject.NULL) {
							String str = entityJSON.optString(safeStringField);
							entityJSON.put(safeStringField,this.convertToODSDPSafeString(str));
						}
					}
				}
			}
		}
	}

	@Override
	public String convertToODSDPSafeString(String str){
		ArrayList<String> patternList = new ArrayList<>();

		patternList.add("<!");//To solve the html parsing issue in OD
		patternList.add("<-");//To solve the html parsing issue in OD
		patternList.add("</");//To solve the html parsing issue in OD
		patternList.add("<[a-zA-Z]");//To solve the html parsing issue in OD

		for(String p : patternList) {
			Matcher matcher = Pattern.compile(p).matcher(str);
			while(matcher.find()) {
				int index = matcher.start();
				str = str.substring(0, index) + str.substring(index+1);
				matcher = Pattern.compile(p).matcher(str); //Re-match on the updated string until no unsafe pattern remains
			}
		}
		return str;
	}

	@Override
	public String removeInvalidCharsInUDFOptions(String actualValue) {
		// Removes every character in the class, then collapses runs of whitespace and trims: "A &
		// B" becomes "A  B" and then "A B".
		return StringUtils.normalizeSpace(actualValue.replaceAll("[`#~%^&*(=+?|\\[\\]\\{}\\;\"<>\")]",""));
	}

	@Override
	public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
		// Uses entityTableName, so this must run after getTotalCount has parsed it.
		if(appendCreatedTimeCriteria()) {
			this.entityCreatedTimeField = this.getCreatedTimeColumnField();
			// The created-time column is bounded below by startTime with operator code 5 and above
			// by endTime with operator code 6.
			Criteria criteria = new Criteria(Column.getColumn(this.entityTableName, this.entityCreatedTimeField), Long.valueOf(this.startTime), 5);
			criteria = criteria.and(Column.getColumn(this.entityTableName, this.entityCreatedTimeField), Long.valueOf(this.endTime), 6);
			// The window is ANDed with any criteria the query already has, instead of replacing
			// them.
			criteria = sql.getCriteria() != null ? criteria.and(sql.getCriteria()) : criteria;
			sql.setCriteria(criteria);
		}  
		return sql;
	}
	
}
