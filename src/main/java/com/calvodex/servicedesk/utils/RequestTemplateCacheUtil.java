/*
 * Caches request template, service category, user-defined field and SLA association data so that
 * repeated lookups come from CacheUtil or SDCacheUtil instead of new database queries. Each getter
 * reads a fixed key and, on a miss, builds the value with a query or a ServiceCatalogUtil call and
 * stores it together with a list of table names. Several getters check the cache, take a lock and
 * check again, so one thread builds a missing entry while the others wait and then read it.
 * getInstance chooses which instance is used, and the overridable getModifiedKey and
 * getAllTemplatesDOCacheSyncKey decide the key and the lock for the shared template entries.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RequestTemplateCacheUtil {

    private static Logger logger = Logger.getLogger(RequestTemplateCacheUtil.class.getName());

    private static RequestTemplateCacheUtil requestTemplateCacheUtil = null;

    /**
     * Table names stored with each shared template entry. The static block fills it once at class
     * load, and its contents depend on ServiceDeskUtil.isMSPOrSCP().
     */
    protected static ArrayList<String> templatesTable = new ArrayList<>(2);
    /**
     * Table names stored with each per-user LRU entry: every name in templatesTable, followed by
     * the user, group, department, queue and portal tables.
     */
    protected static ArrayList userTemplateTables = new ArrayList();

    static {
        templatesTable.add("RequestTemplate_List");
        templatesTable.add("ServiceDefinition");

        // TemplateUGMapping lands in exactly one branch, and userTemplateTables copies
        // templatesTable, so it appears once in the per-user list either way. Both cases give 13
        // per-user tables: 4 copied plus 9 added, or 3 copied plus 10 added.
        if(ServiceDeskUtil.isMSPOrSCP()){
            templatesTable.add("TemplateUGMapping");
        }
        templatesTable.add("ServiceDefinitionSort");


        // This copy must follow every templatesTable add above it, or the per-user list would lack
        // those names.
        userTemplateTables.addAll(templatesTable);
        userTemplateTables.add("TemplateToGroupMapping");
        if(!ServiceDeskUtil.isMSPOrSCP()){
            userTemplateTables.add("TemplateUGMapping");
        }
        userTemplateTables.add("ServiceUserGroupMapping");
        userTemplateTables.add("Queue_Technician");
        userTemplateTables.add("UserGroups");
        userTemplateTables.add("UserDepartment");
        userTemplateTables.add("AaaUser");
        userTemplateTables.add("SDUser");
        userTemplateTables.add("PortalUsers");
        userTemplateTables.add("PortalTechnicians");
    }

    /**
     * Synchronized, so only one instance is ever created and kept.
     */
    public static synchronized RequestTemplateCacheUtil getInstance() throws Exception {
        if (requestTemplateCacheUtil == null) {
            ServiceDeskUtil.getInstance();
            // A class registered with ServiceDeskUtil under this name takes precedence, and the
            // cast requires it to be this class or a subclass. The plain class is used only when
            // nothing is registered.
            requestTemplateCacheUtil = (RequestTemplateCacheUtil) ServiceDeskUtil.getUtilClassInstance("REQUESTTEMPLATECACHE_UTIL", null);
            if (requestTemplateCacheUtil == null) {
                requestTemplateCacheUtil = new RequestTemplateCacheUtil();
            }
        }
        return requestTemplateCacheUtil;
    }

    public DataObject getAllTemplatesDOFromCache(){
        return getAllTemplatesDOFromCache(true);
    }

    public DataObject getAllTemplatesDOFromCache(Boolean selectAll){
        DataObject templatesDO = null;
        try {
           // selectAll true uses ALL_TEMPLATES_DO and false uses ACTIVE_TEMPLATES_DO. Under an MSP
           // license the key comes from getModifiedKey("ALL_TEMPLATES_DO") for both values, while
           // the query below still receives selectAll.
           String key = selectAll ? "ALL_TEMPLATES_DO" : "ACTIVE_TEMPLATES_DO";
           if(ServiceDeskUtil.isMSPLicense()){
               key = getModifiedKey("ALL_TEMPLATES_DO");
           }
            templatesDO = (DataObject) CacheUtil.getFromCache(key, templatesTable, false);
             if (templatesDO == null) {
                // In the base class the lock is this instance for every key, so all template DO
                // and JSON builds are serialized on one monitor.
                Object syncKey = getAllTemplatesDOCacheSyncKey(key);
                synchronized (syncKey) {
                    // Reads again inside the lock because another thread may have filled the key
                    // while this one waited. This keeps two threads from querying and storing the
                    // same entry.
                    templatesDO = (DataObject) CacheUtil.getFromCache(key, templatesTable, false);
                     if (templatesDO == null) {
                         SelectQuery sql = RequestTemplateQueryUtil.getInstance().getAllTemplatesDOSQL(selectAll);
                         templatesDO = DataAccessUtil.getInstance().get(sql);
                         CacheUtil.addToCache(key, templatesDO, templatesTable);

                     }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        // Returns the result of clone() rather than the reference held in the cache.
        return (DataObject) templatesDO.clone();
    }

    public DataObject getAllUDFDOFromCache(){
        DataObject udfDO = null;
        try{
            String key = "ALL_UDF_DO";
            // The UDF entry is stored only with ColumnAliases, independent of templatesTable.
            ArrayList<String> udfTables = new ArrayList<>();
            udfTables.add("ColumnAliases");
            udfDO = (DataObject) CacheUtil.getFromCache(key, udfTables, false);
            // There is no lock here, so concurrent misses can each run the query and store the
            // result. The whole ColumnAliases table is loaded.
            if (udfDO == null) {
                SelectQuery udfSelectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
                udfSelectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
                udfDO = DataAccessUtil.getInstance().get(udfSelectQuery);
                CacheUtil.addToCache(key, udfDO, udfTables);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return udfDO;
    }


    /**
     * Finds one ColumnAliases row by COLUMNALIASESID in the cached DO and copies six of its
     * columns into a JSON object. Other columns are not copied.
     */
    public JSONObject getUDFDetails(Long udfId) throws Exception{
        DataObject udfDO = getAllUDFDOFromCache();
        Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), udfId, 0);
        JSONObject udfObj=new JSONObject();
        Row udfRow = udfDO.getRow("ColumnAliases", crit);
        // If no row matches, including a null udfId, the result is an empty JSONObject rather than
        // null.
        if(udfRow!=null) {
            udfObj.put("table_name", (String) udfRow.get("TABLENAME"));
            udfObj.put("column_name", (String) udfRow.get("COLUMNNAME"));
            udfObj.put("alias_name", (String) udfRow.get("ALIASNAME"));
            udfObj.put("is_common", (Boolean) udfRow.get("IS_COMMON"));
            udfObj.put("field_type", (String) udfRow.get("FIELD_TYPE"));
            udfObj.put("default_value", (String) udfRow.get("DEFAULT_VALUE"));
        }
        return udfObj;
    }

    public JSONObject getAllTemplatesJSON(){
        JSONObject allTempJSON = new JSONObject();
        try{
            // Unlike the DO getter, this key always passes through getModifiedKey, whatever the
            // license.
            String key = getModifiedKey("ALL_TEMPLATES_JSON");
            allTempJSON = (JSONObject) CacheUtil.getFromCache(key, templatesTable, false);
            if(allTempJSON == null){
                Object syncKey = getAllTemplatesDOCacheSyncKey(key);
                synchronized(syncKey){
                    allTempJSON = (JSONObject) CacheUtil.getFromCache(key, templatesTable, false);
                    if(allTempJSON == null){
                        // The JSON is built by ServiceCatalogUtil, not by a query in this class.
                        // It is stored with the same table list as the template DO.
                        allTempJSON = ServiceCatalogUtil.getInstance().constructTemplatesJSON();
                        CacheUtil.addToCache(key, allTempJSON, templatesTable);
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return allTempJSON;
    }

    public JSONObject getUserTemplatesJSON(Long userId){
        JSONObject userTempJSON = new JSONObject();
        try{
            // The user must have at least one of these four roles. Otherwise no cache lookup
            // happens and the caller gets an empty JSONObject.
            if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestMaintenances",userId) || ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests",userId) || ServiceDeskUtil.getInstance().isUserContainsRole("IncidentRequestConfig") || ServiceDeskUtil.getInstance().isUserContainsRole("ServiceRequestConfig")){
                String key = getModifiedKey("TEMPLATES_FOR_USER");
                // Entries live in an LRU cache keyed by both the key and userId, so each user gets
                // a separate entry stored with userTemplateTables.
                userTempJSON = (JSONObject) SDCacheUtil.getFromLRUCache(key, userId);
                if(userTempJSON == null){
                    userTempJSON = ServiceCatalogUtil.getInstance().constructTemplatesJSON(userId);
                    SDCacheUtil.addToLRUCache(key, userId, userTempJSON, userTemplateTables);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return userTempJSON;
    }

    /**
     * Returns the key unchanged. An instance returned by getInstance can override this to vary
     * keys.
     */
    public String getModifiedKey(String key){
        return key;
    }

    /**
     * Returns the lock object for a template key. Returning this means one monitor for every key.
     */
    protected Object getAllTemplatesDOCacheSyncKey(String key){
        return this;
    }

    public DataObject getServiceCategoriesReorderDO(){
        DataObject sortRowsDO = null;
        try{
            String key = "SORTED_SERVICE_CATEGORY_DO";
            sortRowsDO = (DataObject) CacheUtil.getFromCache(key, templatesTable, false);
            // The lock is taken on every call, even when the entry is already cached. The read
            // inside the lock decides whether to query.
            synchronized (this) {
                sortRowsDO = (DataObject) CacheUtil.getFromCache(key, templatesTable, false);
                if(sortRowsDO == null){
                    SelectQuery sql = new SelectQueryImpl(Table.getTable("ServiceDefinitionSort"));
                    sql.addSelectColumn(Column.getColumn("ServiceDefinitionSort", "*"));
                    sql.addSortColumn(new SortColumn(Column.getColumn("ServiceDefinitionSort", "SORTINDEX"), true));
                    // Loads every ServiceDefinitionSort row ordered by SORTINDEX, through
                    // ResourcesUtil.
                    sortRowsDO = ResourcesUtil.getInstance().get(sql);
                    CacheUtil.addToCache(key, sortRowsDO, templatesTable);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return sortRowsDO;
    }
    public DataObject getServiceUserGroupsCache() throws Exception{
        List<String> cacheTables = new ArrayList<String>(1);
        cacheTables.add("ServiceUserGroupMapping");
        // Unlike the getters above, failures here propagate to the caller because the method
        // declares Exception.
        DataObject servUserGroupsDao = (DataObject) CacheUtil.getFromCache("SERVICE_USERGROUPS", cacheTables, true);

        if(servUserGroupsDao == null) {
            // String literals are interned, so this locks a monitor shared with any other code
            // that synchronizes on the same literal.
            synchronized("SERVICE_USERGROUPS") {
                servUserGroupsDao = (DataObject) CacheUtil.getFromCache("SERVICE_USERGROUPS", cacheTables);
                if(servUserGroupsDao == null) {
                    SelectQuery query = new SelectQueryImpl(Table.getTable("ServiceUserGroupMapping" ));
                    query.addSelectColumn(Column.getColumn("ServiceUserGroupMapping", "*" ));
                    servUserGroupsDao = ResourcesUtil.getInstance().get(query);
                    CacheUtil.addToCache("SERVICE_USERGROUPS", servUserGroupsDao, cacheTables);
                }
            }
        }
        return servUserGroupsDao;
    }

    public DataObject getServiceTemplateSLAAssociations() throws Exception {
        List<String> cacheTables = new ArrayList<>();
        cacheTables.add("RequestTemplate_List");
        cacheTables.add("SLADefinition");
        cacheTables.add("SC_TemplateSLAAssociation");
        cacheTables.add("SC_TemplateSLAAssn_UG");
        // The entry is stored with all four tables its query reads.
        DataObject associationsDao = (DataObject) CacheUtil.getFromCache("SERVICE_TEMPLATE_SLA_ASSN", cacheTables, true);

        if(associationsDao == null) {
            synchronized("SERVICE_TEMPLATE_SLA_ASSN") {
                associationsDao = (DataObject) CacheUtil.getFromCache("SERVICE_TEMPLATE_SLA_ASSN", cacheTables);
                if(associationsDao == null) {
                    SelectQuery query = getServiceTemplateSLAAssociationsSQL();
                    associationsDao = ResourcesUtil.getInstance().get(query);
                    CacheUtil.addToCache("SERVICE_TEMPLATE_SLA_ASSN", associationsDao, cacheTables);
                }
            }
        }
        return associationsDao;
    }

    /**
     * Starts from SC_TemplateSLAAssociation and left-joins the SLA, template and user-group
     * tables. This keeps an association row even when a joined row is missing.
     */
    public SelectQuery getServiceTemplateSLAAssociationsSQL() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SC_TemplateSLAAssociation"));
        query.addJoin(new Join("SC_TemplateSLAAssociation","SLADefinition",new String[] {"SLA"},new String[]{"SLAID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("SC_TemplateSLAAssociation","RequestTemplate_List",new String[] {"TEMPLATE"},new String[]{"TEMPLATEID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("SC_TemplateSLAAssociation","SC_TemplateSLAAssn_UG",new String[] {"ID"},new String[]{"ASSOCIATION"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("SC_TemplateSLAAssociation", "*"));
        query.addSelectColumn(Column.getColumn("SLADefinition", "*"));
        // Only the id and the deleted flag are taken from the template table.
        query.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATEID"));
        query.addSelectColumn(Column.getColumn("RequestTemplate_List", "ISDELETED"));
        query.addSelectColumn(Column.getColumn("SC_TemplateSLAAssn_UG", "*"));
        // Orders rows by SLA due-by days, then hours, then minutes, with SLANAME as the last
        // tie-breaker.
        query.addSortColumn(new SortColumn(Column.getColumn("SLADefinition", "DUEBYDAYS"), false));
        query.addSortColumn(new SortColumn(Column.getColumn("SLADefinition", "DUEBYHOURS"), false));
        query.addSortColumn(new SortColumn(Column.getColumn("SLADefinition", "DUEBYMINUTES"), false));
        query.addSortColumn(new SortColumn(Column.getColumn("SLADefinition", "SLANAME"), true));
        return query;
    }
}
