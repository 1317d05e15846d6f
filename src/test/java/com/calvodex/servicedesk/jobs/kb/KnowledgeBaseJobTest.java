/*
 * Checks the knowledge base through the desk's v3 API: topics, solutions and their approval,
 * edits, ratings, comments, related solutions, settings, and files copied between solutions and
 * request resolutions. Every call goes through TestServer as a named desk user (administrator,
 * technician or guest), so one endpoint is tried against what each role may do. The helpers wrap
 * hand-built JSON as the input_data form field and read the numeric code out of response_status,
 * which tests compare with 2000 or with the refusal codes they expect. Topic names carry
 * System.nanoTime() so repeated runs and other tests don't collide. The mail server is made ready
 * once before all tests.
 */
package com.calvodex.servicedesk.jobs.kb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.jobs.mail.MailServer;
import com.calvodex.servicedesk.start.TestServer;
import com.icegreen.greenmail.util.GreenMailUtil;

/** The knowledge base, topics and solutions with their approval and ratings (v3 solution, topic). */
class KnowledgeBaseJobTest
{
	/**
	 * Runs once before the first test, so the mail server is ready before any approval sends mail.
	 */
	@BeforeAll
	static void mailServer()
	{
		// the solution's owners are told of its approval status by mail
		MailServer.get();
	}

	private static String input(String json)
	{
		// URL-encodes the JSON as UTF-8 into one input_data form field. Callers build the JSON by
		// concatenation, so titles and names are inserted as given.
		return "input_data=" + URLEncoder.encode(json, StandardCharsets.UTF_8);
	}

	private static int statusCode(HttpResponse<String> response)
	{
		JSONObject status = new JSONObject(response.body()).getJSONObject("response_status");
		// A response either lists messages, and then the first message's status_code is used, or
		// carries status_code itself. For example, {"response_status":{"status_code":2000}} gives
		// 2000. A body without response_status throws.
		return status.has("messages") ? status.getJSONArray("messages").getJSONObject(0).getInt("status_code") : status.getInt("status_code");
	}

	private static String addTopic(String name) throws Exception
	{
		// Created as administrator; the test fails here unless the code is 2000, and the id comes
		// back as a string.
		HttpResponse<String> response = TestServer.post("/api/v3/topics", "administrator", input("{\"topic\":{\"name\":\"" + name + "\"}}"));
		assertEquals(2000, statusCode(response), response.body());
		return new JSONObject(response.body()).getJSONObject("topic").getString("id");
	}

	private static JSONObject addSolution(String title, String topicId) throws Exception
	{
		// Created as administrator under topicId; the returned solution object is what the caller
		// reads the id and status from.
		HttpResponse<String> response = TestServer.post("/api/v3/solutions", "administrator",
				input("{\"solution\":{\"title\":\"" + title + "\",\"topic\":{\"id\":\"" + topicId + "\"}}}"));
		assertEquals(2000, statusCode(response), response.body());
		return new JSONObject(response.body()).getJSONObject("solution");
	}

	@Test
	void solutionIsWrittenUnderATopicAndApproved() throws Exception
	{
		String topicId = addTopic("Printers " + System.nanoTime());
		JSONObject solution = addSolution("Reset the printer", topicId);
		assertEquals(topicId, solution.getJSONObject("topic").getString("id"));
		assertEquals("UnApproved", solution.getJSONObject("approval_status").getString("name"));

		String path = "/api/v3/solutions/" + solution.getString("id");
		// its writer may not approve it himself (self-approval is off): another technician does
		HttpResponse<String> approved = TestServer.put(path + "/approve", "technician", input("{\"solution\":{}}"));
		assertEquals(2000, statusCode(approved), approved.body());
		JSONObject read = new JSONObject(TestServer.get(path, "technician").body()).getJSONObject("solution");
		assertEquals("Approved", read.getJSONObject("approval_status").getString("name"));
		// The topic tree is read as a whole, and the new topic's id must be in it.
		assertTrue(TestServer.get("/api/v3/topics/get_topic_tree", "administrator").body().contains(topicId));
	}

