<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/RequestExternalAuto.do organizeActions"; %><%@ include file="/jsp/common/Result.jspf" %>
