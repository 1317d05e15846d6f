/*
 * Holds per-message state while one incoming mail is handled as a request. Construction reads the
 * email-parser setting through MailAPI, checks the mail's subject for the parser string, then
 * removes the "reopenprediction" entry from SDPThreadLocal. The remaining public fields are filled
 * in by callers. Each call to addInAddedRequestList records a request and conversation id pair
 * both on this object and in the mail's avScanDetails map.
 */
package com.calvodex.servicedesk.mail.bean;

import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.mailutils.FetcherException;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.utils.SDPThreadLocal;

import java.util.ArrayList;
import java.util.HashMap;

public class RequestMail {

    //RequestMail related db properties
    public boolean emailParserEnabled;
    public boolean subjectContainsParserString;

    public boolean isThreaded; //boolean to check whether the mail is threaded with any request
    public boolean restrictNewRequest; //boolean to check whether the request creation is restricted for the mail
    public boolean isSystemRequester;
    public Long parentId; //parent id for threaded mail
    public ArrayList<Long> queueList;
    public DataObject parentDO;
    /**
     * Starts empty rather than null, and addInAddedRequestList only appends to it.
     */
    public ArrayList<HashMap<String,Long>> addedRequestList = new ArrayList<>(); // represents list of added request and conversation ids
    public MailThreadedReason threadedReason; // represents the threaded reason for the request
    
    /**
     * Stays null until a caller assigns it.
     */
    public String contentBasedReopenStatus = null;	// represents the content based reopen status name of the incoming mail
    
    /**
     * These two keys name the entries in each added-request map. They are also written as the
     * moduleId and subModuleId values in avScanDetails.
     */
    public static final String REQUESTID = "requestId";
    public static final String CONVERSATIONID = "conversationId";
    /**
     * The settings are read first; if reading them throws a FetcherException, the thread-local
     * prediction is not cleared.
     */
    public RequestMail(IncomingMail incomingMail)throws FetcherException{
        initProperties(incomingMail);
		clearZiaPrediction();
    }

    /**
     * Both MailAPI calls sit in one try block. Any exception from either call is rethrown as a
     * FetcherException that keeps the original as its cause.
     */
    private void initProperties(IncomingMail incomingMail) throws FetcherException {
        try{
            emailParserEnabled = MailAPI.getInstance().emailParserEnabled();
            subjectContainsParserString = MailAPI.getInstance().isSubjectContainsString(incomingMail.subject); //check for presence of parser string in subject of incoming mail
        }catch(Exception ex){
            throw new FetcherException("Exception occurred while initializing DB properties in RequestMail object",ex);
        }
    }
    
    /**
     * A null requestId records nothing. A null conversationId still records the request, but that
     * map has no CONVERSATIONID key.
     */
    public void addInAddedRequestList(Long requestId, Long conversationId, IncomingMail incomingMail) {
    	if(requestId != null) {
	    	HashMap<String, Long> addedRequestMap = new HashMap<>();
	    	addedRequestMap.put(REQUESTID, requestId);
	    	if(conversationId != null) {
	    		addedRequestMap.put(CONVERSATIONID, conversationId);
	    	}
	    	this.addedRequestList.add(addedRequestMap);
			ArrayList<HashMap<String, Long>> addedEntityData = (ArrayList<HashMap<String, Long>>) incomingMail.avScanDetails.get("addedEntityData");
			
			// Only the first recorded request creates the list and writes the descriptive entries.
			// For example, calls with (10, 20) and then (11, null) produce two maps,
			// {requestId=10, conversationId=20} and {requestId=11}, and the metadata is written
			// once.
			if(addedEntityData == null) {
				addedEntityData = new ArrayList<>(1);
				incomingMail.avScanDetails.put("addedEntityData", addedEntityData);
				// These two entries store the key names "requestId" and "conversationId", not id
				// values.
				incomingMail.avScanDetails.put("moduleId", REQUESTID);
				incomingMail.avScanDetails.put("subModuleId", CONVERSATIONID);
				incomingMail.avScanDetails.put("module", "Request");
				incomingMail.avScanDetails.put("moduleI18nKey", "sdp.attachment.strip.notify.requestid");
				incomingMail.avScanDetails.put("subModuleI18nKey", "sdp.attachment.strip.notify.conversationid");
				incomingMail.avScanDetails.put("notifType", "reply");
				incomingMail.avScanDetails.put("descKey", "sdp.attachment.av.scan.strip.notify.content");
			}
			
			// The same map instance goes into both lists, so changing it later shows up in both.
			addedEntityData.add(addedRequestMap);
    	}    	
	}

	private void clearZiaPrediction() {
		HashMap threadLocalMap = SDPThreadLocal.get();
		// The entry is removed only when a thread-local map exists and is not empty.
		if (threadLocalMap != null && threadLocalMap.size() > 0) {
			threadLocalMap.remove("reopenprediction");
		}
	}
	
	//Setters and Getters
	private String content = null;
	public void setHTMLContent(String content) {
		this.content=content;
	}

	public String getHTMLContent() {
		return this.content;
	}
	
	private ArrayList<Long> attachmentDetails = null;
	public void setAttachmentDetails(ArrayList<Long> attachmentDetails) {
		this.attachmentDetails=attachmentDetails;
	}

	public ArrayList<Long> getAttachmentDetails() {
		return this.attachmentDetails;
	}
	
	/**
	 * Starts as false, but the setter accepts null, so the getter can return null.
	 */
	private Boolean canIncludeAttachmentsForProcessing = false;
	public void setCanIncludeAttachmentsForProcessing(Boolean canIncludeAttachmentsForProcessing) {
		this.canIncludeAttachmentsForProcessing=canIncludeAttachmentsForProcessing;
	}

	public Boolean getCanIncludeAttachmentsForProcessing() {
		return this.canIncludeAttachmentsForProcessing;
	}
	
	private Boolean canIncludeInlineImgsForProcessing = false;
	public void setCanIncludeInlineImgsForProcessing(Boolean canIncludeInlineImgsForProcessing) {
		this.canIncludeInlineImgsForProcessing=canIncludeInlineImgsForProcessing;
	}

	public Boolean getCanIncludeInlineImgsForProcessing() {
		return this.canIncludeInlineImgsForProcessing;
	}
}
