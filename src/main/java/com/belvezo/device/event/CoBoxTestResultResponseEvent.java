package com.belvezo.device.event;

import com.belvezo.device.CoBox;

/**
 * An event that returns the result of a leak test.
 */
public class CoBoxTestResultResponseEvent extends CoBoxEvent {
    
    private final double pressure;
    private final boolean leak;
    private final int time;
    
    /**
     * All fields are final, so a result cannot change after listeners receive it.
     */
    public CoBoxTestResultResponseEvent(CoBox source, double pressure, boolean leak, int time) {
        super(source);
        
        this.pressure = pressure;
        this.leak = leak;
        this.time = time;
    }
    
    /** Get the pressure recorded at the time of the test. */
    public double getPressure() {
        return this.pressure;
    }
    
    /**
     * Returns the leak flag as given; no threshold is applied to the pressure here.
     */
    public boolean getLeak() {
        return this.leak;
    }
    
    public int getTime() {
        return this.time;
    }
}
