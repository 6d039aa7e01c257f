package com.belvezo.device.event;

import com.belvezo.device.CoBox;

/**
 * An event to signal that the profile has been completed.
 */
public class CoBoxProfileCompleteResponseEvent extends CoBoxEvent {
    
    /**
     * Carries only the source device that finished the profile.
     */
    public CoBoxProfileCompleteResponseEvent(CoBox source) {
        super(source);
    }
}
