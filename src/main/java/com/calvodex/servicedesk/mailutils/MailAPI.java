/*
 * Provides the helper routines that an incoming-mail pipeline calls while turning fetched messages
 * into service desk records. Callers reach one shared instance through getInstance. The helpers
 * read configuration through GlobalConfig and mail-config lookups, resolve or create the sender's
 * user, locate the module, record id and notification a reply belongs to, and parse inline field
 * commands from the body. Many methods read and write public state on the IncomingMail they
 * receive. uploadAttachment, uploadInlineImage and handleFailureForAttachmentUpload empty the
 * pending attachment and inline-image collections and fill the stripped maps.
 * sendAttachmentInlineImagesStrippedNotificationMail should run after them, because it reports
 * from those maps. The remaining methods cover bounce, blocked-user and connectivity checks,
 * file-name cleanup and MIME decoding.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.mail.bean.RequestMail;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mail.core.fetcher.MailFetcher;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.utils.ZiaBaseHandler;
import com.calvodex.servicedesk.setup.util.DelimiterUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import jakarta.mail.Address;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.internet.ParseException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.property.complex.Attachment;
import microsoft.exchange.webservices.data.property.complex.AttachmentCollection;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless apart from the fields set in the constructor, so every caller shares one eagerly
 * created instance and the same default mail session.
 */
public class MailAPI {

    /**
     * Created during class initialisation, so defaultSession and the attachment-name pattern are
     * loaded before any getInstance call returns.
     */
    private static MailAPI mailAPI = new MailAPI();
    private static Logger logger		= Logger.getLogger(MailAPI.class.getName());
    private static int bufferSize = 1024;

    /**
     * Public and static although the instance constructor assigns it;
     * getMimeMessageFromMimeContent parses raw MIME with it, and other code can read it directly.
     */
    public static Session defaultSession;
    /**
     * Holds the configured set of characters that replaceSpecialCharactersForMailAttachments turns
     * into underscores; when the configuration has no value it stays null and the built-in
     * character set is used.
     */
    private String regexFromDBForSplCharAttachment;


    /**
     * Passes the JVM's live system Properties object to checkAndAddMailProperties for EWS, so
     * anything added there is visible process-wide. The mail session is built from those
     * properties. A failure while adding them is logged and the session is still created from
     * whatever the properties already hold.
     */
    private MailAPI() {
        Properties props = System.getProperties();

        try {
            MailUtilities.getInstance().checkAndAddMailProperties("ews", props);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while setting EWS mail properties.  Hence not setting any mail properties.", e);
        }
        defaultSession = Session.getInstance(props);
        regexFromDBForSplCharAttachment = MailUtilities.getInstance().getApplicationSpecificMailConfigValue("EMAIL_PROCESSING","ATTACH_NAME_PATTERN");
    }

    public static MailAPI getInstance() {
        return mailAPI;
    }

    /**
     * Parses a JSON array text into a raw Vector, element by element, keeping org.json values such
     * as nested JSONObject as they are. Malformed input is logged at INFO and yields an empty
     * Vector rather than an exception.
     */
    public Vector jsonToVector(String jsonText) {
        Vector vec = new Vector();
        try {
            JSONArray arr = new JSONArray(jsonText);
            for (int i = 0; i < arr.length(); i++) {
                vec.add(arr.get(i));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occured while converting JSONObject to vector::",e.getMessage());
        }
        return vec;

    }



    /**
     * Finds which module a subject line refers to by looking for each module's delimiter token
     * (the base delimiter followed by that module's own delimiter) and picking the token that
     * appears earliest. For example, with base "##", Change "CH" and Request "RE", the subject
     * "Re: ##CH-12## and ##RE-5##" has "##CH" at index 4 and "##RE" at 18, so Change is returned.
     * It returns null when no token occurs.
     */
    public String getModuleFromTitle(String subject) throws Exception {
        HashMap moduleMap = new HashMap();
        String baseDelimiter = DelimiterUtil.getInstance().getModuleBasedDelimiter("BaseDelimiter");
        String module = null;
        DataObject delimiterDO = DataAccessUtil.getInstance().get("ModuleDelimiter", (Criteria) null);
        // The loop reads the rows this criterion selects, comparing the MODULE column with the
        // value BaseDelimiter, from the full ModuleDelimiter table that was loaded above.
        Criteria baseCri = new Criteria(Column.getColumn("ModuleDelimiter", "MODULE"), "BaseDelimiter", 1);
        Iterator itr = delimiterDO.getRows("ModuleDelimiter", baseCri);
        while (itr.hasNext()) {
            Row delimiterRow = (Row) itr.next();
            String mod = (String) delimiterRow.get("MODULE");
            String delimiter = (String) delimiterRow.get("DELIMITER");

            // Each module token is searched together with the base delimiter prefix, so a bare
            // module delimiter that appears elsewhere in the subject is not counted.
            delimiter = baseDelimiter + delimiter;

            if (subject.contains(delimiter)) {
                int moduleIndex;
                moduleIndex = 0;
                if (subject.indexOf(delimiter) != -1) {

                    moduleIndex = subject.indexOf(delimiter);
                    // Keyed by position, so if two module tokens start at the same index, the row
                    // read later replaces the earlier one.
                    moduleMap.put(moduleIndex, mod);
                }
            }
        }
        // A TreeMap orders its Integer keys ascending, so the first entry is the module whose
        // token starts closest to the beginning of the subject.
        Map sortedMap = new TreeMap(moduleMap);
        Set entrySet = sortedMap.entrySet();
        Iterator entryIterator = entrySet.iterator();
        if (entryIterator.hasNext()) {
            Map.Entry firstEntry = (Map.Entry) entryIterator.next();
            module = firstEntry.getValue().toString();
            return module;
        }

        return module;

    }

    /**
     * Returns one queue id for each non-deleted queue that has any configured email address among
     * the To, Cc or Bcc addresses. All three arguments must be non-null, because each one is split
     * directly.
     */
    public ArrayList<Long> getQueueIdsForEmail(String toAddress, String ccAddress, String bccAddress) throws Exception {

        ArrayList<Long> vect = new ArrayList<Long>();

        String[] string_to = toAddress.split(",");
        String[] string_cc = ccAddress.split(",");
        String[] string_bcc = bccAddress.split(",");

        Criteria crit1 = new Criteria(new Column("Queue_Email","EMAIL"),string_to,8,false);
        Criteria crit2 = new Criteria(new Column("Queue_Email","EMAIL"),string_cc,8,false);
        Criteria crit3  = new Criteria(new Column("Queue_Email","EMAIL"),string_bcc,8,false);

        Criteria criteria = (crit3).or(crit2.or(crit1));

        SelectQueryImpl sql = new SelectQueryImpl(new Table("Queue_Email"));

        // The query groups by QUEUEID, so every selected column is wrapped in an aggregate and
        // given back its plain name and alias. That lets row.get("QUEUEID") read the grouped
        // result as if it were the raw column.
        Column col1 = (new Column("Queue_Email", "QUEUEEMAILID")).maximum();
        col1.setColumnName("QUEUEEMAILID");
        col1.setColumnAlias("QUEUEEMAILID");
        col1.setTableAlias("Queue_Email");

        Column col2 = (new Column("Queue_Email", "QUEUEID")).maximum();
        col2.setColumnName("QUEUEID");
        col2.setColumnAlias("QUEUEID");
        col2.setTableAlias("Queue_Email");

        Column col3 = (new Column("Queue_Email", "EMAIL")).maximum();
        col3.setColumnName("EMAIL");
        col3.setColumnAlias("EMAIL");
        col3.setTableAlias("Queue_Email");

        sql.addSelectColumn(col1);
        sql.addSelectColumn(col2);
        sql.addSelectColumn(col3);

        // Grouping on QUEUEID collapses a queue that matches several addresses into one row, so
        // each queue id appears once in the returned list.
        sql.addGroupByColumn(new Column("Queue_Email","QUEUEID"));
        
        Join join = new Join("Queue_Email", "QueueDefinition", new String[]{"QUEUEID"}, new String[]{"QUEUEID"}, 1);
        sql.addJoin(join);
        // The join to QueueDefinition is needed only for this criterion, which leaves out queues
        // whose definition row is marked deleted.
        criteria=criteria.and(new Criteria(Column.getColumn("QueueDefinition","ISDELETED"),Boolean.FALSE,0));
        sql.setCriteria(criteria);
        logger.log(Level.FINE, "Select Query is : {0}", RelationalAPI.getInstance().getSelectSQL(sql));
        DataObject queue_do = DataAccessUtil.getInstance().get(sql);
        if (queue_do != null && queue_do.containsTable("Queue_Email")) {
            Iterator iter = queue_do.getRows("Queue_Email");

            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                vect.add((Long) row.get("QUEUEID"));
            }
        }
        logger.log(Level.INFO, "Queue vector to be returned is {0}", vect);
        return vect;
    }

