package com.belvezo.device.event;

import com.belvezo.device.CoBox;

/**
 * An event to signal that the sample phase has been completed.
 */
public class CoBoxSampleCompleteResponseEvent extends CoBoxEvent {
    
    /**
     * Carries only the source device that finished the sample phase.
     */
    public CoBoxSampleCompleteResponseEvent(CoBox source) {
        super(source);
    }
}
