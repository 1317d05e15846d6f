/*
 * Stores and reads the layout data of self-service and dashboard views. Widget layouts are JSON
 * text kept in GlobalConfig under the view name, in a per-user category built by category. Layout
 * sizes are a JSON object in one WidgetDimensionDetail row per user and view. URL widgets are JSON
 * rows in ExternalWidgetDetail keyed by view name, and portal content is written to files under
 * the root directory. Each method reads or writes through GlobalConfigUtil, DataAccess or the file
 * system.
 */
package com.adventnet.servicedesk.home.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The self-service portal and dashboards: saved widget layouts per user and view (GlobalConfig
 * category "Widgets_<user>"), layout sizes (WidgetDimensionDetail), external URL widgets
 * (ExternalWidgetDetail), and custom portal content saved as files.
 */
public class SelfServiceUtil {

    private static Logger logger = Logger.getLogger(SelfServiceUtil.class.getName());

    private static SelfServiceUtil selfServiceUtil = null;

    /** Ids of the widgets that show files, by widget name. */
    public static JSONObject fileWidgetAccessIds = new JSONObject();

    private SelfServiceUtil() {
    }

    public static synchronized SelfServiceUtil getInstance() {
        if (selfServiceUtil == null) {
            selfServiceUtil = new SelfServiceUtil();
        }
        return selfServiceUtil;
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    private static String category(Long userId) {
        // A null user maps to the shared category: null gives Widgets_default and user 42 gives
        // Widgets_42. The shared and per-user overloads differ only in this category.
        return "Widgets_" + (userId == null ? "default" : userId);
    }

    // ---- widget layouts ----------------------------------------------------------------------

    /** The saved widget layout of the view for everyone, or null. */
    public String getWidgetsInfo(String viewName) throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue(viewName, category(null));
    }

