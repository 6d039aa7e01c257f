/*
 * Swing panel that shows the default settings of one CoBox device in six labelled text fields and
 * writes edited values back to it. setDevice is the entry point: it reads the device's defaults,
 * fills the fields (showing "N/A" where the device reports -1), and enables only the fields the
 * device's model allows editing. Any edit to a field enables the Apply and Cancel buttons through
 * document, action or property listeners. Apply parses the fields, checks them against the model's
 * rules and writes them to the device, while Cancel reloads from the device. Fault pressure is
 * shown in calibration-pressure units but stored on the device scaled by calibration pressure over
 * 100. Loading text and toggling enabled state also fire those listeners, so each path ends by
 * disabling the buttons again.
 */
package com.belvezo.gui;

import com.belvezo.device.CoBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Holds the current device in a field and keeps Apply and Cancel disabled right after each device
 * change, load or successful write; any later edit enables them.
 */
public class PAirDefaultsSettingsJPanel extends JPanel {

    /**
     * Device whose defaults are shown; null means no device, and then every field is disabled. The
     * load, field-enable, validate and Apply paths all dereference it.
     */
    CoBox device;

    /**
     * initComponents must run first because addDocumentListeners reaches the text fields it
     * creates.
     */
    public PAirDefaultsSettingsJPanel() {
        initComponents();
        addDocumentListeners();
        setDevice(null);
        disableButtons();
    }

    /**
     * Selecting the same non-null device again returns at once, so unsaved edits stay in the
     * fields and the device is not read again. Passing null always clears, even when no device was
     * set.
     */
    public final void setDevice(CoBox device) {
        if (device != null) {
            if (device == this.device) {
                return;
            }
        }
        this.device = device;
        // The final disableButtons in each branch is needed because setText in
        // loadSettingsFromDevice fires the document listeners and setEnabled fires the
        // fault-pressure property listener, and both switch the buttons on.
        if (device == null) {
            disableAllFields();
            disableButtons();
        } else {
            loadSettingsFromDevice();
            enableFields();
            disableButtons();
        }
    }

    /**
     * Reads the defaults from the device, then fills each field from the device getters, writing
     * "N/A" for any value reported as -1. An IOException or InterruptedException from the read
     * sets every field to "N/A" and is logged with the device's host address. Requires device to
     * be non-null.
     */
    private void loadSettingsFromDevice() {
        try {
            device.readDefaults();
            jTextFieldSampleSize.setText(device.getSampleSize() == -1 ? "N/A" : Integer.toString(device.getSampleSize()));
            jTextFieldSampleRate.setText(device.getSampleRate() == -1 ? "N/A" : Integer.toString(device.getSampleRate()));
            jTextFieldHeartbeatTimeout.setText(device.getHeartBeatTimeout() == -1 ? "N/A" : Integer.toString(device.getHeartBeatTimeout()));
            // The device value is multiplied by calibration pressure over 100 and truncated to an
            // int for display; for example a stored 40 with calibration pressure 250.0 shows as 40
            // * 250.0 / 100 = 100. Apply reverses this conversion.
            jTextFieldFaultPressure.setText(device.getFaultPressure() == -1 ? "N/A" : Integer.toString((int) (device.getFaultPressure() * device.getCalibrationPressure() / 100)));
            jTextFieldFaultTimeout.setText(device.getFaultTimeout() == -1 ? "N/A" : Integer.toString(device.getFaultTimeout()));
            // Calibration pressure is a double, so it appears as, for example, 250.0, and Apply
            // reads it back with Double.parseDouble.
            jTextFieldCalibrationPressure.setText(device.getCalibrationPressure() == -1 ? "N/A" : Double.toString(device.getCalibrationPressure()));
        } catch (IOException | InterruptedException ex) {
            Logger.getLogger(PAirDefaultsSettingsJPanel.class.getName()).log(Level.INFO, "Error reading device settings for device {0}", device.getInetAddress().getHostAddress());
            // Every field is set to "N/A", so none keeps text from an earlier device, and Apply
            // would read each one back as -1.
            jTextFieldSampleSize.setText("N/A");
            jTextFieldSampleRate.setText("N/A");
            jTextFieldHeartbeatTimeout.setText("N/A");
            jTextFieldFaultPressure.setText("N/A");
            jTextFieldFaultTimeout.setText("N/A");
            jTextFieldCalibrationPressure.setText("N/A");
        }
    }

