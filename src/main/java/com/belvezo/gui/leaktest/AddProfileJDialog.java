package com.belvezo.gui.leaktest;

import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Dialog used to add a new profile step to the queue of profiles to run.
 * This is useful to create queues of profiles.
 */
@SuppressWarnings("serial")
public class AddProfileJDialog extends JDialog {
    
    /**
     * Profile file.
     */
    private File profileFile = null;
    
    /**
     * Profile name.
     */
    private String profileName = "";

    /**
     * Halt on leak setting.
     */
    private boolean haltOnLeak = false;

    /**
     * Dialog canceled flag.
     */
    private boolean dialogCanceled = true;

    /**
     * Test pressure.
     */
    private double testPressure = 0.0;
            
    /**
     * JButton object: Cancel
     */
    private javax.swing.JButton jButtonCancel;
    
    /**
     * JButton object: OK
     */
    private javax.swing.JButton jButtonOK;
    
    /**
     * JButton object: Open File
     */
    private javax.swing.JButton jButtonOpenFile;
    
    /**
     * JCheckBox object: Halt on Leak setting.
     */
    private javax.swing.JCheckBox jCheckBoxHaltOnLeak;
    
    /**
     * JLable object: Halt on Leak label.
     */
    private javax.swing.JLabel jLabelHaltOnLeak;
    
    /**
     * JLabel object: Profile File label.
     */
    private javax.swing.JLabel jLabelProfileFile;
    
    /**
     * JLabel object: Profile Name label.
     */
    private javax.swing.JLabel jLabelProfileName;
    
    /**
     * JLabel object: Test Pressure label.
     */
    private javax.swing.JLabel jLabelTestPressure;
    
    /**
     * JTextField object: Profile File Name
     */
    private javax.swing.JTextField jTextFieldProfileFileName;

    /**
     * JTextField object: Profile Name
     */
    private javax.swing.JTextField jTextFieldProfileName;

    /**
     * JTextField object: Test Pressure
     */
    private javax.swing.JTextField jTextFieldTestPressure;
    
    /**
     * Create a new dialog for adding profiles to the queue.
     * 
     * @param parent Parent frame object.
     * @param modal If true then the dialog will be modal.
     */
    public AddProfileJDialog(java.awt.Frame parent,
            boolean modal) {
        // When modal is true, the caller's setVisible(true) blocks until OK or Cancel hides the
        // dialog. The getters are meant to be read after that.
        super(parent, "Add Profile", modal);
        // With DISPOSE_ON_CLOSE, closing through the title bar skips both button handlers. The
        // dialog then reports canceled, because dialogCanceled starts as true.
        initComponents();
    }

    /**
     * @return If true then the dialog was canceled.
     */
    public boolean isCanceled() {
        
        // This is true unless OK was pressed, including when the window was simply closed.
        return dialogCanceled;
    }
    
    /**
     * @return Get the profile file from the dialog's user selection.
     */
    public File getProfileFile() {
        
        // This is null until a file is approved in the chooser. It keeps that file even if the
        // dialog is then canceled, so callers should check isCanceled first.
        return profileFile;
    }
    
    /**
     * @return Get the profile name that was selected by the user.
     */
    public String getProfileName() {
        // This is an empty string unless OK was pressed. The text is taken as entered, with no
        // trimming and no check that it is non-empty.
        return profileName;
    }

    /**
     * @return Get the halt on leak setting that was selected by the user.
     */
    public boolean getHaltOnLeakSetting() {
        return haltOnLeak;
    }

    /**
     * @return Get the test pressure that was selected by the user.
     */
    public double getTestPressure() {
        // This is 0.0 when the field was blank or could not be parsed, the same as when OK was
        // never pressed. A caller cannot tell an entered 0 from an invalid entry.
        return testPressure;
    }
    
