/*
 * Service layer for surveys: it reads and writes survey rows through DataAccessUtil, turns them
 * into JSON for the pages, and keeps settings in the global configuration. Ticket surveys start in
 * sendTicketSurvey when a request closes, periodic ones in filterAndSendDueSurvey. Both only add
 * pending response rows and then schedule SendSurveyMailTask, while processResponseRow builds the
 * mail of one response. The fill-in page checks a link with preLoadCheck and stores the outcome
 * through fillUserResponse or skipUserResponse. Reports build one query with selectResponses and
 * hand it to getSurveyResponses and getReportChart.
 */
package com.calvodex.servicedesk.survey.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Surveys. A survey (Survey_Main, Survey_Details, its questions Survey_Question with options
 * Survey_Radio_Option / Survey_Rating_Option through SurveyToQuestionMapping, and a comment
 * question SurveyCommentQuestion) is ticket based (TYPEID 1-3: sent when a request meeting its
 * criteria query is closed) or periodic (TYPEID 4: sent to the users of its user groups between
 * its start and end). Status: 1 running, 2 completed, 3 stopped, 4 draft. A sent survey is a
 * response (Survey_Response_Main: RESPONSEID, SURVEYID, USERID, STATUS pending/answered/skipped,
 * SENDTIME, RESPONSETIME, HELPDESKID) with its answers (Survey_Response_Answers), mailed by the
 * SendSurveyMailSchedule task with an encrypted link to FillSurvey.do. Translations
 * (Survey_Translation), mail texts per language (Survey_Email_Config), comments
 * (Survey_Comments), history (Survey_History), the ranking of ticket surveys (Survey_Order) and
 * the global rules and limits (global configuration, category Survey) complete it.
 */
public class SurveyUtil {

	private static final Logger LOGGER = Logger.getLogger(SurveyUtil.class.getName());

	/**
	 * Values of Survey_Main.STATUSID; setStatus writes them, and the send and fill-in checks
	 * compare against them.
	 */
	public static final long STATUS_RUNNING = 1L;
	public static final long STATUS_COMPLETED = 2L;
	public static final long STATUS_STOPPED = 3L;
	public static final long STATUS_DRAFT = 4L;

	/**
	 * Every survey setting is stored in the global configuration under this category, read through
	 * gc.
	 */
	private static final String CATEGORY = "Survey";

	/** The languages surveys can be translated into; the id is the position plus one. */
	private static final List<String> LANGUAGES = Arrays.asList("en_US", "fr_FR", "de_DE", "es_ES", "it_IT", "pt_BR", "nl_NL", "ja_JP", "zh_CN", "ru_RU");

	/** The survey types a list request may ask for. */
	public enum SurveyTypeInRequest {
		/**
		 * TYPEID 1 to 3 are ticket surveys and 4 is periodic; sendTicketSurvey and
		 * getSurveyDetails rely on the same split through their TYPEID > 3 and == 4 checks.
		 */
		ALL(1L, 2L, 3L, 4L), TICKET(1L, 2L, 3L), PERIODIC(4L);

		/**
		 * Long objects, so the list can go straight into an IN criteria through toArray.
		 */
		private final List<Long> typeIds;

		SurveyTypeInRequest(Long... typeIds) {
			this.typeIds = Arrays.asList(typeIds);
		}

		public List<Long> getTypeIds() {
			return typeIds;
		}
	}

	/** The state of one response as the fill-in pages need it. */
	public static class SurveyResponseRowData {
		/**
		 * There are no setters; the enclosing class fills these private fields directly in
		 * rowData, preLoadCheck and fillUserResponse.
		 */
		private Long responseId = null;
		private Long surveyId = null;
		private Long surveyTypeId = null;
		/**
		 * True only for a pending response whose survey is not stopped; set by preLoadCheck.
		 */
		private boolean unAnsweredSurvey = false;
		/**
		 * Set by fillUserResponse only after the answers and the new status were written.
		 */
		private boolean operationSuccessful = false;

		public Long getResponseId() {
			return responseId;
		}

		public Long getSurveyId() {
			return surveyId;
		}

		public Long getSurveyTypeId() {
			return surveyTypeId;
		}

		public boolean isUnAnsweredSurvey() {
			return unAnsweredSurvey;
		}

		public boolean isOperationSuccessful() {
			return operationSuccessful;
		}
	}

	private static SurveyUtil instance = null;

	/**
	 * Lazily creates the one shared instance; synchronized so concurrent first calls cannot build
	 * two.
	 */
	public static synchronized SurveyUtil getInstance() {
		if (instance == null) {
			instance = new SurveyUtil();
		}
		return instance;
	}

	// ---------------------------------------------------------------- settings

	public int getUserGroupLimit() throws Exception {
		// Parsed from the text setting UserGroupLimit with default 10; a non-numeric value makes
		// parseInt throw NumberFormatException.
		return Integer.parseInt(gc("UserGroupLimit", "10"));
	}

	/** The most surveys a user gets in 30 days ("" for no limit). */
	public String getUserCapLimit() throws Exception {
		// Kept as text because "" stands for no limit; overUserCap parses it only when it is
		// non-empty.
		return gc("UserCap", "");
	}

	public boolean updateSurveyUserCap(String limit) throws Exception {
		// Accepts null or "" (both clear the cap, stored as "") or digits only: "5" is stored,
		// while "-1" or "5 " is refused with false.
		if (limit != null && !limit.isEmpty() && !limit.matches("\\d+")) {
			return false;
		}
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("UserCap", CATEGORY, limit == null ? "" : limit);
		return true;
	}

	public SurveyTypeInRequest getSurveyTypeInRequestFor(String type) throws Exception {
		if (type == null) {
			return SurveyTypeInRequest.ALL;
		}
		// Surrounding spaces and case are ignored, so " ticket" gives TICKET; a name matching no
		// constant makes valueOf throw IllegalArgumentException.
		return SurveyTypeInRequest.valueOf(type.trim().toUpperCase());
	}

	/** The global rules: request criteria a ticket survey is never sent for, and two flags. */
	public JSONObject getGlobalRules() throws Exception {
		JSONObject rules = new JSONObject();
		// The criteria are kept as JSON array text and parsed on every read; the two flags are
		// numbers that passesGlobalRules compares with 1.
		rules.put("criteria", new JSONArray(gc("GlobalRuleCriteria", "[]")));
		rules.put("excludeTechnician", Integer.parseInt(gc("ExcludeTechnician", "0")));
		rules.put("allowException", Integer.parseInt(gc("AllowException", "0")));
		return rules;
	}

	public void updateGlobalRules(JSONArray criteria, int excludeTechnician, int allowException) throws Exception {
		GlobalConfigUtil gcu = GlobalConfigUtil.getInstance();
		gcu.addOrUpdateGlobalConfig("GlobalRuleCriteria", CATEGORY, criteria.toString());
		gcu.addOrUpdateGlobalConfig("ExcludeTechnician", CATEGORY, String.valueOf(excludeTechnician));
		gcu.addOrUpdateGlobalConfig("AllowException", CATEGORY, String.valueOf(allowException));
	}

	/** The values a global rule criteria field can take: [{id, name}]. */
	public JSONArray getGlobalCriteriaValue(String criteria, String siteName) throws Exception {
		// def holds the definition table, its id column and its name column; an unknown field name
		// gives an empty array rather than an error.
		String[] def = criteriaDefinition(criteria);
		JSONArray values = new JSONArray();
		if (def == null) {
			return values;
		}
		// A null criteria reads every row of the definition table, and each row becomes one {id,
		// name} pair from the definition's id and name columns.
		DataObject dobj = DataAccessUtil.getInstance().get(def[0], (Criteria) null);
		Iterator it = dobj.getRows(def[0]);
		while (it.hasNext()) {
			Row row = (Row) it.next();
			values.put(new JSONObject().put("id", row.get(def[1])).put("name", row.get(def[2])));
		}
		return values;
	}

	private String[] criteriaDefinition(String criteria) {
		if (criteria == null) {
			return null;
		}
		// Matching ignores case, so "Priority" and "priority" are the same field;
		// passesGlobalRules uses the same table and id column to read a request's value.
		switch (criteria.toLowerCase()) {
			case "category":
				return new String[]{"CategoryDefinition", "CATEGORYID", "CATEGORYNAME"};
			case "priority":
				return new String[]{"PriorityDefinition", "PRIORITYID", "PRIORITYNAME"};
			case "level":
				return new String[]{"LevelDefinition", "LEVELID", "LEVELNAME"};
			case "mode":
				return new String[]{"ModeDefinition", "MODEID", "MODENAME"};
			case "status":
				return new String[]{"StatusDefinition", "STATUSID", "STATUSNAME"};
			case "site":
				return new String[]{"SiteDefinition", "SITEID", "NAME"};
			case "group":
				return new String[]{"QueueDefinition", "QUEUEID", "QUEUENAME"};
			default:
				return null;
		}
	}

	// ---------------------------------------------------------------- surveys

