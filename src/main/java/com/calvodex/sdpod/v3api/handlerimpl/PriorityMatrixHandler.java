/*
 * Handles the priority matrix relationship: a tech-override switch kept in global config, admin
 * audit rows for association changes, and a cached, paged listing. handleOperation intercepts the
 * allow_override convenience operation and passes everything else to the base relationship
 * handler. convertToJSONArray loads the full mapping once in pages of 100, caches it, and serves
 * each requested page by slicing it. getTotalCount reads its length from the same cache when
 * present. appendAssociationHistory writes a history row plus a diff row whose values come from
 * getJson.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PriorityMatrixHandler extends MtoNRelationshipHandlerImpl {

	private static final Logger LOGGER = Logger.getLogger(PriorityMatrixHandler.class.getName());

	public PriorityMatrixHandler(ManyToManyRelationship relationship) {
		super(relationship);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {

		// Only the allow_override convenience name is handled here. For operations other than GET
		// and UPDATE, the returned bean still carries false.
		if (apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equalsIgnoreCase("allow_override")) {

			EntityMessages em = new EntityMessages();
			APIResult result = new APIResult(new EntityOrRelationshipResponse(relationship.getName()));

			try {
				Boolean allow_override = false;

				// DO GET
				if (apiRequest.operation.equals(EntityOperation.GET)) {

					// if not found then create new entry with true
					if (GlobalConfigUtil.getInstance().getGlobalConfigValue("TechOverride", "PriorityMatrix") == null) {
						GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("TechOverride", "PriorityMatrix", "true");
						LOGGER.log(Level.INFO, "GlobalConfig for CATEGORY TechOverride is set");
						allow_override = true;
					}

					// if found then return it
					else {
						// Any stored value other than true, ignoring case, reads as false.
						allow_override = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("TechOverride", "PriorityMatrix"));
					}
				}

				// DO UPDATE
				else if (apiRequest.operation.equals(EntityOperation.UPDATE)) {
					JSONObject inputData = apiRequest.inputData.getInputJSON();
					// This is read before anything is written, so a missing priority_matrix object
					// or boolean throws, stores nothing, and ends as SDPAPIException 4004.
					allow_override = inputData.getJSONObject("priority_matrix").getBoolean("allow_override");
					GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("TechOverride", "PriorityMatrix", allow_override.toString());
					// Turning override off also resets the priority field on the matching
					// work-order forms: not editable, not mandatory, and INDEX_REQ set to -1.
					if (!allow_override) {

						// Updating Default Priority field in Workorder forms
						UpdateQueryImpl updateQuery = new UpdateQueryImpl("Form_Customizer");
						Criteria cri1 = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), "WorkOrder_*", 2);
						Criteria cri2 = cri1.and(Column.getColumn("Form_Customizer", "FIELD_NAME"), "priority", 0);
						updateQuery.setCriteria(cri2);
						updateQuery.setUpdateColumn("EDIT", false);
						updateQuery.setUpdateColumn("MANDATORY", false);
						updateQuery.setUpdateColumn("INDEX_REQ", -1);
						ResourcesUtil.getInstance().update(updateQuery);
					}
					LOGGER.log(Level.INFO, "Updating CATEGORY-TechOverride in GlobalConfig");
				}

				EntityBeanObject eb = EntityBeanObject.getNewBeanObject(relationship);
				eb.putOpt("allow_override", allow_override);
				// return entity bean object
				result.er.setData(eb);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occured while updating GlobalConfig", e);
				// Any failure, including the config write or the form update, is logged and
				// reported as error 4004, and the finally block still attaches the messages to the
				// result.
				throw new SDPAPIException(4004);
			} finally {
				result.er.addMessages(em);
			}
			return result;
		} else {
			// Default operation via superclass
			return super.handleOperation(apiRequest);
		}
	}

	protected void appendAssociationHistory(APIRequest apiRequest, Boolean isAssociation, DataObject entityDO) throws Exception {

		// The request entity must be a ManyToManyRelationship, or this cast throws.
		String tableName = ((ManyToManyRelationship) apiRequest.entity).getTableName(); 
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		Row historyRow = new Row("AdminAuditHistory");
		historyRow.set("ENTITY", entity.getName());
		List<String> pkColumn = entityDO.getRow(tableName).getPKColumns();
		// ENTITYID comes from the first primary-key column only, and stays unset when the table
		// has none.
		if(pkColumn.size()>0)
			{
			historyRow.set("ENTITYID", entityDO.getRow(tableName).get(pkColumn.get(0))); 
			}

		// ADD, UPDATE and DELETE map to add, edit and delete. Any other operation leaves an empty
		// string, which falls to the final branch below and fills only PREV_VALUE.
		String operation = "";
		if(apiRequest.operation == EntityOperation.ADD)
			{
			operation = "add";
			}
		else if(apiRequest.operation == EntityOperation.UPDATE)
			{
			operation="edit";
			}
		else if(apiRequest.operation == EntityOperation.DELETE)
			{
			operation = "delete";
			}
		
		historyRow.set("OPERATION", operation); 
		historyRow.set("OPERATIONOWNERID", APIContext.getLoggedInUserId());
		historyRow.set("OPERATIONTIME", System.currentTimeMillis()); 
		historyRow.set("IPADDRESS", APIContext.getClientIP());
		historyRow.set("USERAGENT", APIContext.getUserAgent());
		dataObject.addRow(historyRow);
		
		Row diffRow = new Row("AdminAuditHistoryDiff");
		// Links the diff to the history row added just above, and both rows are saved together by
		// the single add at the end.
		diffRow.set("HISTORYID", dataObject.getRow("AdminAuditHistory").get("HISTORYID"));
		diffRow.set("COLUMNNAME", "PRIORITYID");
		// add records only the new row and edit records both the original and the new values. The
		// last branch records PREV_VALUE from the row's current values.
		if(operation.equalsIgnoreCase("add"))
			{
			diffRow.set("CURRENT_VALUE", getJson(entityDO, false, tableName));
			}
		else if(operation.equalsIgnoreCase("edit"))
			{
			diffRow.set("PREV_VALUE", getJson(entityDO, true, tableName));
			diffRow.set("CURRENT_VALUE", getJson(entityDO, false, tableName));
			}
		else
			{
			diffRow.set("PREV_VALUE", getJson(entityDO, false, tableName));
			}
		dataObject.addRow(diffRow);
		ResourcesUtil.getInstance().add(dataObject);
		}

	/**
	 * Serializes the entities referenced by one row as a JSON string keyed by entity name.
	 */
	private String getJson(DataObject dataObject, boolean getPreviousValue, String tableName) throws Exception {

		JSONObject resultJson = new JSONObject();
		DataObject tempDO = new WritableDataObject();
		// The row is cloned so that overwriting columns with their original values leaves the
		// caller's row untouched.
		Row row = (Row) dataObject.getRow(tableName).clone();
		if (getPreviousValue) {
			List<String> columnList = row.getColumns();
			for (int j = 0; j < columnList.size(); j++) {
				// For the previous state, each column is rolled back to the value it held before
				// the pending change.
				row.set(columnList.get(j), row.getOriginalValue(columnList.get(j)));
			}
			tempDO.addRow(row);
		} else {
			tempDO.addRow(row);
		}
		
		// Every field of the current request's entity is treated as a reference. Its id column is
		// read from the row, and the referenced entity is fetched as a bean.
		List<Field> list = EntityFields.getFields(APIContext.getAPIRequest().entity);
		for (int i = 0; i < list.size(); i++) {
			Field field = list.get(i);
			Entity refEntity = field.getRefEntity();
			EntityBeanObject json = SDPAPIUtil.getEntityBeanObject(refEntity.getName(), (Long) tempDO.getRow(tableName).get(refEntity.getIdentifierField().getColumnName()));
			resultJson.put(refEntity.getName(), json);
		}
		return resultJson.toString();
	}
	
	@Override
	public JSONArray convertToJSONArray(APIRequest apiRequest, SelectQuery query, ManyToManyRelationship relationship, ListInfo listInfo) throws Exception {

		// The caller's range is saved now because the paging loop overwrites it. Note that
		// endIndex holds the page size here, not an end position.
		int startIndex = query.getRange().getStartIndex();
		int endIndex = query.getRange().getNumberOfObjects();
		JSONArray matrixObj = (JSONArray) CacheUtil.getFromCache("COMPLETE_PRIORITY_MAPPING_ARRAY");


		if (matrixObj == null) {
			// Double-checked: the cache is read again under the lock, so a thread that waited
			// reuses the array another thread built.
			synchronized(this)
				{
				matrixObj = (JSONArray) CacheUtil.getFromCache("COMPLETE_PRIORITY_MAPPING_ARRAY");
				if(matrixObj == null) 
					{
					matrixObj = new JSONArray();
					boolean hasMoreRows = true;
					listInfo.setStartIndex(1);
					listInfo.setRowCount(100);

					do
						{
						query.setRange(super.getRange(listInfo, true));
						JSONArray tempMappingArray = super.convertToJSONArray(apiRequest, query, relationship, listInfo);
						// A page longer than 100 entries means more rows follow, so the extra
						// entry at index 100 is dropped. Example with 230 rows, if each full page
						// returns 101 entries: two pages are trimmed to 100 and kept, a third of
						// 30 stops the loop, and the array holds 230 entries.
						if (tempMappingArray.length() > 100)
							{
							tempMappingArray.remove(100);
							}
						else
							{
							hasMoreRows = false;
							}
						matrixObj.putAll(tempMappingArray);
						// Moves listInfo on to the next page before the next range is built from
						// it.
						listInfo.incrementStartIndex();
						}
					while (hasMoreRows);

					// Puts back the caller's range and start index so the rest of the request sees
					// its own page.
					query.setRange(new Range(startIndex, endIndex));
					listInfo.setStartIndex(startIndex);
					List<String> dependencyTables = new ArrayList<String>();
					dependencyTables.add("PriorityMatrix");
					CacheUtil.addToCache("COMPLETE_PRIORITY_MAPPING_ARRAY", matrixObj, dependencyTables);
					}
				}
			}
		JSONArray returnArray = new JSONArray();
		int totalCount = matrixObj.length();
		// Turns the 1-based start and the row count into inclusive 0-based bounds. Example: start
		// 11 and count 10 give indices 10 to 19; with only 15 cached entries, indices 10 to 14 are
		// returned.
		startIndex = startIndex - 1;
		endIndex = startIndex + endIndex - 1;
		for (; (startIndex <= endIndex) && (startIndex < totalCount); startIndex++) 
			{
			returnArray.put(matrixObj.get(startIndex));
			}
		return returnArray;
	}
	
	@Override
	protected long getTotalCount(SelectQuery sq) throws SDPAPIException
		{
		// Uses the cached array's length so the total matches the list served from the cache.
		// Before the first listing fills the cache, it falls back to the query count.
		JSONArray matrixObj = (JSONArray) CacheUtil.getFromCache("COMPLETE_PRIORITY_MAPPING_ARRAY");
		if(matrixObj != null)
			{
			return matrixObj.length();
			}
		else
			{
			return super.getTotalCount(sq);
			}
		}
}
