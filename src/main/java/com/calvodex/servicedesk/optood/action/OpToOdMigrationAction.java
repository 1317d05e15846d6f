/*
 * Handles the admin requests that drive an OP to OD data migration, dispatching on the forwardTo
 * request parameter. execute first refuses access when the feature is switched off. It then loads
 * the core config row and resolves the cloud data center and its domain URL. After that it either
 * serves a JSON or file endpoint, or moves the migration status and resumes or suspends the two
 * scheduled tasks, or falls through to choose between the progress page and the setup screen.
 * State is shared through the core config table, the OPtoODMigration global config entries, and
 * the schedules OPToODZipCreationTemplate and OPToODDataUploadTemplate. Starting a run requires a
 * stored OAuth credential whose token can list the chosen portal.
 */
package com.calvodex.servicedesk.optood.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthOpOdMigUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.optood.ZipUploader;
import com.calvodex.servicedesk.optood.form.OPtoODCoreConfig;
import com.calvodex.servicedesk.optood.form.OpToOdMigrationForm;
import com.calvodex.servicedesk.optood.handlers.EntityMetaDataHandler;
import com.calvodex.servicedesk.optood.util.OPtoODConstants;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;
import com.calvodex.servicedesk.optood.util.SdpODUrlUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance fields; the logger and message helper are static, and all per-request state
 * lives in locals and request attributes.
 */
public class OpToOdMigrationAction {

    private static final Logger LOGGER = Logger.getLogger(OpToOdMigrationAction.class.getName());

    /**
     * Shared helper that attaches error messages to a wrapped request for the next rendered view.
     */
    private static MessageUtil messageUtil = MessageUtil.getInstance();

