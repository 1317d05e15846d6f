/*
 * Covers projects, milestones, members, attachments and the Gantt chart, both where access is
 * refused and, in-process, past the licence check. The HTTP helpers post form-encoded input_data
 * to the v3 API as the administrator. addBehindLicence and listBehindLicence call SDPAPIUtil
 * directly. Each add helper asserts status 2000 before it returns an id or a result. Tests that
 * depend on the signed-in user set MDHThreadLocal and clear it in a finally block. Tests that read
 * mail start MailServer first, so notices sent during the steps are captured.
 */
package com.calvodex.servicedesk.jobs.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.common.util.PermissionUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.jobs.change.BehindTheLicence;
import com.calvodex.servicedesk.jobs.mail.MailServer;
import com.calvodex.servicedesk.project.form.ProjectForm;
import com.calvodex.servicedesk.project.form.GanttForm;
import com.calvodex.servicedesk.project.util.GanttUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.calvodex.servicedesk.start.TestServer;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.icegreen.greenmail.util.GreenMailUtil;

/**
 * Projects, milestones and the Gantt chart. The Projects module is not licensed, so every
 * way in ends where the code ends under no licence: the v3 API refuses, the old-UI screens show
 * the authorization error and offer no form to add a milestone. Behind that check (called
 * in-process from the code that follows it) a project is added from a template with its members,
 * milestones and tasks, and its tasks make the Gantt chart.
 */
class ProjectJobTest
{
	private static String input(String json)
	{
		// Wraps the JSON as the one form field the v3 API reads. It is URL-encoded as UTF-8 so
		// quotes and braces survive the form body.
		return "input_data=" + URLEncoder.encode(json, StandardCharsets.UTF_8);
	}

	private static int statusCode(HttpResponse<String> response)
	{
		// Parses the HTTP body and passes it to the JSON overload.
		return statusCode(new JSONObject(response.body()));
	}

	private static int statusCode(JSONObject result)
	{
		JSONObject status = result.getJSONObject("response_status");
		// When a messages array is present, its first entry's code takes precedence over the
		// top-level status_code.
		return status.has("messages") ? status.getJSONArray("messages").getJSONObject(0).getInt("status_code") : status.getInt("status_code");
	}

	private static String add(String path, String entity, String json) throws Exception
	{
		// Wraps the JSON under the entity key; for example, entity "member" with {"user":...}
		// sends {"member":{"user":...}}. The new id is read back from the same key of the
		// response.
		JSONObject added = new JSONObject(TestServer.post(path, "administrator", input("{\"" + entity + "\":" + json + "}")).body());
		assertEquals(2000, statusCode(added), added.toString());
		return added.getJSONObject(entity).getString("id");
	}

	/** An add the project handler runs once its licence-checked authorization has answered. */
	private static JSONObject addBehindLicence(String entity, String path, JSONObject inputData) throws Exception
	{
		// An in-process add as the administrator that skips the HTTP handler. Any status other
		// than 2000 fails the test with the whole result.
		JSONObject added = SDPAPIUtil.invokeAddAPI(entity, path, inputData, TestServer.userId("administrator"), true, false, true, true, null, false, false).er.getResultJSON(EntityOperation.ADD);
		assertEquals(2000, statusCode(added), added.toString());
		return added;
	}

	/** A list the project handler serves once its licence-checked authorization has answered. */
	private static JSONArray listBehindLicence(String entity, String path, String key) throws Exception
	{
		// The list input is empty, so the list's default paging and order decide which rows come
		// back; key names the array to take from the GET result.
		return SDPAPIUtil.invokeListAPICall(entity, new JSONObject(), path, TestServer.userId("administrator"), true, false).er.getResultJSON(EntityOperation.GET).getJSONArray(key);
	}

