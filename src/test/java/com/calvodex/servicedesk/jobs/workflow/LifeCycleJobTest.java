package com.calvodex.servicedesk.jobs.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.start.TestServer;

/**
 * An administrator defines a request life cycle through /api/v3/request_lifecycles, and a
 * request under its template may change status only along its transitions, which it lists; the
 * life cycle editor's metainfo offers the request's fields, placeholders and custom functions.
 */
class LifeCycleJobTest
{
	private static final String LIFECYCLES = "/api/v3/request_lifecycles";

	private static String form(String key, JSONObject value)
	{
		return "input_data=" + URLEncoder.encode(new JSONObject().put(key, value).toString(), StandardCharsets.UTF_8);
	}

	private static JSONObject transition(String name, long from, long to)
	{
		return new JSONObject().put("name", name).put("source_node_entity", from).put("target_node_entity", to);
	}

	private static JSONObject status(String name)
	{
		return new JSONObject().put("status", new JSONObject().put("name", name));
	}

	private static JSONObject body(java.net.http.HttpResponse<String> r)
	{
		return new JSONObject(r.body());
	}

	@Test
	void requestUnderALifeCycleFollowsOnlyItsTransitions() throws Exception
	{
		// Start -> Open -> In Progress (description mandatory) -> Resolved, on the default template (1)
		JSONObject startWork = transition("Start work", 1, 4).put("during_mandatory_fields", new JSONArray().put("description"));
		JSONObject lifeCycle = new JSONObject().put("name", "Open to resolved").put("templates", new JSONArray().put(new JSONObject().put("id", 1)))
				.put("transitions", new JSONArray().put(transition("New", -1, 1)).put(startWork).put(transition("Done", 4, 5)));
		JSONObject added = body(TestServer.post(LIFECYCLES, "administrator", form("request_lifecycle", lifeCycle)));
		assertEquals("success", added.getJSONObject("response_status").getString("status"), added.toString());
		String lifeCycleId = added.getJSONObject("request_lifecycle").getString("id");
		JSONObject read = body(TestServer.get(LIFECYCLES + "/" + lifeCycleId, "administrator")).getJSONObject("request_lifecycle");
		assertEquals(3, read.getJSONArray("transitions").length(), read.toString());
		assertEquals(1, read.getJSONArray("templates").getJSONObject(0).getInt("id"));
		try {
			JSONObject request = new JSONObject().put("subject", "Life cycle check").put("requester", new JSONObject().put("id", 3));
			String id = body(TestServer.post("/api/v3/requests", "administrator", form("request", request))).getJSONObject("request").getString("id");

			JSONObject refused = body(TestServer.put("/api/v3/requests/" + id, "administrator", form("request", status("Resolved"))));
			assertEquals(4001, refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), refused.toString());

			JSONObject noDescription = body(TestServer.put("/api/v3/requests/" + id, "administrator", form("request", status("In Progress"))));
			JSONObject missing = noDescription.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
			assertEquals(4012, missing.getInt("status_code"), noDescription.toString());
			assertEquals("description", missing.getString("field"));

			JSONObject allowed = body(TestServer.put("/api/v3/requests/" + id, "administrator", form("request", status("In Progress").put("description", "Work started"))));
			assertEquals("In Progress", allowed.getJSONObject("request").getJSONObject("status").getString("name"), allowed.toString());

			JSONArray next = body(TestServer.get("/api/v3/requests/" + id + "/get_transitions", "administrator")).getJSONArray("transitions");
			assertEquals(1, next.length(), next.toString());
			assertEquals("5", next.getJSONObject(0).getJSONObject("target_node_entity").get("id").toString());
		} finally {
			TestServer.delete(LIFECYCLES + "/" + lifeCycleId, "administrator");
		}
	}

	@Test
	void theEditorsMetainfoGivesTheRequestFieldsThePlaceholdersAndTheCustomFunctions() throws Exception
	{
		JSONObject field = new JSONObject().put("display_name", "Life cycle tag").put("field_type", "Single Line").put("module", new JSONObject().put("name", "request"));
		String udf = body(TestServer.post("/api/v3/udf_fields", "administrator", form("udf_field", field))).getJSONObject("udf_field").getString("name");
		String input = URLEncoder.encode("{\"for\":\"lifecycle\"}", StandardCharsets.UTF_8);
		JSONObject meta = body(TestServer.get("/api/v3/requests/metainfo?input_data=" + input, "administrator"));
		assertEquals(2000, meta.getJSONObject("response_status").getInt("status_code"), meta.toString());
		JSONObject before = meta.getJSONObject("metainfo").getJSONObject("before");
		JSONObject criteria = before.getJSONObject("rule_criteria");
		assertTrue(criteria.has("subject") && criteria.getJSONObject("udf_fields").getJSONObject("fields").has(udf), criteria.toString());
		JSONArray placeholders = before.getJSONArray("placeholders");
		assertEquals("Ticket Owner,Group members", placeholders.getJSONObject(0).getString("display_name") + "," + placeholders.getJSONObject(1).getString("display_name"));

		JSONObject function = new JSONObject().put("name", "Life cycle function").put("function_type", "global");
		String id = body(TestServer.post("/api/v3/custom_functions", "administrator", form("custom_function", function))).getJSONObject("custom_function").getString("id");
		String functions = meta.getJSONObject("metainfo").getJSONObject("during").getJSONObject("rule_action").getJSONObject("custom_function").getString("href");
		assertTrue(TestServer.get("/api/v3" + functions, "administrator").body().contains("\"id\":\"" + id + "\""), functions);
	}

	@Test
	void lifeCycleWithATransitionBackToStartIsRefused() throws Exception
	{
		JSONObject lifeCycle = new JSONObject().put("name", "Loop to start")
				.put("transitions", new JSONArray().put(transition("New", -1, 1)).put(transition("Back", 1, -1)));
		JSONObject refused = body(TestServer.post(LIFECYCLES, "administrator", form("request_lifecycle", lifeCycle)));
		JSONObject message = refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
		assertEquals(4001, message.getInt("status_code"), refused.toString());
		assertEquals("transitions", message.getString("field"));
	}

	@Test
	void lifeCycleWhoseTemplatesCannotBeStoredIsNotKept() throws Exception
	{
		// the same template twice: its second association cannot be stored
		JSONObject template = new JSONObject().put("id", 1);
		JSONObject lifeCycle = new JSONObject().put("name", "Same template twice").put("templates", new JSONArray().put(template).put(template))
				.put("transitions", new JSONArray().put(transition("New", -1, 1)));
		JSONObject failed = body(TestServer.post(LIFECYCLES, "administrator", form("request_lifecycle", lifeCycle)));
		assertTrue(failed.toString().contains("\"status\":\"failed\""), failed.toString());
		String listed = TestServer.get(LIFECYCLES, "administrator").body();
		assertTrue(!listed.contains("Same template twice"), listed);
	}

	@Test
	void onlyAdministratorsDefineLifeCycles() throws Exception
	{
		JSONObject lifeCycle = new JSONObject().put("name", "By technician").put("transitions", new JSONArray().put(transition("New", -1, 1)));
		JSONObject refused = body(TestServer.post(LIFECYCLES, "technician", form("request_lifecycle", lifeCycle)));
		assertEquals(4002, refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), refused.toString());
	}
}
