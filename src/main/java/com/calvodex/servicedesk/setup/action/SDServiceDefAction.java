/*
 * Handles admin requests for service categories. It first runs the parent
 * ServiceDefAction.execute, then branches on the "mode" parameter (showForm, add, edit, update,
 * delete) to fill the form's data map, save the image and deleted flag, create the per-service
 * table, or bulk delete. The "from" parameter decides whether the parent's forward is reused
 * (CMDB) or a service-catalog forward is chosen. An uploaded icon travels from the multipart
 * request attribute, through the form, to saveService and importServiceCategoryImage. The bundle
 * field is set in execute and prepareNewService before saveService reads it for system log text.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.setup.action.ServiceDefAction;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.ImageUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.servicecatalog.Service;
import com.calvodex.servicedesk.setup.form.SDServiceDefForm;
import com.calvodex.servicedesk.setup.util.ServiceDefUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.devlib.schmidt.imageinfo.ImageInfo;
import org.json.JSONObject;

/**
 * For CMDB requests the forward from the parent's execute is returned unchanged, so page selection
 * here matters mainly for service-catalog requests.
 */
public class SDServiceDefAction extends ServiceDefAction {

     private static Logger logger = Logger.getLogger(SDServiceDefAction.class.getName());

     private static final String STRING_EMPTY = "";
     /**
      * Rebuilt from the request in execute and prepareNewService; saveService relies on one of
      * them having set it earlier in the same request.
      */
     private SDResourceBundle bundle = null;
     private static final int BUF_LEN = 1024;

     @Override
     public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	 // isCMDB stays true unless "from" contains "SCatalog"; for example from=SCatalogList
    	 // makes it false, and a missing "from" keeps the CMDB path.
    	 SDServiceDefForm serviceForm = (SDServiceDefForm)form;
    	 ActionForward cmdbForward = null;
    	 boolean isCMDB = true;
    	 String from= request.getParameter("from");
    	 if(from!=null && from.indexOf("SCatalog")>-1){
    		 isCMDB=false;
    	 }

    	// Only the first uploaded item is used. An upload error returns ServiceListView with the
    	// failure message before the parent action runs.
    	if (request.getAttribute("MULTIPART_FORM_REQUEST") != null) {
       		ArrayList<UploadedFileItem> fileList = (ArrayList<UploadedFileItem>) request.getAttribute("MULTIPART_FORM_REQUEST");
       		if(fileList.size()!=0){
       			UploadedFileItem uploadedFileItem = fileList.get(0);
       			if(uploadedFileItem.getException()!=null){
       				String str = AttachmentUtil.getInstance().getErrorMessage(uploadedFileItem.getException().getErrorCode());
       				request.setAttribute("RESULT","FAILURE");
       				request.setAttribute("MESSAGE",str);
       				request.setAttribute("operation_failed",str);
       				return mapping.findForward("ServiceListView");
       			}
       			// The item and client IP are kept on the form so saveService can import the icon
       			// and importServiceCategoryImage can log the file I/O.
       			serviceForm.setUploadedFileItem(uploadedFileItem);
       			serviceForm.setIpAddress(SDPAPIUtil.getClientIP(request));
       		}
    	}

