package com.calvodex.servicedesk.jobs.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.servicedesk.start.TestServer;

/** Admin entities of the v3 API (statuses, support groups, SLAs, templates, holidays, operational hours, users). */
class AdminEntitiesJobTest
{
	private static String input(String json)
	{
		return "input_data=" + URLEncoder.encode(json, StandardCharsets.UTF_8);
	}

	private static int statusCode(JSONObject result)
	{
		JSONObject status = result.getJSONObject("response_status");
		return status.has("messages") ? status.getJSONArray("messages").getJSONObject(0).getInt("status_code") : status.getInt("status_code");
	}

	private static JSONObject post(String path, String user, String json) throws Exception
	{
		return new JSONObject(TestServer.post(path, user, input(json)).body());
	}

	@Test
	void administratorAddsEditsAndDeletesAStatus() throws Exception
	{
		JSONObject added = post("/api/v3/statuses", "administrator", "{\"status\":{\"name\":\"Waiting on vendor\",\"color\":\"#123456\",\"in_progress\":true,\"stop_timer\":true}}");
		assertEquals(2000, statusCode(added), added.toString());
		String id = added.getJSONObject("status").getString("id");

		JSONObject edited = new JSONObject(TestServer.put("/api/v3/statuses/" + id, "administrator", input("{\"status\":{\"color\":\"#654321\"}}")).body());
		assertEquals("#654321", edited.getJSONObject("status").getString("color"));
		assertTrue(TestServer.get("/api/v3/statuses", "technician").body().contains("Waiting on vendor"));

		assertEquals(2000, statusCode(new JSONObject(TestServer.delete("/api/v3/statuses/" + id, "administrator").body())));
		assertEquals(4007, statusCode(new JSONObject(TestServer.get("/api/v3/statuses/" + id, "administrator").body())));
	}

	@Test
	void statusRulesRefuseDuplicatesOthersThanAdminsAndTheTimerOfADefaultStatus() throws Exception
	{
		assertEquals(2000, statusCode(post("/api/v3/statuses", "administrator", "{\"status\":{\"name\":\"Parts ordered\"}}")));
		assertEquals(4001, statusCode(post("/api/v3/statuses", "administrator", "{\"status\":{\"name\":\"Parts ordered\"}}")));
		assertEquals(4002, statusCode(post("/api/v3/statuses", "technician", "{\"status\":{\"name\":\"Technician's own\"}}")));
		// Onhold is a default status: its timer setting stays as shipped
		JSONObject onhold = new JSONObject(TestServer.put("/api/v3/statuses/2", "administrator", input("{\"status\":{\"stop_timer\":false}}")).body());
		assertEquals(4001, statusCode(onhold), onhold.toString());
	}

	@Test
	void supportGroupsAndSlasAreAddedAndTheSlaOperationsNeedTheServiceCatalog() throws Exception
	{
		JSONObject group = post("/api/v3/support_groups", "administrator", "{\"support_group\":{\"name\":\"Network team\",\"site\":{\"id\":\"1\"},\"technicians\":[{\"id\":\"2\"}]}}");
		assertEquals(2000, statusCode(group), group.toString());
		assertEquals("Base Site", group.getJSONObject("support_group").getJSONObject("site").getString("name"));

		JSONObject sla = post("/api/v3/slas", "administrator", "{\"sla\":{\"name\":\"Gold SLA\",\"resolution_dueby_hours\":4}}");
		assertEquals(2000, statusCode(sla), sla.toString());
		assertEquals("4", sla.getJSONObject("sla").getString("resolution_dueby_hours"));
		assertFalse(sla.getJSONObject("sla").getBoolean("deleted"), sla.toString());
		// SLAHandler's own operations refuse without the ServiceCatalog module, and its lists leave out service SLAs
		assertEquals(4002, statusCode(new JSONObject(TestServer.get("/api/v3/slas/user_selection", "administrator").body())));
		assertEquals(2000, statusCode(post("/api/v3/slas", "administrator", "{\"sla\":{\"name\":\"Service SLA\",\"is_service_sla\":true}}")));
		String slas = TestServer.get("/api/v3/slas", "administrator").body();
		assertTrue(slas.contains("Gold SLA") && !slas.contains("Service SLA"), slas);
	}

	@Test
	void aTemplateAddedThroughV3KeepsItsLayoutsAndTakesRequests() throws Exception
	{
		JSONObject layouts = new JSONObject(TestServer.get("/api/v2/request_templates/1", "administrator").body()).getJSONObject("request_templates");
		JSONObject template = new JSONObject().put("name", "Laptop request").put("is_service_template", false).put("show_to_requester", true)
				.put("request", new JSONObject("{\"subject\":\"New laptop\",\"status\":{\"name\":\"Open\"}}")).put("layouts", layouts.getJSONArray("layouts"));
		JSONObject added = post("/api/v3/request_templates", "administrator", new JSONObject().put("request_template", template).toString());
		assertEquals(2000, statusCode(added), added.toString());
		assertTrue(added.getJSONObject("request_template").has("layouts"), added.toString());
		String id = added.getJSONObject("request_template").get("id").toString();

		JSONObject request = post("/api/v3/requests", "administrator", "{\"request\":{\"subject\":\"Laptop for the new hire\",\"requester\":{\"name\":\"administrator\"},\"template\":{\"id\":\"" + id + "\"}}}");
		assertEquals(2000, statusCode(request), request.toString());
		assertEquals("Laptop request", request.getJSONObject("request").getJSONObject("template").getString("name"));
		assertEquals(4000, statusCode(post("/api/v3/request_templates", "administrator", "{\"request_template\":{\"name\":\"No layouts\"}}")));
	}

