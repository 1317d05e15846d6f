/*
 * Checks that an import's uploaded files belong to the current user, and writes each finished
 * import into the admin audit history. getInstance hands out one shared instance, created on first
 * use under the class lock; the class keeps no state of its own.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Imports from files: whether the user may use the uploaded file, and the record of each import in the
 * admin audit history (module, file, result).
 */
public class ImportUtil
{
    private static Logger logger = Logger.getLogger(ImportUtil.class.getName());
    private static ImportUtil importUtil = null;

    public static synchronized ImportUtil getInstance()
    {
        if (importUtil == null) {
            importUtil = new ImportUtil();
        }
        return importUtil;
    }

    /** Whether each of the uploaded files is one the current user uploaded. */
    public boolean hasAccessToAttachment(String[] attachmentIds, String module) throws Exception
    {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        for (String id : attachmentIds) {
            // Every id must be all digits and name a temporary file that getUploadedTmpFile finds
            // for this user and module. The first failure ends the check with false, and an empty
            // array gives true.
            if (id == null || !id.matches("\\d+") || AttachmentAPIUtil.getInstance().getUploadedTmpFile(Long.valueOf(id), userId, module, false) == null) {
                logger.log(Level.INFO, "User {0} has no uploaded file {1} for {2}", new Object[] { userId, id, module });
                return false;
            }
        }
        return true;
    }

    /** Records an import: the module, who, the file and its result (status 1 done). */
    public void createImportHistory(String module, Long userId, String fileName, JSONObject result, int status) throws Exception
    {
        // The audit entry records three field changes from null: the file name, the status, and
        // the result as JSON text (null when there is no result). userId appears only in the log.
        java.util.HashMap<String, Object> params = com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil.getParamMapForAdminAudit("import", module, null, null);
        java.util.ArrayList<com.calvodex.sdpod.v3api.FieldDiff> diffs = new java.util.ArrayList<>();
        diffs.add(new com.calvodex.sdpod.v3api.FieldDiff("file_name", null, fileName));
        diffs.add(new com.calvodex.sdpod.v3api.FieldDiff("status", null, status));
        diffs.add(new com.calvodex.sdpod.v3api.FieldDiff("result", null, result == null ? null : result.toString()));
        com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(diffs, null, params);
        logger.log(Level.INFO, "Import of {0} by {1} recorded", new Object[] { fileName, userId });
    }
}
