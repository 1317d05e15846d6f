/*
 * Servlet filter that decides which account a request acts for under an MSP license and keeps that
 * account in a thread local while the rest of the chain runs. Staff users choose the account by
 * ACCOUNTID parameter, header or cookie, while requesters are tied to their own account. A
 * non-zero account the user isn't authorized for gets the error page, unless
 * skipAccountFilterValidation lets the request through. The finally block stores the account,
 * echoes it as an ACCOUNTID cookie for non-REST calls, runs the chain unless the request was
 * forwarded, and clears the thread locals afterwards. Without an MSP license the request simply
 * passes through, and the change thread local is reset.
 */
package com.calvodex.servicedesk.common.filter;

import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class AccountFilter implements Filter
{
	private static Logger logger = Logger.getLogger(AccountFilter.class.getName());
	
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		HttpServletRequest httprequest = (HttpServletRequest) request;
		HttpServletResponse httpresponse = (HttpServletResponse) response;
		Long userID = null;
		// Account 0 is the fallback: it is used when no user is known or no source yields an id,
		// and it bypasses the authorization check below.
		String accId = "0";
		boolean forwardedToAuthError = false;
		boolean accIdFromRequest = false;
		// Pure REST calls never read the ACCOUNTID cookie and never receive it.
		boolean isRestAPIcall = MDHSettings.getInstance().isPureRestAPICall(httprequest);
		if(ServiceDeskUtil.isMSPLicense())
		{
			try
			{
				userID = ServiceDeskUtil.getInstance().getUserId();
				String requestURI = httprequest.getRequestURI();
				Long userAccountID = userID==null?null:MSPFactory.getAccountUtil().getRequesterAccount(userID);
				
				logger.info("Default accId value is used for Non-login APIs");

				if (userID != null)
				{
					// Any user whose type is not Requester picks the account: the parameter wins
					// over the header, and the header over the cookie.
					if (!"Requester".equals(ServiceDeskUtil.getInstance().getUserType()))
					{
						// Marks the id as caller-supplied, so that on an exception the catch block
						// falls back to 0 instead of keeping it.
						accIdFromRequest = true;
						if (httprequest.getParameter("ACCOUNTID") != null)
						{
							accId = httprequest.getParameter("ACCOUNTID");
						}
						else if(httprequest.getHeader("ACCOUNTID") != null)
						{
							accId = httprequest.getHeader("ACCOUNTID");
						}
						else if(!isRestAPIcall)
						{
							accId = getCookieValue(httprequest, "ACCOUNTID");
						}
					}
					else
					{
						try 
				      	{
							// Project API calls for associated changes or requests, e.g.
							// /api/v3/projects/3/associated_changes, keep account 0. Other
							// requester calls use the requester's own account, and a requester
							// without one gets null, which becomes 0 below.
							if (requestURI != null && requestURI.startsWith("/api/v3/projects") && (requestURI.indexOf("associated_changes") > 0 || requestURI.indexOf("associated_requests") > 0)) {
								// Nothing to do
							} else {
								accId = userAccountID == null ? null : String.valueOf(userAccountID);
							}
					    } 
						catch (Exception ex) 
					    {
							
					    	accId = "0";
					    }
					}
				}

				if(accId == null)
				{
					accId = "0";
				}

				// The returns in this block only leave the try: the finally block still runs,
				// stores the account and passes the request on, including when the skip check
				// allows an unauthorized account.
				if(!"0".equals(accId) && !MSPFactory.getAccountUtil().isUserAuthorizedForAccount(accId))
				{
					if(!skipAccountFilterValidation(userAccountID,requestURI,httprequest))
					{
						// Forwarding answers the request with the error page; the flag stops the
						// finally block from also running the chain.
						RequestDispatcher dispatch = request.getRequestDispatcher("/jsp/AuthError.jsp");
						dispatch.forward(httprequest, httpresponse);
						forwardedToAuthError = true;
					}	
					else
					{
						return;
					}
				}
				else
				{
					return;
				}
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE,"Exception while setting accountid in threadlocal {0}",e);
				if(accIdFromRequest)
				{
					accId = "0";
				}
			}
			finally
			{
				// The account stored here also becomes the cookie value; maxAge -1 keeps the
				// cookie only for the browser session.
				AccountThreadLocal.setAccountId(Long.valueOf(accId));
				if(!isRestAPIcall)
				{
					Cookie cookie = new Cookie("ACCOUNTID",AccountThreadLocal.getAccountId().toString());
					cookie.setPath("/");
					cookie.setMaxAge(-1);
					httpresponse.addCookie(cookie);
				}
				logger.log(Level.INFO, "ACCOUNTID :" + AccountThreadLocal.getAccountId());
				// An unauthorized request has already been answered with the error page
				if(!forwardedToAuthError)
				{
					chain.doFilter(request, response);
				}
				// Cleared after the chain, so that the thread's next request starts with no
				// account or change data left over.
				AccountThreadLocal.remove();
				ChangeManagementUtil.getInstance().resetThreadLocal();
			}
		}

		else
		{
			try
			{
				chain.doFilter(request, response);
			}
			finally
			{
				// The change rows the request read go with it, so the thread's next request reads its own
				ChangeManagementUtil.getInstance().resetThreadLocal();
			}
		}
	}

	/**
	 * Returns the value of the first cookie with the given name whose value isn't the literal text
	 * undefined, or null when there is none; doFilter then turns null into account 0.
	 */
	private String getCookieValue(HttpServletRequest request, String cookieName)
	{
		if (request == null || cookieName == null)
		{
			return null;
		}
		Cookie[] cookies = request.getCookies();
		if (cookies == null)
		{
			return null;
		}
		for (Cookie obj : cookies)
		{
			if (cookieName.equals(obj.getName()) && !"undefined".equals(obj.getValue()))
			{
				return obj.getValue();
			}
		}
		return null;
	}

	public void destroy()
	{

	}

	public void init(FilterConfig filterConfig) throws javax.servlet.ServletException
	{

	}
	
	/**
	 * Both patterns are used with matches(), so the whole URI must fit. /api/v3/changes/5 matches
	 * the first through its trailing .*, while the second accepts only /api/v3/worklogs,
	 * /api/v3/worklogs/summary and /api/v3/worklogs/metainfo.
	 */
	private static Pattern authExclusionPattern = Pattern.compile("/api/v3/(projects|changes|operational_hours|holidays|chats|user_notifications|personalizations|backup_approvers/backup_user).*");
	private static Pattern worklogExclusionPattern = Pattern.compile("/api/v3/worklogs(/(summary|metainfo))?");
	/**
	 * Skips account validation for users of the MSP organization on the excluded
	 * API paths, and on the worklog APIs when input_data asks for a project or
	 * milestone timesheet.
	 */
	private boolean skipAccountFilterValidation(Long userAccountID,String requestURI,HttpServletRequest request) 
	{
		try
		{
			// A requester account other than the MSP organization's, including null, never skips
			// validation.
			if(!MSPFactory.getAccountUtil().getMSPOrganization().equals(userAccountID)){
				return false;
			}
			
			if(authExclusionPattern.matcher(requestURI).matches()) {
				return true;
			}
			
			if(worklogExclusionPattern.matcher(requestURI).matches() == false) {
				return false;
			}
			
			String inputData = request.getParameter("input_data");
			if(inputData == null) {
				return false;
			}

			// Malformed input_data throws and ends in the catch, so the method returns false; the
			// for value is compared ignoring case, e.g. {"for":"projectTimesheet"} on
			// /api/v3/worklogs/summary skips validation.
			String forAttrValue = new JSONObject(inputData).optString("for",null);
			if("projectTimesheet".equalsIgnoreCase(forAttrValue) || "milestoneTimesheet".equalsIgnoreCase(forAttrValue)) {
				return true;
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.FINE, "Exception in skipAccountFilterValidation\n", ex);
		}
		return false;
	}

}
