/*
 * Tests a project's link to a request and the rules on a project template's task templates,
 * members and dependencies. post sends form-encoded v3 calls as the administrator and returns the
 * parsed body unchecked, so each test asserts the status itself. addTaskTemplate and link add
 * task-template links in-process through SDPAPIUtil, past the project licence check.
 * templateWithMilestone returns two paths, the project template's and its milestone template's,
 * which the later calls extend with sub-paths.
 */
package com.calvodex.servicedesk.jobs.project;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.jobs.change.BehindTheLicence;
import com.calvodex.servicedesk.project.form.ProjectForm;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.calvodex.servicedesk.start.TestServer;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Projects: a project's requests and a project template's task templates, members and
 * task dependencies. The project licence check refuses users; behind it (in-process) a project
 * made from a request is linked to it both ways and a template's tasks are added under a
 * milestone. Template members and dependencies keep their rules over HTTP.
 */
class ProjectRequestsAndTemplatesJobTest
{
	private static JSONObject post(String path, String entity, String json) throws Exception
	{
		// Prefixes /api/v3 and wraps the JSON under the entity key, so callers pass bare paths,
		// the same form the in-process calls use.
		return new JSONObject(TestServer.post("/api/v3" + path, "administrator", "input_data=" + URLEncoder.encode("{\"" + entity + "\":" + json + "}", StandardCharsets.UTF_8)).body());
	}

	private static int statusCode(JSONObject result)
	{
		JSONObject status = result.getJSONObject("response_status");
		// When a messages array is present, its first entry's code takes precedence over the
		// top-level status_code.
		return status.has("messages") ? status.getJSONArray("messages").getJSONObject(0).getInt("status_code") : status.getInt("status_code");
	}

	/** A project template with a milestone template: their paths. */
	private static String[] templateWithMilestone(String name) throws Exception
	{
		// Returns paths, not ids. [0] is /project_templates/<id>, and [1] appends
		// /milestone_templates/<id> for a milestone template titled Moving day.
		String template = "/project_templates/" + post("/project_templates", "project_template", "{\"name\":\"" + name + "\",\"title\":\"" + name + "\"}").getJSONObject("project_template").getString("id");
		return new String[] { template, template + "/milestone_templates/" + post(template + "/milestone_templates", "milestone_template", "{\"title\":\"Moving day\"}").getJSONObject("milestone_template").getString("id") };
	}

	/** The template's task template added at the path, as its handler adds it once the project licence check has answered. */
	private static String addTaskTemplate(String path, String name) throws Exception
	{
		// A standalone task template is made over HTTP first, then linked under the given path.
		// The id returned is the link's, not the template's.
		String template = post("/task_templates", "task_template", "{\"name\":\"" + name + "\",\"title\":\"" + name + "\"}").getJSONObject("task_template").getString("id");
		JSONObject added = SDPAPIUtil.invokeAddAPI("project_task_template", path + "/task_templates", new JSONObject().put("task_template", new JSONObject().put("id", template)), TestServer.userId("administrator"), true, false, true, true, null, false, false).er.getResultJSON(EntityOperation.ADD);
		assertEquals(2000, statusCode(added), added.toString());
		return added.getJSONObject("task_template").getString("id");
	}

