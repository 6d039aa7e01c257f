/*
 * Checked exception that carries the ProportionAirTimedEvent it concerns, so a handler can read
 * that event back through getTimedEvent.
 */
package com.belvezo.exception;

import com.belvezo.device.event.ProportionAirTimedEvent;

public class InvalidTimedEventException extends Exception{
    private ProportionAirTimedEvent timedEvent;
    /**
     * Leaves the exception message null, but the event is still available.
     */
    public InvalidTimedEventException(ProportionAirTimedEvent timedEvent) {
        this.timedEvent = timedEvent;
    }

    public InvalidTimedEventException(ProportionAirTimedEvent timedEvent, String message) {
        super(message);
        this.timedEvent = timedEvent;
    }

    public ProportionAirTimedEvent getTimedEvent() {
        return timedEvent;
    }
}
