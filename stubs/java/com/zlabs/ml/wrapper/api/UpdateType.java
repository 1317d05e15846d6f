/* Stand-in for the vendor's ML engine (com.zlabs.ml), which no registry serves: a plain word-overlap classifier. */
package com.zlabs.ml.wrapper.api;

/**
 * How an update changes a model: INPLACE adds the new examples to the same model.
 */
public enum UpdateType {
    INPLACE
}
