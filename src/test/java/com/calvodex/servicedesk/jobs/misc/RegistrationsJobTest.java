/*
 * Checks through the v3 API that a new mode gets its trimmed name as internal name, that a second
 * mode with the same internal name is refused on that field, and that the first status listed is
 * marked prominent. The post and statusCode helpers are also used by the survey response test in
 * this package.
 */
package com.calvodex.servicedesk.jobs.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.start.TestServer;

/** The validators and transformers registered on admin entities (modes, statuses). */
class RegistrationsJobTest
{
	/**
	 * Sends the JSON URL-encoded as the input_data form parameter and parses the whole body as a
	 * JSON object; a body that is not one makes the constructor throw.
	 */
	static JSONObject post(String path, String user, String json) throws Exception
	{
		return new JSONObject(TestServer.post(path, user, "input_data=" + URLEncoder.encode(json, StandardCharsets.UTF_8)).body());
	}

	static int statusCode(JSONObject result)
	{
		JSONObject status = result.getJSONObject("response_status");
		// When a messages array is present, its first message's code is taken over the top-level
		// status_code. So a refusal that names a field reports that field's code, and a plain
		// success reports the top-level one.
		return status.has("messages") ? status.getJSONArray("messages").getJSONObject(0).getInt("status_code") : status.getInt("status_code");
	}

	@Test
	void aNewModeGetsItsInternalNameWhichStaysUnique() throws Exception
	{
		JSONObject added = post("/api/v3/modes", "administrator", "{\"mode\":{\"name\":\" Walk-in \"}}");
		assertEquals(2000, statusCode(added), added.toString());
		// The name was sent with surrounding spaces, so the stored internal name is expected
		// without them.
		assertEquals("Walk-in", added.getJSONObject("mode").getString("internal_name"));
		JSONObject again = post("/api/v3/modes", "administrator", "{\"mode\":{\"name\":\"Walk-in\"}}");
		// The second add differs only in those spaces, so it yields the same internal name, and
		// the first message of the refusal must name internal_name.
		assertEquals("internal_name", again.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));
		// the modes stay as seeded for the other tests (the migration counts them)
		TestServer.delete("/api/v3/modes/" + added.getJSONObject("mode").getString("id"), "administrator");
	}

	@Test
	void defaultStatusesAreListedAsProminent() throws Exception
	{
		JSONObject open = new JSONObject(TestServer.get("/api/v3/statuses", "technician").body()).getJSONArray("statuses").getJSONObject(0);
		assertTrue(open.getBoolean("prominent"), open.toString());
	}
}
