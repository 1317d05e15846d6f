/*
 * Reads, converts and updates which service-catalog resource questions are flagged as PII. Queries
 * select Questions rows with IS_PII true and ISDELETED false, optionally limited to given ids. The
 * results can be turned into JSON for either a "System" or a UI consumer.
 * updateAndPersistPIIToDeleteStatus loads the same rows, changes their TO_DELETE flags, persists
 * them and writes admin audit history. "Questions" is the only base table handled; other tables
 * yield null or false. getJSONObjectForModule picks one module from the full PII list and, for
 * SERVICE CATALOG, copies each helpdesk's incident WorkOrder_Fields entry into it.
 */
package com.calvodex.servicedesk.compliance.pii;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PIIServiceDeskUtil {
	private static Logger logger = Logger.getLogger(PIIServiceDeskUtil.class.getName());
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static PIIServiceDeskUtil piiSDPUtil = null;

	public static PIIServiceDeskUtil getInstance() {
		if (piiSDPUtil == null) {
			piiSDPUtil = new PIIServiceDeskUtil();
		}
		return piiSDPUtil;
	}

	/**
	 * Mutates the caller's list by appending "Questions" and returns that same list.
	 */
	public ArrayList getDependantTablesForPIIFields(ArrayList dependantList) {
		dependantList.add("Questions");
		return dependantList;
	}

	private SelectQuery getResourcePIIFieldsSQ(ArrayList fieldIds) throws Exception {
		SelectQuery resourceSq = new SelectQueryImpl(Table.getTable("Questions"));
		resourceSq.addSelectColumn(
				Column.getColumn("Questions", "QUESTIONID"));
		resourceSq.addSelectColumn(
				Column.getColumn("Questions", "QUESTION"));
		resourceSq.addSelectColumn(
				Column.getColumn("Questions", "TYPE"));
		resourceSq.addSelectColumn(Column.getColumn("Questions", "IS_ENCRYPTED"));
		resourceSq.addSelectColumn(Column.getColumn("Questions", "TO_DELETE"));
		resourceSq.addSelectColumn(Column.getColumn("Questions", "FIELDNAME"));
		// 0 = equal comparison
		Criteria resourcePIICriteria = new Criteria(
				Column.getColumn("Questions", "IS_PII"), true,
				0);
		resourcePIICriteria = resourcePIICriteria.and(new Criteria(
				Column.getColumn("Questions", "ISDELETED"), false,
				0));
		// A null or empty id list leaves the filter off, so every non-deleted PII question is
		// returned. Each element must be a Long, or the array copy fails.
		if (fieldIds != null && !fieldIds.isEmpty()) {
			// 8 = IN comparison
			resourcePIICriteria = resourcePIICriteria.and(new Criteria(
					Column.getColumn("Questions", "QUESTIONID"),
					(Long[]) fieldIds.toArray(new Long[] {}), 8));
		}
		resourceSq.setCriteria(resourcePIICriteria);
		// Results come back in ascending order of question text.
		SortColumn resourcePIISort = new SortColumn(
				Column.getColumn("Questions", "QUESTION"), true);
		resourceSq.addSortColumn(resourcePIISort);
		return resourceSq;
	}

	/**
	 * This method returns a DataObject containing all the PII fields for the given
	 * baseTable
	 * 
	 * @param String baseTable
	 * @return DataObject fieldsObj
	 * @throws Exception
	 */
	public DataObject getPIIFieldsDataObject(String baseTable) throws Exception {
		return getPIIFieldsDataObject(baseTable, null);
	}

	/**
	 * A null or empty table name returns null. Any table other than "Questions" builds no query
	 * and also returns null.
	 */
	public DataObject getPIIFieldsDataObject(String baseTable, ArrayList fieldIds) throws Exception {

		if (baseTable == null || "".equals(baseTable)) {
			logger.log(Level.SEVERE,"Module is provided a NULL or empty value.");
			return null;
		}
		SelectQuery sq = null;
		if (baseTable.equals("Questions")) {
			sq = getResourcePIIFieldsSQ(fieldIds);
		}
		if (sq != null) {
			return DataAccessUtil.getInstance().get(sq);
		}
		return null;
	}

	private JSONArray getPIIFieldsJSONArrayForQuestions(DataObject dObj, SDResourceBundle bnd, String consumer)
			throws Exception {
		PIIUtil piiUtil = PIIUtil.getInstance();
		JSONArray moduleFields = new JSONArray();
		// A UI caller gets an empty array when the ServiceCatalog module is disabled; a "System"
		// caller still receives the fields.
		if ("UI".equals(consumer)) {
			if (!ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
				return moduleFields;
			}
		}
		JSONArray moduleSpecificFields = new JSONArray();
		String module = piiUtil.getModuleForTableName("Questions");
		// Every question is reported against the ANSWER column of ResourcesQAMapping, with a
		// single data type looked up once for that column. If no module maps to Questions, an
		// empty array is returned.
		String tableName = "ResourcesQAMapping";
		String columnName = "ANSWER";
		String fieldDataType = piiUtil.getDataTypeForTableColumn(tableName, columnName);
		if (module != null) {
			try {
				Iterator itr = dObj.getRows("Questions");
				while (itr.hasNext()) {
					Row curRow = (Row) itr.next();
					Long fieldId = (Long) curRow.get("QUESTIONID");
					String fieldName = (String) curRow.get("QUESTION");
					String fieldType = (String) curRow.get("TYPE");
					// These flags are unboxed, so a null IS_ENCRYPTED or TO_DELETE value throws a
					// NullPointerException.
					boolean isEncrypted = (Boolean)curRow.get("IS_ENCRYPTED");
					boolean toDelete = (Boolean)curRow.get("TO_DELETE");
					// The "System" form also passes the question TYPE; the UI form leaves it out.
					if ("System".equals(consumer)) {
						moduleSpecificFields.put(piiUtil.constructPIIFieldJSON(fieldId, fieldName,
								tableName, columnName, fieldType, fieldDataType, module, null, isEncrypted, toDelete));
					} else {
						moduleSpecificFields.put(piiUtil.constructPIIFieldJSON(fieldId, fieldName,
								tableName, columnName, fieldDataType, module, null, isEncrypted, toDelete));
					}
				}
				// The System shape is [{module: {"ResourcesQAMapping": [fields]}}]. The UI shape
				// is built by PIIUtil with the module's localized display name.
				if ("System".equals(consumer)) {
					JSONObject moduleJSON = new JSONObject();
					JSONObject tempJSON = new JSONObject();
					tempJSON.put("ResourcesQAMapping", moduleSpecificFields);
					moduleJSON.put(module, tempJSON);
					moduleFields.put(moduleJSON);
				} else {
					moduleFields
							.put(piiUtil.constructJSONObjectForModule(module, moduleSpecificFields, piiUtil.getDisplayNameForModule(module, bnd)));
				}
			} catch (Exception e) {
				throw e;
			}
		}
		return moduleFields;
	}

	/**
	 * This method converts the passed DataObject to JSON format
	 * 
	 * @param dObj
	 * @return JSON fieldsObj
	 * @throws Exception
	 */
	public JSONArray getPIIFieldsJSONArray(String baseTable, DataObject dObj, SDResourceBundle bnd, String consumer)
			throws Exception {
		// Missing input is treated as a caller error and thrown, unlike the query method, which
		// returns null.
		if (baseTable == null || "".equals(baseTable) || dObj == null || dObj.isEmpty()) {
			logger.log(Level.SEVERE,"Empty or NULL passed as parameter. Hence, throwing exception.");
			throw new Exception("Empty or NULL values provided for JSON construction");
		}
		try {
			if (baseTable.equals("Questions")) {
				return getPIIFieldsJSONArrayForQuestions(dObj, bnd, consumer);
			} else {
				return null;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while constructing JSON Object for baseTable :" + baseTable, e);
			throw e;
		}
	}

	/**
	 * This method returns all the PII field info for all the modules supported.
	 * 
	 * @return HashMap
	 * @throws Exception
	 */
	public HashMap getPIIFieldsInfo() throws Exception {
		// The map holds one entry, keyed "Questions", with the PII question rows as its value.
		HashMap piiFieldsMap = new HashMap();
		DataObject piiFieldsResourceObj = getPIIFieldsDataObject("Questions");
		piiFieldsMap.put("Questions", piiFieldsResourceObj);
		return piiFieldsMap;
	}

	/**
	 * Updates the to_delete status of the PII fields.
	 * 
	 * @param String tableName
	 * @param HashMap idMap
	 * @return boolean isDeleted
	 */
	public boolean updateAndPersistPIIToDeleteStatus(String tableName, HashMap idMap) {
		// idMap maps Long question ids to maps that must hold "MODULE" and "TO_DELETE". This
		// method returns false for bad input, another table, a disabled ServiceCatalog module or
		// any exception.
		if (tableName == null || "".equals(tableName) || idMap == null || idMap.isEmpty()) {
			logger.log(Level.SEVERE,"Empty or NULL parameters provided for updating PII status.");
			return false;
		}
		try {
			if (tableName.equals("Questions")) {
				if (!ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
					return false;
				}
				// The keys become the IN filter, so only the listed PII questions are loaded.
				ArrayList idList = new ArrayList();
				Iterator itr = idMap.keySet().iterator();
				while (itr.hasNext()) {
					idList.add((Long) itr.next());
				}
				DataObject dObj = getPIIFieldsDataObject(tableName, idList);
				return updateToDeleteStatusInQuestions(dObj, idMap);
			} else {
				return false;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while trying to update PII delete status", e);
			return false;
		}
	}

	/**
	 * Entries whose inner map lacks MODULE or TO_DELETE are skipped, and ids without a loaded row
	 * are only logged. A row is changed only when its flag differs. For example, a stored false
	 * with a requested true sets true and records the diff (FIELDNAME, false, true). The method
	 * returns true whenever rows were loaded, even if nothing changed.
	 */
	private boolean updateToDeleteStatusInQuestions(DataObject dObj, HashMap idMap) throws Exception {
		List<FieldDiff> historyDiffValues = new ArrayList<FieldDiff>();
		if (dObj == null || dObj.isEmpty()) {
			logger.log(Level.WARNING,"Empty or NULL values provided for updating PII fields for Resource Questions.");
			return false;
		}
		Iterator itr = idMap.keySet().iterator();
		boolean isUpdated = false;
		while (itr.hasNext()) {
			Long fieldId = (Long) itr.next();
			HashMap tempMap = (HashMap) idMap.get(fieldId);
			if (tempMap == null || tempMap.isEmpty() || !tempMap.containsKey("MODULE") || !tempMap.containsKey("TO_DELETE")) {
				continue;
			}
			boolean toDelete = (Boolean)tempMap.get("TO_DELETE");
			Criteria cr = new Criteria(Column.getColumn("Questions", "QUESTIONID"),
					fieldId, 0);
			Row curRow = dObj.getRow("Questions", cr);
			if (curRow != null) {
				boolean currentToDeleteVal = (Boolean)curRow.get("TO_DELETE");
				if (currentToDeleteVal != toDelete) {
					curRow.set("TO_DELETE", toDelete);
					dObj.updateRow(curRow);
					isUpdated = true;
					historyDiffValues.add(new FieldDiff(curRow.getString("FIELDNAME"), currentToDeleteVal, toDelete));
				}
			} else {
				logger.log(Level.WARNING,"No row found in Questions table for fieldId : {0}", fieldId);
			}
		}
		// Persistence and the audit entry, an "edit" of "privacy_setting", happen only when at
		// least one flag actually changed.
		if(isUpdated) {
			ResourcesUtil.getInstance().update(dObj);
			AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(historyDiffValues, null, AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "privacy_setting", Long.valueOf(1L), null));
		}
		return true;
	}

	/**
	 * Returns the JSON for specific module (in ANON JSON form)
	 * from the fullJSON array.
	 * @param piiFields
	 * @param module
	 * @return the JSON object of the module, or null if it is not found
	 * @throws Exception 
	 */
	public JSONObject getJSONObjectForModule(JSONArray piiFields, String module) throws Exception {
		// A null list is replaced by the full "PII_FIELDS" array from PIIUtil.
		if(piiFields == null) {
			piiFields = PIIUtil.getInstance().getPIIFieldsInfoAsJSON(false).getJSONArray("PII_FIELDS");
		}
		if(piiFields != null && piiFields.length() > 0) {
			for (int i = 0; i < piiFields.length(); i++) {
				JSONObject curObj = piiFields.getJSONObject(i);
				// Each array element is keyed by its module name, and only its first key is
				// compared.
				String key = curObj.keys().next();
				if(key.equals(module)) {
					// For the service catalog, the INCIDENT object is looked up through a
					// recursive call. Then, for each helpdesk, the thread-local helpdesk id is set
					// so that getDynamicTableName resolves that helpdesk's WorkOrder_Fields table.
					// That table's array is copied into the service catalog object, mutating the
					// element inside piiFields.
					if(module.equals("SERVICE CATALOG")) {
						JSONObject incidentObj = getJSONObjectForModule(piiFields, "INCIDENT");
						incidentObj = incidentObj != null ? incidentObj.getJSONObject("INCIDENT") : null;
						Map helpdeskDetails = MDHSettings.getInstance().getAllHelpdeskNames();
						for(Object keyObj : helpdeskDetails.keySet()) {
							try {
								MDHThreadLocal.setHelpdeskId((Long)keyObj);
								if(incidentObj != null && incidentObj.has(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"))) {
									JSONObject tempObj = curObj.getJSONObject(module);
									curObj.remove(module);
									tempObj.put(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), incidentObj.getJSONArray(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields")));
									curObj.put(module, tempObj);
								}
							} catch(Exception e) {
								logger.log(Level.INFO,"Exception while anonymizing PII fields",e.getMessage());
								throw e;
							} finally {
								// Clearing the helpdesk id after each iteration keeps it from
								// leaking to the next helpdesk or to later work on this thread.
								MDHThreadLocal.remove();
							}
						}
					}
					return curObj;
				}
			}
		}
		// Returned when no element's key matches the module.
		return null;
	}
}
