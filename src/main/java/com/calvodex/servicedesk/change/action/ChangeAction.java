/*
 * Serves a servlet request that opens a change for approval. It first checks that the change
 * module is enabled. It then works out whether the caller is a session user or a non-login caller,
 * who is known by the USERID and KEY parameters. Next it either redirects to a UI page or, for
 * mode takeAction, checks approval permission and forwards to the takeAction view. Every failure
 * inside the main try is caught and becomes an ErrorMsg request attribute plus the AuthError
 * forward. The message is chosen by the ServiceDeskException error code or by the exception
 * message. The thread-local skip-validation flag is cleared in the finally block on every exit
 * from that try.
 */
package com.calvodex.servicedesk.change.action;

import com.adventnet.servicedesk.ResultObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ChangeAction
{

	private static Logger logger=Logger.getLogger(ChangeAction.class.getName());
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	  {

		// The bundle is resolved from the request and used for every ErrorMsg below, including the
		// license error that is returned before any session or parameter is read.
		ResourceBundle bnd=ResourcesUtil.getInstance().getResourceBundle(request);
		// When the change module is off, the request stops here with an empty module attribute and
		// the AuthError forward.
		if (!HdServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))
		{
			request.setAttribute("ErrorMsg", bnd.getString("sdp.change.license.error"));
			request.setAttribute("module","");
			return mapping.findForward("AuthError");
		}

	    String mode = null; //NO I18N
	    String changeId = null;
	    Long chgIdL = null;
	    // A null session userID marks a non-login request; the user id and key then come from the
	    // USERID and KEY parameters instead.
	    Long userID=(Long)request.getSession().getAttribute("userID");
	    String nonLoginKey=null;
	    AccessTheChange cmAcc=AccessTheChange.getInstance();
	    if(userID==null) // Checking whether it is a Non-Login Request or not
	    {
	    	// USERID is parsed outside the main try, so a missing or non-numeric value throws
	    	// NumberFormatException out of execute instead of reaching the AuthError handling.
	    	userID=new Long(request.getParameter("USERID")); //NO I18N
			nonLoginKey=request.getParameter("KEY"); //NO I18N
			if((userID==null || userID.equals("")) && (nonLoginKey==null ||nonLoginKey.equals(""))) //NO I18N
			{
				throw new Exception("Non Login Request: Key or UserId is null"); //NO I18N
			}
	    }

    	try
    	{
	    	// CHANGEID is optional here and chgIdL stays null when it is absent; a non-numeric
	    	// value is rethrown with error code 50000, which the catch block maps to the invalid
	    	// change id message.
	    	changeId = request.getParameter("CHANGEID"); //NO I18N
	    	try
	    	{
	    		if (changeId!=null)
	    		{
	    			chgIdL = new Long(changeId);
	    		}
	    	}
	    	catch(NumberFormatException ex)
	    	{
	    		ServiceDeskException sde = new ServiceDeskException("Exception while trying to parse changeId to long. Invalid changeId : "+changeId);
	    		sde.setErrorCode(50000);
	    		throw sde;
	    	}
	    	mode = request.getParameter("mode"); //NO I18N

	    	try //Login requests and non-login requests that require login are redirected to the respective landing page
        	{
        		String urlRedirect=null;
                // The RequiresLogin flag of ApprovalAction decides the route. A non-login key with
                // the flag false leaves urlRedirect unset and falls through to the takeAction
                // handling below. Every other case returns a redirect.
                if(nonLoginKey!=null && !nonLoginKey.equals("")  && !Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin", "ApprovalAction"))) //Nonlogin Request, But No OTP //NO I18N
                {
                }
                else //Login Request//Nonlogin Request with OTP=true
                {
                    // Non-login caller with login required: redirected to the print view in an
                    // external frame, carrying the approval_level_id and approval_id request
                    // parameters along.
                    if(nonLoginKey!=null && !nonLoginKey.equals("") && Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin", "ApprovalAction")))
                    {
                        String approvalLevelId = request.getParameter("approval_level_id");
                        String approvalId = request.getParameter("approval_id");

                        urlRedirect = "../ui/print?entity_id="+changeId+"&module=change&externalframe=true&approvals_level="+approvalLevelId+"&approval="+approvalId; //NO I18N
                    }
                    else  // Login request
                     {
                        // Logged-in caller, for example CHANGEID=42, is redirected to
                        // /ui/changes?entity_id=42&mode=detail.
                        urlRedirect = "/ui/changes?entity_id="+ changeId + "&mode=detail";   //NO I18N
                     } 

            		ActionForward fwd = new ActionForward(urlRedirect);
            		fwd.setRedirect(true);
            		return fwd;
                 }	
        	}
        	catch(Exception ex)
        	{
        		// A failure while building the redirect is only logged, and processing continues
        		// with the takeAction path.
        		logger.log(Level.INFO, "Exception occurs while redirecting non login url to Authenticated servlet ## {0}",ex);
        	}

        	HashMap keyVals= populateToHashMap(request,bnd); //request parameters, used for logging
        	keyVals.remove("KEY"); //the non-login key is not written to the log
	    	logger.log(Level.FINE, "For change id "+changeId+"  the user id : "+userID+" doing operation (mode ) "+mode+" with the values Passed"+keyVals);

	    	// Only mode takeAction with a change id reaches the approval view; any other mode goes
	    	// to the ChangeList forward.
	    	if(mode.equals("takeAction") && changeId!=null) //NO I18N
	    	{
	    		// Validation is skipped for this thread while the approval view is prepared; the
	    		// finally block resets the flag on every exit, including failures.
	    		MDHThreadLocal.setUserSkipValidation(true);

	    		String stageId = request.getParameter("stageId"); //NO I18N
	    		// The string "null" counts as a missing key. The exception message is matched
	    		// exactly in the catch block and shown without localisation.
	    		if (ServiceDeskUtil.getInstance().getUserId()==null && (nonLoginKey == null || "null".equals(nonLoginKey)))
	    		{
	    			throw new RuntimeException("Key not matched with userid");
	    		}
	            // stageId must be numeric, otherwise parseLong throws and the generic server error
	            // is shown; a false permission result raises 50009, which the catch block maps to
	            // access denied.
	            boolean isAuthorized = AccessTheChange.getInstance().checkApprovalViewPermission(Long.parseLong(changeId),userID, Long.parseLong(stageId),nonLoginKey);
	            if(!isAuthorized)
	            {
	            	ServiceDeskException sde = new ServiceDeskException();
	            	sde.setErrorCode(50009);
	            	throw sde;
	            }

	            // The role map is put on the request only when non-null, so the view must handle
	            // an absent ROLEVSUSERS attribute.
	            HashMap<Long, ArrayList> roleVsUsers = cmAcc.getChangeRoles(chgIdL);

				if (roleVsUsers != null)
				{
					request.setAttribute("ROLEVSUSERS",roleVsUsers); //NO I18N
				}

				logger.log(Level.FINE, "Roles  "+changeId+":: "+roleVsUsers); //NO I18N

				// Before forwarding, a cookie for this change's inline images is written to the
				// response.
				InlineImageUtil.setCookieForNonLoginImageAccess(response, "Change", chgIdL); //NO I18N
	    		return mapping.findForward("takeAction");
	    	}
	    	else
	    	{
	    		return mapping.findForward("ChangeList");
	    	}
	    }
	    catch(Exception e)
	    {
	    	request.setAttribute("module","Change");	//NO I18N
	    	
	    	String msg = e.getMessage();
	    	e.printStackTrace();
	    	// Only an exact ServiceDeskException is mapped by error code, because the class is
	    	// compared with equals and a subclass falls to the else branch. Each known code picks
	    	// its own bundle key; an unknown code gets the generic admin message.
	    	if(e.getClass().equals(ServiceDeskException.class)) // No I18N
	    	{
	    		logger.log(Level.WARNING, "{0} :: Exception: Change ID {1} operation :{2} by user {3}", //NO I18N
	    				new Object[]{msg, changeId, mode, userID});
	    		int errCode = ((ServiceDeskException)e).getErrorCode();
	    		if(errCode == 50000)
	    		{
	    			request.setAttribute("ErrorMsg", bnd.getString("sdp.change.invalidchangeid.error"));
	    		}
	    		else if(errCode == 50001)
	    		{
	    			request.setAttribute("ErrorMsg", bnd.getString("sdp.changedetails.comments.emptyalert"));
	    		}
	    		else if(errCode == 50008) {
					// For 50008, the roleVsUsers attribute of the exception's result object fills
					// the message parameter. The text is set as both DisplayErrorMsg and ErrorMsg.
					ResultObject rObj = ((ServiceDeskException) e).getResultObj();
					String[] params = new String[] { rObj.getAttribute("roleVsUsers") };
					SDResourceBundle sBnd = new SDResourceBundle(request);
					String ErrorMessage = sBnd.getString("sdp.change.role.cannot.assign", params);
					request.setAttribute("DisplayErrorMsg", ErrorMessage); //NO I18N
					request.setAttribute("ErrorMsg", ErrorMessage); //NO I18N
				}
	    		else if(errCode == 50009)
	    		{
	    			request.setAttribute("ErrorMsg", bnd.getString("sdp.change.error.accessdenied"));
				}
				else if (errCode == 50013) {
					request.setAttribute("ErrorMsg", bnd.getString("change.invalidid.portal.error"));
	    		}
	    		else
	    		{
	    			request.setAttribute("ErrorMsg", bnd.getString("sdp.common.server.error.contact.admin"));
	    		}
	    	}
	    	else
	    	{
	    		logger.log(Level.SEVERE, " Exception: Change ID {0} operation :{1} by user {2} message: {3}", //NO I18N
	    				new Object[]{changeId, mode, userID,e});
	    		// Other exceptions are matched by message. Any message containing ECODE gets the
	    		// stage no-permission text. The exact key-mismatch text thrown above is passed
	    		// through as is. Everything else, including a null message, gets the generic
	    		// error.
	    		if((msg !=null) && (msg.indexOf("ECODE")!= -1))
	    		{
	    			request.setAttribute("ErrorMsg", bnd.getString("sdp.change.stage.nopermission.foroperation"));
	    		}
	    		else if("Key not matched with userid".equals(msg))
	    		{
	    			request.setAttribute("ErrorMsg","Key not matched with userid"); //no i18n
	    		}
	    		else
	    		{
	    			request.setAttribute("ErrorMsg", bnd.getString("sdp.common.server.error.contact.admin"));
	    		}
	    	}

	    	return mapping.findForward("AuthError");
	    }
	    finally
	    {
	    	// Runs on every return from the try, including the redirect and ChangeList paths that
	    	// never set the flag.
	    	MDHThreadLocal.setUserSkipValidation(false);
	    }
	  }

	/**
	 * Copies every request parameter into a map used only for the debug log. Attachment, service
	 * and asset keys keep all values, but ASSETID is split on commas from its first value and
	 * skipped when blank; STATUSCOMMENTS becomes null when blank, and other keys keep only their
	 * first value. For example ASSETID=3,7 gives ASSETID mapped to the array [3, 7].
	 */
	private HashMap populateToHashMap(HttpServletRequest request,ResourceBundle bnd)
	{
		HashMap hm = new HashMap();
		Enumeration<String> en=request.getParameterNames();
		while(en.hasMoreElements())
		{
			String key = en.nextElement();
			if(key.equals("SERVICEID") || key.equals("ASSETID") || key.equals("attach") || key.equals("attSize") || key.equals("att_desc") || key.equals("toBeDeleted") || key.equals("INLINEIMAGES") || key.equals("attId"))
			{
				if(key.equals("ASSETID"))
				{
					if(request.getParameter(key)!=null&&(!"".equals(request.getParameter(key))))
					{
						hm.put(key, (request.getParameter(key)).split(","));
					}
				}
				else
				{
					hm.put(key, request.getParameterValues(key));
				}
			}
			else if(key.equals("STATUSCOMMENTS"))
			{
				String val = request.getParameter(key);
				if(val == null || val.trim().equals(""))
				{
					hm.put(key, null);
				}
				else
					hm.put(key, val);
			}
			else
			{
				hm.put(key, request.getParameter(key));
			}
		}
		return hm;
	}
 }
