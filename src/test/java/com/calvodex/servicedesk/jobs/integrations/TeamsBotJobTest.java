package com.calvodex.servicedesk.jobs.integrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.utils.AeSdpBridgeImpl;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.jobs.mail.MailServer;
import com.calvodex.servicedesk.start.TestServer;
import com.calvodex.servicedesk.utils.SDPBotUtil;
import com.calvodex.standin.bot.TeamsBotServer;

/**
 * The Teams bot (/AppIntegrations?serviceName=msTeams) against the bot service stand-in:
 * the sign-in card and the sign-in, the commands and cards, the notifications to technicians and
 * support groups' channels and the chat relay.
 */
class TeamsBotJobTest
{
	private static TeamsBotServer start() throws Exception
	{
		TeamsBotServer bot = TeamsBotServer.start(0, "desk-bot", "secret", TestServer.url("/AppIntegrations?serviceName=msTeams&appKey=secret"));
		System.setProperty("sdp.ms.login.url", "http://localhost:" + bot.getPort());
		return bot;
	}

	private static void stop(TeamsBotServer bot)
	{
		bot.stop();
		System.clearProperty("sdp.ms.login.url");
	}

	private static JSONObject say(TeamsBotServer bot, String user, String text) throws Exception
	{
		return bot.send(user, new JSONObject().put("text", text));
	}

	/** The bot's first reply with a card. */
	private static JSONObject cardReply(JSONObject sent)
	{
		JSONArray replies = sent.getJSONArray("replies");
		for(int i = 0; i < replies.length(); i++)
		{
			if(replies.getJSONObject(i).has("attachments"))
			{
				return replies.getJSONObject(i);
			}
		}
		return new JSONObject().put("sent", sent);
	}

	/** The bot's first card, as text. */
	private static String card(JSONObject sent)
	{
		return cardReply(sent).toString();
	}

