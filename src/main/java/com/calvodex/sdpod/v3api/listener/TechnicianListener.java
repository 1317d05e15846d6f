/*
 * Adds the rows that make a newly added user a technician of the current helpdesk at the default
 * site. All of them go into one data object that is written once.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;

/**
 * Listener of technicians: a technician added is a portal user of the helpdesk (PortalUsers) with
 * a technician row of the same id (PortalTechnicians), as the code tells technicians apart, and
 * serves the default site (UserSiteMapping) as the seeded technicians do (his login's account and
 * mail address are the {@link UserListener}'s).
 */
public class TechnicianListener implements EntityListener
{
    public TechnicianListener()
    {
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception
    {
        // Only an add creates rows; edits and deletes leave them unchanged.
        if (event.getType() != EventType.ADD) {
            return;
        }
        Long userId = event.new_beanobj.getId();
        DataObject dobj = DataAccess.constructDataObject();
        Row portalUser = new Row("PortalUsers");
        portalUser.set("USERID", userId);
        // The helpdesk is the one bound to the current thread.
        portalUser.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
        portalUser.set("STATUS", "ACTIVE");
        portalUser.set("COSTPERHOUR", 0);
        dobj.addRow(portalUser);
        Row technician = new Row("PortalTechnicians");
        // The technician row takes the portal user row's id before either is written, so both
        // share it.
        technician.set("ID", portalUser.get("ID"));
        technician.set("USERID", userId);
        technician.set("ALLOWEDTOVIEWCOST", Boolean.FALSE);
        technician.set("ISMDMPLOGIN", Boolean.FALSE);
        dobj.addRow(technician);
        Row site = new Row("UserSiteMapping");
        site.set("USERID", userId);
        // The site is the desk's default site, not one given in the input.
        site.set("SITEID", ServiceDeskUtil.getInstance().getDefaultSiteId());
        dobj.addRow(site);
        DataAccess.add(dobj);
    }
}
