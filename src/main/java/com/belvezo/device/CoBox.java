/*
 * Discovers networked serial devices by UDP broadcast, keeps one shared registry of them, and lets
 * callers edit each device's raw setup record and drive the pressure controller behind it through
 * text commands. A static scan thread starts when the class loads and calls scan() over and over,
 * pausing one second before and four seconds after each round. Each discovery reply is matched by
 * MAC address, which either registers a new CoBox and fires deviceDiscovered or updates a known
 * device's address. Each CoBox starts its own heartbeat thread, which polls status every two
 * seconds while the state is COMMUNICATING and passes it to the shared listeners. Setup-record
 * edits change only the local byte array until applyChanges sends it back. shutdown() raises a
 * shared flag, interrupts and joins every thread in the background, then exits the JVM.
 */
package com.belvezo.device;

import com.belvezo.device.event.CoBoxAddressChangeEvent;
import com.belvezo.device.event.CoBoxCommunicationStateChangedEvent;
import com.belvezo.device.event.CoBoxDefaultsChangedEvent;
import com.belvezo.device.event.CoBoxDeviceStatusUpdateEvent;
import com.belvezo.device.event.CoBoxDiscoveredEvent;
import com.belvezo.device.event.CoBoxEventListener;
import com.belvezo.device.event.ProportionAirTimedEvent;

import java.awt.Component;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;

public class CoBox
{
    /**
     * The constructor sets DISCOVERING, and the heartbeat thread queries the device only while the
     * state is COMMUNICATING; setState notifies listeners only when the value actually changes.
     */
    public enum CommunicationState
    {
        UNKNOWN,
        DISCOVERING,
        CONFIGURING,
        COMMUNICATING
    }

    /**
     * Returned by getTimeAndEventMode; getTimedEvents serves the cached list in AUTO and may
     * refresh it from the device in MANUAL.
     */
    public enum TimeAndEventModes { MANUAL, AUTO };


    /**
     * Resolved from the device's reply by getModel and cached there, except UNKNOWN, which is
     * asked for again on the next call; getCurrentStatus picks the status layout from it.
     */
    public enum Model { ETHv2, P2v1, P2v2, P3v1, UNKNOWN };


    /**
     * Discovery requests, their replies and applyChanges all use this port; scan processes only
     * replies whose source port equals it.
     */
    protected static final int COBOX_CONFIG_PORT = 30718;
    protected static final int PAIR_CONFIG_PORT = 10001;

    /**
     * These codes go in byte 3 of a four-byte header: scan sends the firmware query, reply
     * handling acts only on the matching response code, and applyChanges prefixes the set-record
     * code.
     */
    protected static final byte COBOX_QUERY_OF_FIRMWARE_VERSION = (byte)0xF6;
    protected static final byte COBOX_QUERY_OF_FIRMWARE_VERSION_RESPONSE = (byte)0xF7;
    protected static final byte COBOX_QUERY_OF_STANDARD_CONFIGURATION_RECORD = (byte)0xF8;
    protected static final byte COBOX_QUERY_OF_STANDARD_CONFIGURATION_RECORD_RESPONSE = (byte)0xF9;
    protected static final byte COBOX_SET_STANDARD_CONFIGURATION_RECORD = (byte)0xFD;

    /**
     * Each receive in scan uses a fresh buffer of this size; parsing reads fixed offsets up to
     * byte 29, and bytes past the end of a short packet stay zero.
     */
    protected static final int UDP_BUF_SIZE = 512;
    /**
     * Only sets how many leading reply bytes are written to the log for each discovery reply.
     */
    protected static final int QUERY_OF_FIRMWARE_VERSION_RESPONSE_LENGTH = 26;
    protected static final int SETUP_RECORD_0_LEN = 120;

    /**
     * Registry of every known device, shared by all threads; copy-on-write lets the scan thread
     * add devices while other threads iterate. Lookups by MAC or address search it linearly.
     */
    private static final CopyOnWriteArrayList<CoBox> devices =
            new CopyOnWriteArrayList<CoBox>();

    /**
     * The thread's constructor starts it, so scanning begins as soon as this class is initialized;
     * ShutdownTask interrupts and joins it.
     */
    private static final Thread scanThread = new CoBoxScanThread();

    /**
     * Shared by all devices: every event from any device goes to each registered listener, and
     * copy-on-write iteration lets listeners register during a notification.
     */
    protected static final CopyOnWriteArrayList<CoBoxEventListener> listeners =
            new CopyOnWriteArrayList<CoBoxEventListener>();

    /**
     * Checked by the scan and heartbeat threads before each cycle and after an interrupt; nothing
     * in this class clears it once set.
     */
    protected static boolean shuttingDown = false;

    /**
     * The flag is set before the worker starts, so threads that the worker interrupts see it and
     * return instead of logging and looping. The worker's done() calls System.exit, so the
     * application ends once the joins finish.
     */
    public static void shutdown(Component parent)
    {
        shuttingDown = true;
        ShutdownTask shutdownTask = new ShutdownTask(parent);
        shutdownTask.execute();
    }

    protected CommunicationState commState = CommunicationState.UNKNOWN;

    protected Model model;

    /**
     * Zero for a device added by address alone; discovered devices get the six bytes from their
     * reply, packed big-endian.
     */
    protected long macAddress = 0;

    /**
     * Replaced during discovery when the same MAC answers from a different address.
     */
    protected InetAddress remoteAddress = null;

    /**
     * Local copy of the device's setup record. Every record accessor throws IllegalStateException
     * while it is null, and edits stay local until applyChanges sends the whole array.
     */
    protected byte[] setupRecord0 = null;

    /**
     * Two characters taken from the discovery reply, or the fixed default passed by the
     * single-argument constructor.
     */
    protected String lantronixID = null;

    /**
     * These defaults are filled from the device's reply by readDefaults or writeDefaults, and stay
     * zero until one of them succeeds.
     */
    protected int sampleSize;

    protected int sampleRate;

    protected int heartBeatTimeout;

    protected int faultPressure;

    protected int faultTimeout;

    /**
     * Holds -1 until readDefaults runs; its fallback path sets it to 0.
     */
    protected double calibrationPressure = -1;

    /**
     * Set by several setup-record setters and cleared by applyChanges after its send attempt.
     */
    protected boolean locked = false;


    /**
     * View of one serial port's settings inside setupRecord0: channel 0 uses bytes 16 and 17,
     * channel 1 uses bytes 64 and 65. Byte 16 or 64 packs stop bits (0xC0), parity (0x30), data
     * bits (0x0C) and protocol (0x03); byte 17 or 65 holds the speed code in its low five bits.
     * Each setter rewrites only its own bit field and keeps the rest.
     */
    public class Channel
    {
        private final int channelNumber;

        protected Channel(int channelNumber)
        {
            this.channelNumber = channelNumber;
        }

        /**
         * Maps the five-bit code to a rate: a stored byte of 0x42 masks to 2 and returns 9600.
         * Codes 13 to 31 throw.
         */
        public int getLineSpeed()
        {
            if (setupRecord0 == null)
                throw new IllegalStateException();
            int lineSpeedBits =
                    0x1F & (channelNumber == 0 ? setupRecord0[17] : setupRecord0[65]);
            switch (lineSpeedBits)
            {
                case 0:
                    return 38400;
                case 1:
                    return 19200;
                case 2:
                    return 9600;
                case 3:
                    return 4800;
                case 4:
                    return 2400;
                case 5:
                    return 1200;
                case 6:
                    return 600;
                case 7:
                    return 300;
                case 8:
                    return 115200;
                case 9:
                    return 57600;
                case 10:
                    return 230400;
                case 11:
                    return 460800;
                case 12:
                    return 921600;
                default:
                    throw new IllegalStateException("Invalid baud rate");
            }
        }

