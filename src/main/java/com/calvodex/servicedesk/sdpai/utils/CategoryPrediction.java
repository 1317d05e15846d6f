/*
 * Category prediction handler with one lazily created shared instance. trainData fetches the
 * training job, records a training history entry, trains through train and then stores the model
 * through ZIAModelDAO, marking the history COMPLETED or FAILED; the dataset file is deleted
 * afterwards in every case. queryData sends one query text to either the fasttext or the wvcsnlp
 * algorithm, chosen by the algorithm name, and turns the reply into a JSON object whose message is
 * SUCCESS with a prediction, or FAILURE.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.TrainingDetail;
import com.calvodex.sdpod.v3api.bean.TrainingJob;
import com.calvodex.servicedesk.sdpai.builder.ModelParameter;
import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.ZIAModelDAO;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zlabs.ml.algo.clustering.WVCS.WVCSData;
import com.zlabs.ml.algo.clustering.wvcsnlp.WVCSNLPParameters;
import com.zlabs.ml.nlp.fasttext.FasttextParameters;
import com.zlabs.ml.wrapper.api.Method;
import com.zlabs.ml.wrapper.api.ModelKey;
import com.zlabs.ml.wrapper.api.Storage;
import com.zlabs.ml.wrapper.api.algorithm.Algorithm;
import com.zlabs.ml.wrapper.api.data.SimpleTextData;
import com.zlabs.ml.wrapper.api.query.Query;
import com.zlabs.ml.wrapper.api.query.QueryParameters;
import com.zlabs.ml.wrapper.api.query.QueryResponse;
import com.zlabs.ml.wrapper.exception.MLException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryPrediction extends ZiaBaseHandler implements ZiaInstanceHandler {

	private static CategoryPrediction categoryPrediction = null;

	private static Logger logger = Logger.getLogger(CategoryPrediction.class.getName());




	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static CategoryPrediction getInstance() throws Exception {
		logger.entering("CategoryPrediction", "getInstance()");
		if (categoryPrediction == null) {
			categoryPrediction = new CategoryPrediction();
		}
		logger.exiting("CategoryPrediction", "getInstance()");
		return categoryPrediction;
	}



	@Override
	public String trainData(TrainingParameter trParams) throws MLException {
		// Stays null when training throws or yields no model, so the caller receives null in those
		// cases.
		String modelId = null;
		TrainingDetail historyDetails = null;
		try {
			logger.log(Level.INFO, "inside train block");
			AIModule aimodule = trParams.getAimodule();
			String operation = trParams.getOperation();

			//set a valid jobid
			Long jobId=AIUtil.getTrainingJobID(trParams);
			APIRequest apiRequest = SDPAPIUtil.invokeAPICall("zia_training_job", jobId, 
					EntityOperation.GET, null, null, false, null);

			TrainingJob trainingJob = (TrainingJob) apiRequest.er.getData();		
			trParams.setJob(trainingJob);

			// The history is created before training so that a failure inside train can still mark
			// it FAILED in the catch block.
			historyDetails = createHistory(trParams);

			modelId = train(trParams);
			trParams.setModelID(modelId);
			// A null or empty model id skips storage, and the history status is then left as
			// createHistory set it.
			if (modelId != null && !modelId.isEmpty()) {
				ModelParameter modelParams = new ModelParameter();
				modelParams.setModuleId(aimodule.getId()).setModelId(modelId)
				.setUserId(trParams.getUserID()).setTrainingId(historyDetails.getId())
				.setOperation(operation)
				.setActionName(trParams.getActionName())
				.setAlgorithm(trParams.getAlgorithm());

				// Only an update with FASTTEXT replaces the stored model record; every other case,
				// including a WVCS update, creates a new record and then removes the module's
				// older models.
				if (trParams.getOperation().equalsIgnoreCase("update") && trParams.getAlgorithm().equals("FASTTEXT")) 
				{
					ZIAModelDAO.getInstance().updateModel(modelParams);
				} 
				else {	
					ZIAModelDAO.getInstance().createModel(modelParams);
					deleteOldModels(trParams.getAimodule());
				}

				historyDetails.setStatus("COMPLETED");
				updateTrainingDetails(historyDetails,trParams);
			} 
		} catch (Throwable ex) {
			logger.log(Level.SEVERE, ex.getMessage(),ex);
			if (historyDetails != null) {
				historyDetails.setStatus("FAILED");
				updateTrainingDetails(historyDetails,trParams);
			}
		}
		finally
		{
			// Runs after both success and failure, so the dataset file is removed either way.
			deleteDatasetFile(trParams);
		}

		return modelId;
	}// end of trainData

	@Override
	public JSONObject queryData(QueryParameter queryParameter) throws MLException {
		JSONObject resultObject = new JSONObject();
		try{

			logger.log(Level.INFO, "inside querymodel in mltraining::{0}",queryParameter.getQueryData());

			// The match is exact and case-sensitive; any other algorithm value, null excepted,
			// falls through to the wvcsnlp branch.
			if(queryParameter.getAlgorithm().equals("FASTTEXT")){

			Algorithm algorithm = Algorithm.getAlgorithm("fasttext");
			ModelKey modelKey = new ModelKey(algorithm, null, queryParameter.getModelID());
			// The query data becomes a single string, so one prediction is requested and only
			// element 0 of the response is read.
			List<String> queryList = Arrays.asList(queryParameter.getQueryData().toString());
			SimpleTextData textData = new SimpleTextData(queryList);
			QueryParameters queryParameters = new QueryParameters(modelKey, textData);
			Query query = Query.getQuery(algorithm);
			JSONObject algorithmParamsJson = new JSONObject();
			// topK of 3 asks for three ranked results, which are only logged as topResults; the
			// response carries just predictionValue.
			algorithmParamsJson.put("topK", "3");
			FasttextParameters ftParams = new FasttextParameters(algorithmParamsJson);
			QueryResponse result = query.query(queryParameters, ftParams, Storage.STRATUS);
			JSONObject resultJson = result.toJSON().getJSONObject(0);
			logger.log(Level.INFO, "predicted category id ::{0}",resultJson.get("predictionValue"));
			logger.log(Level.INFO, "top 3 predicted categories ::{0}",resultJson.get("topResults"));

			// The sentinel is compared exactly as spelled here, and any other value is returned as
			// the prediction.
			if(resultJson.get("predictionValue").equals("NO-PREDITCION")){
				resultObject.put("message","FAILURE");
			}else{
				resultObject.put("message","SUCCESS");
				resultObject.put("prediction",resultJson.get("predictionValue"));
			}

			}
			else{

				// Prepare the data for WVCS algorithm
				JSONObject dataJson = new JSONObject();
				JSONArray arr = new JSONArray();
				arr.put(queryParameter.getQueryData().toString());
				dataJson.put("queryList", arr.toString());
				dataJson.put("method", Method.QUERY);
				WVCSData jsonData = new WVCSData(dataJson);
				// Get the WVCSNLP algorithm
				Algorithm algorithm = Algorithm.getAlgorithm("wvcsnlp");
				QueryParameters qp = new QueryParameters(new ModelKey(algorithm, "123", queryParameter.getModelID()), jsonData);
				Query q = Query.getQuery(algorithm);
				
				 // Set up algorithm parameters
				WVCSNLPParameters params = new WVCSNLPParameters();
				// Fifteen nearest neighbours with a 0.75 distance threshold drive the match; only
				// the category label is requested, so its answer comes back under category_Result.
				params.setNearestNeighbours(15);
				params.setUsecaseName("category");
				params.setDistanceThreshold(0.75d);

				List<String> requiredLabels = new ArrayList<>(Arrays.asList("category"));
				params.setRequiredLabels(requiredLabels);

				JSONObject prediction = q.query(qp, params, Storage.STRATUS).toJSON().getJSONObject(0);
				logger.log(Level.INFO, "Prediction Result: {0}", prediction);

				// A missing category_Result key and an UNKNOWN value both give FAILURE without a
				// prediction field.
				if (!prediction.has("category_Result") || "UNKNOWN".equals(prediction.getString("category_Result"))) {
					resultObject.put("message", "FAILURE");
				} else {
					String predictedLabel = prediction.getString("category_Result");
					resultObject.put("message", "SUCCESS");
					resultObject.put("prediction", predictedLabel);
				}
			}

		}
		catch(Throwable t){
			logger.log(Level.SEVERE,t.getMessage(),t);
			// Any error still yields an object with message FAILURE, so callers can always read
			// message.
			resultObject.put("message","FAILURE");
		}
		return resultObject;
	}

}

//end of class
