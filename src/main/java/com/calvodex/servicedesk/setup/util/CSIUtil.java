/*
 * Reads, validates and adds the three-level hierarchy stored in the CategoryDefinition,
 * SubCategoryDefinition and ItemDefinition tables, where subcategories point to a category through
 * CATEGORYID and items point to a subcategory through SUBCATEGORYID. The detail methods query one
 * level at a time through small private DataObject fetchers and flatten the rows into
 * LinkedHashMaps that carry OPERATIONSTATUS and MESSAGE entries. The API methods resolve ids or
 * names against maps and the nested model supplied by WorkOrderUtil, and validateCSI chains them
 * category first, then subcategory, then item, feeding each resolved id into the next check.
 * getCSI builds the whole tree and caches it as a string tied to the three tables, and addCSI
 * writes only the names not already present. Callers obtain the shared instance through
 * getInstance, and subclasses can change caching and query behaviour through the protected hooks.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CSIUtil
{
    /**
     * The shared instance is reassigned on every getInstance call. validateCSI calls the validate
     * methods through this field rather than through this, so a subclass registered under CSI_UTIL
     * handles them once getInstance has run.
     */
    private static CSIUtil csiUtil = null;
    
	private static final Logger LOGGER = Logger.getLogger(CSIUtil.class.getName());

    /**
     * The constructor is protected so that a registered subclass can be built while other callers
     * still go through getInstance.
     */
    protected CSIUtil() {}

    /**
     * The registered implementation is resolved again on every call. Synchronization keeps
     * concurrent callers from interleaving writes to the shared field. If the lookup or the cast
     * throws, the field keeps the value an earlier call left in it, and a plain CSIUtil is created
     * only when that value is null.
     */
    public static synchronized CSIUtil getInstance()
    {
        try
        {
        	// use the implementation registered under CSI_UTIL, if any
        	ServiceDeskUtil.getInstance();
        	csiUtil = (CSIUtil)ServiceDeskUtil.getUtilClassInstance("CSI_UTIL", null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (csiUtil == null)
        {
            csiUtil = new CSIUtil();
        }

        return csiUtil;
    }

    /**
     * Cloning always fails, so the shared instance cannot be copied through clone.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();
    }

    /**
     * Fetches the CategoryDefinition rows whose CATEGORYID equals the argument. An unknown id
     * gives an empty DataObject rather than an exception. Both getCategoryDetails(Long) and
     * getSubCategoryDetailsForCategory use this fetch, the second only to test whether the
     * category exists.
     */
    private DataObject getCategoryDO(Long categoryID) throws Exception
    {
		LOGGER.entering(getClass().getName(),"getCategoryDO",categoryID);
        Criteria criteria = new Criteria(Column.getColumn("CategoryDefinition","CATEGORYID"), categoryID,QueryConstants.EQUAL);
        DataObject categoryDO = DataAccessUtil.getInstance().get("CategoryDefinition", criteria);
		LOGGER.exiting(getClass().getName(),"getCategoryDO",categoryDO);
        return categoryDO;
    }

    /**
     * Loads every category, including deleted ones because no criteria is set. Only id, name and
     * deletion flag are selected, which is why the list result carries no DESCRIPTION.
     */
    private DataObject getAllCategoryDO() throws Exception
    {
        LOGGER.entering(getClass().getName(), "getAllCategoryDO");
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CategoryDefinition"));

        sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
        sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"));
        sql.addSelectColumn(Column.getColumn("CategoryDefinition", "ISDELETED"));

        // The second argument true requests ascending order by CATEGORYNAME.
        sql.addSortColumn(new SortColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"), true));

        DataObject categoryDO = DataAccessUtil.getInstance().get(sql);

        LOGGER.exiting(getClass().getName(), "getAllCategoryDO");//No I18N
        return categoryDO;
    }

    /**
     * Returns null for a null id. Otherwise the status keys and the row share one map, for example
     * id 5 found gives {OPERATIONSTATUS=Success, MESSAGE=..., 5={ID=5, NAME=..., ISDELETED=...,
     * DESCRIPTION=...}}. Callers therefore have to tell the string status keys apart from the id
     * key.
     */
    public LinkedHashMap getCategoryDetails(Long categoryID) throws SDPAPIException, Exception {
    	LinkedHashMap hashOutput=null;
    	if (categoryID != null)
        {
    	    hashOutput = new LinkedHashMap();
    		DataObject categoryDO = getCategoryDO(categoryID);
        	// An unknown id is reported as a Failure entry in the map and is not thrown.
        	if (categoryDO.isEmpty())
        	{
        		LOGGER.log(Level.INFO, "No entry is available for the CategoryID: {0}",categoryID); //No I18N
                hashOutput.put("OPERATIONSTATUS","Failure");
                hashOutput.put("MESSAGE", "No detail is available for CategoryID: "+categoryID);
            }
            else
            {
                hashOutput.put("OPERATIONSTATUS","Success");
                hashOutput.put("MESSAGE","Details fetched successfully for CategoryID: "+categoryID);
                // If the DataObject is non-empty but has no CategoryDefinition table, the result
                // still reads Success and contains no nested entry.
                if(categoryDO.containsTable("CategoryDefinition")){
                    LinkedHashMap hashRow = new LinkedHashMap();
                    Row categoryRow = categoryDO.getRow("CategoryDefinition");
                    hashRow.put("ID", categoryRow.get("CATEGORYID"));
                    hashRow.put("NAME", categoryRow.get("CATEGORYNAME"));
                    hashRow.put("ISDELETED", categoryRow.get("ISDELETED"));
                    hashRow.put("DESCRIPTION",categoryRow.get("CATEGORYDESCRIPTION"));
                    // The key is the CATEGORYID value taken from the row, not its string form.
                    hashOutput.put(categoryRow.get("CATEGORYID"),hashRow);
                }
            }
        }
      LOGGER.log(Level.FINE, "Details of the CategoryID:{0} is as follows {1}",new Object[]{categoryID,hashOutput}); //No I18N
      return hashOutput;
    }

    /**
     * Both branches report Success, so an empty table yields only the two status entries. Each
     * category row then adds one nested map with ID, NAME and ISDELETED, keyed by its CATEGORYID.
     */
    public LinkedHashMap getCategoryDetails() throws Exception {
      LOGGER.entering(getClass().getName(), "getCategoryDetails");
      LinkedHashMap hashOutput = new LinkedHashMap();
      DataObject categoryDO = getAllCategoryDO();
      if (categoryDO.isEmpty())
      {
    	  hashOutput.put("OPERATIONSTATUS","Success");
          hashOutput.put("MESSAGE","No detail is available for Category.");
      }
      else
      {
    	  hashOutput.put("OPERATIONSTATUS","Success");
          hashOutput.put("MESSAGE","Category details fetched successfully");
    	  Iterator itr = categoryDO.getRows("CategoryDefinition");
          while(itr.hasNext())
          {
              LinkedHashMap hashRow = new LinkedHashMap();
              Row row = (Row) itr.next();
              hashRow.put("ID",row.get("CATEGORYID"));
              hashRow.put("NAME",row.get("CATEGORYNAME"));
              hashRow.put("ISDELETED", row.get("ISDELETED"));
              hashOutput.put(row.get("CATEGORYID"),hashRow);
          }
      }
      LOGGER.exiting(getClass().getName(), "getCategoryDetails", hashOutput);//No I18N
      LOGGER.log(Level.FINE, "Category detail is as follows: {0}", hashOutput);//No I18N
      return hashOutput;
    }

    /**
     * Same lookup as getCategoryDO, applied to SubCategoryDefinition by SUBCATEGORYID.
     */
    private DataObject getSubCategoryDO(Long subCategoryID) throws Exception
    {
		LOGGER.entering(getClass().getName(),"getSubCategoryDO",subCategoryID);
        Criteria criteria = new Criteria(Column.getColumn("SubCategoryDefinition","SUBCATEGORYID"), subCategoryID,QueryConstants.EQUAL);
        DataObject subCategoryDO = DataAccessUtil.getInstance().get("SubCategoryDefinition", criteria);
		LOGGER.exiting(getClass().getName(),"getSubCategoryDO",subCategoryDO);
        return subCategoryDO;
    }

    /**
     * Lists the subcategories of one category, deleted ones included, in ascending NAME order.
     */
    private DataObject getAllSubCategoryDO(Long categoryID) throws Exception
    {
        LOGGER.entering(getClass().getName(), "getAllSubCategoryDO");
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SubCategoryDefinition"));
        sql.setCriteria(new Criteria(Column.getColumn("SubCategoryDefinition", "CATEGORYID"), categoryID, QueryConstants.EQUAL));

        sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));
        sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "NAME"));
        sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "ISDELETED"));

        sql.addSortColumn(new SortColumn(Column.getColumn("SubCategoryDefinition", "NAME"), true));

        DataObject subCategoryDO = DataAccessUtil.getInstance().get(sql);

        LOGGER.exiting(getClass().getName(), "getAllSubCategoryDO");//No I18N
        return subCategoryDO;
    }

    /**
     * Follows the same rules as getCategoryDetails(Long): null in gives null out, an unknown id
     * gives Failure, and a found row is nested under its SUBCATEGORYID together with its
     * DESCRIPTION.
     */
    public LinkedHashMap getSubCategoryDetails(Long subCategoryID) throws SDPAPIException, Exception {
    	LinkedHashMap hashOutput=null;
        if (subCategoryID != null)
        {
            hashOutput = new LinkedHashMap();
        	DataObject subCategoryDO = getSubCategoryDO(subCategoryID);
	        if (subCategoryDO.isEmpty())
	        {
	        	LOGGER.log(Level.INFO, "No entry is available for the SubCategoryID: {0}",subCategoryID); //No I18N
                hashOutput.put("OPERATIONSTATUS","Failure");
                hashOutput.put("MESSAGE", "No detail is available for SubCategoryID: "+subCategoryID);
	        }
	        else
	        {
	        hashOutput.put("OPERATIONSTATUS","Success");
	        hashOutput.put("MESSAGE","Details fetched successfully for SubCategoryID: "+subCategoryID);
	        if(subCategoryDO.containsTable("SubCategoryDefinition"))
	        {
	              LinkedHashMap hashRow = new LinkedHashMap();
	              Row subCategoryRow = subCategoryDO.getRow("SubCategoryDefinition");
	              hashRow.put("ID", subCategoryRow.get("SUBCATEGORYID"));
	              hashRow.put("NAME", subCategoryRow.get("NAME"));
	              hashRow.put("ISDELETED", subCategoryRow.get("ISDELETED"));
	              hashRow.put("DESCRIPTION", subCategoryRow.get("DESCRIPTION"));
	              hashOutput.put(subCategoryRow.get("SUBCATEGORYID"),hashRow);
	        }
	       }
        }
        LOGGER.log(Level.FINE, "Details of the SubCategoryID:{0} is as follows {1}",new Object[]{subCategoryID,hashOutput}); //No I18N
        return hashOutput;
    }

    /**
     * Both queries run before any check. A missing category gives Failure even if subcategory rows
     * reference it. An existing category with no subcategories gives Success with the "No detail"
     * message and no nested entries.
     */
    public LinkedHashMap getSubCategoryDetailsForCategory(Long categoryID) throws Exception{
        LOGGER.entering(getClass().getName(), "getSubCategoryDetails");
        DataObject categoryDO = getCategoryDO(categoryID);
        LinkedHashMap hashOutput = new LinkedHashMap();
        DataObject subCategoryDO = getAllSubCategoryDO(categoryID);
        if(categoryDO.isEmpty()) {
        hashOutput.put("OPERATIONSTATUS","Failure");
        hashOutput.put("MESSAGE","Invalid categoryID");
        }
        else if (subCategoryDO.isEmpty())
        {
        hashOutput.put("OPERATIONSTATUS","Success");
        hashOutput.put("MESSAGE","No detail is available for SubCategory.");
        }
        else
        {
            hashOutput.put("OPERATIONSTATUS","Success");
            hashOutput.put("MESSAGE","SubCategory details fetched successfully");
            Iterator itr = subCategoryDO.getRows("SubCategoryDefinition");
            while(itr.hasNext())
            {
                LinkedHashMap hashRow = new LinkedHashMap();
                Row row = (Row) itr.next();
                hashRow.put("ID",row.get("SUBCATEGORYID"));
                hashRow.put("NAME",row.get("NAME"));
                hashRow.put("ISDELETED", row.get("ISDELETED"));
                hashOutput.put(row.get("SUBCATEGORYID"),hashRow);
            }
        }
        LOGGER.exiting(getClass().getName(), "getSubCategoryDetails", hashOutput);//No I18N
        LOGGER.log(Level.FINE, "SubCategory detail is as follows: {0}", hashOutput); //No I18N
        return hashOutput;
    }

    /**
     * Same lookup as getCategoryDO, applied to ItemDefinition by ITEMID.
     */
    private DataObject getItemDO(Long itemID) throws Exception
    {
		LOGGER.entering(getClass().getName(),"getItemDO",itemID);
        Criteria criteria = new Criteria(Column.getColumn("ItemDefinition","ITEMID"), itemID,QueryConstants.EQUAL);
        DataObject itemDO = DataAccessUtil.getInstance().get("ItemDefinition", criteria);
		LOGGER.exiting(getClass().getName(),"getItemDO",itemDO);
        return itemDO;
    }

    /**
     * Lists the items of one subcategory, deleted ones included, in ascending NAME order.
     */
    private DataObject getAllItemDO(Long subCategoryID) throws Exception
    {
        LOGGER.entering(getClass().getName(), "getAllItemDO");
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ItemDefinition"));
        sql.setCriteria(new Criteria(Column.getColumn("ItemDefinition", "SUBCATEGORYID"), subCategoryID, QueryConstants.EQUAL));

        sql.addSelectColumn(Column.getColumn("ItemDefinition", "ITEMID"));
        sql.addSelectColumn(Column.getColumn("ItemDefinition", "NAME"));
        sql.addSelectColumn(Column.getColumn("ItemDefinition", "ISDELETED"));

        sql.addSortColumn(new SortColumn(Column.getColumn("ItemDefinition", "NAME"), true));

        DataObject itemDO = DataAccessUtil.getInstance().get(sql);

        LOGGER.exiting(getClass().getName(), "getAllItemDO");//No I18N
        return itemDO;
    }

    /**
     * Follows the same rules as the category and subcategory variants: null gives null, an unknown
     * id gives Failure, and a found row is nested under its ITEMID with its DESCRIPTION.
     */
    public LinkedHashMap getItemDetails(Long itemID) throws SDPAPIException, Exception {
    	LinkedHashMap hashOutput=null;
        if (itemID != null)
        {
            hashOutput = new LinkedHashMap();
        	DataObject itemDO = getItemDO(itemID);
	       if (itemDO.isEmpty())
	        {
	                 LOGGER.log(Level.INFO, "No entry is available for the ItemID: {0}",itemID); //No I18N
	                 hashOutput.put("OPERATIONSTATUS","Failure");
	                 hashOutput.put("MESSAGE", "No detail is available for ItemID: "+itemID);
	        }
	       else
	       {
	                 hashOutput.put("OPERATIONSTATUS","Success");
	                 hashOutput.put("MESSAGE","Details fetched successfully for ItemID: "+itemID);
	                 if(itemDO.containsTable("ItemDefinition"))
	                 {
	                       LinkedHashMap hashRow = new LinkedHashMap();
	                       Row itemRow = itemDO.getRow("ItemDefinition");
	                       hashRow.put("ID", itemRow.get("ITEMID"));
	                       hashRow.put("NAME", itemRow.get("NAME"));
	                       hashRow.put("ISDELETED", itemRow.get("ISDELETED"));
	                       hashRow.put("DESCRIPTION", itemRow.get("DESCRIPTION"));
	                       hashOutput.put(itemRow.get("ITEMID"),hashRow);
	                 }
	        }
        }
        LOGGER.log(Level.FINE, "Status detail of the ItemID:{0} is as follows {1}",new Object[]{itemID,hashOutput}); //No I18N
        return hashOutput;
    }


    /**
     * Mirrors getSubCategoryDetailsForCategory one level down. The subcategory must exist for a
     * Success result, and an existing subcategory with no items still gives Success.
     */
    public LinkedHashMap getItemDetailsForSubCategory(Long subCategoryID) throws Exception {
      LOGGER.entering(getClass().getName(), "getItemDetails");
      LinkedHashMap hashOutput = new LinkedHashMap();
      DataObject subCategoryDO = getSubCategoryDO(subCategoryID);
      DataObject itemDO = getAllItemDO(subCategoryID);
      if(subCategoryDO.isEmpty())
      {
    	  hashOutput.put("OPERATIONSTATUS","Failure");
          hashOutput.put("MESSAGE","Invalid subcategoryID");
      }
      else if (itemDO.isEmpty())
      {
    	  hashOutput.put("OPERATIONSTATUS","Success");
          hashOutput.put("MESSAGE","No detail is available for Item.");
      }
      else
      {
    	  hashOutput.put("OPERATIONSTATUS","Success");
          hashOutput.put("MESSAGE","Item details fetched successfully");
          Iterator itr = itemDO.getRows("ItemDefinition");
          while(itr.hasNext())
          {
              LinkedHashMap hashRow = new LinkedHashMap();
              Row row = (Row) itr.next();
              hashRow.put("ID",row.get("ITEMID"));
              hashRow.put("NAME",row.get("NAME"));
              hashRow.put("ISDELETED", row.get("ISDELETED"));
              hashOutput.put(row.get("ITEMID"),hashRow);
          }
      }
      LOGGER.exiting(getClass().getName(), "getItemDetails", hashOutput);//No I18N
      LOGGER.log(Level.FINE, "Item detail is as follows: {0}", hashOutput);//No I18N
      return hashOutput;
    }

    /**
     * Get Category ID using CSI module
     * @param categoryName Category Name
     * @return categoryID
     * @throws Exception
     */
    public Long getCategoryId(String categoryName) throws Exception {
        // Reverses the id-to-name map returned by categoryDefinition(null, false) to find the id
        // for a name. The MSP/SCP case uses the SDUtil lookup and all other cases use
        // ServiceDeskUtil.getKeyByValue.
        Map categories = WorkOrderUtil.getInstance().categoryDefinition(null, false);
        if (ServiceDeskUtil.isMSPOrSCP()) {
            return SDUtil.getInstance().getKeyForValueFromMap(categories, categoryName);
        }
        return ServiceDeskUtil.getInstance().getKeyByValue(categories, categoryName);
    }

    /**
     * The id takes precedence over the name. For example, {"id":7} returns 7 only if 7 is a key of
     * the map. An unknown id returns null without falling back to the name, even when a name is
     * also present. currentCategoryId is passed through to categoryDefinition unchanged.
     */
    public Long validateAndGetCategoryIdForAPI(JSONObject categoryJSON, Long currentCategoryId) throws Exception {
        // optLong yields -1 when "id" is absent or cannot be read as a number. The result is
        // boxed, so the equals(-1L) checks compare values.
        Long catId = categoryJSON.optLong("id", -1L);
        String catName = categoryJSON.optString("name",null);
        // When there is neither a usable id nor a name, no lookup is made and the method returns
        // null.
        if(! catId.equals(-1L)||catName!=null) {
               Map<Long, String> categories = WorkOrderUtil.getInstance().categoryDefinition(currentCategoryId,false);
               if (!catId.equals(-1L)) {
                   if (categories.containsKey(catId)) {
                       return catId;
                   }
               } else {
                   // The name match ignores case, and the first match in the map's iteration order
                   // wins, so {"name":"hardware"} matches an entry named "Hardware".
                   for (Map.Entry<Long,String> entry : categories.entrySet()) {
                       if (entry.getValue().equalsIgnoreCase(catName)) {
                           return entry.getKey();
                       }
                   }
               }
          }
        return null;
    }

    /**
     * Returns null when catId is null. Unlike the category check, an id that is unknown or deleted
     * does not end the search: the name is then tried. The caller's current subcategory is
     * accepted even if it is deleted, so an existing record can keep its value.
     */
    public Long validateAndGetSubCategoryIdForAPI(JSONObject subcatJSON, Long catId, Long currentSubcatId) throws Exception
    {
        if(catId!=null){
            Long subCatIdIp = subcatJSON.optLong("id", -1L);
            String subCatNameIp=subcatJSON.optString("name",null);

            // Check if Subcategory with passed id is available or not.
            if(!subCatIdIp.equals(-1L)){
                 JSONObject csiModel = WorkOrderUtil.getInstance().getCSIModel();
                 // In the model, each category id maps to an array whose element 1 is an object
                 // from subcategory id to a definition array. That array holds the name at index 0
                 // and the deletion flag at index 2. getJSONArray throws JSONException when catId
                 // is not in the model.
                 JSONObject subcategories=csiModel.getJSONArray(catId.toString()).getJSONObject(1);

                 JSONArray subcatDef=subcategories.optJSONArray(subCatIdIp.toString());

                 if(subcatDef!=null){
                     // The flag is read before the current-id check, so a definition without index
                     // 2 throws even when it is the current subcategory.
                     Boolean deleted=subcatDef.getBoolean(2);
                     if(currentSubcatId!=null && currentSubcatId.equals(subCatIdIp)){
                         return currentSubcatId;
                     }
                     if(!deleted){
                         return subCatIdIp;
                     }
                 }
            }

            // Check if Subcategory with passed name is available or not.
            if(subCatNameIp!=null){
                JSONObject csiModel = WorkOrderUtil.getInstance().getCSIModel();
                JSONObject subcategories=csiModel.getJSONArray(catId.toString()).getJSONObject(1);
                // The keys are subcategory ids in string form and are converted with new Long when
                // compared or returned.
                Iterator<String> keys=subcategories.keys();

                while(keys.hasNext()){
                    String subCatId=keys.next();
                    JSONArray subcatDef=subcategories.optJSONArray(subCatId.toString());

                    // The name comparison ignores case. A deleted match is skipped and the scan
                    // continues, so with two subcategories named "Laptop", one of them deleted,
                    // the other one's id is returned.
                    if(subCatNameIp.equalsIgnoreCase(subcatDef.getString(0))){
                        // The current-id check comes before the deletion check, so a deleted
                        // subcategory is still returned when it is the current one.
                        if(currentSubcatId!=null && currentSubcatId.equals(new Long(subCatId))){
                            return currentSubcatId;
                        }
                        Boolean deleted=subcatDef.getBoolean(2);
                        if(!deleted){
                            return new Long(subCatId);
                        }
                    }
                }
            }

        }
        return null;
    }

    /**
     * Needs both parent ids and applies the same rules as the subcategory check: the id is tried
     * first, then the name, and the current item is accepted even if it is deleted.
     */
    public Long validateAndGetItemIdForAPI(JSONObject itemJSON, Long catId, Long subCatId, Long currentItemId) throws Exception
    {
        if(catId!=null && subCatId !=null){
             Long itemIdIp = itemJSON.optLong("id", -1L);
             String itemNameIp=itemJSON.optString("name",null);

             // Check if item with passed id is available or not.
             if(!itemIdIp.equals(-1L)){
                  JSONObject csiModel = WorkOrderUtil.getInstance().getCSIModel();
                  // The path is category id, element 1, subcategory id, element 1, which gives an
                  // object from item id to a definition array. Any missing level throws
                  // JSONException.
                  JSONObject items=csiModel.getJSONArray(catId.toString()).getJSONObject(1).getJSONArray(subCatId.toString()).getJSONObject(1);

                  JSONArray itemDef=items.optJSONArray(itemIdIp.toString());

                  if(itemDef!=null){
                      Boolean deleted=itemDef.getBoolean(2);
                      if(currentItemId!=null && currentItemId.equals(itemIdIp)){
                          return currentItemId;
                      }
                      if(!deleted){
                          return itemIdIp;
                      }
                  }
             }

             // Check if item with passed name is available or not.
             if(itemNameIp!=null){
                 JSONObject csiModel = WorkOrderUtil.getInstance().getCSIModel();
                 JSONObject items=csiModel.getJSONArray(catId.toString()).getJSONObject(1).getJSONArray(subCatId.toString()).getJSONObject(1);

                 Iterator<String> keys=items.keys();

                 while(keys.hasNext()){
                     String itemId=keys.next();
                     JSONArray itemDef=items.optJSONArray(itemId.toString());

                     // The first non-deleted case-insensitive name match in key order is returned.
                     // Deleted matches are passed over unless they are the current item.
                     if(itemNameIp.equalsIgnoreCase(itemDef.getString(0))){
                         if(currentItemId!=null && currentItemId.equals(new Long(itemId))){
                             return currentItemId;
                         }

                         Boolean deleted=itemDef.getBoolean(2);
                         if(!deleted){
                             return new Long(itemId);
                         }
                     }
                 }
             }

        }
        return null;
 }

    /**
     * Returns {"id","name"} only when the id is a key of the categoryDefinition map, and null
     * otherwise. selectAll is unboxed, so it must not be null.
     */
    public JSONObject getTrimmedCategoryForAPI(Long categoryId, Boolean selectAll) throws Exception
    {
        JSONObject categoryJSON=null;
        if(categoryId!=null){
            Hashtable categories = WorkOrderUtil.getInstance().categoryDefinition(null, selectAll.booleanValue());
            if(categories.containsKey(categoryId))
                categoryJSON = new JSONObject().put("id", categoryId).put("name", categories.get(categoryId));
        }
        return categoryJSON;
    }

    /**
     * Same contract as getTrimmedCategoryForAPI, looked up in the subCategoryDefinition map.
     */
    public JSONObject getTrimmedSubcategoryForAPI(Long subcategoryId, Boolean selectAll) throws Exception
    {
        JSONObject subcategoryJSON=null;
        if(subcategoryId!=null){
            Hashtable subcategories = WorkOrderUtil.getInstance().subCategoryDefinition(null,selectAll.booleanValue());
            if(subcategories.containsKey(subcategoryId))
                subcategoryJSON = new JSONObject().put("id", subcategoryId).put("name", subcategories.get(subcategoryId));
        }
        return subcategoryJSON;
    }

    /**
     * Same contract as getTrimmedCategoryForAPI, looked up in the itemDefinition map.
     */
    public JSONObject getTrimmedItemForAPI(Long itemId, Boolean selectAll) throws Exception
    {
        JSONObject itemJSON=null;
        if(itemId!=null){
            Hashtable items = WorkOrderUtil.getInstance().itemDefinition(null, selectAll.booleanValue());
            if(items.containsKey(itemId))
                itemJSON= new JSONObject().put("id", itemId).put("name", items.get(itemId));
        }
        return itemJSON;
    }

    /**
     * Keeps a cached map from SUBCATEGORYID to CATEGORYID, built from every SubCategoryDefinition
     * row on a cache miss. It then returns the trimmed category with selectAll true, or null when
     * the id is null or unknown.
     */
    public JSONObject getCategoryForSubCategory(Long subCategoryId) throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("SubCategoryDefinition");
        // Passing the table list associates the cache entry with SubCategoryDefinition.
        Hashtable hash = (Hashtable)CacheManager.getCacheRepository().getFromCache("SUB_CATEGORY_CATEGORY_MAP", tableNames, true);
        if(hash==null){
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SubCategoryDefinition"));
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "NAME"));
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "CATEGORYID"));
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("SubCategoryDefinition");
            hash = new Hashtable();
            while (iter.hasNext())
            {
                Row row = (Row)iter.next();
                hash.put(row.get("SUBCATEGORYID"),row.get("CATEGORYID"));
            }
            CacheManager.getCacheRepository().addToCache("SUB_CATEGORY_CATEGORY_MAP", hash, tableNames);
        }
        if(subCategoryId!=null && hash.get(subCategoryId)!=null) {
            // The cast assumes CATEGORYID values are stored as Long.
            Long categoryId = (Long) hash.get(subCategoryId);
            return getTrimmedCategoryForAPI(categoryId, true);
        }
        return null;
    }

    /**
     * Same pattern as getCategoryForSubCategory one level down: a cached map from ITEMID to
     * SUBCATEGORYID, resolved to a trimmed subcategory or null.
     */
    public JSONObject getSubCategoryForItem(Long itemId) throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("ItemDefinition");
        Hashtable hash = (Hashtable)CacheManager.getCacheRepository().getFromCache("ITEM_SUB_CATEGORY_MAP", tableNames, true);
        if(hash==null){
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ItemDefinition"));
            sql.addSelectColumn(Column.getColumn("ItemDefinition", "NAME"));
            sql.addSelectColumn(Column.getColumn("ItemDefinition", "ITEMID"));
            sql.addSelectColumn(Column.getColumn("ItemDefinition", "SUBCATEGORYID"));
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("ItemDefinition");
            hash = new Hashtable();
            while (iter.hasNext())
            {
                Row row = (Row)iter.next();
                hash.put(row.get("ITEMID"),row.get("SUBCATEGORYID"));
            }
            CacheManager.getCacheRepository().addToCache("ITEM_SUB_CATEGORY_MAP", hash, tableNames);
        }
        if(itemId!=null && hash.get(itemId)!=null) {
            Long subCategoryId = (Long) hash.get(itemId);
            return getTrimmedSubcategoryForAPI(subCategoryId, true);
        }
        return null;
    }

    /**
     * Returns
     * {"categories":[{"id","name","sub_categories":[{"id","name","items":[{"id","name"}]}]}]},
     * with every id written as a string. The result is cached as text under getCacheKey and tied
     * to the three tables. A cache miss runs a single joined query and assembles the tree from its
     * rows.
     */
    public JSONObject getCSI() throws Exception
    {
        JSONObject csiobj = new JSONObject();
        JSONObject categoryobj = new JSONObject();
        List<String> tableNames = new ArrayList<>();
        tableNames.add("CategoryDefinition");
        tableNames.add("SubCategoryDefinition");
        tableNames.add("ItemDefinition");
        // In this class the hooks return their input unchanged, and a subclass obtained through
        // getInstance may override them to alter the tables, cache key, query or final object.
        tableNames = getModifiedTableNameForCSI(tableNames);
        String cacheKey = getCacheKey();
        // A hit is parsed into a new JSONObject on each call, so callers can change the result
        // without touching the cached text.
        String categoryobjStr = (String)SDCacheUtil.getFromCache(cacheKey, tableNames, true);
        if(categoryobjStr==null){
            JSONArray csiarray = new JSONArray();
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CategoryDefinition"));
            Join join = new Join("CategoryDefinition", "SubCategoryDefinition", new String[] {"CATEGORYID"}, new String[] {"CATEGORYID"}, 1);
            Join join1 = new Join("SubCategoryDefinition", "ItemDefinition", new String[] {"SUBCATEGORYID"}, new String[] {"SUBCATEGORYID"}, 1);

            sql.addJoin(join);
            sql.addJoin(join1);

            sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
            sql.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"));
            sql.addSelectColumn(Column.getColumn("CategoryDefinition", "ISDELETED"));

            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "NAME"));
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "CATEGORYID"));
            sql.addSelectColumn(Column.getColumn("SubCategoryDefinition", "ISDELETED"));

            sql.addSelectColumn(Column.getColumn("ItemDefinition", "ITEMID"));
            sql.addSelectColumn(Column.getColumn("ItemDefinition", "SUBCATEGORYID"));
            sql.addSelectColumn(Column.getColumn("ItemDefinition", "NAME"));
            sql.addSelectColumn(Column.getColumn("ItemDefinition", "ISDELETED"));

            // Rows are ordered by category name, then subcategory name, then item name, each
            // ascending.
            sql.addSortColumn(new SortColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"), true));
            sql.addSortColumn(new SortColumn(Column.getColumn("SubCategoryDefinition", "NAME"), true));
            sql.addSortColumn(new SortColumn(Column.getColumn("ItemDefinition", "NAME"), true));

            // Only category deletion is filtered in SQL. Subcategory and item deletion are
            // filtered below when rows are picked from the fetched result.
            Criteria isDeletedCatCrit = new Criteria(Column.getColumn("CategoryDefinition", "ISDELETED"), Boolean.valueOf(false), QueryConstants.EQUAL);
            sql.setCriteria(isDeletedCatCrit);

            if(ServiceDeskUtil.isMSPOrSCP()) {
                sql = getModifiedQueryForCSI(sql);
            }


            DataObject dataObject = ResourcesUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("CategoryDefinition");
            while(iter.hasNext())
            {
                Row row = (Row)iter.next();
                JSONObject outerobj = new JSONObject();
                String category = (String) row.get("CATEGORYNAME");
                Long catId = (Long) row.get("CATEGORYID");
                outerobj.put("id", catId.toString());
                outerobj.put("name", category);
                Long categoryid = (Long)row.get("CATEGORYID");
                // Subcategory rows are picked from the rows already held in dataObject by parent
                // id and ISDELETED false, so no further query runs per category.
                Criteria criteria1 = new Criteria(Column.getColumn("SubCategoryDefinition", "CATEGORYID"), catId, QueryConstants.EQUAL);
                Criteria isDeletedSubCatCrit = new Criteria(Column.getColumn("SubCategoryDefinition", "ISDELETED"), Boolean.valueOf(false), QueryConstants.EQUAL);
                Criteria combinedcriteria1 = criteria1.and(isDeletedSubCatCrit);
                Iterator itr2 = dataObject.getRows("SubCategoryDefinition", combinedcriteria1);

                JSONArray innerarray = new JSONArray();
                while(itr2.hasNext())
                {
                    Row row2 = (Row)itr2.next();
                    JSONObject innerobj = new JSONObject();
                    Long subCategoryid = (Long)row2.get("SUBCATEGORYID");
                    String subcategory = (String) row2.get("NAME");
                    Long subcatid = (Long) row2.get("SUBCATEGORYID");
                    innerobj.put("id", subcatid.toString());
                    innerobj.put("name", subcategory);
                    // Items are picked the same way by SUBCATEGORYID and ISDELETED false.
                    Criteria criteria2 = new Criteria(Column.getColumn("ItemDefinition", "SUBCATEGORYID"), subcatid, QueryConstants.EQUAL);
                    Criteria isDeletedItemCrit = new Criteria(Column.getColumn("ItemDefinition", "ISDELETED"), Boolean.valueOf(false), QueryConstants.EQUAL);
                    Criteria combinedcriteria2 = criteria2.and(isDeletedItemCrit);
                    Iterator itr3 = dataObject.getRows("ItemDefinition", combinedcriteria2);

                    JSONArray items = new JSONArray();
                    while (itr3.hasNext())
                    {
                        Row row3 = (Row)itr3.next();
                        if(!(Boolean)row3.get("ISDELETED")){
                            JSONObject itemobj = new JSONObject();
                            String item = (String) row3.get("NAME");
                            Long itemid = (Long) row3.get("ITEMID");
                            itemobj.put("id", itemid.toString());
                            itemobj.put("name", item);
                            items.put(itemobj);
                        }
                    }
                    innerobj.put("items", items);
                    innerarray.put(innerobj);
                }
                outerobj.put("sub_categories", innerarray);
                csiarray.put(outerobj);
            }
            categoryobj.put("categories", csiarray);
            // The hook runs before caching, so the cached text already holds the modified object.
            if(ServiceDeskUtil.isMSPOrSCP()) {
                categoryobj = getModifiedCategoryObj(categoryobj);
            }
            SDCacheUtil.addToCache(cacheKey, categoryobj.toString(), tableNames);
            csiobj = categoryobj;
        }
        else
        {
            csiobj = new JSONObject(categoryobjStr);
        }
        return csiobj;
    }

    /**
     * Expects {"categories":[{"name","sub_categories":[{"name","items":[{"name"}]}]}]} and adds
     * only the names not already present. The existing-name maps are keyed by lowercased, trimmed
     * names, and the lower levels use keys joined with "<<>>" so the same name under different
     * parents stays distinct. All new rows are collected in one DataObject and written together.
     */
    public JSONObject addCSI(JSONObject inputData) throws Exception
    {
        Hashtable allSubCategoryHT = new Hashtable();
        Hashtable allItemHT = new Hashtable();
        LinkedHashMap allCatMap = new LinkedHashMap();
        Object currentItemID=null,currentSubCategoryID=null,currentCategoryID=null;
        int totalEntries=0,addedItem=0,addedSubCategory=0,addedCategory=0,totalFailure=0,addSuccess=0;
        String currentSubCategoryName=null,currentItemName=null,currentCategoryName=null;
        JSONObject obj = new JSONObject();
        JSONObject csimodel = new JSONObject();

        Row itemRow=null;
        Row scRow=null;
        Row catRow=null;
        try
        {
            // A failure here is only printed. Any map not yet loaded stays empty, and every name
            // checked against it is then treated as new.
            allCatMap = CSVCategoryUtil.getInstance().getCategoryMapByName();
            allSubCategoryHT = CSVCategoryUtil.getInstance().getAllSubCategoryDefinition();
            allItemHT = CSVCategoryUtil.getInstance().getAllItemDefinition();
        }catch (Exception e) {
            e.printStackTrace();
        }
        DataObject csiDO = ResourcesUtil.getInstance().constructDataObject();
        // getJSONArray and getString throw when a key is missing, so each level must carry its
        // array and every entry a name.
        JSONArray CatArray = inputData.getJSONArray("categories");
        //outerloop for categories
        String sysMsg = "";
        for(int i=0;i<CatArray.length();i++)
        {
            JSONObject category = CatArray.getJSONObject(i);
            // An empty name creates no row but still counts toward total_entries.
            currentCategoryName = category.getString("name");
            totalEntries++;
            try
            {
                if(currentCategoryName != null && !currentCategoryName.equals(""))
                {
                    // "Hardware " and "hardware" produce the same key, so the second is treated as
                    // existing.
                    currentCategoryID=allCatMap.get(currentCategoryName.toLowerCase().trim());
                    if(currentCategoryID == null)
                    {
                        catRow = new Row("CategoryDefinition");
                        catRow.set("CATEGORYNAME",currentCategoryName.trim());
                        csiDO.addRow(catRow);
                        addedCategory++;
                        sysMsg += "Message - New Category " + currentCategoryName + " has been added\n";
                        // The new row's id is recorded under the name, so a name repeated in the
                        // same input is added once and then counted as existing.
                        allCatMap.put(currentCategoryName.toLowerCase().trim(),catRow.get("CATEGORYID"));
                    }
                    else
                    {
                        totalFailure++;
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
                totalFailure++;
            }

            JSONArray Subcatarray = category.getJSONArray("sub_categories");

            for(int j=0;j<Subcatarray.length();j++)
            {
                JSONObject subcategory = Subcatarray.getJSONObject(j);
                currentSubCategoryName = subcategory.getString("name");
                totalEntries++;

                if(currentSubCategoryName != null && !currentSubCategoryName.equals(""))
                {
                    // For example, subcategory "Laptop" under "Hardware" is looked up as
                    // "laptop<<>>hardware".
                    currentSubCategoryID=allSubCategoryHT.get(currentSubCategoryName.toLowerCase().trim()+"<<>>"+currentCategoryName.toLowerCase().trim());
                    try {
                        if (currentSubCategoryID == null)
                        {
                            sysMsg += "New Sub Category " + currentSubCategoryName + " has been added for "+currentCategoryName+"\n";
                            scRow = new Row("SubCategoryDefinition");
                            // currentCategoryID stays null when the category was created in this
                            // pass, so the parent id is then read from catRow, the row just
                            // created for it.
                            if(currentCategoryID != null)
                            {
                                scRow.set("CATEGORYID",currentCategoryID);
                            }
                            else
                            {
                                scRow.set("CATEGORYID",catRow.get("CATEGORYID"));
                            }
                            scRow.set("NAME",currentSubCategoryName.trim());
                            csiDO.addRow(scRow);
                            addedSubCategory++;
                            // Recording the new key makes a repeated subcategory under the same
                            // category count as existing.
                            allSubCategoryHT.put(currentSubCategoryName.toLowerCase().trim()+"<<>>"+currentCategoryName.toLowerCase().trim(),scRow.get("SUBCATEGORYID"));
                        }
                        else
                        {
                            totalFailure++;
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                        totalFailure++;
                    }

                }

                JSONArray itemarray = subcategory.getJSONArray("items");
                for(int k=0;k<itemarray.length();k++)
                {
                    JSONObject item = itemarray.getJSONObject(k);
                    currentItemName = item.getString("name");
                    totalEntries++;

                    if(currentItemName != null && !currentItemName.equals(""))
                    {

                        // Items use a three-part key, for example "mouse<<>>laptop<<>>hardware".
                        currentItemID = allItemHT.get(currentItemName.toLowerCase().trim()+"<<>>"+currentSubCategoryName.toLowerCase().trim()+"<<>>"+currentCategoryName.toLowerCase().trim());
                        try
                        {
                            if(currentItemID == null)
                            {
                                itemRow = new Row("ItemDefinition");
                                // When the subcategory was created in this pass,
                                // currentSubCategoryID is null and scRow holds that row, so its id
                                // is used as the parent.
                                if(currentSubCategoryID != null)
                                {
                                    itemRow.set("SUBCATEGORYID",currentSubCategoryID);
                                }
                                else
                                {
                                    itemRow.set("SUBCATEGORYID",scRow.get("SUBCATEGORYID"));
                                }
                                itemRow.set("NAME",currentItemName.trim());
                                csiDO.addRow(itemRow);
                                addedItem++;
                                sysMsg += "New Item " + currentItemName +" has been added for "+currentSubCategoryName+"\n";
                                allItemHT.put(currentItemName.toLowerCase().trim()+"<<>>"+currentSubCategoryName.toLowerCase().trim()+"<<>>"+currentCategoryName.toLowerCase().trim(), itemRow.get("ITEMID"));

                            }
                            else
                            {
                                totalFailure++;
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                            totalFailure++;
                        }

                    }
                }
            }
        }
        // When every name already existed, nothing is written and no system log entry is made.
        if(csiDO.containsTable("CategoryDefinition") || csiDO.containsTable("SubCategoryDefinition") || csiDO.containsTable("ItemDefinition")){
            ResourcesUtil.getInstance().add(csiDO);
            // sysMsg has gathered one line per created category, subcategory and item.
            ServiceDeskUtil.getInstance().populateSystemLog("Admin","CSI",sysMsg,"",2,1);//No I18N
        }
        obj.put("total_entries", totalEntries);
        obj.put("categories", addedCategory);
        obj.put("sub_categories", addedSubCategory);
        obj.put("items", addedItem);
        // For example, one new category with two new subcategories, each holding one existing
        // item, gives total_entries 5, categories 1, sub_categories 2, items 0 and
        // successful_entries 3.
        obj.put("successful_entries", addedCategory+addedSubCategory+addedItem);
        csimodel.put("csi_model", obj);
        return csimodel;
    }
    /**
     * The cache key for getCSI is fixed in this class, and subclasses may override it.
     */
    protected String getCacheKey() throws Exception
    {
        return "TREEVIEW_CSI_MODEL";
    }
    protected SelectQueryImpl getModifiedQueryForCSI(SelectQueryImpl sql) throws Exception
    {
        return sql;
    }
    protected List getModifiedTableNameForCSI(List tableNames) throws Exception
    {
        return tableNames;
    }
    protected JSONObject getModifiedCategoryObj(JSONObject categoryobj) throws Exception{
        return categoryobj;
    }


    /**
     * Checks the category, subcategory and item of newBean in that order, passing each resolved id
     * into the next check and the old ids from oldBean as the current values. It throws
     * SDPAPIException naming the first field that fails and returns nothing on success.
     */
    public void validateCSI(Map<String, FieldDiff> diff, EntityBeanObject oldBean, EntityBeanObject newBean, EntityOperation operation) throws JSONException, Exception{
        Long categoryId = null;
        Long subcategoryId = null;
        Long itemId=null;
        Long oldCategoryId = null;
        Long oldSubCategoryId = null;
        Long oldItemId=null;

        if(oldBean!=null){
            oldCategoryId = oldBean.optJSONObject("category") != null? oldBean.getEntityBeanObject("category").getId() : null;
            oldSubCategoryId = oldBean.optJSONObject("subcategory") != null? oldBean.getEntityBeanObject("subcategory").getId() : null;
            oldItemId = oldBean.optJSONObject("item") != null? oldBean.getEntityBeanObject("item").getId() : null;
        }

        // Validation is skipped only for an UPDATE with a non-null diff that touches none of the
        // three fields. For example, an update whose diff holds only "status" is skipped.
        if(!EntityOperation.UPDATE.equals(operation) || diff==null || diff.containsKey("category") || diff.containsKey("subcategory") || diff.containsKey("item")){
            JSONObject categoryJSON=newBean.optJSONObject("category");
            if(categoryJSON!=null){

                // A category may be given by id or by name, and the method fails only when neither
                // resolves.
                categoryId=csiUtil.validateAndGetCategoryIdForAPI(categoryJSON,oldCategoryId);

                if(categoryId==null){
                    throw new SDPAPIException(APICodes.CodeEnum.CSI_VALIDATION_FAILED.getCode(), "category");
                }
            }

            JSONObject subCategoryJSON=newBean.optJSONObject("subcategory");
            if(subCategoryJSON!=null){
                subcategoryId=csiUtil.validateAndGetSubCategoryIdForAPI(subCategoryJSON,categoryId,oldSubCategoryId);

                // Because the resolved id must equal the id in the JSON, and optLong defaults to
                // 0, a subcategory given only by name fails. A subcategory without a resolved
                // category also fails, since the validator returns null when catId is null.
                if(subcategoryId==null || !subcategoryId.equals(subCategoryJSON.optLong("id"))){
                    throw new SDPAPIException(APICodes.CodeEnum.CSI_VALIDATION_FAILED.getCode(), "subcategory");
                }
            }


            JSONObject itemJSON=newBean.optJSONObject("item");
            if(itemJSON!=null){
                itemId=csiUtil.validateAndGetItemIdForAPI(itemJSON,categoryId,subcategoryId,oldItemId);

                // The same rule applies to items: they need an id that resolves, and both parent
                // ids must have resolved first.
                if(itemId==null  || !itemId.equals(itemJSON.optLong("id"))){
                    throw new SDPAPIException(APICodes.CodeEnum.CSI_VALIDATION_FAILED.getCode(), "item");
                }
            }
        }
    }

}
