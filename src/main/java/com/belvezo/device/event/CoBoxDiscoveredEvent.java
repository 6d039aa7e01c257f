package com.belvezo.device.event;

import com.belvezo.device.CoBox;

/**
 * An event generated when a CoBox is discovered on the communication pipe.
 */
public class CoBoxDiscoveredEvent extends CoBoxEvent {
    /**
     * Carries only the newly discovered device as its source.
     */
    public CoBoxDiscoveredEvent(CoBox source) {
        super(source);
    }
}
