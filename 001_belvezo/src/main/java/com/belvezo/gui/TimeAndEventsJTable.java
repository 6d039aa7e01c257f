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
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

/**
 * JTable class for displaying and allowing users to edit a table of timed
 * events.
 */
@SuppressWarnings("serial")
public class TimeAndEventsJTable 
        extends JTable {
 
    /**
     * Single selection is required because insertRow and removeRow act on the one row returned by
     * getSelectedRow. The event number column is not stored in the CSV file, which has only the
     * eight value columns.
     */
    public TimeAndEventsJTable() {
        getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.setModel(new DefaultTableModel(new Object[][]{},
                new String[]{"Event No.", "Time", "PFS", "Trigger", "Ramp",
            "Output 1", "Output 2", "Valve", "Test"}));
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        
        // Column 0 holds the event number. insertRow, removeRow and readTimeAndEvents rewrite it,
        // so it stays read-only.
        return (column != 0);
    }

    /**
     * Get a timed event object from an interpretation of the values in the 
     * table model row.
     * 
     * @param row Row index in the table model.
     * @return A Timed Event object built from the values in the row.
     */
    public ProportionAirTimedEvent getTimedEventFromRow(int row) {
        
        // Get the values for the row.
        DefaultTableModel table = (DefaultTableModel) this.getModel();
        // Every cell is cast to String, so the model must only ever hold String values, as the
        // rows built here and in readTimeAndEvents do. A non-numeric cell throws
        // NumberFormatException out of this method.
        int number = Integer.parseInt((String) table.getValueAt(row, 0));
        int time = Integer.parseInt((String) table.getValueAt(row, 1));
        double pressure = Double.parseDouble((String) table.getValueAt(row, 2));
        int trigger = Integer.parseInt((String) table.getValueAt(row, 3));
        RampSetting ramp = RampSetting.parseRampSetting(
                (String) table.getValueAt(row, 4));
        OutputSetting output1 = OutputSetting.parseOutputSetting(
                (String) table.getValueAt(row, 5));
        OutputSetting output2 = OutputSetting.parseOutputSetting(
                (String) table.getValueAt(row, 6));
        ValveSetting valveOn = ValveSetting.parseValveSetting((String) table.
                getValueAt(row, 7));
        TestSetting test = TestSetting.parseTestSetting((String) table.
                getValueAt(row, 8));
        
        // Argument order follows the table column order set in the constructor.
        return new ProportionAirTimedEvent(number, time, pressure, trigger, ramp, 
                output1, output2, valveOn, test);
    }
    
    /**
     * Validate the values of every timed event in the table.
     * 
     * @throws InvalidTimedEventException If any timed event in the table has
     *  invalid values.
     */
    public void validateTableValues() 
            throws InvalidTimedEventException {
        
        DefaultTableModel table = (DefaultTableModel) this.getModel();
        // Stops at the first row that fails to parse or validate, so later rows are not checked.
        for (int i = 0; i < table.getRowCount(); i++) {
            ProportionAirTimedEvent timedEvent = getTimedEventFromRow(i);
            timedEvent.validateValues();
        }
    }

    /**
     * Get the list of timed event objects that correspond to the 
     * values in the table model.
     * 
     * @return Timed event list.
     */
    public ArrayList<ProportionAirTimedEvent> getTimedEvents() {
        
        ArrayList<ProportionAirTimedEvent> timedEvents = new ArrayList<>();

        DefaultTableModel table = (DefaultTableModel) this.getModel();
        for (int i = 0; i < table.getRowCount(); i++) {
            
            // Get a timed event from the row values.
            ProportionAirTimedEvent timedEvent = getTimedEventFromRow(i);
            
            // Add the timed event to the list.
            timedEvents.add(timedEvent);
        }
        
        return timedEvents;
    }

    /**
     * Insert a new row in the table model before the selected row, or at the
     * end if no row is selected.
     */
    public void insertRow() {
        DefaultTableModel table = (DefaultTableModel) this.getModel();
        
        // Determine the index of the newly inserted row.
        int selectedRow = this.getSelectedRow();
        // getSelectedRow returns -1 when nothing is selected; the new row then goes after the last
        // row.
        if (selectedRow == -1)
            selectedRow = table.getRowCount();
                
        // The event number given here is provisional, because the loop below renumbers every row
        // from 1. New rows default to time 1, pressure "0.00", trigger 0, valve enabled and
        // everything else off.
        Object[] rowData = new Object[]{
            Integer.toString(selectedRow + 1),
            Integer.toString(1),
            String.format("%.2f", 0.0),
            Integer.toString(0),
            RampSetting.NO.toString(),
            OutputSetting.OFF.toString(),
            OutputSetting.OFF.toString(),
            ValveSetting.ENABLED.toString(),
            TestSetting.NO.toString()
        };
        table.insertRow(selectedRow, rowData);
        
        // Update the Time Step numbers.
        for (int row = 0; row < this.getRowCount(); row++) {

            // Update the step number.
            table.setValueAt(Integer.toString(row + 1), row, 0);
        }
        // After an insert, the selected index is always below the row count, so the modulo leaves
        // it unchanged and the new row stays selected. For example, inserting at index 3 into 3
        // rows gives 4 rows, and 3 % 4 = 3.
        this.changeSelection(selectedRow % this.getRowCount(), 0, false, false);
    }

    /**
     * Remove the selected row from the table model.
     */
    public void removeRow() {
        DefaultTableModel table = (DefaultTableModel) this.getModel();
        int selectedRow = this.getSelectedRow();
        if (selectedRow == -1)
            return;
        table.removeRow(selectedRow);
        
        // Update the step numbers.
        for (int row = 0; row < this.getRowCount(); row++) {

            // Update the step number.
            table.setValueAt(Integer.toString(row + 1), row, 0);
        }        
        // The guard prevents a modulo by zero once the last row is gone. When the bottom row is
        // removed, the modulo wraps the selection to the first row. For example, removing index 2
        // of 3 rows leaves 2 rows, and 2 % 2 = 0.
        if (this.getRowCount() > 0)
            this.changeSelection(selectedRow % this.getRowCount(), 0, false, false);
    }
    
    /**
     * Read a list of timed events out of the file. This method will display 
     * the appropriate messages if there are any errors.
     * 
     * @param file File to read from.
     */
    public void readTimeAndEvents(File file) {
        // The reader stays null if opening fails, so the finally block only closes a reader that
        // was actually opened.
        BufferedReader reader = null;

        // This is the header that should be at the top of the file.
        String[] headings = new String[]{"time", "pfs", "trigger", "ramp", "output",
            "output", "valve", "test"};

        try {
            // Read the first line of the file, check to make sure it
            // matches the headings.
            reader = new BufferedReader(new FileReader(file));
            String line = reader.readLine();
            // String.split drops trailing empty strings, so a line ending in commas yields fewer
            // tokens and fails the column count check.
            String[] tokens = line.split("[,]");

            // This is format validation.
            if (tokens.length != headings.length) {
                JOptionPane.showMessageDialog(this,
                        "The file content does not contain the correct "
                        + "number of columns.",
                        "File Format Error", JOptionPane.WARNING_MESSAGE);
                
                return;
            }
            for (int i = 0; i < headings.length; i++) {
                
                // Remove any forms of quotations from the line.
                tokens[i] = tokens[i].replaceAll("\"", "");
                tokens[i] = tokens[i].replaceAll("'", "");
                tokens[i] = tokens[i].trim();
                // Matching is a case-insensitive prefix match after stripping quotes. This lets
                // the header "Output1" match "output" and "ValveOn/Off" match "valve", so the
                // header written by writeTimeAndEvents is accepted.
                if (!tokens[i].toLowerCase().startsWith(headings[i])) {
                    JOptionPane.showMessageDialog(this,
                            "The file content does not contain the "
                            + "correct headings: "
                            + "Time, Pressure, Trigger, Ramp, "
                            + "Output1, Output2, VavleOn/Off, Test.",
                            "File Format Error",
                            JOptionPane.WARNING_MESSAGE);
                    
                    return;
                }
            }

            // Read each subsequent line, and write the resulting values 
            // into the timed event objects.
            int eventNumber = 0;
            ArrayList<ProportionAirTimedEvent> timedEvents = new ArrayList<>();
            // Empty lines are skipped and do not consume an event number.
            while ((line = reader.readLine()) != null) {
                if (line.length() > 0) {
                    tokens = line.split("[,]");

                    // Format Validation.
                    if (tokens.length != headings.length) {
                        JOptionPane.showMessageDialog(this,
                                "One or more rows of the file contain too "
                                + "few or too many values.",
                                "File Format Error",
                                JOptionPane.WARNING_MESSAGE);
                        
                        return;
                    }

                    // Assign the proper values for the inputs.
                    int time = Integer.parseInt(tokens[0]);
                    double pressure = Double.parseDouble(tokens[1]);
                    int trigger = Integer.parseInt(tokens[2]);
                    // Only the value 1 counts as true; any other integer such as 2 counts as
                    // false.
                    boolean ramp = (Integer.parseInt(tokens[3]) == 1);
                    boolean output1 = (Integer.parseInt(tokens[4]) == 1);
                    boolean output2 = (Integer.parseInt(tokens[5]) == 1);
                    // The valve column is inverted: 0 means the valve is on. This matches the 0/1
                    // mapping in writeTimeAndEvents.
                    boolean valveOn = (Integer.parseInt(tokens[6]) == 0);
                    boolean test = (Integer.parseInt(tokens[7]) == 1);

                    // Event numbers come from the order of non-empty lines, starting at 1, and not
                    // from the file.
                    eventNumber++;
                    
                    // Validate the values.
                    ProportionAirTimedEvent.validateTimedEventValues(eventNumber, time, 
                            pressure, trigger, ramp, output1, output2, valveOn, test);

                    timedEvents.add(new ProportionAirTimedEvent(eventNumber, time, 
                            pressure, trigger, ramp,
                            output1, output2, valveOn, test));
                }
            }

            // If we got here it means all of the values in the file have been
            // validated.  Set the table values according to the results.
            DefaultTableModel table = (DefaultTableModel) this.getModel();

            // First, remove any existing rows of the table data.
            while (table.getRowCount() > 0) {
                // Existing rows are cleared only after the whole file has been accepted.
                table.removeRow(0);
            }
            for (ProportionAirTimedEvent timedEvent : timedEvents) {
                Object[] rowData = new Object[]{
                    Integer.toString(timedEvent.getNumber()),
                    Integer.toString(timedEvent.getTime()),
                    String.format("%.2f", timedEvent.getPressure()),
                    Integer.toString(timedEvent.getTrigger()),
                    timedEvent.getRamp().toString(),
                    timedEvent.getOutput1().toString(),
                    timedEvent.getOutput2().toString(),
                    timedEvent.getValveOn().toString(),
                    timedEvent.getTest().toString()
                };
                table.addRow(rowData);
            }
            
            table.fireTableDataChanged();

        } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(this,
                    "One or more rows of the file contain invalid values.",
                    "File Format Error", JOptionPane.WARNING_MESSAGE);
        } catch (IllegalArgumentException e) {
            JOptionPane.showMessageDialog(this,
                    "One or more rows of the file contain invalid values.",
                    "File Format Error", JOptionPane.WARNING_MESSAGE); 
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this,
                    "An unexpected error occurred reading from the file.",
                    "File Input Error", JOptionPane.WARNING_MESSAGE);
            Logger.getLogger(TimeAndEventsJPanel.class.getName()).log(
                    Level.SEVERE, null, ex);
        }
        finally {
            // A failure while closing is ignored because the table has already been filled by this
            // point.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // Do nothing.
                }
            }
        }
    }

    /**
     * Write a list of events out to the CSV file.
     * 
     * @param file File to save to.
     * @throws java.io.FileNotFoundException If there is an error locating 
     * the file.
     */
    public void writeTimeAndEvents(File file)
            throws FileNotFoundException {
        // Attempt to open the file for writing.
        try (PrintWriter printer = new PrintWriter(file)) {

            // Write headings for the timeline.
            printer.println("Time,PFS,Trigger,"
                    + "Ramp,Output1,Output2,ValveOn/Off,Test");

            // Write each row of the timed event table.
            DefaultTableModel table = (DefaultTableModel) this.getModel();
            for (int row = 0; row < table.getRowCount(); row++) {

                // Get the values from the row.
                printer.print(table.getValueAt(row, 1));
                printer.print(",");
                // The pressure is parsed and rewritten with two decimals. A non-numeric pressure
                // cell throws NumberFormatException out of this method.
                printer.printf("%.2f", Double.parseDouble(
                        (String) table.getValueAt(row, 2)));
                printer.print(",");
                printer.print(table.getValueAt(row, 3));
                printer.print(",");
                printer.print(
                        ((String) table.getValueAt(row, 4))
                        .equals(RampSetting.YES.toString()) ? 1 : 0);
                printer.print(",");
                printer.print(
                        ((String) table.getValueAt(row, 5))
                        .equals(OutputSetting.ON.toString()) ? 1 : 0);
                printer.print(",");
                printer.print(
                        ((String) table.getValueAt(row, 6))
                        .equals(OutputSetting.ON.toString()) ? 1 : 0);
                printer.print(",");
                printer.print(
                        ((String) table.getValueAt(row, 7))
                        .equals(ValveSetting.ENABLED.toString()) ? 0 : 1);
                printer.print(",");
                printer.print(
                        ((String) table.getValueAt(row, 8))
                        .equals(TestSetting.YES.toString()) ? 1 : 0);
                
                // End the current line.
                printer.println();
            }
            // Closing the try-with-resources writer would also flush, so this call only makes the
            // flush explicit.
            printer.flush();
        }
    }    
}
