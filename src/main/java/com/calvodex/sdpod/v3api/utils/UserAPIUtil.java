/*
 * Finds or creates users for the v3 API and keeps a user's mail address in the contact tables.
 * addOrAssociateUserIntoInstance searches the user entity by email_id and falls back to addUser.
 * addUser runs the user entity's add through its handler with authorization skipped and turns a
 * failed result into an SDPAPIException. importNewUserInSchedule takes that add path directly. The
 * other methods read the user entity's field names, look up a role id by name, fetch a user's
 * partial data and test a mail address against a pattern.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;

/**
 * User helpers of the v3 API: adding users (through the user entity's add), their partial data,
 * the keys a user JSON may carry, role ids and mail address checks.
 */
public class UserAPIUtil
{
    private static final UserAPIUtil INSTANCE = new UserAPIUtil();
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+'-]+@[A-Za-z0-9.-]+(\\.[A-Za-z]{2,})?$");

    public static UserAPIUtil getInstance()
    {
        return INSTANCE;
    }

    /**
     * The id of the user the JSON names: an existing user with its mail address, else a new user
     * added through the user entity (when asked to add).
     */
    public Long addOrAssociateUserIntoInstance(JSONObject userJSON, boolean addIfAbsent) throws Exception
    {
        Entity user = Entity.getByName("user");
        String mail = userJSON.optString("email_id", null);
        // The search runs only when the JSON has email_id, the user entity has that field and its
        // handler is a DefaultEntityHandler. Otherwise the call goes straight to the add decision.
        if (mail != null && user != null && user.getFieldByName("email_id") != null
                && user.getHandlerInstance() instanceof com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler) {
            EntityBeanObject found = ((com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler) user.getHandlerInstance())
                    .searchAndGet(com.calvodex.sdpod.v3api.rule.RuleParser.getRule(com.calvodex.sdpod.v3api.rule.RuleParser.getCriteriaObject("email_id", mail, 0)));
            // A found user's id is returned without changing that user. When nothing is found,
            // addIfAbsent decides between returning null and adding a new user.
            if (found != null) {
                return found.getId();
            }
        }
        if (!addIfAbsent) {
            return null;
        }
        return addUser(userJSON);
    }

    /**
     * Adds a user from a schedule (mail fetching): the user entity's add, as the system, which
     * writes the user's mail address (email_id) and, when a login_name is given, his login.
     */
    public Long importNewUserInSchedule(JSONObject userJSON) throws Exception
    {
        return addUser(userJSON);
    }

    /** Keeps the user's mail address in his contact row (AaaContactInfo through AaaUserContactInfo): changed when he has one, else added. */
    public void setEmailId(Long userId, String mail) throws Exception
    {
        // The contact id comes from the user's AaaUserContactInfo mapping. Without one an empty
        // DataObject is used, so getFirstRow below gives null and the add path runs.
        Long contactId = DBUtilities.getInstance().getResultObject("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, 0), "CONTACTINFO_ID");
        DataObject userDO = contactId == null ? DataAccess.constructDataObject() : DataAccess.get("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contactId, 0));
        Row contact = userDO.getFirstRow("AaaContactInfo");
        // An existing contact row only has its EMAILID changed and is written back with update.
        if (contact != null) {
            contact.set("EMAILID", mail);
            userDO.updateRow(contact);
            DataAccess.update(userDO);
            return;
        }
        // The contact row is added before the mapping row because the mapping takes the contact's
        // CONTACTINFO_ID. Both rows are stored together by one DataAccess.add.
        contact = new Row("AaaContactInfo");
        contact.set("EMAILID", mail);
        userDO.addRow(contact);
        Row userContact = new Row("AaaUserContactInfo");
        userContact.set("USER_ID", userId);
        userContact.set("CONTACTINFO_ID", contact.get("CONTACTINFO_ID"));
        userDO.addRow(userContact);
        DataAccess.add(userDO);
    }

    private Long addUser(JSONObject userJSON) throws Exception
    {
        Entity user = Entity.getByName("user");
        if (user == null) {
            // 4007 is thrown when there is no user entity to add through.
            throw new SDPAPIException(4007, "user");
        }
        APIRequest req = APIRequest.getInstance(new InputData(new JSONObject().put(user.getName(), userJSON), user, (Long) null), null, true, EntityOperation.ADD);
        // The add runs without checking the calling user's permissions.
        req.requestPolicy.skipAuthorization = Boolean.TRUE;
        user.getHandlerInstance().handleAPICall(req);
        // A missing result or a FAILED final status becomes 4001, so a failed add ends in an
        // exception rather than a returned id.
        if (req.er == null || req.er.getFinalStatus() == MessageType.FAILED) {
            throw new SDPAPIException(4001, "user");
        }
        // The new user's id, which the handler sets on the request.
        return req.entityId;
    }

    /** The keys a user JSON may carry: the user entity's field names. */
    public Set<String> getAllowedAPIKeys()
    {
        Set<String> keys = new LinkedHashSet<>();
        Entity user = Entity.getByName("user");
        if (user != null) {
            // The LinkedHashSet keeps the field map's order; with no user entity the set is empty.
            keys.addAll(user.getFieldMap().keySet());
        }
        return keys;
    }

    /** The id of the role with the name (AaaRole); the name itself when there is no such role. */
    public Object getRoleId(String roleName) throws Exception
    {
        DataObject dobj = DataAccess.get("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, 0, false));
        Row r = dobj.getFirstRow("AaaRole");
        // The return type is Object because the result is either the ROLE_ID value or, when no
        // role has that name, the name string itself, so callers must check which one they got.
        return r == null ? roleName : r.get("ROLE_ID");
    }

    public EntityBeanObject getUserPartialData(Long userId, String entityName) throws Exception
    {
        return APIFrameworkUtil.getRefEntityPartialData(Entity.getByName(entityName), userId);
    }

    public EntityBeanObject getUserPartialData(long userId, String entityName) throws Exception
    {
        // Boxes the primitive id and delegates to the Long overload.
        return getUserPartialData(Long.valueOf(userId), entityName);
    }

    /** Whether users of organisations are kept as contacts (no organisations here). */
    public boolean isOrganizationUserAsContact()
    {
        return false;
    }

    public boolean isValidEmail(String email)
    {
        // Surrounding spaces are trimmed before matching, and null is never valid.
        return email != null && EMAIL.matcher(email.trim()).matches();
    }
}