	/** The body of the mail of the subject to the user, which the subject's text also begins. */
	private static String mailed(String subject, String login, String body) throws Exception
	{
		String text = GreenMailUtil.getBody(MailServer.awaitMail(subject, login + "@localhost"));
		// The body must start with the given text, not merely contain it, so each notice is
		// checked from its first words.
		assertTrue(text.startsWith(body), text);
		return text;
	}

	private static String idOf(JSONObject added, String entity)
	{
		// Fails with the whole result unless the add or update returned 2000, then takes the id
		// from the entity's key.
		assertEquals(2000, statusCode(added), added.toString());
		return added.getJSONObject(entity).getString("id");
	}

	private static List<String> names(JSONArray rows, String key, String field)
	{
		List<String> names = new ArrayList<>();
		// Collects one field of an object nested in each row, in row order, so whole lists, order
		// included, can be compared with List.of(...).
		for (int i = 0; i < rows.length(); i++) {
			names.add(rows.getJSONObject(i).getJSONObject(key).getString(field));
		}
		return names;
	}

	@Test
	void projectApiIsRefusedWithoutTheProjectsLicence() throws Exception
	{
		String input = "input_data=" + URLEncoder.encode("{\"project\":{\"title\":\"Office move\"}}", StandardCharsets.UTF_8);
		// Without the Projects licence, both the add and the list over HTTP answer 4002.
		assertEquals(4002, statusCode(TestServer.post("/api/v3/projects", "administrator", input)));
		assertEquals(4002, statusCode(TestServer.get("/api/v3/projects", "administrator")));
	}

	@Test
	void projectAndGanttScreensShowTheAuthorizationError() throws Exception
	{
		HttpResponse<String> project = TestServer.get("/ProjectAction.do?submitaction=ViewProject&projectid=1", "administrator");
		assertEquals(200, project.statusCode());
		// The screen answers 200 with the error in the page, so the HTTP status alone would not
		// reveal the refusal.
		assertTrue(project.body().contains("Not authorized"), project.body());
		HttpResponse<String> gantt = TestServer.get("/GanttAction.do?mode=read", "administrator");
		assertTrue(gantt.body().contains("Not authorized"), gantt.body());
	}

	@Test
	void newMilestoneFallsBackToTheMilestoneList() throws Exception
	{
		HttpResponse<String> response = TestServer.get("/MileStoneAction.do?submitaction=NewMileStone&projectid=1", "administrator");
		assertEquals(200, response.statusCode());
		// The new-milestone action falls back to the list: the list's marker is present and the
		// add form's marker is absent.
		assertTrue(response.body().contains("MileStoneList"), response.body());
		assertFalse(response.body().contains("AddMileStone"), response.body());
	}

	@Test
	void behindItsLicenceCheckTheOldUiProjectAddWritesTheProjectWithItsCreatorAsMember() throws Exception
	{
		TestServer.get("/api/v3/project_statuses", "administrator");
		Map<String, String> params = Map.of("title", "Badge readers", "statusid", "1");
		// A proxy stands in for the servlet request. getParameterValues returns a one-element
		// array for title and statusid, and every other method, or any other parameter, returns
		// null.
		SDRequestWrapper request = new SDRequestWrapper((HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> "getParameterValues".equals(method.getName()) && params.containsKey(args[0]) ? new String[] { params.get(args[0]) } : null));
		ProjectForm form = new ProjectForm();
		// The thread's user id is set before the add, because the member asserted below is the
		// signed-in creator. It is cleared in finally so later tests on the same thread start
		// without it.
		MDHThreadLocal.setUserId(TestServer.userId("administrator"));
		try {
			// what ProjectUtil.addProject does once isUserPermittedTo("AddProject") has answered
			SDFormUtil.getInstance().loadEntityhtmlTOJForm(form, request, ProjectUtil.getInstance().getProjecthtmlTOJForm());
			ProjectUtil.getInstance().addProjectToDB(form, request);
		} finally {
			MDHThreadLocal.setUserId(null);
		}
		// The project id is read from the form after addProjectToDB, which has filled it in.
		JSONArray members = listBehindLicence("project_member", "/projects/" + form.getProjectid() + "/members", "members");
		assertEquals(List.of("administrator"), names(members, "user", "name"));
		assertEquals("Badge readers", members.getJSONObject(0).getJSONObject("project").getString("title"), members.toString());
	}

