/*
 * Serves the solution global configuration settings through the admin entity handler, with extra
 * rules for requesters. Authorization adds a requester-access check on top of the base result. An
 * edit first resolves each input's category and parameter pair to its stored GLOBALCONFIGID and
 * writes that as the bean's id. Only then does it hand the request to the base edit, so clients
 * can address a setting without knowing its id. Listings for requesters are narrowed by negating a
 * criteria built from restricted categories and one specific parameter.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class SolutionSettingsHandler extends AdminEntityHandler {

	private static final Logger LOGGER = Logger.getLogger(SolutionSettingsHandler.class.getName());
	
	public SolutionSettingsHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info,JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		Boolean isAuthorized = super.isAuthorized(info,definedRoles, eob, apiRequest);
		if (!isAuthorized) {
			return false;
		}
		Long userID = apiRequest.userId;
		// Technicians pass directly. A requester passes only when checkRequesterCanAccessSolution
		// allows requester access to solutions.
		if (!ServiceDeskUtil.getInstance().isTechnicianCheck(userID) && !SolutionUtil.getInstance().checkRequesterCanAccessSolution()) {
			return false;
		}
		return true;
	}

	@Override
	public void edit(APIRequest apiRequest) {
		String category = null,parameter = null;
		EntityBeanObject[] entityJSONArr = apiRequest.inputData.getBeanObjectArrayInInput();
		// Each bean is looked up independently. When no row matches its pair, the bean keeps no id
		// and still goes to the base edit unchanged.
		for (EntityBeanObject entityJSON : entityJSONArr) {
			category = entityJSON.getString("category");
			parameter = entityJSON.getString("parameter");
			SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SolutionGlobalConfig"));
			sqImpl.addSelectColumn(Column.getColumn("SolutionGlobalConfig", "GLOBALCONFIGID"));
			Criteria crit = new Criteria(Column.getColumn("SolutionGlobalConfig", "CATEGORY"), category, 0);
			crit = crit.and(new Criteria(Column.getColumn("SolutionGlobalConfig", "PARAMETER"), parameter, 0));
			sqImpl.setCriteria(crit);
			try {
				// A lookup failure is logged and skipped, so the remaining beans are still
				// processed.
				DataObject dobj = ResourcesUtil.getInstance().get(sqImpl);
				if (!dobj.isEmpty() && dobj.containsTable("SolutionGlobalConfig")) {
					// Only the first matching row is used if several rows share the same category
					// and parameter.
					Row solutionSetting = dobj.getFirstRow("SolutionGlobalConfig");
					Long id = (Long) solutionSetting.get("GLOBALCONFIGID");
					// The id is stored as a string, for example GLOBALCONFIGID 301 becomes "301".
					entityJSON.put("id", String.valueOf(id));
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occurred while editing solution settings", e);
			}
		}
		// Runs once after every bean has been tagged, so the base edit sees all resolved ids
		// together.
		super.edit(apiRequest);
	}

	/**
	 * For requesters, excludes the restricted solution setting categories from the listing.
	 */
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query,APIRequest apiRequest) throws Exception {
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		try {
			// Technicians keep the base scoping untouched.
			if (!ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)) {
				Criteria c = query.getCriteria();
				String[] keys = {"ReviewDate","ExpiryDate","SolutionSettings","TrashedSolution"};
				Criteria c1 = new Criteria(new Column("SolutionGlobalConfig", "CATEGORY"), keys, 8);
				Criteria c2 = new Criteria(new Column("SolutionGlobalConfig", "CATEGORY"),"RequesterFeatures", 0);
				c2 = c2.and(new Criteria(new Column("SolutionGlobalConfig", "PARAMETER"),"HideSolutions", 0));
				// The restricted rows are the four listed categories plus the HideSolutions
				// parameter under RequesterFeatures. These are merged with the query's existing
				// criteria, and the negated result becomes the query criteria.
				Criteria criteria = SDPAPIUtil.mergeCriteria(c1, c2, false);
				Criteria finalCriteria = SDPAPIUtil.mergeCriteria(c,criteria, true);
				query.setCriteria(finalCriteria.negate());
			}
		} catch (Exception e) {
			// The exception is swallowed, so the listing continues with whatever criteria were in
			// place when the failure happened.
			LOGGER.log(Level.SEVERE, "Exception occurs while applying scoping rules for requester", e);
		}
	}
}
