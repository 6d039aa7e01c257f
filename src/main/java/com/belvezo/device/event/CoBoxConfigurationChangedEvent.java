package com.belvezo.device.event;

import com.belvezo.device.CoBox;

/**
 * An event to signal that the configuration of a CoBox device has changed.
 */
public class CoBoxConfigurationChangedEvent extends CoBoxEvent {
    
    /**
     * Carries only the source device, with no details of what changed.
     */
    public CoBoxConfigurationChangedEvent(CoBox source) {
        super(source);
    }
}