	@Test
	void behindTheLicenceAProjectFromATemplateGetsItsMembersMilestonesAndTasksAndItsGantt() throws Exception
	{
		// The first task template has an explicit Open status and the second has none. The later
		// check that a task without a template status opens as Open relies on this.
		String movers = add("/api/v3/task_templates", "task_template", "{\"name\":\"Book movers\",\"title\":\"Book movers\",\"status\":{\"name\":\"Open\"}}");
		String plan = add("/api/v3/task_templates", "task_template", "{\"name\":\"Draw plan\",\"title\":\"Draw the floor plan\"}");
		String template = add("/api/v3/project_templates", "project_template", "{\"name\":\"Office move\",\"title\":\"Office move\",\"description\":\"moving offices\"}");
		String path = "/api/v3/project_templates/" + template;
		// User 2 is added to the template as Project Manager; it reappears as the project's second
		// member.
		add(path + "/members", "member", "{\"user\":{\"id\":\"2\"},\"role\":{\"name\":\"Project Manager\"}}");
		String design = add(path + "/milestone_templates", "milestone_template", "{\"title\":\"Design\",\"index\":1}");
		// a template's tasks are added behind the project licence check of their handler
		addBehindLicence("project_task_template", path.substring(7) + "/task_templates", new JSONObject().put("task_template", new JSONObject().put("id", movers)));
		// The second task template goes under the Design milestone template; the first goes
		// directly on the project template.
		addBehindLicence("project_task_template", path.substring(7) + "/milestone_templates/" + design + "/task_templates", new JSONObject().put("task_template", new JSONObject().put("id", plan)));

		// the signed-in administrator, as the sign-in filter marks the thread of a call
		MDHThreadLocal.setUserId(TestServer.userId("administrator"));
		try {
			fromTemplateWithGantt(template);
		} finally {
			MDHThreadLocal.setUserId(null);
		}
	}

	private void fromTemplateWithGantt(String template) throws Exception
	{
		// Only a title and the template are given. The description, members, milestones and tasks
		// asserted next all come from the template.
		JSONObject project = addBehindLicence("project", "/projects", new JSONObject().put("title", "HQ move").put("template", new JSONObject().put("id", template)));
		assertEquals("moving offices", project.getJSONObject("project").getString("description"), "the template's fields");
		String projects = "/projects/" + project.getJSONObject("project").getString("id");

		JSONArray members = listBehindLicence("project_member", projects + "/members", "members");
		// The creator is listed first and the template's member second, which is why the role is
		// read at index 1.
		assertEquals(List.of("administrator", "technician"), names(members, "user", "name"));
		assertEquals("Project Manager", members.getJSONObject(1).getJSONObject("role").getString("name"));
		JSONArray milestones = listBehindLicence("milestone", projects + "/milestones", "milestones");
		assertEquals("Design", milestones.getJSONObject(0).getString("title"));
		JSONArray tasks = listBehindLicence("project_task", projects + "/tasks", "tasks");
		// The listing puts the milestone's task template, Draw plan, before the project template's
		// own, Book movers.
		assertEquals(List.of("Draw plan", "Book movers"), names(tasks, "template", "name"), "the project's and the milestone's task templates");
		assertEquals("Open", tasks.getJSONObject(0).getJSONObject("status").getString("name"), "a task template without a status opens its task");

		// a member holds his role in the project; without a project a user holds his default project role
		Long projectId = Long.valueOf(project.getJSONObject("project").getString("id"));
		// User 2, as a member, holds role 2 in this project. With no project, the administrator
		// falls back to role 1, which must also grant AddProject.
		assertEquals(Long.valueOf(2), PermissionUtil.getInstance().getUserProjectRole(2L, projectId));
		assertEquals(Long.valueOf(1), PermissionUtil.getInstance().getUserProjectRole(TestServer.userId("administrator"), null));
		assertTrue(PermissionUtil.getInstance().checkRoleTOPermisson(1L, "AddProject"));

		long now = System.currentTimeMillis();
		// A one-hour task: the end is the start plus 3,600,000 ms.
		JSONObject timed = new JSONObject().put("title", "Pack desks").put("scheduled_start_time", new JSONObject().put("value", now)).put("scheduled_end_time", new JSONObject().put("value", now + 3600000L));
		String task = addBehindLicence("project_task", projects + "/tasks", timed).getJSONObject("task").getString("id");
		GanttForm gantt = new GanttForm();
		gantt.setGantt_projectid(projectId.toString());
		String chart = GanttUtil.getInstance().getJsonForGantt(gantt).toString();
		// The chart's JSON maps the task id to an array that begins with start and end in
		// milliseconds. For example, with now=1000 the text must contain "<id>":[1000,3601000.
		assertTrue(chart.contains("\"" + task + "\":[" + now + "," + (now + 3600000L)), "the chart's bar of the scheduled task: " + chart);
	}

