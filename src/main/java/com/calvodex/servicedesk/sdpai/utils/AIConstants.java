/*
 * Shared string constants for the AI features: module and action names, v3 API entity names,
 * prediction result labels, job operations, algorithm names and supported language lists. Other
 * classes compare against them, as AIFileUtil does with the action name and algorithm.
 */
package com.calvodex.servicedesk.sdpai.utils;

public class AIConstants {

    //other constants
    public static final String DEFAULT_TRAINING = "default training";
    public static final String MODULE_REQUEST = "request";
    public static final String MODULE_GENERAL = "general";

    /**
     * Each ACTION_ constant has the same value as its plain prediction counterpart, so either form
     * matches the same action name.
     */
    public static final String ACTION_CATEGORY_PREDICTION = "categoryprediction";
    public static final String ACTION_TEMPLATE_PREDICTION = "templateprediction";
    public static final String ACTION_REOPEN_PREDICTION = "reopenprediction";
    public static final String ACTION_APPROVAL_PREDICTION = "approvalprediction";
    public static final String CATEGORY_PREDICTION = "categoryprediction";
    public static final String TEMPLATE_PREDICTION = "templateprediction";
    public static final String REOPEN_PREDICTION = "reopenprediction";
    public static final String APPROVAL_PREDICTION = "approvalprediction";

    /**
     * Entity names passed to the v3 API, for example ENTITY_TRAINING_JOB when AIConfigUtil adds or
     * updates a training job.
     */
    public static final String ENTITY_MODULE = "zia_module";
    public static final String ENTITY_TRAINING_JOB = "zia_training_job";
    public static final String ENTITY_ZIAMODEL = "zia_model";
    public static final String ENTITY_SDPAI = "sdpai";
    public static final String ENTITY_WOSUGGESTION = "zia_wo_suggestion";
    public static final String ENTITY_WODISCARDDETAILS = "zia_wo_discarddetail";
    public static final String ENTITY_TRAINING_DETAIL = "zia_training_detail";
    public static final String ENTITY_ZIAACTION = "zia_action";
    public static final String ENTITY_GETZIASCOPE = "getziascope";
    public static final String ENTITY_APPROVALPREDICTION = "zia_approval_prediction";
    public static final String ENTITY_REOPENPREDICTION = "zia_reopen_prediction";
    public static final String ENTITY_APPROVAL_NOTIFICATION = "approval_notifications";
    public static final String ENTITY_REOPEN_NOTIFICATION = "reopen_notifications";

    // Values used in Approval & ReOpen Prediction
    public static final String REOPEN_VALID_PREDICTION = "Reopen";
    public static final String REOPEN_NOISE_PREDICTION = "Retain Closure";
    public static final String UNKNOWN_PREDICTION = "Unable to predict";
    public static final String APPROVE_PREDICTION_VALUE = "Approve";
    public static final String REJECT_PREDICTION_VALUE = "Reject";

    public static final String JOB_OPERATION_CREATE = "CREATE";
    public static final String JOB_OPERATION_UPDATE = "UPDATE";
    /**
     * AIFileUtil compares the algorithm to WVCS_ALGORITHM case-sensitively to decide whether a
     * work order ID is written.
     */
    public static final String WVCS_ALGORITHM = "WVCS";
    public static final String FASTTEXT_ALGORITHM = "FASTTEXT";

    /**
     * Both arrays hold three entries whose positions line up by value: english with -ENG, spanish
     * with -SPA, swedish with -SWE.
     */
    public static final String[] MLAP_SUPPORTED_LANGUAGES = new String[]{"english", "spanish","swedish"};
    public static final String[] MLAP_SUPPORTED_SUFFIXES = new String[]{"-ENG","-SPA","-SWE"};

}
