<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/DCServerSettings.do assetAction"; %><%@ include file="/jsp/common/Result.jspf" %>
