<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/ProjectAction.do RefreshGanttBar"; %><%@ include file="/jsp/common/Result.jspf" %>
