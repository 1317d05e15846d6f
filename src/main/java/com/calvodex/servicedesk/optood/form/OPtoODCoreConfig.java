package com.calvodex.servicedesk.optood.form;

/**
 * Core settings of the migration to the cloud.
 */
public class OPtoODCoreConfig {
}
