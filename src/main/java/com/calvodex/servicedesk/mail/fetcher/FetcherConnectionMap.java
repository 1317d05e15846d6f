/*
 * Carries the state of one mail server connection between the steps of a fetch. One step sets the
 * server kind, the connection objects for that kind, the folders, the counts and the results of
 * connecting, and later steps read them back. The class holds no logic, and every getter returns
 * the stored object itself, including the mutable properties map.
 */
package com.calvodex.servicedesk.mail.fetcher;

import com.microsoft.graph.requests.GraphServiceClient;
import jakarta.mail.Session;
import jakarta.mail.Store;
import java.util.HashMap;
import microsoft.exchange.webservices.data.core.ExchangeService;
import okhttp3.Request;

/**
 * An open connection to the incoming mail server for one fetch: which server kind (javamail, ews, graph),
 * the connection objects of that kind, its inbox (default folder) and error folder, how many mails wait,
 * and the results of connecting to the inbox and to the error folder (1 means connected).
 */
public class FetcherConnectionMap
{
    private String mailServer;
    /**
     * sessionObject and storeObject are jakarta.mail types, exchangeServiceObject is an EWS
     * service and graphClientObject a Graph client: one pair or client per server kind in
     * mailServer.
     */
    private Session sessionObject;
    private Store storeObject;
    private ExchangeService exchangeServiceObject;
    private GraphServiceClient<Request> graphClientObject;
    /**
     * Held as Object, so the same field can take each kind's folder type; a reader must know
     * mailServer before casting.
     */
    private Object defaultFolder;
    private Object errorFolder;
    private boolean imapConnection;
    /**
     * The counts are plain longs and read as 0 until a step sets them.
     */
    private long pendingCount;
    private long errorMailsCount;
    /**
     * Starts at 0, so a map whose connection was never tried reads as not connected; unlike
     * errorConnectionResult it is a boxed Integer.
     */
    private Integer connectionResult = Integer.valueOf(0);
    /**
     * A primitive long, so it also defaults to 0.
     */
    private long errorConnectionResult;
    /**
     * Starts as an empty map. The getter returns this same map, so entries a caller puts in are
     * seen by every later reader, and the setter replaces the map outright.
     */
    private HashMap<String, Object> commonMailProperties = new HashMap<>();

    public String getMailServer()
    {
        return mailServer;
    }

    public void setMailServer(String mailServer)
    {
        this.mailServer = mailServer;
    }

    public Session getSessionObject()
    {
        return sessionObject;
    }

    public void setSessionObject(Session sessionObject)
    {
        this.sessionObject = sessionObject;
    }

    public Store getStoreObject()
    {
        return storeObject;
    }

    public void setStoreObject(Store storeObject)
    {
        this.storeObject = storeObject;
    }

    public ExchangeService getExchangeServiceObject()
    {
        return exchangeServiceObject;
    }

    public void setExchangeServiceObject(ExchangeService exchangeServiceObject)
    {
        this.exchangeServiceObject = exchangeServiceObject;
    }

    public GraphServiceClient<Request> getGraphClientObject()
    {
        return graphClientObject;
    }

    public void setGraphClientObject(GraphServiceClient<Request> graphClientObject)
    {
        this.graphClientObject = graphClientObject;
    }

    public Object getDefaultFolder()
    {
        return defaultFolder;
    }

    public void setDefaultFolder(Object defaultFolder)
    {
        this.defaultFolder = defaultFolder;
    }

    public Object getErrorFolder()
    {
        return errorFolder;
    }

    public void setErrorFolder(Object errorFolder)
    {
        this.errorFolder = errorFolder;
    }

    public boolean isImapConnection()
    {
        return imapConnection;
    }

    public void setImapConnection(boolean imapConnection)
    {
        this.imapConnection = imapConnection;
    }

    public long getPendingCount()
    {
        return pendingCount;
    }

    public void setPendingCount(long pendingCount)
    {
        this.pendingCount = pendingCount;
    }

    public long getErrorMailsCount()
    {
        return errorMailsCount;
    }

    public void setErrorMailsCount(long errorMailsCount)
    {
        this.errorMailsCount = errorMailsCount;
    }

    public Integer getConnectionResult()
    {
        return connectionResult;
    }

    public void setConnectionResult(Integer connectionResult)
    {
        this.connectionResult = connectionResult;
    }

    public long getErrorConnectionResult()
    {
        return errorConnectionResult;
    }

    public void setErrorConnectionResult(long errorConnectionResult)
    {
        this.errorConnectionResult = errorConnectionResult;
    }

    public HashMap<String, Object> getCommonMailProperties()
    {
        return commonMailProperties;
    }

    public void setCommonMailProperties(HashMap<String, Object> commonMailProperties)
    {
        this.commonMailProperties = commonMailProperties;
    }
}
