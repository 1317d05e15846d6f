/*
 * Builds a JSON document of the requests, problems, changes and releases linked to configuration
 * items of one relationship view, and writes it straight to the HTTP response. execute parses the
 * view and base CI ids and calls the four query builders; each builder returns a JSONArray of
 * records carrying two flags, associatedToBaseCI and associatedToOtherCI. getData then hands each
 * array to splitData, which copies records into base and other buckets by those flags and regroups
 * them under two top-level keys. The builders read their labels from the bnd field, so execute
 * must assign it before any of them runs.
 */
package com.calvodex.servicedesk.cmdb.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.release.utils.ReleaseConstants;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;

import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Per-request handler with no state besides bnd; every query builder depends on the request's
 * locale bundle having been set first.
 */
public class BusinessViewMoreInfoAction {

	/**
	 * Holds the resource bundle for the request being served; assigned at the start of execute and
	 * read by all four builders for the fieldName labels, so calling a builder on a fresh instance
	 * without execute leaves it null.
	 */
	SDResourceBundle bnd=null;
	/**
	 * Returns null in every path, so no forward is followed and the JSON body written here is the
	 * whole response; the one exception is the AuthError forward on a failed CI access check.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// Must run before the builders below, because every record's attribute labels come from
		// this bundle.
		bnd=new SDResourceBundle(request);

		String viewIdStr = request.getParameter("viewId");
		String ciIdStr = request.getParameter("ciId");
		// Read from the session as a Long and passed only to the date formatting calls, so dates
		// are rendered for the session user.
		Long userId=(Long)request.getSession().getAttribute("userID");
		// A blank or missing viewId takes the else branch and yields a small error object instead
		// of running any query.
		if (viewIdStr != null && !viewIdStr.trim().equals("")) {
			// Long.parseLong throws NumberFormatException on non-numeric text, which propagates
			// out of execute since only the blank case is handled.
			Long viewId = Long.parseLong(viewIdStr);
			// ciId stays null when the parameter is absent or blank; with a null base CI no record
			// can match it, so associatedToBaseCI stays false everywhere and baseCIData ends up
			// with four empty arrays.
			Long ciId = null;
			if (ciIdStr != null && !ciIdStr.trim().equals("")) {
				ciId = Long.parseLong(ciIdStr);
			}
			
			// Under restricted access the user must pass isUserAllowedForCI for this CI before
			// anything is queried; the check is given ciId as parsed, including null.
			if(ServiceDeskUtil.getInstance().isRestrictedAccess()){								
				if(!CMDBUtil.getInstance().isUserAllowedForCI(ServiceDeskUtil.getInstance().getUserId(), ciId))
				return mapping.findForward("AuthError");
			}
						
			// Intermediate holder keyed by module name; getData reads it back with these exact
			// four keys, so renaming one here without renaming it there breaks the lookup.
			JSONObject allData = new JSONObject();
			allData.put("requestData", getRequestData(viewId,ciId,userId));
			allData.put("problemData", getProblemData(viewId,ciId,userId));
			allData.put("changeData", getChangeData(viewId,ciId,userId));
			allData.put("releaseData", getReleaseData(viewId,ciId,userId));

			// Turns the module-keyed arrays into the final shape:
			// {baseCIData:{requestData,problemData,changeData,releaseData}, otherCIData:{same four
			// keys}}.
			JSONObject data=getData(allData,ciId);
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			// Served as a downloadable attachment named BusinessViewMoreInfo.json, with UTF-8 set
			// so CI and user names keep non-ASCII characters.
			response.setHeader("Content-disposition", "attachment; filename=BusinessViewMoreInfo.json");
			response.getWriter().write(data.toString());
		}
		else{
			// The error branch sets no character encoding, unlike the success branch; its only
			// content is a fixed ASCII message.
			JSONObject data = new JSONObject();
			data.put("ERROR", "Invalid or null viewId");
			response.setContentType("application/json");
			response.setHeader("Content-disposition", "attachment; filename=InvalidViewID.json");
			response.getWriter().write(data.toString());
		}
		return null;
	}
	/**
	 * Pivots the data from module-first to bucket-first. For each of the four arrays splitData
	 * yields {baseCIData:[...], otherCIData:[...]}; this method gathers the base halves under one
	 * object and the other halves under another, each keyed by module name.
	 */
	private JSONObject getData(JSONObject allData, Long ciId) throws Exception{
		JSONObject baseCIData = new JSONObject();
		JSONObject otherCIData = new JSONObject();

		// Each call walks its whole array once; a missing key in allData would raise a
		// JSONException here, which is why execute always puts all four.
		JSONObject requestData = splitData(allData.getJSONArray("requestData"), ciId);
		JSONObject problemData = splitData(allData.getJSONArray("problemData"), ciId);
		JSONObject changeData = splitData(allData.getJSONArray("changeData"), ciId);
		JSONObject releaseData = splitData(allData.getJSONArray("releaseData"), ciId);
		
		// get returns the JSONArray built by splitData, so an empty module still contributes an
		// empty array rather than a missing key.
		baseCIData.put("requestData", requestData.get("baseCIData"));
		baseCIData.put("problemData", problemData.get("baseCIData"));
		baseCIData.put("changeData", changeData.get("baseCIData"));
		baseCIData.put("releaseData", releaseData.get("baseCIData"));
		
		otherCIData.put("requestData", requestData.get("otherCIData"));
		otherCIData.put("problemData", problemData.get("otherCIData"));
		otherCIData.put("changeData", changeData.get("otherCIData"));
		otherCIData.put("releaseData", releaseData.get("otherCIData"));

		JSONObject data = new JSONObject();
		data.put("baseCIData", baseCIData);
		data.put("otherCIData", otherCIData);
		return data;
	}
	/**
	 * Sorts records into two buckets by their flags. The buckets are not exclusive: a record with
	 * both flags true goes into both arrays, and a record with both false goes into neither and
	 * drops out of the output. ciId is passed in but not read here, as the flags were already
	 * computed against it by the builders.
	 */
	private JSONObject splitData(JSONArray array , Long ciId) throws Exception{
		JSONArray baseCIData = new JSONArray();
		JSONArray otherCIData = new JSONArray();
		// Example: records A (base=true, other=false), B (true, true), C (false, false) give
		// baseCIData [A, B] and otherCIData [B].
		for(int i =0 ; i<array.length() ; i++){
			// getBoolean throws when a key is missing, so every builder must put both flags on
			// every record it emits.
			Boolean associatedToBaseCI = array.getJSONObject(i).getBoolean("associatedToBaseCI");
			Boolean associatedToOtherCI = array.getJSONObject(i).getBoolean("associatedToOtherCI");
			// The two ifs are independent on purpose; an else here would stop records tied to both
			// the base CI and another view CI from showing in the other bucket.
			if(associatedToBaseCI){
				baseCIData.put(array.getJSONObject(i));
			}
			if(associatedToOtherCI){
				otherCIData.put(array.getJSONObject(i));
			}
		}
		JSONObject data = new JSONObject();
		data.put("baseCIData", baseCIData);
		data.put("otherCIData", otherCIData);
		return data;
	}
	/**
	 * Collects request (work order) records for the view. A work order qualifies through its
	 * linked assets' CIs or through its service's CI, matched against the view via two aliased
	 * copies of RelationshipViewData; each result becomes a record with id, title, link, the two
	 * flags and five display attributes.
	 */
	public JSONArray getRequestData(Long viewId, Long baseCIId, Long userId) throws Exception{


		// WorkOrder is the base table; every other table is reached from it or from a table joined
		// earlier, so removing a join breaks the joins listed after it that depend on it.
		SelectQuery sq = new SelectQueryImpl(Table.getTable("WorkOrder"));

		String[] workorderIdCol = {"WORKORDERID"};
		Join wtociJoin = new Join("WorkOrder", "WorkOrderToAsset",workorderIdCol,workorderIdCol,1);
		sq.addJoin(wtociJoin);

		Join resourceJoin = new Join("WorkOrderToAsset", "Resources",new String[]{"ASSETID"},new String[]{"RESOURCEID"},1);
		sq.addJoin(resourceJoin);

		// RelationshipViewData is joined twice, aliased per source (asset and service)
		String[] ciIdCol = {"CIID"};
		// Alias RELATIONSHIPVIEWDATA1 is the view membership of asset CIs, and the asset loop
		// below tests it in memory.
		Join rvdJoin1 = new Join("Resources","RelationshipViewData",ciIdCol,ciIdCol,"Resources","RELATIONSHIPVIEWDATA1",1);
		sq.addJoin(rvdJoin1);
		
		// Joins CI to the first view alias rather than to Resources directly, which is where the
		// asset loop later reads CINAME.
		Join ciJoin = new Join("RelationshipViewData","CI",ciIdCol,ciIdCol,"RELATIONSHIPVIEWDATA1","CI",1);
		sq.addJoin(ciJoin);
		
		String[] serviceIdCol = {"SERVICEID"};
		Join serviceJoin = new Join("WorkOrder","ServiceDefinition", serviceIdCol, serviceIdCol,1);
		sq.addJoin(serviceJoin);
		
		
		// Alias RELATIONSHIPVIEWDATA2 is the view membership of the work order's service CI, and
		// the service branch below tests it.
		Join rvdJoin2 = new Join("ServiceDefinition","RelationshipViewData", ciIdCol, ciIdCol, "ServiceDefinition","RELATIONSHIPVIEWDATA2",1);
		sq.addJoin(rvdJoin2);
		
		String[] requesterIdCol = {"REQUESTERID"};
		String[] user_idCol = {"USER_ID"};
		// Requester name comes from AaaUser matched on WorkOrder.REQUESTERID; the loop later looks
		// it up by USER_ID.
		Join userJoin = new Join("WorkOrder", "AaaUser", requesterIdCol,user_idCol, 1);
		sq.addJoin(userJoin);

		Join wstateJoin = new Join("WorkOrder", "WorkOrderStates",workorderIdCol,workorderIdCol, 1);
		sq.addJoin(wstateJoin);

		String[] statusIdCol = {"STATUSID"};
		Join statusJoin = new Join("WorkOrderStates", "StatusDefinition", statusIdCol,statusIdCol, 1);
		sq.addJoin(statusJoin);

		String[] priorityIdCol = {"PRIORITYID"};
		Join priorityJoin = new Join("WorkOrderStates", "PriorityDefinition", priorityIdCol,priorityIdCol, 1);
		sq.addJoin(priorityJoin);

		// A work order qualifies if either its asset CIs or its service CI belong to the view,
		// combined with a condition on the status name; the view test is an OR across the two
		// aliases.
		Criteria c=new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA1", "VIEWID"),viewId,0);
		c=c.or(new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA2", "VIEWID"),viewId,0));
		c=c.and(new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"),"Open",2,false));
		sq.setCriteria(c);

		// WORKORDERID is the only plain column; it is also the GROUP BY key below, and every other
		// selected column is wrapped in MAX so the grouped query stays valid.
		sq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));

		// Because of the grouping, each non-key column carries the MAX over all joined rows of one
		// work order; the in-memory lookups below rely on the ids that survive this aggregation.
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("WorkOrder", "TITLE")));
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("WorkOrder", "CREATEDTIME")));
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("WorkOrder", "DUEBYTIME")));
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("WorkOrder", "REQUESTERID")));
        sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("WorkOrder", "SERVICEID")));

    
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("WorkOrderToAsset", "WOTOASSETID")));
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("WorkOrderToAsset", "ASSETID")));
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("WorkOrderToAsset", "WORKORDERID")));

		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resources", "RESOURCEID")));
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resources", "CIID")));
		
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("CI", "CIID")));
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("CI", "CINAME")));
		
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ServiceDefinition", "SERVICEID")));
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ServiceDefinition", "NAME")));
        sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ServiceDefinition", "CIID")));
		
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("AaaUser", "USER_ID")));
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("AaaUser", "FIRST_NAME")));

		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("WorkOrderStates", "WORKORDERID")));
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("WorkOrderStates", "STATUSID")));
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("WorkOrderStates", "PRIORITYID")));
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("PriorityDefinition", "PRIORITYID")));
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("PriorityDefinition", "PRIORITYNAME")));
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("PriorityDefinition", "PRIORITYCOLOR")));
		
    	sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("RELATIONSHIPVIEWDATA1", "ID")));
    	sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("RELATIONSHIPVIEWDATA1", "VIEWID")));
    	sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("RELATIONSHIPVIEWDATA1", "CIID")));
    	
    	sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("RELATIONSHIPVIEWDATA2", "ID")));
    	sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("RELATIONSHIPVIEWDATA2", "VIEWID")));
    	sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("RELATIONSHIPVIEWDATA2", "CIID")));

		// Grouping on WORKORDERID gives one result row per work order, no matter how many assets
		// or view rows were joined to it.
		sq.addGroupByColumn(Column.getColumn("WorkOrder", "WORKORDERID"));

		// A single round trip; everything after this reads from the returned DataObject in memory,
		// without further queries per row.
		DataObject wDO = DataAccessUtil.getInstance().get(sq);
		
		Iterator it = wDO.getRows("WorkOrder");
		JSONArray woData = new JSONArray();
		while (it.hasNext()) {				
			JSONObject woObject = new JSONObject();

			Row r = (Row) it.next();
			Long workorderId = (Long) r.get("WORKORDERID");
			String title = (String)r.get("TITLE");
			Long createdTime = (Long) r.get("CREATEDTIME");
			Long dueByTime = (Long) r.get("DUEBYTIME");
			Long requesterId = (Long) r.get("REQUESTERID");
			
			// Both flags start false for each work order; a flag only ever turns true inside the
			// loops below, never back.
			Boolean associatedToBaseCI = false;
			Boolean associatedToOtherCI = false;
			// Work orders for which checkTrash returns false are skipped before any output is
			// built, so they appear in no bucket.
			if(!WorkOrderUtil.getInstance().checkTrash(workorderId)){
				continue;
			}
			// Maps CI id as a string to the CI display name; putting the same id twice just
			// overwrites, so a CI reached through both an asset and the service is listed once.
			JSONObject cis = new JSONObject();
			// Asset links are only walked when this work order has one; without this check the
			// loop would run over no rows anyway, but the null test skips the lookups.
			if(wDO.getValue("WorkOrderToAsset", "ASSETID", r)!=null){
				Iterator wciIt = wDO.getRows("WorkOrderToAsset",r);
				while(wciIt.hasNext()){
					Row wtociRow = (Row)wciIt.next();
					Long assetId = (Long) wtociRow.get("ASSETID");
					
					Criteria assetCri = new Criteria(Column.getColumn("Resources", "RESOURCEID"), assetId, 0);
					// Resolves asset to CI through the Resources row whose RESOURCEID equals the
					// asset id, then reads the CI name from the CI row with that CIID.
					Long ciId = (Long)wDO.getRow("Resources", assetCri).get("CIID");
					Criteria ciIdCriteria = new Criteria(Column.getColumn("CI", "CIID"), ciId, 0);
					Row ciRow = wDO.getRow("CI", ciIdCriteria);
					String ciName = (String)ciRow.get("CINAME");
					
					cis.put(ciId.toString(), ciName);
					
					// Membership test for this CI in the requested view, using the asset-side
					// alias.
					Criteria rvc = new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA1","VIEWID"),viewId,0);
					rvc= rvc.and(new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA1","CIID"),ciId,0));
					
					// Example with baseCIId 42: an asset CI 42 sets the base flag; an asset CI 7
					// with a view row for this view and CI 7 sets the other flag; a CI 9 without
					// such a row sets neither.
					if(ciId.equals(baseCIId) && !associatedToBaseCI){
						associatedToBaseCI=true;
					}
					// The !associatedToOtherCI test comes before the getRow call, so once the flag
					// is true the remaining CIs skip the lookup.
					if(!ciId.equals(baseCIId) && !associatedToOtherCI && wDO.getRow("RELATIONSHIPVIEWDATA1", rvc)!=null){
						associatedToOtherCI=true;
					}
				}
			}
			// The service branch adds at most one CI, since a work order points to a single
			// SERVICEID; its name comes from ServiceDefinition.NAME rather than the CI table.
			if(wDO.getValue("ServiceDefinition", "SERVICEID", r)!=null){
				Row sdRow =  wDO.getRow("ServiceDefinition", r);
				String ciName = (String)sdRow.get("NAME");
				Long ciId = (Long)sdRow.get("CIID");
				
				cis.put(ciId.toString(),ciName);
				
				// Same membership test as the asset loop, but against the service-side alias,
				// because service CIs were joined through RELATIONSHIPVIEWDATA2.
				Criteria rvc = new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA2","VIEWID"),viewId,0);
				rvc= rvc.and(new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA2","CIID"),ciId,0));
				
				if(ciId.equals(baseCIId) && !associatedToBaseCI){
					associatedToBaseCI=true;
				}
				if(!ciId.equals(baseCIId) && !associatedToOtherCI && wDO.getRow("RELATIONSHIPVIEWDATA2", rvc)!=null){
					associatedToOtherCI=true;
				}
			}
			
			// Looked up by the requester id read from the work order row; the name is FIRST_NAME
			// only.
			String requesterName =  (String) wDO.getValue("AaaUser", "FIRST_NAME",new Criteria(Column.getColumn("AaaUser", "USER_ID"),requesterId,0));
			
			// Priority is reached through the WorkOrderStates row joined to this work order, not
			// through WorkOrder itself.
			Row wstatesRow=wDO.getRow("WorkOrderStates", r);
			
			String priority=(String) wDO.getValue("PriorityDefinition", "PRIORITYNAME", wstatesRow);
			String priorityColor=(String) wDO.getValue("PriorityDefinition", "PRIORITYCOLOR", wstatesRow);
			// The link is a relative path carrying the work order id, for example
			// /WorkOrder.do?woMode=viewWO&woID=1001 for id 1001.
			woObject.put("id", workorderId);
			woObject.put("title", title);
			woObject.put("url", "/WorkOrder.do?woMode=viewWO&woID="+workorderId);
			woObject.put("associatedToBaseCI", associatedToBaseCI);
			woObject.put("associatedToOtherCI", associatedToOtherCI);
			// Always five attributes in fixed order with fieldId 1 to 5: CIs map, requester,
			// priority (with color), created time, due-by time.
			JSONArray attrs = new JSONArray();
			JSONObject field1=new JSONObject();
			field1.put("fieldId",1);
			field1.put("fieldName",bnd.getString("ae.cmdb.quicllicks.createnew.ci"));
			field1.put("fieldValue",cis);
			attrs.put(field1);
			JSONObject field2=new JSONObject();
			field2.put("fieldId",2);
			field2.put("fieldName",bnd.getString("common.newrequester"));
			field2.put("fieldValue",requesterName);
			attrs.put(field2);
			JSONObject field3=new JSONObject();
			field3.put("fieldId",3);
			field3.put("fieldName",bnd.getString("common.priority"));
			field3.put("fieldValue",priority);
			field3.put("color",priorityColor);
			attrs.put(field3);
			JSONObject field4=new JSONObject();
			field4.put("fieldId",4);
			field4.put("fieldName",bnd.getString("sdp.change.createdtime"));
			field4.put("fieldValue", ServiceDeskUtil.getDateAsString(userId,createdTime,"-"));
			attrs.put(field4);
			JSONObject field5=new JSONObject();
			field5.put("fieldId",5);
			field5.put("fieldName",bnd.getString("sdp.requests.common.duebytime"));
			// Placeholder shown when the due-by time is the -1 sentinel checked below.
			final String dueBy = "-";
			// a due-by time of -1 means none is set
			if(dueByTime.equals(new Long(-1))){
				field5.put("fieldValue",dueBy);
			}
			else{
				field5.put("fieldValue",ServiceDeskUtil.getDateAsString(userId,dueByTime,"-"));
			}
			attrs.put(field5);
			woObject.put("attributes", attrs);
			woData.put(woObject);
		}

		return woData;
	}
	
	/**
	 * Collects problem records for the view, with the same record shape as requests but with owner
	 * and reported time as attributes. Problems link to assets through ProblemToAsset and to any
	 * number of services through ProblemToService, so both sides are walked as loops.
	 */
	public JSONArray getProblemData(Long viewId,Long baseCIId, Long userId) throws Exception{
		
		JSONArray problemData = new JSONArray();

		SelectQuery sq = new SelectQueryImpl(Table.getTable("Problem"));
		
		String[] problemIdCol = {"PROBLEMID"};
		Join problemToAssetJoin = new Join("Problem","ProblemToAsset",problemIdCol,problemIdCol,1);
		sq.addJoin(problemToAssetJoin);
		
		String[] resIdCol = {"RESOURCEID"};
		String[] assetIdCol = {"ASSETID"};
		Join resourcesJoin = new Join("ProblemToAsset","Resources",assetIdCol,resIdCol,1);
		sq.addJoin(resourcesJoin);
		
		String[] ciIdCol = {"CIID"};
		// Alias RELATIONSHIPVIEWDATA1 is the view membership of asset CIs, reached through
		// Resources.CIID.
		Join viewDataJoin1 = new Join("Resources","RelationshipViewData",ciIdCol,ciIdCol,"Resources","RELATIONSHIPVIEWDATA1",1);
		sq.addJoin(viewDataJoin1);
		
		Join problemToServiceJoin = new Join("Problem","ProblemToService",problemIdCol,problemIdCol,1);
		sq.addJoin(problemToServiceJoin);
		
		String[] serviceIdCol = {"SERVICEID"};
		Join serviceDefJoin = new Join("ProblemToService","ServiceDefinition",serviceIdCol,serviceIdCol,1);
		sq.addJoin(serviceDefJoin);
		
		// Alias RELATIONSHIPVIEWDATA2 is the view membership of service CIs, reached through
		// ServiceDefinition.CIID.
		Join viewDataJoin2 = new Join("ServiceDefinition","RelationshipViewData",ciIdCol,ciIdCol,"ServiceDefinition","RELATIONSHIPVIEWDATA2",1);
		sq.addJoin(viewDataJoin2);
		
		
		String[] originatorIdCol = {"ORIGINATORID"};
		String[] user_IdCol = {"USER_ID"};
		// AaaUser is joined twice: as alias ORIGINATOR on ORIGINATORID, and under its own name on
		// OWNERID. Only the unaliased owner copy feeds the output.
		Join originatorJoin = new Join("Problem","AaaUser",originatorIdCol,user_IdCol,"Problem","ORIGINATOR",1);
		sq.addJoin(originatorJoin);
		Join ownerJoin = new Join("Problem","AaaUser",new String[]{"OWNERID"},user_IdCol,1);
		sq.addJoin(ownerJoin);

		String[] statusIdCol = {"STATUSID"};
		Join statusDefJoin = new Join("Problem","StatusDefinition",statusIdCol,statusIdCol,1);
		sq.addJoin(statusDefJoin);
		
		String[] priorityIdCol = {"PRIORITYID"};
		Join priorityJoin = new Join("Problem", "PriorityDefinition", priorityIdCol,priorityIdCol, 1);
		sq.addJoin(priorityJoin);
		
		
		// Combines three parts with AND: a condition on the asset or service link columns,
		// membership of either alias in the view, and ISPENDING on the problem's status.
		Criteria c = new Criteria(Column.getColumn("ProblemToAsset", "ASSETID"),null,1);
		c=c.or(new Criteria(Column.getColumn("ProblemToService", "SERVICEID"),null,1));
		Criteria c2=new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA1", "VIEWID"),viewId,0);
		c2=c2.or(new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA2", "VIEWID"),viewId,0));
		c=c.and(c2);
		c=c.and(new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"),true,0));
		sq.setCriteria(c);

		sq.addSelectColumn(Column.getColumn("Problem", "PROBLEMID"));

		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Problem", "TITLE")));
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Problem", "OWNERID")));
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Problem", "REPORTEDTIME")));
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Problem", "DUEBYTIME")));
		
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ProblemToAsset", "ASSETID")));
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ProblemToAsset", "PROBLEMID")));
		
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ProblemToService", "PROBLEMID")));
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ProblemToService", "SERVICEID")));
		
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resources", "RESOURCEID")));
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resources", "RESOURCENAME")));
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resources", "CIID")));
		
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ServiceDefinition", "SERVICEID")));
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ServiceDefinition", "NAME")));
        sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ServiceDefinition", "CIID")));
		
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ORIGINATOR", "USER_ID")));
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ORIGINATOR", "FIRST_NAME")));
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("AaaUser", "USER_ID")));
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("AaaUser", "FIRST_NAME")));
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("PriorityDefinition", "PRIORITYID")));
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("PriorityDefinition", "PRIORITYNAME")));
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("PriorityDefinition", "PRIORITYCOLOR")));
		
    	sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("RELATIONSHIPVIEWDATA1", "ID")));
    	sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("RELATIONSHIPVIEWDATA1", "VIEWID")));
    	sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("RELATIONSHIPVIEWDATA1", "CIID")));
    	
    	sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("RELATIONSHIPVIEWDATA2", "ID")));
    	sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("RELATIONSHIPVIEWDATA2", "VIEWID")));
    	sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("RELATIONSHIPVIEWDATA2", "CIID")));

		
		// One result row per problem, with the other columns aggregated by MAX as in the request
		// query.
		sq.addGroupByColumn(Column.getColumn("Problem", "PROBLEMID"));

		DataObject problemDO = DataAccessUtil.getInstance().get(sq);

		Iterator it = problemDO.getRows("Problem");
		while (it.hasNext()) {				
			JSONObject problemObject = new JSONObject();

			Row r = (Row) it.next();
			Long problemId = (Long) r.get("PROBLEMID");
			String title = (String) r.get("TITLE");
			
			Long reportedTime=(Long) r.get("REPORTEDTIME");
			Long dueByTime=(Long) r.get("DUEBYTIME");
			Long ownerId=(Long) r.get("OWNERID");

			// Flags are reset for each problem and only ever set to true within that problem's
			// loops.
			Boolean associatedToBaseCI = false;
			Boolean associatedToOtherCI = false;
			
			JSONObject cis = new JSONObject();
			// Asset-linked CIs are processed before service-linked ones; both write into the same
			// cis map, so a repeated CI id keeps the name written last.
			if(problemDO.getValue("ProblemToAsset", "ASSETID", r)!=null){
				Iterator paIt = problemDO.getRows("ProblemToAsset",r);
				while(paIt.hasNext()){
					Row problemToAssetRow = (Row)paIt.next();
					// Unlike requests, the CI name here comes from Resources.RESOURCENAME, and
					// CIID is read from the same Resources row.
					Criteria cri = new Criteria(Column.getColumn("Resources", "RESOURCEID"),problemToAssetRow.get("ASSETID"),0);
					String ciName = (String)problemDO.getValue("Resources", "RESOURCENAME",cri);
					Long ciId =  (Long)problemDO.getValue("Resources", "CIID",cri);
					
					cis.put(ciId.toString(),ciName);
					Criteria rvc = new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA1","VIEWID"),viewId,0);
					rvc= rvc.and(new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA1","CIID"),ciId,0));
					
					if(ciId.equals(baseCIId) && !associatedToBaseCI){
						associatedToBaseCI=true;
					}
					// Example with baseCIId 42 and asset CIs 42 and 7, where 7 has a view row for
					// this view: the base flag is set on 42 and the other flag on 7, so the
					// problem lands in both buckets.
					if(!ciId.equals(baseCIId) && !associatedToOtherCI && problemDO.getRow("RELATIONSHIPVIEWDATA1", rvc)!=null){
						associatedToOtherCI=true;
					}
				}
			}
			// Each ProblemToService row resolves to its joined ServiceDefinition row, whose NAME
			// and CIID stand in for the CI name and id.
			if(problemDO.getValue("ProblemToService", "SERVICEID", r)!=null){
				Iterator psIt = problemDO.getRows("ProblemToService",r);
				while(psIt.hasNext()){
					Row problemToServiceRow = (Row)psIt.next();
					String ciName = (String)problemDO.getValue("ServiceDefinition", "NAME",problemToServiceRow);
					Long ciId =  (Long)problemDO.getValue("ServiceDefinition", "CIID",problemToServiceRow);
					
					cis.put(ciId.toString(),ciName);
					Criteria rvc = new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA2","VIEWID"),viewId,0);
					rvc= rvc.and(new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA2","CIID"),ciId,0));
					
					if(ciId.equals(baseCIId) && !associatedToBaseCI){
						associatedToBaseCI=true;
					}
					if(!ciId.equals(baseCIId) && !associatedToOtherCI && problemDO.getRow("RELATIONSHIPVIEWDATA2", rvc)!=null){
						associatedToOtherCI=true;
					}
				}
			}
			// Owner name looked up by the problem's OWNERID in the unaliased AaaUser rows.
			String ownerName=(String) problemDO.getValue("AaaUser", "FIRST_NAME", new Criteria(Column.getColumn("AaaUser", "USER_ID"), ownerId, 0));
			// Priority is resolved straight from the problem row, because PriorityDefinition is
			// joined on Problem.PRIORITYID.
			String priority=(String) problemDO.getValue("PriorityDefinition", "PRIORITYNAME", r);
			String priorityColor=(String) problemDO.getValue("PriorityDefinition", "PRIORITYCOLOR", r);
			
			problemObject.put("id", problemId);
			problemObject.put("title", title);
			// Example: problem 55 links to /ui/problems?mode=detail&entity_id=55.
			problemObject.put("url", "/ui/problems?mode=detail&entity_id="+problemId);
			problemObject.put("associatedToBaseCI", associatedToBaseCI);
			problemObject.put("associatedToOtherCI", associatedToOtherCI);
			JSONArray attrs = new JSONArray();
			JSONObject field1=new JSONObject();
			field1.put("fieldId",1);
			field1.put("fieldName",bnd.getString("ae.cmdb.quicllicks.createnew.ci"));
			field1.put("fieldValue",cis);
			attrs.put(field1);
			JSONObject field2=new JSONObject();
			field2.put("fieldId",2);
			field2.put("fieldName",bnd.getString("sdp.common.owner"));
			field2.put("fieldValue",ownerName);
			attrs.put(field2);
			JSONObject field3=new JSONObject();
			field3.put("fieldId",3);
			field3.put("fieldName",bnd.getString("common.priority"));
			field3.put("fieldValue",priority);
			field3.put("color",priorityColor);
			attrs.put(field3);
			JSONObject field4=new JSONObject();
			field4.put("fieldId",4);
			field4.put("fieldName",bnd.getString("ae.cmdb.businessview.reportedtime"));
			field4.put("fieldValue", ServiceDeskUtil.getDateAsString(userId,reportedTime,"-"));
			attrs.put(field4);
			JSONObject field5=new JSONObject();
			field5.put("fieldId",5);
			field5.put("fieldName",bnd.getString("sdp.requests.common.duebytime"));
			// Unlike the request builder, no -1 check is done for the due-by time here; the value
			// goes straight to getDateAsString.
			field5.put("fieldValue",ServiceDeskUtil.getDateAsString(userId,dueByTime,"-"));
			attrs.put(field5);
			problemObject.put("attributes", attrs);
			
			problemData.put(problemObject);
		}
		
		return problemData;
	}
	/**
	 * Collects change records for the view; the attributes are technician, priority and the
	 * scheduled start and end times. Changes that reach the closed stage as Completed or Canceled
	 * are filtered out in the query, using status ids looked up on each call.
	 */
	public JSONArray getChangeData(Long viewId, Long baseCIId, Long userId) throws Exception{
		JSONArray changeData = new JSONArray();

		SelectQuery sq = new SelectQueryImpl(Table.getTable("ChangeDetails"));
		
		String changeIdCol[] = {"CHANGEID"};
		Join ChangeToAssetJoin = new Join("ChangeDetails","ChangeToAsset",changeIdCol,changeIdCol,1);
		sq.addJoin(ChangeToAssetJoin);
		
		String[] resourceIDCol = {"RESOURCEID"};
		Join resJoin = new Join("ChangeToAsset","Resources",new String[] {"ASSETID"},resourceIDCol,1);
		sq.addJoin(resJoin);
		
		String[] ciIdCol = {"CIID"};
		// Here CI is joined from Resources and the first view alias hangs off CI, unlike requests
		// where CI hangs off the view alias.
		Join ciJoin = new Join("Resources","CI",ciIdCol,ciIdCol,1);
		sq.addJoin(ciJoin);
		
	
		Join viewDataJoin1 = new Join("CI","RelationshipViewData",ciIdCol,ciIdCol,"CI","RELATIONSHIPVIEWDATA1",1);
		sq.addJoin(viewDataJoin1);
		
		Join changeToServiceJoin = new Join("ChangeDetails","ChangeToService",changeIdCol,changeIdCol,1);
		sq.addJoin(changeToServiceJoin);
		
		String[] serviceIdCol = {"SERVICEID"};
		Join serviceDefJoin = new Join("ChangeToService","ServiceDefinition",serviceIdCol,serviceIdCol,1);
		sq.addJoin(serviceDefJoin);
		
		// Service CIs reach the view through alias RELATIONSHIPVIEWDATA2, just as in the other
		// builders.
		Join viewDataJoin2 = new Join("ServiceDefinition","RelationshipViewData", new String[]{"CIID"}, new String[]{"CIID"},"ServiceDefinition", "RELATIONSHIPVIEWDATA2",1);
		sq.addJoin(viewDataJoin2);
		
		String[] technicianIdCol = {"TECHNICIANID"};
		String[] user_idCol = {"USER_ID"};
		Join ownerJoin = new Join("ChangeDetails","AaaUser",technicianIdCol,user_idCol,1);
		sq.addJoin(ownerJoin);
		
		String[] typeId = {"CHANGETYPEID"};
		Join typeJoin = new Join("ChangeDetails","ChangeTypeDefinition",typeId,typeId,1);
		sq.addJoin(typeJoin);
		
		String[] statusIdCol = {"WFSTATUSID"};
		// Status comes from Change_StatusDefinition joined on WFSTATUSID, which is the same column
		// the exclusion criteria below test.
		Join statusDefJoin = new Join("ChangeDetails","Change_StatusDefinition",statusIdCol,statusIdCol,1);
		sq.addJoin(statusDefJoin);
		
		String[] priorityIdCol = {"PRIORITYID"};
		Join urgencyDefJoin = new Join("ChangeDetails","PriorityDefinition",priorityIdCol,priorityIdCol,1);
		sq.addJoin(urgencyDefJoin);
		
		// A condition on the link tables' CHANGEID columns, ANDed with membership of either alias
		// in the view.
		Criteria c = new Criteria(Column.getColumn("ChangeToAsset", "CHANGEID"),null,1);
		c=c.or(new Criteria(Column.getColumn("ChangeToService","CHANGEID"),null,1));
		Criteria c2=new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA1", "VIEWID"),viewId,0);
		c2=c2.or(new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA2", "VIEWID"),viewId,0));
		c=c.and(c2);
		
		// leave out changes that are already completed or canceled
		Long compID=ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close") , "Completed");
		// Both ids are resolved by stage name "Close" and status name, so renaming those statuses
		// in the admin data changes which changes get excluded.
		Long rejectedID = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Canceled");
		c=c.and(new Criteria(Column.getColumn("ChangeDetails","WFSTATUSID"),compID , 1));
		c=c.and(new Criteria(Column.getColumn("ChangeDetails","WFSTATUSID"),rejectedID , 1));
		sq.setCriteria(c);
		
		// CHANGEID is the plain GROUP BY key, and every other column is wrapped in MAX so each
		// change yields one row.
		sq.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));

		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ChangeDetails", "TITLE")));
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ChangeDetails", "TECHNICIANID")));
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ChangeTypeDefinition", "NAME")));
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ChangeDetails", "SCHEDULEDSTARTTIME")));
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ChangeDetails", "SCHEDULEDENDTIME")));
		
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ChangeToAsset", "ID")));
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ChangeToAsset", "ASSETID")));
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ChangeToAsset", "CHANGEID")));
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resources", "RESOURCEID")));
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Resources", "CIID")));
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("CI", "CIID")));
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("CI", "CINAME")));
		
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ChangeToService", "CHANGEID")));
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ChangeToService", "SERVICEID")));
		
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ServiceDefinition", "SERVICEID")));
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ServiceDefinition", "NAME")));
        sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("ServiceDefinition", "CIID")));
		
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("AaaUser", "USER_ID")));
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("AaaUser", "FIRST_NAME")));
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Change_StatusDefinition","WFSTATUSID")));
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("Change_StatusDefinition","STATUSDISPLAYNAME")));
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("PriorityDefinition", "PRIORITYID")));
		sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("PriorityDefinition", "PRIORITYNAME")));
		
    	sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("RELATIONSHIPVIEWDATA1", "ID")));
    	sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("RELATIONSHIPVIEWDATA1", "VIEWID")));
    	sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("RELATIONSHIPVIEWDATA1", "CIID")));
    	
    	sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("RELATIONSHIPVIEWDATA2", "ID")));
    	sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("RELATIONSHIPVIEWDATA2", "VIEWID")));
    	sq.addSelectColumn(ServiceDeskUtil.getInstance().addMaxAggregateFunction(Column.getColumn("RELATIONSHIPVIEWDATA2", "CIID")));

		sq.addGroupByColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
		
		DataObject changeDO = DataAccessUtil.getInstance().get(sq);
		
		Iterator it = changeDO.getRows("ChangeDetails");
		
		while (it.hasNext()) {				
			JSONObject changeObject = new JSONObject();

			Row r = (Row) it.next();
			Long changeId = (Long) r.get("CHANGEID");
			String title = (String)r.get("TITLE");
			Long startTime=(Long) r.get("SCHEDULEDSTARTTIME");
			Long endTime=(Long) r.get("SCHEDULEDENDTIME");
			Long technicianId=(Long) r.get("TECHNICIANID");
			
			Boolean associatedToBaseCI = false;
			Boolean associatedToOtherCI = false;
			JSONObject cis = new JSONObject();
			
			// Asset CIs first, then service CIs; both write into one cis map keyed by CI id.
			if(changeDO.getValue("ChangeToAsset", "ASSETID", r)!=null){
				Iterator caIt = changeDO.getRows("ChangeToAsset",r);
				while(caIt.hasNext()){
					Row ResourcesRow = (Row)caIt.next();
					// Despite its name, the iterated row is a ChangeToAsset row; getRow fetches
					// the Resources row joined to it, and the CI values are then read through that
					// Resources row.
					Row CIRow = changeDO.getRow("Resources",ResourcesRow);
					String ciName = (String)changeDO.getValue("CI", "CINAME",CIRow);
					Long ciId = (Long)changeDO.getValue("CI", "CIID",CIRow);
					
					cis.put(ciId.toString(),ciName);
					Criteria rvc = new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA1","VIEWID"),viewId,0);
					rvc= rvc.and(new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA1","CIID"),ciId,0));
					
					if(ciId.equals(baseCIId) && !associatedToBaseCI){
						associatedToBaseCI=true;
					}
					if(!ciId.equals(baseCIId) && !associatedToOtherCI && changeDO.getRow("RELATIONSHIPVIEWDATA1", rvc)!=null){
						associatedToOtherCI=true;
					}
				}
			}
			// A change may link several services; each ChangeToService row resolves to its
			// ServiceDefinition row for NAME and CIID.
			if(changeDO.getValue("ChangeToService", "SERVICEID", r)!=null){
				Iterator csIt = changeDO.getRows("ChangeToService",r);
				while(csIt.hasNext()){
					Row changeToServiceRow = (Row)csIt.next();
					String ciName = (String)changeDO.getValue("ServiceDefinition", "NAME",changeToServiceRow);
					Long ciId =  (Long)changeDO.getValue("ServiceDefinition", "CIID",changeToServiceRow);
					Criteria rvc = new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA2","VIEWID"),viewId,0);
					rvc= rvc.and(new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA2","CIID"),ciId,0));
					
					
					cis.put(ciId.toString(),ciName);
					
					if(ciId.equals(baseCIId) && !associatedToBaseCI){
						associatedToBaseCI=true;
					}
					// The other flag needs a RELATIONSHIPVIEWDATA2 row with this view and CI id,
					// so a linked service whose CI lies outside the view never sets it.
					if(!ciId.equals(baseCIId) && !associatedToOtherCI && changeDO.getRow("RELATIONSHIPVIEWDATA2", rvc)!=null){
						associatedToOtherCI=true;
					}
				}
			}

			// Technician name comes from AaaUser matched on ChangeDetails.TECHNICIANID.
			String technicianName=(String) changeDO.getValue("AaaUser", "FIRST_NAME",new Criteria(Column.getColumn("AaaUser", "USER_ID"),technicianId,0));
			
			String priority=(String) changeDO.getValue("PriorityDefinition", "PRIORITYNAME", r);
			String priorityColor=(String) changeDO.getValue("PriorityDefinition", "PRIORITYCOLOR", r);
			
			changeObject.put("id", changeId);
			changeObject.put("title", title);
			// Example: change 12 links to /ui/changes?entity_id=12&mode=detail.
			changeObject.put("url", "/ui/changes?entity_id="+changeId+"&mode=detail");
			changeObject.put("associatedToBaseCI", associatedToBaseCI);
			changeObject.put("associatedToOtherCI", associatedToOtherCI);
			JSONArray attrs = new JSONArray();
			JSONObject field1=new JSONObject();
			field1.put("fieldId",1);
			field1.put("fieldName",bnd.getString("ae.cmdb.quicllicks.createnew.ci"));
			field1.put("fieldValue",cis);
			attrs.put(field1);
			JSONObject field2=new JSONObject();
			field2.put("fieldId",2);
			field2.put("fieldName",bnd.getString("common.technician"));
			field2.put("fieldValue",technicianName);
			attrs.put(field2);
			JSONObject field3=new JSONObject();
			field3.put("fieldId",3);
			field3.put("fieldName",bnd.getString("common.priority"));
			field3.put("fieldValue",priority);
			field3.put("color",priorityColor);
			attrs.put(field3);
			JSONObject field4=new JSONObject();
			field4.put("fieldId",4);
			field4.put("fieldName",bnd.getString("sdp.common.scheduledstarttime"));
			field4.put("fieldValue", ServiceDeskUtil.getDateAsString(userId,startTime,"-"));
			attrs.put(field4);
			JSONObject field5=new JSONObject();
			field5.put("fieldId",5);
			field5.put("fieldName",bnd.getString("sdp.change.scheduledendtime"));
			field5.put("fieldValue",ServiceDeskUtil.getDateAsString(userId,endTime,"-"));
			attrs.put(field5);
			changeObject.put("attributes", attrs);
			
			changeData.put(changeObject);
		}
		
		return changeData;
	}
	/**
	 * Collects release records for the view, with the same attribute set as changes. Releases
	 * reach CIs three ways (direct CI mapping, services, assets), each through its own
	 * RelationshipViewData alias, and the query has no grouping, so plain columns are selected.
	 */
	public JSONArray getReleaseData(Long viewId, Long baseCIId, Long userId) throws Exception{
		JSONArray releaseData = new JSONArray();

		// When the release tab is not accessible, an empty array is returned, so releaseData still
		// appears in both output buckets, only empty.
		if(!ReleaseAuthUtil.getInstance().canAccessReleaseTab()){
			return releaseData;
		}
		
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ReleaseDetails"));
		
		String releaseIdCol[] = {"RELEASEID"};
		Join releaseToCIJoin = new Join("ReleaseDetails","CIToReleaseMapping",releaseIdCol,releaseIdCol,1);
		sq.addJoin(releaseToCIJoin);
		
		String[] ciIdCol = {"CIID"};
		Join ciJoin = new Join("CIToReleaseMapping","CI",ciIdCol,ciIdCol,1);
		sq.addJoin(ciJoin);
		
	
		// Alias RELATIONSHIPVIEWDATA1 covers directly mapped CIs; 2 covers service CIs and 3
		// covers asset CIs, and each loop below tests only its own alias.
		Join viewDataJoin1 = new Join("CI","RelationshipViewData",ciIdCol,ciIdCol,"CI","RELATIONSHIPVIEWDATA1",1);
		sq.addJoin(viewDataJoin1);
		
		Join releaseToServiceJoin = new Join("ReleaseDetails","ReleaseToService",releaseIdCol,releaseIdCol,1);
		sq.addJoin(releaseToServiceJoin);
		
		String[] serviceIdCol = {"SERVICEID"};
		Join serviceDefJoin = new Join("ReleaseToService","ServiceDefinition",serviceIdCol,serviceIdCol,1);
		sq.addJoin(serviceDefJoin);
		
		Join viewDataJoin2 = new Join("ServiceDefinition","RelationshipViewData", new String[]{"CIID"}, new String[]{"CIID"},"ServiceDefinition", "RELATIONSHIPVIEWDATA2",1);
		sq.addJoin(viewDataJoin2);
		
		Join releaseToAssetJoin = new Join("ReleaseDetails","ReleaseToAsset",releaseIdCol,releaseIdCol,1);
		sq.addJoin(releaseToAssetJoin);
		
		
		String[] resIdCol = {"RESOURCEID"};
		String[] assetIdCol = {"ASSETID"};
		Join resourcesJoin = new Join("ReleaseToAsset","Resources",assetIdCol,resIdCol,1);
		sq.addJoin(resourcesJoin);
		
		
		Join viewDataJoin3 = new Join("Resources", "RelationshipViewData", new String[]{"CIID"}, new String[]{"CIID"},"Resources","RELATIONSHIPVIEWDATA3",1);
		sq.addJoin(viewDataJoin3);
		
		String[] technicianIdCol = {"TECHNICIANID"};
		String[] user_idCol = {"USER_ID"};
		Join ownerJoin = new Join("ReleaseDetails","AaaUser",technicianIdCol,user_idCol,1);
		sq.addJoin(ownerJoin);

		String[] releaseTypeCol = {"RELEASETYPEID"};
		String[] changeTypeCol = {"CHANGETYPEID"};
		// Release type is joined from RELEASETYPEID to ChangeTypeDefinition.CHANGETYPEID; its NAME
		// is not selected here.
		Join typeJoin = new Join("ReleaseDetails","ChangeTypeDefinition",releaseTypeCol,changeTypeCol,1);
		sq.addJoin(typeJoin);
		
		String[] statusIdCol = {"STATUSID"};
		Join statusDefJoin = new Join("ReleaseDetails","ReleaseStageBasedStatus",statusIdCol,statusIdCol,1);
		sq.addJoin(statusDefJoin);
		
		String[] priorityIdCol = {"PRIORITYID"};
		Join urgencyDefJoin = new Join("ReleaseDetails","PriorityDefinition",priorityIdCol,priorityIdCol,1);
		sq.addJoin(urgencyDefJoin);
		
		
		
		// Unlike the other builders, nothing is grouped or aggregated, so the DataObject keeps the
		// separate mapping, service and asset rows that the loops below walk.
		sq.addSelectColumn(Column.getColumn("ReleaseDetails", "RELEASEID"));
		sq.addSelectColumn(Column.getColumn("ReleaseDetails", "TITLE"));
		sq.addSelectColumn(Column.getColumn("ReleaseDetails", "TECHNICIANID"));
		sq.addSelectColumn(Column.getColumn("ReleaseDetails", "SCHEDULEDSTARTTIME"));
		sq.addSelectColumn(Column.getColumn("ReleaseDetails", "SCHEDULEDENDTIME"));		
		sq.addSelectColumn(Column.getColumn("ReleaseDetails", "STATUSID"));
		sq.addSelectColumn(Column.getColumn("ReleaseDetails", "PRIORITYID"));
		sq.addSelectColumn(Column.getColumn("ReleaseDetails", "DELETEDTIME"));
		
		sq.addSelectColumn(Column.getColumn("CIToReleaseMapping", "CIID"));
		sq.addSelectColumn(Column.getColumn("CIToReleaseMapping", "RELEASEID"));
		
		sq.addSelectColumn(Column.getColumn("ReleaseToService", "SERVICEID"));
		sq.addSelectColumn(Column.getColumn("ReleaseToService", "RELEASEID"));
		
		sq.addSelectColumn(Column.getColumn("ReleaseToAsset", "ASSETID"));
		sq.addSelectColumn(Column.getColumn("ReleaseToAsset", "RELEASEID"));
		
		sq.addSelectColumn(Column.getColumn("CI", "CIID"));
		sq.addSelectColumn(Column.getColumn("CI", "CINAME"));
		
		sq.addSelectColumn(Column.getColumn("ServiceDefinition", "SERVICEID"));
		sq.addSelectColumn(Column.getColumn("ServiceDefinition", "NAME"));
		sq.addSelectColumn(Column.getColumn("ServiceDefinition", "CIID"));
		
		sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		sq.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
		sq.addSelectColumn(Column.getColumn("Resources", "CIID"));
		

		sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		
		sq.addSelectColumn(Column.getColumn("ReleaseStageBasedStatus","STATUSID"));
		sq.addSelectColumn(Column.getColumn("ReleaseStageBasedStatus", "STATUSNAME"));
		
		sq.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYID"));
		sq.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYNAME"));
		sq.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYCOLOR"));
		
		sq.addSelectColumn(Column.getColumn("RELATIONSHIPVIEWDATA1", "VIEWID"));
		sq.addSelectColumn(Column.getColumn("RELATIONSHIPVIEWDATA1", "CIID"));
		sq.addSelectColumn(Column.getColumn("RELATIONSHIPVIEWDATA1", "ID"));
		
		sq.addSelectColumn(Column.getColumn("RELATIONSHIPVIEWDATA2", "VIEWID"));
		sq.addSelectColumn(Column.getColumn("RELATIONSHIPVIEWDATA2", "CIID"));
		sq.addSelectColumn(Column.getColumn("RELATIONSHIPVIEWDATA2", "ID"));
		
		sq.addSelectColumn(Column.getColumn("RELATIONSHIPVIEWDATA3", "VIEWID"));
		sq.addSelectColumn(Column.getColumn("RELATIONSHIPVIEWDATA3", "CIID"));
		sq.addSelectColumn(Column.getColumn("RELATIONSHIPVIEWDATA3", "ID"));
		
		
		// A release qualifies when any of its three CI paths puts a CI in the view; the three
		// alias tests are ORed.
		Criteria crit = new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA1", "VIEWID"),viewId,0);
		crit = crit.or(new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA2", "VIEWID"),viewId,0));
		crit = crit.or(new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA3", "VIEWID"),viewId,0));
		// leave out completed releases and deleted ones
		ArrayList statusIDs = ReleaseUtil.getInstance().getReleaseStatusIds(ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName(), ReleaseConstants.COMPLETED_STATUS_TYPES);
		// The status ids come from ReleaseUtil on each call, for the closed stage and the
		// completed status types, and are matched against ReleaseDetails.STATUSID as a list.
		crit = crit.and(new Criteria(Column.getColumn("ReleaseDetails", "STATUSID"),statusIDs.toArray(),9));
		crit = crit.and(new Criteria(Column.getColumn("ReleaseDetails","DELETEDTIME"), null, 0));
		sq.setCriteria(crit);
		// Releases come out ordered on RELEASEID, which fixes the order of records within the
		// release arrays.
		sq.addSortColumn(new SortColumn(Column.getColumn("ReleaseDetails", "RELEASEID") , true));
	
		
		// All later name, priority and membership lookups read from this one DataObject.
		DataObject releaseDO = DataAccessUtil.getInstance().get(sq);
		
		
		
		Iterator it = releaseDO.getRows("ReleaseDetails");
		while (it.hasNext()) {				
			JSONObject releaseObject = new JSONObject();

			Row r = (Row) it.next();
			Long releaseId = (Long) r.get("RELEASEID");
			String title = (String)r.get("TITLE");
			
			Long startTime=(Long) r.get("SCHEDULEDSTARTTIME");
			Long endTime=(Long) r.get("SCHEDULEDENDTIME");
			Long technicianId=(Long) r.get("TECHNICIANID");
			
			Boolean associatedToBaseCI = false;
			Boolean associatedToOtherCI = false;
			JSONObject cis = new JSONObject();
			
			// Order of the three sources is mapping, service, asset; a CI id met twice keeps the
			// name from the later source, e.g. CI 42 named via CI.CINAME and again via
			// Resources.RESOURCENAME ends with the resource name.
			if(releaseDO.getValue("CIToReleaseMapping", "CIID", r)!=null){
				Iterator rcIt = releaseDO.getRows("CIToReleaseMapping",r);
				while(rcIt.hasNext()){
					Row releaseToCIRow = (Row)rcIt.next();
					String ciName = (String)releaseDO.getValue("CI", "CINAME",releaseToCIRow);
					Long ciId = (Long)releaseDO.getValue("CI", "CIID",releaseToCIRow);
					
					cis.put(ciId.toString(),ciName);
					Criteria rvc = new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA1","VIEWID"),viewId,0);
					rvc= rvc.and(new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA1","CIID"),ciId,0));
					
					// The flag checks are written in the reverse order from the other builders,
					// with the cheap boolean first, which has the same effect.
					if(!associatedToBaseCI && ciId.equals(baseCIId)){
						associatedToBaseCI=true;
					}
					if(!associatedToOtherCI && !ciId.equals(baseCIId) && releaseDO.getRow("RELATIONSHIPVIEWDATA1", rvc)!=null){
						associatedToOtherCI=true;
					}
				}
			}
			// Each ReleaseToService row resolves to its joined ServiceDefinition row for NAME and
			// CIID.
			if(releaseDO.getValue("ReleaseToService", "SERVICEID", r)!=null){
				Iterator rsIt = releaseDO.getRows("ReleaseToService",r);
				while(rsIt.hasNext()){
					Row releaseToServiceRow = (Row)rsIt.next();
					String ciName = (String)releaseDO.getValue("ServiceDefinition", "NAME",releaseToServiceRow);
					Long ciId =  (Long)releaseDO.getValue("ServiceDefinition", "CIID",releaseToServiceRow);
					Criteria rvc = new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA2","VIEWID"),viewId,0);
					rvc= rvc.and(new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA2","CIID"),ciId,0));
					
					cis.put(ciId.toString(),ciName);
					
					if(!associatedToBaseCI && ciId.equals(baseCIId)){
						associatedToBaseCI=true;
					}
					if(!associatedToOtherCI && !ciId.equals(baseCIId) && releaseDO.getRow("RELATIONSHIPVIEWDATA2", rvc)!=null){
						associatedToOtherCI=true;
					}
				}
			}
			
			
			// Assets resolve to CIs through the Resources row whose RESOURCEID equals the asset
			// id, reading RESOURCENAME as the CI name.
			if(releaseDO.getValue("ReleaseToAsset", "ASSETID", r)!=null){
				Iterator raIt = releaseDO.getRows("ReleaseToAsset",r); 
				while(raIt.hasNext()){
					Row releaseToAssetRow = (Row)raIt.next();
					Criteria cri = new Criteria(Column.getColumn("Resources", "RESOURCEID"),releaseToAssetRow.get("ASSETID"),0);
					String ciName = (String)releaseDO.getValue("Resources", "RESOURCENAME",cri);
					Long ciId =  (Long)releaseDO.getValue("Resources", "CIID",cri);
					
					cis.put(ciId.toString(),ciName);
					Criteria rvc = new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA3","VIEWID"),viewId,0);
					rvc= rvc.and(new Criteria(Column.getColumn("RELATIONSHIPVIEWDATA3","CIID"),ciId,0));
					
					if(!associatedToBaseCI && ciId.equals(baseCIId)){
						associatedToBaseCI=true;
					}
					// Membership here uses alias RELATIONSHIPVIEWDATA3, the copy joined from
					// Resources, so it matches the asset path.
					if(!associatedToOtherCI && !ciId.equals(baseCIId) && releaseDO.getRow("RELATIONSHIPVIEWDATA3", rvc)!=null){
						associatedToOtherCI=true;
					}
				}	
			}
			
			
			
			// Technician name from AaaUser matched on ReleaseDetails.TECHNICIANID, one of the
			// plain selected columns.
			String technicianName=(String) releaseDO.getValue("AaaUser", "FIRST_NAME",new Criteria(Column.getColumn("AaaUser", "USER_ID"),technicianId,0));
			
			String priority=(String) releaseDO.getValue("PriorityDefinition", "PRIORITYNAME", r);
			String priorityColor=(String) releaseDO.getValue("PriorityDefinition", "PRIORITYCOLOR", r);
			
			releaseObject.put("id", releaseId);
			releaseObject.put("title", title);
			// Example: release 8 links to /ui/releases?entity_id=8&mode=detail.
			releaseObject.put("url", "/ui/releases?entity_id="+releaseId+"&mode=detail");
			releaseObject.put("associatedToBaseCI", associatedToBaseCI);
			releaseObject.put("associatedToOtherCI", associatedToOtherCI);
			JSONArray attrs = new JSONArray();
			JSONObject field1=new JSONObject();
			field1.put("fieldId",1);
			field1.put("fieldName",bnd.getString("ae.cmdb.quicllicks.createnew.ci"));
			field1.put("fieldValue",cis);
			attrs.put(field1);
			JSONObject field2=new JSONObject();
			field2.put("fieldId",2);
			field2.put("fieldName",bnd.getString("common.technician"));
			field2.put("fieldValue",technicianName);
			attrs.put(field2);
			JSONObject field3=new JSONObject();
			field3.put("fieldId",3);
			field3.put("fieldName",bnd.getString("common.priority"));
			field3.put("fieldValue",priority);
			field3.put("color",priorityColor);
			attrs.put(field3);
			JSONObject field4=new JSONObject();
			field4.put("fieldId",4);
			field4.put("fieldName",bnd.getString("sdp.common.scheduledstarttime"));
			field4.put("fieldValue", ServiceDeskUtil.getDateAsString(userId,startTime,"-"));
			attrs.put(field4);
			JSONObject field5=new JSONObject();
			field5.put("fieldId",5);
			field5.put("fieldName",bnd.getString("sdp.change.scheduledendtime"));
			field5.put("fieldValue",ServiceDeskUtil.getDateAsString(userId,endTime,"-"));
			attrs.put(field5);


			// The record always carries both flags, which splitData requires when it reads them
			// with getBoolean.
			releaseObject.put("attributes", attrs);
			releaseData.put(releaseObject);
			}
		
		return releaseData;
	}
}
