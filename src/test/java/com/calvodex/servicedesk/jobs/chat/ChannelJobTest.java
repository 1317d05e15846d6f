package com.calvodex.servicedesk.jobs.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.start.TestServer;

/** Job 13: channels (/api/v3/channels): a technician opens one with the default permissions; requesters may not. */
class ChannelJobTest
{
	private static String input(String json)
	{
		return "input_data=" + URLEncoder.encode(json, StandardCharsets.UTF_8);
	}

	private static int statusCode(HttpResponse<String> response)
	{
		JSONObject status = new JSONObject(response.body()).getJSONObject("response_status");
		return status.has("messages") ? status.getJSONArray("messages").getJSONObject(0).getInt("status_code") : status.getInt("status_code");
	}

	@Test
	void technicianOpensAChannelWithTheDefaultPermissions() throws Exception
	{
		HttpResponse<String> added = TestServer.post("/api/v3/channels", "technician", input("{\"channel\":{\"name\":\"Night shift\"}}"));
		assertEquals(2000, statusCode(added), added.body());
		String id = new JSONObject(added.body()).getJSONObject("channel").getString("id");

		HttpResponse<String> read = TestServer.get("/api/v3/channels/" + id, "technician");
		JSONObject channel = new JSONObject(read.body()).getJSONObject("channel");
		assertEquals("team", channel.getString("type"));
		assertEquals(true, channel.getBoolean("is_active_member"), read.body());
		JSONArray permissions = channel.getJSONArray("permissions");
		assertEquals(9, permissions.length(), read.body());
		assertTrue(channel.getJSONArray("allowed_channel_actions").toList().contains("delete_channel"), read.body());
		assertFalse(TestServer.get("/api/v3/channels/" + id, "guest").body().contains("Night shift"));
	}

	@Test
	void aMemberWhoJoinedKeepsHisRoleWhenTheChannelIsReloaded() throws Exception
	{
		TestServer.post("/api/v3/channels", "technician", input("{\"channel\":{\"name\":\"Earlier channel\"}}"));
		String path = "/api/v3/channels/" + new JSONObject(TestServer.post("/api/v3/channels", "technician", input("{\"channel\":{\"name\":\"Open floor\",\"is_public\":true}}")).body())
				.getJSONObject("channel").getString("id");
		assertTrue(new JSONObject(TestServer.get(path, "technician").body()).getJSONObject("channel").getBoolean("is_active_member"), "the creator is a member");
		assertEquals(2000, statusCode(TestServer.put(path + "/join", "administrator", "")));
		// an edit reloads the channel's members from the database
		assertEquals(2000, statusCode(TestServer.put(path, "technician", input("{\"channel\":{\"description\":\"All welcome\"}}"))));
		JSONObject channel = new JSONObject(TestServer.get(path, "administrator").body()).getJSONObject("channel");
		assertTrue(channel.getBoolean("is_active_member"), channel.toString());
		assertTrue(channel.getJSONArray("allowed_channel_actions").toList().contains("post_message"));
	}

	@Test
	void requesterMayNotOpenAChannel() throws Exception
	{
		assertEquals(4020, statusCode(TestServer.post("/api/v3/channels", "guest", input("{\"channel\":{\"name\":\"Mine\"}}"))));
	}
}
