/*
 * Stand-in device for tests and tries: NOT a Proportion-Air controller and NOT a Lantronix CoBox.
 * It is a plain program that answers what CoBox and PAirCommunicationThread send, written from
 * what they send and read, so that the suite runs on one machine with no hardware. One device per
 * process, on its own loopback address:
 *
 *   java stubs/PAirDeviceStub.java --address 127.0.0.2 --model P3v1 [--product X6|Y1]
 *        [--mac 0A0B0C0D0E0F] [--leaks-above 60]
 *
 * Ports: 30718 UDP and TCP (configuration: firmware query, setup record read and write) and 10001
 * TCP (P-Air line commands). It keeps its state (setup record, defaults, events, mode, pressure,
 * valves, outputs, samples) and prints each request and reply.
 */
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PAirDeviceStub {

    /** One stored event, in the units the device reports: time in ms, pressure in hundredths. */
    private record Event(int time, int hundredths, int options) {
        String report(int number) {
            return number + "," + time + "," + hundredths / 100.0 + "," + Integer.toHexString(options);
        }
    }

    private final String model;
    private final String product;
    private final long mac;
    private final double leaksAbove;
    private final List<OutputStream> connections = new CopyOnWriteArrayList<>();

    // Lantronix setup record: DHCP on (AutoIP and BOOTP bits set, as the flags are inverted),
    // 8 host bits, both channels at 9600 8N1 RS-232.
    private final byte[] setupRecord = new byte[120];

    // Defaults: the P2 and P3 models only keep the fault pressure (per cent) and calibration.
    private final boolean eth;
    private final boolean p3;
    private int sampleSize = 10, sampleRate = 100, heartbeat = 1000, faultPressure = 90, faultTimeout = 500;
    private final double calibration = 100.0;

    // Time and event state, guarded by this.
    private final List<Event> events = new ArrayList<>();
    private int current = 1;
    private boolean manual = false;
    private boolean paused = false;
    private boolean inRun = false;
    private long eventStart;
    private long eventElapsed = -1;
    private boolean testSent;
    private int generation;

    // E-NET state.
    private double setPoint = 0;
    private boolean valvesOn = false;
    private int outputs = 0;
    private volatile List<Double> samples = new ArrayList<>();

    PAirDeviceStub(String model, String product, long mac, double leaksAbove) {
        this.model = model;
        this.product = product;
        this.mac = mac;
        this.leaksAbove = leaksAbove;
        this.eth = model.equals("ETHv2");
        this.p3 = model.equals("P3v1");
        if (!eth) {
            sampleSize = sampleRate = heartbeat = faultTimeout = -1;
        }
        setupRecord[2] = 0x05;
        setupRecord[6] = 8;
        setupRecord[16] = setupRecord[64] = 0x4C;
        setupRecord[17] = setupRecord[65] = 0x02;
    }

    public static void main(String[] args) throws Exception {
        String address = "127.0.0.2", model = "P3v1", product = "X6", macText = null;
        double leaksAbove = Double.MAX_VALUE;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--address" -> address = args[i + 1];
                case "--model" -> model = args[i + 1];
                case "--product" -> product = args[i + 1];
                case "--mac" -> macText = args[i + 1];
                case "--leaks-above" -> leaksAbove = Double.parseDouble(args[i + 1]);
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        InetAddress bind = InetAddress.getByName(address);
        // Without --mac, the MAC is 02-00 and the four address bytes, so each address differs.
        long mac = macText != null ? Long.parseLong(macText, 16)
                : 0x020000000000L | (java.nio.ByteBuffer.wrap(bind.getAddress()).getInt() & 0xFFFFFFFFL);
        new PAirDeviceStub(model, product, mac, leaksAbove).start(bind);
    }

    void start(InetAddress bind) throws IOException {
        DatagramSocket udp = new DatagramSocket(new InetSocketAddress(bind, 30718));
        ServerSocket config = new ServerSocket(30718, 50, bind);
        ServerSocket pair = new ServerSocket(10001, 50, bind);
        System.out.println("Stand-in " + model + " (" + product + ") on " + bind.getHostAddress());
        thread(() -> serveUdp(udp));
        thread(() -> acceptLoop(config, true));
        thread(this::play);
        acceptLoop(pair, false);
    }

    private static void thread(Runnable body) {
        Thread thread = new Thread(body);
        thread.setDaemon(true);
        thread.start();
    }

    private byte[] firmwareReply() {
        byte[] reply = new byte[30];
        reply[3] = (byte) 0xF7;
        reply[8] = (byte) product.charAt(0);
        reply[9] = (byte) product.charAt(1);
        for (int i = 0; i < 6; ++i) {
            reply[24 + i] = (byte) (mac >> (5 - i) * 8);
        }
        return reply;
    }

    private void serveUdp(DatagramSocket udp) {
        byte[] buf = new byte[512];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                udp.receive(packet);
                if (packet.getLength() >= 4 && buf[1] == 1 && buf[3] == (byte) 0xF6) {
                    System.out.println("UDP firmware query from " + packet.getSocketAddress());
                    byte[] reply = firmwareReply();
                    udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                } else if (packet.getLength() >= 124 && buf[3] == (byte) 0xFD) {
                    synchronized (setupRecord) {
                        System.arraycopy(buf, 4, setupRecord, 0, 120);
                    }
                    System.out.println("UDP setup record written: " + hex(setupRecord));
                }
            } catch (IOException ex) {
                System.out.println("UDP error: " + ex.getMessage());
            }
        }
    }

    private void acceptLoop(ServerSocket server, boolean configuration) {
        while (true) {
            try {
                Socket socket = server.accept();
                thread(() -> {
                    try (socket) {
                        if (configuration) {
                            serveConfiguration(socket);
                        } else {
                            serveCommands(socket);
                        }
                    } catch (IOException ex) {
                        System.out.println("Connection closed: " + ex.getMessage());
                    }
                });
            } catch (IOException ex) {
                System.out.println("Accept error: " + ex.getMessage());
            }
        }
    }

    private void serveConfiguration(Socket socket) throws IOException {
        DataInputStream input = new DataInputStream(socket.getInputStream());
        OutputStream output = socket.getOutputStream();
        byte[] request = new byte[4];
        while (true) {
            input.readFully(request);
            if (request[1] == 1 && request[3] == (byte) 0xF6) {
                System.out.println("TCP firmware query");
                output.write(firmwareReply());
            } else if (request[1] == 1 && request[3] == (byte) 0xF8) {
                System.out.println("TCP setup record query");
                byte[] reply = new byte[124];
                reply[3] = (byte) 0xF9;
                synchronized (setupRecord) {
                    System.arraycopy(setupRecord, 0, reply, 4, 120);
                }
                output.write(reply);
            }
            output.flush();
        }
    }

    private void serveCommands(Socket socket) throws IOException {
        OutputStream output = socket.getOutputStream();
        connections.add(output);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            String line;
            while ((line = reader.readLine()) != null) {
                String reply = handle(line.trim());
                System.out.println("<- " + line + "   -> " + reply);
                synchronized (output) {
                    output.write((reply + "\n").getBytes(StandardCharsets.US_ASCII));
                    output.flush();
                }
            }
        } finally {
            connections.remove(output);
        }
    }

    /** Sends an unsolicited line to every open connection. */
    private void broadcast(String line) {
        System.out.println("=> " + line);
        for (OutputStream output : connections) {
            try {
                synchronized (output) {
                    output.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
                    output.flush();
                }
            } catch (IOException ex) {
                connections.remove(output);
            }
        }
    }

    private synchronized String handle(String line) {
        String[] parts = line.split(":", 2);
        String[] args = parts.length > 1 ? parts[1].split(",") : new String[0];
        switch (parts[0]) {
            case "gic":
                return "gir:" + model;
            case "rdc":
                return "rdr:" + sampleSize + "," + sampleRate + "," + heartbeat + "," + faultPressure + "," + faultTimeout + "," + calibration;
            case "wdc":
                sampleSize = Integer.parseInt(args[0]);
                sampleRate = Integer.parseInt(args[1]);
                heartbeat = Integer.parseInt(args[2]);
                faultPressure = Integer.parseInt(args[3]);
                faultTimeout = Integer.parseInt(args[4]);
                return "wdr:" + sampleSize + "," + sampleRate + "," + heartbeat + "," + faultPressure + "," + faultTimeout;
            case "rfpc":
                return "rfpr:" + faultPressure;
            case "csc":
                if (eth) {
                    return "csr:" + pressure() + "," + sampleSize + "," + sampleRate + "," + heartbeat + "," + faultPressure + "," + faultTimeout + "," + (outputs | (valvesOn ? 4 : 0));
                }
                return "csr:" + events.size() + "," + Integer.toHexString((manual ? 0x02 : 0) | (paused ? 0x04 : 0));
            case "mmc":
                manual = true;
                changed();
                return "mmr:" + events.size();
            case "amc":
                manual = false;
                paused = false;
                eventElapsed = -1;
                changed();
                return "amr";
            case "imc":
                events.clear();
                current = 1;
                eventElapsed = -1;
                changed();
                return "imr";
            case "aevc": {
                int number = Integer.parseInt(args[0]);
                Event event = new Event(Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3], 16));
                if (number >= 1 && number <= events.size()) {
                    events.set(number - 1, event);
                } else if (number >= 1) {
                    events.add(event);
                }
                changed();
                return "aevr";
            }
            case "gec": {
                int number = Integer.parseInt(args[0]);
                return number >= 1 && number <= events.size() ? "ger:" + events.get(number - 1).report(number) : "bdr";
            }
            case "nec":
            case "lec":
            case "jec": {
                if (events.isEmpty()) {
                    return "bdr";
                }
                int size = events.size();
                current = parts[0].equals("nec") ? current % size + 1
                        : parts[0].equals("lec") ? (current + size - 2) % size + 1
                        : Math.max(1, Math.min(size, Integer.parseInt(args[0])));
                eventElapsed = -1;
                changed();
                return "evr:" + events.get(current - 1).report(current);
            }
            case "rec":
                current = 1;
                eventElapsed = -1;
                inRun = p3;
                paused = false;
                changed();
                return "rer";
            case "pec":
                if (eventElapsed < 0 && playing()) {
                    eventElapsed = System.currentTimeMillis() - eventStart;
                }
                paused = true;
                changed();
                return "per";
            case "ruc":
                paused = false;
                changed();
                return "rur";
            case "tpc":
                return "tpr";
            case "spc":
                setPoint = Double.parseDouble(args[0]);
                return "spr";
            case "rpc":
                return "rpr:" + pressure();
            case "voc":
                valvesOn = true;
                return "vor";
            case "vfc":
                valvesOn = false;
                return "vfr";
            case "cvc":
                return "cvr:" + (valvesOn ? 1 : 0);
            case "otc":
                outputs = Integer.parseInt(args[0]) & 0x03;
                return "otr";
            case "ssc":
                int count = args.length > 0 ? Integer.parseInt(args[0]) : sampleSize;
                thread(() -> sample(count));
                return "ssr";
            case "sbc":
                StringBuilder sb = new StringBuilder("sbr:");
                for (double sample : samples) {
                    sb.append(sample).append(' ');
                }
                return sb.toString().trim();
            default:
                return "bcr";
        }
    }

    /**
     * The pressure equals the set point the moment the valves are on and drops to zero when they
     * are off. A real pressure controller reads its pressure from a sensor, so the value moves
     * toward the set point over time instead of jumping there.
     */
    private synchronized double pressure() {
        return valvesOn ? setPoint : 0.0;
    }

    private void sample(int count) {
        List<Double> taken = new ArrayList<>();
        for (int i = 0; i < count; ++i) {
            taken.add(pressure());
            try {
                Thread.sleep(Math.max(1, sampleRate));
            } catch (InterruptedException ex) {
                return;
            }
        }
        samples = taken;
        broadcast("scr");
    }

    private void changed() {
        generation++;
        notifyAll();
    }

    private boolean playing() {
        return !paused && !events.isEmpty() && (p3 ? inRun : !manual);
    }

    /**
     * Plays the events: P2 models loop while in automatic mode; the P3 plays once from rec, with
     * a test result during each test event, then reports the profile complete.
     */
    private synchronized void play() {
        try {
            while (true) {
                while (!playing()) {
                    wait();
                }
                int gen = generation;
                Event event = events.get(current - 1);
                if (eventElapsed < 0) {
                    broadcast("avr:" + event.report(current));
                    eventStart = System.currentTimeMillis();
                    testSent = (event.options() & 0x40) == 0;
                } else {
                    eventStart = System.currentTimeMillis() - eventElapsed;
                }
                eventElapsed = -1;
                while (gen == generation) {
                    long elapsed = System.currentTimeMillis() - eventStart;
                    if (!testSent && elapsed >= event.time() / 2) {
                        testSent = true;
                        double before = current > 1 ? events.get(current - 2).hundredths() / 100.0 : 0.0;
                        double at = event.hundredths() / 100.0;
                        double tested = (event.options() & 0x04) != 0 ? before + (at - before) / 2 : at;
                        broadcast("trr:" + tested + "," + event.time() / 2 + "," + (tested > leaksAbove ? 1 : 0));
                        continue;
                    }
                    if (elapsed >= event.time()) {
                        break;
                    }
                    wait(Math.max(1, (testSent ? event.time() : event.time() / 2) - elapsed));
                }
                if (gen != generation) {
                    continue;
                }
                if (current < events.size()) {
                    current++;
                } else {
                    current = 1;
                    if (p3) {
                        inRun = false;
                        broadcast("pcr");
                    }
                }
            }
        } catch (InterruptedException ex) {
            System.out.println("Player stopped");
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 24; ++i) {
            sb.append(String.format("%02X ", bytes[i]));
        }
        return sb.append("...").toString();
    }
}
