<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/ServiceSLA.do slaPage"; %><%@ include file="/jsp/common/Result.jspf" %>
