/*
 * Checks that a site, support group and technician fit together by looking up mapping rows in
 * QueueDefinition, Queue_Technician and UserSiteMapping. Each check passes when the matching row
 * exists.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;

/**
 * Checks that a site, support group and technician given together belong together: the group is
 * of the site, the technician is in the group and serves the site.
 */
public class SGTValidator
{
    private SGTValidator()
    {
    }

    public static boolean validateSGT(Long siteId, Long groupId, Long techId) throws Exception
    {
        // Each check runs only for the ids given: with siteId 1, no group and techId 5, only
        // validateST(1, 5) is queried. The group-technician check needs both ids, and
        // short-circuiting stops at the first check that fails.
        return (groupId == null || validateSG(siteId, groupId)) && (techId == null || groupId == null || validateGT(groupId, techId)) && (techId == null || validateST(siteId, techId));
    }

    /** The group belongs to the site (a group with no site belongs to none but the sites-less case). */
    public static boolean validateSG(Long siteId, Long groupId) throws Exception
    {
        if (groupId == null) {
            return true;
        }
        Criteria c = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId, 0);
        c = c.and(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteId, 0));
        // True when a QueueDefinition row has both this queue id and this site id.
        return !DataAccess.get("QueueDefinition", c).isEmpty();
    }

    /** The technician is a member of the group. */
    public static boolean validateGT(Long groupId, Long techId) throws Exception
    {
        if (groupId == null || techId == null) {
            return true;
        }
        Criteria c = new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), groupId, 0)
                .and(new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), techId, 0));
        // True when a Queue_Technician row pairs the group with the technician.
        return !DataAccess.get("Queue_Technician", c).isEmpty();
    }

    /** The technician serves the site (no site: always). */
    public static boolean validateST(Long siteId, Long techId) throws Exception
    {
        if (siteId == null || techId == null) {
            return true;
        }
        Criteria c = new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteId, 0)
                .and(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), techId, 0));
        // True when a UserSiteMapping row pairs the site with the technician.
        return !DataAccess.get("UserSiteMapping", c).isEmpty();
    }
}
