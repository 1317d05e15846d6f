<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/ExternalIntegration.do authFailure"; %><%@ include file="/jsp/common/Result.jspf" %>
