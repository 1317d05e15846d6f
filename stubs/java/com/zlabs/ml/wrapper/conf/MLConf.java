/* Stand-in for outside code that no registry serves: com.zlabs.ml.wrapper.conf.MLConf. */
package com.zlabs.ml.wrapper.conf;

/** MLConf. */
public class MLConf {
}
