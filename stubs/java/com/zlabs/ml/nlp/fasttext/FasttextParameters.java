/* Stand-in for the vendor's ML engine (com.zlabs.ml), which no registry serves: a plain word-overlap classifier. */
package com.zlabs.ml.nlp.fasttext;

import com.zlabs.ml.wrapper.api.algorithm.AlgorithmParameters;

import org.json.JSONObject;

/**
 * Parameters of the text classifier: "topK", the number of results a query lists, and "outputCol",
 * the field of a record that holds its label.
 */
public class FasttextParameters extends AlgorithmParameters {

    private final JSONObject params;

    public FasttextParameters(JSONObject params) {
        this.params = params != null ? params : new JSONObject();
    }

    @Override
    public String getLabelColumn() {
        return params.optString("outputCol", null);
    }

    @Override
    public int getNeighbours() {
        return Integer.parseInt(params.optString("topK", "1"));
    }
}
