<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/ChangeTemplate.do ChangeTempListView"; %><%@ include file="/jsp/common/Result.jspf" %>
