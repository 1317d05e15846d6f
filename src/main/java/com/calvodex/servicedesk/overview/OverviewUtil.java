package com.calvodex.servicedesk.overview;

/**
 * Product overview page data.
 */
public class OverviewUtil {
}
