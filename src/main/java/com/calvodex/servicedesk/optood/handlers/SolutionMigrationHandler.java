/*
 * Prepares solution records for migration and lists solutions whose expiry and review dates break
 * the rule that expiry must come after review. The transform runs the parent transform first.
 * Then, only for the "solution" entity, it patches fields in place and returns the same object.
 * Prevalidation queries SolutionInfo joined to Solution and reports one entry per matching
 * solution, with the solution's title.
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SolutionMigrationHandler extends DefaultEntityMigrationHandler {
	
	private static Logger logger = Logger.getLogger(SolutionMigrationHandler.class.getName());

	public SolutionMigrationHandler() {
		logger.log(Level.INFO, "SolutionMigrationHandler instantiated"); // NO I18N
	}
	
	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		// The parent transform runs first, so the edits below work on its output.
		entityData = super.getTransformedEntityData(entityData);
		if ("solution".equals(entityName)) {
			JSONObject entityJSON = (JSONObject) entityData.get(entityName); // NO I18N
			// An empty description becomes "dummy". A description key that is absent is not added.
			if (entityJSON.has("description") && entityJSON.get("description").toString().equals("")) { // NO I18N
				entityJSON.put("description", "dummy"); // NO I18N
			}			
			// Attachments are dropped from the solution payload.
			if (entityJSON.has("attachments")) { // NO I18N
				entityJSON.remove("attachments"); // NO I18N
			}
			// The id is copied into a wrapper object, for example id 42 gives display_id {"value":
			// 42}.
			if (entityJSON.has("id")) { // NO I18N
				JSONObject displayJSON = new JSONObject();
				displayJSON.put("value", entityJSON.get("id")); // NO I18N
				entityJSON.put("display_id", displayJSON); // NO I18N
			}
			if (entityJSON.has("review_date")) { // NO I18N
				// Only the review_days key is stripped. The rest of the review_date object is put
				// back unchanged, and expiry_date below is handled the same way with expiry_days.
				JSONObject reviewJson = entityJSON.getJSONObject("review_date"); // NO I18N
				if (reviewJson.has("review_days")) { // NO I18N
					reviewJson.remove("review_days"); // NO I18N
				}
				entityJSON.put("review_date", reviewJson); // NO I18N
			}
			if (entityJSON.has("expiry_date")) { // NO I18N
				JSONObject expiryJson = entityJSON.getJSONObject("expiry_date"); // NO I18N
				if (expiryJson.has("expiry_days")) { // NO I18N
					expiryJson.remove("expiry_days"); // NO I18N
				}
				entityJSON.put("expiry_date", expiryJson); // NO I18N
			}
		}
		return entityData;

	}
	
	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception{
		// These field names of the solution are returned as the handler's safe-string fields.
		ArrayList<String> list = new ArrayList<String>();
		
		list.add("name"); // NO I18N
		list.add("title"); // NO I18N
		list.add("keywords"); // NO I18N
		list.add("operation_comment"); // NO I18N
		return list;
	}
	
	@Override
	public JSONArray getPreValidationResults() throws Exception {
		JSONArray toReturnArray = new JSONArray();
			
	    	// This value is the operand of two of the three ANDed conditions, one on each date
	    	// column; the first condition compares EXPIRY_DATE against REVIEW_DATE.
	    	long minDateVal = -1;
	    	SelectQuery sql = new SelectQueryImpl(Table.getTable("SolutionInfo")); // NO I18N
            sql.addSelectColumn(Column.getColumn("SolutionInfo", "SOLUTIONID")); // NO I18N
            sql.addSelectColumn(Column.getColumn("SolutionInfo", "REVIEW_DATE")); // NO I18N
            sql.addSelectColumn(Column.getColumn("SolutionInfo", "EXPIRY_DATE")); // NO I18N
            
            sql.addSelectColumn(Column.getColumn("Solution", "SOLUTIONID")); // NO I18N
            sql.addSelectColumn(Column.getColumn("Solution", "TITLE")); // NO I18N
            
            Criteria criteria = new Criteria(Column.getColumn("SolutionInfo", "EXPIRY_DATE"), Column.getColumn("SolutionInfo", "REVIEW_DATE"), 6);
        	criteria = criteria.and(Column.getColumn("SolutionInfo", "EXPIRY_DATE"), minDateVal, 5);
        	criteria = criteria.and(Column.getColumn("SolutionInfo", "REVIEW_DATE"), minDateVal, 5);
        	sql.setCriteria(criteria);
        	
        	// The join fetches Solution rows alongside SolutionInfo so the title can be reported.
        	sql.addJoin(new Join("SolutionInfo", "Solution", new String[]{"SOLUTIONID"}, new String[]{"SOLUTIONID"}, 1));
            
            DataObject dObj = DataAccessUtil.getInstance().get(sql);
            // Nothing is reported unless both tables came back in the DataObject, and an empty
            // result gives an empty array.
            if ( dObj != null && dObj.containsTable("SolutionInfo") && dObj.containsTable("Solution")){
            	Iterator itr = dObj.getRows("SolutionInfo");
            	while ( itr.hasNext()){
            		 Row row = (Row) itr.next();
                     // The title is found in the already-fetched DataObject by SOLUTIONID, with no
                     // second query.
                     Row titleRow =  dObj.getRow("Solution", new Criteria(Column.getColumn("Solution", "SOLUTIONID"), row.get("SOLUTIONID"), 0)); // NO I18N

                     JSONObject jObj = new JSONObject();
                     // Each report entry carries the id, the entity name, a fixed field label, the
                     // title and a fixed message.
                     jObj.put("entity_id", row.getLong("SOLUTIONID")); // NO I18N
                     jObj.put("entity", entityName); // NO I18N
                     jObj.put("field_name", "ExpiryDate and ReviewDate");
                     jObj.put("entity_title", titleRow.get("TITLE")); // NO I18N
				 	 jObj.put("message", "Solution Expiry date should be greater than the Review date.");
				 	 toReturnArray.put(jObj);
            	}
            }
            
            return toReturnArray;
		
	} 
	
}
