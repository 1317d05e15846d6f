/*
 * Runs the telephony convenience operations make_call, drop_call and pick_call by passing caller
 * and callee to the telephony listener, but only when the Telephony integration service and CTI
 * are both enabled. make_call first validates both parties and returns a failure message instead
 * of placing the call when one is unknown. List queries are limited to the Services row named
 * Telephony.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.telephony.TelephonyListenerImpl;
import com.calvodex.servicedesk.telephony.util.TelephonyUtil;

import org.json.JSONObject;

public class TelephonyEntityHandler extends DefaultEntityHandler {

    public TelephonyEntityHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) {
        // Ignores list input and navigation; only the Services row named "Telephony" is listed.
        return new Criteria(Column.getColumn("Services", "SERVICENAME"), "Telephony", 0);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        String operationName = apiRequest.convenienceOperationName;
        JSONObject input = apiRequest.inputData.getInputJSON();
        // Every operation needs both "caller" and "callee"; org.json getString throws
        // JSONException if either is missing.
        String from = input.getString("caller");
        String to = input.getString("callee");
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(operationName);
        if (IntegrationUtil.getInstance().isServiceEnabled("Telephony") && ServiceDeskUtil.getInstance().isCTIEnabled()) {
            if ("make_call".equals(operationName)) {
                //Make Call with To , From - available in the DB and not in the DB
                int fromCount = 0;
                try {
                    // A NullPointerException from the callee's extension lookup is treated as an
                    // unknown callee and returned as a FAILED message, not thrown.
                    TelephonyUtil.getInstance().getExtForSIP(to);
                } catch (NullPointerException e) {
                    EntityMessages em = new EntityMessages();
                    em.addLocalizedMesasge(MessageType.FAILED,"sdp.admin.workflow.statement.invaliduser",
                            new Object[]{to ,"Users"});
                    er.addMessages(em);
                    return new APIResult(er);
                }
                try {
                    TelephonyUtil.getInstance().getExtForSIP(from);
                }catch(NullPointerException e) {
                    // A failed caller lookup is only counted here; the caller can still pass
                    // through the user check below.
                    fromCount = fromCount + 1;
                }
                DataObject callerDO = UserAdminUtil.getInstance().getUserDOForExtension(from);
                // The caller is rejected only when its extension lookup failed and no AaaUser row
                // exists for that extension; either one alone is enough to proceed.
                if(!callerDO.containsTable("AaaUser") && fromCount > 0) {
                    EntityMessages em = new EntityMessages();
                    em.addLocalizedMesasge(MessageType.FAILED, "sdp.admin.workflow.statement.invaliduser",
                            new Object[]{from , "Users"});
                    er.addMessages(em);
                    return new APIResult(er);
                }
                TelephonyListenerImpl.getInstance().incomingCall(from.toString(), to.toString());
            } else if ("drop_call".equals(operationName)) {
                TelephonyListenerImpl.getInstance().callHungUp( from, to);
            } else if ("pick_call".equals(operationName)) {
                TelephonyListenerImpl.getInstance().callPickedUp(from, to);
            }

            // The success message is also returned for an operation name that matches none of the
            // three branches, although nothing is called for it.
            EntityMessages em = new EntityMessages();
            em.addLocalizedSuccessMessage("com.me.admin.telephony.api.success");
            er.addMessages(em);
            return new APIResult(er);
        }
        else {
            // If either the service or CTI is disabled, the call fails with code 4002 before any
            // operation is read.
            throw new SDPAPIException("sdp.api.authentication.notenabled",
                    4002);
        }
    }
}
