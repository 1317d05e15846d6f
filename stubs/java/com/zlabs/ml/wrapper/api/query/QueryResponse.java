/* Stand-in for the vendor's ML engine (com.zlabs.ml), which no registry serves: a plain word-overlap classifier. */
package com.zlabs.ml.wrapper.api.query;

import org.json.JSONArray;

/**
 * The answer of a query: one JSON object per queried text.
 */
public class QueryResponse {

    private final JSONArray results;

    public QueryResponse(JSONArray results) {
        this.results = results;
    }

    public JSONArray toJSON() {
        return results;
    }
}
