/*
 * Defines string constants for knowledge-base solutions: lowercase snake_case keys such as
 * "title", "owner" and "no_of_hits", and a small set of capitalized approval status values. The
 * class has no methods, so code that needs one of these strings reads the matching static field
 * instead of repeating the literal.
 */
package com.calvodex.servicedesk.kbase.util;

/**
 * Every field is public static final, so each value is a compile-time constant that callers may
 * inline into their own code.
 */
public class SolutionConstants {
	/**
	 * These key strings are all lowercase with underscores, so a lookup with any other spelling or
	 * casing will not match them.
	 */
	public static final String ID = "id";
	public static final String TITLE = "title";
	public static final String TOPIC = "topic";
	public static final String TYPE = "type";
	public static final String KEYWORDS = "keywords";
	public static final String SHORT_DESCRIPTION = "short_description";
	public static final String DESCRIPTION = "description";
	public static final String OWNER = "owner";
	public static final String NOTIFICATION_TEMPLATES = "notification_templates";
	public static final String HAS_ATTACHMENTS = "has_attachments";
	public static final String ATTACHMENTS = "attachments";
	public static final String APPROVAL_STATUS = "approval_status";
	public static final String IS_PUBLIC = "is_public";
	public static final String EXPIRY_DATE = "expiry_date";
	public static final String LAST_UPDATED_BY = "last_updated_by";
	public static final String LAST_UPDATED_TIME = "last_updated_time";
	public static final String CREATED_TIME = "created_time";
	public static final String CREATED_BY = "created_by";
	public static final String NO_OF_HITS = "no_of_hits";
	public static final String HAS_USER_GROUP = "has_user_group";
	/**
	 * The approval status values use a different form from the keys: "UnApproved" has a capital A
	 * in the middle and "Approval Pending" contains a space, so comparisons must match these
	 * strings exactly.
	 */
	public static final String APPROVED = "Approved";
	public static final String UNAPPROVED = "UnApproved";
	public static final String REJECTED = "Rejected";
	public static final String EXPIRED = "Expired";
	public static final String APPROVAL_PENDING = "Approval Pending";
	public static final String LIKES = "likes";
	public static final String DISLIKES = "dislikes";
	public static final String PUBLIC_COMMENT_COUNT = "public_comment_count";
	public static final String PRIVATE_COMMENT_COUNT = "total_comment_count";
	public static final String COMMENT_ISENABLED = "comment_isenabled";
	public static final String RELATION_ID = "relationid";
	public static final String USER_GROUP_MAPPING = "user_group_mapping";
	public static final String OPERATION_COMMENT = "operation_comment";
	public static final String ADVANCED_SEARCH_FILTER = "advanced_search_filter";
	public static final String LIST_VIEW_FILTER = "list_view_filter";
	public static final String REVIEW_DATE = "review_date";
	public static final String PROBLEM_RESOLUTION ="problem_resolution";
	public static final String DELETED_TIME = "deleted_time";
	public static final String ISDELETED = "isdeleted";
	/**
	 * These key strings follow the same lowercase form as the solution keys above.
	 */
	public static final String NAME="name";
	public static final String SOLUTION_COUNT="solution_count";
	public static final String PARENT="parent";
	public static final String APPROVER="approver";
}
