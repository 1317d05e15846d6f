/* Stand-in for outside code that no registry serves: com.zlabs.ml.nlp.signatureremoval.SignatureRemovalExecutor. */
package com.zlabs.ml.nlp.signatureremoval;

/** SignatureRemovalExecutor. */
public class SignatureRemovalExecutor {
}
