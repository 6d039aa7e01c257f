/*
 * Tests a one-shot BOOTP server and the field accessors of BOOTPPacket. exchange runs
 * BOOTPServer.serveAddress on a pool thread and sends a request from UDP port 68 to loopback port
 * 67 until a reply arrives. It then waits for the server thread to end and parses the received
 * buffer. The tests check the reply's fields, the message that main prints when no request comes,
 * and the byte offsets and range checks of the packet fields.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The one-shot BOOTP server: its reply, broadcast to port 68, and its timeout; and the packet
 * fields it reads and writes.
 */
class BOOTPServerTest {

    /**
     * Returns the parsed reply to one request whose client IP field is clientAddress; the offered
     * address is always 192.168.1.180.
     */
    private static BOOTPPacket exchange(InetAddress clientAddress) throws Exception {
        InetAddress offered = InetAddress.getByName("192.168.1.180");
        // Runnable cannot throw a checked exception, so a server timeout is wrapped and later
        // rethrown by server.get().
        CompletableFuture<Void> server = CompletableFuture.runAsync(() -> {
            try {
                BOOTPServer.serveAddress(offered, 5000);
            } catch (SocketTimeoutException ex) {
                throw new IllegalStateException(ex);
            }
        });
        BOOTPPacket request = new BOOTPPacket();
        request.setOpCode(BOOTPPacket.OpCode.BOOTP_REQUEST);
        request.setTransactionID(0x89ABCDEF);
        request.setClientIPAddress(clientAddress);
        // Bound to port 68 because the server's reply goes to that port.
        try (DatagramSocket client = new DatagramSocket(new InetSocketAddress(68))) {
            client.setBroadcast(true);
            // With 200 ms per wait and the assertion failing once i reaches 20, the request is
            // sent at most 21 times, about 4.2 s in all.
            client.setSoTimeout(200);
            byte[] buf = new byte[512];
            DatagramPacket reply = new DatagramPacket(buf, buf.length);
            // Sent again until the server, started on another thread, is listening.
            for (int i = 0; ; ++i) {
                client.send(new DatagramPacket(request.packetData, 300, InetAddress.getLoopbackAddress(), 67));
                try {
                    client.receive(reply);
                    break;
                } catch (SocketTimeoutException ex) {
                    assertTrue(i < 20, "no BOOTP reply");
                }
            }
            // Rethrows any failure of the server thread, so a reply from a server that then failed
            // still fails the test.
            server.get();
            return new BOOTPPacket(buf);
        }
    }

    @Test
    void requestGetsReplyWithTheAddress() throws Exception {
        BOOTPPacket reply = exchange(InetAddress.getByName("0.0.0.0"));
        assertEquals(BOOTPPacket.OpCode.BOOTP_REPLY, reply.getOpCode());
        assertEquals(0x89ABCDEF, reply.getTransactionID());
        assertEquals(InetAddress.getByName("192.168.1.180"), reply.getYourIPAddress());

        // A client that already has an address keeps it and is offered none.
        reply = exchange(InetAddress.getByName("127.0.0.50"));
        assertEquals(InetAddress.getByName("0.0.0.0"), reply.getYourIPAddress());
    }

    @Test
    void noRequestReportsTheTimeout() {
        // stdout is swapped to capture main's output and restored in finally, even when main
        // throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            BOOTPServer.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("A BOOTP request was not received within 3 seconds"));
        assertFalse(printed.toString().contains("Responded"));
    }

    @Test
    void packetFieldsKeepTheirLayout() throws Exception {
        // Bytes 4 to 7 read big-endian as 0x80000001, a negative int, and bytes 8 and 9 read 0x01
        // and 0x2C, which is 300 seconds.
        BOOTPPacket packet = new BOOTPPacket(new byte[] { 1, 1, 6, 0, (byte) 0x80, 0, 0, 1, 0x01, 0x2C });
        assertEquals(BOOTPPacket.OpCode.BOOTP_REQUEST, packet.getOpCode());
        assertEquals(BOOTPPacket.AddressType.ETHERNET, packet.getHardwareAddressType());
        assertEquals(0x80000001, packet.getTransactionID());
        assertEquals(300, packet.getSecondsElapsed());
        packet.setGatewayIPAddress(InetAddress.getByName("127.0.0.1"));
        // The gateway address occupies bytes 24 to 27.
        assertArrayEquals(new byte[] { 127, 0, 0, 1 }, java.util.Arrays.copyOfRange(packet.packetData, 24, 28));
        packet.setBootFileName("boot.img");
        // Reading back "a" rather than "aoot.img" shows that the shorter name replaces every byte
        // of the longer one.
        packet.setBootFileName("a");
        assertEquals("a", packet.getBootFileName());
        assertThrows(IllegalArgumentException.class, () -> packet.setBootFileName("x".repeat(128)));
        packet.setSecondsElapsed(0);
        assertEquals(0, packet.getSecondsElapsed());
        // 65536 is one more than the largest 16-bit unsigned value.
        assertThrows(IllegalArgumentException.class, () -> packet.setSecondsElapsed(65536));
        assertThrows(IllegalArgumentException.class, () -> packet.setClientHardwareAddress(new byte[6]));
        // A packet that had no op code set reports an IllegalStateException rather than returning
        // a value.
        assertThrows(IllegalStateException.class, () -> new BOOTPPacket().getOpCode());
        assertThrows(IllegalArgumentException.class, () -> BOOTPPacket.AddressType.getAddressTypeByCode(0));
    }
}