	@Test
	void holidaysAreAddedByAdministratorsAndListedPerSite() throws Exception
	{
		JSONObject added = post("/api/v3/holidays", "administrator", "{\"holiday\":{\"holiday_date\":{\"value\":\"1955923200000\"},\"description\":\"Year end\",\"isrecurring\":true}}");
		assertEquals(2000, statusCode(added), added.toString());
		assertEquals("1955923200000", added.getJSONObject("holiday").getJSONObject("holiday_date").getString("value"));
		assertTrue(TestServer.get("/api/v3/holidays", "administrator").body().contains("Year end"));
		assertEquals(4002, statusCode(post("/api/v3/holidays", "technician", "{\"holiday\":{\"holiday_date\":{\"value\":\"1955923200000\"}}}")));
	}

	@Test
	void aRecurringHolidayAfterFebruaryIsNoWorkingDayInALeapYear() throws Exception
	{
		long firstOfMarch = new GregorianCalendar(2027, Calendar.MARCH, 1).getTimeInMillis();
		JSONObject added = post("/api/v3/holidays", "administrator", "{\"holiday\":{\"holiday_date\":{\"value\":\"" + firstOfMarch + "\"},\"description\":\"Founders day\",\"isrecurring\":true}}");
		assertEquals(2000, statusCode(added), added.toString());
		try {
			// what the SLA timers ask of each day: 1 March 2028 (a Wednesday of a leap year) is the holiday
			assertFalse(WorkOrderTimerUtil.getInstance().isWorkingDay(new GregorianCalendar(2028, Calendar.MARCH, 1), null, false, false, false));
		} finally {
			TestServer.delete("/api/v3/holidays/" + added.getJSONObject("holiday").getString("id"), "administrator");
		}
	}

	@Test
	void aNewSiteTakesStandardHoursOnWeekdaysAndReadsThemBack() throws Exception
	{
		String siteId = post("/api/v3/sites", "administrator", "{\"site\":{\"name\":\"Branch office\"}}").getJSONObject("site").getString("id");
		String hours = "{\"start_time\":{\"hours\":9,\"minutes\":0},\"end_time\":{\"hours\":18,\"minutes\":0},\"break_start_time\":{\"hours\":13,\"minutes\":0},\"break_end_time\":{\"hours\":14,\"minutes\":0}}";
		StringBuilder days = new StringBuilder();
		for (String day : new String[] { "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY", "SUNDAY" }) {
			boolean working = !day.startsWith("S");
			days.append(days.length() == 0 ? "" : ",").append("{\"week_day\":\"" + day + "\",\"is_working\":" + working + (working ? ",\"day_type\":\"standard\",\"hours_of_operation\":" + hours : "") + "}");
		}
		JSONObject added = post("/api/v3/operational_hours", "administrator", "{\"operational_hours\":{\"site\":{\"id\":\"" + siteId + "\"},\"site_type\":\"standard\",\"hours_of_operation\":" + hours + ",\"days_of_operation\":[" + days + "]}}");
		assertEquals(2000, statusCode(added), added.toString());

		JSONObject read = new JSONObject(TestServer.get("/api/v3/operational_hours/" + siteId, "administrator").body()).getJSONObject("operational_hours");
		assertEquals(9, read.getJSONObject("hours_of_operation").getJSONObject("start_time").getInt("hours"));
		JSONObject monday = read.getJSONArray("days_of_operation").getJSONObject(0);
		assertEquals("MONDAY", monday.getString("week_day"));
		assertEquals(18, monday.getJSONObject("hours_of_operation").getJSONObject("end_time").getInt("hours"));
		assertEquals(false, read.getJSONArray("days_of_operation").getJSONObject(6).getBoolean("is_working"));
		assertEquals(2000, statusCode(new JSONObject(TestServer.delete("/api/v3/sites/" + siteId, "administrator").body())));
	}

