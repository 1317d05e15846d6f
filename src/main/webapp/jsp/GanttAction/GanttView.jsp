<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/GanttAction.do GanttView"; %><%@ include file="/jsp/common/Result.jspf" %>
