package com.calvodex.servicedesk.jobs.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.jobs.change.BehindTheLicence;
import com.calvodex.servicedesk.jobs.mail.MailServer;
import com.calvodex.servicedesk.start.TestServer;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.icegreen.greenmail.util.GreenMailUtil;

/**
 * Dependencies between a request's tasks (v3 task_dependency), the task templates of a
 * request template that a request made from it gets (v3 request_task_template), and the task
 * closure fields.
 */
class TaskDependencyJobTest
{
	private static String input(String json)
	{
		return "input_data=" + URLEncoder.encode(json, StandardCharsets.UTF_8);
	}

	private static JSONObject post(String path, String json) throws Exception
	{
		return new JSONObject(TestServer.post("/api/v3" + path, "administrator", input(json)).body());
	}

	private static int statusCode(JSONObject result)
	{
		JSONObject status = result.getJSONObject("response_status");
		return status.has("messages") ? status.getJSONArray("messages").getJSONObject(0).getInt("status_code") : status.getInt("status_code");
	}

	private static String request(String subject, String more) throws Exception
	{
		return post("/requests", "{\"request\":{\"subject\":\"" + subject + "\",\"requester\":{\"name\":\"guest\"}" + more + "}}").getJSONObject("request").getString("id");
	}

	private static String task(String requestId, String title) throws Exception
	{
		return post("/requests/" + requestId + "/tasks", "{\"task\":{\"title\":\"" + title + "\"}}").getJSONObject("task").getString("id");
	}

	private static JSONObject dependency(String requestId, String parent, String child) throws Exception
	{
		return post("/requests/" + requestId + "/task_dependencies", "{\"task_dependency\":{\"parent_task\":{\"id\":\"" + parent + "\"},\"child_task\":{\"id\":\"" + child + "\"}}}");
	}

	@Test
	void aRequestsTasksDependOnEachOtherAndACycleOrATaskOfAnotherRequestIsRefused() throws Exception
	{
		String requestId = request("Office move", "");
		String pack = task(requestId, "Pack"), move = task(requestId, "Move"), unpack = task(requestId, "Unpack");
		assertEquals(2000, statusCode(dependency(requestId, pack, move)));
		assertEquals(2000, statusCode(dependency(requestId, move, unpack)));

		JSONArray listed = new JSONObject(TestServer.get("/api/v3/requests/" + requestId + "/task_dependencies", "technician").body()).getJSONArray("task_dependencies");
		assertEquals(2, listed.length(), listed.toString());
		JSONObject read = new JSONObject(TestServer.get("/api/v3/requests/" + requestId + "/tasks/" + move + "?" + input("{\"include\":[\"dependencies\"]}"), "technician").body());
		JSONArray dependencies = read.getJSONObject("task").getJSONArray("dependencies");
		assertEquals(2, dependencies.length(), "the task is the child of one and the parent of the other: " + read);
		assertEquals("Pack", dependencies.getJSONObject(0).getJSONObject("parent_task").getString("title"));

		assertEquals(4001, statusCode(dependency(requestId, unpack, pack)), "a cycle");
		String other = task(request("Other move", ""), "Label boxes");
		assertEquals(4001, statusCode(dependency(requestId, pack, other)), "a task of another request");
		assertEquals(2, new JSONObject(TestServer.get("/api/v3/requests/" + requestId + "/task_dependencies", "technician").body()).getJSONArray("task_dependencies").length());
	}

	@Test
	void aRequestTemplatesTaskTemplatesAreListedAndARequestMadeFromItGetsTheOnesChosen() throws Exception
	{
		JSONArray layouts = new JSONObject(TestServer.get("/api/v2/request_templates/1", "administrator").body()).getJSONObject("request_templates").getJSONArray("layouts");
		JSONObject template = new JSONObject().put("name", "Onboarding").put("is_service_template", false).put("show_to_requester", true)
				.put("request", new JSONObject("{\"subject\":\"New joiner\",\"status\":{\"name\":\"Open\"}}")).put("layouts", layouts);
		String templateId = post("/request_templates", new JSONObject().put("request_template", template).toString()).getJSONObject("request_template").get("id").toString();
		assertEquals(4012, statusCode(post("/task_templates", "{\"task_template\":{\"name\":\"No title\"}}")), "a task template needs its title");
		String laptop = post("/task_templates", "{\"task_template\":{\"name\":\"Laptop\",\"title\":\"Image the laptop\"}}").getJSONObject("task_template").getString("id");
		String badge = post("/task_templates", "{\"task_template\":{\"name\":\"Badge\",\"title\":\"Order a badge\"}}").getJSONObject("task_template").getString("id");
		String path = "/request_templates/" + templateId + "/task_templates";
		for (String id : new String[] { laptop, badge }) {
			JSONObject added = post(path, "{\"task_template\":{\"task_template\":{\"id\":\"" + id + "\"}}}");
			assertEquals(2000, statusCode(added), added.toString());
		}

		JSONArray listed = new JSONObject(TestServer.get("/api/v3" + path, "administrator").body()).getJSONArray("task_templates");
		assertEquals(2, listed.length(), listed.toString());
		assertEquals("Image the laptop", listed.getJSONObject(0).getString("title"), "the template's own details");
		assertEquals(badge, listed.getJSONObject(1).getJSONObject("associated_task_template").getString("id"));
		assertEquals(2, listed.getJSONObject(1).getInt("index"));

		String requestId = request("New joiner", ",\"template\":{\"id\":\"" + templateId + "\"},\"request_template_task_ids\":[{\"id\":\"" + laptop + "\"},{\"id\":\"" + badge + "\"}]");
		JSONArray tasks = new JSONObject(TestServer.get("/api/v3/requests/" + requestId + "/tasks", "administrator").body()).getJSONArray("tasks");
		assertEquals("[\"Image the laptop\",\"Order a badge\"]", new JSONArray(tasks.toList().stream().map(t -> ((java.util.Map<?, ?>) t).get("title")).toArray()).toString());
		JSONObject all = new JSONObject(TestServer.get("/api/v3/task_templates?" + input("{\"list_info\":{\"search_fields\":{\"name\":\"Laptop\"}}}"), "administrator").body());
		assertEquals("[\"request_template\"]", all.getJSONArray("task_templates").getJSONObject(0).get("associated_modules").toString(), "the modules that use it: " + all);
		// unlinking a task template keeps the template
		assertEquals(2000, statusCode(new JSONObject(TestServer.delete("/api/v3" + path + "/" + listed.getJSONObject(1).getString("id"), "administrator").body())));
		assertEquals(2000, statusCode(new JSONObject(TestServer.get("/api/v3/task_templates/" + badge, "administrator").body())));
	}

