package com.adventnet.servicedesk.utils;



public class CurrencyUtil {
public String getBaseCurrencySymbol() { return null; }
}
