/*
 * Wraps an Avaya JTAPI connection in a lazily created singleton that logs in to a TSAPI link,
 * watches the configured extensions, places calls and forwards call events to a TelephonyListener.
 * login finds the services at host:port through getServices and opens a Provider with a
 * link;loginID;passwd string. It then registers itself as the provider listener, and as call
 * listener on each extension from TelephonyUtil. JTAPI then calls the listener methods: ringing,
 * talking and call-control drop events reach handlers that pass caller and receiver names to the
 * TelephonyListener, while most other callbacks do nothing. A non-null provider means logged in;
 * myTerminal and myAddress hold whichever extension was resolved last, and shutdown also drops the
 * singleton so the next getInstance builds a fresh one.
 */
package com.calvodex.servicedesk.telephony.util;

import com.avaya.jtapi.tsapi.LucentAddress;
import com.avaya.jtapi.tsapi.LucentCall;
import com.avaya.jtapi.tsapi.LucentCallInfo;
import com.avaya.jtapi.tsapi.LucentTerminal;
import com.avaya.jtapi.tsapi.UserToUserInfo;
import com.avaya.jtapi.tsapi.tsapiInterface.Tsapi;
import com.avaya.jtapi.tsapi.util.JtapiUtils;
import com.calvodex.servicedesk.telephony.TelephonyListener;

import java.net.InetSocketAddress;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.CallEvent;
import javax.telephony.CallListener;
import javax.telephony.Connection;
import javax.telephony.ConnectionEvent;
import javax.telephony.JtapiPeer;
import javax.telephony.JtapiPeerFactory;
import javax.telephony.JtapiPeerUnavailableException;
import javax.telephony.MetaEvent;
import javax.telephony.PlatformException;
import javax.telephony.Provider;
import javax.telephony.ProviderEvent;
import javax.telephony.ProviderListener;
import javax.telephony.Terminal;
import javax.telephony.TerminalConnection;
import javax.telephony.TerminalConnectionEvent;
import javax.telephony.callcontrol.CallControlConnectionEvent;
import javax.telephony.callcontrol.CallControlTerminalConnectionEvent;
import javax.telephony.callcontrol.CallControlTerminalConnectionListener;

/**
 * Acts as both provider listener and call-control terminal connection listener, so one object
 * tracks the login state and receives every call event from the watched terminals.
 */
public class AvayaCallServer implements ProviderListener, CallControlTerminalConnectionListener {

    /**
     * The one shared instance; created by getInstance and cleared by shutdown.
     */
    private static AvayaCallServer avayaServer;
    /**
     * Set by the constructor through initJtapi; null if no JTAPI peer could be loaded.
     */
    JtapiPeer jtapiPeer;
    /**
     * Set by login, cleared by logout and handleProviderShutdown; isServerRunning treats a
     * non-null value as logged in.
     */
    Provider provider;
    /**
     * Terminal and address of the extension resolved last by addTerminalListener,
     * removeTerminalListener or makeCall; with several extensions configured, logout removes call
     * listeners only from this last terminal.
     */
    Terminal myTerminal;
    Address myAddress;
    /**
     * Receives caller and receiver names from the event handlers; login sets it before any
     * terminal call listener is added.
     */
    private TelephonyListener telephonyListener;

    // Replaces the Tsapi server list with the given address
    private class AdventnetTsapi extends Tsapi {
        public void cleanAndServer(InetSocketAddress address) {
            // Clearing first leaves the list holding exactly the one address passed in.
            servers.clear();
            addServer(address);
        }
    }

    private static Logger logger = Logger.getLogger(AvayaCallServer.class.getName());

    /**
     * Builds the instance on the first call and again after shutdown has cleared it; a failed peer
     * lookup still yields an instance, with jtapiPeer null.
     */
    public static AvayaCallServer getInstance() {
        if (avayaServer == null) {
            avayaServer = new AvayaCallServer();
        }
        return avayaServer;
    }

    /**
     * Checks only whether a provider object is held, not its JTAPI state: true from a successful
     * login until logout, shutdown or a providerShutdown event.
     */
    public boolean isServerRunning() throws Exception {
        boolean isServerRunning = false;
        if (provider != null) {
            isServerRunning = true;
        }
        return isServerRunning;
    }

