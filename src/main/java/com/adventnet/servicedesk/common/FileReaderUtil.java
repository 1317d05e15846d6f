package com.adventnet.servicedesk.common;

import java.io.File;
import org.json.JSONObject;


public class FileReaderUtil {
public File getFile(String p0) throws Exception { return null; }
public JSONObject getFileAsJsonObject(String p0) throws Exception { return null; }
}
