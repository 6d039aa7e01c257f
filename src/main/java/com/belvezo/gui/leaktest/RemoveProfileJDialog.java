package com.belvezo.gui.leaktest;

import java.util.ArrayList;

import javax.swing.JDialog;

/**
 * Dialog used to choose the profile to remove from the list of profiles.
 */
@SuppressWarnings("serial")
public class RemoveProfileJDialog extends JDialog {

    /**
     * The profiles to choose from, in the order of the combo box.
     */
    private final ArrayList<LeakTestProfile> profiles = LeakTestProfile.getLeakTestProfiles();

    /**
     * Profile chosen with OK.
     */
    private LeakTestProfile profile = null;

    /**
     * Dialog canceled flag. Only OK clears it, so closing the window counts as Cancel.
     */
    private boolean dialogCanceled = true;

    /**
     * JButton object: Cancel
     */
    private javax.swing.JButton jButtonCancel;

    /**
     * JButton object: OK
     */
    private javax.swing.JButton jButtonOK;

    /**
     * JComboBox object: the profile titles.
     */
    private javax.swing.JComboBox<String> jComboBoxProfile;

    /**
     * JLabel object: Profile label.
     */
    private javax.swing.JLabel jLabelProfile;

    /**
     * Create a new dialog for removing a profile.
     *
     * @param parent Parent frame object.
     * @param modal If true then the dialog will be modal.
     */
    public RemoveProfileJDialog(java.awt.Frame parent, boolean modal) {
        super(parent, "Remove Profile", modal);
        initComponents();
    }

    /**
     * @return If true then the dialog was canceled.
     */
    public boolean isCanceled() {
        return dialogCanceled;
    }

    /**
     * @return The profile that was chosen with OK, or null.
     */
    public LeakTestProfile getProfile() {
        return profile;
    }

    /**
     * Initialize the component items of the dialog.
     */
    private void initComponents() {
        jLabelProfile = new javax.swing.JLabel();
        jComboBoxProfile = new javax.swing.JComboBox<>();
        jButtonOK = new javax.swing.JButton();
        jButtonCancel = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabelProfile.setText("Profile:");
        // The profiles are shown by their titles.
        for (LeakTestProfile leakTestProfile : profiles) {
            jComboBoxProfile.addItem(leakTestProfile.getTitle());
        }
        jButtonOK.setText("OK");
        // With no profile there is nothing to remove.
        jButtonOK.setEnabled(!profiles.isEmpty());
        jButtonOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });
        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCancelActionPerformed(evt);
            }
        });

        // Form the layout.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jLabelProfile)
                .addComponent(jComboBoxProfile, javax.swing.GroupLayout.PREFERRED_SIZE, 231, javax.swing.GroupLayout.PREFERRED_SIZE))
            .addGroup(layout.createSequentialGroup()
                .addComponent(jButtonOK)
                .addComponent(jButtonCancel))
        );
        layout.setVerticalGroup(
            layout.createSequentialGroup()
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(jLabelProfile)
                .addComponent(jComboBoxProfile, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(jButtonOK)
                .addComponent(jButtonCancel))
        );

        // Size the dialog to fit its components.
        pack();
    }

    /**
     * Event handler for the Cancel button.
     */
    private void jButtonCancelActionPerformed(java.awt.event.ActionEvent evt) {
        dialogCanceled = true;
        setVisible(false);
        dispose();
    }

    /**
     * Event handler for the OK button.
     */
    private void jButtonOKActionPerformed(java.awt.event.ActionEvent evt) {
        dialogCanceled = false;
        profile = profiles.get(jComboBoxProfile.getSelectedIndex());
        setVisible(false);
        dispose();
    }
}
