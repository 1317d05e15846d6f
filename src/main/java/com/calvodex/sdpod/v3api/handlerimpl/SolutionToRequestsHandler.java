/*
 * Handles the many-to-many link between solutions and requests. A caller must pass the base
 * authorization and hold the ViewRequests role. The query spans SolutionToRequest, Solution,
 * WorkOrder, AaaUser and SDUser and starts with no columns. The selected columns are then chosen
 * field by field from the relationship's fields. After the base class converts rows to JSON, each
 * row is kept only if the user may access its request.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SolutionToRequestsHandler extends MtoNRelationshipHandlerImpl {

	private static final Logger LOGGER = Logger.getLogger(SolutionToRequestsHandler.class.getName());

	public SolutionToRequestsHandler(ManyToManyRelationship relationship) {
		super(relationship);
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info,JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		boolean isAuthorized = super.isAuthorized(info,definedRoles, eob, apiRequest);
		// Both conditions are required; failing either returns false.
		if(isAuthorized && ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")){
			return true;
		}
		return false;
    }
	
	protected void addSelectColumns(SelectQuery query, ListInfo info)
			throws Exception {
		try {
			APIContext.getAPIRequest();
			info.getSortField();
			List<Field> fields = EntityFields
					.getFields(relationship);
			if (fields != null) {
				Iterator itr = fields.iterator();

				while (itr.hasNext()) {
					Field field = (Field) itr.next();
					// For a request reference, partial fields of the request entity are appended
					// under the field's own name instead of a single column.
					if (field.getRefEntity()!=null && field.getRefEntity().getName().equals("request")) {
						appendRefEntityPartialFields(query, field.getRefEntity(), field.getName());
					}else if (field.getRefEntity()!=null && field.getRefEntity().getName().equals("technician")) {
						// A technician reference always maps to AaaUser's USER_ID and FIRST_NAME
						// under the fixed associated_by aliases, whatever the field is called.
						query.addSelectColumn(Column.getColumn("AaaUser","USER_ID", "associated_by#id"));
						query.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME", "associated_by#name"));
					}else if (field.getRefEntity()!=null && field.getRefEntity().getName().equals("solution")) {
						// A solution reference selects only the field's own column, aliased as
						// solution#id.
						query.addSelectColumn(Column.getColumn(field.getTableName(),field.getColumnName(),"solution#id"));
					}
					else {
						// All other fields are selected from their own table and column, aliased
						// by field name.
						query.addSelectColumn(Column.getColumn(field.getTableName(),field.getColumnName(),field.getName()));
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			// The original exception is only logged. The rethrown exception carries a fixed
			// message and no cause.
			throw new Exception("Exception occured while adding columns");
		}
	}
	
    protected SelectQuery getSelectQuery() throws Exception {
        ArrayList<String> tablesList = new ArrayList<String>();
        tablesList.add("SolutionToRequest");
        tablesList.add("Solution");
        tablesList.add("WorkOrder");
        tablesList.add("AaaUser");
        tablesList.add("SDUser");
        // Columns are added later by addSelectColumns.
        return SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(tablesList);
    }
	
	@Override
	public JSONArray convertToJSONArray(APIRequest apiRequest,
			SelectQuery query, ManyToManyRelationship relationship,
			ListInfo listInfo) throws Exception {
		JSONArray responseArr = super.convertToJSONArray(apiRequest, query, relationship, listInfo);
		JSONArray modifiedResponseArr = new JSONArray();
		for(Object response : responseArr){
			JSONObject responseObj = (JSONObject) response;
			// Checks each row's request id against the user's access. A row lacking a request
			// object makes getJSONObject throw, and rows that fail the check are dropped from the
			// result.
			if(WorkOrderUtil.getInstance().checkUserAccessPersmission(responseObj.getJSONObject("request").getLong("id"))){
				modifiedResponseArr.put(responseObj);
			}
		}
		return modifiedResponseArr;
	}
}
