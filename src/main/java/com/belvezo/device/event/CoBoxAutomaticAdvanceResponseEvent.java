package com.belvezo.device.event;

import com.belvezo.device.CoBox;

/**
 * An event that signals that a timed event has automatically
 * advanced to the next timed event.
 */
public class CoBoxAutomaticAdvanceResponseEvent extends CoBoxEvent {
    
    ProportionAirTimedEvent timedEvent;
    
    /**
     * Stores the timed event as passed, without a null check or copy, for getTimedEvent to return.
     */
    public CoBoxAutomaticAdvanceResponseEvent(CoBox source, ProportionAirTimedEvent timedEvent) {
        super(source);
        this.timedEvent = timedEvent;
    }
    
    public ProportionAirTimedEvent getTimedEvent() {
        return this.timedEvent;
    }

}
