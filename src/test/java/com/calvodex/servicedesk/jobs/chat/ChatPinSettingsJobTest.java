/*
 * Tests pinning messages in a channel's chat, the administrator's chat settings, and the mail sent
 * for a chat nobody picks up. The settings helper reads every setting into a map, so a test can
 * check that one change left the others as they were. The missed-chat test shortens the wait time
 * and switches on the missed-chat mail, then sets both back to fixed values in finally.
 */
package com.calvodex.servicedesk.jobs.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import jakarta.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.jobs.mail.MailServer;
import com.calvodex.servicedesk.start.TestServer;

/** Pinned messages of a channel's chat, the administrator's chat settings, and the mail of a chat nobody picks up. */
class ChatPinSettingsJobTest
{
	/**
	 * Runs once before the tests and starts the mail server that the missed-chat test reads.
	 */
	@BeforeAll
	static void start() throws Exception
	{
		MailServer.get();
		TestServer.url("/");
	}

	private static String input(String json)
	{
		return "input_data=" + URLEncoder.encode(json, StandardCharsets.UTF_8);
	}

	private static JSONObject json(HttpResponse<String> response)
	{
		return new JSONObject(response.body());
	}

	private static int statusCode(HttpResponse<String> response)
	{
		JSONObject status = json(response).getJSONObject("response_status");
		return status.has("messages") ? status.getJSONArray("messages").getJSONObject(0).getInt("status_code") : status.getInt("status_code");
	}

	private static HttpResponse<String> pin(String chat, String message, String user) throws Exception
	{
		// The pin names the message by id and stamps pinned_time with the current clock in
		// milliseconds.
		return TestServer.post("/api/v3/chats/" + chat + "/pin_messages", user,
				input("{\"pin_message\":{\"message\":{\"id\":\"" + message + "\"},\"pinned_time\":{\"value\":\"" + System.currentTimeMillis() + "\"}}}"));
	}

	@Test
	void twoMessagesArePinnedListedAndOneUnpinnedAndARequesterOutsideMayNotPin() throws Exception
	{
		String channel = json(TestServer.post("/api/v3/channels", "technician", input("{\"channel\":{\"name\":\"Pinboard\"}}"))).getJSONObject("channel").getString("id");
		String chat = json(TestServer.get("/api/v3/channels/" + channel, "technician")).getJSONObject("channel").getJSONObject("chat").get("id").toString();
		String[] messages = new String[2];
		for (int i = 0; i < 2; i++) {
			messages[i] = json(TestServer.post("/api/v3/chats/" + chat + "/messages", "technician", input("{\"chat_info\":{\"type\":\"text\",\"text\":\"Rota " + i + "\"}}")))
					.getJSONObject("chat_info").getString("id");
		}
		// Only the first pin's id is kept, because that pin is the one deleted below.
		String first = json(pin(chat, messages[0], "technician")).getJSONObject("pin_message").getString("id");
		assertEquals(2000, statusCode(pin(chat, messages[1], "technician")));
		assertEquals(2, json(TestServer.get("/api/v3/chats/" + chat + "/pin_messages", "technician")).getJSONArray("pin_messages").length());

		assertEquals(2000, statusCode(TestServer.delete("/api/v3/chats/" + chat + "/pin_messages/" + first, "technician")));
		JSONArray left = json(TestServer.get("/api/v3/chats/" + chat + "/pin_messages", "technician")).getJSONArray("pin_messages");
		assertEquals(1, left.length());
		// The pin left must be the second message's, with the technician recorded as pinned_by.
		assertEquals(messages[1], left.getJSONObject(0).getJSONObject("message").getString("id"));
		assertEquals("technician", left.getJSONObject(0).getJSONObject("pinned_by").getString("name"));

		// A requester outside the channel must get 4020 when he tries to pin.
		assertEquals(4020, statusCode(pin(chat, messages[0], "guest")));
	}

	private static Map<String, Object> settings() throws Exception
	{
		// Maps each setting's parameter to its value. If a parameter appears twice, the later row
		// wins.
		Map<String, Object> values = new HashMap<>();
		JSONArray rows = json(TestServer.get("/api/v3/chat_settings", "administrator")).getJSONArray("chat_settings");
		for (int i = 0; i < rows.length(); i++) {
			values.put(rows.getJSONObject(i).getString("parameter"), rows.getJSONObject(i).get("value"));
		}
		return values;
	}

	@Test
	void theAdministratorChangesOneChatSettingAndTheOthersStay() throws Exception
	{
		Map<String, Object> before = settings();
		String change = input("{\"chat_settings\":[{\"parameter\":\"TRANSFER_CHAT_MESSAGE\",\"value\":\"You are with another technician now\"}]}");
		// The technician's update must answer 4002. The maps compared below then show that only
		// the administrator's update changed anything.
		assertEquals(4002, statusCode(TestServer.put("/api/v3/chat_settings", "technician", change)));
		assertEquals(2000, statusCode(TestServer.put("/api/v3/chat_settings", "administrator", change)));
		Map<String, Object> after = settings();
		// The changed parameter is taken out of both maps, so the remaining settings must be
		// equal.
		assertEquals("You are with another technician now", after.remove("TRANSFER_CHAT_MESSAGE"));
		before.remove("TRANSFER_CHAT_MESSAGE");
		assertEquals(before, after);
	}

	@Test
	void aParameterThatIsNoSettingIsRefusedAndChatKeepsWorking() throws Exception
	{
		// An unknown parameter must answer 4001, and afterwards the settings and the chat list
		// must still work.
		assertEquals(4001, statusCode(TestServer.put("/api/v3/chat_settings", "administrator", input("{\"chat_settings\":[{\"parameter\":\"NO_SUCH_SETTING\",\"value\":\"1\"}]}"))));
		assertTrue(settings().containsKey("EXTERNAL_CHAT"));
		assertEquals(2000, statusCode(TestServer.get("/api/v3/chats", "technician")));
	}

	@Test
	void aChatNobodyPicksUpIsDroppedAndMailedToTheMissedChatRecipients() throws Exception
	{
		// A wait time of 1 lets the chat drop quickly. The finally block sets 60 and false back,
		// whatever the values were before.
		TestServer.put("/api/v3/chat_settings", "administrator",
				input("{\"chat_settings\":[{\"parameter\":\"CHAT_WAIT_TIME\",\"value\":\"1\"},{\"parameter\":\"MISSED_CHAT_NOTIFICATION\",\"value\":\"true\"}]}"));
		try {
			String chat = json(TestServer.post("/api/v3/chats", "guest", input("{\"chat\":{\"message\":\"Is the wifi down?\"}}"))).getJSONObject("chat").getString("id");
			MimeMessage mail = MailServer.awaitMail("Missed chat " + chat + " from", "administrator@localhost");
			assertTrue(String.valueOf(mail.getContent()).contains("Is the wifi down?"));
			// Besides the mail that quotes the first message, the chat itself must now be in the
			// Dropped status.
			assertEquals("Dropped", json(TestServer.get("/api/v3/chats/" + chat, "administrator")).getJSONObject("chat").getJSONObject("status").getString("name"));
		} finally {
			TestServer.put("/api/v3/chat_settings", "administrator",
					input("{\"chat_settings\":[{\"parameter\":\"CHAT_WAIT_TIME\",\"value\":\"60\"},{\"parameter\":\"MISSED_CHAT_NOTIFICATION\",\"value\":\"false\"}]}"));
		}
	}
}
