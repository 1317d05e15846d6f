package com.calvodex.servicedesk.jobs.integrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.jobs.mail.MailServer;
import com.calvodex.servicedesk.start.TestServer;
import com.calvodex.standin.bot.TeamsBotServer;

/**
 * Outlook's actionable mails (outlookOffice) against the stand-in acting as Outlook for the
 * technician: the cards mailed to him, their add note, resolve and pick up actions, the refused
 * ones, the sign-in of an Outlook user not yet mapped, and a technician added with his mail address
 * once the stand-in is started again.
 */
class OutlookActionableMailJobTest
{
	/**
	 * restart() replaces this field, so helpers read it each time instead of keeping a copy.
	 */
	private static TeamsBotServer outlook;

	@BeforeAll
	static void start() throws Exception
	{
		MailServer.get();
		outlook = TeamsBotServer.start(0, "desk-bot", "secret", TestServer.url("/AppIntegrations?serviceName=msTeams&appKey=secret")).outlook("desk-outlook", "technician@localhost");
		System.setProperty("sdp.ms.login.url", "http://localhost:" + outlook.getPort());
		// the cards' actions go to the desk's address
		JSONObject config = new JSONObject(IntegrationUtil.getInstance().getIntegrationServiceConfiguration("outlookOffice").toString());
		IntegrationUtil.getInstance().updateIntegrationServiceConfiguration(config.put("hostedDomain", TestServer.url("")), "outlookOffice");
	}

	@AfterAll
	static void stop()
	{
		outlook.stop();
		System.clearProperty("sdp.ms.login.url");
	}

	private static String newRequest(String subject, boolean assigned) throws Exception
	{
		// Requester 3 is always used. When assigned is true, technician 2 is assigned, and that
		// sends the "assigned to you" card; otherwise a "New request" card is sent.
		JSONObject request = new JSONObject().put("subject", subject).put("requester", new JSONObject().put("id", 3));
		if(assigned)
		{
			request.put("technician", new JSONObject().put("id", 2));
		}
		String form = "input_data=" + URLEncoder.encode(new JSONObject().put("request", request).toString(), StandardCharsets.UTF_8);
		return new JSONObject(TestServer.post("/api/v3/requests", "administrator", form).body()).getJSONObject("request").getString("id");
	}

	private static String mail(String subject) throws Exception
	{
		// This waits for the mail with this subject to technician@localhost and returns its
		// content, which holds the card.
		return String.valueOf(MailServer.awaitMail(subject, "technician@localhost").getContent());
	}

	private static JSONObject press(String mail, String action, String note) throws Exception
	{
		return outlook.outlookAction(mail, action, new JSONObject().put("note", note), null, null);
	}

	private static JSONObject read(String request) throws Exception
	{
		return new JSONObject(TestServer.get("/api/v3/requests/" + request, "administrator").body()).getJSONObject("request");
	}

