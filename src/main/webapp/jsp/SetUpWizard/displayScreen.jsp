<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/SetUpWizard.do displayScreen"; %><%@ include file="/jsp/common/Result.jspf" %>
