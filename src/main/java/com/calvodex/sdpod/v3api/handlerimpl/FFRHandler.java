/*
 * Serves the field-and-form rule entities through the admin entity handler pipeline, narrowing the
 * inherited list, search, history and permission behaviour. A list request runs in two steps that
 * share state on the current APIRequest: applyScopingRulesForSelectQuery reads the module and
 * request template from the list_info search criteria, fetches and reshapes the matching rules,
 * and stores them as the "rules" and "module" transient values. getSearchCriteria then reads
 * "module" back, so it depends on the scoping step having run first in the same request. History
 * reads are filtered by the module from the request body, and page-script history is limited to
 * the SDAdmin role.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FFRHandler extends AdminEntityHandler
{

	public FFRHandler(Entity entity)
	{
		super(entity);
	}

	private static Logger logger = Logger.getLogger(FFRHandler.class.getName());

	@Override
	/**
	 * Overriding super method to add sort columns only for the entities ffr_criteria and ffr_action.
	 */
	protected SelectQuery getSelectQueryForPartialData(Entity referringEntity,Field referringField,List<String> partialFieldsRequired) throws Exception
	{
		// The parent query is kept as is, and a sort column is added only for the ffr_criteria and
		// ffr_action entities, so their child rows come back in ascending id order. For any other
		// entity sortColumns stays null and the query is returned unchanged.
		SelectQuery query=super.getSelectQueryForPartialData(referringEntity, referringField, partialFieldsRequired);
		List<SortColumn> sortColumns=null;
		if("ffr_criteria".equals(entity.getName()))
		{
			// The query's existing sort columns are reused as the base list, with an empty list
			// when it has none, so the new column is added after them.
			sortColumns=query.getSortColumns();
			if(sortColumns==null)
			{
				sortColumns=new ArrayList<>();
			}
			sortColumns.add(new SortColumn(Column.getColumn("RuleCriteriaMap", "RULECRITERIAID"),true));
		}
		if("ffr_action".equals(entity.getName()))
		{
			sortColumns=query.getSortColumns();
			if(sortColumns==null)
			{
				sortColumns=new ArrayList<>();
			}
			sortColumns.add(new SortColumn(Column.getColumn("RuleActionsMap", "RULEACTIONID"),true));
		}
		if(sortColumns!=null)
		{
			query.addSortColumns(sortColumns);
		}
		return query;
	}

	@Override
	public Criteria getHistoryFilterCriteria(ListInfo input, Long entityId, NavigationInfo navigationInfo) throws Exception
	{
		Criteria crit = super.getHistoryFilterCriteria(input, entityId, navigationInfo);
		return crit;
	}

	@Override
	protected boolean isHistoryToBeCapturedForDelete()
	{
		// Returning true makes deletions of these rules produce history records as well.
		return true;
	}

	@Override
	protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception
	{
		Criteria crit = super.getHistoryScopeCriteria(navigationInfo);
		// getString throws when the request body has no "module" key, so history calls must always
		// send one.
		JSONObject inputData = APIContext.getAPIRequest().inputData.getInputJSON();
		Criteria categoryCrit = new Criteria(Column.getColumn("AdminAuditHistory", "MODULE"), inputData.getString("module"), QueryConstants.EQUAL);
		return SDPAPIUtil.mergeCriteria(crit, categoryCrit);// We need to filter the history logs by the given module
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
	{
		boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		if (!isAuthorized)
		{
			return isAuthorized;
		}
		String operationName = apiRequest.convenienceOperationName;

		// Only the three history operations are checked further, and only after the parent check
		// has passed; every other operation that passes the parent check is allowed.
		if (operationName != null && (operationName.equals("history") || operationName.equals("get_performed_by_for_history") || operationName.equals("get_records_for_history")))
		{
			String module = apiRequest.inputData.getInputJSON().getString("module");
			// Any module whose name contains "pagescript" needs the SDAdmin role, so a non-admin
			// is refused page-script history even when the parent check allowed the call.
			if (module.contains("pagescript"))
			{
				if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
				{
					return false;
				}
			}
		}
		return true;
	}

	@Override
	protected Object transformHistoryDiffRow(Row historyDiffRowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception
	{
		// Changes to the "name" field return null instead of going to the parent transform; every
		// other field is handled by the parent.
		if (fieldOrColumnName.equals("name")){
			return null;
		}
		return super.transformHistoryDiffRow(historyDiffRowData, operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
	}

	@Override
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception
	{
		Criteria cri=super.getSearchCriteria(input, sq);
		APIRequest apiRequest = APIContext.getAPIRequest();
		Long currUserId=apiRequest.userId;
		// This is the module that applyScopingRulesForSelectQuery stored earlier in the same
		// request. If that step did not run, or found no module, the value is null and the request
		// fails with 4001 below.
		String module = (String)APIContext.getAPIRequest().getTransientValue("module");
		if(module!=null) {
			// Rules of type 3 for the same module and the current helpdesk are OR-ed in, so they
			// match in addition to whatever the parent search criteria selected.
			cri=cri.or(new Criteria(Column.getColumn("RULEDATA", "RULETYPE"), 3, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("RULEDATA", "MODULE"), module, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("RULEDATA", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL)));
		}
		// Mobile clients only see rules meant for their own user type: a technician loses rules
		// whose USERTYPE is Requester, and a requester loses those whose USERTYPE is Technician.
		if(UserAdminUtil.getInstance().isTechnician(currUserId) && apiRequest.isFromMobileClient()) {
			cri = cri.and(new Criteria(Column.getColumn("RULEDATA", "USERTYPE"), "Requester", QueryConstants.NOT_EQUAL));
		}else if(UserAdminUtil.getInstance().isRequester(currUserId) && apiRequest.isFromMobileClient()) {
			cri = cri.and(new Criteria(Column.getColumn("RULEDATA", "USERTYPE"), "Technician", QueryConstants.NOT_EQUAL));
		}
		if(apiRequest.isFromMobileClient()) {
			cri = cri.and(new Criteria(Column.getColumn("RULEDATA", "ISENABLED"), true, QueryConstants.EQUAL));
		}
		// Only INCIDENT and SERVICE (compared case-insensitively) are accepted, and any other
		// value, including null, throws 4001. SERVICE also needs the service catalog module to be
		// enabled, otherwise the request fails with 7001.
		if("INCIDENT".equalsIgnoreCase(module) || "SERVICE".equalsIgnoreCase(module)){
			if(apiRequest.isFromMobileClient()) {
				cri = cri.and(new Criteria(Column.getColumn("RULEDATA", "MODULE"), module, QueryConstants.EQUAL));
			}
			if("SERVICE".equalsIgnoreCase(module) && !ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()){
				throw new SDPAPIException("api.validation.request.operation.update.unauthorised", 7001);
			}
		}else{
			throw new SDPAPIException(4001);
		}
		return cri;
	}

	@Override
	protected void handleSortField(ListInfo input,SelectQuery query) throws Exception
	{
		// The requested sort is not used: rules are always ordered by RULETYPE descending.
		query.addSortColumn(new SortColumn(Column.getColumn("RuleData", "RULETYPE"), false));

	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query,APIRequest apiRequest) throws Exception
	{
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		// The rules are reshaped only when the request has a context parameter; otherwise only the
		// parent scoping applies.
		if(apiRequest.inputData.getContextParam()!=null)
		{
			JSONObject rules=new JSONObject();
			JSONArray search_criteria = apiRequest.inputData.getListInfoJSON().optJSONArray("search_criteria");
			String module=null;
			String req_temp=null;
			String applies_to="all";
			int searchCriteriaLen = search_criteria.length();
			// When a field appears more than once, the last matching search entry wins, and only
			// the first value of each entry is used.
			for(int i = 0; i < searchCriteriaLen; i++) {
				if("module".equals(search_criteria.optJSONObject(i).optString( "field"))) module = search_criteria.optJSONObject(i).optJSONArray("values").optString(0);
				if("request_templates.id".equals(search_criteria.optJSONObject(i).optString( "field"))) req_temp = search_criteria.optJSONObject(i).optJSONArray("values").optString(0);
			}
			if(module!=null) {
				// The raw result maps some key to an array of rules, and each rule carries RULEID,
				// CRITERIAS and ACTIONS. Each rule is rebuilt as {"criteria": [...], "actions":
				// [...]} and stored under its RULEID.
				JSONObject itrRules=getRulesObjectFromWOTemplateUtil(module,req_temp,applies_to,search_criteria);
				Iterator<?> keys=itrRules.keys();
				while(keys.hasNext())
				{
					String key=(String) keys.next();
					JSONArray ruleList=itrRules.optJSONArray(key);
					int ruleListLen = ruleList.length();
					for(int i=0;i<ruleListLen;i++)
					{
						JSONArray newCritArray=new JSONArray();
						JSONArray newActionArray=new JSONArray();
						if(ruleList.optJSONObject(i).has("CRITERIAS")){
							JSONArray oldCritArray=ruleList.optJSONObject(i).optJSONArray("CRITERIAS");
							int oldCritArrayLen = oldCritArray.length();
							for(int j=0;j<oldCritArrayLen;j++)
							{
								JSONObject newCriteriaObj = new JSONObject();
								newCriteriaObj.put("field", oldCritArray.optJSONObject(j).optString("FIELDID"));
								newCriteriaObj.put("condition", oldCritArray.optJSONObject(j).optString("CONDITION"));
								newCriteriaObj.put("logical_operator", oldCritArray.optJSONObject(j).optString("OPERATOR"));
								newCriteriaObj.put("id", oldCritArray.optJSONObject(j).optString("ID"));
								JSONArray valueArray=oldCritArray.optJSONObject(j).optJSONArray("VALUES");
								int valueArrayLen = valueArray.length();
								// Each value becomes its own criterion entry. For example, FIELDID
								// priority with VALUES ["High","Low"] gives two entries that share
								// field, condition, operator and id, with values "High" and then
								// "Low". The object is copied through toMap because newCriteriaObj
								// is overwritten on each pass.
								for(int k=0;k<valueArrayLen;k++)
								{
									newCriteriaObj.put("values", valueArray.getString(k));
									newCritArray.put(new JSONObject(newCriteriaObj.toMap()));
								}
								// This tests this criterion's values. The literal string "null" is
								// used when this criterion has no values.
								if(valueArrayLen==0){
									newCriteriaObj.put("values","null");
									newCritArray.put(newCriteriaObj);
								}
							}
						}
						if(ruleList.optJSONObject(i).has("ACTIONS")){
							JSONArray oldCritArray=ruleList.optJSONObject(i).optJSONArray("ACTIONS");
							int oldCritArrayLen = oldCritArray.length();
							for(int j=0;j<oldCritArrayLen;j++) {
								JSONObject newCriteriaObj = new JSONObject();
								JSONArray newFieldsArray = new JSONArray();
								JSONArray newValuesArray = new JSONArray();
								newCriteriaObj.put("actionname", oldCritArray.optJSONObject(j).optString("ACTIONTYPE"));
								newCriteriaObj.put("id", oldCritArray.optJSONObject(j).optString("ID"));
								JSONArray oldFieldsArray = oldCritArray.optJSONObject(j).optJSONArray("FIELDS");
								int oldFieldsArrayLen = oldFieldsArray.length();
								// Each field of an action becomes one entry that holds the
								// action's type and id, that field's id and its whole VALUES
								// array. The object is copied for the same reason as with the
								// criteria.
								for (int k = 0; k < oldFieldsArrayLen; k++) {
									newCriteriaObj.put("field", oldFieldsArray.getJSONObject(k).getString("FIELDID"));
									newCriteriaObj.put("values", oldFieldsArray.optJSONObject(k).optJSONArray("VALUES"));
									newActionArray.put(new JSONObject(newCriteriaObj.toMap()));
								}
								// A "null" placeholder entry is added only when the actions array
								// is still empty once this action's fields are done.
								if (newActionArray.length() == 0) {
									newCriteriaObj.put("values", "null");
									newActionArray.put(newCriteriaObj);
								}
							}
						}
						JSONObject newRule=new JSONObject();
						newRule.put("criteria", newCritArray);
						newRule.put("actions", newActionArray);
						rules.put(ruleList.optJSONObject(i).get("RULEID").toString(),newRule);
					}
				}
				// Both values are set only when a module was found. getSearchCriteria reads
				// "module" from here.
				APIContext.getAPIRequest().setTransientValue("rules", rules);
				APIContext.getAPIRequest().setTransientValue("module", module);
			}
		}
	}

	/**
	 * Fetches the rules of the given module and request template.
	 */
	public JSONObject getRulesObjectFromWOTemplateUtil(String module,String req_temp,String applies_to, JSONArray search_criteria) throws Exception{
		// The module is upper-cased, and a missing template id is sent as "-1". The operation name
		// "get_rule" and the applies_to value are passed through unchanged.
		return WOTemplateUtil.getInstance().getRulesObject(module.toUpperCase(), (req_temp==null?"-1":req_temp), "get_rule", applies_to);
	}
}
