/*
 * Manages managerial dashboard views: adds, updates and deletes DashboardView rows with their
 * sharing mappings and widgets, works out which views the current user may see, and stores layouts
 * and the global look. getUserPermittedAllViewIdList builds the permitted list from ownership,
 * share type and the mapping rows, which the abstract isDashboardViewShared judges. That list is
 * cached per user until any view is added, changed or removed. Customization storage, mapping
 * checks and external URLs are left to the abstract methods. The share-info lists start empty
 * here, and while they stay empty no sharing is saved or shown.
 */
package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Managerial dashboards: the dashboard views that users make (DashboardView: VIEWID, VIEWNAME,
 * DESCRIPTION, OWNERID, SHARETYPE 0 private / 1 all technicians / 2 shared, CREATEDTIME), whom
 * they are shared with (DashboardViewToUserMapping: VIEWID, REFERENCE_TABLE, REFERENCE_ID), their
 * widgets (DashboardWidget.DASHBOARDID), their layout customization, the users' ordering and
 * selection of views, and the global dashboard look (global configuration, category Dashboard).
 * Sharing checks, customization storage and external URLs are the help desk's
 * ({@link HdManagerialDashBoardViewUtil}).
 */
public abstract class ManagerialDashBoardUtil {

	/**
	 * Values of DashboardView.SHARETYPE; a missing view or a null share type reads as
	 * SHARE_PRIVATE.
	 */
	public static final int SHARE_PRIVATE = 0;
	public static final int SHARE_PUBLIC = 1;
	public static final int SHARE_SHARED = 2;

	/** The share type names and their REFERENCE_TABLE values, index for index. */
	protected List<String> shareInfoTypeNames = new ArrayList<>();
	protected List<String> shareInfoDBKeys = new ArrayList<>();

	/** Permitted view ids per user. */
	private final Map<Long, List<String>> permittedViews = new ConcurrentHashMap<>();

	public static ManagerialDashBoardUtil getInstance() {
		return HdManagerialDashBoardViewUtil.getInstance();
	}

	/**
	 * Gets the view's DashboardViewToUserMapping rows and decides whether any of them covers the
	 * user.
	 */
	protected abstract boolean isDashboardViewShared(Iterator mappingRowItr, Long userId) throws Exception;

	/**
	 * Called by saveCustomization with the view owner and "DashboardView_<id>" for a saved view,
	 * or a null owner and the dashboard name for a default one.
	 */
	protected abstract String saveCustomizationInDB(HttpServletRequest request, Long ownerOfView, String viewName, String newConfig);

	protected abstract String getDashboardCustomizationFromDB(Long ownerOfView, String viewName);

	/**
	 * Called by removeDashboardView with the owner and "DashboardView_<id>", so a deleted view
	 * leaves no stored layout behind.
	 */
	protected abstract void removeCustomizationDimentions(Long userId, String name);

	protected abstract JSONArray getExternalDashboardUrlInfo(Long dashboardViewId) throws Exception;

	// ---- views ----

	public Long getDashboardViewOwner(Long viewId) throws Exception {
		Row view = getViewRow(viewId);
		return view == null ? null : (Long) view.get("OWNERID");
	}

	/**
	 * Boxes the primitive so callers with a long reach the Long overload.
	 */
	public Long getDashboardViewOwner(long viewId) throws Exception {
		return getDashboardViewOwner(Long.valueOf(viewId));
	}

	public String getDashboardViewName(Long viewId) throws Exception {
		Row view = getViewRow(viewId);
		return view == null ? null : (String) view.get("VIEWNAME");
	}

	public long getDashboardShareType(Long viewId) throws Exception {
		Row view = getViewRow(viewId);
		return view == null || view.get("SHARETYPE") == null ? SHARE_PRIVATE : ((Number) view.get("SHARETYPE")).longValue();
	}

