/*
 * Builds JSON views of service-catalog resource sections, their questions and the questions'
 * answer options, working from DataObjects that are loaded by SelectQuery and kept in SDCacheUtil
 * caches. Most template-level methods start from getCataLogResourcesQuestionsDO. It joins
 * CatalogResource, Resource_Question, ResourceTemplateMapping and Questions for one template and
 * caches the result per template in one of two LRU caches, one with inactive rows and one without.
 * The other methods then filter that DataObject in memory or reload single questions through
 * ServiceCatalogUtil. Answer options come from one of three sources, chosen by the question's
 * REFERENCED value: manual option rows when it is 0, software when it equals the software
 * component type id, and products otherwise. Callers reach the instance methods through the lazily
 * created static instance returned by getInstance.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.resources;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterface;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless apart from two static fields, the logger and the shared instance. Every method reads
 * from DataObjects or caches and returns new JSON or DataObjects, except that getQuestionOptions
 * updates the caller's ListInfo and checkQuestionConflictInAssociatedTemplates may append to the
 * caller's qnList.
 */
public class ResourceQuestionUtil
{
    /**
     * Assigns the logger declared near the end of the class. That declaration has no initializer,
     * so the value set here is not overwritten.
     */
    static
    {
        logger = Logger.getLogger(ResourceQuestionUtil.class.getName());
    }
    
    /**
     * The first call creates the instance and stores it in the static field, and later calls
     * return that same object.
     */
    public static ResourceQuestionUtil getInstance() throws Exception {
        if(resQuestionUtil == null) {
            resQuestionUtil = new ResourceQuestionUtil();
        }
        return resQuestionUtil;
    }
    
    /**
     * Reads Question_Options rows, restricted to one question when qnId is non-null or taking
     * every row in qDO when it is null. Each row becomes {id: UID, name: OPTIONS}, plus cost
     * formatted to two decimals when cost is enabled.
     */
    private JSONArray getManualOptions(DataObject qDO, Long qnId, boolean isCostEnabled) throws Exception {
        Criteria crit = null;
        JSONArray opts = new JSONArray();

        if ( qnId!=null ) {
            crit = new Criteria(Column.getColumn("Question_Options", "QUESTIONID"), (Object)qnId, 0);
        }
        // Sorts the rows of the passed DataObject itself by option text, with the flag requesting
        // ascending order, so the JSON array comes out in that order. The reordering stays on qDO
        // after the method returns.
        qDO.sortRows("Question_Options", new SortColumn[] { new SortColumn(new Column("Question_Options", "OPTIONS"), true) });
        Iterator iter = qDO.getRows("Question_Options", crit);

        while(iter.hasNext()) {
            Row optRow = (Row) iter.next();
            JSONObject option = new JSONObject();
            String opt = (String)optRow.get("OPTIONS");
            Long optId = (Long)optRow.get("UID");
            option.put(OPTION_ID, (Object) optId);
            option.put(OPTION_NAME, (Object) opt);
            if(isCostEnabled){
                option.put(OPTION_COST, (Object) ServiceDeskUtil.getDouble2DecStr((Double) optRow.get("OPTIONSCOST")));
            }
            opts.put((Object) option);
        }
        return opts;
    }
    
    /**
     * Builds one option per Question_Component_Options row, optionally restricted to qnId. Name,
     * cost and description come from the ComponentDefinition row related to the option row, and
     * the id is the option row's PRODUCTID. Options keep the DataObject's row order.
     */
    private JSONArray getProductOptions(DataObject qDO, Long qnId, boolean isCostEnabled) throws Exception {
        Criteria crit = null;
        JSONArray answer_options = new JSONArray();
        if ( qnId!=null ) {
            crit = new Criteria(Column.getColumn("Question_Component_Options", "QUESTIONID"), (Object)qnId, 0);
        }
        Iterator iter = qDO.getRows("Question_Component_Options", crit);
        ArrayList optionsList = new ArrayList();

        while(iter.hasNext()) {
            Row optRow = (Row) iter.next();
            // getRow with a row argument fetches the ComponentDefinition row related to optRow
            // within the same DataObject, so qDO must hold both tables.
            Row compRow = qDO.getRow("ComponentDefinition", optRow);
            JSONObject option = new JSONObject();
            option.put(OPTION_ID, (Object) (Long)optRow.get("PRODUCTID"));
            option.put(OPTION_NAME, (Object) (String)compRow.get("COMPONENTNAME"));
            if(isCostEnabled){
                option.put(OPTION_COST, (Object) ServiceDeskUtil.getDouble2DecStr((Double)compRow.get("COST")));
            }
            option.put("description", (Object) (String)compRow.get("COMMENTS"));
            answer_options.put((Object) option);
        }

        Collections.sort(optionsList, OPTIONS_NAME_ASC);

        Iterator itr = optionsList.iterator();

        while(itr.hasNext())
        {
            JSONObject option = (JSONObject)itr.next();
            answer_options.put((Object) option);
        }
        return answer_options;
    }
    