        /**
         * Unlisted rates throw before the record is touched. The top three bits of the byte
         * survive: with 0xE8 stored, setting 9600 gives 0xE0 | 2 = 0xE2.
         */
        public void setLineSpeed(int lineSpeed)
        {
            if (setupRecord0 == null)
                throw new IllegalStateException();
            int lineSpeedBits;
            switch (lineSpeed)
            {
                case 300:
                    lineSpeedBits = 7;
                    break;
                case 600:
                    lineSpeedBits = 6;
                    break;
                case 1200:
                    lineSpeedBits = 5;
                    break;
                case 2400:
                    lineSpeedBits = 4;
                    break;
                case 4800:
                    lineSpeedBits = 3;
                    break;
                case 9600:
                    lineSpeedBits = 2;
                    break;
                case 19200:
                    lineSpeedBits = 1;
                    break;
                case 38400:
                    lineSpeedBits = 0;
                    break;
                case 57600:
                    lineSpeedBits = 9;
                    break;
                case 115200:
                    lineSpeedBits = 8;
                    break;
                case 230400:
                    lineSpeedBits = 10;
                    break;
                case 460800:
                    lineSpeedBits = 11;
                    break;
                case 921600:
                    lineSpeedBits = 12;
                    break;
                default:
                    throw new IllegalStateException("Invalid baud rate");
            }
            int setupRecordIndex = channelNumber == 0 ? 17 : 65;
            lineSpeedBits |= 0xE0 & setupRecord0[setupRecordIndex];
            setupRecord0[setupRecordIndex] = (byte)lineSpeedBits;
        }

        /**
         * Only field values 0x08 and 0x0C are valid; 0x00 or 0x04 throws.
         */
        public int getDataBits()
        {
            if (setupRecord0 == null)
                throw new IllegalStateException();
            int dataBits =
                    0x0C & (channelNumber == 0 ? setupRecord0[16] : setupRecord0[64]);
            switch (dataBits)
            {
                case 0x08:
                    return 7;
                case 0x0C:
                    return 8;
                default:
                    throw new IllegalStateException("Invalid data bits");
            }
        }

        /**
         * Keeps every bit outside 0x0C: a stored 0x4C set to 7 data bits becomes 0x40 | 0x08 =
         * 0x48.
         */
        public void setDataBits(int numberOfDataBits)
        {
            if (setupRecord0 == null)
                throw new IllegalStateException();
            int dataBits;
            switch (numberOfDataBits)
            {
                case 7:
                    dataBits = 0x08;
                    break;
                case 8:
                    dataBits = 0x0C;
                    break;
                default:
                    throw new IllegalStateException("Invalid number of data bits");
            }
            int setupRecordIndex = channelNumber == 0 ? 16 : 64;
            dataBits |= 0xF3 & setupRecord0[setupRecordIndex];
            setupRecord0[setupRecordIndex] = (byte)dataBits;
        }

        /**
         * Field 0x40 means one stop bit and 0xC0 two; 0x00 and 0x80 throw.
         */
        public int getStopBits()
        {
            if (setupRecord0 == null)
                throw new IllegalStateException();
            int stopBits =
                    0xC0 & (channelNumber == 0 ? setupRecord0[16] : setupRecord0[64]);
            switch (stopBits)
            {
                case 0x40:
                    return 1;
                case 0xC0:
                    return 2;
                default:
                    throw new IllegalStateException("Invalid stop bits configuration");
            }
        }

        /**
         * Only the top two bits are replaced: a stored 0x4C set to two stop bits becomes 0x0C |
         * 0xC0 = 0xCC.
         */
        public void setStopBits(int numberOfStopBits)
        {
            if (setupRecord0 == null)
                throw new IllegalStateException();
            int stopBits;
            switch (numberOfStopBits)
            {
                case 1:
                    stopBits = 0x40;
                    break;
                case 2:
                    stopBits = 0xC0;
                    break;
                default:
                    throw new IllegalStateException("Invalid number of stop bits");
            }
            locked = true;
            int setupRecordIndex = channelNumber == 0 ? 16 : 64;
            stopBits |= 0x3F & setupRecord0[setupRecordIndex];
            setupRecord0[setupRecordIndex] = (byte)stopBits;
        }

        /**
         * Field value 0x20 has no mapping and throws.
         */
        public Parity getParity()
        {
            if (setupRecord0 == null)
                throw new IllegalStateException();
            int parity =
                    0x30 & (channelNumber == 0 ? setupRecord0[16] : setupRecord0[64]);
            switch (parity)
            {
                case 0x00:
                    return Parity.NO_PARITY;
                case 0x30:
                    return Parity.EVEN_PARITY;
                case 0x10:
                    return Parity.ODD_PARITY;
                default:
                    throw new IllegalStateException("Invalid parity configuration");
            }
        }

        /**
         * Replaces bits 4 and 5 only: a stored 0x4C set to odd parity becomes 0x4C | 0x10 = 0x5C.
         */
        public void setParity(Parity parity)
        {
            if (setupRecord0 == null)
                throw new IllegalStateException();
            int parityBits;
            switch (parity)
            {
                case EVEN_PARITY:
                    parityBits = 0x30;
                    break;
                case ODD_PARITY:
                    parityBits = 0x10;
                    break;
                case NO_PARITY:
                    parityBits = 0x00;
                    break;
                default:
                    throw new IllegalStateException("Invalid parity value");
            }
            locked = true;
            int setupRecordIndex = channelNumber == 0 ? 16 : 64;
            parityBits |= 0xCF & setupRecord0[setupRecordIndex];
            setupRecord0[setupRecordIndex] = (byte)parityBits;
        }

        /**
         * Field value 0x02 has no mapping and throws.
         */
        public SerialProtocol getSerialProtocol()
        {
            if (setupRecord0 == null)
                throw new IllegalStateException();
            int protocol =
                    0x03 & (channelNumber == 0 ? setupRecord0[16] : setupRecord0[64]);
            switch (protocol)
            {
                case 0x00:
                    return SerialProtocol.RS232;
                case 0x01:
                    return SerialProtocol.RS422;
                case 0x03:
                    return SerialProtocol.RS485;
                default:
                    throw new IllegalStateException("Invalid serial protocol configuration");
            }
        }

        /**
         * Replaces only the low two bits: a stored 0x4C set to RS485 becomes 0x4F.
         */
        public void setSerialProtocol(SerialProtocol protocol)
        {
            if (setupRecord0 == null)
                throw new IllegalStateException();
            int protocolBits;
            switch (protocol)
            {
                case RS232:
                    protocolBits = 0x00;
                    break;
                case RS422:
                    protocolBits = 0x01;
                    break;
                case RS485:
                    protocolBits = 0x03;
                    break;
                default:
                    throw new IllegalStateException("Invalid serial protocol value");
            }
            locked = true;
            int setupRecordIndex = channelNumber == 0 ? 16 : 64;
            protocolBits |= 0xFC & setupRecord0[setupRecordIndex];
            setupRecord0[setupRecordIndex] = (byte)protocolBits;
        }
    }


    /**
     * Index 0 and 1 select the two serial ports; both read and write this device's setupRecord0.
     */
    public final Channel[] channel = { new Channel(0), new Channel(1) };

    /**
     * Cache of the device's timed events; getTimedEvents and setTimedEvents hand out and take
     * copies, and getTimedEvent searches it by event number.
     */
    protected ArrayList<ProportionAirTimedEvent> timedEvents =
            new ArrayList<ProportionAirTimedEvent>();

