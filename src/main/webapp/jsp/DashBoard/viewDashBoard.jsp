<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/DashBoard.do viewDashBoard"; %><%@ include file="/jsp/common/Result.jspf" %>
