package com.belvezo.device.event;

import com.belvezo.device.CoBox;

/**
 * An event that provides the current status of a device.
 */
public class CoBoxDeviceStatusUpdateEvent extends CoBoxEvent  {
    
    /**
     * Final, so the status cannot be replaced after the event is created; it is not null-checked.
     */
    private final CoBox.DeviceStatus deviceStatus;
    
    public CoBoxDeviceStatusUpdateEvent(CoBox source, CoBox.DeviceStatus deviceStatus) {
        super(source);
        this.deviceStatus = deviceStatus;
    }
    
    public CoBox.DeviceStatus getDeviceStatus() {
        return this.deviceStatus;
    }
}
