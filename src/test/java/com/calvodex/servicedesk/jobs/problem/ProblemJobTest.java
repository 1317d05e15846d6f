/*
 * Drives the problem endpoints of the v3 API as different users and asserts on the status codes
 * and bodies they return. Private helpers form-encode the JSON input, parse the response, pick out
 * the status code, and add or read a problem. The add and read helpers assert 2000, so a failed
 * setup stops a test at its cause. Most tests create their own problem and leave it in place. The
 * licensed paths go through BehindTheLicence, and the mail tests call MailServer.get() before any
 * call that sends mail.
 */
package com.calvodex.servicedesk.jobs.problem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.jobs.change.BehindTheLicence;
import com.calvodex.servicedesk.jobs.mail.MailServer;
import com.calvodex.servicedesk.start.TestServer;

/**
 * Problems through the v3 API (add, read, list, edit, pickup, assign, close, delete, notes,
 * notifications) and the rules they rest on; tasks and worklogs of a problem need the problem
 * module licence, which is refused.
 */
class ProblemJobTest
{
	private static String input(String json)
	{
		// Every v3 call here takes its body from this input_data form parameter, URL-encoded as
		// UTF-8.
		return "input_data=" + URLEncoder.encode(json, StandardCharsets.UTF_8);
	}

	private static JSONObject json(HttpResponse<String> response)
	{
		// Parses the whole body; a body that is not a JSON object, such as an error page, makes
		// this throw.
		return new JSONObject(response.body());
	}

	private static int statusCode(JSONObject result)
	{
		JSONObject status = result.getJSONObject("response_status");
		// The first entry of a messages array wins over the top-level status_code, so the code of
		// a refused field is the one compared.
		return status.has("messages") ? status.getJSONArray("messages").getJSONObject(0).getInt("status_code") : status.getInt("status_code");
	}

	private static String addProblem(String title) throws Exception
	{
		// The title is spliced into the JSON as is, so the titles passed here hold no quotes or
		// backslashes.
		JSONObject added = json(TestServer.post("/api/v3/problems", "administrator", input("{\"problem\":{\"title\":\"" + title + "\"}}")));
		assertEquals(2000, statusCode(added), added.toString());
		return added.getJSONObject("problem").getString("id");
	}

	private static JSONObject problem(String id) throws Exception
	{
		JSONObject read = json(TestServer.get("/api/v3/problems/" + id, "administrator"));
		assertEquals(2000, statusCode(read), read.toString());
		return read.getJSONObject("problem");
	}

	@Test
	void problemIsAddedPickedUpAssignedClosedAndDeleted() throws Exception
	{
		// Called before the problem is added, so that whatever it sets up is in place before the
		// assignments below.
		MailServer.get();
		String id = addProblem("Mail server down every morning");
		assertEquals("1", problem(id).getJSONObject("status").getString("id"), "a new problem is Open");

		// The list is read as technician, so a technician must be able to see the new problem, not
		// only the administrator who added it.
		JSONObject list = json(TestServer.get("/api/v3/problems", "technician"));
		assertEquals(2000, statusCode(list));
		boolean listed = false;
		JSONArray problems = list.getJSONArray("problems");
		for (int i = 0; i < problems.length(); i++) {
			// The |= keeps listed true once any entry matches, so the problem's position in the
			// list does not matter.
			listed |= id.equals(problems.getJSONObject(i).getString("id"));
		}
		assertEquals(true, listed, list.toString());

		JSONObject edited = json(TestServer.put("/api/v3/problems/" + id, "administrator", input("{\"problem\":{\"title\":\"Mail server down\"}}")));
		assertEquals(2000, statusCode(edited), edited.toString());
		assertEquals("Mail server down", problem(id).getString("title"));

		// Pickup takes an empty body; the technician calling it becomes the owner, and the next
		// read checks that owner by id 2.
		assertEquals(2000, statusCode(json(TestServer.put("/api/v3/problems/" + id + "/pickup", "technician", ""))));
		assertEquals("2", problem(id).getJSONObject("technician").getString("id"), "the technician who picked it up owns it");

		// The assign then hands ownership to administrator. Together with the pickup, that is two
		// owners in turn, which matches the two notifications expected below.
		JSONObject assigned = json(TestServer.put("/api/v3/problems/" + id + "/assign", "administrator", input("{\"problem\":{\"technician\":{\"name\":\"administrator\"}}}")));
		assertEquals(2000, statusCode(assigned), assigned.toString());
		assertEquals("administrator", problem(id).getJSONObject("technician").getString("name"));

		JSONObject notifications = json(TestServer.get("/api/v3/problems/" + id + "/notifications", "administrator"));
		assertEquals(2000, statusCode(notifications), notifications.toString());
		assertEquals(2, notifications.getJSONArray("notifications").length(), "each new owner gets the assigned notification");

		assertEquals(2000, statusCode(json(TestServer.put("/api/v3/problems/" + id + "/close", "administrator", ""))));
		// The close must leave the status at id 6, the id the assertion message calls closed,
		// where the add left it at 1.
		assertEquals("6", problem(id).getJSONObject("status").getString("id"), "closed");

		assertEquals(2000, statusCode(json(TestServer.delete("/api/v3/problems/" + id, "administrator"))));
		// After the delete, the same read that used to return 2000 must fail with 4007.
		assertEquals(4007, statusCode(json(TestServer.get("/api/v3/problems/" + id, "administrator"))));
	}

