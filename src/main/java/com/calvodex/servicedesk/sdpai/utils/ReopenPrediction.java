/*
 * Trains and queries a model that labels a request text as likely to be reopened or not. trainData
 * picks the training job and the corpus: a custom dataset file if one exists, otherwise the
 * default CSV. It then applies any added or deleted positive and negative entries and decides
 * whether training is needed. If so, it trains, stores the new model and removes older ones.
 * queryData looks up the active custom model and passes the text to query, which runs a
 * nearest-neighbour wvcsnlp query and returns 1, 0 or -1. queryData maps these to "Reopen",
 * "Retain Closure" or "Unable to predict".
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.TrainingDetail;
import com.calvodex.sdpod.v3api.bean.TrainingJob;
import com.calvodex.sdpod.v3api.bean.ZIAModel;
import com.calvodex.servicedesk.sdpai.builder.ModelParameter;
import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.ZIAModelDAO;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zlabs.ml.algo.clustering.WVCS.WVCSData;
import com.zlabs.ml.algo.clustering.wvcsnlp.WVCSNLPParameters;
import com.zlabs.ml.wrapper.api.Method;
import com.zlabs.ml.wrapper.api.ModelKey;
import com.zlabs.ml.wrapper.api.Storage;
import com.zlabs.ml.wrapper.api.algorithm.Algorithm;
import com.zlabs.ml.wrapper.api.query.Query;
import com.zlabs.ml.wrapper.api.query.QueryParameters;
import com.zlabs.ml.wrapper.exception.MLException;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Singleton class for handling zia training and prediction requests.
 */
public class ReopenPrediction extends ZiaBaseHandler implements ZiaInstanceHandler {

    /**
     * Created on the first getInstance call and shared by every later caller.
     */
    private static ReopenPrediction reopenPrediction = null;
    private static Logger logger = Logger.getLogger(ReopenPrediction.class.getName());
    private static String modelID;
    private static double threshold = 70;
    /**
     * Label values compared with the model's numeric Result; UNKNOWN is what query returns when
     * the model gives no usable label or the query throws.
     */
    private static final double POSITIVE = 1;
    private static final double NEGATIVE = 0;
    private static final double UNKNOWN = -1;
    private static final int MAX_SENTENCES = 2;
    /**
     * Longer query strings are cut to this many characters after trimming.
     */
    private static final int MAX_QUERY_LENGTH = 100;
    private static int count = 0;

    /**
     * Built from SDDataManager's root directory once, when the class loads, so SDDataManager must
     * already be usable then; every dataset path below hangs off this folder.
     */
    private static final String APPHOMENAME = "" + SDDataManager.getInstance().getRootDir() + File.separator + "ZIA";
    private static final String FILEPATH = APPHOMENAME + File.separator + "dataset";
    /**
     * Corpus used for training unless a custom dataset file for the action exists under FILEPATH.
     */
    private static final String DEFAULT_REOPEN_PATH = APPHOMENAME + File.separator + "dataset" + File.separator + "default-reopen.csv";
    private static final String STOP_WORDS_PATH = APPHOMENAME + File.separator + "dataset" + File.separator + "stopwords.txt";

    /*
     * Returns singleton instance of ReopenPrediction.
     */
    public static ReopenPrediction getInstance() throws Exception {
        // Lazy creation: the first call builds the instance and later calls return that same
        // object.
        logger.entering("ReopenPrediction", "getInstance()");
        if (reopenPrediction == null) {
            reopenPrediction = new ReopenPrediction();
        }
        logger.exiting("ReopenPrediction", "getInstance()");
        return reopenPrediction;
    }


