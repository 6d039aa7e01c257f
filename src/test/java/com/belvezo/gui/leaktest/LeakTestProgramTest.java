/*
 * Checks how leak test profiles are stored and shown, and how a profile run is drawn. Each profile
 * is a line in leaktests.properties that joins title, halt flag, a number and a CSV file name with
 * colons, and its events live in that CSV file. LeakTestProfile's static methods add, replace and
 * remove both the line and the file. The run tests load a four-event profile into a
 * LineGraphJPanel, click Run, and read the graph's dataset and renderer once Print is enabled. The
 * last test starts the program at an address where no device answers and checks that the Swing
 * event dispatch thread still runs tasks.
 */
package com.belvezo.gui.leaktest;

import com.belvezo.StandIn;
import com.belvezo.device.CoBox;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The leak test program's profiles (leaktests.properties and the CSV files in the working folder)
 * and a profile run drawn by the graph against the stand-in leak tester.
 */
class LeakTestProgramTest {

    /**
     * Lives in the working folder and is deleted at the start of the profile test, so that test
     * sees only the profiles it adds.
     */
    private static final File PROFILES = new File("leaktests.properties");

    /**
     * Collects the texts of the first three buttons in the panel's buttonPanel, with " (off)"
     * after each disabled one; any later components are left out.
     */
    private static List<String> buttons(ProfileJPanel panel) throws Exception {
        List<String> texts = new ArrayList<>();
        for (Component component : ((JPanel) StandIn.field(panel, "buttonPanel")).getComponents()) {
            JButton button = (JButton) component;
            texts.add(button.getText() + (button.isEnabled() ? "" : " (off)"));
        }
        return texts.subList(0, 3);
    }

    @Test
    void profilesAreAddedEditedAndRemoved() throws Exception {
        // Files left by an earlier run are removed first, since profiles are read from these
        // files.
        PROFILES.delete();
        new File("Valve A.csv").delete();
        new File("Pump B.csv").delete();
        File standard = new File("standard.csv");
        Files.write(standard.toPath(), List.of("Time,PFS,Trigger,Ramp,Output1,Output2,ValveOn/Off,Test", "1000,5.00,0,0,0,0,0,1"));

        // With no template file, the new profile's CSV holds only the header.
        LeakTestProfile valve = LeakTestProfile.addLeakTestProfile("Valve A", true, 12.5, null);
        // With a template, the CSV is a copy of it.
        LeakTestProfile.addLeakTestProfile("Pump B", false, 30, standard);
        assertEquals(List.of("Time,PFS,Trigger,Ramp,Output1,Output2,ValveOn/Off,Test"), Files.readAllLines(new File("Valve A.csv").toPath()));
        assertEquals(Files.readAllLines(standard.toPath()), Files.readAllLines(new File("Pump B.csv").toPath()));
        // Each line holds title, halt flag, number and file name, split by colons, and 30 is
        // stored as 30.0.
        assertEquals(List.of("Valve A:true:12.5:Valve A.csv", "Pump B:false:30.0:Pump B.csv"), Files.readAllLines(PROFILES.toPath()));
        // A title in use, or one with the fields' separator, is refused and nothing changes.
        assertThrows(IOException.class, () -> LeakTestProfile.addLeakTestProfile("Pump B", true, 5, null));
        // A colon in the title would split its line at the wrong place, so the title is refused.
        assertThrows(IOException.class, () -> LeakTestProfile.addLeakTestProfile("Pump: C", true, 5, null));
        assertEquals(Files.readAllLines(standard.toPath()), Files.readAllLines(new File("Pump B.csv").toPath()));
        assertEquals(2, LeakTestProfile.getLeakTestProfiles().size());
        ProfileJPanel panel = new ProfileJPanel();
        // The two profiles fill the first two buttons, and the third button is disabled and named
        // by its position.
        assertEquals(List.of("Valve A", "Pump B", "Profile 3 (off)"), buttons(panel));

        // Settings and Save: renamed, the CSV file stays.
        LeakTestProfile.replaceLeakTestProfile(valve, new LeakTestProfile("Valve C", false, 15, valve.getFileName()));
        assertEquals("Valve C:false:15.0:Valve A.csv", Files.readAllLines(PROFILES.toPath()).get(0));

        LeakTestProfile.removeLeakTestProfile(LeakTestProfile.getLeakTestProfiles().get(1));
        // The panel was built before the removal, so loadProfileButtons is needed to show the
        // change.
        panel.loadProfileButtons();
        assertEquals(List.of("Valve C", "Profile 2 (off)", "Profile 3 (off)"), buttons(panel));
        // Removing a profile deletes its CSV file as well as its line.
        assertFalse(new File("Pump B.csv").exists());
        assertEquals(1, Files.readAllLines(PROFILES.toPath()).size());

        // A line of three fields, with no file name, is refused.
        assertThrows(NoSuchElementException.class, () -> new LeakTestProfile("Broken:true:1.0"));
    }

