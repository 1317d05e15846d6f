/*
 * Tests the AI servlet's predictions and the chat bot, mixing HTTP calls through TestServer with
 * direct calls into the AI and bot utility classes. Every direct call is preceded by
 * MDHThreadLocal.setHelpdeskId(1L) on the test's own thread. Training runs by calling
 * ZiaOperationHandler, AIUtil and AITrainingUtil directly, and predictions are then asked for over
 * HTTP. Bot flow edits go through save_workflow, and their effect is read back from the
 * ZiaBot_ButtonDetails rows. The tests share the server, so the disabled-bot test turns the bot
 * back on in a finally block.
 */
package com.calvodex.servicedesk.jobs.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.utils.AITrainingUtil;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.sdpai.utils.ZiaOperationHandler;
import com.calvodex.servicedesk.start.TestServer;
import com.calvodex.servicedesk.ziabot.util.ZiaBotUtil;

/** AI predictions (AIAjaxServlet, training behind the licence check) and the chat bot (ZiaBotServlet). */
class AiJobTest
{
	private static final String AI = "/servlet/AIAjaxServlet";
	private static final String BOT = "/servlet/ZiaBotServlet";

	@Test
	void aTrainedApprovalPredictionTellsApprovalFromRejection() throws Exception
	{
		// enabling the prediction is refused by the licence check; the training that follows it runs here
		TestServer.url("/");
		MDHThreadLocal.setHelpdeskId(1L);
		TrainingParameter training = new TrainingParameter();
		training.setActionName("approvalprediction").setPositiveJSON(null).setNegativeJSON(null);
		// The setters chain by returning the parameter. This trains module 1 as an initial
		// "create" run for the administrator, with null positive and negative JSON.
		training.setInitialTraining(true).setAimodule(AIModuleDAO.getInstance().getModule(1L)).setOperation("create").setUserID(TestServer.userId("administrator"));
		ZiaOperationHandler.getInstance().trainData(training);
		// testdata is form text with "+" for spaces. Each reply's action must name the approved or
		// the rejected purchase status.
		JSONObject approve = new JSONObject(TestServer.get(AI + "?command=getQueryResult&action=approvalprediction&testdata=Yes+I+approve+this+request", "administrator").body());
		JSONObject reject = new JSONObject(TestServer.get(AI + "?command=getQueryResult&action=approvalprediction&testdata=No+I+reject+this+request", "administrator").body());
		assertEquals("Purchase status approved", approve.getString("action"));
		assertEquals("Purchase status rejected", reject.getString("action"));
		// Only the first zia_training_details entry is read, and its status must be COMPLETED.
		JSONObject history = new JSONObject(TestServer.get("/api/v3/zia_training_details", "administrator").body()).getJSONArray("zia_training_details").getJSONObject(0);
		assertEquals("COMPLETED", history.getString("status"));
	}

