/* Stand-in for outside code that no registry serves: com.zlabs.ml.nlp.fasttext.FasttextParameters. */
package com.zlabs.ml.nlp.fasttext;

import com.zlabs.ml.wrapper.api.algorithm.AlgorithmParameters;

/** FasttextParameters. */
public class FasttextParameters extends AlgorithmParameters {
}
