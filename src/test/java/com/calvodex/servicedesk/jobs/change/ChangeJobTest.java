package com.calvodex.servicedesk.jobs.change;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.mail.internet.MimeMessage;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.change.controller.ChangeListController;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.servicedesk.actionplugin.change.ChangeActionExecutor;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.change.ChangeWorkorderAssociationUtil;
import com.calvodex.servicedesk.change.api.SLAExecutor;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.approvals.CMApprovalUtil;
import com.calvodex.servicedesk.jobs.mail.MailServer;
import com.calvodex.servicedesk.start.TestServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

/**
 * Changes. The v3 change list, the change administration and the default change template
 * work; a new change passes the template checks but ends at the change licence check of the change
 * listener, and the old-UI screens, the change AJAX servlet, the change SLA servlet and the
 * approval link refuse, because the change module is not licensed. Behind that check (in-process,
 * {@link BehindTheLicence}) a change goes through its life cycle.
 */
class ChangeJobTest
{
	private static String input(String json)
	{
		return "input_data=" + URLEncoder.encode(json, StandardCharsets.UTF_8);
	}

	private static JSONObject json(HttpResponse<String> response)
	{
		return new JSONObject(response.body());
	}

	/** The default template's layouts as a new template is given them. */
	private static JSONArray templateLayouts() throws Exception
	{
		JSONArray layouts = json(TestServer.get("/api/v3/change_templates/1", "administrator")).getJSONObject("change_template").getJSONArray("layouts");
		JSONArray fields = layouts.getJSONObject(0).getJSONArray("sections").getJSONObject(0).getJSONArray("fields");
		for (int i = fields.length() - 1; i >= 0; i--) {
			JSONObject position = fields.getJSONObject(i).getJSONObject("position");
			if (position.getInt("col_size") == 0 || "attachments".equals(fields.getJSONObject(i).getString("name"))) {
				fields.remove(i); // shown on the form, not laid out in the template
				continue;
			}
			// the GET spreads a row over 12 columns (6 for a half); a template is given in its two columns
			position.put("col_size", position.getInt("col_size") / 6).put("col", "7".equals(position.getString("col")) ? "2" : position.getString("col"));
		}
		return layouts;
	}

	private static int statusCode(JSONObject result)
	{
		JSONObject status = result.getJSONObject("response_status");
		return status.has("messages") ? status.getJSONArray("messages").getJSONObject(0).getInt("status_code") : status.getInt("status_code");
	}

	@Test
	void adminAddsAStatusToAStageAndTheChangeListIsServed() throws Exception
	{
		// the stages are the code's own (each template lays out the fields of each by its name); their statuses are the admin's
		JSONObject status = json(TestServer.post("/api/v3/change_statuses", "administrator", input("{\"change_status\":{\"name\":\"Verifying\",\"stage\":{\"id\":7}}}")));
		assertEquals(2000, statusCode(status), status.toString());
		JSONObject read = json(TestServer.get("/api/v3/change_statuses/" + status.getJSONObject("change_status").getString("id"), "technician"));
		assertEquals("Review", read.getJSONObject("change_status").getJSONObject("stage").getString("internal_name"));

		JSONObject list = json(TestServer.get("/api/v3/changes", "technician"));
		assertEquals(2000, statusCode(list), list.toString());
		assertTrue(list.has("changes"));
	}

	@Test
	void onlyTheAdminChangesStagesAndTheRequesterSeesNoChanges() throws Exception
	{
		assertEquals(4002, statusCode(json(TestServer.post("/api/v3/change_stages", "technician", input("{\"change_stage\":{\"name\":\"Not allowed\"}}")))));
		assertEquals(4002, statusCode(json(TestServer.get("/api/v3/changes", "guest"))));
	}