	@Test
	void aTrainedCategoryPredictionAnswersFromItsTrainingData() throws Exception
	{
		long network = add("categories", "category", new JSONObject().put("name", "Remote access"));
		long printers = add("categories", "category", new JSONObject().put("name", "Printers"));
		JSONObject guest = new JSONObject().put("name", "guest");
		// Five requests per category, with numbered subjects: VPN ones under Remote access and
		// printer ones under Printers. This is the training data for module 3.
		for(int i = 0; i < 5; i++)
		{
			add("requests", "request", new JSONObject().put("subject", "VPN connection drops " + i).put("requester", guest).put("category", new JSONObject().put("id", network)));
			add("requests", "request", new JSONObject().put("subject", "Printer jams the paper " + i).put("requester", guest).put("category", new JSONObject().put("id", printers)));
		}
		String query = AI + "?command=getQueryResult&action=categoryprediction&testdata=";
		// Before the prediction is enabled and trained, zia_prediction is an empty object with
		// zero keys.
		assertEquals(0, allPredictions(printers).getJSONObject("zia_prediction").length(), "none trained");
		// enabling the prediction is refused by the licence check; what follows it (the prediction enabled, the requests counted, the training job) runs here
		MDHThreadLocal.setHelpdeskId(1L);
		enableCategoryPrediction(true);
		TrainingParameter training = new TrainingParameter();
		training.setAimodule(AIModuleDAO.getInstance().getModule(3L)).setOperation("create").setUserID(TestServer.userId("administrator"));
		// getTrainingDataset is called with false and must report success before the training job
		// is handled for module 3's job id.
		assertEquals("success", AIUtil.getTrainingDataset(training, false).getString("status"));
		AITrainingUtil.handleTrainingJob(AIUtil.getTrainingJobID(3L), TestServer.userId("administrator"), "AIUserTrainingSchedule", "create");
		// The action is the predicted category id as text, so it is compared with String.valueOf
		// of the id from add.
		assertEquals(String.valueOf(network), new JSONObject(TestServer.get(query + "the+VPN+drops+again", "administrator").body()).getString("action"));
		assertEquals(String.valueOf(printers), new JSONObject(TestServer.get(query + "printer+jams", "administrator").body()).getString("action"));
		// all predictions for a request: a category is suggested only when it is not the one the request has
		JSONObject predicted = allPredictions(printers);
		JSONObject already = allPredictions(network);
		// Both prediction answers are already fetched, so the module is switched off again before
		// the assertions on them.
		enableCategoryPrediction(false);
		// Asked with Printers as the request's category, the VPN subject must give Remote access
		// as both prediction and suggestion. Asked with Remote access already set, no category is
		// suggested.
		assertEquals(network, predicted.getJSONObject("zia_prediction").getJSONObject("category").getLong("id"), predicted.toString());
		assertEquals(network, predicted.getJSONObject("zia_suggestion").getJSONObject("category").getLong("id"));
		assertEquals(false, already.getJSONObject("zia_suggestion").has("category"), already.toString());
	}

	/** As the prediction's enabling does behind its licence check (AIAjaxServlet updatePrediction). */
	private static void enableCategoryPrediction(boolean enable) throws Exception
	{
		// Loads the AI_Module row of module 3 and sets ACTION_ENABLED. updateRow records the
		// changed row in the DataObject, and update then writes it back.
		DataObject module = ResourcesUtil.getInstance().get("AI_Module", new Criteria(Column.getColumn("AI_Module", "MODULEID"), 3L, 0));
		Row row = module.getFirstRow("AI_Module");
		row.set("ACTION_ENABLED", enable);
		module.updateRow(row);
		ResourcesUtil.getInstance().update(module);
	}

	/** The predictions for a request with a subject whose category is the one given. */
	private static JSONObject allPredictions(long category) throws Exception
	{
		// The subject is fixed to the VPN text, so only the request's category differs between
		// calls.
		JSONObject request = new JSONObject().put("subject", "the VPN drops again").put("request", new JSONObject().put("category", new JSONObject().put("id", category)));
		String input = "input_data=" + URLEncoder.encode(new JSONObject().put("zia_action", request).toString(), StandardCharsets.UTF_8);
		JSONObject answer = new JSONObject(TestServer.post("/api/v3/zia_actions/get_all_prediction", "administrator", input).body());
		// Any reply whose top-level status_code is not 2000 fails the calling test here.
		assertEquals(2000, answer.getJSONObject("response_status").getInt("status_code"), answer.toString());
		return answer.getJSONObject("zia_action");
	}

	private static long add(String plural, String name, JSONObject fields) throws Exception
	{
		// Wraps fields under the singular name and reads back that object's id. For example
		// add("categories", "category", {"name":"Printers"}) posts
		// {"category":{"name":"Printers"}} and returns category.id.
		String input = "input_data=" + URLEncoder.encode(new JSONObject().put(name, fields).toString(), StandardCharsets.UTF_8);
		HttpResponse<String> added = TestServer.post("/api/v3/" + plural, "administrator", input);
		return new JSONObject(added.body()).getJSONObject(name).getLong("id");
	}