	public boolean validSurveyObject(JSONObject survey) {
		// A survey needs a non-blank name, and each question below needs a non-blank
		// question_text.
		if (survey == null || survey.optString("name").trim().isEmpty()) {
			return false;
		}
		JSONArray questions = survey.optJSONArray("questions");
		if (questions == null) {
			// No questions key at all is valid, but a questions key holding something other than
			// an array fails.
			return !survey.has("questions");
		}
		for (int i = 0; i < questions.length(); i++) {
			JSONObject question = questions.optJSONObject(i);
			if (question == null || question.optString("question_text").trim().isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/** The surveys of the type with their state and number of answered responses. */
	public JSONObject filteredSurveyList(SurveyTypeInRequest type) throws Exception {
		// The IN criteria takes the type's TYPEID list, so ALL returns ticket and periodic surveys
		// together.
		DataObject dobj = DataAccessUtil.getInstance().get("Survey_Main", new Criteria(Column.getColumn("Survey_Main", "TYPEID"), type.getTypeIds().toArray(), QueryConstants.IN));
		JSONArray surveys = new JSONArray();
		Iterator it = dobj.getRows("Survey_Main");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			// countResponses runs one query per survey, so the answered count is fetched
			// separately for each listed survey.
			surveys.put(surveyMainJSON(row).put("responses", countResponses((Long) row.get("SURVEYID"), "answered")));
		}
		return new JSONObject().put("surveys", surveys);
	}

	/** Survey_Main, Survey_Details, the comment question and the questions with their options. */
	public DataObject getSurveyDO(Long surveyId, String locale) throws Exception {
		Criteria bySurvey = new Criteria(Column.getColumn("Survey_Main", "SURVEYID"), surveyId, QueryConstants.EQUAL);
		DataObject dobj = DataAccessUtil.getInstance().get("Survey_Main", bySurvey);
		addRows(dobj, "Survey_Details", "SURVEYID", surveyId);
		addRows(dobj, "SurveyCommentQuestion", "SURVEYID", surveyId);
		// The mapping rows are copied into the DataObject, and their QUESIDs drive the loading of
		// questions, radio options and rating options.
		List<Long> quesIds = addRows(dobj, "SurveyToQuestionMapping", "SURVEYID", surveyId, "QUESID");
		addQuestionRows(dobj, quesIds);
		return dobj;
	}

	/** The survey for the fill-in page (isAdmin 0) or its administration (1), translated to the locale. */
	public JSONObject getSurveyDetails(Long surveyId, String locale, int isAdmin) throws Exception {
		DataObject dobj = getSurveyDO(surveyId, locale);
		// getSurveyDO always returns a DataObject, so an unknown id shows up as a missing
		// Survey_Main table and is answered with an empty JSON object.
		if (!dobj.containsTable("Survey_Main")) {
			return new JSONObject();
		}
		Row main = dobj.getFirstRow("Survey_Main");
		JSONObject survey = surveyMainJSON(main);
		// Only the first Survey_Details row is used; without one the description is empty.
		survey.put("description", dobj.containsTable("Survey_Details") ? String.valueOf(dobj.getFirstRow("Survey_Details").get("DESCRIPTION")) : "");
		if (dobj.containsTable("SurveyCommentQuestion")) {
			Row comment = dobj.getFirstRow("SurveyCommentQuestion");
			survey.put("comment_question", comment.get("COMMENTQUESTEXT"));
			// Boolean.TRUE.equals turns a null ISMANDATORY into false.
			survey.put("comment_mandatory", Boolean.TRUE.equals(comment.get("ISMANDATORY")));
		}
		survey.put("questions", getQuestions(dobj, locale, isAdmin));
		if (isAdmin == 1) {
			Long queryId = (Long) main.get("QUERYID");
			// TYPEID 4 keeps user groups in its query and the other types keep request criteria,
			// so the matching reader is chosen; a survey of type 2 gets createTicketCriteria.
			survey.put("criteria", ((Number) main.get("TYPEID")).longValue() == 4L ? getPeriodicCriteria(queryId) : createTicketCriteria(queryId));
			survey.put("responses", countResponses(surveyId, "answered"));
		}
		// Translation runs last so it overwrites the texts built above, question and option texts
		// included.
		applyTranslation(survey, surveyId, locale);
		return survey;
	}

	/** The questions of a survey or template DataObject in their order, with options. */
	public JSONArray getQuestions(DataObject dobj, String locale, int isAdmin) throws Exception {
		// Rows are copied into a list so they can be sorted.
		List<Row> questions = new ArrayList<>();
		Iterator it = dobj.getRows("Survey_Question");
		while (it.hasNext()) {
			questions.add((Row) it.next());
		}
		// Ordered by QUESTION_ORDER ascending; a missing order counts as 0 through toLong and so
		// sorts first.
		questions.sort((a, b) -> Long.compare(toLong(a.get("QUESTION_ORDER")), toLong(b.get("QUESTION_ORDER"))));
		JSONArray result = new JSONArray();
		for (Row questionRow : questions) {
			Long quesId = (Long) questionRow.get("QUESID");
			JSONObject ques = new JSONObject();
			ques.put("id", quesId);
			ques.put("question", questionRow.get("QUESTEXT"));
			ques.put("type", questionRow.get("QUESTYPE"));
			ques.put("mandatory", Boolean.TRUE.equals(questionRow.get("ISMANDATORY")));
			ques.put("order", toLong(questionRow.get("QUESTION_ORDER")));
			JSONArray options = new JSONArray();
			// Options are taken from the rows already loaded into dobj, filtered by this
			// question's id.
			Iterator oit = dobj.getRows("Survey_Radio_Option", new Criteria(Column.getColumn("Survey_Radio_Option", "QUESID"), quesId, QueryConstants.EQUAL));
			while (oit.hasNext()) {
				Row option = (Row) oit.next();
				options.put(new JSONObject().put("id", option.get("OPTIONID")).put("text", option.get("OPTIONTEXT")).put("multiplier", option.get("MULTIPLIER")));
			}
			ques.put("options", options);
			// At most one rating row is used per question; when getRow finds none, the rating key
			// is left out.
			Row rating = dobj.getRow("Survey_Rating_Option", new Criteria(Column.getColumn("Survey_Rating_Option", "QUESID"), quesId, QueryConstants.EQUAL));
			if (rating != null) {
				ques.put("rating", new JSONObject().put("least_label", rating.get("LEAST_LABEL")).put("least_value", rating.get("LEAST_VAL"))
						.put("mid_label", rating.get("MID_LABEL")).put("max_label", rating.get("MAX_LABEL")).put("max_value", rating.get("MAX_VAL")));
			}
			result.put(ques);
		}
		return result;
	}

	public void startSurvey(Long surveyId) throws Exception {
		// Status first, then history; an unknown survey id makes setStatus throw before any
		// history is written.
		setStatus(surveyId, STATUS_RUNNING);
		addHistory(surveyId, "started");
	}

	public void stopSurvey(Long surveyId) throws Exception {
		setStatus(surveyId, STATUS_STOPPED);
		addHistory(surveyId, "stopped");
	}

	public void deleteSurvey(Long surveyId) throws Exception {
		DataAccessUtil dau = DataAccessUtil.getInstance();
		// The question ids are collected into a throwaway DataObject first, because the mapping
		// rows that hold them are deleted on the next line.
		List<Long> quesIds = addRows(DataAccessUtil.getInstance().constructDataObject(), "SurveyToQuestionMapping", "SURVEYID", surveyId, "QUESID");
		dau.delete(new Criteria(Column.getColumn("SurveyToQuestionMapping", "SURVEYID"), surveyId, QueryConstants.EQUAL));
		if (!quesIds.isEmpty()) {
			// Options and ratings go before their questions, and Survey_Main goes last among the
			// survey tables, so child rows are removed before the rows they point to.
			dau.delete(new Criteria(Column.getColumn("Survey_Radio_Option", "QUESID"), quesIds.toArray(), QueryConstants.IN));
			dau.delete(new Criteria(Column.getColumn("Survey_Rating_Option", "QUESID"), quesIds.toArray(), QueryConstants.IN));
			dau.delete(new Criteria(Column.getColumn("Survey_Question", "QUESID"), quesIds.toArray(), QueryConstants.IN));
		}
		for (String table : new String[]{"SurveyCommentQuestion", "Survey_Details", "Survey_Translation", "Survey_Comments", "Survey_History", "Survey_Main"}) {
			dau.delete(new Criteria(Column.getColumn(table, "SURVEYID"), surveyId, QueryConstants.EQUAL));
		}
		JSONArray order = getSurveyOrder();
		JSONArray newOrder = new JSONArray();
		for (int i = 0; i < order.length(); i++) {
			// optLong gives 0 for a non-numeric entry, so such entries are kept; only the deleted
			// survey's id leaves the ranking.
			if (order.optLong(i) != surveyId) {
				newOrder.put(order.get(i));
			}
		}
		updateSurveyOrder(newOrder);
	}

	/** The ranking of the ticket surveys: the first matching one is sent. */
	public JSONArray getSurveyOrder() throws Exception {
		// The ranking lives in the first Survey_Order row as JSON array text in RANK; "[12,7,30]"
		// means survey 12 is tried first.
		DataObject dobj = DataAccessUtil.getInstance().get("Survey_Order", (Criteria) null);
		if (!dobj.containsTable("Survey_Order")) {
			return new JSONArray();
		}
		// A null RANK gives an empty ranking, so sendTicketSurvey then sends nothing.
		Object rank = dobj.getFirstRow("Survey_Order").get("RANK");
		return rank == null ? new JSONArray() : new JSONArray(rank.toString());
	}

	public void updateSurveyOrder(JSONArray order) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().get("Survey_Order", (Criteria) null);
		// Updates the existing row or, when the table is empty, adds one, so at most one ranking
		// row is created here.
		if (dobj.containsTable("Survey_Order")) {
			Row row = dobj.getFirstRow("Survey_Order");
			row.set("RANK", order.toString());
			dobj.updateRow(row);
			DataAccessUtil.getInstance().update(dobj);
		} else {
			Row row = new Row("Survey_Order");
			row.set("RANK", order.toString());
			dobj.addRow(row);
			DataAccessUtil.getInstance().add(dobj);
		}
	}

	/** The survey templates (Survey_Templates) with their questions. */
	public JSONArray getTemplateList() throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().get("Survey_Templates", (Criteria) null);
		JSONArray templates = new JSONArray();
		Iterator it = dobj.getRows("Survey_Templates");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			Long templateId = (Long) row.get("TEMPLATEID");
			// Each template gets its own DataObject so getQuestions sees only that template's
			// questions.
			DataObject tdo = DataAccessUtil.getInstance().constructDataObject();
			List<Long> quesIds = addRows(tdo, "SurveyTemplateToQuestionMap", "TEMPLATEID", templateId, "QUESID");
			addQuestionRows(tdo, quesIds);
			// getQuestions does not use its locale, so templates come back with their stored
			// texts.
			templates.put(new JSONObject().put("id", templateId).put("name", row.get("NAME")).put("type_id", row.get("TYPEID")).put("questions", getQuestions(tdo, "default", 1)));
		}
		return templates;
	}

	// ---------------------------------------------------------------- criteria queries

	/**
	 * Stores the query of the users of the user groups of a periodic survey (a new query, or with
	 * isUpdate 1 the given one) and returns its id.
	 */
	public Long createPeriodicSelectQuery(long[] userGroups, int isUpdate, Long queryId) throws Exception {
		// Selects all UserGroups columns restricted to the chosen group ids; this IN criteria is
		// what getPeriodicCriteria and criteriaValues read back later.
		SelectQuery query = new SelectQueryImpl(Table.getTable("UserGroups"));
		query.addSelectColumn(Column.getColumn("UserGroups", "*"));
		// The IN criteria takes an object array, so the primitive ids are boxed one by one.
		Long[] ids = new Long[userGroups.length];
		for (int i = 0; i < userGroups.length; i++) {
			ids[i] = userGroups[i];
		}
		query.setCriteria(new Criteria(Column.getColumn("UserGroups", "ID"), ids, QueryConstants.IN));
		// With isUpdate 1 and a query id the stored query is rewritten in place and keeps its id;
		// otherwise a new query is added.
		if (isUpdate == 1 && queryId != null) {
			DataObject dobj = QueryUtil.getSelectQueryDO(queryId);
			QueryUtil.updateDOWithSelectQuery(dobj, query, queryId);
			DataAccessUtil.getInstance().update(dobj);
			return queryId;
		}
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		QueryUtil.addSelectQueryIntoDO(query, dobj);
		dobj = DataAccessUtil.getInstance().add(dobj);
		// The add returns the stored rows, from which the newly generated QUERYID is read.
		return (Long) dobj.getFirstValue("SelectQuery", "QUERYID");
	}

	/** The user groups of a periodic survey's query: [{"user_group": id}]. */
	public JSONArray getPeriodicCriteria(Long queryId) throws Exception {
		JSONArray criteria = new JSONArray();
		// criteriaValues reads the IN values of the top-level criteria, which here are the user
		// group ids written by createPeriodicSelectQuery.
		for (Object id : criteriaValues(queryId)) {
			criteria.put(new JSONObject().put("user_group", id));
		}
		return criteria;
	}

	/** The request criteria of a ticket survey's query: [{"field", "condition", "values"}]. */
	public JSONArray createTicketCriteria(Long queryId) throws Exception {
		JSONArray criteria = new JSONArray();
		// A null query id or a query without criteria gives an empty list.
		SelectQuery query = queryId == null ? null : QueryUtil.getSelectQuery(queryId);
		if (query != null && query.getCriteria() != null) {
			collectCriteria(query.getCriteria(), criteria);
		}
		return criteria;
	}

	private void collectCriteria(Criteria crit, JSONArray out) {
		// A compound criteria is flattened depth first, left before right, into a list of leaf
		// conditions; the and/or joining them is not kept.
		if (crit.getLeftCriteria() != null || crit.getRightCriteria() != null) {
			if (crit.getLeftCriteria() != null) {
				collectCriteria(crit.getLeftCriteria(), out);
			}
			if (crit.getRightCriteria() != null) {
				collectCriteria(crit.getRightCriteria(), out);
			}
			return;
		}
		// A leaf without a column has nothing to report and is left out.
		if (crit.getColumn() == null) {
			return;
		}
		Object value = crit.getValue();
		// An IN value (an object array) becomes a JSON array; a single value is wrapped, with null
		// kept as JSON null so the values key stays present.
		out.put(new JSONObject().put("field", crit.getColumn().getColumnName()).put("condition", crit.getComparator())
				.put("values", value instanceof Object[] ? new JSONArray((Object[]) value) : new JSONArray().put(value == null ? JSONObject.NULL : value)));
	}

	// ---------------------------------------------------------------- sending

	/**
	 * Sends the first running ticket survey (in the survey order) whose criteria the closed
	 * request meets to its requester, unless the global rules or the user cap forbid it.
	 */
	public boolean sendTicketSurvey(Long workOrderId, Long requesterId) throws Exception {
		// All guards run before any row is written, so a refused survey leaves nothing behind:
		// null ids, then the global rules, then the requester's 30-day cap.
		if (workOrderId == null || requesterId == null || !passesGlobalRules(workOrderId, requesterId) || overUserCap(requesterId)) {
			return false;
		}
		JSONArray order = getSurveyOrder();
		for (int i = 0; i < order.length(); i++) {
			// getLong throws for a ranking entry that is not a number.
			Long surveyId = order.getLong(i);
			Row main = getSurveyMainRow(surveyId);
			// Periodic surveys (TYPEID 4), surveys not running and ranked ids whose survey no
			// longer exists are skipped.
			if (main == null || toLong(main.get("STATUSID")) != STATUS_RUNNING || toLong(main.get("TYPEID")) > 3L) {
				continue;
			}
			// The first match in ranking order wins: with order [12,7] and both matching, only
			// survey 12 is sent.
			if (requestMatches((Long) main.get("QUERYID"), workOrderId)) {
				Long responseId = addResponse(surveyId, requesterId);
				// The mapping ties the response to the request; getSurveyUrl by work order,
				// getResponseDetails and the group and technician report filters read it back.
				Row mapping = new Row("SurveyResponseRequestMapping");
				mapping.set("RESPONSEID", responseId);
				mapping.set("WORKORDERID", workOrderId);
				DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
				dobj.addRow(mapping);
				DataAccessUtil.getInstance().add(dobj);
				// The mail goes out through the scheduled task; this method only records the
				// pending response and the mapping.
				startSendingMail();
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends a periodic survey now to the users of its user groups (the share PCTUSER percent of
	 * them, all when unset); a survey with no repeat (LOOPINTERVAL below 1) is completed.
	 */
	public void sendPeriodicSurvey(Row surveyRow) throws Exception {
		// The pending responses are written before the mail task is scheduled.
		addPeriodicResponses(surveyRow);
		startSendingMail();
	}

	/** Adds a response of the periodic survey for its share of the users of its user groups. */
	private void addPeriodicResponses(Row surveyRow) throws Exception {
		Long surveyId = (Long) surveyRow.get("SURVEYID");
		// Group ids come from the survey's stored query, and the users from each group's own
		// query.
		List<Long> users = new ArrayList<>(getUsersOfGroups(criteriaValues((Long) surveyRow.get("QUERYID"))));
		Object pct = surveyRow.get("PCTUSER");
		int percent = pct == null || pct.toString().isEmpty() ? 100 : Integer.parseInt(pct.toString());
		// percent is clamped to 0..100 and the share rounds down, but a non-empty user list always
		// gets at least one: 7 users at 50 gives 7*50/100 = 3, at 0 gives 1, and no users gives 0.
		int count = Math.max(users.isEmpty() ? 0 : 1, users.size() * Math.min(100, Math.max(0, percent)) / 100);
		// Shuffling picks a different random subset of users on each run.
		java.util.Collections.shuffle(users);
		for (Long userId : users.subList(0, count)) {
			// Users over their cap are skipped and not replaced by others from the shuffled list.
			if (!overUserCap(userId)) {
				addResponse(surveyId, userId);
			}
		}
		// A LOOPINTERVAL below 1, including a missing one read as 0, means a single run, so the
		// survey is completed right after this send.
		if (toLong(surveyRow.get("LOOPINTERVAL")) < 1) {
			setStatus(surveyId, STATUS_COMPLETED);
		}
		addHistory(surveyId, "sent to " + count + " users");
	}

	/**
	 * Adds the responses of the periodic surveys that are due (running, started, not ended, not sent
	 * within their repeat interval in days) and completes the ended ones; true when any was added,
	 * and their mails are then to be sent (startSendingMail).
	 */
	public boolean filterAndSendDueSurvey() throws Exception {
		// Only running periodic surveys are loaded; drafts, stopped and completed ones are never
		// sent here.
		DataObject dobj = DataAccessUtil.getInstance().get("Survey_Main", new Criteria(Column.getColumn("Survey_Main", "TYPEID"), 4L, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("Survey_Main", "STATUSID"), STATUS_RUNNING, QueryConstants.EQUAL)));
		long now = System.currentTimeMillis();
		boolean sent = false;
		Iterator it = dobj.getRows("Survey_Main");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			Long surveyId = (Long) row.get("SURVEYID");
			long start = toLong(row.get("STARTTIME"));
			long end = toLong(row.get("ENDTIME"));
			// An ENDTIME of 0 means no end; a past end completes the survey without a final send.
			if (end > 0 && end < now) {
				setStatus(surveyId, STATUS_COMPLETED);
				continue;
			}
			// The repeat is counted in whole days, at least one: LOOPINTERVAL 0 or 1 both give
			// 86,400,000 ms, and 7 gives 604,800,000 ms.
			long interval = Math.max(1L, toLong(row.get("LOOPINTERVAL"))) * 24L * 3600000L;
			// lastSendTime is the newest CREATEDTIME among the survey's responses and 0 when none
			// exists, so a survey never sent is due as soon as its start time has passed.
			if (start <= now && now - lastSendTime(surveyId) >= interval) {
				addPeriodicResponses(row);
				sent = true;
			}
		}
		// Unlike sendPeriodicSurvey, nothing is scheduled here; the caller acts on the true
		// result.
		return sent;
	}

	/** Runs the survey mail task now. */
	public void startSendingMail() throws Exception {
		startSendingMail(0);
	}

	/** Runs the survey mail task after the delay (seconds). */
	public void startSendingMail(int delaySeconds) throws Exception {
		// The raw map is handed to the scheduler as the task's user object, holding only the mode
		// entry.
		HashMap userObject = new HashMap();
		userObject.put("mode", 1);
		// The delay is turned into milliseconds; the task class is given by name and run under the
		// schedule name SendSurveyMailSchedule.
		Scheduler.getInstance().executeAsynchronously("com.calvodex.servicedesk.survey.task.SendSurveyMailTask", delaySeconds * 1000L, null, "SendSurveyMailSchedule", -1, userObject, null);
	}

	/** Mails the survey of a response row to its user with the link to fill it. */
	public void processResponseRow(Row responseRow) throws Exception {
		Long userId = (Long) responseRow.get("USERID");
		Long surveyId = (Long) responseRow.get("SURVEYID");
		String mail = ServiceDeskUtil.getInstance().getUserEMailID(userId);
		// A user without a mail address is only logged; the response row is left as it was.
		if (mail == null || mail.isEmpty()) {
			LOGGER.log(Level.INFO, "User {0} has no mail address; survey {1} not mailed", new Object[]{userId, surveyId});
			return;
		}
		Row main = getSurveyMainRow(surveyId);
		// getLangIdFromLocale(null) is always 1, so the en_US mail text of the survey type is
		// preferred, else the first enabled text of that type.
		JSONObject config = getEmailConfigFor(main == null ? null : (Long) main.get("TYPEID"), getLangIdFromLocale(null));
		String url = getSurveyUrl((Long) responseRow.get("RESPONSEID"), userId, surveyId);
		// Without any enabled mail text the subject falls back to the survey name, or to "Survey"
		// when the survey row is gone.
		String subject = config != null ? config.optString("subject") : (main == null ? "Survey" : String.valueOf(main.get("SURVEYNAME")));
		// Every $SurveyLink placeholder becomes an HTML link whose visible text is the URL itself.
		String content = (config != null ? config.optString("content") : "Please take a moment to answer our survey: $SurveyLink")
				.replace("$SurveyLink", "<a href=\"" + url + "\">" + url + "</a>");
		OutgoingMail outgoing = new OutgoingMailBuilder().setToAddress(mail).setRecipientId(userId).setContentType("text/html").setTitle(subject)
				.setDescription(content).setNotificationType("SURVEY").setModule("Survey").setModuleId(surveyId).build();
		NotificationFactory.getInstance().sendMail(outgoing);
	}

	/** The link of the survey sent for the request to the user. */
	public String getSurveyUrl(Long workOrderId, Long userId) throws Exception {
		// Only the first mapping row of the request is used; no mapping gives null, so callers
		// must handle a request that got no survey.
		DataObject mapping = DataAccessUtil.getInstance().get("SurveyResponseRequestMapping", new Criteria(Column.getColumn("SurveyResponseRequestMapping", "WORKORDERID"), workOrderId, QueryConstants.EQUAL));
		if (!mapping.containsTable("SurveyResponseRequestMapping")) {
			return null;
		}
		Long responseId = (Long) mapping.getFirstRow("SurveyResponseRequestMapping").get("RESPONSEID");
		Row response = getResponseRow(responseId);
		return getSurveyUrl(responseId, userId, response == null ? null : (Long) response.get("SURVEYID"));
	}

	private String getSurveyUrl(Long responseId, Long userId, Long surveyId) throws Exception {
		// The link data is one query-style text such as responseID=41&userID=7&portalID=2, with
		// portalID only when MDHThreadLocal has a helpdesk; the survey id is not part of it.
		StringBuilder data = new StringBuilder("responseID=").append(responseId).append("&userID=").append(userId);
		Object portal = MDHThreadLocal.getHelpdesk();
		if (portal != null) {
			data.append("&portalID=").append(portal);
		}
		// SERVER_URL from the Server_Settings category is the link's base, with a localhost
		// default.
		String base = gcOf("SERVER_URL", "Server_Settings", "http://localhost:8080");
		// The data is encoded by SecurityUtil, then URL-encoded as UTF-8 so it travels as a single
		// query parameter; surveyIdOfLink reads it back through decryptParamValues.
		return base + "/FillSurvey.do?action=loadSurvey&surveyData=" + URLEncoder.encode(SecurityUtil.getInstance().getEncodeKey(data.toString()), "UTF-8");
	}

	// ---------------------------------------------------------------- responses

	/** The latest response of a survey, for links that carry the survey id. */
	public Long getResponseIDforOldSurvey(Long surveyId) throws Exception {
		// All responses of the survey are loaded to find the newest.
		DataObject dobj = DataAccessUtil.getInstance().get("Survey_Response_Main", new Criteria(Column.getColumn("Survey_Response_Main", "SURVEYID"), surveyId, QueryConstants.EQUAL));
		Long latest = null;
		Iterator it = dobj.getRows("Survey_Response_Main");
		while (it.hasNext()) {
			Long id = (Long) ((Row) it.next()).get("RESPONSEID");
			// The largest RESPONSEID is taken as the latest; a survey without responses gives
			// null.
			latest = latest == null || id > latest ? id : latest;
		}
		return latest;
	}

	public Long getResponseIDforOldSurvey(long surveyId) throws Exception {
		// Boxes the primitive id for callers holding a long.
		return getResponseIDforOldSurvey(Long.valueOf(surveyId));
	}

	/**
	 * The response's state before its page is shown; fails when there is no such response or its
	 * survey is no longer running.
	 */
	public SurveyResponseRowData preLoadCheck(Long responseId) throws Exception {
		SDResourceBundle bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
		// A null id is treated like an unknown one and gets the same invalid-link message.
		Row response = responseId == null ? null : getResponseRow(responseId);
		if (response == null) {
			throw new Exception(bnd.getString("sdp.admin.survey.fillsurvey.invalidurl"));
		}
		SurveyResponseRowData data = rowData(response);
		Row main = getSurveyMainRow(data.surveyId);
		// Drafts are rejected like missing surveys; completed and stopped surveys still load, so
		// their page can show the state.
		if (main == null || toLong(main.get("STATUSID")) == STATUS_DRAFT) {
			throw new Exception(bnd.getString("sdp.admin.survey.fillsurvey.invalidurl"));
		}
		// A pending response of a completed survey still counts as unanswered, while a stopped
		// survey never does: pending with STATUSID 2 gives true, with STATUSID 3 false.
		data.unAnsweredSurvey = "pending".equals(response.get("STATUS")) && toLong(main.get("STATUSID")) != STATUS_STOPPED;
		return data;
	}

	/**
	 * Stores the user's answers ("answers": [{"question_id", "option_id" or "rating" or "text"}],
	 * "comment") for his pending response.
	 */
	public SurveyResponseRowData fillUserResponse(Long responseId, Long userId, JSONObject responseObj) throws Exception {
		// The row is loaded into its own DataObject so updateRow and update can write the status
		// change back.
		DataObject dobj = DataAccessUtil.getInstance().get("Survey_Response_Main", new Criteria(Column.getColumn("Survey_Response_Main", "RESPONSEID"), responseId, QueryConstants.EQUAL));
		if (!dobj.containsTable("Survey_Response_Main")) {
			throw new Exception("No survey response " + responseId);
		}
		Row response = dobj.getFirstRow("Survey_Response_Main");
		SurveyResponseRowData data = rowData(response);
		// An answered or skipped response, or a user id that is not the owner, returns the data
		// unchanged with operationSuccessful false; a null userId skips the owner check.
		if (!"pending".equals(response.get("STATUS")) || (userId != null && !userId.equals(response.get("USERID")))) {
			return data;
		}
		DataObject answers = DataAccessUtil.getInstance().constructDataObject();
		JSONArray given = responseObj.optJSONArray("answers");
		for (int i = 0; given != null && i < given.length(); i++) {
			// getJSONObject and getLong throw for a malformed answer, and since rows are only
			// written after this loop, a bad entry aborts the call before anything is stored.
			JSONObject answer = given.getJSONObject(i);
			Row row = new Row("Survey_Response_Answers");
			row.set("RESPONSEID", responseId);
			row.set("QUESID", answer.getLong("question_id"));
			// Each answer fills only the keys it carries and the absent ones are stored as null,
			// so one row can hold an option, a rating or a text.
			row.set("OPTIONID", answer.has("option_id") ? answer.getLong("option_id") : null);
			row.set("RATING", answer.has("rating") ? answer.getInt("rating") : null);
			row.set("TEXTANSWER", answer.optString("text", null));
			answers.addRow(row);
		}
		if (responseObj.has("comment")) {
			Row row = new Row("Survey_Response_Answers");
			row.set("RESPONSEID", responseId);
			// The free comment is stored as an answer row with the fixed QUESID -1 instead of a
			// question id.
			row.set("QUESID", -1L);
			row.set("TEXTANSWER", responseObj.optString("comment"));
			answers.addRow(row);
		}
		// Answer rows are written before the status changes, and a submission with no answers
		// still marks the response answered.
		if (!answers.isEmpty()) {
			DataAccessUtil.getInstance().add(answers);
		}
		response.set("STATUS", "answered");
		// selectResponses filters and getSurveyResponses sorts on RESPONSETIME.
		response.set("RESPONSETIME", System.currentTimeMillis());
		dobj.updateRow(response);
		DataAccessUtil.getInstance().update(dobj);
		data.operationSuccessful = true;
		return data;
	}

	public boolean skipUserResponse(Long responseId, Long userId) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().get("Survey_Response_Main", new Criteria(Column.getColumn("Survey_Response_Main", "RESPONSEID"), responseId, QueryConstants.EQUAL));
		if (!dobj.containsTable("Survey_Response_Main")) {
			return false;
		}
		Row response = dobj.getFirstRow("Survey_Response_Main");
		// Same guard as fillUserResponse: only the owner's pending response can be skipped;
		// anything else returns false without writing.
		if (!"pending".equals(response.get("STATUS")) || (userId != null && !userId.equals(response.get("USERID")))) {
			return false;
		}
		response.set("STATUS", "skipped");
		// Skipping also stamps RESPONSETIME, but selectResponses only ever reads answered
		// responses.
		response.set("RESPONSETIME", System.currentTimeMillis());
		dobj.updateRow(response);
		DataAccessUtil.getInstance().update(dobj);
		return true;
	}

	public String showFailureMsg(Long surveyTypeId, Long langId) throws Exception {
		// The text comes from the survey type's mail configuration in the language, falling back
		// to the bundled default text; see message.
		return message(surveyTypeId, langId, "failure_message", "sdp.admin.survey.fillsurvey.alreadyanswered");
	}

	public String showSuccessMsg(Long surveyTypeId, Long langId) throws Exception {
		return message(surveyTypeId, langId, "success_message", "sdp.admin.survey.fillsurvey.thanks");
	}

	public String getSurveySkippedMessage() throws Exception {
		return SDResourceBundle.getDefaultLocaleResourceBundle().getString("sdp.admin.survey.fillsurvey.skipped");
	}

	/**
	 * The answered responses of the filter as a query: survey type and surveys, answer time range,
	 * the requests' groups, technicians and requesters, and the satisfaction range (average rating).
	 */
	public SelectQuery selectResponses(Long surveyType, Long[] surveyIds, Long fromDate, Long toDate, Long[] queueIds, Long[] techIds, Long[] requesterIds, int lowSatisfaction, int highSatisfaction) throws Exception {
		// Only answered responses are selected; every further filter is ANDed on.
		SelectQuery query = new SelectQueryImpl(Table.getTable("Survey_Response_Main"));
		query.addSelectColumn(Column.getColumn("Survey_Response_Main", "*"));
		Criteria crit = new Criteria(Column.getColumn("Survey_Response_Main", "STATUS"), "answered", QueryConstants.EQUAL);
		// Explicit survey ids take priority; the survey type filter applies only when none are
		// given.
		if (surveyIds != null && surveyIds.length > 0) {
			crit = crit.and(new Criteria(Column.getColumn("Survey_Response_Main", "SURVEYID"), surveyIds, QueryConstants.IN));
		} else if (surveyType != null && surveyType > 0) {
			// surveyType 4 selects periodic surveys and any other positive value the ticket types
			// 1 to 3; when no survey of the type exists, -1 is used so the IN list is never empty.
			List<Long> ids = surveyIdsOfTypes(surveyType == 4L ? SurveyTypeInRequest.PERIODIC.getTypeIds() : SurveyTypeInRequest.TICKET.getTypeIds());
			crit = crit.and(new Criteria(Column.getColumn("Survey_Response_Main", "SURVEYID"), ids.isEmpty() ? new Long[]{-1L} : ids.toArray(), QueryConstants.IN));
		}
		// Both date bounds are inclusive epoch milliseconds on RESPONSETIME; null or 0 leaves that
		// side open.
		if (fromDate != null && fromDate > 0) {
			crit = crit.and(new Criteria(Column.getColumn("Survey_Response_Main", "RESPONSETIME"), fromDate, QueryConstants.GREATER_EQUAL));
		}
		if (toDate != null && toDate > 0) {
			crit = crit.and(new Criteria(Column.getColumn("Survey_Response_Main", "RESPONSETIME"), toDate, QueryConstants.LESS_EQUAL));
		}
		if (requesterIds != null && requesterIds.length > 0) {
			crit = crit.and(new Criteria(Column.getColumn("Survey_Response_Main", "USERID"), requesterIds, QueryConstants.IN));
		}
		// null means no group or technician filter was asked for, while an empty list means the
		// filter matched nothing and must exclude every response.
		List<Long> byRequests = responsesOfRequests(queueIds, techIds);
		if (byRequests != null) {
			crit = crit.and(new Criteria(Column.getColumn("Survey_Response_Main", "RESPONSEID"), byRequests.isEmpty() ? new Long[]{-1L} : byRequests.toArray(), QueryConstants.IN));
		}
		if (lowSatisfaction > 0 || highSatisfaction > 0) {
			// A high bound of 0 or less means no upper limit: low 4, high 0 searches averages from
			// 4 up, and low 0, high 2 searches up to 2.
			List<Long> satisfied = responsesInSatisfaction(lowSatisfaction, highSatisfaction <= 0 ? Integer.MAX_VALUE : highSatisfaction);
			crit = crit.and(new Criteria(Column.getColumn("Survey_Response_Main", "RESPONSEID"), satisfied.isEmpty() ? new Long[]{-1L} : satisfied.toArray(), QueryConstants.IN));
		}
		query.setCriteria(crit);
		return query;
	}

	/** A page of the responses of the query: {"responses": [...], "total": n}. */
	public JSONObject getSurveyResponses(SelectQuery query, int limit, int offset) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		List<Row> rows = new ArrayList<>();
		Iterator it = dobj.getRows("Survey_Response_Main");
		while (it.hasNext()) {
			rows.add((Row) it.next());
		}
		// Newest first by RESPONSETIME; paging happens in memory after the full result is loaded.
		rows.sort((a, b) -> Long.compare(toLong(b.get("RESPONSETIME")), toLong(a.get("RESPONSETIME"))));
		JSONArray page = new JSONArray();
		// end is offset plus limit, capped at the row count: 25 rows, offset 20 and limit 10 give
		// rows 20 to 24, and limit 0 returns everything from the offset on.
		int end = limit <= 0 ? rows.size() : Math.min(rows.size(), Math.max(0, offset) + limit);
		for (int i = Math.max(0, offset); i < end; i++) {
			Row row = rows.get(i);
			// getUserName is called once for each row of the page.
			page.put(new JSONObject().put("id", row.get("RESPONSEID")).put("survey_id", row.get("SURVEYID")).put("user_id", row.get("USERID"))
					.put("user", ServiceDeskUtil.getInstance().getUserName((Long) row.get("USERID"))).put("response_time", toLong(row.get("RESPONSETIME"))));
		}
		// total is the size of the whole result, not of the page, so the caller can work out the
		// page count.
		return new JSONObject().put("responses", page).put("total", rows.size());
	}

	/** The number of answers per option and the average rating per question of the responses. */
	public JSONObject getReportChart(SelectQuery query) throws Exception {
		List<Long> responseIds = new ArrayList<>();
		Iterator it = DataAccessUtil.getInstance().get(query).getRows("Survey_Response_Main");
		while (it.hasNext()) {
			responseIds.add((Long) ((Row) it.next()).get("RESPONSEID"));
		}
		JSONObject chart = new JSONObject();
		// total_responses counts every selected response, including those without a rating or
		// option answer.
		chart.put("total_responses", responseIds.size());
		Map<Long, int[]> ratings = new LinkedHashMap<>();
		Map<Long, Map<Long, Integer>> options = new LinkedHashMap<>();
		if (!responseIds.isEmpty()) {
			// All answers of the selected responses are read with one IN query.
			Iterator ait = DataAccessUtil.getInstance().get("Survey_Response_Answers", new Criteria(Column.getColumn("Survey_Response_Answers", "RESPONSEID"), responseIds.toArray(), QueryConstants.IN)).getRows("Survey_Response_Answers");
			while (ait.hasNext()) {
				Row answer = (Row) ait.next();
				Long quesId = (Long) answer.get("QUESID");
				// An answer may add to both a rating sum and an option count; the comment row
				// (QUESID -1) carries neither and is ignored.
				if (answer.get("RATING") != null) {
					int[] sumCount = ratings.computeIfAbsent(quesId, k -> new int[2]);
					sumCount[0] += ((Number) answer.get("RATING")).intValue();
					sumCount[1]++;
				}
				if (answer.get("OPTIONID") != null) {
					// merge counts each chosen option: two answers picking option 5 leave {5: 2}.
					options.computeIfAbsent(quesId, k -> new LinkedHashMap<>()).merge((Long) answer.get("OPTIONID"), 1, Integer::sum);
				}
			}
		}
		JSONArray questions = new JSONArray();
		// Questions come from whichever answers exist, in set order, so a question nobody rated or
		// chose an option for is absent.
		Set<Long> quesIds = new HashSet<>(ratings.keySet());
		quesIds.addAll(options.keySet());
		for (Long quesId : quesIds) {
			JSONObject question = new JSONObject().put("question_id", quesId);
			if (ratings.containsKey(quesId)) {
				int[] sumCount = ratings.get(quesId);
				// The integer sum is divided as a double: ratings 4 and 5 give 4.5.
				question.put("average_rating", sumCount[1] == 0 ? 0 : (double) sumCount[0] / sumCount[1]);
			}
			if (options.containsKey(quesId)) {
				question.put("option_counts", new JSONObject(options.get(quesId)));
			}
			questions.put(question);
		}
		chart.put("questions", questions);
		return chart;
	}

	/** One response with its answers and requests. */
	public JSONObject getResponseDetails(Long responseId) throws Exception {
		Row response = getResponseRow(responseId);
		if (response == null) {
			return new JSONObject();
		}
		JSONObject details = new JSONObject().put("id", responseId).put("survey_id", response.get("SURVEYID")).put("user_id", response.get("USERID"))
				.put("status", response.get("STATUS")).put("response_time", toLong(response.get("RESPONSETIME")));
		JSONArray answers = new JSONArray();
		Iterator it = DataAccessUtil.getInstance().get("Survey_Response_Answers", new Criteria(Column.getColumn("Survey_Response_Answers", "RESPONSEID"), responseId, QueryConstants.EQUAL)).getRows("Survey_Response_Answers");
		while (it.hasNext()) {
			Row answer = (Row) it.next();
			// Null columns are written as JSON null so every answer object has the same four keys.
			answers.put(new JSONObject().put("question_id", answer.get("QUESID")).put("option_id", answer.get("OPTIONID") == null ? JSONObject.NULL : answer.get("OPTIONID"))
					.put("rating", answer.get("RATING") == null ? JSONObject.NULL : answer.get("RATING")).put("text", answer.get("TEXTANSWER") == null ? JSONObject.NULL : answer.get("TEXTANSWER")));
		}
		details.put("answers", answers);
		JSONArray requests = new JSONArray();
		Iterator rit = DataAccessUtil.getInstance().get("SurveyResponseRequestMapping", new Criteria(Column.getColumn("SurveyResponseRequestMapping", "RESPONSEID"), responseId, QueryConstants.EQUAL)).getRows("SurveyResponseRequestMapping");
		while (rit.hasNext()) {
			// A response may map to several requests; all their ids are listed.
			requests.put(((Row) rit.next()).get("WORKORDERID"));
		}
		details.put("requests", requests);
		return details;
	}

	/** Responses of the old data model need no conversion in this one. */
	public boolean postInvokeMigrationScript() throws Exception {
		// Always true, so callers treat this step as done.
		return true;
	}

	// ---------------------------------------------------------------- translations and languages

	/** Locale of the page: the given one, else language_country of the browser. */
	public String getLocale(String locale, String lang, String country) {
		if (locale != null && !locale.trim().isEmpty()) {
			// A given locale wins and hyphens become underscores, so pt-BR becomes pt_BR;
			// otherwise lang "de" with an empty country gives "de", and with country "AT" gives
			// "de_AT".
			return locale.trim().replace('-', '_');
		}
		return country == null || country.isEmpty() ? lang : lang + "_" + country;
	}

	/** The language id of a locale (1 for English and any locale without a language of its own). */
	public Long getLangIdFromLocale(String locale) {
		// A null locale means English, id 1.
		if (locale == null) {
			return 1L;
		}
		// An exact match first, then the first entry with the same language part: fr_CA gives
		// fr_FR, id 2; en gives en_US, id 1; xx_YY gives the fallback 1.
		int index = LANGUAGES.indexOf(locale);
		if (index < 0) {
			for (int i = 0; i < LANGUAGES.size(); i++) {
				// The language part is the text before the first underscore, so "de_AT" is matched
				// by the entry starting with "de_".
				if (LANGUAGES.get(i).startsWith(locale.split("_")[0] + "_")) {
					index = i;
					break;
				}
			}
		}
		return index < 0 ? 1L : (long) index + 1;
	}

	/** The languages a survey has no translation for yet. */
	public JSONArray getLanguageDO(Long surveyId) throws Exception {
		Set<Long> used = new HashSet<>();
		// LANGID values go through toLong, so Integer and Long columns both work.
		Iterator it = DataAccessUtil.getInstance().get("Survey_Translation", new Criteria(Column.getColumn("Survey_Translation", "SURVEYID"), surveyId, QueryConstants.EQUAL)).getRows("Survey_Translation");
		while (it.hasNext()) {
			used.add(toLong(((Row) it.next()).get("LANGID")));
		}
		// languages lists ids 1 to 10 minus those used, so a survey with an fr_FR translation gets
		// every language but id 2.
		return languages(used);
	}

	public boolean vaildTranslationObject(JSONObject translation) {
		// content must be a JSON object; survey_id and lang_id only need to be present here, and
		// addTranslation's getLong calls check their types.
		return translation != null && translation.has("survey_id") && translation.has("lang_id") && translation.optJSONObject("content") != null;
	}

	public void addTranslation(JSONObject translation) throws Exception {
		Row row = new Row("Survey_Translation");
		row.set("SURVEYID", translation.getLong("survey_id"));
		row.set("LANGID", translation.getLong("lang_id"));
		row.set("CONTENT", translation.getJSONObject("content").toString());
		// New translations start enabled; toggleTranslationStatus flips this flag.
		row.set("ISENABLED", true);
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		dobj.addRow(row);
		DataAccessUtil.getInstance().add(dobj);
		// lang_id must be 1 to 10 for this LANGUAGES lookup of the history text.
		addHistory(translation.getLong("survey_id"), "translation added: " + LANGUAGES.get((int) translation.getLong("lang_id") - 1));
	}

	/** Deletes a translation (mode 0) or all translations of the survey with that id (mode 1). */
	public void deleteTranslation(Long id, int mode) throws Exception {
		// mode 1 deletes by SURVEYID, any other mode by TRANSLATIONID; the same id argument is
		// read as either.
		String column = mode == 1 ? "SURVEYID" : "TRANSLATIONID";
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("Survey_Translation", column), id, QueryConstants.EQUAL));
	}

	public void toggleTranslationStatus(Long translationId) throws Exception {
		toggle("Survey_Translation", "TRANSLATIONID", translationId);
	}

	/** The translations of a survey (mode 0: all, 1: enabled only). */
	public JSONArray getTranslationList(Long surveyId, int mode) throws Exception {
		JSONArray list = new JSONArray();
		Iterator it = DataAccessUtil.getInstance().get("Survey_Translation", new Criteria(Column.getColumn("Survey_Translation", "SURVEYID"), surveyId, QueryConstants.EQUAL)).getRows("Survey_Translation");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			if (mode == 1 && !Boolean.TRUE.equals(row.get("ISENABLED"))) {
				continue;
			}
			int lang = (int) toLong(row.get("LANGID"));
			// A LANGID outside 1..10 gives an empty locale instead of an index error.
			list.put(new JSONObject().put("id", row.get("TRANSLATIONID")).put("lang_id", lang).put("locale", lang >= 1 && lang <= LANGUAGES.size() ? LANGUAGES.get(lang - 1) : "")
					.put("enabled", Boolean.TRUE.equals(row.get("ISENABLED"))));
		}
		return list;
	}

	public JSONObject getTranslation(Long translationId) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().get("Survey_Translation", new Criteria(Column.getColumn("Survey_Translation", "TRANSLATIONID"), translationId, QueryConstants.EQUAL));
		if (!dobj.containsTable("Survey_Translation")) {
			return new JSONObject();
		}
		Row row = dobj.getFirstRow("Survey_Translation");
		// CONTENT is stored as JSON text and parsed back into an object here.
		return new JSONObject().put("id", translationId).put("survey_id", row.get("SURVEYID")).put("lang_id", row.get("LANGID"))
				.put("content", new JSONObject(String.valueOf(row.get("CONTENT")))).put("enabled", Boolean.TRUE.equals(row.get("ISENABLED")));
	}

	/** The enabled translations of the survey of a survey link. */
	public JSONObject getTranslationListFromSurveyData(String encryptedSurveyData) throws Exception {
		// The survey is taken from a surveyID in the link or else from its responseID; a link
		// naming neither gives an empty list.
		Long surveyId = surveyIdOfLink(encryptedSurveyData);
		return new JSONObject().put("translations", surveyId == null ? new JSONArray() : getTranslationList(surveyId, 1));
	}

	/** The survey of a survey link in the locale. */
	public JSONObject getSurveyDetailsForLocale(String encryptedSurveyData, String locale) throws Exception {
		Long surveyId = surveyIdOfLink(encryptedSurveyData);
		// isAdmin 0 gives the fill-in view, without criteria or response count.
		return surveyId == null ? new JSONObject() : getSurveyDetails(surveyId, locale, 0);
	}

	// ---------------------------------------------------------------- mail texts

	public JSONArray getEmailTranslationList() throws Exception {
		JSONArray list = new JSONArray();
		// All types and languages are listed, disabled texts included.
		Iterator it = DataAccessUtil.getInstance().get("Survey_Email_Config", (Criteria) null).getRows("Survey_Email_Config");
		while (it.hasNext()) {
			list.put(emailConfigJSON((Row) it.next()));
		}
		return list;
	}

	public JSONObject getEmailTranslation(Long configId) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().get("Survey_Email_Config", new Criteria(Column.getColumn("Survey_Email_Config", "CONFIGID"), configId, QueryConstants.EQUAL));
		return dobj.containsTable("Survey_Email_Config") ? emailConfigJSON(dobj.getFirstRow("Survey_Email_Config")) : new JSONObject();
	}

	/** The languages the survey type has no mail text for yet. */
	public JSONArray getLangOptions(Long typeId) throws Exception {
		Set<Long> used = new HashSet<>();
		Iterator it = DataAccessUtil.getInstance().get("Survey_Email_Config", new Criteria(Column.getColumn("Survey_Email_Config", "TYPEID"), typeId, QueryConstants.EQUAL)).getRows("Survey_Email_Config");
		while (it.hasNext()) {
			used.add(toLong(((Row) it.next()).get("LANGID")));
		}
		// With en_US and de_DE texts for the type, ids 1 and 3 are left out of the result.
		return languages(used);
	}

	public JSONObject addEmailConfig(Long typeId, Long langId, JSONObject config) throws Exception {
		Row row = new Row("Survey_Email_Config");
		row.set("TYPEID", typeId);
		row.set("LANGID", langId);
		row.set("SUBJECT", config.optString("subject"));
		row.set("CONTENT", config.optString("content"));
		// optString with a null default stores null for a missing message, and message then falls
		// back to the bundled default text.
		row.set("SUCCESS_MESSAGE", config.optString("success_message", null));
		row.set("FAILURE_MESSAGE", config.optString("failure_message", null));
		row.set("ISENABLED", true);
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		dobj.addRow(row);
		// add returns the stored rows with the generated CONFIGID, which the returned JSON
		// includes.
		dobj = DataAccessUtil.getInstance().add(dobj);
		return emailConfigJSON(dobj.getFirstRow("Survey_Email_Config"));
	}

	public void updateEmailConfig(Long configId, JSONObject config) throws Exception {
		// An unknown id throws, so the caller can tell a missing configuration from a successful
		// update.
		DataObject dobj = DataAccessUtil.getInstance().get("Survey_Email_Config", new Criteria(Column.getColumn("Survey_Email_Config", "CONFIGID"), configId, QueryConstants.EQUAL));
		if (!dobj.containsTable("Survey_Email_Config")) {
			throw new Exception("No mail configuration " + configId);
		}
		Row row = dobj.getFirstRow("Survey_Email_Config");
		// Only keys present in config are changed; the other columns keep their stored text.
		for (String[] field : new String[][]{{"subject", "SUBJECT"}, {"content", "CONTENT"}, {"success_message", "SUCCESS_MESSAGE"}, {"failure_message", "FAILURE_MESSAGE"}}) {
			if (config.has(field[0])) {
				row.set(field[1], config.optString(field[0]));
			}
		}
		dobj.updateRow(row);
		DataAccessUtil.getInstance().update(dobj);
	}

	public void toggleEmailTranslationStatus(Long configId) throws Exception {
		toggle("Survey_Email_Config", "CONFIGID", configId);
	}

	public void deleteEmailTranslation(Long configId) throws Exception {
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("Survey_Email_Config", "CONFIGID"), configId, QueryConstants.EQUAL));
	}

	// ---------------------------------------------------------------- comments, history, groups

	public void addComment(Long surveyId, JSONObject comment) throws Exception {
		Row row = new Row("Survey_Comments");
		row.set("SURVEYID", surveyId);
		// The author is the current user from ServiceDeskUtil, and the text comes from the comment
		// key.
		row.set("USERID", ServiceDeskUtil.getInstance().getUserId());
		row.set("COMMENTTEXT", comment.optString("comment"));
		row.set("CREATEDTIME", System.currentTimeMillis());
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		dobj.addRow(row);
		DataAccessUtil.getInstance().add(dobj);
	}

	public void deleteComment(Long commentId) throws Exception {
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("Survey_Comments", "COMMENTID"), commentId, QueryConstants.EQUAL));
	}

	public JSONArray getSurveyComments(Long surveyId) throws Exception {
		JSONArray comments = new JSONArray();
		Iterator it = DataAccessUtil.getInstance().get("Survey_Comments", new Criteria(Column.getColumn("Survey_Comments", "SURVEYID"), surveyId, QueryConstants.EQUAL)).getRows("Survey_Comments");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			comments.put(new JSONObject().put("id", row.get("COMMENTID")).put("comment", row.get("COMMENTTEXT")).put("user", ServiceDeskUtil.getInstance().getUserName((Long) row.get("USERID")))
					.put("created_time", toLong(row.get("CREATEDTIME"))));
		}
		return comments;
	}

	public void addHistory(Long surveyId, String description) throws Exception {
		Row row = new Row("Survey_History");
		row.set("SURVEYID", surveyId);
		row.set("USERID", ServiceDeskUtil.getInstance().getUserId());
		row.set("DESCRIPTION", description);
		// OPERATIONTIME is epoch milliseconds, which getSurveyHistory returns as time.
		row.set("OPERATIONTIME", System.currentTimeMillis());
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		dobj.addRow(row);
		DataAccessUtil.getInstance().add(dobj);
	}

	public JSONArray getSurveyHistory(Long surveyId) throws Exception {
		JSONArray history = new JSONArray();
		Iterator it = DataAccessUtil.getInstance().get("Survey_History", new Criteria(Column.getColumn("Survey_History", "SURVEYID"), surveyId, QueryConstants.EQUAL)).getRows("Survey_History");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			Long userId = (Long) row.get("USERID");
			// A history row without a user gets a JSON null user instead of a name lookup.
			history.put(new JSONObject().put("description", row.get("DESCRIPTION")).put("user", userId == null ? JSONObject.NULL : ServiceDeskUtil.getInstance().getUserName(userId))
					.put("time", toLong(row.get("OPERATIONTIME"))));
		}
		return history;
	}

	/** The user groups periodic surveys can go to: [{id, name}]. */
	public JSONArray getUserGroupList() throws Exception {
		JSONArray groups = new JSONArray();
		// Every UserGroups row is offered; getUserGroupLimit is not applied here.
		Iterator it = DataAccessUtil.getInstance().get("UserGroups", (Criteria) null).getRows("UserGroups");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			groups.put(new JSONObject().put("id", row.get("ID")).put("name", row.get("NAME")));
		}
		return groups;
	}

	/** "dd-MM-yyyy HH:mm" or "dd-MM-yyyy" text as epoch ms; 0 for an empty text. */
	public Long dateToMillis(String date) throws Exception {
		if (date == null || date.trim().isEmpty()) {
			return 0L;
		}
		String text = date.trim();
		// A plain integer, possibly negative, is taken as epoch milliseconds already.
		if (text.matches("-?\\d+")) {
			return Long.valueOf(text);
		}
		// Texts longer than the ten characters of dd-MM-yyyy are parsed with the time part;
		// SimpleDateFormat uses the JVM's default time zone, and text in neither form throws
		// ParseException.
		return new SimpleDateFormat(text.length() > 10 ? "dd-MM-yyyy HH:mm" : "dd-MM-yyyy").parse(text).getTime();
	}

	// ---------------------------------------------------------------- helpers

	private String gc(String param, String def) throws Exception {
		return gcOf(param, CATEGORY, def);
	}

	private String gcOf(String param, String category, String def) throws Exception {
		String value = GlobalConfigUtil.getInstance().getGlobalConfigValue(param, category, def);
		// A null setting falls back to the default, so callers get the default instead of null.
		return value == null ? def : value;
	}

	private JSONObject surveyMainJSON(Row row) {
		JSONObject survey = new JSONObject();
		survey.put("id", row.get("SURVEYID"));
		survey.put("name", row.get("SURVEYNAME"));
		survey.put("type_id", toLong(row.get("TYPEID")));
		survey.put("status_id", toLong(row.get("STATUSID")));
		// Nullable columns are put as JSONObject.NULL because org.json's put with a null value
		// removes the key.
		survey.put("survey_mode", row.get("SURVEYMODE") == null ? JSONObject.NULL : row.get("SURVEYMODE"));
		survey.put("loop_interval", toLong(row.get("LOOPINTERVAL")));
		survey.put("pct_user", row.get("PCTUSER") == null ? JSONObject.NULL : row.get("PCTUSER"));
		survey.put("start_time", toLong(row.get("STARTTIME")));
		survey.put("end_time", toLong(row.get("ENDTIME")));
		survey.put("created_time", toLong(row.get("CREATEDTIME")));
		return survey;
	}

	private void applyTranslation(JSONObject survey, Long surveyId, String locale) throws Exception {
		// null and "default" mean the stored texts are shown untranslated.
		if (locale == null || "default".equals(locale)) {
			return;
		}
		long langId = getLangIdFromLocale(locale);
		Iterator it = DataAccessUtil.getInstance().get("Survey_Translation", new Criteria(Column.getColumn("Survey_Translation", "SURVEYID"), surveyId, QueryConstants.EQUAL)).getRows("Survey_Translation");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			// Only enabled translations with the locale's language id apply; if several exist,
			// later rows overwrite earlier ones.
			if (toLong(row.get("LANGID")) != langId || !Boolean.TRUE.equals(row.get("ISENABLED"))) {
				continue;
			}
			// CONTENT holds name, description and comment_question texts plus questions and
			// options maps keyed by id as text, such as {"questions": {"17": "..."}}.
			JSONObject content = new JSONObject(String.valueOf(row.get("CONTENT")));
			for (String key : new String[]{"name", "description", "comment_question"}) {
				if (content.has(key)) {
					survey.put(key, content.get(key));
				}
			}
			JSONObject questions = content.optJSONObject("questions");
			JSONObject options = content.optJSONObject("options");
			JSONArray surveyQuestions = survey.getJSONArray("questions");
			for (int i = 0; i < surveyQuestions.length(); i++) {
				JSONObject question = surveyQuestions.getJSONObject(i);
				// Ids are looked up as strings because JSON object keys are strings; a question or
				// option missing from the maps keeps its text.
				if (questions != null && questions.has(String.valueOf(question.get("id")))) {
					question.put("question", questions.get(String.valueOf(question.get("id"))));
				}
				JSONArray questionOptions = question.getJSONArray("options");
				for (int j = 0; options != null && j < questionOptions.length(); j++) {
					JSONObject option = questionOptions.getJSONObject(j);
					if (options.has(String.valueOf(option.get("id")))) {
						option.put("text", options.get(String.valueOf(option.get("id"))));
					}
				}
			}
		}
	}

	private void setStatus(Long surveyId, long status) throws Exception {
		// An unknown survey throws rather than being ignored, which stops the callers before they
		// write history.
		DataObject dobj = DataAccessUtil.getInstance().get("Survey_Main", new Criteria(Column.getColumn("Survey_Main", "SURVEYID"), surveyId, QueryConstants.EQUAL));
		if (!dobj.containsTable("Survey_Main")) {
			throw new Exception("No survey " + surveyId);
		}
		Row row = dobj.getFirstRow("Survey_Main");
		row.set("STATUSID", status);
		dobj.updateRow(row);
		DataAccessUtil.getInstance().update(dobj);
	}

	private Row getSurveyMainRow(Long surveyId) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().get("Survey_Main", new Criteria(Column.getColumn("Survey_Main", "SURVEYID"), surveyId, QueryConstants.EQUAL));
		// Returns null instead of throwing, so callers decide how to treat a missing survey.
		return dobj.containsTable("Survey_Main") ? dobj.getFirstRow("Survey_Main") : null;
	}

	private Row getResponseRow(Long responseId) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().get("Survey_Response_Main", new Criteria(Column.getColumn("Survey_Response_Main", "RESPONSEID"), responseId, QueryConstants.EQUAL));
		return dobj.containsTable("Survey_Response_Main") ? dobj.getFirstRow("Survey_Response_Main") : null;
	}

	private SurveyResponseRowData rowData(Row response) throws Exception {
		SurveyResponseRowData data = new SurveyResponseRowData();
		data.responseId = (Long) response.get("RESPONSEID");
		data.surveyId = (Long) response.get("SURVEYID");
		Row main = getSurveyMainRow(data.surveyId);
		// A vanished survey gives a null type, which getEmailConfigFor answers with null, so
		// message falls back to the bundled texts.
		data.surveyTypeId = main == null ? null : toLong(main.get("TYPEID"));
		return data;
	}

	private Long addResponse(Long surveyId, Long userId) throws Exception {
		Row row = new Row("Survey_Response_Main");
		row.set("SURVEYID", surveyId);
		row.set("USERID", userId);
		row.set("STATUS", "pending");
		// The same MDHThreadLocal.getHelpdesk value that getSurveyUrl adds to the link as
		// portalID.
		row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
		// CREATEDTIME drives both the 30-day cap and lastSendTime, so every new response must
		// carry it.
		row.set("CREATEDTIME", System.currentTimeMillis());
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		dobj.addRow(row);
		dobj = DataAccessUtil.getInstance().add(dobj);
		// add returns the stored rows with the generated RESPONSEID.
		return (Long) dobj.getFirstValue("Survey_Response_Main", "RESPONSEID");
	}

	private long countResponses(Long surveyId, String status) throws Exception {
		Iterator it = DataAccessUtil.getInstance().get("Survey_Response_Main", new Criteria(Column.getColumn("Survey_Response_Main", "SURVEYID"), surveyId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("Survey_Response_Main", "STATUS"), status, QueryConstants.EQUAL))).getRows("Survey_Response_Main");
		long count = 0;
		while (it.hasNext()) {
			// Only the rows are fetched, so they are counted by iterating.
			it.next();
			count++;
		}
		return count;
	}

	private long lastSendTime(Long surveyId) throws Exception {
		long last = 0L;
		Iterator it = DataAccessUtil.getInstance().get("Survey_Response_Main", new Criteria(Column.getColumn("Survey_Response_Main", "SURVEYID"), surveyId, QueryConstants.EQUAL)).getRows("Survey_Response_Main");
		while (it.hasNext()) {
			last = Math.max(last, toLong(((Row) it.next()).get("CREATEDTIME")));
		}
		return last;
	}

	/** The user got as many surveys in the last 30 days as the user cap allows. */
	private boolean overUserCap(Long userId) throws Exception {
		String cap = getUserCapLimit();
		if (cap == null || cap.isEmpty()) {
			return false;
		}
		// 30 days is 30 * 24 * 3,600,000 = 2,592,000,000 ms; responses of any status created since
		// then count, so cap 3 with 3 such responses means over.
		long since = System.currentTimeMillis() - 30L * 24L * 3600000L;
		Iterator it = DataAccessUtil.getInstance().get("Survey_Response_Main", new Criteria(Column.getColumn("Survey_Response_Main", "USERID"), userId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("Survey_Response_Main", "CREATEDTIME"), since, QueryConstants.GREATER_EQUAL))).getRows("Survey_Response_Main");
		int count = 0;
		while (it.hasNext()) {
			it.next();
			count++;
		}
		return count >= Integer.parseInt(cap);
	}

	/** No survey for technicians when the rules exclude them, nor for requests meeting a rule criteria. */
	private boolean passesGlobalRules(Long workOrderId, Long requesterId) throws Exception {
		JSONObject rules = getGlobalRules();
		// With excludeTechnician 1, a requester whose getUserType is Technician, in any case, gets
		// no survey.
		if (rules.optInt("excludeTechnician") == 1 && "Technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(requesterId))) {
			return false;
		}
		JSONArray criteria = rules.optJSONArray("criteria");
		DataObject wo = DataAccessUtil.getInstance().get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL));
		// No WorkOrder row or no criteria means no rule can match, so the survey is allowed.
		if (!wo.containsTable("WorkOrder") || criteria == null) {
			return true;
		}
		Row row = wo.getFirstRow("WorkOrder");
		for (int i = 0; i < criteria.length(); i++) {
			JSONObject rule = criteria.optJSONObject(i);
			if (rule == null) {
				continue;
			}
			String[] def = criteriaDefinition(rule.optString("field"));
			JSONArray values = rule.optJSONArray("values");
			if (def != null && values != null) {
				Object value;
				// The group is not a WorkOrder column, so it is read from the request's first
				// WorkOrder_Queue row; other fields read the definition's id column on WorkOrder.
				if ("QueueDefinition".equals(def[0])) {
					DataObject queue = DataAccessUtil.getInstance().get("WorkOrder_Queue", new Criteria(Column.getColumn("WorkOrder_Queue", "WORKORDERID"), workOrderId, QueryConstants.EQUAL));
					value = queue.containsTable("WorkOrder_Queue") ? queue.getFirstRow("WorkOrder_Queue").get("QUEUEID") : null;
				} else {
					value = row.get(def[1]);
				}
				for (int j = 0; value != null && j < values.length(); j++) {
					// Values compare as text, so a stored rule value "3" matches a request value
					// 3; any match refuses the survey.
					if (value.toString().equals(String.valueOf(values.get(j)))) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/** The request is among those the survey's stored query selects. */
	private boolean requestMatches(Long queryId, Long workOrderId) throws Exception {
		// A survey without a stored query, or whose query is gone, matches every request.
		if (queryId == null) {
			return true;
		}
		SelectQuery query = QueryUtil.getSelectQuery(queryId);
		if (query == null) {
			return true;
		}
		// The stored query must read the WorkOrder table, since the request id is ANDed onto its
		// criteria as a WorkOrder.WORKORDERID condition.
		Criteria byRequest = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL);
		query.setCriteria(query.getCriteria() == null ? byRequest : query.getCriteria().and(byRequest));
		// Range 0,1 fetches at most one row; any row means the request is selected.
		query.setRange(new Range(0, 1));
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		return !dobj.isEmpty();
	}

	private List<Object> criteriaValues(Long queryId) throws Exception {
		List<Object> values = new ArrayList<>();
		SelectQuery query = queryId == null ? null : QueryUtil.getSelectQuery(queryId);
		Criteria crit = query == null ? null : query.getCriteria();
		// Only the top-level criteria's value is read, which fits the single IN criteria built by
		// createPeriodicSelectQuery; a single value becomes a one-item list.
		if (crit != null && crit.getValue() instanceof Object[]) {
			values.addAll(Arrays.asList((Object[]) crit.getValue()));
		} else if (crit != null && crit.getValue() != null) {
			values.add(crit.getValue());
		}
		return values;
	}

	/** The users of the user groups: each group's stored query selects its users (USER_ID). */
	private Set<Long> getUsersOfGroups(List<Object> groupIds) throws Exception {
		Set<Long> users = new HashSet<>();
		if (groupIds.isEmpty()) {
			return users;
		}
		Iterator it = DataAccessUtil.getInstance().get("UserGroups", new Criteria(Column.getColumn("UserGroups", "ID"), groupIds.toArray(), QueryConstants.IN)).getRows("UserGroups");
		while (it.hasNext()) {
			Row group = (Row) it.next();
			// A group without a stored query, or whose query is gone, adds no users.
			SelectQuery query = group.get("QUERYID") == null ? null : QueryUtil.getSelectQuery((Long) group.get("QUERYID"));
			if (query == null) {
				continue;
			}
			DataObject members = DataAccessUtil.getInstance().get(query);
			// Every table of the member query's result is scanned for a USER_ID column, and only
			// Long values are taken.
			for (Object table : members.getTableNames()) {
				Iterator rit = members.getRows((String) table);
				while (rit.hasNext()) {
					Object userId = ((Row) rit.next()).get("USER_ID");
					if (userId instanceof Long) {
						// The set drops users found in more than one group.
						users.add((Long) userId);
					}
				}
			}
		}
		return users;
	}

	private List<Long> surveyIdsOfTypes(List<Long> types) throws Exception {
		List<Long> ids = new ArrayList<>();
		Iterator it = DataAccessUtil.getInstance().get("Survey_Main", new Criteria(Column.getColumn("Survey_Main", "TYPEID"), types.toArray(), QueryConstants.IN)).getRows("Survey_Main");
		while (it.hasNext()) {
			ids.add((Long) ((Row) it.next()).get("SURVEYID"));
		}
		return ids;
	}

	/** The responses of requests of the groups and technicians; null when neither is given. */
	private List<Long> responsesOfRequests(Long[] queueIds, Long[] techIds) throws Exception {
		boolean byQueue = queueIds != null && queueIds.length > 0;
		boolean byTech = techIds != null && techIds.length > 0;
		if (!byQueue && !byTech) {
			return null;
		}
		Set<Object> requests = null;
		if (byQueue) {
			requests = new HashSet<>();
			Iterator qit = DataAccessUtil.getInstance().get("WorkOrder_Queue", new Criteria(Column.getColumn("WorkOrder_Queue", "QUEUEID"), queueIds, QueryConstants.IN)).getRows("WorkOrder_Queue");
			while (qit.hasNext()) {
				requests.add(((Row) qit.next()).get("WORKORDERID"));
			}
		}
		if (byTech) {
			Set<Object> ofTechs = new HashSet<>();
			Iterator tit = DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), techIds, QueryConstants.IN)).getRows("WorkOrderStates");
			while (tit.hasNext()) {
				ofTechs.add(((Row) tit.next()).get("WORKORDERID"));
			}
			// With both filters the request sets are intersected: a request must be in one of the
			// groups and owned by one of the technicians.
			if (requests == null) {
				requests = ofTechs;
			} else {
				requests.retainAll(ofTechs);
			}
		}
		List<Long> responses = new ArrayList<>();
		// requests is never null here because at least one filter is set; an empty set gives an
		// empty list, which selectResponses turns into a -1 id.
		if (requests.isEmpty()) {
			return responses;
		}
		// Only responses linked to a request through the mapping can match, so periodic survey
		// responses never pass this filter.
		Iterator mit = DataAccessUtil.getInstance().get("SurveyResponseRequestMapping", new Criteria(Column.getColumn("SurveyResponseRequestMapping", "WORKORDERID"), requests.toArray(), QueryConstants.IN)).getRows("SurveyResponseRequestMapping");
		while (mit.hasNext()) {
			responses.add((Long) ((Row) mit.next()).get("RESPONSEID"));
		}
		return responses;
	}

	/** The responses whose average rating is within the range. */
	private List<Long> responsesInSatisfaction(int low, int high) throws Exception {
		Map<Long, int[]> sums = new HashMap<>();
		// A null criteria reads every answer row of every survey; the averages are computed in
		// memory.
		Iterator it = DataAccessUtil.getInstance().get("Survey_Response_Answers", (Criteria) null).getRows("Survey_Response_Answers");
		while (it.hasNext()) {
			Row answer = (Row) it.next();
			if (answer.get("RATING") != null) {
				int[] sumCount = sums.computeIfAbsent((Long) answer.get("RESPONSEID"), k -> new int[2]);
				sumCount[0] += ((Number) answer.get("RATING")).intValue();
				sumCount[1]++;
			}
		}
		List<Long> ids = new ArrayList<>();
		for (Map.Entry<Long, int[]> e : sums.entrySet()) {
			// Responses without any rating never enter sums, so the count is at least 1 here and
			// such responses never match a satisfaction filter.
			double avg = (double) e.getValue()[0] / e.getValue()[1];
			// Both bounds are inclusive: low 3 and high 4 keep averages 3.0 and 4.0 but drop 4.5.
			if (avg >= low && avg <= high) {
				ids.add(e.getKey());
			}
		}
		return ids;
	}

	private JSONObject getEmailConfigFor(Long typeId, Long langId) throws Exception {
		if (typeId == null) {
			return null;
		}
		Iterator it = DataAccessUtil.getInstance().get("Survey_Email_Config", new Criteria(Column.getColumn("Survey_Email_Config", "TYPEID"), typeId, QueryConstants.EQUAL)).getRows("Survey_Email_Config");
		JSONObject fallback = null;
		while (it.hasNext()) {
			Row row = (Row) it.next();
			if (!Boolean.TRUE.equals(row.get("ISENABLED"))) {
				continue;
			}
			// An exact language match returns at once; otherwise the first enabled row of the type
			// is kept as fallback, and disabled rows are never used.
			if (langId != null && langId.equals(toLong(row.get("LANGID")))) {
				return emailConfigJSON(row);
			}
			fallback = fallback == null ? emailConfigJSON(row) : fallback;
		}
		return fallback;
	}

	private String message(Long typeId, Long langId, String key, String defaultKey) throws Exception {
		JSONObject config = getEmailConfigFor(typeId, langId);
		// A configured but empty message is treated like a missing one.
		if (config != null && !config.optString(key).isEmpty()) {
			return config.getString(key);
		}
		return SDResourceBundle.getDefaultLocaleResourceBundle().getString(defaultKey);
	}

	private JSONObject emailConfigJSON(Row row) {
		// Null text columns become "" so callers can read the texts without null checks.
		int lang = (int) toLong(row.get("LANGID"));
		return new JSONObject().put("id", row.get("CONFIGID")).put("type_id", row.get("TYPEID")).put("lang_id", lang)
				.put("locale", lang >= 1 && lang <= LANGUAGES.size() ? LANGUAGES.get(lang - 1) : "").put("subject", row.get("SUBJECT") == null ? "" : row.get("SUBJECT"))
				.put("content", row.get("CONTENT") == null ? "" : row.get("CONTENT")).put("success_message", row.get("SUCCESS_MESSAGE") == null ? "" : row.get("SUCCESS_MESSAGE"))
				.put("failure_message", row.get("FAILURE_MESSAGE") == null ? "" : row.get("FAILURE_MESSAGE")).put("enabled", Boolean.TRUE.equals(row.get("ISENABLED")));
	}

	private JSONArray languages(Set<Long> exclude) {
		JSONArray langs = new JSONArray();
		for (int i = 0; i < LANGUAGES.size(); i++) {
			if (!exclude.contains((long) i + 1)) {
				langs.put(new JSONObject().put("id", i + 1).put("locale", LANGUAGES.get(i)));
			}
		}
		return langs;
	}

	private void toggle(String table, String idColumn, Long id) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, idColumn), id, QueryConstants.EQUAL));
		// An unknown id is ignored without an error.
		if (!dobj.containsTable(table)) {
			return;
		}
		Row row = dobj.getFirstRow(table);
		// A null ISENABLED counts as false and so becomes true.
		row.set("ISENABLED", !Boolean.TRUE.equals(row.get("ISENABLED")));
		dobj.updateRow(row);
		DataAccessUtil.getInstance().update(dobj);
	}

	private Long surveyIdOfLink(String encryptedSurveyData) throws Exception {
		if (encryptedSurveyData == null) {
			return null;
		}
		Map<String, String> data = SecurityUtil.getInstance().decryptParamValues(encryptedSurveyData);
		// A surveyID in the link is used directly; otherwise the survey is looked up through the
		// row of its responseID.
		if (data.containsKey("surveyID")) {
			return Long.valueOf(data.get("surveyID"));
		}
		Row response = data.containsKey("responseID") ? getResponseRow(Long.valueOf(data.get("responseID"))) : null;
		return response == null ? null : (Long) response.get("SURVEYID");
	}

	/**
	 * Copies the rows of table whose column equals id into target and, when valueColumn is given,
	 * returns that column's values in row order; the four-argument form discards them.
	 */
	private List<Long> addRows(DataObject target, String table, String column, Long id, String valueColumn) throws Exception {
		List<Long> values = new ArrayList<>();
		Iterator it = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, column), id, QueryConstants.EQUAL)).getRows(table);
		while (it.hasNext()) {
			Row row = (Row) it.next();
			target.addRow(row);
			if (valueColumn != null) {
				values.add((Long) row.get(valueColumn));
			}
		}
		return values;
	}

	private void addRows(DataObject target, String table, String column, Long id) throws Exception {
		addRows(target, table, column, id, null);
	}

	private void addQuestionRows(DataObject target, List<Long> quesIds) throws Exception {
		// An empty id list returns early, so no IN criteria with an empty array is built.
		if (quesIds.isEmpty()) {
			return;
		}
		for (String table : new String[]{"Survey_Question", "Survey_Radio_Option", "Survey_Rating_Option"}) {
			// One IN query per table loads all question, radio option and rating option rows of
			// the ids.
			Iterator it = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, "QUESID"), quesIds.toArray(), QueryConstants.IN)).getRows(table);
			while (it.hasNext()) {
				target.addRow((Row) it.next());
			}
		}
	}

	private static long toLong(Object value) {
		// null maps to 0 and any Number, Integer or Long, is widened; a non-Number value throws
		// ClassCastException.
		return value == null ? 0L : ((Number) value).longValue();
	}
}