    /**
     * Writes four events: 300 ms at 20.00, 400 ms ramped to 50.00 with a test, 400 ms at 80.00
     * with a test, and 300 ms at 0.00.
     */
    private static LeakTestProfile profile(String title, boolean halt) throws Exception {
        Files.write(new File(title + ".csv").toPath(), List.of("Time,PFS,Trigger,Ramp,Output1,Output2,ValveOn/Off,Test",
                "300,20.00,0,0,0,0,0,0", "400,50.00,0,1,0,0,0,1", "400,80.00,0,0,0,0,0,1", "300,0.00,0,0,0,0,0,0"));
        return new LeakTestProfile(title, halt, 40, title + ".csv");
    }

    @Test
    void runDrawsEachEventAndTurnsRedOnALeak() throws Exception {
        // The device is started with --leaks-above 60, and the run's first leak falls in the 80.00
        // event.
        CoBox device = StandIn.added(StandIn.start("127.0.0.7", "P3v1", "--leaks-above", "60"));
        LineGraphJPanel graph = new LineGraphJPanel();
        graph.setDevice(device);
        // The Leak Test tab's own graph only has the device; the run draws there too.
        LineGraphJPanel tabGraph = new LineGraphJPanel();
        tabGraph.setDevice(device);
        graph.setProfile(profile("Run", false));
        // Setting the profile loads its four events into the device.
        assertEquals(4, device.getNumberOfEvents());
        JButton print = StandIn.field(graph, "printButton");
        // Print stays disabled until a run completes, so the wait for it below is the wait for the
        // end of the run.
        assertFalse(print.isEnabled());

        ((JButton) StandIn.field(graph, "runButton")).doClick();
        StandIn.await(print::isEnabled, "profile complete");
        // Green up to the leak found 0.2 s into the 80.00 event, red from there.
        assertEquals(2, graph.dataset.getSeriesCount());
        assertEquals(Color.RED, graph.renderer.getSeriesPaint(1));
        // The 80.00 event starts at 0.3 + 0.4 = 0.7 s, so a leak 0.2 s into it is at 0.9 s. Red
        // then runs to 1.4 s, the end of all four events (0.3 + 0.4 + 0.4 + 0.3).
        assertEquals(0.9, graph.dataset.getSeries(1).getMinX(), 1e-9);
        assertEquals(1.4, graph.dataset.getSeries(1).getMaxX(), 1e-9);
        // The first red point sits on the 80.00 event's level.
        assertEquals(80.0, graph.dataset.getSeries(1).getY(0).doubleValue(), 1e-9);
        assertEquals(80.0, graph.dataset.getSeries(1).getMaxY(), 1e-9);
        // The green part also reaches 80.0 before the leak.
        assertEquals(80.0, graph.dataset.getSeries(0).getMaxY(), 1e-9);
        // The tab's graph was only given the device, yet it gets the same two series.
        StandIn.await(() -> tabGraph.dataset.getSeriesCount() == 2, "the tab's graph");
        assertEquals(1.4, tabGraph.dataset.getSeries(1).getMaxX(), 1e-9);
    }

    @Test
    void haltOnLeakPausesTheDevice() throws Exception {
        CoBox device = StandIn.added(StandIn.start("127.0.0.9", "P3v1", "--leaks-above", "60"));
        LineGraphJPanel graph = new LineGraphJPanel();
        graph.setDevice(device);
        // The same four events, this time with the halt flag set.
        graph.setProfile(profile("Halt", true));
        ((JButton) StandIn.field(graph, "runButton")).doClick();
        // The pause is sent before the "Leak Test Halted" message, which has no display here.
        StandIn.await(() -> status(device).pauseActive, "Pause Active");
        // Run is enabled again once the run halts.
        assertTrue(((JButton) StandIn.field(graph, "runButton")).isEnabled());
    }

    @Test
    void startLeavesTheWindowsFreeWhileTheDeviceIsAway() throws Exception {
        // No device answers at this address; the program waits for it on a thread of its own.
        LeakTestJFrame.main(new String[] { "127.0.0.21" });
        // Gives the program time to begin waiting for the device before the event dispatch thread
        // is probed.
        Thread.sleep(500);
        CountDownLatch free = new CountDownLatch(1);
        SwingUtilities.invokeLater(free::countDown);
        // The latch opens only if the event dispatch thread runs the queued task within five
        // seconds.
        boolean responds = free.await(5, TimeUnit.SECONDS);
        if (!responds) {
            // The device that a blocked event dispatch thread waits for, so the tests after this one run.
            StandIn.start("127.0.0.21", "P3v1");
        }
        assertTrue(responds, "the event dispatch thread is free while the device is away");
    }

    /**
     * Casts to P3DeviceStatus, the status type of the P3v1 devices used here, and turns failures
     * into an AssertionError so await conditions can call it.
     */
    private static CoBox.P3DeviceStatus status(CoBox device) {
        try {
            return (CoBox.P3DeviceStatus) device.getCurrentStatus();
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }
}
