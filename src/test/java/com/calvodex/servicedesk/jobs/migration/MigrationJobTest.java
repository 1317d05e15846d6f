package com.calvodex.servicedesk.jobs.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.optood.ZipUploader;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.form.OPtoODCoreConfig;
import com.calvodex.servicedesk.optood.handlers.EntityDataHandlerIfc;
import com.calvodex.servicedesk.optood.handlers.EntityMetaDataHandler;
import com.calvodex.servicedesk.optood.util.OPtoODConstants;
import com.calvodex.servicedesk.optood.util.ZipUtil;
import com.calvodex.servicedesk.start.TestServer;
import com.calvodex.standin.cloud.CloudMigrationServer;

/**
 * Job 21: on-premise to cloud migration settings and control (SetUpWizard.do), the authorization
 * of the cloud account, and, behind the entities' licence check, the zip and upload of an entity's
 * records to the cloud stand-in.
 */
class MigrationJobTest
{
	private static final String WIZARD = "/SetUpWizard.do";

	private static int migrationStatus() throws Exception
	{
		return new JSONObject(TestServer.get(WIZARD + "?forwardTo=getProgressDetails", "administrator").body()).getInt("migrationStatus");
	}

	@Test
	void aMigrationNotRunningIsNotStoppedButCanBeCancelled() throws Exception
	{
		int before = migrationStatus();
		assertTrue(before == 0 || before == 6, "not running or cancelled: " + before);
		HttpResponse<String> stop = TestServer.get(WIZARD + "?forwardTo=stopMigration", "administrator");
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
		assertTrue(new JSONObject(TestServer.get(WIZARD + "?forwardTo=preValidateMigration", "administrator").body()).getBoolean("host"));
	}

	@Test
	void anUnknownDataCentreSavesNothingAndStartsNothing() throws Exception
	{
		int before = migrationStatus();
		HttpResponse<String> response = TestServer.get(WIZARD + "?forwardTo=saveCredentials&sdpODDataCenter=xx&sdpODPortalName=p1&entitySelection=1", "administrator");
		assertEquals(200, response.statusCode());
		assertEquals("", response.body().trim());
		assertEquals(before, migrationStatus());
	}

	private static String location(HttpResponse<String> response)
	{
		return response.headers().firstValue("Location").orElse("");
	}

	@Test
	void aRunIsAuthorizedAtTheCloudAndUploadsAnEntitysRecords() throws Exception
	{
		CloudMigrationServer cloud = CloudMigrationServer.start(0, "1000.ABCDEF", "s3cret", "p1");
		System.setProperty("sdp.cloud.url", cloud.getUrl());
		try
		{
			assertEquals(200, TestServer.get(WIZARD + "?forwardTo=saveCredentials&sdpODDataCenter=us&sdpODPortalName=p1&entitySelection=1&oauthClientId=1000.ABCDEF&oauthClientSecret=s3cret", "administrator").statusCode());
			// the administrator grants the access at the accounts server, which sends them back with a code
			String authorize = location(TestServer.get("/servlet/OauthServlet?module=opodmigration", "administrator"));
			String back = location(HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(authorize)).build(), HttpResponse.BodyHandlers.ofString()));
			assertTrue(location(TestServer.get(back.substring(back.indexOf("/servlet/")), "administrator")).endsWith("/SetUpWizard.do?showFormPage=true"));
			assertEquals("{\"isVersionSupport\":true}", TestServer.get(WIZARD + "?forwardTo=getVersionInfo&sdpODDataCenter=us", "administrator").body().trim());
			assertTrue(TestServer.get(WIZARD + "?forwardTo=getPortalInfo&sdpODDataCenter=us", "administrator").body().contains("\"name\":\"p1\""));

			// behind the licence check of each entity: a run to portal p1, the modes zipped as the zip creation does
			OPtoODCoreConfig config = EntityMetaDataHandler.resetAndGetCoreConfig();
			config.setCloudPortalName("p1");
			config.setStartTime(System.currentTimeMillis());
			config.setMigrationStatus(OPtoODConstants.MigrationStatus.RUNNING);
			config.setBoundryToStart(0L);
			config.setBoundryToEnd(System.currentTimeMillis());
			EntityMetaDataHandler.getInstance().updateCoreConfig(config);
			EntityDetailsForm modes = EntityMetaDataHandler.getInstance().getEntityByEntityId(1L);
			EntityDataHandlerIfc handler = EntityMetaDataHandler.getInstance().getInstanceOfEntity(modes);
			modes.setTotalCount(handler.getTotalCount());
			ZipUtil zip = new ZipUtil();
			zip.init();
			zip.setEntityId(1L);
			zip.setEntityName("mode");
			for(List<Long> batch = handler.getNextBatch(); !batch.isEmpty(); batch = handler.getNextBatch())
			{
				for(Long id : batch)
				{
					modes.setPrimaryKeyValue(id);
					JSONObject data = handler.getData(null);
					data.remove("response_status");
					assertTrue(zip.addDataToZip("mode_" + id + ".json", data.toString().getBytes(StandardCharsets.UTF_8), true));
					zip.incrementCounter();
					modes.setLastProcessedID(id);
				}
			}
			zip.closeZip();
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
			TestServer.get(WIZARD + "?forwardTo=stopMigration", "administrator");
			TestServer.get(WIZARD + "?forwardTo=cancelMigration", "administrator");
			System.clearProperty("sdp.cloud.url");
			cloud.stop();
		}
	}
}
