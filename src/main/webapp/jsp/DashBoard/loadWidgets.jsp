<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/DashBoard.do loadWidgets"; %><%@ include file="/jsp/common/Result.jspf" %>
