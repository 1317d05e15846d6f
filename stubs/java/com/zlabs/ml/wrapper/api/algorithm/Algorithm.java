/* Stand-in for the vendor's ML engine (com.zlabs.ml), which no registry serves: a plain word-overlap classifier. */
package com.zlabs.ml.wrapper.api.algorithm;

/**
 * An algorithm of the engine, by name ("fasttext", "wvcsnlp").
 */
public class Algorithm {

    private final String name;

    private Algorithm(String name) {
        this.name = name;
    }

    public static Algorithm getAlgorithm(String name) {
        return new Algorithm(name.toLowerCase(java.util.Locale.ROOT));
    }

    public String getName() {
        return name;
    }
}
