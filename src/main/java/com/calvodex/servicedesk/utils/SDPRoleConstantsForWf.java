package com.calvodex.servicedesk.utils;

/**
 * Role constants for the workflow pages; SDPConstantsForWf extends it so that its implementors see
 * both sets unqualified. None of its members are used yet.
 */
public interface SDPRoleConstantsForWf {
}
