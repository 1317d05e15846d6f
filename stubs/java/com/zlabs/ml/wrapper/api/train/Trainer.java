/* Stand-in for outside code that no registry serves: com.zlabs.ml.wrapper.api.train.Trainer. */
package com.zlabs.ml.wrapper.api.train;

/** Trainer. */
public class Trainer {
}
