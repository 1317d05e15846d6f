<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/DashBoardView.do matrixWidget"; %><%@ include file="/jsp/common/Result.jspf" %>
