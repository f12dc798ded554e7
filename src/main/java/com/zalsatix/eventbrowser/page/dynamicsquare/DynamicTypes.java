package com.zalsatix.eventbrowser.page.dynamicsquare;

/**
 * Content types a dynamic square can show: an animated gif (GifContent) or an image with a text
 * over it (ImageWithTextContent).
 */
public enum DynamicTypes {
    GIF("gif"),
    IMAGE_WITH_TEXT("imageWithText");

    private final String type;

    DynamicTypes(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the type with the given manifest name, or null for an unknown or null name.
     */
    public static DynamicTypes getEnumFromType(String type) {
        for (DynamicTypes value : values()) {
            if (value.type.equalsIgnoreCase(type)) {
                return value;
            }
        }
        return null;
    }
}
