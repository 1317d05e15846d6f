/*
 * Handles service-catalog questions in the v3 API, wrapping the default entity flow with option
 * handling from ServiceCatalogUtil. Reads load the question with its options and work on a clone.
 * Creates assign a fresh field name and a fixed category before storing options, and edits can
 * reset option images or cost and re-store options only when the client sent them. Serialization
 * adds answer options for non-text questions. Three convenience operations return options or
 * option limits, or reset a question's position in resource associations. Deletion also removes
 * resource-question links that no request still uses.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ProductTypeBean;
import com.calvodex.sdpod.v3api.bean.QuestionBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuestionHandler extends DefaultEntityHandler {

	/**
	 * These operation names are matched against convenienceOperationName in handleOperation; any
	 * other name falls through to the parent handler.
	 */
	private static final String GET_OPTIONS = "options";
	private static final String QUESTION_OPTIONS_LIMIT = "options_limit";
	private static final String ENABLE_ASSOCIATIONS="enable_associations";

	public QuestionHandler(Entity entity) {
		super(entity);
	}
	private static Logger logger = Logger.getLogger(QuestionHandler.class.getName());


	@Override
	public DataObject getEntityDO(Long id) throws Exception {
		// The DataObject is cloned so that later changes made through this handler do not alter
		// the instance returned by ServiceCatalogUtil.
		return (DataObject)ServiceCatalogUtil.getInstance().getQuestionDOWithOptions(id).clone();
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dao = super.convertToDO(apiRequest);
		QuestionBean questionBean= (QuestionBean)apiRequest.inputData.getCurrentBeanObject();
		ProductTypeBean productType=questionBean.getProductType();
		Row questionRow=dao.getFirstRow("Questions");
		// Every created question gets the next free FIELDNAME and the category ServiceCatalog,
		// replacing whatever the converted input held.
		questionRow.set("FIELDNAME", ServiceCatalogUtil.getInstance().getNextAvialableQuestionFieldName());
		questionRow.set("CATEGORY", "ServiceCatalog");
		// A question without a product type is stored with REFERENCED 0; determineOptionType later
		// reads this value to decide how options are read.
		if(productType==null){
			questionRow.set("REFERENCED", 0l);
		}
		// The row is written back before its QUESTIONID is read, so the options stored next are
		// tied to this question.
		dao.updateRow(questionRow);
		Object questionId= questionRow.get("QUESTIONID");
		ServiceCatalogUtil.getInstance().storeOptions(apiRequest,questionId, questionBean, dao, false);
		return dao;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		super.updateDOForEdit(apiRequest, dobj);
		QuestionBean questionBean=(QuestionBean) apiRequest.inputData.getCurrentBeanObject();
		// This runs after the parent update, so the bean's fields are already applied to dobj
		// before the option-specific steps.
		Object questionId= dobj.getFirstValue("Questions","QUESTIONID");
		Row questionRow= dobj.getFirstRow("Questions");
		// Clearing the product type resets REFERENCED to 0; a non-null product type leaves the
		// stored value as it was.
		if(questionBean.getProductType()==null){
			questionRow.set("REFERENCED",0l);
		} 
		// Image and cost resets apply only to manual options, and only when the transient flag is
		// explicitly true; a missing (null) flag changes nothing.
		if(questionBean.isManualOption()){
			Boolean hasImagesDisabled =(Boolean)questionBean.getTransientValue("has_images_disabled");
			if(hasImagesDisabled!=null && hasImagesDisabled){
				ServiceCatalogUtil.getInstance().resetManualOptionImages(dobj, questionBean,apiRequest);
			}

			Boolean hasCostDisabled=(Boolean) questionBean.getTransientValue("has_cost_disabled");
			if(hasCostDisabled!=null && hasCostDisabled){
				ServiceCatalogUtil.getInstance().resetManualOptionCost(dobj, questionBean,apiRequest);
			}

		}

		// Options are re-stored only when answer_options was part of the client input, so an edit
		// that omits it keeps the existing options.
		if(questionBean.isUserGivenField("answer_options")) {
			ServiceCatalogUtil.getInstance().storeOptions(apiRequest,questionId, questionBean, dobj,true);
		}

	}

	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		QuestionBean questionBean=(QuestionBean) super.convertToJSON(apiRequest, dobj);
		String type=questionBean.getType();
		// Text questions drop the option-related fields from the output; every other type gets its
		// option list, built according to its option type.
		if("text".equals(type)){
			questionBean.remove("product_type");
			questionBean.remove("has_cost");
			questionBean.remove("has_images");
		}else{
			ServiceCatalogUtil.OPTIONTYPE optionType=questionBean.getOptionType();
			questionBean.setAnswerOptions(ServiceCatalogUtil.getInstance().getQuestionOptions(dobj,optionType));
		}
		return questionBean;
	}


	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		String operationName = apiRequest.convenienceOperationName;
		if(GET_OPTIONS.equals(operationName)){
			Long questionId= apiRequest.entityId;
			DataObject questionDao=getEntityDO(questionId);
			Long referenced=(Long)questionDao.getFirstValue("Questions","REFERENCED");
			ServiceCatalogUtil.OPTIONTYPE optionType=ServiceCatalogUtil.getInstance().determineOptionType(referenced);
			EntityOrRelationshipResponse result=null;
			JSONArray options=null;
			String optionId=apiRequest.convenienceOperationParam;
			// With a convenience parameter only that option is returned; Long.valueOf throws
			// NumberFormatException if the parameter is not numeric. Without a parameter, all
			// options are returned.
			if(optionId!=null){
				Long optionIdL=Long.valueOf(optionId);
				JSONObject option=ServiceCatalogUtil.getInstance().getQuestionOption(questionDao,optionIdL,optionType);
                result = new EntityOrRelationshipResponse("option");
                result.setData(option);
			}
			else{
                options=ServiceCatalogUtil.getInstance().getQuestionOptions(questionDao,optionType);
                // The JSONArray is copied into a JSONObject[] so that it can be set as list data
                // on the "options" response.
                JSONObject[] array=new JSONObject[options.length()];
                for (int i = 0; i < options.length(); i++) {
                    array[i]=options.getJSONObject(i);
                }
                result = new EntityOrRelationshipResponse("options", true);
                result.setData(array);
			}
			return new APIResult(result);
		}
		else if(QUESTION_OPTIONS_LIMIT.equals(operationName)){
		    EntityOrRelationshipResponse result = new EntityOrRelationshipResponse("option");
		    JSONObject response=new JSONObject();
		    response.put("select",ServiceCatalogUtil.getInstance().getMaxLimitForQuestionOption("select"));
		    // Only select and checkbox limits are looked up; radio reuses the checkbox value.
		    int maxLimit=ServiceCatalogUtil.getInstance().getMaxLimitForQuestionOption("checkbox");
		    response.put("checkbox",maxLimit);
		    response.put("radio", maxLimit);
		    result.setData(response);
		    return new APIResult(result);
		}
		else if(ENABLE_ASSOCIATIONS.equals(operationName)){
			EntityOrRelationshipResponse entityRes = new EntityOrRelationshipResponse("question");
			EntityMessages quesEntityMsg =new EntityMessages(apiRequest.entityId);
			// Only this one question's position is reset; the success message is added to
			// apiRequest.er, which is returned instead of the new entityRes.
			Long[] questionIds={apiRequest.entityId};
			ServiceCatalogUtil.getInstance().resetTheQuestionPositionInResourceAsso(questionIds);	
			quesEntityMsg.addLocalizedSuccessMessage("enable.association.success.msg");
			apiRequest.er.addMessages(quesEntityMsg);
			return new APIResult(apiRequest.er);
		}

		return super.handleOperation(apiRequest);
	}
	
	@Override
	protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> reqList) throws SDPAPIException {
			// The parent marks the questions deleted first; each resource-question link of those
			// ids is then checked.
			super.markAsDeleted(entity, ids, reqList);
			try {
				 
				 DataObject dobj = ServiceCatalogUtil.getInstance().getResourceQuestionDOForQuestion(ids, false);
				 
				 ArrayList<Long> idsToDelete = new ArrayList<>();
				 Iterator iter = dobj.getRows("Resource_Question");
				 while (iter.hasNext()) 
				 {
					 	Row row = (Row) iter.next();
						Long resQuesAssoId = (Long)row.get("UID");
						Long resId= (Long)row.get("CatResID");
						Long questionId = (Long)row.get("QUESTIONID");
						Integer questionOrder = (Integer)row.get("QUESTION_ORDER");
						Integer questionColumn = (Integer)row.get("QUESTION_COLUMN");
						boolean isQuestionInUse = ServiceCatalogUtil.getInstance().isResourceQuestionUsedInRequest(resId,questionId);
						// associations still referenced by requests are kept
						if (!isQuestionInUse){
							idsToDelete.add(resQuesAssoId);
						}
						// Order is updated for every link, whether or not it is in use, with the
						// in-use flag passed along.
						ServiceCatalogUtil.getInstance().updateQuestionOrder(resId, questionId, resQuesAssoId, questionOrder, questionColumn, isQuestionInUse, false);
				 
				 }
				 
				 // All unused links are removed by UID in one delete call, which is skipped when
				 // none were collected.
				 if(!idsToDelete.isEmpty()) {
					 ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("Resource_Question", "UID"), idsToDelete.toArray(), 8));    
				 }
			} catch (Exception ex) {
				// Any failure is logged and reported as SDPAPIException 4004; by then the parent's
				// delete marking has already run.
				logger.log(Level.SEVERE, ex.getMessage(), ex);
				 throw new SDPAPIException(4004);
			}
		}


}
