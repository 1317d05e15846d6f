/*
 * Validates a single checklist item against the other items of its checklist, after the base
 * validation has run. The checklist id comes from the parent entity in the navigation path, or
 * otherwise from the checklist object in the input, and subrequests skip these checks. On update,
 * a changed order must lie within the current item count, and the checklist or udf_field may not
 * change. On add, the udf field must not already be used in the checklist and must be a
 * Checklist_Fields column alias, and the order may be one past the current count.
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
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ChecklistItemValidator extends DefaultEntityValidator {

	private static Logger logger = Logger.getLogger(ChecklistItemValidator.class.getName());

	public ChecklistItemValidator(Entity entity) {
		super(entity);
		
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req)
			throws Exception {

		// The base validation runs first and its result is returned unchanged; the checks below
		// can only add exceptions.
		boolean valid = super.validate(diff, currentBean, req);
		EntityBeanObject inputJSON = req.inputData.getCurrentBeanObject();
		Object operationName = APIContext.getAPIRequest().operation;
	
		Long checklistid = null;
		NavigationInfo navigationInfo = req.navigationInfo;
		if(navigationInfo != null && navigationInfo.getParentEntity() != null) {
			checklistid = navigationInfo.getParentId();
		}else {
		
			// getJSONObject throws when the input has no checklist object, so a top-level call
			// without one fails here.
			JSONObject checklistObj = inputJSON.getJSONObject("checklist");
			checklistid = checklistObj.getLong("id");
		}
		// All items of the checklist are loaded once. The same result serves the item count and
		// the duplicate udf lookup on add.
		if (checklistid != null && !req.isSubRequest()) {
			DataObject freeCLIDO2 = null;
			Criteria crit = new Criteria(Column.getColumn("ChecklistItem", "CHECKLISTID"), checklistid,
					QueryConstants.EQUAL);
			freeCLIDO2 = DataAccessUtil.getInstance().get("ChecklistItem", crit);
			int total_rowCount = freeCLIDO2.size("ChecklistItem");
			if (total_rowCount < 0) {
				total_rowCount++;
			}
			
			if(diff != null && !diff.isEmpty() && operationName.equals(EntityOperation.UPDATE)) {
				logger.log(Level.FINE, "ChecklistItem Validating in Update");
				
				// Example: with 3 items, an update may set order to 1, 2 or 3, while 0 or 4 fails.
				if(diff.containsKey("order")) {
					int checklist_itemorder = Integer.parseInt(inputJSON.optString("order"));
					if(checklist_itemorder < 1 || checklist_itemorder > total_rowCount) {
						throw new SDPAPIException("sdp.checklist.checklistorder.constraint", 4001, "order");
					}
				}
				if(diff.containsKey("checklist") || diff.containsKey("udf_field")) {
					throw new SDPAPIException("sdp.checklist.udf.update", 4001);
				}
			}else if (operationName.equals(EntityOperation.ADD)) {
				
				
				logger.log(Level.FINE, "ChecklistItem Validating in Add");
				
				// udf_field with an id is required on add.
				JSONObject udfObj = inputJSON.getJSONObject("udf_field");
				Long udfid = udfObj.getLong("id");
				Criteria crit2 = new Criteria(Column.getColumn("ChecklistItem", "COLUMNALIASESID"), udfid,
						QueryConstants.EQUAL);
				Row row1 = freeCLIDO2.getRow("ChecklistItem", crit2);
	
				if (row1 != null) {
					throw new SDPAPIException("sdp.checklist.duplicate.udf", 4008,
							"udf_field");
				}
	
				DataObject caObj = null;
				// Only column aliases of the Checklist_Fields table may back a checklist item.
				Criteria crit3 = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Checklist_Fields",
						QueryConstants.EQUAL);
				Criteria crit4 = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), udfid,
						QueryConstants.EQUAL);
				caObj = DataAccessUtil.getInstance().get("ColumnAliases", crit3);
				row1 = caObj.getRow("ColumnAliases", crit4);
	
				if (row1 == null) {
					throw new SDPAPIException("sdp.checklist.not.checklistudf", 4001,
							"udf_field");
				}
		
				int checklist_itemorder = Integer.parseInt(inputJSON.optString("order"));
				// The new item counts toward the total, so with 3 existing items order 4 appends
				// and order 5 fails.
				total_rowCount++;
	
				if (checklist_itemorder < 1 || checklist_itemorder > total_rowCount) {
					throw new SDPAPIException("sdp.checklist.checklistorder.constraint", 4001,
							"order");
				}
			}
		}
		return valid;
	}

}
