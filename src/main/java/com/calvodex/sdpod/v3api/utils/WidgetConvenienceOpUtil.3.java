package com.calvodex.sdpod.v3api.utils;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.dashboard.util.DashBoardUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetConvenienceOpUtil {

    private static Logger logger = Logger.getLogger(WidgetConvenienceOpUtil.class.getName());

    private APIResult getRequestsReceivedInLastXDays(APIRequest apiRequest, String widgetName, boolean isTechnician) {
        JSONObject widget = new JSONObject();
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");
        try {
            HashMap<String, String> requesterFilters = getRequesterFilterView();

            Long userId = apiRequest.userId;

            Long widgetID = apiRequest.entityId;
            JSONObject widgetPropertyObj = DashBoardUtil.getInstance().getWidgetPropertyValue(widgetID.toString());
            String numberOfDays = (String) widgetPropertyObj.get("Request_Received_In_Last_X_Days");
            // A non-numeric property makes Integer.valueOf throw, which the catch below turns into
            // a failure message with no widget data.
            Integer xDays = 20;
            if (numberOfDays != null) {
                xDays = Integer.valueOf(numberOfDays);
                if (xDays < 1 || xDays > 40) {
                    xDays = 40;//set default value 40 if given days are less than 1 or more than 40 days
                }
                // Only a configured value is decremented, so "7" gives 6 and seven buckets,
                // out-of-range values give 39 and forty buckets, and the unconfigured default of
                // 20 stays 20 and yields twenty-one buckets.
                xDays--; // dropping 1 day so that the current day is included in the range
            }
            GregorianCalendar calendar = new GregorianCalendar();
            // Start of the range is midnight xDays ago, e.g. xDays 6 on the 10th gives the 4th at
            // 00:00, and it is the lower bound for both queries.
            calendar.add(Calendar.DAY_OF_YEAR, -xDays);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            long timeDiff = calendar.getTimeInMillis();


            JSONArray dataSet = new JSONArray();
            String siteId=null;
            JSONArray group = null;
            JSONObject createdAndViolatedlistInfo =getListInfoForRequestWidgets(apiRequest);
            JSONArray searchCriteria = createdAndViolatedlistInfo.optJSONArray("search_criteria");
            String siteCriteriaAsString=createdAndViolatedlistInfo.optString("site_criteria_as_str");
            // The site criteria string is only spliced into the drill-down criteria strings, so it
            // is removed before the list info is sent.
            createdAndViolatedlistInfo.remove("site_criteria_as_str");
                                JSONObject start_createdtime_crit = new JSONObject();
                start_createdtime_crit.put("field", "created_time");
                start_createdtime_crit.put("condition", "GTE");
                start_createdtime_crit.put("value", timeDiff);
                start_createdtime_crit.put("logical_operator", "and");
                // The same criterion object is appended to the non-violated query as well, so both
                // series cover the same start time.
                searchCriteria.put(start_createdtime_crit);

                createdAndViolatedlistInfo.put("search_criteria", searchCriteria);
                // Grouping by day and overdue flag yields rows carrying id:count and
                // created_time:day, read below.
                createdAndViolatedlistInfo.put("group_by", new JSONArray().put("created_time:day").put("is_overdue"));

            JSONObject overDueFilter = new JSONObject();
            // Technicians use the system filter name, and requesters use the name mapped by
            // getRequesterFilterView.
            overDueFilter.put("name", isTechnician ? "Overdue_System" : requesterFilters.get("Overdue_System"));
            createdAndViolatedlistInfo.put("filter_by", overDueFilter);
            APIRequest createdAndViolatedRequest = SDPAPIUtil.invokeListAPICall("request", createdAndViolatedlistInfo, null, apiRequest.userId, false, false);
            //GET COUNT FOR CREATED AND VIOLATED
            JSONObject createdAndViolatedResultJson = createdAndViolatedRequest.result.getResultJSON(EntityOperation.GET);

            JSONArray jsonArray = createdAndViolatedResultJson.getJSONArray("requests");
            JSONArray violatedAndCreatedData = new JSONArray();
            HashMap<Integer, Integer> violatedAndCreatedMap = new HashMap<>();
            for (int i = 0; i < jsonArray.length(); i++) {

                String criteria = null;
                JSONObject obj = jsonArray.getJSONObject(i);
                // getLong throws if either key is missing in a row, aborting the whole widget.
                String count = String.valueOf(obj.getLong("id:count"));
                String label = String.valueOf(obj.getLong("created_time:day"));

                // Keys are day-of-month numbers only, matched below against each bucket's
                // DAY_OF_MONTH, so a range longer than a month reuses the same key for two dates.
                int day = Integer.parseInt(label);
                violatedAndCreatedMap.put(day, Integer.parseInt(count));
            }
            //get violated and created for those dates
            // then create criteria and data

            GregorianCalendar gregorianCalendar1 = new GregorianCalendar();
            gregorianCalendar1.setTimeInMillis(timeDiff);

            GregorianCalendar gregorianCalendar2 = new GregorianCalendar();
            gregorianCalendar2.setTimeInMillis(timeDiff);

            // Inclusive bound gives xDays + 1 buckets, oldest first, ending with the current day.
            for (int i = 0; i <= xDays; i++) {
                // The first pass keeps the start day, and both calendars move together so
                // startTime and endTime stay on the same date.
                if (i > 0) {
                    gregorianCalendar1.add(Calendar.DAY_OF_MONTH, 1);
                    gregorianCalendar2.add(Calendar.DAY_OF_MONTH, 1);
                }
                gregorianCalendar1.set(Calendar.HOUR_OF_DAY, 0);
                gregorianCalendar1.set(Calendar.MINUTE, 0);
                gregorianCalendar1.set(Calendar.SECOND, 0);
                long startTime = gregorianCalendar1.getTimeInMillis();

                // endTime is 23:59:59 of the bucket's day and is used with LT, so each drill-down
                // covers one calendar day.
                gregorianCalendar2.set(Calendar.HOUR_OF_DAY, 23);
                gregorianCalendar2.set(Calendar.MINUTE, 59);
                gregorianCalendar2.set(Calendar.SECOND, 59);
                long endTime = gregorianCalendar2.getTimeInMillis();

                String criteria = null;
                int daynumber=gregorianCalendar1.get(Calendar.DAY_OF_MONTH);
                int monthnumber=gregorianCalendar1.get(Calendar.MONTH);
                // optString returns an empty string when the key is absent, so this picks the
                // variant without a site prefix.
                if(siteCriteriaAsString!=null && !siteCriteriaAsString.equals("")){
                    criteria = "[" + siteCriteriaAsString + ",{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},{\"field\":\"created_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\"" + startTime + "\"},{\"field\":\"created_time\",\"condition\":\"LT\",\"logical_operator\":\"and\",\"value\":\"" + endTime + "\"}]";
                }
                else{
                criteria = "[{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_pending)\"]},{\"field\":\"created_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\"" + startTime + "\"},{\"field\":\"created_time\",\"condition\":\"LT\",\"logical_operator\":\"and\",\"value\":\"" + endTime + "\"}]";
                }


                JSONObject data = new JSONObject();
                int count = 0;
                // Days with no grouped row still get a zero bucket, so every series has the same
                // number of points.
                if(violatedAndCreatedMap.containsKey(daynumber)) {
                    count = violatedAndCreatedMap.get(daynumber);
                }
                data.put("label", String.valueOf(daynumber));
                data.put("value", String.valueOf(count));
                data.put("criteria", criteria);
                data.put("filter_by", overDueFilter);

                violatedAndCreatedData.put(data);
            }

            // The violated series is added before the non-violated one, and that order is the
            // series order in data_set.
            dataSet.put(new JSONObject().put("series_name", SDResourceBundle.getI18nMsg("sdp.dashboard.slaviolated")).put("data", violatedAndCreatedData));

            //NON VIOLATED AND CREATED
            JSONObject createdAndNonViolatedListInfo =getListInfoForRequestWidgets(apiRequest); ;
            JSONArray createdAndNonViolatedSearchCriteria = createdAndNonViolatedListInfo.optJSONArray("search_criteria");
            siteCriteriaAsString=createdAndNonViolatedListInfo.optString("site_criteria_as_str");
            createdAndNonViolatedListInfo.remove("site_criteria_as_str");
            JSONArray nonviolatedAndCreated = new JSONArray();
            // This query asks for up to 100 grouped rows plus a total count, and the violated
            // query leaves paging to the list info defaults.
            createdAndNonViolatedListInfo.put("start_index", 1);
            createdAndNonViolatedListInfo.put("end_index", 100);
            createdAndNonViolatedListInfo.put("row_count", 100);
            createdAndNonViolatedListInfo.put("get_total_count", true);
            createdAndNonViolatedListInfo.put("group_by", new JSONArray().put("created_time:day").put("is_overdue"));
            createdAndNonViolatedSearchCriteria.put(start_createdtime_crit);
            JSONObject overdue_crit = new JSONObject();
            overdue_crit.put("field", "is_overdue");
            overdue_crit.put("condition", "is");
            // This criterion restricts the second series to requests that are not overdue,
            // mirroring the overdue filter of the first.
            overdue_crit.put("value", "false");
            overdue_crit.put("logical_operator", "and");
            createdAndNonViolatedSearchCriteria.put(overdue_crit);
            createdAndNonViolatedListInfo.put("search_criteria", createdAndNonViolatedSearchCriteria);
            final JSONObject allRequestsFilter = new JSONObject();
            allRequestsFilter.put("name", isTechnician ? "All_Requests" : requesterFilters.get("All_Requests"));
            createdAndNonViolatedListInfo.put("filter_by", allRequestsFilter);
            APIRequest newapiRequest1 = SDPAPIUtil.invokeListAPICall("request", createdAndNonViolatedListInfo, null, apiRequest.userId, false, false);
            JSONObject apiResultJson1 = newapiRequest1.result.getResultJSON(EntityOperation.GET);
            JSONArray jsonArray1 = apiResultJson1.getJSONArray("requests");
            JSONArray nonviolatedAndCreatedData = new JSONArray();
            HashMap<Integer, Integer> nonviolatedAndCreatedMap = new HashMap<>();
            for (int i = 0; i < jsonArray1.length(); i++) {
                String criteria = null;
                JSONObject obj = jsonArray1.getJSONObject(i);
                String count = String.valueOf(obj.getLong("id:count"));
                String label = String.valueOf(obj.getLong("created_time:day"));
                nonviolatedAndCreatedMap.put(Integer.parseInt(label), Integer.parseInt(count));
            }

            gregorianCalendar1 = new GregorianCalendar();
            gregorianCalendar1.setTimeInMillis(timeDiff);

            gregorianCalendar2 = new GregorianCalendar();
            gregorianCalendar2.setTimeInMillis(timeDiff);

            for (int i = 0; i <= xDays; i++) {
                if (i > 0) {
                    gregorianCalendar1.add(Calendar.DAY_OF_MONTH, 1);
                    gregorianCalendar2.add(Calendar.DAY_OF_MONTH, 1);
                }
                gregorianCalendar1.set(Calendar.HOUR_OF_DAY, 0);
                gregorianCalendar1.set(Calendar.MINUTE, 0);
                gregorianCalendar1.set(Calendar.SECOND, 0);
                long startTime = gregorianCalendar1.getTimeInMillis();

                gregorianCalendar2.set(Calendar.HOUR_OF_DAY, 23);
                gregorianCalendar2.set(Calendar.MINUTE, 59);
                gregorianCalendar2.set(Calendar.SECOND, 59);
                long endTime = gregorianCalendar2.getTimeInMillis();

                String criteria = null;
                int daynumber=gregorianCalendar1.get(Calendar.DAY_OF_MONTH);
                int monthnumber=gregorianCalendar1.get(Calendar.MONTH);
                if(siteCriteriaAsString!=null && !siteCriteriaAsString.equals("")){
                    criteria = "[" + siteCriteriaAsString + ",{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"false\"]},{\"field\":\"created_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\"" + startTime + "\"},{\"field\":\"created_time\",\"condition\":\"LT\",\"logical_operator\":\"and\",\"value\":\"" + endTime + "\"}]";
                }
                else{
                    criteria = "[{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"false\"]},{\"field\":\"created_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\"" + startTime + "\"},{\"field\":\"created_time\",\"condition\":\"LT\",\"logical_operator\":\"and\",\"value\":\"" + endTime + "\"}]";
                }

                JSONObject data = new JSONObject();
                int count = 0;
                if(nonviolatedAndCreatedMap.containsKey(daynumber)) {
                    count = nonviolatedAndCreatedMap.get(daynumber);
                }
                data.put("label", String.valueOf(daynumber));
                data.put("value", String.valueOf(count));
                data.put("criteria", criteria);
                data.put("filter_by", allRequestsFilter);
                nonviolatedAndCreatedData.put(data);
            }
            dataSet.put(new JSONObject().put("series_name", SDResourceBundle.getI18nMsg("sdp.dashboard.nonviolated.requests")).put("data", nonviolatedAndCreatedData));

            widget.put("widget_name", widgetName);
            widget.put("entity_path", "requests");

            // Two series are sent, so the widget is marked multi-series.
            widget.put("is_single_series", false);
            widget.put("data_set", dataSet);
            response.setData(widget);

        } catch (Exception ex) {
            ex.printStackTrace();
            em.addFailure(ex);
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        } finally {
            // Any non-SUCCESS message already on the request replaces the local messages;
            // otherwise the local ones are returned, including a failure recorded by the catch.
            if (apiRequest.er.getMessages() != null) {
                boolean hasFailure = false;
                List<EntityMessages> msgs = apiRequest.er.getMessages();
                for (EntityMessages msg : msgs) {
                    if (MessageType.SUCCESS != msg.getFinalStatus()) {
                        hasFailure = true;
                    }
                }
                if (hasFailure) {
                    response.addMessages(apiRequest.er.getMessages());
                } else {
                    response.addMessages(em);
                }
            } else {
                response.addMessages(em);
            }
        }
        // A result is always returned, and after an exception its data is never set.
        return new APIResult(response);
    }
    
}
