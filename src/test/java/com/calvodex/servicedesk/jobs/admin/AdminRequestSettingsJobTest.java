/*
 * Drives the request-side admin endpoints of the v3 API end to end through TestServer, and checks
 * that each one accepts a valid body and refuses a bad one. Four small helpers carry every call.
 * input packs the JSON into one form parameter. post and get send it as the administrator and
 * parse the reply. statusCode pulls out the number the assertions compare. Some tests also read
 * tables such as AdminAuditHistory and ColumnAliases through DBUtilities, to check effects that
 * the API reply does not show. The tests rely on records that already exist on the shared server,
 * such as request template 1, impact 1 and the guest requester.
 */
package com.calvodex.servicedesk.jobs.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.jobs.change.BehindTheLicence;
import com.calvodex.servicedesk.start.TestServer;
import com.calvodex.servicedesk.template.request_templates.RequestTemplateAPIHandler;
import com.calvodex.servicedesk.template.request_templates.ServiceTemplateForm;

/**
 * The request-side admin parts of the v3 API (priority matrix, service SLAs, catalog
 * questions, resolution templates, preventive maintenance, checklists), each with a refusal.
 */
class AdminRequestSettingsJobTest
{
	/**
	 * Percent-encodes the whole JSON with UTF-8 so braces, quotes and spaces travel as one form
	 * value, spaces becoming "+". For example {"a":1} becomes input_data=%7B%22a%22%3A1%7D.
	 */
	private static String input(String json)
	{
		return "input_data=" + URLEncoder.encode(json, StandardCharsets.UTF_8);
	}

	/**
	 * Takes the code from the first entry of response_status.messages when that array is present,
	 * and from response_status itself otherwise. Callers therefore compare one number whichever
	 * shape the reply has. A reply without response_status throws JSONException, which fails the
	 * test.
	 */
	private static int statusCode(JSONObject result)
	{
		JSONObject status = result.getJSONObject("response_status");
		return status.has("messages") ? status.getJSONArray("messages").getJSONObject(0).getInt("status_code") : status.getInt("status_code");
	}

	/**
	 * Always sends as administrator. The body is parsed as JSON, so a reply that is not JSON fails
	 * with an exception rather than an assertion.
	 */
	private static JSONObject post(String path, String json) throws Exception
	{
		return new JSONObject(TestServer.post(path, "administrator", input(json)).body());
	}

	/**
	 * With json null no query string is added. Otherwise the encoded input_data follows "?", which
	 * is how list_info reaches the list endpoints.
	 */
	private static JSONObject get(String path, String json) throws Exception
	{
		return new JSONObject(TestServer.get(path + (json == null ? "" : "?" + input(json)), "administrator").body());
	}