	/** Follows the sign-in card's link as the Outlook user (his mail address) and posts the signed token back as the technician of the login; returns the page. */
	private static String signIn(JSONObject signInCard, String mail, String login) throws Exception
	{
		// The card's body is itself a JSON string, and the link is the url of its first action.
		String link = new JSONObject(signInCard.getString("body")).getJSONArray("actions").getJSONObject(0).getString("url");
		String page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(link + "&login_hint=" + mail)).build(), HttpResponse.BodyHandlers.ofString()).body();
		Matcher token = Pattern.compile("name=\"id_token\" value=\"([^\"]+)\"").matcher(page);
		assertTrue(token.find(), page);
		// The token is posted with the OutLookLogin state under the given login. On success the
		// page contains outlookOffice-authSuccess.
		return TestServer.post("/ExternalIntegration.do", login, "state=OutLookLogin&id_token=" + URLEncoder.encode(token.group(1), StandardCharsets.UTF_8)).body();
	}

	/** Starts the stand-in again on its port, as Outlook for the user. */
	private static void restart(String user) throws Exception
	{
		// The port is kept because the sdp.ms.login.url property still points at it.
		int port = outlook.getPort();
		outlook.stop();
		outlook = TeamsBotServer.start(port, "desk-bot", "secret", TestServer.url("/AppIntegrations?serviceName=msTeams&appKey=secret")).outlook("desk-outlook", user);
	}

	private static String assignedTo(String subject, String technician) throws Exception
	{
		JSONObject request = new JSONObject().put("subject", subject).put("requester", new JSONObject().put("name", "guest")).put("technician", new JSONObject().put("id", technician));
		String form = "input_data=" + URLEncoder.encode(new JSONObject().put("request", request).toString(), StandardCharsets.UTF_8);
		return new JSONObject(TestServer.post("/api/v3/requests", "administrator", form).body()).getJSONObject("request").getString("id");
	}

	/** The Outlook user mapped to the technician, signed in from the card the mail's action answers unless he already is. */
	private static void mapped(String mail) throws Exception
	{
		// An empty note serves as a probe. A sign-in card in the answer means the user isn't
		// mapped yet, and the sign-in maps him. Otherwise whichever test ran earlier has already
		// mapped him.
		JSONObject answer = press(mail, "Add note", "");
		if("true".equals(answer.optString("CARD-UPDATE-IN-BODY")))
		{
			assertTrue(signIn(answer, "technician@localhost", "technician").contains("outlookOffice-authSuccess"));
		}
	}

	@Test
	void theTechniciansCardsAddANoteResolveAndPickUp() throws Exception
	{
		String request = newRequest("Outlook printer 49", true);
		String card = mail("Request ##" + request + "## assigned to you");
		assertTrue(card.contains("SignedAdaptiveCard"), card);
		mapped(card);
		JSONObject noted = press(card, "Add note", "toner replaced 49");
		assertEquals(200, noted.getInt("status"), noted.toString());
		// A successful action also returns a CARD-ACTION-STATUS for the card.
		assertTrue(!noted.isNull("CARD-ACTION-STATUS"), noted.toString());
		String notes = TestServer.get("/api/v3/requests/" + request + "/notes", "administrator").body();
		assertTrue(notes.contains("toner replaced 49"), notes);

		assertEquals(200, press(card, "Resolve", "fuser fixed").getInt("status"));
		assertEquals("Resolved", read(request).getJSONObject("status").getString("name"));

		String other = newRequest("Outlook scanner 49", false);
		// The unassigned request's "New request" card offers Pick up, which makes technician its
		// assignee.
		assertEquals(200, press(mail("New request ##" + other + "##"), "Pick up", null).getInt("status"));
		assertEquals("technician", read(other).getJSONObject("technician").getString("name"));
	}

	@Test
	void anEmptyNoteAndAForeignTokenAreRefused() throws Exception
	{
		String request = newRequest("Outlook monitor 49", true);
		String card = mail("Request ##" + request + "## assigned to you");
		mapped(card);
		// A whitespace-only note is refused with 400 and that status text.
		JSONObject empty = press(card, "Add note", " ");
		assertEquals(400, empty.getInt("status"), empty.toString());
		assertEquals("Notes addnotes jserror", empty.getString("CARD-ACTION-STATUS"));
		JSONObject note = new JSONObject().put("note", "not from Outlook 49");
		// Each foreign value, given in one of the two last arguments, must be refused with 401,
		// and neither note may be saved.
		assertEquals(401, outlook.outlookAction(card, "Add note", note, null, "https://login.example/sts/").getInt("status"));
		assertEquals(401, outlook.outlookAction(card, "Add note", note, "https://desk.example", null).getInt("status"));
		assertTrue(!TestServer.get("/api/v3/requests/" + request + "/notes", "administrator").body().contains("not from Outlook 49"));
	}

	@Test
	void anUnmappedOutlookUserSignsInFromTheCard() throws Exception
	{
		// This removes the mapping of desk user 2, the technician that newRequest assigns, so the
		// first action returns a sign-in card.
		IntegrationUtil.getInstance().deleteFieldsData("outlookOffice", "user", "2");
		String request = newRequest("Outlook keyboard 49", true);
		String card = mail("Request ##" + request + "## assigned to you");
		JSONObject first = press(card, "Add note", "keys stuck 49");
		assertEquals("true", first.optString("CARD-UPDATE-IN-BODY"), first.toString());
		assertTrue(first.getString("body").contains("state=OutLookLogin"), first.toString());
		assertTrue(signIn(first, "technician@localhost", "technician").contains("outlookOffice-authSuccess"));
		assertEquals(200, press(card, "Add note", "keys stuck 49").getInt("status"));
		assertTrue(TestServer.get("/api/v3/requests/" + request + "/notes", "administrator").body().contains("keys stuck 49"));
	}

	@Test
	void aTechnicianAddedWithAMailAddressGetsHisCardsAlsoOnceTheStandInStartsAgain() throws Exception
	{
		String input = "{\"technician\":{\"name\":\"Olga Mail\",\"login_name\":\"olga\",\"email_id\":\"olga@localhost\"}}";
		JSONObject olga = new JSONObject(TestServer.post("/api/v3/technicians", "administrator", "input_data=" + URLEncoder.encode(input, StandardCharsets.UTF_8)).body()).getJSONObject("technician");
		assertEquals("olga@localhost olga", olga.getString("email_id") + " " + olga.getString("login_name"));
		try
		{
			restart("olga@localhost");
			String request = assignedTo("Outlook mouse 53", olga.getString("id"));
			String card = String.valueOf(MailServer.awaitMail("Request ##" + request + "## assigned to you", "olga@localhost").getContent());
			JSONObject first = press(card, "Add note", "mouse dead 53");
			assertEquals("true", first.optString("CARD-UPDATE-IN-BODY"), first.toString());
			assertTrue(signIn(first, "olga@localhost", "olga").contains("outlookOffice-authSuccess"));
			assertEquals(200, press(card, "Add note", "mouse dead 53").getInt("status"));
			// the desk fetched Outlook's keys once: the stand-in started again signs with the same key
			restart("olga@localhost");
			assertEquals(200, press(card, "Add note", "mouse replaced 53").getInt("status"));
			String notes = TestServer.get("/api/v3/requests/" + request + "/notes", "administrator").body();
			assertTrue(notes.contains("mouse dead 53") && notes.contains("mouse replaced 53"), notes);

			// After her address changes, the next assignment's card must go to the new address.
			TestServer.put("/api/v3/technicians/" + olga.getString("id"), "administrator", "input_data=" + URLEncoder.encode("{\"technician\":{\"email_id\":\"olga.m@localhost\"}}", StandardCharsets.UTF_8));
			MailServer.awaitMail("Request ##" + assignedTo("Outlook pad 53", olga.getString("id")) + "## assigned to you", "olga.m@localhost");
		}
		finally
		{
			restart("technician@localhost");
		}
	}
}
