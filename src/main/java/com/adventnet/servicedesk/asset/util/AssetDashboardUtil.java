/*
 * Counts assets for a dashboard chart by walking every Resources row read with no criteria. Each
 * row is labelled with its state's display name or, for widgets named with "type", its CI type
 * name. A row costs one or two further lookups, and the counts keep the order in which labels are
 * first met.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Asset widgets of the dashboard: counts of assets by state or by type.
 */
public class AssetDashboardUtil {

    private static AssetDashboardUtil assetDashboardUtil = null;

    private AssetDashboardUtil() {
    }

    public static synchronized AssetDashboardUtil getInstance() {
        if (assetDashboardUtil == null) {
            assetDashboardUtil = new AssetDashboardUtil();
        }
        return assetDashboardUtil;
    }

    /** The widget's data: state (or CI type, for a "type" widget) name to number of assets. */
    public Map getChartDataForWidget(HttpServletRequest request, String widgetName) throws Exception {
        // The test ignores case, so "AssetsByType" counts by type, while a null widget name counts
        // by state.
        boolean byType = widgetName != null && widgetName.toLowerCase().contains("type");
        Map counts = new LinkedHashMap();
        Iterator rows = DataAccess.get("Resources", null).getRows("Resources");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Object key;
            if (byType) {
                // A type label needs two hops: from the row's CIID to the CI's CITYPEID, then from
                // that to the CIType's TYPENAME.
                Object type = row.get("CIID") == null ? null : DBUtilities.getInstance().getResultObject("CI", new Criteria(Column.getColumn("CI", "CIID"), row.get("CIID"), QueryConstants.EQUAL), "CITYPEID");
                key = type == null ? "Unknown" : DBUtilities.getInstance().getResultObject("CIType", new Criteria(Column.getColumn("CIType", "TYPEID"), type, QueryConstants.EQUAL), "TYPENAME");
            } else {
                Object state = row.get("RESOURCESTATEID");
                key = state == null ? "Unknown" : DBUtilities.getInstance().getResultObject("ResourceState", new Criteria(Column.getColumn("ResourceState", "RESOURCESTATEID"), state, QueryConstants.EQUAL), "DISPLAYSTATE");
            }
            // Every gap falls into one "Unknown" bucket: no CI, no state, or a lookup that finds
            // nothing.
            key = key == null ? "Unknown" : key;
            // Example: two rows in a state shown as "In Use" and one row without a state give {In
            // Use=2, Unknown=1}.
            counts.put(key, counts.get(key) == null ? 1 : (Integer) counts.get(key) + 1);
        }
        return counts;
    }
}
