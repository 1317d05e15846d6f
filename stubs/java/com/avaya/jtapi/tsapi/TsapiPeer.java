/* Stand-in for the PBX telephony SDK (com.avaya.jtapi.tsapi), which no registry serves: an in-process switch. */
package com.avaya.jtapi.tsapi;

import com.avaya.jtapi.tsapi.tsapiInterface.Tsapi;

import java.net.InetSocketAddress;
import java.util.List;

import javax.telephony.JtapiPeer;
import javax.telephony.PlatformException;
import javax.telephony.Provider;

/**
 * The telephony peer of the in-process switch: one service (link) per configured server, named
 * "LINK#host:port".
 */
public class TsapiPeer implements JtapiPeer {

    @Override
    public String getName() {
        return getClass().getName();
    }

    @Override
    public String[] getServices() {
        List<InetSocketAddress> servers = Tsapi.getServers();
        String[] services = new String[servers.size()];
        for (int i = 0; i < services.length; i++) {
            services[i] = "LINK#" + servers.get(i).getHostString() + ":" + servers.get(i).getPort();
        }
        return services;
    }

    /** The provider of a service: "service;loginID=...;passwd=..."; the service must be configured. */
    @Override
    public Provider getProvider(String providerString) {
        // A null string throws PlatformException here, while the JTAPI JtapiPeer contract returns
        // a default provider for null and throws ProviderUnavailableException for an unknown
        // service.
        String service = providerString == null ? "" : providerString.split(";", 2)[0];
        for (String known : getServices()) {
            if (known.equals(service)) {
                return TSProvider.forService(service);
            }
        }
        throw new PlatformException("Unknown telephony service " + service);
    }
}
