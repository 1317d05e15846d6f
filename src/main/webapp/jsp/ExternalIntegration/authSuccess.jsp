<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/ExternalIntegration.do authSuccess"; %><%@ include file="/jsp/common/Result.jspf" %>
