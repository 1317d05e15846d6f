/*
 * Contract that a module implements so that comment mentions can be offered, checked and resolved
 * for its records. The Map-based methods receive a parameter map. The others receive the entity,
 * its id and the mentioned user ids, and parsePlaceholders returns the rewritten comment.
 */
package com.calvodex.servicedesk.comment.mentions;

import java.util.List;
import java.util.Map;

/**
 * What a module supplies for @mentions in its comments: who can be mentioned, its placeholders, who may
 * mention, how placeholders resolve to users, and which mentioned users may not see the record.
 */
public interface MentionsHandler
{
    List loadUsersList(Map parameterMap) throws Exception;

    List loadPlaceholders(Map parameterMap) throws Exception;

    boolean isAuthorized(Map parameterMap) throws Exception;

    String parsePlaceholders(String entity, Long entityId, String comment, List<Long> mentions, List placeHolder) throws Exception;

    List<String> getRejectedUsersList(String entity, Long entityId, Long grandParentId, List<Long> mentions) throws Exception;
}
