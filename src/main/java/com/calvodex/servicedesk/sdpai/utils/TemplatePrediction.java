/*
 * Trains and queries a template prediction model backed by either FASTTEXT or wvcsnlp. trainData
 * loads the training job through the API, opens a history record and trains. It then saves the
 * model id, as an update for a FASTTEXT update or as a new model that replaces older ones, and
 * always deletes the dataset file. queryData branches on the algorithm name and returns a JSON
 * object whose "message" is SUCCESS with a "prediction" or FAILURE.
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

public class TemplatePrediction extends ZiaBaseHandler implements ZiaInstanceHandler {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static TemplatePrediction templatePrediction = null;
    private static Logger logger = Logger.getLogger(TemplatePrediction.class.getName());

    public static TemplatePrediction getInstance() throws Exception {
        logger.entering("TemplatePrediction", "getInstance()");
        if (templatePrediction == null) {
            templatePrediction = new TemplatePrediction();
        }
        logger.exiting("TemplatePrediction", "getInstance()");
        return templatePrediction;
    }

    /**
     * Returns the model id, or null when train yields none or the job lookup fails. Every
     * Throwable is caught, so no error escapes despite the declared MLException.
     */
    @Override
    public String trainData(TrainingParameter trParams) throws MLException {
        String modelId = null;
        TrainingDetail historyDetails = null;
        try {
            logger.log(Level.INFO, "inside train block");
            AIModule aimodule = trParams.getAimodule();
            String operation = trParams.getOperation();

            // The job id is resolved from the whole parameter object here, unlike the module-id
            // lookup used for reopen prediction.
            Long jobId = AIUtil.getTrainingJobID(trParams);

            APIRequest apiRequest = SDPAPIUtil.invokeAPICall("zia_training_job", jobId, EntityOperation.GET, null, null, false, null);
            TrainingJob trainingJob = (TrainingJob) apiRequest.er.getData();
            trParams.setJob(trainingJob);

            // The history record opens only after the job is loaded, so a job lookup failure
            // leaves no history to mark FAILED.
            historyDetails = this.createHistory(trParams);

            modelId = train(trParams);
            // The id is copied back into trParams before the model record is written.
            trParams.setModelID(modelId);

            if (modelId != null && !modelId.isEmpty()) {
                ModelParameter modelParams = new ModelParameter();
                modelParams.setModuleId(aimodule.getId())
                        .setModelId(modelId)
                        .setUserId(trParams.getUserID())
                        .setTrainingId(historyDetails.getId()).setOperation(operation).setActionName(trParams.getActionName()).setAlgorithm(trParams.getAlgorithm());
                // Only a FASTTEXT model with operation "update" (case-insensitive) overwrites the
                // existing record and keeps older models. The algorithm check is case-sensitive.
                // Every other case creates a new record and deletes the module's older models.
                if (trParams.getAlgorithm().equals("FASTTEXT") && trParams.getOperation().equalsIgnoreCase("update")) {
                    ZIAModelDAO.getInstance().updateModel(modelParams);

                } else {
                    ZIAModelDAO.getInstance().createModel(modelParams);
                    this.deleteOldModels(trParams.getAimodule());

                }
                historyDetails.setStatus("COMPLETED");
                this.updateTrainingDetails(historyDetails, trParams);
            }
        } catch (Throwable ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);

            if (historyDetails != null) {
                historyDetails.setStatus("FAILED");
                this.updateTrainingDetails(historyDetails, trParams);
            }
        } finally {
            // Runs on success, failure or an empty model id alike, so the dataset file never
            // outlives the call.
            this.deleteDatasetFile(trParams);
        }

        return modelId;
    }

    @Override
    public JSONObject queryData(QueryParameter queryParameter) throws MLException {
        JSONObject resultObject = new JSONObject();

        try {
            logger.log(Level.INFO, "inside querymodel in mltraining");
            if (queryParameter.getAlgorithm().equals("FASTTEXT")) {
                Algorithm algorithm = Algorithm.getAlgorithm("fasttext");
                ModelKey modelKey = new ModelKey(algorithm, null, queryParameter.getModelID());
                // The query data object is sent as a single string via toString.
                List<String> queryList = Arrays.asList(new String[]{queryParameter.getQueryData().toString()});
                SimpleTextData textData = new SimpleTextData(queryList);
                QueryParameters queryParameters = new QueryParameters(modelKey, textData);

                Query query = Query.getQuery(algorithm);
                JSONObject algorithmParamsJson = new JSONObject();
                // Asks FASTTEXT for the top three labels. Only predictionValue is returned;
                // topResults is just logged.
                algorithmParamsJson.put("topK", "3");
                FasttextParameters ftParams = new FasttextParameters(algorithmParamsJson);
                QueryResponse result = query.query(queryParameters, ftParams, Storage.STRATUS);
                JSONObject resultJson = result.toJSON().getJSONObject(0);
                logger.log(Level.INFO, "predicted template id ::{0}", resultJson.get("predictionValue"));
                logger.log(Level.INFO, "top 3 predicted templates ::{0}", resultJson.get("topResults"));

                // The library's no-prediction marker is compared as a literal string; any other
                // value becomes the prediction.
                if (resultJson.get("predictionValue").equals("NO-PREDITCION")) {
                    resultObject.put("message", "FAILURE");
                } else {
                    resultObject.put("message", "SUCCESS");
                    resultObject.put("prediction", resultJson.get("predictionValue"));
                }
            } else {
                // wvcsnlp path: 15 neighbours under the "template" use case with a 0.75 distance
                // threshold. Results are restricted to the "template" label, so the answer is read
                // from "template_Result".
                JSONObject dataJson = new JSONObject();
                JSONArray arr = new JSONArray();
                arr.put(queryParameter.getQueryData().toString());
                dataJson.put("queryList", arr.toString());
                dataJson.put("method", Method.QUERY);

                WVCSData jsonData = new WVCSData(dataJson);
                Algorithm algorithm = Algorithm.getAlgorithm("wvcsnlp");
                QueryParameters qp = new QueryParameters(new ModelKey(algorithm, "123", queryParameter.getModelID()), jsonData);

                Query q = Query.getQuery(algorithm);
                WVCSNLPParameters params = new WVCSNLPParameters();
                params.setNearestNeighbours(15);
                params.setUsecaseName("template");
                params.setDistanceThreshold(0.75);
                List<String> requiredLabels = new ArrayList<>(Arrays.asList(new String[]{"template"}));
                params.setRequiredLabels(requiredLabels);

                JSONObject prediction = q.query(qp, params, Storage.STRATUS).toJSON().getJSONObject(0);
                logger.log(Level.INFO, "Prediction Result: {0}", prediction);
                if (prediction.has("template_Result") && !"UNKNOWN".equals(prediction.getString("template_Result"))) {
                    String predictedLabel = prediction.getString("template_Result");
                    resultObject.put("message", "SUCCESS");
                    resultObject.put("prediction", predictedLabel);
                } else {
                    resultObject.put("message", "FAILURE");
                }
            }
        } catch (Throwable t) {
            // Any failure, including a null algorithm or query data, yields a FAILURE message
            // instead of an exception.
            logger.log(Level.SEVERE, t.getMessage(), t);
            resultObject.put("message", "FAILURE");
        }

        return resultObject;
    }

}
