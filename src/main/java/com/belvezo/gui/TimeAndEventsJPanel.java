/*
 * Shows the timed events of one coBox in a table and lets the user either watch the device advance
 * through them on its own (AUTO), step through them by hand (MANUAL), or edit the table and send
 * it to the device (EDIT). setDevice is the entry point: it adds or removes this panel's tab,
 * reloads the table from the device and picks the starting state from the device's time-and-event
 * mode. setPanelOperationState is the only place that enables or disables the table and buttons,
 * and every handler moves between states through it. The timedEventsEdited flag is shared by the
 * handlers: user edits, Insert, Delete and Open set it, while loading from the device and a
 * successful Apply clear it. Device callbacks are moved onto the Swing event thread, where they
 * select or insert rows so that the table stays ordered by event number.
 */
package com.belvezo.gui;

import com.belvezo.Properties;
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
import com.belvezo.device.event.ProportionAirTimedEvent;
import com.belvezo.exception.InvalidTimedEventException;

import java.awt.HeadlessException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

/**
 * A user interface component for inspecting and configuring the timed events on
 * a coBox.
 * 
 * This panel is able to download the timed events from a coBox and allow the
 * user to cycle through the events manually while the coBox is operating.
 * Alternately, it is able to configure the coBox with a series of events and
 * allow the coBox to advance from one event to the next on its own.
 * 
 */
