/*
 * Builds {from, to} millisecond pairs for time-range criteria, either counted back from the
 * current time or passed through as given.
 */
package com.calvodex.servicedesk.sdpai.utils;

import java.util.Calendar;

/**
 * Time ranges of the AI queries as {from, to} epoch milliseconds for a BETWEEN criteria.
 */
public class AIDAOUtil {

	private static AIDAOUtil instance = null;

	public static synchronized AIDAOUtil getInstance() {
		if (instance == null) {
			instance = new AIDAOUtil();
		}
		return instance;
	}

	/**
	 * The last duration days, weeks, months or years (durationType, without case) up to now.
	 */
	public Long[] getDurationCriteria(Integer duration, String durationType) {
		Calendar from = Calendar.getInstance();
		long now = from.getTimeInMillis();
		int field;
		// durationType and duration must not be null, since trim and the unboxing at the add throw
		// otherwise. Unknown types count as days; for example (3, " Weeks") becomes "weeks", moves
		// back three weeks and gives {now minus 21 days, now}.
		switch (durationType.trim().toLowerCase()) {
			case "week":
			case "weeks":
				field = Calendar.WEEK_OF_YEAR;
				break;
			case "month":
			case "months":
				field = Calendar.MONTH;
				break;
			case "year":
			case "years":
				field = Calendar.YEAR;
				break;
			default:
				field = Calendar.DAY_OF_MONTH;
		}
		from.add(field, -duration);
		return new Long[]{from.getTimeInMillis(), now};
	}

	/**
	 * Returns the bounds unchanged, nulls included.
	 */
	public Long[] getDateCriteria(Long fromDate, Long toDate) {
		return new Long[]{fromDate, toDate};
	}
}
