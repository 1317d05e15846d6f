/*
 * Represents a workflow connector whose source and target ends arrive as nested groups. Every put,
 * tracked or internal, copies the members of those groups to the top level. getSourceStatement and
 * getTargetStatement then read source_statement and target_statement directly. These and
 * getWorkflow return beans of the statement and workflow entities built from the stored JSON.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * A connector between two statements of a workflow. Bean of the v3 API: its values are the entity's JSON keys.
 */
public class ConnectorBean extends EntityBeanObject
{
    public ConnectorBean()
    {
        super();
    }

    /**
     * The ends of a connector come grouped ({"source": {"source_statement", "source_port"}, "target": {...}});
     * the bean also keeps their members at the top, where a member already given there stays. A port
     * given as {"id": ..} is kept as its id.
     */
    @Override
    public JSONObject put(String key, Object value)
    {
        super.put(key, value);
        spread(key, value);
        return this;
    }

    @Override
    protected JSONObject putInternal(String key, Object value)
    {
        super.putInternal(key, value);
        spread(key, value);
        return this;
    }

    private void spread(String key, Object value)
    {
        // E.g. put("source", {"source_statement": {...}, "source_port": {"id": 3}}) also stores
        // source_statement as given and source_port as 3, unless either key is already present.
        if (("source".equals(key) || "target".equals(key)) && value instanceof JSONObject) {
            JSONObject group = (JSONObject) value;
            for (String member : group.keySet()) {
                Object v = group.get(member);
                if (!has(member)) {
                    // Copied with putInternal, so the spread members never count as user-given
                    // keys.
                    super.putInternal(member, member.endsWith("_port") && v instanceof JSONObject ? ((JSONObject) v).opt("id") : v);
                }
            }
        }
    }

    public StatementBean getSourceStatement()
    {
        return toStatement(optJSONObject("source_statement"));
    }

    public StatementBean getTargetStatement()
    {
        return toStatement(optJSONObject("target_statement"));
    }

    private static StatementBean toStatement(JSONObject json)
    {
        if (json == null) {
            return null;
        }
        // A value already held as a StatementBean is returned itself. Plain JSON gets a new bean
        // on each call, so setting keys on that bean does not change the connector's stored value.
        if (json instanceof StatementBean) {
            return (StatementBean) json;
        }
        StatementBean s = new StatementBean();
        s.setEntityOrRelationName("statement");
        for (String k : json.keySet()) {
            s.putInternal(k, json.get(k));
        }
        return s;
    }

    public WorkflowBean getWorkflow()
    {
        JSONObject w = optJSONObject("workflow");
        if (w == null) {
            return null;
        }
        // As with statements, an existing WorkflowBean is returned itself, while plain JSON is
        // copied into a new bean on each call.
        if (w instanceof WorkflowBean) {
            return (WorkflowBean) w;
        }
        WorkflowBean bean = new WorkflowBean();
        bean.setEntityOrRelationName("workflow");
        for (String k : w.keySet()) {
            bean.putInternal(k, w.get(k));
        }
        return bean;
    }

}