    /**
     * Software counterpart of getProductOptions. It takes the id from SOFTWAREID on
     * Question_Software_Options and reads name, cost and description from the related SoftwareList
     * row.
     */
    private JSONArray getSoftwareOptions(DataObject qDO, Long qnId, boolean isCostEnabled) throws Exception {
        Criteria crit = null;
        ArrayList softwareList = new ArrayList();
        JSONArray options = new JSONArray();

        if ( qnId != null ) {
            crit = new Criteria(Column.getColumn("Question_Software_Options", "QUESTIONID"), (Object)qnId, 0);
        }
        Iterator iter = qDO.getRows("Question_Software_Options", crit);

        while(iter.hasNext()) {
            Row optRow = (Row)iter.next();
            Row softwareRow = qDO.getRow("SoftwareList", optRow);
            JSONObject option = new JSONObject();
            option.put(OPTION_ID, (Object) (Long)optRow.get("SOFTWAREID"));
            option.put(OPTION_NAME, (Object) (String)softwareRow.get("SOFTWARENAME"));
            if(isCostEnabled){
                option.put(OPTION_COST, (Object) ServiceDeskUtil.getDouble2DecStr((Double)softwareRow.get("COST")));
            }
            option.put("description", (Object) (String)softwareRow.get("DESCRIPTION"));
            options.put((Object) option);
        }

        Collections.sort((List)softwareList, OPTIONS_NAME_ASC);

        Iterator itr = softwareList.iterator();

        while(itr.hasNext()) {
            JSONObject option = (JSONObject)itr.next();
            options.put((Object) option);
        }
        return options;
    }
    
    /**
     * Maps the stored type "select" to the client name "pick_list" and returns every other value
     * unchanged, for example "checkbox" stays "checkbox". A null typeName throws, because equals
     * is called on it.
     */
    public String convertServerToClientTypeName(String typeName) {
        if(typeName.equals("select")) {
            return "pick_list";
        } else {
            return typeName;
        }
    }
    
    /**
     * Loads the template's resource DataObject with inactive rows included. It then looks for a
     * CatalogResource row that matches both the resource UID and the mapping's TEMPLATEID, and
     * returns true only when such a row is found.
     */
    public Boolean isServiceTemplateResource(Long resId, Long templateId)throws Exception{
        
        Boolean isValidResId = false;
        
        DataObject resDo = getCataLogResourcesQuestionsDO(templateId, true);
        
        Criteria c = new Criteria(Column.getColumn("CatalogResource", "UID"), (Object)resId, 0);
        c = c.and(new Criteria(Column.getColumn("ResourceTemplateMapping", "TEMPLATEID"),(Object)templateId,0));
        
        if(resDo != null){
            Row r = resDo.getRow("CatalogResource", c);
            if(r !=null){
                isValidResId = true;
            }
        }
        
        return isValidResId;
    }
    
