/*
 * Adds each business rule group's sites to list responses, but only when the caller asks for the
 * "site" field. initListRendering runs once over the whole result set and gathers the group ids.
 * constructGroupSiteMapping then reads the WFRuleSiteToGroupMapping rows into a map from group id
 * to a JSONArray of {id, name} site objects. It stores that map as the request's transient
 * "siteToGroupMapping" value. transformEntityJSON runs per entity and copies that group's array
 * into "site", so it depends on the list step having run on the same request.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowConstants;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestBusinessRuleGroupTransformer extends EntityTransformer implements WorkFlowConstants{

	public RequestBusinessRuleGroupTransformer(Entity Entity) {
		super(Entity);
        
    }
	@Override
	public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) throws Exception {
		super.initListRendering(apiRequest, resultObj);
		ListInfo input = apiRequest.inputData.getListInfo();
        // Without a required-fields list no mapping is built, so transformEntityJSON later finds
        // no transient map and adds no "site" key.
        if(input.getRequiredFields()==null) {
        	return;
        }
        // Only whether "site" is present matters; the loop breaks after building the mapping, so a
        // repeated "site" entry causes no second query.
        for(String fieldName:input.getRequiredFields()) {
        	if(!"site".equals(fieldName)) {
        		continue;
        	}
        	// The keys are copied because keySet is a live view: removing 0 from it directly would
        	// also drop that entry from resultObj. Id 0 is kept out of the query.
        	Set<Long> groupIdSet = new HashSet<>(resultObj.keySet());
    		groupIdSet.remove(0l);             
    	    Long groupIds[] = groupIdSet.toArray(new Long[0]);
    	    constructGroupSiteMapping(apiRequest,groupIds);  //No I18N
    	    break;
        }		
	}
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo,
			NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		APIRequest apiRequest = APIContext.getAPIRequest();
		// Only list requests with auth info and an existing mapping are touched; a single GET
		// never gets "site" here.
		if (apiRequest.authInfo != null && apiRequest.authInfo.isGetList && apiRequest.getTransientValue("siteToGroupMapping")!=null) { //No I18N
			JSONArray associatedSite = (JSONArray)((HashMap)apiRequest.getTransientValue("siteToGroupMapping")).get(entityJSON.getId()); //No I18N
			// Groups with no mapping rows get no "site" key at all rather than an empty array.
			if( associatedSite!=null && !associatedSite.isEmpty()){
				entityJSON.put("site", associatedSite);
			}
		}
	}
	
	private void constructGroupSiteMapping(APIRequest apiRequest,Long [] groupIds){
		try {
			 SelectQuery query = new SelectQueryImpl(Table.getTable("WFRuleSiteToGroupMapping")); //No I18N
	         query.setCriteria(new Criteria(Column.getColumn("WFRuleSiteToGroupMapping", "GROUPID"), groupIds, 8));  //No I18N
	         query.addSelectColumn(Column.getColumn("WFRuleSiteToGroupMapping", "SGMAPPINGID")); //No I18N
	         query.addSelectColumn(Column.getColumn("WFRuleSiteToGroupMapping", "GROUPID")); //No I18N
	         query.addSelectColumn(Column.getColumn("WFRuleSiteToGroupMapping", "SITEID")); //No I18N
			 DataObject groupToSiteDO = DataAccessUtil.getInstance().get(query);
			 if(groupToSiteDO.containsTable("WFRuleSiteToGroupMapping")){ //No I18N
	         	HashMap<Long , JSONArray> siteToRuleGroupMapping = new HashMap<>();
		        Iterator<Row> groupSiteRowsIter = groupToSiteDO.getRows("WFRuleSiteToGroupMapping"); //No I18N
		        while(groupSiteRowsIter.hasNext()){
		        	Row groupSiteRow =  groupSiteRowsIter.next();
		        	// A null SITEID becomes -1, and that entry is labelled with the
		        	// "common.site.nosite" text from the current user's locale bundle instead of a
		        	// looked-up site name.
		        	long siteId = groupSiteRow.getLong("SITEID")!=null?groupSiteRow.getLong("SITEID") : -1;  //No I18N
					long groupId = groupSiteRow.getLong("GROUPID");  //No I18N
					String siteName = null;
					if(siteId == -1){
						Long userId = ServiceDeskUtil.getInstance().getUserId();
						ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
			 			siteName = bnd.getString("common.site.nosite"); //No I18N
		 			}else{
		 				siteName = ServiceDeskUtil.getInstance().getSiteName(siteId);
		 			}
		        	JSONObject siteObj = new JSONObject().put("id",siteId).put("name",siteName); //No I18N
		        	// getOrDefault returns the group's existing array or a fresh one, and
		        	// JSONArray.put appends and returns that same array. For example, rows (g1, 5)
		        	// and (g1, null) yield g1 -> [{id:5, name:<site 5>}, {id:-1, name:<no-site
		        	// label>}].
		        	siteToRuleGroupMapping.put(groupId ,siteToRuleGroupMapping.getOrDefault(groupId ,new JSONArray()).put(siteObj));
				}
		        // The map is stored only if at least one row was read. Any exception is logged and
		        // swallowed, so the list still renders, just without sites.
		        if (!siteToRuleGroupMapping.isEmpty()) {
					apiRequest.setTransientValue("siteToGroupMapping", siteToRuleGroupMapping); //No I18N
	            }
		    }
		} catch (Exception e) {
			WorkFlowRuleUtil.logSevereMessage(this,
					"Exception while constructing requestBR GroupToSite mapping during requestBR Group GET ALL"); //NO I18N
			e.printStackTrace();
		}
    
	}
}
