/* Stand-in for outside code that no registry serves: com.adventnet.mfw.message.Messenger. */
package com.adventnet.mfw.message;

/** Messenger. */
public class Messenger {
}
