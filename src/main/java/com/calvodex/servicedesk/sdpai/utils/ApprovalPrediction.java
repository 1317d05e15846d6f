package com.calvodex.servicedesk.sdpai.utils;

import ai.onnxruntime.OrtException;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.TrainingDetail;
import com.calvodex.sdpod.v3api.bean.TrainingJob;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zlabs.nlp.Vectorize;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lazily created singleton that holds one vectorizer and the default label set loaded once. It
 * also keeps merged default plus custom label data per portal, keyed by the helpdesk id read from
 * MDHThreadLocal.
 */
public class ApprovalPrediction extends ZiaBaseHandler implements ZiaInstanceHandler {

	private static ApprovalPrediction appPrediction = null;

	private static Logger logger = Logger.getLogger(ApprovalPrediction.class.getName());

	private static final int POSITIVE = 1;
	private static final int NEGATIVE = 0;
	private static final int UNKNOWN = -1;

	private static final double CONFIDENCE = 0.0;

	private final String zia_home_path = SDDataManager.getInstance().getRootDir() + File.separator + "ZIA";
	private final String multilingual_model_path = zia_home_path + File.separator + "multilingual_model";
	private final String vocab_path = multilingual_model_path + File.separator + "vocab.txt";
	private final String onnx_model_path = multilingual_model_path + File.separator + "model.onnx";
	private final String tokenizer_path = multilingual_model_path + File.separator + "tokenizer.model";
	private final String email_classifier_model_path = multilingual_model_path + File.separator + "classifier.onnx";

	private final String dataset_path = zia_home_path + File.separator + "dataset";
	private final String approval_dataset_path = dataset_path + File.separator + "approval";
	private final String default_emailapproval_path= approval_dataset_path + File.separator + "default-emailapproval.csv";
	private final String email_label_handler_path = dataset_path + File.separator + "email_labels.txt";

	private int default_data_size = 0;

	public long getDefaultDataSize() {
		return default_data_size;
	}

	private int total_data_size = 0;

	public long getTotalDataSize() {
		return total_data_size;
	}

	private Vectorize vector;

	private Map default_label_data = null;


	/**
	 * Queries read only the entry for the current portal, so a portal must be merged before it can
	 * be queried.
	 */
	private Map<Long, Map> portal_based_merged_label_data = Collections.synchronizedMap(new HashMap<>());

	/**
	 * Model files are loaded before the default set is built. Any failure propagates out of
	 * getInstance, and no instance is stored.
	 */
	private ApprovalPrediction() throws Exception {
		vector = new Vectorize(vocab_path, onnx_model_path, tokenizer_path, email_classifier_model_path, email_label_handler_path, false);
		constructDefaultLabelData();
	}

	public static synchronized ApprovalPrediction getInstance() throws Exception {
		logger.entering("ApprovalPrediction", "getInstance()");
		if (appPrediction == null) {
			appPrediction = new ApprovalPrediction();
		}
		logger.exiting("ApprovalPrediction", "getInstance()");
		return appPrediction;
	}

	// Method to construct default fixed set for approval prediction
	private void constructDefaultLabelData() throws IOException,OrtException {

		if (default_label_data == null) {
			default_label_data = vector.construct_fixed_set(default_emailapproval_path);
			default_data_size = default_label_data.size();
			// Until a merge adds custom rows, the total equals the default size.
			total_data_size = default_data_size;
		}

	}//End of constructDefaultLabelData

