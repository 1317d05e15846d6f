<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/MileStoneAction.do ViewMileStoneTasks"; %><%@ include file="/jsp/common/Result.jspf" %>
