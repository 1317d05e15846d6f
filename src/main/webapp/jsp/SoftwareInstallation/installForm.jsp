<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/SoftwareInstallation.do installForm"; %><%@ include file="/jsp/common/Result.jspf" %>
