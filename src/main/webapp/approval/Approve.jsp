<%@ page contentType="text/html;charset=UTF-8" import="java.util.HashMap, com.adventnet.servicedesk.helpdesk.util.ApprovalUtil, com.adventnet.servicedesk.utils.ServiceDeskUtil, com.adventnet.servicedesk.utils.WorkOrderUtil, com.calvodex.servicedesk.v3api.utils.SDPAPIUtil, org.apache.commons.lang3.StringEscapeUtils" %><%
	// The page the approval mail links to: the approver (signed in, or holding the approval's key) approves or rejects the request's approval.
	String woID = request.getParameter("woID") != null ? request.getParameter("woID") : request.getParameter("entityID");
	String approvalID = request.getParameter("approval_id") != null ? request.getParameter("approval_id") : request.getParameter("approvalID");
	String key = request.getParameter("KEY") != null ? request.getParameter("KEY") : request.getParameter("approvalKey");
	String result = null;
	HashMap<String, Object> errors = new HashMap<String, Object>();
	if (woID == null || approvalID == null || !woID.matches("\\d+") || !approvalID.matches("\\d+")) {
		errors.put("message", "The link names no approval.");
	} else {
		errors = ApprovalUtil.getInstance().validateRequestApproval(Long.valueOf(approvalID), Long.valueOf(woID), ServiceDeskUtil.getInstance().getUserId(), key);
		if (errors.isEmpty() && "POST".equals(request.getMethod())) {
			boolean done = false;
			try {
				done = WorkOrderUtil.getInstance().updateApprovalDetails(request, woID, "Request");
			} catch (Exception e) {
				log("Approval " + approvalID + " of request " + woID + " not recorded", e);
			}
			String status = ApprovalUtil.getApprStatusName((Long) ApprovalUtil.getInstance().getApprovalDetails(Long.valueOf(approvalID)).getFirstValue("ApprovalDetails", "STATUSID"), "");
			result = done ? "Your decision is recorded: " + status + "." : "Your decision could not be recorded.";
			errors = new HashMap<String, Object>();
		}
	}
	Object subject = errors.isEmpty() || result != null ? SDPAPIUtil.getFieldValueFromDB("request", Long.valueOf(woID), "subject") : null;
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Approval</title></head>
<body>
<h1>Approval of request <%= StringEscapeUtils.escapeHtml4(String.valueOf(woID)) %></h1>
<% if (subject != null) { %><p><%= StringEscapeUtils.escapeHtml4(subject.toString()) %></p><% } %>
<% if (result != null) { %><p id="result"><%= StringEscapeUtils.escapeHtml4(result) %></p>
<% } else if (!errors.isEmpty()) { %><p id="error"><%= StringEscapeUtils.escapeHtml4(String.valueOf(errors.get("message"))) %></p>
<% } else { %>
<form method="post">
<input type="hidden" name="entityID" value="<%= StringEscapeUtils.escapeHtml4(woID) %>">
<input type="hidden" name="approvalID" value="<%= StringEscapeUtils.escapeHtml4(approvalID) %>">
<input type="hidden" name="approvalKey" value="<%= key == null ? "" : StringEscapeUtils.escapeHtml4(key) %>">
<p><label>Comments<br><textarea name="comment" rows="4" cols="60"></textarea></label></p>
<p><button type="submit" name="approvalAction" value="Approve">Approve</button> <button type="submit" name="approvalAction" value="Reject">Reject</button></p>
</form>
<% } %>
</body>
</html>