	@Test
	void priorityMatrixCellsSetTheMatchingRequestsPriority() throws Exception
	{
		JSONObject cells = post("/api/v3/priority_matrices", "{\"priority_matrix\":[{\"impact\":{\"id\":\"1\"},\"urgency\":{\"id\":\"4\"},\"priority\":{\"id\":\"4\"}},"
				+ "{\"impact\":{\"id\":\"2\"},\"urgency\":{\"id\":\"3\"},\"priority\":{\"id\":\"3\"}}]}");
		assertEquals(2000, statusCode(cells), cells.toString());
		// A single cell as an object rather than an array, naming impact 999, must be refused with
		// 4001.
		assertEquals(4001, statusCode(post("/api/v3/priority_matrices", "{\"priority_matrix\":{\"impact\":{\"id\":\"999\"},\"urgency\":{\"id\":\"1\"},\"priority\":{\"id\":\"1\"}}}")));
		// a row of the matrix takes a cell for each urgency, once
		String cell = "{\"priority_matrix\":{\"impact\":{\"id\":\"1\"},\"urgency\":{\"id\":\"%s\"},\"priority\":{\"id\":\"4\"}}}";
		// Urgency 2 under impact 1 is new, so it is accepted.
		assertEquals(2000, statusCode(post("/api/v3/priority_matrices", String.format(cell, "2"))));
		assertEquals(4001, statusCode(post("/api/v3/priority_matrices", String.format(cell, "4"))));
		// At least three cells exist by now (1/4, 2/3, 1/2), so getting exactly one entry shows
		// that row_count limits the list.
		JSONArray listed = get("/api/v3/priority_matrices", "{\"list_info\":{\"row_count\":1}}").getJSONArray("priority_matrices");
		assertEquals(1, listed.length(), listed.toString());

		// a template whose form holds impact and urgency
		JSONObject layouts = get("/api/v2/request_templates/1", null).getJSONObject("request_templates");
		// Drills into the first section of the first layout. The fields array is shared with
		// layouts, so the additions on the next line are carried by layouts into the new template.
		JSONArray fields = layouts.getJSONArray("layouts").getJSONObject(0).getJSONArray("sections").getJSONObject(0).getJSONArray("fields");
		// JSONArray.put returns the array, so the two fields chain. Both sit on row 9, in columns
		// 1 and 2.
		fields.put(new JSONObject("{\"name\":\"impact\",\"position\":{\"row\":9,\"col\":1}}")).put(new JSONObject("{\"name\":\"urgency\",\"position\":{\"row\":9,\"col\":2}}"));
		JSONObject template = new JSONObject().put("name", "Impact and urgency form").put("is_service_template", false).put("show_to_requester", true)
				.put("request", new JSONObject("{\"subject\":\"s\",\"status\":{\"name\":\"Open\"}}")).put("layouts", layouts.getJSONArray("layouts"));
		// Sent raw because the v2 reply is only checked for the word success, not a status code.
		String added = TestServer.post("/api/v2/request_templates", "administrator", input(new JSONObject().put("request_templates", template).toString())).body();
		assertTrue(added.contains("success"), added);

		// Left unclosed so each request can append its own impact, urgency and optional priority,
		// then the closing braces.
		String request = "{\"request\":{\"subject\":\"Matrix\",\"template\":{\"name\":\"Impact and urgency form\"},\"requester\":{\"name\":\"guest\"},";
		JSONObject matched = post("/api/v3/requests", request + "\"impact\":{\"id\":\"1\"},\"urgency\":{\"id\":\"4\"}}}");
		assertEquals("High", matched.getJSONObject("request").getJSONObject("priority").getString("name"), matched.toString());
		// Impact 1 with urgency 1 matches no cell added here, and the priority given in the
		// request must come back as Low.
		JSONObject other = post("/api/v3/requests", request + "\"impact\":{\"id\":\"1\"},\"urgency\":{\"id\":\"1\"},\"priority\":{\"id\":\"1\"}}}");
		assertEquals("Low", other.getJSONObject("request").getJSONObject("priority").getString("name"), other.toString());

		// a cell is deleted by its impact (the path) and its urgency; the other cell of the impact stays
		JSONObject deleted = new JSONObject(TestServer.delete("/api/v3/priority_matrices/1?" + input("{\"priority_matrix\":{\"urgency\":{\"id\":\"4\"}}}"), "administrator").body());
		assertEquals(2000, statusCode(deleted), deleted.toString());
		String left = "";
		for (Object c : get("/api/v3/priority_matrices", "{\"list_info\":{\"row_count\":100}}").getJSONArray("priority_matrices")) {
			left += ((JSONObject) c).getJSONObject("impact").getString("id") + "/" + ((JSONObject) c).getJSONObject("urgency").getString("id") + " ";
		}
		assertTrue(left.contains("1/2 ") && !left.contains("1/4 "), left);
		// Finds the HISTORYID of an audit row whose operation is delete and whose entity is
		// priority_matrix. That id then keys the diff lookup.
		Object history = DBUtilities.getInstance().getResultObject("AdminAuditHistory", new Criteria(Column.getColumn("AdminAuditHistory", "OPERATION"), "delete", QueryConstants.EQUAL)
				.and(Column.getColumn("AdminAuditHistory", "ENTITY"), "priority_matrix", QueryConstants.EQUAL), "HISTORYID");
		// PREV_VALUE of that diff is the removed cell as JSON text. Its urgency id must be 4, the
		// one deleted above.
		String removed = DBUtilities.getInstance().getResultObject("AdminAuditHistoryDiff", new Criteria(Column.getColumn("AdminAuditHistoryDiff", "HISTORYID"), history, QueryConstants.EQUAL), "PREV_VALUE").toString();
		assertEquals("4", new JSONObject(removed).getJSONObject("urgency").getString("id"), removed);
	}

