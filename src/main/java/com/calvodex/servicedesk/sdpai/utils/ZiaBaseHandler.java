/*
 * Trains and maintains text-classification models through the ML wrapper library, and manages the
 * dataset files they are built from. train picks FastText or a WVCS NLP model from the action name
 * and algorithm, then either creates a new model or updates an existing one in place; if FastText
 * creation throws, it falls back to WVCS. createHistory and updateTrainingDetails record a
 * training run and, once a create completes, schedule follow-up accuracy and update jobs.
 * addEntries and deleteEntries append to or filter "label;text" dataset files, while
 * deleteOldModels, recursiveDelete and deleteDatasetFile prune stored models and corpus files. The
 * static initializer points the ML library at the ZIA directory before any instance exists.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.TrainingDetail;
import com.calvodex.sdpod.v3api.bean.TrainingJob;
import com.calvodex.servicedesk.sdpai.builder.TrainingHistoryParameter;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zlabs.ml.algo.clustering.WVCS.WVCSData;
import com.zlabs.ml.algo.clustering.wvcsnlp.WVCSNLPParameters;
import com.zlabs.ml.nlp.fasttext.FasttextParameters;
import com.zlabs.ml.nlp.signatureremoval.SignatureRemovalExecutor;
import com.zlabs.ml.wrapper.api.Method;
import com.zlabs.ml.wrapper.api.ModelKey;
import com.zlabs.ml.wrapper.api.Storage;
import com.zlabs.ml.wrapper.api.UpdateType;
import com.zlabs.ml.wrapper.api.algorithm.Algorithm;
import com.zlabs.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.zlabs.ml.wrapper.api.data.Data;
import com.zlabs.ml.wrapper.api.data.SimpleTextData;
import com.zlabs.ml.wrapper.api.train.Trainer;
import com.zlabs.ml.wrapper.api.train.TrainerParameters;
import com.zlabs.ml.wrapper.conf.MLConf;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared through getInstance; train locks on the class object, and the static helpers need no
 * instance.
 */
public class ZiaBaseHandler {

    /**
     * Stays null until the first getInstance call creates the instance.
     */
    private static ZiaBaseHandler handler = null;
    private static Logger logger = Logger.getLogger(ZiaBaseHandler.class.getName());
    /**
     * Root for all ZIA files: the ML configuration, the dataset/ folder and the output/ folder of
     * trained models.
     */
    private static final String APPHOMENAME = SDDataManager.getInstance().getRootDir() + File.separator + "ZIA";
    /**
     * Separates the one-character label from the text in each dataset line, e.g. "1;reset my
     * password".
     */
    private static final String DELIMITER = ";";

