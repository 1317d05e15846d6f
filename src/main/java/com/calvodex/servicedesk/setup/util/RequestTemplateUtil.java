/*
 * Reads request templates and the default values of one template's fields. Each result is a
 * LinkedHashMap that begins with OPERATIONSTATUS and MESSAGE entries, followed by nested maps
 * keyed by template id. The template list comes straight from the RequestTemplate_List table and
 * is limited to non-catalog rows. The field lookup first asks ServiceCatalogUtil whether the
 * template is a catalog one and takes field details from ServiceTemplateUtil or WOTemplateUtil
 * accordingly. It then turns default values into readable names where a list, subcategory or item
 * lookup applies. Access is through one lazily created shared instance.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestTemplateUtil {

    private static RequestTemplateUtil requestTemplateUtil = null;
    private static final Logger LOGGER = Logger.getLogger(RequestTemplateUtil.class.getName());

    private RequestTemplateUtil() {

    }

    /**
     * The method is synchronized on the class, so concurrent first calls still create and share a
     * single instance.
     */
    public static synchronized RequestTemplateUtil getInstance() {
        if (requestTemplateUtil == null) {
            requestTemplateUtil = new RequestTemplateUtil();
        }
        return requestTemplateUtil;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
        //Cloning of this class is not allowed, so that only one instance will be availabe for the class
    }
    /**
     * Template name details are retrieved from the database.
     *
     * @return template DataObject
     * @throws Exception when data retrieval operation fails
     */
    private DataObject getAllRequestTemplatesDO() throws Exception {
        SelectQueryImpl templateSQL = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
        // Every column is selected. The criteria on IS_CATALOG_TEMPLATE against false leaves
        // catalog templates out of the list.
        templateSQL.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
        Criteria criteria = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), false, 0);
        templateSQL.setCriteria(criteria);
        DataObject templateDO = DataAccessUtil.getInstance().get(templateSQL);
        LOGGER.log(Level.FINE, "getAllRequestTemplatesDO {0}", templateDO);
        return templateDO;
    }
        /**
     * All Template list details are retrieved from the database.
     *
     * @return templateHash                the detail of all templates in HashMap
     * @throws Exception            when data retrieval operation fails
     */
    public LinkedHashMap getRequestTemplates() throws Exception {
        LinkedHashMap templateHash = new LinkedHashMap();
        DataObject templateDO = getAllRequestTemplatesDO();
        if (templateDO.isEmpty()) {
            LOGGER.log(Level.INFO, "No entry is available for the Request Templates");
            templateHash.put("OPERATIONSTATUS", "Failure");
            templateHash.put("MESSAGE", "No detail is available in Request Template");
        } else {
            templateHash.put("OPERATIONSTATUS", "Success");
            templateHash.put("MESSAGE", "Details fetched successfully for Request Templates");
            if (templateDO.containsTable("RequestTemplate_List")) {
                Iterator iterVal = templateDO.getRows("RequestTemplate_List");
                while (iterVal.hasNext()) {
                    Row row = (Row) iterVal.next();
                    LinkedHashMap tempRow = new LinkedHashMap();
                    // The id is cast to Long and used both inside the nested map and as that map's
                    // outer key, after the two status entries.
                    Long templateId = (Long) row.get("TEMPLATEID");
                    tempRow.put("TEMPLATEID", templateId);
                    tempRow.put("TEMPLATENAME", (String) row.get("TEMPLATENAME"));
                    tempRow.put("COMMENTS", (String) row.get("COMMENTS"));
                    tempRow.put("ISDELETED", (Boolean) row.get("ISDELETED"));
                    templateHash.put(templateId, tempRow);
                }

            }
        }
        return templateHash;
    }
      /**
     * Fields and values of a particular Template list are retrieved from the
     * database.
     *
     * @param templateID            the template ID whose details should be
     *                              retrieved.
     * @param technicianID          The ID of the technician
     * @return templateHash                the fields of the template in HashMap
     * @throws Exception            when data retrieval operation fails
     */
    public LinkedHashMap getRequestTemplateFields(Long templateID, Long technicianID) throws Exception {
        java.util.ArrayList<FieldDetail> outputDataArray = new java.util.ArrayList<FieldDetail>();
        // isCatalog is unboxed in the if, so a null result would throw. Catalog templates take
        // field details from ServiceTemplateUtil and others from WOTemplateUtil, with both called
        // with "technician".
        Boolean isCatalog = ServiceCatalogUtil.getInstance().isCatalogTemplate(templateID);
        if (isCatalog) {
            outputDataArray = ServiceTemplateUtil.getInstance().getTemplateFieldDetails(templateID, "technician");
        } else {
            outputDataArray = WOTemplateUtil.getInstance().getTemplateFieldDetails(templateID, "technician");
        }
        LOGGER.log(Level.FINE, "The output data hash for the template ID: {0} is {1}", new Object[]{templateID, outputDataArray});
        LinkedHashMap templateHash = new LinkedHashMap();
        // A null field list gives a Failure map. An empty list still gives Success, with only
        // TEMPLATEID and TEMPLATENAME in the nested map.
        if (outputDataArray != null) {
            templateHash.put("OPERATIONSTATUS", "Success");
            templateHash.put("MESSAGE", "Details fetched successfully for Request Templates");

            Iterator<FieldDetail> fdIter = outputDataArray.iterator();
            LinkedHashMap tempRow = new LinkedHashMap();
            tempRow.put("TEMPLATEID", templateID);
            // The name always comes from WOTemplateUtil, whichever utility supplied the fields.
            tempRow.put("TEMPLATENAME", WOTemplateUtil.getInstance().getTemplateName(templateID));

            while (fdIter.hasNext()) {

                FieldDetail fd = fdIter.next();

                // Fields with position -1 are skipped. Other fields are keyed by display name, so
                // a later field with the same display name replaces the earlier value and keeps
                // the earlier position in the LinkedHashMap.
                if (fd.getPosition() != -1) {
                    String defaultValue = null;
                    if (fd.getDefaultValue() != null) {
                        defaultValue = String.valueOf(fd.getDefaultValue());
                    }
                    ArrayList valuesList = fd.getAllowedValues();
                    if (valuesList != null && defaultValue != null) {
                        String delimiter = ": }";
                        // When the first allowed value's text contains the marker ": }", every
                        // entry is treated as a CommonListForm and the default is matched against
                        // their ids. With default 5 and an entry of id "5" named High, the field
                        // maps to High. If no id matches, the field gets no entry at all. Without
                        // the marker, the raw default string is stored.
                        if (!valuesList.isEmpty() && valuesList.get(0).toString().contains(delimiter)) {
                            for (int opts = 0; opts < valuesList.size(); opts++) {
                                CommonListForm listForm = (CommonListForm) valuesList.get(opts);
                                if (listForm.getId().equals(defaultValue.toString())) {
                                    tempRow.put(fd.getDisplayName(), listForm.getName());
                                    break;
                                }
                            }
                        } else {
                            tempRow.put(fd.getDisplayName(), defaultValue);
                        }
                    } else if ( defaultValue != null &&  "subCategory".equals(fd.getType())) {
                        tempRow.put(fd.getDisplayName(), SDUtil.getSubCategoryName(Long.valueOf(defaultValue), null));
                    } else if ( defaultValue != null && "item".equals(fd.getType())) {
                        tempRow.put(fd.getDisplayName(), SDUtil.getItemName(Long.valueOf(defaultValue), null));
                    } else {
                        // Any remaining field, including one whose default is null, is stored with
                        // its raw string or null.
                        tempRow.put(fd.getDisplayName(), defaultValue);
                    }
                }
            }
            templateHash.put(templateID, tempRow);
        } else {
            LOGGER.log(Level.INFO, "No entry is available for the Request Templates");
            templateHash.put("OPERATIONSTATUS", "Failure");
            templateHash.put("MESSAGE", "No detail is available in Request Template");

        }
        return templateHash;
    }
}
