<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/ChangeTemplate.do ChangeTemp"; %><%@ include file="/jsp/common/Result.jspf" %>
