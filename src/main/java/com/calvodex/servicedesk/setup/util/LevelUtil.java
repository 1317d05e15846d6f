/*
 * Reads level definitions and returns them as status maps, as JSON, or as an ID looked up by name.
 * The two getLevelDetails overloads query LevelDefinition directly through DataAccessUtil: one
 * fetches a single row by ID, the other fetches all rows sorted by name. getLevelId(String, Long)
 * and getLevelAsJSON use the level table from WorkOrderUtil, and getLevelId(String) goes through
 * the v3 list API. One instance is created lazily by the synchronized getInstance, and clone is
 * blocked.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class LevelUtil {

	/**
	 * Shared instance, created on the first getInstance call.
	 */
	private static LevelUtil levelUtil = null;
	private static final Logger LOGGER = Logger.getLogger(LevelUtil.class.getName());

	private LevelUtil() {

	}

	public static synchronized LevelUtil getInstance() {
		if (levelUtil == null) {
			levelUtil = new LevelUtil();
		}
		return levelUtil;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**
	 * Fetches the LevelDefinition rows whose LEVELID equals levelID.
	 */
	private DataObject getLevelDO(Long levelID) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("LevelDefinition", "LEVELID"), levelID,
				0);
		DataObject levelDO = DataAccessUtil.getInstance().get("LevelDefinition", criteria);
		return levelDO;
	}

	/**
	 * Selects only ID, name and deleted flag, so rows from this query carry no description, and
	 * the rows are sorted by LEVELNAME.
	 */
	private DataObject getAllLevelDO() throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("LevelDefinition"));
		sql.addSelectColumn(Column.getColumn("LevelDefinition", "LEVELID"));
		sql.addSelectColumn(Column.getColumn("LevelDefinition", "LEVELNAME"));
		sql.addSelectColumn(Column.getColumn("LevelDefinition", "ISDELETED"));
		sql.addSortColumn(new SortColumn(Column.getColumn("LevelDefinition", "LEVELNAME"), true));
		DataObject levelDO = DataAccessUtil.getInstance().get(sql);
		return levelDO;
	}

	/**
	 * Returns null, with no status entries, when levelID is null. Otherwise it adds the status
	 * entries plus one entry keyed by LEVELID holding ID, NAME, ISDELETED and DESCRIPTION. For
	 * example, a missing level 3 gives {OPERATIONSTATUS=Failure, MESSAGE="No detail is available
	 * for LevelID: 3"}.
	 */
	public LinkedHashMap getLevelDetails(Long levelID) throws SDPAPIException, Exception {
		LinkedHashMap hashOutput = null;

		if (levelID != null) {
			hashOutput = new LinkedHashMap();
			DataObject levelDO = getLevelDO(levelID);
			if (levelDO.isEmpty()) {
				LOGGER.log(Level.INFO, "No entry is available for the LevelID: {0}", levelID);
				hashOutput.put("OPERATIONSTATUS", "Failure");
				hashOutput.put("MESSAGE", "No detail is available for LevelID: " + levelID);
			} else {
				hashOutput.put("OPERATIONSTATUS", "Success");
				hashOutput.put("MESSAGE", "Details fetched successfully for LevelID: " + levelID);
				if (levelDO.containsTable("LevelDefinition")) {
					LinkedHashMap hashRow = new LinkedHashMap();
					Row levelRow = levelDO.getRow("LevelDefinition");
					hashRow.put("ID", levelRow.get("LEVELID"));
					hashRow.put("NAME", levelRow.get("LEVELNAME"));
					hashRow.put("ISDELETED", levelRow.get("ISDELETED"));
					hashRow.put("DESCRIPTION", levelRow.get("LEVELDESCRIPTION"));
					hashOutput.put(levelRow.get("LEVELID"), hashRow);
				}
			}
		}
		LOGGER.log(Level.FINE, "Details of the LevelID:{0} is as follows {1}", new Object[] { levelID, hashOutput });
		return hashOutput;
	}

	/**
	 * Builds the same map shape as the single-level overload but without DESCRIPTION, adding
	 * entries in the order getRows yields them. An empty table gives only a Failure status.
	 */
	public LinkedHashMap getLevelDetails() throws Exception {
		LinkedHashMap hashOutput = new LinkedHashMap();

		DataObject levelDO = getAllLevelDO();
		if (levelDO.isEmpty()) {
			hashOutput.put("OPERATIONSTATUS", "Failure");
			hashOutput.put("MESSAGE", "No detail is available for Level.");
		} else {
			hashOutput.put("OPERATIONSTATUS", "Success");
			hashOutput.put("MESSAGE", "Level details fetched successfully");

			for (Iterator itr = levelDO.getRows("LevelDefinition"); itr.hasNext();) {
				LinkedHashMap hashRow = new LinkedHashMap();
				Row row = (Row) itr.next();
				hashRow.put("ID", row.get("LEVELID"));
				hashRow.put("NAME", row.get("LEVELNAME"));
				hashRow.put("ISDELETED", row.get("ISDELETED"));
				hashOutput.put(row.get("LEVELID"), hashRow);
			}
		}
		// Logs the whole result map at INFO on every call.
		LOGGER.log(Level.INFO, "Level detail is as follows: {0}", hashOutput);
		return hashOutput;
	}

	/**
	 * Returns the key that SDUtil.getKeyForValue finds for name in the table from
	 * levelDefinition(currentLevelId, false).
	 */
	public Long getLevelId(String name, Long currentLevelId) throws Exception {
		return SDUtil.getInstance().getKeyForValue(
				WorkOrderUtil.getInstance().levelDefinition(currentLevelId, false), name);
	}

	/**
	 * Returns null when levelId is null or is not a key in the level table read with selectAll.
	 * The id is written as a string, so level 2 named "Tier 2" becomes {"id":"2","name":"Tier 2"}.
	 */
	public JSONObject getLevelAsJSON(Long levelId, Boolean selectAll) throws Exception {
		JSONObject levelObj = null;
		if (levelId != null) {
			Hashtable levelHash = WorkOrderUtil.getInstance().levelDefinition(null, selectAll);
			if (levelHash.containsKey(levelId)) {
				levelObj = new JSONObject().put("id", levelId.toString()).put(
						"name", levelHash.get(levelId));
			}
		}
		return levelObj;
	}
	
	/**
	 * Builds a v3 list request for levels whose name equals levelName, asking only for the id
	 * field and a single row. It returns that row's id, or null when the array is null or empty.
	 */
	public Long getLevelId(String levelName) throws Exception {
		JSONObject searchCriteria = new JSONObject();
		searchCriteria.put("field", "name");
		searchCriteria.put("condition", "eq");
		searchCriteria.put("value", levelName);
		searchCriteria.put("logical_operator", "and");

		JSONObject listInfo = new JSONObject().put("search_criteria", searchCriteria);
		listInfo.put("fields_required", new JSONArray(new String[] { "id" }));
		listInfo.put("row_count", 1);

		JSONArray levels = SDPAPIUtil.getJSONArrayForEntity("level", listInfo, null, true, false);
		if (levels != null && !levels.isEmpty()) {
			return levels.getJSONObject(0).getLong("id");
		}
		return null;
	}
}
