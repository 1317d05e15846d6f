/* Stand-in for outside code that no registry serves: com.zlabs.ml.wrapper.api.UpdateType. */
package com.zlabs.ml.wrapper.api;

/** UpdateType. */
public enum UpdateType {
}
