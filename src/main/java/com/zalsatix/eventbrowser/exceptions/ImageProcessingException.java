package com.zalsatix.eventbrowser.exceptions;

/**
 * Thrown when a picked or captured image cannot be read, decoded or prepared for upload.
 */
public class ImageProcessingException extends Exception {

    public ImageProcessingException(String message) {
        super(message);
    }
}
