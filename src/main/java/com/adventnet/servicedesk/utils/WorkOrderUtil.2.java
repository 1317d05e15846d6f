package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds id-to-name tables for request fields such as level, category, mode and site. Most are
 * cached under a fixed key together with the tables they read.
 */
public class WorkOrderUtil {
    private static Logger logger =Logger.getLogger(WorkOrderUtil.class.getName());
   
    private static DBUtilities dbUtils;
    /**
     * Table list passed when reading the "RequestDefaultValues" cache entry.
     */
    private static List dcvTabNames = new ArrayList();
    public Hashtable templateDefinition(Long templateId) throws Exception {
        // Catalog templates get an empty table; otherwise list the user's incident templates
        if(templateId == null || !ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId)){
            Hashtable templateHash = new Hashtable();
            JSONObject templateJSON = ServiceCatalogUtil.getInstance().getUserServiceTemplates("incident");
            // An empty response gives an empty table. A non-empty one must carry
            // "service_categories", each with "request_templates", or getJSONArray throws
            // JSONException.
            if(templateJSON.length()>0){
                JSONArray serviceArray = templateJSON.getJSONArray("service_categories");
                for(int serviceCnt=0; serviceCnt<serviceArray.length(); serviceCnt++){
                    JSONObject serviceObj = serviceArray.getJSONObject(serviceCnt);
                    JSONArray templateArray = serviceObj.getJSONArray("request_templates");
                    for(int templateCnt=0; templateCnt<templateArray.length(); templateCnt++){
                        JSONObject requestTemplateObj = templateArray.getJSONObject(templateCnt);
                        // The template named "Default Request" is never offered. The literal goes
                        // first, so a non-string name just compares unequal.
                        if(!"Default Request".equals(requestTemplateObj.get("name"))){
                            // Keys and values are the JSON values as parsed, and a repeated id
                            // keeps the last name. get throws JSONException if id or name is
                            // absent.
                            templateHash.put(requestTemplateObj.get("id"), requestTemplateObj.get("name"));
                        }
                    }
                }
            }
            HdServiceDeskUtil.getInstance().getSortedHash(templateHash);
            // The Long templateId finds an entry only when the parsed JSON ids are equal Longs.
            // Otherwise the deleted templates are consulted.
            if (templateId != null && templateHash.get(templateId) == null) {
                templateHash = getDeletedDefinition(templateHash, "RequestTemplate_List", "TEMPLATEID", "TEMPLATENAME", templateId);
            }
            logger.log(Level.FINE," templatedefinition : {0}", templateHash);
            return templateHash;
        }
        else{
            return new Hashtable();
        }
    }
    public Hashtable resolutionTemplateDefinition() throws Exception{
        // Cached under "ResolutionTemplate" and stored with that table. The query keeps templates
        // whose INACTIVE column is compared with false.
        Hashtable templateHash=(Hashtable)CacheManager.getCacheRepository().getFromCache("ResolutionTemplate");
        if(templateHash==null){
            Criteria cr=new Criteria(Column.getColumn("ResolutionTemplate","INACTIVE"),false,0);
             templateHash=dbUtils.getKeyValueListAsHashtable("ResolutionTemplate",cr,"TEMPLATEID","TEMPLATENAME");
            HdServiceDeskUtil.getInstance().getSortedHash(templateHash);
            List tableNames=new ArrayList();
            tableNames.add("ResolutionTemplate");   
            CacheManager.getCacheRepository().addToCache("ResolutionTemplate",templateHash,tableNames);
         logger.log(Level.FINE," Resolutiontemplate Definition : {0}", templateHash);
        }
        return templateHash;
    }
    public Hashtable levelDefinition() throws Exception {
        return levelDefinition(null);
    }
    
    public Hashtable levelDefinition(Long levelID) throws Exception {
        return levelDefinition(levelID, false);
    }
    
    public Hashtable levelDefinition(Long levelID, Boolean inActive) throws Exception {
        List tableNames=new ArrayList();
        tableNames.add("LevelDefinition");   
        // There is one cache entry per flag value, "LEVEL_NAMES_true" or "LEVEL_NAMES_false",
        // stored with the LevelDefinition table.
        Hashtable hash = (Hashtable) CacheManager.getCacheRepository().getFromCache("LEVEL_NAMES_"+inActive, tableNames,true);
        if (hash == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("LevelDefinition"));
            sql.addSelectColumn(Column.getColumn("LevelDefinition", "LEVELNAME"));
            sql.addSelectColumn(Column.getColumn("LevelDefinition", "LEVELID"));
            // inActive must not be null, because unboxing it here throws NullPointerException.
            // True drops the ISDELETED filter, so deleted levels are listed as well.
            if(!inActive){
            sql.setCriteria(new Criteria(Column.getColumn("LevelDefinition", "ISDELETED"),Boolean.FALSE,0));
            }
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("LevelDefinition");
            hash = new Hashtable();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                hash.put(row.get("LEVELID"), row.get("LEVELNAME"));
            }
            CacheManager.getCacheRepository().addToCache("LEVEL_NAMES_"+inActive, hash, tableNames);
        }
        // An id missing from the active list is looked up among the deleted entries
        if (levelID != null && hash.get(levelID)==null ) {
            hash = getDeletedDefinition(hash, "LevelDefinition", "LEVELID", "LEVELNAME", levelID);
        }
        logger.log(Level.FINE," LevelDefinition : {0}", hash);
        return hash;
    }
    
    public Hashtable categoryDefinition() throws Exception {
        return categoryDefinition(null);
    }
    
    public Hashtable categoryDefinition(Long catID) throws Exception {
        return categoryDefinition(catID, false);
    }
    
    public Hashtable categoryDefinition(Long catID, boolean selectAll) throws Exception {
        List tableNames=new ArrayList();
        tableNames.add("CategoryDefinition");   
        // On an MSP license the hook may extend the table list the entry is stored with. Here
        // modifyCategoryCacheTables adds nothing, so only CategoryDefinition is listed.
        if( ServiceDeskUtil.isMSPLicense()){
            modifyCategoryCacheTables(tableNames);
        }
        // Cached per selectAll value, as "CATEGORY_NAMES_true" or "CATEGORY_NAMES_false". True
        // drops the ISDELETED filter.
        Hashtable hash = (Hashtable) CacheManager.getCacheRepository().getFromCache("CATEGORY_NAMES_"+selectAll, tableNames,true);
        if (hash == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CategoryDefinition"));
            sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"));
            sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
            if(!selectAll){
                sql.setCriteria(new Criteria(Column.getColumn("CategoryDefinition", "ISDELETED"),Boolean.FALSE,0));
            }
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("CategoryDefinition");
            hash = new Hashtable();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                hash.put(row.get("CATEGORYID"), row.get("CATEGORYNAME"));
            }
            CacheManager.getCacheRepository().addToCache("CATEGORY_NAMES_"+selectAll, hash, tableNames);
        }
        // A catID outside the cached list is resolved through getDeletedDefinition. This runs on
        // every call, after any cache hit.
        if (catID != null && hash.get(catID)==null) {
            hash = getDeletedDefinition(hash, "CategoryDefinition", "CATEGORYID", "CATEGORYNAME", catID);
        }
        logger.log(Level.FINE," CategoryDefinition : {0}", hash);
        return hash;
    }
     /**
      * Hook for extending the category cache's table list; this class leaves it empty.
      */
     protected void modifyCategoryCacheTables(List tableNames){
     }
     public Hashtable taskTemplateDefinition(String module) throws Exception {
        Hashtable hash = null;
        // hash is always null at this point, so this list is never cached and is queried on every
        // call.
        if (hash == null) {
            Criteria cr = new Criteria(Column.getColumn("TaskTemplateDetails", "ENTITY"), "general", 0);
            // "general" templates are always listed. The module is matched ignoring case, and a
            // null or other module gets only the general ones. Project templates are added for
            // project or milestone only when the user has the SDAdmin role or may add projects.
            if("request".equalsIgnoreCase(module)) {
                cr = cr.or(new Criteria(Column.getColumn("TaskTemplateDetails", "ENTITY"), "request", 0));
            }else if(("project".equalsIgnoreCase(module)||"milestone".equalsIgnoreCase(module)) && (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")||ProjectPermissionUtil.getInstance().isUserPermittedTo("AddProject", null, null, null))) {
                cr = cr.or(new Criteria(Column.getColumn("TaskTemplateDetails", "ENTITY"), "project", 0));
            }
            // These ANDs come after the ORs, so the INACTIVE and TEMPLATENAME filters cover every
            // entity added above. Moving them before an or() would leave the entity added by that
            // or() unfiltered.
            cr = cr.and(new Criteria(Column.getColumn("TaskTemplateDetails", "INACTIVE"), Boolean.FALSE, 0));
            cr = cr.and(new Criteria(Column.getColumn("TaskTemplateDetails", "TEMPLATENAME"), null, 1));
            hash = dbUtils.getKeyValueListAsHashtable("TaskTemplateDetails", cr, "TEMPLATEID", "TEMPLATENAME");
            HdServiceDeskUtil.getInstance().getSortedHash(hash);
            logger.log(Level.FINE," Tasktemplate Definition : {0}", hash);
        }
        return hash;
    }
     public Hashtable subCategoryDefinition() throws Exception {
        return subCategoryDefinition(null);
    }
    
    public Hashtable subCategoryDefinition(Long subCatID) throws Exception {
        return subCategoryDefinition(subCatID, false);
    }
    
    public Hashtable subCategoryDefinition(Long subCatID, boolean selectAll) throws Exception {
        List tableNames=new ArrayList();
        tableNames.add("SubCategoryDefinition");   
        // Cached per selectAll value. True drops the ISDELETED filter, so deleted subcategories
        // are listed too.
        Hashtable hash = (Hashtable) CacheManager.getCacheRepository().getFromCache("SUB_CATEGORY_NAMES_"+selectAll, tableNames,true);
        if (hash == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SubCategoryDefinition"));
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "NAME"));
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));
            if(!selectAll){
                sql.setCriteria(new Criteria(Column.getColumn("SubCategoryDefinition", "ISDELETED"),Boolean.FALSE,0));
            }
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("SubCategoryDefinition");
            hash = new Hashtable();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                hash.put(row.get("SUBCATEGORYID"), row.get("NAME"));
            }
            CacheManager.getCacheRepository().addToCache("SUB_CATEGORY_NAMES_"+selectAll, hash, tableNames);
        }
        if (subCatID != null && hash.get(subCatID)==null) {
            hash = getDeletedDefinition(hash, "SubCategoryDefinition", "SUBCATEGORYID", "NAME", subCatID);
        }
        logger.log(Level.FINE," SubCategoryDefinition : {0}", hash);
        return hash;
    }
    
    public Hashtable itemDefinition() throws Exception {
        return itemDefinition(null);
    }
    
    public Hashtable itemDefinition(Long itemID) throws Exception {
        return itemDefinition(itemID, false);
    }
    
    public Hashtable itemDefinition(Long itemID, boolean selectAll) throws Exception {
        List tableNames=new ArrayList();
        tableNames.add("ItemDefinition");   
        // Cached per selectAll value under "ITEM_CATEGORY_NAMES_" plus the flag. True drops the
        // ISDELETED filter.
        Hashtable hash = (Hashtable) CacheManager.getCacheRepository().getFromCache("ITEM_CATEGORY_NAMES_"+selectAll, tableNames,true);
        if (hash == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ItemDefinition"));
            sql.addSelectColumn(Column.getColumn("ItemDefinition", "NAME"));
            sql.addSelectColumn(Column.getColumn("ItemDefinition", "ITEMID"));
            if(!selectAll){
                sql.setCriteria(new Criteria(Column.getColumn("ItemDefinition", "ISDELETED"),Boolean.FALSE,0));
            }
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("ItemDefinition");
            hash = new Hashtable();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                hash.put(row.get("ITEMID"), row.get("NAME"));
            }
            CacheManager.getCacheRepository().addToCache("ITEM_CATEGORY_NAMES_"+selectAll, hash, tableNames);
        }
        if (itemID != null && hash.get(itemID)==null) {
            hash = getDeletedDefinition(hash, "ItemDefinition", "ITEMID", "NAME", itemID);
        }
        logger.log(Level.FINE," ItemCategoryDefinition : {0}", hash);
        return hash;
    }
    
    public Hashtable popupItemDefinition() throws Exception {
        List tableNames=new ArrayList();
        // This entry is stored with ItemDefinition only, though its values also carry subcategory
        // and category names.
        tableNames.add("ItemDefinition");   
        // The key "ITEM_CATEGORY_NAMES" has no suffix, so it never shares an entry with
        // itemDefinition's "ITEM_CATEGORY_NAMES_true" or "_false", whose values are bare names.
        Hashtable hash = (Hashtable) CacheManager.getCacheRepository().getFromCache("ITEM_CATEGORY_NAMES", tableNames,true);
        if (hash == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ItemDefinition"));
            sql.addSelectColumn(Column.getColumn("ItemDefinition", "NAME"));
            sql.addSelectColumn(Column.getColumn("ItemDefinition", "ITEMID"));
            sql.addSelectColumn(Column.getColumn("ItemDefinition", "SUBCATEGORYID"));
            sql.setCriteria(new Criteria(Column.getColumn("ItemDefinition", "ISDELETED"),Boolean.FALSE,0));
            Join join=new Join("ItemDefinition", "SubCategoryDefinition", new String[]{"SUBCATEGORYID"}, new String[]{"SUBCATEGORYID"}, 2);
            Join join1=new Join("SubCategoryDefinition", "CategoryDefinition", new String[]{"CATEGORYID"}, new String[]{"CATEGORYID"}, 2);
             sql.addJoin(join);sql.addJoin(join1);
             sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));
             sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "CATEGORYID"));
             sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
             sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "NAME"));
             sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"));
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("ItemDefinition");
            dataObject.getRows("SubCategoryDefinition");
            dataObject.getRows("CategoryDefinition");
            hash = new Hashtable();
            // Each item is shown as "item>>subcategory>>category"
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                Object subCategoryid = row.get("SUBCATEGORYID");
                Criteria criteria1 = new Criteria(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"), subCategoryid, 0);
                String subCategory = (String) dataObject.getRow("SubCategoryDefinition", criteria1).get("NAME");
                Object Categoryid = dataObject.getRow("SubCategoryDefinition", criteria1).get("CATEGORYID");
                Criteria criteria2 = new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYID"), Categoryid, 0);
                Object Category = dataObject.getRow("CategoryDefinition", criteria2).get("CATEGORYNAME");
                // For example, item "Laptop" under subcategory "Hardware" in category "Assets"
                // maps to "Laptop>>Hardware>>Assets".
                hash.put(row.get("ITEMID"), row.get("NAME")+">>"+subCategory+">>"+Category);
            }
            CacheManager.getCacheRepository().addToCache("ITEM_CATEGORY_NAMES", hash, tableNames);
        }
       logger.log(Level.FINE," ItemCategoryDefinition : "+hash);
        return hash;
    }
    
    public Hashtable popupSubCategoryDefinition() throws Exception {
        List tableNames=new ArrayList();
        tableNames.add("SubCategoryDefinition");   
        // The key "SUB_CATEGORY_NAMES" has no suffix, so it stays apart from
        // subCategoryDefinition's "SUB_CATEGORY_NAMES_true" or "_false" entries, which hold bare
        // names.
        Hashtable hash = (Hashtable) CacheManager.getCacheRepository().getFromCache("SUB_CATEGORY_NAMES", tableNames,true);
        if (hash == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SubCategoryDefinition"));
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "NAME"));
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "CATEGORYID"));
            sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
            sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"));

            Join join1=new Join("SubCategoryDefinition", "CategoryDefinition", new String[]{"CATEGORYID"}, new String[]{"CATEGORYID"}, 2);
            sql.addJoin(join1);
            sql.setCriteria(new Criteria(Column.getColumn("SubCategoryDefinition", "ISDELETED"),Boolean.FALSE,0));

            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("SubCategoryDefinition");
            dataObject.getRows("CategoryDefinition");
            
            hash = new Hashtable();
            // Each subcategory is shown as "subcategory>>category"
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                Object Categoryid = row.get("CATEGORYID");
                Criteria criteria1 = new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYID"), Categoryid, 0);
                String category = (String) dataObject.getRow("CategoryDefinition", criteria1).get("CATEGORYNAME");
                hash.put(row.get("SUBCATEGORYID"), row.get("NAME")+">>"+category);
            }
            CacheManager.getCacheRepository().addToCache("SUB_CATEGORY_NAMES", hash, tableNames);
        }
        logger.log(Level.FINE," SubCategoryDefinition : {0}", hash);
        return hash;
    }
    
    public Hashtable modeDefinition() throws Exception {
        return modeDefinition(null);
    }
    
    public Hashtable modeDefinition(Long modeID) throws Exception {
        return modeDefinition(modeID, false, "display_name");
    }
    
    public Hashtable modeDefinition(Long modeID, boolean selectAll, String fieldName) throws Exception {
        List tableNames=new ArrayList();
        tableNames.add("ModeDefinition");   
        // fieldName "display_name" selects MODENAME under "MODE_DISPLAY_NAMES_". Any other value,
        // null included, selects INTERNALNAME under "MODE_INTERNAL_NAMES_". With selectAll false
        // the key becomes "MODE_DISPLAY_NAMES_false".
        String cacheKey = "display_name".equals(fieldName) ? "MODE_DISPLAY_NAMES_" : "MODE_INTERNAL_NAMES_";
        Hashtable hash = (Hashtable) CacheManager.getCacheRepository().getFromCache(cacheKey+selectAll, tableNames,true);
        String columnName = "display_name".equals(fieldName) ? "MODENAME" : "INTERNALNAME";
        if (hash == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ModeDefinition"));
            sql.addSelectColumn(Column.getColumn("ModeDefinition", columnName));
            sql.addSelectColumn(Column.getColumn("ModeDefinition", "MODEID"));
            if(!selectAll){
                sql.setCriteria(new Criteria(Column.getColumn("ModeDefinition", "ISDELETED"),Boolean.FALSE,0));
            }
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("ModeDefinition");
            hash = new Hashtable();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                hash.put(row.get("MODEID"), row.get(columnName));
            }
            CacheManager.getCacheRepository().addToCache(cacheKey+selectAll, hash, tableNames);
        }
        if (modeID != null && hash.get(modeID)==null) {
            // Deleted modes are looked up with the same column, so the added name is of the
            // requested kind.
            hash = getDeletedDefinition(hash, "ModeDefinition", "MODEID", columnName, modeID);
        }
        logger.log(Level.FINE," ModeDefinition : {0}", hash);
        return hash;
    }
     /**
      * The result has one slot per input id, but it is filled from index 0 in the order the rows
      * come back, not in input order, so slot i need not belong to woIds[i]. Ids with no work
      * order, and repeated ids, leave null slots at the end. A null array throws
      * NullPointerException here.
      */
     public Long[] getRequesterIds(Long[] woIds) throws Exception {
        Long[] userIds = new Long[woIds.length];
        DataObject dao = null;
        Iterator itr;
        Row woRow;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));
        selectQuery.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
        selectQuery.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        selectQuery.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woIds,8));
        dao = DataAccessUtil.getInstance().get(selectQuery);
        if (dao.containsTable("WorkOrder")) {
            itr = dao.getRows("WorkOrder");
            int i = 0;
            while (itr.hasNext()) {
                woRow = (Row) itr.next();
                userIds[i++] = woRow.getLong("REQUESTERID");
            }
        }
        return userIds;
    }
    public Map siteDefinition() throws Exception {
        return siteDefinition(null);
    }
    public Map siteDefinition(Long siteID) throws Exception {
        return siteDefinition(siteID, false, null);
    }
     /**
      * selectAll is not read; the map comes from the sites of the given or current user.
      */
     public Map siteDefinition(Long siteID, boolean selectAll, Long loggedUserID) throws Exception {
         if(loggedUserID==null) loggedUserID=ServiceDeskUtil.getInstance().getUserId();
         // With no id given and no current user, an empty map is returned.
         if(loggedUserID==null) return new HashMap();
         Map hash = HdServiceDeskUtil.getInstance().getUserSites(loggedUserID);
        if (siteID != null && hash.get(siteID)==null) {
            // A requested site outside the user's list is added by name into the map returned by
            // getUserSites.
            hash.put(siteID, SDUtil.getSiteName(siteID, null)); 
        }
        logger.log(Level.FINE," SiteDefinition : {0}", hash);
        return hash;
    }
    
    public Long getDefaultStatus() throws Exception{
         Row defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues",dcvTabNames,true);
        Long defaultValue=null;
        // On a miss, initReqDefaultValues is called and the cache read again. If the entry is
        // still absent, the result is null.
        if(defaultRow==null){
            initReqDefaultValues();
            defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues",dcvTabNames,true);
            if(defaultRow!=null){
                defaultValue = (Long)defaultRow.get("REQSTATUS");
            }
        }
        else{
            defaultValue = (Long)defaultRow.get("REQSTATUS");
        }
        return defaultValue;
    }
    public Long getDefaultPriority() throws Exception{
         Row defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues",dcvTabNames,true);
        Long defaultValue=null;
        // This uses the same cache entry and fallback as getDefaultStatus, reading REQPRIORITY
        // instead.
        if(defaultRow==null){
            initReqDefaultValues();
            defaultRow = (Row)CacheManager.getCacheRepository().getFromCache("RequestDefaultValues",dcvTabNames,true);
            if(defaultRow!=null){
                defaultValue = (Long)defaultRow.get("REQPRIORITY");
            }
        }
        else{
            defaultValue = (Long)defaultRow.get("REQPRIORITY");
        }
        return defaultValue;
    }
}
