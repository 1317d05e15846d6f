<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/Change.do ChangeList"; %><%@ include file="/jsp/common/Result.jspf" %>
