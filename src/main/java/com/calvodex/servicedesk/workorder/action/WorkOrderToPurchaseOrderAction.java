/*
 * Links or unlinks work orders and purchase orders for an HTTP request and reports the outcome as
 * a small XML document. The request is first gated on build or license type, on the ServiceCatalog
 * module being enabled, and on two user permissions; failing any of these forwards to "AuthError".
 * The "operation" parameter then selects one of four WorkOrderToPurchaseOrderUtil calls. Each
 * call's outcome is written through sendResponse as status 200 (success), 300 (the util returned
 * false) or 500 (an exception or an unknown operation).
 */
package com.calvodex.servicedesk.workorder.action;

import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.HdSDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.WorkOrderToPurchaseOrderUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WorkOrderToPurchaseOrderAction 

{
	
  private static Logger logger = Logger.getLogger(WorkOrderToPurchaseOrderAction.class.getName());
 
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    throws Exception
  {
	HdSDAuthorizationUtil sdAuthUtil = new HdSDAuthorizationUtil();
	POUtil putil = new POUtil();
	ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
	// The feature applies only to a service desk build or an MSP license, and in either case only
	// when the ServiceCatalog module is enabled.
	boolean isAssociatePOEnabled = (ServiceDeskUtil.getInstance().isServiceDeskBuild() || ServiceDeskUtil.isMSPLicense()) && ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog");
	boolean isAllowedToAssociatePO = false;
	
	// The user needs both ModifyRequests and ModifyPurchaseOrder; lacking either one takes the
	// AuthError forward below, without an ErrorMsg attribute.
	isAllowedToAssociatePO = isAssociatePOEnabled && sdAuthUtil.isUserPermitted(request, "ModifyRequests") && sdAuthUtil.isUserPermitted(request, "ModifyPurchaseOrder");
	
	if(!isAssociatePOEnabled || !isAllowedToAssociatePO)
	{
		return mapping.findForward("AuthError");
	}
	
    // A missing or unrecognised operation falls through to the final else and produces status 500.
    String operation = request.getParameter("operation");
    if("associate_requests".equals(operation)){

      String purchaseOrderIDStr = request.getParameter("purchaseOrderID");
      
      // Long.valueOf runs outside any try block, so a missing or non-numeric purchaseOrderID
      // throws out of execute instead of producing an XML status.
      String currentStatusName = putil.getPurchaseOrderStatus(Long.valueOf(purchaseOrderIDStr));
      // Work orders cannot be attached to a canceled purchase order: a localized message is set
      // and the AuthError forward is returned in place of the XML body.
      if("Canceled".equals(currentStatusName))
      {
    	  request.setAttribute("ErrorMsg",bnd.getString("sdp.purchase.status.canceled.information"));
    	  return mapping.findForward("AuthError");
      }
      
      // For this operation the checked boxes carry work order IDs; getParameterValues returns null
      // when no box was sent, and the array is passed to the util unchanged.
      String [] workOrderIDs = request.getParameterValues("checkbox");
      
      String woids ="";
      try {
	      for(int i=0;i<workOrderIDs.length;i++){
	    	  woids  = woids+" "+workOrderIDs[i];
	      }
      }
      catch(Exception ex)
      {
    	  ex.printStackTrace();
      }
      try{
    	  // The outcome maps to the XML status: true gives 200 and false gives 300; an exception
    	  // from the util gives 500 through the catch below.
    	  boolean isSuccess = WorkOrderToPurchaseOrderUtil.getInstance().associateWorkOrdersToPurchaseOrder(workOrderIDs, purchaseOrderIDStr);
    	  if(isSuccess)
    	  {
    		  logger.log(Level.INFO,"Associated service requests to PO successfully");
    		  sendResponse(response, 200);
    	  }
    	  else
    	  {
    		  logger.log(Level.INFO,"Failed to Associate service requests to PO");
    		  sendResponse(response, 300);
    	  }
      }catch(Exception ex)
      {
    	  ex.printStackTrace();
    	  sendResponse(response, 500);
      }
    }
    else if("detach_requests".equals(operation)){

    	String purchaseOrderIDStr = request.getParameter("purchaseOrderID");
        
        // Detaching applies the same canceled-order check as associating, so a canceled purchase
        // order can neither gain nor lose work orders here.
        String currentStatusName = putil.getPurchaseOrderStatus(Long.valueOf(purchaseOrderIDStr));
        if("Canceled".equals(currentStatusName))
        {
      	  request.setAttribute("ErrorMsg",bnd.getString("sdp.purchase.status.canceled.information"));
      	  return mapping.findForward("AuthError");
        }
        
        String [] workOrderIDs = request.getParameterValues("checkbox");
        
        String woids ="";
        try {
	        for(int i=0;i<workOrderIDs.length;i++){
	      	  woids  = woids+" "+workOrderIDs[i];
	        }
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        }
        try{
      	  boolean isSuccess = WorkOrderToPurchaseOrderUtil.getInstance().detachWorkOrdersFromPurchaseOrder(workOrderIDs, purchaseOrderIDStr);
      	  if(isSuccess)
      	  {
      		  logger.log(Level.INFO,"Detached service requests to PO successfully");
      		sendResponse(response, 200);
      	  }
      	  else
      	  {
      		  logger.log(Level.INFO,"Failed to Detach service requests from PO");
      		sendResponse(response, 300);
      	  }
        }catch(Exception ex)
        {
      	  sendResponse(response, 500);
        }
      }
    else if("associate_po".equals(operation)){

	    // In the two purchase-order-side operations the roles are reversed: the checkboxes carry
	    // purchase order IDs and a single workOrderID names the target, and no canceled-status
	    // check is made.
	    String []purchaseOrderIDs = request.getParameterValues("checkbox");
	    String workOrderIDStr = request.getParameter("workOrderID");
	    String poids ="";
	    try {
	    	    for(int i=0;i<purchaseOrderIDs.length;i++){
	    	    	poids  = poids+" "+purchaseOrderIDs[i];
	    	}
	    }
	    catch(Exception ex)
	    {
	      	  ex.printStackTrace();
	    }
	    try{
	      boolean isSuccess = WorkOrderToPurchaseOrderUtil.getInstance().associatePurchaseOrdersToWorkOrder(purchaseOrderIDs, workOrderIDStr);
	      if(isSuccess)
	      {
	    	  logger.log(Level.INFO,"Associated POs to service request successfully");
	    	  sendResponse(response, 200);
	      }
	      else
	      {
	    	  logger.log(Level.INFO,"Failed to Associate POs to service request");
	    	  sendResponse(response, 300);
	      }
	    }catch(Exception ex)
	    {
	    	sendResponse(response, 500);
	    }
  	}
    
    else if("detach_po".equals(operation)){

	    String []purchaseOrderIDs = request.getParameterValues("checkbox");
	    String workOrderIDStr = request.getParameter("workOrderID");
	    
	    AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance(); 
	    String poids ="";
	    try {
	    	    for(int i=0;i<purchaseOrderIDs.length;i++){
	    	    	poids  = poids+" "+purchaseOrderIDs[i];
	    	}
	    }
	    catch(Exception ex)
	    {
	      	  ex.printStackTrace();
	    }
	    try{
	      // Unlike the associate call, this util method takes the work order ID first and the
	      // purchase order IDs second.
	      boolean isSuccess = WorkOrderToPurchaseOrderUtil.getInstance().detachPurchaseOrdersFromWorkOrder(workOrderIDStr, purchaseOrderIDs);
	      if(isSuccess)
	      {
	    	  logger.log(Level.INFO,"Detached POs from service request successfully");
	    	  sendResponse(response, 200);
	      }
	      else
	      {
	    	  logger.log(Level.INFO,"Failed to Detach POs from service request");
	    	  sendResponse(response, 300);
	      }
	    }catch(Exception ex)
	    {
	    	sendResponse(response, 500);
	    }
  	}
    
    else
    {
    	sendResponse(response, 500);
    }
  
    // Reached after every XML outcome has been written; only the authorization and canceled-order
    // paths return a forward.
    return null;
  }
 
  /**
   * Writes "<result><status>N</status></result>" as a UTF-8 XML attachment named response.xml; for
   * example, statusCode 300 yields "<result><status>300</status></result>". An IOException is
   * printed and swallowed, and the writer is closed in the finally block.
   */
  private void sendResponse(HttpServletResponse response, int statusCode){
		PrintWriter pout = null;
		try{
			response.setContentType("text/xml");
			// The encoding is set before getWriter, as the servlet API requires for it to affect
			// the writer that is returned.
			response.setCharacterEncoding("UTF-8");
			response.setHeader("Content-disposition","attachment; filename=response.xml");
			pout = response.getWriter();
			if(pout != null){
				pout.print("<result>");
				pout.print("<status>"+statusCode+"</status>");
				pout.print("</result>");
			}
			
		}catch(IOException e){
			e.printStackTrace();
		}finally{
			if(pout != null)
				pout.close();
		}
	}

}