	@Test
	void changeTypesClosureRulesAndCabsAreAddedAndReadAndSeededRolesAndStatusesKept() throws Exception
	{
		JSONObject type = json(TestServer.post("/api/v3/change_types", "administrator", input("{\"change_type\":{\"name\":\"Standard\",\"color\":\"#00ff00\",\"pre_approved\":true}}")));
		assertEquals(2000, statusCode(type), type.toString());
		assertTrue(json(TestServer.get("/api/v3/change_types/" + type.getJSONObject("change_type").getString("id"), "technician")).getJSONObject("change_type").getBoolean("pre_approved"));

		JSONObject rule = json(TestServer.post("/api/v3/change_closure_rules", "administrator", input("{\"change_closure_rule\":{\"column_name\":\"category\",\"display_name\":\"Category\",\"mandatory\":true,\"stage\":{\"id\":\"8\"}}}")));
		assertEquals(2000, statusCode(rule), rule.toString());
		assertEquals("Close", json(TestServer.get("/api/v3/change_closure_rules/" + rule.getJSONObject("change_closure_rule").getString("id"), "administrator")).getJSONObject("change_closure_rule").getJSONObject("stage").getString("name"));

		JSONObject cab = json(TestServer.post("/api/v3/cabs", "administrator", input("{\"cab\":{\"name\":\"Network CAB\",\"members\":[{\"id\":\"2\"}]}}")));
		assertEquals(2000, statusCode(cab), cab.toString());
		JSONObject member = json(TestServer.get("/api/v3/cabs/" + cab.getJSONObject("cab").getString("id"), "administrator")).getJSONObject("cab").getJSONArray("members").getJSONObject(0);
		assertEquals("technician", member.getJSONObject("user").getString("name"));

		JSONObject owner = json(TestServer.get("/api/v3/change_roles?" + input("{\"list_info\":{\"search_criteria\":{\"field\":\"internal_name\",\"condition\":\"is\",\"values\":[\"ChangeOwner\"]}}}"), "administrator"));
		assertEquals("change.change_owner", owner.getJSONArray("change_roles").getJSONObject(0).getString("xpath"));
		assertEquals(4002, statusCode(json(TestServer.delete("/api/v3/change_statuses/1", "administrator"))), "the Requested status of Submission stays");
		assertEquals(4002, statusCode(json(TestServer.post("/api/v3/change_types", "technician", input("{\"change_type\":{\"name\":\"Minor\"}}")))));
	}

	@Test
	void aChangeTemplateIsAddedWithTheDefaultOnesLayoutsAndRefusedWithoutLayouts() throws Exception
	{
		assertEquals(4001, statusCode(json(TestServer.post("/api/v3/change_templates", "administrator", input("{\"change_template\":{\"name\":\"No layout\"}}")))));
		JSONArray layouts = templateLayouts();
		JSONArray fields = layouts.getJSONObject(0).getJSONArray("sections").getJSONObject(0).getJSONArray("fields");
		JSONObject template = json(TestServer.post("/api/v3/change_templates", "administrator", input(new JSONObject().put("change_template", new JSONObject().put("name", "Emergency fix")
				.put("layouts", layouts).put("change", new JSONObject("{\"stage\":{\"id\":\"1\"},\"status\":{\"id\":\"1\"}}"))).toString())));
		assertEquals(2000, statusCode(template), template.toString());
		JSONObject read = json(TestServer.get("/api/v3/change_templates/" + template.getJSONObject("change_template").getString("id"), "technician")).getJSONObject("change_template");
		assertEquals("Requested", read.getJSONObject("change").getJSONObject("status").getString("name"));
		assertEquals(fields.length() + 3, read.getJSONArray("layouts").getJSONObject(0).getJSONArray("sections").getJSONObject(0).getJSONArray("fields").length(), "its fields, with attachments and the SLA ones");
		// a status without its stage is refused
		JSONObject noStage = json(TestServer.post("/api/v3/change_templates", "administrator", input(new JSONObject().put("change_template", new JSONObject().put("name", "Status alone")
				.put("layouts", layouts).put("change", new JSONObject("{\"status\":{\"id\":\"4\"}}"))).toString())));
		assertEquals(4001, statusCode(noStage), "a status with no stage belongs to none of the template: " + noStage);
	}

	@Test
	void deletingAChangeTemplateRemovesItsOwnFieldAndFormRulesAlone() throws Exception
	{
		JSONArray layouts = templateLayouts();
		String[] templates = new String[2];
		Long[] rules = new Long[2];
		for (int i = 0; i < 2; i++) {
			JSONObject template = json(TestServer.post("/api/v3/change_templates", "administrator", input(new JSONObject().put("change_template", new JSONObject().put("name", "Ruled " + i + " " + System.nanoTime())
					.put("layouts", layouts).put("change", new JSONObject("{\"stage\":{\"id\":\"1\"},\"status\":{\"id\":\"1\"}}"))).toString())));
			templates[i] = template.getJSONObject("change_template").getString("id");
			rules[i] = WOTemplateUtil.getInstance().saveRuleData(new JSONObject().put("name", "Rule of " + templates[i]).put("type", "1").put("RuleEvent", "onform_load"), templates[i], "CHANGE", "", null);
		}
		assertEquals(2000, statusCode(json(TestServer.delete("/api/v3/change_templates/" + templates[0], "administrator"))));
		assertNull(DBUtilities.getInstance().getResultObject("RULEDATA", new Criteria(Column.getColumn("RULEDATA", "RULEID"), rules[0], QueryConstants.EQUAL), "RULEID"));
		String kept = WOTemplateUtil.getInstance().getRulesObject("CHANGE", templates[1], null, null).toString();
		assertTrue(kept.contains("Rule of " + templates[1]), kept);
	}

