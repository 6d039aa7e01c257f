/*
 * Swing form that shows one device's address settings and writes edits back to it. setDevice loads
 * the device's AutoIP, BOOTP and DHCP flags, address, mask and gateway into the controls through
 * loadSettingsFromDevice, then enableAddressFields makes the static fields editable only while
 * none of the three flags is ticked. The control handlers enable Apply and Cancel to mark pending
 * edits. Cancel reloads from the device. Apply either turns on the ticked dynamic modes or sets
 * the static address, mask and gateway, then calls applyChanges and reloads. With no device, or
 * one whose product ID is "Y1", every control is disabled.
 */
package com.belvezo.gui;

import com.belvezo.device.CoBox;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class IPAddressSettingsJPanel extends JPanel {
	/**
	 * The device being edited; while it is null every control stays disabled.
	 */
	private CoBox device;
	private JButton jButtonApply;
	private JButton jButtonCancel;
	private JCheckBox jCheckBoxAutoIPEnabled;
	private JCheckBox jCheckBoxBootPEnabled;
	private JCheckBox jCheckBoxDHCPEnabled;
	private JLabel jLabelDefaultGateway;
	private JLabel jLabelDynamicIPAddress;
	private JLabel jLabelIPAddress;
	private JLabel jLabelStaticIPAddress;	
	private JLabel jLabelSubnetBits;
	private JPanel jPanelButtons;
	private JPanel jPanelDynamicIPAddress;
	private JPanel jPanelSettings;
	private JPanel jPanelStaticIPAddress;
	private JTextField jTextFieldDefaultGateway;
	private JTextField jTextFieldDesiredIPAddress;
	private JTextField jTextFieldSubnetBits;
	
	/**
	 * Builds the controls, then setDevice(null) starts the panel with every control disabled.
	 */
	public IPAddressSettingsJPanel() {
		initComponents();
		setDevice(null);
	}

	public void setDevice(CoBox coBox) {
		// The same coBox?
		if (coBox != null && coBox == device) {
			// Passing the same non-null device again returns here and keeps any unapplied edits in
			// the fields. Passing null again still runs disableAllFields, because this check needs
			// a non-null argument.
			return;
		}
		
		// Set the coBox and load the settings
		device = coBox;		
		if (device == null) {
			disableAllFields();
			return;
		}
		
		// Bail?
		if (device.getProductID().equals("Y1")) {
			// A device whose product ID is "Y1" is still stored as the device, but its settings
			// are neither loaded nor made editable.
			disableAllFields();
			return;
		}

		// Load the settings							
		try {
			
			// Load the settings from the coBox
			loadSettingsFromDevice();				
						
			// Allow modification
			enableAddressFields();
						
		} catch (Exception e) {
			// Exceptions other than the UnknownHostException handled inside loadSettingsFromDevice
			// land here and are only logged. enableAddressFields is then skipped, so the controls
			// keep their previous enabled state.
			Logger.getLogger(IPAddressSettingsJPanel.class.getName()).log(Level.SEVERE, null, e);
		}
	}
	
	/**
	 * Greys out every check box, text field and button; used when there is no device and for the
	 * "Y1" product.
	 */
	private void disableAllFields() {
		jCheckBoxAutoIPEnabled.setEnabled(false);
		jCheckBoxBootPEnabled.setEnabled(false);
		jCheckBoxDHCPEnabled.setEnabled(false);
		jTextFieldDesiredIPAddress.setEnabled(false);
		jTextFieldSubnetBits.setEnabled(false);
		jTextFieldDefaultGateway.setEnabled(false);
		jButtonApply.setEnabled(false);
		jButtonCancel.setEnabled(false);
	}
	
	
	/**
	 * Copies the device's three dynamic-address flags and its address, subnet mask and gateway, as
	 * dotted text from getHostAddress, into the controls. It then disables Apply and Cancel, since
	 * the form now matches the device. It must run before enableAddressFields, which reads the
	 * check boxes set here.
	 */
	private void loadSettingsFromDevice() {
		try {
						
			// Load the settings from the coBox
			jCheckBoxAutoIPEnabled.setSelected(device.autoIPEnabled());
			jCheckBoxBootPEnabled.setSelected(device.bootpEnabled());
			jCheckBoxDHCPEnabled.setSelected(device.dhcpEnabled());
			jTextFieldDesiredIPAddress.setText(device.getInetAddress().getHostAddress());
			jTextFieldSubnetBits.setText(device.getSubnetMask().getHostAddress());
			jTextFieldDefaultGateway.setText(device.getDefaultGateway().getHostAddress());
			
			// Disable apply/cancel buttons
			jButtonApply.setEnabled(false);
			jButtonCancel.setEnabled(false);
			
		} catch (UnknownHostException ex) {
			// An UnknownHostException is only logged. Fields already filled keep their new values
			// and the rest keep their old ones, and the button disabling above is skipped.
			Logger.getLogger(IPAddressSettingsJPanel.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	
	
	/**
	 * Makes the static address, mask and gateway fields editable only when none of AutoIP, BOOTP
	 * or DHCP is ticked, and always enables the three check boxes; Apply and Cancel are left
	 * alone. The non-short-circuit | evaluates all three isSelected calls, and the result equals
	 * that of ||.
	 */
	private void enableAddressFields() {
		// Is dynamic ip enabled?
		if (jCheckBoxAutoIPEnabled.isSelected() | 
				jCheckBoxBootPEnabled.isSelected() | 
				jCheckBoxDHCPEnabled.isSelected()) {
			// Example: with only DHCP ticked the test is true, so all three static fields are
			// disabled.
			jPanelDynamicIPAddress.setEnabled(false);
			jTextFieldDesiredIPAddress.setEnabled(false);
			jTextFieldSubnetBits.setEnabled(false);
			jTextFieldDefaultGateway.setEnabled(false);
		} else {
			jPanelDynamicIPAddress.setEnabled(true);
			jTextFieldDesiredIPAddress.setEnabled(true);					
			jTextFieldSubnetBits.setEnabled(true);
			jTextFieldDefaultGateway.setEnabled(true);
		}		
		
		// Enable the check boxes
		jCheckBoxAutoIPEnabled.setEnabled(true);
		jCheckBoxBootPEnabled.setEnabled(true);
		jCheckBoxDHCPEnabled.setEnabled(true);						
	}
	
	public CoBox getDevice() {
		return device;
	}
	
	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {

		// All components are created before any layout code, because the group layouts below refer
		// to them.
		jPanelSettings = new javax.swing.JPanel();
		jPanelDynamicIPAddress = new javax.swing.JPanel();
		jLabelDynamicIPAddress = new javax.swing.JLabel();
		jCheckBoxAutoIPEnabled = new javax.swing.JCheckBox();
		jCheckBoxBootPEnabled = new javax.swing.JCheckBox();
		jCheckBoxDHCPEnabled = new javax.swing.JCheckBox();
		jPanelStaticIPAddress = new javax.swing.JPanel();
		jLabelStaticIPAddress = new javax.swing.JLabel();
		jLabelIPAddress = new javax.swing.JLabel();
		jTextFieldDesiredIPAddress = new javax.swing.JTextField();
		jLabelSubnetBits = new javax.swing.JLabel();
		jTextFieldSubnetBits = new javax.swing.JTextField();
		jLabelDefaultGateway = new javax.swing.JLabel();
		jTextFieldDefaultGateway = new javax.swing.JTextField();
		jPanelButtons = new javax.swing.JPanel();
		jButtonApply = new javax.swing.JButton();
		jButtonCancel = new javax.swing.JButton();
		
		// The root uses BorderLayout: the settings panel goes NORTH and the Apply/Cancel row goes
		// SOUTH.
		setMinimumSize(new java.awt.Dimension(0, 0));
		setLayout(new java.awt.BorderLayout());

		// The dynamic box holds a caption above a row of check boxes ordered DHCP, BOOTP, AutoIP
		// from left to right.
		jPanelDynamicIPAddress.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
		jPanelDynamicIPAddress.setPreferredSize(new java.awt.Dimension(380, 70));

		jLabelDynamicIPAddress.setText("Dynamic IP Address:");

		jCheckBoxAutoIPEnabled.setText("AutoIP");
		// Each check box listener forwards to its handler, which recomputes field enabling and
		// enables Apply and Cancel.
		jCheckBoxAutoIPEnabled.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jCheckBoxAutoIPEnabledActionPerformed(evt);
			}
		});

		jCheckBoxBootPEnabled.setText("BOOTP");
		jCheckBoxBootPEnabled.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jCheckBoxBootPEnabledActionPerformed(evt);
			}
		});

		jCheckBoxDHCPEnabled.setText("DHCP");
		jCheckBoxDHCPEnabled.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jCheckBoxDHCPEnabledActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout jPanelDynamicIPAddressLayout = new javax.swing.GroupLayout(jPanelDynamicIPAddress);
		jPanelDynamicIPAddress.setLayout(jPanelDynamicIPAddressLayout);
		jPanelDynamicIPAddressLayout.setHorizontalGroup(
			jPanelDynamicIPAddressLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(jPanelDynamicIPAddressLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(jPanelDynamicIPAddressLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addComponent(jLabelDynamicIPAddress, javax.swing.GroupLayout.PREFERRED_SIZE, 150, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addGroup(jPanelDynamicIPAddressLayout.createSequentialGroup()
						.addGap(6, 6, 6)
						.addComponent(jCheckBoxDHCPEnabled)
						.addGap(5, 5, 5)
						.addComponent(jCheckBoxBootPEnabled)
						.addGap(5, 5, 5)
						.addComponent(jCheckBoxAutoIPEnabled)))
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		jPanelDynamicIPAddressLayout.setVerticalGroup(
			jPanelDynamicIPAddressLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(jPanelDynamicIPAddressLayout.createSequentialGroup()
				.addComponent(jLabelDynamicIPAddress, javax.swing.GroupLayout.PREFERRED_SIZE, 33, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(jPanelDynamicIPAddressLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
					.addComponent(jCheckBoxDHCPEnabled, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(jCheckBoxBootPEnabled, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(jCheckBoxAutoIPEnabled, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				.addContainerGap())
		);

		// The static box stacks three label/field rows for address, subnet and gateway. Labels are
		// 110 pixels wide and aligned on their trailing edge; fields are 189 wide.
		jPanelStaticIPAddress.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
		jPanelStaticIPAddress.setPreferredSize(new java.awt.Dimension(380, 133));

		jLabelStaticIPAddress.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
		jLabelStaticIPAddress.setText("Static IP Address:");
		jLabelStaticIPAddress.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
		jLabelIPAddress.setFont(jLabelIPAddress.getFont());
		jLabelIPAddress.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
		jLabelIPAddress.setText("IP Address:");

		jTextFieldDesiredIPAddress.setToolTipText("(i.e. 192.168.1.100)");
		// A JTextField fires its ActionListener when Enter is pressed in it, so typing here
		// enables Apply and Cancel only once Enter is pressed.
		jTextFieldDesiredIPAddress.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jTextFieldDesiredIPAddressActionPerformed(evt);
			}
		});

		jLabelSubnetBits.setFont(jLabelSubnetBits.getFont());
		jLabelSubnetBits.setText("Subnet Bits:");

		jTextFieldSubnetBits.setToolTipText("(i.e. 24)");
		jTextFieldSubnetBits.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jTextFieldSubnetBitsActionPerformed(evt);
			}
		});

		jLabelDefaultGateway.setFont(jLabelDefaultGateway.getFont());
		jLabelDefaultGateway.setText("Default Gateway:");

		jTextFieldDefaultGateway.setToolTipText("(i.e. 192.168.1.100)");
		jTextFieldDefaultGateway.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jTextFieldDefaultGatewayActionPerformed(evt);
			}
		});

		javax.swing.GroupLayout jPanelStaticIPAddressLayout = new javax.swing.GroupLayout(jPanelStaticIPAddress);
		jPanelStaticIPAddress.setLayout(jPanelStaticIPAddressLayout);
		jPanelStaticIPAddressLayout.setHorizontalGroup(
			jPanelStaticIPAddressLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(jPanelStaticIPAddressLayout.createSequentialGroup()
				.addGroup(jPanelStaticIPAddressLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addGroup(jPanelStaticIPAddressLayout.createSequentialGroup()
						.addContainerGap()
						.addComponent(jLabelStaticIPAddress, javax.swing.GroupLayout.PREFERRED_SIZE, 379, javax.swing.GroupLayout.PREFERRED_SIZE))
					.addGroup(jPanelStaticIPAddressLayout.createSequentialGroup()
						.addGap(22, 22, 22)
						.addGroup(jPanelStaticIPAddressLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
							.addComponent(jLabelDefaultGateway, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE)
							.addGroup(jPanelStaticIPAddressLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
								.addComponent(jLabelSubnetBits, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE)
								.addComponent(jLabelIPAddress, javax.swing.GroupLayout.PREFERRED_SIZE, 110, javax.swing.GroupLayout.PREFERRED_SIZE)))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(jPanelStaticIPAddressLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
							.addComponent(jTextFieldDefaultGateway, javax.swing.GroupLayout.PREFERRED_SIZE, 189, javax.swing.GroupLayout.PREFERRED_SIZE)
							.addComponent(jTextFieldDesiredIPAddress, javax.swing.GroupLayout.PREFERRED_SIZE, 189, javax.swing.GroupLayout.PREFERRED_SIZE)
							.addComponent(jTextFieldSubnetBits, javax.swing.GroupLayout.PREFERRED_SIZE, 189, javax.swing.GroupLayout.PREFERRED_SIZE))))
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		jPanelStaticIPAddressLayout.setVerticalGroup(
			jPanelStaticIPAddressLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(jPanelStaticIPAddressLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jLabelStaticIPAddress)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
				.addGroup(jPanelStaticIPAddressLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jTextFieldDesiredIPAddress, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(jLabelIPAddress, javax.swing.GroupLayout.PREFERRED_SIZE, 26, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addGroup(jPanelStaticIPAddressLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jTextFieldSubnetBits, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(jLabelSubnetBits, javax.swing.GroupLayout.PREFERRED_SIZE, 26, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addGroup(jPanelStaticIPAddressLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(jTextFieldDefaultGateway, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(jLabelDefaultGateway, javax.swing.GroupLayout.PREFERRED_SIZE, 26, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addContainerGap(13, Short.MAX_VALUE))
		);

		javax.swing.GroupLayout jPanelSettingsLayout = new javax.swing.GroupLayout(jPanelSettings);
		jPanelSettings.setLayout(jPanelSettingsLayout);
		// Both boxes share one column 10 pixels from the left, with the static box preferring 380
		// pixels of width; the dynamic box sits above it with 10-pixel gaps.
		jPanelSettingsLayout.setHorizontalGroup(
			jPanelSettingsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(jPanelSettingsLayout.createSequentialGroup()
				.addGap(10, 10, 10)
				.addGroup(jPanelSettingsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
					.addComponent(jPanelDynamicIPAddress, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(jPanelStaticIPAddress, javax.swing.GroupLayout.PREFERRED_SIZE, 380, Short.MAX_VALUE))
				.addContainerGap(9, Short.MAX_VALUE))
		);
		jPanelSettingsLayout.setVerticalGroup(
			jPanelSettingsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(jPanelSettingsLayout.createSequentialGroup()
				.addGap(10, 10, 10)
				.addComponent(jPanelDynamicIPAddress, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addGap(10, 10, 10)
				.addComponent(jPanelStaticIPAddress, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
		);
		
		add(jPanelSettings, java.awt.BorderLayout.NORTH);
		jPanelButtons.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

		jButtonApply.setText("Apply");
		// The button listeners forward to the Apply and Cancel handlers below; the buttons sit
		// left-aligned in a FlowLayout row.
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
	}

	/**
	 * Cancel throws away unapplied edits by reloading every control from the device, which also
	 * disables Apply and Cancel. It then recomputes which fields are editable from the reloaded
	 * check boxes.
	 */
	private void jButtonCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonCancelActionPerformed
		loadSettingsFromDevice();		
		enableAddressFields();
	}//GEN-LAST:event_jButtonCancelActionPerformed

	/**
	 * Ticking or unticking DHCP at once locks or unlocks the static fields and marks the form as
	 * changed; the BOOTP and AutoIP handlers below do the same.
	 */
	private void jCheckBoxDHCPEnabledActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCheckBoxDHCPEnabledActionPerformed
		enableAddressFields();
		jButtonApply.setEnabled(true);
		jButtonCancel.setEnabled(true);
	}//GEN-LAST:event_jCheckBoxDHCPEnabledActionPerformed

	private void jCheckBoxBootPEnabledActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCheckBoxBootPEnabledActionPerformed
		enableAddressFields();
		jButtonApply.setEnabled(true);
		jButtonCancel.setEnabled(true);
	}//GEN-LAST:event_jCheckBoxBootPEnabledActionPerformed

	private void jCheckBoxAutoIPEnabledActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCheckBoxAutoIPEnabledActionPerformed
		enableAddressFields();
		jButtonApply.setEnabled(true);
		jButtonCancel.setEnabled(true);
	}//GEN-LAST:event_jCheckBoxAutoIPEnabledActionPerformed

	/**
	 * Marks the form as changed after Enter in the address field; the subnet and gateway handlers
	 * below do the same.
	 */
	private void jTextFieldDesiredIPAddressActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jTextFieldDesiredIPAddressActionPerformed
		jButtonApply.setEnabled(true);
		jButtonCancel.setEnabled(true);
	}//GEN-LAST:event_jTextFieldDesiredIPAddressActionPerformed

	private void jTextFieldSubnetBitsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jTextFieldSubnetBitsActionPerformed
		jButtonApply.setEnabled(true);
		jButtonCancel.setEnabled(true);
	}//GEN-LAST:event_jTextFieldSubnetBitsActionPerformed

	private void jTextFieldDefaultGatewayActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jTextFieldDefaultGatewayActionPerformed
		jButtonApply.setEnabled(true);
		jButtonCancel.setEnabled(true);
	}//GEN-LAST:event_jTextFieldDefaultGatewayActionPerformed

	private void jButtonApplyActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonApplyActionPerformed
				
		// Apply the settings to the coBox
		// Are any selected?
		if (jCheckBoxAutoIPEnabled.isSelected() | jCheckBoxBootPEnabled.isSelected() | jCheckBoxDHCPEnabled.isSelected()) {			
			try {
				// A failure in this block is only logged. Execution still reaches applyChanges
				// below, with whichever settings were already passed to the device.
				device.setInetAddress(InetAddress.getByName("0.0.0.0"));
				device.setAutoIP(jCheckBoxAutoIPEnabled.isSelected());
				device.setBOOTP(jCheckBoxBootPEnabled.isSelected());
				device.setDHCP(jCheckBoxDHCPEnabled.isSelected());
			} catch (UnknownHostException ex) {				
				Logger.getLogger(IPAddressSettingsJPanel.class.getName()).log(Level.SEVERE, null, ex);
			}
		} else {
			try {
				// InetAddress.getByName accepts a literal address or a host name, and a name may
				// trigger a DNS lookup. The three fields are read first, so text that does not
				// resolve warns and changes nothing.
				InetAddress address = InetAddress.getByName(jTextFieldDesiredIPAddress.getText());
				// The subnet bits that the label asks for (24 for 255.255.255.0), or the mask that
				// the field shows.
				String subnet = jTextFieldSubnetBits.getText().trim();
				boolean subnetBits = subnet.matches("[0-9]|[12][0-9]|3[0-2]");
				InetAddress subnetMask = subnetBits ? null : InetAddress.getByName(subnet);
				InetAddress gateway = InetAddress.getByName(jTextFieldDefaultGateway.getText());
				device.disableAutoIP();
				device.disableBOOTP();
				device.disableDHCP();
				device.setInetAddress(address);
				// Bits become a host-bit count: 24 gives 32 - 24 = 8, 32 gives 0, and 0 gives 32.
				if (subnetBits)
					device.setSubnetHostBits(32 - Integer.parseInt(subnet));
				else
					device.setSubnetMask(subnetMask);
				device.setDefaultGateway(gateway);
			} catch (UnknownHostException ex) {				
				// On an unresolvable entry the warning is shown and the method returns before
				// applyChanges and the reload. The edits stay in the fields, and Apply and Cancel
				// stay enabled.
				JOptionPane.showMessageDialog(this, "The IP address, subnet or gateway is not a valid address.", "Invalid IP Address", JOptionPane.WARNING_MESSAGE);
				return;
			}
		}
		// This runs after either branch.
		device.applyChanges();
		// Reloading shows what the device now reports and disables Apply and Cancel.
		// enableAddressFields is not called, so field enabling stays as the check boxes last set
		// it.
		loadSettingsFromDevice();
	}//GEN-LAST:event_jButtonApplyActionPerformed
}