    	try{
    		// Set before the parent runs so the parent can see that the call came through this
    		// action.
    		request.setAttribute("FromSDPAction", "true");
    		cmdbForward = super.execute(mapping, form, request, response);
    	}catch(DataAccessException dae){
    		Hashtable ht=new Hashtable();
    		ht.put("ER_DUP_ENTRY",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.service.failure.duplicate"));
    		ht.put("Default_Message",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.service.failure.defaulterror"));
    		ServiceDeskUtil.getInstance().handleException(dae.getErrorCode(),request,ht);
    		logger.log(Level.SEVERE, "Exception while adding the Service details ", dae);
    		if(isCMDB){
    			return mapping.findForward("success");
    		}
    		return mapping.findForward("ServiceListView");
    	}catch(Exception ex){
    		ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.department.adddepartment.failure.defaulterror"), true);
    		logger.log(Level.SEVERE, " Exception while adding the service details : ", ex);
    		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Service", "Exception while adding the Service :"+serviceForm.getServiceName(), ex.toString(), 1, 1);
    		if(isCMDB){
    			return mapping.findForward("success");
    		}
    		return mapping.findForward("ServiceListView");
    	}    	

    	String mode = request.getParameter("mode");
    	  // showForm loads empty defaults into ServiceData and then shows the parent's page or the
    	  // ServiceNew page.
    	  if ("showForm".equals(mode)) {
    	 		prepareNewService(request);
    	 		if(isCMDB){
    	 			return cmdbForward;
    	 		 }
    		  return mapping.findForward("ServiceNew");
    	  }
        String serviceID = request.getParameter("SERVICEID");
        // COMMONID serves as a fallback key for the service ID when SERVICEID is absent.
        if(serviceID == null)
        	serviceID = request.getParameter("COMMONID");
        bundle = new SDResourceBundle(request);
        if(!isCMDB){
        	request.setAttribute("tabName", bundle.getString("sdp.header.admin"));
        }
    	logger.log(Level.FINE, "in ServiceDefAction >> mode:{0} ServiceID: {1}", new Object[]{mode, serviceID});
        String message = null;
        logger.log(Level.FINE, "serviceForm.getActionSaveAddNew() = {0}", serviceForm.getSaveAndAddAnother());
        try {

            // On a successful add, the new ID is read back through getServiceData in edit mode so
            // the page shows the stored values.
            if ("add".equalsIgnoreCase(mode)) {
                logger.log(Level.FINE, " going to add new service");
                try {
                    Long serviceId = addService(serviceForm, mode);
                    Map serviceData = getServiceData(serviceId.toString(),"edit");
                    request.setAttribute("ServiceData",serviceData);
                    request.setAttribute("RESULT","SUCCESS");
                    message = bundle.getString("sdp.admin.service.category.add.success.msg");
                }
                catch(Exception exp)
                {
                	// addService rethrows duplicate-key failures with a "Duplicate key error."
                	// prefix, which this substring test matches.
                	if(exp.getMessage().indexOf("Duplicate")>=0){
                		message = bundle.getString("sdp.admin.service.category.add.err.duplicate.msg");
                	}else{
                		message = bundle.getString("sdp.admin.service.category.add.err.genral.msg")+exp.getMessage();
                		request.setAttribute("operation_failed",message);
                		request.removeAttribute("operation_success");
                	}
                	logger.log(Level.SEVERE, "Exception occurred during operation: "+mode,exp);
                	request.setAttribute("RESULT","FAILURE");
                	request.setAttribute("MESSAGE", message);        	
                }
    						logger.log(Level.FINE, "message is {0}", message);
    						 // MESSAGE is set again here so both the success and failure paths
    						 // carry it to the next page.
    						 request.setAttribute("MESSAGE", message);
    						 if(isCMDB){
    	   						 return cmdbForward;
    	   					 }
    						// A non-blank save-and-add-another value reopens an empty new-service
    						// form instead of the list.
    						String saan = serviceForm.getSaveAndAddAnother();
    						if(saan!=null && !"".equals(saan.toString().trim())){
    							logger.log(Level.FINE, "add another {0}", saan);
    							prepareNewService(request);
    							logger.log(Level.FINE, "message from request {0}",request.getAttribute("MESSAGE"));
    			 				logger.log(Level.FINE, "result from request {0}",request.getAttribute("RESULT"));
    			 				if(isCMDB){
    	    				 		return cmdbForward;
    	    				 	}
    							return mapping.findForward("ServiceNew");
    						}
    						else if("SCatalogList".equals(from)){
    							request.setAttribute("forwardTo", "modules/servicecatalog");
    							return mapping.findForward("servicecatalog");
    						}else{
    							return mapping.findForward("ServiceListView");
    						}

            } // end of add

            else if ("edit".equalsIgnoreCase(mode)) {
            	// Edit needs a non-null ID, because getServiceData throws for edit mode without
            	// one.
            	Map serviceData = getServiceData(serviceID,"edit");
        		request.setAttribute("ServiceData",serviceData);
        		request.setAttribute("serviceID", serviceID);
        		if(isCMDB){
  				 return cmdbForward;
  			  }
        		return mapping.findForward("ServiceEdit");
            } // end of edit

            else if ("update".equalsIgnoreCase(mode)) {
                logger.log(Level.FINE, "going to update service {0}", serviceID);
                try {
                    updateService(serviceID, serviceForm);
                    request.setAttribute("RESULT","SUCCESS");
                    message = bundle.getString("sdp.admin.service.category.update.success.msg");
                }
                catch(DataAccessException daExp)
				{
                	if(daExp.getMessage().indexOf("Duplicate")>=0){
                		message = bundle.getString("sdp.admin.service.category.add.err.duplicate.msg");
                	}else{
                		message = bundle.getString("sdp.admin.service.category.add.err.genral.msg")+daExp.getMessage();
                	}
                	logger.log(Level.SEVERE, "DataAccessException occurred during operation: "+mode,daExp);
                	request.setAttribute("RESULT","FAILURE");
                	request.setAttribute("MESSAGE", message);
                	return mapping.findForward("ServiceListView");
				}
                catch(Exception exp)
                {
                	message = bundle.getString("sdp.admin.service.category.update.err.genral.msg")+exp.getMessage();
                	logger.log(Level.SEVERE, "Exception occurred during operation: "+mode,exp);
                	request.setAttribute("RESULT","FAILURE");
                	request.setAttribute("operation_failed",message);
            		request.removeAttribute("operation_success");
                }
                request.setAttribute("MESSAGE", message);

				String saan = serviceForm.getSaveAndAddAnother();
				if(saan!=null && !"".equals(saan.toString().trim())){
					logger.log(Level.FINE, "add another {0}", saan);
					prepareNewService(request);
				 	 if(isCMDB){
	    				 return cmdbForward;
	    			  }
					return mapping.findForward("ServiceNew");
				} else {
					 if(isCMDB){
	    				 return cmdbForward;
	    			  }
					return mapping.findForward("ServiceListView");
				}
            } // end of update

            else if ("delete".equalsIgnoreCase(mode)) {
                // Bulk IDs come from the form. Otherwise they are split from the selectedList
                // parameter on ";", so "7;2;5;" becomes {"7","2","5"}.
                String[] bulkIDs = serviceForm.getBulkIDs();
                if(bulkIDs == null)
                {
                	 /*Contains the selected serviceIDs in the format as 7;2;5;*/
                	 
                	 String selectedIdList = request.getParameter("selectedList");
                	 logger.log(Level.FINE,"selected it service List :{0}",selectedIdList);
                	 
                	 StringUtil strUtil = new StringUtil();
                	 Vector v = strUtil.makeVector(selectedIdList,";");
                	 bulkIDs = strUtil.makeStringArray(v);
                	 
                }
                // The second argument is true only when the service catalog module is disabled.
                JSONObject responserData = ServiceDefUtil.getInstance().deleteServiceCategories(bulkIDs, !ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled());
                // The result JSON supplies the message key, plus an optional "services" string
                // that is substituted into that message.
                String reponseMessage = bundle.getString(responserData.getString("i18n_key"),new String[]{responserData.optString("services","")});
				// The message is written as plain text and null is returned, so no page forward
				// follows a delete.
				response.setContentType("text/plain");
    			PrintWriter pt=response.getWriter();
				pt.print(reponseMessage);
				pt.close();
				return null;
            } // end of bulk delete
        }
        catch (DataAccessException daExp) {
            logger.log(Level.SEVERE, "DataAccessException occurred during operation: "+mode, daExp);
            HdServiceDeskUtil.getInstance().addFailureMessage(request, daExp.getMessage(), Boolean.TRUE);
        }
        catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occurred during operation: "+mode, exp);
            HdServiceDeskUtil.getInstance().addFailureMessage(request, exp.getMessage(), Boolean.TRUE);
        }
		// Reached for an unknown or missing mode and after outer errors. Non-CMDB requests get
		// ServiceListView only when the ServiceCatalog module is enabled, and AuthError otherwise.
		if(isCMDB){
				 return cmdbForward;
		  }    		
        if (ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
                            return mapping.findForward("ServiceListView");
        }else{
                            return mapping.findForward("AuthError");
        }
     }//end of execute


