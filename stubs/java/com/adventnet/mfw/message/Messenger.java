/* Stand-in for the vendor's service container (com.adventnet.mfw), which no registry serves. */
package com.adventnet.mfw.message;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * In-process publish/subscribe: a message published on a topic is delivered to each listener
 * subscribed to it, on the publisher's thread (synchronous subscribers) or on the messenger's own
 * thread (the others), in order of publication.
 */
public class Messenger {

    private static final Logger LOGGER = Logger.getLogger(Messenger.class.getName());

    private static final Map<String, List<MessageListener>> SYNCHRONOUS = new ConcurrentHashMap<>();
    private static final Map<String, List<MessageListener>> ASYNCHRONOUS = new ConcurrentHashMap<>();

    private static final ExecutorService DELIVERY = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Messenger");
        t.setDaemon(true);
        return t;
    });

    /**
     * Subscribes a listener to a topic; synchronous listeners are called on the publisher's
     * thread. The filter is not used: every message of the topic is delivered.
     */
    public static void subscribe(String topic, MessageListener listener, boolean synchronous, Object filter) {
        (synchronous ? SYNCHRONOUS : ASYNCHRONOUS).computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public static void unsubscribe(String topic, MessageListener listener) {
        SYNCHRONOUS.getOrDefault(topic, new CopyOnWriteArrayList<>()).remove(listener);
        ASYNCHRONOUS.getOrDefault(topic, new CopyOnWriteArrayList<>()).remove(listener);
    }

    /** Delivers a message to the topic's subscribers. */
    public static void publish(String topic, Object message) {
        for (MessageListener listener : SYNCHRONOUS.getOrDefault(topic, new CopyOnWriteArrayList<>())) {
            deliver(listener, message);
        }
        for (MessageListener listener : ASYNCHRONOUS.getOrDefault(topic, new CopyOnWriteArrayList<>())) {
            DELIVERY.execute(() -> deliver(listener, message));
        }
    }

    private static void deliver(MessageListener listener, Object message) {
        try {
            listener.onMessage(message);
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Listener " + listener + " failed on " + message, e);
        }
    }
}
