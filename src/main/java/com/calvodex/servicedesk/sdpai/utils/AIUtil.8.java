package com.calvodex.servicedesk.sdpai.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.ZIAModel;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.dao.ZIAModelDAO;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import java.io.File;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AIUtil { 
	
	private static Logger logger = Logger.getLogger(AIUtil.class.getName());
	
	

	 public static JSONObject getDataToDisplay(String prediction,String language) throws Exception {

		 JSONObject resultObj = new JSONObject();
		 boolean multiLingualLicense = ResourcesUtil.getInstance().isLocalizationSupported();

		 // For approval prediction the language argument is ignored. One entry is built per
		 // supported language, but only English without a localization license. A
		 // "verified-emailapproval" entry holding only custom data is also added.
		 if(prediction.equalsIgnoreCase("approvalprediction")) {
			 for(String lang : AIConstants.MLAP_SUPPORTED_LANGUAGES) {
				 if(multiLingualLicense || "english".equalsIgnoreCase(lang)) {
					 JSONObject customDataObj = getDisplayData("custom", prediction, lang);
					 JSONObject displayDataObj = getDisplayData("display", prediction, lang);
					 JSONObject displayCustomOject = new JSONObject();
					 displayCustomOject.put("customdata", customDataObj);
					 displayCustomOject.put("displaydata", displayDataObj);
					 resultObj.put(lang, displayCustomOject);
				 }
			 }	
			 JSONObject verifiedDataObj = getDisplayData("custom", prediction, "verified-emailapproval");
			 JSONObject verifiedData = new JSONObject();
			 verifiedData.put("customdata", verifiedDataObj);	
			 resultObj.put("verified-emailapproval", verifiedData);
		 }
		 else {
			 // Every other prediction returns a single "defaultdata" entry for the requested
			 // language.
			 JSONObject displayData = getDisplayData("display", prediction, language);
			 resultObj.put("defaultdata", displayData);
		 }
		 return resultObj;
	 } 

	 public static void updateApprovalPrediction(String option) throws Exception {

		 Criteria aiCri = new Criteria(Column.getColumn("AI_Module","ACTIONNAME"),"approvalprediction",0);
		 DataObject moduleDO = ResourcesUtil.getInstance().get("AI_Module", aiCri);
		 // Only an existing approvalprediction row is updated. If none exists, nothing is written.
		 if (!moduleDO.isEmpty()) {
			 Row modRow = moduleDO.getRow("AI_Module", aiCri);
			 modRow.set("ACTION_ENABLED", option);
			 moduleDO.updateRow(modRow);
			 ResourcesUtil.getInstance().update(moduleDO);
			 logger.log(Level.INFO,"prediction updated successfully");
		 }
	 }

	 public static void disableApprovalAcknowledgementNotification() throws Exception {

		 String notifName = "EnableAcknowledgeMentNotification";
		 String enableAcknowledgeNotification =  GlobalConfigUtil.getInstance().getGlobalConfigValue("EnableAcknowledgeMentNotification","ApprovalEmailReplyAction");
		 // Only the exact lowercase "true" triggers the update. A missing or different value
		 // leaves the setting as it is.
		 if("true".equals(enableAcknowledgeNotification))
		 {
			 GlobalConfigUtil.getInstance().updateGlobalConfigValue(notifName, "ApprovalEmailReplyAction", "false");
		 }
	 }

	 public static String getApprovalPrediction() throws Exception
	 {
		 // Maps the enabled flag of the general approvalprediction action to the strings "true" or
		 // "false".
		 Boolean isEnabled = AIModuleDAO.getInstance().isZiaActionEnabled("general","approvalprediction");
		 if(isEnabled) {
			 return "true";
		 }
		 else
		 {
			 return "false";
		 }
	 }

	 /**
	  * For a supported module, writes one history row and three diff rows: the approval mail
	  * content, the Zia prediction and the user's verification.
	  */
	 public static void updateVerificationHistory(JSONObject verifyJSON) throws Exception
	 {
		 	Long loggedInUser = ServiceDeskUtil.getInstance().getUserId();
		 	// "module" and "entityid" are required, and getString or getLong throw JSONException
		 	// when either is missing. The optional fields fall back to an empty string.
		 	String module = verifyJSON.getString("module");
		 	Long entityId = verifyJSON.getLong("entityid");
		 	String operation = verifyJSON.optString("operation");
		 	String content = verifyJSON.optString("mailcontent");
		 	String prediction = verifyJSON.optString("prediction");
		 	String verifiedas = verifyJSON.optString("verifiedas");

		 	// Module names match case-insensitively. An unknown module writes no history.
		 	if(module!=null && module.equalsIgnoreCase("request"))
		 	{
		 		DataObject hisdaob = ResourcesUtil.getInstance().constructDataObject();
		 		Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(entityId, loggedInUser, operation);
		 		hisdaob.addRow(hisRow);
		 		ResourcesUtil.getInstance().add(hisdaob);
		 		DataObject hisdiff = ResourcesUtil.getInstance().constructDataObject();
		 		Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
		 		woHistoryDiffRow.set("COLUMNNAME", "APPROVAL_MAIL_CONTENT");
		 		woHistoryDiffRow.set("CURRENT_VALUE", content);
		 		// Each diff row copies HISTORYID from the history row, so that row is added before
		 		// the diff rows are built. The same order holds in every branch below.
		 		woHistoryDiffRow.set("HISTORYID", hisRow.get("HISTORYID"));
		 		hisdiff.addRow(woHistoryDiffRow);
		 		Row woHistoryDiffRow1 = new Row("WorkOrderHistoryDiff");
		 		woHistoryDiffRow1.set("COLUMNNAME", "ZIA_PREDICTED_AS");
		 		woHistoryDiffRow1.set("CURRENT_VALUE", prediction);
		 		woHistoryDiffRow1.set("HISTORYID", hisRow.get("HISTORYID"));
		 		hisdiff.addRow(woHistoryDiffRow1);
		 		Row woHistoryDiffRow2 = new Row("WorkOrderHistoryDiff");
		 		woHistoryDiffRow2.set("COLUMNNAME", "USER_VERIFIED_AS");
		 		woHistoryDiffRow2.set("CURRENT_VALUE", verifiedas);
		 		woHistoryDiffRow2.set("HISTORYID", hisRow.get("HISTORYID"));
		 		hisdiff.addRow(woHistoryDiffRow2);
		 		ResourcesUtil.getInstance().add(hisdiff);
		 	}
		 	else if(module!=null && module.equalsIgnoreCase("change"))
		 	{
		 		DataObject mappingDO = ResourcesUtil.getInstance().constructDataObject();
		 		Row historyRow = new Row("ChangeHistory");
		 		historyRow.set("CHANGEID", entityId);
		 		historyRow.set("OPERATIONOWNERID",loggedInUser );
		 		historyRow.set("OPERATIONTIME", System.currentTimeMillis());
		 		historyRow.set("OPERATION", operation);
		 		mappingDO.addRow(historyRow);
		 		ResourcesUtil.getInstance().add(mappingDO);
		 		DataObject hisdiff = ResourcesUtil.getInstance().constructDataObject();
		 		Row hisdiffRow = new Row("ChangeHistoryDiff");
		 		hisdiffRow.set("COLUMNNAME", "APPROVAL_MAIL_CONTENT");
		 		hisdiffRow.set("CURRENT_VALUE", content);
		 		hisdiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
		 		hisdiff.addRow(hisdiffRow);
		 		Row hisdiffRow1 = new Row("ChangeHistoryDiff");
		 		hisdiffRow1.set("COLUMNNAME", "ZIA_PREDICTED_AS");
		 		hisdiffRow1.set("CURRENT_VALUE", prediction);
		 		hisdiffRow1.set("HISTORYID", historyRow.get("HISTORYID"));
		 		hisdiff.addRow(hisdiffRow1);
		 		Row hisdiffRow2 = new Row("ChangeHistoryDiff");
		 		hisdiffRow2.set("COLUMNNAME", "USER_VERIFIED_AS");
		 		hisdiffRow2.set("CURRENT_VALUE", verifiedas);
		 		hisdiffRow2.set("HISTORYID", historyRow.get("HISTORYID"));
		 		hisdiff.addRow(hisdiffRow2);
		 		ResourcesUtil.getInstance().add(hisdiff);
		 	}
		 	else if(module!=null && module.equalsIgnoreCase("release"))
		 	{
		 		DataObject mappingDO = ResourcesUtil.getInstance().constructDataObject();
		 		Row historyRow = new Row("ReleaseHistory");
		 		historyRow.set("RELEASEID", entityId);
		 		historyRow.set("OPERATIONOWNERID",loggedInUser );
		 		historyRow.set("OPERATIONTIME", System.currentTimeMillis());
		 		historyRow.set("OPERATION", operation);
		 		mappingDO.addRow(historyRow);
		 		ResourcesUtil.getInstance().add(mappingDO);
		 		DataObject hisdiff = ResourcesUtil.getInstance().constructDataObject();
		 		Row hisdiffRow = new Row("ReleaseHistoryDiff");
		 		hisdiffRow.set("COLUMNNAME", "APPROVAL_MAIL_CONTENT");
		 		hisdiffRow.set("CURRENT_VALUE", content);
		 		hisdiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
		 		hisdiff.addRow(hisdiffRow);
		 		Row hisdiffRow1 = new Row("ReleaseHistoryDiff");
		 		hisdiffRow1.set("COLUMNNAME", "ZIA_PREDICTED_AS");
		 		hisdiffRow1.set("CURRENT_VALUE", prediction);
		 		hisdiffRow1.set("HISTORYID", historyRow.get("HISTORYID"));
		 		hisdiff.addRow(hisdiffRow1);
		 		Row hisdiffRow2 = new Row("ReleaseHistoryDiff");
		 		hisdiffRow2.set("COLUMNNAME", "USER_VERIFIED_AS");
		 		hisdiffRow2.set("CURRENT_VALUE", verifiedas);
		 		hisdiffRow2.set("HISTORYID", historyRow.get("HISTORYID"));
		 		hisdiff.addRow(hisdiffRow2);
		 		ResourcesUtil.getInstance().add(hisdiff);
		 	}
		 	else if(module!=null && module.equalsIgnoreCase("purchaseorder"))
		 	{
		 		DataObject mappingDO = ResourcesUtil.getInstance().constructDataObject();
		 		Row historyRow = new Row("POHistory");
		 		historyRow.set("PURCHASEORDERID", entityId);
		 		historyRow.set("OPERATIONOWNERID",loggedInUser);
		 		historyRow.set("OPERATIONTIME", System.currentTimeMillis());
		 		mappingDO.addRow(historyRow);
		 		ResourcesUtil.getInstance().add(mappingDO);
		 		DataObject hisdiff = ResourcesUtil.getInstance().constructDataObject();
		 		Row hisdiffRow = new Row("POHistoryDiff");
		 		// Purchase order and purchase request history rows carry no OPERATION. It is set
		 		// on each of the three diff rows instead.
		 		hisdiffRow.set("OPERATION",operation );
		 		hisdiffRow.set("COLUMNNAME", "APPROVAL_MAIL_CONTENT");
		 		hisdiffRow.set("CURRENT_VALUE", content);
		 		hisdiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
		 		hisdiff.addRow(hisdiffRow);
		 		Row hisdiffRow1 = new Row("POHistoryDiff");
		 		hisdiffRow1.set("OPERATION",operation );
		 		hisdiffRow1.set("COLUMNNAME", "ZIA_PREDICTED_AS");
		 		hisdiffRow1.set("CURRENT_VALUE", prediction);
		 		hisdiffRow1.set("HISTORYID", historyRow.get("HISTORYID"));
		 		hisdiff.addRow(hisdiffRow1);
		 		Row hisdiffRow2 = new Row("POHistoryDiff");
		 		hisdiffRow2.set("OPERATION",operation );
		 		hisdiffRow2.set("COLUMNNAME", "USER_VERIFIED_AS");
		 		hisdiffRow2.set("CURRENT_VALUE", verifiedas);
		 		hisdiffRow2.set("HISTORYID", historyRow.get("HISTORYID"));
		 		hisdiff.addRow(hisdiffRow2);
		 		ResourcesUtil.getInstance().add(hisdiff);
		 	}
		 	else if(module!=null && module.equalsIgnoreCase("purchaserequest"))
		 	{
		 		DataObject mappingDO = ResourcesUtil.getInstance().constructDataObject();
		 		Row historyRow = new Row("PRHistory");
		 		historyRow.set("REQUESTID", entityId);
		 		historyRow.set("OPERATIONOWNERID",loggedInUser);
		 		historyRow.set("OPERATIONTIME", System.currentTimeMillis());
		 		mappingDO.addRow(historyRow);
		 		ResourcesUtil.getInstance().add(mappingDO);
		 		DataObject hisdiff = ResourcesUtil.getInstance().constructDataObject();
		 		Row hisdiffRow = new Row("PRHistoryDiff");
		 		hisdiffRow.set("OPERATION",operation );
		 		hisdiffRow.set("COLUMNNAME", "APPROVAL_MAIL_CONTENT");
		 		hisdiffRow.set("CURRENT_VALUE", content);
		 		hisdiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
		 		hisdiff.addRow(hisdiffRow);
		 		Row hisdiffRow1 = new Row("PRHistoryDiff");
		 		hisdiffRow1.set("OPERATION",operation );
		 		hisdiffRow1.set("COLUMNNAME", "ZIA_PREDICTED_AS");
		 		hisdiffRow1.set("CURRENT_VALUE", prediction);
		 		hisdiffRow1.set("HISTORYID", historyRow.get("HISTORYID"));
		 		hisdiff.addRow(hisdiffRow1);
		 		Row hisdiffRow2 = new Row("PRHistoryDiff");
		 		hisdiffRow2.set("OPERATION",operation );
		 		hisdiffRow2.set("COLUMNNAME", "USER_VERIFIED_AS");
		 		hisdiffRow2.set("CURRENT_VALUE", verifiedas);
		 		hisdiffRow2.set("HISTORYID", historyRow.get("HISTORYID"));
		 		hisdiff.addRow(hisdiffRow2);
		 		ResourcesUtil.getInstance().add(hisdiff);
		 	}
	 }

	 /**
	  * Counts the caller's approval and rejection samples together with the wizard's custom
	  * positive and negative arrays. A missing array counts as zero.
	  */
	 public static Boolean isBalancedData(JSONArray appJSON,JSONArray rejJSON,String action) throws Exception
	 {
		 logger.log(Level.FINE, "inside arr balanced data::app::{0}::rej::{1}",new Object[] {appJSON,rejJSON});
		 JSONObject dataObj = getWizardContent(action);
		 JSONArray customPositive = new JSONArray();
		 JSONArray customNegative = new JSONArray();
		 if(dataObj.has("positiveArray")) {
			 customPositive = dataObj.getJSONArray("positiveArray");
		 }
		 if(dataObj.has("negativeArray")) {
			 customNegative = dataObj.getJSONArray("negativeArray");
		 }
		 
		 logger.log(Level.FINE, "customPositive::{0}::customNegative::{1}",new Object[] {customPositive,customNegative});
		 
		 int appCount = appJSON.length()+customPositive.length();
		 int rejCount = rejJSON.length()+customNegative.length();
		 logger.log(Level.INFO, "appcount::{0}::rejcount::{1}",new Object[] {appCount,rejCount} );
		 int minCount = appCount;
		 int totalData = appCount+rejCount;
		 if(rejCount<appCount) {
			 minCount = rejCount;
		 }

		 logger.log(Level.INFO, "mincount::{0}",minCount);
		 // Balanced when the smaller class makes up at least 40% of all data
		 int minPercentage = (minCount*100)/totalData;
		 logger.log(Level.INFO, "minper::{0}",minPercentage);
		 if(minPercentage<40) {
			 return false;
		 }
		 return true;
	 }

	 /**
	  * The key count of each object is used as the size of that class.
	  */
	 public static Boolean isBalancedData(JSONObject appJSON,JSONObject rejJSON) throws Exception
	 {
		 logger.log(Level.INFO, "inside balanced data::");
		 int minCount = appJSON.length();
		 int totalData = appJSON.length()+rejJSON.length();
		 if(rejJSON.length()<appJSON.length()) {
			 minCount = rejJSON.length();
		 }

		 logger.log(Level.INFO, "mincount::{0}",minCount);
		 // This uses the same 40% rule as the array overload. With two empty objects the division
		 // throws ArithmeticException.
		 int minPercentage = (minCount*100)/totalData;
		 logger.log(Level.INFO, "minper::{0}",minPercentage);
		 if(minPercentage<40) {
			 return false;
		 }
		 return true;
	 }
	 
	/**
	 * True only when the module has an active model and a file named by its model id exists under
	 * the root directory's ZIA/output folder.
	 */
	public static boolean modelAvailable(String action, Long moduleId) throws Exception {
		boolean modelAvailable = false; 

		String model = null;
		ZIAModel ziaModel = ZIAModelDAO.getInstance().getActiveModel(moduleId);
		if(ziaModel!=null) {
			model = ziaModel.getModelId();
		}

		if(model!=null) {
			String modelPath  = SDDataManager.getInstance().getRootDir()+File.separator+"ZIA"+File.separator+"output"+File.separator+model;
			logger.log(Level.INFO,"modelpath::{0}",modelPath);
			File mfile = new File(modelPath);
			logger.log(Level.INFO,"file exists::{0}",mfile);
			if(mfile.exists()) {
				modelAvailable = true;	
			}
		}

		return modelAvailable;
	}

	public static Boolean isZiaActionNotYetEnabled(String prediction) throws Exception
	{
		if(prediction.equalsIgnoreCase("approvalprediction")) {
			// A missing property parses as false, so an approval or reopen action that was never
			// enabled reports true.
			return !(Boolean.parseBoolean(getAIProperty("approval_prediction_enabled_once")));
		}
		else if(prediction.equalsIgnoreCase("reopenprediction")) {
			return !(Boolean.parseBoolean(getAIProperty("reopen_prediction_enabled_once")));	
		}
		else {
			// For other predictions this is true only when the action is disabled and no default
			// model id exists.
			AIModule aiModule = AIModuleDAO.getInstance().getModule("request", prediction);
			Boolean isActionEnabled = aiModule.getActionEnabled();
			String defaultModel = ZIAModelDAO.getInstance().getDefaultModelID(prediction, aiModule.getId());
			logger.log(Level.INFO,"action enabled:::{0}::def model::{1}",new Object[] {isActionEnabled, defaultModel});
			if(!isActionEnabled && defaultModel==null) {
				return true;
			}
		}

		return false;
	}


	public static Boolean isBackupModelNotAvailable(String prediction) throws Exception
	{
		if(prediction.equalsIgnoreCase("approvalprediction")) {
			boolean isModelPresentInCache = false;
			long portalId = MDHThreadLocal.getHelpdesk();
			try {
				// Any Throwable from the cache check, errors included, is logged and treated as no
				// merged data. The method then reports the backup model as missing.
				isModelPresentInCache = ApprovalPrediction.getInstance().isMergedLabelDataPresentForPortal(portalId);
			} catch (Throwable t) {
				logger.log(Level.SEVERE,"Error in checking if merged label data is present for portal in approval prediction",t);
			}	
			return !isModelPresentInCache;
		}
		else {
			// True only when the action is disabled and no model file exists on disk.
			AIModule aiModule = AIModuleDAO.getInstance().getModule("request", prediction);
			Boolean isActionEnabled = aiModule.getActionEnabled();
			Boolean modelAvailable = modelAvailable(aiModule.getAction(),aiModule.getId());	
			logger.log(Level.INFO,"action enabled:::{0}::model available::{1}",new Object[] {isActionEnabled, modelAvailable});
			if(!isActionEnabled && !modelAvailable) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Builds the dataset CSV name from action, dataset type and language. Actions other than
	 * approvalprediction use the reopen files.
	 */
	public static String getDatasetFileName(String action, String datasetType, String languageOfDataset) {
		
		Long currentPortal = MDHThreadLocal.getHelpdesk();
		Boolean isDefaultPortal = MDHSettings.getInstance().isDefaultHelpdesk(currentPortal);
		String fileName;
		
		// Dataset type matches case-sensitively, while action matches case-insensitively.
		if(datasetType.equals("default")) {
			if(action.equalsIgnoreCase("approvalprediction")) { 
				fileName = "default-emailapproval.csv";
			}
			else {
				fileName = "default-reopen.csv";
			}
		}
		else if (datasetType.equals("custom")) {
			if(action.equalsIgnoreCase("approvalprediction")) { 
				// A null language is treated like "verified-emailapproval". With portal 5 this
				// gives "verified-emailapproval-5.csv".
				if(languageOfDataset == null || languageOfDataset.equals("verified-emailapproval")) {
					fileName = "verified-emailapproval"+ "-" + currentPortal + ".csv";
				}
				else {
					fileName = "customized-emailapproval"+ getLanguageSuffix(languageOfDataset) + "-" + currentPortal + ".csv";
				}
			} 
			else {
				// Reopen datasets get the portal id suffix only outside the default portal, for
				// example "customized-reopen-5.csv" for portal 5.
				fileName = "customized-reopen.csv";
				if(!isDefaultPortal) {
					fileName = "customized-reopen"+ "-" + currentPortal + ".csv";
				}
			}
		}
		else {
			// Any dataset type other than "default" or "custom" is treated as display data. For
			// reopen it resolves to the same file as the custom type.
			if(action.equalsIgnoreCase("approvalprediction")) { 
				fileName = "display-emailapproval"+ getLanguageSuffix(languageOfDataset) + ".csv";
			} 
			else {
				fileName = "customized-reopen.csv";
				if(!isDefaultPortal) {
					fileName = "customized-reopen"+ "-" + currentPortal + ".csv";
				}
			}
		}
		
		return fileName;
	}
	
	/**
	 * Only reopenprediction is handled. Any other action returns without writing.
	 */
	public static void setDataBalancedStatus(String propValue, String action) throws Exception {
		if("reopenprediction".equalsIgnoreCase(action)) {
			String propName = "BALANCED_REOPEN";
			// "delete" removes BALANCED_REOPEN only when it exists, and the tech-space update runs
			// only in that case.
			if("delete".equalsIgnoreCase(propValue)) {
				if(getAIProperty(propName) != null) {
					Criteria crit = new Criteria(Column.getColumn("AI_Properties", "PROPNAME"), (propName),
						0);
					ResourcesUtil.getInstance().delete(crit);
					updateStatusInTechSpace(propValue,action);
				}
			}
			else {
				// Any other value is upserted: an existing row is updated, otherwise a new one is
				// inserted.
				Criteria crit= new Criteria(Column.getColumn("AI_Properties", "PROPNAME"), (propName), 0);
				DataObject dobj = ResourcesUtil.getInstance().get("AI_Properties", crit);
				if(!dobj.isEmpty()) {
					Row row = dobj.getRow("AI_Properties");
					row.set("PROPVALUE", propValue);
					dobj.updateRow(row);
					ResourcesUtil.getInstance().update(dobj);
				}
				else {
					DataObject aiDO = ResourcesUtil.getInstance().constructDataObject();
					Row aiRow = new Row("AI_Properties");
					aiRow.set("PROPNAME", propName);
					aiRow.set("PROPVALUE", propValue);
					aiDO.addRow(aiRow);
					ResourcesUtil.getInstance().add(aiDO);
				}
				updateStatusInTechSpace(propValue,action);
				
				// The value is also stored in the current thread's map, which is created if
				// absent, so later code on this thread sees the new status.
				HashMap threadLocalMap = SDPThreadLocal.get();
				if(threadLocalMap == null){
					threadLocalMap = new HashMap();
				}
				threadLocalMap.put("zia_balanced_data", propValue);
				SDPThreadLocal.set(threadLocalMap);
			}
		}

	}


}
