/*
 * Handles the REPLY_REQUEST and ADD_CONVERSATION operations on a request whose id is the first URL
 * token. The body arrives as a string and is parsed as a JSON "details" element or an XML
 * "Details" element, depending on format. The request id is then stored under woID and the
 * properties are passed to SDPAPIRequestUtil. JSON calls return a JSON response string, while
 * other formats get a success result element wrapped in an operation element and converted to a
 * document. Any other operation name goes to the API-exception helper. Errors that are not
 * SDPAPIException are logged and rethrown wrapped in one.
 */
package com.calvodex.servicedesk.sdpapi.request;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.executor.SDPAPIModuleExecutor;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIJSONUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIXMLUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDPAPIRequestExecutor extends SDPAPIModuleExecutor {
    
    private static Logger logger = Logger.getLogger(SDPAPIRequestExecutor.class.getName());
    public SDPAPIRequestExecutor(String operationName, Long technicianID) {
        super(operationName, technicianID);
    }

    @Override
    public Object performOperation(Object inputData, ArrayList<String> urlTokenList, String format) throws SDPAPIException, Exception 
    {
        Object detailResponse = null;
        
        try
        {
            logger.log(Level.FINEST, "operationName:: {0}", operationName);

            String inputXML = null;
            // Non-string input leaves inputXML null, and that null is what the JSON or XML parser
            // then receives.
            if (inputData instanceof String) {
                inputXML = (String) inputData;
            }

            String requestID;
            
            // When any token is present, the id is validated for every operation, including
            // unsupported ones, before the operation name is examined.
            if( urlTokenList.size() > 0 )
            {
                requestID = urlTokenList.get(0);
                SDPAPIRequestUtil.getInstance().validateRequest(requestID);
            }
            
            if( operationName.equals("REPLY_REQUEST") )
            {
                // If the token count check fails, the method returns null with no status and no
                // exception.
                if( isURLTokenCountValid( urlTokenList, 1 ) )
                {
                    requestID = urlTokenList.get(0);
                    // Replies need the ModifyRequests role; without it the logAndThrowAPIException
                    // helper is called, and if that returns the method ends with detailResponse,
                    // which stays null.
                    if( ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests") )
                    {   
                        String returnXmlString = null;
                        // The format comparison ignores case and is null-guarded, so a null or any
                        // non-"json" format takes the XML path below.
                        if( format != null && format.equalsIgnoreCase("json") )
                        {
                            Properties detailsProp = SDPAPIJSONUtil.getInstance().getElementAsProperties(inputXML, "details");
                            // Properties.setProperty replaces any existing value, so the id from
                            // the URL always wins over a woID supplied in the body.
                            detailsProp.setProperty("woID", requestID);
                            SDPAPIRequestUtil.getInstance().replyRequest(detailsProp);
                            returnXmlString = SDPAPIJSONUtil.getInstance().getJSONResponse(requestID, "repli", "Request");
                            return returnXmlString;
                        }
                        Properties detailsProp = SDPAPIXMLUtil.getInstance().getElementAsProperties(SDPAPIUtil.getInstance().getXMLDoc(inputXML), "Details");
                        detailsProp.setProperty("woID", requestID);

                        SDPAPIRequestUtil.getInstance().replyRequest(detailsProp);

                        // The XML success result carries status code 200 and is built for the
                        // calling technician.
                        String resultElement = SDPAPIXMLUtil.getInstance().getResultElement("Success", "Request replied succesfully.", 200, technicianID);
                        returnXmlString = SDPAPIUtil.getInstance().wrapOperationElement(resultElement, operationName);
                        return convertToDocument(returnXmlString);
                    }
                    else
                    {
                        SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Technician does not have permissions to reply the request - ");
                    }
                }
                else
                {
                    return null;
                }
            }
            else if( operationName.equals("ADD_CONVERSATION") )
            {
                // Conversations check the token list against a count of 2, unlike replies, which
                // check against 1; the request id is still the first token.
                if( isURLTokenCountValid( urlTokenList, 2 ) )
                {
                    requestID = urlTokenList.get(0);
                    
                    // Callers for whom isTechnician is true are refused; only other users reach
                    // the add path.
                    if( HdServiceDeskUtil.getInstance().isTechnician() )
                    {
                        SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "User does not have permissions to add conversation to the request ");
                    }
                    else
                    {
                        String returnXmlString = null;
                        if( format != null && format.equalsIgnoreCase("json") )
                        {
                            Properties detailsProp = SDPAPIJSONUtil.getInstance().getElementAsProperties(inputXML, "details");
                            detailsProp.setProperty("woID", requestID);
                            SDPAPIRequestUtil.getInstance().addConversation(detailsProp);
                            returnXmlString = SDPAPIJSONUtil.getInstance().getJSONResponse(requestID, "conversation add", "Request");
                            return returnXmlString;
                        }
                        Properties detailsProp = SDPAPIXMLUtil.getInstance().getElementAsProperties(SDPAPIUtil.getInstance().getXMLDoc(inputXML), "Details");
                        detailsProp.setProperty("woID", requestID);

                        SDPAPIRequestUtil.getInstance().addConversation(detailsProp);

                        String resultElement = SDPAPIXMLUtil.getInstance().getResultElement("Success", "Request conversation added succesfully.", 200, technicianID);
                        returnXmlString = SDPAPIUtil.getInstance().wrapOperationElement(resultElement, operationName);
                        return convertToDocument(returnXmlString);
                    }
                }
                else
                {
                    return null;
                }
            }
            else
            {
                // Every operation name other than the two above ends here.
                SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "This operation is not supported.");
            }
        }
        catch(SDPAPIException sdpex)
        {
            // Caught first so an SDPAPIException, including one from the helpers above, keeps its
            // own message instead of being wrapped by the generic handler.
            throw sdpex;
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Error when performing {0}", operationName);
            e.printStackTrace();
            // Only the original message is carried over; the wrapped exception is not attached as
            // a cause.
            throw new SDPAPIException("Error when performing this operation - " + e.getMessage() );
        }
        // Reached only when no branch returned or threw, so the result is null.
        return detailResponse;
    }
}
