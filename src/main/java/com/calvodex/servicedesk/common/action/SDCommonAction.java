/*
 * Answers an asynchronous uniqueness check: for action=checkUniqueExists it verifies that the user
 * may view the projects tab, then writes an XML reply telling whether a value already exists for
 * an attribute.
 */
package com.calvodex.servicedesk.common.action;

import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDInputValidations;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SDCommonAction
{
	public ActionForward execute (ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String action = request.getParameter("action"); //No i18N
		if("checkUniqueExists".equals(action))//No i18N
		{
			// Users without projects-tab permission, and any failure while checking, are sent to
			// the AuthError forward.
			if(!ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab())
			{
				return mapping.findForward("AuthError"); //No i18N
			}
			try
			{
				checkUniqueValueExists(request, response);
			}
			catch(Exception ex)
			{
				return mapping.findForward("AuthError"); //No i18N
			}
		}
		// Null is returned after a successful check because the reply has already been written,
		// and for any other action nothing is done.
		return null;
		
	}
	private void checkUniqueValueExists(HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		String attrName = req.getParameter("attrName"); //No i18N
		String attrValue = req.getParameter("attrValue"); //No i18N
		
		res.setContentType("text/xml"); //No i18N
	    res.setCharacterEncoding("UTF-8");//No i18N
	    PrintWriter pout = res.getWriter();
	    pout.println("<result>"); //No i18N
	    // The reply body is result wrapping is_exists, which holds what SDInputValidations returns
	    // for attrName and attrValue with a null third argument.
	    pout.println("<is_exists>"+SDInputValidations.getInstance().checkUniqueValueExists(attrName, attrValue, null)+"</is_exists>"); //No i18N
	    pout.println("</result>"); //No i18N
	    pout.close();
	}
}