    /**
     * prepareNewService()
     * Prepares the data required by the page for adding a new service.
     * @param request
     * @throws Exception
     */
    protected void prepareNewService(HttpServletRequest request) throws Exception {
        bundle = new SDResourceBundle(request);
        // A null ID in "new" mode skips the database read, so every map value keeps its default.
        Map serviceData = getServiceData(null,"new");
        request.setAttribute("ServiceData",serviceData);
    }

    /**
     * <p>
     * <strong>getServiceData()</strong><br />
     * Prepares a map of the service details. In edit mode the values are read from the database,
     * otherwise defaults are used.
	 * The map has the following keys:
	 * <ul>
	 * 		<li> SERVICEID</li>
	 * 		<li> SERVICENAME </li>
	 * 		<li> OWNERID </li>
	 * 		<li> OWNERNAME </li>
	 * 		<li> ISDELETED </li>
	 * 		<li> SERVICEDESC </li>
	 * 		<li> IMAGENAME </li>
	 * 		<li> GROUPID </li>
	 * 		<li> GROUPNAME </li>
	 * </ul>
     * </p>
     *
     * @param serviceID
     * @param mode
     * @return
     * @throws Exception
     */
    protected Map getServiceData(String serviceID, String mode)  throws DataAccessException, Exception {
    	// Only edit mode reads from the database, so only edit mode needs an ID.
    	if(serviceID == null && "edit".equalsIgnoreCase(mode)){
    		throw new Exception("Service ID is null for edit operation. Cannot continue.");
    	}
        logger.log(Level.FINE, " in getServiceData for service {0}", serviceID);
        String serviceName = STRING_EMPTY;
        String serviceDesc = STRING_EMPTY;
        String ownerName = STRING_EMPTY;
        // Owner and group IDs default to 0, and names to empty strings, for new services or
        // missing links.
        Long ownerID = new Long(0);
        Long grpID = new Long(0);
        Boolean isDeleted = Boolean.FALSE;
        Map serviceData = new HashMap<>(10);
        String imageName = STRING_EMPTY;
        String grpName = STRING_EMPTY;
        
        if("edit".equalsIgnoreCase(mode))
        {
	        // Uses the single-service query; the values below come from its first
	        // ServiceDefinition and ServiceDefExt rows.
	        DataObject servDO = getServiceDO(serviceID);
	        logger.log(Level.FINE, " service ID is {0}", serviceID);
	        serviceName = (String)servDO.getValue("ServiceDefinition", "NAME", (Criteria)null);
	        serviceDesc = (String)servDO.getValue("ServiceDefinition", "DESCRIPTION", (Criteria)null);
	        ownerID     = (Long)servDO.getValue("ServiceDefinition", "OWNERID", (Criteria)null);
	        isDeleted   = (Boolean)servDO.getValue("ServiceDefinition", "ISDELETED", (Criteria)null);
	        imageName   = (String)servDO.getValue("ServiceDefinition", "IMAGENAME", (Criteria)null);
	        // ServiceDefExt is left-joined, so the group ID may be null when no extension row
	        // exists.
	        grpID       = (Long)servDO.getValue("ServiceDefExt", "GROUPID", (Criteria)null);
	        serviceDesc = serviceDesc==null?"":serviceDesc;
	        // The owner name is looked up in the full technician map; a null owner becomes 0 (""+0
	        // parses to 0L).
	        if(ownerID != null )
	            ownerName = (String)HdServiceDeskUtil.getInstance().getAllTechnician().get(ownerID);
	        else ownerID =Long.parseLong(STRING_EMPTY + 0);
	        //for GroupName 
	        if(grpID != null )
	            grpName = (String)QueueUtil.getInstance().getAllQueues().get(grpID);
	        else grpID =Long.parseLong(STRING_EMPTY + 0);
        }
        // SERVICEID holds the string passed in, and null in new mode.
        serviceData.put("SERVICEID",serviceID);
        serviceData.put("SERVICENAME",serviceName);
        serviceData.put("OWNERID",ownerID);
        serviceData.put("OWNERNAME",ownerName);
        serviceData.put("ISDELETED",isDeleted);
        serviceData.put("SERVICEDESC",serviceDesc);
        serviceData.put("IMAGENAME",imageName);
        serviceData.put("GROUPID",grpID);
        serviceData.put("GROUPNAME",grpName);
        return serviceData;
    }

