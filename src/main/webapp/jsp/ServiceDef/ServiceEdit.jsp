<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/ServiceDef.do ServiceEdit"; %><%@ include file="/jsp/common/Result.jspf" %>
