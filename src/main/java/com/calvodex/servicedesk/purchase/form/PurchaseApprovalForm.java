package com.calvodex.servicedesk.purchase.form;

/**
 * An approval action on a purchase.
 */
public class PurchaseApprovalForm {
}
