/*
 * Reads widget details for dashboards from two sources: default widgets are GlobalViews rows found
 * by a numeric view id, custom widgets are DashboardWidget rows found by widget id. getWidgetName
 * and getWidgetModule try the GlobalViews row first and fall back to DashboardWidget. The private
 * lookups return null for unknown ids. Other methods read user preferences, graph type defaults,
 * the asset widgets and stored queue queries. No state is kept, and getInstance returns the help
 * desk subclass.
 */
package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Dashboard widgets and the user's dashboard preferences. A default widget is a GlobalViews row
 * (VIEWID, VIEWNAME) named after a {@link DashBoardWidgetDetailsEnum} constant; a custom widget is
 * a DashboardWidget row (WIDGETID, WIDGETNAME, MODULE, OWNERID, SHARETYPE, GRAPHTYPEID,
 * PROPERTIES, DASHBOARDID). The instance is the help desk one ({@link HdDashBoardUtil}).
 */
public class DashBoardUtil {

	public static DashBoardUtil getInstance() throws Exception {
		return HdDashBoardUtil.getInstance();
	}

	public long getWidgetOwner(Long widgetId) throws Exception {
		Row row = getWidgetRow(widgetId);
		// -1 stands for an unknown widget or one without an owner. The value is read through
		// Number, so any numeric column type works.
		return row == null || row.get("OWNERID") == null ? -1L : ((Number) row.get("OWNERID")).longValue();
	}

	public boolean isPublicWidget(Long widgetId) throws Exception {
		// Case-insensitive, and false for an unknown widget because its share type is null.
		return "public".equalsIgnoreCase(getWidgetShareType(widgetId));
	}

	/** "private", "public" or "shared"; null for an unknown widget. */
	public String getWidgetShareType(Long widgetId) throws Exception {
		Row row = getWidgetRow(widgetId);
		return row == null ? null : (String) row.get("SHARETYPE");
	}