	/** Follows the sign-in card's link as the Teams user and posts the signed token back as the desk's user; returns the page. */
	private static String signIn(TeamsBotServer bot, JSONObject signInCard, String user, String deskUser) throws Exception
	{
		String link = cardReply(signInCard).getJSONArray("attachments").getJSONObject(0).getJSONObject("content").getJSONArray("actions").getJSONObject(0).getString("url");
		assertTrue(link.startsWith("http://localhost:" + bot.getPort() + "/desk/oauth2/authorize?"), link);
		String page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(link + "&login_hint=" + user)).build(), HttpResponse.BodyHandlers.ofString()).body();
		Matcher token = Pattern.compile("name=\"id_token\" value=\"([^\"]+)\"").matcher(page);
		assertTrue(page.contains("action=\"http://localhost:8080/ExternalIntegration.do\"") && token.find(), page);
		return TestServer.post("/ExternalIntegration.do", deskUser, "state=MSwLogin&id_token=" + URLEncoder.encode(token.group(1), StandardCharsets.UTF_8)).body();
	}

	/** The Teams user, signed in as the desk's user unless he already is. */
	private static void mapped(TeamsBotServer bot, String user, String deskUser) throws Exception
	{
		JSONObject hello = say(bot, user, "hello");
		if(card(hello).contains("oauth2/authorize"))
		{
			assertTrue(signIn(bot, hello, user, deskUser).contains("authSuccess"));
		}
	}

	@Test
	void aMessageWithAWrongAppKeyOrAudienceIsRefused() throws Exception
	{
		TeamsBotServer bot = start();
		try
		{
			JSONObject hello = new JSONObject().put("text", "hello");
			assertEquals(400, bot.send("Gail", hello, null, TestServer.url("/AppIntegrations?serviceName=msTeams&appKey=other")).getInt("status"));
			assertEquals(400, bot.send("Gail", hello, "other-bot", null).getInt("status"));
			assertEquals(0, bot.activities(bot.conversation("Gail")).length());
		}
		finally
		{
			stop(bot);
		}
	}

	@Test
	void helpListsTheCommandsAndTheQuickCreateCardMakesARequest() throws Exception
	{
		TeamsBotServer bot = start();
		try
		{
			mapped(bot, "Gail", "guest");
			String help = card(say(bot, "Gail", "/help"));
			assertTrue(help.contains("/create request") && help.contains("/revoke") && help.contains("/pending approvals"), help);
			JSONObject create = say(bot, "Gail", "/create request");
			String cardId = cardReply(create).getString("id");
			assertTrue(card(create).contains("createRequest"), create.toString());
			JSONObject submitted = bot.send("Gail", new JSONObject().put("replyToId", cardId).put("value", new JSONObject().put("action", "createRequest").put("subject", "Teams printer 32").put("description", "jams")));
			assertTrue(submitted.toString().contains("woID="), submitted.toString());
			assertTrue(!bot.activities(bot.conversation("Gail")).toString().contains("\"id\":\"" + cardId + "\""), "the card is deleted");
			JSONObject requests = new JSONObject(TestServer.get("/api/v3/requests?input_data=" + URLEncoder.encode("{\"list_info\":{\"search_criteria\":{\"field\":\"subject\",\"condition\":\"is\",\"value\":\"Teams printer 32\"}}}", StandardCharsets.UTF_8), "administrator").body());
			assertEquals("guest", requests.getJSONArray("requests").getJSONObject(0).getJSONObject("requester").getString("name"), requests.toString());
		}
		finally
		{
			stop(bot);
		}
	}

	@Test
	void aCustomCommandRunsTheGlobalFunctionItNamesOrSaysThereIsNone() throws Exception
	{
		TeamsBotServer bot = start();
		try
		{
			mapped(bot, "Gail", "guest");
			String function = "{\"custom_function\":{\"name\":\"Greet 73\",\"function_type\":\"global\",\"script\":\"return {};\"}}";
			TestServer.post("/api/v3/custom_functions", "administrator", "input_data=" + URLEncoder.encode(function, StandardCharsets.UTF_8));
			JSONObject ran = bot.send("Gail", new JSONObject().put("replyToId", "card-73").put("value", new JSONObject().put("action", "custom").put("name", "Greet 73")));
			assertTrue(ran.toString().contains("No script engine is available to run custom function Greet 73"), ran.toString());
			JSONObject none = bot.send("Gail", new JSONObject().put("replyToId", "card-73").put("value", new JSONObject().put("action", "custom").put("name", "Nothing 73")));
			assertTrue(none.toString().contains("Function not exists: **Nothing 73**"), none.toString());
		}
		finally
		{
			stop(bot);
		}
	}

	private static String newRequest(String subject) throws Exception
	{
		String request = new JSONObject().put("request", new JSONObject().put("subject", subject).put("requester", new JSONObject().put("id", 3))).toString();
		return new JSONObject(TestServer.post("/api/v3/requests", "administrator", "input_data=" + URLEncoder.encode(request, StandardCharsets.UTF_8)).body()).getJSONObject("request").getString("id");
	}

	@Test
	void anApproverApprovesHisPendingApprovalFromTheBot() throws Exception
	{
		TeamsBotServer bot = start();
		try
		{
			MailServer.get();
			mapped(bot, "Tom", "technician");
			String request = newRequest("Teams laptop 32");
			JSONObject level = new JSONObject().put("name", "Manager").put("approvals", new JSONArray().put(new JSONObject().put("approver", new JSONObject().put("name", "technician"))));
			TestServer.post("/api/v3/requests/" + request + "/submit_for_approval", "administrator", "input_data=" + URLEncoder.encode(new JSONObject().put("approval_levels", new JSONArray().put(level)).toString(), StandardCharsets.UTF_8));
			JSONObject pending = say(bot, "Tom", "/pending approvals");
			JSONObject approval = cardReply(pending);
			Matcher data = Pattern.compile("(\\{[^{}]*\"action\":\"approve\"[^{}]*\\})").matcher(approval.toString());
			boolean found = false;
			while (!found && data.find()) {
				found = request.equals(String.valueOf(new JSONObject(data.group(1)).opt("entityID"))); // its own request's, other tests' changes may wait too
			}
			assertTrue(approval.toString().contains("Teams laptop 32") && found, pending.toString());
			JSONObject approved = bot.send("Tom", new JSONObject().put("replyToId", approval.getString("id")).put("value", new JSONObject(data.group(1)).put("comment", "fine")));
			JSONObject read = new JSONObject(TestServer.get("/api/v3/requests/" + request, "administrator").body()).getJSONObject("request");
			assertEquals("Approved", read.getJSONObject("approval_status").getString("name"), approved.toString());
		}
		finally
		{
			stop(bot);
		}
	}

	/** The conversation's activities once one of them holds the text, or after ten seconds. */
	private static JSONArray await(TeamsBotServer bot, String conversation, String text) throws Exception
	{
		for(int i = 0; i < 100 && !bot.activities(conversation).toString().contains(text); i++)
		{
			Thread.sleep(100);
		}
		return bot.activities(conversation);
	}

	private static String newGroup(String name, String more) throws Exception
	{
		String group = "{\"support_group\":{\"name\":\"" + name + "\",\"site\":{\"id\":\"1\"},\"technicians\":[{\"id\":\"2\"}]" + more + "}}";
		return new JSONObject(TestServer.post("/api/v3/support_groups", "administrator", "input_data=" + URLEncoder.encode(group, StandardCharsets.UTF_8)).body()).getJSONObject("support_group").getString("id");
	}

	@Test
	void assignedAndQueuedRequestsPutCardsInTheTechniciansChatAndTheGroupsChannel() throws Exception
	{
		TeamsBotServer bot = start();
		try
		{
			MailServer.get();
			mapped(bot, "Tom", "technician");
			String assigned = "{\"request\":{\"subject\":\"Teams monitor 32\",\"requester\":{\"id\":3},\"technician\":{\"id\":2}}}";
			TestServer.post("/api/v3/requests", "administrator", "input_data=" + URLEncoder.encode(assigned, StandardCharsets.UTF_8));
			assertTrue(await(bot, bot.conversation("Tom"), "Teams monitor 32").toString().contains("Teams monitor 32"), bot.activities(bot.conversation("Tom")).toString());

			assertEquals(200, bot.addTeam("team-32", "Desk", Map.of("channel-32", "Requests")));
			// the group's member is told of a new request in it
			String group = newGroup("Teams group 32", ",\"request_add_notify\":{\"escalation_users\":[{\"id\":\"2\"}]}");
			JSONObject config = new JSONObject(IntegrationUtil.getInstance().getIntegrationServiceConfiguration("msTeams").toString());
			config.put("supportGroupAction", new JSONArray().put(new JSONObject().put("action", "map").put("id", group).put("channel", new JSONObject().put("channelID", "channel-32").put("teamID", "team-32"))));
			new AeSdpBridgeImpl().mapSupportGroups("msTeams", config);
			String queued = "{\"request\":{\"subject\":\"Teams scanner 32\",\"requester\":{\"id\":3},\"group\":{\"id\":" + group + "}}}";
			String request = new JSONObject(TestServer.post("/api/v3/requests", "administrator", "input_data=" + URLEncoder.encode(queued, StandardCharsets.UTF_8)).body()).getJSONObject("request").getString("id");
			JSONArray channel = await(bot, "channel-32", "Teams scanner 32");
			assertTrue(channel.toString().contains("pickUp"), channel.toString());

			JSONObject pickUp = new JSONObject().put("conversation", new JSONObject().put("id", "channel-32").put("conversationType", "channel").put("isGroup", true))
					.put("replyToId", channel.getJSONObject(0).getString("id")).put("value", new JSONObject().put("action", "pickUp").put("requestID", request));
			assertTrue(bot.send("Tom", pickUp).toString().contains("\"replyToId\":\"" + pickUp.getString("replyToId")), "a reply in the card's thread");
			JSONObject read = new JSONObject(TestServer.get("/api/v3/requests/" + request, "administrator").body()).getJSONObject("request");
			assertEquals("technician", read.getJSONObject("technician").getString("name"), read.toString());

			assertEquals(200, bot.deleteChannel("team-32", "channel-32"));
			assertEquals(null, IntegrationUtil.getInstance().getFieldsData("msTeams", "support_group", group), "the deleted channel's mapping goes");
		}
		finally
		{
			stop(bot);
		}
	}

	@Test
	void aTechniciansChatMessageReachesTheRequestersConversation() throws Exception
	{
		TeamsBotServer bot = start();
		// the technician is online (on the notification websocket), so he is offered the new chat
		WebSocket online = HttpClient.newHttpClient().newWebSocketBuilder().header("Authorization", "Basic " + Base64.getEncoder().encodeToString("technician:".getBytes(StandardCharsets.UTF_8)))
				.buildAsync(URI.create(TestServer.url("/notification/websocket").replaceFirst("^http", "ws")), new WebSocket.Listener() {}).get(10, TimeUnit.SECONDS);
		try
		{
			mapped(bot, "Gail", "guest");
			JSONObject started = say(bot, "Gail", "/chat '" + newRequest("Teams chat 32"));
			Long chat = SDPBotUtil.getInstance().getIntegrationChatID(3L, "msTeams");
			assertTrue(chat != null, started.toString());
			TestServer.put("/api/v3/chats/" + chat + "/pickup", "technician", "");
			String message = "input_data=" + URLEncoder.encode("{\"chat_info\":{\"type\":\"text\",\"text\":\"Teams relay 32\"}}", StandardCharsets.UTF_8);
			TestServer.post("/api/v3/chats/" + chat + "/messages", "technician", message);
			JSONArray chatOfGail = await(bot, bot.conversation("Gail"), "Teams relay 32");
			assertTrue(chatOfGail.toString().contains("Teams relay 32"), chatOfGail.toString());
		}
		finally
		{
			say(bot, "Gail", "/end chat");
			online.abort();
			stop(bot);
		}
	}

	@Test
	void aUsersChatListsTheSupportGroupsAndStartsAChatInTheOnePicked() throws Exception
	{
		TeamsBotServer bot = start();
		try
		{
			mapped(bot, "Gail", "guest");
			String group = newGroup("Teams chat group 38", "");
			JSONObject groups = cardReply(say(bot, "Gail", "/chat"));
			assertTrue(groups.toString().contains("Teams chat group 38") && groups.toString().contains("\"value\":\"" + group + "\""), groups.toString());
			bot.send("Gail", new JSONObject().put("replyToId", groups.getString("id")).put("value", new JSONObject().put("action", "startChat").put("supportGroup", group)));
			Long chat = SDPBotUtil.getInstance().getIntegrationChatID(3L, "msTeams");
			JSONObject read = new JSONObject(TestServer.get("/api/v3/chats/" + chat, "guest").body());
			assertEquals(group, read.getJSONObject("chat").getJSONObject("group").getString("id"), read.toString());
		}
		finally
		{
			say(bot, "Gail", "/end chat");
			stop(bot);
		}
	}

	@Test
	void anUnmappedUserSignsInFromTheCardAndIsSignedOutByRevoke() throws Exception
	{
		TeamsBotServer bot = start();
		try
		{
			JSONObject first = say(bot, "Ada", "hello");
			assertEquals(200, first.getInt("status"));
			assertTrue(card(first).contains("oauth2/authorize"), first.toString());
			assertEquals(1, bot.tokensIssued(), "the stale token is answered 401, a new one is fetched and the card sent again");
			String page = signIn(bot, first, "Ada", "administrator");
			assertTrue(page.contains("authSuccess"), page);
			JSONArray chat = bot.activities(bot.conversation("Ada"));
			assertEquals(1, chat.length(), "the sign-in card is deleted");
			assertTrue(chat.toString().contains("Hey "), chat.toString());

			JSONObject revoked = say(bot, "Ada", "/revoke");
			assertTrue(revoked.toString().contains("authorization has been revoked"), revoked.toString());
			assertTrue(card(say(bot, "Ada", "/help")).contains("oauth2/authorize"));
		}
		finally
		{
			stop(bot);
		}
	}

	@Test
	void aCommandIsEditedUnderItsOwnNameButNotRenamedToAnothers() throws Exception
	{
		String lunch = "lunch " + System.nanoTime();
		String add = "input_data=" + URLEncoder.encode(new JSONObject().put("bot_command", new JSONObject().put("name", lunch).put("description", "Where to eat")).toString(), StandardCharsets.UTF_8);
		String id = new JSONObject(TestServer.post("/api/v3/bot_commands", "administrator", add).body()).getJSONObject("bot_command").getString("id");
		String edit = "input_data=" + URLEncoder.encode(new JSONObject().put("bot_command", new JSONObject().put("description", "Where to eat today")).toString(), StandardCharsets.UTF_8);
		JSONObject edited = new JSONObject(TestServer.put("/api/v3/bot_commands/" + id, "administrator", edit).body());
		assertEquals("Where to eat today", edited.getJSONObject("bot_command").getString("description"), edited.toString());

		String dinner = "input_data=" + URLEncoder.encode(new JSONObject().put("bot_command", new JSONObject().put("name", "dinner " + lunch).put("description", "Evening").put("is_enabled", true)).toString(), StandardCharsets.UTF_8);
		String other = new JSONObject(TestServer.post("/api/v3/bot_commands", "administrator", dinner).body()).getJSONObject("bot_command").getString("id");
		String rename = "input_data=" + URLEncoder.encode(new JSONObject().put("bot_command", new JSONObject().put("name", lunch)).toString(), StandardCharsets.UTF_8);
		assertTrue(TestServer.put("/api/v3/bot_commands/" + other, "administrator", rename).body().contains("4008"));
	}
}
