<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/ChangeConfiguration.do general"; %><%@ include file="/jsp/common/Result.jspf" %>
