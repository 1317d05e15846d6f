package com.adventnet.servicedesk.util;

/**
 * The bridge that lets other modules reach the service desk's own checks without depending on
 * its classes; created by name ({@code com.adventnet.servicedesk.utils.AeSdpBridgeImpl}).
 */
public interface AeSdpBridgeInterface {

    /** Whether an SMS gateway is configured for notifications. */
    Boolean isSMSGatewayConfigured() throws Exception;

    /** Whether the record of the entity exists and allows the operation. */
    boolean isValidEntity(String entity, Long targetRecordID, String operation) throws Exception;

    /** Whether the user may "view" or "edit" the notifications of the module's (path token's) record. */
    boolean hasNotificationAuthorization(String operation, Long userId, String module, String nonLoginKey, Long moduleId) throws Exception;
}
