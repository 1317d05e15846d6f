<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/SetUpWizard.do displayProgress"; %><%@ include file="/jsp/common/Result.jspf" %>