    static {
        // The property is set before MLConf.init so the library sees the same directory; an init
        // failure is only logged and does not stop class loading.
        System.setProperty("mlservice.dir", APPHOMENAME);
        try {
            MLConf.init(APPHOMENAME, false);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Every call after the first returns the same object.
     */
    public static ZiaBaseHandler getInstance() throws Exception {

        logger.entering("ZiaBaseHandler", "getInstance()");

        if (handler == null) {
            handler = new ZiaBaseHandler();
        }

        logger.exiting("ZiaBaseHandler", "getInstance()");
        return handler;
    }

    public String train(TrainingParameter trParams) throws Exception {

        // Locking on the class means only one training runs at a time in this JVM, whichever
        // instance or thread calls it.
        synchronized (ZiaBaseHandler.class) {
            String corpusPath = trParams.getCorpusPath();
            String stopWordsPath = trParams.getStopWordsPath();	//optional param
            String modelID = null;

            logger.log(Level.INFO, "corpus path::{0}", corpusPath);

            long startTime = System.currentTimeMillis();

            // Reopen prediction always trains WVCS, whatever algorithm the parameters name.
            if (trParams.getActionName().equalsIgnoreCase("reopenprediction")) {
                modelID = trainWVCSModel(trParams);

            } else {
                // The FastText output column is "category" only for categoryprediction; any other
                // action, e.g. templateprediction, maps to "template".
                String outputColumn = trParams.getActionName().equalsIgnoreCase("categoryprediction") ? "category" : "template";
                if (trParams.getAlgorithm().equals("FASTTEXT")) {
                    JSONObject algorithmParamsJson = new JSONObject();
                    algorithmParamsJson.put("outputCol", outputColumn);
                    AlgorithmParameters algorithmParams = new FasttextParameters(algorithmParamsJson);
                    Algorithm algorithm;

                    Data data = new SimpleTextData(trParams.getCorpusPath());
                    algorithm = Algorithm.getAlgorithm("fasttext");
                    // Any operation other than "create" is treated as an in-place update of the
                    // model id held in trParams.
                    if (trParams.getOperation().equalsIgnoreCase("create")) {
                        ModelKey modelKey = new ModelKey(algorithm);
                        TrainerParameters trainerParams = new TrainerParameters(data, modelKey);

                        Trainer trainer = Trainer.getTrainer(algorithm);

                        try {
                            // The response must carry modelId and Accuracy; a missing key throws
                            // here and is caught below, which also triggers the WVCS fallback.
                            JSONObject response = trainer.train(trainerParams, algorithmParams, Storage.STRATUS);
                            modelID = response.getString("modelId");
                            double accuracy = response.getDouble("Accuracy");
                            logger.log(Level.INFO, "accuracy::{0}", accuracy);
                        } catch (Throwable t) {
                            logger.log(Level.SEVERE, t.getMessage(), t);
                            // deleteDatasetFile runs while the algorithm is still "FASTTEXT", so
                            // the copy under output/<modelId>/ is also removed when a model id is
                            // set; only then does the algorithm switch to WVCS and a fresh corpus
                            // get written from trParams.
                            deleteDatasetFile(trParams);

                            // fall back to a WVCS model when FastText training fails
                            trParams.setAlgorithm("WVCS");
                            File file = AIFileUtil.writeDataIntoFile(trParams);
                            trParams.setCorpusPath(file.getPath());
                            modelID = trainWVCSModel(trParams);
                        }
                    } else {
                        // The update path returns the model id it was given, not one read from the
                        // response, and unlike create it has no fallback, so failures propagate.
                        ModelKey modelKey = new ModelKey(algorithm, null, trParams.getModelID());
                        TrainerParameters trainerParams = new TrainerParameters(data, modelKey);

                        Trainer trainer = Trainer.getTrainer(algorithm);
                        JSONObject response = trainer.update(trainerParams, algorithmParams, UpdateType.INPLACE, Storage.STRATUS);
                        modelID = trParams.getModelID();
                        double accuracy = response.getDouble("Accuracy");
                        logger.log(Level.INFO, "accuracy::{0}", accuracy);
                    }
                } else {
                    modelID = trainWVCSModel(trParams);
                }
            }

            // Elapsed time is logged in whole seconds by integer division, e.g. 1999 ms logs as 1.
            long endTime = System.currentTimeMillis();
            logger.log(Level.INFO, "modelID::{0}", modelID);
            logger.log(Level.INFO, "Time taken for training ::{0} sec", (endTime - startTime) / 1000);

            return modelID;
        }
    }

    /**
     * prepare training history parameter and execute history creation
     */
    public static TrainingDetail createHistory(TrainingParameter trainingParameter) throws Exception {
        // Copies module id, job id, row count, first and last record, user and operation into the
        // history parameters; the action name is passed separately to AIUtil.
        TrainingHistoryParameter historyParams = new TrainingHistoryParameter();
        AIModule aimodule = trainingParameter.getAimodule();
        TrainingJob job = trainingParameter.getJob();
        historyParams.setModuleId(aimodule.getId()).setJobId(job.getId())
                .setRecordCount(trainingParameter.getRowCount())
                .setFirstRecord(trainingParameter.getFirstRecord())
                .setLastRecord(trainingParameter.getLastRecord())
                .setUserId(trainingParameter.getUserID())
                .setOperation(trainingParameter.getOperation());
        return AIUtil.createHistory(historyParams, trainingParameter.getActionName());
    }

    /**
     * update training detail status and schedule follow-up jobs
     */
    public static void updateTrainingDetails(TrainingDetail training, TrainingParameter trainingParameter) {
        try {
            String actionName = trainingParameter.getActionName();
            // The training detail is written back through the update API only when it failed or
            // for category and template prediction; a completed run of another action is not saved
            // here.
            if (training.getStatus().equalsIgnoreCase("FAILED")
                    || (actionName.equalsIgnoreCase("categoryprediction") || actionName.equalsIgnoreCase("templateprediction"))) {

                SDPAPIUtil.invokeUpdateAPI("zia_training_detail", training.getId(), null, training, trainingParameter.getUserID(),
                        true, true, false, false, null, false, false);
            }
            String trainingStatus = training.getStatus();
            logger.log(Level.FINE, "trainingstatus after::{0}", trainingStatus);
            // Follow-up schedules are added only after a completed create; update runs add none.
            if (trainingStatus.equalsIgnoreCase("completed") && trainingParameter.getOperation().equalsIgnoreCase("create")) {
                logger.log(Level.INFO, "next to start accuracy and update schedule");
                TrainingScheduler.addAIAccuracySchedule();
                // Approval and reopen prediction get the general update schedule; every other
                // action gets the daily one.
                if (trainingParameter.getActionName().equalsIgnoreCase("approvalprediction") || trainingParameter.getActionName().equalsIgnoreCase("reopenprediction")) {
                    TrainingScheduler.addAIUpdateSchedule();
                } else {
                    TrainingScheduler.addAIDailyUpdateSchedule();
                }

            }
        } catch (Exception ex) {
            // Only the message is logged, with no stack trace, and callers never see the failure.
            logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    /**
     * Writes each entry as "1;text" when forData is "positive" and "0;text" for any other value,
     * into the custom dataset file for the action and language.
     */
    public void addEntries(JSONArray addedData, String forData, String action, String languageChosen, boolean append) {

        logger.log(Level.FINE, "==== add process started for ==== {0}::addedentries::{1}::for action::{2}", new Object[]{forData, addedData, action});
        // Approval datasets live in dataset/approval/, all other actions directly in dataset/.
        String filePath = APPHOMENAME + File.separator + "dataset" + File.separator;
        if (action.equalsIgnoreCase("approvalprediction")) {
            filePath += "approval" + File.separator;
        }
        String fileName = AIUtil.getDatasetFileName(action, "custom", languageChosen);
        filePath += fileName;
        try (BufferedWriter brWriter = new BufferedWriter(new FileWriter(new File(filePath), append));) {
            for (int i=0; i<addedData.length(); i++) {
                String data = addedData.getString(i);
                // Because every write is flushed, the on-disk length reflects earlier entries; a
                // newline goes before an entry only if the file already holds more than one byte,
                // e.g. an empty file with entries a and b ends as "1;a\n1;b" with no trailing
                // newline.
                if (new File(filePath).length() > 1) {
                    brWriter.write("\n");
                }
                if (forData.equals("positive")) {
                    brWriter.write("1" + DELIMITER + data);
                    brWriter.flush();
                } else {
                    brWriter.write("0" + DELIMITER + data);
                    brWriter.flush();
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    /**
     * Rewrites the dataset file without the lines whose text, trimmed, equals one of the given
     * entries.
     */
    public void deleteEntries(JSONArray delEntries, String action) {

        logger.log(Level.FINE, "==== delete process started for ==== {0}::for action::{1}", new Object[]{delEntries, action});
        List<String> deletedList = new ArrayList<>();
        for (int i = 0; i < delEntries.length(); i++) {
            deletedList.add(delEntries.getString(i).trim());
        }

        try {
            // Always reads the English custom file directly under dataset/, never the approval
            // subfolder that addEntries uses.
            String fileName = AIUtil.getDatasetFileName(action, "custom", "english");

            String filePath = APPHOMENAME + File.separator + "dataset" + File.separator + fileName;
            File inputFile = new File(filePath);
            FileReader fr = new FileReader(new File(filePath));
            BufferedReader br = new BufferedReader(fr);
            List datalist = new ArrayList();
            String line = null;

            while ((line = br.readLine()) != null) {

                if (!line.trim().equals("")) {
                    // Only lines with ';' at index 1, i.e. a one-character label such as "0;",
                    // survive; blank lines and lines in any other form are dropped on rewrite.
                    if (line.charAt(1) == ';') {
                        // Only the text up to the next ';' is compared, e.g. "1;foo;bar" is
                        // matched against "foo".
                        String line1 = line.split(DELIMITER)[1];

                        if (!deletedList.contains(line1.trim())) {
                            datalist.add(line);
                        }
                    }
                }
            }

            // The file is truncated only after it has been read in full, so datalist already holds
            // every kept line.
            PrintWriter pw = new PrintWriter(new FileWriter(inputFile));
            for (int i = 0; i < datalist.size(); i++) {
                String str = (String) datalist.get(i);
                // The last line is printed without a line break, matching the leading-newline
                // format addEntries expects.
                if (i == datalist.size() - 1) {
                    pw.print(str);
                } else {
                    pw.println(str);
                }
                pw.flush();
            }

            pw.close();
            br.close();
            fr.close();

        } catch (FileNotFoundException ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }

    }

    /**
     * Keeps the newest max_models models of the module and removes the training details and output
     * folders of the older ones.
     */
    public void deleteOldModels(AIModule aimodule) throws Exception {
        logger.log(Level.INFO, "inside delete oldmodels::{0}", aimodule.getId());
        int maxModels = Integer.valueOf(AIUtil.getAIProperty("max_models"));
        ArrayList trainingIDList = new ArrayList();
        ArrayList<String> modelList = new ArrayList();

        SelectQuery sqlImpl = new SelectQueryImpl(Table.getTable("AI_ZIAModel"));
        sqlImpl.addSelectColumn(Column.getColumn("AI_ZIAModel", "ID"));
        sqlImpl.addSelectColumn(Column.getColumn("AI_ZIAModel", "MODELID"));
        sqlImpl.addSelectColumn(Column.getColumn("AI_ZIAModel", "TRAININGID"));
        // Sorting by ID descending puts the newest models first, so rows counted past maxModels
        // are the older ones; with max_models 3 and IDs 10, 9, 8, 7, 6, the rows 7 and 6 are
        // collected.
        SortColumn sc = new SortColumn(Column.getColumn("AI_ZIAModel", "ID"), false);
        sqlImpl.addSortColumn(sc);
        // 0 = equal comparison
        Criteria moduleCri = new Criteria(Column.getColumn("AI_ZIAModel", "MODULEID"), aimodule.getId(), 0);
        sqlImpl.setCriteria(moduleCri);
        DataObject dobj = ResourcesUtil.getInstance().get(sqlImpl);
        int rowCount = 0;
        if (dobj.containsTable("AI_ZIAModel")) {
            Iterator itr = dobj.getRows("AI_ZIAModel");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                if (++rowCount > maxModels) {
                    Long trainingId = (Long) row.get("TRAININGID");
                    trainingIDList.add(trainingId);
                    String model = (String) row.get("MODELID");
                    modelList.add(model);
                }
            }
        }

        logger.log(Level.INFO, "trainingID List::{0}::modellist::{1}", new Object[]{trainingIDList, modelList});
        // 8 = IN comparison
        Criteria delCri = new Criteria(Column.getColumn("AI_TrainingDetail", "TRAININGID"), trainingIDList.toArray(), 8);
        // Deletes the AI_TrainingDetail rows whose TRAININGID is one of the collected ids.
        ResourcesUtil.getInstance().delete(delCri);

        File outputDir = new File(SDDataManager.getInstance().getRootDir() + "ZIA" + File.separator + "output");
        File[] files = outputDir.listFiles();
        // Output entries are named by model id, so only folders of the collected models are
        // removed.
        for (int i = 0; i < files.length; i++) {
            if (modelList.contains(files[i].getName())) {
                recursiveDelete(files[i]);
            }
        }
    }

    /**
     * Deletes depth-first, children before the parent, because File.delete cannot remove a
     * non-empty directory; a path that does not exist just returns.
     */
    public void recursiveDelete(File file) {
        // to end the recursive loop
        if (!file.exists()) {
            return;
        }

        // if directory, go inside and call recursively
        if (file.isDirectory()) {
            for (File f : file.listFiles()) {
                // call recursively
                recursiveDelete(f);
            }
        }
        // call delete to delete files and empty directory
        file.delete();
        logger.log(Level.INFO, "Deleted file/folder: " + file.getAbsolutePath());
    }

    public void deleteDatasetFile(TrainingParameter trainingParameter) {
        // Removes the corpus file; for FASTTEXT with a model id it also removes the same-named
        // copy inside output/<modelId>/.
        File datasetFile = new File(trainingParameter.getCorpusPath());
        datasetFile.delete();

        if (trainingParameter.getModelID() != null && trainingParameter.getAlgorithm().equals("FASTTEXT")) {
            datasetFile = new File(APPHOMENAME + File.separator + "output" + File.separator + trainingParameter.getModelID() + File.separator + datasetFile.getName());
            datasetFile.delete();
        }
    }

    /**
     * Defaults are 3 nearest neighbours, use case "default" and a create; category and template
     * prediction use 15 neighbours, their own use case, and may update when the operation is
     * exactly "update", while every other action always creates a new model.
     */
    private String trainWVCSModel(TrainingParameter trParams) throws Exception {
        Algorithm algorithm = Algorithm.getAlgorithm("wvcsnlp");
        String operation = "create";
        String useCaseName = "default";
        Integer nearestNeighbour = 3;
        String modelID;
        Trainer trainer = Trainer.getTrainer(algorithm);

        JSONObject dataJson = new JSONObject();
        if (trParams.getActionName().equalsIgnoreCase("categoryprediction") || trParams.getActionName().equalsIgnoreCase("templateprediction")) {
            nearestNeighbour = 15;
            useCaseName = trParams.getActionName().equalsIgnoreCase("categoryprediction") ? "category" : "template";
            if(trParams.getOperation().equals("update"))
                operation = trParams.getOperation();
        }

        WVCSNLPParameters brpParams = new WVCSNLPParameters();
        brpParams.setNearestNeighbours(nearestNeighbour);
        brpParams.setUsecaseName(useCaseName);

        if (operation.equals("create")) {
            dataJson.put("trainFile", trParams.getCorpusPath());
            dataJson.put("method", Method.TRAIN);
            WVCSData jsonData = new WVCSData(dataJson);
            TrainerParameters tp = new TrainerParameters(jsonData, new ModelKey(algorithm, "123"));

            JSONObject result = trainer.train(tp, brpParams, Storage.STRATUS);
            modelID = result.getString("modelId");

        } else {
            dataJson.put("updateFile", trParams.getCorpusPath());
            dataJson.put("method", Method.UPDATE);
            WVCSData jsonData = new WVCSData(dataJson);
            // An update is keyed by the existing model id, and the returned id is read from the
            // response.
            TrainerParameters tp = new TrainerParameters(jsonData, new ModelKey(algorithm, "123", trParams.getModelID()));

            JSONObject result = trainer.update(tp, brpParams, UpdateType.INPLACE, Storage.STRATUS);
            modelID = result.getString("modelId");
        }

        return modelID;
    }

    /**
     * Returns the mail content with its signature stripped, or null when the result is empty or
     * the executor throws anything.
     */
    public String signatureRemovalAPI(String mailContent) {

        String signRemovedContent = null;

        try {
            signRemovedContent = SignatureRemovalExecutor.runModel(mailContent);
            if (signRemovedContent.isEmpty()) {
                signRemovedContent = null;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }


        return signRemovedContent;
    }

}
