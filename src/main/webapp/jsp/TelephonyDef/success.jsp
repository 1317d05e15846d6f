<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/TelephonyDef.do success"; %><%@ include file="/jsp/common/Result.jspf" %>
