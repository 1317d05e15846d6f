package com.calvodex.sdpod.v3api.utils;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.dashboard.util.DashBoardUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds dashboard widget payloads of OLA-related request counts. Each method catches its own
 * exceptions and reports them as response messages, so a failed widget still returns an APIResult.
 */
public class WidgetConvenienceOpUtil
{
	private static Logger logger = Logger.getLogger(WidgetConvenienceOpUtil.class.getName());

	/**
	 * Counts requests with an OLA due time inside three windows that start now. Window lengths
	 * come from the widget properties Range1..Range3, in minutes.
	 */
	private APIResult getRequestsApproachingOLA(APIRequest apiRequest, String widgetName)
	{
		JSONObject widget = new JSONObject();
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");
		JSONArray dataSet = new JSONArray();
		try
		{
			Long widgetID = apiRequest.entityId;
			JSONObject widgetPropertyObj = DashBoardUtil.getInstance().getWidgetPropertyValue(widgetID.toString());
			String range1 = (String) widgetPropertyObj.get("Range1");
			String range2 = (String) widgetPropertyObj.get("Range2");
			String range3 = (String) widgetPropertyObj.get("Range3");
			// A non-numeric or missing range throws here and fails the whole widget. Only numeric
			// values outside 1..360 fall back to a default.
			int R1 = Integer.parseInt(range1);
			int R2 = Integer.parseInt(range2);
			int R3 = Integer.parseInt(range3);
			// Each range must be 1..360 minutes, otherwise it becomes 60, 120 or 180. For example,
			// "0" or "400" in Range1 becomes 60.
			if (!(R1 >= 1 && R1 <= 360))
			{
				R1 = 60;
			}
			if (!(R2 >= 1 && R2 <= 360))
			{
				R2 = 120;
			}
			if (!(R3 >= 1 && R3 <= 360))
			{
				R3 = 180;
			}
			JSONObject olaOverDueFilter = new JSONObject();
			olaOverDueFilter.put("name", "OLA_Overdue_System_Today");
			// Keyed as "Range" + i so the loop below can look up window i by name.
			HashMap rangeMap = new HashMap();
			rangeMap.put("Range1", R1);
			rangeMap.put("Range2", R2);
			rangeMap.put("Range3", R3);
			JSONObject olaApproachingViolationListInfo = getListInfoForRequestWidgets(apiRequest);

			JSONArray olaApproachingViolationSearchCriteria = olaApproachingViolationListInfo.optJSONArray("search_criteria");
			String siteCriteriaAsString = olaApproachingViolationListInfo.optString("site_criteria_as_str");
			// Taken out before the list call so it is not sent as a list parameter. It is only
			// spliced into the drill-down criteria strings.
			olaApproachingViolationListInfo.remove("site_criteria_as_str");
			// All three windows share this start, so they overlap as [now, now+R). With R1 < R2 <
			// R3 the counts are cumulative, not disjoint.
			long start_time = System.currentTimeMillis();
			for (int i = 1; i <= 3; i++)
			{
				JSONObject olaListInfo = new JSONObject(olaApproachingViolationListInfo);
				// A new array per window, so the due-time bounds added for one window are not
				// carried into the next.
				JSONArray olaSearchCriteria = new JSONArray();
				if (olaApproachingViolationSearchCriteria.length() > 0)
				{

					for (int j = 0; j < olaApproachingViolationSearchCriteria.length(); j++)
					{
						olaSearchCriteria.put(olaApproachingViolationSearchCriteria.optJSONObject(j));
					}
				}
				int range = (Integer) rangeMap.get("Range" + i);
				// Example: range 60 gives 60 * 60 * 1000 = 3,600,000 ms after start. The largest
				// allowed range, 360, gives 21,600,000, which fits in int arithmetic.
				long end_time = start_time + (range * 60 * 1000);
				JSONObject start_duebytime_crit = new JSONObject();
				start_duebytime_crit.put("field", "ola_due_by_time");
				start_duebytime_crit.put("condition", "GTE");
				start_duebytime_crit.put("value", start_time);
				start_duebytime_crit.put("logical_operator", "and");
				olaSearchCriteria.put(start_duebytime_crit);
				JSONObject end_duebytime_crit = new JSONObject();
				end_duebytime_crit.put("field", "ola_due_by_time");
				end_duebytime_crit.put("condition", "LT");
				end_duebytime_crit.put("value", end_time);
				end_duebytime_crit.put("logical_operator", "and");
				olaSearchCriteria.put(end_duebytime_crit);
				olaListInfo.put("search_criteria", olaSearchCriteria);

				olaListInfo.put("row_count", "1"); // only the total count is read, so one row is enough
				olaListInfo.put("get_total_count", "true");
				olaListInfo.put("filter_by", olaOverDueFilter);
				APIRequest newapiRequest = SDPAPIUtil.invokeListAPICall("request", olaListInfo, null, apiRequest.userId, false, false);
				JSONObject apiResultJson = newapiRequest.result.getResultJSON(EntityOperation.GET);
				apiResultJson.getJSONArray("requests");
				// total_count is read back from the list info passed to the call, not from the
				// result JSON.
				Long count = (Long) olaListInfo.get("total_count");
				String criteria = olaSearchCriteria.toString();
				JSONObject dataObj1 = new JSONObject();
				dataObj1.put("value", count);
				dataObj1.put("label", range + " " + SDResourceBundle.getI18nMsg("common.mins"));
				// The drill-down criteria are rebuilt as text so the site criteria can be spliced
				// in. The site string must be one or more comma-joined JSON objects, and the times
				// are written as quoted strings.
				if (siteCriteriaAsString != null && !siteCriteriaAsString.equals(""))
				{
					criteria = "[" + siteCriteriaAsString + ",{\"field\":\"ola_due_by_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\"" + start_time + "\"},{\"field\":\"ola_due_by_time\",\"condition\":\"LT\",\"logical_operator\":\"and\",\"value\":\"" + end_time + "\"}]";
				}
				else
				{
					criteria = "[{\"field\":\"ola_due_by_time\",\"condition\":\"GTE\",\"logical_operator\":\"and\",\"value\":\"" + start_time + "\"},{\"field\":\"ola_due_by_time\",\"condition\":\"LT\",\"logical_operator\":\"and\",\"value\":\"" + end_time + "\"}]";
				}
				dataObj1.put("criteria", criteria);
				dataObj1.put("filter_by", olaOverDueFilter);
				dataSet.put(dataObj1);
			}
			widget.put("widget_name", widgetName);
			widget.put("entity_path", "requests");
			widget.put("is_single_series", true);
			widget.put("data_set", dataSet);
			response.setData(widget);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			em.addFailure(ex);
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
		finally
		{
			// A non-success message already on the incoming request takes precedence. In that case
			// em, including any failure caught above, is not added.
			if (apiRequest.er.getMessages() != null)
			{
				boolean hasFailure = false;
				List<EntityMessages> msgs = apiRequest.er.getMessages();
				for (EntityMessages msg : msgs)
				{
					if (!MessageType.SUCCESS.equals(msg.getFinalStatus()))
					{
						hasFailure = true;
					}
				}
				if (hasFailure)
				{
					response.addMessages(apiRequest.er.getMessages());
				}
				else
				{
					response.addMessages(em);
				}
			}
			else
			{
				response.addMessages(em);
			}
		}
		return new APIResult(response);
	}

	/**
	 * Returns two series over open requests created in the last TIME_PERIOD months: the count
	 * whose OLA status is Violated, and the total across all OLA statuses.
	 */
	private APIResult getOLAViolatedRequests(APIRequest apiRequest, String widgetName)
	{
		JSONObject widget = new JSONObject();
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");
		JSONArray dataSet = new JSONArray();

		try
		{			
			JSONObject olaViolatedListInfo = getListInfoForRequestWidgets(apiRequest);

			JSONArray createdAndNonViolatedSearchCriteria = olaViolatedListInfo.optJSONArray("search_criteria");
			String siteCriteriaAsString = olaViolatedListInfo.optString("site_criteria_as_str");
			olaViolatedListInfo.remove("site_criteria_as_str");
			JSONArray group_by = new JSONArray();
			group_by.put("ola_status");
			olaViolatedListInfo.put("group_by", group_by);
			JSONObject openFilter = new JSONObject();
			openFilter.put("name", "Open_System");
			olaViolatedListInfo.put("filter_by", openFilter);
			// Defaults to 12 months when the config is absent. A non-numeric value throws and is
			// reported as a failure.
			Integer time_period = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("TIME_PERIOD", "OLA_VIOLATED_REQUESTS", "12"));
			java.util.Calendar calendar = Calendar.getInstance();
			// Example: with 12, only requests created after this moment one year ago are counted.
			calendar.add(Calendar.MONTH, -time_period);
			JSONObject dateCriteria = new JSONObject();
			dateCriteria.put("field", "created_time");
			dateCriteria.put("condition", "gt");
			dateCriteria.put("value", calendar.getTimeInMillis());
			dateCriteria.put("logical_operator", "and");
			
			createdAndNonViolatedSearchCriteria.put(dateCriteria);
			
			olaViolatedListInfo.put("search_criteria", createdAndNonViolatedSearchCriteria);
			APIRequest newapiRequest = SDPAPIUtil.invokeListAPICall("request", olaViolatedListInfo, null, apiRequest.userId, false, false);
			
			JSONObject apiResultJson = newapiRequest.result.getResultJSON(EntityOperation.GET);
			JSONArray jsonArray = apiResultJson.getJSONArray("requests");
			
			JSONArray olaViolatedSeriesData = new JSONArray();
			JSONObject olaViolatedData = new JSONObject();
			// The grouped rows carry ola_status as an id, so the Violated status is matched by its
			// id rather than by name.
			Long olaViolatedStatusId = HdServiceDeskUtil.getInstance().getOLAStatusId("Violated");
			String violatedCriteria = null, openCriteria = null;
			int total_count = 0, olaViolatedCount = 0;

			if ((jsonArray != null) && (!jsonArray.isEmpty()))
			{

				for (int i = 0; i < jsonArray.length(); i++)
				{
					JSONObject obj = jsonArray.getJSONObject(i);
					String count = String.valueOf(obj.getLong("id:count"));
					// Every ola_status group adds to the Open total, including the Violated group.
					total_count += Integer.parseInt(count);
					String ola_status = obj.optString("ola_status");
					if (ola_status != null && ola_status.equals(olaViolatedStatusId.toString()))
					{
						olaViolatedCount = Integer.parseInt(count);
					}
				}
			}
			// Drill-down criteria are attached only when there is something to show. They use the
			// $(OLA_TIMER) placeholder instead of the cutoff computed above.
			if (olaViolatedCount > 0)
			{
				if (siteCriteriaAsString != null && (!siteCriteriaAsString.equals("")))
				{
					violatedCriteria = "[" + siteCriteriaAsString + ",{\"logical_operator\": \"and\",\"field\": \"ola_status\",\"condition\": \"is\",\"value\": \"" + olaViolatedStatusId + "\"},{\"logical_operator\": \"and\",\"field\": \"created_time\",\"condition\": \"gt\",\"values\": [\"$(OLA_TIMER)\"]}]";
				}
				else
				{
					violatedCriteria = "[{\"logical_operator\": \"and\",\"field\": \"ola_status\",\"condition\": \"is\",\"value\": \"" + olaViolatedStatusId + "\"},{\"logical_operator\": \"and\",\"field\": \"created_time\",\"condition\": \"gt\",\"values\": [\"$(OLA_TIMER)\"]}]";
				}
				olaViolatedData.put("criteria", violatedCriteria);
			}
			olaViolatedData.put("label", SDResourceBundle.getI18nMsg("request.olaviolated"));
			olaViolatedData.put("value", olaViolatedCount);
			olaViolatedData.put("filter_by", openFilter);
			olaViolatedSeriesData.put(olaViolatedData);

			JSONObject data1 = new JSONObject();
			data1.put("series_name", "OLA violated");
			data1.put("data", olaViolatedSeriesData);
			dataSet.put(data1);
			
			JSONObject openData = new JSONObject();
			if (total_count > 0)
			{
				if (siteCriteriaAsString != null && (!siteCriteriaAsString.equals("")))
				{
					openCriteria = "[" + siteCriteriaAsString + ",{\"logical_operator\": \"and\",\"field\": \"created_time\",\"condition\": \"gt\",\"values\": [\"$(OLA_TIMER)\"]}]";
				}
				else
				{
					openCriteria = "[{\"logical_operator\": \"and\",\"field\": \"created_time\",\"condition\": \"gt\",\"values\": [\"$(OLA_TIMER)\"]}]";
				}
				openData.put("criteria", openCriteria);
			}
			JSONArray openSeriesData = new JSONArray();
			openData.put("label", "Open");
			openData.put("value", total_count);
			openData.put("filter_by", openFilter);
			openSeriesData.put(openData);

			JSONObject data2 = new JSONObject();
			data2.put("series_name", "Open");
			data2.put("data", openSeriesData);
			dataSet.put(data2);
			widget.put("widget_name", widgetName);
			widget.put("entity_path", "requests");
			widget.put("is_single_series", false);
			widget.put("data_set", dataSet);
			response.setData(widget);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			em.addFailure(ex);
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
		finally
		{
			// Same message precedence as in the approaching-OLA widget.
			if (apiRequest.er.getMessages() != null)
			{
				boolean hasFailure = false;
				List<EntityMessages> msgs = apiRequest.er.getMessages();
				for (EntityMessages msg : msgs)
				{
					if (!MessageType.SUCCESS.equals(msg.getFinalStatus()))
					{
						hasFailure = true;
					}
				}
				if (hasFailure)
				{
					response.addMessages(apiRequest.er.getMessages());
				}
				else
				{
					response.addMessages(em);
				}
			}
			else
			{
				response.addMessages(em);
			}
		}
		return new APIResult(response);
	}

	/**
	 * Returns one bar per OLA group holding overdue requests that have an OLA group violation,
	 * with a drill-down criteria for each group.
	 */
	private APIResult getOLAViolationByGroup(APIRequest apiRequest, String widgetName)
	{
		JSONObject widget = new JSONObject();
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("widget");
		JSONArray dataSet = new JSONArray();

		try
		{
			// Uses the overload that also takes the widget name.
			JSONObject olaViolatedListInfo = getListInfoForRequestWidgets(apiRequest, widgetName);
			/**
			 * Need to add a criteria for ola_group_violation is true to get ola
			 * group violation count
			 */
			JSONArray createdAndNonViolatedSearchCriteria = olaViolatedListInfo.optJSONArray("search_criteria");
			JSONObject violationCriteria = new JSONObject();
			violationCriteria.put("field", "ola_group_violation");
			violationCriteria.put("value", "true");
			violationCriteria.put("condition", "is");
			violationCriteria.put("logical_operator", "and");
			
			createdAndNonViolatedSearchCriteria.put(violationCriteria);
			
			String siteCriteriaAsString = olaViolatedListInfo.optString("site_criteria_as_str");
			olaViolatedListInfo.remove("site_criteria_as_str");
			JSONArray group_by = new JSONArray();
			group_by.put("ola_group.name");
			olaViolatedListInfo.put("group_by", group_by);
			JSONObject olaOverDueFilter = new JSONObject();
			// Uses OLA_Overdue_System, not the _Today filter used by the approaching-OLA widget.
			olaOverDueFilter.put("name", "OLA_Overdue_System");
			
			olaViolatedListInfo.put("filter_by", olaOverDueFilter);
			APIRequest newapiRequest = SDPAPIUtil.invokeListAPICall("request", olaViolatedListInfo, null, apiRequest.userId, false, false);
			JSONObject apiResultJson = newapiRequest.result.getResultJSON(EntityOperation.GET);
			JSONArray jsonArray = apiResultJson.getJSONArray("requests");

			if ((jsonArray != null) && (!jsonArray.isEmpty()))
			{
				for (int i = 0; i < jsonArray.length(); i++)
				{
					JSONObject dataObj = new JSONObject();
					String criteria = null;
					JSONObject obj = jsonArray.getJSONObject(i);
					String count = String.valueOf(obj.getLong("id:count"));
					String groupName = obj.optString("ola_group.name");
					if (groupName != null)
					{
						dataObj.put("label", groupName);
						if (siteCriteriaAsString != null && (!siteCriteriaAsString.equals("")))
						{
							// JSONObject.quote escapes the group name, so quotes or backslashes in
							// it keep the criteria valid JSON.
							criteria = "[" + siteCriteriaAsString + ",{\"field\": \"ola_group.name\",\"condition\": \"in\", \"values\": [" + JSONObject.quote(groupName) + "],\"logical_operator\": \"and\"},{\"field\": \"ola_group_violation\",\"condition\": \"is\", \"values\": [\"true\"],\"logical_operator\": \"and\"}]";
						}
						else
						{
							criteria = "[{\"field\": \"ola_group.name\",\"condition\": \"in\", \"values\": [" + JSONObject.quote(groupName) + "],\"logical_operator\": \"and\"},{\"field\": \"ola_group_violation\",\"condition\": \"is\", \"values\": [\"true\"],\"logical_operator\": \"and\"}]";
						}
					}
					dataObj.put("value", count);
					dataObj.put("criteria", criteria);
					dataObj.put("filter_by", olaOverDueFilter);
					dataSet.put(dataObj);
				}
			}
			widget.put("widget_name", widgetName);
			widget.put("entity_path", "requests");
			widget.put("is_single_series", true);
			widget.put("data_set", dataSet);
			response.setData(widget);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			em.addFailure(ex);
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
		finally
		{
			// Same message precedence as in the other widgets.
			if (apiRequest.er.getMessages() != null)
			{
				boolean hasFailure = false;
				List<EntityMessages> msgs = apiRequest.er.getMessages();
				for (EntityMessages msg : msgs)
				{
					if (!MessageType.SUCCESS.equals(msg.getFinalStatus()))
					{
						hasFailure = true;
					}
				}
				if (hasFailure)
				{
					response.addMessages(apiRequest.er.getMessages());
				}
				else
				{
					response.addMessages(em);
				}
			}
			else
			{
				response.addMessages(em);
			}
		}
		return new APIResult(response);
	}
}
