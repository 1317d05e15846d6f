/*
 * Exercises multi-level request approvals end to end over the v3 API, the mailed approval page and
 * a GreenMail inbox. Requests are raised for requester id 3, whose notices arrive at
 * guest@localhost. Levels are then added with approvers, mostly technician id 2, and the tests
 * check who may act, in what order, with which key, and which mails follow. The helpers build the
 * input_data form, the approval levels and the clarifications. They also pull the approval link
 * and its parameters out of received mail, and read the request's approval status. The tests that
 * wait for mail call MailServer.get() before raising their request.
 */
package com.calvodex.servicedesk.jobs.approval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.jobs.mail.MailServer;
import com.calvodex.servicedesk.start.TestServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

/**
 * Multi-level approvals of a request: a technician adds approval levels with approvers
 * (/api/v3/requests/{id}/approval_levels), each approver approves or rejects their own approval,
 * level after level, also from the page the approval mail links to; an approver asks the requester
 * a clarification, which he answers and resolves.
 */
class RequestApprovalJobTest
{
	/**
	 * Wraps the value under the key and URL-encodes it as the input_data form field.
	 */
	private static String form(String key, JSONObject value)
	{
		return "input_data=" + URLEncoder.encode(new JSONObject().put(key, value).toString(), StandardCharsets.UTF_8);
	}

	/** A new request, as its requester would raise it; the tests wait for request add when it fails. */
	private static String newRequest(String subject) throws Exception
	{
		// Requester id 3 is the guest account: the refusal test below posts as "guest" for the
		// requester, and the notices go to guest@localhost.
		JSONObject request = new JSONObject().put("subject", subject).put("requester", new JSONObject().put("id", 3));
		JSONObject body = new JSONObject(TestServer.post("/api/v3/requests", "administrator", form("request", request)).body());
		assumeTrue("success".equals(body.getJSONObject("response_status").optString("status")), "request add works: " + body);
		return body.getJSONObject("request").getString("id");
	}

	/**
	 * One approval entry per approver id, in the order given; with no ids, the level has an empty
	 * approvals array.
	 */
	private static JSONObject level(String name, long... approvers)
	{
		JSONArray approvals = new JSONArray();
		for (long approver : approvers) {
			approvals.put(new JSONObject().put("approver", new JSONObject().put("id", approver)));
		}
		return new JSONObject().put("name", name).put("approvals", approvals);
	}

	@Test
	void approverApprovesTheLevelOfARequest() throws Exception
	{
		MailServer.get();
		String request = newRequest("New laptop");
		String levels = "/api/v3/requests/" + request + "/approval_levels";
		JSONObject added = new JSONObject(TestServer.post(levels, "administrator", form("request_approval_level", level("Manager", 2))).body());
		JSONObject level = added.getJSONObject("approval_level");
		// The first level added to a request is the current one, so its approvals can be acted on
		// at once.
		assertTrue(level.getBoolean("is_current"));
		String approval = level.getJSONArray("approvals").getJSONObject(0).getString("id");
		String approve = levels + "/" + level.getString("id") + "/approvals/" + approval + "/approve";

		// Neither the requester nor the administrator may act on an approval that belongs to the
		// technician; both get 4002.
		HttpResponse<String> byOther = TestServer.put(approve, "guest", form("approval", new JSONObject()));
		assertTrue(byOther.body().contains("4002"), byOther.body());
		HttpResponse<String> byAdministrator = TestServer.put(approve, "administrator", form("approval", new JSONObject()));
		assertTrue(byAdministrator.body().contains("4002"), "the administrator is not the system user: " + byAdministrator.body());

		// The comment given with the approval is later quoted in the requester's notice.
		JSONObject approved = new JSONObject(TestServer.put(approve, "technician", form("approval", new JSONObject().put("comments", "ok"))).body());
		assertEquals("Approved", approved.getJSONObject("approval").getJSONObject("status").getString("name"), approved.toString());
		JSONObject read = new JSONObject(TestServer.get(levels + "/" + level.getString("id"), "administrator").body()).getJSONObject("approval_level");
		assertEquals("Approved", read.getJSONObject("status").getString("name"));
		// The notice is matched by its exact subject, built from the request id and subject, and
		// by the guest recipient.
		String notice = GreenMailUtil.getBody(MailServer.awaitMail("Request ##" + request + "## Approved: New laptop", "guest@localhost"));
		assertTrue(notice.contains("is now Approved") && notice.contains("Comments: ok"), notice);

		// Approving an approval that was already acted on answers 4201.
		HttpResponse<String> again = TestServer.put(approve, "technician", form("approval", new JSONObject()));
		assertTrue(again.body().contains("4201"), again.body());
	}

