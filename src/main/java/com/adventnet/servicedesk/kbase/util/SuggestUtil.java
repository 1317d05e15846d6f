/*
 * Ranks announcements and solutions against a request's text by counting shared words, and turns
 * the best few into JSON for the request form or into a heading-plus-links block for the
 * acknowledgment mail. words() cuts text into a set of lowercase words, score() counts how many of
 * them each visible row shares, and best() keeps the highest non-zero scores. Announcements weigh
 * a title word twice and a message word once, while solutions are scored on the title alone. What
 * a user can see depends on whether they are a technician. getSuggestionsForAckMail joins the two
 * mail blocks only when the feature's global configuration allows it.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Suggestions of solutions and announcements for a request's text: shown while a requester writes
 * a request and put in the acknowledgment mail. Matching is by words: the entries whose title (and,
 * for announcements, message) share most words with the text come first.
 */
public class SuggestUtil {
    private static final Logger LOGGER = Logger.getLogger(SuggestUtil.class.getName());
    /**
     * Global configuration category that holds the feature switch, the description option and the
     * token template read by getSuggestionsForAckMail.
     */
    private static final String CATEGORY = "ShowSuggestionsToRequesters";
    /**
     * Common words that would make unrelated entries match. words() tests them after lowercasing,
     * so they must be written in lower case here. Words shorter than three letters are dropped
     * before this set is consulted, so listing them would have no effect.
     */
    private static final Set<String> STOP_WORDS = new HashSet<String>(Arrays.asList(
            "the", "and", "for", "are", "but", "not", "you", "all", "any", "can", "has", "have", "had",
            "her", "his", "its", "our", "was", "were", "with", "this", "that", "from", "they", "them",
            "what", "when", "where", "which", "who", "will", "would", "there", "their", "been", "into",
            "please", "need", "help", "does", "did", "how", "why", "able", "unable", "get", "got"));
    /**
     * Lazily created shared instance; getInstance is synchronized so two first callers cannot each
     * build one.
     */
    private static SuggestUtil suggestUtil = null;

    public static synchronized SuggestUtil getInstance() {
        if (suggestUtil == null) {
            suggestUtil = new SuggestUtil();
        }
        return suggestUtil;
    }

    /**
     * Also used with a null value, for the checks on unset dates and on DELETEDTIME.
     */
    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /**
     * Replaces HTML tags with spaces and lowercases with the English locale, so the result does
     * not depend on the server's default locale. It then splits on every run of characters that
     * are neither letters nor digits in any script. The result is a set, so a repeated word counts
     * once. Example: "<b>Printer</b> not printing on floor 3" gives {printer, printing, floor},
     * because "not" is a stop word and "on" and "3" are too short. Null gives an empty set.
     */
    private static Set<String> words(String text) {
        Set<String> words = new HashSet<String>();
        if (text == null) {
            return words;
        }
        String plain = text.replaceAll("<[^>]*>", " ").toLowerCase(Locale.ENGLISH);
        for (String w : plain.split("[^\\p{L}\\p{N}]+")) {
            if (w.length() >= 3 && !STOP_WORDS.contains(w)) {
                words.add(w);
            }
        }
        return words;
    }

    /**
     * Counts the distinct words of text that also appear in the query set; because both sides are
     * sets, repetition adds nothing. A null text scores 0. Example: query {printer, printing,
     * floor} against the title "Printer offline on second floor" gives 2 (printer, floor).
     */
    private static int score(Set<String> query, String text) {
        int matches = 0;
        for (String w : words(text)) {
            if (query.contains(w)) {
                matches++;
            }
        }
        return matches;
    }

    /** The ids of the best scored entries, at most topK. */
    private static ArrayList<Long> best(Map<Long, Integer> scores, int topK) {
        // Sorts highest score first. List.sort is stable, so equal scores keep the map's insertion
        // order, which is the order the rows came from the database.
        List<Map.Entry<Long, Integer>> list = new ArrayList<Map.Entry<Long, Integer>>(scores.entrySet());
        list.sort((a, b) -> b.getValue().compareTo(a.getValue()));
        ArrayList<Long> ids = new ArrayList<Long>();
        for (Map.Entry<Long, Integer> e : list) {
            // The list is sorted descending, so the first score of 0 means every later score is
            // also 0, and entries with no shared word are never returned. A topK of 0 or less
            // gives an empty list. Example: scores {7:3, 9:0, 4:3, 5:1} with topK 2 give [7, 4].
            if (e.getValue() <= 0 || ids.size() >= topK) {
                break;
            }
            ids.add(e.getKey());
        }
        return ids;
    }

