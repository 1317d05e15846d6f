/*
 * Entry point for listing, or associating, requests against one purchase order. It fills in
 * status, operation and the purchase order id from the form, request attributes or parameters,
 * applying defaults, and writes the first two back into the form when the form lacked them.
 * Association is refused on a canceled order. For a positive id it publishes the id, operation,
 * status and two permission flags as request attributes. A permitted associate_requests goes to
 * associateRequestsToPO; an unpermitted one writes an error text directly. Every other path
 * returns a null forward.
 */
package com.calvodex.servicedesk.workorder.action;

import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.utils.HdSDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.workorder.form.WOToPOAssociationListForm;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WOToPOAssociationListAction {

	

	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception {
		
		ActionForward forwardToRet = null;
		
		WOToPOAssociationListForm wpalForm = (WOToPOAssociationListForm)form;
		
		// Order is form value, then request attribute, then "Open_Requests". The form is updated
		// only when its own value was null.
		String status = wpalForm.getStatus();
        	if (status == null){
               		status = (String)request.getAttribute("status");
               		if(status == null){
                       		status = "Open_Requests";
               		}
               		wpalForm.setStatus(status);
        	}
		// An empty operation counts as missing, and the request parameter is tried before
		// defaulting to "view_associated_requests".
		String operation = wpalForm.getOperation();
        	if(operation == null || "".equals(operation)) {
           		operation = request.getParameter("operation");
                	
			if(operation == null){
                       		operation = "view_associated_requests";
               	 	}
               		wpalForm.setOperation(operation);
        	}
        	
		// A missing or non-numeric purchaseOrderID parameter leaves the id null, which skips every
		// later block and returns null.
		Long purchaseOrderID = wpalForm.getPoid();
        	if (purchaseOrderID == null) {
               		String poidStr = request.getParameter("purchaseOrderID");
               		try {
                       		purchaseOrderID = Long.valueOf(poidStr);
               		} catch (Exception ex) {
                       		purchaseOrderID = null;
               		}
       		}
		
		// This check runs for any non-null id, including zero or negative ones, before the
		// positive-id check below. The status name must equal "Canceled" exactly.
		if(purchaseOrderID!=null){
			
			POUtil putil = new POUtil();
	        	String currentStatusName = putil.getPurchaseOrderStatus(purchaseOrderID);  
			
			if ("Canceled".equals(currentStatusName) && "associate_requests".equals(operation)) {
            		
				ResourceBundle bnd= ResourcesUtil.getInstance().getResourceBundle(request);
                		request.setAttribute("ErrorMsg" ,bnd.getString("sdp.purchase.status.canceled.information"));
                		return mapping.findForward("AuthError");
        		}
		}
        	if (purchaseOrderID != null && purchaseOrderID > 0L){

               		request.setAttribute("purchaseOrderID", purchaseOrderID);
               		request.setAttribute("operation", operation);
               		request.setAttribute("status",status);
               
               		// The request tab needs a service desk build or MSP licence, plus the
               		// ServiceCatalog module. Association additionally needs both the
               		// ModifyRequests and ModifyPurchaseOrder permissions.
               		boolean isEnableReqTab = (ServiceDeskUtil.getInstance().isServiceDeskBuild() || ServiceDeskUtil.isMSPLicense())
                       		&& ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog");
               		
			boolean isAllowedToAssociateReq = false;
               		
			isAllowedToAssociateReq = isEnableReqTab && HdSDAuthorizationUtil.getInstance().isUserPermitted(request, "ModifyRequests") && HdSDAuthorizationUtil.getInstance().isUserPermitted(request, "ModifyPurchaseOrder");
               		request.setAttribute("ASSOCIATE_REQ", isAllowedToAssociateReq);
               		request.setAttribute("ENABLE_REQ_TAB", isEnableReqTab);

               		ResourceBundle bnd= ResourcesUtil.getInstance().getResourceBundle(request);
              		if("associate_requests".equals(operation)){
                       		if(isAllowedToAssociateReq){
                               			// LinkedHashMap keeps insertion order, so the All_Requests
                               			// option stays ahead of Open_Requests when handed to
                               			// getAsArrayList under the name filterOpts.
                               			LinkedHashMap<String,String> list = new LinkedHashMap<String,String>();
						
					 	String opt1 = bnd.getString("sdp.purchase.order.wotopo.filter.option1");
                               		String opt2 = bnd.getString("sdp.purchase.order.wotopo.filter.option2");
                               		list.put("All_Requests",opt1);
                              	 	list.put("Open_Requests",opt2);
                               		ServiceDeskUtil.getAsArrayList(list, request, "filterOpts",false);
                               		forwardToRet = mapping.findForward("associateRequestsToPO");
                       		}else{
                               			// Unpermitted association writes the localized autherror
                               			// text as UTF-8 HTML and ignores any IOException. The
                               			// writer is closed in finally whenever it was obtained,
                               			// and forwardToRet stays null because the response is
                               			// already written.
                               			PrintWriter pout = null;
                               		try{
                               			response.setContentType( "text/html" );
                               			response.setCharacterEncoding( "UTF-8" );
                               			pout = response.getWriter();
                               			pout.println(bnd.getString("sdp.common.operation.autherror"));
                       		 	}catch(IOException eoi){
                       		 	}finally{
                               			if(pout != null){
                                       			pout.close();
                               			}
                       			}
                       		}
                	}
        	}
		return forwardToRet;
    }
}
