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
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.mdh.MDHSettings;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Lookups for service catalog request templates, per-service dynamic tables, additional field name
 * clashes and approval settings.
 */
public class ServiceCatalogUtil {
    
    private static Logger logger = Logger.getLogger(ServiceCatalogUtil.class.getName());
    
        
    /**
     * returns the Criteria object to get the matching request templates based on the given input parameters
     * @param serviceID Service ID to filter the request templates, provide null or 0 to ignore this filter
     * @param searchStr Search String to filter the request Template of the Catalog. 
     * @param searchOption "incident" - Incident templates only, "service" - Service Catalog templates only; also used for scoping
     */
    private Criteria getSearchCriteria(Long serviceID, String searchStr, String searchOption) throws Exception{
        // The asterisks are added before the length test below, so that test counts them: a
        // 4-letter term becomes 6 characters and also searches service descriptions, while a
        // 3-letter term becomes 5 and does not.
        searchStr = "*" + searchStr + "*";
        
         Criteria baseCrit = new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.valueOf(false), 0);
         baseCrit = baseCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"), "ACTIVE", 0));

        // searchOption must not be null. Values other than "incident" and "service" add no catalog
        // flag filter but are still passed to the scoping lookup.
        if (searchOption.equals("incident")) {
            baseCrit = baseCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.valueOf(false), 0));
        } else if (searchOption.equals("service")) {
            baseCrit = baseCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.valueOf(true), 0));
        }

        Criteria scopingCriteria = getScopingCriteria(searchOption);
        if(scopingCriteria != null)
        {
           // A null scoping criteria means the search is not scoped further.
           baseCrit = baseCrit.and(scopingCriteria);
        }
        
        Criteria searchCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), searchStr, 2, false);
        searchCrit = searchCrit.or(new Criteria(Column.getColumn("RequestTemplate_List", "COMMENTS"), searchStr, 2, false));
        
        // With a positive service ID the text match is limited to that service's templates, and
        // service name or description matching is skipped.
        if ((serviceID != null) && (serviceID > 0)) {
            searchCrit = searchCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceID, 0));
        } else
        {
            /*
            * Also match templates of services whose name or description matches,
            * and leave out templates of deleted services.
            */
            ArrayList matchingServices = new ArrayList();
            DataObject servDO = getActiveServicesDO();
            Criteria serviceCrit = new Criteria(Column.getColumn("ServiceDefinition", "NAME"), searchStr, 2, false);
            Criteria parentServiceCrit = null;
            // Service descriptions are searched only when the wildcard pattern is longer than 5
            // characters, i.e. the raw term has at least 4 characters.
            if (searchStr.length() > 5) {
                serviceCrit = serviceCrit.or(new Criteria(Column.getColumn("ServiceDefinition", "DESCRIPTION"), searchStr, 2, false));
            }
            Iterator iter = servDO.getRows("ServiceDefinition", serviceCrit);
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                Long serid = (Long) row.get("SERVICEID");
                matchingServices.add(serid);
            }
            logger.log(Level.FINE, "matchingServices are {0}", matchingServices);
            if (matchingServices.size() > 0) {
                long[] mServices = new long[matchingServices.size()];
                for (int i = 0; i < matchingServices.size(); i++) {
                    mServices[i] = (Long) matchingServices.get(i);
                }
                // This OR is added before the deleted-service filter is ANDed on, so that filter
                // limits both the text matches and the matches found through a service's name or
                // description.
                searchCrit = searchCrit.or(new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), mServices, 8));
            }
            Criteria deletedServiceCategories = new Criteria(Column.getColumn("ServiceDefinition", "ISDELETED"), Boolean.TRUE, 0);
            Iterator deletedIt = getAllServicesDO().getRows("ServiceDefinition", deletedServiceCategories);
            ArrayList<Long> deletedServiceCats = new ArrayList<>();
            while(deletedIt.hasNext())
            {
                Row r = (Row) deletedIt.next();
                deletedServiceCats.add((Long) r.get("SERVICEID"));
            }
            if(deletedServiceCats.size() > 0)
            {
                Long[] a= new Long[deletedServiceCats.size()];
                parentServiceCrit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), deletedServiceCats.toArray(a), 9);
            }
            // When no service is deleted, no parent-service filter is added at all.
            if (parentServiceCrit != null) {
                // The null test keeps templates that have no parent service, so this filter only
                // removes templates whose parent service is deleted.
                parentServiceCrit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), null, 0).or(parentServiceCrit);
                searchCrit = searchCrit.and(parentServiceCrit);
            }
        }
         baseCrit = baseCrit.and(searchCrit);
        return baseCrit;
    }
    
     public String getServiceArchiveTable (Long serviceID) throws Exception {
        return getServiceTable (serviceID, true, false);
    }
    
    public String getServiceTable(Long serviceID)throws Exception
    {
       return getServiceTable(serviceID, false, false);
    }
        
    public String getServicePMTaskTable (Long serviceID) throws Exception {
        return getServiceTable (serviceID, false, true);
    }
    
    /**
     * Returns the name of the first dynamic table of the service for the chosen kind: archive, PM
     * task, or plain.
     */
    private String getServiceTable (Long serviceID, boolean archiveTable, boolean isPMTaskTable) throws Exception {
        logger.log(Level.FINE, "getServiceTable for service {0} isArchiveTable {1}", new Object[]{serviceID, archiveTable});
        String tableName = null;

        DataObject stDO = getServiceTablesDO();
        Join jDynaTbl = new Join("ServiceMetaTable", "DynamicTables", new String[]{"TABLE_ID"}, new String[]{"DYNAMIC_TABLE_ID"}, 2);

        //get the first table for the service
        Criteria ftcr = new Criteria(Column.getColumn("ServiceMetaTable", "SERVICEID"), serviceID, 0);
        ftcr = ftcr.and(new Criteria(Column.getColumn("ServiceMetaTable", "FIRST_TABLE"), Boolean.TRUE, 0));
        
        // The archive flag wins when both flags are passed. The default case needs both flags
        // false, so archive and PM task tables never come back as the plain service table.
        if (archiveTable) {
            ftcr = ftcr.and(new Criteria(Column.getColumn("ServiceMetaTable", "IS_ARCHIVE_TABLE"), Boolean.TRUE, 0));
        }
        else if (isPMTaskTable) {
            ftcr = ftcr.and(new Criteria(Column.getColumn("ServiceMetaTable", "IS_PMTASK_TABLE"), Boolean.TRUE, 0));
        }
        else {
            ftcr = ftcr.and(new Criteria(Column.getColumn("ServiceMetaTable", "IS_ARCHIVE_TABLE"), Boolean.FALSE, 0)); 
            ftcr = ftcr.and(new Criteria(Column.getColumn("ServiceMetaTable", "IS_PMTASK_TABLE"), Boolean.FALSE, 0)); 
        }
                
        Row serRow = stDO.getRow("DynamicTables", ftcr, jDynaTbl);
        logger.log(Level.FINE, "getServiceTable >>> row is {0}", serRow);
        if (serRow != null) {
            tableName = (String) serRow.get("TABLENAME");
        }
        // This throws rather than returning null, so callers always get a table name or an
        // exception.
        if (tableName == null) {
            throw new Exception("No Service table found for the service " + serviceID);
        }
        logger.log(Level.FINE, "getServiceTable >>> Dynamic table for service {0} is {1}", new Object[]{serviceID, tableName});
        return tableName;
    }
            
    public ArrayList getServiceTables(Long serviceID, boolean archiveTable) throws Exception {
        return getServiceTables (serviceID, archiveTable, false);
    }
    
    public ArrayList getServiceTables(Long serviceID, boolean archiveTable, boolean isPMTasksTable) throws Exception {
        String tableName = null;
        ArrayList tables = new ArrayList();

        DataObject stDO = getServiceTablesDO();
        Join jDynaTbl = new Join("ServiceMetaTable", "DynamicTables", new String[]{"TABLE_ID"}, new String[]{"DYNAMIC_TABLE_ID"}, 2);
        
        //get all the tables for the service
        Criteria cr = new Criteria(Column.getColumn("ServiceMetaTable", "SERVICEID"), serviceID, 0);
        if (archiveTable) {
            cr = cr.and(new Criteria(Column.getColumn("ServiceMetaTable", "IS_ARCHIVE_TABLE"), Boolean.TRUE, 0));
        } else if (isPMTasksTable) {
            cr = cr.and(new Criteria(Column.getColumn("ServiceMetaTable", "IS_PMTASK_TABLE"), Boolean.TRUE, 0));
        } else {
            cr = cr.and(new Criteria(Column.getColumn("ServiceMetaTable", "IS_ARCHIVE_TABLE"), Boolean.FALSE, 0));
            cr = cr.and(new Criteria(Column.getColumn("ServiceMetaTable", "IS_PMTASK_TABLE"), Boolean.FALSE, 0));
        }
        //get the first table for the service
        Criteria ftcr = cr.and(new Criteria(Column.getColumn("ServiceMetaTable", "FIRST_TABLE"), Boolean.TRUE, 0));        
        
        Row serRow = stDO.getRow("ServiceMetaTable", ftcr);
        tableName = (String) stDO.getValue("DynamicTables", "TABLENAME", serRow, jDynaTbl);

        tables.add(tableName);

        //get the next tables till it is null
        Long nextTable = (Long) serRow.get("NEXT_TABLE");
        while (nextTable != null) {
            // Each following row is looked up with the same flag filter as the first one, so every
            // table in a chain must have the same archive and PM task flags.
            ftcr = cr.and(new Criteria(Column.getColumn("ServiceMetaTable", "META_ID"), nextTable, 0));            
            serRow = stDO.getRow("ServiceMetaTable", ftcr);
            tableName = (String) stDO.getValue("DynamicTables", "TABLENAME", serRow, jDynaTbl);
            tables.add(tableName);

            //get the next table for the table id
            nextTable = (Long) serRow.get("NEXT_TABLE");
        }
        return tables;
    }
    
    public ArrayList<String> getAllServiceCategoryTables() throws Exception{
        ArrayList<String> tablesList = new ArrayList<String>();
        DataObject tablesDO = getServiceTablesDO();
        // This includes every non-archive, non-PM task table of every service, not only the first
        // table of each chain.
        Criteria criteria = new Criteria(Column.getColumn("ServiceMetaTable", "IS_ARCHIVE_TABLE"), Boolean.FALSE, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ServiceMetaTable", "IS_PMTASK_TABLE"), Boolean.FALSE, 0));
        Iterator iter = tablesDO.getRows("ServiceMetaTable", criteria);
        while(iter.hasNext()){
            Row row = (Row)iter.next();
            Row dynamicTableRow = tablesDO.getRow("DynamicTables", row);
            tablesList.add((String)dynamicTableRow.get("TABLENAME"));
        }
        return tablesList;
    }
   
    public DataObject getServiceTablesDO() throws Exception {
        ArrayList cachedTables = new ArrayList();
        cachedTables.add("ServiceMetaTable");
        cachedTables.add("DynamicTables");
        DataObject stDO = (DataObject) CacheUtil.getFromCache("DYNAMIC_SERVICE_TABLES_DO");

        // The cached object is rebuilt when either of the two tables is absent, because the
        // lookups here read both.
        if ((stDO == null) || !stDO.containsTable("DynamicTables") || !stDO.containsTable("ServiceMetaTable")) {
            SelectQuery sql = getServiceTablesSQL();
            stDO = DataAccessUtil.getInstance().get(sql);
            CacheUtil.addToCache("DYNAMIC_SERVICE_TABLES_DO", stDO, cachedTables);
        }
        return stDO;
    }

    private SelectQuery getServiceTablesSQL() throws Exception {

        SelectQuery sql = new SelectQueryImpl(Table.getTable("ServiceMetaTable"));
        Join jDynaTbl = new Join("ServiceMetaTable", "DynamicTables", new String[]{"TABLE_ID"}, new String[]{"DYNAMIC_TABLE_ID"}, 2);
        sql.addJoin(jDynaTbl);
        // Of DynamicTables only the id and TABLENAME are loaded, so code that uses this cached
        // object can read no other column of that table.
        sql.addSelectColumn(Column.getColumn("ServiceMetaTable", "*"));
        sql.addSelectColumn(Column.getColumn("DynamicTables", "DYNAMIC_TABLE_ID"));
        sql.addSelectColumn(Column.getColumn("DynamicTables", "TABLENAME"));
        return sql;
    }
    
    public boolean checkUDFNameAvalability(String udfName, String serviceID) throws Exception{
        return checkUDFNameAvalability(udfName, serviceID, Boolean.valueOf(false));
    }     
    
     /**
      * The checks run in a fixed order, and the first table holding the name decides the module
      * label. Incident common fields are skipped when the call comes from the incident side. The
      * map always holds a Boolean "availability" and a String "module".
      */
     public HashMap<String, Object> getUDFNameMatchWithModule(String udfName, String serviceID, Boolean fromIncident) throws Exception {
        HashMap<String, Object> serviceUdfDetails = new HashMap<String, Object>();
        if(!fromIncident) {
            if(WOTemplateUtil.getInstance().checkIncidentUDFNameMatches(udfName, MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), Boolean.TRUE, Boolean.TRUE)) {
                serviceUdfDetails.put("availability", false);
                serviceUdfDetails.put("module", "Incident/Service Catalog Common Fields");
                return serviceUdfDetails;
            }
            if(WOTemplateUtil.getInstance().checkIncidentUDFNameMatches(udfName, MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"), Boolean.TRUE, Boolean.TRUE)) {
                serviceUdfDetails.put("availability", false);
                serviceUdfDetails.put("module", "Incident/Service Catalog Common Fields");
                return serviceUdfDetails;
            }
        }
        if(checkUDFNameMatches(udfName,MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"))){
            serviceUdfDetails.put("availability", false);
            serviceUdfDetails.put("module", "Service Catalog Common Fields");
            return serviceUdfDetails;
        }
        // "0" means check every service. A service whose table cannot be found is logged and
        // skipped, so one bad service does not stop the check.
        if(serviceID.equals("0")){
            Iterator serviceIDs = getServiceMap().keySet().iterator();
            while(serviceIDs.hasNext()){
                try {
                    Long serID = (Long) serviceIDs.next();
                    String serviceTblName = getServiceTable(serID);
                    if( checkUDFNameMatches(udfName,serviceTblName)){
                        serviceUdfDetails.put("availability", false);
                        serviceUdfDetails.put("module", getServiceInfo(serID).getName().toString());
                        return serviceUdfDetails;
                    }
                }catch(Exception ex) {
                    logger.log(Level.SEVERE, "Exception while getting service Table name", ex);
                }
            }
        }
        else{
            // Any other value must be a numeric service ID with a plain service table. Otherwise
            // this throws.
            String serviceTblName = getServiceTable(new Long(serviceID));
            logger.log(Level.FINE, "in checkUDFNameAvalability for name : {0}  serviceTblName is : {1}", new Object[]{udfName, serviceTblName});
            if( checkUDFNameMatches(udfName,serviceTblName)){
                    serviceUdfDetails.put("availability", false);
                    serviceUdfDetails.put("module", getServiceInfo(new Long(serviceID)).getName().toString());
                    return serviceUdfDetails;
            }
        }
        serviceUdfDetails.put("availability", true);
        serviceUdfDetails.put("module", "-");
        return serviceUdfDetails;
    }
        
    public boolean checkUDFNameAvalability(String udfName, String serviceID, Boolean fromIncident) throws Exception {
        HashMap serviceDetails = getUDFNameMatchWithModule(udfName, serviceID, fromIncident);
        // Reading via toString works because the map always holds a Boolean here.
        boolean availability =  Boolean.valueOf(serviceDetails.get("availability").toString());
        return availability;
    }
        
    private boolean checkUDFNameMatches(String udfName, String tableName) throws Exception{
        Criteria namePresent = new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), udfName, 0, false);
        DataObject udfDO = HdServiceDeskUtil.getInstance().getUDFDO(tableName);
        Row udfRow = udfDO.getRow("ColumnAliases",namePresent);
        logger.log(Level.FINE, "ColumnAliases udfRow "+udfRow);
        // The found alias is compared again ignoring case, so names differing only in case count
        // as a clash.
        if(udfRow != null && udfRow.get("ALIASNAME").toString().equalsIgnoreCase(udfName)){
            return true;
        }
        return false;
    }
    
    public boolean isServiceCatalogModuleEnabled(){
           try{
                // A failure while checking is printed and treated as the module being disabled.
                return ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog");
            } catch(Exception e)
            {
                e.printStackTrace();
            }
            return false;
    }
        
    protected Long getEscalateToIdForTemplate(Long requestTemplate, Long requesterId) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ServiceApproverMapping"));
        Criteria criteria = new Criteria(Column.getColumn("ServiceApproverMapping", "SERVICETEMPLATEID"), new Long(requestTemplate.longValue()), 0);
        sq.setCriteria(criteria);
        sq.addSelectColumn(Column.getColumn("ServiceApproverMapping", "ESCALATETOID"));
        sq.addSelectColumn(Column.getColumn("ServiceApproverMapping", "SERVICEAPPROVERID"));

        DataObject dob = DataAccessUtil.getInstance().get(sq);
        // When a template has several mapping rows, only the first one returned is used. With no
        // mapping the result is null.
        if (!dob.isEmpty()) {
            Row row = dob.getRow("ServiceApproverMapping");
            return (Long) row.get("ESCALATETOID");
        }
        return null;
    }
        
    private Long getDepartmentHeadConfigId() throws Exception
    {
        //getting $DEPT_HEAD$ id.
        DataObject dob = null;
        // The lookup result is cached even when no $DEPT_HEAD$ user exists. The per-approver calls
        // in isApprovalConfigured then reuse it instead of querying again.
        Object dobObj = SDCacheUtil.getFromCache("DOLLAR_DEPT_HEAD_DOLLAR_DO");
        if(dobObj != null)                
        {
            dob = (DataObject) dobObj;
        }
        if(dob == null)
        {
            SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("AaaUser"));
            sqi.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
            sqi.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
            Criteria c = new Criteria(Column.getColumn("AaaUser","FIRST_NAME"),"$DEPT_HEAD$", 0);
            sqi.setCriteria(c);
            dob = DataAccessUtil.getInstance().get(sqi);
            SDCacheUtil.addToCache("DOLLAR_DEPT_HEAD_DOLLAR_DO", dob, new ArrayList());
        }
        if(dob == null)
        {
            return null;
        }
        // With no $DEPT_HEAD$ user this returns null, and no approver is treated as the
        // placeholder.
        Row r = dob.getRow("AaaUser");
        if(r==null)
        {
            return null;
        }
        return (Long) r.get("USER_ID");
    }
    
    // to fetch department head of given departmentId
    public Long getDepartmentHeadId(Long departmentId) throws Exception
    {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTID"));
        sq.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTHEADID"));
        Criteria c = new Criteria(Column.getColumn("DepartmentDefinition","DEPTID"), departmentId, 0);
        sq.setCriteria(c);
        DataObject dob = DataAccessUtil.getInstance().get(sq);
        // Null means the department was not found or it has no head.
        if(dob == null )
        {
            return null;
        }
        Row r = dob.getRow("DepartmentDefinition");
        if(r == null)
        {
            return null;
        }
        
        return (Long) r.get("DEPTHEADID");
    }
    
    /* check whether approval configured or not.
     * adds the approver ids to userIds and idsBuff.
     * returns true if approval is configured otherwise false
     */
    public boolean isApprovalConfigured(Long requestTemplate, StringBuffer idsBuff, ArrayList<Long> userIds, Long requesterId ) throws Exception
    {
        boolean approvalConfigured = false;

        //Getting escalate Id configured for given template.
        Long escalateToId = getEscalateToIdForTemplate(requestTemplate, requesterId);

        if( escalateToId != null )
        {
            // getting all the approvers configured for the given Template
            SelectQuery sq = new SelectQueryImpl(Table.getTable("EscalateToN"));
            Criteria criteria = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToId, 0);
            sq.setCriteria(criteria);
            sq.addSelectColumn(Column.getColumn("EscalateToN", "USERID"));
            sq.addSelectColumn(Column.getColumn("EscalateToN", "ESCALATETONID"));
            // Approvers are added in ascending USERID order of the configured rows. A replaced
            // placeholder keeps the position of the placeholder's own ID.
            sq.addSortColumn(new SortColumn(Column.getColumn("EscalateToN", "USERID"), true));
            DataObject dob = DataAccessUtil.getInstance().get(sq);

            Iterator ite = dob.getRows("EscalateToN");
            // i counts only approvers actually added, so skipped placeholders leave no stray
            // commas. For example, IDs 5 and 7 give "5,7".
            int i =0;
            while(ite.hasNext())
            {
                Row r = (Row)ite.next();
                Long userId = (Long) r.get("USERID");
                //converting $Dept_head$ to real approver id(s).
                //skip the approver if it is department head but the requester doesn't belong to any department.
                if(userId.equals(getDepartmentHeadConfigId()))
                {
                    Long deptId = DBUtilities.getInstance().getDepartmentOfRequester(requesterId);
                    if(deptId == null)
                    {
                        continue;//don't include this, as no approvers exists for this department head.
                    }
                    userId = getDepartmentHeadId(deptId);                    
                    if( userId == null )
                    {
                        continue; //don't include this, as no approvers exists for this department head.
                    }
                }
                // The output list and buffer are appended to, not cleared, and IDs are not
                // de-duplicated. A department head also listed directly appears twice.
                userIds.add(userId);
                if(i>0)
                {
                    idsBuff.append(",");
                }
                idsBuff.append(userId.toString());
                i++;
            }
            // setting approvalConfigured to TRUE, if atleast one approver is configured.
            if(i > 0)
            {
                approvalConfigured = true;
            }
        }
        return approvalConfigured;
    }
    
    /**
     * returns true if Auto Approval Notification email should be sent for new request generated of given template
     * @param requestTemplate
     */
    public boolean autoSendApprovalNotification(Long requestTemplate) throws Exception{
        return autoSendApprovalNotification(requestTemplate,null);        
    }
    
    public boolean autoSendApprovalNotification(Long requestTemplate,DataObject serviceApproverMappingDO) throws Exception
        {
            return autoSendApprovalNotification(requestTemplate, serviceApproverMappingDO, null);
        }
         /**
         * returns true if Auto Approval Notification email should be sent for new request generated of given template
         * @param requestTemplate
         */
        public boolean autoSendApprovalNotification( Long requestTemplate, DataObject serviceApproverMappingDO, Long reqeusterId ) throws Exception
            {
            boolean isAutoApproval = false;
            DataObject reqTemplateDo =  getTemplatesDO();
            Criteria c = new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATEID"), requestTemplate, 0);
            // False when the templates object is missing or has no row for this template.
            // Otherwise it is the template's AUTOAPPROVAL flag.
            if(reqTemplateDo != null)
                {
                Row r = reqTemplateDo.getRow("RequestTemplate_List",c);
                if(r!=null)
                {
                    isAutoApproval = (Boolean)r.get("AUTOAPPROVAL");
                }
                }
                return isAutoApproval;                
            }
        
        
    public boolean isAllShouldApproveConfigured(Long requestTemplate, Long woId) throws Exception
    {
        // Reads the cached template list. The template must be present there.
        DataObject allTemplatesDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
        Criteria templateCrit = new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATEID"), requestTemplate, 0);
        Row row1 = allTemplatesDO.getRow("RequestTemplate_List",templateCrit);
        return (Boolean)row1.get("ALLSHOULDAPPROVE");
    }
    
     public boolean isFirstResponse(Long requestTemplate,Long woId) throws Exception{
        Criteria templateCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), requestTemplate, 0);
        // The template must be present in the templates object.
        DataObject templateDO = getTemplatesDO();
        Row template = templateDO.getRow("RequestTemplate_List", templateCriteria);
        return (Boolean)template.get("FIRSTRESPONSE");
    }
}