	@Test
	void behindTheLicenceAProjectsOwnerIsMailedAndAChangedOwnerMailsTheNewAndThePreviousOne() throws Exception
	{
		MailServer.get();
		String id;
		try (BehindTheLicence pm = new BehindTheLicence("administrator")) {
			// The owner is given by name, not id. The later update hands the project from the
			// technician to the administrator.
			JSONObject project = new JSONObject().put("title", "Data centre move").put("owner", new JSONObject().put("name", "technician"));
			id = idOf(addBehindLicence("project", "/projects", project), "project");
			JSONObject owner = new JSONObject().put("owner", new JSONObject().put("name", "administrator"));
			// The owner change runs in-process as the session's user id. It must mail the new
			// owner an assignment and the previous owner a reassignment.
			idOf(SDPAPIUtil.invokeUpdateAPI("project", Long.valueOf(id), "/projects/" + id, owner, pm.userId, true, false, true, true, null, false, false).er.getResultJSON(EntityOperation.UPDATE), "project");
		}
		mailed("Project " + id + " assigned to you", "technician", "The project " + id + " is now assigned");
		mailed("Project " + id + " assigned to you", "administrator", "The project " + id + " is now assigned");
		mailed("Project " + id + " reassigned", "technician", "The project " + id + " is no longer assigned");
	}

