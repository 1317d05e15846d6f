<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/ProjectAction.do ProjectToChange"; %><%@ include file="/jsp/common/Result.jspf" %>
