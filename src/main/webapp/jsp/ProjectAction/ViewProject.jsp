<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/ProjectAction.do ViewProject"; %><%@ include file="/jsp/common/Result.jspf" %>
