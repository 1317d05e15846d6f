package com.calvodex.servicedesk.jobs.approval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.start.TestServer;

/**
 * Job 6: multi-level approvals of a request: a technician adds approval levels with approvers
 * (/api/v3/requests/{id}/approval_levels), each approver approves or rejects their own approval.
 */
class RequestApprovalJobTest
{
	private static String form(String key, JSONObject value)
	{
		return "input_data=" + URLEncoder.encode(new JSONObject().put(key, value).toString(), StandardCharsets.UTF_8);
	}

	/** A new request, as its requester would raise it; the tests wait for request add when it fails. */
	private static String newRequest(String subject) throws Exception
	{
		JSONObject request = new JSONObject().put("subject", subject).put("requester", new JSONObject().put("id", 3));
		JSONObject body = new JSONObject(TestServer.post("/api/v3/requests", "administrator", form("request", request)).body());
		assumeTrue("success".equals(body.getJSONObject("response_status").optString("status")), "request add works: " + body);
		return body.getJSONObject("request").getString("id");
	}

	private static JSONObject level(String name, long... approvers)
	{
		JSONArray approvals = new JSONArray();
		for (long approver : approvers) {
			approvals.put(new JSONObject().put("approver", new JSONObject().put("id", approver)));
		}
		return new JSONObject().put("name", name).put("approvals", approvals);
	}

	@Test
	void approverApprovesTheLevelOfARequest() throws Exception
	{
		String levels = "/api/v3/requests/" + newRequest("New laptop") + "/approval_levels";
		JSONObject added = new JSONObject(TestServer.post(levels, "administrator", form("request_approval_level", level("Manager", 2))).body());
		JSONObject level = added.getJSONObject("request_approval_level");
		assertTrue(level.getBoolean("is_current"));
		String approval = level.getJSONArray("approvals").getJSONObject(0).getString("id");
		String approve = levels + "/" + level.getString("id") + "/approvals/" + approval + "/approve";

		HttpResponse<String> byOther = TestServer.put(approve, "guest", form("approval", new JSONObject()));
		assertTrue(byOther.body().contains("4002"), byOther.body());
		HttpResponse<String> byAdministrator = TestServer.put(approve, "administrator", form("approval", new JSONObject()));
		assertTrue(byAdministrator.body().contains("4002"), "the administrator is not the system user: " + byAdministrator.body());

		JSONObject approved = new JSONObject(TestServer.put(approve, "technician", form("approval", new JSONObject().put("comments", "ok"))).body());
		assertEquals("Approved", approved.getJSONObject("request_approval").getJSONObject("status").getString("name"), approved.toString());
		JSONObject read = new JSONObject(TestServer.get(levels + "/" + level.getString("id"), "administrator").body()).getJSONObject("request_approval_level");
		assertEquals("Approved", read.getJSONObject("status").getString("name"));

		HttpResponse<String> again = TestServer.put(approve, "technician", form("approval", new JSONObject()));
		assertTrue(again.body().contains("4201"), again.body());
	}

	@Test
	void refusesRequestersAndSelfApproval() throws Exception
	{
		String levels = "/api/v3/requests/" + newRequest("New phone") + "/approval_levels";
		HttpResponse<String> byRequester = TestServer.post(levels, "guest", form("request_approval_level", level("Manager", 2)));
		assertTrue(byRequester.body().contains("4002"), byRequester.body());

		HttpResponse<String> selfApproval = TestServer.post(levels, "administrator", form("request_approval_level", level("Self", 1)));
		assertTrue(selfApproval.body().contains("\"field\":\"approvals\""), selfApproval.body());
	}
}
