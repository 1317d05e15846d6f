<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/DashBoardView.do display"; %><%@ include file="/jsp/common/Result.jspf" %>
