/*
 * Parses a v3 API path into the entity it addresses, that entity's id, the chain of parent
 * navigations and any custom operation with its parameter. parse strips the query string, the
 * /api/v3 prefix and the outer slashes, and resolves the first token to an entity. It then walks
 * the remaining tokens: a number sets the current entity's id, a reference field moves to the
 * referred entity and pushes a NavigationInfo, and any other token ends the walk as an operation.
 * The public fields hold the result for the servlet.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

/**
 * A parsed v3 API path {@code /{entity}[/{id}[/{sub-entity}[/{id}]]][/{operation}[/{param}]]}:
 * the entity addressed, its id, the navigation chain of parents, the first token of the path and
 * the custom (convenience) operation with its parameter.
 */
public class URIParseResult
{
    public Entity entity;
    public Long entityId;
    public NavigationInfo navigationInfo;
    public String firstTokenInPath;
    public String convenienceOperationName;
    public String convenienceOperationParam;
    public String reqPath;

    /** Parses the path; returns null when its first token names no entity. */
    public static URIParseResult parse(String path)
    {
        if (path == null) {
            return null;
        }
        String relativePath = path;
        int queryStart = relativePath.indexOf('?');
        if (queryStart >= 0) {
            relativePath = relativePath.substring(0, queryStart);
        }
        if (relativePath.startsWith("/api/v3")) {
            relativePath = relativePath.substring("/api/v3".length());
        }
        // Any number of leading or trailing slashes is removed, so //requests/ parses as requests.
        while (relativePath.startsWith("/")) {
            relativePath = relativePath.substring(1);
        }
        while (relativePath.endsWith("/")) {
            relativePath = relativePath.substring(0, relativePath.length() - 1);
        }
        if (relativePath.isEmpty()) {
            return null;
        }
        String[] tokens = relativePath.split("/");
        URIParseResult result = new URIParseResult();
        result.firstTokenInPath = tokens[0];
        // reqPath keeps all tokens, the operation included, behind one leading slash.
        result.reqPath = "/" + relativePath;
        Entity cur = Entity.getByPath("/" + tokens[0]);
        if (cur == null) {
            return null;
        }
        Long curId = null;
        NavigationInfo nav = null;
        int i = 1;
        while (i < tokens.length) {
            String token = tokens[i];
            Long id = toLong(token);
            // Only the first number after an entity is its id. In /requests/5/7 the 7 is handled
            // like any other token and, unless a field has that name, becomes the operation name.
            if (id != null && curId == null) {
                curId = id;
                i++;
                continue;
            }
            Field field = EntityFields.getFieldByName(cur, token);
            // A dynamic entity resolves a sub-entity by name only in the second token, before any
            // id, so /{entity}/{sub} resolves but /{entity}/5/{sub} does not.
            if (field == null && cur.isDynamicEntity() && i == 1) {
                Entity dyn = ApiInterfaceUtil.getApiInterfaceImpl().getDynamicEntity(token, cur);
                if (dyn != null) {
                    cur = dyn;
                    i++;
                    continue;
                }
            }
            // a reference the metadata marks "navigable" also leads to the records it may name without an id (/chats/group)
            if (field != null && field.getRefEntity() != null && (field.isCollection() || curId != null || field.getMetaJSON().optBoolean("navigable"))) {
                // The new NavigationInfo wraps the previous one, so the chain runs from the
                // nearest parent outward. The id resets so that the next number belongs to the
                // referred entity. E.g. /requests/5/notes/9 gives notes with id 9 under requests
                // 5.
                nav = new NavigationInfo(cur, curId, field, nav);
                cur = field.getRefEntity();
                curId = null;
                i++;
                continue;
            }
            // Anything else is a custom operation, with an optional parameter after it.
            result.convenienceOperationName = token;
            // Only the one token after the operation is kept; any further tokens are dropped.
            if (i + 1 < tokens.length) {
                result.convenienceOperationParam = tokens[i + 1];
            }
            break;
        }
        result.entity = cur;
        result.entityId = curId;
        result.navigationInfo = nav;
        return result;
    }

    private static Long toLong(String s)
    {
        // At most 19 characters, the digit count of Long.MAX_VALUE. Any sign or other non-digit is
        // rejected, so "-5" is never read as an id.
        if (s.isEmpty() || s.length() > 19) {
            return null;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return null;
            }
        }
        return Long.valueOf(s);
    }
}
