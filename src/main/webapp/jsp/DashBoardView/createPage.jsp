<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/DashBoardView.do createPage"; %><%@ include file="/jsp/common/Result.jspf" %>
