/*
 * Exercises the announcements API through TestServer: add posts an announcement as administrator,
 * statusCode pulls the result code out of the reply, and each test then checks who gets to see it.
 * One test opens a WebSocket as guest before adding, so that a live push can be caught in a queue.
 * The other tests compare the list bodies returned for guest and for technician, and send input
 * that must be rejected.
 */
package com.calvodex.servicedesk.jobs.spaces;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.start.TestServer;

/** Announcements, shown to whom they are meant for and pushed live to signed-in users. */
class AnnouncementJobTest
{
	/**
	 * The JSON is built by concatenation, so a title must not hold quotes or backslashes. With
	 * withStart, from_date is a millisecond string one second before now, wrapped in a value
	 * object. Without it, from_date is left out entirely.
	 */
	private static JSONObject add(String title, boolean isPublic, boolean withStart) throws Exception
	{
		String from = withStart ? ",\"from_date\":{\"value\":\"" + (System.currentTimeMillis() - 1000) + "\"}" : "";
		String json = "{\"announcement\":{\"title\":\"" + title + "\",\"description\":\"Details\",\"is_public\":" + isPublic + from + "}}";
		return new JSONObject(TestServer.post("/api/v3/announcements", "administrator", "input_data=" + URLEncoder.encode(json, StandardCharsets.UTF_8)).body());
	}

	/**
	 * When response_status carries a messages array, the first message's code is used; otherwise
	 * the top-level status_code is used.
	 */
	private static int statusCode(JSONObject result)
	{
		JSONObject status = result.getJSONObject("response_status");
		return status.has("messages") ? status.getJSONArray("messages").getJSONObject(0).getInt("status_code") : status.getInt("status_code");
	}

	@Test
	void aPublicAnnouncementIsPushedToASignedInRequester() throws Exception
	{
		// Filled on the listener's thread and drained here with a timeout.
		BlockingQueue<JSONObject> frames = new LinkedBlockingQueue<>();
		// Only the leading "http" is replaced, so http becomes ws and https becomes wss.
		String url = TestServer.url("/notification/websocket").replaceFirst("^http", "ws");
		// Signs in as guest with an empty password; get waits up to ten seconds for the handshake
		// before throwing.
		WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder()
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("guest:".getBytes(StandardCharsets.UTF_8)))
				.buildAsync(URI.create(url), new WebSocket.Listener()
				{
					@Override
					public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last)
					{
						frames.add(new JSONObject(data.toString()));
						// Asks for the next message. The listener's default open step requests
						// only one, so without this call later frames would never arrive.
						webSocket.request(1);
						return null;
					}
				}).get(10, TimeUnit.SECONDS);
		try {
			JSONObject added = add("Mail outage tonight", true, true);
			assertEquals(2000, statusCode(added), added.toString());
			JSONObject pushed = null;
			// Each poll waits up to ten seconds. Frames of other types are skipped, and the loop
			// ends at the first Announcement frame or when a poll times out and returns null.
			for (JSONObject f = frames.poll(10, TimeUnit.SECONDS); f != null && pushed == null; f = pushed == null ? frames.poll(10, TimeUnit.SECONDS) : null) {
				if ("Announcement".equals(f.optString("type"))) {
					pushed = f;
				}
			}
			assertNotNull(pushed, "the announcement is pushed to the signed-in requester");
			assertTrue(pushed.getString("message").contains("Mail outage tonight"));
		} finally {
			// Runs even when an assertion fails, so no connection is left open.
			socket.abort();
		}
	}

	@Test
	void aPrivateAnnouncementIsForTechniciansOnlyAndAStartIsNeeded() throws Exception
	{
		JSONObject added = add("Staff meeting on Friday", false, true);
		assertEquals(2000, statusCode(added));
		assertFalse(TestServer.get("/api/v3/announcements", "guest").body().contains("Staff meeting on Friday"));
		assertTrue(TestServer.get("/api/v3/announcements", "technician").body().contains("Staff meeting on Friday"));
		// The id comes from the announcement object in the add reply.
		JSONObject deleted = new JSONObject(TestServer.delete("/api/v3/announcements/" + added.getJSONObject("announcement").getString("id"), "administrator").body());
		assertEquals(2000, statusCode(deleted), deleted.toString());
		assertFalse(TestServer.get("/api/v3/announcements", "technician").body().contains("Staff meeting on Friday"));

		// AnnouncementValidator reads the start before any other check
		assertEquals("failed", add("No start", true, false).getJSONObject("response_status").getString("status"));
	}

	@Test
	void anAnnouncementForAUserGroupIsShownToItsRequestersOnlyAndNeedsAStartNotBefore1970() throws Exception
	{
		// Each group selects requesters whose name is exactly the one given: guest for the first
		// group, nobody for the second.
		String guests = new JSONObject(TestServer.post("/api/v3/user_groups", "administrator", "input_data=" + URLEncoder.encode(
				"{\"user_group\":{\"name\":\"Guest group\",\"criteria\":[{\"field\":\"name\",\"condition\":\"is\",\"values\":[\"guest\"]}]}}", StandardCharsets.UTF_8)).body())
				.getJSONObject("user_group").getString("id");
		String others = new JSONObject(TestServer.post("/api/v3/user_groups", "administrator", "input_data=" + URLEncoder.encode(
				"{\"user_group\":{\"name\":\"Nobody group\",\"criteria\":[{\"field\":\"name\",\"condition\":\"is\",\"values\":[\"nobody\"]}]}}", StandardCharsets.UTF_8)).body())
				.getJSONObject("user_group").getString("id");
		// One public announcement is added per group, and each reply must report has_user_group.
		for (String[] titleAndGroup : new String[][] { { "Guests' canteen menu", guests }, { "Nobody's canteen menu", others } }) {
			String json = "{\"announcement\":{\"title\":\"" + titleAndGroup[0] + "\",\"is_public\":true,\"from_date\":{\"value\":\"" + (System.currentTimeMillis() - 1000)
					+ "\"},\"user_groups\":[{\"id\":\"" + titleAndGroup[1] + "\"}]}}";
			JSONObject added = new JSONObject(TestServer.post("/api/v3/announcements", "administrator", "input_data=" + URLEncoder.encode(json, StandardCharsets.UTF_8)).body());
			assertTrue(added.getJSONObject("announcement").getBoolean("has_user_group"), added.toString());
		}
		String seen = TestServer.get("/api/v3/announcements", "guest").body();
		assertTrue(seen.contains("Guests' canteen menu") && !seen.contains("Nobody's canteen menu"), seen);

		// A from_date of -5 milliseconds lies just before the epoch and is expected to give 4001.
		String past = "{\"announcement\":{\"title\":\"Long ago\",\"from_date\":{\"value\":\"-5\"}}}";
		assertEquals(4001, statusCode(new JSONObject(TestServer.post("/api/v3/announcements", "administrator", "input_data=" + URLEncoder.encode(past, StandardCharsets.UTF_8)).body())));
	}
}
