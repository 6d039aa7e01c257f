package com.belvezo.gui.leaktest;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Grid of up to fourteen profile buttons, then Add and Remove. Profiles are first read from
 * leaktests.properties, one per line, and later reloaded from
 * LeakTestProfile.getLeakTestProfiles().
 */
public class ProfileJPanel extends JPanel {

    /**
     * Used for the outer panel's border and, through the same Border object, for the inner grid
     * panel's border, so the buttons sit twice this distance from the edge.
     */
    private static final int BORDER_SIZE = 10;
    
    private JPanel buttonPanel = new JPanel();
    
    /**
     * A custom JButton to be used with each profile button
     */
    private class ProfileJButton extends JButton implements ActionListener {
        
        /**
         * Null while the button is a placeholder. It is kept in step with setEnabled, so a
         * disabled button holds no profile.
         */
        private LeakTestProfile profile = null;
        
        /**
         * Construct with text and background color but no profile assigned
         * 
         * @param text
         * @param color 
         */
        public ProfileJButton(String text, Color color) {
            super(text);
            this.setFont(LeakTestJFrame.DEFAULT_FONT);
            this.setBackground(color);
        }
        
        /**
         * Construct with profile and background color
         * 
         * @param profile
         * @param color 
         */
        public ProfileJButton(LeakTestProfile profile, Color color) {
            this(profile.getTitle(), color);
            this.profile = profile;
        }
        
        /**
         * Associate this button with a profile
         * 
         * @param profile 
         */
        public void setProfile(LeakTestProfile profile) {
            this.setText(profile.getTitle());
            this.profile = profile;
        }
        
        /**
         * Unset the button's profile and set its text.
         * 
         * @param title
         */
        public void clearProfile(String title) {
            this.setText(title);
            this.profile = null;
        }

        /**
         * When clicked, set the leak test view to this profile's test
         * 
         * @param e 
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            System.out.println("*** ProfileJButton action listener called: " + e.getActionCommand());
            System.out.println(e);
            
            // Only enabled buttons fire, and in the shown flows those always hold a profile, so
            // profile is not null here.
            LeakTestJFrame.getInstance().setProfileView(profile);
        }
    }
    
    /**
     * A custom JButton to be used with Add button
     */
    private class AddProfileJButton extends JButton implements ActionListener {
        
        /**
         * Construct with text and background color
         * 
         * @param text
         * @param color 
         */
        public AddProfileJButton(String text, Color color) {
            super(text);
            this.setFont(LeakTestJFrame.DEFAULT_FONT);
            this.setBackground(color);
        }
        
        /**
         * When clicked, ask for the new profile's settings, add the profile
         * and show it in the edit view
         * 
         * @param e 
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            System.out.println("*** AddProfileJButton action listener called: " + e.getActionCommand());

            // The dialog is modal, so setVisible blocks until it closes and the getters below read
            // its final values.
            AddProfileJDialog addProfileDialog = new AddProfileJDialog(LeakTestJFrame.getInstance(), true);
            addProfileDialog.setVisible(true);

            if (!addProfileDialog.isCanceled()) {
                try {
                    String profileName = addProfileDialog.getProfileName();
                    boolean haltOnLeak = addProfileDialog.getHaltOnLeakSetting();
                    double testPressure = addProfileDialog.getTestPressure();
                    File profileFile = addProfileDialog.getProfileFile();

                    // A name that is null or only whitespace is rejected. A valid name is stored
                    // trimmed, so "  Test 1 " becomes "Test 1".
                    if (profileName != null && !profileName.trim().isEmpty()) {
                        LeakTestProfile profile = LeakTestProfile.addLeakTestProfile(profileName.trim(), haltOnLeak, testPressure, profileFile);

                        LeakTestJFrame.getInstance().setEditProfileView(profile);

                    } else {
                        JOptionPane.showMessageDialog(this, "The profile name is invalid. The profile was not added.", "Invalid Name", JOptionPane.WARNING_MESSAGE);
                    }
                } catch (IOException ex) {
                    // The view stays as it was, and the message tells why.
                    Logger.getLogger(ProfileJPanel.class.getName()).log(Level.SEVERE, null, ex);
                    JOptionPane.showMessageDialog(this, ex.getMessage() + " The profile was not added.", "Profile Not Added", JOptionPane.WARNING_MESSAGE);
                }
            }
        }
    }
    
    /**
     * A custom JButton to be used with Remove button
     */
    private class RemoveProfileJButton extends JButton implements ActionListener {
        
        /**
         * Construct with text and background color
         * 
         * @param text
         * @param color 
         */
        public RemoveProfileJButton(String text, Color color) {
            super(text);
            this.setFont(LeakTestJFrame.DEFAULT_FONT);
            this.setBackground(color);
        }
        
