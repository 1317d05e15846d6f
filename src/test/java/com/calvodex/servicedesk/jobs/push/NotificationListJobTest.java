package com.calvodex.servicedesk.jobs.push;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.start.TestServer;

/** The phone app's notification list, its count, and the technician's summary. */
class NotificationListJobTest
{
	private static String input(String entity, JSONObject json)
	{
		return "input_data=" + URLEncoder.encode(new JSONObject().put(entity, json).toString(), StandardCharsets.UTF_8);
	}

	private static int viewCount() throws Exception
	{
		return new JSONObject(TestServer.get("/api/v3/push_notifications/view_count", "technician").body()).getJSONObject("push_notification").getInt("count");
	}

	@Test
	void aRequestersEditIsListedForTheTechnicianWithItsCountAndSummary() throws Exception
	{
		String subject = "Docking station " + System.nanoTime();
		String request = new JSONObject(TestServer.post("/api/v3/requests", "guest", input("request", new JSONObject().put("subject", subject))).body())
				.getJSONObject("request").getString("id");
		TestServer.put("/api/v3/requests/" + request, "administrator", input("request", new JSONObject().put("technician", new JSONObject().put("name", "technician"))));
		int before = viewCount();
		TestServer.put("/api/v3/requests/" + request, "guest", input("request", new JSONObject().put("subject", subject + " (no power)")));

		JSONArray list = new JSONObject(TestServer.get("/api/v3/push_notifications", "technician").body()).getJSONArray("push_notifications");
		JSONObject edit = null;
		for (int i = 0; i < list.length(); i++) {
			if (request.equals(list.getJSONObject(i).getString("module_id"))) {
				edit = list.getJSONObject(i);
			}
		}
		assertEquals("Request-" + request + " was edited by its requester", edit.getString("description"), list.toString());
		// the requester is not told of his own edit
		JSONArray guests = new JSONObject(TestServer.get("/api/v3/push_notifications", "guest").body()).getJSONArray("push_notifications");
		for (int i = 0; i < guests.length(); i++) {
			assertTrue(!request.equals(guests.getJSONObject(i).optString("module_id")), guests.toString());
		}

		// the edit's push (sent after the request is saved) has counted before the count is reset
		for (int i = 0; i < 100 && viewCount() <= before; i++) {
			Thread.sleep(100);
		}
		TestServer.put("/api/v3/push_notifications/reset_count", "technician", "");
		assertEquals(0, viewCount());
		JSONObject summary = new JSONObject(TestServer.get("/api/v3/overall_summary", "technician").body()).getJSONObject("overall_summary");
		assertTrue(summary.getInt("pending_requests") >= 1, summary.toString());
	}

	@Test
	void aProblemsNotificationActionIsEdited() throws Exception
	{
		JSONObject action = new JSONObject().put("name", "Tell the problem's owner " + System.nanoTime()).put("type", new JSONObject().put("name", "Notification"))
				.put("module", new JSONObject().put("name", "problem")).put("notification", new JSONObject().put("subject", "Problem logged").put("content", "A problem was logged"));
		String id = new JSONObject(TestServer.post("/api/v3/workflow_actions", "administrator", input("workflow_action", action)).body()).getJSONObject("workflow_action").getString("id");
		JSONObject edited = new JSONObject(TestServer.put("/api/v3/workflow_actions/" + id, "administrator",
				input("workflow_action", new JSONObject().put("notification", new JSONObject().put("subject", "Problem analysed")))).body());
		assertEquals("success", edited.getJSONObject("response_status").getString("status"), edited.toString());
		JSONObject read = new JSONObject(TestServer.get("/api/v3/workflow_actions/" + id, "administrator").body()).getJSONObject("workflow_action");
		assertEquals("Problem analysed", read.getJSONObject("notification").getString("subject"), read.toString());
	}
}
