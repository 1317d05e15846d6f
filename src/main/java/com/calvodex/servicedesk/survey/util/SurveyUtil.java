package com.calvodex.servicedesk.survey.util;

/**
 * Surveys: definitions, translations, sending and responses.
 */
public class SurveyUtil {

	private static SurveyUtil instance = null;

	public static synchronized SurveyUtil getInstance() {
		if (instance == null) {
			instance = new SurveyUtil();
		}
		return instance;
	}
}
