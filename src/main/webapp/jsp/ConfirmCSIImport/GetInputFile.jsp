<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/ConfirmCSIImport.do GetInputFile"; %><%@ include file="/jsp/common/Result.jspf" %>
