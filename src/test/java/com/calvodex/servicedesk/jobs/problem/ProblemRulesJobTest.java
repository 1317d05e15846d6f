/*
 * Tests the problem rules through the v3 API, as administrator unless a call names another user.
 * The get, post and put helpers add the /api/v3 prefix and parse the body, with put sending an
 * empty body for null. closureRules rewrites chosen seeded closure rules. Tests that change shared
 * settings (closure rules, a custom trigger, a problem linked to changes) restore or remove them
 * in finally blocks, so later tests meet the seeded state. The licensed summary paths go through
 * BehindTheLicence.
 */
package com.calvodex.servicedesk.jobs.problem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.jobs.change.BehindTheLicence;
import com.calvodex.servicedesk.start.TestServer;

/**
 * The problem's rules and parts: closure rules and actions, root cause, symptoms and impact
 * details, custom triggers on a problem's notes, templates with task templates, the summary (behind
 * the problem licence) and the metainfo.
 */
class ProblemRulesJobTest
{
	private static String input(String json)
	{
		return "input_data=" + URLEncoder.encode(json, StandardCharsets.UTF_8);
	}

	private static JSONObject get(String path) throws Exception
	{
		return new JSONObject(TestServer.get("/api/v3" + path, "administrator").body());
	}

	private static JSONObject post(String path, String json) throws Exception
	{
		return new JSONObject(TestServer.post("/api/v3" + path, "administrator", input(json)).body());
	}

	private static JSONObject put(String path, String json) throws Exception
	{
		// A null json sends an empty body, which the close calls below rely on.
		return new JSONObject(TestServer.put("/api/v3" + path, "administrator", json == null ? "" : input(json)).body());
	}

	private static int statusCode(JSONObject result)
	{
		JSONObject status = result.getJSONObject("response_status");
		return status.has("messages") ? status.getJSONArray("messages").getJSONObject(0).getInt("status_code") : status.getInt("status_code");
	}

	private static String addProblem(String title) throws Exception
	{
		// Every problem added here starts at priority Low, which the custom trigger test compares
		// against.
		return post("/problems", "{\"problem\":{\"title\":\"" + title + "\",\"priority\":{\"name\":\"Low\"}}}").getJSONObject("problem").getString("id");
	}

	/** Sets closure rules (field name to mandatory) by their seeded rows. */
	private static void closureRules(boolean mandatory, String... fieldNames) throws Exception
	{
		// Builds the update from the seeded rows. Only rows whose field_name is among the given
		// names are sent, each with its id and the new mandatory flag. A name with no seeded row
		// is dropped without error.
		JSONArray rules = new JSONArray();
		for (Object rule : get("/problem_closure_fields").getJSONArray("problem_closure_fields")) {
			String name = ((JSONObject) rule).getString("field_name");
			if (java.util.Arrays.asList(fieldNames).contains(name)) {
				rules.put(new JSONObject().put("id", ((JSONObject) rule).getString("id")).put("field_name", name).put("mandatory", mandatory));
			}
		}
		// The whole batch goes in one PUT, which must return 2000.
		assertEquals(2000, statusCode(put("/problem_closure_fields", new JSONObject().put("problem_closure_fields", rules).toString())));
	}

