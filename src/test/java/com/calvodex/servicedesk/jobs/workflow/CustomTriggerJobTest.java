/*
 * Checks request custom triggers. A trigger is added over /api/v3/request_custom_triggers, then
 * requests are raised at Normal priority and read back with a separate GET, so the priority
 * checked is the stored one after the trigger ran. The trigger helper matches subjects like a
 * given word on the created event and sets priority to Low. Technicians are expected to be refused
 * when adding a trigger.
 */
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
 * Request custom triggers are kept through /api/v3/request_custom_triggers and fired by the
 * workflow engine after a request is saved; their field update edits the request.
 */
class CustomTriggerJobTest
{
	private static final String TRIGGERS = "/api/v3/request_custom_triggers";

	private static String form(String key, JSONObject value)
	{
		// Wraps value under key and URL-encodes the JSON, as UTF-8, into the input_data form
		// field.
		return "input_data=" + URLEncoder.encode(new JSONObject().put(key, value).toString(), StandardCharsets.UTF_8);
	}

	private static JSONObject trigger(String name, String word)
	{
		// A trigger has the same criteria, events and actions shape as a business rule, but no
		// module_type.
		return new JSONObject().put("name", name)
				.put("criteria", new JSONArray().put(new JSONObject().put("field", "subject").put("condition", "like").put("values", new JSONArray().put(word))))
				.put("events", new JSONArray().put("created"))
				.put("actions", new JSONArray().put(new JSONObject().put("name", "Set priority").put("type", "field_update")
						.put("field_update", new JSONArray().put(new JSONObject().put("name", "priority").put("value", "Low")))));
	}

	private static String priorityOfNewRequest(String subject) throws Exception
	{
		JSONObject request = new JSONObject().put("subject", subject).put("requester", new JSONObject().put("id", 3)).put("priority", new JSONObject().put("name", "Normal"));
		// The add reply is used only for the id. The priority comes from the fresh read below.
		String id = new JSONObject(TestServer.post("/api/v3/requests", "administrator", form("request", request)).body()).getJSONObject("request").getString("id");
		JSONObject read = new JSONObject(TestServer.get("/api/v3/requests/" + id, "administrator").body());
		return read.getJSONObject("request").getJSONObject("priority").getString("name");
	}

	@Test
	void triggerUpdatesTheMatchingRequestAfterItIsSaved() throws Exception
	{
		JSONObject added = new JSONObject(TestServer.post(TRIGGERS, "administrator", form("request_custom_trigger", trigger("Plotter low", "plotter"))).body());
		assertEquals("success", added.getJSONObject("response_status").getString("status"), added.toString());

		// A subject containing plotter becomes Low, while one without it keeps Normal, so the
		// trigger applies only to matching requests.
		assertEquals("Low", priorityOfNewRequest("The plotter smears"));
		assertEquals("Normal", priorityOfNewRequest("The projector flickers"));
	}

	@Test
	void techniciansCannotAddTriggers() throws Exception
	{
		String body = TestServer.post(TRIGGERS, "technician", form("request_custom_trigger", trigger("Tech trigger", "webcam"))).body();
		// A technician's add is refused, with 4002 somewhere in the body.
		assertTrue(body.contains("4002"), body);
	}
}
