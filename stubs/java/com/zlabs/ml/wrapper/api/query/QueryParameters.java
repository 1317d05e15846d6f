/* Stand-in for the vendor's ML engine (com.zlabs.ml), which no registry serves: a plain word-overlap classifier. */
package com.zlabs.ml.wrapper.api.query;

import com.zlabs.ml.wrapper.api.ModelKey;
import com.zlabs.ml.wrapper.api.data.Data;

/**
 * What a query is given: the model's key and the texts to classify.
 */
public class QueryParameters {

    private final ModelKey modelKey;
    private final Data data;

    public QueryParameters(ModelKey modelKey, Data data) {
        this.modelKey = modelKey;
        this.data = data;
    }

    public ModelKey getModelKey() {
        return modelKey;
    }

    public Data getData() {
        return data;
    }
}
