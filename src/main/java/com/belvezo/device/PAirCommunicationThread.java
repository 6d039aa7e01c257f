/*
 * Drives one networked pressure controller through its connection lifecycle on a dedicated daemon
 * thread, and turns the controller's line-based text replies into listener events and command
 * results. The run loop moves the shared device state through three stages. In discovery, the MAC
 * address and, for some products, a setup record are read over short-lived binary config sockets.
 * In configuration, each command opens its own socket. In the communicating state, one socket
 * stays open and this thread reads every reply from it. Callers on other threads send commands
 * through sendProportionAirCommand, which queues them as transactions under transactionsMutex. The
 * reader thread matches each solicited reply to the oldest queued transaction, writes the next
 * queued request and wakes the waiting caller.
 */
package com.belvezo.device;

import com.belvezo.device.event.CoBoxAutomaticAdvanceResponseEvent;
import com.belvezo.device.event.CoBoxConfigurationChangedEvent;
import com.belvezo.device.event.CoBoxConfigurationReceivedEvent;
import com.belvezo.device.event.CoBoxEventListener;
import com.belvezo.device.event.CoBoxProfileCompleteResponseEvent;
import com.belvezo.device.event.CoBoxSampleCompleteResponseEvent;
import com.belvezo.device.event.CoBoxTestResultResponseEvent;
import com.belvezo.device.event.ProportionAirTimedEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the shared device object and calls back into it; the thread is started from the
 * constructor, so creating an instance is enough to begin the state loop.
 */
class PAirCommunicationThread extends Thread {
    /**
     * Persistent connection used while COMMUNICATING; processPAirTransactions sets and clears it,
     * and sendProportionAirCommand closes it when a command fails, which unblocks the reader.
     */
    private Socket pAirSocket;
    /**
     * Pending commands in send order. The head has already been written to the device and awaits
     * its reply; later entries are written one at a time as replies arrive. It is read and changed
     * only while transactionsMutex is held.
     */
    private final ArrayList<Transaction> transactions = new ArrayList<>();
    /**
     * One-permit semaphore used as the lock for transactions and output. A semaphore lets run take
     * the permit in CONFIGURING and processPAirTransactions give it back once the socket is open,
     * so command callers block until output is ready.
     */
    private Semaphore transactionsMutex = new Semaphore(1);
    /**
     * Starts with no permits, so the constructor blocks until run has begun and releases one.
     */
    private Semaphore startupMutex = new Semaphore(0);
    private final CoBox device;
    /**
     * Stream of whichever socket currently carries commands: the persistent one while
     * COMMUNICATING, or the per-command one while CONFIGURING.
     */
    private OutputStream output;
    
