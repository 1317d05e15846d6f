<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/Overview.do success"; %><%@ include file="/jsp/common/Result.jspf" %>
