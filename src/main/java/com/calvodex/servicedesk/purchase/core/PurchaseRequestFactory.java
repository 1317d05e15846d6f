package com.calvodex.servicedesk.purchase.core;

/**
 * Purchase request operations.
 */
public class PurchaseRequestFactory {
}
