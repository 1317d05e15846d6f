/*
 * Serves the admin pages for change templates from a single request handler whose "mode" parameter
 * picks the work: showing the list, opening the add, edit or duplicate form, or deleting a
 * template on a POST. Before any mode is handled, execute fills the request with the shared
 * dropdown lists through setChangeTemplateFormValues and with the list view data through
 * getDataForListView. For edit or duplicate it also loads the template's field details and its
 * linked workflow stages, and later copies the stored name, flags and comments into the form.
 * Delete writes a small JSON status straight to the response, and so execute returns null for that
 * mode rather than a forward.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.client.view.UserPersonalizationAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.HdAdminUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.setup.form.ChangeTemplateForm;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.io.PrintWriter;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds no per-request state: the only field is the shared logger, so every value passes through
 * the request, the form or locals.
 */
public class ChangeTemplateAction {
	private static Logger logger = Logger.getLogger(ChangeTemplateAction.class.getName());	
	/**
	 * Returns a named forward for the modes "templatechange", "listview", "add", "edit" and
	 * "duplicate". It returns null for any other mode, a missing mode, a completed delete, or a
	 * failure while loading a template for edit.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {   
		 
		SDResourceBundle bnd = new SDResourceBundle(request);
		/**
		 * Check for change license.
		 */
		if(!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){

			// Without the change module enabled, nothing else runs and the user is sent to the
			// "AuthError" forward with a license message and an empty module name.
			request.setAttribute("ErrorMsg", bnd.getString("sdp.change.license.error"));
			request.setAttribute("module", "");
			return mapping.findForward("AuthError");			
		}
		AccessTheChange cmAcc = AccessTheChange.getInstance();
		String divToShow = "listView";  //No I18N
		ChangeTemplateForm ctf = (ChangeTemplateForm) form;
		request.setAttribute("tabName", bnd.getString("sdp.header.admin"));
		String mo = request.getParameter("mode");
		String id = request.getParameter("id");
		// These defaults are set on every call; the edit branch below switches "editmode" to
		// "true" only after it has read the stored template.
		request.setAttribute("NewTemplate","NewTemplate");
		request.setAttribute("ChangeTemplateFormWOF", ctf);
		request.setAttribute("editmode","false");
		if("duplicate".equals(mo))
		{
		    request.setAttribute("duplicatemode","true");
		}
		Long userID=HdServiceDeskUtil.getInstance().getUserId();
		// Dropdown lists are loaded before any mode check, so every forward, including delete,
		// pays for them.
		setChangeTemplateFormValues(ctf, request, cmAcc);
		logger.log(Level.FINE,"mode: {0}, id: {1}, uid: {2}",new Object[]{mo, id, userID});
		// Only edit or duplicate with a non-empty id reaches here; an empty or missing id falls
		// through to the else branch, which does work only for "add".
		if(("edit".equals(mo) || "duplicate".equals(mo)) && id !=null && !id.equals("")){
		    if(id.equals("default")) {
		    // The literal id "default" is replaced by the default template's numeric id, so every
		    // later lookup and the "templateID" attribute use the real key.
		    id = ChangeTemplateUtil.getInstance().getDefaultTemplateID().toString();
		    logger.log(Level.FINE,"id in if loop: {0}",id);
		    }
		    String wfid = null;
		    ReadOnlyMap wfMap = cmAcc.getMappedTemplateWF();
		    // The id must be numeric here; a non-numeric value makes this constructor throw and
		    // the exception leaves execute.
		    Long idL = new Long(id);
		    // The mapped value is turned into a string and then into a Long, so a template with no
		    // workflow mapping leaves both WFID and wfIDL null. The stage and status model is then
		    // built with a null workflow, the same call "add" makes.
		    if(wfMap.get(idL) != null){
			wfid = wfMap.get(idL).toString();
		    }
		    Long wfIDL = wfid != null ? new Long(wfid) : null;
		    logger.log(Level.FINE,"wfid: {0}",wfid);
		    request.setAttribute("WFID",wfid);
		    request.setAttribute("FieldDetails", ChangeTemplateUtil.getInstance().getTemplateFieldDetails(id, userID,null));
		    request.setAttribute("CSI", WorkOrderUtil.getInstance().getCSIModel());
		    request.setAttribute("GRPTECH", WorkOrderUtil.getInstance().getGroupTechModel());
		    request.setAttribute("SITGRP", ServiceDeskUtil.getInstance().getSiteGroupModel());
		    request.setAttribute("SITETECH",WorkOrderUtil.getInstance().getSiteTechModel());
		    request.setAttribute("CATEGORYCM",cmAcc.getCategoryCMModel());
		    request.setAttribute("STAGESTATUSLIST",cmAcc.getStageStatusModel(wfIDL, false, null,null,null,"template"));

		}else{
			// "add" passes a null template id for field details and also exposes the default
			// template's name and id, which edit only sets later in the load step.
			if("add".equals(mo)){
			request.setAttribute("FieldDetails", ChangeTemplateUtil.getInstance().getTemplateFieldDetails(null, userID,null)); 
			request.setAttribute("CSI", WorkOrderUtil.getInstance().getCSIModel());
			request.setAttribute("GRPTECH", WorkOrderUtil.getInstance().getGroupTechModel());
			request.setAttribute("SITGRP", ServiceDeskUtil.getInstance().getSiteGroupModel());
			request.setAttribute("SITETECH",WorkOrderUtil.getInstance().getSiteTechModel());
			request.setAttribute("defaultTemp",ChangeTemplateUtil.getInstance().getDefaultTemplateName());
			request.setAttribute("defaultTempId",ChangeTemplateUtil.getInstance().getDefaultTemplateID().toString());
			request.setAttribute("CATEGORYCM",cmAcc.getCategoryCMModel());
			request.setAttribute("STAGESTATUSLIST", cmAcc.getStageStatusModel(null, false, null,null,null,"template"));
			
			}}
		
