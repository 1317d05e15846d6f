<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/RequestExternalMenu.do success"; %><%@ include file="/jsp/common/Result.jspf" %>
