/* Stand-in for the vendor's list-view framework (com.adventnet.client), which no registry serves. */
package com.adventnet.client.util;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;

/**
 * Looks up the shared services of the view framework.
 */
public class LookUpUtil {

    /** The "Persistence" bean. */
    public static Persistence getPersistence() throws Exception {
        return (Persistence) BeanUtil.lookup("Persistence");
    }
}
