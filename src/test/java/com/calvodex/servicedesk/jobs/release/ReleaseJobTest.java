package com.calvodex.servicedesk.jobs.release;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.start.TestServer;

/** Job 9: releases. The release module is not licensed, so reading releases and their permissions is refused. */
class ReleaseJobTest
{
	private static JSONObject json(HttpResponse<String> response)
	{
		return new JSONObject(response.body());
	}

	private static int statusCode(JSONObject result)
	{
		JSONObject status = result.getJSONObject("response_status");
		return status.has("messages") ? status.getJSONArray("messages").getJSONObject(0).getInt("status_code") : status.getInt("status_code");
	}

	@Test
	void unlicensedReleaseModuleFailsTheListAndRefusesPermissions() throws Exception
	{
		JSONObject list = json(TestServer.get("/api/v3/releases", "administrator"));
		assertEquals("failed", list.getJSONObject("response_status").getString("status"));
		assertEquals(4002, statusCode(list), "the licence check refuses the list");

		assertEquals(4002, statusCode(json(TestServer.get("/api/v3/releases/1/get_permissions", "administrator"))));
	}
}
