<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/Timesheet.do timesheetPage"; %><%@ include file="/jsp/common/Result.jspf" %>
