/* Stand-in for outside code that no registry serves: com.adventnet.mfw.bean.BeanUtil. */
package com.adventnet.mfw.bean;

/** BeanUtil. */
public class BeanUtil {
}
