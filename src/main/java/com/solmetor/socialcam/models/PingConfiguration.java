/*
 * Holds a version number and a string-to-string property map; nothing here sets properties, so
 * getProperties may return null.
 */
package com.solmetor.socialcam.models;

import java.util.Map;

public class PingConfiguration {
    private int version;
    private Map<String, String> properties;

    public int getVersion() {
        return version;
    }

    public Map<String, String> getProperties() {
        return properties;
    }
}
