/*
 * Renders cells in admin configuration list views. After the base renderer runs, it replaces each
 * cell's VALUE with a display name for ID-valued columns, HTML-encoded, or with "-" when the value
 * is null. getAssocColumnValue reads another column of the current row. It caches the table model
 * and the resolved column indexes in a request attribute, so every cell rendered in one request
 * shares them. getInstance hands out one lazily created shared instance.
 */
package com.calvodex.servicedesk.common.action;

import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.model.table.internal.CVTableModelRow;
import com.adventnet.servicedesk.common.listview.SDDefaultTransformer;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class AdminConfigTransformer extends SDDefaultTransformer {
    private Logger logger = Logger.getLogger(AdminConfigTransformer.class.getName());
    private static AdminConfigTransformer adminConfigTransformer = null;

    /**
     * Synchronized so that concurrent first calls create a single instance; every later call
     * returns that same object.
     */
    public static synchronized AdminConfigTransformer getInstance()
    {
        if(adminConfigTransformer==null)
        {        	
            adminConfigTransformer = new AdminConfigTransformer();
        }
        return adminConfigTransformer;
    }

    /**
     * The base renderer runs first so the rendered-attribute map is filled; the VALUE put below
     * then overrides whatever the base placed there.
     */
    public void renderCell(TransformerContext tableContext) throws Exception {
        super.renderCell(tableContext);
        String propName = tableContext.getPropertyName();
        Object value = tableContext.getPropertyValue();
        XSSEncoder xssEncoder = XSSEncoder.getInstance();
        logger.log(Level.FINE, "propName---->" + propName);
        tableContext.getViewContext().getRequest();
        HashMap columnProperties = tableContext.getRenderedAttributes();
        // A null value of any column renders as "-".
        if (value == null) {
            columnProperties.put("VALUE", "-");
        }
        else if (value instanceof java.lang.Long) {

            // Long IDs are matched by column name and turned into display names through
            // CommonUtil, then HTML-encoded before going into the cell.
            if ("STATUSID".equals(propName)) {
                columnProperties.put("VALUE", xssEncoder.encodeHTML(CommonUtil.getInstance().getDispStatusName((Long) value)));
            } else if ("GROUPID".equals(propName)) {
                columnProperties.put("VALUE", xssEncoder.encodeHTML(CommonUtil.getInstance().getDispGroupName((Long) value)));
            }else if ("PRIORITYID".equals(propName)) {
                columnProperties.put("VALUE", xssEncoder.encodeHTML(CommonUtil.getInstance().getDispPriorityName((Long) value)));
            }else if ("CREATEDBY".equals(propName) || "OWNERID".equals(propName) || "TECHNICIANID".equals(propName) || "USERID".equals(propName) || "LASTUPDATEDBY".equals(propName)) {
                columnProperties.put("VALUE", xssEncoder.encodeHTML(CommonUtil.getInstance().getDispUserName((Long) value)));
            }
            else if ("SITEID".equals(propName)){
                // The site name comes from the current user's site map, keyed by the site ID in
                // the cell.
                Map sites = HdServiceDeskUtil.getInstance().getUserSites(HdServiceDeskUtil.getInstance().getUserId());
                columnProperties.put("VALUE",xssEncoder.encodeHTML((String) sites.get((Long) value)));
            }

            else {
                // Other Long columns, and non-Long values below, pass through unchanged and are
                // not encoded here.
                columnProperties.put("VALUE", value);
            }
        } else {
            columnProperties.put("VALUE", value);
        }
        // Whenever a trimmed form was produced, ACTUAL_VALUE is dropped, so only the trimmed form
        // stays among the rendered attributes.
        if (columnProperties.get("TRIMMED_VALUE") != null) {
            columnProperties.remove("ACTUAL_VALUE");
        }
    }

     /**
      * Returns the value of columnName in the current row. The request attribute "modelDetails"
      * holds the table model under "cvmodel" and each column index found so far under its column
      * name.
      */
     public java.lang.Object getAssocColumnValue(TransformerContext tableContext, String columnName) throws java.lang.Exception{
    
    HttpServletRequest req = tableContext.getViewContext().getRequest();
    HashMap modelDetails = null;
    CVTableModelImpl cvmodel = null;
    int columnIndex = 0;
    // On the first call in a request, the map is built from the context's data model, which
    // requires the context to be a TableTransformerContext.
    if(req.getAttribute("modelDetails")==null){
     	modelDetails = new HashMap();
    	modelDetails.put("cvmodel",(CVTableModelImpl)((TableTransformerContext)tableContext).getDataModel());
    }
    else{
    	modelDetails = (HashMap)req.getAttribute("modelDetails");	
    }
    cvmodel = (CVTableModelImpl)modelDetails.get("cvmodel");
    // The column names are scanned only the first time a column is asked for; e.g. with columns
    // [A, B, C], asking for C stores index 2.
    if(modelDetails.get(columnName)==null){
	    String[] columns = CVTableModelImpl.getColumnNames(cvmodel.getColumns());
	    for(int i=0;i<columns.length;i++){
	    	if(columns[i].equals(columnName)){
	    		modelDetails.put(columnName,new Integer(i));
	    		break;
	    	}
	    }    	
    }
    // The map is stored back on each call so later cells in the same request reuse the model and
    // indexes.
    req.setAttribute("modelDetails",modelDetails);
    columnIndex = ((Integer)modelDetails.get(columnName)).intValue();
    // The context's row index selects the row, and the cached column index picks the value out of
    // its contents.
    CVTableModelRow row = cvmodel.getCVTableModelRow(tableContext.getRowIndex());
    return row.getRowContents().get(columnIndex);
}
}
