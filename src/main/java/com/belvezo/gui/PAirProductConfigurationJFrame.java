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

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

public class PAirProductConfigurationJFrame extends JFrame implements CoBoxEventListener {

    private JMenuItem ExitMenuItem;
    private JMenuBar SetupMenuBox;
    private JMenuItem VersionMenuItem;
    private JMenu jMenuFile;
    private JMenu jMenuAbout;
    private JMenuItem jMenuAddDevice;
    private CommunicationSettingsJPanel jPanelChannel1;
    private JPanel jPanelDeviceSettings;
    private EthernetControlJPanel jPanelEthernetControl;
    private IPAddressSettingsJPanel jPanelIPAddressSettings;
    private PAirDefaultsSettingsJPanel jPanelPAirDefaults;
    private LeakTestJPanel jPanelLeakTest;
    private DeviceStatusBarJPanel jPanelStatusBar;
    private TimeAndEventsJPanel jPanelTimeAndEvents;
    private JScrollPane jScrollPaneDevices;
    private JSplitPane jSplitPane;
    private JTabbedPane jTabbedPaneDeviceSettings;
    private JTree jTreeCoBoxDevices;
    private static PAirProductConfigurationJFrame instance = null;
    private static ImageIcon redDeviceIcon;
    private static ImageIcon yellowDeviceIcon;
    private static ImageIcon greenDeviceIcon;

