/*
 * Checks the requester home page. Guest fetches _requester_home to learn its dashboard id, and
 * administrator then saves a structure containing markup. A second fetch by guest must keep the
 * heading and contain neither "script" nor "onerror". The first fetch must already return 2000, so
 * a home page has to exist before this test runs.
 */
package com.calvodex.servicedesk.jobs.spaces;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.start.TestServer;

/** The requester home page (the selected creator dashboard page), seeded and cleaned of scripts when saved. */
class RequesterHomeJobTest
{
	@Test
	void theHomePageOpensAndASavedScriptIsGone() throws Exception
	{
		JSONObject home = new JSONObject(TestServer.get("/api/v3/creator_dashboards/_requester_home", "guest").body());
		assertEquals(2000, home.getJSONObject("response_status").getInt("status_code"), home.toString());
		String id = home.getJSONObject("creator_dashboard").getString("id");

		String json = "{\"creator_dashboard\":{\"structure\":\"<div><h2>Hello</h2><script>alert(1)</script><img src=x onerror=alert(2)></div>\"}}";
		// The PUT reply is not checked; only the later read shows whether the save took effect.
		TestServer.put("/api/v3/creator_dashboards/" + id, "administrator", "input_data=" + URLEncoder.encode(json, StandardCharsets.UTF_8));
		String structure = new JSONObject(TestServer.get("/api/v3/creator_dashboards/_requester_home", "guest").body()).getJSONObject("creator_dashboard").getString("structure");
		assertTrue(structure.contains("<h2>Hello</h2>"), structure);
		assertFalse(structure.contains("script") || structure.contains("onerror"), structure);
	}
}
