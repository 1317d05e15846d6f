<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/AssoDependencyRequest.do viewPage"; %><%@ include file="/jsp/common/Result.jspf" %>
