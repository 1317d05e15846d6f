<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/DashBoardView.do viewDashBoard"; %><%@ include file="/jsp/common/Result.jspf" %>