	@Test
	void closureRuleRefusesTheCloseUntilTheRootCauseIsGivenAndTheClosureActionClosesIncidents() throws Exception
	{
		String request = post("/requests", "{\"request\":{\"subject\":\"No mail since 2am\",\"requester\":{\"name\":\"guest\"}}}").getJSONObject("request").getString("id");
		String id = addProblem("Mail queue stuck");
		// The request is linked before the rules change, so the closure action later has an
		// incident to close.
		post("/problems/" + id + "/requests", "{\"requests\":[{\"request\":{\"id\":\"" + request + "\"}}]}");
		// A technician's attempt to change the rules is expected to fail with 4002 before the
		// administrator sets them.
		assertEquals(4002, statusCode(new JSONObject(TestServer.put("/api/v3/problem_closure_fields", "technician", input("{\"problem_closure_fields\":[]}")).body())));
		// Both rules are made mandatory here; the finally block turns them off again even when an
		// assertion fails, so later closes do not meet them.
		closureRules(true, "root_cause", "closeincidents");
		try {
			JSONObject refused = put("/problems/" + id + "/close", null);
			// The close without a root cause is expected to fail with 4003, with root_cause named
			// as the field.
			assertEquals(4003, statusCode(refused), refused.toString());
			assertEquals("root_cause", refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));
			// The action is tried while the problem is still open and must fail with 10007.
			assertEquals(10007, statusCode(put("/problems/" + id + "/closure_action", "{\"closure_action\":[{\"name\":\"closeincidents\"}]}")), "an open problem takes no closure action");

			// With the root cause posted, the same close now succeeds.
			post("/problems/" + id + "/root_cause", "{\"root_cause\":{\"description\":\"Disk full\"}}");
			assertEquals(2000, statusCode(put("/problems/" + id + "/close", null)));
			assertEquals("closeincidents", get("/problems/" + id + "/closure_action").getJSONArray("closure_action").getJSONObject(0).getString("name"));
			// copyresolution was not among the rules set, so it is refused with 4001.
			// closeincidents is accepted and must close the linked request.
			assertEquals(4001, statusCode(put("/problems/" + id + "/closure_action", "{\"closure_action\":[{\"name\":\"copyresolution\"}]}")), "an action not enabled");
			assertEquals(2000, statusCode(put("/problems/" + id + "/closure_action", "{\"closure_action\":[{\"name\":\"closeincidents\"}]}")));
			assertEquals("Closed", get("/requests/" + request).getJSONObject("request").getJSONObject("status").getString("name"));
		}
		finally {
			closureRules(false, "root_cause", "closeincidents");
		}
	}

	@Test
	void rootCauseSymptomsAndImpactDetailsAreWrittenAndReadBack() throws Exception
	{
		String id = addProblem("Printer spooler hangs");
		// Only the root cause's id is kept, because it is the only part edited afterwards at its
		// own sub-path.
		String rootCause = post("/problems/" + id + "/root_cause", "{\"root_cause\":{\"description\":\"Driver leak\"}}").getJSONObject("root_cause").getString("id");
		post("/problems/" + id + "/symptoms", "{\"symptoms\":{\"description\":\"Jobs wait\"}}");
		post("/problems/" + id + "/impact_details", "{\"impact_details\":{\"description\":\"Floor 3 cannot print\"}}");
		assertEquals(2000, statusCode(put("/problems/" + id + "/root_cause/" + rootCause, "{\"root_cause\":{\"description\":\"Driver memory leak\"}}")));

		JSONObject problem = get("/problems/" + id).getJSONObject("problem");
		assertEquals("Driver memory leak", problem.getJSONObject("root_cause").getString("description"));
		// updated_by must name the user who made the edit.
		assertEquals("administrator", problem.getJSONObject("root_cause").getJSONObject("updated_by").getString("name"));
		assertEquals("Jobs wait", problem.getJSONObject("symptoms").getString("description"));
		// Impact details are read from their own sub-path as an array, while the root cause and
		// symptoms come inline with the problem.
		assertEquals("Floor 3 cannot print", get("/problems/" + id + "/impact_details").getJSONArray("impact_details").getJSONObject(0).getString("description"));
		// A second root cause must be refused with any code other than 2000.
		assertTrue(statusCode(post("/problems/" + id + "/root_cause", "{\"root_cause\":{\"description\":\"Another\"}}")) != 2000, "one root cause a problem");
	}

	@Test
	void customTriggerRunsOnTheNewNoteOfAMatchingProblemOnly() throws Exception
	{
		// A trigger needs a group, so the group is added first and the trigger refers to it by id.
		String group = post("/problem_custom_trigger_groups", "{\"problem_custom_trigger_group\":{\"name\":\"Plotters\"}}").getJSONObject("problem_custom_trigger_group").getString("id");
		// The trigger matches titles like plotter on the edited event and sets priority to High;
		// the test shows that adding a note sets it off.
		JSONObject trigger = post("/problem_custom_triggers", "{\"problem_custom_trigger\":{\"name\":\"Plotters are urgent\",\"group\":{\"id\":\"" + group + "\"},"
				+ "\"criteria\":[{\"field\":\"title\",\"condition\":\"like\",\"values\":[\"plotter\"]}],\"events\":[\"edited\"],"
				+ "\"actions\":[{\"name\":\"Raise priority\",\"type\":\"field_update\",\"field_update\":[{\"name\":\"priority\",\"value\":\"High\"}]}]}}");
		assertEquals(2000, statusCode(trigger), trigger.toString());
		String triggerId = trigger.getJSONObject("problem_custom_trigger").getString("id");
		try {
			// Listing triggers without naming a group is expected to fail with 4012.
			assertEquals(4012, statusCode(get("/problem_custom_triggers")), "triggers are listed by group");
			// Both problems start at Low and differ only by title; "Plotter" is expected to match
			// the lowercase like value.
			String matching = addProblem("Plotter smears ink");
			String other = addProblem("Scanner jams");
			for (String id : new String[] { matching, other }) {
				// Each note is added as technician, a different user from the administrator who
				// created the problem.
				assertEquals(2000, statusCode(new JSONObject(TestServer.post("/api/v3/problems/" + id + "/notes", "technician", input("{\"note\":{\"description\":\"Seen again\"}}")).body())));
			}
			assertEquals("High", get("/problems/" + matching).getJSONObject("problem").getJSONObject("priority").getString("name"));
			assertEquals("Low", get("/problems/" + other).getJSONObject("problem").getJSONObject("priority").getString("name"));
		}
		finally {
			// The trigger is deleted even on failure, so it cannot raise the priority of problems
			// in other tests; its group is left in place.
			TestServer.delete("/api/v3/problem_custom_triggers/" + triggerId, "administrator");
		}
	}

	@Test
	void templateWithTwoTaskTemplatesGivesAProblemWithTheirTasksCountedBehindTheLicence() throws Exception
	{
		String[] tasks = new String[2];
		for (int i = 0; i < 2; i++) {
			// Two task templates for the problem entity, with names and titles that differ by
			// index.
			tasks[i] = post("/task_templates", "{\"task_template\":{\"name\":\"Outage step " + i + "\",\"title\":\"Outage step " + i + "\",\"entity\":\"problem\"}}").getJSONObject("task_template").getString("id");
		}
		String layout = "\"layouts\":[{\"name\":\"general\",\"sections\":[{\"name\":\"-1\",\"column_count\":\"2\",\"fields\":[{\"name\":\"title\",\"mandatory\":true},"
				+ "{\"name\":\"description\"},{\"name\":\"status\"},{\"name\":\"closed_time\"},{\"name\":\"reported_time\"},{\"name\":\"technician\"}]}]}]";
		JSONObject template = post("/problem_templates", "{\"problem_template\":{\"name\":\"Site outage\"," + layout + ",\"problem\":{\"priority\":{\"name\":\"High\"}},"
				+ "}}");
		assertEquals(2000, statusCode(template), template.toString());
		String templateId = template.getJSONObject("problem_template").getString("id");
		for (String task : tasks) {
			// Each task template is attached at the template's task_templates sub-path, with the
			// reference nested inside a task_template wrapper.
			JSONObject added = post("/problem_templates/" + templateId + "/task_templates", "{\"task_template\":{\"task_template\":{\"id\":\"" + task + "\"}}}");
			assertEquals(2000, statusCode(added), "a task template added at the template's sub-path: " + added);
		}
		assertEquals("High", get("/problem_templates/" + templateId).getJSONObject("problem_template").getJSONObject("problem").getJSONObject("priority").getString("name"));

		String taskIds = "[{\"id\":\"" + tasks[0] + "\"},{\"id\":\"" + tasks[1] + "\"}]";
		// The same task ids are sent with template id 2 and are expected to fail with 4001, so the
		// ids must belong to the template named.
		assertEquals(4001, statusCode(post("/problems", "{\"problem\":{\"title\":\"Site down\",\"template\":{\"id\":\"2\"},\"problem_template_task_ids\":" + taskIds + "}}")), "tasks of another template");
		// With the right template the add succeeds, and the problem reports the template's name
		// and both task ids.
		String id = post("/problems", "{\"problem\":{\"title\":\"Site down\",\"template\":{\"id\":\"" + templateId + "\"},\"problem_template_task_ids\":" + taskIds + "}}").getJSONObject("problem").getString("id");
		JSONObject problem = get("/problems/" + id).getJSONObject("problem");
		assertEquals("Site outage", problem.getJSONObject("template").getString("name"));
		assertEquals(2, problem.getJSONArray("problem_template_task_ids").length(), problem.toString());

		// Without the licence the body holds status_code 7001; the whole body is searched as a
		// string, so the code may sit at any depth.
		assertTrue(get("/problems/" + id + "/summary").toString().contains("\"status_code\":7001"), "the summary needs the problem licence");
		try (BehindTheLicence pm = new BehindTheLicence("administrator")) {
			JSONObject summary = pm.call("GET", "/problems/" + id + "/summary", null, true).getJSONObject("summary");
			// Behind the licence, the summary counts the template's two tasks, none of them
			// completed.
			assertEquals(2, summary.getInt("task_total_count"), summary.toString());
			assertEquals(0, summary.getInt("task_completed_count"));
		}
	}

	@Test
	void summaryOfAProblemLinkedToTwoChangesIsReadBehindTheLicence() throws Exception
	{
		String id = addProblem("Switch reboots");
		// Changes are added and linked only through the licensed session, so everything happens in
		// the same block.
		try (BehindTheLicence pm = new BehindTheLicence("administrator")) {
			for (String title : new String[]{"Replace switch", "Update switch firmware"}) {
				pm.call("POST", "/changes", "{\"change\":{\"title\":\"" + title + "\"}}");
				// Each change's id is found by its title, and the two titles differ.
				String change = pm.idOf("ChangeDetails", "CHANGEID", "TITLE", title);
				pm.call("POST", "/problems/" + id + "/changes", "{\"changes\":[{\"change\":{\"id\":\"" + change + "\"}}]}", true);
			}
			JSONObject read = pm.call("GET", "/problems/" + id + "/summary", null, true);
			assertTrue(read.optJSONObject("summary") != null, read.toString());
			// The summary must be present, and with no tasks its total is 0, even with two changes
			// linked.
			assertEquals(0, read.getJSONObject("summary").getInt("task_total_count"), read.toString());
		}
		finally {
			// The problem is deleted whether or not the assertions pass.
			TestServer.delete("/api/v3/problems/" + id, "administrator");
		}
	}

	@Test
	void metainfoAnswersWithTheCustomTriggerCriteria() throws Exception
	{
		// Plain metainfo describes the technician field as a reference.
		assertEquals("reference", get("/problems/metainfo").getJSONObject("metainfo").getJSONObject("fields").getJSONObject("technician").getString("type"));
		// The for value goes as input_data in the query string and asks for the fields offered to
		// custom trigger criteria.
		JSONObject fields = new JSONObject(TestServer.get("/api/v3/problems/metainfo?" + input("{\"for\":\"problem_custom_trigger.criteria\"}"), "administrator").body())
				.getJSONObject("metainfo").getJSONObject("fields");
		// In that form a nested field such as root_cause carries its own fields, each with an href
		// path.
		assertEquals("/problems/root_cause/updated_by", fields.getJSONObject("root_cause").getJSONObject("fields").getJSONObject("updated_by").getString("href"));
		// Tasks are left out of the criteria fields, while the symptoms description is offered.
		assertTrue(!fields.has("tasks") && fields.getJSONObject("symptoms").getJSONObject("fields").has("description"), fields.toString());
	}
}
