/* Stand-in for outside code that no registry serves: com.zlabs.nlp.Vectorize. */
package com.zlabs.nlp;

/** Vectorize. */
public class Vectorize {
}
