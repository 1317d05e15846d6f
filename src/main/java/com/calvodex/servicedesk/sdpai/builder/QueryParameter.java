/*
 * Mutable holder for the inputs of a prediction query: the query text, action name, model ID,
 * algorithm, extra JSON data and an HTML-content flag. setActionName and setQueryString return
 * this so they can be chained; the other setters return nothing.
 */
package com.calvodex.servicedesk.sdpai.builder;

import org.json.JSONObject;

public class QueryParameter {

	String queryString = null;
	String actionName = null;
	/**
	 * Starts as an empty JSON object, so getQueryData is non-null until a caller sets null.
	 */
	JSONObject queryData = new JSONObject();
	/**
	 * Defaults to false rather than null, so unboxing the getter's result is safe unless a caller
	 * sets null.
	 */
	Boolean htmlContentFlag =false;

	public JSONObject getQueryData() {
		return queryData;
	}

	public void setQueryData(JSONObject queryData) {
		this.queryData = queryData;
	}

	public String getModelID() {
		return modelID;
	}

	public void setModelID(String modelID) {
		this.modelID = modelID;
	}

	String modelID = null;

	public String getActionName() {
		return actionName;
	}

	public QueryParameter setActionName(String actionName) {
		this.actionName = actionName;
		return this;
	}

	public String getQueryString() {
		return queryString;
	}

	public QueryParameter setQueryString(String queryString) {
		this.queryString = queryString;
		return this;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	private String algorithm = null;

	public Boolean getHtmlContentFlag() {
		return htmlContentFlag;
	}

	public void setHtmlContentFlag(Boolean htmlContentFlag) {
		this.htmlContentFlag = htmlContentFlag;
	}
}
