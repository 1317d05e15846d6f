<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/Calendar.do scheduler"; %><%@ include file="/jsp/common/Result.jspf" %>
