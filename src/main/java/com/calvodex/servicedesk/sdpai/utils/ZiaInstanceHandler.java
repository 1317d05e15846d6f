/*
 * Contract of one prediction kind: train from the given parameters, returning a text result, and
 * answer a query with a JSON result. ZiaOperationHandler picks the implementation by action name.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;

import org.json.JSONObject;

/**
 * An AI prediction kind (approval, reopen, category, template): trains its model and answers
 * queries with a prediction.
 */
public interface ZiaInstanceHandler {

	public String trainData(TrainingParameter trainingParameter) throws Exception;

	public JSONObject queryData(QueryParameter queryParameter) throws Exception;
}
