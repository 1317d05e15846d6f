/* Stand-in for outside code that no registry serves: com.zlabs.ml.wrapper.api.Storage. */
package com.zlabs.ml.wrapper.api;

/** Storage. */
public enum Storage {
}
