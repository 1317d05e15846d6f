<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/RunScript.do installForm"; %><%@ include file="/jsp/common/Result.jspf" %>
