/*
 * Checks an announcement before it is saved and normalizes its audience fields after the parent
 * checks run: has_user_group is derived, user groups are emptied for non-public announcements, and
 * the request is rejected when from_date is negative, when email recipients are given but outgoing
 * mail is not configured, or when display_in_dc is set while UEMMetaDataUtil reports the server
 * unreachable.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;

import java.util.logging.Logger;

import org.json.JSONArray;

public class AnnouncementValidator  extends DefaultEntityValidator {

    private static final Logger LOGGER = Logger.getLogger(AnnouncementValidator.class.getName());

    public AnnouncementValidator(Entity entity) {
        super(entity);
    }


    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject inputData) throws Exception {
        super.validateAndPreProcess(oldBean,inputData);

        JSONArray emailArr = inputData.optJSONArray("email_ids");
        Boolean displayWithDc = inputData.optBoolean("display_in_dc");
        Boolean is_public = inputData.optBoolean("is_public");
        JSONArray user_groups = inputData.optJSONArray("user_groups");
        Long from_date =  inputData.getJSONObject("from_date").getLong("value");
        // has_user_group is true only for a public announcement with at least one user group; a
        // private one with groups, or a public one with an empty array, gets false.
        if(is_public && user_groups!=null && user_groups.length()>0) {
            inputData.put("has_user_group", true);
        }
        else{
            inputData.put("has_user_group", false);
        }
        // Private announcements keep no user groups, so any list that was sent is replaced by an
        // empty array.
        if(!inputData.optBoolean("is_public")) {
            inputData.put("user_groups", new JSONArray());
        }
        if (from_date<0L) {
            throw new SDPAPIException("common.calendar.invalidinputvalue",4001,"from_date");
        }
        if(emailArr!=null && emailArr.length()>0 && !ServiceDeskUtil.getInstance().isOutgoingMailConfigured()){
            throw new SDPAPIException("mail.warning",4001); //No I18N
        }
        if(displayWithDc){
            // The reachability flag is compared as text, so only a value whose string form is
            // "false" blocks the request.
            String isAPIValid = String.valueOf(UEMMetaDataUtil.getIsReachable());
            if(isAPIValid.equals("false")){
                throw new SDPAPIException("sdp.admin.DCServerSettingsAction.failure.connect",4001); //No I18N
            }
        }

    }
}
