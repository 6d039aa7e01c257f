/*
 * Shows and drives one CoBox device of the ETHv2 model as an extra tab of the application's tabbed
 * window. setDevice decides whether the panel is a tab and whether its controls are enabled, and
 * it reads the pressure and valve state once. The button and check box handlers send commands to
 * the current device and then read its state again. The class-wide CoBox event registration
 * delivers heartbeat status and sample-complete events; these are matched against the current
 * device and applied on the event dispatch thread. The samples list model is shared: the sample
 * button clears it before sampling starts, and the completion handler refills it from the device's
 * buffer.
 */
package com.belvezo.gui;

import com.belvezo.device.BadCommandResponseException;
import com.belvezo.device.CoBox;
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

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListModel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Control panel for the ETHv2 (E-NET) pressure controller: pressure set point, valves, outputs,
 * live status from the heartbeat and sampling. Its "E-NET" tab is shown only for that model.
 */
@SuppressWarnings("serial")
public class EthernetControlJPanel extends javax.swing.JPanel implements CoBoxEventListener {

    /**
     * Holds whatever device was last passed to setDevice, including a device of another model,
     * because the field is assigned before the model check. Incoming events are compared against
     * this value.
     */
    private CoBox device;

    /**
     * Creates new form EthernetControlJPanel
     */
    public EthernetControlJPanel() {
        // Must run before setDevice(null), which enables or disables the components created here.
        initComponents();
        // The registration is class-wide, so events of other devices are filtered by device.
        CoBox.addEventListener(this);
        // Starting with no device disables every input control and removes the tab if it is
        // already present.
        setDevice(null);
    }

