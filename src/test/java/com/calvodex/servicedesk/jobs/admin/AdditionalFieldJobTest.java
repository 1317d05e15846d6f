/*
 * Drives the additional-field API through TestServer as different users. The tests check the
 * status codes of refused requests, the closure-form entry made for a problem field, the reuse of
 * a deleted field's column, and the round trip of field values on a task and on a release created
 * from a template. The helpers wrap a JSON under its entity key, send it as a URL-encoded
 * input_data form body, and read the status code from either place a response may carry it.
 */
package com.calvodex.servicedesk.jobs.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.servicedesk.jobs.change.BehindTheLicence;
import com.calvodex.servicedesk.start.TestServer;

/** Additional fields of each module at /api/v3/udf_fields, allowed and followed up by the module's UDF agent. */
class AdditionalFieldJobTest
{
	private static JSONObject post(String path, String user, String entity, JSONObject json) throws Exception
	{
		// The JSON is nested under the entity key, for example {"udf_field": {...}}, because that
		// is the input shape the endpoints read.
		return new JSONObject(TestServer.post(path, user, "input_data=" + URLEncoder.encode(new JSONObject().put(entity, json).toString(), StandardCharsets.UTF_8)).body());
	}

	private static JSONObject field(String user, String module, String label) throws Exception
	{
		// Every field the tests add is Single Line. Only the label, the module and the acting user
		// vary.
		return post("/api/v3/udf_fields", user, "udf_field", new JSONObject().put("display_name", label).put("field_type", "Single Line").put("module", new JSONObject().put("name", module)));
	}

	private static int statusCode(JSONObject result)
	{
		JSONObject status = result.getJSONObject("response_status");
		// When the response has a messages array, the code is taken from its first message.
		// Otherwise it comes from response_status itself.
		return status.has("messages") ? status.getJSONArray("messages").getJSONObject(0).getInt("status_code") : status.getInt("status_code");
	}

	@Test
	void aProjectFieldIsRefusedByItsAgentAndAProblemFieldGetsItsClosureFormEntry() throws Exception
	{
		// The technician is refused with 4002 before the licence is looked at. The administrator
		// then gets 7001 for the unlicensed Projects module, and 4001 for a module name that does
		// not exist.
		assertEquals(4002, statusCode(field("technician", "project", "Budget code")), "only administrators change fields");
		assertEquals(7001, statusCode(field("administrator", "project", "Budget code")), "the Projects module is not licensed");
		assertEquals(4001, statusCode(field("administrator", "nowhere", "Budget code")));

		JSONObject problemField = field("administrator", "problem", "Root cause area").getJSONObject("udf_field");
		// The new problem field must have a Form_Customizer row on the CloseProblem_Man form under
		// its column name. Any CUSTOMIZER_ID read back proves the row exists.
		assertNotNull(DBUtilities.getInstance().getResultObject("Form_Customizer", new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), "CloseProblem_Man", QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), problemField.getString("column_name"), QueryConstants.EQUAL)), "CUSTOMIZER_ID"));
	}

	@Test
	void aFieldAddedAfterADeletedOneDoesNotShowTheDeletedFieldsValues() throws Exception
	{
		JSONObject deleted = field("administrator", "task", "Desk").getJSONObject("udf_field");
		// The task stores "D-7" in the column of the field about to be deleted.
		String task = post("/api/v3/tasks", "administrator", "task", new JSONObject().put("title", "Label the desk").put("udf_fields", new JSONObject().put(deleted.getString("name"), "D-7")))
				.getJSONObject("task").getString("id");
		TestServer.delete("/api/v3/udf_fields/" + deleted.getString("id"), "administrator");
		JSONObject added = field("administrator", "task", "Floor").getJSONObject("udf_field");
		// The new field must take the freed column, otherwise the check below would not test
		// anything.
		assertEquals(deleted.getString("column_name"), added.getString("column_name"), "the deleted field's column is taken again");
		JSONObject fields = new JSONObject(TestServer.get("/api/v3/tasks/" + task, "administrator").body()).getJSONObject("task").getJSONObject("udf_fields");
		// The task's value under the new field must be null, which proves that "D-7" was cleared
		// from the column when the old field was deleted.
		assertTrue(fields.isNull(added.getString("name")), fields.toString());
	}

	@Test
	void aTaskFieldAndAReleaseFieldAreGivenToATaskAndARelease() throws Exception
	{
		String taskField = field("administrator", "task", "Room").getJSONObject("udf_field").getString("name");
		JSONObject task = post("/api/v3/tasks", "administrator", "task", new JSONObject().put("title", "Move the printer").put("udf_fields", new JSONObject().put(taskField, "B-204")));
		assertEquals("B-204", new JSONObject(TestServer.get("/api/v3/tasks/" + task.getJSONObject("task").getString("id"), "administrator").body())
				.getJSONObject("task").getJSONObject("udf_fields").getString(taskField), task.toString());
		// The field list is filtered to the task module through an input_data query parameter, and
		// it must include the new field's name.
		assertTrue(new JSONObject(TestServer.get("/api/v3/udf_fields?input_data=" + URLEncoder.encode("{\"module\":{\"name\":\"task\"}}", StandardCharsets.UTF_8), "administrator").body())
				.getJSONArray("udf_fields").toString().contains(taskField));

		String releaseField = field("administrator", "release", "Rollout wave").getJSONObject("udf_field").getString("name");
		// Three layouts: general with stage, status and comment; submission, tied to stage 1,
		// which places the new release field; and role with three role fields. The new field must
		// sit in a layout for a release from this template to take it.
		String layouts = "[{\"name\":\"general\",\"sections\":[{\"fields\":[{\"name\":\"stage\",\"mandatory\":true},{\"name\":\"status\",\"mandatory\":true},{\"name\":\"comment\"}]}]},"
				+ "{\"name\":\"submission\",\"stage\":{\"id\":\"1\"},\"sections\":[{\"fields\":[{\"name\":\"title\",\"mandatory\":true,\"position\":{\"col_size\":12}},{\"name\":\"description\",\"position\":{\"col_size\":12}},"
				+ "{\"name\":\"site\"},{\"name\":\"created_time\"},{\"name\":\"completed_time\"},{\"name\":\"" + releaseField + "\"}]}]},"
				+ "{\"name\":\"role\",\"sections\":[{\"fields\":[{\"name\":\"roles.1\"},{\"name\":\"roles.2\"},{\"name\":\"roles.3\"}]}]}]";
		// The template's default release values give the stage, the status and one role
		// assignment.
		JSONObject template = post("/api/v3/release_templates", "administrator", "release_template", new JSONObject().put("name", "Waves")
				.put("release", new JSONObject("{\"stage\":{\"name\":\"Submission\"},\"status\":{\"id\":\"1\"},\"roles\":[{\"role\":{\"id\":\"3\"},\"user\":{\"id\":\"2\"}}]}"))
				.put("layouts", new org.json.JSONArray(layouts)));
		JSONObject release = post("/api/v3/releases", "administrator", "release", new JSONObject().put("title", "Q1 rollout")
				.put("template", new JSONObject().put("id", template.getJSONObject("release_template").getString("id"))).put("udf_fields", new JSONObject().put(releaseField, "Wave 2")));
		String id = release.getJSONObject("release").getString("id");
		// reading a release is behind the release licence check
		try (BehindTheLicence desk = new BehindTheLicence("administrator")) {
			assertEquals("Wave 2", desk.call("GET", "/releases/" + id, null, true).getJSONObject("release").getJSONObject("udf_fields").getString(releaseField));
		}
	}
}