		// Runs before the delete so the list view data is on the request even when the delete
		// branch is skipped.
		getDataForListView(request);
		Vector udfVector = null;
		// Deletion needs both mode "deleteChangeTemplate" and a POST; a GET with that mode does
		// nothing here and execute ends by returning null.
		if ("deleteChangeTemplate".equals(mo) &&
		"post".equalsIgnoreCase(request.getMethod().toString())) {
		    String delId = id;
		    // The template is read before anything is deleted, so its name is available for
		    // messages and its data object for the audit entry.
		    Criteria delCriteria = new Criteria(Column.getColumn("ChangeTemplate", "TEMPLATEID"), new Long(delId), 0);
		    logger.log(Level.FINE,"deletecriteria: {0}",delCriteria);
		    DataObject rtDO = null;
		    String templateName = null;
		    
		    try {
			rtDO = DataAccessUtil.getInstance().get("ChangeTemplate", delCriteria);
			templateName = (String)rtDO.getFirstValue("ChangeTemplate", "NAME");
			// The default template is refused by throwing; the generic catch below turns this into
			// a "failure" JSON reply, and no rows are removed.
			if((Boolean)rtDO.getFirstValue("ChangeTemplate", "ISDEFAULT")){
			    throw new Exception("Default Change Template can not be deleted");
			}

			Criteria delRTCustomizations = new Criteria(Column.getColumn("CT_FieldChar","TEMPLATEID"), new Long(delId), 0);
			logger.log(Level.FINE,"delrtcustomization cri: {0}",delRTCustomizations);

			    // The template row, its field customizations and its rules are removed in that
			    // order, and the audit entry records the data object read before the removal.
			    ResourcesUtil.getInstance().delete(delCriteria);
			    ResourcesUtil.getInstance().delete(delRTCustomizations);
			    WOTemplateUtil.getInstance().deleteTemplateRules(delId,"CHANGE");
				AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(null, rtDO, AdminAuditHistoryUtil.getParamMapForAdminAudit("delete", "change_template", Long.valueOf(delId), null));

			    logger.log(Level.FINE,"Template rules are deleted successfully for change template Id: {0}",delId);
				String message = bnd.getString("sdp.admin.commonlistview.delete.success", new Object[]{bnd.getString("sdp.common.changetemplate"),templateName});//Success message
				// URLEncoder turns spaces into "+" and the next line turns each "+" into "%20", so
				// "Template A deleted" reaches the client as "Template%20A%20deleted". A real plus
				// sign was already encoded as %2B, so it is not affected.
				message = URLEncoder.encode(message);
				message = StringUtil.getInstance().replaceSomeString(message, "+", "%20");
				HdServiceDeskUtil.addSuccessMessage(request, message);
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Change template", "Id: \""+delId+"\" has deleted.", "", 2, 3);
				// ****************SUCCESS NODE************************
				response.setContentType("text/html");//NO I18N
				PrintWriter out = response.getWriter();
				// The reply is a JSON object written by hand, even though the content type is
				// text/html; the message is already URL-encoded, so the client has to decode it.
				out.print("{\"status\":\"success\",\"successMsg\":\""+message+"\"}");
				out.close();
				// ****************SUCCESS NODE************************
			}catch (DataAccessException dae)
			{
			// A data access failure during deletion makes the template marked as deleted instead,
			// so it stays in the store but appears greyed out.
			logger.log(Level.SEVERE,"DAE while deleting template {0}. Setting it to DELETED state", templateName);
			Row rtlRow = rtDO.getRow("ChangeTemplate");//No I18N
			if(rtlRow != null)
			{
				// The clone taken before ISDELETED is set gives the audit entry both the old and
				// the new state of the row.
				DataObject oldDO = (DataObject)rtDO.clone();
				rtlRow.set("ISDELETED", true);
				rtDO.updateRow(rtlRow);
				ResourcesUtil.getInstance().update(rtDO);
				AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(rtDO, oldDO, AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "change_template", Long.valueOf(delId), null));//No I18N
				String message = bnd.getString("sdp.change.delete.greyedout.msg", new Object[]{bnd.getString("sdp.common.changetemplate"),templateName});//Success message
				message = URLEncoder.encode(message);
				message = StringUtil.getInstance().replaceSomeString(message, "+", "%20");
				HdServiceDeskUtil.addSuccessMessage(request, message);

				// ****************SUCCESS NODE************************
				response.setContentType("text/html");//NO I18N
				PrintWriter out = response.getWriter();
				out.print("{\"status\":\"greyedout\",\"greyedMsg\":\""+message+"\"}");
				out.close();
				// ****************SUCCESS NODE************************
			}
		    else 		
			{
				// When the data object holds no template row, nothing can be marked, so the client
				// gets a "failed" status and no message is added to the request.
				logger.log(Level.SEVERE,"No REQUESTTEMPLATE_LIST row found for template {0}:{1} \n Exception while deleting and setting ISDELETED status", new Object [] {templateName, delId}); // No I18N
				String message = bnd.getString("sdp.admin.commonlistview.delete.failure.defaulterror", new Object[]{bnd.getString("sdp.common.changetemplate"),templateName});//Failure message
				message = URLEncoder.encode(message);
				message = StringUtil.getInstance().replaceSomeString(message, "+", "%20");

				// ****************FAILURE NODE************************
				response.setContentType("text/html");//NO I18N
				PrintWriter out = response.getWriter();
				out.print("{\"status\":\"failed\",\"failedMsg\":\""+message+"\"}");
				out.close();
				// ****************FAILURE NODE************************
			}
			
            } catch (Exception e) {
                logger.log(Level.SEVERE,"Exception occurred while deleting request template {0}:{1} - {2}",new Object [] {templateName, delId}); // No I18N
                logger.log(Level.SEVERE,"",e); // No I18N
                
                // Any other exception, including the default-template refusal, is reported with
                // status "failure" and also added to the request as a failure message.
                String fmessage = bnd.getString("sdp.admin.commonlistview.delete.failure.defaulterror", new Object[]{bnd.getString("sdp.common.changetemplate"),templateName});//Failure message
				fmessage = URLEncoder.encode(fmessage);
				fmessage = StringUtil.getInstance().replaceSomeString(fmessage, "+", "%20");
                HdServiceDeskUtil.addFailureMessage(request, fmessage, true);
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Change Template", "Error while deleting change template.", e.toString(), 1, 3); //NO I18N
				
				// ****************FAILURE NODE************************
				response.setContentType("text/html");//NO I18N
				PrintWriter out = response.getWriter();
				out.print("{\"status\":\"failure\",\"failedMsg\":\""+fmessage+"\"}");
				out.close();
            // ****************FAILURE NODE************************
                }
                        // Clears the form's delete field and reloads the list data after every
                        // delete outcome; because the mode does not match any branch below,
                        // execute then returns null.
                        ctf.setDeleteChangeTemplate(null);
			getDataForListView(request);
		}
		  if(mo!=null){
			udfVector = null;
        if (mo.equals("templatechange")) {
			    return mapping.findForward("ChangeTemplate");
        }else if(mo.equals("listview")){
			    long uid=ServiceDeskUtil.getInstance().getAccountId();
				// The saved list filter is read per account; a missing or blank preference becomes
				// "viewall".
				String ftype=UserPersonalizationAPI.getUserPreference("ChangeTempListView",uid);
				logger.log(Level.FINE, "ftype:: {0}" , ftype);

				if(ftype==null || ftype.trim().equals("")){
				ftype="viewall";
				}
				request.setAttribute("tempType",ftype);
				// The "tempid" parameter is passed on to the list view unchanged.
				request.setAttribute("tempid",request.getParameter("tempid"));
			return mapping.findForward("ChangeTempListView");
		} else if (mo.equals("add")) {
			getDataForListView(request);
			return mapping.findForward("ChangeTemp");
        } else if (mo.equals("edit") || mo.equals("duplicate")) {
		    
			try {
				Boolean isEmergency = false;
				Boolean isDefault = false;
				String tempName1 = null;
				String tempComments = null;
				String tempStr = null;
				Boolean isDeleted = false;
				// Selects the template together with its default-values row for the requested id.
				Criteria c = new Criteria(Column.getColumn("ChangeTemplate", "TEMPLATEID"), id, 0);
				SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("ChangeTemplate"));
				Join joinctfields = new Join("ChangeTemplate", "ChangeTplt_DefaultValues",new String[]{"TEMPLATEID"},new String[]{"TEMPLATEID"},2);
				sqi.addJoin(joinctfields);
				sqi.addSelectColumn(Column.getColumn("ChangeTplt_DefaultValues", "*"));
				sqi.addSelectColumn(Column.getColumn("ChangeTemplate", "*"));
				sqi.setCriteria(c);
										
				DataObject rtDO = DataAccessUtil.getInstance().get(sqi);
				if (rtDO.containsTable("ChangeTemplate")) {
					Row rtlist1 = rtDO.getRow("ChangeTemplate");
					logger.log(Level.FINE, "template value :{0}", rtlist1);
					tempName1 = (String)rtlist1.get("NAME");
					// A site is exposed only under an MSP license and only when the default-values
					// row holds a non-null SITEID.
					if(ServiceDeskUtil.getInstance().isMSPLicense()) {
						Row tpDefValue = rtDO.getRow("ChangeTplt_DefaultValues", rtlist1);
						Long siteId = (Long) tpDefValue.get("SITEID");
						if(siteId != null) {
							request.setAttribute("site", siteId.toString());
						}
					}
					if ("duplicate".equals(mo)) {
						// A duplicate gets a new name with a random suffix from 0 to 99, so a
						// template named "Standard" may open as "Copy of Standard_42". A duplicate
						// keeps only the emergency flag; default and deleted stay false, so the
						// copy is never the default and never marked deleted.
						tempName1 = "Copy of " + tempName1 + "_" + (new SecureRandom()).nextInt(100);
						request.setAttribute("editmode", "false");
						isEmergency = (Boolean) rtlist1.get("ISEMERGENCY");
			            
					} else {
						// Only a real edit sets editmode to "true" and carries over the default
						// and deleted flags from the stored row.
						request.setAttribute("editmode", "true");
						isEmergency = (Boolean) rtlist1.get("ISEMERGENCY");
						isDefault = (Boolean) rtlist1.get("ISDEFAULT");
						isDeleted = (Boolean) rtlist1.get("ISDELETED");
					}
					tempComments = (String) rtlist1.get("COMMENTS");
				    logger.log(Level.FINE, "Template Name: {0}, Comments: {1}",new Object[]{tempName1,tempComments});
						
					request.setAttribute("isEmergency", isEmergency);
					request.setAttribute("isDefault", isDefault);
					request.setAttribute("defaultTemp",ChangeTemplateUtil.getInstance().getDefaultTemplateName());
					request.setAttribute("defaultTempId",ChangeTemplateUtil.getInstance().getDefaultTemplateID().toString());
					ctf.setTempName(tempName1);
					ctf.setTempComments(tempComments);
					ctf.setIsDeleted(isDeleted);
					// The emergency and default flags are passed to the form as the strings "true"
					// or "false".
					ctf.setTempStr(isEmergency.toString());
					ctf.setDefaultStr(isDefault.toString());
					ctf.setTempId(id);
					request.setAttribute("updateTempID",id);
					request.setAttribute("templateID", id);
					// The "isDeleted" attribute is set only when the stored template is marked
					// deleted; otherwise it is absent rather than "false".
					if(isDeleted){
						request.setAttribute("isDeleted","true");
					}
				}
				// The form forward is returned even when the query finds no template row, in which
				// case the form keeps whatever values it already had.
				return mapping.findForward("ChangeTemp");
			} catch (Exception e) {

				HdServiceDeskUtil.addFailureMessage(request, bnd.getString("sdp.admin.requesttemplate.edittemplate.failure.defaulterror"),
						true);
				logger.log(Level.SEVERE, " Exception while trying to get the Request Template details : ", e);
				// On a load failure a failure message is added to the request, but no forward is
				// returned, so nothing is rendered from here.
				return null;
			}
	    }
	  }
		return null;
	}
	/**
	 * Each list is stored on the request under the attribute name given in the call. All the lists
	 * share one try block, so the first exception stops the remaining ones and is only printed,
	 * never rethrown.
	 */
	private void setChangeTemplateFormValues(ChangeTemplateForm ctf, HttpServletRequest request, AccessTheChange cmAcc) {
		
		try { 		
			 HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().templateDefinition(), request, "templateArrayList");
			 HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().levelDefinition(), request, "levelArrayList");
			 HdServiceDeskUtil.getAsArrayList(cmAcc.getAllStatusDefinition(), request, "wfstatusArrayList",false);
			 HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().modeDefinition(), request, "modeArrayList");
			 HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().categoryDefinition(), request, "categoryArrayList");
			 HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().priorityDefinition(), request, "priorityArrayList");
			 HdServiceDeskUtil.getAsArrayList(SDUtil.urgencyDefinition(), request, "urgencyArrayList");
			 HdServiceDeskUtil.getAsArrayList(SDUtil.impactDefinition(), request, "impactArrayList");
			 HdServiceDeskUtil.getAsArrayList(AccessTheChange.getActiveChangeTypeDefinition(null), request, "changeTypeArrayList");
			 HdServiceDeskUtil.getAsArrayList(cmAcc.getActiveReasonForChangeDetails(null), request, "reasonforchangeArrayList");
			 HdServiceDeskUtil.getAsArrayList(cmAcc.getAllStageDefinition(), request, "wfstageArrayList",false);
			 HdServiceDeskUtil.getAsArrayList(SDUtil.riskDefinition(), request, "riskArrayList"); 
			if(ServiceDeskUtil.getInstance().isMSPLicense()) {
				Long userId = HdServiceDeskUtil.getInstance().getUserId();
				// Under an MSP license the sites come from the account utility for account id 0
				// and the current user; otherwise they come from the plain site definition. Both
				// calls use 0 as the default entry.
				HdServiceDeskUtil.getAsArrayListWithDefault(MSPFactory.getAccountUtil().getSitesForAccounts(new Long[] { 0L }, userId, true), request, "siteArrayList", 0L);
			} else {
				HdServiceDeskUtil.getAsArrayListWithDefault(WorkOrderUtil.getInstance().siteDefinition(), request, "siteArrayList", 0L);
			}
		    Map siteHash  =  HdServiceDeskUtil.getInstance().getAllSite();
			// "ShowSite" is set only when at least one site exists; with no sites the attribute is
			// absent.
			if ((siteHash.size())>0)
				request.setAttribute("ShowSite", "true"); //No I18N
			TreeMap techHash = HdServiceDeskUtil.getInstance().getAllTechnicianAsTree();
			HdServiceDeskUtil.getAsArrayListTM(techHash, request, "technicianArrayList"); //No I18N
			// The change manager choices are the users holding the role id that ChangeTemplateUtil
			// reports.
			LinkedHashMap cmHash = HdServiceDeskUtil.getInstance().getUsersforRole(ChangeTemplateUtil.getInstance().getSDCMRoleID(),request);
			HdServiceDeskUtil.getAsArrayList( cmHash,request,"changemanagerArrayList",false);
			TreeMap qHash = QueueUtil.getInstance().getSiteGroupsAsTree(null);
			// An empty group tree leaves "groupArrayList" unset instead of storing an empty list.
			if(!qHash.isEmpty()){
			HdServiceDeskUtil.getAsArrayListTM(qHash, request, "groupArrayList");
			}
			request.setAttribute("isretrospectiveArrayList",ServiceDeskUtil.getInstance().getYesNoCommonListForm());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the list view data for the "changetemplate" view onto the request; failures are only
	 * logged, so callers carry on without that data.
	 */
	private void getDataForListView(HttpServletRequest request) {
		try {
			HdAdminUtil.getInstance().setCVToRequest("changetemplate", request);
		} catch (Exception dae) {
			logger.log(Level.SEVERE, " Exception while trying to get the template List.", dae); //No I18N
		}
	}
}
