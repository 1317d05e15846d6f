/*
 * Gives the base currency symbol by asking ServiceDeskUtil for the default currency; it holds no
 * state.
 */
package com.adventnet.servicedesk.utils;

/**
 * The currency that costs are shown in.
 */
public class CurrencyUtil {

    /** The symbol of the base currency (GlobalConfig Currency/Symbol, "$" when unset). */
    public String getBaseCurrencySymbol() {
        return ServiceDeskUtil.getInstance().getDefaultCurrency();
    }
}
