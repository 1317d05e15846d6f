/*
 * Writes a report for each mail that failed processing, then wraps it in a password-protected zip
 * under a per-portal error-mail log directory, and later bundles those zips into one archive.
 * logErrorMail builds the file name from the message id, and writeIntoErrorMailLog writes the
 * report and zips it with the password from getErrorMailPassword. createErrorMailZip unpacks every
 * per-mail zip with that same password and repacks the text files into errormaillogs.zip, adding
 * the files from SupportZipUtil. The password is read from the COMMONPASSWORD table through a
 * cache and generated on first use. Generating a new password wipes the whole log tree, because
 * zips made with the old password could no longer be opened.
 */
package com.calvodex.servicedesk.mail.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.helpdesk.action.SupportZipUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mail.core.MailScheduleBean;
import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.graph.GraphUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.models.Message;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;

import org.apache.commons.io.FileUtils;

public class ErrorMailUtil {

    /**
     * Table holding the zip password; rows are picked out by their CATEGORY column.
     */
    private static final String TABLE_COMMON_PASSWORD = "COMMONPASSWORD";
    private static final String ERROR_MAIL_PASSWORD_CATEGORY = "ERRORMAILPASSWORD";
    /**
     * Cache key for the whole COMMONPASSWORD table as loaded by getCommonPasswordCache.
     */
    private static final String ERROR_MAIL_PASSWORD_CACHE_KEY = "ERROR_MAIL_PASSWORD_DO";

    private static Logger logger = Logger.getLogger(ErrorMailUtil.class.getName());
    private static String sep = File.separator;
    /**
     * Root of all error-mail logs; normalized once by the constructor, and each portal gets a
     * numbered subdirectory under it.
     */
    private static String errorMailLogsDirectory = SDDataManager.getInstance().getRootDir()+File.separator+"errormaillogs";
    /**
     * Built eagerly at class load, after errorMailLogsDirectory is set above, so the constructor
     * sees the directory path.
     */
    private static ErrorMailUtil errorMailUtil = new ErrorMailUtil();
    private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("[HH:mm:ss:SSS]|[dd-MM-yyyy]");
    /**
     * Normalization must come first so the directory is created at the path that every later
     * method builds on.
     */
    private ErrorMailUtil() {
        this.normalizeErrorMailDirectory();
        this.createErrorMailDetailsDir();
    }
    
    private void normalizeErrorMailDirectory() {
        Path path = Paths.get(errorMailLogsDirectory);
        path = path.normalize();
        errorMailLogsDirectory = path.toString();
    }

    /**
     * mkdir creates only the last level, so the SDDataManager root directory must already exist; a
     * failure here is silent.
     */
    private void createErrorMailDetailsDir() {
        File file = new File(errorMailLogsDirectory);
        if(!file.exists()) {
            file.mkdir();
        }
    }
    
    public static ErrorMailUtil getInstance() {
        return errorMailUtil;
    }

    /**
     * Does nothing when the bean holds no mail or no file name can be derived, and logs any write
     * failure instead of throwing, so a logging problem never disturbs mail processing.
     */
    public void logErrorMail(MailScheduleBean mailScheduleBean, FetcherException me) {
        IncomingMail incomingMail = mailScheduleBean.getIncomingMail();
        if(incomingMail != null) {
            String fileName = getErrorMailLogFileName(incomingMail.getMessageId());
            if(fileName != null) {
                try {
                    this.writeIntoErrorMailLog(fileName, mailScheduleBean, me);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception occurred while writing the error mail log", ex);
                }
            }
        }
    }

    public String getErrorMailLogFileName(String messageId) {
        String fileName = null;
        try {
            messageId = SecurityUtil.getInstance().removeDirectoryTraversalChars(messageId);
            fileName = messageId.substring(1, messageId.length() - 1)+".txt";
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while getting the error mail log file name", ex);
        }
        return fileName;
    }

    /**
     * Uses the helpdesk id from the current thread, so calls for different portals read and write
     * different subdirectories; with no id set, the root directory is used directly.
     */
    private String getErrorMailLogDirectory() {
        Long portalId = MDHThreadLocal.getHelpdesk();
        if (portalId != null) {
            return errorMailLogsDirectory + sep + portalId;
        }
        return errorMailLogsDirectory;
    }

