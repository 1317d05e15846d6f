package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationTemplateBean;
import com.calvodex.sdpod.v3api.bean.WFNotificationBean;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUtil {
    private static Logger logger = Logger.getLogger(ChatUtil.class.getName());
    private ServiceDeskUtil sdUtil = null;

    /**
     * The steps run in this order: check that the notification is enabled and that outgoing mail
     * is set up, load the template, fill the placeholders, resolve To and CC recipients, then
     * send. Attachments are added only when the content template contains ${transcript}.
     */
    private void SendMissedChatNotification(Long user_ID, Long chatid) throws Exception {

        if (IsMissedChatNotificationEnabled()) {
            if (sdUtil.isOutgoingMailConfigured()) {


                //-------------------Get The Notification Template ID For Missed Chat-----------------------------
                JSONObject list = new JSONObject();
                JSONArray arr = new JSONArray();
                list.put("start_index", 1);
                list.put("sort_field", "name");

                JSONObject crit = new JSONObject();
                crit.put("field", "type");
                crit.put("condition", "contains"); //No I18N
                crit.put("value", "missedchatnotification"); //No I18N
                arr.put(crit);

                list.put("search_criteria", arr);
                APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("notification_template", list, null, null, false, false);
                // Only the first template whose type contains the search value is used. An empty
                // result list makes getJSONObject(0) throw, and the exception leaves this method.
                Long temp_id = apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONArray("notification_templates").getJSONObject(0).getLong("id");
                APIResult apiResult = SDPAPIUtil.invokeGetAPI("notification_template", temp_id, null, null, false, false, false, null).result;
                NotificationTemplateBean templateBean = (NotificationTemplateBean) apiResult.er.getData();
                String subject = "";
                String content = "";
                if (templateBean.has("subject") && templateBean.has("content")) {
                    if (templateBean.get("subject") != JSONObject.NULL) {
                        subject = (String) templateBean.get("subject");
                    }
                    if (templateBean.get("content") != JSONObject.NULL) {
                        content = (String) templateBean.get("content");
                    }

                }
                String replacedSubject = (String) ReplaceDollarVars(subject, user_ID, chatid, "subject").get("subject");
                HashMap contentreplaced = ReplaceDollarVars(content, user_ID, chatid, "content");
                // ReplaceDollarVars always returns the text under the "subject" key, even when the
                // field is content.
                String replacedContent = (String) contentreplaced.get("subject");
                Boolean hasAttachments = (Boolean) contentreplaced.get("hasAttachments");

                // ------------------ Get the roles ---------

                WFNotificationBean notificationBean = getToandCC();

                // ----------To and CC Addresses

                HashMap toroles = FetchRoles("To", user_ID, chatid, notificationBean);
                HashMap ccroles = FetchRoles("CC", user_ID, chatid, notificationBean);
                String tomails = FetchEmailIds(toroles);

                String ccmails = FetchEmailIds(ccroles);

                ArrayList attachments = null;
                // This unboxing cannot hit null, because ReplaceDollarVars always stores a Boolean
                // under "hasAttachments".
                if (hasAttachments) {
                    attachments = getChatAttachmentIDs(chatid);
                }

                // A send failure is logged and swallowed, so the caller never sees it.
                try {
                    OutgoingMailBuilder builder = new OutgoingMailBuilder();
                    OutgoingMail outgoingMail = builder.setSender(null).setToAddress(tomails).setTitle(replacedSubject).setDescription(replacedContent).setCcAddress(ccmails).setBccAddress(null).
                            setAttachmentIds(attachments).setUserId(MDHThreadLocal.getUserId()).setSystemNotification(false).build();
                    String messageID = NotificationFactory.getInstance().sendMail(outgoingMail);

                    // A row is recorded in the notification table only when the mail layer
                    // returned a message id.
                    if (messageID != null) {
                        NotificationFactory.getInstance().populateNotificationTable(null, null, replacedSubject, replacedContent, "missed_chat_notification", messageID, tomails, ccmails, null,
                                null, "chat");
                        logger.log(Level.INFO, "Missed chat notification mail(s) have been sent");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    logger.log(Level.SEVERE, "Error while sending the mail");
                }
            } else {
                logger.log(Level.SEVERE, "Outgoing Server not configured");
            }
        } else {
            // When the notification is disabled, the outgoing-mail check only picks the log
            // message and its level.
            if (sdUtil.isOutgoingMailConfigured()) {
                logger.log(Level.INFO, "missedChatNotification not configured"); //No I18N
            } else {
                logger.log(Level.SEVERE, "Outgoing Server not configured"); //No I18N
            }
        }
    }


    /**
     * Returns the attachment ids of the chat. Any failure is printed and an empty list is
     * returned, never null.
     */
    public ArrayList getChatAttachmentIDs(Long chatid) {
        ArrayList ids = new ArrayList<>();
        try {

            SelectQuery sql = null;
            sql = new SelectQueryImpl(Table.getTable("Chat_Info")); //No I18N
            sql.addJoin(new Join("Chat_Info", "ChatAttachments", //No I18N
                    new String[]{"CHAT_INFOID"}, new String[]{"CHAT_INFOID"}, 2)); //No I18N

            sql.addSelectColumn(Column.getColumn("Chat_Info", "CHAT_INFOID")); //No I18N
            sql.addSelectColumn(Column.getColumn("Chat_Info", "CHATID")); //No I18N
            sql.addSelectColumn(Column.getColumn("Chat_Info", "TYPE")); //No I18N

            sql.addSelectColumn(Column.getColumn("ChatAttachments", "CHAT_INFOID")); //No I18N
            sql.addSelectColumn(Column.getColumn("ChatAttachments", "ATTACHMENTID")); //No I18N
            Criteria crit = new Criteria(Column.getColumn("Chat_Info", "CHATID"), (Object) chatid, 0);
            sql.setCriteria(crit);

            DataObject idsDO = DataAccessUtil.getInstance().get(sql);

            if (idsDO.containsTable("ChatAttachments")) { //No I18N
                Iterator iter = idsDO.getRows("ChatAttachments"); //No I18N
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    ids.add(row.getLong("ATTACHMENTID"));
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ids;
    }

    /**
     * An absent key gives false. Any value other than "true" in any letter case also parses to
     * false. A settings object without "chat_settings" throws.
     */
    private boolean IsMissedChatNotificationEnabled() throws Exception {
        JSONObject chatSettingsObj = getChatSettingsObj();
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
        if (chatObj.has("missed_chat_notification")) {
            String value = chatObj.getString("missed_chat_notification");
            return Boolean.parseBoolean(value);
        } else {
            return false;
        }
    }

    /**
     * Returns a map from role id to the user holding that role for this chat's user. Roles that
     * resolve to no user are left out.
     */
    public HashMap SetOrgRolesAddress(List roleids, String type, Long userId, Long chatId, Long action_id) throws Exception {
        APIResult apiResult = SDPAPIUtil.invokeGetAPI("chat_notifications", action_id, null, null, false, false, false, null).result; //No I18N
        ((EntityBeanObject) apiResult.er.getData()).getJSONObject("notification_action").getJSONObject("notify_to"); //No I18N
        HashMap roleUserMap = new HashMap();
        Long siteId = -1L;
        for (int i = 0; i < roleids.size(); i++) {
            // Without an MSP license the subclass hooks are never consulted, so every role is
            // processed.
            if (!ServiceDeskUtil.isMSPLicense() || isSupportedOrgRole((Long) roleids.get(i))) {
                // The cast operand is unboxed against the int literal, so this compares values,
                // not references. Role ids 1 and 2 resolve through the user's department head and
                // reporting manager. Every other id is looked up as an org role.
                if ((Long) roleids.get(i) == 1) {
                    Long roleUserID = UserAdminUtil.getInstance().getUserDepartmentHead(userId);
                    if (roleUserID != null) {
                        roleUserMap.put(roleids.get(i), roleUserID);
                    }
                } else if ((Long) roleids.get(i) == 2) {
                    Long roleUserID = UserAdminUtil.getInstance().getReportingTo(userId);
                    if (roleUserID != null) {
                        roleUserMap.put(roleids.get(i), roleUserID);
                    }
                } else {
                    JSONObject orgRole = RoleUtils.getInstance().getOrgRoleDetails((Long) roleids.get(i));
                    String entityType = orgRole.getString("associated_entity");

                    JSONArray roleArray = new JSONArray();
                    if (!ServiceDeskUtil.isMSPLicense() || isSupportedOrgRoleType(entityType)) {
                        switch (entityType) {
                            case "ORG":
                                roleArray = getOrgTypeAssociations(orgRole.getLong("id"), null); //No I18N
                                break;
                            case "SITE":
                                roleArray = RoleUtils.getInstance().getAssociationDetails(sdUtil.getRequesterSite(userId), orgRole.getLong("id"), null); //No I18N
                                break;
                            case "REGION":
                                // siteId is only assigned here, for region roles. The region is
                                // derived from the requester's site.
                                siteId = sdUtil.getRequesterSite(userId);
                                roleArray = RoleUtils.getInstance().getAssociationDetails(RoleUtils.getInstance().getRegionIdFromSite(siteId), orgRole.getLong("id"), null); //No I18N
                                break;
                            case "DEPARTMENT":
                                roleArray = RoleUtils.getInstance().getAssociationDetails(sdUtil.getUserDeptID(userId), orgRole.getLong("id"), null); //No I18N
                                break;
                            case "GROUP":
                                // Group roles apply only when the chat has a group.
                                if (getChatGroupId(chatId) != null) {
                                    roleArray = RoleUtils.getInstance().getAssociationDetails(getChatGroupId(chatId), orgRole.getLong("id"), null); //No I18N
                                }
                                break;
                            default:
                                break;
                        }
                        // Only the first association of a role is used. The map key is the org
                        // role id and the value is a user id. FetchEmailIds reads only the values.
                        if (roleArray != null && roleArray.length() > 0) {
                            JSONObject roleObj = roleArray.getJSONObject(0);
                            JSONObject userJSON = roleObj.getJSONObject("user");
                            roleUserMap.put(orgRole.getLong("id"), userJSON.getLong("id"));
                        }
                    }
                }
            }
        }
        return roleUserMap;
    }

    protected JSONArray getOrgTypeAssociations(Long orgRoleId, Long entityId) throws Exception {
        return RoleUtils.getInstance().getAssociationDetails(entityId, orgRoleId, null);
    }


    /**
     * This is a hook for subclasses. The base class accepts every entity type.
     */
    protected boolean isSupportedOrgRoleType(String entityType) {
        return true;
    }

    /**
     * This is a hook for subclasses. The base class accepts every role id.
     */
    protected boolean isSupportedOrgRole(Long roleId) {
        return true;
    }

    public WFNotificationBean getToandCC() throws Exception {
        JSONObject list = new JSONObject();
        JSONArray arr = new JSONArray();

        list.put("start_index", 1); //No I18N
        list.put("sort_field", "name"); //No I18N

        JSONObject crit = new JSONObject();
        crit.put("field", "name"); //No I18N
        crit.put("condition", "contains"); //No I18N
        crit.put("value", "Missed Chat"); //No I18N
        arr.put(crit);

        list.put("search_criteria", arr); //No I18N
        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("chat_notifications", list, null, null, false, false); //No I18N
        // Only the first chat notification whose name contains "Missed Chat" is used. If none
        // match, getJSONObject(0) throws.
        WFNotificationBean notificationBean = (WFNotificationBean) (Object) apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONArray("chat_notifications").getJSONObject(0)
                .getJSONObject("notification_action");
        return notificationBean;
    }

    /**
     * The type is compared without regard to case. The method returns null when the type is
     * neither To nor CC, or when the bean has no matching section. FetchEmailIds accepts that null
     * and returns an empty string.
     */
    public HashMap FetchRoles(String type, Long userId, Long chatId, WFNotificationBean notificationBean) throws Exception {

        Long action_id = notificationBean.getJSONObject("action_id").getLong("id");
        if (type.equalsIgnoreCase("to") && notificationBean.has("notify_to")) {

            JSONObject toobj = notificationBean.getJSONObject("notify_to");
            HashMap tomap = new HashMap();
            if (toobj.has("notify_org_roles")) {
                JSONArray toroles = toobj.getJSONArray("notify_org_roles");
                ArrayList<Long> toarr = new ArrayList();
                int toroleslen = toroles.length();
                for (int i = 0; i < toroleslen; i++) {
                    JSONObject temp = toroles.getJSONObject(i);
                    toarr.add(temp.getLong("id"));
                }

                tomap = SetOrgRolesAddress(toarr, "To", userId, chatId, action_id);
            }
            if (toobj.has("notify_users")) {
                JSONArray tousers = toobj.getJSONArray("notify_users");
                int touserslen = tousers.length();
                for (int i = 0; i < touserslen; i++) {
                    JSONObject temp = tousers.getJSONObject(i);
                    // A directly listed user is stored with its own id as both key and value.
                    tomap.put(temp.getLong("id"), temp.getLong("id"));
                }
            }

            return tomap;

        } else if (type.equalsIgnoreCase("cc") && notificationBean.has("notify_cc")) {

            JSONObject ccobj = notificationBean.getJSONObject("notify_cc");
            HashMap ccmap = new HashMap();
            if (ccobj.has("notify_org_roles")) {
                JSONArray ccroles = ccobj.getJSONArray("notify_org_roles");
                ArrayList<Long> ccarr = new ArrayList();
                for (int i = 0; i < ccroles.length(); i++) {
                    JSONObject temp = ccroles.getJSONObject(i);
                    ccarr.add(temp.getLong("id"));
                }

                ccmap = SetOrgRolesAddress(ccarr, "CC", userId, chatId, action_id);
            }
            if (ccobj.has("notify_users")) {
                JSONArray ccusers = ccobj.getJSONArray("notify_users");
                for (int i = 0; i < ccusers.length(); i++) {
                    JSONObject temp = ccusers.getJSONObject(i);
                    ccmap.put(temp.getLong("id"), temp.getLong("id"));
                }
            }

            return ccmap;

        }
        return null;
    }

    /**
     * Builds a comma-separated list of addresses from the map values. Users without an email are
     * skipped and repeated addresses are added once. For example, ids 5, 7 and 9 with emails a, b
     * and a give "a,b". An empty or null map gives "".
     */
    public String FetchEmailIds(HashMap roles) throws Exception {
        String address = "";
        ArrayList<String> mails = new ArrayList();
        if (roles != null) {
            Iterator rolesiter = roles.values().iterator();
            while (rolesiter.hasNext()) {
                Long id = (Long) rolesiter.next();
                String temp = sdUtil.getUserEMailID(id);
                if (temp != null) {
                    if (address.trim().equals("")) {
                        mails.add(temp);
                        address = temp;
                    } else {
                        if (!mails.contains(temp)) {
                            address = address + "," + temp;
                            mails.add(temp);
                        }
                    }
                }
            }
        }
        return address;
    }

    public HashMap ReplaceDollarVars(String sub, Long user_id, Long chatid, String field) throws Exception {
        Boolean hasAttachments = false;
        HashMap replaced = new HashMap();
        // The non-greedy pattern makes each placeholder a separate match. For example, "${id} and
        // ${site.name}" gives two matches, not one match running from the first "${" to the last
        // "}".
        Pattern pattern = Pattern.compile("\\$\\{.*?\\}");
        Matcher matcher = pattern.matcher(sub);
        HashMap dollarVars = new HashMap();
        String replacedsub = sub;

        // Any other field leaves the map empty unless the MSP hook fills it, and then the text
        // comes back unchanged.
        if (field.equalsIgnoreCase("subject") || field.equalsIgnoreCase("content")) {
            Long group_id = getChatGroupId(chatid);
            if (group_id != null) {
                dollarVars.put("${group.name}", SDUtil.getGroupName(group_id, " "));
            } else {
                dollarVars.put("${group.name}", " ");
            }

            Long req_id = getChatRequestID(chatid);
            if (req_id != null) {
                dollarVars.put("${request_chat_association.request.id}", String.valueOf(req_id));
            } else {
                dollarVars.put("${request_chat_association.request.id}", " ");
            }

            Long site_id = sdUtil.getRequesterSite(user_id);
            // A site id of -1 means the requester has no site. Group, request and site fall back
            // to a single space, so the placeholder disappears from the text instead of staying
            // literal.
            if (site_id != -1) {
                dollarVars.put("${site.name}", SDUtil.getSiteName(site_id, null)); //No I18N
            } else {
                dollarVars.put("${site.name}", " ");
            }
            dollarVars.put("${sender.name}", sdUtil.getUserName(user_id));//No I18N
            dollarVars.put("${id}", String.valueOf(chatid));//No I18N
        }

        if (field.equalsIgnoreCase("content")) {
            dollarVars.put("${transcript}", getTranscriptObj(user_id, chatid).getString("transcript"));
        }

        if (ServiceDeskUtil.isMSPOrSCP()) {
            modifyDollarVars(dollarVars, user_id, chatid, field);
        }
        // The matcher scans the original text while replacements go into a copy.
        // StringUtils.replace swaps every occurrence, so a placeholder that repeats is already
        // filled when its later matches come up, and replacing it again changes nothing.
        // Placeholders with no entry or a null value are left in the text as they are.
        while (matcher.find()) {
            if (dollarVars.containsKey(matcher.group(0)) && dollarVars.get(matcher.group(0)) != null
                    && !"${transcript}".equals(matcher.group(0))) {
                replacedsub = StringUtils.replace(replacedsub, matcher.group(0), (String) dollarVars.get(matcher.group(0)));
            } else if ("${transcript}".equals(matcher.group(0)) && field.equalsIgnoreCase("content")) {
                // a transcript in the content means the chat attachments are sent along
                replacedsub = StringUtils.replace(replacedsub, matcher.group(0), (String) dollarVars.get(matcher.group(0)));
                hasAttachments = true;
            }
        }

        replaced.put("subject", replacedsub);
        replaced.put("hasAttachments", hasAttachments);
        return replaced;
    }
    
    /**
     * This runs after the default placeholders are filled, so an override can replace or add
     * entries. It is only called for MSP or SCP setups.
     */
    protected void modifyDollarVars(HashMap dollarVars, Long user_id, Long chatid, String field) throws Exception {
    }

    /**
     * Only USER_ID and FIRST_NAME are loaded. This is enough for getUserNameFromDo.
     */
    public DataObject getUsersDoForActionMessage(ArrayList usersList) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("AaaUser")); //No I18N
        selectQuery.addSelectColumn(new Column("AaaUser", "USER_ID")); //No I18N
        selectQuery.addSelectColumn(new Column("AaaUser", "FIRST_NAME")); //No I18N
        selectQuery.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), usersList.toArray(), 8)); //No I18N
        DataObject usersDO = DataAccessUtil.getInstance().get(selectQuery);

        return usersDO;
    }

    /**
     * Returns null when the data object is null or has no row for the user.
     */
    public String getUserNameFromDo(DataObject usersDo, Long loggedInUser) throws Exception {
        String username = null;
        if (usersDo != null) {
            Criteria userCrit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), (Object) loggedInUser, 0); //No I18N
            Row userRow = usersDo.getRow("AaaUser", userCrit); //No I18N
            if (userRow != null) {
                username = (String) userRow.getString("FIRST_NAME");
            }
        }
        return username;
    }

    /**
     * The Requester check is made on the session user, the viewer, not on the user shown.
     * Requesters get plain text and everyone else gets a popup link. The viewer's own entry shows
     * the localized "you" text.
     */
    public String generateProfilelinkFromUserDo(Long userId, Long sessionUser, DataObject usersDO) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(sessionUser);
        String URL = null;
        if (sessionUser.equals(userId)) {
            String userName = null;
            userName = bnd.getString("sdp.common.you"); //No I18N
            if ("Requester".equals(sdUtil.getUserType(sessionUser))) {
                return userName;
            }
            // userId is a Long, so only digits go into the onclick attribute. The display name is
            // HTML-encoded.
            URL = "<a onclick=\"NewWindow(&quot;/setup/UsersPopup.jsp?isUser=true&amp;viewType=mydetails&amp;userId=" + userId + "&quot;, &quot;showuserdetails&quot;, &quot;450&quot;, &quot;500&quot;, &quot;yes&quot;, &quot;center&quot;);\" href=\"javascript:void(0)\"><span class=\"text-link\">" + IAMEncoder.encodeHTML(userName) + "</span></a>";
            return URL;
        }
        String userName = getUserNameFromDo(usersDO, userId);
        if ("Requester".equals(sdUtil.getUserType(sessionUser))) {
            return IAMEncoder.encodeHTML(userName);
        }
        URL = "<a onclick=\"NewWindow(&quot;/setup/UsersPopup.jsp?isUser=true&amp;viewType=mydetails&amp;userId=" + userId + "&quot;, &quot;showuserdetails&quot;, &quot;450&quot;, &quot;500&quot;, &quot;yes&quot;, &quot;center&quot;);\" href=\"javascript:void(0)\"><span class=\"text-link\">" + IAMEncoder.encodeHTML(userName) + "</span></a>";
        return URL;
    }
}
