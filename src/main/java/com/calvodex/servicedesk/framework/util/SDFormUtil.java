package com.calvodex.servicedesk.framework.util;

public class SDFormUtil
{
}
