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

/**
 * Builds dashboard widget payloads for requests by running request list queries and shaping the
 * results into chart series.
 */
public class WidgetConvenienceOpUtil {

    private static Logger logger = Logger.getLogger(WidgetConvenienceOpUtil.class.getName());


    /**
     * Two-series chart of requests completed per day over the last X days, one series with
     * is_overdue true and one with false. Each day gets a point, with count 0 when no rows come
     * back for it.
     */
    private APIResult getRequestsClosedInLastXDays(APIRequest apiRequest , String widgetName, boolean isTechnician) {
        JSONObject widget = new JSONObject();
        Long userId = apiRequest.userId;
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");
        try {
            HashMap<String, String> requesterFilters = getRequesterFilterView();
            Long widgetID = apiRequest.entityId;
            JSONObject widgetPropertyObj = DashBoardUtil.getInstance().getWidgetPropertyValue(widgetID.toString());
            String numberOfDays=(String)widgetPropertyObj.get("Request_Closed_In_Last_X_Days");
            Integer xDays = 20; // default X days when the widget setting is absent
            if (numberOfDays != null) {
                xDays = Integer.valueOf(numberOfDays);
                // Values outside 1..40 are replaced with 40, not rejected. A non-numeric setting
                // throws and is caught below, so the widget comes back with no data.
                if (xDays < 1 || xDays > 40) {
                    xDays = 40;
                }
                // Turns a day count into an offset back from today. For example, 7 gives xDays 6,
                // so the window runs from six days ago through today and the loop below makes 7
                // buckets.
                xDays = xDays - 1;
            }

            GregorianCalendar calendar = new GregorianCalendar();
            // Moves back to the first day of the window, then clears the time to midnight so that
            // whole day is counted.
            calendar.add(GregorianCalendar.DAY_OF_YEAR, -xDays);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);

            // Start of the window. It is used both as the completed_time lower bound and as the
            // seed for the per-day calendars.
            long timeDiff = calendar.getTimeInMillis();

            JSONArray dataSet = new JSONArray();

            // completed_time criterion shared by both list calls below
            JSONObject start_completedtime_crit = new JSONObject();

            // List API for Violated
            //-------------------------
            {   // LIST API for True Criteria (Overdue = true)
                JSONObject completedAndViolatedlistInfo = getListInfoForRequestWidgets(apiRequest);
                JSONArray searchCriteria = completedAndViolatedlistInfo.optJSONArray("search_criteria");
                String siteCriteriaAsString = completedAndViolatedlistInfo.optString("site_criteria_as_str");
                // Removed before the list call so only list-info fields are sent. The string form
                // is kept to build the per-day criteria strings.
                completedAndViolatedlistInfo.remove("site_criteria_as_str");

                // The rows come back grouped by completion day and overdue flag. Each row carries
                // "id:count" for its group.
                JSONArray groupByArray = new JSONArray().put("completed_time:day").put("is_overdue");
                completedAndViolatedlistInfo.put("group_by", groupByArray);


                // This criterion is filled here and added again in the second block. The second
                // block depends on this one running first.
                start_completedtime_crit.put("field", "completed_time");
                start_completedtime_crit.put("condition", "GTE");
                start_completedtime_crit.put("value", timeDiff);
                start_completedtime_crit.put("logical_operator", "and");
                searchCriteria.put(start_completedtime_crit);

                JSONObject overdue_crit = new JSONObject();
                overdue_crit.put("field", "is_overdue");
                overdue_crit.put("condition", "is");
                overdue_crit.put("value", "true");
                overdue_crit.put("logical_operator", "and");
                searchCriteria.put(overdue_crit);

                completedAndViolatedlistInfo.put("search_criteria", searchCriteria);

                JSONObject allCompletedFilter = new JSONObject();
                allCompletedFilter.put("name", isTechnician ? "All_Completed" : requesterFilters.get("All_Completed"));
                completedAndViolatedlistInfo.put("filter_by",allCompletedFilter);

                APIRequest newapiRequest = SDPAPIUtil.invokeListAPICall("request", completedAndViolatedlistInfo, null, apiRequest.userId, false, false);
                JSONObject apiResultJson = newapiRequest.result.getResultJSON(EntityOperation.GET);
                JSONArray jsonArray = apiResultJson.getJSONArray("requests");

                JSONArray violatedAndCompletedData = new JSONArray();
                HashMap<Integer,Integer> violatedAndCompletedMap = new HashMap<>();
                // The map is keyed by the "completed_time:day" value of each row. If two rows have
                // the same key, the later one wins.
                for (int i=0;i<jsonArray.length();i++)
                {
                    JSONObject dataObject = new JSONObject();
                    String criteria = null;
                    JSONObject obj = jsonArray.getJSONObject(i);
                    String count = String.valueOf(obj.getLong("id:count"));
                    String label = String.valueOf(obj.getLong("completed_time:day"));
                    int t=Integer.parseInt(label);
                    violatedAndCompletedMap.put(t,Integer.parseInt(count));
                }
                // Two calendars step together one day per iteration. One marks the start of the
                // day and the other the end of the day.
                GregorianCalendar dayStart = new GregorianCalendar();
                dayStart.setTimeInMillis(timeDiff);

                GregorianCalendar dayEnd = new GregorianCalendar();
                dayEnd.setTimeInMillis(timeDiff);
                // Inclusive bound, so xDays + 1 buckets are produced, from the window start
                // through today.
                for(int i=0; i<=xDays;i++) {
                    if (i > 0) {
                        dayStart.add(GregorianCalendar.DATE, 1);
                        dayEnd.add(GregorianCalendar.DATE, 1);
                    }
                    // The time is reset on every pass, so each bucket covers a full calendar day
                    // no matter what time timeDiff held.
                    dayStart.set(Calendar.HOUR_OF_DAY, 0);
                    dayStart.set(Calendar.MINUTE, 0);
                    dayStart.set(Calendar.SECOND, 0);
                    long startTime = dayStart.getTimeInMillis();

                    // 23:59:59 is used as the upper bound of the day in the criteria string below.
                    dayEnd.set(Calendar.HOUR_OF_DAY, 23);
                    dayEnd.set(Calendar.MINUTE, 59);
                    dayEnd.set(Calendar.SECOND, 59);
                    long endTime = dayEnd.getTimeInMillis();
                    String criteria = null;

                    // The bucket is matched to the grouped rows by day of month only.
                    int daynumber = dayStart.get(Calendar.DATE);
                    int monthnumber = dayStart.get(Calendar.MONTH);

                    // Criteria = [{"logical_operator": "and","field": "is_overdue","condition": "is","values": ["true"]},{"logical_operator": "and","field": "status","condition": "in","values": ["$(is_completed)"]},{"field":"completed_time","condition":"GTE","logical_operator":"and","value":"$(day_start)"},{"field":"completed_time","condition":"LT","logical_operator":"and","value":"$(day_end)"}]
                    if ((siteCriteriaAsString != null) && (!siteCriteriaAsString.equals(""))) {
                        // Site criteria, when present, go first and are joined to the rest with a
                        // comma. An empty string leaves them out.
                        criteria = "[" + siteCriteriaAsString + ",{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_completed)\"]},{\"field\":\"completed_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\"" + startTime + "\"},{\"field\":\"completed_time\",\"condition\":\"LT\",\"logical_operator\":\"and\",\"value\":\"" + endTime + "\"}]";
                    }
                    else {
                        criteria = "[{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"true\"]},{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_completed)\"]},{\"field\":\"completed_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\"" + startTime + "\"},{\"field\":\"completed_time\",\"condition\":\"LT\",\"logical_operator\":\"and\",\"value\":\"" + endTime + "\"}]";
                    }

                    JSONObject data = new JSONObject();
                    int count = 0;
                    // Days with no grouped row stay at 0, so every day in the window appears in
                    // the series.
                    if (violatedAndCompletedMap.containsKey(daynumber))
                    {
                        count = violatedAndCompletedMap.get(daynumber);
                    }

                    data.put("label", String.valueOf(daynumber));
                    data.put("value", String.valueOf(count));
                    // Each point carries its own one-day criteria and filter, apart from the
                    // criteria used for the aggregate call.
                    data.put("criteria", criteria);
                    data.put("filter_by", allCompletedFilter);
                    violatedAndCompletedData.put(data);
                }
                dataSet.put(new JSONObject().put("series_name", SDResourceBundle.getI18nMsg("sdp.dashboard.slaviolated")).put("data", violatedAndCompletedData));
            }

            //--------------------------------------------------------------------------------------------

            {   // LIST API for False Criteria (Overdue = false)
                // The list info is rebuilt from scratch so nothing from the violated query leaks
                // into this one.
                JSONObject completedAndNonViolatedListInfo = getListInfoForRequestWidgets(apiRequest);
                JSONArray createdAndNonViolatedSearchCriteria = completedAndNonViolatedListInfo.optJSONArray("search_criteria");
                String siteCriteriaAsString = completedAndNonViolatedListInfo.optString("site_criteria_as_str");
                completedAndNonViolatedListInfo.remove("site_criteria_as_str");

                // Only this query sets paging and total count. Grouped results are limited to 100
                // rows here.
                completedAndNonViolatedListInfo.put("start_index", 1);
                completedAndNonViolatedListInfo.put("end_index", 100);
                completedAndNonViolatedListInfo.put("row_count", 100);
                completedAndNonViolatedListInfo.put("get_total_count", true);

                JSONArray groupByArray = new JSONArray().put("completed_time:day").put("is_overdue");
                completedAndNonViolatedListInfo.put("group_by", groupByArray);

                // This reuses the completed_time criterion built in the violated block, with the
                // same timeDiff lower bound.
                createdAndNonViolatedSearchCriteria.put(start_completedtime_crit);

                JSONObject nonViolatedCriteria = new JSONObject();
                nonViolatedCriteria.put("field", "is_overdue");
                nonViolatedCriteria.put("condition", "is");
                nonViolatedCriteria.put("value", "false");
                nonViolatedCriteria.put("logical_operator", "and");
                createdAndNonViolatedSearchCriteria.put(nonViolatedCriteria);

                completedAndNonViolatedListInfo.put("search_criteria", createdAndNonViolatedSearchCriteria);


                JSONObject allCompletedFilter = new JSONObject();
                allCompletedFilter.put("name", isTechnician ? "All_Completed" : requesterFilters.get("All_Completed"));
                completedAndNonViolatedListInfo.put("filter_by", allCompletedFilter);

                APIRequest newapiRequest = SDPAPIUtil.invokeListAPICall("request", completedAndNonViolatedListInfo, null, apiRequest.userId, false, false);
                JSONObject apiResultJson = newapiRequest.result.getResultJSON(EntityOperation.GET);
                JSONArray jsonArray = apiResultJson.getJSONArray("requests");

                JSONArray violatedAndCompletedData = new JSONArray();
                HashMap<Integer, Integer> violatedAndCompletedMap = new HashMap<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    String count = String.valueOf(obj.getLong("id:count"));
                    String label = String.valueOf(obj.getLong("completed_time:day"));
                    int t = Integer.parseInt(label);
                    violatedAndCompletedMap.put(t, Integer.parseInt(count));
                }

                GregorianCalendar dayStart = new GregorianCalendar();
                dayStart.setTimeInMillis(timeDiff);

                GregorianCalendar dayEnd = new GregorianCalendar();
                dayEnd.setTimeInMillis(timeDiff);
                for (int i = 0; i <= xDays; i++) {
                    if (i > 0) {
                        dayStart.add(GregorianCalendar.DATE, 1);
                        dayEnd.add(GregorianCalendar.DATE, 1);
                    }
                    dayStart.set(Calendar.HOUR_OF_DAY, 0);
                    dayStart.set(Calendar.MINUTE, 0);
                    dayStart.set(Calendar.SECOND, 0);
                    long startTime = dayStart.getTimeInMillis();

                    dayEnd.set(Calendar.HOUR_OF_DAY, 23);
                    dayEnd.set(Calendar.MINUTE, 59);
                    dayEnd.set(Calendar.SECOND, 59);
                    long endTime = dayEnd.getTimeInMillis();
                    String criteria = null;

                    int daynumber = dayStart.get(Calendar.DATE);
                    int monthnumber = dayStart.get(Calendar.MONTH);

                    // Criteria = [{"logical_operator": "and","field": "is_overdue","condition": "is","values": ["false"]},{"logical_operator": "and","field": "status","condition": "in","values": ["$(is_completed)"]},{"field":"completed_time","condition":"GTE","logical_operator":"and","value":"$(day_start)"},{"field":"completed_time","condition":"LT","logical_operator":"and","value":"$(day_end)"}]
                    if ((siteCriteriaAsString != null) && (!siteCriteriaAsString.equals(""))) {
                        criteria = "[" + siteCriteriaAsString + ",{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"false\"]},{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_completed)\"]},{\"field\":\"completed_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\"" + startTime + "\"},{\"field\":\"completed_time\",\"condition\":\"LT\",\"logical_operator\":\"and\",\"value\":\"" + endTime + "\"}]";
                    } else {
                        criteria = "[{\"logical_operator\": \"and\",\"field\": \"is_overdue\",\"condition\": \"is\",\"values\": [\"false\"]},{\"logical_operator\": \"and\",\"field\": \"status\",\"condition\": \"in\",\"values\": [\"$(is_completed)\"]},{\"field\":\"completed_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\"" + startTime + "\"},{\"field\":\"completed_time\",\"condition\":\"LT\",\"logical_operator\":\"and\",\"value\":\"" + endTime + "\"}]";
                    }

                    JSONObject data = new JSONObject();
                    int count = 0;
                    if (violatedAndCompletedMap.containsKey(daynumber)) {
                        count = violatedAndCompletedMap.get(daynumber);
                    }

                    data.put("label", String.valueOf(daynumber));
                    data.put("value", String.valueOf(count));
                    data.put("criteria", criteria);
                    data.put("filter_by", allCompletedFilter);
                    violatedAndCompletedData.put(data);
                }
                dataSet.put(new JSONObject().put("series_name", SDResourceBundle.getI18nMsg("sdp.dashboard.nonviolated.requests")).put("data", violatedAndCompletedData));
            }

