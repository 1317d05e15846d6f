package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;

/**
 * Listener of technicians: a technician added is a portal user of the helpdesk (PortalUsers) with
 * a technician row of the same id (PortalTechnicians), as the code tells technicians apart, and
 * serves the default site (UserSiteMapping) as the seeded technicians do. A technician given a
 * login name (AaaLogin) gets its account, so he can sign in.
 */
public class TechnicianListener implements EntityListener
{
    public TechnicianListener()
    {
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception
    {
        if (event.getType() != EventType.ADD && event.getType() != EventType.UPDATE) {
            return;
        }
        Long userId = event.new_beanobj.getId();
        Long loginId = DBUtilities.getInstance().getResultObject("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL), "LOGIN_ID");
        if (loginId != null && DBUtilities.getInstance().getResultObject("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginId, QueryConstants.EQUAL), "ACCOUNT_ID") == null) {
            HdUserAdminUtil.getInstance().addAccount(loginId);
        }
        if (event.getType() != EventType.ADD) {
            return;
        }
        DataObject dobj = DataAccess.constructDataObject();
        Row portalUser = new Row("PortalUsers");
        portalUser.set("USERID", userId);
        portalUser.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
        portalUser.set("STATUS", "ACTIVE");
        portalUser.set("COSTPERHOUR", 0);
        dobj.addRow(portalUser);
        Row technician = new Row("PortalTechnicians");
        technician.set("ID", portalUser.get("ID"));
        technician.set("USERID", userId);
        technician.set("ALLOWEDTOVIEWCOST", Boolean.FALSE);
        technician.set("ISMDMPLOGIN", Boolean.FALSE);
        dobj.addRow(technician);
        Row site = new Row("UserSiteMapping");
        site.set("USERID", userId);
        site.set("SITEID", ServiceDeskUtil.getInstance().getDefaultSiteId());
        dobj.addRow(site);
        DataAccess.add(dobj);
    }
}
