/* Stand-in for the vendor's ML engine (com.zlabs.ml), which no registry serves: a plain word-overlap classifier. */
package com.zlabs.ml.wrapper.api.query;

import com.zlabs.ml.algo.clustering.wvcsnlp.WVCSNLPParameters;
import com.zlabs.ml.wrapper.api.ModelStore;
import com.zlabs.ml.wrapper.api.Storage;
import com.zlabs.ml.wrapper.api.algorithm.Algorithm;
import com.zlabs.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.zlabs.ml.wrapper.exception.MLException;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Classifies texts with a model: the label of the best-matching example. The text classifier
 * answers "predictionValue" (with "NO-PREDITCION" when nothing matches) and "topResults"; the
 * nearest-neighbour classifier answers "&lt;use case&gt;_Result" ("Result" for the default use
 * case), "UNKNOWN" when no example is near enough.
 */
public class Query {

    private final Algorithm algorithm;

    private Query(Algorithm algorithm) {
        this.algorithm = algorithm;
    }

    public static Query getQuery(Algorithm algorithm) {
        return new Query(algorithm);
    }

    public QueryResponse query(QueryParameters params, AlgorithmParameters algorithmParams, Storage storage) throws MLException {
        List<ModelStore.Example> examples = ModelStore.load(params.getModelKey().getModelId());
        List<String> texts;
        try {
            texts = params.getData().getLines();
        } catch (IOException e) {
            throw new MLException("Cannot read the query data", e);
        }
        JSONArray results = new JSONArray();
        for (String text : texts) {
            List<ModelStore.Match> best = ModelStore.nearest(examples, ModelStore.text(text), Math.max(1, algorithmParams.getNeighbours()));
            boolean found = !best.isEmpty() && best.get(0).score > 0 && best.get(0).score >= algorithmParams.getThreshold();
            JSONObject result = new JSONObject();
            if (algorithmParams instanceof WVCSNLPParameters) {
                String usecase = ((WVCSNLPParameters) algorithmParams).getUsecaseName();
                String key = "default".equals(usecase) ? "Result" : usecase + "_Result";
                result.put(key, found ? best.get(0).example.label : "UNKNOWN");
                result.put("distance", found ? 1.0 - best.get(0).score : 1.0);
            } else {
                JSONArray top = new JSONArray();
                for (ModelStore.Match m : best) {
                    if (m.score > 0) {
                        top.put(new JSONObject().put("label", m.example.label).put("score", m.score));
                    }
                }
                result.put("predictionValue", found ? best.get(0).example.label : "NO-PREDITCION");
                result.put("topResults", top);
            }
            results.put(result);
        }
        return new QueryResponse(results);
    }
}
