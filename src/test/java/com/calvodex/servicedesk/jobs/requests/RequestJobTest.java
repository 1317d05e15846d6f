package com.calvodex.servicedesk.jobs.requests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.start.TestServer;

/**
 * Jobs 2-4: requests through /api/v3/requests: add, get, list, edit, delete (job 2); the custom
 * operations pickup, close, reopen, link, trash (job 3); notes, worklogs and summary of a request (job 4).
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
		assertEquals("success", body(TestServer.put(REQUESTS + "/" + id + "/close", "administrator", "").body()).getJSONObject("response_status").getString("status"));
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

	@Test
	void aGuestSeesOnlyHisOwnRequests() throws Exception
	{
		String own = addRequest("guest", "My mouse is broken");
		String other = addRequest("administrator", "Server room is hot", "technician");
		JSONObject mine = body(TestServer.get(REQUESTS + "/" + own, "guest").body());
		assertEquals("guest", mine.getJSONObject("request").getJSONObject("requester").getString("name"), mine.toString());

		JSONArray listed = body(TestServer.get(REQUESTS, "guest").body()).getJSONArray("requests");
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
}
