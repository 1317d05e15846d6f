<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/MileStoneAction.do ProjMileStoneList"; %><%@ include file="/jsp/common/Result.jspf" %>
