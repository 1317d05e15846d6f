/* Stand-in for outside code that no registry serves: com.zlabs.ml.wrapper.api.algorithm.AlgorithmParameters. */
package com.zlabs.ml.wrapper.api.algorithm;

/** AlgorithmParameters. */
public class AlgorithmParameters {
}
