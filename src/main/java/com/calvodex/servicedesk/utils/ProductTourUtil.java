/*
 * Decides which product tours a user should see, serves tour slides, records each user's tour
 * progress, and handles publishing, default-marking and restoring of tours. Tour definitions and
 * per-user progress are read through two cached data objects, keyed "TOUR_DETAILS" and
 * "TOUR_PROGRESS". getUserToursToLoad combines the user's modules, the cached tour rows and the
 * cached progress rows into a list of module names to start. updateUserTourProgress writes
 * progress rows and clears the progress cache so the next read reloads it. The administrative
 * methods treat ISDRAFT slides as the editable copy of a tour and move slides between draft and
 * published through v3 API calls and direct deletes.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.TimeZoneUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton whose methods mostly hold no instance state; the shared data lives in CacheUtil
 * entries and database tables.
 */
public class ProductTourUtil
{

	/**
	 * Lazily created single instance returned by getInstance; every caller in this class goes
	 * through it.
	 */
	private static ProductTourUtil productTourUtil = null;

	private ProductTourUtil()
	{
	}

	/**
	 * Creates the instance on the first call and returns the same object afterwards.
	 */
	public static ProductTourUtil getInstance()
	{
		if (productTourUtil == null)
		{
			productTourUtil = new ProductTourUtil();
		}
			return productTourUtil;
	}

	/**
	 * Picks the language tag used to choose a requester's SSP tour, with a fallback order of the
	 * user's saved locale, then the thread's locale, then the locale ResourcesUtil derives for the
	 * user.
	 */
	public String getRequesterDefaultTourLanguage(Long userId) throws Exception{
		String lang ="";
		// When localization is off, every requester gets "en_US" and the lookups below are
		// skipped.
		if(ResourcesUtil.getInstance().isLocalizationSupported()){
			lang = ResourcesUtil.getInstance().getUserLocale(userId);
			if(lang == null){
				Locale locale = MDHThreadLocal.getLocale();
				if(locale ==null)
				{
					locale = ResourcesUtil.getInstance().getLocale(userId);
				}
				// Converts the locale to a BCP 47 tag and swaps hyphens for underscores, so a
				// locale tagged "en-US" becomes "en_US", the form compared with the tours'
				// LANGUAGE values.
				lang = ResourcesUtil.getInstance().convertLocaleForSDP(locale).toLanguageTag().replace("-","_");

			}
			
			// A global "IS_OVERWRITE"/"LANGUAGE" setting of "true" replaces whatever the user's
			// locale gave with the system language, even when the user has a saved locale.
			String is_language_overwrite = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_OVERWRITE", "LANGUAGE");
			if("true".equals(is_language_overwrite)){
				lang = GlobalConfigUtil.getInstance().getGlobalConfigValue("LANGUAGE", "SYSTEM");
			}
		}else{
			lang = "en_US";
		}
		return lang;
	}
	
