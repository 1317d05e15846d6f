<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/MileStoneAction.do MileStoneList"; %><%@ include file="/jsp/common/Result.jspf" %>
