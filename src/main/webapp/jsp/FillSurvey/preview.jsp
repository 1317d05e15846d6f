<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/FillSurvey.do preview"; %><%@ include file="/jsp/common/Result.jspf" %>
