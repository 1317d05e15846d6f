package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.servicedesk.utils.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAPIUtil
{
	/**
	 * Rewrites site criteria in place, then rebuilds the search rule from the rewritten list. A
	 * single search_criteria object is wrapped in a one-element array, so the rule always gets an
	 * array.
	 */
	public void modifySiteCriteriaForGroupAllowedValues(APIRequest request, Entity woEntity) throws Exception
	{
		JSONObject listInfo = request.inputData.listInfoObj.getListInfo();
		JSONArray criteriaIndex = new JSONArray();
		if(listInfo.has("search_criteria")) 
		{
			/**
			 * search_criteria check
			 */
			if(listInfo.get("search_criteria") instanceof JSONArray)
			{
				criteriaIndex = (JSONArray) listInfo.get("search_criteria");
			} 
			else if(listInfo.get("search_criteria") instanceof JSONObject)
			{
				criteriaIndex.put((JSONObject) listInfo.get("search_criteria"));
			}
			
			// Only top-level criteria and their direct children are rewritten. Deeper nested
			// children keep their original site values.
			for(int i=0; i<criteriaIndex.length(); i++) 
			{
				JSONObject criteriaObj = criteriaIndex.getJSONObject(i);
				getModifiedRefferedSiteCriteriaObject(request, criteriaObj);
				if(criteriaObj.has("children")) 
				{
					JSONArray searchArray = new JSONArray();
					if(criteriaObj.get("children") instanceof JSONArray) {
						searchArray = (JSONArray) criteriaObj.get("children");
					} 
					else if(criteriaObj.get("children") instanceof JSONObject) 
					{
						searchArray.put((JSONObject) criteriaObj.get("children"));
					}
					for(int m=0; m<searchArray.length(); m++) 
					{
						JSONObject searchObj = searchArray.getJSONObject(m);
						getModifiedRefferedSiteCriteriaObject(request, searchObj);
					}
				}
			}
				
			// A rule is built only when search_criteria is present. Otherwise the existing search
			// rule is left unchanged.
			Rule rule = RuleParser.getRule(criteriaIndex, new EntityRuleValidator(woEntity, null));
			request.inputData.listInfoObj.setSearchRule(rule);
		}
	}
	
	/**
	 * Returns null when the value is null, the text "null", an unknown site name, or a JSON object
	 * without "id".
	 */
	private Long getRefferedSiteIDValue(String field, String value, APIRequest request) throws Exception
	{
		Long refferedSiteID = null;
		// A site name is first turned into its site ID, so the lookup below always receives a
		// numeric value.
		if("site.name".equals(field))
		{
			Long siteID = AssetUtil.getInstance().getSiteId(value);
			value = siteID != null ? siteID.toString() : null;
		}
		if(!"null".equals(value) && value !=null )
		{
			// JSON object values are unpacked only under a request_maintenance parent. Anywhere
			// else the raw text must parse as a long.
			if(JSONUtil.isJSONObjectString(value) && request.navigationInfo.getParentEntity().getName().equals("request_maintenance"))
			{
				JSONObject sitevalues = new JSONObject(value);
				if(!sitevalues.has("id"))
				{
					return refferedSiteID;
				}
				value = sitevalues.getString("id");
			}
			refferedSiteID = AdminOperationalUtil.getInstance().getReferedSiteID(Long.parseLong(value), 4);
		}
		return refferedSiteID;
	}
	
	private void getModifiedRefferedSiteCriteriaObject(APIRequest request, JSONObject criteriaObj) throws Exception
	{
		String field = criteriaObj.opt("field").toString();
		String valueInString = null;
		// Any field containing "site" is handled, including "site.name".
		if(field.indexOf("site") > -1)
		{
			if(criteriaObj.has("value"))
			{
				valueInString= criteriaObj.opt("value").toString();
				if(valueInString == null || "null".equals(valueInString))
				{
					criteriaObj.put("value", JSONObject.NULL);
				}
				else
				{
					Long refferedSiteID = getRefferedSiteIDValue(field, valueInString, request);
					if(refferedSiteID != null)
					{
						criteriaObj.put("value", refferedSiteID);
					}
					else
					{
						criteriaObj.put("value", JSONObject.NULL);
					}
				}
			}
			else if(criteriaObj.has("values"))
			{
				if(JSONObject.NULL.equals(criteriaObj.opt("values")))
				{
					criteriaObj.put("value", JSONObject.NULL);
				}
				else
				{
					// A non-null "values" must be a JSON array here.
					JSONArray value = (JSONArray) criteriaObj.opt("values");
					JSONArray newValueArr = new JSONArray();
					for(int l=0; l < value.length(); l++) {
						// A JSON null element becomes the text "null", so it stays null in the
						// output.
						valueInString = value.optString(l);
						if(valueInString == null || "null".equals(valueInString))
						{
							newValueArr.put(JSONObject.NULL);
						}
						else
						{
							Long refferedSiteID = getRefferedSiteIDValue(field, valueInString, request);
							if(refferedSiteID != null)
							{
								newValueArr.put(refferedSiteID);
							}
							else
							{
								newValueArr.put(JSONObject.NULL);
							}
						}
					}
					criteriaObj.put("values", newValueArr);
				}
			}
			// The field is renamed only after its values have been resolved, because the name
			// lookup above depends on "site.name".
			criteriaObj.put("field", "site");
		}
	}
	
	protected void addMSPHistoryForNotification(DataObject columnsDO, Row currentHistoryRow) throws Exception
	{
	  
	}
	
	/**
	 * Returns an empty object when the work order has no owner or the query fails. Errors are
	 * printed, not thrown.
	 */
	public JSONObject getTechnicianDetails(Long workorderID)
	{
		JSONObject responseObject = new JSONObject();
		try {
			SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
			String[] to = {"OWNERID"};
			String[] from = {"USER_ID"};
			Join userJoin = new Join("WorkOrderStates", "AaaUser", to, from, 1);
			selectQuery.addJoin(userJoin);
			Criteria crit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), workorderID, 0);
			selectQuery.setCriteria(crit);
		
			selectQuery.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
			selectQuery.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
			selectQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			selectQuery.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
			
			DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
			
			if(dataObject.containsTable("AaaUser"))
			{
				Row userRow = dataObject.getFirstRow("AaaUser");
				
				if (userRow != null) 
				{
					Long userID = (Long)userRow.get("USER_ID");
					String firstName = (String)userRow.get("FIRST_NAME");
					responseObject.put("id", userID);
					responseObject.put("name", firstName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return responseObject;
	}
}
