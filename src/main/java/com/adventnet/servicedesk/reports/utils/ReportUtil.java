/*
 * Groups report helpers behind one lazily created shared instance: LIKE-pattern escaping of search
 * text, turning a named period into a two-item range through DateTime, single-value lookups in
 * Report_Modules and CustomReport_Details through DBUtilities, and writing a file into a zip
 * archive with zip4j. The methods share no state and can be called in any order, and each database
 * helper makes its own equality lookup.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.utils.DBUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reports: their modules (Report_Modules), saved reports (CustomReport_Details), date ranges,
 * search text and zipping a report file.
 */
public class ReportUtil {

    private static ReportUtil reportUtil = null;

    private ReportUtil() {
    }

    public static synchronized ReportUtil getInstance() {
        if (reportUtil == null) {
            reportUtil = new ReportUtil();
        }
        return reportUtil;
    }

    /** Search text with the LIKE wildcards (% and _) and backslash escaped. */
    public String escapeSpecialCharacters(String value) {
        // Backslash is doubled first so that the escapes added later for % and _ are not doubled
        // again: 50%_a\b becomes 50\%\_a\\b. Null passes through.
        return value == null ? null : value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /** [from, to] of a named period ("today", "this_week", ...); null for none. */
    public ArrayList getFromToDate(String period) {
        // Null, empty and all (in any case) mean no date limit, so the caller gets null instead of
        // a range.
        if (period == null || period.isEmpty() || "all".equalsIgnoreCase(period)) {
            return null;
        }
        Hashtable times = DateTime.determine_From_To_Times(period);
        // The list always has two items, from and then to; each is whatever the table holds under
        // that key, or null when the key is absent.
        ArrayList range = new ArrayList();
        range.add(times.get("from"));
        range.add(times.get("to"));
        return range;
    }

    /** The report module with the given name (Report_Modules.MODULE_NAME). */
    public Long getModuleIdByName(String moduleName) throws Exception {
        return DBUtilities.getInstance().getResultObject("Report_Modules", new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), moduleName, QueryConstants.EQUAL), "MODULE_ID");
    }

    /** The saved report as [{id, type}]. */
    public JSONArray getReportAsJson(Long reportId) throws Exception {
        JSONArray report = new JSONArray();
        Object type = DBUtilities.getInstance().getResultObject("CustomReport_Details", new Criteria(Column.getColumn("CustomReport_Details", "REPORTID"), reportId, QueryConstants.EQUAL), "REPORTTYPE_ID");
        // When the REPORTTYPE_ID lookup yields null, the result is an empty array rather than an
        // entry with a null type.
        if (type != null) {
            report.put(new JSONObject().put("id", reportId).put("type", type));
        }
        return report;
    }

    /** Zips the file (AES-encrypted with the password when one is given). */
    public void zipTheFile(String fileName, String zipFileName, String password) throws Exception {
        net.lingala.zip4j.model.ZipParameters parameters = new net.lingala.zip4j.model.ZipParameters();
        net.lingala.zip4j.ZipFile zip;
        // Encryption is switched on only for a non-empty password; a null or empty one writes a
        // plain archive.
        if (password != null && !password.isEmpty()) {
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(net.lingala.zip4j.model.enums.EncryptionMethod.AES);
            zip = new net.lingala.zip4j.ZipFile(zipFileName, password.toCharArray());
        } else {
            zip = new net.lingala.zip4j.ZipFile(zipFileName);
        }
        // The parameters are fully set before addFile, which reads them when it writes the entry.
        zip.addFile(new File(fileName), parameters);
        zip.close();
    }
}