	/**
	 * Method to merge default and custom label data, default data is added first and then custom data.
	 * Custom rows are keyed after the default rows; a key that is already present keeps its existing entry.
	 */
	public void mergeDefaultCustomLabelData()
	{
		try{
			Long currentPortal = MDHThreadLocal.getHelpdesk();
			// A copy is taken so that per-portal custom rows never enter the shared default map.
			Map mergedLabelData = new HashMap<>(default_label_data); //initally only default data is the base
			Integer mergedLabelDataSize = default_data_size;

			Map<Integer, Map> customLabelData = constructCustomLabelData();

			int customDataSize = 0;
			for(Map.Entry<Integer,Map> entry : customLabelData.entrySet()){
				Integer key = entry.getKey();
				// Custom keys are shifted past the default rows. With 100 default rows, custom key
				// 3 becomes row 103.
				Integer rowIndex = mergedLabelDataSize + key;
				if(!mergedLabelData.containsKey(rowIndex)) // To avoid duplicate data
				{
					mergedLabelData.put(rowIndex,entry.getValue());
					customDataSize++;
				}
			}

			// This is a single instance field, so after several portals merge it holds the count
			// of the one merged last.
			total_data_size = default_data_size + customDataSize;
			// Replaces any earlier entry for this portal. If an exception occurs above, nothing is
			// stored and the previous entry stays.
			portal_based_merged_label_data.put(currentPortal,mergedLabelData);
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Error in merging default and custom label data",e);
		}
	}// End of mergeDefaultCustomLabelData

