/*
 * Writes small CSV files into the working folder, feeds them to
 * TimeAndEventsJTable.readTimeAndEvents, and checks the rows it builds. For a refused file it
 * checks that a warning is raised and the rows stay as they were. The save test goes the other
 * way: it writes with writeTimeAndEvents and reads the file back into a new table. Table column 0
 * holds the row number, and columns 1 to 8 map in order to the file's eight fields, Time to Test.
 */
package com.belvezo.gui;

import java.awt.HeadlessException;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The CSV files of the Time and Event tab and the leak test profiles: what Save writes, Open reads
 * back, and the file checks that refuse a file with a warning and leave the table as it was.
 */
class TimeAndEventsJTableTest {

    /**
     * Writes the lines to a file of that name in the working folder, replacing any earlier one,
     * and returns the file.
     */
    private static File csv(String name, String... lines) throws Exception {
        File file = new File(name);
        Files.write(file.toPath(), List.of(lines));
        return file;
    }

    @Test
    void savedFileOpensAgain() throws Exception {
        // The file and the cells keep a decimal point whatever the default locale.
        Locale locale = Locale.getDefault();
        // The finally block restores the default locale for later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            saveAndOpen();
        } finally {
            Locale.setDefault(locale);
        }
    }

    private static void saveAndOpen() throws Exception {
        TimeAndEventsJTable table = new TimeAndEventsJTable();
        DefaultTableModel model = (DefaultTableModel) table.getModel();
        // New rows start with time 1 and pressure 0.00, as row 1 of the saved file shows.
        table.insertRow();
        table.insertRow();
        model.setValueAt("1000", 0, 1);
        model.setValueAt("20.5", 0, 2);
        model.setValueAt("yes", 0, 4);
        model.setValueAt("on", 1, 6);
        model.setValueAt("disabled", 1, 7);
        model.setValueAt("yes", 1, 8);
        File file = new File("saved.csv");
        table.writeTimeAndEvents(file);
        // Saved rows leave out the row number, and pressure gets two decimals, so 20.5 becomes
        // 20.50. yes, on and disabled each become 1, so row 1 has 1 for Output2, ValveOn/Off and
        // Test.
        assertEquals(List.of("Time,PFS,Trigger,Ramp,Output1,Output2,ValveOn/Off,Test",
                "1000,20.50,0,1,0,0,0,0", "1,0.00,0,0,0,1,1,1"), Files.readAllLines(file.toPath()));

        TimeAndEventsJTable opened = new TimeAndEventsJTable();
        opened.readTimeAndEvents(file);
        // The round trip is compared on the events each table builds, not on cell text.
        assertEquals(table.getTimedEvents(), opened.getTimedEvents());
    }

    @Test
    void semicolonsAndTabsSeparateToo() throws Exception {
        TimeAndEventsJTable table = new TimeAndEventsJTable();
        // The quoted first heading and Valve in place of ValveOn/Off are accepted, and separators
        // may differ from line to line.
        table.readTimeAndEvents(csv("mixed.csv", "\"Time\";PFS;Trigger;Ramp;Output1;Output2;Valve;Test",
                "500;12.25;3;0;1;0;0;0", "700\t99\t0\t0\t0\t0\t0\t1"));
        assertEquals(2, table.getRowCount());
        // Row 1 is the second data line: number 2, time 700, 99 shown as 99.00, and Test 1 shown
        // as yes.
        assertEquals(List.of("2", "700", "99.00", "yes"), List.of(table.getValueAt(1, 0), table.getValueAt(1, 1),
                table.getValueAt(1, 2), table.getValueAt(1, 8)));
    }

    @Test
    void badFilesWarnAndLeaveTheTable() throws Exception {
        TimeAndEventsJTable table = new TimeAndEventsJTable();
        table.insertRow();
        String header = "Time,PFS,Trigger,Ramp,Output1,Output2,ValveOn/Off,Test";
        // In turn: no lines, Pressure in place of PFS, seven fields, a time that is not a number,
        // and pressure 120, above 100.
        List<File> bad = List.of(csv("empty.csv"),
                csv("heading.csv", "Time,Pressure,Trigger,Ramp,Output1,Output2,ValveOn/Off,Test"),
                csv("short.csv", header, "1000,20,0,0,0,0,0"),
                csv("text.csv", header, "soon,20,0,0,0,0,0,0"),
                csv("range.csv", header, "1000,120,0,0,0,0,0,0"));
        for (File file : bad) {
            assertThrows(HeadlessException.class, () -> table.readTimeAndEvents(file), file.getName());
            // The one row inserted beforehand survives every refusal.
            assertEquals(1, table.getRowCount(), file.getName());
        }
        // A file that does not exist warns as well.
        assertThrows(HeadlessException.class, () -> table.readTimeAndEvents(new File("missing.csv")));
    }

    @Test
    void rowsAreNumberedFromOneAroundTheSelection() {
        TimeAndEventsJTable table = new TimeAndEventsJTable();
        table.insertRow();
        table.insertRow();
        table.setValueAt("77", 1, 1);
        table.changeSelection(1, 0, false, false);
        // With row 1 selected, the new row goes in at index 1 and the row holding 77 moves to
        // index 2.
        table.insertRow();
        // Inserted above the selected row, and every row renumbered.
        assertEquals(List.of("1", "2", "3", "1", "77"), List.of(table.getValueAt(0, 0), table.getValueAt(1, 0),
                table.getValueAt(2, 0), table.getValueAt(1, 1), table.getValueAt(2, 1)));
        table.changeSelection(2, 0, false, false);
        table.removeRow();
        assertEquals(2, table.getRowCount());
        // Removing the selected last row leaves two rows, with row 0 selected.
        assertEquals(0, table.getSelectedRow());
    }
}