    /**
     * The password is fetched before anything is written, so if it cannot be obtained, no
     * plain-text file is ever created.
     */
    private void writeIntoErrorMailLog(String errorMailFileName, MailScheduleBean mailScheduleBean, FetcherException me) throws Exception {
        IncomingMail incomingMail = mailScheduleBean.getIncomingMail();
        File errorMailFile = new File(this.getErrorMailLogDirectory() + sep + errorMailFileName);
        String password = this.getErrorMailPassword();
        try {
            // The portal subdirectory may not exist yet; mkdirs creates any missing levels.
            if (!errorMailFile.getParentFile().exists()) {
                errorMailFile.getParentFile().mkdirs();
            }
            FileWriter fw = new FileWriter(errorMailFile);
            StringBuilder sb = new StringBuilder();
            fw.write("Time : "+DATE_FORMATTER.format(System.currentTimeMillis())+"\n\n");
            fw.write("Mail with subject : "+incomingMail.subject+" has been moved to error folder due to the below exception\n\n");
            fw.write("################################################ Exception Details ################################################\n\n");
            fw.write(MailUtilities.getInstance().getRootCauseAsString(me)+"\n\n");
            fw.write("################################################ Original MimeContent ################################################\n\n");
            fw.write(sb+"\n");
            // Graph connections that cannot use MIME have no raw MIME source, so the Graph message
            // is written as JSON indented by four spaces instead.
            if("graph".equals(mailScheduleBean.getConnectionMap().getMailServer()) && !mailScheduleBean.canProcessUsingMime("graph")){
                try{
                    Message message = (Message) incomingMail.getMessage();
                    fw.write(GraphUtil.getJson(message).toString(4));
                }catch(ClientException ce){
                    logger.log(Level.SEVERE, "Exception occurred while writing the error mail log", ce);
                }
            }else {
                // Other servers go through this branch and write the raw MIME content in full.
                incomingMail.getAllHeaders().forEach((key, value) -> sb.append(key).append(" : ").append(value).append("\n"));
                fw.write(incomingMail.getOriginalMimeContent());
            }
            fw.write("\n\n################################################ Mail connection Details ################################################\n\n");
            // The builder is reused for the connection properties, so it must be cleared first.
            sb.setLength(0);
            mailScheduleBean.getConnectionProperties().forEach((key, value) -> sb.append(key).append(" : ").append(value).append("\n"));
            fw.write(sb.toString());
            // The writer must be closed before zipping so that all buffered text is on disk.
            fw.close();
            logger.log(Level.INFO, "Successfully written :: {0}", errorMailFile.getName());
            // Creates "<name>.txt.zip" next to the text file; this is the name
            // removeErrorMailLogFiles later looks for.
            this.passwordProtectErrorMailFile(errorMailFile.getCanonicalPath(), password);
            logger.log(Level.INFO, "Password protected the file");
        } finally {
            // Runs whether zipping worked or not, so only the password-protected zip is left
            // behind and never the plain text.
            if (errorMailFile.exists()) {
                errorMailFile.delete();
            }
        }
    }
    
    private void passwordProtectErrorMailFile(String errorMailFileName, String password) throws Exception{
        String zipFileName = errorMailFileName + ".zip";
        ReportUtil.getInstance().zipTheFile(errorMailFileName, zipFileName, password);
    }

    /**
     * Returns the combined zip's path only when the portal directory exists and the archive was
     * produced; if there were no per-mail logs, no file exists and null is returned.
     */
    public String createErrorMailZip() throws Exception {
        String errorMailZipFileName = this.getErrorMailZipFileName();
        File errorMailZipFile = new File(errorMailZipFileName);
        if (errorMailZipFile.getParentFile().exists()) {
            this.createErrorMailZip(errorMailZipFileName);
            if (errorMailZipFile.exists()) {
                return errorMailZipFileName;
            }
        }
        return null;
    }
    
    private String getErrorMailZipFileName() {
        return this.getErrorMailLogDirectory() + sep + "errormaillogs.zip";
    }

