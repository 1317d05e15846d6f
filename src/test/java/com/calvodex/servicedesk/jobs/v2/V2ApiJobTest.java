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

/** Job 25: the v2 API executors, called at /api/v2/{module}. */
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

		HttpResponse<String> list = TestServer.get("/api/v2/action_menus", "administrator");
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
	void anUnknownModuleIsNotFound() throws Exception
	{
		HttpResponse<String> response = TestServer.get("/api/v2/no_such_module", "administrator");
		assertEquals(404, response.statusCode());
		assertEquals("failed", status(response));
	}
}
