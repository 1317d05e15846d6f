<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/SurveyListView.do surveyListViewPage"; %><%@ include file="/jsp/common/Result.jspf" %>