    /**
     * updateService()
     * Updates the service identified by the name in the form and creates its table if it does not exist.
     * @param serviceID
     * @param serviceForm
     * @throws Exception
     */
    protected void updateService(String serviceID, SDServiceDefForm serviceForm) throws Exception {
    	Long serviceId = null;
    	// The service is found by the trimmed form name, not by the serviceID argument; the first
    	// exact, case-sensitive name match wins.
    	String serviceName=serviceForm.getCiName().trim();
    		List list = ServiceCatalogUtil.getInstance().getAllServices();
    		for (int i = 0; i < list.size(); i++) {
    			Service ser = (Service) list.get(i);
    			if(ser.getName().equals(serviceName)){
        			serviceId= ser.getId();	
    				break;
    			}
    				
    		}
        // The matched ID, not the serviceID argument, decides which row is saved.
        saveService("update", serviceId.toString(), serviceForm);

        //check if service table exists
        try{
            // Probes for the service's table; any exception is treated as a missing table, which
            // is then created.
            ServiceCatalogUtil.getInstance().getServiceTable(serviceId);
        }
        catch(Exception ex){
                //table may not exist
                //create service table
                ServiceDefUtil.getInstance().createTableForService(serviceId);
        }

        logger.log(Level.INFO, "Service {0} updated successfully", serviceID);
    }

