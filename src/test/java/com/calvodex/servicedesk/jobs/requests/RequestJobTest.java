package com.calvodex.servicedesk.jobs.requests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.servicedesk.jobs.mail.MailServer;
import com.calvodex.servicedesk.start.TestServer;

/**
 * Requests through /api/v3/requests: add, get, list and search, edit, delete; the
 * custom operations pickup, close, reopen, link, trash, merge, tag, cancel, FCR, transitions;
 * notes, worklogs, tasks, summary and conversations of a request.
 */
class RequestJobTest
{
	private static final String REQUESTS = "/api/v3/requests";

	private static String input(JSONObject json)
	{
		return "input_data=" + URLEncoder.encode(json.toString(), StandardCharsets.UTF_8);
	}

	private static JSONObject body(String text)
	{
		return new JSONObject(text);
	}

	/** Adds a request as the user (for the guest, unless the guest adds it himself) and gives its id. */
	private static String addRequest(String user, String subject) throws Exception
	{
		return addRequest(user, subject, "guest".equals(user) ? null : "guest");
	}

	private static String addRequest(String user, String subject, String requester) throws Exception
	{
		JSONObject request = new JSONObject().put("subject", subject).put("description", "Added by the test");
		if(requester != null)
		{
			request.put("requester", new JSONObject().put("name", requester));
		}
		JSONObject added = body(TestServer.post(REQUESTS, user, input(new JSONObject().put("request", request))).body());
		assertEquals("success", added.getJSONObject("response_status").getString("status"), added.toString());
		return added.getJSONObject("request").getString("id");
	}

	@Test
	void aTechnicianPicksUpNotesLogsWorkAndClosesARequestTheAdministratorAdded() throws Exception
	{
		String id = addRequest("administrator", "Printer jams");
		JSONObject request = body(TestServer.get(REQUESTS + "/" + id, "technician").body()).getJSONObject("request");
		assertEquals("Printer jams", request.getString("subject"));
		assertEquals("Open", request.getJSONObject("status").getString("name"));
		assertEquals("Default Request", request.getJSONObject("template").getString("name"));
		assertEquals("guest", request.getJSONObject("requester").getString("name"));

		JSONObject picked = body(TestServer.put(REQUESTS + "/" + id + "/pickup", "technician", "").body());
		assertEquals("success", picked.getJSONObject("response_status").getString("status"), picked.toString());
		assertEquals("technician", picked.getJSONObject("request").getJSONObject("technician").getString("name"));

		JSONObject note = body(TestServer.post(REQUESTS + "/" + id + "/notes", "technician",
				input(new JSONObject().put("request_note", new JSONObject().put("description", "Cleared the paper path")))).body());
		assertEquals("Cleared the paper path", note.getJSONObject("note").getString("description"), note.toString());

		JSONObject worklog = body(TestServer.post(REQUESTS + "/" + id + "/worklogs", "technician",
				input(new JSONObject().put("worklog", new JSONObject().put("description", "Replaced the roller").put("owner", new JSONObject().put("id", "2"))
						.put("time_spent", new JSONObject().put("hours", "1").put("minutes", "30"))))).body());
		assertEquals("success", worklog.getJSONObject("response_status").getString("status"), worklog.toString());

		JSONObject summary = body(TestServer.get(REQUESTS + "/" + id + "/summary", "technician").body()).getJSONObject("summary");
		assertEquals(1, summary.getInt("note_count"), summary.toString());

		JSONObject closed = body(TestServer.put(REQUESTS + "/" + id + "/close", "technician", "").body());
		assertEquals("success", closed.getJSONObject("response_status").getString("status"), closed.toString());
		assertEquals("Closed", body(TestServer.get(REQUESTS + "/" + id, "technician").body()).getJSONObject("request").getJSONObject("status").getString("name"));
	}

	@Test
	void aClosedRequestReopens() throws Exception
	{
		String id = addRequest("administrator", "VPN drops");
		String closure = input(new JSONObject().put("request", new JSONObject().put("closure_info", new JSONObject().put("closure_comments", "Renewed the certificate"))));
		assertEquals("success", body(TestServer.put(REQUESTS + "/" + id + "/close", "administrator", closure).body()).getJSONObject("response_status").getString("status"));
		JSONObject closed = body(TestServer.get(REQUESTS + "/" + id, "administrator").body()).getJSONObject("request");
		assertEquals("Renewed the certificate", closed.getJSONObject("closure_info").getString("closure_comments"), closed.toString());
		JSONObject reopened = body(TestServer.put(REQUESTS + "/" + id + "/reopen", "administrator", "").body());
		assertEquals("success", reopened.getJSONObject("response_status").getString("status"), reopened.toString());
		assertEquals("Open", body(TestServer.get(REQUESTS + "/" + id, "administrator").body()).getJSONObject("request").getJSONObject("status").getString("name"));
		JSONArray history = body(TestServer.get(REQUESTS + "/" + id + "/history", "administrator").body()).getJSONArray("history");
		assertEquals("CLOSE", history.getJSONObject(1).getString("operation"), history.toString());
	}

