package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.QuestionBean;
import com.calvodex.servicedesk.common.ImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceCatalogUtil {

	/**
	 * Kinds of question options: entered by hand, or taken from products or software.
	 * Each kind holds the tables and columns its options are stored in.
	 */
	public enum OPTIONTYPE {
		/**
		 * MANUAL options keep their own name, description, cost and images. Its images are a
		 * comma-separated list of file names in the IMAGES column of the option row itself.
		 */
		MANUAL("Question_Options", null, null, "QUESTIONID", "UID", "OPTIONS", "SORTINDEX", "DESCRIPTION",
				"OPTIONSCOST", "Question_Options", "IMAGES", ImageUtil.UploadEntity.QUESTION_OPTION),
		/**
		 * For PRODUCT the option row stores only the product id. Name, comments and cost are read
		 * from the ComponentDefinition row with that COMPONENTID, and images are ComponentIcons
		 * rows whose MEDIAID holds the media id.
		 */
		PRODUCT("Question_Component_Options", "ComponentDefinition", "COMPONENTID", "QUESTIONID", "PRODUCTID",
				"COMPONENTNAME", "SORTINDEX", "COMMENTS", "COST", "ComponentIcons", "MEDIAID",
				ImageUtil.UploadEntity.product_product_icon),
		SOFTWARE("Question_Software_Options", "SoftwareList", "SOFTWAREID", "QUESTIONID", "SOFTWAREID", "SOFTWARENAME",
				"SORTINDEX", "DESCRIPTION", "COST", "SoftwareImages", "MEDIAID",
				ImageUtil.UploadEntity.software_software_image);

		public String optionTable;
		public String refTable;
		public String refPKColumn;
		public String questIdColumn;
		public String idColumn;
		public String nameColumn;
		public String orderColumn;
		public String descColumn;
		public String costColumn;
		public String imagesColumn;
		public String imagesFolder;
		public String imageTable;
		public ImageUtil.UploadEntity imageEntity;

		/**
		 * Arguments are not in field order: indexColumn fills orderColumn, and the images table is
		 * passed before the images column.
		 */
		OPTIONTYPE(String optionTable, String refTable, String refPKColumn, String questIdColumn, String idColumn,
				String nameColumn, String indexColumn, String descColumn, String costColumn, String imagesTable,
				String imagesColumn, ImageUtil.UploadEntity imageEntity) {
			this.optionTable = optionTable;
			this.refTable = refTable;
			this.refPKColumn = refPKColumn;
			this.questIdColumn = questIdColumn;
			this.idColumn = idColumn;
			this.nameColumn = nameColumn;
			orderColumn = indexColumn;
			this.descColumn = descColumn;
			this.costColumn = costColumn;
			this.imagesColumn = imagesColumn;
			imageTable = imagesTable;
			this.imageEntity = imageEntity;
		}
	}

	/**
	 * On update, every stored option id is first put on a delete list. Each incoming option that
	 * matches an existing row takes its id off that list, and the ids left at the end are deleted.
	 * Incoming options without a matching id become new rows. Image files are never removed here;
	 * they are only recorded on apiRequest.
	 */
	public void storeOptions(APIRequest apiRequest, Object questionId, QuestionBean questionBean, DataObject questionDao, boolean isUpdateOperation) throws Exception {
		OPTIONTYPE optionType = questionBean.getOptionType();
		JSONArray answerOptions = questionBean.getAnswerOptions();
		List<Long> todeleteOptions = null;
		if(isUpdateOperation) {
			todeleteOptions = new ArrayList<Long>();
			Iterator<Row> itr = questionDao.getRows(optionType.optionTable);
			while(itr.hasNext()) {
				todeleteOptions.add((Long) itr.next().get(optionType.idColumn));
			}
		}
		for(int i=0; answerOptions!= null && i<answerOptions.length(); i++) {
			JSONObject option = answerOptions.getJSONObject(i);
			Row optionRow = null;
			boolean optionExist = true;
			if(isUpdateOperation) {
				// An option with no "id", or an id not among this question's rows, falls through
				// to a new row.
				Criteria crit = new Criteria(Column.getColumn(optionType.optionTable, optionType.idColumn), option.opt("id"), 0);
				optionRow = questionDao.getRow(optionType.optionTable, crit);
			}
			if(optionRow == null) {
				optionRow = new Row(optionType.optionTable);
				optionExist = false;
			}
			optionRow.set(optionType.questIdColumn, questionId);
			optionRow.set(optionType.orderColumn, option.opt("order"));
			// Only keys present in the JSON are written, so an omitted field keeps its stored
			// value on update. A "cost" that is not numeric is stored as 0.
			if(questionBean.isManualOption()) {
				if(option.has("name"))
					optionRow.set(optionType.nameColumn, option.opt("name"));
				if(option.has("description"))
					optionRow.set(optionType.descColumn, option.optString("description", null));
				if(option.has("cost"))
					optionRow.set(optionType.costColumn, option.optDouble("cost", 0D));
				JSONArray images = option.optJSONArray("images");
				if(option.has("images") && images != null) {
					Long optionId = null;
					String oldImages = null;
					// oldImages can only be non-null for an existing row, so getUpdatedImages
					// always has an optionId when it needs to record deletions.
					if(optionExist) {
						optionId = (Long) optionRow.get(optionType.idColumn);
						oldImages = (String) optionRow.get(optionType.imagesColumn);
					}
					String newImages = getUpdatedImages(optionId, images, oldImages, apiRequest, optionType.imageEntity);
					optionRow.set(optionType.imagesColumn, newImages);
				}
			} else {
				// The id is the product or software id and is required, since getLong throws
				// without it. Description, cost and images are not kept on the option row; they
				// are pushed to the referenced product or software through its update API.
				Long optionId = option.getLong("id");
				optionRow.set(optionType.idColumn, optionId);
				if(option.has("description") || option.has("cost") || option.has("images")) {
					String referEntityName = "product";
					if(optionType.refTable == "SoftwareList") {
						referEntityName = "software";
					}
					JSONObject referEntityOptionObj = new JSONObject();
					if(option.has("description"))
						referEntityOptionObj.put("description", option.optString("description", null));
					if(option.has("cost"))
						referEntityOptionObj.put("cost", option.optDouble("cost", 0D));
					JSONArray images = option.optJSONArray("images");
					if( images != null) {
						JSONArray referEntityImages = new JSONArray();
						for(int index=0; index< images.length(); index++) {
							String imageURL = images.getString(index);
							// The media id is the last path segment, e.g.
							// "/api/v3/products/5/images/42" gives 42. This is the URL form built
							// in generateOption.
							String[] imageURLArray = imageURL.split("/");
							Long mediaId = Long.valueOf(imageURLArray[imageURLArray.length -1]);
							JSONObject mediaObj = new JSONObject();
							mediaObj.put("id", mediaId);
							if(index==0) {
								mediaObj.put("primary", true);
							}
							referEntityImages.put(mediaObj);
							// The same array is put on every pass, so the key ends up holding
							// every image, with the first one marked primary.
							if(referEntityName == "product") {
								referEntityOptionObj.put("product_icon", referEntityImages);
							}else {
								referEntityOptionObj.put("software_image", referEntityImages);
							}
						}
					}
		    		SDPAPIUtil.invokeUpdateAPI(referEntityName, optionId, null, referEntityOptionObj, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), false, false, false, false, null, false,false);

				}
			}
			if(optionExist) {
				// The id is a Long, so this removes by value, not by index.
				todeleteOptions.remove(optionRow.get(optionType.idColumn));
				questionDao.updateRow(optionRow);
			}
			else
				questionDao.addRow(optionRow);
		}
		if(todeleteOptions!= null && todeleteOptions.size()>0) {
			Criteria deletedOptionsCrit = new Criteria(Column.getColumn(optionType.optionTable, optionType.idColumn), todeleteOptions.toArray(), 8);
			questionDao.deleteRows(optionType.optionTable, deletedOptionsCrit);
			
			Long portalId = MDHThreadLocal.getHelpdesk();
			
			// mark the image directories of deleted options for removal
			if(questionBean.isManualOption()) {
				// Directory layout is root/custom/<portal>/<entity name>/<option id>, the disk
				// side of the web path built in getOptionImagesAsArray.
				String directoryPath = SDDataManager.getInstance().getRootDir()+"custom"+ File.separator + portalId + File.separator + optionType.imageEntity.name;
				for(int i=0; i<todeleteOptions.size(); i++) {
					Long optionId = (Long) todeleteOptions.get(i);
					String directory = directoryPath + File.separator + optionId.toString();
					setDeletedImageDirectory(directory, apiRequest);
				}
			}
		}
	}
	
	/**
	 * Clears the image list of every option that has one and records each such option's whole
	 * image directory for deletion.
	 */
	public void resetManualOptionImages(DataObject questionDao, QuestionBean questionBean, APIRequest apiRequest) throws Exception {
		OPTIONTYPE optionType = questionBean.getOptionType();
		Iterator<Row> optionItr = questionDao.getRows(optionType.optionTable);
		Long portalId = MDHThreadLocal.getHelpdesk();
		while(optionItr.hasNext()) { //remove prev images reference
			Row optionRow = optionItr.next();
			String images = (String) optionRow.get(optionType.imagesColumn);
			if(images != null) {
				Long optionId = (Long) optionRow.get(optionType.idColumn);
				optionRow.set(optionType.imagesColumn, null);
				questionDao.updateRow(optionRow);
				
				String directory = SDDataManager.getInstance().getRootDir()+"custom"+ File.separator + portalId + File.separator + optionType.imageEntity.name
						+ File.separator + optionId.toString();
				setDeletedImageDirectory(directory, apiRequest);
			}
		}
	}
	
	 /**
	  * Sets the cost of every option of the question to 0.0.
	  */
	 public void resetManualOptionCost(DataObject questionDao, QuestionBean questionBean, APIRequest apiRequest) throws Exception {
			OPTIONTYPE optionType = questionBean.getOptionType();
			Iterator<Row> optionItr = questionDao.getRows(optionType.optionTable);
			while(optionItr.hasNext()) {
				Row optionRow = optionItr.next();
				optionRow.set(optionType.costColumn, (double)0);
				questionDao.updateRow(optionRow);
			}
	}
	
	
	/**
	 * Images are not removed here; the ones to delete are recorded on the request.
	 */
	private String getUpdatedImages(Long optionId, JSONArray images, String oldImages, APIRequest apiRequest, ImageUtil.UploadEntity imageEntity) throws IOException {
		String toRet= null;
		List<String> imagesToDeleted = null;
		if(oldImages != null) {
			// The stored names start as the delete list, and each name still sent is taken off it.
			// E.g. stored "a.png,b.png" and sent ".../b.png" returns "b.png" and records a.png for
			// deletion.
			imagesToDeleted = new ArrayList<String>(Arrays.asList(oldImages.split(",")));
		}
		for(int i=0; i<images.length(); i++) {
			String imagePath = images.getString(i);
			String imageName = imagePath.trim().substring(imagePath.lastIndexOf("/")+1, imagePath.length());
			if(imagesToDeleted != null && imagesToDeleted.contains(imageName)) {
				imagesToDeleted.remove(imageName);
			}
			// Stays null when the images array is empty.
			toRet = (toRet == null)? imageName : toRet+","+imageName;
		}
		if(imagesToDeleted != null && imagesToDeleted.size()> 0) {
			// No images remain, so the option's whole directory is recorded instead of single
			// files.
			if(toRet == null) {
				Long portalId = MDHThreadLocal.getHelpdesk();
				String directory = SDDataManager.getInstance().getRootDir()+"custom"+ File.separator + portalId + File.separator + imageEntity.name
						+ File.separator + optionId.toString();
				setDeletedImageDirectory(directory, apiRequest);
			}else {
				@SuppressWarnings("unchecked")
				Map<Long, List<String>> deletedOptionImages = (Map<Long, List<String>>) apiRequest.getTransientValue("deleted_option_images");
				if(deletedOptionImages == null) {
					deletedOptionImages = new HashMap<Long, List<String>>();
					apiRequest.setTransientValue("deleted_option_images", deletedOptionImages);
				}
				deletedOptionImages.put(optionId, imagesToDeleted);
			}
		}
		return toRet;
	}
	
	/**
	 * Appends to the request-scoped "deleted_images_directory" list, creating it on first use.
	 */
	private void setDeletedImageDirectory(String directory, APIRequest apiRequest) {
    	@SuppressWarnings("unchecked")
    	List <String> deletedImagesDirectory = (List<String>) apiRequest.getTransientValue("deleted_images_directory");
    	if(deletedImagesDirectory == null) {
    		deletedImagesDirectory = new ArrayList<String>();
    		apiRequest.setTransientValue("deleted_images_directory", deletedImagesDirectory);
    	}
    	deletedImagesDirectory.add(directory);
    }
	public JSONObject getQuestionOption(DataObject questionDao, Long optionId, OPTIONTYPE optionType) throws DataAccessException {
		Criteria crit = new Criteria(Column.getColumn(optionType.optionTable, optionType.idColumn), optionId, 0);
		Row optionRow = questionDao.getRow(optionType.optionTable, crit);
		JSONObject option = generateOption(optionRow, questionDao, optionType, false);
		return option;
	}

	public JSONArray getQuestionOptions(DataObject questionDao, OPTIONTYPE optionType) throws DataAccessException {
		JSONArray optionsArray = new JSONArray();
    	Iterator<Row> optionsItr = questionDao.getRows(optionType.optionTable);
		while(optionsItr.hasNext()){
			Row optionRow = optionsItr.next();
			JSONObject option = generateOption(optionRow, questionDao, optionType, true);
			optionsArray.put(option);
		}
		return optionsArray;
	}

    private JSONObject generateOption(Row optionRow, DataObject questionDao, OPTIONTYPE optionType, boolean isBulkGet) throws DataAccessException{
		// The "cost" and "images" keys are output only when the first Questions row enables them.
		Row questionRow = questionDao.getFirstRow("Questions");
		Boolean hasCost = (Boolean) questionRow.get("IS_COST_ENABLED");
		Boolean hasImages = (Boolean) questionRow.get("HAS_IMAGES");

		Long optionId = (Long) optionRow.get(optionType.idColumn);
		Integer optionOrder = (Integer) optionRow.get(optionType.orderColumn);
		Row refEntityRow = optionRow;
		// For product and software options, the option id is the referenced row's primary key.
		if(optionType != OPTIONTYPE.MANUAL) {
			Criteria refEntityCrit = new Criteria(Column.getColumn(optionType.refTable,optionType.refPKColumn), optionId, 0);
			refEntityRow = questionDao.getRow(optionType.refTable, refEntityCrit);
		}
		String optionName = (String) refEntityRow.get(optionType.nameColumn);
		String description = (String) refEntityRow.get(optionType.descColumn);
		Double cost =  (Double) refEntityRow.get(optionType.costColumn);
		String images = null;
		JSONArray imagesArray = new JSONArray();
		if(optionType == OPTIONTYPE.MANUAL) {
			images = (String) refEntityRow.get(optionType.imagesColumn);
			imagesArray = getOptionImagesAsArray(optionType.imageEntity, images, optionId);
		}else{
			String optionEntity = "products";
			if(optionType.refTable == "SoftwareList") {
				optionEntity = "softwares";
			}
			java.util.Iterator iter = questionDao.getRows(optionType.imageTable,refEntityRow);
	        while(iter.hasNext()) {
	        	Row mediaRow = (Row)iter.next();
	        	Long id = mediaRow.getLong(optionType.imagesColumn);
	        	Boolean isPrimary = mediaRow.getBoolean("PRIMARY");
	        	String imageURL = "/api/v3/"+optionEntity+"/"+optionId+"/images/"+id;
	        	// keep the primary image first
	        	if((isPrimary) && (imagesArray.length()>0)) {
	            	String imgToBeMoved = imagesArray.getString(0);
	            	imagesArray.put(0, imageURL);
	            	imageURL = imgToBeMoved;
	            }
	        	imagesArray.put(imageURL);
	        }
		}
		JSONObject optionJson = new JSONObject().put("id", optionId.toString())
				.put("name", optionName)
				.put("order", optionOrder.toString());
		// Description is returned only for a single-option get, not in bulk lists.
		if(!isBulkGet) {
			optionJson.put("description", (description!=null)? description : JSONObject.NULL);
		}
		if(hasCost) {
			String costValue = null;
			try {
				costValue = CommonUtil.getDoubleAsStringBasedOnGlobalConfig(cost);
			}catch(Exception ex) {
				// Falls back to the plain double text if the configured formatting throws.
				costValue = String.valueOf(cost);
			}
			optionJson.put("cost",costValue);
		}
		if(hasImages) {
			optionJson.put("images",imagesArray);
		}
		return optionJson;
	}

	/**
	 * null or 0 gives MANUAL, and -1 gives PRODUCT without a type lookup. Any other id is a
	 * component type and gives SOFTWARE only when its name equals the software type name, ignoring
	 * case.
	 */
	public OPTIONTYPE determineOptionType(Long referenced) throws Exception {
    	OPTIONTYPE optionType = OPTIONTYPE.MANUAL;
		if(referenced!=null && !referenced.equals(0L)) {
			optionType = OPTIONTYPE.PRODUCT;
			if(!referenced.equals(-1L)) {
				AssetUtil assetUtil = AssetUtil.getInstance();
				String productTypeName = (String) assetUtil.getAllComponentTypeAsMap().get(referenced);
				if(productTypeName.equalsIgnoreCase(assetUtil.getEditedProductType("Software"))) {
					optionType = OPTIONTYPE.SOFTWARE;
				}
			}
		}
		return optionType;
	}
	public JSONArray getOptionImagesAsArray(ImageUtil.UploadEntity imagesEntity, String images, Long optionId) {
		JSONArray toRet = new JSONArray();
		if(images != null) {
			Long portalId = MDHThreadLocal.getHelpdesk();
			String imgWebPath = "/custom/"+portalId+"/"+imagesEntity.name+"/"+optionId.toString()+"/";
			toRet= new JSONArray();
			String[] imagesArr = images.split(",");
			for(int i=0; i<imagesArr.length; i++) {
				toRet.put(imgWebPath+imagesArr[i]);
			}
		}
		return toRet;
	}
	
	/**
	 * E.g. "logo.png", 100, 50 gives "logo_100x50.png".
	 */
	public String insertImageDimension(String imageName, int width, int height) {
		if(imageName!=null) {
			int dotIndex = imageName.lastIndexOf(".");
			String ext = imageName.substring(dotIndex);
			imageName = imageName.substring(0, dotIndex);
			return imageName +'_'+ width +'x'+ height +ext;
		}
		return null;
	}
	
	public int getMaxLimitForQuestionOption(String type) throws Exception {
	   // Only "select" uses the SelectBox limit. Any other type, null included, uses
	   // Radio_CheckBox. The configured value must parse as an integer.
	   if("select".equals(type)) {
	       type = "SelectBox";
	   }
	   else {
	       type = "Radio_CheckBox";
	   }
	   String value = GlobalConfigUtil.getInstance().getGlobalConfigValue(type, "QuestionOptionLimit");
	   Integer maxLimit = Integer.valueOf(value);
	   return maxLimit;
	}
	
	/**
	 * Allowed only for a parent request whose template differs from the recommended one, or when
	 * no template is recommended. A portal technician requester needs the ModifyRequests role;
	 * other requesters need allowedToModifyRequest to return 1. A recommended template must also
	 * be available to the requester.
	 */
	public boolean checkRecommendTemplateAllowed(Long requestId, Long recommendTemplateId, DataObject dob) throws Exception {
		boolean isAllowed = false;
		
		if (requestId != null && (dob != null && dob.containsTable("WorkOrder"))) {
			Row woRow = dob.getFirstRow("WorkOrder");
			if ((Boolean) woRow.get("ISPARENT") == true) {
				Long currentTemplateId = (Long) woRow.get("TEMPLATEID");
				if(recommendTemplateId == null || !recommendTemplateId.equals(currentTemplateId)) {
					Long requesterId = (Long) woRow.get("REQUESTERID");
	
					if (MDHUsers.getInstance().isPortalTechnician(requesterId)) {
						isAllowed = HdServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests",
								requesterId);
	
					} else {
						isAllowed = HdServiceDeskUtil.getInstance()
								.allowedToModifyRequest(requestId, "Requester", dob, false)
								.equals(1L);
					}
	
					if (isAllowed && recommendTemplateId != null) {
						isAllowed = checkTemplateAvailability4User(recommendTemplateId, requesterId);
					}
				}
			}
		}

		return isAllowed;
	}
	
	public ArrayList getAllServiceTablesUsingMDHSettings() throws Exception {
		return getAllServiceTablesUsingMDHSettings(false);
	}
	
	public ArrayList getAllServiceTablesUsingMDHSettings(boolean isArchive) throws Exception {
		ArrayList tableNames = new ArrayList();
		HashMap serviceMap = (HashMap) ServiceCatalogUtil.getInstance().getActiveServiceMap();
		if (serviceMap != null && serviceMap.size() > 0) {
			
			ArrayList idList = new ArrayList(serviceMap.keySet());
		    
		    for(int i=0; i<idList.size(); i++) {
		    	Long serviceId = (Long)idList.get(i);
		    	// Order of the names follows the key order of a HashMap, so it is unspecified.
		    	if(isArchive) {
		    		tableNames.add(MDHSettings.getInstance().
		    			getDynamicTableName(ServiceCatalogUtil.getInstance().getServiceArchiveTable(serviceId)));
		    	}
		    	else {
		    		tableNames.add(MDHSettings.getInstance().
		    			getDynamicTableName(ServiceCatalogUtil.getInstance().getServiceTable(serviceId)));
		    	}
		    }
		}
		
		return tableNames;
	}
	
	
	/**
	 * Returns false for ids that do not parse or for any failure in the check.
	 */
	public boolean isValidResourceAndQuestion(String resourceIdStr,String questionIdStr) {
		Long resourceId = null,quesitonId = null;
		boolean isValidResourceQuestion = false;
		try {
			 resourceId = Long.valueOf(resourceIdStr);
			 quesitonId = Long.valueOf(questionIdStr);
			 isValidResourceQuestion = isValidResourceAndQuestion(resourceId,quesitonId);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return isValidResourceQuestion;
	}
	
	public boolean isValidResourceAndQuestion(Long resourceId,Long quesitonId) throws Exception {
		DataObject resourceQuestionDO = getResourceQuestionsDO(resourceId);
		// A resource with no question rows is never valid.
		if(!resourceQuestionDO.isEmpty()) {
			Criteria questionCri = new Criteria(Column.getColumn("Resource_Question","QUESTIONID"),quesitonId,0);
			Iterator iter = resourceQuestionDO.getRows("Resource_Question", questionCri);
			return iter.hasNext();
		}
		return false;
	}
	
	public String getResourceQuestionNameForCriteriaKey(String apiKey) throws Exception {
		
		String[] tokens = apiKey.split("\\.");
		if(tokens.length==2) {
			// The key must have two dot-separated parts, and the third "_" token of the second
			// part is the question id. E.g. "x.a_b_15" looks up question 15. On any failure the
			// key is returned unchanged.
			String questionIdStr = tokens[1].split("_")[2];
			Long resourceId = null,quesitonId = null;
			boolean isValidResourceQuestion = false;
			try {
				 quesitonId = Long.valueOf(questionIdStr);
				 DataObject dob = getQuestionDO();
				 Criteria cri = new Criteria(Column.getColumn("Questions", "QUESTIONID"), quesitonId, 0);
	        	  Row row = dob.getRow("Questions", cri);
	        	  apiKey = (String)row.get("QUESTION");
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		return apiKey;
	}
	
	public JSONObject getQuestionOptionData(Long questionId, Long optoinId) throws Exception {
		DataObject questionDO = getQuestionDOWithOptions(questionId);
		Row questionRow = questionDO.getFirstRow("Questions");
		Long referenceType = (Long) questionRow.get("REFERENCED");
		OPTIONTYPE optionType = determineOptionType(referenceType);
		return getQuestionOption(questionDO, optoinId, optionType);
	}
	
	public Long getResourceId(Long templateId,Long questionId)throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("CatalogResource"));
		// Finds the catalog resource that is mapped to the template and also holds the question,
		// and returns the first one.
		Join resJoin = new Join("CatalogResource", "ResourceTemplateMapping", new String[]{"UID"}, new String[]{"RESOURCEID"}, 2);
		Join joinResQues = new Join("CatalogResource", "Resource_Question", new String[]{"UID"}, new String[]{"CatResID"}, 2);
		sql.addJoin(resJoin);
		sql.addJoin(joinResQues);
		Criteria cri = new Criteria(Column.getColumn("ResourceTemplateMapping", "TEMPLATEID"), templateId, 0);
		cri = cri.and(new Criteria(Column.getColumn("Resource_Question", "QUESTIONID"), questionId, 0));
		sql.setCriteria(cri);
		sql.addSelectColumn(Column.getColumn("CatalogResource", "*"));
		DataObject resourceQuestionDO = DataAccessUtil.getInstance().get(sql);
		Row row = resourceQuestionDO.getFirstRow("CatalogResource");
		return (Long) row.get("UID");
	}
}
