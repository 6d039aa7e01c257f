/*
 * A one-row status bar that shows the product ID and model of one chosen CoBox, plus a status
 * message taken from that device's status updates. The constructor registers the panel through the
 * static CoBox.addEventListener. It therefore hears events from every device and filters them down
 * to the one set with setDevice. Status updates are handed to the Swing event thread with
 * invokeLater. There the device's model decides how the status object is cast and which flag sets
 * the message, while all other listener callbacks do nothing.
 */
package com.belvezo.gui;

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

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

public class DeviceStatusBarJPanel extends javax.swing.JPanel implements CoBoxEventListener {
    /**
     * Null matches no event in deviceStatusUpdate, because equals(null) is false, so status
     * updates are ignored until a device is set.
     */
    private CoBox device;
    
    
    /**
     * Creates new form DeviceStatusBarJPanel
     */
    public DeviceStatusBarJPanel() {
        initComponents();
        CoBox.addEventListener(this);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabelProductID = new javax.swing.JLabel();
        jSeparator1 = new javax.swing.JSeparator();
        jLabelModel = new javax.swing.JLabel();
        jSeparator2 = new javax.swing.JSeparator();
        jLabelStatusMessage = new javax.swing.JLabel();

        // Preferred size of 105 by 26 pixels. The left-aligned FlowLayout places the labels and
        // the 12-pixel vertical separators from left to right.
        setPreferredSize(new java.awt.Dimension(105, 26));
        setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        jLabelProductID.setText("Product ID");
        add(jLabelProductID);

        jSeparator1.setOrientation(javax.swing.SwingConstants.VERTICAL);
        jSeparator1.setPreferredSize(new java.awt.Dimension(12, 12));
        add(jSeparator1);

        jLabelModel.setText("Model");
        add(jLabelModel);

        jSeparator2.setOrientation(javax.swing.SwingConstants.VERTICAL);
        jSeparator2.setPreferredSize(new java.awt.Dimension(12, 12));
        add(jSeparator2);

        jLabelStatusMessage.setText("Status Message");
        add(jLabelStatusMessage);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Fills the product ID and model labels from the device, or blanks them for null. The status
     * message keeps its text until the next matching status update. The InterruptedException comes
     * from the device getters and is passed to the caller. The labels are changed on the calling
     * thread, not through invokeLater.
     */
    public void setDevice(CoBox device) throws InterruptedException {
        this.device = device;
        if (device == null) {
            jLabelProductID.setText("");
            jLabelModel.setText("");
        } else {
            jLabelProductID.setText(device.getProductID());
            jLabelModel.setText(device.getModel().toString());
        }
        repaint();
    }
    /**
     * The empty callbacks below satisfy CoBoxEventListener; this panel acts only on
     * deviceStatusUpdate.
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
     * The event parameter is final so the anonymous Runnable can capture it. The device field is
     * read when the Runnable runs, not when the event arrives, so a setDevice call made in between
     * decides whether the event is shown.
     */
    @Override
    public void deviceStatusUpdate(final CoBoxDeviceStatusUpdateEvent event) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (event.getDevice().equals(device)) {
                    try {
                        // The model decides which status class getDeviceStatus is cast to: P2v1
                        // and P2v2 use P2DeviceStatus and P3v1 uses P3DeviceStatus. Any other
                        // model clears the message.
                        switch (event.getDevice().getModel()) {
                            case P2v1:
                            case P2v2:
                                CoBox.P2DeviceStatus p2status = (CoBox.P2DeviceStatus)event.getDeviceStatus();
                                // Flags are tested in a fixed priority: reset, pause, trigger
                                // hold, major error, minor error, manual mode. Only the first true
                                // one is shown, so majorError and manualMode both true gives
                                // "Major Error". With none set, the message is cleared with null.
                                if (p2status.resetActive)
                                    jLabelStatusMessage.setText("Reset Active");
                                else if (p2status.pauseActive)
                                    jLabelStatusMessage.setText("Pause Active");
                                else if (p2status.triggerHold)
                                    jLabelStatusMessage.setText("Trigger Hold");
                                else if (p2status.majorError)
                                    jLabelStatusMessage.setText("Major Error");
                                else if (p2status.minorError)
                                    jLabelStatusMessage.setText("Minor Error");
                                else if (p2status.manualMode)
                                    jLabelStatusMessage.setText("Manual Mode");
                                else
                                    jLabelStatusMessage.setText(null);
                                break;
                            case P3v1:
                                CoBox.P3DeviceStatus p3status = (CoBox.P3DeviceStatus)event.getDeviceStatus();
                                // Same priority order as the P2 branch, applied to the P3 status
                                // fields.
                                if (p3status.resetActive)
                                    jLabelStatusMessage.setText("Reset Active");
                                else if (p3status.pauseActive)
                                    jLabelStatusMessage.setText("Pause Active");
                                else if (p3status.triggerHold)
                                    jLabelStatusMessage.setText("Trigger Hold");
                                else if (p3status.majorError)
                                    jLabelStatusMessage.setText("Major Error");
                                else if (p3status.minorError)
                                    jLabelStatusMessage.setText("Minor Error");
                                else if (p3status.manualMode)
                                    jLabelStatusMessage.setText("Manual Mode");
                                else
                                    jLabelStatusMessage.setText(null);
                                break;
                            default:
                                jLabelStatusMessage.setText(null);
                        }
                    } catch (InterruptedException ex) {
                        // If a device call is interrupted, the exception is logged at SEVERE with
                        // no message and the label keeps its previous text.
                        Logger.getLogger(DeviceStatusBarJPanel.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        });
    }

    @Override
    public void sampleCompleteEventResponse(CoBoxSampleCompleteResponseEvent event) {
        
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
    
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel jLabelModel;
    private javax.swing.JLabel jLabelProductID;
    private javax.swing.JLabel jLabelStatusMessage;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JSeparator jSeparator2;
    // End of variables declaration//GEN-END:variables
}
