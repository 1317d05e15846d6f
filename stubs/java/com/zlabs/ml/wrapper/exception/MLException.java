/* Stand-in for the vendor's ML engine (com.zlabs.ml), which no registry serves: a plain word-overlap classifier. */
package com.zlabs.ml.wrapper.exception;

/**
 * A training or query failure of the ML engine.
 */
public class MLException extends Exception {

    private static final long serialVersionUID = 1L;

    public MLException(String message) {
        super(message);
    }

    public MLException(String message, Throwable cause) {
        super(message, cause);
    }
}
