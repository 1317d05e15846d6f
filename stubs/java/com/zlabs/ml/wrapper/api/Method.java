/* Stand-in for the vendor's ML engine (com.zlabs.ml), which no registry serves: a plain word-overlap classifier. */
package com.zlabs.ml.wrapper.api;

/**
 * What a data set is given for.
 */
public enum Method {
    TRAIN,
    UPDATE,
    QUERY
}