	@Test
	void aTaskWithAnOwnerAndAStartIsScheduledToBeRemindedBeforeItsStart() throws Exception
	{
		String requestId = request("Vendor call", "");
		long start = System.currentTimeMillis() + 3 * 86400000L;
		JSONObject added = post("/requests/" + requestId + "/tasks", "{\"task\":{\"title\":\"Call the vendor\",\"owner\":{\"name\":\"technician\"},"
				+ "\"scheduled_start_time\":{\"value\":\"" + start + "\"},\"remind_before\":3600000}}");
		assertEquals(2000, statusCode(added), added.toString());
		Object instance = DBUtilities.getInstance().getResultObject("TaskDetailsReminder", new Criteria(Column.getColumn("TaskDetailsReminder", "TASKID"), Long.valueOf(added.getJSONObject("task").getString("id")), QueryConstants.EQUAL), "INSTANCE_ID");
		Object at = DBUtilities.getInstance().getResultObject("Task_Input", new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), instance, QueryConstants.EQUAL), "SCHEDULE_TIME");
		assertEquals(Long.valueOf(start - 3600000), at, "the reminder is scheduled an hour before the start");
	}

	@Test
	void theTaskClosureFieldsListWithTheirDisplayNames() throws Exception
	{
		HttpResponse<String> listed = TestServer.get("/api/v3/task_closure_fields", "administrator");
		JSONArray fields = new JSONObject(listed.body()).getJSONArray("task_closure_fields");
		String shown = fields.toString();
		assertTrue(shown.contains("\"id\":\"close_as_complete\"") && shown.contains("\"display_name\":\"actual end time\""), shown);
	}

	/** The id of the record the project handler adds once its licence-checked authorization has answered. */
	private static String addBehindLicence(String entity, String path, JSONObject input) throws Exception
	{
		JSONObject added = SDPAPIUtil.invokeAddAPI(entity, path, input, TestServer.userId("administrator"), true, false, true, true, null, false, false).er.getResultJSON(EntityOperation.ADD);
		assertEquals(2000, statusCode(added), added.toString());
		return added.getJSONObject(added.has("task") ? "task" : entity).getString("id");
	}

	@Test
	void behindTheLicenceAClosedProjectTaskMailsTheProjectOwnerAndItsDependentTasksOwner() throws Exception
	{
		MailServer.get();
		String project, pack, unpack;
		try (BehindTheLicence pm = new BehindTheLicence("administrator")) {
			project = addBehindLicence("project", "/projects", new JSONObject().put("title", "Lab move").put("status", new JSONObject().put("name", "Open")).put("owner", new JSONObject().put("name", "administrator")));
			String tasks = "/projects/" + project + "/tasks";
			pack = addBehindLicence("project_task", tasks, new JSONObject().put("title", "Pack the lab"));
			unpack = addBehindLicence("project_task", tasks, new JSONObject().put("title", "Unpack the lab").put("owner", new JSONObject().put("name", "technician")));
			addBehindLicence("task_dependency", "/projects/" + project + "/task_dependencies", new JSONObject().put("parent_task", new JSONObject().put("id", pack)).put("child_task", new JSONObject().put("id", unpack)));
			JSONObject closed = SDPAPIUtil.invokeUpdateAPI("project_task", Long.valueOf(pack), tasks + "/" + pack, new JSONObject().put("status", new JSONObject().put("name", "Closed")), pm.userId, true, false, true, true, null, false, false).er.getResultJSON(EntityOperation.UPDATE);
			assertEquals(2000, statusCode(closed), closed.toString());
		}
		String owner = GreenMailUtil.getBody(MailServer.awaitMail("Task " + pack + " of project " + project + " closed: Pack the lab", "administrator@localhost"));
		assertTrue(owner.contains("The task " + pack + " (Pack the lab) of the project " + project + " (Lab move) is now Closed"), owner);
		String dependent = GreenMailUtil.getBody(MailServer.awaitMail("Task " + unpack + " can start: Unpack the lab", "technician@localhost"));
		assertTrue(dependent.contains("it can start now") && !dependent.contains("$"), dependent);
	}
}