    /**
     * Last event count read from the device by getNumberOfEvents.
     */
    protected int numberOfEvents = 0;

    /**
     * Every device command below goes through this thread. Replies come back as string arrays
     * whose field 0 names the reply type, which the response validator checks.
     */
    private final PAirCommunicationThread pAirCommReceiveThread;

    /**
     * Started by the constructor, then interrupted and joined by ShutdownTask.
     */
    private final PAirHeartbeatThread pAirHeartbeatThread;


    /**
     * Creates a new <code>CoBox</code> object.
     *
     * @param deviceIPAddress The IP address of the device.
     */
    public CoBox(InetAddress deviceIPAddress)
    {
        // Used by manuallyAddDevice: with no discovery reply to read, the MAC is 0 and the product
        // ID is a fixed default.
        this(deviceIPAddress, 0, "X6");
    }

    /**
     * Creates a new <code>CoBox</code> object.
     * @param deviceIPAddress The IP address of the device.
     * @param macAddress The Mac address of the device.
     * @param id The product ID of the device.
     */
    public CoBox(InetAddress deviceIPAddress, long macAddress, String id)
    {
        this.remoteAddress = deviceIPAddress;
        this.macAddress = macAddress;
        lantronixID = id;
        // Every device starts here; its heartbeat stays idle until setState moves it to
        // COMMUNICATING.
        commState = CommunicationState.DISCOVERING;

        pAirCommReceiveThread = new PAirCommunicationThread(this);
        pAirHeartbeatThread = new PAirHeartbeatThread();
        // From this point each CoBox owns a live daemon thread that checks shuttingDown every two
        // seconds.
        pAirHeartbeatThread.start();
    }

    /**
     * Add an event listener for CoBox.
     *
     * @param listener A CoBox event listener.
     */
    public static void addEventListener(CoBoxEventListener listener)
    {
        listeners.add(listener);
    }

    /**
     * Find a device with the specified Mac address from the list of discovered devices.
     * @param macAddress The Mac address of the device to be found.
     * @return The device found, or null if not found.
     */
    public static CoBox getDevice(long macAddress)
    {
        // First match wins; manually added devices all have MAC 0, so a lookup of 0 returns the
        // earliest of them.
        for (CoBox device : devices)
            if (device.macAddress == macAddress)
                return device;
        return null;
    }

    /**
     * Find a device with the specified IP address from the list of discovered devices.
     * @param address The IP address of the device to be found.
     * @return The device found, or null if not found.
     */
    public static CoBox getDevice(InetAddress address)
    {
        // InetAddress.equals compares the raw IP bytes, so a device is found whatever hostname the
        // caller's address carries.
        for (CoBox device : devices)
            if (device.remoteAddress.equals(address))
                return device;
        return null;
    }

    /**
     * Get the communications state of this device.
     * @return The communications state of this device.
     */
    public CommunicationState getState()
    {
        return commState;
    }

    /**
     * Set the communications state of this device.
     * @param state The communications state of this device.
     */
    protected void setState(CommunicationState state)
    {
        // Logs every call, even one that changes nothing; listeners are notified only on a real
        // change, each receiving its own event object.
        Logger.getLogger(CoBox.class.getName()).log(Level.INFO,
                                                    "Setting communication state to {0} for device {1}: was {2}",
                                                    new Object[]
                {
                    state,
                    remoteAddress.getHostAddress(),
                    commState
                });
        if (!commState.equals(state))
        {
            commState = state;
            for (CoBoxEventListener listener : listeners)
                listener.deviceCommunicationStateChanged(new CoBoxCommunicationStateChangedEvent(this));
        }
    }

    public String getProductID()
    {
        return lantronixID;
    }

    public InetAddress getInetAddress()
    {
        return remoteAddress;
    }

    /**
     * Writes the four address bytes to record bytes 0 to 3. A nonzero value in byte 0, 1 or 3
     * makes the AutoIP, DHCP and BOOTP getters report false and makes enabling them throw.
     */
    public void setInetAddress(InetAddress address)
    {
        if (setupRecord0 == null)
            throw new IllegalStateException();
        locked = true;
        System.arraycopy(address.getAddress(), 0, setupRecord0, 0, 4);
    }

    public long getMACAddress()
    {
        return macAddress;
    }