    // ---------------------------------------------------------------- announcements

    /** Announcements running now that the user may see: public ones, and all for technicians. */
    private DataObject visibleAnnouncements(Long userId) throws Exception {
        // One timestamp serves both bounds, so the window check is consistent within a call.
        long now = System.currentTimeMillis();
        // An announcement is running when DATE_FROM is unset or not after now, and DATE_TO is
        // unset or not before now; both bounds are inclusive.
        Criteria running = new Criteria(Column.getColumn("Announcement", "DATE_FROM"), null, QueryConstants.EQUAL)
                .or(new Criteria(Column.getColumn("Announcement", "DATE_FROM"), now, QueryConstants.LESS_EQUAL));
        running = running.and(new Criteria(Column.getColumn("Announcement", "DATE_TO"), null, QueryConstants.EQUAL)
                .or(new Criteria(Column.getColumn("Announcement", "DATE_TO"), now, QueryConstants.GREATER_EQUAL)));
        // A null user id is treated as a requester, so only public announcements are returned for
        // it.
        boolean technician = userId != null && ServiceDeskUtil.getInstance().isTechnicianCheck(userId);
        if (!technician) {
            running = running.and(eq("Announcement", "ISPUBLIC", Boolean.TRUE));
        }
        return DataAccess.get("Announcement", running);
    }