    /**
     * Lists the unpacked text files so that the finally block can remove them if anything fails
     * part-way.
     */
    private void createErrorMailZip(String errorMailZipFileName) throws Exception {
        ArrayList<String> errorMailFileNames = new ArrayList<>();
        try {
            logger.log(Level.INFO, "Going to create errormail zip file");
            Long startTime = System.currentTimeMillis();
            ArrayList<File> errorMailLogFiles = this.getErrorMailLogFiles();
            for (File errorMailsFile : errorMailLogFiles) {
                // Each per-mail zip is unpacked next to itself, and the path of the extracted text
                // file is kept.
                errorMailFileNames.add(this.unzipPasswordProtectedFile(errorMailsFile.getAbsolutePath()));
            }
            if (errorMailFileNames.size() > 0) {
                ZipFile zipFile = new ZipFile(errorMailZipFileName);
                ZipParameters parameters = new ZipParameters();
                parameters.setCompressionMethod(CompressionMethod.DEFLATE);
                parameters.setCompressionLevel(CompressionLevel.NORMAL);
                for (String errorMailFileName : errorMailFileNames) {
                    File sourceFile = new File(errorMailFileName);
                    if (sourceFile.exists()) {
                        zipFile.addFile(sourceFile, parameters);
                        // Each text file is deleted once it is in the archive; the per-mail zips
                        // themselves stay.
                        sourceFile.delete();
                    }
                }
                // All text files are handled by now, so the list is cleared and the finally block
                // has nothing left to delete.
                errorMailFileNames = new ArrayList<>();
                // Support zip files go into the same archive, with the same parameters as the mail
                // logs.
                File[] supportZipFiles = SupportZipUtil.getInstance().getSupportZipFiles();
                for(File f : supportZipFiles){
                	if(f.exists()){
                		zipFile.addFile(f, parameters);
                	}
                }
                logger.log(Level.INFO, "Created error mail zip in {0} ms", System.currentTimeMillis()-startTime);
            } else {
                logger.log(Level.INFO, "No errormail log files found. Hence, not generating errormail zip");
            }
        } finally {
            // Reached with entries only when an exception came before the list was cleared, so
            // that extracted plain-text files are not left on disk.
            if (errorMailFileNames.size() > 0) {
                for (String errorMailFileName : errorMailFileNames) {
                    if (new File(errorMailFileName).exists()) {
                        new File(errorMailFileName).delete();
                    }
                }
            }
        }
    }

    private String unzipPasswordProtectedFile(String passwordZipFileName) throws Exception {
        String targetDir = new File(this.getErrorMailLogDirectory()).getCanonicalPath();
        ZipFile zipFile = new ZipFile(passwordZipFileName);
        // The password is set only on encrypted zips; plain zips are extracted as they are.
        if (zipFile.isEncrypted()) {
            zipFile.setPassword(this.getErrorMailPassword().toCharArray());
        }
        List fileHeaders = zipFile.getFileHeaders();
        if(fileHeaders != null){
            // Reject entries that would be extracted outside the log directory
            for(Object fileHeader : fileHeaders){
                String name = ((FileHeader)fileHeader).getFileName();
                // Every entry is checked before anything is extracted, so one bad entry stops the
                // whole archive and the combined-zip build, with no partial extraction.
                if(!new File(targetDir + File.separator + name).getCanonicalPath().startsWith(targetDir)){
                    logger.log(Level.INFO, "ZipSlip vulnerability exists. Printing the vulnerable file names here");
                    logger.log(Level.INFO, "Zip fileName :: {0}",passwordZipFileName);
                    for(Object fh : fileHeaders){
                        logger.log(Level.INFO, "FileName :: {0}", ((FileHeader)fh).getFileName());
                    }
                    throw new Exception("Invalid Zip file found. So, stopping the error log zip file creation");
                }
            }
        }
        zipFile.extractAll(new File(passwordZipFileName).getParent());
        return passwordZipFileName.substring(0, passwordZipFileName.lastIndexOf(".zip"));
    }

    /**
     * Any failure, a missing directory or an unreadable listing gives an empty list, and
     * createErrorMailZip then logs that there is nothing to bundle.
     */
    private ArrayList<File> getErrorMailLogFiles() {
        ArrayList<File> errorMailFileNameList = new ArrayList<>();
        try {
            File errorMailDir = new File(this.getErrorMailLogDirectory());
            if (!errorMailDir.exists() || !errorMailDir.isDirectory()) {
                return errorMailFileNameList;
            }
            String combinedZipName = new File(this.getErrorMailZipFileName()).getName();
            // Leaves out the combined errormaillogs.zip, so a previous bundle is not unpacked as
            // if it were a mail log.
            File[] errorMailFiles = errorMailDir.listFiles((File dir, String name) -> name.toLowerCase().endsWith(".zip") && !name.equals(combinedZipName));
            if (errorMailFiles == null) {
                return errorMailFileNameList;
            }
            return new ArrayList<>(Arrays.asList(errorMailFiles));
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while fetching the errormail log files", ex);
            return errorMailFileNameList;
        }
    }