@SuppressWarnings("serial")
public class TimeAndEventsJPanel extends javax.swing.JPanel implements
		CoBoxEventListener, TableModelListener {

	/**
	 * The coBox the panel is bound to, or null; setDevice(null) puts the panel in DISABLED, so the
	 * toolbar handlers that call this field without a null check cannot be reached while it is
	 * null.
	 */
	private CoBox device;
	/**
	 * Holds the last state passed to setPanelOperationState; that method is the only writer.
	 */
	private PanelOperationState panelOperationState;
	/**
	 * Each constant matches one fixed pattern of enabled controls, defined in
	 * setPanelOperationState.
	 */
	private enum PanelOperationState {
		/** The user can only view the current event */
		AUTO,
		
		/** The user can cycle from one event to the next */		
		MANUAL,
		
		/** The user is able to edit the event table */
		EDIT,
		
		/** The panel cannot be used */
		DISABLED
	};
	
	// true if the user has edited the table but not applied the changes
	private boolean timedEventsEdited = false;

	/**
	 * Creates new form TimeAndEventsJPanel
	 */
	public TimeAndEventsJPanel() {
		// The generated components must exist before the icons and listeners below are attached to
		// them.
		initComponents();

		// Every icon is loaded before any is assigned, so a failure in any one load is logged and
		// leaves all the buttons without icons; the panel still works with its tooltips.
		try {
			ImageIcon nextIcon = new ImageIcon(getClass().getClassLoader()
					.getResource("res/media-step-forward-2x.png"), "next event");
			ImageIcon openIcon = new ImageIcon(getClass().getClassLoader()
					.getResource("res/data-transfer-upload-2x.png"),
					"open file");
			ImageIcon previousIcon = new ImageIcon(getClass().getClassLoader()
					.getResource("res/media-step-backward-2x.png"),
					"previous event");
			ImageIcon resumeIcon = new ImageIcon(getClass().getClassLoader()
					.getResource("res/media-play-2x.png"), "resume");
			ImageIcon saveIcon = new ImageIcon(getClass().getClassLoader()
					.getResource("res/data-transfer-download-2x.png"),
					"save file");
			ImageIcon stopIcon = new ImageIcon(getClass().getClassLoader()
					.getResource("res/media-stop-2x.png"), "stop");
			ImageIcon insertIcon = new ImageIcon(getClass().getClassLoader()
					.getResource("res/plus-2x.png"), "insert");
			ImageIcon deleteIcon = new ImageIcon(getClass().getClassLoader()
					.getResource("res/minus-2x.png"), "delete");

			jButtonNext.setIcon(nextIcon);
			jButtonOpen.setIcon(openIcon);
			jButtonPrevious.setIcon(previousIcon);
			jButtonResume.setIcon(resumeIcon);
			jButtonSave.setIcon(saveIcon);
			jButtonStop.setIcon(stopIcon);
			jButtonInsert.setIcon(insertIcon);
			jButtonDelete.setIcon(deleteIcon);

		} catch (Exception ex) {
			Logger.getLogger(TimeAndEventsJPanel.class.getName()).log(
					Level.SEVERE, null, ex);
		}

		// The listener is registered on CoBox itself rather than on one device, so callbacks
		// arrive for every device and each handler filters on the device field.
		CoBox.addEventListener(this);
		
		// Lets tableChanged see the user's cell edits, so it can compare them with the device and
		// switch to EDIT.
		jTableTimedEvents.getModel().addTableModelListener(this);
		
		// Starts the panel in DISABLED with its tab removed until a supported device is set.
		setDevice(null);
	}
	
	/**
	 * Set the panel into the given state.
	 * @param newState the state into which the panel should be set
	 */
	private void setPanelOperationState(PanelOperationState newState) {
		panelOperationState = newState;
		
		// AUTO leaves only Stop, Open and Save enabled; MANUAL adds stepping, Resume, Insert,
		// Delete and table editing; EDIT swaps stepping and Resume for Apply and Cancel; DISABLED
		// turns off every control.
		switch (newState) {
		case AUTO:
			jTableTimedEvents.setEnabled(false);
			jButtonApply.setEnabled(false);
			jButtonCancel.setEnabled(false);
			
			jButtonStop.setEnabled(true);
			jButtonResume.setEnabled(false);
			jButtonNext.setEnabled(false);
			jButtonPrevious.setEnabled(false);
			jButtonInsert.setEnabled(false);
			jButtonDelete.setEnabled(false);
			
			jButtonOpen.setEnabled(true);
			jButtonSave.setEnabled(true);

			break;
		case MANUAL:
			jTableTimedEvents.setEnabled(true);
			jButtonApply.setEnabled(false);
			jButtonCancel.setEnabled(false);
			
			jButtonStop.setEnabled(false);
			jButtonResume.setEnabled(true);
			jButtonNext.setEnabled(true);
			jButtonPrevious.setEnabled(true);
			jButtonInsert.setEnabled(true);
			jButtonDelete.setEnabled(true);
			
			jButtonOpen.setEnabled(true);
			jButtonSave.setEnabled(true);

			break;
		case EDIT:
			jTableTimedEvents.setEnabled(true);			
			jButtonApply.setEnabled(true);
			jButtonCancel.setEnabled(true);
			
			jButtonStop.setEnabled(false);
			jButtonResume.setEnabled(false);
			jButtonNext.setEnabled(false);
			jButtonPrevious.setEnabled(false);
			jButtonInsert.setEnabled(true);
			jButtonDelete.setEnabled(true);
			
			jButtonOpen.setEnabled(true);
			jButtonSave.setEnabled(true);

			break;
		case DISABLED:
			jTableTimedEvents.setEnabled(false);
			jButtonApply.setEnabled(false);
			jButtonCancel.setEnabled(false);
			
			jButtonStop.setEnabled(false);
			jButtonResume.setEnabled(false);
			jButtonNext.setEnabled(false);
			jButtonPrevious.setEnabled(false);
			jButtonInsert.setEnabled(false);
			jButtonDelete.setEnabled(false);
			
			jButtonOpen.setEnabled(false);
			jButtonSave.setEnabled(false);

			break;
		default:
			throw new IllegalStateException(
					"Unsupported panel operation state encountered");
		}
	}

	/**
	 * Appends this panel as the last tab of the application's tabbed pane, unless it is already
	 * present. Nothing happens if no frame instance or tabbed pane exists yet.
	 */
	private void addTab() {
		PAirProductConfigurationJFrame application = PAirProductConfigurationJFrame
				.getInstance();
		JTabbedPane tabbedPane = application == null ? null : application
				.getTabbedPane();
		if (tabbedPane != null) {
			// Scans the existing tabs by component identity so that calling setDevice repeatedly
			// never adds a second tab.
			for (int i = 0; i < tabbedPane.getTabCount(); i++) {
				if (this.equals(tabbedPane.getComponentAt(i))) {
					return;
				}
			}
			tabbedPane.insertTab("Time and Event", null, this, null,
					tabbedPane.getTabCount());
		}
	}

	/**
	 * Removes the tab that holds this panel; like addTab, it does nothing when there is no frame
	 * or tabbed pane.
	 */
	private void removeTab() {
		PAirProductConfigurationJFrame application = PAirProductConfigurationJFrame
				.getInstance();
		JTabbedPane tabbedPane = application == null ? null : application
				.getTabbedPane();
		if (tabbedPane != null) {
			for (int i = 0; i < tabbedPane.getTabCount(); i++) {
				if (this.equals(tabbedPane.getComponentAt(i))) {
					tabbedPane.removeTabAt(i);
				}
			}
		}
	}

	/**
	 * Shows the tab when enabled is true and hides it otherwise.
	 */
	private void setTabEnabled(boolean enabled) {
		if (enabled) {
			addTab();
		} else {
			removeTab();
		}
	}

	/**
	 * Binds the panel to a device, or unbinds it with null. Only P2v1 and P2v2 models get the tab;
	 * any other model is handled like null. The table is reloaded before the state is chosen, so
	 * the first AUTO or MANUAL view already shows the device's events.
	 */
	public final void setDevice(CoBox device) {
		this.device = device;

		if (device == null) {
			setPanelOperationState(PanelOperationState.DISABLED);
			setTabEnabled(false);
		} else {
			try {
				switch (device.getModel()) {
				case P2v1:
				case P2v2:
					setTabEnabled(true);
					loadFromDevice();
					CoBox.TimeAndEventModes mode = device.getTimeAndEventMode();
					// Only the device's MANUAL mode gives the panel its MANUAL state; any other
					// mode value gives AUTO.
					if (mode.equals(CoBox.TimeAndEventModes.MANUAL)) {
						setPanelOperationState(PanelOperationState.MANUAL);
					} else {
						setPanelOperationState(PanelOperationState.AUTO);
					}
					break;
				default:
					setPanelOperationState(PanelOperationState.DISABLED);
					setTabEnabled(false);
					break;
				}
			} catch (IOException ex) {
				// If reading the model or mode fails, the device field is already replaced but the
				// panel keeps its previous state and tab.
				Logger.getLogger(TimeAndEventsJPanel.class.getName()).log(
						Level.SEVERE, null, ex);
			} catch (InterruptedException ex) {
				Logger.getLogger(TimeAndEventsJPanel.class.getName()).log(
						Level.SEVERE, null, ex);
			}
		}
	}

	/**
	 * Load the timed events from the device into the table.
	 */
	private void loadFromDevice() {
		try {
			// The flag is cleared first because the table is about to match the device exactly
			// again.
			timedEventsEdited = false;
			DefaultTableModel table = (DefaultTableModel) jTableTimedEvents
					.getModel();
			// Removes rows from the front until the model is empty; these DELETE events are
			// ignored by tableChanged.
			while (table.getRowCount() > 0) {
				table.removeRow(0);
			}

			ArrayList<ProportionAirTimedEvent> timedEvents = device
					.getTimedEvents();
			for (ProportionAirTimedEvent timedEvent : timedEvents) {
				// One row has nine string cells in the column order the callbacks below also use.
				// Pressure is formatted with Locale.US to two decimals, so 12.5 becomes "12.50"
				// with a point whatever the default locale is. Column 0 must hold the event number
				// as a decimal string, because the callbacks parse it with Integer.parseInt.
				Object[] rowData = {
						Integer.toString(timedEvent
								.getNumber()),
						Integer.toString(timedEvent
								.getTime()),
						String.format(Locale.US, "%.2f", timedEvent.getPressure()),
						Integer.toString(timedEvent
								.getTrigger()), timedEvent.getRamp().toString(),
						timedEvent.getOutput1().toString(),
						timedEvent.getOutput2().toString(),
						timedEvent.getValveOn().toString(),
						timedEvent.getTest().toString() };
				Logger.getLogger(CoBox.class.getName()).log(Level.INFO,
						"Load from device: adding event {0}",
						timedEvent.getNumber());
				table.addRow(rowData);
			}
			// This whole-table event has column -1, so tableChanged ignores it and a reload never
			// marks the table as edited.
			table.fireTableDataChanged();
		} catch (IOException | InterruptedException ex) {
			Logger.getLogger(TimeAndEventsJPanel.class.getName()).log(
					Level.SEVERE, null, ex);
		}
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		jToolBar = new javax.swing.JToolBar();
		jButtonOpen = new javax.swing.JButton();
		jButtonSave = new javax.swing.JButton();
		jButtonStop = new javax.swing.JButton();
		jButtonResume = new javax.swing.JButton();
		jButtonNext = new javax.swing.JButton();
		jButtonPrevious = new javax.swing.JButton();
		jButtonInsert = new javax.swing.JButton();
		jButtonDelete = new javax.swing.JButton();
		jScrollPane = new javax.swing.JScrollPane();
		jTableTimedEvents = new com.belvezo.gui.TimeAndEventsJTable();
		jPanelButtons = new javax.swing.JPanel();
		jButtonApply = new javax.swing.JButton();
		jButtonCancel = new javax.swing.JButton();

		// Layout: the toolbar is placed north, the scrolling event table in the center, and Apply
		// and Cancel south.
		setLayout(new java.awt.BorderLayout());

		jToolBar.setRollover(true);

		jButtonOpen.setToolTipText("Open");
		jButtonOpen.setFocusable(false);
		jButtonOpen.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		jButtonOpen
				.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
		jButtonOpen.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonOpenActionPerformed(evt);
			}
		});
		jToolBar.add(jButtonOpen);

		jButtonSave.setToolTipText("Save");
		jButtonSave.setFocusable(false);
		jButtonSave.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		jButtonSave
				.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
		jButtonSave.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonSaveActionPerformed(evt);
			}
		});
		jToolBar.add(jButtonSave);

		jButtonStop.setToolTipText("Stop");
		jButtonStop.setFocusable(false);
		jButtonStop.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		jButtonStop
				.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
		jButtonStop.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonStopActionPerformed(evt);
			}
		});
		jToolBar.add(jButtonStop);

		jButtonResume.setToolTipText("Resume");
		// These initial enabled flags are overwritten as soon as the constructor calls
		// setDevice(null).
		jButtonResume.setEnabled(false);
		jButtonResume.setFocusable(false);
		jButtonResume
				.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		jButtonResume
				.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
		jButtonResume.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonResumeActionPerformed(evt);
			}
		});
		jToolBar.add(jButtonResume);

		jButtonNext.setToolTipText("Next");
		jButtonNext.setEnabled(false);
		jButtonNext.setFocusable(false);
		jButtonNext.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		jButtonNext.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
		jButtonNext.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonNextActionPerformed(evt);
			}
		});
		jToolBar.add(jButtonNext);

		jButtonPrevious.setToolTipText("Previous");
		jButtonPrevious.setEnabled(false);
		jButtonPrevious.setFocusable(false);
		jButtonPrevious
				.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		jButtonPrevious
				.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
		jButtonPrevious.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonPreviousActionPerformed(evt);
			}
		});
		jToolBar.add(jButtonPrevious);

		jButtonInsert.setToolTipText("insert event");
		jButtonInsert.setFocusable(false);
		jButtonInsert
				.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		jButtonInsert
				.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
		jButtonInsert.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonInsertActionPerformed(evt);
			}
		});
		jToolBar.add(jButtonInsert);

		jButtonDelete.setToolTipText("delete event");
		jButtonDelete.setFocusable(false);
		jButtonDelete
				.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		jButtonDelete
				.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
		jButtonDelete.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonDeleteActionPerformed(evt);
			}
		});
		jToolBar.add(jButtonDelete);

		add(jToolBar, java.awt.BorderLayout.NORTH);

		jScrollPane.setViewportView(jTableTimedEvents);

		add(jScrollPane, java.awt.BorderLayout.CENTER);

		jPanelButtons.setLayout(new java.awt.FlowLayout(
				java.awt.FlowLayout.LEFT));

		jButtonApply.setText("Apply");
		jButtonApply.setEnabled(false);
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
     * Does nothing unless the table differs from the device. The whole table is validated before
     * it is converted and sent, so an invalid row stops the send before the device sees anything.
     */
    private void jButtonApplyActionPerformed(java.awt.event.ActionEvent evt) {
    	if (timedEventsEdited) {
	    	try {
	    		jTableTimedEvents.validateTableValues();
				ArrayList<ProportionAirTimedEvent> timedEvents = jTableTimedEvents.getTimedEvents();
				device.setTimedEvents(timedEvents);
			} catch (InvalidTimedEventException ex) {
				Logger.getLogger(TimeAndEventsJPanel.class.getName()).log(Level.SEVERE, null, ex);
				// Names the failing event by number; the panel stays in EDIT with the flag still
				// set, so the user can correct the row and press Apply again.
				JOptionPane.showMessageDialog(this, "Event " + ex.getTimedEvent().getNumber() + " contains invalid values. The changes cannot be applied to the device.", "Cannot apply changes", JOptionPane.WARNING_MESSAGE);
				return;
			} catch (IOException | InterruptedException ex) {
				Logger.getLogger(TimeAndEventsJPanel.class.getName()).log(Level.SEVERE, null, ex);
				JOptionPane.showMessageDialog(this, "The events could not be sent to the device. The changes are kept.", "Cannot apply changes", JOptionPane.WARNING_MESSAGE);
				// Stays in EDIT with the flag set, so Apply can be tried again.
				return;
			}	
		   	// Reached only when the device took the events.
		   	setPanelOperationState(PanelOperationState.AUTO);
			timedEventsEdited = false;
    	}
    }

    /**
     * The panel moves to MANUAL only after the device accepts manualMode; if the call fails, only
     * the log records it and the panel stays in AUTO.
     */
    private void jButtonStopActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            device.manualMode();
    		setPanelOperationState(PanelOperationState.MANUAL);
        } catch (IOException | InterruptedException ex) {
            Logger.getLogger(PAirProductConfigurationJFrame.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Only sends the command; the table selection is not changed here, and rows are selected only
     * by automaticAdvanceResponse.
     */
    private void jButtonNextActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            device.nextTimedEvent();
        } catch (IOException | InterruptedException ex) {
            Logger.getLogger(PAirProductConfigurationJFrame.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Like Stop, the panel changes state only after the device call returns without an exception.
     */
    private void jButtonResumeActionPerformed(java.awt.event.ActionEvent evt) {
    	try {
			device.automaticMode();
			setPanelOperationState(PanelOperationState.AUTO);
		} catch (IOException | InterruptedException ex) {
            Logger.getLogger(PAirProductConfigurationJFrame.class.getName()).log(Level.SEVERE, null, ex);
		}
    }

    /**
     * Sends the device's lastEvent command without touching the table.
     */
    private void jButtonPreviousActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            device.lastEvent();
        } catch (IOException | InterruptedException ex) {
            Logger.getLogger(PAirProductConfigurationJFrame.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Discards every table edit by reloading from the device, which also clears the edited flag,
     * and then always shows MANUAL.
     */
    private void jButtonCancelActionPerformed(java.awt.event.ActionEvent evt) {
    	loadFromDevice();
    	setPanelOperationState(PanelOperationState.MANUAL);
    }

    /**
     * The chosen directory is stored as the new default before the file is read, so it is
     * remembered even when the read throws. If the read throws, the flag and the state stay as
     * they were.
     */
    private void jButtonOpenActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            JFileChooser fc = new JFileChooser(Properties.getDefaultPath());
            int returnVal = fc.showOpenDialog(this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
            	Properties.setDefaultPath(fc.getSelectedFile().getParent());
                File file = fc.getSelectedFile();
                jTableTimedEvents.readTimeAndEvents(file);
                // A table read from a file is only local: the rows stay unapplied until Apply
                // sends them, even when switching the device to manual mode fails.
                timedEventsEdited = true;
                setPanelOperationState(PanelOperationState.EDIT);
                device.manualMode();
            }
        } catch (HeadlessException | IOException | InterruptedException ex) {
            Logger.getLogger(TimeAndEventsJPanel.class.getName()).log(Level.SEVERE, null, ex);
        }		        
    }

    /**
     * The directory is remembered before writing. Only FileNotFoundException is reported to the
     * user; the panel's state and the edited flag are left unchanged, because saving does not
     * touch the device.
     */
    private void jButtonSaveActionPerformed(java.awt.event.ActionEvent evt) {
        JFileChooser fc = new JFileChooser(Properties.getDefaultPath());
        int returnVal = fc.showSaveDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
        	Properties.setDefaultPath(fc.getSelectedFile().getParent());
            try {
            	File file = fc.getSelectedFile();
                jTableTimedEvents.writeTimeAndEvents(file);
            } catch (FileNotFoundException ex) {
                JOptionPane.showMessageDialog(this, "Unable to create or write to file", "File Save Error", JOptionPane.ERROR_MESSAGE);
                Logger.getLogger(PAirProductConfigurationJFrame.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Which row is inserted, and where, is decided by the table; the panel only marks the edit and
     * moves to EDIT.
     */
    private void jButtonInsertActionPerformed(java.awt.event.ActionEvent evt) {
        jTableTimedEvents.insertRow();
        timedEventsEdited = true;
        setPanelOperationState(PanelOperationState.EDIT);
    }

    /**
     * As with Insert, the table chooses which row to remove; the panel then waits in EDIT for
     * Apply or Cancel.
     */
    private void jButtonDeleteActionPerformed(java.awt.event.ActionEvent evt) {
        jTableTimedEvents.removeRow();
        timedEventsEdited = true;
        setPanelOperationState(PanelOperationState.EDIT);
    }

	/**
	 * This and the other empty handlers exist only to satisfy the listener interface; the panel
	 * reacts to automatic-advance and get-event responses alone.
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
	public void deviceCommunicationStateChanged(
			CoBoxCommunicationStateChangedEvent event) {
	}

	@Override
	public void deviceStatusUpdate(CoBoxDeviceStatusUpdateEvent event) {
	}

	/**
	 * Reports which event the device has moved to. The work runs through invokeLater because the
	 * Swing table must only be touched on the event dispatch thread.
	 */
	@Override
	public void automaticAdvanceResponse(
			final CoBoxAutomaticAdvanceResponseEvent event) {

		javax.swing.SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				Logger.getLogger(CoBox.class.getName()).log(Level.INFO,
						"Automatic event response received from {0}",
						event.getDevice().getInetAddress().getHostAddress());

				// While the table holds unapplied changes, incoming advances are ignored, so the
				// device cannot move the selection or insert rows into the user's edits.
				if (timedEventsEdited) {
					return;
				}

				// Because the listener is registered for all devices, events from any other device
				// are dropped here.
				if (!event.getDevice().equals(device)) {
					return;
				}

				JTable timedEvents = jTableTimedEvents;
				ProportionAirTimedEvent timedEvent = event.getTimedEvent();

				// Relies on the rows being in ascending order of event number. An equal number
				// selects that row; the first larger number means the event is missing, so it is
				// inserted before that row. For example, with rows 1, 2 and 5 and event 3, index 2
				// holds 5, so event 3 is inserted at index 2 and selected.
				for (int row = 0; row < timedEvents.getRowCount(); row++) {
					if (timedEvent.getNumber() == Integer
							.parseInt((String) timedEvents.getValueAt(row, 0))) {
						// With both flags false, changeSelection clears any previous selection and
						// selects only this row's first cell.
						timedEvents.changeSelection(row, 0, false, false);
						timedEvents.repaint();
						Logger.getLogger(CoBox.class.getName()).log(Level.INFO,
								"... found event in table and selected event");
						return;
					} else if (timedEvent.getNumber() < Integer
							.parseInt((String) timedEvents.getValueAt(row, 0))) {
						Object[] rowData = {
								Integer.toString(timedEvent
										.getNumber()),
								Integer.toString(timedEvent
										.getTime()),
								String.format(Locale.US, "%.2f", timedEvent.getPressure()),
								Integer.toString(timedEvent
										.getTrigger()),
								timedEvent.getRamp().toString(),
								timedEvent.getOutput1()
										.toString(),
								timedEvent.getOutput2().toString(),
								timedEvent.getValveOn().toString(),
								timedEvent.getTest().toString() };

						DefaultTableModel table = (DefaultTableModel) timedEvents
								.getModel();
						table.insertRow(row, rowData);
						// This refresh has column -1, so tableChanged does not treat the inserted
						// row as a user edit.
						table.fireTableDataChanged();
						timedEvents.changeSelection(row, 0, false, false);
						timedEvents.repaint();
						Logger.getLogger(CoBox.class.getName()).log(
								Level.INFO,
								"... event not found so inserted into table");
						return;
					}
				}

				// Reached when the event number is larger than every row, or the table is empty;
				// the event is appended and the new last row is selected.
				Object[] rowData = {
						Integer.toString(timedEvent
								.getNumber()),
						Integer.toString(timedEvent
								.getTime()),
						String.format(Locale.US, "%.2f", timedEvent.getPressure()),
						Integer.toString(timedEvent
								.getTrigger()),
						timedEvent.getRamp().toString(),
						timedEvent.getOutput1()
								.toString(),
						timedEvent.getOutput2().toString(),
						timedEvent.getValveOn()
								.toString(),
						timedEvent.getTest().toString() };

				DefaultTableModel table = (DefaultTableModel) timedEvents
						.getModel();
				table.addRow(rowData);
				table.fireTableDataChanged();
				timedEvents.changeSelection(table.getRowCount() - 1, 0,
						false, false);
				timedEvents.repaint();
				Logger.getLogger(CoBox.class.getName()).log(Level.INFO,
						"... event not found so added to table");
			}
		});
	}

	@Override
	public void sampleCompleteEventResponse(
			CoBoxSampleCompleteResponseEvent event) {
	}

	@Override
	public void testResultEventResponse(CoBoxTestResultResponseEvent event) {
	}

	@Override
	public void profileCompleteEventResponse(
			CoBoxProfileCompleteResponseEvent event) {
	}

	@Override
	public void deviceDefaultsChanged(CoBoxDefaultsChangedEvent event) {
	}

	/**
	 * Fills the table from individual event responses, using the same ordered insert as
	 * automaticAdvanceResponse but without selecting anything. An event number already in the
	 * table leaves that row as it is. This handler does not check the edited flag.
	 */
	@Override
	public void getEventResponse(final CoBoxGetEventResponseEvent event) {
		javax.swing.SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				Logger.getLogger(CoBox.class.getName()).log(
						Level.INFO,
						"Get event response received");

				if (!event.getDevice().equals(device)) {
					return;
				}				
				
				// Add the event to the table, in order of event number,
				// unless it is already there
				JTable timedEvents = jTableTimedEvents;
				ProportionAirTimedEvent timedEvent = event.getTimedEvent();

				for (int row = 0; row < timedEvents.getRowCount(); row++) {
					// The first row whose number equals the event's means the row already exists;
					// the first larger number gives the insert position that keeps the order
					// ascending.
					if (timedEvent.getNumber() == Integer
							.parseInt((String) timedEvents.getValueAt(row, 0))) {
						// the event is in the table
						return;
					} else if (timedEvent.getNumber() < Integer
							.parseInt((String) timedEvents.getValueAt(row, 0))) {
						Object[] rowData = {
								Integer.toString(timedEvent
										.getNumber()),
								Integer.toString(timedEvent
										.getTime()),
								String.format(Locale.US, "%.2f", timedEvent.getPressure()),
								Integer.toString(timedEvent
										.getTrigger()),
								timedEvent.getRamp().toString(),
								timedEvent.getOutput1()
										.toString(),
								timedEvent.getOutput2().toString(),
								timedEvent.getValveOn().toString(),
								timedEvent.getTest().toString() };

						DefaultTableModel table = (DefaultTableModel) timedEvents
								.getModel();
						table.insertRow(row, rowData);
						table.fireTableDataChanged();
						return;
					}
				}

				Object[] rowData = {
						Integer.toString(timedEvent
								.getNumber()),
						Integer.toString(timedEvent
								.getTime()),
						String.format(Locale.US, "%.2f", timedEvent.getPressure()),
						Integer.toString(timedEvent
								.getTrigger()),
						timedEvent.getRamp().toString(),
						timedEvent.getOutput1()
								.toString(),
						timedEvent.getOutput2().toString(),
						timedEvent.getValveOn().toString(),
						timedEvent.getTest().toString() };

				DefaultTableModel table = (DefaultTableModel) timedEvents
						.getModel();
				// An event numbered above every row, or arriving when the table is empty, goes at
				// the end.
				table.addRow(rowData);
				timedEvents.repaint();				
				
			}
		});
	}
	
	/**
	 * Detect if the table has been edited in such a way that there is a
	 * difference between the event in the table and the one stored on the
	 * device.
	 * @param e the table event that occurred
	 */
	@Override
	public void tableChanged(TableModelEvent e) {
		
		// Only a single cell edited in a single row gets past this filter. Whole-table refreshes
		// (column -1), multi-row updates, inserts and deletes are all ignored, so rows loaded or
		// added by the code above never count as edits.
		if (e.getType() != TableModelEvent.UPDATE || e.getColumn() == -1 || e.getFirstRow() != e.getLastRow()) {
			return;
		}
		
		// The row is rebuilt as an event and compared with the device's event of the same number.
		// If the user retypes the value it already had, they are equal and the panel does not
		// change state.
		ProportionAirTimedEvent timedEvent = jTableTimedEvents.getTimedEventFromRow(e.getFirstRow());
		
		if (device == null || timedEvent.equals(device.getTimedEvent(timedEvent.getNumber()))) {
			return;
		}

		// From here, stepping and Resume stay disabled until Apply succeeds or Cancel reloads the
		// table.
		timedEventsEdited = true;
		setPanelOperationState(PanelOperationState.EDIT);
		
		// Only a warning is shown: the invalid value stays in the table with the flag set, and
		// Apply runs the full check again before anything is sent.
		try {
			jTableTimedEvents.getTimedEventFromRow(e.getFirstRow()).validateValues();
		} catch (InvalidTimedEventException ex) {
			JOptionPane.showMessageDialog(this, "The edited row contains invalid values.", "Input Error", JOptionPane.WARNING_MESSAGE);
		}
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private javax.swing.JButton jButtonApply;
	private javax.swing.JButton jButtonCancel;
	private javax.swing.JButton jButtonDelete;
	private javax.swing.JButton jButtonInsert;
	private javax.swing.JButton jButtonNext;
	private javax.swing.JButton jButtonOpen;
	private javax.swing.JButton jButtonPrevious;
	private javax.swing.JButton jButtonResume;
	private javax.swing.JButton jButtonSave;
	private javax.swing.JButton jButtonStop;
	private javax.swing.JPanel jPanelButtons;
	private javax.swing.JScrollPane jScrollPane;
	/**
	 * The table subclass that converts rows to and from events, checks their values, inserts and
	 * removes rows, and reads and writes event files; the panel reaches the table's rows only
	 * through its model and these methods.
	 */
	private com.belvezo.gui.TimeAndEventsJTable jTableTimedEvents;
	private javax.swing.JToolBar jToolBar;
	// End of variables declaration//GEN-END:variables


}