    public ArrayList<Long> getAnnouncementIds(String text, long topK, Long userId) {
        // Never throws. Any failure, including one in the visibility check or the database read,
        // is logged at INFO and gives an empty list, which callers take as no suggestions.
        try {
            Set<String> query = words(text);
            Map<Long, Integer> scores = new LinkedHashMap<Long, Integer>();
            // A text with no usable words skips the database read and ends with an empty list.
            if (!query.isEmpty()) {
                Iterator it = visibleAnnouncements(userId).getRows("Announcement");
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    // Title matches count double. Example: a title sharing 2 words and a message
                    // sharing 3 gives 2*2+3 = 7 points.
                    int points = 2 * score(query, (String) r.get("TITLE")) + score(query, (String) r.get("MESSAGE"));
                    scores.put((Long) r.get("ANNOUNCEID"), points);
                }
            }
            return best(scores, (int) topK);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Announcements not searched", e);
            return new ArrayList<Long>();
        }
    }

    /**
     * {"announcements": [{"id", "title", "message", "from", "to"}]} in the order of the ids; with
     * trimmed the message is cut to 150 characters of plain text.
     */
    public JSONObject getAnnouncementDetailsAsJSON(ArrayList ids, boolean trimmed) {
        JSONObject result = new JSONObject();
        JSONArray list = new JSONArray();
        try {
            if (ids != null && !ids.isEmpty()) {
                // One IN query fetches all requested rows. The loop then picks them out of the
                // data object in the order of ids, so the JSON keeps the ranking order rather than
                // the database order.
                DataObject dobj = DataAccess.get("Announcement", new Criteria(Column.getColumn("Announcement", "ANNOUNCEID"), ids.toArray(), QueryConstants.IN));
                for (Object id : ids) {
                    // Ids may arrive as any type, such as strings. String.valueOf then
                    // Long.valueOf turns each into a Long; a non-numeric id throws, and the catch
                    // keeps the entries built so far.
                    Row r = dobj.getRow("Announcement", eq("Announcement", "ANNOUNCEID", Long.valueOf(String.valueOf(id))));
                    // Ids with no row, whether unknown or deleted, are skipped without a log
                    // entry.
                    if (r == null) {
                        continue;
                    }
                    String message = r.get("MESSAGE") == null ? "" : (String) r.get("MESSAGE");
                    if (trimmed) {
                        // Tags become spaces and whitespace runs collapse to one space before the
                        // length test, so the limit counts visible text. Example: a 400-character
                        // plain message becomes its first 150 characters plus "...", 153 in all.
                        message = message.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
                        if (message.length() > 150) {
                            message = message.substring(0, 150) + "...";
                        }
                    }
                    JSONObject announcement = new JSONObject();
                    announcement.put("id", r.get("ANNOUNCEID"));
                    announcement.put("title", r.get("TITLE") == null ? "" : r.get("TITLE"));
                    announcement.put("message", message);
                    // Missing dates are written as JSON null. org.json drops a key whose value is
                    // a Java null, and this keeps the same keys on every entry.
                    announcement.put("from", r.get("DATE_FROM") == null ? JSONObject.NULL : r.get("DATE_FROM"));
                    announcement.put("to", r.get("DATE_TO") == null ? JSONObject.NULL : r.get("DATE_TO"));
                    list.put(announcement);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Announcement details not read", e);
        }
        // Runs after the catch, so even on failure the result holds an "announcements" array,
        // possibly partial or empty.
        result.put("announcements", list);
        return result;
    }

    public String getAnnouncementStringForAckMail(String text, Long userId, Boolean html) throws Exception {
        // The mail shows at most the three best announcements. An empty result returns null, so
        // the caller can tell "nothing to add" from an empty block.
        ArrayList<Long> ids = getAnnouncementIds(text, 3, userId);
        if (ids.isEmpty()) {
            return null;
        }
        JSONArray list = getAnnouncementDetailsAsJSON(ids, true).getJSONArray("announcements");
        List<String[]> items = new ArrayList<String[]>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject announcement = list.getJSONObject(i);
            // Each item is {title, absolute link}; mailBlock reads the parts in this order.
            items.add(new String[]{announcement.optString("title"), link("/AnnouncementsList.do?announceID=" + announcement.get("id"))});
        }
        return mailBlock("Announcements that may help you", items, html);
    }

    // ---------------------------------------------------------------- solutions

    /** Solutions the user may read: approved, public and not trashed for requesters; not trashed for technicians. */
    private DataObject visibleSolutions(Long userId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Solution"));
        query.addSelectColumn(Column.getColumn("Solution", "*"));
        // A left join, so a solution without a SolutionInfo row still takes part in the join.
        query.addJoin(new Join("Solution", "SolutionInfo", new String[]{"SOLUTIONID"}, new String[]{"SOLUTIONID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("SolutionInfo", "*"));
        boolean technician = userId != null && ServiceDeskUtil.getInstance().isTechnicianCheck(userId);
        // Technicians get every solution whose SolutionInfo has no DELETEDTIME. Requesters get the
        // criteria SolutionUtil builds for them, further limited to solutions with no expiry date
        // or one not yet passed.
        Criteria crit = technician ? eq("SolutionInfo", "DELETEDTIME", null) : SolutionUtil.getInstance().getCriteriaForRequester(null);
        Criteria notExpired = new Criteria(Column.getColumn("SolutionInfo", "EXPIRY_DATE"), null, QueryConstants.EQUAL)
                .or(new Criteria(Column.getColumn("SolutionInfo", "EXPIRY_DATE"), System.currentTimeMillis(), QueryConstants.GREATER_EQUAL));
        // Expiry is applied only to requesters, so technicians also see expired solutions.
        query.setCriteria(technician ? crit : crit.and(notExpired));
        return DataAccess.get(query);
    }

    private ArrayList<Long> solutionIds(String text, int topK, Long userId) throws Exception {
        // Same scoring as announcements but on the title only, one point per shared word. Unlike
        // getAnnouncementIds, database errors propagate to the caller.
        Set<String> query = words(text);
        Map<Long, Integer> scores = new LinkedHashMap<Long, Integer>();
        if (!query.isEmpty()) {
            Iterator it = visibleSolutions(userId).getRows("Solution");
            while (it.hasNext()) {
                Row r = (Row) it.next();
                scores.put((Long) r.get("SOLUTIONID"), score(query, (String) r.get("TITLE")));
            }
        }
        return best(scores, topK);
    }

    /**
     * The ids of the matching solutions as text, "[1, 2]", or "null" when none match. from (the
     * page asking) does not change the search.
     */
    public String getSolutionIds(String from, String text, Integer topK, Long userId) throws Exception {
        // A null topK falls back to 3, the same limit the mail uses.
        ArrayList<Long> ids = solutionIds(text, topK == null ? 3 : topK, userId);
        return ids.isEmpty() ? "null" : ids.toString();
    }

    /** {"solutions": [{"id", "title", "topic", "hits"}]} for the solutions the user may read. */
    public JSONObject getSolutionDetailsAsJSON(ArrayList ids, Long userId) throws Exception {
        JSONObject result = new JSONObject();
        JSONArray list = new JSONArray();
        if (ids != null && !ids.isEmpty()) {
            // Details come from the same visibility query as the search, so an id the user may not
            // read gives no entry even when passed in directly. Every visible solution is loaded
            // once per call.
            DataObject visible = visibleSolutions(userId);
            for (Object id : ids) {
                // Same id conversion as for announcements; a non-numeric id throws
                // NumberFormatException to the caller.
                Long sid = Long.valueOf(String.valueOf(id));
                Row r = visible.getRow("Solution", eq("Solution", "SOLUTIONID", sid));
                if (r == null) {
                    continue;
                }
                // SolutionInfo may be missing because of the left join; in that case, or when
                // NOOFHITS is unset, hits is 0.
                Row info = visible.getRow("SolutionInfo", eq("SolutionInfo", "SOLUTIONID", sid));
                JSONObject solution = new JSONObject();
                solution.put("id", sid);
                solution.put("title", r.get("TITLE") == null ? "" : r.get("TITLE"));
                Object topic = null;
                if (r.get("TOPICID") != null) {
                    try {
                        // One extra query per solution that has a topic. A failed lookup is logged
                        // at FINE and leaves the topic as JSON null instead of failing the whole
                        // list.
                        Row topicRow = DataAccess.get("KB_Topics", eq("KB_Topics", "TOPICID", r.get("TOPICID"))).getFirstRow("KB_Topics");
                        topic = topicRow == null ? null : topicRow.get("TOPICNAME");
                    } catch (Exception e) {
                        LOGGER.log(Level.FINE, "Topic not read", e);
                    }
                }
                solution.put("topic", topic == null ? JSONObject.NULL : topic);
                solution.put("hits", info == null || info.get("NOOFHITS") == null ? 0 : info.get("NOOFHITS"));
                list.put(solution);
            }
        }
        result.put("solutions", list);
        return result;
    }

    public String getSolutionStringForAckMail(String text, Long userId, Boolean html) throws Exception {
        // The details use the same user's visibility as the search, so the mail links only
        // solutions that this requester can read.
        ArrayList<Long> ids = solutionIds(text, 3, userId);
        if (ids.isEmpty()) {
            return null;
        }
        JSONArray list = getSolutionDetailsAsJSON(ids, userId).getJSONArray("solutions");
        List<String[]> items = new ArrayList<String[]>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject solution = list.getJSONObject(i);
            items.add(new String[]{solution.optString("title"), link("/ui/solutions?mode=detail&id=" + solution.get("id"))});
        }
        return mailBlock("Solutions that may help you", items, html);
    }

    private static String link(String path) {
        ServiceDeskUtil sdu = ServiceDeskUtil.getInstance();
        // Builds an absolute address from the configured scheme and web host, because a link in a
        // mail has no page to be relative to.
        return sdu.getScheme() + "://" + sdu.getSDWebUrl() + path;
    }

    private static String mailBlock(String heading, List<String[]> items, Boolean html) {
        // No items give null, so a heading is never sent alone. A null html flag counts as false
        // and gives the plain text form.
        if (items.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        if (html != null && html) {
            // In the HTML form every title and link is escaped, so a title holding "<" or a quote
            // stays text inside the markup. The plain form copies them as they are.
            sb.append("<p><b>").append(escape(heading)).append("</b></p><ul>");
            for (String[] it : items) {
                sb.append("<li><a href=\"").append(escape(it[1])).append("\">").append(escape(it[0])).append("</a></li>");
            }
            sb.append("</ul>");
        } else {
            sb.append(heading).append(":\n");
            for (String[] it : items) {
                // Each plain line reads " - title (link)", ending with a line break.
                sb.append(" - ").append(it[0]).append(" (").append(it[1]).append(")\n");
            }
        }
        return sb.toString();
    }

    private static String escape(String s) {
        // The ampersand must be replaced first; replacing it later would turn the "&" of the
        // entities just added into "&amp;". Null becomes an empty string.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- acknowledgment mail

    /**
     * The suggestion block for the acknowledgment mail of the request in the data object (table
     * WorkOrder): null unless suggestions to requesters are on and the request was raised by a
     * requester. The block replaces "$AutoSuggestContent" in the configured AutoSuggestToken.
     */
    public String getSuggestionsForAckMail(DataObject dobj) {
        try {
            GlobalConfigUtil gc = GlobalConfigUtil.getInstance();
            // The switch must be exactly the string "true"; a missing value leaves suggestions
            // off.
            if (dobj == null || !dobj.containsTable("WorkOrder") || !"true".equals(gc.getGlobalConfigValue("IsEnabled", CATEGORY))) {
                return null;
            }
            Row wo = dobj.getFirstRow("WorkOrder");
            if (Boolean.TRUE.equals(wo.get("IS_CATALOG_TEMPLATE"))) {
                return null;
            }
            // The requester is preferred; the creator is used only when no requester is set.
            Long userId = (Long) (wo.get("REQUESTERID") != null ? wo.get("REQUESTERID") : wo.get("CREATEDBYID"));
            // Technicians get no block, so suggestions reach only requesters.
            if (userId == null || ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
                return null;
            }
            // Starts with the title and appends the description when Description_Include is
            // "true". Any HTML in the description is stripped later by words().
            StringBuilder text = new StringBuilder(wo.get("TITLE") == null ? "" : (String) wo.get("TITLE"));
            if ("true".equals(gc.getGlobalConfigValue("Description_Include", CATEGORY)) && wo.get("DESCRIPTION") != null) {
                text.append(' ').append(wo.get("DESCRIPTION"));
            }
            // One HTML flag serves both blocks, so the mail uses a single format.
            Boolean html = ServiceDeskUtil.getInstance().isHtmlEnabledForNotification();
            String announce = getAnnouncementStringForAckMail(text.toString(), userId, html);
            String soln = getSolutionStringForAckMail(text.toString(), userId, html);
            if (announce == null && soln == null) {
                return null;
            }
            // Announcements come first, then solutions; a missing block adds nothing.
            String content = (announce == null ? "" : announce) + (soln == null ? "" : soln);
            String token = gc.getGlobalConfigValue("AutoSuggestToken", CATEGORY);
            // Without a token holding the placeholder, the bare content is returned. Otherwise
            // String.replace fills every occurrence of the placeholder.
            if (token == null || !token.contains("$AutoSuggestContent")) {
                return content;
            }
            return token.replace("$AutoSuggestContent", content);
        } catch (Exception e) {
            // Any failure gives null, so the caller gets no block instead of an exception.
            LOGGER.log(Level.INFO, "Suggestions for the acknowledgment mail not built", e);
            return null;
        }
    }

    /**
     * Notes that a requester gave up raising a request after seeing suggestions of the module
     * ("solution" or "announcement"): the count and the last time are kept in the global
     * configuration, category SuggestionStatistics.
     */
    public boolean setRequestCancellationTime(Long time, String module) throws Exception {
        if (time == null || module == null) {
            return false;
        }
        // Keys are the lowercased module plus a suffix, e.g. "solution_CancelledRequests" for
        // "Solution".
        String moduleKey = module.toLowerCase(Locale.ENGLISH);
        GlobalConfigUtil gc = GlobalConfigUtil.getInstance();
        String count = gc.getGlobalConfigValue(moduleKey + "_CancelledRequests", "SuggestionStatistics", "0");
        // A stored count that is not all digits restarts at 0, so the value written is 1. Example:
        // a stored "4" is written back as "5".
        long cancelled = count.matches("\\d+") ? Long.parseLong(count) : 0L;
        gc.addOrUpdateGlobalConfig(moduleKey + "_CancelledRequests", "SuggestionStatistics", String.valueOf(cancelled + 1));
        gc.addOrUpdateGlobalConfig(moduleKey + "_LastCancelledTime", "SuggestionStatistics", String.valueOf(time));
        return true;
    }
}