            // The output has two series, hence is_single_series is false.
            widget.put("widget_name", widgetName);
            widget.put("entity_path", "requests");
            widget.put("is_single_series", false);
            widget.put("data_set", dataSet);

            response.setData(widget);
        } catch (Exception ex) {
            // On failure the exception is recorded in em and no widget data is set. A response is
            // still returned.
            ex.printStackTrace();
            em.addFailure(ex);
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        } finally {
            // If any message already on the request is not SUCCESS, those messages replace em. In
            // that case a caught exception in em is not added.
            if (apiRequest.er.getMessages() != null) {
                boolean hasFailure = false;
                List<EntityMessages> msgs = apiRequest.er.getMessages();
                for (EntityMessages msg : msgs)
                {
                    if (MessageType.SUCCESS != msg.getFinalStatus())
                    {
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
        return new APIResult(response);
    }

    /**
     * Single-series chart counting in-progress requests whose due_by_time falls between now and
     * now plus each of three configured minute ranges. The ranges all start at now, so they
     * overlap. A 120-minute bucket also includes the requests counted in a 60-minute bucket.
     */
    private APIResult getRequestsApprochingSLA(APIRequest apiRequest , String widgetName, boolean isTechnician) {
        JSONObject widget = new JSONObject();
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");
        JSONArray dataSet = new JSONArray();
        try {
            HashMap<String, String> requesterFilters = getRequesterFilterView();
            Long widgetID = apiRequest.entityId;

            JSONObject widgetPropertyObj = DashBoardUtil.getInstance().getWidgetPropertyValue(widgetID.toString());
            String range1=(String)widgetPropertyObj.get("Range1");
            String range2=(String)widgetPropertyObj.get("Range2");
            String range3=(String)widgetPropertyObj.get("Range3");

            // A missing or non-numeric range throws here. The catch below then returns the
            // response with no data.
            int R1 = Integer.parseInt(range1);
            int R2 = Integer.parseInt(range2);
            int R3 = Integer.parseInt(range3);

            // Each range must be 1..360 minutes. Out-of-range values fall back to 60, 120 or 180
            // respectively.
            if(R1<1 || R1>360){R1=60;}
            if(R2<1 || R2>360){R2=120;}
            if(R3<1 || R3>360){R3=180;}

            JSONObject overDueFilter = new JSONObject();
            overDueFilter.put("name", isTechnician ? "Overdue_System_Today" :requesterFilters.get("Overdue_System_Today") );

            // Values are Integer boxes and are unboxed by the cast when read back by "Range" + i.
            HashMap rangeMap = new HashMap<>();
            rangeMap.put("Range1",R1);
            rangeMap.put("Range2",R2);
            rangeMap.put("Range3",R3);

            {
                JSONObject approachingSLAListInfo = getListInfoForRequestWidgets(apiRequest);
                JSONArray approachingSLASearchCriteria = approachingSLAListInfo.optJSONArray("search_criteria");
                String siteCriteriaAsString = approachingSLAListInfo.optString("site_criteria_as_str");
                approachingSLAListInfo.remove("site_criteria_as_str");

                // One shared "now" is used for all three ranges, so every bucket starts at the
                // same instant.
                long start_time = System.currentTimeMillis(); // current time
                for (int i=1;i<=3;i++) {

                    // The string criteria restart from the site criteria on each range, so
                    // criteria from earlier ranges are not carried over.
                    String slaSearchCriteriaAsString = "" + siteCriteriaAsString; // new String
                    JSONObject slaListInfo = new JSONObject(approachingSLAListInfo);   // new JSONOBject
                    // A fresh array copied from the base criteria, so each range's due_by_time
                    // bounds do not pile up on top of earlier ones. The copied entries are the
                    // same JSONObject instances.
                    JSONArray slaSearchCriteria = new JSONArray(); // new JSONAray
                    if (approachingSLASearchCriteria.length() > 0) {
                        for (int j = 0; j < approachingSLASearchCriteria.length(); j++) {
                            slaSearchCriteria.put(approachingSLASearchCriteria.optJSONObject(j));
                        }
                    }


                    int range = (Integer) rangeMap.get("Range" + i); //range in Minutes
                    // Minutes to milliseconds, for example 60 * 60 * 1000 = 3,600,000. The largest
                    // allowed range, 360, gives 21,600,000, which fits in an int.
                    long end_time = start_time + (range * 60 * 1000); //milli seconds

                    JSONObject start_duebytime_crit = new JSONObject();
                    start_duebytime_crit.put("field", "due_by_time");
                    start_duebytime_crit.put("condition", "GTE");
                    start_duebytime_crit.put("value", start_time);
                    start_duebytime_crit.put("logical_operator", "and");
                    slaSearchCriteria.put(start_duebytime_crit);


                    // With no site criteria, the string starts with no leading comma. Every later
                    // append can then always add ",".
                    String separator = slaSearchCriteriaAsString.length() > 0 ? "," : "";
                    slaSearchCriteriaAsString = slaSearchCriteriaAsString + separator + start_duebytime_crit.toString();

                    JSONObject end_duebytime_crit = new JSONObject();
                    end_duebytime_crit.put("field", "due_by_time");
                    end_duebytime_crit.put("condition", "LT");
                    end_duebytime_crit.put("value", end_time);
                    end_duebytime_crit.put("logical_operator", "and");
                    slaSearchCriteria.put(end_duebytime_crit);

                    slaSearchCriteriaAsString = slaSearchCriteriaAsString + "," + end_duebytime_crit;
                    slaListInfo.put("search_criteria", slaSearchCriteria);

                    // Only requests whose status is in progress are counted.
                    JSONObject crit1 = new JSONObject();
                    crit1.put("field", "status.in_progress");
                    crit1.put("condition", "in");
                    crit1.put("value", "true");
                    crit1.put("logical_operator", "and");
                    slaSearchCriteria.put(crit1);

                    slaSearchCriteriaAsString = slaSearchCriteriaAsString + "," + crit1.toString();

                    // Requests whose status stops the timer are excluded.
                    JSONObject crit2 = new JSONObject();
                    crit2.put("field", "status.stop_timer");
                    crit2.put("condition", "is");
                    crit2.put("value", "false");
                    crit2.put("logical_operator", "and");
                    slaSearchCriteria.put(crit2);

                    slaSearchCriteriaAsString = slaSearchCriteriaAsString + "," + crit2.toString();
                    slaListInfo.put("search_criteria", slaSearchCriteria);
                    // A single row is enough, since only the total count is shown.
                    slaListInfo.put("row_count", "1");
                    slaListInfo.put("get_total_count", "true");

                    APIRequest newapiRequest = SDPAPIUtil.invokeListAPICall("request", slaListInfo, null, apiRequest.userId, false, false);
                    JSONObject apiResultJson = newapiRequest.result.getResultJSON(EntityOperation.GET);
                    JSONArray jsonArray = apiResultJson.getJSONArray("requests");
                    // The count is read from total_count on slaListInfo, not from the returned
                    // rows.
                    Long count = (Long) slaListInfo.get("total_count");
                    JSONObject dataObj1 =new JSONObject();
                    dataObj1.put("value", count);
                    // The label is the range in minutes followed by the localized unit, for
                    // example "60 mins".
                    dataObj1.put("label", range + " " + SDResourceBundle.getI18nMsg("common.mins"));
                    // The same criteria as the query, in string form, wrapped into a JSON array.
                    dataObj1.put("criteria", "["+slaSearchCriteriaAsString+"]");
                    dataObj1.put("filter_by", overDueFilter);
                    dataSet.put(dataObj1);
                }
            }

            widget.put("widget_name", widgetName);
            widget.put("entity_path", "requests");
            widget.put("is_single_series", true);
            widget.put("data_set", dataSet);

            response.setData(widget);
        } catch (Exception ex) {
            ex.printStackTrace();
            em.addFailure(ex);
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        } finally {
            if (apiRequest.er.getMessages() != null) {
                boolean hasFailure = false;
                List<EntityMessages> msgs = apiRequest.er.getMessages();
                for (EntityMessages msg : msgs)
                {
                    if (MessageType.SUCCESS != msg.getFinalStatus())
                    {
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
        return new APIResult(response);
    }



}
