/*
 * A Swing panel that shows and edits the serial settings of channel 0 of a CoBox: data bits,
 * parity, stop bits and line speed. setDevice decides whether the four combo boxes are filled from
 * the device and enabled, or left disabled. Any combo box action enables Apply and Cancel. Apply
 * writes the selections back and calls applyChanges, Cancel reloads from the device, and both end
 * with the buttons disabled. Setting a combo box selection also fires its action listener, so
 * every reload has to disable the buttons afterwards.
 */
package com.belvezo.gui;

import com.belvezo.device.CoBox;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

public class CommunicationSettingsJPanel extends JPanel{
    /**
     * Null means no device. loadSettingsFromDevice and the Apply handler dereference it, so they
     * need it to be set.
     */
    private CoBox device;
    
    /**
     * initComponents must run first, because setDevice touches the combo boxes and buttons it
     * creates. setDevice(null) then starts the panel with every field and button disabled.
     */
    public CommunicationSettingsJPanel() {
        initComponents();
        setDevice(null);
    }
    
    /**
     * Final, so a subclass cannot override a method that the constructor calls. Passing the device
     * already shown returns at once and keeps any unapplied edits. Passing null again is not
     * short-circuited and simply disables everything once more.
     */
    public final void setDevice(CoBox device) {
        if (device != null && device == this.device)
            return;
        
        this.device = device;
        
        // A device with product ID Y1 is treated like no device: its fields are disabled and
        // nothing is loaded, so the boxes keep whatever values they showed before.
        if (device == null || device.getProductID().equals("Y1"))
            disableAllFields();
        else {
            loadSettingsFromDevice();
            enableAllFields();
        }
        
        // Runs on every path past the early return, so a newly set device, or none, never starts
        // with Apply or Cancel enabled.
        disableButtons();
    }
    
    private void disableAllFields() {
        setAllFieldsEnabled(false);
    }
    
    private void enableAllFields() {
        setAllFieldsEnabled(true);
    }
    
    private void setAllFieldsEnabled(boolean enable) {
        jComboBoxDataBits.setEnabled(enable);
        jComboBoxLineSpeed.setEnabled(enable);
        jComboBoxParity.setEnabled(enable);
        jComboBoxStopBits.setEnabled(enable);
    }
    
    private void enableButtons() {
        setButtonsEnabled(true);
    }
    
    private void disableButtons() {
        setButtonsEnabled(false);
    }
    
    private void setButtonsEnabled(boolean enable) {
        jButtonApply.setEnabled(enable);
        jButtonCancel.setEnabled(enable);
    }
    
