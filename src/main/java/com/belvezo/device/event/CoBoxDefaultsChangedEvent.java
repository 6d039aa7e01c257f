package com.belvezo.device.event;

import com.belvezo.device.CoBox;

/**
 * An event to signal that the defaults of a CoBox device have changed.
 */
public class CoBoxDefaultsChangedEvent extends CoBoxEvent {

    /**
     * Carries only the source device; the new values are read from it.
     */
    public CoBoxDefaultsChangedEvent(CoBox source) {
        super(source);
    }
}
