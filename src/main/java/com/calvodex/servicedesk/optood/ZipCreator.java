/*
 * Turns migration entities, one at a time, into JSON files packed into zip archives through a
 * ZipUtil, and saves progress so a later scheduled run can resume. startZipCreation pulls entities
 * from EntityMetaDataHandler until none are left or a stop condition holds, and then suspends the
 * scheduled task. For each record it calls addToZip, which writes the record's JSON and inline
 * images through addJsonToZip and then recurses into sub-entities. Attachments go to
 * addAttachmentToZip, which spreads them over more than one zip when the current one fills. The
 * singleton holds the per-run zipUtil and a retry counter that carries across runs.
 */
package com.calvodex.servicedesk.optood;

import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.form.OPtoODCoreConfig;
import com.calvodex.servicedesk.optood.handlers.AttachmentMigrationHandler;
import com.calvodex.servicedesk.optood.handlers.EntityDataHandlerIfc;
import com.calvodex.servicedesk.optood.handlers.EntityMetaDataHandler;
import com.calvodex.servicedesk.optood.handlers.InlineImageMigrationHandler;
import com.calvodex.servicedesk.optood.util.OPtoODConstants;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;
import com.calvodex.servicedesk.optood.util.SdpODUrlUtil;
import com.calvodex.servicedesk.optood.util.ZipDataUtil;
import com.calvodex.servicedesk.optood.util.ZipUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZipCreator
{
    private static final Logger LOGGER = Logger.getLogger(ZipCreator.class.getName());

    private static ZipCreator instance = null;
    /**
     * Parent of the working directory, ending in a separator; inline image paths outside
     * mediaFiles are resolved against it.
     */
    private final String rootDir = System.getProperty("user.dir") + File.separator + ".." + File.separator;
    private ZipUtil zipUtil = null;
    /**
     * Static and set only on the first getInstance call, so getInstance must run before any other
     * method here uses the handler.
     */
    private static EntityMetaDataHandler entityMetaDataHandler = null;

    /**
     * Counts consecutive failed runs. It is reset to 0 after each record added successfully. In
     * the catch block it goes 0→1→2→3, and a fourth failure in a row halts the migration and
     * resets it to 0.
     */
    private long noOfMigrationRetry = 0;

    private ZipCreator(){}

    public static ZipCreator getInstance() throws Exception
    {
        if(instance == null)
        {
            instance = new ZipCreator();
            entityMetaDataHandler = EntityMetaDataHandler.getInstance();
        }
        return instance;
    }

    public void startZipCreation() throws Exception
    {
        boolean flg = false;

        // A fresh ZipUtil is built and initialised on every run, so no zip state from an earlier
        // run is reused through this field.
        zipUtil = new ZipUtil();
        zipUtil.init();

        LOGGER.log(Level.INFO, "ZipCreator StartZipCreation() instantiated");

        // The configured cloud data center must be one of the known ones before any entity is
        // touched; otherwise the run fails at once.
        if(!SdpODUrlUtil.getInstance().getOnDemandDataCenterAsList().contains(EntityMetaDataHandler.getCoreConfig().getCloudDataCenter()))
        {
            throw new Exception("Invalid ServiceDesk Plus Cloud DataCenter");
        }

        EntityDetailsForm entityDetails = null;

        try
        {
            while(true)
            {
                // A null entity means nothing is left to process and leads to the pause flags and
                // task suspension below.
                entityDetails = entityMetaDataHandler.getNextEntity();
                if(entityDetails != null)
                {
                    String isACPaused = GlobalConfigUtil.getInstance().getGlobalConfigValue("isACAlreadyPaused","OPtoODMigration");
                    // Non-account entities stop early only when the account pause flag is exactly
                    // "false" and ZipDataUtil reports a stop. Setting entityDetails to null sends
                    // control to the suspend branch.
                    if((isACPaused != null && "false".equals(isACPaused) && !entityDetails.isAccountEntity()) && ZipDataUtil.getInstance().canStopZipCreationPostAccountMigration()){
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "OP To OD Migration", "Post Account entities - ZIP Creation Stopped", "-", 2, 4, ServiceDeskUtil.getInstance().getSystemUser());
                        entityDetails = null;
                    }
                    // Admin entities are exempt from the general stop check and keep being zipped.
                    if(entityDetails != null && !entityDetails.isAdminEntity() && ZipDataUtil.getInstance().canStopZipCreation())
                    {
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "OP To OD Migration", "ZIP Creation Stopped", "-", 2, 4, ServiceDeskUtil.getInstance().getSystemUser());
                        entityDetails = null;
                    }
                }
                else
                {
                    // Every entity is used up. The pause flag is recorded, and for MSP licences
                    // the account-level flag as well.
                    GlobalConfigUtil.getInstance().updateGlobalConfigValue("isAlreadyPaused","OPtoODMigration", "true");
                    if(ServiceDeskUtil.getInstance().isMSPLicense()) {
                        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("isACAlreadyPaused","OPtoODMigration", "true");
                    }
                }

                if(entityDetails == null)
                {
                    // Suspending the schedule and returning is the only normal way out of the loop
                    // apart from the early returns below.
                    AdminUtil.getInstance().suspendTask("OPToODZipCreationTemplate");
                    LOGGER.log(Level.INFO, "ZipCreator Suspends the ZipCreation Schedule");
                    return;
                }

                zipUtil.setEntityId(entityDetails.getEntityId());
                zipUtil.setEntityName(entityDetails.getEntityName());
                LOGGER.log(Level.INFO, "ZipCreator StartZipCreation() entityName :::::::::{0}", new Object[]{entityDetails.getEntityName()});
                entityDetails.setStatus(OPtoODConstants.EntityStatus.IN_PROGRESS);
                entityDetails.setStartTime(System.currentTimeMillis());

                // The post_migration pseudo-entity has no records; it writes a single marker JSON
                // and counts as one item.
                if(entityDetails.getEntityName().equals("post_migration")) {
                    entityDetails.setTotalCount(1L);
                    postMigrationJson();
                }
                else {
                    EntityDataHandlerIfc entityDataHandlerIfc = entityMetaDataHandler.getInstanceOfEntity(entityDetails);

                    Long totalCount = entityDataHandlerIfc.getTotalCount();
                    // On a re-run the stored total count is kept, and totalCount is only used
                    // locally to decide whether there is work.
                    if(EntityMetaDataHandler.getCoreConfig().getMigrationStatus() != OPtoODConstants.MigrationStatus.RE_RUNNING.intValue())
                    {
                        entityDetails.setTotalCount(totalCount);
                    }
                    // Persists the IN_PROGRESS status and start time before any record is written.
                    entityMetaDataHandler.updateEntityDetails(entityDetails);

                    LOGGER.log(Level.INFO, "ZipCreator StartZipCreation() TotalCount :::::::::{0}", new Object[]{totalCount});
                    if (totalCount > 0) {

                        // Leaves the entity IN_PROGRESS, with the zip open and no further update.
                        if (entityDataHandlerIfc.isDependentsMigrated() == false) {    //Dependent entities are not migrated yet
                            return;
                        }

                        if (entityDataHandlerIfc.hasUDFFields()) {     //Entity has UDF fields
                            entityDataHandlerIfc.setUdfFieldsMap();
                        }

                        // Batches are fetched until the handler returns an empty list.
                        List<Long> list = entityDataHandlerIfc.getNextBatch();
                        while (list.size() > 0) {
                            int i;
                            LOGGER.log(Level.INFO, "ZipCreator StartZipCreation() list of elements ::::::{0}", new Object[]{list});
                            for (i = 0; i < list.size(); i++) {

                                // addToZip reads this primary key as the record id for the file
                                // name and URL.
                                entityDetails.setPrimaryKeyValue(list.get(i));

                                LOGGER.log(Level.INFO, "ZipCreator StartZipCreation() elementID ::::{0}", new Object[]{list.get(i)});

                                // A false result means a zip write for this record or one of its
                                // sub-records returned false.
                                boolean isSuccess = addToZip(entityDataHandlerIfc, entityDetails, null, "", true);
                                if (!isSuccess) {
                                    break;
                                }

                                zipUtil.incrementCounter();
                                noOfMigrationRetry=0;
                                // The last processed id moves forward only after a record is fully
                                // added, so the progress saved at the early return points to the
                                // last complete record.
                                entityDetails.setLastProcessedID(list.get(i));
                            }

                            // i is below the list size only when the inner loop ended through its
                            // break.
                            if (i != list.size()) {
                                flg = true; //if loop breaked in inner iteration
                                break;
                            }

                            list = entityDataHandlerIfc.getNextBatch();

                        }

                        if (flg) {   //Batch stopped early - save progress and resume in the next run
                            entityMetaDataHandler.updateEntityDetails(entityDetails);
                            return;
                        }
                    }
                }

                LOGGER.log(Level.INFO, "ZipCreator StartZipCreation Zip Created and going to close the zip & update the status");

                // The entity's zip is closed and its status set to ZIP_CREATED before the loop
                // moves to the next entity.
                entityDetails.setStatus(OPtoODConstants.EntityStatus.ZIP_CREATED);

                zipUtil.closeZip();
                entityMetaDataHandler.updateEntityDetails(entityDetails);
            }
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, e.toString(), e);
            if (entityDetails != null)
            {
                // Progress is saved even on failure, so the last processed id survives.
                entityMetaDataHandler.updateEntityDetails(entityDetails);

                // The zip is closed only on the first failure of a streak.
                if (noOfMigrationRetry ==0) {
                    zipUtil.closeZip();
                }

                if (noOfMigrationRetry != 3) {
                    noOfMigrationRetry++;
                } else {
                    noOfMigrationRetry = 0;
                    OPtoODCoreConfig coreConfig = EntityMetaDataHandler.getCoreConfig();
                    coreConfig.setMigrationStatus(OPtoODConstants.MigrationStatus.HALTED);
                    // After the retries run out, the migration is marked HALTED, the current zip
                    // is recorded as failed with INVALID_DATA, and the schedule is suspended.
                    EntityMetaDataHandler.getInstance().addFailureDetails(zipUtil.getCurrentZipName(), "INVALID_DATA");
                    EntityMetaDataHandler.getInstance().updateCoreConfig(coreConfig);
                    AdminUtil.getInstance().suspendTask("OPToODZipCreationTemplate");
                }
            }
        }

    }

    /**
     * Writes one record and, recursively, its sub-records. url builds the record's path: with url
     * "" and plural "requests", record 5 gives meta url "requests" and child url "requests/5/", so
     * a "notes" sub-entity gets "requests/5/notes". isEntity is true only at the top level. The
     * method returns false as soon as any JSON write returns false.
     */
    private boolean addToZip(EntityDataHandlerIfc entityDataHandlerIfc, EntityDetailsForm entityDetails, EntityDetailsForm parentEntityDetails, String url, boolean isEntity) throws Exception
    {
        LOGGER.log(Level.INFO, "ZipCreator addToZip() instantiated");

        boolean returnValue = false;

        JSONObject jsonObject = entityDataHandlerIfc.getData(parentEntityDetails);

        // Missing or empty data throws, which reaches the retry handling in startZipCreation.
        if(jsonObject == null || jsonObject == JSONObject.NULL || jsonObject.length() == 0){
                LOGGER.log(Level.INFO, "ZipCreator addToZip() jsonObject is Null/Empty.");
                throw new Exception("Error in Zip Creation.");
        }

        Long entityId = entityDetails.getPrimaryKeyValue();

        jsonObject.remove("response_status");

        // The first remaining key is passed to getMetaDataJSON as the root key.
        String key = jsonObject.keys().next();

        if(ServiceDeskUtil.getInstance().isMSPLicense()) {
            // For MSP licences getModifiedAttribute receives both the original and a deep copy
            // made by re-parsing, and its result replaces the JSON.
            JSONObject modifiedJson = new JSONObject(jsonObject.toString());
            jsonObject = OPtoODMigrationUtil.getInstance().getModifiedAttribute(jsonObject, modifiedJson);
        }

        url = url + entityDataHandlerIfc.getPluralName();

        jsonObject.put("meta", entityDataHandlerIfc.getMetaDataJSON(url, key));

        // migration_id ties every file to the core config start time, and build_version records
        // the server build.
        jsonObject.getJSONObject("meta").put("migration_id", EntityMetaDataHandler.getCoreConfig().getStartTime());
        jsonObject.getJSONObject("meta").put("build_version", SDDataManager.getInstance().getBuildNumber());

        returnValue = addJsonToZip(entityId, jsonObject, isEntity, entityDataHandlerIfc);

        if(returnValue)
        {
            url = url + "/" + entityId + "/";

            Map<String, EntityDetailsForm> subEntityList = entityMetaDataHandler.getSubEntityList(entityDetails.getEntityName());

            for(String subEntity : subEntityList.keySet())
            {
                EntityDetailsForm subEntityDetails = subEntityList.get(subEntity);
                EntityDataHandlerIfc subEntityDataHandlerIfc = entityMetaDataHandler.getInstanceOfEntity(subEntityDetails);

                // Attachments are handled as a whole set for the parent record. Their outcome does
                // not change returnValue.
                if (subEntityDataHandlerIfc instanceof AttachmentMigrationHandler) {
                    // The parent's URL path is stored as a transient value before the attachment
                    // handler is called.
                    entityDetails.setTransientValue("entity_url_path", url);
                    addAttachmentToZip(entityDataHandlerIfc, subEntityDataHandlerIfc, entityDetails);
                    continue;
                }

                ArrayList<Long> subEntityIdList = entityDataHandlerIfc.getSubEntityIdList(subEntityDetails);
                for(int j = 0;j<subEntityIdList.size();j++)
                {
                    subEntityDetails.setPrimaryKeyValue(subEntityIdList.get(j));
                    returnValue = addToZip(subEntityDataHandlerIfc, subEntityDetails, entityDetails, url, false);
                    // The first failed child stops this sub-entity, and the check below stops the
                    // remaining sub-entities too.
                    if(!returnValue) break;
                }

                if(!returnValue)
                {
                    break;
                }
            }
        }

        return returnValue;
    }

    /**
     * Serialises a record to entityName_id.json and then adds its inline images. Each image is
     * stored under entityName/id/index plus its extension; for example the second image
     * "/inlineimages/a.png" of change 12 becomes "change/12/1.png".
     */
    private boolean addJsonToZip(Long entityId, JSONObject jsonObject, boolean isEntity,EntityDataHandlerIfc entityDataHandlerIfc) throws Exception
    {
        LOGGER.log(Level.INFO, "ZipCreator addJsonToZip() instantiated");

        String entityName = entityDataHandlerIfc.getEntityJsonName();

        //inline images
        ArrayList<String> arrayList = InlineImageMigrationHandler.getInstance().processInlineImages(jsonObject, entityName, entityId, entityDataHandlerIfc.getHTMLFieldNames());
        // Invalid characters are removed after inline images are processed and before
        // serialisation.
        entityDataHandlerIfc.handleODInvalidChars(jsonObject);  //Removing INVALID Chars

        // Written with an indent of 5 and encoded as UTF-8.
        String str = jsonObject.toString(5);
        LOGGER.log(Level.FINE, str);

        byte[] byteStream = str.getBytes(StandardCharsets.UTF_8);
        String jsonFileName = entityName + "_" + entityId +".json";
        // The returned flag reflects only the JSON write; the images are added whatever the
        // result.
        boolean returnValue = zipUtil.addDataToZip(jsonFileName, byteStream, isEntity);

        //adding inline images of the entity to the zip
        for(int i=0;i<arrayList.size();i++)
        {
            String imgPath = arrayList.get(i);
            int j = imgPath.lastIndexOf('.');
            String subStr = entityName + "/" + entityId + "/" + i + imgPath.substring(j);
            // Images under mediaFiles are resolved through InlineImageUtil, and all others
            // relative to rootDir.
            String path = imgPath.contains("mediaFiles") ? InlineImageUtil.getAbsolutePath(imgPath)
                    : rootDir + imgPath;

            // For change and change_template, images outside mediaFiles that don't start with
            // /inlineimages are looked up under webapps/ROOT instead.
            if (imgPath.contains("mediaFiles") == false
                    && (entityName.equals("change_template")
                    || entityName.equals("change"))
                    && !imgPath.startsWith("/inlineimages")) {
                path = rootDir + File.separator + "webapps" + File.separator + "ROOT" + imgPath;
            }

            LOGGER.log(Level.INFO, "ZipCreator addJsonToZip Substring & Path :::::::: {0} and {1}", new Object[]{subStr, path});
            zipUtil.addImageToZip(subStr, path);
        }
        return returnValue;
    }

    /**
     * Copies the parent record's attachment files into the zip and writes a JSON listing those
     * accepted. When the zip fills, the attachments gathered so far are written with
     * isPartiallyAdded set, and the same attachment is retried through i--. For example, with 3
     * attachments where the third doesn't fit, the JSON lists the first two and the third is tried
     * again.
     */
    private void addAttachmentToZip(EntityDataHandlerIfc entityDataHandlerIfc, EntityDataHandlerIfc subEntityDataHandlerIfc, EntityDetailsForm parentEntityDetails) throws Exception
    {
        LOGGER.log(Level.INFO, "ZipCreator addAttachmentToZip() instantiated");

        OPtoODCoreConfig coreConfig = EntityMetaDataHandler.getCoreConfig();

        Long parentEntityId = parentEntityDetails.getPrimaryKeyValue();
        String parentEntityName = entityDataHandlerIfc.getEntityJsonName();

        JSONObject jsonObject = subEntityDataHandlerIfc.getData(parentEntityDetails);

        String key = jsonObject.keys().next();

        String url = entityDataHandlerIfc.getPluralName() + "/" + parentEntityDetails.getPrimaryKeyValue() + "/attachments";
        jsonObject.put("meta", subEntityDataHandlerIfc.getMetaDataJSON(url,key));
        jsonObject.getJSONObject("meta").put("migration_id", coreConfig.getStartTime());
        jsonObject.getJSONObject("meta").put("build_version", SDDataManager.getInstance().getBuildNumber());
        JSONArray attachmentArray = (JSONArray) jsonObject.get("attachment");
        JSONArray jsonArray = new JSONArray();

        Boolean isCurrentZipFull = false;
        Boolean isPartiallyAdded = false;

        if(jsonObject.getJSONObject("meta").has("isPartiallyAdded")) {
            isPartiallyAdded = jsonObject.getJSONObject("meta").getBoolean("isPartiallyAdded");
        }

        for(int i = 0; i<attachmentArray.length(); i++)
        {
            JSONObject attachJson = (JSONObject) attachmentArray.get(i);

            boolean isSizeViolated = false;
            String filePathODFormat = attachJson.getString("file_path");

            // Raises the zip limit to at least 48,000,000 bytes while attachments are added; the
            // configured limit is restored at the end.
            if (zipUtil.getMaxZipSize() < (long) (48 * 1000 * 1000)) {
                zipUtil.setMaxZipSize((long) (48 * 1000 * 1000));
            }

            try {
                File tmpFile = AttachmentUtil.getInstance().getUploadedTmpFile( attachJson.optLong("id"));

                // Files over 48,000,000 bytes are never copied or listed, but their temp file is
                // still deleted.
                if (tmpFile.length() > (long) (48 * 1000 * 1000)) {
                    isSizeViolated = true;
                }

                if(tmpFile.exists() == false)
                {
                    // A missing file with nothing gathered yet skips the rest of this pass,
                    // including deleting the temp file and the last-attachment flush.
                    if(jsonArray.length() == 0){
                        continue;
                    }
                }
                else{
                    if(!isSizeViolated) {
                        if(zipUtil.addAttachmentToZip(filePathODFormat, tmpFile.getPath())) {
                            jsonArray.put(attachJson);
                        } else {
                            isCurrentZipFull = true;
                        }
                    }
                }

                // Deleting after each attempt means a retry through i-- fetches the temp file
                // again by id.
                AttachmentUtil.deleteTmpFile(tmpFile);

                Boolean isLastAttachment = (i == attachmentArray.length() - 1);
                // The gathered JSON is flushed when the zip is full or the last attachment has
                // been handled.
                if((isCurrentZipFull) || isLastAttachment){

                    if(jsonArray.length() > 0) {
                        jsonObject.put("attachment", jsonArray);
                        jsonObject.getJSONObject("meta").put("isPartiallyAdded", isPartiallyAdded);
                        String str = jsonObject.toString(5);
                        LOGGER.log(Level.FINE, str);

                        byte[] byteStream = str.getBytes(StandardCharsets.UTF_8);
                        String jsonFileName = subEntityDataHandlerIfc.getEntityJsonName() + "_" + parentEntityName + "_" + parentEntityId + ".json";
                        zipUtil.addAttachmentJsonToZip(jsonFileName, byteStream, isCurrentZipFull);

                        // Within a flush this branch is taken whenever the zip was full; after the
                        // last attachment fits, the array is left as it is.
                        if(!isLastAttachment || isCurrentZipFull) {
                            jsonArray = new JSONArray();
                            isPartiallyAdded = true;
                            isCurrentZipFull = false;
                            i--;
                        }
                    }
                    else if(isCurrentZipFull){
                        // The zip filled before any attachment was gathered, so the current zip is
                        // closed and the same attachment is tried again.
                        zipUtil.closeZip();
                        i--;
                        isCurrentZipFull = false;
                    }
                }
            } catch(Exception e)
            {
                // A failure on one attachment is logged and the loop moves on to the next index.
                LOGGER.log(Level.INFO, "Attachment missing issue :::: {0}", new Object[]{e.getMessage()});
            }
        }

        // Restores the configured limit after the temporary raise to 48,000,000 bytes.
        zipUtil.setMaxZipSize(coreConfig.getMaxZipSize());
    }
    /**
     * Writes the marker file post_migration.json holding {"meta":{"isPostMigration":true}} and
     * counts it as one item.
     */
    private void postMigrationJson() throws Exception {
        JSONObject meta = new JSONObject();
        meta.put("isPostMigration", true);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("meta", meta);

        String str = jsonObject.toString(5);
        byte[] byteStream = str.getBytes();
        String jsonFileName = "post_migration.json";
        zipUtil.addDataToZip(jsonFileName, byteStream, true);
        zipUtil.incrementCounter();
    }
}
