/*
 * Builds cached lookup maps for project types, roles and statuses from their definition tables,
 * and turns such maps into HTML option lists. Each cached lookup picks a cache key by whether
 * deleted rows are wanted, queries the table only on a cache miss, and stores the map together
 * with the table it depends on. getInstance must run before the option builders, because it sets
 * the shared encoder they use. The site lookups choose their source by user type and project
 * permissions.
 */
package com.calvodex.servicedesk.project.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Config functions for Projects module.
 */
public class ProjectConfigUtil  {
    /**
     * Singleton; it may hold a configured subclass returned by
     * ServiceDeskUtil.getUtilClassInstance rather than a plain ProjectConfigUtil.
     */
    private static ProjectConfigUtil projectConfigUtil = null;
    /**
     * Static, and assigned only inside getInstance; every HTML option builder below relies on it
     * being set.
     */
    private static XSSEncoder xssEncoder;

    /**
     * To get the instance of the class
     *
     * @return Class Object
     */
    public static synchronized ProjectConfigUtil getInstance() throws Exception {
        if (projectConfigUtil == null) {
            // A configured implementation under the PROJECT_CONFIG_UTIL key takes precedence; a
            // null result falls back to this class.
            projectConfigUtil = (ProjectConfigUtil) ServiceDeskUtil.getUtilClassInstance("PROJECT_CONFIG_UTIL", null);
            if (projectConfigUtil == null) {
                projectConfigUtil = new ProjectConfigUtil();
            }
            // Set in the same synchronized block as the instance, so the encoder is ready once the
            // first getInstance call returns.
            xssEncoder = XSSEncoder.getInstance();
        }
        return projectConfigUtil;
    }