	/** The owner and administrators may edit a view. */
	public boolean isUserPermittedToEdit(Long viewId) throws Exception {
		Long owner = getDashboardViewOwner(viewId);
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		// A missing view is not editable, even by an administrator; the role check is on the
		// current user.
		return owner != null && (owner.equals(sdUtil.getUserId()) || sdUtil.isUserContainsRole("SDAdmin"));
	}

	/** The view id of a default dashboard (GlobalViews by name); -1 when none. */
	public long getDefaultDashboardId(String viewName) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().get("GlobalViews", new Criteria(Column.getColumn("GlobalViews", "VIEWNAME"), viewName, QueryConstants.EQUAL));
		// The first row wins when several default dashboards share the name.
		return dobj.containsTable("GlobalViews") ? ((Number) dobj.getFirstRow("GlobalViews").get("VIEWID")).longValue() : -1L;
	}

	public String getDefaultUserDashboardView() {
		try {
			ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
			String view = sdUtil.getUserPreference(sdUtil.getAccountId(), "DASHBOARD-DEFAULT-VIEW");
			// Falls back to "Dashboard1" when the preference is missing or empty and, in the
			// catch, when reading it fails, so this method never throws.
			return view == null || view.isEmpty() ? "Dashboard1" : view;
		} catch (Exception e) {
			return "Dashboard1";
		}
	}

	/** The ids of the views the user owns, all public views and the views shared with him. */
	public List<String> getUserPermittedAllViewIdList() throws Exception {
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		// On a cache hit the very list stored for this user is returned, without a database read.
		List<String> cached = permittedViews.get(userId);
		if (cached != null) {
			return cached;
		}
		List<String> ids = new ArrayList<>();
		// Every DashboardView row is read; each view the user does not own costs further queries
		// for its share type and mappings.
		DataObject views = DataAccessUtil.getInstance().get("DashboardView", (Criteria) null);
		Iterator it = views.getRows("DashboardView");
		while (it.hasNext()) {
			Row view = (Row) it.next();
			Long viewId = (Long) view.get("VIEWID");
			// The checks stop at the first match: ownership, then share type 1, then share type 2
			// with the mapping rows. E.g. a view of user 3 shared to a group of user 8 is listed
			// for user 8 when isDashboardViewShared says so.
			if (userId.equals(view.get("OWNERID")) || getDashboardShareType(viewId) == SHARE_PUBLIC || isSharedWithUser(viewId, userId)) {
				ids.add(viewId.toString());
			}
		}
		// Kept until the next clearPermittedViewsCache.
		permittedViews.put(userId, ids);
		return ids;
	}

	public void clearPermittedViewsCache() {
		permittedViews.clear();
	}

	/** Whether the view is another user's and reaches the current user by sharing. */
	public boolean isWidgetSharedDashboard(String viewId) throws Exception {
		// Non-numeric ids are not views and get false without a query.
		if (viewId == null || !viewId.matches("\\d+")) {
			return false;
		}
		Long id = Long.valueOf(viewId);
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		Long owner = getDashboardViewOwner(id);
		// The user's own views never count as shared, public ones included.
		return owner != null && !owner.equals(userId) && (getDashboardShareType(id) == SHARE_PUBLIC || isSharedWithUser(id, userId));
	}

	public boolean doShowDashboardHeaderTab() throws Exception {
		return !getUserPermittedAllViewIdList().isEmpty();
	}

	public Long addDashboardView(HttpServletRequest request, JSONObject input) throws Exception {
		Row view = new Row("DashboardView");
		// name is required and getString throws when it is missing; a missing description is
		// stored as null.
		view.set("VIEWNAME", input.getString("name"));
		view.set("DESCRIPTION", input.optString("description", null));
		view.set("OWNERID", ServiceDeskUtil.getInstance().getUserId());
		// The share type defaults to private when it is not given.
		view.set("SHARETYPE", input.optInt("share_type", SHARE_PRIVATE));
		view.set("CREATEDTIME", System.currentTimeMillis());
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		dobj.addRow(view);
		dobj = DataAccessUtil.getInstance().add(dobj);
		// The VIEWID is read from the object returned by add, because the mapping rows need it.
		Long viewId = (Long) dobj.getFirstValue("DashboardView", "VIEWID");
		saveShareInfo(viewId, input.optJSONObject("shared_to"));
		// The cache is cleared after all writes, so the new view is in the next permission list.
		clearPermittedViewsCache();
		return viewId;
	}

	public Long updateDashboardView(HttpServletRequest request, long viewId, JSONObject input) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().get("DashboardView", new Criteria(Column.getColumn("DashboardView", "VIEWID"), viewId, QueryConstants.EQUAL));
		if (!dobj.containsTable("DashboardView")) {
			// Unknown view ids are refused before anything is written.
			throw new IllegalArgumentException("No dashboard view " + viewId);
		}
		Row view = dobj.getFirstRow("DashboardView");
		// Only the keys present in input change the row.
		if (input.has("name")) {
			view.set("VIEWNAME", input.getString("name"));
		}
		if (input.has("description")) {
			view.set("DESCRIPTION", input.optString("description", null));
		}
		if (input.has("share_type")) {
			view.set("SHARETYPE", input.getInt("share_type"));
		}
		dobj.updateRow(view);
		DataAccessUtil.getInstance().update(dobj);
		if (input.has("shared_to")) {
			// A given shared_to replaces all mapping rows: the old ones are deleted first. A
			// shared_to that is not an object, or has no known keys, leaves the view shared with
			// nobody.
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("DashboardViewToUserMapping", "VIEWID"), viewId, QueryConstants.EQUAL));
			saveShareInfo(viewId, input.optJSONObject("shared_to"));
		}
		clearPermittedViewsCache();
		return viewId;
	}

	public void removeDashboardView(Long viewId) throws Exception {
		Long owner = getDashboardViewOwner(viewId);
		// The owner is read before the view row is deleted, because the layout is then removed
		// under the same owner and name that saveCustomization used. Mappings and widgets go
		// before the view itself.
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("DashboardViewToUserMapping", "VIEWID"), viewId, QueryConstants.EQUAL));
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("DashboardWidget", "DASHBOARDID"), viewId, QueryConstants.EQUAL));
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("DashboardView", "VIEWID"), viewId, QueryConstants.EQUAL));
		removeCustomizationDimentions(owner, "DashboardView_" + viewId);
		clearPermittedViewsCache();
	}

	/** The view with its share type names and the shared users, roles and groups. */
	public JSONObject getDashboardViewDetails(Long viewId) throws Exception {
		Row view = getViewRow(viewId);
		if (view == null) {
			return new JSONObject();
		}
		JSONObject details = new JSONObject();
		details.put("id", viewId);
		details.put("name", view.get("VIEWNAME"));
		details.put("description", view.get("DESCRIPTION") == null ? JSONObject.NULL : view.get("DESCRIPTION"));
		details.put("owner", view.get("OWNERID"));
		details.put("share_type", getDashboardShareType(viewId));
		JSONObject sharedTo = new JSONObject();
		// Rows whose REFERENCE_TABLE is not in shareInfoDBKeys are skipped. The others are grouped
		// under their type name, e.g. two user rows with ids 4 and 6 give {"user":[4,6]}.
		Iterator it = getMappingRows(viewId);
		while (it.hasNext()) {
			Row row = (Row) it.next();
			int index = shareInfoDBKeys.indexOf(row.get("REFERENCE_TABLE"));
			if (index >= 0) {
				String type = shareInfoTypeNames.get(index);
				if (!sharedTo.has(type)) {
					sharedTo.put(type, new JSONArray());
				}
				sharedTo.getJSONArray(type).put(row.get("REFERENCE_ID"));
			}
		}
		details.put("shared_to", sharedTo);
		details.put("external_urls", getExternalDashboardUrlInfo(viewId));
		// can_edit is judged for the current user, not for the owner.
		details.put("can_edit", isUserPermittedToEdit(viewId));
		return details;
	}

	/** What a new view may be shared with. */
	public JSONObject getDataForCreateDashboardView() throws Exception {
		JSONObject data = new JSONObject();
		data.put("share_types", new JSONArray().put("private").put("public").put("shared"));
		data.put("share_info_types", new JSONArray(shareInfoTypeNames));
		return data;
	}

	public JSONObject getDataForEditDashboardView(Long viewId) throws Exception {
		// The create data plus the view's details, so the edit form offers the same choices.
		JSONObject data = getDataForCreateDashboardView();
		data.put("view", getDashboardViewDetails(viewId));
		return data;
	}

	/** The user's permitted views in his order, each marked whether he selected it. */
	public JSONObject getAllDashboardViews(SDResourceBundle bnd) throws Exception {
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		List<String> permitted = new ArrayList<>(getUserPermittedAllViewIdList());
		// The stored order comes first, keeping only ids still permitted, then the remaining
		// permitted ids in scan order. E.g. permitted [1,2,3] and stored order [3,9,1] give
		// [3,1,2].
		List<String> ordered = toList(sdUtil.getUserPreference(sdUtil.getAccountId(), "DASHBOARD-VIEW-ORDER"));
		List<String> selected = toList(sdUtil.getUserPreference(sdUtil.getAccountId(), "DASHBOARD-VIEW-SELECTED"));
		List<String> order = new ArrayList<>();
		for (String id : ordered) {
			// remove returns false for ids that are not permitted or were already taken, which
			// drops them and any duplicates.
			if (permitted.remove(id)) {
				order.add(id);
			}
		}
		order.addAll(permitted);
		JSONArray views = new JSONArray();
		for (String id : order) {
			Row view = getViewRow(Long.valueOf(id));
			// Views whose row cannot be read are left out of the result.
			if (view != null) {
				// An empty selection means every view counts as selected.
				views.put(new JSONObject().put("id", id).put("name", view.get("VIEWNAME")).put("selected", selected.isEmpty() || selected.contains(id))
						.put("share_type", getDashboardShareType(Long.valueOf(id))));
			}
		}
		return new JSONObject().put("views", views);
	}

	public void saveUserDashboardOrderedViews(JSONArray orderedViews) throws Exception {
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		// Saved as given; when reading it back, getAllDashboardViews drops ids the user may not
		// see.
		sdUtil.setUserPreference(sdUtil.getAccountId(), "DASHBOARD-VIEW-ORDER", orderedViews.toString());
	}

	public void saveUserDashboardSelectedViews(JSONArray selectedViews) throws Exception {
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		sdUtil.setUserPreference(sdUtil.getAccountId(), "DASHBOARD-VIEW-SELECTED", selectedViews.toString());
	}

	// ---- widgets ----

	public Long getDashboardId(Long widgetId) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().get("DashboardWidget", new Criteria(Column.getColumn("DashboardWidget", "WIDGETID"), widgetId, QueryConstants.EQUAL));
		// Null for an unknown widget, which isWidgetShared treats as not shared.
		return dobj.containsTable("DashboardWidget") ? (Long) dobj.getFirstRow("DashboardWidget").get("DASHBOARDID") : null;
	}

	/** Whether the widget's dashboard reaches the current user by sharing. */
	public boolean isWidgetShared(Long widgetId) throws Exception {
		Long viewId = getDashboardId(widgetId);
		return viewId != null && isWidgetSharedDashboard(viewId.toString());
	}

	/** The view's widgets and whether it holds request or change report widgets. */
	public JSONObject getDashboardWidgetJsonForView(HttpServletRequest request, Long viewId, String siteId, SDResourceBundle bnd) throws Exception {
		JSONObject result = new JSONObject();
		JSONArray widgets = new JSONArray();
		boolean requestReports = false;
		boolean changeReports = false;
		DataObject dobj = DataAccessUtil.getInstance().get("DashboardWidget", new Criteria(Column.getColumn("DashboardWidget", "DASHBOARDID"), viewId, QueryConstants.EQUAL));
		Iterator it = dobj.getRows("DashboardWidget");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			String module = (String) row.get("MODULE");
			// Each flag stays true once any widget of that module (compared case-insensitively)
			// has been seen.
			requestReports = requestReports || "Request".equalsIgnoreCase(module);
			changeReports = changeReports || "Change".equalsIgnoreCase(module);
			widgets.put(new JSONObject().put("id", row.get("WIDGETID")).put("name", row.get("WIDGETNAME")).put("module", module == null ? JSONObject.NULL : module)
					.put("graph_type", row.get("GRAPHTYPEID") == null ? JSONObject.NULL : row.get("GRAPHTYPEID")).put("siteId", siteId == null ? JSONObject.NULL : siteId));
		}
		result.put("widgets", widgets);
		result.put("external_urls", getExternalDashboardUrlInfo(viewId));
		result.put("hasRequestModuleReports", requestReports);
		result.put("hasChangeModuleReports", changeReports);
		return result;
	}

	/** The chart data of a report widget of the view (its stored properties). */
	public JSONObject getChartDataForDashboardViewReport(HttpServletRequest request, Long viewId, String reportMappingId) throws Exception {
		// The widget must also belong to the view, so a widget id from another dashboard yields an
		// empty object. A non-numeric reportMappingId throws NumberFormatException.
		Criteria crit = new Criteria(Column.getColumn("DashboardWidget", "DASHBOARDID"), viewId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("DashboardWidget", "WIDGETID"), Long.valueOf(reportMappingId), QueryConstants.EQUAL));
		DataObject dobj = DataAccessUtil.getInstance().get("DashboardWidget", crit);
		if (!dobj.containsTable("DashboardWidget")) {
			return new JSONObject();
		}
		Object props = dobj.getFirstRow("DashboardWidget").get("PROPERTIES");
		return props == null ? new JSONObject() : new JSONObject(props.toString());
	}

	/** The custom (external) widgets that may be put on a dashboard. */
	public ArrayList getCustomAppWidgetDetailsForDashboard() throws Exception {
		ArrayList widgets = new ArrayList();
		DataObject dobj = DataAccessUtil.getInstance().get("ExternalWidgetDetail", (Criteria) null);
		Iterator it = dobj.getRows("ExternalWidgetDetail");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			widgets.add(new JSONObject().put("id", row.get("EXTWIDGETID")).put("name", row.get("VIEWNAME") == null ? JSONObject.NULL : row.get("VIEWNAME"))
					.put("url_info", row.get("URLINFO") == null ? JSONObject.NULL : row.get("URLINFO")).put("type", "custom"));
		}
		return widgets;
	}

	/** The default widgets (GlobalViews) of a dashboard, by view id. */
	public Map<Integer, DashBoardWidgetDetailsEnum> getIdVsDashboardEnumMapForModule(String dashboard) throws Exception {
		Map<Integer, DashBoardWidgetDetailsEnum> map = new LinkedHashMap<>();
		DataObject dobj = DataAccessUtil.getInstance().get("GlobalViews", (Criteria) null);
		Iterator it = dobj.getRows("GlobalViews");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			try {
				// Rows whose name is not an enum constant are skipped. The key is the view id
				// narrowed to int, and the LinkedHashMap keeps row order.
				DashBoardWidgetDetailsEnum widget = DashBoardWidgetDetailsEnum.valueOf((String) row.get("VIEWNAME"));
				if (widget.getDashboard().equals(dashboard)) {
					map.put(((Number) row.get("VIEWID")).intValue(), widget);
				}
			} catch (IllegalArgumentException e) {
				continue;
			}
		}
		return map;
	}

	// ---- customization and look ----

	/**
	 * Saves a dashboard's layout: a saved view under its owner as "DashboardView_&lt;id&gt;", a
	 * default dashboard under the current user by its name.
	 */
	public String saveCustomization(HttpServletRequest request, Long viewId, String viewName, String newConfig) throws Exception {
		if (viewId != null) {
			// A view's layout is saved under its owner, not under the current user, so everyone
			// who may edit it writes the same stored layout.
			return saveCustomizationInDB(request, getDashboardViewOwner(viewId), "DashboardView_" + viewId, newConfig);
		}
		return saveCustomizationInDB(request, null, viewName, newConfig);
	}

	public String saveCustomization(HttpServletRequest request, Long viewId, String newConfig) throws Exception {
		return saveCustomization(request, viewId, null, newConfig);
	}

	public String getDashboardCustomizationJSON(String viewName) throws Exception {
		return getDashboardCustomizationFromDB(null, viewName);
	}

	public String getDashboardCustomizationJSON(Long viewId) throws Exception {
		// Uses the same owner and name as saveCustomization; otherwise the stored layout would not
		// be found.
		return getDashboardCustomizationFromDB(getDashboardViewOwner(viewId), "DashboardView_" + viewId);
	}

	public void setDashboardLayout(boolean isWide) throws Exception {
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("WIDELAYOUT", "Dashboard", String.valueOf(isWide));
	}

	public boolean isWideDashboardLayout() throws Exception {
		// A missing setting reads as false, and any text other than "true" (in any case) also
		// means not wide.
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("WIDELAYOUT", "Dashboard", "false"));
	}

	public void setDashboardBGColor(int color) throws Exception {
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("BGCOLOR", "Dashboard", String.valueOf(color));
	}

	public int getDashboardBGColor() throws Exception {
		// A missing setting reads as 0; a stored value that is not an integer throws
		// NumberFormatException.
		return Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("BGCOLOR", "Dashboard", "0"));
	}

	// ---- helpers ----

	private boolean isSharedWithUser(Long viewId, Long userId) throws Exception {
		// Only share type 2 consults the mapping rows; public and private views never count as
		// shared here.
		return getDashboardShareType(viewId) == SHARE_SHARED && isDashboardViewShared(getMappingRows(viewId), userId);
	}

	private Iterator getMappingRows(Long viewId) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().get("DashboardViewToUserMapping", new Criteria(Column.getColumn("DashboardViewToUserMapping", "VIEWID"), viewId, QueryConstants.EQUAL));
		return dobj.getRows("DashboardViewToUserMapping");
	}

	/** shared_to: {"user": [ids], "orgrole": [...], "user_role": [...], "support_group": [...]}. */
	private void saveShareInfo(Long viewId, JSONObject sharedTo) throws Exception {
		if (sharedTo == null) {
			return;
		}
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		for (int i = 0; i < shareInfoTypeNames.size(); i++) {
			JSONArray ids = sharedTo.optJSONArray(shareInfoTypeNames.get(i));
			// Types absent from shared_to are skipped by the null check in the loop condition.
			// getLong throws on an id that is not a number, before anything is stored.
			for (int j = 0; ids != null && j < ids.length(); j++) {
				Row row = new Row("DashboardViewToUserMapping");
				row.set("VIEWID", viewId);
				row.set("REFERENCE_TABLE", shareInfoDBKeys.get(i));
				row.set("REFERENCE_ID", ids.getLong(j));
				dobj.addRow(row);
			}
		}
		// No add call is made when there is nothing to share.
		if (!dobj.isEmpty()) {
			DataAccessUtil.getInstance().add(dobj);
		}
	}

	private Row getViewRow(Long viewId) throws Exception {
		if (viewId == null) {
			return null;
		}
		DataObject dobj = DataAccessUtil.getInstance().get("DashboardView", new Criteria(Column.getColumn("DashboardView", "VIEWID"), viewId, QueryConstants.EQUAL));
		return dobj.containsTable("DashboardView") ? dobj.getFirstRow("DashboardView") : null;
	}

	private List<String> toList(String jsonArray) {
		List<String> list = new ArrayList<>();
		// A null or empty preference gives an empty list. Elements are turned into text so numeric
		// and string ids compare alike, e.g. [3,"5"] gives ["3","5"].
		if (jsonArray == null || jsonArray.isEmpty()) {
			return list;
		}
		JSONArray arr = new JSONArray(jsonArray);
		for (int i = 0; i < arr.length(); i++) {
			list.add(arr.get(i).toString());
		}
		return list;
	}
}
