<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/ChangeTemplate.do ChangeTemplate"; %><%@ include file="/jsp/common/Result.jspf" %>
