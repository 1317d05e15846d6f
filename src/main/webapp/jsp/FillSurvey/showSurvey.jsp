<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/FillSurvey.do showSurvey"; %><%@ include file="/jsp/common/Result.jspf" %>
