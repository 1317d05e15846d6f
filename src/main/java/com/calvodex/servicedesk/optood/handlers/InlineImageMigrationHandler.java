/*
 * Rewrites image references inside an entity's JSON so each image points to a numbered "zip:"
 * name, and returns the source paths of those images. A lazily created shared instance exposes
 * processInlineImages. It picks the object holding the entity's fields, reads each requested HTML
 * field from wherever that entity keeps it, swaps each qualifying img src, and writes the text
 * back to the same place. Dedicated blocks handle question option images, service category images,
 * account logos and product icons, all numbered from the same growing list so names and list
 * positions line up.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class InlineImageMigrationHandler
{

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static InlineImageMigrationHandler instance = null;
	private static Logger logger = Logger.getLogger(InlineImageMigrationHandler.class.getName());

	private InlineImageMigrationHandler() 
	{
		logger.log(Level.INFO, "InlineImageMigrationHandler instantiated");
	}

	public static InlineImageMigrationHandler getInstance() 
	{
		if (instance == null) 
		{
			instance = new InlineImageMigrationHandler();
		}
		return instance;
	}

	/**
	 * Accepts only a whole string with no whitespace that ends in a jpg, jpeg, png, gif or bmp
	 * extension in any case; "/inlineimages/a/b.PNG" passes, "/inlineimages/a/b.png?x=1" fails,
	 * and null returns false.
	 */
	public static boolean isValidImage(String fileName)
	{
		String regex = "([^\\s]+(\\.(?i)(jpe?g|png|gif|bmp))$)";
		Pattern pattern = Pattern.compile(regex);
		if (fileName == null) {
			return false;
		}
		Matcher matcher = pattern.matcher(fileName);
		return matcher.matches();
	}

	/**
	 * Mutates the entity object inside jsonObject in place and returns the collected source paths
	 * in order, where position n matches the name "entityName/entityId/n.ext" written into the
	 * JSON. jsonObject must hold a "meta" object, and template entities need their entity object
	 * present, since both are read without null checks.
	 */
	public ArrayList<String> processInlineImages(JSONObject jsonObject, String entityName, Long entityId,ArrayList<String> htmlFields) throws Exception
	{
		logger.log(Level.INFO, "InlineImageMigrationHandler processInlineImages() instantiated");
		JSONObject entityJSON = jsonObject.optJSONObject(entityName);
		// MSP or SCP accounts keep their fields under "customer" rather than "account".
		if(ServiceDeskUtil.isMSPOrSCP() && "account".equals(entityName)){
			entityJSON = jsonObject.optJSONObject("customer");
		}
		if("project_task".equals(entityName) || "request_task".equals(entityName) || "problem_task".equals(entityName)){
			entityJSON = jsonObject.optJSONObject("task");
		}
		// A meta entity of change_worklog overrides the choices above, but the template,
		// conversation and note checks below still run after it.
		String keyToFetch = jsonObject.getJSONObject("meta").optString("entity");
		if("change_worklog".equals(keyToFetch)) {
			entityJSON = jsonObject.optJSONObject(keyToFetch); 
		}
		String HTMLFieldString = "";
		ArrayList<String> imagesToZip = new ArrayList<String>();
		if (entityName.equals("request_template")) {
			entityJSON = entityJSON.optJSONObject("request");
		}
		if (entityName.equals("change_template")) {
			entityJSON = entityJSON.optJSONObject("change");
		}
		if (entityName.equals("conversation")) {
			entityJSON = jsonObject.optJSONObject("notification");
		}
		if (entityName.equals("archive_conversation")) {
			entityJSON = jsonObject.optJSONObject("archive_notification");
		}
		if (entityName.equals("change_note")) {
			entityJSON = jsonObject.optJSONObject("note");
		}
		for (String htmlField : htmlFields) 
		{
			// Per-field state: j is a scratch string position, and i is the running number used in
			// zip names.
			int j  = 0;
			int i  = 0;
			String finalSrc = "";
			String filePath = "";
			// Proceeds when the field, or for a dotted name like "impact.details" the part before
			// the first dot, is present and not JSON null.
			if (entityJSON != null && (entityJSON.has(htmlField) && entityJSON.get(htmlField)!=JSONObject.NULL || entityJSON.has(htmlField.split("\\.")[0]) && entityJSON.get(htmlField.split("\\.")[0])!=JSONObject.NULL)) 
			{
				// Change fields in this set hold an object whose HTML is under "description", just
				// as resolution keeps it under "content".
				Set<String> validHtmlFieldsForChange = new HashSet<>(Arrays.asList("back_out_plan","roll_out_plan","impact_details","checklist","review_details","close_details", "uat_details", "release_details"));
				if ("resolution".equals(htmlField)) {
					HTMLFieldString = entityJSON.getJSONObject(htmlField).optString("content");
				} 
				else if (entityName.equals("change") && validHtmlFieldsForChange.contains(htmlField)) 
				{
					HTMLFieldString = entityJSON.getJSONObject(htmlField).optString("description");
				} 
				else if("question".equals(entityName) || "service_category".equals(entityName) || (ServiceDeskUtil.isMSPOrSCP() && "account".equals(entityName))) 
				{
					HTMLFieldString = "";
				} 
				else if ("problem".equals(entityName) && (htmlField.contains(".") || htmlField.contains("_description"))) {
					String subEntityName = htmlField.split("\\.")[0];
					if (entityJSON.has(subEntityName) && !entityJSON.isNull(subEntityName)) {
						HTMLFieldString = entityJSON.getJSONObject(subEntityName).optString(htmlField.split("\\.")[1]);
					} else {
						HTMLFieldString = entityJSON.optString(htmlField);
					}
				} else {
					HTMLFieldString = entityJSON.optString(htmlField);
				}
				String inlineImageIndex = "/inlineimages";
				String inlineImageApiIndex = "/api/v3";
				// Change entities mark inline images with "/inline" instead.
				if(entityName.equals("change_template") || entityName.equals("change")) {
					inlineImageIndex = "/inline";
				}
				if (HTMLFieldString.contains(inlineImageIndex) || HTMLFieldString.contains(inlineImageApiIndex)) 
				{
					HTMLFieldString = HTMLFieldString.trim();
					// Numbering continues from the images collected for earlier fields.
					if (imagesToZip.size() > 0) {
						i = imagesToZip.size();
					}
					// Jsoup only locates the src values; the replacement is done on the raw string
					// so the rest of the markup stays as written.
					Document descDoc = Jsoup.parse(HTMLFieldString);
					Elements elements = descDoc.select("img[src]");
					for (Element element : elements) {
						try {
							String src = element.attr("src");
							String subStr;
							if (src.contains(inlineImageIndex)) 
							{
								if (isValidImage(src)) 
								{
									finalSrc = src;
									j = src.lastIndexOf('.');
									// Keeps the extension from the last dot; for entity "request",
									// id 5 and i 0, "/inlineimages/x/a.png" becomes
									// "request/5/0.png".
									subStr = entityName + "/" + entityId + "/" + i + src.substring(j);
									// The path is quoted because src is passed to
									// replaceFirst as a regular expression.
									src = Pattern.quote(src);
									imagesToZip.add(finalSrc);
								} 
								else 
								{
									// A non-image file under the marker is left untouched and does
									// not consume a number.
									continue;
								}
							} else if (src.contains(inlineImageApiIndex))
							{
								// The segment after the last slash must be a numeric file id;
								// EntityMetaDataHandler resolves it to a stored path, whose
								// extension names the zip entry and which is collected instead of
								// the URL.
								j = src.lastIndexOf("/");
								filePath = EntityMetaDataHandler.getFilePath(Long.parseLong(src.substring(j + 1)));
								subStr = entityName + "/" + entityId + "/" + i + filePath.substring(filePath.lastIndexOf('.'));
								imagesToZip.add(filePath);
							} else 
							{
								continue;
							}
							// Only the first match is replaced, so when two img tags share one src
							// the second pass finds the next untouched occurrence and each gets
							// its own number.
							HTMLFieldString = HTMLFieldString.replaceFirst(src,"zip:" + subStr);
							i++;
						} catch (Exception exception) {
							exception.printStackTrace();	
							logger.log(Level.INFO,"InlineImageMigrationHandler src->ArrayList[]-->" + element.attr("src"));
							logger.log(Level.INFO,"Not Valid Inline Image File.Skipped");
						}
					}
					if ("resolution".equals(htmlField)) {
						entityJSON.getJSONObject(htmlField).put("content", HTMLFieldString);
					} else if ("problem".equals(entityName) && (htmlField.contains(".") || htmlField.contains("_description"))) {
						String subEntityName = htmlField.split("\\.")[0];
						if (entityJSON.has(subEntityName) && !entityJSON.isNull(subEntityName)) {
							entityJSON.getJSONObject(subEntityName).put(htmlField.split("\\.")[1], HTMLFieldString);
						}
					} else if (entityName.equals("change") && validHtmlFieldsForChange.contains(htmlField)) {
						entityJSON.getJSONObject(htmlField).put("description", HTMLFieldString);
					} else {
						entityJSON.put(htmlField, HTMLFieldString);
					}
				}
				// Option images are URL arrays rather than HTML; each URL becomes a zip name
				// numbered by the current list size.
				if("question".equals(entityName) && entityJSON.has("is_image_enabled")) {
					JSONArray options = entityJSON.getJSONArray("answer_options");
					for (int index = 0; index < options.length(); index++) {
						JSONObject option = options.getJSONObject(index);
						if(option.has("images")) {
							JSONArray optionimages = option.getJSONArray("images");
							JSONArray optionimagesNew = new JSONArray();
							for(int imgCnt = 0; imgCnt < optionimages.length(); imgCnt++) {
								String subStr;
								String imgURL = optionimages.getString(imgCnt);
								if( imgURL.contains(inlineImageApiIndex)) {
									j = imgURL.lastIndexOf('/');
									filePath = EntityMetaDataHandler.getFilePath(Long.parseLong(imgURL.substring(j + 1)));
									subStr = entityName + "/" + entityId + "/" + imagesToZip.size() + filePath.substring(filePath.lastIndexOf('.'));
									imagesToZip.add(filePath);
								} else {
									// Here the extension is taken from the first dot, so
									// "/x/a.png" yields ".png".
									j = imgURL.indexOf('.');
									subStr = entityName + "/" + entityId + "/" + imagesToZip.size() + imgURL.substring(j);
									imagesToZip.add(imgURL);
								}
								optionimagesNew.put("zip:" + subStr);
							}
							option.put("images", optionimagesNew);
						}
					}
				}
				if( "service_category".equals(entityName) && entityJSON.has("image") && !entityJSON.isNull("image") ) {
					String imageName = entityJSON.optString("image");
					if (!"".equals(imageName.trim()) && !"null".equals(imageName)) {
						// The first two characters of the stored image value are dropped before it
						// is examined.
						imageName = imageName.substring(2);
						String subStr;
						if (imageName.contains(inlineImageApiIndex)) {
							j = imageName.lastIndexOf('/');
							filePath = EntityMetaDataHandler.getFilePath(Long.parseLong(imageName.substring(j + 1)));
							subStr = entityName + "/" + entityId + "/" + imagesToZip.size() + filePath.substring(filePath.lastIndexOf('.'));
							imagesToZip.add(filePath);
						} else {
							j = imageName.lastIndexOf('.');
							subStr = entityName + "/" + entityId + "/" + imagesToZip.size() + imageName.substring(j);
							imagesToZip.add(imageName);
						}
						entityJSON.put("image", "zip:" + subStr);
					}
				}  
				// Logos are not read from the field value: a fixed gif path built from the entity
				// id is collected, so id 7 gives "/custom/customimages/Custom_HeadLogo_7.gif", and
				// the field is set to its zip name.
				if(ServiceDeskUtil.isMSPOrSCP() && "account".equals(entityName)) {
					if("header_logo".equals(htmlField)) {
						String imageName = "/custom/customimages/Custom_HeadLogo_"+entityId+".gif";
						j = imageName.lastIndexOf('.');
						String subStr = entityName + "/" + entityId + "/" + imagesToZip.size() + imageName.substring(j);
						imagesToZip.add(imageName);
						entityJSON.put("header_logo", "zip:" + subStr);
					}
					if("login_logo".equals(htmlField)) {
						String imageName = "/custom/customimages/Custom_LoginLogo_"+entityId+".gif";
						j = imageName.lastIndexOf('.');
						String subStr = entityName + "/" + entityId + "/" + imagesToZip.size() + imageName.substring(j);
						imagesToZip.add(imageName);
						entityJSON.put("login_logo", "zip:" + subStr);
					}
				}  
				if(entityName.equals("conversation")) {
					jsonObject.put("notification", entityJSON);
				}
				// The icon arrives as a string holding a JSON array of objects; entries with an
				// "id" are resolved to file paths, entries without one are dropped, and the string
				// is replaced by an actual array of zip names.
				if("product".equals(entityName) && "product_icon".equals(htmlField) && entityJSON.has("product_icon") && entityJSON.get("product_icon") instanceof String) { 
					String optionImages = entityJSON.getString(htmlField);
					JSONArray  optionimages = new JSONArray(optionImages);
					JSONArray optionimagesNew = new JSONArray();
					for(int imgCnt=0 ; imgCnt < optionimages.length(); imgCnt++) {
						JSONObject imgURL = optionimages.getJSONObject(imgCnt);
						if(imgURL.has("id")) {
							filePath = EntityMetaDataHandler.getFilePath(Long.parseLong(imgURL.getString("id")));
							String subStr = entityName + "/" + entityId + "/" + imagesToZip.size() + filePath.substring(filePath.lastIndexOf('.'));
							imagesToZip.add(filePath);
							optionimagesNew.put("zip:" + subStr);
						}
					}
					entityJSON.put(htmlField, optionimagesNew);
				}
			} 
		}return imagesToZip;
	}
}
