package com.belvezo.device.event;

import com.belvezo.device.CoBox;

/**
 * An event that contains the timed event details returned from a GetEvent command.
 */
public class CoBoxGetEventResponseEvent extends CoBoxEvent {
    
    ProportionAirTimedEvent timedEvent;
    
    /**
     * Holds the timed event reference as given, without copying or validating it.
     */
    public CoBoxGetEventResponseEvent(CoBox source, ProportionAirTimedEvent timedEvent) {
        super(source);
        this.timedEvent = timedEvent;
    }
    
    public ProportionAirTimedEvent getTimedEvent() {
        return this.timedEvent;
    }

}
