/*
 * Validates and prepares operational-hour records for a site. validateAndPreProcess finds the site
 * id, from the new bean on add or the old bean on update, by id or else by name. It rejects
 * inactive sites on update and purely referred sites on add, and limits site administrators to
 * sites they may configure. It then checks the common hours, each working day's type and hours,
 * that all seven weekdays appear, and that at least one day is working, stripping hour fields from
 * non-working days. preProcess fills hour details on add, and on update stores an _internal copy
 * of each changed time field.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;
import com.calvodex.servicedesk.utils.JSONUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OperationalHourValidator extends DefaultEntityValidator {

    public OperationalHourValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        super.validateAndPreProcess(oldBean, newBean);
        APIRequest apiRequest = APIContext.getAPIRequest();
        Boolean isWorkingDayPresent = false;
        // On update the site comes from the stored bean, so a site sent in the update body plays
        // no part in these checks.
        JSONObject siteObj = EntityOperation.ADD.equals(apiRequest.operation) ? newBean.optJSONObject("site") : oldBean.optJSONObject("site");
        Long siteId = null;
        if (!JSONObject.NULL.equals(siteObj)) {
            // An id takes precedence over a name when both are present.
            if (siteObj.has("id") && siteObj.optString("id") != null) {
                siteId = Long.parseLong(siteObj.optString("id"));
            } else if (siteObj.has("name") && siteObj.optString("name") != null) {
                siteId = ServiceDeskUtil.getInstance().getSiteId(siteObj.optString("name"));
            }
        }

        if (EntityOperation.UPDATE.equals(apiRequest.operation)) {
            if (siteId != null && !ServiceDeskUtil.getInstance().isActiveSite(siteId)) {
                throw new SDPAPIException("ophour.failure.inactive.site", APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(), "site");
            }
        } else if (EntityOperation.ADD.equals(apiRequest.operation)) {
            if (siteId != null) {
                HashMap pureReferSitesMap = ServiceDeskUtil.getInstance().getPureReferedSites(1);
                // A null map lets any site through; only a site whose id is a key in the map is
                // rejected.
                if (pureReferSitesMap != null && pureReferSitesMap.containsKey(siteId)) {
                    throw new SDPAPIException("ophour.failure.refer.site", APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(), "site");
                }
            }
        }

        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) {
            // A site administrator is checked unless all three hold: MSP license, an add, and the
            // account-admin role. Such a user adding under an MSP license skips both checks, but
            // the same user updating is checked.
            if (!ServiceDeskUtil.isMSPLicense() || APIContext.getAPIRequest().operation != EntityOperation.ADD || !ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin")) {
                if (siteId == null) {
                    throw new SDPAPIException(APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(), "site");
                }
                Map availableSites = AdminOperationalUtil.getInstance().getSitesForSiteConfig(apiRequest.userId, 1);
                // When no site map is returned, the membership check is skipped and any non-null
                // site is accepted.
                if (availableSites != null && !availableSites.containsKey(siteId)) {
                    throw new SDPAPIException(APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(), "site");
                }
            }
        }

        // A mutable copy is needed because each listed week_day is removed from it; a list from
        // Arrays.asList alone would throw on remove.
        List<String> weekdaysList = new ArrayList(Arrays.asList("MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY", "SUNDAY"));
        String siteType = newBean.optString("site_type");
        JSONObject siteCommonTime = newBean.optJSONObject("hours_of_operation");
        // The common hours are validated even when days_of_operation is absent.
        OperationalHourUtil.getInstance().validateHoursOfOperation(siteCommonTime, siteType, "common");

        if (newBean.has("days_of_operation") && newBean.optJSONArray("days_of_operation") != null) {
            JSONArray daysArr = newBean.optJSONArray("days_of_operation");
            int length = daysArr.length();
            for (int i = 0; i < length; i++) {
                JSONObject dayObj = daysArr.optJSONObject(i);
                if (!JSONObject.NULL.equals(dayObj)) {
                    // A day without is_working counts as non-working and falls to the branch that
                    // strips its hour fields.
                    if (dayObj.has("is_working") && dayObj.optBoolean("is_working")) {
                        isWorkingDayPresent = true;
                        if (JSONObject.NULL.equals(dayObj.optJSONObject("hours_of_operation"))) {
                            throw new SDPAPIException("invalid.working.day.config", new Object[]{dayObj.optString("week_day")}, APICodes.CodeEnum.MANDATORY_FIELD.getCode(), "hours_of_operation");
                        }
                        String dayType = dayObj.optString("day_type");
                        // A 24x7 site cannot have a standard-type day.
                        if ("24x7".equals(siteType) && "standard".equals(dayType)) {
                            throw new SDPAPIException("no.standard.time.available", APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(), "day_type");
                        }
                        if ("standard".equals(dayType)) {
                            JSONUtil jsonUtil = JSONUtil.getInstance();
                            JSONObject dayHrs = dayObj.optJSONObject("hours_of_operation");
                            // On an internal add of a standard site with no stored operational
                            // hours, the first standard day's hours replace the common hours for
                            // the rest of the loop. That day matches itself, and each later
                            // standard day must equal it.
                            if (EntityOperation.ADD.equals(apiRequest.operation) && siteType.equals("standard") && ServiceDeskUtil.getInstance().getSiteOperationalHours(siteId).length() == 0 && apiRequest.isInternalCall()) {
                                siteCommonTime = dayHrs;
                            }
                            // All eight hour and minute values of start, end, break start and
                            // break end must equal the common hours; a common start of 9:00
                            // against a day start of 9:30 fails on minutes.
                            if ((!jsonUtil.jsonObjectEquals(siteCommonTime.optJSONObject("start_time"), dayHrs.optJSONObject("start_time"), "hours", null))
                                    || (!jsonUtil.jsonObjectEquals(siteCommonTime.optJSONObject("start_time"), dayHrs.optJSONObject("start_time"), "minutes", null))
                                    || (!jsonUtil.jsonObjectEquals(siteCommonTime.optJSONObject("end_time"), dayHrs.optJSONObject("end_time"), "hours", null))
                                    || (!jsonUtil.jsonObjectEquals(siteCommonTime.optJSONObject("end_time"), dayHrs.optJSONObject("end_time"), "minutes", null))
                                    || (!jsonUtil.jsonObjectEquals(siteCommonTime.optJSONObject("break_start_time"), dayHrs.optJSONObject("break_start_time"), "hours", null))
                                    || (!jsonUtil.jsonObjectEquals(siteCommonTime.optJSONObject("break_start_time"), dayHrs.optJSONObject("break_start_time"), "minutes", null))
                                    || (!jsonUtil.jsonObjectEquals(siteCommonTime.optJSONObject("break_end_time"), dayHrs.optJSONObject("break_end_time"), "hours", null))
                                    || (!jsonUtil.jsonObjectEquals(siteCommonTime.optJSONObject("break_end_time"), dayHrs.optJSONObject("break_end_time"), "minutes", null))) {
                                throw new SDPAPIException("site.day.standard.time.not.equal", new Object[]{dayObj.optString("week_day")}, APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(), "hours_of_operation");
                            }
                        }
                        OperationalHourUtil.getInstance().validateHoursOfOperation(dayObj.optJSONObject("hours_of_operation"), dayType, dayObj.optString("week_day"));
                    } else {
                        // Non-working days drop their hour fields, so stale times sent for them
                        // are not kept in the bean.
                        dayObj.remove("day_type");
                        dayObj.remove("hours_of_operation");
                        dayObj.remove("exclude_weeks");
                    }
                    // Each entry removes at most one name, and the match is case-sensitive; with
                    // MONDAY listed twice and no SUNDAY, the list is left holding SUNDAY.
                    String day = dayObj.optString("week_day");
                    if (day != null) {
                        weekdaysList.remove(day);
                    }
                }
            }
            // Any name still in the list is a weekday that was never given, reported together as
            // the message argument.
            if (weekdaysList.size() > 0) {
                throw new SDPAPIException("duplicate.week.days.found", new Object[]{weekdaysList}, APICodes.CodeEnum.MANDATORY_FIELD.getCode(), "week_day");
            }
            // At least one day must have is_working true, or the request fails even when all seven
            // days are listed.
            if (!isWorkingDayPresent) {
                throw new SDPAPIException("ophour.no.site.working.days.available", APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(), "week_day");
            }

        }
    }

    @Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        super.preProcess(diff, currentBean);
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest.operation.equals(EntityOperation.ADD)) {
            // On add, the hour details are derived from the bean's own hours_of_operation object.
            OperationalHourUtil.getInstance().populateHoursOfOperationInfoInBean(currentBean, currentBean.optJSONObject("hours_of_operation"));
        } else if (apiRequest.operation.equals(EntityOperation.UPDATE) && diff != null) {
            Iterator iter = diff.keySet().iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                // Only the four time keys are handled, matched ignoring case; the written key
                // keeps the diff's spelling, so "start_time" becomes "start_time_internal".
                if (!key.equalsIgnoreCase("start_time") && !key.equalsIgnoreCase("end_time") && !key.equalsIgnoreCase("break_start_time") && !key.equalsIgnoreCase("break_end_time")) {
                    continue;
                }
                FieldDiff fieldObject = diff.get(key);
                JSONObject valueObject = (JSONObject) fieldObject.getNewValue();
                // A time cleared to null in the update gets no _internal value.
                if (!JSONObject.NULL.equals(valueObject)) {
                    currentBean.put(key + "_internal", OperationalHourUtil.getInstance().setColumnDetails(valueObject));
                }
            }
        }
    }
}
