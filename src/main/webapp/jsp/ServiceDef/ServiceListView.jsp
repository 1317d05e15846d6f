<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/ServiceDef.do ServiceListView"; %><%@ include file="/jsp/common/Result.jspf" %>
