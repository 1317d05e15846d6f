/*
 * Gives typed access to a comment's JSON: its mentioned users as ids, its parent comment, its
 * owner and content, and the entity it belongs to. The parent can be set as a bean that lives only
 * for the call, and getParentBean prefers that bean over the stored parent id.
 */
package com.calvodex.sdpod.v3api.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A comment, with its parent comment and mentioned users. Bean of the v3 API: its values are the entity's JSON keys.
 */
public class CommentBean extends EntityBeanObject
{
    public CommentBean()
    {
        super();
    }

    public List<Long> getMentions()
    {
        List<Long> ids = new ArrayList<>();
        JSONArray arr = optJSONArray("mentions");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                Object o = arr.get(i);
                // A mention may be an {"id": ...} object or a bare id, and both give a Long; e.g.
                // [{"id": "7"}, 8] gives [7, 8].
                ids.add(Long.valueOf(o instanceof JSONObject ? ((JSONObject) o).get("id").toString() : o.toString()));
            }
        }
        return ids;
    }

    public void setMentions(List<Long> mentions)
    {
        JSONArray arr = new JSONArray();
        for (Long id : mentions) {
            // Written back as {"id": text} objects, which getMentions reads the same way.
            arr.put(new JSONObject().put("id", id.toString()));
        }
        put("mentions", arr);
    }

    public CommentBean getParentBean()
    {
        Object p = getTransientValue("parent_bean");
        if (p instanceof CommentBean) {
            return (CommentBean) p;
        }
        // Without a set bean, the result is a new bean holding only the parent's id, not the
        // parent's record.
        Long id = beanLongValue("parent");
        if (id == null) {
            return null;
        }
        CommentBean bean = new CommentBean();
        bean.setId(id);
        return bean;
    }

    public void setParentBean(CommentBean parent)
    {
        setTransientValue("parent_bean", parent);
    }

    public Long getCommentOwner()
    {
        return beanLongValue("created_by");
    }

    public String getContent()
    {
        return beanStringValue("content");
    }

    public Long getParentID()
    {
        return beanLongValue("parent");
    }

    public void setParentEntity(String value)
    {
        put("parent_entity", value == null ? JSONObject.NULL : value);
    }

    public void setParentEntityId(Long value)
    {
        put("parent_entity_id", value == null ? JSONObject.NULL : value);
    }
}
