/*
 * Lists the requests linked under a parent request and removes selected links from it. When the
 * form's removeLink value is "Remove Link", it checks the ModifyRequests permission and access to
 * the parent, turns the child ids into Longs and hands them to WorkOrderUtil.removeRequestLink,
 * recording Success or Failure in the "Operation" request attribute. A call marked fromChild gets
 * a small script that sends the parent window to the first child's view, and the response ends
 * there. Otherwise, including right after a removal, it reloads the parent's linked requests and
 * their link comments into request attributes and the form, then forwards to "removeLink".
 */
package com.calvodex.servicedesk.workorder.action;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.workorder.form.RemoveRequestLinkForm;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RemoveRequestLinkAction {
    
    Logger logger = Logger.getLogger(RemoveRequestLinkAction.class.getName());

    /**
     * Returns null when the response body has already been written here; otherwise a forward for
     * the framework to follow.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
       
        RemoveRequestLinkForm rf = (RemoveRequestLinkForm) form;                
        
        // Copied only when present, so a missing parameter leaves the form's existing actionFrom
        // untouched.
        if(request.getParameter("actionFrom")!=null){
            rf.setActionFrom(request.getParameter("actionFrom"));
        }
        
        
        // The match ignores case, and a null removeLink skips straight to the listing branch
        // below.
        if(rf.getRemoveLink()!=null &&  "Remove Link".equalsIgnoreCase(rf.getRemoveLink())){
            
            // The permission check comes before any id is parsed, so an unauthorised caller never
            // reaches the data layer.
            if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyRequests")) {
                return mapping.findForward("AuthError");
            }
            String parentIdStr = rf.getParentId();
            String childIdStr[] = rf.getChildId(); 
            logger.log(Level.FINE,"Child array : {0}, parentId : {1}, removeLink : {2}",new Object[] {childIdStr,parentIdStr,rf.getRemoveLink()});   
            // This parse is outside the try, so a non-numeric parentId throws
            // NumberFormatException out of execute instead of setting Failure.
            Long parentId = new Long(parentIdStr);
            
            if(!WorkOrderUtil.getInstance().checkUserAccessPersmission(parentId)){
                return mapping.findForward("AuthError");
            }
            ArrayList al = new ArrayList();
            // Each child id string becomes a Long in the same order, e.g. {"12","15"} gives [12,
            // 15].
            for(int i =0;i<childIdStr.length;i++){
                al.add(new Long(childIdStr[i]));
            }
            try{
                // The current user's id is passed along with the parent and the list of children
                // to unlink.
                WorkOrderUtil.getInstance().removeRequestLink(parentId,al,ServiceDeskUtil.getInstance().getUserId());
                rf.setParentId(parentIdStr);
                request.setAttribute("Operation", "Success");
                if(request.getParameter("fromChild")!=null){
                    // Redirect the parent window back to the first child request
                    PrintWriter pw = response.getWriter();
                    response.setContentType("text/html");
                    // With an empty child array the writer is still flushed and closed, but no
                    // script is written.
                    if(childIdStr.length>0){
                        String requestId = childIdStr[0];
                        // The id is passed through encodeURL before it is placed inside the
                        // script's URL.
                        pw.print("<script>parent.window.location.href=\"/WorkOrder.do?woMode=viewWO&woID="+XSSEncoder.getInstance().encodeURL(requestId)+"\";</script>");
                    }
                    pw.flush();
                    pw.close();
                    return null;
                }
                
            }
            catch(Exception e){
                // A failed removal only sets Failure and falls through to the listing branch, so
                // the page still shows the current links.
                logger.log(Level.SEVERE, "Exception while removing links.",e);
                request.setAttribute("Operation", "Failure");
            }
            mapping.findForward("removeLink");
        }
        // The listing branch reads parentId from the request parameter rather than the form, and
        // runs on a plain load as well as after a removal.
        String parentIdStr = request.getParameter("parentId");
        
        if(parentIdStr!=null){
                         
            try{
                 Long parentId = new Long(parentIdStr);
                if(!WorkOrderUtil.getInstance().checkUserAccessPersmission(parentId)){
                    return mapping.findForward("AuthError");
                }
                ArrayList al = WorkOrderUtil.getInstance().getLinkedRequests(parentId);
                HashMap linkCommentHash = WorkOrderUtil.getInstance().getLinkCommentsForListView(al);
                rf.setParentId(parentIdStr);
                // The childId and LINKCOMMENTHASH attributes are set only when at least one linked
                // request exists. With none, the view gets neither attribute and the form's
                // childId is left as it was.
                if(al.size()>0){
                    int size = al.size();
                    String childId[] = new String[size];
                    for(int i=0;i<size;i++){
                        childId[i] = al.get(i).toString();
                    }   
                    request.setAttribute("childId", childId);
                    request.setAttribute("LINKCOMMENTHASH", linkCommentHash);
                    rf.setChildId(childId);                
                }
             }
            catch(Exception e){
                logger.log(Level.SEVERE, "Exception while fetching linked requests for : "+parentIdStr,e);
                // Only errors whose message contains "NO WORKORDER WITH ID" send the user to the
                // AuthError page with the invalidparam message. Any other error is logged and the
                // normal forward follows.
                if(e.getMessage().contains("NO WORKORDER WITH ID")){
                    return new ActionForward("/jsp/AuthError.jsp?ErrorMsg=sdp.admin.invalidparam");
                }
            }            
        }
        return mapping.findForward("removeLink");
    }    
}
