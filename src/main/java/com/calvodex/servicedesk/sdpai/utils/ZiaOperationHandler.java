package com.calvodex.servicedesk.sdpai.utils;

import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;

/**
 * Trains models and queries predictions through the prediction kind of the action
 * ({@link ZiaInstanceFactory}).
 */
public class ZiaOperationHandler {

	private static ZiaOperationHandler instance = null;

	public static synchronized ZiaOperationHandler getInstance() {
		if (instance == null) {
			instance = new ZiaOperationHandler();
		}
		return instance;
	}

	/** Trains the action's model; returns the model id. */
	public String trainData(TrainingParameter trainingParameter) throws Exception {
		return handler(trainingParameter.getActionName()).trainData(trainingParameter);
	}

	public org.json.JSONObject queryData(QueryParameter queryParameter) throws Exception {
		return handler(queryParameter.getActionName()).queryData(queryParameter);
	}

	private ZiaInstanceHandler handler(String action) {
		ZiaInstanceHandler handler = ZiaInstanceFactory.getInstance(action);
		if (handler == null) {
			throw new IllegalArgumentException("No prediction for action " + action);
		}
		return handler;
	}
}
