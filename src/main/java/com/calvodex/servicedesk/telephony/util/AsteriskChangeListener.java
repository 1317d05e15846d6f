/*
 * Connects to an Asterisk manager interface and turns its live channel events into calls on a
 * TelephonyListener. registerService stores the connection settings and builds the shared server
 * through initialize. It then attaches this object as manager-event, server and property-change
 * listener, and the onNew callbacks extend that to objects created later. propertyChange
 * classifies each channel change as ringing, answered or hung up and reports the answered and
 * hung-up cases through callPickedUp or callHungUp, while onManagerEvent turns DialEvents into
 * incomingCall. The server and singleton are static, so registerService must run before makeaCall
 * or any event can reach telephonyListener.
 */
package com.calvodex.servicedesk.telephony.util;

import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.telephony.CallerDetails;
import com.calvodex.servicedesk.telephony.TelephonyListener;
import com.calvodex.servicedesk.telephony.TelephonyListenerImpl;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.asteriskjava.live.AbstractAsteriskServerListener;
import org.asteriskjava.live.AsteriskAgent;
import org.asteriskjava.live.AsteriskChannel;
import org.asteriskjava.live.AsteriskQueue;
import org.asteriskjava.live.AsteriskQueueEntry;
import org.asteriskjava.live.AsteriskServer;
import org.asteriskjava.live.CallDetailRecord;
import org.asteriskjava.live.CallerId;
import org.asteriskjava.live.ChannelState;
import org.asteriskjava.live.DefaultAsteriskServer;
import org.asteriskjava.live.Extension;
import org.asteriskjava.live.ManagerCommunicationException;
import org.asteriskjava.live.MeetMeRoom;
import org.asteriskjava.live.MeetMeUser;
import org.asteriskjava.manager.DefaultManagerConnection;
import org.asteriskjava.manager.ManagerConnection;
import org.asteriskjava.manager.ManagerEventListener;
import org.asteriskjava.manager.event.DialEvent;
import org.asteriskjava.manager.event.ManagerEvent;
import org.json.JSONObject;

public class AsteriskChangeListener extends AbstractAsteriskServerListener implements PropertyChangeListener, ManagerEventListener {
    /**
     * Shared by every caller; it stays null until registerService succeeds and is cleared again by
     * destroy, and isServerRunning and makeaCall test it for null.
     */
    private static AsteriskServer asteriskServer;
    /**
     * Maps a channel id to a Hashtable of that call's details; getCallDetails reads it for each
     * channel id listed under an account in channelInfo.
     */
    private static Hashtable callInfoInMem = new Hashtable();
    /**
     * Maps a user account to a Vector of channel id strings; getCallDetails removes the entry it
     * reads.
     */
    private static Hashtable channelInfo = new Hashtable();
    private static AsteriskChangeListener asteriskChange = null;

    private static Logger logger = Logger.getLogger(AsteriskChangeListener.class.getName());

    private Integer callInfoInMemInAccess = new Integer(1);
    private Integer channelInfoInAccess = new Integer(1);

    private String hostName;
    private String userName;
    private String password;
    private int port;
    private TelephonyListener telephonyListener;

