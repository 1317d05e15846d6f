/* Stand-in for the vendor's ML engine (com.zlabs.ml), which no registry serves: a plain word-overlap classifier. */
package com.zlabs.ml.nlp.signatureremoval;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cuts the signature off a mail: everything from the first line that opens a signature ("-- ",
 * a closing such as "Regards", "Thanks", "Sent from ...").
 */
public class SignatureRemovalExecutor {

    private static final Pattern SIGNATURE_START = Pattern.compile(
            "(?im)^\\s*(--\\s*$|(best |kind |warm )?regards\\b|thanks( and regards)?\\s*[,!.]?\\s*$|thank you\\s*[,!.]?\\s*$|cheers\\s*[,!.]?\\s*$|sent from my )");

    public static String runModel(String mailContent) {
        if (mailContent == null) {
            return "";
        }
        Matcher m = SIGNATURE_START.matcher(mailContent);
        return (m.find() ? mailContent.substring(0, m.start()) : mailContent).trim();
    }
}
