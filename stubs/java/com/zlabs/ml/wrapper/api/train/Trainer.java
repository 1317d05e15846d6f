/* Stand-in for the vendor's ML engine (com.zlabs.ml), which no registry serves: a plain word-overlap classifier. */
package com.zlabs.ml.wrapper.api.train;

import com.zlabs.ml.wrapper.api.ModelStore;
import com.zlabs.ml.wrapper.api.Storage;
import com.zlabs.ml.wrapper.api.UpdateType;
import com.zlabs.ml.wrapper.api.algorithm.Algorithm;
import com.zlabs.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.zlabs.ml.wrapper.exception.MLException;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

/**
 * Trains and updates models: stores the labelled examples; the answer holds the model id and its
 * accuracy on its own examples.
 */
public class Trainer {

    private final Algorithm algorithm;

    private Trainer(Algorithm algorithm) {
        this.algorithm = algorithm;
    }

    public static Trainer getTrainer(Algorithm algorithm) {
        return new Trainer(algorithm);
    }

    public JSONObject train(TrainerParameters params, AlgorithmParameters algorithmParams, Storage storage) throws MLException {
        return store(null, params, algorithmParams);
    }

    public JSONObject update(TrainerParameters params, AlgorithmParameters algorithmParams, UpdateType type, Storage storage) throws MLException {
        return store(params.getModelKey().getModelId(), params, algorithmParams);
    }

    private JSONObject store(String modelId, TrainerParameters params, AlgorithmParameters algorithmParams) throws MLException {
        List<ModelStore.Example> examples;
        try {
            examples = ModelStore.readCorpus(params.getData().getLines(), algorithmParams.getLabelColumn());
        } catch (IOException e) {
            throw new MLException("Cannot read the training data", e);
        }
        if (examples.isEmpty() && modelId == null) {
            throw new MLException("No labelled examples to train " + algorithm.getName());
        }
        String id = ModelStore.save(modelId, examples);
        return new JSONObject().put("modelId", id).put("Accuracy", ModelStore.accuracy(ModelStore.load(id)));
    }
}
