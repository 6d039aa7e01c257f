package com.belvezo.gui;

import com.belvezo.device.event.ProportionAirTimedEvent;
import com.belvezo.device.event.ProportionAirTimedEvent.OutputSetting;
import com.belvezo.device.event.ProportionAirTimedEvent.RampSetting;
import com.belvezo.device.event.ProportionAirTimedEvent.TestSetting;
import com.belvezo.device.event.ProportionAirTimedEvent.ValveSetting;
import com.belvezo.exception.InvalidTimedEventException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

/**
 * Subclass of JTable that manages the behaviour of a JTable component
 * displaying a sequence of ProportionAirTimedEvents.
 */
@SuppressWarnings("ClassWithoutLogger")
public class TimeAndEventsJTable extends JTable {
    
    /**
     * Constructs a new TimeAndEventsJTable component.
     */
    public TimeAndEventsJTable() {
        super();
        // Single selection guarantees getSelectedRow names the only row that insert and remove act
        // on.
        getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setModel(new DefaultTableModel(
            new Object[][] {},
            new String [] {
                "Event No.", "Time", "PFS", 
                "Trigger", "Ramp", "Output 1",
                "Output 2", "Valve", "Test"
            }
        ));
    }
    
    /**
     * Returns whether the cell specified by the given row and column is
     * editable.
     * @param row A row in the table.
     * @param column A column in the table.
     * @return True if the given cell is editable, false otherwise.
     */
    @Override
    public boolean isCellEditable(int row, int column) {
        // The event number column is derived from row position and rewritten on insert and remove,
        // so it is read-only.
        return column != 0;
    }
    
    /**
     * Constructs and returns a new ProportionAirTimedEvent whose values
     * correspond to the values in the given row of the table.
     * @param row The table row to construct the event from.
     * @return The timed event corresponding to the specified row in the table.
     */
    public ProportionAirTimedEvent getTimedEventFromRow(int row) {
        // Extract the table data.
        DefaultTableModel table = (DefaultTableModel) getModel();
        // Every cell is stored as a String by insertRow and readTimeAndEvents, and each cast here
        // relies on that.
        int number = Integer.parseInt((String) table.getValueAt(row, 0));
        int time = Integer.parseInt((String) table.getValueAt(row, 1));
        double pressure = Double.parseDouble((String) table.getValueAt(row, 2));
        int trigger = Integer.parseInt((String) table.getValueAt(row, 3));
        RampSetting ramp = RampSetting.parseRampSetting((String) table.getValueAt(row, 4));
        OutputSetting output1 = OutputSetting.parseOutputSetting((String) table.getValueAt(row, 5));
        OutputSetting output2 = OutputSetting.parseOutputSetting((String) table.getValueAt(row, 6));
        ValveSetting valveOn = ValveSetting.parseValveSetting((String) table.getValueAt(row, 7));
        TestSetting test = TestSetting.parseTestSetting((String) table.getValueAt(row, 8));
        // Construct the ProportionAirTimedEvent.
        return new ProportionAirTimedEvent(
            number, time, pressure, trigger, ramp, output1, output2, valveOn, test
        );
    }
    
    /**
     * Checks the table to see if it contains any invalid string values.
     * @throws com.belvezo.exception.InvalidTimedEventException if the table
     * contains invalid string values.
     */
    public void validateTableValues() throws InvalidTimedEventException {
        // Construct a ProportionAirTimedEvent for each row of the table and
        // validate its values, throwing an exception if there are any
        // invalid values.
        DefaultTableModel table = (DefaultTableModel) getModel();
        for (int i = 0; i < table.getRowCount(); i++) {
            // A non-numeric cell makes the parsing throw NumberFormatException here, before
            // validateValues runs. Validation stops at the first failing row.
            ProportionAirTimedEvent timedEvent = getTimedEventFromRow(i);
            timedEvent.validateValues();
        }
    }
    
