/*
 * Checks the default approval rule of a request level: it is approved once any one of its
 * approvers approves. The test raises a request, adds one level with approvers 2 and 3, and lets
 * only the technician act. It then reads the level back to see that it counts as approved.
 */
package com.calvodex.servicedesk.jobs.approval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.start.TestServer;

/**
 * The approval rule of a request's template: with neither "first response" nor "all should
 * approve" set, any one approver's approval approves the level.
 */
class ApprovalRuleTest
{
	/**
	 * Wraps the value under the given key and URL-encodes the JSON as the input_data form field
	 * that the v3 API reads.
	 */
	private static String form(String key, JSONObject value)
	{
		return "input_data=" + URLEncoder.encode(new JSONObject().put(key, value).toString(), StandardCharsets.UTF_8);
	}

	@Test
	void oneApprovalOfTwoApprovesTheLevelUnderTheAnyoneRule() throws Exception
	{
		JSONObject request = new JSONObject().put("subject", "Desk chair").put("requester", new JSONObject().put("name", "administrator"));
		JSONObject body = new JSONObject(TestServer.post("/api/v3/requests", "administrator", form("request", request)).body());
		// A failed request add skips the test instead of failing it, since nothing about approval
		// rules could be checked then.
		assumeTrue("success".equals(body.getJSONObject("response_status").optString("status")), "request add works: " + body);
		String levels = "/api/v3/requests/" + body.getJSONObject("request").getString("id") + "/approval_levels";
		JSONArray approvers = new JSONArray().put(new JSONObject().put("approver", new JSONObject().put("id", 2)))
				.put(new JSONObject().put("approver", new JSONObject().put("id", 3)));
		JSONObject level = new JSONObject(TestServer.post(levels, "administrator",
				form("request_approval_level", new JSONObject().put("name", "Facilities").put("approvals", approvers))).body()).getJSONObject("approval_level");
		// Both approvals must exist before one is chosen; the level JSON is the failure message.
		assertEquals(2, level.getJSONArray("approvals").length(), level.toString());
		String technicians = null;
		// Finds the approval whose approver id is "2" (the technician), because the response does
		// not fix the order of approvals; if none matches, technicians stays null.
		for (int i = 0; i < 2; i++) {
			JSONObject approval = level.getJSONArray("approvals").getJSONObject(i);
			technicians = "2".equals(approval.getJSONObject("approver").getString("id")) ? approval.getString("id") : technicians;
		}

		// Only approver 2 approves; approver 3's approval is never acted on.
		TestServer.put(levels + "/" + level.getString("id") + "/approvals/" + technicians + "/approve", "technician", form("approval", new JSONObject()));

		JSONObject read = new JSONObject(TestServer.get(levels + "/" + level.getString("id"), "administrator").body()).getJSONObject("approval_level");
		// The level reads Approved although one of its two approvals is still pending.
		assertEquals("Approved", read.getJSONObject("status").getString("name"), read.toString());
	}
}
