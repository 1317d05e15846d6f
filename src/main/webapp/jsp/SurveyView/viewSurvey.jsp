<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/SurveyView.do viewSurvey"; %><%@ include file="/jsp/common/Result.jspf" %>
