package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.home.util.AnnounceCriteria;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Announcement API handler. Non-technicians only see announcements the visibility criteria below
 * allow, and technicians need a role to read them.
 */
public class AnnouncementHandler extends DefaultEntityHandler {
	
	private static Logger logger = Logger.getLogger(AnnouncementHandler.class.getName());	
	
	public AnnouncementHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info,JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception 
	{

		// Only GET by a technician needs the extra role check. Every other case goes straight to
		// the inherited authorization.
		if(apiRequest.operation.equals(EntityOperation.GET) && ServiceDeskUtil.getInstance().isTechnician())
		{
			// If the technician lacks "ViewAnnouncements", access is refused before the inherited
			// checks run.
			if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewAnnouncements", apiRequest.userId))
			{
				return false;
			}
		}

		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}


	@SuppressWarnings("static-access")
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception
	{
			// Inherited scoping runs first, so the visibility criteria below are combined with
			// whatever criteria it set.
			super.applyScopingRulesForSelectQuery(query, apiRequest);

			if(!ServiceDeskUtil.getInstance().isTechnician())
			{
				// Joins are added only when the table is not already in the query, so scoping
				// twice does not join the same table twice.
				if (!query.getTableList().contains(new Table("AnnouncementUGMapping"))) {
					query.addJoin(new Join("Announcement", "AnnouncementUGMapping", new String[] { "ANNOUNCEID" }, new String[] { "ANNOUNCEID" }, 1));
				}
				if (!query.getTableList().contains(new Table("UserGroups"))) {
					query.addJoin(new Join("AnnouncementUGMapping", "UserGroups", new String[] { "USERGROUPID" }, new String[] { "ID" }, 1));
				}

				Criteria baseCrit = query.getCriteria();
				Criteria crit = new Criteria(Column.getColumn("Announcement", "ISPUBLIC"), true, 0);
				// The visibility criteria are built on their own and ANDed with the inherited
				// criteria at the end. If the query has no criteria yet, they become the whole criteria.

				if(!ServiceDeskUtil.getInstance().isMSPLicense())
				{
					// Without an MSP license, the criteria so far also require the announcement to
					// have no user group.
					crit = crit.and(new Criteria(Column.getColumn("Announcement", "HAS_USER_GROUP"), false, 0));
				}

				// add criteria
				if (!ServiceDeskUtil.getInstance().isSCPLicense()) {
					// A null or empty group list adds no group condition. Only the public (and,
					// for non-MSP, ungrouped) rule then applies.
					ArrayList<Long> usergp = UserGroupUtil.getInstance().getUserGroupsForLoggedInUser();
					if (usergp != null && !usergp.isEmpty()) {

						if(!ServiceDeskUtil.getInstance().isMSPLicense())
						{
							// The OR wraps the visibility conditions built so far, so a row whose
							// UserGroups.ID is one of the caller's groups is kept even if it fails
							// them. The inherited criteria still apply.
							crit = crit.or(new Criteria(Column.getColumn("UserGroups", "ID"), usergp.toArray(), 8));
						}
						else
						{
							// With an MSP license, the group condition is added with AND, so the
							// row must satisfy both the public rule and the group match.
							crit = crit.and(new Criteria(Column.getColumn("UserGroups", "ID"), usergp.toArray(), 8));
						}
					}
				}

				query.setCriteria((baseCrit == null) ? crit : baseCrit.and(crit));
			}
	}	

	@SuppressWarnings("static-access")
	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception
	{
		SelectQuery query = super.getSelectQueryForEntityGet(id);

		if(!ServiceDeskUtil.getInstance().isTechnician())
		{
				if (!query.getTableList().contains(new Table("AnnouncementUGMapping"))) {
				query.addJoin(new Join("Announcement", "AnnouncementUGMapping", new String[] { "ANNOUNCEID" }, new String[] { "ANNOUNCEID" }, 1));
			}
			if (!query.getTableList().contains(new Table("UserGroups"))) {
				query.addJoin(new Join("AnnouncementUGMapping", "UserGroups", new String[] { "USERGROUPID" }, new String[] { "ID" }, 1));
			}

			Criteria crit = query.getCriteria();
			
			// This depends on the query from super already having criteria, because crit is used
			// without a null check. Unlike list scoping, the SCP license is not consulted here.
			crit = crit.and(new Criteria(Column.getColumn("Announcement", "ISPUBLIC"), true, 0));

			if(!ServiceDeskUtil.getInstance().isMSPLicense())
			{
				crit = crit.and(new Criteria(Column.getColumn("Announcement", "HAS_USER_GROUP"), false, 0));
			}


			ArrayList<Long> usergp = UserGroupUtil.getInstance().getUserGroupsForLoggedInUser();

			if (usergp != null && !usergp.isEmpty()) {


				if(!ServiceDeskUtil.getInstance().isMSPLicense())
				{
					crit = crit.or(new Criteria(Column.getColumn("UserGroups", "ID"), usergp.toArray(), 8));
				}
				else
				{
					crit = crit.and(new Criteria(Column.getColumn("UserGroups", "ID"), usergp.toArray(), 8));
				}

				//when user is a member of a group and make an API request to get an announcement, whether the user is requester or member of:
				//if announcement not has user group should be shown to requester
				//if announcement has user group that does not have the requester, should not be shown to the requester 
				//so to handle this above condition is separated

				crit = crit.and(new Criteria(Column.getColumn("Announcement", "ANNOUNCEID"), id, 0));				

			}
			
			// The id is ANDed in again after the OR so a group match cannot return an announcement
			// other than the one requested.
			query.setCriteria(crit);
			
		}

		return query;
	}

	@SuppressWarnings("static-access")
	@Override
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo)
	{
		String filterBy = input.getFilterBy();
		Criteria crit = null;
		try {
			if (filterBy != null) {
				// If the JSON is malformed or has no "name", the error is logged and null is
				// returned, which means no filter. Unknown names also return null.
				JSONObject filterByObj = new JSONObject(input.getFilterBy());
									
					String filterName = filterByObj.getString("name");
					AnnounceCriteria announceCriteria = new AnnounceCriteria();
					if("already_shown".equals(filterName)) {
						crit = announceCriteria.getCriteria("alreadyShown");
					}
					else if("currently_showing".equals(filterName)) {
						crit = announceCriteria.getCriteria("currentlyShowing");
					}
					else if("to_be_shown".equals(filterName)) {
						crit = announceCriteria.getCriteria("toBeShown");
					}
			}
		}
		catch(Exception e) {
			logger.log(Level.SEVERE, "Error in getting filter criteria", e);
		}
		
		return crit;
	}

	
}
