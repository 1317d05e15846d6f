/* Stand-in for outside code that no registry serves: com.zlabs.ml.wrapper.api.ModelKey. */
package com.zlabs.ml.wrapper.api;

/** ModelKey. */
public class ModelKey {
}
