/*
 * Holds the state of one mail-fetching schedule run: a deadline set when the bean is created,
 * configuration flags that choose whether EWS or Graph mail is processed as MIME, the fetcher
 * connection with a loggable summary of its properties, the processed message ids and the current
 * incoming mail. It also counts how often each failing mail has been skipped, so a mail is retried
 * a limited number of times before the caller stops skipping it. Connection properties are filled
 * only through setConnectionMap. The skip-map methods need skip mail to be enabled, because the
 * map is assigned only in that case.
 */
package com.calvodex.servicedesk.mail.core;

import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.servicedesk.mail.core.fetcher.MailFetcher;
import com.calvodex.servicedesk.mail.fetcher.FetcherConnectionMap;
import com.calvodex.servicedesk.mailutils.graph.GraphUtil;
import com.microsoft.graph.requests.GraphServiceClient;

import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.URLName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import microsoft.exchange.webservices.data.core.ExchangeService;

import okhttp3.Request;

public class MailScheduleBean {

    /**
     * Each instance gets its own logger reference for this class name.
     */
    private Logger logger = Logger.getLogger(MailScheduleBean.class.getName());

    private FetcherConnectionMap connectionMap = null;

    private ArrayList<String> processedMessageIds = new ArrayList<>();

    private IncomingMail incomingMail = null;

    private HashMap<String, String> connectionProperties = new HashMap<>();

    private boolean processEWSUsingMime = false;

    private boolean processGraphUsingMime = false;

    /**
     * Absolute wall-clock deadline in epoch milliseconds, fixed once in the constructor.
     */
    private final long scheduleTimeLimit;
    
    private boolean isSkipMailEnabled = false;

    /**
     * Message id mapped to how many times that mail has been skipped; assigned only when SKIP_MAIL
     * is enabled.
     */
    private HashMap<String,Integer> skipMap;

    public   MailScheduleBean(){
        initDBProps();
        // The limit is 25 * 60 * 1000 = 1,500,000 ms, so the run times out 25 minutes after
        // construction.
        scheduleTimeLimit = System.currentTimeMillis() + 25*60*1000L;
    }
    
    public boolean isScheduleTimedOut(){
        return System.currentTimeMillis() > scheduleTimeLimit;
    }

    private void initDBProps(){
        processEWSUsingMime = Boolean.parseBoolean(MailUtilities.getInstance().getMailConfigValue("EMAIL_PROCESSING", "PROCESS_EWS_USING_MIME"));
        isSkipMailEnabled = Boolean.parseBoolean(MailUtilities.getInstance().getMailConfigValue("EMAIL_PROCESSING", "SKIP_MAIL"));
        if(isSkipMailEnabled){
            skipMap = MailFetcher.getSkipMailMap();
        }
        try {
            // The configured value is a comma-separated list, and MIME processing is enabled only
            // when one entry exactly equals the current Graph endpoint; for example, "a,b" with
            // endpoint "b" gives true.
            processGraphUsingMime = Arrays.asList(MailUtilities.getInstance().getApplicationSpecificMailConfigValue("EMAIL_PROCESSING", "GRAPH_DOMAIN_BASED_PROCESSING").split(",")).contains(GraphUtil.getGraphMap(true).get("GRAPHENDPOINT"));
        }catch (Exception e){
            logger.log(Level.INFO,"Error while determining if the graph can be processed using MIME so setting the default value false. Mails will be fetched using Graph API");
            e.printStackTrace();
            processGraphUsingMime = false;
        }
        logger.log(Level.INFO,"Initializing mailfetchingschedule params : processEWSUsingMime = {0}, skipMailEnabled = {1} ", new Object[] {processEWSUsingMime,isSkipMailEnabled});
    }

    public boolean isSkipMailEnabled(){
        return isSkipMailEnabled;
    }

    /**
     * The server name is matched case-insensitively; any type other than ews or graph is never
     * processed as MIME.
     */
    public boolean canProcessUsingMime(String mailServer){
        if(mailServer.equalsIgnoreCase("ews")){
            return processEWSUsingMime;
        }else if(mailServer.equalsIgnoreCase("graph")){
            return processGraphUsingMime;
        }else{
            return false;
        }
    }

    public FetcherConnectionMap getConnectionMap(){
        return  connectionMap;
    }

    public void setConnectionMap(FetcherConnectionMap connectionMap){
        this.connectionMap = connectionMap;
        // Setting the map also records its connection details, which getConnectionProperties then
        // returns.
        populateConnectionProperties();
    }

    public ArrayList<String> getProcessedMessageIds(){
        return processedMessageIds;
    }

    public void addToProcessedMessageIds(String messageId){
        processedMessageIds.add(messageId);
    }
    public void setIncomingMail(IncomingMail incomingMailBean){
        this.incomingMail = incomingMailBean;
    }
    public IncomingMail getIncomingMail(){
        return  incomingMail;
    }

