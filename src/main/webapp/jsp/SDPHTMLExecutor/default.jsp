<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/SDPHTMLExecutor.do default"; %><%@ include file="/jsp/common/Result.jspf" %>
