<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/POToWOAssociationList.do associatePOsToRequest"; %><%@ include file="/jsp/common/Result.jspf" %>