	@Test
	void editedSolutionNeedsApprovalAgain() throws Exception
	{
		String path = "/api/v3/solutions/" + addSolution("Clear the queue", addTopic("Queues " + System.nanoTime())).getString("id");
		TestServer.put(path + "/approve", "administrator", input("{\"solution\":{}}"));
		// The administrator edits his own approved solution's title.
		HttpResponse<String> edited = TestServer.put(path, "administrator", input("{\"solution\":{\"title\":\"Clear the print queue\"}}"));
		assertEquals(2000, statusCode(edited), edited.body());
		// The edit's response already shows the status reset to UnApproved, so no second read is
		// needed.
		assertEquals("UnApproved", new JSONObject(edited.body()).getJSONObject("solution").getJSONObject("approval_status").getString("name"));
	}

	@Test
	void ratingsCountEachUserOnce() throws Exception
	{
		String path = "/api/v3/solutions/" + addSolution("Replace the toner", addTopic("Toner " + System.nanoTime())).getString("id");
		// The solution is approved first because ratings are taken only on approved ones.
		TestServer.put(path + "/approve", "technician", input("{\"solution\":{}}")); // only approved solutions are rated
		// Counts come back as strings, so they are compared with "1" and "0".
		JSONObject liked = new JSONObject(TestServer.put(path + "/like", "technician", "").body()).getJSONObject("solution");
		assertEquals("1", liked.getString("likes"));
		assertEquals(4002, statusCode(TestServer.put(path + "/like", "technician", "")), "a second like is refused");
		// The same user's dislike moves his vote, taking likes from 1 to 0 and dislikes from 0 to
		// 1.
		JSONObject changed = new JSONObject(TestServer.put(path + "/dislike", "technician", "").body()).getJSONObject("solution");
		assertEquals("0", changed.getString("likes"));
		assertEquals("1", changed.getString("dislikes"));
	}

	@Test
	void aPublicSolutionKeepsItsTwoUserGroupsAndAnUnknownGroupIsRefused() throws Exception
	{
		String[] groups = new String[2];
		for (int i = 0; i < 2; i++) {
			// Each user group gets a unique name and a criterion matching the user guest.
			HttpResponse<String> group = TestServer.post("/api/v3/user_groups", "administrator", input("{\"user_group\":{\"name\":\"Readers " + i + " " + System.nanoTime()
					+ "\",\"criteria\":[{\"field\":\"name\",\"condition\":\"is\",\"values\":[\"guest\"]}]}}"));
			groups[i] = new JSONObject(group.body()).getJSONObject("user_group").getString("id");
		}
		String topic = addTopic("Groups " + System.nanoTime());
		HttpResponse<String> added = TestServer.post("/api/v3/solutions", "administrator", input("{\"solution\":{\"title\":\"Shared drive\",\"topic\":{\"id\":\"" + topic
				+ "\"},\"is_public\":true,\"user_group_mapping\":[{\"id\":\"" + groups[0] + "\"},{\"id\":\"" + groups[1] + "\"}]}}"));
		assertEquals(2000, statusCode(added), added.body());
		JSONArray read = new JSONObject(TestServer.get("/api/v3/solutions/" + new JSONObject(added.body()).getJSONObject("solution").getString("id"), "administrator").body())
				.getJSONObject("solution").getJSONArray("user_group_mapping");
		// Both ids must come back in the order they were given.
		assertEquals(groups[0] + " " + groups[1], read.getJSONObject(0).get("id") + " " + read.getJSONObject(1).get("id"), read.toString());
		HttpResponse<String> unknown = TestServer.post("/api/v3/solutions", "administrator", input("{\"solution\":{\"title\":\"Shared printer\",\"topic\":{\"id\":\"" + topic
				+ "\"},\"is_public\":true,\"user_group_mapping\":[{\"id\":\"987654\"}]}}"));
		assertEquals(4001, statusCode(unknown), unknown.body());
	}

	@Test
	void solutionWithoutTopicAndRequesterReadAreRefused() throws Exception
	{
		// A solution without a topic is refused at creation.
		HttpResponse<String> noTopic = TestServer.post("/api/v3/solutions", "administrator", input("{\"solution\":{\"title\":\"Lost\"}}"));
		assertEquals(4012, statusCode(noTopic), noTopic.body());

		String id = addSolution("Internal fix", addTopic("Internal " + System.nanoTime())).getString("id");
		// A new solution is neither public nor approved, so guest may not read it.
		assertEquals(4002, statusCode(TestServer.get("/api/v3/solutions/" + id, "guest")));
	}

