/*
 * Drives each device settings panel through its Swing controls against a device on a loopback
 * address, and checks both the state of the controls and what reached the device. The device side
 * is read back as the configuration setup record or through CoBox getters. Each test builds a
 * panel, gives it a CoBox with setDevice, reaches its controls by the names passed to
 * StandIn.field, then clicks, types or selects. Checks that may lag a click go through
 * StandIn.await with a condition and a label.
 */
package com.belvezo.gui;

import com.belvezo.CoBoxEventAdapter;
import com.belvezo.ScriptedDevice;
import com.belvezo.StandIn;
import com.belvezo.device.CoBox;
import com.belvezo.device.event.CoBoxAutomaticAdvanceResponseEvent;

import java.awt.HeadlessException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.UnaryOperator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

import static com.belvezo.StandIn.field;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The device tabs of the configuration application, each driven through its own controls against
 * the stand-in device. A warning dialog shows up here as the HeadlessException that JOptionPane
 * throws without a display.
 */
class SettingsPanelsTest {

    /**
     * Copies from record[from] up to but not including record[to], so bytes(record, 0, 4) gives
     * bytes 0 to 3.
     */
    private static byte[] bytes(byte[] record, int from, int to) {
        return Arrays.copyOfRange(record, from, to);
    }

    @Test
    void ipAddressTabWritesStaticAndDynamicSettings() throws Exception {
        InetAddress address = StandIn.start("127.0.0.6", "P3v1");
        IPAddressSettingsJPanel panel = new IPAddressSettingsJPanel();
        panel.setDevice(StandIn.added(address));
        JCheckBox dhcp = field(panel, "jCheckBoxDHCPEnabled");
        JTextField ip = field(panel, "jTextFieldDesiredIPAddress");
        JTextField subnet = field(panel, "jTextFieldSubnetBits");
        JTextField gateway = field(panel, "jTextFieldDefaultGateway");
        JButton apply = field(panel, "jButtonApply");
        // This device starts with DHCP on, so the static address field stays disabled until DHCP
        // is unchecked.
        assertTrue(dhcp.isSelected());
        assertFalse(ip.isEnabled());

        dhcp.doClick();
        // Unchecking DHCP enables the static fields and Apply at once.
        assertTrue(ip.isEnabled() && apply.isEnabled());
        ip.setText("127.0.0.9");
        subnet.setText("255.255.255.0");
        gateway.setText("127.0.0.1");
        apply.doClick();
        // Bytes 0 to 3 of the setup record hold the static address; record fetches the record
        // again on each call of the condition.
        StandIn.await(() -> Arrays.equals(new byte[] { 127, 0, 0, 9 }, bytes(record(address), 0, 4)), "static address");
        assertEquals(8, record(address)[6]);
        // Bytes 12 to 15 hold the default gateway.
        assertArrayEquals(new byte[] { 127, 0, 0, 1 }, bytes(record(address), 12, 16));

        // Apply follows Enter in a field. The subnet field also takes the subnet bits, as its label
        // asks.
        ip.setText("127.0.0.10");
        subnet.setText("16");
        ip.postActionEvent();
        apply.doClick();
        // Only byte 3 changes, from 9 to 10, so that byte alone shows the second write has landed.
        StandIn.await(() -> record(address)[3] == 10, "second static address");
        // A bare 16 counts as 16 network bits, so byte 6 is 32 - 16 = 16.
        assertEquals(16, record(address)[6]);

        ip.setText("127.0.0.11");
        ip.postActionEvent();
        ((JButton) field(panel, "jButtonCancel")).doClick();
        assertEquals("127.0.0.6", ip.getText());

        // Checking DHCP again and applying puts the record into the DHCP form described below.
        dhcp.doClick();
        apply.doClick();
        // Address bytes 0, 1 and 3 cleared; byte 2 then holds the inverted flags, DHCP's cleared.
        StandIn.await(() -> Arrays.equals(new byte[] { 0, 0, 0x05, 0 }, bytes(record(address), 0, 4)), "DHCP on");

        // A static address that is not an address warns, and DHCP stays on.
        dhcp.doClick();
        ip.setText("not an address");
        assertThrows(HeadlessException.class, apply::doClick);
        // The refused Apply sends nothing: the device still reports DHCP on and the record keeps
        // its DHCP bytes.
        assertTrue(panel.getDevice().dhcpEnabled());
        assertArrayEquals(new byte[] { 0, 0, 0x05, 0 }, bytes(record(address), 0, 4));
    }