	@Test
	void theAdministratorEditsAndDeletesARequest() throws Exception
	{
		String id = addRequest("administrator", "Old subject");
		JSONObject edited = body(TestServer.put(REQUESTS + "/" + id, "administrator",
				input(new JSONObject().put("request", new JSONObject().put("subject", "New subject")))).body());
		assertEquals("New subject", edited.getJSONObject("request").getString("subject"), edited.toString());
		JSONObject update = body(TestServer.get(REQUESTS + "/" + id + "/history", "administrator").body()).getJSONArray("history").getJSONObject(0);
		assertEquals("UPDATE", update.getString("operation"), update.toString());
		assertEquals("New subject", update.getJSONArray("diff").getJSONObject(0).getString("current_value"));

		assertEquals("failed", body(TestServer.delete(REQUESTS + "/" + id, "administrator").body()).getJSONObject("response_status").getString("status"), "an active request goes to the trash first");
		JSONObject trashed = body(TestServer.put(REQUESTS + "/" + id + "/move_to_trash", "administrator", "").body());
		assertEquals("success", trashed.getJSONObject("response_status").getString("status"), trashed.toString());
		assertFalse(TestServer.get(REQUESTS, "administrator").body().contains("New subject"), "the list leaves out the trash");
		String trashFilter = input(new JSONObject().put("list_info", new JSONObject().put("row_count", 100).put("filter_by", new JSONObject().put("name", "TRASH"))));
		String inTrash = TestServer.get(REQUESTS + "?" + trashFilter, "administrator").body();
		assertTrue(inTrash.contains("New subject") && !inTrash.contains("Printer jams"), inTrash);
		assertTrue(body(TestServer.get(REQUESTS + "/" + id, "administrator").body()).getJSONObject("request").getBoolean("is_trashed"));
		JSONObject deleted = body(TestServer.delete(REQUESTS + "/" + id, "administrator").body());
		assertEquals("success", deleted.getJSONObject("response_status").getString("status"), deleted.toString());
		assertEquals("failed", body(TestServer.get(REQUESTS + "/" + id, "administrator").body()).getJSONObject("response_status").getString("status"));
	}

	@Test
	void aNoteAndATaskOfARequestAreEdited() throws Exception
	{
		String notes = REQUESTS + "/" + addRequest("administrator", "Toner low") + "/notes";
		String note = body(TestServer.post(notes, "technician", input(new JSONObject().put("request_note", new JSONObject().put("description", "Ordered toner")))).body())
				.getJSONObject("note").getString("id");
		JSONObject edited = body(TestServer.put(notes + "/" + note, "technician", input(new JSONObject().put("request_note", new JSONObject().put("description", "Toner arrived")))).body());
		assertEquals("Toner arrived", edited.getJSONObject("note").getString("description"), edited.toString());

		String tasks = notes.replace("/notes", "/tasks");
		String task = body(TestServer.post(tasks, "technician", input(new JSONObject().put("task", new JSONObject().put("title", "Swap toner")))).body()).getJSONObject("task").getString("id");
		JSONObject closed = body(TestServer.put(tasks + "/" + task + "/close", "technician", "").body());
		assertEquals("success", closed.getJSONObject("response_status").getString("status"), closed.toString());
		assertEquals("Open", closed.getJSONObject("task").getJSONObject("request").getJSONObject("status").getString("name"));
	}

	@Test
	void requestsAreLinkedListedAndUnlinked() throws Exception
	{
		String parent = addRequest("administrator", "Mail server down");
		String child = addRequest("administrator", "Cannot send mail");
		String links = input(new JSONObject().put("link_requests", new JSONArray().put(new JSONObject().put("linked_request", new JSONObject().put("id", child)).put("comments", "same outage"))));
		JSONObject linked = body(TestServer.post(REQUESTS + "/" + parent + "/link_requests", "administrator", links).body());
		assertEquals("success", linked.getJSONObject("response_status").getString("status"), linked.toString());
		JSONArray listed = body(TestServer.get(REQUESTS + "/" + parent + "/link_requests", "administrator").body()).getJSONArray("link_requests");
		assertEquals(child, listed.getJSONObject(0).getJSONObject("linked_request").getString("id"));

		JSONObject unlinked = body(TestServer.delete(REQUESTS + "/" + parent + "/link_requests?" + links, "administrator").body());
		assertEquals("success", unlinked.getJSONObject("response_status").getString("status"), unlinked.toString());
		assertEquals(0, body(TestServer.get(REQUESTS + "/" + parent + "/link_requests", "administrator").body()).getJSONArray("link_requests").length());
	}