    /**
     * <p>
     * saveService()
     * Saves the service image and deleted state based on the parameters passed in the form.
     * </p>
     * @param mode
     * @param serviceID
     * @param form
     * @return
     * @throws Exception
     */
    protected Long saveService(String mode, String serviceID, SDServiceDefForm form) throws Exception {
    	logger.log(Level.FINE, "in saveService >> mode:{0} serviceID: {1}", new Object[]{mode, serviceID});
        DataObject servDO = null;
        Row serviceRow = null;
        // An icon is imported only when a file with a non-empty name was uploaded; its generated
        // name replaces the form's image name.
        UploadedFileItem chkfile = form.getUploadedFileItem();
       	if(chkfile!=null && chkfile.getFileName()!=null && !chkfile.getFileName().equals("") ){
	       	String imageName = importServiceCategoryImage(chkfile,form.getIpAddress());
	       	form.setServiceImageName(imageName);
       	}
        if(serviceID == null){
            throw new Exception("Service ID is null for Update operation. cannot continue");
        }
        servDO = getServiceDO(serviceID);
        serviceRow = servDO.getRow("ServiceDefinition");
        // IMAGENAME is always overwritten from the form, so the form must carry the current name
        // when no new file is uploaded.
        String serviceImageName= form.getServiceImageName();
        String isDeleted = form.getIsDeleted();
        
        serviceRow.set("IMAGENAME",serviceImageName);
        // Only "true" (any case) marks the service deleted; null or any other value stores FALSE.
        if("true".equalsIgnoreCase(isDeleted)){
        	serviceRow.set("ISDELETED",Boolean.TRUE);
        }else{
        	serviceRow.set("ISDELETED",Boolean.FALSE);
        }
       
        DataObject savedDO = null;
        // The change is staged in the DataObject; the database write happens in the update call
        // below.
        servDO.updateRow(serviceRow);
        
        // With reordering enabled, a new service gets a sort row at the end: if the current
        // maximum SORTINDEX is 7, it gets 8.
        if("add".equals(mode) && ServiceCatalogUtil.getInstance().isReorderEnabled()){
        	Row sortIndexRow = new Row("ServiceDefinitionSort");
        	sortIndexRow.set("SERVICEID", serviceRow.get("SERVICEID"));
        	Long maxSortIndex = ServiceCatalogUtil.getInstance().getMaximumSortIndex("ServiceDefinitionSort");
        	sortIndexRow.set("SORTINDEX", ++maxSortIndex);
        	servDO.addRow(sortIndexRow);
        }
        
        // The row update and any new sort row are written together in one update.
        savedDO = ResourcesUtil.getInstance().update(servDO);
        
        // The system log entry uses operation code 1 for add and 2 for update, with the form's CI
        // name in the text.
        if(mode.equals("add")){
        	 HdServiceDeskUtil.getInstance().populateSystemLog("ServiceCatalog", "Service Category", bundle.getString("sdp.itil.common.service.adding")+" "+form.getCiName(),"", 2, 1);
        }
        else{
        	HdServiceDeskUtil.getInstance().populateSystemLog("ServiceCatalog", "Service Category", bundle.getString("sdp.itil.common.service.updating")+" "+form.getCiName(),"", 2, 2);
        }

        // Returns the SERVICEID read from the saved DataObject.
        return (Long)savedDO.getFirstValue("ServiceDefinition","SERVICEID");
    }

