/*
 * Gives each thread its own HashMap. A get before any set, or after remove, returns a fresh empty
 * map.
 */
package com.calvodex.servicedesk.utils;

import java.util.HashMap;

public final class SDPThreadLocal{
    private static ThreadLocal threadLocal =
            new ThreadLocal(){
                public HashMap initialValue(){ return new HashMap();}
            };
     public static void set(HashMap map){
        threadLocal.set(map);
    }

    public static HashMap get(){
        return (HashMap) threadLocal.get();
    }

    public static void remove(){
        threadLocal.remove();
    }
}