	@Test
	void solutionKeepsItsBodyItsWriterIsToldOfTheApprovalAndARequesterReadsItOncePublicAndApproved() throws Exception
	{
		HttpResponse<String> added = TestServer.post("/api/v3/solutions", "administrator", input("{\"solution\":{\"title\":\"Guest wifi\","
				+ "\"description\":\"Join the guest network\",\"is_public\":true,\"topic\":{\"id\":\"" + addTopic("Wifi " + System.nanoTime()) + "\"}}}"));
		assertEquals(2000, statusCode(added), added.body());
		String id = new JSONObject(added.body()).getJSONObject("solution").getString("id");
		String path = "/api/v3/solutions/" + id;
		// The description sent at creation is read back unchanged by technician.
		assertEquals("Join the guest network", new JSONObject(TestServer.get(path, "technician").body()).getJSONObject("solution").getString("description"));
		// Being public is not enough: guest reads it only once it is approved.
		assertEquals(4002, statusCode(TestServer.get(path, "guest")), "not approved yet");

		TestServer.put(path + "/approve", "technician", input("{\"solution\":{}}"));
		assertEquals("Guest wifi", new JSONObject(TestServer.get(path, "guest").body()).getJSONObject("solution").getString("title"));
		// The writer, administrator, is mailed with the solution's id and title in both subject
		// and body. The body is trimmed before comparing.
		assertEquals("Your solution " + id + " (Guest wifi) is now Approved.", GreenMailUtil.getBody(MailServer.awaitMail("Solution " + id + " Approved", "administrator@localhost")).trim());
	}

	@Test
	void aTopicWithoutSolutionsIsDeletedWithoutATarget() throws Exception
	{
		String name = "Retired printers " + System.nanoTime();
		String topicId = addTopic(name);
		// The topic holds no solution, so a bare delete is accepted.
		assertEquals(2000, statusCode(TestServer.delete("/api/v3/topics/" + topicId, "administrator")));
		// The unique name is then missing from the tree.
		assertFalse(TestServer.get("/api/v3/topics/get_topic_tree", "administrator").body().contains(name));
	}

	@Test
	void onlyASolutionInTheTrashIsDeleted() throws Exception
	{
		String id = addSolution("Old fix", addTopic("Old " + System.nanoTime())).getString("id");
		// A delete of a solution that was never moved to the trash is refused.
		assertEquals(4017, statusCode(TestServer.delete("/api/v3/solutions/" + id, "administrator")));
	}

	@Test
	void commentsNeedThemEnabledOnTheSolutionAndAreCounted() throws Exception
	{
		String path = "/api/v3/solutions/" + addSolution("Reboot the router", addTopic("Routers " + System.nanoTime())).getString("id");
		String comment = input("{\"comment\":{\"comment\":\"Worked for me\",\"show_to_requester\":true}}");
		// Comments are off on a new solution, so this first post is refused.
		assertEquals(4002, statusCode(TestServer.post(path + "/comments", "administrator", comment)));

		TestServer.put(path + "/enablecomment", "administrator", input("{\"solution\":{\"comments_enabled\":true}}"));
		HttpResponse<String> added = TestServer.post(path + "/comments", "administrator", comment);
		assertEquals(2000, statusCode(added), added.body());
		JSONObject solution = new JSONObject(TestServer.get(path, "administrator").body()).getJSONObject("solution");
		// The one comment has show_to_requester set, and it counts in both the total and the
		// public count.
		assertEquals("1", solution.getString("total_comment_count"));
		assertEquals("1", solution.getString("public_comment_count"));

		// only its writer (or an administrator) deletes a comment
		String commentPath = path + "/comments/" + new JSONObject(added.body()).getJSONObject("comment").getString("id");
		// technician neither wrote the comment nor is administrator, so his delete is refused.
		assertEquals(4002, statusCode(TestServer.delete(commentPath, "technician")));

		// He may still reply, and the reply shows both under /replies and in the comment's own
		// replies array.
		HttpResponse<String> reply = TestServer.post(commentPath + "/reply", "technician", input("{\"comment\":{\"comment\":\"Me too\",\"show_to_requester\":true}}"));
		assertEquals(2000, statusCode(reply), reply.body());
		JSONArray replies = new JSONObject(TestServer.get(commentPath + "/replies", "administrator").body()).getJSONArray("replies");
		assertEquals("Me too", replies.getJSONObject(0).getString("comment"), replies.toString());
		assertEquals(1, new JSONObject(TestServer.get(commentPath, "administrator").body()).getJSONObject("comment").getJSONArray("replies").length());
	}