    /**
     * Deletes the per-mail zips of messages that were processed, rebuilding each name as
     * logErrorMail did with ".zip" added.
     */
    public void removeErrorMailLogFiles(MailScheduleBean scheduleBean) {
        logger.log(Level.INFO, "Inside removeErrorMailDetailsFiles");
        try {
            ArrayList<String> processedMails = scheduleBean.getProcessedMessageIds();
            if (processedMails.size() > 0) {
                processedMails = processedMails.stream().map(name -> this.getErrorMailLogFileName(name) + ".zip").collect(Collectors.toCollection(ArrayList::new));
                String errorMailLogDirectory = this.getErrorMailLogDirectory();
                for (String errorMailFile : processedMails) {
                    File f = new File(errorMailLogDirectory + sep + errorMailFile);
                    if (f.exists()) {
                        f.delete();
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while removing the errormail log files", ex);
        }
    }
    
    /**
     * Creates the row only when none exists for the category; the password is a random UUID with
     * its dashes removed, cut to its first 20 hexadecimal characters.
     */
    public void populateErrorMailPassword() throws Exception{
        logger.log(Level.INFO, "Inside populateErrorMailPassword method");
        DataObject mailPasswordDO = DataAccessUtil.getInstance().get(TABLE_COMMON_PASSWORD, new Criteria(new Column(TABLE_COMMON_PASSWORD, "CATEGORY"),ERROR_MAIL_PASSWORD_CATEGORY,0));
        if(mailPasswordDO.isEmpty()){
            Row r = new Row(TABLE_COMMON_PASSWORD);
            r.set("CATEGORY", ERROR_MAIL_PASSWORD_CATEGORY);
            r.set("PASSWORD", UUID.randomUUID().toString().replace("-", "").substring(0, 20));
            r.set("DESCRIPTION", "This password is used to zip the error mail detail files");
            mailPasswordDO.addRow(r);
            ResourcesUtil.getInstance().add(mailPasswordDO);
            logger.log(Level.INFO, "ErrorMail password generated and populated in DB. Going to delete any previous errormail logs files if present");
            // Existing zips were made with any earlier password, so they are removed once a new
            // one is stored.
            this.deletePreviousErrorMailFiles();
        } else{
            logger.log(Level.INFO, "ErrorMail password is already been populated. Hence, not populating it in the Service startup");
        }
    }
    
    /**
     * Reads the password through the cached table; if no row matches, it creates one and calls
     * itself again to read it back.
     */
    public String getErrorMailPassword() throws Exception{
        DataObject mailPasswordDO = this.getCommonPasswordCache();
        if(!mailPasswordDO.isEmpty()){
            // The cached object holds the whole table, so the category row is filtered out of it
            // here.
            Row r = mailPasswordDO.getDataObject(TABLE_COMMON_PASSWORD, new Criteria(new Column(TABLE_COMMON_PASSWORD, "CATEGORY"),ERROR_MAIL_PASSWORD_CATEGORY,0)).getRow(TABLE_COMMON_PASSWORD);
            if(r != null){
                return r.getString("PASSWORD");
            }
        }
        logger.log(Level.INFO, "ErrorMail password is not present in DB. Hence, repopulating it.");
        this.populateErrorMailPassword();
        return this.getErrorMailPassword();
    }
    
    /**
     * Loads the whole COMMONPASSWORD table, not just the password row, and caches it under the
     * table name so the entry is linked to that table. An empty table is not cached, so the next
     * call queries it again.
     */
    public DataObject getCommonPasswordCache() {
        DataObject mailPasswordDO = (DataObject) CacheUtil.getFromCache(ERROR_MAIL_PASSWORD_CACHE_KEY);
        if (mailPasswordDO == null) {
            try {
                mailPasswordDO = DataAccessUtil.getInstance().get(TABLE_COMMON_PASSWORD, (Criteria) null);
                if (!mailPasswordDO.isEmpty()) {
                    ArrayList<String> tableNames = new ArrayList<>();
                    tableNames.add(TABLE_COMMON_PASSWORD);
                    CacheUtil.addToCache(ERROR_MAIL_PASSWORD_CACHE_KEY, mailPasswordDO, tableNames);
                } else {
                    logger.log(Level.INFO, "Table - CommonPassword is empty. Hence, not creating cache");
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception occurred while fetching the CommonPassword table. Hence, not creating cache", ex);
            }
        }
        return mailPasswordDO;
    }
    
    /**
     * Deletes the root directory, not the current portal's subdirectory, so the logs of every
     * portal are removed together.
     */
    private void deletePreviousErrorMailFiles() throws Exception{
        logger.log(Level.INFO, "Inside deletePreviousErrorMailFiles method");
        logger.log(Level.INFO, "Going to delete errorMailDirectory {0} as new errormail password is being generated", errorMailLogsDirectory);
        FileUtils.deleteDirectory(new File(errorMailLogsDirectory));
    }
}
