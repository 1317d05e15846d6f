/*
 * Picks, tracks and resets the entities listed in the OPToODEntityDetails table, and builds one
 * handler object per entity to do the actual work. The single instance loads a properties file
 * that maps entity names to handler class names. getNextEntity chooses the entity to run, marking
 * skipped ones along the way, and updateEntityDetails writes a form's changed fields back through
 * reflection. A static OPtoODCoreConfig is shared by getCoreConfig, resetAndGetCoreConfig,
 * terminateMigration and every handler built by getInstanceOfEntity. hasValidationFailures asks
 * selected handlers for pre-validation results and writes any it gets to an XLS workbook.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.form.OPtoODCoreConfig;
import com.calvodex.servicedesk.optood.util.OPtoODConstants;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class EntityMetaDataHandler {

	private static Logger logger = Logger.getLogger(EntityMetaDataHandler.class.getName());
	/**
	 * The singleton, first assigned by the static block when the class loads; getInstance assigns
	 * it before reading the properties file.
	 */
	private static EntityMetaDataHandler instance = null;
	/**
	 * Parent of the process working directory, with a trailing separator; the handler properties
	 * file is read from conf/Helpdesk under this folder.
	 */
	private static String rootDir = System.getProperty("user.dir") + File.separator + ".." + File.separator;
	/**
	 * Maps an ENTITY_NAME value to the fully qualified class name of its EntityDataHandlerIfc
	 * implementation; it is filled once, by the first getInstance call.
	 */
	private static Properties optoodModuleHandlers = new Properties();
	/**
	 * Stays null until getCoreConfig or resetAndGetCoreConfig runs; terminateMigration reads this
	 * field directly rather than through getCoreConfig.
	 */
	private static OPtoODCoreConfig coreConfig = null;

	static {
		// Runs at class load. Java initializes static fields in declaration order, so logger,
		// rootDir and the Properties object above already exist when getInstance reads the file
		// here; a load failure is only printed.
		try {
			instance = getInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private EntityMetaDataHandler() {
		
	}
	
	/**
	 * Builds the instance and loads the handler properties only when instance is null. Because
	 * instance is assigned before the file is read, a failed load still leaves a non-null
	 * instance, and later calls return it without trying to read the file again.
	 */
	public static EntityMetaDataHandler getInstance() throws Exception {
		if (instance == null) {
			instance = new EntityMetaDataHandler();
			InputStream inStream = null;
			try {
				inStream = new FileInputStream(
						rootDir + "conf" + File.separator + "Helpdesk" + File.separator + "OPtoODModuleHandlers.properties");
				optoodModuleHandlers.load(inStream);
			} catch (Exception e) {
				logger.log(Level.INFO, "Error occurred in loading OPtoODModuleHandlers properties file {0}", new Object[] {e.getMessage()});
				throw e;
			} finally {
				if (inStream != null) {
					inStream.close();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Looks up the class name for the form's entity name, creates it with its no-argument
	 * constructor and calls init with the form and the shared core config. Any failure, such as a
	 * name with no property, a missing class or a class that is not an EntityDataHandlerIfc, is
	 * logged and the method returns null.
	 */
	public EntityDataHandlerIfc getInstanceOfEntity(EntityDetailsForm entityDetails) throws Exception{
		EntityDataHandlerIfc instance = null;
		String entityName = entityDetails.getEntityName();
		Class cls = null;
		try {
			cls = Class.forName(optoodModuleHandlers.getProperty(entityName));
			instance = (EntityDataHandlerIfc) cls.newInstance();
			instance.init(entityDetails, getCoreConfig());
		} catch (Exception e) {
			logger.log(Level.INFO,"Error occurred while creating entity instances {0}", new Object[] {e.getMessage()});
		}
		return instance;
	}
	
	/**
	 * Resumes an entity whose STATUS is IN_PROGRESS if there is one; otherwise it walks
	 * YET_TO_START rows in ascending ORDERID and returns the first one that can run, or null when
	 * none can.
	 */
	public EntityDetailsForm getNextEntity() throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("OPToODEntityDetails"));
		sql.addSelectColumn(Column.getColumn("OPToODEntityDetails", "*"));
		sql.setCriteria(new Criteria((Column.getColumn("OPToODEntityDetails", "STATUS")), OPtoODConstants.EntityStatus.IN_PROGRESS, QueryConstants.EQUAL));
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if (!dObj.isEmpty()) {
			// getRow returns the first matching row, so only one in-progress entity is resumed
			// even if several rows match.
			return new EntityDetailsForm(dObj.getRow("OPToODEntityDetails"));
		}
		Row nextEntityRow = null;
		// The sort is added only now, so it affects just the YET_TO_START query that follows.
		sql.addSortColumn(new SortColumn(Column.getColumn("OPToODEntityDetails", "ORDERID"), true));
		sql.setCriteria(new Criteria((Column.getColumn("OPToODEntityDetails", "STATUS")), OPtoODConstants.EntityStatus.YET_TO_START, QueryConstants.EQUAL));

		dObj = DataAccessUtil.getInstance().get(sql);
		if (dObj.isEmpty()) {
			return null;
		}
		Iterator rows = dObj.getRows("OPToODEntityDetails");
		while (rows.hasNext()) {
			Row tempRow = (Row) rows.next();
			// A row can run only if it is released for the target, the user opted it in, and
			// isLicenseEnabled accepts its entity name.
			boolean isSupportedInOD = tempRow.getInt("OD_RELEASE_STATUS").equals(OPtoODConstants.ODReleaseStatus.RELEASED);
			boolean isOptMigration = tempRow.getInt("OPT_MIGRATION").equals(OPtoODConstants.OptMigration.OPTED);
			if(isSupportedInOD && isOptMigration && isLicenseEnabled(tempRow.getString("ENTITY_NAME"))){
				nextEntityRow = tempRow;
				break;
			}else if (tempRow != null) {
				EntityDetailsForm entityDetails = new EntityDetailsForm(tempRow);
				entityDetails.setStartTime(System.currentTimeMillis());
				entityDetails.setTotalCount(0l);
				entityDetails.setStatus(OPtoODConstants.EntityStatus.ZIP_CREATED);
				updateEntityDetails(entityDetails);
			}
		}

		return (nextEntityRow != null) ? new EntityDetailsForm(nextEntityRow): null;
	}
	/**
	 * Checks the module license that an entity needs. Impact and urgency need either the Problem
	 * or the Change module, and the three project and override names are tied to fixed modules.
	 * Any other name uses the module that SDPAPIUtil.getLicenseToCheck gives for it.
	 */
	private boolean isLicenseEnabled(String entityName) throws Exception {
		if (entityName.equalsIgnoreCase("impact") || entityName.equalsIgnoreCase("urgency")) {
			if(ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule") || ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
				return true;
			}
			return false;
		}
		if (entityName.equalsIgnoreCase("priority_matrix_tech_override")) {
			if(ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")){
				return true;
			}
			return false;
		}
		if (entityName.equalsIgnoreCase("change_udf_fields")) {
			if(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
				return true;
			}
			return false;
		}
		if (entityName.equalsIgnoreCase("projects_to_request_association")) {
			if(ServiceDeskUtil.getInstance().isModuleEnabled("Projects")){
				return true;
			}
			return false;
		}
		if (entityName.equalsIgnoreCase("projects_to_change_association")) {
			if(ServiceDeskUtil.getInstance().isModuleEnabled("Projects") && ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
				return true;
			}
			return false;
		}
		// The result is cast to String, so the mapping must give a module name string for any
		// entity that reaches this point.
		Object licenseToCheck = SDPAPIUtil.getLicenseToCheck(entityName);
		return ServiceDeskUtil.getInstance().isModuleEnabled((String) licenseToCheck);
	}
	/**
	 * Returns the released sub-entities of one parent entity, keyed by sub-entity name in
	 * ascending ORDERID order; the map is empty when the parent has none.
	 */
	public Map<String,EntityDetailsForm> getSubEntityList(String entityName) throws Exception {
		Map<String,EntityDetailsForm> subEntityMap = new LinkedHashMap<>();
		SelectQuery subEntityQuery = new SelectQueryImpl(Table.getTable("OPToODSubEntityDetails"));
		subEntityQuery.addSelectColumn(Column.getColumn("OPToODSubEntityDetails", "*"));
		subEntityQuery.addSortColumn(new SortColumn(Column.getColumn("OPToODSubEntityDetails", "ORDERID"), true));
		Criteria criteria = new Criteria((Column.getColumn("OPToODSubEntityDetails", "ENTITY_NAME")), entityName, QueryConstants.EQUAL);
		subEntityQuery.setCriteria(criteria);
		DataObject dob = DataAccessUtil.getInstance().get(subEntityQuery);
		if (dob.containsTable("OPToODSubEntityDetails")) {
			Iterator itr = dob.getRows("OPToODSubEntityDetails");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				// Sub-entities are filtered only on release status; unlike getNextEntity, there is
				// no opt-in or license check here.
				boolean isSupportedInOD = row.getInt("OD_RELEASE_STATUS").equals(OPtoODConstants.ODReleaseStatus.RELEASED);
				if (isSupportedInOD ) {
					
					EntityDetailsForm subEntityDetails = new EntityDetailsForm();
					
					String subEntityName = (String) row.get("SUBENTITY_NAME");
					subEntityDetails.setEntityId((Long) row.get("SUBENTITY_ID"));
					subEntityDetails.setEntityName(subEntityName);
					subEntityDetails.setParentEntityName((String) row.get("ENTITY_NAME"));
					subEntityDetails.setPrimaryKeyDefinition((String) row.get("PRIMARYKEYDEFINITION"));
					subEntityDetails.setForeignKeyDefinition((String) row.get("FOREIGNKEYDEFINITION"));
					subEntityDetails.setApiFramework((String) row.get("APIFRAMEWORK"));
					// If two rows share a SUBENTITY_NAME, the later row's form replaces the
					// earlier value, but LinkedHashMap keeps the key at its first position.
					subEntityMap.put(subEntityName,subEntityDetails);
				}
			} 
		}
		
		return subEntityMap;
	}
	
	/**
	 * Copies each field named in the form's modified list into the entity's row and saves the row.
	 * Each name must be a key of getOPTOODEntityColumnNames, and the form class must itself
	 * declare a no-argument getter named "get" plus that key.
	 */
	public void updateEntityDetails(EntityDetailsForm entityDetailsForm) throws Exception {
		ArrayList<String> modifiedList = entityDetailsForm.getModifiedList();
		Class[] params = new Class[] {};
		Object[] paramsObj = new Object[] {};
		Map columnMap = getOPTOODEntityColumnNames();
		Criteria criteria = new Criteria(
				Column.getColumn("OPToODEntityDetails", "ENTITY_ID"), entityDetailsForm.getEntityId(), QueryConstants.EQUAL);
		DataObject entityDO = DataAccessUtil.getInstance().get("OPToODEntityDetails", criteria);
		if (entityDO.containsTable("OPToODEntityDetails")) {
			for (String s : modifiedList) {
				String colName = (String) columnMap.get(s);
				String formMethodString = "get" + s;
				// getDeclaredMethod finds only methods declared on the form's own class, so a
				// getter that the form inherits would not be found here.
				Method formMethod = entityDetailsForm.getClass().getDeclaredMethod(formMethodString, params);
				Object formValue = formMethod.invoke(entityDetailsForm, paramsObj);
				if (colName.equals("FAILED_RECORDS")) {
					// The failed-record list is stored as one comma-joined string, for example
					// [12, 15] becomes "12,15"; an empty list becomes null instead of an empty
					// string.
					String entitySelection = StringUtils.join(((List) formValue).toArray(new Long[0]), ",");
					entitySelection = (entitySelection.equals("")) ? null : entitySelection;
					entityDO.set("OPToODEntityDetails", colName, entitySelection);
				}
				else
				{
					entityDO.set("OPToODEntityDetails", colName, formValue);	
				}
			}
		}
		// The update is issued even when no row matched the entity ID and nothing was set.
		ResourcesUtil.getInstance().update(entityDO);
	}
	
	/**
	 * Deletes the OauthCredential row whose CREDENTIALID equals the shared config's credential ID.
	 */
	public void terminateMigration() throws Exception {
		ResourcesUtil.getInstance().delete(new Criteria(
				Column.getColumn("OauthCredential", "CREDENTIALID"), coreConfig.getCredentialID(), QueryConstants.EQUAL));
	}
	
	/**
	 * Puts the given entities back to YET_TO_START so that getNextEntity offers them again. Their
	 * counts are kept, except for two UDF entities whose counts are cleared.
	 */
	public void updateFailedEntitiesRecord(String[] failedEntityIDs) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("OPToODEntityDetails"));
		sql.addSelectColumn(Column.getColumn("OPToODEntityDetails", "ENTITY_ID"));
		sql.addSelectColumn(Column.getColumn("OPToODEntityDetails", "ENTITY_NAME"));
		sql.addSelectColumn(Column.getColumn("OPToODEntityDetails", "TOTAL_COUNT"));
		sql.addSelectColumn(Column.getColumn("OPToODEntityDetails", "PROCESSED_COUNT"));
		sql.addSelectColumn(Column.getColumn("OPToODEntityDetails", "FAILURE_COUNT"));
		sql.addSelectColumn(Column.getColumn("OPToODEntityDetails", "FAILED_RECORDS"));
		sql.addSelectColumn(Column.getColumn("OPToODEntityDetails", "LAST_PROCESSED_ID"));
		sql.addSelectColumn(Column.getColumn("OPToODEntityDetails", "END_TIME"));
		sql.addSelectColumn(Column.getColumn("OPToODEntityDetails", "STATUS"));
		// ENTITY_ID is among the selected columns, so the rows that are changed below can be
		// matched when dObj is saved.
		sql.setCriteria(new Criteria(Column.getColumn("OPToODEntityDetails", "ENTITY_ID"), failedEntityIDs, QueryConstants.IN));
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if (!dObj.isEmpty() && dObj.containsTable("OPToODEntityDetails")) {
			Iterator<Row> itr = dObj.getRows("OPToODEntityDetails");
			Row r;
			while (itr.hasNext()) {
				r = itr.next();
				Long totalCount = r.getLong("TOTAL_COUNT");
				Long failedCount = r.getLong("FAILURE_COUNT");
				if (!(r.getString("ENTITY_NAME").equals("purchase_udf_field")|| r.getString("ENTITY_NAME").equals("contract_udf_fields"))) {
					// Assumes every earlier record except the failures went through. For example,
					// TOTAL_COUNT 100 and FAILURE_COUNT 7 give PROCESSED_COUNT 93.
					r.set("PROCESSED_COUNT", totalCount - failedCount);
				}
				else {
					// For purchase_udf_field and contract_udf_fields, all four count and record
					// columns are cleared instead of being derived.
					r.set("TOTAL_COUNT", null);
					r.set("PROCESSED_COUNT", null);
					r.set("FAILURE_COUNT", null);
					r.set("FAILED_RECORDS", null);
				}
				// Clearing LAST_PROCESSED_ID and END_TIME makes the next run start these entities
				// from the beginning.
				r.set("LAST_PROCESSED_ID", null);
				r.set("END_TIME", null);
				r.set("STATUS", OPtoODConstants.EntityStatus.YET_TO_START);
				dObj.updateRow(r);
			}
			DataAccessUtil.getInstance().update(dObj);
		}
	}
	
	/**
	 * Stores one failure row per call, holding the zip name and the exception message or code.
	 */
	public void addFailureDetails(String zipName, String exceptionMsg) throws Exception{
		
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("OPtoODZipFailureDetails");
		row.set("ZIP_NAME", zipName);
		row.set("EXCEPTION_MESSAGE", exceptionMsg);
		dataObject.addRow(row);
		DataAccessUtil.getInstance().add(dataObject);
		
	}
	
	/**
	 * Reads the newest failure, meaning the one with the highest FAILURE_ID, and maps its code to
	 * an i18n key. With no failure rows it uses INVALID_DATA, and a code missing from the map
	 * gives null.
	 */
	public String getExceptionMessage() throws Exception{
		String exceptionMessage = "INVALID_DATA";
		SelectQuery sql = new SelectQueryImpl(Table.getTable("OPtoODZipFailureDetails"));
		sql.addSelectColumn(Column.getColumn("OPtoODZipFailureDetails","FAILURE_ID"));
		sql.addSelectColumn(Column.getColumn("OPtoODZipFailureDetails","EXCEPTION_MESSAGE"));
		sql.addSortColumn(new SortColumn(Column.getColumn("OPtoODZipFailureDetails","FAILURE_ID"),false));
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if (!dObj.isEmpty() && dObj.containsTable("OPtoODZipFailureDetails")) {
			exceptionMessage = dObj.getFirstRow("OPtoODZipFailureDetails").getString("EXCEPTION_MESSAGE");
		}
		return getI18NKeysForExceptionCodes().get(exceptionMessage);		
	}

	/**
	 * Returns true when any OPToODCoreConfig row has a MIGRATION_STATUS other than 0 or 6. This
	 * method calls DataAccess.get directly instead of going through DataAccessUtil.
	 */
	public boolean isMigRunningInAnyOtherInstance() throws Exception
	{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("OPToODCoreConfig"));
		sql.addSelectColumn(Column.getColumn("OPToODCoreConfig","ID"));
		sql.addSelectColumn(Column.getColumn("OPToODCoreConfig", "MIGRATION_STATUS"));
		sql.setCriteria(new Criteria(Column.getColumn("OPToODCoreConfig", "MIGRATION_STATUS"), new int[] {0, 6},QueryConstants.NOT_IN));
		DataObject dObj = DataAccess.get(sql);
		if (!dObj.isEmpty() && dObj.containsTable("OPToODCoreConfig")) 
		{
			return true;
		}
		return false;
	}
	/**
	 * Maps each exception code stored by addFailureDetails to an i18n key; getExceptionMessage is
	 * the only caller shown.
	 */
	private HashMap<String, String> getI18NKeysForExceptionCodes() {
		HashMap<String, String> codeToMessage = new HashMap<>();
		codeToMessage.put("VIRUS_DETECTED", "optood.virus.issue");
		codeToMessage.put("FILE_SIZE_MORE_THAN_ALLOWED_SIZE", "optood.Hugezip.issue");
		codeToMessage.put("INTERNAL_ERROR", "optood.dfs.issue");
		codeToMessage.put("CONNECTION_ISSUE", "optood.connection.issue");
		codeToMessage.put("INVALID_DATA", "optood.invaliddata.issue");
		return codeToMessage;
	}
	/**
	 * Maps getter suffixes on EntityDetailsForm to OPToODEntityDetails column names.
	 * updateEntityDetails builds "get" plus each key, so the keys must match both the form's
	 * getter names and the names in its modified list.
	 */
	public Map getOPTOODEntityColumnNames() throws Exception {
		
		Map formToDB = new LinkedHashMap();
		formToDB.put("EntityId", "ENTITY_ID");
		formToDB.put("EntityName", "ENTITY_NAME");
		formToDB.put("DisplayName", "DISPLAYNAME");
		formToDB.put("IsAdminEntity", "ISADMINENTITY");
		formToDB.put("StartTime", "START_TIME");
		formToDB.put("TotalCount", "TOTAL_COUNT");
		formToDB.put("ProcessedCount", "PROCESSED_COUNT");
		formToDB.put("ImportFailedCount", "IMPORT_FAILED_COUNT");
		formToDB.put("FailedIDs", "FAILED_RECORDS");
		formToDB.put("FailureCount", "FAILURE_COUNT");
		formToDB.put("LastProcessedID", "LAST_PROCESSED_ID");
		formToDB.put("EndTime", "END_TIME");
		formToDB.put("PrimaryKeyDefinition", "PRIMARYKEYDEFINITION");
		formToDB.put("ApiFramework", "APIFRAMEWORK");
		formToDB.put("HelpdeskID", "HELPDESKID");
		formToDB.put("Order", "ORDERID");
		formToDB.put("Status", "STATUS");

		return formToDB;
	}
	
	/**
	 * Returns null when no row has this ID; otherwise it builds the form from the first matching
	 * row.
	 */
	public EntityDetailsForm getEntityByEntityId(Long entityId) throws Exception {
		Row row = null;
		SelectQuery sql = new SelectQueryImpl(Table.getTable("OPToODEntityDetails"));
		sql.addSelectColumn(Column.getColumn("OPToODEntityDetails", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("OPToODEntityDetails","ENTITY_ID"), entityId, QueryConstants.EQUAL));
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if (dObj.isEmpty()) { 
			return null;
		}
		row = dObj.getRow("OPToODEntityDetails");
		EntityDetailsForm entityDetails = new EntityDetailsForm(row);
		return entityDetails;
	}
	
	/**
	 * An ArrayList of names becomes an IN match on ENTITY_NAME; any other value is matched with
	 * EQUAL as one name.
	 */
	public DataObject getEntityDO(Object entityName) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("OPToODEntityDetails"));
		sql.addSelectColumn(Column.getColumn("OPToODEntityDetails","*"));
		if(entityName instanceof ArrayList)
		{
			sql.setCriteria(new Criteria(Column.getColumn("OPToODEntityDetails","ENTITY_NAME"),((ArrayList)entityName).toArray(), QueryConstants.IN));
		}else {
			sql.setCriteria(new Criteria(Column.getColumn("OPToODEntityDetails","ENTITY_NAME"), entityName, QueryConstants.EQUAL));
		}
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		return dObj;
	}
	
	/**
	 * Builds the status list shown for entities, in ORDERID order. It always drops unreleased
	 * entities and priority_matrix_tech_override, and it drops entities that are not opted in
	 * unless isAllEntities is true. With no rows it returns an empty object with no entityList
	 * key.
	 */
	public JSONObject getEntityDetailsJson(boolean isAllEntities) throws Exception {
		JSONObject returnObject = new JSONObject();
		SelectQuery sql = new SelectQueryImpl(Table.getTable("OPToODEntityDetails"));
		sql.addSelectColumn(Column.getColumn("OPToODEntityDetails","*"));
		sql.addSortColumn(new SortColumn(Column.getColumn("OPToODEntityDetails", "ORDERID"), true));
		Criteria criteria = new Criteria((Column.getColumn("OPToODEntityDetails","OD_RELEASE_STATUS")), OPtoODConstants.ODReleaseStatus.NOT_RELEASED, QueryConstants.NOT_EQUAL);
		if(!isAllEntities) {
			criteria = criteria.and(Column.getColumn("OPToODEntityDetails","OPT_MIGRATION"), OPtoODConstants.OptMigration.NOT_OPTED, QueryConstants.NOT_EQUAL);
		}
		criteria = criteria.and(Column.getColumn("OPToODEntityDetails","ENTITY_NAME"),"priority_matrix_tech_override",QueryConstants.NOT_EQUAL);
		sql.setCriteria(criteria);
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if (!dObj.isEmpty()) {
			Iterator<Row> itr = dObj.getRows("OPToODEntityDetails");
			Row r;
			JSONArray jsonArray = new JSONArray();
			while (itr.hasNext()) {
				r = itr.next();
				String entityName = r.get("ENTITY_NAME").toString();
				// Rows whose module license is off are left out of the list even though the query
				// returned them.
				if(isLicenseEnabled(r.getString("ENTITY_NAME"))) {
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("ENTITY_ID", r.get("ENTITY_ID"));
							jsonObj.put("ENTITY_NAME", entityName);
							// Missing counts are reported as 0 so that the subtraction below
							// cannot fail on null.
							Long totalCount = (r.get("TOTAL_COUNT") != null) ? r.getLong("TOTAL_COUNT") : 0;
							Long failureCount = (r.get("FAILURE_COUNT") != null) ? r.getLong("FAILURE_COUNT") : 0;
							jsonObj.put("TOTAL_COUNT", totalCount);
							// org.json removes a key when it is given a null value, so null
							// columns such as PROCESSED_COUNT are simply absent from that entity's
							// object.
							jsonObj.put("PROCESSED_COUNT", r.get("PROCESSED_COUNT"));
							jsonObj.put("IMPORT_FAILED_COUNT", r.get("IMPORT_FAILED_COUNT"));
							// Success is derived, not stored. For example, TOTAL_COUNT 50 and
							// FAILURE_COUNT 3 report 47.
							jsonObj.put("SUCCESS_COUNT", (totalCount - failureCount));
							jsonObj.put("FAILURE_COUNT", failureCount);
							jsonObj.put("LAST_PROCESSED_ID", r.get("LAST_PROCESSED_ID"));
							jsonObj.put("START_TIME", r.get("START_TIME"));
							jsonObj.put("END_TIME", r.get("END_TIME"));
							jsonObj.put("STATUS", r.get("STATUS"));
							jsonObj.put("DISPLAYNAME",r.get("DISPLAYNAME"));
							jsonArray.put(jsonObj);

				}
			}
			returnObject.put("entityList", jsonArray);
		}
		return returnObject;
	}
	
	
	/**
	 * Marks every entity whose ID is not in the list as NOT_OPTED, and leaves the listed rows'
	 * OPT_MIGRATION as it is. After resetEntityDetailsTable has marked every row OPTED, this
	 * leaves exactly the listed IDs opted in.
	 */
	public void updateSelectedEntities(String[] entityList) throws Exception {
		UpdateQuery updateQuery = new UpdateQueryImpl("OPToODEntityDetails");
		Criteria criteria = null;
		criteria = new Criteria(Column.getColumn("OPToODEntityDetails","ENTITY_ID"),entityList,QueryConstants.NOT_IN);
		updateQuery.setCriteria(criteria);
		updateQuery.setUpdateColumn("OPT_MIGRATION", OPtoODConstants.OptMigration.NOT_OPTED);
		ResourcesUtil.getInstance().update(updateQuery);
		logger.log(Level.INFO, "Updated EntityDetailsTable");
	}	
	/**
	 * The update has no criteria, so every entity row loses its progress, goes back to
	 * YET_TO_START and is opted in again.
	 */
	public void resetEntityDetailsTable() throws Exception {
		logger.log(Level.INFO, "EntityMetaDataHandler resetEntityDetailsTable Instantiated");
		UpdateQuery updateQuery = new UpdateQueryImpl("OPToODEntityDetails");
		updateQuery.setUpdateColumn("TOTAL_COUNT", null);
		updateQuery.setUpdateColumn("PROCESSED_COUNT", null);
		updateQuery.setUpdateColumn("IMPORT_FAILED_COUNT", null);
		updateQuery.setUpdateColumn("FAILED_RECORDS", null);
		updateQuery.setUpdateColumn("FAILURE_COUNT", null);
		updateQuery.setUpdateColumn("LAST_PROCESSED_ID", null);
		updateQuery.setUpdateColumn("START_TIME", null);
		updateQuery.setUpdateColumn("END_TIME", null);
		updateQuery.setUpdateColumn("STATUS", OPtoODConstants.EntityStatus.YET_TO_START);
		updateQuery.setUpdateColumn("OPT_MIGRATION", OPtoODConstants.OptMigration.OPTED);
		ResourcesUtil.getInstance().update(updateQuery);
	}
	
	/**
	 * Creates the shared config lazily on the first call; later calls return the same object until
	 * resetAndGetCoreConfig replaces it.
	 */
	public static OPtoODCoreConfig getCoreConfig() throws Exception {
		if (coreConfig == null) {
			coreConfig = new OPtoODCoreConfig();
		}
		return coreConfig;
	}
	
	/**
	 * Writes every field of the given config into OPToODCoreConfig. The update has no criteria, so
	 * it applies to every row in that table.
	 */
	public void updateCoreConfig(OPtoODCoreConfig modifiedConfig) throws Exception {
		if(ServiceDeskUtil.isMSPLicense()) {
			int migrationStatus = modifiedConfig.getMigrationStatus();
			// Only under an MSP license, and only for the NOT_RUNNING, STOPPED or CANCELLED
			// statuses, the BYPASS_INACTIVE_ENTITIES_HANDLING thread-local entry is set to null
			// before the save.
			if(migrationStatus == OPtoODConstants.MigrationStatus.NOT_RUNNING || migrationStatus == OPtoODConstants.MigrationStatus.STOPPED || migrationStatus == OPtoODConstants.MigrationStatus.CANCELLED) {
				MDHThreadLocal.setAdditionalInfo("BYPASS_INACTIVE_ENTITIES_HANDLING",null);
			}
		}
		UpdateQuery updateQuery = new UpdateQueryImpl("OPToODCoreConfig");
		updateQuery.setUpdateColumn("CLOUD_DC_NAME", modifiedConfig.getCloudDataCenter());
		updateQuery.setUpdateColumn("CLOUD_PORTAL_NAME", modifiedConfig.getCloudPortalName());
		updateQuery.setUpdateColumn("CREDENTIAL_ID", modifiedConfig.getCredentialID());
		updateQuery.setUpdateColumn("START_TIME", modifiedConfig.getStartTime());
		updateQuery.setUpdateColumn("FROM_DATE", modifiedConfig.getBoundryToStart());
		updateQuery.setUpdateColumn("TO_DATE", modifiedConfig.getBoundryToEnd());
		updateQuery.setUpdateColumn("IS_TRIAL", modifiedConfig.isTrial());
		updateQuery.setUpdateColumn("USER_ID", modifiedConfig.getUserID());
		updateQuery.setUpdateColumn("MIGRATION_STATUS", modifiedConfig.getMigrationStatus());
		DataAccessUtil.getInstance().update(updateQuery);
	}
	
	/**
	 * Replaces the shared config with a new object, so later getCoreConfig calls and newly built
	 * handlers get the new object.
	 */
	public static OPtoODCoreConfig resetAndGetCoreConfig() throws Exception {
		coreConfig = new OPtoODCoreConfig();
		return coreConfig;
	}
	
	/**
	 * Returns null when no row has this name; otherwise it builds the form from the first matching
	 * row.
	 */
	public EntityDetailsForm getEntityByEntityName(String entityName) throws Exception 
	{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("OPToODEntityDetails"));
		sql.addSelectColumn(Column.getColumn("OPToODEntityDetails", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("OPToODEntityDetails","ENTITY_NAME"), entityName, QueryConstants.EQUAL));

		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if (dObj.isEmpty()) { 
			return null;
		}
		Row row = dObj.getRow("OPToODEntityDetails");
		EntityDetailsForm entityDetails = new EntityDetailsForm(row);
		return entityDetails;
	}

	/**
	 * Checks each pre-validation entity that exists, is released, is licensed and is among the
	 * selected IDs. Non-empty result arrays are gathered under the localized display name. The
	 * method returns false without touching any file when none are found; otherwise it rewrites
	 * the XLS report and returns true.
	 */
	public static Boolean hasValidationFailures(SDResourceBundle bnd, Long[] entitySelection) throws Exception{
		ArrayList<String> entitiesToPreValidate = getEntitiesToPreValidate();
		List entityList = Arrays.asList(entitySelection);
		JSONObject jsonObject = new JSONObject();
		for (String entityToValidate : entitiesToPreValidate) {
			EntityDetailsForm entityDetailsForm = EntityMetaDataHandler.getInstance().getEntityByEntityName(entityToValidate);
			// contains relies on Long.equals, so the selected IDs must be Long values equal to the
			// form's entity ID.
			if (entityDetailsForm != null && entityDetailsForm.getOdReleaseStatus() == OPtoODConstants.ODReleaseStatus.RELEASED && EntityMetaDataHandler.getInstance().isLicenseEnabled(entityToValidate) && entityList.contains(entityDetailsForm.getEntityId())) {

				EntityDataHandlerIfc entityDataHandlerIfc = EntityMetaDataHandler.getInstance().getInstanceOfEntity(entityDetailsForm);
				// An exception from one handler's pre-validation is logged and that entity is left
				// out; the remaining entities are still checked.
				try {
					JSONArray jsonArray = entityDataHandlerIfc.getPreValidationResults();
					if (jsonArray.length() > 0) {
						jsonObject.put(bnd.getString(entityDetailsForm.getDisplayName()),jsonArray);
					}
				} catch (Exception e) {
					logger.log(Level.INFO,"Error occurred while getting pre validation results {0}", new Object[] {e.getMessage()});
				}
			}
		}
		if (jsonObject.length() == 0) {
			return false;
		}
		// Plain files left in the report folder from an earlier run are deleted first; subfolders
		// are kept.
		File dir = new File(new StringBuffer(OPtoODMigrationUtil.getPreValXLSLocation()).toString());
		if (dir.exists()) {
			for (File file : dir.listFiles()) {
				if (!file.isDirectory()) {
					file.delete();
				}
			}
		}
		File inputPath = new File(new StringBuffer(OPtoODMigrationUtil.getPreValXLSLocation()).toString());
		inputPath.mkdirs();
		File file = OPtoODMigrationUtil.getPreValXLSFile();
		WritableWorkbook workbook = Workbook.createWorkbook(file);
		int sheetNo = 0;
		workbook.createSheet("Validation Failed List_" + ((sheetNo) + 1), sheetNo);
		WritableSheet excelSheet = workbook.getSheet(sheetNo);
		ArrayList headers = new ArrayList();
		headers.add("Entity");
		headers.add("EntityId");
		headers.add("FieldName");
		headers.add("ReasonForFailure");
		headers.add("EntityTitle");
		int rowNo = 0;
		addArrayListToXLSSheet(headers, excelSheet, rowNo++);
		Iterator entities = jsonObject.keys();
		while (entities.hasNext()) {
			String entity = entities.next().toString();
			JSONArray jsonArray = jsonObject.getJSONArray(entity);
			for (int i = 0; i < jsonArray.length(); i++) {
				ArrayList row = new ArrayList();
				JSONObject preValResult = jsonArray.getJSONObject(i);
				// A result that names its own entity uses that name in the first column; otherwise
				// the localized display name of its group is used.
				if (!"".equals(preValResult.optString("entity"))) {
					row.add(preValResult.optString("entity"));
				} else {
					row.add(entity);
				}
				row.add(preValResult.get("entity_id"));
				row.add(preValResult.get("field_name"));
				row.add(preValResult.get("message"));
				// The title column is added when the key is present and its value is non-empty or
				// JSON null. JSONObject.NULL prints as the text "null".
				if (preValResult.has("entity_title") && (!"".equals(preValResult.get("entity_title")) || preValResult.get("entity_title")==(JSONObject.NULL)) ) {
					row.add(preValResult.get("entity_title"));
				}
				addArrayListToXLSSheet(row, excelSheet, rowNo++);
				// Start a new sheet before hitting the XLS row limit
				if (rowNo >= 65535) {
					// The header goes in row 0, so data fills rows 1 to 65534, which is 65534 data
					// rows per sheet. The next sheet is named "Validation Failed List_2" and
					// starts again with the headers.
					sheetNo++;
					workbook.createSheet(
							"Validation Failed List_" + ((sheetNo) + 1), sheetNo);
					excelSheet = workbook.getSheet(sheetNo);
					rowNo = 0;
					addArrayListToXLSSheet(headers, excelSheet, rowNo++);
				}
			}
		}
		// The workbook is written and closed only on this path; an exception before this point
		// leaves it unwritten.
		workbook.write();
		workbook.close();
		return true;
	}

	/**
	 * Writes each value as a text cell in column i of the given row, using its toString passed
	 * through StringUtil's replaceVulnarableChar.
	 */
	private static void addArrayListToXLSSheet(ArrayList row,
											   WritableSheet excelSheet, int rowCount) throws Exception {
		for (int i = 0; i < row.size(); i++) {
			excelSheet.addCell(new Label(i, rowCount, StringUtil.getInstance().replaceVulnarableChar((row.get(i).toString()))));
		}
	}

	/**
	 * Finds the MediaDetails row for the given ID, then the file row for its FILEID, and returns
	 * that row's PATH.
	 */
	public static String getFilePath(long id) throws Exception {
		DataObject obj = InlineImageUtil.getInstance().getImageDO(Collections.singletonList(id));
		Row row = obj.getFirstRow("MediaDetails");
		Row fileRow = InlineImageUtil.getFileRow(obj, row.getLong("FILEID"));
		return fileRow.getString("PATH");
	}


	/**
	 * Lists, in a fixed order, the entity names that hasValidationFailures checks; account is
	 * added only when isMSPOrSCP is true.
	 */
	public static ArrayList getEntitiesToPreValidate(){
		ArrayList<String> list = new ArrayList<>();
		list.add("user");
		list.add("technician");
		list.add("udf_field");
		list.add("virtual_machine");
		list.add("request");
		list.add("project");
		list.add("task");
		list.add("site");
		list.add("solution");
		list.add("support_group");
		if(ServiceDeskUtil.isMSPOrSCP()){
			list.add("account");
		}
		return list;
	}
}
