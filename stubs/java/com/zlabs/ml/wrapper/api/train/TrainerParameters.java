/* Stand-in for the vendor's ML engine (com.zlabs.ml), which no registry serves: a plain word-overlap classifier. */
package com.zlabs.ml.wrapper.api.train;

import com.zlabs.ml.wrapper.api.ModelKey;
import com.zlabs.ml.wrapper.api.data.Data;

/**
 * What a training run is given: the labelled data and the model's key.
 */
public class TrainerParameters {

    private final Data data;
    private final ModelKey modelKey;

    public TrainerParameters(Data data, ModelKey modelKey) {
        this.data = data;
        this.modelKey = modelKey;
    }

    public Data getData() {
        return data;
    }

    public ModelKey getModelKey() {
        return modelKey;
    }
}
