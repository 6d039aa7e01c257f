/*
 * Tests device discovery, Add Device, the status heartbeat and CoBox's commands. The devices are
 * processes started by StandIn, each on its own loopback address, plus one ScriptedDevice that
 * injects connection faults. Listeners are added with CoBox.addEventListener and never removed, so
 * they stay registered for later tests. Where that matters, a listener checks the device or
 * address it cares about. Events arrive on other threads, so results land in CopyOnWriteArrayList
 * or atomic counters and are waited for with StandIn.await.
 */
package com.belvezo.device;

import com.belvezo.CoBoxEventAdapter;
import com.belvezo.ScriptedDevice;
import com.belvezo.StandIn;
import com.belvezo.device.event.CoBoxAddressChangeEvent;
import com.belvezo.device.event.CoBoxAutomaticAdvanceResponseEvent;
import com.belvezo.device.event.CoBoxCommunicationStateChangedEvent;
import com.belvezo.device.event.ProportionAirTimedEvent;
import com.belvezo.gui.DeviceStatusBarJPanel;

import java.awt.Component;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Discovery, Add Device, the status poll and CoBox's own calls, against the stand-in device.
 */
class CoBoxJobsTest {

    @Test
    void scanDiscoversDeviceAndFollowsItsNewAddress() throws Exception {
        // Records states and addresses in arrival order, so their relative indexes show the order
        // of events.
        List<Object> seen = new CopyOnWriteArrayList<>();
        CoBox.addEventListener(new CoBoxEventAdapter() {
            @Override
            public void deviceCommunicationStateChanged(CoBoxCommunicationStateChangedEvent evt) {
                seen.add(evt.getDevice().getState());
            }

            @Override
            public void deviceAddressChanged(CoBoxAddressChangeEvent evt) {
                seen.add(evt.getDevice().getInetAddress());
            }
        });
        StandIn.start("127.0.0.2", "P3v1", "--mac", "0A0B0C0D0E0F");
        // Points the scan at the process just started; discovery then finds it by the MAC given
        // with --mac.
        System.setProperty("cobox.scan.address", "127.0.0.2");
        StandIn.await(() -> CoBox.getDevice(0x0A0B0C0D0E0FL) != null, "discovery");
        CoBox device = StandIn.communicating(CoBox.getDevice(0x0A0B0C0D0E0FL));
        // The model P3v1 reports product ID X6.
        assertEquals("X6", device.getProductID());
        assertEquals(CoBox.Model.P3v1, device.getModel());
        // CONFIGURING must be recorded before COMMUNICATING.
        assertTrue(seen.indexOf(CoBox.CommunicationState.CONFIGURING) < seen.indexOf(CoBox.CommunicationState.COMMUNICATING));

        // The same MAC answering from another address moves the known device.
        InetAddress moved = StandIn.start("127.0.0.12", "P3v1", "--mac", "0A0B0C0D0E0F");
        System.setProperty("cobox.scan.address", "127.0.0.12");
        // Waits for the address-change event that carries the new address.
        StandIn.await(() -> seen.contains(moved), "address change");
        assertEquals(moved, device.getInetAddress());
        // The MAC lookup still returns the same object, so the device was moved, not added a
        // second time.
        assertEquals(device, CoBox.getDevice(0x0A0B0C0D0E0FL));
    }

    @Test
    void addedDeviceConnectsAndStatusBarFollowsHeartbeat() throws Exception {
        CoBox device = StandIn.added(StandIn.start("127.0.0.3", "TEv2"));
        // A device added by address learns its MAC from the configuration port.
        assertEquals(0x02007F000003L, device.getMACAddress());
        // A process started with model TEv2 is reported as P2v2.
        assertEquals(CoBox.Model.P2v2, device.getModel());

        DeviceStatusBarJPanel bar = new DeviceStatusBarJPanel();
        bar.setDevice(device);
        // The first two labels show the product ID and the model.
        assertEquals(List.of("X6", "P2v2"), labels(bar).subList(0, 2));
        device.manualMode();
        // The mode label changes only after the next heartbeat, so the test waits instead of
        // asserting at once.
        StandIn.await(() -> "Manual Mode".equals(labels(bar).get(2)), "Manual Mode from the heartbeat");
        device.automaticMode();
        // In automatic mode the third label's text is null.
        StandIn.await(() -> labels(bar).get(2) == null, "status cleared");
    }

    /**
     * Collects only JLabel texts, in component order, so index 2 means the third label even if
     * other components come before it.
     */
    private static List<String> labels(DeviceStatusBarJPanel bar) {
        List<String> texts = new ArrayList<>();
        for (Component component : bar.getComponents()) {
            if (component instanceof JLabel) {
                texts.add(((JLabel) component).getText());
            }
        }
        return texts;
    }

    @Test
    void jumpToEventAndRunDriveTheDevice() throws Exception {
        CoBox device = StandIn.added(StandIn.start("127.0.0.13", "TEv2"));
        List<Integer> advances = new CopyOnWriteArrayList<>();
        CoBox.addEventListener(new CoBoxEventAdapter() {
            @Override
            public void automaticAdvanceResponse(CoBoxAutomaticAdvanceResponseEvent evt) {
                if (evt.getDevice() == device) {
                    advances.add(evt.getTimedEvent().getNumber());
                }
            }
        });
        ArrayList<ProportionAirTimedEvent> events = new ArrayList<>();
        for (int n = 1; n <= 3; ++n) {
            // Pressures are 10.0 * n, so events 1 to 3 get 10.0, 20.0 and 30.0.
            events.add(new ProportionAirTimedEvent(n, 300, 10.0 * n, 0, false, false, false, true, false));
        }
        device.setTimedEvents(events);
        device.manualMode();
        assertEquals(3, device.getNumberOfEvents());
        // Cleared so that only advances after the jump are counted.
        advances.clear();
        device.jumpToEvent(3);
        StandIn.await(() -> advances.contains(3), "event 3 after jec");
        // Event 3's pressure is 10.0 * 3 = 30.0.
        assertEquals(30.0, device.getTimedEvent(3).getPressure());

        device.automaticMode();
        device.pause();
        // pauseActive is read right after pause with no wait, so pause must update the cached
        // status itself.
        assertTrue(((CoBox.P2DeviceStatus) device.getCurrentStatus()).pauseActive);
        advances.clear();
        device.run();
        assertFalse(((CoBox.P2DeviceStatus) device.getCurrentStatus()).pauseActive);
        StandIn.await(() -> !advances.isEmpty(), "the run resumed");
    }