    /**
     * On a cache hit, returns the cached DataObject of all CatalogResource rows. On a miss, it
     * queries every column of CatalogResource and caches the result against that table. Exceptions
     * are printed and swallowed, so the method returns null if the cache read or the query fails.
     */
    public DataObject getServiceResourcesDO() {
        DataObject resDO = null;
        try{
            Object qObj = SDCacheUtil.getFromCache("SERVICE_CATALOG_RESOURCE_ALL");

            if (qObj != null) {
                resDO = (DataObject)qObj;
            } else {
                ArrayList resTablesList = new ArrayList();
                resTablesList.add("CatalogResource");
                SelectQuery resSql = new SelectQueryImpl(Table.getTable("CatalogResource"));
                resSql.addSelectColumn(Column.getColumn("CatalogResource", "*"));
                
                resDO = DataAccessUtil.getInstance().get(resSql);
                SDCacheUtil.addToCache("SERVICE_CATALOG_RESOURCE_ALL", resDO, resTablesList);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return resDO;
    }
    

    /**
     * Turns every Questions row in qDO into a question JSON object, in row order. REFERENCED and
     * IS_COST_ENABLED are unboxed, so both must be non-null, and is_options_req must also be
     * non-null. Options are filled only when is_options_req is true and the type is not text.
     */
    public JSONArray getQuestionJsonArray(DataObject qDO,Boolean is_options_req) throws Exception {

        JSONArray questionList = new JSONArray();

        Iterator iter = qDO.getRows("Questions");
        // Fetched once before the loop and compared against each question's REFERENCED value to
        // decide whether software options apply.
        Long softwareTypeId = AssetUtil.getInstance().getSoftwareComponentTypeId();
        while(iter.hasNext()) {
                Row optRow = (Row) iter.next();
                Long qnId = (Long)optRow.get("QUESTIONID");
                String answerType = (String)optRow.get("TYPE");
                Long referenced = (Long)optRow.get("REFERENCED");
                String question = (String)optRow.get("QUESTION");
                boolean isCostEnabled = (Boolean)optRow.get("IS_COST_ENABLED");
                Boolean isPIField = (Boolean)optRow.get("IS_PII");
                // The API key is computed from the stored type before conversion, so a "select"
                // question is keyed by "select" even though the JSON type becomes "pick_list".
                String api_key = WOTemplateUtil.getInstance().getResourceQuestionKey(answerType,qnId);        
                // From here on, the type checks use client names, which is why the checks below
                // test "pick_list" rather than "select".
                answerType = convertServerToClientTypeName(answerType);
                JSONObject questionJSON = new JSONObject();
                questionJSON.put("id", (Object) qnId);
                questionJSON.put("question", (Object) question);
                questionJSON.put("type", (Object) answerType);
                questionJSON.put("is_cost_enabled", (Object) isCostEnabled);
                questionJSON.put("isPII", (Object) isPIField);
                questionJSON.put("api_key", (Object) api_key);
                JSONArray options = new JSONArray();
                // Only referenced checkbox and pick-list questions get product_type. For example,
                // REFERENCED 5 with type "select" becomes pick_list and yields {id: 5, name: the
                // component type name that getAllComponentTypeAsMap maps 5 to}.
                if (referenced != 0 && (answerType.equalsIgnoreCase("checkbox") || answerType.equalsIgnoreCase("pick_list")))
                {
                    JSONObject product_type = new JSONObject();
                    HashMap allComponentTable = AssetUtil.getInstance().getAllComponentTypeAsMap();
                    String component_type = (String)allComponentTable.get(referenced);
                    product_type.put("id", (Object) referenced);
                    product_type.put("name", (Object) component_type);
                    questionJSON.put("product_type", (Object) product_type);
                }
                // Options are filtered by this question's id, so one qDO can hold options for
                // several questions. REFERENCED 0 selects manual options, the software type id
                // selects software, and any other value selects products.
                if(is_options_req && !answerType.equals("text")) {
                    if(referenced == 0) {
                        options = getManualOptions(qDO, qnId, isCostEnabled);
                    } else {
                        if(softwareTypeId != null && softwareTypeId.equals(referenced)) {
                            options = this.getSoftwareOptions(qDO, qnId, isCostEnabled);
                        } else {
                            options = this.getProductOptions(qDO, qnId, isCostEnabled);
                        }
                    }
                    questionJSON.put("answer_options", (Object) options);
                }
                questionList.put((Object) questionJSON);
            }
        
        return questionList;
    }

    /**
     * Builds the template's active resource sections, each with its title, description,
     * expandability, layout column and order, and its questions. Each question is reloaded with
     * its options and gains question_column and question_order. Output follows the DataObject's
     * sorted row order. Any exception is printed, and the resources collected so far are returned.
     */
    public JSONArray getServiceTemplateResourceQuestionDetails(Long tempId) throws Exception{
        
        JSONArray tempResources = new JSONArray();
        
        DataObject tempResDO = getCataLogResourcesQuestionsDO(tempId, false);
        
                
        try{
            if(tempResDO != null){
                Iterator resItr = tempResDO.getRows("CatalogResource");

               while(resItr.hasNext()){

                    JSONObject resObj = new JSONObject();
                    Row resRow = (Row)resItr.next();
                    Long resId = (Long) resRow.get("UID");
                    String title = (String)resRow.get("TITLE");
                    String description = (String)resRow.get("DESCRIPTION");
                    Boolean isExpandable = (Boolean)resRow.get("IS_EXPENDABLE");


                    Criteria resTempCrit = new Criteria(Column.getColumn("ResourceTemplateMapping", "RESOURCEID"), (Object)resId, 0);
                    // Looks up the mapping by resource id alone. The DataObject was loaded with a
                    // TEMPLATEID criterion, so the mapping rows it holds belong to tempId.
                    Row resTempRow = tempResDO.getRow("ResourceTemplateMapping", resTempCrit);

                    // RESOURCE_COLUMN and RESOURCE_ORDER from the mapping give the section's
                    // layout position in this template.
                    Integer res_column =(Integer) resTempRow.get("RESOURCE_COLUMN");
                    Integer res_order  =(Integer)resTempRow.get("RESOURCE_ORDER");

                    Criteria crit = new Criteria(Column.getColumn("Resource_Question", "CatResID"), (Object)resId, 0);
                    Iterator qtr = tempResDO.getRows("Resource_Question", crit);

                    JSONArray questionList = new JSONArray();

                    while(qtr.hasNext()){
                        Row q_r = (Row)qtr.next();
                        Long qnId = (Long)q_r.get("QUESTIONID");
                        Integer qnCol =(Integer) q_r.get("QUESTION_COLUMN");
                        Integer qnOrder =(Integer) q_r.get("QUESTION_ORDER");
                        // Loads the question with its options through ServiceCatalogUtil, because
                        // the cached template DataObject selects only QUESTIONID from Questions.
                        DataObject qnDO = ServiceCatalogUtil.getInstance().getQuestionDOWithOptions(qnId);
                        JSONArray questionList1 = getQuestionJsonArray(qnDO,true);
                        // getQuestionJsonArray returns one entry per Questions row, and the first
                        // entry is taken as this question's JSON.
                        JSONObject qn = (JSONObject)questionList1.get(0);
                        qn.put("question_column", (Object)qnCol);
                        qn.put("question_order", (Object)qnOrder);
                        questionList.put((Object) qn);
                    }

                    resObj.put("id", (Object) resId);
                    resObj.put("title", (Object) title);
                    resObj.put("description", (Object) description);
                    resObj.put("isExpandable", (Object) isExpandable);
                    resObj.put("resource_column", (Object) res_column);
                    resObj.put("resource_order",(Object)res_order );
                    resObj.put("questions", (Object) questionList);

                    tempResources.put((Object) resObj);
               }
            }
        }catch(Exception e)
                    {e.printStackTrace();}
        
        return tempResources;
    }
    
    /**
     * Returns one page of a question's options. The option table and columns come from the option
     * type that ServiceCatalogUtil derives from REFERENCED. A null listInfo is replaced by a fresh
     * one, and otherwise the caller's listInfo is updated with the returned row count and
     * hasMoreRows.
     */
    public JSONArray getQuestionOptions(Long questionId, ListInfo listInfo, Long optionId) throws Exception {
        DataObject questionDao = ServiceCatalogUtil.getInstance().getQuestionDOWithOptions(questionId);
        Long referenced = (Long) questionDao.getFirstValue("Questions", "REFERENCED");
        ServiceCatalogUtil.OPTIONTYPE optionType = ServiceCatalogUtil.getInstance().determineOptionType(referenced);
        logger.log(Level.FINE, "getQuestionOptions:: Option Type = {0}, listInfo = {1}", new Object[]{optionType, listInfo});
        if(listInfo == null) {
            listInfo = new ListInfo();
        }
        int startIndex = listInfo.getStartIndex();
        int rowCount = listInfo.getRowCount();
        Criteria searchCrit = null;
        Join join = null;
        List<ListInfo.SearchInput> searchFields = listInfo.getSearchInput();
        // Only the first search input named "name" is used, because the loop breaks there. Manual
        // options are matched on their own table. Referenced options are matched on the referenced
        // table, which needs a join from the option table's id column to the referenced table's
        // primary key.
        if (searchFields != null) {
            for (int i = 0; i < searchFields.size(); i++) {
                ListInfo.SearchInput search = searchFields.get(i);
                String field = search.getFieldName();
                if (field.equals("name")) {
                    if(optionType == ServiceCatalogUtil.OPTIONTYPE.MANUAL) {
                        searchCrit = new Criteria(Column.getColumn(optionType.optionTable, optionType.nameColumn), "*" + search.getFieldValue() + "*", 2, false);
                    } else {
                        searchCrit = new Criteria(Column.getColumn(optionType.refTable, optionType.nameColumn), "*" + search.getFieldValue() + "*", 2, false);
                        join = new Join(optionType.optionTable, optionType.refTable, new String[]{optionType.idColumn}, new String[]{optionType.refPKColumn}, 1);
                    }
                    break;
                }
            }
        }
        logger.log(Level.FINE, "getQuestionOptions:: searchCrit = {0}", searchCrit);
        // A specific optionId replaces any name search criterion, but a join built for that search
        // stays in place. It also makes generateOption treat the call as a single fetch, which
        // adds the description.
        if(optionId != null) {
            searchCrit = new Criteria(Column.getColumn(optionType.optionTable, optionType.idColumn), optionId, 0, false);
        }
        JSONArray optionArray = new JSONArray();
        Iterator<Row> optionsItr = questionDao.getRows(optionType.optionTable, searchCrit, join);
        // Skip rows before the requested start index (1-based)
        int counter = 1;
        // Skips rows up to the start index, which counts from 1. For example, startIndex 11 skips
        // 10 rows.
        while(counter < startIndex && optionsItr.hasNext()) {
            optionsItr.next();
            counter++;
        }
        counter = 1;
        // Takes at most rowCount rows. With 25 matching rows, startIndex 11 and rowCount 10, rows
        // 11 to 20 are returned, setRowCount gets 10 and hasMoreRows is true. With only 15 rows, 5
        // are returned and hasMoreRows is false.
        while(optionsItr.hasNext() && counter <= rowCount) {
            Row optionRow = optionsItr.next();
            JSONObject option = this.generateOption(optionRow, questionDao, optionType, optionId == null);
            optionArray.put((Object) option);
            counter++;
        }
        // counter stops one past the number of options added, so counter minus 1 is the actual
        // count for this page.
        listInfo.setRowCount(counter - 1);
        listInfo.setHasMoreRows(optionsItr.hasNext());
        return optionArray;
    }
    
    /**
     * Builds one option's JSON. Cost and image flags come from the first Questions row. For manual
     * options, name, description and cost are read from the option row itself. For referenced
     * options, they are read from the referenced entity row whose primary key equals the option's
     * id.
     */
    private JSONObject generateOption(Row optionRow, DataObject questionDao, ServiceCatalogUtil.OPTIONTYPE optionType, boolean isBulkGet) throws Exception {
        Row questionRow = questionDao.getFirstRow("Questions");
        Boolean hasCost = (Boolean) questionRow.get("IS_COST_ENABLED");
        Boolean hasImages = (Boolean) questionRow.get("HAS_IMAGES");

        Long optionId = (Long) optionRow.get(optionType.idColumn);
        Row refEntityRow = optionRow;
        if(optionType != ServiceCatalogUtil.OPTIONTYPE.MANUAL) {
            // optionId is the value from the option table's id column, which is the key of the
            // referenced product or software row.
            Criteria refEntityCrit = new Criteria(Column.getColumn(optionType.refTable, optionType.refPKColumn), optionId, 0);
            refEntityRow = questionDao.getRow(optionType.refTable, refEntityCrit);
        }
        String optionName = (String) refEntityRow.get(optionType.nameColumn);
        String description = (String) refEntityRow.get(optionType.descColumn);
        Double cost = (Double) refEntityRow.get(optionType.costColumn);
        String images = null;
        JSONArray imagesArray = new JSONArray();
        if(optionType == ServiceCatalogUtil.OPTIONTYPE.MANUAL){
            images = (String) refEntityRow.get(optionType.imagesColumn);
            // Manual option images are stored in a column of the option row and expanded into an
            // array by ServiceCatalogUtil.
            imagesArray = ServiceCatalogUtil.getInstance().getOptionImagesAsArray(optionType.imageEntity, images, optionId);
        }
        else{
            String optionEntity = "products";
            if(optionType.refTable == "SoftwareList"){
                optionEntity = "softwares";
            }
            // Referenced options list their images from rows of the image table that relate to the
            // product or software row.
            Iterator iter = questionDao.getRows(optionType.imageTable, refEntityRow);
            while(iter.hasNext()){
                Row mediaRow = (Row) iter.next();
                Long id = mediaRow.getLong(optionType.imagesColumn);
                Boolean isPrimary = mediaRow.getBoolean("PRIMARY");
                // For example, product 42 with image id 7 gives "/api/v3/products/42/images/7".
                String imageURL = "/api/v3/" + optionEntity + "/" + optionId + "/images/" + id;
                // The primary image goes first; the previous first image is moved to the end
                if(isPrimary && imagesArray.length() > 0){
                    String imgToBeMoved = imagesArray.getString(0);
                    imagesArray.put(0,imageURL);
                    imageURL = imgToBeMoved;
                }
                imagesArray.put(imageURL);
            }
        }
        
        // The id is emitted as a string. The description is added only when optionId was given, as
        // JSON null when absent. Cost and images depend on the question's flags, which are unboxed
        // and so must be non-null.
        JSONObject optionJson = new JSONObject().put("id", optionId.toString()).put("name", optionName);
        if(!isBulkGet){
            optionJson.put("description", description != null ? description : JSONObject.NULL);
        }
        if (hasCost) {
            optionJson.put("cost", CommonUtil.getDoubleAsStringBasedOnGlobalConfig(cost));
        }
        if(hasImages) {
            optionJson.put("images", imagesArray);
        }
        return optionJson;
    }
    
    /**
     * Orders option JSON objects by their "name" value, ignoring case. A null object sorts before
     * a non-null one, and a missing or non-string name counts as null and sorts first. For
     * example, "apple" comes before "Banana", and an option without a name comes before both.
     */
    public static final Comparator<JSONObject> OPTIONS_NAME_ASC = new Comparator<JSONObject>() {
        @Override
        public int compare(JSONObject option1, JSONObject option2) {
            int ret_zero_value = 0;
            if(option1 == null && option2 == null) {
                return ret_zero_value;
            } else if(option1 == null  ^ option2 == null) {
                return (option1 == null) ? -1 : 1;
            }
            String name1 = null, name2 = null;
            try {
                // get throws for a missing key, and a non-string value fails the cast. Both are
                // caught here, leaving name1 null.
                name1 = (String) option1.get(ResourceQuestionUtil.OPTION_NAME);
            }
            catch(Exception e) {}
            try {
                name2 = (String) option2.get(ResourceQuestionUtil.OPTION_NAME);
            }
            catch(Exception e) {}
            if(name1 == null && name2 == null) {
                return ret_zero_value;
            } else if(name1 == null  ^ name2 == null) {
                return (name1 == null) ? -1 : 1;
            }
            return name1.compareToIgnoreCase(name2);
        }
    };
    
    /**
     * Builds a map from each question's API key to its label, stored display type, has_images and
     * has_cost. It covers the distinct question ids that appear in the template's active resource
     * questions. The HashSet collapses a question mapped to several resources into one entry.
     */
    public JSONObject getQuestionsMetaInfo(Long templateId) throws Exception {
        JSONObject metaInfo = null;
        DataObject resQuestDao = getCataLogResourcesQuestionsDO(templateId, false);
        metaInfo = new JSONObject();
        Set<Object> qnIds = new HashSet<>();
        Iterator<Row> resQnItr = resQuestDao.getRows("Resource_Question");
        while(resQnItr.hasNext()) {
            qnIds.add(resQnItr.next().get("QUESTIONID"));
        }
        DataObject qnDO = ServiceCatalogUtil.getInstance().getQuestionDO();
        // Filters the full question DataObject from ServiceCatalogUtil down to the collected ids.
        Criteria qnCrit = new Criteria(Column.getColumn("Questions", "QUESTIONID"), qnIds.toArray(), 8);
        Iterator<Row> qnItr = qnDO.getRows("Questions", qnCrit);
        while(qnItr.hasNext()) {
            Row qnRow = qnItr.next();
            Long qnId = (Long) qnRow.get("QUESTIONID");
            String qnName = (String) qnRow.get("QUESTION");
            String fieldType = (String) qnRow.get("TYPE");
            Boolean hasImages = (Boolean) qnRow.get("HAS_IMAGES");
            Boolean hasCost = (Boolean) qnRow.get("IS_COST_ENABLED");
            String apiKey = WOTemplateUtil.getInstance().getResourceQuestionKey(fieldType, qnId);
            JSONObject qnInfo = new JSONObject().put("label", qnName).put("display_type", fieldType)
                                .put("has_images", hasImages).put("has_cost", hasCost);
            metaInfo.put(apiKey, qnInfo);
        }
        return metaInfo;
    }
    /**
     * Builds the JSON for one question, including all of its options. The loader returns a
     * DataObject for this question alone, so the option helpers get a null qnId and read every
     * option row.
     */
    public JSONObject getQuestionDetails(Long questionID) throws Exception
    {
        JSONArray options = new JSONArray();
        DataObject qDO = ServiceCatalogUtil.getInstance().getQuestionDOWithOptions(questionID);
        Row questionRow = qDO.getFirstRow("Questions");
        String question = (String) questionRow.get("QUESTION");
        String answerType = (String) questionRow.get("TYPE");
        Long referenced = (Long) questionRow.get("REFERENCED");
        boolean isCostEnabled = (Boolean) questionRow.get("IS_COST_ENABLED");
        Boolean isPII = (Boolean) questionRow.get("IS_PII");
        JSONObject product_type = new JSONObject();
        if(!"text".equalsIgnoreCase(answerType))
        {
            // REFERENCED must be non-null here, because equals is called on it. Only referenced
            // questions compute product_type, from the component type map.
            if(referenced.equals(0L)) 
            {
                options = getManualOptions(qDO, (Long)null, isCostEnabled);
            } 
            else
            {
                HashMap allComponentTable = AssetUtil.getInstance().getAllComponentTypeAsMap();
                String name = (String) allComponentTable.get(referenced);
                product_type.put("id", (Object) referenced);
                product_type.put("name", (Object) name);
                Long softwareTypeId = AssetUtil.getInstance().getSoftwareComponentTypeId();
                if(softwareTypeId != null && referenced.equals(softwareTypeId)) 
                {
                    options = getSoftwareOptions(qDO, (Long)null, isCostEnabled);
                } 
                else 
                {
                    options = getProductOptions(qDO, (Long)null, isCostEnabled);
                }
            }
        }
        JSONObject questionJSON = new JSONObject();
        // The id is emitted as a string, and type keeps the stored name, such as "select". Only
        // the pick_list check below uses the converted name.
        questionJSON.put("id", (Object) questionID.toString());
        questionJSON.put("question", (Object) question);
        questionJSON.put("type", (Object) answerType);
        questionJSON.put("isPII", (Object) isPII);
        questionJSON.put("api_key", (Object) WOTemplateUtil.getInstance().getResourceQuestionKey(answerType,questionID));
        answerType = convertServerToClientTypeName(answerType);
        // product_type is emitted only for referenced pick lists. It is computed for referenced
        // checkbox questions too, but not added for them.
        if(answerType.equals("pick_list") && !referenced.equals(0L)){
            questionJSON.put("product_type", (Object) product_type);
        }
        // Text questions omit answer_options, while every other type gets an array, which may be
        // empty.
        if(!answerType.equals("text")) {
            questionJSON.put("answer_options", (Object) options);
        }
        return questionJSON;
    }
    /**
     * Returns a map from API key to answer options for every active resource question of the
     * template, with option JSON built by ServiceCatalogUtil. A question mapped to several
     * resources is loaded once per mapping, and each put replaces the earlier entry under the same
     * key.
     */
    public JSONObject getQuestionOptions(Long templateId) throws Exception {
        JSONObject qnOptions = null;
        DataObject resQuestDao = getCataLogResourcesQuestionsDO(templateId, false);
        ServiceCatalogUtil scUtil = ServiceCatalogUtil.getInstance();
        qnOptions = new JSONObject();
        Iterator<Row> resQnItr = resQuestDao.getRows("Resource_Question");
        while(resQnItr.hasNext()) {
            Row resQnRow = resQnItr.next();
            Long qnId = (Long) resQnRow.get("QUESTIONID");
            DataObject qnDao = scUtil.getQuestionDOWithOptions(qnId);
            String fieldType = (String) qnDao.getFirstValue("Questions", "TYPE");
            String apiKey = WOTemplateUtil.getInstance().getResourceQuestionKey(fieldType, qnId);
            Long referenced = (Long) qnDao.getFirstValue("Questions", "REFERENCED");
            JSONArray answerOptions = scUtil.getQuestionOptions(qnDao, scUtil.determineOptionType(referenced));
            qnOptions.put(apiKey, (Object) answerOptions);
        }
        return qnOptions;
    }
    
    /**
     * Queries ResourceTemplateMapping rows for the resource directly, without the cache and
     * without filtering on ISDELETED.
     */
    public DataObject getAssociatedTemplatesDO(Long resId)throws Exception
    {
        SelectQuery query=new SelectQueryImpl(Table.getTable("ResourceTemplateMapping"));
        query.addSelectColumn(Column.getColumn("ResourceTemplateMapping", "*"));
        Criteria crit=new Criteria(Column.getColumn("ResourceTemplateMapping", "RESOURCEID"),resId,0);
        query.setCriteria(crit);
        DataObject dobj=DataAccessUtil.getInstance().get(query);
        return dobj;
    }

    /**
     * Returns template ids in the order the mapping rows come back, keeping duplicates if several
     * mappings share a template.
     */
    public ArrayList<Long> getAssociatedTemplates(Long resId)throws Exception
    {
        ArrayList<Long> resTemplates=new ArrayList<Long>();
        DataObject resDO=getAssociatedTemplatesDO(resId);
        Iterator tempRows=resDO.getRows("ResourceTemplateMapping");
        while(tempRows.hasNext())
        {
            Row tempRow=(Row)tempRows.next();
            Long tempId=tempRow.getLong("TEMPLATEID");
            resTemplates.add(tempId);
        }        
        return resTemplates;
    }
    
    /**
     * Returns the MAPPINGID linking the resource to the template, using the template DataObject
     * with inactive rows included. Any exception, including one raised when no mapping row is
     * found, is printed and leaves null.
     */
    public Long getAssociationForResource(Long resourceId, Long templateId){
        Long asscnId = null;
        try
        {
            DataObject assnDao = getCataLogResourcesQuestionsDO(templateId, true);
            Criteria crit = new Criteria(Column.getColumn("ResourceTemplateMapping", "RESOURCEID"), (Object)resourceId, 0);
            Row resTempRow = assnDao.getRow("ResourceTemplateMapping", crit);
            
            asscnId = (Long) resTempRow.get("MAPPINGID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return asscnId;
    }
    
    /**
     * Reports whether a resource association id is referenced by request resources or scheduled
     * request resources.
     */
    public Boolean checkAssociationUsed(Long asscnId){
        Boolean isAssociationUsed = false;
        try {
            SelectQuery scheduleR = new SelectQueryImpl(Table.getTable("SWO_Resources"));
            scheduleR.addSelectColumn(Column.getColumn("SWO_Resources", "*"));
            scheduleR.setCriteria(new Criteria(Column.getColumn("SWO_Resources", "RESOURCE_ASSOCIATION_ID"), (Object)asscnId, 0));
            // The same Range object is applied to both queries, so both fetch the same window of
            // rows.
            Range r = new Range(1, 1);
            scheduleR.setRange(r);

            SelectQuery existingR = new SelectQueryImpl(Table.getTable("WO_Resources"));
            existingR.addSelectColumn(Column.getColumn("WO_Resources", "*"));
            existingR.setCriteria(new Criteria(Column.getColumn("WO_Resources", "RESOURCE_ASSOCIATION_ID"), (Object)asscnId, 0));
            existingR.setRange(r);

            DataObject woDO = DataAccessUtil.getInstance().get(existingR);
            // SWO_Resources is queried only when WO_Resources has no match. A failure in either
            // query is printed and leaves the result false.
            if (woDO.containsTable("WO_Resources")) {
                isAssociationUsed = true;
            } else {
                DataObject swoDO = DataAccessUtil.getInstance().get(scheduleR);
                isAssociationUsed = swoDO.containsTable("SWO_Resources");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isAssociationUsed;
    }
    
    
    /**
     * Loads and caches one template's resource sections and their question mappings. With
     * showInactiveResources, deleted resources, mappings and questions are kept, and the deleted
     * flags lead the sort. Without it, those rows are excluded and the RESOURCE_ORDER and
     * QUESTION_ORDER criteria also apply. Each mode has its own LRU cache keyed by template id.
     */
    public DataObject getCataLogResourcesQuestionsDO(Long templateId, Boolean showInactiveResources) throws Exception{
            
        DataObject tempResDO=null;

        String cacheName = showInactiveResources ? "CATALOG_RESOURCE_QUESTIONS_TEMPID" : "CATALOG_ACTIVE_RESOURCE_QUESTIONS_TEMPID";

        // A cache hit returns the cached DataObject instance itself.
        Object obj = SDCacheUtil.getFromLRUCache(cacheName, (Object)templateId);
        if (obj != null) {
            tempResDO = (DataObject)obj;
        }

        if (tempResDO == null)
        {

            // These tables are registered with the cache entry along with the DataObject.
            ArrayList tablesList=new ArrayList(4);
            tablesList.add("CatalogResource");
            tablesList.add("Resource_Question");
            tablesList.add("Questions");
            tablesList.add("ResourceTemplateMapping");

            SelectQuery sql=new SelectQueryImpl(Table.getTable("CatalogResource"));

            // CatalogResource is the base table. Resource_Question joins on UID to CatResID,
            // ResourceTemplateMapping joins on UID to RESOURCEID, and Questions joins from
            // Resource_Question on QUESTIONID.
            Join resQuestion=new Join("CatalogResource", "Resource_Question", new String[] {"UID"}, new String[] {"CatResID"}, 1);
            Join question=new Join("Resource_Question", "Questions", new String[] {"QUESTIONID"}, new String[] {"QUESTIONID"},2);
            Join resTemplate=new Join("CatalogResource","ResourceTemplateMapping",new String[] {"UID"},new String[]{"RESOURCEID"},1);

            sql.addJoin(resQuestion);
            sql.addJoin(resTemplate);
            sql.addJoin(question);

            sql.addSelectColumn(Column.getColumn("Resource_Question", "*"));
            sql.addSelectColumn(Column.getColumn("ResourceTemplateMapping", "*"));
            sql.addSelectColumn(Column.getColumn("CatalogResource", "*"));
            // Only QUESTIONID is selected from Questions, so question text and options must be
            // loaded separately, as the callers do through ServiceCatalogUtil.
            sql.addSelectColumn(Column.getColumn("Questions","QUESTIONID"));

            // This template criterion applies in both modes. The criteria added below apply only
            // when inactive rows are excluded.
            Criteria crit=new Criteria(Column.getColumn("ResourceTemplateMapping", "TEMPLATEID"), templateId, 0);

            if(!showInactiveResources){
                crit = crit.and(new Criteria(Column.getColumn("ResourceTemplateMapping", "ISDELETED"), false, 0));
                crit = crit.and(new Criteria(Column.getColumn("CatalogResource", "ISDELETED"), false, 0));
                crit = crit.and(new Criteria(Column.getColumn("Resource_Question", "IS_DELETED"), false, 0));
                
                crit = crit.and(new Criteria(Column.getColumn("ResourceTemplateMapping", "RESOURCE_ORDER"), -1, 1));
                crit = crit.and(new Criteria(Column.getColumn("Resource_Question", "QUESTION_ORDER"), -1, 1));
                crit = crit.and(new Criteria(Column.getColumn("Questions","ISDELETED"), false, 0));
            }

            sql.setCriteria(crit);

            // Sort columns take precedence in the order they are added. Resources are ordered by
            // layout column, then resource order, and their questions by question column, then
            // question order, with the deleted flags placed ahead of each group when inactive rows
            // are included.
            List list=new ArrayList(2);
            if(showInactiveResources){
                SortColumn srtCol=new SortColumn(Column.getColumn("CatalogResource","ISDELETED"),true);
                list.add(srtCol);
                srtCol=new SortColumn(Column.getColumn("ResourceTemplateMapping","ISDELETED"), true);
                list.add(srtCol);
            }
            SortColumn srtCol=new SortColumn(Column.getColumn("ResourceTemplateMapping","RESOURCE_COLUMN"),true);
            list.add(srtCol);

            srtCol=new SortColumn(Column.getColumn("ResourceTemplateMapping","RESOURCE_ORDER"), true);
            list.add(srtCol);

            if(showInactiveResources){
                srtCol=new SortColumn(Column.getColumn("Resource_Question","IS_DELETED"),true);
                list.add(srtCol);

                srtCol=new SortColumn(Column.getColumn("Questions","ISDELETED"),true);
                list.add(srtCol);
            }
            srtCol=new SortColumn(Column.getColumn("Resource_Question","QUESTION_COLUMN"),true);
            list.add(srtCol);

            srtCol=new SortColumn(Column.getColumn("Resource_Question","QUESTION_ORDER"), true);
            list.add(srtCol);

            sql.addSortColumns(list);

            logger.log(Level.FINE, "getCataLogResourceQuestionSQL sql : \n{0}", sql);

            tempResDO = DataAccessUtil.getInstance().get(sql);   
            // Stored under the template id in the mode's cache, so a later call with the same
            // template and flag skips the query.
            SDCacheUtil.addToLRUCache(cacheName, (Object)templateId, tempResDO, tablesList);
        }
        return tempResDO;
    }
    
    /**
     * Counts the Resource_Question rows that ServiceCatalogUtil returns for this single question
     * id, and returns 0 when the DataObject is empty.
     */
    public Integer getResourceQuestionCount(Long questionId) throws Exception{
        
        Long questionIds[] = new Long[1];
        questionIds[0] = questionId;
        
        DataObject dobj = ServiceCatalogUtil.getInstance().getResourceQuestionDOForQuestion(questionIds, false);
        if(dobj.isEmpty()) 
        {
            return 0;
        }
        return dobj.size("Resource_Question");
    }
    
    /**
     * Returns all Resource_Question rows. A cache hit returns the cached DataObject itself. On a
     * miss, the queried DataObject is cached and a clone of it is returned instead.
     */
    public DataObject getResourceQuestionDO()throws Exception{
        
        DataObject qDO = null;
        
        Object qObj = SDCacheUtil.getFromCache("RESOURCE_QUESTION_ALL");
        
        if (qObj != null) {
            qDO = (DataObject)qObj;
        } else {
            ArrayList tablesList = new ArrayList();
            tablesList.add("Resource_Question");
            SelectQuery query = new SelectQueryImpl(Table.getTable("Resource_Question"));
            query.addSelectColumn(Column.getColumn("Resource_Question", "*"));
            
            qDO = DataAccessUtil.getInstance().get(query);
            SDCacheUtil.addToCache("RESOURCE_QUESTION_ALL", (Object)qDO, tablesList);
            qDO = (DataObject)qDO.clone();
        }
        return qDO;
    }
    
    /**
     * Builds an HTML error message naming questions from qnList that are also used by other
     * resource sections in each given template. It returns an empty string when none are found.
     * When fromTemplateAssnEnable is set, the section's own questions in each template are first
     * added to qnList.
     */
    public String checkQuestionConflictInAssociatedTemplates(ArrayList<Long> qnList, Long resSectionId, ArrayList<Long> templates, Boolean fromTemplateAssnEnable) throws Exception{
        ApiInterface apiImpl = ApiInterfaceUtil.getApiInterfaceImpl();
        String errorMessage = "";
        String qnI18nKey = apiImpl.getI18nMsg("common.question");
        String templateI18nKey = apiImpl.getI18nMsg("sdp.admin.requesttemplate.template");
        
        Boolean isUnique = true;
            for(int i=0; i< templates.size(); i++){
                // conflictingQns is reset for each template, so a question name appears at most
                // once per template but can repeat under different templates.
                ArrayList<Long> conflictingQns = new ArrayList<>();
                Long templateId = templates.get(i);
                String templateName = ServiceCatalogUtil.getInstance().getServiceTemplateName(templateId);
                DataObject resQnDO = getInstance().getCataLogResourcesQuestionsDO(templateId, false);
                if(fromTemplateAssnEnable){
                    Iterator resQn = resQnDO.getRows("Resource_Question", new Criteria(Column.getColumn("Resource_Question", "CatResID"), (Object)resSectionId, 0));
                    while(resQn.hasNext()){
                        Long qnId = (Long) ((Row)resQn.next()).get("QUESTIONID");
                        // qnList belongs to the caller and is not reset between templates, so ids
                        // added for one template remain in the list for every later one.
                        qnList.add(qnId);
                    }
                }
                // The CatResID criterion against resSectionId is combined with the question-id and
                // IS_DELETED criteria to select the conflicting rows from the template's active
                // DataObject.
                Criteria crit = new Criteria(Column.getColumn("Resource_Question", "CatResID"), (Object)resSectionId, 1);
                Criteria crit2 = new Criteria(Column.getColumn("Resource_Question", "QUESTIONID"), (Object)qnList.toArray(), 8);
                crit2 = crit2.and(new Criteria(Column.getColumn("Resource_Question", "IS_DELETED"), false, 0));
                Iterator qnRows = resQnDO.getRows("Resource_Question", crit.and(crit2));
                String qnsList = "";
                while(qnRows.hasNext()){
                    Row qnRow = (Row)qnRows.next();
                    Long qnId = (Long) qnRow.get("QUESTIONID");
                    if(!conflictingQns.contains(qnId)){
                        if(qnsList.length() != 0){
                            qnsList = qnsList+",";
                        }
                        // Loads the full question details only to get the question text for the
                        // message.
                        JSONObject qnDetails = getInstance().getQuestionDetails(qnId);
                        String qnName = qnDetails.getString("question");
                        qnsList = qnsList + qnName;
                        conflictingQns.add(qnId);
                        isUnique = false;
                    }
                }
                if(qnsList.length() > 0){
                    // Adds one block per template that has conflicts. Each block holds the
                    // question label, a dash and the comma-joined names, then the template label,
                    // a dash and the template name. Names are HTML-encoded, and each part ends
                    // with a line-break tag.
                    errorMessage = errorMessage + qnI18nKey+'-'+XSSEncoder.getInstance().encodeHTML(qnsList)+ "</br>";
                    errorMessage = errorMessage + templateI18nKey+'-'+XSSEncoder.getInstance().encodeHTML(templateName)+ "</br></br>";
                }
            }
        // When at least one conflict was found, the blocks get a header that depends on the
        // caller. Template-association enabling gets two activation messages. Otherwise, an
        // association error header is added, plus a closing message about removing the questions
        // from the other templates.
        if(!isUnique){
            if(fromTemplateAssnEnable){
                errorMessage = apiImpl.getI18nMsg("resource.section.activated")+"</br>"+
                    apiImpl.getI18nMsg("resource.template.associations.not.enabled") + "</br></br>" + errorMessage;
            }else{
                errorMessage = apiImpl.getI18nMsg("questions.associated.in.template.error.msg")+ "</br></br>"
                       + errorMessage+ apiImpl.getI18nMsg("delete.questions.from.other.templates.msg") ;
            }
            
        }
        return errorMessage;
    }
    
    /**
     * Assigned in the static initializer at the top of the class.
     */
    private static Logger logger;
    /**
     * Holds the instance that getInstance creates on its first call.
     */
    private static ResourceQuestionUtil resQuestionUtil;
    public static final String SOFTWARE_PRODUCT_TYPE = "Software";
    
    public static final String OPTIONS = "options";
    
    /**
     * JSON keys used by the manual, product and software option builders. OPTION_NAME is also the
     * key that OPTIONS_NAME_ASC sorts on, so changing it affects both.
     */
    public static final String OPTION_ID = "id";
    public static final String OPTION_NAME = "name";
    public static final String OPTION_COST = "cost";
}
