/*
 * Resolves a convenience-operation name taken from a request URL into one of the constants here,
 * and checks it against the kind of entity operation being performed. Each constant holds its URL
 * segment, an optional JSON key, and its own override of isSupportedEntityOperation naming the
 * ADD, UPDATE, DELETE or GET operations it accepts. A static map from URL segment to constant is
 * built once when the enum is initialised. getOperation looks names up in that map, rewriting the
 * questions segment to QUESTION_ALLOWED_VALUES for option-style parameters. A null result means
 * the name is unknown or not allowed for that operation.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.calvodex.sdpod.v3api.EntityOperation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum WOConvenienceOperations {

    /**
     * The only constant that accepts four entity operations, and one of two that also set a JSON
     * key; here the key differs from the URL segment.
     */
    LINK_REQUESTS("link_requests", "linked_request") {
        @Override
        public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
            return (entityOperation == EntityOperation.ADD || entityOperation == EntityOperation.UPDATE || entityOperation == EntityOperation.DELETE || entityOperation == EntityOperation.GET);
        }
    },
    MERGE_REQUESTS("merge_requests") {
        @Override
        public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
            return entityOperation == EntityOperation.UPDATE;
        }
    },
    RESOLUTIONS("resolutions") {
        @Override
        public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
            return (entityOperation == EntityOperation.ADD || entityOperation == EntityOperation.GET);
        }
    },
    CLOSE("close") {
        @Override
        public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
            return (entityOperation == EntityOperation.UPDATE);
        }
    },
    CANCEL("cancel") {
        @Override
        public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
            return (entityOperation == EntityOperation.UPDATE);
        }
    },
    REQUEST_FOR_CANCEL("request_for_cancel") {
        @Override
        public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
            return (entityOperation == EntityOperation.UPDATE);
        }
    },
    REVOKE_CANCEL_REQUESTED("revoke_cancel_requested") {
        @Override
        public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
            return (entityOperation == EntityOperation.UPDATE);
        }
    },
    REOPEN("reopen") {
        @Override
        public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
            return (entityOperation == EntityOperation.UPDATE);
        }
    },
    ASSIGN("assign") {
        @Override
        public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
            return (entityOperation == EntityOperation.UPDATE);
        }
    },
    PICKUP("pickup") {
        @Override
        public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
            return (entityOperation == EntityOperation.UPDATE);
        }
    },
    MARK_FCR("mark_fcr") {
        @Override
        public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
            return (entityOperation == EntityOperation.UPDATE);
        }
    },
    UNMARK_FCR("unmark_fcr") {
        @Override
        public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
            return (entityOperation == EntityOperation.UPDATE);
        }
    },
    STATUS_MANDATORY_FIELDS("status_mandatory_fields", "status_mandatory_fields") {
        @Override
        public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
            return (entityOperation == EntityOperation.GET);
        }
    },
    GET_CONNECTED_STATUSES("get_connected_statuses") {
        @Override
        public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
            return (entityOperation == EntityOperation.GET);
        }
    },
    /**
     * Lookup goes by URL segment, not by constant name, so the segment users resolves to this
     * constant.
     */
    GET_USER("users") {
        @Override
        public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
            return (entityOperation == EntityOperation.GET);
        }
    },
    GET_CONV_USER("notifications") {
        @Override
        public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
            return (entityOperation == EntityOperation.GET);
        }
    },
    GET_TRANSITIONS("get_transitions") {
        @Override
        public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
            return (entityOperation == EntityOperation.GET);
        }
    },
    EXECUTE_TRANSITION("execute_transition") {
        @Override
        public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
            return entityOperation == EntityOperation.UPDATE;
        }
    },
    GET_SLA_ESCALATIONS("get_sla_escalations") {
        @Override
        public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
            return (entityOperation == EntityOperation.GET);
        }
    },
    /**
     * Rejects every entity operation, so a lookup that lands on this constant by name always
     * returns null; the questions segment only resolves when getOperation rewrites it to
     * QUESTION_ALLOWED_VALUES.
     */
    QUESTIONS("questions") {
        @Override
        public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
            return false;
        }
    },
    /**
     * Has its own segment in the lookup map, so it can be reached directly by name as well as
     * through the questions rewrite.
     */
    QUESTION_ALLOWED_VALUES("question_allowed_values") {
        @Override
        public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
            return entityOperation == EntityOperation.GET;
        }
    },
    MOVE("move") {
        @Override
        public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
            return entityOperation == EntityOperation.UPDATE;
        }
    },
    NEWFORM("newform") {
        @Override
        public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
            return entityOperation == EntityOperation.GET;
        }
    },
    TAG("tag") {
        @Override
        public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
            return entityOperation == EntityOperation.UPDATE;
        }
    },
    ASSOCIATE_CHECKLISTS("associate_checklists") {
        @Override
        public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
            return entityOperation == EntityOperation.ADD;
        }
    },
    SUBMIT_FOR_APPROVAL("submit_for_approval") {
        @Override
        public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
            return entityOperation == EntityOperation.ADD;
        }
    },
    GET_APPROVAL_NOTIFICATION_CONTENT("get_approval_notification_content") {
        @Override
        public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
            return entityOperation == EntityOperation.GET;
        }
    },
    CONVERSATIONS("conversations") {
        @Override
        public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
            return entityOperation == EntityOperation.GET;
        }
    },
    REPLY_TEMPLATES("reply_templates") {
        @Override
        public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
            return entityOperation == EntityOperation.GET;
        }
    },
    NOTIFICATION_TEMPLATES("notification_templates") {
        @Override
        public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
            return entityOperation == EntityOperation.GET;
        }
    },
    SEND_FOR_REVIEW("send_for_review"){

        @Override
        public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
            return entityOperation == EntityOperation.ADD;
        }
    },
    GET_REVIEW_MAIL_CONTENT("get_review_mail_content"){

        @Override
        public boolean isSupportedEntityOperation(EntityOperation entityOperation) {
            return entityOperation == EntityOperation.GET;
        }
    };
    /**
     * URL segment that serves as the lookup key in REQUEST_OPERATIONS; every constant sets it
     * through one of the two constructors.
     */
    private String urlString = null;

    public String getURLString() {
        return urlString;
    }

    /**
     * Single-argument form used by all constants except LINK_REQUESTS and STATUS_MANDATORY_FIELDS,
     * so jsonKeyString stays null for them.
     */
    WOConvenienceOperations(String urlString) {
        this.urlString = urlString;
    }

    /**
     * Null unless the two-argument constructor was used, so callers of getJSONKeyString must
     * handle null for most constants.
     */
    private String jsonKeyString = null;
    /**
     * Keyed by urlString; all segments are distinct, so each constant appears once and none is
     * overwritten while the map is built.
     */
    private static final Map<String, WOConvenienceOperations> REQUEST_OPERATIONS;

    static {
        // All enum constants are constructed before this static block runs, so values() returns
        // the complete set here; the map is then wrapped unmodifiable so lookups cannot be changed
        // at run time.
        Map<String, WOConvenienceOperations> urlStrToOperationMap = new HashMap<>();
        for (WOConvenienceOperations op : values()) {
            urlStrToOperationMap.put(op.urlString, op);
        }
        REQUEST_OPERATIONS = Collections.unmodifiableMap(urlStrToOperationMap);
    }

    WOConvenienceOperations(String urlString, String jsonKeyString) {
        this.urlString = urlString;
        this.jsonKeyString = jsonKeyString;
    }

    public String getJSONKeyString() {
        return jsonKeyString;
    }

    /**
     * Each constant supplies its own body, and the result decides whether getOperation returns the
     * constant or null.
     */
    public abstract boolean isSupportedEntityOperation(EntityOperation entityOperation);

    /**
     * Example: (questions, 7,options, GET) matches the pattern and returns
     * QUESTION_ALLOWED_VALUES; (questions, 7, GET) finds QUESTIONS, which rejects GET, so the
     * result is null; (close, anything, UPDATE) returns CLOSE, while (close, anything, GET)
     * returns null.
     */
    public static WOConvenienceOperations getOperation(String operationName, String operationParam, EntityOperation entityOperation) {
        WOConvenienceOperations reqConvenienceOp = null;
        // String.matches must cover the whole string, so 12,options and 12,options,3 qualify but
        // options or 12,options,x do not; operationParam is only read when the name is questions,
        // and a null param then throws NullPointerException.
        if ((QUESTIONS.getURLString().equals(operationName) && (operationParam.matches("\\d+,options") || operationParam.matches("\\d+,options,\\d+")))) {
            reqConvenienceOp = QUESTION_ALLOWED_VALUES;
        } else {
            // A null or unknown operationName gets null from the map, which falls through to the
            // null return below.
            reqConvenienceOp = REQUEST_OPERATIONS.get(operationName);
        }
        // The rewritten QUESTION_ALLOWED_VALUES is also checked here, so the rewrite only succeeds
        // for GET.
        if (reqConvenienceOp != null && reqConvenienceOp.isSupportedEntityOperation(entityOperation)) {
            return reqConvenienceOp;
        }
        return null;
    }
}