	@Test
	void behindTheLicenceAMilestonesOwnerIsMailedItIsAmongTheTasksMilestonesAndItsCloseIsMailedToTheProjectOwner() throws Exception
	{
		MailServer.get();
		String project;
		try (BehindTheLicence pm = new BehindTheLicence("administrator")) {
			JSONObject open = new JSONObject().put("name", "Open");
			// The administrator owns the project and the technician owns the milestone, so the
			// assignment and the close mails go to different users.
			project = idOf(addBehindLicence("project", "/projects", new JSONObject().put("title", "Cabling").put("status", open).put("owner", new JSONObject().put("name", "administrator"))), "project");
			String milestones = "/projects/" + project + "/milestones";
			JSONObject milestone = new JSONObject().put("title", "Patch panels").put("status", open).put("owner", new JSONObject().put("name", "technician"));
			String id = idOf(addBehindLicence("milestone", milestones, milestone), "milestone");
			JSONObject allowed = pm.call("GET", "/projects/" + project + "/tasks/_allowed_values/milestone", "{\"list_info\":{\"row_count\":10}}", true);
			// The allowed values for a task's milestone field must include the new milestone's id,
			// quoted as a string in the JSON.
			assertTrue(allowed.getJSONObject("allowed_values").getJSONArray("milestone").toString().contains("\"id\":\"" + id + "\""), allowed.toString());
			JSONObject listed = pm.call("GET", milestones, null, true).getJSONArray("milestones").getJSONObject(0);
			assertEquals(java.util.Set.of("id", "title"), listed.keySet(), "each listed milestone's view permission is licence-checked: its partial fields alone");
			JSONObject closed = new JSONObject().put("status", new JSONObject().put("name", "Closed"));
			// Closing the project's only milestone sends both the single-milestone close mail and
			// the all-milestones-closed mail to the project owner.
			idOf(SDPAPIUtil.invokeUpdateAPI("milestone", Long.valueOf(id), milestones + "/" + id, closed, pm.userId, true, false, true, true, null, false, false).er.getResultJSON(EntityOperation.UPDATE), "milestone");

			// added from a client, a milestone fires MilestoneAdd, whose custom triggers are read behind the project licence check: the add ends there
			JSONObject fromClient = pm.call("POST", milestones, new JSONObject().put("milestone", milestone.put("title", "Racks")).toString(), true);
			assertEquals(4000, statusCode(fromClient), fromClient.toString());
		}
		mailed("Milestone of project " + project + " assigned to you", "technician", "A milestone of the project " + project + " is now assigned");
		mailed("Milestone of project " + project + " closed", "administrator", "A milestone of the project " + project + " has been closed");
		mailed("All milestones of project " + project + " closed", "administrator", "All the milestones of the project " + project);
	}


	@Test
	void behindTheLicenceFilesUploadedToAProjectAndToAMilestoneAreListedAndKeptInTheProjectHistory() throws Exception
	{
		try (BehindTheLicence pm = new BehindTheLicence("administrator")) {
			JSONObject open = new JSONObject().put("name", "Open");
			// This project has no owner, and nothing in this test waits for mail.
			String id = idOf(addBehindLicence("project", "/projects", new JSONObject().put("title", "Floor plans").put("status", open)), "project");
			String project = "/projects/" + id;
			String milestone = project + "/milestones/" + idOf(addBehindLicence("milestone", project + "/milestones", new JSONObject().put("title", "Survey").put("status", open)), "milestone");
			// The project's file is uploaded before the milestone's. In the history, read newest
			// first, survey.txt is entry 0 and plan.txt is entry 1.
			pm.upload(project, "plan.txt");
			pm.upload(milestone, "survey.txt");
			assertEquals("plan.txt", pm.call("GET", project + "/attachments", null, true).getJSONArray("attachments").getJSONObject(0).getString("name"));
			assertEquals("survey.txt", pm.call("GET", milestone + "/attachments", null, true).getJSONArray("attachments").getJSONObject(0).getString("name"));

			JSONArray history = pm.call("GET", project + "/history", null, true).getJSONArray("history");
			assertEquals("Survey", history.getJSONObject(0).getJSONObject("milestone").getString("title"), history.toString());
			assertEquals(List.of("survey.txt", "plan.txt"), List.of(history.getJSONObject(0).getJSONArray("diff").getJSONObject(0).getString("current_value"),
					history.getJSONObject(1).getJSONArray("diff").getJSONObject(0).getString("current_value")));
			// as the project handler names them
			List<Object> operations = new ArrayList<>();
			// Reads the project's rows straight from the ProjectHistory table and collects each
			// row's OPERATION value.
			for (Iterator<?> rows = DataAccess.get("ProjectHistory", new Criteria(Column.getColumn("ProjectHistory", "PROJECTID"), Long.valueOf(id), 0)).getRows("ProjectHistory"); rows.hasNext();) {
				operations.add(((Row) rows.next()).get("OPERATION"));
			}
			// containsAll ignores order and any other operations, so only the two attachment
			// operations are required.
			assertTrue(operations.containsAll(List.of("ADD_ProjectAttachment", "ADD_MileStoneAttachment")), operations.toString());
		}
	}
}