    private void enableAllFields() {
        setAllFieldsEnabled(true);
    }

    private void disableAllFields() {
        setAllFieldsEnabled(false);
    }

    /**
     * Switches all six text fields together and leaves the buttons alone, although changing the
     * fault-pressure field's enabled property fires its property listener, which enables them.
     */
    private void setAllFieldsEnabled(boolean enabled) {
        jTextFieldFaultPressure.setEnabled(enabled);
        jTextFieldHeartbeatTimeout.setEnabled(enabled);
        jTextFieldCalibrationPressure.setEnabled(enabled);
        jTextFieldFaultTimeout.setEnabled(enabled);
        jTextFieldSampleRate.setEnabled(enabled);
        jTextFieldSampleSize.setEnabled(enabled);
    }

    /**
     * Enables the fields the device's model allows editing: ETHv2 gets every field except
     * calibration pressure, P2v1, P2v2 and P3v1 get only fault pressure, and any other model gets
     * none. Calibration pressure is never enabled here. If reading the model is interrupted, the
     * exception is logged and the fields keep their previous enabled state.
     */
    private void enableFields() {
        try {
            switch (device.getModel()) {
                case ETHv2:
                    jTextFieldFaultPressure.setEnabled(true);
                    jTextFieldHeartbeatTimeout.setEnabled(true);
                    jTextFieldCalibrationPressure.setEnabled(false);
                    jTextFieldFaultTimeout.setEnabled(true);
                    jTextFieldSampleRate.setEnabled(true);
                    jTextFieldSampleSize.setEnabled(true);
                    break;
                case P2v2:
                case P2v1:
                case P3v1:
                    jTextFieldFaultPressure.setEnabled(true);
                    // These models accept only fault pressure, matching validateTEDefaultValues,
                    // which requires the other fields to hold "N/A" (parsed as -1).
                    jTextFieldHeartbeatTimeout.setEnabled(false);
                    jTextFieldCalibrationPressure.setEnabled(false);
                    jTextFieldFaultTimeout.setEnabled(false);
                    jTextFieldSampleRate.setEnabled(false);
                    jTextFieldSampleSize.setEnabled(false);
                    break;
                default:
                    disableAllFields();
                    break;
            }
        } catch (InterruptedException ex) {
            Logger.getLogger(PAirDefaultsSettingsJPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void enableButtons() {
        setButtonsEnabled(true);
    }

    private void disableButtons() {
        setButtonsEnabled(false);
    }

    /**
     * Apply and Cancel always change together, so both are available after an edit and neither
     * after a load or successful write.
     */
    private void setButtonsEnabled(boolean enabled) {
        jButtonApply.setEnabled(enabled);
        jButtonCancel.setEnabled(enabled);
    }

    private void validateETHDefaultValues(int sampleSize, int sampleRate, int heartbeatTimeout, int faultPressure, int faultTimeout, double calibrationPressure) {

    }

    /**
     * Rules for the P2v1, P2v2 and P3v1 models: sample size, sample rate, heartbeat timeout and
     * fault timeout must be -1, which Apply produces only from the text "N/A", and fault pressure
     * must lie from 0 to calibration pressure inclusive. The first broken rule throws an
     * IllegalArgumentException whose message Apply shows to the user.
     */
    private void validateTEDefaultValues(int sampleSize, int sampleRate, int heartbeatTimeout, int faultPressure, int faultTimeout, double calibrationPressure) {
        if (sampleSize != -1) {
            throw new IllegalArgumentException("Invalid sample size");
        }
        if (sampleRate != -1) {
            throw new IllegalArgumentException("Invalid sample rate");
        }
        if (heartbeatTimeout != -1) {
            throw new IllegalArgumentException("Invalid heart beat timeout");
        }
        if (faultTimeout != -1) {
            throw new IllegalArgumentException("Invalid fault timeout");
        }
        // The int fault pressure is widened to double for this comparison, so with calibration
        // pressure 250.0 the value 250 passes and 251 fails.
        if (faultPressure < 0 || faultPressure > calibrationPressure) {
            throw new IllegalArgumentException("Invalid fault pressure");
        }
    }

    /**
     * Dispatches to the rule set for the device's model. An unknown model throws
     * IllegalStateException, which is not an IllegalArgumentException, so Apply's catch clauses do
     * not handle it. If reading the model is interrupted, the exception is logged and no rule is
     * checked.
     */
    private void validateDefaultValues(int sampleSize, int sampleRate, int heartbeatTimeout, int faultPressure, int faultTimeout, double calibrationPressure) throws IOException {
        try {
            switch (device.getModel()) {
                case ETHv2:
                    validateETHDefaultValues(sampleSize, sampleRate, heartbeatTimeout, faultPressure, faultTimeout, calibrationPressure);
                    break;
                // P2v1 is checked with the same rules as P2v2 and P3v1.
                case P2v1:
                    validateTEDefaultValues(sampleSize, sampleRate, heartbeatTimeout, faultPressure, faultTimeout, calibrationPressure);
                    break;
                case P2v2:
                case P3v1:
                    validateTEDefaultValues(sampleSize, sampleRate, heartbeatTimeout, faultPressure, faultTimeout, calibrationPressure);
                    break;
                default:
                    throw new IllegalStateException("Device not supported");
            }
        } catch (InterruptedException ex) {
            Logger.getLogger(PAirDefaultsSettingsJPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Attaches a separate listener to each text field's document, and every callback enables both
     * buttons, so typing, deleting or any programmatic setText marks the panel as changed.
     */
    private void addDocumentListeners() {
        jTextFieldFaultPressure.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                enableButtons();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                enableButtons();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                enableButtons();
            }
        });
        jTextFieldHeartbeatTimeout.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                enableButtons();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                enableButtons();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                enableButtons();
            }
        });
        jTextFieldCalibrationPressure.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                enableButtons();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                enableButtons();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                enableButtons();
            }
        });
        jTextFieldFaultTimeout.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                enableButtons();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                enableButtons();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                enableButtons();
            }
        });
        jTextFieldSampleRate.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                enableButtons();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                enableButtons();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                enableButtons();
            }
        });
        jTextFieldSampleSize.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                enableButtons();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                enableButtons();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                enableButtons();
            }
        });
    }

    /**
     * Builds the layout: the six label and field rows stack vertically in a BoxLayout panel at the
     * top of this BorderLayout panel, and the Apply and Cancel row sits at the bottom. Each row is
     * a left-aligned FlowLayout with a 155-pixel label, so the fields line up in one column.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        // <editor-fold defaultstate="collapsed" desc="Generated Code">
        jPanelDefaultSettings = new javax.swing.JPanel();
        jPanelFaultPressure = new javax.swing.JPanel();
        jLabelFaultPressure = new javax.swing.JLabel();
        jTextFieldFaultPressure = new javax.swing.JTextField();
        jPanelFaultTimeout = new javax.swing.JPanel();
        jLabelFaultTimeout = new javax.swing.JLabel();
        jTextFieldFaultTimeout = new javax.swing.JTextField();
        jPanelSampleSize = new javax.swing.JPanel();
        jLabelSampleSize = new javax.swing.JLabel();
        jTextFieldSampleSize = new javax.swing.JTextField();
        jPanelSampleRate = new javax.swing.JPanel();
        jLabelSampleRate = new javax.swing.JLabel();
        jTextFieldSampleRate = new javax.swing.JTextField();
        jPanelHeartbeatTimeout = new javax.swing.JPanel();
        jLabelHeartbeatTimeout = new javax.swing.JLabel();
        jTextFieldHeartbeatTimeout = new javax.swing.JTextField();
        jPanelCalibrationPressure = new javax.swing.JPanel();
        jLabelCalibrationPressure = new javax.swing.JLabel();
        jTextFieldCalibrationPressure = new javax.swing.JTextField();
        jPanelButtons = new javax.swing.JPanel();
        jButtonApply = new javax.swing.JButton();
        jButtonCancel = new javax.swing.JButton();

        setLayout(new java.awt.BorderLayout());

        jPanelDefaultSettings.setLayout(new javax.swing.BoxLayout(jPanelDefaultSettings, javax.swing.BoxLayout.Y_AXIS));

        jPanelFaultPressure.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        jLabelFaultPressure.setFont(jLabelFaultPressure.getFont());
        jLabelFaultPressure.setText("Fault Pressure:");
        jLabelFaultPressure.setToolTipText("");
        jLabelFaultPressure.setPreferredSize(new java.awt.Dimension(155, 16));
        jPanelFaultPressure.add(jLabelFaultPressure);

        // Font style 1 is Font.BOLD; every field uses the same bold 11-point font and blue
        // foreground.
        jTextFieldFaultPressure.setFont(new java.awt.Font("Tahoma", 1, 11));
        jTextFieldFaultPressure.setForeground(new java.awt.Color(33, 47, 181));
        jTextFieldFaultPressure.setToolTipText("An integer value from 0 to calibrarion pressure");
        jTextFieldFaultPressure.setMinimumSize(new java.awt.Dimension(175, 26));
        jTextFieldFaultPressure.setPreferredSize(new java.awt.Dimension(175, 26));
        // A property listener fires for every bound property change on the field, such as enabled,
        // not only for text edits, so enabling or disabling fault pressure turns the buttons on.
        // It is added after the size setters above, so those calls do not trigger it.
        jTextFieldFaultPressure.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                jTextFieldFaultPressurePropertyChange(evt);
            }
        });

        jPanelFaultPressure.add(jTextFieldFaultPressure);

        jPanelDefaultSettings.add(jPanelFaultPressure);

        jPanelFaultTimeout.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        jLabelFaultTimeout.setFont(jLabelFaultTimeout.getFont());
        jLabelFaultTimeout.setText("Fault Timeout (ms):");
        jLabelFaultTimeout.setPreferredSize(new java.awt.Dimension(155, 16));
        jPanelFaultTimeout.add(jLabelFaultTimeout);

        jTextFieldFaultTimeout.setFont(new java.awt.Font("Tahoma", 1, 11));
        jTextFieldFaultTimeout.setForeground(new java.awt.Color(33, 47, 181));
        jTextFieldFaultTimeout.setToolTipText("A positive integer");
        jTextFieldFaultTimeout.setMinimumSize(new java.awt.Dimension(175, 26));
        jTextFieldFaultTimeout.setPreferredSize(new java.awt.Dimension(175, 26));
        // Pressing Enter in the field fires an action event, which also enables the buttons; the
        // document listener already covers typed text.
        jTextFieldFaultTimeout.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jTextFieldFaultTimeoutActionPerformed(evt);
            }
        });

        jPanelFaultTimeout.add(jTextFieldFaultTimeout);

        jPanelDefaultSettings.add(jPanelFaultTimeout);

        jPanelSampleSize.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        jLabelSampleSize.setFont(jLabelSampleSize.getFont());
        jLabelSampleSize.setText("Sample Size:");
        jLabelSampleSize.setPreferredSize(new java.awt.Dimension(155, 16));
        jPanelSampleSize.add(jLabelSampleSize);

        jTextFieldSampleSize.setFont(new java.awt.Font("Tahoma", 1, 11));
        jTextFieldSampleSize.setForeground(new java.awt.Color(33, 47, 181));
        jTextFieldSampleSize.setToolTipText("A positive integer");
        jTextFieldSampleSize.setMinimumSize(new java.awt.Dimension(175, 26));
        jTextFieldSampleSize.setPreferredSize(new java.awt.Dimension(175, 26));
        jTextFieldSampleSize.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jTextFieldSampleSizeActionPerformed(evt);
            }
        });

        jPanelSampleSize.add(jTextFieldSampleSize);

        jPanelDefaultSettings.add(jPanelSampleSize);

        jPanelSampleRate.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        jLabelSampleRate.setFont(jLabelSampleRate.getFont());
        jLabelSampleRate.setText("Sample Rate (ms):");
        jLabelSampleRate.setToolTipText("");
        jLabelSampleRate.setPreferredSize(new java.awt.Dimension(155, 16));
        jPanelSampleRate.add(jLabelSampleRate);

        jTextFieldSampleRate.setFont(new java.awt.Font("Tahoma", 1, 11));
        jTextFieldSampleRate.setForeground(new java.awt.Color(33, 47, 181));
        jTextFieldSampleRate.setToolTipText("A positive integer");
        jTextFieldSampleRate.setMinimumSize(new java.awt.Dimension(175, 26));
        jTextFieldSampleRate.setPreferredSize(new java.awt.Dimension(175, 26));
        jTextFieldSampleRate.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jTextFieldSampleRateActionPerformed(evt);
            }
        });

        jPanelSampleRate.add(jTextFieldSampleRate);

        jPanelDefaultSettings.add(jPanelSampleRate);

        jPanelHeartbeatTimeout.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        jLabelHeartbeatTimeout.setFont(jLabelHeartbeatTimeout.getFont());
        jLabelHeartbeatTimeout.setText("Heartbeat Timeout (ms):");
        jLabelHeartbeatTimeout.setPreferredSize(new java.awt.Dimension(155, 16));
        jPanelHeartbeatTimeout.add(jLabelHeartbeatTimeout);

        jTextFieldHeartbeatTimeout.setFont(new java.awt.Font("Tahoma", 1, 11));
        jTextFieldHeartbeatTimeout.setForeground(new java.awt.Color(33, 47, 181));
        jTextFieldHeartbeatTimeout.setToolTipText("A positive integer");
        jTextFieldHeartbeatTimeout.setMinimumSize(new java.awt.Dimension(175, 26));
        jTextFieldHeartbeatTimeout.setPreferredSize(new java.awt.Dimension(175, 26));
        jTextFieldHeartbeatTimeout.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jTextFieldHeartbeatTimeoutActionPerformed(evt);
            }
        });

        jPanelHeartbeatTimeout.add(jTextFieldHeartbeatTimeout);

        jPanelDefaultSettings.add(jPanelHeartbeatTimeout);

        jPanelCalibrationPressure.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        jLabelCalibrationPressure.setFont(jLabelCalibrationPressure.getFont());
        jLabelCalibrationPressure.setText("Calibration Pressure:");
        jLabelCalibrationPressure.setPreferredSize(new java.awt.Dimension(155, 16));
        jPanelCalibrationPressure.add(jLabelCalibrationPressure);

        // Calibration pressure is never editable and enableFields never enables it, so its text
        // changes only through loadSettingsFromDevice.
        jTextFieldCalibrationPressure.setEditable(false);
        jTextFieldCalibrationPressure.setFont(new java.awt.Font("Tahoma", 1, 11));
        jTextFieldCalibrationPressure.setForeground(new java.awt.Color(33, 47, 181));
        jTextFieldCalibrationPressure.setToolTipText("");
        jTextFieldCalibrationPressure.setMinimumSize(new java.awt.Dimension(175, 26));
        jTextFieldCalibrationPressure.setPreferredSize(new java.awt.Dimension(175, 26));
        jTextFieldCalibrationPressure.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jTextFieldCalibrationPressureActionPerformed(evt);
            }
        });

        jPanelCalibrationPressure.add(jTextFieldCalibrationPressure);

        jPanelDefaultSettings.add(jPanelCalibrationPressure);

        add(jPanelDefaultSettings, java.awt.BorderLayout.NORTH);

        jPanelButtons.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        jButtonApply.setText("Apply");
        jButtonApply.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonApplyActionPerformed(evt);
            }
        });

        jPanelButtons.add(jButtonApply);

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCancelActionPerformed(evt);
            }
        });

        jPanelButtons.add(jButtonCancel);

        add(jPanelButtons, java.awt.BorderLayout.SOUTH);

    }// </editor-fold>//GEN-END:initComponents

    /**
     * Parses every field, mapping the text "N/A" back to -1 as loadSettingsFromDevice writes it,
     * validates against the device model's rules, then writes the values and disables the buttons.
     * Any handled failure leaves the buttons enabled, so the edits remain for correction or
     * Cancel.
     */
    private void jButtonApplyActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonApplyActionPerformed
        try {
            // Only the exact text "N/A" counts as unset; any other text goes to Integer.parseInt,
            // which also rejects blank text and surrounding spaces.
            int sampleSize = jTextFieldSampleSize.getText().equals("N/A") ? -1 : Integer.parseInt(jTextFieldSampleSize.getText());
            int sampleRate = jTextFieldSampleRate.getText().equals("N/A") ? -1 : Integer.parseInt(jTextFieldSampleRate.getText());
            int heartbeatTimeout = jTextFieldHeartbeatTimeout.getText().equals("N/A") ? -1 : Integer.parseInt(jTextFieldHeartbeatTimeout.getText());
            int faultPressure = jTextFieldFaultPressure.getText().equals("N/A") ? -1 : Integer.parseInt(jTextFieldFaultPressure.getText());
            int faultTimeout = jTextFieldFaultTimeout.getText().equals("N/A") ? -1 : Integer.parseInt(jTextFieldFaultTimeout.getText());
            // The int literal -1 is widened to -1.0 for the double calibration pressure.
            double calibrationPressure = jTextFieldCalibrationPressure.getText().equals("N/A") ? -1 : Double.parseDouble(jTextFieldCalibrationPressure.getText());
            validateDefaultValues(sampleSize, sampleRate, heartbeatTimeout, faultPressure, faultTimeout, calibrationPressure);
            // Fault pressure is converted back to the device's scale by rounding 100 *
            // faultPressure / calibrationPressure; for example 100 with calibration 250.0 gives
            // round(40.0) = 40, which loadSettingsFromDevice displays as 100 again.
            device.writeDefaults(sampleSize, sampleRate, heartbeatTimeout, (int) Math.round(100.0 * faultPressure / calibrationPressure), faultTimeout);
            disableButtons();
        } catch (InterruptedException | IOException ex) {
            // Write failures are logged and reported in a warning dialog.
            Logger.getLogger(PAirDefaultsSettingsJPanel.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(this, "The default settings could not be written to the device.", "Cannot apply changes", JOptionPane.WARNING_MESSAGE);
        } catch (NumberFormatException ex) {
            // NumberFormatException is a subclass of IllegalArgumentException, so it must be
            // caught before the broader clause below; any field text that is neither "N/A" nor a
            // number lands here.
            JOptionPane.showMessageDialog(this, "One or more rows of the values is invalid.", "Invalid Default Setting", JOptionPane.WARNING_MESSAGE);
        } catch (IllegalArgumentException ex) {
            // Validation failures arrive with the rule's own message, such as "Invalid fault
            // pressure", which is shown as it is.
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Invalid Default Setting", JOptionPane.WARNING_MESSAGE);
        }
    }//GEN-LAST:event_jButtonApplyActionPerformed

    /**
     * Discards edits by reading the defaults from the device again; the buttons are disabled after
     * the reload because setText in the reload re-enables them.
     */
    private void jButtonCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonCancelActionPerformed
        loadSettingsFromDevice();
        disableButtons();
    }//GEN-LAST:event_jButtonCancelActionPerformed

    /**
     * Pressing Enter in a field enables Apply and Cancel, the same effect enableButtons has.
     */
    private void jTextFieldFaultTimeoutActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jTextFieldFaultTimeoutActionPerformed
        jButtonApply.setEnabled(true);
        jButtonCancel.setEnabled(true);
    }//GEN-LAST:event_jTextFieldFaultTimeoutActionPerformed

    private void jTextFieldSampleSizeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jTextFieldSampleSizeActionPerformed
        jButtonApply.setEnabled(true);
        jButtonCancel.setEnabled(true);
    }//GEN-LAST:event_jTextFieldSampleSizeActionPerformed

    private void jTextFieldSampleRateActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jTextFieldSampleRateActionPerformed
        jButtonApply.setEnabled(true);
        jButtonCancel.setEnabled(true);
    }//GEN-LAST:event_jTextFieldSampleRateActionPerformed

    private void jTextFieldHeartbeatTimeoutActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jTextFieldHeartbeatTimeoutActionPerformed
        jButtonApply.setEnabled(true);
        jButtonCancel.setEnabled(true);
    }//GEN-LAST:event_jTextFieldHeartbeatTimeoutActionPerformed

    private void jTextFieldCalibrationPressureActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jTextFieldCalibrationPressureActionPerformed
        jButtonApply.setEnabled(true);
        jButtonCancel.setEnabled(true);
    }//GEN-LAST:event_jTextFieldCalibrationPressureActionPerformed

    /**
     * Runs for any bound property change on the fault-pressure field, including its enabled state
     * toggled by setDevice and enableFields, so those paths must disable the buttons afterwards.
     */
    private void jTextFieldFaultPressurePropertyChange(java.beans.PropertyChangeEvent evt) {//GEN-FIRST:event_jTextFieldFaultPressurePropertyChange
        jButtonApply.setEnabled(true);
        jButtonCancel.setEnabled(true);
    }//GEN-LAST:event_jTextFieldFaultPressurePropertyChange


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButtonApply;
    private javax.swing.JButton jButtonCancel;
    private javax.swing.JLabel jLabelCalibrationPressure;
    private javax.swing.JLabel jLabelFaultPressure;
    private javax.swing.JLabel jLabelFaultTimeout;
    private javax.swing.JLabel jLabelHeartbeatTimeout;
    private javax.swing.JLabel jLabelSampleRate;
    private javax.swing.JLabel jLabelSampleSize;
    private javax.swing.JPanel jPanelButtons;
    private javax.swing.JPanel jPanelCalibrationPressure;
    private javax.swing.JPanel jPanelDefaultSettings;
    private javax.swing.JPanel jPanelFaultPressure;
    private javax.swing.JPanel jPanelFaultTimeout;
    private javax.swing.JPanel jPanelHeartbeatTimeout;
    private javax.swing.JPanel jPanelSampleRate;
    private javax.swing.JPanel jPanelSampleSize;
    /**
     * Read-only field whose parsed value sets both the upper bound of the fault-pressure check and
     * the fault-pressure scaling.
     */
    private javax.swing.JTextField jTextFieldCalibrationPressure;
    /**
     * Shows fault pressure in calibration-pressure units, not the device's stored scale.
     */
    private javax.swing.JTextField jTextFieldFaultPressure;
    private javax.swing.JTextField jTextFieldFaultTimeout;
    private javax.swing.JTextField jTextFieldHeartbeatTimeout;
    private javax.swing.JTextField jTextFieldSampleRate;
    private javax.swing.JTextField jTextFieldSampleSize;
    // End of variables declaration//GEN-END:variables

}