    /**
     * Byte i comes from bit offset (5 - i) * 8, so the most significant of the six low bytes comes
     * first; the result is six upper-case hex pairs joined by hyphens, 17 characters in all.
     */
    public String getMACAddressAsString()
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; ++i)
            sb.append(String.format("%02X%s", (macAddress >> (5 - i) * 8) & 0xFF, (i < 5 ? "-" : "")));
        return sb.toString();
    }

    /**
     * The record stores the number of host bits, and the mask is all ones shifted left by that
     * count: 8 gives the bytes FF FF FF 00.
     */
    public InetAddress getSubnetMask() throws UnknownHostException
    {
        if (setupRecord0 == null)
            throw new IllegalStateException();
        int mask = 0xFFFFFFFF << setupRecord0[6];
        byte[] maskBytes =
                new byte[]
                {
                    (byte)((mask >> 24) & 0xFF),
                    (byte)((mask >> 16) & 0xFF),
                    (byte)((mask >>  8) & 0xFF),
                    (byte)(mask & 0xFF)
                };
        return InetAddress.getByAddress(maskBytes);
    }

    /**
     * Packs the mask bytes into an int and counts zero bits across all 32 positions, so a mask of
     * FF FF FF 00 gives 8. Only a 4-byte mask fits, because earlier bytes of a longer array shift
     * out of the int.
     */
    public void setSubnetMask(InetAddress subnetMask)
    {
        if (setupRecord0 == null)
            throw new IllegalStateException();
        int numberOfBits = 0;
        byte[] subnetMaskBytes = subnetMask.getAddress();
        int subnetBits = 0;
        for (int i = 0; i < subnetMaskBytes.length; ++i)
        {
            subnetBits = (subnetBits << 8) | (subnetMaskBytes[i] & 0xFF);
        }
        for (int i = 0; i < 32; ++i)
        {
            if ((subnetBits & 0x01) == 0)
                ++numberOfBits;
            subnetBits >>= 1;
        }
        setSubnetHostBits(numberOfBits);

    }

    /**
     * Raw count of host bits; setSubnetHostBits keeps it within 0 to 32.
     */
    public int getSubnetHostBits()
    {
        if (setupRecord0 == null)
            throw new IllegalStateException();
        return setupRecord0[6];
    }

    /**
     * Every write of the mask ends here, including those from setSubnetMask, so the 0 to 32 range
     * check always applies.
     */
    public void setSubnetHostBits(int numberOfBits)
    {
        if (setupRecord0 == null)
            throw new IllegalStateException();
        if (numberOfBits < 0 || numberOfBits > 32)
            throw new IllegalArgumentException();
        locked = true;
        setupRecord0[6] = (byte)numberOfBits;
    }

    /**
     * The gateway occupies record bytes 12 to 15; any failure while building the address is
     * rethrown as IllegalStateException.
     */
    public InetAddress getDefaultGateway()
    {
        if (setupRecord0 == null)
            throw new IllegalStateException();
        try
        {
            byte[] address = { setupRecord0[12], setupRecord0[13],
                               setupRecord0[14], setupRecord0[15] };
            return InetAddress.getByAddress(address);
        }
        catch (Exception e)
        {
            throw new IllegalStateException();
        }
    }

    public void setDefaultGateway(InetAddress defaultGateway)
    {
        if (setupRecord0 == null)
            throw new IllegalStateException();
        locked = true;
        System.arraycopy(defaultGateway.getAddress(), 0, setupRecord0, 12, 4);
    }

    public TimeAndEventModes getTimeAndEventMode() throws IOException,
            InterruptedException
    {
        String[] response = pAirCommReceiveThread.sendCurrentStatusCommand();
        // Two reply layouts are handled. A five-field reply carries "0" for MANUAL or "1" for AUTO
        // in field 2; any other length carries a hex status word there.
        if (response.length == 5)
        {
            switch (response[2])
            {
            case "0":
                return TimeAndEventModes.MANUAL;
            case "1":
                return TimeAndEventModes.AUTO;
            default:
                throw new IllegalStateException(
                        "Invalid time and event mode received: " + response[2]);
            }
        }
        // Bit 0x02 set means MANUAL, the same flag getCurrentStatus decodes as manualMode; "42"
        // gives 0x42, bit 0x02 set, so MANUAL.
        switch (Integer.parseInt(response[2], 16) & 0x02)
        {
            case 0:
                return TimeAndEventModes.AUTO;
            case 2:
                return TimeAndEventModes.MANUAL;
            default:
                throw new IllegalStateException("Invalid time and event mode received: " + response[2]);
        }
    }

    public int getNumberOfEvents() throws IOException, InterruptedException
    {
        String[] response =
                pAirCommReceiveThread.sendCurrentStatusCommand();
        // Field 1 is parsed as a decimal count and also cached for getTimedEvents.
        numberOfEvents = Integer.parseInt(response[1]);
        return numberOfEvents;
    }

    /**
     * Empty base type returned by getCurrentStatus; callers pick the subtype according to the
     * device model.
     */
    public class DeviceStatus
    {

    }

    /**
     * Status of an ETHv2 device, built from the decimal fields 1 to 7 of a status reply.
     */
    public class EthDeviceStatus extends DeviceStatus
    {
        public final int sampleSize;
        public final int sampleRate;
        public final int heartbeatTimeout;
        public final double faultPressure;
        public final int faultTimeout;
        public final double currentPressure;
        public final boolean output1On;
        public final boolean output2On;
        public final boolean valvesOn;

        public EthDeviceStatus(double currentPressure,
                               int sampleSize,
                               int sampleRate,
                               int heartbeatTimeout,
                               double faultPressure,
                               int faultTimeout,
                               int outputsSetting)
        {
            this.currentPressure = currentPressure;
            this.sampleSize = sampleSize;
            this.sampleRate = sampleRate;
            this.heartbeatTimeout = heartbeatTimeout;
            this.faultPressure = faultPressure;
            this.faultTimeout = faultTimeout;
            // outputsSetting packs three flags: bit 0 is output 1, bit 1 is output 2 and bit 2 is
            // the valves, so 5 sets output1On and valvesOn.
            this.output1On = (outputsSetting & 0x01) == 0x01;
            this.output2On = (outputsSetting & 0x02) == 0x02;
            this.valvesOn = (outputsSetting & 0x04) == 0x04;
        }
    }

    /**
     * getCurrentStatus decodes the same six flags for P2 and P3, from bits 0 to 3, 6 and 7 of a
     * hex status word; bits 4 and 5 are not read.
     */
    public class P3DeviceStatus extends DeviceStatus
    {
        public final boolean triggerHold;
        public final boolean manualMode;
        public final boolean pauseActive;
        public final boolean resetActive;
        public final boolean majorError;
        public final boolean minorError;

        public P3DeviceStatus(boolean triggerHold,
                              boolean manualMode,
                              boolean pauseActive,
                              boolean resetActive,
                              boolean majorError,
                              boolean minorError)
        {
            this.triggerHold = triggerHold;
            this.manualMode = manualMode;
            this.pauseActive = pauseActive;
            this.resetActive = resetActive;
            this.majorError = majorError;
            this.minorError = minorError;
        }
    }

    public class P2DeviceStatus extends DeviceStatus
    {
        public final boolean triggerHold;
        public final boolean manualMode;
        public final boolean pauseActive;
        public final boolean resetActive;
        public final boolean majorError;
        public final boolean minorError;

        public P2DeviceStatus(boolean triggerHold,
                              boolean manualMode,
                              boolean pauseActive,
                              boolean resetActive,
                              boolean majorError,
                              boolean minorError)
        {
            this.triggerHold = triggerHold;
            this.manualMode = manualMode;
            this.pauseActive = pauseActive;
            this.resetActive = resetActive;
            this.majorError = majorError;
            this.minorError = minorError;
        }
    }

    public DeviceStatus getCurrentStatus() throws IOException,
            InterruptedException
    {
        // Sends one status command and decodes the reply according to getModel, which may query
        // the device itself on first use. P2 and P3 read field 2 as hex, so "42" sets manualMode
        // (0x02) and majorError (0x40); ETHv2 reads fields 1 to 7 as decimals; an UNKNOWN model
        // gives null.
        String[] response =
                pAirCommReceiveThread.sendCurrentStatusCommand();
        int p2Status;
        int p3Status;
        switch (getModel())
        {
        case P2v1:
        case P2v2:
            p2Status = Integer.parseInt(response[2], 16);
            return new P2DeviceStatus((p2Status & 0x01) != 0,
                                      (p2Status & 0x02) != 0,
                                      (p2Status & 0x04) != 0,
                                      (p2Status & 0x08) != 0,
                                      (p2Status & 0x40) != 0,
                                      (p2Status & 0x80) != 0);
        case ETHv2:
            return new EthDeviceStatus(Double.parseDouble(response[1]),
                                       Integer.parseInt(response[2]),
                                       Integer.parseInt(response[3]),
                                       Integer.parseInt(response[4]),
                                       Double.parseDouble(response[5]),
                                       Integer.parseInt(response[6]),
                                       Integer.parseInt(response[7]));
        case P3v1:
            p3Status = Integer.parseInt(response[2], 16);
            return new P3DeviceStatus((p3Status & 0x01) != 0,
                                      (p3Status & 0x02) != 0,
                                      (p3Status & 0x04) != 0,
                                      (p3Status & 0x08) != 0,
                                      (p3Status & 0x40) != 0,
                                      (p3Status & 0x80) != 0);
        default:
            return null;
        }
    }

    /**
     * Searches the cached list only, without asking the device, and returns null when no event has
     * that number.
     */
    public ProportionAirTimedEvent getTimedEvent(int number)
    {
        for (ProportionAirTimedEvent event : timedEvents)
            if (event.getNumber() == number)
                return event;
        return null;
    }

    public ArrayList<ProportionAirTimedEvent> getTimedEvents()
            throws IOException, InterruptedException
    {
        // Each call costs device round trips: the mode query always, and in MANUAL a count query
        // plus possibly one get-event command per event. The returned list is a shallow copy, so
        // adding or removing entries leaves the cache unchanged.
        switch (getTimeAndEventMode())
        {
        case AUTO:
            return (ArrayList<ProportionAirTimedEvent>)timedEvents.clone();
        case MANUAL:
            numberOfEvents = getNumberOfEvents();
            // Events are fetched again only when the device's count differs from the cache size; a
            // list of the same size is returned as cached even if its contents differ.
            if (numberOfEvents != timedEvents.size())
            {

                // Device event numbers run from 1 to the count; each reply goes to the command
                // thread's parser.
                for (int i = 1; i <= numberOfEvents; ++i)
                {
                    String[] response =
                            pAirCommReceiveThread.sendGetEventCommand(i);
                    pAirCommReceiveThread.processGetEventResponse(response);
                }
            }
            return (ArrayList<ProportionAirTimedEvent>)timedEvents.clone();
        default:
            throw new IllegalStateException("Unsupported Time and Event Mode");
        }
    }

    public void setTimedEvents(ArrayList<ProportionAirTimedEvent> timedEvents)
            throws IOException, InterruptedException
    {
        // The cache is replaced before any command is sent, so if a command throws, the cache
        // already holds the new list while the device holds only part of it.
        this.timedEvents = (ArrayList<ProportionAirTimedEvent>)timedEvents.clone();
        // Order matters: manual mode, clear memory, add each event in list order, add a closing
        // event numbered 0, then return to automatic mode.
        pAirCommReceiveThread.sendManualModeCommand();
        pAirCommReceiveThread.sendInitializeMemoryCommand();
        for (ProportionAirTimedEvent timedEvent : timedEvents)
        {
            pAirCommReceiveThread.sendAddEventCommand(timedEvent.getNumber(),
                                                      timedEvent.getTime(),
                                                      timedEvent.getPressure(),
                                                      timedEvent.getTrigger(),
                                                      timedEvent.getRamp(),
                                                      timedEvent.getOutput1(),
                                                      timedEvent.getOutput2(),
                                                      timedEvent.getValveOn(),
                                                      timedEvent.getTest());
        }
        // Closing entry after the caller's events: number 0, zero time and pressure, trigger 0, no
        // ramp, both outputs off, valve enabled, no test.
        pAirCommReceiveThread.sendAddEventCommand(0, 0, 0.0, 0,
                                                  ProportionAirTimedEvent.RampSetting.NO,
                                                  ProportionAirTimedEvent.OutputSetting.OFF,
                                                  ProportionAirTimedEvent.OutputSetting.OFF,
                                                  ProportionAirTimedEvent.ValveSetting.ENABLED,
                                                  ProportionAirTimedEvent.TestSetting.NO);
        pAirCommReceiveThread.sendAutomaticModeCommand();
    }

    public void manualMode()
            throws IOException, InterruptedException
    {
        pAirCommReceiveThread.sendManualModeCommand();
    }

    public void automaticMode()
            throws IOException, InterruptedException
    {
        pAirCommReceiveThread.sendAutomaticModeCommand();
    }

    public void pause()
            throws IOException, InterruptedException
    {
        pAirCommReceiveThread.sendPauseCommand();
    }

    public void reset()
            throws IOException, InterruptedException
    {
        pAirCommReceiveThread.sendResetCommand();
    }

    public void run()
            throws IOException, InterruptedException
    {
        pAirCommReceiveThread.sendRunCommand();
    }

    public void jumpToEvent(int event)
            throws IOException, InterruptedException
    {
        pAirCommReceiveThread.sendJumpToEventCommand(event);
    }

    public void lastEvent()
            throws IOException, InterruptedException
    {
        pAirCommReceiveThread.sendLastEventCommand();
    }

    public void nextTimedEvent()
            throws IOException, InterruptedException
    {
        pAirCommReceiveThread.sendNextEventCommand();
    }

    public void setValvesOff()
            throws IOException, InterruptedException
    {
        pAirCommReceiveThread.sendValvesOffCommand();
    }

    public void setValvesOn()
            throws IOException, InterruptedException
    {
        pAirCommReceiveThread.sendValvesOnCommand();
    }

    public boolean getValveOn()
            throws IOException, InterruptedException
    {
        String[] response =
                pAirCommReceiveThread.sendCurrentValvesCommand();
        // True only when field 1 is exactly "1"; any other text counts as off.
        return "1".equals(response[1]);
    }

    public void setOutputs(boolean output1,
                           boolean output2)
            throws IOException, InterruptedException
    {
        pAirCommReceiveThread.sendOutputsCommand(output1, output2);
    }

    public void startSampling()
            throws IOException, InterruptedException
    {
        pAirCommReceiveThread.sendStartSamplingCommand();
    }

    public void startSampling(int sampleSize)
            throws IOException, InterruptedException
    {
        pAirCommReceiveThread.sendStartSamplingCommand(sampleSize);
    }

    public double[] getSamplesBuffer()
            throws IOException, InterruptedException
    {
        String[] response =
                pAirCommReceiveThread.sendSendBufferCommand();
        // Field 1 holds whitespace-separated samples with a decimal point, whatever the default
        // locale. Scanner throws on a non-numeric token. An empty field gives an empty array.
        Scanner responseScanner = new Scanner(response[1]).useLocale(Locale.US);
        ArrayList<Double> samples = new ArrayList<Double>();
        while (responseScanner.hasNext())
        {
            samples.add(responseScanner.nextDouble());
        }
        double[] results = new double[samples.size()];
        for (int i = 0; i < results.length; ++i)
        {
            results[i] = samples.get(i);
        }
        return results;
    }

    public boolean autoIPEnabled()
    {
        if (setupRecord0 == null)
            throw new IllegalStateException("No setup record available");
        // Bytes 0 to 3 of the record hold the IP address. AutoIP, DHCP and BOOTP only count as
        // enabled when bytes 0, 1 and 3 are all zero. Any static address makes these getters
        // report false and makes the setters throw when asked to enable.
        if (setupRecord0[0] != 0 || setupRecord0[1] != 0 ||
            setupRecord0[3] != 0)
            return false;
        return (setupRecord0[2] & 0x01) == 0;
    }

    public void enableAutoIP()
    {
        setAutoIP(true);
    }

    public void disableAutoIP()
    {
        setAutoIP(false);
    }

    /**
     * Clearing bit 0 of byte 2 enables AutoIP and setting it disables it. Disabling is allowed
     * even with a static address; with byte 2 at 0x07, enabling gives 0x06.
     */
    public void setAutoIP(boolean enabled)
    {
        if (setupRecord0 == null)
            throw new IllegalStateException("No setup record available");
        if (enabled && (setupRecord0[0] != 0 || setupRecord0[1] != 0 ||
            setupRecord0[3] != 0))
            throw new IllegalStateException(
                    "Cannot enable AutoIP on device with static IP address");
        locked = true;
        setupRecord0[2] = (byte)((setupRecord0[2] & 0xFE) | (enabled ? 0x00 : 0x01));
    }

    /**
     * Bit 0x02 of byte 2 clear means DHCP is on. With bytes 0, 1 and 3 zero and byte 2 at 0x05,
     * DHCP is on while AutoIP and BOOTP are off.
     */
    public boolean dhcpEnabled()
    {
        if (setupRecord0 == null)
            throw new IllegalStateException("No setup record available");
        if (setupRecord0[0] != 0 || setupRecord0[1] != 0 ||
            setupRecord0[3] != 0)
            return false;
        return (setupRecord0[2] & 0x02) == 0;
    }

    public void enableDHCP()
    {
        setDHCP(true);
    }

    public void disableDHCP()
    {
        setDHCP(false);
    }

    /**
     * Same pattern on bit 0x02: a byte of 0x07 becomes 0x05 when DHCP is enabled.
     */
    public void setDHCP(boolean enabled)
    {
        if (setupRecord0 == null)
            throw new IllegalStateException("No setup record available");
        if (enabled && (setupRecord0[0] != 0 || setupRecord0[1] != 0 ||
            setupRecord0[3] != 0))
            throw new IllegalStateException(
                    "Cannot enable DHCP on device with static IP address");
        locked = true;
        setupRecord0[2] = (byte)((setupRecord0[2] & 0xFD) | (enabled ? 0x00 : 0x02));
    }

    public boolean bootpEnabled()
    {
        if (setupRecord0 == null)
            throw new IllegalStateException("No setup record available");
        if (setupRecord0[0] != 0 || setupRecord0[1] != 0 ||
            setupRecord0[3] != 0)
            return false;
        return (setupRecord0[2] & 0x04) == 0;
    }

    public void enableBOOTP()
    {
        setBOOTP(true);
    }

    public void disableBOOTP()
    {
        setBOOTP(false);
    }

    /**
     * Same pattern on bit 0x04: a byte of 0x07 becomes 0x03 when BOOTP is enabled.
     */
    public void setBOOTP(boolean enabled)
    {
        if (setupRecord0 == null)
            throw new IllegalStateException("No setup record available");
        if (enabled && (setupRecord0[0] != 0 || setupRecord0[1] != 0 ||
            setupRecord0[3] != 0))
            throw new IllegalStateException(
                    "Cannot enable BOOTP on device with static IP address");
        locked = true;
        setupRecord0[2] = (byte)((setupRecord0[2] & 0xFB) | (enabled ? 0x00 : 0x04));
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // substring(12) keeps the last two hex pairs of the 17-character MAC string, such as
        // "EE-FF".
        sb.append(getMACAddressAsString().substring(12));
        sb.append(" (");
        if (remoteAddress == null)
            sb.append("unknown");
        else
            sb.append(remoteAddress.getHostAddress());
        sb.append(")");
        return sb.toString();
    }

    public enum Parity
    {
        NO_PARITY,
        EVEN_PARITY,
        ODD_PARITY
    }

    public enum SerialProtocol
    {
        RS232,
        RS422,
        RS485
    }

    /**
     * These getters return values cached by readDefaults or writeDefaults, without asking the
     * device.
     */
    public int getSampleRate()
    {
        return sampleRate;
    }

    public int getSampleSize()
    {
        return sampleSize;
    }

    public int getHeartBeatTimeout()
    {
        return heartBeatTimeout;
    }

    public int getFaultPressure()
    {
        return faultPressure;
    }

    public int getFaultTimeout()
    {
        return faultTimeout;
    }

    public double getPressure()
            throws IOException, BadCommandResponseException, InterruptedException
    {
        String[] response =
                pAirCommReceiveThread.sendReadPressureCommand();
        // The reply must be of type rpr or the validator throws; field 1 is the pressure as a
        // decimal.
        validateProportionAirResponse("rpr", response);
        return Double.parseDouble(response[1]);
    }

    public void setPressure(double pressure)
            throws IOException, InterruptedException, BadCommandResponseException
    {
        String[] response =
                pAirCommReceiveThread.sendSetPressureCommand(pressure);
        // Only the reply type is checked; nothing from the reply is kept.
        validateProportionAirResponse("spr", response);
    }

    public void setTestPressure(double pressure)
            throws IOException, InterruptedException, BadCommandResponseException
    {
        String[] response =
                pAirCommReceiveThread.sendTestPressureCommand(pressure);
        validateProportionAirResponse("tpr", response);
    }

    public double getCalibrationPressure()
    {
        return calibrationPressure;
    }

    /**
     * Reads all defaults in one command. If the device answers with a known error reply, it falls
     * back to reading only the fault pressure and zeroes the rest, including calibrationPressure.
     * If the fallback also fails, the error is logged and every field keeps its previous value.
     * Any other mismatched reply type throws IllegalStateException out of this method.
     */
    public final void readDefaults()
            throws IOException, InterruptedException
    {
        String[] response = pAirCommReceiveThread.sendReadDefaultsCommand();
        try
        {
            validateProportionAirResponse("rdr", response);
            // Fields 1 to 6 come in this fixed order; fault pressure must parse as an int and
            // calibration pressure as a double.
            sampleSize = Integer.parseInt(response[1]);
            sampleRate = Integer.parseInt(response[2]);
            heartBeatTimeout = Integer.parseInt(response[3]);
            faultPressure = Integer.parseInt(response[4]);
            faultTimeout = Integer.parseInt(response[5]);
            calibrationPressure = Double.parseDouble(response[6]);
        }
        catch (BadCommandResponseException ex)
        {
            try
            {
                // fall back to a standard read of the fault pressure value
                response =
                        pAirCommReceiveThread.sendFaultPressureCommand();
                validateProportionAirResponse("rfpr", response);
                // These zeroes overwrite values from any earlier successful read.
                sampleSize = 0;
                sampleRate = 0;
                heartBeatTimeout = 0;
                faultPressure = Integer.parseInt(response[1]);
                faultTimeout = 0;
                calibrationPressure = 0;
            }
            catch (BadCommandResponseException ex1)
            {
                Logger.getLogger(CoBox.class.getName()).log(Level.SEVERE, null, ex1);
            }
        }
    }

    public void writeDefaults(int sampleSize,
                              int sampleRate,
                              int heartbeatTimeout,
                              int faultPressure,
                              int faultTimeout)
            throws IOException, InterruptedException
    {
        try
        {
            // The fields take the values echoed in the device's reply, not the arguments, so any
            // value the device adjusts is what gets stored. Listeners hear of the change only
            // after every field parses. A known error reply is logged and swallowed, so the caller
            // gets no exception, and calibrationPressure is never touched here.
            String[] response =
                    pAirCommReceiveThread.sendWriteAllDefaultsCommand(sampleSize, sampleRate,
                                                                      heartbeatTimeout, faultPressure,
                                                                      faultTimeout);
            validateProportionAirResponse("wdr", response);
            this.sampleSize = Integer.parseInt(response[1]);
            this.sampleRate = Integer.parseInt(response[2]);
            this.heartBeatTimeout = Integer.parseInt(response[3]);
            this.faultPressure = Integer.parseInt(response[4]);
            this.faultTimeout = Integer.parseInt(response[5]);
            for (CoBoxEventListener listener : listeners)
            {
                listener.deviceDefaultsChanged(new CoBoxDefaultsChangedEvent(this));
            }
        }
        catch (BadCommandResponseException ex)
        {
            Logger.getLogger(CoBox.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public final Model getModel()
            throws InterruptedException
    {
        // Only a known model is cached. A null or UNKNOWN model triggers a new query on every
        // call, including after an IOException, which is logged and gives UNKNOWN.
        if (model == null || model.equals(Model.UNKNOWN))
        {
            try
            {
                String[] response =
                        pAirCommReceiveThread.sendGraphicalInterfaceCommand();
                // Reply names map to models: ETHv2 to ETHv2, TEv2 and P2v2 to P2v2, TEv1 to P2v1,
                // P3v1 to P3v1; any other name gives UNKNOWN. Each return both stores and returns
                // the model.
                switch (response[1])
                {
                case "ETHv2":
                    return model = Model.ETHv2;
                case "TEv2":
                case "P2v2":
                    return model = Model.P2v2;
                case "TEv1":
                    return model = Model.P2v1;
                case "P3v1":
                    return model = Model.P3v1;
                }
                return model = Model.UNKNOWN;
            }
            catch (IOException ex)
            {
                Logger.getLogger(CoBox.class.getName()).log(
                    Level.INFO,
                    "Error ({0}) obtaining model of device: {1}",
                    new Object[] { ex.getMessage(), remoteAddress.getHostAddress() });
            }
            return Model.UNKNOWN;
        }
        else
            return model;
    }

    public void applyChanges()
    {
        // The datagram is a four-byte header with the set-record code at byte 3, followed by the
        // whole record, so a record of SETUP_RECORD_0_LEN bytes makes 124 bytes. setupRecord0 must
        // already be loaded.
        byte[] reqt = new byte[setupRecord0.length + 4];
        reqt[0] = 0x00;
        reqt[1] = 0x00;
        reqt[2] = 0x00;
        reqt[3] = COBOX_SET_STANDARD_CONFIGURATION_RECORD;
        System.arraycopy(setupRecord0, 0, reqt, 4, setupRecord0.length);
        // Sent once over UDP with no reply awaited; a send failure is only logged.
        try (DatagramSocket socket = new DatagramSocket())
        {
            socket.setBroadcast(true);
            DatagramPacket packet =
                    new DatagramPacket(reqt, reqt.length, remoteAddress,
                                       COBOX_CONFIG_PORT);
            socket.send(packet);
        }
        catch (IOException ex)
        {
            Logger.getLogger(CoBox.class.getName()).log(
                Level.SEVERE, null, ex);
        }
        // Cleared even when the send failed, and no reply confirms that the device applied the
        // record.
        locked = false;
    }


    /**
     * Passes when field 0 equals the expected reply type. A mismatch of wmr, ine or bcr throws the
     * checked BadCommandResponseException, which readDefaults and writeDefaults catch. Any other
     * mismatch is logged and throws the unchecked IllegalStateException, which those callers let
     * through.
     */
    private void validateProportionAirResponse(
        String expectedResponse, String[] response) throws BadCommandResponseException
    {
        if (!expectedResponse.equals(response[0]))
        {
            switch (response[0])
            {
            case "wmr": case "ine": case "bcr":
                throw new BadCommandResponseException(
                    "Unexpected response received (Expected '" + expectedResponse +
                    "', Received '" + response[0] + "'");
            default:
                String message = "Unexpected response received (Expected '" +
                    expectedResponse + "', Received '" + response[0] + "'";
                Logger.getLogger(CoBox.class.getName()).logp(
                    Level.SEVERE, "CoBox",
                    "validateProportionAirResponse", message);
                throw new IllegalStateException(message);
            }
        }
    }


    /**
     * Returns the live registry, not a copy; iterating it sees a snapshot, and changes made
     * through it reach every thread.
     */
    public static List<CoBox> devices()
    {
        return devices;
    }

    /**
     * Runs one discovery round on the caller's thread, lasting at least one second. It broadcasts
     * a firmware-version query on each up, non-loopback interface, sends it once more to a single
     * configured address, then handles replies until one second passes with none.
     */
    public static void scan() throws SocketException
    {
            // Header bytes 00 01 00, followed by the firmware query code at byte 3.
            byte[] reqt = new byte[4];
            reqt[0] = 0x00;
            reqt[1] = 0x01;
            reqt[2] = 0x00;
            reqt[3] = COBOX_QUERY_OF_FIRMWARE_VERSION;
            DatagramSocket socket = new DatagramSocket();
        try
        {
            socket.setBroadcast(true);

            // broadcast the device discovery request
            Enumeration<NetworkInterface> interfaces =
                    NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements())
            {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isLoopback())
                    continue;    // Don't want to broadcast to the loopback interface
                if (networkInterface.isUp())
                {
                    for (InterfaceAddress interfaceAddress :
                                              networkInterface.getInterfaceAddresses())
                    {
                        // Addresses without a broadcast address, such as IPv6 ones, are skipped; a
                        // failed send on one address is logged and the rest are still tried.
                        InetAddress broadcast = interfaceAddress.getBroadcast();
                        if (broadcast == null)
                            continue;
                        try
                        {
                            DatagramPacket packet =
                                    new DatagramPacket(reqt, reqt.length, broadcast,
                                                       COBOX_CONFIG_PORT);
                            socket.send(packet);
                        }
                        catch (IOException ex)
                        {
                            Logger.getLogger(CoBox.class.getName()).log(Level.INFO,
                                                                        "IOException encountered while broadcasting the scan request");
                        }
                    }
                }
            }

            // and now send the request directly to the link-local address 169.254.244.244
            try
            {
                // Also sent directly to this link-local address, or to the address that the
                // cobox.scan.address property names. A send failure here is ignored so that the
                // receive phase still runs.
                InetAddress address = InetAddress.getByName(System.getProperty("cobox.scan.address", "169.254.244.244"));
                DatagramPacket packet =
                        new DatagramPacket(reqt, reqt.length, address,
                                           COBOX_CONFIG_PORT);
                socket.send(packet);
            }
            catch (IOException ex)
            {
                // ignored
            }

            // process responses that come back
            socket.setSoTimeout(1000); // timeout after 1000ms
            // The loop ends only after a full second with no packet at all. Every reply, including
            // ignored ones, restarts the wait.
            while (true)
            {
                try
                {
                    byte[] buf = new byte[UDP_BUF_SIZE];
                    DatagramPacket recvPacket = new DatagramPacket(buf, buf.length);
                    socket.receive(recvPacket);

                    if (recvPacket.getPort() == COBOX_CONFIG_PORT) // ignore packets from some other port
                    {
                        processLantronixResponse(socket, recvPacket, buf);
                    }
                } catch (SocketTimeoutException ex) {
                    socket.close();
                    return;
                } catch (IOException ex) {
                    Logger.getLogger(CoBox.class.getName()).log(Level.INFO,
                                                                "IOException encountered processing response from broadcast of scan message: {0}",
                                                                ex.getMessage());
                }
            }
        }
        finally
        {
            // Also closed when listing or querying the network interfaces fails.
            socket.close();
        }
    }

    /**
     * Registers a device by address without any network exchange, with MAC 0 and the default
     * product ID. Its heartbeat thread starts during construction, before listeners are told.
     */
    public static void manuallyAddDevice(InetAddress address)
    {
        CoBox device = new CoBox(address);
        Logger.getLogger(CoBox.class.getName()).
                log(Level.INFO,"Manually adding device to devices list: {0}",
                    address.getHostAddress());
        devices.add(device);
        Logger.getLogger(CoBox.class.getName()).
                log(Level.INFO,"Calling device discovered event listeners for device {0}",
                    device.remoteAddress.getHostAddress());
        for (CoBoxEventListener listener : listeners)
        {
            listener.deviceDiscovered(new CoBoxDiscoveredEvent(device));
        }
    }

    /**
     * Handles one discovery reply, acting only when byte 3 is the firmware response code. The MAC
     * in bytes 24 to 29, read big-endian, decides the case: a new device, a known device at a new
     * address, or no change at all.
     */
    private static void processLantronixResponse(DatagramSocket socket, DatagramPacket recvPacket, byte[] buf) throws IOException
    {
        if (buf[3] == COBOX_QUERY_OF_FIRMWARE_VERSION_RESPONSE)
        {
            StringBuilder sbuf = new StringBuilder();
            sbuf.append("Received query of firmware version response from ");
            sbuf.append(recvPacket.getAddress().getHostAddress());
            sbuf.append(": ");
            for (int i = 0; i < QUERY_OF_FIRMWARE_VERSION_RESPONSE_LENGTH; ++i)
                    sbuf.append(Integer.toHexString(
                            buf[i] & 0xFF)).append(" ");
            Logger.getLogger(CoBox.class.getName()).log(Level.INFO,
                                                        sbuf.toString());

            long macAddress = 0;
            for (int i = 0; i < 6; ++i)
                macAddress = (macAddress << 8) | (buf[i + 24] & 0xFF);
            CoBox device = getDevice(macAddress);
            if (device == null)
            {
                Logger.getLogger(CoBox.class.getName()).
                    log(Level.INFO,
                        "Determined that a new device has been discovered: {0}",
                        recvPacket.getAddress().getHostAddress());
                // Bytes 8 and 9 become the two-character product ID, each byte cast directly to a
                // char.
                String id = "" + (char)(buf[8]) + (char)(buf[9]);
                Logger.getLogger(CoBox.class.getName()).
                    log(Level.INFO,"Product ID of {0} is {1}",
                        new Object[] { recvPacket.getAddress().getHostAddress(), id });
                // New devices are built and added here on the scanning thread, so discovery
                // listeners run on that thread.
                device = new CoBox(recvPacket.getAddress(), macAddress, id);
                Logger.getLogger(CoBox.class.getName()).
                    log(Level.INFO,"Automatically adding device to devices list: {0}",
                        device.remoteAddress.getHostAddress());
                devices.add(device);
                Logger.getLogger(CoBox.class.getName()).
                    log(Level.INFO,"Calling device discovered event listeners for device {0}",
                        device.remoteAddress.getHostAddress());
                for (CoBoxEventListener listener : listeners)
                {
                    listener.deviceDiscovered(new CoBoxDiscoveredEvent(device));
                }
            }
            else if (!device.remoteAddress.equals(recvPacket.getAddress()))
            {
                Logger.getLogger(CoBox.class.getName()).
                    log(Level.INFO,"Determined that the device has a new IP address: was {0}, now {1}",
                        new Object[] { device.remoteAddress.getHostAddress(),
                                       recvPacket.getAddress() });
                // The address is updated in place, so the same CoBox object and its threads stay
                // in the registry.
                device.remoteAddress = recvPacket.getAddress();
                for (CoBoxEventListener listener : listeners)
                {
                    listener.deviceAddressChanged(new CoBoxAddressChangeEvent(device));
                }
            }
        }
    }


    /**
     * Polls device status every two seconds while the device is COMMUNICATING and sends it to all
     * listeners. It ends only when it sees shuttingDown, either at the top of a cycle or after an
     * interrupt.
     */
    private class PAirHeartbeatThread extends Thread
    {
        public PAirHeartbeatThread()
        {
            setDaemon(true);
        }

        @Override
        public void run()
        {
            while (true)
            {
                try
                {
                    if (shuttingDown)
                    {
                        Logger.getLogger(CoBox.class.getName()).
                            log(Level.INFO,
                                "CoBox heartbeat thread for device {0} is shutting down.",
                                remoteAddress.getHostAddress());
                        return;
                    }
                    sleep(2000);
                    if (commState.equals(CommunicationState.COMMUNICATING))
                    {
                        Logger.getLogger(CoBox.class.getName()).
                            log(Level.INFO,
                                "CoBox heartbeat thread for device {0} is checking device.",
                                remoteAddress.getHostAddress());

                        // Models other than the four listed skip the status query, so an UNKNOWN
                        // device is only asked for its model each cycle.
                        switch (getModel())
                        {
                    case P2v1:
                    case P2v2:
                    case ETHv2:
                    case P3v1:
                                DeviceStatus status =
                                        getCurrentStatus();
                                for (CoBoxEventListener listener : listeners)
                                {
                                    listener.deviceStatusUpdate(
                                        new CoBoxDeviceStatusUpdateEvent(
                                            CoBox.this, status));
                                }
                        }
                    }
                }
                catch (InterruptedException ex)
                {
                    // An interrupt without the shutdown flag is logged, and the loop carries on.
                    if (shuttingDown)
                    {
                        Logger.getLogger(CoBox.class.getName()).
                            log(Level.INFO,
                                "CoBox heartbeat thread for device {0} is shutting down.",
                                remoteAddress.getHostAddress());
                        return;
                    }
                    Logger.getLogger(CoBox.class.getName()).
                        log(Level.SEVERE, null, ex);
                }
                catch (IOException ex)
                {
                    // An I/O error skips this cycle; the next one starts after the usual sleep.
                    Logger.getLogger(CoBox.class.getName()).
                        log(Level.INFO,
                            "Unexpected IOException ({0}) in heartbeat thread for device {1}",
                            new Object[] { ex.getMessage(), getInetAddress().getHostAddress() });
                }
            }
        }
    }


    /**
     * Daemon thread that starts itself in its constructor. Each loop sleeps one second, scans,
     * then sleeps four seconds, and each scan waits at least one more second for replies, so
     * rounds begin at least six seconds apart.
     */
    private static class CoBoxScanThread extends Thread
    {
        public CoBoxScanThread()
        {
            setDaemon(true);
            start();
        }

        @Override
        public void run()
        {
            while (true)
            {
                if (shuttingDown)
                {
                    Logger.getLogger(CoBox.class.getName()).
                        log(Level.INFO,
                            "CoBox scan thread is shutting down.");
                    return;
                }
                try
                {
                    Thread.sleep(1000);
                    CoBox.scan();
                    Thread.sleep(4000);
                }
                catch (SocketException ex)
                {
                    // Failure to open the scan socket is logged and retried on the next cycle.
                    Logger.getLogger(CoBox.class.getName()).log(Level.SEVERE,
                                                                null,
                                                                ex);
                }
                catch (InterruptedException ex)
                {
                    if (shuttingDown)
                    {
                        Logger.getLogger(CoBox.class.getName()).
                            log(Level.INFO,
                                "CoBox scan thread is shutting down.");
                        return;
                    }
                    Logger.getLogger(CoBox.class.getName()).log(Level.SEVERE,
                                                                null,
                                                                ex);
                }
            }
        }
    }

    /**
     * Stops the background threads in order: the scan thread first, then each device's heartbeat
     * and command threads. Each join waits at most TIMEOUT ms, and the progress monitor advances
     * after each step. done() then exits the JVM, whether or not the joins finished.
     */
    static class ShutdownTask extends SwingWorker<Void, Void>
    {
        private final Component parent;
        private int progress = 0;
        /**
         * One step for the scan thread plus two per device, so 3 devices give 7.
         */
        private int maxProgress;
        ProgressMonitor progressMonitor;

        public ShutdownTask(Component parent)
        {
            this.parent = parent;
        }

        private void updateProgressNote()
        {
            // Integer arithmetic: after 3 of 7 steps the note reads 42% complete.
            progressMonitor.setNote(100 * progress / maxProgress + "% complete");
        }

        private void incrementProgress()
        {
            ++progress;
            updateProgressNote();
            progressMonitor.setProgress(progress);
        }

        @Override
        public Void doInBackground()
        {
            progress = 0;
            maxProgress = 2 * CoBox.devices.size() + 1;
            Logger.getLogger(CoBox.class.getName()).
                log(Level.INFO,"Creating progress monitor for shutdown");
            progressMonitor =
                    new ProgressMonitor(parent, "Shutting Down", null, 0,
                                        maxProgress);
            updateProgressNote();

            // Each join is bounded, so shutdown takes at most (2n+1) times this value: 3 devices
            // give at most 14 seconds.
            final int TIMEOUT = 2000;
            try
            {
                // The interrupt wakes the thread from its sleep; because shutdown() set the flag
                // first, the thread returns instead of looping.
                if (scanThread != null)
                {
                    scanThread.interrupt();
                    scanThread.join(TIMEOUT);
                }
                incrementProgress();

                for (CoBox device : CoBox.devices)
                {
                    if (device.pAirHeartbeatThread != null)
                    {
                        device.pAirHeartbeatThread.interrupt();
                        device.pAirHeartbeatThread.join(TIMEOUT);
                    }
                    incrementProgress();
                    if (device.pAirCommReceiveThread != null)
                    {
                        device.pAirCommReceiveThread.interrupt();
                        device.pAirCommReceiveThread.join(TIMEOUT);
                    }
                    incrementProgress();
                }
            }
            catch (InterruptedException ex)
            {
                // An interrupt of this worker stops the remaining joins, but done() still runs and
                // exits.
                Logger.getLogger(CoBox.class.getName()).
                    log(Level.SEVERE, null, ex);
            }
            return null;
        }

        @Override
        public void done()
        {
            // Ends the whole JVM, including any thread still running after its join timed out.
            System.exit(0);
        }
    }
}
