/*
 * Creates a user group together with the stored query that selects its members. convertToDO lets
 * the default handler build the group's DataObject. It then turns the input criteria into a
 * SelectQuery over AaaUser, adds that query's rows to the same DataObject and points the
 * UserGroups row's QUERYID at them, so the group and its query are saved together.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * User groups: a group is the users its criteria select, kept as the group's stored query. Each
 * criterion names a field (department, department.site, email_id, jobtitle, name), a condition (is,
 * is not, contains, not contains, starts with, ends with), its values and how it joins the
 * criteria before it (logical_operator and, or), as UserGroupUtil reads them.
 */
public class UserGroupHandler extends DefaultEntityHandler
{
	public UserGroupHandler(Entity entity)
	{
		super(entity);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception
	{
		DataObject dobj = super.convertToDO(apiRequest);
		// The criteria array comes from the request bean. A missing or empty array fails in
		// getMembersQuery before anything is added to the DataObject.
		Row query = QueryUtil.addSelectQueryIntoDO(getMembersQuery(apiRequest.inputData.getCurrentBeanObject().optJSONArray("criteria")), dobj);
		dobj.set("UserGroups", "QUERYID", query.get("QUERYID"));
		return dobj;
	}

	/** The query of the users (USER_ID) the criteria select, with their contact, job and department. */
	private static SelectQuery getMembersQuery(JSONArray criteria) throws Exception
	{
		// Missing or empty criteria fail with 4012, naming criteria.
		if (criteria == null || criteria.length() == 0)
		{
			throw new SDPAPIException(4012, "criteria");
		}
		// The map translates field, condition and logical operator keys into the ids UserGroupUtil
		// expects. A field or condition the map lacks fails with 4001.
		HashMap keys = UserGroupUtil.getInstance().getCriteriaKeysToIdMap();
		Criteria members = null;
		for (int i = 0; i < criteria.length(); i++)
		{
			JSONObject criterion = criteria.getJSONObject(i);
			Object field = keys.get(criterion.optString("field"));
			Object condition = keys.get(criterion.optString("condition"));
			if (field == null || condition == null)
			{
				throw new SDPAPIException(4001, "criteria");
			}
			JSONArray values = criterion.optJSONArray("values");
			// A values array is joined with commas; for example, ["IT","HR"] gives IT,HR. Without
			// the array, the value text is used, which is empty when absent.
			String value = values == null ? criterion.optString("value") : String.join(",", values.toList().stream().map(String::valueOf).toArray(String[]::new));
			// Each criterion is combined with the earlier ones through its logical operator, which
			// defaults to and. An operator missing from the map passes 0, and the first criterion
			// starts from null.
			members = UserGroupUtil.getInstance().getCriteria((String) field, (String) condition, members, (String) keys.getOrDefault(criterion.optString("logical_operator", "and"), "0"), value);
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		// Left joins keep users that lack SDUser, contact or department rows, so only the criteria
		// decide membership while the joins bring in the tables the criteria fields use.
		query.addJoin(new Join("AaaUser", "SDUser", new String[] { "USER_ID" }, new String[] { "USERID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[] { "USER_ID" }, new String[] { "USER_ID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] { "CONTACTINFO_ID" }, new String[] { "CONTACTINFO_ID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("AaaUser", "UserDepartment", new String[] { "USER_ID" }, new String[] { "USERID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[] { "DEPTID" }, new String[] { "DEPTID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("DepartmentDefinition", "SDOrganization", new String[] { "SITEID" }, new String[] { "ORG_ID" }, Join.LEFT_JOIN));
		query.setCriteria(members);
		return query;
	}
}
