/*
 * Prepares the page that shows purchase orders for one request or associates new ones with it. It
 * fills defaults for the PO status filter, the operation and the request ID from the form or the
 * request parameters, publishes them as request attributes, and works out whether the user may
 * associate POs. The "associate_po" operation needs that right plus edit permission on the request
 * and builds the status filter options. "view_associated_pos" needs only view permission, and a
 * failed check leads to the AuthError forward.
 */
package com.calvodex.servicedesk.workorder.action;

import com.adventnet.servicedesk.utils.HdSDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.WorkOrderToPurchaseOrderUtil;
import com.calvodex.servicedesk.workorder.form.POToWOAssociationListForm;

import java.util.LinkedHashMap;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class POToWOAssociationListAction
{

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Stays null, and is returned as such, when no positive request ID is found or the
        // operation is neither "associate_po" nor "view_associated_pos".
        ActionForward forwardToRet = null;
        POToWOAssociationListForm palForm = (POToWOAssociationListForm) form;
        String status = palForm.getPoStatus();
        if (status == null)
        {
            status = "Open_POs";
            // The default is written back to the form so later readers of the form also see
            // "Open_POs".
            palForm.setPoStatus(status);
        }
        request.setAttribute("poStatus", status);

        String operation = palForm.getOperation();
        if (operation == null)
        {
            operation = request.getParameter("operation");
            if (operation == null)
            {
                operation = "view_associated_pos";
            }
        }
        request.setAttribute("operation", operation);

        Long workOrderID = palForm.getWorkOrderID();
        if (workOrderID == null)
        {
            String woidStr = request.getParameter("workOrderID");
            // An absent or non-numeric parameter leaves the ID null, which skips all the work
            // below.
            try
            {
                workOrderID = Long.valueOf(woidStr);
            }
            catch (Exception e)
            {
            }
        }
        if (workOrderID != null && workOrderID > 0)
        {
            request.setAttribute("workOrderID", workOrderID);
            String isArchiveText = request.getParameter("isArchivedReq");
            if (isArchiveText == null)
            {
                isArchiveText = "false";
            }
            request.setAttribute("isArchivedReq", isArchiveText);
            // Association is offered only on a service desk build or an MSP license, and in either
            // case only while the ServiceCatalog module is enabled. The user also needs both
            // ModifyRequests and ModifyPurchaseOrder.
            boolean isAssociatePOEnabled = (((ServiceDeskUtil.getInstance().isServiceDeskBuild()) || (ServiceDeskUtil.isMSPLicense())) && ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog"));
            boolean isAllowedToAssociatePO = false;
            isAllowedToAssociatePO = isAssociatePOEnabled && HdSDAuthorizationUtil.getInstance().isUserPermitted(request, "ModifyRequests") && HdSDAuthorizationUtil.getInstance().isUserPermitted(request, "ModifyPurchaseOrder");
            request.setAttribute("USER_ALLOWED_TO_ASSOCIATE_PO", isAllowedToAssociatePO);
            ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
            if ("associate_po".equals(operation))
            {
                if (isAllowedToAssociatePO && WorkOrderToPurchaseOrderUtil.getInstance().checkUserPermission(workOrderID, "editWO"))
                {
                    // LinkedHashMap keeps the entries in the order they are put below. The key
                    // order does not follow the option numbers; for example "Approved_POs" uses
                    // option8.
                    LinkedHashMap<String, String> list = new LinkedHashMap<>();
                    String opt1 = bnd.getString("sdp.workorder.wotopo.filter.option1");
                    String opt2 = bnd.getString("sdp.workorder.wotopo.filter.option2");
                    String opt3 = bnd.getString("sdp.workorder.wotopo.filter.option3");
                    String opt4 = bnd.getString("sdp.workorder.wotopo.filter.option4");
                    String opt5 = bnd.getString("sdp.workorder.wotopo.filter.option5");
                    String opt6 = bnd.getString("sdp.workorder.wotopo.filter.option6");
                    String opt7 = bnd.getString("sdp.workorder.wotopo.filter.option7");
                    String opt8 = bnd.getString("sdp.workorder.wotopo.filter.option8");
                    
                    list.put("ALL_POs", opt1);
                    list.put("Open_POs", opt2);
                    list.put("Pending_Approval_POs", opt3);
                    list.put("Approved_POs", opt8);
                    list.put("Ordered_POs", opt6);
                    list.put("PartiallyReceived_POs", opt4);
                    list.put("Received_POs", opt7);
                    list.put("Closed_POs", opt5);
                    ServiceDeskUtil.getAsArrayList(list, request, "filterOpts", false);
                    forwardToRet = mapping.findForward("associatePOsToRequest");
                }
                else
                {
                    // Missing association rights and failed edit permission share one error
                    // message and one return URL.
                    request.setAttribute("ErrorMsg", bnd.getString("sdp.common.operation.autherror"));
                    request.setAttribute("url", "/WOListView.do");
                    forwardToRet = mapping.findForward("AuthError");
                }
            }
            else if ("view_associated_pos".equals(operation))
            {
                if (WorkOrderToPurchaseOrderUtil.getInstance().checkUserPermission(workOrderID, "viewWO"))
                {
                    forwardToRet = mapping.findForward("view_associated_po");
                }
                else
                {
                    request.setAttribute("ErrorMsg", bnd.getString("sdp.common.header.autherror"));
                    request.setAttribute("url", "/WOListView.do");
                    forwardToRet = mapping.findForward("AuthError");
                }
            }
        }
        return forwardToRet;
    }
}
