/* Stand-in for outside code that no registry serves: com.zlabs.ziabb.utils.BotException. */
package com.zlabs.ziabb.utils;

/** BotException. */
public class BotException extends Exception {
}
