<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/ZiaSettings.do ziaconfiguration"; %><%@ include file="/jsp/common/Result.jspf" %>
