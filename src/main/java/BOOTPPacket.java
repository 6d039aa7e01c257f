/*
 * Holds a BOOTP message as one fixed 300-byte array and reads or writes each field at its fixed
 * offset. The constructors start from all zeros, then may copy in received bytes or another
 * packet. Getters decode bytes into enums, ints, addresses and strings, and setters check ranges
 * before encoding. BOOTPServer wraps a received datagram in it, turns the op code into a reply,
 * fills the address fields and sends packetData as the datagram payload, so every setter writes
 * straight into the bytes that go on the wire.
 */
import java.net.InetAddress;
import java.net.UnknownHostException;

// POJO for basic BOOTP packet behavior (RFC 951).
public class BOOTPPacket {
    
    /**
     * Offsets: 0 op code, 1 hardware type, 2 hardware length, 3 hops, 4-7 transaction ID, 8-9
     * seconds, 12-27 four IPv4 addresses, 28-43 client hardware address, 108-235 boot file name,
     * 236-299 vendor data; no setter here writes bytes 10-11 or 44-107.
     */
    protected byte[] packetData = new byte[300];
    
    // Enum for BOOTP packet operation codes.
    public enum OpCode {
        
        BOOTP_REQUEST,
        BOOTP_REPLY;
        
    }
        
    // Enum for hardware address types.
    public enum AddressType {
        
        ETHERNET(0x01),
        EXPERIMENTAL_ETHERNET(0x02),
        AMATEUR_RADIO_AX25(0x03),
        PROTEON_PRONET_TOKEN_RING(0x04),
        CHAOS(0x05),
        IEEE_802_NETWORK(0x06),
        ARCNET(0x07),
        HYPERCHANNEL(0x08),
        LANSTAR(0x09),
        AUTONET_SHORT_ADDRESS(0x0A),
        LOCALTALK(0x0B),
        LOCALNET(0x0C),
        ULTRA_LINK(0x0D),
        SMDS(0x0E),
        FRAME_RELAY(0x0F),
        ATM(0x10),
        HDLC(0x11),
        FIBRE_CHANNEL(0x12),
        ATM2(0x13),
        SERIAL_LINE(0x14),
        ATM3(0x15);
        
        /**
         * Stored as the byte that setHardwareAddressType writes into packet byte 1; every listed
         * code is at most 0x15, so the cast never makes it negative.
         */
        private final byte code;
        
        private AddressType(final int code) {
            this.code = (byte)code;
        }
        
        public byte getCode() {
            return this.code;
        }
        
        /**
         * Linear search over all values, with the byte code widened to int for the comparison, so
         * 1 finds ETHERNET; any unlisted code, such as 0 in an all-zero packet, throws
         * IllegalArgumentException.
         */
        public static AddressType getAddressTypeByCode(final int code) {
            for (AddressType addressType : AddressType.values()) {
                if (addressType.getCode() == code) {
                    return addressType;
                }
            }
            
            throw new IllegalArgumentException("Invalid AddressType (" + code + ")");
        }
        
    }
    
    // Default constructor.
    public BOOTPPacket() {
        for (int i = 0; i < this.packetData.length; i++) {
            this.packetData[i] = 0;
        }
    }
    
    // Constructs the packet from a byte array.
    public BOOTPPacket(final byte[] data) {
        // The chained default constructor zeroes the array first, so data shorter than 300 bytes
        // leaves a zero tail, and bytes past 300, such as the rest of BOOTPServer's 512-byte
        // receive buffer, are dropped; data must not be null.
        this();
        
        System.arraycopy(data, 0, this.packetData, 0, Math.min(this.packetData.length, data.length));
    }
    
    // Copy constructor.
    public BOOTPPacket(final BOOTPPacket packet) {
        this();
        
        // All 300 bytes go into this packet's own array, so later changes to either packet leave
        // the other unchanged.
        System.arraycopy(packet.packetData, 0, this.packetData, 0, this.packetData.length);
    }
    
