/*
 * Looks up technicians by support group, by site or across all sites and wraps them in a status
 * map, resolves a site name to its organization ID, and picks the users allowed for a project,
 * milestone or task form. getTechnicianList calls getSiteIDForName when it filters by site. The
 * class is used through a lazily created shared instance, and its constructor is private.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TechnicianUtil {

    private static TechnicianUtil techUtil = null;

    private static final Logger LOGGER = Logger.getLogger(TechnicianUtil.class.getName());

    private TechnicianUtil() {

    }

    public static synchronized TechnicianUtil getInstance() {
        if (techUtil == null) {
            techUtil = new TechnicianUtil();
        }
        return techUtil;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * A group takes precedence over a site. An unknown site name becomes ID 0 for
     * getAllTechnician, and with neither filter null is passed. Both outcomes report
     * OPERATIONSTATUS Success, and only the message tells them apart.
     */
    public LinkedHashMap getTechnicianList(String groupID, String siteName) throws Exception {
        LinkedHashMap techMap = new LinkedHashMap();
        Hashtable techTable=new Hashtable();

        if (groupID != null && !groupID.equals("")) {
            techTable = HdServiceDeskUtil.getInstance().getQueueTechnicians(groupID);
        } else if (siteName != null && !siteName.equals("")) {
            Long siteID = getSiteIDForName(siteName);
            if(siteID == null){
             siteID = new Long(0);
            }
            techTable = HdServiceDeskUtil.getInstance().getAllTechnician(siteID);
        } else {
            techTable=HdServiceDeskUtil.getInstance().getAllTechnician(null);
        }
        if (techTable != null && !techTable.isEmpty()) {
            techMap.put("OPERATIONSTATUS", "Success");
            techMap.put("MESSAGE", "Details fetched successfully for Technician in group: " + groupID +"of site:"+siteName);
            // Each key is turned into a String and back into a Long, so keys must be numeric, and
            // the lookup by new Long matches Long keys. For key 12 the map gains 12 mapped to
            // TECHNICIANID 12 and that technician's TECHNICIANNAME.
            Iterator iter = techTable.keySet().iterator();
            while (iter.hasNext()) {
                LinkedHashMap techDetailsMap = new LinkedHashMap();
                String key = String.valueOf(iter.next());
                Object value = techTable.get(new Long(key));
                techDetailsMap.put("TECHNICIANID", new Long(key));
                techDetailsMap.put("TECHNICIANNAME", (String) value);
                techMap.put(new Long(key), techDetailsMap);
            }
        } else {
            LOGGER.log(Level.INFO, "No entry is available for the Technicians in group: {0} of site: {1}", new Object[]{groupID, siteName});
            techMap.put("OPERATIONSTATUS", "Success");
            techMap.put("MESSAGE", "No detail is available for Technicians in group: " + groupID +"of site:"+siteName);
        }
        return techMap;
    }
    /**
     * To get SiteID for SiteName
     *
     * @param siteName
     * @return
     */
    public Long getSiteIDForName(String siteName) {
        Long siteId = null;
        try {
            if (siteName == null || siteName.equals("")) {
                return null;
            }
            SelectQuery sq = new SelectQueryImpl(new Table("SDOrganization"));
            sq.addSelectColumn(new Column("SDOrganization", "ORG_ID"));
            sq.addSelectColumn(new Column("SDOrganization", "NAME"));

            Join j1 = new Join("SDOrganization", "SiteDefinition", new String[]{"ORG_ID"}, new String[]{"SITEID"}, 2);
            sq.addJoin(j1);

            Criteria c1 = new Criteria(new Column("SDOrganization", "NAME"), siteName, 0);
            sq.setCriteria(c1);

            DataObject dObj = ResourcesUtil.getInstance().get(sq);

            siteId = (Long) dObj.getFirstValue("SDOrganization", "ORG_ID");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return siteId;
    }
  
    
/**
 * A null form gives the general task user list; milestone forms give the milestone user list,
 * projects with an entity ID give that project's users, and the new-project form gives the
 * logged-in user. Any other entity, or projects without an ID, returns null.
 */
public Map getUserAllowedValues(SDPAPIForm apiForm) throws Exception{

            if(apiForm != null) {
                if("milestones".equals(apiForm.getEntity()) || "milestone_newform".equals(apiForm.getEntity())) {
                    return ProjectPermissionUtil.getInstance().getMileStoneUserList(apiForm);
                }else if("projects".equals(apiForm.getEntity()) && apiForm.getEntityID() != null){
                    return ProjectPermissionUtil.getInstance().getProjectUserList(apiForm.getEntityID());
                }else if("project_newform".equals(apiForm.getEntity())){
                    return ProjectPermissionUtil.getInstance().getLoggedInUser();
                }
            }else{
                return CommonUtil.getInstance().getTaskUserList("general", null, null);
            }
            return null;
    }

}