    /**
     * Creates the instance lazily on first use; after destroy clears it, the next call builds a
     * new object whose connection fields stay unset until registerService runs again.
     */
    public static AsteriskChangeListener getInstance() {
        if (asteriskChange == null) {
            try {
                asteriskChange = new AsteriskChangeListener();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return asteriskChange;
    }

    private AsteriskChangeListener() {
    }

    /**
     * Only checks that a server object exists; no request is sent to Asterisk, so a broken
     * connection can still report true.
     */
    public boolean isServerRunning() throws ManagerCommunicationException {
        boolean isServerRunning = false;
        if(asteriskServer != null) {
             isServerRunning = true;
        }
        return isServerRunning;
    }

    /**
     * Reads the fields set by registerService, so it must run after them; the 5000 ms socket
     * timeout bounds each manager read, and a failure is only logged, leaving asteriskServer as it
     * was.
     */
    private void initialize(){
        try {
            ManagerConnection connection = new DefaultManagerConnection( hostName, port, userName, password);
            connection.setSocketTimeout(5000);
            asteriskServer = new DefaultAsteriskServer(connection);
        }catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while trying to schedule Telephony ", e);
        }
    }

    /**
     * Register Service as Asterisk Server Listener
     */
    public void registerService(String hostName, String userName, String password, int port, TelephonyListener telephonyListener) throws ManagerCommunicationException {
        try{
            this.hostName = hostName;
            this.userName = userName;
            this.password = password;
            this.port = port;
            this.telephonyListener = telephonyListener;
            // The five fields are assigned first because initialize builds the connection from
            // them.
            initialize();

            // Registering the user event class before adding the listener lets the connection
            // deliver those events as typed objects to onManagerEvent.
            asteriskServer.getManagerConnection().registerUserEventClass( NewStateEvent.class );
            asteriskServer.getManagerConnection().addEventListener(this);
            asteriskServer.addAsteriskServerListener(this);
            // Only channels, queue entries and MeetMe users that exist now are covered here; the
            // onNew callbacks attach to those created afterwards.
            for (AsteriskChannel asteriskChannel : asteriskServer.getChannels())
            {
                logger.log(Level.FINE, " Registering with Asterisk server for the following channel: {0}", asteriskChannel);
                asteriskChannel.addPropertyChangeListener(this);
            }
            for (AsteriskQueue asteriskQueue : asteriskServer.getQueues())
            {
                logger.log(Level.FINE, " Registering with Asterisk server for the following AsteriskQueue : {0}", asteriskQueue);
                for (AsteriskQueueEntry queueEntry : asteriskQueue.getEntries())
                {
                    queueEntry.addPropertyChangeListener(this);
                }
            }
            for (MeetMeRoom meetMeRoom : asteriskServer.getMeetMeRooms())
            {
                logger.log(Level.FINE, " Registering with Asterisk server for the following MeetMeRoom : {0}", meetMeRoom);
                for(MeetMeUser user : meetMeRoom.getUsers()){
                    user.addPropertyChangeListener(this);
                }
            }
            logger.log(Level.INFO, "Service Registered Successfully..... ");

        }catch(Exception e){
            e.printStackTrace();
            // Rethrown after printing so the caller sees the failure; listeners attached before
            // the error stay attached.
            throw e;
        }
    }

    /**
     * Shuts the connection down and clears both statics; if no server exists the resulting
     * exception is printed and nothing is cleared.
     */
    public  void destroy() throws Exception {
        try{
            asteriskServer.shutdown();
            asteriskServer = null;
            asteriskChange = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onNewAsteriskChannel(AsteriskChannel channel)
    {
        try{
            logger.log(Level.FINEST, "onNewAsteriskChannel {0}", channel);
            if(channel.getDialedChannel()!=null){
                AsteriskChannel dialedChn = channel.getDialedChannel();
            }
            // Attaching here is what makes later state changes of this channel reach
            // propertyChange.
            channel.addPropertyChangeListener(this);
        }catch(Exception  e){
            e.printStackTrace();
        }
    }

    public void onNewMeetMeUser(MeetMeUser user)
    {
        try{
            logger.log(Level.INFO, "onNewMeetMeUser {0}", user);
            user.addPropertyChangeListener(this);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void onNewAgent(AsteriskAgent asteriskAgent)
    {
        logger.log(Level.FINE, "onNewAgent {0}", asteriskAgent);
        asteriskAgent.addPropertyChangeListener(this);
    }

    public void onNewQueueEntry(AsteriskQueueEntry asteriskQueueEntry)
    {
        logger.log(Level.FINE, "onNewQueueEntry {0}", asteriskQueueEntry);
        asteriskQueueEntry.addPropertyChangeListener(this);
    }

    /**
     * Consumes the account's entry: the first call returns details keyed by channel id, a repeat
     * call finds nothing. Example: channelInfo "201" -> ["c1","c2"] gives {c1: details, c2:
     * details}; an unknown account gives {account: "NoValues"}.
     */
    public Hashtable getCallDetails(String usrAccount) throws Exception{
        logger.log(Level.FINE, "Inside getCallDetails, AsteriskChangeListener {0}", usrAccount);
        Hashtable htTable = new Hashtable();
        Vector vec = null;
        vec = (Vector)channelInfo.get(usrAccount);
        channelInfo.remove(usrAccount);
        if(vec != null) {
            for(int i=0; i< vec.size(); i++){
                String chnId = (String)vec.get(i);
                Hashtable clDetails = (Hashtable)callInfoInMem.get(chnId);
                htTable.put (chnId, clDetails);
            }
        }
        else {
            htTable.put (usrAccount, "NoValues");
        }
        return htTable;
    }

    /**
     * Returns false when no server is registered or on any exception; otherwise looks up the
     * user's dialplan context and originates a call to outGoingNum from that peer.
     */
    public boolean makeaCall(String outGoingNum, String sipUser, String extNumber) throws ManagerCommunicationException{
        try{

            if(asteriskServer == null) return false;

            CallerId fromId = new CallerId(sipUser, extNumber);

            // The "sipType" value picks both the CLI command below and the channel technology
            // prefix used when originating.
            JSONObject config = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("Telephony");
            String sipType = config.getString("sipType");

            logger.log(Level.FINE, "The  user {0} is trying to make an outgoing call to: {1}",new Object[]{sipUser, outGoingNum});

            AsteriskManagerUtil astUtil = new AsteriskManagerUtil();

            List userDetails;
            String searchPhrase = "Context";
            // chan_sip output labels the field "Context" and pjsip labels it "context"; the first
            // output line containing the phrase is taken.
            if(sipType.equals("sip")){
                userDetails = astUtil.executeCommand("sip show user " + sipUser);	//No i18n
            }
            else{
                userDetails = astUtil.executeCommand("pjsip show endpoint " + sipUser);	//No i18n
                searchPhrase = "context";
            }
            Iterator it = userDetails.iterator();
            String contextDet[] = null;
            while(it.hasNext()){
                String property = (String)it.next();
                if(property.contains(searchPhrase)){
                    // The text after the first colon, trimmed, becomes the context; for "  Context
                    // : from-internal" that is "from-internal". With no matching line, context
                    // stays null.
                    contextDet = property.split(":");	//No i18n
                    break;
                }
            }
            String context = null;

            if(contextDet != null){
                context = contextDet[1];
                context = context.trim();
            }

            // Originates from the channel sipType/sipUser into the found context at priority 1,
            // waiting up to 30000 ms for the originating side to answer, with sipUser and
            // extNumber as caller id.
            asteriskServer.originateToExtension(sipType + "/" + sipUser, context, outGoingNum, 1, 30000, fromId, null);
            return true;

        }catch(Exception e){
            logger.log(Level.SEVERE,"Exception while trying to make a Call ", e);
        }
        return false;
    }

    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        try{
            logger.log(Level.FINEST, "propertyChangeEvent :--> {0}", propertyChangeEvent);
            String property = propertyChangeEvent.getPropertyName();
            AsteriskChannel chn =(AsteriskChannel) propertyChangeEvent.getSource();
            logger.log(Level.FINE, "propertyChangeEvent.getSource() {0}", chn);
            // A null state is possible; the block further down then uses the new extension's
            // application as the state instead.
            ChannelState chnState = chn.getState();
            logger.log(Level.FINE,"chnstate {0}",chnState);
            String chStat = null;
            if(chnState != null) chStat = chnState.toString();
            AsteriskChannel dialedchn = chn.getDialedChannel();
            AsteriskChannel dialingchn = chn.getDialingChannel();
            logger.log(Level.FINEST,"Dialing Channel={0}", dialingchn);
            logger.log(Level.FINEST,"Dialed Channel={0}", dialedchn);
            CallerId ext = chn.getCallerId();
            String extNumber = ext.getNumber();
            logger.log (Level.FINEST, " extNumber : {0} chStat :{1}<--", new Object[]{extNumber , chStat});
            // Stays empty unless the null-state fallback below fills it, and the Dial branch only
            // parses it when it was filled.
            String appData = "";

        //If the channel state is null, fall back to the application and data of the new extension

            if(chStat == null && "currentExtension".equals(property)){
              logger.log (Level.FINE,"Chanel state is null hence falling back using scp method");
              Extension extNew = (Extension)propertyChangeEvent.getNewValue();
              appData = extNew.getAppData();
              logger.log (Level.FINE,"appData::{0}" , appData);
              // The application name takes the place of the state, so a "Dial" application is
              // matched in the ringing branch below.
              chStat = extNew.getApplication();
            }

           if( "RING".equals(chStat) ){
               logger.log (Level.FINE,"Call Initiation");
            }
            else if( "RINGING".equals(chStat) || "Dial".equals(chStat) ) {
            //Incoming ringing
                if( dialingchn == null ) {
                    // Ringing with no dialing channel is ignored, but a Dial application without
                    // one continues so its data can name the account.
                    if(!"Dial".equals(chStat)){
                        logger.log (Level.INFO,"dialing channel is null. call initiated from code");
                        return; //No handling for call initiated from code
                    }
                }
                logger.log (Level.FINE,"Inside Ringing.");
                String extName="";
                if(dialingchn != null){
                    ext = dialingchn.getCallerId();
                    extName = getIDFromName(chn, extNumber);
                }else if( appData != ""){
                    Extension extNew = (Extension)propertyChangeEvent.getNewValue();
                    // Dial data is split on "&" and each piece gives the account between the first
                    // '/' and a later '|', or up to the end, cut at the first comma. Example:
                    // "SIP/201,30&SIP/202|x" yields "201" then "202"; the last piece wins.
                    Scanner s = new Scanner(appData).useDelimiter("\\s*&");
                    String sipUser = null;
                    String usrAccount = null;
                    while ( s.hasNext() )
                    {
                        sipUser = s.next();
                        if (sipUser.indexOf('|') > 0)
                        {
                            usrAccount = sipUser.substring(sipUser.indexOf('/')+1, sipUser.indexOf('|'));
                        }
                        else
                        {
                            usrAccount = sipUser.substring(sipUser.indexOf('/')+1);
                        }
                        if(usrAccount!= null){
                            String []sAccount =  usrAccount.split(",");
                            if(sAccount.length > 1){
                                usrAccount = sAccount[0];
                            }
                        }

                        // Each piece also resets extNumber to the extension the channel moved to.
                        extNumber = extNew.getExtension();
                    }
                    extName = usrAccount;

                }
                logger.log(Level.FINE,"extName:{0}", extName);
                // The ringing branch only logs; no listener method is called for it.
                logger.log (Level.FINE,"callReceived({0}, {1}({2}), ", new Object[]{ext.getNumber(), extName, extName});
            }
            else if( "UP".equals( chStat ) ){
                //Call was answered
                AsteriskChannel linkedChannel = chn.getLinkedChannel();
                // An answer is reported only when both a linked and a dialed channel exist;
                // callPickedUp receives this channel's caller number and the dialed channel's
                // caller number.
                if(linkedChannel != null){
                    ext = linkedChannel.getCallerId();
                    if( dialedchn != null ){
                        String dateOfCreation = getUniqueDateOfCreation(chn.getDateOfCreation(), dialedchn.getDateOfCreation());
                        String toNumber = ext.getNumber();
                        // toNumber is taken from the linked channel name for the log line only.
                        toNumber = getIDFromName(linkedChannel, toNumber);
                        logger.log (Level.INFO,"callConnected({0}, {1}, {2})", new Object[]{extNumber,toNumber,dateOfCreation});
                        String receiverNumber = null;
                        if( dialedchn != null ){
                            CallerId ext1 = dialedchn.getCallerId();
                            String ext1Number = ext1.getNumber();
                            receiverNumber = ext1Number;
                        }
                        telephonyListener.callPickedUp(extNumber, receiverNumber);
                    }
                }
            }else if( "HUNGUP".equals( chStat ) ){
                // Either neighbouring channel is enough to take this path, but the hang-up is
                // reported only when a dialed channel exists.
                if((dialingchn != null) | (dialedchn != null)){
                    if( dialingchn != null ){
                        ext = dialingchn.getCallerId();
                    }else{
                        ext = dialedchn.getCallerId();
                    }
                    if( dialedchn != null ){
                            String toNumber = ext.getNumber();
                            // The number from the caller id is replaced by the peer part of the
                            // dialed channel's name when they differ, so ring group members report
                            // the member that rang.
                            toNumber = getIDFromName(dialedchn, toNumber);
                            String dateOfCreation = getUniqueDateOfCreation(chn.getDateOfCreation(), dialedchn.getDateOfCreation());
                            CallDetailRecord cdr = chn.getCallDetailRecord();
                            // Both stay 0 without a call detail record or when reading it fails;
                            // only billablesec is logged.
                            int billablesec=0;
                            int callduration=0;
                            if(cdr != null){
                                try{
                                    billablesec = cdr.getBillableSeconds();
                                    callduration = cdr.getDuration();
                                }catch(Exception e){
                                    logger.log(Level.FINE,"Error in getting Billable Second & Call Duration.");
                                    e.printStackTrace();
                                }
                            }
                            logger.log (Level.INFO,"callEnded({0}, {1}, {2}, {3})", new Object[]{extNumber,toNumber,dateOfCreation,billablesec});
                            telephonyListener.callHungUp(extNumber,toNumber);
                    }
                } else if( extNumber != null ){
                    logger.log (Level.FINE,"callEnding ({0})", extNumber );
                    Hashtable callerNumToCallIdMap = telephonyListener.callerNumToCallIdMap();
                    Long callNumKey = null;
                    try {
                        callNumKey = new Long(extNumber);
                    } catch (NumberFormatException nfe) {
                        logger.log(Level.FINE, "Caller number is not numeric: {0}", extNumber);
                    }
                    Long callId = callNumKey != null ? (Long)callerNumToCallIdMap.get(callNumKey) : null;
                    CallerDetails cd = TelephonyListenerImpl.getInstance().getCallDetails(extNumber);
                    if(callNumKey != null){
                        callerNumToCallIdMap.remove(callNumKey);
                    }
                    
                    if(cd != null){
                             // Reported only when TelephonyListenerImpl still holds details for
                             // this number, with the stored caller number first.
                             telephonyListener.callHungUp(cd.getCallerNumberStr(), extNumber);
                    }
                }
                else
                {
                    logger.log (Level.INFO ,"dialing & dialed channels are null. Hungup for call originated from code by the owner before the receiver accepts");
                }
            }else if( "BUSY".equals( chStat ) ){
                logger.log (Level.INFO ," BUSYYYYYYYYYYYYYYYYYY ########");
            }
            else
            {
                logger.log ( Level.FINEST,"{0} - USELESS STATE ... Simply omit ...", chStat);
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Picks the later of the two creation times, or the first when they are equal, and formats it
     * in GMT; any exception, such as a null date, yields the empty string.
     */
    private String getUniqueDateOfCreation(Date dateOfCreation1, Date dateOfCreation2)
    {
        String doc = "";
        try
        {
            if (dateOfCreation1.compareTo(dateOfCreation2) < 0)
            {
                doc = convertDateFormatAndToGMT(dateOfCreation2);
            }
            else
            {
                doc = convertDateFormatAndToGMT(dateOfCreation1);
            }
            logger.log(Level.FINE, "Selected Date Of Creation = {0}", doc);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return doc;
    }

    /**
      * Converts the given date to GMT and formats it as yyyy-MM-dd hh:mm:ss a.
      */
    public String convertDateFormatAndToGMT(Date dateOfCreation)
    {
        String destFormat="yyyy-MM-dd hh:mm:ss a";
        try {
            // convertToGMT returns a date whose wall-clock fields in the default zone equal the
            // GMT time, so formatting it here without a zone prints GMT. Example: 15:00 in
            // UTC+05:30 becomes "… 09:30:00 AM". A failure returns null.
            dateOfCreation = convertToGMT(dateOfCreation, "yyyy-MM-dd hh:mm:ss a");
            SimpleDateFormat destDateformat=new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
            String srcDateStr=destDateformat.format(dateOfCreation);
            return srcDateStr;
        } catch (Exception e) {
            logger.log(Level.FINE, "Error in converting TimeZone to GMT & date format. Error={0}", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
      * Method to convert system time to GMT
      */
    public static Date convertToGMT(Date fromDate, String stdDateTimeFormat) throws Exception
    {
        // The JVM default zone is used, so fromCal gets the same wall-clock fields in that zone
        // and therefore the same instant as fromDate.
        TimeZone fromTZObj   = TimeZone.getDefault();
        // Formatting in this zone at 468 produces the GMT wall-clock text that the unzoned parse
        // at 471 reads back.
        TimeZone toTZObj     = TimeZone.getTimeZone("GMT"); //No i18n
        Calendar             cal = Calendar.getInstance();
        cal.setTime(fromDate);
        // fromCal represents the same instant as fromDate, because it is built from fromDate's
        // fields in the same default zone.
        Calendar fromCal = new GregorianCalendar(fromTZObj);
        //Setting local time to fromCal
        fromCal.set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),cal.get(Calendar.SECOND));
        Calendar toCal   = new GregorianCalendar(toTZObj);
        //Setting local time to toCal
        toCal.setTimeInMillis(fromCal.getTimeInMillis());
        Date dd = toCal.getTime();
        // Locale.US fixes the AM/PM marker so the parse below can read it back; the format keeps
        // only whole seconds, so milliseconds are lost in this round trip.
        SimpleDateFormat format = new SimpleDateFormat(stdDateTimeFormat, Locale.US);
        format.setTimeZone(toTZObj);
        String ff = format.format(dd);
        SimpleDateFormat formatter=new SimpleDateFormat(stdDateTimeFormat, Locale.US);
        // This formatter has no zone set, so the GMT text is read as default-zone time, shifting
        // the instant by the zone offset.
        long longff=(formatter.parse(ff)).getTime();
        java.sql.Timestamp retDate=new java.sql.Timestamp(longff);
        return retDate;
    }

    /**
     * For a name like "SIP/202-0000001a" the part before the first "-" is split on "/" to give
     * "202", which replaces extNumber when it differs. A name without "/" or a null name throws
     * inside the try, so extNumber is returned unchanged.
     */
    private String getIDFromName(AsteriskChannel chn, String extNumber){
        logger.log(Level.FINE,"ToNo={0}",extNumber);
        try{
            //Ringing group handling
            String[] name1 = chn.getName().split("-");// No i18n
            String[] name2 = name1[0].split("/");// No i18n
            if( !name2[1].equals(extNumber) ){
                extNumber = name2[1];
                logger.log (Level.FINE,"Ring group call. changed ToNo={0}", extNumber);
            }
        }catch(Exception e){
            logger.log(Level.FINE,"Could not get id from name for ring group handling");
        }
        return extNumber;
    }

    private String patternResolver(String text)
    {
        return( text.substring(text.indexOf("/")+1, text.indexOf("-")));
    }

    /**
     * Handles only DialEvents; the destination channel name is reduced to its peer part as in
     * getIDFromName, so "SIP/202-00000b1" becomes "202". A null destination ends in the catch
     * below.
     */
    public void onManagerEvent(ManagerEvent event) {

        try
        {
            if( ( Object )event instanceof DialEvent ) {
                logger.log (Level.FINE,"Event is an instance of DialEvent....{0}", event );
                DialEvent dEvent = ( DialEvent )((Object) event);
                String fromNum = dEvent.getCallerIdNum();
                String toNum = dEvent.getDestination();
                String[] name1 = toNum.split("-");// No i18n
                String[] name2 = name1[0].split("/");// No i18n
                toNum = name2[1];
                if(fromNum != null && toNum != null) {
                    // An incoming call is announced only if TelephonyListenerImpl holds no details
                    // for that destination yet, so a second DialEvent to the same number is not
                    // reported twice.
                    if(TelephonyListenerImpl.getInstance().getCallDetails(toNum) == null){
                        telephonyListener.incomingCall(fromNum, toNum);
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
