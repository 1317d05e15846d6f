/*
 * Makes sure the PDF export folder exists below the server root and logs the outcome. A failure is
 * only logged, never thrown.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import java.io.File;
import java.util.logging.Logger;

/**
 * Export of records to PDF files, run as an external-action job. Starting it prepares the export folder
 * (exports/pdf below the server root) into which the files are written.
 */
public class PDFExport
{
    private static Logger logger = Logger.getLogger(PDFExport.class.getName());

    public void intializePdfExport()
    {
        File dir = new File(new File(SDDataManager.getInstance().getRootDir()), "exports" + File.separator + "pdf");
        // An existing folder is reused. If creation fails, the method logs a warning and returns
        // early, so the ready message is not logged.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            logger.warning("Could not create the PDF export folder " + dir);
            return;
        }
        logger.info("PDF export folder ready : " + dir.getAbsolutePath());
    }
}
