/* Stand-in for the vendor's bot framework (com.zlabs.ziabb), which no registry serves: a plain flow engine. */
package com.zlabs.ziabb.utils;

/**
 * A failure inside a bot conversation.
 */
public class BotException extends Exception {

    private static final long serialVersionUID = 1L;

    public BotException(String message) {
        super(message);
    }
}
