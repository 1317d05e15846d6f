/*
 * Handles the confirm step of a CSV import driven by ConfirmCSIImportForm. A request passes only
 * if it is a POST from a user with CSIConfig permission. When the form carries no import data, the
 * user is forwarded to GetInputFile. Otherwise the uploaded CSV is read from the user's attachment
 * folder and handed to CSVCategoryUtil, then the file is deleted. The request then goes to Success
 * with the result table attached.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.setup.form.ConfirmCSIImportForm;
import com.calvodex.servicedesk.setup.util.CSVCategoryUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConfirmCSIImportAction {

    private static Logger logger = Logger.getLogger(ConfirmCSIImportAction.class.getName());

    /**
     * This default constructor need not be explicitly defined. Just added here for clarity.
     */
    public ConfirmCSIImportAction() {
    }

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	
    	String requestMethod = request.getMethod();
    	// Only POST requests proceed; any other method gets the AuthError forward, as does a user
    	// without CSIConfig permission.
    	if (!requestMethod.equalsIgnoreCase("POST")) {
    		return mapping.findForward("AuthError");
    	}
        if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "CSIConfig")) {
            return  mapping.findForward("AuthError");
        }
        ConfirmCSIImportForm cif = (ConfirmCSIImportForm)form;
        logger.log(Level.FINE, "ConfirmCSIImportAction - CN : {0} SCN : {1} IN : {2} import data : {3} cif.getFileName(): {4}", new Object[]{cif.getCategoryName(),cif.getSubCategoryName(),cif.getItemName(),cif.getImportData(),cif.getFileName()});
        String importData = cif.getImportData();
        String fileName = cif.getFileName();
        // Directory traversal characters are stripped from the client-supplied file name before it
        // is joined to the folder path.
        fileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
        // A null importData means no import has been confirmed yet, so the request falls through
        // to the input-file forward at the end.
        if(importData != null) {
            cif.setImportData(null);
            logger.log(Level.FINE, "Inside CSI import now...");		
						
            // The path is relative to the working directory, ./Attachments/<user id>/csv/; for
            // user 5 that is ./Attachments/5/csv/ with the platform separator.
            String filePath = new StringBuffer().append(".").append(File.separator).append("Attachments").append(File.separator).append(ServiceDeskUtil.getInstance().getUserIdFromAPIContext()).append(File.separator).append("csv").append(File.separator).toString();
            FileInputStream fis = new FileInputStream(new File(filePath, fileName));
            Vector importStatus = null;
            try
            {
                Hashtable ht = CSVCategoryUtil.getInstance().importDataFromCSV(fis, cif);
                // The result table is published as IMPORT_RESULT_HASH only if the file still
                // exists after the import and has been deleted. Otherwise a FileNotFoundException
                // ends the action.
                File fileToBeDeleted = new File(filePath, fileName);
                if (fileToBeDeleted.exists())
                {
                    boolean fileDeleted = fileToBeDeleted.delete();
                    logger.log(Level.FINE, "The file got deleted : {0}", fileDeleted);
                }
                else
                {
                    throw new FileNotFoundException("File: "+fileName+"doesnt exists");
                }

                request.setAttribute("IMPORT_RESULT_HASH", ht);
            }
            catch (Exception e)
            {
                // close the stream before rethrowing the import failure
                fis.close();
                throw e;
            }
            finally
            {
                // Closes the stream on the success path as well.
                if(fis != null)
                {
                    fis.close();
                }
            }

            return mapping.findForward("Success"); 
        }
        return mapping.findForward("GetInputFile");
    }
}
