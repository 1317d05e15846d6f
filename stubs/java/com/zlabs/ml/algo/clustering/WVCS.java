/* Stand-in for outside code that no registry serves: com.zlabs.ml.algo.clustering.WVCS. */
package com.zlabs.ml.algo.clustering;

/** WVCS. */
public class WVCS {
}