	private Map constructCustomLabelData()
	{
		Map mergedFixedSet =new HashMap<>();

		// An empty name means no custom files exist, and an empty map is returned.
		String fileName = createTempMergedCSVFile();

		if(!fileName.isEmpty())
		{
			try
			{
				mergedFixedSet = vector.construct_fixed_set(approval_dataset_path + File.separator + fileName);
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE,"MLAP:: Error while constructing fixed set for custom dataset",e);
			}

			// The temporary file is deleted even when building the fixed set failed.
			try
			{
				Files.delete(Paths.get(approval_dataset_path+File.separator+fileName));
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE,"MLAP:: Error while deleting temporary file",e);
			}
		}

		return mergedFixedSet;
	}


	/**
	 * Method to merge custom csv dataset files into a temporary file
	 * in the approval dataset path and return the file name of the temporary file.
	 * @return the temporary file name, or an empty string if no custom dataset is present
	 */
	public String createTempMergedCSVFile() {
		boolean isCustomDatasetPresent = false;
		Long currentPortal = MDHThreadLocal.getHelpdesk();
		// The portal id in the name keeps each portal's temporary file separate.
		String mergedFileName = "custom-merged-emailapproval-" + currentPortal + ".csv";
		// Merged CSV file, opened in append mode
		File mergedFile = new File(approval_dataset_path + File.separator + mergedFileName);
		String fileNameVerifiedEmail = approval_dataset_path + File.separator 
				+ AIUtil.getDatasetFileName("approvalprediction","custom","verified-emailapproval"); 
		boolean isVerifiedEmailFileExists = Files.exists(Paths.get(fileNameVerifiedEmail));
		// Append mode means lines left in an undeleted file of the same name are kept, and new
		// lines are added after them.
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(mergedFile, true))) {
			// loop through the list of supported languages
			for (String language : AIConstants.MLAP_SUPPORTED_LANGUAGES) {
				String fileName = approval_dataset_path + File.separator
						+ AIUtil.getDatasetFileName("approvalprediction","custom", language);
				if (Files.exists(Paths.get(fileName))) {
					mergeFileContents(fileName, writer);
					isCustomDatasetPresent = true;
				}
			}

			// Verified email rows are written after all language files.
			if(isVerifiedEmailFileExists) {
				mergeFileContents(fileNameVerifiedEmail,writer);
				isCustomDatasetPresent = true;
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"MLAP:: Error while merging custom dataset files",e);
		}

		// FileWriter creates the file even when nothing was written, so it is removed when no
		// source file existed.
		if(isCustomDatasetPresent)
			return mergedFileName;
		else
		{
			// If custom dataset is not present, then delete the temporary file
			try
			{
				Files.delete(Paths.get(approval_dataset_path+File.separator+mergedFileName));
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE,"MLAP:: Error while deleting temporary file",e);
			}
		}
		return "";
	}//End of createTempMergedCSVFile

	/**
	 * Method to merge contents of a file into a writer
	 * @param file - path of the file to read
	 * @param writer - writer the lines are appended to
	 * @throws IOException
	 */
	public static void mergeFileContents(String file, BufferedWriter writer) throws IOException {
		// FileReader uses the platform default charset. Every line, including the last, is written
		// back followed by the platform line separator.
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = reader.readLine()) != null) {
				writer.write(line);
				writer.newLine();
			}
		}
	}//End of mergeFileContents

	/**
	 * Method to train the data for approval prediction
	 * @param trParams - training parameters containing custom dataset, etc.
	 * @return - null
	 */
	@Override
	public String trainData(TrainingParameter trParams) {

		try {

				// Initial training fetches the stored job. Otherwise a job is built only when none
				// has an id yet.
				if (trParams.isInitialTraining()) {
					// set a valid jobid
					Long jobId = AIUtil.getTrainingJobID(trParams.getAimodule().getId());
					APIRequest apiRequest = SDPAPIUtil.invokeAPICall("zia_training_job", jobId, 
							EntityOperation.GET, null, null, false, null);

				 	TrainingJob trainingJob = (TrainingJob) apiRequest.er.getData();
					trParams.setJob(trainingJob);

					if(AIUtil.isZiaActionNotYetEnabled(trParams.getActionName())) 	//If we enable Approval Prediction
					{ 
						// for the first time and its not enabled yet previously
						AIUtil.setAIProperty("approval_prediction_enabled_once","true");
						logger.log(Level.INFO,"ZIA::AI_PROPERTIES approval_prediction_enabled_once value set to true");
					}
				}
				else if(trParams.getJob().getId()==null)
				{	
					TrainingJob trJob=new TrainingJob();
					trJob.setId(AIUtil.getTrainingJobID(trParams.getAimodule().getId()));

					// This is the row count from before this run's merge.
					trJob.setRows((long) this.total_data_size);
					trParams.setJob(trJob);
				}

		} //End of try block
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Error in training approval prediction process.",e);
		}

		int customDataCount = 0;
		boolean isUpdateSchedule = trParams.isUpdateSchedule();
		JSONObject customDataset = trParams.getCustomDataset();

		// Each language object must hold both "positive" and "negative" arrays. A missing array
		// throws out of this method, since this loop is not inside a try.
		if(!customDataset.isEmpty())
		{
			Iterator<String> keys = customDataset.keys();
			while(keys.hasNext())
			{
				String lang = keys.next();
				// On the first positive write of a non-update run, append is false. After that,
				// negatives for the same language are appended, so both labels end up in one file.
				boolean append = isUpdateSchedule ? true : false; //If it is update schedule then append will be true, else false for the first time
				//Check positive data
				JSONArray positiveArray = customDataset.getJSONObject(lang).getJSONArray("positive");
				if(positiveArray.length() > 0)
				{
					addEntries(positiveArray, "positive", trParams.getActionName(), lang, append);
					append = true;
					customDataCount++;
				}
				else if(!isUpdateSchedule && positiveArray.length() == 0) {
					//Delete lines which start with "1;"
					try
					{
						String filePath = approval_dataset_path+File.separator
								+AIUtil.getDatasetFileName("approvalprediction","custom",lang);

						List<String> lines = FileUtils.readLines(new File(filePath), StandardCharsets.UTF_8);
						List<String> filteredLines = lines.stream()
								.filter(line -> !line.startsWith("1;"))
								.collect(Collectors.toList());

						//For the last data, if all the positive data is deleted, then delete the file
						if(filteredLines.isEmpty())
						{
							Files.delete(Paths.get(filePath));
						}
						else
						{
							//Write the filtered lines back to the file
							String content = String.join("\n", filteredLines);
							FileUtils.writeStringToFile(new File(filePath), content, StandardCharsets.UTF_8);
						}
					}
					catch(Exception e)
					{
						// The dataset file may not exist; nothing to remove then
					}
					
				}

				//Check negative data
				JSONArray negativeArray = customDataset.getJSONObject(lang).getJSONArray("negative");
				if(negativeArray.length() > 0)
				{
					addEntries(negativeArray, "negative", trParams.getActionName(), lang, append);

					// This counts label groups, not rows. Two languages that both have positive
					// and negative entries give 4.
					customDataCount++;
				}
				else if(!isUpdateSchedule && negativeArray.length() == 0) {
					//Delete lines which start with "0;"
					try
					{
						String filePath = approval_dataset_path+File.separator
							+AIUtil.getDatasetFileName("approvalprediction","custom",lang);

						List<String> lines = FileUtils.readLines(new File(filePath), StandardCharsets.UTF_8);
						List<String> filteredLines = lines.stream()
								.filter(line -> !line.startsWith("0;"))
								.collect(Collectors.toList());

						//For the last data, if all the negative data is deleted, then delete the file
						if(filteredLines.isEmpty())
						{
							Files.delete(Paths.get(filePath));
						}
						else
						{
							//Write the filtered lines back to the file
							String content = String.join("\n", filteredLines);
							FileUtils.writeStringToFile(new File(filePath), content, StandardCharsets.UTF_8);
						}
						
					}
					catch(Exception e)
					{
						// The dataset file may not exist; nothing to remove then
					}
				}

				// This runs once for every language key, but it always targets the same file. The
				// result is unchanged by repeated passes.
				if(isUpdateSchedule) {
					//Remove duplicates from verified-emailapproval
					//If the same content is present, then the latest content should be kept
					String filePath = approval_dataset_path+File.separator
							+AIUtil.getDatasetFileName("approvalprediction","custom","verified-emailapproval");
					try
					{
						List<String> lines = FileUtils.readLines(new File(filePath), StandardCharsets.UTF_8);
						// Use a Map to keep track of unique content and retain the latest occurrence
						Map<String, String> uniqueSentences = new LinkedHashMap<>(); 
						for(String line : lines){
							// Split each line into the first character and the rest of the sentence
							//first character is 0 or 1 and the second character is ";" and the rest is the sentence
							String prefix = line.startsWith("1;") ? "1;" : "0;"; // Determine the prefix
							String sentence = line.substring(2); // Get the rest of the line after the prefix
							// LinkedHashMap keeps the position of the first occurrence but stores
							// the latest label. "0;ok" followed by "1;ok" becomes a single "1;ok"
							// in the first position.
							uniqueSentences.put(sentence, prefix); // This will overwrite existing entries with the same content, retaining the latest
						}
						// Extract the unique lines back into a list formatted as "prefix sentence" and retain the order of insertion
						List<String> updatedLines = uniqueSentences.entrySet().stream()
								.map(entry -> entry.getValue() + entry.getKey()) // Combine prefix and sentence
								.collect(Collectors.toCollection(LinkedList::new));
						//Write the deduplicated lines back to the file
						String content = String.join("\n", updatedLines);
						FileUtils.writeStringToFile(new File(filePath), content, StandardCharsets.UTF_8);
					}
					catch(Exception e)
					{
						logger.log(Level.SEVERE,"Error in removing duplicates from verified-emailapproval file",e);
					}
				}
			}
		}

		TrainingDetail historyDetails=null;
		try {
			logger.log(Level.INFO, "inside train block");

			// These are provisional counts used to create the history entry. They are replaced
			// with the merged total below.
			trParams.setRowCount(total_data_size + customDataCount); 
			trParams.setFirstRecord(0L);
			trParams.setLastRecord(total_data_size + customDataCount);

			historyDetails = createHistory(trParams);
			mergeDefaultCustomLabelData(); //merge default and custom label data to get fixed set
			trParams.setRowCount(total_data_size);
			trParams.setLastRecord(total_data_size);

			updateTrainingDetails(historyDetails,trParams);
		} catch (Throwable ex) {
			logger.log(Level.SEVERE, ex.getMessage(),ex);
			if (historyDetails != null) {
				historyDetails.setStatus("FAILED");
				updateTrainingDetails(historyDetails,trParams);
			}
		}

		return null;

	}//End of trainData


	/**
	 * Method to query the data for approval prediction 
	 * @param qrParams - query parameters containing query string, html content flag
	 * @return - JSONObject containing prediction and confidence score
	 */
	@Override
	public JSONObject queryData(QueryParameter qrParams) throws Exception {

		JSONObject resultObj = new JSONObject();
		// These defaults are returned when querying fails or the label is neither positive nor
		// negative.
		String prediction = "Unable to predict";
		String queryString = qrParams.getQueryString();
		Boolean htmlContentFlag = qrParams.getHtmlContentFlag();
		Integer result = UNKNOWN;
		Map predictionLabel = null;
		Double confidence_score = CONFIDENCE;

		try {
			predictionLabel = query(queryString,htmlContentFlag);
			// When the result map is empty or lacks a label, unboxing in the comparisons below
			// throws, and the defaults are returned.
			result = (Integer) predictionLabel.get("label");
			confidence_score = (Double) predictionLabel.get("confidence_score");
			if(htmlContentFlag)
			{
				String mail_content = (String) predictionLabel.get("email");

				// When the predictor returned no email text, it is extracted from the blockquote
				// instead.
				if(mail_content == null || mail_content.isEmpty())
					mail_content = MailAPI.getInstance().getCurrentMailContentFromBlockquote(queryString);

				if(result == UNKNOWN)
					resultObj.put("predicted_content", mail_content); //If unknown, then mail content came as predicted content
				else{
					String predicted_string = predictionLabel.get("predicted_string").toString();
					resultObj.put("predicted_content", predicted_string);
				}
				resultObj.put("mail_content", mail_content);
			}
			logger.log(Level.INFO, "result::{0}", result);
			if(result == POSITIVE)
				prediction = "Approve";
			else if(result == NEGATIVE)
				prediction = "Reject";
		} catch (Throwable t) {
			logger.log(Level.SEVERE,"Error in querying approval prediction process.", t);
		}

		resultObj.put("prediction", prediction);
		resultObj.put("confidence_score",confidence_score);

		return resultObj;
	}//End of queryData method


	/**
	 * Method to call the respective query method based on the html content flag
	 * @param content - string or html content
	 * @param htmlContentFlag - flag to check if the content is html or string
	 * @return - Map containing label and confidence score or predicted string and email content
	 */
	public Map query(String content,Boolean htmlContentFlag){

		if(htmlContentFlag)
			return queryHTMLContent(content);
		else
			return querySentence(content);

	} //End of query method


	/**
	 * Method to query the html content for approval prediction
	 * @param htmlContent - string or html content
	 * @return - Map containing label and confidence score, predicted string and email content
	 */
	public Map queryHTMLContent(String htmlContent){

		Map predictionLabel = new HashMap();

		try{
			Long currentPortal = MDHThreadLocal.getHelpdesk();
			// For a portal that was never merged this is null. Copying it then throws, and an
			// empty map is returned.
			Map<Integer, Map> mergedLabelData = portal_based_merged_label_data.get(currentPortal);

			// The threshold is set on the shared vectorizer before every call, because
			// querySentence changes it.
			vector.set_long_word_threshold(0.4);
			vector.load_email_headers(email_label_handler_path);
			// Only the top-level map is copied. The stored map is not changed by the predictor,
			// but the inner row maps are shared.
			predictionLabel = vector.predict_status_html(htmlContent, new HashMap<>(mergedLabelData), true);

		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Error in querying HTML content.", e);
		}

		return predictionLabel;

	} //End of queryHTMLContent


	/**
	 * Method to query the sentence for approval prediction
	 * @param content - string
	 * @return - Map containing label and confidence score
	 */
	public Map querySentence(String content){

		Map predictionLabel = new HashMap();

		try{
			Long currentPortal = MDHThreadLocal.getHelpdesk();
			Map<Integer, Map> mergedLabelData = portal_based_merged_label_data.get(currentPortal);

			// Short content uses a lower long-word threshold
			if(content.length() > 8)
				vector.set_long_word_threshold(0.4);
			else
				vector.set_long_word_threshold(0.3);
			predictionLabel = vector.predict_status(content, new HashMap<>(mergedLabelData), true);

		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Error in querying sentence for Test Zia", e);
		}

		return predictionLabel;
	} //End of querySentence method

	/**
	 * Method to check if the merged label data is present for the portal
	 * @param portalId - id of the portal to check
	 * @return true if merged label data is present, else false
	 */
	public boolean isMergedLabelDataPresentForPortal(long portalId)
	{
		// Returns false both when the portal has no entry and when its entry is empty.
		return portal_based_merged_label_data.containsKey(portalId) && 
				!portal_based_merged_label_data.get(portalId).isEmpty();
	} //End of isMergedLabelDataPresentForPortal method

}
