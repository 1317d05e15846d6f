/*
 * Carries the values of an AI model operation between callers. Each field starts null and stays
 * null until it is set, and every setter returns the same object so that calls can be chained,
 * e.g. new ModelParameter().setModuleId(3L).setOperation("create"). No setter checks or converts
 * its value, so a missing value reaches the reader as null.
 */
package com.calvodex.servicedesk.sdpai.builder;

/**
 * Parameters of an AI model record to create or update: the AI module, the model id of the engine, the
 * user, the training it came from, the operation (create/update), the action and the algorithm.
 */
public class ModelParameter {

	/**
	 * The module, user and training are Long ids, while the model id is kept as a String.
	 */
	private Long moduleId = null;
	private String modelId = null;
	private Long userId = null;
	private Long trainingId = null;
	private String operation = null;
	private String actionName = null;
	private String algorithm = null;

	public Long getModuleId() {
		return moduleId;
	}

	public ModelParameter setModuleId(Long moduleId) {
		this.moduleId = moduleId;
		return this;
	}

	public String getModelId() {
		return modelId;
	}

	public ModelParameter setModelId(String modelId) {
		this.modelId = modelId;
		return this;
	}

	public Long getUserId() {
		return userId;
	}

	public ModelParameter setUserId(Long userId) {
		this.userId = userId;
		return this;
	}

	public Long getTrainingId() {
		return trainingId;
	}

	public ModelParameter setTrainingId(Long trainingId) {
		this.trainingId = trainingId;
		return this;
	}

	public String getOperation() {
		return operation;
	}

	public ModelParameter setOperation(String operation) {
		this.operation = operation;
		return this;
	}

	public String getActionName() {
		return actionName;
	}

	public ModelParameter setActionName(String actionName) {
		this.actionName = actionName;
		return this;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public ModelParameter setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
		return this;
	}
}
