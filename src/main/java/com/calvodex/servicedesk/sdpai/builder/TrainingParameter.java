/*
 * Mutable bundle of everything one training run needs. It holds a record range and row count, the
 * user, the operation, positive and negative JSON samples, the module and job beans, corpus and
 * stop-word paths, the model, the algorithm, a data list and a custom dataset. Most setters return
 * this for chaining; setModelID, setAlgorithm, setDataList, setCustomDataset and setUpdateSchedule
 * return void and must be called as separate statements. Numeric fields start at zero, while JSON,
 * bean and list fields start as new empty instances rather than null.
 */
package com.calvodex.servicedesk.sdpai.builder;

import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.TrainingJob;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TrainingParameter {

	boolean isInitialTraining = false;

	public long getRowCount() {
		return rowCount;
	}

	public TrainingParameter setRowCount(long rowCount) {
		this.rowCount = rowCount;
		return this;
	}

	/**
	 * Counters default to 0L; nothing here checks that firstRecord is at most lastRecord or that
	 * rowCount matches the range.
	 */
	long rowCount = 0L;


	public long getFirstRecord() {
		return firstRecord;
	}

	public TrainingParameter setFirstRecord(long firstRecord) {
			this.firstRecord = firstRecord;
			return this;
	}
	long firstRecord = 0L;

	public long getLastRecord() {
		return lastRecord;
	}

	public TrainingParameter setLastRecord(long lastRecord) {
		this.lastRecord = lastRecord;
		return this;
	}

	long lastRecord=0L;

	public Long getUserID() {
		return userID;
	}

	public TrainingParameter setUserID(Long userID) {
		this.userID = userID;
		return this;
	}

	/**
	 * Boxed but defaults to 0L, so getUserID returns 0 rather than null when no user was set.
	 */
	Long userID=0L;

	public String getOperation() {
		return operation;
	}

	public TrainingParameter setOperation(String operation) {
		this.operation = operation;
		return this;
	}

	String operation=null;
	/**
	 * Both sample objects start empty, and the getters return these same instances, so changes a
	 * caller makes through them change this parameter.
	 */
	JSONObject positiveJSON = new JSONObject();
	JSONObject negativeJSON = new JSONObject();

	public AIModule getAimodule() {
		return aimodule;
	}

	public TrainingParameter setAimodule(AIModule aimodule) {
		this.aimodule = aimodule;
		return this;
	}

	/**
	 * A fresh AIModule and TrainingJob are created for every TrainingParameter, so the getters are
	 * non-null unless a setter is given null.
	 */
	AIModule aimodule = new AIModule();

	public TrainingJob getJob() {
		return job;
	}

	public TrainingParameter setJob(TrainingJob job) {
		this.job = job;
		return this;
	}

	TrainingJob job = new TrainingJob();

	public String getCorpusPath() {
		return corpusPath;
	}

	public TrainingParameter setCorpusPath(String corpusPath) {
		this.corpusPath = corpusPath;
		return this;
	}

	String corpusPath=null;

	public String getStopWordsPath() {
		return stopWordsPath;
	}

	public TrainingParameter setStopWordsPath(String stopWordsPath) {
		this.stopWordsPath = stopWordsPath;
		return this;
	}

	String stopWordsPath=null;

	public String getActionName() {
		return actionName;
	}

	public TrainingParameter setActionName(String actionName) {
		this.actionName = actionName;
		return this;
	}

	String actionName=null;

	public boolean isInitialTraining() {
		return isInitialTraining;
	}

	public TrainingParameter setInitialTraining(boolean initialTraining) {
		isInitialTraining = initialTraining;
		return this;
	}

	public JSONObject getPositiveJSON() {
		return positiveJSON;
	}

	public TrainingParameter setPositiveJSON(JSONObject positiveJSON) {
		this.positiveJSON = positiveJSON;
		return this;
	}

	public JSONObject getNegativeJSON() {
		return negativeJSON;
	}

	public TrainingParameter setNegativeJSON(JSONObject negativeJSON) {
		this.negativeJSON = negativeJSON;
		return this;
	}

	String modelID=null;

	public String getModelID() {
		return modelID;
	}

	public void setModelID(String modelID) {
		this.modelID = modelID;
	}

	private String algorithm = null;

	/**
	 * Raw List with no element type, so what it holds is set by the callers; getDataList returns
	 * the list itself, not a copy.
	 */
	private List dataList = new ArrayList();
	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public List getDataList() {
		return dataList;
	}

	public void setDataList(List dataList) {
		this.dataList = dataList;
	}
	private JSONObject customDataset = new JSONObject();
	public void setCustomDataset(JSONObject customDataset){
		this.customDataset = customDataset;
	}

	public JSONObject getCustomDataset() {
		return customDataset;
	}
	/**
	 * Plain boolean, false unless setUpdateSchedule(true) is called.
	 */
	private boolean updateSchedule = false;

	public void setUpdateSchedule(boolean updateSchedule) {
		this.updateSchedule = updateSchedule;
	}

	public boolean isUpdateSchedule() {
		return updateSchedule;
	}
}
