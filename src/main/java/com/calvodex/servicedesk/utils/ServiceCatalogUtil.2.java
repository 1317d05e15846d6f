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
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.servicedesk.servicecatalog.ServiceOffering;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds and filters service catalog data: service descriptions, images,
 * popular items, template scoping by user group and technician, and template
 * search.
 */
public class ServiceCatalogUtil {

    private static Logger logger = Logger.getLogger(ServiceCatalogUtil.class.getName());

    /**
     * Returns the DESCRIPTION of the matching active service. If several rows match, the last one
     * read wins. Returns null when none match or the lookup fails.
     */
    public String getServiceDescription(Long serviceId) {
        Criteria cr = new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), serviceId, 0);
        try {
            DataObject dob = getActiveServicesDO();
            Iterator it = dob.getRows("ServiceDefinition", cr);
            String desc = null;
            while (it.hasNext()) {
                Row r = (Row) it.next();
                desc = (String) r.get("DESCRIPTION");
            }
            return desc;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while getting service description ", e);
            return null;
        }
    }

    /**
     * Lists only the plain file names directly inside webapps/ROOT/images/icons under the root
     * directory. Subdirectories are skipped and not descended into. The order follows
     * File.listFiles and is not guaranteed.
     */
    public ArrayList getServiceImages() {
        String rootDir = SDDataManager.getInstance().getRootDir();
        String iconsDirName = rootDir + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "images" + File.separator + "icons";
        File iconsDir = new File(iconsDirName);
        File[] imageNames = iconsDir.listFiles();
        ArrayList imageNamesList = new ArrayList(100);
        // listFiles returns null when the directory is missing or unreadable. In that case the
        // result is an empty list, not null.
        if (imageNames != null) {
            for (int i = 0; i < imageNames.length; i++) {
                if (!(imageNames[i].isDirectory())) {
                    imageNamesList.add(imageNames[i].getName());
                }
            }
        }
        return imageNamesList;
    }

    /**
     * Returns at most count catalog templates, or all of them when count is 0. Returns null if
     * anything fails.
     */
    public ArrayList getPopularServiceItems(int count) {
        ArrayList list = null;
        try {
            DataObject dob = getTemplatesDO();
            Criteria crit = getTemplatesCriteria(null, true);
            logger.log(Level.FINE, "getPopularServiceItems >>> dob " + dob);
            list = getServiceOfferingsFromDO(dob, crit, count);
            logger.log(Level.FINE, "getPopularServiceItems >>> list " + list);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getPopularServiceItems ", e);
        }
        return list;
    }

    /**
     * Same as the popular items, but for non-catalog templates.
     */
    public ArrayList getCommonIncidents(int count) {
        ArrayList list = null;
        try {
            DataObject dob = getTemplatesDO();
            Criteria crit = getTemplatesCriteria(null, false);
            list = getServiceOfferingsFromDO(dob, crit, count);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getCommonIncidents ", e);
        }
        return list;
    }

    private Criteria getScopingCriteriaForTech(String module) {
        Criteria scopingCriteria = null;
        ArrayList<Long> validTemplates = new ArrayList<>(50);
        String tableName = null;
        String columnName = null;
        Integer isApproverMapping = 0;

        // The module is compared case-sensitively here. Only lowercase "service", "incident" or
        // "all" select the mapping table. The caller's check ignores case.
        if (module.equals("service") || module.equals("incident") || module.equals("all")) {
            tableName = "TemplateToGroupMapping";
            columnName = "TEMPLATEID";
        }
        try {
            ArrayList tableNamesArrayList = new ArrayList();
            tableNamesArrayList.add(tableName);
            tableNamesArrayList.add("Queue_Technician");
            tableNamesArrayList.add("QueueDefinition");
            long userId = ServiceDeskUtil.getInstance().getUserId();
            logger.log(Level.FINE, "---------- S T A R T --------- {0} ## {1}", new Object[]{System.currentTimeMillis(), new Date().toString()});
            // The finished criteria is cached per mapping table and user. On a hit, it is returned
            // before group membership is read again.
            scopingCriteria = (Criteria) CacheUtil.getFromCache(tableName + "_" + userId + "_CRITERIA");
            logger.log(Level.FINE, "---------- END       --------- {0} ## {1}", new Object[]{System.currentTimeMillis(), new Date().toString()});
            if (scopingCriteria != null) {
                return scopingCriteria;
            }
            logger.log(Level.FINE, "B4 getTechnicianGroupsForLoggedInUser ");
            ArrayList<String> validTechnicianGroups = TemplateToGroupUtil.getInstance().getTechnicianGroupsForLoggedInUser();

            if (validTechnicianGroups != null && !(validTechnicianGroups.isEmpty())) {

                logger.log(Level.FINE, "TechnicianGroups size {0}, GroupNames :::: {1}", new Object[]{validTechnicianGroups.size(), validTechnicianGroups.toString()});
                validTemplates = (ArrayList) CacheUtil.getFromCache(tableName + "_" + userId + "_LIST");
                logger.log(Level.FINE, "ValidTemplates $$$$$$$$$$ {0}", validTemplates);
                // An empty cached list counts as a miss, so a technician whose groups map to no
                // templates queries the database on every call until a criteria entry is cached.
                if (validTemplates == null || validTemplates.isEmpty() || validTemplates.size() <= 0) {
                    logger.log(Level.FINE, "Cache is null >> going to retrieve templates from DB");
                    validTemplates = new ArrayList<>(50);

                    SelectQuery sqlMapping = new SelectQueryImpl(Table.getTable(tableName));
                    Column col = Column.getColumn(tableName, "TEMPLATEID").distinct();
                    Column col2 = Column.getColumn(tableName, "MAPPINGID");
                    col.setColumnName("TEMPLATEID");
                    col.setColumnAlias("TEMPLATEID");
                    col.setTableAlias("TemplateToGroupMapping");

                    sqlMapping.addSelectColumn(col);
                    sqlMapping.addSelectColumn(col2);

                    // Technician groups are matched by QUEUENAME against the group names, not by
                    // ID.
                    Criteria mappingCriteria = new Criteria(Column.getColumn(tableName, "QUEUENAME"), validTechnicianGroups.toArray(), 8);
                    sqlMapping.setCriteria(mappingCriteria);

                    logger.log(Level.FINE, "mapping Criteria : {0}", new Object[]{mappingCriteria});
                    logger.log(Level.FINE, " Select Query >> {0}", new Object[]{sqlMapping});
                    DataObject mappingDo2 = DataAccessUtil.getInstance().get(sqlMapping);

                    logger.log(Level.FINE, "mappingDo2 is {0}", new Object[]{mappingDo2});

                    Iterator mappingIt = mappingDo2.getRows(tableName);
                    while (mappingIt.hasNext()) {
                        Row r = (Row) mappingIt.next();
                        Long templateID = (Long) r.get(columnName);
                        validTemplates.add(templateID);
                    }
                    logger.log(Level.FINE, "validTemplates list {0} and size {1}", new Object[]{validTemplates.size(), validTemplates});
                    CacheUtil.addToCache((tableName + "_" + userId + "_LIST"), validTemplates, tableNamesArrayList);
                } else {
                    logger.log(Level.FINE, "Valid Templates are fetched from Cache ");
                    scopingCriteria = constructScopingCriteriaForTemplates(validTemplates);
                }


                // This rebuilds the criteria from validTemplates on both the cache-hit and
                // cache-miss paths. After a miss, the list just loaded from the database is used.
                scopingCriteria = constructScopingCriteriaForTemplates(validTemplates);
            } else {
                logger.log(Level.FINE, "Technician {0} is not associated to any valid support groups and hence the template associated will be {1} ", new Object[]{userId, validTemplates});
                scopingCriteria = constructScopingCriteriaForTemplates(validTemplates);
            }
            // The criteria is cached against the mapping table, Queue_Technician and
            // QueueDefinition. These are the tables whose contents decide it.
            CacheUtil.addToCache((tableName + "_" + userId + "_CRITERIA"), scopingCriteria, tableNamesArrayList);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to get mapping info");
            e.printStackTrace();
        }
        return scopingCriteria;
    }

	private Criteria constructScopingCriteriaForTemplates(ArrayList<Long> validTemplates) {
        logger.log(Level.FINE, "inside constructScopingCriteria ");
        Criteria scopingCriteria = null;
        logger.log(Level.FINE, "validTemplates for tech  from cache are {0}", validTemplates);
        // With an empty list, only templates whose HAS_GROUP is false pass. This is what a
        // technician with no support groups gets.
        if (validTemplates.size() > 0) {
            long[] vTemplates = new long[validTemplates.size()];
            for (int i = 0; i < validTemplates.size(); i++) {
                vTemplates[i] = validTemplates.get(i);
            }
            scopingCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), vTemplates, 8);
        }
        // Templates not bound to any group remain visible to every technician, alongside the
        // templates of the technician's own groups.
        Criteria grpCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "HAS_GROUP"), Boolean.FALSE, 0);
        if (scopingCriteria != null) {
            scopingCriteria = scopingCriteria.or(grpCriteria);
        } else {
            scopingCriteria = grpCriteria;
        }
        logger.log(Level.FINE, "Returning the scoping criteria for Tech {0}", new Object[]{scopingCriteria});
        return scopingCriteria;
    }

	    private Criteria getScopingCriteria(String module){

        Long loggedInUser =  null;
        String userType =  null;

        try {
            // A failure here is only logged. The method carries on with a null user ID and user
            // type. A null user type is never equal to "Requester", so the technician branch is
            // taken.
            userType = ServiceDeskUtil.getInstance().getUserType();
            loggedInUser = HdServiceDeskUtil.getInstance().getUserId();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to get user info", e);
        }

        Criteria scopingCriteria = null;
        ArrayList<Long> validTemplates = new ArrayList<> (50);
        String tableName = null;
        String columnName = null;
        String userGroupId = null;

        try {
		        ArrayList<Long> validUserGroups = UserGroupUtil.getInstance().getUserGroupsForUser(loggedInUser);

			if(validUserGroups!=null){

            logger.log(Level.FINE, "validUserGroups for user {0} are {1}", new Object[]{loggedInUser, validUserGroups});

            // "all" runs both lookups. Service and incident template IDs end up in the same list.
            if (module.equalsIgnoreCase("service") || module.equalsIgnoreCase("all")) {
             	tableName = "ServiceUserGroupMapping";
                columnName = "SERVICETEMPLATEID";
                userGroupId = "USERGROUPID";
				getTemplatesForUserGroups(tableName, columnName, userGroupId, validUserGroups, validTemplates);
            }
			if(module.equalsIgnoreCase("incident") || module.equalsIgnoreCase("all")){
                tableName = "TemplateUGMapping";
                columnName = "TEMPLATEID";
                userGroupId = "USERGROUPID";

                  getTemplatesForUserGroups(tableName, columnName, userGroupId, validUserGroups, validTemplates);
            }
			}

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to get mapping info");
            e.printStackTrace();
        }

                long[] vTemplates = new long[validTemplates.size()];
                for(int i = 0 ; i<validTemplates.size(); i++) {
                    vTemplates[i] = validTemplates.get(i);
                }
                logger.log(Level.FINE, "validTemplates for user {0} from cache are {1}", new Object[]{loggedInUser, validTemplates});

                if (validTemplates.size() > 0) {
                    scopingCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), vTemplates, 8);
                }

                // Requesters also see templates with HAS_USER_GROUP false. Without this, a
                // requester in no user group would get only templates explicitly mapped to their
                // groups.
                if("Requester".equals(userType)){
                    if(scopingCriteria!=null){
                        scopingCriteria = scopingCriteria.or(new Criteria(Column.getColumn("RequestTemplate_List", "HAS_USER_GROUP"), Boolean.FALSE, 0));
                    }else{
                        scopingCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "HAS_USER_GROUP"), Boolean.FALSE, 0);
                    }
                }



		try{
                // Requesters are scoped by user groups alone. Everyone else gets the technician
                // scope ORed with any user-group scope.
                if("Requester".equals(userType)) {
                    return scopingCriteria;
                }
                else {

                    if(scopingCriteria!=null){
                        // If the technician criteria comes back null, the or() call throws, and
                        // the catch below returns the user-group criteria on its own.
                        return (getScopingCriteriaForTech(module).or(scopingCriteria));
                    }
                    else{
                        return getScopingCriteriaForTech(module);
                    }
                }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting scoping criteria.");
            e.printStackTrace();
        }

        return scopingCriteria;
    }

    /**
     * Appends into validTemplates and skips IDs that are already present. Calling it for both
     * mapping tables under "all" therefore yields one merged list without duplicates.
     */
    private void getTemplatesForUserGroups(String tableName, String columnName, String userGroupId, ArrayList<Long> validUserGroups, ArrayList<Long> validTemplates) throws Exception {

            logger.log(Level.FINE, "getTemplatesForUserGroups are {0}", validTemplates);

            // user group id -> list of template ids, cached per mapping table
            HashMap mapHash = (HashMap) CacheUtil.getFromCache(tableName+"_MAP");


            if(mapHash == null){

            SelectQuery sqMapping = new SelectQueryImpl(Table.getTable(tableName));
            sqMapping.addSelectColumn(Column.getColumn(tableName,"*"));

            DataObject mappingDo = DataAccessUtil.getInstance().get(sqMapping);


            mapHash = new HashMap<Long, ArrayList> ();

            Iterator mappingIt1 = mappingDo.getRows(tableName);

            while(mappingIt1.hasNext()) {
                Row r = (Row) mappingIt1.next();
                Long uGroupId = (Long) r.get(userGroupId);
                Long tempId = (Long) r.get(columnName);
                ArrayList tempAr = (ArrayList) mapHash.get(uGroupId);

                if(tempAr==null){
                    tempAr =  new ArrayList<Long>();
                }
                tempAr.add(tempId);
                mapHash.put(uGroupId, tempAr);
            }

            ArrayList tableNames = new ArrayList();
            tableNames.add(tableName);

            CacheUtil.addToCache(tableName+"_MAP", mapHash, tableNames);
            }

            for(int i = 0 ; i<validUserGroups.size(); i++) {
                Long gid = validUserGroups.get(i);
                ArrayList arraylist = (ArrayList) mapHash.get(gid);
                // A group with no rows in the mapping table adds nothing. It is not an error.
                if(arraylist!=null){
                Iterator mappingIt = arraylist.iterator();

                while(mappingIt.hasNext()) {

                        Long tempID = (Long) mappingIt.next();
                        if(!validTemplates.contains(tempID)){
                            validTemplates.add(tempID);
                        }
                    }

                }
            }
    }

    /**
     * Defaults to catalog templates.
     */
    public ArrayList getAllServiceItems(Long serviceId) {
        return getAllServiceItems(serviceId, true);
    }

    /**
     * On failure, the error is logged and null is returned instead of a partial list.
     */
    public ArrayList getAllServiceItems(Long serviceId, boolean isCatalog) {
        logger.log(Level.FINE, "in getAllServiceItems {0} {1}", new Object[]{serviceId, isCatalog});
        ArrayList list = null;

        try {

            if (list == null) {
                try {
                    DataObject dob = getTemplatesDO();
                    Criteria crit = getTemplatesCriteria(serviceId, isCatalog);
                    list = getServiceOfferingsFromDO(dob, crit);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception in getAllServiceItems ", e);
                }
            }
            return list;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting the getAllServiceItems ", e);
        }

        return list;
    }

    /**
     * Reads the template data object from the template cache, not the database.
     */
    public DataObject getTemplatesDO() throws Exception {
        return RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
    }

  private SelectQuery getAllServiceItemsSQL(boolean joinTmplStats) {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));

        sq.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));

        if (joinTmplStats) {
            Join joinStatistics = new Join("RequestTemplate_List", "TemplateStatistics", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1);
            sq.addJoin(joinStatistics);
            sq.addSelectColumn(Column.getColumn("TemplateStatistics", "*"));
            // Rows come back ordered by USEDCOUNT, largest first.
            sq.addSortColumn(new SortColumn(Column.getColumn("TemplateStatistics", "USEDCOUNT"), Boolean.FALSE));
        }
        return sq;
    }

    public DataObject getTemplatesDO4QC() throws Exception {
        return getTemplatesDO4QC(null);
    }

    public DataObject getTemplatesDO4QC(Long serviceID) throws Exception {
        DataObject templatesDO = null;
        // templatesDO is always null at this point, so the query always runs against the database
        // rather than the template cache.
        if (templatesDO == null || !(templatesDO.containsTable("RequestTemplate_List"))) {
            SelectQuery sql = getTemplatesDOSQL(true);//Including default service item

            // With a service ID, only templates whose PARENT_SERVICE is that service are fetched.
            if (serviceID != null) {
                Criteria sCrit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceID, 0);
                sql.setCriteria(sCrit);
            }

            templatesDO = DataAccessUtil.getInstance().get(sql);
            logger.log(Level.FINE, "getTemplatesDO >>> fetched from DB");
        }
        return templatesDO;
    }


    /**
     * Builds a condition on IS_CATALOG_TEMPLATE from isCatalog. When serviceId is given, it is
     * ANDed with a PARENT_SERVICE condition.
     */
    public Criteria getTemplatesCriteria(Long serviceId, boolean isCatalog) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), isCatalog, 0);
        if (serviceId != null) {
            Criteria sCrit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceId, 0);
            crit = crit.and(sCrit);
        }
        return crit;
    }

    protected ArrayList getServiceOfferingsFromDO(DataObject dobj, Criteria crit) throws Exception {
        return getServiceOfferingsFromDO(dobj, crit, 0);
    }

    private ArrayList getServiceOfferingsFromDO(DataObject dobj, Criteria crit, int count) throws Exception {
        logger.log(Level.FINE, "in getServiceOfferingsFromDO");
        ArrayList list = new ArrayList(100);
        String userType = ServiceDeskUtil.getInstance().getUserType();
        // Requesters are additionally limited to templates with SHOWTOREQUESTER true. A null
        // criteria is allowed and becomes just that condition.
        if (userType.equals("Requester")) {
            if (crit == null) {
                crit = new Criteria(Column.getColumn("RequestTemplate_List", "SHOWTOREQUESTER"), Boolean.TRUE, 0);
			} else {
                crit = crit.and(new Criteria(Column.getColumn("RequestTemplate_List", "SHOWTOREQUESTER"), Boolean.TRUE, 0));
            }
		}
        // a count of 0 means no limit
        Iterator iter = dobj.getRows("RequestTemplate_List", crit);
        // The counter only advances after a row is taken. With count 5 and 12 matching rows,
        // exactly 5 offerings are built.
        for (int counter = 0; (iter.hasNext()) && ((count == 0) || (counter < count)); counter++) {
            Row templateRow = (Row) iter.next();
            Long templateID = (Long) templateRow.get("TEMPLATEID");
            String templateName = (String) templateRow.get("TEMPLATENAME");
            String desc = (String) templateRow.get("COMMENTS");
            String status = (String) templateRow.get("STATUS");
            Double cost = (Double) templateRow.get("TOTAL_COST");
            Long parentService = (Long) templateRow.get("PARENT_SERVICE");
            // ISDELETED and IS_CATALOG_TEMPLATE are unboxed, so every matching row must hold
            // non-null values for both.
            boolean isDeleted = (Boolean) templateRow.get("ISDELETED");
            boolean isCatalogTemplate = (Boolean) templateRow.get("IS_CATALOG_TEMPLATE");
            // COMMENTS feeds both the comments and the description of the offering.
            String comments = (String) templateRow.get("COMMENTS");
            ServiceOffering so = new ServiceOffering();
            so.setId(templateID);
            so.setName(templateName);
            so.setComments(desc);
            so.setDeleted(isDeleted);
            so.setCost(cost);
            so.setStatus(status);
            so.setDesc(comments);
            if (isCatalogTemplate) {
                so.setAsServiceCatalog();
            }

            so.setParentService(parentService);
            list.add(so);

        }
        return list;
    }

    public boolean checkServiceAvailability4User(Long serviceID, Long serviceTemplateID) throws Exception {
        boolean isTemplateAvailable = false;
        // Without a service ID, the user's incident templates are looked up under the placeholder
        // ID -1. Otherwise the service templates of that service are used.
        JSONObject userJSON = (serviceID == null) ? getUserServiceTemplates(new Long("-1"), "incident").getJSONObject("service_category") : getUserServiceTemplates(serviceID, "service").getJSONObject("service_category");
        isTemplateAvailable = checkServiceTemplateID(userJSON, serviceTemplateID);
        return isTemplateAvailable;
    }


    private boolean checkServiceTemplateID(JSONObject userJSON, Long serviceTemplateID) throws Exception {
        JSONArray userTemplatesArray = (JSONArray) userJSON.getJSONArray("request_templates");
        for (int i = 0; i < userTemplatesArray.length(); i++) {
            JSONObject templateJSON = userTemplatesArray.getJSONObject(i);
            // The match uses Object.equals against a Long. It succeeds only when the JSON holds
            // the id as a Long.
            if (templateJSON.get("id").equals(serviceTemplateID)) {
                return true;
            }
        }
        return false;
    }

    public boolean checkTemplateAvailability4User(Long templateID) throws Exception {
        return checkTemplateAvailability4User(templateID, ServiceDeskUtil.getInstance().getUserId());
    }

    public boolean checkTemplateAvailability4User(Long templateID, Long userId) throws Exception {
        // For a requester, the default template's availability depends only on the disabled
        // setting. The user's template lists are never consulted for it.
        if ("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userId)) && WOTemplateUtil.getInstance().getDefaultTemplateID().equals(templateID)) {
            if (HdServiceDeskUtil.getInstance().isDefaultRequestTemplateDisabled()) {
                return false;
            } else {
                return true;
            }
        }

        // Walks every service category the user can see. The first category containing the
        // template ID decides true.
        JSONObject userJSON = getUserServiceTemplates(userId, null, "all");
        JSONArray allServiceJSON = userJSON.getJSONArray("service_categories");

        for (int i = 0; i < allServiceJSON.length(); i++) {
            JSONObject serviceJSON = allServiceJSON.getJSONObject(i);
            JSONArray userTemplatesArray = (JSONArray) serviceJSON.getJSONArray("request_templates");
            for (int j = 0; j < userTemplatesArray.length(); j++) {
                JSONObject templateJSON = userTemplatesArray.getJSONObject(j);
                if (templateJSON.get("id").equals(templateID)) {
                    return true;
                }
            }
        }
        return false;
    }

    public List searchIncidentTemplates(Long serviceID, String searchStr) throws Exception {
        return searchServiceItems(serviceID, searchStr, "incident");
    }

    public List searchAllTemplates(Long serviceID, String searchStr) throws Exception {
        return searchServiceItems(serviceID, searchStr, "All");
    }

    public List searchServiceItems(Long serviceID, String searchStr) throws Exception {
        return searchServiceItems(serviceID, searchStr, "service");
    }

    public List searchServiceItems(Long serviceID, String searchStr, String searchOption) throws Exception {
        List list = null;
        // A null or empty search string returns null, not an empty list, so callers must handle
        // null.
        if (searchStr != null && !"".equals(searchStr)) {
            DataObject dob = getTemplatesDO();
            Criteria crit = getSearchCriteria(serviceID, searchStr, searchOption);
            // Whether "Default Request" is added to the TEMPLATENAME condition depends on whether
            // the default template is associated with a service category.
            if (isDefaultTemplateAssocToSCategory()) {
                crit = crit.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), new String[]{"Default Service Item"}, 9));
            } else {
                crit = crit.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), new String[]{"Default Service Item", "Default Request"}, 9));
            }
            list = getServiceOfferingsFromDO(dob, crit);
        }
        return list;
    }

}