	@Test
	void aTemplateLaysOutTheApproverRoleAndNamesItsTechnician() throws Exception
	{
		JSONArray layouts = templateLayouts();
		// the role layout holds the Change Approver (role 4, a technician's role)
		layouts.getJSONObject(1).getJSONArray("sections").getJSONObject(0).put("fields", new JSONArray("[{\"name\":\"4\",\"position\":{\"row\":\"1\",\"col\":\"1\",\"col_size\":1,\"row_size\":1}}]"));
		JSONObject change = new JSONObject("{\"stage\":{\"id\":\"1\"},\"status\":{\"id\":\"1\"},\"roles\":[{\"role\":{\"id\":\"4\"},\"user\":{\"id\":\"2\"}}]}");
		JSONObject template = json(TestServer.post("/api/v3/change_templates", "administrator", input(new JSONObject().put("change_template", new JSONObject().put("name", "Approved " + System.nanoTime())
				.put("layouts", layouts).put("change", change)).toString())));
		assertEquals(2000, statusCode(template), template.toString());
		assertEquals("roles.4", json(TestServer.get("/api/v3/change_templates/" + template.getJSONObject("change_template").getString("id"), "administrator")).getJSONObject("change_template")
				.getJSONArray("layouts").getJSONObject(1).getJSONArray("sections").getJSONObject(0).getJSONArray("fields").getJSONObject(0).getString("name"));
		// and it is edited with its layouts
		JSONObject edited = json(TestServer.put("/api/v3/change_templates/" + template.getJSONObject("change_template").getString("id"), "administrator", input(new JSONObject().put("change_template", new JSONObject().put("name", "Edited " + System.nanoTime())
				.put("layouts", layouts)).toString())));
		assertEquals(2000, statusCode(edited), edited.toString());

		// the template's group is no group of the role: its technician is still taken
		String group = json(TestServer.post("/api/v3/support_groups", "administrator", input("{\"support_group\":{\"name\":\"Approvers " + System.nanoTime() + "\",\"site\":{\"id\":\"1\"},\"technicians\":[{\"id\":\"2\"}]}}")))
				.getJSONObject("support_group").getString("id");
		JSONObject grouped = json(TestServer.post("/api/v3/change_templates", "administrator", input(new JSONObject().put("change_template", new JSONObject().put("name", "Approved in group " + System.nanoTime())
				.put("layouts", layouts).put("change", change.put("group", new JSONObject().put("id", group)))).toString())));
		assertEquals(2000, statusCode(grouped), grouped.toString());
	}

	@Test
	void behindTheLicenceATriggerNamingTheCabAddsNoApproverTwice() throws Exception
	{
		TestServer.post("/api/v3/cabs", "administrator", input("{\"cab\":{\"name\":\"Trigger CAB " + System.nanoTime() + "\",\"members\":[{\"id\":\"2\"}]}}"));
		try (BehindTheLicence cm = new BehindTheLicence("administrator")) {
			cm.call("POST", "/changes", "{\"change\":{\"title\":\"Swap the UPS\"}}");
			String id = cm.idOf("ChangeDetails", "CHANGEID", "TITLE", "Swap the UPS");
			cm.call("POST", "/changes/" + id + "/approval_levels", "{\"approval_level\":{\"name\":\"CAB\",\"stage\":{\"id\":\"3\"},\"approvals\":[{\"approver\":{\"id\":\"2\"}}]}}", true);
			// a custom trigger's answer setting the CAB role to the technician, already its approver
			JSONObject answer = new JSONObject().put("operations", new JSONArray().put(new JSONObject().put("operation_name", "UPDATE_ROLES")
					.put("input_data", new JSONObject("{\"change\":{\"roles\":[{\"id\":5,\"users\":[{\"id\":2}]}]}}"))));
			new ChangeActionExecutor("change").handleReturnOperation(Long.valueOf(id), answer, new ExecutorData(new HashMap(), new JSONObject(), new JSONObject(), new JSONObject()));
			List<Object> approvers = new ArrayList<>();
			CMApprovalUtil.getInstance().getApprovalsDOForEntity(Long.valueOf(id), "change").getRows("ApprovalDetails").forEachRemaining(row -> approvers.add(((Row) row).get("APPROVERID")));
			assertEquals("[2]", approvers.toString());
		}
	}

