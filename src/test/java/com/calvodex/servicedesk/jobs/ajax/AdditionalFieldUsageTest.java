/*
 * Checks that a request additional field referenced by a business rule cannot be deleted while the
 * rule exists. The test first creates the field through the HdClientUtil servlet. It then reads
 * the field's alias id from the ColumnAliases table, because the rule's criteria name the field by
 * that id. It creates a rule through the v3 API and tries the delete twice: before and after
 * removing the rule.
 */
package com.calvodex.servicedesk.jobs.ajax;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.servicedesk.start.TestServer;

/** A request additional field that a business rule uses cannot be deleted until the rule goes. */
class AdditionalFieldUsageTest
{
	/**
	 * Both the add and the two delete commands go to this one servlet, which picks the action from
	 * the command parameter.
	 */
	private static final String SERVLET = "/servlet/HdClientUtilServlet";

	private static String enc(String value)
	{
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/**
	 * Posts as administrator and trims the answer before parsing, so that whitespace around the
	 * JSON cannot break the parse.
	 */
	private static JSONObject post(String form) throws Exception
	{
		return new JSONObject(TestServer.post(SERVLET, "administrator", form).body().trim());
	}

	@Test
	void fieldUsedInARuleIsKeptUntilTheRuleIsDeleted() throws Exception
	{
		assertEquals("success", post("command=addUdf&Field_module=request&aliasName=" + enc("Rack Slot") + "&type=" + enc("Single Line") + "&dataType=CHAR&description=slot").getString("status"));
		// The alias id is looked up by its name, "Rack Slot", and is then used both in the rule's
		// criteria and in the delete form as columnAliasID.
		Long aliasId = DBUtilities.getInstance().getResultObject("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), "Rack Slot", QueryConstants.EQUAL), "COLUMNALIASESID");
		// The criteria field is built as "udf_sline_" plus the alias id, so for alias id 7 the
		// rule tests udf_fields.udf_sline_7 against "A1".
		JSONObject rule = new JSONObject().put("name", "Rack slot rule").put("module_type", "incident_request")
				.put("criteria", new JSONArray().put(new JSONObject().put("field", "udf_fields.udf_sline_" + aliasId).put("condition", "is").put("values", new JSONArray().put("A1"))))
				.put("events", new JSONArray().put("created"))
				.put("actions", new JSONArray().put(new JSONObject().put("name", "Set priority").put("type", "field_update")
						.put("field_update", new JSONArray().put(new JSONObject().put("name", "priority").put("value", "Low")))));
		String ruleId = new JSONObject(TestServer.post("/api/v3/request_business_rules", "administrator", "input_data=" + enc(new JSONObject().put("request_business_rule", rule).toString())).body())
				.getJSONObject("request_business_rule").getString("id");

		// While the rule still references the field, the delete answers failure with the
		// admin.rules.field.used message instead of removing it.
		JSONObject refused = post("command=deleteUDF&Field_module=request&columnAliasID=" + aliasId);
		assertEquals("failure", refused.getString("status"));
		assertEquals("admin.rules.field.used", refused.getString("message"));

		// Only after the rule is deleted does the same delete command succeed.
		TestServer.delete("/api/v3/request_business_rules/" + ruleId, "administrator");
		assertEquals("success", post("command=deleteUDF&Field_module=request&columnAliasID=" + aliasId).getString("status"));
	}
}