	private static String status(JSONObject response)
	{
		return response.getJSONObject("response_status").getString("status");
	}

	/** The request's details (v2) with the includes that read its associations and its summary. */
	private static JSONObject details(String id) throws Exception
	{
		String includes = URLEncoder.encode("[\"request_associations\",\"summary\"]", StandardCharsets.UTF_8);
		return body(TestServer.get("/api/v2/requests/" + id + "/request_details?includes=" + includes, "administrator").body()).getJSONObject("request_details");
	}

	@Test
	void aProblemLinkedFromTheRequestReadsBackOnBothSidesAndInItsDetailsOnceUntilUnlinked() throws Exception
	{
		String id = addRequest("administrator", "Mail bounces");
		String problem = REQUESTS + "/" + id + "/problem";
		JSONObject fresh = details(id);
		assertEquals(0, fresh.getJSONArray("request_associations").length(), fresh.toString());
		assertEquals(0, fresh.getJSONObject("summary").getInt("task_total_count"));
		String other = body(TestServer.post("/api/v3/problems", "administrator", input(new JSONObject().put("problem", new JSONObject().put("title", "Mail relay")))).body()).getJSONObject("problem").getString("id");
		String link = input(new JSONObject().put("problem", new JSONObject().put("problem", new JSONObject().put("id", other))));
		JSONObject linked = body(TestServer.post(problem, "administrator", link).body());
		assertEquals("success", status(linked), linked.toString());
		assertEquals(other, body(TestServer.get(problem, "administrator").body()).getJSONArray("problem").getJSONObject(0).getJSONObject("problem").getString("id"));
		assertEquals(id, body(TestServer.get("/api/v3/problems/" + other + "/requests", "administrator").body()).getJSONArray("requests").getJSONObject(0).getString("id"));
		JSONObject association = details(id).getJSONArray("request_associations").getJSONObject(0);
		assertEquals(other, association.getJSONObject("request_problem_association").getJSONObject("problem").getString("id"), "the request has its problem");

		// the handler's rule (one problem a request) answers before any problem is looked at
		JSONObject second = body(TestServer.post(problem, "administrator", link).body());
		assertEquals(4008, second.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), "one problem a request");
		assertEquals("success", status(body(TestServer.delete(problem + "/" + other, "administrator").body())));
		assertEquals(0, body(TestServer.get(problem, "administrator").body()).getJSONArray("problem").length());
		assertEquals(0, details(id).getJSONArray("request_associations").length());
		TestServer.delete("/api/v3/problems/" + other, "administrator"); // the problem tests list the first page of problems
	}

	@Test
	void aReplyDraftIsKeptApartFromTheNotificationsEditedByItsWriterAloneAndDeleted() throws Exception
	{
		String request = REQUESTS + "/" + addRequest("administrator", "VPN drops");
		JSONObject draft = new JSONObject().put("subject", "Re: VPN drops").put("type", "reply").put("description", "Half written");
		TestServer.post(request + "/drafts", "technician", input(new JSONObject().put("draft", draft)));
		String id = body(TestServer.post(request + "/drafts", "technician", input(new JSONObject().put("draft", draft.put("description", "Started again")))).body()).getJSONObject("draft").getString("id");
		JSONArray drafts = body(TestServer.get(request + "/drafts", "technician").body()).getJSONArray("drafts");
		assertEquals(1, drafts.length(), "the new draft replaces the writer's older one: " + drafts);
		// the request's own acknowledgement may be listed, once mail goes out, but no draft
		String notifications = body(TestServer.get(request + "/notifications", "technician").body()).getJSONArray("notifications").toString();
		assertFalse(notifications.contains("Re: VPN drops"), notifications);
		assertTrue(body(TestServer.get(request, "technician").body()).getJSONObject("request").getBoolean("has_draft"));

		String edit = input(new JSONObject().put("draft", new JSONObject().put("description", "Finished")));
		assertEquals("failed", status(body(TestServer.put(request + "/drafts/" + id, "administrator", edit).body())), "another user's draft");
		assertEquals("Finished", body(TestServer.put(request + "/drafts/" + id, "technician", edit).body()).getJSONObject("draft").getString("description"));
		TestServer.delete(request + "/drafts/" + id, "technician");
		assertEquals(0, body(TestServer.get(request + "/drafts", "technician").body()).getJSONArray("drafts").length());
		assertFalse(body(TestServer.get(request, "technician").body()).getJSONObject("request").getBoolean("has_draft"));
	}

	@Test
	void aDraftSavedWithAFileListsItAndTheReplySentFromItMailsTheFile() throws Exception
	{
		MailServer.get();
		String request = REQUESTS + "/" + addRequest("administrator", "Label printer");
		String file = body(TestServer.upload("POST", request + "/drafts", "technician", "driver.txt").body()).getJSONArray("attachments").getJSONObject(0).getString("id");
		JSONObject reply = new JSONObject().put("subject", "Re: Label printer driver").put("type", "reply").put("description", "The driver")
				.put("to", new JSONArray().put(new JSONObject().put("email_id", "guest@localhost"))).put("attachments", new JSONArray().put(new JSONObject().put("id", file)));
		String draft = body(TestServer.post(request + "/drafts", "technician", input(new JSONObject().put("draft", reply))).body()).getJSONObject("draft").getString("id");
		assertEquals("driver.txt", body(TestServer.get(request + "/drafts/" + draft + "/attachments", "technician").body()).getJSONArray("attachments").getJSONObject(0).getString("name"));

		reply.put("copied_from", new JSONObject().put("module", "request_draft").put("id", draft));
		assertEquals("success", status(body(TestServer.post(request + "/notifications", "technician", input(new JSONObject().put("notification", reply))).body())));
		jakarta.mail.Multipart mail = (jakarta.mail.Multipart) MailServer.awaitMail("Re: Label printer driver", "guest@localhost").getContent();
		assertEquals("driver.txt", mail.getBodyPart(1).getFileName());
		assertEquals("contents of driver.txt", new String(mail.getBodyPart(1).getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	private static String list(String user, JSONObject listInfo) throws Exception
	{
		JSONArray found = body(TestServer.get(REQUESTS + "?" + input(new JSONObject().put("list_info", listInfo)), user).body()).getJSONArray("requests");
		StringBuilder ids = new StringBuilder();
		for(int i = 0; i < found.length(); i++)
		{
			ids.append(found.getJSONObject(i).getString("id")).append(' ');
		}
		return ids.toString().trim();
	}

	private static String operations(String id) throws Exception
	{
		return body(TestServer.get(REQUESTS + "/" + id + "/_history", "administrator").body()).getJSONArray("history").toString();
	}

	@Test
	void requestsAreFoundByFieldsAndNotesAndCarryTheTagsTheyAreGiven() throws Exception
	{
		String id = addRequest("administrator", "Scanner offline " + System.nanoTime());
		TestServer.post(REQUESTS + "/" + id + "/notes", "administrator", input(new JSONObject().put("request_note", new JSONObject().put("description", "toner zq" + id))));
		String subject = body(TestServer.get(REQUESTS + "/" + id, "administrator").body()).getJSONObject("request").getString("subject");
		assertEquals(id, list("administrator", new JSONObject().put("search_fields", new JSONObject().put("subject", subject))));
		assertEquals(id, list("administrator", new JSONObject().put("search_text", "notes::zq" + id)));
		JSONObject unknownField = new JSONObject().put("list_info", new JSONObject().put("search_criteria", new JSONObject().put("field", "no_such_field").put("condition", "is").put("value", "x")));
		JSONObject refused = body(TestServer.get(REQUESTS + "?" + input(unknownField), "administrator").body());
		assertEquals(4001, refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), refused.toString());

		String hw = body(TestServer.post("/api/v3/tags", "administrator", input(new JSONObject().put("tag", new JSONObject().put("name", "hw" + id)))).body()).getJSONObject("tag").getString("id");
		TestServer.post("/api/v3/tags", "administrator", input(new JSONObject().put("tag", new JSONObject().put("name", "net" + id))));
		String tag = REQUESTS + "/" + id + "/tag";
		JSONObject tagged = body(TestServer.put(tag, "administrator", input(new JSONObject().put("request", new JSONObject().put("tags", new JSONArray().put(new JSONObject().put("id", hw)).put(new JSONObject().put("name", "net" + id)))))).body());
		assertEquals("success", status(tagged), tagged.toString());
		assertEquals(2, body(TestServer.get(REQUESTS + "/" + id + "/tags", "administrator").body()).getJSONArray("tags").length());
		TestServer.put(tag, "administrator", input(new JSONObject().put("request", new JSONObject().put("tags", new JSONArray().put(new JSONObject().put("name", "net" + id))))));
		JSONArray tags = body(TestServer.get(REQUESTS + "/" + id + "/tags", "administrator").body()).getJSONArray("tags");
		assertEquals("net" + id, tags.getJSONObject(0).getString("name"), tags.toString());
		assertEquals(1, tags.length());
		assertTrue(operations(id).contains("TAG_REMOVED"));
		assertEquals(id, list("administrator", new JSONObject().put("search_text", "tags::net" + id)));
		JSONObject unknown = new JSONObject().put("request", new JSONObject().put("tags", new JSONArray().put(new JSONObject().put("id", "987654"))));
		assertEquals("failed", status(body(TestServer.put(tag, "administrator", input(unknown)).body())));
	}

	@Test
	void aRequestIsMergedIntoAnotherAsItsConversation() throws Exception
	{
		String parent = addRequest("administrator", "Mail is down");
		String child = addRequest("administrator", "Cannot send mail", "technician");
		String merge = REQUESTS + "/" + parent + "/merge_requests";
		assertEquals("failed", status(body(TestServer.put(merge, "administrator", input(new JSONObject().put("merge_requests", new JSONArray().put(new JSONObject().put("id", parent))))).body())));
		JSONObject merged = body(TestServer.put(merge, "administrator", input(new JSONObject().put("merge_requests", new JSONArray().put(new JSONObject().put("id", child))))).body());
		assertEquals("success", status(merged), merged.toString());
		assertEquals("failed", status(body(TestServer.get(REQUESTS + "/" + child, "administrator").body())));
		assertTrue(operations(parent).contains("MERGEWITH"), operations(parent));
		JSONObject conversation = body(TestServer.get(REQUESTS + "/" + parent + "/conversations", "administrator").body()).getJSONArray("conversations").getJSONObject(0);
		assertEquals("technician", conversation.getJSONObject("from").getString("name"), conversation.toString());
	}

	@Test
	void aRequesterAsksToCancelAndWithdrawsAndAClosedRequestIsMarkedResolvedAtFirstCall() throws Exception
	{
		String id = addRequest("guest", "Old laptop");
		String request = REQUESTS + "/" + id;
		assertEquals("failed", status(body(TestServer.put(request + "/request_for_cancel", "guest", "").body())), "a reason is asked for");
		JSONObject asked = body(TestServer.put(request + "/request_for_cancel", "guest", input(new JSONObject().put("request", new JSONObject().put("reason_for_cancel", "not needed")))).body());
		assertTrue(asked.getJSONObject("request").getBoolean("cancel_requested"), asked.toString());
		assertFalse(body(TestServer.put(request + "/revoke_cancel_requested", "guest", "").body()).getJSONObject("request").getBoolean("cancel_requested"));
		assertEquals("failed", status(body(TestServer.put(request + "/revoke_cancel_requested", "guest", "").body())), "nothing left to withdraw");
		assertTrue(operations(id).contains("REQUESTING_REVOKE_CANCEL"));

		JSONObject refused = body(TestServer.put(request + "/mark_fcr", "guest", "").body());
		assertEquals(4001, refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), refused.toString());
		TestServer.put(request + "/close", "administrator", "");
		assertEquals("success", status(body(TestServer.put(request + "/mark_fcr", "technician", "").body())));
		assertTrue(body(TestServer.get(request, "administrator").body()).getJSONObject("request").getBoolean("is_fcr"));
		assertTrue(operations(id).contains("\"FCR\""));
	}

	@Test
	void aListGivesTheFieldsItNames() throws Exception
	{
		String id = addRequest("administrator", "Fan noisy");
		JSONObject listInfo = new JSONObject().put("search_criteria", new JSONObject().put("field", "id").put("condition", "is").put("value", id))
				.put("fields_required", new JSONArray().put("subject").put("status").put("requester").put("id"));
		JSONObject row = body(TestServer.get(REQUESTS + "?" + input(new JSONObject().put("list_info", listInfo)), "technician").body()).getJSONArray("requests").getJSONObject(0);
		assertEquals("Fan noisy", row.getString("subject"), row.toString());
		assertEquals("Open", row.getJSONObject("status").getString("name"));
	}

	@Test
	void aMailForReviewOrAReplyThatNoServerTakesAnswersTheMailFailedMessage() throws Exception
	{
		String id = addRequest("administrator", "Review the quote");
		String port = System.getProperty("sdp.mail.smtp.port");
		try(java.net.ServerSocket closed = new java.net.ServerSocket(0))
		{
			System.setProperty("sdp.mail.smtp.port", String.valueOf(closed.getLocalPort()));
		}
		try
		{
			JSONObject failed = body(TestServer.post(REQUESTS + "/" + id + "/send_for_review", "technician", input(new JSONObject().put("subject", "Please review")
					.put("description", "The quote").put("to", new JSONArray().put(new JSONObject().put("email_id", "technician@localhost"))))).body());
			assertEquals(4043, failed.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), failed.toString());
			JSONObject reply = body(TestServer.post(REQUESTS + "/" + id + "/notifications", "technician", input(new JSONObject().put("notification", new JSONObject().put("subject", "Re: quote")
					.put("description", "Sent").put("type", "reply").put("to", new JSONArray().put(new JSONObject().put("email_id", "guest@localhost")))))).body());
			assertEquals(4043, reply.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), reply.toString());
		}
		finally
		{
			if(port == null)
			{
				System.clearProperty("sdp.mail.smtp.port");
			}
			else
			{
				System.setProperty("sdp.mail.smtp.port", port);
			}
		}
	}

	@Test
	void theSummaryCountsTasksAndConversationsListRepliesAndRequesterMessages() throws Exception
	{
		com.calvodex.servicedesk.jobs.mail.MailServer.get();
		String id = addRequest("guest", "Monitor flickers");
		String request = REQUESTS + "/" + id;
		TestServer.post(request + "/tasks", "technician", input(new JSONObject().put("task", new JSONObject().put("title", "Swap cable"))));
		JSONObject summary = body(TestServer.get(request + "/summary", "technician").body()).getJSONObject("summary");
		assertEquals(1, summary.getInt("task_total_count"), summary.toString());
		assertEquals(1, summary.getInt("task_pending_count"));
		assertEquals(0, summary.getInt("link_request_count"));

		JSONObject reply = body(TestServer.post(request + "/notifications", "technician", input(new JSONObject().put("notification", new JSONObject().put("subject", "Re: monitor")
				.put("description", "Cable on its way").put("type", "reply").put("to", new JSONArray().put(new JSONObject().put("email_id", "guest@localhost")))))).body());
		assertEquals("technician", reply.getJSONObject("notification").getJSONObject("sender").getString("name"), reply.toString());
		TestServer.post(request + "/notifications", "guest", input(new JSONObject().put("notification", new JSONObject().put("subject", "Thanks").put("description", "Thank you").put("type", "conversation"))));
		JSONArray conversations = body(TestServer.get(request + "/conversations", "guest").body()).getJSONArray("conversations");
		assertEquals(2, conversations.length(), conversations.toString());
		assertEquals("success", status(body(TestServer.get("/api/v3/archive_requests", "administrator").body())));
	}

	@Test
	void aResolutionIsKeptAndTheClosureMailShowsIt() throws Exception
	{
		com.icegreen.greenmail.util.GreenMail mail = com.calvodex.servicedesk.jobs.mail.MailServer.get();
		String id = addRequest("administrator", "Toner empty");
		String request = REQUESTS + "/" + id;
		JSONObject added = body(TestServer.post(request + "/resolutions", "technician", input(new JSONObject().put("resolution", new JSONObject().put("content", "New toner cartridge " + id)))).body());
		assertEquals("success", status(added), added.toString());
		assertEquals("New toner cartridge " + id, body(TestServer.get(request + "/resolutions", "technician").body()).getJSONObject("resolution").getString("content"));
		TestServer.put(request + "/close", "technician", input(new JSONObject().put("request", new JSONObject().put("closure_info", new JSONObject().put("closure_comments", "Toner swapped")))));
		assertEquals("Toner swapped", body(TestServer.get(request, "technician").body()).getJSONObject("request").getJSONObject("closure_info").getString("closure_comments"));
		assertTrue(operations(id).contains("RESOLUTION ADD"), operations(id));

		String closureMail = "";
		for(int i = 0; i < 40 && !closureMail.contains("New toner cartridge " + id); i++)
		{
			Thread.sleep(250);
			for(jakarta.mail.internet.MimeMessage m : mail.getReceivedMessages())
			{
				if(m.getSubject().equals("Request ##" + id + "## closed: Toner empty") && m.getAllRecipients()[0].toString().equals("guest@localhost"))
				{
					closureMail = String.valueOf(m.getContent());
				}
			}
		}
		assertTrue(closureMail.contains("Resolution: New toner cartridge " + id), closureMail);
	}

	@Test
	void withoutALifeCycleARequestHasNoTransitionsAndMayMoveToAnyOtherStatus() throws Exception
	{
		String request = REQUESTS + "/" + addRequest("administrator", "Projector dim");
		assertEquals(0, body(TestServer.get(request + "/get_transitions", "administrator").body()).getJSONArray("transitions").length());
		JSONObject refused = body(TestServer.put(request + "/execute_transition", "administrator", input(new JSONObject().put("request", new JSONObject().put("transition", new JSONObject().put("id", "1"))))).body());
		assertEquals(4001, refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), refused.toString());
		assertTrue(body(TestServer.get(request + "/get_connected_statuses", "administrator").body()).getJSONArray("statuses").toString().contains("Closed"));
	}

	@Test
	void theDetailsGiveTheRequestsOwnTransitionsAlsoAfterItsRequester() throws Exception
	{
		JSONArray transitions = new JSONArray().put(new JSONObject().put("name", "New").put("source_node_entity", -1).put("target_node_entity", 1))
				.put(new JSONObject().put("name", "Start work").put("source_node_entity", 1).put("target_node_entity", 4))
				.put(new JSONObject().put("name", "Done").put("source_node_entity", 4).put("target_node_entity", 5));
		JSONObject lifeCycle = new JSONObject().put("name", "Details transitions").put("templates", new JSONArray().put(new JSONObject().put("id", 1))).put("transitions", transitions);
		String lifeCycleId = body(TestServer.post("/api/v3/request_lifecycles", "administrator", input(new JSONObject().put("request_lifecycle", lifeCycle))).body())
				.getJSONObject("request_lifecycle").getString("id");
		try
		{
			String id = addRequest("administrator", "Badge printer");
			// the request's own life cycle row, which the details read before asking for its transitions
			sql("INSERT INTO \"WORKORDERTOLIFECYCLE\" (\"WORKORDERID\", \"LIFECYCLEID\") VALUES (?, ?)", Long.valueOf(id), Long.valueOf(lifeCycleId));
			TestServer.put(REQUESTS + "/" + id, "administrator", input(new JSONObject().put("request", new JSONObject().put("status", new JSONObject().put("name", "In Progress")))));
			String includes = URLEncoder.encode("[\"requester_detail\",\"get_transitions\"]", StandardCharsets.UTF_8);
			JSONObject details = body(TestServer.get("/api/v2/requests/" + id + "/request_details?includes=" + includes, "administrator").body()).getJSONObject("request_details");
			assertEquals("guest", details.getJSONObject("requester_detail").getJSONObject("requester").getString("name"), details.toString());
			JSONArray next = details.getJSONArray("get_transitions");
			assertEquals(1, next.length(), next.toString());
			assertEquals("Done", next.getJSONObject(0).getString("name"));
		}
		finally
		{
			TestServer.delete("/api/v3/request_lifecycles/" + lifeCycleId, "administrator");
		}
	}

	@Test
	void aReportsTechnicianColumnOffersTheActiveTechniciansByName() throws Exception
	{
		TestServer.url("/");
		sql("INSERT INTO \"REPORTSUBMODULES\" (\"SUBMODULE_ID\", \"TABLE_NAME\") VALUES (64032, 'WorkOrder')");
		sql("INSERT INTO \"REPORTCOLUMNDETAILS\" (\"COLUMN_ID\", \"COLUMN_NAME\", \"SUBMODULE_ID\") VALUES (32, 'Technician', 64032)");
		try
		{
			assertEquals("[administrator, adtech, technician]", com.adventnet.servicedesk.utils.WorkOrderUtil.getColumnData("32").toString());
		}
		finally
		{
			sql("DELETE FROM \"REPORTCOLUMNDETAILS\" WHERE \"COLUMN_ID\" = 32");
			sql("DELETE FROM \"REPORTSUBMODULES\" WHERE \"SUBMODULE_ID\" = 64032");
		}
	}

	@Test
	void aGuestSeesOnlyHisOwnRequests() throws Exception
	{
		String own = addRequest("guest", "My mouse is broken");
		String other = addRequest("administrator", "Server room is hot", "technician");
		JSONObject mine = body(TestServer.get(REQUESTS + "/" + own, "guest").body());
		assertEquals("guest", mine.getJSONObject("request").getJSONObject("requester").getString("name"), mine.toString());

		JSONArray listed = body(TestServer.get(REQUESTS + "?" + input(new JSONObject().put("list_info", new JSONObject().put("row_count", 100))), "guest").body()).getJSONArray("requests");
		boolean seesOwn = false;
		for(int i = 0; i < listed.length(); i++)
		{
			assertEquals("guest", listed.getJSONObject(i).getJSONObject("requester").getString("name"));
			assertFalse(other.equals(listed.getJSONObject(i).getString("id")));
			seesOwn |= own.equals(listed.getJSONObject(i).getString("id"));
		}
		assertTrue(seesOwn, listed.toString());
	}

	@Test
	void aRequestWithoutASubjectIsRefused() throws Exception
	{
		JSONObject refused = body(TestServer.post(REQUESTS, "administrator",
				input(new JSONObject().put("request", new JSONObject().put("description", "no subject").put("requester", new JSONObject().put("name", "guest"))))).body());
		JSONObject status = refused.getJSONObject("response_status");
		assertEquals("failed", status.getString("status"));
		assertEquals(4012, status.getJSONArray("messages").getJSONObject(0).getInt("status_code"), refused.toString());
	}

	@Test
	void aGuestCannotPickUpARequest() throws Exception
	{
		String id = addRequest("guest", "Keyboard missing keys");
		JSONObject refused = body(TestServer.put(REQUESTS + "/" + id + "/pickup", "guest", "").body());
		assertEquals("failed", refused.getJSONObject("response_status").getString("status"), refused.toString());
		assertEquals(JSONObject.NULL, body(TestServer.get(REQUESTS + "/" + id, "administrator").body()).getJSONObject("request").get("technician"));
	}

	/** Runs the SQL with the values (settings and portals that no screen writes). */
	private static void sql(String sql, Object... values) throws Exception
	{
		try(Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql))
		{
			for(int i = 0; i < values.length; i++)
			{
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		}
	}

	private static String mailText(String subject, String recipient) throws Exception
	{
		return String.valueOf(MailServer.awaitMail(subject, recipient).getContent());
	}

	@Test
	void aNoteATechniciansReplyAndARequestersReplyToTheClosedRequestMailTheirNotices() throws Exception
	{
		MailServer.get();
		JSONObject request = new JSONObject().put("subject", "Fan rattles").put("requester", new JSONObject().put("name", "guest")).put("technician", new JSONObject().put("name", "technician"));
		String id = body(TestServer.post(REQUESTS, "administrator", input(new JSONObject().put("request", request))).body()).getJSONObject("request").getString("id");
		String path = REQUESTS + "/" + id;
		TestServer.post(path + "/notes", "administrator", input(new JSONObject().put("request_note", new JSONObject().put("description", "Ordered a fan").put("notify_technician", true))));
		assertTrue(mailText("Note added to request ##" + id + "##: Fan rattles", "technician@localhost").contains("A note has been added to the request ##" + id + "##"));

		// a reply that leaves out the requester is passed on to him
		TestServer.post(path + "/notifications", "technician", input(new JSONObject().put("notification", new JSONObject().put("subject", "Fan model").put("description", "Which model is it?")
				.put("type", "reply").put("to", new JSONArray().put(new JSONObject().put("email_id", "adtech@localhost"))))));
		assertTrue(mailText("Reply on your request ##" + id + "##: Fan rattles", "guest@localhost").contains("Which model is it?"));

		TestServer.put(path + "/close", "technician", "");
		TestServer.post(path + "/notifications", "guest", input(new JSONObject().put("notification", new JSONObject().put("subject", "Still rattles").put("description", "Again").put("type", "conversation"))));
		assertTrue(mailText("Request ##" + id + "## reopened: Fan rattles", "technician@localhost").contains("It is now Open"));
	}

	@Test
	void aNoteMentioningATechnicianMailsHimTheNoteAndAnUnknownUserIsRefused() throws Exception
	{
		MailServer.get();
		String path = REQUESTS + "/" + addRequest("administrator", "Disk full");
		String note = "<p>Please check, <span class='mention' data-type='user' data-id='2'>@technician</span> frees space</p>";
		assertEquals("success", body(TestServer.post(path + "/notes", "administrator", input(new JSONObject().put("request_note", new JSONObject().put("description", note)))).body())
				.getJSONObject("response_status").getString("status"));
		assertTrue(mailText("You are mentioned in a note of request ##" + path.substring(REQUESTS.length() + 1) + "##: Disk full", "technician@localhost").contains("frees space"));
		JSONObject unknown = body(TestServer.post(path + "/notes", "administrator", input(new JSONObject().put("request_note", new JSONObject().put("description", note.replace("'2'", "'987654'"))))).body());
		assertEquals(4001, unknown.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), unknown.toString());
	}

	/** The request's notifications (their subjects among them) as the administrator lists them. */
	private static String notices(String id) throws Exception
	{
		return String.valueOf(body(TestServer.get(REQUESTS + "/" + id + "/notifications", "administrator").body()).optJSONArray("notifications"));
	}

	@Test
	void aRequestMovedToAnotherPortalAndDeletedHereMailsItsRequesterAndTakesItsNotices() throws Exception
	{
		MailServer.get();
		String id = addRequest("administrator", "Desk lamp broken");
		String acknowledgement = "Request received: ##" + id + "## Desk lamp broken";
		for(int i = 0; i < 150 && !notices(id).contains(acknowledgement); i++)
		{
			Thread.sleep(100);
		}
		assertTrue(notices(id).contains(acknowledgement), notices(id));
		sql("INSERT INTO \"HELPDESKDETAILS\" (\"ID\", \"DISPLAYNAME\", \"STATUSID\") VALUES (64002, 'Facilities', 1)");
		sql("INSERT INTO \"GLOBALCONFIG\" (\"CATEGORY\", \"PARAMETER\", \"PARAMVALUE\", \"HELPDESKID\") VALUES ('Request_Move', 'Delete_Or_Retain', 'delete', 1)");
		JSONObject moved;
		try
		{
			moved = body(TestServer.put(REQUESTS + "/" + id + "/move", "administrator", input(new JSONObject().put("request", new JSONObject().put("move",
					new JSONObject().put("target_portal", new JSONObject().put("id", 64002)).put("move_comment", "Facilities fix lamps"))))).body());
		}
		finally
		{
			sql("DELETE FROM \"GLOBALCONFIG\" WHERE \"CATEGORY\" = 'Request_Move'");
			sql("DELETE FROM \"HELPDESKDETAILS\" WHERE \"ID\" = 64002");
		}
		assertEquals("success", status(moved), moved.toString());
		String newId = moved.getJSONObject("request").getString("id");
		String text = mailText("Your request " + id + " has been moved: Desk lamp broken", "guest@localhost");
		assertTrue(text.contains("to Facilities, where it is request " + newId) && text.contains("Facilities fix lamps"), text);
		assertTrue(notices(newId).contains(acknowledgement), notices(newId));
	}
}
