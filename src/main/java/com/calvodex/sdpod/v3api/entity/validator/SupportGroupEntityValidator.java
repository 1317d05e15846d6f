/*
 * Validates and prepares support group input. preProcess branches on bulk or single. A
 * single-group technician change trims escalation users and role associations down to the group's
 * technicians. A bulk change instead merges the stored technicians and escalation users and roles
 * into the input, so stored entries are kept. preProcess also copies the stored ids of the three
 * notification objects and passes role associations to the role association utility. validate
 * checks that the site is its own referred site, that technicians exist and belong to that site,
 * that group email ids have no matching stored rows, and that sender name and sender email come
 * together.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.RoleAssociationUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;

public class SupportGroupEntityValidator extends DefaultEntityValidator {

    public SupportGroupEntityValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject newBean) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Bulk means an id list whose length is not one; a missing list counts as a single-record
        // request.
        boolean isBulkOperation = apiRequest.inputData.getEntityIDs() != null && apiRequest.inputData.getEntityIDs().length != 1;

        // Bulk requests and role association changes read oldBean without a null check, so those
        // paths need the stored record.
        EntityBeanObject oldBean = apiRequest.authInfo.oldBean;
        if(!isBulkOperation) {

            if(diff != null && diff.containsKey("technicians")) {
                // Runs only when technicians changed, pruning escalation users and role
                // associations that name users outside the new technician list.
                removeTechnicianFromOtherFields(newBean);
            }
        }
        else
        {
            // In bulk, stored entries whose id is missing from the input are appended. Example:
            // input technicians [2] and stored [1,2] give [2,1]. All three notification objects
            // must exist in both beans.
            prePopulateCollectionField(newBean.getJSONArray("technicians"),oldBean.getJSONArray("technicians"));
            prePopulateCollectionField(newBean.getJSONObject("request_add_notify").getJSONArray("escalation_users"),
                     oldBean.getJSONObject("request_add_notify").getJSONArray("escalation_users"));
            prePopulateCollectionField(newBean.getJSONObject("request_add_notify").getJSONArray("escalation_roles"),
                     oldBean.getJSONObject("request_add_notify").getJSONArray("escalation_roles"));

            prePopulateCollectionField(newBean.getJSONObject("request_edit_notify").getJSONArray("escalation_users"),
                    oldBean.getJSONObject("request_edit_notify").getJSONArray("escalation_users"));
            prePopulateCollectionField(newBean.getJSONObject("request_edit_notify").getJSONArray("escalation_roles"),
                    oldBean.getJSONObject("request_edit_notify").getJSONArray("escalation_roles"));

            prePopulateCollectionField(newBean.getJSONObject("request_unpick_notify").getJSONArray("escalation_users"),
                    oldBean.getJSONObject("request_unpick_notify").getJSONArray("escalation_users"));
            prePopulateCollectionField(newBean.getJSONObject("request_unpick_notify").getJSONArray("escalation_roles"),
                    oldBean.getJSONObject("request_unpick_notify").getJSONArray("escalation_roles"));
        }

        if(oldBean != null) {
            // Each input notification object is given the id of its stored counterpart.
            newBean.getJSONObject("request_add_notify").put("id", oldBean.getJSONObject("request_add_notify").get("id"));// No I18N
            newBean.getJSONObject("request_edit_notify").put("id", oldBean.getJSONObject("request_edit_notify").get("id"));// No I18N
            newBean.getJSONObject("request_unpick_notify").put("id", oldBean.getJSONObject("request_unpick_notify").get("id"));// No I18N
        }
        if (diff != null && diff.containsKey("role_associations")) {
            JSONArray oldRoleAssociations = oldBean.getJSONArray("role_associations");
            JSONArray inputRoleAssociations = newBean.getJSONArray("role_associations");
            // The bulk flag and the "group_role" key are passed along with the stored and input
            // lists.
            RoleAssociationUtil.getInstance().handleRoleAssociationInput(oldRoleAssociations,inputRoleAssociations,isBulkOperation,"group_role");
        }
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
        // The parent validation runs first; its return value is ignored, and this method returns
        // true only when no check throws.
        super.validate(diff, newBean, apiRequest);
        boolean isBulkOperation = apiRequest.inputData.getEntityIDs() != null && apiRequest.inputData.getEntityIDs().length != 1;

        EntityBeanObject oldBean = apiRequest.authInfo.oldBean;

        // A site id is read only when site is a JSON object; otherwise the site check is skipped.
        Long siteID =  newBean.optJSONObject("site") != null ? Long.valueOf(newBean.getJSONObject("site").getLong("id")) : null;
        if(siteID != null) {
            // The site must equal its own referred site for the lookup with argument 4; any other
            // result is rejected with 4001.
            Long parentSiteID = ServiceDeskUtil.getInstance().getReferedSiteID(siteID, 4);
            if(!siteID.equals(parentSiteID)) {
                throw new SDPAPIException(4001, "site");
            }
        }

        // A null diff is treated as a full input, so technicians are then required, except in
        // bulk.
        if(diff == null || diff.containsKey("technicians")) {
            if((!newBean.has("technicians") || newBean.getJSONArray("technicians").length() == 0) && !isBulkOperation) {
                throw new SDPAPIException(4012, "technicians"); // No i18n
            }
                // Each technician id must be a key of the site's technician map; this also runs in
                // bulk, where the list may be empty.
                validateSiteTech(siteID,newBean.optJSONArray("technicians"));
        }
        if((diff == null || diff.containsKey("group_email_id")) && newBean.has("group_email_id") && newBean.getJSONArray("group_email_id").length() != 0) {
            JSONArray groupEmailID = newBean.getJSONArray("group_email_id");
            int length = groupEmailID.length();
            String[] groupEmailIDArray = new String[length];
            for (int i=0 ; i<length ; i++) {
                groupEmailIDArray[i] = groupEmailID.getString(i);
            }
            // Matches Queue_Email rows for the given email ids, narrowed by the group id when the
            // input has one. Any matching row fails the request.
            Criteria duplicateCheckCriteria = new Criteria(Column.getColumn("Queue_Email", "EMAIL"), groupEmailIDArray, 8, false);
            if(newBean.has("id")) {
                duplicateCheckCriteria = duplicateCheckCriteria.and(new Criteria(Column.getColumn("Queue_Email", "QUEUEID"),Long.valueOf(newBean.getLong("id")), 1));
            }
            DataObject dataObject = DataAccessUtil.getInstance().get("Queue_Email",duplicateCheckCriteria);
            if (dataObject.containsTable("Queue_Email")) {
                Iterator iterator = dataObject.getRows("Queue_Email");
                StringBuilder duplicateContent = new StringBuilder();
                //Creates a string with duplicate group email id's separated by comma
                if (iterator.hasNext()) {
                    duplicateContent.append(((Row) iterator.next()).getString("EMAIL"));
                }
                while (iterator.hasNext()) {
                    duplicateContent.append(",");
                    duplicateContent.append(((Row) iterator.next()).getString("EMAIL"));
                }
                // The matched emails are joined with commas, such as "e1,e2", and passed with the
                // message key under error code 4008.
                throw new SDPAPIException("sdp.admin.queue.queuegroupemailexists", duplicateContent.toString(), 4008, "group_email_id");//NO I18N
            }
        }
        // optString returns an empty string for absent keys, so sender name and sender email must
        // be given together or both left out.
        String senderName = newBean.optString("sender_name");
        String senderEmailID = newBean.optString("sender_email_id");
        if (senderName.equals("") && !senderEmailID.equals("")) { // No I18n
            throw new SDPAPIException(4012, "sender_name");
        }
        if (!senderName.equals("") && senderEmailID.equals("")) { // No I18n
            throw new SDPAPIException(4012, "sender_email_id");
        }
        return true;
    }
    /**
     * Loads the site's technician map once and throws 4001 at the first technician id not found in
     * it. A null array skips the check.
     */
    private void validateSiteTech(Long siteID,JSONArray technicians) throws Exception {
        if(technicians != null) {
            Map siteTechMap = ServiceDeskUtil.getInstance().getTechniciansForSite(siteID);
            int size = technicians.length();
            for (int i = 0; i < size; i++) {
                if (!siteTechMap.containsKey(technicians.getJSONObject(i).getLong("id"))) {
                    throw new SDPAPIException(4001, "technicians");
                }
            }
        }
    }

    /**
     * Collects the input technician ids, then removes every entry whose id is not among them from
     * the three escalation user lists and from role associations. Role associations are matched on
     * their user's id.
     */
    private void removeTechnicianFromOtherFields(EntityBeanObject newBean) throws Exception{
        JSONArray technicians = newBean.getJSONArray("technicians");
        ArrayList<Long> inputTechnicianIDs = new ArrayList<>();
        int size = technicians.length();
        for (int i=0; i<size ; i++){
            inputTechnicianIDs.add(technicians.getJSONObject(i).getLong("id"));
        }

        removeTechnicianFromQueueEscalation(newBean.getJSONObject("request_edit_notify").getJSONArray("escalation_users"),inputTechnicianIDs);
        removeTechnicianFromQueueEscalation(newBean.getJSONObject("request_add_notify").getJSONArray("escalation_users"),inputTechnicianIDs);
        removeTechnicianFromQueueEscalation(newBean.getJSONObject("request_unpick_notify").getJSONArray("escalation_users"),inputTechnicianIDs);

        JSONArray inputRoleAssociation = newBean.getJSONArray("role_associations");
        for (int i = 0; i < inputRoleAssociation.length(); ) {
            if (!inputTechnicianIDs.contains(inputRoleAssociation.getJSONObject(i).getJSONObject("user").getLong("id"))) {
                inputRoleAssociation.remove(i);
                continue;
            }
            i++;
        }
    }

    private void removeTechnicianFromQueueEscalation(JSONArray inputEscalationUsers, ArrayList<Long> inputTechnicianIDs) throws Exception {
        // The index advances only when nothing is removed, because remove shifts the later entries
        // down. Example: technicians [1,3] and escalation users [1,2,3]: 2 is removed, 3 moves
        // into its slot and is kept, giving [1,3].
        for(int i=0 ; i<inputEscalationUsers.length();){
            if(! inputTechnicianIDs.contains(inputEscalationUsers.getJSONObject(i).getLong("id"))){
                inputEscalationUsers.remove(i);
                continue;
            }
            i++;
        }
    }

    /**
     * Defaults to matching entries as objects by their id.
     */
    private void prePopulateCollectionField(JSONArray input,JSONArray oldData) throws Exception {
        prePopulateCollectionField(input,oldData, "JSONObject");
    }

    /**
     * Appends to input each old entry not already present, comparing objects by id or strings by
     * value; any other type leaves input unchanged. The input length is read before appending, so
     * appended entries are not rescanned.
     */
    private void prePopulateCollectionField(JSONArray input,JSONArray oldData, String type) throws Exception {
        if (type.equals("JSONObject")) {
            ArrayList<Long> inputIDs = new ArrayList<>();
            int inputLength = input.length();
            for (int i = 0; i < inputLength; i++) {
                inputIDs.add(input.getJSONObject(i).getLong("id"));
            }
            int oldDataSize = oldData.length();
            for (int i = 0; i < oldDataSize; i++) {
                if (!inputIDs.contains(oldData.getJSONObject(i).get("id"))){
                    input.put(oldData.getJSONObject(i));
                }
            }
        }
        else if (type.equals("String"))
        {
            ArrayList<String> inputStrings = new ArrayList<>();
            int inputLength = input.length();
            for (int i = 0; i < inputLength; i++) {
                inputStrings.add(input.getString(i));
            }
            int oldDataSize = oldData.length();
            for (int i = 0; i < oldDataSize; i++) {
                if (!inputStrings.contains(oldData.getString(i))){
                    input.put(oldData.getString(i));
                }
            }
        }
    }
}