	/**
	 * Returns the module names whose tours should start for this user; SSP is added at most once
	 * after the loop, while every other module is added per tour row that qualifies.
	 */
	public JSONArray getUserToursToLoad(Long userId) throws Exception
	{
		JSONArray tourArray = new JSONArray();
		// Technicians keep the empty language, so no tour's "lang" value matches for them and only
		// an is_default SSP tour can pass the SSP checks.
		String lang = "";
		if(!ServiceDeskUtil.getInstance().isTechnician()){
			lang = getRequesterDefaultTourLanguage(userId);
		}
		try
		{
			// Holds one entry per tour in the user's modules; with no entries the method returns
			// an empty array without touching the progress cache.
			JSONArray addedToursArray = getAddedToursJSON();
			int added_tours_len = addedToursArray.length();
			if (added_tours_len > 0)
			{
				DataObject tourProgressObj = getTourProgressObject();
				String tour_state = "";
				Long last_viewed_time = null;
				Long current_time = null;
				// Narrows the cached progress rows to this user once, so each tour below needs
				// only a TOURID lookup.
				Criteria userCrit = new Criteria(Column.getColumn("TOUR_PROGRESS", "USERID"), userId,QueryConstants.EQUAL);
				DataObject userTourObj = tourProgressObj.getDataObject("TOUR_PROGRESS", userCrit);
				boolean isLangTourAvailable = false;
				boolean isDefaultTourAvailable = false;
				boolean isLangTourViewable = false;
				boolean isDefaultTourViewable = false;

				for (int i = 0; i < added_tours_len; i++)
				{
					JSONObject tourObj = addedToursArray.getJSONObject(i);
					Long tourId = tourObj.getLong("id");
					String tourModule = tourObj.getString("module");
					Criteria tourCrit = new Criteria(Column.getColumn("TOUR_PROGRESS", "TOURID"), tourId,QueryConstants.EQUAL);
					// A null row means the user has never recorded progress on this tour, which is
					// handled in the else branch as a first visit.
					Row tourProgressRow = userTourObj.getRow("TOUR_PROGRESS", tourCrit);

					if (tourProgressRow != null)
					{
						tour_state = (String) tourProgressRow.get("TOUR_STATE");
						last_viewed_time = (Long) tourProgressRow.get("VIEWED_TIME"); //No I18N
						current_time = new Long(System.currentTimeMillis());
						/* logic for tour viewable after completion and extreme scenarios*/
						if(tourModule.equals("SSP")){
							// An SSP tour counts only when it is published, enabled, and either in
							// the requester's language or marked default; others are ignored
							// entirely.
							if(tourObj.getBoolean("is_published")&& tourObj.getBoolean("status") && (lang.equals(tourObj.getString("lang")) || (tourObj.getBoolean("is_default")) )){
								if(!("Finished".equalsIgnoreCase(tour_state))){
									// The waiting time comes from the "SSP_Tour"/"waiting_time"
									// global setting in milliseconds, with 604800000 used when the
									// setting is absent.
									String waitingTime = GlobalConfigUtil.getInstance().getGlobalConfigValue("SSP_Tour", "waiting_time"); //No I18N
									if(waitingTime == null){
										waitingTime = "604800000"; //No I18N
									}
									Long waitTime = Long.parseLong(waitingTime);
									// Elapsed and wait times are compared in whole seconds after
									// integer division, and -1 turns re-showing off. With the
									// default wait, 604800 s: an elapsed 604800999 ms gives
									// 604800, not greater, so the tour is not re-shown; 604801000
									// ms gives 604801 and it is. Finished tours are never re-shown
									// here.
									if(((current_time - last_viewed_time) / 1000 > waitTime / 1000) && waitTime != -1 ){
										if(lang.equals(tourObj.getString("lang"))){
											isLangTourViewable = true;
										}else{
											isDefaultTourViewable = true;
										}
									}
								}
								// Availability is recorded whether or not the tour is viewable, so
								// an unviewable language tour still blocks the default tour in the
								// final choice.
								if(lang.equals(tourObj.getString("lang"))){
									isLangTourAvailable = true;
								}else{
									isDefaultTourAvailable = true;
								}
							}
						}
						else if (( current_time - last_viewed_time) / 1000 > 30 * 24 * 60 * 60)
						{
							tourArray.put(tourModule);
						}
					}
					else
					{
						// With no progress row, a qualifying SSP tour is both available and
						// viewable, and any non-SSP tour is queued at once.
						if(tourModule.equals("SSP")){
							if((tourObj.getBoolean("is_published") & tourObj.getBoolean("status")) && (lang.equals(tourObj.getString("lang")) || (tourObj.getBoolean("is_default")) )){
								if(lang.equals(tourObj.getString("lang"))){
									isLangTourViewable = true; //Since we don't have the user data at first visit, for every tour the progress is 0.
									isLangTourAvailable = true;
								}else{
									isDefaultTourAvailable = true;
									isDefaultTourViewable = true;
								}
							}
						}else{
							tourArray.put(tourModule);
						}
					
					}
				}

				// A language tour takes precedence: if one exists, SSP is queued only when it is
				// viewable, and the default tour is not considered even if it is viewable.
				if(isLangTourAvailable){
					if(isLangTourViewable){
						tourArray.put("SSP");
					}
				}else if(isDefaultTourAvailable && isDefaultTourViewable){
					if(ResourcesUtil.getInstance().isLocalizationSupported()){ 
						tourArray.put("SSP");
					}
				}
			
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return tourArray;
	}

	/**
	 * Loads all progress rows whose tour exists in TOUR_DETAILS and stores them under the cache
	 * key "TOUR_PROGRESS"; failures are printed and nothing is cached.
	 */
	private void addTourProgressDataObjToCache() throws Exception
	{
		try
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("TOUR_DETAILS")); //No I18N
			// Left join from TOUR_DETAILS on TOURID; selecting only TOUR_PROGRESS columns keeps
			// just the progress side in the resulting data object.
			sql.addJoin(new Join("TOUR_DETAILS", "TOUR_PROGRESS", new String[]
			{
					"TOURID"
			}, new String[]
			{
					"TOURID"
			}, Join.LEFT_JOIN));

			sql.addSelectColumn(Column.getColumn("TOUR_PROGRESS", "*"));
			DataObject tourProgressObj = ResourcesUtil.getInstance().get(sql);
			ArrayList list = new ArrayList(1);
			list.add("TOUR_PROGRESS");
			// The one-entry list names the table the cached object is built from and is passed
			// along with it to CacheUtil.
			CacheUtil.addToCache("TOUR_PROGRESS", tourProgressObj, list);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns the cached progress object, loading it into the cache first on a miss; callers then
	 * filter it by user and tour in memory.
	 */
	private DataObject getTourProgressObject() throws Exception
	{
		DataObject tourProgressObj = (DataObject) CacheUtil.getFromCache("TOUR_PROGRESS");

		if (tourProgressObj == null)
		{
			addTourProgressDataObjToCache();
		}

		// The object is read back from the cache after the load rather than taken from the loader,
		// so the return value is whatever the cache holds at this point.
		tourProgressObj = (DataObject) CacheUtil.getFromCache("TOUR_PROGRESS");

		return tourProgressObj;

	}

	/**
	 * Lists the tour modules for the current user: admin technicians get the core modules,
	 * requesters get only "SSP", and anyone else gets an empty list.
	 */
	private ArrayList<String> getUserModules()
	{
		ArrayList<String> modules = new ArrayList<String>();
		try
		{
			// For new User follow the Product Tour to Tenant Admin
			if ((ServiceDeskUtil.getInstance().getUserType().equals("Technician")) && (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
					&& (!ServiceDeskUtil.isMSPOrSCP() || ServiceDeskUtil.IS_HELP_VIDEOS_ENABLED))
			{
				// These five modules are added for every qualifying admin; "space" is added only
				// on a help desk whose portal short name is "facility" and that has the Space
				// module enabled.
				modules.add("request");
				modules.add("change");
				modules.add("project");
				modules.add("cmdb");
				modules.add("release");
				if(("facility".equalsIgnoreCase(MDHSettings.getInstance().getPortalShortNameForHelpdesk())) && (ServiceDeskUtil.getInstance().isModuleEnabled("Space")))
				{
					modules.add("space");
				}
			}
			else if (ServiceDeskUtil.getInstance().isLoggedInUserRequester())
			{
				// Requester tours are grouped under the single module name "SSP", which
				// getUserToursToLoad handles with its language and default rules.
				modules.add("SSP");	
			} 
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return modules;
	}

	/**
	 * Turns the cached tour rows for the user's modules into JSON objects with "id" and "module",
	 * plus the flags that the SSP logic in getUserToursToLoad reads.
	 */
	private JSONArray getAddedToursJSON() throws Exception
	{
		JSONArray tourArray = new JSONArray();

		DataObject tourDataObject = getTourDetailsObject();

		List<String> modules = getInstance().getUserModules();

		// Filters the cached TOUR_DETAILS rows in memory with an IN criteria over the module
		// names, leaving the cached object itself unchanged.
		tourDataObject = tourDataObject.getDataObject("TOUR_DETAILS", new Criteria(Column.getColumn("TOUR_DETAILS", "MODULE"), modules.toArray(), QueryConstants.IN));

		if (tourDataObject != null && tourDataObject.containsTable("TOUR_DETAILS"))
		{
			Iterator tourItr = tourDataObject.getRows("TOUR_DETAILS");
			while (tourItr.hasNext())
			{
				JSONObject tourObj = new JSONObject();
				Row tourRow = (Row) tourItr.next();
				Long tourId = (Long) tourRow.get("TOURID");
				String tourModule = (String) tourRow.get("MODULE");

				tourObj.put("id", tourId); //No I18N
				tourObj.put("module", tourModule); //No I18N
				// passing tour details to know which tour to show
				if(tourModule.equals("SSP")) {
					tourObj.put("is_published", tourRow.getBoolean("ISPUBLISHED")); //No I18N
					tourObj.put("status", tourRow.getBoolean("ISENABLED")); //No I18N
					tourObj.put("lang", tourRow.getString("LANGUAGE")); //No I18N
					tourObj.put("is_default", tourRow.getBoolean("ISDEFAULT")); //No I18N
				}
				tourArray.put(tourObj);
			}
		}

		return tourArray;
	}

	/**
	 * Returns the cached TOUR_DETAILS rows, querying and caching the six columns the tour logic
	 * uses on a miss; if the query throws, the exception is printed and null is returned.
	 */
	private DataObject getTourDetailsObject() throws Exception
	{
		DataObject tourDetailsObj = (DataObject) CacheUtil.getFromCache("TOUR_DETAILS");
		if (tourDetailsObj == null)
		{
			try
			{
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("TOUR_DETAILS")); //No I18N
				sql.addSelectColumn(Column.getColumn("TOUR_DETAILS", "TOURID"));
				sql.addSelectColumn(Column.getColumn("TOUR_DETAILS", "MODULE"));
				sql.addSelectColumn(Column.getColumn("TOUR_DETAILS", "LANGUAGE"));
				sql.addSelectColumn(Column.getColumn("TOUR_DETAILS", "ISPUBLISHED"));
				sql.addSelectColumn(Column.getColumn("TOUR_DETAILS", "ISENABLED"));
				sql.addSelectColumn(Column.getColumn("TOUR_DETAILS", "ISDEFAULT")); //No I18N
				tourDetailsObj = ResourcesUtil.getInstance().get(sql);

				ArrayList list = new ArrayList(1);
				list.add("TOUR_DETAILS"); //No I18N
				CacheUtil.addToCache("TOUR_DETAILS", tourDetailsObj, list);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return tourDetailsObj;
	}

	/**
	 * Returns a tour's slides ordered by position, taken from the v3 list API for tours with a
	 * HELPDESKID and from a direct table query otherwise; errors yield whatever was collected,
	 * usually an empty array.
	 */
	public JSONArray getTourSlideDetails(Long tourId) throws Exception
	{
		JSONArray slideArray = new JSONArray();
		// The tour is treated as an instance tour only when its TOUR_DETAILS row exists and has a
		// non-null HELPDESKID.
		boolean isInstanceTour = validateTourIdAndGetHelpdeskId(tourId).has("helpdeskId") ? true : false;
		try
		{

			// API path: slides sorted by "order" ascending, first 100 only, returned exactly as
			// the API gives them.
			if (isInstanceTour)
			{
				JSONObject listInfo = new JSONObject();
				listInfo.put("sort_field", "order");
				listInfo.put("sort_order", "A");
				listInfo.put("start_count", 0);
				listInfo.put("row_count", 100);
				APIResult apiResult = SDPAPIUtil.invokeListAPICall("slide_detail", listInfo, "/tour_details/" + tourId + "/slide_details", null, false,
						false).result;
				JSONArray resultJSON = apiResult.getResultJSON(EntityOperation.GET).getJSONArray("slide_details");
				return resultJSON;
			}
			else
			{
				// Direct path: slide rows for the tour sorted by ORDERID ascending, each mapped
				// below to the same keys the API uses, such as "order", "tour" and "is_draft".
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("TOUR_DETAILS")); //No I18N

				sql.addJoin(new Join("TOUR_DETAILS", "SLIDE_DETAILS", new String[]
				{
						"TOURID"
				}, new String[]
				{
						"TOURID"
				}, Join.LEFT_JOIN));

				sql.addSelectColumn(Column.getColumn("SLIDE_DETAILS", "*"));
				sql.setCriteria(new Criteria(Column.getColumn("SLIDE_DETAILS", "TOURID"), tourId,QueryConstants.EQUAL));
				sql.addSortColumn(new SortColumn(Column.getColumn("SLIDE_DETAILS", "ORDERID"), true));

				DataObject slideObj = DataAccessUtil.getInstance().get(sql);

				if (slideObj.containsTable("SLIDE_DETAILS"))
				{
					Iterator itr = slideObj.getRows("SLIDE_DETAILS");
					while (itr.hasNext())
					{
						Row slideRow = (Row) itr.next();
						JSONObject slideJSON = new JSONObject();
						// A failure while filling one slide still appends the partly filled
						// object, so the array keeps one entry per row.
						try
						{
							slideJSON.put("order", slideRow.get("ORDERID"));
							slideJSON.put("tour", new JSONObject().put("id", slideRow.get("TOURID")));
							slideJSON.put("roles", slideRow.get("ROLES"));
							slideJSON.put("id", slideRow.get("SLIDEID"));
							slideJSON.put("name", slideRow.get("NAME"));
							slideJSON.put("title", slideRow.get("TITLE"));
							slideJSON.put("description", slideRow.get("DESCRIPTION"));
							slideJSON.put("link", slideRow.get("LINK"));
							slideJSON.put("is_draft", slideRow.get("ISDRAFT"));
							slideJSON.put("type", slideRow.get("TYPE"));
							slideJSON.put("alignment", slideRow.get("ALIGNMENT"));
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						slideArray.put(slideJSON);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return slideArray;
	}

	/**
	 * Returns the user's progress on one tour in API shape, or null when there is no progress row
	 * or the lookup fails.
	 */
	public JSONObject getUserTourProgessObj(Long tourId, Long userId) throws Exception
	{
		JSONObject progressObj = null;
		try
		{
			DataObject tourProgressObj = getTourProgressObject();
			Criteria crit = new Criteria(Column.getColumn("TOUR_PROGRESS", "TOURID"), tourId,QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("TOUR_PROGRESS", "USERID"), userId,QueryConstants.EQUAL));
			DataObject userProgressObj = tourProgressObj.getDataObject("TOUR_PROGRESS", crit);
			// The in-memory filter on tour and user gives at most the rows for this pair; only the
			// first row is read.
			if (userProgressObj.containsTable("TOUR_PROGRESS"))
			{
				progressObj = new JSONObject();
				Row progressRow = userProgressObj.getRow("TOUR_PROGRESS");
				progressObj.put("id", progressRow.get("PROGRESSID"));
				progressObj.put("duration", progressRow.get("DURATION"));
				progressObj.put("tour_state", progressRow.get("TOUR_STATE"));
				progressObj.put("last_slide", new JSONObject().put("id", progressRow.get("LAST_SLIDEID")));
				progressObj.put("tour", new JSONObject().put("id", progressRow.get("TOURID")));
				progressObj.put("viewed_time", SDPAPIUtil.getDateTimeObject(progressRow.get("VIEWED_TIME")));
				// The server's current time is sent with the last viewed time so the client can
				// measure elapsed time on one clock.
				progressObj.put("current_time", SDPAPIUtil.getDateTimeObject(System.currentTimeMillis()));
				progressObj.put("user", new JSONObject().put("id", UserAdminUtil.getInstance().getTrimmedUserForAPI((Long) progressRow.get("USERID"),true)));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return progressObj;
	}

	/**
	 * Raises a tour's view count by one with a read-then-update pair of API calls, so two
	 * concurrent calls can both read the same count.
	 */
	public void updateTourViews(Long tourId)
	{
		try
		{
			JSONObject inputData = new JSONObject();
			inputData.put("id", tourId);

			APIRequest responce = SDPAPIUtil.invokeAPICall("tour_detail", tourId, EntityOperation.GET, inputData, null, false, null);
			JSONObject tour_detail = responce.result.er.getResultJSON(EntityOperation.GET).getJSONObject("tour_detail");
			Long views = 1L;

			if (tour_detail.get("views") == null)
			{
				views = 1L;
			}
			else
			{
				// A stored count of 4 is written back as 5; the branch above starts a tour with no
				// count at 1.
				views = tour_detail.getLong("views") + 1L;
			}

			inputData = new JSONObject();
			inputData.put("views", views);
			inputData.put("id", tourId);

			HashMap operations = new HashMap();
			operations.put("convenienceOperationName", "tour_views_edit");
			// The "tour_views_edit" operation name is passed with the update so the API handles it
			// as that named edit.
			APIResult apiResult = SDPAPIUtil.invokeAPICall("tour_detail", tourId, EntityOperation.UPDATE, inputData, null, false, operations).result;
			EntityOrRelationshipResponse er = apiResult.er;

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Publishes a tour's draft: removes the current published slides, turns the enabled draft
	 * slides into published ones with fresh order numbers, marks the tour published and removes
	 * leftover drafts. Returns the tour update's result with a success or failure message, or null
	 * on an exception.
	 */
	public APIResult publishTour(Long tourId)
	{
		APIResult response=null;
		try {
			// Published slides are deleted first; if a later step fails, the tour can be left
			// without published slides.
			Criteria cri = new Criteria(Column.getColumn("SLIDE_DETAILS", "TOURID"), tourId,QueryConstants.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn("SLIDE_DETAILS", "ISDRAFT"), false,QueryConstants.EQUAL));
			ResourcesUtil.getInstance().delete(cri);
			
			// Selects draft slides of this tour that are enabled, in ascending order, at most 50.
			JSONObject listInfo = new JSONObject();

			JSONObject searchCriteria = new JSONObject();
			searchCriteria.put("field", "is_draft");
			searchCriteria.put("condition", "=");
			searchCriteria.put("values",true);
			
			JSONArray child_cri = new JSONArray();
			JSONObject tour=new JSONObject();
			tour.put("id", tourId);
			
			child_cri.put(new JSONObject().put("field", "tour").put("condition", "=").put("value", tour).put("logical_operator", "AND"));
			child_cri.put(new JSONObject().put("field", "is_enabled").put("condition", "=").put("value", true).put("logical_operator", "AND"));
			searchCriteria.put("children", child_cri);
			listInfo.put("search_criteria", searchCriteria);

			listInfo.put("sort_field", "order");
			listInfo.put("sort_order", "A");
			listInfo.put("start_count", 0);
			listInfo.put("row_count", 50);
			APIResult apiResult = SDPAPIUtil.invokeListAPICall("slide_detail", listInfo, "/tour_details/" + tourId + "/slide_details", null, false, false).result;
			JSONArray resultJSON = apiResult.getResultJSON(EntityOperation.GET).getJSONArray("slide_details");
			int jsonlen = resultJSON.length();
			for (int i = 0; i < jsonlen; i++) {

				JSONObject inputData = new JSONObject();
				inputData.put("is_draft", false);
				// Orders are renumbered from 1 in list order, so drafts at orders 2, 5 and 9
				// become 1, 2 and 3.
				inputData.put("order", i + 1);
				SDPAPIUtil.invokeUpdateAPI("slide_detail", resultJSON.getJSONObject(i).getLong("id"), "/tour_details/" + tourId + "/slide_details"
						+ resultJSON.getJSONObject(i).getLong("id"), inputData, null, false, false, false, false, null, false, false);
			}

			JSONObject inputData = new JSONObject();
			inputData.put("is_published", true);
			inputData.put("has_draft",false);
			inputData.put("published_time",TimeZoneUtil.getInstance().getCurrentTimeInISTMillis());
			inputData.put("published_by",new JSONObject("{'id':"+ServiceDeskUtil.getInstance().getUserId()+"}"));
			// Publishing also resets the view count to 0 and records the publishing user and time.
			inputData.put("views", 0);
			inputData.put("id", tourId);

			HashMap operations = new HashMap();
			operations.put("convenienceOperationName", "tour_published_edit");
			APIRequest request = SDPAPIUtil.invokeUpdateAPI("tour_detail", tourId, APIContext.getAPIRequest().reqPath,
					inputData, null, false, false,false,false, operations, false, false);

			EntityMessages em = new EntityMessages();
			
			// Drafts remaining at this point are those not converted above, such as disabled
			// drafts or any beyond the first 50.
			cri = new Criteria(Column.getColumn("SLIDE_DETAILS", "TOURID"), tourId,QueryConstants.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn("SLIDE_DETAILS", "ISDRAFT"), true,QueryConstants.EQUAL));
			ResourcesUtil.getInstance().delete(cri);
			
			// The message reflects only the tour update request, not the slide updates or deletes.
			if(SDPAPIUtil.isAPICallSuccessfull(request)){
				em.addLocalizedMesasge(MessageType.SUCCESS,"sdp.home.ssp.customization.msg.publishsuccess");
			}else{
				em.addLocalizedMesasge(MessageType.FAILED,"sdp.common.failed");
			}
			request.er.addMessages(em);
			response = new APIResult(request.er);
			
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		return response;
	}
	
	/**
	 * Makes the given tour the default for its module by clearing the flag on one current default
	 * and setting it on this tour; any exception becomes a failed message on the current API
	 * request.
	 */
	public APIResult makeTourAsDefault(Long tourId) {
		APIResult result=null;
		EntityMessages em = new EntityMessages();
		try {
			JSONObject inputData = new JSONObject();
			inputData.put("id", tourId);

			NavigationInfo navinfo = APIContext.getAPIRequest().navigationInfo;
			// Reads the tour first to learn its module and to check that it is enabled.
			APIRequest responce = SDPAPIUtil.invokeAPICall("tour_detail", tourId, EntityOperation.GET, inputData, null, false, null);
			String module=responce.result.er.getResultJSON(EntityOperation.GET).getJSONObject("tour_detail").getString("module");
			
			// A disabled tour is rejected before any change; the exception is caught below and
			// reported as a failed message.
			if(!responce.result.er.getResultJSON(EntityOperation.GET).getJSONObject("tour_detail").getBoolean("is_enabled")) {
				throw new SDPAPIException("api.invalid.input", 4001, "is_enabled");
			}
			
			// Finds tours in the same module that are already default; only the first match is
			// cleared.
			JSONObject listInfo = new JSONObject();
			JSONObject searchCriteria = new JSONObject();
			searchCriteria.put("field", "module");
			searchCriteria.put("condition", "is");
			searchCriteria.put("values",module);
			JSONArray child_cri = new JSONArray();
			child_cri.put(new JSONObject().put("field", "is_default").put("condition", "=").put("value", true).put("logical_operator", "AND"));
			searchCriteria.put("children", child_cri);
			listInfo.put("search_criteria", searchCriteria);

			APIResult apiresult = SDPAPIUtil.invokeListAPICall("tour_detail", listInfo, null, null, false, false).result;
			JSONArray tours = apiresult.getResultJSON(EntityOperation.GET).getJSONArray("tour_details");
			if(tours.length()>0) {
				inputData = new JSONObject();
				inputData.put("is_default", false);
				Long defalutTourId =tours.getJSONObject(0).getLong("id");
				SDPAPIUtil.invokeAPICall("tour_detail", defalutTourId, EntityOperation.UPDATE, inputData, navinfo, false, null);
				
			}
			
			// Marks this tour default after the old one has been cleared, so at the end of a
			// successful run this tour is the one left marked.
			inputData = new JSONObject();
			inputData.put("is_default", true);

			HashMap operations = new HashMap();
			operations.put("convenienceOperationName", "tour_mark_as_default_edit");
			SDPAPIUtil.invokeAPICall("tour_detail", tourId, EntityOperation.UPDATE, inputData, navinfo, false, operations);
			
			inputData = new JSONObject();
			// A fresh read of the tour supplies the response body and the success check.
			APIRequest request =SDPAPIUtil.invokeAPICall("tour_detail", tourId, EntityOperation.GET, inputData, navinfo, false, null);
			
			
			if(SDPAPIUtil.isAPICallSuccessfull(request)){
				em.addLocalizedMesasge(MessageType.SUCCESS,"sdp.admin.common.updatedsuccessfully");
			}else{
				em.addLocalizedMesasge(MessageType.FAILED,"sdp.common.failed");
			}
			request.er.addMessages(em);
			result= new APIResult(request.er);
			
		}catch(Exception e) {
			em.addLocalizedMesasge(MessageType.FAILED,"sdp.common.failed");
			APIRequest apirequest = APIContext.getAPIRequest();
			apirequest.er.addMessages(em);
			result= new APIResult(apirequest.er);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Replaces all slides of a tour with the slides from conf/Helpdesk/default_slides.json under
	 * the server root, then marks the tour published with no draft. Returns the tour update's
	 * result with a message, or null on any exception.
	 */
	public APIResult restorDefault(Long tourId) {
		APIResult apiResult = null;
		try
		{
			JSONObject listInfo = new JSONObject();

			JSONObject searchCriteria = new JSONObject();
			searchCriteria.put("field", "tour.id");
			searchCriteria.put("condition", "=");
			searchCriteria.put("values", tourId);

			listInfo.put("search_criteria", searchCriteria);
			listInfo.put("start_index", 1);
			listInfo.put("row_count", 100);
			apiResult = SDPAPIUtil.invokeListAPICall("slide_detail", listInfo, "/tour_details/" + tourId + "/slide_details", null, false, false).result;

			apiResult.getResultJSON(EntityOperation.GET).getJSONArray("slide_details");
			
			// Deletes every slide of the tour, draft and published, before the default slides are
			// added.
			Criteria cri = new Criteria(Column.getColumn("SLIDE_DETAILS", "TOURID"), tourId,QueryConstants.EQUAL);
			ResourcesUtil.getInstance().delete(cri);
			
			JSONArray slides = CommonUtil.getInstance().readJSONArrayFile(SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator + "Helpdesk" + File.separator + "default_slides.json");

			int slide_len = slides.length();
			JSONObject tour = new JSONObject().put("id", tourId);
			for (int index = 0; index < slide_len; index++)
			{

				// Each default slide is pointed at this tour before the bulk add.
				slides.getJSONObject(index).put("tour", tour);

				SelectQuery sql = new  SelectQueryImpl(Table.getTable("MediaDetails"));
				sql.addSelectColumn(Column.getColumn("MediaDetails", "*"));
				sql.addSelectColumn(Column.getColumn("FileInfo", "*"));
				sql.addJoin(new Join("MediaDetails", "FileInfo",
				new String[]
				{
						"FILEID"
				}, new String[]
				{
						"FILEID"}, 
						Join.LEFT_JOIN));
				
				DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
				Long mediaId = null;
				if(dObj.containsTable("MediaDetails")){
					// Picks the media row whose stored file path ends with the slide's "link", and
					// attaches that media id as the slide's image.
					cri = new Criteria(Column.getColumn("FileInfo", "PATH"), slides.getJSONObject(index).getString("link"),QueryConstants.ENDS_WITH);
					Row row = dObj.getRow("MediaDetails", cri);
					mediaId = (Long) row.get("MEDIAID");
					JSONObject slide_image = new JSONObject();
					slide_image.put("id", mediaId);
					slides.getJSONObject(index).put("slide_image", slide_image);
				}
				
			}
			
			NavigationInfo navinfo = APIContext.getAPIRequest().navigationInfo;
			// All default slides are added in one bulk call under this tour.
			apiResult = SDPAPIUtil.invokeBulkAddAPI("slide_detail", "tour_details/" + tourId + "/slide_details", slides, null, false, false, false, false, null, false, false).result;
		
			JSONObject inputData = new JSONObject();
			inputData.put("has_draft", false);
			inputData.put("is_published", true);

			HashMap operations = new HashMap();
			operations.put("convenienceOperationName", "tour_restore_default_edit");
			APIRequest request = SDPAPIUtil.invokeUpdateAPI("tour_detail", tourId, APIContext.getAPIRequest().reqPath, inputData, null, false, false,false,false, operations, false, false);
			
			EntityMessages em = new EntityMessages();
			if(SDPAPIUtil.isAPICallSuccessfull(request)){
				em.addLocalizedMesasge(MessageType.SUCCESS,"sdp.admin.common.updatedsuccessfully");
			}else{
				em.addLocalizedMesasge(MessageType.FAILED,"sdp.common.failed");
			}
			
			request.er.addMessages(em);
			apiResult= new APIResult(request.er);
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		return apiResult;
	}

	/**
	 * Discards a tour's unpublished edits by deleting its draft slides and clearing has_draft;
	 * published slides are kept. Returns the update result with a message, or null on an
	 * exception.
	 */
	public APIResult restorePublished(Long tourId) {
		APIResult apiResult = null;
		try
		{
			JSONObject listInfo = new JSONObject();

			JSONObject searchCriteria = new JSONObject();
			searchCriteria.put("field", "tour");
			searchCriteria.put("condition", "is");
			searchCriteria.put("values",new JSONObject().put("id" , tourId));

			JSONArray child_cri = new JSONArray();
			child_cri.put(new JSONObject().put("field", "is_draft").put("condition", "=").put("value", true).put("logical_operator", "AND"));
			searchCriteria.put("children", child_cri);
			listInfo.put("search_criteria", searchCriteria);
			listInfo.put("start_count", 0);
			listInfo.put("row_count", 50);
			apiResult = SDPAPIUtil.invokeListAPICall("slide_detail", listInfo, "/tour_details/" + tourId + "/slide_details", null, false, false).result;

			apiResult.getResultJSON(EntityOperation.GET).getJSONArray("slide_details");
			
			
			Criteria cri = new Criteria(Column.getColumn("SLIDE_DETAILS", "TOURID"), tourId,QueryConstants.EQUAL);
			cri=cri.and(new Criteria(Column.getColumn("SLIDE_DETAILS", "ISDRAFT"), true,QueryConstants.EQUAL));
			ResourcesUtil.getInstance().delete(cri);
			
			JSONObject inputData = new JSONObject();
			inputData.put("has_draft", false);
		
			HashMap operations = new HashMap();
			operations.put("convenienceOperationName", "tour_restore_published_edit");
			APIRequest request = SDPAPIUtil.invokeUpdateAPI("tour_detail", tourId, APIContext.getAPIRequest().reqPath, inputData, null, false, false,false,false, operations, false, false);

			EntityMessages em = new EntityMessages();
			
			if(SDPAPIUtil.isAPICallSuccessfull(request)){
				em.addLocalizedMesasge(MessageType.SUCCESS,"sdp.admin.common.updatedsuccessfully");
			}else{
				em.addLocalizedMesasge(MessageType.FAILED,"sdp.common.failed");
			}
			
			request.er.addMessages(em);
			apiResult= new APIResult(request.er);
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		return apiResult;
	}
	
	/**
	 * Copies a tour's published slides into new draft slides so editing can start from the
	 * published state, optionally leaving out one slide and closing the gap in order numbers it
	 * leaves.
	 */
	public void copyPublishedSlidesDraft(Long tourId,Long slideId,Long orderId,String action) {
		try
		{
			JSONObject listInfo = new JSONObject();
			JSONObject searchCriteria = new JSONObject();
			searchCriteria.put("field", "is_draft");
			searchCriteria.put("condition", "is");
			searchCriteria.put("values",false);
			JSONArray child_cri = new JSONArray();
			JSONObject tour=new JSONObject();
			tour.put("id", tourId);
			child_cri.put(new JSONObject().put("field", "tour").put("condition", "=").put("value",tour).put("logical_operator", "AND"));
			// When slideId is given, that published slide is left out of the copy.
			if(slideId!=null) {
				child_cri.put(new JSONObject().put("field", "id").put("condition", "!=").put("value",slideId).put("logical_operator", "AND"));
			}
			searchCriteria.put("children", child_cri);
			listInfo.put("search_criteria", searchCriteria);

			listInfo.put("sort_field", "order");
			listInfo.put("sort_order", "A");
			listInfo.put("start_count", 0);
			listInfo.put("row_count", 50);
			APIResult apiResult = SDPAPIUtil.invokeListAPICall("slide_detail", listInfo, "/tour_details/" + tourId + "/slide_details", null, false, false).result;

			JSONArray resultJSON = apiResult.getResultJSON(EntityOperation.GET).getJSONArray("slide_details");
			int json_len=resultJSON.length();
			for(int index=0;index<json_len;index++) {
				resultJSON.getJSONObject(index).put("is_draft", true);
				Long publishedSlideOrderId=resultJSON.getJSONObject(index).getLong("order");
				// Slides after orderId move up one place: with orderId 3, published orders 1, 2, 4
				// and 5 become draft orders 1, 2, 3 and 4.
				if(orderId!=null && (publishedSlideOrderId > orderId)){
					resultJSON.getJSONObject(index).put("order", (publishedSlideOrderId - 1));
				}
				// The check on the string "null" skips slides whose slide_image is a JSON null;
				// for a real image, content-url is removed before the slide is sent to the add
				// call.
				if(resultJSON.getJSONObject(index).has("slide_image") && !"null".equals(resultJSON.getJSONObject(index).get("slide_image").toString())){
					resultJSON.getJSONObject(index).getJSONObject("slide_image").remove("content-url");
				}
				// Each slide is added as a new draft record by its own add call, one call per
				// published slide.
				APIRequest apiRequest=SDPAPIUtil.invokeAddAPI("slide_detail", "/tour_details/"+tourId+"/slide_details", resultJSON.getJSONObject(index), null, false, false, false, false, null, false, false);
				apiResult=apiRequest.result;
			}
			
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns an empty object when the tour does not exist, "tourId" when it does, and also
	 * "helpdeskId" when that column is set; callers tell these cases apart with has().
	 */
	private JSONObject validateTourIdAndGetHelpdeskId(Long tourId) throws Exception
	{
		JSONObject tourObj = new JSONObject();
		try
		{
		/* validating tour id and fetching helpdesk_id */
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("TOUR_DETAILS")); //No I18N
		sq.addSelectColumn(Column.getColumn("TOUR_DETAILS", "TOURID")); //No I18N
		sq.addSelectColumn(Column.getColumn("TOUR_DETAILS", "HELPDESKID")); //No I18N
		Criteria ct1 = new Criteria(Column.getColumn("TOUR_DETAILS", "TOURID"), tourId, QueryConstants.EQUAL); //No I18N
		sq.setCriteria(ct1);
		DataObject dObject = DataAccess.get(sq);
		if (dObject.containsTable("TOUR_DETAILS")) //No I18N
		{
			Row tourRow = dObject.getRow("TOUR_DETAILS"); //No I18N
			Long dbTourId = (Long) tourRow.get("TOURID"); //No I18N
			Long helpdeskId = (Long) tourRow.get("HELPDESKID"); //No I18N
			tourObj.put("tourId", dbTourId); //No I18N
			if(helpdeskId != null) {
				tourObj.put("helpdeskId", helpdeskId); //No I18N
			}
		}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return tourObj;
	}
	
	/**
	 * Creates or updates the logged-in user's progress row for the tour named by the tourId
	 * parameter, using last_slide, duration and tour_state. Returns {"progressId": ...} on success
	 * and an empty object on failure.
	 */
	public JSONObject updateUserTourProgress(HttpServletRequest request) throws Exception
	{
		JSONObject progressObj = new JSONObject();
		try
		{
			String tourId = request.getParameter("tourId");//No I18N
			JSONObject tourObj = validateTourIdAndGetHelpdeskId(new Long(tourId));
			// Progress is recorded only for tours that exist and have no HELPDESKID; other tours
			// return an empty object.
			if(tourObj.has("tourId") && !tourObj.has("helpdeskId")) {
				String lastSlideId = request.getParameter("last_slide");
				String duration = request.getParameter("duration");
				String tour_state = request.getParameter("tour_state");
				Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
				Long currentTime = new Long(System.currentTimeMillis());

				DataObject tourProgressObj = getTourProgressObject();
				Criteria crit = new Criteria(Column.getColumn("TOUR_PROGRESS", "TOURID"), new Long(tourId),QueryConstants.EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("TOUR_PROGRESS", "USERID"), userId,QueryConstants.EQUAL));
				DataObject userProgressObj = tourProgressObj.getDataObject("TOUR_PROGRESS", crit);
				// Updates the existing row in place so each user keeps one progress row per tour.
				if (userProgressObj.containsTable("TOUR_PROGRESS"))
				{
					Row progressRow = userProgressObj.getRow("TOUR_PROGRESS");
					progressRow.set("LAST_SLIDEID", new Long(lastSlideId));
					progressRow.set("VIEWED_TIME", currentTime);
					progressRow.set("DURATION", new Long(duration));
					progressRow.set("TOUR_STATE", tour_state);
					userProgressObj.updateRow(progressRow);
					DataAccess.update(userProgressObj);
					Long tourProgressId = (Long) progressRow.get("PROGRESSID");
					progressObj.put("progressId", tourProgressId);
				}
				else
				{
					// First progress for this user and tour: a new row is added, and its
					// PROGRESSID is read back from the row after the add.
					DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
					Row row = new Row("TOUR_PROGRESS"); //No I18N
					row.set("USERID", userId);
					row.set("TOURID", new Long(tourId));
					row.set("LAST_SLIDEID", new Long(lastSlideId));
					row.set("VIEWED_TIME", currentTime);
					row.set("DURATION", new Long(duration));
					row.set("TOUR_STATE", tour_state);
					dobj.addRow(row);
					dobj = DataAccess.add(dobj);
					Long tourProgressId = (Long) row.get("PROGRESSID");
					progressObj.put("progressId", tourProgressId);
				}

				ArrayList list = new ArrayList(1);
				list.add("TOUR_PROGRESS"); //No I18N
				CacheUtil.addToCache("TOUR_PROGRESS", null, list); // Storing null so the progress data is reloaded from the database on next access
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return progressObj;
	}

	/**
	 * Returns the first enabled, published SSP tour in the requester's language, or else the first
	 * such default tour when localization is supported; an empty object when none is found or a
	 * call fails.
	 */
	public JSONObject getRequesterTourDetails(Long userId){
		JSONObject tourJson = new JSONObject();
		try {
		String lang = getInstance().getRequesterDefaultTourLanguage(userId);
		JSONObject listInfo = new JSONObject();
		JSONObject searchCriteria = new JSONObject();
		searchCriteria.put("field","lang");
		searchCriteria.put("condition", "is");
		searchCriteria.put("values",lang);
		JSONArray child_cri = new JSONArray();
		child_cri.put(new JSONObject().put("field", "module").put("condition", "=").put("value", "SSP").put("logical_operator", "AND"));
		child_cri.put(new JSONObject().put("field", "is_enabled").put("condition", "=").put("value", true).put("logical_operator", "AND"));
		child_cri.put(new JSONObject().put("field", "is_published").put("condition", "=").put("value", true).put("logical_operator", "AND"));
		searchCriteria.put("children", child_cri);
		listInfo.put("search_criteria", searchCriteria);
		NavigationInfo navinfo = APIContext.getAPIRequest().navigationInfo;
		APIResult apiResult = SDPAPIUtil.invokeListAPICall("tour_detail", listInfo, null, null, false, false).result;
		JSONArray tour_details = apiResult.getResultJSON(EntityOperation.GET).getJSONArray("tour_details");
		JSONObject resultJSON = null;
		// When several tours match, the first one in the API's result order is used.
		if(tour_details.length()>0) {
			tourJson = apiResult.getResultJSON(EntityOperation.GET).getJSONArray("tour_details").getJSONObject(0);
		} else if (ResourcesUtil.getInstance().isLocalizationSupported()) {
			listInfo = new JSONObject();
			searchCriteria = new JSONObject();
			searchCriteria.put("field","is_default");
			searchCriteria.put("condition", "is");
			searchCriteria.put("values",true);
			// The fallback search reuses the module, enabled and published filters but matches on
			// is_default instead of language.
			searchCriteria.put("children", child_cri);
			listInfo.put("search_criteria", searchCriteria);
			apiResult = SDPAPIUtil.invokeListAPICall("tour_detail", listInfo, null, null, false, false).result;
			tour_details = apiResult.getResultJSON(EntityOperation.GET).getJSONArray("tour_details");
			if(tour_details.length()>0) {
				tourJson = apiResult.getResultJSON(EntityOperation.GET).getJSONArray("tour_details").getJSONObject(0);
			}			
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tourJson;
	}

}
