package com.calvodex.servicedesk.purchase.repository;

/**
 * Reads purchase requests.
 */
public class PurchaseRequestRepository {
}
