/*
 * Decodes stored Base64 text into a UTF-8 string after trimming surrounding whitespace; null
 * passes through, and malformed Base64 makes the decoder throw IllegalArgumentException.
 */
package com.adventnet.servicedesk.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Turns stored (Base64) setting values back into their text.
 */
public class Encoder {

    public static String convertFromBase(String value) {
        return value == null ? null : new String(Base64.getDecoder().decode(value.trim()), StandardCharsets.UTF_8);
    }
}