    /**
     * getServiceDO()
     * Fetches the service data for the given service ID.
     * @param serviceID
     * @return
     * @throws Exception
     */
    protected DataObject getServiceDO(String serviceID) throws DataAccessException, Exception {
        // The query selects ServiceDefinition plus its left-joined ServiceDefExt row for this ID.
        SelectQuery sql = getServiceSQL(serviceID);
        DataObject serviceDO = DataAccessUtil.getInstance().get(sql);
        return serviceDO;
    }

    /**
     * <p>
     * getServiceSQL()
     * internal routine which formulates the SQL representing a service table.
     * * It corresponds to a service table with ServiceDefExt properties joined with ServiceDefinition.
     * <p>
     * @param serviceID
     * @return
     */
    
    protected SelectQuery getServiceSQL(String serviceID){
    	 // With a null ID there is no criteria, so the query returns every service, sorted by name
    	 // ascending.
    	 SelectQuery sql = new SelectQueryImpl(Table.getTable("ServiceDefinition"));
         // 1 = left join
         Join join_ServiceMapEx = new Join("ServiceDefinition","ServiceDefExt",new String[]{"SERVICEID"},new String[]{"SERVICEID"}, 1);
         sql.addJoin(join_ServiceMapEx);
         sql.addSelectColumn(Column.getColumn("ServiceDefinition", "*"));
         sql.addSelectColumn(Column.getColumn("ServiceDefExt", "*"));

         if(serviceID != null) {
             // 0 = equal
             Criteria serviceCrit = new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), new Long(serviceID), 0);
             sql.setCriteria(serviceCrit);
         }

        SortColumn sortByName = new SortColumn(Column.getColumn("ServiceDefinition","NAME"),true);
        sql.addSortColumn(sortByName);
        return sql;
    }


    
    /**
     * Finds the service by the trimmed form name among all services, saves its image and flags,
     * and creates its table for mode "add", all inside one user transaction. A service with that
     * name must already be listed, because the saved ID comes from that lookup. Each failure rolls
     * back and is rethrown with a message that execute can recognize.
     */
    protected Long addService(SDServiceDefForm serviceForm,String mode) throws Exception {
        Long serviceId=null;
        try{
            ResourcesUtil.getInstance().getUserTransaction().begin();
    		String serviceName=serviceForm.getCiName().trim();
    		List list = ServiceCatalogUtil.getInstance().getAllServices();
    		for (int i = 0; i < list.size(); i++) {
    			Service ser = (Service) list.get(i);
    			if(ser.getName().equals(serviceName)){
    				serviceId=ser.getId();
    				break;
    			}
    				
    		}
    	    saveService(mode, serviceId.toString(), serviceForm);
            if(mode.equals("add")){
            	//create table for the new service
                ServiceDefUtil.getInstance().createTableForService(serviceId);
            }

            ResourcesUtil.getInstance().getUserTransaction().commit();
            logger.log(Level.INFO, "New Service created sucessfully with ID {0}", serviceId);

            return serviceId;
        }catch(ServiceDeskException sde){
            logger.log(Level.SEVERE, "Exception creating new service ", sde);
            logger.log(Level.INFO, "RollBack Transaction");
            HdServiceDeskUtil.getInstance().rollback("rolling back table creation for service "+serviceId);

            throw new Exception("Could not create new service due to error while creating service tables. "+sde.getMessage(), sde);
        }catch(DataAccessException dae){
            logger.log(Level.SEVERE, "DataAccessException while creating new service ", dae);
            logger.log(Level.INFO, "RollBack Transaction");
            HdServiceDeskUtil.getInstance().rollback("rolling back table creation for service "+serviceId);

            // The cause chain is walked. Error code 1001, or a cause message containing
            // "duplicate", becomes a "Duplicate key error." DataAccessException. The test sits
            // inside the loop, so it runs only if there is at least one cause.
            Throwable err = dae;
            while(err.getCause() instanceof Throwable) {
                err = err.getCause();
                logger.log(Level.SEVERE, "ERROR CAUSE : {0}", err.getMessage());

                if (dae.getErrorCode() == 1001 || err.getMessage().toLowerCase().indexOf("duplicate") >= 0) {
                    throw new DataAccessException("Duplicate key error. "+dae.getMessage(), dae);
                }
            }
            throw new DataAccessException("Could not create new service due to DataAccessException "+dae.getMessage(), dae);
        }catch(Exception exp){
            logger.log(Level.SEVERE, "Exception creating new service ", exp);
            logger.log(Level.INFO, "Rolling Back Transaction");
            HdServiceDeskUtil.getInstance().rollback("rolling back creation of service ");

            throw new Exception("Could not create new service. Unknown Error. "+exp.getMessage(), exp);
        }
    }
    /**
     * Checks the upload's header, then resizes and writes accepted images; it returns the stored
     * file name, or null if the image is rejected.
     */
    private String importServiceCategoryImage(UploadedFileItem servicecategoryLogo,String ipAddress) throws Exception{
    	String imageName =null;
    	ImageInfo imgInfo = new ImageInfo();
    	InputStream is = null;
      	is = servicecategoryLogo.getDiskFileItem().getInputStream();
        imgInfo.setInput(is);
        // check() reads the stream header; a false result means the format is not recognized, and
        // null is returned.
        boolean imgTest = imgInfo.check();
        if(imgTest){

        	String format = imgInfo.getFormatName();
        	String mime = imgInfo.getMimeType();
        	int height = imgInfo.getHeight();
        	int width = imgInfo.getWidth();
        	/* Restrict upload only if the size exceeds 1440000 pixels ( Recommended Dimensions (1200 X 1200)) */
          if (height*width > 1440000) {
               logger.log(Level.INFO,"Image dimensions exceeded the recommended dimensions (1200X1200). Uploaded Image Dimensions {0} X {1}",new Object[]{width, height});
               return imageName;
          }
        	logger.log(Level.FINE,"Format : {0} \n MimeType : {1} \n Width : {2} \n Height : {3}",new Object[]{format,mime,width,height});
        	is.close();
        	// Only png, jpeg and gif (any case) are stored, named "<current millis>.<format>", for
        	// example "<millis>.png".
        	if(format.equalsIgnoreCase("png")||format.equalsIgnoreCase("jpeg")||format.equalsIgnoreCase("gif")){
        		imageName=System.currentTimeMillis()+"."+format;
        	  	File uploadedFile = servicecategoryLogo.getUploadedFile();
            	// The path is relative to the working directory, and its parent folder is created
            	// first if missing.
            	String filePath=".."+File.separator+"custom"+File.separator+"serviceicons"+File.separator+imageName;

            	new File(filePath).getParentFile().mkdirs();
            	try {
                    ImageUtil.UploadEntity uploadEntity = ImageUtil.UploadEntity.getModule("service_category");
                    // The image is decoded from the uploaded file rather than the closed stream,
                    // then resized to the dimensions set for the service_category entity.
                    BufferedImage bufImage = ImageIO.read(uploadedFile);
                    ImageUtil.getInstance().resizeAndWrite(bufImage, uploadEntity.dimension.width, uploadEntity.dimension.height, filePath);
                } catch (Exception e) {
                    e.printStackTrace();
                    SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                    // Any resize or write failure becomes an exception with a message localized
                    // for the current user, so saveService and the transaction in addService fail.
                    throw new Exception(bnd.getString("sdp.common.file.notmoved"));
                }
                // Each stored icon is recorded with its size, path, user and client IP.
                SDPAPIUtil.logFileIO("/ServiceDef.do", imageName, uploadedFile.length(), filePath,ServiceDeskUtil.getInstance().getUserId(), ImageUtil.UploadEntity.SERVICE_CATEGORY.name, ipAddress, true);
        	}
        	else{
        		logger.log(Level.FINE,"not an accepted image format");
        	}
        }else{
        	logger.log(Level.FINE,"Invalid image file format");
        }
        return imageName;
    }
}
