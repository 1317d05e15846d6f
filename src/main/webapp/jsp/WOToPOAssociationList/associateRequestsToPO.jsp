<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/WOToPOAssociationList.do associateRequestsToPO"; %><%@ include file="/jsp/common/Result.jspf" %>