    @Test
    void aDeviceThatDropsOrRefusesItsConnectionIsConnectedAgain() {
        // A preemptive 60 s limit turns a reconnect that hangs into a failure.
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
            InetAddress address = InetAddress.getByName("127.0.0.18");
            AtomicInteger models = new AtomicInteger();
            AtomicInteger polls = new AtomicInteger();
            // A one-element array lets the script reach the ScriptedDevice it is passed into.
            ScriptedDevice[] port = new ScriptedDevice[1];
            port[0] = new ScriptedDevice(address, line -> {
                switch (line) {
                    case "gic":
                        // The first gic closes the connection and the second closes the listening
                        // port before replying. Later requests get a plain reply.
                        int model = models.getAndIncrement();
                        if (model == 0) {
                            return null; // closed before the reply
                        }
                        if (model == 1) {
                            port[0].stopListening(); // the connection that follows is refused
                        }
                        return "gir:P3v1";
                    case "rdc":
                        return "rdr:-1,-1,-1,90,-1,100.0";
                    default:
                        // The first status is followed by a reply that no command waits for.
                        return polls.getAndIncrement() == 0 ? "csr:0,0\nine" : "csr:0,0";
                }
            });
            List<CoBox.CommunicationState> states = new CopyOnWriteArrayList<>();
            CoBox.addEventListener(new CoBoxEventAdapter() {
                @Override
                public void deviceCommunicationStateChanged(CoBoxCommunicationStateChangedEvent evt) {
                    if (evt.getDevice().getInetAddress().equals(address)) {
                        states.add(evt.getDevice().getState());
                    }
                }
            });
            // Built directly with a MAC and product Y1, so CoBox does not read the configuration
            // port that ScriptedDevice lacks.
            CoBox device = new CoBox(address, 0x0A0000000018L, "Y1");
            StandIn.await(() -> states.contains(CoBox.CommunicationState.DISCOVERING), "DISCOVERING after the refused connection");
            // Reopens the port so that the next reconnect attempt succeeds.
            port[0].listen();
            StandIn.communicating(device);
            // A second poll proves that the status kept being answered after the stray line.
            StandIn.await(() -> polls.get() >= 2, "the status polled after the stray reply");
            // csr:0,0 leaves pauseActive false.
            assertFalse(((CoBox.P3DeviceStatus) device.getCurrentStatus()).pauseActive);

            port[0].dropConnections();
            // lastIndexOf above 2 requires a DISCOVERING later than the first three states
            // recorded.
            StandIn.await(() -> states.lastIndexOf(CoBox.CommunicationState.DISCOVERING) > 2, "DISCOVERING after the dropped connection");
            StandIn.communicating(device);
            // The model is learned again from gic after the reconnect.
            assertEquals(CoBox.Model.P3v1, device.getModel());
        });
    }

    @Test
    void setupRecordFieldsKeepTheirNeighbours() throws Exception {
        CoBox device = StandIn.added(StandIn.start("127.0.0.14", "TEv2"));
        CoBox.Channel channel = device.channel[0];
        // The default record holds 9600 baud, 8 data bits and 1 stop bit.
        assertEquals(List.of(9600, 8, 1), List.of(channel.getLineSpeed(), channel.getDataBits(), channel.getStopBits()));
        assertEquals(CoBox.Parity.NO_PARITY, channel.getParity());
        channel.setLineSpeed(115200);
        channel.setDataBits(7);
        channel.setParity(CoBox.Parity.ODD_PARITY);
        channel.setStopBits(2);
        // Each field reads back its own new value, so writing one field leaves its neighbours in
        // the record unchanged.
        assertEquals(List.of(115200, 7, 2), List.of(channel.getLineSpeed(), channel.getDataBits(), channel.getStopBits()));
        assertEquals(CoBox.Parity.ODD_PARITY, channel.getParity());
        assertEquals(CoBox.SerialProtocol.RS232, channel.getSerialProtocol());
        // 14400 is rejected with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> channel.setLineSpeed(14400));

        assertEquals(InetAddress.getByName("255.255.255.0"), device.getSubnetMask());
        device.setSubnetMask(InetAddress.getByName("255.255.0.0"));
        assertEquals(16, device.getSubnetHostBits());

        // DHCP in the stand-in's record; a static address turns the dynamic methods off, which may
        // then be disabled but not enabled.
        assertTrue(device.dhcpEnabled());
        assertFalse(device.bootpEnabled());
        // Setting a static address turns DHCP off.
        device.setInetAddress(InetAddress.getByName("127.0.0.9"));
        assertFalse(device.dhcpEnabled());
        device.disableDHCP();
        device.disableAutoIP();
        device.disableBOOTP();
        // Once DHCP is off, enabling it again throws.
        assertThrows(IllegalStateException.class, device::enableDHCP);
    }
}
