<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/SurveyView.do viewSurveyResult"; %><%@ include file="/jsp/common/Result.jspf" %>
