/* Stand-in for the PBX telephony SDK (com.avaya.jtapi.tsapi), which no registry serves: an in-process switch. */
package com.avaya.jtapi.tsapi.tsapiInterface;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The telephony servers (switch links) the client talks to.
 */
public class Tsapi {

    /** The configured servers, shared by every client of the switch. */
    protected static final List<InetSocketAddress> servers = new CopyOnWriteArrayList<>();

    protected void addServer(InetSocketAddress address) {
        servers.add(address);
    }

    public static List<InetSocketAddress> getServers() {
        return servers;
    }
}