    /**
     * Reports whether the address already belongs to a user. It first checks AaaContactInfo emails
     * linked through AaaUserContactInfo, then AaaLogin names that resolve to a USER_ID. It returns
     * true on the first hit and false when neither lookup finds a user.
     */
    public boolean checkContactDetailsForHandleRequesterAdditionInConsole(String fromAddress) {
        Long userID = null;
        Long contactId = null;
        Long loginId = null;

        SelectQueryImpl contactQuery = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
        Join join = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 2);
        contactQuery.addJoin(join);
        Column contactIdColumn = Column.getColumn("AaaContactInfo", "CONTACTINFO_ID");
        contactQuery.addSelectColumn(contactIdColumn);
        Column userContactIdColumn = Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID");
        contactQuery.addSelectColumn(userContactIdColumn);
        Column userIdColumn = Column.getColumn("AaaUserContactInfo", "USER_ID");
        contactQuery.addSelectColumn(userIdColumn);
        Column emailColumn = Column.getColumn("AaaContactInfo", "EMAILID");
        Criteria criteria = new Criteria(emailColumn, fromAddress, 2, false);
        contactQuery.setCriteria(criteria);
        logger.log(Level.INFO, "Select Query in handleRequesterAdditionInConsole for identifying contactinfo---> {0}", contactQuery);
        try {
            DataObject contactDO = DataAccessUtil.getInstance().get(contactQuery);
            Row contactRow = contactDO.getRow("AaaContactInfo");
            Row userContactRow = contactDO.getRow("AaaUserContactInfo");
            // Only the presence of the user-contact link decides the result. The user and contact
            // ids read here are used for nothing more than the log line.
            if (userContactRow != null) {
                userID = (Long) userContactRow.get("USER_ID");
                contactId = (Long) contactRow.get("CONTACTINFO_ID");
                logger.log(Level.INFO, "Returning from the Requester Addition In Console since the mailid  already exists as EMAIL_ID for another user: {0}", userID);
                return true;
            } else {
                logger.log(Level.INFO, "FFF Getting the contactId in handleRequesterAdditionInConsole through login name..");
                Column col = Column.getColumn("AaaLogin", "NAME");
                Criteria cri = new Criteria(col, fromAddress, 2, false);
                loginId = (Long) DBUtilities.getInstance().getResultObject("AaaLogin", cri, "LOGIN_ID");
                if (loginId == null) {
                    return false;
                }
                cri = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0);
                userID = (Long) DBUtilities.getInstance().getResultObject("AaaLogin", cri, "USER_ID");
                if (userID == null) {
                    return false;
                }
                logger.log(Level.INFO, "Returning from the Requester Addition In Console since the mailid  already exists as LOGIN_ID for another user : {0}", userID);
                return true;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "FFF Error in getting contactId of requester", ex);
            // Any lookup failure is reported as "exists", so the caller skips adding a requester
            // instead of risking a duplicate.
            return true;
        }
    }

    /**
     * Resolves the sender to a user id, first through the mail address lookup and then through a
     * login name equal to the address. The id is kept only if MDHUsers.isPortalUser accepts it, so
     * a match that fails that check still returns null.
     */
    public Long getExistingUserId(String fromAddress) throws Exception {

        Long userID = ServiceDeskUtil.getInstance().getUserIdForMail(fromAddress);
        if(userID == null){
            Column col = Column.getColumn("AaaLogin", "NAME");
            Criteria cri = new Criteria(col, fromAddress, 2, false);
            userID = (Long) DBUtilities.getInstance().getResultObject("AaaLogin", cri, "USER_ID");
        }
        if(userID !=null && !MDHUsers.getInstance().isPortalUser(userID)){
           userID = null;
        }
        return userID;
    }

    /**
     * Creates a requester from an incoming mail by building the JSON input for
     * UserAPIUtil.importNewUserInSchedule and returns the new user id. The display name comes from
     * getSendersName. A login and password are added only when dynamic user login is enabled.
     * Under isMSPOrSCP, the account, sub-account or department placement and the approval status
     * are also set.
     */
    public Long addNewUserFromMail(String fromAddress, String sendersName, Long accountID) throws Exception
    {
        logger.log(Level.INFO, "FFF Getting the contactId through login name..");
        Long userID = null;
        sendersName = getSendersName(fromAddress, sendersName);
        boolean addLogin = true;
        if(!ServiceDeskUtil.getInstance().isDynamicUserLoginEnabled()){
            addLogin = false;
        }
        JSONObject userInputData = new JSONObject();
        userInputData.put("name", sendersName);
        userInputData.put("email_id", fromAddress);
        String userPwd = null;
        if (addLogin) {
            userInputData.put("login_name", fromAddress);
            userPwd = ServiceDeskUtil.getInstance().getUserPassword();
            userInputData.put("password", userPwd);
        }
        if(ServiceDeskUtil.isMSPOrSCP()) {
            if(accountID!=null) {
                // Under the MSP license the user goes into the unassigned department of the
                // account's default site. Otherwise a sub-account id goes under "subaccount" and
                // any other account id goes under "account".
                if(ServiceDeskUtil.isMSPLicense()) { //No I18N
                    Long siteID = MSPFactory.getAccountUtil().getDefaultSiteForAccount(accountID);
                    logger.log(Level.INFO,"addUserThroEmail:accountID : {0}, siteID : {1} ",new Object[]{accountID,siteID});//No I18N
                    Long departmentId = MSPFactory.getMSPDeskUtil().getUnassignedDepartmentForSite(siteID);
                    logger.log(Level.INFO,"addUserThroEmail:department : {0}",departmentId);//No I18N
                    JSONObject departmentJSON = new JSONObject();
                    departmentJSON.put("id",departmentId);     //No I18N
                    userInputData.put("department",departmentJSON);       //No I18N
                } else if(MSPFactory.getAccountUtil().isSubAccount(accountID)) {
                    JSONObject subAccountJSON = new JSONObject();
                    subAccountJSON.put("id",accountID);     //No I18N
                    userInputData.put("subaccount",subAccountJSON);       //No I18N
                } else {
                    JSONObject accountJSON = new JSONObject();
                    accountJSON.put("id",accountID);     //No I18N
                    userInputData.put("account",accountJSON);
                }
            }
            if(ServiceDeskUtil.isUnapprovedRequesterEnabled()) {
                // DEFAULT_REQUESTER_APPROVAL decides approval: 0 leaves the user approved, 1
                // always marks them UNAPPROVED, and 2 marks them UNAPPROVED only when no account
                // was resolved. For example, value 2 with accountID null gives UNAPPROVED. A
                // non-numeric value makes Long.valueOf throw out of this method.
                String requesterApprovalStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("DEFAULT_REQUESTER_APPROVAL","SSP_TERNARY_VIEW");
                if(requesterApprovalStr != null) {
                    Long requesterApproval = Long.valueOf(requesterApprovalStr);
                    if (requesterApproval != 0) {
                        if (requesterApproval == 1 || (requesterApproval == 2 && accountID == null)) {
                            userInputData.put("org_user_status", "UNAPPROVED");
                            // An unapproved requester is created without login credentials, even
                            // if dynamic login added them above.
                            userInputData.remove("login_name");     // No I18N
                            userInputData.remove("password");     // No I18N
                        }
                    }
                }
            }
        }
        userInputData.put("dataFrom", "MailAPI");
        userID = UserAPIUtil.getInstance().importNewUserInSchedule(userInputData);
        if(ServiceDeskUtil.isMSPOrSCP()) {
            if(userID != null && ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("AutoAssignNotification", "Enabled") && accountID != null) {
                // The auto-association notice is skipped for users created as unapproved. It goes
                // out only when a user id came back, the AutoAssignNotification flag is on and an
                // account was resolved.
                if(!ServiceDeskUtil.isUnapprovedRequesterEnabled() || !"UNAPPROVED".equals(userInputData.optString("org_user_status"))) {
                    NotificationStringParser.getInstance().notifyRequesterAccountAutoAssociation(userInputData);
                }
            }
        }
        logger.log(Level.INFO , "FFF userID : {0}", userID);
        return userID;
    }

    /**
     * Adds a requester for the sender and returns the new id. Under isMSPOrSCP it first resolves
     * an account. Under the MSP license the support address in To is tried first, then the
     * sender's configured domain, then the queue mail address. Each later source is tried only
     * while the account is still null.
     */
    public Long getAddedUserID(String fromAddress, String toAddress, String sendersName) throws Exception {
        Long userID = null;
        boolean contactAvailable = false;
        if (ServiceDeskUtil.isIT360) {
            contactAvailable = checkContactDetailsForHandleRequesterAdditionInConsole(fromAddress);
            logger.log(Level.INFO, " ::::::contactAvailable ::::::: {0}", contactAvailable);
        }
        if(ServiceDeskUtil.isMSPOrSCP())
        {
            Long accountID = null;
            String requestAccountReason = null;
            if (ServiceDeskUtil.isMSPLicense()) {
                accountID = MSPFactory.getMSPDeskUtil().getAccountIdForEmailAddresses(toAddress);
                logger.log(Level.INFO, "accountID obtained using support e-mail address is {0}", accountID);
                // The reason is overwritten at each fallback step, so it names the last source
                // tried. For example, it is QUEUE_MAIL when both earlier lookups returned null,
                // even if the queue lookup also finds nothing.
                requestAccountReason = "TOADDRESS";
            }

            if (accountID == null) {
                accountID = MSPFactory.getMSPDeskUtil().getAccountIdForRequester(fromAddress);
                logger.log(Level.INFO, "accountID obtained using configured domain is {0}", accountID);
                requestAccountReason = "FROMADDRESS";
            }

            if (accountID == null) {
                accountID = MSPFactory.getMSPDeskUtil().getAccountIdFromQueueMail(toAddress);
                logger.log(Level.INFO, "accountID obtained using Queue mail is {0}", accountID);
                requestAccountReason = "QUEUE_MAIL";
            }
            userID = addNewUserFromMail(fromAddress, sendersName, accountID);
            // The account reason is handed to RequestMailUtil only under the MSP license and only
            // when some account was found.
            if (ServiceDeskUtil.isMSPLicense() && accountID != null) {
                JSONObject requestAccountReason_obj = new JSONObject();
                requestAccountReason_obj.put("request_account_reason", requestAccountReason);
                RequestMailUtil.getInstance().setRequestAccountReason(requestAccountReason_obj);
            }
        }
        else {
            userID = addNewUserFromMail(fromAddress, sendersName, null);
        }
        return userID;
    }

    /**
     * Returns false only when the EmailParsing/Accept_Email_From_New_User row exists and its value
     * is not "true" (case-insensitive). A missing row means mail from new users is accepted.
     */
    public boolean processEmailFromNewUser() throws Exception {
        DataObject dobj = HdServiceDeskUtil.getInstance().getGlobalConfigCache();
        Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EmailParsing", 2, false);
        Criteria c2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Accept_Email_From_New_User", 2, false);
        c1 = c1.and(c2);

        Row row = dobj.getRow("GlobalConfig",c1);
        if(row!=null && !"true".equalsIgnoreCase((String)row.get("PARAMVALUE"))){
            return false;
        }
        return true;
    }

    public String getSendersName(String fromAddress, String sendersName) {
        if (sendersName == null) {
            sendersName = fromAddress;
        } else if (sendersName != null && sendersName.equalsIgnoreCase("Not Provided")) {
            int index = fromAddress.indexOf("@");
            if (index != -1) {
                sendersName = fromAddress.substring(0, index);
            }
        }
        return sendersName;
    }

    /**
     * Reads EMAIL_PARSER/IS_ENABLED from the cached GlobalConfig. A missing row or blank value
     * means disabled; any other value goes through Boolean.valueOf, so only "true" in any case
     * enables parsing.
     */
    public boolean emailParserEnabled() throws Exception{
        boolean parserEnabled = false;

        Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EMAIL_PARSER", 2, false);
        Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "IS_ENABLED", 2, false);
        crit = crit.and(crit1);

        DataObject dobj = HdServiceDeskUtil.getInstance().getGlobalConfigCache();
        Row row = dobj.getRow("GlobalConfig", crit);
        if (row != null) {
            String parse = (String) row.get("PARAMVALUE");
            if(parse!=null && !"".equals(parse.trim())){
                Boolean bool = Boolean.valueOf(parse);
                parserEnabled = bool.booleanValue();
            }
        }
        return parserEnabled;
    }

    /**
     * Returns the configured subject marker that flags a mail for field parsing, or null when
     * EMAIL_PARSER_SUBJECT_ID is not configured.
     */
    public String getSubjectString() throws Exception {
        String subjectString = null;
        Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EMAIL_PARSER", 2, false);
        Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "EMAIL_PARSER_SUBJECT_ID", 2, false);
        crit = crit.and(crit1);
        DataObject dobj = HdServiceDeskUtil.getInstance().getGlobalConfigCache();
        Row row = dobj.getRow("GlobalConfig", crit);
        if (row != null) {
            subjectString = (String) row.get("PARAMVALUE");
        }

        return subjectString;
    }

    public boolean isSubjectContainsString(String subject) throws Exception{
        boolean contains = false;
        String subjectString = getSubjectString();
        if(subject!=null && !"".equals(subject.trim()) && subjectString!=null && !"".equals(subjectString.trim())){
            subject = subject.toLowerCase();
            subjectString = subjectString.toLowerCase();
            int index = subject.indexOf(subjectString);
            if(index>-1){
                contains = true;
            }
        }
        logger.log(Level.INFO, "Subject contains parse string : {0}", contains);
        return contains;
    }

    public Properties getMailProperties(String contentStr) throws Exception{
        Properties prop = new Properties();
        contentStr = contentStr.trim();
        contentStr.length();
        String parseId = getParseString();
        String equal = "=";
        // The delimiter must be configured, because a null from getParseString surfaces here as an
        // exception from this method.
        int parseIdLen = parseId.length();
        int index = contentStr.indexOf(parseId);
        int equalIndex = -1;
        while(index != -1)
        {
            equalIndex = contentStr.indexOf(equal,index+parseIdLen);
            if(equalIndex == -1)
            {
                break;
            }
            // If another delimiter comes before the "=", the current one has no field of its own,
            // so parsing restarts from that later delimiter. When there is no later delimiter at
            // all, the index becomes -1 and the loop ends, since no value could be closed.
            int nextParseIndex = contentStr.indexOf(parseId,index+parseIdLen);
            if(nextParseIndex<equalIndex)
            {
                index = nextParseIndex;
                continue;
            }
            int endIndex = -1;
            // Always true once the "=" was found after the delimiter. An empty field name takes
            // the else branch below, so the scan resumes just after this delimiter.
            if(equalIndex>=(index+parseIdLen))
            {
                String field = contentStr.substring(index+parseIdLen,equalIndex);
                if(field!=null)
                {
                    field = field.trim();
                }
                if(!field.equals(""))
                {
                    // The value runs from just after "=" to the next delimiter. Without a closing
                    // delimiter, parsing stops and the pairs collected so far are returned.
                    endIndex = contentStr.indexOf(parseId,equalIndex);
                    if(endIndex == -1)
                    {
                        break;
                    }
                    String value = contentStr.substring(equalIndex+1,endIndex);
                    if(value!=null)
                    {
                            value = value.trim();
                    }
                    if(!value.equals(""))
                    {
                        // Each value is passed through getUnHTMLTrimmedString with a limit of 3500
                        // before it is stored, so every stored value, including REQUESTID before
                        // it is parsed as a number, is the processed form.
                        value = StringUtil.getInstance().getUnHTMLTrimmedString(value,3500);
                        if(field.equalsIgnoreCase("REQUESTID"))
                        {
                            try
                            {

                                // A REQUESTID value is resolved through checkParentRequest and
                                // stored as "workOrderID". A non-numeric value or failed lookup is
                                // only logged, so the key is then absent.
                                Long woId = new Long(value);
                                woId = WorkOrderUtil.getInstance().checkParentRequest(woId);
                                if(woId!=null)
                                {
                                    prop.put("workOrderID",woId.toString());
                                }
                            }
                            catch(Exception e)
                            {
                                logger.log(Level.SEVERE,"Exception while trying to get parent id for the request id",e);
                            }

                        }
                        else if(field.equalsIgnoreCase("OPERATION"))
                        {
                            prop.put("operation",value);
                        }
                        else if(field.equalsIgnoreCase("CATEGORY"))
                        {
                            prop.put("category",value);
                        }
                        else if(field.equalsIgnoreCase("SUBCATEGORY"))
                        {
                            prop.put("subcategory",value);
                        }
                        else if(field.equalsIgnoreCase("ITEM"))
                        {
                            prop.put("item",value);
                        }
                        else if(field.equalsIgnoreCase("STATUS"))
                        {
                            prop.put("status",value);
                        }
                        else if(field.equalsIgnoreCase("LEVEL"))
                        {
                            prop.put("level",value);
                        }
                        else if(field.equalsIgnoreCase("MODE"))
                        {
                            prop.put("mode",value);
                        }
                        else if(field.equalsIgnoreCase("PRIORITY"))
                        {
                            prop.put("priority",value);
                        }
                        else if(field.equalsIgnoreCase("URGENCY"))
                        {
                            prop.put("urgency",value);
                        }
                        else if(field.equalsIgnoreCase("IMPACT"))
                        {
                            prop.put("impact",value);
                        }
                        else if(field.equalsIgnoreCase("IMPACTDETAILS"))
                        {
                            prop.put("impactDetails",value);
                        }
                        else if(field.equalsIgnoreCase("GROUP"))
                        {
                            prop.put("group",value);
                        }
                        else if(field.equalsIgnoreCase("TECHNICIAN"))
                        {
                            prop.put("technician",value);
                        }
                        else if(field.equalsIgnoreCase("TECHNICIANEMAIL"))
                        {
                            prop.put("technicianemail",value);
                        }
                        else if(field.equalsIgnoreCase("REQUESTER"))
                        {
                            prop.put("requester",value);
                        }
                        else if(field.equalsIgnoreCase("REQUESTEREMAIL"))
                        {
                            prop.put("requesteremail",value);
                        }
                        else if(field.equalsIgnoreCase("REQUESTTEMPLATE"))
                        {
                            prop.put("reqtemplate",value);
                        }
                        else if(field.equalsIgnoreCase("REQUESTTYPE"))
                        {
                            prop.put("requesttype",value);
                        }
                        else if(field.equalsIgnoreCase("SITE"))
                        {
                            prop.put("site",value);
                        }
                        else if(field.equalsIgnoreCase("ASSET"))
                        {
                            prop.put("asset",value);
                        }
                        else if(field.equalsIgnoreCase("RESOLUTION"))
                        {
                            // The resolution value is the only one where the entities &lt; and
                            // &gt; are turned back into angle brackets before storing.
                            String resolution = value;
                            resolution = resolution.replaceAll("&lt;","<");
                            resolution = resolution.replaceAll("&gt;",">");
                            prop.put("resolution",resolution);
                        }
                        else if(field.equalsIgnoreCase("MEMO"))
                        {
                            prop.put("memo",value);
                        }
                        else if(field.equalsIgnoreCase("CLOSECOMMENT"))
                        {
                            prop.put("closecomment",value);
                        }
                        else if(field.equalsIgnoreCase("closeAccepted"))
                        {
                            prop.put("closeaccepted",value);
                        }
                        else if(field.equalsIgnoreCase("FCR"))
                        {
                            prop.put("fcr",value);
                        }
                        else if (ServiceDeskUtil.isSCPLicense() && "contact".equalsIgnoreCase(field)) {  // NO I18N
                            prop.put("requester", value);
                        }
                        else if(ServiceDeskUtil.isSCPLicense() && "contactemail".equalsIgnoreCase(field)) {  // NO I18N
                            prop.put("requesteremail", value);
                        }
                        else if(field.equalsIgnoreCase("interestedParty"))
                        {
                            // The interested-party value is reduced to its mailto addresses by
                            // removeHTMLInMailAddress, because the body may carry them as HTML
                            // links.
                            value = removeHTMLInMailAddress(value);
                            logger.log(Level.FINE,"The returned emailcc value : {0}",value);
                            prop.put("interestedParty",value);
                        }
                        else if(field.equalsIgnoreCase("Account"))
                        {
                            prop.put("account",value);
                        }
                        else if (ServiceDeskUtil.isSCPLicense() && "product".equalsIgnoreCase(field)) { // NO I18N
                            prop.put("product", value);
                        }
                        else if (ServiceDeskUtil.isSCPLicense() && "SUPPORTREP".equalsIgnoreCase(field)) { // NO I18N
                            prop.put("technician", value);
                        }
                        else if (ServiceDeskUtil.isSCPLicense() && "SUPPORTREPEMAIL".equalsIgnoreCase(field)) { // NO I18N
                            prop.put("technicianemail", value);
                        }
                        else
                        {
                            prop.put(field,value);
                        }
                    }
                }
                else
                {
                    // An empty field name marks this delimiter as the end point, so the next
                    // search starts just past it.
                    endIndex = index;
                }
            }
            // Resuming after the closing delimiter keeps a field's closing delimiter from being
            // read as the opening of the next field.
            index = contentStr.indexOf(parseId,endIndex+parseIdLen);
        }
        logger.log(Level.FINE,"Props parsed from Email : {0}",prop);
        return prop;
    }

    /**
     * Returns the configured EMAIL_PARSER_DELIMITER, or null when no such GlobalConfig row exists.
     */
    public String getParseString() throws Exception{
        String parseString = null;
        Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EMAIL_PARSER", 2, false);
        Criteria crit1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "EMAIL_PARSER_DELIMITER", 2, false);
        crit = crit.and(crit1);
        DataObject dobj = HdServiceDeskUtil.getInstance().getGlobalConfigCache();
        Row row = dobj.getRow("GlobalConfig", crit);
        if (row != null) {
            parseString = (String) row.get("PARAMVALUE");
        }
        return parseString;
    }

    public String removeHTMLInMailAddress(String htmlString)
    {
        try
        {
            String match = "mailto:";
            logger.log(Level.FINE,"The mail id string which have the html content : {0}",htmlString);
            int indx = -1;
            if(htmlString != null)
            {
                indx = htmlString.indexOf(match);
                if(indx == -1)
                {
                    return htmlString;
                }
            }
            int endIndx = -1;
            StringBuffer sbuff = new StringBuffer();
            String remaining = htmlString;
            // remaining is cut forward on every pass, and the next "mailto:" is searched in what
            // is left, so each link is read once.
            while(indx != -1)
            {
                indx = indx+match.length();
                remaining = remaining.substring(indx);
                endIndx = remaining.indexOf("\"");
                int endIndx1 = remaining.indexOf("'");
                // The address ends at whichever quote, double or single, comes first. If neither
                // follows, substring throws and the catch returns the original string.
                if(endIndx != -1 && endIndx1 !=-1)
                {
                    endIndx = (endIndx<endIndx1)?endIndx:endIndx1;
                }
                else if(endIndx == -1)
                {
                    endIndx = endIndx1;
                }
                String mail = remaining.substring(0,endIndx);

                logger.log(Level.FINE, "Email String and Index {0} {1}", new Object[]{mail, endIndx});

                // An address is skipped when it already occurs anywhere in the collected text,
                // which drops repeated links to the same address.
                if(sbuff.indexOf(mail) == -1)
                {
                    sbuff.append(mail+",");
                }
                indx = remaining.indexOf(match);
                logger.log(Level.FINE, "Next indx : {0}", indx);
            }
            String mailIds = sbuff.toString();
            // Drops the trailing comma added after the last address. For null input nothing was
            // collected, this substring throws, and the catch returns the input, null.
            mailIds = mailIds.substring(0,mailIds.lastIndexOf(","));
            logger.log(Level.FINE,"The returned mail ids from the html mail string is : {0}",mailIds);
            return mailIds;
        }
        catch(Exception ex)
        {
            logger.log(Level.INFO,"Exception while getting the mail ids from the html mail string. Hence returning the original string");
            return htmlString;
        }
    }

    /**
     * Matches a reply to the notification it answers. It checks In-Reply-To and References (each
     * only when its IncomingMail flag allows) plus the mail's own Message-ID against each module's
     * notification table. It stops at the first module with any hit, stores the rows in
     * incomingMail.notificationDO and returns a map of matched notification ids, type and module.
     * The map is empty when nothing matches or a lookup fails.
     */
    public HashMap getNotificationId(IncomingMail incomingMail) {
        
        String inReplyTo = incomingMail.getInReplyTo();
        String referencesHeader = incomingMail.getReferencesHeader();
        String messageID = incomingMail.getMessageId();
        HashMap notifIDMap = new HashMap();
        ArrayList<String> idList = new ArrayList<>();
        List<String> referencesIdList = new ArrayList<>();
        if (inReplyTo != null && incomingMail.canCheckInReplyToForConversation) {
            idList.add(inReplyTo);
        }
        if (incomingMail.canCheckReferencesAgainstNotification && referencesHeader != null) {
            referencesIdList = parseReferencesHeader(referencesHeader);
            idList.addAll(referencesIdList);
        }
        if (messageID != null) {
            idList.add(messageID);
        }
        try {
            // For each module, the first table name holds the MESSAGEID and NOTIFICATIONID columns
            // that are queried; the other two names are fetched along with it in the same
            // DataObject.
            HashMap<String, List<String>> moduleVsNotificationTables = new HashMap<String, List<String>>();
            moduleVsNotificationTables.put("Request", Arrays.asList("RequestNotification", "Notify_WorkOrder", "WorkOrder"));
            if (ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
                moduleVsNotificationTables.put("Change", Arrays.asList("Notification", "Notify_Change", "ChangeDetails"));
            }
            if (ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
                moduleVsNotificationTables.put("Release", Arrays.asList("ReleaseNotification", "Notify_Release", "ReleaseDetails"));
            }
            // A HashMap does not define iteration order, so when ids match in more than one
            // module, which module wins is not fixed by this code.
            Iterator iterator = moduleVsNotificationTables.keySet().iterator();
            while (iterator.hasNext()) {
                String module = (String) iterator.next();
                List<String> notificationTables = moduleVsNotificationTables.get(module);
                Criteria crit = new Criteria(Column.getColumn(notificationTables.get(0), "MESSAGEID"), idList.toArray(), 8, false);
                DataObject notifyDO = DataAccessUtil.getInstance().get(notificationTables, crit);
                logger.log(Level.FINE, "notifiction do using messageid and replyid::{0}",new Object[]{notifyDO});

                if (!notifyDO.isEmpty()) {
                    // The fetched notification rows are kept on the mail so later steps can reuse
                    // them without another query.
                    incomingMail.notificationDO = notifyDO;
                    Criteria crit1 = new Criteria(Column.getColumn(notificationTables.get(0), "MESSAGEID"), inReplyTo, 0);
                    Criteria crit2 = new Criteria(Column.getColumn(notificationTables.get(0), "MESSAGEID"), messageID, 0);
                    Criteria crit3 = null;
                    Row replyIdRow = notifyDO.getRow(notificationTables.get(0), crit1);
                    logger.log(Level.INFO, "replyidrow::{0}", replyIdRow);
                    if (replyIdRow != null) {
                        notifIDMap.put("replyid_notifId", replyIdRow.get("NOTIFICATIONID"));
                    }
                    Row messageIdRow = notifyDO.getRow(notificationTables.get(0), crit2);
                    logger.log(Level.INFO, "messageidrow::{0}", messageIdRow);
                    // A row of type Contract_Notification is dropped here, so a Message-ID
                    // matching one never sets messageid_notifId.
                    messageIdRow = createNotificationAsEntity(messageIdRow);
                    if (messageIdRow != null) {
                        notifIDMap.put("messageid_notifId", messageIdRow.get("NOTIFICATIONID"));
                    }
                    if (incomingMail.canCheckReferencesAgainstNotification && referencesIdList.size() > 0) {
                        crit3 = new Criteria(Column.getColumn(notificationTables.get(0), "MESSAGEID"), referencesIdList.toArray(), 8, false);
                        Row referencesIdRow = notifyDO.getRow(notificationTables.get(0), crit3);
                        logger.log(Level.INFO, "referenceidrow::{0}", referencesIdRow);
                        if (referencesIdRow != null) {
                            notifIDMap.put("referenceid_notifId", referencesIdRow.get("NOTIFICATIONID"));
                        }
                    }
                    // The notification type is read from whichever row matches the In-Reply-To,
                    // Message-ID or References criteria.
                    Criteria crit4 = crit1.or(crit2).or(crit3);
                    Row notificationTypeRow = notifyDO.getRow(notificationTables.get(0), crit4);
                    if(notificationTypeRow != null) {
                        notifIDMap.put("notificationtype",notificationTypeRow.get("NOTIFICATIONTYPE"));
                    }
                    notifIDMap.put("module", module);
                    logger.log(Level.INFO, "hashmap with notificationid::{0}",new Object[]{notifIDMap});
                    // Stops after the first module with matches, so the map never mixes results
                    // from two modules.
                    break;
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while getting notification id",e);
        }
        return notifIDMap;
    }

    /**
     * Splits a References header into message ids by cutting at each ">" and putting it back after
     * trimming. For example, "<a@x> <b@y>" gives ["<a@x>", "<b@y>"], because String.split drops
     * the trailing empty piece.
     */
    public ArrayList<String> parseReferencesHeader(String referenceHeader){
        String[] refHeader = referenceHeader.split(">");
        ArrayList<String> referenceMsgIdList = new ArrayList<>();
        for(String msgId :refHeader) {
            referenceMsgIdList.add(msgId.trim()+">");
        }
        return referenceMsgIdList;
    }

    /**
     * Reads EMAIL_PROCESSING/AppendOnRequestReferences; only "true" in any case enables it, and a
     * lookup failure counts as disabled.
     */
    public boolean canCheckReferencesAgainstWorkOrder() {
        try{
            return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("AppendOnRequestReferences", "EMAIL_PROCESSING"));  // NO I18N    
        }
        catch(Exception ex){
            logger.log(Level.INFO, "Failed to get AppendOnRequestReferences config from GlobalConfig"); // NO I18N 
            return false;
        }
    }

    /**
     * Boolean.parseBoolean returns false for null, so a missing mail config value reads as false.
     */
    public boolean getMailConfigValueAsBoolean(String category, String parameter) {
        return Boolean.parseBoolean(MailUtilities.getInstance().getMailConfigValue(category, parameter));
    }

    /**
     * Filters out contract notifications by returning null for them, which getNotificationId
     * treats like a missing Message-ID match.
     */
    private Row createNotificationAsEntity(Row messIdRow){
        if(messIdRow!=null) {
            String notifyType = messIdRow.getString("NOTIFICATIONTYPE");
            if("Contract_Notification".equalsIgnoreCase(notifyType)) {
                return null;
            }
        }  
        return messIdRow;
    }

    /**
     * Returns "Request" when any id in the References header is mapped in WO_TO_MESSAGEID to a
     * work order with ISPARENT true, and null otherwise. The ids are split the same way as in
     * parseReferencesHeader.
     */
    public String getModuleFromReferenceHeader(String referencesHeader) throws Exception{
        String module = null;
        String[] refHeader = referencesHeader.split(">");
        ArrayList referenceMsgIdList = new ArrayList();
        for (String msgId :refHeader) {
            referenceMsgIdList.add(msgId.trim()+">");
        }
        if (!referenceMsgIdList.isEmpty()) {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WO_TO_MESSAGEID"));
            sq.addSelectColumn(Column.getColumn("WO_TO_MESSAGEID", "*"));
            Join woJoin = new Join("WO_TO_MESSAGEID", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
            sq.addJoin(woJoin);
            Criteria crit = new Criteria(Column.getColumn("WO_TO_MESSAGEID", "MESSAGEID"), referenceMsgIdList.toArray(), 8);
            crit=crit.and(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.TRUE, 0));
            sq.setCriteria(crit);
            DataObject dobj = DataAccessUtil.getInstance().get(sq);
            if (!dobj.isEmpty() && dobj.containsTable("WO_TO_MESSAGEID")) {
                module = "Request";
            }
        }
        return module;

    }

    //to get request id from subject
    public Long getParentIdFromTitle(String subject, String module) throws Exception {
        // Takes the record id from the subject through getIDFromTitle. For Request, it maps that
        // id to its parent through ConversationUtil. If there is no parent and checkTrash accepts
        // the id, the id itself is returned; otherwise the parent lookup result, possibly null, is
        // returned. For other modules the subject id is returned as it is. The module must be
        // non-null.
        Long parentId=null;
        Long parentIdStr=getIDFromTitle(subject, module) ;
        logger.log(Level.INFO, "Parent woId with module delimiter in subject : {0}", parentIdStr);
        if (parentIdStr != null) {
            if(module.equals("Request")){
                try {
                    parentId =  ConversationUtil.getInstance().getParentWoId(parentIdStr);
                    if((parentId==null) && (WorkOrderUtil.getInstance().checkTrash(parentIdStr))){
                        parentId= parentIdStr;
                        logger.log(Level.INFO, "Parent woId in subject to be returned : {0}", parentId);
                        return parentId;
                    }  
                } catch (NumberFormatException e) {
                    logger.log(Level.SEVERE, "The subject : {0} is not properly formed for a thread.",subject);
                }
            } else {
                parentId=parentIdStr;
                logger.log(Level.INFO, "For other than request module Parent id is returned from subject : {0}",parentId);
            }
        }
        logger.log(Level.INFO, "Parent Id : {0}", parentId);
        return parentId ;
    }
    //To get parent id from subject for the old format (id between two base delimiters)
    public Long getParentIdFromOldTitle(String subject) throws Exception {
        // Handles subjects where a bare number sits between two base delimiters without a module
        // prefix. For example, base "##" and "Re: ##42## help" give 42, which is resolved to its
        // parent the same way as for Request in getParentIdFromTitle. Text that is not a number is
        // logged and gives null.
        String baseDelimiter = DelimiterUtil.getInstance().getModuleBasedDelimiter("BaseDelimiter");
        logger.log(Level.INFO, "baseDelimiter inside oldtitle::{0}",new Object[]{baseDelimiter});
        int i=subject.indexOf(baseDelimiter);
        Long parentId=null;
        if(i!=-1) {
            int j=subject.indexOf(baseDelimiter,i+baseDelimiter.length());
            if(j!=-1) {
                String idAlone=subject.substring(i+baseDelimiter.length(),j);
                try {
                    Long parentIdStr = Long.parseLong(idAlone);
                    logger.log(Level.INFO, "Parent woId with delimiter in subject : {0}", parentIdStr);
                    parentId =  ConversationUtil.getInstance().getParentWoId(parentIdStr);
                    if((parentId==null) && (WorkOrderUtil.getInstance().checkTrash(parentIdStr))){
                        parentId= parentIdStr;
                        logger.log(Level.INFO, "Parent woId in subject to be returned : {0}", parentId);
                        return parentId;
                    }  
                } catch (NumberFormatException e) {
                    logger.log(Level.SEVERE, "The subject : {0} is not properly formed for a thread.",subject);
                }
            }
        }
        logger.log(Level.INFO, "Parent Id from subject: {0}", parentId);
        return parentId ;
    }
    // To get moduleid from subject.
    public Long getIDFromTitle(String subject, String module) throws Exception {
        // Reads the text between the first two base delimiters and requires it to contain the
        // module delimiter followed by "-". For example, base "##" with Request delimiter "RE"
        // turns "##RE-42##" into "RE-42", then 42. It returns null when there are fewer than two
        // base delimiters, the prefix is missing, or the rest is not a number.
        String baseDelimiter = DelimiterUtil.getInstance().getModuleBasedDelimiter("BaseDelimiter");
        String moduleDelimiter = DelimiterUtil.getInstance().getModuleBasedDelimiter(module)+"-";
        logger.log(Level.INFO,"baseDelimiter::{0}::moduleDelimiter::{1}",new Object[]{baseDelimiter,moduleDelimiter});
        int i=subject.indexOf(baseDelimiter);
        Long parentId=null;
        if(i!=-1) {
            int j=subject.indexOf(baseDelimiter,i+baseDelimiter.length());
            if(j!=-1) {
                String idWithModuleDelimiter=subject.substring(i+baseDelimiter.length(),j);
                if(!idWithModuleDelimiter.contains(moduleDelimiter)){
                    return null;
                }
                String idAlone = idWithModuleDelimiter.replace(moduleDelimiter,"");
                try {
                    parentId = Long.parseLong(idAlone);
                } catch (NumberFormatException nfe) {
                    return null;
                }
            }
        }
        return parentId;
    }

    /**
     * Removes every occurrence of matchString, ignoring case, by cutting the first match and
     * recursing on the result. For example, "Hi [PARSE] x [parse]" with "[parse]" gives "Hi  x ".
     * Each recursion level costs one stack frame, so the depth equals the number of occurrences.
     */
    public String replaceParseString(String wholeString,String matchString)
    {
        int index = wholeString.toLowerCase().indexOf(matchString.toLowerCase());
        if(index>-1)
        {
            wholeString = wholeString.substring(0,index) + wholeString.substring(index+matchString.length(),wholeString.length());
            return replaceParseString(wholeString,matchString);
        }
        return wholeString;
    }

    /**
     * Returns the EMailNotification keyword used to exclude technician replies, with an empty
     * string as the default when unset.
     */
    public String getKeywordForTechReplyExclusion() throws Exception{
    	 String keyword = GlobalConfigUtil.getInstance().getGlobalConfigValue("KEYWORD_FOR_TECH_REPLY_EXCLUDE", "EMailNotification", "");
    	 return keyword;
    }
    
     /**
      * Calls getAddedUserID, which adds the sender as a new user, and returns that id. When no id
      * comes back, it writes a MAIL_FETCHING error log entry, sends a system error notice with
      * HTML-escaped sender, subject and body, and returns null so the mail is dropped. An id of 0
      * also returns null, without logging an error.
      */
     public Long contactAdditionCheck(String fromAddress,String toAddress,String sendersName, String subject, String mailContent) throws Exception {
            Long userID = getAddedUserID(fromAddress, toAddress, sendersName);
            if (userID == null) {
                logger.log(Level.SEVERE, "FFF User Does not exist. SO RETURNING and dropping the email.");
                String errorDetails = "Error while fetching user info for the <br>[Email Address] : " + escapeHtml(fromAddress) + " <br>[Sender's Name] : " + escapeHtml(sendersName) + " <br>[Email Subject] :  " + escapeHtml(subject)+" <br> Hence request is not getting generated out of the e-mail. ";
                errorDetails = errorDetails +" <br><br>[Email Content] : <br>"+ escapeHtml(mailContent) + "<br>";
                HdServiceDeskUtil.getInstance().populateErrorLog("MAIL_FETCHING", "Unable to fetch contact.", errorDetails);
                WorkOrderUtil.getInstance().notifySystemError("Warning : Mail fetching", errorDetails);
                return null;
            }else if(userID.equals(Long.valueOf(0))){
            	logger.log(Level.INFO, "Unknown user so not create request");
            	return null;
            }
            return userID;
    }

    /**
     * Escapes the five HTML-significant characters so sender-supplied text can be placed inside
     * HTML error logs and notifications. Null passes through as null.
     */
    private String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    public boolean checkNewRequestRestriction(String fromAddress, String subject) throws Exception {
        HashMap<String, Object> propsMap = MailUtilities.getInstance().getCommonMailProperties();
        Boolean noNewEmailRequestCreationAllowed = (Boolean) propsMap.get("disablenewrequest");
        if (noNewEmailRequestCreationAllowed) { // Only if new e-mail request creation is not allowed, alone process further.
            String allowedMailList = (String) propsMap.get("exceptionlist");// NO I18N
            // With restriction on and no exception list, every sender is refused.
            if (allowedMailList == null) {
                return false;
            }
            fromAddress = fromAddress.trim().toLowerCase();
            String fromDomainAddress = (fromAddress.contains("@")) ? ("*" + fromAddress.substring(fromAddress.indexOf('@'))) : null;        // NO I18N
            String[] allowedMailArray = allowedMailList.split(",");
            if (fromDomainAddress != null) {
                boolean matchFound = false;
                for (String key : allowedMailArray) {
                    key = key.trim().toLowerCase();
                    if (key.equals(fromAddress) || key.equals(fromDomainAddress)) {
                        matchFound = true;
                        break;
                    }
                }
                return matchFound;
            }
            else {
                // The full sender address goes into the log only when mail debugging is enabled.
                if(MailUtilities.getInstance().isMailDebugEnabled()) {
                    logger.severe("Error due to the absence of domain in FROM_ADDRESS : " + fromAddress);
                }
                else {
                    logger.severe("Error due to the absence of domain in FROM_ADDRESS");
                }
                return false;
            }
        }
        return true;
    }
    
    /**
     * Replies to a sender whose mail was refused, using the RequestRejection_E-Mail templates. The
     * username, email, subject and name parts are filled in through getRejectNotificationString.
     * The message is sent as a system notification and recorded with type RequestRejection. For a
     * sender who is not a user, the name is the part of the address before "@", and the first,
     * middle and last names stay empty.
     */
    public void sendRequestRejectionMail(IncomingMail incomingMail) throws Exception {
        String fromAddress = incomingMail.getFromAddress();   
        String subject = incomingMail.subject;
        String messageID = null;
        String rejNotiSub = NotificationStringParser.getInstance().getSubjectConfiguration("RequestRejection_E-Mail");
        String rejNotiDesc = NotificationStringParser.getInstance().getContentConfiguration("RequestRejection_E-Mail");
        Long findUserID = ServiceDeskUtil.getInstance().getUserIdForMail(fromAddress);
        String findUserName = null;
        String first_name="";
        String middle_name="";
        String last_name="";
        if (findUserID != null) {
            findUserName = HdServiceDeskUtil.getInstance().getUserName(findUserID);
            DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(findUserID);
            first_name = (String)userDO.getRow("SDUser").get("FIRSTNAME");
            middle_name = (String)userDO.getRow("SDUser").get("MIDDLENAME");
            last_name = (String)userDO.getRow("SDUser").get("LASTNAME");
        } else {
            findUserName = getInstance().getSendersName(fromAddress, "Not Provided");
        }
        HashMap userInfoMap = new HashMap();
        userInfoMap.put("username", findUserName);
        userInfoMap.put("email", fromAddress);
        userInfoMap.put("subject", subject);
        userInfoMap.put("first_name",first_name);
        userInfoMap.put("middle_name",middle_name);
        userInfoMap.put("last_name",last_name);
        rejNotiSub = NotificationStringParser.getInstance().getRejectNotificationString(rejNotiSub, userInfoMap);
        rejNotiDesc = NotificationStringParser.getInstance().getRejectNotificationString(rejNotiDesc, userInfoMap);
        OutgoingMailBuilder mailBuilder = new OutgoingMailBuilder().setSystemNotification(true).setToAddress(fromAddress);
        try {
            // When notifications are HTML, CRLF and then LF line breaks are turned into <br>.
            // Replacing CRLF first keeps a Windows line break from becoming two breaks.
            if(HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
                rejNotiSub = rejNotiSub.replaceAll("\r\n", "<br>");
                rejNotiSub = rejNotiSub.replaceAll("\n", "<br>");
                rejNotiDesc = rejNotiDesc.replaceAll("\r\n", "<br>");
                rejNotiDesc = rejNotiDesc.replaceAll("\n", "<br>");
                mailBuilder.setContentType("text/html");
            }
            mailBuilder.setTitle(rejNotiSub).setDescription(rejNotiDesc);
            OutgoingMail mail = mailBuilder.build();
            messageID = NotificationFactory.getInstance().sendMail(mail);
            NotificationFactory.getInstance().populateNotificationTable(incomingMail.userId, null, rejNotiSub, rejNotiDesc, "RequestRejection", messageID, fromAddress, null, null, null, "MAIL_FETCHING");
        } catch (Exception e) {
            String msg = "Exception while trying to send notification for mail request restriction to " + fromAddress;
            logger.log(Level.SEVERE, msg, e);
            HdServiceDeskUtil.getInstance().populateErrorLog("Admin", msg + " " + e.getMessage(), "");
        }
        logger.log(Level.INFO, " request reject messageID :: {0}", messageID);
    }

    /**
     * Returns "Approval" only when the approvalprediction AI action is enabled and the
     * notification id belongs to a RequestNotification row of type approval. It returns null
     * otherwise and when any lookup fails.
     */
    public String getModuleForApproval(Long notifyId) {
        String module=null;
        try {
            AIModule aimodule = AIModuleDAO.getInstance().getActionEnabledModule("general", "approvalprediction", true);
            if(aimodule !=null){
                Criteria crit = new Criteria(Column.getColumn("RequestNotification", "NOTIFICATIONID"),notifyId,0);
                crit = crit.and(new Criteria(Column.getColumn("RequestNotification", "NOTIFICATIONTYPE"),"approval",0));
                DataObject notifyDO = ResourcesUtil.getInstance().get("RequestNotification", crit);
                if (!notifyDO.isEmpty()) {
                    module="Approval";
                }
            }
        }
        catch (Exception ex) {
            logger.log(Level.INFO,"Exception occurs while cheking inreplyTo in Approval messageid table ##  {0}", ex);  
        }
        return module;
    }

    /**
     * Returns the configured outgoing mail address, or null when reading it fails.
     */
    public String getOutGoingEmail(){
       String fromEmailId=null;
       try {
          fromEmailId= MailUtilities.getInstance().getFromAddress();  
       } 
       catch (Exception ex) {
           logger.log(Level.INFO,"Exception occurs while getting outgoing email address");
       }
      return fromEmailId;  
    }
	
    /**
     * Keeps only the newest part of a reply body. It first asks
     * ZiaBaseHandler.signatureRemovalAPI, and when that returns null it falls back to
     * getCurrentMailContentFromBlockquote. On an exception the input is returned, or the content
     * as far as it had been processed.
     */
    public String getCurrentMailContent(String mailContent){
        try{
            ArrayList<String> logPrints = new ArrayList<>();
            logPrints.add("initial mailcontent::222::" + mailContent);
            String signRemovedContent = ZiaBaseHandler.getInstance().signatureRemovalAPI(mailContent);
            logPrints.add("signature removal end::" +signRemovedContent);
            if (signRemovedContent==null) {
                mailContent = this.getCurrentMailContentFromBlockquote(mailContent);
            } else {
                mailContent=signRemovedContent;
            }
            if (MailUtilities.getInstance().isMailDebugEnabled()) {
                for (String logPrint : logPrints) {
                    logger.log(Level.INFO, "ZIA_DEBUG::{0}",logPrint);
                }
            }
        }
        catch(Exception e) {
            logger.log(Level.SEVERE,"Exception occurs while getting mail content",e);
        }
        return mailContent;
    }
    
    /**
     * Heuristically cuts quoted history out of an HTML reply: blockquotes first, then the first
     * div or br block naming the outgoing address, then the last "From:" or "---- On" marker. The
     * remainder is converted to plain text.
     */
    public String getCurrentMailContentFromBlockquote(String mailContent) {
        try {
            ArrayList<String> logPrints = new ArrayList<>();
            // Because "." does not match line breaks here, this removes only the rest of each line
            // that holds "<blockquote". Newlines are deleted afterwards, so the patterns below
            // work on a single line.
            mailContent = mailContent.replaceAll("<blockquote.*","");
            mailContent = mailContent.replaceAll("\n","");//for text formated mail //No I18N
            String outgoingEmail = getOutGoingEmail();
            logPrints.add("outgoingmail::" + outgoingEmail);
            if(outgoingEmail!=null){
                // The outgoing address is inserted into the regex as written. The div pattern and
                // then the br pattern each cut the content at their first match, and the second
                // pattern runs on what the first left.
                String[] patternStr = {"<div((?!<\\/div>).)*?" + outgoingEmail + ".*?\\/div>","<br((?!<br>).)*?" + outgoingEmail + ".*?<br>"};
                for (int i = 0; i < patternStr.length; i++) {
                    Pattern pattern = Pattern.compile(patternStr[i]);
                    logPrints.add("pattern::" + pattern);
                    Matcher matcher = pattern.matcher(mailContent);
                    logPrints.add("matcher::" + matcher);
                    if (matcher.find()) {
                        int position = matcher.start();
                        logPrints.add("matcher-position::" + position);
                        mailContent = mailContent.substring(0, position);
                    }
                }
                logPrints.add("mailcontent after pattern removal::" + mailContent);
                // A marker at position 0 counts as not found, so content that starts with "From:"
                // is never cut to empty. The last "From:" is used, and "---- On" is tried only
                // when "From:" gives no usable position.
                int startIndex = mailContent.lastIndexOf("From:");     // No I18N
                if (startIndex<=0) {
                    startIndex = mailContent.lastIndexOf("---- On");  // No I18N
                }
                if (startIndex > 0) {
                    mailContent = mailContent.substring(0, startIndex);
                }
                logPrints.add("mailcontent after from/on pattern removal::" + mailContent);
            }
            mailContent = HtmlParser.getInstance().getPlainTextFromHtml(mailContent);
            logPrints.add("mailcontent after converting into Plain Text format::" + mailContent);
            if (MailUtilities.getInstance().isMailDebugEnabled()) {
                for (String logPrint : logPrints) {
                    logger.log(Level.INFO, "ZIA_DEBUG::{0}", logPrint);
                }
            }
        } 
        catch (Exception exception) {
            logger.log(Level.SEVERE,"Exception occurs while getting mail content from blockquote",exception);
        }
        return mailContent;
    }

    /**
     * Returns true when In-Reply-To matches a stored approval message id and the
     * approvalprediction AI action is enabled. In that case it also marks the mail as an approver
     * reply and stores the approval map and parent module on it. When the action is disabled, the
     * approval links are removed from the mail's HTML and false is returned.
     */
    public boolean isApprovalEmailReply(IncomingMail incomingMail) {
        Boolean processAsApprovalMail =false;
        try {
            Criteria crit = new Criteria(Column.getColumn("Approval_Messageid", "MESSAGEID"),incomingMail.getInReplyTo(),0);
            boolean isApprovalReply =  !ResourcesUtil.getInstance().get("Approval_Messageid", crit).isEmpty();
            if(isApprovalReply){
            HashMap approvalMap = ApprovalMailHandler.getInstance().getApprovalId(incomingMail);
            String parentModule = (String) approvalMap.get("module");
            boolean isZiaActionEnabled = AIModuleDAO.getInstance().isZiaActionEnabled("general", "approvalprediction");
            if(isZiaActionEnabled){
                processAsApprovalMail= true;
                incomingMail.isApproverReply=true;
                incomingMail.approvalMap=approvalMap;
                incomingMail.parentModuleForApproval=parentModule;
            }else {
                removeApprovalLink(incomingMail, parentModule);
            }    
          }    
        }
        catch (Exception ex) {
            logger.log(Level.INFO,"Exception occurs while cheking inreplyTo in Approval messageid table ##  {0}", ex);  
        } 
        return processAsApprovalMail;
    }

    /**
     * The three notification types treated as approval requests; any other value, including null,
     * gives false.
     */
    public Boolean isApprovalResponse(String notificationType){
        ArrayList typeArray = new ArrayList();
        typeArray.add("REQ_APPROVAL");
        typeArray.add("POPendingApproval");
        typeArray.add("PRPendingApproval");
        return typeArray.contains(notificationType);
    }

    /**
     * Rewrites incomingMail.htmlContent in place; failures are only logged, leaving the HTML
     * unchanged.
     */
    public void removeApprovalLink(IncomingMail incomingMail,String module){
        try{
            incomingMail.htmlContent=removeApprovalLink(incomingMail.htmlContent,module);
        }
        catch (Exception ex) {
            logger.log(Level.INFO,"Exception occurs while replacing approvaL link from mail {0} ", ex);  
        }
    }

    /**
     * Replaces approval links for the given module with the inert "$ApprovalLink" placeholder.
     * Anchor tags and bare URLs are handled by separate patterns. Then the placeholder is either
     * disabled as a link or shown as grey text. An unknown module skips the replacement and only
     * wraps any placeholder already present.
     */
    public String removeApprovalLink(String mailContent,String module){
        try{
            // quoteReplacement escapes the "$" so the replacement inserts the literal
            // "$ApprovalLink" instead of being read as a group reference. As a search regex the
            // same escaped text also matches the literal placeholder, which the grey-text step
            // below relies on.
            String urlToReplace = Matcher.quoteReplacement("$ApprovalLink");  
            String attributeToReplace = Matcher.quoteReplacement("<a href='$ApprovalLink' rel='noopener'>$ApprovalLink</a>");
            String anchorLink = null;
            String directLink = null;
            switch (module) {
            case ("Request"):
                anchorLink = "(?s)<a((?!</a>).)*?approval\\/Approve.jsp.*?\\/a>";                    
                directLink = "http((?!\\s).)*?approval\\/Approve.jsp.*?(?=(<br|\\s))";                              
                break;
            case ("Change"):   
                anchorLink = "(?s)<a((?!</a>).)*?sd\\/[Cc]hangeDetails.sd.*?\\/a>";               
                directLink = "http((?!\\s).)*?sd\\/[Cc]hangeDetails.sd.*?(?=(<br|\\s))";                            
                break;
            case ("Release"):
                anchorLink = "(?s)<a((?!</a>).)*?\\/releases.*?\\/a>";
                directLink = "http((?!\\s).)*?\\/releases.*?(?=(<br|\\s))";
                break;
            default:
                logger.log(Level.SEVERE,"Could not find any approval Link to replace");
            }
            // Anchors are replaced before bare URLs so the URL inside an anchor's href is not
            // replaced separately. A bare URL match runs up to the next whitespace or "<br".
            if (anchorLink != null) {
                mailContent=RegExUtils.replaceAll(mailContent,anchorLink,attributeToReplace);
                mailContent=RegExUtils.replaceAll(mailContent,directLink, urlToReplace);
            }
            // If an anchor was produced, its link is disabled; otherwise each plain placeholder is
            // wrapped in a grey paragraph.
            if (mailContent.contains("href='$ApprovalLink'")) {
                mailContent =HtmlParser.getInstance().disableClickableActionForAnchorTag(mailContent,"$ApprovalLink");
            }
            else{
                mailContent =RegExUtils.replaceAll(mailContent,urlToReplace,"<p style=\"color: grey;\">" + urlToReplace + "</p>");
            }
        }
        catch (Exception ex) {
         logger.log(Level.INFO,"Exception occurs while replacing approvaL link from mail {0} ", ex);  
        }
       return  mailContent;
    }
    
    /**
     * Sends the notices about attachments and inline images removed during processing. An AVSCAN
     * entry in the stripped map triggers the antivirus notice first: for Request only when
     * requests were actually added, and for Change and Release always. The general stripped-items
     * notice then goes out in every case.
     */
    public void sendAttachmentInlineImagesStrippedNotificationMail(IncomingMail incomingMail){
        HashMap<String, HashMap<String, String>> attachMap = incomingMail.getStrippedAttachmentMap();
        boolean sendAttachmentStrippedNotification = true;
        try {
            // A null or non-"true" config value turns the attachment notice off; it stays on only
            // if reading the config throws.
            sendAttachmentStrippedNotification = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("sendAttachmentStrippedNotification", "EMAIL_PROCESSING"));
            logger.log(Level.INFO, "sendAttachmentStrippedNotification::{0}", sendAttachmentStrippedNotification);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in getting sendAttachmentStrippedNotification configuration from DB", ex);
        }
        if (attachMap != null && !attachMap.isEmpty()) {
            HashMap<String, String> strippedAttachmentMap = attachMap.get("AVSCAN");
            if (strippedAttachmentMap != null && !strippedAttachmentMap.isEmpty()) {
                if("Request".equals(incomingMail.avScanDetails.get("module"))) {
                    RequestMail requestMail = (RequestMail) incomingMail.moduleBean;
                    try {
                        if (requestMail.addedRequestList != null && !requestMail.addedRequestList.isEmpty()) {
                            sendAttachmentStrippedAVScanNotificationMail(strippedAttachmentMap, incomingMail, incomingMail.subject, incomingMail.getMessageId(), incomingMail.getFromAddress());
                        }
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "Exception in sending AVScan notification mail", ex);
                    }
                } else if("Change".equals(incomingMail.avScanDetails.get("module")) || "Release".equals(incomingMail.avScanDetails.get("module"))) {
                    sendAttachmentStrippedAVScanNotificationMail(strippedAttachmentMap, incomingMail, incomingMail.subject, incomingMail.getMessageId(), incomingMail.getFromAddress());
                }
            }
        }
        notifyAttachmentInlineImagesStripped(incomingMail, sendAttachmentStrippedNotification);
    }

    /**
     * Builds the HTML list of stripped attachments grouped by reason. Each known reason key gets
     * its localized label followed by a nested list from appendAttachmentDetails. Unknown keys get
     * an empty label but still list their files.
     */
    private String getStrippedAttachmentDetailsAsHTML(IncomingMail incomingMail, SDResourceBundle bnd) {
        StringBuilder sb = new StringBuilder();
        sb.append("<div><p>").append(bnd.getString("mail.attachment.strip.details")).append("<br>"); // No i18N
        sb.append("<ol>");
        HashMap<String, HashMap<String, String>> strippedMap = incomingMail.strippedAttachmentMap;
        strippedMap.forEach((key, value) -> {
            sb.append("<li>");
            switch (key) {
                case "FILE_SIZE_MORE_THAN_ALLOWED_SIZE": {
                    sb.append(bnd.getString("mail.attachment.strip.size"));
                    break;
                }
                case "EMPTY_FILE_NOT_ALLOWED": {
                    sb.append(bnd.getString("mail.attachment.strip.empty"));
                    break;
                }
                case "INVALID_FILE_EXTENSION": {
                    sb.append(bnd.getString("mail.attachment.strip.extension"));
                    break;
                }
                case "UNMATCHED_FILE_CONTENT_TYPE": {
                    sb.append(bnd.getString("mail.attachment.strip.contenttype"));
                    break;
                }
                case "INVALID_FILE_NAME": {
                    sb.append(bnd.getString("mail.attachment.strip.filename"));
                    break;
                }
                case "ERROR_WHILE_UPLOADING": {
                    sb.append(bnd.getString("mail.attachment.strip.unknown"));
                    break;
                }
                default:
                    break;
            }
            sb.append(" :").append("</li><ul>");
            sb.append(appendAttachmentDetails(value, bnd, incomingMail));
            sb.append("</ul><br>");
        });
        sb.append("</ol></div>"); // No i18N
        return sb.toString();
    }

    /**
     * Writes a system log entry for every mail that had attachments or inline images stripped,
     * then sends a notice when either the attachment config or the mail's inline flag allows it.
     * It returns at once when both stripped collections are empty, so strippedAttachmentMap and
     * strippedInlineImages must be non-null.
     */
    private void notifyAttachmentInlineImagesStripped(IncomingMail incomingMail, boolean sendAttachmentStrippedNotification) {
        if (incomingMail.strippedAttachmentMap.isEmpty() && incomingMail.strippedInlineImages.isEmpty()) {
            logger.log(Level.INFO, "No attachments / inline images were stripped");
            return;
        }
        boolean isAttachmentStripped = !incomingMail.strippedAttachmentMap.isEmpty();
        boolean isInlineImagesStripped = !incomingMail.strippedInlineImages.isEmpty();
        StringBuilder syslog = new StringBuilder();
        StringBuilder sb = new StringBuilder();
        try {
            SDResourceBundle bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
            String module = incomingMail.module;
            List<Long> moduleIds = new ArrayList<>();
            String title, descriptionContent = "";
            String attachmentDetails = isAttachmentStripped ? getStrippedAttachmentDetailsAsHTML(incomingMail, bnd) : ""; // No i18N
            String inlineImagesDebugInfo = "";
            if (isInlineImagesStripped) {
                StringBuilder inline = new StringBuilder();
                incomingMail.strippedInlineImages.forEach((name, json) -> {
                    inline.append(name).append(" - ").append(json).append("\n\n");
                });
                inlineImagesDebugInfo = inline.toString();
            }
            String attachmentCount = isAttachmentStripped ? incomingMail.strippedAttachmentMap.size() + " " + bnd.getString("sdp.common.attachments") : "";
            String inlineCount = isInlineImagesStripped ? bnd.getString("mail.inline.strip.count", new Object[] { incomingMail.strippedInlineImages.size() }) : "";
            // Besides returning the HTML details, this call fills moduleIds, which both the log
            // text and sendStrippedNotificationMail depend on, so it must run before either.
            String moduleDetails = getModuleDetailsForStrippedNotification(incomingMail, moduleIds);
            syslog.append("Attachment / Inline images stripped \n\n");
            syslog.append("Entity details: \n");
            syslog.append("Module: ").append(incomingMail.module).append("\n");
            syslog.append("Module Id: ").append(moduleIds.stream().map(String::valueOf).collect(Collectors.joining(","))).append("\n\n");
            if (!attachmentDetails.isEmpty()) {
                // Closing tags of one or two characters become line breaks, then any remaining tag
                // text is removed, turning the HTML details into plain text for the system log.
                String attachment = attachmentDetails.replaceAll("</.{1,2}>", "\n");
                attachment = attachment.replaceAll("<.*>", "");
                syslog.append(attachment).append("\n\n"); // No i18N
            }
            if (!inlineImagesDebugInfo.isEmpty()) {
                syslog.append("Dropped inline images debugging info: \n\n");
                String inline = inlineImagesDebugInfo.replaceAll("</.{1,2}>", "\n");
                inline = inline.replaceAll("<.*>", "");
                syslog.append(inline);
            }
            ServiceDeskUtil.getInstance().populateSystemLog("MAIL_FETCHING", "ATTACHMENT_INLINEIMAGE_STRIPPED", syslog.toString(), null, 2, 4);
            logger.log(Level.INFO, "{0}", syslog.toString());
            if (sendAttachmentStrippedNotification || incomingMail.canSendInlineStrippedNotification) {
                logger.log(Level.INFO, "Going to send attachment/inline stripped notification");
                String droppedItems = "";
                title = "";
                // The title names both kinds only when both are allowed and both occurred;
                // otherwise it names just the kind that is both allowed and present. If neither
                // applies, the title stays empty.
                if (sendAttachmentStrippedNotification && incomingMail.canSendInlineStrippedNotification && isAttachmentStripped && isInlineImagesStripped) {
                    droppedItems = attachmentCount + " " + bnd.getString("sdp.admin.common.and") + " " + inlineCount;
                    title = bnd.getString("sdp.common.attachments") + "/" + bnd.getString("mail.inline.strip.count", new Object[] {"" }).trim(); // No i18N
                    title = bnd.getString("sdp.attachment.strip.notify.title", new Object[] { title });
                } else if (sendAttachmentStrippedNotification && isAttachmentStripped) {
                    droppedItems = attachmentCount;
                    title = bnd.getString("sdp.attachment.strip.notify.title", new Object[] { bnd.getString("sdp.common.attachments") });
                } else if (incomingMail.canSendInlineStrippedNotification && isInlineImagesStripped) {
                    droppedItems = inlineCount;
                    title = bnd.getString("sdp.attachment.strip.notify.title", new Object[] { bnd.getString("mail.inline.strip.count", new Object[] { "" }).trim() });
                }
                descriptionContent = bnd.getString("sdp.attachment.strip.notify.content", new Object[] { droppedItems });
                sb.append(descriptionContent).append("<br><br>");
                // Per-file attachment details are included only when the attachment notice is
                // enabled, even if the inline-only path triggered the mail.
                if (sendAttachmentStrippedNotification) {
                    sb.append(attachmentDetails);
                }
                sb.append(moduleDetails);
                sb.append("<br>").append(bnd.getString("mail.attachment.strip.notify.contact"));
                String description = sb.toString();
                description = description.replaceAll("\n", "<br>");
                sendStrippedNotificationMail(incomingMail, moduleIds, title, description);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while sending attachment stripped notification", ex);
        }
    }

    /**
     * Delivers a stripped-items notice. For Request, each request id gets its own reply
     * notification through the V3 API, copied to the system error notifiers. For Change and
     * Release, a single mail is sent and one notification row per module id is recorded with the
     * same message id.
     */
    private void sendStrippedNotificationMail(IncomingMail incomingMail, List<Long> moduleIds, String title, String description) {
        try {
            logger.log(Level.INFO, "Going to send stripped notification - {0}", title);
            String finalNotifyType = getNotificationTypeForStrippedNotification(incomingMail);
            List<String> notifiers = getSystemErrorNotifiers();
            String systemErrorNotifiers = !notifiers.isEmpty() ? String.join(",", notifiers) : null;
            if ("Request".equals(incomingMail.module)) {
                moduleIds.forEach(moduleId1 -> {
                    try {
                        NotificationV3APIUtil.getInstance().sendNotificationsUsingAPI(title, description, "request", Boolean.TRUE, moduleId1, Entity.getByName("request_notification"), "reply", incomingMail.getFromAddress(), "text/html", systemErrorNotifiers, "E-Mail");
                    } catch (Exception ex1) {
                        logger.log(Level.INFO, "Exception occurred in populating notification table", ex1);
                    }
                });
            } else {
                OutgoingMailBuilder builder = new OutgoingMailBuilder();
                // The notice is threaded under the original mail through In-Reply-To and copied to
                // the system error notifiers when any are configured.
                builder = builder.setTitle(title).setDescription(description).setContentType("text/html").setToAddress(incomingMail.getFromAddress()).setCcAddress(systemErrorNotifiers).setInReplyTo(incomingMail.getMessageId()).setSystemNotification(true);
                OutgoingMail mail = builder.build();
                String messageId = NotificationFactory.getInstance().sendMail(mail);
                for (Long moduleId : moduleIds) {
                    try {
                        // The builder is reused so every notification row shares the one sent
                        // message id; only the module id changes per iteration.
                        builder = builder.setModule(incomingMail.module).setModuleId(moduleId).setNotificationType(finalNotifyType).setMessageId(messageId);
                        NotificationFactory.getInstance().populateNotificationWithModule(builder.buildForNotification());
                    } catch (Exception e) {
                        logger.log(Level.INFO, "Exception occurred in populating notification table", e);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while sending attachment stripped notification ::{0}", ex);
        }
    }

    /**
     * Lists each stripped file with its display size and, when known, its content type. File names
     * are HTML-escaped before being inserted.
     */
    private String appendAttachmentDetails(HashMap<String, String> attachmentMap, SDResourceBundle bnd, IncomingMail incomingMail) {
        StringBuilder sb = new StringBuilder();
        try {
            if (!attachmentMap.isEmpty()) {
                attachmentMap.forEach((name, size) -> {
                    // Keys may carry a suffix after the "_!@#$" marker; it is cut off only when
                    // the marker is not at position 0, so the shown name is never empty.
                    int index = name.indexOf("_!@#$");
                    String keyName = name;
                    if (index > 0) {
                        keyName = name.substring(0, index);
                    }
                    sb.append(bnd.getString("sdp.attachment.strip.notify.attachdetails", new String[] { escapeHtml(keyName), size }));
                    if (incomingMail.getContentTypeForAttachment(keyName) != null) {
                        sb.append(
                                "<li><p>" + bnd.getString("sdp.common.content") + " : " + escapeHtml(incomingMail.getContentTypeForAttachment(keyName)) + "</p></li>");
                    }
                });
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while constructing attachment details", ex);
        }
        return sb.toString();
    }

    /**
     * Builds the entity part of the stripped notice and adds the affected ids to moduleIds. For
     * Request these are the ids of all added requests, with conversation ids when present. For
     * Change and Release it is the mail's own module id. A single request is written inline;
     * several are written as a list.
     */
    private String getModuleDetailsForStrippedNotification(IncomingMail incomingMail, List<Long> moduleIds) {
        StringBuilder sb = new StringBuilder();
        try {
            SDResourceBundle bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
            if ("Request".equals(incomingMail.module)) {
                sb.append(bnd.getString("mail.attachment.strip.notify.request.content", new String[] { escapeHtml(incomingMail.subject) }));
                RequestMail requestMail = (RequestMail) incomingMail.moduleBean;
                ArrayList<HashMap<String, Long>> addedRequestList = requestMail.addedRequestList;
                if (addedRequestList != null && !addedRequestList.isEmpty()) {
                    if (addedRequestList.size() == 1) {
                        HashMap<String, Long> workOrderMap = addedRequestList.get(0);
                        Long moduleId = workOrderMap.get("requestId");
                        moduleIds.add(moduleId);
                        sb.append(bnd.getString("sdp.attachment.strip.notify.requestid", new Long[] { moduleId }));
                        Object value;
                        if ((value = workOrderMap.get("conversationId")) != null) {
                            sb.append(bnd.getString("sdp.attachment.strip.notify.conversationid", new Object[] { value }));
                        }
                    } else {
                        sb.append("<ul>");
                        for (HashMap<String, Long> workOrderMap : addedRequestList) {
                            Long moduleId = workOrderMap.get("requestId");
                            moduleIds.add(moduleId);
                            sb.append("<li>")
                                    .append(bnd.getString("sdp.attachment.strip.notify.requestid", new Long[] { moduleId }));
                            Object value;
                            if ((value = workOrderMap.get("conversationId")) != null) {
                                sb.append(bnd.getString("sdp.attachment.strip.notify.conversationid", new Object[] { value }));
                            }
                            sb.append("</li>"); // No i18N
                        }
                        sb.append("</ul>");
                    }
                }
            } else {
                sb.append(bnd.getString("mail.attachment.strip.notify.conversation.content", new String[] { escapeHtml(incomingMail.subject) }));
                moduleIds.add(incomingMail.moduleId);
                String entityKey = "";
                if ("Change".equals(incomingMail.module)) {
                    entityKey = bnd.getString("sdp.attachment.strip.notify.changeid", new Object[] { incomingMail.moduleId });
                } else if ("Release".equals(incomingMail.module)) {
                    entityKey = bnd.getString("sdp.attachment.strip.notify.releaseid", new Object[] { incomingMail.moduleId });
                }
                sb.append(entityKey);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting module details for attachment stripped notification", ex);
        }
        return sb.toString();
    }

    /**
     * Maps the mail's module to the reply notification type used when recording stripped notices;
     * any other module gets an empty type.
     */
    private String getNotificationTypeForStrippedNotification(IncomingMail incomingMail) {
        String notifyType = "";
        try {
            if ("Request".equals(incomingMail.module)) {
                notifyType = "reply";
            } else if ("Change".equals(incomingMail.module)) {
                notifyType = "CHG_REPLY";
            } else if ("Release".equals(incomingMail.module)) {
                notifyType = "RLS_REPLY";
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting notification type for attachment stripped notification", ex);
        }
        return notifyType;
    }

    /**
     * Returns the mail addresses of the users configured under ESCALATETOID, but only when
     * EmailSystemError is "on". Failures give the addresses collected so far.
     */
    private List<String> getSystemErrorNotifiers() {
        List<String> notifiers = new ArrayList<>();
        try {
            String notifySystemError = GlobalConfigUtil.getInstance().getGlobalConfigValue("EmailSystemError", "SystemErrorNotification");
            if ("on".equalsIgnoreCase(notifySystemError)) {
                String escalateToId = GlobalConfigUtil.getInstance().getGlobalConfigValue("ESCALATETOID", "SystemErrorNotification");
                Hashtable hash = NotificationFactory.getInstance().getUsersToNofity(Long.valueOf(escalateToId), "E-Mail");
                hash.forEach((key, value) -> {
                    notifiers.add(value.toString().trim());
                });
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while getting system error notifiers", ex);
        }
        return notifiers;
    }

    /**
     * Sends the antivirus stripped-attachment notice using keys stored in
     * incomingMail.avScanDetails. Those keys name the description and id labels, the id keys
     * inside each added-entity map, the module and the notification type. File names are cut at
     * the "_!@#$" marker and escaped.
     */
    public void sendAttachmentStrippedAVScanNotificationMail(HashMap<String, String> attachmentMap, IncomingMail incomingMail,
                                                             String subject, String messageId, String toAddress) {
        logger.log(Level.INFO, "Going to send attachment stripped notification"); // No i18N
        try {
            SDResourceBundle bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
            String title = bnd.getString("sdp.attachment.av.scan.strip.notify.title");

            StringBuilder sb = new StringBuilder();
            HashMap<String, Object> avScanDetails = incomingMail.avScanDetails;
            sb.append("<html><body>").append(bnd.getString((String) avScanDetails.get("descKey"), new String[] { escapeHtml(subject) }));
            ArrayList<HashMap<String, Long>> addedData = (ArrayList<HashMap<String, Long>>) avScanDetails
                    .get("addedEntityData");
            String moduleIdStr = (String) avScanDetails.get("moduleId");
            String subModuleIdStr = (String) avScanDetails.get("subModuleId");
            String moduleI18nkey = (String) avScanDetails.get("moduleI18nKey");
            String subModuleI18nkey = (String) avScanDetails.get("subModuleI18nKey");
            String moduleName = (String) avScanDetails.get("module");
            String notifType = (String) avScanDetails.get("notifType");
            if (addedData != null && !addedData.isEmpty()) {
                if (addedData.size() == 1) {
                    HashMap<String, Long> dataMap = addedData.get(0);
                    sb.append(bnd.getString(moduleI18nkey, new Long[] { dataMap.get(moduleIdStr) }));
                    Object value;
                    if ((value = dataMap.get(subModuleIdStr)) != null) {
                        sb.append(bnd.getString(subModuleI18nkey, new Object[] { value }));
                    }
                } else {
                    sb.append("<ul>");
                    for (HashMap<String, Long> dataMap : addedData) {
                        sb.append("<li>").append(bnd.getString(moduleI18nkey, new Long[] { dataMap.get(moduleIdStr) }));
                        Object value;
                        if ((value = dataMap.get(subModuleIdStr)) != null) {
                            sb.append(bnd.getString(subModuleI18nkey, new Object[] { value }));
                        }
                        sb.append("</li>"); // No i18N
                    }
                    sb.append("</ul>");
                }
            }
            sb.append("<br/>").append(bnd.getString("sdp.attachment.av.scan.strip.notify.attach")).append("<ul>");
            if (attachmentMap != null) {
                for (Object key : attachmentMap.keySet()) {
                    String name = (String) key;
                    int index;
                    if ((index = name.indexOf("_!@#$")) != -1) {
                        name = name.substring(0, index);
                    }
                    sb.append(bnd.getString("sdp.attachment.av.scan.strip.notify.attachdetails",
                            new String[] { escapeHtml(name), attachmentMap.get(key) }));
                }
            }
            sb.append("</ul><br/></body></html>"); // No i18N
            // Request entities get one V3 API notification each. Other modules get a single mail
            // replying to the original, plus one notification row per added entity under the new
            // message id.
            if (!"request".equalsIgnoreCase(moduleName)) {
                OutgoingMailBuilder builder = new OutgoingMailBuilder();
                builder = builder.setTitle(title).setDescription(sb.toString()).setToAddress(toAddress)
                        .setInReplyTo(messageId).setContentType("text/html");
                OutgoingMail outgoingMail = builder.build();
                messageId = NotificationFactory.getInstance().sendMail(outgoingMail);
                if (addedData != null && !addedData.isEmpty()) {
                    for (HashMap<String, Long> dataMap : addedData) {
                        builder = builder.setModule(moduleName).setModuleId(dataMap.get(moduleIdStr))
                                .setNotificationType(notifType).setMessageId(messageId);
                        NotificationFactory.getInstance().populateNotificationWithModule(builder.buildForNotification());
                    }
                }
            } else {
                if (addedData != null && !addedData.isEmpty()) {
                    for (HashMap<String, Long> dataMap : addedData) {
                        NotificationV3APIUtil.getInstance().sendNotificationsUsingAPI(title, sb.toString(), "request", Boolean.TRUE, dataMap.get(moduleIdStr), Entity.getByName("request_notification"), notifType, toAddress, "text/html", null, "E-Mail");
                    }
                }
            }
            logger.log(Level.INFO, "Attachment stripped notification sent successfully"); // No i18N
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while sending attachment stripped notification", ex);
        }
    }

    /**
     * Appends the mail's basic details when the exception carries one, turns <br> into newlines,
     * and writes the system log with the exception's type and action. Any failure here is silently
     * ignored.
     */
    public void populateMailLog(FetcherException fetcherException) {
        try {
            String message = fetcherException.getMessage();
            if(fetcherException.incomingMail != null) {
                message = message + "\n\nDetails of the mail : " + fetcherException.incomingMail.getBasicDetails();
            }
            message = message.replaceAll("<br>", "\n");
            String cause = MailUtilities.getInstance().getRootCauseAsString(fetcherException);
            if(cause.contains("<br>")) {
                cause = cause.replaceAll("<br>", "\n");
            }
            populateMailLog(message, cause, fetcherException.type, fetcherException.action);
        }
        catch(Exception e) {}
    }

    /**
     * Writes a MAIL_FETCHING system log entry; exceptions are swallowed so logging can never
     * interrupt fetching.
     */
    public void populateMailLog(String message, String cause, int type, int action) {
        try {
            ServiceDeskUtil.getInstance().populateSystemLog("MAIL_FETCHING", "", message, cause, type, action); // No I18N
        }
        catch (Exception e){}
    }
    

    /**
     * Reads EMAIL_PROCESSING/bouncedmail as a boolean; a missing value or read failure means
     * disabled.
     */
    public boolean isBouncedMailEnabled() {
        try {
            return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("bouncedmail", "EMAIL_PROCESSING"));
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE, "Exception in getting bouncedmail configuration from DB", ex);
            return false;
        }
    }

    /**
     * Treats a mail as bounced or automatic when Return-Path is exactly "<>", or when an
     * Auto-Submitted header exists with any value other than "no". The header map is looked up by
     * lowercase names.
     */
    public boolean isBouncedMail(IncomingMail incomingMail) {
        HashMap<String, String> allHeadersMap = incomingMail.getAllHeaders();
        String returnPath = allHeadersMap.get("return-path");                                  // No I18N
        String autoSubmitted = allHeadersMap.get("auto-submitted");                            // No i18N
        logger.log(Level.INFO, "Auto submitted header ::{0}", autoSubmitted);
        if("<>".equals(returnPath)) {
            logger.log(Level.INFO, "##### The mail with subject ::{0} is a bounced mail since return-path header is <>", incomingMail.subject);
            return true;
        }
        if(autoSubmitted != null) {
            if ("no".equalsIgnoreCase(autoSubmitted)) {                                        // No i18N
                logger.log(Level.INFO, "Value of auto-submitted header is 'no'. Hence, not marking this mail as bounced mail"); // No i18N
                return false;
            }
            logger.log(Level.INFO, "##### The mail with subject ::{0} is an auto-generated mail", incomingMail.subject);
            return true;
        }
        return false;
    }

    /**
     * Returns true when the address is the primary contact email or a secondary requester email of
     * a user whose SDUser status is BLOCKED. Both queries run every time; the primary result is
     * checked first.
     */
    public boolean isBlockedUserMail(String fromAdd) throws Exception {
        boolean blockedUserMail = false;
        Long userId = null;
        SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("AaaContactInfo"));
        sqlImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        sqlImpl.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        sqlImpl.addSelectColumn(Column.getColumn("SDUser", "*"));
        sqlImpl.addJoin(new Join("AaaContactInfo", "AaaUserContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 2));
        sqlImpl.addJoin(new Join("AaaUserContactInfo", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 2));
        Criteria c = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), fromAdd, 0, false);
        c = c.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "BLOCKED", 0, false));
        sqlImpl.setCriteria(c);
        DataObject emailDO = DataAccessUtil.getInstance().get(sqlImpl);

        //check in secondary e-mail id also
        SelectQueryImpl sqlSecEmail = new SelectQueryImpl(Table.getTable("RequesterEMailIDs"));
        sqlSecEmail.addSelectColumn(Column.getColumn("RequesterEMailIDs", "*"));
        sqlSecEmail.addSelectColumn(Column.getColumn("SDUser", "*"));
        sqlSecEmail.addJoin(new Join("RequesterEMailIDs", "SDUser", new String[]{"USERID"}, new String[]{"USERID"}, 2));
        Criteria secEmailCri = new Criteria(Column.getColumn("RequesterEMailIDs", "EMAILID"), fromAdd, 0, false);
        secEmailCri = secEmailCri.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "BLOCKED", 0, false));
        sqlSecEmail.setCriteria(secEmailCri);
        DataObject secEmailDO = DataAccessUtil.getInstance().get(sqlSecEmail);
        if (emailDO.containsTable("AaaUserContactInfo")) {
            userId = (Long) emailDO.getFirstValue("AaaUserContactInfo", "USER_ID");
        } else if (secEmailDO.containsTable("RequesterEMailIDs")) {
            userId = (Long) secEmailDO.getFirstValue("RequesterEMailIDs", "USERID");
        }
        if (userId != null)
        {
            blockedUserMail = true;
        }
        logger.log(Level.FINE, "User with email address===>{0} is blocked : {1}", new Object[]{fromAdd, blockedUserMail});
        return blockedUserMail;

    }

    /**
     * Applies only under isMSPOrSCP with unapproved requesters enabled and an approval setting
     * other than "0". In every other case it returns false without a query. Otherwise it returns
     * whether the address is in the RejectedEmail table.
     */
    public boolean isRejectedUserMail(String fromAdd) throws Exception {
        if (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.isUnapprovedRequesterEnabled()) {
            String requesterApproval = GlobalConfigUtil.getInstance().getGlobalConfigValue("DEFAULT_REQUESTER_APPROVAL","SSP_TERNARY_VIEW");
            if("0".equals(requesterApproval)) {
                return false;
            }
        }
        else {
            return false;
        }
        Criteria crit = new Criteria(Column.getColumn("RejectedEmail", "EMAILID"),fromAdd,0);
        DataObject rejectedEmailDO = DataAccessUtil.getInstance().get("RejectedEmail", crit);
        boolean isRejectedEMail =  rejectedEmailDO.containsTable("RejectedEmail");
        if (isRejectedEMail) {
            logger.log(Level.FINE, "User with email address===> {0} is in the rejected email list : {1}", new Object[]{fromAdd, isRejectedEMail});
            return true;
        }
        return false;
        
    }

    /**
     * Makes a unique name by putting "_" plus System.nanoTime() before the last extension, capping
     * the result at 255 characters by shortening the base. For example, "report.pdf" becomes
     * "report_123456789.pdf". A name with no dot gets the suffix at the end.
     */
    public String getNanoTimedFileName(String fileName) {
        String name, ext, nano_extn;
        name = fileName;
        ext = "";
        nano_extn = "_" + System.nanoTime();
        logger.log(Level.INFO, "Inside getNanoTimedFileName - before :: {0}", fileName);
        int attIndex = fileName.lastIndexOf(".");
        if (attIndex != -1) {
            name = fileName.substring(0, attIndex);
            ext = fileName.substring(attIndex);
        }
        nano_extn = nano_extn + ext;
        // The budget left for the base name is 255 minus the suffix and extension, so only the
        // base is shortened and the extension survives.
        int max_char = 255 - nano_extn.length();
        if (name.length() > max_char) {
            name = name.substring(0, max_char);
        }
        name = name + nano_extn;
        logger.log(Level.INFO, "after :: {0}", name);
        return name;
    }

    /**
     * Converts a Map to a JSONObject, recursing into nested maps and lists through
     * listToJSONArray. Keys are cast to String, so a map with other key types throws
     * ClassCastException.
     */
    public JSONObject mapToJSONObject(Map map) {
        JSONObject jsonObject = new JSONObject();
        for (Object key : map.keySet()) {
            Object value = map.get(key);
            if (value instanceof Map) {
                value = this.mapToJSONObject((Map) value);
            } else if (value instanceof List) {
                value = this.listToJSONArray((List) value);
            }
            jsonObject.put((String) key, value);
        }
        return jsonObject;
    }

    /**
     * Converts a List to a JSONArray element by element, turning nested maps and lists into JSON
     * through the mutual recursion with mapToJSONObject.
     */
    public JSONArray listToJSONArray(List list) {
        JSONArray jsonArray = new JSONArray();
        for (Object element : list) {
            if (element instanceof Map) {
                element = this.mapToJSONObject((Map) element);
            } else if (element instanceof List) {
                element = this.listToJSONArray((List) element);
            }
            jsonArray.put(element);
        }
        return jsonArray;
    }

    /**
     * Parses raw MIME text with the shared default session. getBytes uses the platform default
     * charset. It returns null for empty input or when parsing fails.
     */
    public MimeMessage getMimeMessageFromMimeContent(String mimeContent) {
        MimeMessage message = null;
        try {
            if (!MailUtilities.isNullOrEmptyString(mimeContent)) {
                message = new MimeMessage(defaultSession, new ByteArrayInputStream(mimeContent.getBytes()));
            } else {
                logger.log(Level.INFO, "Given MimeContent is empty or null. So, MimeMessage object is not formed");
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while constructing MimeMessage object from the mimeContent", ex);
        }
        return message;
    }

    /**
     * Re-parses each address, keeps only the bare address, decodes MIME words, and joins the
     * lowercased, trimmed results with commas. An address that fails to parse is logged and its
     * text is not added.
     */
    public String addressToString(Address[] addresses) {
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < addresses.length; j++) {
            if (j > 0) {
                sb.append(",");
            }
            InternetAddress inAdd;
            String prr;
            try {
                inAdd = new InternetAddress(addresses[j].toString());
                prr = inAdd.getAddress();
                prr = decodeMime(prr);
            } catch (Exception e) {
                logger.log(Level.INFO, "com.adventnet.servicedesk.mailutils : addressToString()");
                logger.log(Level.SEVERE, "Exception in getting processing addressToString :: Unable to resolve address", e);
                continue;
            }
            sb.append(prr.toLowerCase().trim());
        }
        return sb.toString();
    }

    /**
     * Converts plain text for HTML display: each tab becomes four &nbsp; and each LF becomes <br>.
     * Null or empty input gives an empty string.
     */
    public String replaceTxtToHtml(String stringToBeReplaced) {
        String resString = "";
        if (stringToBeReplaced != null && !stringToBeReplaced.equals("")) {
            stringToBeReplaced = stringToBeReplaced.replaceAll("\t", "&nbsp;&nbsp;&nbsp;&nbsp;");          // No i18N
            stringToBeReplaced = stringToBeReplaced.replaceAll("\n", "<br>");
            resString = stringToBeReplaced;
        }
        return resString;

    }

    /**
     * For mails without an HTML part, builds htmlContent from the plain text. Angle brackets are
     * escaped before the <br> tags are added, so the new tags are not escaped.
     */
    public void handlePlainTextMails(IncomingMail incomingMail) {
        try {
            if (!incomingMail.hasHtml) {
                incomingMail.htmlContent = this.replaceTxtToHtml(this.handlePlainTextMails(incomingMail.plainTextContent));
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while handling plain text mails", ex);
        }
    }

    /**
     * Escapes only < and >; other characters, including &, are left as they are.
     */
    public String handlePlainTextMails(String textContent) {
        textContent = textContent.replaceAll("<", "&lt;");
        textContent = textContent.replaceAll(">", "&gt;");
        return textContent;
    }

    /**
     * Returns the ids of logged-in technicians who hold the SDAdmin role. An id whose role check
     * throws is logged and left out instead of failing the whole list.
     */
    public ArrayList<Long> getLoggedInSDAdmins() {
        ArrayList<Long> loggedInTechs = new ArrayList<>();
        try {
            ArrayList<String> techs = NotificationUtil.getInstance().getLoggedInTechinicans();
            loggedInTechs = techs.stream().filter(techId -> {
                try {
                    return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", Long.valueOf(techId));
                } catch (Exception ex1) {
                    logger.log(Level.SEVERE, "Exception while getting SDAdmins", ex1);
                }
                return false;
            }).map(Long::valueOf).collect(Collectors.toCollection(ArrayList::new));
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting logged in SDAdmins", ex);
        }
        return loggedInTechs;
    }

    /**
     * Classifies an error message as a transient connectivity problem by a case-insensitive
     * substring match against known mail-server and network error phrases. Null gives false.
     */
    public boolean isConnectivityException(String errorMsg) {
        if (errorMsg != null) {
            errorMsg = errorMsg.toLowerCase();
            return errorMsg.contains("connection reset") || errorMsg.contains("read timed out") ||
                    errorMsg.contains("operation timed out") || errorMsg.contains("(503)service unavailable") ||
                    errorMsg.contains("internal server error") || errorMsg.contains("this connection to store is dead") ||
                    errorMsg.contains("connection closed") || errorMsg.contains("lost folder connection to server") ||
                    errorMsg.contains("no server unavailable") || errorMsg.contains("unexpected end of zlib input stream") ||
                    errorMsg.contains("the specified attachment id is invalid") || errorMsg.contains("parseerror at") ||
                    errorMsg.contains("the specified object was not found in the store") || errorMsg.contains("premature end of chunk coded message body") ||
                    errorMsg.contains("ssl peer shut down incorrectly") || errorMsg.contains("unexpected event type") ||
                    errorMsg.contains("failed to respond") || errorMsg.contains("messagingexception while handling the mail");
        }
        return false;
    }

    /**
     * Counts consecutive connectivity failures in MailFetcher's shared counter. When the count
     * goes past the threshold, it may notify technicians and resets the counter to 0; otherwise it
     * stores the increased count.
     */
    public void notifyConnectivityIssue() {
        Long actualRetries = MailFetcher.getConnectivityRetryValue();
        actualRetries = actualRetries == null ? 1L : actualRetries + 1L;

        long threshold;
        try {
            // The configured threshold is capped at 30; a missing or non-numeric value falls back
            // to 5. For example, with config "10" and 10 earlier failures, this call makes 11,
            // which exceeds 10 and triggers the notice.
            threshold = Math.min(
                    Long.parseLong(MailUtilities.getInstance().getMailConfigValue("FETCHING_MAILBOX_CONNECTIVITY", "CONSECUTIVE_RETRY_THRESHOLD")),
                    30L
            );
        }
        catch (NumberFormatException | NullPointerException ex) {
            threshold = 5L;
        }

        logger.log(Level.INFO, "Number of retries {0} and threshold value {1}", new Object[]{actualRetries, threshold});
        if (actualRetries > threshold) {
            // The notice is sent only when NOTIFICATION_ENABLED is "true", but the counter is
            // reset either way, so counting starts over after each crossing.
            if ("true".equalsIgnoreCase(MailUtilities.getInstance().getMailConfigValue("FETCHING_MAILBOX_CONNECTIVITY", "NOTIFICATION_ENABLED"))) {
                logger.log(Level.INFO, "Going to send mailfetching-connectivity-issue notification");
                MailUtilities.getInstance().notifyTechSpace("mailfetching-connectivity-issue");
                String content = "";
                try {
                    SDResourceBundle bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
                    // The content reports threshold + 1 because a notice is raised only once the
                    // count is greater than the threshold.
                    content = bnd.getString("notification.mailfetching.connectivity.notif.content", new Object[] { (threshold + 1) });
                    content = content + " [<a href=\"" + bnd.getString("notification.mailfetching.connectivity.kb") + "\" target=\"_blank\">" + bnd.getString("ae.admin.banner.dbperformance.knowmore") + "</a>]";
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception while getting content for mailfetching-connectivity-issue notification", ex);
                }
                try {
                    WorkOrderUtil.getInstance().notifySystemError("ERROR: Mails not fetched", content);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception while sending mailfetching-connectivity-issue notification", ex);
                }
            }
            MailFetcher.setConnectivityRetryValue(0L);
            return;
        }
        MailFetcher.setConnectivityRetryValue(actualRetries);
    }

    /**
     * Makes an attachment name storable. It trims it, removes tabs, renames script extensions,
     * replaces each character of the special set with "_", optionally appends ".eml", and caps the
     * length at 255. For example, "a:b?.txt" becomes "a_b_.txt".
     */
    public String replaceSpecialCharactersForMailAttachments(String fileName, boolean appendEmlExtension) {
        logger.log(Level.INFO, "Inside replaceSpecialCharactersForMailAttachments - before replacement :: {0}", fileName);
        fileName = fileName.trim();
        fileName = fileName.replaceAll("\t", "");           // No i18N
        fileName=processFileName(fileName);
        String splCharRegex = "%`~\"&*=/<>\\|?:";
        if(regexFromDBForSplCharAttachment !=null){
            splCharRegex = regexFromDBForSplCharAttachment;
        }
        // Pattern.quote wraps the set in \Q...\E, which Java accepts inside a character class, so
        // each listed character is matched literally without escaping each one.
        fileName = fileName.replaceAll("["+Pattern.quote(splCharRegex)+"]","_");
        fileName = appendEmlExtension ? (fileName + ".eml") : fileName;
        fileName=trimFileNameLength(fileName);
        logger.log(Level.INFO, "after replacement :: {0}", fileName);
        return fileName;
    }

    /**
     * Names ending in .jsp, .php, .cgi or .pl get ".txt" appended, so "run.jsp" becomes
     * "run.jsp.txt". The match is case-sensitive, so "RUN.JSP" is left unchanged.
     */
    private String processFileName(String fName){
        String processedFileName;
        try {
            if (fName.endsWith(".jsp") || fName.endsWith(".php") || fName.endsWith(".cgi") || fName.endsWith(".pl")) {
                logger.log(Level.INFO, "Inside processFileName : {0}", fName);
                // The four leading spaces take up the room that trim() later frees for ".txt". For
                // example, a 300-character name ending ".jsp" becomes 304 characters with spaces,
                // is cut to 255, shrinks to 251 after trim, and reaches 255 again with ".txt".
                processedFileName = trimFileNameLength("    " + fName).trim() + ".txt";
            } else {
                processedFileName = fName;
            }
        } catch (Exception e) {
            processedFileName = fName;
            logger.log(Level.SEVERE, "Exception in getting processedFileName......so returing the input argument", e);
        }
        return processedFileName;
    }

    /**
     * Shortens names over 255 characters by cutting the part before the last dot and keeping the
     * extension. For example, a 300-character "x...x.txt" becomes 251 characters plus ".txt".
     * Without a dot, the name is cut to 255.
     */
    private String trimFileNameLength(String fileName){
        if(fileName.length()>255) {
            int dot = fileName.lastIndexOf(".");
            String extn="";
            if(dot!= -1) {
                extn = fileName.substring(dot);
                fileName=fileName.substring(0,dot);
            }
            fileName= fileName.substring(0,255-extn.length())+extn;
        }
        return fileName;
    }

    /**
     * Sets isMailFromBCCRecipient when the sender was a Bcc recipient of the notification matched
     * through In-Reply-To. It does nothing when no notification id was found. Request mails use
     * the request recipients table; other modules use the shared one.
     */
    public void replyFromBCCRecipient(IncomingMail incomingMail) {
        Long notifyId = incomingMail.notificationIdForReplyId;
        if (notifyId != null) {
            ArrayList<String> bccList= new ArrayList<>();
            if (incomingMail.module.equalsIgnoreCase("Request")) {
                bccList = this.getBccRecipients(notifyId,"RequestNotification_Recipients");
            }
            else {
                bccList = this.getBccRecipients(notifyId,"Notification_Recipients");
            }
            incomingMail.isMailFromBCCRecipient = bccList.contains(incomingMail.getFromAddress().toLowerCase().trim());            
        }
    }

    /**
     * Returns the lowercased, trimmed Bcc recipient addresses stored for one notification in the
     * given recipients table. The match on TO_CC_BCC ignores case. On failure the list holds
     * whatever was collected so far.
     */
    public ArrayList<String> getBccRecipients(Long notificationId,String tableName) {
        ArrayList<String> bccList= new ArrayList<>();
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            sq.addSelectColumn(new Column(tableName,"NOTIFICATIONID"));
            sq.addSelectColumn(new Column(tableName,"RECIPIENT_EMAIL"));
            sq.addSelectColumn(new Column(tableName,"TO_CC_BCC"));
            Criteria cri = new Criteria(new Column(tableName,"TO_CC_BCC"),"bcc",0,false);
            cri = cri.and(new Criteria(new Column(tableName,"NOTIFICATIONID"),notificationId,0));
            sq.setCriteria(cri);
            DataObject notifyDO = DataAccessUtil.getInstance().get(sq);
            if (notifyDO.containsTable(tableName)) {
                Iterator itr = notifyDO.getRows(tableName,(Criteria) null);
                while (itr.hasNext()) {
                    Row r = (Row)itr.next();
                    bccList.add((r.getString("RECIPIENT_EMAIL")).toLowerCase().trim());
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception while getting bcc recipients",ex);
        }
        return bccList;
    }

    /**
     * Returns the comma-separated Bcc recipients recorded for a request, or null when it has none
     * or the lookup fails.
     */
    public String getBccAddressForRequest(Long woID) {
        try {
            ArrayList tableNames = new ArrayList();
            tableNames.add("WorkOrder_Recipients");
            Criteria cri = new Criteria(Column.getColumn("WorkOrder_Recipients", "WORKORDERID"), woID, 0);
            cri = cri.and(new Criteria(Column.getColumn("WorkOrder_Recipients", "TO_CC_BCC"),"BCC",0,false));
            DataObject recipientDO = DataAccessUtil.getInstance().get(tableNames, cri);
            if (!recipientDO.containsTable("WorkOrder_Recipients")) {
                return null;
            }
            StringBuffer sb = new StringBuffer();
            Iterator itr = recipientDO.getRows("WorkOrder_Recipients");
            while(itr.hasNext()) {
                Row recipientRow = (Row)itr.next();
                sb.append(",").append((recipientRow.getString("RECIPIENT_EMAIL")).toLowerCase().trim());
            }
            return sb.substring(1);
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception while getting bcc address for request",ex);
        }
        return null;
    }

    /**
     * True only for a non-null request id that has at least one Bcc recipient recorded.
     */
    public boolean isBccMail(Long workorderId) {
        return workorderId != null && getBccAddressForRequest(workorderId) != null;
    }

    /**
     * Decodes MIME encoded-word text such as subjects or attachment names. Text that does not
     * start with "=?" is returned trimmed but otherwise unchanged. Parse and charset failures are
     * logged and rethrown to the caller.
     */
    public String decodeMime(String encodedText) throws Exception {
        encodedText = encodedText.trim();
        // Replaces the ISO-8859-8-I charset label, only in its all-upper or all-lower form, with
        // ISO-8859-8 so the decoder gets a charset name it can use.
        if (encodedText.toLowerCase().contains("iso-8859-8-i")) {
            encodedText = encodedText.replaceAll("=\\?ISO-8859-8-I\\?", "=\\?ISO-8859-8\\?");  // NO I18N
            encodedText = encodedText.replaceAll("=\\?iso-8859-8-i\\?", "=\\?iso-8859-8\\?"); // NO I18N
        }
        if (encodedText.startsWith("=?")) {                 //NO I18n
            try {
                String subjectOrAttchmentName = MimeUtility.unfold(encodedText);
                // This block runs only when the unfolded text contains at least one complete
                // "=?...?=" encoded word.
                if (subjectOrAttchmentName.replaceAll("=\\?.+\\?=","").length() != subjectOrAttchmentName.length()) {
                    // Finds the first Base64 word prefix and removes every copy of that exact
                    // prefix. If no Base64 prefix is left, all Base64 words use the same charset.
                    Pattern pat = Pattern.compile("=\\?.+?\\?B\\?");
                    Matcher m = pat.matcher(subjectOrAttchmentName);
                    String matchedValue="";
                    boolean uniformBase64Encoded=false;
                    if (m.find()) {
                        matchedValue=m.group();
                        String justEncodings = subjectOrAttchmentName.replaceAll(Pattern.quote(matchedValue),"");
                        uniformBase64Encoded = !pat.matcher(justEncodings).find();
                    }
                    // Detects a Base64 word ending in "=" padding that is followed by more text.
                    // Unpadded Base64 chunks can be joined into one valid string, but padded ones
                    // cannot.
                    boolean padded = Pattern.compile("=\\?.+?\\?B\\?.*?=\\?=.+?").matcher(subjectOrAttchmentName).find();
                    if (uniformBase64Encoded && !padded) {
                        // Joins adjacent Base64 words into one by removing the "?= =?charset?B?"
                        // seams. A multibyte character split across two words then decodes as a
                        // whole.
                        subjectOrAttchmentName = subjectOrAttchmentName.replaceAll("\\?=\\s+=\\?.+?\\?B\\?","");// NO I18N
                    }
                }
                subjectOrAttchmentName = MimeUtility.decodeText(subjectOrAttchmentName);
                // When decodeText leaves the text unchanged, decodeWord is tried on the original
                // as a single encoded word; a ParseException from it reaches the catch.
                encodedText = encodedText.equals(subjectOrAttchmentName) ? MimeUtility.decodeWord(encodedText) : subjectOrAttchmentName;
            }
            catch (ParseException | UnsupportedEncodingException ex) {
                logger.log(Level.INFO, "Failed to decode. So returning {1}",encodedText);
                throw ex;
            }
        }
        return encodedText;
    }

    /**
     * Applies email commands from the newest message in the plain-text body to the WorkOrder bean.
     * If the newest part gives no fields, that part is removed and the next older part is parsed
     * instead. Errors are logged and leave whatever the bean already holds.
     */
    public void parseEmailCommands(IncomingMail incomingMail, WorkOrder requestMailPropertyBean) {
        String mailContent = incomingMail.plainTextContent;
        try {
            String latestMail = this.getFirstMailContentFromPlainText(mailContent);
            RequestMailUtil.getInstance().getEntityBeanObjectForWorkOrder(latestMail, requestMailPropertyBean, incomingMail.userId);
            // length() of 0 means no command fields were found in the newest part, which is the
            // only case where the second pass runs.
            if (requestMailPropertyBean.length() == 0) {
                mailContent = mailContent.replace(latestMail, "");
                String secondLatestMail = this.getFirstMailContentFromPlainText(mailContent);
                RequestMailUtil.getInstance().getEntityBeanObjectForWorkOrder(secondLatestMail, requestMailPropertyBean, incomingMail.userId);
            }
        }
        catch(Exception ex){
            logger.log(Level.SEVERE,"Exception while parsing email commands",ex);
        }
    }

    /**
     * Cuts plain-text content at the first match of a pattern built around the configured outgoing
     * address. It then cuts after the first "From:" marker, or the first "---- On" marker when
     * "From:" is missing or at position 0. Unlike the HTML variant, this keeps the marker text.
     */
    public String getFirstMailContentFromPlainText(String mailContent) {
        try {
            ArrayList<String> logPrints = new ArrayList<>();
            JSONObject outgoingMailDetailsObj = MailUtilities.getInstance().getOutgoingEmailAddress();
            if (outgoingMailDetailsObj.has("outgoing_address")) { //NO I18N
                try{
                     String  outgoingEmail = outgoingMailDetailsObj.getJSONObject("outgoing_address").getString("email"); //No I18N
                    logPrints.add("outgoingmail::" + outgoingEmail);
                    Pattern pattern = Pattern.compile("<*?" + outgoingEmail + "*?>"); //No I18N
                    Matcher matcher = pattern.matcher(mailContent);
                    logPrints.add("outgoing-email-pattern::" + pattern);
                    if (matcher.find()) {
                        int position = matcher.start();
                        logPrints.add("matcher-position::" + position);
                        mailContent = mailContent.substring(0, position);
                        logPrints.add("mail-content after outgoing-email-pattern removal::" + mailContent);
                    } else {
                        logPrints.add("no match found for outgoing-email-pattern");
                    }
                }
                catch(Exception e){
                    logger.log(Level.SEVERE, "Exception in finding outgoing email address", e);
                }
            } else {
                logPrints.add("outgoing_address is not configured ");
            }
            String pattern = "From:";
            int startIndex = mailContent.indexOf(pattern);
            if (startIndex<=0) {
                pattern = "---- On";
                startIndex = mailContent.indexOf(pattern);
            }
            if (startIndex > 0) {
                // The marker itself is kept at the end of the result; parseEmailCommands relies on
                // that when it removes this text from the full body.
                mailContent = mailContent.substring(0, startIndex + pattern.length());
                logPrints.add("mail-content after from/on-pattern removal::" + mailContent);
            } else {
                logPrints.add("no match found for from/on-pattern");
            }

            if (MailUtilities.getInstance().isMailDebugEnabled()) {
                for (String logPrint : logPrints) {
                    logger.log(Level.INFO, "MAIL_DEBUG::{0}",logPrint);
                }
            }
        }
        catch (Exception exception) {
            logger.log(Level.SEVERE,"Exception occured while getting first mail content from plain text",exception);
        }
        return mailContent;
    }

    /**
     * Returns true when an EWS message has an inline attachment whose content type is
     * application/octet-stream, ignoring case. Any failure while reading attachments gives false.
     */
    public static boolean hasOctetStreamInlineAttachment(EmailMessage emailMessage) {
        try {
            String octetStream = "application/octet-stream";
            // Skips the scan when the message reports no attachments and its collection is empty.
            if (!emailMessage.getHasAttachments() && emailMessage.getAttachments().getItems().size() <= 0) {
                return false;
            }
            AttachmentCollection attachments = emailMessage.getAttachments();
            for (Attachment attachment : attachments) {
                if (attachment.getIsInline() && attachment.getContentType().equalsIgnoreCase(octetStream)) {
                    return true;
                }
            }
            return false;
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "Exception occured while checking whether mail has octet-stream attachment",exception);
            return false;
        }
    }

    /**
     * Rate-limits the out-of-quota notice to one per 30 minutes (30 × 60 × 1000 = 1,800,000 ms),
     * using the send time cached under RECOVERABLE_QUOTA_NOTIFICATION. A missing or null entry
     * allows sending.
     */
    private boolean canSendOutOfQuotaNotification() {
        long notifyInterval = 30 * 60 * 1000;
        Long lastNotificationSentTime = (Long) CacheUtil.getFromCache("RECOVERABLE_QUOTA_NOTIFICATION");
        logger.log(Level.INFO, "Last notification sent time for Recoverable Items Out of Quota::{0}", lastNotificationSentTime);
        if (lastNotificationSentTime != null && System.currentTimeMillis() - lastNotificationSentTime <= notifyInterval) {
            return false;
        }
        return true;
    }

    /**
     * When the 30-minute window allows it, notifies the tech space and system error recipients
     * about the recoverable-items quota and records the send time. It then writes the mail log.
     * Localized title and content are used when available, with fallback text otherwise.
     */
    public void notifyOutOfQuota(FetcherException me) {
        if (canSendOutOfQuotaNotification()) {
            String content = "";
            String title = "Mails not fetched";
            try {
                SDResourceBundle bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
                content = bnd.getString("mail.recoverable.outofquota.notif.content",
                        new String[]{bnd.getString("mail.recoverable.outofquota.notif.kb")});
                title = bnd.getString("mail.recoverable.outofquota.notif.title");
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while getting content for mailfetching-connectivity-issue notification", ex);
            }
            try {
                MailUtilities.getInstance().notifyTechSpace("mailfetching-recoverable-quota");
                WorkOrderUtil.getInstance().notifySystemError(title, content);
                // The time is recorded only after both notices were sent; if either throws, the
                // time is not updated and the next failure tries again.
                CacheUtil.addToCache("RECOVERABLE_QUOTA_NOTIFICATION", System.currentTimeMillis(), Arrays.asList("IncomingMailServer"));
                populateMailLog(me);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while sending mailfetching-connectivity-issue notification", ex);
            }
        } else {
            logger.log(Level.INFO, "Out of Quota notification is already sent within the past 30 minutes. So, ignoring this now");
        }
    }

    /**
     * Storing null under the cache key makes canSendOutOfQuotaNotification allow the next notice
     * at once.
     */
    public void clearOutofQuotaFlag() {
        try {
            CacheUtil.addToCache("RECOVERABLE_QUOTA_NOTIFICATION", null, Arrays.asList("IncomingMailServer"));
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while clearing out of quota flag", ex);
        }
    }

    /**
     * Uploads every pending attachment of the mail and adds each new attachment id to
     * attachmentIdList. Each processed file is removed from the three pending collections, whether
     * it succeeded or failed. Rejected or failed files are recorded through
     * handleFailureForAttachmentUpload. Approval mails upload under their parent module, in
     * lowercase.
     */
    public void uploadAttachment(IncomingMail incomingMail) throws FetcherException {
        String module = moduleForUpload(incomingMail.module);
        if("Approval".equalsIgnoreCase(incomingMail.module)) {
            module = incomingMail.parentModuleForApproval.toLowerCase();
        }
        Entity entity = Entity.getByName(module);
        Field entityfield = EntityFields.getFieldByName(entity, "attachments");
        HashMap<String, String> fileNameVsOriginalName = incomingMail.attachmentFileNameVsOriginalFileName;
        HashMap<String,BufferedInputStream> attachmentMap = incomingMail.attachmentMap;
        ArrayList<String> attchmentList = incomingMail.attachmentList;
        ByteArrayOutputStream outputStream = null;
        ByteArrayInputStream bais = null;
        ByteArrayInputStream baisReplace = null;
        BufferedInputStream clonedStream = null;

        // Every path through the body removes the current file from attachmentList, so the counter
        // steps back to stay on the same index. For example, with [a, b], i goes 0, then -1 after
        // removing a, then 0 again for b.
        for(int i=0 ; i<attchmentList.size() ; i++) {
            String fileName = attchmentList.get(i);
            String originalName = fileNameVsOriginalName.get(fileName);
            BufferedInputStream bis = attachmentMap.get(fileName);
            outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[bufferSize];
            try {
                int length;
                while ((length = bis.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }
                bais = new ByteArrayInputStream(outputStream.toByteArray());
                baisReplace = new ByteArrayInputStream(outputStream.toByteArray()); // Separate copy kept in attachmentMap, since the upload consumes bais
                clonedStream = new BufferedInputStream(bais);

                // The fresh copy replaces the entry for the file name, so the original stream is
                // no longer what attachmentMap holds for it.
                incomingMail.attachmentMap.replace(fileName, new BufferedInputStream(baisReplace));
                EntityOrRelationshipResponse er = AttachmentAPIUtil.getInstance().uploadStreamAsAttachment(module,clonedStream, fileName, entity, null, entityfield,userIdForUpload(incomingMail), null);
                JSONObject responseJson = er.getResultJSON(EntityOperation.ADD);
                // A FAILED upload takes the first message from the API response and adds the
                // original file name to it, so the stripped report shows the name the sender used.
                if (er.getFinalStatus() == MessageType.FAILED) {
                    JSONObject errorJson = responseJson.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getJSONObject("message");
                    errorJson.put("originalName", originalName);
                    this.handleFailureForAttachmentUpload(incomingMail,errorJson);
                } else {
                    incomingMail.attachmentIdList.add(((Long) responseJson.getJSONObject("attachment").get("id")));
                }
                incomingMail.attachmentFileNameVsOriginalFileName.remove(fileName);
                incomingMail.attachmentMap.remove(fileName);
                incomingMail.attachmentList.remove(fileName);
                i--;    // Decrease the counter as we have removed the list item;
            }
            catch (Exception e) {
                logger.log(Level.INFO, "Failure in uploading attachments :: {0}", e);
                JSONObject errorJson = new JSONObject();
                errorJson.put("message", "ERROR_WHILE_UPLOADING");
                errorJson.put("name", fileName);
                errorJson.put("originalName", originalName);
                try {
                    // On an exception the size and content type are read from the copy, which the
                    // upload did not consume; baisReplace is null if the failure came before it
                    // was created.
                    long size = baisReplace == null ? 0L : baisReplace.available();
                    errorJson.put("size", size);
                    String contentType = SecurityUtil.getMimeTypeUsingTika(baisReplace,originalName);
                    errorJson.put("contentType", contentType);
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Failure in getting contentType :: {0}", ex);
                }
                this.handleFailureForAttachmentUpload(incomingMail, errorJson);
                i--;
            }
            finally {
                // All streams, including the source stream from attachmentMap, are closed after
                // each file, so the collections never hold an open stream for a processed name.
                try {
                    if(outputStream != null) {
                        outputStream.close();
                    }
                    if(bais != null) {
                        bais.close();
                    }
                    if(clonedStream != null) {
                        clonedStream.close();
                    }
                    if(baisReplace != null) {
                        baisReplace.close();
                    }
                    if(bis != null) {
                        bis.close();
                    }
                }
                catch(IOException e) {
                    logger.log(Level.INFO, "Exception in closing streams :: {0}", e);
                }
            }
        }
    }

    /**
     * Records a dropped attachment: its reason, original name and display size go into the
     * stripped map, and its content type is kept for the notice. The file is then removed from all
     * three pending collections.
     */
    private void handleFailureForAttachmentUpload(IncomingMail incomingMail, JSONObject errorJson) {
        String message = errorJson.optString("message");
        String fileName = errorJson.optString("name");
        String originalName = errorJson.optString("originalName");
        logger.log(Level.INFO, "Attachment dropped due to : {0}",message);
        incomingMail.putInStrippedAttachmentMap(message, originalName, AssetUtil.convertByteIntoDisplayString(errorJson.optLong("size")));
        incomingMail.putFileNameAndContentType(fileName, errorJson.optString("contentType"));
        incomingMail.attachmentFileNameVsOriginalFileName.remove(fileName);
        incomingMail.attachmentMap.remove(fileName);
        incomingMail.attachmentList.remove(fileName);
    }

    /**
     * Uploads each inline image keyed by content id and rewrites the matching src attributes in
     * htmlContent. A successful upload points the src at the returned content URL. A failed one is
     * recorded in strippedInlineImages under fileName_cid_cid and loses its src text. Both inline
     * maps are cleared at the end.
     */
    public void uploadInlineImage(IncomingMail incomingMail) {

        LinkedHashMap<String, String> cidVsFileName = incomingMail.inlineCidVsFileNameMap;
        LinkedHashMap<String, BufferedInputStream> FileNameVsBis = incomingMail.inlineFileNameVsStreamMap;
        Matcher matcher;
        for(Iterator iter = cidVsFileName.keySet().iterator();iter.hasNext();) {
            String cid = (String) iter.next();
            String fileName = cidVsFileName.get(cid);
            BufferedInputStream bis = null;
            try {
                bis = FileNameVsBis.get(fileName);
                JSONObject resultJson = new JSONObject();
                // Matches src with double quotes, single quotes or no quotes, ignoring case;
                // Pattern.quote keeps characters in the cid from acting as regex syntax.
                Pattern pattern = Pattern.compile("(?i)(src=\"" + Pattern.quote(cid) + "\"|src='" + Pattern.quote(cid) + "'|src=" + Pattern.quote(cid) + ")");
                try {
                    EntityOrRelationshipResponse response = InlineImageUtil.getInstance().uploadStreamAsImageForMail(getInlineImageUploadURL(incomingMail), bis, fileName, userIdForUpload(incomingMail));
                    resultJson = response.getResultJSON(EntityOperation.ADD);
                    if (response.getFinalStatus() == MessageType.FAILED) {
                        logger.log(Level.INFO, "Failed to upload inlineimage due to {0}", resultJson);
                    } else if (resultJson.optJSONObject("image") != null) {
                        String contenturl = resultJson.optJSONObject("image").optString("content-url");
                        if(!contenturl.isEmpty()){
                            matcher = pattern.matcher(incomingMail.htmlContent);
                            // continue skips the failure handling below, while the finally block
                            // still closes the stream.
                            incomingMail.htmlContent = matcher.replaceAll("src=\"" + contenturl + "\"");
                            continue;
                        }
                    }
                }
                catch (Exception ex) {
                    resultJson.put("error_message",ex.getMessage());
                    logger.log(Level.SEVERE, "Failed to upload inlineimage", ex);
                }
                // Reached when the upload failed, threw, or returned no usable content URL; the
                // recorded JSON holds the response or the exception message.
                incomingMail.strippedInlineImages.put(fileName+"_cid_"+cid, resultJson);
                matcher = pattern.matcher(incomingMail.htmlContent);
                incomingMail.htmlContent = matcher.replaceAll("");
            }
            catch (Exception e) {
                logger.log(Level.INFO, "Exception in uploading inline images :: {0}", e);
            }
            finally {
                if(bis != null) {
                    try {
                        bis.close();
                    } catch (IOException e) {
                        logger.log(Level.SEVERE, "Exception while closing stream", e);
                    }
                }
            }
        }
        // Clearing both maps after the loop marks all inline images as handled, whether or not
        // they uploaded.
        incomingMail.inlineCidVsFileNameMap.clear();
        incomingMail.inlineFileNameVsStreamMap.clear();
    }

    /**
     * Picks the image upload path from the module, or from the parent module for approval mails. A
     * null module defaults to requests; an unmatched module gets an empty path.
     */
    private String getInlineImageUploadURL(IncomingMail incomingMail) {
        String module = incomingMail.module;
        String parentModule = incomingMail.parentModuleForApproval;
        String url="";
        if(module==null || "Request".equalsIgnoreCase(module) || "Request".equalsIgnoreCase(parentModule)){
            url = "/requests/images";
        } else if ("Change".equalsIgnoreCase(module) || "Change".equalsIgnoreCase(parentModule)) {
            url = "/changes/images";
        } else if ("Release".equalsIgnoreCase(module) || "Release".equalsIgnoreCase(parentModule)) {
            url = "/releases/images";
        }
        return url;
    }

    /**
     * Maps the mail module to the lowercase entity name for upload; anything other than Change or
     * Release, including null or Approval, becomes "request".
     */
    private String moduleForUpload(String module) {
        if("Change".equals(module)) {
            return "change";
        } else if("Release".equals(module)) {
            return "release";
        } else {
            return "request";
        }
    }

    /**
     * Change and Release uploads are made as the mail's user when known, otherwise as the system
     * user. Requests and every other module always upload as the system user.
     */
    private long userIdForUpload(IncomingMail incomingMail) throws Exception {
        Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
        if ("Change".equals(incomingMail.module)) {
            return incomingMail.userId == null ? systemUser : incomingMail.userId;
        } else if ("Release".equals(incomingMail.module)) {
            return incomingMail.userId == null ? systemUser : incomingMail.userId;
        } else {
            return systemUser;
        }
    }
}