	@Test
	void refusesRequestersAndSelfApproval() throws Exception
	{
		String levels = "/api/v3/requests/" + newRequest("New phone") + "/approval_levels";
		HttpResponse<String> byRequester = TestServer.post(levels, "guest", form("request_approval_level", level("Manager", 2)));
		// The requester may not add approval levels to his own request.
		assertTrue(byRequester.body().contains("4002"), byRequester.body());

		// The administrator naming himself (id 1) as approver is refused with an error on the
		// approvals field.
		HttpResponse<String> selfApproval = TestServer.post(levels, "administrator", form("request_approval_level", level("Self", 1)));
		assertTrue(selfApproval.body().contains("\"field\":\"approvals\""), selfApproval.body());
	}

	/**
	 * Returns the raw, still URL-encoded value that follows "?name=" or "&name=" up to the next
	 * "&", or null when the parameter is absent; for "...?approval_id=9&KEY=ab", asking for "KEY"
	 * gives "ab".
	 */
	private static String param(String link, String name)
	{
		Matcher m = Pattern.compile("[?&]" + name + "=([^&]*)").matcher(link);
		return m.find() ? m.group(1) : null;
	}

	/** The approval link mailed to the technician for the request. */
	private static String mailedLink(GreenMail mail, String request) throws Exception
	{
		// Polls the inbox up to 100 times, 100 ms apart, about ten seconds in all, because the
		// mail arrives asynchronously; if several messages match, the last one wins.
		String link = null;
		for (int i = 0; i < 100 && link == null; i++) {
			for (MimeMessage m : mail.getReceivedMessages()) {
				Matcher href = Pattern.compile("href='([^']*/approval/Approve.jsp[^']*)'").matcher(GreenMailUtil.getBody(m));
				// A message matches only if its subject carries "##id##", its first recipient is
				// the technician, and its body holds an Approve.jsp href.
				if (m.getSubject().contains("##" + request + "##") && "technician@localhost".equals(m.getAllRecipients()[0].toString()) && href.find()) {
					// The link comes from an HTML attribute, so "&amp;" is turned back into "&"
					// before the parameters are parsed.
					link = href.group(1).replace("&amp;", "&");
				}
			}
			Thread.sleep(100);
		}
		assertNotNull(link, "approval mail with its link");
		return link;
	}

	@Test
	void approvalMailLinksToThePageWhereTheApproverDecides() throws Exception
	{
		GreenMail mail = MailServer.get();
		String request = newRequest("Docking station");
		String levels = "/api/v3/requests/" + request + "/approval_levels";
		JSONObject level = new JSONObject(TestServer.post(levels, "administrator", form("request_approval_level", level("Manager", 2))).body()).getJSONObject("approval_level");
		String approvals = levels + "/" + level.getString("id") + "/approvals";
		// send_notification is what mails the approval link to the approvers; without it,
		// mailedLink would time out.
		JSONObject sent = new JSONObject(TestServer.put(approvals + "/send_notification", "administrator", form("approval", new JSONObject())).body());
		assertEquals("success", sent.getJSONObject("response_status").getString("status"), sent.toString());

		String link = mailedLink(mail, request);
		// Keeps the path from "/approval/" on, dropping scheme and host, so that TestServer can
		// request the page itself.
		String page = link.substring(link.indexOf("/approval/"));
		assertTrue(TestServer.get(page, "technician").body().contains("approvalAction"));
		// The decision form repeats the approval id and key taken from the link; both stay
		// URL-encoded as they appeared in the link.
		String decided = TestServer.post(page, "technician", "entityID=" + request + "&approvalID=" + param(link, "approval_id") + "&approvalKey=" + param(link, "KEY")
				+ "&comment=fine&approvalAction=Approve").body();
		assertTrue(decided.contains("Approved"), decided);

		JSONObject read = new JSONObject(TestServer.get(levels + "/" + level.getString("id"), "administrator").body()).getJSONObject("approval_level");
		assertEquals("Approved", read.getJSONObject("status").getString("name"));
		assertEquals("fine", read.getJSONArray("approvals").getJSONObject(0).getString("comments"));
		// Once decided, the same page reports that the approval was already acted on instead of
		// offering the form again.
		assertTrue(TestServer.get(page, "technician").body().contains("already been acted on"));
	}