	@Test
	void behindTheLicenceAProjectMadeFromARequestIsLinkedToItBothWays() throws Exception
	{
		// The request is added over HTTP with a guest requester, and its id is read without
		// checking the status.
		String request = new JSONObject(TestServer.post("/api/v3/requests", "administrator", "input_data=" + URLEncoder.encode("{\"request\":{\"subject\":\"A room for the new team\",\"requester\":{\"name\":\"guest\"}}}", StandardCharsets.UTF_8)).body()).getJSONObject("request").getString("id");
		assertEquals(4002, statusCode(new JSONObject(TestServer.get("/api/v3/requests/" + request + "/projects", "administrator").body())), "users get the refusal");
		Map<String, String> params = Map.of("title", "Team room", "statusid", "1");
		// A proxy answers getParameterValues for title and statusid only; every other call returns
		// null.
		SDRequestWrapper form = new SDRequestWrapper((HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> "getParameterValues".equals(method.getName()) && params.containsKey(args[0]) ? new String[] { params.get(args[0]) } : null));
		try (BehindTheLicence pm = new BehindTheLicence("administrator")) {
			// what ProjectUtil.addProject does for a project made from a request, once its permission (licence) check has answered
			ProjectForm project = new ProjectForm();
			SDFormUtil.getInstance().loadEntityhtmlTOJForm(project, form, ProjectUtil.getInstance().getProjecthtmlTOJForm());
			ProjectUtil.getInstance().addProjectToDB(project, form);
			JSONArray link = new JSONArray().put(new JSONObject().put("request", new JSONObject().put("id", request)));
			// Bulk-adds the link from the project side. The two listings that follow check that it
			// shows from the project and from the request.
			SDPAPIUtil.invokeBulkAddAPI("project_request_association", "/projects/" + project.getProjectid() + "/requests", link, pm.userId, true, true, true, true, null, false, false);

			JSONArray requests = pm.call("GET", "/projects/" + project.getProjectid() + "/requests", null, true).getJSONArray("requests");
			assertEquals("A room for the new team", requests.getJSONObject(0).getJSONObject("request").getString("subject"), requests.toString());
			JSONArray projects = pm.call("GET", "/requests/" + request + "/projects", null, true).getJSONArray("projects");
			assertEquals("Team room", projects.getJSONObject(0).getJSONObject("project").getString("title"), projects.toString());
		}
	}

	@Test
	void behindTheLicenceAProjectTemplateGetsTwoTaskTemplatesUnderAMilestone() throws Exception
	{
		String[] paths = templateWithMilestone("Relocation");
		// Over HTTP the same add is refused with 4002, whatever the body holds.
		assertEquals(4002, statusCode(post(paths[1] + "/task_templates", "task_template", "{\"task_template\":{\"id\":\"1\"}}")), "users get the refusal");
		post("/task_templates", "task_template", "{\"name\":\"Hire movers\",\"title\":\"Hire movers\"}"); // template ids run ahead of the links' own
		// Both task templates go under the milestone template, in this order, which sets their
		// index.
		addTaskTemplate(paths[1], "Book the van");
		addTaskTemplate(paths[1], "Pack the desks");
		JSONArray listed = SDPAPIUtil.invokeListAPICall("project_task_template", new JSONObject(), paths[1] + "/task_templates", TestServer.userId("administrator"), true, false).er.getResultJSON(EntityOperation.GET).getJSONArray("task_templates");
		assertEquals(2, listed.length(), listed.toString());
		JSONObject second = listed.getJSONObject(1);
		// Book the van is listed first and Pack the desks second with index 2. The index is
		// compared through toString, so a number and a string both match "2".
		assertEquals(List.of("Pack the desks", "2", "Relocation", "Moving day"), List.of(second.getString("title"), second.get("index").toString(),
				second.getJSONObject("project_template").getString("name"), second.getJSONObject("milestone_template").getString("title")), "the linked template's fields, its place and both parents");
	}

	@Test
	void aTemplateMemberIsAddedOnceWithTheDefaultRoleAndADependencyLoopIsRefused() throws Exception
	{
		String[] paths = templateWithMilestone("Office refit");
		// No role is given, so the default Project Member role is asserted. Adding the same user
		// again returns 4008.
		JSONObject member = post(paths[0] + "/members", "member", "{\"user\":{\"id\":\"2\"}}");
		assertEquals("Project Member", member.getJSONObject("member").getJSONObject("role").getString("name"), member.toString());
		assertEquals(4008, statusCode(post(paths[0] + "/members", "member", "{\"user\":{\"id\":\"2\"}}")), "the same member twice");

		// One task template is linked on the project template itself and the other under its
		// milestone template; the dependency connects the two.
		String strip = addTaskTemplate(paths[0], "Strip the floor");
		String lay = addTaskTemplate(paths[1], "Lay the carpet");
		String dependencies = paths[0] + "/task_template_dependencies";
		// strip to lay is accepted. The reverse would close a loop, and lay to lay points at
		// itself; both return 4001.
		assertEquals(2000, statusCode(post(dependencies, "task_template_dependency", "{\"parent_task_template\":{\"id\":\"" + strip + "\"},\"child_task_template\":{\"id\":\"" + lay + "\"}}")));
		assertEquals(4001, statusCode(post(dependencies, "task_template_dependency", "{\"parent_task_template\":{\"id\":\"" + lay + "\"},\"child_task_template\":{\"id\":\"" + strip + "\"}}")), "a loop");
		assertEquals(4001, statusCode(post(dependencies, "task_template_dependency", "{\"parent_task_template\":{\"id\":\"" + lay + "\"},\"child_task_template\":{\"id\":\"" + lay + "\"}}")), "on itself");
	}

