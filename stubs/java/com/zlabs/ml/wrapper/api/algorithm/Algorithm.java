/* Stand-in for outside code that no registry serves: com.zlabs.ml.wrapper.api.algorithm.Algorithm. */
package com.zlabs.ml.wrapper.api.algorithm;

/** Algorithm. */
public class Algorithm {
}