	@Test
	void aTechnicianAddedIsListedAmongTechniciansSignsInAndTakesRequests() throws Exception
	{
		String id = post("/api/v3/technicians", "administrator", "{\"technician\":{\"name\":\"Nina Field\",\"login_name\":\"nina\"}}").getJSONObject("technician").getString("id");
		String technicians = TestServer.get("/api/v3/technicians", "administrator").body();
		assertTrue(technicians.contains("Nina Field") && !technicians.contains("\"guest\""), technicians);
		// she signs in with her login name
		assertEquals("nina", new JSONObject(TestServer.get("/api/v3/technicians/" + id, "nina").body()).getJSONObject("technician").getString("login_name"));

		String request = post("/api/v3/requests", "administrator", "{\"request\":{\"subject\":\"Desk phone\",\"requester\":{\"name\":\"administrator\"}}}").getJSONObject("request").getString("id");
		JSONObject assigned = new JSONObject(TestServer.put("/api/v3/requests/" + request + "/assign", "administrator", input("{\"request\":{\"technician\":{\"id\":\"" + id + "\"}}}")).body());
		assertEquals("Nina Field", assigned.getJSONObject("request").getJSONObject("technician").getString("name"));
	}

	@Test
	void aRequesterAddedWithALoginSignsInToHisRequestsAndUsersKeepTheirMailAddress() throws Exception
	{
		JSONObject rita = post("/api/v3/requesters", "administrator", "{\"requester\":{\"name\":\"Rita Reed\",\"login_name\":\"rita\",\"email_id\":\"rita@localhost\"}}");
		assertEquals("rita@localhost", rita.getJSONObject("requester").getString("email_id"), rita.toString());
		// her account has a requester's roles: she raises a request and lists hers alone, not the seeded requester's
		String guests = post("/api/v3/requests", "guest", "{\"request\":{\"subject\":\"Guest's monitor\"}}").getJSONObject("request").getString("id");
		assertEquals(2000, statusCode(post("/api/v3/requests", "rita", "{\"request\":{\"subject\":\"Rita's monitor\"}}")));
		JSONArray hers = new JSONObject(TestServer.get("/api/v3/requests", "rita").body()).getJSONArray("requests");
		assertEquals("1 Rita's monitor", hers.length() + " " + hers.getJSONObject(0).getString("subject"));
		// and no more than a requester's
		assertEquals(4002, statusCode(new JSONObject(TestServer.get("/api/v3/requests/" + guests, "rita").body())));
		assertEquals(4002, statusCode(post("/api/v3/technicians", "rita", "{\"technician\":{\"name\":\"Rita's friend\"}}")));

		assertEquals("una@example.com", post("/api/v3/users", "administrator", "{\"user\":{\"name\":\"Una User\",\"email_id\":\"una@example.com\"}}").getJSONObject("user").getString("email_id"));
		JSONObject malformed = post("/api/v3/users", "administrator", "{\"user\":{\"name\":\"Una Other\",\"email_id\":\"una at example\"}}");
		assertEquals("email_id", malformed.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"), malformed.toString());
		assertEquals(4001, statusCode(malformed));
	}

	@Test
	void operationalHoursOfASiteNeedAStartBeforeTheEnd() throws Exception
	{
		// the base site keeps its shipped round-the-clock hours
		JSONObject kept = new JSONObject(TestServer.put("/api/v3/operational_hours/1", "administrator",
				input("{\"operational_hours\":{\"site_type\":\"24x7\",\"hours_of_operation\":{\"start_time\":{\"hours\":0,\"minutes\":0},\"end_time\":{\"hours\":23,\"minutes\":59},\"break_start_time\":{\"hours\":0,\"minutes\":0},\"break_end_time\":{\"hours\":0,\"minutes\":0}}}}")).body());
		assertEquals(2000, statusCode(kept), kept.toString());
		assertEquals("24x7", kept.getJSONObject("operational_hours").getString("site_type"));

		JSONObject reversed = new JSONObject(TestServer.put("/api/v3/operational_hours/1", "administrator",
				input("{\"operational_hours\":{\"site_type\":\"standard\",\"hours_of_operation\":{\"start_time\":{\"hours\":18,\"minutes\":0},\"end_time\":{\"hours\":9,\"minutes\":0}}}}")).body());
		assertEquals(4001, statusCode(reversed), reversed.toString());
		assertEquals(4002, statusCode(new JSONObject(TestServer.get("/api/v3/operational_hours", "guest").body())));
	}

	@Test
	void roundTheClockHoursAreSavedWithoutABreak() throws Exception
	{
		String hours = "{\"start_time\":{\"hours\":0,\"minutes\":0},\"end_time\":{\"hours\":23,\"minutes\":59}";
		try {
			JSONObject saved = new JSONObject(TestServer.put("/api/v3/operational_hours/1", "administrator",
					input("{\"operational_hours\":{\"site_type\":\"24x7\",\"hours_of_operation\":" + hours + "}}}")).body());
			assertEquals(2000, statusCode(saved), saved.toString());
		} finally {
			// the base site gets its shipped break back
			TestServer.put("/api/v3/operational_hours/1", "administrator", input("{\"operational_hours\":{\"site_type\":\"24x7\",\"hours_of_operation\":" + hours
					+ ",\"break_start_time\":{\"hours\":0,\"minutes\":0},\"break_end_time\":{\"hours\":0,\"minutes\":0}}}}"));
		}
	}
}
