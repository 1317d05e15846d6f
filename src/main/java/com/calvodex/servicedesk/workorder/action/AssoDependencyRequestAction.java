/*
 * Handles a request to make other requests dependents of a given request. The request ID is
 * validated, and the user must hold ModifyRequests and have access to that request. Only when
 * Associate is "true" are the DepWorkorderId values validated, checked for a conflicting
 * dependency group and passed to RequestDependencyUtil. Whether association succeeds, fails or is
 * skipped, the flow ends on the "viewPage" forward with the view list attached; invalid IDs and
 * missing permission go to the error pages instead.
 */
package com.calvodex.servicedesk.workorder.action;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AssoDependencyRequestAction
{

    private Logger logger = Logger.getLogger(AssoDependencyRequestAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String woIdStr = request.getParameter("WorkorderId");
        Long woId = null;
        if (woIdStr != null)
        {
            // A non-numeric ID makes parseLong throw, and that exception leaves execute uncaught.
            woId = Long.parseLong(woIdStr);
        }

        // A missing or invalid request ID skips everything below and goes to the invalid-parameter
        // page at the end.
        if (woId != null && RequestDependencyUtil.getInstance().isValidWorkorderId(new Long[] { woId }, false))
        {

            if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyRequests") || (woId != null && !WorkOrderUtil.getInstance().checkUserAccessPersmission(woId)))
            {
                return mapping.findForward("AuthError");
            }

            request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.requests"));
            String isAssociate = request.getParameter("Associate");
            // When the request already belongs to a dependency group, the cyclic check below is
            // skipped and null is passed as the group ID.
            String depMarking = RequestDependencyUtil.getInstance().getDependentGrpId(woId) != null ? "DependencyMarking" : null;
            if (isAssociate != null && "true".equals(isAssociate))
            {
                String[] depReqIds = request.getParameterValues("DepWorkorderId");
                // A null array from getAsLongArray, or any ID that fails validation, sends the
                // user to the invalid-parameter page before assoDependentRequests is called.
                Long[] depReqIdArray = WorkOrderUtil.getInstance().getAsLongArray(depReqIds);
                if (depReqIdArray == null)
                {
                    return new ActionForward("/jsp/AuthError.jsp?ErrorMsg=sdp.admin.invalidparam");
                }
                else if (!RequestDependencyUtil.getInstance().isValidWorkorderId(depReqIdArray, false))
                {
                    return new ActionForward("/jsp/AuthError.jsp?ErrorMsg=sdp.admin.invalidparam");
                }
                try
                {
                    String depGrpId = null;
                    if (depMarking == null)
                    {
                        // A returned group ID is parsed into a Long for the association call. The
                        // marker "MultiDependencyGroup" stops the association because the
                        // dependents span more than one group.
                        depGrpId = RequestDependencyUtil.getInstance().checkCyclicDependency(depReqIdArray);
                        if (depGrpId != null && "MultiDependencyGroup".equals(depGrpId))
                        {
                            request.setAttribute("operationName", "CyclicDependency");
                            request.setAttribute("operationState", "failure");
                            // Thrown so the catch below logs it at SEVERE. The failure attributes
                            // just set stay on the request for the view page, and no failure
                            // message is added.
                            throw new ServiceDeskException("Multiple dependency groups");
                        }
                    }
                    // new Long parses the group string, so a value that is not a number throws
                    // NumberFormatException, which the generic branch below reports as a failure.
                    RequestDependencyUtil.getInstance().assoDependentRequests(woId, depReqIdArray, (depGrpId != null) ? new Long(depGrpId) : null);
                    HdServiceDeskUtil.getInstance();
                    HdServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.view.dependency.success"));
                }
                catch (Exception e)
                {
                    // Known ServiceDeskExceptions are told apart by message text and only set request
                    // attributes or log. Other exceptions add a localized failure message. Either
                    // way execution goes on to the view page.
                    if (e instanceof ServiceDeskException)
                    {
                        if (e.getMessage().contains("Multiple dependency groups"))
                        {
                            logger.log(Level.SEVERE, "Cannot mark/associate request with multiple dependency groups", e);
                        }
                        else if (e.getMessage().contains("Partial dependency marking"))
                        {
                            request.setAttribute("operationName", "PartialDependencyAssociation");
                            request.setAttribute("operationState", "failure");
                            logger.log(Level.INFO, "Request partially associated with dependent requests", e);
                        }
                        else if (e.getMessage().contains("Partial permission for dependency marking"))
                        {
                            request.setAttribute("operationName", "PartialPermissionForDependencyAssociation");
                            request.setAttribute("operationState", "failure");
                            logger.log(Level.INFO, "As some requests are partially permitted, only partial association happened.", e);
                        }
                        else
                        {
                            logger.log(Level.SEVERE, "Exception while marking dependent requests to request id : " + woIdStr, e);
                            HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.view.dependency.failure"), false);
                        }
                    }
                    else
                    {
                        String message = "Exception while marking dependent requests to request id : " + woIdStr;
                        logger.log(Level.SEVERE, message, e);
                        HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.view.dependency.failure"), false);
                    }
                }
            }

            // Reached after a successful association, after any handled failure, or for a plain
            // view with no Associate flag.
            LinkedHashMap viewList = WorkOrderUtil.getInstance().getViewList();
            request.setAttribute("ViewList", viewList);
            return mapping.findForward("viewPage");
        }
        else
        {
            return new ActionForward("/jsp/AuthError.jsp?ErrorMsg=sdp.admin.invalidparam");
        }
    }
}
