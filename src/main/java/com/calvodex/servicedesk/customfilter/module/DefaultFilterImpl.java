/*
 * Decides which stored filter rows of one module a user may list, and whether a user may add,
 * change, delete or view a filter. Subclasses override hooks to add computed filters and values
 * that depend on the user. getScopingCriteria builds the restriction on CustomFilterDetails.
 * isUserPermitted branches on the FilterOperation and relies on canCreatePublicFilter,
 * isDefaultFilter and isOwnFilter, which read created_by.id from the API form of a filter. The
 * only state is the module entity given at construction.
 */
package com.calvodex.servicedesk.customfilter.module;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.customfilter.util.FilterOperation;

import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The list view filters of one module: which stored filters (CustomFilterDetails rows) a user may
 * list, which filters are computed rather than stored, and who may add, change, delete or view a
 * filter. Modules with their own rules extend it.
 */
public class DefaultFilterImpl {

	private static final Logger LOGGER = Logger.getLogger(DefaultFilterImpl.class.getName());

	/** User id of the filters the product ships with (default filters). */
	private static final Long DEFAULT_FILTER_OWNER = 1L;

	/** The module (entity) whose filters these are. */
	protected Entity entity;

	/**
	 * entity may be null; getScopingCriteria then leaves out the module term and matches filters
	 * of every module.
	 */
	public DefaultFilterImpl(Entity entity) {
		this.entity = entity;
	}

	public Entity getEntity() {
		return entity;
	}

	/**
	 * The stored filters the user may list: the module's filters that are public, the user's own, or
	 * shipped with the product.
	 */
	public Criteria getScopingCriteria(Long userId) {
		// The OR group (public, shipped, own) is built first so that the module condition can
		// later be ANDed around all of it.
		Criteria crit = new Criteria(Column.getColumn("CustomFilterDetails", "ISPUBLIC"), Boolean.TRUE, 0);
		crit = crit.or(new Criteria(Column.getColumn("CustomFilterDetails", "CREATEDBY"), DEFAULT_FILTER_OWNER, 0));
		// With no user id only public and shipped filters match; for user 5 the group is ISPUBLIC
		// OR CREATEDBY = 1 OR CREATEDBY = 5.
		if (userId != null) {
			crit = crit.or(new Criteria(Column.getColumn("CustomFilterDetails", "CREATEDBY"), userId, 0));
		}
		if (entity != null) {
			// The result is FILTERMODULE = name AND (group), so a public filter of another module
			// is never listed.
			crit = new Criteria(Column.getColumn("CustomFilterDetails", "FILTERMODULE"), entity.getName(), 0).and(crit);
		}
		return crit;
	}

	/** Filters computed rather than stored (id to name); none by default. */
	public LinkedHashMap<String, String> getDynamicFilters(Long userID) {
		// A fresh ordered map on each call, so a caller may add to it and subclasses keep their
		// computed filters in insertion order.
		return new LinkedHashMap<String, String>();
	}

	/** The criteria of a computed filter; none by default. */
	public Object getDynamicFilterCriteria(JSONObject filterDetails, Long userID) {
		return null;
	}

	/** The values a filter criterion on the field may offer when they depend on the user; null when the field's own allowed values apply. */
	public JSONArray getDynamicValues(Field field) {
		return null;
	}

	/** Last changes to the user's list of filters (id to name) before it is shown; the list as it is by default. */
	public LinkedHashMap<String, String> finaliseFiltersListForUser(LinkedHashMap<String, String> filters, Long userID) {
		return filters;
	}

	/**
	 * Whether the user may do the operation on the filter (filterDetails: the filter as the API shows it,
	 * with id, is_public and created_by; null when no particular filter is concerned). Any user may add
	 * a filter and view public, shipped or own ones; a default filter is never changed or deleted, any
	 * other one by its owner or, when public, by a user who may create public filters.
	 */
	public boolean isUserPermitted(Long userID, FilterOperation operation, JSONObject filterDetails) {
		switch (operation) {
		case CREATE_PUBLIC_FILTER:
			return canCreatePublicFilter(userID);
		case ADD_FILTER:
			return true;
		case UPDATE_FILTER:
		case DELETE_FILTER:
			// With a null filterDetails both update and delete are refused. User 7 on a public
			// filter created by user 9 passes only when canCreatePublicFilter(7) holds. A filter
			// created by user 1 is refused even for an administrator.
			return filterDetails != null && !isDefaultFilter(filterDetails)
					&& (isOwnFilter(userID, filterDetails) || (filterDetails.optBoolean("is_public") && canCreatePublicFilter(userID)));
		case VIEW_FILTER:
			// A null filterDetails is a general view check and is granted.
			return filterDetails == null || filterDetails.optBoolean("is_public") || isDefaultFilter(filterDetails) || isOwnFilter(userID, filterDetails);
		default:
			// Operations without a case of their own are refused.
			return false;
		}
	}

	/** Whether the user may make a filter public: administrators. */
	protected boolean canCreatePublicFilter(Long userID) {
		try {
			// With no user id, the check uses the one-argument form of isUserContainsRole.
			return userID != null ? ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userID) : ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
		} catch (Exception e) {
			// Any failure of the role check is logged and counts as not permitted, so an error
			// never grants the right.
			LOGGER.log(Level.INFO, "Role check failed", e);
		}
		return false;
	}

	/** Whether the filter is one the product ships with (created by user 1). */
	protected boolean isDefaultFilter(JSONObject filterDetails) {
		JSONObject createdBy = filterDetails == null ? null : filterDetails.optJSONObject("created_by");
		// optLong gives 0 when created_by has no id, which never equals 1, so such a filter is not
		// a default one.
		return createdBy != null && DEFAULT_FILTER_OWNER.equals(createdBy.optLong("id"));
	}

	/** Whether the user created the filter. */
	protected boolean isOwnFilter(Long userId, JSONObject filterDetails) {
		JSONObject createdBy = filterDetails == null ? null : filterDetails.optJSONObject("created_by");
		// Both sides are Long, so equals compares the id values, e.g. user 42 against
		// created_by.id 42 is true.
		return userId != null && createdBy != null && userId.equals(createdBy.optLong("id"));
	}
}