    /**
     * Returns the contents of this table as an ArrayList of
     * ProportionAirTimedEvents. Note that this method assumes that the table
     * does not contain any invalid values. Invalid values will cause undefined
     * behaviour.
     * @return An ArrayList of ProportionAirTimedEvents representing the
     * contents of the table.
     */
    public ArrayList<ProportionAirTimedEvent> getTimedEvents() {
        // Construct and add each row to the set of timed events.
        ArrayList<ProportionAirTimedEvent> timedEvents = new ArrayList<>();
        DefaultTableModel table = (DefaultTableModel) getModel();
        for (int i = 0; i < table.getRowCount(); i++) {
            ProportionAirTimedEvent timedEvent = getTimedEventFromRow(i);
            timedEvents.add(timedEvent);
        }
        return timedEvents;
    }
    
    /**
     * Inserts a new default row into the table just above the currently
     * selected row. If there is no currently selected row, then the new row
     * is added to the end of the table.
     */
    public void insertRow() {
        DefaultTableModel table = (DefaultTableModel) getModel();
        // Get the currently selected row. If nothing is selected, then take
        // the number of rows as the selected row.
        int selectedRow = getSelectedRow();
        if (selectedRow == -1) {
            // With no selection, inserting at index rowCount appends the row at the end.
            selectedRow = table.getRowCount();
        }
        // Insert the event.
        Object[] rowData = new Object[] {
            Integer.toString(selectedRow + 1), Integer.toString(1),
            String.format(Locale.US, "%.2f", 0.0), Integer.toString(0),
            RampSetting.NO.toString(), OutputSetting.OFF.toString(),
            OutputSetting.OFF.toString(), ValveSetting.ENABLED.toString(),
            TestSetting.NO.toString()
        };
        table.insertRow(selectedRow, rowData);
        // Update the event numbers of each row in the table.
        for (int row = 0; row < getRowCount(); row++) {
            // Column 0 is rewritten from row position after every change, so event numbers stay
            // contiguous from 1.
            table.setValueAt(Integer.toString(row + 1), row, 0);
        }
        // Update the row selection.
        changeSelection(selectedRow % getRowCount(), 0, false, false);
    }
    
    /**
     * Removes the currently selected row from the table.
     */
    public void removeRow() {
        DefaultTableModel table = (DefaultTableModel) getModel();
        int selectedRow = getSelectedRow();
        // Do not remove the row if there is no selected row.
        if (selectedRow == -1) {
            // Nothing happens when no row is selected.
            return;
        }
        // Remove the row.
        table.removeRow(selectedRow);
        // Update the event numbers of each remaining row.
        for (int row = 0; row < getRowCount(); row++) {
            table.setValueAt(Integer.toString(row + 1), row, 0);
        }
        // Update the row selection, if any rows remain.
        if (getRowCount() > 0) {
            // When the last row was removed, selectedRow equals the new row count and wraps to 0.
            // For example, with 3 rows, removing row 2 leaves 2 rows and selects row 2 % 2 = 0.
            // Otherwise the row that moved up into the slot is selected.
            changeSelection(selectedRow % getRowCount(), 0, false, false);
        }
    }
    
