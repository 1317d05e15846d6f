/*
 * Saves the problem closure settings, a list of entries that each hold a field name and a
 * mandatory flag. saveSettings turns UDF API names into column names, builds the new DataObject
 * and makes the current one immutable. It then validates the order of the category, subcategory
 * and item flags and, in doing so, sets the MANDATORY flag of related Form_Customizer rows. It
 * saves the result and converts it back to JSON, where column names become API names and UDF
 * entries without an alias are dropped. Any exception becomes a failure message on the response
 * instead of propagating.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.SettingsEntity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.Arrays;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProblemClosureSettingsHandler extends SettingsDefaultHandler {
	
	private static final Logger LOGGER = Logger.getLogger(ProblemClosureSettingsHandler.class.getName());
	
	public ProblemClosureSettingsHandler(SettingsEntity entity) {
		super(entity);
	}	
	
	protected void validateInputData(JSONObject inputJSON, DataObject newDO, DataObject oldDO) throws Exception{
		// The settings array is keyed by the entity name in the input JSON.
		JSONArray inputData=inputJSON.getJSONArray(entity.getName());
		validateAndSetCSISettings(inputData,newDO);
	}
	
	/**
	 * Validates the category, subcategory and item closure settings and
	 * sets the mandatory flag of the related CSI fields.
	 * 
	 * @param problemClosureSettings
	 * @param newDO
	 * @throws Exception
	 */
	private void validateAndSetCSISettings(JSONArray problemClosureSettings, DataObject newDO) throws Exception{
		
		// isCSIPresent turns true once a subcategory or item has been seen; CSIfield and
		// isMandatoryForLastCSIField hold the last recorded CSI field and its flag.
		boolean isCSIPresent= false;
		String CSIfield = null;
		boolean isMandatoryForLastCSIField = false;
		
		for (int i = 0; i < problemClosureSettings.length(); i++) {
			JSONObject fieldSetting=problemClosureSettings.getJSONObject(i);
			String fieldName = fieldSetting.getString("field_name");
			boolean isMandatory = fieldSetting.getBoolean("mandatory");
			
			// A category that comes after a subcategory or item must carry the same flag as the
			// recorded field.
			if (fieldName.equalsIgnoreCase("category") && isCSIPresent && isMandatory!=isMandatoryForLastCSIField) {
				throw(new SDPAPIException("sdp.api.v3.validation.csi.invalid", 10004, "category"));
			}
			else if (fieldName.equalsIgnoreCase("category") && !isCSIPresent) {
				// A category seen before any subcategory or item becomes the recorded field.
				CSIfield = fieldName;
				isMandatoryForLastCSIField = isMandatory;
			}
			
			else if ((fieldName.equalsIgnoreCase("subcategory") || fieldName.equalsIgnoreCase("item")) && isCSIPresent) {
				
				// When item is recorded and subcategory follows, the two flags must match.
				if (CSIfield.equalsIgnoreCase("item") && fieldName.equalsIgnoreCase("subcategory")) { 
						if (isMandatory != isMandatoryForLastCSIField) {
							throw(new SDPAPIException("sdp.api.v3.validation.csi.invalid", 10004, fieldName+","+CSIfield));
						}
					}
					
				else if(CSIfield.equalsIgnoreCase("subcategory") && fieldName.equalsIgnoreCase("item")) {
					// Item mandatory with subcategory optional is rejected; when both are
					// mandatory, item becomes the recorded field, and an optional item leaves
					// subcategory recorded.
					if (isMandatory && !isMandatoryForLastCSIField) {
							throw(new SDPAPIException("sdp.api.v3.validation.csi.invalid", 10004, fieldName+","+CSIfield));
						}	
					else if (isMandatory) {
						CSIfield = fieldName;
						isMandatoryForLastCSIField = isMandatory;
						}
					}
			}
			else if ((fieldName.equalsIgnoreCase("subcategory") || fieldName.equalsIgnoreCase("item")) && !isCSIPresent) {
				
				// The first subcategory or item after a category may not be mandatory when the
				// category is optional.
				if ("category".equalsIgnoreCase(CSIfield)) {
					if (!isMandatoryForLastCSIField && isMandatory) {
						throw(new SDPAPIException("sdp.api.v3.validation.csi.invalid", 10004, fieldName+","+CSIfield));
					}
				}
				
				// For example, category true, subcategory true, item false: category is recorded
				// as true, subcategory then passes and becomes recorded as true, and the optional
				// item leaves it recorded.
				isCSIPresent = true;
				CSIfield = fieldName;
				isMandatoryForLastCSIField = isMandatory;
			}	
		}
		
		// If the last recorded field is mandatory, the fields above it are set mandatory; if it is
		// optional, the fields below it are set optional. In the trace above, category becomes
		// mandatory. A mandatory category or an optional item yields no list, so nothing changes.
		if (CSIfield != null ) {
			String[] csiFieldNames = null;
			if (isMandatoryForLastCSIField) {
				if (CSIfield.equalsIgnoreCase("subcategory")) {
					csiFieldNames = new String[] {"category"}; 
				}
				else if (CSIfield.equalsIgnoreCase("item")) {
					csiFieldNames = new String[] {"category", "subcategory"}; 
				}
			}
			else {
				if (CSIfield.equalsIgnoreCase("category")) {
					csiFieldNames= new String[] {"subcategory", "item"}; 
				}
				else if (CSIfield.equalsIgnoreCase("subcategory")){
					csiFieldNames = new String[] {"item"};   
				}
			}
			if (csiFieldNames != null) {
				// MANDATORY is set on the Form_Customizer rows selected by this FIELD_NAME
				// criteria built from the list.
				Criteria csiCriteria=new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), csiFieldNames, 8);
				newDO.set("Form_Customizer", "MANDATORY", isMandatoryForLastCSIField, csiCriteria);
			}
		}
	}
	

	/**
	 * The input object is changed in place and returned.
	 */
	private JSONObject preProcessInputJSON(JSONObject orgInputJSON) throws Exception{
		
		JSONArray dataArray=orgInputJSON.getJSONArray(entity.getName());
		
		dataArray=udfJSONProcess(dataArray,false);
		
		orgInputJSON.put(entity.getName(), dataArray);
		
		return orgInputJSON;
	}

	private JSONArray udfJSONProcess(JSONArray orgJSON,boolean isResponse)throws Exception{
		
		JSONArray modEntityArray=new JSONArray();
		
		for(int i=0;i<orgJSON.length();i++){
			JSONObject fieldSetting=orgJSON.getJSONObject(i);
			
			String fieldName=fieldSetting.getString("field_name");
			
			// Only names prefixed "udf_" or "UDF_" are translated; entries whose resulting name is
			// empty are left out of the returned array.
			if(fieldName.startsWith("udf_") || fieldName.startsWith("UDF_")){
				fieldName=getUDFFieldNameFromAPIFieldName(fieldName,isResponse);
				fieldSetting.put("field_name", fieldName);				
			}
			if(!fieldName.equals("")){
				modEntityArray.put(fieldSetting);
			}
		}
		return modEntityArray;
	}
	
	
	private String getUDFFieldNameFromAPIFieldName(String fieldName,boolean isResponse) throws Exception{
		
		SelectQuery squery =	new SelectQueryImpl(Table.getTable("ColumnAliases"));
		squery.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
		
		// The alias lookup is limited to the ColumnAliases of the dynamic Problem_Fields table.
		Criteria crit =	new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), MDHSettings.getInstance().getDynamicTableName("Problem_Fields"), 0);
		if(!isResponse){
			// On the request path the alias id is the text after the last underscore, so "udf_301"
			// gives 301; text that is not numeric makes parseLong throw.
			long aliasID = Long.parseLong(fieldName.substring(fieldName.lastIndexOf("_")+1));
			crit=crit.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), aliasID, 0));
		}
		else{
			crit=crit.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), fieldName, 0));
		}
		DataObject columnAliasDO=ServiceDeskUtil.getInstance().getUDFDO(MDHSettings.getInstance().getDynamicTableName("Problem_Fields")).getDataObject("ColumnAliases", crit);

		// On the response path a column with no alias yields "", which makes udfJSONProcess drop
		// that entry.
		if(columnAliasDO.isEmpty() && isResponse){
			return "";
		}
		
		if(!isResponse){
			return columnAliasDO.getFirstValue("ColumnAliases", "COLUMNNAME").toString();
		}
		return (String) columnAliasDO.getFirstValue("ColumnAliases", "API_NAME");
		
	}
	
	@Override
	protected void convertToJSON(DataObject dobj,
			EntityOrRelationshipResponse er) throws Exception {
		super.convertToJSON(dobj, er);
		
		// The response objects are rebuilt from the processed array, which may be shorter than the
		// original after UDF entries are dropped.
		JSONObject response[] = (JSONObject[])er.getData();
		JSONArray dataArray = new JSONArray(Arrays.asList(response));
		
		dataArray = udfJSONProcess(dataArray,true);
				
		response = new JSONObject[dataArray.length()];
		
		for (int i=0; i<dataArray.length(); i++) {
			JSONObject data = dataArray.getJSONObject(i);
			response[i]= data;
		}
		er.setData(response);
		
	}
	
	@Override
	public void saveSettings(InputData inputData, EntityOrRelationshipResponse er) throws SDPAPIException {
		EntityMessages messages = new EntityMessages();
		try {
			JSONObject inputJSON = inputData.getInputJSON();
			inputJSON=preProcessInputJSON(inputJSON);
			DataObject dobj = convertToDO(inputJSON);
			DataObject oldDO = getEntityDO();
			((WritableDataObject) oldDO).makeImmutable();
			validateInputData(inputJSON,dobj,oldDO);
			// The DataObject returned by update is the one converted for the response.
			dobj = DataAccessUtil.getInstance().update(dobj);
			convertToJSON(dobj, er);
			er.addMessages(messages);
		}
		catch (Exception apiex) {
			messages.addFailure(apiex);
			er.addMessages(messages);
		}
	}
}