	@Test
	void behindTheLicenceAChangeSlaIsAddedWithItsEscalations() throws Exception
	{
		try (BehindTheLicence cm = new BehindTheLicence("administrator")) {
			// what the change SLA servlet does after its licence check
			SLAExecutor sla = new SLAExecutor(new ArrayList<>(List.of("changeSLA")));
			String twoDays = "{\"name\":\"Two days\",\"agreed_time\":{\"is_predefined\":true,\"days\":2,\"hours\":0,\"minutes\":0}";
			ServiceDeskException refused = assertThrows(ServiceDeskException.class, () -> sla.validateAndAdd((HashMap) new JSONObject("{\"changeSLA\":" + twoDays + "}}").toMap()));
			assertEquals("DATA_ERROR. Bad input : escalations", refused.getMessage());
			Map added = (Map) sla.validateAndAdd((HashMap) new JSONObject("{\"changeSLA\":" + twoDays + ",\"escalations\":[]}}").toMap()).get("changeSLA");
			assertEquals("Two days", added.get("name"));
			assertEquals("Two days", ((Map) sla.validateAndGet(new ArrayList<>(List.of((Long) added.get("id")))).get("changeSLA")).get("name"));
		}
	}

	@Test
	void theApproverGetsTheApprovalLinkByMailAndItOpensWithoutSignIn() throws Exception
	{
		GreenMail mail = MailServer.get();
		String id;
		try (BehindTheLicence cm = new BehindTheLicence("administrator")) {
			cm.call("POST", "/changes", "{\"change\":{\"title\":\"Renew certificates\"}}");
			id = cm.idOf("ChangeDetails", "CHANGEID", "TITLE", "Renew certificates");
			// the approval calls are authorized by the change's stage permissions, which begin with the licence check
			JSONObject level = cm.call("POST", "/changes/" + id + "/approval_levels", "{\"approval_level\":{\"name\":\"CAB review\",\"stage\":{\"id\":\"3\"},\"approvals\":[{\"approver\":{\"id\":\"2\"}}]}}", true);
			assertEquals("Approval", level.getJSONObject("approval_level").getJSONObject("stage").getString("name"), level.toString());
			String levelId = level.getJSONObject("approval_level").getString("id");
			JSONObject sent = cm.call("PUT", "/changes/" + id + "/approval_levels/" + levelId + "/approvals/send_notification", "{\"approval\":{}}", true);
			assertEquals(1, sent.getJSONObject("approval").getJSONArray("mail_sent_success_approvals").length(), sent.toString());
		}
		String link = null;
		for (int i = 0; i < 100 && link == null; i++) {
			for (MimeMessage m : mail.getReceivedMessages()) {
				Matcher href = Pattern.compile("href='[^']*(/sd/ChangeDetails.sd\\?CHANGEID=" + id + "&[^']*)'").matcher(GreenMailUtil.getBody(m));
				if (m.getAllRecipients() != null && "technician@localhost".equals(m.getAllRecipients()[0].toString()) && href.find()) {
					link = href.group(1).replace("&amp;", "&");
				}
			}
			Thread.sleep(100);
		}
		assertNotNull(link, "the approval mail with its link");
		String key = link.replaceAll(".*KEY=([0-9a-f]+).*", "$1");
		assertTrue(link.contains("mode=takeAction") && link.contains("USERID=2"), link);
		HttpResponse<String> page = TestServer.get(link, null);
		assertTrue(page.body().contains("Change license error"), "the link reaches the change page without sign-in, which refuses at its licence check: " + page.body());
		assertEquals(401, TestServer.get(link.replace("KEY=" + key, ""), null).statusCode(), "no key, no page");
		// what the page checks behind its licence check: the key is the approver's own
		assertTrue(AccessTheChange.getInstance().checkKeyWithUserid(key, "2", id));
		assertEquals(false, AccessTheChange.getInstance().checkKeyWithUserid(key, String.valueOf(TestServer.userId("administrator")), id));
	}

