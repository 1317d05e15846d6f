/* Stand-in for the vendor's request-security framework (com.adventnet.iam.security), which no registry serves. */
package com.adventnet.iam.security;

import java.io.File;

import javax.servlet.http.Part;

/**
 * A file uploaded with a multipart request: the part, its file name, the copy on disk and the
 * error met while taking it, if any.
 */
public class UploadedFileItem {

    private final Part part;
    private final String fileName;
    private final File uploadedFile;
    private final IAMSecurityException exception;

    public UploadedFileItem(Part part, String fileName, File uploadedFile, IAMSecurityException exception) {
        this.part = part;
        this.fileName = fileName;
        this.uploadedFile = uploadedFile;
        this.exception = exception;
    }

    public Part getDiskFileItem() {
        return part;
    }

    public String getFileName() {
        return fileName;
    }

    public File getUploadedFile() {
        return uploadedFile;
    }

    public IAMSecurityException getException() {
        return exception;
    }
}
