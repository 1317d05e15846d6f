package com.calvodex.servicedesk.purchase.repository;

/**
 * Reads purchases and their approvals.
 */
public class PurchaseRepository {
}
