/*
 * Implements every callback of CoBoxEventListener with an empty body. A test subclasses it,
 * usually anonymously, and overrides only the events it records, so events of every other kind are
 * dropped. The tests in CoBoxJobsTest register such subclasses with CoBox.addEventListener.
 */
package com.belvezo;

import com.belvezo.device.event.CoBoxAddressChangeEvent;
import com.belvezo.device.event.CoBoxAutomaticAdvanceResponseEvent;
import com.belvezo.device.event.CoBoxCommunicationStateChangedEvent;
import com.belvezo.device.event.CoBoxConfigurationChangedEvent;
import com.belvezo.device.event.CoBoxConfigurationReceivedEvent;
import com.belvezo.device.event.CoBoxDefaultsChangedEvent;
import com.belvezo.device.event.CoBoxDeviceStatusUpdateEvent;
import com.belvezo.device.event.CoBoxDiscoveredEvent;
import com.belvezo.device.event.CoBoxEventListener;
import com.belvezo.device.event.CoBoxGetEventResponseEvent;
import com.belvezo.device.event.CoBoxProfileCompleteResponseEvent;
import com.belvezo.device.event.CoBoxSampleCompleteResponseEvent;
import com.belvezo.device.event.CoBoxTestResultResponseEvent;

/** Test helper: a listener whose callbacks do nothing until a test overrides them. */
public class CoBoxEventAdapter implements CoBoxEventListener {
    /**
     * The twelve bodies are empty by design, so a subclass that overrides none of them ignores
     * every event it is sent.
     */
    public void deviceDiscovered(CoBoxDiscoveredEvent evt) { }
    public void deviceAddressChanged(CoBoxAddressChangeEvent evt) { }
    public void deviceConfigurationReceived(CoBoxConfigurationReceivedEvent evt) { }
    public void deviceConfigurationChanged(CoBoxConfigurationChangedEvent evt) { }
    public void automaticAdvanceResponse(CoBoxAutomaticAdvanceResponseEvent evt) { }
    public void getEventResponse(CoBoxGetEventResponseEvent evt) { }
    public void deviceCommunicationStateChanged(CoBoxCommunicationStateChangedEvent evt) { }
    public void deviceStatusUpdate(CoBoxDeviceStatusUpdateEvent evt) { }
    public void sampleCompleteEventResponse(CoBoxSampleCompleteResponseEvent evt) { }
    public void testResultEventResponse(CoBoxTestResultResponseEvent evt) { }
    public void profileCompleteEventResponse(CoBoxProfileCompleteResponseEvent evt) { }
    public void deviceDefaultsChanged(CoBoxDefaultsChangedEvent evt) { }
}
