/* Stand-in for outside code that no registry serves: com.zlabs.ziabb.Bot. */
package com.zlabs.ziabb;

/** Bot. */
public class Bot {
}
