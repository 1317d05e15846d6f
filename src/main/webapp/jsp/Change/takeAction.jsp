<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/Change.do takeAction"; %><%@ include file="/jsp/common/Result.jspf" %>
