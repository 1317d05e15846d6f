/*
 * Serves the timesheet entity in the v3 API on top of the default entity handler. Creation widens
 * the given dates to whole days, validates them, stores the sheet through TimesheetUtil and then
 * re-reads it through a nested GET call, so the response has the same shape as a fetch. Reads join
 * each sheet's timecards with their per-day details and types, and convertToJSON turns the detail
 * rows into hours and minutes per day offset under each timecard. Access is narrowed in two
 * places: query scoping limits results to sheets the user owns or approves unless they hold the
 * ViewTimesheet role, and per-record authorization adds a check on the specific timesheet.
 * Convenience update actions go to a helper before the default operation handling is used.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.timesheet.TimesheetConvenienceOpUtil;
import com.calvodex.sdpod.v3api.utils.timesheet.TimesheetConvenienceOperations;
import com.calvodex.servicedesk.utils.TimesheetUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Calendar;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimesheetEntityHandler extends DefaultEntityHandler {
	private static Logger logger = Logger.getLogger(TimesheetEntityHandler.class.getName());

	public TimesheetEntityHandler(Entity entity) {
		super(entity);
	}

	@Override
	public EntityBeanObject get(Long timesheetId) throws Exception {
		// Runs before the default read, so anything it does for unsubmitted timesheets takes
		// effect before the record is fetched.
		TimesheetUtil.getInstance().handleGetForUnsubmittedTimesheets(timesheetId);
		return super.get(timesheetId);
	}

	@Override
	public void add(APIRequest apiRequest) {
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("timesheet");
		JSONObject inputData = apiRequest.inputData.getInputJSON();
		if (inputData != null && inputData.has("timesheet")) {
			JSONObject timesheetData = inputData.getJSONObject("timesheet");
			if (timesheetData.has("start_date") && timesheetData.has("end_date")) {
				try {
					// The values are read through toString, so numbers and numeric strings both
					// parse. Anything else throws NumberFormatException, which the catch below
					// turns into a failure message.
					Long startDate = Long.valueOf(timesheetData.getJSONObject("start_date").get("value").toString());
					Long endDate = Long.valueOf(timesheetData.getJSONObject("end_date").get("value").toString());
					Calendar startTime = TimesheetUtil.getCalendarInstance();
					Calendar endTime = TimesheetUtil.getCalendarInstance();
					// start of the first day
					startTime.setTimeInMillis(startDate);
					// Widens the range to whole days in the calendar's time zone. For example, a
					// start of 14:30 becomes 00:00:00.000 of that day, and an end of 09:00 becomes
					// 23:59:59.999 of its day, so both days are fully included.
					startTime.set(Calendar.HOUR_OF_DAY, 0);
					startTime.set(Calendar.MINUTE, 0);
					startTime.set(Calendar.SECOND, 0);
					startTime.set(Calendar.MILLISECOND, 0);
					startDate = startTime.getTimeInMillis();

					// end of the last day
					endTime.setTimeInMillis(endDate);
					endTime.set(Calendar.HOUR_OF_DAY, 23);
					endTime.set(Calendar.MINUTE, 59);
					endTime.set(Calendar.SECOND, 59);
					endTime.set(Calendar.MILLISECOND, 999);
					endDate = endTime.getTimeInMillis();

					// A null result means the range is valid; otherwise the returned message key
					// is reported as a failure. Validation receives the adjusted Calendars, not
					// the long values.
					String errorMsg = TimesheetUtil.getInstance().validateCreateTimesheet(startTime, endTime);
					if (errorMsg == null) {
						er.setData(handleAddTimesheet(startDate, endDate));
						em.addLocalizedSuccessMessage("sdp.msp.api.v3.timesheet.create.successmsg");
					}
					else {
						em.addLocalizedMesasge(MessageType.FAILED, errorMsg);
					}
				} catch (Exception ex) {
					em.addFailure(ex);
					logger.log(Level.SEVERE, ex.getMessage(), ex);
				} finally {
					// The finally block attaches the messages on both the success path and the
					// exception path.
					er.addMessages(em);
				}
			}
			else {
				em.addLocalizedMesasge(MessageType.FAILED, "sdp.api.errormessage.inputdata.entitykeynotfound");
				er.addMessages(em);
			}
		}
		else {
			em.addLocalizedMesasge(MessageType.FAILED, "sdp.api.errormessage.inputdata.entitykeynotfound");
			er.addMessages(em);
		}
		apiRequest.er = er;
	}

	public JSONObject handleAddTimesheet(Long startDate, Long endDate) throws Exception {
		// The stored id is fed into a nested GET, so the created sheet is returned with the same
		// joins and conversion as a normal fetch. An empty object is used when that call yields no
		// data.
		Long timesheetId = TimesheetUtil.getInstance().addOrUpdateTimesheet(startDate, endDate);
		APIRequest newRequest = SDPAPIUtil.invokeAPICall("timesheet", timesheetId, EntityOperation.GET, null, null, true, null);
		JSONObject result = newRequest.er.getData() != null ? (JSONObject) newRequest.er.getData() : new JSONObject();
		return result;
	}

	@Override
	public SelectQuery getSelectQueryForEntityGet(Long entityId) throws Exception {
		APIContext.getAPIRequest();
		SelectQuery sql = super.getSelectQueryForEntityGet(entityId);
		// Links Timesheet to Timecard by TIMESHEETID, Timecard to TimecardDetails on their shared
		// ID, and Timecard to TimecardType by TYPEID. convertToJSON relies on the detail rows this
		// adds to the DataObject.
		sql.addJoin(new Join("Timesheet", "Timecard", new String[] { "ID" }, new String[] { "TIMESHEETID" }, 1));
		sql.addJoin(new Join("Timecard", "TimecardDetails", new String[] { "ID" }, new String[] { "ID" }, 1));
		sql.addJoin(new Join("Timecard", "TimecardType", new String[] { "TYPEID" }, new String[] { "ID" }, 1));
		sql.addSelectColumn(Column.getColumn("TimecardDetails", "*"));
		sql.addSelectColumn(Column.getColumn("TimecardType", "*"));
		return sql;
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewTimesheet")) {
			// addTechnicianCrit sets the criteria on the same query object the caller passed in;
			// the reassignment only rebinds the local variable.
			query = addTechnicianCrit(query);
		}
	}

	private SelectQuery addTechnicianCrit(SelectQuery query) throws Exception {
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		Criteria crit = new Criteria(Column.getColumn("Timesheet", "TECHNICIANID"), userId, 0);
		// A sheet matches when the user is its technician or its approver. Any existing criteria
		// are ANDed in, so earlier filters still apply.
		crit = crit.or(new Criteria(Column.getColumn("Timesheet", "APPROVERID"), userId, 0));
		Criteria oldCrit = query.getCriteria();
		if (oldCrit != null) {
			crit = oldCrit.and(crit);
		}
		query.setCriteria(crit);
		return query;
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		APIResult result = null;
		String convenienceOperationName = apiRequest.convenienceOperationName;
		try {
			// A null result here means the request is not a convenience action, and default
			// handling takes over.
			TimesheetConvenienceOperations timesheetConvenienceOperation = TimesheetConvenienceOperations.getOperation(convenienceOperationName, apiRequest.operation);
			if (timesheetConvenienceOperation != null) {
				result = handleTimesheetConvenienceOperation(timesheetConvenienceOperation, apiRequest);
			}
			else {
				result = super.handleOperation(apiRequest);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			// SDPAPIException passes through unchanged; any other exception is reported as code
			// 4004.
			if (e instanceof SDPAPIException) {
				throw e;
			}
			throw new SDPAPIException(4004);
		}
		// A null result, such as from an unmatched convenience action, leaves apiRequest.er as it
		// was.
		if (result != null) {
			apiRequest.er = result.er;
		}
		return result;
	}

	public APIResult handleTimesheetConvenienceOperation(TimesheetConvenienceOperations timesheetConvenienceOperation, APIRequest apiRequest) throws SDPAPIException, Exception {
		Long timeSheetId = apiRequest.entityId;
		try {
			EntityOperation entityOperation = apiRequest.operation;
			logger.log(Level.FINE, "entityOperation->", entityOperation);
			logger.log(Level.FINE, "timesheetConvenienceOperation->", timesheetConvenienceOperation);
			// Dispatch happens only for UPDATE with one of the listed actions; every other
			// combination returns null.
			switch (entityOperation) {
				case UPDATE: {
					switch (timesheetConvenienceOperation) {
						case REJECT: {
							return TimesheetConvenienceOpUtil.getInstance().rejectTimesheet(apiRequest);
						}
						case RECALL: {
							return TimesheetConvenienceOpUtil.getInstance().recallTimesheet(apiRequest);
						}
						case APPROVE: {
							return TimesheetConvenienceOpUtil.getInstance().approveTimesheet(apiRequest);
						}
						case SUBMIT: {
							return TimesheetConvenienceOpUtil.getInstance().submitTimesheet(apiRequest);
						}
						case REFRESH: {
							APIResult result = TimesheetConvenienceOpUtil.getInstance().refreshTimesheet(apiRequest);
							return result;
						}
						default: {
							return null;
						}
					}
				}
				default: {
					return null;
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			// Every exception from the helpers, including SDPAPIException, is rethrown as code
			// 4004.
			throw new SDPAPIException(4004);
		}
	}

	@Override
	public EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
		// Detail rows are present only when the query included the timecard joins added for
		// single-entity GETs.
		if (dobj.containsTable("TimecardDetails")) {
			Field timecardField = apiRequest.entity.getFieldByName("timecards");
			JSONArray timeCards = bean.getJSONArray(timecardField);
			for (int i = 0; i < timeCards.length(); i++) {
				JSONObject timeCard = timeCards.getJSONObject(i);
				Long timeCardId = Long.valueOf(timeCard.getString("id"));
				Criteria crit = crit = new Criteria(Column.getColumn("Timecard", "ID"), timeCardId, 0);
				Iterator detailsRows = dobj.getRows("TimecardDetails", crit);
				JSONArray timeCardDetailsArray = new JSONArray();
				while (detailsRows.hasNext()) {
					Row detailRow = (Row) detailsRows.next();
					JSONObject detailsObj = new JSONObject();
					Long totalTime = (Long) detailRow.get("TOTALTIME");
					Integer dayOffset = (Integer) detailRow.get("DAYOFFSET");
					// TOTALTIME is in milliseconds. For example, 5,400,000 gives 1 hour and
					// (5,400,000 / 60,000) % 60 = 30 minutes. The modulo keeps the full hours from
					// being counted again in the minutes, and leftover seconds are dropped.
					Long hours = totalTime / 3600000L;
					Long minutes = (totalTime / 60000L) % 60L;
					detailsObj.put("hours", hours);
					detailsObj.put("minutes", minutes);
					detailsObj.put("dayoffset", dayOffset);
					timeCardDetailsArray.put(detailsObj);
				}
				timeCard.put("timecard_details", timeCardDetailsArray);
				dobj.getRow("TimecardType", crit);
				String entityType = null;
				// The enriched object is written back at the same index before the whole array
				// replaces the bean's timecards.
				timeCards.put(i, timeCard);
			}
			bean.put("timecards", timeCards);
		}
		return bean;
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info,JSONArray definedRoles,EntityBeanObject eob,APIRequest apiRequest) throws Exception
	{
		// The default role check runs first. When it passes and the request names a timesheet, the
		// per-sheet check alone decides the result; otherwise the default result stands.
		Boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest); 
		if(isAuthorized) {
			Long timesheetId = apiRequest.entityId;
			if(timesheetId!=null) {
				return TimesheetUtil.getInstance().isUserAllowedToViewTimesheet(timesheetId);
			}
		}
		return isAuthorized;
	}
}
