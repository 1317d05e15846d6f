/*
 * Runs one pass of the scheduled zip upload for the migration to the cloud data center. It first
 * polls the remote import API for each zip already uploaded, then uploads zips that are still
 * waiting, then decides whether to suspend the upload schedule and whether to pause or finish the
 * migration. A completed import adds the zip's entity count to the entity's processed count. Once
 * that count reaches the entity's total, failed record ids are gathered from the import history of
 * all the entity's jobs and the entity is marked completed. Zips with no failed rows are deleted,
 * and the others are moved to an ImportFailed folder.
 */
package com.calvodex.servicedesk.optood;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthOpOdMigUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.form.OPtoODCoreConfig;
import com.calvodex.servicedesk.optood.handlers.EntityMetaDataHandler;
import com.calvodex.servicedesk.optood.util.OPtoODConstants.EntityStatus;
import com.calvodex.servicedesk.optood.util.OPtoODConstants.MigrationStatus;
import com.calvodex.servicedesk.optood.util.OPtoODConstants.ZIPStatus;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;
import com.calvodex.servicedesk.optood.util.SdpODUrlUtil;
import com.calvodex.servicedesk.optood.util.UploadUtil;
import com.calvodex.servicedesk.optood.util.ZipDataUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZipUploader {

	private static Logger logger = Logger.getLogger(ZipUploader.class.getName());

	/**
	 * Created once and reused, so the two counters below keep their values across scheduled runs.
	 */
	private static ZipUploader instance = null;

	/**
	 * Parent of the working directory; the Conversion/Zip_Files and Conversion/ImportFailed
	 * folders are resolved under it.
	 */
	private static String rootDir = System.getProperty("user.dir") + File.separator + ".." + File.separator;
	private static UploadUtil uploadUtil = null;
	/**
	 * Running sum of entity_count from completed imports of the "request" entity; it is only
	 * logged, and it is reset to 0 when the migration completes.
	 */
	private long reqEntityCount;
	/**
	 * Number of runs that ended in an exception since the last halt; startZipUploading halts the
	 * migration when it finds this at 3.
	 */
	private long noOfMigrationRetry = 0;
	private ZipUploader() {
	}

	/**
	 * Creates the instance on first use and fetches the UploadUtil used for uploads at the same
	 * time.
	 */
	public static ZipUploader getInstance() throws Exception {

		if (instance == null) {
			instance = new ZipUploader();
			uploadUtil = UploadUtil.getInstance();
		}
		return instance;
	}

	public void startZipUploading() throws Exception {
		logger.log(Level.INFO, "ZipUploader startZipUploading() instantiated");
		OPtoODCoreConfig coreConf = EntityMetaDataHandler.getCoreConfig();
		// This check sits outside the try, so an unknown data center throws to the caller without
		// touching the retry counter.
		if (!SdpODUrlUtil.getInstance().getOnDemandDataCenterAsList().contains(coreConf.getCloudDataCenter())) {
			throw new Exception("Invalid ServiceDesk Plus Cloud DataCenter");
		}
		try {
			ArrayList<HashMap<String, Object>> ListOfPendingZips = ZipDataUtil.getInstance().getListOfPendingZips();
			logger.log(Level.INFO, "ZipUploader StartZipUploading() getListSizOfPendingZips :: {0}", ListOfPendingZips.size());
			for (HashMap<String, Object> hashMap : ListOfPendingZips) {
				Long ackId = (Long) hashMap.get("ACK_ID");
				Long zipId = (Long) hashMap.get("ZIP_ID");
				Long entityId = (Long) hashMap.get("ENTITY_ID");
				Long entityCount = (Long) hashMap.get("ENTITY_COUNT");
				String zipName = (String) hashMap.get("ZIP_NAME");
				logger.log(Level.INFO, "ZipUploader StartZipUploading() Pending Zip Info :: {0}", hashMap.toString());
				// A null reply, or one without "import", leaves the zip untouched so that it is
				// polled again next run.
				JSONObject output = getZipUploadStatus(ackId);
				if (output != null && output.has("import")) {
					output = output.getJSONObject("import");
					String status = output.get("status").toString();
					// The pattern has no regex metacharacters, so this is an exact match; any
					// other status skips the zip for now.
					if (status.matches("COMPLETED")) {
						logger.log(Level.INFO, "ZipUploader Zip import Status is Completed");
						// addl_job_details arrives as a JSON string inside the reply and must be
						// parsed again.
						Long importFailedCount = new JSONObject(output.getString("addl_job_details")).getJSONObject("result_summary").getLong("import_failed_count");
						EntityDetailsForm entityDetails = EntityMetaDataHandler.getInstance().getEntityByEntityId(entityId);
						if(entityDetails.getProcessedCount() == null){
							entityDetails.setProcessedCount(0L);
						}
						if(entityDetails.getEntityName().equals("request")){ 
							reqEntityCount = reqEntityCount + new JSONObject(output.getString("addl_job_details")).getJSONObject("result_summary").getLong("entity_count");
						}
						logger.log(Level.INFO, "ZipUploader StartZipUploading() entityName :: {0}", entityDetails.getEntityName());
						logger.log(Level.INFO, "ZipUploader StartZipUploading() beforeSet processedCount :: {0}", entityDetails.getProcessedCount());
						logger.log(Level.INFO, "ZipUploader StartZipUploading() entityCount :: {0}", entityCount);
						// Example: processed 400 plus this zip's ENTITY_COUNT 100 gives 500.
						entityDetails.setProcessedCount(entityDetails.getProcessedCount()+entityCount);
						logger.log(Level.INFO, "ZipUploader StartZipUploading() afterSet processedCount :: {0}", entityDetails.getProcessedCount());
						// Overwritten with this zip's failed count rather than summed across zips.
						entityDetails.setImportFailedCount(importFailedCount);
						// Completion needs exact equality, e.g. total 500 and processed 500; a
						// null total never completes here.
						if(entityDetails.getTotalCount() != null && entityDetails.getProcessedCount().longValue()==entityDetails.getTotalCount().longValue()){
							
							List<Long> ackIDs = fetchAckIDs(entityDetails.getEntityId());
							
							// Query the failed records in batches of 50 import job ids
							int i = 0;
							List<Long> failedIDs = new ArrayList<>();
							while (i < ackIDs.size()) {
								// Example: 120 ack ids give sublists [0,50), [50,100) and
								// [100,120), each joined as "id1,id2,...".
								List<Long> ackIDSubList = ackIDs.subList(i,Math.min(i + 50, ackIDs.size()));
								String ackIdStr = ackIDSubList
										.stream()
										  .map(Object::toString)
										  .collect(Collectors.joining(","));
								
								// Ids already collected from earlier batches are skipped, so
								// failedIDs holds each id once.
								getFailedRecords(ackIdStr).stream().filter(id -> !failedIDs.contains(id)).forEach(failedIDs::add);

								i += 50;
							}
							entityDetails.setFailedIDs(failedIDs);
							// Failure count is the number of distinct failed ids, not the sum of
							// import_failed_count.
							entityDetails.setFailureCount((long) entityDetails.getFailedIDs().size());
							entityDetails.setEndTime(System.currentTimeMillis());
							entityDetails.setStatus(EntityStatus.COMPLETED);
						}
						
						HashMap<String, Object> zipDetails = new HashMap<>();
						// Only a zip with zero failed rows is deleted from disk and from the zip
						// table. Otherwise it is kept in ImportFailed and its row is marked
						// FAILED.
						if (importFailedCount == 0L) {
							logger.log(Level.INFO, "ZipUploader StartZipUploading() zipGoingToBeDeleted entityCount :: {0}", entityCount);
							deleteZip(zipName);
							zipDetails.put("STATUS", ZIPStatus.PROCESSED);
						} else {
							moveZip(zipName);
							zipDetails.put("STATUS", ZIPStatus.FAILED);
						}
						zipDetails.put("COMPLETED_TIME", System.currentTimeMillis());
						// The zip row is updated before the entity details are saved, and both
						// happen only for completed imports.
						ZipDataUtil.getInstance().updateZipEntry(zipId, zipDetails);
						EntityMetaDataHandler.getInstance().updateEntityDetails(entityDetails);
						logger.log(Level.INFO, "requestEntityCount::{0}", reqEntityCount);
					}
				}
			}
			
			// Read from the config loaded at the start of this run, so a change made during the
			// run is seen next time.
			int migrationStatus = coreConf.getMigrationStatus();
			ArrayList<HashMap<String, Object>> listOfZipsToBeUploaded = ZipDataUtil.getInstance().getListOfZipsToBeUploaded();
			// In these states nothing is uploaded; the schedule is suspended, and zips polled
			// above are still recorded.
			if (migrationStatus == MigrationStatus.HALTED || migrationStatus == MigrationStatus.STOPPED
					|| migrationStatus == MigrationStatus.CANCELLED) {

				AdminUtil.getInstance().suspendTask("OPToODDataUploadTemplate");
				logger.log(Level.INFO, "ZipUploader Suspends the ZIPUpload Schedule");

			} else {
				logger.log(Level.INFO, "ZipUploader StartZipUploading() getListSizOfToBeUploadedZips :: {0}", listOfZipsToBeUploaded.size());
				for (HashMap<String, Object> hashMap : listOfZipsToBeUploaded) {

					String zipName = (String) hashMap.get("ZIP_NAME");
					Long zipId = (Long) hashMap.get("ZIP_ID");
					logger.log(Level.INFO, "ZipUploader StartZipUploading() To be Uploaded Zip Info :: {0}", hashMap);

					// A null ack id leaves the row unchanged, so the zip is offered again on the
					// next run.
					Long ackId = uploadUtil.uploadZipFile(zipName);

					if (ackId != null) {
						HashMap<String, Object> zipDetails = new HashMap<>();
						zipDetails.put("SENT_TIME",System.currentTimeMillis());
						zipDetails.put("ACK_ID", ackId);
						zipDetails.put("STATUS", ZIPStatus.UPLOADED);
						ZipDataUtil.getInstance().updateZipEntry(zipId, zipDetails);
					}
					logger.log(Level.INFO, "RequestEntityCount:: {0}", reqEntityCount);
				}
			}

			// Both lists were fetched earlier in this run. A paused migration with nothing pending
			// and nothing to upload stops the schedule.
			if (migrationStatus == MigrationStatus.PAUSED && listOfZipsToBeUploaded.size() == 0 && ListOfPendingZips.size() == 0) {
				logger.log(Level.INFO, "ZipUploader StartZipUploading() going to be Suspended");
				AdminUtil.getInstance().suspendTask("OPToODDataUploadTemplate");
			} else if (ZipDataUtil.getInstance().isMigrationCompleted()) {
				reqEntityCount = 0;
				logger.log(Level.INFO, "ZipUploader StartZipUploading() check if migration completed");
				AdminUtil.getInstance().suspendTask("OPToODDataUploadTemplate");
				if (!ZipDataUtil.getInstance().isMigrationCompletedWithFailures()) {
					EntityMetaDataHandler.getInstance().terminateMigration();
					coreConf.setCredentialID(null);
				}
				coreConf.setMigrationStatus(MigrationStatus.NOT_RUNNING);
				EntityMetaDataHandler.getInstance().updateCoreConfig(coreConf);
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "OP To OD Migration", "Migration completed", "-", 2, 4, coreConf.getUserID());
			}
			boolean isAdminMigrationCompleted = ZipDataUtil.getInstance().isAdminMigrationCompleted();
			boolean hasACEntitiesMigrated = false;
			// Account entities are checked only under an MSP license; otherwise only admin
			// completion can trigger the pause below.
			if (ServiceDeskUtil.getInstance().isMSPLicense()) {
				hasACEntitiesMigrated = ZipDataUtil.getInstance().hasAccountEntitiesMigrated();
			}
			// Pauses only when zip creation is no longer scheduled and either admin or account
			// entities are done, so uploads stop between migration phases.
			if ((migrationStatus == MigrationStatus.RUNNING
					|| migrationStatus == MigrationStatus.RE_RUNNING
					)
					&& !AdminUtil.getInstance().isScheduleEnabled("OPToODZipCreationTemplate")
					&& (isAdminMigrationCompleted || hasACEntitiesMigrated ) ) {
				
				AdminUtil.getInstance().suspendTask("OPToODDataUploadTemplate");
				coreConf.setMigrationStatus(MigrationStatus.PAUSED);
				// Account-only completion sets the isACAlreadyPaused flag; any case where admin
				// entities are done sets isAlreadyPaused.
				if (hasACEntitiesMigrated && !isAdminMigrationCompleted) {
					GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("isACAlreadyPaused", "OPtoODMigration", "true");
				} else {
					GlobalConfigUtil.getInstance().updateGlobalConfigValue("isAlreadyPaused", "OPtoODMigration", "true");
				}
				EntityMetaDataHandler.getInstance().updateCoreConfig(coreConf);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.toString(), e);
			// Halt the migration after repeated failures
			if(noOfMigrationRetry != 3) {
				noOfMigrationRetry++;
			} else {
				noOfMigrationRetry  = 0;
				OPtoODCoreConfig coreConfig = EntityMetaDataHandler.getCoreConfig();
				coreConfig.setMigrationStatus(MigrationStatus.HALTED);
				EntityMetaDataHandler.getInstance().updateCoreConfig(coreConfig);
				AdminUtil.getInstance().suspendTask("OPToODDataUploadTemplate");
			}
		} 
	}

	/**
	 * Removes the file from Zip_Files, then deletes the OPToODZipDetails row whose ZIP_NAME
	 * matches.
	 */
	private void deleteZip(String zipName) throws Exception {
		logger.log(Level.INFO, "ZipUploader zip going to be Deleted");
		File file = new File(rootDir + "Conversion" + File.separator + "Zip_Files" + File.separator + zipName);
		 
		file.delete();
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("OPToODZipDetails", "ZIP_NAME"), zipName,
				QueryConstants.EQUAL));
	}

	/**
	 * Moves the zip from Zip_Files into ImportFailed, keeping its name.
	 */
	private void moveZip(String zipName)throws Exception{
		
		logger.log(Level.INFO, "ZipUploader zip going to be Moved");
		String sourceLoc = rootDir + "Conversion" + File.separator + "Zip_Files" + File.separator + zipName;
		String destDir = rootDir + "Conversion" + File.separator + "ImportFailed" + File.separator ;
		String destLoc = destDir + File.separator + zipName;

		File directory = new File(destDir);
		if (!directory.exists()) {
			// mkdir creates only the last folder, so Conversion must already exist.
			directory.mkdir();
		}
		// Without a replace option, Files.move fails if a file of that name is already in
		// ImportFailed; the exception reaches the retry handling in startZipUploading.
		Files.move(Paths.get(sourceLoc), Paths.get(destLoc));
	}
	/**
	 * Deletes plain files in Zip_Files, leaving subfolders, then empties both zip tables without
	 * any criteria.
	 */
	public void deleteAllZip() throws Exception {
		File dir = new File(rootDir + "Conversion" + File.separator + "Zip_Files");
		if (dir.exists()) {
			for (File file : dir.listFiles()) {
				if (!file.isDirectory()) {
					file.delete();
				}
			}
		}
		DeleteQueryImpl deleteQuery = new DeleteQueryImpl("OPToODZipDetails");
		DeleteUtil.executeDelete(deleteQuery);

		deleteQuery = new DeleteQueryImpl("OPtoODZipFailureDetails");
		DeleteUtil.executeDelete(deleteQuery);
	}

	/**
	 * Builds the data center's domain URL plus /app/<portal>/api/v3/imports and issues a GET for
	 * /<ackId> with the stored credential's access token.
	 */
	private JSONObject getZipUploadStatus(long ackId) throws Exception {
		OPtoODCoreConfig coreConfig = EntityMetaDataHandler.getCoreConfig();
		String accessToken = OauthOpOdMigUtil.getInstance().getAccessTokenValue(coreConfig.getCredentialID());
		String url = SdpODUrlUtil.getInstance().getDomainUrlForOdDc(coreConfig.getCloudDataCenter());

		url += "/app/" + coreConfig.getCloudPortalName() + "/api/v3/imports";
		JSONObject output = OPtoODMigrationUtil.getInstance().getResponseJSON(url+"/"+ackId, null, accessToken, "GET", null, false);
		return output;
	}

	/**
	 * Pages through import_history 100 rows at a time and collects the distinct, non-zero source
	 * ids of failed rows belonging to the given comma-separated job ids.
	 */
	private List<Long> getFailedRecords(String ackIdStr) throws Exception{
		
		OPtoODCoreConfig coreConfig = EntityMetaDataHandler.getCoreConfig();
		String accessToken = OauthOpOdMigUtil.getInstance().getAccessTokenValue(coreConfig.getCredentialID());
		String url = SdpODUrlUtil.getInstance().getDomainUrlForOdDc(coreConfig.getCloudDataCenter());

		url += "/app/" + coreConfig.getCloudPortalName() + "/api/v3/import_history";
		long startIndex = 1;
		boolean has_more_rows = true;
		List<Long> failedIDs = new ArrayList<>();
		while(has_more_rows){
			// The ack ids are placed unquoted inside the values array, so ackIdStr must be a plain
			// comma-separated list of numbers.
			String inputData = "{\"list_info\":{\"fields_required\" : [\"identifier_value\",\"response_status\"], \"start_index\":"+startIndex+", \"row_count\":100, \"search_criteria\":[{\"field\":\"job_id.id\",\"condition\":\"is\",\"values\":["+ackIdStr+"]},{\"field\":\"status\",\"condition\":\"eq\",\"value\":\"failed\",\"logical_operator\":\"and\"}]}}}";
			JSONObject output = OPtoODMigrationUtil.getInstance().getResponseJSON(url, inputData, accessToken, "GET", null, false);

			// A null or empty reply ends paging; otherwise the server's has_more_rows flag decides
			// whether to continue.
			if(output != null && !output.isEmpty()){
				JSONObject list_info = (JSONObject)output.get("list_info");
				has_more_rows = list_info.getBoolean("has_more_rows");
	
				if (output.opt("import_history") != null) {
					JSONArray importHisArray = output.getJSONArray("import_history");
					for(Object obj : importHisArray) {
						JSONObject jsonObj = (JSONObject)obj;
						Long idValue;
						// response_status is itself a JSON string. Its source_info url decides
						// where the failed record's id is read from.
						JSONObject responseStatus = new JSONObject(jsonObj.optString("response_status"));
						if (!responseStatus.has("source_info")) {
							idValue = jsonObj.optLong("identifier_value");
						} else {
							String metaURL = responseStatus.optJSONObject("source_info").optString("url");
							// A url containing "rel" uses identifier_value instead of parsing the
							// url.
							if (metaURL.contains("rel")) {
								idValue = jsonObj.optLong("identifier_value");
							} else {
								// The id is the segment between the first two slashes of the source url
								int firstIndex = metaURL.indexOf('/');
								int lastIndex = metaURL.indexOf('/',firstIndex+1);
								idValue = Long.parseLong(metaURL.substring(firstIndex+1,lastIndex));
							}
						}
						if (!failedIDs.contains(idValue)) {
							// optLong yields 0 when identifier_value is missing, and such rows are
							// dropped.
							if(idValue !=0l)
								failedIDs.add(idValue);
						}
					}
				}
			} else {
				has_more_rows = false;
			}
			// Example: pages start at 1, 101, 201 and so on, matching row_count 100.
			startIndex+=100;
		}
		return failedIDs;
	}

	
	/**
	 * Returns the ack ids of the entity's zips that have been uploaded (ACK_ID set) and are not
	 * marked FAILED; the list is empty when none match.
	 */
	public List<Long> fetchAckIDs(Long entityID) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("OPToODZipDetails"));
		List<Long> ackIDs = new ArrayList<>();
		sql.addSelectColumn(Column.getColumn("OPToODZipDetails", "ZIP_ID"));
		sql.addSelectColumn(Column.getColumn("OPToODZipDetails", "ENTITY_ID"));
		sql.addSelectColumn(Column.getColumn("OPToODZipDetails", "ACK_ID"));
		
		Criteria crit = new Criteria(Column.getColumn("OPToODZipDetails", "ENTITY_ID"), entityID,QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("OPToODZipDetails", "ACK_ID"), null,QueryConstants.NOT_EQUAL));
		crit = crit.and(new Criteria(Column.getColumn("OPToODZipDetails", "STATUS"), ZIPStatus.FAILED,QueryConstants.NOT_EQUAL));
		sql.setCriteria(crit);
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if(!dObj.isEmpty() && dObj.containsTable("OPToODZipDetails")){
			Iterator<Row> itr = dObj.getRows("OPToODZipDetails");
			while(itr.hasNext()){
				Row r = itr.next();
				ackIDs.add(r.getLong("ACK_ID"));
			}
		}
		return ackIDs;
	}
}