	@Test
	void theWriterExpiresHisApprovedSolutionAndMakesItActiveAgain() throws Exception
	{
		// This time technician writes the solution, so he is the writer allowed to expire and
		// reactivate it after administrator approves it.
		HttpResponse<String> written = TestServer.post("/api/v3/solutions", "technician",
				input("{\"solution\":{\"title\":\"Clear the cache\",\"topic\":{\"id\":\"" + addTopic("Browsers " + System.nanoTime()) + "\"}}}"));
		String path = "/api/v3/solutions/" + new JSONObject(written.body()).getJSONObject("solution").getString("id");
		assertEquals(2000, statusCode(TestServer.put(path + "/approve", "administrator", input("{\"solution\":{\"comment\":\"ok\"}}"))));
		HttpResponse<String> expired = TestServer.put(path + "/expire", "technician", "");
		assertEquals("Expired", new JSONObject(expired.body()).getJSONObject("solution").getJSONObject("approval_status").getString("name"), expired.body());
		assertEquals(2000, statusCode(TestServer.put(path + "/active", "technician", "")));
	}

	private static String setting(String category, String parameter, String value)
	{
		// Builds a solution_setting body with one category, parameter and value. paramvalue is
		// always sent as a string, even for true and false.
		return input("{\"solution_setting\":[{\"category\":\"" + category + "\",\"parameter\":\"" + parameter + "\",\"paramvalue\":\"" + value + "\"}]}");
	}

	@Test
	void anAdministratorTurnsSolutionCommentsOffAndOn() throws Exception
	{
		String path = "/api/v3/solutions/" + addSolution("Restart the spooler", addTopic("Spooler " + System.nanoTime())).getString("id");
		TestServer.put(path + "/enablecomment", "administrator", input("{\"solution\":{\"comments_enabled\":true}}"));
		String comment = input("{\"comment\":{\"comment\":\"Worked\",\"show_to_requester\":true}}");
		// A technician may not change solution settings.
		assertEquals(4002, statusCode(TestServer.put("/api/v3/solution_settings", "technician", setting("SolutionComments", "isEnabled", "false"))));
		// A value other than true or false is refused.
		assertEquals(4001, statusCode(TestServer.put("/api/v3/solution_settings", "administrator", setting("SolutionComments", "isEnabled", "maybe"))));
		// The setting is global, so the finally turns comments back on even when an assertion
		// fails. Otherwise every later comment post in the run would be refused.
		try {
			HttpResponse<String> off = TestServer.put("/api/v3/solution_settings", "administrator", setting("SolutionComments", "isEnabled", "false"));
			assertEquals("false", new JSONObject(off.body()).getJSONObject("solution_setting").getString("paramvalue"), off.body());
			// With the global setting off, even a solution whose comments are enabled refuses a
			// comment.
			assertEquals(4002, statusCode(TestServer.post(path + "/comments", "administrator", comment)));
		} finally {
			TestServer.put("/api/v3/solution_settings", "administrator", setting("SolutionComments", "isEnabled", "true"));
		}
		assertEquals(2000, statusCode(TestServer.post(path + "/comments", "administrator", comment)));
		// a sub-setting is turned on while its category's stored isEnabled is on
		HttpResponse<String> requesters = TestServer.put("/api/v3/solution_settings", "administrator", setting("SolutionComments", "isRequesterPermission", "true"));
		assertEquals(2000, statusCode(requesters), requesters.body());
		// The sub-setting is set back to false after the check.
		TestServer.put("/api/v3/solution_settings", "administrator", setting("SolutionComments", "isRequesterPermission", "false"));
	}

