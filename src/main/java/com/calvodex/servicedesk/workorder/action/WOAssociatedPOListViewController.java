/*
 * Builds the select query behind a list view of purchase orders tied to a work order. It resolves
 * poStatus, workOrderID, operation and isArchivedReq from view state, request attributes and
 * request parameters, then writes them back into the view state so later retrievals of the same
 * view can fall back on them. It asks WorkOrderToPurchaseOrderUtil for the query and returns null
 * when operation is "view_associated_pos" or the build fails.
 */
package com.calvodex.servicedesk.workorder.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;
import com.calvodex.servicedesk.utils.WorkOrderToPurchaseOrderUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WOAssociatedPOListViewController extends SDTableRetrieverAction {

	private static Logger logger = Logger.getLogger(WOAssociatedPOListViewController.class.getName());
	
    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        HttpServletRequest req = viewCtx.getRequest();
                // Order is view state, then request attribute, then the default "ALL_POs".
                String poStatus = null;
                poStatus = (String) viewCtx.getStateParameter("poStatus");
                
                if (poStatus == null){
                        poStatus = (String)req.getAttribute("poStatus");
                        if(poStatus == null){
                        	poStatus = "ALL_POs";
                        }
                }
                
                // The lookup order here is the request attribute first, then the view state
                // string. A missing or unparseable value becomes 0L; for example, state "abc"
                // makes Long.valueOf throw and gives 0.
                Long workOrderID = null;
                workOrderID = (Long) req.getAttribute("workOrderID");
                if (workOrderID == null){
                	String woidStr = (String)viewCtx.getStateParameter("workOrderID");
                	try{
                		workOrderID = Long.valueOf(woidStr);
                	}catch (Exception ex){
                		workOrderID = 0L;
                	}
                }
               
                // Attribute, then parameter, then view state; operation can still end up null.
                String operation = (String) req.getAttribute("operation");
                if(operation == null){
                        operation = req.getParameter("operation");
                        if(operation == null) {
                                operation = (String)viewCtx.getStateParameter("operation");
                        }
                }
                
                String isArchiveText = (String) req.getAttribute("isArchivedReq");
                if(isArchiveText == null){
                	isArchiveText = req.getParameter("isArchivedReq");
                    if(isArchiveText == null) {
                    	isArchiveText = (String) viewCtx.getStateParameter("isArchivedReq");
                    }
                }
                // Boolean.valueOf(String) is true only for "true" in any case; null or any other
                // text gives false.
                boolean isArchivedReq = Boolean.valueOf(isArchiveText);
                
                // Only a positive id is stored back, so the 0L fallback never replaces an id
                // already kept in view state.
                if(workOrderID > 0L) {
                	viewCtx.setStateParameter("workOrderID", workOrderID.toString());
                }
                // These three are stored unconditionally, including null values.
                viewCtx.setStateParameter("poStatus", poStatus);
                viewCtx.setStateParameter("operation",operation);
                viewCtx.setStateParameter("isArchivedReq", isArchiveText);
                
                SelectQuery woAssociatedPOs = null;
                // Any exception is swallowed and null is returned. That includes the
                // NullPointerException a null operation causes at equals.
                try {

                    if(!operation.equals("view_associated_pos")) {
                            woAssociatedPOs = WorkOrderToPurchaseOrderUtil.getInstance().getSelectQueryForWOAssociatedPurchaseOrders(operation,poStatus,workOrderID,isArchivedReq);
                    }

                } catch (Exception e) {
                }
                return woAssociatedPOs;
    }

    
}
