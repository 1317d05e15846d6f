/*
 * Edits mention markup in comment HTML with jsoup and supplies profile picture objects for mention
 * lists. Each editing method parses the text as a body fragment with pretty printing off, changes
 * the matching span.mention elements in place, and returns the body's inner HTML, so the rest of
 * the markup is kept. removeMentions strips rejected mentions down to text, replaceWithUser turns
 * a placeholder mention into a user mention, and setUserIdForMention only annotates the mention.
 */
package com.calvodex.servicedesk.comment.mentions;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * @mentions in rich text. A mention is a span with class "mention", data-type (user or placeholder) and
 * data-id (the user id, or the placeholder's id or name); a placeholder resolved to one user also carries
 * data-user-id.
 */
public class MentionsUtil
{
    private static Logger logger = Logger.getLogger(MentionsUtil.class.getName());
    private static MentionsUtil mentionsUtil = null;
    /**
     * Used whenever a picture object has no content-url.
     */
    private static final String DEFAULT_PROFILE_PIC = "/images/default-profile-pic.png";

    public static synchronized MentionsUtil getInstance()
    {
        if (mentionsUtil == null) {
            mentionsUtil = new MentionsUtil();
        }
        return mentionsUtil;
    }

    /** The picture shown for a user without one. */
    public JSONObject getDefaultProfilePicObj()
    {
        // A new object is built on each call, so callers may change it freely.
        return new JSONObject().put("content-url", DEFAULT_PROFILE_PIC).put("is_default", true);
    }

    /** The user's picture as seen from the record at the path (the default picture when the user has none). */
    public JSONObject getProficPicObj(JSONObject profilePic, String parentPath)
    {
        if (profilePic == null || !profilePic.has("content-url")) {
            return getDefaultProfilePicObj();
        }
        // Copied through its JSON text, so adding parent_path leaves the caller's object
        // untouched.
        JSONObject pic = new JSONObject(profilePic.toString());
        pic.put("parent_path", parentPath);
        return pic;
    }

    private static Document parse(String html)
    {
        Document doc = Jsoup.parseBodyFragment(html == null ? "" : html);
        // Pretty printing off keeps the comment's original whitespace and line breaks.
        doc.outputSettings().prettyPrint(false);
        return doc;
    }

    private static boolean isMention(Element span, String type, String idOrName)
    {
        // Matches by data-id or by the visible text without a leading @. For example, a span
        // reading "@Requester" matches the name Requester even when its data-id is 5.
        return type.equals(span.attr("data-type")) && (idOrName.equals(span.attr("data-id")) || idOrName.equals(span.text().replaceFirst("^@", "")));
    }

    /** Turns the rejected mentions (type to ids or names) into plain text. */
    public String removeMentions(String comment, Map<String, List<String>> rejected)
    {
        // With nothing rejected, the text comes back unchanged, without a jsoup round trip.
        if (comment == null || rejected == null || rejected.isEmpty()) {
            return comment;
        }
        Document doc = parse(comment);
        for (Element span : doc.select("span.mention")) {
            // The rejection list is chosen by the span's own data-type, so rejected {user: [5]}
            // affects only user mentions.
            List<String> ids = rejected.get(span.attr("data-type"));
            if (ids != null) {
                for (String id : ids) {
                    if (isMention(span, span.attr("data-type"), id)) {
                        // The span becomes its visible text, such as @John, so the words stay but
                        // the mention is gone.
                        span.replaceWith(new org.jsoup.nodes.TextNode(span.text()));
                        // Stops at the first match, since the span has already been replaced.
                        break;
                    }
                }
            }
        }
        return doc.body().html();
    }

    /** Replaces the mentions of the placeholder (of the type) by a mention of the user. */
    public String replaceWithUser(String comment, String type, String placeholder, Long userId)
    {
        if (comment == null || placeholder == null || userId == null) {
            return comment;
        }
        Document doc = parse(comment);
        for (Element span : doc.select("span.mention")) {
            if (isMention(span, type, placeholder)) {
                // Rewriting type and id makes the span a user mention; its visible text stays the
                // same and any data-user-id remains.
                span.attr("data-type", "user");
                span.attr("data-id", userId.toString());
            }
        }
        return doc.body().html();
    }

    /** Marks the mentions of the placeholder (of the type, by id) with the one user it stands for. */
    public String setUserIdForMention(String description, String type, String placeholderId, String userId)
    {
        if (description == null || placeholderId == null) {
            return description;
        }
        Document doc = parse(description);
        for (Element span : doc.select("span.mention")) {
            // Only data-id is compared here, not the visible name that isMention also accepts.
            if (type.equals(span.attr("data-type")) && placeholderId.equals(span.attr("data-id"))) {
                // The span keeps its placeholder type, and data-user-id records the user it
                // resolved to.
                span.attr("data-user-id", userId);
            }
        }
        return doc.body().html();
    }
}
