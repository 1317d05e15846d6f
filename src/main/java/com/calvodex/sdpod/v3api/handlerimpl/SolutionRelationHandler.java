/*
 * Limits which solution relations a caller can list and shapes their history entries. Each
 * relation row is joined to SolutionInfo and Solution through RELATIONID, so the relation is
 * filtered by the related solution's flags. Requesters see only public, approved solutions that
 * are either open to all or mapped to one of their user groups. Trashed solutions are excluded for
 * everyone. Only RELATIONID changes produce a history diff.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SolutionRelationHandler extends DefaultEntityHandler {

	public SolutionRelationHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info,JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		return super.isAuthorized(info,definedRoles, eob, apiRequest);
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query,APIRequest apiRequest) throws Exception{
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		Criteria requesterCriteria = null;
		// Matches RELATIONID to SOLUTIONID so that the ISPUBLIC, HAS_USER_GROUP and DELETEDTIME
		// columns used below are available.
		Join join = new Join("Solution_Relations","SolutionInfo", new String[] {"RELATIONID"},  new String[] {"SOLUTIONID"}, 2);
		query.addJoin(join);

		// A second join on the same key brings in Solution, which holds the STATUSID checked for
		// approval.
		Join join2 = new Join("Solution_Relations","Solution", new String[] {"RELATIONID"},  new String[] {"SOLUTIONID"}, 2);
		query.addJoin(join2);
		// Technicians skip this branch and keep requesterCriteria null, so they are filtered only
		// by the trash rule.
		if(!ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)){
			ArrayList usergp=UserGroupUtil.getInstance().getUserGroupsForLoggedInUser();

			// Starts from solutions that carry no user-group restriction.
			Criteria tempcrt = new Criteria(Column.getColumn("SolutionInfo","HAS_USER_GROUP"),Boolean.FALSE,0);
			// If the user belongs to no groups, only unrestricted solutions pass. Otherwise,
			// solutions whose id appears in SolutionUGMapping for any of the user's groups also
			// qualify.
			if(usergp != null && !usergp.isEmpty()){
				DerivedColumn dc = HdSelectQueryUtil.getDerivedColumn("SolutionUGMapping","SOLUTIONID","USERGROUPID",usergp.toArray(), 8);
				tempcrt = tempcrt.or(new Criteria(Column.getColumn("SolutionInfo", "SOLUTIONID"),dc, 8));
			}

			Criteria crit1 = new Criteria(new Column("SolutionInfo","ISPUBLIC"), true, 0);
			Long approveStatus = SolutionDetailsUtil.getInstance().getSolutionStatusId("Approved");
			Criteria crit2  = new Criteria(new Column("Solution","STATUSID"), approveStatus, 0);
			// All three conditions must hold: a public, approved solution restricted to a group
			// the user lacks is still hidden.
			requesterCriteria = crit1.and(crit2).and(tempcrt);
		}
		// DELETEDTIME being null marks a solution that is not in trash, and this filter applies to
		// every caller.
		Criteria trashCriteria = new Criteria(Column.getColumn("SolutionInfo", "DELETEDTIME"),null,0);
		if(requesterCriteria != null){
			query.setCriteria(requesterCriteria.and(trashCriteria));
		}else{
			query.setCriteria(trashCriteria);
		}
	}

	@Override
	protected JSONObject getJSONForDiffRow(String fieldOrColName,Object curVal, Object prevVal) throws Exception {
		JSONObject diff = new JSONObject();
		JSONObject field = new JSONObject();
		// Other column names return null, so they add no entry to the diff output.
		if("RELATIONID".equals(fieldOrColName)){
			field.put("name", "relationid");
			diff.put("field", field);
			diff.put("previous_value", prevVal);
			diff.put("current_value", curVal);
		}
		else{
			return null;   
		}
		return diff;
	}
	
}
