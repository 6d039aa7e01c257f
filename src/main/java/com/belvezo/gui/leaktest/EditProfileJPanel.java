/*
 * Edits one leak test profile, with a scrolling table of its time and events in the centre and a
 * single column of five buttons on the west. setProfile must run first: it keeps the listed
 * profile and a working copy, and loads the profile's file into the table. Settings replaces the
 * working copy, and Insert and Delete change the table. Save writes the table and swaps the listed
 * entry for the working copy, and both Save and Cancel return to profile selection.
 */
package com.belvezo.gui.leaktest;

import com.belvezo.gui.TimeAndEventsJTable;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class EditProfileJPanel extends JPanel {

    /**
     * The profile as listed in leaktests.properties; Save uses it to find both the events file and
     * the entry to replace.
     */
    LeakTestProfile profile = null;
    /**
     * Working copy that Settings replaces; its file name always matches profile's, because
     * Settings carries the current file name over.
     */
    LeakTestProfile newProfile = null;

    private class SettingsJButton extends JButton implements ActionListener {

        public SettingsJButton(String text) {
            super(text);
            setFont(LeakTestJFrame.DEFAULT_FONT);
            addActionListener(this);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            System.out.println("*** EditProfileJPanel SettingsJButton action listener called: " + e.getActionCommand());
            ProfileSettingsJDialog profileSettingsDialog = new ProfileSettingsJDialog(LeakTestJFrame.getInstance(), true);
            // The dialog is filled from newProfile, so reopening Settings shows the last accepted
            // values rather than the saved ones.
            profileSettingsDialog.setProfile(newProfile);
            profileSettingsDialog.setVisible(true);
            
            // Canceling the dialog leaves newProfile exactly as it was.
            if (!profileSettingsDialog.isCanceled()) {
                String profileName = profileSettingsDialog.getProfileName();
                boolean haltOnLeak = profileSettingsDialog.getHaltOnLeakSetting();
                double testPressure = profileSettingsDialog.getTestPressure();
                // A blank or whitespace-only name is rejected, and newProfile is left unchanged. So
                // is a name with ':', which separates the fields of leaktests.properties.
                if (profileName != null && !profileName.trim().isEmpty() && !profileName.contains(":")) {
                    // Builds a new object with the trimmed name and keeps the current file name,
                    // so renaming never renames the events file; for example "  Pump A " becomes
                    // "Pump A".
                    newProfile = new LeakTestProfile(profileName.trim(), haltOnLeak, testPressure, newProfile.getFileName());
                } else {
                    JOptionPane.showMessageDialog(
                            this,
                            "The profile name is invalid. The settings were not changed.",
                            "Invalid Name",
                            JOptionPane.WARNING_MESSAGE);
                }
            }
        }
    }

    private class InsertJButton extends JButton implements ActionListener {
        
        public InsertJButton(String text) {
            super(text);
            setFont(LeakTestJFrame.DEFAULT_FONT);
            addActionListener(this);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            timeAndEventsJTable.insertRow();
        }
    }

    private class DeleteJButton extends JButton implements ActionListener {
        
        public DeleteJButton(String text) {
            super(text);
            setFont(LeakTestJFrame.DEFAULT_FONT);
            addActionListener(this);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            timeAndEventsJTable.removeRow();
        }
    }

    private class SaveJButton extends JButton implements ActionListener {

        public SaveJButton(String text) {
            super(text);
            setFont(LeakTestJFrame.DEFAULT_FONT);
            addActionListener(this);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                System.out.println("*** EditProfileJPanel SaveJButton action listener called: " + e.getActionCommand());
                // The table goes to the original profile's file; if that write fails, the
                // properties stay unchanged and the editor stays open.
                timeAndEventsJTable.writeTimeAndEvents(new File(profile.getFileName()));
                // Entries match by title alone, so the original profile still finds the old line
                // after a rename: editing "A" into "B" finds the "A" line and writes "B" in its
                // place.
                LeakTestProfile.replaceLeakTestProfile(profile, newProfile);
                // Reloads the profile buttons, so a renamed profile shows its new title.
                LeakTestJFrame.getInstance().setSelectProfileView();
            } catch (FileNotFoundException ex) {
                JOptionPane.showMessageDialog(this, "Unable to create or write to file", "File Save Error", JOptionPane.ERROR_MESSAGE);
                Logger.getLogger(EditProfileJPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    private class CancelJButton extends JButton implements ActionListener {

        public CancelJButton(String text) {
            super(text);
            setFont(LeakTestJFrame.DEFAULT_FONT);
            addActionListener(this);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Nothing is written, so table edits and Settings changes are dropped; the next
            // setProfile rereads the file and recopies the profile.
            LeakTestJFrame.getInstance().setSelectProfileView();
        }
    }
    
    TimeAndEventsJTable timeAndEventsJTable;
    
    public EditProfileJPanel() {
        setLayout(new BorderLayout());
        
        //add time and events table in the middle
        timeAndEventsJTable = new TimeAndEventsJTable();
        JScrollPane jScrollPane = new JScrollPane();
        jScrollPane.setViewportView(timeAndEventsJTable);
        add(jScrollPane, BorderLayout.CENTER);
        
        //setup the layout of the buttons to be displayed
        JPanel buttonPanel = new JPanel();
        GridLayout gridLayout = new GridLayout();
        // Five rows by one column stacks the five buttons and gives each an equal share of the
        // height.
        gridLayout.setRows(5);
        gridLayout.setColumns(1);
        buttonPanel.setLayout(gridLayout);
        
        //add the buttons to the panel
        SettingsJButton renameButton = new SettingsJButton("Settings");
        InsertJButton insertButton = new InsertJButton("Insert");
        DeleteJButton deleteButton = new DeleteJButton("Delete");
        CancelJButton cancelButton = new CancelJButton("Cancel");
        SaveJButton saveButton = new SaveJButton("Save");
        buttonPanel.add(renameButton);
        buttonPanel.add(insertButton);
        buttonPanel.add(deleteButton);
        buttonPanel.add(cancelButton);
        buttonPanel.add(saveButton);
        
        //place the button panel on the west side
        add(buttonPanel, BorderLayout.WEST);
    }
    
    /**
     * This sets the LeakTestProfile associated with this panel.
     * @param profile the profile to edit
     */
    public void setProfile(LeakTestProfile profile) {
        
        //keep the original profile
        this.profile = profile;
        // A separate copy lets Settings replace newProfile while profile keeps the title that Save
        // needs to find the old entry.
        newProfile = new LeakTestProfile(profile);
        
        //set title and read in file to fill table
        LeakTestJFrame.getInstance().setSubTitle(profile.getTitle());
        // The table is filled from the file on disk; the profile object holds only the title,
        // settings and file name.
        timeAndEventsJTable.readTimeAndEvents(new File(profile.getFileName()));
    }
}
