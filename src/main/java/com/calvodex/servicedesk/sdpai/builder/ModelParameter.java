package com.calvodex.servicedesk.sdpai.builder;

/**
 * Parameters of an AI model to create or update.
 */
public class ModelParameter {
}