	@Test
	void resolutionTemplatesAreAddedAndListed() throws Exception
	{
		// The reply echoes the saved template, so its content can be compared without reading it
		// back.
		JSONObject added = post("/api/v3/resolution_templates", "{\"resolution_template\":{\"name\":\"Reboot\",\"content\":\"Restart and retry.\"}}");
		assertEquals("Restart and retry.", added.getJSONObject("resolution_template").getString("content"), added.toString());
		assertEquals(2000, statusCode(post("/api/v3/resolution_templates", "{\"resolution_template\":{\"name\":\"Reset password\",\"content\":\"From the directory.\"}}")));
		// A template without a name is refused with 4012.
		assertEquals(4012, statusCode(post("/api/v3/resolution_templates", "{\"resolution_template\":{\"content\":\"nameless\"}}")));
		// Listed without list_info. Both names are found by substring anywhere in the reply.
		String listed = get("/api/v3/resolution_templates", null).toString();
		assertTrue(listed.contains("Reboot") && listed.contains("From the directory."), listed);
	}

	@Test
	void theTechnicianWithoutRequestSettingsListsAddsAndEditsActiveResolutionTemplatesAlone() throws Exception
	{
		String template = "{\"resolution_template\":{\"name\":\"%s\",\"content\":\"%s\"}}";
		// Sent as technician, so this goes through TestServer directly; post always sends as
		// administrator.
		JSONObject added = new JSONObject(TestServer.post("/api/v3/resolution_templates", "technician", input(String.format(template, "Clear cache", "Clear it."))).body());
		assertEquals(2000, statusCode(added), added.toString());
		// The id from the add reply addresses the edit. Only content is sent, so the name stays
		// "Clear cache".
		String id = added.getJSONObject("resolution_template").getString("id");
		assertEquals(2000, statusCode(new JSONObject(TestServer.put("/api/v3/resolution_templates/" + id, "technician", input("{\"resolution_template\":{\"content\":\"Clear the browser cache.\"}}")).body())));
		String listed = TestServer.get("/api/v3/resolution_templates", "technician").body();
		assertTrue(listed.contains("Clear the browser cache."), listed);

		String inactive = post("/api/v3/resolution_templates", "{\"resolution_template\":{\"name\":\"Old fix\",\"inactive\":true}}").getJSONObject("resolution_template").getString("id");
		assertEquals(4002, statusCode(new JSONObject(TestServer.put("/api/v3/resolution_templates/" + inactive, "technician", input("{\"resolution_template\":{\"inactive\":false}}")).body())));
		assertEquals(4002, statusCode(new JSONObject(TestServer.post("/api/v3/resolution_templates", "technician", input("{\"resolution_template\":{\"name\":\"Hidden\",\"inactive\":true}}")).body())));
	}

	@Test
	void aServiceTemplateGetsTwoSlasAndUnlinkingTheDefaultClearsIt() throws Exception
	{
		// Only the ids of the two service SLAs are kept; they fill the second slot of the
		// association format.
		String first = post("/api/v3/slas", "{\"sla\":{\"name\":\"Service gold\",\"is_service_sla\":true}}").getJSONObject("sla").getString("id");
		String second = post("/api/v3/slas", "{\"sla\":{\"name\":\"Service silver\",\"is_service_sla\":true}}").getJSONObject("sla").getString("id");
		// The slots are the template id, the SLA id and is_default_sla. The last is unquoted, so
		// "true" or "false" lands as a JSON boolean.
		String association = "{\"service_template_sla_association\":{\"template\":{\"id\":\"%s\"},\"sla\":{\"id\":\"%s\"},\"is_default_sla\":%s}}";
		// an incident template takes no service SLA; service templates are made behind the ServiceCatalog licence
		assertEquals(4001, statusCode(post("/api/v3/service_template_sla_associations", String.format(association, "1", first, "true"))));
		String template;
		// try-with-resources closes in before any association is posted. in.userId becomes the
		// template's creator.
		try (BehindTheLicence in = new BehindTheLicence("administrator")) {
			ServiceTemplateForm form = new ServiceTemplateForm();
			form.setTempName("Laptop service");
			form.setTemplateType(true);
			form.setCreatedBy(in.userId);
			DataObject templateDO = ResourcesUtil.getInstance().constructDataObject();
			// saveorUpdateTemplateDetails fills templateDO from the form, and add stores it. The
			// new TEMPLATEID is then read from the RequestTemplate_List row of that same
			// DataObject.
			RequestTemplateAPIHandler.getInstance().saveorUpdateTemplateDetails(form, templateDO, true);
			ResourcesUtil.getInstance().add(templateDO);
			template = templateDO.getFirstValue("RequestTemplate_List", "TEMPLATEID").toString();
		}
		// Gold is the default SLA. Silver, on the next call, is linked to the same template
		// without being default.
		JSONObject gold = post("/api/v3/service_template_sla_associations", String.format(association, template, first, "true"));
		assertEquals(2000, statusCode(gold), gold.toString());
		assertEquals(2000, statusCode(post("/api/v3/service_template_sla_associations", String.format(association, template, second, "false"))));
		String goldId = gold.getJSONObject("service_template_sla_association").getString("id");
		assertTrue(gold.getJSONObject("service_template_sla_association").getBoolean("is_default_sla"));

		// Deletes the gold link by the association id from its add reply, not by the SLA id.
		assertEquals(2000, statusCode(new JSONObject(TestServer.delete("/api/v3/service_template_sla_associations/" + goldId, "administrator").body())));
		// The list is unfiltered. The count of 1 therefore covers every association on the server,
		// and the single survivor, silver, must not be marked default.
		JSONArray left = get("/api/v3/service_template_sla_associations", null).getJSONArray("service_template_sla_associations");
		assertEquals(1, left.length(), left.toString());
		assertEquals(false, left.getJSONObject(0).getBoolean("is_default_sla"), left.toString());
	}

