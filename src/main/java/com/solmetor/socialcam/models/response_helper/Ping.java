/*
 * Pairs an Event with a PingConfiguration behind getters; nothing here assigns either field.
 */
package com.solmetor.socialcam.models.response_helper;

import com.solmetor.socialcam.models.Event;
import com.solmetor.socialcam.models.PingConfiguration;

public class Ping {

    private Event event;
    private PingConfiguration configuration;

    public Event getEvent() {
        return event;
    }

    public PingConfiguration getConfiguration() {
        return configuration;
    }
}
