/*
 * Holds the per-call state of a notes operation: the input note, module id, messages, extra
 * mention parameters, and the users and mail addresses to notify.
 * NotesAPIUtil.getNotesTransientObjFromEntityEvent keeps one instance per request, so everything
 * set here is shared across that request's steps.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.message.EntityMessages;

/**
 * Values that the parts of one notes call (handler, listener, mention mails) hand to each other.
 */
public class NotesTransientObject
{
    private EntityMessages entityMessages;
    private String inputNote;
    private Long moduleId;
    private String notesKeyForParentOperation;
    private JSONObject extraParamsForMentions;
    /**
     * Ids of mentioned users, in the order they were first added and with no repeats.
     */
    private final List<Long> mentions = new ArrayList<>();
    private final List<String> mentionsMailAddresses = new ArrayList<>();

    public void addMention(long userId)
    {
        // The long is boxed before contains, so a user mentioned twice in one note is listed only
        // once.
        if (!mentions.contains(userId)) {
            mentions.add(userId);
        }
    }

    public List<Long> getMentions()
    {
        // Returns the live list, not a copy, so changes made by the caller show in this object.
        return mentions;
    }

    public void addToMentionsMailAddresses(String address)
    {
        // Unlike addMention there is no duplicate check here, so the same address can be added
        // twice.
        mentionsMailAddresses.add(address);
    }

    public List<String> getMentionsMailAddresses()
    {
        return mentionsMailAddresses;
    }

    public EntityMessages getEntityMessages()
    {
        return entityMessages;
    }

    public void setEntityMessages(EntityMessages entityMessages)
    {
        this.entityMessages = entityMessages;
    }

    public String getInputNote()
    {
        return inputNote;
    }

    public void setInputNote(String inputNote)
    {
        this.inputNote = inputNote;
    }

    public Long getModuleId()
    {
        return moduleId;
    }

    public void setModuleId(Long moduleId)
    {
        this.moduleId = moduleId;
    }

    public String getNotesKeyForParentOperation()
    {
        return notesKeyForParentOperation;
    }

    public void setNotesKeyForParentOperation(String notesKeyForParentOperation)
    {
        this.notesKeyForParentOperation = notesKeyForParentOperation;
    }

    public JSONObject getExtraParamsForMentions()
    {
        return extraParamsForMentions;
    }

    public void setExtraParamsForMentions(JSONObject extraParamsForMentions)
    {
        this.extraParamsForMentions = extraParamsForMentions;
    }
}