    /**
     * Only channel[0] is read. Each numeric setting becomes the matching string; for example, a
     * line speed of 9600 becomes "9600". These combo boxes are not editable, so a value with no
     * matching entry, such as 14400, is not selected and the box keeps its previous choice.
     */
    private void loadSettingsFromDevice() {
        jComboBoxDataBits.setSelectedItem(Integer.toString(device.channel[0].getDataBits()));
        // Maps the parity enum to the box's labels. A value outside these three cases leaves the
        // parity box unchanged.
        switch (device.channel[0].getParity()) {
            case NO_PARITY:
                jComboBoxParity.setSelectedItem("None");
                break;
            case EVEN_PARITY:
                jComboBoxParity.setSelectedItem("Even");
                break;
            case ODD_PARITY:
                jComboBoxParity.setSelectedItem("Odd");
                break;
        }
        jComboBoxStopBits.setSelectedItem(Integer.toString(device.channel[0].getStopBits()));
        jComboBoxLineSpeed.setSelectedItem(Integer.toString(device.channel[0].getLineSpeed()));
        // Each setSelectedItem above fires that box's action listener, which enables the buttons.
        // This call sets them back to disabled, so a plain reload does not look like a pending
        // edit.
        disableButtons();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanelCommunicationSettings = new JPanel();
        jLabelDataBits = new JLabel();
        jComboBoxDataBits = new JComboBox<>();
        jLabelParity = new JLabel();
        jComboBoxParity = new JComboBox<>();
        jLabelStopBits = new JLabel();
        jComboBoxStopBits = new JComboBox<>();
        jLabelLineSpeed = new JLabel();
        jComboBoxLineSpeed = new JComboBox<>();
        jPanelButtons = new JPanel();
        jButtonApply = new JButton();
        jButtonCancel = new JButton();

        setLayout(new BorderLayout());

        jLabelDataBits.setText("Data Bits:");

        jComboBoxDataBits.setModel(new DefaultComboBoxModel<>(new String[] { "7", "8" }));
        jComboBoxDataBits.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jComboBoxDataBitsActionPerformed(evt);
            }
        });

        jLabelParity.setText("Parity:");

        jComboBoxParity.setModel(new DefaultComboBoxModel<>(new String[] { "None", "Even", "Odd" }));
        jComboBoxParity.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jComboBoxParityActionPerformed(evt);
            }
        });

        jLabelStopBits.setText("Stop Bits:");

        jComboBoxStopBits.setModel(new DefaultComboBoxModel<>(new String[] { "1", "2" }));
        jComboBoxStopBits.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jComboBoxStopBitsActionPerformed(evt);
            }
        });

        jLabelLineSpeed.setText("Line Speed:");

        // Line speeds run from 300 to 921600, and Apply parses the chosen string straight back to
        // an int.
        jComboBoxLineSpeed.setModel(new DefaultComboBoxModel<>(new String[] { "300", "600", "1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200", "230400", "460800", "921600" }));
        jComboBoxLineSpeed.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jComboBoxLineSpeedActionPerformed(evt);
            }
        });

        // Two columns: the four labels, a fixed 41-pixel gap, then the combo boxes at their
        // preferred size. Each label shares a baseline row with its box, and the trailing
        // container gaps absorb extra space.
        GroupLayout jPanelCommunicationSettingsLayout = new GroupLayout(jPanelCommunicationSettings);
        jPanelCommunicationSettings.setLayout(jPanelCommunicationSettingsLayout);
        jPanelCommunicationSettingsLayout.setHorizontalGroup(jPanelCommunicationSettingsLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanelCommunicationSettingsLayout.createSequentialGroup().addContainerGap().addGroup(jPanelCommunicationSettingsLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(jLabelDataBits).addComponent(jLabelLineSpeed).addComponent(jLabelParity).addComponent(jLabelStopBits)).addGap(41, 41, 41).addGroup(jPanelCommunicationSettingsLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(jComboBoxParity, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(jComboBoxDataBits, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(jComboBoxStopBits, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(jComboBoxLineSpeed, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addContainerGap(187, Short.MAX_VALUE)));
        jPanelCommunicationSettingsLayout.setVerticalGroup(jPanelCommunicationSettingsLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanelCommunicationSettingsLayout.createSequentialGroup().addContainerGap().addGroup(jPanelCommunicationSettingsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLabelDataBits).addComponent(jComboBoxDataBits, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(jPanelCommunicationSettingsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLabelParity).addComponent(jComboBoxParity, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(jPanelCommunicationSettingsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLabelStopBits).addComponent(jComboBoxStopBits, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(jPanelCommunicationSettingsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLabelLineSpeed).addComponent(jComboBoxLineSpeed, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addContainerGap(129, Short.MAX_VALUE)));

        add(jPanelCommunicationSettings, BorderLayout.CENTER);

        jPanelButtons.setLayout(new FlowLayout(FlowLayout.LEFT));

        jButtonApply.setText("Apply");
        jButtonApply.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonApplyActionPerformed(evt);
            }
        });
        jPanelButtons.add(jButtonApply);

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonCancelActionPerformed(evt);
            }
        });
        jPanelButtons.add(jButtonCancel);

        add(jPanelButtons, BorderLayout.SOUTH);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Writes the combo boxes into channel 1's settings, sends the setup record to the device and
     * shows what the record now holds.
     */
    private void jButtonApplyActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonApplyActionPerformed
        // Each selection is a String because every model holds only strings, and parseInt turns,
        // for example, "8" into 8. Only combo actions enable the buttons, and the combos are
        // disabled while no device or a Y1 device is set.
        device.channel[0].setDataBits(Integer.parseInt((String) jComboBoxDataBits.getSelectedItem()));
        // Reverses the mapping in loadSettingsFromDevice. The model offers only these three
        // labels, so one case always matches.
        switch ((String) jComboBoxParity.getSelectedItem()) {
            case "None":
                device.channel[0].setParity(CoBox.Parity.NO_PARITY);
                break;
            case "Even":
                device.channel[0].setParity(CoBox.Parity.EVEN_PARITY);
                break;
            case "Odd":
                device.channel[0].setParity(CoBox.Parity.ODD_PARITY);
                break;
        }
        device.channel[0].setStopBits(Integer.parseInt((String) jComboBoxStopBits.getSelectedItem()));
        device.channel[0].setLineSpeed(Integer.parseInt((String) jComboBoxLineSpeed.getSelectedItem()));
        // applyChanges is called once, after all four setters, so it sees the full set of new
        // values.
        device.applyChanges();
        // The reload fires every combo's action listener, but loadSettingsFromDevice ends by
        // disabling the buttons, so they finish disabled.
        loadSettingsFromDevice();
        disableButtons();
    }//GEN-LAST:event_jButtonApplyActionPerformed

    /**
     * Discards unapplied selections by refilling the boxes from the device. Nothing is sent to the
     * device.
     */
    private void jButtonCancelActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonCancelActionPerformed
        loadSettingsFromDevice();
        disableButtons();
    }//GEN-LAST:event_jButtonCancelActionPerformed

    /**
     * Any action on a box enables Apply and Cancel, including actions fired by setSelectedItem
     * during a reload. The reload paths disable the buttons again afterwards.
     */
    private void jComboBoxDataBitsActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jComboBoxDataBitsActionPerformed
        enableButtons();
    }//GEN-LAST:event_jComboBoxDataBitsActionPerformed

    private void jComboBoxParityActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jComboBoxParityActionPerformed
        enableButtons();
    }//GEN-LAST:event_jComboBoxParityActionPerformed

    private void jComboBoxStopBitsActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jComboBoxStopBitsActionPerformed
        enableButtons();
    }//GEN-LAST:event_jComboBoxStopBitsActionPerformed

    private void jComboBoxLineSpeedActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jComboBoxLineSpeedActionPerformed
        enableButtons();
    }//GEN-LAST:event_jComboBoxLineSpeedActionPerformed


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jButtonApply;
    private JButton jButtonCancel;
    /**
     * Raw JComboBox, so getSelectedItem returns Object. The String casts in the Apply handler hold
     * because every model built in initComponents contains only strings.
     */
    private JComboBox jComboBoxDataBits;
    private JComboBox jComboBoxLineSpeed;
    private JComboBox jComboBoxParity;
    private JComboBox jComboBoxStopBits;
    private JLabel jLabelDataBits;
    private JLabel jLabelLineSpeed;
    private JLabel jLabelParity;
    private JLabel jLabelStopBits;
    private JPanel jPanelButtons;
    private JPanel jPanelCommunicationSettings;
    // End of variables declaration//GEN-END:variables

}