	@Test
	void aTechnicianRelatesSolutionsListsThemAndRemovesOne() throws Exception
	{
		String topic = addTopic("Scanners " + System.nanoTime());
		String path = "/api/v3/solutions/" + addSolution("Scanner offline", topic).getString("id") + "/related_solutions";
		String first = null;
		for (String title : new String[] { "Reinstall the driver", "Check the cable" }) {
			String related = "{\"solution_relation\":{\"relationid\":{\"id\":\"" + addSolution(title, topic).getString("id") + "\"}}}";
			HttpResponse<String> added = TestServer.post(path, "technician", input(related));
			assertEquals(2000, statusCode(added), added.body());
			// Only the first post's relation id is kept: the relation's own id from the response,
			// not the related solution's. That relation is removed below.
			first = first == null ? new JSONObject(added.body()).getJSONObject("solution_relation").getString("id") : first;
		}
		assertEquals(2, new JSONObject(TestServer.get(path, "technician").body()).getJSONArray("related_solutions").length());
		assertEquals(2000, statusCode(TestServer.delete(path + "/" + first, "technician")));
		JSONArray left = new JSONObject(TestServer.get(path, "technician").body()).getJSONArray("related_solutions");
		// After the first relation is removed, only Check the cable is left.
		assertEquals("Check the cable", left.getJSONObject(0).getJSONObject("relationid").getString("title"), left.toString());

		// The solution's own id is cut back out of path, and relating a solution to itself is
		// refused.
		String self = path.replace("/related_solutions", "").replace("/api/v3/solutions/", "");
		assertEquals(4001, statusCode(TestServer.post(path, "technician", input("{\"solution_relation\":{\"relationid\":{\"id\":\"" + self + "\"}}}"))));
	}

	@Test
	void reactedUsersListsEachUserWhoLikedASolution() throws Exception
	{
		String path = "/api/v3/solutions/" + addSolution("Update the firmware", addTopic("Firmware " + System.nanoTime())).getString("id");
		// The listing is asked for before approval and is refused.
		assertEquals(4002, statusCode(TestServer.get(path + "/reacted_users", "technician")), "only an approved solution's reactions are listed");
		TestServer.put(path + "/approve", "technician", input("{\"solution\":{}}"));
		TestServer.put(path + "/like", "technician", "");
		TestServer.put(path + "/like", "administrator", "");
		JSONArray users = new JSONObject(TestServer.get(path + "/reacted_users", "technician").body()).getJSONArray("reacted_users");
		// Names are sorted before comparing, so the order in which the list comes back does not
		// matter.
		assertEquals("[administrator, technician]", java.util.stream.IntStream.range(0, users.length())
				.mapToObj(i -> users.getJSONObject(i).getJSONObject("user").getString("name")).sorted().toList().toString());
	}

	@Test
	void aSolutionListsTheRequestsItWasAppliedTo() throws Exception
	{
		String id = addSolution("Power cycle the printer", addTopic("Power " + System.nanoTime())).getString("id");
		TestServer.put("/api/v3/solutions/" + id + "/approve", "technician", input("{\"solution\":{}}")); // only an approved solution is applied
		for (String subject : new String[] { "Printer jammed", "Printer offline" }) {
			// The requester is named by name rather than by id.
			HttpResponse<String> request = TestServer.post("/api/v3/requests", "administrator", input("{\"request\":{\"subject\":\"" + subject + "\",\"requester\":{\"name\":\"guest\"}}}"));
			// associated_solution_ids in the resolution ties the request to the solution, so the
			// request appears in the solution's requests.
			String resolution = "{\"request\":{\"resolution\":{\"content\":\"Power cycled\",\"associated_solution_ids\":[{\"id\":\"" + id + "\"}]}}}";
			HttpResponse<String> applied = TestServer.put("/api/v3/requests/" + new JSONObject(request.body()).getJSONObject("request").getString("id"), "technician", input(resolution));
			assertEquals(2000, statusCode(applied), applied.body());
		}
		JSONArray requests = new JSONObject(TestServer.get("/api/v3/solutions/" + id + "/requests", "technician").body()).getJSONArray("requests");
		assertEquals("[Printer jammed, Printer offline]", java.util.stream.IntStream.range(0, requests.length())
				.mapToObj(i -> requests.getJSONObject(i).getJSONObject("request").getString("subject")).sorted().toList().toString());
	}

	private static String upload(String path, String fileName) throws Exception
	{
		// Uploads the file as administrator and returns the id of the first attachment in the
		// response.
		return new JSONObject(TestServer.upload("POST", path, "administrator", fileName).body()).getJSONArray("attachments").getJSONObject(0).getString("id");
	}

	private static JSONArray attachments(String path, String name) throws Exception
	{
		// Reads the array called name from a GET of path, since the solution and resolution
		// endpoints name theirs differently.
		return new JSONObject(TestServer.get(path, "administrator").body()).getJSONArray(name);
	}

