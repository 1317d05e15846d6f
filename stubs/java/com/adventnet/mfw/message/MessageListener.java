/* Stand-in for outside code that no registry serves: com.adventnet.mfw.message.MessageListener. */
package com.adventnet.mfw.message;

/** MessageListener. */
public interface MessageListener {
}
