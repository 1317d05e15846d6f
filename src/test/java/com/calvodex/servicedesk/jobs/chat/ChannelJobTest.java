package com.calvodex.servicedesk.jobs.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.start.TestServer;

/** Channels (/api/v3/channels): a technician opens one with the default permissions; requesters may not; members and permissions. */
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
	void aMemberIsAddedOnceListedWithHisStatusAndOnceRemovedMayNoLongerPost() throws Exception
	{
		String path = "/api/v3/channels/" + new JSONObject(TestServer.post("/api/v3/channels", "technician", input("{\"channel\":{\"name\":\"Desk side\"}}")).body())
				.getJSONObject("channel").getString("id");
		String chat = new JSONObject(TestServer.get(path, "technician").body()).getJSONObject("channel").getJSONObject("chat").get("id").toString();
		String member = input("{\"channel_user\":{\"member\":{\"id\":\"" + TestServer.userId("administrator") + "\"}}}");
		String added = new JSONObject(TestServer.post(path + "/users", "technician", member).body()).getJSONObject("channel_user").getString("id");
		assertEquals(4002, statusCode(TestServer.post(path + "/users", "technician", member)));

		WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder()
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("technician:".getBytes(StandardCharsets.UTF_8)))
				.buildAsync(URI.create(TestServer.url("/notification/websocket").replaceFirst("^http", "ws")), new WebSocket.Listener() { }).get(10, TimeUnit.SECONDS);
		try {
			JSONArray users = new JSONObject(TestServer.get(path + "/users", "technician").body()).getJSONArray("users");
			assertEquals(2, users.length(), users.toString());
			for (int i = 0; i < 2; i++) {
				JSONObject user = users.getJSONObject(i);
				boolean creator = "technician".equals(user.getJSONObject("member").getString("name"));
				assertEquals(creator, user.getBoolean("is_created_user"));
				assertEquals(creator ? "online" : "offline", user.getString("status"));
			}
		} finally {
			socket.abort();
		}

		String post = input("{\"chat_info\":{\"type\":\"text\",\"text\":\"Coffee?\"}}");
		assertEquals(2000, statusCode(TestServer.post("/api/v3/chats/" + chat + "/messages", "administrator", post)));
		assertEquals(2000, statusCode(TestServer.delete(path + "/users/" + added, "technician")));
		assertEquals(4002, statusCode(TestServer.post("/api/v3/chats/" + chat + "/messages", "administrator", post)));
	}

	@Test
	void aPermissionTurnedOffLeavesTheMembersAllowedActionsAndAdministratorsKeepEveryAction() throws Exception
	{
		String path = "/api/v3/channels/" + new JSONObject(TestServer.post("/api/v3/channels", "technician", input("{\"channel\":{\"name\":\"Quiet room\"}}")).body())
				.getJSONObject("channel").getString("id");
		TestServer.post(path + "/users", "technician", input("{\"channel_user\":{\"member\":{\"id\":\"" + TestServer.userId("administrator") + "\"}}}"));
		JSONObject channel = new JSONObject(TestServer.get(path, "administrator").body()).getJSONObject("channel");
		assertTrue(channel.getJSONArray("allowed_channel_actions").toList().contains("post_message"));
		String permission = channel.getJSONArray("permissions").getJSONObject(0).getString("id");
		assertEquals("post_message", channel.getJSONArray("permissions").getJSONObject(0).getJSONObject("action").getString("name"));

		assertEquals(2000, statusCode(TestServer.put(path + "/permissions/" + permission, "technician", input("{\"channel_permission\":{\"is_member_allowed\":false}}"))));
		channel = new JSONObject(TestServer.get(path, "administrator").body()).getJSONObject("channel");
		assertFalse(channel.getJSONArray("allowed_channel_actions").toList().contains("post_message"), channel.toString());

		assertEquals(4002, statusCode(TestServer.post(path + "/permissions", "technician",
				input("{\"channel_permission\":{\"action\":{\"id\":\"1\"},\"is_admin_allowed\":false,\"is_moderator_allowed\":true,\"is_member_allowed\":true}}"))));
	}

	@Test
	void allChannelsListsThePublicChannelsButNotAnothersPrivateOne() throws Exception
	{
		TestServer.post("/api/v3/channels", "technician", input("{\"channel\":{\"name\":\"Open hall\"}}"));
		TestServer.post("/api/v3/channels", "technician", input("{\"channel\":{\"name\":\"Back office\",\"is_public\":false}}"));
		String all = TestServer.get("/api/v3/channels?" + input("{\"list_info\":{\"filter_by\":{\"name\":\"all_channels\"}}}"), "administrator").body();
		assertTrue(all.contains("Open hall") && !all.contains("Back office"), all);
	}

	private static long newChannel(String name) throws Exception
	{
		return new JSONObject(TestServer.post("/api/v3/channels", "technician", input("{\"channel\":{\"name\":\"" + name + "\"}}")).body()).getJSONObject("channel").getLong("id");
	}

	private static long newGroup() throws Exception
	{
		String group = "{\"support_group\":{\"name\":\"Channel desk " + System.nanoTime() + "\",\"site\":{\"id\":\"1\"},\"technicians\":[{\"id\":\"" + TestServer.userId("technician") + "\"}]}}";
		return new JSONObject(TestServer.post("/api/v3/support_groups", "administrator", input(group)).body()).getJSONObject("support_group").getLong("id");
	}

	private static String chatStatus(String chat) throws Exception
	{
		return new JSONObject(TestServer.get("/api/v3/chats/" + chat, "technician").body()).getJSONObject("chat").getJSONObject("status").getString("name");
	}

	@Test
	void archivingAChannelArchivesItsOwnChatAndNotASupportGroupsChatOfTheSameNumber() throws Exception
	{
		// a support group whose chat is opened just before a channel is given the group's number
		long channel = newChannel("Numbering");
		long group = newGroup();
		while (group <= channel) {
			group = newGroup();
		}
		while (channel + 1 < group) {
			channel = newChannel("Numbering");
		}
		JSONObject groupChat = new JSONObject(TestServer.post("/api/v3/chats", "technician", input("{\"chat\":{\"group\":{\"id\":\"" + group + "\"}}}")).body());
		String other = groupChat.getJSONObject("chat").getString("id");
		String path = "/api/v3/channels/" + newChannel("Same number");
		assertEquals("/api/v3/channels/" + group, path);
		String chat = new JSONObject(TestServer.get(path, "technician").body()).getJSONObject("channel").getJSONObject("chat").get("id").toString();
		String groupChatStatus = chatStatus(other);

		assertEquals(2000, statusCode(TestServer.put(path + "/archive", "technician", input("{\"archive_note\":\"Shift over\"}"))));
		assertEquals(groupChatStatus, chatStatus(other));
		assertEquals("Archived", chatStatus(chat));
	}

	@Test
	void requesterMayNotOpenAChannel() throws Exception
	{
		assertEquals(4020, statusCode(TestServer.post("/api/v3/channels", "guest", input("{\"channel\":{\"name\":\"Mine\"}}"))));
	}

	@Test
	void theUsersListedWhenAChannelIsOpenedAreItsMembers() throws Exception
	{
		String path = "/api/v3/channels/" + new JSONObject(TestServer.post("/api/v3/channels", "technician",
				input("{\"channel\":{\"name\":\"Hand-over\",\"channel_users\":[" + TestServer.userId("administrator") + "]}}")).body()).getJSONObject("channel").getString("id");
		JSONArray users = new JSONObject(TestServer.get(path + "/users", "technician").body()).getJSONArray("users");
		assertEquals(2, users.length(), users.toString());
		assertTrue(new JSONObject(TestServer.get(path, "administrator").body()).getJSONObject("channel").getBoolean("is_active_member"));
	}
}
