<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "Mobile push notification settings"; %><%@ include file="/jsp/common/Result.jspf" %>
