package com.zalsatix.eventbrowser.page.dynamicsquare;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The five classes of device properties a dynamic square variant can be aimed at, each with the
 * values it supports. RESOLUTION lists the densities from lowest to highest.
 */
public enum DiscriminatorClasses {
    OS(SupportedTypes.ANDROID),
    ORIENTATION(SupportedTypes.LANDSCAPE, SupportedTypes.PORTRAIT),
    DEVICE_TYPE(SupportedTypes.TABLET, SupportedTypes.PHONE),
    RESOLUTION(SupportedTypes.LDPI, SupportedTypes.MDPI, SupportedTypes.HDPI, SupportedTypes.XHDPI,
            SupportedTypes.XXHDPI, SupportedTypes.XXXHDPI),
    MEMORY(SupportedTypes.LOW_MEMORY, SupportedTypes.HIGH_MEMORY);

    private final List<SupportedTypes> supportedTypes;

    DiscriminatorClasses(SupportedTypes... types) {
        this.supportedTypes = Collections.unmodifiableList(Arrays.asList(types));
    }

    /**
     * Returns the values of this class, in their natural order.
     */
    public List<SupportedTypes> getSupportedTypes() {
        return supportedTypes;
    }

    /**
     * A value of a discriminator class, written in the manifest as its lower-case name.
     */
    public enum SupportedTypes {
        ANDROID, LANDSCAPE, PORTRAIT, TABLET, PHONE, LDPI, MDPI, HDPI, XHDPI, XXHDPI, XXXHDPI,
        LOW_MEMORY, HIGH_MEMORY;

        /**
         * Returns the name used in manifests, e.g. "xhdpi" or "low_memory".
         */
        public String getType() {
            return name().toLowerCase(java.util.Locale.US);
        }
    }
}
