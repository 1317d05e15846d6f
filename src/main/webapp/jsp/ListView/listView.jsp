<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/ListView.do " + request.getParameter("viewName"); %><%@ include file="/jsp/common/Result.jspf" %>