    /**
     * A null device disables the panel and removes its tab. Only the ETHv2 model gets the tab, and
     * its current pressure and valve state are loaded.
     */
    public final void setDevice(CoBox device) {
        // Stored before the model check, so a device of another model is still remembered while
        // the controls stay disabled.
        this.device = device;
        try {
            // The tab is added and the controls are enabled before loadFromDevice runs. A failed
            // read, which loadFromDevice only logs, therefore still leaves the tab shown and
            // usable.
            if (device != null && device.getModel().equals(CoBox.Model.ETHv2)) {
                setTabEnabled(true);
                setAllFieldsEnabled(true);
                loadFromDevice();
                return;
            }
        } catch (InterruptedException ex) {
            // If reading the model is interrupted, the error is logged and control falls through
            // to the disabled state with no tab.
            Logger.getLogger(EthernetControlJPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
        setAllFieldsEnabled(false);
        setTabEnabled(false);
    }

    /**
     * Only the eight input controls are toggled. The value labels and the samples list stay
     * enabled because they only display data.
     */
    private void setAllFieldsEnabled(boolean enabled) {
        jTextFieldSetPoint.setEnabled(enabled);
        jButtonSet.setEnabled(enabled);
        jButtonValvesOn.setEnabled(enabled);
        jButtonValvesOff.setEnabled(enabled);
        jCheckBoxOutput1.setEnabled(enabled);
        jCheckBoxOutput2.setEnabled(enabled);
        jTextFieldSampleCount.setEnabled(enabled);
        jButtonSample.setEnabled(enabled);
    }

    /**
     * Reads the current pressure and the valve state from the device.
     */
    private void loadFromDevice() {
        try {
            // If getPressure throws, neither label changes. If only getValveOn throws, the
            // pressure label has already been updated and the valve label keeps its old text.
            jLabelPressureValue.setText(Double.toString(device.getPressure()));
            jLabelValvesValue.setText(device.getValveOn() ? "On" : "Off");
        } catch (IOException | InterruptedException | BadCommandResponseException ex) {
            Logger.getLogger(EthernetControlJPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Adding is idempotent: the tab is appended only if this panel is not a tab yet.
     */
    private void addTab() {
        // When there is no frame instance or no tabbed pane, nothing is added.
        PAirProductConfigurationJFrame application = PAirProductConfigurationJFrame.getInstance();
        JTabbedPane tabbedPane = application == null ? null : application.getTabbedPane();
        if (tabbedPane != null) {
            for (int i = 0; i < tabbedPane.getTabCount(); i++) {
                // The comparison uses equals, which JPanel inherits from Object, so it matches
                // only this exact panel instance.
                if (this.equals(tabbedPane.getComponentAt(i))) {
                    return;
                }
            }
            // An index equal to getTabCount() places the tab after all existing tabs.
            tabbedPane.insertTab("E-NET", null, this, null, tabbedPane.getTabCount());
        }
    }

    private void removeTab() {
        PAirProductConfigurationJFrame application = PAirProductConfigurationJFrame.getInstance();
        // When there is no frame instance or no tabbed pane, nothing is removed.
        JTabbedPane tabbedPane = application == null ? null : application.getTabbedPane();
        if (tabbedPane != null) {
            for (int i = 0; i < tabbedPane.getTabCount(); i++) {
                if (this.equals(tabbedPane.getComponentAt(i))) {
                    tabbedPane.removeTabAt(i);
                }
            }
        }
    }

    private void setTabEnabled(boolean enabled) {
        if (enabled) {
            addTab();
        } else {
            removeTab();
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        jPanelControls = new javax.swing.JPanel();
        jPanelPressure = new javax.swing.JPanel();
        jLabelPressure = new javax.swing.JLabel();
        jLabelPressureValue = new javax.swing.JLabel();
        jLabelSetPoint = new javax.swing.JLabel();
        jTextFieldSetPoint = new javax.swing.JTextField();
        jButtonSet = new javax.swing.JButton();
        jPanelValves = new javax.swing.JPanel();
        jLabelValves = new javax.swing.JLabel();
        jLabelValvesValue = new javax.swing.JLabel();
        jButtonValvesOn = new javax.swing.JButton();
        jButtonValvesOff = new javax.swing.JButton();
        jPanelOutputs = new javax.swing.JPanel();
        jCheckBoxOutput1 = new javax.swing.JCheckBox();
        jCheckBoxOutput2 = new javax.swing.JCheckBox();
        jPanelSampling = new javax.swing.JPanel();
        jLabelSampleCount = new javax.swing.JLabel();
        jTextFieldSampleCount = new javax.swing.JTextField();
        jButtonSample = new javax.swing.JButton();
        jScrollPaneSamples = new javax.swing.JScrollPane();
        // The samples field is initialised before the constructor body runs, so the list is bound
        // to a model that already exists here.
        jListSamples = new javax.swing.JList<>(samples);

        setLayout(new java.awt.BorderLayout());

        // The control rows stack from top to bottom and go in the NORTH region, leaving the
        // samples list to fill the CENTER region.
        jPanelControls.setLayout(new javax.swing.BoxLayout(jPanelControls, javax.swing.BoxLayout.Y_AXIS));

        jPanelPressure.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
        jLabelPressure.setText("Current Pressure:");
        jPanelPressure.add(jLabelPressure);
        // A fixed preferred width keeps the row from reflowing each time the pressure text changes
        // length.
        jLabelPressureValue.setPreferredSize(new java.awt.Dimension(80, 16));
        jPanelPressure.add(jLabelPressureValue);
        jLabelSetPoint.setText("Set Point:");
        jPanelPressure.add(jLabelSetPoint);
        jTextFieldSetPoint.setColumns(8);
        jPanelPressure.add(jTextFieldSetPoint);
        jButtonSet.setText("Set");
        jButtonSet.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonSetActionPerformed(evt);
            }
        });
        jPanelPressure.add(jButtonSet);
        jPanelControls.add(jPanelPressure);

        jPanelValves.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
        jLabelValves.setText("Valves:");
        jPanelValves.add(jLabelValves);
        jLabelValvesValue.setPreferredSize(new java.awt.Dimension(40, 16));
        jPanelValves.add(jLabelValvesValue);
        jButtonValvesOn.setText("On");
        jButtonValvesOn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonValvesOnActionPerformed(evt);
            }
        });
        jPanelValves.add(jButtonValvesOn);
        jButtonValvesOff.setText("Off");
        jButtonValvesOff.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonValvesOffActionPerformed(evt);
            }
        });
        jPanelValves.add(jButtonValvesOff);
        jPanelControls.add(jPanelValves);

        jPanelOutputs.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
        jCheckBoxOutput1.setText("Output 1");
        // Action listeners fire only on user clicks, so the live status can set the boxes without
        // sending anything back to the device.
        jCheckBoxOutput1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBoxOutputActionPerformed(evt);
            }
        });
        jPanelOutputs.add(jCheckBoxOutput1);
        jCheckBoxOutput2.setText("Output 2");
        jCheckBoxOutput2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBoxOutputActionPerformed(evt);
            }
        });
        jPanelOutputs.add(jCheckBoxOutput2);
        jPanelControls.add(jPanelOutputs);

        jPanelSampling.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
        jLabelSampleCount.setText("Samples:");
        jPanelSampling.add(jLabelSampleCount);
        jTextFieldSampleCount.setColumns(6);
        jPanelSampling.add(jTextFieldSampleCount);
        jButtonSample.setText("Sample");
        jButtonSample.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonSampleActionPerformed(evt);
            }
        });
        jPanelSampling.add(jButtonSample);
        jPanelControls.add(jPanelSampling);

        add(jPanelControls, java.awt.BorderLayout.NORTH);

        // The list only shows what the device sampled; it has no editor.
        jScrollPaneSamples.setViewportView(jListSamples);
        add(jScrollPaneSamples, java.awt.BorderLayout.CENTER);
    }

    /**
     * Text that is not a number shows a warning and sends nothing.
     */
    private void jButtonSetActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            // The labels are read again after a successful send, so they show the device's reply
            // rather than the typed text. For example, "12.5" sends 12.5, while "abc" throws
            // before any call reaches the device.
            device.setPressure(Double.parseDouble(jTextFieldSetPoint.getText()));
            loadFromDevice();
        } catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(this, "The set point must be a number.", "Invalid Set Point", JOptionPane.WARNING_MESSAGE);
        } catch (IOException | InterruptedException | BadCommandResponseException ex) {
            Logger.getLogger(EthernetControlJPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void jButtonValvesOnActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            // As with the set point, the valve label is refreshed from the device rather than
            // assumed from the button pressed.
            device.setValvesOn();
            loadFromDevice();
        } catch (IOException | InterruptedException ex) {
            Logger.getLogger(EthernetControlJPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void jButtonValvesOffActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            device.setValvesOff();
            loadFromDevice();
        } catch (IOException | InterruptedException ex) {
            Logger.getLogger(EthernetControlJPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Both outputs are sent together, whichever box was clicked.
     */
    private void jCheckBoxOutputActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            // Both boxes' current states are sent in one call. For example, clicking Output 2 on
            // while Output 1 is off sends (false, true).
            device.setOutputs(jCheckBoxOutput1.isSelected(), jCheckBoxOutput2.isSelected());
        } catch (IOException | InterruptedException ex) {
            Logger.getLogger(EthernetControlJPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * The samples are shown when the device reports the sampling complete.
     */
    private void jButtonSampleActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            // The list is cleared before the count is parsed. An invalid entry such as "ten"
            // therefore still empties the list, shows the warning and sends nothing.
            samples.clear();
            device.startSampling(Integer.parseInt(jTextFieldSampleCount.getText()));
        } catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(this, "The number of samples must be a whole number.", "Invalid Sample Count", JOptionPane.WARNING_MESSAGE);
        } catch (IOException | InterruptedException ex) {
            Logger.getLogger(EthernetControlJPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * This and the other empty callbacks ignore the events; only status updates and sample
     * completion change this panel.
     */
    @Override
    public void deviceDiscovered(CoBoxDiscoveredEvent event) {
    }

    @Override
    public void deviceAddressChanged(CoBoxAddressChangeEvent event) {
    }

    @Override
    public void deviceConfigurationReceived(CoBoxConfigurationReceivedEvent event) {
    }

    @Override
    public void deviceConfigurationChanged(CoBoxConfigurationChangedEvent event) {
    }

    @Override
    public void automaticAdvanceResponse(CoBoxAutomaticAdvanceResponseEvent event) {
    }

    @Override
    public void getEventResponse(CoBoxGetEventResponseEvent event) {
    }

    @Override
    public void deviceCommunicationStateChanged(CoBoxCommunicationStateChangedEvent event) {
    }

    /**
     * The heartbeat's status of this device updates the pressure, valve and output displays on the
     * event dispatch thread.
     */
    @Override
    public void deviceStatusUpdate(final CoBoxDeviceStatusUpdateEvent event) {
        // The device check happens inside the Runnable. It therefore compares against the device
        // that is current when the update is applied on the event dispatch thread, not when the
        // event was delivered.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The instanceof test skips status objects of other types, so no cast exception
                // can occur here.
                if (event.getDevice().equals(device) && event.getDeviceStatus() instanceof CoBox.EthDeviceStatus) {
                    CoBox.EthDeviceStatus status = (CoBox.EthDeviceStatus) event.getDeviceStatus();
                    jLabelPressureValue.setText(Double.toString(status.currentPressure));
                    jLabelValvesValue.setText(status.valvesOn ? "On" : "Off");
                    // The boxes are overwritten from the device on each heartbeat, so a click the
                    // device did not apply is undone by the next status.
                    jCheckBoxOutput1.setSelected(status.output1On);
                    jCheckBoxOutput2.setSelected(status.output2On);
                }
            }
        });
    }

    /**
     * Called on the device's reading thread, so the buffer is read on the event dispatch thread,
     * where waiting for its answer does not hold up the reader.
     */
    @Override
    public void sampleCompleteEventResponse(final CoBoxSampleCompleteResponseEvent event) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Completion events for other devices are ignored.
                if (!event.getDevice().equals(device)) {
                    return;
                }
                try {
                    // Clearing again here means repeated completion events replace the entries
                    // instead of adding duplicates. If reading the buffer fails, the list is left
                    // empty.
                    samples.clear();
                    for (double sample : device.getSamplesBuffer()) {
                        samples.addElement(sample);
                    }
                } catch (IOException | InterruptedException ex) {
                    Logger.getLogger(EthernetControlJPanel.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
    }

    @Override
    public void testResultEventResponse(CoBoxTestResultResponseEvent event) {
    }

    @Override
    public void profileCompleteEventResponse(CoBoxProfileCompleteResponseEvent event) {
    }

    @Override
    public void deviceDefaultsChanged(CoBoxDefaultsChangedEvent event) {
    }

    /**
     * Declared with an initializer so that it exists before initComponents builds the list on it.
     * Written only on the event dispatch thread, by the sample button and by the completion
     * Runnable.
     */
    private final DefaultListModel<Double> samples = new DefaultListModel<>();

    // Variables declaration
    private javax.swing.JButton jButtonSample;
    private javax.swing.JButton jButtonSet;
    private javax.swing.JButton jButtonValvesOff;
    private javax.swing.JButton jButtonValvesOn;
    private javax.swing.JCheckBox jCheckBoxOutput1;
    private javax.swing.JCheckBox jCheckBoxOutput2;
    private javax.swing.JLabel jLabelPressure;
    /**
     * Written both by loadFromDevice and by heartbeat updates, so it shows whichever value arrived
     * last.
     */
    private javax.swing.JLabel jLabelPressureValue;
    private javax.swing.JLabel jLabelSampleCount;
    private javax.swing.JLabel jLabelSetPoint;
    private javax.swing.JLabel jLabelValves;
    /**
     * Also written from both sources, as "On" or "Off".
     */
    private javax.swing.JLabel jLabelValvesValue;
    private javax.swing.JList<Double> jListSamples;
    private javax.swing.JPanel jPanelControls;
    private javax.swing.JPanel jPanelOutputs;
    private javax.swing.JPanel jPanelPressure;
    private javax.swing.JPanel jPanelSampling;
    private javax.swing.JPanel jPanelValves;
    private javax.swing.JScrollPane jScrollPaneSamples;
    private javax.swing.JTextField jTextFieldSampleCount;
    private javax.swing.JTextField jTextFieldSetPoint;
    // End of variables declaration
}
