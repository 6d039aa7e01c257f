package com.belvezo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.UnaryOperator;

/**
 * Test helper: a device with the P-Air command port (10001) alone, reached as a Y1 product with a
 * known MAC so that nothing asks its configuration port. The test's script answers each line; a
 * null answer closes that connection. It shows the faults that the stand-in never has: a closed
 * connection, a refused one, a reply that nothing waits for and a write that fails.
 */
public final class ScriptedDevice {

    private final InetAddress address;
    private final UnaryOperator<String> script;
    private final List<Socket> connections = new CopyOnWriteArrayList<>();
    private volatile ServerSocket server;

    public ScriptedDevice(InetAddress address, UnaryOperator<String> script) throws IOException {
        this.address = address;
        this.script = script;
        listen();
    }

    /** Opens the port (again). */
    public void listen() throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(address, 10001));
        server = socket;
        daemon(() -> {
            try {
                while (true) {
                    Socket connection = socket.accept();
                    connections.add(connection);
                    daemon(() -> serve(connection));
                }
            } catch (IOException ex) {
                // closed by stopListening
            }
        });
    }

    /** Refuses new connections; the open ones stay. */
    public void stopListening() {
        try {
            server.close();
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Closes every open connection, as a device that restarts does. */
    public void dropConnections() throws IOException {
        for (Socket connection : connections) {
            connection.close();
        }
    }

    private void serve(Socket connection) {
        try (connection) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.US_ASCII));
            OutputStream output = connection.getOutputStream();
            String line;
            while ((line = reader.readLine()) != null) {
                String reply = script.apply(line.trim());
                if (reply == null) {
                    return;
                }
                output.write((reply + "\n").getBytes(StandardCharsets.US_ASCII));
                output.flush();
            }
        } catch (IOException ex) {
            // dropped
        } finally {
            connections.remove(connection);
        }
    }

    private static void daemon(Runnable body) {
        Thread thread = new Thread(body);
        thread.setDaemon(true);
        thread.start();
    }
}