    /**
     * Server names are compared exactly here, unlike in canProcessUsingMime. Entries are added to
     * the existing map and never cleared, so keys from an earlier connection map remain.
     */
    private void populateConnectionProperties(){
        String mailserver = connectionMap.getMailServer();
        if(mailserver != null) {
            connectionProperties.put("mailserver", mailserver);
            if ("javamail".equals(mailserver)) {
                Session session = connectionMap.getSessionObject();
                Properties properties = session.getProperties();
                // For javamail, every session property is copied as a string before host and
                // protocol are added, so a session property with either name is overwritten.
                properties.forEach((key, value) -> connectionProperties.put(key.toString(), value.toString()));
                Store store = connectionMap.getStoreObject();
                URLName urlName = store.getURLName();
                connectionProperties.put("host", urlName.getHost());
                connectionProperties.put("protocol", urlName.getProtocol());
            } else if ("ews".equals(mailserver)) {
                ExchangeService exchangeService = connectionMap.getExchangeServiceObject();
                connectionProperties.put("Connection URL", exchangeService.getUrl().toString());
            } else if ("graph".equals(mailserver)) {
                GraphServiceClient<Request> graphServiceClient = connectionMap.getGraphClientObject();
                connectionProperties.put("Graph Endpoint", graphServiceClient.getServiceRoot());
            }
        }
    }

    public HashMap<String,String> getConnectionProperties(){
        return connectionProperties;
    }

    public HashMap<String,Integer> getSkipMap(){
        return skipMap;
    }

    public boolean isSkippedMail(String messageId){
        return skipMap.containsKey(messageId);
    }

    public boolean isSkipMapThresholdReached(){
        // True only when there are exactly ten entries.
        return skipMap.size() == 10;
    }

    /**
     * Returns true while the mail should still be skipped for a later retry. The first failure
     * stores 1, the second stores 2, and the third computes 3 > 2, drops the entry and returns
     * false, so the caller handles the mail some other way.
     */
    public boolean skipThisMail(String messageID){
        int threshold = 0;
        if(this.isSkippedMail(messageID)){
            threshold = skipMap.get(messageID);
            threshold = threshold + 1;
            if(threshold > 2 ){
                logger.log(Level.SEVERE, "__errormail__ : Mail skip threshold {0} is reached, Moving the mail to Error Folder or stopping the mailfetching schedule", threshold);
                skipMap.remove(messageID);
                return false;
            }
            skipMap.put(messageID, threshold);
            logger.log(Level.INFO, "__errormail__ : Mail is already processed {0} times but, it doesn't reached the SKIP_THRESHOLD. Hence skipping it to process again.", threshold);
        } else {
            skipMap.put(messageID, 1);
            logger.log(Level.INFO, "__errormail__ : Error Mail is encountered for the first time. Skipping it to process again");
        }
        return true;
    }

    public void removeSkippedMail(String messageId){
        if(isSkippedMail(messageId)){
            // The count logged is the value returned by remove, which is the number of skips made
            // before the mail succeeded.
            logger.log(Level.INFO, "Removing the previously skipped mail with message-id \"{0}\" after {1} skips.",new Object[]{messageId, skipMap.remove(messageId)});
        }
    }

    /**
     * Drops every skip entry whose message id does not appear anywhere in the given summary text,
     * using a plain substring check. Removal goes through the iterator so the map is not changed
     * behind the loop.
     */
    public void clearSkipMapEntries(String summaryOfProcessedMails) {
        StringBuilder clearingEntries = new StringBuilder();
        Iterator<Map.Entry<String, Integer>> iterator = skipMap.entrySet().iterator();
        Map.Entry<String, Integer> iterMap;
        while (iterator.hasNext()) {
            iterMap = iterator.next();
            if (!summaryOfProcessedMails.contains(iterMap.getKey())) {
                clearingEntries.append(iterMap.getKey()).append("(").append(iterMap.getValue()).append("), ");
                iterator.remove();
            }
        }
        String totalEntries = clearingEntries.toString();
        // A log line is written only when at least one entry was dropped.
        if (!totalEntries.isEmpty()) {
            logger.log(Level.INFO, "__errormail__ : Clearing Skipped Mails processed (n) times that is not present in the current schedule.  : " + clearingEntries);
        }
    }

    public String getSummaryOfSkippedMails(){
        StringBuilder sb= new StringBuilder();
        // Checking the flag first means the map is not read when skip mail is disabled; the result
        // is an empty string when there is nothing to report. Entries are numbered from 1 in the
        // map's iteration order.
        if(isSkipMailEnabled && !skipMap.isEmpty()){
            sb.append("\n__errormail__ : Mails Skipped in this Schedule");
            int index = 0;
            for(String key : skipMap.keySet()){
                sb.append("\n ").append(++index).append(" . ").append(key).append(" : ").append(skipMap.get(key)).append(" times");
            }
        }
        return sb.toString();
    }
    
}
