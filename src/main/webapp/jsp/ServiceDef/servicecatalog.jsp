<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/ServiceDef.do servicecatalog"; %><%@ include file="/jsp/common/Result.jspf" %>