	@Test
	void closingAClosedProblemIsRefused() throws Exception
	{
		String id = addProblem("Printer queue stalls");
		assertEquals(2000, statusCode(json(TestServer.put("/api/v3/problems/" + id + "/close", "administrator", ""))));
		// Closing again is expected to fail with 4001, so a second close on the same problem is
		// refused and has no effect.
		assertEquals(4001, statusCode(json(TestServer.put("/api/v3/problems/" + id + "/close", "administrator", ""))));
	}

	@Test
	void requesterMayNeitherAddNorListProblems() throws Exception
	{
		// guest is the requester in these tests. Both the add and the list are expected to fail
		// with 4002, the code the other refusals here also give.
		assertEquals(4002, statusCode(json(TestServer.post("/api/v3/problems", "guest", input("{\"problem\":{\"title\":\"Not mine\"}}")))));
		assertEquals(4002, statusCode(json(TestServer.get("/api/v3/problems", "guest"))));
	}

	@Test
	void onlyTheTechnicianWhoAddedANoteMayEditIt() throws Exception
	{
		String id = addProblem("VPN drops");
		// The note is added as technician, which makes technician its author; the edit rules below
		// depend on that.
		JSONObject note = json(TestServer.post("/api/v3/problems/" + id + "/notes", "technician", input("{\"note\":{\"description\":\"Seen again at 9am\"}}")));
		assertEquals(2000, statusCode(note), note.toString());
		String notePath = "/api/v3/problems/" + id + "/notes/" + note.getJSONObject("note").getString("id");

		// Even administrator is refused the edit, so the rule rests on who wrote the note, not on
		// role.
		assertEquals(4002, statusCode(json(TestServer.put(notePath, "administrator", input("{\"note\":{\"description\":\"Not mine\"}}")))));
		JSONObject edited = json(TestServer.put(notePath, "technician", input("{\"note\":{\"description\":\"Seen again at 9am and 2pm\"}}")));
		assertEquals(2000, statusCode(edited), edited.toString());
		assertEquals("Seen again at 9am and 2pm", json(TestServer.get(notePath, "administrator")).getJSONObject("note").getString("description"));
		// History is read newest first, so entry 0 is the note edit, and its first diff carries
		// the new description.
		JSONObject noteEdit = json(TestServer.get("/api/v3/problems/" + id + "/history", "administrator")).getJSONArray("history").getJSONObject(0);
		assertEquals("Seen again at 9am and 2pm", noteEdit.getJSONArray("diff").getJSONObject(0).getString("current_value"), noteEdit.toString());

		// A requester may not add notes to a problem at all.
		assertEquals(4002, statusCode(json(TestServer.post("/api/v3/problems/" + id + "/notes", "guest", input("{\"note\":{\"description\":\"Requester note\"}}")))));
	}