    /**
     * Initialize the component items of the dialog.
     */
    private void initComponents() {
        // Instantiate the components.
        jLabelProfileName = new javax.swing.JLabel();
        jLabelHaltOnLeak = new javax.swing.JLabel();
        jLabelProfileFile = new javax.swing.JLabel();
        jTextFieldProfileName = new javax.swing.JTextField();
        jTextFieldProfileFileName = new javax.swing.JTextField();
        jButtonOpenFile = new javax.swing.JButton();
        jCheckBoxHaltOnLeak = new javax.swing.JCheckBox();
        jButtonOK = new javax.swing.JButton();
        jButtonCancel = new javax.swing.JButton();
        jLabelTestPressure = new javax.swing.JLabel();
        jTextFieldTestPressure = new javax.swing.JTextField();

        // Set the defafult operation if the user clicks the X button.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        // Set the text and listeners of the components.
        jLabelProfileName.setText("Profile Name:");
        jLabelHaltOnLeak.setText("Halt on Leak:");
        jLabelProfileFile.setText("Profile File:");
        jButtonOpenFile.setText("...");
        jButtonOpenFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonOpenFileActionPerformed(evt);
            }
        });
        // The checkbox state is read only in the OK handler, so this listener has nothing to do.
        jCheckBoxHaltOnLeak.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBoxHaltOnLeakActionPerformed(evt);
            }
        });
        jButtonOK.setText("OK");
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
        jLabelTestPressure.setText("Test Pressure:");

        // Form the layout.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(24, 24, 24)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jLabelProfileName)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jTextFieldProfileName, javax.swing.GroupLayout.PREFERRED_SIZE, 231, javax.swing.GroupLayout.PREFERRED_SIZE))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jLabelTestPressure)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(jTextFieldProfileFileName)
                                    .addComponent(jTextFieldTestPressure))))
                        .addGap(53, 53, 53))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelHaltOnLeak)
                        .addGap(7, 7, 7)
                        .addComponent(jCheckBoxHaltOnLeak)
                        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabelProfileFile)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButtonOpenFile, javax.swing.GroupLayout.PREFERRED_SIZE, 41, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(14, 14, 14))))
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGap(19, 19, 19)
                .addComponent(jButtonOK)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonCancel)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(12, 12, 12)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelProfileName)
                    .addComponent(jTextFieldProfileName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelHaltOnLeak)
                    .addComponent(jCheckBoxHaltOnLeak))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelTestPressure)
                    .addComponent(jTextFieldTestPressure, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelProfileFile)
                    .addComponent(jTextFieldProfileFileName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonOpenFile))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 9, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonOK)
                    .addComponent(jButtonCancel))
                .addContainerGap())
        );

        // Size the dialog to fit its components.
        pack();
    }
    
    /**
     * Event handler for the 'Open File' button.
     */
    private void jButtonOpenFileActionPerformed(java.awt.event.ActionEvent evt) {
        // Create the file chooser to allow the user to select the profile
        // file.
        final JFileChooser fc = new JFileChooser();
        // The chooser's parent is LeakTestJFrame.getInstance(), not this dialog.
        int returnVal = fc.showOpenDialog(LeakTestJFrame.getInstance());
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            // Only an approved choice replaces the file, so cancelling the chooser keeps the
            // earlier selection. The text field shows just the file name. Editing that field never
            // changes profileFile.
            profileFile = fc.getSelectedFile();
            jTextFieldProfileFileName.setText(profileFile.getName());
        }
    }

    /**
     * Event handler for the Halt on Leak checkbox.
     */
    private void jCheckBoxHaltOnLeakActionPerformed(java.awt.event.ActionEvent evt) {
        // Currently does nothing since we update when OK is pressed.
    }

    /**
     * Event handler for the Cancel button.
     */
    private void jButtonCancelActionPerformed(java.awt.event.ActionEvent evt) {
        // The result fields are left untouched, so the getters keep their defaults unless OK was
        // pressed earlier.
        dialogCanceled = true;
        setVisible(false);
        dispose();
    }

    /**
     * Event handler for the OK button.
     */
    private void jButtonOKActionPerformed(java.awt.event.ActionEvent evt) {
        // All results are captured here in one step. Before OK is pressed, the getters reflect
        // none of the user's edits.
        dialogCanceled = false;
        profileName = jTextFieldProfileName.getText();
        haltOnLeak = jCheckBoxHaltOnLeak.isSelected();
        if ((jTextFieldTestPressure.getText() == null) || 
                (jTextFieldTestPressure.getText().isEmpty())) {
            testPressure = 0.0;
        }
        else {
            try {
                // Double.parseDouble ignores surrounding whitespace, so " 2.5 " gives 2.5.
                testPressure = Double.parseDouble(jTextFieldTestPressure.getText());
            }
            catch (NumberFormatException e) {
                // The dialog stays open so that the pressure can be corrected.
                JOptionPane.showMessageDialog(this, "The test pressure must be a number.", "Invalid Test Pressure", JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        // Hiding the dialog releases a modal caller waiting in setVisible(true). Disposing it then
        // frees the window's resources.
        setVisible(false);
        dispose();
    }
}