    /**
     * Reads a sequence of ProportionAirTimedEvents from the specified
     * comma-separated text file, and updates the table to contain these
     * values. If any errors occur, a message will be displayed to the user
     * and no changes will be made to the table.
     * @param file the file to read from.
     */
    @SuppressWarnings("fallthrough")
    public void readTimeAndEvents(File file) {
        // Any one of comma, semicolon or tab separates values, and they may be mixed on a line.
        // String.split drops trailing empty tokens, so "1,2,,,,,," yields two tokens and fails the
        // count check.
        final String SEPARATORS = "[,;\t]";
        final String[] HEADINGS = new String[] {
            "time", "pfs", "trigger", "ramp", "output", "output", "valve", "test"
        };
        // Read the file, row, by row and store the timed events. Any errors
        // occuring during input will result in aborted input with no changes
        // to the table.
        BufferedReader reader = null;
        // NumberFormatException is a subclass of IllegalArgumentException, so its catch below must
        // stay ahead of the broader one or the code will not compile.
        try {
            reader = new BufferedReader(new FileReader(file));
            // Read in the header row and verify that it is correct.
            String line = reader.readLine();
            // An empty file has no header row and is reported as a column error.
            String[] tokens = line == null ? new String[0] : line.split(SEPARATORS);
            // This count check must come before the heading loop, which indexes tokens up to
            // HEADINGS.length - 1.
            if (tokens.length != HEADINGS.length) {
                JOptionPane.showMessageDialog(this, 
                    "The file content does not contain the correct number of columns.", 
                    "File Format Error", JOptionPane.WARNING_MESSAGE
                );
                return;
            }
            for (int i = 0; i < HEADINGS.length; i++) {
                // Strip surrounding quotes.
                tokens[i] = tokens[i].replaceAll("\"", "");
                tokens[i] = tokens[i].replaceAll("'", "");
                // Remove surrounding whitespace.
                tokens[i] = tokens[i].trim();
                // Check for correct format.
                if (!tokens[i].toLowerCase().startsWith(HEADINGS[i])) {
                    // One of the tokens is not correct.
                    JOptionPane.showMessageDialog(this, 
                        "The file content does not contain the correct headings: Time, " +
                        "Pressure, Trigger, Ramp, Output1, Output2, VavleOn/Off, Test.", 
                        "File Format Error", JOptionPane.WARNING_MESSAGE
                    );
                    return;
                }
            }
            // Proceed to read in the remaining rows of the file.
            ArrayList<ProportionAirTimedEvent> timedEvents = new ArrayList<>();
            int eventNumber = 0;
            // Data tokens are neither trimmed nor unquoted, unlike the headings. Integer.parseInt
            // rejects " 5" and fails the whole file, while Double.parseDouble tolerates
            // surrounding spaces.
            while ((line = reader.readLine()) != null) {
                // Empty rows are skipped; every other row must contain one
                // value per heading.
                if (line.length() > 0) {
                    tokens = line.split(SEPARATORS);
                    if (tokens.length != HEADINGS.length) {
                        // Forcefully draw attention to the error.
                        JOptionPane.showMessageDialog(this, 
                            "One or more rows of the file contain too few or too " +
                            "many values.", 
                            "File Format Error", JOptionPane.WARNING_MESSAGE
                        );
                        return;
                    }
                    // Retrieve and validate each timed event parameter.
                    int time = Integer.parseInt(tokens[0]);
                    double pressure = Double.parseDouble(tokens[1]);
                    int trigger = Integer.parseInt(tokens[2]);
                    // Any integer other than 1 reads as false rather than being rejected, so a 2
                    // in the ramp or output columns becomes NO or OFF.
                    boolean ramp = Integer.parseInt(tokens[3]) == 1;
                    boolean output1 = Integer.parseInt(tokens[4]) == 1;
                    boolean output2 = Integer.parseInt(tokens[5]) == 1;
                    // Note that the valve on/off bit is flipped when converting
                    // from string representation.
                    boolean valveOn = Integer.parseInt(tokens[6]) == 0;
                    boolean test = Integer.parseInt(tokens[7]) == 1;
                    // Construct and store thee timed event.
                    eventNumber++;
                    ProportionAirTimedEvent.validateTimedEventValues(
                        eventNumber, time, pressure, trigger, ramp, output1,
                        output2, valveOn, test
                    );
                    ProportionAirTimedEvent pae = new ProportionAirTimedEvent(
                        eventNumber, time, pressure, trigger, ramp, output1, 
                        output2, valveOn, test
                    );
                    timedEvents.add(pae);
                }
            }
            // The file is formatted as expected. Make all changes to the
            // table. First discard the existing table content.
            DefaultTableModel table = (DefaultTableModel) getModel();
            // The table is cleared only after every data row has parsed and validated, so any
            // early return or exception above leaves the existing rows untouched.
            while (table.getRowCount() > 0) {
                table.removeRow(0);
            }
            // Insert the read rows.
            for (ProportionAirTimedEvent timedEvent : timedEvents) {
                Object[] rowData = new Object[] {
                    Integer.toString(timedEvent.getNumber()),
                    Integer.toString(timedEvent.getTime()), 
                    String.format(Locale.US, "%.2f", timedEvent.getPressure()), 
                    Integer.toString(timedEvent.getTrigger()), 
                    timedEvent.getRamp().toString(),
                    timedEvent.getOutput1().toString(),
                    timedEvent.getOutput2().toString(),
                    timedEvent.getValveOn().toString(),
                    timedEvent.getTest().toString(),
                };
                table.addRow(rowData);
            }
            table.fireTableDataChanged();
        } 
        catch (NumberFormatException e) {
            // Forcefully draw attention to the error.
            JOptionPane.showMessageDialog(this, 
                "One or more rows of the file contain invalid values.", 
                "File Format Error", JOptionPane.WARNING_MESSAGE
            );
        } 
        catch (IllegalArgumentException e) {
            // Forcefully draw attention to the error.
            JOptionPane.showMessageDialog(this, 
                "One or more rows of the file contain invalid values.", 
                "File Format Error", JOptionPane.WARNING_MESSAGE
            );
        } 
        catch (IOException ex) {
            JOptionPane.showMessageDialog(this, 
                "An unexpected error occurred reading from the file.", 
                "File Input Error", JOptionPane.WARNING_MESSAGE
            );
            // Only I/O failures are logged, and under the TimeAndEventsJPanel logger name. Format
            // errors are shown to the user only.
            Logger.getLogger(TimeAndEventsJPanel.class.getName()).log(
                Level.SEVERE, null, ex
            );
        }
        finally {
            // The finally block closes the reader on every path, including the early returns after
            // a format dialog.
            if (reader != null) {
                try {
                    reader.close();
                } 
                catch (IOException e) {
                    
                }
            }
        }
    }
    