	@Test
	void aFileUploadedToAProblemAndOneToItsNoteAreListedUnderEachAndInTheProblemsHistory() throws Exception
	{
		// This path is the base for the upload, the note, the attachment lists and the history
		// below.
		String path = "/api/v3/problems/" + addProblem("RAID degraded");
		// a file added to the problem by its edit (PUT), one added to its note as the note's upload
		assertEquals(2000, statusCode(json(TestServer.upload("PUT", path, "technician", "smart.txt"))));
		String noteId = json(TestServer.post(path + "/notes", "technician", input("{\"note\":{\"description\":\"Disk 2 failing\"}}"))).getJSONObject("note").getString("id");
		String note = path + "/notes/" + noteId;
		assertEquals(2000, statusCode(json(TestServer.upload("POST", note, "technician", "raid.txt"))));

		// The first entry of each attachment list must be that list's own file, so the problem's
		// list does not lead with the note's file.
		assertEquals("smart.txt", json(TestServer.get(path + "/attachments", "technician")).getJSONArray("attachments").getJSONObject(0).getString("name"));
		assertEquals("raid.txt", json(TestServer.get(note + "/attachments", "technician")).getJSONArray("attachments").getJSONObject(0).getString("name"));
		assertEquals(true, json(TestServer.get(note, "technician")).getJSONObject("note").getBoolean("has_attachments"));
		JSONArray history = json(TestServer.get(path + "/history", "technician")).getJSONArray("history");
		StringBuilder entries = new StringBuilder();
		// Builds one entry per history record: the operation name, then a space and the first
		// diff's current_value when there is a diff, then a semicolon. opt returns null for a
		// missing value rather than throwing.
		for (int i = 0; i < history.length(); i++) {
			JSONArray diff = history.getJSONObject(i).getJSONArray("diff");
			entries.append(history.getJSONObject(i).getJSONObject("operation").getString("name")).append(diff.isEmpty() ? "" : " " + diff.getJSONObject(0).opt("current_value")).append(';');
		}
		// the note's own entry is the problem's alone (its handler takes its copy out)
		assertEquals("notes_attachment_add raid.txt;add " + noteId + ";attachment_add smart.txt;add;", entries.toString());
	}

	@Test
	void unlicensedProblemModuleRefusesTasksAndWorklogs() throws Exception
	{
		String id = addProblem("Disk fills up");
		// Without the licence, both the technician's task add and the administrator's worklog read
		// are refused with 4002, so the user's role does not change the outcome.
		assertEquals(4002, statusCode(json(TestServer.post("/api/v3/problems/" + id + "/tasks", "technician", input("{\"task\":{\"title\":\"Collect logs\"}}")))));
		assertEquals(4002, statusCode(json(TestServer.get("/api/v3/problems/" + id + "/worklogs", "administrator"))));
	}

	@Test
	void problemWithoutTitleIsRefused() throws Exception
	{
		// An empty problem object is expected to fail with 4012, a different code from the 4002
		// that refusals give.
		assertEquals(4012, statusCode(json(TestServer.post("/api/v3/problems", "administrator", input("{\"problem\":{}}")))));
	}

	@Test
	void aProblemRecordsWhoReportedItAndLinksRequests() throws Exception
	{
		String id = addProblem("Backups fail");
		JSONObject added = problem(id);
		// The add sent neither field, so reported_by comes from the calling user and reported_time
		// is set by the server to a positive value.
		assertEquals("administrator", added.getJSONObject("reported_by").getString("name"));
		assertTrue(added.getJSONObject("reported_time").getLong("value") > 0);

		String request = json(TestServer.post("/api/v3/requests", "administrator", input("{\"request\":{\"subject\":\"Restore failed\",\"requester\":{\"name\":\"guest\"}}}"))).getJSONObject("request").getString("id");
		// Linking takes an array of request references, so several requests could be linked in one
		// call; here it is one.
		JSONObject linked = json(TestServer.post("/api/v3/problems/" + id + "/requests", "technician", input("{\"requests\":[{\"request\":{\"id\":\"" + request + "\"}}]}")));
		assertEquals(2000, statusCode(linked), linked.toString());
		// The list_info goes in the query string as input_data; naming subject in fields_required
		// is what makes the subject appear in the listed request.
		JSONObject listed = json(TestServer.get("/api/v3/problems/" + id + "/requests?" + input("{\"list_info\":{\"fields_required\":[\"subject\",\"status\",\"id\"]}}"), "technician")).getJSONArray("requests").getJSONObject(0);
		assertEquals(request, listed.getString("id"));
		assertEquals("Restore failed", listed.getString("subject"), "a list naming its fields reads them");
		// Linking the same request a second time is expected to fail with 4001.
		assertEquals(4001, statusCode(json(TestServer.post("/api/v3/problems/" + id + "/requests", "technician", input("{\"requests\":[{\"request\":{\"id\":\"" + request + "\"}}]}")))), "linked once");
		// For the requester, the top-level status string is read instead of a code, and it must be
		// failed.
		assertEquals("failed", json(TestServer.post("/api/v3/problems/" + id + "/requests", "guest", input("{\"requests\":[{\"request\":{\"id\":\"" + request + "\"}}]}"))).getJSONObject("response_status").getString("status"), "a requester links nothing");
	}