    /**
     * Returns one of four kinds of result. "AuthError" is returned when the feature is off, and
     * "displayScreen" or "displayProgress" pick a view. A null forward is used when the body was
     * written directly or a validation check failed. State-changing branches return a redirect to
     * the setup wizard. Any exception from the branches is caught at the bottom and turned into a
     * generic error message with a null forward, so nothing propagates despite the throws clause.
     */
    public ActionForward execute(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        try {
            // Because && binds tighter than ||, access is refused in two cases: an MSP or SCP
            // deployment with the feature flag off, or an isEnabled global config value equal to
            // the string "false". A missing isEnabled entry does not block.
            if(ServiceDeskUtil.isMSPOrSCP() && !FeatureConfigurator.IS_OP_TO_OD_MIGRATION_ENABLED ||
                    "false".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("isEnabled", "OPtoODMigration"))) {
                LOGGER.log(Level.INFO, "OPtoODMigration global config entry is false");
                return mapping.findForward("AuthError");
            }

            request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
            String forwardTo = request.getParameter("forwardTo");
            OpToOdMigrationForm opToOdMigrationForm = (OpToOdMigrationForm) form;
            EntityMetaDataHandler entityMetaDataHandler = EntityMetaDataHandler.getInstance();
            String mode = opToOdMigrationForm.getMode();
            String sdpODUrl = null;
            // The list holds the valid data center keys for checking form input; the JSON object
            // maps those keys to URL details and is sent to the page to fill the data center
            // select.
            List<String> sdpODDataCenterList = SdpODUrlUtil.getInstance().getOnDemandDataCenterAsList();
            JSONObject ODUrlJsonObj = SdpODUrlUtil.getInstance().getOnDemandUrlAsJsonObj();
            // Later branches read migrationStatus from this snapshot, so a status change made by
            // the scheduled tasks after this point is not seen by this request unless the config
            // is reloaded.
            OPtoODCoreConfig coreConfig = EntityMetaDataHandler.resetAndGetCoreConfig();  //taking the updated coreconfig table
            String cloudDC = opToOdMigrationForm.getSdpODDataCenter(); //selected from select box
            // The form selection wins, so a request without sdpODDataCenter still resolves a URL
            // from the saved config.
            if(cloudDC==null)
            {
                cloudDC = coreConfig.getCloudDataCenter(); //if not selected use from table
            }
            int migrationStatus = coreConfig.getMigrationStatus();
            // sdpODUrl stays null when cloudDC is null or not in the list; in the second case
            // validateCloudDataCenter also queues an error message as a side effect.
            if(cloudDC!=null && validateCloudDataCenter(request, sdpODDataCenterList, cloudDC)) {
                sdpODUrl = SdpODUrlUtil.getInstance().getDomainUrlForOdDc(cloudDC);
            }

            // This branch both starts a migration and saves credentials. It starts a run if the
            // stored credential can see the requested portal; otherwise it saves the OAuth client
            // details from the form and redisplays the screen. Without a data center,
            // saveCredentials matches no branch and falls through to the default page logic at the
            // end.
            if("saveCredentials".equals(forwardTo) && cloudDC!=null)
            {
                if(sdpODUrl==null) //invalid data center
                {
                    // A null forward ends the request with no view; each validation failure below
                    // does the same.
                    return mapping.findForward(null);
                }
                // Either schedule being enabled counts as a migration in progress, as does one
                // running on another instance, so a second run cannot be started alongside an
                // active one.
                boolean isSchedulesInProgress = AdminUtil.getInstance().isScheduleEnabled("OPToODZipCreationTemplate") ||
                    AdminUtil.getInstance().isScheduleEnabled("OPToODDataUploadTemplate");

                boolean isMigrationInProgress = isSchedulesInProgress ||
                    EntityMetaDataHandler.getInstance().isMigRunningInAnyOtherInstance();

                request.setAttribute("isMigrationInProgress", isMigrationInProgress);

                if(isMigrationInProgress)
                {
                    LOGGER.log(Level.INFO, "Migration related schedules already running");
                    messageUtil.setErorrMessageForm(new SDRequestWrapper(request), messageUtil.constructMSGForm("error","admin.optood.errormsg"));
                    // The screen needs the URL list again to rebuild the data center select.
                    request.setAttribute("sdp_ondemand_urls_list", ODUrlJsonObj.toString());
                    return mapping.findForward("displayScreen");
                }
                // maxYears is kept as text for the page and parsed for the date-range limit; a
                // non-numeric value makes parseLong throw, which is logged and rethrown by the
                // inner catch and ends at the outer catch.
                String maxYears = GlobalConfigUtil.getInstance().getGlobalConfigValue("noOfYearsData", "OPtoODMigration");
                request.setAttribute("maxNoOfYears", maxYears);
                String portalName = opToOdMigrationForm.getSdpODPortalName();
                // Reloading here means the config written by updateCoreConfig below starts from
                // the latest row rather than the snapshot taken at the start.
                coreConfig = EntityMetaDataHandler.resetAndGetCoreConfig();//we need updated coreconfig(when migration status gets updated)
                String selectedEntities = opToOdMigrationForm.getEntitySelection();
                JSONObject entityList = entityMetaDataHandler.getEntityDetailsJson(true); //fetching the complete entities list to check if the obtained entities are valid
                request.setAttribute("entityList", entityList.toString());
                // isPermittedToMoveData is false when no credential is stored, the token cannot be
                // fetched, or the portal is not listed; any of these skips the start and goes on
                // to saving credentials.
                if(isPermittedToMoveData(portalName, sdpODUrl, coreConfig.getCredentialID()))
                {
                    try {
                        if (selectedEntities == null || selectedEntities.isEmpty()) {
                            LOGGER.log(Level.INFO, "Invalid Entity Selection. Please add at least one entity");
                            return mapping.findForward(null);
                        }
                        // Selected IDs are compared as strings against ENTITY_ID values, so the
                        // split keeps any whitespace: "5, 7" yields " 7", which matches no ID and
                        // is rejected.
                        String[] entitySelection = selectedEntities.split(",");
                        // The full entity JSON is expected to hold an "entityList" array whose
                        // objects each carry ENTITY_ID.
                        Iterator<Object> itr = entityList.getJSONArray("entityList").iterator();
                        List<String> entityIDs = new ArrayList<>();
                        while (itr.hasNext()) {
                            JSONObject entityJson = (JSONObject) itr.next();
                            entityIDs.add(entityJson.get("ENTITY_ID").toString());
                        }
                        // Every selected ID must be a known entity; duplicates pass. With known
                        // IDs {1,2,3}, "1,3" is accepted and "1,4" is rejected.
                        if (!new HashSet<>(entityIDs).containsAll(Arrays.asList(entitySelection))) {
                            LOGGER.log(Level.INFO, "Invalid Entity Selection. Please add proper entityID Values");
                            return mapping.findForward(null);
                        }
                        long startTime;
                        long endTime;
                        // A non-trial run takes its data range from the form, while a trial run
                        // always covers the month before now.
                        if (!"trial".equals(mode)) {
                            startTime = opToOdMigrationForm.getStartTime(); // in miillis from 1970
                            endTime = opToOdMigrationForm.getEndTime();
                            // check if end time > current time
                            Calendar calObj = Calendar.getInstance();
                            calObj.setTime(new Date());  // setting to current time
                            // Moving the calendar to the last millisecond of today allows an end
                            // time anywhere within today but rejects any time from tomorrow on.
                            calObj.set(Calendar.HOUR_OF_DAY, 23);
                            calObj.set(Calendar.MINUTE, 59);
                            calObj.set(Calendar.SECOND, 59);
                            calObj.set(Calendar.MILLISECOND, 999);
                            // The span limit in days is 365 times maxYears, capped at 5 years: "2"
                            // gives 730 days and "10" gives 1825. The day count below uses integer
                            // division, so a span of 730.9 days computes as 730 and passes a 730
                            // limit.
                            long maxNoOfDays = 365L * Math.min(Long.parseLong(maxYears), 5L);
                            // Rejected cases are a reversed or zero-length range, a span over the
                            // limit, an end time after today, and an unset start time of zero.
                            if (startTime >= endTime || ((endTime - startTime) / (24 * 60 * 60 * 1000)) > maxNoOfDays || endTime > calObj.getTimeInMillis() || startTime==0)
                            {
                                LOGGER.log(Level.INFO, "Invalid Date Selection. Please select proper start and end time");
                                return mapping.findForward(null);
                            }
                        }
                        else
                        {
                            // Calendar.add clamps the day of month, so if today's day does not
                            // exist in the previous month, the start falls on that month's last
                            // day.
                            Calendar cal = Calendar.getInstance();
                            endTime = cal.getTimeInMillis(); // current date
                            cal.add(Calendar.MONTH, -1); // convert to a month previous
                            startTime = cal.getTimeInMillis();
                        }
                        // setStartTime records when the run was initiated; the data range chosen
                        // above goes into the boundary fields.
                        coreConfig.setCloudDataCenter(cloudDC);
                        coreConfig.setCloudPortalName(portalName);
                        coreConfig.setStartTime(System.currentTimeMillis());
                        coreConfig.setUserID(ServiceDeskUtil.getInstance().fetchLoggedInUserID(request));
                        coreConfig.setMigrationStatus(OPtoODConstants.MigrationStatus.RUNNING);
                        // The global config migrationStatus is kept alongside the core config
                        // status; the resume branch reads it back into the core config.
                        GlobalConfigUtil.getInstance().updateGlobalConfigValue("migrationStatus", "OPtoODMigration", "1");  //running
                        coreConfig.setBoundryToStart(startTime);
                        coreConfig.setBoundryToEnd(endTime);
                        coreConfig.setTrial("trial".equals(mode));
                        // Both pause flags are cleared so the new run begins unpaused; the AC flag
                        // is written only under an MSP license and is created if it does not
                        // exist.
                        GlobalConfigUtil.getInstance().updateGlobalConfigValue("isAlreadyPaused", "OPtoODMigration", "false");
                        if(ServiceDeskUtil.getInstance().isMSPLicense())
                        {
                            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("isACAlreadyPaused", "OPtoODMigration", "false");
                        }
                        // The entity table reset and the zip deletion run before the new config
                        // and selection are stored. An exception at any step in this block is
                        // logged and rethrown, so the schedules below are never resumed for a
                        // half-written setup.
                        entityMetaDataHandler.resetEntityDetailsTable();
                        ZipUploader.getInstance().deleteAllZip();
                        EntityMetaDataHandler.getInstance().updateCoreConfig(coreConfig);
                        entityMetaDataHandler.updateSelectedEntities(entitySelection);

                    } catch (Exception e) {
                        LOGGER.log(Level.INFO, "Error occurred in writing to coreconfig table {0}", new Object[]{e.getMessage()});
                        throw e;
                    }

                    // Resuming the two scheduled tasks is what sets the run going, and it happens
                    // only after the config and entity selection have been stored.
                    AdminUtil.getInstance().resumeTask("OPToODZipCreationTemplate",null,null,null);
                    AdminUtil.getInstance().resumeTask("OPToODDataUploadTemplate",null,null,null);

                    request.setAttribute("sdp_ondemand_url", sdpODUrl);
                    // The import history link combines the OD domain URL with the chosen portal
                    // name.
                    request.setAttribute("import_history_url", sdpODUrl+"/app/"+portalName+"/AdminDetails.cc?forwardTo=dataImportHistory" );
                    // The user ID stored in the config is converted with Long.valueOf for the
                    // system log entry.
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "OP To OD Migration", "Migration initiated", "-", 2, 4, Long.valueOf(coreConfig.getUserID()));
                    return mapping.findForward("displayProgress");
                }
                // Reaching here means the start conditions failed, so the screen is prepared for
                // entering credentials again.
                request.setAttribute("sdp_ondemand_urls_list",ODUrlJsonObj.toString());
                // Credentials are saved only when neither the client ID field nor the client
                // secret field is empty.
                if(!"".equals(opToOdMigrationForm.getOauthClientId()) && !"".equals(opToOdMigrationForm.getOauthClientSecret()))
                {
                    addOrUpdateOauthCred(request,opToOdMigrationForm,coreConfig.getCredentialID());
                }
                return mapping.findForward("displayScreen");
            }
            else if("getProgressDetails".equals(forwardTo))
            {
                // Returns entity progress JSON with the status snapshot added; the exception
                // message is included only when the status is HALTED.
                response.setHeader("Content-Type", "application/json");
                response.setCharacterEncoding("UTF-8");
                JSONObject json = entityMetaDataHandler.getEntityDetailsJson(false);
                json.put("migrationStatus",migrationStatus);
                if(migrationStatus == OPtoODConstants.MigrationStatus.HALTED){
                    json.put("exceptionMessage",EntityMetaDataHandler.getInstance().getExceptionMessage());
                }
                response.getWriter().print(json.toString());
                return mapping.findForward(null);
            }
            else if("getPortalInfo".equals(forwardTo))  //call for listing portals in select
            {
                response.setHeader("Content-Type", "application/json");
                response.setCharacterEncoding("UTF-8");
                // The token is fetched before the data center check; if the token or data center
                // is missing or invalid, or the portal info is null, the response body stays
                // empty.
                String accessToken = OauthOpOdMigUtil.getInstance().getAccessTokenValue(coreConfig.getCredentialID());
                if(cloudDC!=null && accessToken!=null && validateCloudDataCenter(request, sdpODDataCenterList, cloudDC)) {
                    JSONObject output = OPtoODMigrationUtil.getInstance().getPortalInfo(sdpODUrl, accessToken);
                    if (output != null) {
                        PrintWriter print = response.getWriter();
                        print.println(output.toString());
                        print.close();
                    }
                }
                return mapping.findForward(null);
            }
            else if("getEntityInfo".equals(forwardTo))
            {
                response.setHeader("Content-Type", "application/json");
                response.setCharacterEncoding("UTF-8");
                // Returns the full entity list, the same JSON used to validate selections when
                // starting a run.
                JSONObject output = entityMetaDataHandler.getEntityDetailsJson(true);
                if (output != null) {
                    PrintWriter print = response.getWriter();
                    print.println(output.toString());
                    print.close();
                }
                return mapping.findForward(null);
            }

