<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/ProjectAction.do AddProject"; %><%@ include file="/jsp/common/Result.jspf" %>
