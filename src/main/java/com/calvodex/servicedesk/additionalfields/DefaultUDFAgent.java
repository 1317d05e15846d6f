/*
 * Guards and follows up on the additional fields of one module. Read calls pass freely, while any
 * other operation on the fields or on their options needs the SDAdmin role. Both authorization
 * entry points go through one private check, and subclasses override the two post-operation hooks
 * to act after a change.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The additional fields of one module (its category): who may change the fields and their pick-list
 * options, and what else must follow a change. Modules with more to do extend it.
 */
public class DefaultUDFAgent {

    private static final Logger LOGGER = Logger.getLogger(DefaultUDFAgent.class.getName());

    /** The module whose additional fields this agent looks after. */
    protected String category;

    /**
     * The category is kept as given; nothing here checks it for null.
     */
    public DefaultUDFAgent(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }

    /**
     * Anyone may read the module's fields; adding, changing or deleting one is an administrator's task
     * (4002 otherwise).
     */
    public void fieldsAuthorization(final AuthInfo info, EntityBeanObject eob, final APIRequest apiRequest) throws Exception {
        // The info and bean arguments are not consulted; only the request's operation and user
        // decide.
        checkAdminForChange(apiRequest);
    }

    /** The same rule for the pick-list options of the module's fields. */
    public void optionsAuthorization(final AuthInfo info, EntityBeanObject eob, final APIRequest apiRequest) throws Exception {
        checkAdminForChange(apiRequest);
    }

    /**
     * A missing request or operation counts as a read and is let through. For a change, the role
     * is checked for the request's user when it names one, and through the one-argument form
     * otherwise. A refusal is logged with the operation and category before 4002 is thrown.
     */
    private void checkAdminForChange(APIRequest apiRequest) throws Exception {
        EntityOperation operation = apiRequest == null ? null : apiRequest.operation;
        if (operation == null || operation == EntityOperation.GET) {
            return;
        }
        boolean isAdmin = apiRequest.userId != null ? ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", apiRequest.userId)
                : ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
        if (!isAdmin) {
            LOGGER.log(Level.INFO, "{0} of {1} additional fields refused: not an administrator", new Object[]{operation, category});
            throw new SDPAPIException(4002);
        }
    }

    /** Called after a field of the module was added, changed or deleted; nothing more to do by default. */
    public void fieldsPostDBOperations(EntityEvent event) {
    }

    /** Called after an option of a field was added, changed or deleted (isFromBulk: once for a whole bulk operation); nothing more by default. */
    public void optionsPostDBOperations(EntityEvent event, boolean isFromBulk) {
    }
}
