import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

// BOOTP server implementation. This is a basic server implementation,
// as it only handles a single singular client request.
public class BOOTPServer {
    
    /**
     * Standard BOOTP ports. On Unix-like systems, binding port 67 usually needs elevated
     * privileges.
     */
    private static final int SERVER_PORT = 67;
    private static final int CLIENT_PORT = 68;
    /**
     * Larger than the 300-byte packet, so a full request fits. BOOTPPacket keeps only the first
     * 300 bytes.
     */
    private static final int UDP_BUF_SIZE = 512;
    
    public static void main(String[] args) {
        // IP Address to be assigned to the client
        final InetAddress clientAddress;
        try {
            System.out.println("Preparing to process BOOTP request");

            // Only serves one singular client.
            // Waits up to 3 seconds for BOOTP traffic on SERVER_PORT.
            clientAddress = InetAddress.getByName("192.168.1.180");
            serveAddress(clientAddress, 3000);
            System.out.println("Responded to BOOTP request");
        } catch (UnknownHostException ex) {
            Logger.getLogger(BOOTPServer.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SocketTimeoutException ex) {
            System.out.println("A BOOTP request was not received within 3 seconds");
        }
    }
    
    public static void serveAddress(final InetAddress clientAddress) {
        try {
            // A timeout of 0 makes receive wait indefinitely.
            serveAddress(clientAddress, 0);
        } catch (SocketTimeoutException ex) {
            Logger.getLogger(BOOTPServer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public static void serveAddress(final InetAddress clientAddress, final int timeout) throws SocketTimeoutException {
        try (DatagramSocket socket = new DatagramSocket(SERVER_PORT)) {
            // Broadcast must be enabled to send to 255.255.255.255. The reply is broadcast because
            // the client may not have an address yet.
            socket.setBroadcast(true);
            socket.setSoTimeout(timeout);
            
            byte[] buf = new byte[UDP_BUF_SIZE];
            DatagramPacket recvPacket = new DatagramPacket(buf, buf.length);
            socket.receive(recvPacket); // Blocks until a BOOTP request is made or the timeout expires

            // Parses the whole buffer, not just the received length. The buffer is new, so bytes
            // past the datagram are zero.
            BOOTPPacket packet = new BOOTPPacket(buf);
            
            // Packets that are not requests get no reply, and the socket closes.
            if (packet.getOpCode() == BOOTPPacket.OpCode.BOOTP_REQUEST) {
                packet.setOpCode(BOOTPPacket.OpCode.BOOTP_REPLY);

                // Assigns an address only when the client did not already supply one, that is,
                // when its address field is 0.0.0.0.
                if (packet.getClientIPAddress().equals(InetAddress.getByName("0.0.0.0"))) {
                    packet.setYourIPAddress(clientAddress);
                }

                packet.setServerIPAddress(InetAddress.getLocalHost());
                
                DatagramPacket replyPacket = new DatagramPacket(packet.packetData, packet.packetData.length, InetAddress.getByName("255.255.255.255"), CLIENT_PORT);
                socket.send(replyPacket);
            }
        } catch (SocketTimeoutException ex) {
            // Handed on to the caller, which reports that no request came.
            throw ex;
        } catch (SocketException ex) {
            Logger.getLogger(BOOTPServer.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalStateException ex) {
            // A datagram whose op code is neither request nor reply gets no reply either.
            Logger.getLogger(BOOTPServer.class.getName()).log(Level.INFO, "Ignored a datagram that is not a BOOTP packet: {0}", ex.getMessage());
        } catch (IOException ex) {
            Logger.getLogger(BOOTPServer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
}
