/*
 * Renumbers a request template's checklist links after one is detached, so the remaining orders
 * run 1, 2, 3 without gaps. afterDBEvent finds the template id from the navigation parent or from
 * the deleted bean's request_template object. It then hands that id to reorderChecklists, which
 * loads, sorts, rewrites and saves the rows.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Iterator;

import org.json.JSONObject;

public class ReqTemplateChecklistAssociationListener implements EntityListener {

	public void beforeDBEvent(EntityEvent event) throws Exception {

	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {

		// Only deletes trigger renumbering; adds and updates pass through unchanged.
		if (event.getType().equals(EventType.DELETE)) {
			APIRequest apiRequest = APIContext.getAPIRequest();
			EntityBeanObject entityJSON = apiRequest.inputData.getCurrentBeanObject();
			Long templateid = null;
			NavigationInfo navigationInfo = apiRequest.navigationInfo;
			// A call made under a template's URL carries the template as parent; otherwise the id
			// comes from the bean's request_template object.
			if (navigationInfo != null && navigationInfo.getParentEntity() != null) {
				templateid = navigationInfo.getParentId();
			} else {
				JSONObject templateObj = entityJSON.getJSONObject("request_template");
				templateid = templateObj.getLong("id");
			}
			reorderChecklists(templateid);
		}

	}

	/**
	 * Example: orders 1, 3, 4 left after deleting 2 are rewritten to 1, 2, 3 and saved in one
	 * update call; with no rows the loop does nothing.
	 */
	public void reorderChecklists(Long templateid) throws Exception {

		// 0 is the equal comparator
		Criteria crit = new Criteria(Column.getColumn("RequestTemplate_Checklist", "TEMPLATEID"), templateid,
				0);
		DataObject dob = ResourcesUtil.getInstance().get("RequestTemplate_Checklist", crit);

		// Sorting ascending by the current order keeps the rows' relative order, so renumbering
		// closes gaps without reshuffling them.
		dob.sortRows("RequestTemplate_Checklist",
				new SortColumn[] { new SortColumn(new Column("RequestTemplate_Checklist", "CHECKLISTORDER"), true) });

		Iterator iter = dob.getRows("RequestTemplate_Checklist");
		int count = 1;
		while (iter.hasNext()) {
			Row row = (Row) iter.next();
			row.set("CHECKLISTORDER", count);
			dob.updateRow(row);
			count += 1;
		}

		ResourcesUtil.getInstance().update(dob);
	}

	public boolean isNotificationNeededForDeleteFailure() {
		return false;
	}
}
