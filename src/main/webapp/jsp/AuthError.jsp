<%@ page contentType="text/html;charset=UTF-8" import="com.adventnet.servicedesk.utils.SDResourceBundle" %><%
	String pageTitle = "Not authorized";
	/* ErrorMsg: the text that the action set, or the message key that a forward's path names. */
	Object errorMsg = request.getAttribute("ErrorMsg");
	if(errorMsg == null && request.getParameter("ErrorMsg") != null)
	{
		try
		{
			errorMsg = SDResourceBundle.getDefaultLocaleResourceBundle().getString(request.getParameter("ErrorMsg"));
		}
		catch(Exception e)
		{
			errorMsg = request.getParameter("ErrorMsg");
		}
	}
	if(errorMsg != null)
	{
		pageTitle = pageTitle + ": " + errorMsg;
	}
%><%@ include file="/jsp/common/Result.jspf" %>
