/* Stand-in for outside code that no registry serves: com.zlabs.ml.wrapper.exception.MLException. */
package com.zlabs.ml.wrapper.exception;

/** MLException. */
public class MLException extends Exception {
}
