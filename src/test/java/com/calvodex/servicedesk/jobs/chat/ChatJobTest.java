/*
 * Tests chat between the requester guest and a technician, including the live push over the
 * notification websocket, and the bot's issue report that recommends solutions. connect collects
 * every websocket message into a queue as JSON, and next takes from it the first frame of a given
 * type. Each test that opens a chat closes it in finally through close, because a requester may
 * keep only one open chat. The bot test talks to the zia_skills endpoints with one client that
 * keeps cookies across its calls.
 */
package com.calvodex.servicedesk.jobs.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.start.TestServer;

/** Chat between a requester and a technician, with the live push over the notification websocket; the bot's issue report. */
class ChatJobTest
{
	private static String input(String json)
	{
		return "input_data=" + URLEncoder.encode(json, StandardCharsets.UTF_8);
	}

	private static JSONObject json(HttpResponse<String> response)
	{
		return new JSONObject(response.body());
	}

	private static int statusCode(JSONObject result)
	{
		JSONObject status = result.getJSONObject("response_status");
		return status.has("messages") ? status.getJSONArray("messages").getJSONObject(0).getInt("status_code") : status.getInt("status_code");
	}

	/** Connects the user to the notification websocket; the frames it receives go to the queue. */
	private static WebSocket connect(String user, BlockingQueue<JSONObject> frames) throws Exception
	{
		// Replacing the leading http also turns https into wss, because "https" becomes "wss".
		String url = TestServer.url("/notification/websocket").replaceFirst("^http", "ws");
		return HttpClient.newHttpClient().newWebSocketBuilder()
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":").getBytes(StandardCharsets.UTF_8)))
				.buildAsync(URI.create(url), new WebSocket.Listener()
				{
					// A message can arrive in several parts, so the parts are joined here until
					// last is true. Then the whole text is parsed into the queue and the buffer is
					// emptied for the next message.
					private final StringBuilder text = new StringBuilder();

					@Override
					public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last)
					{
						text.append(data);
						if (last) {
							frames.add(new JSONObject(text.toString()));
							text.setLength(0);
						}
						// Each handled part requests one more. Without this request, the listener
						// would receive nothing after the first part.
						webSocket.request(1);
						return null;
					}
				}).get(10, TimeUnit.SECONDS);
	}

	/** The next pushed frame of the given type, or null. */
	private static JSONObject next(BlockingQueue<JSONObject> frames, String type) throws Exception
	{
		// Waits up to ten seconds for each frame and drops frames of any other type. It returns
		// null once ten seconds pass with no frame, and the dropped frames are gone from the
		// queue.
		for (JSONObject frame = frames.poll(10, TimeUnit.SECONDS); frame != null; frame = frames.poll(10, TimeUnit.SECONDS)) {
			if (type.equals(frame.optString("type"))) {
				return frame;
			}
		}
		return null;
	}

	@Test
	void requesterChatIsPushedToTheTechnicianWhoPicksItUpAndReplies() throws Exception
	{
		BlockingQueue<JSONObject> frames = new LinkedBlockingQueue<>();
		WebSocket socket = connect("technician", frames);
		String chatId = null;
		try {
			// The chat is opened by the requester with only a message and must start in the New
			// status.
			JSONObject added = json(TestServer.post("/api/v3/chats", "guest", input("{\"chat\":{\"message\":\"My printer is jammed\"}}")));
			assertEquals(2000, statusCode(added), added.toString());
			chatId = added.getJSONObject("chat").getString("id");
			assertEquals("New", added.getJSONObject("chat").getJSONObject("status").getString("name"));

			// The technician's socket is opened before the chat, so the push can reach it; the
			// pushed id must be the new chat's id.
			JSONObject pushed = next(frames, "new_chat_request");
			assertNotNull(pushed, "the connected technician is told of the new chat");
			assertEquals(chatId, pushed.get("id").toString());

			// only a technician who was told of the chat may pick it up
			assertEquals(4020, statusCode(json(TestServer.put("/api/v3/chats/" + chatId + "/pickup", "administrator", ""))));
			// After the technician picks the chat up, it must be Running and he may reply.
			assertEquals(2000, statusCode(json(TestServer.put("/api/v3/chats/" + chatId + "/pickup", "technician", ""))));
			JSONObject chat = json(TestServer.get("/api/v3/chats/" + chatId, "technician")).getJSONObject("chat");
			assertEquals("Running", chat.getJSONObject("status").getString("name"));

			JSONObject reply = json(TestServer.post("/api/v3/chats/" + chatId + "/messages", "technician", input("{\"chat_info\":{\"type\":\"text\",\"text\":\"Switch it off and on\"}}")));
			assertEquals(2000, statusCode(reply), reply.toString());

			// The requester's view of the messages must hold both his own message and the
			// technician's reply.
			JSONArray messages = json(TestServer.get("/api/v3/chats/" + chatId + "/messages", "guest")).getJSONArray("messages");
			String all = messages.toString();
			assertTrue(all.contains("My printer is jammed") && all.contains("Switch it off and on"), all);
		} finally {
			// chatId stays null when the add failed, and close then does nothing.
			socket.abort();
			close(chatId);
		}
	}

	/** Ends the requester's chat, so that he may start another (one open chat a requester). */
	private static void close(String chatId) throws Exception
	{
		// The close is sent as guest, because the chat is his.
		if (chatId != null) {
			TestServer.put("/api/v3/chats/" + chatId + "/close", "guest", "");
		}
	}

	@Test
	void requesterMayNotNameTheTitleNorKeepTwoChatsAndOutsidersMayNotWrite() throws Exception
	{
		// A requester who names a title must get 4001, and a second chat while one is open must
		// get 4020.
		assertEquals(4001, statusCode(json(TestServer.post("/api/v3/chats", "guest", input("{\"chat\":{\"title\":\"Mine\",\"message\":\"hi\"}}")))));

		JSONObject added = json(TestServer.post("/api/v3/chats", "guest", input("{\"chat\":{\"message\":\"Is anyone there?\"}}")));
		String chatId = added.getJSONObject("chat").getString("id");
		try {
			assertEquals(4020, statusCode(json(TestServer.post("/api/v3/chats", "guest", input("{\"chat\":{\"message\":\"And again\"}}")))));
			// The technician has not picked this chat up, so his message must answer 4002.
			JSONObject outsider = json(TestServer.post("/api/v3/chats/" + chatId + "/messages", "technician", input("{\"chat_info\":{\"type\":\"text\",\"text\":\"not mine\"}}")));
			assertEquals(4002, statusCode(outsider), outsider.toString());
		} finally {
			close(chatId);
		}
	}

	@Test
	void anAdministratorMayWriteInARequestersChat() throws Exception
	{
		String chatId = json(TestServer.post("/api/v3/chats", "guest", input("{\"chat\":{\"message\":\"Anyone from IT?\"}}"))).getJSONObject("chat").getString("id");
		try {
			// Unlike the technician above, the administrator may write in the chat without picking
			// it up.
			JSONObject reply = json(TestServer.post("/api/v3/chats/" + chatId + "/messages", "administrator", input("{\"chat_info\":{\"type\":\"text\",\"text\":\"The administrator here\"}}")));
			assertEquals(2000, statusCode(reply), reply.toString());
		} finally {
			close(chatId);
		}
	}

	@Test
	void theBotRecommendsTheSolutionsWhoseKeywordsTheReportedIssueNames() throws Exception
	{
		// The nanoTime suffix gives the topic a new name on every run.
		String topic = json(TestServer.post("/api/v3/topics", "administrator", input("{\"topic\":{\"name\":\"Scanners " + System.nanoTime() + "\"}}"))).getJSONObject("topic").getString("id");
		JSONObject solution = json(TestServer.post("/api/v3/solutions", "administrator",
				input("{\"solution\":{\"title\":\"Scanner offline\",\"keywords\":\"scanner, network\",\"topic\":{\"id\":\"" + topic + "\"}}}"))).getJSONObject("solution");
		// The keywords must be stored as given; the bot is expected to match the reported issue
		// against them.
		assertEquals("scanner, network", solution.getString("keywords"));
		TestServer.post("/servlet/AIAjaxServlet?command=enable_bot", "administrator", "");
		// The cookie manager makes the later calls send back any cookie set by the earlier ones,
		// so all of them run in one bot session.
		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		String auth = "Basic " + Base64.getEncoder().encodeToString("technician:".getBytes(StandardCharsets.UTF_8));
		HttpResponse<String> session = client.send(HttpRequest.newBuilder(URI.create(TestServer.url("/api/v3/zia_skills/sessions"))).header("Authorization", auth)
				.POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
		client.send(HttpRequest.newBuilder(URI.create(TestServer.url("/api/v3/zia_skills/transcript?offset=0"))).header("Authorization", auth).build(), HttpResponse.BodyHandlers.ofString());
		String transcript = TestServer.url("/api/v3/zia_skills/sessions/" + json(session).getJSONObject("sessions").getString("id") + "/transcript");
		// The builder is reused, and each POST below replaces its body. Headers and the URI stay
		// the same for both messages.
		HttpRequest.Builder say = HttpRequest.newBuilder(URI.create(transcript)).header("Authorization", auth).header("Content-Type", "application/json");
		client.send(say.POST(HttpRequest.BodyPublishers.ofString("{\"transcript\":{\"message\":\"Report an issue\"}}")).build(), HttpResponse.BodyHandlers.ofString());
		// The issue is sent as a JSON string inside the transcript message, not as a nested
		// object.
		String issue = new JSONObject().put("subject", "Scanner").put("description", "it is offline").toString();
		HttpResponse<String> reply = client.send(say.POST(HttpRequest.BodyPublishers.ofString(new JSONObject().put("transcript", new JSONObject().put("message", issue)).toString())).build(),
				HttpResponse.BodyHandlers.ofString());
		// The reply must name the solution's id and ask whether the solutions helped.
		assertTrue(reply.body().contains("\"id\":\"" + solution.getString("id") + "\"") && reply.body().contains("Did these solutions help?"), reply.body());
	}
}
