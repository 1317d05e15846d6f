/*
 * Builds a department's display label from its DepartmentDefinition row and, when that row has a
 * site id, from the matching SDOrganization row's NAME. The singleton keeps no state, so every
 * call reads both tables again.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Asset-side look-ups of the v3 API.
 */
public class AssetApiUtil
{
    private static final AssetApiUtil INSTANCE = new AssetApiUtil();

    public static AssetApiUtil getInstance()
    {
        return INSTANCE;
    }

    /** "Department (Site)" of a department, or the department name when it has no site; null when unknown. */
    public String getDepartmentSiteName(Long deptId) throws Exception
    {
        if (deptId == null) {
            return null;
        }
        DataObject dobj = DataAccess.get("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, 0));
        Row r = dobj.getFirstRow("DepartmentDefinition");
        if (r == null) {
            return null;
        }
        String name = (String) r.get("DEPTNAME");
        Object siteId = r.get("SITEID");
        if (siteId == null) {
            return name;
        }
        DataObject site = DataAccess.get("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, 0));
        Row s = site.getFirstRow("SDOrganization");
        // A site id with no organization row, or a row whose NAME is null, falls back to the plain
        // department name. For example, name Finance with site NAME North gives "Finance (North)".
        return s == null || s.get("NAME") == null ? name : name + " (" + s.get("NAME") + ")";
    }
}