	@Test
	void behindTheProblemLicenceAWorklogNeedsItsOwner() throws Exception
	{
		// Try-with-resources closes the licensed session even when an assertion fails; its calls
		// take paths below the v3 root.
		try (BehindTheLicence pm = new BehindTheLicence("administrator")) {
			String id = pm.call("POST", "/problems", "{\"problem\":{\"title\":\"Disk fills up\"}}").getJSONObject("problem").getString("id");
			// the problem worklog handler refuses at its licence check; the add starts after it
			String worklog = "\"description\":\"Collected logs\",\"time_spent\":{\"hours\":\"1\",\"minutes\":\"30\"}";
			// A worklog without an owner is expected to fail with 4012, and the same worklog with
			// owner id 2 to succeed.
			assertEquals(4012, statusCode(pm.call("POST", "/problems/" + id + "/worklogs", "{\"worklog\":{" + worklog + "}}", true)));
			JSONObject added = pm.call("POST", "/problems/" + id + "/worklogs", "{\"worklog\":{" + worklog + ",\"owner\":{\"id\":\"2\"}}}", true);
			assertEquals(2000, statusCode(added), added.toString());
			// Reading the worklogs back must show the one just added at index 0.
			assertEquals("Collected logs", pm.call("GET", "/problems/" + id + "/worklogs", null, true).getJSONArray("worklogs").getJSONObject(0).getString("description"));
		}
	}

	@Test
	void behindTheChangeLicenceAProblemLinkedToEachOfTwoChangesMailsEachChangesOwner() throws Exception
	{
		MailServer.get();
		// owners[i] both owns change i and receives that change's mail at owners[i]@localhost.
		String[] owners = { "technician", "administrator" };
		String[] changes = new String[2];
		try (BehindTheLicence cm = new BehindTheLicence("administrator")) {
			for (int i = 0; i < 2; i++) {
				// The change's id is taken from ChangeDetails by its TITLE, so each title is made
				// unique by including the owner's name.
				cm.call("POST", "/changes", "{\"change\":{\"title\":\"Linked change of " + owners[i] + "\",\"change_owner\":{\"id\":\"" + TestServer.userId(owners[i]) + "\"}}}");
				changes[i] = cm.idOf("ChangeDetails", "CHANGEID", "TITLE", "Linked change of " + owners[i]);
			}
			// one call after another on this thread, as a server thread serves its requests
			for (int i = 0; i < 2; i++) {
				// Each new problem is linked to exactly one change, so each change ends up with
				// one linked problem, which the expected mail subject states.
				String problem = cm.call("POST", "/problems", "{\"problem\":{\"title\":\"Problem of the change of " + owners[i] + "\"}}").getJSONObject("problem").getString("id");
				cm.call("POST", "/problems/" + problem + "/changes", "{\"changes\":[{\"change\":{\"id\":\"" + changes[i] + "\"}}]}", true);
			}
		}
		for (int i = 0; i < 2; i++) {
			// The mails are awaited only after the licensed block has closed; each owner must get
			// the mail that names their own change.
			MailServer.awaitMail("Change " + changes[i] + ": 1 problem(s) linked", owners[i] + "@localhost");
		}
	}
}
