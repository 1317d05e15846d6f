/*
 * Exercises the on-premise to cloud migration. This covers the SetUpWizard.do actions (progress,
 * stop, cancel, pre-validation, credentials), the OAuth round trip through OauthServlet and a
 * CloudMigrationServer, and zipping and uploading entities. Most tests add records through the v3
 * API, start a CloudMigrationServer on a free port, and publish its URL as sdp.cloud.url. They
 * then call authorize and drive OPToODZipCreationTask and ZipUploader directly through migrate,
 * and check the imports and records the server received. Each such test ends in endRun inside a
 * finally block, so later tests start with no run going and no cloud URL set.
 */
package com.calvodex.servicedesk.jobs.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.optood.ZipUploader;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.form.OPtoODCoreConfig;
import com.calvodex.servicedesk.optood.handlers.EntityDataHandlerIfc;
import com.calvodex.servicedesk.optood.handlers.EntityMetaDataHandler;
import com.calvodex.servicedesk.optood.task.OPToODZipCreationTask;
import com.calvodex.servicedesk.optood.util.OPtoODConstants;
import com.calvodex.servicedesk.optood.util.ZipUtil;
import com.calvodex.servicedesk.start.TestServer;
import com.calvodex.standin.cloud.CloudMigrationServer;

/**
 * On-premise to cloud migration settings and control (SetUpWizard.do), the authorization
 * of the cloud account, and, behind the entities' licence check, the zip and upload of an entity's
 * records (with their sub-entities) to the cloud stand-in.
 */
class MigrationJobTest
{
	private static final String WIZARD = "/SetUpWizard.do";

	/**
	 * Reads migrationStatus from the JSON that getProgressDetails returns. The tests compare it
	 * only with values their own assertion messages name.
	 */
	private static int migrationStatus() throws Exception
	{
		return new JSONObject(TestServer.get(WIZARD + "?forwardTo=getProgressDetails", "administrator").body()).getInt("migrationStatus");
	}

	@Test
	void aMigrationNotRunningIsNotStoppedButCanBeCancelled() throws Exception
	{
		int before = migrationStatus();
		// Another test may already have cancelled a run, so both starting values are accepted.
		assertTrue(before == 0 || before == 6, "not running or cancelled: " + before);
		HttpResponse<String> stop = TestServer.get(WIZARD + "?forwardTo=stopMigration", "administrator");
		// Both wizard actions answer with a redirect (302) rather than a page. The status is read
		// again afterwards to see what actually changed.
		assertEquals(302, stop.statusCode());
		assertEquals(before, migrationStatus(), "a migration that does not run is not stopped");
		HttpResponse<String> cancel = TestServer.get(WIZARD + "?forwardTo=cancelMigration", "administrator");
		assertEquals(302, cancel.statusCode());
		assertTrue(cancel.headers().firstValue("Location").orElse("").contains("forwardTo=optood"));
		assertEquals(6, migrationStatus(), "cancelled");
	}

	@Test
	void preValidationOfTheSelectedEntitiesFindsNoFailures() throws Exception
	{
		HttpResponse<String> response = TestServer.get(WIZARD + "?forwardTo=getPreValidationInfo&entitySelection=1", "administrator");
		assertEquals(200, response.statusCode());
		assertFalse(new JSONObject(response.body()).getBoolean("hasPreValidationFailures"));
		// preValidateMigration replies with JSON whose host flag must be true.
		assertTrue(new JSONObject(TestServer.get(WIZARD + "?forwardTo=preValidateMigration", "administrator").body()).getBoolean("host"));
	}

	@Test
	void anUnknownDataCentreSavesNothingAndStartsNothing() throws Exception
	{
		int before = migrationStatus();
		// xx is not a data centre the action accepts. It answers 200 with an empty body and leaves
		// the status as it was read before.
		HttpResponse<String> response = TestServer.get(WIZARD + "?forwardTo=saveCredentials&sdpODDataCenter=xx&sdpODPortalName=p1&entitySelection=1", "administrator");
		assertEquals(200, response.statusCode());
		assertEquals("", response.body().trim());
		assertEquals(before, migrationStatus());
	}

