<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/SurveyView.do globalReports"; %><%@ include file="/jsp/common/Result.jspf" %>