    public OpCode getOpCode() {
        // Any byte other than 1 or 2, including 0 in a freshly built packet, throws
        // IllegalStateException, which serveAddress catches to skip non-BOOTP datagrams.
        switch(this.packetData[0]) {
            case 0x01:
                return OpCode.BOOTP_REQUEST;
            case 0x02:
                return OpCode.BOOTP_REPLY;
            default:
                throw new IllegalStateException("Invalid BOOTP packet op code (" + this.packetData[0] + ")");
        }
    }
    
    public void setOpCode(final OpCode opCode) {
        switch(opCode) {
            case BOOTP_REQUEST:
                this.packetData[0] = 0x01;
                break;
            case BOOTP_REPLY:
                this.packetData[0] = 0x02;
                break;
            default:
                throw new IllegalStateException("Unsupported BOOTP packet op Code (" + opCode + ")");
        }
    }
    
    public AddressType getHardwareAddressType() {
        return AddressType.getAddressTypeByCode(this.packetData[1]);
    }
    
    public void setHardwareAddressType(final AddressType addressType) {
        // The type code is written before the switch, so for any type but ETHERNET the byte is
        // already changed when the exception is thrown and the length byte keeps its old value;
        // ETHERNET sets the length to 6.
        this.packetData[1] = addressType.getCode();
        
        switch (addressType) {
            case ETHERNET:
                this.setHardwareAddressLength(6);
                break;
            default:
                throw new IllegalStateException("Unsupported hardware address type (" + addressType + ")");
        }
    }
    
    public int getHardwareAddressLength() {
        return this.packetData[2];
    }
    
    private void setHardwareAddressLength(final int length) {
        if (length <= 0 || length >= 256) {
            throw new IllegalArgumentException("Invalid hardware address length (" + length + ")");
        } else {
            this.packetData[2] = (byte)length;
        }
    }

    public int getHops() {
        return this.packetData[3];
    }
    
    public void setHops(final int hops) {
        if (hops < 0 || hops >= 256) {
            throw new IllegalArgumentException("Invalid hops value (" + hops + ")");
        } else {
            this.packetData[3] = (byte)hops;
        }    
    }
    
    public int getTransactionID() {
        int id = 0;
        
        for (int i = 0; i < 4; i++) {
            // Big-endian: each step shifts the bytes so far up by 8 and ORs in the next, masked
            // with 0xFF to stop sign extension; bytes 0x12 0x34 0x56 0x78 give 0x12345678.
            id = (id << 8) | (this.packetData[4 + i] & 0xFF);
        }
        
        return id;
    }
    
    public void setTransactionID(int id) {
        for (int i = 0; i < 4; i++) {
            // Most significant byte first: for i = 0 the shift is 24, so 0x12345678 stores 0x12 at
            // offset 4 and 0x78 at offset 7; any int, negatives included, reads back unchanged.
            this.packetData[4 + i] = (byte)((id >> ((3 - i) * 8)) & 0xFF);
        }
    }
    
    public int getSecondsElapsed() {
        // Two bytes big-endian, each masked against sign extension, so 0x01 0x2C gives 256 + 44 =
        // 300; the result is always 0 to 65535.
        return ((this.packetData[8] << 8) & 0xFF00) | (this.packetData[9] & 0xFF);
    }
    
    public void setSecondsElapsed(final int seconds) {
        if (seconds < 0 || seconds >= 65536) {
            throw new IllegalArgumentException("Invalid seconds elapsed (" + seconds + ")");
        } else {
            this.packetData[8] = (byte)((seconds >> 8) & 0xFF);
            this.packetData[9] = (byte)(seconds & 0xFF);
        }
    }
    
    public InetAddress getClientIPAddress() {
        try {
            byte[] addressBytes = new byte[4];
            System.arraycopy(packetData, 12, addressBytes, 0, 4);

            return InetAddress.getByAddress(addressBytes);
        } catch (UnknownHostException ex) {
            throw new IllegalStateException("Invalid client IP address in BOOTP packet");
        }
    }
    
    public void setClientIPAddress(InetAddress address) {
        // Copies the first four bytes of getAddress, so an IPv4 address is expected; the setters
        // at offsets 16, 20 and 24 work the same way.
        System.arraycopy(address.getAddress(), 0, this.packetData, 12, 4);
    }
    
