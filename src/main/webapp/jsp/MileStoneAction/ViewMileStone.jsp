<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/MileStoneAction.do ViewMileStone"; %><%@ include file="/jsp/common/Result.jspf" %>
