/*
 * Runs as a task-engine job that rewrites stored helpdesk data in three passes, each returning
 * true when nothing is left to process and false on an early failure. Two passes walk custom
 * report SQL one report per query, carrying a report id forward between queries. One of them
 * replaces CHANGETOCI and CI table and column references with CHANGETOASSET and RESOURCES names,
 * finding aliases by parsing the query with the SwisSQL API. The other widens a CIID column filter
 * in change-history-diff reports. The third pass HTML-encodes change note descriptions in batches
 * and fills their update fields from their creation fields.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.reports.sdpswissql.TableAndColumnNameChanger;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangeMigrationTask implements Task {

    /**
     * Loaded by reflection when the instance is created. Field initializers run before the
     * constructor body, which is why the constructor declares ClassNotFoundException and
     * NoSuchMethodException. The class and its single-String constructor are shared by every
     * report that the CI migration parses.
     */
    Class<?> swissqlClass = Class.forName("com.adventnet.swissqlapi.SwisSQLAPI");
    Constructor<?> constructor = swissqlClass.getConstructor(String.class);
    private Logger logger;

    public ChangeMigrationTask() throws ClassNotFoundException, NoSuchMethodException {
        this.logger = Logger.getLogger(ChangeMigrationTask.class.getName());
        logger.log(Level.INFO, "ChangeMigrationTask has been Instantiated");
    }

    @Override
    public void executeTask(TaskContext tc) throws TaskExecutionException {
        // The passes run in this fixed order and their boolean results are ignored, so a pass that
        // fails does not stop the later ones from running.
        this.hanldeChangeToCIReportMigration();
        this.hanldeChangeHisDiffReportMigration();
        this.handleNotesMigration();
    }

    private boolean handleNotesMigration()
    {
        // Works in batches of up to 50 rows. The loop ends only when a query returns no rows, so
        // each batch must be written back in a form the criterion no longer selects. An exception
        // is logged and the migration stops.
        while(true){
            try
            {
                SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("ChangeToNotes"));
                sqImpl.addSelectColumn(Column.getColumn("SDPNotes", "NOTESID"));
                sqImpl.addSelectColumn(Column.getColumn("SDPNotes", "DESCRIPTION"));
                sqImpl.addSelectColumn(Column.getColumn("SDPNotes", "USERID"));
                sqImpl.addSelectColumn(Column.getColumn("SDPNotes", "RECORDEDDATE"));
                sqImpl.addSelectColumn(Column.getColumn("SDPNotes", "UPDATEDBY"));
                sqImpl.addSelectColumn(Column.getColumn("SDPNotes", "UPDATEDTIME"));
                Join join = new Join("ChangeToNotes", "SDPNotes", new String[] { "NOTESID" }, new String[] { "NOTESID" }, 1);
                sqImpl.addJoin(join);
                // UPDATEDTIME is the column this criterion tests and the one filled from
                // RECORDEDDATE below. The range always starts at offset 0, so progress comes only
                // from processed rows dropping out of this criterion.
                sqImpl.setCriteria(new Criteria(Column.getColumn("SDPNotes", "UPDATEDTIME"), (Object)null, 0));
                sqImpl.setRange(new Range(0, 50));

                DataObject chgNotesDO = MDHSettings.getInstance().getAllHelpdeskData(sqImpl);
                if(chgNotesDO != null && !chgNotesDO.isEmpty())
                {
                    final Iterator notesItr = chgNotesDO.getRows("SDPNotes");
                    while (notesItr.hasNext()) {
                        Row note_row = (Row) notesItr.next();
                        String description = (String) note_row.get("DESCRIPTION");
                        note_row.set("DESCRIPTION", XSSEncoder.getInstance().encodeHTML(description));
                        note_row.set("UPDATEDBY", note_row.get("USERID"));
                        note_row.set("UPDATEDTIME", note_row.get("RECORDEDDATE"));
                        // Rows are changed in memory and marked with updateRow. Nothing reaches
                        // the database until the whole batch is written on the next line.
                        chgNotesDO.updateRow(note_row);
                    }
                    // One write saves the whole batch. If it throws, the catch ends the pass, and
                    // batches saved earlier stay migrated.
                    MDHSettings.getInstance().updateAllHelpdeskData(chgNotesDO);
                }
                else{
                    return true;
                }
            }

            catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in ChangeMigration Task", e);
                return false;
            }
        }
    }
    private boolean hanldeChangeToCIReportMigration() {

        // Flag 2 is Pattern.CASE_INSENSITIVE, so these patterns match table-qualified references
        // in any letter case. Aliased references are handled by the loops further down.
        Pattern ChangeToCIAliasPattern = Pattern.compile("CHANGETOCI.CIID", 2);
        Pattern CIAliasPattern = Pattern.compile("CI.CIID", 2);
        Pattern CINameAliasPattern = Pattern.compile("CI.CINAME", 2);

        // Acts as a cursor. After a report is read, this holds one more than that report's id and
        // feeds the REPORTID criterion of the next query, so each pass moves on from the last
        // report that was read.
        Long reportId = 0L;

        while(true) {
            String oldQuery = null;
            try {
                SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("CustomReportQuery"));
                sqImpl.addSelectColumn(Column.getColumn("CustomReportQuery", "REPORTID"));
                sqImpl.addSelectColumn(Column.getColumn("CustomReportQuery", "REPORT_QUERY"));
                Join join = new Join("CustomReportQuery", "CustomReport_Details", new String[] { "REPORTID" }, new String[] { "REPORTID" }, 1);
                sqImpl.addJoin(join);
                // Report type id 2, the CHANGETOCI text in REPORT_QUERY and the REPORTID cursor
                // are combined with and. Together with the sort and the one-row range, each pass
                // of the loop handles a single report.
                Criteria cri = new Criteria(Column.getColumn("CustomReport_Details", "REPORTTYPE_ID"), (Object)2, 0);
                cri = cri.and(new Criteria(Column.getColumn("CustomReportQuery", "REPORT_QUERY"), "CHANGETOCI", 22, false));
                cri = cri.and(new Criteria(Column.getColumn("CustomReportQuery", "REPORTID"), reportId, 4));
                sqImpl.addSortColumn(new SortColumn("CustomReportQuery", "REPORTID", true));
                sqImpl.setCriteria(cri);
                sqImpl.setRange(new Range(0, 1));

                DataObject reportDO = MDHSettings.getInstance().getAllHelpdeskData(sqImpl);
                // An empty result is the only normal exit from the loop, and it makes the method
                // return true.
                if (reportDO == null || reportDO.isEmpty()) {
                    return true;
                }

                Iterator reportItr = reportDO.getRows("CustomReportQuery");
                if(reportItr.hasNext()) {
                    Row report_row = (Row) reportItr.next();
                    reportId = report_row.getLong("REPORTID");
                    reportId++;
                    oldQuery = (String) report_row.get("REPORT_QUERY");
                    // The query text is parsed by reflection. A SwisSQL object is built from the
                    // text, and its no-argument parse method yields the statement passed to
                    // TableAndColumnNameChanger.
                    Object swissqlInstance = constructor.newInstance(new Object[]{oldQuery});
                    Method method = swissqlClass.getMethod("parse");
                    Object statement = method.invoke(swissqlInstance);

                    // As the loop below uses it, aliasMap maps each alias in the statement to its
                    // table name. That loop picks out the aliases of CHANGETOCI and of CI.
                    TreeMap aliasMap = new TableAndColumnNameChanger(statement).aliasMap;

                    ArrayList<String> ChangeToCIAlias = new ArrayList<String>();
                    ArrayList<String> CIAlias = new ArrayList<String>();

                    // Collect the aliases used for the CHANGETOCI and CI tables
                    for (Map.Entry<String, String> entry : ((TreeMap<String, String>) aliasMap).entrySet()) {
                        if (entry.getValue().equalsIgnoreCase("CHANGETOCI")) {
                            ChangeToCIAlias.add(entry.getKey());
                        } else if (entry.getValue().equalsIgnoreCase("CI")) {
                            CIAlias.add(entry.getKey());
                        }
                    }

                    // The order matters. Table-qualified references are replaced before the bare
                    // table rename at the end, so CHANGETOCI.CIID becomes CHANGETOASSET.ASSETID.
                    // In the reverse order it would become CHANGETOASSET.CIID and no longer match.
                    Matcher ChangeToCIAliasMatcher = ChangeToCIAliasPattern.matcher(oldQuery);
                    oldQuery = ChangeToCIAliasMatcher.replaceAll("CHANGETOASSET.ASSETID");

                    Matcher CIAliasMatcher = CIAliasPattern.matcher(oldQuery);
                    oldQuery = CIAliasMatcher.replaceAll("RESOURCES.RESOURCEID");

                    Matcher CINameAliasMatcher = CINameAliasPattern.matcher(oldQuery);
                    oldQuery = CINameAliasMatcher.replaceAll("RESOURCES.RESOURCENAME");

                    // Example: with alias cc mapped to CHANGETOCI, cc.ciid becomes cc.ASSETID.
                    // With alias r mapped to CI, r.CINAME becomes r.RESOURCENAME. The alias itself
                    // is kept.
                    for (String element : ChangeToCIAlias) {
                        oldQuery = oldQuery.replaceAll("(?i)" + element + ".CIID", element + ".ASSETID");
                    }

                    for (String element : CIAlias) {
                        oldQuery = oldQuery.replaceAll("(?i)" + element + ".CIID", element + ".RESOURCEID");
                        oldQuery = oldQuery.replaceAll("(?i)" + element + ".CINAME", element + ".RESOURCENAME");
                    }

                    // Renames any remaining CHANGETOCI text, such as the table name in FROM or
                    // JOIN clauses. This has to come after the column rewrites, whose patterns
                    // rely on the old name.
                    oldQuery = oldQuery.replaceAll("(?i)CHANGETOCI", "CHANGETOASSET");
                    // Renames a standalone CI table name only when it is bounded by whitespace,
                    // '=', ',', a parenthesis or the start or end of the text, and keeps those
                    // characters. For example, " ci," becomes "
                    // resources,". Identifiers that merely contain "ci" are untouched.
                    oldQuery = oldQuery.replaceAll("(?i)(^|[\\s=,(])ci([\\s=,()]|$)", "$1resources$2");

                    // The same rewritten text goes into all three query columns, replacing any
                    // separate MSSQL or PostgreSQL text with this one.
                    report_row.set("REPORT_QUERY", oldQuery);
                    report_row.set("REPORT_QUERY_MSSQL", oldQuery);
                    report_row.set("REPORT_QUERY_POSTGRESQL", oldQuery);
                    reportDO.updateRow(report_row);
                }
                // Runs even when the iterator gave no row, and then saves the data object as it
                // was read.
                MDHSettings.getInstance().updateAllHelpdeskData(reportDO);
            } catch (Exception e) {
                // If oldQuery is set, the report was read before the failure. The loop then goes
                // on with the cursor already advanced, and that report is left unchanged. If
                // oldQuery is still null, the failure came while querying or reading, and the pass
                // returns false.
                logger.log(Level.FINE, "ChangeMigration Failed for query", oldQuery);
                logger.log(Level.INFO, "Report ID: ", reportId);
                logger.log(Level.SEVERE, "Exception in ChangeMigration Task", e);
                if (oldQuery == null) {
                    return false;
                }
            }
        }
    }

    /**
     * Uses the same report-id cursor and one-report-per-query loop as the CI migration. It
     * rewrites the text with plain regular expressions and does no parsing.
     */
    private boolean hanldeChangeHisDiffReportMigration() {

        Long reportId = 0L;

        while (true) {
            String oldQuery = null;
            try {
                SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("CustomReportQuery"));
                sqImpl.addSelectColumn(Column.getColumn("CustomReportQuery", "REPORTID"));
                sqImpl.addSelectColumn(Column.getColumn("CustomReportQuery", "REPORT_QUERY"));
                Join join = new Join("CustomReportQuery", "CustomReport_Details", new String[] { "REPORTID" }, new String[] { "REPORTID" }, 1);
                sqImpl.addJoin(join);
                Criteria cri = new Criteria(Column.getColumn("CustomReport_Details", "REPORTTYPE_ID"), (Object)2, 0);
                cri = cri.and(new Criteria(Column.getColumn("CustomReportQuery", "REPORT_QUERY"), "changehistorydiff", 22, false));
                cri = cri.and(new Criteria(Column.getColumn("CustomReportQuery", "REPORTID"),reportId, 4));
                sqImpl.setCriteria(cri);
                sqImpl.setRange(new Range(0, 1));
                sqImpl.addSortColumn(new SortColumn("CustomReportQuery", "REPORTID", true));

                DataObject reportDO = MDHSettings.getInstance().getAllHelpdeskData(sqImpl);
                if (reportDO == null || reportDO.isEmpty()) {
                    return true;
                }

                final Iterator reportItr = reportDO.getRows("CustomReportQuery");
                if (reportItr.hasNext()) {
                    Row report_row = (Row) reportItr.next();
                    reportId = report_row.getLong("REPORTID");
                    reportId++;
                    oldQuery = (String) report_row.get("REPORT_QUERY");
                    // Strips whitespace around a single '=' so the next line sees one fixed form.
                    // The lookahead skips an '=' that is followed by another '='. For example,
                    // columnname = 'CIID' becomes columnname='CIID', which the next line turns
                    // into columnname in ('CIID', 'ASSETID').
                    oldQuery = oldQuery.replaceAll("\\s*=(?!=)\\s*", "=");
                    // This match is case sensitive, so text such as COLUMNNAME='CIID' is left as
                    // it is.
                    oldQuery = oldQuery.replaceAll("columnname\\s*=\\s*'CIID'", "columnname in ('CIID', 'ASSETID')");
                    report_row.set("REPORT_QUERY", oldQuery);
                    report_row.set("REPORT_QUERY_MSSQL", oldQuery);
                    report_row.set("REPORT_QUERY_POSTGRESQL", oldQuery);
                    reportDO.updateRow(report_row);
                }
                MDHSettings.getInstance().updateAllHelpdeskData(reportDO);
            }
            catch (Exception e) {
                // As in the CI pass, a failure after the report text was read skips that report
                // and continues. A failure before that ends the pass with false.
                logger.log(Level.SEVERE, "ChangeMigration Failed for query", oldQuery);
                logger.log(Level.INFO, "Report ID: ", reportId);
                logger.log(Level.SEVERE, "Exception in ChangeMigration Task", e);
                if (oldQuery == null) {
                    return false;
                }
            }
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {
        // Stopping is not supported; every call throws UnsupportedOperationException.
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