    /**
     * Creates new form PAirProductConfigurationJFrame
     *
     * @throws java.lang.InterruptedException
     */
    public PAirProductConfigurationJFrame() throws InterruptedException {
        // Set before anything else runs so that getInstance() already returns this frame while the
        // panels and listeners are being built.
        instance = this;
        initComponents();
        // Every panel starts with no device, so nothing can be edited until a device is selected
        // in the tree.
        jPanelIPAddressSettings.setDevice(null);
        jPanelChannel1.setDevice(null);
        jPanelPAirDefaults.setDevice(null);    
        jPanelTimeAndEvents.setDevice(null);
        jPanelEthernetControl.setDevice(null);
        jPanelLeakTest.setDevice(null);
        jPanelStatusBar.setDevice(null);

        // The frame is created with DO_NOTHING_ON_CLOSE, so closing the window does nothing unless
        // this listener handles it.
        addWindowListener(new PAirWindowListener(this));

        // The icons are static and are loaded again by every construction. The tree renderer reads
        // them each time it paints, so they must be loaded before the first device node is drawn.
        redDeviceIcon = new ImageIcon(getClass().getClassLoader().getResource("res/media-record-red.png"));
        yellowDeviceIcon = new ImageIcon(getClass().getClassLoader().getResource("res/media-record-yellow.png"));
        greenDeviceIcon = new ImageIcon(getClass().getClassLoader().getResource("res/media-record-green.png"));

        jTreeCoBoxDevices.setCellRenderer(new CoBoxDeviceTreeRenderer());
        getContentPane().setBackground(Color.white);

        // Registering can trigger the CoBox event listener callbacks
        // very soon after this statement
        CoBox.addEventListener(this);

        // Add the currently discovered CoBox devices
        Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Adding devices to tree node");
        // These are devices found before the listener was registered. A device can also arrive
        // through the listener at about the same time. Both paths go through deviceDiscovered,
        // which queues onto the event dispatch thread, and filterDeviceDiscovered drops the second
        // copy.
        for (CoBox device : CoBox.devices()) {
            Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "... Adding {0}", device.getInetAddress().getHostAddress());
            deviceDiscovered(new CoBoxDiscoveredEvent(device));
        }

    }

    /**
     * Get the instance of this window
     *
     * @return
     */
    public static PAirProductConfigurationJFrame getInstance() {
        // Returns null until the first frame has been constructed.
        return instance;
    }

    public JTabbedPane getTabbedPane() {
        return jTabbedPaneDeviceSettings;
    }

    /**
     * This method is called from within the constructor to initialize all the
     * form components.
     *
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jSplitPane = new JSplitPane();
        jScrollPaneDevices = new JScrollPane();
        jTreeCoBoxDevices = new JTree();
        jPanelDeviceSettings = new JPanel();
        jTabbedPaneDeviceSettings = new JTabbedPane();
        jPanelIPAddressSettings = new IPAddressSettingsJPanel();
        jPanelPAirDefaults = new PAirDefaultsSettingsJPanel();
        jPanelChannel1 = new CommunicationSettingsJPanel();
        jPanelTimeAndEvents = new TimeAndEventsJPanel();
        jPanelEthernetControl = new EthernetControlJPanel();
        jPanelLeakTest = new LeakTestJPanel();
        jPanelStatusBar = new DeviceStatusBarJPanel();
        SetupMenuBox = new JMenuBar();
        jMenuFile = new JMenu();
        jMenuAddDevice = new JMenuItem();
        ExitMenuItem = new JMenuItem();
        jMenuAbout = new JMenu();
        VersionMenuItem = new JMenuItem();

        // The window close button is left to PAirWindowListener.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("P-Air Product Configuration Application");

        // The device tree gets the first 170 pixels of the split pane's width.
        jSplitPane.setDividerLocation(170);

        jTreeCoBoxDevices.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        // The root's user object is a String, never a CoBox. The instanceof checks below rely on
        // this to skip the root.
        DefaultMutableTreeNode treeNode1 = new DefaultMutableTreeNode("Proportion-Air Devices");
        jTreeCoBoxDevices.setModel(new DefaultTreeModel(treeNode1));
        jTreeCoBoxDevices.setMaximumSize(new Dimension(32767, 21));
        jTreeCoBoxDevices.setMinimumSize(new Dimension(156, 0));
        jTreeCoBoxDevices.setOpaque(false);
        // Single selection means getLastSelectedPathComponent() names the one device that the
        // panels should show.
        jTreeCoBoxDevices.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        jTreeCoBoxDevices.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent evt) {
                jTreeCoBoxDevicesValueChanged(evt);
            }
        });
        jScrollPaneDevices.setViewportView(jTreeCoBoxDevices);

        jSplitPane.setLeftComponent(jScrollPaneDevices);

        jPanelDeviceSettings.setLayout(new BorderLayout());

        jTabbedPaneDeviceSettings.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        jTabbedPaneDeviceSettings.addTab("IP Address", jPanelIPAddressSettings);
        jTabbedPaneDeviceSettings.addTab("Defaults", jPanelPAirDefaults);
        jTabbedPaneDeviceSettings.addTab("Communication", jPanelChannel1);
        jTabbedPaneDeviceSettings.addTab("Time and Events", jPanelTimeAndEvents);
        jTabbedPaneDeviceSettings.addTab("E-NET", jPanelEthernetControl);

        jPanelDeviceSettings.add(jTabbedPaneDeviceSettings, BorderLayout.CENTER);
        jPanelDeviceSettings.add(jPanelStatusBar, BorderLayout.SOUTH);

        jSplitPane.setRightComponent(jPanelDeviceSettings);

        getContentPane().add(jSplitPane, BorderLayout.CENTER);

        jMenuFile.setText("File");

        jMenuAddDevice.setText("Add Device ...");
        jMenuAddDevice.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuAddDeviceActionPerformed(evt);
            }
        });
        jMenuFile.add(jMenuAddDevice);

        ExitMenuItem.setText("Exit");
        ExitMenuItem.setToolTipText("Exits the program");
        ExitMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ExitMenuItemActionPerformed(evt);
            }
        });
        jMenuFile.add(ExitMenuItem);

        SetupMenuBox.add(jMenuFile);

        jMenuAbout.setText("About");

        VersionMenuItem.setText("Version 2.07");
        VersionMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                VersionMenuItemActionPerformed(evt);
            }
        });
        jMenuAbout.add(VersionMenuItem);

        SetupMenuBox.add(jMenuAbout);

        setJMenuBar(SetupMenuBox);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void ExitMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_ExitMenuItemActionPerformed
        try {
            Logger.getLogger(PAirWindowListener.class.getName()).log(Level.INFO, "Shutting down application");
            // Devices are shut down before the frame is hidden and disposed.
            CoBox.shutdown(this);
            setVisible(false);
            dispose();
        } catch (NullPointerException e) {
            Logger.getLogger(PAirProductConfigurationJFrame.class.getName()).log(Level.SEVERE, "Shutdown failed", e);
        }

    }//GEN-LAST:event_ExitMenuItemActionPerformed

    private void jTreeCoBoxDevicesValueChanged(TreeSelectionEvent evt) {//GEN-FIRST:event_jTreeCoBoxDevicesValueChanged
        // Determine what is selected.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) jTreeCoBoxDevices.getLastSelectedPathComponent();

        // If nothing is selected then simply return
        if (node == null) {
            return;
        } else if (node.isRoot()) {
            Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Selected the root");
            return;
        }

        // At this point we know it can only be a CoBox device
        if (node.isLeaf() & node.getUserObject() instanceof CoBox) {
            try {
                CoBox device = (CoBox) node.getUserObject();
                Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "CoBox device selected: {0}", device);
                // The state decides which panels get the device. UNKNOWN clears all of them,
                // including the status bar. DISCOVERING gives the device only to the status bar.
                // CONFIGURING adds the IP address and communication panels. COMMUNICATING gives it
                // to every panel. Any other state leaves the panels as they were.
                switch (device.getState()) {
                    case UNKNOWN:
                        // Disable the tabs with our settings
                        jPanelIPAddressSettings.setDevice(null);
                        jPanelChannel1.setDevice(null);
                        jPanelPAirDefaults.setDevice(null);
                        jPanelTimeAndEvents.setDevice(null);
                        jPanelEthernetControl.setDevice(null);
                        jPanelLeakTest.setDevice(null);
                        jPanelStatusBar.setDevice(null);
                        break;
                    case DISCOVERING:
                        // Disable the tabs with our settings
                        jPanelIPAddressSettings.setDevice(null);
                        jPanelChannel1.setDevice(null);
                        jPanelPAirDefaults.setDevice(null);
                        jPanelTimeAndEvents.setDevice(null);
                        jPanelEthernetControl.setDevice(null);
                        jPanelLeakTest.setDevice(null);
                        jPanelStatusBar.setDevice(device);
                        break;
                    case CONFIGURING:
                        // Enable only the IP address and communication settings
                        jPanelIPAddressSettings.setDevice(device);
                        jPanelChannel1.setDevice(device);
                        jPanelPAirDefaults.setDevice(null);
                        jPanelTimeAndEvents.setDevice(null);
                        jPanelEthernetControl.setDevice(null);
                        jPanelLeakTest.setDevice(null);
                        jPanelStatusBar.setDevice(device);
                        break;
                    case COMMUNICATING:
                        // Enable the tab with our settings
                        // Remember which tab was selected, because we never want it
                        // to change under the user.
                        int selectedTab = jTabbedPaneDeviceSettings.getSelectedIndex();
                        jPanelIPAddressSettings.setDevice(device);
                        jPanelChannel1.setDevice(device);
                        jPanelPAirDefaults.setDevice(device);
                        jPanelTimeAndEvents.setDevice(device);
                        jPanelEthernetControl.setDevice(device);
                        jPanelLeakTest.setDevice(device);
                        jPanelStatusBar.setDevice(device);
                        // Restore the tab that must be selected
                        if (selectedTab != jTabbedPaneDeviceSettings.getSelectedIndex()) {
                            jTabbedPaneDeviceSettings.setSelectedIndex(selectedTab);
                        }
                        break;
                }
            } catch (InterruptedException ex) {
                Logger.getLogger(PAirProductConfigurationJFrame.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }//GEN-LAST:event_jTreeCoBoxDevicesValueChanged

    private void jMenuAddDeviceActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jMenuAddDeviceActionPerformed
                // Ask for the IP address of the device that they want to add
        String inputString = JOptionPane.showInputDialog(this, "Enter IP address of device", "Add Device", JOptionPane.QUESTION_MESSAGE);

        // If they entered something
        if (inputString != null) {
            try {
                // Attempt to add a device at this location
                CoBox.manuallyAddDevice(InetAddress.getByName(inputString));
            } catch (UnknownHostException ex) {
                JOptionPane.showMessageDialog(this, "An error was encountered adding the device, most likely due to an invalid IP address.", "Invalid IP Address", JOptionPane.ERROR_MESSAGE);
            }
        }
    }//GEN-LAST:event_jMenuAddDeviceActionPerformed

    private void VersionMenuItemActionPerformed(ActionEvent evt) {//GEN-FIRST:event_VersionMenuItemActionPerformed
        JOptionPane.showMessageDialog(this, getTitle() + "\n" + VersionMenuItem.getText(), "About", JOptionPane.INFORMATION_MESSAGE);
    }//GEN-LAST:event_VersionMenuItemActionPerformed

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Set the Nimbus look and feel */
        //<editor-fold defaultstate="collapsed" desc=" Look and feel setting code (optional) ">
        /* If Nimbus is not available, stay with the default look and feel. */
        try {
            // Nimbus is chosen by its name. If it is not installed, the loop ends without a change
            // and the default look and feel stays.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (IllegalAccessException ex) {
            Logger.getLogger(PAirProductConfigurationJFrame.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedLookAndFeelException ex) {
            Logger.getLogger(PAirProductConfigurationJFrame.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(PAirProductConfigurationJFrame.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(PAirProductConfigurationJFrame.class.getName()).log(Level.SEVERE, null, ex);
        }
        //</editor-fold>

        /* Create and display the form on the event dispatch thread, which also adds the discovered devices */
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    new PAirProductConfigurationJFrame().setVisible(true);
                } catch (InterruptedException ex) {
                    Logger.getLogger(PAirProductConfigurationJFrame.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });

    }

    /**
     * We are keeping track of all CoBox devices that we find on the network.
     * Devices that are already in the tree are ignored.
     *
     * @param event
     */
    public void deviceDiscovered(final CoBoxDiscoveredEvent event) {
        // The listener may be called from any thread. Queuing onto the event dispatch thread keeps
        // tree changes there and runs duplicate checks one at a time.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                filterDeviceDiscovered(event);
            }
        });
    }

    private void filterDeviceDiscovered(final CoBoxDiscoveredEvent event) {
        // Get values from the tree and enumerate them
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) jTreeCoBoxDevices.getModel().getRoot();
        // The whole tree is walked, root included. The root is skipped by the instanceof check.
        Enumeration nodes = root.breadthFirstEnumeration();

        // Enumerate through all the nodes of the tree, and if we have 
        // already seen this node then we can just simply ignore what is
        // happening
        while (nodes.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
            // Duplicates are decided by CoBox.equals, not by node identity.
            if (node.getUserObject() instanceof CoBox && node.getUserObject().equals(event.getDevice())) {
                // We already saw this device so we won't take further action
                return;
            }
        }

        // This is a new device and we need to add this device to our
        // collection of found devices for this copy of the program
        Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Adding new device to tree view: {0}", event.getSource());
        // With allowsChildren set to false, a device node can never get children. It therefore
        // stays a leaf, which the selection handler and the renderer both check for.
        DefaultMutableTreeNode device = new DefaultMutableTreeNode(event.getDevice(), false);
        root.add(device);
        // The root label is shown once there is at least one device under it.
        jTreeCoBoxDevices.setRootVisible(true);
        Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "... there are now {0} rows in the tree", root.getChildCount());
        // root.add changes the node but fires no model event. This call makes the tree pick up the
        // new row.
        jTreeCoBoxDevices.updateUI();
    }

    /**
     * Called when a device changes its IP address to something else. The tree
     * is repainted so that it shows the new address.
     *
     * @param event
     */
    public void deviceAddressChanged(CoBoxAddressChangeEvent event) {
        // The node still holds the same CoBox object, so repainting draws it from the device's
        // current values.
        jTreeCoBoxDevices.repaint();
        Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Device address changed");
    }

    /**
     * Called when a device answers an automatic advance. Not used here.
     *
     * @param event
     */
    public void automaticAdvanceResponse(CoBoxAutomaticAdvanceResponseEvent event) {
    }

    /**
     * Called when configuration information comes in for the device. At this
     * point we know the devices have communicated because their IP address is
     * already known by us.
     *
     * @param event
     */
    @Override
    public void deviceConfigurationReceived(CoBoxConfigurationReceivedEvent event) {
        Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Device configuration received for {0}", event.getDevice().getInetAddress().getHostAddress());
    }

    /**
     * Called when configuration information for a device changed.
     *
     * @param event
     */
    public void deviceConfigurationChanged(CoBoxConfigurationChangedEvent event) {
        Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Device configuration changed");
    }

    /**
     * Called when a device communication state changes. They can go from
     * unknown to configuring to communicating or vice versa.
     *
     * @param event
     */
    @Override
    public void deviceCommunicationStateChanged(final CoBoxCommunicationStateChangedEvent event) {
        // Put this on the event queue so that the panels are updated on the
        // event dispatch thread
        SwingUtilities.invokeLater(new Runnable() {

            // Runs on the event dispatch thread, so the panels and the tree selection are read and
            // changed there.
            @Override
            public void run() {
                // Only the last selected node is updated; if there is none
                // nothing but a repaint is done
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) jTreeCoBoxDevices.getLastSelectedPathComponent();
                // && binds looser than &, so this reads as node != null && (isLeaf & instanceof
                // CoBox). A null node is rejected before it is used.
                if (node != null && node.isLeaf() & node.getUserObject() instanceof CoBox) {
                    // Check to see if they match
                    CoBox selectedDevice = (CoBox) node.getUserObject();
                    CoBox changedDevice = event.getDevice();

                    // Only the selected device drives the panels. A state change on any other
                    // device only leads to the repaint below.
                    if (selectedDevice.equals(changedDevice)) {
                        // The same state-to-panel rules apply as on selection, except that the
                        // status bar is not touched here. It keeps the device it was given when
                        // the node was selected.
                        switch (changedDevice.getState()) {
                            case UNKNOWN:
                                // Disable the tabs with our settings
                                jPanelIPAddressSettings.setDevice(null);
                                jPanelChannel1.setDevice(null);
                                jPanelPAirDefaults.setDevice(null);
                                jPanelTimeAndEvents.setDevice(null);
                                jPanelEthernetControl.setDevice(null);
                                jPanelLeakTest.setDevice(null);
                                break;
                            case DISCOVERING:
                                // Disable the tabs with our settings
                                jPanelIPAddressSettings.setDevice(null);
                                jPanelChannel1.setDevice(null);
                                jPanelPAirDefaults.setDevice(null);    
                                jPanelTimeAndEvents.setDevice(null);
                                jPanelEthernetControl.setDevice(null);
                                jPanelLeakTest.setDevice(null);
                                break;
                            case CONFIGURING:
                                // Enable only the IP address and communication settings
                                jPanelIPAddressSettings.setDevice(changedDevice);
                                jPanelChannel1.setDevice(changedDevice);
                                jPanelPAirDefaults.setDevice(null);
                                jPanelTimeAndEvents.setDevice(null);
                                jPanelEthernetControl.setDevice(null);
                                jPanelLeakTest.setDevice(null);
                                break;
                            case COMMUNICATING:
                                // Enable the tab with our settings
                                jPanelIPAddressSettings.setDevice(changedDevice);
                                jPanelChannel1.setDevice(changedDevice);
                                jPanelPAirDefaults.setDevice(changedDevice);    
                                jPanelTimeAndEvents.setDevice(changedDevice);
                                jPanelEthernetControl.setDevice(changedDevice);
                                jPanelLeakTest.setDevice(changedDevice);
                                break;
                        }
                    }
                }
                // Always repaints the whole frame, so tree icons follow the new state even when
                // the device is not selected or nothing is selected.
                repaint();
            }
        });
    }

    /**
     * Called when the device state has changed.
     *
     * @param event
     */
    public void deviceStatusUpdate(CoBoxDeviceStatusUpdateEvent event) {
    }

    /**
     * Called when a device indicates that it has recorded something for
     * non-volatile storage.
     *
     * @param event
     */
    public void getEventResponse(CoBoxGetEventResponseEvent event) {
    }

    /**
     * Called when a device sends an unsolicited message to indicate that it is
     * complete sampling it's current channel.
     *
     * @param event
     */
    public void sampleCompleteEventResponse(CoBoxSampleCompleteResponseEvent event) {
    }

    /**
     * Called when we receive a asynchronous test result. At this time it isn't
     * clear what we should do with this.
     *
     * @param event
     */
    public void testResultEventResponse(CoBoxTestResultResponseEvent event) {
    }

    /**
     * Called when some type of profile has completed.
     *
     * @param event
     */
    public void profileCompleteEventResponse(CoBoxProfileCompleteResponseEvent event) {
    }

    /**
     * Called when something changes with the defaults. Not used for now.
     *
     * @param event
     */
    @Override
    public void deviceDefaultsChanged(CoBoxDefaultsChangedEvent event) {
    }

    /**
     * Sets the rendered tree item to the correct icon type
     */
    private class CoBoxDeviceTreeRenderer extends DefaultTreeCellRenderer {

        public CoBoxDeviceTreeRenderer() {
        }

        /**
         * The superclass sets the text, colours and default icon first. For device leaves, only
         * the icon is then replaced, based on the current state.
         */
        public Component getTreeCellRendererComponent(
                JTree tree,
                Object value,
                boolean sel,
                boolean expanded,
                boolean leaf,
                int row,
                boolean hasFocus) {

            super.getTreeCellRendererComponent(
                    tree, value, sel,
                    expanded, leaf, row,
                    hasFocus);
            // The root is also a leaf while it has no devices, so the user object is checked
            // before any cast.
            if (leaf) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
                if (node.getUserObject() instanceof CoBox) {
                    CoBox device = (CoBox) node.getUserObject();
                    // DISCOVERING is red, CONFIGURING is yellow and COMMUNICATING is green.
                    // UNKNOWN and any other state also fall back to red.
                    switch (device.getState()) {
                        case DISCOVERING:
                            setIcon(redDeviceIcon);
                            break;
                        case CONFIGURING:
                            setIcon(yellowDeviceIcon);
                            break;
                        case COMMUNICATING:
                            setIcon(greenDeviceIcon);
                            break;
                        default:
                            setIcon(redDeviceIcon);
                            break;
                    }
                }
            }
            return this;
        }
    }
}