	/**
	 * Adds a Single Line CHAR field to the checklist module through the servlet command addUdf,
	 * ignoring the reply. It then finds the field's COLUMNALIASESID by alias name in
	 * ColumnAliases, which is the id the checklist bodies use as udf_field.
	 */
	private static String checklistField(String name) throws Exception
	{
		TestServer.post("/servlet/HdClientUtilServlet", "administrator", "command=addUdf&Field_module=checklist&type=Single+Line&dataType=CHAR&aliasName=" + URLEncoder.encode(name, StandardCharsets.UTF_8));
		return DBUtilities.getInstance().getResultObject("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), name, QueryConstants.EQUAL), "COLUMNALIASESID").toString();
	}

	@Test
	void aChecklistWithTwoItemsIsLinkedToATemplateAndUnlinked() throws Exception
	{
		String backup = checklistField("Backup taken");
		String disk = checklistField("Disk wiped");
		// The slots are the field id and the order. The order is %d, so it lands as a JSON number.
		String item = "{\"udf_field\":{\"id\":\"%s\"},\"order\":%d}";
		// a request's own field is no checklist field
		assertEquals(4001, statusCode(post("/api/v3/checklists", "{\"checklist\":{\"title\":\"Wrong\",\"checklist_items\":[{\"udf_field\":{\"id\":\"1\"},\"order\":1}]}}")));
		// Created holding only the Backup taken field at order 1.
		JSONObject added = post("/api/v3/checklists", "{\"checklist\":{\"title\":\"Laptop return\",\"checklist_items\":[" + String.format(item, backup, 1) + "]}}");
		assertEquals(2000, statusCode(added), added.toString());
		String checklist = added.getJSONObject("checklist").getString("id");
		// Disk wiped is added through the item sub-resource, also at order 1. The listing must
		// then hold both, with Disk wiped first.
		assertEquals(2000, statusCode(post("/api/v3/checklists/" + checklist + "/checklist_items", "{\"checklist_item\":" + String.format(item, disk, 1) + "}")));
		JSONArray items = get("/api/v3/checklists/" + checklist + "/checklist_items", null).getJSONArray("checklist_items");
		assertEquals(2, items.length(), items.toString());
		assertEquals(disk, items.getJSONObject(0).getJSONObject("udf_field").getString("id"), items.toString());

		JSONObject linked = post("/api/v3/request_templates/1/checklists", "{\"template_checklist\":{\"checklist\":{\"id\":\"" + checklist + "\"},\"order\":1}}");
		assertEquals(2000, statusCode(linked), linked.toString());
		assertTrue(get("/api/v3/request_templates/1/checklists", null).toString().contains("Laptop return"));
		String link = linked.getJSONObject("template_checklist").getString("id");
		assertEquals(2000, statusCode(new JSONObject(TestServer.delete("/api/v3/request_templates/1/checklists/" + link, "administrator").body())));
		// After unlinking, template 1 must list no checklists at all.
		assertEquals(0, get("/api/v3/request_templates/1/checklists", null).getJSONArray("checklists").length());

		// deleting the fields that make up the checklist deletes it too
		String deleted = TestServer.post("/servlet/HdClientUtilServlet", "administrator", "command=deleteUDF&Field_module=checklist&columnAliasID=" + backup).body();
		assertTrue(deleted.contains("success"), deleted);
		TestServer.post("/servlet/HdClientUtilServlet", "administrator", "command=deleteUDF&Field_module=checklist&columnAliasID=" + disk);
		assertEquals(4007, statusCode(get("/api/v3/checklists/" + checklist, null)));
	}

	@Test
	void aMaintenanceIsSuspendedResumedAndGeneratesItsRequest() throws Exception
	{
		// The %s sits before the closing braces, so anything put there must begin with a comma.
		String maintenance = "{\"request_maintenance\":{\"subject\":\"Monthly backup check\",\"template\":{\"id\":\"1\"},\"requester\":{\"name\":\"guest\"}%s}}";
		// Without a scheduler the maintenance is refused with 4012.
		assertEquals(4012, statusCode(post("/api/v3/request_maintenances", String.format(maintenance, ""))));
		// start_time is epoch milliseconds sent as a string, one day ahead: 86400000 = 24 × 60 ×
		// 60 × 1000.
		JSONObject added = post("/api/v3/request_maintenances", String.format(maintenance, ",\"scheduler\":{\"start_time\":{\"value\":\"" + (System.currentTimeMillis() + 86400000L) + "\"}}"));
		assertEquals(2000, statusCode(added), added.toString());
		String id = added.getJSONObject("request_maintenance").getString("id");

		// suspend takes comments in its body. The reply's maintenancestate must read Suspended,
		// and enable with an empty body must read Active again.
		JSONObject suspended = new JSONObject(TestServer.put("/api/v3/request_maintenances/" + id + "/suspend", "administrator", input("{\"comments\":\"holidays\"}")).body());
		assertEquals("Suspended", suspended.getJSONObject("request_maintenance").getString("maintenancestate"), suspended.toString());
		JSONObject resumed = new JSONObject(TestServer.put("/api/v3/request_maintenances/" + id + "/enable", "administrator", input("{}")).body());
		assertEquals("Active", resumed.getJSONObject("request_maintenance").getString("maintenancestate"), resumed.toString());

		// generate_request is called directly, so the request is expected at once although the
		// schedule starts a day later.
		JSONObject generated = post("/api/v3/request_maintenances/" + id + "/generate_request", "{}");
		assertEquals(2000, statusCode(generated), generated.toString());
		// Searches by subject with row_count 100, then checks the subject anywhere in the reply.
		String requests = get("/api/v3/requests", "{\"list_info\":{\"row_count\":100,\"search_fields\":{\"subject\":\"Monthly backup check\"}}}").toString();
		assertTrue(requests.contains("Monthly backup check"), requests);
	}

	@Test
	void twoQuestionsAreAddedToAResourceSectionAndListed() throws Exception
	{
		// A question without a name is refused with 4012.
		assertEquals(4012, statusCode(post("/api/v3/questions", "{\"question\":{\"type\":\"text\"}}")));
		String ram = post("/api/v3/questions", "{\"question\":{\"name\":\"RAM size\",\"type\":\"text\"}}").getJSONObject("question").getString("id");
		String disk = post("/api/v3/questions", "{\"question\":{\"name\":\"Disk size\",\"type\":\"text\"}}").getJSONObject("question").getString("id");
		JSONObject section = post("/api/v3/resource_sections", "{\"resource_section\":{\"name\":\"Laptop specs\"}}");
		assertEquals(2000, statusCode(section), section.toString());
		// Question associations hang off the new section's own id.
		String path = "/api/v3/resource_sections/" + section.getJSONObject("resource_section").getString("id") + "/question_associations";
		// The row comes from the caller and the column is fixed at 1. RAM sits at row 1 and Disk
		// at row 2, so the listing must give Disk size second.
		String association = "{\"question_association\":{\"question\":{\"id\":\"%s\"},\"position\":{\"row\":%d,\"column\":1}}}";
		assertEquals(2000, statusCode(post(path, String.format(association, ram, 1))));
		assertEquals(2000, statusCode(post(path, String.format(association, disk, 2))));
		JSONArray listed = get(path, null).getJSONArray("question_associations");
		assertEquals(2, listed.length(), listed.toString());
		assertEquals("Disk size", listed.getJSONObject(1).getJSONObject("question").getString("name"), listed.toString());
	}
}
