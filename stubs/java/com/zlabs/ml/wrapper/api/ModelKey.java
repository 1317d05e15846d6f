/* Stand-in for the vendor's ML engine (com.zlabs.ml), which no registry serves: a plain word-overlap classifier. */
package com.zlabs.ml.wrapper.api;

import com.zlabs.ml.wrapper.api.algorithm.Algorithm;

/**
 * Names a model: its algorithm, owner and model id (none for a model still to be trained).
 */
public class ModelKey {

    private final Algorithm algorithm;
    private final String owner;
    private final String modelId;

    public ModelKey(Algorithm algorithm) {
        this(algorithm, null, null);
    }

    public ModelKey(Algorithm algorithm, String owner) {
        this(algorithm, owner, null);
    }

    public ModelKey(Algorithm algorithm, String owner, String modelId) {
        this.algorithm = algorithm;
        this.owner = owner;
        this.modelId = modelId;
    }

    public Algorithm getAlgorithm() {
        return algorithm;
    }

    public String getOwner() {
        return owner;
    }

    public String getModelId() {
        return modelId;
    }
}
