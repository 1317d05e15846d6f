<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/RemoveRequestLink.do removeLink"; %><%@ include file="/jsp/common/Result.jspf" %>
