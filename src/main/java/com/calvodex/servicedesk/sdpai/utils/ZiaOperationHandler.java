/*
 * Dispatches training and queries to the prediction handler that ZiaInstanceFactory returns for
 * the action name, failing with IllegalArgumentException when there is none. Before a category or
 * template query given only as a sentence, it fills in the request module's active model, the
 * query algorithm and the sentence as the subject. The handler then sees it like a request-field
 * query.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.calvodex.sdpod.v3api.bean.ZIAModel;
import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.ZIAModelDAO;

import org.json.JSONObject;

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

	/**
	 * Category and template predictions query a request's fields on the module's active model, with
	 * its algorithm (as AIQueryUtil.doQuery hands them); a query given as a sentence (Test Zia) is
	 * asked as a request of that subject, and fails when the prediction has no model yet.
	 */
	public JSONObject queryData(QueryParameter queryParameter) throws Exception {
		String action = queryParameter.getActionName();
		// Only a query with no model id and with a query string is filled in, and only for these
		// two actions, matched without case; every other query goes to the handler as it came.
		if (queryParameter.getModelID() == null && queryParameter.getQueryString() != null
				&& ("categoryprediction".equalsIgnoreCase(action) || "templateprediction".equalsIgnoreCase(action))) {
			ZIAModel model = ZIAModelDAO.getInstance().getActiveModel("request", action);
			if (model == null) {
				// Returns a JSON with message FAILURE instead of throwing, and the handler is not
				// called.
				return new JSONObject().put("message", "FAILURE");
			}
			// These setters change the caller's own QueryParameter object.
			queryParameter.setModelID(model.getModelId());
			queryParameter.setAlgorithm(AIUtil.getAlgorithm("query", action));
			queryParameter.setQueryData(new JSONObject().put("subject", queryParameter.getQueryString()));
		}
		return handler(action).queryData(queryParameter);
	}

	private ZiaInstanceHandler handler(String action) {
		ZiaInstanceHandler handler = ZiaInstanceFactory.getInstance(action);
		if (handler == null) {
			throw new IllegalArgumentException("No prediction for action " + action);
		}
		return handler;
	}
}
