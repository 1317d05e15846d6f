package com.calvodex.servicedesk.jobs.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.jobs.change.BehindTheLicence;
import com.calvodex.servicedesk.jobs.mail.MailServer;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.calvodex.servicedesk.start.TestServer;

/** General tasks (v3 task): add with an estimate, edit, close; who may, and what input is refused; reminders. */
class TaskJobTest
{
	private static String input(String json)
	{
		return "input_data=" + URLEncoder.encode(json, StandardCharsets.UTF_8);
	}

	private static int statusCode(HttpResponse<String> response)
	{
		JSONObject status = new JSONObject(response.body()).getJSONObject("response_status");
		return status.has("messages") ? status.getJSONArray("messages").getJSONObject(0).getInt("status_code") : status.getInt("status_code");
	}

	private static String field(HttpResponse<String> response)
	{
		return new JSONObject(response.body()).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).optString("field");
	}

	@Test
	void generalTaskIsAddedEditedAndClosed() throws Exception
	{
		HttpResponse<String> added = TestServer.post("/api/v3/tasks", "technician",
				input("{\"task\":{\"title\":\"Order toner\",\"owner\":{\"id\":\"2\"},\"estimated_effort\":{\"hours\":2,\"minutes\":30}}}"));
		assertEquals(2000, statusCode(added), added.body());
		JSONObject task = new JSONObject(added.body()).getJSONObject("task");
		assertEquals("general", task.getString("associated_entity"));
		assertEquals("Open", task.getJSONObject("status").getString("name"));
		assertEquals("9000000", task.getJSONObject("estimated_effort").getString("value"));

		String path = "/api/v3/tasks/" + task.getString("id");
		HttpResponse<String> listed = TestServer.get("/api/v3/tasks", "technician");
		assertEquals(2000, statusCode(listed), "a listed task shows its owner with his picture: " + listed.body());
		assertTrue(listed.body().contains("default-profile-pic"));
		HttpResponse<String> edited = TestServer.put(path, "technician", input("{\"task\":{\"percentage_completion\":40}}"));
		assertEquals(40, new JSONObject(edited.body()).getJSONObject("task").getInt("percentage_completion"), edited.body());

		HttpResponse<String> closed = TestServer.put(path + "/close", "technician", "");
		assertEquals(2000, statusCode(closed), closed.body());
		JSONObject read = new JSONObject(TestServer.get(path, "technician").body()).getJSONObject("task");
		assertEquals("Closed", read.getJSONObject("status").getString("name"));
		assertEquals(100, read.getInt("percentage_completion"));
		assertEquals(false, read.isNull("actual_end_time"));
	}

	@Test
	void requesterMayNotAddOrReadTasks() throws Exception
	{
		assertEquals(4002, statusCode(TestServer.post("/api/v3/tasks", "guest", input("{\"task\":{\"title\":\"Mine\"}}"))));
		String id = new JSONObject(TestServer.post("/api/v3/tasks", "administrator", input("{\"task\":{\"title\":\"Internal\"}}")).body())
				.getJSONObject("task").getString("id");
		assertEquals(4002, statusCode(TestServer.get("/api/v3/tasks/" + id, "guest")));
	}

	@Test
	void taskWithoutTitleOrWithItsOwnParentIsRefused() throws Exception
	{
		HttpResponse<String> noTitle = TestServer.post("/api/v3/tasks", "administrator", input("{\"task\":{\"percentage_completion\":10}}"));
		assertEquals(4012, statusCode(noTitle), noTitle.body());
		assertEquals("title", field(noTitle));
		HttpResponse<String> parent = TestServer.post("/api/v3/tasks", "administrator", input("{\"task\":{\"title\":\"X\",\"associated_entity\":\"request\"}}"));
		assertEquals(4014, statusCode(parent), parent.body());
		assertEquals("associated_entity", field(parent));
	}

	@Test
	void requestChecklistItemIsCompletedByTheValueOfItsType() throws Exception
	{
		MailServer.get(); // the new request's notifications go out by mail
		HttpResponse<String> request = TestServer.post("/api/v3/requests", "administrator", input("{\"request\":{\"subject\":\"New joiner\",\"requester\":{\"name\":\"guest\"}}}"));
		assertEquals(2000, statusCode(request), request.body());
		String checklists = "/api/v3/requests/" + new JSONObject(request.body()).getJSONObject("request").getString("id") + "/checklists";
		HttpResponse<String> checklist = TestServer.post(checklists, "administrator", input("{\"checklist\":{\"title\":\"Onboarding\"}}"));
		assertEquals(2000, statusCode(checklist), checklist.body());
		String items = checklists + "/" + new JSONObject(checklist.body()).getJSONObject("checklist").getString("id") + "/checklist_items";

		HttpResponse<String> item = TestServer.post(items, "administrator", input("{\"checklist_item\":{\"name\":\"Badge number\",\"field_type\":\"Numeric\"}}"));
		assertEquals(2000, statusCode(item), item.body());
		String itemPath = items + "/" + new JSONObject(item.body()).getJSONObject("checklist_item").getString("id");
		// a numeric item is completed by a number, whatever is_completed says
		JSONObject ticked = new JSONObject(TestServer.put(itemPath, "administrator", input("{\"checklist_item\":{\"is_completed\":true}}")).body());
		assertEquals(false, ticked.getJSONObject("checklist_item").getBoolean("is_completed"));
		JSONObject filled = new JSONObject(TestServer.put(itemPath, "administrator", input("{\"checklist_item\":{\"long_value\":\"42\"}}")).body());
		assertEquals(true, filled.getJSONObject("checklist_item").getBoolean("is_completed"));
	}

	@Test
	void assignedTaskKeepsItsDescriptionAndItsOwnerIsMailedItsDetails() throws Exception
	{
		MailServer.get();
		HttpResponse<String> added = TestServer.post("/api/v3/tasks", "administrator", input("{\"task\":{\"title\":\"Replace toner\",\"description\":\"Black toner, printer 4\","
				+ "\"owner\":{\"name\":\"technician\"},\"priority\":{\"name\":\"High\"},\"scheduled_start_time\":{\"value\":\"1900000000000\"},\"scheduled_end_time\":{\"value\":\"1900003600000\"}}}"));
		assertEquals(2000, statusCode(added), added.body());
		String id = new JSONObject(added.body()).getJSONObject("task").getString("id");
		JSONObject read = new JSONObject(TestServer.get("/api/v3/tasks/" + id, "administrator").body()).getJSONObject("task");
		assertEquals("Black toner, printer 4", read.getString("description"));
		assertEquals("administrator", read.getJSONObject("created_by").getString("name"));

		String body = GreenMailUtil.getBody(MailServer.awaitMail("Task " + id + " assigned to you", "technician@localhost"));
		assertTrue(body.contains("Priority: High") && body.contains("Black toner, printer 4") && !body.contains("$"), body);
	}

	@Test
	void reminderSetOnARequestIsListedAndFires() throws Exception
	{
		MailServer.get();
		String requestId = new JSONObject(TestServer.post("/api/v3/requests", "administrator", input("{\"request\":{\"subject\":\"Printer jam\",\"requester\":{\"name\":\"administrator\"}}}")).body())
				.getJSONObject("request").getString("id");
		String reminders = "/api/v3/requests/" + requestId + "/reminders";
		long due = System.currentTimeMillis() + 1500;
		HttpResponse<String> set = TestServer.post(reminders, "technician", input("{\"reminder\":{\"summary\":\"Call the vendor\",\"date\":{\"value\":\"" + due + "\"}}}"));
		assertEquals(2000, statusCode(set), set.body());
		assertEquals(5003, statusCode(TestServer.post("/api/v3/reminders", "technician", input("{\"reminder\":{\"summary\":\"Too late\",\"date\":{\"value\":\"" + (due - 60000) + "\"}}}"))));
		assertEquals(2000, statusCode(TestServer.post("/api/v3/reminders", "technician", input("{\"reminder\":{\"summary\":\"Water plants\",\"date\":{\"value\":\"" + (due + 86400000) + "\"}}}"))));
		JSONArray listed = new JSONObject(TestServer.get(reminders, "technician").body()).getJSONArray("reminders");
		assertTrue(listed.toString().contains("Call the vendor") && !listed.toString().contains("Water plants"), "the request's reminders alone: " + listed);

		Thread.sleep(Math.max(0, due - System.currentTimeMillis()) + 100);
		Scheduler.getInstance().executeSchedule("Reminder");
		assertTrue(GreenMailUtil.getBody(MailServer.awaitMail("Reminder: Call the vendor", "technician@localhost")).contains("woID=" + requestId));
	}

	@Test
	void problemMovedToAnotherSiteTakesTheOldSitesGroupOffItsTasks() throws Exception
	{
		MailServer.get(); // the problem's notifications go out by mail
		String group = new JSONObject(TestServer.post("/api/v3/support_groups", "administrator", input("{\"support_group\":{\"name\":\"Storage team\",\"site\":{\"id\":\"1\"},\"technicians\":[{\"name\":\"technician\"}]}}")).body())
				.getJSONObject("support_group").getString("id");
		String problem = new JSONObject(TestServer.post("/api/v3/problems", "administrator", input("{\"problem\":{\"title\":\"Array degraded\"}}")).body())
				.getJSONObject("problem").getString("id");
		String task;
		// a problem's tasks are behind the problem module's licence
		try (BehindTheLicence admin = new BehindTheLicence("administrator")) {
			JSONObject added = admin.call("POST", "/problems/" + problem + "/tasks", "{\"task\":{\"title\":\"Replace disk\",\"group\":{\"id\":\"" + group + "\"}}}", true);
			task = added.getJSONObject("task").getString("id");
		}
		String site = new JSONObject(TestServer.post("/api/v3/sites", "administrator", input("{\"site\":{\"name\":\"Data centre\"}}")).body()).getJSONObject("site").getString("id");
		try {
			HttpResponse<String> moved = TestServer.put("/api/v3/problems/" + problem, "administrator", input("{\"problem\":{\"site\":{\"id\":\"" + site + "\"}}}"));
			assertEquals(2000, statusCode(moved), moved.body());
			try (BehindTheLicence admin = new BehindTheLicence("administrator")) {
				JSONObject read = admin.call("GET", "/problems/" + problem + "/tasks/" + task, null, true).getJSONObject("task");
				assertTrue(read.isNull("group"), "the group of the old site is taken off: " + read);
			}
		}
		finally {
			// one site and no more problems again, as the other jobs' tests expect
			TestServer.delete("/api/v3/problems/" + problem, "administrator");
			TestServer.delete("/api/v3/sites/" + site, "administrator");
		}
	}
}
