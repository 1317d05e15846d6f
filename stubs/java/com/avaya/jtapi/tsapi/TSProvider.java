/* Stand-in for the PBX telephony SDK (com.avaya.jtapi.tsapi), which no registry serves: an in-process switch. */
package com.avaya.jtapi.tsapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.CallListener;
import javax.telephony.Connection;
import javax.telephony.Provider;
import javax.telephony.ProviderEvent;
import javax.telephony.ProviderListener;
import javax.telephony.Terminal;
import javax.telephony.TerminalConnection;
import javax.telephony.callcontrol.CallControlConnectionEvent;
import javax.telephony.callcontrol.CallControlConnectionListener;
import javax.telephony.callcontrol.CallControlTerminalConnectionEvent;
import javax.telephony.callcontrol.CallControlTerminalConnectionListener;

/**
 * The provider of the in-process switch. Each number is an address and a terminal; a call placed
 * from one terminal to a number alerts the caller's listeners and rings the called terminal's;
 * answering makes both talk; disconnecting drops both. Listeners get the events on the thread
 * that caused them.
 */
public class TSProvider implements Provider {

    private static final Logger LOGGER = Logger.getLogger(TSProvider.class.getName());

    private static final Map<String, TSProvider> PROVIDERS = new ConcurrentHashMap<>();

    /** Event ids. */
    static final int PROVIDER_IN_SERVICE = 111;
    static final int PROVIDER_SHUTDOWN = 112;
    static final int CONNECTION_ALERTING = 301;
    static final int CONNECTION_DISCONNECTED = 302;
    static final int TERMINAL_CONNECTION_RINGING = 311;
    static final int TERMINAL_CONNECTION_TALKING = 312;
    static final int TERMINAL_CONNECTION_DROPPED = 313;

    private final String name;
    private volatile int state = IN_SERVICE;
    private final List<ProviderListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, TSAddress> addresses = new ConcurrentHashMap<>();
    private final Map<String, TSTerminal> terminals = new ConcurrentHashMap<>();

    private TSProvider(String name) {
        this.name = name;
    }

