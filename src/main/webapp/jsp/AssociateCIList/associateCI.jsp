<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/AssociateCIList.do associateCI"; %><%@ include file="/jsp/common/Result.jspf" %>
