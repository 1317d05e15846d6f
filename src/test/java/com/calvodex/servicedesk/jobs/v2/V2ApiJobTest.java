package com.calvodex.servicedesk.jobs.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.start.TestServer;

/** The v2 API executors, called at /api/v2/{module}. */
class V2ApiJobTest
{
	private static String input(String json)
	{
		return "input_data=" + URLEncoder.encode(json, StandardCharsets.UTF_8);
	}

	private static String status(HttpResponse<String> response)
	{
		return new JSONObject(response.body()).getJSONObject("response_status").getString("status");
	}

	@Test
	void adminAddsListsReadsAndDeletesAnActionMenu() throws Exception
	{
		HttpResponse<String> added = TestServer.post("/api/v2/action_menus", "administrator", input(
				"{\"action_menus\":{\"name\":\"Ping device\",\"is_enabled\":true,\"associated_roles\":\"all\",\"associated_templates\":\"all\","
						+ "\"executor\":\"com.example.PingAction\",\"executor_type\":\"java\",\"description\":\"ping the asset\"}}"));
		assertEquals(200, added.statusCode(), added.body());
		JSONObject menu = new JSONObject(added.body()).getJSONObject("action_menus");
		assertEquals("Ping device", menu.getString("name"));
		long id = menu.getLong("id");

		// newest first: other tests' menus may fill the first page
		HttpResponse<String> list = TestServer.get("/api/v2/action_menus?" + input("{\"list_info\":{\"sort_order\":\"D\"}}"), "administrator");
		assertEquals("success", status(list));
		JSONArray menus = new JSONObject(list.body()).getJSONArray("action_menus");
		boolean listed = false;
		for(int i = 0; i < menus.length(); i++)
		{
			listed |= menus.getJSONObject(i).getLong("id") == id;
		}
		assertTrue(listed, list.body());

		HttpResponse<String> read = TestServer.get("/api/v2/action_menus/" + id, "administrator");
		assertEquals("ping the asset", new JSONObject(read.body()).getJSONObject("action_menus").getString("description"));

		HttpResponse<String> deleted = TestServer.post("/api/v2/action_menus/" + id, "administrator", "OPERATION_NAME=delete");
		assertEquals("success", status(deleted), deleted.body());
		assertEquals("failed", status(TestServer.get("/api/v2/action_menus/" + id, "administrator")));
	}

	@Test
	void adminUpdatesTheActionMenuItNames() throws Exception
	{
		HttpResponse<String> added = TestServer.post("/api/v2/action_menus", "administrator", input(
				"{\"action_menus\":{\"name\":\"Reboot device\",\"is_enabled\":true,\"associated_roles\":\"all\",\"associated_templates\":\"all\","
						+ "\"executor\":\"com.example.RebootAction\",\"executor_type\":\"java\",\"description\":\"reboot the asset\"}}"));
		long id = new JSONObject(added.body()).getJSONObject("action_menus").getLong("id");

		HttpResponse<String> updated = TestServer.put("/api/v2/action_menus/" + id, "administrator", input("{\"action_menus\":{\"description\":\"reboot the switch\"}}"));
		assertEquals(id, new JSONObject(updated.body()).getJSONObject("action_menus").getLong("id"), updated.body());
		HttpResponse<String> read = TestServer.get("/api/v2/action_menus/" + id, "administrator");
		assertEquals("reboot the switch", new JSONObject(read.body()).getJSONObject("action_menus").getString("description"));
	}

	@Test
	void requesterMayNeitherListNorAddActionMenus() throws Exception
	{
		HttpResponse<String> list = TestServer.get("/api/v2/action_menus", "guest");
		assertEquals(400, list.statusCode());
		assertEquals("failed", status(list));
		HttpResponse<String> add = TestServer.post("/api/v2/action_menus", "guest", input(
				"{\"action_menus\":{\"name\":\"x\",\"is_enabled\":true,\"associated_roles\":\"all\",\"associated_templates\":\"all\",\"executor\":\"x\",\"executor_type\":\"java\"}}"));
		assertEquals("failed", status(add));
	}

	@Test
	void templatesAreListedReadForARequestAndDescribed() throws Exception
	{
		String request = new JSONObject(TestServer.post("/api/v3/requests", "administrator", input("{\"request\":{\"subject\":\"Projector broken\",\"requester\":{\"name\":\"administrator\"}}}")).body())
				.getJSONObject("request").getString("id");
		HttpResponse<String> list = TestServer.get("/api/v2/request_templates?" + input("{\"list_info\":{\"row_count\":10,\"start_index\":1,\"sort_field\":\"name\",\"sort_order\":\"asc\"}}"), "administrator");
		assertEquals("success", status(list), list.body());
		JSONObject ofRequest = new JSONObject(TestServer.get("/api/v2/request_template_request/" + request, "administrator").body());
		assertEquals("Default Request", ofRequest.getJSONObject("request_templates").getString("name"));
		assertTrue(new JSONObject(TestServer.get("/api/v2/requests/" + request + "/request_fields", "administrator").body()).getJSONObject("request_fields").length() > 0);
		assertEquals("success", status(TestServer.get("/api/v2/request_templates/1/meta_info", "administrator")));
	}

