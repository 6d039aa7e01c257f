package com.belvezo.device.event;

/**
 * An event listener interface for the CoBox device. When a device generates
 * an event the listeners are notified.
 */
public interface CoBoxEventListener{
    /**
     * Implementers must define all twelve callbacks, one per event type; callbacks they do not
     * need still require empty bodies.
     */
    public void deviceDiscovered (CoBoxDiscoveredEvent evt);
    public void deviceAddressChanged (CoBoxAddressChangeEvent evt);
    public void deviceConfigurationReceived (CoBoxConfigurationReceivedEvent evt);
    public void deviceConfigurationChanged (CoBoxConfigurationChangedEvent evt);
    public void automaticAdvanceResponse (CoBoxAutomaticAdvanceResponseEvent evt);
    /**
     * This is a callback for a GetEvent command response, not a getter.
     */
    public void getEventResponse (CoBoxGetEventResponseEvent evt);
    public void deviceCommunicationStateChanged (CoBoxCommunicationStateChangedEvent evt);
    public void deviceStatusUpdate (CoBoxDeviceStatusUpdateEvent evt);
    public void sampleCompleteEventResponse (CoBoxSampleCompleteResponseEvent evt);
    public void testResultEventResponse (CoBoxTestResultResponseEvent evt);
    public void profileCompleteEventResponse (CoBoxProfileCompleteResponseEvent evt);
    public void deviceDefaultsChanged (CoBoxDefaultsChangedEvent evt);
}
