/*
 * Builds the list-view query for requests linked to a purchase order. The view name, purchase
 * order ID and operation are resolved from request attributes, request parameters and the view's
 * saved state parameters. They are then written back to the state so later renders of the same
 * view reuse them. The query itself comes from WorkOrderToPurchaseOrderUtil for the logged-in
 * user.
 */
package com.calvodex.servicedesk.workorder.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.utils.WorkOrderToPurchaseOrderUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class POAssociatedWOListViewController extends SDTableRetrieverAction
{
    private static Logger logger = Logger.getLogger(POAssociatedWOListViewController.class.getName());
    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
    {
        HttpServletRequest req = viewCtx.getRequest();
        String globalViewName = "Service_Requests";
        String viewName = (String) viewCtx.getStateParameter("viewName");
        // Without a saved view name, a status of "Open_Requests" (the default when absent) picks
        // "Open_System", and any other status picks "All_Requests".
        if (viewName == null)
        {
            String status = (String) req.getAttribute("status");
            if (status == null)
            {
                status = "Open_Requests";
            }
            if ("Open_Requests".equals(status))
            {
                viewName = "Open_System";
            }
            else
            {
                viewName = "All_Requests";
            }
        }
        Long purchaseOrderID = null;
        purchaseOrderID = (Long) req.getAttribute("purchaseOrderID");
        if(purchaseOrderID == null){
            String poidStr = (String) viewCtx.getStateParameter("purchaseOrderID");
            try{
                // A missing or non-numeric saved ID becomes 0, and IDs of 0 or less are not
                // written back to the state below.
                purchaseOrderID = Long.valueOf(poidStr);
            }catch (Exception ex){
                purchaseOrderID = 0L;
            }
        }
        String operation = (String) req.getAttribute("operation");
        // The literal text "null" counts as no attribute; the request parameter is tried next,
        // then the saved state.
        if(operation == null || "null".equals(operation)){
            operation = req.getParameter("operation");
        }
        if(operation == null){
            operation = (String) viewCtx.getStateParameter("operation");
        }
        viewCtx.setStateParameter("viewName", viewName);
        viewCtx.setStateParameter("globalViewName", globalViewName);
        viewCtx.setStateParameter("operation", operation);
        if(purchaseOrderID > 0){
            viewCtx.setStateParameter("purchaseOrderID", purchaseOrderID.toString());
        }
        Long loggedInUserID = ServiceDeskUtil.getInstance().getUserId();

        SelectQuery poAssociatedReqs = WorkOrderToPurchaseOrderUtil.getInstance().getSelectQueryForPOAssociatedRequests(operation, globalViewName, viewName, loggedInUserID, purchaseOrderID);
        return poAssociatedReqs;
    }
}
