/*
 * Exercises worklogs on general tasks, and the weekly timesheets built from them, over HTTP
 * through TestServer, all as technician except the approval. A worklog is logged in a fixed week;
 * a timesheet for that week is then created from it, refreshed, submitted to administrator and
 * approved, each step using the id from the create response. Time values come back as milliseconds
 * in strings, and refusals are read by status code or by the first message's text. The refusal
 * test uses the following week so that it finds no worklogs.
 */
package com.calvodex.servicedesk.jobs.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.start.TestServer;

/**
 * Time spent on a task (v3 task worklogs) and the weekly timesheet built from it, submitted
 * to an approver and approved (v3 timesheet).
 */
class TimesheetJobTest
{
	/** Monday 3 March 2025, 10:00 UTC, and the Sunday after. */
	private static final long MONDAY = 1740996000000L;
	/**
	 * 6 × 86400000 = 518400000 ms later: the same time of day, six days on.
	 */
	private static final long SUNDAY = MONDAY + 6 * 86400000L;

	private static String input(String json)
	{
		return "input_data=" + URLEncoder.encode(json, StandardCharsets.UTF_8);
	}

	private static int statusCode(HttpResponse<String> response)
	{
		JSONObject status = new JSONObject(response.body()).getJSONObject("response_status");
		return status.has("messages") ? status.getJSONArray("messages").getJSONObject(0).getInt("status_code") : status.getInt("status_code");
	}

	private static String message(HttpResponse<String> response)
	{
		// The text of the first message, used where refusals are told apart by message rather than
		// by code.
		return new JSONObject(response.body()).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message");
	}

	@Test
	void worklogGoesIntoTheWeeksTimesheetWhichIsSubmittedAndApproved() throws Exception
	{
		String taskId = new JSONObject(TestServer.post("/api/v3/tasks", "technician", input("{\"task\":{\"title\":\"Patch servers\"}}")).body())
				.getJSONObject("task").getString("id");
		// 1 hour 30 minutes, with an end time of MONDAY + 5400000 so that the duration and the
		// span agree.
		HttpResponse<String> worklog = TestServer.post("/api/v3/tasks/" + taskId + "/worklogs", "technician",
				input("{\"worklog\":{\"description\":\"patched\",\"owner\":{\"name\":\"technician\"},\"time_spent\":{\"hours\":\"1\",\"minutes\":\"30\"},"
						+ "\"start_time\":{\"value\":\"" + MONDAY + "\"},\"end_time\":{\"value\":\"" + (MONDAY + 5400000L) + "\"}}}"));
		assertEquals(2000, statusCode(worklog), worklog.body());
		// 3600000 + 30 × 60000 = 5400000 ms.
		assertEquals("5400000", new JSONObject(worklog.body()).getJSONObject("worklog").getJSONObject("time_spent").getString("value"));

		HttpResponse<String> created = TestServer.post("/api/v3/timesheets", "technician",
				input("{\"timesheet\":{\"start_date\":{\"value\":\"" + MONDAY + "\"},\"end_date\":{\"value\":\"" + SUNDAY + "\"}}}"));
		assertEquals(2000, statusCode(created), created.body());
		JSONObject timesheet = new JSONObject(created.body()).getJSONObject("timesheet");
		// The total is that one worklog's 5400000 ms.
		assertEquals("5400000", timesheet.getJSONObject("total_time").getString("value"));
		// the week's first and last day, under the names the timesheet is given them
		assertTrue(timesheet.getJSONObject("start_date").getLong("value") <= MONDAY && timesheet.getJSONObject("end_date").getLong("value") >= SUNDAY, timesheet.toString());
		JSONArray timecards = timesheet.getJSONArray("timecards");
		assertEquals(1, timecards.length());
		// The single timecard points at the task the time was logged on.
		assertEquals(taskId, timecards.getJSONObject(0).getString("entity_id"));

		String path = "/api/v3/timesheets/" + timesheet.getString("id");
		// a refresh recomputes the sheet in place
		assertEquals(2000, statusCode(TestServer.put(path + "/refresh", "technician", input("{}"))));
		JSONArray sheets = new JSONObject(TestServer.get("/api/v3/timesheets", "technician").body()).getJSONArray("timesheets");
		// There is still one sheet after the refresh, so refreshing did not add a second.
		assertEquals(1, sheets.length(), sheets.toString());
		// The approver is administrator, given by user id.
		HttpResponse<String> submitted = TestServer.put(path + "/submit", "technician", input("{\"timesheet\":{\"approver\":{\"id\":\"" + TestServer.userId("administrator") + "\"}}}"));
		assertEquals(2000, statusCode(submitted), submitted.body());
		// only the approver approves
		assertEquals(4004, statusCode(TestServer.put(path + "/approve", "technician", input("{\"timesheet\":{}}"))));
		HttpResponse<String> approved = TestServer.put(path + "/approve", "administrator", input("{\"timesheet\":{\"comments\":\"fine\"}}"));
		assertEquals(2000, statusCode(approved), approved.body());
		// The approved sheet's status is compared as the string 5.
		assertEquals("5", new JSONObject(approved.body()).getJSONObject("timesheet").getString("status"));
	}

	@Test
	void worklogWithoutTimeIsRefusedAndItsTimeIsEdited() throws Exception
	{
		String taskId = new JSONObject(TestServer.post("/api/v3/tasks", "technician", input("{\"task\":{\"title\":\"Label cables\"}}")).body())
				.getJSONObject("task").getString("id");
		HttpResponse<String> worklog = TestServer.post("/api/v3/tasks/" + taskId + "/worklogs", "technician",
				input("{\"worklog\":{\"description\":\"nothing yet\"}}"));
		// A worklog with only a description and no time_spent is refused with 4001.
		assertEquals(4001, statusCode(worklog), worklog.body());

		String added = new JSONObject(TestServer.post("/api/v3/tasks/" + taskId + "/worklogs", "technician",
				input("{\"worklog\":{\"description\":\"labels\",\"owner\":{\"name\":\"technician\"},\"time_spent\":{\"hours\":\"1\",\"minutes\":\"0\"}}}")).body())
				.getJSONObject("worklog").getString("id");
		HttpResponse<String> edited = TestServer.put("/api/v3/tasks/" + taskId + "/worklogs/" + added, "technician", input("{\"worklog\":{\"time_spent\":{\"hours\":\"2\",\"minutes\":\"15\"}}}"));
		// 2 hours 15 minutes is 7200000 + 900000 = 8100000 ms, replacing the 1 hour first entered.
		assertEquals("8100000", new JSONObject(edited.body()).getJSONObject("worklog").getJSONObject("time_spent").getString("value"), edited.body());
	}

	@Test
	void timesheetWithoutWorklogsOrNotAWeekIsRefused() throws Exception
	{
		// The week after MONDAY, in which no worklog was logged, so its timesheet has nothing to
		// add.
		long monday = MONDAY + 7 * 86400000L;
		HttpResponse<String> empty = TestServer.post("/api/v3/timesheets", "technician",
				input("{\"timesheet\":{\"start_date\":{\"value\":\"" + monday + "\"},\"end_date\":{\"value\":\"" + (monday + 6 * 86400000L) + "\"}}}"));
		assertEquals("No worklogs in this period", message(empty));
		HttpResponse<String> twoDays = TestServer.post("/api/v3/timesheets", "technician",
				input("{\"timesheet\":{\"start_date\":{\"value\":\"" + monday + "\"},\"end_date\":{\"value\":\"" + (monday + 86400000L) + "\"}}}"));
		assertEquals("The dates do not span one timesheet period", message(twoDays));
	}
}
