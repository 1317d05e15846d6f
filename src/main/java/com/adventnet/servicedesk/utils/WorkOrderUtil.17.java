package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.utils.TechnicianAvailabilityUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderUtil {

    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());

    public boolean isWODetailsAvailable(Long woID) throws Exception {
        boolean isReqDtlsAvl = false;
        int size = 0;
        SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("Notification"));
        Join join1 = new Join("Notification", "Notify_WorkOrder", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 1);
        sqlImpl.addJoin(join1);
	sqlImpl.setCriteria(new Criteria(Column.getColumn("Notify_WorkOrder", "WORKORDERID"), woID, 0));
	Column c = Column.getColumn("Notification", "NOTIFICATIONID").count(); 
        c.setColumnName("NOTIFICATIONTYPE");
        sqlImpl.addSelectColumn(c);
        CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sqlImpl);
        if (model != null) {
            // The single COUNT value is read from the first cell. Its alias NOTIFICATIONTYPE is
            // only a column name and carries no type meaning.
            Object obj = model.getValueAt(0, 0);
            size = (Integer) obj;
        }
        if (size > 0) {
            isReqDtlsAvl = true;
        }
        return isReqDtlsAvl;
    }
 
    public Long getReqIDforWorkorder(Object workorderID) throws Exception{
	Long woID= null;
	Long requesterID =null;
	try{
		// A null workorderID throws NullPointerException here, because the catch only handles
		// NumberFormatException. An empty string leaves woID null and the method returns null.
		// Other unparsable text throws again from the catch block.
		woID = Long.parseLong(workorderID.toString());
	}catch(NumberFormatException nfe){
		if(workorderID!=null && !workorderID.toString().equals(""))
		{
			woID = new Long(workorderID.toString());
		}
	}
	if(woID!=null)
	{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
		sql.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0));
		DataObject wodo = DataAccessUtil.getInstance().get(sql);
		requesterID = (Long) wodo.getFirstValue("WorkOrder", "REQUESTERID");
	}
	return requesterID;
    }
	
    public Long getDefaultSiteId() throws Exception{
	 
        Long siteId=null;
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SiteDefinition"));
		sql.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "REGIONID"), null, 0));	  
		sql.addSelectColumn(Column.getColumn(null, "*"));	  
		DataObject siteDO = DataAccessUtil.getInstance().get(sql);
		
		// Returns the first site whose REGIONID is null, or null when there is none. The log below
		// runs only in that none-found case.
		if (siteDO.getFirstValue("SiteDefinition", "SITEID") != null) {
			siteId=(Long) siteDO.getFirstValue("SiteDefinition", "SITEID");
			return siteId;
		}
      logger.log(Level.FINE, "defaultsiteId== {0}", siteId);
        
	return siteId;

    }
	
	 public DataObject getPrioritymatrixDO() throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("PriorityMatrix"));
        sql.addSelectColumn(Column.getColumn("PriorityMatrix", "*"));
        DataObject pmDO = DataAccessUtil.getInstance().get(sql);
        return pmDO;   
    }
     public Hashtable getPriorityMatrix() {
        Hashtable priorityMatrix = (Hashtable) CacheUtil.getFromCache("PRIORITY_MATRIX_MAPPING");
        if (priorityMatrix == null) {
            try {
                // The cache is checked again under the lock so that only one caller builds the
                // map. The lock is this instance, so this only holds for callers sharing the same
                // WorkOrderUtil.
                synchronized (this) {
                    priorityMatrix = (Hashtable) CacheUtil.getFromCache("PRIORITY_MATRIX_MAPPING");
                    if (priorityMatrix == null) {
                        priorityMatrix = new Hashtable();
                        DataObject pmDO = getPrioritymatrixDO();
                        Iterator rows = pmDO.getRows("PriorityMatrix");
                        Row row = null;
                        String impactId = null;
                        String urgencyId = null;
                        String priorityId = null;
                        while (rows.hasNext()) {
                            row = (Row) rows.next();
                            impactId = ((Long) row.get("IMPACTID")).toString();
                            urgencyId = ((Long) row.get("URGENCYID")).toString();
                            priorityId = ((Long) row.get("PRIORITYID")).toString();
                            // Keys are "impactId##urgencyId". For example, impact 2 and urgency 3
                            // map to "2##3" -> "4", where the priority id is stored as a String.
                            priorityMatrix.put(impactId + "##" + urgencyId, priorityId);
                        }
                        List<String> dependentTables = new ArrayList<String>();
                        dependentTables.add("PriorityMatrix");
                        // The entry is registered against the PriorityMatrix table, so its
                        // lifetime follows that table in the cache layer.
                        CacheUtil.addToCache("PRIORITY_MATRIX_MAPPING", priorityMatrix, dependentTables);
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception Occurred while retrieving Priority mappings From matrix table", e);
            }
        }
        return priorityMatrix;
    }
    
    public Long getPriorityFromMatrix(Long impact, Long urgency) throws Exception {
        Hashtable priorityMatrixMapping = (this.getPriorityMatrix());
        // The key must be built exactly as in getPriorityMatrix. A null impact or urgency produces
        // "null##..." and never matches.
        if (priorityMatrixMapping != null && (!(priorityMatrixMapping.isEmpty())) && (priorityMatrixMapping.containsKey((impact + "##" + urgency)))) {
            return Long.valueOf(priorityMatrixMapping.get(impact + "##" + urgency).toString());
        } else {
            // -1 signals "no matrix entry". It is also returned when the matrix failed to load or
            // is empty.
            return new Long("-1");
        }
    }
	public String getTechOverridePriority() {
        try {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("GlobalConfig"));
            sql.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
            Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "PriorityMatrix", 0);
            Criteria criteria1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "TechOverride", 0);
            Criteria criteria2 = criteria.and(criteria1);
            // The value is read from the global config cache, not from the database query above.
            DataObject pmDO1 = ServiceDeskUtil.getInstance().getGlobalConfigCache();
            if (!pmDO1.containsTable("GlobalConfig")) {
                return "true";
            }
            Row row1 = pmDO1.getRow("GlobalConfig", criteria2);
            logger.log(Level.FINE, "PriorityMatrix TechOverride row :" + row1);
            if (row1 != null) {
                String dbTechOverride = (String) row1.get("PARAMVALUE");
                return dbTechOverride;
            }
            // When no TechOverride row exists, one is inserted with "true". Later calls then find
            // the row, and "true" becomes the stored default.
            DataObject pmDO = DataAccessUtil.getInstance().constructDataObject();
            Row row = new Row("GlobalConfig");
            row.set("CATEGORY", "PriorityMatrix");
            row.set("PARAMETER", "TechOverride");
            row.set("PARAMVALUE", "true");
            pmDO.addRow(row);
            ResourcesUtil.getInstance().add(pmDO);
            return "true";
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while updating GlobalConfig", e);
            return "true";
        }
    }
	
	public JSONObject getCSIModel() throws Exception {
        ArrayList tableNames = new ArrayList();
        tableNames.add("CategoryDefinition");
        tableNames.add("SubCategoryDefinition");
        tableNames.add("ItemDefinition");

        JSONObject csiJSON = null;
        csiJSON = (JSONObject) CacheManager.getCacheRepository().getFromCache("CSI_MODEL", tableNames, true);
        if (csiJSON == null) {
            synchronized (this) {
                csiJSON = (JSONObject) CacheManager.getCacheRepository().getFromCache("CSI_MODEL", tableNames, true);
                if (csiJSON == null) {
                    SelectQuery catSQL = new SelectQueryImpl(Table.getTable("CategoryDefinition"));
                    catSQL.addSelectColumn(Column.getColumn("CategoryDefinition", "*"));
                    catSQL.addSortColumn(new SortColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"), Boolean.TRUE));
                    DataObject catDO = DataAccessUtil.getInstance().get(catSQL);

                    SelectQuery subCatSQL = new SelectQueryImpl(Table.getTable("SubCategoryDefinition"));
                    subCatSQL.addSelectColumn(Column.getColumn("SubCategoryDefinition", "*"));
                    subCatSQL.addSortColumn(new SortColumn(Column.getColumn("SubCategoryDefinition", "NAME"), Boolean.TRUE));
                    DataObject sCatDO = DataAccessUtil.getInstance().get(subCatSQL);

                    SelectQuery itemSQL = new SelectQueryImpl(Table.getTable("ItemDefinition"));
                    itemSQL.addSelectColumn(Column.getColumn("ItemDefinition", "*"));
                    itemSQL.addSortColumn(new SortColumn(Column.getColumn("ItemDefinition", "NAME"), Boolean.TRUE));
                    DataObject itemDO = DataAccessUtil.getInstance().get(itemSQL);

                    // Items are grouped first, then subcategories, then categories, so each level
                    // can embed the finished map of the level below. Reordering the three passes
                    // would leave the nested maps empty.
                    HashMap itemandSubCatMap = new HashMap();
                    JSONObject itemJSON = new JSONObject();

                    Iterator itemIter = itemDO.getRows("ItemDefinition");
                    while (itemIter.hasNext()) {
                        Row itemRow = (Row) itemIter.next();
                        Long itemKey = (Long) itemRow.get("ITEMID");
                        // SUBCATEGORYID is unboxed to a primitive here, so a row with a null
                        // SUBCATEGORYID throws NullPointerException. The value is boxed back to
                        // Long as a map key, which is why the scKey lookup during the subcategory
                        // pass finds it.
                        long subCat = (Long) itemRow.get("SUBCATEGORYID");
                        String itemValue = (String) itemRow.get("NAME");
                        Boolean isItemDeleted = (Boolean) itemRow.get("ISDELETED");
                        // An item whose SUBCATEGORYID matches no subcategory row is grouped here
                        // but never reached from the subcategory pass. It therefore does not
                        // appear in the result.
                        if (itemandSubCatMap.get(subCat) == null) {
                            itemJSON = new JSONObject();
                        } else {
                            itemJSON = (JSONObject) itemandSubCatMap.get(subCat);
                        }
                        // Every level uses the same three-slot shape: [name, children, isDeleted].
                        // Items have no children, so their middle slot is always an empty object.
                        // Example: "5" -> ["Laptop", {}, false].
                        ArrayList itemArray = new ArrayList();
                        itemArray.add(itemValue);
                        itemArray.add(new JSONObject());
                        itemArray.add(isItemDeleted);
                        itemJSON.put(itemKey.toString(), itemArray);
                        itemandSubCatMap.put(subCat, itemJSON);
                    }

                    JSONObject subCatJSON = new JSONObject();
                    HashMap subCatandCatMap = new HashMap();

                    Iterator sCatIter = sCatDO.getRows("SubCategoryDefinition");
                    while (sCatIter.hasNext()) {
                        Row sCatRow = (Row) sCatIter.next();
                        Long scKey = (Long) sCatRow.get("SUBCATEGORYID");
                        Long cat = (Long) sCatRow.get("CATEGORYID");
                        String scValue = (String) sCatRow.get("NAME");
                        Boolean isSubCatDeleted = (Boolean) sCatRow.get("ISDELETED");

                        // As with items, a subcategory whose CATEGORYID has no category row is
                        // left out of csiJSON.
                        if (subCatandCatMap.get(cat) == null) {
                            subCatJSON = new JSONObject();
                        } else {
                            subCatJSON = (JSONObject) subCatandCatMap.get(cat);
                        }
                        ArrayList subCatItemArray = new ArrayList();
                        subCatItemArray.add(scValue);

                        if (itemandSubCatMap.get(scKey) != null) {
                            subCatItemArray.add((JSONObject) itemandSubCatMap.get(scKey));
                        } else {
                            //Empty JSONObject when the subcategory has no items
                            subCatItemArray.add(new JSONObject());
                        }
                        subCatItemArray.add(isSubCatDeleted);
                        subCatJSON.put(scKey.toString(), subCatItemArray);
                        subCatandCatMap.put(cat, subCatJSON);
                    }

                    //Category map
                    csiJSON = new JSONObject();
                    Iterator catIter = catDO.getRows("CategoryDefinition");
                    while (catIter.hasNext()) {
                        Row catRow = (Row) catIter.next();
                        Long ckey = (Long) catRow.get("CATEGORYID");
                        String cvalue = (String) catRow.get("CATEGORYNAME");
                        Boolean isCatDeleted = (Boolean) catRow.get("ISDELETED");
                        ArrayList catSubCatArray = new ArrayList();
                        catSubCatArray.add(cvalue);
                        if (subCatandCatMap.get(ckey) != null) {
                            catSubCatArray.add((JSONObject) subCatandCatMap.get(ckey));
                        } else {
                            //Empty JSONObject when the category has no subcategories
                            catSubCatArray.add(new JSONObject());
                        }
                        catSubCatArray.add(isCatDeleted);
                        csiJSON.put(ckey.toString(), catSubCatArray);
                    }
                    //add to cache
                    CacheManager.getCacheRepository().addToCache("CSI_MODEL", csiJSON, tableNames);
                }
            }
        }
        logger.log(Level.FINE, "CSI : {0}", csiJSON);
        return csiJSON;
    }
	
	public JSONObject getGroupTechModel() throws Exception {
        logger.log(Level.FINE, "1--->MODIFIED WOUtil.getGroupTechModel {0}", System.currentTimeMillis());
        ArrayList tableNames = new ArrayList();
        tableNames.add("PortalTechnicians");
        tableNames.add("Queue_Technician");

        JSONObject grpTechJSON = null;
        grpTechJSON = (JSONObject) CacheManager.getCacheRepository().getFromCache("GRP_TECH_MODEL", tableNames, true);
        if (grpTechJSON == null) {
            synchronized (this) {
                grpTechJSON = (JSONObject) CacheUtil.getFromCache("GRP_TECH_MODEL", tableNames, true);
                if (grpTechJSON == null) {
                    grpTechJSON = new JSONObject();
                    // Key "0" holds every technician id. Every other key is a queue id mapped to
                    // its technician ids. A queue with no technicians has no key at all.
                    grpTechJSON.put("0", ServiceDeskUtil.getInstance().getAllTechnicianAsTree().keySet());
                    logger.log(Level.FINE, "2--->getGroupTechModel {0}", System.currentTimeMillis());
                    DataObject techGroupDO = ServiceDeskUtil.getInstance().getQueueTechnicianCache();
                    Iterator grpIter = techGroupDO.getRows("Queue_Technician");
                    Hashtable queueIDHash = new Hashtable();
                    while (grpIter.hasNext()) {
                        Row grpRow = (Row) grpIter.next();
                        Long gkey = (Long) grpRow.get("QUEUEID");
                        Long gvalue = (Long) grpRow.get("TECHNICIANID");
                        // Technician ids are appended in row order. One list per queue is created
                        // on first sight of the queue.
                        if (queueIDHash.get(gkey) != null) {
                            ((ArrayList) queueIDHash.get(gkey)).add(gvalue);   //No I18N
                        } else {
                            ArrayList temp = new ArrayList();
                            temp.add(gvalue);
                            queueIDHash.put(gkey, temp);
                        }
                    }
                    logger.log(Level.FINE, "3--->getGroupTechModel {0}", System.currentTimeMillis());
                    Enumeration e = queueIDHash.keys();
                    while (e.hasMoreElements()) {
                        Object id = e.nextElement();
                        ArrayList techArray = (ArrayList) queueIDHash.get(id);
                        grpTechJSON.put(id.toString(), techArray);   //No I18N
                    }
                    logger.log(Level.FINE, "4--->getGroupTechModel {0}", System.currentTimeMillis());
                    CacheUtil.addToCache("GRP_TECH_MODEL", grpTechJSON, tableNames);
                }
            }
        }
        return grpTechJSON;
    }
	
	 public JSONObject getSiteTechModel() throws Exception {
        ArrayList tableNames = new ArrayList();
        tableNames.add("SiteDefinition");
        tableNames.add("PortalTechnicians");
        tableNames.add("UserSiteMapping");
        tableNames.add("SiteConfigSettings");

        JSONObject siteTechJSON = null;
        siteTechJSON = (JSONObject) CacheUtil.getFromCache("SITE_TECH_MODEL", tableNames, true);
        if (siteTechJSON == null) {
            synchronized (this) {
                siteTechJSON = (JSONObject) CacheUtil.getFromCache("SITE_TECH_MODEL", tableNames, true);
                if (siteTechJSON == null) {
                    Set referedSites = ServiceDeskUtil.getInstance().getPureReferedSites(new Integer(7)).keySet();
                    logger.log(Level.FINE, "1--->getSiteTechModel {0}", System.currentTimeMillis());
                    siteTechJSON = new JSONObject();
                    ArrayList techArray1 = new ArrayList();
                    Map allTechs = HdServiceDeskUtil.getInstance().getSiteTechnicianAsTree(null, false);
                    allTechs = HdServiceDeskUtil.getInstance().getSortedMap(allTechs);
                    Iterator allTechIter = allTechs.keySet().iterator();
                    while (allTechIter.hasNext()) {
                        Long tKey = (Long) allTechIter.next();
                        techArray1.add(tKey);
                    }
                    // Key "0" holds all site technicians, ordered by getSortedMap. Site keys added
                    // below hold only active technicians mapped to that site.
                    siteTechJSON.put("0", techArray1);
                    logger.log(Level.FINE, "3--->getSiteTechModel {0}", System.currentTimeMillis());
                    Hashtable siteTechList = new Hashtable();
                    ArrayList activeTechList = new ArrayList(ServiceDeskUtil.getInstance().getAllTechnicianAsTree().keySet());
                    // Both site groups feed the same siteTechList, so the second call appends to
                    // lists created by the first.
                    updateSiteTechList(SiteUtil.getInstance().getCopyDefaultSettingsSites(new Integer(7)), siteTechList, activeTechList);
                    updateSiteTechList(SiteUtil.getInstance().getCustomDefaultSettingsSites(new Integer(7)), siteTechList, activeTechList);
                    Enumeration e = siteTechList.keys();
                    while (e.hasMoreElements()) {
                        Object id = e.nextElement();
                        List techList = (ArrayList) siteTechList.get(id);
                        siteTechJSON.put(id.toString(), techList);   //No I18N
                    }
                    // Referred sites are written last. Their [-1] list replaces any technician
                    // list a site got above.
                    for (Object id : referedSites) {
                        ArrayList techList = new ArrayList();
                        techList.add(new Long("-1"));
                        siteTechJSON.put(id.toString(), techList);   //No I18N
                    }
                    logger.log(Level.FINE, "4--->getSiteTechModel {0}", System.currentTimeMillis());
                    CacheUtil.addToCache("SITE_TECH_MODEL", siteTechJSON, tableNames);
                }
            }
        }
        return siteTechJSON;
    }
	
	 private void updateSiteTechList(ArrayList sites, Hashtable siteTechList, ArrayList activeTechList) throws Exception {
        SelectQuery siteSQL = new SelectQueryImpl(Table.getTable("SiteDefinition"));
        Join j = new Join("SiteDefinition", "UserSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, 1);
        siteSQL.addJoin(j);
        siteSQL.addSelectColumn(Column.getColumn("UserSiteMapping", "USERID"));
        siteSQL.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));
        siteSQL.addSelectColumn(Column.getColumn("UserSiteMapping", "USERSITEMAPPINGID"));
        Criteria crit = new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), Boolean.FALSE, 0);
        crit = crit.and(new Criteria(Column.getColumn("SiteDefinition", "SITEID"), sites.toArray(), 8));
        siteSQL.setCriteria(crit);
        Connection conn = null;
        DataSet userSitesSet = null;
        try {
            conn = DBUtilities.getInstance().getConnection("SiteTechModel");
            // The helpdesk criteria must be added before the query runs. Applying it afterwards
            // would have no effect on the result.
            MDHSettings.getInstance().updateHelpdeskCriteria(siteSQL);
            userSitesSet = RelationalAPI.getInstance().executeQuery(siteSQL, conn);
            while (userSitesSet.next()) {
                Long sKey = (Long) userSitesSet.getValue("SITEID");
                Long sValue = (Long) userSitesSet.getValue("USERID");
                // Users not in the active technician list are skipped. contains is a linear scan,
                // so cost grows with users times technicians.
                if (!activeTechList.contains(sValue)) {
                    continue;
                }
                if (siteTechList.get(sKey) != null) {
                    ArrayList temp = (ArrayList) siteTechList.get(sKey);
                    temp.add(sValue);
                } else {
                    ArrayList temp = new ArrayList();
                    temp.add(sValue);
                    siteTechList.put(sKey, temp);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DBUtilities.closeQuietly(userSitesSet);
            DBUtilities.closeQuietly(conn);
        }
    }
	
	 public JSONObject getTechID_NameModel() throws Exception {

        Hashtable hash = ServiceDeskUtil.getInstance().getAllTechnician();
        JSONObject techStatus = TechnicianAvailabilityUtil.getInstance().getAllTechnicianStatus();
        ArrayList getTechOnLeave = new ArrayList();
        if (techStatus.opt("techOnLeave") != null) {
            getTechOnLeave = (ArrayList) ((JSONArray) techStatus.opt("techOnLeave")).toList();
        }
        JSONObject techid_NameJson = new JSONObject();
        Enumeration e = hash.keys();
        while (e.hasMoreElements()) {
            Object id = e.nextElement();
            Object name = hash.get(id);
            // Each entry is [{}, name], then status, then "leave" when the technician is on leave.
            // Example: [{}, "Name", "logout", "leave"].
            ArrayList techArray = new ArrayList();
            techArray.add(new JSONObject());
            techArray.add(name);
            // Status and leave markers are added only when any status is known. With an empty
            // status object, entries stay two elements long.
            if (techStatus.length() > 0) {
                Object availStatus = techStatus.opt(id.toString());
                if (availStatus != null) {
                    techArray.add(availStatus);
                } else {
                    // A technician missing from the status object is reported as "logout".
                    techArray.add("logout");
                }
                if (getTechOnLeave.contains((Long) id)) {
                    techArray.add("leave");

                }
            }
            techid_NameJson.put(id.toString(), techArray);   //No I18N
        }
        return techid_NameJson;
    }

}