    public PAirCommunicationThread(CoBox device) {
        // Assigned before start so the new thread never sees a null device.
        this.device = device;
        try {
            // A daemon thread does not keep the JVM alive once the other threads finish.
            setDaemon(true);
            start();
            // Waits for run to release a permit, so the constructor returns only after the thread
            // is running.
            startupMutex.acquire();
        } 
        catch (InterruptedException ex) {
            // If interrupted here, the constructor still returns; the thread is already started.
            Logger.getLogger(CoBox.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    /**
     * One command and its reply, shared between the caller waiting in
     * sendProportionAirCommandInCommunicatingState and the reader thread that fills it in
     * processResponse.
     */
    private class Transaction {
        /**
         * No permits, so the caller blocks until the reader releases it on a reply, or the
         * teardown releases it without one.
         */
        public Semaphore semaphore = new Semaphore(0);
        public String request;
        /**
         * Reply split on colons and commas with the tag first; null until completed.
         */
        public String[] response;
        /**
         * Set only when a reply has arrived; a wakeup with this still false means a timeout or a
         * connection teardown.
         */
        private boolean completed = false;

        public Transaction(String request) {
            this.request = request;
        }
    }
    @Override
    public void run() {
        // Releases the constructor, then holds this thread's own monitor through a 100 ms pause
        // before the state loop begins.
        synchronized (this) {
            startupMutex.release();
            try {
                Thread.sleep(100L);
            } 
            catch (InterruptedException ex) {
                Logger.getLogger(PAirCommunicationThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        try {
            // Each pass handles one step for the current state; shuttingDown is checked first, so
            // a shutdown stops the thread before any new network work.
            while (true) {
                try {
                    if (CoBox.shuttingDown) {
                        Logger.getLogger(PAirCommunicationThread.class.getName()).log(Level.INFO, "CoBox communication thread for device {0} is shutting down.", device.remoteAddress.getHostAddress());
                        break;
                    }
                    // States advance from UNKNOWN or DISCOVERING to CONFIGURING to COMMUNICATING;
                    // failures below either retry the same state after one second or send it back
                    // to DISCOVERING.
                    switch(device.commState) {
                        case UNKNOWN:
                        case DISCOVERING:
                            try {
                                // A failure leaves the state unchanged, so discovery is retried
                                // after a one second pause; an unsupported product ID also lands
                                // in this handler.
                                configureLantronixParameters();
                                device.setState(CoBox.CommunicationState.CONFIGURING);
                            }
                            catch (IOException ex) {
                                Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "IOException attempting to discover device: {0}", device.remoteAddress.getHostAddress());
                                Thread.sleep(1000L);
                            }
                            break;
                        case CONFIGURING:
                            try {
                                // Only these two Lantronix IDs are configured; any other ID just
                                // waits one second per pass and stays CONFIGURING.
                                if (device.lantronixID.equals("X6") || device.lantronixID.equals("Y1")) {
                                    configurePAirParameters();
                                    
                                    // Only the four listed models move on to the persistent
                                    // connection; any other model stays CONFIGURING and repeats
                                    // configurePAirParameters every second.
                                    switch (device.getModel()) {
                                        case P2v1:
                                        case P2v2:
                                        case ETHv2:
                                        case P3v1:
                                            Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Transitioning {0} to communicating state so acquiring transactions semaphore", device.remoteAddress.getHostAddress());
                                            // Takes the permit before entering COMMUNICATING, so
                                            // any command sent in that state blocks in
                                            // sendProportionAirCommandInCommunicatingState until
                                            // processPAirTransactions has opened the socket and
                                            // released it.
                                            transactionsMutex.acquire();
                                            device.setState(CoBox.CommunicationState.COMMUNICATING);
                                            break;
                                        default:
                                            Thread.sleep(1000L);
                                            break;
                                    }
                                }
                                else {
                                    Thread.sleep(1000L);
                                }
                            }
                            catch (ConnectException ex) {
                                Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Connect exception ({0}) attempting to configure device: {1}", new Object[]{ex.getMessage(), device.remoteAddress.getHostAddress()});
                                Thread.sleep(1000L);
                            }
                            catch (IOException ex) {
                                Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "IOException attempting to configure device: {0}", device.remoteAddress.getHostAddress());
                                Thread.sleep(1000L);
                            }
                            break;
                        case COMMUNICATING:
                            // Blocks for the life of the connection, and sets the state back to
                            // DISCOVERING when it ends through an IOException.
                            processPAirTransactions();
                            break;
                    }
                } 
                catch (InterruptedException ex) {
                    // An interrupt during a shutdown ends the thread; otherwise it is logged and
                    // the loop carries on in the same state.
                    if (CoBox.shuttingDown) {
                        Logger.getLogger(PAirCommunicationThread.class.getName()).log(Level.INFO, "CoBox communication thread for device {0} is shutting down.", device.remoteAddress.getHostAddress());
                        break;
                    }
                    Logger.getLogger(CoBox.class.getName()).log(Level.SEVERE, null, ex);
                }
                catch (Exception ex) {
                    // Any other exception, including runtime errors thrown while parsing replies,
                    // restarts from discovery after a one second pause.
                    Logger.getLogger(CoBox.class.getName()).log(Level.SEVERE, "Exception ({0}) attempting to configure device: {1}", new Object[]{ex.getMessage(), device.remoteAddress.getHostAddress()});
                    if (!device.getState().equals(CoBox.CommunicationState.DISCOVERING)) {
                        device.setState(CoBox.CommunicationState.DISCOVERING);
                    }
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException ex1) {
                        Logger.getLogger(PAirCommunicationThread.class.getName()).log(Level.SEVERE, null, ex1);
                    }
                }
            }
        }
        catch (Exception ex) {
            // Anything that escapes the inner handlers is logged and ends the thread.
            Logger.getLogger(PAirCommunicationThread.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * An IOException from either query propagates to run, which stays in discovery and retries.
     * The setup record is requested on every pass, so later calls can detect configuration
     * changes.
     */
    private void configureLantronixParameters() throws IOException {
        /******************************************************************************************************************
        * We only retrieve the MAC address once
        */
        if (device.macAddress == 0) {
            device.macAddress = retrieveLantronixMacAddress();
        }
        retrieveLantronixSetupRecord();
    }
    
    private void configurePAirParameters() throws IOException, InterruptedException {
        // Stores the model reported by getModel back on the device; readDefaults is called from
        // run's CONFIGURING branch, before the state changes to COMMUNICATING.
        device.model = device.getModel();
        device.readDefaults();
    }

    /**
     * Sends a four-byte query to the config port and reads a fixed 30-byte reply; the MAC is the
     * six bytes at offsets 24 to 29, packed big-endian into the low 48 bits of a long.
     */
    private long retrieveLantronixMacAddress() throws IOException {
        Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Attempting to retrieve MAC address of device: {0}", new Object[]{device.remoteAddress.getHostAddress()});
        try (Socket socket = new Socket(device.remoteAddress, CoBox.COBOX_CONFIG_PORT)) {
            // A read that stalls for 10 seconds throws SocketTimeoutException, an IOException that
            // run handles.
            socket.setSoTimeout(10000);
            OutputStream output = socket.getOutputStream();
            InputStream input = socket.getInputStream();
            byte[] reqt = new byte[]{0x0,0x1,0x0,CoBox.COBOX_QUERY_OF_FIRMWARE_VERSION};
            output.write(reqt);
            output.flush();

            byte[] response = new byte[30];
            int bytesRead = 0;
            // A single read may return fewer bytes than asked for, so reading repeats until all 30
            // have arrived.
            while (bytesRead < response.length) {
                bytesRead += input.read(response, bytesRead, response.length-bytesRead);
            }
            long macAddress = 0;
            for (int i = 0; i < 6; ++i) {
                // Masking with 0xff stops sign extension of bytes above 0x7f. Example: bytes 12 34
                // 56 78 9A BC become 0x123456789ABC.
                macAddress =  macAddress << 8 | (response[i+24] & 0xff);
            }
            return macAddress;
        }
    }
    
    private void retrieveLantronixSetupRecord() throws IOException {
        Logger.getLogger(PAirCommunicationThread.class.getName()).log(Level.INFO, "Attempting to retrieve setup record of device: {0}", new Object[]{device.remoteAddress.getHostAddress()});
        Logger.getLogger(PAirCommunicationThread.class.getName()).log(Level.INFO, "Attempting to open connection to CoBox config port on device: {0} {1}", new Object[]{device.remoteAddress.getHostAddress(), device.getProductID()});
        // Only X6 devices are queried. Y1 needs no record and returns at once, and any other
        // product ID throws IOException so that discovery is retried.
        if (device.getProductID().equals("Y1")) {
            return;
        }
        else if (device.getProductID().equals("X6")) {
            try (Socket socket = new Socket(device.remoteAddress, CoBox.COBOX_CONFIG_PORT);) {
                socket.setSoTimeout(10000);
                OutputStream output = socket.getOutputStream();
                InputStream input = socket.getInputStream();
                byte[] reqt = new byte[]{0x0,0x1,0x0,CoBox.COBOX_QUERY_OF_STANDARD_CONFIGURATION_RECORD};
                output.write(reqt);
                output.flush();

                // The reply is a fixed 124 bytes, and setup record 0 starts after a 4-byte header.
                byte[] response = new byte[124];
                int bytesRead = 0;
                while (bytesRead < response.length) {
                    bytesRead += input.read(response, bytesRead, response.length-bytesRead);
                }
                byte[] rcvdSetupRecord0 = new byte[CoBox.SETUP_RECORD_0_LEN];
                for (int i = 0; i < rcvdSetupRecord0.length; ++i) {
                    rcvdSetupRecord0[i] = response[i+4];
                }
                // For the first record seen, the code stores it and announces it as received.
                if (device.setupRecord0 == null) {
                    device.setupRecord0 = rcvdSetupRecord0;
                    for (CoBoxEventListener listener : CoBox.listeners) {
                        listener.deviceConfigurationReceived(new CoBoxConfigurationReceivedEvent(device));
                    }
                }
                else if (device.locked == false) {
                    for (int i = 0; i < rcvdSetupRecord0.length; ++i) {
                        if (device.setupRecord0[i] != rcvdSetupRecord0[i]) {
                            device.setupRecord0 = rcvdSetupRecord0;
                            for (CoBoxEventListener listener : CoBox.listeners) {
                                listener.deviceConfigurationChanged(new CoBoxConfigurationChangedEvent(device));
                            }
                            break;
                        }
                    }
                }
            }
            return;
        }
        else {
            Logger.getLogger(PAirCommunicationThread.class.getName()).log(Level.INFO, "Attempting to get setup record of unknown/unsupported Lantronix product: {0} {1}", new Object[]{device.remoteAddress.getHostAddress(), device.getProductID()});
            throw new IOException("Device " + device.remoteAddress.getHostAddress() + " is an unsupported Lantronix Product");
        }
    }
    
    /**
     * Opens the persistent connection, then reads bytes on this thread until shutdown or an error,
     * handing each newline-terminated line to processResponse. The permit taken in run is released
     * once output is set. The cleanup wakes the oldest waiting command, so its caller fails at
     * once instead of waiting the full timeout.
     */
    private void processPAirTransactions() throws InterruptedException {
        // Records whether the permit taken in run was handed back, so the cleanup restores exactly
        // one permit either way.
        boolean mutexReleased = false;
        try {
            Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Establishing connection to {0} at port {1}", new Object[]{device.remoteAddress, Integer.valueOf(30718)});
            pAirSocket = new Socket(device.remoteAddress, CoBox.PAIR_CONFIG_PORT);
            output = pAirSocket.getOutputStream();
            InputStream input = pAirSocket.getInputStream();
            // Commands may be written from this point on; before this they block on the permit.
            transactionsMutex.release();
            mutexReleased = true;

            StringBuilder buffer = new StringBuilder();
            int ch;
            while (CoBox.shuttingDown == false) {
                // No read timeout is set on this socket, so read blocks until data arrives, the
                // stream ends, or another thread closes the socket. Each byte is cast to one char.
                ch = input.read();

                // End of stream means the device closed the socket; the IOException leads to the
                // state reset below.
                if (ch == -1) {
                    throw new IOException("Connection closed by the device");
                }
                else if (ch == '\n') {
                    processResponse(buffer.toString());
                    buffer.setLength(0);
                }
                else {
                    buffer.append((char) ch);
                }
            }
            // On shutdown the cleanup still runs, but the state is left as it is instead of being
            // reset.
            return;
        }
        catch (ConnectException ex) {
            Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "ConnectException ({0}) encountered opening socket connection with device {1}. Resetting communication state.", new Object[]{ex.getMessage(), device.remoteAddress.getHostAddress()});
            // A refused connection pauses one second before the state goes back to DISCOVERING.
            Thread.sleep(1000L);
        }
        catch (IOException ex) {
            Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "IOException ({0}) encountered reading from device {1}. Resetting communication state.", new Object[]{ex.getMessage(), device.remoteAddress.getHostAddress()});
        }
        finally {
            // Still held when the connection could not be opened.
            if (mutexReleased) {
                // Retakes the permit so that the queue is not changed while a caller is adding to
                // it.
                transactionsMutex.acquire();
            }
            if (!transactions.isEmpty()) {
                // Wakes only the head caller, whose transaction is not completed, so it throws at
                // once; later entries stay queued.
                Transaction transaction = transactions.remove(0);
                transaction.semaphore.release();
            }
            // Releasing here always leaves one permit: the one retaken above, or, when the socket
            // never opened, the one taken in run.
            transactionsMutex.release();
            if (pAirSocket != null) {
                try {
                    pAirSocket.close();
                    pAirSocket = null;
                } catch (IOException ex) {
                    Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "IOException encountered closing socket connect with device {0}. Resetting communication state.", device.remoteAddress.getHostAddress());
                }
            }
        }
        // Reached only after a caught exception; the next pass of run starts discovery again.
        pAirSocket = null;
        output = null;
        device.setState(CoBox.CommunicationState.DISCOVERING);
    }

    /**
     * Runs on the reader thread for each line. Unsolicited reports (avr, pcr, scr, trr, rfr, rtr)
     * are handled and return early. Every other tag, including unknown ones, completes the oldest
     * pending command. Example: with the queue holding amc then pec, the line amr completes amc
     * and writes pec, and a later per completes pec.
     */
    private void processResponse(String response) {
        // Trimming drops a trailing carriage return, and splitting on colon or comma turns
        // trr:1.25,300,1 into trr, 1.25, 300 and 1.
        String[] responseTokens = response.trim().split("[:,]");
        Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Received response from {0}: {1}", new Object[]{device.remoteAddress.getHostAddress(), response});
        
        // An empty line yields a single empty token, which falls to the default case.
        switch (responseTokens[0]) {
            case "aevr":
                Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Received add event response: {0}", response);
                break;
            case "amr":
                Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Received auto mode response: {0}", response);
                break;
            case "avr":
                try {
                    // Exceptions here, including those thrown by listeners, are logged so they do
                    // not reach the read loop.
                    processAutomaticAdvanceResponse(responseTokens);
                }
                catch (Exception ex) {
                    Logger.getLogger(CoBox.class.getName()).log(Level.SEVERE, null, ex);
                }
                // Returns without touching the queue, because an automatic advance report answers
                // no command.
                return;
            case "bcr":
                Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Received bad command received response: {0}", response);
                break;
            case "bdr":
                Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Received bad data received response: {0}", response);
                break;
            case "csr":
                Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Received current status response: {0}", response);
                break;
            case "cvr":
                Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Received current valves response: {0}", response);
                break;
            case "evr":
                Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Received event response: {0}", response);
                // An evr line is recorded as a timed event and then, below, also used as the reply
                // to the pending next, last or jump-to-event command.
                processEventResponse(responseTokens);
                break;
            case "ger":
                Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Received get event response: {0}", response);
                break;
            case "gir":
                Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Recevied graphical interface rseponse: {0}", response);
                break;
            case "imr":
                Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Received initialize memory response: {0}", response);
                break;
            case "ine":
                Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Received internal unrecoverable error response: {0}", response);
                break;
            case "jsr":
                Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Received jump to event response: {0}", response);
                break;
            case "mmr":
                Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Received manual mode response: {0}", response);
                // A malformed count throws out of the read loop and makes run restart discovery.
                device.numberOfEvents = Integer.parseInt(responseTokens[1]);
                break;
            case "mnr":
                Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Received model number response: {0}", response);
                break;
            case "pcr":
                Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Received profile complete response: {0}", response);
                // Completion reports return early and do not complete any pending command.
                processProfileCompleteEventResponse(responseTokens);
                return;
            case "per":
                Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Received pause event response: {0}", response);
                break;
            case "rdpr":
                Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Received read fault pressure response: {0}", response);
                break;
            case "rdr":
                Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Received read defaults response{0}", response);
                break;
            case "rer":
                Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Received reset event response: {0}", response);
                break;
            case "rpr":
                Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Received read pressure response: {0}", response);
                break;
            case "rfr":
                Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Received reset false response: {0}", response);
                return;
            case "rtr":
                Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Received reset true response: {0}", response);
                return;
            case "rur":
                Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Received run response: {0}", response);
                break;
            case "sbr":
                Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Received send buffer response: {0}", response);
                break;
            case "scr":
                Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Received sample complete response: {0}", response);
                processSampleCompleteResponse(responseTokens);
                return;
            case "ser":
                Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Received save event response: {0}", response);
                break;
            case "ssr":
                Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Received start sampling response: {0}", response);
                break;
            case "stc":
                Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Received serial number response: {0}", response);
                break;
            case "str":
                Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Received serial number response: {0}", response);
                break;
            case "ter":
                Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Received software trigger response: {0}", response);
                break;
            case "tnr":
                Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Received test fault normal response: {0}", response);
                break;
            case "tfr":
                Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Received test fault response: {0}", response);
                break;
            case "trr":
                Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Received test result response: {0}", response);
                // Parse errors in this report are not caught here, so they end the connection the
                // same way a bad mmr count does.
                processTestResultResponse(responseTokens);
                return;
            case "tpr":
                Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Received test pressure response: {0}", response);
                break;
            case "vfr":
                Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Received valve off response: {0}", response);
                break;
            case "vor":
                Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Received valve on response: {0}", response);
                break;
            case "wmr":
                Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Received wrong mode response: {0}", response);
                break;
            // Tags missing from this list land here and still complete the pending command below.
            // These include rfpr, rhbr, spr, otr and wdr, which some send methods expect.
            default:
                Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Received unknown response: {0}", response);
                break;
        }
        Transaction transaction = null;
        try {
            // Holding the permit keeps callers from adding or writing while the head is removed
            // and the next request is written.
            transactionsMutex.acquire();
            if (transactions.isEmpty()) {
                // A reply that no command waits for, such as an unknown tag, is only logged.
                transactionsMutex.release();
                return;
            }
            transaction = transactions.remove(0);
            // Only one command is outstanding at a time, so the next queued request is written now
            // that the previous one has its reply.
            if (!transactions.isEmpty()) {
                try {
                    Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Sending command: {0}", transactions.get(0).request);
                    output.write(transactions.get(0).request.getBytes());
                    output.write('\n');
                    output.flush();
                } 
                catch (IOException ex) {
                    // A failed write is only logged; the request stays at the head of the queue.
                    Logger.getLogger(CoBox.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        } 
        catch (InterruptedException ex) {
            Logger.getLogger(PAirCommunicationThread.class.getName()).log(Level.SEVERE, null, ex);
        }
        transactionsMutex.release();
        // completed and response are set before the semaphore is released, so the woken caller
        // sees both.
        synchronized (transaction) {
            transaction.response = responseTokens;
            transaction.completed = true;
            transaction.semaphore.release();
        }
    }
    
    /**
     * Decodes the tokens as tag, event number, time, pressure and hex options. Option bits 0-1
     * hold the trigger, bit 2 ramp, bit 3 output 2, bit 4 output 1, bit 5 is set when the valve is
     * off, and bit 6 holds test results. Example: options 35 is 0x35, giving trigger 1, ramp true,
     * output2 false, output1 true, valveOn false and testResults false.
     */
    private void processAutomaticAdvanceResponse(String[] responseTokens) {
        try {
            int eventNumber = Integer.parseInt(responseTokens[1]);
            int time = Integer.parseInt(responseTokens[2]);
            double pressure = Double.parseDouble(responseTokens[3]);
            int options = Integer.parseInt(responseTokens[4], 16);
            int trigger = options & 0x03;
            boolean ramp = (options & 0x04) != 0;
            boolean output2 = (options & 0x08) != 0;
            boolean output1 = (options & 0x10) != 0;
            boolean valveOn = (options & 0x20) == 0;
            boolean testResults = (options & 0x40) != 0;
            ProportionAirTimedEvent timedEvent = new ProportionAirTimedEvent(eventNumber, time, pressure, trigger, ramp, output1, output2, valveOn, testResults);

            // An event number that is already known is not added again; a mismatch is only logged,
            // and the stored event is kept.
            boolean found = false;
            for (ProportionAirTimedEvent event : device.timedEvents) {
                if (event.getNumber() == timedEvent.getNumber()) {
                    if (!event.equals(timedEvent)) {
                        Logger.getLogger(CoBox.class.getName()).log(Level.WARNING, "*** Automated event received duplicate number but not duplicate events");
                    }
                    found = true;
                    break;
                }
            }
            if (!found) {
                device.timedEvents.add(timedEvent);
                // sort(null) orders the list by the events' natural ordering, so it stays sorted
                // after each insert.
                device.timedEvents.sort(null);
            }
            // Listeners receive the decoded event even when it was a duplicate.
            for (CoBoxEventListener listener : CoBox.listeners) {
                CoBoxAutomaticAdvanceResponseEvent event = new CoBoxAutomaticAdvanceResponseEvent(device, timedEvent);
                listener.automaticAdvanceResponse(event);
            }
        }
        catch (NumberFormatException ex) {
            // Malformed or short reports are logged and dropped without notifying listeners.
            Logger.getLogger(CoBox.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (IndexOutOfBoundsException ex) {
            Logger.getLogger(CoBox.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Fires one sample-complete event per listener; the tokens are not read.
     */
    private void processSampleCompleteResponse(String[] responseTokens) {
        //Send response to device event listeners
        for (CoBoxEventListener listener : CoBox.listeners) {
            CoBoxSampleCompleteResponseEvent event = new CoBoxSampleCompleteResponseEvent(device);
            listener.sampleCompleteEventResponse(event);
        }
    }

    /**
     * The tokens are pressure, time and a leak flag, where 1 means leak and any other integer
     * means none. Parsing happens inside the loop, once per listener, so with no listeners nothing
     * is parsed. Example: trr:1.25,300,1 gives pressure 1.25, time 300 and leak true.
     */
    private void processTestResultResponse(String[] responseTokens) {
        //Send response to device event listeners
        for (CoBoxEventListener listener : CoBox.listeners) {
            double pressure = Double.parseDouble(responseTokens[1]);
            int time = Integer.parseInt(responseTokens[2]);
            boolean leak = Integer.parseInt(responseTokens[3]) == 1;
            // The event takes leak before time, the reverse of the token order.
            CoBoxTestResultResponseEvent event = new CoBoxTestResultResponseEvent(device, pressure, leak, time);
            listener.testResultEventResponse(event);
        }
    }

    /**
     * Fires one profile-complete event per listener; the tokens are not read.
     */
    private void processProfileCompleteEventResponse(String[] responseTokens) {
        //Send response to device event listeners
        for (CoBoxEventListener listener : CoBox.listeners) {
            CoBoxProfileCompleteResponseEvent event = new CoBoxProfileCompleteResponseEvent(device);
            listener.profileCompleteEventResponse(event);
        }
    }

    /**
     * Delegates entirely, so evr reports also notify automatic-advance listeners.
     */
    private void processEventResponse(String[] responseTokens) {
        /***********************************************************************
         * Check to see if we already have this event and if not, add it. If
         * we do have it then we make sure it matches.
         */
        processAutomaticAdvanceResponse(responseTokens);
    }

    /**
     * Uses the same decoding and duplicate check as processAutomaticAdvanceResponse, but without
     * notifying listeners. processResponse only logs ger, so these tokens are recorded only when
     * this method is called with them.
     */
    void processGetEventResponse(String[] responseTokens) {
        try {
            int eventNumber = Integer.parseInt(responseTokens[1]);
            int time = Integer.parseInt(responseTokens[2]);
            double pressure = Double.parseDouble(responseTokens[3]);
            int options = Integer.parseInt(responseTokens[4], 16);
            int trigger = options & 0x03;
            boolean ramp = (options & 0x04) != 0;
            boolean output2 = (options & 0x08) != 0;
            boolean output1 = (options & 0x10) != 0;
            boolean valveOn = (options & 0x20) == 0;
            boolean testResults = (options & 0x40) != 0;
            ProportionAirTimedEvent timedEvent = new ProportionAirTimedEvent(eventNumber, time, pressure, trigger, ramp, output1, output2, valveOn, testResults);

            boolean found = false;
            for (ProportionAirTimedEvent event : device.timedEvents) {
                if (event.getNumber() == timedEvent.getNumber()) {
                    if (!event.equals(timedEvent)) {
                        Logger.getLogger(CoBox.class.getName()).log(Level.WARNING, "*** Get event received duplicate number but not duplicate events");
                    }
                    found = true;
                    break;
                }
            }
            if (!found) {
                device.timedEvents.add(timedEvent);
                device.timedEvents.sort(null);
            }
        }
        catch (NumberFormatException ex) {
            Logger.getLogger(CoBox.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (IndexOutOfBoundsException ex) {
            Logger.getLogger(CoBox.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Opens a fresh socket for one command, writes it with a newline, and reads lines until one
     * starts with expectedResponse, skipping avr reports. Any other tag closes the socket and
     * throws. Every path closes the socket and pauses 100 ms before returning or throwing.
     */
    private String[] sendProportionAirCommandInConfiguringState(String command, String expectedResponse) throws IOException, InterruptedException {
        Socket socket = null;
        try {
            Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Sending device {0} configuration command: {1}", new Object[]{device.remoteAddress.getHostAddress(), command});
            socket = new Socket(device.remoteAddress, CoBox.PAIR_CONFIG_PORT);
            // Ten seconds of silence makes read throw SocketTimeoutException, which the finally
            // handles by closing the socket.
            socket.setSoTimeout(10000);
            // Overwrites the shared output field with this socket's stream.
            output = socket.getOutputStream();

            InputStream input = socket.getInputStream();
            output.write(command.getBytes());
            output.write('\n');
            output.flush();
            StringBuilder buffer = new StringBuilder();
            String[] response;
            int ch;
            while (true) {
                ch = input.read();
                if (ch == -1) {
                    throw new IOException("Connection closed by device " + device.remoteAddress.getHostAddress() + " before a full response");
                }
                else if (ch == '\n') {
                    Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Received device {1} configuration response: ''{0}''", new Object[]{buffer.toString(), device.remoteAddress.getHostAddress()});
                    response = buffer.toString().trim().split("[:,]");
                    buffer.setLength(0);
                    if (response[0].equals(expectedResponse)) {
                        socket.close();
                        // Nulling the local stops the finally from closing the socket and pausing
                        // a second time.
                        socket = null;
                        Thread.sleep(100L);
                        return response;
                    }
                    else if (response[0].equals("avr")) {
                        // Automatic advance responses are skipped while waiting for the expected response
                    }
                    else {
                        socket.close();
                        socket = null;
                        Thread.sleep(100L);
                        throw new IOException("Unexpected response from device " + device.remoteAddress.getHostName() + ". Expected " + expectedResponse + ", received " + response[0]);
                    }
                }
                else {
                    buffer.append((char) ch);
                }
            }
        }
        finally {
            if (socket != null) {
                // Reached on errors such as the timeout or an early close, which skip the closes
                // above.
                socket.close();
                Thread.sleep(100L);
            }
        }
    }

    /**
     * Queues the command, and writes it straight away only if nothing is pending; otherwise
     * processResponse writes it when the earlier replies arrive. The caller then waits up to 5
     * seconds. Example: with one command already pending, a second call adds its transaction
     * without writing, and returns once two replies have come in, the second matching its tag.
     */
    private String[] sendProportionAirCommandInCommunicatingState(String command, String expectedResponse) throws IOException, InterruptedException {
        Transaction transaction = new Transaction(command);
        // Blocks while run holds the permit, between entering COMMUNICATING and the socket
        // opening.
        transactionsMutex.acquire();
        try {
            if (transactions.isEmpty()) {
                Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Sending device {0} command: {1}", new Object[]{device.remoteAddress.getHostAddress(), command});
                output.write(command.getBytes());
                output.write('\n');
                output.flush();
            }
            // Added after the write under the same permit, so the reader, which must take the
            // permit first, cannot find an empty queue and drop this reply.
            transactions.add(transaction);
        }
        finally {
            transactionsMutex.release();
        }
        // The boolean result is ignored; completed is the sole test of success.
        transaction.semaphore.tryAcquire(5000L, TimeUnit.MILLISECONDS);
        // Still false after a timeout, or after the connection teardown woke this caller.
        if (!transaction.completed) {
            Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Throwing IOException due to transaction timeout or interrupt ending device {0} command: {1}", new Object[]{device.remoteAddress.getHostAddress(), command});
            throw new IOException("Transaction timed out or interrupted sending device " + device.remoteAddress.getHostAddress() + " command " + command);
        }
        // A reply with another tag, such as bcr, bdr or wmr, fails the command.
        if (transaction.response[0].equals(expectedResponse)) {
            return transaction.response;
        }
        throw new IOException("Unexpected response from device. Expected " + expectedResponse + ", received " + transaction.response[0]);
    }

    /**
     * Chooses the path by the device's state: a one-off socket in CONFIGURING, or the shared queue
     * in COMMUNICATING. Any other state throws IllegalStateException.
     */
    private String[] sendProportionAirCommand(String command, String expectedResponse) throws IOException, InterruptedException {
        Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "Preparing to send Proportion-Air command to device {0} : {1}", new Object[]{device.remoteAddress.getHostName(), command});
        switch (device.getState()) {
            case CONFIGURING:
                try {
                    return sendProportionAirCommandInConfiguringState(command, expectedResponse);
                } 
                catch (IOException ex) {
                    Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "IOException ({0}) sending Proportion-Air command to device {1}.", new Object[]{ex.getMessage(), device.remoteAddress.getHostAddress()});
                    throw ex;
                }
            case COMMUNICATING:
                try {
                    return sendProportionAirCommandInCommunicatingState(command, expectedResponse);
                } 
                catch (IOException ex) {
                    Logger.getLogger(CoBox.class.getName()).log(Level.INFO, "IOException ({0}) sending Proportion-Air command to device {1}.", new Object[]{ex.getMessage(), device.remoteAddress.getHostName()});
                    // Closing the persistent socket makes the reader's blocked read throw, which
                    // runs the teardown in processPAirTransactions and sends the device back to
                    // DISCOVERING.
                    if (pAirSocket != null && !pAirSocket.isClosed()) {
                        pAirSocket.close();
                    }
                    throw ex;
                }
            default:
                throw new IllegalStateException("Attempting to send ProportinAir command in invalid state: " + device.getState());
        }
    }
    /**
     * Encodes pressure as hundredths rounded to the nearest integer, and the settings as a hex
     * options field with the same bit layout processAutomaticAdvanceResponse decodes. Example:
     * number 3, time 500, pressure 12.5, trigger 2, ramp YES, output1 ON, output2 OFF, valve
     * ENABLED and test NO give options 2+4+16 = 22 and the line aevc:3,500,1250,16.
     */
    String[] sendAddEventCommand(int number, int time, double pressure, int trigger, ProportionAirTimedEvent.RampSetting ramp, 
            ProportionAirTimedEvent.OutputSetting output1, ProportionAirTimedEvent.OutputSetting output2, ProportionAirTimedEvent.ValveSetting valveOn, ProportionAirTimedEvent.TestSetting test) throws IOException, InterruptedException {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("aevc:");
        stringBuilder.append(number);
        stringBuilder.append(",");
        stringBuilder.append(time);
        stringBuilder.append(",");
        int intPressure = (int) Math.round(pressure * 100);
        stringBuilder.append(intPressure);
        int options = 0;
        // Only the low two bits of trigger are kept, so trigger 5 is sent as 1.
        options |= (trigger & 0x3);
        options |= (ramp == ProportionAirTimedEvent.RampSetting.YES ? 1 : 0) << 2;
        options |= (output2 == ProportionAirTimedEvent.OutputSetting.ON ? 1 : 0) << 3;
        options |= (output1 == ProportionAirTimedEvent.OutputSetting.ON ? 1 : 0) << 4;
        // The valve bit is set when the valve is not enabled, matching the inverted read-back.
        options |= (valveOn == ProportionAirTimedEvent.ValveSetting.ENABLED ? 0 : 1) << 5;
        options |= (test == ProportionAirTimedEvent.TestSetting.YES ? 1 : 0) << 6;
        stringBuilder.append(",");
        // Written as lower-case hex with no prefix.
        stringBuilder.append(Integer.toString(options, 16));

        return sendProportionAirCommand(stringBuilder.toString(), "aevr");
    }

    /**
     * Each simple command below pairs a request tag with the reply tag that must head the device's
     * answer.
     */
    String[] sendAutomaticModeCommand() throws IOException, InterruptedException {
        return sendProportionAirCommand("amc", "amr");
    }

    String[] sendPauseCommand() throws IOException, InterruptedException {
        return sendProportionAirCommand("pec", "per");
    }

    String[] sendResetCommand() throws IOException, InterruptedException {
        return sendProportionAirCommand("rec", "rer");
    }
    
    String[] sendRunCommand() throws IOException, InterruptedException {
        return sendProportionAirCommand("ruc", "rur");
    }

    String[] sendCurrentStatusCommand() throws IOException, InterruptedException {
        return sendProportionAirCommand("csc", "csr");
    }
    
    String[] sendFaultPressureCommand() throws IOException, InterruptedException {
        return sendProportionAirCommand("rfpc", "rfpr");
    }

    String[] sendGetEventCommand(int event) throws IOException, InterruptedException {
        // Sends the event number after a colon, as in gec:4; the ger reply is returned to the
        // caller and only logged by processResponse.
        return sendProportionAirCommand("gec:" + event, "ger");
    }

    String[] sendGraphicalInterfaceCommand() throws IOException, InterruptedException {
        return sendProportionAirCommand("gic", "gir");
    }

    String[] sendInitializeMemoryCommand() throws IOException, InterruptedException {
        return sendProportionAirCommand("imc", "imr");
    }

    String[] sendJumpToEventCommand(int event) throws IOException, InterruptedException {
        // Jump, last and next event all expect evr, which processResponse also records as a timed
        // event and reports to listeners.
        return sendProportionAirCommand("jec:" + event, "evr");
    }

    String[] sendLastEventCommand() throws IOException, InterruptedException {
        return sendProportionAirCommand("lec", "evr");
    }
    
    String[] sendManualModeCommand() throws IOException, InterruptedException {
        return sendProportionAirCommand("mmc", "mmr");
    }
    
    private String[] sendModelNumberCommand() throws IOException, InterruptedException {
        return sendProportionAirCommand("mnc", "mnr");
    }

    String[] sendNextEventCommand() throws IOException, InterruptedException {
        return sendProportionAirCommand("nec", "evr");
    }
    String[] sendReadDefaultsCommand() throws IOException, InterruptedException {
        return sendProportionAirCommand("rdc", "rdr");
    }
    /**
     * rhbr and the other read replies below are not listed in processResponse, so they are logged
     * as unknown before completing the command.
     */
    private String[] sendReadHeartbeatCommand() throws IOException, InterruptedException {
        return sendProportionAirCommand("rhbc", "rhbr");
    }
    String[] sendReadPressureCommand() throws IOException, InterruptedException {
        return sendProportionAirCommand("rpc", "rpr");
    }
    String[] sendSetPressureCommand(double pressure) throws IOException, InterruptedException {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("spc:");
        // Sends the value as Java's double text, so 12.5 gives spc:12.5, unlike the hundredths
        // used by test pressure and add event.
        stringBuilder.append(Double.toString(pressure));
        return sendProportionAirCommand(stringBuilder.toString(), "spr");
    }
    private String[] sendReadRelayTimeoutCommand() throws IOException, InterruptedException {
        return sendProportionAirCommand("rrtc", "rrtr");
    }
    private String[] sendReadSampleRateCommand() throws IOException, InterruptedException {
        return sendProportionAirCommand("rsrc", "rsrr");
    }
    private String[] sendReadSampleSizeCommand() throws IOException, InterruptedException {
        return sendProportionAirCommand("rszc", "rszr");
    }
    private String[] sendSerialNumberCommand() throws IOException, InterruptedException {
        return sendProportionAirCommand("stc", "str");
    }
    /**
     * Joins the five values with commas in parameter order; 10, 100, 5, 20 and 3 give
     * wdc:10,100,5,20,3.
     */
    String[] sendWriteAllDefaultsCommand(int sampleSize, int sampleRate, int heartbeatTimeout, int faultPressure, int faultTimeout) throws IOException, InterruptedException {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("wdc:");
        stringBuilder.append(sampleSize);
        stringBuilder.append(",");
        stringBuilder.append(sampleRate);
        stringBuilder.append(",");
        stringBuilder.append(heartbeatTimeout);
        stringBuilder.append(",");
        stringBuilder.append(faultPressure);
        stringBuilder.append(",");
        stringBuilder.append(faultTimeout);
        return sendProportionAirCommand(stringBuilder.toString(), "wdr");
    }
    
    String[] sendValvesOffCommand() throws IOException, InterruptedException {
        return sendProportionAirCommand("vfc", "vfr");
    }
    
    String[] sendValvesOnCommand() throws IOException, InterruptedException {
        return sendProportionAirCommand("voc", "vor");
    }
    
    String[] sendStartSamplingCommand() throws IOException, InterruptedException {
        return sendProportionAirCommand("ssc", "ssr");
    }
    /**
     * Overload that appends the sample size, as in ssc:50.
     */
    String[] sendStartSamplingCommand(int sampleSize) throws IOException, InterruptedException {
        return sendProportionAirCommand("ssc:" + sampleSize, "ssr");
    }
    String[] sendTestPressureCommand(double pressure) throws IOException, InterruptedException {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("tpc:");
        // Sends hundredths, so 12.5 gives tpc:1250.
        stringBuilder.append(Integer.toString((int)(Math.round(pressure*100))));
        return sendProportionAirCommand(stringBuilder.toString(), "tpr");
    }

    String[] sendSendBufferCommand() throws IOException, InterruptedException {
        return sendProportionAirCommand("sbc", "sbr");
    }
    
    String[] sendCurrentValvesCommand() throws IOException, InterruptedException {
        return sendProportionAirCommand("cvc", "cvr");
    }

    String[] sendOutputsCommand(boolean output1, boolean output2) throws IOException, InterruptedException {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("otc:");
        // Bit 0 stands for output 1 and bit 1 for output 2: both on sends otc:3, neither sends
        // otc:0.
        stringBuilder.append(((output1 ? 1 : 0) + (output2 ? 2 : 0)));
        return sendProportionAirCommand(stringBuilder.toString(), "otr");
    }
}