	private static String location(HttpResponse<String> response)
	{
		return response.headers().firstValue("Location").orElse("");
	}

	/**
	 * Credentials of the cloud account saved, and the access the administrator grants at the accounts server taken back with its code,
	 * in his browser's session (with its cookie), to which the state is bound.
	 */
	private static void authorize() throws Exception
	{
		assertEquals(200, TestServer.get(WIZARD + "?forwardTo=saveCredentials&sdpODDataCenter=us&sdpODPortalName=p1&entitySelection=1&oauthClientId=1000.ABCDEF&oauthClientSecret=s3cret", "administrator").statusCode());
		// This cookie-keeping client plays the administrator's browser. The callback at the end
		// must come back on the same session cookies that the first request set.
		HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		// Basic credentials with user administrator and an empty password: the text
		// "administrator:" encoded in base64.
		String auth = "Basic " + Base64.getEncoder().encodeToString("administrator:".getBytes(StandardCharsets.UTF_8));
		// First hop: OauthServlet with module=opodmigration answers with a redirect whose Location
		// is the cloud server's authorize URL.
		String authorize = location(browser.send(HttpRequest.newBuilder(URI.create(TestServer.url("/servlet/OauthServlet?module=opodmigration"))).header("Authorization", auth).build(),
				HttpResponse.BodyHandlers.ofString()));
		// The authorize URL is fetched by a separate client with no cookies. Its redirect carries
		// the program's callback URL, which includes a /servlet/ path.
		String back = location(HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(authorize)).build(), HttpResponse.BodyHandlers.ofString()));
		// Only the part from /servlet/ onward is kept and resent to TestServer with the browser's
		// cookies. Success is a redirect ending at SetUpWizard.do?showFormPage=true.
		assertTrue(location(browser.send(HttpRequest.newBuilder(URI.create(TestServer.url(back.substring(back.indexOf("/servlet/"))))).header("Authorization", auth).build(),
				HttpResponse.BodyHandlers.ofString())).endsWith("/SetUpWizard.do?showFormPage=true"));
	}

	private static String add(String path, String key, String json) throws Exception
	{
		return add("technician", path, key, json);
	}

	private static String add(String user, String path, String key, String json) throws Exception
	{
		// Wraps the JSON under the key. For example, key note with {"description":"x"} sends
		// {"note":{"description":"x"}}. The new record's id is read back under the same key.
		String body = TestServer.post(path, user, "input_data=" + URLEncoder.encode("{\"" + key + "\":" + json + "}", StandardCharsets.UTF_8)).body();
		return new JSONObject(body).getJSONObject(key).getString("id");
	}

	/** Stops and cancels the run, and the cloud stand-in. */
	private static void endRun(CloudMigrationServer cloud) throws Exception
	{
		// The pause flag lives in the global config, so a pause left by this run would otherwise
		// carry over into later tests.
		GlobalConfigUtil.getInstance().updateGlobalConfigValue("isAlreadyPaused", "OPtoODMigration", "false");
		TestServer.get(WIZARD + "?forwardTo=stopMigration", "administrator");
		TestServer.get(WIZARD + "?forwardTo=cancelMigration", "administrator");
		// Cleared before the server stops, so later code no longer resolves the cloud address to a
		// server that is gone.
		System.clearProperty("sdp.cloud.url");
		cloud.stop();
	}

	/**
	 * A run to p1 of what was added since the time given, by the administrator, its entities reset as a new run's are: each is
	 * refused at its licence check, so the first zip creation marks them all done with none; behind the check, the entities
	 * named then resume as interrupted ones would, in one zip creation (in the order of their rows), and the upload schedule
	 * sends their zips and, on its next run, finds them imported.
	 */
	private static void migrate(long since, String... entities) throws Exception
	{
		// The reset core config is filled as for a new run: portal p1, the administrator as owner,
		// RUNNING, and a record window from since to now.
		OPtoODCoreConfig config = EntityMetaDataHandler.resetAndGetCoreConfig();
		config.setCloudPortalName("p1");
		config.setUserID(TestServer.userId("administrator"));
		config.setStartTime(System.currentTimeMillis());
		config.setMigrationStatus(OPtoODConstants.MigrationStatus.RUNNING);
		config.setBoundryToStart(since);
		config.setBoundryToEnd(System.currentTimeMillis());
		EntityMetaDataHandler.getInstance().resetEntityDetailsTable();
		EntityMetaDataHandler.getInstance().updateCoreConfig(config);
		// This first zip creation must come before the loop, because the loop's assertion of a
		// zero total for each named entity depends on it having run.
		new OPToODZipCreationTask().executeTask(null);
		for (String name : entities) {
			EntityDetailsForm entity = EntityMetaDataHandler.getInstance().getEntityByEntityName(name);
			assertEquals(0L, entity.getTotalCount(), name);
			// IN_PROGRESS is what lets the second zip creation take these entities up again.
			entity.setStatus(OPtoODConstants.EntityStatus.IN_PROGRESS);
			EntityMetaDataHandler.getInstance().updateEntityDetails(entity);
		}
		new OPToODZipCreationTask().executeTask(null);
		ZipUploader.getInstance().startZipUploading();
		ZipUploader.getInstance().startZipUploading();
	}

	@Test
	void requestsGoToTheCloudWithTheirNotesTasksWorklogsAndApprovals() throws Exception
	{
		// One millisecond earlier, so records stamped in the same millisecond as this read still
		// fall inside the run's window.
		long since = System.currentTimeMillis() - 1;
		for (int i = 1; i <= 2; i++) {
			String request = "/api/v3/requests/" + add("/api/v3/requests", "request", "{\"subject\":\"Move " + i + "\",\"requester\":{\"id\":\"3\"}}");
			add(request + "/notes", "note", "{\"description\":\"Backed up\"}");
			add(request + "/tasks", "task", "{\"title\":\"Copy files\"}");
			add(request + "/worklogs", "worklog", "{\"owner\":{\"id\":\"2\"},\"time_spent\":{\"hours\":\"1\",\"minutes\":\"0\"}}");
			// The approver is the administrator, by the user id TestServer reports.
			add(request + "/approval_levels", "approval_level", "{\"name\":\"Manager\",\"approvals\":[{\"approver\":{\"id\":\"" + TestServer.userId("administrator") + "\"}}]}");
		}
		// Port 0 lets the server take a free port. The client id, secret and portal match those
		// that authorize saves and the p1 that migrate targets.
		CloudMigrationServer cloud = CloudMigrationServer.start(0, "1000.ABCDEF", "s3cret", "p1");
		System.setProperty("sdp.cloud.url", cloud.getUrl());
		try
		{
			authorize();
			migrate(since, "request");
			// Worked count: each request brings 1 request, 1 note, 1 task, 1 worklog, 1 level and
			// 1 approval, which is 6. Two requests make 12 in the first import.
			assertEquals(12, cloud.getImports().get(0).getInt("entity_count"), "two requests, each with a note, a task, a worklog, a level and its approval");
			for (String entity : new String[] {"request", "request_note", "task", "worklog", "approval_level", "approval"}) {
				assertEquals(2, cloud.getRecords(entity).size(), entity);
			}
			// The first request record received is "Move 2", the request added last.
			assertEquals("Move 2", cloud.getRecords("request").get(0).getString("subject"));
			EntityDetailsForm migrated = EntityMetaDataHandler.getInstance().getEntityByEntityName("request");
			assertEquals(OPtoODConstants.EntityStatus.COMPLETED, migrated.getStatus());
			// The processed count covers the two requests only, not their sub-entities.
			assertEquals(2L, migrated.getProcessedCount());
		}
		finally
		{
			endRun(cloud);
		}
	}

	/** A file uploaded to the path as a user's upload does (the record's, or stored for an add or edit to name); its id. */
	private static String upload(String path, String fileName) throws Exception
	{
		// Returns the id of the first entry in the reply's attachments array.
		return new JSONObject(TestServer.upload("POST", path, "technician", fileName).body()).getJSONArray("attachments").getJSONObject(0).getString("id");
	}

	@Test
	void aRequestGoesToTheCloudWithItsResolutionsAndItsNotesAttachments() throws Exception
	{
		long since = System.currentTimeMillis() - 1;
		String request = "/api/v3/requests/" + add("/api/v3/requests", "request", "{\"subject\":\"Printer jams\",\"requester\":{\"id\":\"3\"}}");
		upload(request, "jam.txt");
		// Uploaded to the collection path rather than to the request, so the resolution update
		// below can name it by its id.
		String fix = upload("/api/v3/requests", "fix.txt");
		TestServer.put(request, "technician", "input_data=" + URLEncoder.encode("{\"request\":{\"resolution\":{\"content\":\"Cleaned\",\"resolution_attachments\":[{\"id\":\"" + fix + "\"}]}}}", StandardCharsets.UTF_8));
		add(request + "/notes", "note", "{\"description\":\"Called\",\"attachments\":[{\"id\":\"" + upload(request + "/notes", "call.txt") + "\"}]}");
		CloudMigrationServer cloud = CloudMigrationServer.start(0, "1000.ABCDEF", "s3cret", "p1");
		System.setProperty("sdp.cloud.url", cloud.getUrl());
		try
		{
			authorize();
			migrate(since, "request");
			// Worked count: 1 request plus 1 note plus 3 file lists (the request's, the note's and
			// the resolution's) is 5.
			assertEquals(5, cloud.getImports().get(0).getInt("entity_count"), "the request, its note and the lists of their three files");
		}
		finally
		{
			endRun(cloud);
		}
	}

	@Test
	void aRequestGoesToTheCloudWithItsChecklistAndItsOwnItem() throws Exception
	{
		long since = System.currentTimeMillis() - 1;
		String request = "/api/v3/requests/" + add("/api/v3/requests", "request", "{\"subject\":\"New joiner\",\"requester\":{\"id\":\"3\"}}");
		String checklist = request + "/checklists/" + add(request + "/checklists", "checklist", "{\"title\":\"Onboarding\"}");
		// an item of the checklist's own, not one of the checklist fields of the admin
		add(checklist + "/checklist_items", "checklist_item", "{\"name\":\"Badge number\",\"field_type\":\"Numeric\"}");
		CloudMigrationServer cloud = CloudMigrationServer.start(0, "1000.ABCDEF", "s3cret", "p1");
		System.setProperty("sdp.cloud.url", cloud.getUrl());
		try
		{
			authorize();
			migrate(since, "request");
			assertEquals(1, cloud.getRecords("checklist").size());
			// The item is read from the checklist record's checklistitems array, and its name from
			// the nested item object.
			JSONObject item = cloud.getRecords("checklist").get(0).getJSONArray("checklistitems").getJSONObject(0);
			assertEquals("Badge number", item.getJSONObject("item").getString("name"), item.toString());
		}
		finally
		{
			endRun(cloud);
		}
	}

	@Test
	void anArchivedRequestGoesToTheCloudWithItsWorklogs() throws Exception
	{
		long since = System.currentTimeMillis() - 1;
		// Its return value is ignored. It is called so the server is up before the database is
		// used directly.
		TestServer.url("/");
		// archived by a part of the program that is not in the code: its rows are written here
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement();
				PreparedStatement ps = con.prepareStatement("INSERT INTO Arc_WorkOrder (WORKORDERID, TITLE, REQUESTERID, STATUSNAME, CREATEDTIME) VALUES (880500, 'Old plotter', 3, 'Closed', ?)")) {
			// The creation time is one millisecond after since, which puts it inside the run's
			// window.
			ps.setLong(1, since + 1);
			ps.executeUpdate();
			// TIMESPENT is in milliseconds: 3600000 ms is one hour, which the cloud worklog shows
			// as hours "1".
			st.executeUpdate("INSERT INTO Arc_ChargesTable (CHARGEID, DESCRIPTION, TECHNICIANID, TIMESPENT) VALUES (880501, 'Replaced the pens', 2, 3600000)");
			// This link row ties the charge to the archived work order, so it travels as that
			// request's archive_worklog.
			st.executeUpdate("INSERT INTO Arc_WorkOrderToCharge (CHARGEID, WORKORDERID) VALUES (880501, 880500)");
		}
		CloudMigrationServer cloud = CloudMigrationServer.start(0, "1000.ABCDEF", "s3cret", "p1");
		System.setProperty("sdp.cloud.url", cloud.getUrl());
		try
		{
			authorize();
			migrate(since, "archive_request");
			assertEquals(1, cloud.getRecords("archive_request").size());
			JSONObject worklog = cloud.getRecords("archive_worklog").get(0);
			assertEquals("Replaced the pens", worklog.getString("description"), worklog.toString());
			assertEquals("1", worklog.getJSONObject("time_spent").getString("hours"));
		}
		finally
		{
			endRun(cloud);
		}
	}

	@Test
	void workstationsAndAssetsGoToTheCloudAndTheRunGoesOnToTheEntitiesAfterThem() throws Exception
	{
		long since = System.currentTimeMillis() - 1;
		for (int i = 1; i <= 2; i++) {
			add("administrator", "/api/v3/workstations", "workstation", "{\"name\":\"desk-pc-" + i + "\",\"org_serial_number\":\"SN-" + i + "\"}");
			add("administrator", "/api/v3/assets", "asset", "{\"name\":\"Projector " + i + "\"}");
		}
		add("/api/v3/requests", "request", "{\"subject\":\"Projector fails\",\"requester\":{\"name\":\"guest\"}}");
		CloudMigrationServer cloud = CloudMigrationServer.start(0, "1000.ABCDEF", "s3cret", "p1");
		System.setProperty("sdp.cloud.url", cloud.getUrl());
		try
		{
			authorize();
			// Asset and workstation are resumed together with request, so the single zip creation
			// must get past them to reach the requests.
			migrate(since, "asset", "workstation", "request");
			assertEquals(2, cloud.getRecords("workstation").size());
			// The record at index 1 carries SN-1, the workstation added first.
			assertEquals("SN-1", cloud.getRecords("workstation").get(1).getString("serial_number"));
			assertEquals(2, cloud.getRecords("asset").size());
			assertEquals(1, cloud.getRecords("request").size(), "the requests, after them");
		}
		finally
		{
			endRun(cloud);
		}
	}

	@Test
	void preValidationReportsUsersSharingAMailAddress() throws Exception
	{
		for (String name : new String[] {"Ann Lee", "Ann Leigh"}) {
			TestServer.post("/api/v3/users", "administrator", "input_data=" + URLEncoder.encode("{\"user\":{\"name\":\"" + name + "\",\"first_name\":\"Ann\",\"email_id\":\"ann@desk.example.com\"}}", StandardCharsets.UTF_8));
		}
		// behind the licence check of the user entity (getPreValidationInfo refuses each entity): its handler's findings
		EntityDetailsForm users = EntityMetaDataHandler.getInstance().getEntityByEntityName("user");
		// Findings come as a JSON array of objects, each with a message text.
		org.json.JSONArray found = EntityMetaDataHandler.getInstance().getInstanceOfEntity(users).getPreValidationResults();
		int duplicates = 0;
		for (int i = 0; i < found.length(); i++) {
			// Each finding whose message contains "duplicate" counts once. Two users sharing one
			// address give two such findings.
			duplicates += found.getJSONObject(i).getString("message").contains("duplicate") ? 1 : 0;
		}
		assertEquals(2, duplicates, found.toString());
	}

	@Test
	void aRunIsAuthorizedAtTheCloudAndUploadsAnEntitysRecords() throws Exception
	{
		CloudMigrationServer cloud = CloudMigrationServer.start(0, "1000.ABCDEF", "s3cret", "p1");
		System.setProperty("sdp.cloud.url", cloud.getUrl());
		try
		{
			authorize();
			// The reply must be exactly this JSON after trimming, not just contain the flag.
			assertEquals("{\"isVersionSupport\":true}", TestServer.get(WIZARD + "?forwardTo=getVersionInfo&sdpODDataCenter=us", "administrator").body().trim());
			assertTrue(TestServer.get(WIZARD + "?forwardTo=getPortalInfo&sdpODDataCenter=us", "administrator").body().contains("\"name\":\"p1\""));

			// behind the licence check of each entity: a run to portal p1, the modes zipped as the zip creation does
			OPtoODCoreConfig config = EntityMetaDataHandler.resetAndGetCoreConfig();
			config.setCloudPortalName("p1");
			config.setStartTime(System.currentTimeMillis());
			config.setMigrationStatus(OPtoODConstants.MigrationStatus.RUNNING);
			// Unlike in migrate, the window starts at 0, so every stored mode counts, and no user
			// id is set on the config.
			config.setBoundryToStart(0L);
			config.setBoundryToEnd(System.currentTimeMillis());
			EntityMetaDataHandler.getInstance().updateCoreConfig(config);
			// The entity with id 1 is the one zipped below under the name mode.
			EntityDetailsForm modes = EntityMetaDataHandler.getInstance().getEntityByEntityId(1L);
			EntityDataHandlerIfc handler = EntityMetaDataHandler.getInstance().getInstanceOfEntity(modes);
			// The total is taken from the handler before any batch is read.
			modes.setTotalCount(handler.getTotalCount());
			ZipUtil zip = new ZipUtil();
			zip.init();
			zip.setEntityId(1L);
			zip.setEntityName("mode");
			// getNextBatch is called until it returns an empty list. For each id, the form's
			// primary key is set first, because getData gets no id of its own.
			for(List<Long> batch = handler.getNextBatch(); !batch.isEmpty(); batch = handler.getNextBatch())
			{
				for(Long id : batch)
				{
					modes.setPrimaryKeyValue(id);
					JSONObject data = handler.getData(null);
					// response_status is removed so that only the record's own data goes into the
					// zip.
					data.remove("response_status");
					// Each record becomes its own file, named mode_<id>.json, for example
					// mode_3.json. The test fails at once if addDataToZip reports false.
					assertTrue(zip.addDataToZip("mode_" + id + ".json", data.toString().getBytes(StandardCharsets.UTF_8), true));
					zip.incrementCounter();
					// Kept at the latest id written, as the zip creation keeps it.
					modes.setLastProcessedID(id);
				}
			}
			zip.closeZip();
			// ZIP_CREATED is the state saved just before ZipUploader is called to send the zip.
			modes.setStatus(OPtoODConstants.EntityStatus.ZIP_CREATED);
			EntityMetaDataHandler.getInstance().updateEntityDetails(modes);

			// the upload schedule sends the zip, then on its next run finds the import completed
			ZipUploader.getInstance().startZipUploading();
			assertEquals(1, cloud.getImports().size());
			assertEquals(4, cloud.getImports().get(0).getInt("entity_count"), "the modes other than e-mail");
			ZipUploader.getInstance().startZipUploading();
			EntityDetailsForm migrated = EntityMetaDataHandler.getInstance().getEntityByEntityId(1L);
			assertEquals(OPtoODConstants.EntityStatus.COMPLETED, migrated.getStatus());
			assertEquals(4L, migrated.getProcessedCount());
		}
		finally
		{
			// Unlike endRun, this cleanup leaves the isAlreadyPaused flag untouched.
			TestServer.get(WIZARD + "?forwardTo=stopMigration", "administrator");
			TestServer.get(WIZARD + "?forwardTo=cancelMigration", "administrator");
			System.clearProperty("sdp.cloud.url");
			cloud.stop();
		}
	}
}