	@Test
	void mailedLinkApprovesWithoutSigningInAndRefusesAWrongKey() throws Exception
	{
		GreenMail mail = MailServer.get();
		String request = newRequest("Monitor arm");
		sentApproval(request);
		String link = mailedLink(mail, request);
		String page = link.substring(link.indexOf("/approval/"));
		String form = "entityID=" + request + "&approvalID=" + param(link, "approval_id") + "&comment=fine&approvalAction=Approve&approvalKey=";
		// A null user means no sign-in; without the KEY parameter, the page answers 401.
		assertEquals(401, TestServer.get(page.replaceAll("&KEY=[^&]*", ""), null).statusCode());

		// A wrong key of "0", in both the URL and the form, is refused, and the approval status
		// stays Pending Approval.
		String refused = TestServer.post(page.replaceAll("KEY=[^&]*", "KEY=0"), null, form + "0").body();
		assertTrue(refused.contains("You are not the approver."), refused);
		assertEquals("Pending Approval", approvalStatus(request));

		// With the mailed key, the page and the decision work without any signed-in user.
		assertTrue(TestServer.get(page, null).body().contains("approvalAction"));
		String decided = TestServer.post(page, null, form + param(link, "KEY")).body();
		assertTrue(decided.contains("recorded: Approved"), decided);
		assertEquals("Approved", approvalStatus(request));
		MailServer.awaitMail("Request ##" + request + "## Approved: Monitor arm", "guest@localhost");
	}

	@Test
	void levelsAreApprovedInTheirOrder() throws Exception
	{
		String request = newRequest("Two monitors");
		String levels = "/api/v3/requests/" + request + "/approval_levels";
		JSONObject first = new JSONObject(TestServer.post(levels, "administrator", form("request_approval_level", level("Team lead", 2))).body()).getJSONObject("approval_level");
		JSONObject second = new JSONObject(TestServer.post(levels, "administrator", form("request_approval_level", level("Finance", 2))).body()).getJSONObject("approval_level");
		// The second level added to a request is numbered 2.
		assertEquals(2, second.getInt("level"));
		String approveSecond = levels + "/" + second.getString("id") + "/approvals/" + second.getJSONArray("approvals").getJSONObject(0).getString("id") + "/approve";

		// Approving level 2 while level 1 is still pending is refused with 4201; the same call
		// succeeds once level 1 is approved.
		assertTrue(TestServer.put(approveSecond, "technician", form("approval", new JSONObject())).body().contains("4201"));
		TestServer.put(levels + "/" + first.getString("id") + "/approvals/" + first.getJSONArray("approvals").getJSONObject(0).getString("id") + "/approve", "technician", form("approval", new JSONObject()));
		JSONObject approved = new JSONObject(TestServer.put(approveSecond, "technician", form("approval", new JSONObject())).body());
		assertEquals("Approved", approved.getJSONObject("approval").getJSONObject("status").getString("name"), approved.toString());
	}

	private static String approvalStatus(String request) throws Exception
	{
		JSONObject read = new JSONObject(TestServer.get("/api/v3/requests/" + request, "administrator").body()).getJSONObject("request");
		// A request that has no approval status yields null instead of throwing.
		return read.isNull("approval_status") ? null : read.getJSONObject("approval_status").getString("name");
	}

	@Test
	void submittedRequestShowsItsApprovalStatusAlsoWithAnAdditionalField() throws Exception
	{
		// the approval status is a request edit: it holds once requests carry an additional field
		TestServer.post("/servlet/HdClientUtilServlet", "administrator", "command=addUdf&Field_module=request&aliasName=Cost+Centre&type=Single+Line&dataType=CHAR&description=cc");
		// The request is raised after the additional field exists, so the status update below runs
		// on a request that carries the field.
		String request = newRequest("Conference phone");
		// The approver is given by name rather than by id; the answer shows it resolved to id "2".
		JSONObject level = new JSONObject().put("name", "Manager").put("approvals", new JSONArray().put(new JSONObject().put("approver", new JSONObject().put("name", "technician"))));
		// submit_for_approval takes all levels in one call, under approval_levels, instead of
		// adding them one by one.
		JSONObject submitted = new JSONObject(TestServer.post("/api/v3/requests/" + request + "/submit_for_approval", "administrator",
				"input_data=" + URLEncoder.encode(new JSONObject().put("approval_levels", new JSONArray().put(level)).toString(), StandardCharsets.UTF_8)).body());
		JSONObject approval = submitted.getJSONArray("approval_levels").getJSONObject(0).getJSONArray("approvals").getJSONObject(0);
		assertEquals("2", approval.getJSONObject("approver").getString("id"), submitted.toString());
		assertEquals("Pending Approval", approvalStatus(request));

		String levelId = submitted.getJSONArray("approval_levels").getJSONObject(0).getString("id");
		// Rejecting the single approval turns the request's approval status to Denied.
		TestServer.put("/api/v3/requests/" + request + "/approval_levels/" + levelId + "/approvals/" + approval.getString("id") + "/reject", "technician", form("approval", new JSONObject()));
		assertEquals("Denied", approvalStatus(request));
	}

