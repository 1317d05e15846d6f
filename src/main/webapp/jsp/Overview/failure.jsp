<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/Overview.do failure"; %><%@ include file="/jsp/common/Result.jspf" %>
