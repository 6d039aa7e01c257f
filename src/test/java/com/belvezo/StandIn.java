package com.belvezo;

import com.belvezo.device.CoBox;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Test helper: starts the stand-in device of stubs/ on its own loopback address, one process per
 * address for the whole test run (a device that goes away would leave its reader spinning), and
 * waits for what the programs' code does with it.
 */
public final class StandIn {

    private static final Map<String, Process> RUNNING = new HashMap<>();

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> RUNNING.values().forEach(Process::destroy)));
    }

    private StandIn() {
    }

    /** Starts the stand-in with the given model and options, once per address. */
    public static synchronized InetAddress start(String address, String model, String... options) throws Exception {
        if (!RUNNING.containsKey(address)) {
            List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                    System.getProperty("stub.source"), "--address", address, "--model", model));
            command.addAll(List.of(options));
            File log = new File("stub-" + address + ".log");
            RUNNING.put(address, new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start());
            await(() -> log.exists() && read(log).contains("Stand-in"), "stand-in at " + address);
        }
        return InetAddress.getByName(address);
    }

    private static String read(File file) {
        try {
            return Files.readString(file.toPath());
        } catch (Exception ex) {
            return "";
        }
    }

    /** Adds a device by address, as File > Add Device does, and waits until it communicates. */
    public static CoBox added(InetAddress address) {
        if (CoBox.getDevice(address) == null) {
            CoBox.manuallyAddDevice(address);
        }
        return communicating(CoBox.getDevice(address));
    }

    public static CoBox communicating(CoBox device) {
        await(() -> device.getState() == CoBox.CommunicationState.COMMUNICATING, "COMMUNICATING " + device);
        return device;
    }

    /** Polls the condition for up to 20 s, letting the event queue run in between. */
    public static void await(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.getAsBoolean()) {
                if (System.currentTimeMillis() > end) {
                    fail("Timed out waiting for " + what);
                }
                SwingUtilities.invokeAndWait(() -> { });
                Thread.sleep(100);
            }
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    /** The setup record that the stand-in holds now, read over its configuration port. */
    public static byte[] setupRecord(InetAddress address) throws Exception {
        try (Socket socket = new Socket(address, 30718)) {
            OutputStream output = socket.getOutputStream();
            output.write(new byte[] { 0, 1, 0, (byte) 0xF8 });
            byte[] reply = new byte[124];
            new DataInputStream(socket.getInputStream()).readFully(reply);
            byte[] record = new byte[120];
            System.arraycopy(reply, 4, record, 0, 120);
            return record;
        }
    }

    /** A form's component, by the name it has in the form. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
