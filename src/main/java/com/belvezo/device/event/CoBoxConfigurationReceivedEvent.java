package com.belvezo.device.event;

import com.belvezo.device.CoBox;

/**
 * An event to signal that the configuration data from a CoBox has been received.
 */
public class CoBoxConfigurationReceivedEvent extends CoBoxEvent {
    
    /**
     * Carries only the source device; the received configuration data is not attached.
     */
    public CoBoxConfigurationReceivedEvent(CoBox source) {
        super(source);
    }
}
