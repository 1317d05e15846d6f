/*
 * Validates reminders and prepares their one-time scheduler before the parent checks run. A date
 * is mandatory. On add, or when the date or remind_before changes, a new scheduler named Reminder
 * is attached with its start_time set to the date, and added reminders are tagged with the module
 * they belong to. Unless basic validation is skipped, the notification time computed by
 * ReminderAPIUtil must lie in the future and replaces the scheduler's start time.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.ReminderAPIUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class BaseReminderValidator extends DefaultEntityValidator {

	public BaseReminderValidator(Entity entity) {
		super(entity);
	}

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {

        APIRequest apiRequest = APIContext.getAPIRequest();
        EntityOperation op = apiRequest.operation;

        // A null new bean skips every check, including the parent's.
        if(newBean != null) {
            if (!newBean.has("date") || newBean.isNull("date")) {
                throw new SDPAPIException("date", 4001); // no i18n
            }
            long newDate = newBean.optJSONObject("date").optLong("value");

            // On update the scheduler is left out when neither the date value nor remind_before
            // differs from the stored bean, so edits to other fields create no new schedule.
            if (op.equals(EntityOperation.ADD) || oldBean.optJSONObject("date").optLong("value") != newDate
                    || oldBean.optLong("remind_before") != newBean.optLong("remind_before")) {

                JSONObject scheduler = new JSONObject();
                scheduler.put("schedule_name", "Reminder");

                scheduler.put("start_time", new JSONObject().put("value", newDate));
                scheduler.put("frequency", "once");

                newBean.put("scheduler", EntityBeanObject.getNewBeanObject(Entity.getByName("scheduler"), scheduler));
            }

            NavigationInfo info = apiRequest.navigationInfo;

            if (op.equals(EntityOperation.ADD)) {
                newBean.put("associated_module", getModule(info));
            }

            if (!apiRequest.requestPolicy.skipBasicValidation) {
                Long new_notification_time = ReminderAPIUtil.getInstance().calculateNotifyMillis(newBean.optJSONObject("date"), newBean.optLong("remind_before"));
                if (new_notification_time < System.currentTimeMillis()) {
                    throw new SDPAPIException("sdp.reminder.remtimeerr", 5002); // no i18n
                }
                if (newBean.has("scheduler") && !newBean.isNull("scheduler")) {
                    // The scheduler fires at the notification time, not at the reminder date
                    // itself.
                    newBean.optJSONObject("scheduler").optJSONObject("start_time").put("value", new_notification_time);
                }
            }
            super.validateAndPreProcess(oldBean, newBean);
        }
    }


    /**
     * Names the owning module from the navigation parent, capitalized by StringUtils: a parent
     * named request yields Request. With no navigation info the reminder is General.
     */
    public String getModule(NavigationInfo info){
        if(info != null){
            return StringUtils.capitalize(info.getParentEntity().getName());
        }
        return "General";
    }
}
