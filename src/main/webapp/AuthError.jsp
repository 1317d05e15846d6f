<%@ include file="/jsp/AuthError.jsp" %>
