/*
 * Resolves relative paths against SDDataManager's root directory and reads whole files as UTF-8
 * JSON.
 */
package com.adventnet.servicedesk.common;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * Reads files of the installation: a path relative to the root directory, or absolute.
 */
public class FileReaderUtil {

    public File getFile(String path) {
        File file = new File(path);
        // An absolute path is used unchanged.
        return file.isAbsolute() ? file : new File(SDDataManager.getInstance().getRootDir(), path);
    }

    /** The file's content as JSON. */
    public JSONObject getFileAsJsonObject(String path) throws Exception {
        // Reads the whole file into memory. A missing file throws NoSuchFileException, and invalid
        // JSON throws JSONException.
        return new JSONObject(new String(Files.readAllBytes(getFile(path).toPath()), StandardCharsets.UTF_8));
    }
}
