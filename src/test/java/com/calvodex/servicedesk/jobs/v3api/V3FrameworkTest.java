/*
 * Checks v3 framework behaviour, mostly over HTTP and once by calling the framework in-process.
 * Each HTTP test creates its own task, workflow, template or request and reads it back to see what
 * was stored. The in-process test builds an APIRequest, installs it with APIContext.setAPIrequest
 * and calls the entity handler directly. It removes the request in a finally block, so the context
 * is cleared even when edit throws. The status helper reduces response_status to its first message
 * when there is one, so codes and messages are read the same way for successes and failures.
 */
package com.calvodex.servicedesk.jobs.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.servicedesk.start.TestServer;

/**
 * Rules of the v3 framework that the handlers rest on: a custom operation is authorized by the
 * handler's isAuthorized, a delete hands the deleted record to the entity's listeners, a
 * failure reads as its code's message, a record keeps the values of its additional fields, and an
 * edit given several records edits each.
 */
class V3FrameworkTest
{
	private static String input(String json)
	{
		// Puts the JSON, URL-encoded as UTF-8, into the input_data form field.
		return "input_data=" + URLEncoder.encode(json, StandardCharsets.UTF_8);
	}

	private static JSONObject status(HttpResponse<String> response)
	{
		JSONObject status = new JSONObject(response.body()).getJSONObject("response_status");
		// When response_status has a messages array, its first entry holds status_code and
		// message. Otherwise the status object itself is returned, so getInt("status_code") works
		// on both shapes.
		return status.has("messages") ? status.getJSONArray("messages").getJSONObject(0) : status;
	}

	@Test
	void requesterMayNotCloseATask() throws Exception
	{
		// A technician creates the task, so the later refusal is about the guest's role and not
		// about a missing record.
		String path = "/api/v3/tasks/" + new JSONObject(TestServer.post("/api/v3/tasks", "technician", input("{\"task\":{\"title\":\"Swap cables\"}}")).body())
				.getJSONObject("task").getString("id");
		// The close is sent with an empty body and must come back as 4002 with the message
		// Unauthorized. The fresh read then shows the task still Open, so the refused close wrote
		// nothing.
		HttpResponse<String> refused = TestServer.put(path + "/close", "guest", "");
		assertEquals(4002, status(refused).getInt("status_code"), refused.body());
		assertEquals("Unauthorized", status(refused).getString("message"));
		JSONObject task = new JSONObject(TestServer.get(path, "technician").body()).getJSONObject("task");
		assertEquals("Open", task.getJSONObject("status").getString("name"));
	}

	@Test
	void aTotalCountIsGivenUnderTheListName() throws Exception
	{
		TestServer.post("/api/v3/tasks", "technician", input("{\"task\":{\"title\":\"Count me\"}}"));
		// _total_count is an object keyed by the list name tasks. Adding one task first keeps the
		// count above zero even on an empty database.
		JSONObject count = new JSONObject(TestServer.get("/api/v3/tasks/_total_count", "technician").body());
		assertEquals(true, count.getJSONObject("_total_count").getLong("tasks") > 0, count.toString());
	}

	@Test
	void deletedWorkflowIsGone() throws Exception
	{
		// System.nanoTime in the name gives each run a different workflow name.
		JSONObject workflow = new JSONObject().put("name", "Short flow " + System.nanoTime()).put("module", new JSONObject().put("name", "request"));
		String path = "/api/v3/workflows/" + new JSONObject(TestServer.post("/api/v3/workflows", "administrator", input(new JSONObject().put("workflow", workflow).toString())).body())
				.getJSONObject("workflow").getString("id");
		HttpResponse<String> deleted = TestServer.delete(path, "administrator");
		// The delete answers 2000, and reading the same path afterwards answers 4007.
		assertEquals(2000, status(deleted).getInt("status_code"), deleted.body());
		assertEquals(4007, status(TestServer.get(path, "administrator")).getInt("status_code"));
	}

