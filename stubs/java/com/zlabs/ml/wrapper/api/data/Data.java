/* Stand-in for the vendor's ML engine (com.zlabs.ml), which no registry serves: a plain word-overlap classifier. */
package com.zlabs.ml.wrapper.api.data;

import java.util.List;

/**
 * A data set for training (labelled lines) or querying (texts).
 */
public abstract class Data {

    /** The data set's lines. */
    public abstract List<String> getLines() throws java.io.IOException;
}
