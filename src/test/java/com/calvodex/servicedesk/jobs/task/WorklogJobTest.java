/*
 * Adds worklogs through the v3 API and reads them back under their owning record and through the
 * all-worklogs list. Every post goes out as administrator via post(), while reads go as
 * technician. The WORKLOG template supplies the description, owner technician and 1 hour 30
 * minutes, with a slot for extra fields. Change and release worklogs pass only inside a
 * BehindTheLicence scope, where calls go through its call method and the change id is looked up
 * with idOf. The last test waits on MailServer for the mail that a task worklog sends its owner.
 */
package com.calvodex.servicedesk.jobs.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.jobs.change.BehindTheLicence;
import com.calvodex.servicedesk.jobs.mail.MailServer;
import com.calvodex.servicedesk.start.TestServer;
import com.icegreen.greenmail.util.GreenMailUtil;

/**
 * Time spent on a request, read under the request and among all worklogs
 * (/api/v3/worklogs); behind the change and release licence checks (in-process), the worklogs of a
 * change and of a release.
 */
class WorklogJobTest
{
	/**
	 * The first %s is the description; the second is spliced in after time_spent, so it must be
	 * empty or begin with a comma.
	 */
	private static final String WORKLOG = "{\"worklog\":{\"description\":\"%s\",\"owner\":{\"name\":\"technician\"},\"time_spent\":{\"hours\":\"1\",\"minutes\":\"30\"}%s}}";

	private static String input(String json)
	{
		return "input_data=" + URLEncoder.encode(json, StandardCharsets.UTF_8);
	}

	private static JSONObject post(String path, String json) throws Exception
	{
		return new JSONObject(TestServer.post("/api/v3" + path, "administrator", input(json)).body());
	}

	@Test
	void aRequestsWorklogIsReadUnderItAndAmongAllWorklogs() throws Exception
	{
		String[] ids = new String[3];
		// Three requests: the first gets the worklog and the other two are linked to it.
		for (int i = 0; i < 3; i++) {
			ids[i] = post("/requests", "{\"request\":{\"subject\":\"Printer jam\",\"requester\":{\"name\":\"guest\"}}}").getJSONObject("request").getString("id");
		}
		String requestId = ids[0];
		post("/requests/" + requestId + "/link_requests", "{\"link_requests\":[{\"linked_request\":{\"id\":\"" + ids[1] + "\"}},{\"linked_request\":{\"id\":\"" + ids[2] + "\"}}]}");
		// add_time_for_linked_requests true makes each linked request get a copy of the worklog,
		// which is checked at the end.
		JSONObject added = post("/requests/" + requestId + "/worklogs", String.format(WORKLOG, "Cleared the jam", ",\"add_time_for_linked_requests\":true"));
		String id = added.getJSONObject("worklog").getString("id");

		JSONObject read = new JSONObject(TestServer.get("/api/v3/requests/" + requestId + "/worklogs/" + id, "technician").body()).getJSONObject("worklog");
		// 1 hour 30 minutes is 5400000 ms.
		assertEquals("5400000", read.getJSONObject("time_spent").getString("value"));
		assertEquals("request", read.getString("associated_entity"));
		// The all-worklogs list is filtered to this request by module, moduleId and for, and must
		// hold just the one entry, not the linked copies.
		JSONArray all = new JSONObject(TestServer.get("/api/v3/worklogs?" + input("{\"module\":\"request\",\"moduleId\":\"" + requestId + "\",\"for\":\"request\"}"), "technician").body()).getJSONArray("worklogs");
		assertEquals(1, all.length(), all.toString());
		assertEquals("Cleared the jam", all.getJSONObject(0).getString("description"));
		assertEquals(requestId, all.getJSONObject(0).getJSONObject("request").getString("id"));
		for (int i = 1; i < 3; i++) {
			// Each linked request's first worklog is the copy, with the same description.
			JSONArray copied = new JSONObject(TestServer.get("/api/v3/requests/" + ids[i] + "/worklogs", "technician").body()).getJSONArray("worklogs");
			assertEquals("Cleared the jam", copied.getJSONObject(0).getString("description"), "the linked request's copy: " + copied);
		}
	}

	@Test
	void behindTheLicenceAChangesAndAReleasesWorklogsAreAddedAndListed() throws Exception
	{
		String release = post("/releases", "{\"release\":{\"title\":\"Mail archive\",\"roles\":[{\"role\":{\"id\":\"1\"},\"user\":{\"name\":\"administrator\"}}]}}").getJSONObject("release").getString("id");
		// Outside the licence scope, reading a release's worklogs is refused with 4002.
		assertEquals(4002, new JSONObject(TestServer.get("/api/v3/releases/" + release + "/worklogs", "administrator").body())
				.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), "the release licence refuses");
		try (BehindTheLicence licensed = new BehindTheLicence("administrator")) {
			licensed.call("POST", "/changes", "{\"change\":{\"title\":\"Renew the certificates\"}}");
			// The change id is looked up as the CHANGEID of the ChangeDetails row with this title,
			// not taken from the post's result.
			String change = licensed.idOf("ChangeDetails", "CHANGEID", "TITLE", "Renew the certificates");
			licensed.call("POST", "/changes/" + change + "/worklogs", String.format(WORKLOG, "Ordered the certificates", ""), true);
			JSONArray changeWorklogs = licensed.call("GET", "/changes/" + change + "/worklogs", null, true).getJSONArray("worklogs");
			assertEquals("Ordered the certificates", changeWorklogs.getJSONObject(0).getString("description"), changeWorklogs.toString());
			assertEquals("change", changeWorklogs.getJSONObject(0).getString("associated_entity"));

			// The release worklog names stage id 2, and the read expects that stage back with
			// internal_name planning.
			licensed.call("POST", "/releases/" + release + "/worklogs", String.format(WORKLOG, "Planned the move", ",\"stage\":{\"id\":\"2\"}"), true);
			JSONArray releaseWorklogs = licensed.call("GET", "/releases/" + release + "/worklogs", null, true).getJSONArray("worklogs");
			assertEquals("Planned the move", releaseWorklogs.getJSONObject(0).getString("description"), releaseWorklogs.toString());
			assertEquals("planning", releaseWorklogs.getJSONObject(0).getJSONObject("stage").getString("internal_name"));
		}
	}

	@Test
	void aWorklogOnATaskMailsItsOwner() throws Exception
	{
		MailServer.get();
		// The task's owner is technician, while the worklog is posted by administrator.
		String task = post("/tasks", "{\"task\":{\"title\":\"Replace the UPS battery\",\"owner\":{\"name\":\"technician\"}}}").getJSONObject("task").getString("id");
		JSONObject added = post("/tasks/" + task + "/worklogs", String.format(WORKLOG, "Ordered the battery", ""));
		assertEquals("Ordered the battery", added.getJSONObject("worklog").getString("description"), added.toString());
		// The mail goes to the owner, with the task id and title in the subject.
		String body = GreenMailUtil.getBody(MailServer.awaitMail("Worklog added to task " + task + ": Replace the UPS battery", "technician@localhost"));
		assertTrue(body.contains("A worklog has been added to your task " + task + " (Replace the UPS battery)"), body);
	}
}
