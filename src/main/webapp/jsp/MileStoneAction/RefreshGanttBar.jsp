<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/MileStoneAction.do RefreshGanttBar"; %><%@ include file="/jsp/common/Result.jspf" %>