    /** The saved widget layout of the user's view, or null. */
    public String getWidgetsInfo(Long userId, String viewName) throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue(viewName, category(userId));
    }

    /** Saves the widget layout of the view for everyone; returns the view name. */
    public String saveConfiguration(HttpServletRequest request, String viewName, String configuration) throws Exception {
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(viewName, category(null), configuration);
        return viewName;
    }

    /** Saves the widget layout of the user's view; returns the view name. */
    public String saveConfiguration(HttpServletRequest request, Long userId, String viewName, String configuration) throws Exception {
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(viewName, category(userId), configuration);
        return viewName;
    }

    /** Number of widgets in the saved layout of the user's view. */
    public int getDefaultAndCustomWidgetsCount(Long userId, String viewName) throws Exception {
        String info = getWidgetsInfo(userId, viewName);
        if (info == null || info.trim().isEmpty()) {
            return 0;
        }
        // A layout starting with [ is a list and counts its entries; any other text is read as an
        // object and counts its keys. So [{},{}] gives 2 and {"a":1} gives 1, and text that is not
        // JSON throws JSONException.
        Object layout = info.trim().startsWith("[") ? new JSONArray(info) : new JSONObject(info);
        return layout instanceof JSONArray ? ((JSONArray) layout).length() : ((JSONObject) layout).length();
    }

    /** The widget's name: {id, name}. */
    public JSONObject fetchWidgetName(Long widgetId) throws Exception {
        // The widget id, as text, is the GlobalConfig parameter name under category WidgetNames; a
        // missing name comes back as an empty string.
        Object name = GlobalConfigUtil.getInstance().getGlobalConfigValue(String.valueOf(widgetId), "WidgetNames");
        return new JSONObject().put("id", widgetId).put("name", name == null ? "" : name);
    }

    /** The DataObject of the self-service portal's settings (category SelfServicePortal). */
    public DataObject getSSPDataObjectFromCache() throws Exception {
        return DataAccess.get("GlobalConfig", eq("GlobalConfig", "CATEGORY", "SelfServicePortal"));
    }

    /** Forgets a widget of a creator dashboard. */
    public void deleteWidgetEntryZC(String widgetName) throws Exception {
        // Deletes every WidgetNames entry whose stored value, not parameter name, equals
        // widgetName.
        DataAccess.delete(eq("GlobalConfig", "CATEGORY", "WidgetNames").and(eq("GlobalConfig", "PARAMVALUE", widgetName)));
    }

    /** Saves custom content of the portal (HTML or CSS) as a file under custom/; returns "success". */
    public String SaveContent(HttpServletRequest request, String content, String module, String fileName) throws Exception {
        return SaveContent(request, content, module, fileName, null);
    }

    public String SaveContent(HttpServletRequest request, String content, String module, String fileName, JSONObject theme) throws Exception {
        // Characters other than letters, digits, underscore and hyphen are removed from the
        // module, so "my portal!" becomes directory custom/myportal under the root.
        File dir = new File(SDDataManager.getInstance().getRootDir(), "custom" + File.separator + module.replaceAll("[^A-Za-z0-9_-]", ""));
        // The result of mkdirs is not checked; if the directory still does not exist, the write
        // below throws.
        dir.mkdirs();
        // The file name keeps letters, digits, underscore, dot and hyphen, so "home page.html" is
        // written as homepage.html.
        File file = new File(dir, fileName.replaceAll("[^A-Za-z0-9_.-]", ""));
        // An existing file is truncated and overwritten; null content writes an empty file.
        Files.write(file.toPath(), (content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
        if (theme != null) {
            // The theme is stored under the module text as given, not the filtered directory name.
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(module, "SelfServicePortalTheme", theme.toString());
        }
        // Failures throw, so "success" is the only value returned.
        return "success";
    }

    // ---- dimensions --------------------------------------------------------------------------

    public String getDimensionInfo(Long userId, String viewName) throws Exception {
        // Gives the DIMINFO text of the row that matches both user and view, or null when no row
        // exists.
        Object info = com.adventnet.servicedesk.utils.DBUtilities.getInstance().getResultObject("WidgetDimensionDetail",
                eq("WidgetDimensionDetail", "USERID", userId).and(eq("WidgetDimensionDetail", "VIEWNAME", viewName)), "DIMINFO");
        return info == null ? null : info.toString();
    }

    public boolean isDimensionInfoExist(Long userId, String viewName) throws Exception {
        return getDimensionInfo(userId, viewName) != null;
    }

    public void removeDimensionInfo(Long userId, String viewName) throws Exception {
        DataAccess.delete(eq("WidgetDimensionDetail", "USERID", userId).and(eq("WidgetDimensionDetail", "VIEWNAME", viewName)));
    }

    private void saveDimension(Long userId, String viewName, JSONObject info) throws Exception {
        // The old row is deleted first so each user and view keeps one row; the delete and the add
        // are separate calls.
        removeDimensionInfo(userId, viewName);
        DataObject dataObject = DataAccess.constructDataObject();
        Row row = new Row("WidgetDimensionDetail");
        row.set("USERID", userId);
        row.set("VIEWNAME", viewName);
        row.set("DIMINFO", info.toString());
        dataObject.addRow(row);
        DataAccess.add(dataObject);
    }

    /** Keeps the layout's number of columns and least height. */
    public void saveNumberOfColumns(Long userId, String viewName, int columns, int minHeight) throws Exception {
        String current = getDimensionInfo(userId, viewName);
        // Reads the stored object and changes only two keys, so other keys survive. For example,
        // {"max_cols":3,"x":1} with 4 columns and height 200 becomes
        // {"max_cols":4,"x":1,"min_height":200}.
        JSONObject info = current == null ? new JSONObject() : new JSONObject(current);
        saveDimension(userId, viewName, info.put("max_cols", columns).put("min_height", minHeight));
    }

    public int getNumberOfColumnsForView(Long userId, String viewName) throws Exception {
        String info = getDimensionInfo(userId, viewName);
        // No row or no max_cols key gives 0; min_height below behaves the same way.
        return info == null ? 0 : new JSONObject(info).optInt("max_cols", 0);
    }

    public int getDashboardMinHeight(Long userId, String viewName) throws Exception {
        String info = getDimensionInfo(userId, viewName);
        return info == null ? 0 : new JSONObject(info).optInt("min_height", 0);
    }

    // ---- external URL widgets ----------------------------------------------------------------

    /** Refuses URL widgets whose address is not http(s). */
    public void checkExternalURL(JSONArray details) throws Exception {
        for (int i = 0; i < details.length(); i++) {
            String url = details.getJSONObject(i).optString("url", "");
            // new URI throws URISyntaxException for malformed text, which ends the check.
            String scheme = url.isEmpty() ? null : new URI(url).getScheme();
            // An empty url, a bare host name without a scheme, or an ftp address is refused. The
            // first bad entry throws, and later entries go unchecked.
            if (scheme == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
                throw new IllegalArgumentException("Not a web address: " + url);
            }
        }
    }

    /** Adds the URL widgets of the view to the DataObject (and drops the view's earlier ones if asked). */
    public void putUrlInfoIntoDataObject(HttpServletRequest request, DataObject dataObject, Long ownerId, Object viewId, JSONArray details, boolean removePrevious) throws Exception {
        // A Long view id 7 becomes DashboardView_7, and any other value is used as its text.
        // updateExternalUrlInfoViewName searches for the same prefix.
        String viewName = viewId instanceof Long ? "DashboardView_" + viewId : String.valueOf(viewId);
        if (removePrevious) {
            // This delete runs at once, while the new rows go only into the caller's DataObject
            // and are stored when the caller adds it.
            DataAccess.delete(eq("ExternalWidgetDetail", "VIEWNAME", viewName));
        }
        for (int i = 0; i < details.length(); i++) {
            Row row = new Row("ExternalWidgetDetail");
            row.set("VIEWNAME", viewName);
            // Each detail object is stored whole as JSON text in URLINFO.
            row.set("URLINFO", details.getJSONObject(i).toString());
            dataObject.addRow(row);
        }
    }

    /** The URL widgets of the view: [{...}]. */
    public JSONArray getUrlInfoForDashboard(Long ownerId, String viewName) throws Exception {
        JSONArray widgets = new JSONArray();
        Iterator rows = DataAccess.get("ExternalWidgetDetail", eq("ExternalWidgetDetail", "VIEWNAME", viewName)).getRows("ExternalWidgetDetail");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            JSONObject widget = new JSONObject(String.valueOf(row.get("URLINFO")));
            // The row's EXTWIDGETID is put as id, replacing any id in the stored JSON.
            widgets.put(widget.put("id", row.get("EXTWIDGETID")));
        }
        return widgets;
    }

    /** The URL widgets of the view by id: {id: {...}}. */
    public JSONObject getUrlInfo(Long ownerId, String viewName) throws Exception {
        JSONObject byId = new JSONObject();
        JSONArray widgets = getUrlInfoForDashboard(ownerId, viewName);
        for (int i = 0; i < widgets.length(); i++) {
            // Keys are the ids as text, so a widget with id 12 is found under "12".
            byId.put(String.valueOf(widgets.getJSONObject(i).get("id")), widgets.getJSONObject(i));
        }
        return byId;
    }

    public int getExternalWidgetCount(Long userId, String viewName) throws Exception {
        // Counts by loading and parsing every URL widget of the view.
        return getUrlInfoForDashboard(userId, viewName).length();
    }

    /** Moves the URL widgets of a view to its new name. */
    public void updateExternalUrlInfoViewName(Long ownerId, String viewId, String newViewName) throws Exception {
        // Only rows stored under DashboardView_<viewId> are moved; views saved under a plain name
        // are not renamed here.
        com.adventnet.servicedesk.utils.DBUtilities.getInstance().updateColumnStatus("ExternalWidgetDetail", "VIEWNAME", newViewName,
                eq("ExternalWidgetDetail", "VIEWNAME", "DashboardView_" + viewId));
        logger.log(Level.FINE, "URL widgets of view {0} renamed to {1}", new Object[]{viewId, newViewName});
    }
}
