/* Stand-in for the vendor's ML engine (com.zlabs.ml), which no registry serves: a plain word-overlap classifier. */
package com.zlabs.ml.algo.clustering.wvcsnlp;

import com.zlabs.ml.wrapper.api.algorithm.AlgorithmParameters;

import java.util.ArrayList;
import java.util.List;

/**
 * Parameters of the nearest-neighbour classifier: neighbours, use case (names the result key),
 * distance threshold and required labels.
 */
public class WVCSNLPParameters extends AlgorithmParameters {

    private int nearestNeighbours = 3;
    private String usecaseName = "default";
    private double distanceThreshold = 1.0;
    private List<String> requiredLabels = new ArrayList<>();

    public void setNearestNeighbours(int nearestNeighbours) {
        this.nearestNeighbours = nearestNeighbours;
    }

    public void setNearestNeighbours(Integer nearestNeighbours) {
        this.nearestNeighbours = nearestNeighbours;
    }

    public void setUsecaseName(String usecaseName) {
        this.usecaseName = usecaseName;
    }

    /** The largest distance (1 - word overlap) a match may have. */
    public void setDistanceThreshold(double distanceThreshold) {
        this.distanceThreshold = distanceThreshold;
    }

    public void setRequiredLabels(List<String> requiredLabels) {
        this.requiredLabels = new ArrayList<>(requiredLabels);
    }

    public String getUsecaseName() {
        return usecaseName;
    }

    public List<String> getRequiredLabels() {
        return requiredLabels;
    }

    @Override
    public int getNeighbours() {
        return nearestNeighbours;
    }

    /** A use case other than the default one names the label field of JSON records. */
    @Override
    public String getLabelColumn() {
        return "default".equals(usecaseName) ? null : usecaseName;
    }

    @Override
    public double getThreshold() {
        return 1.0 - distanceThreshold;
    }
}