    /**
     * Returns the new model id, or null when training is skipped or train yields nothing. Failures
     * are logged, not thrown.
     */
    @Override
    public String trainData(TrainingParameter trParams) throws MLException {

        String modelId = null;
        boolean isTrainingNeeded = true;
        String corpusPath = DEFAULT_REOPEN_PATH;
        String stopWordsPath = STOP_WORDS_PATH;
        // The default corpus and stop-word paths are set before the job lookup, so they stay in
        // place even if that lookup throws.
        trParams.setCorpusPath(corpusPath);
        trParams.setStopWordsPath(stopWordsPath);
        try {

            // For initial training, the job comes from the API by the module's job id. For later
            // runs, a job is built locally only when the existing one has no id, and its rows come
            // from the custom dataset's record count.
            if(trParams.isInitialTraining())
            {
                Long jobId = AIUtil.getTrainingJobID(trParams.getAimodule().getId());
                APIRequest apiRequest = SDPAPIUtil.invokeAPICall("zia_training_job",jobId, EntityOperation.GET, null, null, false, null);			
                TrainingJob trainingJob = (TrainingJob) apiRequest.er.getData();
                trParams.setJob(trainingJob);
            }
            else if(trParams.getJob().getId() == null){

                TrainingJob trJob = new TrainingJob();
                trJob.setId(AIUtil.getTrainingJobID(trParams.getAimodule().getId()));
                trJob.setRows(AIUtil.getTrainingRecordCount("reopenprediction", "custom")); // by default load the training records from custom dataset
                trParams.setJob(trJob);
            }

            if(trParams.isInitialTraining())
            {
                TrainingJob job = trParams.getJob();
                // For initial training the range covers every job row; for example, 500 rows give
                // first record 0 and last record 500.
                Long rowCount = new Long(job.getRows().intValue());
                trParams.setRowCount(rowCount);
                trParams.setFirstRecord(new Long("0"));
                trParams.setLastRecord(rowCount);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in training reopen prediction process.", e);

        }

        // The custom dataset name is derived from the action name with "custom" and "english".
        // When that file exists, it replaces the default corpus.
        String fileName = AIUtil.getDatasetFileName(trParams.getActionName(), "custom", "english");
        File file = new File(FILEPATH + File.separator + fileName);
        if (file.exists()) {
            trParams.setCorpusPath(FILEPATH + File.separator + fileName);
        } else {
            logger.log(Level.INFO, "Custom dataset file::{0} does not exists. Hence training will be proceeded with default dataset", fileName);
        }
        // Incremental edits: each JSON side carries "deleted" and "added" arrays. Deletes run
        // before adds. The whole block locks on the class, so dataset edits from different
        // trainData calls run one at a time.
        if (trParams.getPositiveJSON() != null || trParams.getNegativeJSON() != null) {
            try {
                int updated_count = 0;
                synchronized (ReopenPrediction.class) {

                    // A missing JSON side counts as an empty array. A side that lacks the
                    // "deleted" or "added" key makes org.json's get throw, which lands in the
                    // catch below.
                    JSONArray positive_deletedEntries = trParams.getPositiveJSON() != null ? (JSONArray) trParams.getPositiveJSON().get("deleted") : new JSONArray();
                    if (positive_deletedEntries.length() > 0) {
                        updated_count = updated_count + positive_deletedEntries.length();
                        deleteEntries(positive_deletedEntries, trParams.getActionName());
                        logger.log(Level.INFO, "==== positive data delete completed =====");
                    }

                    JSONArray negative_deletedEntries = trParams.getNegativeJSON() != null ? (JSONArray) trParams.getNegativeJSON().get("deleted") : new JSONArray();
                    if (negative_deletedEntries.length() > 0) {
                        updated_count = updated_count + negative_deletedEntries.length();
                        deleteEntries(negative_deletedEntries, trParams.getActionName());
                        logger.log(Level.INFO, "==== negative data delete completed =====");
                    }

                    JSONArray positive_addedEntries = trParams.getPositiveJSON() != null ? (JSONArray) trParams.getPositiveJSON().get("added") : new JSONArray();
                    JSONArray negative_addedEntries = trParams.getNegativeJSON() != null ? (JSONArray) trParams.getNegativeJSON().get("added") : new JSONArray();
                    if (positive_addedEntries.length() > 0 || negative_addedEntries.length() > 0) {
                        if (positive_addedEntries.length() > 0) {
                            updated_count = updated_count + positive_addedEntries.length();
                            addEntries(positive_addedEntries, "positive", trParams.getActionName(), "english", true);
                            logger.log(Level.INFO, "==== positive data add completed =====");
                        }
                        if (negative_addedEntries.length() > 0) {
                            updated_count = updated_count + negative_addedEntries.length();
                            addEntries(negative_addedEntries, "negative", trParams.getActionName(), "english", true);
                            logger.log(Level.INFO, "==== negative data add completed =====");
                        }
                    }

                    // When all four arrays are empty, nothing changed and training is skipped.
                    // Otherwise the record range becomes the number of changed entries; for
                    // example, 2 deletes plus 3 adds give rowCount 5 and a range of 0 to 5.
                    if ((positive_deletedEntries.length() <= 0 && negative_deletedEntries.length() <= 0)
                            && (positive_addedEntries.length() <= 0 && negative_addedEntries.length() <= 0)) {
                        isTrainingNeeded = false;
                    } else {
                        isTrainingNeeded = true;
                        trParams.setRowCount(updated_count);
                        trParams.setFirstRecord(new Long("0"));
                        trParams.setLastRecord(updated_count);
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error in adding / deleting entries for reopen prediction training.", e);
            }
        }

        logger.log(Level.INFO, "istrainingneeded::{0}", isTrainingNeeded);
        // Only the exact value "false" cancels training. The flag is then removed so it does not
        // affect later calls on the same thread; any other value is left in place.
        HashMap threadLocalMap = SDPThreadLocal.get();

        // skip training when the thread local marks the data as not balanced
        if (threadLocalMap != null && threadLocalMap.get("zia_balanced_data") != null) {
            String balancedState = String.valueOf(threadLocalMap.get("zia_balanced_data"));
            if (balancedState.equals("false")) {
                isTrainingNeeded = false;
                threadLocalMap.remove("zia_balanced_data");
            }
        }
        logger.log(Level.INFO, "istrainingneeded after threadlocal check:{0}", isTrainingNeeded);

        // The history record is created before training so a failure can be marked FAILED. The
        // model is saved only for a non-empty id. After that, older models of the module are
        // deleted, and the enabled-once property is set the first time the action is not yet
        // enabled.
        if (isTrainingNeeded) {
            TrainingDetail historyDetails = null;
            try {
                logger.log(Level.INFO, "inside train block");
                AIModule aimodule = trParams.getAimodule();
                String operation = trParams.getOperation();

                historyDetails = this.createHistory(trParams);

                modelId = train(trParams);

                if (modelId != null && !modelId.isEmpty()) {
                    ModelParameter modelParams = new ModelParameter();
                    modelParams.setModuleId(aimodule.getId()).setModelId(modelId).setUserId(trParams.getUserID()).setTrainingId(historyDetails.getId()).setOperation(operation).setActionName(trParams.getActionName());
                    ZIAModelDAO.getInstance().createModel(modelParams);
                    this.updateTrainingDetails(historyDetails, trParams);
                    this.deleteOldModels(trParams.getAimodule());
                    if (AIUtil.isZiaActionNotYetEnabled(trParams.getActionName())) { //check if the action is enabled or not.
                        AIUtil.setAIProperty("reopen_prediction_enabled_once", "true");
                        logger.log(Level.INFO, "ZIA::AI_PROPERTIES reopen_prediction_enabled_once value set to true");
                    }
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, ex.getMessage(), ex);

                if (historyDetails != null) {
                    historyDetails.setStatus("FAILED");
                    this.updateTrainingDetails(historyDetails, trParams);
                }
            }
        }
        return modelId;
    }

    /**
     * Uses the active model for "request"/"reopenprediction". When there is none, a null model id
     * is passed to query. Any result other than 1 or 0 leaves the "Unable to predict" text.
     */
    @Override
    public JSONObject queryData(QueryParameter qrParams) throws Exception {
        JSONObject resultObj = new JSONObject();
        String prediction = "Unable to predict";
        String queryString = qrParams.getQueryString();
        String customizedModelID = null;

        double result = -1;
        ZIAModel customModel = ZIAModelDAO.getInstance().getActiveModel("request", "reopenprediction");
        if (customModel != null) {
            customizedModelID = customModel.getModelId();
        }

        logger.log(Level.INFO, "custom model::{0}", customizedModelID);

        result = this.query(queryString, customizedModelID);
        logger.log(Level.INFO, "result::{0}", result);
        if (Double.compare(result, POSITIVE) == 0) {
            prediction = "Reopen";
        } else if (Double.compare(result, NEGATIVE) == 0) {
            prediction = "Retain Closure";
        }
        resultObj.put("prediction", prediction);
        return resultObj;
    }

    /**
     * Returns the label from the model's "Result" as a double, or UNKNOWN (-1). A null queryString
     * fails at trim before the try block, so that exception reaches the caller.
     */
    public double query(String queryString, String modelID) throws MLException {
        logger.log(Level.FINE, "query called with querystring::{0}", queryString);

        queryString = queryString.trim();
        double maxConfidence = 0.0d;
        double predictedLabel = UNKNOWN;
        // Example: a 130-character string after trimming keeps only its first 100 characters.
        if (queryString.length() > MAX_QUERY_LENGTH) {
            logger.log(Level.WARNING, "Unable to predict when query string is higher than 100 chars, Hence considering first 100 chars for prediction");
            queryString = queryString.substring(0, MAX_QUERY_LENGTH);
        }

        try {

            JSONObject dataJson = new JSONObject();

            JSONArray arr = new JSONArray();
            arr.put(queryString);
            // The query list is stored as JSON text holding one string, not as a nested array.
            dataJson.put("queryList", arr.toString());
            dataJson.put("method", Method.QUERY);

            WVCSData jsonData = new WVCSData(dataJson);

            Algorithm algorithm = Algorithm.getAlgorithm("wvcsnlp");
            QueryParameters qp = new QueryParameters(new ModelKey(algorithm, "123", modelID), jsonData);

            Query q = Query.getQuery(algorithm);
            WVCSNLPParameters params = new WVCSNLPParameters();
            // Three nearest neighbours with a 0.75 distance threshold under the "default" use
            // case.
            params.setNearestNeighbours(3);
            params.setUsecaseName("default");
            params.setDistanceThreshold(0.75);

            // Only the first element of the response is read.
            JSONObject prediction = q.query(qp, params, Storage.STRATUS).toJSON().getJSONObject(0);

            // A missing Result or the text "UNKNOWN" keeps -1. A non-numeric Result makes getLong
            // throw, which is caught below and also yields -1.
            if (prediction.has("Result") && !"UNKNOWN".equals(prediction.getString("Result"))) {
                predictedLabel = prediction.getLong("Result");
            }
        } catch (Exception e) {
            // Any failure during the query is logged and turned into UNKNOWN rather than thrown.
            logger.log(Level.SEVERE, e.getMessage(), e);
        }

        logger.log(Level.INFO, "predictionlable returned::{0}", predictedLabel);
        return predictedLabel;
    }
}
