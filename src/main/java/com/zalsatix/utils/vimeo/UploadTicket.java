package com.zalsatix.utils.vimeo;

import java.io.Serializable;

/**
 * A video upload ticket as the server hands it out: the link that the file is streamed to and the
 * payload that completes the upload once every byte has arrived.
 */
public class UploadTicket implements Serializable {

    private String uploadLink;
    private String completePayload;

    public UploadTicket() {
    }

    public UploadTicket(String uploadLink, String completePayload) {
        this.uploadLink = uploadLink;
        this.completePayload = completePayload;
    }

    /**
     * The address that the video file is sent to and whose received size is polled.
     */
    public String getUploadLink() {
        return uploadLink;
    }

    /**
     * What is sent to complete the upload once the whole file has arrived.
     */
    public String getCompletePayload() {
        return completePayload;
    }
}
