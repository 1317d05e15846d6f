package com.calvodex.servicedesk.jobs.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.start.TestServer;

/**
 * Rules of the v3 framework that the handlers rest on: a custom operation is authorized by the
 * handler's isAuthorized, a delete hands the deleted record to the entity's listeners, and a
 * failure reads as its code's message.
 */
class V3FrameworkTest
{
	private static String input(String json)
	{
		return "input_data=" + URLEncoder.encode(json, StandardCharsets.UTF_8);
	}

	private static JSONObject status(HttpResponse<String> response)
	{
		JSONObject status = new JSONObject(response.body()).getJSONObject("response_status");
		return status.has("messages") ? status.getJSONArray("messages").getJSONObject(0) : status;
	}

	@Test
	void requesterMayNotCloseATask() throws Exception
	{
		String path = "/api/v3/tasks/" + new JSONObject(TestServer.post("/api/v3/tasks", "technician", input("{\"task\":{\"title\":\"Swap cables\"}}")).body())
				.getJSONObject("task").getString("id");
		HttpResponse<String> refused = TestServer.put(path + "/close", "guest", "");
		assertEquals(4002, status(refused).getInt("status_code"), refused.body());
		assertEquals("Unauthorized", status(refused).getString("message"));
		JSONObject task = new JSONObject(TestServer.get(path, "technician").body()).getJSONObject("task");
		assertEquals("Open", task.getJSONObject("status").getString("name"));
	}

	@Test
	void aTotalCountIsGivenUnderTheListName() throws Exception
	{
		TestServer.post("/api/v3/tasks", "technician", input("{\"task\":{\"title\":\"Count me\"}}"));
		JSONObject count = new JSONObject(TestServer.get("/api/v3/tasks/_total_count", "technician").body());
		assertEquals(true, count.getJSONObject("_total_count").getLong("tasks") > 0, count.toString());
	}

	@Test
	void deletedWorkflowIsGone() throws Exception
	{
		JSONObject workflow = new JSONObject().put("name", "Short flow " + System.nanoTime()).put("module", new JSONObject().put("name", "request"));
		String path = "/api/v3/workflows/" + new JSONObject(TestServer.post("/api/v3/workflows", "administrator", input(new JSONObject().put("workflow", workflow).toString())).body())
				.getJSONObject("workflow").getString("id");
		HttpResponse<String> deleted = TestServer.delete(path, "administrator");
		assertEquals(2000, status(deleted).getInt("status_code"), deleted.body());
		assertEquals(4007, status(TestServer.get(path, "administrator")).getInt("status_code"));
	}
}
