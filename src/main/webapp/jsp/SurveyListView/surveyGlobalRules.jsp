<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/SurveyListView.do surveyGlobalRules"; %><%@ include file="/jsp/common/Result.jspf" %>