    /**
     * Private so that getInstance controls creation; a missing peer is logged and the object is
     * still built.
     */
    private AvayaCallServer() {
        if (!initJtapi()) {
            logger.log(Level.SEVERE, "Error: JtapiPeer could not be created. Verify your Jtapi client install");
            return;
        }
    }

    /**
     * Returns the service names the peer reports for serverStr, or null if fetching them throws.
     */
    public String[] getServices(String serverStr) {
        String[] services = null;
        try {
            try {
                logger.log(Level.INFO, "Getting service list for server string {0}", serverStr);
                JtapiPeer jpeer = getJtapiPeer();
                // System properties are global to the JVM, so these settings also stay in place
                // for providers opened later.
                System.setProperty("com.avaya.jtapi.tsapi.useTlinkIP", "1");
                System.setProperty("com.avaya.jtapi.tsapi.servers", serverStr);
                AdventnetTsapi tsapi = new AdventnetTsapi();
                // cleanAndServer clears the list before each add, so after the loop only the last
                // address parsed from serverStr remains.
                for (InetSocketAddress addr : JtapiUtils.parseTelephonyServerEntry(serverStr, 450)) {
                    tsapi.cleanAndServer(addr);
                }
                // Asks the peer fetched above, not the jtapiPeer field, for its services.
                services = jpeer.getServices();
            }catch (PlatformException e) {
                logger.log(Level.SEVERE,"JtapiPeer.getServices(): caught PlatformException\n");
                logger.log(Level.SEVERE,"Message: ", e);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return services;
    }

    /**
     * Returns whether a peer could be loaded; each call replaces jtapiPeer with the result of a
     * new lookup.
     */
    public boolean initJtapi() {
        this.jtapiPeer = getJtapiPeer();
        return jtapiPeer != null;
    }

    /**
     * Tries the default peer first and then names the Avaya TsapiPeer class explicitly; when both
     * are unavailable it logs the errors and returns null instead of throwing.
     */
    private JtapiPeer getJtapiPeer() {
        JtapiPeer jPeer = null;
        try {
            try {
                jPeer = JtapiPeerFactory.getJtapiPeer(null);
                logger.log(Level.INFO,"JtapiPeer created successfully.\n\n");
            } catch (JtapiPeerUnavailableException e) {
                try {
                    jPeer = JtapiPeerFactory.getJtapiPeer("com.avaya.jtapi.tsapi.TsapiPeer");
                    logger.log(Level.INFO,"JtapiPeer created successfully");
                } catch (JtapiPeerUnavailableException e2) {
                    logger.log(Level.SEVERE,"JtapiPeerFactory.getJtapiPeer: caught JtapiPeerUnavailableException");
                    logger.log(Level.SEVERE,"Message: ",e2.getMessage());
                    logger.log(Level.SEVERE,"Error: JtapiPeer could not be created.  Verify your Jtapi client install");
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return jPeer;
    }

    /**
     * Clearing avayaServer makes later getInstance calls create a new object rather than reuse
     * this one.
     */
    public void shutdown() {
        logger.log(Level.INFO,"Avaya Provider is going to shutdown");
        logout();
        avayaServer = null;
    }

    public void logout() {
        try {
            if (provider != null) {
                if (provider.getState() == Provider.IN_SERVICE) {
                    // remove the terminal's call listeners while the provider
                    // is still in service
                    if (myTerminal != null) {
                        try {
                            CallListener[] listeners =
                                    myTerminal.getCallListeners();
                            if (listeners != null) {
                                for (int i = 0; i < listeners.length; ++i) {
                                    myTerminal.removeCallListener(listeners[i]);
                                }
                            }
                        }
                        catch (Exception e) {
                            logger.log(Level.SEVERE,"logout() caught ",e);
                            // Returning here skips the shutdown, so provider stays non-null and
                            // isServerRunning still reports true.
                            return;
                        }
                    }

                    logger.log(Level.INFO,"Shutting down provider...");
                    try {
                        provider.shutdown();
                        // Clearing the field marks this object as logged out once the provider has
                        // shut down.
                        provider = null;
                    } catch (Exception e) {
                        logger.log(Level.SEVERE,"logout() caught ",e);
                        // On a failed shutdown the provider is kept, so the field still shows a
                        // session.
                        return;
                    }
                }
                // Reached when the provider was not in service, or after a successful shutdown;
                // either way the reference is dropped without further calls.
                provider = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true once the provider is open and listeners are added, and false only when the
     * chosen link name is empty; every other failure is logged and rethrown to the caller.
     */
    public boolean login(String serviceName, String hostName, String login, String password, int port, TelephonyListener telephonyListener) throws Exception {
        try {
            JtapiPeer peer = getJtapiPeer();
            logger.log(Level.INFO,"Created Peer ==> {0}",peer);
            String tsapiLinkname = serviceName;
            String[] services = null;
            try{
                System.setProperty("com.avaya.jtapi.tsapi.useTlinkIP", "1");
                System.setProperty("com.avaya.jtapi.tsapi.servers", hostName + ":" + port);
                String serverStr = hostName + ":" + port;
                // getServices resets the Tsapi server list to this host and port before it reads
                // the service names.
                services = getInstance().getServices(serverStr);
                logger.log(Level.INFO,"Services List got from JtapiPeer ===>{0} && its length ==> {1}", new Object[]{services,services.length});
                // An empty list fails the login because there is no link name to fall back on.
                if(services.length == 0){
                    logger.log(Level.INFO,"Services list is empty, so can't get Tsapi link name ...");
                    throw new Exception("Unable to get Tsapi Link name");
                }
                // no service name given, so fall back to the first service
                if(tsapiLinkname.isEmpty()){
                    for(int i=0;i < services.length ; i++){
                        logger.log(Level.FINE,"The services are :",services[i]);
                    }
                    tsapiLinkname = services[0];
                }

            }catch(Exception e){
                logger.log(Level.INFO,"Exception Block ==============> Unable to get Services List from JtapiPeer.");
                throw e;
            }

            logger.log(Level.INFO,"Using TSAPI link ",tsapiLinkname);
            // Reached with an empty name only when the first service reported is itself empty.
            if("".equals(tsapiLinkname)){
                logger.log(Level.INFO,"tsapilink is empty, could not continue, exit ...");
                return false;
            }
            // Example: link L, login 1234 and password pw give the provider string
            // L;loginID=1234;passwd=pw.
            String fmt = "%s;loginID=%s;passwd=%s";
            String providerStr = String.format(fmt, new Object[] { tsapiLinkname, login+"",password+"" });
            try {
                // getProvider opens the session, and the listener is added right after it so that
                // providerInService and providerShutdown reach this object.
                provider = peer.getProvider(providerStr);
                logger.log(Level.FINE,"Got provider, going to add providerlistener ...", provider.getState());
                provider.addProviderListener(this);

            } catch (Exception e) {
                logger.log(Level.INFO,"Exception in getProvider or addProviderListener ==> ",e);
                throw e;
            }
            // Set before addTerminalListeners so that call events from the new listeners have a
            // target.
            this.telephonyListener = telephonyListener;
            addTerminalListeners();


        }catch(Exception e){
            logger.log(Level.INFO,"Exception =============> ",e);
            throw e;
        }
        return true;
    }

    /**
     * Resolves the extension to an address and terminal, stores both in the shared fields and
     * registers this object for their call events; any failure is printed and swallowed, so
     * callers never receive it.
     */
    public void addTerminalListener(String callingExt) throws Exception{
        try {
            myAddress = provider.getAddress(callingExt);
            myTerminal = provider.getTerminal(callingExt);

            myTerminal.addCallListener(this);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Unregisters this object from the extension's terminal; like addTerminalListener, it
     * overwrites myAddress and myTerminal with this extension.
     */
    public void removeTerminalListener(String callingExt) throws Exception{
        try {
            myAddress = provider.getAddress(callingExt);
            myTerminal = provider.getTerminal(callingExt);
            myTerminal.removeCallListener(this);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Tries each extension on its own, so one failure does not stop the rest of the loop; a null
     * set only logs that none are configured.
     */
    public void addTerminalListeners() throws Exception{
        try {
            // Add a call listener for each configured extension
            String callingExt = null;
            Set extensions=null;
            extensions=TelephonyUtil.getInstance().getTechExtensionList();
            logger.log(Level.FINE,"addTerminalListeners - Extensions configured ==>",extensions);
            if(extensions!=null){
                for(Iterator i=extensions.iterator();i.hasNext();){
                    callingExt=(String)i.next();
                    try{
                        addTerminalListener(callingExt);
                        logger.log(Level.INFO,"Address & Terminal created successfully for extn {0} and call listener is added::provider state-{1}",new Object[]{callingExt,provider.getState()});
                    }catch(Exception e){
                        logger.log(Level.SEVERE,"Please verify that extension {0} is  correct:: {1}",new Object[]{callingExt,e});
                    }
                }
            }else{
                logger.log(Level.INFO,"Number of extensions configured for CTI notification is zero");
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Places a call from callingExt to outGoingNum and attaches uui as user-to-user info when it
     * is non-null. Returns false if resolving the extension, creating the call or connecting it
     * throws, and true once connect returns.
     */
    public boolean makeCall(String outGoingNum, String callingExt, String uui){
        Call call = null;
        UserToUserInfo avayaUUI = null;
        try {

            myAddress = provider.getAddress(callingExt);
            myTerminal = provider.getTerminal(callingExt);
        }catch(Exception e1){
            logger.log(Level.SEVERE, " unable to create Terminal  ", e1);
            return false;
        }

        if(uui != null){
            avayaUUI = new UserToUserInfo(uui);
        }
        try {
            call = provider.createCall();
        } catch (Exception e) {
            logger.log(Level.SEVERE,"makecall() caught ",e);
            return false;
        }
        // The casts need the Avaya TSAPI implementations of call, terminal and address that this
        // provider returns.
        try {
            ((LucentCall)call).connect((LucentTerminal) myTerminal, (LucentAddress) myAddress,outGoingNum,false,avayaUUI);
        }catch(Exception e){
            logger.log(Level.SEVERE,"makecall() caught ",e);
            return false;
        }
        return true;

    }

    /**
     * Runs on providerShutdown; with provider null, isServerRunning reports false and logout does
     * nothing.
     */
    public void handleProviderShutdown() {
        logger.log(Level.INFO,"Shutting down Service provider");
        provider = null;
    }

    /**
     * Runs on terminalConnectionTalking; the caller is the calling address name and the receiver
     * is the name of the terminal whose connection became active.
     */
    private void handleCallPickedup(CallControlTerminalConnectionEvent event){
        try{
            String callerName = event.getCallingAddress().getName();
            String receiverName = event.getTerminalConnection().getTerminal().getName();
            logger.log(Level.INFO,"The call from {0} to {1} got picked up",new String[]{callerName,receiverName});
            telephonyListener.callPickedUp(callerName, receiverName);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Runs on connectionAlerting and connectionNetworkReached, and looks only at events whose
     * calling terminal equals myTerminal; if myTerminal is null the comparison throws, and the
     * exception is logged.
     */
    public void handleOutgoingCall(CallControlConnectionEvent event) {

        try{
            Address callingAddress = null;
            UserToUserInfo avayaUUI = null;
            String calledNumber = "<Unknown>";
            String name = "";

            try {
                Terminal callingTerminal = event.getCallingTerminal();

                // Check that the outbound call is directly due to our client action
                if (myTerminal.equals(callingTerminal)) {
                    Address address = null;
                    callingAddress = event.getCallingAddress();
                    Address calledAddress = event.getCalledAddress();

                    if ((address != null) && (callingAddress != null) && !address.equals(callingAddress)) {
                        if (calledAddress != null) {
                            calledNumber = calledAddress.getName();
                        }

                        // Lookup errors are ignored, so name keeps its empty default.
                        if (calledAddress instanceof LucentAddress) {
                            try {
                                name = ((LucentAddress) calledAddress).getDirectoryName();
                            } catch (Exception e) { }
                        }

                        if (name == null) {
                            name =calledNumber;
                        }

                        Call call = event.getCall();
                        if (call instanceof LucentCallInfo) {
                            if (event.getID() == 360) {
                                logger.log(Level.INFO," UUI: <unknown>");
                            } else {
                                avayaUUI = ((LucentCallInfo) call).getUserToUserInfo();
                                if (avayaUUI != null) {
                                    avayaUUI.getString();
                                }
                                else{
                                    logger.log(Level.INFO," UUI: <none>");
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE,"Exception: ",e);
                e.printStackTrace();
                return;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs on terminalConnectionRinging; it takes the LucentAddress directory name for the caller
     * and falls back to the address name when the lookup throws or returns null.
     */
    public void handleIncomingCall(CallControlTerminalConnectionEvent event) {
        try{
            Address callingAddress = null;
            UserToUserInfo avayaUUI = null;
            String name = null;
            new Date();
            String receiverNumber = event.getTerminalConnection().getTerminal().getName();
            callingAddress = event.getCallingAddress();
            TerminalConnection terminalConn = event.getTerminalConnection();
            if (callingAddress != null) {
                name = null;
                if (callingAddress instanceof LucentAddress) {
                    try {
                        name = ((LucentAddress) callingAddress).getDirectoryName();
                    } catch (Exception e) {
                        logger.log(Level.SEVERE,"No name exists for {0}",callingAddress.getName());
                    }
                }
                if (name == null){
                    name = callingAddress.getName();
                }
            }

            try{
                // Passes the caller number, the display name, the ringing extension and the
                // terminal connection; a failure inside the listener is logged here rather than by
                // the outer handler.
                telephonyListener.incomingCall(callingAddress.getName(), name, receiverNumber,terminalConn);
            }catch(Exception e){
                logger.log(Level.INFO,"Exception in incomingCall");
                e.printStackTrace();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * terminalConnectionDropped(TerminalConnectionEvent) binds to this overload, so core drop
     * events report nothing; hang-ups reach the listener only through the call-control overload
     * below.
     */
    public void handleConnDropped(TerminalConnectionEvent event) {

    }

    /**
     * Reports a hang-up with the calling address name and the dropped terminal's name; a failure
     * inside the listener is logged separately from errors in reading the event.
     */
    public void handleConnDropped(CallControlTerminalConnectionEvent event) {

        try{
            Address callingAddress  = event.getCallingAddress();
            String receiverName = event.getTerminalConnection().getTerminal().getName();
            logger.log(Level.INFO,"Dropping call from: {0}: to :{1}",new Object[]{callingAddress.getName(),receiverName});
            try{
                telephonyListener.callHungUp(callingAddress.getName(), receiverName);
            }catch(Exception e){
                logger.log(Level.INFO,"Exception in callhungup",e);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    public void disconnect() {

        TerminalConnection[] tcs = null;
        boolean found = false;
    }

    /**
     * Disconnects the given connection; a null argument does nothing, and a failure is logged
     * rather than thrown.
     */
    public void disconnect(Connection connection) {

        if(connection!=null){
            try {
                connection.disconnect();
                logger.log(Level.INFO,"Successfully disconnected connection at address ", connection.getAddress().getName());
            } catch (Exception e) {
                logger.log(Level.SEVERE,"Connection.disconnect() caught ",e);
                return;
            }
        }
    }

    /**
     * Runs on providerInService and logs that the provider is ready.
     */
    public void handleProviderInService() {
        provider.getName().indexOf(";log", 0);
        logger.log(Level.INFO,"Service provider is in service");
    }

    /**
     * The callbacks below route provider and call events to the handle methods; any callback with
     * an empty body ignores its event.
     */
    @Override
    public void providerInService(ProviderEvent event) {
        handleProviderInService();
    }

    @Override
    public void providerShutdown(ProviderEvent event) {
        handleProviderShutdown();
    }

    /**
     * Ringing at a watched extension is treated as an incoming call.
     */
    @Override
    public void terminalConnectionRinging(CallControlTerminalConnectionEvent event) {
        handleIncomingCall(event);
    }

    /**
     * Alerting and network-reached events both go to the outgoing-call handler.
     */
    @Override
    public void connectionAlerting(CallControlConnectionEvent event) {
        handleOutgoingCall(event);
    }

    @Override
    public void connectionNetworkReached(CallControlConnectionEvent event) {
        handleOutgoingCall(event);
    }
    @Override
    public void terminalConnectionActive(TerminalConnectionEvent event) {

    }

    @Override
    public void terminalConnectionDropped(TerminalConnectionEvent event) {
        // The static type TerminalConnectionEvent selects the empty handleConnDropped overload.
        handleConnDropped(event);
    }

    public void handleProviderOutofService() {
    }

    @Override
    public void providerOutOfService(ProviderEvent event) {
        handleProviderOutofService();
    }

    @Override
    public void terminalConnectionBridged(CallControlTerminalConnectionEvent event) {

    }

    @Override
    public void providerEventTransmissionEnded(ProviderEvent event) {

    }
    @Override
    public void terminalConnectionDropped(
            CallControlTerminalConnectionEvent event) {
        // Call-control drops reach the TelephonyListener as callHungUp.
        handleConnDropped(event);

    }
    @Override
    public void terminalConnectionHeld(
            CallControlTerminalConnectionEvent event) {

    }
    @Override
    public void terminalConnectionInUse(
            CallControlTerminalConnectionEvent event) {

    }
    @Override
    public void terminalConnectionTalking(
            CallControlTerminalConnectionEvent event) {
        // Talking marks the call as answered and is reported as callPickedUp.
        handleCallPickedup(event);

    }

    @Override
    public void terminalConnectionUnknown(
            CallControlTerminalConnectionEvent event) {

    }
    @Override
    public void connectionDialing(CallControlConnectionEvent event) {

    }

    @Override
    public void connectionDisconnected(CallControlConnectionEvent event) {

    }
    @Override
    public void connectionEstablished(CallControlConnectionEvent event) {

    }

    @Override
    public void connectionFailed(CallControlConnectionEvent event) {

    }

    @Override
    public void connectionInitiated(CallControlConnectionEvent event) {

    }

    @Override
    public void connectionNetworkAlerting(CallControlConnectionEvent event) {

    }

    @Override
    public void connectionOffered(CallControlConnectionEvent event) {

    }

    @Override
    public void connectionQueued(CallControlConnectionEvent event) {

    }
    @Override
    public void connectionUnknown(CallControlConnectionEvent event) {

    }

    /**
     * Call-level and meta events are not acted on.
     */
    @Override
    public void callActive(CallEvent event) {

    }

    @Override
    public void callEventTransmissionEnded(CallEvent event) {

    }

    @Override
    public void callInvalid(CallEvent event) {

    }

    @Override
    public void multiCallMetaMergeEnded(MetaEvent event) {

    }

    @Override
    public void multiCallMetaMergeStarted(MetaEvent event) {

    }

    @Override
    public void multiCallMetaTransferEnded(MetaEvent event) {

    }

    @Override
    public void multiCallMetaTransferStarted(MetaEvent event) {

    }

    @Override
    public void singleCallMetaProgressEnded(MetaEvent event) {

    }

    @Override
    public void singleCallMetaProgressStarted(MetaEvent event) {

    }

    @Override
    public void singleCallMetaSnapshotEnded(MetaEvent event) {

    }

    @Override
    public void singleCallMetaSnapshotStarted(MetaEvent event) {

    }

    /**
     * The core connection and terminal-connection callbacks come with the listener interfaces but
     * are ignored; the call-control variants above carry the events that are handled.
     */
    @Override
    public void connectionAlerting(ConnectionEvent event) {

    }

    @Override
    public void connectionConnected(ConnectionEvent event) {

    }

    @Override
    public void connectionCreated(ConnectionEvent event) {

    }

    @Override
    public void connectionDisconnected(ConnectionEvent event) {

    }

    @Override
    public void connectionFailed(ConnectionEvent event) {

    }

    @Override
    public void connectionInProgress(ConnectionEvent event) {

    }

    @Override
    public void connectionUnknown(ConnectionEvent event) {

    }

    @Override
    public void terminalConnectionCreated(TerminalConnectionEvent event) {

    }

    @Override
    public void terminalConnectionPassive(TerminalConnectionEvent event) {

    }

    @Override
    public void terminalConnectionRinging(TerminalConnectionEvent event) {

    }

    @Override
    public void terminalConnectionUnknown(TerminalConnectionEvent event) {

    }

}