    /** The provider of a service; a new one after the previous was shut down. */
    static TSProvider forService(String service) {
        return PROVIDERS.compute(service, (k, p) -> p == null || p.state == SHUTDOWN ? new TSProvider(k) : p);
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Gives an address for any number, creating it on first use. The standard JTAPI
     * Provider.getAddress throws InvalidArgumentException for a name the provider does not know,
     * but this stub never refuses a number.
     */
    @Override
    public Address getAddress(String number) {
        return addresses.computeIfAbsent(number, TSAddress::new);
    }

    /**
     * Gives a terminal for any name, creating it on first use. The standard JTAPI
     * Provider.getTerminal throws InvalidArgumentException for an unknown terminal name, while
     * this stub accepts every name.
     */
    @Override
    public Terminal getTerminal(String terminalName) {
        return terminals.computeIfAbsent(terminalName, TSTerminal::new);
    }

    /**
     * Makes a call without checking the provider's state. The standard JTAPI Provider.createCall
     * throws InvalidStateException when the provider is not in service, but here that check
     * happens only later, in connect.
     */
    @Override
    public Call createCall() {
        return new TSCall();
    }

    /** Adds a listener; one added while in service is told so at once. */
    @Override
    public void addProviderListener(ProviderListener listener) {
        listeners.add(listener);
        if (state == IN_SERVICE) {
            listener.providerInService(new TSProviderEvent(PROVIDER_IN_SERVICE));
        }
    }

    @Override
    public void shutdown() {
        state = SHUTDOWN;
        for (ProviderListener listener : listeners) {
            listener.providerShutdown(new TSProviderEvent(PROVIDER_SHUTDOWN));
        }
        listeners.clear();
    }

    private final class TSProviderEvent implements ProviderEvent {

        private final int id;

        TSProviderEvent(int id) {
            this.id = id;
        }

        @Override
        public int getID() {
            return id;
        }

        @Override
        public Provider getProvider() {
            return TSProvider.this;
        }
    }

    /** A number of the switch. */
    final class TSAddress implements LucentAddress {

        private final String number;

        TSAddress(String number) {
            this.number = number;
        }

        @Override
        public String getName() {
            return number;
        }

        /** The directory has no names: the number stands for itself. */
        @Override
        public String getDirectoryName() {
            return number;
        }

        @Override
        public String toString() {
            return number;
        }
    }

    /** A telephone of the switch. */
    final class TSTerminal implements LucentTerminal {

        private final String terminalName;
        private final List<CallListener> callListeners = new CopyOnWriteArrayList<>();

        TSTerminal(String terminalName) {
            this.terminalName = terminalName;
        }

        @Override
        public String getName() {
            return terminalName;
        }

        @Override
        public void addCallListener(CallListener listener) {
            callListeners.add(listener);
        }

        @Override
        public void removeCallListener(CallListener listener) {
            callListeners.remove(listener);
        }

        @Override
        public CallListener[] getCallListeners() {
            return callListeners.isEmpty() ? null : callListeners.toArray(new CallListener[0]);
        }

        void fire(TSEvent event) {
            for (CallListener listener : callListeners) {
                try {
                    deliver(listener, event);
                } catch (RuntimeException e) {
                    LOGGER.log(Level.SEVERE, "Call listener failed", e);
                }
            }
        }

        private void deliver(CallListener listener, TSEvent event) {
            switch (event.id) {
                case CONNECTION_ALERTING:
                    if (listener instanceof CallControlConnectionListener) {
                        ((CallControlConnectionListener) listener).connectionAlerting((CallControlConnectionEvent) event);
                    }
                    break;
                case CONNECTION_DISCONNECTED:
                    if (listener instanceof CallControlConnectionListener) {
                        ((CallControlConnectionListener) listener).connectionDisconnected((CallControlConnectionEvent) event);
                    }
                    break;
                case TERMINAL_CONNECTION_RINGING:
                    if (listener instanceof CallControlTerminalConnectionListener) {
                        ((CallControlTerminalConnectionListener) listener).terminalConnectionRinging((CallControlTerminalConnectionEvent) event);
                    }
                    break;
                case TERMINAL_CONNECTION_TALKING:
                    if (listener instanceof CallControlTerminalConnectionListener) {
                        ((CallControlTerminalConnectionListener) listener).terminalConnectionTalking((CallControlTerminalConnectionEvent) event);
                    }
                    break;
                case TERMINAL_CONNECTION_DROPPED:
                    if (listener instanceof CallControlTerminalConnectionListener) {
                        ((CallControlTerminalConnectionListener) listener).terminalConnectionDropped((CallControlTerminalConnectionEvent) event);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /** A call: the calling and the called party, each a connection with its telephone. */
    final class TSCall implements LucentCall, LucentCallInfo {

        private final List<TSConnection> connections = new ArrayList<>();
        private UserToUserInfo userToUserInfo;
        private TSAddress callingAddress;
        private TSTerminal callingTerminal;
        private TSAddress calledAddress;

        @Override
        public Connection[] getConnections() {
            return connections.toArray(new Connection[0]);
        }

        @Override
        public UserToUserInfo getUserToUserInfo() {
            return userToUserInfo;
        }

        @Override
        public Connection[] connect(LucentTerminal origin, LucentAddress originAddress, String dialled, boolean priority, UserToUserInfo info) {
            if (state != IN_SERVICE) {
                throw new javax.telephony.PlatformException("Provider not in service");
            }
            this.userToUserInfo = info;
            this.callingTerminal = (TSTerminal) origin;
            this.callingAddress = (TSAddress) originAddress;
            this.calledAddress = (TSAddress) getAddress(dialled);
            TSConnection calling = new TSConnection(this, callingAddress, callingTerminal);
            TSConnection called = new TSConnection(this, calledAddress, (TSTerminal) getTerminal(dialled));
            connections.add(calling);
            connections.add(called);
            callingTerminal.fire(new TSEvent(CONNECTION_ALERTING, this, called, called.terminalConnection));
            called.terminal.fire(new TSEvent(TERMINAL_CONNECTION_RINGING, this, called, called.terminalConnection));
            return getConnections();
        }

        void answered(TSConnection connection) {
            for (TSConnection c : connections) {
                c.terminal.fire(new TSEvent(TERMINAL_CONNECTION_TALKING, this, c, c.terminalConnection));
            }
        }

        void dropped() {
            for (TSConnection c : connections) {
                if (c.connected) {
                    c.connected = false;
                    c.terminal.fire(new TSEvent(CONNECTION_DISCONNECTED, this, c, c.terminalConnection));
                    c.terminal.fire(new TSEvent(TERMINAL_CONNECTION_DROPPED, this, c, c.terminalConnection));
                }
            }
        }
    }

    /** A party of a call. */
    final class TSConnection implements Connection {

        private final TSCall call;
        private final TSAddress address;
        private final TSTerminal terminal;
        private final TSTerminalConnection terminalConnection;
        private volatile boolean connected = true;

        TSConnection(TSCall call, TSAddress address, TSTerminal terminal) {
            this.call = call;
            this.address = address;
            this.terminal = terminal;
            this.terminalConnection = new TSTerminalConnection(this);
        }

        @Override
        public Address getAddress() {
            return address;
        }

        @Override
        public Call getCall() {
            return call;
        }

        /** Hangs up: the call ends for both parties. */
        @Override
        public void disconnect() {
            call.dropped();
        }
    }

    /** A telephone in a call. */
    final class TSTerminalConnection implements TerminalConnection {

        private final TSConnection connection;

        TSTerminalConnection(TSConnection connection) {
            this.connection = connection;
        }

        @Override
        public Terminal getTerminal() {
            return connection.terminal;
        }

        @Override
        public Connection getConnection() {
            return connection;
        }

        /**
         * Fires TALKING to every party's telephone each time it is called, whatever the
         * connection's state. This can come from the calling side, a repeated answer or a dropped
         * call. The standard JTAPI TerminalConnection.answer requires the terminal connection to
         * be ringing and otherwise throws InvalidStateException.
         */
        @Override
        public void answer() {
            connection.call.answered(connection);
        }
    }

    /** An event of a call, for its parties and telephones. */
    final class TSEvent implements CallControlConnectionEvent, CallControlTerminalConnectionEvent {

        private final int id;
        private final TSCall call;
        private final TSConnection connection;
        private final TSTerminalConnection terminalConnection;

        TSEvent(int id, TSCall call, TSConnection connection, TSTerminalConnection terminalConnection) {
            this.id = id;
            this.call = call;
            this.connection = connection;
            this.terminalConnection = terminalConnection;
        }

        @Override
        public int getID() {
            return id;
        }

        @Override
        public Call getCall() {
            return call;
        }

        @Override
        public Connection getConnection() {
            return connection;
        }

        @Override
        public TerminalConnection getTerminalConnection() {
            return terminalConnection;
        }

        @Override
        public Address getCallingAddress() {
            return call.callingAddress;
        }

        @Override
        public Terminal getCallingTerminal() {
            return call.callingTerminal;
        }

        @Override
        public Address getCalledAddress() {
            return call.calledAddress;
        }
    }
}