	@Test
	void behindTheLicenceTheChangeListViewReadsTheChanges() throws Exception
	{
		try (BehindTheLicence cm = new BehindTheLicence("administrator")) {
			cm.call("POST", "/changes", "{\"change\":{\"title\":\"Move the data centre\"}}");
			DataObject view = DataAccess.get("ACTableViewConfig", new Criteria(Column.getColumn("ACTableViewConfig", "NAME"), "ChangeListView", 0));
			// the list view's controller refuses at its licence check (ListView.do); behind it, it reads the view's custom view
			SelectQuery query = new ChangeListController().getSelectQuery(view.getFirstValue("ACTableViewConfig", "CVNAME"), null);
			query.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "TITLE"), "Move the data centre", 0));
			assertEquals("Move the data centre", DataAccess.get(query).getFirstValue("ChangeDetails", "TITLE"));
		}
	}

	@Test
	void behindTheLicenceTheChangeChartCountsTheChangesOfEachStage() throws Exception
	{
		try (BehindTheLicence cm = new BehindTheLicence("administrator")) {
			cm.call("POST", "/changes", "{\"change\":{\"title\":\"Chart the stages\"}}");
			String id = cm.idOf("ChangeDetails", "CHANGEID", "TITLE", "Chart the stages");
			// what the change chart asks after its licence check (AccessTheChange.getCVModelForChart)
			CVTableModelImpl chart = ChangeManagementUtil.getInstance().getCVModelForChart("change", "stage", new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), Long.valueOf(id), 0), null, null);
			assertEquals(1, chart.getRowCount());
			assertEquals("Submission", chart.getValueAt(0, 0), "grouped by its stage, not by its status Requested");
		}
	}

	@Test
	void behindTheLicenceTheStatusScreenGetsAStatusWithItsNotification() throws Exception
	{
		try (BehindTheLicence cm = new BehindTheLicence("administrator")) {
			// what the change AJAX servlet's getStatusInfo reads after its licence check
			Map requested = (Map) AccessTheChange.getInstance().getAllStageVsStatusDetails().get("1_1");
			assertEquals("Requested", requested.get("currentstatusdispname"));
			assertTrue(AccessTheChange.getInstance().getStatusDetailsAsMap("1", true).get("notifSubject").toString().contains("$CHANGEID"));
		}
	}

	@Test
	void unlicensedChangeModuleRefusesTheOldScreensServletsAndApprovalLink() throws Exception
	{
		for (String screen : new String[] { "/Change.do?CHANGEID=1&mode=takeAction&approval_id=1", "/ChangeTemplate.do", "/ChangeConfiguration.do" }) {
			HttpResponse<String> page = TestServer.get(screen, "administrator");
			assertTrue(page.body().contains("Change license error"), screen + ": " + page.body());
		}
		JSONObject ajax = json(TestServer.post("/servlet/CmClientUtilServlet", "administrator", "command=getStatus"));
		assertEquals("failure", ajax.getString("status"));
		assertEquals("Change license error", ajax.getString("msg"));

		JSONObject sla = json(TestServer.get("/servlet/SLAAPIServlet?get=ChangeSLAConfig", "administrator"));
		assertEquals("Failure", sla.getString("status"));
		assertEquals("Change license error", sla.getString("message"));
	}

	@Test
	void theDefaultTemplateGivesTheSubmissionLayoutAndTheStartingStageAndStatus() throws Exception
	{
		JSONObject template = json(TestServer.get("/api/v3/change_templates/1", "technician")).getJSONObject("change_template");
		assertTrue(template.getBoolean("is_default"));
		assertEquals("Submission", template.getJSONObject("change").getJSONObject("stage").getString("internal_name"));
		assertEquals("Requested", template.getJSONObject("change").getJSONObject("status").getString("name"));
		JSONObject submission = template.getJSONArray("layouts").getJSONObject(0);
		assertEquals("Submission", submission.getString("name"));
		JSONObject title = submission.getJSONArray("sections").getJSONObject(0).getJSONArray("fields").getJSONObject(0);
		assertEquals("title", title.getString("name"));
		assertTrue(title.getBoolean("mandatory"));
	}

	@Test
	void aNewChangeEndsAtTheChangeLicenceCheckAndIsNotKept() throws Exception
	{
		JSONObject added = json(TestServer.post("/api/v3/changes", "administrator", input("{\"change\":{\"title\":\"Unlicensed change\"}}")));
		assertEquals("failed", added.getJSONObject("response_status").getString("status"));
		assertEquals(4000, statusCode(added), added.toString());
		assertTrue(!TestServer.get("/api/v3/changes", "administrator").body().contains("Unlicensed change"));
	}

	@Test
	void aTemplateAddedWithTheDefaultLayoutKeepsItsStartingStageAndStatus() throws Exception
	{
		JSONObject template = json(TestServer.get("/api/v3/change_templates/1", "technician")).getJSONObject("change_template");
		org.json.JSONArray layouts = template.getJSONArray("layouts");
		for (Object layout : layouts) {
			for (Object section : ((JSONObject) layout).getJSONArray("sections")) {
				org.json.JSONArray fields = new org.json.JSONArray();
				for (Object f : ((JSONObject) section).getJSONArray("fields")) {
					JSONObject position = ((JSONObject) f).getJSONObject("position");
					position.put("col_size", position.getInt("col_size") == 12 ? 2 : 1); // as the layout is given, in columns
					if (!((JSONObject) f).getString("name").matches("attachments|sla|sla_violation")) {
						fields.put(f);
					}
				}
				((JSONObject) section).put("fields", fields);
			}
		}
		JSONObject change = new JSONObject().put("stage", new JSONObject().put("id", "1")).put("status", new JSONObject().put("id", "1"));
		JSONObject input = new JSONObject().put("name", "Patch night").put("is_default", false).put("is_emergency", false).put("layouts", layouts).put("change", change);
		JSONObject added = json(TestServer.post("/api/v3/change_templates", "administrator", input(new JSONObject().put("change_template", input).toString())));
		assertEquals("Requested", added.getJSONObject("change_template").getJSONObject("change").getJSONObject("status").getString("name"), added.toString());
	}

	@Test
	void behindTheCheckTheStatusesOfEachStageAreListed() throws Exception
	{
		TestServer.get("/api/v3/changes", "technician");
		// what CmClientUtilServlet's status list shows once its change licence check passes
		java.util.Map<?, ?> requested = (java.util.Map<?, ?>) com.calvodex.servicedesk.change.admin.ChangeWFConfigUtil.getInstance().getAllStageVsStatusDetails().get("1_1");
		assertEquals("Requested", requested.get("currentstatusname"));
		assertEquals("Submission", requested.get("currentstagename"));
	}

	@Test
	void aFieldTheTemplateLeavesOutIsRefused() throws Exception
	{
		JSONObject added = json(TestServer.post("/api/v3/changes", "administrator", input("{\"change\":{\"title\":\"Emergency\",\"emergency\":true}}")));
		assertEquals(4011, statusCode(added), added.toString());
	}

	@Test
	void behindTheLicenceAChangeIsMovedAssignedNotedAndClosed() throws Exception
	{
		try (BehindTheLicence cm = new BehindTheLicence("administrator")) {
			Exception refusal = assertThrows(Exception.class, () -> RequestActionExecutionUtil.getInstance().isActionTriggerEnabled("change"));
			assertEquals("License Error : Change module is not enabled", refusal.getMessage());
			assertEquals(4000, statusCode(cm.call("POST", "/changes", "{\"change\":{\"title\":\"Upgrade the mail server\"}}")), "the add ends at that check");
			String id = cm.idOf("ChangeDetails", "CHANGEID", "TITLE", "Upgrade the mail server");
			assertEquals("[1, 1, 1]", stored(id, "WFSTAGEID", "WFSTATUSID", "TEMPLATEID"), "Submission, Requested, the default template");

			// an edit is authorized by the change's stage permissions, which begin with the licence check: it starts after them
			cm.call("PUT", "/changes/" + id, "{\"change\":{\"stage\":{\"id\":\"2\"},\"status\":{\"id\":\"4\"}}}", true);
			cm.call("PUT", "/changes/" + id, "{\"change\":{\"change_owner\":{\"id\":\"" + TestServer.userId("technician") + "\"}}}", true);
			assertEquals("[2, 4, " + TestServer.userId("technician") + "]", stored(id, "WFSTAGEID", "WFSTATUSID", "TECHNICIANID"), "Planning, In Progress, owned by the technician");
			cm.call("PUT", "/changes/" + id, "{\"change\":{\"change_owner\":{\"id\":\"" + TestServer.userId("administrator") + "\"}}}", true);
			assertEquals(TestServer.userId("administrator"), cm.call("GET", "/changes/" + id, null, true).getJSONObject("change").getJSONObject("change_owner").getLong("id"), "the new owner");

			cm.call("POST", "/changes/" + id + "/notes", "{\"note\":{\"description\":\"CAB on Friday\"}}", true);
			assertEquals("CAB on Friday", cm.call("GET", "/changes/" + id + "/notes", null, true).getJSONArray("notes").getJSONObject(0).getString("description"));
			assertEquals("[true]", stored(id, "NOTESPRESENT"), "the note listener marks the change");

			cm.call("PUT", "/changes/" + id, "{\"change\":{\"stage\":{\"id\":\"8\"},\"status\":{\"id\":\"22\"},\"comment\":\"Done\"}}", true);
			assertEquals("[8, 22]", stored(id, "WFSTAGEID", "WFSTATUSID"), "Close, Completed");
		}
	}

	@Test
	void behindTheLicenceAChangeIsLinkedToAProblemAndARequestThenTrashedAndDeleted() throws Exception
	{
		String request = json(TestServer.post("/api/v3/requests", "administrator", input("{\"request\":{\"subject\":\"Mail is slow\",\"requester\":{\"name\":\"guest\"}}}"))).getJSONObject("request").getString("id");
		try (BehindTheLicence cm = new BehindTheLicence("administrator")) {
			cm.call("POST", "/changes", "{\"change\":{\"title\":\"Replace the core switch\"}}");
			String id = cm.idOf("ChangeDetails", "CHANGEID", "TITLE", "Replace the core switch");
			String problem = cm.call("POST", "/problems", "{\"problem\":{\"title\":\"Switch drops packets\"}}").getJSONObject("problem").getString("id");

			cm.call("POST", "/changes/" + id + "/problems", "{\"problems\":[{\"problem\":{\"id\":\"" + problem + "\"}}]}", true);
			assertEquals(problem, cm.call("GET", "/changes/" + id + "/problems", null, true).getJSONArray("problems").getJSONObject(0).getString("id"));
			// what the change AJAX servlet does after its licence check and the user's permission
			ChangeWorkorderAssociationUtil.getInstance().associateIncidentsToChange(id, new String[] { request }, cm.userId, null);
			assertEquals(request, cm.call("GET", "/changes/" + id + "/initiated_by_requests", null, true).getJSONArray("initiated_by_requests").getJSONObject(0).getString("id"));

			assertEquals(4017, statusCode(cm.call("DELETE", "/changes/" + id, null)), "a change is trashed before it is deleted");
			cm.call("PUT", "/changes/" + id + "/move_to_trash", null, true); // no input: associated projects stay
			assertTrue(!"[null]".equals(stored(id, "DELETEDTIME")), "trashed");
			assertEquals(2000, statusCode(cm.call("DELETE", "/changes/" + id, null, true)));
			assertEquals(4007, statusCode(cm.call("GET", "/changes/" + id, null)));
		}
	}

	@Test
	void behindTheLicenceAChangeIsTrashedWithAnInputThatNamesNoProjects() throws Exception
	{
		try (BehindTheLicence cm = new BehindTheLicence("administrator")) {
			cm.call("POST", "/changes", "{\"change\":{\"title\":\"Retire the fax server\"}}");
			String id = cm.idOf("ChangeDetails", "CHANGEID", "TITLE", "Retire the fax server");
			cm.call("PUT", "/changes/" + id + "/move_to_trash", "{}", true); // an input without cancel_associated_projects
			assertTrue(!"[null]".equals(stored(id, "DELETEDTIME")), "trashed");
		}
	}

	@Test
	void behindTheLicenceAChangeIsWrittenWithItsPlansAndCopiedWithThem() throws Exception
	{
		try (BehindTheLicence cm = new BehindTheLicence("administrator")) {
			cm.call("POST", "/changes", "{\"change\":{\"title\":\"Move the mail store\"}}");
			String id = cm.idOf("ChangeDetails", "CHANGEID", "TITLE", "Move the mail store");
			JSONObject change = cm.call("GET", "/changes/" + id, null, true).getJSONObject("change");
			for (String plan : new String[] { "roll_out_plan", "back_out_plan", "impact_details", "checklist" }) {
				assertEquals(plan, change.getJSONObject(plan).getString("name"), change.toString());
			}
			String rollOut = change.getJSONObject("roll_out_plan").getString("id");
			cm.call("PUT", "/changes/" + id + "/descriptive_fields/" + rollOut, "{\"change_descriptive_field\":{\"description\":\"Switch over at night\"}}", true);

			// the copy's add ends at the licence check of the change listener, as any change's add
			assertEquals(4000, statusCode(cm.call("POST", "/changes/" + id + "/copy", null, true)));
			DataObject plans = DataAccess.get("ChangeDescriptiveField", new Criteria(Column.getColumn("ChangeDescriptiveField", "CONTENT"), "Switch over at night", 0));
			List<Object> changes = new ArrayList<>();
			plans.getRows("ChangeDescriptiveField").forEachRemaining(row -> changes.add(((Row) row).get("CHANGEID")));
			assertEquals(2, changes.size(), "the copy has the roll-out plan too");
			assertEquals("[Move the mail store]", stored(changes.get(1).toString(), "TITLE"));
		}
	}

	@Test
	void behindTheLicenceAChangeApprovalSentApprovedAndRejectedIsInTheChangeHistory() throws Exception
	{
		String id;
		String approvals;
		JSONArray sent;
		try (BehindTheLicence cm = new BehindTheLicence("administrator")) {
			cm.call("POST", "/changes", "{\"change\":{\"title\":\"Rotate the keys\"}}");
			id = cm.idOf("ChangeDetails", "CHANGEID", "TITLE", "Rotate the keys");
			JSONObject level = cm.call("POST", "/changes/" + id + "/approval_levels", "{\"approval_level\":{\"name\":\"CAB\",\"stage\":{\"id\":\"3\"},\"approvals\":[{\"approver\":{\"id\":\"2\"}},{\"approver\":{\"id\":\"" + cm.userId + "\"}}]}}", true);
			approvals = "/changes/" + id + "/approval_levels/" + level.getJSONObject("approval_level").getString("id") + "/approvals";
			sent = cm.call("PUT", approvals + "/send_notification", "{\"approval\":{}}", true).getJSONObject("approval").getJSONArray("mail_sent_success_approvals");
			assertEquals("Approved", cm.call("PUT", approvals + "/" + sent.get(1) + "/approve", "{\"approval\":{}}", true).getJSONObject("approval").getJSONObject("status").getString("name"));
		}
		try (BehindTheLicence technician = new BehindTheLicence("technician")) {
			assertEquals("Denied", technician.call("PUT", approvals + "/" + sent.get(0) + "/reject", "{\"approval\":{}}", true).getJSONObject("approval").getJSONObject("status").getString("name"));
		}
		try (BehindTheLicence cm = new BehindTheLicence("administrator")) {
			// the listener's rows of the approvals sent, read back with their approvers
			List<String> approvers = new ArrayList<>();
			JSONArray history = cm.call("GET", "/changes/" + id + "/history", null, true).getJSONArray("history");
			for (int i = 0; i < history.length(); i++) {
				JSONObject row = history.getJSONObject(i);
				if ("change_approval_notification_sent".equals(row.getJSONObject("operation").getString("name"))) {
					approvers.add(row.getJSONArray("diff").getJSONObject(1).getJSONObject("current_value").getString("name"));
				}
			}
			assertEquals(List.of("administrator", "technician"), approvers, history.toString());
		}
	}

	@Test
	void behindTheLicenceAFileUploadedToAChangeAttachmentFieldIsKeptThereAndInTheChangeHistory() throws Exception
	{
		File file = File.createTempFile("uat", ".txt");
		Files.writeString(file.toPath(), "all passed");
		List<Object> files = List.of(new UploadedFileItem(null, "uat.txt", file, null));
		String field;
		try (BehindTheLicence cm = new BehindTheLicence("administrator")) {
			cm.call("POST", "/changes", "{\"change\":{\"title\":\"Test the backups\"}}");
			String id = cm.idOf("ChangeDetails", "CHANGEID", "TITLE", "Test the backups");
			field = "/changes/" + id + "/attachment_fields/" + cm.call("GET", "/changes/" + id + "/attachment_fields", null, true).getJSONArray("attachment_fields").getJSONObject(0).getString("id");
			// the multipart call's files, as the sign-in filter leaves them on the request
			SecurityUtil.setCurrentRequest((HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
					(proxy, method, args) -> "getAttribute".equals(method.getName()) && "MULTIPART_FORM_REQUEST".equals(args[0]) ? files : null));
			try {
				cm.call("POST", field + "/upload", null, true);
			} finally {
				SecurityUtil.setCurrentRequest(null);
			}
			JSONObject read = cm.call("GET", field, null, true).getJSONObject("attachment_field");
			assertTrue(read.getBoolean("has_attachments"), read.toString());
			assertEquals("uat.txt", read.getJSONArray("attachments").getJSONObject(0).getString("name"));
			JSONObject added = cm.call("GET", "/changes/" + id + "/history", null, true).getJSONArray("history").getJSONObject(0);
			assertEquals("attachment_add", added.getJSONObject("operation").getString("name"), added.toString());
			assertEquals("uat.txt", added.getJSONArray("diff").getJSONObject(0).getString("current_value"));
		}
		assertEquals(4002, statusCode(json(TestServer.get("/api/v3" + field + "/attachments", "administrator"))), "the change's permissions begin with the licence check");
	}

	/** The stored values of the change's columns, as a list ("[2, 4]"); what the change's GET shows depends on stage permissions that begin with the licence check. */
	private static String stored(String id, String... columns) throws Exception
	{
		Row change = DataAccess.get("ChangeDetails", new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), Long.valueOf(id), 0)).getRow("ChangeDetails");
		List<Object> values = new ArrayList<>();
		for (String column : columns) {
			values.add(change.get(column));
		}
		return values.toString();
	}
}
