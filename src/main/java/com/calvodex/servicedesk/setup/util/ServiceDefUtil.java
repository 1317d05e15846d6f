/*
 * Builds and tears down the three per-service database tables of the service catalog, along with
 * the metadata, report and archive configuration that point at them. createTableForService creates
 * the request, PM-task and archive tables in order, rolling back earlier tables when a later step
 * fails. It then records them in ServiceMetaTable, registers the request table with the report
 * modules and appends an archive entry to the per-helpdesk SDPArchive_Dynamic XML file.
 * deleteServiceCategories runs deleteService for each selected service, writes an audit entry for
 * each, and builds a JSON verdict from the per-service result codes. deleteService and
 * removeServiceTables undo what creation set up, and populateMissingServiceUDFTables rebuilds
 * tables for services that lack them. The add and remove paths both read and rewrite the same XML
 * file, chosen by the helpdesk held in MDHThreadLocal.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.archive.util.SDArchiveUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.DynaTableUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.reports.utils.ReportAPI;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.zrmeinteg.modeler.DataModeler;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServiceDefUtil {

    /**
     * Lazily created shared instance handed out by getInstance; the class keeps no per-instance
     * fields, so every caller shares the same behaviour.
     */
    private static ServiceDefUtil servDefUtil = null;
    private static Logger logger = Logger.getLogger(ServiceDefUtil.class.getName());
    
    /**
     * Result codes returned by deleteService; deleteServiceCategories sorts each service's name
     * into one of four lists by this value, and DELETE_MARKED also makes it set ISDELETED on the
     * definition row.
     */
    private static final int DELETE_SUCCESS = 0;
    private static final int DELETE_FAIL = 1;
    private static final int DELETE_MARKED = 2;
    private static final int DELETE_RESTRICTED = 3;
    
    /**
     * Report module keys that each get a WORKORDERID column linked to a new service's
     * additional-field sub-module; the first key is also the module the sub-module is added under
     * and the one removeServiceTables narrows its cleanup to.
     */
    private static ArrayList<String> modulesListForReports = new ArrayList<String>();
    static{
        modulesListForReports.add("sdp.home.summary.allRequestsTitle");
        modulesListForReports.add("sdp.requests.viewrequest.servicerequests");
        modulesListForReports.add("sdp.folder.timeAnalysis.status");
        modulesListForReports.add("sdp.folder.timeAnalysis.technician");
        modulesListForReports.add("sdp.folder.timeAnalysis.group");
    }
    
    
    /**
     * Synchronized so that two threads arriving together cannot each build an instance; every
     * later call returns the stored one.
     */
    public static synchronized ServiceDefUtil getInstance() {
        if(servDefUtil == null) {
            servDefUtil = new ServiceDefUtil();
        }
        return servDefUtil;
    }
      
    /**
     * Creates the three tables for a service, then the metadata rows and the archive XML entry. A
     * failure at any step drops the tables already created and rethrows as ServiceDeskException,
     * so a caller sees either all tables recorded or an exception.
     */
    public void createTableForService(Long serviceID) throws ServiceDeskException,Exception{
        logger.log(Level.FINE,"in createTableForService for service {0}",serviceID);
        Long srTblId = null;
        Long ssrTblId = null;
        Long arTblId = null;
        // Table names embed the service id, e.g. service 12 gives ServiceReq_12, SServiceReq_12
        // and ARC_ServiceReq_12; each is keyed by WORKORDERID under WorkOrder, SWorkOrder and
        // Arc_WorkOrder respectively.
        String servTableName = "ServiceReq_"+serviceID.toString();
        String sservTableName = "SServiceReq_"+serviceID.toString();
        String arcvTableName = "ARC_ServiceReq_"+serviceID.toString();

        
        try {
            srTblId = DynaTableUtil.getInstance().createTable(servTableName,"WORKORDERID","WorkOrder",0,0,0,0);
            // Registered in reports straight after creation; the join criteria ties the report
            // alias wo to the new table on WORKORDERID with a LEFT join.
            addTableInReportSubModule("Service Category "+serviceID+" Based additional field", servTableName, servTableName, "wo.WORKORDERID="+servTableName+".WORKORDERID", "LEFT");
        }
        catch(Exception exp){
            logger.log(Level.SEVERE,"Exception creating Service_Request table for the service "+serviceID,exp);
            throw new ServiceDeskException("Exception while creating Service_Request table for the service. "+exp.getMessage(),exp);
        }
        
        try{
            ssrTblId = DynaTableUtil.getInstance().createTable(sservTableName,"WORKORDERID","SWorkOrder",0,0,0,0);
        }catch(Exception exp){
            // Only the first table exists at this point, so it is the only one rolled back; a
            // failing drop is logged and the original error is still thrown.
            try{
                logger.log(Level.INFO,"Dropping table {0}",servTableName);
               DynaTableUtil.getInstance().dropTable(servTableName);
            }catch(Exception dexp){
                logger.log(Level.SEVERE,"ERROR dropping table"+servTableName,dexp);
            }
            logger.log(Level.SEVERE,"Exception creating SService_Request table for the service"+serviceID,exp);
            throw new ServiceDeskException("Exception while creating SService_Request table for the service. "+exp.getMessage(),exp);
        }
        
        try{
            arTblId = DynaTableUtil.getInstance().createTable(arcvTableName,"WORKORDERID","Arc_WorkOrder",0,0,0,0);
        }catch(Exception exp){
            logger.log(Level.SEVERE,"Exception creating Service_Archive table for the service "+serviceID,exp);
            // Both earlier tables are dropped, each in its own try, so a failed first drop does
            // not stop the second.
            try{
                logger.log(Level.INFO,"Dropping table {0}",servTableName);
                DynaTableUtil.getInstance().dropTable(servTableName);
            }catch(Exception dexp){
                logger.log(Level.SEVERE,"ERROR dropping table "+servTableName,dexp);
            }
            try{
                logger.log(Level.INFO,"Dropping table {0}",sservTableName);
                DynaTableUtil.getInstance().dropTable(sservTableName);
            }catch(Exception dexp){
                logger.log(Level.SEVERE,"ERROR dropping table "+sservTableName,dexp);
            }
            throw new ServiceDeskException("Exception while creating Service_Archive table for the service. "+exp.getMessage(),exp);
        }
        
        try{
            // The create calls returned table ids, which the three ServiceMetaTable rows now link
            // to the service; each is marked as a first table with no next table.
            DataObject ado = ResourcesUtil.getInstance().constructDataObject();
            
            Row smtRow1 = new Row("ServiceMetaTable");
            smtRow1.set("SERVICEID", serviceID);
            smtRow1.set("TABLE_ID", srTblId);
            smtRow1.set("FIRST_TABLE", Boolean.TRUE);
            smtRow1.set("NEXT_TABLE", null);
            smtRow1.set("IS_ARCHIVE_TABLE", Boolean.FALSE);
            
            Row smtRow2 = new Row("ServiceMetaTable");
            smtRow2.set("SERVICEID", serviceID);
            // The archive row's table id is set by column index 3, while the request row uses the
            // TABLE_ID name.
            smtRow2.set(3, arTblId);
            smtRow2.set("FIRST_TABLE", Boolean.TRUE);
            smtRow2.set("NEXT_TABLE", null);
            smtRow2.set("IS_ARCHIVE_TABLE", Boolean.TRUE);
            
            Row smtRow3 = new Row("ServiceMetaTable");
            smtRow3.set("SERVICEID", serviceID);
            smtRow3.set(3, ssrTblId);
            smtRow3.set("FIRST_TABLE", Boolean.TRUE);
            smtRow3.set("NEXT_TABLE", null);
            smtRow3.set("IS_ARCHIVE_TABLE", Boolean.FALSE);
            // Only this row carries IS_PMTASK_TABLE, which separates the SWorkOrder-based table
            // from the plain request table; both have IS_ARCHIVE_TABLE false.
            smtRow3.set("IS_PMTASK_TABLE", Boolean.TRUE);
            
            ado.addRow(smtRow1);
            ado.addRow(smtRow2);
            ado.addRow(smtRow3);
            // All three rows go in one add call on a single DataObject, so the rollback below
            // covers them as one step.
            ResourcesUtil.getInstance().add(ado);
        }
        catch(Exception exp){
            // By now all three tables exist, so all three are dropped; the log text asks for
            // manual removal when a drop fails.
            logger.log(Level.SEVERE,"Exception adding entries in ServiceMetaTable for service "+serviceID,exp);
            try{
                logger.log(Level.INFO,"Dropping table {0}",servTableName);
                DynaTableUtil.getInstance().dropTable(servTableName);
            }catch(Exception dexp){
                logger.log(Level.SEVERE,"ERROR dropping table "+servTableName+". *** NEED TO DROP IT MANUALLY ***\n",dexp);
            }
            try{
                logger.log(Level.INFO,"Dropping table {0}",sservTableName);
                DynaTableUtil.getInstance().dropTable(sservTableName);
            }catch(Exception dexp){
                logger.log(Level.SEVERE,"ERROR dropping table "+sservTableName+". *** NEED TO DROP IT MANUALLY ***\n",dexp);
            }
            try{
                logger.log(Level.INFO,"Dropping table {0}",arcvTableName);
                DynaTableUtil.getInstance().dropTable(arcvTableName);
            }catch(Exception dexp){
                logger.log(Level.SEVERE,"ERROR dropping table "+arcvTableName+". *** NEED TO DROP IT MANUALLY *** \n",dexp);
            }
            throw new ServiceDeskException("Exception adding entries in ServiceMetaTable for the service. "+exp.getMessage(),exp);
        }
        
        logger.log(Level.INFO,"dynamic tables for service {0} created successfully {1} & {2}",new Object[]{serviceID,servTableName,arcvTableName});
        // Runs only after every step above succeeded; its own exceptions are caught inside, so an
        // XML failure does not fail table creation.
        addEntryInSDPArchive_Dynamic(servTableName, arcvTableName);
    }
    
    
    
    /**
     * Adds the service table as a sub-module of the all-requests report module, then appends a
     * WORKORDERID column bound to that sub-module to each module in modulesListForReports.
     */
    private void addTableInReportSubModule(String subModuleName,String tableName,String alias,String criteria,String joinType)
    throws Exception{
        Long serviceTableModuleId = ReportAPI.getInstance().addSubModule("sdp.home.summary.allRequestsTitle", subModuleName, tableName, alias, criteria, joinType);

        for(int i=0; i<modulesListForReports.size(); i++){
            String moduleName = modulesListForReports.get(i);

            // Each new column goes after the module's current highest order id, e.g. a module
            // whose maximum is 41 gets order 42, so it sorts last.
            Long orderid = ReportAPI.getInstance().getMaximumOrderIdForModule(moduleName) + 1L;

            ReportAPI.getInstance().addReportColumnDetails(moduleName, null, "WORKORDERID", "WORKORDERID", 
                               tableName+" Additional Fields", null, null, Boolean.TRUE,
                               serviceTableModuleId, "java.lang.Long", orderid, Boolean.FALSE, null);
        }
    }
    
    
    /**
     * Finds the template archiveTable node, the one whose targetArchiveTable is
     * Arc_ServiceCatalog_Fields, in the document from SDArchiveUtil and hands a copy job to
     * updateDynamicXmlDocument. A null document ends the call quietly.
     */
    public void addEntryInSDPArchive_Dynamic(String sourceTable,String targetTable){
        try{
            Document doc = SDArchiveUtil.getInstance().getDocument();
            if(doc == null){
                return;
            }
            NodeList nl = doc.getElementsByTagName("archiveTable");
            Node sNode = null;
            // The loop does not break, so when several nodes match, the last one in document order
            // is used; with no match sNode stays null and is passed on as is.
            for(int i=0;i<nl.getLength();i++){
                Node n = nl.item(i);
                NamedNodeMap nm = n.getAttributes();
                if(nm == null){
                    return;
                }
                Node ni = nm.getNamedItem("targetArchiveTable");
                if(ni.getNodeValue().equalsIgnoreCase("Arc_ServiceCatalog_Fields")){
                    sNode = n;
                 }
             }
             updateDynamicXmlDocument(sNode, sourceTable, targetTable);
        }
        catch(Exception e){
            // Errors are only printed, never rethrown, which keeps createTableForService from
            // failing on this step.
            e.printStackTrace();
        }
    }
    
    /**
     * Appends a deep copy of the template node to this helpdesk's SDPArchive_Dynamic file, points
     * the copy at the given tables, and writes the whole document back to the same file. Any
     * exception is logged, not thrown, and leaves the file as it was unless the write itself had
     * begun.
     */
    private void updateDynamicXmlDocument(Node sourceNode,String sourceTable,String targetTable){
        FileInputStream xmlFileStream = null;
        String rootDir = SDDataManager.getInstance().getRootDir();
        String fileName = rootDir+File.separator+"conf"+File.separator;
        Long helpdeskID = MDHThreadLocal.getHelpdesk();
        // Default or absent helpdesk uses conf/SDPArchive_Dynamic.xml under the root dir; any
        // other, e.g. helpdesk 5, uses conf/SDPArchive_Dynamic_5.xml.
        if((helpdeskID==null) || (MDHSettings.getInstance().isDefaultHelpdesk(helpdeskID))){
            fileName = fileName + "SDPArchive_Dynamic"+".xml";
        }
        else{
            fileName = fileName + "SDPArchive_Dynamic"+"_"+helpdeskID+".xml";
        }
        Document doc = null;
        File file = new File(fileName);
        try{
            xmlFileStream = new FileInputStream(file);
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            docBuilderFactory.setIgnoringElementContentWhitespace(true);
            docBuilderFactory.setIgnoringComments(true);
            // Keep external entities out of the parsed document
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            doc = docBuilder.parse(xmlFileStream);
            Node tNode = doc.getElementsByTagName("SDPArchive").item(0);
            // The template belongs to another Document, and DOM refuses to append a foreign node,
            // so it is imported deep into this one first.
            Node n = doc.importNode(sourceNode, true);
            NamedNodeMap nm = n.getAttributes();
            Node cn = nm.getNamedItem("targetArchiveTable");
            // The copy's target becomes the new archive table, and it is appended as the last
            // child of the first SDPArchive element.
            cn.setNodeValue(targetTable);
            tNode.appendChild(n);
            
            //Setting Appropriate Table Name
            NodeList selectNodes = doc.getElementsByTagName("SelectTable");
            // Because the copy was appended last, the last SelectTable, BaseArchiveCriteria,
            // JoinTable and CriteriaMainSelectColumn in document order are taken to be the copy's
            // own, and each is renamed to the source table. This relies on the template holding
            // one of each.
            Node sN = selectNodes.item(selectNodes.getLength()-1);
            sN.getAttributes().getNamedItem("tableAlias").setNodeValue(sourceTable);
            sN.getAttributes().getNamedItem("tableName").setNodeValue(sourceTable);
            
            NodeList bacNodes = doc.getElementsByTagName("BaseArchiveCriteria");
            Node bN = bacNodes.item(bacNodes.getLength()-1);
            bN.getAttributes().getNamedItem("tableName").setNodeValue(sourceTable);
            
            NodeList joinNodes = doc.getElementsByTagName("JoinTable");
            Node jN = joinNodes.item(joinNodes.getLength()-1);
            jN.getAttributes().getNamedItem("baseTableAlias").setNodeValue(sourceTable);
            jN.getAttributes().getNamedItem("baseTableName").setNodeValue(sourceTable);
            
            NodeList cmsNodes = doc.getElementsByTagName("CriteriaMainSelectColumn");
            Node cN = cmsNodes.item(cmsNodes.getLength()-1);
            cN.getAttributes().getNamedItem("tableAlias").setNodeValue(sourceTable);
            cN.getAttributes().getNamedItem("tableName").setNodeValue(sourceTable);
            
            //Strip the leading G from GUDF column names
            NodeList selectColumnNodes = doc.getElementsByTagName("SelectColumn");
            // Scans every SelectColumn in the file, not only the new copy, and drops the first
            // character of names starting with GUDF, e.g. GUDF_CHAR1 becomes UDF_CHAR1 in both
            // columnName and columnAlias; names already stripped no longer match, so repeat runs
            // leave them alone.
            for(int i=0;i<selectColumnNodes.getLength();i++){
            Node childNode = selectColumnNodes.item(i);
            String name = childNode.getAttributes().getNamedItem("columnName").getNodeValue();
            if(name.startsWith("GUDF")){
                name = name.substring(1);
                childNode.getAttributes().getNamedItem("columnName").setNodeValue(name);
                childNode.getAttributes().getNamedItem("columnAlias").setNodeValue(name);
            }
            }
            
            
            
            // A default Transformer copies the DOM unchanged into the same file it was read from,
            // replacing its contents.
            Source s = new javax.xml.transform.dom.DOMSource(doc);
            Result result = new javax.xml.transform.stream.StreamResult(file);
            Transformer t = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
            t.transform(s, result);
        } 
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception in updateDynamicXmlDocument ",e);
        }
        finally{
            // The input stream is closed here on both success and failure; a close error is only
            // logged.
            if(xmlFileStream != null){
                try{
                    xmlFileStream.close();
                }
                catch(Exception ee){
                    logger.log(Level.SEVERE,"Exception in updateDynamicXmlDocument while closing xmlFileStream",ee);
                }
            }
        }
    }
    
    /**
     * Passes the service-definition table for currentServiceId, with inactive entries excluded by
     * the false flag, and the name to getKeyForValue, and returns its result.
     */
    public Long getServicesId(String name, Long currentServiceId) throws Exception{        
        return SDUtil.getInstance().getKeyForValue(SDUtil.serviceDefinition(currentServiceId, false), name);
    }
    
    /**
     * Returns null when the id is null or not a key in the service-definition table; otherwise
     * e.g. id 7 gives {"id":"7","name":<mapped name>}, with the id as a string.
     */
    public JSONObject getServicesAsJSON(Long serviceCategoryid, Boolean selectAll) throws Exception{
    	JSONObject serviceCategory = null;       
        if(serviceCategoryid!=null){
            Hashtable serviceCategoryHash = SDUtil.getInstance().serviceDefinition(null, selectAll);
            if(serviceCategoryHash.containsKey(serviceCategoryid)){
                serviceCategory =
                new JSONObject().put("id", serviceCategoryid.toString()).put("name", serviceCategoryHash.get(serviceCategoryid));
            }
        }      
        return serviceCategory;      
    }    
    
    /**
     * Deletes the services whose SERVICEID, or CIID when basedOnCiid is true, is among ids, audits
     * each, and returns JSON with result, i18n_key and usually a services list of names. A failure
     * in the query or update gives FAILURE with the save-error key and no services list.
     */
    public JSONObject deleteServiceCategories(String[] ids, boolean basedOnCiid) {
    		JSONObject responseObject = new JSONObject();
    		List deletedServiceList = new ArrayList();
    		List deleteFailedServiceList = new ArrayList();
    		List markedAsDeletedServiceList = new ArrayList();
    		List restrictedServiceList = new ArrayList();
    		Long[] serviceIds = new Long[ids.length];
        // Parsing happens before the try, so a non-numeric id throws NumberFormatException to the
        // caller instead of producing a FAILURE response.
        for(int i=0; i<ids.length; i++) {
        		serviceIds[i] = Long.parseLong(ids[i]); 
        }
        try {
	        SelectQuery sq = new SelectQueryImpl(Table.getTable("ServiceDefinition"));
				sq.addSelectColumn(Column.getColumn("ServiceDefinition", "SERVICEID"));
				sq.addSelectColumn(Column.getColumn("ServiceDefinition", "NAME"));
				sq.addSelectColumn(Column.getColumn("ServiceDefinition", "ISDELETED"));
				if(basedOnCiid) {
					sq.setCriteria(new Criteria(Column.getColumn("ServiceDefinition", "CIID"), serviceIds, 8));
				}
				else {
					sq.setCriteria(new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), serviceIds, 8));
				}
				DataObject dob = DataAccessUtil.getInstance().get(sq);
				Iterator iter = dob.getRows("ServiceDefinition");
				while(iter.hasNext()) {
					Row row = (Row) iter.next();
					Long serviceId = (Long) row.get("SERVICEID");
					// Every matched service is tried even after an earlier one fails; the status
					// only decides which list its name joins.
					int status = deleteService(serviceId);
					if(status == DELETE_SUCCESS) {
						deletedServiceList.add((String) row.get("NAME"));
					}
					else if(status == DELETE_FAIL) {
						deleteFailedServiceList.add((String) row.get("NAME"));
					}
					else if(status == DELETE_MARKED) {
						markedAsDeletedServiceList.add((String) row.get("NAME"));
						// A service that could not be fully removed is kept but flagged ISDELETED;
						// the change is held in dob and saved in one update after the loop.
						row.set("ISDELETED",Boolean.valueOf(true));
						dob.updateRow(row);
					}
					else if(status == DELETE_RESTRICTED) {
						restrictedServiceList.add((String) row.get("NAME"));
					}
					DataObject adminauditDo = new WritableDataObject();
					// The audit works on a clone, so filling in audit details cannot alter the row
					// still held in dob.
					Row temp_service_row = (Row)row.clone();
					adminauditDo.addRow(temp_service_row);
       			adminauditDo = CommonUtil.getInstance().addDetailsToAdminAuditHistory(null, adminauditDo, "delete", "service_category", "ServiceDefinition", "SERVICEID", null);
       			adminauditDo = CommonUtil.getInstance().addDiffToAdminAuditHistoryDiff(adminauditDo,"delete", "ServiceDefinition", "NAME", false);
       			// The cloned definition row is taken out of the audit DataObject before the add,
       			// leaving only the audit rows derived from it.
       			adminauditDo.deleteRow(adminauditDo.getRow("ServiceDefinition"));
       			ResourcesUtil.getInstance().add(adminauditDo);				
				}
				// The update is skipped when nothing was marked, since dob then has no changes to
				// save.
				if(markedAsDeletedServiceList.size()>0) {
					ResourcesUtil.getInstance().update(dob);	  
				}
				// The verdict compares counts with the number of ids. With 3 ids, 3 deleted gives
				// the success key with those names. 2 deleted and 1 marked gives SUCCESS with the
				// nofurtherusage key, listing only the marked names.
				if(serviceIds.length == deletedServiceList.size()) {
					responseObject.put("result", "SUCCESS");
					responseObject.put("i18n_key", "sdp.admin.servicecatalog.category.delete.success");
					responseObject.put("services", deletedServiceList.toString());
				}
				else if(serviceIds.length == deletedServiceList.size()+markedAsDeletedServiceList.size()) {
					responseObject.put("result", "SUCCESS");
					responseObject.put("i18n_key", "sdp.admin.servicecatalog.category.nofurtherusage");
					responseObject.put("services", markedAsDeletedServiceList.toString());
				}
				else if(serviceIds.length == deletedServiceList.size()+markedAsDeletedServiceList.size()+restrictedServiceList.size()) {
					responseObject.put("result", "FAILURE");
					responseObject.put("i18n_key", "sdp.admin.servicecatalog.category.delete.restricted");
					responseObject.put("services", restrictedServiceList.toString());
				}
				else {
					responseObject.put("result", "FAILURE");
					responseObject.put("i18n_key", "sdp.admin.servicecatalog.category.delete.failure");
					responseObject.put("services", deleteFailedServiceList.toString());
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
				responseObject.put("result", "FAILURE");
				responseObject.put("i18n_key", "sdp.archive.adminSetup.saveErrorMsg");
			}
     	return responseObject;    	    
    }

    
  /**
   * Returns DELETE_RESTRICTED while a template is in use, DELETE_SUCCESS after a full removal, and
   * DELETE_MARKED when any step throws. Steps done before the exception are not undone.
   */
  protected int deleteService(Long serviceID)  throws Exception{          
        
        try {
            DataObject templateDO  = ServiceCatalogUtil.getInstance().getTemplatesDO();           
            // A template blocks deletion only if it names this service as PARENT_SERVICE, is not
            // deleted and has status ACTIVE; all three conditions must hold.
            Criteria ct = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceID,0);
            ct = ct.and(new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.valueOf(false), 0));
            ct = ct.and(new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"), "ACTIVE", 0));
            if (templateDO.getRows("RequestTemplate_List", ct).hasNext()) { //restricted while an active template uses the service
                return DELETE_RESTRICTED; 
            }
            else
            {
            	//No active template uses the service, so it can be deleted
                String udfTable = ServiceCatalogUtil.getInstance().getServiceTable(serviceID);
                String udfArhvTbl = ServiceCatalogUtil.getInstance().getServiceArchiveTable(serviceID);
                String udfPMTaskTbl = ServiceCatalogUtil.getInstance().getServicePMTaskTable(serviceID);
                // Moving the service to the last index before its row is deleted keeps the
                // remaining services' order positions contiguous.
                if (ServiceCatalogUtil.getInstance().isReorderEnabled()) {
                    ServiceCatalogUtil.getInstance().moveServiceToLastIndex(serviceID);
                }
                
                String moduleName = ServiceDeskUtil.getInstance().getZRModuleName(udfTable);               
                
                Criteria serviceCrit = new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), serviceID,0);
                // The table names and report module name were all looked up above, while the
                // definition row still existed; everything below works from those saved names.
                ResourcesUtil.getInstance().delete(serviceCrit);
                
               
                // removeServiceTables catches its own exceptions, so a failed drop is logged there
                // and does not turn this result into DELETE_MARKED.
                removeServiceTables(serviceID, udfTable, udfArhvTbl, udfPMTaskTbl);
                
                // Column aliases and pick-list values are keyed by the request table name, so both
                // go once that table is gone.
                Criteria deleteCriteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), udfTable,0);
                DataAccessUtil.getInstance().delete(deleteCriteria);
                
                Criteria deletePickListValuesCriteria = new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), udfTable,0);
                DataAccessUtil.getInstance().delete(deletePickListValuesCriteria);
                
                // A null module name means no report module was found for the table, so there is
                // nothing to remove from the data modeler.
                if(moduleName!=null){
                    DataModeler.getInstance().removeModule(moduleName);
                }
                
                logger.log(Level.INFO,"Service {0} deleted successfully",serviceID);              
            }
        }
        catch(Exception delExp){
                logger.log(Level.SEVERE,"exception deleting service {0} {1}", new Object[]{serviceID , delExp.getMessage()});
                // Any failure here, including during the template lookup, becomes DELETE_MARKED,
                // which makes the caller keep the service flagged as deleted.
                return DELETE_MARKED;
               
        }  
        return DELETE_SUCCESS;
    }
    
    /**
     * Drops the request table, its report sub-module rows, the PM-task table and the archive
     * table, then removes the archive XML entry. The first exception stops the remaining steps and
     * is recorded in the system log instead of being thrown.
     */
    protected void removeServiceTables(Long serviceID, String serviceUDFTable, String serviceArcTable, String servicePMTaskTable) throws Exception{
        logger.log(Level.INFO,"in removeServiceTables for service {0}",serviceID);
        logger.log(Level.FINE,"going to remove serivce tables {0}, {1} and {2}",new Object[]{serviceUDFTable, servicePMTaskTable, serviceArcTable});
        try{
            DynaTableUtil.getInstance().dropTable(serviceUDFTable);
            logger.log(Level.INFO,"Dropped table {0}",serviceUDFTable);
            
            // Sub-modules are matched by table name, narrowed below to the all-requests module
            // that addTableInReportSubModule used; if that module cannot be read, rows with this
            // table name in any module are deleted.
            Criteria deleteReportSubModulesCrit = new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), serviceUDFTable,0);
            
            DataObject dob = ReportAPI.getInstance().readModule("sdp.home.summary.allRequestsTitle");
            if (dob.containsTable("Report_Modules")) {
                Long moduleId = (Long)dob.getFirstValue("Report_Modules", "MODULE_ID");                
                deleteReportSubModulesCrit = deleteReportSubModulesCrit.and(new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), moduleId, 0));
            }
            DataAccessUtil.getInstance().delete(deleteReportSubModulesCrit);
            
            // Runs only if the request table drop succeeded, e.g. a failed first drop leaves both
            // the PM-task and archive tables in place.
            DynaTableUtil.getInstance().dropTable(servicePMTaskTable);
            logger.log(Level.INFO,"Dropped table {0}",servicePMTaskTable);
            
            DynaTableUtil.getInstance().dropTable(serviceArcTable);
            logger.log(Level.INFO,"Dropped table {0}",serviceArcTable);
            
            // The XML entry is removed last, after all three drops, so a failed drop keeps the
            // archive configuration pointing at the archive table that is still there.
            removeEntryFromSDPArchive_Dynamic(serviceArcTable);
        }  
        catch(Exception drpExp){
            String errMsg = "Exception dropping service tables. Need to remove the tables \n"+serviceUDFTable+", "+servicePMTaskTable+" and "+serviceArcTable+" manually.";
            logger.log(Level.SEVERE,errMsg+"\n",drpExp);
            // The admin system log gets the same message naming all three tables, so the leftover
            // tables are listed in one entry.
            HdServiceDeskUtil.getInstance().populateSystemLog("Admin","Service Catalog",errMsg,"",1,3);
        }      
    }
    
    /**
     * Removes the first archiveTable whose targetArchiveTable equals tableName, ignoring case,
     * from the helpdesk's SDPArchive_Dynamic file and rewrites the file. The file is left
     * untouched when nothing matches, and errors are only logged.
     */
    protected void removeEntryFromSDPArchive_Dynamic(String tableName){
    	 FileInputStream xmlFileStream = null;
         String fileName = SDDataManager.getInstance().getRootDir()+File.separator+"conf"+File.separator+"SDPArchive_Dynamic";
         Long helpdeskID = MDHThreadLocal.getHelpdesk();
         // Same file choice as updateDynamicXmlDocument, so an entry added under a helpdesk is
         // removed from that helpdesk's file.
         fileName = ((helpdeskID==null) || (MDHSettings.getInstance().isDefaultHelpdesk(helpdeskID))) ? fileName+".xml" : fileName+"_"+helpdeskID+".xml";
         Document doc = null;      
         File file = new File(fileName);
         try{
             xmlFileStream = new FileInputStream(file);
             DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
             docBuilderFactory.setIgnoringElementContentWhitespace(true);
             docBuilderFactory.setIgnoringComments(true);
             // Keep external entities out of the parsed document
             docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
             docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
             docBuilderFactory.setExpandEntityReferences(false);
             DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
             doc = docBuilder.parse(xmlFileStream);
             
             Node e = doc.getElementsByTagName("SDPArchive").item(0);
             NodeList nl = doc.getElementsByTagName("archiveTable");
             for(int i=0;i<nl.getLength();i++){
                 Node n = nl.item(i);
                 NamedNodeMap nm = n.getAttributes();
                 if(nm == null){
                     return;
                 }
                 Node ni = nm.getNamedItem("targetArchiveTable");
                 if(ni.getNodeValue().equalsIgnoreCase(tableName))
                 {
                     // removeChild needs the match to be a direct child of the first SDPArchive
                     // element; if it is not, DOM throws, and the exception is caught and logged
                     // below.
                     e.removeChild(n);
                     Source s = new javax.xml.transform.dom.DOMSource(doc);
                     Result result = new javax.xml.transform.stream.StreamResult(file);
                     Transformer t = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
                     t.transform(s, result);
                     // Stops after the first match, so a duplicate entry for the same table stays
                     // in the file.
                     break;
                 }
             }
         }
         catch(Exception e)
         {
             logger.log(Level.SEVERE,"Exception in removeEntryFromSDPArchive_Dynamic ",e);
          }
          finally{
          if(xmlFileStream != null){
              try{
                  xmlFileStream.close();
              }
              catch(Exception ee){
                  logger.log(Level.SEVERE,"Exception in removeEntryFromSDPArchive_Dynamic while closing xmlFileStream",ee);
              }
          }
      }        
    }
    
    


    /**
     * Repairs services picked by a join with ServiceMetaTable, filtered to rows whose joined
     * SERVICEID is null. For each, if all three table names resolve and each table can be queried,
     * it is left alone. Otherwise leftovers are cleaned up as far as the names resolved, then
     * createTableForService rebuilds everything. Failures are printed, not thrown.
     */
    public void populateMissingServiceUDFTables(){
        boolean isSuccess = false;
        try{
        
            SelectQuery sql = new SelectQueryImpl(Table.getTable("ServiceDefinition"));
            
            Join jDynaTbl = new Join("ServiceDefinition", "ServiceMetaTable",new String[]{"SERVICEID"}, new String[]{"SERVICEID"},1);
            sql.addJoin(jDynaTbl);
            sql.addSelectColumn(Column.getColumn("ServiceDefinition", "*"));
            // Comparing the joined ServiceMetaTable SERVICEID with null selects definition rows
            // that found no metadata row through this join.
            sql.setCriteria(new Criteria(Column.getColumn("ServiceMetaTable", "SERVICEID"), null, 0));
            DataObject stDO = DataAccessUtil.getInstance().get(sql);
            
                Iterator iter = stDO.getRows("ServiceDefinition");		
                while(iter.hasNext()) {
                    Row row = (Row) iter.next();	
                    Long serviceId = (Long) row.get("SERVICEID");
                    // skip stays true only if the names resolve and all three probe queries
                    // succeed; any exception in either step clears it and leads to recreation.
                    boolean skip = true;
                    try{
                    
                        String serviceReqTableName = ServiceCatalogUtil.getInstance().getServiceTable(serviceId);
                        String arcServiceReqTableName = ServiceCatalogUtil.getInstance().getServiceArchiveTable(serviceId);
                        String sServiceReqTableName = ServiceCatalogUtil.getInstance().getServicePMTaskTable(serviceId);
                        
                        try{

                            // Each probe selects only WORKORDERID; it serves to find out whether
                            // the table can be queried at all, and the rows returned are not used.
                            SelectQuery sq1 = new SelectQueryImpl(Table.getTable(serviceReqTableName));
                            sq1.addSelectColumn(Column.getColumn(serviceReqTableName, "WORKORDERID"));
                            DataAccessUtil.getInstance().get(sq1);

                            SelectQuery sq2 = new SelectQueryImpl(Table.getTable(arcServiceReqTableName));
                            sq2.addSelectColumn(Column.getColumn(arcServiceReqTableName, "WORKORDERID"));
                            DataAccessUtil.getInstance().get(sq2);

                            SelectQuery sq3 = new SelectQueryImpl(Table.getTable(sServiceReqTableName));
                            sq3.addSelectColumn(Column.getColumn(sServiceReqTableName, "WORKORDERID"));
                            DataAccessUtil.getInstance().get(sq3);
                        }
                        catch(Exception ex){
                            ex.printStackTrace();
                            skip = false;
                        }

                         if(!skip){
                             logger.log(Level.INFO,"Table names {0}, {1} and {2}",new String[]{serviceReqTableName,arcServiceReqTableName,sServiceReqTableName});
                             ArrayList tablesList = new ArrayList();
                             try{
                                 // Each drop is tried on its own, so one failure does not prevent
                                 // the others; the names of tables that failed to drop are
                                 // collected.
                                 DataAccessUtil.getInstance().dropTable(serviceReqTableName);
                             }catch(Exception etn){
                                 tablesList.add(serviceReqTableName);
                             }

                             try{
                                 DataAccessUtil.getInstance().dropTable(arcServiceReqTableName);
                             }catch(Exception etn){
                                 tablesList.add(arcServiceReqTableName);
                             }

                             try{
                                 DataAccessUtil.getInstance().dropTable(sServiceReqTableName);
                             }catch(Exception etn){
                                 tablesList.add(sServiceReqTableName);
                             }
                             logger.log(Level.INFO,"tablesList {0}",tablesList);
                             // Only tables whose drop failed have their TableDetails rows deleted
                             // here, e.g. if just the archive drop failed, only that name is
                             // passed.
                             if(!tablesList.isEmpty()){
                                 DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), tablesList.toArray(), 8,false));
                             }

                             // DynamicTables and ServiceMetaTable entries for all three names and
                             // the service are deleted regardless of drop results, so
                             // createTableForService can register them afresh.
                             DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("DynamicTables", "TABLENAME"), new String[]{serviceReqTableName,arcServiceReqTableName,sServiceReqTableName}, 8,false));

                             DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ServiceMetaTable", "SERVICEID"), serviceId, 0,false));

                             try{
                                 removeEntryFromSDPArchive_Dynamic(arcServiceReqTableName);
                             }catch(Exception ex){
                                 ex.printStackTrace();
                             }
                         }
                    }catch(Exception ex){
                        // An exception while resolving names skips the cleanup block, but clearing
                        // skip still sends the service to createTableForService.
                        skip = false;
                    }

                    if(!skip){

                        // An exception thrown by createTableForService leaves this loop and ends
                        // the repair for all remaining services; it is only printed by the outer
                        // catch.
                        createTableForService(serviceId);
                    }
                }
            isSuccess = true;    
            }catch(Exception ex){
                ex.printStackTrace();
            }
          
    }
}