	@Test
	void aRequestIsSharedAndItsHistoryListsTheChange() throws Exception
	{
		String request = new JSONObject(TestServer.post("/api/v3/requests", "administrator", input("{\"request\":{\"subject\":\"Badge reader\",\"requester\":{\"name\":\"administrator\"}}}")).body())
				.getJSONObject("request").getString("id");
		HttpResponse<String> shared = TestServer.put("/api/v2/requests/" + request + "/share", "administrator", input("{\"share\":{\"technicians\":[{\"id\":2}],\"technician_comments\":\"please look\"}}"));
		assertEquals("success", status(shared), shared.body());
		assertTrue(new JSONObject(TestServer.get("/api/v2/requests/" + request + "/share", "administrator").body()).getJSONObject("share").has("technicians"));

		TestServer.put("/api/v3/requests/" + request, "administrator", input("{\"request\":{\"subject\":\"Badge reader at door 2\"}}"));
		JSONArray history = new JSONObject(TestServer.get("/api/v2/requests/" + request + "/history", "administrator").body()).getJSONArray("history");
		assertEquals("Badge reader at door 2", history.getJSONObject(0).getJSONArray("diff").getJSONObject(0).getString("current_value"));
	}

	@Test
	void additionalFieldsOfRequestsAndChecklistsAreAddedReadAndListed() throws Exception
	{
		JSONObject request = new JSONObject(TestServer.post("/api/v2/additional_fields", "administrator", input("{\"additional_fields\":{\"module\":\"request\",\"name\":\"Cost code\",\"field_type\":\"Single Line\"}}")).body());
		assertTrue(request.has("id"), request.toString());
		assertEquals("success", status(TestServer.delete("/api/v2/additional_fields/" + request.get("id"), "administrator")));
		String checklist = new JSONObject(TestServer.post("/api/v2/additional_fields", "administrator", input("{\"additional_fields\":{\"module\":\"checklist\",\"name\":\"Serial number\",\"field_type\":\"Single Line\"}}")).body()).get("id").toString();
		assertEquals("Serial number", new JSONObject(TestServer.get("/api/v2/additional_fields/" + checklist, "administrator").body()).getString("name"));
		String list = TestServer.get("/api/v2/additional_fields?" + input("{\"list_info\":{\"search_fields\":{\"module\":\"checklist\"}}}"), "administrator").body();
		assertTrue(list.contains("Serial number"), list);
	}

	@Test
	void aTechnicianWithoutRequestConfigurationIsToldTheFieldIsNotAdded() throws Exception
	{
		HttpResponse<String> refused = TestServer.post("/api/v2/additional_fields", "technician", input("{\"additional_fields\":{\"module\":\"request\",\"name\":\"Asset tag\",\"field_type\":\"Single Line\"}}"));
		assertEquals("failed", status(refused), refused.body());
		String list = TestServer.get("/api/v2/additional_fields?" + input("{\"list_info\":{\"search_fields\":{\"module\":\"request\"}}}"), "administrator").body();
		assertTrue(!list.contains("Asset tag"), list);
	}

	@Test
	void aRequestAdditionalFieldIsRenamed() throws Exception
	{
		String id = new JSONObject(TestServer.post("/api/v2/additional_fields", "administrator", input("{\"additional_fields\":{\"module\":\"request\",\"name\":\"Budget code\",\"field_type\":\"Single Line\"}}")).body()).get("id").toString();
		HttpResponse<String> updated = TestServer.put("/api/v2/additional_fields/" + id, "administrator", input("{\"additional_fields\":{\"module\":\"request\",\"name\":\"Cost centre\",\"field_type\":\"Single Line\"}}"));
		assertEquals("success", status(updated), updated.body());
		assertEquals("Cost centre", new JSONObject(TestServer.get("/api/v2/additional_fields/" + id, "administrator").body()).getString("name"));
		TestServer.delete("/api/v2/additional_fields/" + id, "administrator");
	}

	@Test
	void readsTheConfigurations() throws Exception
	{
		HttpResponse<String> response = TestServer.get("/api/v2/configurations", "technician");
		assertEquals(200, response.statusCode(), response.body());
		assertTrue(new JSONObject(response.body()).getJSONObject("configurations").length() > 0);
	}

	@Test
	void timesheetConfigurationsAreRefusedWithoutTheLicence() throws Exception
	{
		HttpResponse<String> response = TestServer.get("/api/v2/timesheet_configurations", "administrator");
		assertEquals(400, response.statusCode());
		assertEquals("failed", status(response));
		assertTrue(!response.body().contains("\"timesheet_configurations\""), response.body());
	}

	@Test
	void anSmsGatewayWhoseUrlNamesItsHostByAShortIpAddressIsRefused() throws Exception
	{
		HttpResponse<String> response = TestServer.post("/api/v2/sms_configurations", "administrator", input("{\"sms_configurations\":{\"sms_mail\":false,\"integrations\":{\"name\":\"Gateway\","
				+ "\"actions\":[{\"name\":\"send_sms\",\"request_configs\":{\"request_params\":{\"url\":\"http://127.1/send\",\"http_method\":\"POST\"}}}]}}}"));
		assertEquals("failed", status(response), response.body());
		assertTrue(response.body().contains("Invalid url"), response.body());
	}

	@Test
	void anUnknownModuleIsNotFound() throws Exception
	{
		HttpResponse<String> response = TestServer.get("/api/v2/no_such_module", "administrator");
		assertEquals(404, response.statusCode());
		assertEquals("failed", status(response));
	}
}
