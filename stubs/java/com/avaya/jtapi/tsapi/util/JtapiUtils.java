/* Stand-in for the PBX telephony SDK (com.avaya.jtapi.tsapi), which no registry serves: an in-process switch. */
package com.avaya.jtapi.tsapi.util;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses telephony server settings.
 */
public class JtapiUtils {

    /** Parses "host[:port][,host[:port]...]"; a server without a port gets the default port. */
    public static List<InetSocketAddress> parseTelephonyServerEntry(String entry, int defaultPort) {
        List<InetSocketAddress> addresses = new ArrayList<>();
        if (entry == null) {
            return addresses;
        }
        for (String part : entry.split("[,;\\s]+")) {
            if (part.isEmpty()) {
                continue;
            }
            int colon = part.lastIndexOf(':');
            String host = colon > 0 ? part.substring(0, colon) : part;
            int port = colon > 0 ? Integer.parseInt(part.substring(colon + 1)) : defaultPort;
            addresses.add(InetSocketAddress.createUnresolved(host, port));
        }
        return addresses;
    }
}
