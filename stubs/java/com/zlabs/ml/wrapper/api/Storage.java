/* Stand-in for the vendor's ML engine (com.zlabs.ml), which no registry serves: a plain word-overlap classifier. */
package com.zlabs.ml.wrapper.api;

/**
 * Where models are kept; the stand-in keeps every model in the directory set by MLConf.
 */
public enum Storage {
    STRATUS
}