    public InetAddress getYourIPAddress() {
        try {
            byte[] addressBytes = new byte[4];
            System.arraycopy(packetData, 16, addressBytes, 0, 4);

            return InetAddress.getByAddress(addressBytes);
        } catch (UnknownHostException ex) {
            throw new IllegalStateException("Invalid your IP address in BOOTP packet");
        }
    }
    
    public void setYourIPAddress(InetAddress address) {
        System.arraycopy(address.getAddress(), 0, this.packetData, 16, 4);
    }
    
    public InetAddress getServerIPAddress() {
        try {
            byte[] addressBytes = new byte[4];
            System.arraycopy(packetData, 20, addressBytes, 0, 4);

            return InetAddress.getByAddress(addressBytes);
        } catch (UnknownHostException ex) {
            throw new IllegalStateException("Invalid server IP address in BOOTP packet");
        }
    }
    
    public void setServerIPAddress(InetAddress address) {
        System.arraycopy(address.getAddress(), 0, this.packetData, 20, 4);
    }
    
    public InetAddress getGatewayIPAddress() {
        try {
            byte[] addressBytes = new byte[4];
            System.arraycopy(packetData, 24, addressBytes, 0, 4);

            return InetAddress.getByAddress(addressBytes);
        } catch (UnknownHostException ex) {
            throw new IllegalStateException("Invalid your IP address in BOOTP packet");
        }
    }
    
    public void setGatewayIPAddress(InetAddress address) {
        System.arraycopy(address.getAddress(), 0, this.packetData, 24, 4);
    }
    
    public byte[] getClientHardwareAddress() {
        // Copies the whole 16-byte field whatever the length byte says, so an Ethernet address
        // fills only the first 6 bytes of the result.
        byte[] addressBytes = new byte[16];
        
        System.arraycopy(packetData, 28, addressBytes, 0, 16);
        
        return addressBytes;
    }
    
    public void setClientHardwareAddress(byte[] address) {
        // Exactly 16 bytes are required; a 6-byte Ethernet address must be padded to 16 first, or
        // IllegalArgumentException is thrown.
        if (address.length == 16) {
            System.arraycopy(address, 0, this.packetData, 28, 16);
        } else {
            throw new IllegalArgumentException("Invalid client hardware address");
        }
    }
    
    public String getBootFileName() {
        // Scans the 128-byte field for the first zero and decodes the bytes before it with the
        // platform default charset, the one setBootFileName encodes with; a zero at offset 108
        // gives an empty string, and no zero throws IllegalStateException.
        for (int i = 0; i < 128; i++) {
            if (this.packetData[108 + i] == 0) {
                byte[] stringBytes = new byte[i];
                System.arraycopy(this.packetData, 108, stringBytes, 0, i);
                
                return new String(stringBytes);
            }
        }
        
        throw new IllegalStateException("Invalid boot file name in BOOTP packet");
    }
    
    public void setBootFileName(String fileName) {
        byte[] stringBytes = fileName.getBytes();
        // The name must be under 128 bytes so a terminating zero still fits for getBootFileName.
        if (stringBytes.length < 128) {
            System.arraycopy(stringBytes, 0, this.packetData, 108, stringBytes.length);
            
            // Zero-fills the rest of the field so no bytes of a longer earlier name remain.
            for (int i = stringBytes.length; i < 128; i++) {
                this.packetData[108 + i] = 0;
            }
        } else {
            throw new IllegalArgumentException("Invalid file name (too long)");
        }
    }
    
    public byte[] getVendorSpecificData() {
        // A fresh copy, so changing the result leaves the packet unchanged.
        byte[] data = new byte[64];
        
        System.arraycopy(this.packetData, 236, data, 0, 64);
        
        return data;
    }
    
    public void setVendorSpecificData(byte[] data) {
        if (data.length <= 64) {
            System.arraycopy(data, 0, this.packetData, 236, data.length);
            
            // Shorter data leaves the rest of the field zero through offset 299; an empty array
            // clears the whole field.
            for (int i = 236 + data.length; i < 300; i++) {
                this.packetData[i] = 0;
            }
        } else {
            throw new IllegalArgumentException("Invalid vendor specific data (too long)");
        }
    }
    
}