        /**
         * When clicked, ask for the profile to remove, remove it and reload
         * the profile buttons
         * 
         * @param e 
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            System.out.println("*** RemoveProfileJButton action listener called: " + e.getActionCommand());
            
            // Modal as above. On cancel nothing is removed and the buttons are left as they are.
            RemoveProfileJDialog removeProfileDialog = new RemoveProfileJDialog(LeakTestJFrame.getInstance(), true);
            removeProfileDialog.setVisible(true);

            if (!removeProfileDialog.isCanceled()) {
                LeakTestProfile profile = removeProfileDialog.getProfile();
                
                LeakTestProfile.removeLeakTestProfile(profile);
                
                // Remaining profiles shift down to fill the gap, so a button's slot is positional
                // and not tied to one profile.
                loadProfileButtons();
            }
        }
    }
    
    /**
     * Default constructor
     */
    public ProfileJPanel() {
        //Set the panel
        Border border = BorderFactory.createEmptyBorder(BORDER_SIZE, BORDER_SIZE, BORDER_SIZE, BORDER_SIZE);
        this.setBorder(border);
        
        BorderLayout borderLayout = new BorderLayout();
        this.setLayout(borderLayout);
        
        //Layout the buttons
        GridLayout gridLayout = new GridLayout();
        gridLayout.setRows(4);
        gridLayout.setColumns(4);
        gridLayout.setHgap(10);
        gridLayout.setVgap(10);
        
        buttonPanel.setLayout(gridLayout);
        buttonPanel.setBorder(border);
        
        BufferedReader profilesReader = null;
        
        try {
            File profileFile = new File("leaktests.properties");
            
            // Creating an empty file on first run lets the reader open. Every slot then becomes a
            // placeholder.
            if (!profileFile.exists()) {
                profileFile.createNewFile();
            }
            
            profilesReader = new BufferedReader(new FileReader("leaktests.properties"));
            
        } catch (FileNotFoundException ex) {
            Logger.getLogger(ProfileJPanel.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(ProfileJPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        // 4 x 4 = 16 grid cells, less 2 for Add and Remove, leaves 14 profile slots.
        for (int i = 0; i < gridLayout.getRows() * gridLayout.getColumns() - 2; i++) {

            String profileProperties = null;

            try {
                // Once the end of the file is reached, readLine keeps returning null, so every
                // remaining slot becomes a placeholder; so does every slot when the file could
                // not be opened.
                profileProperties = profilesReader == null ? null : profilesReader.readLine();
            } catch (IOException ex) {
                Logger.getLogger(ProfileJPanel.class.getName()).log(Level.SEVERE, null, ex);
            }

            if (profileProperties == null) {
                // Placeholder labels use the 1-based slot number, e.g. index 0 shows "Profile 1".
                // loadProfileButtons uses the same text.
                ProfileJButton button = new ProfileJButton("Profile " + (i + 1), LeakTestJFrame.PAIR_BLUE);
                button.setEnabled(false);
                button.addActionListener(button);
                buttonPanel.add(button);

            } else if (!profileProperties.trim().equals("")) {
                LeakTestProfile profile = new LeakTestProfile(profileProperties);
                ProfileJButton button = new ProfileJButton(profile, LeakTestJFrame.PAIR_BLUE);
                button.setEnabled(true);
                button.addActionListener(button);
                buttonPanel.add(button);
            }
        }
        
        if (profilesReader != null) {
            try {
                profilesReader.close();
            } catch (IOException ex) {
                Logger.getLogger(ProfileJPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // Add and Remove are added after the profile buttons, so they take the last two grid
        // cells. loadProfileButtons depends on this order.
        AddProfileJButton addButton = new AddProfileJButton("Add", LeakTestJFrame.PAIR_LIGHT_BLUE);
        addButton.addActionListener(addButton);
        buttonPanel.add(addButton);
        
        RemoveProfileJButton removeButton = new RemoveProfileJButton("Remove", LeakTestJFrame.PAIR_LIGHT_BLUE);
        removeButton.addActionListener(removeButton);
        buttonPanel.add(removeButton);
        
        this.add(buttonPanel, BorderLayout.CENTER);
    }
    
    /**
     * Reload each of the profile buttons from the current profiles
     */
    public void loadProfileButtons() {
        ArrayList<LeakTestProfile> leakTestProfiles = LeakTestProfile.getLeakTestProfiles();
        Component[] buttonComponents = buttonPanel.getComponents();
        
        // Treats every component except the last two as a ProfileJButton, in slot order.
        for (int i = 0; i < buttonComponents.length - 2; i++) {
            ProfileJButton button = (ProfileJButton)buttonComponents[i];
            
            // Slot i shows profile i. Profiles beyond the number of slots get no button.
            if (i < leakTestProfiles.size()) {
                button.setProfile(leakTestProfiles.get(i));
                button.setEnabled(true);
                
            } else {
                button.clearProfile("Profile " + (i + 1));
                button.setEnabled(false);
            }
        }
    }
}
