/*
 * Checks a given mail address before the write and stores it after the write. It then makes sure
 * that a user with a login has an account. Both phases read the address from the changed fields
 * through givenMail.
 */
package com.calvodex.sdpod.v3api.listener;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;

/**
 * Listener of users, requesters and technicians: a mail address given (email_id) is kept in the
 * user's contact row, which the entities read through their joins (a malformed one is refused),
 * and a user given a login name (AaaLogin) gets its account, so he can sign in.
 */
public class UserListener implements EntityListener
{
    public UserListener()
    {
    }

    /**
     * The new email_id value as text. It is null when the field did not change or was set to JSON
     * null.
     */
    private static String givenMail(EntityEvent event)
    {
        FieldDiff mail = event.differingValues.get("email_id");
        Object v = mail == null ? null : mail.getNewValue();
        return v == null || JSONObject.NULL.equals(v) ? null : v.toString();
    }

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception
    {
        String mail = givenMail(event);
        // A null address is not validated, so clearing the mail is allowed. The throw refuses the
        // write.
        if (mail != null && !ServiceDeskUtil.getInstance().validateEmailID(mail)) {
            throw new SDPAPIException(4001, "email_id");
        }
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception
    {
        if (event.getType() != EventType.ADD && event.getType() != EventType.UPDATE) {
            return;
        }
        Long userId = event.new_beanobj.getId();
        // A cleared address still reaches setEmailId, with null.
        if (event.differingValues.containsKey("email_id")) {
            UserAPIUtil.getInstance().setEmailId(userId, givenMail(event));
        }
        Long loginId = DBUtilities.getInstance().getResultObject("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL), "LOGIN_ID");
        // An account is added only for a login that has none, so repeated edits do not add a
        // second one.
        if (loginId != null && DBUtilities.getInstance().getResultObject("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginId, QueryConstants.EQUAL), "ACCOUNT_ID") == null) {
            HdUserAdminUtil.getInstance().addAccount(loginId);
        }
    }
}
