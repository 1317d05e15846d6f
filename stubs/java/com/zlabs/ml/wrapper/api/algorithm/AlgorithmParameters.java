/* Stand-in for the vendor's ML engine (com.zlabs.ml), which no registry serves: a plain word-overlap classifier. */
package com.zlabs.ml.wrapper.api.algorithm;

/**
 * Parameters of an algorithm run.
 */
public abstract class AlgorithmParameters {

    /** How many best matches a query considers. */
    public abstract int getNeighbours();

    /** The least word overlap (0 to 1) a match needs; 0 takes any match. */
    public double getThreshold() {
        return 0.0;
    }

    /** The field of a JSON record that holds its label; null when the records are not JSON. */
    public String getLabelColumn() {
        return null;
    }
}
