/* Stand-in for outside code that no registry serves: com.zlabs.ml.wrapper.api.train.TrainerParameters. */
package com.zlabs.ml.wrapper.api.train;

/** TrainerParameters. */
public class TrainerParameters {
}