    /**
     * Writes the timed events displayed by this table to the specified
     * comma-separated text file.
     * @param file the name of the file to write the timed events to.
     * @throws FileNotFoundException if the specified file is invalid.
     */
    public void writeTimeAndEvents(File file) throws FileNotFoundException {
        // Write each row in the table to the file.
        try (PrintWriter printer = new PrintWriter(file)) {
            // Output the header row.
            printer.println(
                "Time,PFS,Trigger,Ramp,Output1,Output2,ValveOn/Off,Test"
            );
            // Output each row of timed events.
            DefaultTableModel table = (DefaultTableModel) getModel();
            // The header printed above starts with each entry of readTimeAndEvents' HEADINGS, so
            // files written here read back. Ramp, outputs and test are written as 1 or 0, matching
            // the reader's "== 1" rule.
            for (int row = 0; row < table.getRowCount(); row++) {
                printer.print(table.getValueAt(row, 1)); // time
                printer.print(",");
                // Pressure is re-parsed from the cell and always written with two decimals and a
                // decimal point, whatever the default locale.
                printer.printf(
                    Locale.US, "%.2f", 
                    Double.parseDouble((String) table.getValueAt(row, 2))
                ); // pressure
                printer.print(",");
                printer.print(table.getValueAt(row, 3)); // trigger
                printer.print(",");
                // ramp
                printer.print(
                    ((String) table.getValueAt(row, 4)).equals(RampSetting.YES.toString()) ? 1 : 0
                );
                printer.print(",");
                // output 1
                printer.print(
                    ((String) table.getValueAt(row, 5)).equals(OutputSetting.ON.toString()) ? 1 : 0
                );
                printer.print(",");
                // output 2
                printer.print(
                    ((String) table.getValueAt(row, 6)).equals(OutputSetting.ON.toString()) ? 1 : 0
                );
                // An enabled valve is written as 0, which the reader maps back to valveOn true.
                printer.print(",");
                // Note that the valve on/off bit is flipped when converting
                // to string representation.
                printer.print(
                    ((String) table.getValueAt(row, 7)).equals(ValveSetting.ENABLED.toString()) ? 0 : 1
                );
                printer.print(",");
                printer.print(
                    ((String) table.getValueAt(row, 8)).equals(TestSetting.YES.toString()) ? 1 : 0
                );
                printer.println();
            }
            printer.flush();
        }
    }
}
