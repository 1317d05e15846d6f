/*
 * Validates the item list of a checklist as a whole after the base validation: on add always, and
 * on update when checklist_items is among the changed fields and present in the input. The column
 * aliases of the Checklist_Fields table are loaded once. Each item must carry a udf_field whose id
 * is one of those aliases, with no udf used twice. Each item also needs an order from 1 to the
 * number of items, with no order repeated, so the orders of n items are exactly 1 to n.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChecklistValidator extends DefaultEntityValidator {

	private static Logger logger = Logger.getLogger(ChecklistValidator.class.getName());
	public ChecklistValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req) throws Exception {
		boolean valid = super.validate(diff, currentBean, req);
		ArrayList<Integer> checklist_itemorderList = new ArrayList<Integer>();
		ArrayList<Long> udfidList = new ArrayList<Long>();
		DataObject caObj = null;
		Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Checklist_Fields",
				QueryConstants.EQUAL);
		caObj = DataAccessUtil.getInstance().get("ColumnAliases", crit);
		// A missing alias set is reported as a bad udf_field before any item is read.
		if(caObj == null) {
			throw new SDPAPIException("sdp.checklist.not.checklistudf", 4001,
					"udf_field");
		}
		
		if (APIContext.getAPIRequest().operation.equals(EntityOperation.ADD)) {
			logger.log(Level.FINE, "ChecklistBean Validating in Checklist Add");
			
			EntityBeanObject inputJSON = req.inputData.getCurrentBeanObject();
			JSONArray jsonData = inputJSON.getJSONArray("checklist_items");

			// Each item is checked in a fixed order: udf present, udf known, udf unique, order
			// present, order in range, order unique. The first failure ends validation.
			for (int i = 0; i < jsonData.length(); i++) {
				JSONObject jObj = jsonData.getJSONObject(i);
				if (!jObj.has("udf_field")) {
					throw new SDPAPIException("sdp.checklist.udf.present", 4012, "udf_field");
				}
				JSONObject udfObj = jObj.getJSONObject("udf_field");
				Long udfid = udfObj.getLong("id");

				Criteria crit2 = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), udfid,
						QueryConstants.EQUAL);
				Row row1 = caObj.getRow("ColumnAliases", crit2);

				if (row1 == null) {
					throw new SDPAPIException("sdp.checklist.not.checklistudf", 4001,
							"udf_field");
				}
				if (udfidList.contains(udfid)) {
					throw new SDPAPIException("sdp.checklist.duplicate.udf", 4008,
							"udf_field");
				}
				udfidList.add(udfid);

				if (!jObj.has("order")) {
					throw new SDPAPIException("sdp.checklist.checklistorder.present", 4012,
							"order");
				}

				// order is read through toString, so both numeric and string JSON values are
				// parsed. Example with 3 items: orders 2, 1, 3 pass; 1, 2, 4 fail the range check;
				// 1, 1, 3 fail as duplicates.
				int checklist_itemorder = Integer.parseInt(jObj.get("order").toString());
				if (checklist_itemorder < 1 || checklist_itemorder > jsonData.length()) {
					throw new SDPAPIException("sdp.checklist.checklistorder.inconsistent", 4001,
							"order");
				}

				if (checklist_itemorderList.contains(checklist_itemorder)) {
					throw new SDPAPIException("sdp.checklist.duplicate.checklistorder",
							4008, "order");
				}
				checklist_itemorderList.add(checklist_itemorder);
			}
		} else if (APIContext.getAPIRequest().operation.equals(EntityOperation.UPDATE)  && diff.containsKey("checklist_items")) {
			
			logger.log(Level.FINE, "ChecklistBean Validating in Checklist Update");
			EntityBeanObject inputJSON = req.inputData.getCurrentBeanObject();
			
			if (inputJSON.has("checklist_items")) {
				JSONArray jsonData = inputJSON.getJSONArray("checklist_items");

				for (int i = 0; i < jsonData.length(); i++) {
					JSONObject jObj = jsonData.getJSONObject(i);

					if (!jObj.has("udf_field")) {
						throw new SDPAPIException("sdp.checklist.udf.present", 4012,
								"udf_field");
					}
					JSONObject udfObj = jObj.getJSONObject("udf_field");
					Long udfid = udfObj.getLong("id");

					Criteria crit2 = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), udfid,
							QueryConstants.EQUAL);
					Row row1 = caObj.getRow("ColumnAliases", crit2);

					if (row1 == null) {
						throw new SDPAPIException("sdp.checklist.not.checklistudf", 4001,
								"udf_field");
					}
					if (udfidList.contains(udfid)) {
						throw new SDPAPIException("sdp.checklist.duplicate.udf", 4008,
								"udf_field");
					}
					udfidList.add(udfid);
					if (!jObj.has("order")) {
						throw new SDPAPIException("sdp.checklist.checklistorder.present",
								4012, "order");
					}

					int checklist_itemorder = Integer.parseInt(jObj.get("order").toString());
					if (checklist_itemorder < 1 || checklist_itemorder > jsonData.length()) {
						throw new SDPAPIException("sdp.checklist.checklistorder.inconsistent", 4012,
								"order");
					}

					if (checklist_itemorderList.contains(checklist_itemorder)) {
						throw new SDPAPIException("sdp.checklist.duplicate.checklistorder",
								4008, "order");
					}
					checklist_itemorderList.add(checklist_itemorder);
				}
			}
		}
		return valid;
	}

}
