/* Stand-in for outside code that no registry serves: com.zlabs.ml.algo.clustering.wvcsnlp.WVCSNLPParameters. */
package com.zlabs.ml.algo.clustering.wvcsnlp;

import com.zlabs.ml.wrapper.api.algorithm.AlgorithmParameters;

/** WVCSNLPParameters. */
public class WVCSNLPParameters extends AlgorithmParameters {
}