            else if("getVersionInfo".equals(forwardTo))
            {
                response.setHeader("Content-Type", "application/json");
                response.setCharacterEncoding("UTF-8");
                String accessToken = OauthOpOdMigUtil.getInstance().getAccessTokenValue(coreConfig.getCredentialID());
                // The version check sends the local build number and module name as a JSON body,
                // using the GET method and the stored token, to the OD validate endpoint.
                String url = sdpODUrl+"/api/v3/migration_settings/_validate_build_version";
                String build_version = "{\"validate_build_version\": {\"build_version\":"+SDDataManager.getInstance().getBuildNumber()+",\"module\": \"SDPOP\"}}";
                JSONObject odResponse = OPtoODMigrationUtil.getInstance().getResponseJSON(url, build_version, accessToken, "GET", null, false);
                // The reply must contain a migration_settings object whose
                // is_build_version_compatible value is cast to Boolean. If the cast fails, the
                // exception reaches the outer catch. When the version is not compatible, the
                // supported OP build is added to the output as text.
                if(odResponse!=null && odResponse.has("migration_settings")) {
                    odResponse = odResponse.getJSONObject("migration_settings");
                    boolean result =(Boolean) odResponse.get("is_build_version_compatible");
                    JSONObject output = new JSONObject();
                    output.put("isVersionSupport", result);
                    if(!result)
                    {
                        String odSupportedVersion = odResponse.get("supported_op_build").toString();
                        LOGGER.log(Level.INFO, "ODSupportedVersion ::::::", new Object[]{odSupportedVersion});
                        output.put("odSupportedVersion", odSupportedVersion);
                    }
                    PrintWriter print = response.getWriter();
                    print.println(output);
                    print.close();
                }
                else
                {
                    // Any other reply, including null, gets a connection error message and leaves
                    // the response body empty.
                    LOGGER.log(Level.INFO, "Unexpected response from OD==>", new Object[]{odResponse});
                    messageUtil.setErorrMessageForm(new SDRequestWrapper(request), messageUtil.constructMSGForm("error","admin.optood.connection.error"));
                }
                return mapping.findForward(null);
            }
            else if("getPreValidationInfo".equals(forwardTo))  //To fetch whether prevalidation has any errors or not.
            {
                // The entitySelection parameter must be present and each comma-separated part must
                // parse as a long. A missing parameter or a non-numeric ID throws, and the
                // exception ends in the outer catch.
                String selectedEntities = request.getParameter("entitySelection");
                String[] entitySelection = selectedEntities.split(",");
                Long[] entityList = new Long[entitySelection.length];
                for (int i = 0; i < entitySelection.length; i++){
                    entityList[i] = Long.parseLong(entitySelection[i]);
                }
                // Pre-validation runs only while no migration is active; in any other state the
                // response body is empty.
                if(migrationStatus== OPtoODConstants.MigrationStatus.NOT_RUNNING ||
                    migrationStatus== OPtoODConstants.MigrationStatus.CANCELLED)
                {
                    response.setHeader("Content-Type", "application/json");
                    response.setCharacterEncoding("UTF-8");

                    JSONObject json = new JSONObject().put("hasPreValidationFailures", EntityMetaDataHandler.hasValidationFailures(new SDResourceBundle(request),entityList) );
                    response.getWriter().println(json.toString());

                }
                return mapping.findForward(null);
            }
            else if("getPreValXLS".equals(forwardTo))  //To download prevalidation XLS file.
            {
                File dir = new File(new StringBuffer(OPtoODMigrationUtil.getPreValXLSLocation()).toString());
                File[] files = dir.listFiles();
                // Sorting by lastModified in reverse puts the newest file first, and only that
                // file is sent.
                Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
                File file = Arrays.stream(files).iterator().next();
                if(file != null) {
                    // The download name drops everything from the first dot onward, so
                    // "report.2.xls" is sent as "report".
                    String fileName = file.getName().substring(0,file.getName().indexOf("."));
                    SDPAPIUtil.getInstance().sendAttachement(file.getPath(), request, response, fileName, "XLS");
                }
                return mapping.findForward(null);
            }
            else if("preValidateMigration".equals(forwardTo)) //To pre validate any failures before migration.
            {
                JSONObject output = new JSONObject();
                String referer = request.getHeader("referer");
                // A URL or referer containing "localhost" sets the host flag and skips the storage
                // check. Otherwise the attachment flag is set when checkAndUpdateStorageFlag
                // returns false. An empty JSON object means neither flag applies.
                if(request.getRequestURL().toString().contains("localhost") || (referer!=null && referer.contains("localhost")))
                {
                    output.put("host",true);
                }
                else
                {
                    if(!AttachmentAPIUtil.getInstance().checkAndUpdateStorageFlag())
                    {
                        output.put("attachment",true);
                    }
                }
                // The bytes use the platform default charset, and no content type is set on this
                // branch.
                response.getOutputStream().write(output.toString().getBytes());
                return mapping.findForward(null);
            }
            else if("resumeMigration".equals(forwardTo)) //paused, halted or stopped state to running
            {
                // Resume acts only from PAUSED, HALTED or STOPPED. Only PAUSED rewrites the global
                // status to running first. The core config status is then copied from the global
                // value, so for HALTED or STOPPED it takes whatever the global entry already
                // holds, and a non-integer value makes parseInt throw.
                if (migrationStatus == OPtoODConstants.MigrationStatus.PAUSED ||
                    migrationStatus == OPtoODConstants.MigrationStatus.HALTED ||
                    migrationStatus == OPtoODConstants.MigrationStatus.STOPPED) {
                    if (migrationStatus == OPtoODConstants.MigrationStatus.PAUSED) {
                        GlobalConfigUtil.getInstance().updateGlobalConfigValue("migrationStatus", "OPtoODMigration", "1"); //revert to running
                    }
                    coreConfig.setMigrationStatus(Integer.parseInt(
                        GlobalConfigUtil.getInstance().getGlobalConfigValue("migrationStatus", "OPtoODMigration")));
                    EntityMetaDataHandler.getInstance().updateCoreConfig(coreConfig);
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "OP To OD Migration", "Migration resumed", "-", 2, 4, ServiceDeskUtil.getInstance().getUserId());

                    AdminUtil.getInstance().resumeTask("OPToODZipCreationTemplate",null,null,null);
                    AdminUtil.getInstance().resumeTask("OPToODDataUploadTemplate",null,null,null);

                }
                // Every state-changing branch ends in a redirect to the setup wizard whether or
                // not it changed anything, so a page refresh does not repeat the action.
                ActionForward newAf = new ActionForward("/SetUpWizard.do?forwardTo=optood");
                newAf.setRedirect(true);
                return newAf;
            }
            else if("stopMigration".equals(forwardTo))  //running to stop state of migration
            {
                // Stop acts only from RUNNING or RE_RUNNING and writes only the core config
                // status. The schedules are not suspended and the global migrationStatus entry is
                // left unchanged.
                if (migrationStatus == OPtoODConstants.MigrationStatus.RUNNING ||
                        migrationStatus == OPtoODConstants.MigrationStatus.RE_RUNNING)
                {
                    coreConfig.setMigrationStatus(OPtoODConstants.MigrationStatus.STOPPED);
                    EntityMetaDataHandler.getInstance().updateCoreConfig(coreConfig);
                }
                ActionForward newAf = new ActionForward("/SetUpWizard.do?forwardTo=optood");
                newAf.setRedirect(true);
                return newAf;
            }
            else if("cancelMigration".equals(forwardTo))  //any state other than running to cancel state
            {
                // Cancel acts from any state except RUNNING and RE_RUNNING. It suspends both tasks
                // and terminates the migration. Clearing the credential ID means the next start
                // finds no credential, so isPermittedToMoveData returns false until new
                // credentials are saved.
                if (migrationStatus != OPtoODConstants.MigrationStatus.RUNNING &&
                    migrationStatus != OPtoODConstants.MigrationStatus.RE_RUNNING) {
                    AdminUtil.getInstance().suspendTask("OPToODZipCreationTemplate");
                    AdminUtil.getInstance().suspendTask("OPToODDataUploadTemplate");
                    EntityMetaDataHandler.getInstance().terminateMigration();
                    coreConfig.setMigrationStatus(OPtoODConstants.MigrationStatus.CANCELLED);
                    coreConfig.setCredentialID(null);
                    EntityMetaDataHandler.getInstance().updateCoreConfig(coreConfig);
                }
                ActionForward newAf = new ActionForward("/SetUpWizard.do?forwardTo=optood");
                newAf.setRedirect(true);
                return newAf;
            }
            else if("rerunMigration".equals(forwardTo)) //paused or not running state to re-run state
            {
                // From NOT_RUNNING, a rerun is refused if either schedule is enabled or another
                // instance is migrating, and the progress page is shown with isMigAlreadyRunning
                // set.
                if(migrationStatus == OPtoODConstants.MigrationStatus.NOT_RUNNING)
                {
                    boolean isSchedulesInProgress = AdminUtil.getInstance().isScheduleEnabled("OPToODZipCreationTemplate") ||
                        AdminUtil.getInstance().isScheduleEnabled("OPToODDataUploadTemplate");

                    if(isSchedulesInProgress || EntityMetaDataHandler.getInstance().isMigRunningInAnyOtherInstance())
                    {
                        request.setAttribute("isMigAlreadyRunning",true);
                        return mapping.findForward("displayProgress");
                    }
                }
                String rerunEntitySelection = opToOdMigrationForm.getRerunEntitySelection();
                // A rerun proceeds only from PAUSED or NOT_RUNNING with a non-empty selection; the
                // comma-separated IDs are passed on as the entities to record for the rerun.
                if((migrationStatus == OPtoODConstants.MigrationStatus.PAUSED ||
                    migrationStatus == OPtoODConstants.MigrationStatus.NOT_RUNNING) &&
                    (rerunEntitySelection!=null && !rerunEntitySelection.equals("")))
                {
                    EntityMetaDataHandler.getInstance().updateFailedEntitiesRecord(rerunEntitySelection.split(","));
                    if (migrationStatus == OPtoODConstants.MigrationStatus.PAUSED) //reset pause to false if already paused
                    {
                        GlobalConfigUtil.getInstance().updateGlobalConfigValue("isAlreadyPaused", "OPtoODMigration", "false");
                        if(ServiceDeskUtil.getInstance().isMSPLicense())
                        {
                            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("isACAlreadyPaused", "OPtoODMigration", "false");
                        }
                    }
                    coreConfig.setMigrationStatus(OPtoODConstants.MigrationStatus.RE_RUNNING);  //(re-run state)
                    // The global entry is set to "4" alongside RE_RUNNING in the core config,
                    // following the same pattern the start branch uses with "1" for RUNNING.
                    GlobalConfigUtil.getInstance().updateGlobalConfigValue("migrationStatus", "OPtoODMigration", "4");
                    EntityMetaDataHandler.getInstance().updateCoreConfig(coreConfig);
                    AdminUtil.getInstance().resumeTask("OPToODZipCreationTemplate",null,null,null);
                    AdminUtil.getInstance().resumeTask("OPToODDataUploadTemplate",null,null,null);
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "OP To OD Migration", "Migration reran", "-", 2, 4, ServiceDeskUtil.getInstance().getUserId());
                }
                ActionForward newAf = new ActionForward("/SetUpWizard.do?forwardTo=optood");
                newAf.setRedirect(true);
                return newAf;
            }
            // The default path is reached when forwardTo matches no branch; the form page counts
            // as requested only when showFormPage is exactly "true".
            boolean showFormPage = false;
            if("true".equals(request.getParameter("showFormPage")))
            {
                showFormPage = true;
            }
            JSONObject entityDetailsJson = entityMetaDataHandler.getEntityDetailsJson(false);
            request.setAttribute("sdp_ondemand_urls_list", ODUrlJsonObj.toString());
            if(entityDetailsJson.has("entityList"))
            {
                JSONArray entityList = (JSONArray)entityDetailsJson.get("entityList");
                Long completedEntity = 0L;
                boolean isStarted = false;
                coreConfig = new OPtoODCoreConfig();
                Long start_time = coreConfig.getStartTime();
                for(int i=0;i<entityList.length();i++)
                {
                    JSONObject entityJson = entityList.getJSONObject(i);
                    Long processed_count = 0L;
                    Long total_count = 0L;
                    // STATUS is required, and getLong throws if it is absent. Missing counts
                    // default to 0, so an entity with status 3 and neither count present counts as
                    // complete, since 0 equals 0.
                    Long status = entityJson.getLong("STATUS");
                    if(entityJson.has("PROCESSED_COUNT"))
                    {
                        processed_count = entityJson.getLong("PROCESSED_COUNT");
                    }
                    if(entityJson.has("TOTAL_COUNT"))
                    {
                        total_count = entityJson.getLong("TOTAL_COUNT");
                    }
                    // This test does not depend on the entity, so it gives the same answer on
                    // every pass through the loop.
                    if(start_time != 0 && start_time < System.currentTimeMillis())
                    {
                        isStarted = true;
                    }
                    // For entities with status 4, status 3 at 10 of 10, and status 3 at 5 of 10,
                    // completedEntity ends at 2.
                    if(status == 4L || (status == 3L &&
                        processed_count.equals(total_count)))  //if processed count = total count , then status=processed
                    {
                        completedEntity++;
                    }
                }
                /** if any entity is failed, it should still be in progress page rather than coming back and forth */
                if(!((migrationStatus == OPtoODConstants.MigrationStatus.NOT_RUNNING ||
                        migrationStatus == OPtoODConstants.MigrationStatus.CANCELLED) && showFormPage)  //form page not requested for a migration that is not running
                    && ((isStarted && (completedEntity != entityList.length() || !showFormPage)) //migration in progress
                    || (cloudDC!=null && completedEntity == entityList.length() && !showFormPage))) //all entities processed
                {
                    if(ODUrlJsonObj.optJSONObject(cloudDC)!=null)  //retrieving corresponding domain url
                    {
                        request.setAttribute("sdp_ondemand_url", sdpODUrl);
                        request.setAttribute("import_history_url", sdpODUrl+"/app/"+coreConfig.getCloudPortalName()+"/AdminDetails.cc?forwardTo=dataImportHistory" );
                    }
                    return mapping.findForward("displayProgress");
                }
            }
            // Reaching the setup screen recomputes the in-progress flag so the page can block a
            // new start while schedules or another instance are active.
            boolean isSchedulesInProgress = AdminUtil.getInstance().isScheduleEnabled("OPToODZipCreationTemplate") ||
                                            AdminUtil.getInstance().isScheduleEnabled("OPToODDataUploadTemplate");

            boolean isMigrationInProgress = isSchedulesInProgress ||
                    EntityMetaDataHandler.getInstance().isMigRunningInAnyOtherInstance();

            request.setAttribute("isMigrationInProgress", isMigrationInProgress);
            return mapping.findForward("displayScreen");
        }
        catch (Exception e)
        {
            // This catch also receives exceptions rethrown from the core config writes above, and
            // always answers with the generic save error and a null forward.
            messageUtil.setErorrMessageForm(new SDRequestWrapper(request), messageUtil.constructMSGForm("error", "sdp.archive.adminSetup.saveErrorMsg"));
            e.printStackTrace();
            return mapping.findForward(null);
        }

    }

    /**
     * Returns true only on an exact, case-sensitive match against the known data center keys; on
     * failure it also queues an error message on the request.
     */
    private boolean validateCloudDataCenter(HttpServletRequest request, List<String> sdpODDataCenterList, String dataCenter) throws Exception {
        if(!sdpODDataCenterList.contains(dataCenter))
        {
            LOGGER.log(Level.INFO, "Invalid ServiceDesk Plus Cloud Data Center");
            messageUtil.setErorrMessageForm(new SDRequestWrapper(request), messageUtil.constructMSGForm("error", "admin.optood.sdpdatacenter.invalid"));
            return false;
        }
        return true;
    }


    /**
     * Loads the OAuth credential row by ID when one is stored, or builds a new row when there is
     * none or it is not found. The RSA-decrypted client ID and secret, the auth and token URLs for
     * the form's data center, and the fixed scope are written into the row. An existing row is
     * updated in place. A new row is added, and its generated ID is saved into the core config.
     * Persistence errors are only logged, but failures before the try block, such as decryption,
     * propagate to the caller.
     */
    private void addOrUpdateOauthCred(
        HttpServletRequest request,
        OpToOdMigrationForm form,
        Object credId
    ) throws Exception {

        DataObject tempDO = ResourcesUtil.getInstance().constructDataObject();
        boolean exists = false;
        Row oauthRow = null;
        // Starts empty and is replaced by the lookup result only when a credential ID exists; the
        // update path uses it only when a row was found.
        DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
        if (credId != null) {
            Criteria pkCriteria = new Criteria(Column.getColumn("OauthCredential", "CREDENTIALID"), credId, QueryConstants.EQUAL);

            dataObject = DataAccessUtil.getInstance().get("OauthCredential", pkCriteria);
            oauthRow = dataObject.getFirstRow("OauthCredential");
            exists = oauthRow != null;
        }

        if (!exists) {
            oauthRow = new Row("OauthCredential");
        }

        // The accounts URL comes from the form's data center, not the fallback one resolved from
        // the saved config.
        String accUrl = SdpODUrlUtil.getInstance().getAccUrlForOdDc(form.getSdpODDataCenter());
        oauthRow.set("CLIENTID", SecurityUtil.getInstance().decryptDataWithRSA(form.getOauthClientId()));
        oauthRow.set("CLIENTSECRET", SecurityUtil.getInstance().decryptDataWithRSA(form.getOauthClientSecret()));
        oauthRow.set("AUTHURL", accUrl + "/oauth/v2/auth");
        oauthRow.set("TOKENURL", accUrl + "/oauth/v2/token");
        // The scope grants create, read and update on setup only.
        oauthRow.set("SCOPE", "SDPOnDemand.setup.CREATE,SDPOnDemand.setup.READ,SDPOnDemand.setup.UPDATE");
        
        try
        {
            OPtoODCoreConfig coreConf = EntityMetaDataHandler.getCoreConfig();
            if (exists) {
                dataObject.updateRow(oauthRow);
                ResourcesUtil.getInstance().update(dataObject);
                coreConf.setCloudDataCenter(form.getSdpODDataCenter());
            } else {
                tempDO.addRow(oauthRow);
                DataObject dob = ResourcesUtil.getInstance().add(tempDO);
                // The generated credential ID is read back from the object returned by add, since
                // the new row has no ID until it is stored.
                credId = dob.getFirstValue("OauthCredential", "CREDENTIALID");
                coreConf.setCredentialID(credId.toString());
                coreConf.setCloudDataCenter(form.getSdpODDataCenter());
            }
            EntityMetaDataHandler.getInstance().updateCoreConfig(coreConf);

            request.setAttribute("od_dc", form.getSdpODDataCenter());
            request.setAttribute("client_id", SecurityUtil.getInstance().decryptDataWithRSA(form.getOauthClientId()));
            request.setAttribute("client_secret", SecurityUtil.getInstance().decryptDataWithRSA(form.getOauthClientSecret()));
            SDResourceBundle bnd = new SDResourceBundle(request);
            // The page receives the servlet path with module opodmigration as OauthInitUri, plus
            // the decrypted client details and an info alert about the redirect.
            String url = "/servlet/OauthServlet?module=opodmigration";
            request.setAttribute("OauthInitUri", url);
            MailUtilities.setInfoAlert(request, bnd.getString("auth.oauth.common.redirect.info"));
        }
        catch(Exception e)
        {
            LOGGER.log(Level.INFO, "Error occurred in saving credentials to db {0}", new Object[]{e.getMessage()});
        }
    }

    /**
     * Returns false when no credential ID is stored, when fetching the token throws, or when the
     * portal info is null. Otherwise it collects each "name" from the "portals" array and checks
     * for an exact match. With portals named alpha and beta, "beta" returns true and "Beta"
     * returns false. A malformed reply makes getJSONArray or getString throw, and the exception
     * propagates.
     */
    private boolean isPermittedToMoveData(
        String portalName,
        String sdpODUrl,
        Object credId
    ) throws Exception {

        if(credId==null) {
            return false;
        }

        String accessToken;

        try {
            accessToken = OauthOpOdMigUtil.getInstance().getAccessTokenValue(credId);
        }
        catch (Exception e){
            return false;
        }

        JSONObject output = OPtoODMigrationUtil.getInstance().getPortalInfo(sdpODUrl, accessToken);
        if(output==null)
        {
            return false;
        }
        List<String> portalsList = new ArrayList<>();
        JSONArray jsonArray = output.getJSONArray("portals");
        int len = jsonArray.length();
        for(int i=0;i<len;i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            portalsList.add(jsonObject.getString("name"));
        }
        return portalsList.contains(portalName);

    }

}
