<%@ page contentType="text/html;charset=UTF-8" %><%-- The menu's own page (htmldata, read by SDPHTMLExecutor from integration/resources), whose script reads the menu and request ids from this page's address; without one, what the action set. --%><%
	Object htmldata = request.getAttribute("htmldata");
	if(htmldata != null)
	{
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Menu</title></head>
<body>
<%= htmldata %>
</body>
</html>
<%
		return;
	}
	String pageTitle = "/SDPHTMLExecutor.do default";
%><%@ include file="/jsp/common/Result.jspf" %>