    /**
     * Fetches the device's setup record again and turns any checked failure into an
     * AssertionError. Await conditions can call it with no try block, and the test still fails
     * with the cause.
     */
    private static byte[] record(InetAddress address) {
        try {
            return StandIn.setupRecord(address);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    @Test
    void y1ProductKeepsAddressAndSerialFieldsDisabled() throws Exception {
        InetAddress address = StandIn.start("127.0.0.8", "P3v1", "--product", "Y1");
        // Made the way the scan makes a device from its reply.
        CoBox device = StandIn.communicating(new CoBox(address, 0x0A0000000008L, "Y1"));
        IPAddressSettingsJPanel ipPanel = new IPAddressSettingsJPanel();
        ipPanel.setDevice(device);
        CommunicationSettingsJPanel serialPanel = new CommunicationSettingsJPanel();
        serialPanel.setDevice(device);
        // For a Y1 product both the DHCP box and the line speed list are disabled, so neither
        // address nor serial settings can be edited.
        assertFalse(((JCheckBox) field(ipPanel, "jCheckBoxDHCPEnabled")).isEnabled());
        assertFalse(((JComboBox<?>) field(serialPanel, "jComboBoxLineSpeed")).isEnabled());
    }

    @Test
    void communicationTabWritesChannelOneSettings() throws Exception {
        InetAddress address = StandIn.start("127.0.0.15", "P3v1");
        CommunicationSettingsJPanel panel = new CommunicationSettingsJPanel();
        panel.setDevice(StandIn.added(address));
        JComboBox<?> speed = field(panel, "jComboBoxLineSpeed");
        JComboBox<?> dataBits = field(panel, "jComboBoxDataBits");
        JComboBox<?> parity = field(panel, "jComboBoxParity");
        JComboBox<?> stopBits = field(panel, "jComboBoxStopBits");
        JButton apply = field(panel, "jButtonApply");
        assertTrue(speed.isEnabled());
        // The panel opens on channel one's settings as the device reports them, 9600 baud 8N1.
        assertEquals(List.of("9600", "8", "None", "1"),
                List.of(speed.getSelectedItem(), dataBits.getSelectedItem(), parity.getSelectedItem(), stopBits.getSelectedItem()));
        // Apply stays disabled until a control changes.
        assertFalse(apply.isEnabled());

        speed.setSelectedItem("19200");
        assertTrue(apply.isEnabled());
        dataBits.setSelectedItem("7");
        parity.setSelectedItem("Even");
        stopBits.setSelectedItem("2");
        apply.doClick();
        // Stop bits 2 (0xC0), even parity (0x30), 7 data bits (0x08), RS-232; speed code 1.
        StandIn.await(() -> Arrays.equals(new byte[] { (byte) 0xF8, 0x01 }, bytes(record(address), 16, 18)), "19200 7E2");
        // A completed write disables Apply again.
        assertFalse(apply.isEnabled());

        speed.setSelectedItem("300");
        ((JButton) field(panel, "jButtonCancel")).doClick();
        // Cancel drops the unapplied 300 and shows 19200, the value last written, not the 9600 the
        // panel opened with.
        assertEquals("19200", speed.getSelectedItem());
    }

    @Test
    void defaultsTabWritesFaultPressureByTheModelsRules() throws Exception {
        CoBox device = StandIn.added(StandIn.start("127.0.0.16", "P3v1"));
        PAirDefaultsSettingsJPanel panel = new PAirDefaultsSettingsJPanel();
        panel.setDevice(device);
        JTextField fault = field(panel, "jTextFieldFaultPressure");
        JTextField sampleSize = field(panel, "jTextFieldSampleSize");
        JButton apply = field(panel, "jButtonApply");
        // A P3v1 device opens with fault pressure 90, no sample size (shown as N/A) and
        // calibration pressure 100.0.
        assertEquals(List.of("90", "N/A", "100.0"),
                List.of(fault.getText(), sampleSize.getText(), ((JTextField) field(panel, "jTextFieldCalibrationPressure")).getText()));
        assertFalse(sampleSize.isEnabled());

        fault.setText("50");
        apply.doClick();
        // Apply updates the CoBox at once. readDefaults then fetches the defaults from the device
        // again, so the second check shows that 50 reached the device.
        assertEquals(50, device.getFaultPressure());
        device.readDefaults();
        assertEquals(50, device.getFaultPressure());

        // Above the calibration pressure, or any value besides fault pressure on a P3: refused.
        fault.setText("150");
        // 150 is above the calibration pressure of 100.0.
        assertThrows(HeadlessException.class, apply::doClick);
        fault.setText("40");
        sampleSize.setText("5");
        // A valid 40 is still refused, because a sample size is set on a P3.
        assertThrows(HeadlessException.class, apply::doClick);
        fault.setText("x");
        // Text that is not a number warns as well.
        assertThrows(HeadlessException.class, apply::doClick);
        // None of the three refused applies reached the device, which still holds 50.
        device.readDefaults();
        assertEquals(50, device.getFaultPressure());
        ((JButton) field(panel, "jButtonCancel")).doClick();
        // Cancel restores the device's values, 50 and N/A, over the edits.
        assertEquals(List.of("50", "N/A"), List.of(fault.getText(), sampleSize.getText()));

        // The E-NET model has no such rules and edits all but the calibration.
        PAirDefaultsSettingsJPanel ethPanel = new PAirDefaultsSettingsJPanel();
        ethPanel.setDevice(StandIn.added(StandIn.start("127.0.0.17", "ETHv2")));
        JTextField ethSampleSize = field(ethPanel, "jTextFieldSampleSize");
        // On this model the sample size field is enabled.
        assertTrue(ethSampleSize.isEnabled());
        ethSampleSize.setText("25");
        ((JButton) field(ethPanel, "jButtonApply")).doClick();
        // The new sample size is read through the CoBox that CoBox.getDevice returns for the
        // address, not through the panel.
        assertEquals(25, CoBox.getDevice(InetAddress.getByName("127.0.0.17")).getSampleSize());
    }

    @Test
    void enetTabControlsPressureValvesOutputsAndSampling() throws Exception {
        CoBox device = StandIn.added(StandIn.start("127.0.0.4", "ETHv2"));
        EthernetControlJPanel panel = new EthernetControlJPanel();
        panel.setDevice(device);
        JLabel pressure = field(panel, "jLabelPressureValue");
        JTextField setPoint = field(panel, "jTextFieldSetPoint");
        JButton set = field(panel, "jButtonSet");
        // Set is enabled for an ETHv2 device.
        assertTrue(set.isEnabled());

        setPoint.setText("42.5");
        set.doClick();
        ((JButton) field(panel, "jButtonValvesOn")).doClick();
        // The label reaches 42.5 once the set point is sent and the valves are on; with the valves
        // off, the checks below expect 0.0.
        StandIn.await(() -> "42.5".equals(pressure.getText()), "42.5 with the valves on");
        ((JButton) field(panel, "jButtonValvesOff")).doClick();
        assertFalse(device.getValveOn());
        // After Valves Off the label already shows 0.0 when the click returns.
        assertEquals("0.0", pressure.getText());
        ((JButton) field(panel, "jButtonValvesOn")).doClick();
        assertTrue(device.getValveOn());

        ((JCheckBox) field(panel, "jCheckBoxOutput2")).doClick();
        // On this model getCurrentStatus gives an EthDeviceStatus. After ticking Output2 only
        // output 2 is on, and the valves stay on.
        CoBox.EthDeviceStatus status = (CoBox.EthDeviceStatus) device.getCurrentStatus();
        assertTrue(status.output2On && !status.output1On && status.valvesOn);

        // The samples come with a decimal point, whatever the default locale.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            ((JTextField) field(panel, "jTextFieldSampleCount")).setText("5");
            ((JButton) field(panel, "jButtonSample")).doClick();
            JList<?> samples = field(panel, "jListSamples");
            StandIn.await(() -> samples.getModel().getSize() == 5, "five samples");
            // The fifth sample, at index 4, is the 42.5 set point, as the valves are still on.
            assertEquals(42.5, samples.getModel().getElementAt(4));
        } finally {
            Locale.setDefault(locale);
        }

        setPoint.setText("abc");
        // A set point that is not a number warns, and the device keeps 42.5.
        assertThrows(HeadlessException.class, set::doClick);
        assertEquals(42.5, device.getPressure());

        panel.setDevice(StandIn.added(StandIn.start("127.0.0.6", "P3v1")));
        // Given a P3v1 device instead, the same panel disables Set.
        assertFalse(set.isEnabled());
    }

    @Test
    void timeAndEventTabAppliesStepsAndFollowsTheDevice() throws Exception {
        CoBox device = StandIn.added(StandIn.start("127.0.0.5", "TEv2"));
        // Holds the number of the event most recently reported in an automatic advance of this
        // device, shared between the listener and the await conditions.
        AtomicInteger last = new AtomicInteger();
        CoBox.addEventListener(new CoBoxEventAdapter() {
            @Override
            public void automaticAdvanceResponse(CoBoxAutomaticAdvanceResponseEvent evt) {
                // Only this device's advances count, as the listener is added through the static
                // CoBox.addEventListener.
                if (evt.getDevice() == device) {
                    last.set(evt.getTimedEvent().getNumber());
                }
            }
        });
        TimeAndEventsJPanel panel = new TimeAndEventsJPanel();
        panel.setDevice(device);
        TimeAndEventsJTable table = field(panel, "jTableTimedEvents");
        DefaultTableModel model = (DefaultTableModel) table.getModel();
        JButton apply = field(panel, "jButtonApply");

        ((JButton) field(panel, "jButtonStop")).doClick();
        // Stop leaves the device in manual mode before the rows are edited.
        assertEquals(CoBox.TimeAndEventModes.MANUAL, device.getTimeAndEventMode());
        for (int row = 0; row < 3; ++row) {
            ((JButton) field(panel, "jButtonInsert")).doClick();
        }
        // Each of the three rows gets time 400 in column 1 and a pressure of 10.0 times (row + 1)
        // in column 2, giving 10.00, 20.00 and 30.00.
        for (int row = 0; row < 3; ++row) {
            model.setValueAt("400", row, 1);
            model.setValueAt(String.format("%.2f", 10.0 * (row + 1)), row, 2);
        }
        assertTrue(apply.isEnabled());
        apply.doClick();
        // Apply sends all three events and returns the device to automatic mode.
        assertEquals(3, device.getNumberOfEvents());
        assertEquals(CoBox.TimeAndEventModes.AUTO, device.getTimeAndEventMode());
        // Automatic advances select the row of the event that the device plays.
        StandIn.await(() -> last.get() == 2 && table.getSelectedRow() == 1, "row 2 selected while playing");

        ((JButton) field(panel, "jButtonStop")).doClick();
        // The event playing when Stop took effect, 1 to 3.
        int stopped = last.get();
        ((JButton) field(panel, "jButtonNext")).doClick();
        // Next selects the event after the stopped one and wraps after 3, which is row stopped %
        // 3: event 2 gives row 2 (event 3), and event 3 gives row 0 (event 1).
        StandIn.await(() -> table.getSelectedRow() == stopped % 3, "next event selected");
        ((JButton) field(panel, "jButtonPrevious")).doClick();
        // Previous goes back to the stopped event, row stopped - 1.
        StandIn.await(() -> table.getSelectedRow() == stopped - 1, "previous event selected");

        // An invalid row warns on edit and on Apply, and nothing reaches the device.
        assertThrows(HeadlessException.class, () -> model.setValueAt("150.00", 0, 2));
        assertThrows(HeadlessException.class, apply::doClick);
        ((JButton) field(panel, "jButtonCancel")).doClick();
        assertEquals(3, model.getRowCount());
        // Cancel rebuilds the rows from the device: three rows, with the first pressure back at
        // 10.00.
        assertEquals("10.00", model.getValueAt(0, 2));
        // The device's event 1 still has 10.0.
        assertEquals(10.0, device.getTimedEvent(1).getPressure());
    }

    @Test
    void writesThatTheDeviceDropsWarnAndKeepTheEdits() throws Exception {
        // A time and event controller that closes its connection on each write.
        UnaryOperator<String> script = line -> switch (line) {
            // Only these five commands get a scripted reply; every other line, the writes among
            // them, maps to null.
            case "gic" -> "gir:TEv2";
            case "rdc" -> "rdr:-1,-1,-1,90,-1,100.0";
            case "csc" -> "csr:0,0";
            case "mmc" -> "mmr:0";
            case "imc" -> "imr";
            default -> null;
        };
        InetAddress first = InetAddress.getByName("127.0.0.19");
        new ScriptedDevice(first, script);
        PAirDefaultsSettingsJPanel defaults = new PAirDefaultsSettingsJPanel();
        defaults.setDevice(StandIn.communicating(new CoBox(first, 0x0A0000000019L, "Y1")));
        ((JTextField) field(defaults, "jTextFieldFaultPressure")).setText("50");
        JButton applyDefaults = field(defaults, "jButtonApply");
        // The dropped write warns, and Apply stays enabled so the edit can be sent again.
        assertThrows(HeadlessException.class, applyDefaults::doClick);
        assertTrue(applyDefaults.isEnabled());

        InetAddress second = InetAddress.getByName("127.0.0.20");
        new ScriptedDevice(second, script);
        TimeAndEventsJPanel events = new TimeAndEventsJPanel();
        events.setDevice(StandIn.communicating(new CoBox(second, 0x0A0000000020L, "Y1")));
        ((JButton) field(events, "jButtonStop")).doClick();
        ((JButton) field(events, "jButtonInsert")).doClick();
        JButton applyEvents = field(events, "jButtonApply");
        // Stop and one inserted row give Apply something to send, and the dropped send warns the
        // same way.
        assertThrows(HeadlessException.class, applyEvents::doClick);
        assertTrue(applyEvents.isEnabled());
    }
}
