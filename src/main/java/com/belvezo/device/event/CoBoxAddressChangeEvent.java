package com.belvezo.device.event;

import com.belvezo.device.CoBox;

/**
 * An event generated when the address of a CoBox is changed.
 */
public class CoBoxAddressChangeEvent extends CoBoxEvent {
    /**
     * Carries no data beyond the source device, which getDevice returns.
     */
    public CoBoxAddressChangeEvent(CoBox source) {
        super(source);
    }    
}
