/*
 * Lists holidays by site, taking them from ServiceDeskUtil.getHolidayDO instead of from the select
 * query. getCriteriaForField stores the requested site ids in the request's transient value
 * "sitesToFetch", and converToJSONArray reads that value later in the same request. The site
 * criterion must therefore be built before the listing runs. With no site filter,
 * converToJSONArray lists every site plus the entry without a site. Authorization also needs
 * access to resource management, projects or releases. History entries have their holiday dates
 * rendered in the current user's date format.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HolidayHandler extends CachedEntityHandler{
    public HolidayHandler(Entity entity) {
        super(entity);
    }

    /**
     * Access is granted only when the parent class allows it and the user also holds
     * ViewResourceManagement, may view the projects tab, or may open the release tab. If any one
     * of these holds, the user gets in.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
        if(!(isAuthorized && (apiRequest.isUserInRole("ViewResourceManagement") || ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab() || ReleaseAuthUtil.getInstance().canAccessReleaseTab()))){
            isAuthorized = false;
        }
        return isAuthorized;
    }

    /**
     * For the site field, a single value is wrapped into an array and each value is parsed as a
     * Long from its string form, with null kept as a null entry. For example, "5" gives [5], and
     * {"3", null} gives [3, null]. The parent class still builds the criterion, so the filter also
     * reaches the query.
     */
    @Override
    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
        List<Long> refSites = new ArrayList<>();
        Object[] values = (val instanceof Object[]) ? (Object[]) val : new Object[]{val};
        if(field.getName().equals("site")){
            if(values != null){
                for(Object value: values){
                    if(value != null){
                        refSites.add(Long.parseLong(value.toString()));
                    }
                    else{
                        refSites.add(null);
                    }
                }
            }
            else{
                refSites.add(null);
            }
            APIContext.getAPIRequest().setTransientValue("sitesToFetch",refSites);
        }
        return super.getCriteriaForField(field, val, comparator);
    }

    /**
     * Builds one entry per site, holding that site's holidays and the site as {"id": n}, or JSON
     * null when no site is given. A site whose holiday DataObject is empty is left out. Without a
     * stored filter, every site from getAllSite(true) is listed, followed by the null site.
     */
    @Override
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
        JSONArray jsonArray = new JSONArray();
        List<Long> refSites = (List<Long>) APIContext.getAPIRequest().getTransientValue("sitesToFetch");
        if(refSites == null){
            refSites = new ArrayList<>(ServiceDeskUtil.getInstance().getAllSite(true).keySet());
            refSites.add(null);
        }
        for(Long refSite: refSites){
            JSONObject jsonObject = new JSONObject();
            DataObject holidayDO = ServiceDeskUtil.getInstance().getHolidayDO(refSite);
            if(!holidayDO.isEmpty()) {
                jsonObject.put("holidays", getHolidayDateObject(holidayDO));
                jsonObject.put("site", refSite == null ? JSONObject.NULL: new JSONObject().put("id", refSite));
                jsonArray.put(jsonObject);
            }
        }
        return jsonArray;
    }

    /**
     * Each HolidayDefinition row becomes an object with holiday_date, isrecurring, description and
     * id. HOLIDAYDATE must be a java.util.Date; its epoch milliseconds are turned into the API
     * date-time object.
     */
    private JSONArray getHolidayDateObject(DataObject holidayDO) throws Exception {
        Iterator iter = holidayDO.getRows("HolidayDefinition");
        JSONArray dates = new JSONArray();
        while (iter.hasNext()) {
                Row row = (Row) iter.next();
                JSONObject jsonObject = new JSONObject();
                Date date = (Date)row.get("HOLIDAYDATE");
                JSONObject dateObj = APIFrameworkUtil.getDateTimeObject(date.getTime());
                jsonObject.put("holiday_date", dateObj );
                jsonObject.put("isrecurring", row.get("ISRECURRING"));
                jsonObject.put("description",row.get("DESCRIPTION"));
                jsonObject.put("id", row.get("HOLIDAYDEFINITIONID"));
                dates.put(jsonObject);

        }
        return dates;
    }


    /**
     * Uses holiday_date as the name field when the entity defines no "name" field.
     */
    protected Field getNameField(Entity entityObj) {
        Field field = EntityFields.getFieldByName(entityObj, "name");
        if (field == null) {
            field = EntityFields.getFieldByName(entityObj, "holiday_date");
        }
        return field;
    }

    /**
     * After the parent class transforms the history entry, holiday_date is moved from the
     * "holiday" object into its "name" key, formatted with the user's date format. A value without
     * "-" is taken as an epoch-millisecond string; the cast means it must be a String. A
     * non-string value is formatted directly. A string that already contains "-" is kept as is.
     */
    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
        super.transformHistoryJson(historyJson,historyRowData);
        Long userid = ServiceDeskUtil.getInstance().getUserId();
        String userDateFormat = ServiceDeskUtil.getInstance().getDateFormatForUser(userid);
        DateFormat df = new SimpleDateFormat(userDateFormat);

        JSONObject holidayJSON = historyJson.optJSONObject("holiday");
        Object date = holidayJSON.opt("holiday_date");

        if(date != null) {
            if (!date.toString().contains("-"))
                date = df.format(new Date(Long.parseLong((String) date)));
            else if (!(date instanceof String))
                date = df.format(date);
            holidayJSON.remove("holiday_date");
            holidayJSON.put("name", date);
        }
        // For operations whose name starts with "edit", the holiday_date diff gets its previous
        // and current values formatted from epoch milliseconds. optLong yields 0 for a missing
        // value, and 0 is formatted like any other.
        if(historyRowData.getString("OPERATION").startsWith("edit")) {
            JSONArray diffJSONArray = historyJson.getJSONArray("diff");
            for (int i = 0; i < diffJSONArray.length(); i++) {
                JSONObject unitJSONObject = diffJSONArray.getJSONObject(i);
                JSONObject field = unitJSONObject.getJSONObject("field");
                String fieldName = field.optString("name");
                if (fieldName.equals("holiday_date")) {
                    Long previous_value = unitJSONObject.optLong("previous_value");
                    Long current_value = unitJSONObject.optLong("current_value");
                    unitJSONObject.put("previous_value", df.format(new Date(previous_value)));
                    unitJSONObject.put("current_value", df.format(new Date(current_value)));
                }
            }
        }
        return historyJson;
    }
}
