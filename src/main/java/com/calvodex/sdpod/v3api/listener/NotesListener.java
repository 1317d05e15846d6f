/*
 * Handles mentions in a note's HTML text in two phases that share a transient object taken from
 * the event. Before the write, mention spans are grouped by type, the parent module's notes helper
 * rewrites the text and prunes the map, and the remaining numeric user ids go onto the transient
 * object. After the write, those users' addresses join the ones already gathered, and one mail
 * notification job is queued.
 */
package com.calvodex.sdpod.v3api.listener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.sdpod.v3api.bean.NotesBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.NotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.NotesTransientObject;

/**
 * Base listener of the Notes entities: a note's mentions are checked by the notes helper of its
 * module when its text is given, and once it is stored the mentioned users are mailed the module's
 * mention notice through the mail notification job.
 */
public class NotesListener implements EntityListener
{
    public NotesListener()
    {
    }

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception
    {
        NotesBean bean = (NotesBean) event.new_beanobj;
        // Only adds and edits that change a non-null description are checked; other writes keep
        // their text.
        if ((event.getType() != EventType.ADD && event.getType() != EventType.UPDATE) || !event.differingValues.containsKey("description") || bean.getDescription() == null) {
            return;
        }
        Map<String, List<String>> mentions = new HashMap<>();
        // Groups data-id by data-type, so two user spans with ids 5 and 9 give {user: [5, 9]}. A
        // missing attribute gives an empty string.
        for (Element span : Jsoup.parseBodyFragment(bean.getDescription()).select("span.mention")) {
            mentions.computeIfAbsent(span.attr("data-type"), type -> new ArrayList<>()).add(span.attr("data-id"));
        }
        if (mentions.isEmpty()) {
            return;
        }
        NavigationInfo nav = event.getNavigationInfo();
        NotesTransientObject transObj = NotesAPIUtil.getNotesTransientObjFromEntityEvent(event);
        // Requires a navigation info; its parent id is the record the note belongs to.
        transObj.setModuleId(nav.getParentId());
        bean.setDescription(NotesAPIUtil.getInstance(nav.getParentEntity().getName()).validateMentions(bean, mentions, transObj, bean.getDescription()));
        // the helpers leave in the map the users that stay mentioned
        for (String user : mentions.getOrDefault("user", new ArrayList<>())) {
            // Only all-digit ids become mentions: "12" is kept, while "" or "abc" is skipped.
            if (user != null && user.matches("\\d+")) {
                transObj.addMention(Long.parseLong(user));
            }
        }
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception
    {
        NotesTransientObject transObj = NotesAPIUtil.getNotesTransientObjFromEntityEvent(event);
        // Deletes, and writes that left no user mentioned, queue nothing.
        if (event.getType() == EventType.DELETE || transObj.getMentions().isEmpty()) {
            return;
        }
        NavigationInfo nav = event.getNavigationInfo();
        String parent = nav.getParentEntity().getName();
        NotesAPIUtil util = NotesAPIUtil.getInstance(parent);
        Entity entity = event.getEntity();
        // Starts from the addresses already on the transient object and adds each user's address
        // once, skipping missing and empty ones.
        List<String> addresses = new ArrayList<>(transObj.getMentionsMailAddresses());
        for (Long user : transObj.getMentions()) {
            String address = ServiceDeskUtil.getInstance().getUserEMailID(user);
            if (address != null && !address.isEmpty() && !addresses.contains(address)) {
                addresses.add(address);
            }
        }
        // The job reads its inputs from this JSON: the joined addresses, the parent record, the
        // module's template, the note's table and entity, and the user ids.
        JSONObject job = new JSONObject().put("ENTITY_NAME", "NOTES").put("MENTION_EMAILS", String.join(",", addresses)).put("MENTION_EXTRA_PARAM", transObj.getExtraParamsForMentions())
                .put("PARENT_ENTITY", parent).put("PARENT_ENTITY_ID", nav.getParentId()).put("NOTIFY_TEMPLATE", util.getEmailNotificationTemplate())
                .put("BASE_TABLE", entity.getTableName()).put("NOTE_ENTITY", entity.getName()).put("MENTION_USERS", new JSONArray(transObj.getMentions()));
        JobInputObjectStore store = new JobInputObjectStore();
        // The note's data object for the mail travels beside the JSON in the object store.
        store.addObject("NotesDO", util.getNotesDOForNotification(event.new_beanobj.getId(), nav.getParentId(), entity));
        // queued inside the note's transaction, the job starts once the note is committed
        JobQueue.addOneTimeJobToQueue(new JobInput(job), store, JobExecutorEnum.MAIL_NOTIFICATION_JOB);
    }
}
