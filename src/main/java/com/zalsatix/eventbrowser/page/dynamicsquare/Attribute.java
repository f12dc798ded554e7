package com.zalsatix.eventbrowser.page.dynamicsquare;

import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

/**
 * One variant listed in a dynamic square's manifest: its content type, the device classes it is
 * meant for (e.g. "android", "portrait", "xhdpi"), its content and the score DynamicHelperMethods
 * gives it for this device.
 */
public class Attribute {

    private String type;
    private Set<String> discriminator;
    private JsonObject content;
    private transient double score;

    /**
     * Returns the content type name, matched by DynamicTypes.getEnumFromType.
     */
    public String getType() {
        return type;
    }

    /**
     * Returns the device classes this variant targets; never null.
     */
    public Set<String> getDiscriminator() {
        if (discriminator == null) {
            discriminator = new HashSet<>();
        }
        return discriminator;
    }

    /**
     * Returns what the variant shows: a GifContent or an ImageWithTextContent, as JSON.
     */
    public JsonObject getContent() {
        return content;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }
}
