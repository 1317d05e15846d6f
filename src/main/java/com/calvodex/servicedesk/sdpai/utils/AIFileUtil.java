/*
 * Writes training data to disk as JSON Lines, one object per work order, in a dataset folder below
 * the application root. writeWOListToJSON builds the file name from the action name and a
 * timestamp and writes each record; writeDataIntoFile calls it and turns a null, missing or
 * unreadable result into an exception, so callers get a readable file or a failure.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AIFileUtil {
    private static final Logger LOGGER = Logger.getLogger(AIFileUtil.class.getName());
    /**
     * Computed once at class load and never created here; if the folder is absent FileOutputStream
     * fails, the IOException is only logged, and writeDataIntoFile then throws because the file
     * does not exist.
     */
    private static String baseDirectory = SDDataManager.getInstance().getRootDir() + File.separator + "ZIA" + File.separator + "dataset";

    public static File writeDataIntoFile(TrainingParameter trainingParameter) throws Exception {
        File file = writeWOListToJSON(trainingParameter);
        if (file != null && file.exists() && file.canRead()) {
            return file;
        } else {
            String errorMsg = "Unable to create/read file";
            throw new Exception(errorMsg);
        }
    }

    // writes one JSON line per work order into the dataset directory
    public static File writeWOListToJSON(TrainingParameter trParams) {
        File file = null;
        JSONObject jsonObject = null;
        // A null or empty data list writes nothing and returns null.
        if (trParams.getDataList() != null && !trParams.getDataList().isEmpty()) {
            // In an English locale, action categoryprediction gives a name like
            // categoryprediction_wo_march_5_14_7_42.jsonl.
            String fileName = trParams.getActionName() + "_wo_" + generateFileName() + ".jsonl";
            file = new File(baseDirectory, fileName);
            LOGGER.log(Level.INFO, "file::{0}", fileName);
            OutputStream ous = null;
            FileOutputStream fous = null;
            try {
                fous = new FileOutputStream(file);
                ous = new BufferedOutputStream(fous);
                String inputData = null;
                for (Object wo : trParams.getDataList()) {
                    AIWorkOrder woc = (AIWorkOrder) wo;
                    jsonObject = new JSONObject();
                    // The label key is "category" only for category prediction, compared ignoring
                    // case; every other action writes "template".
                    if (AIConstants.CATEGORY_PREDICTION.equalsIgnoreCase(trParams.getActionName()))
                        jsonObject.put("category", woc.getCategory());
                    else
                        jsonObject.put("template", woc.getTemplate());
                    // The work order ID is added only when the algorithm is exactly WVCS; FASTTEXT
                    // records carry only label, subject and description.
                    if (trParams.getAlgorithm().equals(AIConstants.WVCS_ALGORITHM))
                        jsonObject.put("id", woc.getWorkOrderId());
                    jsonObject.put("subject", woc.getSubject());
                    jsonObject.put("description", woc.getContent());
                    inputData = jsonObject.toString() + "\n";
                    // Encoded with the platform default charset, one JSON object per line.
                    ous.write(inputData.getBytes());
                }
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, ex.getMessage());
            } finally {
                // Closing the buffered stream first flushes its buffer into the file stream;
                // closing fous afterwards has no further effect.
                if (ous != null) {
                    try {
                        ous.close();
                    } catch (IOException ex) {
                        LOGGER.log(Level.SEVERE, ex.getMessage());
                    }
                }
                if (fous != null) {
                    try {
                        fous.close();
                    } catch (IOException ex) {
                        LOGGER.log(Level.SEVERE, ex.getMessage());
                    }
                }
            }
            LOGGER.log(Level.INFO, "file returned");
            return file;
        }
        return null;
    }


    /**
     * Pieces are not zero-padded and include no year or seconds: month name in the default locale,
     * day, 24-hour hour, minute and millisecond, all lower-cased.
     */
    public static String generateFileName() {
        String fileName = null;
        Calendar cal = Calendar.getInstance();
        int date = cal.get(Calendar.DATE);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int millis = cal.get(Calendar.MILLISECOND);
        DateFormatSymbols dfs = new DateFormatSymbols();
        String[] months = dfs.getMonths();
        String month = months[cal.get(Calendar.MONTH)];

        fileName = month + "_" + date + "_" + hour + "_" + minute + "_" + millis;

        return fileName.toLowerCase();
    }

}
