/* Stand-in for outside code that no registry serves: com.calvodex.zrmeinteg.recorder.DataRecorder. */
package com.calvodex.zrmeinteg.recorder;

/** DataRecorder. */
public class DataRecorder {
}