	private static JSONObject link(JSONObject input) throws Exception
	{
		// Posts to /project_task_templates with no parent in the path, so the parent comes from
		// the body as a milestone_template id or a project_template id.
		return SDPAPIUtil.invokeAddAPI("project_task_template", "/project_task_templates", input, TestServer.userId("administrator"), true, false, true, true, null, false, false).er.getResultJSON(EntityOperation.ADD);
	}

	@Test
	void behindTheLicenceAProjectSavedAsATemplateHasItsTaskTemplatesLinkedUnderItsMilestoneTemplateAndItself() throws Exception
	{
		String[] paths = templateWithMilestone("Server room");
		// substring(19) drops the 19-character "/project_templates/", leaving the id; for example,
		// /project_templates/7 gives 7. The milestone template id is whatever follows the last
		// slash.
		String[] ids = { paths[0].substring(19), paths[1].substring(paths[1].lastIndexOf('/') + 1) };
		// the links saving a project as a template adds (TaskTemplateUtil.associateTaskTemplates), once the project licence check has answered
		String rack = post("/task_templates", "task_template", "{\"name\":\"Rack the servers\",\"title\":\"Rack the servers\"}").getJSONObject("task_template").getString("id");
		String order = post("/task_templates", "task_template", "{\"name\":\"Order the racks\",\"title\":\"Order the racks\"}").getJSONObject("task_template").getString("id");
		JSONObject milestoneTemplate = new JSONObject().put("id", ids[1]), projectTemplate = new JSONObject().put("id", ids[0]);
		// One link for each parent kind succeeds. Repeating the project link gives 4008, and
		// naming both parents in one link gives 4001.
		assertEquals(2000, statusCode(link(new JSONObject().put("milestone_template", milestoneTemplate).put("task_template", new JSONObject().put("id", rack)))));
		assertEquals(2000, statusCode(link(new JSONObject().put("project_template", projectTemplate).put("task_template", new JSONObject().put("id", order)))));
		assertEquals(4008, statusCode(link(new JSONObject().put("project_template", projectTemplate).put("task_template", new JSONObject().put("id", order)))), "the same link twice");
		assertEquals(4001, statusCode(link(new JSONObject().put("project_template", projectTemplate).put("milestone_template", milestoneTemplate).put("task_template", new JSONObject().put("id", rack)))), "both parents");
		JSONArray milestone = SDPAPIUtil.invokeListAPICall("project_task_template", new JSONObject(), paths[1] + "/task_templates", TestServer.userId("administrator"), true, false).er.getResultJSON(EntityOperation.GET).getJSONArray("task_templates");
		// The task template linked under the milestone still reports Server room as its project
		// template.
		assertEquals(List.of("Rack the servers", "Server room"), List.of(milestone.getJSONObject(0).getString("title"), milestone.getJSONObject(0).getJSONObject("project_template").getString("name")), milestone.toString());
		JSONArray project = SDPAPIUtil.invokeListAPICall("project_task_template", new JSONObject(), paths[0] + "/task_templates", TestServer.userId("administrator"), true, false).er.getResultJSON(EntityOperation.GET).getJSONArray("task_templates");
		// The project template's list also holds the task template linked under its milestone. So
		// it has two entries, and the directly linked Order the racks comes second.
		assertEquals(2, project.length(), project.toString());
		assertEquals("Order the racks", project.getJSONObject(1).getString("title"), project.toString());
	}
}
