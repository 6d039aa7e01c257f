package com.belvezo.device.event;

import com.belvezo.device.CoBox;

/**
 * An event that signals that the communication pipe for a device has changed
 * its state (open to closed or closed to open).
 */
public class CoBoxCommunicationStateChangedEvent extends CoBoxEvent {
    
    /**
     * Carries only the source device; the new open or closed state is not part of the event.
     */
    public CoBoxCommunicationStateChangedEvent(CoBox source) {
        super(source);
    }
}