	@Test
	void aResolutionWithItsOwnFileApplyingASolutionWithOneHoldsBothTheSolutionsAsACopy() throws Exception
	{
		// The file is uploaded before the solution exists and is attached by id when the solution
		// is made.
		String steps = upload("/api/v3/solutions", "steps.txt");
		HttpResponse<String> added = TestServer.post("/api/v3/solutions", "administrator", input("{\"solution\":{\"title\":\"Reseat the cable\",\"topic\":{\"id\":\""
				+ addTopic("Cables " + System.nanoTime()) + "\"},\"attachments\":[{\"id\":\"" + steps + "\"}]}}"));
		String id = new JSONObject(added.body()).getJSONObject("solution").getString("id");
		assertEquals("steps.txt", attachments("/api/v3/solutions/" + id + "/attachments", "attachments").getJSONObject(0).getString("name"));
		TestServer.put("/api/v3/solutions/" + id + "/approve", "technician", input("{\"solution\":{}}"));

		String own = upload("/api/v3/requests", "photo.txt");
		HttpResponse<String> request = TestServer.post("/api/v3/requests", "administrator", input("{\"request\":{\"subject\":\"Loose cable\",\"requester\":{\"name\":\"guest\"}}}"));
		String path = "/api/v3/requests/" + new JSONObject(request.body()).getJSONObject("request").getString("id");
		// the resolution names the solution's file beside its own, as applying the solution fills it in
		HttpResponse<String> applied = TestServer.put(path, "technician", input("{\"request\":{\"resolution\":{\"content\":\"Reseated\",\"associated_solution_ids\":[{\"id\":\"" + id
				+ "\"}],\"resolution_attachments\":[{\"id\":\"" + own + "\"},{\"id\":\"" + steps + "\"}]}}}"));
		assertEquals(2000, statusCode(applied), applied.body());
		JSONArray held = attachments(path + "/resolution_attachments", "resolution_attachments");
		// The request's own file comes first and the solution's second, in the order the
		// resolution names them.
		assertEquals("photo.txt|steps.txt", held.getJSONObject(0).getString("name") + "|" + held.getJSONObject(1).getString("name"), held.toString());
		// The second file's id differs from the uploaded one, showing the request got its own
		// copy.
		assertNotEquals(steps, held.getJSONObject(1).getString("id"), "the request holds a copy of the solution's file");
	}

	@Test
	void aResolutionCopiedIntoANewSolutionGivesItACopyOfItsFile() throws Exception
	{
		HttpResponse<String> request = TestServer.post("/api/v3/requests", "administrator", input("{\"request\":{\"subject\":\"Fan noise\",\"requester\":{\"name\":\"guest\"}}}"));
		String requestId = new JSONObject(request.body()).getJSONObject("request").getString("id");
		TestServer.put("/api/v3/requests/" + requestId, "administrator", input("{\"request\":{\"resolution\":{\"content\":\"Cleaned the fan\",\"resolution_attachments\":[{\"id\":\""
				+ upload("/api/v3/requests", "fan.txt") + "\"}]}}}"));
		String file = attachments("/api/v3/requests/" + requestId + "/resolution_attachments", "resolution_attachments").getJSONObject(0).getString("id");
		// solution_association with module Resolution ties the new solution to the request's
		// resolution, and attachments names the resolution's file by id.
		HttpResponse<String> added = TestServer.post("/api/v3/solutions", "administrator", input("{\"solution\":{\"title\":\"Clean the fan\",\"topic\":{\"id\":\"" + addTopic("Fans " + System.nanoTime())
				+ "\"},\"solution_association\":{\"module\":\"Resolution\",\"associate_id\":\"" + requestId + "\"},\"attachments\":[{\"id\":\"" + file + "\"}]}}"));
		assertEquals(2000, statusCode(added), added.body());
		JSONObject copy = attachments("/api/v3/solutions/" + new JSONObject(added.body()).getJSONObject("solution").getString("id") + "/attachments", "attachments").getJSONObject(0);
		assertEquals("fan.txt", copy.getString("name"));
		// A new id for the same name shows the solution holds its own copy.
		assertNotEquals(file, copy.getString("id"), "the solution holds a copy of the resolution's file");
	}
}
