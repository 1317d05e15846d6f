<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/POToWOAssociationList.do view_associated_po"; %><%@ include file="/jsp/common/Result.jspf" %>