	@Test
	void theBotGreetsAndAnswersAMessage() throws Exception
	{
		// A separate client with its own CookieManager, so cookies from the session call are sent
		// on every later call of this chat.
		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		// Basic credentials for guest with an empty password, Base64 of "guest:".
		String auth = "Basic " + Base64.getEncoder().encodeToString("guest:".getBytes(StandardCharsets.UTF_8));
		TestServer.post(AI + "?command=enable_bot", "administrator", "");
		// The id of the new session is used as the user segment of the transcript path.
		HttpResponse<String> session = client.send(HttpRequest.newBuilder(URI.create(TestServer.url("/api/v3/zia_skills/sessions"))).header("Authorization", auth)
				.POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
		String userId = new JSONObject(session.body()).getJSONObject("sessions").getString("id");
		HttpResponse<String> greeting = client.send(HttpRequest.newBuilder(URI.create(TestServer.url("/api/v3/zia_skills/transcript?offset=0"))).header("Authorization", auth).build(),
				HttpResponse.BodyHandlers.ofString());
		assertTrue(greeting.body().contains("Search solutions") && greeting.body().contains("Report an issue"), greeting.body());
		String transcript = TestServer.url("/api/v3/zia_skills/sessions/" + userId + "/transcript");
		// One builder serves every message. Each POST call replaces the body, and build makes a
		// new request each time.
		HttpRequest.Builder say = HttpRequest.newBuilder(URI.create(transcript)).header("Authorization", auth).header("Content-Type", "application/json");
		// Picking "Search solutions" makes the next message, "laptop", the search text. The reply
		// must name the solution module with gsearch laptop.
		client.send(say.POST(HttpRequest.BodyPublishers.ofString("{\"transcript\":{\"message\":\"Search solutions\"}}")).build(), HttpResponse.BodyHandlers.ofString());
		HttpResponse<String> reply = client.send(say.POST(HttpRequest.BodyPublishers.ofString("{\"transcript\":{\"message\":\"laptop\"}}")).build(), HttpResponse.BodyHandlers.ofString());
		JSONObject answer = new JSONObject(reply.body()).getJSONObject("transcript").getJSONObject("reply");
		assertTrue(answer.toString().contains("\"module\":\"solution\"") && answer.toString().contains("\"gsearch\":\"laptop\""), answer.toString());
		// no further help: the user rates the chat
		client.send(say.POST(HttpRequest.BodyPublishers.ofString("{\"transcript\":{\"message\":\"No\"}}")).build(), HttpResponse.BodyHandlers.ofString());
		// After "No", rating the chat "Happy" must draw a feedback_followup message.
		HttpResponse<String> thanks = client.send(say.POST(HttpRequest.BodyPublishers.ofString("{\"transcript\":{\"message\":\"Happy\"}}")).build(), HttpResponse.BodyHandlers.ofString());
		assertTrue(thanks.body().contains("\"message_type\":\"feedback_followup\""), thanks.body());
	}

	@Test
	void anAdministratorsButtonEditRebuildsTheBotFromItsTables() throws Exception
	{
		String input = "input_data=" + URLEncoder.encode("{\"zia_bot_button\":{\"name\":\"Solved, thanks\"}}", StandardCharsets.UTF_8);
		// Only the HTTP status is checked here, not response_status. The menu read next must show
		// the new name.
		assertEquals(200, TestServer.put("/api/v3/zia_bot_buttons/3", "administrator", input).statusCode());
		MDHThreadLocal.setHelpdeskId(1L);
		// Bot node keys are "mainbot:::" followed by the node id, which is found by its internal
		// name.
		String menu = ZiaBotUtil.getBot().getFlow().getBotNode("mainbot:::" + ZiaBotUtil.getNodeIdByInternalName("Options Menu 2")).getSections().toString();
		assertTrue(menu.contains("Solved, thanks") && menu.contains("No, raise a request"), menu);
	}

	@Test
	void aButtonsNewNextNodeIsSavedOnOrOffItsMenu() throws Exception
	{
		// menu1 is a temporary id that the modified_workflow's nodes_added refers to. Its one
		// option, button1, points to node 9.
		JSONObject menu = new JSONObject().put("id", "menu1").put("key", "multiSelectNode").put("name", "Probe menu").put("internal_name", "probe_menu")
				.put("position", new JSONObject().put("x", 0).put("y", 0)).put("options", new JSONArray().put(new JSONObject().put("id", "button1").put("name", "Probe").put("next_node", "9")));
		saveWorkflow(new JSONObject().put("nodes_added", new JSONArray().put("menu1")), menu);
		MDHThreadLocal.setHelpdeskId(1L);
		String menuId = ZiaBotUtil.getNodeIdByInternalName("probe_menu");
		// The server-side ids are found afterwards, the menu by its internal name and the button
		// by its NAME, Probe.
		Long buttonId = (Long) ZiaBotUtil.getButtonDO().getValue("ZiaBot_ButtonDetails", "ID", new Criteria(Column.getColumn("ZiaBot_ButtonDetails", "NAME"), "Probe", 0));
		// A button statement's id is "button_" plus the button id, while buttons_updated lists the
		// bare id. This edit sets next node 1.
		JSONObject button = new JSONObject().put("id", "button_" + buttonId).put("key", "button").put("button", new JSONObject().put("next_node", "1"));
		saveWorkflow(new JSONObject().put("buttons_updated", new JSONArray().put(String.valueOf(buttonId))), button);
		assertEquals(1L, nextNode(buttonId), "edited on its menu");
		// taken off its menu, edited on its own, then put back on the menu
		menu.put("id", menuId).put("options", new JSONArray());
		saveWorkflow(new JSONObject().put("nodes_updated", new JSONArray().put(menuId)), menu);
		button.getJSONObject("button").put("next_node", "11");
		// Edited while off the menu, the button's next node becomes 11.
		saveWorkflow(new JSONObject().put("buttons_updated", new JSONArray().put(String.valueOf(buttonId))), button);
		assertEquals(11L, nextNode(buttonId), "edited off its menu");
		// Put back with next_node 9 in the menu option, the button's stored next node must follow
		// the menu and read 9.
		menu.put("options", new JSONArray().put(new JSONObject().put("id", String.valueOf(buttonId)).put("name", "Probe").put("next_node", "9")));
		saveWorkflow(new JSONObject().put("nodes_updated", new JSONArray().put(menuId)), menu);
		assertEquals(9L, nextNode(buttonId), "put back on the menu");
	}

	@Test
	void anUnconnectedButtonCanBePutOnAMenu() throws Exception
	{
		// Made through the API, so the button starts on no menu.
		long buttonId = add("zia_bot_buttons", "zia_bot_button", new JSONObject().put("name", "Loose end"));
		// The option's id is the bare button id, which places the existing button on the new menu
		// with next node 9.
		JSONObject menu = new JSONObject().put("id", "menu1").put("key", "multiSelectNode").put("name", "Loose menu").put("internal_name", "loose_menu")
				.put("position", new JSONObject().put("x", 0).put("y", 0)).put("options", new JSONArray().put(new JSONObject().put("id", String.valueOf(buttonId)).put("name", "Loose end").put("next_node", "9")));
		saveWorkflow(new JSONObject().put("nodes_added", new JSONArray().put("menu1")), menu);
		MDHThreadLocal.setHelpdeskId(1L);
		assertEquals(9L, nextNode(buttonId), "on a new menu");
		long other = add("zia_bot_buttons", "zia_bot_button", new JSONObject().put("name", "Loose end 2"));
		String menuId = ZiaBotUtil.getNodeIdByInternalName("loose_menu");
		// A second loose button is appended to the saved menu, now addressed by its server id.
		// Saving it through nodes_updated must give that button next node 11.
		menu.put("id", menuId).getJSONArray("options").put(new JSONObject().put("id", String.valueOf(other)).put("name", "Loose end 2").put("next_node", "11"));
		saveWorkflow(new JSONObject().put("nodes_updated", new JSONArray().put(menuId)), menu);
		assertEquals(11L, nextNode(other), "on a menu edited");
	}

	/**
	 * modified_workflow lists what changed, and statements holds the single node or button sent. A
	 * top-level status_code other than 2000 fails the test.
	 */
	private static void saveWorkflow(JSONObject modified, JSONObject statement) throws Exception
	{
		JSONObject workflow = new JSONObject().put("modified_workflow", modified).put("statements", new JSONArray().put(statement));
		String input = "input_data=" + URLEncoder.encode(new JSONObject().put("workflow", workflow).toString(), StandardCharsets.UTF_8);
		HttpResponse<String> saved = TestServer.put("/api/v3/zia_bot_actions/save_workflow", "administrator", input);
		assertEquals(2000, new JSONObject(saved.body()).getJSONObject("response_status").getInt("status_code"), saved.body());
	}

	private static Long nextNode(Long buttonId) throws Exception
	{
		// Reads NEXT_NODE from the button row whose ID matches, in the button DataObject from
		// ZiaBotUtil.
		return ZiaBotUtil.getButtonDO().getRow("ZiaBot_ButtonDetails", new Criteria(Column.getColumn("ZiaBot_ButtonDetails", "ID"), buttonId, 0)).getLong("NEXT_NODE");
	}

	@Test
	void listsTheTrainingDataOfTheApprovalPrediction() throws Exception
	{
		// getData must answer HTTP 200 with status success and a dataset, and it must still report
		// not_yet_enabled.
		HttpResponse<String> response = TestServer.get(AI + "?command=getData&action=approvalprediction", "administrator");
		assertEquals(200, response.statusCode());
		JSONObject data = new JSONObject(response.body());
		assertEquals("success", data.getString("status"));
		assertTrue(data.has("dataset"), response.body());
		assertTrue(data.getBoolean("not_yet_enabled"), "the prediction has not been enabled yet");
	}

	@Test
	void aDisabledBotAnswersWithItsDisabledMessage() throws Exception
	{
		try
		{
			// Disabling must succeed. From then on the servlet's GET answers 400 with a failure
			// status and a message.
			assertEquals("success", new JSONObject(TestServer.post(AI + "?command=disable_bot", "administrator", "").body()).getString("status"));
			HttpResponse<String> get = TestServer.get(BOT, "administrator");
			assertEquals(400, get.statusCode());
			JSONObject refusal = new JSONObject(get.body());
			assertEquals("failure", refusal.getString("status"));
			HttpResponse<String> post = TestServer.post(BOT, "administrator", "");
			// POST still answers 200, but its body must carry the same message as the GET refusal.
			assertEquals(200, post.statusCode());
			assertTrue(post.body().contains(refusal.getString("message")), post.body());
		}
		finally
		{
			// The finally re-enables the bot even when an assertion above fails, so later tests
			// find it on.
			assertEquals("success", new JSONObject(TestServer.post(AI + "?command=enable_bot", "administrator", "").body()).getString("status"));
		}
		assertEquals(200, TestServer.get(BOT, "administrator").statusCode(), "enabled again");
	}

	@Test
	void enablingAPredictionOrRestoringItsDataIsRefusedWithoutAValidLicence() throws Exception
	{
		// updatePrediction must fail, and getData must then still report not_yet_enabled.
		HttpResponse<String> enable = TestServer.post(AI + "?command=updatePrediction&actionname=approvalprediction", "administrator", "");
		assertEquals("failure", new JSONObject(enable.body()).getString("status"), enable.body());
		JSONObject data = new JSONObject(TestServer.get(AI + "?command=getData&action=approvalprediction", "administrator").body());
		assertTrue(data.getBoolean("not_yet_enabled"), "still not enabled");
		HttpResponse<String> restore = TestServer.post(AI + "?command=restoreDefaultData&action=approvalprediction", "administrator", "");
		// restoreDefaultData must answer with the status retiredportal.
		assertEquals("retiredportal", new JSONObject(restore.body()).getString("status"));
	}

	@Test
	void anUnknownCommandFails() throws Exception
	{
		// An unknown command must give status failure on both GET and POST.
		assertEquals("failure", new JSONObject(TestServer.get(AI + "?command=nothing", "administrator").body()).getString("status"));
		assertEquals("failure", new JSONObject(TestServer.post(AI + "?command=nothing", "administrator", "").body()).getString("status"));
	}
}
