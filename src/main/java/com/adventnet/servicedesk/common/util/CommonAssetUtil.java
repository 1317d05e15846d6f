/*
 * Looks up two facts of an asset for code outside the asset module. The site is found by going
 * from the asset's Resources row to its CI row. The operating system name is handed straight to
 * AssetUtil. One lazily created instance is shared by all callers.
 */
package com.adventnet.servicedesk.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * Facts of assets used outside the asset module: site and operating system.
 */
public class CommonAssetUtil {

    private static CommonAssetUtil commonAssetUtil = null;

    private CommonAssetUtil() {
    }

    /**
     * Synchronized so that two first callers cannot create two instances.
     */
    public static synchronized CommonAssetUtil getInstance() {
        if (commonAssetUtil == null) {
            commonAssetUtil = new CommonAssetUtil();
        }
        return commonAssetUtil;
    }

    /** The site of the asset (its CI's site). */
    public Long getAssetSiteId(Long resourceId) throws Exception {
        Object ciId = DBUtilities.getInstance().getResultObject("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL), "CIID");
        // Null when the resource has no CIID or no Resources row, and the CI lookup is skipped
        // then.
        return ciId == null ? null : (Long) DBUtilities.getInstance().getResultObject("CI", new Criteria(Column.getColumn("CI", "CIID"), ciId, QueryConstants.EQUAL), "SITEID");
    }

    public String getOSName(Long workstationId) throws Exception {
        return AssetUtil.getInstance().getOSName(workstationId);
    }
}