	/** A level of the request with the technician's approval, sent to him: its approval's path. */
	private static String sentApproval(String request) throws Exception
	{
		// Adds one level with the technician as approver and mails it, then returns the path that
		// ends at the approval id, so callers can append "/approve" or "/approval_clarifications".
		String levels = "/api/v3/requests/" + request + "/approval_levels";
		JSONObject level = new JSONObject(TestServer.post(levels, "administrator", form("request_approval_level", level("Manager", 2))).body()).getJSONObject("approval_level");
		String approvals = levels + "/" + level.getString("id") + "/approvals";
		TestServer.put(approvals + "/send_notification", "administrator", form("approval", new JSONObject()));
		return approvals + "/" + level.getJSONArray("approvals").getJSONObject(0).getString("id");
	}

	/**
	 * Builds a clarification with its text and one recipient, given by user id.
	 */
	private static JSONObject clarification(String content, long to)
	{
		return new JSONObject().put("content", content).put("to", new JSONArray().put(new JSONObject().put("id", to)));
	}

	@Test
	void approverAsksAClarificationThatTheRequesterAnswersAndResolves() throws Exception
	{
		MailServer.get();
		String request = newRequest("Standing desk");
		String clarifications = sentApproval(request) + "/approval_clarifications";
		// The approver asks the requester, id 3.
		JSONObject asked = new JSONObject(TestServer.post(clarifications, "technician", form("approval_clarification", clarification("Which size?", 3))).body());
		String one = clarifications + "/" + asked.getJSONObject("approval_clarification").getString("id");
		JSONObject read = new JSONObject(TestServer.get("/api/v3/requests/" + request, "administrator").body()).getJSONObject("request");
		// An open clarification switches the request's approval status to Pending Clarification
		// and raises pending_clarification_count to 1.
		assertEquals("Pending Clarification", read.getJSONObject("approval_status").getString("name"), asked.toString());
		assertEquals(1, read.getInt("pending_clarification_count"));
		String notice = GreenMailUtil.getBody(MailServer.awaitMail("Clarification asked on request ##" + request + "## Standing desk", "guest@localhost"));
		assertTrue(notice.contains("Which size?") && notice.contains("Dear guest"), notice);

		// Only the requester may answer, so the approver's own reply is refused with 4002.
		assertTrue(TestServer.post(one + "/reply", "technician", form("approval_clarification", new JSONObject().put("content", "?"))).body().contains("4002"), "the requester answers");
		TestServer.post(one + "/reply", "guest", form("approval_clarification", new JSONObject().put("content", "160 cm")));
		assertTrue(GreenMailUtil.getBody(MailServer.awaitMail("Clarification answered on request ##" + request + "##", "technician@localhost")).contains("160 cm"));
		// Resolving the clarification returns the request to Pending Approval.
		TestServer.put(one + "/mark_as_resolved", "guest", form("approval_clarification", new JSONObject()));
		assertTrue(new JSONObject(TestServer.get(one, "guest").body()).getJSONObject("approval_clarification").getBoolean("is_resolved"));
		assertEquals("Pending Approval", approvalStatus(request));
	}

	@Test
	void aClarificationIsRefusedWithoutItsCommentToOthersThanTheRequesterAndOnAnApprovalActedOn() throws Exception
	{
		String approval = sentApproval(newRequest("Headset"));
		String clarifications = approval + "/approval_clarifications";
		// An empty content is refused with 4012, and a recipient other than the requester (id 2,
		// the approver) with 4001.
		assertTrue(TestServer.post(clarifications, "technician", form("approval_clarification", clarification("", 3))).body().contains("4012"));
		assertTrue(TestServer.post(clarifications, "technician", form("approval_clarification", clarification("Which one?", 2))).body().contains("4001"));
		TestServer.put(approval + "/approve", "technician", form("approval", new JSONObject()));
		// After the approval is acted on, no clarification can be asked; the answer carries 4201.
		HttpResponse<String> late = TestServer.post(clarifications, "technician", form("approval_clarification", clarification("Which one?", 3)));
		assertTrue(late.body().contains("4201"), late.body());
	}
}
