<%@ page contentType="text/html;charset=UTF-8" %><% String pageTitle = "/StageandStatus.do ListView"; %><%@ include file="/jsp/common/Result.jspf" %>