	@Test
	void anAdditionalFieldAddedByTheAdminIsKeptWithARequest() throws Exception
	{
		// Adds the field through the servlet form. Its column id is then looked up by alias in
		// ColumnAliases to build the key; for example, an id of 5 gives udf_sline_5.
		TestServer.post("/servlet/HdClientUtilServlet", "administrator", "command=addUdf&Field_module=request&aliasName=Badge+number&type=Single+Line&dataType=CHAR");
		String udf = "udf_sline_" + DBUtilities.getInstance().getResultObject("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), "Badge number", QueryConstants.EQUAL), "COLUMNALIASESID");
		// the field shows on a template's layout, as the template takes it
		JSONArray layouts = new JSONObject(TestServer.get("/api/v2/request_templates/1", "administrator").body()).getJSONObject("request_templates").getJSONArray("layouts");
		// The field is appended to the first section of template 1's first layout, at row 9 and
		// column 1. The new template takes these layouts, so the field becomes part of it.
		layouts.getJSONObject(0).getJSONArray("sections").getJSONObject(0).getJSONArray("fields").put(new JSONObject().put("name", udf).put("mandatory", false).put("requester_can_view", true).put("position", new JSONObject("{\"col\":1,\"col_size\":1,\"row\":9,\"row_size\":1}")));
		JSONObject template = new JSONObject().put("name", "Tagged").put("is_service_template", false).put("show_to_requester", true).put("request", new JSONObject("{\"subject\":\"Tag\",\"status\":{\"name\":\"Open\"}}")).put("layouts", layouts);
		String templateId = new JSONObject(TestServer.post("/api/v3/request_templates", "administrator", input(new JSONObject().put("request_template", template).toString())).body()).getJSONObject("request_template").get("id").toString();

		// The request names the new template and sets the field to AT-1, which the add reply must
		// already echo. After a PUT of AT-2, a fresh read must return AT-2.
		JSONObject added = new JSONObject(TestServer.post("/api/v3/requests", "administrator", input("{\"request\":{\"subject\":\"Tagged\",\"requester\":{\"name\":\"guest\"},\"template\":{\"id\":\"" + templateId + "\"},\"udf_fields\":{\"" + udf + "\":\"AT-1\"}}}")).body());
		String path = "/api/v3/requests/" + added.getJSONObject("request").getString("id");
		assertEquals("AT-1", added.getJSONObject("request").getJSONObject("udf_fields").getString(udf), added.toString());
		TestServer.put(path, "administrator", input("{\"request\":{\"udf_fields\":{\"" + udf + "\":\"AT-2\"}}}"));
		assertEquals("AT-2", new JSONObject(TestServer.get(path, "administrator").body()).getJSONObject("request").getJSONObject("udf_fields").getString(udf));
	}

	@Test
	void aDirectEditOfSeveralRecordsEditsEach() throws Exception
	{
		// as an operation edits the records it read (a downtime's copy of its scheduled times)
		Entity layout = Entity.getByName("room_layout");
		// items holds an id and a new name for each layout. It serves as the edit's input array
		// and also as the list of names expected afterwards.
		JSONArray items = new JSONArray();
		for (String name : new String[] { "Theatre", "Banquet" }) {
			String id = new JSONObject(TestServer.post("/api/v3/room_layouts", "administrator", input("{\"room_layout\":{\"name\":\"" + name + "\"}}")).body()).getJSONObject("room_layout").getString("id");
			items.put(new JSONObject().put("id", id).put("name", name + " style"));
		}
		// The ids array lists both records in the same order as items, so a single edit call is
		// handed several records.
		APIRequest edit = APIRequest.getInstance(new InputData(items, layout, new Long[] { items.getJSONObject(0).getLong("id"), items.getJSONObject(1).getLong("id") }), null, true, EntityOperation.UPDATE, false, TestServer.userId("administrator"));
		edit.er = new EntityOrRelationshipResponse("room_layout");
		APIContext.setAPIrequest(edit);
		try {
			((EntityHandler) EntityLocator.getEntityHandler(layout)).edit(edit);
		} finally {
			APIContext.removeAPIRequest();
		}
		// Each layout is read back over HTTP, and both must carry their new names, not just the
		// first.
		for (int i = 0; i < 2; i++) {
			JSONObject read = new JSONObject(TestServer.get("/api/v3/room_layouts/" + items.getJSONObject(i).getString("id"), "administrator").body()).getJSONObject("room_layout");
			assertEquals(items.getJSONObject(i).getString("name"), read.getString("name"));
		}
	}
}