	/**
	 * The graph type that stands for the given one (GraphTypeDefinition.DEFAULTGRAPHTYPEID), or
	 * the given one when it has none.
	 */
	public Long getWidgetDefaultGraphTypeID(Long graphId) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().get("GraphTypeDefinition", new Criteria(Column.getColumn("GraphTypeDefinition", "GRAPHTYPEID"), graphId, QueryConstants.EQUAL));
		// A missing row or a null default keeps the given id.
		if (dobj.containsTable("GraphTypeDefinition")) {
			Object def = dobj.getFirstRow("GraphTypeDefinition").get("DEFAULTGRAPHTYPEID");
			if (def != null) {
				return ((Number) def).longValue();
			}
		}
		return graphId;
	}

	/** The name of a default widget (view name) or of a custom widget. */
	public String getWidgetName(String widgetId) throws Exception {
		// GlobalViews is checked first, so an id found there is read as a default widget even if a
		// DashboardWidget row has the same id. A non-numeric id skips to the DashboardWidget
		// lookup, where Long.valueOf throws NumberFormatException.
		Row view = getGlobalViewRow(widgetId);
		if (view != null) {
			return (String) view.get("VIEWNAME");
		}
		Row widget = getWidgetRow(Long.valueOf(widgetId));
		return widget == null ? null : (String) widget.get("WIDGETNAME");
	}

	/** The module whose data the widget shows ("Request", "Problem", "Asset"...). */
	public String getWidgetModule(String widgetId) throws Exception {
		Row view = getGlobalViewRow(widgetId);
		if (view != null) {
			try {
				// A view name that is not a DashBoardWidgetDetailsEnum constant makes valueOf
				// throw, and the row's own MODULE column is used instead.
				return DashBoardWidgetDetailsEnum.valueOf((String) view.get("VIEWNAME")).getModuleName();
			} catch (IllegalArgumentException e) {
				return (String) view.get("MODULE");
			}
		}
		Row widget = getWidgetRow(Long.valueOf(widgetId));
		return widget == null ? null : (String) widget.get("MODULE");
	}

	/** The widget's properties (PROPERTIES JSON), empty when it has none. */
	public JSONObject getWidgetPropertyValue(String widgetId) throws Exception {
		Row widget = getWidgetRow(Long.valueOf(widgetId));
		Object props = widget == null ? null : widget.get("PROPERTIES");
		// Missing or empty text gives an empty object instead of a parse error.
		return props == null || props.toString().isEmpty() ? new JSONObject() : new JSONObject(props.toString());
	}

	/**
	 * The filter the user chose for a chart of a dashboard view (user preference
	 * DASHBOARD-FILTER-&lt;chart&gt;-&lt;view&gt;); null when none.
	 */
	public String getSelectedFilter(String chartName, String viewType) throws Exception {
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		// E.g. chart "RequestsByPriority" in view "Dashboard1" reads
		// DASHBOARD-FILTER-RequestsByPriority-Dashboard1 for the current account.
		return sdUtil.getUserPreference(sdUtil.getAccountId(), "DASHBOARD-FILTER-" + chartName + "-" + viewType);
	}

	/**
	 * The default widgets of the asset dashboard (GlobalViews rows of module Asset).
	 */
	public List<JSONObject> getDefaultWidgetDetailsForAsset(HttpServletRequest request, Long accountId, String siteId) throws Exception {
		List<JSONObject> widgets = new ArrayList<>();
		DataObject views = DataAccessUtil.getInstance().get("GlobalViews", new Criteria(Column.getColumn("GlobalViews", "MODULE"), "Asset", QueryConstants.EQUAL));
		SDResourceBundle bnd = new SDResourceBundle(request);
		Iterator it = views.getRows("GlobalViews");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			String name = (String) row.get("VIEWNAME");
			String title = name;
			try {
				// When the key is missing the bundle throws, and the raw view name stays as the
				// title.
				title = bnd.getString("sdp.dashboard.widget." + name);
			} catch (Exception e) {
				title = name;
			}
			// Null account or site become JSONObject.NULL, so the keys are always present.
			widgets.add(new JSONObject().put("id", String.valueOf(row.get("VIEWID"))).put("title", title).put("module", "Asset")
					.put("widgetName", name).put("accountId", accountId == null ? JSONObject.NULL : accountId).put("siteId", siteId == null ? JSONObject.NULL : siteId));
		}
		return widgets;
	}

	/**
	 * The support groups (ids or names) of the stored queue selection query of the user's
	 * dashboard.
	 */
	public List getUserPreferenceQueuesForQueryId(Long queryId) throws Exception {
		SelectQuery query = QueryUtil.getSelectQuery(queryId);
		List values = new ArrayList();
		// A query id with no stored query gives an empty list.
		Criteria criteria = query == null ? null : query.getCriteria();
		if (criteria != null && criteria.getValue() != null) {
			Object value = criteria.getValue();
			// An array value (several queues) is spread into the list; a single value is added as
			// it is, e.g. {3, 5} gives [3, 5].
			if (value instanceof Object[]) {
				values.addAll(Arrays.asList((Object[]) value));
			} else {
				values.add(value);
			}
		}
		return values;
	}

	protected Row getWidgetRow(Long widgetId) throws Exception {
		if (widgetId == null) {
			return null;
		}
		DataObject dobj = DataAccessUtil.getInstance().get("DashboardWidget", new Criteria(Column.getColumn("DashboardWidget", "WIDGETID"), widgetId, QueryConstants.EQUAL));
		return dobj.containsTable("DashboardWidget") ? dobj.getFirstRow("DashboardWidget") : null;
	}

	private Row getGlobalViewRow(String viewId) throws Exception {
		// Only all-digit ids can be view ids; anything else returns null without a query, which
		// sends callers on to the custom widget lookup.
		if (viewId == null || !viewId.matches("\\d+")) {
			return null;
		}
		DataObject dobj = DataAccessUtil.getInstance().get("GlobalViews", new Criteria(Column.getColumn("GlobalViews", "VIEWID"), Long.valueOf(viewId), QueryConstants.EQUAL));
		return dobj.containsTable("GlobalViews") ? dobj.getFirstRow("GlobalViews") : null;
	}
}