    /**
     * Returns project types.
     *
     * @param returnAll
     * @return HashMap
     * @throws Exception
     */
    public HashMap getProjectTypes(Boolean returnAll) throws Exception {
        // Separate cache keys keep the all-rows map and the active-only map apart, so one never
        // serves a request for the other.
        String cacheObject = "PROJECTTYPES_ALL", cacheDependentTable = "ProjectTypeDefinition";
        Criteria crit = null;
        // returnAll is unboxed here, so a null Boolean throws NullPointerException.
        if (!returnAll) {
            cacheObject = "PROJECTTYPES_ACTIVE";
            // Keeps only rows whose ISDELETED flag is false.
            crit = new Criteria(Column.getColumn("ProjectTypeDefinition", "ISDELETED"), false, 0);
        }

        HashMap projectTypesMap = (HashMap) SDCacheUtil.getFromCache(cacheObject);
        if (projectTypesMap == null) {
            List tableNames = new ArrayList();
            tableNames.add(cacheDependentTable);
            projectTypesMap = new HashMap();
            DataObject dob = getProjectTypesDo();
            // The query fetches every type row; the active filter is applied here to the loaded
            // DataObject, while in all-mode crit stays null.
            Iterator itr = dob.getRows("ProjectTypeDefinition", crit);
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                projectTypesMap.put((Long) row.get("PROJECTTYPEID"), row.get("PROJECTTYPENAME"));
            }
            // The dependent table name is stored with the cached map.
            SDCacheUtil.addToCache(cacheObject, projectTypesMap, tableNames);
        }
        return projectTypesMap;
    }

    /**
     * ISDELETED is selected so that getProjectTypes can filter on it in memory.
     */
    private DataObject getProjectTypesDo() throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ProjectTypeDefinition"));
        sql.addSelectColumn(Column.getColumn("ProjectTypeDefinition", "PROJECTTYPEID"));
        sql.addSelectColumn(Column.getColumn("ProjectTypeDefinition", "PROJECTTYPENAME"));
        sql.addSelectColumn(Column.getColumn("ProjectTypeDefinition", "ISDELETED"));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        return dob;
    }

    private SelectQueryImpl getProjectRolesSQL() throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ProjectRoles"));
        sql.addSelectColumn(Column.getColumn("ProjectRoles", "ROLEID"));
        sql.addSelectColumn(Column.getColumn("ProjectRoles", "ROLENAME"));
        sql.addSelectColumn(Column.getColumn("ProjectRoles", "ISDELETED"));
        return sql;
    }

    /**
     * Not cached; each call queries ProjectRoles with an equality match on ROLENAME and returns
     * the ROLEID of the first row.
     */
    public Long getProjectRoleID(String roleName) throws Exception {
        SelectQueryImpl sql = getProjectRolesSQL();
        sql.setCriteria(new Criteria(Column.getColumn("ProjectRoles", "ROLENAME"), roleName, 0));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        return (Long) dob.getFirstValue("ProjectRoles", "ROLEID");
    }

    /**
     * Returns project role name.
     *
     * @param roleid
     * @return
     * @throws Exception
     */
    public String getProjectRoleName(Long roleid) throws Exception {
        // Uses the all-roles map so that deleted roles still resolve to a name; an unknown id
        // yields null.
        HashMap map = getProjectRoles(true);
        return (String) map.get(roleid);
    }

    /**
     * Returns project roles.
     *
     * @param returnAll
     * @return HashMap with key RoleId value RoleName
     * @throws Exception
     */
    public HashMap getProjectRoles(Boolean returnAll) throws Exception {
        String cacheObject = "PROJECTROLES_ALL";
        Criteria crit = null;
        if (!returnAll) {
            cacheObject = "PROJECTROLES_ACTIVE";
            crit = new Criteria(Column.getColumn("ProjectRoles", "ISDELETED"), false, 0);
        }

        HashMap projectRolesMap = (HashMap) SDCacheUtil.getFromCache(cacheObject);
        if (projectRolesMap == null) {
            List tableNames = new ArrayList();
            tableNames.add("ProjectRoles");
            projectRolesMap = new HashMap();
            DataObject dob = DataAccessUtil.getInstance().get(getProjectRolesSQL());
            Iterator itr = dob.getRows("ProjectRoles", crit);
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                projectRolesMap.put((Long) row.get("ROLEID"), row.get("ROLENAME"));
            }
            SDCacheUtil.addToCache(cacheObject, projectRolesMap, tableNames);
        }

        return projectRolesMap;
    }

    /**
     * The request argument is ignored; this behaves exactly like the one-argument form.
     */
    public HashMap getProjectRoles(Boolean returnAll, HttpServletRequest request) throws Exception {
        return getProjectRoles(returnAll);
    }


    /**
     * Returns project status.
     *
     * @param returnAll:
     * @return HashMap with key Statusid value Statusname
     * @throws Exception
     */
    public HashMap getProjectStatus(Boolean returnAll) throws Exception {
        String cacheObject = "PROJECTSTATUS_ALL", cacheDependentTable = "ProjectStatus";
        Criteria crit = null;

        if (!returnAll) {
            cacheObject = "PROJECTSTATUS_ACTIVE";
            crit = new Criteria(Column.getColumn("ProjectStatus", "ISDELETED"), false, 0);
        }

        // A LinkedHashMap keeps statuses in the order the DataObject returns them; the cast means
        // anything cached under these keys must be a LinkedHashMap.
        LinkedHashMap projectStatusMap = (LinkedHashMap) SDCacheUtil.getFromCache(cacheObject);
        if (projectStatusMap == null) {
            List tableNames = new ArrayList();
            tableNames.add(cacheDependentTable);
            projectStatusMap = new LinkedHashMap();
            DataObject dob = getProjectStatusDo();

            Iterator itr = dob.getRows("ProjectStatus", crit);
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                projectStatusMap.put((Long) row.get("STATUSID"), row.get("STATUSNAME"));
            }
            SDCacheUtil.addToCache(cacheObject, projectStatusMap, tableNames);
        }
        return projectStatusMap;
    }

    /**
     * Returns project status id by its internal name (case-insensitive).
     *
     * @param internalName
     * @return
     * @throws Exception
     */
    public Long getProjectStatusID(String internalName) throws Exception {
        // A null name returns null without touching the cache or the database.
        if (internalName == null) {
            return null;
        }
        HashMap statusMap = getProjectStatusInternalNames();
        // A linear scan is needed because the match is case-insensitive: "open" finds the key
        // "Open". If two stored names differ only by case, whichever the HashMap yields first
        // wins.
        Iterator itrKey = statusMap.keySet().iterator();
        while (itrKey.hasNext()) {
            String statusName = (String) itrKey.next();
            if (internalName.equalsIgnoreCase(statusName)) {
                return (Long) statusMap.get(statusName);
            }
        }
        return null;
    }

    /**
     * Public, and returns the whole DataObject, including ISCOMPLETED, for callers that need more
     * than id and name.
     */
    public DataObject getProjectStatusDo() throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ProjectStatus"));
        sql.addSelectColumn(Column.getColumn("ProjectStatus", "STATUSID"));
        sql.addSelectColumn(Column.getColumn("ProjectStatus", "STATUSNAME"));
        sql.addSelectColumn(Column.getColumn("ProjectStatus", "ISDELETED"));
        sql.addSelectColumn(Column.getColumn("ProjectStatus", "ISCOMPLETED"));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        return dob;
    }

    /**
     * Reverse map from internal name to status id, built without a criteria, so deleted statuses
     * are included; it is cached under its own key but depends on the same table.
     */
    private HashMap getProjectStatusInternalNames() throws Exception {
        String cacheObject = "PROJECTSTATUS_INTERNALNAMES", cacheDependentTable = "ProjectStatus";
        HashMap projectStatusMap = (HashMap) SDCacheUtil.getFromCache(cacheObject);
        if (projectStatusMap == null) {
            List tableNames = new ArrayList();
            tableNames.add(cacheDependentTable);
            projectStatusMap = new HashMap();

            SelectQueryImpl sql = new SelectQueryImpl(new Table("ProjectStatus"));
            sql.addSelectColumn(Column.getColumn("ProjectStatus", "STATUSID"));
            sql.addSelectColumn(Column.getColumn("ProjectStatus", "INTERNALNAME"));
            DataObject dob = DataAccessUtil.getInstance().get(sql);

            Iterator itr = dob.getRows("ProjectStatus");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                // If two rows share an internal name, the later row overwrites the earlier one.
                projectStatusMap.put(row.get("INTERNALNAME"), (Long) row.get("STATUSID"));
            }
            SDCacheUtil.addToCache(cacheObject, projectStatusMap, tableNames);
        }
        return projectStatusMap;
    }

    /**
     * Expects an id-to-name map and renders options sorted by name, with the id as the value.
     * Example: {5:"Open", 3:"Closed"} becomes the sorted map {"Closed":"3", "Open":"5"}, which
     * renders as <option value='3'>Closed</option> followed by <option value='5'>Open</option>. An
     * empty map also yields "", because getAlphaSortedMap returns null.
     */
    public String getMapAsHtmlOptions(Map keyValueMap) throws Exception {
        if (keyValueMap == null) {
            return "";
        }

        TreeMap sortedMap = getAlphaSortedMap(keyValueMap);
        return getSortedMapAsHtmlOptions(sortedMap);
    }

    /**
     * Returns map as html option string..
     *
     * @param sortedMap
     * @return
     * @throws Exception
     */
    public String getSortedMapAsHtmlOptions(Map sortedMap) throws Exception {
        // Expects a name-to-id map: each key becomes the visible label and each value the option
        // value, each run through the matching encoder.
        String optionString = "";
        if (sortedMap == null) {
            return optionString;
        }
        Iterator itrKey = sortedMap.keySet().iterator();
        // Key and value iterators over the same map advance together, which pairs each key with
        // its own value.
        Iterator itrValue = sortedMap.values().iterator();
        while (itrKey.hasNext()) {
            optionString += "<option value='" + xssEncoder.encodeHTMLAttribute(itrValue.next().toString()) + "'>" + xssEncoder.encodeHTML(itrKey.next().toString()) + "</option>\n";
        }

        return optionString;
    }

    /**
     * @see getSortedMapAsHtmlOptions()
     * @param sortedMap
     * @return
     * @throws Exception
     */
    public String getFilterMapAsHtmlOptions(Map sortedMap) throws Exception {
        // The orientation is the reverse of getSortedMapAsHtmlOptions: the key becomes the option
        // value and the value is the filter name shown as the label.
        String optionString = "";
        if (sortedMap == null) {
            return optionString;
        }
        Iterator itrKey = sortedMap.keySet().iterator();
        Iterator itrValue = sortedMap.values().iterator();
        String filterName;
        // The bundle is built for the current user, so labels are looked up in that user's
        // resources.
        SDResourceBundle bundle = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        while (itrKey.hasNext()) {
            /*
            * Replace the filter name with its localized text when available
            */
            filterName = itrValue.next().toString();
            try {
                // Any exception from the lookup leaves the raw filter name as the label.
                filterName = bundle.getString(filterName);
            } catch (Exception e) {
                //Keep the raw filter name when no localized text exists.
            }
            optionString += "<option value='" + xssEncoder.encodeHTMLAttribute(itrKey.next().toString()) + "'>" + xssEncoder.encodeHTMLAttribute(filterName) + "</option>\n";
        }
        return optionString;
    }

    /**
     * Turns an id-to-name map into a name-to-id map, keeping insertion order. Ids are stored as
     * strings, null names are dropped, and when two ids share a name the later one wins.
     */
    public Map swapValueWithKeyForMap(Map keyValueMap) {
        LinkedHashMap sortedMap = new LinkedHashMap();
        return swapValueWithKeyForMap(keyValueMap, sortedMap);
    }

    private Map swapValueWithKeyForMap(Map keyValueMap, Map sortedMap) {
        Iterator itr;
        itr = keyValueMap.keySet().iterator();
        while (itr.hasNext()) {
            Object key = itr.next();
            // Values must be Strings; any other type throws ClassCastException.
            String value = (String) keyValueMap.get(key);
            if (value != null) {
                sortedMap.put(value, key.toString());
            }
        }
        return sortedMap;
    }


    /**
     * Returns aphabet sorted TreeMap
     *
     * @param keyValueMap: Map in key value form
     * @return TreeMap
     * @throws Exception
     */
    public TreeMap getAlphaSortedMap(Map keyValueMap) throws Exception {
        // Returns null, not an empty map, for null or empty input, so callers must check the
        // result.
        if (keyValueMap == null || keyValueMap.isEmpty()) {
            return null;
        }
        // The AlphabeticSortImpl comparator orders entries by name; names it treats as equal
        // collapse into a single entry.
        TreeMap sortedMap = new TreeMap(new AlphabeticSortImpl());
        sortedMap = (TreeMap) swapValueWithKeyForMap(keyValueMap, sortedMap);
        return sortedMap;
    }


    /**
     * Technicians get their own sites whatever the project. Other users who can add or edit the
     * project get the default entry plus every active site. Users who can only view it get the
     * project's site, or the default entry when it has none. Users with neither permission get an
     * empty map.
     */
    public Map getSitesForProject(Long projectId) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();

        if ("technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())) {
            return getSitesForTechnicians(projectId, userId);
        }

        Map sites = new LinkedHashMap();
        if (ProjectPermissionUtil.getInstance().canUserAddOrEditProject(projectId)) {
            getAllSitesForRequesters(sites, projectId, userId);
        } else if (ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewProject", projectId, null, null)) {
            Long siteId = ProjectUtil.getInstance().getProjectSiteID(projectId);
            if (siteId == null) {
                ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
                // Key 0 carries the localized organisation-default label when the project has no
                // site.
                sites.put(new Long(0), bundle.getString("sdp.admin.org.technician.organizationdefault"));
            } else {
                sites.put(siteId, ServiceDeskUtil.getInstance().getSiteName(siteId));
            }
        }
        return sites;
    }

    /**
     * projectId is not used; the result depends only on the user.
     */
    public Map getSitesForTechnicians(Long projectId, Long userId) throws Exception {
        return HdServiceDeskUtil.getInstance().getUserSites(userId);
    }

    /**
     * Fills the caller's map rather than returning one: the default entry goes in first under key
     * 0, then all active sites, and an active site with the same key would replace it.
     */
    public void getAllSitesForRequesters(Map sites, Long projectId, Long userId) throws Exception {
        ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
        sites.put(new Long(0), bundle.getString("sdp.admin.org.technician.organizationdefault"));
        sites.putAll(ServiceDeskUtil.getInstance().getAllActiveSites());
    }
}
