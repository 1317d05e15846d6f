/* Stand-in for the vendor's service container (com.adventnet.mfw), which no registry serves. */
package com.adventnet.mfw.message;

/**
 * Receives the messages published on a topic it subscribed to.
 */
public interface MessageListener {

    void onMessage(Object message);
}
