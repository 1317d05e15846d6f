package com.calvodex.servicedesk.purchase.core;

/**
 * Purchase operations of one kind (PurchaseRequest or PurchaseOrder).
 */
public class PurchaseFactory {
}
