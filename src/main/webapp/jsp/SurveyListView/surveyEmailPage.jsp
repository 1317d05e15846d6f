<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/SurveyListView.do surveyEmailPage"; %><%@ include file="/jsp/common/Result.jspf" %>
